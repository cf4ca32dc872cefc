/*
 * Edits a bill that maps the fields of one entry of the bid evaluation entity to report columns.
 * Toolbar buttons open modal pickers for an entry or for that entry's fields, and closedCallBack
 * routes each picker's result by its action id. The entrykey model value is the state they share:
 * picking fields requires it, and switching it to another entry deletes all mapping rows. When a
 * parent opens the form with an entryKey parameter, the entry is filled in and its picker hidden,
 * and a successful save returns the saved id to the parent and closes.
 */
package kd.scm.bid.formplugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 投标评估报表-分录字段映射
 */
public class BidEvalRptEntryFieldMapEditPlugin extends AbstractBillPlugIn {
    /**
     * Item key for the button that opens the field picker.
     */
    public static final String BAR_SELECTFIELD = "bar_selectfield";
    public static final String ADVCONTOOLBARAP = "advcontoolbarap";
    /**
     * Entry holding one row per mapped field, filled from the field picker and emptied when the
     * entry changes.
     */
    public static final String FIELDMAPENTRY = "fieldmapentry";
    public static final String BAR_SELECTENTRY = "bar_selectentry";

    @Override
    public void registerListener(EventObject e) {
        // The listeners must be registered on both toolbars, or itemClick never receives button
        // keys from the toolbar left out.
        super.registerListener(e);
        // 工具栏,按钮栏
        addItemClickListeners(new String[]{ADVCONTOOLBARAP, "tbmain"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BAR_SELECTFIELD.equals(evt.getItemKey())) {// 选择分录的字段
            this.selectEntryFields();
        }
        if (BAR_SELECTENTRY.equals(evt.getItemKey())) {// 选择分录
            this.selectEntry();
        }
    }

    /**
     * 选择分录
     */
    protected void selectEntry() {
        // The picker receives the bid evaluation entity key so it can list that entity's entries;
        // its result comes back under "selectEntryCallBack".
        String bidEvaluationEntityKey = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
        String f7FormKey = FormTypeConstants.getFormConstant("entityentryf7", this.getClass());

        Map<String, Object> params = new HashMap<>();
        params.put("entityKey", bidEvaluationEntityKey);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(f7FormKey);
        formShowParameter.setCustomParams(params);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectEntryCallBack"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both values come from the parent's custom parameters and are null when the form is
        // opened without them; the entry name also becomes the default bill name.
        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam("entryKey");
        String entryName = (String) this.getView().getFormShowParameter().getCustomParam("entryName");
        this.getModel().setValue("entrykey", entryKey);
        this.getModel().setValue("entryname", entryName);
        this.getModel().setValue("name", entryName);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);//数据绑定完成后进行
        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam("entryKey");
        // With an entry fixed by the parent, the entry picker and close button are hidden so the
        // user cannot switch entries.
        if (StringUtils.isNotEmpty(entryKey)) {
            // 隐藏选择分录和关闭按钮
            this.getView().setVisible(false, BAR_SELECTENTRY, "bar_close");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        OperationResult operationResult = event.getOperationResult();

        // A missing operation result counts as failure, so nothing after this runs.
        boolean success = operationResult != null && operationResult.isSuccess();
        if (!success) {
            return;
        }
        if (operateKey.equals("save")) {
            String entryKey = (String) this.getView().getFormShowParameter().getCustomParam("entryKey");
            // Data is returned only in parent-driven mode with at least one saved id, and only the
            // first id is sent; for saved ids [123] the parent receives {fieldMapId: 123}.
            if (StringUtils.isNotEmpty(entryKey) && operationResult.getSuccessPkIds() != null && operationResult.getSuccessPkIds().size() > 0) {
                Object pkId = operationResult.getSuccessPkIds().get(0);
                Map returnMap = new HashMap<String, Object>();
                returnMap.put("fieldMapId", pkId);
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        }
    }

    /**
     * 选择分录的字段（选择引用字段）
     */
    protected void selectEntryFields() {
        String bidEvaluationEntityKey = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
        String f7FormKey = FormTypeConstants.getFormConstant("entityentryfieldf7", this.getClass());

        String entryKey = (String) this.getModel().getValue("entrykey");
        // A null, empty or whitespace-only entrykey stops here with a tip, because the field
        // picker needs an entry whose fields it can list.
        if (entryKey == null || entryKey.trim().length() == 0) {// 没有选择分录
            this.getView().showTipNotification(ResManager.loadKDString("分录标识不能为空", "BidEvalRptTmplEditPlugin_0", "scm-bid-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("entityKey", bidEvaluationEntityKey);
        // The current entrykey is passed so the picker shows only that entry's fields.
        params.put("entryKey", this.getModel().getValue("entrykey"));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(f7FormKey);
        formShowParameter.setCustomParams(params);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectEntryFieldsCallBack"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("selectEntryFieldsCallBack".equals(actionId)) {
            // A null result means the picker was closed without confirming; an empty list simply
            // adds no rows.
            List<DynamicObject> selectDatas = (List<DynamicObject>) closedCallBackEvent.getReturnData();
            if (selectDatas == null) {
                return;
            }
            int row;
            // Each picked field appends a new row and existing rows are kept, so picking the same
            // field twice yields two rows.
            for (DynamicObject selectData : selectDatas) {
                row = this.getModel().createNewEntryRow(FIELDMAPENTRY);
                this.getModel().setValue("fieldkey", selectData.get("fieldkey"), row);
                this.getModel().setValue("fieldname", selectData.get("fieldname"), row);
                // The report column name starts as the field's display name and can be edited
                // afterwards.
                this.getModel().setValue("webofficecolname", selectData.get("fieldname"), row);
            }
        } else if ("selectEntryCallBack".equals(actionId)) {
            List<DynamicObject> selectDatas = (List<DynamicObject>) closedCallBackEvent.getReturnData();
            if (selectDatas == null || selectDatas.size() == 0) {
                return;
            }
            // Only the first selected entry is used, even if the picker returns several.
            DynamicObject selectData = selectDatas.get(0);
            String selectEntryKey = selectData.getString("entrykey");
            String selectEntryName = selectData.getString("entryname");

            // 之前设置过分录
            String currEntryKey = (String) this.getModel().getValue("entrykey");
            // Re-picking the current entry only refreshes its names and keeps the mapping rows;
            // picking a different entry replaces the key and deletes the rows, since they refer to
            // the old entry's fields. For example, with current key "a", picking "a" keeps the
            // rows, while picking "b" deletes them.
            if (currEntryKey != null && currEntryKey.equals(selectEntryKey)) {
                this.getModel().setValue("entryname", selectEntryName);
                this.getModel().setValue("name", selectEntryName);
            } else {
                this.getModel().setValue("entrykey", selectEntryKey);
                this.getModel().setValue("entryname", selectEntryName);
                this.getModel().setValue("name", selectEntryName);
                // 清空分录字段映射
                this.getModel().deleteEntryData(FIELDMAPENTRY);
            }
        }
    }
}
