/*
 * List plugin for the review-expert F7 list. It installs its own data provider, which fetches each
 * page through the default provider. For rows whose type is "internalExperts", the provider
 * replaces the displayed name with the name of the linked proficientname record.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

/**
 *  评审专家F7列表，内部专家显示专家名称
 */
public class ProficientnameF7List extends AbstractListPlugin implements CreateListDataProviderListener{

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
    }

    /**
     * Registers the same provider listener as initialize does, so the list reaches this plugin's
     * provider through either path.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Fetches the requested page, from offset start with up to limit rows. The rows
                // are then changed in place and the same collection is returned.
                DynamicObjectCollection coll = super.getData(start, limit);
                for (int index = 0; index < coll.size(); index++) {
                    DynamicObject row = coll.get(index);
                    String type = row.getString("type");
                    if ("internalExperts".equals(type)) {// 内部专家，使用专家名称
                        DynamicObject proficientname = row.getDynamicObject("proficientname");
                        // An internal expert with no linked proficientname keeps its own name
                        // value.
                        if (proficientname != null) {
                            row.set("name", proficientname.getString("name"));
                        }
                    }
                }
                return coll;
            }
        });
    }
}
