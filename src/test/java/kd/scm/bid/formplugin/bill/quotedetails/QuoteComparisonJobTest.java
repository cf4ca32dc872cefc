package kd.scm.bid.formplugin.bill.quotedetails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.Log;

/** J29: price changes against the previous round, and a supplier's earlier quote rounds. */
class QuoteComparisonJobTest {

	static JSONObject run(String name) throws Exception {
		return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/" + name)), StandardCharsets.UTF_8));
	}

	private static String scale(DynamicObjectCollection suppliers, long supplierId) {
		for (DynamicObject row : suppliers) {
			if (row.getDynamicObject("supplier").getLong("id") == supplierId) {
				return row.getString("float_scale");
			}
		}
		throw new AssertionError("no supplier " + supplierId);
	}

	@Test
	void secondRoundShowsEachSuppliersChange() throws Exception {
		FormView view = Launcher.run(run("J29-second-round-float-scale.json"));
		DynamicObjectCollection sections = view.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
		// 285000 -> 271500, 279600 unchanged; 225600 -> 231000, 234600 -> 226200
		assertEquals("↓-4.74%", scale(sections.get(0).getDynamicObjectCollection("supplierentry"), 2411L));
		assertEquals("0.00%", scale(sections.get(0).getDynamicObjectCollection("supplierentry"), 2412L));
		assertEquals("↑2.39%", scale(sections.get(1).getDynamicObjectCollection("supplierentry"), 2412L));
		assertEquals("↓-3.58%", scale(sections.get(1).getDynamicObjectCollection("supplierentry"), 2413L));
		// the second section's rows: the rise in red, the fall in green
		assertTrue(Log.lines().contains("control: supplierentry.setCellStyle([float_scale[0] color #fb2323, float_scale[1] color #1ba854])"),
				Log.lines().toString());
	}

	@Test
	void historyShowsOnePanelPerEarlierRound() throws Exception {
		FormView view = Launcher.run(run("J29-quote-history.json"));
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("metas: ") && l.contains("\"name\":\"第1轮报价明细\"")
				&& l.contains("\"name\":\"第2轮报价明细\"") && !l.contains("第3轮")), Log.lines().toString());
		assertEquals(2, Log.lines().stream().filter(l -> l.equals("open: bid_quote_details_entry (VIEW)")).count());
		FormView details = (FormView) view.lastChild();
		FormView round2 = (FormView) details.lastChild();
		DynamicObjectCollection lines = round2.getModel().getDataEntity(true).getDynamicObjectCollection("pur_entry");
		assertEquals(2, lines.size());
		assertEquals(0, new BigDecimal("52500").compareTo(lines.get(0).getBigDecimal("inclutaxprice")));
		assertEquals(0, new BigDecimal("9").compareTo(lines.get(1).getBigDecimal("taxrate")));
	}
}
