/*
 * Fills a child grid ("entryentity") with one supplier's quote detail rows for one bid section,
 * recalculates the row amounts as the user edits, and hands the rows back to the calling page.
 * beforeBindData picks where the rows come from based on the parent form id and the
 * "tendergrading" flag. The sources are the parent's bid-open section, a JSON array passed in
 * custom params, a loaded bid-open bill, or the project's per-section details. afterBindData then
 * hides or locks columns by bidType and isratebidding, and propertyChanged keeps the total, tax
 * and net amounts consistent. On the "callbacksave" operation, beforeDoOperation checks the
 * bid-open bill status, returns the rows to the parent view and closes the page.
 */
package kd.scm.bid.formplugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.BizLog;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.BidOpenSupplierDetailConstant;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * 
 * <b>投标供应商明细，目前用于供应商多分录</b>
 *
 */
public class BidOpenSupplierDetailEdit extends AbstractFormPlugin {
	/**
	 * Used only in beforeBindData, to load the bid project and, when a section has no supplier
	 * rows, the project's detail collection for that section by name.
	 */
	private  IBidProjectService projectService = new BidProjectServiceImpl();
	/**
	 * Builds the grid rows before binding. It works out the project, the app prefix and the
	 * field-key lists, and then fills rows from one of two parent-form groups. After that it hides
	 * "baritemap" when the portal parameter is on and refreshes the grid.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
		boolean tenderGrading=false;
		// A missing "tendergrading" param casts to a null Boolean, and unboxing it throws; the
		// catch turns that into false.
		try {
			tenderGrading = (Boolean)this.getView().getFormShowParameter().getCustomParam("tendergrading");
		} catch (Exception ex) {
			tenderGrading = false;
		}
		DynamicObject bidProjectData = null;
		// With tender grading, the project id comes from the "bidProject" custom param (it must be
		// a Long). Otherwise it comes from the parent bill's bidproject field.
		if(tenderGrading) {
			Long bidProjectId = (Long)this.getView().getFormShowParameter().getCustomParam("bidProject");
			bidProjectData = projectService.getBidProjectAllById(bidProjectId);
		}else {
			DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
			bidProjectData = projectService.getBidProjectAllById(bidProject.getLong("id"));
		}
		// The app prefix is the text before the first underscore of the project's entity type id.
		// For example, "rebm_x" gives "rebm", and that prefix is then joined to form ids such as
		// "rebm_bidopen".
		String appId = bidProjectData.getString("entitytypeid").split("_")[0];
		// 规则校验，在2级页面的分录中，可独立编辑的列
		// 需要根据招标单据类型进行区分
		String[] moreKeys;
		String[] lessKeys;
		// moreKeys lists the fields copied from existing supplier-detail rows. lessKeys lists the
		// fields copied when rows are seeded from project details.
		if("rebm".equals(appId)) {
			moreKeys = BidOpenSupplierDetailConstant.rebmMoreFieldKeys();
			lessKeys = BidOpenSupplierDetailConstant.rebmLessFieldKeys();
		}else {
			moreKeys = BidOpenSupplierDetailConstant.moreFieldKeys();
			lessKeys = BidOpenSupplierDetailConstant.lessFieldKeys();
		}


		// Parent is the bid-open bill or its history form. Rows come from the parent view's
		// in-memory data, not from the database.
		if (StringUtils.equals(appId + "_bidopen", parentFormId)
				|| StringUtils.equals(appId + "_bidopen_history", parentFormId)) {
			DynamicObjectCollection purDetails = null;
			// The param must be present and an Integer; a missing value fails when unboxed.
			int entryCurrentRowIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
			DynamicObject currencySection = this.getView().getParentView().getModel()
					.getEntryRowEntity("bidsection", entryCurrentRowIndex);
			DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
			if (bidsection != null && bidsection.size() > 0) {
				// Picks the section at the parent's current row index. If the index is past the
				// end, purDetails stays null and the seeding branch below runs.
				for (int k = 0; k < bidsection.size(); k++) {
					if (entryCurrentRowIndex == k) {
						purDetails = bidsection.get(k).getDynamicObjectCollection("supplierdetail");
					}
				}
			}
			String supplierid = (String) this.getView().getFormShowParameter().getCustomParam("supplierid");
			String sectionId = (String) this.getView().getFormShowParameter().getCustomParam("sectionId");
			IDataModel model = this.getView().getModel();
			DynamicObject currencySupplier = null;

			// 分录
			if (purDetails != null && purDetails.size() > 0) {
				// Copies only the detail rows whose supplier id text equals supplierid. A section
				// with rows but none for this supplier yields an empty grid, not seeded rows.
				for (int i = 0; i < purDetails.size(); i++) {
					currencySupplier = purDetails.get(i).getDynamicObject("pursupplier");
					if (!StringUtils.equals(currencySupplier.getString("id"), supplierid)) {
						continue;
					}
					int index = model.createNewEntryRow("entryentity");
					model.setValue("sectionid", sectionId, index);
					model.setValue("supplier", currencySupplier, index);
					for (String key : moreKeys) {
						model.setValue(key, purDetails.get(i).get(key), index);
					}
				}
			} else {
				// The section has no supplier details yet, so one row is seeded per project detail
				// of the section with that name. The supplier is set from the id string.
				DynamicObjectCollection pSupplierDetails = projectService.getMaDetailCollectionByProjectAndSec(bidProjectData,
						currencySection.getString("sectionname"));
				if (pSupplierDetails != null && pSupplierDetails.size() > 0) {
					for (int j = 0; j < pSupplierDetails.size(); j++) {
						int index = model.createNewEntryRow("entryentity");
						model.setValue("sectionId", sectionId, index);
						model.setValue("supplier", supplierid, index);
						for (String key : lessKeys) {
							model.setValue(key, pSupplierDetails.get(j).get(key), index);
						}
					}
				}
			}
			// In view status the "baritemap" item is hidden.
			int operationStatus =this.getView().getFormShowParameter().getStatus().getValue();
			BizLog.log(ResManager.loadKDString("页面状态operationStatus", "BidOpenSupplierDetailEdit_0", "scm-bid-formplugin") + operationStatus);
			if(operationStatus == OperationStatus.VIEW.getValue()) {
				BizLog.log(ResManager.loadKDString("页面状态operationStatus进来了", "BidOpenSupplierDetailEdit_1", "scm-bid-formplugin") + operationStatus);
				this.getView().setVisible(false, new String[] {"baritemap"});
			}
		
		}
		// 寻源单“报价”提交投标，点击后弹出2级页面
		else if (StringUtils.equals(appId + "_supplierbackbid", parentFormId)|| StringUtils.equals(appId + "_onlinebideval", parentFormId) || StringUtils.equals(appId + "_bidevaluation", parentFormId)|| StringUtils.equals(appId + "_tendergrading", parentFormId) ||StringUtils.equals(appId + "_onlinebideval_history", parentFormId)||StringUtils.equals(appId + "_onlinebideval_histor", parentFormId)||StringUtils.equals(appId + "_supplierinvalid", parentFormId)||StringUtils.equals(appId + "_rebackbid", parentFormId)) {
			// Parent is one of the quote, evaluation, grading, invalidation or re-bid forms. Here
			// the section is identified by name and id from custom params, and the bill by
			// bidOpenId.
			String supplierid = (String) this.getView().getFormShowParameter().getCustomParam("supplierid");
			String sectionId = (String) this.getView().getFormShowParameter().getCustomParam("sectionId");
			String sectionName = (String) this.getView().getFormShowParameter().getCustomParam("sectionName");
			Long bidOpenId = (Long) this.getView().getFormShowParameter().getCustomParam("bidOpenId");
			IDataModel model = this.getView().getModel();
			if(tenderGrading) {
				// The parent passes the detail rows as a fastjson array. Each non-null element
				// becomes one row, and reference fields arrive as nested objects whose "id" is
				// used.
				JSONArray purDetails = (JSONArray)this.getView().getFormShowParameter().getCustomParam("purDetails");
				if(purDetails != null && purDetails.size() > 0) {
					for (int j = 0; j < purDetails.size(); j++) {
						JSONObject purDetail = (JSONObject) purDetails.get(j);
						if(purDetail == null) {
							continue;
						}
						JSONObject  materObject = (JSONObject)purDetail.get("materialid");
						JSONObject  purEntryProjectObject = (JSONObject)purDetail.get("purentryproject");
						JSONObject  purEntryContentObject = (JSONObject)purDetail.get("purentrycontent");
						int index = model.createNewEntryRow("entryentity");
						model.setValue("sectionId", sectionId, index);
						model.setValue("supplier", supplierid, index);
						
						//采购内容项
						Long purEntryContentId = 0L;
						// When no purentryproject object is sent, the field is set to id 0.
						if(purEntryProjectObject != null)
						   purEntryContentId = purEntryProjectObject.getLong("id"); 
						model.setValue("purentryproject", purEntryContentId, index);
						if(purEntryContentObject != null) {
							// Only the text for the current request language is kept. With
							// language zh_CN, the map entry keyed "zh_CN" becomes the LocaleString
							// value, and an empty map leaves the field unset.
							Lang lang=RequestContext.get().getLang();
							Map<String, Object> purEntryContentMap = purEntryContentObject;
							if(!CollectionUtils.isEmpty(purEntryContentMap)) {
								model.setValue("purentrycontent", new LocaleString(lang.name(),purEntryContentMap.get(lang.name())), index);
							}
						}
						//采购内容明细
						if(materObject != null)
							model.setValue("materialid", materObject.getLong("id"), index);
						// Numeric fields are read with getBigDecimal, so an absent key sets null
						// on the row.
						model.setValue("materialdes", purDetail.get("materialdes"),index); 
						model.setValue("qty", purDetail.getBigDecimal("qty"),index);
						model.setValue("taxrate", purDetail.getBigDecimal("taxrate"),index);
						model.setValue("inclutaxamount", purDetail.getBigDecimal("inclutaxamount"),index);
						model.setValue("inclutaxprice", purDetail.getBigDecimal("inclutaxprice"),index);
						model.setValue("excepttaxamount", purDetail.getBigDecimal("excepttaxamount"),index);
						model.setValue("costrate", purDetail.getBigDecimal("costrate"),index);
						model.setValue("taxamount", purDetail.getBigDecimal("taxamount"),index);
						JSONObject  bdTaxrate = (JSONObject)purDetail.get("bd_taxrate");
						if(bdTaxrate != null)
							model.setValue("bd_taxrate", bdTaxrate.getLong("id"), index);
						
						//设置定标商明细的工程量清单信息，资源项等信息
						if("rebm".equals(appId)) {
							// For the "rebm" app, the bill-of-quantities list number and name and
							// the resource item id are copied as well.
							model.setValue("listnumber", purDetail.get("listnumber"), index);
					    	model.setValue("listname", purDetail.get("listname"), index);
					    	JSONObject resourceitem = (JSONObject)purDetail.get("resourceitem");
					    	if(resourceitem != null){ model.setValue("resourceitem",resourceitem.getLong("id"), index);}
						}
					}
				}
			}else {
				// Loads the bid-open bill by bidOpenId and handles every section whose name equals
				// sectionName. Sections with duplicate names would each add rows.
				DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId,
						FormTypeConstants.getFormConstant("bidopen", this.getClass()));
				DynamicObjectCollection bidOpenSections = bidOpen.getDynamicObjectCollection("bidsection");
				for (DynamicObject bidOpenSection : bidOpenSections) {
					if (StringUtils.equals(bidOpenSection.getString("sectionname"), sectionName)) {
						DynamicObjectCollection purDetails = bidOpenSection.getDynamicObjectCollection("supplierdetail");
						DynamicObject currencySupplier = null;
						// 分录
						if (purDetails != null && purDetails.size() > 0) {
							for (int i = 0; i < purDetails.size(); i++) {
								currencySupplier = purDetails.get(i).getDynamicObject("pursupplier");
								if (purDetails.get(i) != null) {
									if (!StringUtils.equals(currencySupplier.getString("id"), supplierid)) {
										continue;
									}
									int index = model.createNewEntryRow("entryentity");
									model.setValue("sectionId", sectionId, index);
									model.setValue("supplier", currencySupplier, index);
									for (String key : moreKeys) {
										// Tax rate and cost rate are multiplied by 100 when copied
										// from the loaded bill, so 0.13 becomes 13.
										// propertyChanged divides taxrate by 100 again.
										if("taxrate".equals(key) || "costrate".equals(key))
										   model.setValue(key, new BigDecimal(purDetails.get(i).get(key).toString()).multiply(new BigDecimal("100")), index);
										else
										   model.setValue(key, purDetails.get(i).get(key), index);
									}
								} else {
									int index = model.createNewEntryRow("entryentity");
									model.setValue("sectionId", sectionId, index);
									model.setValue("supplier", currencySupplier, index);
									for (String key : moreKeys) {
										model.setValue(key, purDetails.get(i).get(key), index);
									}
								}
							}
						} else {
							// Same seeding as the bid-open branch, keyed by this section's name.
							DynamicObjectCollection pSupplierDetails = projectService.getMaDetailCollectionByProjectAndSec(bidProjectData,
									bidOpenSection.getString("sectionname"));
							if (pSupplierDetails != null && pSupplierDetails.size() > 0) {
								for (int j = 0; j < pSupplierDetails.size(); j++) {
									int index = model.createNewEntryRow("entryentity");
									model.setValue("sectionId", sectionId, index);
									model.setValue("supplier", supplierid, index);
									for (String key : lessKeys) {
										model.setValue(key, pSupplierDetails.get(j).get(key), index);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The "enable" system parameter is read for this app at the root org, and when true the
		// "baritemap" item is hidden in every branch.
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		BizLog.log(ResManager.loadKDString("是否开门户", "BidOpenSupplierDetailEdit_2", "scm-bid-formplugin") + enable);
		if (enable) {
			BizLog.log(ResManager.loadKDString("是否开门户进来了", "BidOpenSupplierDetailEdit_3", "scm-bid-formplugin") + enable);
			this.getView().setVisible(false, new String[] {"baritemap"});
		}
		

		// Rows were created through the model; this refreshes the grid so they are displayed.
		this.getView().updateView("entryentity");
	}

	/**
	 * Acts only on "callbacksave". It may cancel the save, and otherwise sends the grid rows to
	 * the parent, shows a message and closes this page.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		//供应商报价只有同场景下生效，即同样的分录下进行操作限制
		if(StringUtils.equals(operate.getOperateKey(), "callbacksave")) {
			//拦截保存明细
			Object id = this.getView().getFormShowParameter().getCustomParam("id");
			// The status check runs only when an "id" param is given and is not equal to the
			// Integer 0. Without it, the rows are returned unchecked.
			if (id != null && !id.equals(0)) {
				DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(id,
						FormTypeConstants.getFormConstant("bidopen", this.getClass()));
				String billstatus = bidOpen.getString("billstatus");
				// Only bills in status "A" or "D" may be saved. Any other status shows a tip and
				// cancels the operation, so nothing is returned to the parent.
				if (!billstatus.equals("A")&&
						!billstatus.equals("D")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前开标单据已被提交，不允许保存。",
							"BidOpenSupplierDetailEdit_4", "scm-bid-formplugin"));
					args.setCancel(true);
					return;
				}
		   }
		//回传数据给父页面
		DynamicObject purdetailmain = this.getModel().getDataEntity(true);
		// The parent receives a one-element array holding a map with entryCurrentRowIndex,
		// supplierid and resultList. resultList has one map per grid row.
		Object[] resultObject = new Object[1];
		Map<String, Object> resultMap = new HashMap<String,Object>();
		List<Object> resultList = new ArrayList<Object>();
		DynamicObjectCollection sonPurDetails = purdetailmain.getDynamicObjectCollection("entryentity");
		int entryCurrentRowIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
		String supplierid = (String) this.getView().getFormShowParameter().getCustomParam("supplierid");
		DynamicObject currencySection = this.getView().getParentView().getModel()
				.getEntryRowEntity("bidsection", entryCurrentRowIndex);
		currencySection.getDynamicObjectCollection("supplierdetail");
		resultMap.put("entryCurrentRowIndex", entryCurrentRowIndex);
		resultMap.put("supplierid", supplierid);
		for(DynamicObject sonPurDetail:sonPurDetails) {
			Map<String, Object> resultDetailMap = new HashMap<>();
			// Text and reference fields become "" when empty, while the amount and rate fields are
			// passed as they are and may be null.
			resultDetailMap.put("purentrycontent", sonPurDetail.getString("purentrycontent") == null? "":sonPurDetail.getString("purentrycontent"));
			resultDetailMap.put("purentryprojectid",sonPurDetail.getDynamicObject("purentryproject") == null? "":sonPurDetail.getDynamicObject("purentryproject").getString("id"));
			resultDetailMap.put("materialid",sonPurDetail.getDynamicObject("materialid") == null? "":sonPurDetail.getDynamicObject("materialid").getString("id"));
			resultDetailMap.put("materialdes",sonPurDetail.getString("materialdes")== null? "":sonPurDetail.getString("materialdes"));
			resultDetailMap.put("inclutaxprice",sonPurDetail.get("inclutaxprice"));
			resultDetailMap.put("inclutaxamount",sonPurDetail.get("inclutaxamount"));
			resultDetailMap.put("taxrate",sonPurDetail.get("taxrate"));
			resultDetailMap.put("taxamount",sonPurDetail.get("taxamount"));
			resultDetailMap.put("excepttaxamount",sonPurDetail.get("excepttaxamount"));
			resultDetailMap.put("costrate",sonPurDetail.get("costrate"));
			resultList.add(resultDetailMap);
		}
		resultMap.put("resultList", resultList);
		resultObject[0]=resultMap;
		// The data is handed to the parent before the message is shown and the page is closed.
		this.getView().returnDataToParent(resultObject);
		this.getView().showMessage(ResManager.loadKDString("报价明细保存成功！",
				"BidOpenSupplierDetailEdit_5", "scm-bid-formplugin"));
		this.getView().close();
		}
	}

	/**
	 * Recomputes the row's amounts after a field change. Which field drives the total depends on
	 * bidType: unit price when it is 1, the total itself otherwise. Tax rate changes recompute tax
	 * for any type.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] datas = e.getChangeSet();
        String keyname=e.getProperty().getName();
        // Only the first change entry is used, so its row index and old value stand for the whole
        // event.
        ChangeData changedata =  datas[0];
        Object oldVal = changedata.getOldValue();
		int rowindex = changedata.getRowIndex();
		// Empty qty or taxrate values count as 0, so the formulas below never see null.
		BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", rowindex)== null ? new BigDecimal(0) :(BigDecimal)this.getModel().getValue("qty", rowindex);
		BigDecimal taxrate = (BigDecimal)this.getModel().getValue("taxrate", rowindex)== null ? new BigDecimal(0) :(BigDecimal)this.getModel().getValue("taxrate", rowindex);
		BigDecimal inclutaxamount = new BigDecimal(0);
		BigDecimal taxamount = new BigDecimal(0);
		BigDecimal excepttaxamount = new BigDecimal(0);
		((Boolean)this.getView().getFormShowParameter().getCustomParam("isMaterialpur")).booleanValue();
		// The "bidType" param must be present as an Integer, or the cast fails.
		int bidtype=(int)this.getView().getFormShowParameter().getCustomParam("bidType");
		// bidType 1 is price-driven. A new unit price above zero sets the total to qty × price. A
		// zero or negative price puts the old value back, leaves the total at 0 and skips the tax
		// step.
		if(bidtype == 1) {
				if(keyname.equals("inclutaxprice")) {
					BigDecimal inclutaxprice = (BigDecimal)this.getModel().getValue("inclutaxprice", rowindex)== null ? new BigDecimal(0) :(BigDecimal)this.getModel().getValue("inclutaxprice", rowindex);
					Integer isZero =inclutaxprice.compareTo(BigDecimal.ZERO);//1代表单价大于零
					if (isZero >0){
						// For example, qty 3 and price 10.005 give 30.015, which rounds half-up to
						// 30.02.
						inclutaxamount = qty.multiply(inclutaxprice).setScale(2, BigDecimal.ROUND_HALF_UP);
						this.getModel().setValue("inclutaxamount", inclutaxamount, rowindex);
					}
					else {
						this.getModel().setValue("inclutaxprice", oldVal, rowindex);
					}
				
					if (inclutaxamount.compareTo(new BigDecimal(0)) != 0) {
						// With r = taxrate/100, tax = total × r / (1 + r) rounded to 2 places, and
						// net = total − tax. Dividing by 100 always ends exactly, but dividing by
						// 1 + r may not, hence the explicit scale. For example, total 113 at 13
						// gives tax 13.00 and net 100.00.
						taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
						.divide((new BigDecimal(1)).add(taxrate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);				
						excepttaxamount = inclutaxamount.subtract(taxamount);				
						this.getModel().setValue("taxamount", taxamount, rowindex);
						this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
					}				
				}
			} else {
				// For other bid types the total is entered directly. A positive total drives the
				// same tax split, and zero or a negative value restores the old total.
				if(keyname.equals("inclutaxamount")) {
					inclutaxamount = (BigDecimal)this.getModel().getValue("inclutaxamount", rowindex)== null ? new BigDecimal(0) :(BigDecimal)this.getModel().getValue("inclutaxamount", rowindex);				
					int isZero =inclutaxamount.compareTo(BigDecimal.ZERO);//1代表总价大于零
					if (isZero > 0){
						taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
						.divide((new BigDecimal(1)).add(taxrate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);				
						excepttaxamount = inclutaxamount.subtract(taxamount);				
						this.getModel().setValue("taxamount", taxamount, rowindex);
						this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
					}
					else {
						this.getModel().setValue("inclutaxamount", oldVal, rowindex);
					}
				}
			}
		// 实现选择税率带出税率同时联动出金额
		if(keyname.equals("taxrate")) {
			// A tax rate change re-splits the current total (0 when empty) using the rate read
			// above. It does this whatever the bidType.
			inclutaxamount = (BigDecimal)this.getModel().getValue("inclutaxamount", rowindex)== null ? new BigDecimal(0) :(BigDecimal)this.getModel().getValue("inclutaxamount", rowindex);
			taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
					.divide((new BigDecimal(1)).add(taxrate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);				
			excepttaxamount = inclutaxamount.subtract(taxamount);				
			this.getModel().setValue("taxamount", taxamount, rowindex);
			this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);	
		}else if(keyname.equals("bd_taxrate")) {
			// Choosing a tax-rate record copies its rate into taxrate, and clearing it sets 0.
			Object newVal = changedata.getNewValue();
			if(newVal == null)
				this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
			else {
				DynamicObject bd_taxrate = (DynamicObject)newVal;
				this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
			}
		}
	}

	/**
	 * Column visibility is set after binding, once the rows from beforeBindData exist.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 采购类型model状态设置
		setPurTypeModelStatus();
	}

	/**
	 * 多分录采购内容可见性设置
	 */
	private void setPurTypeModelStatus() {
		// "isratebidding" must be present as a Boolean, or unboxing fails.
		boolean isratebidding = (Boolean)this.getView().getFormShowParameter().getCustomParam("isratebidding");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// bidType defaults to 0 when absent and is parsed from its text, so both Integer and
		// String values work.
		Integer bidType = Integer.parseInt(customParams.getOrDefault("bidType", 0).toString());
		if(bidType != 0) {
			this.getView().setVisible(false, new String[]{"purentrycontent"});
			this.getView().setVisible(false, new String[]{"costrate"});
			EntryGrid detailGrid = this.getControl("entryentity");
			// The "inclutaxamount" column gets property "l" set to 55, and the field is then
			// disabled for these bid types.
			detailGrid.setColumnProperty("inclutaxamount", "l", 55);
			this.getView().setEnable(false, new String[]{"inclutaxamount"});
			
			//工程量清单项目，按招标类型隐藏资源项或物料信息
			  if(StringUtils.equals("rebm", this.getView().getParentView().getModel().getDataEntityType().getAppId())) {
				// For a parent in the "rebm" app, bidType 1 hides the resource-item columns, and
				// other nonzero types hide the material columns.
				if(bidType == 1) {
					this.getView().setVisible(false, new String[]{"resourceitem"});
					this.getView().setVisible(false, new String[]{"resitemname"});
					this.getView().setVisible(false, new String[]{"resourcemodel"});
					this.getView().setVisible(false, new String[]{"resourceunit"});
				}else {
					this.getView().setVisible(false, new String[]{"materialname"});
					this.getView().setVisible(false, new String[]{"materialid"});
					this.getView().setVisible(false, new String[]{"model"});
					this.getView().setVisible(false, new String[]{"unit"});
				}
			  }
		
			//采购类型不亮必填星号
			FieldEdit purTypeControl = (FieldEdit)this.getView().getControl("inclutaxamount");
			// The total is no longer shown as mandatory.
			purTypeControl.setMustInput(false);
		}else {
			//隐藏物料，物料名称，需求，产品要求
			this.getView().setVisible(false, new String[]{"materialid"});
			// For bidType 0, all material, resource, quantity, price and tax-rate-record columns
			// are hidden, leaving amount or rate columns only.
			this.getView().setVisible(false, new String[]{"materialname"});
			this.getView().setVisible(false, new String[]{"materialdes"});
			this.getView().setVisible(false, new String[]{"model"});
			this.getView().setVisible(false, new String[]{"unit"});
			this.getView().setVisible(false, new String[]{"qty"});
			this.getView().setVisible(false, new String[]{"inclutaxprice"});
			this.getView().setVisible(false, new String[]{"resourceitem"});
			this.getView().setVisible(false, new String[]{"resitemname"});
			this.getView().setVisible(false, new String[]{"resourcemodel"});
			this.getView().setVisible(false, new String[]{"resourceunit"});
			this.getView().setVisible(false, new String[]{"bd_taxrate"});
			// Without rate bidding the cost rate is hidden. With it, the total, tax rate, tax and
			// net columns are hidden, so only the cost rate is entered.
			if(!isratebidding) {
				this.getView().setVisible(false, new String[]{"costrate"});
			}else {
				this.getView().setVisible(false, new String[]{"inclutaxamount"});
				this.getView().setVisible(false, new String[]{"taxrate"});
				this.getView().setVisible(false, new String[]{"taxamount"});
				this.getView().setVisible(false, new String[]{"excepttaxamount"});
			}
		}
		
	}
}
