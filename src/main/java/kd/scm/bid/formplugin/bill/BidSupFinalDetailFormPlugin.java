/*
 * Dialog that lists one section's supplier final purchase-detail rows from a decision bill and
 * returns the ids of the rows the user picks. beforeBindData reads decisionId, sectionId and the
 * "###"-separated detailEntryIds from the show parameters. getDecisionPurDetailEntryData collects
 * the matching rows, and createEntryData copies them into "entryentity" with each source key in
 * purdetailid. afterBindData hides columns from the isMaterialpur and isratebidding parameters. On
 * "btnok", the purdetailid values of the selected rows go back to the parent under "purDetailIds".
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * @title: 选择供应商最终采购明细（决标结果）插件
 */
public class BidSupFinalDetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String detailEntryIds = (String)formShowParameter.getCustomParam("detailEntryIds");
        Object decisionId = formShowParameter.getCustomParam("decisionId");
        String sectionId = (String)formShowParameter.getCustomParam("sectionId");
        List<DynamicObject> decisionPurDetailEntryData = getDecisionPurDetailEntryData(decisionId, sectionId, detailEntryIds);
        createEntryData(decisionPurDetailEntryData, sectionId);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPurTypeModelStatus();
    }
    
    private void setPurTypeModelStatus() {
    	
    	// Both parameters are unboxed, so the opener must pass them as Boolean values.
    	boolean isMaterialpur = (Boolean) this.getView().getFormShowParameter().getCustomParam("isMaterialpur");
    	boolean isratebidding = (Boolean) this.getView().getFormShowParameter().getCustomParam("isratebidding");
    	if (isMaterialpur) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent","costrate"});
        } else {
            // Material purchases hide the content and cost-rate columns. Otherwise the material
            // columns are hidden, and rate bidding decides whether costrate or the four amount
            // columns are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"materialid", "materialname", "model", "unit","materialdes", "model", "unit","qty", "inclutaxprice"});
            if(!isratebidding){
            	this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});
            }else {
            	this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxamount", "taxrate", "taxamount", "excepttaxamount"});
            }
        }
    }

    /**
     * 此处将供应商最终采购明细数据转为决标结果的物料采购明细分录数据
     * @param decisionPurDetailEntryData 供应商最终采购明细数据
     * @param sectionId 标段id
     */
    protected void createEntryData( List<DynamicObject> decisionPurDetailEntryData, String sectionId){
        IDataModel model = this.getModel();
        DynamicObject decipurdetailshow = model.getDataEntity(true);

        this.getView().getFormShowParameter().getServiceAppId();


        DynamicObjectCollection entryEntity = decipurdetailshow.getDynamicObjectCollection("entryentity");
        // Cleared before refilling so binding again does not leave duplicate rows.
        entryEntity.clear();
        decisionPurDetailEntryData.forEach(lsupFinalDetail -> {

            DynamicObject entryRow = entryEntity.addNew();
            // Each target field takes the source field with an "l" prefix, e.g. "lqty" goes to
            // "qty"; "lbd_taxrate" keeps its prefixed name on the target.
            entryRow.set("purentrycontent",lsupFinalDetail.get("lpurentrycontent"));
            entryRow.set("purentryproject",lsupFinalDetail.get("lpurentryproject"));
            entryRow.set("materialid",lsupFinalDetail.get("lmaterialid"));
            entryRow.set("sectionid",sectionId);
            entryRow.set("pursupplier",lsupFinalDetail.get("lpursupplier"));
            entryRow.set("materialdes",lsupFinalDetail.get("lmaterialdes"));
            entryRow.set("qty",lsupFinalDetail.get("lqty"));
            entryRow.set("inclutaxprice",lsupFinalDetail.get("linclutaxprice"));
            entryRow.set("inclutaxamount",lsupFinalDetail.get("linclutaxamount"));
            entryRow.set("lbd_taxrate",lsupFinalDetail.get("lbd_taxrate"));
            // The rate is scaled by 100, e.g. 0.06 becomes 6.00.
            entryRow.set("taxrate", new BigDecimal(100).multiply(lsupFinalDetail.getBigDecimal("ltaxrate")));
            entryRow.set("taxamount",lsupFinalDetail.get("ltaxamount"));
            entryRow.set("excepttaxamount",lsupFinalDetail.get("lexcepttaxamount"));
            entryRow.set("costrate",lsupFinalDetail.get("lcostrate"));
            // Keeps the source row's primary key so returnDataToParent can send the original
            // detail ids back.
            entryRow.set("purdetailid",lsupFinalDetail.getPkValue());
         });
    }

    /**
     * 根据详情装载的标段id的参数值获取供应商最终采购明细分录的明细集合
     * @param decisionId 决标id
     * @param sectionId 标段id
     * @param detailEntryIds 以###分隔的明细id
     * @return 匹配的明细，参数缺失时返回null
     */
    protected List<DynamicObject> getDecisionPurDetailEntryData(Object decisionId, String sectionId, String detailEntryIds){
        if(decisionId == null || sectionId==null  || detailEntryIds == null){
            return null;
        }

        // E.g. "101###102" gives ["101","102"]; ids are matched as strings against each row's
        // primary key.
        List<String> needAddIds = Arrays.asList(detailEntryIds.split("###"));
        List<DynamicObject> detailList = new ArrayList<>(16);

        DynamicObject decision=BusinessDataServiceHelper.loadSingle(decisionId,FormTypeConstants.getFormConstant("decision", this.getClass()));
        DynamicObjectCollection sections = decision.getDynamicObjectCollection("bidsection");
        sections.forEach(section -> {
            Object sectionid = section.getPkValue();
            // Sections are matched by comparing the primary key's string form with sectionId;
            // other sections add nothing.
            if(!StringUtils.equals(sectionId,sectionid.toString()))
                  return;
            //采购明细
            DynamicObjectCollection supfinaldetail = section.getDynamicObjectCollection("supfinaldetail");
            // Keeps only detail rows whose key appears in needAddIds, in the order the section
            // stores them.
            List<DynamicObject> collect = supfinaldetail.stream().filter(sup -> needAddIds.contains(sup.getPkValue().toString())).collect(Collectors.toList());
            detailList.addAll(collect);
        });

        return detailList;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("btnok".equals(operateKey)){
            EntryGrid entry = this.getView().getControl("entryentity");
            int[] selectRows = entry.getSelectRows();
            // With nothing selected, a tip is shown and no data is returned.
            if(selectRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据操作。", "BidSupFinalDetailFormPlugin_15", "scm-bid-formplugin", new Object[0]));
                return;
            }
            this.returnDataToParent(selectRows);
            return;
        }

    }

    protected void returnDataToParent(int[] selectRows){

        // Ids are collected in the order of selectRows, one per selected grid row.
        List<Object> detailIds=new ArrayList<>(16);
        for(int index:selectRows){
            DynamicObject entry =this.getModel().getEntryRowEntity("entryentity",index);
            Object purdetailid = entry.get("purdetailid");
            detailIds.add(purdetailid);
        }
        Map<String,List<Object>> dataMap=new HashMap<>(16);
        dataMap.put("purDetailIds",detailIds);
        getView().returnDataToParent(dataMap);
    }


}
