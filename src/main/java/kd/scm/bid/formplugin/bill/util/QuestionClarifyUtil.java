/*
 * Builds show parameters for question-clarification bills and their lists, and picks form ids per
 * application. App ids "bid" and "ten" map to forms prefixed "bid_", "rebm" and "resp" map to
 * "rebm_", and anything else maps to "bid_". Each list opening first asks the clarification
 * service to refresh data for the project and open type, then takes the list filters from that
 * same service. Other helpers fill a supplier combo from the project's bid-opening bill, map
 * evaluation status codes to labels, sync clarification attachments between paired forms, and
 * decide whether sending or unsubmitting is blocked by the evaluation status.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

public class QuestionClarifyUtil {

    /**
     * Each util instance creates its own service implementation, and the list and status methods
     * all go through it.
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

    // 发送操作
    public static final String OP_KEY_SEND = "send";
    // 撤销操作
    public static final String OP_KEY_CANCEL = "unsubmit";

    public static final String OP_KEY_SAVE = "save";

    public static final String MainOrgPageCache = "mianOrgPageCache";

    // 添加单一供应商
    public BillShowParameter addNewQuestionClarifyBill(String appId, Object bidProjectId, String openType) {
        // Opens a new single-supplier clarification bill in a new main tab, passing the project
        // and open type as custom params for the bill form to read.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("bidproject", bidProjectId);
        showParameter.setCustomParam("opentype", openType);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(getFormConstant(appId));
        return showParameter;
    }

    // 添加多供应商
    public BillShowParameter addNewMultiQuestionClarifyBill(String appId, Object bidProjectId, String openType) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("bidproject", bidProjectId);
        showParameter.setCustomParam("opentype", openType);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Takes the same parameters as the single-supplier version; only the form id differs.
        showParameter.setFormId(getMultiFormConstant(appId));
        return showParameter;
    }

    // 打开澄清单
    public BillShowParameter getOpenQuestionClarifyBill(String appId, Object billId) {
        // The bill's status is loaded first to choose the open mode, so the bill must exist in the
        // form for this app.
        DynamicObject questClarify = BusinessDataServiceHelper.loadSingle(billId, getFormConstant(appId), "billstatus");
        String billstatus = questClarify.getString("billstatus");

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        // Unsent or saved bills open editable; any other status opens read-only.
        if (ClarifyStatusEnum.UNSENT.getValue().equals(billstatus) || ClarifyStatusEnum.SAVED.getValue().equals(billstatus)) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(getFormConstant(appId));
        return showParameter;
    }

    // 以查看状态打开澄清单
    public BillShowParameter getOpenQuestionClarifyBillUnEnable(String appId, Object billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        showParameter.setStatus(OperationStatus.VIEW);
        // Always opens read-only, and "LookLock" is passed on for the bill form to act on.
        showParameter.setCustomParam("LookLock", Boolean.TRUE);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(getFormConstant(appId));
        return showParameter;
    }

    /**
     * 评标时打开澄清单列表
     */
    public ListShowParameter getOpenQCListInBidEval(String appId, Object bidProjectId, String openType, String evalStatus, Object bidEvalId) {
        // 刷新question对象中的数据
        questionClarifyService.refreshCurrentQCListData(bidProjectId, openType);

        ListShowParameter listShowParameter = new ListShowParameter();
        // The service refresh above runs before these filters are fetched, so the filters are
        // taken after that refresh for this project and open type.
        List<QFilter> qFilters = questionClarifyService.getCurrentQCListQFilterList(bidProjectId, openType);
        // Newest clarifications come first, ordered by initiation time.
        String orderBys = "initiationtime desc";
        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, orderBys);
        listShowParameter.setCustomParam("bidProjectId", bidProjectId);
        listShowParameter.setCustomParam("openType", openType);
        listShowParameter.setCustomParam("bidEvalId", bidEvalId);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId(getFormConstant(appId));
        // Status text is set only for the four known codes; for any other code it is null and the
        // param is omitted.
        String evalStatusText = getEvalStatusText(evalStatus);
        if (StringUtils.isNotEmpty(evalStatusText)) {
            listShowParameter.setCustomParam("evalStatusText", evalStatusText);
        }
        return listShowParameter;
    }


    /**
     * 线上评标时打开澄清单列表
     */
    public ListShowParameter getOnlineBidEvalQCList(String appId, Object bidProjectId, String openType) {
        // 刷新question对象中的数据
        questionClarifyService.refreshCurrentQCListData(bidProjectId, openType);

        ListShowParameter listShowParameter = new ListShowParameter();
        List<QFilter> qFilters = questionClarifyService.getCurrentQCListQFilterList(bidProjectId, openType);
        String orderBys = "initiationtime desc";
        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, orderBys);
        listShowParameter.setCustomParam("bidProjectId", bidProjectId);
        listShowParameter.setCustomParam("openType", openType);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setListFilterParameter(listFilterParameter);
        // Same as the evaluation list, but with no eval id or status text, and flagged with
        // "OnlineBidEval" instead.
        listShowParameter.setCustomParam("OnlineBidEval", Boolean.TRUE);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId(getFormConstant(appId));
        return listShowParameter;
    }

    /**
     * 获取评标单状态中文
     */
    public String getEvalStatusText(String evalstatus) {
        // Codes B, I, C and XX map to fixed labels meaning submitted, under audit, audited and
        // voided. Any other code returns null, and a null code throws NullPointerException at the
        // switch.
        String evalStatusText = null;
        switch (evalstatus) {
            case "B":
                evalStatusText = "已提交";
                break;
            case "I":
                evalStatusText = "审核中";
                break;
            case "C":
                evalStatusText = "已审核";
                break;
            case "XX":
                evalStatusText = "已作废";
                break;
        }
        return evalStatusText;
    }


    /**
     * 同步澄清单中的附件
     */
    public void synFileInClarifyAttachPanel(String appId, Object pkValue) {
        // For rebm, the rebm clarification form is the A side of the sync and resp is the B side;
        // every other app pairs bid with ten. Both sides use the same primary key and the
        // "clarifyattachpanel" panel.
        if (("rebm").equals(appId)) {
            BidFileHelper.synFileFromAToB("rebm_questionclarify", pkValue, "clarifyattachpanel", "resp_questionclarify", pkValue, "clarifyattachpanel");
        } else {
            BidFileHelper.synFileFromAToB("bid_questionclarify", pkValue, "clarifyattachpanel", "ten_questionclarify", pkValue, "clarifyattachpanel");
        }
    }


    /**
     * Maps an app to its multi-supplier form: for example, "resp" gives "rebm_multiquestclarify"
     * and an unknown app gives "bid_multiquestclarify". A null app throws at the switch.
     */
    public String getMultiFormConstant(String appName) {
        String postfix = "multiquestclarify";
        switch (appName) {
            case "bid":
                return "bid_" + postfix;
            case "ten":
                return "bid_" + postfix;
            case "rebm":
                return "rebm_" + postfix;
            case "resp":
                return "rebm_" + postfix;
            default:
                return "bid_" + postfix;
        }
    }

    /**
     * For example, "ten" gives "bid_questionclarify" and "resp" gives "rebm_questionclarify".
     */
    public String getFormConstant(String appName) {
        String postfix = "questionclarify";
        switch (appName) {
            case "bid":
                return "bid_" + postfix;
            case "ten":
                return "bid_" + postfix;
            case "rebm":
                return "rebm_" + postfix;
            case "resp":
                return "rebm_" + postfix;
            default:
                return "bid_" + postfix;
        }
    }

    /**
     * Applies the same prefix rule to any suffix; for example, ("rebm", "bidopen") gives
     * "rebm_bidopen".
     */
    public String getFormConstant(String appName, String postfix) {
        switch (appName) {
            case "bid":
                return "bid_" + postfix;
            case "ten":
                return "bid_" + postfix;
            case "rebm":
                return "rebm_" + postfix;
            case "resp":
                return "rebm_" + postfix;
            default:
                return "bid_" + postfix;
        }
    }


    public void setComboEditValuesByBidProjectId(String appId, ComboEdit comboEdit, DynamicObject bidProject, String openType) {
        // Loads the project's bid-opening bill for this open type, ignoring statuses X, XX and J,
        // with only the section and supplier fields the loop reads.
        QFilter openTypeFilter = new QFilter("openType", "=", openType);
        QFilter enableFilter = new QFilter("billstatus", "not in", new String[]{"X", "XX", "J"});
        String formConstant = getFormConstant(appId, "bidopen");
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(formConstant, "id,bidsection," +
                        "bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.supplier_istender,supplierentry.supplier_isinvalid",
                new QFilter[]{
                        new QFilter("bidproject", "=", bidProject.getPkValue()),
                        openTypeFilter, enableFilter
                });
        DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        List<ComboItem> modelItems = new ArrayList<>();
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            String sectionname = "";
            // Section names are used only when the project enables multiple sections; otherwise
            // sectionname stays "".
            if (enablemultisection) {
                sectionname = bidsection.getString("sectionname");
            }
            DynamicObjectCollection suppliereEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
            for (int j = 0; j < suppliereEntryColl.size(); j++) {
                DynamicObject supplierentry = suppliereEntryColl.get(j);
                Boolean istender = supplierentry.getBoolean("supplier_istender");
                Boolean isinvalid = supplierentry.getBoolean("supplier_isinvalid");

                // Only suppliers marked as tendering and not invalid become options.
                if (istender && !isinvalid) {
                    DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                    String supplierName = supplier.getString("name");
                    String supplierId = supplier.getPkValue().toString();
                    LocaleString caption = null;
                    if (enablemultisection) {
                        caption = new LocaleString(supplierName + "(" + sectionname + ")");
                    } else {
                        caption = new LocaleString(supplierName);
                    }
                    // The value packs id, name and section with "&&". Supplier 100 named A in
                    // section S1 gives caption "A(S1)" and value "100&&A&&S1"; without multiple
                    // sections it gives caption "A" and value "100&&A&&", so readers must accept
                    // an empty third part.
                    String value = supplierId + "&&" + supplierName + "&&" + sectionname;
                    modelItems.add(new ComboItem(caption, value));
                }
            }
        }
        // Replaces the combo's items with the collected list, which is empty when no supplier
        // qualifies.
        comboEdit.setComboItems(modelItems);
    }

    /**
     * 校验评标发送或撤销澄清单操作是否能执行
     * 能执行->return null
     * 不能执行->return notification
     */
    public String checkBidEvalStatusCanSendOrUnSubmmit(Object bidprojectId, String openType, String opKey) {
        // The project's evaluation status comes from the service, and any status that has a label
        // blocks the operation.
        String evalstatus = questionClarifyService.getBidEvalutionStatus(bidprojectId, openType);
        String evalstatusText = getEvalStatusText(evalstatus);
        String notification = null;
        // A status without a label yields null, meaning the operation is allowed. So does any
        // opKey other than send or unsubmit; for example, "save" returns null even for status "C".
        if (evalstatusText != null) {
            if (OP_KEY_SEND.equals(opKey)) {
                notification = String.format(ResManager.loadKDString("评标单%s，不允许发送。", "QuestionClarifyUtil_0", "scm-bid-formplugin", new Object[0]), evalstatusText);
            } else if (OP_KEY_CANCEL.equals(opKey)) {
                notification = String.format(ResManager.loadKDString("评标单%s，不允许撤销。", "QuestionClarifyUtil_1", "scm-bid-formplugin", new Object[0]), evalstatusText);
            }
        }
        return notification;
    }


}
