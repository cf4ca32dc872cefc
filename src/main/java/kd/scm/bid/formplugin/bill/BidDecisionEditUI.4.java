package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.DynamicTabHelper;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener,CellClickListener{
	private IBidDecisionService service = new BidDecisionServiceImpl();
	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

	
	//关闭回调
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		//发布、查看或撤销中标公告回调事件
		if (StringUtils.equals(closedCallBackEvent.getActionId(), FormTypeConstants.getFormConstant("annosection", this.getClass()))) {
			Map<String, Object> returnmap = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if(returnmap != null){
				FormShowParameter parameter = (FormShowParameter) returnmap.get("parameter");
				int nowChose = (int) returnmap.get("nowChose");
				int realChonse = (int) returnmap.get("realChonse");
				Object sectionid = returnmap.get("sectionid");
				Object operType = parameter.getCustomParam("operType");
				Object pkid = parameter.getCustomParam("pkid");
				Long mainOrgId = Long.valueOf(parameter.getCustomParam("mainOrgId").toString());
				if(operType != null && operType.equals("opendecianno")){
					Object id = parameter.getCustomParam("id");
					List<Map<String, Object>> sectionList = (List<Map<String, Object>>) parameter.getCustomParam("sectionList");
					List<Map<String, Object>> choseSection = new ArrayList<Map<String, Object>>();
					choseSection.add(sectionList.get(nowChose));
            		BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId(FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()));
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setCustomParam("sectionCount", realChonse);
					showParameter.setStatus(OperationStatus.ADDNEW);
					showParameter.setCustomParam("dbid", id);
					showParameter.setCustomParam("pkid", pkid);
					showParameter.setCustomParam("mainOrgId", mainOrgId);
					showParameter.setCustomParam("parentType", "decision");
					showParameter.setCustomParam("sectionList", choseSection);
					showParameter.setCaption(ResManager.loadKDString("中标公告","BidDecisionEditUI_3","scm-bid-formplugin"));
					getView().showForm(showParameter);
				}else if(operType != null && operType.equals("checkdecianno")){
					Map<String, Object> map = annocumentService.getAnnouncementPKIdMap(pkid,"decision", sectionid);
					if(map != null){
						FormShowParameter showParameter = new FormShowParameter();
						showParameter.setFormId(FormTypeConstants.getFormConstant("announcement_preview", this.getClass()));
						showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						showParameter.setStatus(OperationStatus.VIEW);
						showParameter.setCustomParam("annomap", map);
						showParameter.setCustomParam("attachformid", FormTypeConstants.getFormConstant("announcement", this.getClass()));
						if(parameter.getCustomParam("purtype") != null){
							showParameter.setCustomParam("purtype", parameter.getCustomParam("purtype"));
						}
						getView().showForm(showParameter);
					}else {
						getView().showTipNotification(ResManager.loadKDString("未编制中标公告，不允许查看。","BidDecisionEditUI_4","scm-bid-formplugin"));
					}
				}else if(operType != null && operType.equals("revokedescanno")){
					String billStatus = annocumentService.getBillStatus(pkid, "decision", sectionid);
					if(billStatus != null){
						if(billStatus.equals(BillStatusEnum.SAVE.getVal())){
							getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。","BidDecisionEditUI_5","scm-bid-formplugin"));
						}
						if(billStatus.equals(BillStatusEnum.RELEASED.getVal())){
							annocumentService.changeAnnoStatusToA(pkid, "decision", sectionid);
							getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。","BidDecisionEditUI_6","scm-bid-formplugin"));
						}
					}else{
						getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。","BidDecisionEditUI_5","scm-bid-formplugin"));
					}	
				}
			}
		}
		//附件回调
		if (null != returnData && "attachment".equals(actionId)) {
			Map<String, Object> map = (Map<String, Object>) returnData;
			String clickFieldName = (String) map.get("type");
			Integer size = (Integer) map.get("size");
			Integer rowIndex = (Integer) map.get("rowIndex");
			this.getModel().setValue(clickFieldName, size, (int)rowIndex);
		}
		// 签约回调
		else if("sign".equals(actionId)){
			Object rd = closedCallBackEvent.getReturnData();
			if (rd != null && "signSuccess".equals(rd)) {
				//签约成功
				this.getView().showSuccessNotification(ResManager.loadKDString("签约成功。","BidDecisionEditUI_7","scm-bid-formplugin"));
				// 更新页面子单据标段的签约状态
				Object id = this.getModel().getDataEntity().getPkValue();
				DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("decision", this.getClass()));
				DynamicObjectCollection decisionSectionCol = decision.getDynamicObjectCollection("bidsection");
				Map<Object, String> signDetail4Section = new HashMap<Object, String>(16);
				for (DynamicObject decisionSection : decisionSectionCol) {
					signDetail4Section.put(decisionSection.getPkValue(), decisionSection.getString("signstatus"));
				}
				// 更新数据
				DynamicObjectCollection doc = this.getModel().getEntryEntity("bidsection");
				for (int i = 0; i < doc.size(); i++) {
					DynamicObject section = doc.get(i);
					Object id4Section = section.getPkValue();
					if (id4Section != null) {
						String signStatus = signDetail4Section.get(id4Section);
						if (signStatus != null) {
							this.getModel().setValue("signstatus", signStatus, i);
						}
					}
				}
			}
		}else if(FormTypeConstants.getFormConstant("selectsection", this.getClass()).equals(actionId)){
			Object bidDecisionId = this.getModel().getDataEntity().getPkValue();
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (returnDataMap == null) {
				return;
			}
			Object noticeOrLetter = returnDataMap.get("noticeOrLetter");
			Object sectionId = returnDataMap.get("sectionId");
			DynamicObject bidDecision = service.getBidDecisionSingle((Long) bidDecisionId);
			BillShowParameter showParameter = new BillShowParameter();
			String sectionName = "";
			if ("notice".equals(noticeOrLetter.toString())) {
				showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice", this.getClass()));
				DynamicObject bidProject = (DynamicObject) bidDecision.get("bidproject");
				Object noticeId = null;
				boolean issendwinnotice = false;
				DynamicObjectCollection bidSectionDynamicObjectCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
				for (DynamicObject sectionItem : bidSectionDynamicObjectCollection) {
					if (sectionId.toString().equals(sectionItem.get("id").toString())) {
						issendwinnotice = (boolean) sectionItem.get("issendwinnotice");
						sectionName = sectionItem.getString("sectionname");
					}
				}
				if (issendwinnotice) {
					showParameter.setStatus(OperationStatus.VIEW);
					showParameter.setCaption(ResManager.loadKDString("查看中标通知书","BidDecisionEditUI_8","scm-bid-formplugin"));
				} else {
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCaption(ResManager.loadKDString("发送中标通知书","BidDecisionEditUI_9","scm-bid-formplugin"));
				}
				if (bidProject != null) {
					QFilter projectFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
					QFilter decisitionSectionFilter = new QFilter("decisionsectionid", "=" ,Long.parseLong(sectionId.toString()));
					DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", this.getClass()), "id", new QFilter[] {projectFilter,decisitionSectionFilter});
					if (winnotice != null) {
						noticeId = winnotice.get("id");
					}
				}
				showParameter.setPkId(noticeId);
			} else if ("letter".equals(noticeOrLetter.toString())) {
				List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
				if (listSuppliers == null || listSuppliers.size() <= 0) {
					getView().showTipNotification(ResManager.loadKDString("当前标段下的供应商均已中标，不需要发送感谢信。","BidDecisionEditUI_10","scm-bid-formplugin"));
					return;
				}
				showParameter.setFormId(FormTypeConstants.getFormConstant("thanksletter", this.getClass()));
				DynamicObject bidProject = (DynamicObject) bidDecision.get("bidproject");
				Object letterId = null;
				boolean issendthanksletter = false;
				DynamicObjectCollection bidSectionDynamicObjectCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
				for (DynamicObject sectionItem : bidSectionDynamicObjectCollection) {
					if (sectionId.toString().equals(sectionItem.get("id").toString())) {
						issendthanksletter = (boolean) sectionItem.get("issendthanksletter");
						sectionName = sectionItem.getString("sectionname");
					}
				}
				if (issendthanksletter) {
					showParameter.setStatus(OperationStatus.VIEW);
					showParameter.setCaption(ResManager.loadKDString("查看感谢信","BidDecisionEditUI_11","scm-bid-formplugin"));
				} else {
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCaption(ResManager.loadKDString("发送感谢信","BidDecisionEditUI_12","scm-bid-formplugin"));
				}
				if (bidProject != null) {
					QFilter projectFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
					QFilter decisitionSectionFilter = new QFilter("decisionsectionid", "=", Long.parseLong(sectionId.toString()));
					DynamicObject thanksletter = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("thanksletter", this.getClass()), "id", new QFilter[] { projectFilter,decisitionSectionFilter });
					if (thanksletter != null) {
						letterId = thanksletter.get("id");
					}
				}
				showParameter.setPkId(letterId);
			}
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("sectionId", sectionId);
			showParameter.setCustomParam("bidDecisionId",bidDecisionId);
			showParameter.setCustomParam("sectionName", sectionName);
			showParameter.setHasRight(true);
			getView().showForm(showParameter);
		}
		if(FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()).equals(actionId)
				&& closedCallBackEvent.getReturnData() != null){
			Object[] resultObject = (Object[]) closedCallBackEvent.getReturnData();
			HashMap<String,Object> resultMap = (HashMap<String, Object>) resultObject[0];
			int entryCurrentRowIndex = (int) resultMap.get("entryCurrentRowIndex");
			String supplierid = (String) resultMap.get("supplierid");
			
			ArrayList<Map<String,Object>> resultList = (ArrayList<Map<String, Object>>) resultMap.get("resultList");
			Map<String, Map<String,Object>> finalResultMap = (Map<String, Map<String, Object>>) resultMap.get("finalResultList");
			
			IDataModel model = this.getModel();
			model.setEntryCurrentRowIndex("bidsection",entryCurrentRowIndex);

			DynamicObject currencySection = model.getEntryRowEntity("bidsection", entryCurrentRowIndex);
			DynamicObjectCollection parentFinalPurDetails = currencySection.getDynamicObjectCollection("supfinaldetail");
			DynamicObjectCollection parentBackPurDetails = currencySection.getDynamicObjectCollection("supbackdetail");
			DynamicObjectCollection parentPurEntrys = currencySection.getDynamicObjectCollection("supplierentry");
			//声明总额
			BigDecimal tenderprice = new BigDecimal(0);//中标价款
			BigDecimal taxrate = new BigDecimal(0);//税率
			BigDecimal pricevat = new BigDecimal(0);//增值税
			BigDecimal exceptvat = new BigDecimal(0);//去税金额
			BigDecimal supplierRateSum = new BigDecimal(0);
			BigDecimal supplierRateCount = new BigDecimal(0);
			BigDecimal ltenderprice = new BigDecimal(0);//中标价款
			BigDecimal ltaxrate = new BigDecimal(0);//税率
			BigDecimal lpricevat = new BigDecimal(0);//增值税
			BigDecimal lexceptvat = new BigDecimal(0);//去税金额
			BigDecimal lsupplierRateSum = new BigDecimal(0);
			BigDecimal lsupplierRateCount = new BigDecimal(0);
			
			String appId = this.getModel().getDataEntityType().getAppId();
			
			int l = parentBackPurDetails.size();
			for (int i = 0; i < l; i++) {
			DynamicObject parentBackPurDetail = (DynamicObject) parentBackPurDetails.get(i);
			final String parentSupplierid = parentBackPurDetail.getDynamicObject("pursupplier").getString("id");
				String ppurentrycontent = parentBackPurDetail.getString("purentrycontent") == null ? "" : parentBackPurDetail.getString("purentrycontent");
				String ppurentryprojectid = parentBackPurDetail.getDynamicObject("purentryproject") == null ? "" : parentBackPurDetail.getDynamicObject("purentryproject").getString("id");
				String pmaterialid = parentBackPurDetail.getDynamicObject("materialid") == null ? "" : parentBackPurDetail.getDynamicObject("materialid").getString("id");
				String pmaterialdes = parentBackPurDetail.getString("materialdes") == null ? "" : parentBackPurDetail.getString("materialdes");//描述都有可能为空
				String presourceitem = "";
				if("rebm".equals(appId))
					presourceitem = parentBackPurDetail.getDynamicObject("resourceitem") == null ? "" : parentBackPurDetail.getDynamicObject("resourceitem").getString("id");
			
	            if(StringUtils.equals(supplierid, parentSupplierid)) {
	            	int ll = resultList.size();
					for (int ii = 0; ii < ll; ii++) {
						Map<String,Object> resultDetailMap = resultList.get(ii);
						String purentrycontent = (String) resultDetailMap.get("purentrycontent");
						String purentryprojectid = (String) resultDetailMap.get("purentryprojectid");
						String materialid = (String) resultDetailMap.get("materialid");
						String materialdes = (String) resultDetailMap.get("materialdes");
						String resourceitem = resultDetailMap.get("resourceitem") == null ? "" : resultDetailMap.get("resourceitem").toString();
						
						//比对的字段都相同时，设置值
						if(StringUtils.equals(ppurentrycontent, purentrycontent)
								&& StringUtils.equals(ppurentryprojectid, purentryprojectid)
								&& StringUtils.equals(pmaterialid, materialid)
								&& StringUtils.equals(pmaterialdes, materialdes)
								&& StringUtils.equals(presourceitem, resourceitem)) {
							model.setValue("inclutaxprice", resultDetailMap.get("inclutaxprice"), i);
							model.setValue("inclutaxamount", resultDetailMap.get("inclutaxamount"), i);
							model.setValue("bd_taxrate", resultDetailMap.get("bd_taxrate"), i);
							model.setValue("taxrate", resultDetailMap.get("taxrate"), i);
							model.setValue("taxamount", resultDetailMap.get("taxamount"), i);
							model.setValue("excepttaxamount", resultDetailMap.get("excepttaxamount"), i);
							model.setValue("qty", resultDetailMap.get("qty"), i);
							model.setValue("costrate", resultDetailMap.get("costrate"), i);
							
							tenderprice = tenderprice.add(new BigDecimal(resultDetailMap.get("inclutaxamount")+""));
							pricevat = pricevat.add(new BigDecimal(resultDetailMap.get("taxamount")+""));
							exceptvat = exceptvat.add(new BigDecimal(resultDetailMap.get("excepttaxamount")+""));
							supplierRateSum = supplierRateSum.add(new BigDecimal(resultDetailMap.get("costrate") +""));
							supplierRateCount = supplierRateCount.add(new BigDecimal(1));	
						}
					}
	            }	
			}
			if (parentPurEntrys != null && parentPurEntrys.size() > 0) {
				int l1 = parentPurEntrys.size();
				for (int i = 0; i < l1; i++) {
					DynamicObject parentPurEntry = (DynamicObject) parentPurEntrys.get(i);
					if (StringUtils.equals(supplierid, parentPurEntry.getDynamicObject("supplier").getString("id"))) {
						if(resultList.size() == 1) {
							Map<String,Object> resultDetailMap = (Map<String, Object>) resultList.get(0);
							model.setValue("tendertaxrate", resultDetailMap.get("taxrate"), i);
						//去税金额为 0时不计算税率，避免除零
						}else if(exceptvat.compareTo(new BigDecimal(0)) !=0){
							//计算加权后税率（加权后增值税额/加权后去税金额）
							taxrate = pricevat.divide(exceptvat, 4, BigDecimal.ROUND_HALF_UP);
							model.setValue("tendertaxrate", taxrate.multiply(new BigDecimal("100")), i);
						}
						model.setValue("tendervat", pricevat, i);
						model.setValue("tenderexceptvat", exceptvat, i);
						model.setValue("tenderprice", tenderprice, i);
						model.setValue("rate", supplierRateSum, i);
					}
				}
				
			}
			int l1 = parentFinalPurDetails.size();//计算中标供应商（最终推荐投标供应商）相关的金额值 
			for (int i = 0; i < l1; i++) {//最终推荐投标供应商分录 
				DynamicObject parentFinalPurDetail = (DynamicObject) parentFinalPurDetails.get(i);//中标供应商分录
				String parentSupplierid = parentFinalPurDetail.getDynamicObject("lpursupplier").getString("id");//中标供应商id
				String ppurentrycontent = parentFinalPurDetail.getString("lpurentrycontent") == null ? "" : parentFinalPurDetail.getString("lpurentrycontent");//投标分录 
				String ppurentryprojectid = parentFinalPurDetail.getDynamicObject("lpurentryproject") == null ? "" : parentFinalPurDetail.getDynamicObject("lpurentryproject").getString("id");//投标产品分类(采购品类)
				String pmaterialid = parentFinalPurDetail.getDynamicObject("lmaterialid") == null ? "" : parentFinalPurDetail.getDynamicObject("lmaterialid").getString("id");//物料
				String pmaterialdes = parentFinalPurDetail.getString("lmaterialdes") == null ? "" : parentFinalPurDetail.getString("lmaterialdes");//描述都有可能为空
				String presourceitem = "";
				if("rebm".equals(appId))
					presourceitem = parentFinalPurDetail.getDynamicObject("lresourceitem") == null ? "" : parentFinalPurDetail.getDynamicObject("lresourceitem").getString("id");
	            String key = parentSupplierid+ppurentrycontent + ppurentryprojectid + pmaterialid + pmaterialdes + presourceitem;//包含【最终推荐投标供应商、投标分录、投标产品分类、物料、描述、资源项】的key
	            if(StringUtils.equals(supplierid, parentSupplierid)) {//supplierid中标供应商的ID，parentSupplierid最终推荐投标供应商id
	            	Map<String,Object> dataMap = finalResultMap.get(key);
	            	if(dataMap == null){
						parentFinalPurDetail.set("isdelinsonpage", Boolean.TRUE);
					}else{
		            	model.setValue("linclutaxprice", dataMap.get("linclutaxprice"), i);
		            	model.setValue("linclutaxamount", dataMap.get("linclutaxamount"), i);
		            	model.setValue("lbd_taxrate", dataMap.get("lbd_taxrate"), i);
		            	model.setValue("ltaxrate", dataMap.get("ltaxrate"), i);
		            	model.setValue("ltaxamount", dataMap.get("ltaxamount"), i);
		            	model.setValue("lqty", dataMap.get("lqty"), i);
		            	model.setValue("lexcepttaxamount", dataMap.get("lexcepttaxamount"), i);
		            	model.setValue("lcostrate", dataMap.get("lcostrate"), i);
		            	
		            	ltenderprice = ltenderprice.add(new BigDecimal(dataMap.get("linclutaxamount")+""));
						lpricevat = lpricevat.add(new BigDecimal(dataMap.get("ltaxamount")+""));
						lexceptvat = lexceptvat.add(new BigDecimal(dataMap.get("lexcepttaxamount")+""));
						lsupplierRateSum = lsupplierRateSum.add(new BigDecimal(dataMap.get("lcostrate") +""));
						lsupplierRateCount = lsupplierRateCount.add(new BigDecimal(1));
	            	}
	            }	
			}
			parentPurEntrys = this.getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex).getDynamicObjectCollection("supplierentry");
			if (parentPurEntrys != null && parentPurEntrys.size() > 0) {
				int l2 = parentPurEntrys.size();
				for (int i = 0; i < l2; i++) {
					DynamicObject parentPurEntry = (DynamicObject) parentPurEntrys.get(i);
					if (StringUtils.equals(supplierid, parentPurEntry.getDynamicObject("supplier").getString("id"))) {
						ltaxrate=lexceptvat.compareTo(BigDecimal.ZERO ) == 0 ? BigDecimal.ZERO :lpricevat.divide(lexceptvat, 4, BigDecimal.ROUND_HALF_UP );
						parentPurEntry.set("finaltaxrate", ltaxrate.multiply(new BigDecimal("100")));
						parentPurEntry.set("finalvat", lpricevat);
						parentPurEntry.set("finalexceptvat", lexceptvat);
						parentPurEntry.set("finalprice", ltenderprice);
						parentPurEntry.set("finalrate", lsupplierRateSum);
						getView().updateView("supplierentry");
						// 按评标定标办法重新计算供应商排名
						DynamicObject evaluatedecideway = model.getDataEntity(true).getDynamicObject("evaluatedecideway");
						String evaname = evaluatedecideway.getString("name");
						if (evaname.equals(ResManager.loadKDString("合理低价法","BidDecisionEditUI_38","scm-bid-formplugin"))) {
							rangeSupplierEntry();
						} else {
							rangeSupplierEntryByScore();
						}
						sumAmount();
						return;
					}
				}
			}
		}
	}

}
