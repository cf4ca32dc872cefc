/*
 * Runs the repair-bill jobs for a bid opening and for a negotiation, then checks through Store and
 * FileStore where the supplier files end up. The helpers read a run file and take a file's name
 * from its fbasedataid base-data entry. Each test walks the written bill from section to supplier
 * row to attachment collection.
 */
package kd.scm.bid.formplugin.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FileStore;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J48: auditing a repair bill copies a supplier's files into the opening or the negotiation, on the run files. */
class AttachmentRepairJobTest {

	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	static String fileName(DynamicObjectCollection files, int i) {
		return files.get(i).getDynamicObject("fbasedataid").getString("name");
	}

	@Test
	void onlineBidFilesReachTheSuppliersOpeningRows() throws Exception {
		Launcher.run(run("J48-bidopen-file-repair.json"));
		assertTrue(Log.lines().contains("tip: 请先选择招标立项"));
		// The F7 for the online bid field must list exactly the records 4811 and 4812, in that
		// order.
		assertTrue(Log.lines().contains("f7: onlinebid lists ten_online_bid [4811, 4812]"));
		DynamicObject bidOpen = Store.written().get("bid_bidopen").get(0);
		DynamicObjectCollection sections = bidOpen.getDynamicObjectCollection("bidsection");
		DynamicObject first = sections.get(0).getDynamicObjectCollection("supplierentry").get(0);
		assertEquals("投标函.pdf", fileName(first.getDynamicObjectCollection("supplier_tenattach"), 0));
		assertEquals("技术标-标段一.docx", fileName(first.getDynamicObjectCollection("supplier_techattach"), 0));
		assertEquals("商务标-标段一.xlsx", fileName(first.getDynamicObjectCollection("supplier_comattach"), 0));
		DynamicObject second = sections.get(1).getDynamicObjectCollection("supplierentry").get(0);
		assertEquals("资质证明.pdf", fileName(second.getDynamicObjectCollection("supplier_otherattach"), 0));
		// The first section's second supplier must get no technical files, so the copy must not
		// reach every supplier row of a section.
		assertTrue(sections.get(0).getDynamicObjectCollection("supplierentry").get(1).getDynamicObjectCollection("supplier_techattach").isEmpty());
		// Six bd_attachment records must be written, more than the four files named above.
		assertEquals(6, Store.written().get("bd_attachment").size());
		// the repair cannot be unaudited: the plug-in's exception shows as an error and the bill stays audited
		assertTrue(Log.lines().contains("error: 修复数据不支持反审核"), Log.lines().toString());
		assertEquals("C", Store.written().get("bid_bidopen_filerepair").get(0).getString("billstatus"));
	}

	@Test
	void openingFilesAreCopiedIntoTheNegotiation() throws Exception {
		Launcher.run(run("J48-bustalk-file-repair.json"));
		assertTrue(Log.lines().contains("tip: 请先选择商务谈判"));
		DynamicObjectCollection sections = Store.written().get("bid_bustalk").get(0).getDynamicObjectCollection("bidsection");
		DynamicObjectCollection suppliers = sections.get(0).getDynamicObjectCollection("supplierentry");
		// In the negotiation, files sit in technology_new and otherfile_new rather than the
		// opening's supplier_*attach collections.
		DynamicObject tech = suppliers.get(0).getDynamicObjectCollection("technology_new").get(0).getDynamicObject("fbasedataid");
		assertEquals("技术标-宏达-标段一.docx", tech.getString("name"));
		DynamicObject copy = Store.load("bd_attachment", tech.getPkValue());
		// A URL different from the opening's file path shows that the content was stored again
		// under a new path, rather than the record pointing at the old file.
		assertNotEquals("/bid/bidopen/4831/技术标-宏达-标段一.docx", copy.getString("url"));
		// The copied bytes must read back, as UTF-8, as the content the run file gives for that
		// name.
		assertEquals("内容 技术标-宏达-标段一.docx", new String(FileStore.get(copy.getString("url")), StandardCharsets.UTF_8));
		assertEquals("其他-远航-标段一.pdf", fileName(suppliers.get(1).getDynamicObjectCollection("otherfile_new"), 0));
		assertEquals("技术标-宏达-标段二.docx",
				fileName(sections.get(1).getDynamicObjectCollection("supplierentry").get(0).getDynamicObjectCollection("technology_new"), 0));
	}
}
