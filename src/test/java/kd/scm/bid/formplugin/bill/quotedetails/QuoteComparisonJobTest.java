/*
 * Opens quote, history, comparison and evaluation forms through Launcher on JSON run files.
 * Computed values are read from each view's data entity or from child views reached with
 * lastChild. The float_scale strings are compared as text, so their arrow, sign, two decimals and
 * percent sign are all checked. Log lines record cell styles, generated field metadata and opened
 * forms.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.Log;

/** J29: price changes against the previous round, and a supplier's earlier quote rounds. */
class QuoteComparisonJobTest {

	/**
	 * Scans the supplier rows by id and returns the first match's float_scale text. If no row
	 * matches, it throws an AssertionError naming the id, which fails the test.
	 */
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
		FormView view = Launcher.run(JobRun.read("J29-second-round-float-scale.json"));
		DynamicObjectCollection sections = view.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
		// 285000 -> 271500, 279600 unchanged; 225600 -> 231000, 234600 -> 226200
		assertEquals("↓-4.74%", scale(sections.get(0).getDynamicObjectCollection("supplierentry"), 2411L));
		// An unchanged price gives 0.00% with no arrow.
		assertEquals("0.00%", scale(sections.get(0).getDynamicObjectCollection("supplierentry"), 2412L));
		// (231000 - 225600) / 225600 = 0.02394, shown as ↑2.39%.
		assertEquals("↑2.39%", scale(sections.get(1).getDynamicObjectCollection("supplierentry"), 2412L));
		// (226200 - 234600) / 234600 = -0.03581, shown as ↓-3.58%.
		assertEquals("↓-3.58%", scale(sections.get(1).getDynamicObjectCollection("supplierentry"), 2413L));
		// the second section's rows: the rise in red, the fall in green
		assertTrue(Log.lines().contains("control: supplierentry.setCellStyle([float_scale[0] color #fb2323, float_scale[1] color #1ba854])"),
				Log.lines().toString());
	}

	@Test
	void historyShowsOnePanelPerEarlierRound() throws Exception {
		FormView view = Launcher.run(JobRun.read("J29-quote-history.json"));
		// The generated metadata holds panels for rounds 1 and 2 only; no third round appears.
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("metas: ") && l.contains("\"name\":\"第1轮报价明细\"")
				&& l.contains("\"name\":\"第2轮报价明细\"") && !l.contains("第3轮")), Log.lines().toString());
		// Each earlier round opens its own read-only detail form, two in all.
		assertEquals(2, Log.lines().stream().filter(l -> l.equals("open: bid_quote_details_entry (VIEW)")).count());
		FormView details = (FormView) view.lastChild();
		// The history form is the view's last child, and its own last child is the round 2 panel.
		FormView round2 = (FormView) details.lastChild();
		DynamicObjectCollection lines = round2.getModel().getDataEntity(true).getDynamicObjectCollection("pur_entry");
		assertEquals(2, lines.size());
		assertEquals(0, new BigDecimal("52500").compareTo(lines.get(0).getBigDecimal("inclutaxprice")));
		assertEquals(0, new BigDecimal("9").compareTo(lines.get(1).getBigDecimal("taxrate")));
	}

	@Test
	void comparisonHasOneRowPerMaterialWithEachSuppliersAmount() throws Exception {
		FormView view = Launcher.run(JobRun.read("J29-price-comparison.json"));
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("metas: ") && l.contains("\"id\":\"dyn_column0\",\"key\":\"dyn_column0\",\"name\":\"宏达建设有限公司\"")
				&& l.contains("\"id\":\"dyn_column1\",\"key\":\"dyn_column1\",\"name\":\"远景工程有限公司\"")), Log.lines().toString());
		DynamicObject model = view.getModel().getDataEntity(true);
		DynamicObjectCollection rows = model.getDynamicObjectCollection("comparisoninformation");
		assertEquals(2, rows.size());
		DynamicObject cooling = rows.get(0);
		assertEquals(2421L, cooling.getDynamicObject("materialid").getLong("id"));
		// 4 units: 4 x 52000 and 4 x 49800
		assertEquals(0, new BigDecimal("208000").compareTo(cooling.getBigDecimal("dyn_column0")));
		assertEquals(0, new BigDecimal("199200").compareTo(cooling.getBigDecimal("dyn_column1")));
		// The average is (208000 + 199200) / 2 = 203600.
		assertEquals(0, new BigDecimal("203600").compareTo(cooling.getBigDecimal("avgprice")));
		assertEquals(0, new BigDecimal("80400").compareTo(rows.get(1).getBigDecimal("maximumprice")));
		assertEquals(2, model.getDynamicObjectCollection("price_summary").size());
		// With two summary rows, an average of 282300 and a lowest of 279600 mean the other total
		// is 285000.
		assertEquals(0, new BigDecimal("279600").compareTo(model.getBigDecimal("lowesttotalprice")));
		assertEquals(0, new BigDecimal("282300").compareTo(model.getBigDecimal("averagetotalprice")));
		// Supplier 2412 holds the lowest total and 2411 the highest.
		assertEquals(2412L, model.getDynamicObjectCollection("minimumsupplier").get(0).getDynamicObject("fbasedataid").getLong("id"));
		assertEquals(2411L, model.getDynamicObjectCollection("topsupplier").get(0).getDynamicObject("fbasedataid").getLong("id"));
		// the date range's end before its start is refused and the date kept
		assertTrue(Log.lines().contains("message: 截止时间不能早于开始时间"), Log.lines().toString());
		// The refused end date leaves enddate still after startdate.
		assertTrue(model.getDate("enddate").after(model.getDate("startdate")));
	}

	@Test
	void evaluationsTenderGradingShowsTheChangeAndOpensTheSuppliersFiles() throws Exception {
		FormView view = Launcher.run(JobRun.read("J29-evaluation-float-scale.json"));
		// lastChild with a form id picks the grading form among the view's children.
		FormView grading = view.lastChild("bid_tendergrading");
		DynamicObjectCollection rows = grading.getModel().getDataEntity(true).getDynamicObjectCollection("tendergrading");
		// the second section: 225600 -> 231000, 234600 -> 226200
		assertEquals("↑2.39%", rows.get(0).getString("float_scale"));
		assertEquals("↓-3.58%", rows.get(1).getString("float_scale"));
		// Row 0 rose and is styled red; row 1 fell and is styled green.
		JobRun.assertShown("control: tendergrading.setCellStyle([float_scale[0] color #fb2323, float_scale[1] color #1ba854])");
		FormView files = (FormView) grading.lastChild();
		assertEquals("bid_supplier_file", files.getFormShowParameter().getFormId());
		kd.bos.form.control.AttachmentPanel panel = files.getControl("attachmentpanelap");
		// The first of the two attachments is the supplier's technical file.
		assertEquals("远景工程-技术标.pdf", panel.getAttachmentData().get(0).get("name"));
		assertEquals(2, panel.getAttachmentData().size());
	}

	@Test
	void onlineEvaluationBuildsItsSectionsFromTheOpeningWithEachSuppliersChange() throws Exception {
		FormView view = Launcher.run(JobRun.read("J29-online-eval-float-scale.json"));
		DynamicObjectCollection sections = view.getModel().getDataEntity(true).getDynamicObjectCollection("bidsectionenroll");
		assertEquals(2, sections.size());
		assertEquals("标段二 强电", sections.get(1).getString("sectionname2"));
		// Each section keeps the id of the opening section it was built from.
		assertEquals(24442L, sections.get(1).getLong("opensectionid"));
		DynamicObjectCollection second = sections.get(1).getDynamicObjectCollection("supplierentry");
		// compareTo ignores scale, so the stored tender price matches regardless of its decimals.
		assertEquals(0, new BigDecimal("226200").compareTo(second.get(1).getBigDecimal("supplier_tenderprice")));
		assertEquals("↓-4.74%", scale(sections.get(0).getDynamicObjectCollection("supplierentry"), 2411L));
		assertEquals("↑2.39%", scale(second, 2412L));
		assertEquals("↓-3.58%", scale(second, 2413L));
		JobRun.assertShown("control: supplierentry.setCellStyle([float_scale[0] color #fb2323, float_scale[1] color #1ba854])");
		// the first supplier's re-bid technical files of the second section
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("showForm: bid_supplier_file (VIEW)") && l.contains("isFromBackBid=true")
				&& l.endsWith(" pk 2495")), Log.lines().toString());
		kd.bos.form.control.AttachmentPanel panel = ((FormView) view.lastChild()).getControl("attachmentpanelap");
		assertEquals(2, panel.getAttachmentData().size());
		assertEquals("远景工程-第二轮技术标.pdf", panel.getAttachmentData().get(0).get("name"));
	}
}
