package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

@SuppressWarnings({"unchecked"})
public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {

	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
	
    /**
     * 排名
     *
     * @title 排名
     *
     */
    public void rangeSupplierEntryByFinalrate(){
        //根据评分重新排序获取排名
        DynamicObjectCollection ses=(DynamicObjectCollection)getModel().getEntryEntity("supplierentry");
        List<Double> scoreSet= ses.stream()
                .map(se -> se.getBigDecimal("finalrate"))
                .map(BigDecimal::doubleValue)
                .distinct()
                .sorted((p1, p2) -> Double.compare(p2, p1))
                .collect(Collectors.toList());
        int size = ses.size();
        //由小到大排序
        Collections.reverse(scoreSet);
        //排名
        for (int i=0;i<size;i++){
            BigDecimal p = (BigDecimal) getModel().getEntryRowEntity("supplierentry",i).getBigDecimal("finalrate");
            if(p==null){
                p=BigDecimal.ZERO;
            }
            int index = scoreSet.indexOf(p.doubleValue());
            if(index!=-1){
                getModel().setValue("range",index+1,i);
            }else{
                getModel().setValue("range",scoreSet.size()+1,i);
            }
        }
    }

    /**
     * 根据单据状态实现单据的布局
     *
     */
    private void setBillStatus() {
        IDataEntityProperty property = getModel().getProperty("billstatus");
        // 隐藏签约按钮
        getView().setVisible(Boolean.FALSE, new String[]{"sign"});
        if (property != null) {
            if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                String value = (String) getModel().getValue("billstatus");
                if (BillStatusEnum.SAVE.getVal().equals(value) || BillStatusEnum.DISBEGIN.getVal().equals(value)) {
                    boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
                    } else {
                        ((IBillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                } else if (BillStatusEnum.SUBMIT.getVal().equals(value)) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.SUBMIT);
                } else if (BillStatusEnum.AUDITING.getVal().equals(value) ||
                        BillStatusEnum.AUDITED.getVal().equals(value) ||
                        BillStatusEnum.SIGNED.getVal().equals(value) ||
                        BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.AUDIT);
                    // 未签约时显示签约按钮及签约状态
                    if (!BillStatusEnum.SIGNED.getVal().equals(value)) {
                        getView().setVisible(Boolean.TRUE, new String[]{"sign"});
                        getView().setVisible(Boolean.TRUE, new String[]{"signstatus"});
                    }
                    if (BillStatusEnum.SIGNED.getVal().equals(value)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unaudit"});
                        getView().setVisible(Boolean.TRUE, new String[]{"signstatus"});
                    } else if (BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unaudit"});
                        getView().setVisible(Boolean.TRUE, new String[]{"signstatus"});
                    }
                    if (BillStatusEnum.AUDITING.getVal().equals(value)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"bar_unaudit","sign","bar_audit"});
                    }
                } else if (BillStatusEnum.INVALID.getVal().equals(value)) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
                    getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unaudit"});
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object id = getModel().getValue("id");
        if (String.valueOf(id).equals("0")) {
            String changeFlag = (String) getPageCache().get("isChanged");
            if (changeFlag != null && changeFlag.equals("0")) {
                getModel().setDataChanged(false);
            }
        }
        String billStatus = (String)getModel().getValue("billstatus");
        if(BillStatusEnum.PARTSIGNED.getVal().equals(billStatus)
        		||BillStatusEnum.SIGNED.getVal().equals(billStatus)
        		||BillStatusEnum.AUDITED.getVal().equals(billStatus)
        		||BillStatusEnum.SUBMIT.getVal().equals(billStatus)
        		||BillStatusEnum.AUDITING.getVal().equals(billStatus)){
        	getModel().setDataChanged(false);
        }
        if("A".equals(billStatus)
        	||"B".equals(billStatus)
        	||"C".equals(billStatus)){
        	getModel().setDataChanged(false);
        }
        
    }

    
    /**
     * 根据单据状态控制删除、发布中标公告及撤销中标公告按钮的显示
     *
     */
    private void controlListBtnStatus() {
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        String billStatus = src.getString("billstatus");
        IFormView view = getView();
        if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            view.setVisible(Boolean.TRUE, new String[]{"bar_del"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"bar_del"});
        }

        if(BillStatusEnum.AUDITED.getVal().equals(billStatus)){
        	String appId = getView().getFormShowParameter().getServiceAppId();
    		boolean enable = SystemParamHelper.getSystemParameter(appId,OrgUnitHelper.ROOT_ORG_ID,"enable");
    		if(!enable){
    			view.setVisible(Boolean.FALSE, new String[]{"releasedescacco"});
    		}else{
    			Object pkid = annocumentService.getProjectPKId(id);
    			DynamicObject project = BusinessDataServiceHelper.loadSingle(pkid, FormTypeConstants.getFormConstant("project",this.getClass()));
    			if(BidModeHelper.isPublicBidding(project)){
    				view.setVisible(Boolean.TRUE, new String[]{"releasedescacco"});
    				
    	            Long projectId = src.getLong("bidproject.id");
    	            QFilter bidProjectQFilter = new QFilter("bidproject","=",projectId.toString());
    	            QFilter annotypeQFilter = new QFilter("annotype","=","decision");
    	            QFilter billstatusFilter = new QFilter("billstatus","=",BillStatusEnum.RELEASED.getVal());
    	            Boolean canRevokedescacco = QueryServiceHelper.exists("bid_announcement", new QFilter[]{bidProjectQFilter,annotypeQFilter,billstatusFilter});
    	            
    	            if(canRevokedescacco){
    	                view.setEnable(Boolean.TRUE, new String[]{"revokedescacco"});
    	            }else {
    	                view.setEnable(Boolean.FALSE, new String[]{"revokedescacco"});
    	            }
    			}else{
    				view.setVisible(Boolean.FALSE, new String[]{"releasedescacco"});
    			}
    		}
        }else{
        	view.setVisible(Boolean.FALSE, new String[]{"releasedescacco"});
        }
    }


    /**
     * 发布中标公告
     *
     */
    private void itemClickAnnouncementProMsg() {
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        DynamicObject org = (DynamicObject) src.getDynamicObject("org");
        Long mainOrgId = (Long) org.getPkValue();
        Object pkid = annocumentService.getProjectPKId(id);
        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
            if (sectionList != null && sectionList.size() > 0) {
                DynamicObject[] announcements = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("decisionannouncement",this.getClass()),
                        "section",
                        new QFilter[]{new QFilter("bidproject", "=", pkid.toString())});
                Set<String> isExitSectionSet = Arrays.stream(announcements)
                        .map(item -> item.getString("section"))
                        .collect(Collectors.toSet());
                int sectionSum = sectionList.size();
                for (Iterator<Map<String, Object>> iterator = sectionList.iterator(); iterator.hasNext(); ) {
                    Map<String, Object> section = iterator.next();
                    if (isExitSectionSet.contains(section.get("sectionPkid").toString())) {
                        iterator.remove();
                    }
                }
                if (sectionList.size() == 0) {
                    //校验发布中标公告
                    getView().showTipNotification(
                            ResManager.loadKDString("该招标项不存在未发布中标公告的标段，不允许发布。", "BidDecisionListUI_38", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                if (sectionSum == 1) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("decisionannouncement",this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    annocumentService.getBillStatus(pkid, "decision");
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCaption(ResManager.loadKDString("中标公告", "BidDecisionEditUI_3", "scm-bid-formplugin", new Object[0]));
                    showParameter.setHasRight(true);
                    getView().showForm(showParameter);
                } else {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("annosection",this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("id", id);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("operType","opendecianno");
                    showParameter.setCloseCallBack(new CloseCallBack(this, FormTypeConstants.getFormConstant("annosection",this.getClass())));
                    showParameter.setHasRight(true);
                    getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 查看中标公告
     *
     */
    private void itemClickCheckAnnouncement(){
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(FormTypeConstants.getFormConstant("decisionannouncement",this.getClass()));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("parentType", "decision");
            showParameter.setCustomParam("projectPkid", pidAndSecColMap.get("projectPkid"));
            getView().showForm(showParameter);
        }

    }

    /**
     * 撤销中标公告
     *
     */
    private void itemClickRevokeAnnouncement() {
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        DynamicObject org = (DynamicObject) src.getDynamicObject("org");
        Long mainOrgId = (Long) org.getPkValue();
        Object pkid = annocumentService.getProjectPKId(id);
        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
            if (sectionList != null && sectionList.size() > 0) {
                if (sectionList.size() == 1) {
                    String billStatus = annocumentService.getBillStatus(pkid, "decision");
                    if (billStatus != null) {
                        if (billStatus.equals(BillStatusEnum.SAVE.getVal())) {
                            getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。", "BidDecisionEditUI_5", "scm-bid-formplugin", new Object[]{}));
                        }
                        if (billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                            annocumentService.changeAnnoStatusToA(pkid, "decision");
                            getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。", "BidDecisionEditUI_6", "scm-bid-formplugin", new Object[]{}));
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。", "BidDecisionEditUI_5", "scm-bid-formplugin", new Object[]{}));
                    }
                } else {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("annosection",this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("id", id);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("operType", "revokedescanno");
                    showParameter.setCloseCallBack(new CloseCallBack(this, FormTypeConstants.getFormConstant("annosection",this.getClass())));
                    getView().showForm(showParameter);
                }
            }
        }
    }
    /**
     * 判断是否隐藏分数所用的决标方式标识
     */
    public Long getDecideWayToWhetherHideScore(){
    	return Long.parseLong("493255064807351296");
    }
}
