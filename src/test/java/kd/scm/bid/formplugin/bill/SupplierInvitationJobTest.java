/*
 * Runs the J13 shortlist files through Launcher and checks the shortlist bills saved in Store and
 * the lists, forms and controls shown in Log. The public run method reads a run file and is shared
 * with the invitation-letter and extraction tests. stored and supplierId look up saved bills and
 * their supplier rows. The tests cover the audited shortlist, the supplementary shortlist copied
 * from it, the history and enrolment views, the invitation files and the list.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J13: supplier shortlist per section, supplementary shortlist, its history and the enrolment view. */
public class SupplierInvitationJobTest {

	/**
	 * Reads a fresh copy of the named run file on each call, so a caller can edit the returned
	 * JSON without affecting other tests.
	 */
	public static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	/**
	 * Returns the first saved row of the entity with the given id, or null when none matches; the
	 * loop throws if the entity was never written, because Store.written then has no entry for it.
	 */
	static DynamicObject stored(String entity, long id) {
		for (DynamicObject row : Store.written().get(entity)) {
			if (row.getLong("id") == id) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Reads the supplier id of the row at the given position in the section's supplier entries.
	 */
	static long supplierId(DynamicObject section, int row) {
		return section.getDynamicObjectCollection("supplierentry").get(row).getDynamicObject("supplier").getLong("id");
	}

	@Test
	void shortlistOfTwoSectionsIsAuditedWithEnrolledAndAddedSuppliers() throws Exception {
		Launcher.run(run("J13-shortlist.json"));
		DynamicObject bill = stored("bid_supplierinvitation", 6001L);
		assertEquals("C", bill.getString("billstatus"));
		// The quantity 4 counts the two suppliers in each of the two sections checked below.
		assertEquals(4, bill.getInt("supplierqty"));
		DynamicObjectCollection sections = bill.getDynamicObjectCollection("bidsection");
		assertEquals(3001L, supplierId(sections.get(0), 0));
		assertEquals(3003L, supplierId(sections.get(0), 1));
		assertEquals(3002L, supplierId(sections.get(1), 0));
		assertEquals(3004L, supplierId(sections.get(1), 1));
		// The enrolled supplier is flagged as registered and keeps its contact phone; the added
		// supplier also gets a phone and a link to its statistics row.
		DynamicObject enrolled = sections.get(0).getDynamicObjectCollection("supplierentry").get(0);
		assertTrue(enrolled.getBoolean("isregister"));
		assertEquals("13800000001", enrolled.getString("contactphone"));
		DynamicObject added = sections.get(1).getDynamicObjectCollection("supplierentry").get(1);
		assertEquals("13800000004", added.getString("contactphone"));
		assertEquals(3104L, added.getDynamicObject("supplierstatistic").getLong("id"));
		DynamicObjectCollection enrolment = bill.getDynamicObjectCollection("bidenrollsection").get(0)
				.getDynamicObjectCollection("supplierenrollentry");
		// In the enrolment entries, the first supplier is marked as invited and the second is not.
		assertTrue(enrolment.get(0).getBoolean("isinvitation"));
		assertTrue(!enrolment.get(1).getBoolean("isinvitation"));
	}

	@Test
	void supplementaryShortlistCopiesTheAuditedOneAndMarksItUnderRevision() throws Exception {
		Launcher.run(run("J13-supplementary.json"));
		DynamicObject source = stored("bid_supplierinvitation", 6001L);
		// The audited source bill gets a suffix on its project name that marks it as under
		// revision.
		assertEquals("办公楼装修工程（修订中）", source.getString("listprojectname"));
		DynamicObject supplementary = null;
		// The supplementary bill is found by its source bill id; the last match wins, and with
		// none the status check below throws.
		for (DynamicObject row : Store.written().get("bid_supplierinvitation")) {
			if (row.getLong("sourcebillid") == 6001L) {
				supplementary = row;
			}
		}
		assertEquals("C", supplementary.getString("billstatus"));
		DynamicObjectCollection first = supplementary.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
		// The copied rows are not marked new, while supplier 3002, added at row 2, is.
		assertEquals(3, first.size());
		assertTrue(!first.get(0).getBoolean("isnew"));
		assertEquals(3002L, first.get(2).getDynamicObject("supplier").getLong("id"));
		assertTrue(first.get(2).getBoolean("isnew"));
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("confirm: 增补入围后") && l.contains("作废入围单")), Log.lines().toString());
	}

	@Test
	void historyListShowsTheVoidedShortlistAsFirstRound() throws Exception {
		Launcher.run(run("J13-history.json"));
		// The voided earlier shortlist shows in the history as the first round, with status XX
		// over a source status of C.
		assertTrue(Log.lines().contains("row: 6000 billno=RW-000 listprojectname=办公楼装修工程 listrounds=第一次入围 "
				+ "bidstep=SupplierInvitation sourcebillstatus=C billstatus=XX"), Log.lines().toString());
	}

	@Test
	void enrolmentViewListsRegisteredSuppliersPerSection() throws Exception {
		FormView list = Launcher.run(run("J13-enrollment.json"));
		// The enrolment form opens as the last child of the list, and its data carries each
		// section's enrolled suppliers in order.
		FormView enrol = (FormView) list.lastChild();
		DynamicObject data = enrol.getModel().getDataEntity();
		assertEquals("已截止", data.getString("status"));
		DynamicObjectCollection sections = data.getDynamicObjectCollection("entryentity");
		assertEquals("标段二", sections.get(1).getString("entrysectionname"));
		List<DynamicObject> second = sections.get(1).getDynamicObjectCollection("subentryentity");
		assertEquals(3002L, second.get(0).getDynamicObject("enrollsupplier").getLong("id"));
		assertEquals(3003L, second.get(1).getDynamicObject("enrollsupplier").getLong("id"));
		assertEquals(3103L, second.get(1).getDynamicObject("enrollsupplierstatistic").getLong("id"));
	}

	@Test
	void supplementaryShortlistNeedsAnAuditedShortlist() throws Exception {
		FormView view = Launcher.run(run("J13-unaudited.json"));
		assertTrue(Log.lines().contains("tip: 仅支持对已审核的供方入围进行增补入围。"), Log.lines().toString());
		// No child form opens and nothing is saved when the source shortlist is unaudited.
		assertNull(view.lastChild());
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void invitationFilesShowTheChosenSuppliersOwnFiles() throws Exception {
		FormView view = Launcher.run(run("J13-invitation-files.json"));
		// The panel is bound with 2 files, but only the chosen supplier's one file stays in its
		// attachment data.
		JobRun.assertShown("control: attachmentpanelap.bindData(2 files)");
		kd.bos.form.control.AttachmentPanel panel = ((FormView) view.lastChild()).getControl("attachmentpanelap");
		assertEquals(1, panel.getAttachmentData().size());
		assertEquals("南方工程-回执.pdf", panel.getAttachmentData().get(0).get("name"));
	}

	@Test
	void historyRowOpensTheEarlierShortlistWithItsFiles() throws Exception {
		FormView view = Launcher.run(run("J13-history-view.json"));
		// The history row opens its own form, and that form opens the earlier shortlist 6000,
		// which is reached as the child of the child.
		FormView earlier = (FormView) ((FormView) view.lastChild()).lastChild();
		assertEquals("bid_supplierinvitation_ls", earlier.getFormShowParameter().getFormId());
		assertEquals(6000L, earlier.getModel().getDataEntity().getLong("id"));
		assertEquals("XX", earlier.getModel().getDataEntity().getString("billstatus"));
		JobRun.assertShown("control: supplierenroll.setCollapse(false)");
		JobRun.assertShown("control: attachmentpanelap.bindData(2 files)");
	}

	@Test
	void listCountsTheEnrolledSuppliersOfAPublicBiddingOnly() throws Exception {
		Launcher.run(run("J13-invitation-list.json"));
		// Only the public bidding 6301 has an enrolled count; the invitation-only 6302 shows null,
		// and the list filter leaves out bills in status XX.
		JobRun.assertShown("list: bid_supplierinvitation [6301 RW-031 C supplierenrollqty=3 listprojectname=污水处理厂扩建"
				+ " listcurrentstep=SupplierInvitation, 6302 RW-032 C supplierenrollqty=null listprojectname=泵站设备采购（邀请）"
				+ " listcurrentstep=BidDocument] where [id is not null null, (entitytypeid = 'bid_supplierinvitation' OR"
				+ " (entitytypeid like 'bid%')), billstatus != 'XX']");
	}
}
