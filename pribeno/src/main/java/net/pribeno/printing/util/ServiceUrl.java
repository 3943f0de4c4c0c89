/*
 * Builds the address of a web service call and opens an authenticated GET connection to it. A
 * caller creates an instance with get, chains addParameter calls, then calls connect, which builds
 * the URL through getUrl from the configured base address.
 */
package net.pribeno.printing.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pribeno.reporting.config.BirtServerConfig;

/**
 * Endeavour Web Service URL
 */
public class ServiceUrl {

	private String serviceUrl;
	/**
	 * A HashMap, so query parameters appear in hash order rather than the order they were added,
	 * and a repeated key keeps only its last value.
	 */
	private Map<String,String> parameterMap = new HashMap<>();
	
	private ServiceUrl() {
	}
	
	public static ServiceUrl get(String url) {
		ServiceUrl serviceUrl = new ServiceUrl();
		serviceUrl.serviceUrl = url;
		return serviceUrl;
	}
	
	public ServiceUrl addParameter( String key, String value) {
		parameterMap.put(key, value);
		return this;
	}
	
	public URL getUrl(String baseUrl) throws MalformedURLException {
		final StringBuilder urlPath = new StringBuilder(baseUrl);
		urlPath.append("/endeavourservices60");
		urlPath.append( this.serviceUrl);
		if (( parameterMap != null) && !parameterMap.isEmpty()) {
			urlPath.append('?');
			final List<String> paramList = new ArrayList<>();
			for (Map.Entry<String,String> param : this.parameterMap.entrySet()) {
				String key = param.getKey();
				// Only values are URL-encoded, keys go in as given; for example "a b&c" becomes
				// "a+b%26c".
				String value = encodeParameter(param.getValue());
				paramList.add( new StringBuilder(key).append('=').append( value).toString());
			}
			urlPath.append( String.join("&", paramList));
		}
		return new URL(urlPath.toString());
	}
	
	private String encodeParameter( String value ) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * openConnection does not send the request; it goes out when the caller connects or reads the
	 * response.
	 */
	public HttpURLConnection connect(BirtServerConfig config) throws IOException {
		final URL url = getUrl(config.getBaseServiceUrl());
		final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Authorization", config.getBasicAuthHeader());
		return connection;
	}
}
