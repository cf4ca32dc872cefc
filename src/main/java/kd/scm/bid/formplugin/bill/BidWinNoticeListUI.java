/*
 * Manages a list of win notices for one bid decision. The bid project and decision ids come from
 * the custom parameters that opened the list. Clicking a name opens the notice bill for the
 * focused row. Guarded operations first require exactly one selected row. After the "send" or
 * "submitandaudit" operation, the selected notice is reloaded and updated. Sending checks the
 * decision and notice states, flags the decision section, marks the notice issued and saves it. It
 * may then refresh "my tender" data and send notice messages. Two helpers copy supplier rich-text
 * content between entry rows and editor controls keyed "rich" plus the supplier id.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.MyTenderUtils;
import kd.scm.bid.formplugin.bill.util.NoticeMessageUtil;
import kd.scm.bid.formplugin.bill.util.SendDecisionResultUtil;

public class BidWinNoticeListUI extends AbstractListPlugin {



	private static final String SEND_BUTTON = "send";
	private static final String RICHTEXT_TAG = "rich";
	/**
	 * Operation keys that beforeDoOperation limits to exactly one selected row.
	 * getCurrentWinNotice relies on this when it reads row 0.
	 */
	private static final String[] keys = { "delete", "submit", "unsubmit", "audit", "unaudit", "send",
			"submitandaudit" };

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink handling; only a click on the "name" column opens a form
		// here.
		args.setCancel(true);

		String fieldName = args.getFieldName();
		if ("name".equals(fieldName)) {
			// 查看中标通知书
			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setFormId(getBillFormId());
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			long decisionId = (long) this.getView().getFormShowParameter().getCustomParam("decisionId");
			billShowParameter.setCustomParam("bidDecisionId", decisionId);
			// 加载所选中标通知书的标段信息
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// Reads the focused row's id and decision section. If the row no longer exists, the
			// form still opens, but without a pk id or section id.
			DynamicObject winnotice = QueryServiceHelper.queryOne(getBillFormId(), "id,decisionsectionid",
					new QFilter[] { new QFilter("id", QCP.equals, ((IListView) this.getView()).getFocusRowPkId()) });
			if (winnotice != null) {
				billShowParameter.setCustomParam("sectionId", winnotice.getLong("decisionsectionid"));
				billShowParameter.setPkId(winnotice.getLong("id"));
			}
			this.getView().showForm(billShowParameter);
		}
	}

	protected String getBillFormId() {
		return ((IListView) this.getView()).getBillFormId();
	}

	protected String getAppId() {
		return this.getBillFormId().split("_")[0] + "_";
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Object bidproject = this.getView().getFormShowParameter().getCustomParam("bidproject");
		List<QFilter> customQFilters = e.getCustomQFilters();
		// The list shows only notices of the opener's bid project and of this list's own bill
		// form.
		customQFilters.add(new QFilter("bidproject", QCP.equals, bidproject));
		customQFilters.add(new QFilter("entitytypeid", QCP.equals, getBillFormId()));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operatekey = ((FormOperate) args.getSource()).getOperateKey();
		ListSelectedRowCollection selectedRows = getSelectedRows();
		// Operations outside the keys list are not checked for selection count.
		if (operateKeys().contains(operatekey)) {
			if (selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("不允许批量操作。","BidWinNoticeListUI_0",
						"scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			} else if (selectedRows.size() <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据。","BidWinNoticeListUI_1",
						"scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}

	protected List<String> operateKeys() {
		return Arrays.asList(keys);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (SEND_BUTTON.equals(operateKey)) {
			Object decisionId = this.getView().getFormShowParameter().getCustomParam("decisionId");
			if (decisionId == null) {
				this.getView().showTipNotification(ResManager.loadKDString("定标单已不存在，请刷新后重试。","BidWinNoticeListUI_2",
						"scm-bid-formplugin", new Object[0]));
				return;
			}
			// The decision id comes from the opener, not from the selected notice.
			DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(decisionId, getAppId() + "decision");

			DynamicObject winNotice = getCurrentWinNotice();
			if (winNotice == null) {
				this.getView().showTipNotification(ResManager.loadKDString("当前操作数据已不存在，请刷新后重试。","BidWinNoticeListUI_3",
						"scm-bid-formplugin", new Object[0]));
				return;
			}
			sendWinNotice(operateKey, bidDecision, winNotice);
		} else if ("submitandaudit".equals(operateKey)) {
			DynamicObject winNotice = getCurrentWinNotice();
			if (winNotice == null) {
				this.getView().showTipNotification(ResManager.loadKDString("当前操作数据已不存在，请刷新后重试。","BidWinNoticeListUI_3",
						"scm-bid-formplugin", new Object[0]));
				return;
			}

			// Only after a successful submit-and-audit does the notice get status "C", the value
			// sendWinNotice requires before sending.
			if (args.getOperationResult().isSuccess()) {
				winNotice.set("status", "C");
				this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。","BidWinNoticeListUI_4",
						"scm-bid-formplugin", new Object[0]));
				SaveServiceHelper.save(new DynamicObject[] { winNotice });
			}

		}
		// Refreshes the list after every operation, including ones that returned early above.
		this.getView().updateView();
	}

	protected DynamicObject getCurrentWinNotice() {
		ListSelectedRowCollection selectedRows = getSelectedRows();
		// Uses the first selected row; beforeDoOperation has already ensured there is exactly one
		// for guarded keys.
		long primaryKeyValue = (long) selectedRows.get(0).getPrimaryKeyValue();
		return BusinessDataServiceHelper.loadSingle(primaryKeyValue, getBillFormId());
	}

	protected void sendWinNotice(String operateKey, DynamicObject bidDecision, DynamicObject winNotice) {
		DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
		String projectName = bidProject.getString("name");
		String sectionName = "";
		String billstatus = (String) bidDecision.get("billstatus");
		// A missing or empty decision status, or status A, B, D or I, counts as not audited, and
		// sending is refused.
		if (billstatus == null || "".equals(billstatus) || "A".equals(billstatus) || "B".equals(billstatus)
				|| "D".equals(billstatus) || "I".equals(billstatus)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("%1$s中标通知书: 定标单据未审核，不能发送中标通知书。","BidWinNoticeListUI_5",
							"scm-bid-formplugin", new Object[0]),
					projectName));
			return;
		}

		// Status "X" marks a voided decision. Any status not listed here or above passes through
		// to the notice checks.
		if ("X".equals(billstatus)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("%1$s中标通知书: 定标单据已作废，不能发送中标通知书。","BidWinNoticeListUI_6",
							"scm-bid-formplugin", new Object[0]),
					projectName));
			return;
		}

		String wBillStatus = winNotice.getString("status");
		String issueStatus = winNotice.getString("issuestatus");

		if (!"C".equals(wBillStatus) || !"UNISSUE".equals(issueStatus)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("仅支持对已审核且未发布的数据进行发布。","BidWinNoticeListUI_7",
							"scm-bid-formplugin", new Object[0]));
			return;
		}

		DynamicObjectCollection supplierEntryColl = winNotice.getDynamicObjectCollection("supplierentry");
		String sectionId = winNotice.getString("decisionsectionid");
		DynamicObjectCollection bidSectionCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
		// Flags the matching section on the loaded decision as having had its notice sent, and
		// takes its name for the message. If no section id matches, sectionName stays empty.
		for (DynamicObject bidSectionItem : bidSectionCollection) {
			if (sectionId.equals(bidSectionItem.get("id").toString())) {
				bidSectionItem.set("issendwinnotice", 1);
				sectionName = bidSectionItem.getString("sectionname");
				break;
			}
		}

		String getAppId = winNotice.getString("entitytypeid").split("_")[0];
		SendDecisionResultUtil.updateDecisionSupEntryData(getAppId, winNotice, "sendnoticeflag", bidDecision);
		this.getView().showSuccessNotification(ResManager.loadKDString("中标通知书发送成功。","BidWinNoticeListUI_8",
				"scm-bid-formplugin", new Object[0]));
		// The issued status is saved only after the decision supplier entries have been updated.
		winNotice.set("issuestatus", "ISSUED");
		SaveServiceHelper.save(new DynamicObject[] { winNotice });

		// The "my tender" update runs only when the "enable" system parameter is on at the root
		// organisation.
		boolean enable = SystemParamHelper.getSystemParameter(getAppId, OrgUnitHelper.ROOT_ORG_ID, "enable");

		if (enable) {
// 更新 招标我的投标 数据	        
			String appid = getAppId.split("_")[0];	
    		MyTenderUtils myTenderUtils = new MyTenderUtils();
    		myTenderUtils.toUpdateMyTender(bidProject, bidDecision,sectionId,supplierEntryColl,true,appid);
		}

		//中标后发送通知消息
		NoticeMessageUtil.sendNoticeMessage(bidProject, winNotice, supplierEntryColl,
				projectName, sectionName, getAppId, this.getAppId()+"winnotice");
	}


    /**
     * Copies each saved supplier entry's editor text into its "content" field and saves the notice
     * with this bill's entity type. Rows with id 0 have not been saved yet and are skipped.
     */
    protected void setRichTextContent(DynamicObjectCollection supplierEntryColl, DynamicObject winNotice) {
    	for (DynamicObject item : supplierEntryColl) {
			if (item.getLong("id") == 0L) {
				continue;
			}
			DynamicObject supplier = item.getDynamicObject("supplier");
			String tempSupplierId = supplier.getString("id");
			RichTextEditor richText = (RichTextEditor) this.getView().getControl(RICHTEXT_TAG + tempSupplierId);
			String contentStr = richText.getText();
			item.set("content", contentStr);
		}
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(getBillFormId()), new DynamicObject[] { winNotice });
    }
    

	/**
	 * Does the reverse of setRichTextContent, filling each supplier's editor from the stored entry
	 * content; every entry needs a matching "rich"+supplier id control.
	 */
	protected void holdRichContent(DynamicObjectCollection coll) {
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject supplierEntry = coll.get(i);
			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			String richKey = RICHTEXT_TAG + supplier.get("id");
			((RichTextEditor) this.getView().getControl(richKey)).setText(supplierEntry.getString("content"));
		}
	}

}
