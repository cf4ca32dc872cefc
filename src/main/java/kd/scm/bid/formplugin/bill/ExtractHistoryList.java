/*
 * Narrows a list to the caller's projectId and sectionId parameters and installs a data provider
 * that drops a row when one of its extracted-supplier conditions repeats in a later row. setFilter
 * adds the two query filters, and beforeCreateListDataProvider installs MyListDataProvider. Each
 * page that provider serves is deduplicated by loading every row's rebm_patchsupplier bill and
 * comparing entry keys pair by pair. Rows are compared only with others in the same
 * startRow–endRow page.
 */
package kd.scm.bid.formplugin.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExtractHistoryList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object projectId = formShowParameter.getCustomParam("projectId");
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        List<QFilter> qFilters = e.getQFilters();
        // The projectId parameter is compared with the supplierid field and sectionId with
        // sectionid, and both filters are appended to whatever the base setFilter already placed
        // in the list.
        QFilter filter = new QFilter("supplierid", "=", projectId);
        QFilter filter1 = new QFilter("sectionid", "=", sectionId);
        qFilters.add(filter);
        qFilters.add(filter1);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // A new provider is built each time the list asks for one, so every page goes through the
        // getData filtering.
        MyListDataProvider myListDataProvider = new MyListDataProvider();
        args.setListDataProvider(myListDataProvider);
    }


    static class MyListDataProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int startRow, int endRow) {
            DynamicObjectCollection rows = super.getData(startRow, endRow);
            if (rows.isEmpty()){
                return rows;
            }
            // For a non-empty page ifRepeat always keeps at least the last row, because that row
            // has no later row to be compared with.
            DynamicObjectCollection ifRepeat = ifRepeat(rows);
            if (ifRepeat!=null && ifRepeat.size()>0){
                return ifRepeat;
            }
            return rows;
        }

        /**
         * Keeps row i only when none of its extractsupplierentry rows has the same key as any
         * entry of a later row, so among rows sharing a key only the last survives. Example: for
         * rows A, B, C where A and C each hold an entry with equal evaluation, group, level, name,
         * property, qualification and extract number, A is dropped and B, C are returned in order.
         * Every pair loads both bills, so n rows cost on the order of n squared loads.
         */
        private DynamicObjectCollection ifRepeat(DynamicObjectCollection collection){
            DynamicObjectType itemType = collection.getDynamicObjectType();
            Object parent = collection.getParent();
            int t = 0;
            DynamicObjectCollection tempArr = new DynamicObjectCollection(itemType,parent);
            for (int i = 0;i<collection.size();i++){
                boolean isTrue = true;
                // The list row's primary key loads the rebm_patchsupplier bill whose entries are
                // compared.
                DynamicObject extract = BusinessDataServiceHelper.loadSingle(collection.get(i).getPkValue(), "rebm_patchsupplier");
                DynamicObjectCollection supplierColl = extract.getDynamicObjectCollection("extractsupplierentry");
                int extractNum = collection.get(i).getInt("extractnum");
                //外循环
                outer:for (int m = i+1;m<collection.size();m++){
                    DynamicObject extract1 = BusinessDataServiceHelper.loadSingle(collection.get(m).getPkValue(), "rebm_patchsupplier");
                    DynamicObjectCollection supplierColl1 = extract1.getDynamicObjectCollection("extractsupplierentry");
                    int extractNum1 = collection.get(m).getInt("extractnum");
                    //第一个抽取单中的数据循环
                    for (int k = 0; k < supplierColl.size(); k++) {
                        Object groupId = supplierColl.get(k).getDynamicObject("suppliergroup").getPkValue();
                        // A missing evaluation becomes an empty string so the key still builds;
                        // suppliergroup has no such guard and must be set on every entry.
                        Object evalId = supplierColl.get(k).getDynamicObject("supplier_eval") == null ? "":supplierColl.get(k).getDynamicObject("supplier_eval").getPkValue();
                        String otheraptitudelevel = supplierColl.get(k).getString("otheraptitudel_evel");
                        String otheraptitudename = supplierColl.get(k).getString("otheraptitude_name");
                        Object enterpriseproperty = supplierColl.get(k).get("enterprise_property");
                        Object txqualification = supplierColl.get(k).get("tx_qualification");
                        // The row's extract number is part of the key, so entries match only when
                        // both rows have the same extractnum.
                        String key = evalId+"|"+groupId+"|"+otheraptitudelevel+"|"+otheraptitudename+"|"+enterpriseproperty+"|"+txqualification+"|"+extractNum;
                        for (int n = 0;n<supplierColl1.size();n++){
                            Object groupId1 = supplierColl1.get(n).getDynamicObject("suppliergroup").getPkValue();
                            Object evalId1 = supplierColl1.get(n).getDynamicObject("supplier_eval") == null ? "":supplierColl1.get(n).getDynamicObject("supplier_eval").getPkValue();
                            String otheraptitudelevel1 = supplierColl1.get(n).getString("otheraptitudel_evel");
                            String otheraptitudename1 = supplierColl1.get(n).getString("otheraptitude_name");
                            Object enterpriseproperty1 = supplierColl1.get(n).get("enterprise_property");
                            Object txqualification1 = supplierColl1.get(n).get("tx_qualification");
                            String key1 = evalId1+"|"+groupId1+"|"+otheraptitudelevel1+"|"+otheraptitudename1+"|"+enterpriseproperty1+"|"+txqualification1+"|"+extractNum1;
                            if (key1.equals(key)){
                                isTrue = false;
                                break outer;
                            }
                        }
                    }
                }
                if (isTrue){
                    // t always equals tempArr's current size, so inserting at t appends and keeps
                    // the page order.
                    tempArr.add(t,(collection.get(i)));
                    t++;
                }
            }
            DynamicObjectCollection newArr = new DynamicObjectCollection(itemType,parent);
            newArr.addAll(tempArr);
            return newArr;
        }
    }
}
