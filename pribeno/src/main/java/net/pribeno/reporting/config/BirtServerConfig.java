/*
 * Turns the raw Properties from the first registered BirtServerConfigLoader into typed server
 * settings: a log Level, a byte limit, folder paths, the service URL and credentials, and a cache
 * flag. Keys that are absent fall back to defaults. Along the way every required and optional key
 * is copied into the system properties. A caller obtains an instance through get(), then uses
 * configureLogger to attach a rotating file log, getBasicAuthHeader to build an HTTP Basic
 * credential, and clearCache to empty a folder.
 */
package net.pribeno.reporting.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class BirtServerConfig {

    public static final String serverLogFile = "BirtServer.log";
    private String logoFolderPath;
    private String logoNoCompany;
    private String reportFolderPath;
    private String resourceFolderPath;
    private Level logLevel;
    private String logDirectory;
    private int logByteLimit;
    private String baseServiceUrl;
    private String dominoUser;
    private String dominoPassword;
    private boolean clearCacheOnStart;

    /**
     * Each call asks the loader for fresh properties, so the validation, directory creation and
     * system-property publishing all run again.
     */
    public static BirtServerConfig get() {
	BirtServerConfig config = new BirtServerConfig();
	Properties properties = BirtServerConfigLoader.get().getConfig();
	// publish the required and optional properties as system properties
	AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
	    Arrays.stream(DefaultBirtServletConfigLoader.REQUIRED_PROPERTIES)
		    .forEach(prop -> System.setProperty(prop, properties.getProperty(prop, "")));
	    Arrays.stream(DefaultBirtServletConfigLoader.OPTIONAL_PROPERTIES)
		    .forEach(prop -> System.setProperty(prop, properties.getProperty(prop, "")));
	    return null;
	});
	// An unrecognised level name such as "verbose" makes Level.parse throw
	// IllegalArgumentException, which is not caught and propagates out of get().
	config.logLevel = getLogLevel(properties.getProperty(DefaultBirtServletConfigLoader.PROP_LOGLEVEL, "severe"));
	config.logDirectory = properties.getProperty(DefaultBirtServletConfigLoader.PROP_LOGDIR, null);
	// A non-numeric value such as "1MB" falls back to 1048576 bytes (1 MiB), the same value as the
	// default.
	try {
	    config.logByteLimit = Integer
		    .parseInt(properties.getProperty(DefaultBirtServletConfigLoader.PROP_LOGLIMIT, "1048576"));
	} catch (Exception e) {
	    config.logByteLimit = 1048576;
	}
	config.logoFolderPath = properties.getProperty(DefaultBirtServletConfigLoader.PROP_LOGODIR, "logos");
	config.reportFolderPath = properties.getProperty(DefaultBirtServletConfigLoader.PROP_REPORTDIR, "reports");
	config.logoNoCompany = properties.getProperty(DefaultBirtServletConfigLoader.PROP_DEFAULTLOGO,
		"endeavour.jpg");
	config.resourceFolderPath = properties.getProperty(DefaultBirtServletConfigLoader.PROP_RESOURCEDIR, "");
	config.baseServiceUrl = properties.getProperty(DefaultBirtServletConfigLoader.PROP_BASESERVICEURL, null);
	config.dominoUser = properties.getProperty(DefaultBirtServletConfigLoader.PROP_SERVICEUSER, null);
	config.dominoPassword = properties.getProperty(DefaultBirtServletConfigLoader.PROP_SERVICEPASSWORD, null);
	config.clearCacheOnStart = Boolean.parseBoolean(
		properties.getProperty(DefaultBirtServletConfigLoader.PROP_CLEARCACHEONSTART, "false"));
	return config;
    }

    private BirtServerConfig() {
	super();
    }

    public Level getLogLevel() {
	return logLevel;
    }

    public String getLogDirectory() {
	return logDirectory;
    }

    public String getLogoFolderPath() {
	return logoFolderPath;
    }

    public String getResourceFolderPath() {
	return resourceFolderPath;
    }

    public String getDominoUser() {
	return dominoUser;
    }

    public String getDominoPassword() {
	return dominoPassword;
    }

    public String getLogoNoCompany() {
	return logoNoCompany;
    }

    public int getLogByteLimit() {
	return logByteLimit;
    }

    private static Level getLogLevel(String askedLevel) {
	// Null and empty both mean SEVERE. Upper-casing lets "info" parse as INFO, and Level.parse
	// also accepts numeric strings such as "800".
	if (askedLevel == null || "".equals(askedLevel)) {
	    return Level.SEVERE;
	}
	return Level.parse(askedLevel.toUpperCase());
    }

    /**
     * A file handler is attached only when a log directory is set. If anything throws, for example
     * an IOException because the directory cannot be written, the level falls back to SEVERE and
     * no handler is added.
     */
    public void configureLogger(Logger logger) {
	try {
	    if (logDirectory != null && !"".equals(logDirectory)) {
		StringBuilder logFilePath = new StringBuilder();
		logFilePath.append(logDirectory);
		logFilePath.append(File.separator);
		logFilePath.append(BirtServerConfig.serverLogFile);
		// With a count above one and no %g in the pattern, FileHandler appends the generation
		// number to the name. Logs therefore rotate through BirtServer.log.0 to BirtServer.log.9,
		// each up to logByteLimit bytes, which is about 10 MiB with the default limit.
		int logFileLimit = 10; // number of files to write before looping
		boolean appendMode = true; // append files if found
		FileHandler fh = new FileHandler(logFilePath.toString(), logByteLimit, logFileLimit, appendMode);
		logger.addHandler(fh);
	    }
	    if (logLevel == null) {
		logger.setLevel(Level.SEVERE);
	    } else {
		logger.setLevel(logLevel);
	    }
	} catch (Exception e) {
	    logger.setLevel(Level.SEVERE);
	}
    }

    public String getBaseServiceUrl() {
	return baseServiceUrl;
    }

    public void setBaseServiceUrl(String baseServiceUrl) {
	this.baseServiceUrl = baseServiceUrl;
    }

    /**
     * For example, user "a" and password "b" give "a:b", which encodes to "YTpi" and yields "Basic
     * YTpi". A null user makes the StringBuilder constructor throw NullPointerException.
     */
    public String getBasicAuthHeader() {
	String userPassword = new StringBuilder(getDominoUser()).append(':').append(getDominoPassword()).toString();
	String authValue = new String(Base64.getEncoder().encode(userPassword.getBytes(StandardCharsets.UTF_8)));
	return new StringBuilder("Basic ").append(authValue).toString();
    }

    public String getReportFolderPath() {
	return reportFolderPath;
    }

    public static String getServerLogFile() {
	return serverLogFile;
    }

    public boolean isClearCacheOnStart() {
	return clearCacheOnStart;
    }

    public void clearCache(Path path) throws IOException {
	// The directory is created first so that Files.walk does not fail when the folder does not
	// exist yet.
	Files.createDirectories(path);
	String folderName = path.toString();
	String logoNoCompany = this.logoNoCompany;
	try (Stream<Path> files = Files.walk(path)) {
	    files.filter(name -> {
		// do not remove the root folder and the default logo
		return !name.toString().equals(folderName) && !name.getFileName().toString().equals(logoNoCompany);
	    }).sorted(Comparator.reverseOrder()).forEach(file -> {
		try {
		    Files.deleteIfExists(file);
		} catch (IOException ignore) {
		    // files that cannot be deleted are left in place
		}
	    });
	}
    }
}
