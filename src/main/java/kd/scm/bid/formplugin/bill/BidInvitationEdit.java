/*
 * Builds and runs an invitation bill form that gives each invited supplier its own tab, holding a
 * rich text editor keyed "rich" plus the supplier id and an attachment panel keyed "atta" plus the
 * supplier id. The supplier list comes from a supplier invitation when one is linked or passed as
 * a custom param, otherwise from the bid project's sections, and as a last resort from the
 * invitation's own saved supplier rows. getEntityType and loadCustomControlMetas register the
 * per-supplier properties and tab pages, onGetControl creates the matching control objects, and
 * the bind events then fill them. Template text becomes per-supplier content by replacing
 * placeholders with project values. Saving copies editor text into the supplierentry rows and
 * links the supplier invitation rows to this bill. Sending updates the supplier invitation's
 * statuses and sends messages. Every step finds its controls through the same prefix-plus-id keys,
 * so those keys must stay in step.
 */
package kd.scm.bid.formplugin.bill;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IEntryOperate;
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
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.UploadEvent;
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
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.RichTextEditorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.bill.BidTemplateConstant;
import kd.scm.bid.common.constant.bill.OptionalColumnConstant;
import kd.scm.bid.common.enums.BidProjectDateEnum;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.common.enums.TemplateModelTypeEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;
import kd.scm.bid.formplugin.bill.util.DateUtils;
import kd.scm.bid.formplugin.bill.util.SendMessageUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil;

/**
 * Plugin for the invitation edit form; it listens to attachment uploads on the supplier panels and
 * to F7 selection on the template field, which beforeF7Select narrows to templates of the
 * project's organization chain.
 */
public class BidInvitationEdit extends AbstractFormPlugin
        implements UploadListener, BeforeF7SelectListener {
    /**
     * Service objects are created once per plugin instance and are protected, so subclasses can
     * swap or reuse them for loading projects and supplier invitations by id.
     */
    protected IBidProjectService projectService = new BidProjectServiceImpl();
    protected ISupplierInvitationService supplierInvitationService =
            new SupplierInvitationServiceImpl();
    /**
     * 附件控件的标志
     */
    private static String ATTACHE_TAG = "atta";
    /**
     * 富文本编辑器的标志
     */
    private static String RICHTEXT_TAG = "rich";
    /**
     * 发送按钮的标志
     */
    private static String SEND_BUTTON = "send";
    /**
     * 预览按钮的标志。
     */
    private static String PREVIEW_BUTTON = "preview";

    /**
     * Keys of the two vector controls used to step through this project's invitations; click
     * lowercases the clicked key before comparing it with these values.
     */
    private static String NEXT = "next";
    private static String PREVIOUS = "previous";
    /**
     * Supplies the template placeholder labels; replaceContent uses entries 0, 1 and 3 to 7 of
     * getInvitationValues, while entry 2 is kept for the confirmation deadline and handled only by
     * replaceDeadLineDate.
     */
    private BidTemplateConstant bidTemplateConstant = new BidTemplateConstant();

    /**
     * 获取pkid
     */
    private Object getInvitataionPkId(FormShowParameter formShowParameter) {
        // The cast assumes the form was opened with a BillShowParameter; callers treat a null pk
        // as a bill that has not been saved yet, which is the new-bill path in afterBindData.
        BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
        Object invitationId = billShowParameter.getPkId();
        return invitationId;
    }

    /**
     * 获取邀标函对象
     *
     * @param formShowParameter
     * @return
     */
    private DynamicObject getInvitation(FormShowParameter formShowParameter) {
        // Falls back to the "bid_invitation" form id when the parameter carries none, and returns
        // null without touching the database when there is no pk, so every caller must accept a
        // null invitation on a new bill.
        BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
        Object invitationId = billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        if (StringUtils.isEmpty(formId)) {
            formId = "bid_invitation";
        }
        DynamicObject bidInvitation = null;
        if (invitationId != null) {
            bidInvitation = BusinessDataServiceHelper.loadSingle(invitationId, formId);
        }
        return bidInvitation;
    }

    /**
     * DynamicTab
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Runs before the form's controls are created, so the supplier tab pages must be described
        // here for the dynamic keys to exist later; the event source is cast to the form's show
        // parameter.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        OperationStatus status = formShowParameter.getStatus();
        DynamicObject bidInvitation = getInvitation(formShowParameter);
        Object invitationId = null;
        if (bidInvitation != null) {
            invitationId = bidInvitation.getPkValue();
        }

        // 根据不同的操作状态，映射不同的供应商数据
        List<DynamicObject> listSuppliers = new ArrayList<DynamicObject>(10);
        // A new bill takes its suppliers from the supplier invitation or project through
        // listSuppliers; EDIT and VIEW read the suppliers straight from the saved supplierentry
        // rows, so tab order follows row order.
        if (OperationStatus.ADDNEW.equals(status)) {
            listSuppliers = this.listSuppliers(formShowParameter);
        } else if (OperationStatus.EDIT.equals(status)) {
            if (invitationId != null && bidInvitation != null) {
                DynamicObjectCollection coll = bidInvitation.getDynamicObjectCollection("supplierentry");
                for (int i = 0; i < coll.size(); i++) {
                    listSuppliers.add(coll.get(i).getDynamicObject("supplier"));
                }

            }

        } else if (OperationStatus.VIEW.equals(status)) {
            if (invitationId != null && bidInvitation != null) {
                DynamicObjectCollection coll = bidInvitation.getDynamicObjectCollection("supplierentry");
                for (int i = 0; i < coll.size(); i++) {
                    listSuppliers.add(coll.get(i).getDynamicObject("supplier"));
                }
            }

        }
        // With no suppliers nothing is added to the event items, so the supplier tab container
        // receives no generated pages.
        if (listSuppliers == null || listSuppliers.size() == 0) {
            return;
        }
        // The generated pages are attached under the id "suppliertab", which is the tab control
        // that afterDoOperation later reads for the current supplier.
        Map<String, Object> mapHead = this.getMapHead(listSuppliers);
        e.getItems().add(mapHead);
    }

    /**
     * 获取供应商列表
     *
     * @param formShowParameter
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> listSuppliers(FormShowParameter formShowParameter) {
        // A null parameter means the current view's show parameter; getEntityType,
        // registerListener, propertyChanged and getNewContent all call it that way.
        if (null == formShowParameter) {
            formShowParameter = getView().getFormShowParameter();
        }
        List<DynamicObject> listSuppliers = new ArrayList<>();

        DynamicObject bidInvitation = this.getInvitation(formShowParameter);
        // A supplier invitation, from the saved bill's link or the custom param, takes priority;
        // only without one are suppliers read from the bid project.
        Object supplierInvitationId = getSupplierInvitationId(bidInvitation, formShowParameter);
        // 存在供应商邀请函，则默认使用其中数据
        if (null != supplierInvitationId) {
            listSuppliers = this.getSupplierByInvitation(supplierInvitationId);
        } else {
            Object bidProjectId = getBidProjectId(bidInvitation, formShowParameter);
            listSuppliers = this.getSupplierByBidProject(bidProjectId);
        }

        // 启用再次邀请，再次操作时供应商邀请函已经不存在供应商数据的解决方式，在投标邀请函中获取
        if (CollectionUtils.isEmpty(listSuppliers) && bidInvitation != null) {
            if (listSuppliers == null) {
                listSuppliers = new ArrayList<>();
            }
            DynamicObjectCollection supplierEntryCol = bidInvitation.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier != null) {
                    listSuppliers.add(supplier);
                }
            }
        }

        return listSuppliers;
    }

    /**
     * Builds a map from supplier pk string to the project partner recorded for that supplier, read
     * from the supplier invitation when one exists, otherwise from the bid project;
     * beforeDoOperation uses it to fill projectpartner on each row.
     */
    protected Map<String, DynamicObject> getPartUser(FormShowParameter formShowParameter) {
        if (null == formShowParameter) {
            formShowParameter = getView().getFormShowParameter();
        }
        DynamicObject bidInvitation = this.getInvitation(formShowParameter);
        Map<String, DynamicObject> result = new HashMap<>();
        // 存在供应商邀请函，则默认使用其中数据
        Object supplierInvitationId = getSupplierInvitationId(bidInvitation, formShowParameter);
        if (null != supplierInvitationId) {

            String appId = this.getModel().getDataEntityType().getAppId();
            String tableFlag = "bid_supplierinvitation";
            // The app id picks the table: "rebm" switches to the rebm_ variant, any other app uses
            // the bid_ one. The supplier invitation path reads its "bidsection" entries, the
            // project path its "bidrollsection" entries.
            if ("rebm".equals(appId)) {
                tableFlag = "rebm_supplierinvitation";
            }
            // Parsing the id's string form accepts both a Long and a String id from either source.
            DynamicObject supplierinvitation = BusinessDataServiceHelper.loadSingle(Long.parseLong(supplierInvitationId.toString()), tableFlag);
            DynamicObjectCollection bidrollsection = supplierinvitation.getDynamicObjectCollection("bidsection");
            getDateToMap(bidrollsection, result);
        } else {
            Object bidProjectId = getBidProjectId(bidInvitation, formShowParameter);
            String appId = this.getModel().getDataEntityType().getAppId();
            String tableFlag = "bid_project";
            if ("rebm".equals(appId)) {
                tableFlag = "rebm_project";
            }
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, tableFlag);
            DynamicObjectCollection bidrollsection = bidProject.getDynamicObjectCollection("bidrollsection");
            getDateToMap(bidrollsection, result);
        }
        return result;

    }

    /**
     * Walks every section's supplier rows and records supplier pk string to projectpartner. Rows
     * lacking either object are skipped. A supplier listed in several sections keeps the partner
     * of the last section seen: supplier 101 with partner P1 in the first section and P2 in the
     * second ends up mapped to P2.
     */
    public void getDateToMap(DynamicObjectCollection sections, Map<String, DynamicObject> result) {
        Iterator<DynamicObject> bidItertor = sections.iterator();
        while (bidItertor.hasNext()) {
            DynamicObject section = bidItertor.next();
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierentry.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject row = supplierIter.next();
                DynamicObject parter = row.getDynamicObject("projectpartner");
                DynamicObject supplier = row.getDynamicObject("supplier");
                if (supplier == null || parter == null) {
                    continue;
                }
                result.put(supplier.getPkValue().toString(), parter);
            }
        }

    }


    /**
     * MAP供应商
     *
     * @return Map<String, List < DynamicObject>>
     */
    protected TreeMap<String, List<DynamicObject>> mapSuppliers() {
        // Returns suppliers grouped by section, keyed by section index plus section name; it is
        // null when neither a supplier invitation nor a bid project id can be found, because
        // getSupplierMapByBidProject returns null for a null id.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DynamicObject bidInvitation = this.getInvitation(formShowParameter);
        Object supplierInvitationId = getSupplierInvitationId(bidInvitation, formShowParameter);
        if (supplierInvitationId != null) {
            return this.getSupplierMapByInvitation(supplierInvitationId);
        }

        Object bidProjectId = getBidProjectId(bidInvitation, formShowParameter);
        return this.getSupplierMapByBidProject(bidProjectId);
    }

    /**
     * Groups the supplier invitation's unsent suppliers by section. For a repeat invitation a row
     * qualifies when it is UNSEND and either marked new or has a tenderstatus that is empty or
     * contains "-"; otherwise every UNSEND row qualifies. The form id comes from
     * FormTypeConstants, so the bid or rebm table is chosen by the plugin class.
     */
    private TreeMap<String, List<DynamicObject>> mapSupplier(Object invitationId) {
        TreeMap<String, List<DynamicObject>> map = new TreeMap<>();
        String formId = FormTypeConstants.getFormConstant("supplierinvitation", this.getClass());
        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(((Long) invitationId),
                EntityMetadataCache
                        .getDataEntityType(formId));
        boolean isAgainInvitation = SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation);
        DynamicObjectCollection bidsectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < bidsectionColl.size(); i++) {
            DynamicObject section = bidsectionColl.get(i);
            String sectionName = section.getString("sectionname");// 标包名称
            DynamicObjectCollection supplierentryColl = section.getDynamicObjectCollection("supplierentry");
            List<DynamicObject> listSuppliers = new ArrayList<>();
            for (int j = 0; j < supplierentryColl.size(); j++) {
                DynamicObject supplierentry = supplierentryColl.get(j);
                boolean isNew = supplierentry.getBoolean("isnew");
                boolean unSend = "UNSEND".equals(supplierentry.getString("invitationstatus"));
                DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                if (isAgainInvitation) {
                    // 启用再次邀请，新增供应商且‘邀请状态’为‘未发送时，列入分组
                    if (isNew && unSend) {
                        listSuppliers.add(supplier);
                    }
                    if (!isNew && unSend) {
                        String tenderStatus = supplierentry.getString("tenderstatus");
                        if (StringUtils.isEmpty(tenderStatus) || tenderStatus.contains("-")) {
                            listSuppliers.add(supplier);
                        }
                    }
                } else {
                    // ‘邀请状态’为‘未发送时，列入分组
                    if (unSend) {
                        listSuppliers.add(supplier);
                    }
                }
            }
            // Prefixing the index keeps keys distinct when section names repeat ("0Lot", "1Lot").
            // Callers rebuild the key from the same index and name, so the section order and names
            // they iterate must match the ones used here. TreeMap orders the keys as strings, so
            // "10X" sorts before "2Y".
            map.put(i + sectionName, listSuppliers);
        }
        return map;
    }

    /**
     * 获取抬头映射
     *
     * @param listSuppliers
     * @return Map<String, Object>
     */
    private Map<String, Object> getMapHead(List<DynamicObject> listSuppliers) {
        // Only the "items" list of the generated tab control is kept and handed out under the id
        // "suppliertab".
        TabAp tab = createDynamicTabAp(listSuppliers);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "suppliertab");
        mapHead.put("items", tab.createControl().get("items"));
        return mapHead;
    }

    /**
     * Create a dynamic tab
     *
     * @param listSuppliers //供应商列表
     * @return TabAp
     */
    private TabAp createDynamicTabAp(List<DynamicObject> listSuppliers) {
        // The tab key is overwritten on each pass, but getMapHead keeps only the items, so that
        // key never reaches the returned map; pages are added in list order.
        TabAp tab = new TabAp();
        for (int i = 0; i < listSuppliers.size(); i++) {
            DynamicObject supplier = listSuppliers.get(i);
            tab.setKey("suppliertab" + i);
            TabPageAp tpa = this.createTabPageAp(supplier);
            tab.getItems().add(tpa);
        }
        return tab;
    }

    /**
     * Create a tab page AP
     *
     * @param supplier
     * @return TabPageAp
     */
    private TabPageAp createTabPageAp(DynamicObject supplier) {
        // 供应商Id
        String supplierId = supplier.getString("id");
        // The page key and id are the supplier id, so Tab.getCurrentTab returns a supplier id,
        // which afterDoOperation relies on when choosing the supplier to preview.
        String supplierName = supplier.getString("name");
        TabPageAp tpa = new TabPageAp();
        tpa.setKey(supplierId);
        tpa.setId(supplierId);
        tpa.setName(new LocaleString(supplierName));
        // 富文本编辑器
        RichTextEditorAp richTextAp = new RichTextEditorAp();
        String richKey = RICHTEXT_TAG + supplierId;
        richTextAp.setId(richKey);
        richTextAp.setKey(richKey);
        richTextAp.setName(new LocaleString(supplierName));
        // Both controls are locked in view status, so a viewed bill shows the supplier content and
        // attachments read-only.
        richTextAp.setLock("view");
        richTextAp.setHeight(new LocaleString("400px"));
        tpa.getItems().add(richTextAp);
        // 附件
        AttachmentPanelAp attaAp = new AttachmentPanelAp();
        String attaKey = ATTACHE_TAG + supplierId;
        attaAp.setId(attaKey);
        attaAp.setKey(attaKey);
        attaAp.setLock("view");
        attaAp.setCollapsible(true);
        // Panel caption and hover tip are loaded through ResManager, so their text follows the
        // user's language resources.
        attaAp.setName(new LocaleString(ResManager.loadKDString("专属附件", "BidInvitationEdit_0", "scm-bid-formplugin",
                new Object[0])));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("50px");
        style.setMargin(margin);
        attaAp.setStyle(style);
        // 鼠标提示
        Tips ctlTips = new Tips();
        ctlTips.setContent(new LocaleString(ResManager.loadKDString("附件上传后会显示到选中供应商的邀请函中", "BidInvitationEdit_1",
                "scm-bid-formplugin", new Object[0])));
        ctlTips.setTriggerType("hover");
        ctlTips.setType("text");
        ctlTips.setShowIcon(true);
        attaAp.setCtlTips(ctlTips);

        tpa.getItems().add(attaAp);
        return tpa;
    }

    /**
     * Clones the original entity type so the per-supplier properties are added to this form's copy
     * only; a clone failure is rethrown as a KDException. Each supplier gets a text property named
     * like its editor key, letting the model hold values for the dynamic editors.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();

        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("BidInvitationEdit", exp.getMessage()), new Object[0]);
        }
        List<DynamicObject> listSuppliers = this.listSuppliers(null);
        this.registDynamicProps(newMainType, listSuppliers);
        e.setNewEntityType(newMainType);
    }

    /**
     * 注册动态属性
     *
     * @param newMainType
     * @param listSuppliers void
     */
    private void registDynamicProps(MainEntityType newMainType, List<DynamicObject> listSuppliers) {
        for (int i = 0; i < listSuppliers.size(); i++) {
            String supplierId = listSuppliers.get(i).getString("id");
            String supplierName = listSuppliers.get(i).getString("name");
            TextProp richTextProp = new TextProp();
            richTextProp.setName(RICHTEXT_TAG + supplierId);
            richTextProp.setDisplayName(new LocaleString(supplierName));
            // The dynamic properties are not stored in the database; content is stored per
            // supplier in the supplierentry "content" field instead.
            richTextProp.setDbIgnore(true);
            richTextProp.setAlias(supplierName);
            newMainType.registerSimpleProperty(richTextProp);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // For a saved bill the invitation is reloaded and each row's content is pushed into its
        // supplier editor before binding; a new bill has no pk and skips this.
        Object invitationId = this.getInvitataionPkId(this.getView().getFormShowParameter());

        if (invitationId != null) {
            DynamicObject bidInvitation = getInvitationById(invitationId);
            this.setSupplierEntry(bidInvitation);
        }

        // Only a new bill unlocks the template, publish date and name fields; a new or edited bill
        // shows the save bar, and every other status hides it.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
            // 模板
            getView().setEnable(Boolean.TRUE, new String[]{"templatemanage"});
            // 发布时间
            getView().setEnable(Boolean.TRUE, new String[]{"publishdate"});
            // 名称
            getView().setEnable(Boolean.TRUE, new String[]{"name"});
        } else if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});

        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
        }
    }

    /**
     * @param invitationId
     * @return instance of DynamicObject
     */
    private DynamicObject getInvitationById(Object invitationId) {
        // The invitation form id comes from FormTypeConstants for this plugin class, so the same
        // code loads from the bid or rebm invitation table.
        DynamicObject bidInvitation = BusinessDataServiceHelper.loadSingle(invitationId,
                EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("invitation", this.getClass())));
        return bidInvitation;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Dynamic keys are not in the form's static metadata, so controls are built here by
        // prefix: any key starting with "rich" becomes a RichTextEditor and any starting with
        // "atta" an expanded AttachmentPanel, each bound to this view.
        if (e.getKey().startsWith(RICHTEXT_TAG)) {
            // 富文本编辑器
            RichTextEditor rechText = new RichTextEditor();
            String richKey = e.getKey();
            rechText.setKey(richKey);
            rechText.setView(this.getView());
            e.setControl(rechText);
        } else if (e.getKey().startsWith(ATTACHE_TAG)) {
            // 附件
            AttachmentPanel panel = new AttachmentPanel();
            String key = e.getKey();
            panel.setKey(key);
            panel.setDefaultCollapse(false);
            panel.setView(this.getView());
            e.setControl(panel);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Send stays hidden in VIEW status. A new bill, or any bill without a pk, also hides send
        // and preview, fills project data through setNewBidProject, and builds content with
        // getNewContent(null), which keeps existing row text or falls back to the template.
        super.afterBindData(e);
        // 查看状态时隐藏发送按钮
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE, new String[]{SEND_BUTTON});
        }

        Object invitationId = this.getInvitataionPkId(this.getView().getFormShowParameter());
        if (invitationId != null && !this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                // 暂无特殊需求
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{SEND_BUTTON});
            this.getView().setVisible(Boolean.FALSE, new String[]{PREVIEW_BUTTON});
            this.setNewBidProject();
            this.getNewContent(null);
        }

        // 设置所属组织和确认截止时间
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        this.getModel().setValue("org", bidProject.get("org"));
        // The deadline is written on the data entity rather than through setValue, so the
        // deadlinedate checks and text replacement in propertyChanged are not triggered here.
        getModel().getDataEntity().set("deadlinedate", bidProject.get("invitationdeadline"));
        this.getView().updateView("org");
        this.getView().updateView("deadlinedate");
        // Clearing the changed flag keeps these programmatic values from marking the form as
        // modified.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Nothing reacts in VIEW status. Three fields are handled: templatemanage regenerates
        // content, while deadlinedate and publishdate check their order against each other and
        // against later project dates.
        super.propertyChanged(e);
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            return;
        }
        IDataEntityProperty pro = e.getProperty();
        String filedName = pro.getName();
        DynamicObject model = this.getModel().getDataEntity(true);
        // A cleared template is ignored. When the previous template was empty and the bill already
        // has a pk, the change is also ignored, so content that was already saved is not
        // overwritten by regenerated template text.
        if (StringUtils.equals(filedName, "templatemanage")) {

            ChangeData[] datas = e.getChangeSet();
            ChangeData data = datas[0];
            Object newValue = data.getNewValue();
            if (newValue == null) {
                return;
            }
            Object oldVal = data.getOldValue();
            if (oldVal == null) {
                Object value = this.getInvitataionPkId(this.getView().getFormShowParameter());
                if (value != null) {
                    return;
                }
            }
            DynamicObject template = (DynamicObject) newValue;
            String templateContent = template.getString("content");
            data = datas[0];
            StringBuilder buffer = new StringBuilder();
            buffer.append(templateContent);
            // Passing the template text makes getNewContent rebuild every supplier's content from
            // it instead of keeping the existing row text.
            this.getNewContent(buffer);
        } else if (StringUtils.equals(filedName, "deadlinedate")) {
            ChangeData[] datas = e.getChangeSet();
            ChangeData data = datas[0];
            Object newValue = data.getNewValue();
            Object oldValue = data.getOldValue();
            if (newValue == null) {
                return;
            }
            // 发布时间
            Date publishDate = model.getDate("publishdate");
            if (publishDate != null && publishDate.after((Date) newValue)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("邀请函确认截止时间必须晚于等于发布时间", "BidInvitationEdit_6",
                                "scm-bid-formplugin", new Object[0]));
                this.getModel().setValue("deadlinedate", null);
                return;
            } else {
                // 邀请函确认截止时间不能晚于后续环节的日期
                if (this.compareDate("invitationdeadline", (Date) newValue)) {
                    this.getModel().setValue("deadlinedate", null);
                    return;
                }
            }
            // Both dates are formatted the same way, so the old formatted string can be found in
            // the editor text. Every occurrence of it is replaced by the new one, and when there
            // was no old value the deadline placeholder is replaced instead.
            String deadLineDate = DateUtils.date2String((Date) newValue, DateUtils.DETAIL_FORMAT);
            String oldDeadLineDate = null;
            if (oldValue != null) {
                oldDeadLineDate = DateUtils.date2String((Date) oldValue, DateUtils.DETAIL_FORMAT);
            }
            List<DynamicObject> listSuppliers = this.listSuppliers(null);
            for (int i = 0; i < listSuppliers.size(); i++) {
                DynamicObject supplier = listSuppliers.get(i);
                String supplierId = supplier.getString("id");
                String richContentKey = RICHTEXT_TAG + supplierId;
                // Only editors that already hold text are rewritten; the new text is also stored
                // in the supplierentry row whose supplier id matches, keeping row content in step
                // with the editor.
                RichTextEditor richContent = (RichTextEditor) this.getView().getControl(richContentKey);
                if (!(StringUtils.isEmpty(richContent.getText()))) {
                    // 对富文本编辑器中的确认截止时间变量进行替换
                    String content = this.replaceDeadLineDate(richContent.getText(), oldDeadLineDate, deadLineDate);
                    richContent.setText(content);
                    this.getView().updateView(richContentKey);
                    DynamicObjectCollection supplierentryColl = getModel().getEntryEntity("supplierentry");
                    if (!supplierentryColl.isEmpty()) {
                        for (int j = 0; j < supplierentryColl.size(); j++) {
                            DynamicObject supplierentry = supplierentryColl.get(j);
                            DynamicObject tempSupplier = supplierentry.getDynamicObject("supplier");
                            if (supplierId.equals(tempSupplier.getString("id"))) {
                                getModel().setValue("content", content, j);
                            }
                        }
                    }
                }
            }

        } else if (StringUtils.equals(filedName, "publishdate")) {
            ChangeData[] datas = e.getChangeSet();
            ChangeData data = datas[0];
            Object newValue = data.getNewValue();
            if (newValue == null) {
                return;
            }
            // 邀请函确认截止时间
            Date invitationDeadline = model.getDate("deadlinedate");
            if (invitationDeadline != null && invitationDeadline.before((Date) newValue)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("发布时间必须早于等于邀请函确认截止时间", "BidInvitationEdit_7",
                                "scm-bid-formplugin", new Object[0]));
                this.getModel().setValue("publishdate", null);
                return;
            }

        }
    }

    /**
     * 把当前日期与后续流程环节的日期进行比较 <b>参数：</b><br>
     *
     * @param dateType 当前日期的类型（字段名称），必须是{@link BidProjectDateEnum} 中定义的
     * @param date     用户给当前日期赋予的值
     * @return true 存在早于当前日期的后续环节日期；false不存在
     */
    public boolean compareDate(String dateType, Date date) {
        // dateType must be a BidProjectDateEnum constant name, or valueOf throws
        // IllegalArgumentException. Constants with a higher index are the later stages, and their
        // names double as project field names. The project is reloaded by pk so those fields can
        // be read.
        BidProjectDateEnum curDate = BidProjectDateEnum.valueOf(dateType);
        int index = curDate.getIndex();
        List<BidProjectDateEnum> dates4Early =
                Arrays.stream(BidProjectDateEnum.values()).filter(dateEnum -> dateEnum.getIndex() > index).collect(
                        Collectors.toList());
        // Sorting by index means the first date reported is the earliest later stage that
        // conflicts.
        Collections.sort(dates4Early, (d1, d2) -> d1.getIndex() - d2.getIndex());

        DynamicObject bidProject = this.getModel().getDataEntity(true).getDynamicObject("bidproject");
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                FormTypeConstants.getFormConstant("project", this.getClass()));
        for (BidProjectDateEnum date4Project : dates4Early) {
            Date compareDate = bidProject.getDate(date4Project.name());
            // The technical and commercial document end dates are never compared. For the other
            // stages, a stage date before the given date shows a tip naming that stage and returns
            // true; null stage dates are skipped.
            if (!"technicaldocenddate".equals(date4Project.name()) && !"commercialdocenddate".equals(date4Project.name())) {
                if (compareDate != null && compareDate.before(date)) {
                    this.getView()
                            .showTipNotification(
                                    String.format(ResManager.loadKDString("邀请函确认截止时间须早于等于%1$s !", "BidInvitationEdit_8",
                                            "scm-bid-formplugin", new Object[0]),
                                            date4Project.getAlias()));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used for a new bill: a Long "supplierInvitationId" custom param takes priority and also
     * fills the supplierinvitation field; otherwise a Long "bidProjectId" param is used, and with
     * neither the method returns without changes.
     */
    protected void setNewBidProject() {
        Object supplierInvitationId = this.getView().getFormShowParameter().getCustomParam("supplierInvitationId");
        DynamicObject bidProject = null;
        if (null != supplierInvitationId) {
            DynamicObject supplierInvitation = this.supplierInvitationService.getSupplierInvitationById(
                    (Long) supplierInvitationId);
            this.getModel().setValue("supplierinvitation", supplierInvitation);
            bidProject =
                    this.projectService.getBidProjectAllById(supplierInvitation.getDynamicObject("bidProject").getLong("id"));
        } else {
            Object bidProjectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
            if (null == bidProjectId) {
                return;
            }
            bidProject = this.projectService.getBidProjectAllById((Long) bidProjectId);
        }
        String name = bidProject.getString("name");
        Lang lang = RequestContext.get().getLang();
        // For languages other than simplified and traditional Chinese a space is appended so the
        // project name and the localized suffix stay apart.
        if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
            name += " ";
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // A code number is requested under both the bid and rebm invitation rules; the number
        // field is filled from the name only when neither rule gives one.
        String billnosbid = CodeRuleServiceHelper.getNumber("bid_invitation", dataEntity, (String) null);
        String billnosrebm = CodeRuleServiceHelper.getNumber("rebm_invitation", dataEntity, (String) null);
        if (billnosbid == null && billnosrebm == null) {
            this.getModel().setValue("number", name + new LocaleString(ResManager.loadKDString("邀请函",
                    "BidInvitationEdit_2",
                    "scm-bid-formplugin", new Object[0])));
        }
        this.getModel().setValue("name", name + new LocaleString(ResManager.loadKDString("邀请函", "BidInvitationEdit_2",
                "scm-bid-formplugin",
                new Object[0])));
        this.getModel().setValue("bidproject", bidProject);
        // The default invitation template for the project's org is looked up; when this change
        // reaches propertyChanged, the templatemanage branch builds the supplier content from it
        // because a new bill has no pk.
        DynamicObject template = TemplateManageHelper.getDefaultByModelType(TemplateModelTypeEnum.INVITATION.getValue(),
                bidProject.getLong("org.id"));
        if (template != null) {
            this.getModel().setValue("templatemanage", template);
        }
    }

    /**
     * 对供应商明细表和富文本编辑器框中的内容，初始化
     *
     * @param invitation
     */
    private void setSupplierEntry(DynamicObject invitation) {
        // Each saved row must carry a supplier, and its rich and atta controls must exist;
        // loadCustomControlMetas builds them for EDIT and VIEW from these same rows. The saved
        // content is shown in the editor and the attachment panel is kept expanded.
        DynamicObjectCollection coll = invitation.getDynamicObjectCollection("supplierentry");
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
                panel.setDefaultCollapse(false);
                this.getView().updateView(attaKey);

            }
        }

    }

    /**
     * content null means keep each row's existing text, using the selected template's text only
     * where a row is empty; a non-null content replaces every row's text with a fresh fill of that
     * template.
     */
    private void getNewContent(StringBuilder content) {
        List<DynamicObject> listSuppliers = this.listSuppliers(null);
        // 关键信息Start
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");

        // 标题
        String annotitle = "";
        // The announcement title of the same project is looked up and defaults to an empty string
        // when there is no announcement.
        QFilter filter = new QFilter("bidproject", "=", bidProject.getPkValue().toString());
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("announcement", this.getClass()), "annotitle", new QFilter[]{filter});
        if (announcement != null) {
            annotitle = announcement.getString("annotitle");
        }

        // 邀请确认截止时间
        Object deadlinedate = this.getModel().getValue("deadlinedate");
        String deadlinedateStr = "";
        if (deadlinedate != null) {
            deadlinedateStr = DateUtils.date2String((Date) deadlinedate, DateUtils.DETAIL_FORMAT);
        }

        // 关键信息End
        boolean isAddNew = true;
        // Existing rows are updated only for suppliers that are still in the current supplier
        // list; once the grid has any rows, the new-bill rebuild below is skipped.
        EntryGrid grid = (EntryGrid) this.getControl("supplierentry");
        if (grid != null) {
            IEntryOperate operate = grid.getModel();
            DynamicObjectCollection coll = operate.getEntryEntity("supplierentry");
            if (!coll.isEmpty()) {
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject iSupplier = coll.get(i);
                    Object collSupplierId = iSupplier.getDynamicObject("supplier").getPkValue();
                    for (int j = 0; j < listSuppliers.size(); j++) {
                        DynamicObject jSupplier = listSuppliers.get(j);
                        if (jSupplier.getPkValue().equals(collSupplierId)) {
                            if (StringUtils.isNotEmpty(content)) {
                                this.updateContent(bidProject, jSupplier, annotitle, content, deadlinedateStr, i);
                            } else {
                                StringBuilder supplierContent = new StringBuilder(iSupplier.getString("content"));
                                if (StringUtils.isEmpty(supplierContent)) {
                                    DynamicObject template = this.getModel().getDataEntity().getDynamicObject("templatemanage");
                                    if (template != null) {
                                        String templateContent = template.getString("content");
                                        supplierContent.append(templateContent);
                                    }
                                }
                                this.updateContent(bidProject, jSupplier, annotitle, supplierContent, deadlinedateStr, i);
                            }
                        }
                    }

                }
                isAddNew = false;
            }
        }
        // 这里存在批量修改的情况，需要先删除所有的数据，再按选中的供应商添加数据,而不是添加或者修改
        if (isAddNew && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            this.getModel().deleteEntryData("supplierentry");

            for (int i = 0; i < listSuppliers.size(); i++) {
                DynamicObject supplier = listSuppliers.get(i);
                int row = this.getModel().createNewEntryRow("supplierentry");
                this.getModel().setValue("supplier", supplier, row);
                this.getModel().setValue("invitationstatus", "UNSEND", row);
                this.updateContent(bidProject, supplier, annotitle, content, deadlinedateStr, row);
            }
        } else if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            DynamicObjectCollection curSupplierEntry = this.getModel().getEntryEntity("supplierentry");
            Set<Long> curSupplierSet = new HashSet<Long>();
            for (DynamicObject curSupplierEntryRow : curSupplierEntry) {
                curSupplierSet.add((Long) curSupplierEntryRow.getDynamicObject("supplier").getPkValue());
            }
            for (int i = 0; i < listSuppliers.size(); i++) {
                if (!curSupplierSet.contains((Long) listSuppliers.get(i).getPkValue())) {
                    DynamicObject supplier = listSuppliers.get(i);
                    int row = this.getModel().createNewEntryRow("supplierentry");
                    this.getModel().setValue("supplier", supplier, row);
                    this.getModel().setValue("invitationstatus", "UNSEND", row);
                    this.updateContent(bidProject, supplier, annotitle, content, deadlinedateStr, row);
                }
            }
        }
    }

    /**
     * 更新邀请函中供应商专属内容
     *
     * @param bidProject
     * @param supplier
     * @param annotitle
     * @param content
     * @param deadlinedateStr
     * @param row
     */
    private void updateContent(DynamicObject bidProject, DynamicObject supplier, String annotitle,
                               StringBuilder content, String deadlinedateStr, int row) {
        // 1.富文本编辑器控件标识
        String richContentKey = RICHTEXT_TAG + supplier.getString("id");

        // 2.获取content内容
        // 采购项目
        String purentrycontent = this.getProjectEntryValue(bidProject, supplier, "purentrycontent");
        // 3.返回的新邀请函文本信息
        String contentStr = "";
        // 3.1 如果content不为空，替换其中的占位符，模板中没有内容时不向富文本编辑器中写入
        if (!StringUtils.isEmpty(content)) {
            // Placeholders are replaced first, then the deadline placeholder. When content is
            // empty, the editor is left as it is but the row's content is set to an empty string.
            contentStr = this.replaceContent(bidProject, supplier, annotitle, purentrycontent, content.toString());
            // With an empty deadline string, replaceDeadLineDate returns the text unchanged, so
            // the deadline placeholder stays in the content.
            contentStr = this.replaceDeadLineDate(contentStr, null, deadlinedateStr);
            // The editor is written only when the supplier has a control; the row value is set
            // either way.
            if (this.getView().getControl(richContentKey) != null) {
                ((RichTextEditor) this.getView().getControl(richContentKey)).setText(contentStr);
                this.getView().updateView(richContentKey);
            }
        }
        // 4. 更新供应商明细中的 ‘content’ 字段
        this.getModel().setValue("content", contentStr, row);
    }

    /**
     * Lists the purchase entries of the sections the supplier belongs to; each call goes through
     * mapSuppliers and so reloads the source documents. A single-section project returns the first
     * matching section's list, such as "A，B". A multi-section project joins sections as "Lot1：A，B"
     * then a newline and "Lot2：C".
     */
    private String getProjectEntryValue(DynamicObject bidProject, DynamicObject supplier, String key) {
        // 统计投标内容字符串
        StringBuilder entryValueSb = new StringBuilder();
        // 如果为多标段，需要将标段总的投标内容也统计在内
        DynamicObjectCollection bidSectionColl = bidProject.getDynamicObjectCollection("bidsection");
        TreeMap<String, List<DynamicObject>> map = mapSuppliers();
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        for (int i = 0; i < bidSectionColl.size(); i++) {
            DynamicObject bidSection = bidSectionColl.get(i);
            String sectionName = bidSection.getString("sectionname");// 标包名称
            // Section membership is looked up by the same index-plus-name key that mapSuppliers
            // builds, and suppliers are compared by pk.
            List<DynamicObject> list = map.get(i + sectionName);
            boolean isContains = false;
            for (DynamicObject supplierObj : list) {
                if (supplierObj.getPkValue().equals(supplier.getPkValue())) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                // 当前分录暂存的字符串
                StringBuilder tempValueSb = new StringBuilder();
                // 获取采购项目分录
                DynamicObjectCollection projectEntryColl = bidSection.getDynamicObjectCollection("projectentry");
                for (int j = 0; j < projectEntryColl.size(); j++) {
                    DynamicObject projectEntry = projectEntryColl.get(j);
                    String value = "";
                    // For material purchases the purentrycontent key takes the material name
                    // instead of the entry field; a missing material adds an empty value.
                    if ("purentrycontent".equals(key) && bidProject.getBoolean("ismaterialpur")) {
                        // 如果业务类型为指定物料采购
                        DynamicObject material = projectEntry.getDynamicObject("materialid");
                        if (material != null) {
                            value = material.getString("name");
                        }
                    } else {
                        value = projectEntry.getString(key);
                    }
                    String tempValue = tempValueSb.toString();
                    // A full-width comma is added only when text has already accumulated, so an
                    // empty first value leaves no leading comma, while an empty later value still
                    // adds a trailing comma.
                    if (!StringUtils.isEmpty(tempValue)) {
                        String currentValue = "，" + value;
                        tempValueSb.append(currentValue);
                    } else {
                        tempValueSb.append(value);
                    }
                }
                // Without multiple sections the first section that contains the supplier gives the
                // final text, and the remaining sections are not read.
                if (!enablemultisection) {
                    // 如果不是多标段，则最终的字符串就是标段明细内容，所以直接返回
                    return tempValueSb.toString();
                }
                // 如果是多标段，则需要将字符串整合

                String entryValue = entryValueSb.toString();
                // Sections after the first are separated by a newline; each is written as its
                // name, a full-width colon and its entries.
                if (!StringUtils.isEmpty(entryValue)) {
                    // 如果总字符串不为空
                    entryValueSb.append('\n');
                    entryValueSb.append(sectionName);
                    entryValueSb.append('：');
                    entryValueSb.append(tempValueSb);
                } else {
                    // 如果总字符串为空
                    entryValueSb.append(sectionName);
                    entryValueSb.append('：');
                    entryValueSb.append(tempValueSb);
                }
            }
        }
        return entryValueSb.toString();
    }

    /**
     * 替换内容
     *
     * @param bidProject
     * @param supplier
     * @param annotitle
     * @param content
     * @param purentrycontent
     * @return String
     */
    private String replaceContent(DynamicObject bidProject, DynamicObject supplier, String annotitle,
                                  String purentrycontent, String content) {
        // Purchase type and contact fall back to empty strings when absent. Each label is turned
        // into its placeholder form by TemplateManageHelper.getSpecialValue before it is replaced;
        // the invitation0 placeholder takes this bill's own name, not the project name.
        String supplierName = supplier.getString("name");
        String projectName = bidProject.getString("name");
        DynamicObject purType = bidProject.getDynamicObject("purtype");
        String purTypeName = purType == null ? "" : purType.getString("name");
        DynamicObject contact = bidProject.getDynamicObject("contact");
        String contactName = contact == null ? "" : contact.getString("name");
        String contacttel = bidProject.getString("contacttel");
        String email = bidProject.getString("proemail");
        String address = bidProject.getString("proaddress");
        String[] invitationList = bidTemplateConstant.getInvitationValues();
        String invitation0 = invitationList[0];
        String invitation1 = invitationList[1];
        String invitation3 = invitationList[3];
        String invitation4 = invitationList[4];
        String invitation5 = invitationList[5];
        String invitation6 = invitationList[6];
        String invitation7 = invitationList[7];
        String inviationSupplierName = bidTemplateConstant.getInviationSupplierName();
        String projectNameLabel = bidTemplateConstant.getProjectName();
        // 替换内容
        content =
                content.replace(TemplateManageHelper.getSpecialValue(inviationSupplierName),
                        supplierName).replace(TemplateManageHelper.getSpecialValue(projectNameLabel), projectName)
                        .replace(TemplateManageHelper.getSpecialValue(invitation0), this.getModel().getDataEntity().getString("name"))
                        .replace(TemplateManageHelper.getSpecialValue(invitation1), purTypeName)
                        .replace(TemplateManageHelper.getSpecialValue(invitation3), purentrycontent)
                        .replace(TemplateManageHelper.getSpecialValue(invitation4), contactName)
                        .replace(TemplateManageHelper.getSpecialValue(invitation5), contacttel)
                        .replace(TemplateManageHelper.getSpecialValue(invitation6), email)
                        .replace(TemplateManageHelper.getSpecialValue(invitation7), address);
        // 替换其余可选列，确认截止时间除外
        OptionalColumnConstant aColumnConstant = new OptionalColumnConstant("invitation");
        List<Map<String, String>> columns = aColumnConstant.getColumns();
        String tempValue = (new BidTemplateConstant()).getInvitationValues()[2];
        for (int i = 0; i < columns.size(); i++) {
            Map<String, String> map = columns.get(i);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                if (!value.equals(tempValue)) {
                    content = this.replaceOtherContent(bidProject, content, value);
                }
            }
        }
        return content;
    }

    /**
     * Returns early when the placeholder is not in the text. Known fields are replaced directly,
     * and dates go through replaceDateContent. In the date branch the last call has a null date
     * key, so a placeholder no earlier call matched, such as an unknown value, is cleared to an
     * empty string.
     */
    private String replaceOtherContent(DynamicObject bidProject, String content, String value) {
        String valueStr = TemplateManageHelper.getSpecialValue(value);
        Lang lang = RequestContext.get().getLang();
        if (!content.contains(valueStr)) {
            return content;
        }
        if (BidProjectEnum.ENDTIME.getValue().equals(value)) {
            // 报名截止时间
            Date enrolldeadline = bidProject.getDate("enrolldeadline");
            content = content.replace(valueStr, DateUtils.date2String(enrolldeadline));
        } else if (BidProjectEnum.QUALIFICATIONREQUIRED.getValue().equals(value)) {
            // 投标资质
            String qualificationrequired = bidProject.getString("qualificationrequired");
            content = content.replace(valueStr, qualificationrequired);
        } else if (BidProjectEnum.ORG.getValue().equals(value)) {
            // 采购组织
            String orgName = bidProject.getString("org.name");
            content = content.replace(valueStr, orgName);
        } else if (BidProjectEnum.PURDESCRIPTION.getValue().equals(value)) {
            // 详细采购内容
            ILocaleString orgName = bidProject.getLocaleString("purdescription");
            // Both Chinese variants take the zh_CN value of the localized field; any other
            // language takes the English value.
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                // 中文
                content = content.replace(valueStr, orgName.getLocaleValue_zh_CN());
            } else {
                // 英文
                content = content.replace(valueStr, orgName.getLocaleValue_en());
            }
        } else if (BidProjectEnum.PURENTRYPROJECT.getValue().equals(value)) {
            // 项目清单
            ILocaleString purprojects = bidProject.getLocaleString("purprojectset");
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                // 中文
                content = content.replace(valueStr, purprojects.getLocaleValue_zh_CN());
            } else {
                // 英文
                content = content.replace(valueStr, purprojects.getLocaleValue_en());
            }
        } else if (BidProjectEnum.FAX.getValue().equals(value)) {
            // 采购方传真
            String fax = bidProject.getString("profax");
            content = content.replace(valueStr, fax);
        } else if (BidProjectEnum.BIDMODE.getValue().equals(value)) {
            // 招标方式
            String bidmode = bidProject.getDynamicObject("bidmode").getString("name");
            content = content.replace(valueStr, bidmode);
        } else {
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.SUPPLIERINVIENDDATE.getValue(),
                    "supplierinvienddate",
                    value, Boolean.TRUE);
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.TECHNICALDOCENDDTAE.getValue(),
                    "technicaldocenddate",
                    value, Boolean.TRUE);
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.COMMERCIALDOCENDDATE.getValue(),
                    "commercialdocenddate",
                    value, Boolean.TRUE);
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.BIDPUBLISHDATE.getValue(),
                    "bidpublishdate",
                    value, Boolean.TRUE);
            // Answer question time and bid opening deadline pass false, selecting the non-simple
            // format of DateUtils.date2StringSimpleOrDetail; the other dates pass true.
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.ANSWERQUESTIONTIME.getValue(),
                    "answerquestiontime", value, Boolean.FALSE);
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.APPROACHDATE.getValue(),
                    "approachdate",
                    value, Boolean.TRUE);
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.ANSWERCOMPLETE.getValue(),
                    "answercomplete",
                    value, Boolean.TRUE);
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.BIDOPENDEADLINE.getValue(),
                    "bidopendeadline", value, Boolean.FALSE);
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.BIDEVALUATIONDATE.getValue(),
                    "bidevaluationdate", value, Boolean.TRUE);
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.BIDDECISIONDATE.getValue(),
                    "biddecisiondate", value, Boolean.TRUE);
            // 没有日期字段时清空占位符
            content = this.replaceDateContent(bidProject, content, BidProjectEnum.DESIGNDATE.getValue(), null, value,
                    Boolean.TRUE);
        }
        return content;
    }

    /**
     * 简化替换日期类型的属性值，避免重复代码
     */
    private String replaceDateContent(DynamicObject bidProject, String content, String enumValue, String dateKey,
                                      String value, Boolean isSimple) {
        // With a null date key the placeholder is blanked whatever value is; otherwise the
        // placeholder is replaced only when enumValue equals value, so each call affects at most
        // one placeholder.
        String valueStr = TemplateManageHelper.getSpecialValue(value);
        if (dateKey == null) {
            // 无对应日期字段时清空占位符
            content = content.replace(valueStr, "");
        } else if (enumValue.equals(value)) {
            Date date = bidProject.getDate(dateKey);
            content = content.replace(valueStr, DateUtils.date2StringSimpleOrDetail(date, isSimple));
        }

        return content;
    }

    /**
     * 对模板内容进行替换
     *
     * @param content
     * @param oldValue
     * @param deadLineDate
     * @return content
     */
    private String replaceDeadLineDate(String content, String oldValue, String deadLineDate) {
        // An empty deadline string leaves the text unchanged. With no old value the deadline
        // placeholder (invitation entry 2) is the search text, so the first fill replaces the
        // placeholder and later changes replace the previous formatted date.
        if (deadLineDate.equals("")) {
            return content;
        }
        if (oldValue == null) {
            String[] invitationList = (new BidTemplateConstant()).getInvitationValues();
            oldValue = TemplateManageHelper.getSpecialValue(invitationList[2]);
        }
        content = content.replace(oldValue, deadLineDate);
        return content;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A failed operation stops here. Otherwise the current tab gives the selected supplier id,
        // because page keys are supplier ids.
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        // 供应商页签
        Tab tab = (Tab) this.getView().getControl("suppliertab");
        String supplierId = tab.getCurrentTab();
        // 数据对象
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection supplierEntryColl = data.getDynamicObjectCollection("supplierentry");
        Object invitationId = this.getModel().getValue("id");
        // 预览操作
        if (PREVIEW_BUTTON.equals(operateKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("invitation_preview", this.getClass()));
            showParameter.setStatus(OperationStatus.VIEW);
            if (supplierId == null && !supplierEntryColl.isEmpty()) {
                DynamicObject supplierEntry = supplierEntryColl.get(0);
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                supplierId = supplier.getString("id");
            }

            // 已保存时带上内容和附件
            if (invitationId != null) {
                List<Map<String, Object>> publicAttachs = supplierInvitationService.listAttach(FormTypeConstants.getFormConstant("invitation",
                                this.getClass()), invitationId,
                        "attachmentpanelap");
                for (int i = 0; i < supplierEntryColl.size(); i++) {
                    DynamicObject supplierEntry = supplierEntryColl.get(i);
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    String tempSupplierId = supplier.getString("id");
                    if (tempSupplierId.equals(supplierId)) {
                        showParameter.setCustomParam("supplier", supplier);
                        // 内容及附件
                        RichTextEditor richText = (RichTextEditor) this.getView().getControl(RICHTEXT_TAG + tempSupplierId);
                        String contentStr = richText.getText();
                        showParameter.setCustomParam("content",
                                this.setRichTextEditorapStr(contentStr, invitationId.toString(), tempSupplierId,
                                        publicAttachs));
                        String invitationstatus = supplierEntry.getString("invitationstatus");
                        showParameter.setCustomParam("invitationstatus", invitationstatus);
                        break;
                    }
                }
            }
            // Title, publish date, org name and purchase type name are passed to the preview form;
            // the project's purtype must be set, since its name is read without a null check.
            DynamicObject bidProject = data.getDynamicObject("bidproject");
            String title = data.getString("name");
            showParameter.setCustomParam("title", title);
            showParameter.setCustomParam("publishdate", data.getDate("publishdate"));
            showParameter.setCustomParam("org", bidProject.getLocaleString("org.name").toString());
            showParameter.setCustomParam("purtype", bidProject.getDynamicObject("purtype").getString("name"));
            // 关闭预览后回调
            showParameter.setCloseCallBack(new CloseCallBack(this, "previewinvitation"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if (StringUtils.equals(operateKey, "save") || StringUtils.equals(operateKey, "submit")) {
            // After a successful save or submit, each row takes its editor text and the UNCONFIRM
            // status. The entity type id is set to the app id plus "_invitation", enable is set to
            // 1, and the bill is saved again.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                String appId = this.getModel().getDataEntityType().getAppId();
                for (DynamicObject item : supplierEntryColl) {
                    DynamicObject supplier = item.getDynamicObject("supplier");
                    String tempSupplierId = supplier.getString("id");
                    RichTextEditor richText = (RichTextEditor) this.getView().getControl(RICHTEXT_TAG + tempSupplierId);
                    String contentStr = richText.getText();
                    item.set("content", contentStr);
                    // 邀请状态
                    item.set("invitationstatus", "UNCONFIRM");
                }
                data.set("entitytypeid", appId + "_invitation");
                data.set("enable", 1);
                SaveServiceHelper.save(new DynamicObject[]{data});
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                // 获取当前供应商邀请函Id
                Long supplierInvitationId =
                        (Long) this.getView().getFormShowParameter().getCustomParam("supplierInvitationId");

                if (null != supplierInvitationId) {
                    // Supplier invitation rows listed in the "unsendSupplierEntryList" param are
                    // linked to this bill's pk. Ids are matched as strings, so the param must
                    // carry them as strings.
                    JSONArray unSendSupplierEntryList = (JSONArray) formShowParameter.getCustomParam(
                            "unsendSupplierEntryList");
                    DynamicObject supplierInvitation;
                    if ("rebm".equals(appId)) {
                        supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitationId, "rebm_supplierinvitation");
                    } else {
                        supplierInvitation =
                                this.supplierInvitationService.getSupplierInvitationById(supplierInvitationId);
                    }
                    DynamicObjectCollection bidsectionCollection = (DynamicObjectCollection) supplierInvitation.get(
                            "bidsection");
                    for (DynamicObject bidsection : bidsectionCollection) {
                        supplierEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject item : supplierEntryColl) {
                            String supplierEntryId = item.get("id").toString();
                            if (unSendSupplierEntryList != null && unSendSupplierEntryList.contains(supplierEntryId)) {
                                item.set("invitation", Long.parseLong(
                                        this.getModel().getDataEntity().getPkValue().toString()));
                            }
                        }
                    }
                    SaveServiceHelper.save(
                            EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("supplierinvitation",
                                    this.getClass())), new DynamicObject[]{supplierInvitation});
                }
                // Send and preview become visible once the bill is saved, and holdRichContent
                // refreshes the editors from the saved rows.
                this.getView().setVisible(Boolean.TRUE, new String[]{SEND_BUTTON});
                this.getView().setVisible(Boolean.TRUE, new String[]{PREVIEW_BUTTON});
                this.holdRichContent();

            }

        } else if (SEND_BUTTON.equals(operateKey) || "unsend".equals(operateKey) || "unaudit".equals(operateKey)) {
            // Only send updates the supplier invitation; send, unsend and unaudit all refresh the
            // form after success. Because updateSupplierInvitation returns at once for a null id,
            // this call always reaches its isFromSupInv branch.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                if (SEND_BUTTON.equals(operateKey)) {
                    Object supplierInvitationId = this.getView().getFormShowParameter().getCustomParam("supplierInvitationId");
                    this.updateSupplierInvitation(this.getModel().getDataEntityType().getAppId(), operateKey,
                            supplierInvitationId, invitationId, supplierInvitationId != null);
                }
                this.getView().invokeOperation("refresh");
            }
        }

    }


    @Override
    public void click(EventObject evt) {
        // Loads every invitation of the same project, newest publish date first. NEXT opens the
        // entry after the current one, which has an older or equal publish date; PREVIOUS opens
        // the one before it. Either opens in the current form, in VIEW status, carrying the
        // supplierInvitationId param along.
        super.click(evt);
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        String itemKey = ((Button) evt.getSource()).getKey().toLowerCase();
        if (StringUtils.equals(itemKey, NEXT)) {
            DynamicObject[] invitationColl =
                    BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("invitation", this.getClass()),
                            "id,publishdate,bidproject", new QFilter[]{new QFilter("bidproject.id", "=",
                                    bidProject.getPkValue())},
                            "publishdate desc");
            Object nextInvitation = this.genNextInvitation(invitationColl);
            if (nextInvitation != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setCustomParam("supplierInvitationId",
                        this.getView().getFormShowParameter().getCustomParam("supplierInvitationId"));
                showParameter.setPkId(nextInvitation);
                showParameter.setCaption(ResManager.loadKDString("邀请函查看", "BidInvitationEdit_3",
                        "scm-bid-formplugin", new Object[0]));
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(itemKey, PREVIOUS)) {

            DynamicObject[] invitationColl =
                    BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("invitation", this.getClass()),
                            "id,publishdate,bidproject", new QFilter[]{new QFilter("bidproject.id", "=",
                                    bidProject.getPkValue())},
                            "publishdate desc");

            Object previousInvitation = this.genPreviousInvitation(invitationColl);
            if (previousInvitation != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setCustomParam("supplierInvitationId",
                        this.getView().getFormShowParameter().getCustomParam("supplierInvitationId"));
                showParameter.setPkId(previousInvitation);
                showParameter.setCaption(ResManager.loadKDString("邀请函查看", "BidInvitationEdit_3",
                        "scm-bid-formplugin", new Object[0]));
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * With the list newest first, say [C, B, A], and the current bill B at index 1, this returns
     * A's pk; it returns null when the current bill is last or not in the list.
     */
    private Object genNextInvitation(DynamicObject[] invitationColl) {
        if (invitationColl != null) {
            for (int i = 0; i < invitationColl.length; i++) {
                DynamicObject invitation = invitationColl[i];
                if (this.getModel().getDataEntity().getPkValue().equals(invitation.getPkValue())) {
                    if (i < invitationColl.length - 1) {
                        return invitationColl[i + 1].getPkValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * With [C, B, A] and the current bill B, this returns C's pk; it returns null when the current
     * bill is first or not in the list.
     */
    private Object genPreviousInvitation(DynamicObject[] invitationColl) {
        if (invitationColl != null) {
            for (int i = 0; i < invitationColl.length; i++) {
                DynamicObject invitation = invitationColl[i];
                if (this.getModel().getDataEntity().getPkValue().equals(invitation.getPkValue())) {
                    if (i > 0) {
                        return invitationColl[i - 1].getPkValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reloads the saved invitation and shows each row's content in its editor, using the saved row
     * content for the same supplier pk when the in-memory row is empty. Each row's supplier must
     * have a rich editor, or the cast result is null.
     */
    private void holdRichContent() {

        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObject invitation = BusinessDataServiceHelper.loadSingle(data.getPkValue(),
                data.getDataEntityType().getName());
        HashMap<String, String> invitationMap = new HashMap<>();
        if (invitation != null) {
            DynamicObjectCollection collList = invitation.getDynamicObjectCollection("supplierentry");
            for (DynamicObject coll : collList) {
                DynamicObject supplier = coll.getDynamicObject("supplier");
                if (supplier != null) {
                    invitationMap.put(supplier.getPkValue().toString(), coll.getString("content"));
                }
            }
        }
        DynamicObjectCollection coll = (DynamicObjectCollection) data.get("supplierentry");
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject supplierEntry = coll.get(i);

            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            String content = supplierEntry.getString("content");
            if (StringUtils.isEmpty(content)) {
                content = invitationMap.get(supplier.getPkValue().toString());
            }
            String richKey = RICHTEXT_TAG + supplier.get("id");
            RichTextEditor rebeEditor = (RichTextEditor) this.getView().getControl(richKey);
            rebeEditor.setText(content);
        }

    }

    /**
     * 设置富文本
     *
     * @param content
     * @param invitationId
     * @param pkValue
     * @param publicAttachs
     * @return
     */
    private String setRichTextEditorapStr(String content, String invitationId, Object pkValue,
                                          List<Map<String, Object>> publicAttachs) {
        // Supplier-specific attachments come first, then the public ones;
        // TemplateManageHelper.getRichContent merges them into the content under a localized
        // attachment label.
        List<Map<String, Object>> attachList = new ArrayList<>();
        String key = ATTACHE_TAG + String.valueOf(pkValue);
        List<Map<String, Object>> attachs =
                supplierInvitationService.listAttach(FormTypeConstants.getFormConstant("invitation", this.getClass()),
                        invitationId, key);
        if (attachs != null) {
            attachList.addAll(attachs);
        }
        if (publicAttachs != null) {
            attachList.addAll(publicAttachs);
        }
        content = TemplateManageHelper.getRichContent(attachList, content,
                ResManager.loadKDString("附件", "BidInvitationEdit_4", "scm-bid-formplugin", new Object[0]));

        return content;
    }

    @Override
    public void registerListener(EventObject e) {
        // The template field gets the F7 filter, and the upload listener is attached to every
        // supplier's attachment panel, so each supplier returned by listSuppliers must have its
        // atta control, plus the public panel. The two vectors get click listeners for navigation.
        super.registerListener(e);
        BasedataEdit template = (BasedataEdit) this.getView().getControl("templatemanage");
        template.addBeforeF7SelectListener(this);

        // 用于附件上传监听器
        List<DynamicObject> suppliers = listSuppliers(null);
        for (int i = 0; i < suppliers.size(); i++) {
            DynamicObject supplier = suppliers.get(i);
            String attakey = ATTACHE_TAG + supplier.get("id");
            AttachmentPanel atta = (AttachmentPanel) this.getView().getControl(attakey);
            atta.addUploadListener(this);
        }

        AttachmentPanel atta = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        atta.addUploadListener(this);
        Vector vectorNext = (Vector) this.getView().getControl(NEXT);
        vectorNext.addClickListener(this);
        Vector vectorPrevious = (Vector) this.getView().getControl(PREVIOUS);
        vectorPrevious.addClickListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
    }

    @Override
    public void remove(UploadEvent evt) {
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        // Only the template field is filtered, to templates whose org is in the set
        // OrgUnitHelper.getParentOrgUnitSet gives for the project's org; the list also receives
        // the "invitation" model type.
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "templatemanage")) {
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            // 当前组织数组
            Set<Long> orgIds = OrgUnitHelper.getParentOrgUnitSet(bidProject.getLong("org.id"));
            QFilter qFilter = new QFilter("org", "in", orgIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.setCustomParam("modelType", "invitation");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The partner map is built before the key is checked, so every operation loads the
        // supplier invitation or project once.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 富文本内容保存时，需要保存为SupplierEntry
        Map<String, DynamicObject> partUser = this.getPartUser(this.getView().getFormShowParameter());

        // For save or submit, each row takes its editor text and project partner, and enable is
        // set to 1. A non-null deadline is written back to the project and saved here, before the
        // invitation's own save runs.
        if ("save".equalsIgnoreCase(operateKey) || "submit".equalsIgnoreCase(operateKey)) {
            DynamicObject data = this.getModel().getDataEntity(true);
            DynamicObjectCollection coll = data.getDynamicObjectCollection("supplierentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject supplierEntry = coll.get(i);
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                // 获取富文本编辑器控件
                String richKey = RICHTEXT_TAG + supplier.get("id");
                String content = ((RichTextEditor) this.getView().getControl(richKey)).getText();
                supplierEntry.set("content", content);
                // 设置project parter
                DynamicObject parter = partUser.get(supplier.getPkValue().toString());
                if (parter != null) {
                    supplierEntry.set("projectpartner", parter);
                }
            }
            this.getView().getModel().setValue("enable", Long.valueOf(1L));
            this.getView().updateView("supplierentry");
            // 更新立项单“邀请函确认截止时间字段”
            //1、获取立项单ID
            String bidProjectId = data.getDynamicObject("bidproject").getPkValue().toString();
            //2、创建立项单数据前对象
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.parseLong(bidProjectId),
                    EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("project", this.getClass())));
            //3、设置立项单“邀请函确认截止时间字段”的值
            Date deadLineDate = data.getDate("deadlinedate");
            if (deadLineDate != null) {
                bidProject.set("invitationdeadline", deadLineDate);
                SaveServiceHelper.save(new DynamicObject[]{bidProject});
            }
        } else if (SEND_BUTTON.equals(operateKey.toLowerCase(Locale.getDefault()))) {
            if (this.getModel().getValue("deadlinedate") == null || (this.getModel().getValue("deadlinedate") != null
                    && StringUtils.isEmpty(this.getModel().getValue("deadlinedate").toString()))) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("邀请函“确认截止时间”不能为空，请在立项调整中设置。", "BidInvitationEdit_5",
                                "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if ("unaudit".equalsIgnoreCase(operateKey)) {
            this.getView().getModel().setValue("status", "A");
            this.getView().getModel().setValue("releasestatus", null);
        } else if ("audit".equalsIgnoreCase(operateKey)) {
            this.getView().getModel().setValue("releasestatus", "U");
        } else if ("submitaudit".equals(operateKey)) {
            this.getView().getModel().setValue("releasestatus", "U");
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // When the preview closes and the bill's status is B, the "conentpanel" is disabled and
        // the parameter status is switched to VIEW.
        if (StringUtils.equals("previewinvitation", closedCallBackEvent.getActionId())) {
            String status = this.getModel().getDataEntity().getString("status");
            // 发布之后将此模板设为不可编辑
            if (status.equals("B")) {
                getView().setEnable(Boolean.FALSE, new String[]{"conentpanel"});
                getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * 根据供应商邀请函获取供应商列表
     *
     * @param supplierInvitationId
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> getSupplierByInvitation(Object supplierInvitationId) {
        // Flattens the section groups in TreeMap key order and drops repeats with List.contains,
        // so only suppliers that DynamicObject.equals treats as equal are merged; it returns null
        // when the supplier invitation has no sections.
        TreeMap<String, List<DynamicObject>> map = this.mapSupplier(supplierInvitationId);
        List<DynamicObject> listSuppliers = null;
        if (!map.isEmpty()) {
            listSuppliers = new ArrayList<>();
            for (Iterator<Map.Entry<String, List<DynamicObject>>> it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, List<DynamicObject>> entry = it.next();
                List<DynamicObject> tempList = entry.getValue();
                for (int i = 0; i < tempList.size(); i++) {
                    if (!listSuppliers.contains(tempList.get(i))) {
                        listSuppliers.add(tempList.get(i));
                    }
                }
            }
        }
        return listSuppliers;
    }

    /**
     * 根据竞价主项目获取供应商
     *
     * @param bidProjectId
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> getSupplierByBidProject(Object bidProjectId) {
        // Returns null for a null id. Only the listed fields are loaded, always from
        // "bid_project", and suppliers are deduplicated by pk in first-seen order: sections with
        // 101, 102 and 102, 103 give 101, 102, 103.
        if (null == bidProjectId) {
            return null;
        }
        List<DynamicObject> supplierList = new ArrayList<>();
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project",
                String.join(",", "bidrollsection", "supplierentry", "supplier"));
        DynamicObjectCollection bidSectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");

        Set<Object> supplierIdSet = new HashSet<>();
        for (DynamicObject sectionEntry : bidSectionEntryColl) {
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (null != supplier && !supplierIdSet.contains(supplier.getPkValue())) {
                    supplierList.add(supplier);
                    supplierIdSet.add(supplier.getPkValue());
                }
            }
        }
        return supplierList;
    }


    /**
     * 根据供应商邀请函Map供应商
     *
     * @param supplierInvitationId
     * @return Map<String, List < DynamicObject>>
     */
    protected TreeMap<String, List<DynamicObject>> getSupplierMapByInvitation(Object supplierInvitationId) {
        // Applies the same unsent and repeat-invitation filter as mapSupplier but loads through
        // the supplier invitation service; keys are section index plus section name.
        TreeMap<String, List<DynamicObject>> map = new TreeMap<>();
        DynamicObject supplierInvitation =
                this.supplierInvitationService.getSupplierInvitationById((Long) supplierInvitationId);
        DynamicObjectCollection bidsectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
        boolean isAgainInvitation = SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation);
        for (int i = 0; i < bidsectionColl.size(); i++) {
            DynamicObject section = bidsectionColl.get(i);
            String sectionName = section.getString("sectionname");// 标包名称
            DynamicObjectCollection supplierentryColl = section.getDynamicObjectCollection("supplierentry");
            List<DynamicObject> listSuppliers = new ArrayList<>();
            for (int j = 0; j < supplierentryColl.size(); j++) {
                DynamicObject supplierentry = supplierentryColl.get(j);
                boolean isNew = supplierentry.getBoolean("isnew");
                boolean unSend = "UNSEND".equals(supplierentry.getString("invitationstatus"));
                DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                if (isAgainInvitation) {
                    // 启用再次邀请，新增供应商且‘邀请状态’为‘未发送时，列入分组
                    if (isNew && unSend) {
                        listSuppliers.add(supplier);
                    }
                    if (!isNew && unSend) {
                        String tenderStatus = supplierentry.getString("tenderstatus");
                        if (StringUtils.isEmpty(tenderStatus) || tenderStatus.contains("-")) {
                            listSuppliers.add(supplier);
                        }
                    }
                } else {
                    // ‘邀请状态’为‘未发送时，列入分组
                    if (unSend) {
                        listSuppliers.add(supplier);
                    }
                }
            }
            map.put(i + sectionName, listSuppliers);
        }
        return map;
    }

    /**
     * 根据竞价主项目MAP供应商
     *
     * @param bidProjectId
     * @return Map<String, List < DynamicObject>>
     */
    protected TreeMap<String, List<DynamicObject>> getSupplierMapByBidProject(Object bidProjectId) {
        // Returns null for a null id; otherwise every non-null supplier of each project section is
        // grouped with no status filter, keyed by index plus "rollsectionname".
        if (null == bidProjectId) {
            return null;
        }
        TreeMap<String, List<DynamicObject>> map = new TreeMap<>();
        DynamicObject bidProject = this.projectService.getBidProjectAllById((Long) bidProjectId);
        DynamicObjectCollection bidSectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
        for (int i = 0; i < bidSectionEntryColl.size(); i++) {
            DynamicObject sectionEntry = bidSectionEntryColl.get(i);
            List<DynamicObject> listSuppliers = new ArrayList<>();
            String sectionName = sectionEntry.getString("rollsectionname");
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (null != supplier) {
                    listSuppliers.add(supplier);
                }
            }
            map.put(i + sectionName, listSuppliers);
        }
        return map;
    }

    /**
     * 更新供应商邀请函状态信息
     *
     * @param appId
     * @param operateKey
     * @param supplierInvitationId
     * @param invitationId
     * @param isFromSupInv
     */
    protected void updateSupplierInvitation(String appId, String operateKey, Object supplierInvitationId,
                                            Object invitationId, boolean isFromSupInv) {
        // Does nothing without a supplier invitation id. When isFromSupInv is set, only rows whose
        // id is in "unsendSupplierEntryList" change; otherwise every UNSEND row does. Changed rows
        // become UNCONFIRM, are linked to this invitation, and have isrecommend set to false.
        if (null == supplierInvitationId) {
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        JSONArray unsendSupplierEntryList = (JSONArray) formShowParameter.getCustomParam("unsendSupplierEntryList");
        // 获取供应商邀请函供应商数据
        DynamicObject supplierInvitation =
                this.supplierInvitationService.getSupplierInvitationById((Long) supplierInvitationId);
        DynamicObjectCollection bidsectionCollection = (DynamicObjectCollection) supplierInvitation.get("bidsection");
        for (DynamicObject bidsection : bidsectionCollection) {
            DynamicObjectCollection supplierEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                if (isFromSupInv) {
                    String supplierEntryId = supplierEntry.getPkValue().toString();
                    if (unsendSupplierEntryList != null && unsendSupplierEntryList.contains(supplierEntryId)) {
                        // 更新供应商邀请函中供应商邀请状态为未确认
                        supplierEntry.set("invitationstatus", "UNCONFIRM");
                        // 更新供应商邀请表中供应商已邀请冗余的投标邀请函
                        supplierEntry.set("invitation", invitationId);
                        // 设置投标邀请函未读
                        supplierEntry.set("isrecommend", Boolean.FALSE);
                    }
                } else {
                    if ("UNSEND".equals(supplierEntry.getString("invitationstatus"))) {
                        // 更新供应商邀请函中供应商邀请状态为未确认
                        supplierEntry.set("invitationstatus", "UNCONFIRM");
                        // 更新供应商邀请表中供应商已邀请冗余的投标邀请函
                        supplierEntry.set("invitation", invitationId);
                        // 设置投标邀请函未读
                        supplierEntry.set("isrecommend", Boolean.FALSE);
                    }
                }
            }
        }
        // 更新供应商邀请函
        SaveServiceHelper.save(
                EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass())),
                new DynamicObject[]{supplierInvitation});
        // Only the path from a supplier invitation returns the updated invitation to the calling
        // view and sends the invited message.
        if (isFromSupInv) {
            getView().setReturnData(supplierInvitation);
            SendMessageUtil messageUtil = new SendMessageUtil();
            // 发送消息
            messageUtil.sentInvitedMsg(appId, operateKey, invitationId, supplierInvitation);
        }
    }

    /**
     * 更新竞价项目信息
     *
     * @param appId
     * @param operateKey
     * @param invitationId
     * @param bidProjectId
     * @param isFromSupInv
     * @param supplierInvitationId
     */
    protected void updateBidProject(String appId, String operateKey, Object invitationId, Object bidProjectId,
                                    boolean isFromSupInv, Long supplierInvitationId) {
        // Collects the supplier ids of the given supplier invitation, then marks the matching
        // supplier rows of the bid project as UNCONFIRM and updates the project. A project message
        // is sent only when the call does not come from a supplier invitation.
        DynamicObject supplierInvitation =
                this.supplierInvitationService.getSupplierInvitationById(supplierInvitationId);

        Set<Long> supplierInvation = new HashSet<>();
        DynamicObjectCollection bidsectionCollection = (DynamicObjectCollection) supplierInvitation.get("bidsection");

        for (DynamicObject bidsection : bidsectionCollection) {
            DynamicObjectCollection supplierEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier != null) {
                    supplierInvation.add(Long.parseLong(supplier.getPkValue().toString()));
                }
            }
        }
        DynamicObject bidProject = this.projectService.getBidProjectAllById((Long) bidProjectId);
        // The table is chosen from the entity type id's prefix before the first underscore:
        // "rebm_project" gives "rebm" and loads rebm_project, any other prefix loads bid_project.
        String prefix = bidProject.getString("entitytypeid").split("_")[0];
        // 获取竞价主项目信息
        if ("rebm".equals(prefix)) {
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "rebm_project");
        } else {
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
        }
        DynamicObjectCollection bidSectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
        for (DynamicObject sectionEntry : bidSectionEntryColl) {
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier == null) {
                    continue;
                }
                // A row is changed only when the collected set is non-empty and contains the row
                // supplier's Long id.
                boolean flag = !CollectionUtils.isEmpty(supplierInvation)
                        && supplierInvation.contains(supplier.getLong("id"));

                if (supplier != null && flag) {
                    // 更新投标主项目中供应商邀请状态为未确认
                    supplierEntry.set("invitationstatus", "UNCONFIRM");
                }
            }
        }
        SaveServiceHelper.update(bidProject);
        if (!isFromSupInv) {
            // 向供应商发送消息通知
            SendMessageUtil messageUtil = new SendMessageUtil();
            messageUtil.sendInvitationByBidProject(appId, operateKey, bidProjectId, invitationId);
        }
    }

    /**
     * 获取供应商邀请函id
     */
    public Object getSupplierInvitationId(DynamicObject bidInvitation, FormShowParameter formShowParameter) {
        // A saved invitation's supplierinvitation link takes priority; without a link, or without
        // a saved invitation, the "supplierInvitationId" custom param is used, which may be null.
        Object supplierInvitationId = null;
        // 存在供应商邀请函，则默认使用其中数据
        if (bidInvitation != null) {
            DynamicObject supplierInvitation = bidInvitation.getDynamicObject("supplierinvitation");
            if (supplierInvitation != null) {
                supplierInvitationId = supplierInvitation.getPkValue();
            } else {
                supplierInvitationId = formShowParameter.getCustomParam("supplierInvitationId");
            }
        } else {
            supplierInvitationId = formShowParameter.getCustomParam("supplierInvitationId");
        }
        return supplierInvitationId;
    }

    /**
     * A saved invitation's bidproject pk takes priority and must be set; otherwise the
     * "bidProjectId" custom param is returned, which may be null.
     */
    public Object getBidProjectId(DynamicObject bidInvitation, FormShowParameter formShowParameter) {
        Object bidProjectId = null;
        // 存在邀请函，则使用其中的项目
        if (bidInvitation != null) {
            bidProjectId = bidInvitation.getDynamicObject("bidproject").getPkValue();
        } else {
            bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        }
        return bidProjectId;
    }
}
