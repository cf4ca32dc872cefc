/*
 * Launches the workbench cards through Launcher and reads the counted totals from Log card lines.
 * One test builds a MultipleCardStatistic by hand on the launched view's page cache. It then
 * counts the bid_project rows in Store that match the card's custom filter.
 */
package kd.scm.bid.formplugin.bill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.formplugin.JobRun;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J49: workbench cards count only the bills of projects the user is responsible for. */
class WorkbenchCardsJobTest {

	static JSONObject run() throws Exception {
		return JobRun.read("J49-workbench-cards.json");
	}

	@Test
	void cardsCountTheUsersProjectsAndEvaluations() throws Exception {
		Launcher.run(run());
		// 4901 as member with duty 01, 4903 as leader with duty 01; 4902 is another user's
		assertTrue(Log.lines().contains("card: bid_project count 2"), Log.lines().toString());
		assertTrue(Log.lines().contains("card: bid_onlinebideval count 1"), Log.lines().toString());
	}

	@Test
	void orgNameOfTheSchemeAlsoMatchesTheEntrustingOrg() throws Exception {
		JSONObject run = run();
		// Adds org 120 and makes it the org of project index 2 and the entrusting org of project
		// index 0.
		run.getJSONObject("data").getJSONArray("bos_org").add(JSON.parseObject("{\"id\": 120, \"name\": \"委托单位\"}"));
		run.getJSONObject("data").getJSONArray("bid_project").getJSONObject(2).put("org", JSON.parseObject("{\"_entity\": \"bos_org\", \"id\": 120}"));
		run.getJSONObject("data").getJSONArray("bid_project").getJSONObject(0).put("entrustmentorgunit", JSON.parseObject("{\"_entity\": \"bos_org\", \"id\": 120}"));
		// Without actions, the run only opens the view, whose page cache the card then uses.
		run.remove("actions");
		FormView view = Launcher.run(run);
		MultipleCardStatistic card = new MultipleCardStatistic();
		card.setPageCache(view.getPageCache());
		card.getConfigMap().put("entityid", "bid_project");
		// The scheme filter matches by the org name 委托单位, which is the name given to org 120
		// above.
		card.getSchemaFilter().add(new QFilter("org.name", "in", Arrays.asList("委托单位")));
		// The custom filter must let the org-name scheme match either the org or the entrusting
		// org, so both changed projects are counted.
		List<DynamicObject> counted = Store.query("bid_project", card.getCustomFilter());
		// 4903 by its org, 4901 by its entrusting org; both are the user's
		assertEquals(2, counted.size());
	}

	@Test
	void singleCardReplacesItsSchemeWithTheUsersProjects() throws Exception {
		Launcher.run(JobRun.read("J49-card-statistic.json"));
		// CardStatistic: 4901 (member, duty 01) and 4903 (leader); 4902 is another user's
		assertTrue(Log.lines().contains("card: kd.scm.bid.formplugin.bill.util.CardStatistic filter [id in [4903, 4901]]"), Log.lines().toString());
		assertTrue(Log.lines().contains("card: bid_project count 2"));
	}
}
