/*
 * Shows or hides the sign-in supplier panel by bid mode, then builds two dynamic mobile grids from
 * the bill's section data. beforeBindData sets the panel's visibility. afterBindData copies the
 * static column map, trims it and passes it to loadEntry. loadEntry turns each section's supplier
 * entries into row maps through buildData and hands rows and columns to
 * MobileDynamicEntryUtils.rebuildGridCols. The same column copy feeds both grids and is changed in
 * place, so the sign-in grid keeps every removal made for the shortlisted grid.
 */
package kd.scm.bid.formplugin.mobilebill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.scm.bid.common.enums.InvitationStatusEnum;
import kd.scm.bid.common.util.MobileDynamicEntryUtils;

public class BidShortlistedAuditPlugin extends AbstractMobBillPlugIn {

    /**
     * Control keys of the two dynamic grids: the shortlisted-supplier grid and the
     * sign-in/enrolled-supplier grid.
     */
    private static final String KEY_ENTRYENTITY ="entryentity";
    private static final String KEY_SIGNENTITY = "signentity";

    /**
     * The whole panel holding the sign-in grid is toggled as one control, so the grid is never
     * shown alone.
     */
    private static final String SIGN_SUPPLIER_FLEX = "flexpanelap2";//签到/报名供应商分页

    /**
     * 表格列：字段标识 -> 列标题:列宽
     */
    private static final Map<String,String> fieldsMap = new LinkedHashMap<>();

    static {
        fieldsMap.put("seq",ResManager.loadKDString("序号:40px", "BidShortlistedAuditPlugin_0", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("sectionname",ResManager.loadKDString("标段名称:120px", "BidShortlistedAuditPlugin_1", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("supplier",ResManager.loadKDString("供应商名称:240px", "BidShortlistedAuditPlugin_2", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("suppliercontact",ResManager.loadKDString("联系人:120px", "BidShortlistedAuditPlugin_3", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("contactphone",ResManager.loadKDString("联系电话:120px", "BidShortlistedAuditPlugin_4", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("email",ResManager.loadKDString("电子邮件:200px", "BidShortlistedAuditPlugin_5", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("address",ResManager.loadKDString("联系地址:300px", "BidShortlistedAuditPlugin_6", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("fax",ResManager.loadKDString("传真:120px", "BidShortlistedAuditPlugin_7", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("invitationstatus",ResManager.loadKDString("邀请函状态:120px", "BidShortlistedAuditPlugin_8", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("invitedqty",ResManager.loadKDString("入围次数:120px", "BidShortlistedAuditPlugin_9", "scm-bid-formplugin", new Object[0]));
        fieldsMap.put("wonqty",ResManager.loadKDString("中标次数:120px", "BidShortlistedAuditPlugin_10", "scm-bid-formplugin", new Object[0]));
        // This column is put last on purpose; loadEntry removes and re-adds it so it stays after
        // the inserted isinvitation column.
        fieldsMap.put("suppliercomment",ResManager.loadKDString("原因说明:200px", "BidShortlistedAuditPlugin_11", "scm-bid-formplugin", new Object[0]));

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The root data entity of the bill, used only to read the bid mode through its bidproject
        // reference.
        DynamicObject data = this.getModel().getDataEntity();

        //如果招标方式是公开招标，显示签到供应商Tab
        visibleSignSupplierTabPage(data);
    }

    /**
     * 根据招标方式显示或隐藏签到供应商Tab页面
     */
    private void visibleSignSupplierTabPage(DynamicObject data) {
        boolean flag = false;
        // The dotted path reads the mode name through the bidproject and bidmode references; a
        // null or empty name leaves flag false and hides the panel.
        String bidmodeName = data.getString("bidproject.bidmode.name");
        if (!StringUtils.isEmpty(bidmodeName)) {
            // A substring test, so any mode name that contains the localized public-tender phrase
            // shows the panel.
            flag = bidmodeName.contains(ResManager.loadKDString("公开招标", "BidShortlistedAuditPlugin_12", "scm-bid-formplugin", new Object[0]));
        }
        if (flag) {
            this.getView().setVisible(Boolean.TRUE, new String[]{SIGN_SUPPLIER_FLEX});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{SIGN_SUPPLIER_FLEX});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载列
        Map<String,String> fieldsMap = this.loadColumns();
        loadEntry(fieldsMap);
    }


    private Map<String,String> loadColumns(){
        return new LinkedHashMap<>(fieldsMap);
    }

    private void loadEntry(Map<String,String> fieldsMap){
        DynamicObject dynamicObject=this.getModel().getDataEntity();
        DynamicObjectCollection bidsections = dynamicObject.getDynamicObjectCollection("bidsection");
        // With exactly one section the section-name column is dropped, and since the same map is
        // reused the sign-in grid loses it too. A null collection keeps the column.
        if(bidsections != null && bidsections.size() == 1){
            fieldsMap.remove("sectionname");
        }
        // buildData returns null for an empty collection, and the emptiness check then skips
        // rebuilding the grid rather than passing it null.
        List<Map<String, Object>> dataList = this.buildData(bidsections,false);
        if(!CollectionUtils.isEmpty(dataList)){
            MobileDynamicEntryUtils.rebuildGridCols(this.getView(),KEY_ENTRYENTITY,dataList,fieldsMap);
        }
        /**签到供应商信息**/
        DynamicObjectCollection bidenrollsection = dynamicObject.getDynamicObjectCollection("bidenrollsection");
        if (!CollectionUtils.isEmpty(bidenrollsection)) {
            // Entries in a LinkedHashMap keep their first position when re-put, so suppliercomment
            // is removed before both puts to push it behind the new isinvitation column.
            // invitationstatus is dropped because sign-in rows never set it.
            fieldsMap.remove("invitationstatus");
            fieldsMap.remove("suppliercomment");

            //重新添加属性
            fieldsMap.put("isinvitation", ResManager.loadKDString("是否推荐入围:120px", "BidShortlistedAuditPlugin_13", "scm-bid-formplugin", new Object[0]));
            fieldsMap.put("suppliercomment", ResManager.loadKDString("原因说明:200px", "BidShortlistedAuditPlugin_11", "scm-bid-formplugin", new Object[0]));

            // Rows come from each enroll section's supplierenrollentry collection instead of
            // supplierentry.
            List<Map<String, Object>> signList =  this.buildData(bidenrollsection,true);
            if(!CollectionUtils.isEmpty(signList)){
                MobileDynamicEntryUtils.rebuildGridCols(this.getView(),KEY_SIGNENTITY,signList,fieldsMap);
            }
        }
    }

    /**
     * Flattens the supplier entries of every section into one list of row maps keyed by grid field
     * names. isSign chooses the entry collection and the property names read. Returns null for a
     * null or empty input, and an empty list when sections exist but hold no entries.
     */
    private List<Map<String, Object>> buildData(DynamicObjectCollection bidsections,boolean isSign){
        if (CollectionUtils.isEmpty(bidsections)){
            return null;
        }
        List<Map<String,Object>> list = new ArrayList<>();
        for (DynamicObject bidsectionObj : bidsections){
            DynamicObjectCollection projectentrys = null;
            if (isSign) {
                projectentrys =  bidsectionObj.getDynamicObjectCollection("supplierenrollentry");
            } else{
                projectentrys =  bidsectionObj.getDynamicObjectCollection("supplierentry");
            }
            if(!CollectionUtils.isEmpty(projectentrys)) {
                for (DynamicObject dy : projectentrys) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    // The entry's primary key goes in as the row id alongside the visible columns.
                    map.put("id",dy.getPkValue());
                    if (isSign) {
                        map.put("sectionname", bidsectionObj.getString("entrysectionname"));
                        //供应商
                        DynamicObject supplier = dy.getDynamicObject("enrollsupplier");
                        // A missing supplier reference shows as an empty string instead of failing
                        // on getString.
                        map.put("supplier", supplier == null ? "" : supplier.getString("name"));
                        //供应商联系人
                        map.put("suppliercontact",dy.getString("enrollsuppliercontact"));
                        //供应商联系电话
                        map.put("contactphone",dy.getString("enrollcontactphone"));
                        //供应商邮箱
                        map.put("email",dy.getString("enrollemail"));
                        //供应商联系地址
                        map.put("address",dy.getString("enrolladdress"));
                        //供应商传真
                        map.put("fax",dy.getString("enrollfax"));
                        //供应商统计信息
                        DynamicObject statistic = dy.getDynamicObject("enrollsupplierstatistic");
                        //供应商入围次数
                        map.put("invitedqty", statistic == null ? "" : statistic.getString("invitedqty"));
                        //供应商中标次数
                        map.put("wonqty", statistic == null ? "" : statistic.getString("wonqty"));
                        // The boolean flag is shown as localized yes or no text.
                        map.put("isinvitation", dy.getBoolean("isinvitation") ?
                                ResManager.loadKDString("是", "BidShortlistedAuditPlugin_14", "scm-bid-formplugin", new Object[0]) :
                                ResManager.loadKDString("否", "BidShortlistedAuditPlugin_15", "scm-bid-formplugin", new Object[0]));
                        //原因说明
                        map.put("suppliercomment", dy.getString("enrollsuppliercomment"));
                    } else {
                        //标段名称
                        map.put("sectionname", bidsectionObj.getString("sectionname"));
                        //供应商
                        DynamicObject supplier = dy.getDynamicObject("supplier");
                        map.put("supplier", supplier == null ? "" : supplier.getString("name"));
                        //供应商联系人
                        map.put("suppliercontact",dy.getString("suppliercontact"));
                        //供应商联系电话
                        map.put("contactphone",dy.getString("contactphone"));
                        //供应商邮箱
                        map.put("email",dy.getString("email"));
                        //供应商联系地址
                        map.put("address",dy.getString("address"));
                        //供应商传真
                        map.put("fax",dy.getString("fax"));
                        //邀请函状态
                        String invitationstatus = dy.getString("invitationstatus");

                        // Maps the stored status code to its display text. A code that matches
                        // none of the four values, including null, passes through unchanged.
                        if (InvitationStatusEnum.ACCEPTED.getCode().equals(invitationstatus)) {
                            invitationstatus = InvitationStatusEnum.ACCEPTED.getText();
                        } else if (InvitationStatusEnum.REJECTED.getCode().equals(invitationstatus)) {
                            invitationstatus = InvitationStatusEnum.REJECTED.getText();
                        } else if (InvitationStatusEnum.UNCONFIRM.getCode().equals(invitationstatus)) {
                            invitationstatus = InvitationStatusEnum.UNCONFIRM.getText();
                        } else if (InvitationStatusEnum.UNSEND.getCode().equals(invitationstatus)) {
                            invitationstatus = InvitationStatusEnum.UNSEND.getText();
                        }
                        map.put("invitationstatus", invitationstatus);
                        //供应商统计信息
                        DynamicObject statistic = dy.getDynamicObject("supplierstatistic");
                        //供应商入围次数
                        map.put("invitedqty", statistic == null ? "" : statistic.getString("invitedqty"));
                        //供应商中标次数
                        map.put("wonqty", statistic == null ? "" : statistic.getString("wonqty"));
                        //原因说明
                        map.put("suppliercomment", dy.getString("suppliercomment"));

                    }
                    list.add(map);
                }
            }
        }
        // The list holds rows from all sections in section order, then entry order within each
        // section.
        return list;
    }

}
