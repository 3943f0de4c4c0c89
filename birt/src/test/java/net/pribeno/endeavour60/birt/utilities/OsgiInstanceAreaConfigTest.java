package net.pribeno.endeavour60.birt.utilities;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.endeavour.EndeavourServices;

class OsgiInstanceAreaConfigTest {

	@Test
	void readsBirtPojoTwoLevelsAboveTheInstanceArea() throws Exception {
		HttpServer services = EndeavourServices.start(0, "birt", "osgi");
		int port = services.getAddress().getPort();
		ConfigSources.useUserHome(port, "wrong");
		Path dataDir = Files.createTempDirectory("domino-data");
		Path instanceArea = Files.createDirectories(dataDir.resolve("workspace/instance"));
		ConfigSources.writePojo(dataDir.resolve("properties/birtPojo.xml"),
				Map.of(ConnectUtilities.PROP_BASESERVICEURL, "http://localhost:" + port,
						ConnectUtilities.PROP_SERVICEUSER, "birt", ConnectUtilities.PROP_SERVICEPASSWORD, "osgi"));
		System.setProperty("osgi.instance.area", instanceArea.toUri().toString());
		try {
			ConfigSources.assertHeaderIsRead();
		} finally {
			services.stop(0);
		}
	}
}
