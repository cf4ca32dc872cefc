package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IBidThanksLetterService;
import kd.scm.bid.business.basedata.IBidWinNoticeService;
import kd.scm.bid.business.basedata.serviceImpl.BidThanksLetterServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.BidWinNoticeServiceImpl;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.DynamicTabHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;

/**
 * Edit page of the bid decision: pre-operation checks and confirmations for its toolbar actions
 * (save, submit, audit, notices, letters).
 */
public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {
    private IBidDecisionService service = new BidDecisionServiceImpl();
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    private IBidWinNoticeService winNoticeService = new BidWinNoticeServiceImpl();
    private IBidThanksLetterService thanksLetterService = new BidThanksLetterServiceImpl();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        RequestContext requestContext = RequestContext.get();
        Lang lang = requestContext.getLang();
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        operate.getOption().setVariableValue("form", "edit");
        String operateKey = operate.getOperateKey();
        // 校验是否存在id，防止单据已删除，再次提交
        Object bidDecisionId = this.getModel().getDataEntity().getPkValue();
        QFilter myFilter = new QFilter("id", "=", bidDecisionId);
        DynamicObject exitDecision = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[] {myFilter});
        if (null == exitDecision) {
            beforeDoOperationEventArgs.setCancel(true);
            if ("close".equals(operateKey)) {
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("数据已经过期，请关闭页面重新操作。", "BidDecisionEditUI_13", "scm-bid-formplugin",
                    new Object[0]));
                this.getModel().setDataChanged(false);
            }
            return;
        }
        DynamicObject bidDecision =
            BusinessDataServiceHelper.loadSingle(bidDecisionId, FormTypeConstants.getFormConstant("decision", getClass()));
        DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
        DynamicObject org = bidDecision.getDynamicObject("org");
        Long orgId = (Long) org.getPkValue();
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // 存在未处理的供应商淘汰单时，禁止提交与保存
        if (StringUtils.equals(operate.getOperateKey(), "submit") || StringUtils.equals(operate.getOperateKey(), "save")) {
            boolean exsitInval = SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(bidProject, this.getBillId().split("_")[0]);
            if (exsitInval) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行此操作", "BidDecisionEditUI_27", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }
        if ("save".equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject<String>();
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm) == false) {
                // 校验采购分录，有提示时弹框确认
                Set<String> confirmTips =  checkPurEntryData();
                if(confirmTips !=null && confirmTips.size() >0) {
                    String[] tips = confirmTips.toArray(new String[0]);
                    beforeDoOperationEventArgs.setCancel(true);
                    StringBuilder s = new StringBuilder();
                    if(confirmTips.size() == 1){
                        s.append(tips[0]);
                    }else{
                        int i = 0;
                        for (String confirmTip : confirmTips) {
                            String value = ++i + "、" +confirmTip+ "\r\n";
                            s.append(value);
                        }
                    }
                    s.append(ResManager.loadKDString("是否保存？", "BidDecisionEditUI_36", "scm-bid-formplugin", new Object[0]));
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(operateKey, this);
                    this.getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            }
            operate.getOption().setVariableValue("afterconfirm", "true");
        }
        /*
         发布中标公告、查看中标公告、撤销中标公告按钮，首先判断是否有权限。
        */
        if (StringUtils.equals(operateKey, "releasedescacco")) {
            boolean hasPermission =
                PermissionHepler.checkPermission("QXX0117", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("没有发布中标公告的权限。", "BidDecisionEditUI_14", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "checkdescacco")) {
            boolean hasPermission =
                PermissionHepler.checkPermission("QXX0118", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("没有查看中标公告的权限。", "BidDecisionEditUI_15", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "revokedescacco")) {
            boolean hasPermission =
                PermissionHepler.checkPermission("QXX0119", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("没有撤销中标公告的权限。", "BidDecisionEditUI_16", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }
        if (StringUtils.equals(operateKey, "viewbidevaluationmsg")) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("bidevaluation", getClass()));
            DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
            if (project != null) {
                // 取该立项最近审核的评标单
                DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load("bid_bidevaluation", "id,auditdate",
                    new QFilter[] {new QFilter("bidproject.id", "=", project.getPkValue()), new QFilter("billstatus", "=", "C")},
                    "auditdate desc");
                if (bidEvaluations != null && bidEvaluations.length > 0) {
                    showParameter.setPkId(bidEvaluations[0].getPkValue());
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("viewSource", FormTypeConstants.getFormConstant("decision", getClass()));
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在评标信息，无法查看。", "BidDecisionEditUI_17",
                        "scm-bid-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前数据不存在评标信息，无法查看。", "BidDecisionEditUI_17", "scm-bid-formplugin", new Object[0]));
            }
            beforeDoOperationEventArgs.setCancel(true);
        } else if (StringUtils.equals(operateKey, "audit")) {
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            String status = data.getString("billstatus");
            if (!StringUtils.equals(status, BillStatusEnum.AUDITING.getVal()) && !StringUtils.equals(status, BillStatusEnum.SUBMIT.getVal())) {
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if (StringUtils.equals(operateKey, "unaudit")) {
            // 反审核的时候，判断对应标段的公告单据是否已经发布，若已发布，也就是状态为“已发布”，不允许反审核。
            Object pkValue = this.getModel().getDataEntity().getPkValue();// 当前单据ID
            Object pkid = annocumentService.getProjectPKId(pkValue);// 获取立项ID
            Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(pkValue);
            if (pidAndSecColMap != null) {
                List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");// 获取所有的标段ID
                for (int i = 0; i < sectionList.size(); i++) {
                    // 获取对应标段的中标公告状态
                    String billStatus = annocumentService.getBillStatus(pkid, "decision", sectionList.get(i).get("sectionPkid"));
                    if (billStatus != null && billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                        beforeDoOperationEventArgs.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("该立项已发布中标公告，不允许反审核。", "BidDecisionEditUI_19",
                            "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
            }


            // 获取立项ID
            Object bidProjectId = service.getBidProjectId(Long.parseLong(pkValue.toString()));
            Long projectId = Long.parseLong(bidProjectId.toString());
            DynamicObject winNotice = winNoticeService.getWinNoticeByProjectId(projectId, "id");
            DynamicObject thanksLetter = thanksLetterService.getThanksLetterByProjectId(projectId, "id");
            if (winNotice != null && thanksLetter != null) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送中标通知书和感谢信，不允许反审核。", "BidDecisionEditUI_20",
                    "scm-bid-formplugin", new Object[0]));
                return;
            } else if (winNotice != null) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送中标通知书，不允许反审核。", "BidDecisionEditUI_21", "scm-bid-formplugin",
                    new Object[0]));
                return;
            } else if (thanksLetter != null) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送感谢信，不允许反审核。", "BidDecisionEditUI_22", "scm-bid-formplugin",
                    new Object[0]));
                return;
            } else {
                winNoticeService.deleteWinNoticeByProjectId(projectId);
                thanksLetterService.deleteThanksLetterByProjectId(projectId);
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 获取标段集合
            DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionCollection.size(); i++) {
                // 获取供应商分录集合
                DynamicObjectCollection supplierCollection = ((DynamicObject) bidSectionCollection.get(i)).getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierCollection) {
                    // 修改评审意见详情显示
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        supplier.set("commentdetail", ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]));
                    } else {
                        supplier.set("commentdetail", "Edit");
                    }
                }
            }
            this.getView().updateView("supplierentry");
        } else if (StringUtils.equals(operateKey, "winnotice")) {// 发送中标通知书
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            if (!(BillStatusEnum.AUDITED.getVal().equals(data.getString("billstatus"))) && !"S".equals(data.getString("billstatus")) && !"R".equals(data.getString("billstatus"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("仅支持对已审核的数据发布中标通知书。", "BidDecisionEditUI_23", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // 获取标段集合数据
            DynamicObjectCollection sectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
            int count = this.getModel().getEntryRowCount("bidsection");
            if (count > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("sectionCollection", sectionColl);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("noticeOrLetter", "notice");
                CloseCallBack closeCallBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("selectsection", getClass()));
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 获取单条标段数据
                DynamicObject sectionDynamicObject = (DynamicObject) sectionColl.get(0);
                showParameter.setCustomParam("sectionId", sectionDynamicObject.get("id"));
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("sectionName", ResManager.loadKDString("标段一", "BidDecisionEditUI_29", "scm-bid-formplugin", new Object[0]));
                Object noticeId = null;
                if (bidProject != null) {
                    QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", getClass()), "id",
                        new QFilter[] {qFilter});
                    if (winnotice != null) {
                        noticeId = winnotice.get("id");
                    }
                }
                showParameter.setPkId(noticeId);
                showParameter.setHasRight(true);// 直接赋予打开单据的权限
                boolean issendwinnotice = (boolean) sectionDynamicObject.get("issendwinnotice");
                if (issendwinnotice) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("查看中标通知书", "BidDecisionEditUI_8", "scm-bid-formplugin", new Object[0]));
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(ResManager.loadKDString("发送中标通知书", "BidDecisionEditUI_9", "scm-bid-formplugin", new Object[0]));
                }
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "thanksletter")) {// 发送感谢信
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            if (!(BillStatusEnum.AUDITED.getVal().equals(data.getString("billstatus"))) && !"S".equals(data.getString("billstatus")) && !"R".equals(data.getString("billstatus"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("仅支持对已审核的数据发布感谢信。", "BidDecisionEditUI_24", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // 获取标段集合数据
            DynamicObjectCollection sectionCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
            int count = this.getModel().getEntryRowCount("bidsection");
            if (count > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("sectionCollection", sectionCollection);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("noticeOrLetter", "letter");
                CloseCallBack closeCallBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("selectsection", getClass()));
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("thanksletter", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 获取单条标段数据
                DynamicObject section = (DynamicObject) sectionCollection.get(0);
                Object sectionId = section.get("id");

                // 当前标段没有未推荐的供应商时，即供应商均已中标，不需要发送感谢信
                List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
                if (listSuppliers == null || listSuppliers.size() <= 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前标段下的供应商均已中标，不需要发送感谢信。", "BidDecisionEditUI_10",
                            "scm-bid-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }

                showParameter.setCustomParam("sectionId", sectionId);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("sectionName", ResManager.loadKDString("标段一", "BidDecisionEditUI_29", "scm-bid-formplugin", new Object[0]));
                Object letterId = null;
                if (bidProject != null) {
                    QFilter qFilter =
                        new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    DynamicObject thanksletter = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("thanksletter", getClass()),
                        "id", new QFilter[] {qFilter});
                    if (thanksletter != null) {
                        letterId = thanksletter.get("id");
                    }
                }
                showParameter.setPkId(letterId);
                boolean issendthanksletter = (boolean) section.get("issendthanksletter");
                if (issendthanksletter) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("查看感谢信", "BidDecisionEditUI_11", "scm-bid-formplugin", new Object[0]));
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(ResManager.loadKDString("发送感谢信", "BidDecisionEditUI_12", "scm-bid-formplugin", new Object[0]));
                }
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "submit")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            RefObject<String> afterConfirm = new RefObject<String>();
            boolean isratebidding = (boolean) bidProject.get("isratebidding");
            String docType = bidProject.getString("doctype"); // 项目的文件类型
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm) == false) {
                // 获取标段集合
                DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
                boolean flag = false;
                if (sections != null && !sections.isEmpty()) {
                    for (DynamicObject section : sections) {
                        DynamicObjectCollection supEntries = section.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplier : supEntries) {
                            int techfile_new = supplier.getDynamicObjectCollection("techfile_new").size();
                            int commfile_new = supplier.getDynamicObjectCollection("commfile_new").size();
                            if (isratebidding) { // 费率招标
                                BigDecimal finalRate = supplier.getBigDecimal("finalrate");
                                BigDecimal rate = supplier.getBigDecimal("rate");
                                // “商务标”为空、“最终费率”为空、“费率”为0，或“技术标”（仅当项目文件类型为“多信封”时）为空时需确认
                                if (finalRate == null || rate.compareTo(BigDecimal.ZERO) == 0
                                    || (techfile_new == 0 && BidOpenTypeEnum.MULTI.getValue().equals(docType)) || commfile_new == 0) {
                                    flag = true;
                                    break;
                                }

                            } else { // 非费率招标
                                BigDecimal tenderexceptvat = supplier.getBigDecimal("tenderexceptvat");
                                BigDecimal finalexceptvat = supplier.getBigDecimal("finalexceptvat");
                                // “商务标”为空、“不含税投标报价”或“不含税最终报价”为空或0，
                                // 或“技术标”（仅当项目文件类型为“多信封”时）为空时需确认
                                if (tenderexceptvat == null || finalexceptvat == null || commfile_new == 0
                                    || finalexceptvat.compareTo(BigDecimal.ZERO) == 0
                                    || tenderexceptvat.compareTo(BigDecimal.ZERO) == 0
                                    || (techfile_new == 0 && BidOpenTypeEnum.MULTI.getValue().equals(docType))) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // 存在未上传标书或报价为0的分录时弹窗确认
                if (flag) {
                    beforeDoOperationEventArgs.setCancel(true);
                    // 校验采购申请
                    Set<String> confirmTips = checkPurEntryData();
                    StringBuilder s = new StringBuilder();
                    int i = 0;
                    // 如果返回不为空 把返回的文本放到提示中
                    if (confirmTips != null && confirmTips.size() > 0) {
                        for (String confirmTip : confirmTips) {
                            String value =  ++i + "、" + confirmTip + "\r\n";
                            s.append(value);
                        }
                    }
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                    if (isratebidding) {
                        if (!s.toString().isEmpty()) {
                            String value =  ++i + "、";
                            s.append(value);
                        }
                        // 供应商分录
                        s.append(ResManager.loadKDString("存在未上传标书或“费率”为0的分录，请确认是否提交？", "BidDecisionEditUI_25",
                            "scm-bid-formplugin", new Object[0]));
                        this.getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    } else {
                        // 供应商分录
                        if (!s.toString().isEmpty()) {
                            String value =  ++i + "、";
                            s.append(value);
                        }
                        s.append(ResManager.loadKDString("存在未上传标书或“报价”为0的分录，请确认是否提交？", "BidDecisionEditUI_26",
                            "scm-bid-formplugin", new Object[0]));
                        this.getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    }
                } else {
                    Set<String> confirmTips =  checkPurEntryData();
                    if(confirmTips !=null && confirmTips.size() >0) {
                        // 将Set变数组
                        String[] tips = confirmTips.toArray(new String[0]);
                        StringBuilder s = new StringBuilder();
                        beforeDoOperationEventArgs.setCancel(true);
                        if(confirmTips.size() == 1){
                            s.append(tips[0]);
                            s.append(ResManager.loadKDString("是否提交?", "BidDecisionEditUI_37", "scm-bid-formplugin", new Object[0]));
                            s.append("\r\n");
                        }else{
                            int i = 0;
                            for (String confirmTip : confirmTips) {
                                String value = ++i + "、" + confirmTip + "\r\n";
                                s.append(value);
                            }
                            s.append(ResManager.loadKDString("是否提交?", "BidDecisionEditUI_37", "scm-bid-formplugin", new Object[0]));
                        }
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    }
                }
            }
            operate.getOption().setVariableValue("afterconfirm", "true");
        } else if (StringUtils.equals(operateKey, "unsubmit")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 获取标段集合
            DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionCollection.size(); i++) {
                // 获取供应商分录集合
                DynamicObjectCollection supplierCollection = ((DynamicObject) bidSectionCollection.get(i)).getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierCollection) {
                    // 修改评审意见详情显示
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        supplier.set("commentdetail", ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]));
                    } else {
                        supplier.set("commentdetail", "Edit");
                    }
                }
            }
            this.getView().updateView("supplierentry");
        }
    }
}
