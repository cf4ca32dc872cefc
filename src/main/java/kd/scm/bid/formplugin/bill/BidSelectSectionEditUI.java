/*
 * Section-picker dialog. afterCreateNewData builds one grid row per entry of the
 * "sectionCollection" JSON array passed by the caller, storing each section's id and display name.
 * When the "btnok" operation finishes, the id of the first selected row is returned to the parent
 * together with the caller's "noticeOrLetter" parameter, and the dialog closes. With no row
 * selected, a tip is shown and the dialog stays open.
 */
package kd.scm.bid.formplugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BidSelectSectionEditUI extends AbstractFormPlugin {

    private final static String TABLE_SECTIONENTITY = "sectionentity";
    private final static String KEY_SECTIONENTITY_ID = "sectionid";
    private final static String KEY_SECTIONNAME = "sectionname";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Read only to be echoed back unchanged in the returned map.
        String noticeOrLetter = (String)parameter.getCustomParam("noticeOrLetter");
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        if(StringUtils.equals("btnok",operateKey)){
            EntryGrid sectionGrid = this.getControl(TABLE_SECTIONENTITY);
            int[] selectRows = sectionGrid.getSelectRows();
            int length = selectRows.length;
            // Returning here leaves the dialog open so the user can still pick a section.
            if(length <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择标段。", "BidSelectSectionEditUI_0", "scm-bid-formplugin", new Object[0]));
                return ;
            }
            Map<String,Object> returnData = new HashMap<>();
            // Only the first selected row is used even when several are selected.
            int currentRowNum = selectRows[0];
            DynamicObject currentSection = this.getModel().getEntryRowEntity(TABLE_SECTIONENTITY, currentRowNum);
            Object sectionId = currentSection.get(KEY_SECTIONENTITY_ID);
            returnData.put("noticeOrLetter",noticeOrLetter);
            returnData.put("sectionId",sectionId);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
            return;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray sectionCollection = (JSONArray)parameter.getCustomParam("sectionCollection");
        int size = sectionCollection.size();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in one batch first so the setValue calls below can address them by
        // index 0..size-1.
        model.batchCreateNewEntryRow(TABLE_SECTIONENTITY, size);
        for(int i =0;i < size ; i++){
            JSONObject itemObject = (JSONObject)sectionCollection.get(i);
            JSONObject sectionNameObject = (JSONObject)itemObject.get(KEY_SECTIONNAME);
            // Prefers the zh_CN text and falls back to en_US when it is null or empty, e.g.
            // {"zh_CN":"","en_US":"Lot 1"} gives "Lot 1".
            String sectionName = (String)sectionNameObject.get("zh_CN");
            if(sectionName == null || "".equals(sectionName)){
                sectionName = (String)sectionNameObject.get("en_US");
            }
            // The cast requires the "id" entry to hold a Long.
            Long sectionId = (Long)itemObject.get("id");
            model.setValue(KEY_SECTIONNAME,sectionName,i);
            model.setValue(KEY_SECTIONENTITY_ID,sectionId,i);
        }
        // Refreshes the grid so the values set on the model are shown.
        this.getView().updateView(TABLE_SECTIONENTITY);
    }
}
