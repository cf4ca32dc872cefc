/*
 * Tests for the bid briefing bill (bid_clarificaiton). A run through Launcher builds viewer
 * entries for the published suppliers, releases 2121, and leaves 2122 at "C" after it is
 * unreleased. The refusal tests check the edit and submit tips and that the refused bill keeps its
 * status. State is read back with Store.load after each run.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J21: the bid briefing (clarification): files for the published suppliers, audit, release and unrelease. */
class BidClarificaitonJobTest {

	@Test
	void briefingForBothPublishedSuppliersIsReleasedAndOneUnreleased() throws Exception {
		Launcher.run(BidBottomMakeJobTest.run("J21-clarification.json"));
		DynamicObject briefing = Store.load("bid_clarificaiton", 2121L);
		// Status "F" marks 2121 as released; 2122 is checked for "C" at the end.
		assertEquals("F", briefing.getString("billstatus"));
		assertEquals("机电安装招标交底", briefing.getString("clarificaitontheme"));
		assertEquals(2, briefing.getDynamicObjectCollection("entryvideo").size());
		DynamicObjectCollection viewers = briefing.getDynamicObjectCollection("entryview");
		assertEquals(2, viewers.size());
		// There is one viewer for each published supplier, in supplier order; the second carries
		// its contact and an isview of 0.
		assertEquals(2151L, viewers.get(0).getDynamicObject("supplier").getLong("id"));
		assertEquals("吴工", viewers.get(1).getString("suppliercontact"));
		assertEquals(0, viewers.get(1).getInt("isview"));
		assertEquals("C", Store.load("bid_clarificaiton", 2122L).getString("billstatus"));
	}

	@Test
	void submitWithoutBriefingFileAndEditingTwoRowsAreRefused() throws Exception {
		Launcher.run(BidBottomMakeJobTest.run("J21-clarification-mistake.json"));
		assertTrue(Log.lines().contains("tip: 不允许同时编辑多条数据。"), Log.lines().toString());
		assertTrue(Log.lines().contains("tip: 招标交底文件分录不能为空"), Log.lines().toString());
		// The refused submit leaves 2121 at status A.
		assertEquals("A", Store.load("bid_clarificaiton", 2121L).getString("billstatus"));
	}

	@Test
	void auditedBriefingIsNotEditedAndKnownViewerIsNotAddedTwice() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J21-clarification.json");
		// Seeds 2121 with one viewer, supplier 2151 with isview 3, so the test can check that a
		// known viewer is kept as it is.
		run.getJSONObject("data").getJSONArray("bid_clarificaiton").getJSONObject(0).put("entryview",
				JSON.parseArray("[{\"id\": 21211, \"supplier\": {\"_entity\": \"bd_supplier\", \"id\": 2151}, \"isview\": 3}]"));
		// Tries to edit row 1 first, which is refused with the not-started-or-draft tip, and then
		// row 0.
		run.put("actions", JSON.parseArray("[{\"selectRows\": [1]}, {\"item\": \"edit\", \"operationKey\": \"modify\"},"
				+ " {\"selectRows\": [0]}, {\"item\": \"edit\", \"operationKey\": \"modify\"}]"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 仅允许对未开始或暂存的数据进行招标交底"), Log.lines().toString());
		DynamicObjectCollection viewers = Store.load("bid_clarificaiton", 2121L).getDynamicObjectCollection("entryview");
		// Supplier 2151 stays once with isview 3, and only 2152 is added.
		assertEquals(2, viewers.size());
		assertEquals(3, viewers.get(0).getInt("isview"));
		assertEquals(2152L, viewers.get(1).getDynamicObject("supplier").getLong("id"));
	}
}
