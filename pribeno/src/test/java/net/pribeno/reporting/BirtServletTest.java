package net.pribeno.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BirtServletTest {

	static final String KEY = "endeavour60~project~Summary";
	static Path birtHome;
	static BirtServlet servlet;

	@BeforeAll
	static void start() throws Exception {
		birtHome = TestHome.start();
		servlet = new BirtServlet();
		servlet.init();
	}

	@AfterAll
	static void stop() {
		TestHome.services.stop(0);
	}

	static MockHttpServletResponse get(String... parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/report");
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		return response;
	}

	static String html(String projectNo) throws Exception {
		MockHttpServletResponse response = get("ReportKey", KEY, "RenderAs", "html", "PProjectNo", projectNo);
		assertEquals(200, response.getStatus());
		return response.getContentAsString(StandardCharsets.UTF_8);
	}

	@Test
	void rendersEachFormatWithItsContentType() throws Exception {
		String[][] cases = { { null, "application/pdf", "%PDF" }, { "pdf", "application/pdf", "%PDF" },
				{ "html", "text/html", "<html" }, { "html_embedded", "text/html", "Project Summary" },
				{ "doc", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "PK" },
				{ "excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "PK" } };
		for (String[] c : cases) {
			MockHttpServletResponse response = c[0] == null ? get("ReportKey", KEY, "PProjectNo", "P100")
					: get("ReportKey", KEY, "RenderAs", c[0], "PProjectNo", "P100");
			assertEquals(200, response.getStatus(), c[0]);
			assertTrue(response.getContentType().startsWith(c[1]), c[0]);
			String body = new String(response.getContentAsByteArray(), StandardCharsets.ISO_8859_1);
			assertTrue(body.contains(c[2]), c[0]);
			if ("html_embedded".equals(c[0])) {
				assertFalse(body.contains("<html"));
			}
		}
	}

	@Test
	void showsParametersDataSetsAndTheDesignsResource() throws Exception {
		String body = html("P100");
		assertTrue(body.contains("Title: Project Summary, number: RPT-100"));
		assertTrue(body.contains("alt=\"" + birtHome.resolve("logos/123.jpg") + "\""));
		assertTrue(body.contains("Project: Harbour Bridge Refit"));
		assertTrue(body.contains("Company: Pribeno Construction"));
		assertTrue(body.contains("Design approved") && body.contains("2026-02-15") && body.contains("2026-09-30"));
		assertTrue(body.contains("Trade: Steelwork") && body.contains("Trade: Electrical"));
		assertTrue(body.contains("Milestones: 2, trades: 3"));
		assertTrue(body.contains("Printed by the Endeavour reporting service"));

		String other = html("P200");
		assertTrue(other.contains("Project: Riverside Offices") && other.contains("2027-01-20"));
		assertTrue(other.contains("alt=\"" + birtHome.resolve("logos/45.jpg") + "\""));
	}

	@Test
	void templateIsCachedAndTitleReadFromTheDataFile() throws Exception {
		html("P100");
		assertTrue(Files.exists(birtHome.resolve("reports/" + KEY + ".rptdesign")));
		Path data = birtHome.resolve("reports/" + KEY + ".data");
		assertEquals("Project Summary~RPT-100", Files.readString(data));

		Files.writeString(data, "Cached Title~C-9");
		assertTrue(html("P100").contains("Title: Cached Title, number: C-9"));
		Files.writeString(data, "Project Summary~RPT-100");
	}

	@Test
	void overlappingRequestsAllRenderAndKeepTheConsole() throws Exception {
		PrintStream out = System.out;
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> bodies = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			bodies.add(pool.submit(() -> html("P100")));
		}
		for (Future<String> body : bodies) {
			assertTrue(body.get().contains("Project: Harbour Bridge Refit"));
		}
		pool.shutdown();
		assertSame(out, System.out);
	}

	@Test
	void unknownReportKeyAnswers500() throws Exception {
		MockHttpServletResponse response = get("ReportKey", "endeavour60~project~Missing", "RenderAs", "html");
		assertEquals(500, response.getStatus());
		assertEquals("<h1>An error has occurred</h1>", response.getContentAsString().trim());
		assertFalse(Files.exists(birtHome.resolve("reports/endeavour60~project~Missing.rptdesign")));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void logoIsCachedAndDefaultWithoutProjectOrService() throws Exception {
		String defaultLogo = "alt=\"" + birtHome.resolve("logos/endeavour.jpg") + "\"";
		assertTrue(html("").contains(defaultLogo));
		assertTrue(html("P999").contains(defaultLogo));
		assertTrue(html("P200").contains("logos/45.jpg"));

		TestHome.services.stop(0);
		assertTrue(html("P200").contains("alt=\"" + birtHome.resolve("logos/45.jpg") + "\""));
		Files.delete(birtHome.resolve("logos/123.jpg"));
		assertTrue(html("P100").contains(defaultLogo));
	}
}
