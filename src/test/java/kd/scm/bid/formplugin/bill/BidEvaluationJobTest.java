/*
 * Tests for bid evaluation that launch run files read by JobRun, sometimes after editing their
 * JSON in memory, and then check what the run left behind. They read back evaluation bill 9001
 * from Store, the score detail rows and the Log lines. The helpers score and result reload bill
 * 9001 on each call, so they must be called after Launcher.run has finished. Expected scores are
 * weighted expert averages, either plain or trimmed. The arithmetic is traced next to each
 * assertion.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J32: bid evaluation, through the launcher on its run files. */
class BidEvaluationJobTest {

	/**
	 * Both indexes are zero-based positions: section in the bill's bidsection entries, supplier in
	 * that section's supplierentry rows. An index beyond the stored rows throws from get rather
	 * than returning null.
	 */
	private static BigDecimal score(int section, int supplier) {
		DynamicObject evaluation = Store.load("bid_bidevaluation", 9001L);
		return evaluation.getDynamicObjectCollection("bidsection").get(section).getDynamicObjectCollection("supplierentry")
				.get(supplier).getBigDecimal("score");
	}

	@Test
	void submitFromTheListStoresEachSuppliersWeightedAverage() throws Exception {
		Launcher.run(JobRun.read("J32-evaluation-submit.json"));
		// After a submit from the list the bill status is B. The missing-score case below shows
		// that an unanswered prompt leaves it at A.
		assertEquals("B", Store.load("bid_bidevaluation", 9001L).getString("billstatus"));
		// (80+70)/2*0.6 + (90+80)/2*0.4 and so on per section and supplier
		assertEquals(0, new BigDecimal("79.00").compareTo(score(0, 0)));
		// compareTo ignores scale, so a stored 79.8 matches 79.80, where BigDecimal.equals would
		// fail. Section one, supplier two: 0.6 times its technical mean plus 0.4 times its
		// commercial mean gives 79.80.
		assertEquals(0, new BigDecimal("79.80").compareTo(score(0, 1)));
		assertEquals(0, new BigDecimal("77.60").compareTo(score(1, 0)));
		assertEquals(0, new BigDecimal("80.80").compareTo(score(1, 1)));
	}

	@Test
	void anExpertOnTheTechnicalPartOnlyCountsOnlyInTheTechnicalAverage() throws Exception {
		JSONObject run = JobRun.read("J32-evaluation-submit.json");
		JSONArray details = run.getJSONObject("data").getJSONArray("bid_bidevalscoredetail");
		// The clone keeps the first detail row's section and supplier, so the extra expert scores
		// section one, supplier one, which is the score(0, 0) checked below.
		JSONObject detail = details.getJSONObject(0).clone();
		detail.put("id", 9600);
		detail.put("proficient", JSONObject.parseObject("{\"_entity\": \"bid_proficient\", \"id\": 4003}"));
		// The expected 82 only works if this row's commercialscore of 0 is left out of the
		// commercial mean. The technical part is 240/3 = 80, times 0.6 = 48, and the commercial
		// part is 170/2 = 85, times 0.4 = 34. Counting the 0 would give 48 + (170/3)*0.4 ≈ 70.67.
		detail.put("commercial", false);
		detail.put("technicalscore", 90);
		detail.put("commercialscore", 0);
		details.add(detail);
		Launcher.run(run);
		// (80+70+90)/3*0.6 + (90+80)/2*0.4
		assertEquals(0, new BigDecimal("82.00").compareTo(score(0, 0)));
	}

	@Test
	void trimmedAverageDropsTheHighestAndLowestExpert() throws Exception {
		JSONObject run = JobRun.read("J32-evaluation-submit.json");
		JSONObject data = run.getJSONObject("data");
		// Scoremethod "2" switches the run to the trimmed average. The third expert is also added
		// to the opening's expert list so the run counts that expert.
		data.getJSONArray("bid_bidevaluation").getJSONObject(0).put("scoremethod", "2");
		data.getJSONArray("bid_bidopen").getJSONObject(0).getJSONArray("bidopen_proficient")
				.add(JSONObject.parseObject("{\"proficient\": {\"_entity\": \"bid_proficient\", \"id\": 4003}}"));
		JSONArray details = data.getJSONArray("bid_bidevalscoredetail");
		// Each pair is a technical and a commercial score. Row i goes to section 9101 when i < 2,
		// otherwise 9102, and to supplier 1101 + i % 2. Row 0, for example, is section one,
		// supplier 1101: 60*0.6 + 50*0.4 = 56.
		int[][] third = {{60, 50}, {90, 90}, {70, 70}, {80, 80}};
		for (int i = 0; i < 4; i++) {
			// Detail rows at positions 0, 2, 4 and 6 are cloned only to carry over their other
			// fields. Id, section, expert, supplier and scores are all overwritten below.
			JSONObject detail = details.getJSONObject(i * 2).clone();
			detail.put("id", 9600 + i);
			detail.put("section", i < 2 ? 9101 : 9102);
			detail.put("proficient", JSONObject.parseObject("{\"_entity\": \"bid_proficient\", \"id\": 4003}"));
			JSONObject supplier = JSONObject.parseObject("{\"_entity\": \"bd_supplier\", \"id\": " + (1101 + i % 2) + "}");
			detail.put("supplier", supplier);
			// The supplier is set both on the detail and on its evaluation-entry reference, so the
			// row refers to the same supplier in both places.
			detail.put("bidevaluationentry", new JSONObject().fluentPut("supplier", supplier));
			detail.put("technicalscore", third[i][0]);
			detail.put("commercialscore", third[i][1]);
			details.add(detail);
		}
		Launcher.run(run);
		// section one, supplier one: experts' weighted totals 84, 74, 56 -> the middle one is left
		assertEquals(0, new BigDecimal("74.00").compareTo(score(0, 0)));
		// section one, supplier two: 76, 83.6, 90 -> 83.6
		assertEquals(0, new BigDecimal("83.60").compareTo(score(0, 1)));
	}

	@Test
	void submitWithAMissingScoreAsksFirstAndStaysUnsubmitted() throws Exception {
		// The missing-score run file keeps bill 9001 at status A because the confirmation it
		// raises is never answered.
		assertAskedBeforeSubmit("J32-evaluation-submit-missing.json", "bid_bidevaluation", 9001L);
	}

	/** Submitting with a score of 0 or none asks first; unanswered, the bill stays saved (A). */
	static void assertAskedBeforeSubmit(String runFile, String entity, long id) throws Exception {
		// The Log line records a confirm with OKCancel buttons and the key "submit". Nothing in
		// the run answers it, so the submit does not go ahead and the status check below holds.
		Launcher.run(JobRun.read(runFile));
		assertTrue(Log.lines().contains("confirm: 存在得分为0的记录，请确认是否提交？ [OKCancel, submit]"), Log.lines().toString());
		assertEquals("A", Store.load(entity, id).getString("billstatus"));
	}

	@Test
	void supplierRowsOfASectionAreQueryRowsWithTheFieldsAsked() throws Exception {
		Launcher.run(JobRun.read("J32-evaluation-submit.json"));
		// The query returns flat rows whose property names are the dotted field paths asked for.
		// That is why "section.id" and "supplier.number" are read as plain keys.
		DynamicObjectCollection rows = new BidEvaluationServiceImpl().listBidEvalEntryBySections(9102L,
				"id,entryseq,section.id,supplier.id,supplier.number,score");
		// Section 9102 has two supplier rows in order: supplier 1101 first, then the row with
		// entryseq 2 and number S002.
		assertEquals(2, rows.size());
		assertEquals(9102L, rows.get(0).getLong("section.id"));
		assertEquals(1101L, rows.get(0).getLong("supplier.id"));
		assertEquals("S002", rows.get(1).getString("supplier.number"));
		assertEquals(2, rows.get(1).getInt("entryseq"));
	}

	/** The ranked result of a section in the stored evaluation: supplier name, ranking, score. */
	private static String result(int section) {
		StringBuilder text = new StringBuilder();
		DynamicObject evaluation = Store.load("bid_bidevaluation", 9001L);
		for (DynamicObject row : evaluation.getDynamicObjectCollection("bidsectionenroll").get(section)
				.getDynamicObjectCollection("bidevalresult")) {
			// stripTrailingZeros plus toPlainString turn 86.50 into "86.5" and 80.00 into "80",
			// not "8E+1". A null score prints as "-". Each row ends with ";".
			text.append(row.getString("suppliername")).append(' ').append(row.getInt("ranking")).append(' ')
					.append(row.getBigDecimal("score") == null ? "-" : row.getBigDecimal("score").stripTrailingZeros().toPlainString()).append(';');
		}
		return text.toString();
	}

	@Test
	void anExpertsNewScoreReRanksTheSectionByWeightedScoreAndIsSaved() throws Exception {
		Launcher.run(JobRun.read("J32-evaluation-edit.json"));
		// expert two gives supplier one 95 instead of 70: (80+95)/2*0.6 + (90+80)/2*0.4 = 86.5
		assertEquals("甲建设公司 1 86.5;乙工程公司 2 79.8;", result(0));
		// The second section gets no new score in this run, so it keeps the submit results: 80.8
		// ranks first, ahead of 77.6.
		assertEquals("乙工程公司 1 80.8;甲建设公司 2 77.6;", result(1));
		assertEquals(0, new BigDecimal("86.5").compareTo(score(0, 0)));
		// The edited technical score is persisted on detail 9503 itself, not only folded into the
		// evaluation's total.
		assertEquals(0, new BigDecimal("95").compareTo(Store.load("bid_bidevalscoredetail", 9503L).getBigDecimal("technicalscore")));
	}

	@Test
	void aFailedVerdictPutsTheCheaperSupplierLastUnderTheQualitativeMethod() throws Exception {
		Launcher.run(JobRun.read("J32-evaluation-verdict.json"));
		DynamicObject evaluation = Store.load("bid_bidevaluation", 9001L);
		DynamicObjectCollection first = evaluation.getDynamicObjectCollection("bidsectionenroll").get(0)
				.getDynamicObjectCollection("bidevalresult");
		assertEquals("甲建设公司", first.get(0).getString("suppliername"));
		// In section one the supplier with technicalresult "0" is listed second, whatever its
		// price.
		assertEquals("0", first.get(1).getString("technicalresult"));
		DynamicObjectCollection second = evaluation.getDynamicObjectCollection("bidsectionenroll").get(1)
				.getDynamicObjectCollection("bidevalresult");
		// both passed: the lower price (760000) first
		assertEquals("乙工程公司", second.get(0).getString("suppliername"));
		assertEquals(1, second.get(0).getInt("ranking"));
		// The verdict is also written to grading detail 9701 as techevalresult "0".
		assertEquals("0", Store.load("bid_tendergradingdetail", 9701L).getString("techevalresult"));
	}

	@Test
	void trimmedAverageOfTechnicalPlusCommercialTotalsDropsTheLowestToo() throws Exception {
		Launcher.run(JobRun.read("J32-evaluation-trimmed-sum.json"));
		// section one, supplier one: totals 177, 158, 141 -> 158
		assertEquals(0, new BigDecimal("158").compareTo(score(0, 0)));
		assertEquals(0, new BigDecimal("185").compareTo(score(0, 1)));
		assertEquals(0, new BigDecimal("143").compareTo(score(1, 0)));
		assertEquals(0, new BigDecimal("166").compareTo(score(1, 1)));
	}

	@Test
	void resultTabAveragesTheExpertsToTwoDecimals() throws Exception {
		Launcher.run(JobRun.read("J32-evaluation-averages.json"));
		// the second section's results (the first is rewritten by its embedded grading form, weighted)
		DynamicObjectCollection second = Store.load("bid_bidevaluation", 9001L).getDynamicObjectCollection("bidsectionenroll").get(1)
				.getDynamicObjectCollection("bidevalresult");
		// 87.67 and 67.33 are expert means kept at two decimals, and compareTo lets 71 match
		// 71.00. Only the second section is checked because the first is recalculated by its
		// grading form.
		assertEquals(0, new BigDecimal("87.67").compareTo(second.get(0).getBigDecimal("technicalscore")));
		assertEquals(0, new BigDecimal("71").compareTo(second.get(0).getBigDecimal("commercialscore")));
		assertEquals(0, new BigDecimal("67.33").compareTo(second.get(1).getBigDecimal("technicalscore")));
		assertEquals(0, new BigDecimal("81.33").compareTo(second.get(1).getBigDecimal("commercialscore")));
	}
}
