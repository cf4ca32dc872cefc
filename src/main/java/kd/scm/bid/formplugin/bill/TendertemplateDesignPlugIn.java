/*
 * Edits a tender template's Word document in an embedded WebOffice control and links project
 * fields to bookmarks inside it. When the form opens, it loads the template record, lists the
 * project entity's fields in one grid and, if the template has an attachment, restores the saved
 * bookmark rows into a second grid and opens the stored document. Hyperlinks in the field grid
 * insert a bookmark into the document and a matching bookmark row; hyperlinks in the bookmark grid
 * delete or locate a bookmark. Saving hands the document to the WebOffice control, and the upload
 * callback stores the file and rewrites the template's variable entries from the bookmark grid.
 * Bookmark rows and document marks share their dockey values, so both must change together.
 */
package kd.scm.bid.formplugin.bill;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.bid.formplugin.bill.util.WebOfficeUtil;

/**
 * 招标文件模板 插件
 *
 */
public class TendertemplateDesignPlugIn extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener, WebOfficeDataListener {

    private static final Logger log = Logger.getLogger(TendertemplateDesignPlugIn.class.getName());
    /**
     * Form control and field keys. The methods below repeat these keys as string literals, so
     * renaming a key on the form means changing both places.
     */
    public static final String ENTRYENTITYDOC = "entryentitydoc";
    public static final String DOCVARIABLE = "docvariable";
    public static final String DOCKEY = "dockey";
    public static final String DOCVALUE = "docvalue";
    public static final String DOCDEL = "docdel";
    public static final String DOCLOCATION = "doclocation";
    public static final String ENTRYENTITY = "entryentity";
    public static final String KEY = "key";
    public static final String OPERATION = "operation";
    public static final String EDIT_OPERATION = "edit_operation";
    public static final String EDIT_BOOKMARK = "edit_bookmark";
    public static final String ENTITY_EDIT = "entity_edit";
    public static final String UTF8 = "utf-8";
    public static final String BTN_UPLOAD = "btn_upload";
    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_OPENNEWDOC = "btn_opennewdoc";
    protected static final String APPID = "appId";

    /**
     * Every entity number and attachment bill type in this plugin is built by prefixing this
     * value, for example appId_tendertemplate. The form must therefore be shown with the appId
     * custom parameter set.
     */
    protected String getAppId() {
        return (String)this.getView().getFormShowParameter().getCustomParam("appId");
    }

    /**
     * The form must be opened with an id custom parameter holding a numeric template id. If it is
     * missing or not a number, this throws before any grid is filled.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Long id = Long.parseLong(param.getCustomParam("id").toString());
        DynamicObject conTemplate = BusinessDataServiceHelper.loadSingle(id, this.getAppId() + "_tendertemplate");
        ORM orm = ORM.create();
        // Selects the attachments stored on this template record in the attachmentpanelap panel.
        // The sort order decides which attachment comes first, and only that first one is used
        // below.
        QFilter[] filter = new QFilter[]{
                new QFilter("FInterID", "=", id.toString()),
                new QFilter("FBillType", "=", this.getAppId() + "_tendertemplate"),
                new QFilter("FATTACHMENTPANEL", "=", "attachmentpanelap")};
        DynamicObjectCollection attachmentColl = orm.getByFilter("bos_attachment", filter,"FAttachmentPanel,FNUMBER ASC");
        String fileUrl = conTemplate.getString("currentdocurl");
        String name = conTemplate.getString("name");
        this.getModel().setValue("id", id);
        this.getModel().setValue("billname", name);
        // The field grid is filled whether or not a document exists, so fields can be picked for a
        // new document.
        this.initVariableGrid(this.getAppId() + "_project");
        String docUrl = fileUrl;
        // The name is cut at the first dot of the first attachment's file name; for example
        // "tender.v2.docx" becomes "tender". Saved bookmark rows are restored only when a stored
        // document exists.
        if (attachmentColl.size() > 0) {
            String[] names = attachmentColl.get(0).getString("FAttachmentName").split("\\.");
            name = names[0];
            this.initDocGrid(id);
        }
        // The document opens only when the template has a stored URL, a non-blank name and at
        // least one attachment; otherwise the WebOffice control stays empty.
        if (StringUtils.isNotBlank(docUrl) && StringUtils.isNotBlank(name) && attachmentColl.size() != 0) {
            // The stored value is a relative attachment path; the control needs the full URL, and
            // a blank result stops the opening.
            docUrl = UrlService.getAttachmentFullUrl(docUrl);
            if (StringUtils.isEmpty(docUrl)) {
                return;
            }
            String encode = "";

            try {
                // URLEncoder turns spaces into "+" and non-ASCII characters into %XX bytes. For
                // example, "bid file" becomes "bid+file", which then replaces the raw name inside
                // the URL.
                encode = URLEncoder.encode(name, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                log.info(ex.getMessage());
            }

            docUrl = docUrl.replace(name, encode);
            WebOffice webOffice = (WebOffice)this.getControl("webofficeap");
            webOffice.open(docUrl);
        }
    }

    /**
     * Rebuilds the bookmark grid from the template's saved variable entries. Rows are created in
     * bulk first, so row i matches entry i. An entry whose variablename is null is skipped, and
     * its row keeps its default values.
     */
    private void initDocGrid(Object id) {
        DynamicObject contemplate = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), this.getAppId() + "_tendertemplate");
        DynamicObjectCollection list = contemplate.getDynamicObjectCollection("variableentry");
        if (null != list && !list.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("entryentitydoc", list.size());

            for(int i = 0; i < list.size(); ++i) {
                DynamicObject obj = list.get(i);
                String name = obj.getString("variablename");
                if (name != null) {
                    String markKey = obj.getString("variablekey");
                    String markValue = obj.getString("variablevalue");
                    String varaible = obj.getString("variablemap");
                    this.getModel().setValue("docname", name, i);
                    this.getModel().setValue("docvariable", varaible, i);
                    this.getModel().setValue("dockey", markKey, i);
                    this.getModel().setValue("docvalue", markValue, i);
                    // The delete and locate columns hold fixed localized link text; clicking them
                    // is handled in hyperLinkClick by column name.
                    this.getModel().setValue("docdel", ResManager.loadKDString("删除书签","TendertemplateDesignPlugIn_0","scm-bid-formplugin"), i);
                    this.getModel().setValue("doclocation", ResManager.loadKDString("定位书签","TendertemplateDesignPlugIn_1","scm-bid-formplugin"), i);
                }
            }
        }
    }

    /**
     * Lists the fields of the given entity type in the field grid, with one row per field. Each
     * row shows the display name and keeps the field key, which later becomes the bookmark's
     * variable mapping. The six condoc fields are removed first, so they can never be chosen.
     */
    private void initVariableGrid(String docNumber) {
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(docNumber);
        Map<String, IDataEntityProperty> dataMap = mainEntity.getFields();
        dataMap.remove("condocfileids");
        dataMap.remove("condocnames");
        dataMap.remove("condocurls");
        dataMap.remove("condocfileid");
        dataMap.remove("condocname");
        dataMap.remove("condocurl");
        // The row count is taken after the removals, so every created row receives a field; rows
        // follow the map's iteration order.
        this.getModel().batchCreateNewEntryRow("entryentity", dataMap.size());
        int i = 0;
        for (Map.Entry<String, IDataEntityProperty> entry : dataMap.entrySet()) {
            String name = entry.getValue().getDisplayName().toString();
            getModel().setValue("name", name,i);
            getModel().setValue("key", entry.getKey(),i);
            getModel().setValue("operation", ResManager.loadKDString("选择字段","TendertemplateDesignPlugIn_2","scm-bid-formplugin"),i);
            i++;
        }

    }

    /**
     * The operation link belongs to the field grid, while docdel and doclocation belong to the
     * bookmark grid. Both grids register this listener, and any other column is ignored.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        switch(fieldName) {
            case "operation":
                this.insertVariable(rowIndex);
                break;
            case "docdel":
                this.deleteMark(rowIndex);
                break;
            case "doclocation":
                this.locateMark(rowIndex);
        }

    }

    /**
     * Moves the document view to the bookmark whose key is stored in this row's dockey.
     */
    private void locateMark(int rowIndex) {
        String markKey = (String)this.getModel().getValue("dockey", rowIndex);
        WebOffice webOffice = (WebOffice)this.getControl("webofficeap");
        webOffice.locateMark(markKey);
    }

    /**
     * The key is read before the row is deleted, because after deleteEntryRow the same index
     * points at a different row or at none.
     */
    private void deleteMark(int rowIndex) {
        String markKey = (String)this.getModel().getValue("dockey", rowIndex);
        WebOffice webOffice = (WebOffice)this.getControl("webofficeap");
        webOffice.deleteMarks(Collections.singletonList(markKey));
        this.getModel().deleteEntryRow("entryentitydoc", rowIndex);
    }

    /**
     * Adds a bookmark for the field in the given row of the field grid. The new bookmark row is
     * inserted at index 0, so the newest bookmarks appear first.
     */
    private void insertVariable(int rowIndex) {
        String name = (String)this.getModel().getValue("name", rowIndex);
        String key = (String)this.getModel().getValue("key", rowIndex);
        int row = this.getModel().insertEntryRow("entryentitydoc", 0);
        // The current milliseconds are appended so that inserting the same field twice gives two
        // distinct bookmark keys, such as "billno_" followed by the millisecond count.
        String markKey = key + "_" + System.currentTimeMillis();
        // The bookmark text shown in the document is the field's display name in 【】 brackets, for
        // example "【Project Name】".
        String markValue = "【" + name + "】";
        this.getModel().setValue("docname", name, row);
        this.getModel().setValue("docvariable", key, row);
        this.getModel().setValue("dockey", markKey, row);
        this.getModel().setValue("docvalue", markValue, row);
        this.getModel().setValue("docdel", ResManager.loadKDString("删除书签","TendertemplateDesignPlugIn_0","scm-bid-formplugin"), row);
        this.getModel().setValue("doclocation", ResManager.loadKDString("定位书签","TendertemplateDesignPlugIn_1","scm-bid-formplugin"), row);
        WebOffice webOffice = (WebOffice)this.getControl("webofficeap");
        webOffice.addMarks(new WebOfficeMark(markKey, markValue));
    }

    /**
     * The WebOffice control also gets this upload listener, so its saves arrive in afterUpload
     * with the callback key webofficeap. The upload button's files arrive there with the key
     * btn_upload.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_save","btn_upload", "btn_opennewdoc"});
        Button uploadButton = (Button)this.getControl("btn_upload");
        uploadButton.addUploadListener(this);
        EntryGrid grid = (EntryGrid)this.getControl("entryentity");
        grid.addHyperClickListener(this);
        EntryGrid markGrid = (EntryGrid)this.getControl("entryentitydoc");
        markGrid.addHyperClickListener(this);
        WebOffice webOffice = (WebOffice)this.getControl("webofficeap");
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    /**
     * btn_upload is registered for clicks but not handled here; its uploaded file is processed in
     * afterUpload.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        switch(ctrl.getKey()) {
            case "btn_save":
                this.saveDoc();
                break;
            case "btn_opennewdoc":
                this.openDoc();
        }

    }

    /**
     * Bookmark rows are cleared before a blank Word document opens, because the old rows refer to
     * marks in the previous document.
     */
    private void openDoc() {
        this.clearEntryEntitydoc();
        WebOffice webOffice = (WebOffice)this.getControl("webofficeap");
        webOffice.openNew(WebOfficeFileType.word);
    }

    /**
     * getDataEntity(true) gives the full data entity, including the entry rows. Clearing the
     * collection directly does not refresh the client, so the grid is redrawn explicitly.
     */
    private void clearEntryEntitydoc() {
        DynamicObjectCollection entryEntityDoc = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentitydoc");
        entryEntityDoc.clear();
        this.getView().updateView("entryentitydoc");
    }

    /**
     * A blank billname stops the save with an error. Otherwise revision tracking is switched to
     * edit mode under the current user's name, and then the document is saved under billname.
     */
    private void saveDoc() {
        String name = this.getModel().getDataEntity().getString("billname");
        if (StringUtils.isBlank(name)) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空","TendertemplateDesignPlugIn_3","scm-bid-formplugin"));
        } else {
            WebOffice webOffice = (WebOffice)this.getControl("webofficeap");
            String userName = RequestContext.get().getUserName();
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
            webOffice.save(name);
        }
    }

    /**
     * Handles two uploads: a file chosen with the upload button and a document saved from the
     * WebOffice control. It relies on the id that afterCreateNewData placed in the model.
     */
    public void afterUpload(UploadEvent evt) {
        Long id = Long.parseLong(this.getModel().getValue("id").toString());
        DynamicObject conTemplate = BusinessDataServiceHelper.loadSingle(id, this.getAppId() + "_tendertemplate");
        ORM orm = ORM.create();
        QFilter[] filter = new QFilter[]{
                new QFilter("FInterID", "=", id.toString()),
                new QFilter("FBillType", "=", this.getAppId() + "_tendertemplate"),
                new QFilter("FATTACHMENTPANEL", "=", "attachmentpanelap")};
        DynamicObjectCollection attachmentColl = orm.getByFilter("bos_attachment", filter,"FAttachmentPanel,FNUMBER ASC");
        String docurl = conTemplate.getString("currentdocurl");
        String docname = conTemplate.getString("currentdocname");
        String name = conTemplate.get("name").toString();
        Object[] urls = evt.getUrls();
        if (null != urls && urls.length != 0) {
            // In both branches the stored URL is dropped. The template name is passed as the
            // document name only when an attachment already exists, and null is passed otherwise.
            if (attachmentColl.size() == 0) {
                docname = null;
                docurl = null;
            } else {
                docurl = null;
                docname = null;
                docname = name;
            }
            Map<String, String> urlMap = WebOfficeUtil.handleFileUrl(urls, docurl, docname, name);
            String filePath = urlMap.get("filePath");
            String fileName = urlMap.get("fileName");
            String url = urlMap.get("url");
            Map filePathDataMap = new HashMap<>();
            filePathDataMap.put("appId", this.getAppId());
            filePathDataMap.put("formId", this.getView().getFormShowParameter().getFormId());
            filePathDataMap.put("pkId", id);
            // The temporary upload returns the final file name, URL and size, and these replace
            // the values from handleFileUrl. A missing FATTACHMENTSIZE value makes the parse below
            // throw.
            Map<String, String> uploaDataMap = WebOfficeUtil.uploadTempFile(url, docurl, filePath, fileName, 0, filePathDataMap);
            fileName = uploaDataMap.get("fileName");
            url = uploaDataMap.get("url");
            Long fileSize = Long.parseLong(uploaDataMap.get("FATTACHMENTSIZE"));
            String key = evt.getCallbackKey();
            // An uploaded file replaces the document on screen, so the bookmark rows of the
            // previous document are cleared. Nothing is saved to the template in this branch.
            if ("btn_upload".equals(key)) {
                WebOffice webOffice = (WebOffice)this.getControl("webofficeap");
                WebOfficeUtil.openWebOfficeFile(webOffice, url, fileName);
                this.clearEntryEntitydoc();
            } else if ("webofficeap".equals(key)) {
                DynamicObjectCollection bookMarks = this.getModel().getEntryEntity("entryentitydoc");
                conTemplate.set("currentdocurl", url);
                conTemplate.set("currentdocname", fileName);
                // The existing attachment id is passed in, and the id that uploadDoc returns is
                // stored back on the template.
                Long conTempDocFileId = conTemplate.getLong("contempdocfileid");

                try {
                    conTempDocFileId = WebOfficeUtil.uploadDoc(this.getAppId(), id, conTempDocFileId, fileName, fileSize, url, false, "attachmentpanelap", 1);
                } catch (IOException e) {
                    // On failure the template's changes stay only in memory and are not saved; the
                    // user sees a save-failed notification.
                    log.info(e.getMessage());
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败","TendertemplateDesignPlugIn_6","scm-bid-formplugin"));
                    return;
                }

                conTemplate.set("contempdocfileid", conTempDocFileId);
                // Saved variable entries are replaced entirely by the current bookmark grid rows,
                // numbered in grid order from 1. For example, three rows get seq 1, 2 and 3, and
                // an empty grid clears all entries.
                DynamicObjectCollection list = conTemplate.getDynamicObjectCollection("variableentry");
                list.clear();
                int index = 1;

                for (DynamicObject mark : bookMarks) {
                    DynamicObject obj = new DynamicObject(list.getDynamicObjectType());
                    obj.set("variablename", mark.get("docname"));
                    obj.set("variablekey", mark.get("dockey"));
                    obj.set("variablevalue", mark.get("docvalue"));
                    obj.set("variablemap", mark.get("docvariable"));
                    obj.set("seq", index++);
                    list.add(obj);
                }

                SaveServiceHelper.save(conTemplate.getDynamicObjectType(), new Object[]{conTemplate});
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","TendertemplateDesignPlugIn_5","scm-bid-formplugin"));
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传文档","TendertemplateDesignPlugIn_4","scm-bid-formplugin"));
        }
    }

    /**
     * These data-listener callbacks are required by WebOfficeDataListener and do nothing, so
     * bookmark, checkbox, revision and open-status results from the control are ignored.
     */
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {
    }

    public void onGetAllBookmarks(WebOfficeBookmarkEvent event) {
    }

    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {
    }

    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {
    }

    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {
    }

    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {
    }

    public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {
    }
}
