/*
 * Tests for the bid project list launched from the J06 run file. Depending on the run's
 * permissions and data, the list shows only some projects, submits one, and opens or refuses an
 * adjustment. shownIds returns the primary keys of the rows the list displays, in display order.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.ListView;
import standin.Log;
import standin.Store;

/** J06: the bid project list, through the launcher on its run file. */
class BidProjectListJobTest {

	static JSONObject run() throws Exception {
		return JobRun.read("J06-project-list.json");
	}

	private static List<Object> shownIds(ListView list) {
		List<Object> ids = new ArrayList<Object>();
		for (DynamicObject row : list.getList().getRows()) {
			ids.add(row.getPkValue());
		}
		return ids;
	}

	@Test
	void listShowsDutyProjectsSubmitsAndOpensAdjustment() throws Exception {
		ListView list = (ListView) Launcher.run(run());
		// Without the administrator role the list shows projects 501 and 503 only.
		assertEquals("[501, 503]", shownIds(list).toString());
		assertEquals("B", Store.load("bid_project", 503L).getString("billstatus"));
		List<String> lines = Log.lines();
		assertTrue(lines.contains("showForm: bid_projectadjust (EDIT) pk 501"), lines.toString());
		assertTrue(lines.contains("showForm: bid_projectprocess (VIEW) params {bidProjectId=501}"), lines.toString());
		assertTrue(lines.contains("tip: 暂无调整记录"), lines.toString());
		// Project 503 has just been submitted to status B, not approved, so its adjustment is
		// refused with its billno as prefix.
		assertTrue(lines.contains("tip: ZB-003: 只有已审批的数据才允许做立项调整。"), lines.toString());
	}

	@Test
	void bidAdministratorSeesEveryProject() throws Exception {
		JSONObject run = run();
		// The role in the permissions makes every project visible. Removing the actions leaves
		// only the list load.
		run.put("permissions", JSON.parseObject("{\"roles\": [\"/FFXFSRKI73+\"]}"));
		run.remove("actions");
		ListView list = (ListView) Launcher.run(run);
		assertEquals("[501, 502, 503]", shownIds(list).toString());
	}

	@Test
	void adjustmentWaitsForAnUnauditedAdjustmentRecord() throws Exception {
		JSONObject run = run();
		// An adjustment record at status A for project 501 blocks the adjust form. The tip appears
		// and the form is not shown.
		run.getJSONObject("data").put("bid_adjustmentrecord", JSON.parseArray(
				"[{\"id\": 601, \"name\": \"华东物流园施工总包招标\", \"projectid\": 501, \"billstatus\": \"A\","
						+ " \"entitytypeid\": \"bid_adjustmentrecord\"}]"));
		Launcher.run(run);
		List<String> lines = Log.lines();
		assertTrue(lines.contains("tip: 已有未审核的立项调整单，请先提交审核"), lines.toString());
		assertTrue(!lines.contains("showForm: bid_projectadjust (EDIT) pk 501"), lines.toString());
	}
}
