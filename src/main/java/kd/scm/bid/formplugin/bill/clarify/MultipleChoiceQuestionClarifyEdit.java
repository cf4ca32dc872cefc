/*
 * Runs the edit form of a multi-supplier clarification bill, keeping one or more bid sections,
 * each with its own supplier rows. When a new bill opens, it fills project, type, org and history
 * ids from the opener's custom parameters, then builds section rows from the project's bid-open
 * bill. Suppliers can be picked through the F7 lookup or the "suppliernew" operation. Both paths
 * use addSupplier, which reads the section focused in the "bidsection" grid. The list opened by
 * showBDSupplierForm returns through closedCallBack under ADD_SUPPLIER_ACTION_ID. Operation
 * checks, button states and date rules all depend on billstatus and publicstatis, and getAppId
 * prefixes every form id it queries.
 */
package kd.scm.bid.formplugin.bill.clarify;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;

/**
 * 1. beforeBindData：发起详细页默认数据
 * 2. beforeF7Select：供应商弹出过滤
 * 3. beforeDoOperation：检查评标状态，操作权限
 * 4. afterDoOperation：发送/撤销状态更新，供应商新增
 * 5. cellclick：查看澄清单据
 * 6. propertyChanged：澄清供应商录入校验，日期校验
 * 7. closeCallback：供应商处理结果
 */
public class MultipleChoiceQuestionClarifyEdit extends AbstractBillPlugIn implements CellClickListener, BeforeF7SelectListener {

	protected final QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();
	protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
	/**
	 * Links the CloseCallBack made in showBDSupplierForm to the check in closedCallBack. If the
	 * two stop matching, a supplier picked in the list is never added as a row.
	 */
	protected String ADD_SUPPLIER_ACTION_ID = "addsupplier";//供应商操作参数标识
	protected static final String BAR_SEND = "bar_send";
	protected static final String BAR_UNSUBMIT = "bar_unsubmit";
	protected static final String BAR_SAVE = "bar_save"; 

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This one listener instance is registered on both grids. cellClick tells clicks apart
		// only by field key, not by which grid raised them.
		EntryGrid entryGrid = this.getView().getControl("multiclarifyentry");
		entryGrid.addCellClickListener(this);
		entryGrid =  this.getView().getControl("supplierentry");
		entryGrid.addCellClickListener(this);
		// Routes the F7 lookup of the clarifysupplier field to beforeF7Select, which limits the
		// list to addSupplier's candidates.
		BasedataEdit clarifysupplier = this.getControl("clarifysupplier");
		clarifysupplier.addBeforeF7SelectListener(this);
	}

	/**
	 * beforeBindData:默认数据加载.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The custom parameters read below (opentype, bidproject, org, historyMap) are whatever
		// the opener put on the show parameter. Any of them can be absent.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		OperationStatus status = showParameter.getStatus();
		DynamicObject dataModel = this.getModel().getDataEntity();
		//设置澄清类型，自定义参数传入
		String openType = (String) showParameter.getCustomParam("opentype");
		
		// Only a new bill gets defaults. Both clarifytype and opentype are set from the same
		// "opentype" parameter.
		if(OperationStatus.ADDNEW.equals(status)) {
			//发起清单时，默认设置数据
			Object bidPrjoctId = showParameter.getCustomParam("bidproject");// 项目ID
			this.getModel().setValue("bidproject", bidPrjoctId);
			this.getModel().setValue("clarifytype", openType);
			this.getModel().setValue("opentype", openType);
			// The org is loaded from bos_org by the id's string form, and only when the opener
			// supplied one.
			if(showParameter.getCustomParam("org") != null) {
				DynamicObject org = BusinessDataServiceHelper.loadSingle(showParameter.getCustomParam("org").toString(),"bos_org");
				this.getModel().setValue("org", org);
			}
			// Must run after bidproject and clarifytype are set, because dealSection reads both
			// from the data entity to find the matching bid-open bill.
			this.dealSection(); //标段数据和供应商数据处理
		} else {
			// An existing bill is not rebuilt. It only gets its link captions and the first
			// section selected.
			this.addSelectQuery();
		}
		
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
		boolean checkboxfield = dataEntity.getBoolean("checkboxfield");
		// The supplier combo is filled only when checkboxfield is true and an opentype parameter
		// was passed. In edit mode the type still comes from the custom parameter, not from the
		// bill.
		if(checkboxfield && openType != null) {
			ComboEdit comboEdit = this.getView().getControl("clarifysupplier1");
			DynamicObject bidProject = dataModel.getDynamicObject("bidproject");
			questionClarifyUtil.setComboEditValuesByBidProjectId(this.getAppId(),comboEdit,bidProject,openType);
		}

		// 发起轮次清标时，判断是否传入参数，如果参数不为空，设置为默认值
		Map historyMap=null;
		// The four ids are copied only when historyMap is present and non-empty. An empty map
		// leaves the fields as loaded.
		if(showParameter.getCustomParam("historyMap") != null && (historyMap = (Map)showParameter.getCustomParam("historyMap")) != null && historyMap.size() > 0) {
			this.getModel().setValue("bidevaluationid",historyMap.get("bidevaluationid"));//评标Id
			this.getModel().setValue("supplierinvitationid",historyMap.get("supplierinvitationid"));//投标邀请ID
			this.getModel().setValue("bidpublishid",historyMap.get("bidpublishid"));
			this.getModel().setValue("bidopenid",historyMap.get("bidopenid"));
		}
		// Clears the changed flag so the defaults written above are not treated as unsaved user
		// edits.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Used for bills that already exist. It labels every supplier row and selects a starting
	 * section.
	 */
	public void addSelectQuery(){
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
		DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
		Iterator<DynamicObject> iterator = bidsections.iterator();
		while(iterator.hasNext()) {
			DynamicObject next = iterator.next();
			DynamicObjectCollection supplierentry = next.getDynamicObjectCollection("supplierentry");
			Iterator<DynamicObject> entryIter = supplierentry.iterator();
			while(entryIter.hasNext()) {
				DynamicObject supplierRow = entryIter.next();
				// Sets the localized "查看" caption on every supplier row of every section.
				// cellClick opens the linked question bill when this column is clicked.
				supplierRow.set("promblerecord",ResManager.loadKDString("查看","MultipleChoiceQuestionClarifyEdit_0","scm-bid-formplugin",new Object[0]));
			}
		}
		this.getView().updateView("supplierentry");
		//现在默认选择第一行标段
		EntryGrid entryGrid = (EntryGrid)	getControl("bidsection");
		// Selecting row 0 makes the supplier grid show the first section. At least one section row
		// is needed.
		entryGrid.selectRows(0, Boolean.TRUE);
		// When the project does not use multiple sections, the section grid is hidden and the left
		// pane of the split container is collapsed.
		boolean aBoolean = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObject("bidproject").getBoolean("enablemultisection");
		if(!aBoolean) {
			this.getView().setVisible(false,"bidsection");
			SplitContainer splitContainer=(SplitContainer)	this.getControl("sectionsplitcontainer");
			splitContainer.changeFlexStatus(SplitDirection.left,true);
		}
	}

	/**
	 * 绑定数据完成后加载模块显隐性
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Buttons are set before clarifytype editability, because lockCompoiner may enable
		// clarifytype and controlClarifyTypeCanEdit can then disable it again.
		super.afterBindData(e);
		// 控制按钮
		this.controlBtnByPortalEnable();
		this.controlClarifyTypeCanEdit();
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
		String billstatus = dataEntity.getString("billstatus");
		// Status UNCLARIFIED always shows the link and status columns and returns early. Any other
		// status shows them only when publicstatis is "S".
		if ("UNCLARIFIED".equals(billstatus)) {
                this.getView().setVisible(true, new String[]{"promblerecord", "qcbillstatus"});
                return;
            }
            String publicstatis = dataEntity.getString("publicstatis");
            if ("S".equals(publicstatis)) {
                this.getView().setVisible(true, new String[]{"promblerecord", "qcbillstatus"});
            } else {
                this.getView().setVisible(false, new String[]{"promblerecord", "qcbillstatus"});
            }
	}

	/**
	 * 根据不同的操作，跳转页面
	 */
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		OperationResult opResult = e.getOperationResult();
		// A failed operation changes nothing. A null result is handled like a success.
		if(opResult != null && !opResult.isSuccess()) {
			return;
		}
		// After sending, the form switches to VIEW and refreshes so it shows the stored state.
		if ("send".equals(operateKey)) {// 发送
			// 操作完成改为浏览态方便其他操作
			this.getView().setStatus(OperationStatus.VIEW);
			this.getView().invokeOperation("refresh");
		}
		if ("unsubmit".equals(operateKey)) {
			this.getView().setStatus(OperationStatus.EDIT);
		}
		// Shows the supplier list only when at least one candidate remains. If none remains, it
		// returns before the buttons are recomputed.
		if("suppliernew".equals(operateKey)) {
			Set<Object> ids = this.addSupplier();//获取过滤供应商
			if(ids == null || ids.size() <= 0) {
			    this.getView().showTipNotification(
                 ResManager.loadKDString("供应商存在待澄清问题，不允许发起新的质疑。","MultipleChoiceQuestionClarifyEdit_11","scm-bid-formplugin",new Object[0]));
				return;
			}
			this.showBDSupplierForm(ids);
			
		}
		// Recomputes buttons after every successful operation except the early return above, since
		// billstatus and publicstatis may have changed.
		this.controlBtnByPortalEnable();
		if("unsend".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * beforeF7Select:弹窗供应商.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Uses the same candidate set as "suppliernew". For example, if the section's tendered
		// valid suppliers are {1,2,3} and 2 is already in a row, the list is filtered to id in
		// {1,3}. An empty set cancels the lookup and shows a tip.
		Set<Object> ids = this.addSupplier();//获取过滤供应商
		if (ids != null && ids.size() > 0) {
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = new ArrayList<QFilter>();
			QFilter idFilter = new QFilter("id","in",ids);
			qFilters.add(idFilter);
			showParameter.getListFilterParameter().setQFilters(qFilters);
			// isIncludeBlack is passed only together with the id filter, and only for a non-empty
			// candidate set.
			showParameter.setCustomParam("isIncludeBlack",Boolean.TRUE);
		} else {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("供应商存在待澄清问题，不允许发起新的质疑！", "MultipleChoiceQuestionClarifyEdit_12", "scm-bid-formplugin", new Object[0]));
        }
	}

	/**
	 * 供应商弹窗过滤
	 * @return
	 */
	public String filterClarify() {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
		this.getCurSectionEntry(dataEntity);
		DynamicObject clarifytype = dataEntity.getDynamicObject("clarifytype");
		String formId = this.getAppId() + "_multiquestclarify";
		Set<String> statusSet = new HashSet<>();
		statusSet.add("UNCLARIFIED");
        statusSet.add("A");
		QFilter statusQFilter = new QFilter("billstatus", "in", statusSet);
		QFilter projectFilter = new QFilter("bidproject", "=", dataEntity.getDynamicObject("bidproject").getPkValue());
		QFilter optype = new QFilter("clarifytype", "=", clarifytype);
		BusinessDataServiceHelper.load(formId, "id,clarifysupplier", new QFilter[] { statusQFilter, projectFilter, optype });
		return "";
	}

	/**
	 * 获取当前标段可选供应商：开标单中已投标且未失效的供应商，去除已选择的供应商及存在待澄清问题的供应商。
	 * 
	 * @return 供应商ID集合
	 */
	public Set<Object> addSupplier() {
		// Builds the result in three passes: add the current section's tendered, valid suppliers
		// from the bid-open bill, minus the rows already on this bill; remove suppliers on other
		// multi-clarification bills; remove suppliers that have an UNCLARIFIED question-clarify
		// bill.
		Set<Object> ids = new HashSet<>();
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
		// 获取标段
		DynamicObject curSectionEntry = this.getCurSectionEntry(dataEntity);
		String sectionName = curSectionEntry.getString("sectionname");
		DynamicObjectCollection supplierentry = curSectionEntry.getDynamicObjectCollection("supplierentry");
		Iterator<DynamicObject> supplierIter = supplierentry.iterator();
		Set<Object> existsIds = new HashSet<>();//已经选择的供应商
		while (supplierIter.hasNext()) {
			DynamicObject supplierRow = supplierIter.next();
			try {
				if (supplierRow != null) {
					existsIds.add(supplierRow.getDynamicObject("clarifysupplier").getPkValue());
				}
			} catch (Exception e) {

			}
		}
		Object bidproject = dataEntity.getDynamicObject("bidproject").getPkValue();
		String appId = this.getAppId();
		String bidopenid = dataEntity.getString("bidopenid");
		// bidopenid is parsed as a long. A blank or non-numeric value throws NumberFormatException
		// before any query runs.
		DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bidopenid)),appId +"_bidopen");
		// 标段处理
		DynamicObjectCollection bidsections = bidevaluation.getDynamicObjectCollection("bidsection");
		Iterator<DynamicObject> bidIter = bidsections.iterator();
		while (bidIter.hasNext()) {
			DynamicObject row = bidIter.next();
			String bidOpSectionname = row.getString("sectionname");
			// A blank section name on the bid-open bill becomes the localized "标段一", the same
			// default used in the question-clarify pass below and in dealHistory.
			if(StringUtils.isBlank(bidOpSectionname)) {
				bidOpSectionname = ResManager.loadKDString("标段一","MultipleChoiceQuestionClarifyEdit_2","scm-bid-formplugin",new Object[0]);
			}
			// Only the first bid-open section whose name equals the current section is read. The
			// break after it stops the scan.
			if (!sectionName.equals(bidOpSectionname)) {
				continue;
			}
			// 【投标方】
			DynamicObjectCollection bidOpenSupplierEntry = row.getDynamicObjectCollection("supplierentry");
			Iterator<DynamicObject> iterator = bidOpenSupplierEntry.iterator();
			while (iterator.hasNext()) {
				DynamicObject supplierRow = iterator.next();
				Object pkValue = supplierRow.getDynamicObject("supplier").getPkValue();
				boolean supplier_isinvalid = supplierRow.getBoolean("supplier_isinvalid");
				boolean supplier_istender = supplierRow.getBoolean("supplier_istender");
				// A supplier is a candidate only when it tendered, is not marked invalid, and is
				// not already in this section's rows.
				if (supplier_istender && !supplier_isinvalid) {
					if (!existsIds.contains(pkValue)) {
						ids.add(pkValue);
					}
				}
			}
			break;
		}
		String clarifytype = dataEntity.getString("clarifytype");
		QFilter projectQfilter = new QFilter("bidproject", "=", bidproject);
		QFilter clarifyTypeFilter = new QFilter("clarifytype", "=", clarifytype);
        // The OR leaves out only bills whose billstatus is "A" and whose publicstatis is "S" at
        // the same time. For example, A/B or SAVED/S still match and their suppliers are removed.
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
        billStatusFilter = billStatusFilter.or(new QFilter("publicstatis", "!=", "S"));
        // 多轮清标单据
		DynamicObject[] multiquestclarify = BusinessDataServiceHelper.load(appId + "_multiquestclarify", "id,bidsection,bidsection.sectionname,bidsection.supplierentry,bidsection.supplierentry.clarifysupplier",
				new QFilter[] { projectQfilter, clarifyTypeFilter, billStatusFilter });
		if (multiquestclarify != null && multiquestclarify.length > 0)// 过滤已经在之前选择过的供应商
		{
			for (DynamicObject mult : multiquestclarify) {
				// The bills found are loaded again by primary key to read their nested section and
				// supplier entries.
				DynamicObject mulDb = BusinessDataServiceHelper.loadSingle(mult.getPkValue(), appId + "_multiquestclarify");
				DynamicObjectCollection multBids = mulDb.getDynamicObjectCollection("bidsection");
				for (DynamicObject multBid : multBids) {
					if (!multBid.getString("sectionname").equals(sectionName)) {
						continue;
					}
                    // Bills with billstatus "INVALIDXX" keep their suppliers selectable.
                    if (mulDb.getString("billstatus").equals("INVALIDXX")) {
                        continue;
                    }
					DynamicObjectCollection multSupplierEntry = multBid.getDynamicObjectCollection("supplierentry");
					for (DynamicObject row : multSupplierEntry) {
						// Supplier rows with no supplier set are skipped, so they remove nothing.
						if (row.getDynamicObject("clarifysupplier") == null) {
							continue;
						}
						Object pkValue = row.getDynamicObject("clarifysupplier").getPkValue();
						ids.remove(pkValue);
					}
				}
			}
		}

		// 获取清标-具体供应商质疑清标
		QFilter promstatus = new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue());
		DynamicObject[] latestDatas = BusinessDataServiceHelper.load(appId + "_questionclarify", "id,clarifysupplier", new QFilter[] { projectQfilter, clarifyTypeFilter, promstatus });
		if (latestDatas != null && latestDatas.length > 0) {
			for (DynamicObject row : latestDatas) {
				// 格式：供应商ID&&供应商名称&&标段名称
				String clarifysupplierName = row.getString("clarifysupplier");
				String[] target = clarifysupplierName.split("&&");
				String csectionName = "";
				if (target.length < 3) {
					csectionName = ResManager.loadKDString("标段一","MultipleChoiceQuestionClarifyEdit_2","scm-bid-formplugin",new Object[0]);
				} else {
					csectionName = target[2];
				}
				if (StringUtils.equals(csectionName, sectionName)) {
					String pkValue = clarifysupplierName.split("&&")[0];
					// The id text is looked up as a Long, so it removes only candidate keys that
					// are held as Long values.
					if (ids.contains(Long.parseLong(pkValue))) {
						ids.remove(Long.parseLong(pkValue));
					}
				}
			}
		}
		return ids;
	}
	
	/**
	 * 新增供应商，弹窗供应商列表
	 * @param pkids
	 */
	protected void showBDSupplierForm(Set<Object> pkids) {
		// The app id picks the supplier list form: "rebm" uses resm_official_supplier, and every
		// other app uses bd_supplier. entryAddSupplier makes the same choice when it loads the
		// picked row.
		String formId = null;
		String appId = this.getAppId();
		if(appId.equals("rebm")) {
			formId = "resm_official_supplier";
		} else {
			formId = "bd_supplier";
		}
		ListShowParameter para = ShowFormHelper.createShowListForm(formId, false);
		para.setShowUsed(true);
		para.setShowQuickFilter(true);
		//自定义参数，带出当前组织
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (appId.equals("rebm"))
		{
			// For "rebm", the org's primary key is passed as selectorgId, so the bill needs an org
			// set.
			para.setCustomParam("selectorgId", org.getPkValue());
			if(pkids != null && pkids.size() > 0) {
				para.setCustomParam("isIncludeBlack",Boolean.TRUE);
			}
		} else {
			//供应商分类标准
			para.setCustomParam("groupStandard", "716529547008326656");
		}
		List<QFilter> qFilters = new ArrayList<>();
		// The list shows only the candidate ids computed by addSupplier.
		qFilters.add(new QFilter("id", "in", pkids));
		para.getListFilterParameter().setQFilters(qFilters);
		CloseCallBack closeCallBack = new CloseCallBack(this,ADD_SUPPLIER_ACTION_ID);
		para.setCloseCallBack(closeCallBack);
		this.getView().showForm(para);
	}

	/**
	 * closedCallBack.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Data returned from other child forms, or a null return, is ignored here.
		if (returnData != null && ADD_SUPPLIER_ACTION_ID.equals(actionId)) {
			this.entryAddSupplier(closedCallBackEvent);	
		}
	}

	/**
	 * 分录增行供应商
	 * @param closedCallBackEvent
	 */
	public void entryAddSupplier(ClosedCallBackEvent closedCallBackEvent) {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
		DynamicObject curSectionEntry = this.getCurSectionEntry(dataEntity);
		DynamicObjectCollection supplierentry = curSectionEntry.getDynamicObjectCollection("supplierentry");
		ListSelectedRowCollection supplierList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		// The list is opened with false as the second argument of createShowListForm, and only the
		// first selected row is read.
		Object primaryKeyValue = supplierList.get(0).getPrimaryKeyValue();
		DynamicObject supplier = null;
		if(this.getAppId().equals("rebm")) {
			supplier = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "resm_official_supplier");
		} else {
			supplier = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bd_supplier");
		}
		// The row is appended to the focused section's supplier entry without a duplicate check.
		// Duplicates are kept out only by the list filter.
		DynamicObject addNew = supplierentry.addNew();
		addNew.set("clarifysupplier", supplier);
		this.getView().updateView("supplierentry");
	}

	/**
	 * 操作前校验
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// For send and unsubmit, the evaluation-status check runs first. Any non-null message
		// cancels the operation and is shown as a tip.
		if ("send".equals(operateKey) || "unsubmit".equals(operateKey)) {
			IDataModel model = this.getModel();
			DynamicObject bidProject = (DynamicObject) model.getValue("bidproject");
			Object bidprojectId = bidProject.getPkValue();
			String openType = (String) model.getValue("opentype");
			String notification = questionClarifyUtil.checkBidEvalStatusCanSendOrUnSubmmit(bidprojectId, openType, operateKey);
			if (notification != null) {
				this.getView().showTipNotification(notification);
				args.setCancel(true);
				return;
			}
			DynamicObject org = bidProject.getDynamicObject("org");
			// The org primary key is cast to Long, so a key of another type throws
			// ClassCastException.
			Long orgId = (Long) org.getPkValue();
			String appId = this.getView().getFormShowParameter().getServiceAppId();
			// This condition holds only for unsubmit. That operation also needs permission item
			// QXX0010 on the project org.
			if (!"send".equals(operateKey) && "unsubmit".equals(operateKey)) {
				boolean hasPermission = PermissionUtils.checkPermission("QXX0010", orgId, appId, FormTypeConstants.getFormConstant("multiquestclarify", this.getClass()));
				if (!hasPermission) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前用户没有质疑/澄清的撤销权限。","MultipleChoiceQuestionClarifyEdit_4","scm-bid-formplugin",new Object[0]));
					args.setCancel(true);
					return;
				}

			}
		}
		// Send, save and submit all need at least one supplier row in some section. They are also
		// blocked while the project has a _supplierinvalid bill whose billstatus is not "C".
		if("send".equals(operateKey) || "save".equals(operateKey) || "submit".equals(operateKey)) {
			if(!this.checkMulticlarifyEntry()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("待澄清问题分录不能为空。","MultipleChoiceQuestionClarifyEdit_5","scm-bid-formplugin",new Object[0]));
				args.setCancel(true);
				return;
			}
			//供应商淘汰单据校验
			DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
			Object bidprojectId = bidProject.getPkValue();
			QFilter qTaotaiPro = new QFilter("bidproject","=",bidprojectId);
			QFilter qTaotaiSta = new QFilter("billstatus","!=","C");
			boolean exists = QueryServiceHelper.exists(this.getAppId() + "_supplierinvalid", new QFilter[] { qTaotaiPro, qTaotaiSta });
			if(exists) {
				this.getView().showTipNotification(ResManager.loadKDString("存在没有审核完成的供应商淘汰单据，请及时处理！",
						"MultiQuestionClarifyOP_3","scm-bid-opplugin",new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		// Unaudit is blocked when a linked query letter exists for a letter bill, and separately
		// when publicstatis is "S". Both messages use the same resource key
		// "MultipleChoiceQuestionClarifyEdit_13".
		if ("unaudit".equals(operateKey))
		{
			Object selectedCplAcceId=this.getView().getModel().getDataEntity(true).getPkValue();
			
			boolean isletter=this.getView().getModel().getDataEntity(true).getBoolean("isletter");
			
			if(isletter)
			{
				// getQueryLetter picks the letter form by app id. A match on queryid equal to this
				// bill's primary key is enough to block.
				boolean queryid=QueryServiceHelper.exists(this.getQueryLetter(), new QFilter[]{new QFilter("queryid", "=", selectedCplAcceId)});
				if(queryid) {
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("已存在关联的质疑函，不允许反审核！",
							"MultipleChoiceQuestionClarifyEdit_13","scm-bid-formplugin",new Object[0]));
					return;
				}
			}
			String publicstatis = this.getView().getModel().getDataEntity(true).getString("publicstatis");
            if ("S".equals(publicstatis)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("处于发布状态，不允许反审核！",
                        "MultipleChoiceQuestionClarifyEdit_13", "scm-bid-formplugin", new Object[0]));
                return;
            }
		
		}
		
		
		
	}

	//校验是否存在供应商分录
	public boolean checkMulticlarifyEntry() {
		// Returns true as soon as any section has a supplier row. No sections, or only empty ones,
		// gives false.
		boolean result = false;
		DynamicObjectCollection bidsections = this.getView().getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("bidsection");
		Iterator<DynamicObject> iterator = bidsections.iterator();
		while(iterator.hasNext()) {
			DynamicObject next = iterator.next();
			DynamicObjectCollection supplierentry = next.getDynamicObjectCollection("supplierentry");
			if(supplierentry.size() > 0){
				result = true;
			}
			if(result) {
				break;
			}
		}
		return result;
	}

	/**
	 * cellClick方法
	 * 
	 * @param arg0
	 */
	public void cellClick(CellClickEvent arg0) {
		int row = arg0.getRow();
		// A negative row, such as a header click, is ignored.
		if (row < 0) {
			return;
		}
		String itemName = arg0.getFieldKey();
		if ("promblerecord".equals(itemName)) {// 查看问题清单
			// The row index is always read from supplierentry, whichever registered grid raised
			// the click.
			DynamicObject multiclarifyentry = this.getModel().getEntryRowEntity("supplierentry", row);
			BillShowParameter showParameter = new BillShowParameter();
			// Needs questclarifyid to be set on the row. The linked question-clarify bill opens
			// read-only in a new main tab.
			Object questclarifyid = multiclarifyentry.getDynamicObject("questclarifyid").getPkValue();// 单据id
			String formId = this.getAppId() + "_questionclarify";
			showParameter.setFormId(formId);
			showParameter.setPkId(questclarifyid);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the change set is examined.
		ChangeData cd = e.getChangeSet()[0];
		Object newVal = cd.getNewValue();
		Object oldVal = cd.getOldValue();
		// An unchanged non-null value is ignored. A new null value still goes on to the checks
		// below, where it is skipped.
		if (newVal != null && newVal.equals(oldVal)) {
			return;
		}
		String filedName = e.getProperty().getName();
		if (newVal != null && StringUtils.equals(filedName, "clarifysupplier")) {//清标供应商录入校验
			DynamicObject clarifysupplier = (DynamicObject) newVal;
			int index = cd.getRowIndex();
			// Row index -1 means the change is not in an entry row, so no supplier check is done.
			if (index == -1)
			{
				return;
			}
			DynamicObject dataModel = this.getModel().getDataEntity(true);
			DynamicObject bidProject = dataModel.getDynamicObject("bidproject");
			String openType = dataModel.getString("opentype");
			Boolean checkRepeatedSupplier = questionClarifyService.checkRepeatedSupplier(bidProject.getPkValue(), openType, clarifysupplier.getPkValue());
			
			
			long sourcebillid = dataModel.getLong("sourcebillid");
			// With a source bill, the service's "repeated" verdict stands only if an UNCLARIFIED
			// question-clarify bill for the same evaluation lists this supplier in
			// multiclarifyentry. Otherwise the supplier is allowed.
			if (sourcebillid != 0 && checkRepeatedSupplier) //存在来源单据时
			{
				String appId=this.getModel().getDataEntityType().getAppId();
				long bidevaluationid=dataModel.getLong("bidevaluationid");//评标单据Id
				QFilter qFilter=new QFilter("bidevaluationid","=",bidevaluationid);
				qFilter.and("multiclarifyentry.clarifysupplier", "=", clarifysupplier.getPkValue().toString());
				qFilter.and("billstatus", "=", "UNCLARIFIED");
				DynamicObjectCollection questionclarifycoll =QueryServiceHelper.query(appId+"_questionclarify", "id", qFilter.toArray());
				if (questionclarifycoll.size() == 0)
				{
					checkRepeatedSupplier = false;
				}
			}
			if(checkRepeatedSupplier) {
			    this.getView().showTipNotification(
                 ResManager.loadKDString("该供应商存在待澄清问题，不允许发起新的澄清。","MultipleChoiceQuestionClarifyEdit_7","scm-bid-formplugin",new Object[0]));
				// Clearing the field fires propertyChanged again with a null new value, and that
				// skips this branch, so the reset does not loop.
				this.getModel().setValue("clarifysupplier", null);
				return;
			}
		}
		String appId = this.getModel().getDataEntityType().getAppId();
		// The date rules apply only when the "enable" system parameter is on for the root org.
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");// 获取系统参数
		if (enable)
		{
			Boolean flag = newVal != null;
			if (flag && StringUtils.equals("clarifydeadline", filedName)) {//截至之前校验
				Date nowDate = new Date();
				// compareTo >= 0 means the deadline is not after now. For example, a deadline
				// equal to the server time gives 0 and is rejected.
				int compareTo = nowDate.compareTo((Date) newVal);
				if (compareTo >= 0) {
				    this.getView().showTipNotification(
                     ResManager.loadKDString("“澄清截止时间”必须晚于服务器当前时间。","MultipleChoiceQuestionClarifyEdit_8","scm-bid-formplugin",new Object[0]));
					this.getModel().setValue("clarifydeadline", null);
					return;
				} else {
					Date initiationtime = (Date) this.getModel().getValue("initiationtime");
					if (initiationtime != null) {
						// The deadline must also be strictly after an already entered start time.
						// An equal time gives 0 and clears the deadline.
						compareTo = initiationtime.compareTo((Date) newVal);
						if (compareTo >= 0) {
						    this.getView().showTipNotification(
                             ResManager.loadKDString("“澄清截止时间”必须晚于澄清发起时间。","MultipleChoiceQuestionClarifyEdit_9","scm-bid-formplugin",new Object[0]));
							this.getModel().setValue("clarifydeadline", null);
							return;
						}
					}
				}
			} else if (flag && StringUtils.equals("initiationtime", filedName)) {//发起澄清校验
				Date clarifydeadline = (Date) this.getModel().getValue("clarifydeadline");
				if (clarifydeadline != null) {
					// This is the same rule checked from the other side. A start time equal to or
					// after the deadline gives clarifydeadline.compareTo <= 0 and clears the start
					// time.
					int compareTo = clarifydeadline.compareTo((Date) newVal);
					if (compareTo <= 0) {
					    this.getView().showTipNotification(
                         ResManager.loadKDString("“澄清发起时间”必须早于“澄清截止时间”。","MultipleChoiceQuestionClarifyEdit_10","scm-bid-formplugin",new Object[0]));
						this.getModel().setValue("initiationtime", null);
						return;
					}
				}
			}
		}
	}

	/**
	 * 根据单据状态控制按钮显隐
	 */
	public void controlBtnByPortalEnable() {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
		String billstatus = dataEntity.getString("billstatus");
		// "submitandauti" is hidden when a workflow process is enabled for this form, and shown
		// otherwise.
		boolean subAndAutiFlag = ReWfUtil.hasEableProcess(
				this.getAppId()+"_multiquestclarify");
		if (subAndAutiFlag) {
			this.getView().setVisible(false, new String[] { "submitandauti" });
		} else {
			this.getView().setVisible(true, new String[] { "submitandauti" });
		}
		// Blank or SAVED status allows save and submit and unlocks the fields. Status "B" allows
		// unsubmit and audit. Any other status allows only unaudit, and hides audit and unaudit
		// when the status is UNCLARIFIED or publicstatis is "S".
		if (StringUtils.isBlank(billstatus) || "SAVED".equals(billstatus)) {
			this.getView().setVisible(true, "bar_save", "submit");
			this.getView().setVisible(false, "audit", "unaudit");
            this.getView().setEnable(false, "unsubmit");
            this.getView().setEnable(true, "bar_save", "submit");
            this.lockCompoiner(true);
        } else {
            if (StringUtils.equals(billstatus, "B")) {
                this.getView().setVisible(false, "bar_save");
                this.getView().setVisible(true, "submit");
                this.getView().setVisible(true, "audit", "unaudit");
                this.getView().setEnable(true, "unsubmit", "audit");
                this.getView().setEnable(false, "submit", "unaudit");
                this.lockCompoiner(false);
            } else {
                this.getView().setVisible(false, "bar_save");
                this.getView().setVisible(false, "submit");
                this.getView().setVisible(true, "audit", "unaudit");
                this.getView().setEnable(false, "submit", "unsubmit", "audit");
                this.getView().setEnable(true, "unaudit");
                String publicstatis = dataEntity.getString("publicstatis");
                if ("UNCLARIFIED".equals(billstatus) || "S".equals(publicstatis)) {
                    this.getView().setVisible(false, "audit", "unaudit");
                }
                this.lockCompoiner(false);
            }
        }
        // The send and unsend buttons appear only for status "A". publicstatis "B" offers sending,
        // and any other value shows both buttons with sending disabled.
        if (StringUtils.equals(billstatus, "A")) {
            String publicstatis = dataEntity.getString("publicstatis");
            if (StringUtils.equals("B", publicstatis)) {
                this.getView().setVisible(true, "sendpromeble");
                this.getView().setEnable(true, "sendpromeble");
                this.getView().setVisible(false, "unsend");
            } else {
                this.getView().setEnable(false, "sendpromeble");
                this.getView().setVisible(true, "sendpromeble", "unsend");
            }
        } else {
            this.getView().setVisible(false, "sendpromeble", "unsend");
        }

		// The linked evaluation is loaded on every call. An evaltype other than "MULTI" locks
		// clarifytype.
		Object bidevaluationid = this.getView().getModel().getDataEntity(true).get("bidevaluationid");
		DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(bidevaluationid,
				this.getAppId() + "_bidevaluation");
		String evaltype = bidevaluation.getString("evaltype");
		if (!"MULTI".equals(evaltype)) {
			this.getView().setEnable(false, "clarifytype");// 澄清类型
		}
		CodeRuleInfo codeRule=CodeRuleServiceHelper.getCodeRule(this.getAppId() + "_multiquestclarify", dataEntity, null);
		if(codeRule !=null) {
			Boolean isModifiable=codeRule.getIsModifiable();
			// The code rule can only lock billno, never unlock it. It runs after lockCompoiner, so
			// its lock wins over lockCompoiner(true).
			if(!isModifiable) {
	            this.getView().setEnable(isModifiable, "billno");
			}
		}
	}

	public void lockCompoiner(boolean flag) {
		// Locks or unlocks the header fields, both grids, two toolbar items and billno together,
		// with one flag.
		this.getView().setEnable(flag, new String[] { "clarifytheme", "clarifydeadline", "initiationtime", "creator", "clarifytype","isletter" });// 控制控件锁定
        // 分录
        this.getView().setEnable(flag, new String[] { "bidsection", "supplierentry" });

        // 工具栏按钮及单据编号
        this.getView().setEnable(flag, new String[] { "advconbaritemap4", "advconbaritemap5", "billno", "clarifytype" });
    }

	/**
	 * 澄清类型是否可编辑
	 */
	public void controlClarifyTypeCanEdit() {
		DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
		// The project is loaded again from the app's _project form to read bidopentype and
		// doctype.
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), this.getAppId() + "_project");
		String bidopentype = bidProject.getString("bidopentype");// 开标方式
		// 非联合开标时，澄清类型不可编辑
		if (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidopentype)) {
			this.getView().setEnable(false, new String[] { "clarifytype" });
		}
		// 商务标时固定澄清类型
		String docType = bidProject.getString("doctype");
		// A business doc type forces clarifytype to the doc type's value and locks it, whatever
		// the opener passed.
		if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
			this.getModel().setValue("clarifytype", docType);
			this.getView().setEnable(false, new String[] { "clarifytype" });
		}
	}

	/**
	 * 处理标段供应商
	 */
	public void dealSection() {
		// Section rows are built only for a blank or SAVED bill. Any other status just selects and
		// collapses.
		String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
		if (StringUtils.isBlank(billstatus) || "SAVED".equals(billstatus)) {
			DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
			String openType = dataEntity.getString("clarifytype");
			DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
			QFilter openTypeFilter = new QFilter("openType", "=", openType);
			// Bid-open bills with billstatus X, XX or J are skipped. The rest are matched on
			// project and on openType equal to this bill's clarifytype.
			QFilter enableFilter = new QFilter("billstatus", "not in", new String[]{"X", "XX","J"});
			String formConstant = this.getAppId() + "_" + "bidopen";
			DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(formConstant,
					"id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.supplier_istender,supplierentry.supplier_isinvalid",
					new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), openTypeFilter, enableFilter });
			DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
			DynamicObjectCollection opSection = bidOpen.getDynamicObjectCollection("bidsection");
			int size = 0;
			for (DynamicObject sectionRow : opSection) {
				String sectionname = sectionRow.getString("sectionname");
				// Adds one section row per bid-open section, copying only the name. Supplier rows
				// are added later through the lookup or the supplier list.
				DynamicObject bidRow = bidsections.addNew();
				bidRow.set("sectionname", sectionname);
				size++;
			}
			// With exactly one section, the grid is selected, hidden and the pane collapsed, so
			// the user works only in the supplier grid.
			if (bidsections.size() == 1) {
				EntryGrid entryGrid = (EntryGrid) getControl("bidsection");
				entryGrid.selectRows(0, Boolean.TRUE);
				this.getView().setVisible(false, new String[] { "bidsection" });
				SplitContainer splitRollContainer = (SplitContainer) getControl("sectionsplitcontainer");
				splitRollContainer.changeFlexStatus(SplitDirection.left, true);

			}
			this.getView().updateView("bidsection");
		} else {
			EntryGrid entryGrid = (EntryGrid) getControl("bidsection");
			entryGrid.selectRows(0, Boolean.TRUE);
			SplitContainer splitContainer = (SplitContainer) getControl("sectionsplitcontainer");
			splitContainer.changeFlexStatus(SplitDirection.left, true);
		}
	}
	
	/**
	 * 处理历史供应商数据
	 */
	public void dealHistory() {
		// Moves flat multiclarifyentry rows into the section and supplier structure. It runs only
		// when flat rows exist and no section rows exist yet.
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
		DynamicObjectCollection multiclarifyentry = dataEntity.getDynamicObjectCollection("multiclarifyentry");
		if(multiclarifyentry == null || multiclarifyentry.size() <= 0) {
			return;
		}
		DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
		if(bidsections.size() > 0) {
			return;
		}
		Map<String,DynamicObject> oldData = new HashMap<>();
		Iterator<DynamicObject> iterator = multiclarifyentry.iterator();
		while(iterator.hasNext()) {
			DynamicObject row = iterator.next();
			// Old rows are keyed by their clarifysupplier1 text. When two rows share a key, the
			// later one wins.
			String clarifysupplier = row.getString("clarifysupplier1");
			oldData.put(clarifysupplier, row);
		}
		
		String openType = dataEntity.getString("clarifytype");
		DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
		QFilter openTypeFilter = new QFilter("openType", "=", openType);
		QFilter enableFilter = new QFilter("billstatus", "not in", new String[]{"X", "XX","J"});
		String formConstant = this.getAppId() + "_" + "bidopen";
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(formConstant,
				"id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.supplier_istender,supplierentry.supplier_isinvalid",
				new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), openTypeFilter, enableFilter });
		DynamicObjectCollection opSection = bidOpen.getDynamicObjectCollection("bidsection");
		
		boolean aBoolean = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObject("bidproject").getBoolean("enablemultisection");
		for (DynamicObject opSectionRow : opSection) {
			String sectionname = opSectionRow.getString("sectionname");
			if(StringUtils.isBlank(sectionname)) {
				sectionname = ResManager.loadKDString("标段一","MultipleChoiceQuestionClarifyEdit_2","scm-bid-formplugin",new Object[0]);
			}
			DynamicObject newSectionRow = bidsections.addNew();
			newSectionRow.set("sectionname", sectionname);
			// In single-section projects the key uses an empty section name. For example, supplier
			// 1001 named Name gives "1001&&Name&&".
			if(!aBoolean) {
				sectionname = "";
			}
			DynamicObjectCollection suppliereEntryColl = opSectionRow.getDynamicObjectCollection("supplierentry");
			for (DynamicObject supplierentry : suppliereEntryColl) {
				Boolean istender = supplierentry.getBoolean("supplier_istender");
				Boolean isinvalid = supplierentry.getBoolean("supplier_isinvalid");
				// Only tendered, valid suppliers that have a matching old row become supplier
				// rows. Suppliers without a matching row are left out.
				if (istender && !isinvalid) {
					DynamicObject supplier = supplierentry.getDynamicObject("supplier");
					if(supplier == null) {
						continue;
					}
					String supplierName = supplier.getString("name");
					String supplierId = supplier.getPkValue().toString();
					String key = supplierId+"&&"+supplierName+"&&"+sectionname;//历史供应商分录key
					DynamicObject oldDataRow = oldData.get(key);
					if(oldDataRow != null) {
						DynamicObjectCollection newSupplierEntry = newSectionRow.getDynamicObjectCollection("supplierentry");
						DynamicObject newSupplierRow = newSupplierEntry.addNew();
						newSupplierRow.set("clarifysupplier",supplier);
						newSupplierRow.set("questiondescription",oldDataRow.getString("questiondescription1"));
						newSupplierRow.set("resubmisstenders",oldDataRow.get("resubmisstenders1"));
						DynamicObjectCollection newAttachFiles = newSupplierRow.getDynamicObjectCollection("multiclarifyattach");
						DynamicObjectCollection oldAttachFiles = oldDataRow.getDynamicObjectCollection("multiclarifyattach");
						// Each attachment is copied as a new row that points to the same
						// fbasedataid object.
						oldAttachFiles.stream().forEach(item->{
							DynamicObject inviteAttach = newAttachFiles.addNew();
							inviteAttach.set("fbasedataid",item.getDynamicObject("fbasedataid"));
						});
						// The backed-up question-clarify id is copied only when present, so
						// cellClick can open it later.
						Object questclarifyid = oldDataRow.get("questclarifyidbak");
						if(questclarifyid != null) {
							newSupplierRow.set("questclarifyid",oldDataRow.get("questclarifyidbak"));
						}
					}
				}
			}
		}
		// Selects the first section and, for single-section projects, hides the grid as
		// addSelectQuery does. Both grids are then refreshed.
		EntryGrid entryGrid = (EntryGrid)	getControl("bidsection");
		entryGrid.selectRows(0, Boolean.TRUE);
		if(!aBoolean) {
			this.getView().setVisible(false,"bidsection");
			SplitContainer splitContainer=(SplitContainer)	this.getControl("sectionsplitcontainer");
			splitContainer.changeFlexStatus(SplitDirection.left,true);
		}
		this.getView().updateView("bidsection");
		this.getView().updateView("supplierentry");
	}

	public String getAppId() {
		// Every form id in this class is built from this value. For example, "bid" gives
		// "bid_multiquestclarify" and "bid_bidopen".
		String appName = this.getView().getFormShowParameter().getServiceAppId();
		return appName;
	}


	/**
	 * Required by CellClickListener. Double-clicks are ignored.
	 */
	public void cellDoubleClick(CellClickEvent arg0) {

	}

	/**
	 * 获取当前标段的拆分行
	 * @param dataEntity
	 * @return
	 */
	protected DynamicObject getCurSectionEntry(DynamicObject dataEntity) {
		//获取标段分录Grid
		EntryGrid grid = (EntryGrid) getControl("bidsection");
		//获取标段分录数据列表
		DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
		//当只存在一行时
		if(sectionEntry.size() == 1) {
			// A single section row is returned without reading the grid focus.
			return sectionEntry.get(0);
		}
		//获取当前选中行索引编号
		int focusRow = grid.getEntryState().getFocusRow();
		//未选中时取第一行
		if(focusRow <= 0) {
			// A focus of -1 (no row focused) becomes row 0. An empty section entry makes get(0)
			// throw.
			focusRow = 0;
		}
		return sectionEntry.get(focusRow);
	}

	public String getQueryLetter()
	{
		// "bid" uses bid_query_letters, and every other app id uses rebm_query_letters_inh.
		if (this.getAppId().equals("bid"))
		{
			return "bid_query_letters";
		}
		else
		{
			return "rebm_query_letters_inh";
		}
	}

	public void printClassInfo() {

	}
}
