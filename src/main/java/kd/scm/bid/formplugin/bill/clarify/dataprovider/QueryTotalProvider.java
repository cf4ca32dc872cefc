/*
 * Fills two display columns on each page of bid-evaluation list rows: clarifystatus, a localized
 * label chosen from billstatus, and clarifyrecord, the number of multi-question clarify records
 * for the row's bid project and evaluation type. The appId field prefixes both the queried entity
 * and the id from getBidevaluationFormid, so setAppId must run before getData to change them.
 */
package kd.scm.bid.formplugin.bill.clarify.dataprovider;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryTotalProvider extends ListDataProvider {
    private String appId = "bid";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if(rows.isEmpty()){
            return rows;
        }
        for(DynamicObject row : rows) {
            if(row == null){
                continue;
            }
            String status = "A";
            // billstatus must be non-null here. "D" and "A" map to the in-clarification label, "X"
            // and "XX" map to the failed-bid label, and anything else maps to the completed label.
            if(row.getString("billstatus").equals("D") || row.getString("billstatus").equals("A")){
                status = ResManager.loadKDString("澄清中", "QueryTotalProvider_0", "scm-bid-formplugin");
            }else if(row.getString("billstatus").equals("X") || row.getString("billstatus").equals("XX")){
                status = ResManager.loadKDString("已流标", "QueryTotalProvider_1", "scm-bid-formplugin");
            }else{
                status = ResManager.loadKDString("已完成", "QueryTotalProvider_2", "scm-bid-formplugin");
            }
            row.set("clarifystatus", status);
            // Without a bid project the filter compares against 0L, so the count covers only
            // records whose bidproject key is 0.
            Object bidOp = 0L;
            DynamicObject bidProject = row.getDynamicObject("bidproject");
            if(bidProject != null){
                bidOp = bidProject.getPkValue();
            }
            QFilter filter = new QFilter("bidproject",QCP.equals,bidOp);
            String evaltype = row.getString("evaltype");
            QFilter filterType = new QFilter("id",QCP.equals,0);
            // A MULTI row counts clarify records of type MULTI, BUSSINESS or TECHNICAL; any other
            // evaltype is matched exactly, so a TECHNICAL row counts only TECHNICAL records.
            if("MULTI".equals(evaltype)){
                Set<String> type = new HashSet<String>();
                type.add(evaltype);
                type.add("BUSSINESS");
                type.add("TECHNICAL");
                filterType = new QFilter("clarifytype", QCP.in ,type);
            } else {
                filterType = new QFilter("clarifytype",QCP.equals,evaltype);
            }

            DynamicObject[] ids = BusinessDataServiceHelper.load(getAppId() + "_multiquestclarify","id", new QFilter[]{filter, filterType});
            // A null result and an empty result both store 0, so the column always holds a number.
            if(ids != null && ids.length != 0){
                row.set("clarifyrecord", ids.length);
            }else{
                row.set("clarifyrecord", 0);
            }

        }
        return rows;

    }

    /**
     * Built from the current appId, giving bid_bidevaluation with the default.
     */
    public String getBidevaluationFormid(){
        return getAppId() + "_bidevaluation";
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId(){
        return this.appId;
    }

}
