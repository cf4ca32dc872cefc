/*
 * Implements a list plugin for bid-opening bills. It checks toolbar operations against the
 * selected row, filters the list in normal or history mode, sends hyperlink clicks to related
 * forms, and replaces each row's "billno" value with a count of distinct tendering suppliers.
 * Submitting is a two-stage check: beforeItemClick validates the evaluation experts, then
 * beforeDoOperation validates sections and supplier files. Each confirmation dialog answered Yes
 * stores a flag in the page cache and re-invokes "submit" from confirmCallBack, and a submit pass
 * that gets through clears both flags. The "enable" system parameter, read at the root
 * organisation, controls the history button, the billno column and the missing-file confirmation.
 */
package kd.scm.bid.formplugin.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * The three service fields are created per plugin instance. They are used only to load bills and
 * projects and to run status checks; none of them holds list state.
 */
public class BidOpenListUI extends AbstractListPlugin {


    /**
     * Field key of the list column whose hyperlink opens the project process view. It is compared
     * against the clicked field name in billListHyperLinkClick.
     */
    private String KEY_CURRENTSTEP = "bidproject_currentstep";

    /**
     * Holds the key "billno". The same key is the hyperlink field that opens supplier bids, the
     * column whose visibility follows the "enable" parameter, and the value MyListDataProvider
     * overwrites with a supplier count.
     */
    private static final String BIDUNITAMOUNT = "billno";

    /**
     * Loads bid-opening bills by id, optionally with a field list. It also answers whether the
     * step after bid opening has started, which gates expert adjustment.
     */
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();
    /**
     * 招标项目服务
     */
    private IBidProjectService bidProjectService = new BidProjectServiceImpl();
    /**
     * Used only to confirm that the project's bid document compilation is audited before a bill
     * may be composed.
     */
    private IBidDocumentService documentService = new BidDocumentServiceImpl();

    /**
     * Runs before every list operation. It only validates the "bidopen" (compose) and "submit"
     * keys, and in each case only when exactly one row is selected; with no row selected nothing
     * here cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        // These option variables are set before any key check, so every operation started from
        // this list carries form=List and isBidCenter=0, including operations that are not
        // validated below.
        operate.getOption().setVariableValue("form", "List");
        operate.getOption().setVariableValue("isBidCenter","0");

        BillList list = this.getControl("billlistap");
        String key = operate.getOperateKey();
        //编制
        if (StringUtils.equals(key,"bidopen")){
            // Selecting several rows cancels compose with a tip. A single row goes through the
            // status, document and open-order checks before compose is redirected.
            ListSelectedRowCollection rows = list.getSelectedRows();
            if(rows.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("编制不允许多选。","BidOpenListUI_0","scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            else if(rows.size() == 1){
                // The list's primary keys are cast to Long here. The same cast appears wherever
                // this plugin reads a selected row's key.
                Long id = (Long)rows.get(0).getPrimaryKeyValue();
                DynamicObject bidOpen = bidOpenService.getBidOpenById(id);
                Long projectId = bidOpen.getLong("bidproject.id");
                // 判断单据状态
                String billstatus = bidOpen.getString("billstatus");
                String billno = bidOpen.getString("billno");
                // A non-empty billno gets a full-width colon appended, so the %s in the tips below
                // reads as a "number: message" prefix.
                if (billno!=null && !StringUtils.equals(billno,""))
                    billno = billno+"：";
                // Only DISBEGIN (not started) and SAVE (draft) bills may be composed. For example,
                // an OPEN or AUDITED bill is rejected here with a tip.
                if(!BillStatusEnum.DISBEGIN.getVal().equals(billstatus) && !BillStatusEnum.SAVE.getVal().equals(billstatus)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s只能编制未开始和暂存状态的数据。","BidOpenListUI_1","scm-bid-formplugin", new Object[0]),billno));
                    args.setCancel(true);
                    return;
                }
                // 检查标书编制是否已审批
                boolean isAudited = documentService.checkDocumentAudited(projectId);
                if(!isAudited) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s存在未审批的标书编制，不允许编制。","BidOpenListUI_2","scm-bid-formplugin", new Object[0]),billno));
                    args.setCancel(true);
                    return;
                }
                // Reloads the bill with a narrow field list to read the project's opening order
                // (bidopentype) together with this bill's own opentype.
                DynamicObject bidOpenCur = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("bidopen",this.getClass()), "opentype,billstatus,bidproject.id,bidproject.bidopentype");
                String bidOpenType = bidOpenCur.getString("bidproject.bidopentype");
                DynamicObject bidProject = bidOpenCur.getDynamicObject("bidproject");
                // Sibling bills of the same project, excluding those whose billstatus is "XX", are
                // the candidates for the open-order check.
                QFilter qFilter = new QFilter("bidproject.id", QCP.equals,bidProject.getPkValue()).and(new QFilter("billstatus",QCP.not_equals,"XX"));
                // Under TECHBUSINESS the technical bill opens first: a business bill is blocked
                // while a technical sibling exists whose status is neither OPEN nor INVALID.
                // BUSSINESSTECH is the mirror case. If no sibling matches (null), compose goes
                // ahead.
                if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),bidOpenType)){
                    qFilter = qFilter.and(new QFilter("opentype",QCP.equals,BidOpenTypeEnum.TECHNICAL.getValue()));
                    DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "opentype,billstatus,bidproject.id,bidproject.bidopentype", new QFilter[] {qFilter});
                    if(bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(),bidOpenCheck.getString("billstatus")) &&
                            !StringUtils.equals(BillStatusEnum.INVALID.getVal(),bidOpenCheck.getString("billstatus")) &&
                            StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(),bidOpenCur.getString("opentype"))){//有技术标数据
                        // 技术标未开标，商务标不允许编制
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("技术标未开标，不允许编辑。","BidOpenListUI_3","scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),bidOpenType)){
                    qFilter = qFilter.and(new QFilter("opentype",QCP.equals,BidOpenTypeEnum.BUSSINESS.getValue()));
                    DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "opentype,billstatus,bidproject.id,bidproject.bidopentype", new QFilter[] {qFilter});
                    if(bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(),bidOpenCheck.getString("billstatus")) &&
                            !StringUtils.equals(BillStatusEnum.INVALID.getVal(),bidOpenCheck.getString("billstatus")) &&
                            StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(),bidOpenCur.getString("opentype"))){//有商务标数据
                        // 商务标未开标，技术标不允许编制
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("商务标未开标，不允许编辑。","BidOpenListUI_4","scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
                // Compose is carried out by cancelling the "bidopen" operation and invoking
                // "modify" on the same view. The original operation therefore never runs from the
                // list when the checks pass.
                args.setCancel(true);
                this.getView().invokeOperation("modify");
            }
        }

        //提交
        if (StringUtils.equals(key,"submit")) {
            // Batch submit is rejected. With exactly one row the section, file and confirmation
            // checks below decide whether submit proceeds.
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量提交开标数据。", "BidOpenListUI_5", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (rows.size() == 1) {

                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject bidOpen = bidOpenService.getBidOpenById(id);
                DynamicObjectCollection sections = bidOpen.getDynamicObjectCollection("bidsection");
                // isFileNull turns true when any tendering supplier has no technical and no
                // commercial file. allNull turns true when a section has supplier rows but none is
                // both valid and tendering. isAllThrough decides whether the confirmation flags
                // are cleared at the end.
                Boolean isFileNull = Boolean.FALSE;
                Boolean allNull = Boolean.FALSE;
                Boolean isAllThrough = Boolean.TRUE;
                BillList view = this.getControl("billlistap");
                // 获取当前单据的AppId
                String appId = ((BillEntityType) view.getEntityType()).getAppId();
                // 读取系统参数 enable
                boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
                boolean isBreak = false;
                // isBreak is set only when "enable" is on and the project's bidpublish flag is
                // false.
                if (enable) {
                    // 公告未发布时不需要校验标书文件
                    if (!bidOpen.getBoolean("bidProject.bidpublish")) {
                        isBreak = true;
                    }
                }
                //提交前，判断单据状态不为未开始状态；
                String billStatus =  bidOpen.getString("billstatus");
                // Bills still in DISBEGIN are refused; the tip tells the user that only draft
                // bills may be submitted.
                if(StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(),billStatus)){
                    this.getView().showTipNotification(ResManager.loadKDString("开标单据是暂存状态，才允许提交。","BidOpenListUI_6","scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                    // Example: a section with supplier A (invalid, tendered) and supplier B
                    // (valid, not tendered) leaves isAllNull true, so allNull becomes true. A
                    // section with no supplier rows leaves isSupplier false and never sets
                    // allNull.
                    for (final DynamicObject section : sections) {
                        Boolean isAllNull = Boolean.TRUE;
                        Boolean isSupplier = Boolean.FALSE;
                        DynamicObjectCollection supps = section.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supp : supps) {
                            isSupplier = Boolean.TRUE;
                            Boolean isInvalid = supp.getBoolean("supplier_isinvalid");
                            Boolean isTender = supp.getBoolean("supplier_istender");
                            if (!isInvalid && isTender) {
                                isAllNull = Boolean.FALSE;
                            }
                            if (isTender) {
                                // The file fields are read as Long counts, and both being 0 marks
                                // a missing file. Invalidated suppliers still count here as long
                                // as they tendered.
                                Long techNum = supp.getLong("supplier_techfile");
                                Long comNum = supp.getLong("supplier_comfile");
                                if (techNum == 0L && comNum == 0L) {
                                    isFileNull = Boolean.TRUE;
                                }
                            }
                        }
                        if (isSupplier && isAllNull) {
                            allNull = Boolean.TRUE;
                        }
                    }

                // A section with no valid tenderer blocks submit unless the page cache holds
                // "agreeSubmit". Only confirmCallBack sets that value, when the user answers Yes
                // under CALLBACK_MESSAGESUBMIT.
                if (allNull) {
                    String isAgreeSubmit = null;
					// Any exception while reading the page cache is swallowed, which leaves the
					// value null and is treated as no agreement.
					try{
						isAgreeSubmit = this.getPageCache().get("agreeSubmit");
					}catch (Exception e){
					}
                    if (isAgreeSubmit == null ) {
                        isAllThrough = Boolean.FALSE;
                        this.getView().showTipNotification(ResManager.loadKDString("存在标段供应商均淘汰或未投标，不允许提交。", "BidOpenEditUI_45", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // The missing-file confirmation is reached only when "enable" is off. On the first
                // pass no "agreeHasNoFile" flag exists, so an OK/Cancel confirm opens and submit
                // is cancelled. A Yes then stores the flag and re-invokes submit, and the second
                // pass gets through.
                if (!enable) {
                    if (isBreak == false) {
                        if (isFileNull) {
                            String agreeHasNoFile = null;
							try{
								agreeHasNoFile = this.getPageCache().get("agreeHasNoFile");
							}catch (Exception e){
							}
                            if (agreeHasNoFile == null) {
                                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("agreeHasNoFile", this);
                                this.getView().showConfirm(ResManager.loadKDString("存在未上传标书的分录，请确认是否提交？", "BidOpenListUI_8", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                                args.setCancel(true);
                                isAllThrough = Boolean.FALSE;
                            } else {
                                isAllThrough = Boolean.TRUE;
                            }
                        }
                    }
                }
                // Clearing both flags after a pass that gets through means the next submit asks
                // again instead of reusing an earlier answer.
                if (isAllThrough) {
                    this.getPageCache().put("agreeHasNoFile", null);
                    this.getPageCache().put("agreeSubmit", null);
                }
            }
        }
    }

    /**
     * In history mode (the custom parameter "checkhistory" is non-empty) this empties both the
     * common and the scheme filter columns. The only filter left is the fixed history filter added
     * in setFilter.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 查看历史时，通过自定义参数传入checkhistory
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String checkhistory =parameter.getCustomParam("checkhistory");
        Boolean enable = StringUtils.isNotEmpty(checkhistory);
        if (enable) {
            List<FilterColumn> CommonFilter = args.getCommonFilterColumns();// 常用过滤条件区域
            List<FilterColumn> SchemeFilterColumn = args.getSchemeFilterColumns();// 方案过滤条件区域
            // 删除 过滤面板条件
            CommonFilter.clear();
            SchemeFilterColumn.clear();
        }
    }
    /**
     * In normal mode, bills in INVALIDXX are hidden. In history mode, only INVALIDXX bills of the
     * passed project and opentype are shown, minus those whose source status was DISBEGIN. In both
     * modes the main-organisation filter on the event is set to null before the superclass runs.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // 查看历史时，通过自定义参数传入checkhistory
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String checkhistory =(String)parameter.getCustomParam("checkhistory");
        if(StringUtils.isEmpty(checkhistory) ){
            QFilter qFilter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal());
            filters.add(qFilter);
        }else {
            Object bidProjectId =  parameter.getCustomParam("bidProjectId");
            Object opentype =  parameter.getCustomParam("opentype");
            QFilter qFilter =  new QFilter("bidproject.id", QCP.equals,bidProjectId);
            QFilter qFilter1 =  new QFilter("opentype", QCP.equals,opentype);
            QFilter qFilter2 = new QFilter("billstatus", QCP.equals,BillStatusEnum.INVALIDXX.getVal());
            //作废的未开始数据，不在历史中展示
            QFilter qFilter3 = new QFilter("sourcebillstatus",QCP.not_equals,BillStatusEnum.DISBEGIN.getVal());
            filters.add(qFilter.and(qFilter1).and(qFilter2).and(qFilter3));
        }
        e.setMainOrgQFilter(null);
        super.setFilter(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Post-processing runs only when the operation result is null or successful; a failed
        // result returns right after the superclass call.
        super.afterDoOperation(afterDoOperationEventArgs);

        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();

        BillList list = this.getControl("billlistap");
        if(opResult != null && opResult.isSuccess() == false){
            return;
        }

        // Expert adjustment needs exactly one row. The bill must be the one that opens first, be
        // in an allowed status, and the project must have no later business before the adjustment
        // form opens.
        if(StringUtils.equals("proficientadjust",key)){
            ListSelectedRowCollection rows = list.getSelectedRows();
            if(rows.size() > 1){
                getView().showTipNotification(ResManager.loadKDString("”评标专家“调整不允许多选。","BidOpenListUI_9","scm-bid-formplugin", new Object[0]));
            }else if(rows.size() == 1){
                Long id = (Long)rows.get(0).getPrimaryKeyValue();
                DynamicObject bidOpen = bidOpenService.getBidOpenById(id);

                Long projectId = bidOpen.getLong("bidproject.id");
                DynamicObject project = bidProjectService.getBidProjectAllById(projectId);

                String status = bidOpen.getString("billstatus");

                // The project is loaded in full so the service can check whether the step after
                // BidOpen has started.
                Boolean nextUnStarted = bidOpenService.checkNextStepUnStarted(project,BidStepEnum.BidOpen);

                Object bidProjectPk = project.getPkValue();

                QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectPk);
                qFilter.and (new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal()));
                qFilter.and (new QFilter("billstatus", QCP.not_equals, BillStatusEnum.DISBEGIN.getVal()));
                qFilter.and (new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALID.getVal()));
                QFilter[] qFilters = new QFilter[] { qFilter };
                // Detects an online bid evaluation ("bid_onlinebideval") for this project whose
                // status is not INVALIDXX, DISBEGIN or INVALID; any match blocks the adjustment
                // below.
                boolean isExiOthStatOnlBidEval = QueryServiceHelper.exists("bid_onlinebideval", qFilters);


                String billno = bidOpen.getString("billno");
                String bidOpenType = bidOpen.getString("bidproject.bidopentype");
                String openType = bidOpen.getString("opentype");

                // Adjustment must be made on the bill that opens first. In TECHBUSINESS order a
                // business bill is sent to the technical one; in BUSSINESSTECH order a technical
                // bill is sent to the business one.
                if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),bidOpenType) &&
                        StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(),openType)){
                    this.getView().showTipNotification(ResManager.loadKDString("请在技术标开标调整。","BidOpenListUI_10","scm-bid-formplugin", new Object[0]));
                    return;
                }else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),bidOpenType) &&
                        StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(),openType)){
                    this.getView().showTipNotification(ResManager.loadKDString("请在商务标开标调整。","BidOpenListUI_11","scm-bid-formplugin", new Object[0]));
                    return;
                }

                // Accepted statuses are AUDITED, OPEN and the literal "P". Any other status is
                // named in the tip through BillStatusEnum.getAliasByVal.
                if(!StringUtils.equals(status, BillStatusEnum.AUDITED.getVal()) &&
                        !StringUtils.equals(status, BillStatusEnum.OPEN.getVal()) &&
                        !StringUtils.equals(status, "P")){
                    getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：单据状态为%2$s，不允许评标专家调整。","BidOpenListUI_12","scm-bid-formplugin", new Object[0]),billno,BillStatusEnum.getAliasByVal(status)));
                    return;
                }
                // Adjustment is refused when the next step has started or a matching online
                // evaluation exists.
                if( !nextUnStarted || isExiOthStatOnlBidEval){
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s：已发生后续业务，不允许评标专家调整。","BidOpenListUI_13","scm-bid-formplugin", new Object[0]),billno));
                    return;
                }

                // Opens "bid_bidopen_proadjust" as a modal in ADDNEW status, passing the bill id
                // as a string custom parameter "id".
                Map<String, Object> editMap = new HashMap<>();
                editMap.put("formId", getOpenFormId("bidopen_proadjust"));
                OperationStatus editStatus = OperationStatus.ADDNEW;
                FormShowParameter editPara = FormShowParameter.createFormShowParameter(editMap);
                OpenStyle editOpenStyle = editPara.getOpenStyle();
                editOpenStyle.setShowType(ShowType.Modal);
                editPara.setStatus(editStatus);
                editPara.setCustomParam("id", id.toString());

                this.getView().showForm(editPara);
            }
        }

        // 点击查看历史按钮，跳转开标记录的查看页面
        if(StringUtils.equals("checkhistory", key)){
            // 获取当前开标单id
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // History uses the list's current row info rather than the selected-rows collection
            // used by the other handlers.
            Object openKeyValue = sr.getPrimaryKeyValue();
            //  获取招标项目id
            Object bidProjectId =  BusinessDataServiceHelper.loadSingle(openKeyValue, FormTypeConstants.getFormConstant("bidopen",this.getClass())).getDynamicObject("bidproject").getPkValue();
            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(openKeyValue, FormTypeConstants.getFormConstant("bidopen",this.getClass()));
            // 判断是否存在开标历史记录
            DynamicObject[] openColl = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "id",
                    new QFilter[] { new QFilter("bidproject.id", QCP.equals, bidProjectId),new QFilter("opentype", QCP.equals, bidOpen.get("opentype")), new QFilter("billstatus", QCP.equals, BillStatusEnum.INVALIDXX.getVal()) });
            // History exists when at least one bill of the same project and opentype is in
            // INVALIDXX. Only then is the history list opened in a new main tab; otherwise a tip
            // reports that there is no history.
            if(openColl.length > 0 ) {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectId", bidProjectId);
                listShowParameter.setCustomParam("opentype", bidOpen.get("opentype"));
                // This "checkhistory" value, together with bidProjectId and opentype, is what
                // setFilter and filterContainerInit read to switch the opened list into history
                // mode.
                listShowParameter.setCustomParam("checkhistory", "checkhistory");
                listShowParameter.setMultiSelect(false);
                listShowParameter.setHasRight(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("bidopen_history",this.getClass()));
                getView().showForm(listShowParameter);
            }else{
                getView().showTipNotification(ResManager.loadKDString("暂无历史开标记录","BidOpenListUI_14","scm-bid-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Callback id under which a Yes stores "agreeSubmit". That is the flag beforeDoOperation
     * accepts to let through sections with no valid tenderer.
     */
    private static final String CALLBACK_MESSAGESUBMIT = "submitMessage";

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        if(StringUtils.equals(key, CALLBACK_MESSAGESUBMIT)){
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeSubmit", "yes");
                this.getView().invokeOperation("submit");
            }else {
                this.getPageCache().put("agreeSubmit", null);
                this.getPageCache().put("agreeHasNoFile", null);
            }
        }else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "agreeHasNoFile")) {
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeHasNoFile", "yes");
                this.getView().invokeOperation("submit");
            }else {
                this.getPageCache().put("agreeSubmit", null);
                this.getPageCache().put("agreeHasNoFile", null);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_PROFICIENT) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("submit");
        }


    }

    /**
     * Callback id handled in confirmCallBack, where a Yes re-invokes submit.
     */
    private static final String CALLBACK_PROFICIENT = "callback_proficient";

    /**
     * 提交前校验评标专家的评标内容
     */

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before the submit operation is dispatched, so expert checks happen ahead of the
        // section checks in beforeDoOperation. Several selected rows are rejected with the same
        // batch-submit tip.
        if (StringUtils.equals("submit",evt.getOperationKey())) {
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection rows = list.getSelectedRows();
            if(rows.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量提交开标数据。","BidOpenListUI_5","scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
            }else if(rows.size() == 1){
                Long id = (Long)rows.get(0).getPrimaryKeyValue();
                DynamicObject bidOpen = bidOpenService.getBidOpenById(id);
                DynamicObjectCollection proficientColl = bidOpen.getDynamicObjectCollection("bidopen_proficient");
                // A bill with no expert entries, or whose project doctype is not "MULTI", skips
                // the expert check entirely.
                if (proficientColl.isEmpty())
                    return;
                DynamicObject bidproject = bidOpen.getDynamicObject("bidproject");
                String docType = bidproject.getString("doctype");
                if (!StringUtils.equals("MULTI", docType))
                    return;
                // 评标专家有商务和技术 校验是否有技术和商务
                // 判断技术和商务是否都存在
                boolean hasTechnical = false, hasCommercial = false;
                // The loop stops once both kinds have been seen. Example: experts [technical only,
                // technical only] give hasTechnical true and hasCommercial false, so the
                // commercial-experts-empty tip shows and submit is cancelled.
                for(DynamicObject proficientOne : proficientColl) {
                    if (hasCommercial && hasTechnical)
                        break;
                    if (!hasTechnical)
                        hasTechnical = proficientOne.getBoolean("proficient_technical");
                    if (!hasCommercial)
                        hasCommercial = proficientOne.getBoolean("proficient_commercial");
                }
                if (hasTechnical && hasCommercial)
                    return;
                // Each of the three missing combinations maps to its own localized tip, and any of
                // them cancels the click.
                String confirmMessage = "";
                if (!hasTechnical && !hasCommercial)
                    confirmMessage = ResManager.loadKDString("存在未设置“评标内容”的专家分录，不允许提交。", "BidOpenListUI_15", "scm-bid-formplugin", new Object[0]);
                else if(!hasTechnical)
                    confirmMessage = ResManager.loadKDString("技术标评标专家不能为空", "BidOpenListUI_16", "scm-bid-formplugin", new Object[0]);
                else if(!hasCommercial)
                    confirmMessage = ResManager.loadKDString("商务标评标专家不能为空", "BidOpenListUI_17", "scm-bid-formplugin", new Object[0]);
                if (StringUtils.isEmpty(confirmMessage))
                    return;
                getView().showTipNotification(confirmMessage);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // No extra handling here; it only defers to the superclass.
        super.itemClick(evt);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Clicking the current-step column cancels the default link action. It opens the project
        // process form modally in VIEW status for the clicked bill's project.
        if (StringUtils.equals(KEY_CURRENTSTEP, args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            DynamicObject bidopen = bidOpenService.getBidOpenById((Long) id, "bidproject.id");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(this.getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", bidopen.get("bidproject.id"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
        // 点击单据编号进入供应商投标页面
        else if (StringUtils.equals(BIDUNITAMOUNT, args.getHyperLinkClickEvent().getFieldName())) {

            // Clicking billno, whose value shows the supplier count, opens the supplier back-bid
            // form in a new main tab in EDIT status. It passes the project, opentype and bill id
            // as custom parameters.
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            DynamicObject bidopen = bidOpenService.getBidOpenById((Long) id, "id,bidproject.id,opentype,bidopendeadline");

            // Finds a supplier back-bid bill for the project. When none exists, the form opens
            // without a primary key.
            DynamicObject supplierBackBid = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("supplierbackbid", this.getClass()), "bidsection", new QFilter[] {new QFilter("bidproject", "=", bidopen.get("bidproject.id"))});
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("supplierbackbid",this.getClass()));
            showParameter.setCustomParam("bidProjectId", bidopen.get("bidproject.id"));
            showParameter.setCustomParam("opentype", bidopen.getString("opentype"));
            showParameter.setCustomParam("bidopenid", bidopen.getString("id"));
            String billFormname = this.getView().getFormShowParameter().getFormName();
            // The deadline and form-name parameters are added only when this list's form name
            // equals the localized history title.
            if (ResManager.loadKDString("开标单历史", "BidOpenListUI_18", "scm-bid-formplugin", new Object[0]).equals(billFormname)){
                showParameter.setCustomParam("biddealinedate", bidopen.getString("bidopendeadline"));
                showParameter.setCustomParam("billFormId", billFormname);
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (supplierBackBid != null){
                showParameter.setPkId(supplierBackBid.getPkValue());
            }
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
        // 点击项目名称，先开的标未开标时不允许编辑
        else if(StringUtils.equals("bidproject_name",args.getHyperLinkClickEvent().getFieldName()) || StringUtils.equals("bidprojectname",args.getHyperLinkClickEvent().getFieldName())){
            // Clicking the project name checks open order the same way compose does. It cancels
            // only when the bill that opens first is not yet OPEN or INVALID, and otherwise leaves
            // the click to its default handling.
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), FormTypeConstants.getFormConstant("bidopen",this.getClass()), "opentype,billstatus,bidproject.id,bidproject.bidopentype,bidpublishid");
            String bidOpenType = bidOpen.getString("bidproject.bidopentype");
            DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
            QFilter qFilter = new QFilter("bidproject.id", QCP.equals,bidProject.getPkValue());
            // Unlike the compose check, both INVALID and INVALIDXX siblings are excluded here.
            qFilter.and(new QFilter("billstatus",QCP.not_in,new String[]{BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()}));
            //限制在同一个公告下的开标单
            if (bidOpen.getLong("bidpublishid") != 0L)
                qFilter.and("bidpublishid",QCP.equals,bidOpen.getLong("bidpublishid"));
            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),bidOpenType)){
                qFilter = qFilter.and(new QFilter("opentype",QCP.equals, BidOpenTypeEnum.TECHNICAL.getValue()));
                DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "opentype,billstatus,bidproject.id,bidproject.bidopentype", new QFilter[] {qFilter});
                if(bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(),bidOpenCheck.getString("billstatus")) &&
                        !StringUtils.equals(BillStatusEnum.INVALID.getVal(),bidOpenCheck.getString("billstatus")) &&
                        StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(),bidOpen.getString("opentype"))){//有技术标数据
                    // 技术标未开标，商务标不允许编辑
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("技术标未开标，不允许编辑。","BidOpenListUI_3","scm-bid-formplugin", new Object[0]));
                }
            }else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),bidOpenType)){
                qFilter = qFilter.and(new QFilter("opentype",QCP.equals,BidOpenTypeEnum.BUSSINESS.getValue()));
                DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "opentype,billstatus,bidproject.id,bidproject.bidopentype", new QFilter[] {qFilter});
                if(bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(),bidOpenCheck.getString("billstatus")) &&
                        !StringUtils.equals(BillStatusEnum.INVALID.getVal(),bidOpenCheck.getString("billstatus")) &&
                        StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(),bidOpen.getString("opentype"))){//有商务标数据
                    // 商务标未开标，技术标不允许编辑
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("商务标未开标，不允许编辑。","BidOpenListUI_4","scm-bid-formplugin", new Object[0]));
                }
            }
        }
    }

    public String getOpenFormId(String formType) {
        // Maps short form keys to full form ids. Only "bidopen_proadjust" and "projectprocess" are
        // known, and any other key returns null.
        switch (formType) {
            case "bidopen_proadjust":
                return "bid_bidopen_proadjust";
            case "projectprocess":
                return "bid_projectprocess";
            default:
                return null;
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 使用自定义listDataProvider
        args.setListDataProvider(new MyListDataProvider());
        // 读取系统参数 enable
        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        // 系统参数未开启时 ，隐藏历史开标单
        if(!enable){
            this.getView().setVisible(false,"checkhistory");
        }
    }
    /**
     * Wraps each page fetch from the standard provider. It replaces every row's billno with the
     * number of distinct suppliers marked as tendered across all sections of that bill.
     */
    static class MyListDataProvider extends ListDataProvider {
        private static final String BIDSECTION = "bidsection";
        private static final String SUPPLIERENTRY = "supplierentry";
        @Override
        public DynamicObjectCollection getData(int arg0, int arg1) {
            // An empty page is returned unchanged, so the appId lookup below always has a first
            // row.
            DynamicObjectCollection rows = super.getData(arg0, arg1);
            if(rows.isEmpty())
                return rows;
            // The app prefix comes from the entity name of the first row's bidproject: a name
            // containing "rebm" selects "rebm_bidopen", anything else "bid_bidopen".
            String bidProjectName = rows.get(0).getDynamicObject("bidproject").getDataEntityType().getName();
            String appId;
            if(bidProjectName.contains("rebm"))
                appId = "rebm";
            else
                appId = "bid";
            // 批量读取开标单数据，避免循环读取
            List<Object> pkIdList = rows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());

            if (pkIdList != null && pkIdList.size() > 0) {
                // A single batch load covers every bill on the page and fetches only section ids
                // and supplier-entry fields, so there is one query per page.
                DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(String.format("%s_%s", appId, "bidopen"), "bidsection.id," + SUPPLIERENTRY + ".supplier_istender," + SUPPLIERENTRY + ".supplier", new QFilter[] { new QFilter("id", "in", pkIdList) });
                HashMap<String,Integer> supplierCountMap = new HashMap<>();
                // The set removes duplicate supplier keys across sections and is cleared for each
                // bill. Example: section 1 tenders {S1, S2}, section 2 has S2 tendered and S3 not,
                // so the set is {S1, S2} and the count is 2.
                TreeSet<Object> supplierIdSet = new TreeSet<>();
                for (DynamicObject bidOpen : bidOpenArray) {
                    supplierIdSet.clear();
                    // 供应商投标数量统计：各标段的投标供应商累计在一起，去重后作为该开标单的投标供应商数量
                    // 根据开标单id获取标段信息集合
                    DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection(BIDSECTION);
                    for (DynamicObject bidSection : bidSectionCol) {
                        // 获取供应商id集合
                        DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection(SUPPLIERENTRY);
                        for (DynamicObject supplierEntry : supplierEntryColl) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            // Entries without a supplier, or not marked as tendered, add nothing
                            // to the count.
                            if (supplierEntry.getBoolean("supplier_istender") && supplier!= null ) {
                                supplierIdSet.add(supplier.getPkValue());
                            }
                        }
                    }
                    // The map is keyed by the primary key as a string so it can be matched against
                    // row.getString("id") below.
                    supplierCountMap.put(bidOpen.getPkValue().toString(),supplierIdSet.size());
                }
                for (DynamicObject row : rows) {
                    Integer count =supplierCountMap.get(row.getString("id"));
                    // The count is written as text into billno. That is the column shown or hidden
                    // in beforeCreateListColumns and used as a hyperlink.
                    row.set("billno",""+count);
                }
            }
            return rows;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // The billno column (the supplier count) gets a nonzero visibility value only when
        // "enable" is on, and 0 otherwise.
        List<IListColumn> columnList = args.getListColumns();
        String appId = this.getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        for (IListColumn item : columnList) {
            String fieldName = item.getListFieldKey();
            // 系统参数开启时，设置单据编号列可见，否则不可见
            if (BIDUNITAMOUNT.equals(fieldName)) {
                item.setVisible(enable?63:0);
            }
        }
    }
    /**
     * 获取当前单据的AppId
     */
    public String getAppId() {
        // Resolves the app id from the list control's bill entity type.
        // beforeCreateListDataProvider and beforeCreateListColumns use it to read the "enable"
        // parameter.
        BillList view = this.getControl("billlistap");
        // 获取当前单据的AppId
        return ((BillEntityType) view.getEntityType()).getAppId();
    }

}
