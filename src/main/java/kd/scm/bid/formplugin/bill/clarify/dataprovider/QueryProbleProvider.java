/*
 * Enriches each page of list rows from the base list provider before display: it rewrites
 * billstatus, derives publicstatis, and stores in waitpromble how many question-clarify records
 * point at the row. The appId field, "bid" by default, prefixes the entity queried for that count,
 * so setAppId must be called before getData for another prefix to apply.
 */
package kd.scm.bid.formplugin.bill.clarify.dataprovider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryProbleProvider extends ListDataProvider {
    private String appId = "bid";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if(rows.isEmpty()){
            return rows;
        }
        for(DynamicObject row : rows){
            String newStatus = "";
            String billStatus = row.getString("billstatus");
            // UNCLARIFIED and UNSENT both collapse to "A", and any other value is written back
            // unchanged; for example UNSENT becomes "A" while "D" stays "D".
            if(StringUtils.equals("UNCLARIFIED", billStatus) || StringUtils.equals("UNSENT", billStatus)){
                newStatus = "A";
            }else{
                newStatus = billStatus;
            }
            row.set("billstatus", newStatus);
            //发布状态处理
            String publicStatus = row.getString("publicstatis");
            if (StringUtils.isBlank(publicStatus)) {
                publicStatus = "B";
            }
            // This test uses billStatus as read before the rewrite, so an UNCLARIFIED row gets "S"
            // even though its stored billstatus is now "A"; otherwise a blank or UNCLARIFIED
            // sourcebillstatus also forces "S".
            if (StringUtils.equals("UNCLARIFIED",billStatus)) {
                publicStatus = "S";
            } else {
                String sourcebillstatus = row.getString("sourcebillstatus");
                if(StringUtils.isBlank(sourcebillstatus) || "UNCLARIFIED".equals(sourcebillstatus)){
                    publicStatus = "S";
                }
            }
            row.set("publicstatis",publicStatus);

            // One load per row, so a page of N rows costs N extra queries; the stored count is the
            // number of records found.
            QFilter filter = new QFilter("multiquestclarifyid", QCP.in,row.getPkValue());
            DynamicObject[] ids = BusinessDataServiceHelper.load(getAppId() + "_questionclarify","id", new QFilter[]{filter});
            row.set("waitpromble", ids.length);
        }
        return rows;

    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId(){
        return this.appId;
    }

}
