/*
 * Fills a historical bid-opening record with its purchase detail lines before the form binds.
 * beforeBindData copies the isratebidding and bidType parameters onto the model. It then clears
 * pur_entry and decodes the tenderHisEntity JSON parameter to find an online bid detail bill.
 * Finally, it adds one pur_entry row for each supplierdetail row of that bill.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 描述:历史开标记录
 **/
public class QuoteDetailsHisEdit extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The opener must pass isratebidding, since the cast unboxes it and a missing value
        // throws.
        boolean isratebidding = (Boolean) showParameter.getCustomParam("isratebidding");
        String bidType = (String) showParameter.getCustomParam("bidType");
        this.getModel().setValue("isratebidding", isratebidding);
        this.getModel().setValue("bidType", bidType);
        DynamicObjectCollection purEntrys = dataEntity.getDynamicObjectCollection("pur_entry");
        // Clearing first means pur_entry holds only the rows copied from the detail bill below.
        purEntrys.clear();
        String openHisEntityStr = (String) showParameter.getCustomParam("tenderHisEntity");
        TenderHisEntity tenderHis = JSONArray.parseObject(openHisEntityStr, TenderHisEntity.class);
        String detailFormId = "ten_online_bid_detail";
        // The rebm app reads its detail lines from resp_online_bid_detail; every other app uses
        // ten_online_bid_detail.
        if ("rebm".equals(showParameter.getServiceAppId())) {
            detailFormId = "resp_online_bid_detail";
        }
        DynamicObject onlineDetail = BusinessDataServiceHelper.loadSingle(tenderHis.getOnlineDetailId(), detailFormId);
        // Fields are copied one to one in supplierdetail order, with taxrate the only value
        // changed on the way.
        onlineDetail.getDynamicObjectCollection("supplierdetail").forEach(detail -> {
            DynamicObject row = purEntrys.addNew();
            row.set("purentrycontent", detail.get("purentrycontent"));
            row.set("purentryproject", detail.get("purentryproject"));
            row.set("materialid", detail.get("materialid"));
            row.set("materialdes", detail.get("materialdes"));
            row.set("qty", detail.get("qty"));
            row.set("inclutaxprice", detail.get("inclutaxprice"));
            row.set("inclutaxamount", detail.get("inclutaxamount"));
            row.set("bd_taxrate", detail.get("bd_taxrate"));
            // The source taxrate is multiplied by 100, so 0.13 on the detail becomes 13 on the
            // row.
            row.set("taxrate", detail.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
            row.set("taxamount", detail.get("taxamount"));
            row.set("excepttaxamount", detail.get("excepttaxamount"));
            row.set("costrate", detail.get("costrate"));
        });


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
