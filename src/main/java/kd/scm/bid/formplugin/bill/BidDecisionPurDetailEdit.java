/*
 * Edits one supplier's final-quote rows and dispute (return) rows for a single bid section in a
 * child page, then sends them back to the decision form that opened it. On bind it copies that
 * supplier's rows from the parent's current section entry into its own two entries. Users can pull
 * in more parent rows through a modal list, and edits to price, amount or rate fields recompute
 * tax and net amounts. The callbacksave operation checks the decision's status, quantities against
 * the bid project, and amounts against control and audit limits, then packs the rows into a map
 * returned to the parent. Custom parameters from the parent (supplierid, sectionId,
 * entryCurrentRowIndex, bidType, isMaterialpur, isratebidding, amountMap) drive most steps.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * Handles the child page's view events. It also listens to the filter event of the bill list
 * control billlistap, so that list shows only rows of the current project, section and supplier.
 */
public class BidDecisionPurDetailEdit extends AbstractFormPlugin implements SetFilterListener {

    /**
     * 字段赋值数组
     */
    String[] supfinalDetails = {"lpurentrycontent", "lpurentryproject", "lmaterialid", "lmaterialdes", "lqty",
            "linclutaxprice", "linclutaxamount", "lbd_taxrate", "ltaxrate", "ltaxamount", "lexcepttaxamount",
            "lcostrate"};

    /**
     * Field keys copied one-to-one from the parent's final-quote rows into this page's final-quote
     * entry when the parent app is "rebm"; unlike supfinalDetails above, it also carries
     * lresourceitem. The two back-detail arrays below do the same for the dispute entry. Any key
     * added to these arrays must exist in both the parent and child entries, because
     * createFinalPurDetailEntry and createBackPurDetailEntry read and write each key by name.
     */
    String[] rebmfinalDetails = {"lpurentrycontent", "lpurentryproject", "lmaterialid", "lresourceitem",
            "lmaterialdes", "lqty",
            "linclutaxprice", "linclutaxamount", "ltaxrate", "ltaxamount", "lexcepttaxamount", "lcostrate", "lbd_taxrate"};
    //返还项（非rebm应用）
    String[] supbackDetails = {"purentrycontent", "purentryproject", "materialid", "materialdes", "qty",
            "inclutaxprice", "inclutaxamount", "bd_taxrate", "taxrate", "taxamount", "excepttaxamount",
            "costrate"};
    //返还项（rebm应用）
    String[] rebmbackDetails = {"purentrycontent", "purentryproject", "resourceitem", "materialid", "materialdes", "qty",
            "inclutaxprice", "inclutaxamount", "taxrate", "taxamount", "excepttaxamount",
            "costrate", "bd_taxrate"};


    @Override
    public void registerListener(EventObject e) {
        // The framework calls this for each plugin instance, so the bill list filter listener is
        // attached here on every call.
        super.registerListener(e);
        registerBill();
    }

    @Override
    public void initialize() {
        super.initialize();

        // The page cache outlives a single plugin instance. This extra registration therefore runs
        // only while regiestFlag is absent; once "1" is stored, later initialisations of the same
        // page skip it.
        String regiestFlag = getView().getPageCache().get("regiestFlag");
        if (null == regiestFlag) {
            registerBill();
            getView().getPageCache().put("regiestFlag", "1");
        }
    }

    private void registerBill() {
        BillList gradeBillList = getControl("billlistap");
        // Once the listener is attached, setFilter below is called before the list runs its query,
        // so the list never loads rows outside the current project, section and supplier.
        gradeBillList.addSetFilterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取父窗口传参
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only the EDIT status shows the save button and enables add and delete. Any other status
        // disables them and also hides the whole entry toolbar baritemap.
        String billStatus = formShowParameter.getStatus().toString();
        if ("EDIT".equals(billStatus)) {
            getView().setVisible(Boolean.TRUE, "callbacksave");
            getView().setEnable(Boolean.TRUE, "addnew");
            getView().setEnable(Boolean.TRUE, "delete");
        } else {
            getView().setVisible(Boolean.FALSE, "callbacksave");
            getView().setEnable(Boolean.FALSE, "addnew");
            getView().setEnable(Boolean.FALSE, "delete");
            //查看状态下隐藏分录基础操作
            getView().setVisible(Boolean.FALSE, "baritemap");
        }
        String parentFormId = formShowParameter.getParentFormId();
        // 如果是定标界面的信息维护给予主表标识
        if ("bid_decisionwinning".equals(parentFormId)) {
            // The winning-bid forms of both apps are mapped to their decision forms, so the check
            // below accepts this page whether it was opened from a decision or a winning-bid page.
            parentFormId = "bid_decision";
        } else if ("rebm_decisionwinning".equals(parentFormId)) {
            parentFormId = "rebm_decision";
        }
        // When the parent is not the decision form configured for this plugin's app, nothing is
        // copied and the entries keep whatever the model bound.
        if (!StringUtils.equals(FormTypeConstants.getFormConstant("decision", this.getClass()), parentFormId)) {
            return;
        }
        // entryCurrentRowIndex selects the focused row of the parent's bidsection entry. The cast
        // requires an Integer custom parameter; a missing value fails when unboxed.
        int entryCurrentRowIndex = (int) formShowParameter.getCustomParam("entryCurrentRowIndex");
        DynamicObject currencySection = getView().getParentView().getModel().getEntryRowEntity("bidsection",
                entryCurrentRowIndex);
        String supplierid = (String) formShowParameter.getCustomParam("supplierid");
        String sectionId = (String) formShowParameter.getCustomParam("sectionId");
        //在父窗口 切换标段后，也要切到子窗口改标段明细
        DynamicObjectCollection finalPurDetails = currencySection.getDynamicObjectCollection("supfinaldetail");
        DynamicObjectCollection backPurDetails = currencySection.getDynamicObjectCollection("supbackdetail");
        // getDataEntity(true) returns the full entity with its entries, so the two collections
        // taken below are this page's live entries. The create methods clear and refill them.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection backFinalDetail = dataEntity.getDynamicObjectCollection("supbackdetail");//最终报价争议说明
        DynamicObjectCollection supFinalDetail = dataEntity.getDynamicObjectCollection("supfinaldetail");//最终报价明细

        // Final rows are rebuilt first, then dispute rows. Each call clears its target, so binding
        // again never duplicates rows.
        createFinalPurDetailEntry(supplierid, sectionId, finalPurDetails, supFinalDetail);

        createBackPurDetailEntry(supplierid, sectionId, backPurDetails, backFinalDetail);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        BillList billList = (BillList) setFilterEvent.getSource();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // bidprojectid must be passed as a Long and supplierid as a numeric string. Long.parseLong
        // below throws NumberFormatException for anything else, including null.
        Long bidproject = (Long) formShowParameter.getCustomParam("bidprojectid");//项目
        String sectionName = (String) formShowParameter.getCustomParam("sectionName");//标段名称
        String supplier = (String) formShowParameter.getCustomParam("supplierid");//供应商


        QFilter projectqfilter = new QFilter("bidproject", "=", bidproject);
        QFilter sectionfilter = new QFilter("sectionname", "=", sectionName);
        QFilter supplierfilter = new QFilter("supplier", "=", Long.parseLong(supplier));


        //子页面列表 增加  主表选择标段并带出对应供应商
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // The three equality filters are added to the filters the list already carries, rather
        // than replacing them.
        qFilters.add(projectqfilter);
        qFilters.add(sectionfilter);
        qFilters.add(supplierfilter);


    }

    /**
     * 根据供应商、配置标段数据，配置父窗口标段、供应商信息,创建最终报价争议说明
     *
     * @param supplierid      供应商
     * @param sectionId       配置标段
     * @param backPurDetails
     * @param backFinalDetail
     */
    protected void createBackPurDetailEntry(String supplierid, String sectionId, DynamicObjectCollection backPurDetails, DynamicObjectCollection backFinalDetail) {
        // Clearing first means that after each call the target holds exactly the parent's rows for
        // this supplier. Rows match when supplierid equals the supplier primary key as a string,
        // e.g. "1001" matches a pursupplier whose key is 1001. A parent row without pursupplier
        // makes getPkValue throw a NullPointerException.
        backFinalDetail.clear();
        for (DynamicObject backPurDetail : backPurDetails) {
            DynamicObject backCurrencySupplier = backPurDetail.getDynamicObject("pursupplier");//获取当前定标单  标段下供应商
            if (StringUtils.equals(supplierid, backCurrencySupplier.getPkValue().toString())) {
                DynamicObject backFinalDetailModel = backFinalDetail.addNew();//目标分录
                // sectionId is stamped from the custom parameter instead of being copied, so every
                // row built here carries the section the page was opened for.
                backFinalDetailModel.set("sectionId", sectionId);//目标配置标段id
                backFinalDetailModel.set("pursupplier", backCurrencySupplier);//供应商
                String[] details = null;
                // The key list is chosen from the parent model's app id, not this page's own app.
                // The choice is re-evaluated for every matching row.
                if (StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
                    details = rebmbackDetails;
                } else {
                    details = supbackDetails;
                }
                for (String key : details) {
                    backFinalDetailModel.set(key, backPurDetail.get(key));
                }
            }
        }
    }

    /**
     * 根据供应商、配置标段数据，配置父窗口标段、供应商信息,创建最终报价明细
     *
     * @param supplierid      供应商
     * @param sectionId       配置标段
     * @param finalPurDetails
     * @param supFinalDetail
     */
    protected void createFinalPurDetailEntry(String supplierid, String sectionId, DynamicObjectCollection finalPurDetails, DynamicObjectCollection supFinalDetail) {
        // Works like createBackPurDetailEntry but on the l-prefixed final-quote fields. Parent
        // rows whose isdelinsonpage flag is true are not copied, so only the remaining rows of
        // this supplier reach the child.
        supFinalDetail.clear();
        for (DynamicObject finalPurDetail : finalPurDetails) {
            DynamicObject finalCurrencySupplier = finalPurDetail.getDynamicObject("lpursupplier");//获取当前定标单  标段下供应商
            if (StringUtils.equals(supplierid, finalCurrencySupplier.getPkValue().toString())) {
                boolean isdelinsonpage = finalPurDetail.getBoolean("isdelinsonpage");
                if (isdelinsonpage) {
                    continue;
                }
                DynamicObject supFinalDetailModel = supFinalDetail.addNew();//目标分录
                // The final entry uses lsectionid and lpursupplier rather than the unprefixed keys
                // of the dispute entry. Later lookups in this class read these same names.
                supFinalDetailModel.set("lsectionid", sectionId);//目标配置标段id
                supFinalDetailModel.set("lpursupplier", finalCurrencySupplier);//供应商
                String[] details = null;
                if (StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
                    details = rebmfinalDetails;
                } else {
                    details = supfinalDetails;
                }
                for (String key : details) {
                    supFinalDetailModel.set(key, finalPurDetail.get(key));
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only callbacksave and addnew are handled here; other operations pass through untouched.
        // For callbacksave the checks run in a fixed order: decision status, then quantities, then
        // amounts. Each failure cancels the operation and returns before the next check runs.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "callbacksave")) {
            //定标保存前，校验定标单据状态
            Object id = this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject bidDecision=null;
            // 已生成定标单据才需验证单据状态
            if (id != null && !id.equals(0)) {
                // An id of null or 0 means no decision bill exists yet. In that case the status
                // check is skipped, and so is the quantity check, because it needs the project of
                // that bill.
                bidDecision = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("decision", this.getClass()));
                String billstatus = bidDecision.getString("billstatus");// 单据状态
                // Only statuses "A" and "D" allow saving. Any other value, e.g. "B", shows the
                // notification and cancels. A null billstatus would throw here.
                if (!(billstatus.equals("A") || billstatus.equals("D"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前定标单据已被提交，不允许保存。", "BidDecisionPurDetailEdit_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            Long bidProjectId = 0L;
            //获取当前标段项目ID
            if (bidDecision !=null&& bidDecision.getDynamicObject("bidproject")!=null) {
                bidProjectId = bidDecision.getDynamicObject("bidproject").getLong("id");
            }
            //校验当前定标明细数量是否大于可分配数量
            String checkMessage = bidProjectId == 0L ? "" : checkMaterialNumber(bidProjectId);
            // bidProjectId stays 0 when there is no saved decision or its bidproject is empty. The
            // quantity check is then skipped with an empty message.
            if (!StringUtils.isEmpty(checkMessage)) {
                getView().showTipNotification(checkMessage);
                args.setCancel(true);
                return;
            }
            //最终报价校验
            Map<String, Map<String, BigDecimal>> amountMap = (Map<String, Map<String, BigDecimal>>)
                    this.getView().getFormShowParameter().getCustomParam("amountMap");
            // amountMap holds two maps from the parent, controlamount and finalauditamount, keyed
            // by section id + supplier key + content + project key + material key. When amountMap
            // is absent, callbacksave ends here without returning data or prompting.
            if (amountMap != null) {
                DynamicObject purdetailmain = getModel().getDataEntity(true);
                DynamicObjectCollection supfinaldetail = purdetailmain.getDynamicObjectCollection("supfinaldetail");//最终报价明细分录
                Map<String, BigDecimal> controlMap = amountMap.get("controlamount");
                Map<String, BigDecimal> finalMap = amountMap.get("finalauditamount");
                List<String> errorTips = new ArrayList<>(16);

                int i;
                for (i = 0; i < supfinaldetail.size(); i++) {
                    DynamicObject entry = supfinaldetail.get(i);
                    // The key parts read here are concatenated in the same order the lookups use.
                    // For example, section "S1", supplier 1001, content "Pipe", project 5 and
                    // material 7 give "S11001Pipe57". A row without lpursupplier throws at
                    // getPkValue.
                    String lsectionid = entry.getString("lsectionid");
                    String lpurentrycontent = entry.getString("lpurentrycontent");
                    Object lpursupplier = entry.getDynamicObject("lpursupplier").getPkValue();
                    BigDecimal linclutaxamount = entry.getBigDecimal("linclutaxamount");

                    DynamicObject lpurentryproject = entry.getDynamicObject("lpurentryproject");
                    // Without a project stage the key uses the literal "123" in that position, and
                    // without a material it uses an empty string. Such rows match only amountMap
                    // keys built with the same literals.
                    Object projectId = "123";
                    if (lpurentryproject != null) {
                        projectId = lpurentryproject.getPkValue();
                    }
                    DynamicObject lmaterialid = entry.getDynamicObject("lmaterialid");
                    Object materialId = "";
                    if (lmaterialid != null) {
                        materialId = lmaterialid.getPkValue();
                    }
                    if (controlMap != null && finalMap != null) {
                        BigDecimal botcontrolamount = controlMap.get(lsectionid + (lpursupplier) + lpurentrycontent + projectId + materialId);
                        BigDecimal finalauditamount = finalMap.get(lsectionid + (lpursupplier) + lpurentrycontent + projectId+
                                 materialId);

                        /**
                         * 缺少对应金额时，不进行该项金额校验
                         */
                        boolean isBotControl=false;
                        boolean isFinal=false;
                        // A missing amount is treated as zero and its flag is set, so that limit
                        // is ignored in the comparisons below. For example, when finalauditamount
                        // is missing, only the control amount is checked.
                        if (finalauditamount==null){
                            isFinal=true;
                            finalauditamount =BigDecimal.ZERO;
                        }
                        if (botcontrolamount==null){
                            isBotControl=true;
                            botcontrolamount =BigDecimal.ZERO;
                        }

                        // When both limits are zero, whether missing or stored as zero, the row is
                        // not checked. Otherwise the first matching message wins. A row of 1200
                        // against final 1000 and control 1100 gets the combined message; against
                        // final 1000 and control 1500 it gets only the final-amount message.
                        if (botcontrolamount.compareTo(BigDecimal.ZERO) != 0 || finalauditamount.compareTo(BigDecimal.ZERO) != 0) {
                            if (isBotControl!=true&&isFinal!=true && linclutaxamount.compareTo(finalauditamount) > 0 && linclutaxamount.compareTo(botcontrolamount) > 0) {
                                errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于采购控制金额、标底最终金额;",
                                        "BidDecisionPurDetailEdit_6", "scm-bid-formplugin", new Object[0]), i + 1));
                            } else if (isFinal!=true&&linclutaxamount.compareTo(finalauditamount) > 0) {
                                errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于标底最终金额;",
                                        "BidDecisionPurDetailEdit_5", "scm-bid-formplugin", new Object[0]), i + 1));
                            } else if (isBotControl!=true&&linclutaxamount.compareTo(botcontrolamount) > 0) {
                                errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于采购控制金额;",
                                        "BidDecisionPurDetailEdit_4", "scm-bid-formplugin", new Object[0]), i + 1));
                            }
                        }
                    }
                }
                // With no violations the data is returned at once. Otherwise the messages go into
                // a confirm box, and the data is returned only when confirmCallBack receives the
                // user's answer.
                if (errorTips.size() == 0) {
                    returnDataToParent();
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // A single tip is shown as it is. Several tips are numbered "1、", "2、" and so on,
                // each on its own line, reusing i as the counter, before the closing question.
                if (errorTips.size() == 1) {
                    sb.append(errorTips.get(0));
                } else {
                    i = 0;
                    for (String errorTip : errorTips) {
                        String index = (++i) + "、";
                        sb.append(index);
                        sb.append(errorTip);
                        sb.append("\r\n");
                    }
                }
                sb.append(ResManager.loadKDString("是否保存？", "BidDecisionPurDetailEdit_7", "scm-bid-formplugin", new Object[0]));
                // The callback id "save" is what confirmCallBack matches to decide whether to
                // return the data.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("save", this);
                this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        } else if ("addnew".equals(operateKey)){
            // addnew is not cancelled here; the picker is opened alongside the normal operation.
            openSupFinalDetailEdit();
        }
    }

    /**
     * 新增最终报价行
     */
    protected void openSupFinalDetailEdit() {
        // Builds keys for rows already on this page (flag false) and for the parent section's rows
        // with entry ids attached (flag true). It passes only the ids of parent rows whose key is
        // not yet present, and opens the list modally; the chosen rows come back through
        // closedCallBack.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //1.过滤已经存在再子窗口最终报价中的分录
        DynamicObjectCollection supFinalDetail = dataEntity.getDynamicObjectCollection("supfinaldetail");//最终报价明细
        String supplierid = (String) formShowParameter.getCustomParam("supplierid");
        Set<String> detailEntrySet = currPurDetailEntrySet(supFinalDetail, supplierid,false);

        //2.找出父窗口对应标段的最终报价明细，过滤已经定标的条目
        int entryCurrentRowIndex = (int) formShowParameter.getCustomParam("entryCurrentRowIndex");
        DynamicObject currencySection = getView().getParentView().getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex);
        DynamicObjectCollection finalPurDetails = currencySection.getDynamicObjectCollection("supfinaldetail");

        String needAddDetailEntryIds = getNeedAddDetailEntryIds(finalPurDetails, detailEntrySet,supplierid);
        // null means the parent section has no final rows. An empty string means every matching
        // parent row is already on this page. In either case the list is not opened.
        if (needAddDetailEntryIds == null || needAddDetailEntryIds.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("暂无可新增数据。", "BidDecisionPurDetailEdit_15",
                    "scm-bid-formplugin", new Object[0]));
            return;
        }

        //3.打开最终报价明细列表界面注册选择新增条目
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("supfinaldetail", this.getClass()));
        // The decision id, section and the two type flags are forwarded unchanged from this page's
        // own parameters. detailEntryIds is the "###"-joined id string built above.
        showParameter.setCustomParam("decisionId", formShowParameter.getCustomParam("id"));
        showParameter.setCustomParam("detailEntryIds",needAddDetailEntryIds);
        showParameter.setCustomParam("sectionId", formShowParameter.getCustomParam("sectionId"));

        showParameter.setCustomParam("isMaterialpur", formShowParameter.getCustomParam("isMaterialpur"));
        showParameter.setCustomParam("isratebidding", formShowParameter.getCustomParam("isratebidding"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id "addnew" is matched in closedCallBack, which adds the picked rows to
        // this page.
        CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("addnew".equals(actionId)) {
            //新增明细行
            Object data = closedCallBackEvent.getReturnData();
            // Closing the list without a selection gives null and leaves the entry unchanged.
            // Otherwise the return data must be a map whose "purDetailIds" list holds the primary
            // keys of the chosen parent rows.
            if (data == null) {
                return;
            }
            Map<String, List<Object>> returnData = (Map<String, List<Object>>) data;
            addNewEntryRow(returnData);

        }
    }

    /**
     * 新增当前条目
     * @param returnData
     */
    protected void addNewEntryRow(Map<String, List<Object>> returnData) {
        getView().getFormShowParameter().getServiceAppId();
        List<Object> purDetailIds = returnData.get("purDetailIds");

        DynamicObjectCollection supfinaldetail = getModel().getDataEntity(true).getDynamicObjectCollection("supfinaldetail");
        //获取父窗口对应标段的最终报价明细
        int entryCurrentRowIndex = (int) getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
        DynamicObject currencySection = getView().getParentView().getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex);
        DynamicObjectCollection parentSupFinaldetail = currencySection.getDynamicObjectCollection("supfinaldetail");
        // Parent rows are matched with List.contains, which uses equals. The returned ids must
        // therefore have the same type as getPkValue returns; a Long key does not equal an
        // Integer. Fields are copied one by one rather than through the key arrays, and
        // lresourceitem only when the parent app is rebm.
        parentSupFinaldetail.stream().filter(sup->purDetailIds.contains(sup.getPkValue())).forEach(sup->{
            DynamicObject entryRow = supfinaldetail.addNew();
            entryRow.set("lpurentrycontent", sup.get("lpurentrycontent"));
            entryRow.set("lpurentryproject", sup.get("lpurentryproject"));
            entryRow.set("lmaterialid", sup.get("lmaterialid"));
            if (StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
                entryRow.set("lresourceitem", sup.get("lresourceitem"));
            }
            // The section comes from this page's sectionId parameter, not from the parent row,
            // matching the rows built in createFinalPurDetailEntry.
            entryRow.set("lsectionid", getView().getFormShowParameter().getCustomParam("sectionId"));
            entryRow.set("lpursupplier", sup.get("lpursupplier"));
            entryRow.set("lmaterialdes", sup.get("lmaterialdes"));
            entryRow.set("lqty", sup.get("lqty"));
            entryRow.set("linclutaxprice", sup.get("linclutaxprice"));
            entryRow.set("linclutaxamount", sup.get("linclutaxamount"));
            entryRow.set("lbd_taxrate", sup.get("lbd_taxrate"));
            entryRow.set("ltaxrate", sup.get("ltaxrate"));
            entryRow.set("ltaxamount", sup.get("ltaxamount"));
            entryRow.set("lexcepttaxamount", sup.get("lexcepttaxamount"));
            entryRow.set("lcostrate", sup.get("lcostrate"));
        });
        // Refreshes the supfinaldetail grid so it shows the rows just added to the model.
        getView().updateView("supfinaldetail");
    }

    /**
     * 判断是否有已经存在定标中的最终报价明细条目,无则获父窗口最终报价明细条目id
     * @param finalPurDetails
     * @param detailEntrySet
     * @param supplierid
     * @return
     */
    protected String getNeedAddDetailEntryIds(DynamicObjectCollection finalPurDetails, Set<String> detailEntrySet,String supplierid) {
        StringBuilder detailsEntryIds = new StringBuilder();
        // Returns null for an empty parent collection. Otherwise it returns the entry ids of
        // parent rows whose key is absent from this page, each followed by "###". For example,
        // with parent keys "1001A57@@@88" and "1001B57@@@89" and only "1001A57" on this page, the
        // result is "89###".
        if (finalPurDetails.size() == 0){
            return null;
        }
        Set<String> decisionDetailEntrySet = currPurDetailEntrySet(finalPurDetails, supplierid,true);
        // The set is a HashSet, so the order of ids in the result is unspecified. split[0] is the
        // row key and split[1] the entry id appended after "@@@".
        decisionDetailEntrySet.forEach(detail -> {
            String[] split = detail.split("@@@");
            if (!detailEntrySet.contains(split[0])) {
                detailsEntryIds.append(split[1]);
                detailsEntryIds.append("###");
            }
        });
        return detailsEntryIds.toString();
    }

    /**
     * The key is supplierid + content + project key + material key, with null parts left out. Rows
     * with no supplier or another supplier are skipped. With flag true, "@@@" and the entry's
     * primary key are appended, so parent rows with equal content stay distinct; with flag false,
     * equal rows collapse into one key.
     */
    protected Set<String> currPurDetailEntrySet(DynamicObjectCollection supFinalDetail, String
            supplierid,boolean flag) {
        Set<String> entrySet = new HashSet<>(16);
        if (supFinalDetail.size() == 0) {
            return entrySet;
        }
        supFinalDetail.forEach(entry -> {
            DynamicObject lpursupplier = entry.getDynamicObject("lpursupplier");
            if (lpursupplier==null){
                return;
            }
            if (!StringUtils.equals(supplierid, lpursupplier.getPkValue().toString())) {
                return;
            }
            String purentrycontent = entry.getString("lpurentrycontent");
            DynamicObject purentryproject = entry.getDynamicObject("lpurentryproject");
            DynamicObject materialid = entry.getDynamicObject("lmaterialid");
            StringBuilder sb = new StringBuilder();
            sb.append(supplierid);
            if (purentrycontent != null) {
                sb.append(purentrycontent);
            }
            if (purentryproject != null) {
                sb.append(purentryproject.getPkValue());
            }
            if (materialid != null) {
                sb.append(materialid.getPkValue());
            }
            if (flag) {
                String entryId = "@@@" + entry.getPkValue();
                sb.append(entryId);
            }
            entrySet.add(sb.toString());
        });
        return entrySet;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] datas = e.getChangeSet();
        String keyname = e.getProperty().getName();
        // Only the first change in the set is handled. Values of both the dispute fields and the
        // l-prefixed final fields are read at that row index, with nulls read as zero. Only the
        // set that matches the changed field is used below.
        ChangeData changedata = datas[0];
        int rowindex = changedata.getRowIndex();
        changedata.getOldValue();
        //采购 物资 不含税含税转换
        BigDecimal qty = getModel().getValue("qty", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("qty", rowindex);
        BigDecimal taxrate = getModel().getValue("taxrate", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("taxrate", rowindex);
        BigDecimal inclutaxprice = getModel().getValue("inclutaxprice", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("inclutaxprice", rowindex);
        BigDecimal inclutaxamount = new BigDecimal(0);
        BigDecimal taxamount = new BigDecimal(0);
        BigDecimal excepttaxamount = new BigDecimal(0);
        //采购 最终项
        BigDecimal lqty = getModel().getValue("lqty", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("lqty", rowindex);
        BigDecimal ltaxrate = getModel().getValue("ltaxrate", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("ltaxrate", rowindex);
        BigDecimal linclutaxprice = getModel().getValue("linclutaxprice", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("linclutaxprice", rowindex);
        BigDecimal linclutaxamount = new BigDecimal(0);
        BigDecimal ltaxamount = new BigDecimal(0);
        BigDecimal lexcepttaxamount = new BigDecimal(0);
        // isMaterialpur and bidType must be present in the show parameters; unboxing a missing
        // value throws a NullPointerException.
        boolean isMaterialpur = ((Boolean) this.getView().getFormShowParameter().getCustomParam("isMaterialpur")).booleanValue();
        int bidType =(int) this.getView().getFormShowParameter().getCustomParam("bidType");

        /** 采购物资：含税单价*数量--->含税金额，反求税额、不含税金额
         *      采购非物资/其他：直接按照含税金额反算税额、不含税金额
         */
        if (isMaterialpur) {
            //Input参数：qty数量，含税单价，税率
            if (keyname.equals("inclutaxprice")) {
                //含税金额
                inclutaxamount = qty.multiply(inclutaxprice).setScale(2, BigDecimal.ROUND_HALF_UP);
                // For example, qty 10 × price 11.30 = 113.00. At rate 13 the factor is 0.13, so
                // tax = 113.00×0.13/1.13 = 13.00 and net = 100.00. Dividing by 100 always
                // terminates, so divide without a scale cannot throw here.
                getModel().setValue("inclutaxamount", inclutaxamount, rowindex);
                //税额=含税金额*税率/(100+税率)
                BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(taxrateRe);
                taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 2, BigDecimal.ROUND_HALF_UP);
                excepttaxamount = inclutaxamount.subtract(taxamount);
                getModel().setValue("taxamount", taxamount, rowindex);
                getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
            }
            //Input参数：qty数量，含税单价，税率
            if (keyname.equals("linclutaxprice")) {
                // The final-quote side does the same with lqty, linclutaxprice and ltaxrate. The
                // amounts are written right away, so tax and net do not rely on a later change
                // event for linclutaxamount.
                linclutaxamount = lqty.multiply(linclutaxprice).setScale(2, BigDecimal.ROUND_HALF_UP);
                getModel().setValue("linclutaxamount", linclutaxamount, rowindex);
                //税额=含税金额*税率/(100+税率)
                BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
                ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, BigDecimal.ROUND_HALF_UP);
                lexcepttaxamount = linclutaxamount.subtract(ltaxamount);
                getModel().setValue("ltaxamount", ltaxamount, rowindex);
                getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
            }
        } else if (bidType == 2) {
            //Input参数：qty数量，含税单价
            if (keyname.equals("linclutaxprice")) {
                // For bidType 2 outside material purchasing, only final-quote price changes are
                // recomputed. Dispute price edits change no amounts in this branch.
                linclutaxamount = lqty.multiply(linclutaxprice).setScale(2, BigDecimal.ROUND_HALF_UP);
                getModel().setValue("linclutaxamount", linclutaxamount, rowindex);
              //税额=含税金额*税率/(100+税率)
                BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
                ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, BigDecimal.ROUND_HALF_UP);
                lexcepttaxamount = linclutaxamount.subtract(ltaxamount);
                getModel().setValue("ltaxamount", ltaxamount, rowindex);
                getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
            }
        } else {
            //Input参数：含税金额，税率
            if (keyname.equals("inclutaxamount")) {
                // Here the amount is typed directly and tax is derived from it. For example,
                // 226.00 at rate 13 gives tax 26.00 and net 200.00.
                inclutaxamount = getModel().getValue("inclutaxamount", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("inclutaxamount", rowindex);
                BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(taxrateRe);
                taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 2, BigDecimal.ROUND_HALF_UP);
                excepttaxamount = inclutaxamount.subtract(taxamount);
                getModel().setValue("taxamount", taxamount, rowindex);
                getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
            }
            //Input参数：含税金额，税率
            if (keyname.equals("linclutaxamount")) {
                linclutaxamount = getModel().getValue("linclutaxamount", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("linclutaxamount", rowindex);
                BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
                ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, BigDecimal.ROUND_HALF_UP);
                lexcepttaxamount = linclutaxamount.subtract(ltaxamount);
                getModel().setValue("ltaxamount", ltaxamount, rowindex);
                getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
            }
        }
        //返还项 税率 变更后
        if (keyname.equals("taxrate")) {
            // A rate change recomputes tax from the stored amount, not from qty × price, and runs
            // whatever branch was taken above.
            inclutaxamount = getModel().getValue("inclutaxamount", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("inclutaxamount", rowindex);
            BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
            BigDecimal divide = new BigDecimal(1).add(taxrateRe);
            taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 2, BigDecimal.ROUND_HALF_UP);
            excepttaxamount = inclutaxamount.subtract(taxamount);
            getModel().setValue("taxamount", taxamount, rowindex);
            getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
        }

        //最终项 税率 变更后
        if (keyname.equals("ltaxrate")) {
            linclutaxamount = getModel().getValue("linclutaxamount", rowindex) == null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("linclutaxamount", rowindex);
            BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
            BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
            ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, BigDecimal.ROUND_HALF_UP);
            lexcepttaxamount = linclutaxamount.subtract(ltaxamount);
            getModel().setValue("ltaxamount", ltaxamount, rowindex);
            getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
        }


        //返还项 税率资料 变更后
        if (keyname.equals("bd_taxrate")) {
            // Copies the taxrate field of the selected rate record into the numeric rate, or 0
            // when the record is cleared.
            Object newVal = changedata.getNewValue();
            if (newVal == null) {
                getModel().setValue("taxrate", new BigDecimal(0), rowindex);
            } else {
                DynamicObject bd_taxrate = (DynamicObject) newVal;
                getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
            }
        }

        //最终项 税率资料 变更后
        if (keyname.equals("lbd_taxrate")) {
            // Same as bd_taxrate, for the final-quote rate fields.
            Object newVal = changedata.getNewValue();
            if (newVal == null) {
                getModel().setValue("ltaxrate", new BigDecimal(0), rowindex);
            } else {
                DynamicObject bd_taxrate = (DynamicObject) newVal;
                getModel().setValue("ltaxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // This runs after data binding, so the column visibility and enablement set below apply to
        // the grids as bound.
        super.afterBindData(e);
        //物资  非物资采购项不同界面展示
        setPurTypeModelStatus();
    }

    private void setPurTypeModelStatus() {
        ((Boolean) this.getView().getFormShowParameter().getCustomParam("isMaterialpur")).booleanValue();
        // isratebidding and bidType must be present; unboxing a missing value throws.
        boolean isratebidding =((Boolean) this.getView().getFormShowParameter().getCustomParam("isratebidding")).booleanValue();
        int bidType = (int) this.getView().getFormShowParameter().getCustomParam("bidType");
        // A non-zero bidType means item-based quoting. Content and cost-rate columns are hidden,
        // and amount columns are disabled because price × qty computes them. The amount and rate
        // columns also get column property "l" set to 55.
        if (bidType != 0) {
            getView().setVisible(Boolean.FALSE, "purentrycontent", "costrate");
            getView().setVisible(Boolean.FALSE, "lpurentrycontent", "lcostrate");
            EntryGrid supfinaldetailGrid = getControl("supfinaldetail");
            supfinaldetailGrid.setColumnProperty("linclutaxamount", "l", 55);//含税总金额（最终项）
            EntryGrid supbackdetailGrid = getControl("supbackdetail");
            supbackdetailGrid.setColumnProperty("inclutaxamount", "l", 55);//含税总金额（争议说明）
            getView().setEnable(Boolean.FALSE, "inclutaxamount");
            getView().setEnable(Boolean.FALSE, "linclutaxamount");

            supfinaldetailGrid.setColumnProperty("ltaxrate", "l", 55);//税率
            supbackdetailGrid.setColumnProperty("taxrate", "l", 55);//税率
            // For the rebm parent app, bidType 1 hides the resource-item columns, and any other
            // non-zero type hides the material columns, in both entries.
            if (StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
                if (bidType == 1) {
                    getView().setVisible(Boolean.FALSE, "resourceitem", "resitemname", "resourcemodel", "resourceunit");
                    getView().setVisible(Boolean.FALSE, "lresourceitem", "lresitemname", "lresourcemodel", "lresourceunit");
                } else {
                    getView().setVisible(Boolean.FALSE, "materialname", "materialid", "model", "unit");
                    getView().setVisible(Boolean.FALSE, "lmaterialname", "lmaterialid", "lmodel", "lunit");
                }
            }
        } else {
            // With bidType 0 the amount is typed directly, so material, quantity, price and
            // rate-record columns are hidden in both entries; the rebm app also hides resource
            // columns.
            getView().setVisible(Boolean.FALSE, "materialid", "materialname", "materialdes", "model", "unit", "qty", "inclutaxprice", "bd_taxrate");//返还项
            getView().setVisible(Boolean.FALSE, "lmaterialid", "lmaterialname", "lmaterialdes", "lmodel", "lunit", "lqty", "linclutaxprice", "lbd_taxrate");//最终项
            if (StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
                getView().setVisible(Boolean.FALSE, "resourceitem", "resitemname", "resourcemodel", "resourceunit");
                getView().setVisible(Boolean.FALSE, "lresourceitem", "lresitemname", "lresourcemodel", "lresourceunit");
            }
            // Without rate bidding the cost-rate columns are hidden. With rate bidding the amount
            // and tax columns are hidden instead, leaving cost rate as the quoted value.
            if (isratebidding==false) {
                getView().setVisible(Boolean.FALSE, "costrate");
                getView().setVisible(Boolean.FALSE, "lcostrate");
            }else {
                getView().setVisible(Boolean.FALSE, "inclutaxamount", "taxrate","taxamount","excepttaxamount");
                getView().setVisible(Boolean.FALSE, "linclutaxamount", "ltaxrate","ltaxamount","lexcepttaxamount");
            }
        }
    }


    /**
     * Loads the bid project and maps each project line's purchase quantity by section name, item
     * id and description. It then reports every final-quote row whose lqty exceeds its project
     * quantity in the current section. The result is an empty string when nothing exceeds or when
     * bidType is 0.
     */
    public String checkMaterialNumber(Long bidProjectId) {
        StringBuilder checkMessage = new StringBuilder();
        // 获取当前标段项目ID，校验出价项目明细对应的分录数量是否大于当前采购项目中的数量
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
        int bidType = bidProject.getInt("bidtype");  // 招标类型
        int entryCurrentRowIndex = (int) getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
        DynamicObject currencySection = getView().getParentView().getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex);
        String currentSectionName = currencySection.getString("sectionName");//该标段名称
        if (bidType != 0) {
            // Keys look like "Section1_7_Steel pipe". Within one section, two project lines with
            // the same item and description share a key, and the later line's quantity wins.
            HashMap<String, BigDecimal> materialNumberMap = new HashMap<>(16);
            DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");
            for (DynamicObject bidSection : bidProjectSection) {
                DynamicObjectCollection projectEntryList = bidSection.getDynamicObjectCollection("projectentry");
                String sectionName = bidSection.getString("sectionName");
                for (DynamicObject projectEntry : projectEntryList) {
                    BigDecimal purQty = projectEntry.getBigDecimal("qty"); // 根据物料、资源项关联获取采购数量, 按标段+物料/资源项+描述为键值
                    // bidType 1 keys by material id; every other non-zero type keys by resource
                    // item id. A line lacking that reference throws at getString.
                    if (bidType == 1) {
                        DynamicObject material = projectEntry.getDynamicObject("materialid");
                        String materialKey = material.getString("id");
                        // 获取物料描述
                        String materialDesc = projectEntry.getString("materialdes");
                        materialNumberMap.put(sectionName + "_" + materialKey + "_" + materialDesc, purQty);
                    } else {
                        // 获取资源项id
                        DynamicObject resourceItem = projectEntry.getDynamicObject("resourceitem");
                        String resourceItemKey = resourceItem.getString("id");
                        // 获取物料描述
                        String materialDesc = projectEntry.getString("materialdes");
                        materialNumberMap.put(sectionName + "_" + resourceItemKey + "_" + materialDesc, purQty);
                    }
                }
            }
            DynamicObject dattaEntity = getModel().getDataEntity(true);
            DynamicObjectCollection supFinalDetailList = dattaEntity.getDynamicObjectCollection("supfinaldetail");
            for (DynamicObject supFinalDetail : supFinalDetailList) {
                // 最终报价数量
                BigDecimal lQty = supFinalDetail.getBigDecimal("lqty");
                int seq = supFinalDetail.getInt("seq");
                BigDecimal projectMaterialNumber = new BigDecimal(0);
                if (bidType == 1) {
                    DynamicObject material = supFinalDetail.getDynamicObject("lmaterialid");
                    String materialKey = material.getString("id");
                    // 获取物料描述
                    String materialDec = supFinalDetail.getString("lmaterialdes");
                    // Only the current section's name is used, so lines of other sections in the
                    // map are never compared.
                    projectMaterialNumber = materialNumberMap.get(currentSectionName + "_" + materialKey + "_" + materialDec);
                } else {
                    DynamicObject resourceItem = supFinalDetail.getDynamicObject("lresourceItem");
                    String resourceItemKey = resourceItem.getString("id");
                    // 物料描述
                    String materialDec = supFinalDetail.getString("lmaterialdes");
                    projectMaterialNumber = materialNumberMap.get(currentSectionName + "_" + resourceItemKey + "_" + materialDec);
                }
                // Rows without a quantity, or with no matching project line, are skipped rather
                // than reported.
                if (lQty == null || projectMaterialNumber == null) {
                    continue;
                }
                // For example, lQty 12 against project quantity 10 gives 2 > 0, so row seq 3 gets
                // "第3行分录的数量应小于等于10" followed by a newline. A quantity equal to the limit passes.
                int k = lQty.subtract(projectMaterialNumber).compareTo(BigDecimal.ZERO);
                if (k > 0) {
                    String message = String.format(ResManager.loadKDString("第%s", "BidDecisionPurDetailEdit_2",
                            "scm-bid-formplugin", new Object[0]), seq)
                            + String.format(ResManager.loadKDString("行分录的数量应小于等于%s","BidDecisionPurDetailEdit_3", "scm-bid-formplugin", new Object[0]), projectMaterialNumber + "\n");
                    checkMessage.append(message);
                }
            }
        }
        return checkMessage.toString();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Data is returned only for the "save" prompt and a Yes result; any other answer leaves
        // the page open with nothing sent.
        if ("save".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            returnDataToParent();
        }
    }


    protected void returnDataToParent() {
        // The parent receives an Object array of length one holding resultMap. That map carries
        // the row index, supplier, section id and name, the dispute rows as resultList, and the
        // keyed final rows as finalResultList.
        Object[] resultObject = new Object[1];
        Map<String, Object> resultMap = new HashMap<>();
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        Map<String, Map<String, Object>> finalResultMap = new HashMap<>(16);

        DynamicObject purdetailmain = getModel().getDataEntity(true);
        DynamicObjectCollection finalPurDetails = purdetailmain.getDynamicObjectCollection("supfinaldetail");//最终报价明细
        DynamicObjectCollection backPurDetails = purdetailmain.getDynamicObjectCollection("supbackdetail");//最终报价意见

        int entryCurrentRowIndex = (int) getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
        String supplierid = (String) getView().getFormShowParameter().getCustomParam("supplierid");
        resultMap.put("entryCurrentRowIndex", entryCurrentRowIndex);
        resultMap.put("supplierid", supplierid);
        String sectionId = (String) getView().getFormShowParameter().getCustomParam("sectionId");
        resultMap.put("sectionId", sectionId);
        String sectionName = (String) getView().getFormShowParameter().getCustomParam("sectionName");
        resultMap.put("sectionName", sectionName);
        int bidType =(int) this.getView().getFormShowParameter().getCustomParam("bidType");
        // bidType decides whether resource items are included, both in the final-row keys and in
        // the dispute row maps below.
        getFinalPurDetailMap(finalPurDetails, finalResultMap, supplierid,bidType);
        for (DynamicObject backPurDetail : backPurDetails) {
            Map<String, Object> resultDetailMap = new HashMap<>();
            // Text and reference fields that are null become "" and references are sent as their
            // id strings. Numeric fields and bd_taxrate are sent as they are, nulls included.
            resultDetailMap.put("purentrycontent", backPurDetail.getString("purentrycontent") == null ? "" : backPurDetail.getString("purentrycontent"));//服务描述
            resultDetailMap.put("purentryprojectid", backPurDetail.getDynamicObject("purentryproject") == null ? "" : backPurDetail.getDynamicObject("purentryproject").getString("id"));//项目阶段
            resultDetailMap.put("materialid", backPurDetail.getDynamicObject("materialid") == null ? "" : backPurDetail.getDynamicObject("materialid").getString("id"));
            resultDetailMap.put("materialdes", backPurDetail.getString("materialdes") == null ? "" : backPurDetail.getString("materialdes"));
            resultDetailMap.put("inclutaxprice", backPurDetail.get("inclutaxprice"));//含税单价
            resultDetailMap.put("inclutaxamount", backPurDetail.get("inclutaxamount"));
            resultDetailMap.put("bd_taxrate", backPurDetail.get("bd_taxrate"));
            resultDetailMap.put("taxrate", backPurDetail.get("taxrate"));
            resultDetailMap.put("qty", backPurDetail.get("qty"));
            resultDetailMap.put("taxamount", backPurDetail.get("taxamount"));
            resultDetailMap.put("excepttaxamount", backPurDetail.get("excepttaxamount"));
            resultDetailMap.put("costrate", backPurDetail.get("costrate"));

            // The resource item id is sent only for bidType 2.
            if (bidType ==2) {
                resultDetailMap.put("resourceitem", backPurDetail.getDynamicObject("resourceitem") == null ? "" : backPurDetail.getDynamicObject("resourceitem").getString("id"));
            }
            resultList.add(resultDetailMap);
        }
        resultMap.put("resultList", resultList);
        resultMap.put("finalResultList", finalResultMap);
        resultObject[0] = resultMap;
        // The data is handed to the parent before the success message shows and the page closes.
        getView().returnDataToParent(resultObject);
        getView().showMessage(ResManager.loadKDString("定标明细保存成功！", "BidDecisionPurDetailEdit_1", "scm-bid-formplugin", new Object[0]));
        getView().close();
    }

    /**
     * Each row's key is supplierid + content + project key + material key + description, plus the
     * resource item key for bidType 2; null parts are left out. For example, "1001" + "Pipe" + 5 +
     * 7 + "DN50" gives "1001Pipe57DN50". Rows with equal keys overwrite each other, so the last
     * one wins.
     */
    protected void getFinalPurDetailMap(DynamicObjectCollection finalPurDetails, Map<String, Map<String, Object>> finalResultMap, String supplierid, int bidType) {
        for (DynamicObject finalPurDetail : finalPurDetails) {

            Map<String, Object> resultDetailMap = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            sb.append(supplierid);
            String lpurentrycontent = finalPurDetail.getString("lpurentrycontent");
            if (lpurentrycontent != null) {
                sb.append(lpurentrycontent);
            }
            resultDetailMap.put("lpurentrycontent", lpurentrycontent);//服务描述
            DynamicObject lpurentryproject = finalPurDetail.getDynamicObject("lpurentryproject");
            if (lpurentryproject != null) {
                sb.append(lpurentryproject.getPkValue());
            }
            // Unlike the dispute rows, project, material and resource item are stored here as the
            // referenced objects themselves, not as id strings.
            resultDetailMap.put("lpurentryprojectid", lpurentryproject);//项目阶段

            DynamicObject lmaterialid = finalPurDetail.getDynamicObject("lmaterialid");
            if (lmaterialid != null) {
                sb.append(lmaterialid.getPkValue());
            }
            resultDetailMap.put("lmaterialid", lmaterialid);//物料
            String lmaterialdes = finalPurDetail.getString("lmaterialdes");
            if (lmaterialdes != null) {
                sb.append(lmaterialdes);
            }
            if (bidType == 2) {
                DynamicObject lresourceitem = finalPurDetail.getDynamicObject("lresourceitem");//资源项
                resultDetailMap.put("lresourceitem", lresourceitem);//资源项
                if (lresourceitem != null) {
                    sb.append(lresourceitem.getPkValue());
                }
            }
            resultDetailMap.put("lmaterialdes", lmaterialdes);//物料描述
            resultDetailMap.put("linclutaxprice", finalPurDetail.get("linclutaxprice"));
            resultDetailMap.put("linclutaxamount", finalPurDetail.get("linclutaxamount"));
            resultDetailMap.put("lbd_taxrate", finalPurDetail.get("lbd_taxrate"));
            resultDetailMap.put("ltaxrate", finalPurDetail.get("ltaxrate"));
            resultDetailMap.put("lqty", finalPurDetail.get("lqty"));
            resultDetailMap.put("ltaxamount", finalPurDetail.get("ltaxamount"));
            resultDetailMap.put("lexcepttaxamount", finalPurDetail.get("lexcepttaxamount"));
            resultDetailMap.put("lcostrate", finalPurDetail.get("lcostrate"));
            finalResultMap.put(sb.toString(), resultDetailMap);
        }
    }


}
