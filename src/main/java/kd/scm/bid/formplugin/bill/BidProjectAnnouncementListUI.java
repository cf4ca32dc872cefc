/*
 * Drives a list of announcement bills for one bid project. The list covers both project
 * announcements ("bidproject") and winning-bid announcements ("decision"), chosen by the
 * "parentType" custom parameter. Opening the list calls the announcement service's update when
 * some bid_announcement has billstatus "L". setFilter limits rows to one project and one
 * announcement type. beforeDoOperation checks the first selected row before delete, revoke,
 * release, submit/audit and unsubmit/unaudit. Delete and revoke ask for confirmation, and
 * confirmCallBack acts only on Yes; after a release, afterDoOperation records the released status
 * and publish time through the service.
 */
package kd.scm.bid.formplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

/**
 *
 * 招标公告列表
 *
 */

public class BidProjectAnnouncementListUI extends AbstractListPlugin {

	/**
	 * Callback id for the delete confirmation; confirmCallBack switches on it to run the actual
	 * deletion.
	 */
	private static final String DELDECISIONANNOUNCEMENT = "deldecisionannouncement";//中标公告删除
	/**
	 * Used both as an operation key and as the callback id for both revoke variants, so
	 * confirmCallBack has a single revoke branch.
	 */
	private static final String REVOKEANNO_DECI = "revokeanno_deci";//中标公告撤销
	private static final String DELETEOP = "deleteop";//删除
	/**
	 * Shared by preOpenForm, revokeAnnouncement and releaseAnnouncement; every status change made
	 * by this list goes through this service.
	 */
	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
	private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();
	private final Log LOG = LogFactory.getLog(this.getClass());

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Only the id field is loaded, as a presence test: update is called when at least one
		// announcement has billstatus "L", and skipped for a null or empty result.
		DynamicObject[] announcementList =  BusinessDataServiceHelper.load("bid_announcement", "id", new QFilter[] {
				new QFilter("billstatus", "=", "L")});
		if(announcementList != null && announcementList.length > 0) {
			annocumentService.update();
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The event's filter list is changed in place, so the filters added below are applied to
		// the list query.
		List<QFilter> filters = e.getQFilters();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The list must be opened with a projectPkid custom parameter; if it is absent, the
		// toString call below throws NullPointerException.
		Object projectPkid = parameter.getCustomParam("projectPkid");
		String parentType = (String) parameter.getCustomParam("parentType");

		//根据项目id过滤公告
		filters.add(new QFilter("bidproject", "=", projectPkid.toString()));
		// '候选人'-》decision，'立项'-》bidproject
		filters.add(new QFilter("annotype", "=", parentType));
		// Newest publish date first.
		e.setOrderBy("publishdate desc");
		super.setFilter(e);
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		parameter.getCustomParam("projectPkid");
		String parentType = (String) parameter.getCustomParam("parentType");

		// The cast assumes the list was opened with a ListShowParameter. Example: a bill form id
		// "bid_project_announcement" gives appId "bid", while any id not starting with "bid" keeps
		// "rebm".
		String billFormId = ((ListShowParameter) parameter).getBillFormId() ;
		String appId = "rebm";
		if(billFormId.startsWith("bid")){
			appId = "bid";
		}
		boolean subAndAutiFlag  = false;
		// parentType must not be null. Any value other than "bidproject" checks the workflow of
		// the decision announcement entity.
		if (parentType.equals("bidproject")) {
			subAndAutiFlag  = ReWfUtil.hasEableProcess(appId+"_project_announcement") ;
		}else {
			subAndAutiFlag  = ReWfUtil.hasEableProcess(appId+"_decisionannouncement") ;
		}
		// The submitaudit button shows only when no workflow is enabled for the entity built from
		// appId.
		if(subAndAutiFlag){// 启用流程不显示提交按钮
			getView().setVisible(false,"submitaudit");
		}else{//否则显示提交按钮
			getView().setVisible(true,"submitaudit");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation key selects the check below; keys not listed pass through unchecked.
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case DELETEOP:
				ListSelectedRowCollection selectedRowColl = args.getListSelectedData();
				// Only the first selected primary key is loaded and checked, whatever the number
				// of selected rows.
				Object pkId = selectedRowColl.getPrimaryKeyValues()[0];
				DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId, FormTypeConstants.getFormConstant("announcement", this.getClass()));
				String billstatus = anno.getString("billstatus");
				// '暂存'状态才能删除
				if (!StringUtils.equals("A", billstatus)) {
					this.getView().showTipNotification(ResManager.loadKDString("非暂存状态，不能删除！", "BidProjectAnnouncementEditUI_27", "scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// The deletion itself runs in confirmCallBack under this id, and only after the
				// user answers Yes.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELDECISIONANNOUNCEMENT, this);// 中标/立项公告删除
				this.getView().showConfirm(
						ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "BidProjectAnnouncementListUI_1", "scm-bid-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
				break;
			// 撤销
			case REVOKEANNO_DECI:
			// Both revoke keys share the same checks; they differ only in the confirmation text
			// below.
			case "revokeanno":
				ListSelectedRowCollection selectedRowColl2 = args.getListSelectedData();
				Object pkId2 = selectedRowColl2.getPrimaryKeyValues()[0];
				DynamicObject anno2 = BusinessDataServiceHelper.loadSingle(pkId2, FormTypeConstants.getFormConstant("announcement", this.getClass()));
				// Revoking is allowed only when publishstatus equals the RELEASED value; the two
				// announcement types word the refusal differently.
				String annostatus = anno2.getString("publishstatus");

				Date signendtime = anno2.getDate("signendtime");
				Date nowdate = new Date();

				if (anno2.getString("annotype").equals("bidproject")) {
					if (!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), annostatus)) {
						this.getView().showTipNotification(
								ResManager.loadKDString("未发布不能执行此操作！", "BidProjectAnnouncementEditUI_13", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					} else if (signendtime != null && nowdate.compareTo(signendtime) >= 0) {
						this.getView().showTipNotification(ResManager.loadKDString("该立项的”投标报名截止时间“已过期，不允许撤销。",
								"BidProjectAnnouncementEditUI_14", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					// Any supplier enrollment entry that references this announcement blocks the
					// revoke.
					QFilter filter1 = new QFilter("announcement", "=", anno2.getPkValue());
					DynamicObject[] supplierenrollentry = BusinessDataServiceHelper.load("ten_supplierenrollentry", "announcement", new QFilter[] { filter1 });

					if (supplierenrollentry != null && supplierenrollentry.length != 0) {
						this.getView().showTipNotification(ResManager.loadKDString("已有报名供应商，不允许撤销招标公告。",
								"BidProjectAnnouncementEditUI_15", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				} else if (anno2.getString("annotype").equals("decision")) {
					if (!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), annostatus)) {
						this.getView().showTipNotification(
								ResManager.loadKDString("中标公告已经撤销，无需重复撤销。", "BidProjectAnnouncementEditUI_16", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
				// Both branches register the REVOKEANNO_DECI callback id, so the Yes answer is
				// handled identically; only the wording differs by operation key.
				if (StringUtils.equals(operateKey, REVOKEANNO_DECI)) {
					ConfirmCallBackListener revokeanno = new ConfirmCallBackListener(REVOKEANNO_DECI, this);
					this.getView().showConfirm(
							ResManager.loadKDString("撤销后供应商将无法查看中标公告，请确认是否撤销？", "BidProjectAnnouncementListUI_1", "scm-bid-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, revokeanno);
				}else {
					ConfirmCallBackListener revokeanno = new ConfirmCallBackListener(REVOKEANNO_DECI, this);
					this.getView().showConfirm(
							ResManager.loadKDString("撤销后供应商将无法查看招标公告，请确认是否撤销？", "BidProjectAnnouncementListUI_1", "scm-bid-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, revokeanno);
				}
				// The operation is cancelled even when every check passes. The revoke happens only
				// in confirmCallBack, which runs checkRevoke again first.
				args.setCancel(true);
				return;
			// 发布
			case "release":
			case "release_deci":
				// Release checks the audit and publish state in beforeDoRelease; the status change
				// itself happens after the operation, in afterDoRelease.
				beforeDoRelease(args, operateKey);
				break;
			case "audit":
			case "submit":
			case "submitaudit":
				ListSelectedRowCollection selectedRowColl3 = args.getListSelectedData();
				Object pkId3 = selectedRowColl3.getPrimaryKeyValues()[0];
				DynamicObject anno3 = BusinessDataServiceHelper.loadSingle(pkId3, FormTypeConstants.getFormConstant("announcement", this.getClass()));
				String publishstatus = anno3.getString("publishstatus");
				// A publishstatus of "L" blocks submit and audit before the checks in beforeOp
				// run.
				if (StringUtils.equals("L", publishstatus)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已发布不能执行此操作！", "BidProjectAnnouncementEditUI_26", "scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				beforeOp(args,operateKey);
				break;
			case "unsubmit":
			case "unaudit":
				ListSelectedRowCollection selectedRowColl4 = args.getListSelectedData();
				Object pkId4 = selectedRowColl4.getPrimaryKeyValues()[0];
				DynamicObject anno4 = BusinessDataServiceHelper.loadSingle(pkId4, FormTypeConstants.getFormConstant("announcement", this.getClass()));
				String publishstatus2 = anno4.getString("publishstatus");
				// Unsubmit and unaudit get only this already-published check.
				if (StringUtils.equals("L", publishstatus2)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已发布不能执行此操作！", "BidProjectAnnouncementEditUI_26", "scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 撤销前校验，不满足条件时给出提示
	 */
	protected boolean checkRevoke(){
		// Repeats the revoke-case checks, using the rows selected when the confirm box closes. It
		// returns false without a tip when nothing is selected, and true for an annotype other
		// than "bidproject" or "decision".
		ListSelectedRowCollection selectedRowColl = getSelectedRows();
		if(selectedRowColl!=null&&selectedRowColl.size()>0){
			Object pkId = selectedRowColl.getPrimaryKeyValues()[0];
			DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId, FormTypeConstants.getFormConstant("announcement", this.getClass()));

			Date signendtime = anno.getDate("signendtime");
			Date nowdate = new Date();

			if (anno.getString("annotype").equals("bidproject")) {
				if (!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), anno.getString("publishstatus"))) {
					this.getView().showTipNotification(ResManager.loadKDString("未发布不能执行此操作！", "BidProjectAnnouncementEditUI_13", "scm-bid-formplugin", new Object[0]));
					return false;
				} else if (signendtime != null && nowdate.compareTo(signendtime) >= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("该立项的”投标报名截止时间“已过期，不允许撤销。", "BidProjectAnnouncementEditUI_14", "scm-bid-formplugin", new Object[0]));
					return false;
				}
				// The filter uses the selected primary key directly, where the revoke case in
				// beforeDoOperation used the loaded bill's pk value.
				QFilter filter1 = new QFilter("announcement", "=", pkId);
				DynamicObject[] supplierenrollentry = BusinessDataServiceHelper.load("ten_supplierenrollentry", "announcement", new QFilter[] { filter1 });
				//如果已有供应商报名该公告，不允许撤销。
				if (supplierenrollentry != null && supplierenrollentry.length != 0) {
					this.getView().showTipNotification(ResManager.loadKDString("已有报名供应商，不允许撤销招标公告。", "BidProjectAnnouncementEditUI_15", "scm-bid-formplugin", new Object[0]));
					return false;
				}
			}else if (anno.getString("annotype").equals("decision")) {
				if (!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), anno.getString("publishstatus"))) {
					this.getView().showTipNotification(ResManager.loadKDString("中标公告已经撤销，无需重复撤销。", "BidProjectAnnouncementEditUI_16", "scm-bid-formplugin", new Object[0]));
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 *
	 * 提交前处理
	 */
	public void beforeOp(BeforeDoOperationEventArgs args , String operateKey){
		// Runs for submit, audit and submitaudit after the caller's "L" check, so the same first
		// selected row is loaded again here.
		ListSelectedRowCollection selectedRowColl = args.getListSelectedData();
		Object pkId = selectedRowColl.getPrimaryKeyValues()[0];
		DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId, FormTypeConstants.getFormConstant("announcement", this.getClass()));
		String annotype = anno.getString("annotype");
		if(StringUtils.equals(annotype,"decision")){
			// 定标单据id
			String dbid = anno.getString("decision");
			// The decision field is read as a string and parsed as a long; a non-numeric value
			// makes parseLong throw NumberFormatException.
			DynamicObject bidDecision = bidDecisionService.getBidDecisionSingle(Long.parseLong(dbid));
			DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
			String projectName = bidProject.getString("name");
			String billstatus = (String) bidDecision.get("billstatus");
			// A decision bill blocks the announcement when its billstatus is null, empty, "A",
			// "B", "D" or "I", and "X" blocks with the voided message. Any other value, e.g. "C",
			// passes both checks.
			if ((billstatus==null || "".equals(billstatus))
					|| "A".equals(billstatus)
					|| "B".equals(billstatus)
					|| "D".equals(billstatus)
					|| "I".equals(billstatus)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString( "%s中标公告: 定标单据未审核，不能发送中标公告。", "BidProjectAnnouncementEditUI_5", "scm-bid-formplugin", new Object[0]),projectName));
				args.setCancel(true);
				return;
			}
			if("X".equals(billstatus)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString( "%s中标公告: 定标单据已作废，不能发送中标公告。", "BidProjectAnnouncementEditUI_6", "scm-bid-formplugin", new Object[0]),projectName));
				args.setCancel(true);
				return;
			}
		}
		String publishstatus = anno.getString("publishstatus");
		// When the loaded bill is already released, only the tip is shown, and the reload and
		// deadline checks below are skipped.
		if (StringUtils.equals(publishstatus, BillStatusEnum.RELEASED.getVal())) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前公告已经发布，如需重新发布请点击撤销发布。",
							"BidProjectAnnouncementEditUI_7", "scm-bid-formplugin", new Object[0]));
		}else {
			//重新读取公告的发布状态和报名截止时间
			DynamicObject announcement = BusinessDataServiceHelper.loadSingle(
					FormTypeConstants.getFormConstant("announcement", this.getClass()),
					"publishstatus,signendtime",
					new QFilter[] { new QFilter("id", "=", pkId)});
			// Null here means no announcement with this id was found by the reload; the operation
			// is cancelled with the unapproved-project message.
			if(announcement == null){
				this.getView().showTipNotification(
						ResManager.loadKDString("招标立项单据未审批，不能发送招标公告。", "BidProjectAnnouncementEditUI_8", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return ;
			}
			String annostatus = announcement.getString("publishstatus");
			// The end time is read as a string and parsed below with the pattern yyyy-MM-dd
			// HH:mm:ss. A blank value cancels for project announcements only.
			String signEndTime = announcement.getString("signendtime");
			if (anno.getString("annotype").equals("bidproject")) {
				if(StringUtils.isEmpty(signEndTime)){
					this.getView().showTipNotification(
							ResManager.loadKDString("”报名截止时间“不能为空，请在立项调整中设置。", "BidProjectAnnouncementEditUI_9", "scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return ;
				}
				//获取招标单据投标报名截止时间信息
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					// A string that does not fit the pattern throws ParseException. It is only
					// logged, so the deadline check is skipped and the operation continues.
					Date date = format.parse(signEndTime);
					//报名截止时间早于当前时间，不允许提交
					Date date1 = new Date();
					int compareTo = date1.compareTo(date);
					// compareTo is positive only when now is after the deadline. Example: one
					// second past the deadline blocks, while exactly at the deadline compareTo is
					// 0 and passes.
					if(compareTo > 0){
						this.getView().showTipNotification(
								ResManager
										.loadKDString("”报名截止时间“早于当前时间，不允许提交。",
												"BidProjectAnnouncementEditUI_10",
												"scm-bid-formplugin",
												new Object[0]));
						args.setCancel(true);
						return ;
					}
				} catch (ParseException e) {
					LOG.error(e.getMessage(), e);
				}
			}
			// This uses the freshly reloaded publishstatus, not the one read from the first load.
			if (anno.getString("annotype").equals("bidproject") && StringUtils.equals(annostatus, BillStatusEnum.RELEASED.getVal())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已发布招标公告，不允许重复提交。",
								"BidProjectAnnouncementEditUI_11", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// Same check for decision announcements, with its own resource key but the same
			// message text.
			if (anno.getString("annotype").equals("decision") && StringUtils.equals(annostatus, BillStatusEnum.RELEASED.getVal())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已发布招标公告，不允许重复提交。",
								"BidProjectAnnouncementEditUI_12", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return ;
			}
		}
	}

	protected void beforeDoRelease(BeforeDoOperationEventArgs args , String operateKey){
		ListSelectedRowCollection selectedRowColl = args.getListSelectedData();
		Object pkId = selectedRowColl.getPrimaryKeyValues()[0];
		DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId, FormTypeConstants.getFormConstant("announcement", this.getClass()));
		// A missing bill gets the same not-audited message as a wrong status.
		if(anno == null){
			this.getView().showTipNotification(
					ResManager.loadKDString("该公告不处于审核状态，无法发布！", "BidProjectAnnouncementEditUI_25", "scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		String billstatus = anno.getString("billstatus");
		// Only billstatus "C" may be released; every other value, including null, is refused.
		if(!StringUtils.equals("C", billstatus)){
			this.getView().showTipNotification(
					ResManager.loadKDString("该公告不处于审核状态，无法发布！", "BidProjectAnnouncementEditUI_25", "scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return ;
		}
		String publishstatus = anno.getString("publishstatus");
		// An already released announcement is refused, so releasing twice does not overwrite the
		// publish time.
		if (StringUtils.equals(publishstatus, BillStatusEnum.RELEASED.getVal())) {//已经发布
			this.getView().showTipNotification(
					ResManager.loadKDString("当前公告已经发布，如需重新发布请点击撤销发布。",
							"BidProjectAnnouncementEditUI_7", "scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();

		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case "release":
			case "release_deci":
				// The status is written only after the release operation has run, and the view is
				// then refreshed to show it.
				this.afterDoRelease();
				this.getView().updateView();
				break;
			default:
				break;
		}
	}

	/**
	 * 撤销
	 */
	protected void doRevoke() {
		// Works on the selection current when the confirm box closes; with no selection it returns
		// without doing anything.
		ListSelectedRowCollection listSelectedRows = getSelectedRows();
		if (listSelectedRows != null && listSelectedRows.size() > 0) {
			Object pkId = getSelectedRows().getPrimaryKeyValues()[0];
			// Loaded before the status change so annotype can pick the success message; an
			// annotype other than the two known ones shows no message.
			DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId, FormTypeConstants.getFormConstant("announcement", this.getClass()));
			// 设置撤销后状态为暂存
			revokeAnnouncement(pkId);
			if (anno.getString("annotype").equals("bidproject")) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("撤销招标公告成功。", "BidProjectAnnouncementEditUI_19", "scm-bid-formplugin", new Object[0]));
			} else if (anno.getString("annotype").equals("decision")) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("撤销中标公告成功。", "BidProjectAnnouncementEditUI_20", "scm-bid-formplugin", new Object[0]));
			}
		} else {
			return;
		}
	}

	/**
	 * 将公告状态改回暂存
	 */
	protected void revokeAnnouncement(Object pkId) {
		// The whole status change is delegated to the service; this list does not reload or check
		// the result.
		annocumentService.changeBillStatusToA(pkId);
	}

	/**
	 * 发布后处理
	 */
	protected void afterDoRelease(){
		ListSelectedRowCollection listSelectedRows = getSelectedRows();
		if(listSelectedRows!=null&&listSelectedRows.size()>0){
			Object pkId = getSelectedRows().getPrimaryKeyValues()[0];
			// Loaded before releaseAnnouncement so annotype can choose which success message to
			// show.
			DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId, FormTypeConstants.getFormConstant("announcement", this.getClass()));
			// 设置发布后状态为已发布
		    releaseAnnouncement(pkId);
			if(anno.getString("annotype").equals("bidproject")){
				this.getView().showSuccessNotification(ResManager.loadKDString("发布招标公告成功。","BidProjectAnnouncementEditUI_17","scm-bid-formplugin",new Object[0]));
		    }else if(anno.getString("annotype").equals("decision")){
		    	this.getView().showSuccessNotification(ResManager.loadKDString("发布中标公告成功。","BidProjectAnnouncementEditUI_18","scm-bid-formplugin",new Object[0]));
		    }
            // Clears the model's changed flag after the status write.
            this.getModel().setDataChanged(false);
		}else{
			return;
		}
	}

	/**
	 *
	 * 将公告状态改为已发布，并记录发布时间
	 *
	 */
	protected void releaseAnnouncement(Object pkId) {
		// The publish time is the current time when this method runs, passed to the service
		// together with the pk.
		Date nowdate = new Date();
		annocumentService.changeBillStatusToL(pkId,nowdate);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The callback id set when the confirm box was shown selects the branch; unknown ids are
		// ignored.
		String fieldKey = messageBoxClosedEvent.getCallBackId();
		switch (fieldKey) {
			case DELDECISIONANNOUNCEMENT:
				// Only a Yes answer acts; Cancel or closing the box leaves the bill as it was.
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// 获取选中的单据数据包
		            ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
		            // 获取选中单据的id
		            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
		            // annotype chooses which entity type the delete goes through. Other annotype
		            // values delete nothing and skip the refresh.
		            DynamicObject anno = BusinessDataServiceHelper.loadSingle(primaryKeyValue, FormTypeConstants.getFormConstant("announcement", this.getClass()));

		            //判断删除招标公告还是中标公告
		            if (anno.getString("annotype").equals("bidproject")) {
		            	// 删除单据
					  	DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bid_project_announcement"), new Object[] { primaryKeyValue });
					  	// 刷新单据，重新取数
					  	this.getView().invokeOperation("refresh");
		            }else if (anno.getString("annotype").equals("decision")) {
		            	// 删除单据
					  	DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bid_decisionannouncement"), new Object[] { primaryKeyValue });
					  	// 刷新单据，重新取数
					  	this.getView().invokeOperation("refresh");
		            }
				}
				break;
			case REVOKEANNO_DECI:
				// checkRevoke is run again here because the row state may differ from the one
				// checked in beforeDoOperation.
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					//校验
					if (checkRevoke()) {
						// 撤销逻辑
						this.doRevoke();
					}
					// The view is refreshed after a Yes answer whether or not the revoke passed
					// its checks.
					this.getView().updateView();
				}
				break;
			default:
				break;
		}
	}

	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {//超链接点击
		ListSelectedRowCollection collList = ((IListView)this.getView()).getSelectedRows();
		// Selecting more than one row stops the click with a tip; an empty selection passes here
		// but skips the title branch below.
		if (!collList.isEmpty() && collList.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许多选。","BidProjectAnnouncementEditUI_21","scm-bid-formplugin",new Object[0]));
			return;
		}
		String operateKey = args.getFieldName();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String parentType = (String) parameter.getCustomParam("parentType");
		// Only a click on the annotitle field with a selected row is checked; any other field is
		// left to the default handling.
		if(StringUtils.equals("annotitle", operateKey) && !collList.isEmpty()){
			DynamicObject announcement = BusinessDataServiceHelper.loadSingle(collList.get(0).getPrimaryKeyValue() , FormTypeConstants.getFormConstant("announcement", this.getClass()));
			if(announcement != null){
				// appId is the part of entitytypeid before the first underscore. Example:
				// "bid_project_announcement" gives "bid", which is then used to build the entity
				// number for the permission check.
				String appId = announcement.getString("entitytypeid").split("_")[0];
				DynamicObject org = announcement.getDynamicObject("org");
				// -1 is passed to the permission check when the announcement has no org.
				Long orgId = -1L;
				if(org != null){
					orgId = org.getLong("id");
				}
				String entityNum = "";
				String messageTip = "";
				if (parentType.equals("bidproject")) {
					entityNum = appId+"_project_announcement";
					messageTip = ResManager.loadKDString("没有招标公告查看的功能权限", "BidProjectAnnouncementEditUI_22", "scm-bid-formplugin", new Object[0]);
				}else{
					entityNum = appId+"_decisionannouncement";
					messageTip = ResManager.loadKDString("没有中标公告查看的功能权限", "BidProjectAnnouncementEditUI_22", "scm-bid-formplugin", new Object[0]);
				}
				// 校验查看权限
				boolean hasPermission  = PermissionHepler.checkPermission("QXX0001",orgId,appId,entityNum);
				// Without the view permission, the click is cancelled and the message chosen by
				// parentType is shown.
				if(!hasPermission) {
					this.getView().showTipNotification(messageTip);
					args.setCancel(true);
					return;
				}

				if (parentType.equals("bidproject")) {
					String billstatus = announcement.getString("billstatus");
					// For a project announcement whose billstatus is "X", the list's form show
					// parameter is set to VIEW status.
					if(StringUtils.equals(billstatus, "X")){
						parameter.setStatus(OperationStatus.VIEW);
					}
				}
			}
		}
	}
}
