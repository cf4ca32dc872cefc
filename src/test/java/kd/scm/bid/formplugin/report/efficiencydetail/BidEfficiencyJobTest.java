/*
 * Runs the efficiency reports by purchase mode and by purchase type through Launcher and checks
 * the rows of their reportlistap lists, the closing total row, the Qing lines in Log and a
 * drill-down view. Decimals are compared with assertDecimal, so scale does not matter. Some tests
 * change the run file's permissions or opened form before running.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportList;
import standin.FormView;
import standin.Launcher;
import standin.Log;

/** J43: bid efficiency by purchase mode and by purchase type, on the run files. */
class BidEfficiencyJobTest {

	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	static List<DynamicObject> rows(FormView view) {
		ReportList list = view.getControl("reportlistap");
		return list.getReportModel().getData();
	}

	/**
	 * Compares with BigDecimal.compareTo on the value's text, so 35 equals 35.00; a null actual
	 * becomes "null" and throws NumberFormatException.
	 */
	static void assertDecimal(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), String.valueOf(actual));
	}

	@Test
	void awardedProjectsCountedAndAveragedPerOrgAndMode() throws Exception {
		List<DynamicObject> rows = rows(Launcher.run(run("J43-efficiency-purmodel.json")));
		// The total row comes last of the four.
		assertEquals(4, rows.size());
		assertEquals("华东采购中心", rows.get(0).getString("orgname"));
		assertEquals(4321L, rows.get(0).getDynamicObject("purmode").getLong("id"));
		assertEquals(2L, rows.get(0).getLong("totalnumber"));
		assertDecimal("35", rows.get(0).get("avgperiod"));
		assertDecimal("0.5", rows.get(0).get("clarificaitontime"));
		DynamicObject total = rows.get(3);
		assertEquals("合计", total.getString("orgname"));
		assertEquals(4L, total.getLong("totalnumber"));
		// An average of 39.25 over 4 projects is 157 in all, of which row 0 gives 2 × 35 = 70.
		assertDecimal("39.25", total.get("avgperiod"));
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("showForm: bid_efficiency_modeqing (ADDNEW) params {rowData=")));
		// The Qing line must carry org, mode, count and averages with two decimals, and the total
		// row must not reach Qing.
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("qing: index") && l.contains(", 华东采购中心, 公开招标, 2, 35.00, 2.00,")
				&& !l.contains("合计")), Log.lines().toString());
	}

	@Test
	void typeColumnsGiveSharesAndTheTotalRow() throws Exception {
		List<DynamicObject> rows = rows(Launcher.run(run("J43-efficiency-purtype.json")));
		assertEquals(3, rows.size());
		assertEquals("33.33%", rows.get(0).getString("proportion_4331"));
		assertEquals("66.67%", rows.get(0).getString("proportion_4332"));
		assertDecimal("46", rows.get(0).get("tenderAvgPeriod_4332"));
		// 44 is the weighted mean in the Qing line below: (1 × 40 + 2 × 46) / 3 = 44. The shares
		// are 1/3 = 33.33% and 2/3 = 66.67%.
		assertDecimal("44", rows.get(0).get("avgperiod"));
		DynamicObject total = rows.get(2);
		assertEquals("合计", total.getString("orgname"));
		assertEquals("50.00%", total.getString("proportion_4331"));
		assertDecimal("32.5", total.get("tenderAvgPeriod_4331"));
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("qing: index") && l.contains("华东采购中心, 3, 44.00, 1, 33.33%, 40.00, 2, 66.67%, 46.00]")));
	}

	@Test
	void onlyPermittedOrgsAreCounted() throws Exception {
		JSONObject run = run("J43-efficiency-purtype.json");
		// With only org 4312 permitted, the list keeps that org's row and the total row.
		run.getJSONObject("permissions").put("orgs", new JSONArray(java.util.Arrays.<Object>asList(4312)));
		List<DynamicObject> rows = rows(Launcher.run(run));
		assertEquals(2, rows.size());
		assertEquals("华南采购中心", rows.get(0).getString("orgname"));
		assertEquals(1L, rows.get(1).getLong("totalnumber"));
		// No counted project has type 4332, so its share is null rather than 0.00%.
		assertNull(rows.get(1).get("proportion_4332"));
	}

	@Test
	void aFilterMatchingNoProjectShowsAnEmptyReport() throws Exception {
		JSONObject run = run("J43-efficiency-nomatch.json");
		assertEquals(0, rows(Launcher.run(run)).size());
		// Switching open.form to the type report must also give an empty list for the same data.
		run.getJSONObject("open").put("form", "bid_efficiency_purtype");
		assertEquals(0, rows(Launcher.run(run)).size());
	}

	@Test
	void aTypesCountDrillsIntoThatTypeUnderTheOrgFilter() throws Exception {
		FormView report = Launcher.run(run("J43-efficiency-purtype-org.json"));
		List<DynamicObject> detail = rows((FormView) report.lastChild());
		assertEquals(2, detail.size());
		// Every drill-down row must have type 4332.
		assertTrue(detail.stream().allMatch(r -> r.getDynamicObject("purtype").getLong("id") == 4332L));
	}
}
