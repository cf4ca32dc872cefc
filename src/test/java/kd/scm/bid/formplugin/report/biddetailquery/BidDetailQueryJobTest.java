/*
 * Runs the bid detail query reports through Launcher and checks the rows of their reportlistap
 * lists, the counters on the report model, the section drill-down and the lines in Log. The rows
 * helper casts a view to FormView and returns its report list's model data. report.lastChild()
 * stands for the view opened last from the report.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportList;
import standin.FormView;
import standin.Launcher;
import standin.Log;

/** J42: the bid detail query reports, their section drill-down and Qing data, on the run files. */
class BidDetailQueryJobTest {

	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	/**
	 * The parameter is Object so that lastChild()'s result can be passed without a cast; any view
	 * that is not a FormView fails with ClassCastException.
	 */
	static List<DynamicObject> rows(Object view) {
		ReportList list = ((FormView) view).getControl("reportlistap");
		return list.getReportModel().getData();
	}

	@Test
	void orgAndDateGiveOneRowPerProjectAndItsSections() throws Exception {
		JSONObject run = run("J42-detail-query.json");
		// Clearing the actions from index 4 on keeps only the first four. With the full run the
		// list ends up empty, as the step-panel test shows.
		run.getJSONArray("actions").subList(4, run.getJSONArray("actions").size()).clear();
		FormView report = Launcher.run(run);
		List<DynamicObject> rows = rows(report);
		assertEquals(2, rows.size());
		DynamicObject office = rows.get(1);
		assertEquals(4271L, office.getLong("bidid"));
		// A project's section names are joined with ';' in section order.
		assertEquals("标段一;标段二", office.getString("totalsectionname"));
		// A deviation shows with two decimals and an arrow for its sign: the percentage has a
		// space before the arrow, the amount none.
		assertEquals("-8.57% ↓", office.getString("gdeviationstr"));
		assertEquals("-120000.00↓", office.getString("gdeviationcal"));
		assertEquals("5.00% ↑", rows.get(0).getString("gdeviationstr"));
		assertEquals(2, report.getModel().getValue("bidprojectnum"));
		assertEquals(2, report.getModel().getValue("biddecisionnum"));
		List<DynamicObject> sections = rows(report.lastChild());
		assertEquals(2, sections.size());
		assertEquals("宏达建设", sections.get(0).getString("supplier"));
		assertEquals("-5.00% ↓", sections.get(0).getString("gdeviationstr"));
		assertEquals("远航设备", sections.get(1).getString("supplier"));
		assertEquals("10.00% ↑", sections.get(1).getString("tfinalauditamountstr"));
	}

	@Test
	void projectNameOpensTheCentreOnlyForItsMembers() throws Exception {
		Launcher.run(run("J42-detail-query.json"));
		List<String> lines = Log.lines();
		// Opening the centre is logged with the project id both as a parameter and as the primary
		// key.
		assertTrue(lines.contains("showForm: bid_bidcenter (EDIT) params {opKeyFromList=bidproject, bidProjectId=4252} pk 4252"), lines.toString());
		assertTrue(lines.contains("error: 当前用户没有招标立项的业务经办权限，不允许查看。"));
		assertTrue(lines.contains("filter: orgfilter items=[4211=华东采购中心, 4212=华南采购中心]"));
		// The org F7 is limited to ids 4211 and 4212, the same orgs the filter offers, and the
		// purchase project F7 to projects of those orgs.
		assertTrue(lines.contains("f7: orgfilter lists bos_org [4211 P01 华东采购中心, 4212 P02 华南采购中心] where [id in [4211, 4212]]"));
		assertTrue(lines.contains("f7: purprojectset lists bid_purproject [4231 PP1, 4232 PP2] where [org in [4211, 4212]]"));
		assertTrue(lines.contains("list: bid_report_data [4271 办公楼改造招标, 4272 空调采购招标, 4273 仓储设备招标] where [entitytypeid = 'bid_report_data']"));
	}

	@Test
	void stepPanelsQueryAgainForTheProjectsAtThatStep() throws Exception {
		FormView report = Launcher.run(run("J42-detail-query.json"));
		List<String> lines = Log.lines();
		// Only report lines after the click on flexpanelap7 count. orElse("") turns a missing line
		// into empty text that fails the startsWith check below.
		String opening = lines.subList(lines.indexOf("event: click flexpanelap7"), lines.size()).stream()
				.filter(l -> l.startsWith("report: ")).findFirst().orElse("");
		assertTrue(opening.startsWith("report: 1 rows [{\"bidid\":4271,"), opening);
		assertEquals(1, report.getModel().getValue("bidopennum"));
		// After the step panels have run, the main report list must hold no rows.
		assertEquals(0, rows(report).size());
	}

	@Test
	void detailReportOffersPermittedOrgsAndNamesTheWinners() throws Exception {
		FormView report = Launcher.run(run("J42-detail-query-rpt.json"));
		assertTrue(Log.lines().contains("f7: orgfilter lists bos_org [4211 P01 华东采购中心, 4212 P02 华南采购中心]"));
		List<DynamicObject> rows = rows(report);
		assertEquals(2, rows.size());
		// The winners of a project's sections are joined with ';'.
		assertEquals("宏达建设;远航设备", rows.get(1).getString("winsupplier"));
		assertEquals("远航设备", rows.get(0).getString("winsupplier"));
	}

	@Test
	void qingDataGivesThePassedRows() throws Exception {
		Launcher.run(run("J42-qing.json"));
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("qing: index") && l.contains("华东采购中心, 2, 44.5, 0]")), Log.lines().toString());
	}
}
