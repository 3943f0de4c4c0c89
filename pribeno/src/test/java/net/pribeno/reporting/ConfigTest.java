package net.pribeno.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import net.pribeno.reporting.config.BirtServerConfig;
import net.pribeno.reporting.config.DefaultBirtServletConfigLoader;

class ConfigTest {

	static Path useHome(Properties config) throws Exception {
		Path home = Files.createTempDirectory("config-home");
		if (config != null) {
			TestHome.writeConfig(home.resolve(".endeavourbirt/birtConfig.xml"), config);
		}
		System.setProperty("user.home", home.toString());
		return home;
	}

	static Properties required() {
		Properties config = new Properties();
		config.setProperty(DefaultBirtServletConfigLoader.PROP_BASESERVICEURL, "http://services:9000/endeavourservices60");
		config.setProperty(DefaultBirtServletConfigLoader.PROP_SERVICEUSER, "user");
		config.setProperty(DefaultBirtServletConfigLoader.PROP_SERVICEPASSWORD, "s3cret");
		return config;
	}

	@Test
	void missingRequiredKeyStopsStartNamingIt() throws Exception {
		Properties config = required();
		config.setProperty(DefaultBirtServletConfigLoader.PROP_SERVICEUSER, "");
		useHome(config);
		IllegalStateException e = assertThrows(IllegalStateException.class, BirtServerConfig::get);
		assertTrue(e.getMessage().contains(DefaultBirtServletConfigLoader.PROP_SERVICEUSER), e.getMessage());
	}

	@Test
	void bundledConfigWithFoldersCreatedLogFileAndSystemProperties() throws Exception {
		Path resources = useHome(null).resolve(".endeavourbirt");
		BirtServerConfig config = BirtServerConfig.get();
		assertEquals("http://localhost:8090", config.getBaseServiceUrl());
		assertEquals(Level.INFO, config.getLogLevel());
		assertEquals(resources.resolve("logos").toString(), config.getLogoFolderPath());
		assertEquals(resources.resolve("reports").toString(), config.getReportFolderPath());
		assertTrue(Files.isDirectory(resources.resolve("logos")) && Files.isDirectory(resources.resolve("reports")));
		assertEquals(resources.resolve("logs").toString(), System.getProperty(DefaultBirtServletConfigLoader.PROP_LOGDIR));
		assertEquals("", System.getProperty(DefaultBirtServletConfigLoader.PROP_CLEARCACHEONSTART));

		Logger logger = Logger.getLogger("net.pribeno.reporting.test");
		config.configureLogger(logger);
		assertTrue(Files.exists(resources.resolve("logs/BirtServer.log.0")));
	}

	@Test
	void configuredValuesAreReadAndThePasswordIsMaskedInTheLog() throws Exception {
		Properties file = required();
		file.setProperty(DefaultBirtServletConfigLoader.PROP_DEFAULTLOGO, "company.jpg");
		file.setProperty(DefaultBirtServletConfigLoader.PROP_RESOURCEDIR, "birt");
		file.setProperty(DefaultBirtServletConfigLoader.PROP_LOGLEVEL, "fine");
		Path home = useHome(file);
		StringBuilder logged = new StringBuilder();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.append(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		BirtServlet.logger.addHandler(handler);
		BirtServerConfig config;
		try {
			config = BirtServerConfig.get();
		} finally {
			BirtServlet.logger.removeHandler(handler);
		}
		assertEquals("company.jpg", config.getLogoNoCompany());
		assertEquals("http://services:9000", config.getBaseServiceUrl());
		assertEquals("http://services:9000", System.getProperty(DefaultBirtServletConfigLoader.PROP_BASESERVICEURL));
		assertEquals(home.resolve("birt").toString(), config.getResourceFolderPath());
		assertEquals(home.resolve("birt/logos").toString(), config.getLogoFolderPath());
		assertEquals(Level.FINE, config.getLogLevel());
		assertTrue(logged.toString().contains("****"));
		assertFalse(logged.toString().contains("s3cret"));
		assertEquals("s3cret", config.getDominoPassword());
	}
}
