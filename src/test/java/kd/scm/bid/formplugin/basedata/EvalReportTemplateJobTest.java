/*
 * Drives the evaluation report template forms through run files read by JobRun and checks saved
 * records, the attachment and printed lines. The main test plays the run without its last four
 * actions. It then plays those actions on the view after the designer has opened as its child,
 * pointing the first two at the grid rows of the billno and supplierentry variables. The remaining
 * tests each play a short run and expect a tip line, no writes, a list line, or the written entry
 * field map.
 */
package kd.scm.bid.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FileStore;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J01: evaluation report templates: entries and fields mapped through the pickers, the Word designer, the list. */
class EvalReportTemplateJobTest {

	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	/** The row of the designer's variable grid that inserts the variable of this key. */
	static int variableRow(FormView designer, String key) {
		// Finds the row by its key, so the test doesn't depend on the grid's row order.
		DynamicObjectCollection rows = designer.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < rows.size(); i++) {
			if (key.equals(rows.get(i).getString("key"))) {
				return i;
			}
		}
		// A missing variable fails the test instead of returning an unusable index.
		throw new AssertionError("no variable " + key);
	}

	@Test
	void templateMapsTwoEntriesAndTheDesignerStoresItsDocumentAndBookmarks() throws Exception {
		JSONObject run = run("J01-report-template.json");
		JSONArray actions = run.getJSONArray("actions");
		// Copies the last four actions before clearing them; subList is a view, so clearing it
		// removes them from the run itself.
		List<Object> designerActions = new java.util.ArrayList<Object>(actions.subList(actions.size() - 4, actions.size()));
		actions.subList(actions.size() - 4, actions.size()).clear();
		FormView view = Launcher.run(run);
		// The run leaves the designer open as the view's last child.
		FormView designer = (FormView) view.lastChild();
		assertEquals("bid_bidevalrpttmpldesign", designer.getFormShowParameter().getFormId());
		((JSONObject) designerActions.get(0)).put("row", variableRow(designer, "billno"));
		((JSONObject) designerActions.get(1)).put("row", variableRow(designer, "supplierentry"));
		// The designer actions are played one by one on the parent view after the main run has
		// finished.
		for (Object action : designerActions) {
			Launcher.act(view, (JSONObject) action);
		}
		// The table id ends in varying digits, so the line is matched by pattern, e.g.
		// supplierentry_3 with one header row of two columns.
		assertTrue(Log.lines().stream().anyMatch(l -> l.matches("control: webofficeap.addTable\\(supplierentry_\\d+, \\[\\[供应商, 综合得分\\]\\]\\)")));
		DynamicObject template = Store.written().get("bid_bidevalrpttmpl").get(0);
		DynamicObjectCollection entries = template.getDynamicObjectCollection("entrymap");
		// Two entries were mapped: the first is supplierentry, whose second field is totalscore,
		// and the second entry's second column is named 得分.
		assertEquals(2, entries.size());
		assertEquals("supplierentry", entries.get(0).getString("entrykey"));
		assertEquals("totalscore", entries.get(0).getDynamicObjectCollection("fieldmapentry").get(1).getString("fieldkey"));
		assertEquals("得分", entries.get(1).getDynamicObjectCollection("fieldmapentry").get(1).getString("webofficecolname"));
		// The document is saved as an attachment linked both ways: the template holds the
		// attachment id, and the attachment holds the template id and the same file id as
		// currentdocurl.
		DynamicObject attachment = Store.written().get("bos_attachment").get(0);
		assertEquals(attachment.getLong("id"), template.getLong("contempdocfileid"));
		assertEquals(template.getLong("id"), attachment.getLong("FInterID"));
		assertEquals(template.getString("currentdocurl"), attachment.getString("FFileId"));
		// The stored bytes equal the UTF-8 text of the document, with the inserted variables in
		// their bracketed form.
		assertArrayEquals("评标报告：单据编号【单据编号】 供应商评标结果表".getBytes(StandardCharsets.UTF_8),
				FileStore.get(template.getString("currentdocurl")));
		DynamicObjectCollection marks = template.getDynamicObjectCollection("variableentry");
		// The two bookmark rows are compared as a set of variable names, then the first row's
		// value is checked on its own.
		assertEquals(new HashSet<String>(Arrays.asList("supplierentry", "billno")),
				new HashSet<String>(Arrays.asList(marks.get(0).getString("variablemap"), marks.get(1).getString("variablemap"))));
		assertEquals("【供应商】", marks.get(0).getString("variablevalue"));
	}

	@Test
	void designerNeedsASavedTemplate() throws Exception {
		// Opening the designer before saving must show the tip and open no URL.
		Launcher.run(run("J01-editdoc-unsaved-mistake.json"));
		assertTrue(Log.lines().contains("tip: 请先保存模板数据"));
		assertTrue(Log.lines().stream().noneMatch(l -> l.startsWith("openUrl:")));
	}

	@Test
	void designerRefusesAnEntryTheEvaluationNoLongerHas() throws Exception {
		JSONObject list = run("J01-template-list.json");
		// Gives template 1102 an entry key, oldentry, that the evaluation lacks, then opens it for
		// editing and clicks the designer button.
		list.getJSONObject("data").getJSONArray("bid_bidevalrpttmpl").getJSONObject(1).put("entrymap",
				JSON.parseArray("[{\"entrykey\": \"oldentry\", \"entryname\": \"旧分录\"}]"));
		list.put("open", JSON.parseObject("{\"form\": \"bid_bidevalrpttmpl\", \"status\": \"EDIT\", \"pkId\": 1102, \"appId\": \"bid\"}"));
		list.put("actions", JSON.parseArray("[{\"click\": \"bar_editdoc\"}]"));
		Launcher.run(list);
		// The tip names the key that no longer exists.
		assertTrue(Log.lines().contains("tip: 评标中已不存在分录标识：oldentry"), Log.lines().toString());
	}

	@Test
	void nameWithASpecialSignIsNotSaved() throws Exception {
		JSONObject run = run("J01-editdoc-unsaved-mistake.json");
		// The name holds '=', one of the three refused signs, so the save stops with a tip and
		// nothing is written.
		run.put("actions", JSON.parseArray("[{\"set\": \"number\", \"value\": \"PBBG-03\"}, {\"set\": \"name\", \"value\": \"评标报告=A\"},"
				+ " {\"operation\": \"save\"}]"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 评标报告模板名称暂不支持特殊符号：'=','%','+'"));
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void listShowsTheAppsOwnTemplatesAndOpensAnEnabledOneReadOnly() throws Exception {
		FormView list = Launcher.run(run("J01-template-list.json"));
		// Only this entity type's templates are listed, as the where clause in the printed line
		// shows.
		assertTrue(Log.lines().contains("list: bid_bidevalrpttmpl [1101 PBBG-01 工程评标报告模板, 1102 PBBG-02 货物评标报告模板]"
				+ " where [entitytypeid = 'bid_bidevalrpttmpl']"), Log.lines().toString());
		// The form opened from the list is in VIEW status.
		assertEquals(OperationStatus.VIEW, ((FormView) list.lastChild()).getFormShowParameter().getStatus());
	}

	@Test
	void entryFieldMapTakesOneEntryAndItsFields() throws Exception {
		Launcher.run(run("J01-entry-field-map.json"));
		// One field map record is written for supplierentry, holding two fields.
		DynamicObject map = Store.written().get("bid_bidevalrptentryfieldmap").get(0);
		assertEquals("supplierentry", map.getString("entrykey"));
		assertEquals("供应商", map.getString("name"));
		DynamicObjectCollection fields = map.getDynamicObjectCollection("fieldmapentry");
		assertEquals(2, fields.size());
		assertEquals("score", fields.get(1).getString("fieldkey"));
		assertEquals("得分", fields.get(1).getString("webofficecolname"));
	}

	@Test
	void entryFieldMapNeedsAnEntryBeforeItsFields() throws Exception {
		// Choosing fields before an entry is set shows the tip and opens no form.
		Launcher.run(run("J01-selectfield-no-entry-mistake.json"));
		assertTrue(Log.lines().contains("tip: 分录标识不能为空"));
		assertTrue(Log.lines().stream().noneMatch(l -> l.startsWith("showForm:")));
	}
}
