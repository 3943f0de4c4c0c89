/*
 * Service-provider contract for configuration: get() returns the first implementation found by
 * ServiceLoader through this interface's class loader, and getConfig supplies its properties.
 */
package net.pribeno.reporting.config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.StreamSupport;

public interface BirtServerConfigLoader {

    static BirtServerConfigLoader get() {
	return AccessController.doPrivileged(
		(PrivilegedAction<BirtServerConfigLoader>) () -> StreamSupport.stream( //
			ServiceLoader.load(BirtServerConfigLoader.class,
				BirtServerConfigLoader.class.getClassLoader()).spliterator(), // loaders
			false).findFirst() // first loader
			.orElseThrow( //
				() -> new IllegalStateException("Unable to find instance of "
					+ BirtServerConfigLoader.class.getName())));
    }

    Properties getConfig();

}
