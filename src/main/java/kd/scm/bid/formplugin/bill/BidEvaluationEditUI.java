/*
 * Rebuilds the evaluation-result entry of a bid evaluation bill each time the form binds data, and
 * ranks the suppliers of each bid section. beforeBindData calls calculateRank. That method loads
 * the linked bid-opening bill, saves the existing candidate flags and remarks, clears the entry,
 * and then builds a map of eligible suppliers for each section, keyed by supplier id. The map is
 * filled in a fixed order: grading results, averaged expert scores, a total score, clarified
 * tender prices, the saved candidate and remark, and sometimes the technical result of another
 * evaluation. The map is then sorted by a comparator chosen from the evaluation method and written
 * back as ranked rows. Column visibility is adjusted last. getQuestionClarify supplies the
 * clarification bills used for the price step.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;

/**
 * Declares the row-click and select-rows listener interfaces, but this class defines no handler
 * method for either of them.
 */
public class BidEvaluationEditUI extends AbstractFormPlugin implements RowClickEventListener, SelectRowsEventListener {
	/**
	 * Loads the bid-opening bill once per recalculation. That bill supplies the sections, the
	 * supplier entries, the evaluation method and the scoring settings.
	 */
	private IBidOpenService bidOpenService = new BidOpenServiceImpl();
	//日志对象
	private static Log logger = LogFactory.getLog(BidEvaluationEditUI.class);
	
	/**
	 * Runs before the form fills its controls. The result entry is therefore recomputed from
	 * current data on every bind instead of being shown as it was saved.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		calculateRank();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
	
	/**
	 * Puts a refresh marker into the page cache before the refresh operation runs. Nothing in this
	 * class reads the "isRefresh" key.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		AbstractOperate cotrol = (AbstractOperate) event.getSource();
		String operateKey = cotrol.getOperateKey();
		if(operateKey.equals("refresh")) {
			getView().getPageCache().put("isRefresh", "true");
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		// Only writes a log line when save, submit, audit or unaudit succeeds. The ranking is not
		// recomputed after these operations.
		OperationResult operationResult = event.getOperationResult();
		String operateKey = event.getOperateKey();
		if(operateKey.equals("save") || operateKey.equals("submit") || operateKey.equals("audit")||operateKey.equals("unaudit")) {
			boolean success = operationResult.isSuccess();
			if(success) {
				logger.info("SAVERanking！");
			}
		}
	}
		
	/**
	 * 计算评标结果
	 */
	public void calculateRank(){
		// The current bill. Its entry collections are edited in place, so the rebuilt rows go
		// straight into the form model.
		DynamicObject bidEvaluation = this.getModel().getDataEntity();// 评标
		// bidopenid must be set. Both toString and parseLong need a value, so an unlinked bill
		// fails here.
		Long bidopenId = Long.parseLong(getModel().getValue("bidopenid").toString());//关联的开标单id
		// The type argument is the third segment of this class's package name, which is "bid" for
		// kd.scm.bid.formplugin.bill.
		DynamicObject bidOpen = bidOpenService.getBidOpenByIdAndType(bidopenId, this.getClass().getPackage().getName().split("\\.")[2]);//开标单
		String evaltype = bidEvaluation.getString("evaltype");//评标类型
		// The evaluation method read from the opening bill. It decides which comparator and which
		// column layout are used further down.
		String evalMethod = bidOpen.getString("evaluatedmethod");//评标方法
		DynamicObjectCollection bidsection_DOC = bidOpen.getDynamicObjectCollection("bidsection");//招标标段（界面多行）
		// One row per section, each with a nested bidevalresult collection. This is the entry that
		// the rest of the method rebuilds.
		DynamicObjectCollection bidsectionenrollCol = bidEvaluation.getDynamicObjectCollection("bidsectionenroll");//评标标段登记
		//候选供应商
		Map<Long,Map<Long,Map<String, Object>>> mapCandidate = new HashMap<Long,Map<Long,Map<String, Object>>>();
		// Saves the user-edited values so they survive the rebuild. It maps each opening-section
		// id to a map from supplier id to that supplier's candidate flag and remark.
		if(bidsectionenrollCol != null && bidsectionenrollCol.size() > 0){
			//收集原单据的候选供应商信息和备注
			for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
				Map<Long,Map<String, Object>> map = new HashMap<>();
				DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
				for (DynamicObject bidevalResult_DOCC : bidevalResult_DOC) {
					Map<String, Object> map1 = new HashMap<String, Object>();
					map1.put("supplier", bidevalResult_DOCC.getDynamicObject("supplier"));
					map1.put("suppliername", bidevalResult_DOCC.getString("supplierName"));
					map1.put("suppliernumber", bidevalResult_DOCC.getString("supplierNumber"));
					map1.put("candidate", bidevalResult_DOCC.getBoolean("candidate"));
					map1.put("remark", bidevalResult_DOCC.getString("remark"));
					// Keyed by supplier id, so if a supplier appears twice in one section, only
					// its last row is kept.
					map.put(bidevalResult_DOCC.getDynamicObject("supplier").getLong("id"), map1);
				}
				mapCandidate.put(bidSectionenroll_DO.getLong("opensectid"), map);
			} 
			// The clear must come after the loop above, because that loop reads the rows being
			// removed. New section rows are added in the loop below.
			bidsectionenrollCol.clear();
		}
		String evalType = bidEvaluation.getString("evaltype");
		// Localized reason texts. They are compared with each supplier's invalid reason to decide
		// whether a supplier that failed the other part of the evaluation still takes part in this
		// one.
		String techEvalResult = ResManager.loadKDString("技术标评标不合格", "BidEvaluationEditUI_2", "scm-bid-formplugin");
		String busEvalResult = ResManager.loadKDString("商务标评标不合格", "BidEvaluationEditUI_3", "scm-bid-formplugin");
		// Reused across sections and cleared at the start of each, so it only ever holds the
		// current section's suppliers.
		Map<Object,Map<String, Object>> mapSupplier = new HashMap<>();
		for(DynamicObject bidsection_DO : bidsection_DOC){
			// Adds one new section row per opening section, in the opening bill's order.
			// opensectid links the row back to the saved candidates later.
			DynamicObject bidSectionenroll_DO = bidsectionenrollCol.addNew();
			bidSectionenroll_DO.set("sectname",bidsection_DO.getString("sectionname"));
			bidSectionenroll_DO.set("opensectid",bidsection_DO.getLong("id"));
			// The nested result collection of the new row. It stays empty until the suppliers have
			// been sorted.
			DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");//评标结果
			//供应商信息（供应商、投标价格、技术结果、商务结果、）
			DynamicObjectCollection supplierEntry_DOC = bidsection_DO.getDynamicObjectCollection("supplierentry");
			mapSupplier.clear();
			for(DynamicObject supplierEntry_DO : supplierEntry_DOC){
				// These four values decide whether the supplier joins this section's ranking.
				boolean isTender = supplierEntry_DO.getBoolean("supplier_istender");
				boolean isOut  = supplierEntry_DO.getBoolean("supplier_isinvalid");	
				boolean isOuts  = supplierEntry_DO.getBoolean("evalsupplierinvalid");
				String evalResult = supplierEntry_DO.getString("supplier_invalidreason");
				
				// A supplier is eligible if it tendered and is either not invalid, or is invalid
				// but also has evalsupplierinvalid set. In a business evaluation, an invalid
				// supplier is still left out when its reason is the technical-failure text. In a
				// technical evaluation, it is left out when its reason is the business-failure
				// text. Any other evaluation type adds no supplier, so its section rows stay
				// empty.
				if("MULTI".equals(evalType)){
					if((isTender && !isOut ) || (isTender && isOut &&isOuts) ){
						DynamicObject supplier = supplierEntry_DO.getDynamicObject("supplier");
						BigDecimal tenderPrice = supplierEntry_DO.getBigDecimal("supplier_tenderprice");
						Map<String, Object> map = new HashMap<>();
						map.put("tenderPrice", tenderPrice);
						map.put("supplier", supplier);
						map.put("supplierNumber", supplier.get("number"));
						map.put("supplierName",supplier.get("name") );
						// Keyed by the supplier's primary key. Later lookups by supplierid or
						// supplier.id only match when those values are of the same type as this
						// key.
						mapSupplier.put(supplier.getPkValue(), map);
					}
				} else if("BUSSINESS".equals(evalType)){
					if((isTender && !isOut ) || (isTender && isOut &&isOuts && !techEvalResult.equals(evalResult)) ){
						DynamicObject supplier = supplierEntry_DO.getDynamicObject("supplier");
						BigDecimal tenderPrice = supplierEntry_DO.getBigDecimal("supplier_tenderprice");
						Map<String, Object> map = new HashMap<>();
						map.put("tenderPrice", tenderPrice);
						map.put("supplier", supplier);
						map.put("supplierNumber", supplier.get("number"));
						map.put("supplierName",supplier.get("name") );
						mapSupplier.put(supplier.getPkValue(), map);
					}
				} else if("TECHNICAL".equals(evalType)){
					if((isTender && !isOut ) || (isTender && isOut &&isOuts && !busEvalResult.equals(evalResult)) ){
						DynamicObject supplier = supplierEntry_DO.getDynamicObject("supplier");
						BigDecimal tenderPrice = supplierEntry_DO.getBigDecimal("supplier_tenderprice");
						Map<String, Object> map = new HashMap<>();
						map.put("tenderPrice", tenderPrice);
						map.put("supplier", supplier);
						map.put("supplierNumber", supplier.get("number"));
						map.put("supplierName",supplier.get("name"));
						mapSupplier.put(supplier.getPkValue(), map);
					}
				}
			}
			
			//评标明细，默认、更新时用
			DynamicObjectCollection tenderGradingDetailLoadArray = QueryServiceHelper.query("bid_tendergradingdetail","evaluationid,opensectionid,supplierid,techevalresult,busevalresult", new QFilter[] {new QFilter("evaluationid", "=",bidEvaluation.getPkValue())});
			// Copies this evaluation's saved technical and business results onto the matching
			// suppliers. Rows for other opening sections are skipped by comparing section ids.
			for(int i =0;i<tenderGradingDetailLoadArray.size();i++){
				DynamicObject dynamicObject = tenderGradingDetailLoadArray.get(i);
				// Compares the queried opensectionid with the current section's primary key.
				if(!dynamicObject.get("opensectionid").equals(bidsection_DO.getPkValue()))continue;
				if(mapSupplier.containsKey(dynamicObject.get("supplierid"))){
					Map<String, Object> map = mapSupplier.get(dynamicObject.get("supplierid"));
					map.put("techevalresult",dynamicObject.get("techevalresult"));
					map.put("busevalresult",dynamicObject.get("busevalresult"));
				}
			}

			//评标评分明细
			BigDecimal techweight = (BigDecimal) bidEvaluation.get("techweight");
			// The technical and commercial weights. They are used only when the total is weighted,
			// not when it is a plain sum.
			BigDecimal commweight = (BigDecimal) bidEvaluation.get("commweight");
			BizLog.log("评标结果："+bidsection_DO.getString("sectionname"));
			
			String scoreDetailSelectFields="id,entryseq,technical,commercial,proficient,proficient.id,section.id,proficient.name,proficient.majortypenames,supplier.id,bidevaluationentry.supplier.id,bidevaluationentry.supplier.number,bidevaluationentry.supplier.name,commercialscore,technicalscore,bidevaluation.evaltype,bidevaluation.bidproject.id,bidevaluation.bidproject.bidopentype";
			QFilter filters = new QFilter("bidevaluation.id","=",bidEvaluation.getPkValue());
			// Expert score details are matched to the current section by section name, not by
			// section id.
			filters.and(new QFilter("section.sectionname", "=", bidsection_DO.getString("sectionname")));
			// The query returns flattened rows, one per expert score line for the section.
			DynamicObjectCollection bidEvalScoreDetailColl = QueryServiceHelper.query("bid_bidevalscoredetail",scoreDetailSelectFields, new QFilter[] { filters });
			if(bidEvalScoreDetailColl != null && bidEvalScoreDetailColl.size()>0) {
				for(int i=0; i< bidEvalScoreDetailColl.size(); i++) {
					DynamicObject dynamicObject = bidEvalScoreDetailColl.get(i);
					// Adds up each expert's scores per supplier. Suppliers outside the eligible
					// map are ignored.
					if(mapSupplier.containsKey(dynamicObject.get("supplier.id"))){
						Map<String, Object> map = mapSupplier.get(dynamicObject.get("supplier.id"));
						BigDecimal technicalscore = dynamicObject.getBigDecimal("technicalscore");
						// A null or zero score is skipped and does not count toward the average.
						// For example, technical scores of 80, 0 and 90 give technicalCount 2 and
						// a sum of 170.
						if(technicalscore!= null && technicalscore.compareTo(BigDecimal.ZERO)!= 0){
							if(map.get("technicalCount") != null){
								map.put("technicalCount", Integer.parseInt(map.get("technicalCount").toString())+1);
								map.put("technicalscore", technicalscore.add((BigDecimal)map.get("technicalscore")));
							}else{
								map.put("technicalCount", 1);
								map.put("technicalscore", technicalscore);
							}
						}
						BigDecimal commercialscore = dynamicObject.getBigDecimal("commercialscore");
						if(commercialscore!= null && commercialscore.compareTo(BigDecimal.ZERO)!= 0){
							if(map.get("commercialCount") != null){
								map.put("commercialCount", Integer.parseInt(map.get("commercialCount").toString())+1);
								map.put("commercialscore", commercialscore.add((BigDecimal)map.get("commercialscore")));
							}else{
								map.put("commercialCount", 1);
								map.put("commercialscore", commercialscore);
							}
						}
					}
				}
			}

			//计算评标结果
			for(Map map :mapSupplier.values()){
				//计算平均分
				BigDecimal technicalavgScore=BigDecimal.ZERO;
				// Averages to two decimals with rounding mode 4 (half-up). For example, 170 over 2
				// gives 85.00 and 250 over 3 gives 83.33. A supplier with no counted score gets
				// zero.
				if(map.get("technicalCount") != null){
					int technicalCount = Integer.parseInt(map.get("technicalCount").toString());
					BigDecimal technicalscore = (BigDecimal)map.get("technicalscore");
					technicalavgScore = technicalscore.divide(new BigDecimal(technicalCount), 2, 4);
					// The average overwrites the running sum under the same key, so this loop must
					// run only once per section.
					map.put("technicalscore", technicalavgScore);
				}else{
					map.put("technicalscore", BigDecimal.ZERO);
				}
				BigDecimal commercialavgScore =BigDecimal.ZERO;
				if(map.get("commercialCount") != null){
					int commercialCount = Integer.parseInt(map.get("commercialCount").toString());
					BigDecimal commercialscore = (BigDecimal)map.get("commercialscore");
					// Works the same way as the technical average, so a missing commercial count
					// leaves commercialavgScore at zero.
					commercialavgScore = commercialscore.divide(new BigDecimal(commercialCount), 2, 4);
					map.put("commercialscore", commercialavgScore);
				}else{
					map.put("commercialscore", BigDecimal.ZERO);
				}
				boolean isonlineeval = bidOpen.getBoolean("isonlineeval");
				String scoretype = bidOpen.getString("scoretype");
				// With online evaluation and score type "sum", the total is the technical average
				// plus the commercial average. Otherwise each average is weighted. For example,
				// averages of 80 and 90 with weights 0.6 and 0.4 give 48 + 36 = 84.
				if(isonlineeval && scoretype.equals("sum")){
					//计算合计得分，不乘权重
					map.put("comprehensivescore", technicalavgScore.add(commercialavgScore));
				}else{
					//计算合计得分，乘权重
					map.put("comprehensivescore", technicalavgScore.multiply(techweight).add(commercialavgScore.multiply(commweight)));
				}
			}

			//问题澄清单中的投标报价
			DynamicObject[] clarifyDataArray = getQuestionClarify(bidEvaluation.getPkValue());
			// Applies clarified prices. The bills arrive in ascending submit-date order, and only
			// clarification sections whose name equals the current section's name are used.
			if (clarifyDataArray != null && clarifyDataArray.length > 0) {
				for (int j = 0; j < clarifyDataArray.length; j++) {
					DynamicObject clarifyData = clarifyDataArray[j];
					DynamicObjectCollection clarifyBidSectionCol = clarifyData.getDynamicObjectCollection("bidsection");
					for (DynamicObject clarifyBidSection : clarifyBidSectionCol) {
						String clarifySectionName = clarifyBidSection.getString("sectionname");
						if (bidsection_DO.getString("sectionname").equals(clarifySectionName)) {
							DynamicObjectCollection clarifySupplierDetailCol = clarifyBidSection
									.getDynamicObjectCollection("supplierdetail");
							int size = clarifySupplierDetailCol.size();
							for (int i = 0; i < clarifySupplierDetailCol.size(); i++) {
								DynamicObject supplierDetail = clarifySupplierDetailCol.get(i);
								DynamicObject supplier = supplierDetail.getDynamicObject("pursupplier");
								// Only suppliers already in the eligible map have their price
								// changed. Other suppliers in a clarification are ignored.
								if (mapSupplier.containsKey(supplier.getPkValue())) {
									Map<String, Object> map = mapSupplier.get(supplier.getPkValue());
									BigDecimal tenderPrice = (BigDecimal) map.get("tenderPrice");
									// The first detail row starts the total from zero, so for that
									// supplier the clarified amounts replace the opening price.
									// Each later row for a supplier in the map adds its
									// tax-inclusive amount to the map's price.
									if(i==0) {
										tenderPrice=BigDecimal.ZERO;
									}
									// When the map has no price yet, the clarified amount is
									// stored directly instead of being added to null.
									if (tenderPrice == null) {
										map.put("tenderPrice", supplierDetail.getBigDecimal("inclutaxamount"));
									} else {
										map.put("tenderPrice",
												tenderPrice.add(supplierDetail.getBigDecimal("inclutaxamount")));
									}
								}
							}
						}
					}
				}
			}
			//根据原单据的候选供应商，填充mapSupplier中的候选，备注字段
			long opensectid = bidSectionenroll_DO.getLong("opensectid");
			// Restores the values saved before the entry was cleared. Suppliers that are no longer
			// eligible are skipped, and newly eligible ones get no candidate flag or remark.
			Map<Long, Map<String, Object>> candidateMap = mapCandidate.get(opensectid);
			if(!CollectionUtils.isEmpty(candidateMap)){
				for (Map.Entry<Long, Map<String, Object>> entry : candidateMap.entrySet()) {
					Object key = entry.getKey();
					Map<String, Object> map2 = mapSupplier.get(key);
					if(!CollectionUtils.isEmpty(map2)){
						Map<String, Object> value = entry.getValue();
						map2.put("candidate", value.get("candidate"));
						map2.put("remark", value.get("remark"));
					}
				}
			}
			// Decides whether ranking looks only at the business result. Every comparator below
			// reads this flag.
			boolean isBussiness = BidEvaluationUtil.getIsBussiness(evalMethod, evaltype, bidEvaluation);
			// 判断评标专家，如果是仅有商务评标，而招标方案为先技术评标，则需要获取出技术评标结果，以得到技术标评标结果
			if (!StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())
					&& evaltype.equals("BUSSINESS")) {
				DynamicObject bidprojectInfo = bidEvaluation.getDynamicObject("bidproject");
				String doctype = bidprojectInfo.getString("doctype");
				if (doctype != null && !doctype.equals("") && !doctype.equals("BUSSINESS")) {
					Long technicalID = null;
					DynamicObjectCollection bidevaluationCollection = QueryServiceHelper.query(
							FormTypeConstants.getFormConstant("bidevaluation", BidEvaluationEditUI.class),
							"id,evaltype,billstatus",
							new QFilter[] { new QFilter("bidproject", "=", bidprojectInfo.getPkValue()) });
					// Looks for a TECHNICAL evaluation of the project whose billstatus is "C". If
					// several match, the last one returned is used.
					for (DynamicObject bidevaluationInfo : bidevaluationCollection) {
						if (bidevaluationInfo.getString("evaltype").equals("TECHNICAL")
								&& bidevaluationInfo.getString("billstatus").equals("C")) {
							technicalID = bidevaluationInfo.getLong("id");
						}
					}

					// 获取出技术评标结果，以得到技术标评标结果
					DynamicObjectCollection tenderGradingDetailLoadArray1 = QueryServiceHelper.query(
							"bid_tendergradingdetail",
							"evaluationid,opensectionid,sectionname,supplierid,techevalresult,busevalresult",
							new QFilter[] { new QFilter("evaluationid", "=", technicalID) });
					// Rows are matched by section name here, and only the technical result is
					// copied. The business result loaded earlier from this bill is kept.
					for (int i = 0; i < tenderGradingDetailLoadArray1.size(); i++) {
						DynamicObject dynamicObject = tenderGradingDetailLoadArray1.get(i);
						if (!dynamicObject.get("sectionname").equals(bidsection_DO.getString("sectionname")))
							continue;
						if (mapSupplier.containsKey(dynamicObject.get("supplierid"))) {
							Map<String, Object> map = mapSupplier.get(dynamicObject.get("supplierid"));
							map.put("techevalresult", dynamicObject.get("techevalresult"));
						}
					}
				}
			}
			//评标结果（从投标报价低到高排序）
			if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode())) {
				// Ranking for the DX method. Missing results count as "0". A supplier whose
				// checked results are all "1" sorts ahead of one with any "0", and two such
				// suppliers are ordered by tender price ascending, with a missing price counting
				// as zero. When isBussiness is true, only the business result is checked.
				List<Map.Entry<Object, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());
				Collections.sort(list, new Comparator<Map.Entry<Object, Map<String, Object>>>() {
					@Override
					public int compare(Map.Entry<Object, Map<String, Object>> o1, Map.Entry<Object, Map<String, Object>> o2) {
						Map<String, Object> map1 = o1.getValue();
						Map<String, Object> map2 = o2.getValue();
						BigDecimal tenderPrice1 = (BigDecimal)map1.get("tenderPrice");
						BigDecimal tenderPrice2 = (BigDecimal)map2.get("tenderPrice");
						
						String techevalresult1 = (String) map1.get("techevalresult");
						String busevalresult1 = (String) map1.get("busevalresult");
						String techevalresult2 = (String) map2.get("techevalresult");
						String busevalresult2 = (String) map2.get("busevalresult");
						
						if(tenderPrice1 == null){
							tenderPrice1 = BigDecimal.ZERO;
						}
						if(tenderPrice2 == null){
							tenderPrice2 = BigDecimal.ZERO;
						}
						if (techevalresult1 == null || techevalresult1.equals("")) {
							techevalresult1 = "0";
						}
						if (techevalresult2 == null || techevalresult2.equals("")) {
							techevalresult2 = "0";
						}
						if (busevalresult1 == null || busevalresult1.equals("")) {
							busevalresult1 = "0";
						}
						if (busevalresult2 == null || busevalresult2.equals("")) {
							busevalresult2 = "0";
						}
						if (isBussiness) {
							if (busevalresult1.equals("0") && busevalresult2.equals("0")||busevalresult1.equals("0") && busevalresult2.equals("0")) {
								return 0;
							} else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
								return 1;
							} else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
								return -1;
							} else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
								return tenderPrice1.compareTo(tenderPrice2);
							}
						} 
						else{
							// When both suppliers fail, the comparator returns 0. Collections.sort
							// is stable, so their order then follows the map's iteration order.
							if((techevalresult1.equals("0") || busevalresult1.equals("0")) && (techevalresult2.equals("0") || busevalresult2.equals("0"))){
								return 0;
							}
							else if((techevalresult1.equals("0") || busevalresult1.equals("0")) && techevalresult2.equals("1") && busevalresult2.equals("1")){
								return 1;
							}
							else if(techevalresult1.equals("1") && busevalresult1.equals("1") && (techevalresult2.equals("0") || busevalresult2.equals("0"))){
								return -1;
							}
							else if(techevalresult1.equals("1") && busevalresult1.equals("1") && techevalresult2.equals("1") && busevalresult2.equals("1")){
								return tenderPrice1.compareTo(tenderPrice2);
							}
						} 
						return 0;
					}
				});
				// Writes one result row per supplier in sorted order, with ranking starting at 1.
				// Tied suppliers still get separate consecutive ranks.
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> map = list.get(i).getValue();

					DynamicObject bidevalResult_DOCC = bidevalResult_DOC.addNew();
					bidevalResult_DOCC.set("supplier", map.get("supplier"));
					bidevalResult_DOCC.set("suppliername", map.get("supplierName"));
					bidevalResult_DOCC.set("suppliernumber", map.get("supplierNumber"));
					bidevalResult_DOCC.set("technicalresult", map.get("techevalresult"));
					bidevalResult_DOCC.set("commercialresult", map.get("busevalresult"));
					bidevalResult_DOCC.set("tenderprice", map.get("tenderPrice"));
					bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));//技术得分
					bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));//商务得分
					bidevalResult_DOCC.set("score", map.get("comprehensivescore"));//合计得分
					bidevalResult_DOCC.set("ranking", i+1);
					bidevalResult_DOCC.set("candidate", map.get("candidate"));
					bidevalResult_DOCC.set("remark", map.get("remark"));
				}
				//隐藏评标结果表格中的列
				getView().setVisible(Boolean.FALSE, new String[] { "technicalscore","commercialscore", "score" });
				// This branch ranks by price, so the line above hides the score columns. A
				// business-only ranking also hides the technical result column.
				if (isBussiness) {
					getView().setVisible(Boolean.FALSE, new String[] { "technicalresult" });
				}
			}else if(StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())){
				//评标结果（从得分高到底排序）
				List<Map.Entry<Object, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());
				// Ranking for the DL method. If the decision way's name equals the localized
				// reasonable-low-price text, suppliers are ordered by tender price ascending.
				// Otherwise the higher total score comes first, for example 84 before 79.5, and
				// equal totals are ordered by the lower price.
				Collections.sort(list, new Comparator<Map.Entry<Object, Map<String, Object>>>() {
					@Override
					public int compare(Map.Entry<Object, Map<String, Object>> o1, Map.Entry<Object, Map<String, Object>> o2) {
						Map<String, Object> map1 = o1.getValue();
						Map<String, Object> map2 = o2.getValue();
						BigDecimal comprehensivescore1 = (BigDecimal)map1.get("comprehensivescore");
						BigDecimal comprehensivescore2 = (BigDecimal)map2.get("comprehensivescore");
						BigDecimal tenderPrice1 = (BigDecimal)map1.get("tenderPrice");
						BigDecimal tenderPrice2 = (BigDecimal)map2.get("tenderPrice");
						if(tenderPrice1 == null){
							tenderPrice1 = BigDecimal.ZERO;
						}
						if(tenderPrice2 == null){
							tenderPrice2 = BigDecimal.ZERO;
						}
						if(comprehensivescore1 == null){
							comprehensivescore1 = BigDecimal.ZERO;
						}
						if(comprehensivescore2 == null){
							comprehensivescore2 = BigDecimal.ZERO;
						}
						// The decision way is read from the form model on every comparison, not
						// once before sorting.
						DynamicObject evaobject=BidEvaluationEditUI.this.getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
						if(evaobject!=null) {
							String evaname = evaobject.getString("name");
							if(StringUtils.equals(evaname, ResManager.loadKDString("合理低价法", "BidEvaluationEditUI_1", "scm-bid-formplugin"))) {
								return tenderPrice1.compareTo(tenderPrice2);
							}
						}
						// Equal totals are compared with compareTo rather than equals, so 84.00
						// and 84 count as a tie.
						if(comprehensivescore1.compareTo(comprehensivescore2)==0){
							return tenderPrice1.compareTo(tenderPrice2);
						}
						return comprehensivescore2.compareTo(comprehensivescore1);
					}});
				// Fills the rows the same way as the DX branch, but the order here comes from
				// scores.
				for(int i =0;i<list.size();i++){
					Map<String, Object> map = list.get(i).getValue();

					DynamicObject bidevalResult_DOCC = bidevalResult_DOC.addNew();
					bidevalResult_DOCC.set("supplier", map.get("supplier"));
					bidevalResult_DOCC.set("suppliername", map.get("supplierName"));
					bidevalResult_DOCC.set("suppliernumber", map.get("supplierNumber"));
					bidevalResult_DOCC.set("technicalresult", map.get("techevalresult"));
					bidevalResult_DOCC.set("commercialresult", map.get("busevalresult"));
					bidevalResult_DOCC.set("tenderprice", map.get("tenderPrice"));
					bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));//技术得分
					bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));//商务得分
					bidevalResult_DOCC.set("score", map.get("comprehensivescore"));//合计得分
					bidevalResult_DOCC.set("ranking", i + 1);
					bidevalResult_DOCC.set("candidate", map.get("candidate"));
					bidevalResult_DOCC.set("remark", map.get("remark"));
				}
				//隐藏评标结果表格中的列
				if(StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())){
					// The pass/fail columns are hidden because this ranking uses only scores and
					// prices.
					getView().setVisible(Boolean.FALSE, new String[] { "technicalresult", "commercialresult" });
				}
			}else if(StringUtils.equals(evalMethod, BidEvalMethodEnum.DL_DX.getCode())){
				//评标结果（从得分高到底排序）除非商务评标结果为废标
				List<Map.Entry<Object, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());
				// Ranking for the DL_DX method. Qualified suppliers come first, as in the DX
				// comparator. Two failing suppliers are ordered by total score, highest first.
				// Qualified suppliers follow the DL rule: price only under the
				// reasonable-low-price decision way, otherwise score descending with the lower
				// price breaking ties.
				Collections.sort(list, new Comparator<Map.Entry<Object, Map<String, Object>>>() {
					@Override
					public int compare(Map.Entry<Object, Map<String, Object>> o1, Map.Entry<Object, Map<String, Object>> o2) {
						Map<String, Object> map1 = o1.getValue();
						Map<String, Object> map2 = o2.getValue();
						BigDecimal comprehensivescore1 = (BigDecimal)map1.get("comprehensivescore");
						BigDecimal comprehensivescore2 = (BigDecimal)map2.get("comprehensivescore");
						String techevalresult1 = (String) map1.get("techevalresult");
						String busevalresult1 = (String) map1.get("busevalresult");
						String techevalresult2 = (String) map2.get("techevalresult");
						String busevalresult2 = (String) map2.get("busevalresult");
						BigDecimal tenderPrice1 = (BigDecimal)map1.get("tenderPrice");
						BigDecimal tenderPrice2 = (BigDecimal)map2.get("tenderPrice");
						if(tenderPrice1 == null){
							tenderPrice1 = BigDecimal.ZERO;
						}
						if(tenderPrice2 == null){
							tenderPrice2 = BigDecimal.ZERO;
						}
						if (comprehensivescore1 == null) {
							comprehensivescore1 = BigDecimal.ZERO;
						}
						if (comprehensivescore2 == null) {
							comprehensivescore2 = BigDecimal.ZERO;
						}
						if (techevalresult1 == null || techevalresult1.equals("")) {
							techevalresult1 = "0";
						}
						if (techevalresult2 == null || techevalresult2.equals("")) {
							techevalresult2 = "0";
						}
						if (busevalresult1 == null || busevalresult1.equals("")) {
							busevalresult1 = "0";
						}
						if (busevalresult2 == null || busevalresult2.equals("")) {
							busevalresult2 = "0";
						}
						// With isBussiness, the comparison is the same price-only rule as in the
						// DX comparator, and scores are ignored.
						if (isBussiness) {
							if (busevalresult1.equals("0") && busevalresult2.equals("0")) {
								return 0;
							} else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
								return 1;
							} else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
								return -1;
							} else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
								return tenderPrice1.compareTo(tenderPrice2);
							}
						} else {
							if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
									&& (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
								// Unlike the DX comparator, failing suppliers are still ordered
								// among themselves, by total score from highest to lowest.
								return comprehensivescore2.compareTo(comprehensivescore1);
							} else if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
									&& techevalresult2.equals("1") && busevalresult2.equals("1")) {
								return 1;
							} else if (techevalresult1.equals("1") && busevalresult1.equals("1")
									&& (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
								return -1;
							} else if (techevalresult1.equals("1") && busevalresult1.equals("1")
									&& (techevalresult2.equals("1") || busevalresult2.equals("1"))) {
								DynamicObject evaobject=BidEvaluationEditUI.this.getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
								if(evaobject!=null) {
									String evaname = evaobject.getString("name");
									if(StringUtils.equals(evaname, ResManager.loadKDString("合理低价法", "BidEvaluationEditUI_1", "scm-bid-formplugin"))) {
										return tenderPrice1.compareTo(tenderPrice2);
									}
								}
								if(comprehensivescore1.compareTo(comprehensivescore2)==0){
									return tenderPrice1.compareTo(tenderPrice2);
								}
								return comprehensivescore2.compareTo(comprehensivescore1);
							}
						}
						return 0;
					}});
				// Writes the ranked rows in the same layout as the other two methods.
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> map = list.get(i).getValue();

					DynamicObject bidevalResult_DOCC = bidevalResult_DOC.addNew();
					bidevalResult_DOCC.set("supplier", map.get("supplier"));
					bidevalResult_DOCC.set("suppliername", map.get("supplierName"));
					bidevalResult_DOCC.set("suppliernumber", map.get("supplierNumber"));
					bidevalResult_DOCC.set("technicalresult", map.get("techevalresult"));
					bidevalResult_DOCC.set("commercialresult", map.get("busevalresult"));
					bidevalResult_DOCC.set("tenderprice", map.get("tenderPrice"));
					bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));// 技术得分
					bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));// 商务得分
					bidevalResult_DOCC.set("score", map.get("comprehensivescore"));// 合计得分
					bidevalResult_DOCC.set("ranking", i + 1);
					bidevalResult_DOCC.set("candidate", map.get("candidate"));
					bidevalResult_DOCC.set("remark", map.get("remark"));
				}
				//隐藏评标结果表格中的列
				if(StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())){
					getView().setVisible(Boolean.FALSE, new String[] { "technicalresult", "commercialresult" });
				}
			}
		}
		// Runs after all sections are built, so its settings for the technicalresult column take
		// precedence over those made in the loop.
		setTechnicalResultVisible(bidEvaluation, evaltype, evalMethod);
		// With a single section the section list adds nothing, so the left pane of the split
		// container is collapsed.
		if(bidsection_DOC.size() == 1) {
			SplitContainer splitCon = (SplitContainer)getView().getControl("splitcontainerap");
			splitCon.changeFlexStatus(SplitDirection.left, true);
			}
		
		// A business-only project has no technical scoring, so the technical score column is
		// hidden.
		DynamicObject bidprojectInfo = bidEvaluation.getDynamicObject("bidproject");
		String doctype = bidprojectInfo.getString("doctype");
		if(doctype != null && !doctype.equals("")){
			if(doctype.equals("BUSSINESS")){
				getView().setVisible(Boolean.FALSE, new String[] { "technicalscore"});
			}
		}
		// A technical evaluation hides the advconap2 panel.
		if(evaltype.equals("TECHNICAL")){ //技术评标隐藏商务评标结果
			getView().setVisible(Boolean.FALSE, new String[] { "advconap2"});
		}
	}
	
	/**
	 * Adjusts the technicalresult column for business evaluations only. The column is hidden when
	 * the project doctype is BUSSINESS and the method is not DL. For a MULTI project it is shown
	 * unless the method is DL, in which case it is hidden. Any other combination leaves the column
	 * as calculateRank set it.
	 */
	public void setTechnicalResultVisible(DynamicObject bidEvaluation, String evaltype, String evalMethod) {
		// 获取投标项目单据表
		DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
		// 招标类型
		String doctype = bidProject.getString("doctype");
		// 评标类型为商务标，招标类型仅有商务标，且评标方法不是DL
		if (StringUtils.equals(evaltype, "BUSSINESS") && StringUtils.isNotEmpty(doctype)
				&& StringUtils.equals(doctype, "BUSSINESS")
				&& !StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
			getView().setVisible(Boolean.FALSE, new String[] { "technicalresult" });
		}
		// 评标类型为商务标，招标类型为综合标
		if (StringUtils.equals(evaltype, "BUSSINESS") && StringUtils.isNotEmpty(doctype)
				&& StringUtils.equals(doctype, "MULTI")) {
			if (!StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
				getView().setVisible(Boolean.TRUE, new String[] { "technicalresult" });
			} else {
				getView().setVisible(Boolean.FALSE, new String[] { "technicalresult" });

			}
		}
	}
	
	/**
	 * 获取问题澄清单
	 * @param bidEvaluationId
	 * @return
	 */
	public DynamicObject[] getQuestionClarify(Object bidEvaluationId) {
		// Finds the clarification bills of one evaluation. All four filters must match: this
		// evaluation id, clarified status, business or combined clarification type, and
		// resubmisstenders set.
		QFilter clarifyTypeFilter = null;
		clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue())
				.or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue()));
		QFilter billStatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
		QFilter reSubMissTendersFilter = new QFilter("resubmisstenders", "=", Boolean.TRUE);
		QFilter bidEvaluationFilter = new QFilter("bidevaluationid", "=", bidEvaluationId);
		// Of the detail fields selected, calculateRank reads pursupplier and inclutaxamount, and
		// it reads bidsection.sectionname for matching sections.
		StringBuilder selectProper = new StringBuilder(
				"id,submitdate,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,clarifysupplier,clarifytype,");
		selectProper.append("supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,");
		selectProper.append("supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,");
		selectProper.append(
				"supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.taxamount,");
		selectProper.append(
				"supplierdetail.excepttaxamount,supplierdetail.costrate,supplierdetail.bd_taxrate");
		// The entity name is the package's third segment plus "_questionclarify", for example
		// bid_questionclarify. Results are sorted by submitdate ascending, so calculateRank
		// applies later clarifications after earlier ones.
		DynamicObject[] dataArray = BusinessDataServiceHelper.load(this.getClass().getPackage().getName().split("\\.")[2]+"_questionclarify", selectProper.toString(), new QFilter[] { bidEvaluationFilter, billStatusFilter,clarifyTypeFilter,reSubMissTendersFilter },"submitdate asc");
		return dataArray;
	}
}
