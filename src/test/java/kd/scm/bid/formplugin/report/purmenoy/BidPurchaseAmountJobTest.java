/*
 * Runs the awarded-amount reports by purchase mode and by purchase type through Launcher and
 * checks their rows, shares, total row, Qing lines and the detail report a count opens.
 * detailProjects turns the drill-down into a short string of project ids. The run files ending in
 * -org also apply an org filter.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import standin.FormView;
import standin.Launcher;
import standin.Log;

/** J44: awarded purchase amount by purchase mode and by purchase type, on the run files. */
class BidPurchaseAmountJobTest {

	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	static List<DynamicObject> rows(FormView view) {
		ReportList list = view.getControl("reportlistap");
		return list.getReportModel().getData();
	}

	/**
	 * Equal by value, so 2600000 matches 2600000.00.
	 */
	static void assertDecimal(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), String.valueOf(actual));
	}

	@Test
	void amountPerOrgAndModeWithSharesAndTotal() throws Exception {
		FormView report = Launcher.run(run("J44-amount-purmodel.json"));
		List<DynamicObject> rows = rows(report);
		assertEquals(3, rows.size());
		DynamicObject east = rows.get(0);
		assertEquals(3L, east.getLong("totalnumber"));
		assertDecimal("2600000", east.get("totalprice"));
		assertDecimal("1800000", east.get("sumZhongMoney_4321"));
		// Amount shares are of the org's own total: 1800000 / 2600000 = 69.23%.
		assertEquals("69.23%", east.getString("sumProMoney_4321"));
		// Count shares use totalnumber: 1 of the org's 3 projects is in mode 4322, which gives
		// 33.33%.
		assertEquals("33.33%", east.getString("tenderProNumber_4322"));
		DynamicObject total = rows.get(2);
		assertEquals("合计", total.getString("orgname"));
		assertEquals(4L, total.getLong("totalnumber"));
		assertDecimal("3100000", total.get("totalprice"));
		// The total row's share is of 3100000, so 74.19% is about 2300000 in mode 4321.
		assertEquals("74.19%", total.getString("sumProMoney_4321"));
		// 2 of 3 projects, 66.67%, are in mode 4321, followed by their 1800000 and its 69.23%
		// share.
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("qing: index") && l.contains("华东采购中心, 3, 2600000, 2, 66.67%, 1800000, 69.23%")));
		// the org's count drills into the detail report: its three awarded projects
		List<DynamicObject> detail = rows((FormView) report.lastChild());
		assertEquals(3, detail.size());
		assertTrue(detail.stream().allMatch(r -> r.getDynamicObject("org").getLong("id") == 4311L));
	}

	@Test
	void amountPerOrgAndTypeWithSharesAndTotal() throws Exception {
		List<DynamicObject> rows = rows(Launcher.run(run("J44-amount-purtype.json")));
		assertEquals(3, rows.size());
		assertDecimal("1400000", rows.get(0).get("sumZhongMoney_4332"));
		assertEquals("53.85%", rows.get(0).getString("sumProMoney_4332"));
		// 100.00% means all of the second org's amount has type 4331.
		assertEquals("100.00%", rows.get(1).getString("sumProMoney_4331"));
		DynamicObject total = rows.get(2);
		assertDecimal("1700000", total.get("sumZhongMoney_4331"));
		// 1700000 / 3100000 = 54.84%.
		assertEquals("54.84%", total.getString("sumProMoney_4331"));
	}

	@Test
	void aFilterMatchingNoProjectShowsAnEmptyReport() throws Exception {
		JSONObject run = run("J44-amount-nomatch.json");
		assertEquals(0, rows(Launcher.run(run)).size());
		// The empty run is repeated with the opened form switched to bid_purproject_model.
		run.getJSONObject("open").put("form", "bid_purproject_model");
		assertEquals(0, rows(Launcher.run(run)).size());
	}

	/** The detail report a count drills into: the ids of its projects. */
	static String detailProjects(FormView report) {
		StringBuilder ids = new StringBuilder();
		for (DynamicObject row : rows((FormView) report.lastChild())) {
			// Ids are joined by spaces in row order and trim drops the last one, so an empty
			// drill-down gives "".
			ids.append(row.getLong("projectid")).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	void orgFilterKeepsItsOrgAndAModesCountDrillsIntoThatMode() throws Exception {
		FormView report = Launcher.run(run("J44-amount-purmodel-org.json"));
		List<DynamicObject> rows = rows(report);
		// The org filter leaves that org's row and the total row.
		assertEquals(2, rows.size());
		assertEquals(4311L, rows.get(0).getDynamicObject("org").getLong("id"));
		// With a single org, the total row equals that org's 2600000.
		assertDecimal("2600000", rows.get(1).get("totalprice"));
		assertEquals("4321 4323", detailProjects(report));
	}

	@Test
	void drillingIntoACountLeavesTheReportsOwnFilter() throws Exception {
		FormView report = Launcher.run(run("J44-amount-purmodel-org.json"));
		// The filter must list exactly the setupdate and org conditions, so no condition added by
		// the drill-down may stay on the report's own query.
		assertEquals("[setupdate >= 2026-01-01, orgfilter.id in [4311]]", String.valueOf(((IReportView) report).getQueryParam().getFilter()));
	}

	@Test
	void aTypesCountDrillsIntoThatTypeUnderTheOrgFilter() throws Exception {
		// The drill-down must give exactly projects 4322 and 4323, in that order.
		assertEquals("4322 4323", detailProjects(Launcher.run(run("J44-amount-purtype-org.json"))));
	}
}
