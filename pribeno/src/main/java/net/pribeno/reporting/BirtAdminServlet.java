/*
 * Serves the static page /admin/index.html from the classpath for every GET, copying it to the
 * response in 100 KB chunks.
 */
package net.pribeno.reporting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BirtAdminServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Render the BIRT admin interface.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The classpath lookup runs inside doPrivileged so it uses this class's own permissions
		// when a security manager is active.
		URL adminHtmlUrl = AccessController.doPrivileged((PrivilegedAction<URL>) () -> {
			return this.getClass().getResource("/admin/index.html");
		});

		// Locate index.html and render it for the client
		response.setContentType("text/html");
		// Status and content type are set before the output stream is fetched and written, while
		// headers can still change.
		response.setStatus(HttpServletResponse.SC_OK);
		ServletOutputStream sos = response.getOutputStream();
		final InputStream is = adminHtmlUrl.openStream();
		try {
			{
				byte buffer[] = new byte[100 * 1024];
				int len;
				while ((len = is.read(buffer)) > 0) {
					sos.write(buffer, 0, len);
				}
			}
		} finally {
			// Close the input stream.
			is.close();
			// Runs even when copying fails, so both streams are flushed and closed on every path.
			sos.flush();
			sos.close();
		}
	}
}
