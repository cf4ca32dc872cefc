/*
 * Checks the evaluation report that is built from a template in the WebOffice control and saved as
 * an attachment of the evaluation, run through Launcher on J50 run files. The control calls logged
 * to Log show which bookmarks and table rows were filled. Store and FileStore then show that the
 * evaluation is linked to a bos_attachment record with the same file URL and the edited bytes.
 * Other tests check that a saved report reopens instead of the template, that saving with no
 * document is refused, and that decimals are printed at their fields' scale.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FileStore;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J50: the evaluation report generated from its template in WebOffice, edited and saved as the evaluation's attachment. */
class EvaluationReportWebOfficeJobTest {

	/**
	 * Every test in this class starts from this run file, and some change the returned object
	 * before running it.
	 */
	static JSONObject run() throws Exception {
		return JobRun.read("J50-evalreport-weboffice.json");
	}

	@Test
	void reportFilledFromTheEvaluationIsSavedAsItsAttachment() throws Exception {
		Launcher.run(run());
		List<String> lines = Log.lines();
		// The template's bookmarks are filled from the project name and the bill number.
		assertTrue(lines.contains("control: webofficeap.modifyMarks([projectname=办公楼改造招标, billno=PB-5001])"), lines.toString());
		assertTrue(lines.contains("control: webofficeap.addTableRows(sections, [[标段一], [标段二]])"));
		// Each score row holds the supplier, the score at two decimals and a flag, given section
		// by section in the order of the sections table.
		assertTrue(lines.contains("control: webofficeap.addTableRows(scores, [[宏达建设, 92.50, 是], [远航设备, 88.00, 否], [远航设备, 90.25, 是], [宏达建设, 85.00, 否]])"));
		assertTrue(lines.contains("success: 保存成功"));
		DynamicObject evaluation = Store.written().get("bid_bidevaluation").get(0);
		assertEquals("办公楼改造招标-评标报告.doc", evaluation.getString("bidevalrptfdocnames"));
		DynamicObject attachment = Store.written().get("bos_attachment").get(0);
		// The evaluation holds the attachment's primary key as bidevalrptfileid, and both records
		// hold the same file URL.
		assertEquals(attachment.getPkValue(), evaluation.get("bidevalrptfileid"));
		assertEquals("bid_bidevaluation", attachment.getString("FBillType"));
		assertEquals(evaluation.getString("bidevalrptfdocurls"), attachment.getString("FFileId"));
		// The stored file is the document as edited in the run, decoded as UTF-8.
		assertEquals("评标报告：标段一 宏达建设 92.50 ……（已编辑）",
				new String(FileStore.get(attachment.getString("FFileId")), StandardCharsets.UTF_8));
	}

	@Test
	void savedReportIsReopenedInsteadOfTheTemplate() throws Exception {
		JSONObject run = run();
		JSONObject evaluation = run.getJSONObject("data").getJSONArray("bid_bidevaluation").getJSONObject(0);
		// Filling in the URL, name and file id of an existing attachment makes opening the form
		// load the saved report.
		evaluation.put("bidevalrptfdocurls", "/bid/eval/办公楼改造招标-评标报告.doc");
		evaluation.put("bidevalrptfdocnames", "办公楼改造招标-评标报告.doc");
		evaluation.put("bidevalrptfileid", 5000000009L);
		run.getJSONObject("data").put("bos_attachment", JSON.parseArray("[{\"id\": 5000000009, \"FBillType\": \"bid_bidevaluation\","
				+ " \"FInterID\": \"5000000001\", \"fattachmentpanel\": \"attachmentpanel\", \"FAttachmentName\": \"办公楼改造招标-评标报告.doc\","
				+ " \"FFileId\": \"/bid/eval/办公楼改造招标-评标报告.doc\"}]"));
		// With an empty action list, only the opening runs.
		run.put("actions", new JSONArray());
		Launcher.run(run);
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("control: webofficeap.open(") && l.contains("/bid/eval/")), Log.lines().toString());
		// When the saved report is reopened, the template's bookmarks are never filled.
		assertTrue(Log.lines().stream().noneMatch(l -> l.contains("modifyMarks")));
	}

	@Test
	void savingWithoutADocumentAsksForOne() throws Exception {
		JSONObject run = run();
		// Emptying the files of action index 1 makes the save carry no document, so it is refused
		// and the evaluation is not written.
		run.getJSONArray("actions").getJSONObject(1).put("files", new JSONArray());
		Launcher.run(run);
		assertTrue(Log.lines().contains("error: 请上传文档"), Log.lines().toString());
		assertNull(Store.written().get("bid_bidevaluation"));
	}

	@Test
	void decimalsArePrintedAtTheirFieldsScale() throws Exception {
		Launcher.run(JobRun.read("J50-evalreport-decimals.json"));
		// Amounts and weights are printed at their fields' scale, so the deposit 80000 shows as
		// 80000.00 and the weight 60 as 60.00.
		JobRun.assertShown("control: webofficeap.modifyMarks([projectname=职工宿舍新建招标, deposit=80000.00, techweight=60.00, commweight=40.00])");
		JobRun.assertShown("control: webofficeap.addTableRows(results, [[宏达建设, 1234567.50, 81.33, 90.00], [远航设备, 1198000.00, 77.50, 88.25]])");
		JobRun.assertShown("control: webofficeap.addTableRows(experttable, [[专家赵, 宏达建设, 77.60], [专家钱, 远航设备, 82.13]])");
	}
}
