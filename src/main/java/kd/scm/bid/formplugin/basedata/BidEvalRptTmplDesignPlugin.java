/*
 * Backs a report-template design form whose main area is an embedded WebOffice Word editor, keyed
 * by the template id passed in as the "id" show parameter. On new data it loads that template and
 * fills a grid of insertable variables: bid-evaluation fields, the template's own entry maps, then
 * project fields. If an attachment exists, it rebuilds the bookmark grid and opens the stored
 * document. Clicking a variable's operation link adds a bookmark or table to the document and a
 * row to the bookmark grid. Saving the document comes back through afterUpload, which uploads the
 * file, records the attachment and writes the bookmark grid into the template's variableentry
 * rows.
 */
package kd.scm.bid.formplugin.basedata;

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
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.util.WebOfficeUtil;

/**
 * 报告模板上传
 */
public class BidEvalRptTmplDesignPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener, WebOfficeDataListener {

    /**
     * java.util.logging logger, used only at info level for the encoding and upload failures
     * caught below.
     */
    private static final Logger log = Logger.getLogger(BidEvalRptTmplDesignPlugin.class.getName());

    // 表格实体标识
    public static final String ENTRYENTITYDOC = "entryentitydoc";

    // ------书签命令------
    // 变量
    public static final String DOCVARIABLE = "docvariable";

    // 书签KEY
    public static final String DOCKEY = "dockey";

    // 书签值
    public static final String DOCVALUE = "docvalue";

    // 删除
    public static final String DOCDEL = "docdel";

    // 定位
    public static final String DOCLOCATION = "doclocation";

    // ------Grid字段------
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Field-key column of the variable grid; project fields carry the prefix "project_field_"
     * here.
     */
    public static final String KEY = "key";
    /**
     * Hyperlink column of the variable grid; hyperLinkClick sends a click on it to insertVariable
     * for that row.
     */
    public static final String OPERATION = "operation";
    // ------操作------
    public static final String EDIT_OPERATION = "edit_operation";


    public static final String EDIT_BOOKMARK = "edit_bookmark";
    public static final String ENTITY_EDIT = "entity_edit";

    // ------字符串------

    public static final String UTF8 = "utf-8";

    /**
     * Also used as the upload callback key that afterUpload compares against.
     */
    public static final String BTN_UPLOAD = "btn_upload";
    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_OPENNEWDOC = "btn_opennewdoc";
    /**
     * Name of the show parameter read by getAppId; the same key is reused in the path data for
     * temporary uploads.
     */
    protected static final String APPID = "appId";

    /**
     * Casts the custom parameter directly, so when present it must be a String.
     */
    protected String getAppId() {
        return (String) getView().getFormShowParameter().getCustomParam(APPID);
    }

    // 初始化表单
    @Override
    public void afterCreateNewData(EventObject e) {

        // The show parameter must carry "id"; calling toString on a missing value throws
        // NullPointerException, and a non-numeric value makes parseLong throw.
        FormShowParameter param = getView().getFormShowParameter();
        String tmplEntityKey = FormTypeConstants.getFormConstant("bidevalrpttmpl", this.getClass());
        Long id = Long.parseLong(param.getCustomParam("id").toString());
        DynamicObject templateInfo = BusinessDataServiceHelper.loadSingle(id,
                FormTypeConstants.getFormConstant("bidevalrpttmpl", this.getClass()));
        // Looks up bos_attachment rows for this template in the attachmentpanelap panel, ordered
        // by panel then number, so row 0 has the lowest number.
        ORM orm = ORM.create();
        QFilter[] filter = new QFilter[] {new QFilter("FInterID", "=", id.toString()),
                new QFilter("FBillType", "=", tmplEntityKey),
                new QFilter("FATTACHMENTPANEL", "=", "attachmentpanelap")};
        DynamicObjectCollection attachmentColl =
                orm.getByFilter("bos_attachment", filter, "FAttachmentPanel,FNUMBER ASC");

        String fileUrl = templateInfo.getString("currentdocurl");
        String name = templateInfo.getString("name");
        // The id is stored on the model because getTmpEntryMap and afterUpload read it back from
        // there rather than from the show parameter.
        getModel().setValue("id", id);
        getModel().setValue("billname", name);
        // The variable grid is filled whether or not a document exists.
        initVariableGrid(templateInfo);
        String docUrl = fileUrl;
        // With an attachment, the name becomes the part of the first attachment's file name before
        // the first dot, e.g. "report.final.docx" gives "report". Only then are the saved
        // bookmarks reloaded.
        if (attachmentColl.size() > 0) {
            String[] names = attachmentColl.get(0).getString("FAttachmentName").split("\\.");
            name = names[0];
            // 初始表单-编辑
            initDocGrid(id);
        }
        // The document is opened only when a stored URL, a non-blank name and at least one
        // attachment are all present.
        if (StringUtils.isNotBlank(docUrl) && StringUtils.isNotBlank(name) && attachmentColl.size() != 0) {

            docUrl = UrlService.getAttachmentFullUrl(docUrl);
            // An empty full URL ends initialisation without opening anything.
            if (StringUtils.isEmpty(docUrl)) {
                return;
            }
            String encode = "";
            try {
                encode = URLEncoder.encode(name, UTF8);
            } catch (UnsupportedEncodingException ex) {
                // On encoding failure the exception message is only logged and processing
                // continues.
                log.info(ex.getMessage());
            }
            // Every occurrence of the raw name in the URL is replaced by its UTF-8 URL-encoded
            // form, e.g. "my report" becomes "my+report".
            docUrl = docUrl.replace(name, encode);
            WebOffice webOffice = getControl("webofficeap");
            webOffice.open(docUrl);
        }
    }


    /**
     * 初始化表格
     *
     * @param id
     */
    protected void initDocGrid(Object id) {
        // Reloads the template from storage by id instead of reusing the object loaded by the
        // caller.
        String tmplEntityKey = FormTypeConstants.getFormConstant("bidevalrpttmpl", this.getClass());
        DynamicObject contemplate =
                BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), tmplEntityKey);
        DynamicObjectCollection list = contemplate.getDynamicObjectCollection("variableentry");
        if (null != list && !list.isEmpty()) {
            // All rows are created up front, one per variableentry row; a row whose variablename
            // is null is left with empty cells.
            getModel().batchCreateNewEntryRow(ENTRYENTITYDOC, list.size());
            for (int i = 0; i < list.size(); i++) {
                DynamicObject obj = list.get(i);
                String name = obj.getString("variablename");
                if (name != null) {
                    String markkey = obj.getString("variablekey");
                    String markvalue = obj.getString("variablevalue");
                    String varaible = obj.getString("variablemap");
                    getModel().setValue("docname", name, i);
                    getModel().setValue(DOCVARIABLE, varaible, i);
                    getModel().setValue(DOCKEY, markkey, i);
                    getModel().setValue(DOCVALUE, markvalue, i);
                    // These link texts make the delete and locate columns clickable;
                    // hyperLinkClick dispatches on their column keys.
                    getModel().setValue(DOCDEL, ResManager.loadKDString("删除书签", "BidEvalRptTmplDesignPlugin_0", "scm-bid-formplugin", new Object[0]), i);
                    getModel().setValue(DOCLOCATION, ResManager.loadKDString("定位书签", "BidEvalRptTmplDesignPlugin_1", "scm-bid-formplugin", new Object[0]), i);
                }
            }
        }
    }

    /**
     * Fills the variable grid in three consecutive blocks: bid-evaluation fields, the template's
     * entry maps, then project fields. A single counter i carries on across all three so each
     * block follows the previous one.
     */
    protected void initVariableGrid(DynamicObject templateInfo) {
        String projectEntityName = FormTypeConstants.getFormConstant("project", this.getClass());
        String bidevaluationEntityName =
                FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
        MainEntityType bidevaluationMainEntity = EntityMetadataCache.getDataEntityType(bidevaluationEntityName);
        Map<String, IDataEntityProperty> bidevaluationFieldsMap = bidevaluationMainEntity.getFields();
        getModel().batchCreateNewEntryRow(ENTRYENTITY, bidevaluationFieldsMap.size());
        int i = 0;
        for (Map.Entry<String, IDataEntityProperty> entry : bidevaluationFieldsMap.entrySet()) {
            // The bidproject field of the bid evaluation is not offered as a variable.
            if ("bidproject".equals(entry.getKey())) {
                continue;
            }
            String name = entry.getValue().getDisplayName().getLocaleValue();
            getModel().setValue("name", name, i);
            getModel().setValue(KEY, entry.getKey(), i);
            getModel().setValue(OPERATION,
                    ResManager.loadKDString("选择字段", "BidEvalRptTmplDesignPlugin_2", "scm-bid-formplugin", new Object[0]), i);
            i++;
        }

        // Entry-map rows are the keys that getTmpEntryMap later recognises, so inserting one of
        // them produces a table instead of a text bookmark.
        DynamicObjectCollection entryMapCol = templateInfo.getDynamicObjectCollection("entrymap");
        if (entryMapCol != null && entryMapCol.size() != 0) {
            // Extra rows are appended for the entry maps before they are filled from index i
            // onward.
            getModel().batchCreateNewEntryRow(ENTRYENTITY, entryMapCol.size());
            for (DynamicObject entryMap : entryMapCol) {

                String entryKey = entryMap.getString("entrykey");
                String entryName = entryMap.getString("entryname");

                getModel().setValue("name", entryName, i);
                getModel().setValue(KEY, entryKey, i);
                getModel().setValue(OPERATION,
                        ResManager.loadKDString("选择字段", "BidEvalRptTmplDesignPlugin_2", "scm-bid-formplugin", new Object[0]), i);
                i++;
            }

        }

        // Project field keys get the "project_field_" prefix, so a project field called "name"
        // becomes "project_field_name" and stays distinct from a bid-evaluation key of the same
        // name.
        MainEntityType projectMainEntity = EntityMetadataCache.getDataEntityType(projectEntityName);
        Map<String, IDataEntityProperty> projectFieldsMap = projectMainEntity.getFields();
        getModel().batchCreateNewEntryRow(ENTRYENTITY, projectFieldsMap.size());
        for (Map.Entry<String, IDataEntityProperty> entry : projectFieldsMap.entrySet()) {
            String name = entry.getValue().getDisplayName().getLocaleValue();
            // Display names are built from the localised "_%s" pattern with the field's display
            // name substituted.
            getModel().setValue("name",
                    String.format(ResManager.loadKDString("招标立项_%s", "BidEvalRptTmplDesignPlugin_6", "scm-bid-formplugin", new Object[0]), name), i);
            getModel().setValue(KEY, "project_field_" + entry.getKey(), i);
            getModel().setValue(OPERATION,
                    ResManager.loadKDString("选择字段", "BidEvalRptTmplDesignPlugin_2", "scm-bid-formplugin", new Object[0]), i);
            i++;
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Clicks on any column other than the three handled below are ignored.
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        switch (fieldName) {
            case OPERATION:
                insertVariable(rowIndex);
                break;
            case DOCDEL:
                deleteMark(rowIndex);
                break;
            case DOCLOCATION:
                locateMark(rowIndex);
                break;
        }
    }

    /**
     * Scrolls the editor to the bookmark whose key is stored in the given bookmark-grid row.
     */
    protected void locateMark(int rowIndex) {
        String markKey = (String) getModel().getValue(DOCKEY, rowIndex);
        WebOffice webOffice = getControl("webofficeap");
        webOffice.locateMark(markKey);
    }

    /**
     * Reads the key from the row before deleting it, removes the bookmark from the document, then
     * drops the grid row; reversing the order would lose the key.
     */
    protected void deleteMark(int rowIndex) {
        String markKey = (String) getModel().getValue(DOCKEY, rowIndex);
        WebOffice webOffice = getControl("webofficeap");
        webOffice.deleteMarks(Collections.singletonList(markKey));
        getModel().deleteEntryRow(ENTRYENTITYDOC, rowIndex);
    }


    /**
     * Takes the name and key from the clicked variable-grid row and adds a bookmark row at the top
     * of the bookmark grid.
     */
    protected void insertVariable(int rowIndex) {
        String name = (String) getModel().getValue("name", rowIndex);
        String key = (String) getModel().getValue(KEY, rowIndex);
        // Index 0 puts the newest bookmark first, and that order becomes the saved seq order in
        // afterUpload.
        int row = getModel().insertEntryRow(ENTRYENTITYDOC, 0);
        // Appending the current millisecond time keeps keys distinct when one variable is inserted
        // more than once, e.g. "amount" becomes "amount_12345".
        String markKey = key + "_" + System.currentTimeMillis();
        // The visible placeholder text is the variable name wrapped in 【】 brackets.
        String markValue = "【" + name + "】";
        getModel().setValue("docname", name, row);
        getModel().setValue(DOCVARIABLE, key, row);
        getModel().setValue(DOCKEY, markKey, row);
        getModel().setValue(DOCVALUE, markValue, row);
        getModel().setValue(DOCDEL, ResManager.loadKDString("删除书签", "BidEvalRptTmplDesignPlugin_0", "scm-bid-formplugin", new Object[0]), row);
        getModel().setValue(DOCLOCATION, ResManager.loadKDString("定位书签", "BidEvalRptTmplDesignPlugin_1", "scm-bid-formplugin", new Object[0]), row);

        WebOffice webOffice = getControl("webofficeap");
        DynamicObject entryMap = getTmpEntryMap(key);
        // Keys that match no entry map become plain text bookmarks; keys that match one become a
        // table.
        if (entryMap == null) {// 基础字段
            webOffice.addMarks(new WebOfficeMark(markKey, markValue));
        } else {
            DynamicObjectCollection fieldMapCol = entryMap.getDynamicObjectCollection("fieldmapentry");
            // The table has a single header row holding the entry map's fieldmapentry field names
            // in their stored order.
            String colNames[] = new String[fieldMapCol.size()];
            for (int i = 0; i < fieldMapCol.size(); i++) {
                DynamicObject fieldMap = fieldMapCol.get(i);
                String fieldKey = fieldMap.getString("fieldkey");
                String fieldName = fieldMap.getString("fieldname");
                colNames[i] = fieldName;
            }

            String[][] tableDatas = new String[][] {colNames};

            webOffice.addTable(markKey, tableDatas);
        }
    }

    /**
     * Reloads the template by the id on the model on every call and searches its entrymap rows in
     * a linear pass. Returns null when no entrykey equals the given key.
     */
    protected DynamicObject getTmpEntryMap(String key) {
        Object tempId = getModel().getValue("id");
        DynamicObject templateInfo =
                BusinessDataServiceHelper.loadSingle(tempId,
                        FormTypeConstants.getFormConstant("bidevalrpttmpl", this.getClass()));
        DynamicObjectCollection entryMapCol = templateInfo.getDynamicObjectCollection("entrymap");
        for (DynamicObject entryMap : entryMapCol) {
            String entryKey = entryMap.getString("entrykey");
            if (entryKey.equals(key)) {
                return entryMap;
            }
        }
        return null;
    }



    /**
     * Registers this plugin for clicks, for uploads from both the upload button and the WebOffice
     * control, and for hyperlink clicks in both grids. afterUpload tells the two upload sources
     * apart by callback key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE, BTN_UPLOAD, BTN_OPENNEWDOC);
        Button uploadButton = getControl(BTN_UPLOAD);
        uploadButton.addUploadListener(this);

        EntryGrid grid = getControl(ENTRYENTITY);
        grid.addHyperClickListener(this);
        EntryGrid markGrid = getControl(ENTRYENTITYDOC);
        markGrid.addHyperClickListener(this);
        WebOffice webOffice = getControl("webofficeap");
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    /**
     * The upload button is not handled here; its result arrives through afterUpload.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case BTN_SAVE:
                saveDoc();
                break;
            case BTN_OPENNEWDOC:
                openDoc();
                break;
            default:
                break;
        }

    }

    /**
     * Clears the bookmark grid first so no rows remain that point at bookmarks of the previous
     * document, then opens a blank Word document.
     */
    protected void openDoc() {
        clearEntryEntitydoc();
        WebOffice webOffice = getControl("webofficeap");
        webOffice.openNew(WebOfficeFileType.word);

    }

    /**
     * Clears the collection on the data entity directly, so updateView is needed to refresh the
     * grid on screen.
     */
    protected void clearEntryEntitydoc() {
        DynamicObjectCollection entryEntityDoc =
                getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITYDOC);
        entryEntityDoc.clear();
        getView().updateView(ENTRYENTITYDOC);
    }

    /**
     * Refuses to save without a billname, which becomes the saved file name. Revision tracking is
     * switched to edit mode under the current user's name before saving.
     */
    protected void saveDoc() {
        String name = getModel().getDataEntity().getString("billname");
        if (StringUtils.isBlank(name)) {
            getView().showErrorNotification(ResManager.loadKDString("文件名不能为空", "BidEvalRptTmplDesignPlugin_3", "scm-bid-formplugin", new Object[0]));
            return;
        }
        WebOffice webOffice = getControl("webofficeap");
        String userName = RequestContext.get().getUserName();
        webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
        webOffice.save(name);
    }

    /**
     * Handles both upload sources. For btn_upload it opens the uploaded file and clears bookmarks.
     * For webofficeap it stores the file, the attachment and the bookmarks on the template and
     * saves it. An empty URL array only shows an error.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String tmplEntityKey = FormTypeConstants.getFormConstant("bidevalrpttmpl", this.getClass());
        Long id = Long.parseLong(getModel().getValue("id").toString());
        DynamicObject conTemplate =
                BusinessDataServiceHelper.loadSingle(id, tmplEntityKey);
        // Repeats the attachment query used at form creation to find whether the template already
        // has a document.
        ORM orm = ORM.create();
        QFilter[] filter = new QFilter[] {new QFilter("FInterID", "=", id.toString()),
                new QFilter("FBillType", "=", tmplEntityKey),
                new QFilter("FATTACHMENTPANEL", "=", "attachmentpanelap")};
        DynamicObjectCollection attachmentColl =
                orm.getByFilter("bos_attachment", filter, "FAttachmentPanel,FNUMBER ASC");

        String docurl = conTemplate.getString("currentdocurl");
        String docname = conTemplate.getString("currentdocname");
        String name = conTemplate.get("name").toString();
        Object[] urls = evt.getUrls();
        if (null != urls && urls.length != 0) {
            // Without an attachment both the URL and the name passed on are null. With one, only
            // the name is passed on and it is set to the template name.
            if (attachmentColl.size() == 0) {
                // 文件信息
                docname = null;
                docurl = null;

            } else {
                docurl = null;
                docname = null;
                docname = name;
            }
            // Only the filePath, fileName and url entries of the returned map are read.
            Map<String, String> urlMap = WebOfficeUtil.handleFileUrl(urls, docurl, docname, name);
            String filePath = urlMap.get("filePath");
            String fileName = urlMap.get("fileName");
            String url = urlMap.get("url");

            // Raw map carrying appId, formId and the template id as pkId, passed along to the
            // temporary upload.
            Map filePathDataMap = new HashMap<>();
            filePathDataMap.put(APPID, getAppId());
            filePathDataMap.put("formId", getView().getFormShowParameter().getFormId());
            filePathDataMap.put("pkId", id);
            Map<String, String> uploaDataMap =
                    WebOfficeUtil.uploadTempFile(url, docurl, filePath, fileName, 0, filePathDataMap);
            fileName = uploaDataMap.get("fileName");
            url = uploaDataMap.get("url");
            // The size comes back as a string under FATTACHMENTSIZE; parseLong throws if it is
            // missing or not numeric.
            Long fileSize = Long.parseLong(uploaDataMap.get("FATTACHMENTSIZE"));
            String key = evt.getCallbackKey();
            if (BTN_UPLOAD.equals(key)) {
                WebOffice webOffice = getControl("webofficeap");
                WebOfficeUtil.openWebOfficeFile(webOffice, url, fileName);
                // A newly uploaded file has none of the grid's bookmarks, so the bookmark grid is
                // emptied.
                clearEntryEntitydoc();
            } else if ("webofficeap".equals(key)) {
                // The bookmark grid is read from the model before the template is changed.
                DynamicObjectCollection bookMarks = getModel().getEntryEntity(ENTRYENTITYDOC);
                // 存储文件信息
                conTemplate.set("currentdocurl", url);
                conTemplate.set("currentdocname", fileName);
                // 报告模板附件信息
                Long conTempDocFileId = conTemplate.getLong("contempdocfileid");
                try {
                    // Any previous attachment id is passed in and the returned id is stored back.
                    // On IOException an error is shown and nothing is saved.
                    conTempDocFileId = WebOfficeUtil.uploadDoc2(getAppId(), id, conTempDocFileId, fileName, fileSize, url,
                            tmplEntityKey, "attachmentpanelap", 1);
                } catch (IOException e) {
                    log.info(e.getMessage());
                    getView().showErrorNotification(ResManager.loadKDString("保存失败", "BidEvalRptTmplDesignPlugin_7", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                conTemplate.set("contempdocfileid", conTempDocFileId);
                // 更新书签
                DynamicObjectCollection list = conTemplate.getDynamicObjectCollection("variableentry");
                // variableentry is fully replaced by the grid's rows, with seq numbered 1, 2, 3 in
                // grid order.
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
                // The template is saved in one call with the new document URL, name, attachment id
                // and bookmarks.
                SaveServiceHelper.save(conTemplate.getDynamicObjectType(), new DynamicObject[] {conTemplate});
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BidEvalRptTmplDesignPlugin_5", "scm-bid-formplugin", new Object[0]));
            }
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请上传文档", "BidEvalRptTmplDesignPlugin_4", "scm-bid-formplugin", new Object[0]));
        }
    }

    /**
     * This and the callbacks below satisfy WebOfficeDataListener and do nothing, so bookmark,
     * checkbox, revision and open-status data sent by the editor is ignored.
     */
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {

    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent event) {

    }

    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {

    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {

    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {
    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {

    }

}
