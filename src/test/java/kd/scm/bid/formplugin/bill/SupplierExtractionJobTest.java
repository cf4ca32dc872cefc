/*
 * Runs the J14 extraction files through Launcher, then checks the rebm_patchsupplier record saved
 * for a project section and the tips logged. The draw is random, so tests compare sets of supplier
 * ids, not order. drawn turns a record's rows into such a set. The history tests check which
 * records the list keeps when two draws for a section share or differ in their conditions.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J14: suppliers drawn at random into a project section, and the extraction history. */
class SupplierExtractionJobTest {

	/**
	 * Collects the supplier id of each extracted row into a set, so row order is ignored and a
	 * repeated supplier would count once.
	 */
	static Set<Long> drawn(DynamicObject record) {
		Set<Long> ids = new HashSet<Long>();
		for (DynamicObject row : record.getDynamicObjectCollection("extractsupplierentry")) {
			ids.add(row.getDynamicObject("supplier").getLong("id"));
		}
		return ids;
	}

	@Test
	void twoQualifiedSuppliersAreDrawnForTheSection() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J14-extract-supplier.json"));
		List<DynamicObject> saved = Store.written().get("rebm_patchsupplier");
		assertEquals(1, saved.size());
		DynamicObject record = saved.get(0);
		assertEquals(5001L, record.getLong("supplierid"));
		assertEquals(61000000002L, record.getLong("sectionid"));
		Set<Long> ids = drawn(record);
		assertEquals(2, ids.size());
		// Any two of the three eligible suppliers may be drawn, so the test checks only the size
		// and that the set falls within those three.
		assertTrue(new HashSet<Long>(Arrays.asList(3001L, 3005L, 3006L)).containsAll(ids), ids.toString());
		assertTrue(Log.lines().contains("success: 已成功抽取2家供应商"));
	}

	@Test
	void suppliersOfTheSectionAndOfOtherGroupsOrQualificationsAreNotDrawn() throws Exception {
		JSONObject run = SupplierInvitationJobTest.run("J14-extract-supplier.json");
		// Asking for 4 when only 3 suppliers qualify draws all three, and the success tip reports
		// the shortfall.
		run.getJSONArray("actions").getJSONObject(2).put("value", 4);
		Launcher.run(run);
		assertTrue(Log.lines().contains("success: 当前条件下只有3家供应商满足抽取条件，已成功抽取。"), Log.lines().toString());
		assertEquals(new HashSet<Long>(Arrays.asList(3001L, 3005L, 3006L)), drawn(Store.written().get("rebm_patchsupplier").get(0)));
	}

	@Test
	void extractionWithoutCountIsRefused() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J14-no-count.json"));
		assertTrue(Log.lines().contains("tip: 请设置”抽取数量“。"), Log.lines().toString());
		// A missing count cancels the operation before anything is saved.
		assertTrue(Log.lines().contains("operation: extractsupplier cancelled"));
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void historyListsTheSectionsDrawsKeepingTheLastOfRecordsWithSameConditions() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J14-extract-history.json"));
		// Both history records share their conditions, so only the later record, 9002, is listed.
		assertTrue(Log.lines().contains("list: rebm_patchsupplier [9002] where [supplierid = 5001, sectionid = 61000000002]"),
				Log.lines().toString());
	}

	@Test
	void historyListsBothRecordsOfASectionWhenTheirConditionsDiffer() throws Exception {
		JSONObject run = SupplierInvitationJobTest.run("J14-extract-history.json");
		JSONObject second = run.getJSONObject("data").getJSONArray("rebm_patchsupplier").getJSONObject(1);
		// Changing the qualification on the second record and on each of its rows makes its
		// conditions differ, so the list keeps both records.
		second.put("txqualification", "2");
		for (Object row : second.getJSONArray("extractsupplierentry")) {
			((JSONObject) row).put("tx_qualification", "2");
		}
		Launcher.run(run);
		assertTrue(Log.lines().contains("list: rebm_patchsupplier [9001, 9002] where [supplierid = 5001, sectionid = 61000000002]"),
				Log.lines().toString());
	}

	@Test
	void extractionPageOfAnInvitationAsksForConditionsAndCountBeforeSaving() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J14-extract-to-invitation.json"));
		assertTrue(Log.lines().contains("tip: 请填写“抽取条件”。"), Log.lines().toString());
		assertTrue(Log.lines().contains("tip: 请设置“抽取数量”。"), Log.lines().toString());
		// After both tips the page is filled in and saved once, with an extraction count of 3 in
		// its first row.
		List<DynamicObject> saved = Store.written().get("bid_extractsupplier");
		assertEquals(1, saved.size());
		assertEquals(3, saved.get(0).getDynamicObjectCollection("entryentity").get(0).getInt("extractnum"));
	}
}
