/*
 * Adds to each supplier row of a tender grading form the change in tender price since the previous
 * bid-opening round, as text and a color. The form is opened with two custom parameters, bidOpenId
 * and sectionName. afterBindData uses bidOpenId to reach the bid-opening bill and its
 * sourcebillid. getPrevTenderPrice builds a map from section name plus supplier pk to the earlier
 * price. buildFloatScale looks up each row under the single given section name, and
 * buildFloatScaleCellColor then colors the tendergrading grid. All rows sit in one flat entry, and
 * no row-click listener is registered.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.formplugin.bill.util.NumberUtil;

public class BidTenderGradingFloatScaleEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The opener must pass bidOpenId. Only sourcebillid is loaded from that bill, because it
        // is the only field needed.
        Object bidOpenId = showParameter.getCustomParam("bidOpenId");
        // The form id joins the calling app's id with _bidopen, the same form getPrevTenderPrice
        // reads the earlier round from.
        String formId = showParameter.getServiceAppId() + "_bidopen";
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId,formId,"sourcebillid");
        Object sourcebillid = bidOpen.getLong("sourcebillid");
        Map<String, BigDecimal> amontMap = getPrevTenderPrice(sourcebillid, formId);
        // If no earlier round could be read, float_scale is not written and the grid is left as
        // bound.
        if(amontMap.isEmpty()){
            return;
        }
        buildFloatScale(dataEntity, amontMap, showParameter);
    }

    /**
     * 设置在线投标应价差异表的在线投标应价浮动比例值
     * */
    public void buildFloatScale(DynamicObject dataEntity, Map<String, BigDecimal> amontMap,FormShowParameter showParameter){
        // Every row belongs to the one section named by the caller. That name must equal the
        // sectionname on the earlier bill for any lookup to succeed.
        String sectionName = (String)showParameter.getCustomParam("sectionName");
        DynamicObjectCollection supplierEntrys = dataEntity.getDynamicObjectCollection("tendergrading");
        supplierEntrys.forEach(row->{
            // The supplier is read as its id, and rows with no supplier (null or 0) are skipped,
            // keeping their float_scale.
            Long supplierId = row.getLong("supplier");
            if(supplierId==null||supplierId==0){
                return;
            }
            // The key is the section name with the supplier id appended; for example, section A
            // and supplier 1001 give A1001. This must match how getPrevTenderPrice joins the name
            // and pk.
            BigDecimal prevTenderPrice = amontMap.getOrDefault(sectionName + supplierId,BigDecimal.ZERO);
            BigDecimal tenderPrice = row.getBigDecimal("supplier_tenderprice");
            BigDecimal scale = BigDecimal.ZERO;
            // 本次与上一次比较，使用 (本次-上一次)/上一次 * 100%
            if(prevTenderPrice.compareTo(BigDecimal.ZERO) != 0){
                // Example: previous 120, current 90 gives (90-120)/120 = -0.25, times 100 = -25,
                // so the row reads a down arrow with -25 percent.
                scale = NumberUtil.multiply(NumberUtil.divide(NumberUtil.subtract(tenderPrice,
                        prevTenderPrice), prevTenderPrice,4), new BigDecimal("100"), 2);
            }
            // Previous above current gives the down arrow and below gives the up arrow. Equal
            // prices, or no previous price, give the plain percent.
            int compareResult = prevTenderPrice.compareTo(tenderPrice);
            if(prevTenderPrice.compareTo(BigDecimal.ZERO) == 0){
                compareResult = 0;
            }
            if(compareResult > 0){
                row.set("float_scale","↓" + scale + "%");
            }else if(compareResult == 0){
                row.set("float_scale",scale + "%");
            }else{
                row.set("float_scale","↑" + scale + "%");
            }
        });
        buildFloatScaleCellColor();
        this.getView().updateView("tendergrading");

    }
    /**
     * 设置在线投标应价差异表的在线投标应价浮动比例颜色
     * */
    public void buildFloatScaleCellColor(){

        // Row i of the tendergrading collection is styled as grid row i: green text for a fall,
        // red for a rise, and nothing otherwise.
        DynamicObjectCollection supplierEntry = this.getModel().getEntryEntity("tendergrading");

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("tendergrading");
        List<CellStyle> list = new ArrayList<>();
        for(int i = 0;i < supplierEntry.size();i++){
            String floatScale = supplierEntry.get(i).getString("float_scale");
            if(floatScale.contains("↓")){
                CellStyle cellStyle = new CellStyle();
                cellStyle.setForeColor("#1ba854");
                cellStyle.setFieldKey("float_scale");
                cellStyle.setRow(i);
                list.add(cellStyle);
            }else if(floatScale.contains("↑")){
                CellStyle cellStyle = new CellStyle();
                cellStyle.setForeColor("#fb2323");
                cellStyle.setFieldKey("float_scale");
                cellStyle.setRow(i);
                list.add(cellStyle);
            }
        }
        entryGrid.setCellStyle(list);

    }

    /**
     * 获取上一次的在线投标应价
     * */
    public Map<String, BigDecimal> getPrevTenderPrice(Object sourcebillid, String formId){
        Map<String, BigDecimal> amontMap = new HashMap<>();
        // An empty map signals that there is no previous round. It is returned when the source id
        // is missing or not found in the form.
        if(sourcebillid == null || !QueryServiceHelper.exists(formId,sourcebillid)){
            return amontMap;
        }
        DynamicObject prevBidOpen = BusinessDataServiceHelper.loadSingle(sourcebillid,formId);
        // The earlier bill is walked by section and supplier, keeping each supplier's price under
        // its section name; rows with no supplier add nothing.
        DynamicObjectCollection bidSections = prevBidOpen.getDynamicObjectCollection("bidsection");
        bidSections.forEach(section->{
            String sectionName = section.getString("sectionname");
            DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
            supplierEntrys.forEach(row->{
                DynamicObject supplier = row.getDynamicObject("supplier");
                if(supplier == null){
                    return;
                }
                BigDecimal tenderPrice = row.getBigDecimal("supplier_tenderprice");
                amontMap.put(sectionName+supplier.getPkValue(),tenderPrice);
            });
        } );
        return amontMap;
    }
}
