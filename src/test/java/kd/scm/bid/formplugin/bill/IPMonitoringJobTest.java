/*
 * Checks the IP check of a project's bidders through Launcher on J25 run files. When two suppliers
 * share an IP, the project is marked unusual, a bid_uniprecord is written for each supplier naming
 * the other, and the Excel export written to FileStore is read back with Apache POI. Other tests
 * check that the IP buttons are hidden without the role permissions, that distinct IPs leave the
 * project normal while the export still works, and that the record list is filtered to its own
 * project.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FileStore;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J25: the IP check of a project's bidders, the records it writes and their Excel export. */
class IPMonitoringJobTest {

	@Test
	void sharedIpMarksProjectUnusualAndIsExported() throws Exception {
		Launcher.run(JobRun.read("J25-ip-monitoring.json"));
		DynamicObject project = Store.written().get("bid_project").get(0);
		// Suppliers 2521 and 2522 share one IP, which marks the project unusual with the scope
		// thisbidding.
		assertEquals("unusual", project.getString("ipstatus"));
		assertEquals("thisbidding", project.getString("ipscope"));
		List<DynamicObject> records = Store.written().get("bid_uniprecord");
		// Two records are written, and the first, for supplier 2521, lists 2522 as the supplier it
		// shares the IP with.
		assertEquals(2, records.size());
		assertEquals(2521L, records.get(0).getDynamicObject("supplier").getLong("id"));
		assertEquals(2522L, records.get(0).getDynamicObjectCollection("entryentity").get(0).getDynamicObject("unsupplier").getLong("id"));
		assertTrue(Log.lines().contains("success: IP监控操作成功"));
		assertTrue(Log.lines().contains("success: 导出成功！"));
		// The download URL is the text after the first download line, and get() throws if no file
		// was exported.
		String url = Log.lines().stream().filter(l -> l.startsWith("download: ")).findFirst().get().substring("download: ".length());
		try (XSSFWorkbook book = new XSSFWorkbook(FileStore.open(url))) {
			Sheet sheet = book.getSheetAt(0);
			// getLastRowNum is zero-based, so a value of 2 means a header row plus two data rows.
			assertEquals(2, sheet.getLastRowNum());
			Row first = sheet.getRow(1);
			// The columns read here are 0 for the project, 2 for the status, 9 for the supplier,
			// 10 for its action, 11 for the IP, 15 for the other supplier and 17 for that
			// supplier's action.
			assertEquals("办公楼机电安装招标", first.getCell(0).getStringCellValue());
			assertEquals("异常", first.getCell(2).getStringCellValue());
			assertEquals("宏达建设有限公司", first.getCell(9).getStringCellValue());
			assertEquals("标书下载", first.getCell(10).getStringCellValue());
			assertEquals("10.20.1.15", first.getCell(11).getStringCellValue());
			assertEquals("远景工程有限公司", first.getCell(15).getStringCellValue());
			assertEquals("投标", first.getCell(17).getStringCellValue());
			assertEquals("远景工程有限公司", sheet.getRow(2).getCell(9).getStringCellValue());
		}
	}

	@Test
	void userWithoutIpAdminRoleSeesNoIpButtons() throws Exception {
		JSONObject run = JobRun.read("J25-ip-monitoring.json");
		// Removing the permissions hides both IP buttons, and clearing the actions leaves only the
		// form opening to run.
		run.remove("permissions");
		run.getJSONArray("actions").clear();
		Launcher.run(run);
		assertTrue(Log.lines().contains("visible: ipmonit=false"), Log.lines().toString());
		assertTrue(Log.lines().contains("visible: ipdataexp=false"));
	}

	@Test
	void distinctIpsLeaveProjectNormal() throws Exception {
		JSONObject run = JobRun.read("J25-ip-monitoring.json");
		// Changing the second IP record makes every IP distinct, so the project stays normal and
		// no record is written, while the export still succeeds.
		run.getJSONObject("data").getJSONArray("bid_iprecord").getJSONObject(1).put("ip", "10.20.1.99");
		Launcher.run(run);
		assertEquals("normal", Store.written().get("bid_project").get(0).getString("ipstatus"));
		// Store.written().get returns null for an entity with nothing written.
		assertTrue(Store.written().get("bid_uniprecord") == null);
		assertTrue(Log.lines().contains("success: 导出成功！"));
	}

	@Test
	void recordListShowsOnlyItsProject() throws Exception {
		Launcher.run(JobRun.read("J25-uniprecord-list.json"));
		// The record list must contain only 2533 and be filtered on bidproject 2500000000002.
		assertTrue(Log.lines().contains("list: bid_uniprecord [2533] where [bidproject = 2500000000002]"), Log.lines().toString());
	}
}
