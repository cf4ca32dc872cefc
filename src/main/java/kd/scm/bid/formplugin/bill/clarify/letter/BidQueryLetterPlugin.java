/*
 * Backs a query-letter bill form that holds one rich text letter and one attachment panel for each
 * supplier of each bid section of a linked clarification record. The record is found through the
 * queryid custom parameter, which is resolved from the saved bill when the form is opened without
 * it. getEntityType and loadCustomControlMetas register text properties and build tab pages for
 * every supplier, and onGetControl creates the matching controls on demand. For a new bill,
 * setValue copies sections and suppliers from the record. Choosing a template renders its
 * placeholders with project values into every editor. Text the client sends through customEvent
 * waits in the page cache until beforeDoOperation copies it into each supplier row as content and
 * content_tag, and visiableAnn switches toolbar buttons and field locks by bill status after
 * binding and after each operation.
 */
package kd.scm.bid.formplugin.bill.clarify.letter;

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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.RichTextEditorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.bid.common.constant.bill.BidTemplateConstant;
import kd.scm.bid.common.constant.bill.OptionalColumnConstant;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;
import kd.scm.bid.formplugin.bill.util.DateUtils;

/**
 * Registers itself as the F7 listener of the template field and as the upload listener of every
 * attachment panel it finds. Most control keys it uses are built at runtime from a tag, a supplier
 * id and, in multi-section mode, a section name.
 */
public class BidQueryLetterPlugin extends AbstractBillPlugIn implements UploadListener, BeforeF7SelectListener {
    /**
     * Prefix of the per-supplier attachment panel keys; a full key is this tag plus the supplier
     * id plus the optional section name, as built in createTabPageAp.
     */
    private static String ATTACHE_TAG = "atta";
    /**
     * Prefix of the per-supplier rich text editor keys and of the dynamic text properties
     * registered in registDynamicProps; onGetControl dispatches on it, and it is also the page
     * cache key prefix read in beforeDoOperation.
     */
    private static String RICHTEXT_TAG = "queryrich";
    private static String SEND_BUTTON = "send";
    private static String PREVIEW_BUTTON = "preview";
    /**
     * Key of the template base data field; both propertyChanged and beforeF7Select react to it,
     * and componseEnable locks it together with the header fields.
     */
    private static String TEMPLATE_MANAGE = "mdelbasedata";
    /**
     * Control id of the tab container whose items loadCustomControlMetas supplies; the generated
     * inner TabAp gets this id plus "section" as its key.
     */
    private static String SUPPLIERTAB = "suppliertab";
    private static String NEXT = "next";
    private static String PREVIOUS = "previous";
    /**
     * Operation keys that get the duplicate-title, date and content-copy handling in
     * beforeDoOperation; any other key returns early, after the unsubmit status check that runs
     * before this filter.
     */
    private static final Set<String> ENABLE_OP = new HashSet<>();

    static {
        ENABLE_OP.add("save");
        ENABLE_OP.add("submit");
        ENABLE_OP.add("submitandauti");
        ENABLE_OP.add("unaudit");
        ENABLE_OP.add("audit");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The template field must exist on the form, since the cast result is used without a null
        // check.
        BasedataEdit mdelbasedata = (BasedataEdit) getView().getControl(TEMPLATE_MANAGE);
        mdelbasedata.addBeforeF7SelectListener(this);
        // Supplier rows present in the model at registration time get their attachment panels
        // wired up; a panel cannot exist for a supplier that has no generated key.
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidIter = bidsections.iterator();
        while (bidIter.hasNext()) {
            DynamicObject bidNext = bidIter.next();
            String bidSectionName = bidNext.getString("sectionname");
            DynamicObjectCollection supplierentry = bidNext.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierentry.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject suppluerRow = supplierIter.next();
                DynamicObject supplier = suppluerRow.getDynamicObject("supplier");
                // Rows without a supplier are skipped because the panel key needs the supplier's
                // primary key.
                if (supplier == null) {
                    continue;
                }
                // Here the section name is always appended, while afterBindData appends it only in
                // multi-section mode; a key that matches no control is skipped by the null check
                // below.
                String attaKey = appendStr(ATTACHE_TAG, supplier.getPkValue().toString(), bidSectionName);
                AttachmentPanel panel = (AttachmentPanel) getView().getControl(attaKey);
                if (panel != null) {
                    panel.addUploadListener(this);
                }
            }
        }
        // The bill-level attachment panel, the same one componseEnable locks or unlocks through
        // visiablePanel.
        AttachmentPanel atta = (AttachmentPanel) getView().getControl("attachmentpanelap");
        atta.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Both parameters are supplied by the caller that opens the form. For example, newData
        // "newData" with a queryid triggers setValue, while newData "oldData" keeps the loaded
        // bill untouched.
        Object queryid = getView().getFormShowParameter().getCustomParam("queryid");
        Object newData = getView().getFormShowParameter().getCustomParam("newData");
        if (queryid != null && newData != null) {
            if (!"oldData".equals(newData.toString())) {
                setValue();
            }
        }
    }

    /**
     * Reads the multi-section flag from the bill's project; it assumes bidproject is already set
     * on the data entity.
     */
    public boolean isMulSection() {
        return getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("enablemultisection");
    }

    @Override
    public void afterBindData(EventObject e) {
        // A missing newData parameter is treated as an empty string, so an existing bill takes the
        // else branch and has its stored content pushed into the editors.
        String newData = "";
        if (getView().getFormShowParameter().getCustomParam("newData") != null) {
            newData = getView().getFormShowParameter().getCustomParam("newData").toString();
        }
        // For a bill just built by setValue only the audit button is hidden, because its supplier
        // rows still have no content to show.
        if ("newData".equals(newData)) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
        } else {
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            String billstatus = getView().getModel().getDataEntity(true).getString("status");
            // visiFlag is true only for a blank status or status "A"; for any other status the
            // supplier attachment panels are locked below.
            boolean visiFlag = StringUtils.isBlank(billstatus) || billstatus.equals("A");
            DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
            Iterator<DynamicObject> bidsections = bidsection.iterator();
            boolean flag = isMulSection();
            while (bidsections.hasNext()) {
                DynamicObject bidRow = bidsections.next();
                String sectionname = bidRow.getString("sectionname");
                // The section suffix is used only in multi-section mode, which matches the keys
                // createDynamicTabAp gives createTabPageAp. In single-section mode a supplier's
                // editor is simply "queryrich" plus its id.
                String needSectionName = flag ? sectionname : "";
                DynamicObjectCollection supplierentry = bidRow.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierIter = supplierentry.iterator();
                while (supplierIter.hasNext()) {
                    DynamicObject row = supplierIter.next();
                    DynamicObject supplier = row.getDynamicObject("supplier");
                    String content = row.getString("content");
                    // content holds at most 200 characters (see beforeDoOperation), while
                    // content_tag holds the full text, so content_tag wins whenever it is filled.
                    String contenTag = row.getString("content_tag");
                    if (!StringUtils.isBlank(contenTag)) {
                        content = contenTag;
                    }
                    String richContentKey = appendStr(RICHTEXT_TAG, supplier.getPkValue().toString(), needSectionName);
                    // The editor is written only when a control exists for the key, which depends
                    // on the tabs generated in loadCustomControlMetas.
                    if (getView().getControl(richContentKey) != null) {
                        RichTextEditor richContent = (RichTextEditor) getView().getControl(richContentKey);
                        richContent.setText(content);
                        getView().updateView(richContentKey);
                    }
                    // This step relies on every row having a supplier and a generated panel for
                    // the key, because the panel is used directly.
                    String attaKey = appendStr(ATTACHE_TAG, supplier.getPkValue().toString(), needSectionName);
                    AttachmentPanel panel = (AttachmentPanel) getView().getControl(attaKey);
                    panel.setKey(attaKey);
                    panel.setDefaultCollapse(false);
                    getView().updateView(attaKey);
                    // Panels are only switched to restricted actions for non-draft bills; in draft
                    // the client's default visibility is left as is.
                    if (!visiFlag) {
                        visiablePanel(attaKey, visiFlag);
                    }
                }
            }
            getView().updateView("bidsection");
            getView().updateView("supplierentry");
        }
        // Runs for new and existing bills alike, so button states and the automatic number are
        // always set after binding.
        visiableAnn();
    }

    public void visiableAnn() {
        // The form id depends on the app: "bid" checks bid_query_letters, any other value checks
        // rebm_query_letters_inh. When ReWfUtil.hasEableProcess reports true, submit-and-audit
        // stays hidden in every status branch below.
        boolean subAndAutiFlag = ReWfUtil.hasEableProcess("bid".equals(getAppId()) ? "bid_query_letters" : "rebm_query_letters_inh");
        if (subAndAutiFlag) {
            getView().setVisible(Boolean.FALSE, new String[]{"submitandauti"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"submitandauti"});
        }
        String billstatus = getView().getModel().getDataEntity(true).getString("status");
        // Three status bands: blank or "A" keeps the bill editable, "B" allows only unsubmit, and
        // any other status disables every action and locks the fields.
        if (StringUtils.isBlank(billstatus) || "A".equals(billstatus)) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
            getView().setEnable(Boolean.TRUE, new String[]{"bar_save", "bar_submit", "submitandauti"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_submit", "submitandauti"});
            // Repeats the workflow hide after the general show on the line above, so the workflow
            // rule overrides it.
            if (subAndAutiFlag) {
                getView().setVisible(Boolean.FALSE, new String[]{"submitandauti"});
            }
            getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
            // Unlocks header fields and the bill attachment panel; the code rule check further
            // down may lock the number again, so these two steps must stay in this order.
            componseEnable(true);
        } else if (StringUtils.equals(billstatus, "B")) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            getView().setEnable(Boolean.FALSE, new String[]{"bar_submit", "submitandauti"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_audit", "bar_submit", "submitandauti"});
            if (subAndAutiFlag) {
                getView().setVisible(Boolean.FALSE, new String[]{"submitandauti"});
            }
            getView().setEnable(Boolean.TRUE, new String[]{"unsubmit"});
            // In status "B" the header fields and the bill attachment panel are locked even though
            // unsubmit is enabled.
            componseEnable(false);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_audit"});
            getView().setEnable(Boolean.FALSE, new String[]{"bar_submit  ", "submitandauti", "unsubmit", "bar_audit"});
            componseEnable(false);
        }
        String appId = getAppId();
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        String number = dataEntity.getString("number");
        // Same app-to-form mapping as above, but matched on "rebm" explicitly, so any app id other
        // than "rebm" uses bid_query_letters here.
        String formId = "bid_query_letters";
        if (StringUtils.equals("rebm", appId)) {
            formId = "rebm_query_letters_inh";
        }
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(formId, dataEntity, null);
        boolean isNotNullCode = codeRule != null;
        // A number is generated only when the bill has none and a code rule exists, so a number
        // that is already saved is never replaced on reopen.
        if (StringUtils.isBlank(number) && isNotNullCode) {
            number = CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
            dataEntity.set("number", number);
            getView().updateView("number");
        }
        // In draft the number field's editability follows the code rule's modifiable flag,
        // overriding the unlock done by componseEnable(true).
        if ((StringUtils.isBlank(billstatus) || "A".equals(billstatus)) && isNotNullCode) {
            Boolean isModifiable = codeRule.getIsModifiable();
            getView().setEnable(isModifiable, new String[]{"number"});
        }
    }

    /**
     * Locks or unlocks the header fields as a group and applies the same flag to the bill-level
     * attachment panel's actions.
     */
    private void componseEnable(boolean flag) {
        getView().setEnable(Boolean.valueOf(flag), new String[]{"number", "name", "mdelbasedata", "publishdate", "publicman"});
        visiablePanel("attachmentpanelap", flag);
    }

    /**
     * Rewrites each attachment's "visible" string of four flags; download always stays '1'. For
     * example, flag false gives "0100" (download only) and flag true gives "1111". A null or empty
     * list sends nothing to the client.
     */
    public void visiablePanel(String key, boolean flag) {
        AttachmentPanel panel = (AttachmentPanel) getControl(key);
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        if (attachmentData != null && !attachmentData.isEmpty()) {
            char visiable = '0';
            if (flag) {
                visiable = '1';
            }
            for (Map<String, Object> attachmentMap : attachmentData) {
                // visibility flags in order: preview, download, delete, rename
                StringBuilder builder = new StringBuilder();
                char visiablePreview = visiable;
                char visiableDownload = '1';
                char visiableDelete = visiable;
                char visiableRename = visiable;
                builder.append(visiablePreview).append(visiableDownload).append(visiableDelete).append(visiableRename);
                attachmentMap.put("visible", builder.toString());
            }
            // Changing the maps alone does not reach the browser; the whole list is pushed back as
            // the panel's "data" property through the client proxy.
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.setEntryProperty(key, "data", attachmentData);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // unsubmit is not in ENABLE_OP, so its status "C" check has to run before the filter
        // below.
        if (StringUtils.equals("unsubmit", operateKey)) {
            String status = getView().getModel().getDataEntity(true).getString("status");
            if (StringUtils.equals(status, "C")) {
                getView().showTipNotification(ResManager.loadKDString("处于审核状态不能撤销！", "BidQueryLetterPlugin_0", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if (!ENABLE_OP.contains(operateKey)) {
            return;
        }
        // Submit-and-audit is refused while ReWfUtil.hasEableProcess reports true for the app's
        // form id.
        if ("submitandauti".equals(operateKey)) {
            String formId = "";
            if ("bid".equals(getAppId())) {
                formId = "bid_query_letters";
            } else {
                formId = "rebm_query_letters_inh";
            }
            if (ReWfUtil.hasEableProcess(formId)) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("已经启动工作流，不能进行提交并审核的操作！", "BidQueryLetterPlugin_1", "scm-bid-formplugin", new Object[0]));
                return;
            }
        }
        String formId2 = "";
        if (getAppId().equals("bid")) {
            formId2 = "bid_query_letters";
        } else {
            formId2 = "rebm_query_letters_inh";
        }
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        String pkValue = dataEntity.getPkValue().toString();
        // Looks for other letters with the same title under the same project. For example, if the
        // saved bill has id 100, matches [100] pass and matches [100, 200] cancel the operation.
        QFilter fname = new QFilter("name", "=", dataEntity.getString("name"));
        QFilter fproject = new QFilter("bidproject", "=", dataEntity.getDynamicObject("bidproject").getPkValue());
        DynamicObject[] load = BusinessDataServiceHelper.load(formId2, "id", new QFilter[]{fname, fproject});
        if (load != null && load.length > 0) {
            // When the current bill's key renders as a blank string, any match counts as a
            // duplicate.
            if (StringUtils.isBlank(pkValue)) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("该招标存在重复的质疑函标题！", "BidQueryLetterPlugin_2", "scm-bid-formplugin", new Object[0]));
                return;
            }
            for (DynamicObject idRow : load) {
                if (!idRow.getPkValue().toString().equals(pkValue)) {
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("该招标存在重复的质疑函标题！", "BidQueryLetterPlugin_2", "scm-bid-formplugin", new Object[0]));
                    return;
                }
            }
        }
        Date publishdate = dataEntity.getDate("publishdate");
        Date deadlinedate = dataEntity.getDate("endtime");
        // Cancels when the end time is earlier than the publish date; this branch does not return,
        // so the steps below still run with the operation already cancelled.
        if (publishdate != null && deadlinedate != null && deadlinedate.compareTo(publishdate) < 0) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("发布时间大于截止时间！", "BidQueryLetterPlugin_3", "scm-bid-formplugin", new Object[0]));
        }
        if (StringUtils.equals(operateKey, "submitandauti")) {
            boolean flag = ReWfUtil.hasEableProcess(formId2);
            if (flag) {
                getView().showTipNotification(ResManager.loadKDString("已经启动审批流，无法操作提交并审核", "BidQuesyLetterList_2", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // For submit-and-audit the bill must still be in status "A"; getString is called on
            // the status directly, so it is expected to be non-null here.
            String billstatus = dataEntity.getString("status");
            if (!billstatus.equals("A")) {
                getView().showTipNotification(ResManager.loadKDString("非暂存状态无法进行提交并审核！", "BidQuesyLetterList_8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // Every operation except unaudit ends at the return below; only unaudit goes on to the
        // clarification record check at the end.
        if (!"unaudit".equals(operateKey)) {
            // Only save, submit and submit-and-audit copy editor text into the rows; audit passes
            // through without changes.
            if (StringUtils.equals(operateKey, "save") || StringUtils.equals(operateKey, "submit") || "submitandauti".equals(operateKey)) {
                DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
                Iterator<DynamicObject> bidIter = bidsections.iterator();
                boolean aBoolean = dataEntity.getDynamicObject("bidproject").getBoolean("enablemultisection");
                while (bidIter.hasNext()) {
                    DynamicObject bidNext = bidIter.next();
                    String bidSectionName = bidNext.getString("sectionname");
                    DynamicObjectCollection supplierentry = bidNext.getDynamicObjectCollection("supplierentry");
                    Iterator<DynamicObject> supplierIter = supplierentry.iterator();
                    while (supplierIter.hasNext()) {
                        DynamicObject suppluerRow = supplierIter.next();
                        DynamicObject supplier = suppluerRow.getDynamicObject("supplier");
                        String richContentKey = "";
                        // The key follows the project's multi-section flag, the same rule
                        // afterBindData and createDynamicTabAp use, so the cache entry and the
                        // control line up.
                        if (aBoolean) {
                            richContentKey = appendStr(RICHTEXT_TAG, supplier.getPkValue().toString(), bidSectionName);
                        } else {
                            richContentKey = appendStr(RICHTEXT_TAG, supplier.getPkValue().toString());
                        }
                        RichTextEditor richText = (RichTextEditor) getView().getControl(richContentKey);
                        if (richText != null) {
                            // The page cache holds the latest text customEvent stored under this
                            // editor key; a blank entry means nothing was sent, so the row keeps
                            // its current content.
                            String contentStr = getView().getPageCache().get(richContentKey);
                            if (StringUtils.isBlank(contentStr)) {
                                continue;
                            }
                            // content keeps the first 200 characters and content_tag the full
                            // text. For example, a 350-character letter stores characters 0 to 199
                            // in content and all 350 in content_tag.
                            if (contentStr.length() > 200) {
                                suppluerRow.set("content", contentStr.substring(0, 200));
                            } else {
                                suppluerRow.set("content", contentStr);
                            }
                            suppluerRow.set("content_tag", contentStr);
                        }
                    }
                    // The views refresh once per section, after that section's supplier rows have
                    // been updated.
                    getView().updateView("bidsection");
                    getView().updateView("supplierentry");
                }
            }
            return;
        }
        // The queryid custom parameter must be present; loadCustomControlMetas and getEntityType
        // set it when a saved bill is opened without it.
        String queryid = getView().getFormShowParameter().getCustomParam("queryid").toString();
        DynamicObject multiquestclarify = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(queryid)), getAppId() + "_multiquestclarify");
        multiquestclarify.getString("billstatus");
        String publicstatis = multiquestclarify.getString("publicstatis");
        // A clarification record whose publicstatis is "S" blocks unaudit of the letter.
        if ("S".equals(publicstatis)) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("已发布质疑澄清信息，不允许反审核。", "BidQueryLetterPlugin_4", "scm-bid-formplugin", new Object[0]));
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String args = e.getEventArgs();
        String key = e.getKey();
        getView().getPageCache().put(key, args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Button states are refreshed before the success check, so they follow the bill status
        // after failed operations too.
        visiableAnn();
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        formOperate.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
    }

    public void upload(UploadEvent evt) {
    }

    @Override
    public void remove(UploadEvent evt) {
    }

    public void holdRichContent() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Views opened read-only never rewrite letter content.
        if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            return;
        }
        IDataEntityProperty pro = e.getProperty();
        String filedName = pro.getName();
        if (StringUtils.equals(filedName, TEMPLATE_MANAGE)) {
            ChangeData[] datas = e.getChangeSet();
            // Only the first change entry is read; the new value is the selected template record.
            ChangeData data = datas[0];
            Object newValue = data.getNewValue();
            if (newValue == null) {
                return;
            }
            // When the template goes from empty to set on a form opened with a bill pk, the stored
            // letter text is left as is instead of being re-rendered.
            if (data.getOldValue() == null && getQueryPkId(getView().getFormShowParameter()) != null) {
                return;
            }
            DynamicObject template = (DynamicObject) newValue;
            String templateContent = template.getString("content");
            StringBuilder buffer = new StringBuilder();
            buffer.append(templateContent);
            // The template text is passed in a StringBuilder that is never modified; updateContent
            // turns it into a new String for each supplier row.
            getNewContent(buffer);
        } else if (StringUtils.equals(filedName, "name")) {
            ChangeData[] datas2 = e.getChangeSet();
            ChangeData data2 = datas2[0];
            if (data2.getNewValue() == null || data2.getOldValue() == null) {
                return;
            }
            // The title is a multi-language value; empty old or new collections are ignored.
            if (((LocaleDynamicObjectCollection) data2.getOldValue()).size() <= 0 || ((LocaleDynamicObjectCollection) data2.getNewValue()).size() <= 0) {
                return;
            }
            // Both the old and new text are taken from the third field of the first locale row.
            // For example, old "Letter A" and new "Letter B" make replaceName change every "Letter
            // A" in the letters to "Letter B".
            String oldLocal = ((LocaleDynamicObjectCollection) data2.getOldValue()).get(0).get(2).toString();
            String newLocal = ((LocaleDynamicObjectCollection) data2.getNewValue()).get(0).get(2).toString();
            if (oldLocal.equals(newLocal)) {
                return;
            }
            replaceName(oldLocal, newLocal);
        }
    }

    /**
     * Returns the pk of the bill being shown; the parameter must be a BillShowParameter.
     */
    private Object getQueryPkId(FormShowParameter formShowParameter) {
        BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
        Object invitationId = billShowParameter.getPkId();
        return invitationId;
    }

    /**
     * Reloads the project by pk through getProjectFormId so that replaceContent can read its org,
     * contact, phone, email, address and optional columns. It then renders the template for every
     * supplier row of every section.
     */
    private void getNewContent(StringBuilder content) {
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
        bidproject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bidproject.getPkValue().toString())), getProjectFormId());
        DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidsections = bidsection.iterator();
        boolean flag = isMulSection();
        while (bidsections.hasNext()) {
            DynamicObject bidRow = bidsections.next();
            String sectionname = bidRow.getString("sectionname");
            // Same suffix rule as afterBindData, so the editor key built in updateContent matches
            // the generated control.
            String needSectionName = flag ? sectionname : "";
            DynamicObjectCollection supplierentry = bidRow.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierentry.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject row = supplierIter.next();
                DynamicObject supplier = row.getDynamicObject("supplier");
                updateContent(bidproject, supplier, content, row, needSectionName);
            }
        }
        getView().updateView("bidsection");
        getView().updateView("supplierentry");
    }

    /**
     * Renders one supplier's letter into its editor and into the row's content and content_tag
     * fields.
     */
    private void updateContent(DynamicObject bidProject, DynamicObject supplier, StringBuilder content, DynamicObject row, String bidNametion) {
        String contentStr = "";
        String richContentKey = appendStr(RICHTEXT_TAG, supplier.getPkValue().toString(), bidNametion);
        // An empty template leaves contentStr empty, so the row's content and content_tag are
        // cleared below.
        if (!StringUtils.isEmpty(content)) {
            contentStr = replaceContent(bidProject, supplier, new String(content));
            // When no editor exists for the key, the row still stores the placeholder-replaced
            // text, but without the deadline replacement done below.
            if (getView().getControl(richContentKey) != null) {
                ((RichTextEditor) getView().getControl(richContentKey)).setText(contentStr);
                getView().updateView(richContentKey);
                String deadlinedateStr = getView().getModel().getDataEntity(true).getString("endtime");
                // Replaces the deadline placeholder (the third entry of getInvitationValues) with
                // the bill's endtime as returned by getString; an empty endtime leaves the text
                // unchanged.
                contentStr = replaceDeadLineDate(contentStr, null, deadlinedateStr);
                if (getView().getControl(richContentKey) != null) {
                    ((RichTextEditor) getView().getControl(richContentKey)).setText(contentStr);
                    getView().updateView(richContentKey);
                }
            }
        }
        // Same truncation rule as beforeDoOperation: the first 200 characters go into content and
        // the full text into content_tag.
        if (contentStr.length() > 200) {
            row.set("content", contentStr.substring(0, 200));
        } else {
            row.set("content", contentStr);
        }
        row.set("content_tag", contentStr);
    }

    public void setValue() {
        // The queryid parameter is the pk of the clarification record. It is loaded twice, once
        // through the F7 form to fill the queryid reference and once through the full record form
        // to read its sections.
        String queryid = getView().getFormShowParameter().getCustomParam("queryid").toString();
        String recordf7FormId = getRecordF7FormId();
        String recordFormId = getRecordFormId();
        DynamicObject queryF7 = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(queryid)), recordf7FormId);
        DynamicObject queryRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(queryid)), recordFormId);
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        DynamicObjectCollection bidsection1 = dataEntity.getDynamicObjectCollection("bidsection");
        // If section rows already exist the method stops, so running it again never duplicates the
        // copied sections.
        if (bidsection1 != null && bidsection1.size() > 0) {
            return;
        }
        // The current user becomes the publisher, and the record's clarification deadline becomes
        // the letter's end time.
        DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        dataEntity.set("publicman", bos_user);
        dataEntity.set("endtime", queryRecord.get("clarifydeadline"));
        // The clarification type combo is limited to a single item, the record's own type, with a
        // caption from getCaption.
        ComboEdit comboEdit = (ComboEdit) getView().getControl("clarytype");
        List<ComboItem> modelItems = new ArrayList<>();
        String value = queryRecord.getString("clarifytype");
        LocaleString caption = new LocaleString(getCaption(value));
        ComboItem item = new ComboItem(caption, value);
        modelItems.add(item);
        comboEdit.setComboItems(modelItems);
        dataEntity.set("clarytype", value);
        getView().updateView("clarytype");
        dataEntity.set("queryid", queryF7);
        // The bidproject custom parameter must be a numeric string, since it is parsed to a long.
        String bidproject = (String) getView().getFormShowParameter().getCustomParam("bidproject");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bidproject)), getProjectFormId());
        dataEntity.set("bidproject", project);
        dataEntity.set("org", project.getDynamicObject("org"));
        DynamicObjectCollection newDidsections = dataEntity.getDynamicObjectCollection("bidsection");
        // Each section of the record becomes a section row on the bill, and each clarification
        // supplier becomes a supplier row. Content stays empty until a template is chosen.
        DynamicObjectCollection bidsections = queryRecord.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> iterator = bidsections.iterator();
        while (iterator.hasNext()) {
            DynamicObject bidsection = iterator.next();
            DynamicObject newBidSectionRow = newDidsections.addNew();
            newBidSectionRow.set("sectionname", bidsection.getString("sectionname"));
            DynamicObjectCollection querySupplierEntity = bidsection.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = querySupplierEntity.iterator();
            DynamicObjectCollection supplierentry = newBidSectionRow.getDynamicObjectCollection("supplierentry");
            while (supplierIter.hasNext()) {
                DynamicObject entity = supplierIter.next();
                DynamicObject supplier = entity.getDynamicObject("clarifysupplier");
                DynamicObject addNew = supplierentry.addNew();
                addNew.set("supplier", supplier);
            }
        }
        getView().updateView("bidsection");
        getView().updateView("supplierentry");
    }

    /**
     * Maps a clarification type code to its localized caption; null and any unknown code fall
     * through to the BidQueryLetterPlugin_8 caption.
     */
    public String getCaption(String value) {
        if ("TECHNICAL".equals(value)) {
            return ResManager.loadKDString("技术标", "BidQueryLetterPlugin_5", "scm-bid-formplugin", new Object[0]);
        }
        if ("BUSSINESS".equals(value)) {
            return ResManager.loadKDString("商务标", "BidQueryLetterPlugin_6", "scm-bid-formplugin", new Object[0]);
        }
        if ("MULTI".equals(value)) {
            return ResManager.loadKDString("技术标和商务标", "BidQueryLetterPlugin_7", "scm-bid-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("不限", "BidQueryLetterPlugin_8", "scm-bid-formplugin", new Object[0]);
    }

    public String getAppId() {
        // Every form id built in this class starts from this value. For example, with "bid"
        // getRecordFormId gives "bid_multiquestclarify".
        return "bid";
    }

    public String getRecordF7FormId() {
        // "rebm" gives "rebm_multiquestclarifyf7"; any other app id gives the app id plus
        // "_multiquestclarify_f7", such as "bid_multiquestclarify_f7" here.
        if (getAppId().equals("rebm")) {
            return "rebm_multiquestclarifyf7";
        }
        return getAppId() + "_multiquestclarify_f7";
    }

    public String getRecordFormId() {
        return getAppId() + "_multiquestclarify";
    }

    public String getProjectFormId() {
        // "bid" gives "bidproject_f7"; any other app id gives the app id plus "_bidproject_f7",
        // such as "rebm_bidproject_f7".
        if (getAppId().equals("bid")) {
            return "bidproject_f7";
        }
        return getAppId() + "_bidproject_f7";
    }

    /**
     * Narrows the template picker to query-letter templates of the project's org and its parent
     * orgs, after checking that a title has been entered.
     */
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "mdelbasedata")) {
            String name = getView().getModel().getDataEntity(true).getString("name");
            // A blank title cancels the picker, because template rendering puts the title into the
            // letters.
            if (StringUtils.isBlank(name)) {
                getView().showTipNotification(ResManager.loadKDString("请填写质疑函标题！", "BidQueryLetterPlugin_9", "scm-bid-formplugin", new Object[0]));
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
            // The org filter uses the set OrgUnitHelper returns for the project's org id.
            Set<Long> orgIds = OrgUnitHelper.getParentOrgUnitSet(bidProject.getLong("org.id"));
            QFilter qFilter = new QFilter("org", "in", orgIds);
            // Looks up the template type by its localized name and uses the first match; at least
            // one type with that name must exist.
            DynamicObject[] load = BusinessDataServiceHelper.load(getAppId() + "_templatetype", "id", new QFilter[]{new QFilter("name", "=", ResManager.loadKDString("质疑函", "BidQueryLetterPlugin_12", "scm-bid-formplugin", new Object[0]))});
            QFilter typeFilter = new QFilter("type", "=", load[0].getPkValue());
            List<QFilter> lists = new ArrayList<>();
            lists.add(qFilter);
            lists.add(typeFilter);
            // Replaces the list's QFilters with the org and type filters, and tells the list
            // through the modelType parameter that it is picking query templates.
            showParameter.getListFilterParameter().setQFilters(lists);
            showParameter.setCustomParam("modelType", "query");
        }
    }

    /**
     * Builds the custom control meta for the supplier tabs: the id points at the existing
     * container and only the generated tab items are passed on.
     */
    private Map<String, Object> getMapHead(Map<String, List<DynamicObject>> bidSupplier, boolean aboolean) {
        TabAp tab = createDynamicTabAp(bidSupplier, aboolean);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", SUPPLIERTAB);
        mapHead.put("items", tab.createControl().get("items"));
        return mapHead;
    }

    /**
     * Adds one tab page per supplier per section. The source map is a HashMap, so page order does
     * not have to follow the record's section order.
     */
    private TabAp createDynamicTabAp(Map<String, List<DynamicObject>> bidSupplier, boolean aboolean) {
        TabAp tab = new TabAp();
        tab.setKey(SUPPLIERTAB + "section");
        boolean flag = aboolean;
        Set<Map.Entry<String, List<DynamicObject>>> entries = bidSupplier.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            List<DynamicObject> listSuppliers = entry.getValue();
            String sectionName = entry.getKey();
            // The suffix follows the multi-section flag, so single-section keys are just the
            // supplier id.
            String needSectionName = flag ? sectionName : "";
            for (int i = 0; i < listSuppliers.size(); i++) {
                DynamicObject supplier = listSuppliers.get(i);
                TabPageAp tpa = createTabPageAp(supplier, needSectionName);
                tab.getItems().add(tpa);
            }
        }
        return tab;
    }

    /**
     * Key derivation example: supplier id "123" and section "S1" give the page key "123S1", the
     * editor key "queryrich123S1" and the panel key "atta123S1". These must match the keys
     * appendStr builds in the other handlers and the property names in registDynamicProps.
     */
    private TabPageAp createTabPageAp(DynamicObject supplier, String sectionName) {
        String supplierId = supplier.getString("id") + sectionName;
        String supplierName = supplier.getString("name") + sectionName;
        TabPageAp tpa = new TabPageAp();
        tpa.setKey(supplierId);
        tpa.setId(supplierId);
        tpa.setName(new LocaleString(supplierName));
        RichTextEditorAp richTextAp = new RichTextEditorAp();
        String richKey = RICHTEXT_TAG + supplierId;
        richTextAp.setId(richKey);
        richTextAp.setKey(richKey);
        richTextAp.setName(new LocaleString(supplierName));
        // The editor is locked in view state, and autosave is switched on just below.
        richTextAp.setLock("view");
        richTextAp.setHeight(new LocaleString("400px"));
        richTextAp.setAutoSave(true);
        tpa.getItems().add(richTextAp);
        AttachmentPanelAp attaAp = new AttachmentPanelAp();
        // Each supplier's exclusive attachment panel sits below its editor with a 50px top margin
        // and a hover tip.
        String attaKey = ATTACHE_TAG + supplierId;
        attaAp.setId(attaKey);
        attaAp.setKey(attaKey);
        attaAp.setLock("view");
        attaAp.setCollapsible(true);
        attaAp.setName(new LocaleString(ResManager.loadKDString("专属附件", "BidQueryLetterPlugin_10", "scm-bid-formplugin", new Object[0])));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("50px");
        style.setMargin(margin);
        attaAp.setStyle(style);
        Tips ctlTips = new Tips();
        ctlTips.setContent(new LocaleString(ResManager.loadKDString("附件上传后会显示到选中供应商的质疑函中", "BidQueryLetterPlugin_11", "scm-bid-formplugin", new Object[0])));
        ctlTips.setTriggerType("hover");
        ctlTips.setType("text");
        ctlTips.setShowIcon(true);
        attaAp.setCtlTips(ctlTips);
        tpa.getItems().add(attaAp);
        return tpa;
    }

    /**
     * Replaces template placeholders with values for one supplier. Placeholders are the strings
     * TemplateManageHelper.getSpecialValue makes from the BidTemplateConstant codes, and project
     * placeholders are replaced in three passes: fixed query values, optional project columns,
     * then the clarification type and deadline.
     */
    private String replaceContent(DynamicObject bidProject, DynamicObject supplier, String content) {
        String supplierName = supplier.getString("name");
        String projectName = bidProject.getString("name");
        String title = getModel().getDataEntity().getString("name");
        String orgName = bidProject.getDynamicObject("org").getString("name");
        String clarifyType = getModel().getDataEntity().getString("clarytype");
        // clarytype must be set before rendering, since equals is called on it; unknown codes fall
        // back to the same default caption as getCaption.
        if (clarifyType.equals("MULTI")) {
            clarifyType = ResManager.loadKDString("技术标和商务标", "BidQueryLetterPlugin_7", "scm-bid-formplugin", new Object[0]);
        } else if (clarifyType.equals("TECHNICAL")) {
            clarifyType = ResManager.loadKDString("技术标", "BidQueryLetterPlugin_5", "scm-bid-formplugin", new Object[0]);
        } else if (clarifyType.equals("BUSSINESS")) {
            clarifyType = ResManager.loadKDString("商务标", "BidQueryLetterPlugin_6", "scm-bid-formplugin", new Object[0]);
        } else {
            clarifyType = ResManager.loadKDString("不限", "BidQueryLetterPlugin_8", "scm-bid-formplugin", new Object[0]);
        }
        DynamicObject contact = bidProject.getDynamicObject("contact");
        // A project without a contact renders the contact placeholder as an empty string.
        String contactName = contact == null ? "" : contact.getString("name");
        Date date = getView().getModel().getDataEntity(true).getDate("endtime");
        // The bill's end time is formatted with the simple flag false, and the result is used for
        // both the fourth query value and the second "other" value.
        String dataStr = DateUtils.date2StringSimpleOrDetail(date, Boolean.FALSE);
        String contacttel = bidProject.getString("contacttel");
        String email = bidProject.getString("proemail");
        String address = bidProject.getString("proaddress");
        String[] queryList = new BidTemplateConstant().getQueryValues();
        // The replacements run in chain order. The project name fills both the getProjectName
        // placeholder and the first query value; the rest are title, org name, deadline, contact,
        // phone, email and address.
        String result = content.replace(TemplateManageHelper.getSpecialValue(new BidTemplateConstant().getQuerySupplierName()), supplierName).replace(TemplateManageHelper.getSpecialValue(new BidTemplateConstant().getProjectName()), projectName).replace(TemplateManageHelper.getSpecialValue(queryList[0]), projectName).replace(TemplateManageHelper.getSpecialValue(queryList[1]), title).replace(TemplateManageHelper.getSpecialValue(queryList[2]), orgName).replace(TemplateManageHelper.getSpecialValue(queryList[3]), dataStr).replace(TemplateManageHelper.getSpecialValue(queryList[4]), contactName).replace(TemplateManageHelper.getSpecialValue(queryList[5]), contacttel).replace(TemplateManageHelper.getSpecialValue(queryList[6]), email).replace(TemplateManageHelper.getSpecialValue(queryList[7]), address);
        OptionalColumnConstant aColumnConstant = new OptionalColumnConstant("bidproject");
        List<Map<String, String>> columns = aColumnConstant.getColumns();
        // Every value of every optional column map is offered to replaceOtherContent, which
        // changes the text only when that placeholder is present.
        for (int i = 0; i < columns.size(); i++) {
            Map<String, String> map = columns.get(i);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                result = replaceOtherContent(bidProject, result, value);
            }
        }
        queryList = new BidTemplateConstant().getQueryOtherValues();
        String result2 = result.replace(TemplateManageHelper.getSpecialValue(queryList[0]), clarifyType).replace(TemplateManageHelper.getSpecialValue(queryList[1]), dataStr);
        return result2;
    }

    /**
     * Replaces one optional project column placeholder with the matching project value, choosing
     * the language of multi-language values from the request language.
     */
    private String replaceOtherContent(DynamicObject bidProject, String content, String value) {
        String valueStr = TemplateManageHelper.getSpecialValue(value);
        Lang lang = RequestContext.get().getLang();
        // Returns early when the placeholder is absent, so project fields are read only for
        // placeholders that are actually used.
        if (!content.contains(valueStr)) {
            return content;
        }
        if (BidProjectEnum.NAME.getValue().equals(value)) {
            ILocaleString name = bidProject.getLocaleString("name");
            // zh_CN and zh_TW requests use the zh_CN value; every other language uses the English
            // value.
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                content = content.replace(valueStr, name.getLocaleValue_en());
            } else {
                content = content.replace(valueStr, name.getLocaleValue_zh_CN());
            }
        } else if (BidProjectEnum.PURTYPE_NAME.getValue().equals(value)) {
            DynamicObject purtype = bidProject.getDynamicObject("purtype");
            ILocaleString name2 = purtype.getLocaleString("name");
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                content = content.replace(valueStr, name2.getLocaleValue_en());
            } else {
                content = content.replace(valueStr, name2.getLocaleValue_zh_CN());
            }
        } else if (BidProjectEnum.ENDTIME.getValue().equals(value)) {
            // The end time placeholder uses the project's enroll deadline, formatted by
            // DateUtils.date2String.
            Date enrolldeadline = bidProject.getDate("enrolldeadline");
            content = content.replace(valueStr, DateUtils.date2String(enrolldeadline));
        } else if (BidProjectEnum.QUALIFICATIONREQUIRED.getValue().equals(value)) {
            String qualificationrequired = bidProject.getString("qualificationrequired");
            content = content.replace(valueStr, qualificationrequired);
        } else if (BidProjectEnum.ORG.getValue().equals(value)) {
            String orgName = bidProject.getString("org.name");
            content = content.replace(valueStr, orgName);
        } else if (BidProjectEnum.PURDESCRIPTION.getValue().equals(value)) {
            ILocaleString orgName2 = bidProject.getLocaleString("purdescription");
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                content = content.replace(valueStr, orgName2.getLocaleValue_en());
            } else {
                content = content.replace(valueStr, orgName2.getLocaleValue_zh_CN());
            }
        } else if (BidProjectEnum.PURENTRYPROJECT.getValue().equals(value)) {
            ILocaleString purprojects = bidProject.getLocaleString("purprojectset");
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                content = content.replace(valueStr, purprojects.getLocaleValue_en());
            } else {
                content = content.replace(valueStr, purprojects.getLocaleValue_zh_CN());
            }
        } else if (BidProjectEnum.FAX.getValue().equals(value)) {
            String fax = bidProject.getString("profax");
            content = content.replace(valueStr, fax);
        } else if (BidProjectEnum.BIDMODE.getValue().equals(value)) {
            String bidmode = bidProject.getDynamicObject("bidmode").getString("name");
            content = content.replace(valueStr, bidmode);
        } else {
            content = replaceDateContent(bidProject, content, BidProjectEnum.SUPPLIERINVIENDDATE.getValue(), "supplierinvienddate", value, true);
            content = replaceDateContent(bidProject, content, BidProjectEnum.TECHNICALDOCENDDTAE.getValue(), "technicaldocenddate", value, true);
            content = replaceDateContent(bidProject, content, BidProjectEnum.COMMERCIALDOCENDDATE.getValue(), "commercialdocenddate", value, true);
            content = replaceDateContent(bidProject, content, BidProjectEnum.BIDPUBLISHDATE.getValue(), "bidpublishdate", value, true);
            content = replaceDateContent(bidProject, content, BidProjectEnum.ANSWERQUESTIONTIME.getValue(), "answerquestiontime", value, false);
            content = replaceDateContent(bidProject, content, BidProjectEnum.APPROACHDATE.getValue(), "approachdate", value, true);
            content = replaceDateContent(bidProject, content, BidProjectEnum.ANSWERCOMPLETE.getValue(), "answercomplete", value, true);
            content = replaceDateContent(bidProject, content, BidProjectEnum.BIDOPENDEADLINE.getValue(), "bidopendeadline", value, false);
            content = replaceDateContent(bidProject, content, BidProjectEnum.BIDEVALUATIONDATE.getValue(), "bidevaluationdate", value, true);
            content = replaceDateContent(bidProject, content, BidProjectEnum.BIDDECISIONDATE.getValue(), "biddecisiondate", value, true);
            content = replaceDateContent(bidProject, content, BidProjectEnum.DESIGNDATE.getValue(), null, value, true);
        }
        return content;
    }

    /**
     * For a non-null dateKey the placeholder is replaced only when value equals enumValue, using
     * the project date formatted in the simple or detail mode picked by isSimple.
     */
    private String replaceDateContent(DynamicObject bidProject, String content, String enumValue, String dateKey, String value, Boolean isSimple) {
        String valueStr = TemplateManageHelper.getSpecialValue(value);
        if (dateKey == null) {
            content = content.replace(valueStr, "endtime");
        } else if (enumValue.equals(value)) {
            Date date = bidProject.getDate(dateKey);
            content = content.replace(valueStr, DateUtils.date2StringSimpleOrDetail(date, isSimple));
        }
        return content;
    }

    /**
     * Swaps the old title for the new one in every supplier letter, starting from content_tag when
     * it is filled and from content otherwise.
     */
    private void replaceName(String oldValue, String name) {
        DynamicObjectCollection bidsection = getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidsections = bidsection.iterator();
        int size = bidsection.size();
        // Here the suffix is used when the bill has more than one section row, rather than by the
        // project's multi-section flag.
        boolean flag = size > 1;
        while (bidsections.hasNext()) {
            DynamicObject bidRow = bidsections.next();
            String sectionname = bidRow.getString("sectionname");
            String needSectionName = flag ? sectionname : "";
            DynamicObjectCollection supplierentry = bidRow.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierentry.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject row = supplierIter.next();
                DynamicObject supplier = row.getDynamicObject("supplier");
                String oldConten = row.getString("content_tag");
                if (StringUtils.isBlank(oldConten)) {
                    oldConten = row.getString("content");
                }
                if (!StringUtils.isBlank(oldConten)) {
                    // String.replace changes every occurrence. For example, with old "Notice" and
                    // new "Letter", every "Notice" in the letter becomes "Letter", including ones
                    // that did not come from the title.
                    String contentStr = oldConten.replace(oldValue, name);
                    String richContentKey = appendStr(RICHTEXT_TAG, supplier.getPkValue().toString(), needSectionName);
                    if (getView().getControl(richContentKey) != null) {
                        ((RichTextEditor) getView().getControl(richContentKey)).setText(contentStr);
                        getView().updateView(richContentKey);
                    }
                    // Same 200-character rule for content; content_tag always receives the full
                    // updated text.
                    if (contentStr.length() > 200) {
                        row.set("content", contentStr.substring(0, 200));
                        row.set("content_tag", contentStr);
                    } else {
                        row.set("content", contentStr);
                        row.set("content_tag", contentStr);
                    }
                }
            }
        }
        getView().updateView("bidsection");
        getView().updateView("supplierentry");
    }

    /**
     * Replaces the deadline placeholder with the given text. deadLineDate must be non-null, and an
     * empty one returns the content unchanged.
     */
    private String replaceDeadLineDate(String content, String oldValue, String deadLineDate) {
        if (deadLineDate.equals("")) {
            return content;
        }
        // A null oldValue defaults to the third invitation placeholder from BidTemplateConstant.
        if (oldValue == null) {
            String[] invitationList = new BidTemplateConstant().getInvitationValues();
            oldValue = TemplateManageHelper.getSpecialValue(invitationList[2]);
        }
        String result = content.replace(oldValue, deadLineDate);
        return result;
    }

    private String setRichTextEditorapStr(String content, String invitationId, Object pkValue, List<Map<String, Object>> publicAttachs) {
        return content;
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Falls back to the view's show parameter when the event source is null.
        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        Object queryid = null;
        // Any failure while reading queryid is ignored, and the code then takes the saved bill
        // path below.
        try {
            queryid = formShowParameter.getCustomParam("queryid");
        } catch (Exception e1) {
        }
        // Opened without queryid, as for an existing bill: the bill is loaded by pk, and its
        // project pk and queryid are stored as custom params so later handlers such as
        // beforeDoOperation's unaudit check can read them.
        if (queryid == null) {
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            String table = "";
            if (getAppId().equals("bid")) {
                table = "bid_query_letters";
            } else {
                table = "rebm_query_letters_inh";
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, table);
            formShowParameter.setCustomParam("bidProjectPk", dynamicObject.getDynamicObject("bidproject").getPkValue());
            formShowParameter.setCustomParam("queryid", dynamicObject.getDynamicObject("queryid").getPkValue());
            queryid = dynamicObject.getDynamicObject("queryid").getPkValue();
        }
        formShowParameter.getFormId();
        String appId = getAppId();
        DynamicObject queryRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(queryid.toString())), appId + "_multiquestclarify");
        DynamicObjectCollection bidsections = queryRecord.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> iterator = bidsections.iterator();
        boolean aboolean = queryRecord.getDynamicObject("bidproject").getBoolean("enablemultisection");
        // Suppliers are grouped by section name; a second section with the same name would replace
        // the first one's list in this map.
        Map<String, List<DynamicObject>> bidSupplier = new HashMap<>(16);
        while (iterator.hasNext()) {
            DynamicObject bidsection = iterator.next();
            DynamicObjectCollection querySupplierEntity = bidsection.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = querySupplierEntity.iterator();
            List<DynamicObject> listSuppliers = new ArrayList<>(16);
            while (supplierIter.hasNext()) {
                DynamicObject entity = supplierIter.next();
                // Tabs use clarifysupplier from the record rather than the bill's supplier rows,
                // so the tabs follow the clarification record.
                DynamicObject supplier = entity.getDynamicObject("clarifysupplier");
                listSuppliers.add(supplier);
            }
            bidSupplier.put(bidsection.getString("sectionname"), listSuppliers);
        }
        Map<String, Object> mapHead = getMapHead(bidSupplier, aboolean);
        e.getItems().add(mapHead);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Dynamic controls are not in the form metadata, so they are built here and bound to the
        // view whenever a key starts with one of the tags; any other key keeps its default
        // control.
        if (e.getKey().startsWith(RICHTEXT_TAG)) {
            RichTextEditor rechText = new RichTextEditor();
            String richKey = e.getKey();
            rechText.setKey(richKey);
            rechText.setView(getView());
            e.setControl(rechText);
        } else if (e.getKey().startsWith(ATTACHE_TAG)) {
            AttachmentPanel panel = new AttachmentPanel();
            String key = e.getKey();
            panel.setKey(key);
            // Panels are created expanded, as in afterBindData.
            panel.setDefaultCollapse(false);
            panel.setView(getView());
            e.setControl(panel);
        }
    }

    /**
     * Returns a copy of the bill's entity type with one text property per supplier key, so the
     * model can hold values for the dynamic editors.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The type is cloned first so that the original entity type is left unchanged; a
            // CloneNotSupportedException is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("multiquestclarify", exp.getMessage()), new Object[0]);
        }
        List<DynamicObject> listSuppliers = new ArrayList<>(16);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String queryid = "";
        // Same queryid resolution as loadCustomControlMetas: a bill opened without the parameter
        // gets it, and the project pk, from its saved record.
        if (formShowParameter.getCustomParam("queryid") == null) {
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            String table = "";
            if (getAppId().equals("bid")) {
                table = "bid_query_letters";
            } else {
                table = "rebm_query_letters_inh";
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, table);
            formShowParameter.setCustomParam("bidProjectPk", dynamicObject.getDynamicObject("bidproject").getPkValue());
            formShowParameter.setCustomParam("queryid", dynamicObject.getDynamicObject("queryid").getPkValue());
        }
        queryid = formShowParameter.getCustomParam("queryid").toString();
        String appId = getAppId();
        DynamicObject queryRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(queryid)), appId + "_multiquestclarify");
        DynamicObjectCollection bidsections = queryRecord.getDynamicObjectCollection("bidsection");
        bidsections.size();
        boolean flag = queryRecord.getDynamicObject("bidproject").getBoolean("enablemultisection");
        Iterator<DynamicObject> iterator = bidsections.iterator();
        while (iterator.hasNext()) {
            DynamicObject bidsection = iterator.next();
            String sectionname = bidsection.getString("sectionname");
            // Same suffix rule as the tab builder, so property names match the editor keys.
            String needSectionName = flag ? sectionname : "";
            DynamicObjectCollection querySupplierEntity = bidsection.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = querySupplierEntity.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject entity = supplierIter.next();
                DynamicObject supplier = entity.getDynamicObject("clarifysupplier");
                listSuppliers.add(supplier);
            }
            // Registers properties for the suppliers collected so far, using this section's
            // suffix.
            registDynamicProps(newMainType, listSuppliers, needSectionName);
        }
        e.setNewEntityType(newMainType);
    }

    /**
     * Each property name equals the editor key, for example "queryrich123S1". setDbIgnore keeps
     * these values out of the database; the letter text is stored in the supplier rows instead.
     */
    private void registDynamicProps(MainEntityType newMainType, List<DynamicObject> listSuppliers, String sectionName) {
        for (int i = 0; i < listSuppliers.size(); i++) {
            String supplierId = listSuppliers.get(i).getString("id") + sectionName;
            String supplierName = listSuppliers.get(i).getString("name") + sectionName;
            TextProp richTextProp = new TextProp();
            richTextProp.setName(RICHTEXT_TAG + supplierId);
            richTextProp.setDisplayName(new LocaleString(supplierName));
            richTextProp.setDbIgnore(true);
            richTextProp.setAlias(supplierName);
            newMainType.registerSimpleProperty(richTextProp);
        }
    }

    /**
     * Concatenates the parts with no separator; for example, ("queryrich", "123", "S1") gives
     * "queryrich123S1". A null part is appended as the text "null", as StringBuilder does.
     */
    public String appendStr(String... strings) {
        StringBuilder buffer = new StringBuilder();
        for (String s : strings) {
            buffer.append(s);
        }
        return buffer.toString();
    }
}
