package net.pribeno.endeavour60.birt.utilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import stubs.endeavour.EndeavourServices;

class BundledConfigTest {

	@Test
	void readsTheBundledConfigWithoutAnyOtherSource() throws Exception {
		// the port, user and password that the bundled config.properties names
		HttpServer services = EndeavourServices.start(8090, "birt", "birt");
		ConfigSources.useUserHome(null, null);
		try {
			ConfigSources.assertHeaderIsRead();
		} finally {
			services.stop(0);
		}
	}
}
