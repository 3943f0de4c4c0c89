/*
 * Calls the configured HTTP JSON service and parses each reply with Gson. The configuration and
 * log level are read on the first fetch and then kept in static fields. getServiceUrl builds the
 * request URL from the cached base URL. fetch adds Basic authentication, reads the reply, and
 * turns 400 or 422 replies into exceptions that carry the server's message. Both getData variants
 * go through fetch and differ only in how the JSON is mapped.
 */
package net.pribeno.endeavour60.birt.utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ConnectUtilities {

	private static final Gson gson = new Gson();

	private static final Logger logger = Logger.getLogger("net.pribeno.reporting");
	/**
	 * Level used for the URL and progress log lines; getConfig replaces it with the configured
	 * level when one is set.
	 */
	private static Level LOG_LEVEL = Level.INFO;

	private static String bundledConfig = "/net/pribeno/endeavour60/birt/resources/config.properties";

	public static final String PROP_BASESERVICEURL = "net.pribeno.birt.domino.baseServiceUrl";
	public final static String PROP_SERVICEUSER = "net.pribeno.birt.domino.User";
	public final static String PROP_SERVICEPASSWORD = "net.pribeno.birt.domino.Password";
	public final static String PROP_LOGLEVEL = "net.pribeno.birt.logging";

	private static Properties config;

	/**
	 * Looks for configuration in a fixed order and stops at the first source found. The order is:
	 * system properties with a non-empty base URL, then properties/birtPojo.xml two directories
	 * above the OSGi instance area, then .endeavourbirt/birtPojo.xml under the user home, then the
	 * properties file bundled on the classpath.
	 */
	private static Properties getConfig() throws IOException {
		if (config == null) {
			Properties c = new Properties();
			// A one-element array, so the privileged lambda can report whether it found the
			// settings.
			boolean[] read = new boolean[1];
			// System properties are read inside doPrivileged so the lookup works under a security
			// manager even when callers lack that permission.
			AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
				String serviceUrl = System.getProperty(PROP_BASESERVICEURL);
				// The base URL alone decides whether this source is used. User, password and log
				// level are copied only along with it, an unset one as an empty string.
				if (serviceUrl != null && !serviceUrl.isEmpty()) {
					c.setProperty(PROP_BASESERVICEURL, serviceUrl);
					c.setProperty(PROP_SERVICEUSER, System.getProperty(PROP_SERVICEUSER, ""));
					c.setProperty(PROP_SERVICEPASSWORD, System.getProperty(PROP_SERVICEPASSWORD, ""));
					c.setProperty(PROP_LOGLEVEL, System.getProperty(PROP_LOGLEVEL, ""));
					read[0] = true;
				}
				return null;
			});

			if (!read[0]) {
				String osgiInstance = System.getProperty("osgi.instance.area");
				if (osgiInstance != null && !osgiInstance.isEmpty()) {
					// Look for properties/birtPojo.xml two levels above the OSGi instance area
					URI osgiInstanceArea = URI.create(System.getProperty("osgi.instance.area"));
					Path parent = Paths.get(osgiInstanceArea).getParent();
					if (parent != null) {
						Path dataDir = parent.getParent();
						if (dataDir != null) {
							Path birtPojo = dataDir.resolve("properties").resolve("birtPojo.xml");
							if (Files.isRegularFile(birtPojo)) {
								try (InputStream is = Files.newInputStream(birtPojo)) {
									c.loadFromXML(is);
								}
								read[0] = true;
							}
						}
					}
				}
			}

			if (!read[0]) {
				Path userHome = Paths.get(System.getProperty("user.home"));
				Path birtHome = userHome.resolve(".endeavourbirt");
				Path birtHomeConfig = birtHome.resolve("birtPojo.xml");
				if (Files.isRegularFile(birtHomeConfig)) {
					try (InputStream is = Files.newInputStream(birtHomeConfig)) {
						c.loadFromXML(is);
					}
					read[0] = true;
				}
			}

			// Last resort: the bundled file is loaded as plain key=value text, not XML.
			if (!read[0]) {
				try (InputStream configStream = ConnectUtilities.class.getResourceAsStream(bundledConfig)) {
					c.load(configStream);
				}
			}

			// Files that use the serverName, database, username and password keys are mapped onto
			// the property names the rest of the class reads. The base URL is serverName followed
			// directly by database, with no separator added.
			if (c.containsKey("serverName")) {
				c.setProperty(PROP_BASESERVICEURL, c.getProperty("serverName") + c.getProperty("database"));
				c.setProperty(PROP_SERVICEUSER, c.getProperty("username"));
				c.setProperty(PROP_SERVICEPASSWORD, c.getProperty("password"));
				String logLevel = c.getProperty("logLevel");
				if (logLevel != null) {
					c.setProperty(PROP_LOGLEVEL, logLevel);
				}
			}
			config = c;
			// An empty or missing level leaves LOG_LEVEL unchanged. Upper-casing lets "fine" parse
			// as FINE, and a name that Level.parse rejects throws IllegalArgumentException.
			if (!config.getProperty(PROP_LOGLEVEL, "").isEmpty()) {
				LOG_LEVEL = Level.parse(config.getProperty(PROP_LOGLEVEL).toUpperCase());
			}
		}
		return config;

	}

	/**
	 * Reads the cached config directly, so getConfig must run first, as fetch ensures. Each
	 * parameter whose key appears as {key} in the service path is substituted there unencoded. The
	 * other parameters form a UTF-8 URL-encoded query string. For example, "/view/{id}" with id=7
	 * and q="a b" becomes base + "/view/7?q=a+b".
	 */
	public URL getServiceUrl(String service, Map<?, ?> param) throws MalformedURLException {
		StringBuilder serviceUrlText = new StringBuilder();
		serviceUrlText.append(config.getProperty(PROP_BASESERVICEURL));

		// First we do a bunch of interpolation in the url template
		String servicePath = service;
		Set<Object> usedParam = new HashSet<>();
		for (Map.Entry<?, ?> paramEntry : param.entrySet()) {
			if (servicePath.contains("{" + paramEntry.getKey() + "}")) {
				// Replace any usages
				servicePath = servicePath.replace("{" + paramEntry.getKey() + "}",
						String.valueOf(paramEntry.getValue()));
				// Remember the param as used so it is not added to the query string
				usedParam.add(paramEntry.getKey());
			}
		}
		serviceUrlText.append(servicePath);

		String params = param.entrySet().stream().filter(e -> !usedParam.contains(e.getKey()))
				.map(e -> urlEncode(e.getKey()) + "=" + urlEncode(e.getValue())).collect(Collectors.joining("&"));
		if (!params.isEmpty()) {
			serviceUrlText.append("?");
			serviceUrlText.append(params);
		}

		if (logger.isLoggable(LOG_LEVEL)) {
			logger.log(LOG_LEVEL, "getServiceURL() - url generated is " + serviceUrlText);
		}
		return new URL(serviceUrlText.toString());
	}

	/**
	 * For services that reply with a single object: the one parameter fills a path placeholder or
	 * the query, and the parsed object comes back as a one-element list.
	 */
	public <T> List<T> getData(String serviceName, String paramName, String paramValue, Class<T> dataClass) {

		return fetch(serviceName, Collections.singletonMap(paramName, paramValue), r -> {
			T d = gson.fromJson(r, dataClass);
			List<T> data = new ArrayList<T>();
			data.add(d);
			return data;
		});
	}

	/**
	 * The TypeToken carries a generic type such as List<BirtMap> through to Gson, which a plain
	 * Class cannot.
	 */
	public <T> T getData(String serviceName, Map<?, ?> param, TypeToken<T> dataClass) {
		return fetch(serviceName, param, r -> gson.fromJson(r, dataClass.getType()));
	}

	/**
	 * Opens the connection, sends user:password as a Basic Authorization header, and lets the
	 * handler parse the UTF-8 body. The connection is disconnected whether this succeeds or fails.
	 * A config or URL failure is rethrown as an unchecked exception.
	 */
	private <T> T fetch(String serviceName, Map<?, ?> param, Function<JsonReader, T> handler) {

		if (logger.isLoggable(LOG_LEVEL)) {
			logger.log(LOG_LEVEL, "starting fetch in ConnectUtilities");
		}

		final Properties config;
		try {
			config = getConfig();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		HttpURLConnection service = null;
		try {
			try {
				URL serviceUrl = getServiceUrl(serviceName, param);
				service = (HttpURLConnection) serviceUrl.openConnection();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}

			String username = config.getProperty(PROP_SERVICEUSER, "");
			String password = config.getProperty(PROP_SERVICEPASSWORD, "");
			String auth = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			service.addRequestProperty("Authorization", "Basic " + auth);

			try (InputStream serviceInput = service.getInputStream();
					InputStreamReader serviceReader = new InputStreamReader(serviceInput, StandardCharsets.UTF_8)) {
				JsonReader jsonReader = new JsonReader(serviceReader);
				return handler.apply(jsonReader);
			} catch (IOException e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Exception in getting JSON string block", e);
				}

				// Let's see if we got a payload explaining what was going on
				try {
					// Only 400 and 422 replies are read as a JSON StatusResponse, whose message
					// replaces the original I/O error. Any other status code falls through and
					// rethrows the original exception.
					if (service.getResponseCode() == 422 || service.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
						try (InputStream errorStream = service.getErrorStream();
								InputStreamReader errorReader = new InputStreamReader(errorStream,
										StandardCharsets.UTF_8)) {
							JsonReader jsonReader = new JsonReader(errorReader);
							StatusResponse res = gson.fromJson(jsonReader, StatusResponse.class);
							throw new RuntimeException(res.getErrorMessage());
						}
					}
				} catch (IOException e2) {
					throw new UncheckedIOException(e2);
				}

				throw new UncheckedIOException(e);
			}

		} finally {
			if (service != null) {
				service.disconnect();
			}
		}
	}

	/**
	 * Encodes in application/x-www-form-urlencoded style, so a space becomes '+'.
	 */
	private static String urlEncode(Object val) {
		try {
			return URLEncoder.encode(String.valueOf(val), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedIOException(e);
		}
	}

}
