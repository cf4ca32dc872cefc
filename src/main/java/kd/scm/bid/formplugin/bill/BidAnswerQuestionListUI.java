/*
 * Runs the bid Q&A (答疑) bill list: it refreshes answer statuses when the plugin starts, turns
 * clicks on three hyperlink columns into opening the related record list, the record editor or the
 * project process view, and guards the "edit" and "complete" operations. Edit is checked for
 * permission, single selection and bill status in beforeDoOperation. The record editor then opens
 * in afterDoOperation. Completion goes through several checks and, when the bill is not yet ended,
 * a confirm dialog. The dialog shares the page-cache key "agreeComplete" with confirmCallBack,
 * which re-invokes "complete". Forms opened here carry a close callback, and closedCallBack
 * refreshes the list.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * @Description 答疑列表界面
 * 
 */
public class BidAnswerQuestionListUI extends AbstractListPlugin {

    /**
     * Service instance kept per plugin; this class only uses it for the status update in
     * initialize.
     */
    protected IBidAnswerQuestionService service = new BidAnswerQuestionServiceImpl();

    @Override
    public void initialize() {
        // The status update runs every time the list plugin is initialized, after the base
        // initialization.
        super.initialize();
        //更新：答疑状态
        service.updateAnswerStatus();
    }

    /**
     * 方法描述： 获取应用id
     * 
     * @return: 应用id
     */
    private String getAppId() {
        // Reads the app id from the entity type of the list control "billlistap"; the cast assumes
        // that control lists a bill entity.
        BillList view = this.getView().getControl("billlistap");
        return ((BillEntityType) view.getEntityType()).getAppId();
    }
    
    /**
     * 列表点击监听
     */
    @Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
    	super.billListHyperLinkClick(args);
		
    	// Callback id is the app id plus "_answerquestion"; closedCallBack does not inspect the
    	// id, so any form closed with it refreshes the list.
    	CloseCallBack back = new CloseCallBack(this, getAppId() + "_" + "answerquestion");
		// Count column: cancels the default link action, checks the view permission on the record
		// form, then opens the record list for the clicked row's project.
		if ("answerquestioncount".equals(args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			// Permission is checked against the request's org unless the list has selected main
			// orgs, in which case the first one is used, e.g. selected [A, B] checks A.
			Long orgID = RequestContext.get().getOrgId();
			List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
			if (!(orgIds == null || orgIds.size() == 0)) {
				orgID = orgIds.get(0);
			}
			// 取分录业务操作权限的主业务组织（对用户有权限的）查看权限
			HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
					getAppId(), getAppId() + "_" + "answerquestion_reco",
					"47150e89000000ac");
			List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();

			// Passes when the user holds the permission in all orgs or in the chosen org;
			// otherwise a formatted "no view permission" message is shown and nothing opens.
			if (!(allPermOrgs.hasAllOrgPerm() || hasPermOrgs.contains(orgID))) {
				this.getView()
						.showMessage(String.format(ResManager.loadKDString("无%1$s%2$s", "BidAnswerQuestionListUI_17", "scm-bid-formplugin", new Object[0]),
								ResManager.loadKDString("答疑记录", "BidAnswerQuestionListUI_16", "scm-bid-formplugin", new Object[0]),
								ResManager.loadKDString("查看权，请联系管理员", "BidAnswerQuestionListUI_18", "scm-bid-formplugin", new Object[0])));
				return;
			}
			
			// Loads the clicked answer bill only to read its project id.
			ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
	        DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
	                    FormTypeConstants.getFormConstant("answerquestion", this.getClass()));
	        Long bidProjectId = bidAnswer.getLong("bidproject.id");
			
	        ListShowParameter listShowParameter = new ListShowParameter();
			// The project id is sent both as custom parameter "bidProjectId" and as a list filter
			// on bidproject.id, so the opened list shows only that project's records.
			listShowParameter.setCustomParam("bidProjectId", bidProjectId);
			listShowParameter.setBillFormId(getOpenFormId("answerquestion_reco"));
			
			//附加过滤条件：bidproject.id = 标段id
			QFilter bidProjectIdFilter = new QFilter("bidproject.id","=",bidProjectId);
			listShowParameter.getListFilterParameter().setFilter(bidProjectIdFilter);
			
			OpenStyle openStyle = listShowParameter.getOpenStyle();
			openStyle.setShowType(ShowType.MainNewTabPage);
			// 设置窗体页面标识
			
			listShowParameter.setCloseCallBack(back);
	        this.getView().showForm(listShowParameter);
   
		}
		
    	// Project-name column: checks the modify permission on the record form, rejects completed
    	// or voided bills, then opens a saved record or a new one.
    	if ("bidproject_name".equals(args.getHyperLinkClickEvent().getFieldName())) {
			// Cancelling here, before any check, means both status branches below also stop the
			// default link action.
			args.setCancel(true);

			Long orgID = RequestContext.get().getOrgId();
			List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
			if (!(orgIds == null || orgIds.size() == 0)) {
				orgID = orgIds.get(0);
			}
			// 取分录业务操作权限的主业务组织（对用户有权限的）修改权限
			HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
	                getAppId(), getAppId() + "_" + "answerquestion_reco",
	                        "4715a0df000000ac");
			if (!(allPermOrgs.hasAllOrgPerm() || allPermOrgs.getHasPermOrgs().contains(orgID))) {
				this.getView().showMessage(ResManager.loadKDString("无\"答疑记录\"修改权，请联系管理员", "BidAnswerQuestionListUI_1", "scm-bid-formplugin", new Object[0]));
				return;
			}

			ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
	        DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
	                FormTypeConstants.getFormConstant("answerquestion", this.getClass()));
	        
	        //校验单据状态
	        String billstatus = bidAnswer.getString("billstatus");
	        // A completed bill shows its project bill number in the tip; a voided bill shows a
	        // fixed message.
	        if(BillStatusEnum.COMPLETE.getVal().equals(billstatus)) {
	        	this.getView().showTipNotification(
	        			String.format(ResManager.loadKDString("%s：不能对已完成的记录进行答疑。", "BidAnswerQuestionListUI_2", "scm-bid-formplugin",new Object[0]),bidAnswer.getString("bidproject.billno")));
	        	args.setCancel(true);
	        	return;
	        }else if (BillStatusEnum.INVALID.getVal().equals(billstatus)) {
	        	this.getView().showTipNotification(ResManager.loadKDString("不能对已作废的记录进行答疑。", "BidAnswerQuestionListUI_3", "scm-bid-formplugin",new Object[0]));
	        	return;
	        }
	        
	        //获取标段id
			Long bidProjectId = bidAnswer.getLong("bidproject.id");

			//构建过滤：标段id= 当前的标段id and 单据状态= 暂存
			QFilter bidProjectIdFilter = new QFilter("bidproject", "=", bidProjectId);
			// Only records still in the saved (暂存) status qualify to be reopened.
			QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getVal());
			
			//查询答疑记录 (answerquestion_reco)
			DynamicObject[] recoArr = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()),
					 "id,bidproject.id,bidanswerquestiontheme,answerpeopleld,answerquestiontime,createtime", new QFilter[]{bidProjectIdFilter, billStatusFilter});
			
			Map<String,Object> recoEditMap = new HashMap<>();
			recoEditMap.put("formId", getOpenFormId("answerquestion_reco"));
			
			//有暂存的答疑记录时打开最新一条，否则新增
			FormShowParameter recoEditPara = null;
			// With at least one saved record the latest is opened by pkId; with none, a blank
			// record form opens in add-new mode.
			if (recoArr != null && recoArr.length > 0) {
				//获取系统创建时间最晚的答疑记录
				DynamicObject lastObject = getLastReco(recoArr);
				// The primary key is passed as a string under "pkId".
				recoEditMap.put("pkId",  String.valueOf(lastObject.getPkValue()));
				
				recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
			} else {
				recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
				
				OperationStatus recoEditStatus = OperationStatus.ADDNEW;
				recoEditPara.setStatus(recoEditStatus);
				// The new record form receives the project id as custom parameter "bidproject".
				recoEditPara.setCustomParam("bidproject", bidProjectId);

			}
			
			OpenStyle openStyle = recoEditPara.getOpenStyle();
			openStyle.setShowType(ShowType.MainNewTabPage);
			
			// 设置窗体页面标识
			recoEditPara.setCloseCallBack(back);
			this.getView().showForm(recoEditPara);
		}
		
    	
    	// Current-step column: opens the project process form modally in view mode for the answer
    	// bill's project.
    	if (StringUtils.equals("bidproject_currentstep", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // Reads the primary key of the answer bill's "bidproject" reference rather than the
            // "bidproject.id" property used in the other branches.
            Object bidProjectId = BusinessDataServiceHelper
                    .loadSingle(sr.getPrimaryKeyValue(),
                            FormTypeConstants.getFormConstant("answerquestion", this.getClass()))
                    .getDynamicObject("bidproject").getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", bidProjectId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            
            this.getView().showForm(showParameter);
        }
	}
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        // 答疑编辑
        if ("edit".equals(operate.getOperateKey())) {
        	Long orgID = RequestContext.get().getOrgId();
			List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
			if (!(orgIds == null || orgIds.size() == 0)) {
				orgID = orgIds.get(0);
			}
			// 取分录业务操作权限的主业务组织（对用户有权限的）修改权限
			HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
					getAppId(), getAppId() + "_" + "answerquestion_reco",
					"4715a0df000000ac");
			if (!(allPermOrgs.hasAllOrgPerm() || allPermOrgs.getHasPermOrgs().contains(orgID))) {
				this.getView().showMessage(ResManager.loadKDString("无\"答疑记录\"修改权，请联系管理员！", "BidAnswerQuestionListUI_4", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
			// More than one selected row cancels the operation, so afterDoOperation can take row
			// 0.
			if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许对多条记录进行编辑。", "BidAnswerQuestionListUI_5", "scm-bid-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }

			// A null selection falls back to id 0 for the load.
			Object id = listSelectedRowCollection != null ? listSelectedRowCollection.get(0).getPrimaryKeyValue()
					: Long.valueOf(0L);
			DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(id,
			            FormTypeConstants.getFormConstant("answerquestion", this.getClass()));
	        
	        //校验单据状态
	        String billstatus = bidAnswer.getString("billstatus");
	        if(BillStatusEnum.COMPLETE.getVal().equals(billstatus)) {
	        	this.getView().showTipNotification(
	        			String.format(ResManager.loadKDString("%s：不能对已完成的记录进行答疑。", "BidAnswerQuestionListUI_2", "scm-bid-formplugin",new Object[0]),bidAnswer.getString("bidproject.billno")));
	        	args.setCancel(true);
	        	return;
	        }else if (BillStatusEnum.INVALID.getVal().equals(billstatus)) {
	        	this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：不能对已作废的记录进行答疑。", "BidAnswerQuestionListUI_6", "scm-bid-formplugin",new Object[0]),bidAnswer.getString("bidproject.billno")));
	        	args.setCancel(true);
	        	return;
	        }
            
        }
        // 确认完成
        if (StringUtils.equals(operate.getOperateKey(), "complete")) {
            if (operate.getListSelectedData().size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("不允许批量确认完成。", "BidAnswerQuestionListUI_7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The primary key is cast to Long, so the list's key values must be Long.
            Long id = listSelectedRowCollection != null ? (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue() : 0;
			BillList list = this.getView().getControl("billlistap");
			DynamicObject data = BusinessDataServiceHelper.loadSingle(id,
					EntityMetadataCache.getDataEntityType(list.getBillFormId()));
			String billstatus = data.getString("billstatus");
			// 单据状态若为“已完成”提示“单据编号: 答疑已完成，请勿重复确认完成。”
			if (billstatus.equals(BillStatusEnum.COMPLETE.getVal())) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%s: 答疑已完成，请勿重复确认完成。", "BidAnswerQuestionListUI_8", "scm-bid-formplugin", new Object[0]),
								data.getString("billno")));
				args.setCancel(true);
				return;
			}
			Date nowDate = new Date();
			Date answerquestiondeadline = (Date) data.get("answerquestiondeadline");
			// The "enable" system parameter is read for the root org, not for the bill's org.
			boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
			// 当前时间小于“答疑截止时间”时，若“enable”启用了，不能确认完成，提示“尚未到“答疑截止时间”，如需确认完成请在立项上调整“答疑截止时间”。”。
			if (enable && answerquestiondeadline != null && nowDate.compareTo(answerquestiondeadline) < 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("尚未到“答疑截止时间”，如需确认完成请在立项上调整“答疑截止时间”。", "BidAnswerQuestionListUI_9", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// isEnd stays true only when the bill status is ENDED; isAudit turns false if any
			// record of the project is not AUDITED.
			boolean isEnd = true;
			boolean isAudit = true;
			// isEnd标识答疑流程状态是否为已结束
			if (!billstatus.equals(BillStatusEnum.ENDED.getVal())) {
				isEnd = false;
			}
			DynamicObject project = data.getDynamicObject("bidproject");
			Long projectId = project.getLong("id");
			// 当前答疑记录关联的标段下所有答疑记录明细都是已审核状态，若没有，则弹出异常提示“单据编号:只有答疑记录全部审批才能确认完成。”
			QFilter qFilter = new QFilter("bidproject", "=", projectId);
			DynamicObjectCollection colls = QueryServiceHelper.query(
					FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()), "id,billstatus",
					new QFilter[] { qFilter });
			// A project with no records leaves isAudit true, so completion is not blocked by this
			// loop.
			for (DynamicObject temp : colls) {
				String status = temp.getString("billstatus");
				if (!StringUtils.equals(status, BillStatusEnum.AUDITED.getVal())) {
					isAudit = false;
				}
			}
			if(!isAudit) {
				args.setCancel(true);
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("%s: 只有答疑记录全部审批才能确认完成。", "BidAnswerQuestionListUI_10", "scm-bid-formplugin", new Object[0]),
						data.getString("billno")));
				return;
			}
			// 弹出提示框，提示“答疑还未截止请确认是否完成？”
			if (!isEnd) {
				String agreeOrNot = getPageCache().get("agreeComplete");
				if (agreeOrNot == null) {
					args.setCancel(true);
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("answer", this);
					this.getView().showConfirm(ResManager.loadKDString("答疑还未截止请确认是否完成？", "BidAnswerQuestionListUI_11", "scm-bid-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
				} else {
					getPageCache().put("agreeComplete", null);
				}
			}
		}
    }
    
    @Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String id = messageBoxClosedEvent.getCallBackId();
		// "answer" matches the listener id created in beforeDoOperation.
		if (StringUtils.equals(id, "answer")) {
			// 点选“是”时记录确认标记并重新执行确认完成操作，否则清除确认标记
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// The flag must be stored before invokeOperation, because the re-run
				// beforeDoOperation reads it.
				getPageCache().put("agreeComplete", "yes");
				this.getView().invokeOperation("complete");
			} else {
				// Any other button clears the flag, so the operation stays cancelled.
				getPageCache().put("agreeComplete", null);
			}
		}
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // The selection is read again to find which bill the finished edit applies to.
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
     // 关闭答疑记录页面后回调刷新列表
		CloseCallBack back = new CloseCallBack(this, FormTypeConstants.getFormConstant("answerquestion", this.getClass()));

		// Mirrors the project-name link: opens the latest saved record of the project, or a new
		// record if none is saved.
		if ("edit".equals(key)) {
			// Takes the first selected row, relying on beforeDoOperation having rejected multiple
			// selections.
			Object id = listSelectedRowCollection.get(0).getPrimaryKeyValue();
            DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(id,
                            FormTypeConstants.getFormConstant("answerquestion", this.getClass()));
			
			//获取标段id
			Long bidProjectId = bidAnswer.getLong("bidproject.id");
			
			//构建过滤：标段id= 当前的标段id and 单据状态= 暂存
			QFilter bidProjectIdFilter = new QFilter("bidproject","=",bidProjectId);
			QFilter billStatusFilter = new QFilter("billstatus","=",BillStatusEnum.SAVE.getVal());
			
			//查询答疑记录 (answerquestion_reco)
			DynamicObject[] recoArr = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()),
					 "id,bidproject.id,bidanswerquestiontheme,answerpeopleld,answerquestiontime,createtime", new QFilter[]{bidProjectIdFilter, billStatusFilter});
			
			Map<String,Object> recoEditMap = new HashMap<>();
			recoEditMap.put("formId", getOpenFormId("answerquestion_reco"));
			
			//有暂存的答疑记录时打开最新一条，否则新增
			FormShowParameter recoEditPara = null;
			if (recoArr != null && recoArr.length > 0) {
				//获取系统创建时间最晚的答疑记录
				DynamicObject lastObject = getLastReco(recoArr);
				recoEditMap.put("pkId",  String.valueOf(lastObject.getPkValue()));
				
				recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
			} else {
				recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
				
				OperationStatus recoEditStatus = OperationStatus.ADDNEW;
				recoEditPara.setStatus(recoEditStatus);
				recoEditPara.setCustomParam("bidproject", bidProjectId);

			}
			
			OpenStyle openStyle = recoEditPara.getOpenStyle();
			openStyle.setShowType(ShowType.MainNewTabPage);
			
			// 设置窗体页面标识
			recoEditPara.setCloseCallBack(back);
			this.getView().showForm(recoEditPara);
		}else if (StringUtils.equals(key, "complete")) {
			// The success notice and list refresh happen only when at least one primary key
			// completed successfully.
			if (afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().size() > 0) {
				this.getView().showSuccessNotification(ResManager.loadKDString("确认完成成功。", "BidAnswerQuestionListUI_12", "scm-bid-formplugin", new Object[0]));
				this.getView().invokeOperation("refresh");
			}
			
		} 
	}
    
    /**
     * Returns the element with the latest createtime by linear scan. With the strict greater-than
     * test ties keep the earlier element: createtimes [10:00, 12:00, 12:00] return index 1.
     * Callers pass a non-empty array, and each createtime must be non-null. The scan starts at
     * index 0, which only compares the first element with itself.
     */
    private DynamicObject getLastReco(DynamicObject[] recoArr) {
    	DynamicObject lastObject = recoArr[0];
    	for (int i = 0 ; i < recoArr.length ; i++) {
    		if (recoArr[i].getDate("createtime").compareTo(lastObject.getDate("createtime")) > 0) {
    			lastObject = recoArr[i];
    		}
    	}
    	return lastObject;
	}
    
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Refreshes the list for every closed callback regardless of which form closed.
		BillList billList = this.getView().getControl("billlistap");
		billList.refresh();
	}

    /**
     * Maps a short form type to the form id to open; any type other than the two listed returns
     * null.
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "answerquestion_reco":
                return "bid_answerquestion_reco";
            case "projectprocess":
                return "bid_projectprocess";
            default:
                return null;
        }
    }

}
