/*
 * For a bid project whose technical and commercial parts are opened and evaluated separately,
 * shows four step panels and opens the matching opening or evaluation bill for four operation
 * keys. doBidProcessOp runs the parent logic, then openMainFromByBidProcess reloads the project
 * and checks separate opening. It then fills a parameter map, queries bills through
 * loadDataByFormIdAndType, picks one and opens it. controlProcess and a refreshmark change both
 * call setOrRefreshImagePanel after the same check. That method paints each step panel from
 * BidSubCenterJsUtil's metadata, using exsitCurrentStepData, and highlights the active step.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.formplugin.bill.util.BidProjectProcessUtil;

/**
 * 标项编辑态
 */
public class BidSubCenterEdit extends BidCenterEdit {
    /**
     * Keys of the parameter map that openMainFromByBidProcess fills and loadDataByFormIdAndType
     * reads; that method needs all four set before it is called.
     */
    public static final String FORMID = "formId";
    public static final String BIDPROJECTID = "biprojectId";
    public static final String TYPE = "type";
    public static final String TYPEFIELDNAME = "typeFieldName";

    /**
     * 标项界面
     * @param operateKey
     */
    @Override
    public void doBidProcessOp(String operateKey) {
        // The parent's handling always runs first; the extra steps apply only to the four keys of
        // operateKeyToStepMap: techbidopen, busibidopen, techbidevaluation and busibidevaluation.
        super.doBidProcessOp(operateKey);
        if (this.operateKeyToStepMap().containsKey(operateKey)) {
            this.getModel().setValue("exitmark", Boolean.FALSE);
            this.openMainFromByBidProcess(operateKey);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Every field except refreshmark goes to the parent's handler; a refreshmark change only
        // repaints the step panels.
        if (!fieldKey.equals("refreshmark")) {
            super.propertyChanged(e);
        } else {
            // 刷新图标栏
            ChangeData cd = e.getChangeSet()[0];
            String newVal = cd.getNewValue().toString();
            if (StringUtils.isNotEmpty(newVal)) {
                // The operation key is the text before the first "#", e.g. "techbidopen#x" gives
                // "techbidopen"; an empty new value does nothing.
                String opKey = newVal.split("#")[0];
                DynamicObject bidProject = this.getModel().getDataEntity();
                Object bidProjectId = bidProject.getPkValue();
                // The project is reloaded through BidProjectProcessUtil, and the loaded record,
                // not the form's data entity, decides whether opening is separate.
                bidProject = BidProjectProcessUtil
                        .getBidProjectData(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
                boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProject);
                // Without separate opening, the four separate step panels are hidden and no icons
                // are set.
                if (!separateOpen) {
                    this.getView().setVisible(Boolean.FALSE, "flex_bidopen_js", "flex_bidopen_sw",
                            "flex_bidevaluation_js", "flex_bidevaluation_sw");
                    return;
                }
                // 设置或刷新流程图标
                this.setOrRefreshImagePanel(opKey, bidProject);
            }
        }
    }

    /**
     * 打开主界面
     * @param operateKey
     */
    @Override
    public void openMainFromByBidProcess(String operateKey) {
        Object projectId = this.getModel().getDataEntity().getPkValue();
        // An unsaved project has no primary key, so the parent logic handles it.
        if (projectId == null) {
            super.openMainFromByBidProcess(operateKey);
            return;
        }
        // 不分开开标时走父类逻辑
        DynamicObject bidProjectData = BidProjectProcessUtil
                .getBidProjectData(projectId, FormTypeConstants.getFormConstant("project", this.getClass()));
        boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProjectData);
        // Projects not opened separately use the parent's combined flow.
        if (!separateOpen) {
            super.openMainFromByBidProcess(operateKey);
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put(BIDPROJECTID, projectId);
        // 获取子流程中开标和评标的单据formId
        String formId = BidCenterConstant.getFormIdByOPKey(operateKey, this.getClass());
        paramsMap.put(FORMID, formId);
        // 技术标开标前，用户要想查看商务标，则需要提示还未完成技术标开标
        if ("busibidopen".equals(operateKey)) {
            // 存在状态不为O的技术标开标单据时不允许查看
            paramsMap.put(TYPE, BidOpenTypeEnum.TECHNICAL.getValue());
            paramsMap.put(TYPEFIELDNAME, "opentype");
            DynamicObject[] techDatas = this.loadDataByFormIdAndType(paramsMap);
            Optional<DynamicObject> first = Arrays.stream(techDatas)
                    .filter(data -> !"O".equals(data.getString("billstatus"))).findFirst();
            if (first.isPresent()) {
                // 该标项尚未完成技术标开标
                this.getView().showTipNotification(ResManager.loadKDString(
                        "技术标开标尚未完成，不允许查看商务标。", "BidSubCenterEdit_5", "scm-bid-formplugin"));
                return;
            }

        }
        // Sets the type value and the field to filter on: opentype for opening, evaltype for
        // evaluation. Any other key falls back to the parent.
        switch (operateKey) {
            case "techbidopen":
                // 技术标开标
                paramsMap.put(TYPE, BidOpenTypeEnum.TECHNICAL.getValue());
                paramsMap.put(TYPEFIELDNAME, "opentype");
                break;
            case "busibidopen":
                // 商务标开标
                paramsMap.put(TYPE, BidOpenTypeEnum.BUSSINESS.getValue());
                paramsMap.put(TYPEFIELDNAME, "opentype");
                break;
            case "techbidevaluation":
                // 技术标评标
                paramsMap.put(TYPE, BidOpenTypeEnum.TECHNICAL.getValue());
                paramsMap.put(TYPEFIELDNAME, "evaltype");
                break;
            case "busibidevaluation":
                // 商务标评标
                paramsMap.put(TYPE, BidOpenTypeEnum.BUSSINESS.getValue());
                paramsMap.put(TYPEFIELDNAME, "evaltype");
                break;
            default:
                super.openMainFromByBidProcess(operateKey);
                return;
        }
        DynamicObject[] datas = this.loadDataByFormIdAndType(paramsMap);
        // With no matching bill, the tip names the step using the display name from
        // getBillChineseNameByOperation.
        if (datas == null || datas.length == 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该立项尚未发生%s业务,不允许查看。",
                    "BidSubCenterEdit_4", "scm-bid-formplugin", new Object[0]),
                    this.getBillChineseNameByOperation().get(operateKey)));
            return;
        }
        DynamicObject data = null;
        if (datas.length == 1) {
            data = datas[0];
        } else {
            // 优先取状态为O或C的单据，否则默认取第一条
            Optional<DynamicObject> first = Arrays.stream(datas).filter(
                    item -> Arrays.asList("O", "C")
                            .contains(item.getString("billstatus"))).findFirst();
            data = first.orElseGet(() -> datas[0]);
        }
        // Opens the chosen bill with its id and status, passing the original operation key on.
        this.openMainFrom(formId, data.getPkValue(), data.getString("billstatus"), operateKey);
    }

    /**
     * Display names for the no-data tip, keyed by the same four operation keys as the switch
     * above.
     */
    public Map<String, String> getBillChineseNameByOperation(){
        Map<String, String> map = new HashMap<>(4);
        map.put("techbidopen", ResManager.loadKDString("技术标开标", "BidSubCenterEdit_0", "scm-bid-formplugin"));
        map.put("busibidopen", ResManager.loadKDString("商务标开标", "BidSubCenterEdit_1", "scm-bid-formplugin"));
        map.put("techbidevaluation", ResManager.loadKDString("技术标评标", "BidSubCenterEdit_2", "scm-bid-formplugin"));
        map.put("busibidevaluation", ResManager.loadKDString("商务标评标", "BidSubCenterEdit_3", "scm-bid-formplugin"));
        return map;
    }

    public DynamicObject[] loadDataByFormIdAndType(Map<String, Object> paramsMap) {
        // Loads only billstatus and id of bills on form FORMID that belong to BIDPROJECTID, are
        // not in status XX or X, and whose TYPEFIELDNAME field equals TYPE. The casts require
        // FORMID and TYPEFIELDNAME to hold strings.
        return BusinessDataServiceHelper
                .load((String) paramsMap.get(FORMID), String.join(",", "billstatus", "id"),
                        new QFilter[] {new QFilter("bidproject", "=", paramsMap.get(BIDPROJECTID)),
                                new QFilter("billstatus", "not in", new String[] {"XX", "X"}),
                                new QFilter((String) paramsMap.get(TYPEFIELDNAME), "=",
                                        paramsMap.get(TYPE))});
    }

    @Override
    public void controlProcess(String operateKey) {
        // After the parent's processing, repaints the step panels with the same separate-opening
        // check as the refreshmark branch of propertyChanged; an unsaved project stops here.
        super.controlProcess(operateKey);
        Object projectId = this.getModel().getDataEntity().getPkValue();
        if (projectId == null){
            return;
        }
        DynamicObject bidProjectData = BidProjectProcessUtil
                .getBidProjectData(projectId, FormTypeConstants.getFormConstant("project", this.getClass()));
        boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProjectData);
        if (!separateOpen) {
            this.getView().setVisible(Boolean.FALSE, "flex_bidopen_js", "flex_bidopen_sw",
                    "flex_bidevaluation_js", "flex_bidevaluation_sw");
            return;
        }
        this.setOrRefreshImagePanel(operateKey, bidProjectData);
    }

    /**
     * hasPermBillSet is matched against step codes "11" to "14", the keys of BidSubCenterJsUtil's
     * metadata map.
     */
    protected void setOrRefreshImagePanel(String operateKey, DynamicObject bidProjectData) {
        // 开评标有本人参与的单据
        Collection<String> hasPermBillSet = BidProjectProcessUtil.hasPermissionEntityBill(bidProjectData);
        // 标段管理员
        if(isBidAdmin()){
            hasPermBillSet = BidProjectProcessUtil.allHasPermissionEntityBill(bidProjectData);
        }
        // With no permitted step, the four separate panels are hidden. Otherwise the combined
        // panels flex_bidopen and flex_bidevaluation are hidden so only the separate ones show.
        if (hasPermBillSet.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "flex_bidopen_js", "flex_bidopen_sw",
                    "flex_bidevaluation_js", "flex_bidevaluation_sw");
            return;
        } else {
            this.getView().setVisible(Boolean.FALSE, "flex_bidopen", "flex_bidevaluation");
        }
        Map<String, Map<String, String>> allMetaDataMap = BidSubCenterJsUtil.getAllMetaDataMap();
        // The lambda needs an effectively final copy because hasPermBillSet may be reassigned
        // above.
        Collection<String> finalHasPermBillSet = hasPermBillSet;
        allMetaDataMap.forEach((key, value) -> {
            // A step the user has no part in is hidden; the return only skips to the next map
            // entry.
            if (!finalHasPermBillSet.contains(key)) {
                this.getView().setVisible(Boolean.FALSE, value.get(BidSubCenterJsUtil.PANELKEY));
                return;
            }
            // A permitted step gets the data or no-data icon depending on whether a bill not in
            // status XX or X exists. Each panel reaching this point first gets the inactive blue
            // background.
            boolean exsit = this.exsitCurrentStepData(key, bidProjectData.getPkValue());
            Image image = this.getControl(value.get(BidSubCenterJsUtil.IMAGEKEY));
            image.setUrl(exsit ? value.get(BidSubCenterJsUtil.DATAIMAGE) : value.get(BidSubCenterJsUtil.NODATAIMAEG));
            Container panel = this.getControl(value.get(BidSubCenterJsUtil.PANELKEY));
            panel.setBackgroundImg(BidSubCenterJsUtil.BILUIMAGE_URL);
        });
        // This runs after the loop so the active step's white background and clicked icon replace
        // the inactive look just set. E.g. techbidopen maps to "11", so flex_bidopen_js turns
        // white and jskb shows kb_40_40.png. An operation key outside the four leaves no panel
        // active.
        Map<String, String> mediaMap = allMetaDataMap.get(this.operateKeyToStepMap().get(operateKey));
        if (mediaMap == null) {
            return;
        }
        Container panel = this.getControl(mediaMap.get(BidSubCenterJsUtil.PANELKEY));
        panel.setBackgroundImg(BidSubCenterJsUtil.ACTIVEIMAEG_URL);
        Image image = this.getControl(mediaMap.get(BidSubCenterJsUtil.IMAGEKEY));
        image.setUrl(mediaMap.get(BidSubCenterJsUtil.CLICKDATAIMAEG));
    }

    /**
     * Maps each operation key to a step code by array position: techbidopen to "11", busibidopen
     * to "12", techbidevaluation to "13", busibidevaluation to "14". doBidProcessOp also uses its
     * keys to decide which operations open a bill.
     */
    public Map<String, String> operateKeyToStepMap() {
        Map<String, String> map = new HashMap<>(4);
        map.put("techbidopen", BidSubCenterJsUtil.SPEARATE_BUSINESS_STEP[0]);
        map.put("busibidopen", BidSubCenterJsUtil.SPEARATE_BUSINESS_STEP[1]);
        map.put("techbidevaluation", BidSubCenterJsUtil.SPEARATE_BUSINESS_STEP[2]);
        map.put("busibidevaluation", BidSubCenterJsUtil.SPEARATE_BUSINESS_STEP[3]);
        return map;
    }

    /**
     * 当前流程是否存在数据
     *
     * @param step
     * @param bidprojectId
     */
    public boolean exsitCurrentStepData(String step, Object bidprojectId) {
        // The step code picks the form and the type field. "11" and "12" query the bidopen form on
        // opentype, and "13" and "14" query the bidevaluation form on evaltype. Odd codes use the
        // technical type and even codes the business type.
        String formId = null;
        List<QFilter> qFilterList = new ArrayList<>(5);
        qFilterList.add(new QFilter("bidproject", "=", bidprojectId));
        qFilterList.add(new QFilter("billstatus", "not in",
                new String[] {"XX", "X"}));
        switch (step) {
            case "11":
                formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
                qFilterList.add(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                break;
            case "12":
                formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
                qFilterList.add(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                break;
            case "13":
                formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
                qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                break;
            case "14":
                formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
                qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                break;
            default:
                break;
        }
        // True when at least one bill of the project not in status XX or X matches the step's
        // type.
        return QueryServiceHelper
                .exists(formId, qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 判断当前用户是否标段管理员
     * @return boolean
     */
    public boolean isBidAdmin(){
        // A user counts as admin when their roles include the role id from bidAdminRoleId;
        // overriding that method changes which role counts.
        Set<String> roles = PermissionServiceHelper.getRolesByUser(RequestContext.get().getCurrUserId());
        return roles.contains(this.bidAdminRoleId());
    }

    /**
     * 标段管理员角色id
     */
    public String bidAdminRoleId(){
        // Fixed role id that isBidAdmin looks for in the current user's roles.
        return "/FFXFSRKI73+";
    }
}
