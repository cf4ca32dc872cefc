/*
 * Edit-form plugin for a bid-winning notice. It builds one tab at runtime for each recommended
 * supplier of the current section, each holding a rich-text editor keyed "rich" plus the supplier
 * id and an attachment panel keyed "atta" plus the id. It also registers non-persisted model
 * properties under the same editor keys. Supplier text is kept in the supplierentry rows: it is
 * filled from a chosen template by placeholder substitution, copied from the editors before save
 * or send, and written back to the editors after load or save. Section and decision come from the
 * sectionId and bidDecisionId show parameters, or from the stored notice when those are missing.
 * Layout, entity registration and listener setup must derive the same supplier list so that every
 * key lines up.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.RichTextEditorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidNotificationEnum;
import kd.scm.bid.common.enums.DecisionEnum;
import kd.scm.bid.common.enums.TemplateModelTypeEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.AttachmentHelper;
import kd.scm.bid.formplugin.bill.helper.DynamicTabHelper;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;
import kd.scm.bid.formplugin.bill.util.MyTenderUtils;
import kd.scm.bid.formplugin.bill.util.NoticeMessageUtil;
import kd.scm.bid.formplugin.bill.util.SendDecisionResultUtil;

/**
 * 中标通知书编辑界面
 */
public class BidWinNoticeEditUI extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    /**
     * Loads the full bid project. Its org id selects the default template, and its isratebidding
     * and enablemultisection flags steer placeholder replacement.
     */
    protected IBidProjectService projectService = new BidProjectServiceImpl();
    /**
     * Fetches the project's announcement with its bidproject and annotitle fields, which is passed
     * to the shared template replacement for every supplier.
     */
    protected IBidAnnocumentService bidAnnocumentService = new BidAnnocumentServiceImpl();

    /**
     * Prefix of each supplier's attachment panel key; supplier 1001 gives "atta1001". The same key
     * is used by the layout, the upload listeners and the preview's attachment lookup.
     */
    private static String ATTACHE_TAG = "atta";
    /**
     * Prefix of each supplier's editor key and of its dynamic model property. The layout, entity
     * registration, control creation and every content read or write must all build the same
     * prefix-plus-id string.
     */
    private static String RICHTEXT_TAG = "rich";

    /**
     * Operation key that is also the key of the button hidden and shown across the lifecycle.
     */
    private static String SEND_BUTTON = "send";
    /**
     * Operation key of the preview button, which stays hidden until the notice has been saved.
     */
    private static String PREVIEW_BUTTON = "preview";

    /**
     * 自定义二级附件面板和富文本编辑器
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        List<DynamicObject> listSuppliers = null;

        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Both ids arrive as custom params when the form is opened from a decision. Reopening a
        // saved notice supplies neither, so they are recovered from the stored notice.
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
        DynamicObject bidDecision = null;
        // The stored notice is read only when both params are missing; otherwise the decision is
        // loaded by the passed bidDecisionId.
        if (sectionId == null && bidDecisionId == null) {
            Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
            // Reads the notice's project and saved section id. The id must belong to a saved
            // notice, or queryOne yields no row to read from.
            DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", this.getClass()), "bidproject,decisionsectionid", new QFilter[]{new QFilter("id", "=", pkId)});
            sectionId = winnotice.getLong("decisionsectionid");
            Long bidproject = winnotice.getLong("bidproject");
            // Picks a decision of the same project whose billstatus is not "XX", then loads it
            // fully so its sections and supplier entries can be read.
            DynamicObject decision = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("decision", this.getClass()), "id", new QFilter[]{new QFilter("bidproject", "=", bidproject), new QFilter("billstatus", "!=", "XX")});
            bidDecision = BusinessDataServiceHelper.loadSingle(Long.valueOf(decision.getLong("id")), FormTypeConstants.getFormConstant("decision", this.getClass()));
        } else {
            bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
        }
        //查询中标供应商
        listSuppliers = DynamicTabHelper.listRecommendedSuppliers(sectionId, bidDecision);

        // With no recommended supplier, no dynamic tab metadata is added at all.
        if (listSuppliers == null || listSuppliers.size() == 0) {
            return;
        }

        Map<String, Object> mapHead = getMapHead(listSuppliers);

        // Adds the generated pages as an item with id "suppliertab", so they go under the form
        // control of that key.
        e.getItems().add(mapHead);
    }

    /**
     * Wraps the generated pages into the map shape that LoadCustomControlMetasArgs items take.
     * Only the "items" list of the built TabAp is kept, under the fixed id "suppliertab".
     */
    private Map<String, Object> getMapHead(List<DynamicObject> listSuppliers) {
        TabAp tab = createDynamicTabAp(listSuppliers);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "suppliertab");
        mapHead.put("items", tab.createControl().get("items"));
        return mapHead;
    }

    /**
     * Adds one TabPageAp per supplier in list order. The key is overwritten on each pass, so three
     * suppliers leave "suppliertab2"; getMapHead keeps only the items anyway.
     */
    private TabAp createDynamicTabAp(List<DynamicObject> listSuppliers) {
        TabAp tab = new TabAp();
        for (int i = 0; i < listSuppliers.size(); i++) {
            DynamicObject supplier = listSuppliers.get(i);
            tab.setKey("suppliertab" + i);
            TabPageAp tpa = createTabPageAp(supplier);
            tab.getItems().add(tpa);
        }
        return tab;
    }


    /**
     * Builds one supplier page keyed and identified by the supplier id and titled with its name.
     * It holds a 400px rich-text editor and, below it, a collapsible attachment panel with a 20px
     * top margin. Both controls are locked in view status.
     */
    private TabPageAp createTabPageAp(DynamicObject supplier) {
        String supplierId = supplier.getString("id");
        String supplierName = supplier.getString("name");

        TabPageAp tpa = new TabPageAp();
        tpa.setKey(supplierId);
        tpa.setId(supplierId);
        tpa.setName(new LocaleString(supplierName));

        RichTextEditorAp richTextAp = new RichTextEditorAp();
        String richKey = RICHTEXT_TAG + supplierId;
        richTextAp.setId(richKey);
        richTextAp.setLockPrintable(true);
        richTextAp.setKey(richKey);
        richTextAp.setName(new LocaleString(supplierName));
        richTextAp.setLock("view");
        richTextAp.setHeight(new LocaleString("400px"));

        tpa.getItems().add(richTextAp);

        AttachmentPanelAp attaAp = new AttachmentPanelAp();
        String attaKey = ATTACHE_TAG + supplierId;
        attaAp.setId(attaKey);
        attaAp.setKey(attaKey);
        attaAp.setLock("view");
        attaAp.setCollapsible(true);
        attaAp.setName(new LocaleString(ResManager.loadKDString("专属附件", "BidWinNoticeEditUI_0", "scm-bid-formplugin")));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("20px");
        style.setMargin(margin);
        attaAp.setStyle(style);

        // Hover tip with an icon on the panel, telling the user that its files become visible only
        // to the owning supplier after publishing.
        Tips ctlTips = new Tips();
        ctlTips.setContent(new LocaleString(ResManager.loadKDString("发布后只有所属供应商可见", "BidWinNoticeEditUI_1", "scm-bid-formplugin")));
        ctlTips.setTriggerType("hover");
        ctlTips.setType("text");
        ctlTips.setShowIcon(true);
        attaAp.setCtlTips(ctlTips);

        tpa.getItems().add(attaAp);

        return tpa;
    }


    /**
     * 动态注册特殊控件的实体属性，否则保存时，找不到相关属性，报错或者找不到对应的值
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Registers properties on a clone so the original entity type passed in stays unchanged. A
        // failed clone is rethrown as a KDException that carries the cause.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("BidWinNoticeEdit", exp.getMessage()));
        }

        // Resolves section and decision the same way as loadCustomControlMetas, so the property
        // names registered here equal the editor keys built there.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
        DynamicObject bidDecision = null;
        if (sectionId == null && bidDecisionId == null) {
            Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
            DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", this.getClass()), "bidproject,decisionsectionid", new QFilter[]{new QFilter("id", "=", pkId)});
            sectionId = winnotice.getLong("decisionsectionid");
            Long bidproject = winnotice.getLong("bidproject");
            DynamicObject decision = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("decision", this.getClass()), "id", new QFilter[]{new QFilter("bidproject", "=", bidproject), new QFilter("billstatus", "!=", "XX")});
            bidDecision = BusinessDataServiceHelper.loadSingle(Long.valueOf(decision.getLong("id")), FormTypeConstants.getFormConstant("decision", this.getClass()));
        } else {
            bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
        }
        // Only recommended suppliers get properties; attachment panels get none here.
        List<DynamicObject> listSuppliers = DynamicTabHelper.listRecommendedSuppliers(sectionId, bidDecision);
        registDynamicProps(newMainType, listSuppliers);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers one text property per supplier, named with the editor prefix plus the id and
     * labelled with the supplier name, so the model has a slot behind each editor control.
     * setDbIgnore keeps the value out of storage; the text is persisted through the supplierentry
     * rows instead.
     */
    private void registDynamicProps(MainEntityType newMainType, List<DynamicObject> listSuppliers) {
        for (int i = 0; i < listSuppliers.size(); i++) {
            String supplierId = listSuppliers.get(i).getString("id");
            String supplierName = listSuppliers.get(i).getString("name");

            TextProp richTextProp = new TextProp();
            richTextProp.setName(RICHTEXT_TAG + supplierId);
            richTextProp.setDisplayName(new LocaleString(supplierName));
            richTextProp.setDbIgnore(true);
            richTextProp.setAlias(supplierName);

            newMainType.registerSimpleProperty(richTextProp);
        }
    }

    /**
     * Creates the runtime control for dynamic keys: a key starting with "rich" gets a
     * RichTextEditor, and one starting with "atta" gets an expanded AttachmentPanel, both bound to
     * this view. The public panel "attachmentpanelap" also starts with "atta", so it is built here
     * as well. Every other key is left to the platform.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey().startsWith(RICHTEXT_TAG)) {
            RichTextEditor rechText = new RichTextEditor();
            String richKey = e.getKey();
            rechText.setKey(richKey);
            rechText.setView(this.getView());
            e.setControl(rechText);
        } else if (e.getKey().startsWith(ATTACHE_TAG)) {
            AttachmentPanel panel = new AttachmentPanel();
            String key = e.getKey();
            panel.setKey(key);
            panel.setDefaultCollapse(false);
            panel.setView(this.getView());
            e.setControl(panel);
        }
    }

    /**
     * Before binding, a saved notice pushes its stored per-supplier text into the editors, and a
     * passed sectionName is copied into the model.
     */
    @Override
    public void beforeBindData(EventObject e) {
        //设置值
        Object noticeId = getNoticePkId(this.getView().getFormShowParameter());
        // A null pk means a new notice. Its content comes later, from the template set in
        // afterBindData through propertyChanged.
        if (noticeId != null) {
            DynamicObject bidWinNotice = getWinNoticeById(noticeId);

            setSupplierEntry(bidWinNotice);
        }
        //标段名称
        Object sectionName = this.getView().getFormShowParameter().getCustomParam("sectionName");
        if (sectionName != null) {
            this.getModel().setValue("sectionname", sectionName);
        }
    }

    /**
     * Loads the full notice, including its supplierentry rows, by pk using the cached metadata of
     * the winnotice form.
     */
    private DynamicObject getWinNoticeById(Object winNoticeId) {
        //加载中标通知书
        DynamicObject bidWinNotice = BusinessDataServiceHelper.loadSingle(winNoticeId, EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("winnotice", this.getClass())));
        return bidWinNotice;
    }

    /**
     * For each saved row, sets the editor keyed "rich" plus the row's supplier id to the row's
     * content, then refreshes both that editor and the matching panel with the panel expanded.
     * Every row's supplier must have had a tab built, or getControl finds no editor to cast.
     */
    private void setSupplierEntry(DynamicObject bidWinNotice) {
        DynamicObjectCollection coll = bidWinNotice.getDynamicObjectCollection("supplierentry");
        if (!coll.isEmpty()) {
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject supplierEntry = coll.get(i);
                String content = supplierEntry.getString("content");
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                String supplierId = supplier.getString("id");

                String richContentKey = RICHTEXT_TAG + supplierId;

                RichTextEditor richContent = (RichTextEditor) this.getView().getControl(richContentKey);
                richContent.setText(content);
                this.getView().updateView(richContentKey);

                String attaKey = ATTACHE_TAG + supplierId;
                AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(attaKey);

                panel.setKey(attaKey);
                panel.setKey(attaKey);
                panel.setDefaultCollapse(false);

                this.getView().updateView(attaKey);
            }
        }
    }


    /**
     * 设置界面样式,按钮状态等
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");

        // The designed supplierflax container is always hidden; supplier text is edited only in
        // the dynamic tabs.
        this.getView().setVisible(false, "supplierflax");
        // In view status the send button is hidden here, whatever the notice status.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            this.getView().setVisible(false, SEND_BUTTON);
        }
        //判断是否新增
        Object noticeId = getNoticePkId(this.getView().getFormShowParameter());
        // A new notice shows neither send nor preview until it has been saved. Its name, project
        // and default template are filled from the decision, which requires bidDecisionId to have
        // been passed.
        if (noticeId == null) {
            this.getView().setVisible(false, SEND_BUTTON);
            this.getView().setVisible(false, PREVIEW_BUTTON);
            //设置新单信息 项目
            DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
            setNewBidProject(bidDecision);
        }

        //单据状态非暂存或者新单，设置未中标的供应商输入框不可编辑
        String status = this.getModel().getDataEntity().getString("status");
        // An empty status or "A" skips the locking. Any other status disables the editor keyed
        // "rich" plus each id that the helper returns for this section and decision.
        if (!"".equals(status) && !"A".equals(status)) {
            Object sectionId = formShowParameter.getCustomParam("sectionId");
            DynamicObject bidDecision = null;
            if (sectionId == null && bidDecisionId == null) {
                Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
                DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", this.getClass()), "bidproject,decisionsectionid", new QFilter[]{new QFilter("id", "=", pkId)});
                sectionId = winnotice.getLong("decisionsectionid");
                Long bidproject = winnotice.getLong("bidproject");
                DynamicObject decision = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("decision", this.getClass()), "id", new QFilter[]{new QFilter("bidproject", "=", bidproject), new QFilter("billstatus", "!=", "XX")});
                bidDecision = BusinessDataServiceHelper.loadSingle(Long.valueOf(decision.getLong("id")), FormTypeConstants.getFormConstant("decision", this.getClass()));
            } else {
                bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
            }
            List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
            for (int i = 0; i < listSuppliers.size(); i++) {
                String supplierId = listSuppliers.get(i).getString("id");
                this.getView().setEnable(false, RICHTEXT_TAG + supplierId);
            }
        }

        // Clears the dirty flag, so the values set while loading (name, project, template and the
        // generated contents) are not counted as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Regenerates every supplier's content when a template is picked. The method does nothing in
     * view status, for other fields, and when the template is cleared.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //查看界面不处理
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            return;
        }
        // 模板相关逻辑
        IDataEntityProperty pro = e.getProperty();
        String filedName = pro.getName();
        if (StringUtils.equals(filedName, "bidnoticetemplate")) {
            ChangeData[] datas = e.getChangeSet();
            // Only the first entry of the change set is read.
            ChangeData data = datas[0];
            Object newValue = data.getNewValue();
            if (newValue == null) {
                return;
            }

            // 原值为空且通知书已存在时，不按模板替换内容
            if (data.getOldValue() == null && this.getNoticePkId(this.getView().getFormShowParameter()) != null) {
                return;
            }
            DynamicObject template = (DynamicObject) newValue;
            String templateContent = template.getString("content");

            data = datas[0];

            // The template text is passed as a builder. getNewContent copies it for each supplier,
            // so every substitution starts from the untouched template.
            StringBuilder buffer = new StringBuilder();
            buffer.append(templateContent);
            // 取各个供应商内容替换
            getNewContent(buffer);
        }

    }

    ;

    /**
     * Fills a new notice from the decision. The name becomes the project name followed by the
     * localized notice suffix, then the project reference is set, then the default
     * bid-notification template for the project's org. bidproject is set before the template
     * because content generation reads it from the model. Setting the template through the model
     * triggers propertyChanged, and with no default template the contents stay empty.
     */
    private void setNewBidProject(DynamicObject bidDecision) {
        String name = bidDecision.getString("bidProject.name");
        this.getModel().setValue("name", String.format(ResManager.loadKDString("%1$s中标通知书", "BidWinNoticeEditUI_2", "scm-bid-formplugin"), name));
        //项目主体
        DynamicObject bidProject = projectService.getBidProjectAllById(bidDecision.getDynamicObject("bidProject").getLong("id"));

        this.getModel().setValue("bidproject", bidDecision.getDynamicObject("bidProject"));
        DynamicObject template = TemplateManageHelper.getDefaultByModelType(TemplateModelTypeEnum.BIDNOTIFICATION.getValue(),
                (Long) bidProject.getLong("org.id"));
        if (template != null) {
            this.getModel().setValue("bidnoticetemplate", template);
        }
    }

    /**
     * Rebuilds supplierentry from scratch. All existing rows are deleted, then one row is created
     * per recommended supplier holding the supplier and its substituted text. Any editor already
     * on the form for that supplier shows the same text.
     */
    private void getNewContent(StringBuilder content) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sectionId = getSectionId(formShowParameter);
        Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
        DynamicObject bidDecision = getBidDecision(formShowParameter);
        List<DynamicObject> listSuppliers = DynamicTabHelper.listRecommendedSuppliers(sectionId, bidDecision);
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        bidProject = projectService.getBidProjectAllById((Long) bidProject.get("id"));

        DynamicObject bidAnnocument = bidAnnocumentService.getAnnouncementByProId(bidProject.get("id"), "bidproject", "annotitle");

        this.getModel().deleteEntryData("supplierentry");
        for (int i = 0; i < listSuppliers.size(); i++) {
            DynamicObject supplier = listSuppliers.get(i);
            String richContentKey = RICHTEXT_TAG + supplier.getString("id");
            // replaceContent returns a new string built from a fresh copy, so the builder keeps
            // the raw template for the next supplier.
            String contentStr = replaceContent(bidProject, bidDecision, bidAnnocument, supplier, new String(content));
            // Only suppliers whose editor already exists on the view get the text shown; the row
            // is created either way.
            if (this.getView().getControl(richContentKey) != null) {
                ((RichTextEditor) this.getView().getControl(richContentKey)).setText(contentStr);
                this.getView().updateView(richContentKey);
            }
            int row = this.getModel().createNewEntryRow("supplierentry");
            this.getModel().setValue("supplier", supplier, row);
            this.getModel().setValue("content", contentStr, row);
        }
    }

    /**
     * Fills template placeholders for one supplier. It finds the decision section whose id,
     * compared as a string, equals the current section id. From that section it joins the names,
     * two-decimal final prices and percent final rates of every recommended supplier with ";". It
     * then replaces the tokens from getSpecialValue and lets TemplateManageHelper fill the
     * remaining project, decision and announcement fields.
     */
    private String replaceContent(DynamicObject bidProject, DynamicObject bidDecision, DynamicObject bidAnnocument, DynamicObject supplier, String content) {
        // The title placeholder takes the notice name currently in the model, so the name must be
        // set before any content is generated.
        DynamicObject data = this.getModel().getDataEntity(true);
        String winNoticeName = data.getString("name");
        String recommendedSupplier = "";
        String finalPrice = "";
        String finalRate = "";
        String sectionName = "";
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sectionId = getSectionId(formShowParameter);
        DynamicObjectCollection bidSectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
        for (DynamicObject bidSection:bidSectionColl) {
            Long sectionIdTemp = (Long) bidSection.get("id");
            // Comparing string forms lets a Long section id match a passed id of another numeric
            // type with the same value.
            if(sectionIdTemp.toString().equals(sectionId.toString())){
                sectionName = ((OrmLocaleValue) bidSection.get("sectionname")).toString();
                DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) bidSection.get("supplierentry");
                for (DynamicObject supplierEntry:supplierEntryColl) {
                    boolean isrecommended = (boolean) supplierEntry.get("isrecommended");
                    BigDecimal finalpriceAmount = (BigDecimal) supplierEntry.get("finalprice");
                    // Rates print as percentages with two decimals: 0.125 gives "12.50%".
                    DecimalFormat df = new DecimalFormat("0.00%");
                    BigDecimal finalRateAmount = (BigDecimal) supplierEntry.get("finalrate");
                    String finalRatePercent = df.format(finalRateAmount);
                    DynamicObject supplierTemp = (DynamicObject) supplierEntry.get("supplier");
                    OrmLocaleValue supplierName = (OrmLocaleValue) supplierTemp.get("name");
                    // Example: recommended A at 1000.005 with rate 0.125, and B at 2000 with rate
                    // 0.08, give "A;B", "1000.00;2000.00" and "12.50%;8.00%". Suppliers that are
                    // not recommended are skipped.
                    if(isrecommended){
                        if (!"".equals(recommendedSupplier)) {
                            recommendedSupplier += ";" + supplierName;
                        } else {
                            recommendedSupplier += supplierName;
                        }
                        if (!"".equals(finalPrice)) {
                            // HALF_DOWN sends exact ties toward zero: 10.125 becomes 10.12, while
                            // 10.126 becomes 10.13.
                            finalPrice += ";" + finalpriceAmount.setScale(2, BigDecimal.ROUND_HALF_DOWN);
                        } else {
                            finalPrice += finalpriceAmount.setScale(2, BigDecimal.ROUND_HALF_DOWN);
                        }
                        if (!"".equals(finalRate)) {
                            finalRate += ";" + finalRatePercent;
                        } else {
                            finalRate += finalRatePercent;
                        }
                    }
                }
            }
        }

        String supplierName = supplier.getString("name");

        // With rate bidding, the price placeholder is emptied and the rate placeholder gets the
        // joined rates; otherwise the reverse. The section name is filled only for multi-section
        // projects and emptied otherwise.
        boolean isratebidding = (boolean) bidProject.get("isratebidding");
        boolean enablemultisection = (boolean) bidProject.get("enablemultisection");
        content = content.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.SECTIONNAME.getValue()), enablemultisection ? sectionName : "");
        content = content.replace(TemplateManageHelper.getSpecialValue(BidNotificationEnum.NOTIFICATIONTITLE.getValue()), winNoticeName);
        // The supplier placeholder gets this tab's own supplier, while the recommended placeholder
        // lists every recommended supplier of the section.
        content = content.replace(TemplateManageHelper.getSpecialValue(BidNotificationEnum.SUPPLIER.getValue()), supplierName);
        content = content.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.ISRECOMMENDED.getValue()), recommendedSupplier);
        content = content.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.FINALPRICE.getValue()), isratebidding ? "" : finalPrice);
        content = content.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.FINALRATE.getValue()), isratebidding ? finalRate : "");

        // sectionName is handed to the shared helper even when its own placeholder was emptied
        // above.
        content = TemplateManageHelper.replaceContent(bidProject, bidDecision, bidAnnocument, supplier, content, sectionName);
        return content;
    }


    /**
     * Acts after an operation by its key. Preview opens a read-only page, and send checks the
     * decision, saves the editor text, marks the section, notifies suppliers and marks the notice
     * issued. A successful save or submit enables preview and refills the editors, and the audit
     * keys toggle the send button. Section and decision are resolved before the key is checked, so
     * every operation needs them to be resolvable.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();

        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection supplierEntryColl = data.getDynamicObjectCollection("supplierentry");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sectionId = getSectionId(formShowParameter);
        Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
        // getBidDecision asks the decision service for the project's decision when bidDecisionId
        // was not passed.
        DynamicObject bidDecision = getBidDecision(formShowParameter);

        if (PREVIEW_BUTTON.equals(operateKey)) {
            // Pages are keyed by supplier id, so the current tab key is the supplier to preview.
            // With no current tab, the first recommended supplier is used.
            Tab tab = (Tab) this.getView().getControl("suppliertab");
            String supplierId = tab.getCurrentTab();
            if (supplierId == null) {
                List<DynamicObject> listSuppliers = DynamicTabHelper.listRecommendedSuppliers(sectionId, bidDecision);
                if (listSuppliers != null && listSuppliers.size() > 0) {
                    supplierId = ((Long) listSuppliers.get(0).get("id")).toString();
                }
            }

            // 中标通知书预览
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice_preview", this.getClass()));
            showParameter.setStatus(OperationStatus.VIEW);
            Object winNoticeId = this.getModel().getValue("id");
            // Content is gathered only when the model has an id; otherwise the preview opens
            // without content.
            if (winNoticeId != null) {
                //读取公共附件面板中的附件
                List<Map<String, Object>> publicAttachs = AttachmentHelper.listAttach(FormTypeConstants.getFormConstant("winnotice", this.getClass()), winNoticeId, "attachmentpanelap");

                RichTextEditor richText = (RichTextEditor) this.getView().getControl(RICHTEXT_TAG + supplierId);
                String contentStr = richText.getText();
                // The editor text comes first. When it is empty, the saved row of the same
                // supplier gives its content, or content_tag if that is empty too. If several rows
                // match, the last one wins because the loop does not stop.
                if (contentStr == null || contentStr.isEmpty()) {
                    for (DynamicObject row : supplierEntryColl) {
                        DynamicObject supplier = row.getDynamicObject("supplier");
                        // Rows without a supplier, and rows of other suppliers, are skipped. The
                        // parsed id is compared to the unboxed pk value.
                        if (supplier == null || Long.parseLong(supplierId) != (Long) supplier.getPkValue()) {
                            continue;
                        }
                        contentStr = row.getString("content");
                        if (contentStr == null || contentStr.isEmpty()) {
                            contentStr = row.getString("content_tag");
                        }
                    }
                }

                String content = setRichTextEditorapStr(contentStr, winNoticeId.toString(), supplierId, publicAttachs);

                showParameter.setCustomParam("content", content);
            }
            DynamicObject bidProject = data.getDynamicObject("bidproject");

            // Title, publish date and the project's org name are passed whether or not content was
            // set, so bidproject must be present in the model.
            String title = ResManager.loadKDString("中标通知书", "BidWinNoticeEditUI_2", "scm-bid-formplugin", new Object[0]);
            showParameter.setCustomParam("title", title);
            showParameter.setCustomParam("publishdate", data.getDate("publishdate"));
            showParameter.setCustomParam("org", bidProject.getLocaleString("org.name").toString());

            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The close callback id "previewnotice" is handled in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "previewnotice"));
            this.getView().showForm(showParameter);

        } else if (SEND_BUTTON.equals(operateKey)) {
            // The project name is taken from the decision and used both in the warnings and in the
            // notices sent.
            DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
            String projectName = bidProject.getString("name");
            String sectionName = "";
            String billstatus = (String) bidDecision.get("billstatus");
            // Send is refused while the decision's billstatus is null, empty, A, B, D or I, which
            // the message reports as not audited, or X, which it reports as voided. Any other
            // status goes on.
            if (billstatus == null || "".equals(billstatus) || "A".equals(billstatus) || "B".equals(billstatus) ||
                    "D".equals(billstatus) || "I".equals(billstatus)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%1$s中标通知书: 定标单据未审核，不能发送中标通知书。", "BidWinNoticeEditUI_3", "scm-bid-formplugin"), projectName));
                return;
            } else if ("X".equals(billstatus)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%1$s中标通知书: 定标单据已作废，不能发送中标通知书。", "BidWinNoticeEditUI_4", "scm-bid-formplugin"), projectName));
                return;
            }
            // Marks the show parameter as view before saving, so the form opens read-only from
            // here on.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            //保存供应商处理内容
            for (DynamicObject item : supplierEntryColl) {
                if (item.getLong("id") == 0) {
                    continue;
                }
                DynamicObject supplier = item.getDynamicObject("supplier");
                String tempSupplierId = supplier.getString("id");
                RichTextEditor richText = (RichTextEditor) this.getView().getControl(RICHTEXT_TAG + tempSupplierId);
                String contentStr = richText.getText();

                item.set("content", contentStr);
            }
            // The first save persists the notice with the copied texts.
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("winnotice", this.getClass())), new DynamicObject[]{data});

            DynamicObjectCollection bidSectionCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
            DynamicObjectCollection supplierColl = new DynamicObjectCollection();
            for (DynamicObject bidSectionItem : bidSectionCollection) {
                // Marks only the current section, matched by string form of its id, as sent in the
                // in-memory decision, and takes its name for the messages.
                if (sectionId.toString().equals(bidSectionItem.get("id").toString())) {
                    bidSectionItem.set("issendwinnotice", 1);
                    sectionName = bidSectionItem.getString("sectionname");
                }
                for (DynamicObject item : bidSectionItem.getDynamicObjectCollection("supplierentry")) {
                    supplierColl.add(item);
                }
            }
            String getAppId = this.getModel().getDataEntityType().getAppId();
            // The decision passed here carries the issendwinnotice mark set above.
            SendDecisionResultUtil.updateDecisionSupEntryData(getAppId, data, "sendnoticeflag", bidDecision);

            // Send and save are hidden and the view switches to view status once sending has gone
            // through the checks.
            this.getView().setVisible(false, operateKey, "save");
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().showSuccessNotification(ResManager.loadKDString("中标通知书发送成功。", "BidWinNoticeEditUI_5", "scm-bid-formplugin"));
            //更新我的投标数据
            boolean enable = SystemParamHelper.getSystemParameter(getAppId, OrgUnitHelper.ROOT_ORG_ID, "enable");
            if (enable) {
                MyTenderUtils myTenderUtils = new MyTenderUtils();
                myTenderUtils.toUpdateMyTender(bidProject, bidDecision, sectionId, supplierEntryColl, true, getAppId);
            }
            // Refills the editors from the saved rows, using content_tag where content is empty.
            holdRichContent();
            // Notices go out before issuestatus becomes ISSUED and the second save. If sending
            // throws, the notice stays saved without that status.
            NoticeMessageUtil.sendNoticeMessage(bidProject, data, supplierEntryColl, projectName, sectionName, getAppId, FormTypeConstants.getFormConstant("winnotice", this.getClass()));
            data.set("issuestatus", "ISSUED");
            SaveServiceHelper.save(new DynamicObject[]{data});

            this.getView().setVisible(false, SEND_BUTTON);
        } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // Only a successful save or submit makes preview available and refills the editors
            // from the saved rows.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().setVisible(true, PREVIEW_BUTTON);
                holdRichContent();
            }
        } else if ("submitandaudit".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // After a successful submit-and-audit, the status is set to C and saved directly,
                // and send becomes visible. The view refreshes whether or not the operation
                // succeeded.
                data.set("status", "C");
                this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "BidWinNoticeEditUI_6", "scm-bid-formplugin"));
                SaveServiceHelper.save(new DynamicObject[]{data});
                this.getView().setVisible(true, SEND_BUTTON);
            }
            this.getView().updateView();
        } else if ("audit".equals(operateKey)) {
            // Audit makes send available, and unaudit below hides it again, without checking the
            // result.
            this.getView().setVisible(true, SEND_BUTTON);
        } else if ("unaudit".equals(operateKey)) {
            this.getView().setVisible(false, SEND_BUTTON);
        }

    }

    ;


    /**
     * Writes each supplierentry row's content, or content_tag when content is null or empty, into
     * the editor keyed "rich" plus the row's supplier id. Every row's supplier must have an editor
     * on the form.
     */
    private void holdRichContent() {
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection coll = (DynamicObjectCollection) data.get("supplierentry");
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject supplierEntry = coll.get(i);
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            String richKey = RICHTEXT_TAG + supplier.get("id");
            String content = supplierEntry.getString("content");
            if (null == content || content.isEmpty()) {
                content = supplierEntry.getString("content_tag");
            }
            ((RichTextEditor) this.getView().getControl(richKey)).setText(content);
        }
    }

    /**
     * 设置富文本框的内容
     */
    private String setRichTextEditorapStr(String content, String winNoticeId, Object pkValue, List<Map<String, Object>> publicAttachs) {
        // Collects the supplier's own files from its "atta" panel, then the public ones, skipping
        // null lists. TemplateManageHelper then merges them into the preview content under the
        // localized attachment heading.
        List<Map<String, Object>> attachList = new ArrayList<>();

        List<Map<String, Object>> attachs = AttachmentHelper.listAttach(FormTypeConstants.getFormConstant("winnotice", this.getClass()), winNoticeId, ATTACHE_TAG + String.valueOf(pkValue));
        if (attachs != null) {
            attachList.addAll(attachs);
        }
        if (publicAttachs != null) {
            attachList.addAll(publicAttachs);
        }

        content = TemplateManageHelper.getRichContentPreview(attachList, content, ResManager.loadKDString("附件", "BidWinNoticeEditUI_7", "scm-bid-formplugin"));

        return content;
    }

    /**
     * 获取编辑的中标通知书id
     */
    private Object getNoticePkId(FormShowParameter formShowParameter) {
        // The form must be opened with a BillShowParameter for this cast to succeed. A null pk
        // marks a new notice.
        BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
        Object noticeId = billShowParameter.getPkId();
        return noticeId;
    }

    /**
     * 获取标段id，未传入时取通知书上保存的标段id
     */
    private Object getSectionId(FormShowParameter formShowParameter) {
        // A passed sectionId wins. Otherwise decisionsectionid is read from the stored notice,
        // which requires a saved notice with this pk.
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        if (sectionId == null) {
            Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
            DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", this.getClass()), "decisionsectionid", new QFilter[]{new QFilter("id", "=", pkId)});
            sectionId = winnotice.getLong("decisionsectionid");
        }
        return sectionId;
    }

    /**
     * 获取定标单，未传入时按通知书所属项目查询
     */
    private DynamicObject getBidDecision(FormShowParameter formShowParameter) {
        // This fallback depends only on bidDecisionId being missing. It asks
        // BidDecisionServiceImpl for the project's decision instead of filtering on billstatus as
        // the inline lookups do.
        Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
        if (bidDecisionId == null) {
            Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
            DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", this.getClass()), "bidproject", new QFilter[]{new QFilter("id", "=", pkId)});
            Long bidproject = winnotice.getLong("bidproject");
            DynamicObject decision = new BidDecisionServiceImpl().getBidDecisionByProjectId(bidproject, "id");
            bidDecisionId = Long.valueOf(decision.getLong("id"));
        }
        return BusinessDataServiceHelper.loadSingle((Long) bidDecisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Lets beforeF7Select filter the template picker.
        BasedataEdit org = (BasedataEdit) this.getView().getControl("bidnoticetemplate");
        org.addBeforeF7SelectListener(this);

        // The supplier lookup mirrors loadCustomControlMetas, so the same "atta" keys are found
        // among the built controls.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
        DynamicObject bidDecision = null;
        if (sectionId == null && bidDecisionId == null) {
            Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
            DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", this.getClass()), "bidproject,decisionsectionid", new QFilter[]{new QFilter("id", "=", pkId)});
            sectionId = winnotice.getLong("decisionsectionid");
            Long bidproject = winnotice.getLong("bidproject");
            DynamicObject decision = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("decision", this.getClass()), "id", new QFilter[]{new QFilter("bidproject", "=", bidproject), new QFilter("billstatus", "!=", "XX")});
            bidDecision = BusinessDataServiceHelper.loadSingle(Long.valueOf(decision.getLong("id")), FormTypeConstants.getFormConstant("decision", this.getClass()));
        } else {
            bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
        }
        List<DynamicObject> suppliers = DynamicTabHelper.listRecommendedSuppliers(sectionId, bidDecision);
        // Each recommended supplier's panel reports uploads to this plugin; the public panel is
        // registered after the loop.
        for (int i = 0; i < suppliers.size(); i++) {
            DynamicObject supplier = suppliers.get(i);

            String attakey = ATTACHE_TAG + supplier.get("id");
            AttachmentPanel atta = (AttachmentPanel) this.getView().getControl(attakey);
            atta.addUploadListener(this);
        }
        AttachmentPanel atta = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        atta.addUploadListener(this);
    }

    /**
     * Restricts template choices to templates whose org is in the set OrgUnitHelper returns for
     * the project's org, and passes modelType "bidnotification" to the list. bidproject must
     * already be set in the model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();

        if (StringUtils.equals(fieldKey, "bidnoticetemplate")) {
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            Set<Long> orgIds = OrgUnitHelper.getParentOrgUnitSet(bidProject.getLong("org.id"));
            QFilter qFilter = new QFilter("org", "in", orgIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.setCustomParam("modelType", "bidnotification");
        }
    }


    /**
     * Before every operation, a passed sectionId is stamped onto decisionsectionid so later opens
     * can recover it. Save and submit copy non-empty editor text into each row's content, while an
     * empty editor leaves the saved content untouched. Send is cancelled with a tip when no
     * template is set or any row's content is empty.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject data = this.getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        if (sectionId != null) {
            data.set("decisionsectionid", sectionId);
        }
        // "save" is matched ignoring case, while "submit" must match exactly.
        if ("save".equalsIgnoreCase(operateKey) || "submit".equals(operateKey)) {
            DynamicObjectCollection coll = (DynamicObjectCollection) data.get("supplierentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject supplierEntry = coll.get(i);
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                String richKey = RICHTEXT_TAG + supplier.get("id");
                String content = ((RichTextEditor) this.getView().getControl(richKey)).getText();
                if (null == content || content.isEmpty()) {
                    continue;
                }
                supplierEntry.set("content", content);
            }
        } else if (SEND_BUTTON.equals(operateKey)) {
            DynamicObjectCollection coll = (DynamicObjectCollection) data.get("supplierentry");
            DynamicObject template = (DynamicObject) this.getModel().getValue("bidnoticetemplate");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("中标通知书模板不允许为空。", "BidWinNoticeEditUI_8", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // The check reads row content from the model, not from the editors; afterDoOperation
            // copies editor text only after this check passes.
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject supplierEntry = coll.get(i);
                String content = supplierEntry.getString("content");
                if (StringUtils.isEmpty(content)) {
                    this.getView().showTipNotification(ResManager.loadKDString("中标通知书内容不允许为空。", "BidWinNoticeEditUI_9", "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }

        }

        return;
    }

    ;

    /**
     * When the preview closes and the notice status is B, the conentpanel container is disabled
     * and the show parameter is set to view. Other statuses and callback ids change nothing, and
     * the status must not be null.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals("previewnotice", closedCallBackEvent.getActionId())) {
            String status = this.getModel().getDataEntity().getString("status");
            if (status.equals("B")) {
                this.getView().setEnable(false, "conentpanel");
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            }

        }
    }


}
