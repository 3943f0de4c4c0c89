/*
 * Lists the cached report design files or logo files as a JSON array on GET and empties both cache
 * folders on DELETE. The first path segment selects the cache, and the folder locations come from
 * BirtServerConfig. The JSON is built by string concatenation from file names and modification
 * times.
 */
package net.pribeno.reporting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.pribeno.reporting.config.BirtServerConfig;

/**
 * Provide REST-like service to show and reset the cache.
 */
public class BirtCacheServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	public enum CacheType {
		Reports, Logos, None;
	}

	/**
	 * Fetched once when the class loads and shared by every request; doDelete fetches its own copy
	 * instead.
	 */
	public static final BirtServerConfig config = BirtServerConfig.get();
	
	/**
	 * Show the cached files.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		CacheType cacheType;
		try {
			// Path info "/Reports" becomes "Reports", so the match is case-sensitive; a null path
			// info or an unknown name throws, falls back to None, and the reply is "[]".
			cacheType = CacheType.valueOf( request.getPathInfo().substring(1));
		} catch (Exception e) {
			cacheType = CacheType.None;
		}
		
		String json;
		switch (cacheType) {
			case Reports:
				json = getReportCache(request, response);
				break;
			case Logos:
				json = getLogoCache(request, response);
				break;
			case None:
			default:
				json = "[]";
				break;
		}
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_OK);
		response.addHeader("Access-Control-Allow-Origin", request.getScheme() + "://" + request.getLocalName() + "/");
		response.addHeader("Access-Control-Allow-Methods", "GET");

		response.getWriter().println(json);
	}

	private String getLogoCache(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Path logoFolder = Paths.get(config.getLogoFolderPath());
		// Files.walk is recursive and only the root folder is filtered out, so subfolders are
		// listed too, each as an entry with its name.
		try (Stream<Path> files = Files.walk(logoFolder)) {
			return "[" + files.filter(file -> !logoFolder.equals(file))
			.map(file -> {
				String jsonLogo = "{\"lastModified\":\"" + getJsonModifiedDate(file) +"\"";
				jsonLogo += ",\"logoFile\":\"" + file.getFileName().toString() + "\"}";
				return jsonLogo;
			}).collect(Collectors.joining(",")) + "]";
		}
	}

	private String getReportCache(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Path reportFolder = Paths.get(config.getReportFolderPath());
		try (Stream<Path> files = Files.walk(reportFolder)) {
			return "[" + files.
					filter(file -> !reportFolder.equals(file))
					.filter(file -> file.getFileName().toString().endsWith(".rptdesign"))
					.map(file -> {
			  String jsonReport = "{\"lastModified\":\"" + getJsonModifiedDate(file) +"\"";
			  String reportFileName = file.getFileName().toString();
			  // Strips the extension and splits on '~': "db~type~name.rptdesign" gives database
			  // "db", reportType "type" and reportName "name". A name with fewer than three parts
			  // throws out of the stream, and extra parts are ignored.
			  reportFileName = reportFileName.substring(0, reportFileName.lastIndexOf('.'));
			  String[] reportData = reportFileName.split("~");
			  jsonReport += ",\"database\":\"" + reportData[0] + "\"";
			  jsonReport += ",\"reportType\":\"" + reportData[1] + "\"";
			  jsonReport += ",\"reportName\":\"" + reportData[2] + "\"}";
			  return jsonReport;
			}).collect(Collectors.joining(",")) + "]";
		}
	}

	/**
	 * Formats the last-modified time as an ISO-8601 UTC instant, or returns an empty string when
	 * the attributes cannot be read.
	 */
	private String getJsonModifiedDate(Path file) {
		BasicFileAttributes fileAttr;
		try {
			fileAttr = Files.readAttributes(file, BasicFileAttributes.class);
		} catch (IOException e) {
			fileAttr = null;
		} 
		return fileAttr == null ? "" :
			DateTimeFormatter.ISO_INSTANT.format(fileAttr.lastModifiedTime().toInstant());
	}
	
	/**
	 * Clear cache.
	 */
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// This local variable shadows the static field.
		final BirtServerConfig config = BirtServerConfig.get();

		// The report folder is cleared before the logo folder, and the success reply is written
		// only after both calls return.
		config.clearCache( Paths.get(config.getReportFolderPath()));
		config.clearCache( Paths.get(config.getLogoFolderPath()));
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_OK);
		response.addHeader("Access-Control-Allow-Origin", request.getScheme() + "://" + request.getLocalName() + "/");
		response.addHeader("Access-Control-Allow-Methods", "DELETE");
		response.getWriter().println("{\"success\": true}");
	}
}
