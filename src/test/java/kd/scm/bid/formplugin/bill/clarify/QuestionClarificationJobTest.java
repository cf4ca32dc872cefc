/*
 * Runs the clarification run files through Launcher. It checks the multi-round clarification
 * raised from an evaluation, its list and deadline extension, the price clarification with its
 * re-quoted price, and refusals reached by editing a copy of a run file. Assertions read written
 * and loaded bills from Store, tips, list queries and lookups from Log, and field values and
 * status from the returned FormView.
 */
package kd.scm.bid.formplugin.bill.clarify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J34: a clarification round raised from an evaluation, its list, its deadline, and a re-quoted price. */
class QuestionClarificationJobTest {

	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	@Test
	void roundForTwoValidBiddersIsSavedAndSent() throws Exception {
		FormView view = Launcher.run(run("J34-clarify-round.json"));
		assertTrue(Log.lines().contains("f7: clarifysupplier lists bd_supplier [301 S01 甲建材公司, 302 S02 乙建材公司]"), Log.lines().toString());
		List<DynamicObject> saved = Store.written().get("bid_multiquestclarify");
		// Takes the last written round, because the run may write the round more than once, first
		// on save and then on send.
		DynamicObject round = saved.get(saved.size() - 1);
		DynamicObjectCollection sections = round.getDynamicObjectCollection("bidsection");
		assertEquals(2, sections.size());
		DynamicObjectCollection suppliers = sections.get(0).getDynamicObjectCollection("supplierentry");
		// The first section's supplier rows keep the order in which the two valid bidders were
		// picked, 301 then 302.
		assertEquals(301L, suppliers.get(0).getDynamicObject("clarifysupplier").getLong("id"));
		assertEquals(302L, suppliers.get(1).getDynamicObject("clarifysupplier").getLong("id"));
		assertEquals("请说明吊顶材料品牌", suppliers.get(1).getString("questiondescription"));
		// the second section, clicked, offers its own valid bidders
		assertTrue(Log.lines().contains("list: bd_supplier [301 S01 甲建材公司, 303 S03 丙建材公司] where [id in [301, 303]]"), Log.lines().toString());
		assertEquals(303L, sections.get(1).getDynamicObjectCollection("supplierentry").get(0).getDynamicObject("clarifysupplier").getLong("id"));
		assertEquals(650L, round.getLong("bidevaluationid"));
		// Once saved and sent, the form is shown in VIEW status.
		assertEquals("VIEW", view.getFormShowParameter().getStatus().name());
	}

	@Test
	void deadlineInThePastIsClearedWithTheCodesMessage() throws Exception {
		JSONObject run = run("J34-clarify-round.json");
		// Action 2 is the one that sets the deadline; a past time is refused and the field is
		// cleared to null.
		run.getJSONArray("actions").getJSONObject(2).put("value", "2020-01-01 17:00:00");
		FormView view = Launcher.run(run);
		assertTrue(Log.lines().contains("tip: “澄清截止时间”必须晚于服务器当前时间。"), Log.lines().toString());
		assertNull(view.getModel().getValue("clarifydeadline"));
	}

	@Test
	void listCountsQuestionsAndExtendedDeadlineReachesLettersAndLapsedQuestions() throws Exception {
		Launcher.run(run("J34-clarify-deadline.json"));
		// The list shows each round's count of waiting questions, 2 and 0, and filters on project
		// 500 and three clarification types.
		assertTrue(Log.lines().contains("list: bid_multiquestclarify [710 ZY-001 A publicstatis=S waitpromble=2, "
				+ "711 ZY-002 SAVED publicstatis=B waitpromble=0] where [bidproject = 500, clarifytype in [BUSSINESS, TECHNICAL, MULTI]]"),
				Log.lines().toString());
		assertTrue(Log.lines().contains("success: 调整截止时间成功！"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Compared to the minute only; the letter text, by contrast, spells the deadline out with
		// seconds.
		assertEquals("2099-12-27 17:00", format.format(Store.load("bid_multiquestclarify", 710L).getDate("clarifydeadline")));
		DynamicObject letter = Store.load("bid_query_letters", 730L);
		assertEquals("2099-12-27 17:00", format.format(letter.getDate("endtime")));
		assertEquals("请于2099-12-27 17:00:00前回复本澄清函。", letter.getDynamicObjectCollection("bidsection").get(0)
				.getDynamicObjectCollection("supplierentry").get(1).getString("content"));
		// After the extension, question 720 is UNCLARIFIED and question 721 is CLARIFIED.
		assertEquals("UNCLARIFIED", Store.load("bid_questionclarify", 720L).getString("billstatus"));
		assertEquals("CLARIFIED", Store.load("bid_questionclarify", 721L).getString("billstatus"));
	}

	@Test
	void deletingSeveralRoundsIsRefusedWhenALaterOneHasQuestions() throws Exception {
		JSONObject run = run("J34-clarify-deadline.json");
		// Selects 711 before 710. The refusal stops the whole delete, so 710, which has questions,
		// is still stored.
		run.put("actions", JSON.parseArray("[{\"selectIds\": [711, 710]}, {\"operation\": \"delete\"}]"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 已生成待澄清问题，无法删除！"), Log.lines().toString());
		assertNotNull(Store.load("bid_multiquestclarify", 710L));
	}

	@Test
	void withoutTheIntegrationTheQuestionCanStillBeSavedAndSubmitted() throws Exception {
		Launcher.run(run("J34-price-clarify.json"));
		// Neither the save button nor the submit button is disabled when the integration is
		// absent.
		assertFalse(Log.lines().contains("enable: bar_save=false"), Log.lines().toString());
		assertFalse(Log.lines().contains("enable: bar_submit=false"), Log.lines().toString());
	}

	@Test
	void recordedRequoteGivesTheQuestionItsNewTenderPrice() throws Exception {
		Launcher.run(run("J34-price-clarify.json"));
		DynamicObject question = Store.load("bid_questionclarify", 720L);
		assertEquals(0, new BigDecimal("940000").compareTo(question.getBigDecimal("tenderprice")));
		// The untaxed price is 940000 / (1 + 0.09) = 862385.321..., rounded to two places as
		// 862385.32.
		assertEquals(0, new BigDecimal("862385.32").compareTo(question.getBigDecimal("notaxtenderprice")));
	}

	@Test
	void savedRequoteKeepsItsTaxRatesAsFractions() throws Exception {
		Launcher.run(run("J34-price-clarify.json"));
		DynamicObject question = Store.load("bid_questionclarify", 720L);
		// Both the header pricevat and the detail taxrate are stored as 0.09 after the save, not
		// as the 9 the form shows.
		assertEquals(0, new BigDecimal("0.09").compareTo(question.getBigDecimal("pricevat")));
		DynamicObject detail = question.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierdetail").get(0);
		assertEquals(0, new BigDecimal("0.09").compareTo(detail.getBigDecimal("taxrate")));
	}

	@Test
	void repeatedPriceEditsLeaveTheShownRate() throws Exception {
		JSONObject run = run("J34-price-clarify.json");
		run.getJSONObject("data").getJSONArray("bid_questionclarify").getJSONObject(0).put("rate", 0.05);
		run.getJSONArray("actions").removeIf(a -> "save".equals(((JSONObject) a).get("operation")));
		FormView view = Launcher.run(run);
		// The seeded rate 0.05 is shown as 5. With the save removed, repeated price edits must not
		// multiply it again, so the form still shows 5 rather than 500.
		assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) view.getModel().getValue("rate")));
	}

	@Test
	void priceClarificationFromTheEvaluationCarriesItsSectionsAndSuppliers() throws Exception {
		Launcher.run(JobRun.read("J34-price-clarify-from-evaluation.json"));
		DynamicObject clarify = Store.written().get("bid_priceclarify").get(0);
		assertEquals(9001L, clarify.getDynamicObject("bidevaluation").getLong("id"));
		DynamicObjectCollection sections = clarify.getDynamicObjectCollection("bidsection");
		assertEquals(2, sections.size());
		// The second section's second supplier row carries supplier 1102 over from evaluation
		// 9001.
		assertEquals(1102L, sections.get(1).getDynamicObjectCollection("supplierentry").get(1).getDynamicObject("supplier").getLong("id"));
	}

	@Test
	void priceClarificationOfAFailedEvaluationIsRefused() throws Exception {
		JSONObject run = JobRun.read("J34-price-clarify-from-evaluation.json");
		run.getJSONObject("data").getJSONArray("bid_bidevaluation").getJSONObject(0).put("billstatus", "X");
		// Status X on the evaluation is refused for a price clarification; with action index 2
		// removed from the copy, no price clarification is written.
		run.getJSONArray("actions").remove(2);
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 选择的记录状态不允许做价格澄清。"), Log.lines().toString());
		assertNull(Store.written().get("bid_priceclarify"));
	}
}
