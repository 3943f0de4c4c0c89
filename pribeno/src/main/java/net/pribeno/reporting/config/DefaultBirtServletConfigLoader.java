/*
 * Reads birtConfig.xml from ~/.endeavourbirt, or from the classpath root when that file is absent.
 * It then checks that the three service keys are non-empty and rewrites the resources, logo,
 * report and log folder keys as absolute paths, creating each directory. Subclasses can override
 * loadConfigProperties and locateHomeDirectory to change where the file and the home come from.
 * getConfig is final, so validation, path resolution, masked logging and trimming of the service
 * URL always run.
 */
package net.pribeno.reporting.config;

import com.google.gson.GsonBuilder;
import com.ibm.icu.text.MessageFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.pribeno.reporting.BirtServlet;

public class DefaultBirtServletConfigLoader implements BirtServerConfigLoader {

    private static final Logger logger = BirtServlet.logger;

    public static final String PROP_RESOURCEDIR = "net.pribeno.birt.resourceFolder";
    public static final String PROP_LOGODIR = "net.pribeno.birt.logoFolder";
    public static final String PROP_REPORTDIR = "net.pribeno.birt.reportFolder";
    public static final String PROP_LOGDIR = "net.pribeno.birt.logDirectory";
    public static final String PROP_DEFAULTLOGO = "net.pribeno.birt.logoNoCompany";
    public static final String PROP_LOGLEVEL = "net.pribeno.birt.logging";
    public static final String PROP_LOGLIMIT = "net.pribeno.birt.logByteLimit";
    public static final String PROP_CLEARCACHEONSTART = "net.pribeno.birt.clearCacheOnStart";
    public static final String PROP_BASESERVICEURL = "net.pribeno.birt.domino.baseServiceUrl";
    public static final String PROP_SERVICEUSER = "net.pribeno.birt.domino.User";
    public static final String PROP_SERVICEPASSWORD = "net.pribeno.birt.domino.Password";

    /**
     * getConfig throws if any of these is missing or empty. BirtServerConfig.get publishes both
     * arrays as system properties.
     */
    public static final String[] REQUIRED_PROPERTIES = { //
	    PROP_BASESERVICEURL, //
	    PROP_SERVICEUSER, //
	    PROP_SERVICEPASSWORD, //
    };

    public static final String[] OPTIONAL_PROPERTIES = { //
	    PROP_RESOURCEDIR, //
	    PROP_LOGODIR, //
	    PROP_REPORTDIR, //
	    PROP_LOGDIR, //
	    PROP_DEFAULTLOGO, //
	    PROP_LOGLEVEL, //
	    PROP_LOGLIMIT, //
	    PROP_CLEARCACHEONSTART, //
    };

    @Override
    public final Properties getConfig() {
	Properties properties = loadConfigProperties();
	List<String> missing = Arrays.stream(REQUIRED_PROPERTIES) //
		.filter((prop) -> properties.getProperty(prop, "").isEmpty()) //
		.collect(Collectors.toList());
	if (!missing.isEmpty()) {
	    throw new IllegalStateException(
		    MessageFormat.format("Missing required properties in birtConfig.xml: {0}", missing));
	}
	// The home is looked up again here, separately from loadConfigProperties.
	Path home = locateHomeDirectory();
	// Resources must be resolved first because they are the base for the next three folders. With
	// home /home/app and none of these keys, the logos end up in /home/app/.endeavourbirt/logos.
	Path resources = resolveOrDefault(properties, PROP_RESOURCEDIR, home, ".endeavourbirt");
	resolveOrDefault(properties, PROP_LOGODIR, resources, "logos");
	resolveOrDefault(properties, PROP_REPORTDIR, resources, "reports");
	resolveOrDefault(properties, PROP_LOGDIR, resources, "logs");
	if (logger.isLoggable(Level.INFO)) {
	    // keep the service password out of the log
	    Properties logged = new Properties();
	    logged.putAll(properties);
	    logged.computeIfPresent(PROP_SERVICEPASSWORD, (k, v) -> "****");
	    logger.info("Loaded servlet with resolved configuration "
		    + new GsonBuilder().setPrettyPrinting().create().toJson(logged));
	}
	String serviceUrl = properties.getProperty(PROP_BASESERVICEURL);
	if (serviceUrl.endsWith("/endeavourservices60")) {
	    serviceUrl = serviceUrl.substring(0, serviceUrl.length() - "/endeavourservices60".length());
	    properties.setProperty(PROP_BASESERVICEURL, serviceUrl);
	}
	return properties;
    }

    /**
     * Start searching for the configuration
     * 
     * @return the properties relative to current implentation
     */
    protected Properties loadConfigProperties() {
	Path home = locateHomeDirectory();
	Path birtHome = home.resolve(".endeavourbirt");
	Properties properties = new Properties();
	Path birtHomeConfig = birtHome.resolve("birtConfig.xml");
	// A file in the home folder takes precedence over the bundled classpath resource.
	if (Files.isRegularFile(birtHomeConfig)) {
	    try (InputStream is = Files.newInputStream(birtHomeConfig)) {
		properties.loadFromXML(is);
	    } catch (IOException e) {
		throw new UncheckedIOException(e);
	    }
	} else {
	    // If the classpath resource is absent, getResourceAsStream returns null and loadFromXML
	    // throws NullPointerException.
	    try (InputStream is = this.getClass().getResourceAsStream("/birtConfig.xml")) {
		properties.loadFromXML(is);
	    } catch (IOException e) {
		throw new UncheckedIOException(e);
	    }
	}
	return properties;
    }

    /**
     * Resolve if configured or use a default
     * 
     * @param properties
     * @param key
     * @param defaultBase
     * @param defaultValue
     * @return The directory
     */
    public Path resolveOrDefault(final Properties properties, final String key, final Path defaultBase,
	    final String defaultValue) {
	Path result;
	// A configured relative value such as "img" with base /r becomes /r/img and is written back
	// into the properties. An absolute value is kept as it is.
	if (properties.containsKey(key)) {
	    result = Paths.get(properties.getProperty(key));
	    if (!result.isAbsolute()) {
		result = defaultBase.resolve(result);
		properties.put(key, result.toString());
	    }
	} else {
	    // An empty default means the base directory itself. The resolved default is stored so that
	    // later readers see an absolute path.
	    result = defaultValue.isEmpty() ? defaultBase : defaultBase.resolve(defaultValue);
	    properties.put(key, result.toString());
	}
	// The directory is created in every branch, and a failure surfaces as UncheckedIOException
	// from getConfig.
	mkdirs(result);
	return result;
    }

    private void mkdirs(Path path) {
	try {
	    Files.createDirectories(path);
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
    }

    /**
     * Locate the home directory for the environment
     * 
     * @return the root home directory for the reporting related files
     */
    protected Path locateHomeDirectory() {
	// Uses the JVM's user.home system property.
	return Paths.get(System.getProperty("user.home"));
    }
}
