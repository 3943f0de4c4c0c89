package net.pribeno.endeavour60.birt.utilities;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import stubs.endeavour.EndeavourServices;

class UserHomeConfigTest {

	@Test
	void readsBirtPojoInTheUserHomeWhenTheInstanceAreaHasNone() throws Exception {
		HttpServer services = EndeavourServices.start(0, "birt", "home");
		ConfigSources.useUserHome(services.getAddress().getPort(), "home");
		System.setProperty("osgi.instance.area",
				Files.createDirectories(ConfigSources.userHome.resolve("workspace/instance")).toUri().toString());
		try {
			ConfigSources.assertHeaderIsRead();
		} finally {
			services.stop(0);
		}
	}
}
