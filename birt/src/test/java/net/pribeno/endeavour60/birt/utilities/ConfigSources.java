package net.pribeno.endeavour60.birt.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import net.pribeno.endeavour60.birt.header.HeaderData;
import net.pribeno.endeavour60.birt.header.HeaderInfo;

/**
 * ConnectUtilities reads its configuration once a JVM, so each source has a test class of its
 * own, run in its own fork. A source below the one tested names a wrong password.
 */
final class ConfigSources {

	static Path userHome;

	static void useUserHome(Integer port, String password) throws Exception {
		userHome = Files.createTempDirectory("pojo-home");
		System.setProperty("user.home", userHome.toString());
		if (port != null) {
			// the serverName form, as in the bundled config.properties
			writePojo(userHome.resolve(".endeavourbirt/birtPojo.xml"), Map.of("serverName", "http://localhost:" + port,
					"database", "", "username", "birt", "password", password));
		}
	}

	static void writePojo(Path file, Map<String, String> entries) throws Exception {
		Properties config = new Properties();
		config.putAll(entries);
		Files.createDirectories(file.getParent());
		try (OutputStream os = Files.newOutputStream(file)) {
			config.storeToXML(os, null);
		}
	}

	static void assertHeaderIsRead() {
		HeaderInfo header = new HeaderInfo();
		header.open(null, Map.of("projectNo", "P200"));
		assertEquals("Riverside Offices", ((HeaderData) header.next()).getProjectName());
	}
}
