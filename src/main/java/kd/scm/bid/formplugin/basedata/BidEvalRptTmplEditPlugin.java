/*
 * Edits an evaluation report template: records opened for editing are switched to view mode when
 * enabled, and save or save-and-new is cancelled for names containing '=', '%' or '+'. Two toolbar
 * items open modal pickers, and closedCallBack turns what they return into entrymap rows or into
 * fieldmapentry rows under the current entrymap row. The edit-document button checks that every
 * saved entry key and field key still exists in the bidevaluation metadata before opening the
 * designer URL. Removing an attachment whose URL contains "weboffice_" clears the document fields
 * and variable rows, then saves the record at once.
 */
package kd.scm.bid.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 评标报告模板表单插件
 */
@SuppressWarnings({"unused"})
public class BidEvalRptTmplEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {

    public static final String ADDFIELDMAP = "addfieldmap";
    public static final String ADVCONTOOLENTRYMAP = "advcontoolentrymap";
    public static final String ADVCONTOOLFIELDMAP = "advcontoolfieldmap";

    public static final String BAR_SELECTENTRY = "bar_selectentry";
    public static final String BAR_SELECTFIELD = "bar_selectfield";

    public static final String ENTRYMAP = "entrymap";
    public static final String FIELDMAPENTRY = "fieldmapentry";


    // Marker substring that remove() looks for in an attachment URL before clearing the document
    // fields; other attachments are removed without touching the record.
    protected static final String WEBOFFICE = "weboffice_";
    protected static final String URL = "url";
    protected static final String APPID = "appId";

    // 合同模板附件
    public static final String CONTEMP_ATTACHMENTPANEL = "attachmentpanelap";
    // tab面版
    protected static final String TBMAIN = "tbmain";
    // 编辑文档按钮
    protected static final String BAR_EDITDOC = "bar_editdoc";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only the EDIT status is checked, so new and view opens pass through unchanged; changing
        // the status here, before the form opens, decides the mode it opens in.
        BillShowParameter formShowParameter = (BillShowParameter) e.getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if (OperationStatus.EDIT.equals(operationStatus)) {
            Object id = formShowParameter.getPkId();
            QFilter qFilter = new QFilter("id", "=", id);
            String selectFields = "id,enable";
            String entityId = formShowParameter.getFormConfig().getEntityTypeId();
            // Reads only id and enable for the record being opened, from the entity type in the
            // form config.
            DynamicObject BidEvalRptTmplInfo = QueryServiceHelper.queryOne(entityId, selectFields, qFilter.toArray());
            // 启用的模板不能编辑
            boolean enable = BidEvalRptTmplInfo.getBoolean("enable");
            if (enable) {
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both toolbars is what routes bar_selectentry and bar_selectfield clicks to
        // itemClick.
        addItemClickListeners(new String[]{ADVCONTOOLENTRYMAP, ADVCONTOOLFIELDMAP});
        addClickListeners(new String[]{BAR_EDITDOC});
        // The panel key is the same value as CONTEMP_ATTACHMENTPANEL; adding this plugin as its
        // upload listener is what makes remove() run when an attachment is deleted.
        AttachmentPanel attachmentpanel = this.getControl("attachmentpanelap");
        attachmentpanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stores the data entity type name on each new record; the list plugin filters templates
        // by this entitytypeid field.
        this.getModel().setValue("entitytypeid", this.getModel().getDataEntityType().getName());
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), BAR_EDITDOC)) {
            showDocEdit();
        }
    }

    /**
     * 校验分录及字段后打开报告模板设计页面
     */
    private void showDocEdit() {
        // The designer receives the template id, so it only opens for a record that has been saved
        // (id not null or 0) and has no unsaved changes; both cases show the same "save first"
        // tip.
        Long id = (Long) this.getModel().getValue("id");
        // 应用标识
        String appId = this.getModel().getDataEntityType().getAppId();
        if (null == id || 0 == id) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先保存模板数据", "BidEvalRptTmplEditPlugin_1", "scm-bid-formplugin", new Object[0]));
            return;
        }

        boolean dataChange = this.getModel().getDataChanged();
        if (dataChange) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先保存模板数据", "BidEvalRptTmplEditPlugin_1", "scm-bid-formplugin", new Object[0]));
            return;
        }

        // 如果分录的分录项不存在，提示
        String bidevaluationEntityName = FormTypeConstants.getFormConstant("bidevaluation", getClass());
        MainEntityType bidevaluationEntityMetadata =
                EntityMetadataCache.getDataEntityType(bidevaluationEntityName);
        Map<String, EntityType> bidevaluationEntrys = bidevaluationEntityMetadata.getAllEntities();
        DynamicObjectCollection entryMapCol = getModel().getEntryEntity("entrymap");
        // Each entrymap row must name an entity of the bidevaluation metadata or the special key
        // bidevalscoredetail; the first failing row or field shows a tip and returns, so no URL is
        // opened.
        for (DynamicObject entryMap : entryMapCol) {
            String entryKey = entryMap.getString("entrykey");
            if (!bidevaluationEntrys.containsKey(entryKey) && !entryKey.equals("bidevalscoredetail")) {
                String msg = String
                        .format(ResManager.loadKDString("评标中已不存在分录标识：%s", "BidEvalRptTmplEditPlugin_2", "scm-bid-formplugin", new Object[0]),
                                entryKey);
                this.getView().showTipNotification(msg);
                return;
            }
            Map<String, IDataEntityProperty> entryFields = null;
            // 子报告的分录项单独处理
            if (entryKey.equals("bidevalscoredetail")) {
                String bidevalscoredetailEntityKey =
                        FormTypeConstants.getFormConstant("bidevalscoredetail", getClass());
                MainEntityType entityMetadata2 =
                        EntityMetadataCache.getDataEntityType(bidevalscoredetailEntityKey);
                entryFields = entityMetadata2.getFields();
            } else {
                EntityType entityType = bidevaluationEntrys.get(entryKey);
                entryFields = entityType.getFields();
            }

            DynamicObjectCollection fieldMapCol = entryMap.getDynamicObjectCollection("fieldmapentry");
            for (DynamicObject fieldMap : fieldMapCol) {
                String fieldKey = fieldMap.getString("fieldkey");
                // For example, a row with entry key "A" whose field row holds "B", which is not
                // among A's fields, produces a message naming both "A" and "B".
                if (!entryFields.containsKey(fieldKey)) {
                    String msg = String.format(ResManager.loadKDString("分录'%1$s'中不存在字段'%2$s',请重新选择字段",
                            "BidEvalRptTmplEditPlugin_3", "scm-bid-formplugin", new Object[0]), entryKey, fieldKey);
                    this.getView().showTipNotification(msg);
                    return;
                }
            }
        }

        // 单据标识
        String tmplDesignEntityKey = FormTypeConstants.getFormConstant("bidevalrpttmpldesign", getClass());
        // 业务组件中自定义参数
        HashMap<String, Object> customParams = new HashMap<>();
        // These custom params travel inside the built URL, so the designer can load the template
        // by id under the right app.
        customParams.put("id", id); // 模板Id
        customParams.put(APPID, appId); // 应用标识
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(tmplDesignEntityKey);
        webOfficeBrowserParam.setParams(customParams);
        // 隐藏地址栏
        webOfficeBrowserParam.setHideAddressBar(true);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        // 打开业务组件
        this.getView().openUrl(url);
    }

    // Only the first URL of the event is inspected; if it is not a Map, filePath stays empty and
    // the record is left as it is.
    @Override
    public void remove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (null != urls && urls.length != 0) {
            Object urlData = urls[0];
            String filePath = "";
            if (urlData instanceof Map) {
                filePath = ((Map) urlData).get(URL).toString();
            }
    
            // 清空合同模板变量关联字段
            if (kd.bos.util.StringUtils.isNotEmpty(filePath) && filePath.contains(WEBOFFICE)) {
                DynamicObject conTemp = this.getModel().getDataEntity();
                conTemp.set("contempdocfileid", null);
                conTemp.set("currentdocurl", null);
                conTemp.set("currentdocname", null);
                // 删除变量实体表数据
                DynamicObjectCollection list = conTemp.getDynamicObjectCollection("variableentry");
                list.clear();
                // Persists the whole current data entity right away, not only the cleared fields,
                // without going through the form's save operation.
                SaveServiceHelper.save(conTemp.getDynamicObjectType(), new Object[] {conTemp});
    
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BAR_SELECTENTRY.equals(evt.getItemKey())) {
            selectEntrys();
        }
        if (BAR_SELECTFIELD.equals(evt.getItemKey())) {
            selectEntryFields();
        }
    }

    // Needs a selected entrymap row and sends the field keys already in that row's fieldmapentry,
    // as a JSON array, so the picker can leave them out.
    protected void selectEntryFields() {
        String bidEvaluationEntityKey = FormTypeConstants.getFormConstant("bidevaluation", getClass());
        String f7FormKey = FormTypeConstants.getFormConstant("entityentryfieldf7", getClass());
        int entryMapRowIndex = getModel().getEntryCurrentRowIndex(ENTRYMAP);
        if (entryMapRowIndex < 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择分录标识", "BidEvalRptTmplEditPlugin_0", "scm-bid-formplugin", new Object[0]));
            return;
        }
        String entryKey = (String) getModel().getValue("entrykey", entryMapRowIndex);

        DynamicObjectCollection fieldmapentrys = getView().getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYMAP)
                .get(entryMapRowIndex).getDynamicObjectCollection(FIELDMAPENTRY);
        Set<String> fieldExistSet = new HashSet<>();
        if (fieldmapentrys != null && fieldmapentrys.size() > 0) {
            for (DynamicObject f : fieldmapentrys) {
                String fieldkey = f.getString("fieldkey");
                fieldExistSet.add(fieldkey);
            }
        }


        Map<String, Object> params = new HashMap<>();
        params.put("entityKey", bidEvaluationEntityKey);
        params.put("entryKey", entryKey);
        // 如果选了一个分录，当前表已经存在的字段，作为参数传入字段过滤，避免生成重复字段。
        if (fieldExistSet.size() > 0) {
            String toJSONString = JSON.toJSONString(fieldExistSet);
            params.put("entryFieldExist", toJSONString);
        } else {
            // With no existing fields the literal string "null" is sent, not a Java null.
            params.put("entryFieldExist", "null");
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(f7FormKey);
        formShowParameter.setCustomParams(params);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectEntryFieldsCallBack"));
        getView().showForm(formShowParameter);
    }

    // No list of existing entry keys is sent to this picker; duplicates are dropped in
    // closedCallBack instead.
    protected void selectEntrys() {
        String bidEvaluationEntityKey = FormTypeConstants.getFormConstant("bidevaluation", getClass());
        String f7FormKey = FormTypeConstants.getFormConstant("entityentrymultif7", getClass());
        Map<String, Object> params = new HashMap<>();
        params.put("entityKey", bidEvaluationEntityKey);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(f7FormKey);
        formShowParameter.setCustomParams(params);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectEntrysCallBack"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate operate = (FormOperate) event.getSource();
        String key = operate.getOperateKey();
        if (key.equals("saveandnew") || key.equals("save")) {
            // 评标模板设置名称时，不能包含字符: '=', '%', '+'
            String name = getModel().getValue("name").toString();
            // Only save and saveandnew are checked; setCancel stops the operation after the tip,
            // so the record is not saved.
            if (name.contains("=") || name.contains("%") || name.contains("+")) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "评标报告模板名称暂不支持特殊符号：\'=\',\'%\',\'+\'", "BidTendertemplateEdit_0", "scm-bid-formplugin", new Object[0]));
                event.setCancel(true);
            }
        }
        
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // An empty or null selection is ignored. Keys already present are skipped: with rows A and
        // B and a selection of A and C, only C gets a new row.
        if ("selectEntrysCallBack".equals(actionId)) {
            List<DynamicObject> selectDatas = (List<DynamicObject>) closedCallBackEvent.getReturnData();
            if (selectDatas == null || selectDatas.size() == 0) {
                return;
            }
            List<String> currEntryKeyList = getCurrEntryKeyList();
            for (DynamicObject selectData : selectDatas) {
                String selectEntryKey = selectData.getString("entrykey");
                String selectEntryName = selectData.getString("entryname");
                if (!currEntryKeyList.contains(selectEntryKey)) {
                    int row = getModel().createNewEntryRow(ENTRYMAP);
                    getModel().setValue("entrykey", selectEntryKey, row);
                    getModel().setValue("entryname", selectEntryName, row);
                }
            }
            return;
        }

        // Rows are added under whichever entrymap row is current when the picker closes.
        // Duplicates are not checked here; the exclusion list was sent in selectEntryFields.
        if ("selectEntryFieldsCallBack".equals(actionId)) {
            List<DynamicObject> selectDatas = (List<DynamicObject>) closedCallBackEvent.getReturnData();
            if (selectDatas != null) {
                int entryMapRowIndex = getModel().getEntryCurrentRowIndex(ENTRYMAP);
                DynamicObject entryMap = getModel().getEntryRowEntity("entrymap", entryMapRowIndex);
                DynamicObjectCollection fieldmapentryCol = entryMap.getDynamicObjectCollection(FIELDMAPENTRY);
                for (DynamicObject selectData : selectDatas) {
                    // webofficecolname starts as the field name, so each column gets a default
                    // caption.
                    DynamicObject fieldMapRow = fieldmapentryCol.addNew();
                    fieldMapRow.set("fieldkey", selectData.get("fieldkey"));
                    fieldMapRow.set("fieldname", selectData.get("fieldname"));
                    fieldMapRow.set("webofficecolname", selectData.get("fieldname"));
                }
                // The rows are added on the entity collection directly rather than through
                // setValue, so the grid is refreshed explicitly.
                getView().updateView(FIELDMAPENTRY);
            }
            return;
        }
    }


    // Returns the distinct non-empty entry keys of entrymap in row order; blank rows are left out,
    // so they never block a selection.
    private List<String> getCurrEntryKeyList() {
        List<String> list = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("entrymap");
        for (DynamicObject entry : entries) {
            String entryKey = entry.getString("entrykey");
            if (!kd.bos.util.StringUtils.isEmpty(entryKey) && !list.contains(entryKey)) {
                list.add(entryKey);
            }
        }
        return list;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

}
