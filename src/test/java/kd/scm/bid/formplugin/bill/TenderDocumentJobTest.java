/*
 * Runs the tender-document job on the J17 run files and checks the stored bills, attachments and
 * file bytes along with the Log lines. The helpers run, stored and action read a run file, find a
 * written row by id, and parse one action object. Several tests cut the list run's actions back to
 * the first four and append their own before calling Launcher.run. Stored rows come from
 * Store.written, template and document bytes come from FileStore by the URL saved on the bill, and
 * bookmark captions come from FormMeta.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FileStore;
import standin.FormMeta;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J17: tender documents: the list's status operations, revision and history, templates and documents edited in WebOffice. */
class TenderDocumentJobTest {

	/**
	 * Thin alias for JobRun.read, so tests can name a run file alone.
	 */
	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	/**
	 * Scans the rows written for the entity and returns the first whose id matches, or null when
	 * none does.
	 */
	static DynamicObject stored(String entity, long id) {
		for (DynamicObject row : Store.written().get(entity)) {
			if (row.getLong("id") == id) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Parses one action object so a test can append it to a run's actions array.
	 */
	static JSONObject action(String json) {
		return JSON.parseObject(json);
	}

	@Test
	void listSubmitsAuditsUnauditsShowsHistoryAndOpensRevision() throws Exception {
		Launcher.run(run("J17-document-list.json"));
		// After the list run, 702 is stored with billstatus "C" and 703 with "A", so the run
		// file's operations leave the two documents in different states.
		assertEquals("C", stored("bid_biddocument_edit", 702).getString("billstatus"));
		assertEquals("A", stored("bid_biddocument_edit", 703).getString("billstatus"));
		List<String> lines = Log.lines();
		// The history list for project 401 is filtered to billstatus 'J' and holds only 701 BS-01.
		assertTrue(lines.contains("list: bid_biddocument_history [701 BS-01 J] where [(bidproject.id = 401 AND (billstatus = 'J'))]"),
				lines.toString());
		// The revision opens as an ADDNEW edit form whose params link it to project 401 and parent
		// 702, mark it as a revision and number it 2.
		String revision = lines.stream().filter(l -> l.startsWith("showForm: bid_biddocument_edit (ADDNEW)")).findFirst().get();
		assertTrue(revision.contains("bidproject=401") && revision.contains("parent=702") && revision.contains("isrevise=true")
				&& revision.contains("biddoc_num=2"), revision);
		// The closedCallBack line shows that the list got control back once the revision form
		// closed.
		assertTrue(lines.contains("event: closedCallBack bid_biddocument_edit"));
	}

	@Test
	void reviseRefusesADocumentNotAudited() throws Exception {
		Launcher.run(run("J17-document-revise-mistake.json"));
		assertTrue(Log.lines().contains("tip: BS-02：只有已审核的标书编制才允许修订。"));
		// The cancelled line shows that the operation was stopped, not merely that a tip was
		// shown.
		assertTrue(Log.lines().contains("operation: revise cancelled"));
	}

	@Test
	void auditRefusedOnceTheProjectsDecisionHasStarted() throws Exception {
		JSONObject list = run("J17-document-list.json");
		list.getJSONObject("data").put("bid_decision", JSON.parseArray(
				"[{\"id\": 951, \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 401}, \"billstatus\": \"A\"}]"));
		JSONArray actions = list.getJSONArray("actions");
		// Clearing from index 4 to the end keeps the first four actions of the list run, so the
		// run file's later operations do not run here.
		actions.subList(4, actions.size()).clear();
		Launcher.run(list);
		assertTrue(Log.lines().contains("tip: 招标立项：滨江花园总包工程"), Log.lines().toString());
		// 702 stored as "B" and not "C" shows that the audit did not go through.
		assertEquals("B", stored("bid_biddocument_edit", 702).getString("billstatus"));
	}

	@Test
	void unauditOfTheNewestDocumentRestoresTheRevisedOne() throws Exception {
		JSONObject list = run("J17-document-list.json");
		JSONArray actions = list.getJSONArray("actions");
		actions.subList(4, actions.size()).clear();
		// After trimming, the two appended actions select 702 and run unaudit on it, which puts
		// 702 back to "A" and 701 to "C".
		actions.add(action("{\"selectIds\": [702]}"));
		actions.add(action("{\"item\": \"tblunaudit\", \"operationKey\": \"unaudit\"}"));
		Launcher.run(list);
		assertEquals("A", stored("bid_biddocument_edit", 702).getString("billstatus"));
		assertEquals("C", stored("bid_biddocument_edit", 701).getString("billstatus"));
	}

	@Test
	void designerStoresTheTemplateDocumentAndItsBookmarks() throws Exception {
		Launcher.run(run("J17-tender-template.json"));
		DynamicObject template = stored("bid_tendertemplate", 801);
		DynamicObject attachment = Store.written().get("bos_attachment").get(0);
		// Template and attachment point at each other: the template keeps the attachment id, and
		// the attachment's FFileId equals the template's currentdocurl, the same key FileStore is
		// read by.
		assertEquals(attachment.getLong("id"), template.getLong("contempdocfileid"));
		assertEquals("bid_tendertemplate", attachment.getString("FBillType"));
		assertEquals(801L, attachment.getLong("FInterID"));
		assertEquals(template.getString("currentdocurl"), attachment.getString("FFileId"));
		assertEquals("工程商务标模板.doc", template.getString("currentdocname"));
		// The stored bytes are the template's UTF-8 text with its two placeholders in 【】 brackets.
		assertArrayEquals("商务标范本：项目名称【项目名称】 单据编号【单据编号】".getBytes(StandardCharsets.UTF_8),
				FileStore.get(template.getString("currentdocurl")));
		DynamicObjectCollection marks = template.getDynamicObjectCollection("variableentry");
		assertEquals(2, marks.size());
		// Each bookmark row maps to a bid_project field: its name is that field's caption from
		// FormMeta, its value is the caption in 【】, and its key starts with the field name and an
		// underscore.
		for (DynamicObject mark : marks) {
			String field = mark.getString("variablemap");
			String caption = FormMeta.get("bid_project").field(field).getString("caption");
			assertEquals(caption, mark.getString("variablename"));
			assertEquals("【" + caption + "】", mark.getString("variablevalue"));
			assertTrue(mark.getString("variablekey").startsWith(field + "_"));
		}
	}

	@Test
	void documentEditedFromTheTemplateIsStoredAndAttachedToTheBill() throws Exception {
		Launcher.run(run("J17-tender-doc.json"));
		// The modifyMarks control call shows the bookmarks were filled from the bill, starting
		// with billno_1 set to BS-01.
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("control: webofficeap.modifyMarks([billno_1=BS-01")), Log.lines().toString());
		DynamicObject bill = stored("bid_biddocument_edit", 1000000000701L);
		DynamicObject attachment = Store.written().get("bos_attachment").get(0);
		assertEquals("滨江花园总包工程-商务.doc", bill.getString("condocname"));
		assertEquals(attachment.getLong("id"), bill.getLong("condocfileid"));
		assertEquals(bill.getString("condocurl"), attachment.getString("FFileId"));
		assertEquals("bid_biddocument_edit", attachment.getString("FBillType"));
		assertEquals("attachmentpanel", attachment.getString("fattachmentpanel"));
		// The stored document text holds the project name and the bill number BS-01 filled in.
		assertArrayEquals("滨江花园总包工程 商务标 单据编号 BS-01".getBytes(StandardCharsets.UTF_8), FileStore.get(bill.getString("condocurl")));
	}

	@Test
	void templateButtonsOfTheDocumentOpenItsTechnicalTemplateInWebOffice() throws Exception {
		Launcher.run(run("J17-document-templates.json"));
		// Pressing a template button before a template is chosen only shows this tip.
		assertTrue(Log.lines().contains("tip: 请先选择标书模板！"));
		// The later press opens bid_tenderbill_doc for buttonap1 with template 1000000000802.
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("showForm: bid_tenderbill_doc (") && l.contains("buttonap=buttonap1")
				&& l.contains("tplId=1000000000802")), Log.lines().toString());
		DynamicObject bill = stored("bid_biddocument_edit", 1000000000701L);
		assertEquals("滨江花园总包工程-技术.doc", bill.getString("condocnames"));
		// The technical document's name is stored in condocnames while condocname is left blank,
		// so the two template buttons fill separate fields.
		assertEquals("", bill.getString("condocname"));
	}
}
