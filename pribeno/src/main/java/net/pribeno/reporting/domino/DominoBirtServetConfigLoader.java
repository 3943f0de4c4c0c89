/*
 * Domino variant of the loader. The home directory is the Domino data directory read from a Notes
 * session, and the configuration comes from <data>/properties/birtConfig.xml. When that file is
 * missing, the default lookup runs instead, which then looks in <data>/.endeavourbirt and on the
 * classpath because the home lookup is overridden.
 */
package net.pribeno.reporting.domino;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import net.pribeno.reporting.config.DefaultBirtServletConfigLoader;

public class DominoBirtServetConfigLoader extends DefaultBirtServletConfigLoader {

    @Override
    protected Properties loadConfigProperties() {
	Properties properties = new Properties();
	Path dataDir = locateHomeDirectory();
	Path birtConfig = dataDir.resolve("properties").resolve("birtConfig.xml");
	if (!Files.exists(birtConfig)) {
	    return super.loadConfigProperties();
	}
	try (InputStream is = Files.newInputStream(birtConfig)) {
	    properties.loadFromXML(is);
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
	return properties;
    }

    @Override
    protected Path locateHomeDirectory() {
	try {
	    // A new session is opened for each lookup and recycled in finally, even when reading the
	    // environment throws. A NotesException is rethrown unchecked.
	    Session session = NotesFactory.createSession();
	    try {
		return Paths.get(session.getEnvironmentString("Directory", true));
	    } finally {
		session.recycle();
	    }
	} catch (NotesException e) {
	    throw new RuntimeException(e);
	}
    }

}
