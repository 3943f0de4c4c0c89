package net.pribeno.reporting;

import com.ibm.icu.text.MessageFormat;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.util.ResourceLocatorImplBase;

/**
 * Implementation of a Resource locator that searches the BIRT home directory
 * and the classpath before falling back to the default lookup.
 */
public class BirtHomeResourceLocator extends ResourceLocatorImplBase {

	private Logger log;
	private final Path birtHome;

	/**
	 * The logger defaults to BirtServlet.logger. setLog can replace it.
	 */
	public BirtHomeResourceLocator(Path path) {
		log = BirtServlet.logger;
		birtHome = path;
	}

	public void setLog(Logger log) {
		this.log = log;
	}

	@Override
	public URL findResource(ModuleHandle moduleHandle, String fileName, int type, Map appContext) {
		// The level check skips formatting the message when FINER is off.
		if (log.isLoggable(Level.FINER))
			log.finer(MessageFormat.format("{0}: Locating resource \"{1}\"", new Object[] { this.getClass().getSimpleName(), fileName }));

		// Try the BIRT home folder
		final Path file = birtHome.resolve(fileName);
		// isRegularFile rejects both directories and missing paths.
		if (Files.isRegularFile(file)) {
			if (log.isLoggable(Level.FINER))
				log.finer(MessageFormat.format("{0}: Found resource on filesystem: {1}", new Object[] { this.getClass().getSimpleName(), file }));
			try {
				return file.toUri().toURL();
			} catch (MalformedURLException e) {
				// Wrap the exception to fit the given APIs.
				throw new UncheckedIOException(e);
			}
		}

		// Try the classpath
		URL res = this.getClass().getResource("/" + fileName);
		if (res != null) {
			if (log.isLoggable(Level.FINER))
				log.finer(MessageFormat.format("{0}: Found resource in classpath: {1}", new Object[] { this.getClass().getSimpleName(), res }));
			return res;
		}

		// Pass to superclass
		if (log.isLoggable(Level.FINER))
			log.finer(MessageFormat.format("{0}: Did not find resource; passing to superclass", new Object[] { this.getClass().getSimpleName() }));
		return super.findResource(moduleHandle, fileName, type, appContext);
	}

}
