/*
 * Drives the notice and letter template runs through Launcher with JSON run files read by JobRun,
 * then checks the rows written to Store and the lines in Log. To reach the refusal paths, several
 * tests first edit a copy of a run file: they drop a permission item, replace the actions, or copy
 * default flags into the data. The last test chains two runs, so that a letter run sees the
 * defaults the set-default run left behind.
 */
package kd.scm.bid.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J03: notice and letter templates, edited with placeholders and handled from the tree list by template type. */
class NoticeTemplateJobTest {

	/**
	 * Returns the parsed run file, so a test can change its data or actions before handing it to
	 * Launcher.run.
	 */
	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	/**
	 * Looks only at rows written to bid_templatemanage during this run and returns null for an id
	 * that was not written, so a following getString fails with a NullPointerException instead of
	 * an assertion message.
	 */
	static DynamicObject stored(long id) {
		for (DynamicObject row : Store.written().get("bid_templatemanage")) {
			if (row.getLong("id") == id) {
				return row;
			}
		}
		return null;
	}

	@Test
	void newTemplateGetsTypeHeadAndPlaceholdersAndIsAudited() throws Exception {
		Launcher.run(run("J03-template-edit.json"));
		List<DynamicObject> saved = Store.written().get("bid_templatemanage");
		assertEquals(1, saved.size());
		DynamicObject template = saved.get(0);
		assertEquals("C", template.getString("status"));
		assertEquals(202L, template.getDynamicObject("type").getLong("id"));
		assertEquals(100L, template.getDynamicObject("org").getLong("id"));
		String content = template.getString("content");
		assertTrue(content.contains("已经中标"), content);
		assertTrue(content.contains("{供应商名称}") && content.contains("{中标金额}"), content);
	}

	@Test
	void treeListFiltersByTypeSubmitsAndAuditsAndAddsUnderTheNode() throws Exception {
		Launcher.run(run("J03-template-list.json"));
		List<String> lines = Log.lines();
		// The list line must match exactly, including the order of the two rows and of the four
		// filter terms, so a reordered filter fails here even when the rows are right.
		assertTrue(lines.contains("list: bid_templatemanage [302 MB-ZB-01 货物类中标通知书, 303 MB-ZB-02 工程类中标通知书]"
				+ " where [org.id = 100, type = 202, org in [100], entitytypeid = 'bid_templatemanage']"), lines.toString());
		assertTrue(lines.contains("success: 提交并审核成功。"));
		assertEquals("C", stored(302).getString("status"));
		assertTrue(lines.contains("showForm: bid_templatemanage (ADDNEW) params {type=201}"));
		// The template added under tree node 201 is looked up by id 100001, and its content must
		// keep the placeholder in braces.
		DynamicObject added = stored(100001);
		assertEquals(201L, added.getDynamicObject("type").getLong("id"));
		assertEquals("C", added.getString("status"));
		assertTrue(added.getString("content").contains("{确认截止时间}"));
		assertEquals("bidassinvite", Store.written().get("bid_templatetype").get(0).getString("modeltype"));
	}

	@Test
	void setDefaultRefusesSeveralRows() throws Exception {
		Launcher.run(run("J03-template-setdefault-mistake.json"));
		assertTrue(Log.lines().contains("tip: 设置默认不允许多选。"));
		// Proves the refusal comes before the operation event is logged, not merely that a tip is
		// shown.
		assertFalse(Log.lines().contains("event: beforeDoOperation setdefault"));
	}

	@Test
	void submitAndAuditFromListRefusesAnAuditedEnabledTemplate() throws Exception {
		JSONObject list = run("J03-template-list.json");
		JSONArray actions = list.getJSONArray("actions");
		// The copy keeps only three actions: pick node 201, select row 301, click submitaudit. Row
		// 301 must fail the check that only saved drafts may be submitted and audited.
		actions.clear();
		actions.add(JSON.parseObject("{\"treeNode\": \"201\"}"));
		actions.add(JSON.parseObject("{\"selectIds\": [301]}"));
		actions.add(JSON.parseObject("{\"item\": \"submitaudit\", \"operationKey\": \"submitaudit\"}"));
		Launcher.run(list);
		assertTrue(Log.lines().contains("tip: 只有暂存的数据才允许点击提交并审核。"));
		assertTrue(Log.lines().contains("operation: submitaudit cancelled"));
	}

	@Test
	void disableNeedsItsOwnPermissionNotTheUnsubmitOne() throws Exception {
		JSONObject list = run("J03-template-list.json");
		// Grants the permission item numbered QXX0010, which is tied to the unsubmit operation.
		// Disable must still be cancelled, showing it checks a different item.
		list.getJSONObject("data").getJSONArray("perm_permitem").add(JSON.parseObject("{\"id\": 9007, \"number\": \"QXX0010\", \"name\": \"撤销\"}"));
		list.put("actions", JSON.parseArray("[{\"treeNode\": \"201\"}, {\"selectIds\": [301]}, {\"item\": \"disable\", \"operationKey\": \"disable\"}]"));
		Launcher.run(list);
		assertTrue(Log.lines().contains("operation: disable cancelled"), Log.lines().toString());
	}

	@Test
	void saveWithoutThePermissionItemIsRefused() throws Exception {
		JSONObject edit = run("J03-template-edit.json");
		// Removing the first permission item takes away the save right; the last two actions are
		// also cut from the copy, and nothing may reach Store.
		edit.getJSONObject("data").getJSONArray("perm_permitem").remove(0);
		JSONArray actions = edit.getJSONArray("actions");
		actions.subList(actions.size() - 2, actions.size()).clear();
		Launcher.run(edit);
		assertTrue(Store.written().isEmpty());
		// The confirm must be the very next log line after the save event, so a refusal raised
		// later in the operation would fail this assertion.
		assertTrue(Log.lines().get(Log.lines().indexOf("event: beforeDoOperation save") + 1)
				.startsWith("confirm: 该用户没有保存的权限，请联系管理员！"), Log.lines().toString());
	}

	@Test
	void templateSetAsDefaultIsTheOneANewLetterIsDraftedFrom() throws Exception {
		JSONObject setDefault = run("J03-template-setdefault.json");
		Launcher.run(setDefault);
		assertTrue(stored(322).getBoolean("default"));
		// the earlier default of the org and type is default no more; a default of another type stays
		assertFalse(stored(321).getBoolean("default"));
		assertTrue(Store.load("bid_templatemanage", 323L).getBoolean("default"));
		JSONArray templates = setDefault.getJSONObject("data").getJSONArray("bid_templatemanage");
		// Copies each template's default flag, as stored after the set-default run, into the JSON
		// data. The letter run then sees 322 as the default and 321 no longer as one.
		for (int i = 0; i < templates.size(); i++) {
			templates.getJSONObject(i).put("default", Store.load("bid_templatemanage", templates.getJSONObject(i).getLong("id")).getBoolean("default"));
		}
		JSONObject letter = run("J16-invitation-letter.json");
		letter.getJSONObject("data").put("bid_templatemanage", templates);
		Launcher.run(letter);
		DynamicObject drafted = Store.written().get("bid_invitation").get(0);
		// The letter is drafted from template 322, and the content of its second supplier row
		// starts with the template text filled in with project and supplier.
		assertEquals(322L, drafted.getDynamicObject("templatemanage").getLong("id"));
		assertTrue(drafted.getDynamicObjectCollection("supplierentry").get(1).getString("content").startsWith("<p>致南方装饰：诚邀参加园区机电采购货物投标"));
	}
}
