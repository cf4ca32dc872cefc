package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;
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
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter != null) {
            String bidCenter = (String)formShowParameter.getCustomParam("BidCenter");
            if (StringUtils.isNotEmpty(bidCenter)) {
                operate.getOption().setVariableValue("isBidCenter", "1");
            } else {
                operate.getOption().setVariableValue("isBidCenter", "0");
            }
        }
        operate.getOption().setVariableValue("form", "edit");
        if (StringUtils.equals(operate.getOperateKey(), "save")) {
            boolean ischange = checkPay();
            if (ischange) {
                getView().showTipNotification(
                    ResManager.loadKDString("\u7F34\u8D39\u6709\u53D8\u52A8\uFF0C\u5237\u65B0\u91CD\u65B0\u7F16\u8F91\u3002", "BidOpenEditUI_5",
                        "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        DynamicObject data = this.getModel().getDataEntity(true);
        if ((StringUtils.equals(operate.getOperateKey(), "save")) || (StringUtils.equals(operate.getOperateKey(), "submit"))) {
            DynamicObject project = data.getDynamicObject("bidproject");
            String openType = null;
            if (project != null) {
                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), getOpenAppId() + "_project",
                    "bidmode,bidopentype");
                openType = bidProject.getString("bidopentype");
            }
            String opentype = data.getString("opentype");
            boolean cancel = false;
            DynamicObject lastStepOpen = null;
            if (("TECHBUSINESS".equals(openType)) && ("BUSSINESS".equals(opentype))) {
                lastStepOpen = QueryServiceHelper.queryOne(getOpenAppId() + "_bidopen", "id",
                    new QFilter[] {new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("opentype", "=", "TECHNICAL")});
                cancel = QueryServiceHelper.exists(getOpenAppId() + "_supplierinvalid",
                    new QFilter[] {new QFilter("bidopenid", "=", Long.valueOf(lastStepOpen.getLong("id"))),
                        new QFilter("billstatus", "!=", "C")});
            } else if (("BUSSINESSTECH".equals(openType))
                && ("TECHNICAL".equals(opentype))) {
                lastStepOpen = QueryServiceHelper.queryOne(getOpenAppId() + "_bidopen", "id",
                    new QFilter[] {new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("opentype", "=", "BUSSINESS")});
                cancel = QueryServiceHelper.exists(getOpenAppId() + "_supplierinvalid",
                    new QFilter[] {new QFilter("bidopenid", "=", Long.valueOf(lastStepOpen.getLong("id"))),
                        new QFilter("billstatus", "!=", "C")});
            }
            if (cancel) {
                getView().showTipNotification(ResManager.loadKDString("\u5b58\u5728\u672a\u5904\u7406\u7684\u4f9b\u5e94\u5546\u6dd8\u6c70\u5355\uff0c\u8bf7\u5904\u7406\u5b8c\u6210\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c",
                    "BidOpenEditUI_6", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if (StringUtils.equals(operate.getOperateKey(), "submit")) {
            boolean ischange = checkPay();
            if (ischange) {
                getView().showTipNotification(
                    ResManager.loadKDString("\u7F34\u8D39\u6709\u53D8\u52A8\uFF0C\u5237\u65B0\u91CD\u65B0\u7F16\u8F91\u3002", "BidOpenEditUI_5",
                        "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection sections = this.getModel().getEntryEntity("bidsection");
            Boolean isFileNull = Boolean.valueOf(false);
            Boolean allNull = Boolean.valueOf(false);
            Boolean isAllThrough = Boolean.valueOf(true);

            boolean enable = SystemParamHelper.getSystemParameter(getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
            boolean isBreak = false;
            String openType = (String)this.getModel().getValue("opentype");
            if ((enable) && (!data.getBoolean("bidProject.bidpublish")))
                isBreak = true;
            for (DynamicObject section : sections) {
                Boolean isAllNull = Boolean.valueOf(true);
                Boolean isSupplier = Boolean.valueOf(false);
                DynamicObjectCollection supps = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supp : supps) {
                    isSupplier = Boolean.valueOf(true);
                    Boolean isInvalid = Boolean.valueOf(supp.getBoolean("supplier_isinvalid"));
                    Boolean isTender = Boolean.valueOf(supp.getBoolean("supplier_istender"));
                    if ((isInvalid.booleanValue()) || (!isTender.booleanValue()))
                        continue;
                    isAllNull = Boolean.valueOf(false);

                    DynamicObjectCollection techAttachs = supp.getDynamicObjectCollection("supplier_techattach");
                    DynamicObjectCollection comAttachs = supp.getDynamicObjectCollection("supplier_comattach");

                    if (BidOpenTypeEnum.MULTI.getValue().equals(openType)) {
                        if ((techAttachs.isEmpty()) || (comAttachs.isEmpty()))
                            isFileNull = Boolean.valueOf(true);
                        continue;
                    }
                    if ((techAttachs.isEmpty()) && (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType))) {
                        isFileNull = Boolean.valueOf(true);
                        continue;
                    }
                    if ((!comAttachs.isEmpty()) || (!BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)))
                        continue;
                    isFileNull = Boolean.valueOf(true);
                }

                if ((!isSupplier.booleanValue()) || (!isAllNull.booleanValue()))
                    continue;
                allNull = Boolean.valueOf(true);
            }
            if (allNull.booleanValue()) {
                String agreeSubmit = null;
                try {
                    agreeSubmit = (String)getPageCache().get("agreeSubmit");
                } catch (Exception e) {
                }
                if (agreeSubmit == null) {
                    isAllThrough = Boolean.valueOf(false);
                    getView().showTipNotification(
                        ResManager.loadKDString("\u5B58\u5728\u6807\u6BB5\u4F9B\u5E94\u5546\u5747\u6DD8\u6C70\u6216\u672A\u6295\u6807\uFF0C\u4E0D\u5141\u8BB8\u63D0\u4EA4\u3002", "BidOpenEditUI_45",
                            "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if ((!enable) && (!isBreak) && (isFileNull.booleanValue()) && (isAllThrough.booleanValue())) {
                String agreeHasNoFile = null;
                try {
                    agreeHasNoFile = (String)getPageCache().get("agreeHasNoFile");
                } catch (Exception e) {
                }
                if (agreeHasNoFile == null) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("agreeHasNoFile", this);
                    getView().showConfirm(
                        ResManager.loadKDString("\u5B58\u5728\u672A\u4E0A\u4F20\u6807\u4E66\u7684\u5206\u5F55\uFF0C\u8BF7\u786E\u8BA4\u662F\u5426\u63D0\u4EA4\uFF1F", "BidOpenEditUI_8",
                            "scm-bid-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                    args.setCancel(true);
                    isAllThrough = Boolean.valueOf(false);
                } else {
                    isAllThrough = Boolean.valueOf(true);
                }
            }
            if (isAllThrough.booleanValue()) {
                getPageCache().put("agreeSubmit", null);
                getPageCache().put("agreeHasNoFile", null);
            }
        }

        if (StringUtils.equals("confirmopen", operate.getOperateKey())) {
            DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");

            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id,billstatus",
                new QFilter[] {new QFilter("billstatus", "not in", new String[] {BillStatusEnum.ADJUSTING.getVal(), BillStatusEnum.INVALID.getVal()}),
                    new QFilter("bidproject", "=", bidProject.getPkValue())});
            if (bidPublish != null) {
                String billStatus = bidPublish.getString("billstatus");
                if (!BillStatusEnum.PUBLISHED.getVal().equals(billStatus)) {
                    getView().showTipNotification(
                        ResManager.loadKDString("\u8BF7\u5148\u5904\u7406\u53D1\u6807\u4E1A\u52A1\u518D\u786E\u8BA4\u5F00\u6807\u3002", "BidOpenEditUI_9",
                            "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            boolean clarificaiton = bidProject.getBoolean("clarificaiton");
            if (clarificaiton) {
                QFilter qFilter = new QFilter("billstatus", "not in", new String[] {"D", "F"});
                QFilter qFilter1 = new QFilter("bidproject", "=", bidProject.getPkValue());
                boolean exists = QueryServiceHelper.exists("bid_clarificaiton", new QFilter[] {qFilter, qFilter1});
                if (exists) {
                    getView().showTipNotification(ResManager.loadKDString("\u5B58\u5728\u8FDB\u884C\u4E2D\u72B6\u6001\u7684\u62DB\u6807\u4EA4\u5E95\u5355\uFF0C\u8BF7\u5148\u5904\u7406\u5B8C\u6210\u540E\uFF0C\u518D\u8FDB\u884C\u540E\u7EED\u4E1A\u52A1\u64CD\u4F5C\u3002",
                        "BidOpenEditUI_10", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            DynamicObjectCollection sections = this.getModel().getEntryEntity("bidsection");
            Boolean allNull = Boolean.valueOf(false);
            Boolean isAllThrough = Boolean.valueOf(true);
            for (DynamicObject section : sections) {
                Boolean isAllNull = Boolean.valueOf(true);
                Boolean isSupplier = Boolean.valueOf(false);
                DynamicObjectCollection supps = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supp : supps) {
                    isSupplier = Boolean.valueOf(true);
                    Boolean isInvalid = Boolean.valueOf(supp.getBoolean("supplier_isinvalid"));
                    Boolean isTender = Boolean.valueOf(supp.getBoolean("supplier_istender"));
                    if ((isInvalid.booleanValue()) || (!isTender.booleanValue()))
                        continue;
                    isAllNull = Boolean.valueOf(false);
                }
                if ((!isSupplier.booleanValue()) || (!isAllNull.booleanValue()))
                    continue;
                allNull = Boolean.valueOf(true);
            }
            if (allNull.booleanValue()) {
                String agreeSubmit = null;
                try {
                    agreeSubmit = (String)getPageCache().get("agreeOpen");
                } catch (Exception e) {
                }
                if (agreeSubmit == null) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("agreeOpen", this);
                    getView().showConfirm(
                        ResManager.loadKDString("\u5B58\u5728\u6807\u6BB5\u4F9B\u5E94\u5546\u5747\u6DD8\u6C70\u6216\u672A\u6295\u6807\uFF0C\u8BF7\u786E\u8BA4\u662F\u5426\u786E\u8BA4\u5F00\u6807\uFF1F", "BidOpenEditUI_11",
                            "scm-bid-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                    args.setCancel(true);
                    isAllThrough = Boolean.valueOf(false);
                }
            }
            if (isAllThrough.booleanValue()) {
                getPageCache().put("agreeOpen", null);
            }

            // 校验开标时间
            checkOpenTime(this.getModel().getDataEntity(true), args);
        }

        // 抽取专家
        if (StringUtils.equals("extractproficient", operate.getOperateKey())) {
            Map<String, Object> extractMap = new HashMap<>();
            extractMap.put("formId", FormTypeConstants.getFormConstant("proficient_extract", this.getClass()));
            boolean isExistProficientExtract = false;
            QFilter qFilter = new QFilter("bidopenname", "=", this.getModel().getValue("id"));
            DynamicObjectCollection result =
                QueryServiceHelper.query(FormTypeConstants.getFormConstant("proficient_extract", this.getClass()), "id", qFilter.toArray());
            for (DynamicObject dynamicObject : result) {
                if (dynamicObject != null) {
                    isExistProficientExtract = true;
                    extractMap.put("pkId", dynamicObject.get("id").toString());
                }
            }
            FormShowParameter extractPara = null;
            String extractId = String.valueOf(getModel().getValue("extractrecoid"));
            if (extractId.equals(" ")) {
                extractId = null;
            }
            extractPara = FormShowParameter.createFormShowParameter(extractMap);
            if (extractId != null) {
                extractPara.setCustomParam("oldExtractId", extractId);
            }
            if (isExistProficientExtract) {
                extractPara.setStatus(OperationStatus.EDIT);
            } else {
                extractPara.setStatus(OperationStatus.ADDNEW);
            }
            extractPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 获取已有专家
            ArrayList<String> existedProficientList = new ArrayList<>();
            int proficientCount = this.getModel().getEntryRowCount("bidopen_proficient");
            for (int i = 0; i < proficientCount; i++) {
                DynamicObject bidOpenProficient = this.getModel().getEntryRowEntity("bidopen_proficient", i);
                DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
                if (proficient != null && proficient.getPkValue() != null) {
                    existedProficientList.add(proficient.getString("id"));
                }
            }
            String billStatus = this.getModel().getValue("billstatus").toString();
            if ("A".equals(billStatus) || "D".equals(billStatus)) {
                extractPara.setStatus(OperationStatus.ADDNEW);
            } else {
                extractPara.setStatus(OperationStatus.VIEW);
            }

            extractPara.setCustomParam("id", this.getModel().getValue("id").toString());
            extractPara.setCustomParam("existedProficient", existedProficientList);
            extractPara.setCustomParam("bidproject", ((DynamicObject)this.getModel().getValue("bidproject")).getPkValue());
            extractPara.setCloseCallBack(new CloseCallBack(this, "extractproficient"));
            this.getView().showForm(extractPara);
        }

        //供应商废标
        if ("supplierinval".equals(operate.getOperateKey())) {
            boolean exsitBackBid = new ReBackBidUtil(getOpenAppId()).checkBackBidFinished(((DynamicObject)this.getModel().getValue("bidproject")).getPkValue());
            if (exsitBackBid) {
                getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行在次发标。", "BidPublishEditUI_60", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    public void checkOpenTime(DynamicObject dataEntity, BeforeDoOperationEventArgs args) {
        //校验开标时间：按开标类型校验对应的开标时间是否已到
        String opentype = dataEntity.getString("opentype");
        Date date = new Date();
        Date bidopentime = dataEntity.getDate("bidopentime");
        if (!(bidopentime == null)) {
            if (bidopentime.after(date) && "MULTI".equals(opentype)) {
                this.getView().showTipNotification(ResManager.loadKDString("未到开标时间，不可开标。", "BidOpenEditUI_42", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }

        }

        Date techopenbidtime = dataEntity.getDate("techopenbidtime");
        if (!(techopenbidtime == null)) {
            if ("TECHNICAL".equals(opentype) && techopenbidtime.after(date)) {
                this.getView().showTipNotification(ResManager.loadKDString("技术标开标时间必须早于当前时间。", "BidOpenEditUI_43", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        Date busopenbidtime = dataEntity.getDate("busopenbidtime");
        if (!(busopenbidtime == null)) {
            if ("BUSSINESS".equals(opentype) && busopenbidtime.after(date)) {
                this.getView().showTipNotification(ResManager.loadKDString("商务标开标时间必须早于当前时间。", "BidOpenEditUI_44", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 设置供应商分录列显示隐藏
     */
    private void setSupplierVisible(boolean visible) {
        boolean enable = SystemParamHelper.getSystemParameter(getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            this.getView().setVisible(visible,
                    new String[] {"supplier_manager", "supplier_techattach", "supplier_comattach", "supplier_tenattach", "supplier_otherattach",
                            "supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "supplier_illustration",
                            "supplier_workday", "operationcolumnap", "supplier_rate", "float_scale"});
        } else {
            this.getView().setVisible(enable, new String[] {"operationcolumnap"});
        }
        setDataColStatus();
    }

    private DynamicObject getBidOpenByOpenType(BidOpenTypeEnum openType){
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal());
        qFilter = qFilter.and(new QFilter("opentype", "=", openType.getValue()));
        qFilter = qFilter.and(new QFilter("bidproject", "=", bidProject.getPkValue()));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bid_bidopen",
                "id",
                new QFilter[] {qFilter});
        if(null != obj){
           return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), this.getModel().getDataEntityType());
        }
        return null;
    }

}
