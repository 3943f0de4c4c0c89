package net.pribeno.endeavour60.birt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.pribeno.endeavour60.birt.header.HeaderData;
import net.pribeno.endeavour60.birt.header.HeaderInfo;
import net.pribeno.endeavour60.birt.utilities.ConnectUtilities;
import stubs.endeavour.EndeavourServices;

/** The data sets configured through the system properties that the web application publishes. */
class DataSetsTest {

	static HttpServer services;

	@BeforeAll
	static void start() throws Exception {
		services = EndeavourServices.start(0, "birt", "secret");
		System.setProperty(ConnectUtilities.PROP_BASESERVICEURL, "http://localhost:" + services.getAddress().getPort());
		System.setProperty(ConnectUtilities.PROP_SERVICEUSER, "birt");
		System.setProperty(ConnectUtilities.PROP_SERVICEPASSWORD, "secret");
		// published as "" when birtConfig.xml leaves the level out
		System.setProperty(ConnectUtilities.PROP_LOGLEVEL, "");
	}

	@AfterAll
	static void stop() {
		services.stop(0);
	}

	static Map<String, Object> query(String servicePath, String projectNo) {
		Map<String, Object> map = new HashMap<>();
		map.put("servicePath", servicePath);
		if (projectNo != null) {
			map.put("projectNo", projectNo);
		}
		return map;
	}

	static List<BirtMap> rows(AbstractServiceSource source, Map<String, Object> map) {
		source.open(null, map);
		List<BirtMap> rows = new ArrayList<>();
		for (Object row = source.next(); row != null; row = source.next()) {
			rows.add((BirtMap) row);
		}
		source.close();
		return rows;
	}

	@Test
	void listOfObjectsBecomesRowsWithDates() {
		List<BirtMap> rows = rows(new BaseViewService(), query("/views/milestones", "P100"));
		assertEquals(2, rows.size());
		assertEquals("Design approved", rows.get(0).get("milestone"));
		assertEquals(LocalDate.of(2026, 2, 15).atStartOfDay(ZoneId.systemDefault()).toInstant(),
				rows.get(0).getDate("dueDate").toInstant());
		assertEquals(LocalDate.of(2026, 9, 30).atStartOfDay(ZoneId.systemDefault()).toInstant(),
				rows.get(1).getDate("dueDate").toInstant());
		assertNull(rows.get(0).getDate("missing"));
		assertEquals("Groundworks done", rows(new BaseViewService(), query("/views/milestones", "P200")).get(0).get("milestone"));
	}

	@Test
	void listOfStringsAndSingleObjectBecomeRows() {
		List<BirtMap> trades = rows(new StringListService(), query("/views/trades", "P200"));
		assertEquals(List.of(BirtMap.singleton("value", "Concrete"), BirtMap.singleton("value", "Glazing")), trades);

		List<BirtMap> summary = rows(new SingleObjectService(), query("/views/summary", "P100"));
		assertEquals(1, summary.size());
		assertEquals("2", summary.get(0).get("milestoneCount"));
		assertEquals("3", summary.get(0).get("tradeCount"));
	}

	@Test
	void headerInfoGivesOneHeaderRow() {
		HeaderInfo header = new HeaderInfo();
		header.open(null, Map.of("projectNo", "P100"));
		HeaderData row = (HeaderData) header.next();
		assertEquals("Harbour Bridge Refit", row.getProjectName());
		assertEquals("Pribeno Construction", row.getCompanyName());
		assertNull(header.next());
	}

	@Test
	void rejectedRequestsSurfaceTheServicesErrorMessage() {
		RuntimeException unknown = assertThrows(RuntimeException.class,
				() -> new HeaderInfo().open(null, Map.of("projectNo", "P999")));
		assertEquals("Unknown project P999", unknown.getMessage());
		RuntimeException missing = assertThrows(RuntimeException.class,
				() -> rows(new BaseViewService(), query("/views/milestones", null)));
		assertEquals("Parameter projectNo is required", missing.getMessage());
	}
}
