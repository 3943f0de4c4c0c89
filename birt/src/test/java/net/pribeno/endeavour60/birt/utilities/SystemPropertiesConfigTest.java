package net.pribeno.endeavour60.birt.utilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import stubs.endeavour.EndeavourServices;

class SystemPropertiesConfigTest {

	@Test
	void readsTheSystemPropertiesWhenTheLogLevelIsUnset() throws Exception {
		HttpServer services = EndeavourServices.start(0, "birt", "system");
		int port = services.getAddress().getPort();
		ConfigSources.useUserHome(port, "wrong");
		System.setProperty(ConnectUtilities.PROP_BASESERVICEURL, "http://localhost:" + port);
		System.setProperty(ConnectUtilities.PROP_SERVICEUSER, "birt");
		System.setProperty(ConnectUtilities.PROP_SERVICEPASSWORD, "system");
		try {
			ConfigSources.assertHeaderIsRead();
		} finally {
			services.stop(0);
		}
	}
}
