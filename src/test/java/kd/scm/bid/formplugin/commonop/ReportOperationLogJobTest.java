/*
 * Runs the report operation log file through Launcher, then checks the two log bills written to
 * Store and the log list line.
 */
package kd.scm.bid.formplugin.commonop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;


import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J45: exporting and printing a report are logged; the log list opened from the report shows its entries only. */
class ReportOperationLogJobTest {

	@Test
	void exportAndPrintAreLoggedAndListedForTheirReport() throws Exception {
		Launcher.run(JobRun.read("J45-report-oplog.json"));
		List<DynamicObject> logs = Store.written().get("bid_report_oplog");
		assertEquals(2, logs.size());
		// The logs are written in operation order: exportexcel first, then print.
		assertEquals("exportexcel", logs.get(0).getString("opname"));
		assertEquals("print", logs.get(1).getString("opname"));
		assertEquals("bid_newdetailquery", logs.get(1).getString("billtype"));
		// creator holds the user id 4501 directly and is read with getLong.
		assertEquals(4501L, logs.get(0).getLong("creator"));
		// The expected list line shows each log's primary key in both of its columns and filters
		// on the report's billType.
		String listed = "list: bid_report_oplog [" + logs.get(0).getPkValue() + " " + logs.get(0).getPkValue() + ", "
				+ logs.get(1).getPkValue() + " " + logs.get(1).getPkValue() + "] where [billType = 'bid_newdetailquery']";
		assertTrue(Log.lines().contains(listed), Log.lines().toString());
	}
}
