// Stand-in for the Lotus Notes API (Notes.jar), which Domino, the host program, provides.
package lotus.domino;

public class NotesFactory {

	public static Session createSession() throws NotesException {
		return new Session();
	}
}
