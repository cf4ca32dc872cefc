/*
 * Checks how purchase contracts are generated from a decision, through Launcher on J40 run files
 * loaded by BidDecisionJobTest.run. An audited decision gives one ec_out_contract for each
 * recommended supplier, and its listing lines add up to the contract amount. A missing 13% tax
 * rate is created as it is needed. Other tests check that a second generation and an unaudited
 * decision are refused, that a pushed conm_purcontract is typed by the project's business type,
 * and that only the recommended supplier's final lines are kept. Tax rates from a decision written
 * by a negotiation go from fractions to whole percentages on the contracts and lines.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.formplugin.JobRun;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J40: purchase contracts from an audited decision. */
class ContractFromAwardJobTest {

	@Test
	void oneContractPerRecommendedSupplierWithItsFinalLines() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J40-contract-create.json"));
		assertTrue(Log.lines().contains("success: 生成合同成功。"));
		// Two contracts are written, one for each recommended supplier, 3302 and then 3303.
		List<DynamicObject> contracts = Store.written().get("ec_out_contract");
		assertEquals(2, contracts.size());
		DynamicObject first = contracts.get(0);
		assertEquals("厂区改造采购合同", first.getString("billname"));
		assertEquals("dc001", first.getDynamicObject("contracttype").getString("number"));
		assertEquals(3302L, first.getDynamicObject("partb").getLong("id"));
		assertEquals(0, new BigDecimal("95000").compareTo(first.getBigDecimal("originaloftaxamount")));
		assertEquals(3303L, contracts.get(1).getDynamicObject("partb").getLong("id"));
		List<DynamicObject> lines = Store.written().get("ec_outlisting");
		assertEquals(3, lines.size());
		// This adds up the oftax of the listing lines whose contract field equals the first
		// contract's primary key as a string, and the total must equal that contract's 95000.
		BigDecimal firstLines = BigDecimal.ZERO;
		for (DynamicObject line : lines) {
			if (first.getPkValue().toString().equals(line.getString("contract"))) {
				firstLines = firstLines.add(line.getBigDecimal("oftax"));
			}
		}
		assertEquals(0, new BigDecimal("95000").compareTo(firstLines));
		// no 13% tax rate was set up, so one is created
		assertEquals(13, Store.written().get("ec_taxrate").get(0).getInt("taxrate"));
	}

	@Test
	void aSecondGenerationIsRefused() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J40-contract-again-mistake.json"));
		assertTrue(Log.lines().contains("tip: 该定标单已经生成过合同，不能重新生成。"));
		// When generation is refused, not even listing lines are written.
		assertNull(Store.written().get("ec_outlisting"));
	}

	@Test
	void onlyAnAuditedDecisionGivesContracts() throws Exception {
		JSONObject run = BidDecisionJobTest.run("J40-contract-create.json");
		// Setting billstatus to B puts the decision before audit, so generation is refused and no
		// contract is written.
		run.getJSONObject("data").getJSONArray("bid_decision").getJSONObject(0).put("billstatus", "B");
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 只有已审核的定标单才能生成合同。"));
		assertNull(Store.written().get("ec_out_contract"));
	}

	@Test
	void pushGivesAContractTypedByTheProjectsBusinessType() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J40-contract-push.json"));
		String push = null;
		// This keeps the last conm_purcontract push line, and push stays null if there is none, so
		// the contains call below then throws.
		for (String line : Log.lines()) {
			if (line.startsWith("push: conm_purcontract")) {
				push = line;
			}
		}
		assertTrue(push.contains("\"type\":{\"id\":7201,\"number\":\"FWHT\",\"name\":\"工程服务合同\"}"), push);
		assertTrue(push.contains("\"itemname\":\"机电安装\""), push);
		// The same run also tries an operation on several rows at once, and that operation is
		// refused with a tip.
		assertTrue(Log.lines().contains("tip: 不允许同时操作多条数据。"));
	}

	@Test
	void contractFromADecisionTheAuditedNegotiationWroteKeepsItsTaxRate() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J40-contract-from-negotiation.json"));
		DynamicObject decision = Store.load("bid_decision", 700L);
		assertEquals("C", decision.getString("billstatus"));
		// The decision keeps the fraction 0.13, while the contract rate record and each listing
		// line get 13.
		JobRun.assertOnSectionRows(decision, "supplierentry", "finaltaxrate", "0.13");
		assertTrue(Log.lines().contains("success: 生成合同成功。"));
		// 55000 + 37000 quoted by 302 in the negotiation, 74000 by 303
		List<DynamicObject> contracts = Store.written().get("ec_out_contract");
		// The first contract is 55000 + 37000 = 92000 from supplier 302's negotiated lines, and
		// the second is 74000 from supplier 303.
		assertEquals(0, new BigDecimal("92000").compareTo(contracts.get(0).getBigDecimal("originaloftaxamount")));
		assertEquals(0, new BigDecimal("74000").compareTo(contracts.get(1).getBigDecimal("originaloftaxamount")));
		assertEquals(13, Store.written().get("ec_taxrate").get(0).getInt("taxrate"));
		for (DynamicObject line : Store.written().get("ec_outlisting")) {
			// compareTo ignores scale, so 13.00 on a line still matches 13.
			assertEquals(0, new BigDecimal("13").compareTo(line.getBigDecimal("taxrate")));
		}
	}

	@Test
	void listingsCarryTheContractsTaxRate() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J40-contract-rates.json"));
		List<DynamicObject> contracts = Store.written().get("ec_out_contract");
		// The first contract points to tax rate record 6311, which the run data provides.
		assertEquals(6311L, contracts.get(0).getDynamicObject("taxrate").getLong("id"));
		List<DynamicObject> listings = Store.written().get("ec_outcontractlisting");
		assertEquals(2, listings.size());
		for (DynamicObject listing : listings) {
			// Each listing's expected rate depends on its contract: 6 for lines of the first
			// contract and 3 for the rest. The listing header and its first model row must both
			// carry that rate.
			int rate = contracts.get(0).getPkValue().toString().equals(listing.getString("contract")) ? 6 : 3;
			assertEquals(rate, listing.getInt("conttaxrate"));
			assertEquals(rate, listing.getDynamicObjectCollection("listmodelentry").get(0).getInt("rowtaxrate"));
		}
	}

	@Test
	void pushKeepsTheRecommendedSuppliersFinalLinesOnly() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J40-contract-push-recommended.json"));
		String push = JobRun.lineStarting("push: conm_purcontract");
		assertTrue(push.contains("\"billentry\":[{"), push);
		// Splitting on a token and subtracting one counts how often it appears, so the pushed
		// entries hold three source-line ids, each with quantity 2.
		assertEquals(3, push.split("\"srcbillentryid\"").length - 1, push);
		assertEquals(3, push.split("\"qty\":2").length - 1, push);
	}
}
