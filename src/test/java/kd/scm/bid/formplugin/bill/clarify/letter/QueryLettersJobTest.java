/*
 * Writes, audits and deletes query letters through Launcher on one JSON run file. Store.query
 * shows which letters remain, and Log records the picker and list lines. Tests remove or insert
 * actions at fixed positions, so the order of actions in the file matters.
 */
package kd.scm.bid.formplugin.bill.clarify.letter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J35: query letters of a clarification round, written from a template per supplier, audited, viewed and deleted. */
class QueryLettersJobTest {

	static JSONObject run() throws Exception {
		return JobRun.read("J35-query-letters.json");
	}

	@Test
	void letterPerSupplierFromTheTemplateIsAuditedThenDeletedFromTheRound() throws Exception {
		JSONObject run = run();
		JSONArray actions = run.getJSONArray("actions");
		// The delete, which is the last action, is held back so the first launch leaves the
		// audited letter in place.
		Object delete = actions.remove(actions.size() - 1);
		Launcher.run(run);
		// Store.query returns the rows present after the run, so deleted letters drop out.
		List<DynamicObject> letters = Store.query("bid_query_letters");
		assertEquals(1, letters.size());
		DynamicObject letter = letters.get(0);
		assertEquals("C", letter.getString("status"));
		DynamicObjectCollection sections = letter.getDynamicObjectCollection("bidsection");
		assertEquals(2, sections.size());
		assertEquals("致乙建材公司：关于办公楼装修的报价组成质疑函，请就技术标和商务标于2099-12-20 17:00:00前书面回复。华东采购中心",
				sections.get(0).getDynamicObjectCollection("supplierentry").get(1).getString("content"));
		assertTrue(Log.lines().contains("f7: mdelbasedata lists bid_templatemanage [51 MB-ZYH-01 质疑函模板]"), Log.lines().toString());
		// The letter list opened from the round is filtered on queryid 710.
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("list: bid_query_letters [") && l.endsWith("where [queryid = 710]")));

		// Appends the delete again and relaunches the whole file; afterwards no letter is left.
		actions.add(delete);
		Launcher.run(run);
		assertTrue(Store.query("bid_query_letters").isEmpty());
	}

	@Test
	void templateBeforeATitleIsRefused() throws Exception {
		JSONObject run = run();
		// Without action 2, the template picker is refused with the tip asking for a title, and
		// then cancelled.
		run.getJSONArray("actions").remove(2);
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 请填写质疑函标题！"), Log.lines().toString());
		assertTrue(Log.lines().contains("f7: mdelbasedata cancelled"));
	}

	@Test
	void secondLetterForARoundIsRefused() throws Exception {
		JSONObject run = run();
		JSONArray actions = run.getJSONArray("actions");
		// A second publishquery at position 9 must be refused because the round already has a
		// letter.
		actions.add(9, JSON.parseObject("{\"operation\": \"publishquery\"}"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 已经添加质疑函了，请查看质疑函！"), Log.lines().toString());
	}
}
