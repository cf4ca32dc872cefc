/*
 * Checks the form that lists suppliers' returned bids, run through Launcher on J23 run files. Each
 * test reads the model of the FormView that Launcher.run returns, or the child form it opened, and
 * checks the section and supplier rows, attachments and tender and withdrawal records. Other tests
 * check that prices are masked and details refused before the bid opening. A further test opens
 * the record form directly with publish parameters and injected download data.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.Log;

/** J23: suppliers' returned bids, their files and their tender and withdrawal records. */
class BidSupplierBackBidJobTest {

	@Test
	void viewShowsWhoReturnedFromWhichIpWithFilesAndTheTenderRecords() throws Exception {
		// Launcher.run returns the opened form view, and its model holds the bill that the test
		// inspects.
		FormView view = Launcher.run(BidBottomMakeJobTest.run("J23-supplier-tenders.json"));
		DynamicObject data = view.getModel().getDataEntity();
		assertEquals("deadline", data.getString("bidstatus"));
		DynamicObjectCollection sections = data.getDynamicObjectCollection("bidsection");
		assertEquals(2, sections.size());
		DynamicObject first = sections.get(0).getDynamicObjectCollection("supplierentry").get(0);
		assertEquals("华东电梯-周投标", first.getString("tender"));
		assertEquals("10.1.1.21", first.getString("ip"));
		assertEquals(1, first.getInt("revokebidnumber"));
		// tenderprice is read back as a string that has thousands separators and no trailing zero.
		assertEquals("1,280,000.5", first.getString("tenderprice"));
		assertEquals("华东-技术标.pdf", first.getDynamicObjectCollection("techattach").get(0).getDynamicObject("fbasedataid").getString("name"));
		DynamicObject notReturned = sections.get(1).getDynamicObjectCollection("supplierentry").get(1);
		assertEquals(2352L, notReturned.getDynamicObject("supplier").getLong("id"));
		// A supplier that has not returned a bid has an empty viewrecord value.
		assertEquals("", notReturned.getString("viewrecord"));
		assertTrue(Log.lines().contains("control: attachmentpanelap.bindData(2 files)"), Log.lines().toString());
		// lastChild is the records form opened by the run's actions, and it is cast to FormView so
		// that its open_entry rows can be read.
		FormView records = (FormView) view.lastChild();
		DynamicObjectCollection rows = records.getModel().getDataEntity().getDynamicObjectCollection("open_entry");
		assertEquals(3, rows.size());
		assertEquals("revoke", rows.get(1).getString("open_type"));
		assertEquals("10.1.1.21", rows.get(2).getString("open_ip"));
	}

	@Test
	void beforeTheOpeningPricesAreMaskedAndDetailsRefused() throws Exception {
		// Before the opening, the detail request is refused with a tip, the technical attachments
		// are hidden and the price shows as asterisks.
		FormView view = Launcher.run(BidBottomMakeJobTest.run("J23-supplier-tenders-mistake.json"));
		assertTrue(Log.lines().contains("tip: 尚未开标，无法查看。"), Log.lines().toString());
		assertTrue(Log.lines().contains("visible: techattach=false"), Log.lines().toString());
		DynamicObject first = view.getModel().getDataEntity().getDynamicObjectCollection("bidsection").get(0)
				.getDynamicObjectCollection("supplierentry").get(0);
		assertEquals("*****", first.getString("tenderprice"));
	}

	@Test
	void downloadRecordsOfTheTenderDocumentsAreShown() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J23-supplier-tenders.json");
		// Adds one download record for supplier 2352 under publish 23000000011, which matches the
		// parameters of the record form opened below.
		run.getJSONObject("data").put("bid_downdocrecord", JSON.parseArray("[{\"id\": 2391, \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 23000000001},"
				+ " \"supplier\": {\"_entity\": \"bd_supplier\", \"id\": 2352}, \"curbidpublishid\": 23000000011, \"downdocuser\": \"江南电梯-吴投标\","
				+ " \"downdoctime\": \"2026-11-20 14:00:00\", \"downdocip\": \"10.1.2.33\"}]"));
		run.put("open", JSON.parseObject("{\"form\": \"bid_record_show\", \"status\": \"VIEW\", \"params\": {\"bidprojectId\": 23000000001,"
				+ " \"supplierId\": 2352, \"appId\": \"bid\", \"bill\": \"publish\", \"publishId\": [23000000011]}}"));
		// With the actions removed, the run only opens bid_record_show.
		run.remove("actions");
		FormView view = Launcher.run(run);
		DynamicObjectCollection rows = view.getModel().getDataEntity().getDynamicObjectCollection("publish_entry");
		assertEquals(1, rows.size());
		assertEquals("10.1.2.33", rows.get(0).getString("downdocip"));
		// With bill set to publish, the form fills publish_entry and hides the open_entry grid.
		assertTrue(Log.lines().contains("visible: open_entry=false"), Log.lines().toString());
	}
}
