/*
 * Tests for answering bid questions: answer records from the Q&A list, their files, their history
 * dialog, and the messages sent to suppliers. Jobs come from BidBottomMakeJobTest.run and run
 * through Launcher. The checks read answer records (bid_answerquestion_reco), answer files,
 * attachments, the suppliers' ten_question rows and message lines in Log. One test calls
 * SendMessageUtil.sendAnswerMsg directly after a run whose actions were removed. Other tests cover
 * re-answering from the history F7, the refusals on the list and on a new record, question expiry
 * when the list opens, and completion.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.formplugin.bill.util.SendMessageUtil;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J20: questions and answers, from the Q&A list into the answer record, its file and its history. */
class BidAnswerQuestionJobTest {

	@Test
	void auditedAnswersGoBackToTheSupplierQuestionsAndHistoryShowsBothAnswers() throws Exception {
		// The returned view is the list; the history dialog is reached through its child views
		// below.
		FormView list = Launcher.run(BidBottomMakeJobTest.run("J20-questions-answers.json"));
		DynamicObject reco = Store.load("bid_answerquestion_reco", 2032L);
		assertEquals("C", reco.getString("billstatus"));
		DynamicObjectCollection rows = reco.getDynamicObjectCollection("bid_answerquestions_list");
		// Row 0's answerfile counts one attached file, and row 1 is open ("1").
		assertEquals(1, rows.get(0).getInt("answerfile"));
		assertEquals("1", rows.get(1).getString("isopen"));
		DynamicObject file = Store.written().get("bid_answer_file").get(0);
		assertEquals(20321L, file.getLong("answerid"));
		assertEquals("answerfile", file.getString("type"));
		DynamicObject stored = Store.written().get("bos_attachment").get(0);
		assertEquals("交货计划.pdf", stored.getString("FAttachmentName"));
		// The attachment points at the answer file through FInterID, which holds the file's
		// primary key as a string.
		assertEquals(String.valueOf(file.getPkValue()), stored.getString("FInterID"));
		// Audit copies each answer back into the supplier's question, 2081 and 2082.
		assertEquals("同意将交货期延长至30天。", Store.load("ten_question", 2081L).getDynamicObjectCollection("entryentity").get(0).getString("questionanswer"));
		assertEquals("样品需在开标前3天送达。", Store.load("ten_question", 2082L).getDynamicObjectCollection("entryentity").get(0).getString("questionanswer"));
		// Record 2032 sends two message lines, each to a pair of receivers: [2061, 2063] and
		// [2062, 2064].
		assertTrue(Log.lines().contains("message: [reco] null -> [2061, 2063] (bid_answerquestion_reco 2032, audit, message)"), Log.lines().toString());
		assertTrue(Log.lines().contains("message: [reco] null -> [2062, 2064] (bid_answerquestion_reco 2032, audit, message)"), Log.lines().toString());
		// The list's last child is the record form, and that form's last child is the history
		// dialog.
		FormView history = (FormView) ((FormView) list.lastChild()).lastChild();
		assertEquals("bid_answer_history", history.getFormShowParameter().getFormId());
		DynamicObjectCollection answers = history.getModel().getDataEntity().getDynamicObjectCollection("anwserhistorydetail");
		// Both answers are shown, the current one first and the earlier one after it.
		assertEquals(2, answers.size());
		assertEquals("同意将交货期延长至30天。", answers.get(0).getString("anwserquestion"));
		assertEquals("交货期维持20天。", answers.get(1).getString("anwserquestion"));
	}

	@Test
	void publicAnswerAfterASelectiveOneReachesEverySupplier() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J20-questions-answers.json");
		// record 2032 answers supplier 2051 only; record 2031 is public
		run.getJSONObject("data").getJSONArray("bid_answerquestion_reco").getJSONObject(1).getJSONArray("bid_answerquestions_list")
				.getJSONObject(1).put("proposedunit", JSON.parseObject("{\"_entity\": \"bd_supplier\", \"id\": 2051}"));
		// With the actions removed the run only loads the data; the messages then come from the
		// direct call below.
		run.remove("actions");
		Launcher.run(run);
		// Sends for records 2032 and then 2031 of project 2001; public record 2031 must still
		// reach receivers 2062 and 2064, even though 2032 before it names supplier 2051 only.
		new SendMessageUtil().sendAnswerMsg(2001L, "bid", new Object[] {2032L, 2031L});
		assertTrue(Log.lines().contains("message: [reco] null -> [2062, 2064] (bid_answerquestion_reco 2031, audit, message)"), Log.lines().toString());
	}

	@Test
	void reAnswerFromHistoryCopiesTheQuestionFileAndHistoryShowsBothAnswers() throws Exception {
		FormView reco = Launcher.run(BidBottomMakeJobTest.run("J20-reanswer.json"));
		// The history F7 opens with bidProject=2001 and anwser=0.
		assertTrue(Log.lines().contains("showForm: bos_listf7 (ADDNEW) params {bidProject=2001, anwser=0, openFrom=F7}"), Log.lines().toString());
		// the history F7 lists the other records' questions, without the one this record already asks (20312)
		assertTrue(Log.lines().contains("list: bid_anwserf7 [20321 bid_answerquestions_list.id=20321 numberoftimes=2 bid_answerquestions_list.proposedunit=bd_supplier(id=2051)"
				+ " bid_answerquestions_list.questiondescribe=交货期能否延长至30天？ bid_answerquestions_list.questionanswer=同意将交货期延长至30天。,"
				+ " 20322 bid_answerquestions_list.id=20322 numberoftimes=2 bid_answerquestions_list.proposedunit=bd_supplier(id=2052)"
				+ " bid_answerquestions_list.questiondescribe=样品是否需要提前送达？ bid_answerquestions_list.questionanswer=样品需在开标前3天送达。] where [id in [20321, 20322]]"),
				Log.lines().toString());
		DynamicObject saved = Store.written().get("bid_answerquestion_reco").get(0);
		DynamicObject row = saved.getDynamicObjectCollection("bid_answerquestions_list").get(1);
		// Row 1 is flagged as a re-answer and copies supplier 2052 and the question from history
		// row 20322.
		assertTrue(row.getBoolean("isreanwser"));
		assertEquals(2052L, row.getDynamicObject("proposedunit").getLong("id"));
		assertEquals("样品是否需要提前送达？", row.getString("questiondescribe"));
		// The copied file is tied to the new row through answerid and has type questionfile, not
		// answerfile.
		DynamicObject file = Store.written().get("bid_answer_file").get(0);
		assertEquals(row.getLong("id"), file.getLong("answerid"));
		assertEquals("questionfile", file.getString("type"));
		assertEquals("样品清单.xlsx", Store.written().get("bos_attachment").get(0).getString("FAttachmentName"));
		// The reco view's last child is the history dialog.
		DynamicObjectCollection answers = ((FormView) reco.lastChild()).getModel().getDataEntity().getDynamicObjectCollection("anwserhistorydetail");
		assertEquals(2, answers.size());
		// The newest answer comes first.
		assertEquals("样品可在开标前1天送达。", answers.get(0).getString("anwserquestion"));
		assertEquals("样品需在开标前3天送达。", answers.get(1).getString("anwserquestion"));
	}

	@Test
	void editingIsRefusedForTwoRowsOrCompletedQuestionsAndNoSecondDraftIsAdded() throws Exception {
		Launcher.run(BidBottomMakeJobTest.run("J20-questions-answers-mistake.json"));
		List<String> lines = Log.lines();
		// The list shows 2031 audited and 2032 in status A, which is why adding another record is
		// refused.
		assertTrue(lines.contains("list: bid_answerquestion_reco [2031 ZB-2001 C, 2032 ZB-2001 A] where [bidproject.id = 2001]"), lines.toString());
		assertTrue(lines.contains("tip: 存在暂存状态的单据不允许新增。"), lines.toString());
		assertTrue(lines.contains("tip: 不允许对多条记录进行编辑。"), lines.toString());
		// The completed-record tip names the bill number, ZB-2002.
		assertTrue(lines.contains("tip: ZB-2002：不能对已完成的记录进行答疑。"), lines.toString());
	}

	@Test
	void newRecordCountsTheTimesButCannotBeSavedBesideADraft() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J20-questions-answers.json");
		// Opens a new record for project 2001 directly instead of from the list, and tries only
		// save.
		run.put("open", JSON.parseObject("{\"form\": \"bid_answerquestion_reco\", \"status\": \"ADDNEW\", \"params\": {\"bidproject\": 2001}}"));
		run.put("actions", JSON.parseArray("[{\"operation\": \"save\"}]"));
		FormView reco = Launcher.run(run);
		// Two records already exist for the project, so the new one is the third: both the theme
		// and numberoftimes show 3.
		assertEquals("关于办公家具采购的第3次答疑", reco.getModel().getValue("bidanswerquestiontheme"));
		assertEquals(3, reco.getModel().getValue("numberoftimes"));
		assertTrue(Log.lines().contains("tip: 已存在暂存的答疑单,无法再保存新的答疑单。"), Log.lines().toString());
		// get returns null, so no answer record was written at all.
		assertNull(Store.written().get("bid_answerquestion_reco"));
	}

	@Test
	void questionsPastTheirDeadlineEndWhenTheListOpens() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J20-questions-answers.json");
		// Sets the first question's deadline; opening the list with no actions then ends the
		// questions, per the test name.
		run.getJSONObject("data").getJSONArray("bid_answerquestion").getJSONObject(0).put("answerquestiondeadline", "2026-12-01 17:00:00");
		run.remove("actions");
		Launcher.run(run);
		assertEquals("E", Store.load("bid_answerquestion", 2021L).getString("billstatus"));
		assertEquals("F", Store.load("bid_answerquestion", 2022L).getString("billstatus"));
	}

	@Test
	void completeClosesTheAnsweringOfEachRecordOnce() throws Exception {
		Launcher.run(BidBottomMakeJobTest.run("J20-complete.json"));
		assertEquals("F", Store.load("bid_answerquestion", 2121L).getString("billstatus"));
		assertEquals("F", Store.load("bid_answerquestion", 2122L).getString("billstatus"));
		// Two records complete once each; the one already completed gets a tip instead of a third
		// success.
		assertEquals(2, Log.lines().stream().filter("success: 确认完成成功。"::equals).count());
		assertTrue(Log.lines().contains("tip: DY-2121: 答疑已完成，请勿重复确认完成。"), Log.lines().toString());
	}
}
