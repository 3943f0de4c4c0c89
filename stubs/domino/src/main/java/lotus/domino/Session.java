// Stand-in for the Lotus Notes API (Notes.jar), which Domino, the host program, provides.
package lotus.domino;

/**
 * A Notes session. The notes.ini variables are read from the JVM's system properties, so
 * -DDirectory=/some/dir names the data directory.
 */
public class Session {

	Session() {
	}

	public String getEnvironmentString(String name, boolean system) throws NotesException {
		String value = System.getProperty(name);
		if (value == null) {
			throw new NotesException("notes.ini variable " + name + " is not set");
		}
		return value;
	}

	public void recycle() throws NotesException {
	}
}
