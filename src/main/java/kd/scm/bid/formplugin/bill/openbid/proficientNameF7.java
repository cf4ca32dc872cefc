/*
 * Keeps the stored name of internal experts equal to the name of their linked person. After
 * binding, it scans the "bidopen_proficient" entry for internal experts whose name differs from
 * the linked "proficientname". It reloads each one from "bid_proficient", sets the new name and
 * saves them all in one batch. When the user picks a value in the "proficient" F7 field, the
 * picked entry row's "name" is filled from its linked person. That second path depends on the
 * listener registered in registerListener.
 */
package kd.scm.bid.formplugin.bill.openbid;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class proficientNameF7 extends AbstractBillPlugIn implements AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration afterF7Select is never called for the "proficient" field.
        registerF7Listener("proficient");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection proficientColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidopen_proficient");
        // An empty entry loads and saves nothing.
        if(proficientColl.size() <= 0) {
            return;
        }
        // The map is keyed by the expert's primary key, so an expert appearing on several rows is
        // loaded and saved only once.
        Map<Long,String> updateProject = new HashMap<>();
        for (Iterator<DynamicObject> it = proficientColl.iterator(); it.hasNext();) {
            DynamicObject row = it.next().getDynamicObject("proficient");
            if (row != null) {
                String type = row.getString("type");
                //仅修改内部专家类型的专家
                if("internalExperts".equals(type)){
                    DynamicObject proficientname = row.getDynamicObject("proficientname");
                    // Only experts whose stored name differs from the linked person's name are
                    // queued, so binding a bill whose names already match triggers no save.
                    if (proficientname != null && !row.getString("name").equals(proficientname.getString("name"))) {
                        updateProject.put(Long.parseLong(row.getPkValue().toString()), proficientname.getString("name"));
                    }
                }
            }
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        for(Map.Entry<Long, String> updateProjectData : updateProject.entrySet()){
            // Each record is loaded fresh from "bid_proficient", so only its "name" is changed
            // before saving.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(updateProjectData.getKey(),"bid_proficient");
            dynamicObject.set("name",updateProjectData.getValue());
            dynamicObjects.add(dynamicObject);
        }
        if(dynamicObjects.size() > 0){
            // All changed experts are written in a single update call.
            SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit source = (BasedataEdit)afterF7SelectEvent.getSource();
        String fieldKey = source.getFieldKey();
        if (StringUtils.equals(fieldKey, "proficient")) {
            int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
            DynamicObjectCollection proficientColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidopen_proficient");
            // The row index from the event picks the entry row being edited. Its own "type" and
            // "proficientname" are read here, and its "name" is set in the page model without
            // saving.
            DynamicObject row = proficientColl.get(currentRowIndex);
            String type = row.getString("type");
            if("internalExperts".equals(type)){
                DynamicObject proficientname = row.getDynamicObject("proficientname");
                if(proficientname != null){
                    row.set("name",proficientname.getString("name"));
                }
            }
        }
    }

    private void registerF7Listener(String f7Name) {
        Control control = this.getView().getControl(f7Name);
        // The type check skips registration when the control is absent or is not a base-data
        // field.
        if ((control != null) && (BasedataEdit.class.isInstance(control))) {
            ((BasedataEdit) control).addAfterF7SelectListener(this);
        }
    }
}
