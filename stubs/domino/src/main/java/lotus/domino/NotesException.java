// Stand-in for the Lotus Notes API (Notes.jar), which Domino, the host program, provides.
package lotus.domino;

public class NotesException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotesException(String message) {
		super(message);
	}
}
