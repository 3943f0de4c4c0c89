package net.pribeno.reporting;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import net.pribeno.reporting.config.DefaultBirtServletConfigLoader;
import stubs.endeavour.EndeavourServices;

/**
 * Points user.home at a new folder holding the sample resources and a birtConfig.xml that names a
 * freshly started Endeavour services stand-in.
 */
public final class TestHome {

	static HttpServer services;

	static Path start(String... extraEntries) throws IOException {
		services = EndeavourServices.start(0, "birt", "secret");
		Path home = Files.createTempDirectory("birt-home");
		Path birtHome = home.resolve(".endeavourbirt");
		copyTree(Paths.get("../sample/birthome"), birtHome);
		Properties config = new Properties();
		config.setProperty(DefaultBirtServletConfigLoader.PROP_BASESERVICEURL,
				"http://localhost:" + services.getAddress().getPort() + "/endeavourservices60");
		config.setProperty(DefaultBirtServletConfigLoader.PROP_SERVICEUSER, "birt");
		config.setProperty(DefaultBirtServletConfigLoader.PROP_SERVICEPASSWORD, "secret");
		for (int i = 0; i < extraEntries.length; i += 2) {
			config.setProperty(extraEntries[i], extraEntries[i + 1]);
		}
		writeConfig(birtHome.resolve("birtConfig.xml"), config);
		System.setProperty("user.home", home.toString());
		return birtHome;
	}

	public static void writeConfig(Path file, Properties config) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream os = Files.newOutputStream(file)) {
			config.storeToXML(os, null);
		}
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			files.forEach(file -> {
				try {
					Path target = to.resolve(from.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(target);
					} else {
						Files.copy(file, target);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
	}
}
