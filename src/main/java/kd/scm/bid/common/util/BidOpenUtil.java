/*
 * Fills the base-price area of a bid-opening document. setPurDetail acts only while the document
 * is not started or saved. It picks a source: an audited base-price document of the project when
 * the project enables one, otherwise the stored project itself. It then rebuilds the bottom
 * sections and entries from the source's sections and purchase entries and sets baseprice. Each
 * call clears and recreates the area, so any edits made to it in between are lost.
 */
package kd.scm.bid.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 开标单工具
 */
public class BidOpenUtil {

	/**
	 * 开标单未开始或暂存时，带出标底区（bottomsection / bottomentry）并汇总基准价 baseprice：
	 * 项目启用标底编制且有已审核的标底编制单时取标底编制单的明细（含申报金额、审定金额），
	 * 否则取立项标段的采购明细（申报、审定金额为 0）。
	 *
	 * @param appId 应用
	 * @param bidProject 招标立项
	 * @param bidOpen 开标单
	 */
	public static void setPurDetail(String appId, DynamicObject bidProject, DynamicObject bidOpen) {
		String billStatus = bidOpen.getString("billstatus");
		// Only status codes D and A pass; any other status, for example C (audited), leaves the
		// document unchanged.
		if (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus) && !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
			return;
		}
		if (bidProject == null) {
			return;
		}
		Object projectId = bidProject.getPkValue();
		DynamicObject source = null;
		boolean fromBottomMake = false;
		if (bidProject.getBoolean("bidbottommake")) {
			// Only the fields listed here are loaded, so any field added to the copy below must
			// also be added to this list.
			DynamicObject[] bottomMakes = BusinessDataServiceHelper.load(appId + "_bottom_make",
					"bidsection,bidsection.sectionname,projectentry,projectentry.purentrycontent,"
							+ "projectentry.purentryproject,projectentry.materialid,projectentry.materialdes,"
							+ "projectentry.qty,projectentry.controlamount,projectentry.controlvat,"
							+ "projectentry.ctrlamtexceptvat,projectentry.declareamount,projectentry.finalauditamount,"
							+ "projectentry.planamount,projectentry.nottaxplanamount,projectentry.listnumber,"
							+ "projectentry.listname,projectentry.resourceitem",
					new QFilter[] { new QFilter("bidproject", "=", projectId),
							new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal()) });
			if (bottomMakes.length > 0) {
				// Several audited documents may match, but only the first one returned is used;
				// when none matches, the code falls back to the project.
				source = bottomMakes[0];
				fromBottomMake = true;
			}
		}
		if (source == null) {
			source = BusinessDataServiceHelper.loadSingle(projectId, appId + "_project");
			if (source == null) {
				return;
			}
		}

		BigDecimal basePrice = BigDecimal.ZERO;
		DynamicObjectCollection bottomSections = bidOpen.getDynamicObjectCollection("bottomsection");
		// Clearing first means repeated calls never duplicate sections or entries.
		bottomSections.clear();
		for (DynamicObject section : source.getDynamicObjectCollection("bidsection")) {
			DynamicObject bottomSection = bottomSections.addNew();
			bottomSection.set("botsectionname", section.get("sectionname"));
			DynamicObjectCollection bottomEntries = bottomSection.getDynamicObjectCollection("bottomentry");
			for (DynamicObject projectEntry : section.getDynamicObjectCollection("projectentry")) {
				DynamicObject bottomEntry = bottomEntries.addNew();
				bottomEntry.set("botpurentrycontent", projectEntry.get("purentrycontent"));
				bottomEntry.set("botpurentryproject", projectEntry.get("purentryproject"));
				bottomEntry.set("botmaterialid", projectEntry.get("materialid"));
				bottomEntry.set("botmaterialdes", projectEntry.get("materialdes"));
				bottomEntry.set("botqty", projectEntry.get("qty"));
				bottomEntry.set("botcontrolamount", projectEntry.get("controlamount"));
				bottomEntry.set("botcontrolvat", projectEntry.get("controlvat"));
				bottomEntry.set("botctrlamtexceptvat", projectEntry.get("ctrlamtexceptvat"));
				bottomEntry.set("planamount", projectEntry.get("planamount"));
				bottomEntry.set("nottaxplanamount", projectEntry.get("nottaxplanamount"));
				// For example, entries audited at 100 and 250 plus one null give a baseprice of
				// 350. When the source is the project, every amount is 0 and baseprice stays 0.
				if (fromBottomMake) {
					BigDecimal finalAuditAmount = projectEntry.getBigDecimal("finalauditamount");
					bottomEntry.set("declareamount", projectEntry.get("declareamount"));
					bottomEntry.set("finalauditamount", finalAuditAmount);
					if (finalAuditAmount != null) {
						basePrice = basePrice.add(finalAuditAmount);
					}
				} else {
					bottomEntry.set("declareamount", BigDecimal.ZERO);
					bottomEntry.set("finalauditamount", BigDecimal.ZERO);
				}
				// List number, name and resource item are copied only for rebm, although the
				// base-price query loads them for every app.
				if ("rebm".equals(appId)) {
					bottomEntry.set("botlistnumber", projectEntry.get("listnumber"));
					bottomEntry.set("botlistname", projectEntry.get("listname"));
					bottomEntry.set("botresourceitem", projectEntry.get("resourceitem"));
				}
			}
		}
		// Written even when nothing was added, so an earlier base price is reset to 0.
		bidOpen.set("baseprice", basePrice);
	}
}
