/*
 * Serves BIRT reports over HTTP GET. Each request picks an output format from RenderAs, resolves a
 * logo image for PProjectNo, loads the report design named by ReportKey, renders it to a temp file
 * and streams that file back before deleting it. Project-to-logo keys are cached in memory. Logo
 * images and report designs are cached on disk under the configured folders and filled from remote
 * services through ServiceUrl. init() must run before doGet because it sets the config and the
 * logo map that every request reads; failures while building a report are answered with a generic
 * 500 HTML page.
 */
package net.pribeno.reporting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.pribeno.printing.util.ServiceUrl;
import net.pribeno.reporting.config.BirtServerConfig;
import net.pribeno.reporting.json.ReportTemplate;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.DocxRenderOption;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;

public class BirtServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by the whole servlet: init() configures it from BirtServerConfig, and createEngine
	 * hands it to the BIRT engine, so engine messages and servlet messages land in the same log.
	 */
	public static final Logger logger = Logger.getLogger("net.pribeno.reporting");
	
	/**
	 * Swallows every byte written to it. It replaces System.out and System.err during a render,
	 * and as one static object it is also the lock that serializes renders.
	 */
	private static final PrintStream nullPrintStream = new PrintStream(new OutputStream() {
        @Override 
        public void write(int b) {
        	
        }
	});
	
	/**
	 * Maps a project number to its logo key (companyNo plus divisionNo). An entry is added only
	 * after a successful project lookup, so a failed lookup is retried on the next request. It is
	 * shared by the requests' threads.
	 */
	private Map<String, String> logosByProject;
	
	/**
	 * Loaded once in init() and then only read by request threads.
	 */
	private BirtServerConfig config;

	@Override
	public void destroy() {
		// Shuts down the platform that createEngine starts; engines themselves are destroyed per
		// request in print().
		Platform.shutdown();
	}
       
	/**
	 * The null checks keep an existing map and config if init() runs again on the same instance.
	 */
	public void init() {try {
				
		if (logosByProject == null) {
			logosByProject = new ConcurrentHashMap<String, String>();
		}
		
		if (config == null) {
			config = BirtServerConfig.get();
			config.configureLogger(logger);
		}
		
		// Cache clearing at start-up empties both the logo folder and the report-design folder; an
		// IOException is logged and start-up continues.
		if (config.isClearCacheOnStart()) {
			try {
				BirtServerConfig config = BirtServerConfig.get();
				config.clearCache(Paths.get(config.getLogoFolderPath()));
				config.clearCache(Paths.get(config.getReportFolderPath()));
				
			} catch(IOException e) {				
				logger.log(Level.SEVERE, "Clearing Caches", e);			
			}			
		}} catch (Throwable t) {t.printStackTrace();throw t;}
	}
	
	/**
	 * Starts the BIRT Platform on the first call; later calls find it running. It stays up for
	 * overlapping requests and is shut down in destroy().
	 */
	private IReportEngine createEngine() {

		EngineConfig engineConfig = new EngineConfig();		
		
		// Engine logging goes to the configured directory and level, and files roll over at the
		// configured byte limit.
		engineConfig.setLogConfig(config.getLogDirectory(), config.getLogLevel());
		engineConfig.setLogRollingSize(config.getLogByteLimit());
		
		engineConfig.setLogger(logger);
			
		// Resources referenced by report designs are resolved against the configured resource
		// folder.
		BirtHomeResourceLocator locator = new BirtHomeResourceLocator(Paths.get(config.getResourceFolderPath()));		
		engineConfig.setResourceLocator(locator);		

		try {
			Platform.startup(engineConfig);
			IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject ( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );
			IReportEngine engine = factory.createReportEngine( engineConfig );
			engine.changeLogLevel(config.getLogLevel());
			
			return engine;
			
		} catch (BirtException be) {
			logger.log(Level.SEVERE, "Birt Engine Initialization", be);	
			// Wrapped unchecked so print()'s catch block still deletes the temp file and rethrows.
			throw new RuntimeException(be);
			
		}		
	}
		
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		long startTime = System.currentTimeMillis();
		// RenderAs chooses both the response content type and, through createRenderOptions, the
		// BIRT emitter.
		BirtRenderOption renderAs = BirtRenderOption.get(request.getParameter("RenderAs"));
		
		String projectNo = request.getParameter("PProjectNo");

		Path logoFile = null;
		
		// The logo is resolved before any rendering; if that throws, the request ends with an
		// error page and the cause is logged only at FINE.
		try {		
			logoFile = fetchLogo(projectNo);				
			
		} catch (Exception e) {	
			outputError(response,  "An error has occurred");
			logger.log(Level.FINE, "Error getting logo", e);	
			return;
		}
		
		try {		
			Path outputFile = print(renderAs, request, logoFile);						
			
			if (outputFile == null) {				
				outputError(response, "An error has occurred");
				
			} else {
				String contentType = renderAs.getContentType();
				response.setContentType(contentType);
				// Status and content type are set before the body is copied, since they cannot
				// change once output is written.
				response.setStatus(HttpServletResponse.SC_OK);

				// The output stream is closed by try-with-resources, and the finally block deletes
				// the rendered file even when copying to the client fails.
				try (OutputStream os = response.getOutputStream()) {
					Files.copy(outputFile,os);	
					
				} finally {
					Files.deleteIfExists(outputFile);
				}
			}			

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error sending pdf to browser", e);		
			outputError(response, "An error has occurred");
		} 			
		
		if (logger.isLoggable(Level.FINE)) {	
			// startTime comes from System.currentTimeMillis() and endTime from Date.getTime();
			// both are epoch milliseconds, so their difference is the elapsed time.
			long endTime = new Date().getTime();				
			logger.log(Level.FINE, "Report Execution took " + (endTime - startTime) + " ms"); 
		}
	}
	
	private void outputError(HttpServletResponse response, String message) {
		outputError(response, message, null);
	}
	
	/**
	 * The message goes into the h1 as is. All calls in this class use the two-argument overload,
	 * so no stack trace is written to the client.
	 */
	private void outputError(HttpServletResponse response, String message, Throwable t) {
		
		try {
			response.setContentType("text/html");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);		
			PrintWriter pw = response.getWriter();
			pw.println("<h1>" + message + "</h1>");
			
			if (t != null) {				
				pw.println();
				t.printStackTrace(pw);				
			}
				
		} catch (IOException ioe) {
			// Rethrown unchecked because doGet declares no checked exceptions.
			throw new UncheckedIOException(ioe);
		}		
	}
	
	/**
	 * Resolves a logo file in two cached steps: project number to logo key (memory map, filled
	 * from /ref/logo/projectInfo), then logo key to <key>.jpg in the logo folder (filled from
	 * /ref/logo/byProject). Service errors and IOExceptions fall back to the default logo. A JSON
	 * reply of companyNo "12" and divisionNo "3" gives key "123" and file "123.jpg".
	 */
	private Path fetchLogo(String projectNo) {

		// The literal text "null" is treated like a missing or empty parameter.
		if (projectNo == null || "".equals(projectNo) || "null".equals(projectNo)) {
			return getDefaultLogo(config);
		}		

		String logoKey;

		// The check and the later put are separate steps, so two requests can both fetch the same
		// project. Both derive their key from the same service data.
		if (!logosByProject.containsKey(projectNo)) {
			// we have never fetched project data so lets get it.

			try {
				HttpURLConnection pdConnection = ServiceUrl.get("/ref/logo/projectInfo")
						.addParameter("projectNo", projectNo)
						.connect(config);

				// 200, 201 and 203 are accepted as success here and in the other service calls.
				switch(pdConnection.getResponseCode()) {

				case HttpURLConnection.HTTP_OK: 
				case HttpURLConnection.HTTP_CREATED: 
				case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:

					Gson gson = new GsonBuilder().create();
					// The InputStreamReader has no charset argument, so the JSON is decoded with
					// the platform default charset.
					JsonReader reader = new JsonReader(new InputStreamReader(pdConnection.getInputStream()));

					@SuppressWarnings("unchecked")
					Map<String, String> projectData = gson.fromJson(reader, Map.class);
					reader.close();

					String companyNo = projectData.get("companyNo");
					String divisionNo = projectData.get("divisionNo");

					// A missing companyNo makes this constructor throw NullPointerException, which
					// doGet answers with an error page.
					StringBuilder logoKeySb = new StringBuilder(companyNo);

					// The division is appended only when present and non-empty: companyNo "12"
					// with divisionNo "" gives key "12".
					if (divisionNo != null && !"".equals(divisionNo)) {
						logoKeySb.append(divisionNo);
					}

					logoKey = logoKeySb.toString();		
					logosByProject.put(projectNo, logoKey);								
					break;

				default: 
					logger.log(Level.SEVERE, "Project Data Service Error");
					return getDefaultLogo(config);
				}

			} catch (IOException e) {
				logger.log(Level.SEVERE, "Error getting project data", e);
				return getDefaultLogo(config);				
			}

		} else {
			logoKey = logosByProject.get(projectNo);
		}
		
		String logoFileName = logoKey + ".jpg";
		
		Path logos = Paths.get(config.getLogoFolderPath());

		// make sure directory exists
		try {
			// createDirectories succeeds without change when the folder already exists.
			Files.createDirectories(logos);
			
		} catch (IOException e1) {	
			throw new UncheckedIOException(e1);
		}		

		Path logoFile = logos.resolve(logoFileName);		

		// A logo file already on disk is reused as is and never refreshed from the service.
		if (Files.exists(logoFile)) {
			return logoFile;
			
		} else {
			try {
				HttpURLConnection connection = ServiceUrl.get("/ref/logo/byProject")
						.addParameter("projectNo", projectNo)
						.addParameter("logoSize", "small")
						.connect(config);

				switch(connection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK: 
				case HttpURLConnection.HTTP_CREATED: 
				case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:

					try (InputStream is = connection.getInputStream()) {	
						// Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException,
						// an IOException, if another request wrote the same file meanwhile. The
						// catch below then returns the default logo.
						Files.copy(is, logoFile);						
					}					
					return logoFile;

				default: 
					logger.log(Level.SEVERE, "Logo Service Error");
					return getDefaultLogo(config);
				}

			} catch (IOException e) {
				logger.log(Level.SEVERE, "Error getting logo", e);
				return getDefaultLogo(config);				
			}
		}
	}	
	
	private Path getDefaultLogo(BirtServerConfig config) {
		// The default logo is the configured no-company file name inside the logo folder.
		return Paths.get(config.getLogoFolderPath(), config.getLogoNoCompany());	
	}
	
	/**
	 * The temp file is created before the engine starts. On any failure it is deleted and the
	 * exception rethrown. The task is closed and the engine destroyed on every path.
	 */
	private Path print(BirtRenderOption renderAs, HttpServletRequest request, Path logoFile) throws Exception {

		Path tempFile;

		try {
			// The file suffix comes from the chosen render option, so the temp file's extension
			// matches the output format.
			tempFile = Files.createTempFile("birt-export", renderAs.getFileExt());
			
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Could not create temp file", ioe);
			throw ioe;	
		}

		IReportEngine engine = null;

		try {	
			engine = createEngine();
			String reportKey = request.getParameter("ReportKey");

			// getReport also fills the report title and number, which are needed below.
			Report report = getReport(reportKey);			
			Path reportFile = report.getReportFile(config);
			
			IReportRunnable design;

			try (InputStream is = Files.newInputStream(reportFile)) {
				design = engine.openReportDesign(reportFile.toString(), is);	
			}

			IGetParameterDefinitionTask paramDef = engine.createGetParameterDefinitionTask(design);			
			Map<String, String> params = getParameters(request, paramDef);		

			if (logoFile != null) {
				// Backslashes become forward slashes, so C:\logos\12.jpg reaches the design as
				// C:/logos/12.jpg.
				params.put("LogoPath", logoFile.toString().replace('\\', '/'));
			}

			// These are put after the request parameters, so they override request values with the
			// same names.
			params.put("ReportTitle", report.getReportTitle());
			params.put("ReportNumber", report.getReportNumber());

			IRunAndRenderTask task = engine.createRunAndRenderTask(design);
			task.setParameterValues(params);

			// The task is closed here because this throw happens before the finally block that
			// closes it in the privileged action. The catch below deletes the temp file.
			if (!task.validateParameters()) {	
				task.close();
				throw new IllegalArgumentException("Invalid report parameters");
			}

			RenderOption renderOption = createRenderOptions(renderAs, tempFile);
			task.setRenderOption(renderOption);
			// No task.setLogger(logger): BIRT 4.4.2 rejects every logger outside org.eclipse.birt there.
			// The engine already logs to this logger through EngineConfig.setLogger.

			// System streams and the security manager are JVM-wide. While the task runs, output
			// from every thread is discarded and no security manager is installed. Tasks run here
			// one at a time, so each saves the real streams and manager, and the finally block
			// restores all three and closes the task.
			AccessController.doPrivileged (new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					synchronized (nullPrintStream) {

						SecurityManager manager = System.getSecurityManager();		
						PrintStream sysOut = System.out;	
						PrintStream sysErr = System.err;

						try {
							System.setSecurityManager(null);
							System.setOut(nullPrintStream);
							System.setErr(nullPrintStream);
							task.run();

						} catch (BirtException be) {
							// A BirtException on the first run leads to one retry after 500 ms. A
							// second failure propagates, and the finally block still restores the
							// streams and closes the task.
							Thread.sleep(500);	
							task.run();
							return null;

						} finally {
							System.setOut(sysOut);
							System.setErr(sysErr);
							System.setSecurityManager(manager);
							task.close();
						}

						return null;
					}
				}
			});

		} catch (Exception e) {

			try {
				Files.deleteIfExists(tempFile);
				
			} catch (IOException e1) {
				logger.log(Level.SEVERE, "Error rendering report", e1);					
			}
			
			tempFile = null;
			logger.log(Level.SEVERE, "Error rendering report", e);					
			throw e;

		} finally {

			if (engine != null) {
				// A fresh engine is built and destroyed for each request, while the platform stays
				// up until destroy().
				engine.destroy();
			}
		}

		return tempFile;
	}
	
	/**
	 * Builds the emitter options for the requested format, all writing to the same temp file.
	 */
	private RenderOption createRenderOptions(BirtRenderOption renderAs, Path outputFile) {

		switch(renderAs) {

		case html:				
			HTMLRenderOption htmlOptions = new HTMLRenderOption();
			htmlOptions.setEnableInlineStyle(true);			
			htmlOptions.setOutputFileName(outputFile.toString());
			htmlOptions.setOutputFormat("html");
			return htmlOptions;			

		case html_embedded:				
			HTMLRenderOption htmlOptionsEm = new HTMLRenderOption();
			htmlOptionsEm.setEnableInlineStyle(true);			
			htmlOptionsEm.setOutputFileName(outputFile.toString());
			htmlOptionsEm.setOutputFormat("html");
			// Differs from the html case only by setEmbeddable(true).
			htmlOptionsEm.setEmbeddable(true);
			return htmlOptionsEm;			

		case doc:	
			DocxRenderOption docOptions = new DocxRenderOption();
			docOptions.setOutputFileName(outputFile.toString());
			docOptions.setOutputFormat("docx");
			return docOptions;


		case excel: 
			EXCELRenderOption excelOptions = new EXCELRenderOption();
			// The excel option renders xlsx.
			excelOptions.setOutputFormat("xlsx");
			excelOptions.setOutputFileName(outputFile.toString());
			return excelOptions;

		default:
			// Every option not listed above renders PDF, with PNG, JPG, GIF and SVG images
			// accepted and fonts embedded.
			PDFRenderOption pdfOptions = new PDFRenderOption();
			pdfOptions.setOutputFileName(outputFile.toString());
			pdfOptions.setSupportedImageFormats("PNG;JPG;GIF;SVG");
			pdfOptions.setOutputFormat("pdf");
			pdfOptions.setEmbededFont(true);
			return pdfOptions;			
		}		
	}
	
	/**
	 * Copies only request parameters whose names match report parameters. It reads top-level
	 * parameters and the members of each group, one level deep. Report parameters absent from the
	 * request are left out of the map.
	 */
	private Map<String, String> getParameters(HttpServletRequest request, IGetParameterDefinitionTask paramDef) {

		Map<String, String> params = new HashMap<String, String>();		
		// Passing true makes groups come back as IParameterGroupDefn entries, which the loop below
		// opens.
		Collection<IParameterDefnBase> reportParams = paramDef.getParameterDefns(true);		
		Iterator<IParameterDefnBase> reportParamIterator = reportParams.iterator();

		while (reportParamIterator.hasNext()) {			
			IParameterDefnBase param = reportParamIterator.next();

			if (param instanceof IParameterGroupDefn) {
				IParameterGroupDefn paramGroup = (IParameterGroupDefn) param;
				Iterator<IParameterDefnBase> paramGroupIterator = paramGroup.getContents().iterator();

				while (paramGroupIterator.hasNext()) {
					IParameterDefnBase groupParam = paramGroupIterator.next();
					String paramName = groupParam.getName();
					String paramValue = request.getParameter(paramName);

					if (paramValue != null) {										 
						params.put(paramName, paramValue);
					}
				}						

			} else {

				String paramName = param.getName();
				String paramValue = request.getParameter(paramName);

				if (paramValue != null) {
					params.put(paramName, paramValue);
				}
			}
		}
		
		return params;
	}
	
	/**
	 * Uses the design file on disk as the cache marker. On a hit, title and number are read from
	 * the side data file. On a miss, the JSON template is fetched, its design text is written as
	 * UTF-8, and title and number are saved. Every failure is logged here and rethrown to print().
	 */
	private Report getReport(String reportKey) throws Exception {

		Report report = Report.get(reportKey);

		try {
			// check to see if we have report
			Path reportFile = report.getReportFile(config);

			if (Files.exists(reportFile)) {
				report.readData(config);

			} else {
				// fetch report
				logger.log(Level.FINER, "Cache miss for " + reportKey);
				ServiceUrl url = ServiceUrl.get("/printTemplates/report/birtTemplate");
				HttpURLConnection connection = url.addParameter("reportKey", reportKey)
						.connect(config);

				int responseCode;

				try {

					responseCode = connection.getResponseCode();

				} catch (IOException e) {
					// A network failure while reading the status is rethrown with the full service
					// URL so the log shows which endpoint failed.
					throw new RuntimeException("Encountered network exception reaching " + url.getUrl(config.getBaseServiceUrl()));
				}

				switch(responseCode) {

				case HttpURLConnection.HTTP_OK: 
				case HttpURLConnection.HTTP_CREATED: 
				case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:				

					ReportTemplate reportTemplate;
					Gson gson = new GsonBuilder().create();

					try (	
							InputStream is = connection.getInputStream();
							Reader r = new InputStreamReader(is, StandardCharsets.UTF_8);
							JsonReader reader = new JsonReader(r)) {

						reportTemplate = gson.fromJson(reader, ReportTemplate.class);							
					}

					report.setReportTitle(reportTemplate.getReportTitle());
					report.setReportNumber(reportTemplate.getReportNo());	

					// Creates the report folder on the first fetch.
					Files.createDirectories(reportFile.getParent());

					byte[] reportBytes = reportTemplate.getReport().getBytes(StandardCharsets.UTF_8);

					try (InputStream is = new ByteArrayInputStream(reportBytes)) {	
						// REPLACE_EXISTING lets a concurrent fetch of the same key overwrite the
						// file instead of failing.
						Files.copy(is, reportFile, StandardCopyOption.REPLACE_EXISTING);
					}

					// The data file is written after the design. If it is missing on a later hit,
					// readData leaves title and number null.
					report.saveData(config);
					break;

				default: 
					logger.log(Level.SEVERE, "Error getting report service: " + responseCode);
					logger.log(Level.SEVERE, 
							"Using service " + connection.getURL().toString());
					throw new RuntimeException("Encountered response code " + responseCode + " for URL " + connection.getURL());
				}
			}		

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error getting report", e);					
			throw e;				 
		}

		return report;
	}
}
