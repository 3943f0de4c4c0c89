package net.pribeno.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import net.pribeno.reporting.config.DefaultBirtServletConfigLoader;

class BirtCacheServletTest {

	static Path birtHome;

	@BeforeAll
	static void start() throws Exception {
		birtHome = TestHome.start(DefaultBirtServletConfigLoader.PROP_CLEARCACHEONSTART, "true");
	}

	@AfterAll
	static void stop() {
		TestHome.services.stop(0);
	}

	static void fillCaches() throws Exception {
		Files.createDirectories(birtHome.resolve("reports"));
		Files.writeString(birtHome.resolve("reports/endeavour60~project~Summary.rptdesign"), "<report/>");
		Files.writeString(birtHome.resolve("reports/endeavour60~project~Summary.data"), "Summary~1");
		Files.writeString(birtHome.resolve("logos/123.jpg"), "jpg");
	}

	static MockHttpServletResponse send(String method, String pathInfo) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/cache" + (pathInfo == null ? "" : pathInfo));
		request.setPathInfo(pathInfo);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new BirtCacheServlet().service(request, response);
		assertEquals(200, response.getStatus());
		return response;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> list(String pathInfo) throws Exception {
		MockHttpServletResponse response = send("GET", pathInfo);
		assertEquals("application/json", response.getContentType());
		return new Gson().fromJson(response.getContentAsString(), List.class);
	}

	@Test
	void listsReportsLogosAndNothingElse() throws Exception {
		fillCaches();
		List<Map<String, String>> reports = list("/Reports");
		assertEquals(1, reports.size());
		assertEquals("endeavour60", reports.get(0).get("database"));
		assertEquals("project", reports.get(0).get("reportType"));
		assertEquals("Summary", reports.get(0).get("reportName"));
		assertTrue(reports.get(0).get("lastModified").endsWith("Z"));

		List<Map<String, String>> logos = list("/Logos");
		assertEquals(List.of("123.jpg", "endeavour.jpg"),
				logos.stream().map(l -> l.get("logoFile")).sorted().collect(Collectors.toList()));

		assertEquals(List.of(), list("/Other"));
		assertEquals(List.of(), list(null));
	}

	static long openFiles() throws Exception {
		try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
			return files.count();
		}
	}

	@Test
	void aFailedReportListingLeavesNoFolderOpen() throws Exception {
		fillCaches();
		Path unnamed = Files.writeString(birtHome.resolve("reports/Summary.rptdesign"), "<report/>");
		try {
			// the first failure also loads the classes it needs
			assertThrows(ArrayIndexOutOfBoundsException.class, () -> list("/Reports"));
			long open = openFiles();
			assertThrows(ArrayIndexOutOfBoundsException.class, () -> list("/Reports"));
			assertEquals(open, openFiles());
		} finally {
			Files.delete(unnamed);
		}
	}

	@Test
	void deleteEmptiesBothFoldersButKeepsTheDefaultLogo() throws Exception {
		fillCaches();
		assertEquals("{\"success\": true}", send("DELETE", "/").getContentAsString().trim());
		assertEquals(0, Files.list(birtHome.resolve("reports")).count());
		assertEquals(List.of(birtHome.resolve("logos/endeavour.jpg")),
				Files.list(birtHome.resolve("logos")).collect(Collectors.toList()));
	}

	@Test
	void clearsCachesOnStartWhenConfigured() throws Exception {
		fillCaches();
		new BirtServlet().init();
		assertEquals(0, Files.list(birtHome.resolve("reports")).count());
		assertTrue(Files.exists(birtHome.resolve("logos/endeavour.jpg")));
		assertEquals(1, Files.list(birtHome.resolve("logos")).count());
	}

	@Test
	void adminPageShowsBothListingsAndClearsThroughTheCacheServlet() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new BirtAdminServlet().service(new MockHttpServletRequest("GET", "/admin"), response);
		assertEquals(200, response.getStatus());
		assertEquals("text/html", response.getContentType());
		String page = response.getContentAsString();
		assertTrue(page.contains("\"cache/Reports\"") && page.contains("\"cache/Logos\""));
		assertTrue(page.contains("method: \"DELETE\""));
	}
}
