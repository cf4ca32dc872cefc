/*
 * Fills and locks automatically computed supplier scores on the online bid evaluation score grid.
 * autoCalScore loads the current bid-open record and collects the items flagged as quotation
 * indexes. It then asks QuotationScoreSchUtil for each supplier's base score ratio in the current
 * section and writes full mark times ratio into each supplier's suppscore_<number>new column,
 * after which it marks the parent as calculated. lockAutoCalScoreRowColumn disables those same
 * cells unless the caller allows editing them. Both act only when the form is shown in edit
 * status, and both skip subtotal and total rows, which they recognise by localized type text.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.BigDecimalUtil;
import kd.scm.bid.common.util.QuotationScoreSchUtil;

/**
 * 在线开标-商务评标页面- 权重或单项算力-自动
 * 
 *
 */
public class OnlineBidEvalAutoScoreUtil {
	
	/**
	 * The evaluation form's view and model that this helper reads and writes, plus the app id
	 * passed to the supplier score lookup.
	 */
	IDataModel dataModel;
	String appId;
	IFormView formView;
	//日志
    private final Log LOG=LogFactory.getLog(this.getClass()); //FJ-Ignore

	public OnlineBidEvalAutoScoreUtil(IFormView formView,IDataModel dataModel, String appId) {
		this.formView = formView;
		this.dataModel = dataModel;
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * 锁定：权重或单项算力-自动
	 * 
	 * @param autoScoreItemList
	 * @param columnKeys
	 */
	public void lockAutoCalScoreRowColumn(List<String> autoScoreItemList, List<String> columnKeys) {

		FormShowParameter formShowParameter = formView.getFormShowParameter();
		// Any status other than edit, such as view, leaves every cell as it is.
		if (OperationStatus.EDIT.getValue() != formShowParameter.getStatus().getValue()) {// 不处于编辑状态
			return;
		}

		// The caller supplies this flag; when it is true, computed scores stay editable and
		// nothing is locked.
		boolean iscaneditautoscore = (boolean) formShowParameter.getCustomParam("iscaneditautoscore");//是否可编辑自动算分计算的分数
		if (iscaneditautoscore) {// 可编辑,不锁定单元格
			return;
		}

		if (autoScoreItemList == null || autoScoreItemList.size() == 0) {// 没有算分项
			return;
		}

		DynamicObjectCollection onlinebidevalscoreEntries = dataModel.getEntryEntity("onlinebidevalscore");
		if (onlinebidevalscoreEntries == null || onlinebidevalscoreEntries.size() == 0) {
			return;
		}

		// 小计和合计行
		List<String> totalRowTypeList = new ArrayList<>();
		totalRowTypeList.add(ResManager.loadKDString("技术部分合计", "OnlineBidEvalScoreEdit_0", "scm-bid-formplugin", new Object[0]));
		totalRowTypeList.add(ResManager.loadKDString("商务部分合计", "OnlineBidEvalScoreEdit_1", "scm-bid-formplugin", new Object[0]));
		totalRowTypeList.add(ResManager.loadKDString("合计", "OnlineBidEvalScoreEdit_2", "scm-bid-formplugin", new Object[0]));

		for (int i = 0; i < onlinebidevalscoreEntries.size(); i++) {
			DynamicObject onlinebidevalscore = onlinebidevalscoreEntries.get(i);

			String type = onlinebidevalscore.getString("type");
			// Total rows are matched by localized text, so these strings must equal what the grid
			// writes into the type column.
			if (totalRowTypeList.contains(type)) {
				continue;
			}
			String item = onlinebidevalscore.getString("item");

			if (item != null && autoScoreItemList.contains(item)) {
				for (String lockKey : columnKeys) {
					// Only supplier score columns following the suppscore_...new pattern are
					// locked; any other key in the list is ignored.
					if (lockKey != null && lockKey.startsWith("suppscore_") && lockKey.endsWith("new")) {
						try {// 防止重复报错
							// Disabling works per row index and column, and failures are logged
							// rather than raised, so one cell does not stop the rest.
							this.formView.setEnable(Boolean.FALSE, i, new String[] { lockKey });
						} catch (Exception e) {
							this.LOG.error(e.getMessage(), e);
						}
					}
				}
			}
		}
	}

	/**
	 * 权重或单项算力-自动,计算评标分
	 * 
	 * @return
	 */
	public List<String> autoCalScore() {
		FormShowParameter formShowParameter = formView.getFormShowParameter();
		if (OperationStatus.EDIT.getValue() != formShowParameter.getStatus().getValue()) {// 不处于编辑状态
			return null;
		}

		String sectionName = (String) formShowParameter.getCustomParam("sectionName");
		// The caller supplies the section name, the bid-open id and both flags as custom
		// parameters.
		long currBidOpenId = (long) formShowParameter.getCustomParam("currBidOpenId");
		boolean iscaneditautoscore = (boolean) formShowParameter.getCustomParam("iscaneditautoscore");//是否可编辑自动算分计算的分数
		boolean isscorecalculatedauto = (boolean) formShowParameter.getCustomParam("isscorecalculatedauto");//自动算分已经计算

		// Recalculation is skipped only when scores are editable and were already computed, so
		// manual edits are kept; when scores are locked, they are recomputed on every call.
		if (iscaneditautoscore && isscorecalculatedauto) {// 可编辑状态并且，已经计算过算分结果则不再计算
			return null;
		}

		String bidOpenEntityName = FormTypeConstants.getFormConstant("bidopen",this.getClass());
		DynamicObject currBidOpen = BusinessDataServiceHelper.loadSingle(currBidOpenId, bidOpenEntityName);
		DynamicObject quotationscoresch = currBidOpen.getDynamicObject("quotationscoresch");
		
		if (quotationscoresch == null) {// 没有报价评分方案，没有算分项
			return null;
		}
		List<String> autoScoreItemList = getAutoScoreItemList(currBidOpen);
		if (autoScoreItemList.size() == 0) {// 没有算分项
			return null;
		}

		Object quotationScoreSchId = currBidOpen.get("quotationscoresch.id");
        
        // 各供应商的算分项
		Map<String,List> supplierCalScoreItemMap = QuotationScoreSchUtil.getSupplierCalScoreItem(getAppId(),currBidOpenId, quotationScoreSchId);
		// 当前标段的供商 算分项
		String key = "0_"+sectionName;
		List<Map> supplierCalScoreItemList = supplierCalScoreItemMap.get(key);

		DynamicObjectCollection onlinebidevalscoreEntries = dataModel.getEntryEntity("onlinebidevalscore");

		if (onlinebidevalscoreEntries != null && onlinebidevalscoreEntries.size() != 0) {

			// ①先取各项的满分分数
			// 小计和合计行
			List<String> totalRowTypeList = new ArrayList<>();
			totalRowTypeList.add(ResManager.loadKDString("技术部分合计", "OnlineBidEvalScoreEdit_0", "scm-bid-formplugin", new Object[0]));
			totalRowTypeList.add(ResManager.loadKDString("商务部分合计", "OnlineBidEvalScoreEdit_1", "scm-bid-formplugin", new Object[0]));
			totalRowTypeList.add(ResManager.loadKDString("合计", "OnlineBidEvalScoreEdit_2", "scm-bid-formplugin", new Object[0]));

			// Field names are taken from the first row's type, which all rows share, and are used
			// to check that a supplier column exists.
			EntryType entryEntityType = (EntryType) (onlinebidevalscoreEntries.get(0))
					.getDynamicObjectType();
			Map<String, IDataEntityProperty> entryFields = entryEntityType.getFields();

			for (DynamicObject onlinebidevalscore : onlinebidevalscoreEntries) {

				String type = onlinebidevalscore.getString("type");
				if (totalRowTypeList.contains(type)) {
					continue;
				}

				String item = onlinebidevalscore.getString("item");
				// 该项的满分
				BigDecimal standardScore = BigDecimal.ZERO;
				// In weight mode the full mark is 100 for every item; otherwise it is the row's
				// own score value.
				String scoremode = currBidOpen.getString("scoremode");
				//若评分方式为权重则取满分100
				if(scoremode!=null && scoremode.equals("weight")) {
					standardScore = new BigDecimal(100);
				}else {
					standardScore = onlinebidevalscore.getBigDecimal("score");
					
				}
				
				if (autoScoreItemList.contains(item)) {// 算分项

					for (Map supplierData : supplierCalScoreItemList) {
						String suppliernumber = (String) supplierData.get("suppliernumber");
						BigDecimal baseScoreRations = (BigDecimal) supplierData.get("baseScoreRations");
						
						// Supplier numbers become column keys in lower case with dots replaced, so
						// S.01 maps to suppscore_s_01new.
						suppliernumber =suppliernumber.toLowerCase(); 
						suppliernumber = suppliernumber.replace( '.','_');// a.b 会报错				
						String newSuppScoreKey = "suppscore_"+suppliernumber+"new";
						
						// Suppliers with no such column on the grid are skipped without notice.
						if (entryFields.containsKey(newSuppScoreKey)) {

							// 算分
							BigDecimal score =BigDecimalUtil.multiplyBigDecimal(standardScore, baseScoreRations);
								
							if (score.compareTo(BigDecimal.ZERO)<0) {
								score = BigDecimal.ZERO;
							}
							onlinebidevalscore.set(newSuppScoreKey, score);
						}
					}

				}

			}
		}

		//isscorecalculatedauto
		formView.getParentView().getModel().setValue("isscorecalculatedauto", Boolean.TRUE);
		// The flag is set on the parent model, and sendFormAction pushes that change to the parent
		// page, so a later call with editable scores skips recalculation.
		formView.sendFormAction(formView.getParentView());
		// Returns the item list for use by lockAutoCalScoreRowColumn; every early exit above
		// returns null instead.
		return autoScoreItemList;

	}

	/**
	 * 获取权重或单项算力-自动,算分项
	 * 
	 * @param currBidOpen 当前的标段开标单
	 */
	public static List<String> getAutoScoreItemList(DynamicObject currBidOpen) {

		// Gathers items with quotationindex true from all bid-open detail rows. An item listed in
		// several rows appears once per row, and no match gives an empty list rather than null.
		List<String> itemList = new ArrayList<String>();

		DynamicObjectCollection entryentityCol = currBidOpen.getDynamicObjectCollection("entryentity");//开标明细
		for (DynamicObject entryentity : entryentityCol) {
			DynamicObjectCollection bidopen_evalitementryCol = entryentity
					.getDynamicObjectCollection("bidopen_evalitementry");//评分项目
			for (DynamicObject bidopen_evalitementry : bidopen_evalitementryCol) {
				String item = bidopen_evalitementry.getString("item");
				boolean quotationindex = bidopen_evalitementry.getBoolean("quotationindex");//是否报价评分指标
				if (quotationindex) {// 算分项
					itemList.add(item);
				}
			}
		}

		return itemList;
	}

}
