package net.pribeno.reporting.domino;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.pribeno.reporting.TestHome;
import net.pribeno.reporting.config.DefaultBirtServletConfigLoader;

class DominoBirtServetConfigLoaderTest {

	@AfterEach
	void clearDirectory() {
		System.clearProperty("Directory");
	}

	static Path dataDirectory(String configPath, String user) throws Exception {
		Path dir = Files.createTempDirectory("domino-data");
		System.setProperty("Directory", dir.toString());
		System.setProperty("user.home", Files.createTempDirectory("unused-home").toString());
		if (configPath != null) {
			Properties config = new Properties();
			config.setProperty(DefaultBirtServletConfigLoader.PROP_BASESERVICEURL, "http://domino:81");
			config.setProperty(DefaultBirtServletConfigLoader.PROP_SERVICEUSER, user);
			config.setProperty(DefaultBirtServletConfigLoader.PROP_SERVICEPASSWORD, "pw");
			TestHome.writeConfig(dir.resolve(configPath), config);
		}
		return dir;
	}

	@Test
	void readsPropertiesFolderOfTheDataDirectory() throws Exception {
		Path dir = dataDirectory("properties/birtConfig.xml", "notes");
		Properties config = new DominoBirtServetConfigLoader().getConfig();
		assertEquals("notes", config.getProperty(DefaultBirtServletConfigLoader.PROP_SERVICEUSER));
		assertEquals(dir.resolve(".endeavourbirt/reports").toString(),
				config.getProperty(DefaultBirtServletConfigLoader.PROP_REPORTDIR));
	}

	@Test
	void fallsBackToTheDefaultLookupBeneathTheDataDirectory() throws Exception {
		dataDirectory(".endeavourbirt/birtConfig.xml", "fallback");
		assertEquals("fallback", new DominoBirtServetConfigLoader().getConfig()
				.getProperty(DefaultBirtServletConfigLoader.PROP_SERVICEUSER));

		Path bare = dataDirectory(null, null);
		Properties bundled = new DominoBirtServetConfigLoader().getConfig();
		assertEquals("http://localhost:8090", bundled.getProperty(DefaultBirtServletConfigLoader.PROP_BASESERVICEURL));
		assertEquals(bare.resolve(".endeavourbirt/logos").toString(),
				bundled.getProperty(DefaultBirtServletConfigLoader.PROP_LOGODIR));
	}
}
