/*
 * Adds two display strings to each page of list rows, built from the full pay bill behind each
 * row. getData takes the page from the parent provider and loads each row's bill by primary key
 * from the entity named appId plus "_pay". It gathers the bill's section names and supplier names
 * into sorted sets and joins each set with semicolons into bidsectionstr and suppleristr. The sets
 * and the builder are reused across rows, so they are cleared before each use.
 */
package kd.scm.bid.formplugin.bill.playmanage.dataprovider;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayConfirmProvider extends ListDataProvider {
    private static final String SEPARATOR = ";";
    /**
     * Prefix of the entity loaded for each row; setAppId must run before getData to read another
     * app's pay bills.
     */
    private String appId = "bid";
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if(rows.isEmpty()) {
            return rows;
        }
        Set<String> bidSetName = new TreeSet<>();
        Set<String> supSetName = new TreeSet<>();
        for (DynamicObject row : rows) {
            bidSetName.clear();
            supSetName.clear();
            DynamicObject single = BusinessDataServiceHelper.loadSingle(row.getPkValue(), getAppId()+"_pay");
            DynamicObjectCollection bidsection = single.getDynamicObjectCollection("bidsection");
            Iterator<DynamicObject> bidIter = bidsection.iterator();
            while(bidIter.hasNext()) {
                DynamicObject bidsectionRow = bidIter.next();
                String sectionname = bidsectionRow.getString("sectionname");
                if(StringUtils.isBlank(sectionname)) {
                    // A blank section name is kept as "-" so the section still shows, and
                    // duplicate names collapse into one entry of the set.
                    bidSetName.add("-");
                }
                else {
                    bidSetName.add(sectionname);
                }
                DynamicObjectCollection supplierentry = bidsectionRow.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierIter =  supplierentry.iterator();
                while(supplierIter.hasNext()) {
                    DynamicObject supplierRow = supplierIter.next();
                    DynamicObject supplier = supplierRow.getDynamicObject("supplier");
                    if(supplier != null) {
                        supSetName.add(supplier.getString("name"));
                    }
                }
            }
            StringBuilder builder = new StringBuilder();
            DynamicObject bidproject = single.getDynamicObject("bidproject");
            if(bidproject == null) {
                row.set("bidsectionstr", "");
            }
            else {
                String type = row.getString("type");
                // Rows of type "0", and projects without multi-section enabled, get an empty
                // section string.
                if(StringUtils.equals("0", type)) {
                    row.set("bidsectionstr", "");
                }
                else {
                    boolean enablemultisection = bidproject.getBoolean("enablemultisection");
                    if(enablemultisection) {
                        bidSetName.stream().forEach(name -> {builder.append(name); builder.append(SEPARATOR);});
                        // Example: sections "B" and "A" give "A;B;" in TreeSet order, and dropping
                        // the last character leaves "A;B". An empty set leaves the builder at
                        // length 0, so the field keeps whatever value the row already had.
                        if(builder.length() > 1) {
                            row.set("bidsectionstr", builder.substring(0, builder.length() - 1));
                        }
                    }
                    else {
                        row.set("bidsectionstr", "");
                    }
                }
            }
            builder.setLength(0);
            supSetName.stream().forEach(name -> {builder.append(name); builder.append(SEPARATOR);});
            if(builder != null && builder.length() > 1){
                row.set("suppleristr", builder.substring(0, builder.length() - 1));
            }
        }
        return rows;
    }

    public void setAppId(String appId){
        this.appId = appId;
    }

    public String getAppId(){
        return appId;
    }
}
