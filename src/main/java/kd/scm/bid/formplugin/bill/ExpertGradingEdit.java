/*
 * Drives an expert scoring grid whose supplier score columns are generated at runtime for one bid
 * section, fills it with each expert's technical and commercial scores, and writes a ranked
 * supplier result back into the parent evaluation form. The platform events build the grid in
 * stages: column metadata, then matching entity properties, then runtime controls, then rows. Rows
 * come either from JSON passed as the "cacheData" parameter or from stored score details, and are
 * laid out as expert rows, an average row, an optional weighted-score row and a total row. Several
 * methods find the summary rows by position from the end or by their label. Settings come from
 * custom show parameters (sectionId, hasTwo, evalType, isOnlineEval, weightScoreVisiable) and from
 * the parent view's model (scoremethod, evaltype, weights, bidsectionenroll).
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ScoreMethod;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;
import kd.scm.bid.formplugin.bill.util.ExpertGradingUtil;
import kd.scm.bid.formplugin.bill.util.NumberUtil;

/**
 * 专家打分界面
 *
 */
public class ExpertGradingEdit extends AbstractFormPlugin {

	/**
	 * Helper that builds the dynamic column layout, registers the matching entity properties and
	 * lists column keys; every stage asks it about the same sectionId so the keys line up across
	 * metadata, model and controls.
	 */
	protected ExpertGradingUtil expertGradingUtil = new ExpertGradingUtil();

	/**
	 * Reads stored score details and evaluation entries for a given bid section.
	 */
	protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();

	/**
	 * Sends the generated column metadata for the "expertgrading" entry to the client. The choice
	 * of builder must match beforeBindData: a MULTI evaluation type, or hasTwo equal to "true",
	 * uses the three-argument builder, and anything else also passes evalType. For example, a
	 * TECHNICAL run with hasTwo absent gets a layout built for that evaluation type alone.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
		Long bidEvaluationId = (Long) formShowParameter.getCustomParam("bidEvaluationId");
		Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
		// The Boolean is unboxed directly, so the caller must always pass isOnlineEval.
		boolean isOnlineEval = (Boolean) formShowParameter.getCustomParam("isOnlineEval");

		EntryAp evalScoreEntryAp = null;
		
		String evalType =(String) formShowParameter.getCustomParam("evalType");
		
		
		// StringUtils.equals tolerates a null evalType, which simply falls to the hasTwo test.
		if(StringUtils.equals(evalType,BidOpenTypeEnum.MULTI.getValue())) {
			evalScoreEntryAp = expertGradingUtil.createDynamicExpertGradingAp(bidEvaluationId, sectionId,isOnlineEval);
		}else {
			String hasTwo = (String) formShowParameter.getCustomParam("hasTwo");
			if(StringUtils.equals("true", hasTwo)) {
				evalScoreEntryAp = expertGradingUtil.createDynamicExpertGradingAp(bidEvaluationId, sectionId,isOnlineEval);
			}else {
				evalScoreEntryAp = expertGradingUtil.createDynamicExpertGradingAp(bidEvaluationId, sectionId,isOnlineEval,evalType);

			}
		}


		// Only the "columns" part of the built control is sent; the id ties it to the grid already
		// declared on the form with key "expertgrading".
		Map<String, Object> mapEntry = new HashMap<>();
		mapEntry.put("id", "expertgrading");
		mapEntry.put("columns", evalScoreEntryAp.createControl().get("columns"));
		e.getItems().add(mapEntry);
	}

	/**
	 * Replaces the form's entity type with a clone carrying one property per dynamic column, so
	 * that later setValue calls on keys such as a technical_ key plus a supplier suffix resolve.
	 * The registration happens on the clone, leaving the original type untouched; a clone failure
	 * is rethrown as a KDException.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long bidEvaluationId = (Long) formShowParameter.getCustomParam("bidEvaluationId");
		Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
		expertGradingUtil.registDynamicProps(newMainType, bidEvaluationId, sectionId);
		e.setNewEntityType(newMainType);
	}

	/**
	 * Rebuilds the same dynamic layout as loadCustomControlMetas and attaches its runtime controls
	 * to the grid, so the server-side grid knows the generated columns before data is bound. Each
	 * control is bound to this view before it is added.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		FormView formView = (FormView) e.getSource();
		FormShowParameter formShowParameter = formView.getFormShowParameter();
		Long bidEvaluationId = (Long) formShowParameter.getCustomParam("bidEvaluationId");
		Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");

		boolean isOnlineEval = (Boolean) formShowParameter.getCustomParam("isOnlineEval");

		EntryAp dynamicEntryAp = null;
		String evalType =(String) formShowParameter.getCustomParam("evalType");
		if(StringUtils.equals(evalType,BidOpenTypeEnum.MULTI.getValue())) {
			dynamicEntryAp = expertGradingUtil.createDynamicExpertGradingAp(bidEvaluationId, sectionId, isOnlineEval);
		}else {
			String hasTwo = (String) formShowParameter.getCustomParam("hasTwo");
			if(StringUtils.equals("true", hasTwo)) {
				dynamicEntryAp = expertGradingUtil.createDynamicExpertGradingAp(bidEvaluationId, sectionId, isOnlineEval);
			}else {
				dynamicEntryAp = expertGradingUtil.createDynamicExpertGradingAp(bidEvaluationId, sectionId, isOnlineEval,evalType);
			}
		}
		
		

		EntryGrid entryGrid = (EntryGrid) getView().getControl("expertgrading");
		// The built control is a container whose direct items are the columns; merged header
		// columns are themselves containers holding the detail columns.
		List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();

		// 给动态加载出来的字段设置控件的view属性，并加入到分录表格中
		for (Control fieldEdit : fieldEdits) {
			// 合并列是个container，其子控件与container本身都需设置view，container加入到EntryGrid的items中
			// 明细列则直接将对应的control加入到EntryGrid的items中
			if (fieldEdit instanceof Container) {

				Container c = (Container) fieldEdit;

				for (Control control : c.getItems()) {
					control.setView(this.getView());

				}
				fieldEdit.setView(this.getView());
				entryGrid.getItems().add(c);
			}else {
				fieldEdit.setView(this.getView());
				entryGrid.getItems().add(fieldEdit);
			}
			
		}

	}

	/**
	 * Score cells with technical_ or commercial_ keys have no static control on the form, so a
	 * DecimalEdit bound to the "expertgrading" entry is created on request; any other key falls
	 * through to the default lookup.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if (key != null) {

			if (key.startsWith("technical_")) {
				DecimalEdit technicalDecimalEdit = new DecimalEdit();
				technicalDecimalEdit.setKey(key);
				technicalDecimalEdit.setEntryKey("expertgrading");
				technicalDecimalEdit.setView(this.getView());
				e.setControl(technicalDecimalEdit);
			} else if (key.startsWith("commercial_")) {
				DecimalEdit commercialDecimalEdit = new DecimalEdit();
				commercialDecimalEdit.setKey(key);
				commercialDecimalEdit.setEntryKey("expertgrading");
				commercialDecimalEdit.setView(this.getView());
				e.setControl(commercialDecimalEdit);
			}

		}
	}

	/**
	 * Fills the grid with expert, summary and total rows once the empty data model exists.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		insertExpertGradingRow();
	}

	/**
	 * Hides the unused score type for the whole form according to the project's doctype: a
	 * TECHNICAL doctype hides all commercial_ supplier columns, a BUSSINESS doctype hides all
	 * technical_ ones, and any other doctype shows both. Only bidproject and its doctype are
	 * loaded for the evaluation.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IFormView formView = this.getView();
		FormShowParameter formShowParameter = formView.getFormShowParameter();
		Long bidEvaluationId = (Long) formShowParameter.getCustomParam("bidEvaluationId");
		Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
		List<String> columnKeys = expertGradingUtil.getExpertGradingSupplierColumnKeys(sectionId);

		DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation",
				"bidproject,bidproject.doctype", new QFilter[] { new QFilter("id", "=", bidEvaluationId) });
		DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
		String docType = bidProject.getString("doctype");

		// The evaluation must exist for bidEvaluationId, since the loaded object is dereferenced
		// without a check.
		if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), docType)) {
			// 技术标 隐藏商务标的列

			for (int i = 0; i < columnKeys.size(); i++) {

				String key = columnKeys.get(i);
				if (key.startsWith("commercial_")) {
					this.getView().setVisible(false, key);
				}

			}

		} else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), docType)) {
			// 商务标 隐藏技术标的列
			for (int i = 0; i < columnKeys.size(); i++) {

				String key = columnKeys.get(i);
				if (key.startsWith("technical_")) {
					this.getView().setVisible(false, key);
				}

			}

		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		if ("submit".equals(operateKey)) {
			DynamicObjectCollection bidsectionColl = dataEntity.getDynamicObjectCollection("bidsection");

		}

	}

	/**
	 * Picks the row source: a non-empty "cacheData" string wins over the database. Both paths
	 * return the index of the total row, or -1 when nothing was loaded, and that index bounds the
	 * locking loops below. Example: three experts, an average row, a weighted row and the total
	 * give totalRowIndex 5, so rows 0 to 4 are locked during online evaluation and the total row
	 * keeps what lockOrUnLockTotalRowColumn decided.
	 */
	protected void insertExpertGradingRow() {
		IFormView formView = this.getView();
		FormShowParameter formShowParameter = formView.getFormShowParameter();
		Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
		String cacheExpertGradingCollStr = (String) formShowParameter.getCustomParam("cacheData");
		boolean isOnlineEval = (Boolean) formShowParameter.getCustomParam("isOnlineEval");
		int totalRowIndex = -1;

		// StringUtils.isNotEmpty treats both null and an empty parameter as "no cache".
		if (StringUtils.isNotEmpty(cacheExpertGradingCollStr)) {
			totalRowIndex = insertScoreDetailByCache(cacheExpertGradingCollStr, sectionId);
		} else {
			totalRowIndex = insertScoreDetailByDataBase(sectionId);
		}
		// 线上评标时专家打分行不可编辑
		if (isOnlineEval) {
			List<String> columnKeys = expertGradingUtil.getExpertGradingSupplierColumnKeys(sectionId);
			// With totalRowIndex -1 this loop does not run.
			for (int i = 0; i < totalRowIndex; i++) {
				String[] lockKeyArr = new String[columnKeys.size()];
				columnKeys.toArray(lockKeyArr);
				getView().setEnable(false, i, lockKeyArr);
			}
		}
		

		// With two sections shown together, the columns of the score type not being scored in this
		// run are locked on every row before the total row: a TECHNICAL evalType locks every key
		// containing "commercial_", a BUSSINESS one every key containing "technical_". The test
		// uses contains, not startsWith.
		String hasTwo = (String) this.getView().getFormShowParameter().getCustomParam("hasTwo");

		if (StringUtils.equals("true", hasTwo)) {
			String evalType = (String) formShowParameter.getCustomParam("evalType");
			if (BidOpenTypeEnum.TECHNICAL.getValue().equals(evalType)) {
				List<String> columnKeys = expertGradingUtil.getExpertGradingSupplierColumnKeys(sectionId);
				for (int i = 0; i < totalRowIndex; i++) {
					// 不可编辑
					for (String column : columnKeys) {

						if (column.contains("commercial_")) {
							this.getView().setEnable(false, i, column);
						}
					}

				}

			} else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(evalType)) {
				List<String> columnKeys = expertGradingUtil.getExpertGradingSupplierColumnKeys(sectionId);
				for (int i = 0; i < totalRowIndex; i++) {
					// 不可编辑
					for (String column : columnKeys) {
						if (column.contains("technical_")) {
							this.getView().setEnable(false, i, column);
						}
					}

				}
			}

		}

	}

	/**
	 * Rebuilds rows from the JSON list passed by the caller, each element a map keyed by column
	 * key, appending them in list order. Afterwards handlerAvgScoreRow runs with fromCache true,
	 * which inserts any missing average rows in front of the last row, so the last cached element
	 * is treated as the total row; its index is returned after lockOrUnLockTotalRowColumn. Returns
	 * -1 when the JSON yields null.
	 */
	protected int insertScoreDetailByCache(String cacheExpertGradingCollStr, Long sectionId) {
		List<LinkedHashMap<String, Object>> bidEvalScoreDetailList = (List<LinkedHashMap<String, Object>>) SerializationUtils
				.fromJsonString(cacheExpertGradingCollStr, Object.class);
		IDataModel parentModel = this.getView().getParentView().getModel();
		String scoreMethod = (String) parentModel.getValue("scoremethod");
		if (bidEvalScoreDetailList != null) {
			IDataModel dataModel = this.getModel();

			List<String> columnKeys = expertGradingUtil.getExpertGradingColumnKeys(sectionId);

			for (int i = 0; i < bidEvalScoreDetailList.size(); i++) {
				LinkedHashMap<String, Object> rowData = bidEvalScoreDetailList.get(i);
				rowData.get("proficientid");

				// The casts unbox directly, so every cached row must carry istechnical and
				// iscommercial.
				boolean istechnical = (boolean) rowData.get("istechnical");
				boolean iscommercial = (boolean) rowData.get("iscommercial");
				String evalType = (String) rowData.get("evaltype");

				// 本次 非打分的，直接跳过
				String hasTwo = (String) this.getView().getFormShowParameter().getCustomParam("hasTwo");
				// Unless hasTwo is "true", a row is dropped when its evaltype is TECHNICAL and the
				// expert does not score technical bids, or BUSSINESS and the expert does not score
				// commercial ones; the empty branch is the keep case. Example: evaltype TECHNICAL
				// with istechnical false drops the row, while a row with evaltype BUSSINESS and
				// iscommercial true is kept.
				if (StringUtils.equals("true", hasTwo)) {
					// doNothing;
				} else {
					if (!(BidOpenTypeEnum.TECHNICAL.getValue().equals(evalType) && !istechnical)
							&& !(BidOpenTypeEnum.BUSSINESS.getValue().equals(evalType) && !iscommercial)) {
					} else {
						continue;
					}
				}

				// Every column key is copied except evaltype; a key absent from the map sets the
				// cell from a null lookup. Cells of a score type the expert does not take part in
				// are then disabled on this row only.
				int newEntryRow = dataModel.createNewEntryRow("expertgrading");
				for (int j = 0; j < columnKeys.size(); j++) {
					String key = columnKeys.get(j);
					if (!"evaltype".equals(key)) {
						dataModel.setValue(key, rowData.get(key), newEntryRow);
					}

					// 不可编辑
					if (key.startsWith("technical_") && !istechnical) {
						this.getView().setEnable(false, newEntryRow, key);
					} else if (key.startsWith("commercial_") && !iscommercial) {
						this.getView().setEnable(false, newEntryRow, key);
					}

				}

			}

			// true makes handlerAvgScoreRow insert missing average and weighted rows before the
			// last row instead of appending them.
			handlerAvgScoreRow(columnKeys, true);
			DynamicObjectCollection entryColl = this.getModel().getEntryEntity("expertgrading");
			// The total row is the last row once the summary rows are in place.
			int totalRowIndex = entryColl.size() - 1;
			lockOrUnLockTotalRowColumn(sectionId, totalRowIndex);
			return totalRowIndex;

		}
		return -1;

	}

	/**
	 * Builds one row per expert from getScoreDetailByDataBase, in first-appearance order, with the
	 * same skip rule as the cache path, but copies every key of the expert's map rather than a
	 * fixed column list. Then handlerAvgScoreRow appends the average and optional weighted rows
	 * and insertSupplierTotalScoreByDataBase appends the total, whose index is returned. With no
	 * score details nothing is added and -1 is returned.
	 */
	protected int insertScoreDetailByDataBase(Long sectionId) {
		IDataModel dataModel = this.getModel();

		Map<Long, LinkedHashMap<String, Object>> rowMap = getScoreDetailByDataBase(sectionId);

		Set<Long> keySet = rowMap.keySet();
		Iterator<Long> iterator = keySet.iterator();
		for (Entry<Long, LinkedHashMap<String, Object>> row : rowMap.entrySet()) {
			Long key = row.getKey();
			HashMap<String, Object> rowDataMap = row.getValue();

			// getScoreDetailByDataBase puts both flags when it creates each expert's map, so these
			// unboxing casts always have values.
			boolean istechnical = (boolean) rowDataMap.get("istechnical");
			boolean iscommercial = (boolean) rowDataMap.get("iscommercial");
			String evalType = (String) rowDataMap.get("evaltype");

			// 本次 非打分的，直接跳过
			String hasTwo = (String) this.getView().getFormShowParameter().getCustomParam("hasTwo");
			if (StringUtils.equals("true", hasTwo)) {
				// doNothing
			} else {
				if ((!istechnical && BidOpenTypeEnum.TECHNICAL.getValue().equals(evalType))
						|| (!iscommercial && BidOpenTypeEnum.BUSSINESS.getValue().equals(evalType))) {
					continue;
				}
			}

			int newEntryRow = dataModel.createNewEntryRow("expertgrading");
			for (Entry<String, Object> rowDataMapEntry : rowDataMap.entrySet()) {
				String rowDataKey = rowDataMapEntry.getKey();
				Object rowData = rowDataMapEntry.getValue();

				// evaltype serves only the skip test above and is not written into the row.
				if (!"evaltype".equals(rowDataKey)) {
					dataModel.setValue(rowDataKey, rowData, newEntryRow);
				}

				// Only score columns of a type the expert does not score are disabled; supplierid_
				// and name cells are left as they are.
				if (rowDataKey.startsWith("technical_") && !istechnical) {
					// 不能编辑

					this.getView().setEnable(false, newEntryRow, rowDataKey);
				} else if (rowDataKey.startsWith("commercial_") && !iscommercial) {
					// 不能编辑
					this.getView().setEnable(false, newEntryRow, rowDataKey);
				}

			}

		}
		// rowMap is empty only when neither section returned any score detail.
		if (rowMap.size() == 0) {
			// 没有打分数据
			return -1;
		} else {

			IDataModel parentModel = this.getView().getParentView().getModel();
			String scoreMethod = (String) parentModel.getValue("scoremethod");

			List<String> columnKeys = expertGradingUtil.getExpertGradingColumnKeys(sectionId);

			// false appends the summary rows, because the total row has not been created yet at
			// this point.
			handlerAvgScoreRow(columnKeys, false);

			return insertSupplierTotalScoreByDataBase(sectionId);
		}

	}

	/***
	 * 按专家汇总打分明细
	 * 
	 * @param sectionId 标段id
	 * @return key 为专家id，value 为该专家一行的数据（专家信息及各供应商的技术标、商务标得分）
	 */
	protected Map<Long, LinkedHashMap<String, Object>> getScoreDetailByDataBase(Long sectionId) {
		// The field list covers the expert, both participation flags, the supplier reached through
		// the evaluation entry, both scores and the evaluation's type.
		String scoreDetailSelectFields = "id,entryseq,technical,commercial,proficient,proficient.id,section.id,"
				+ "proficient.name,proficient.majortypenames," + "supplier.id,"
				+ "bidevaluationentry.supplier.id,bidevaluationentry.supplier.number,bidevaluationentry.supplier.name,"
				+ "commercialscore,technicalscore," + "bidevaluation.evaltype,"
				+ "bidevaluation.bidproject.id,bidevaluation.bidproject.bidopentype";
		DynamicObjectCollection bidEvalScoreDetailColl = bidEvaluationService
				.listBidEvalScoreDetailBySections(sectionId, scoreDetailSelectFields);
		
		BizLog.log("sectionId:"+sectionId);
		BizLog.log("bidEvalScoreDetailColl:"+bidEvalScoreDetailColl);
		

		// Insertion order keeps experts in the order their first detail appears, which becomes the
		// grid's row order.
		Map<Long, LinkedHashMap<String, Object>> rowMap = new LinkedHashMap<Long, LinkedHashMap<String, Object>>();

		// For two sections, the second section's details are appended after this section's, so an
		// expert's row collects scores from both. If this section has no details, idList stays
		// empty and every second-section detail is kept. Example: this section has suppliers 11
		// and 12 and the second has 12 and 13; the detail for 13 is removed and the one for 12
		// joins the rows.
		Long secondSectionId = getSecondSectionId();
		if (secondSectionId != 0) {
			// 第二个标段只保留本标段中出现的供应商
			List<String> idList = new ArrayList<>();
			for (DynamicObject bidEvalThere : bidEvalScoreDetailColl) {
				Object thereSupplierId = bidEvalThere.get("supplier.id");
				idList.add(thereSupplierId.toString());
			}
			DynamicObjectCollection bidEvalScoreDetailCollSecondSection = bidEvaluationService
					.listBidEvalScoreDetailBySections(secondSectionId, scoreDetailSelectFields);
			if (!CollectionUtils.isEmpty(bidEvalScoreDetailCollSecondSection)) {
				Iterator<DynamicObject> it = bidEvalScoreDetailCollSecondSection.iterator();
				while (it.hasNext()) {
					DynamicObject thisScore = it.next();
					Object thisSupplierId = thisScore.get("supplier.id");
					if (!CollectionUtils.isEmpty(idList)) {
						if (idList.contains(thisSupplierId.toString())) {
							continue;
						} else {
							it.remove();
						}
					}
				}
			}

			if (bidEvalScoreDetailCollSecondSection != null && bidEvalScoreDetailCollSecondSection.size() > 0) {
				bidEvalScoreDetailColl.addAll(bidEvalScoreDetailCollSecondSection);
			}
		}

		if (bidEvalScoreDetailColl != null && bidEvalScoreDetailColl.size() > 0) {
			
			// The evaluation type of the first detail is stored on every expert row and later
			// drives the skip test in insertScoreDetailByDataBase.
			String evalType = bidEvalScoreDetailColl.get(0).getString("bidevaluation.evaltype");

			for (int i = 0; i < bidEvalScoreDetailColl.size(); i++) {
				DynamicObject bidEvalScoreDetail = bidEvalScoreDetailColl.get(i);

				Long proficientId = bidEvalScoreDetail.getLong("proficient.id");
				// A new expert gets its name and major types loaded from bid_proficient by id,
				// once per distinct expert, and its participation flags from the first detail seen
				// for it; later details of the same expert do not change those flags.
				LinkedHashMap<String, Object> rowDataMap = rowMap.get(proficientId);
				if (rowDataMap == null) {
					rowDataMap = new LinkedHashMap<String, Object>();
					rowMap.put(proficientId, rowDataMap);
					

					
					DynamicObject proficient = BusinessDataServiceHelper.loadSingle(proficientId, "bid_proficient",
							"name, majortypenames");
					
					BizLog.log("bidEval bidEvalScoreDetail:"+bidEvalScoreDetail);

					
					BizLog.log("bidEval proficient："+proficient);

					String proficientName = proficient.getString("name");

					BizLog.log("bidEval proficient.name："+proficientName);

					String majortypenames = proficient.getString("majortypenames");
					
					BizLog.log("bidEval proficient.majortypenames："+majortypenames);

					boolean technical = bidEvalScoreDetail.getBoolean("technical");
					boolean commercial = bidEvalScoreDetail.getBoolean("commercial");
					
					

					rowDataMap.put("proficientid", proficientId);
					rowDataMap.put("proficientname", proficientName);
					rowDataMap.put("majortypenames", majortypenames);
					rowDataMap.put("istechnical", technical);
					rowDataMap.put("iscommercial", commercial);

				}

				// 按供应商编码构建列名
				String supplierNumber = bidEvalScoreDetail.getString("bidevaluationentry.supplier.number").toLowerCase();
				// Lower-casing and replacing dots give the suffix shared by all of a supplier's
				// columns; for example number "SUP.001" becomes "sup_001", giving keys
				// supplierid_sup_001, technical_sup_001 and commercial_sup_001. The total row and
				// calcTotalRow rebuild the suffix the same way, so all of them must agree.
				supplierNumber = supplierNumber.replace('.', '_');
				Long supplierId = bidEvalScoreDetail.getLong("bidevaluationentry.supplier.id");

				rowDataMap.put("supplierid_" + supplierNumber,
						supplierId);
				// Only the literal "TECHNICAL" selects the technical score; any other evaluation
				// type writes the commercial score. With one section both scores are put for every
				// detail.
				if (secondSectionId != 0) {
					// 两个标段时按各自的评标类型取技术标或商务标得分
					String thisEvalType = bidEvalScoreDetail.getString("bidevaluation.evaltype");
					if (thisEvalType.equals("TECHNICAL")) {
						BigDecimal technicalscore = bidEvalScoreDetail.getBigDecimal("technicalscore");
						rowDataMap.put("technical_" + supplierNumber, technicalscore);
					} else {
						BigDecimal commercialscore = bidEvalScoreDetail.getBigDecimal("commercialscore");
						rowDataMap.put("commercial_" + supplierNumber, commercialscore);
					}

				} else {
					BigDecimal technicalscore = bidEvalScoreDetail.getBigDecimal("technicalscore");
					rowDataMap.put("technical_" + supplierNumber, technicalscore);

					BigDecimal commercialscore = bidEvalScoreDetail.getBigDecimal("commercialscore");
					rowDataMap.put("commercial_" + supplierNumber, commercialscore);
				}
				rowDataMap.put("evaltype", evalType);

			}
		}
		return rowMap;

	}

	// 插入合计行
	protected int insertSupplierTotalScoreByDataBase(Long sectionId) {
		// Appends the total row, labelled through resource ExpertGradingEdit_0, and fills it with
		// each supplier's stored overall score from the section's evaluation entries, keyed by the
		// same lower-cased, dot-to-underscore suffix. The row is flagged as both technical and
		// commercial; the flags are set once per supplier with the same values. Returns the new
		// row index after lockOrUnLockTotalRowColumn decides which cells stay editable.
		IDataModel dataModel = this.getModel();

		int newEntryRow = dataModel.createNewEntryRow("expertgrading");

		dataModel.setValue("proficientname",
				ResManager.loadKDString("合计", "ExpertGradingEdit_0", "scm-bid-formplugin", new Object[] {}),
				newEntryRow);

		String entrySelectFields = "id,entryseq,supplier.id,supplier.number,score,section.id";
		DynamicObjectCollection bidEvalEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId,
				entrySelectFields);

		// 特殊评分法且评标类型为技术标时，总分写入技术标列，否则写入商务标列
		IDataModel parentdataModel = this.getView().getParentView().getModel();
		DynamicObject parentdataEntity = parentdataModel.getDataEntity(true);
		String scoremethod = parentdataEntity.getString("scoremethod");
		String evaltype = parentdataEntity.getString("evaltype");

		boolean isSpe;
		boolean istec;
		boolean flag;

		isSpe = ScoreMethod.SPECIAL.getVal().equals(scoremethod);
		istec = BidOpenTypeEnum.TECHNICAL.getValue().equals(evaltype);

		// Example: SPECIAL with TECHNICAL puts the score in technical_ cells, while SPECIAL with
		// BUSSINESS or AVG_SCORE with TECHNICAL puts it in commercial_ cells.
		flag = isSpe && istec;

		for (int i = 0; i < bidEvalEntryColl.size(); i++) {
			DynamicObject bidEvalEntry = bidEvalEntryColl.get(i);

			Long supplierId = bidEvalEntry.getLong("supplier.id");
			String supplierNumber = bidEvalEntry.getString("supplier.number").toLowerCase();
			supplierNumber = supplierNumber.replace('.', '_');
			String supplierIdKey = "supplierid_" + supplierNumber;
			String technicalKey = "technical_" + supplierNumber;
			String commercialKey = "commercial_" + supplierNumber;

			BigDecimal score = bidEvalEntry.getBigDecimal("score");
			dataModel.setValue(supplierIdKey, supplierId, newEntryRow);

			// Only one of the two score cells is written per supplier; the other keeps whatever
			// the new row started with.
			if (flag) {
				dataModel.setValue(technicalKey, score, newEntryRow);
			} else {
				dataModel.setValue(commercialKey, score, newEntryRow);
			}

			// 合计行同时标记为技术标和商务标
			dataModel.setValue("istechnical", Boolean.TRUE, newEntryRow);
			dataModel.setValue("iscommercial", Boolean.TRUE, newEntryRow);

		}
		// 控制合计行是否可编辑

		lockOrUnLockTotalRowColumn(sectionId, newEntryRow);
		return newEntryRow;

	}

	/**
	 * Decides which cells of the total row stay editable and then refreshes totals and ranking.
	 * Technical cells are locked unless the evaluation type is TECHNICAL, and are still locked for
	 * TECHNICAL when the project's bidopentype is BUSSINESSTECH. Example: scoremethod AVG_SCORE
	 * with evaltype BUSSINESS locks technical cells by the first rule and then both kinds by the
	 * score-method rule. The project object from the parent model must be present.
	 */
	protected void lockOrUnLockTotalRowColumn(Long sectionId, int totalRowIndex) {
		// 处理 合计行
		IDataModel dataModel = this.getView().getParentView().getModel();
		String scoreMethod = (String) dataModel.getValue("scoremethod");
		String evalType = (String) dataModel.getValue("evaltype");
		DynamicObject bidProject = (DynamicObject) dataModel.getValue("bidproject");
		String bidOpenType = bidProject.getString("bidopentype");

		List<String> columnKeys = expertGradingUtil.getExpertGradingSupplierColumnKeys(sectionId);

		List<String> technicalLockKeyList = new ArrayList<>();
		List<String> commercialLockKeyList = new ArrayList<>();

		// Keys are sorted into technical and commercial lists by prefix; any other key is ignored.
		for (int i = 0; i < columnKeys.size(); i++) {
			String columnKey = columnKeys.get(i);

			if (columnKey.startsWith("technical_")) {
				technicalLockKeyList.add(columnKey);
			} else if (columnKey.startsWith("commercial_")) {
				commercialLockKeyList.add(columnKey);
			}

		}

		// 锁行
		if (!BidOpenTypeEnum.TECHNICAL.getValue().equals(evalType)) {

			// 非技术标评标时锁定技术标列
			String[] technicalLockKeyArr = new String[technicalLockKeyList.size()];
			technicalLockKeyList.toArray(technicalLockKeyArr);
			this.getView().setEnable(false, totalRowIndex, technicalLockKeyArr);
		} else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidOpenType)) {
			// 商务技术标开标时锁定技术标列
			String[] technicalLockKeyArr = new String[technicalLockKeyList.size()];
			technicalLockKeyList.toArray(technicalLockKeyArr);
			this.getView().setEnable(false, totalRowIndex, technicalLockKeyArr);

		}

		// Under the average and truncated-average methods the total is derived, so calcTotalRow
		// recomputes it; other methods keep the stored totals and only re-rank.
		if (ScoreMethod.AVG_SCORE.getVal().equals(scoreMethod)
				|| ScoreMethod.TRUNC_AVG_SCORE.getVal().equals(scoreMethod)) {
			// 如果是平均分法和截取平均分法 无法输入 总分
			String[] commercialLockKeyArr = new String[commercialLockKeyList.size()];
			commercialLockKeyList.toArray(commercialLockKeyArr);
			this.getView().setEnable(false, totalRowIndex, commercialLockKeyArr);
			String[] technicalLockKeyArr = new String[technicalLockKeyList.size()];
			technicalLockKeyList.toArray(technicalLockKeyArr);
			this.getView().setEnable(false, totalRowIndex, technicalLockKeyArr);

			calcTotalRow(commercialLockKeyList, true);

		} else {

			calcTotalRow(commercialLockKeyList, false);
		}

	}

	/**
	 * Reacts to edits of score cells. Only the first change in the set is looked at. With
	 * weightScoreVisiable true the last three rows are ignored, otherwise the last two. Example:
	 * six rows with the weighted row shown give a cutoff of 6 - 3 = 3, so only rows 0 to 2 trigger
	 * recalculation. The weightScoreVisiable parameter is unboxed and must be present.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		ChangeData[] changeData = e.getChangeSet();
		ChangeData data = changeData[0];
		int rowIndex = data.getRowIndex();
		String propName = e.getProperty().getName();
		if (propName.startsWith("technical_") || propName.startsWith("commercial_")) {

			IDataModel parentModel = this.getView().getParentView().getModel();
			String scoreMethod = (String) parentModel.getValue("scoremethod");
			DynamicObjectCollection expertGradingColl = this.getModel().getEntryEntity("expertgrading");
			int totalRowIndex = expertGradingColl.size() - 1;
			// This test is also covered by the cutoff test that follows.
			if (rowIndex == totalRowIndex) {
				// 如果改变的是合计行，不处理
				return;
			} else if (rowIndex >= expertGradingColl.size()
					- ((Boolean) this.getView().getFormShowParameter().getCustomParam("weightScoreVisiable") ? 3 : 2)) {
				// 最后几行为平均分行、权重得分行（显示时）、合计行，不处理
				return;
			}

			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");

			List<String> columnKeys = expertGradingUtil.getExpertGradingColumnKeys(sectionId);

			// The average and weighted rows must be refreshed before calcTotalRow, because the
			// total is read from the row above the total row.
			handlerAvgScoreRow(columnKeys, false);

			List<String> commercialLockKeyList = new ArrayList<>();

			for (int i = 0; i < columnKeys.size(); i++) {
				String columnKey = columnKeys.get(i);

				if (columnKey.startsWith("commercial_")) {
					commercialLockKeyList.add(columnKey);
				}

			}

			calcTotalRow(commercialLockKeyList, true);

		}

	}

	/**
	 * Recomputes the total row when flag is set, then rebuilds the parent's evaluation results
	 * from the summary rows and re-ranks suppliers. Only the AVG_SCORE, TRUNC_AVG_SCORE and
	 * SPECIAL methods recompute the total. For each supplier it is the technical plus commercial
	 * cell of the row just above the total row, written to the commercial cell; when hasTwo is not
	 * "true" and the evaluation type is TECHNICAL it is also written to the technical cell.
	 * Example: 42.00 and 30.50 give 72.50.
	 */
	protected void calcTotalRow(List<String> commercialLockKeyList, boolean flag) {
		IDataModel dataModel = this.getModel();
		boolean weightScoreVisiable = (Boolean) this.getView().getFormShowParameter()
				.getCustomParam("weightScoreVisiable");
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("expertgrading");

		if (entryColl == null || entryColl.size() <= 0) {
			return;
		}
		String hasTwo = (String) this.getView().getFormShowParameter().getCustomParam("hasTwo");
		IDataModel parentModel = this.getView().getParentView().getModel();
		String scoreMethod = (String) parentModel.getValue("scoremethod");
		String evalType = (String) parentModel.getValue("evaltype");
		if (flag && (ScoreMethod.AVG_SCORE.getVal().equals(scoreMethod)
				|| ScoreMethod.TRUNC_AVG_SCORE.getVal().equals(scoreMethod)
				|| ScoreMethod.SPECIAL.getVal().equals(scoreMethod))) {
			// 合计 = 权重得分行的技术标得分 + 商务标得分
			int size = entryColl.size();
			int totalRowIndex = size - 1;
			// size - 2 is the weighted row when weightScoreVisiable is true; without that row this
			// index holds the average row.
			DynamicObject weightEntryRow = entryColl.get(size - 2);
			for (String comColKey : commercialLockKeyList) {
				// The technical key is the commercial key with its prefix swapped, e.g.
				// commercial_sup_001 becomes technical_sup_001.
				String techColkey = comColKey.replace("commercial_", "technical_");
				BigDecimal totalScore = NumberUtil.add(weightEntryRow.get(techColkey),
						weightEntryRow.get(comColKey));
				dataModel.setValue(comColKey, totalScore, totalRowIndex);
				if (!StringUtils.equals("true", hasTwo)) {
					if (BidOpenTypeEnum.TECHNICAL.getValue().equals(evalType)) {
						dataModel.setValue(techColkey, totalScore, totalRowIndex);
					}
				}

			}
		}

		IFormView parentView = this.getView().getParentView();

		IDataModel model = this.getView().getParentView().getModel();
		BigDecimal techweight = (BigDecimal) model.getValue("techweight");
		BigDecimal commweight = (BigDecimal) model.getValue("commweight");
		String evalMethod = model.getValue("evaluatedmethod").toString();
		String evaltype = model.getValue("evaltype").toString();
		DynamicObjectCollection expertGradingColl = this.getModel().getEntryEntity("expertgrading");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
		Long opensrcsectionid = (Long) formShowParameter.getCustomParam("opensrcsectionid");
		List<String> columnKeys = expertGradingUtil.getExpertGradingColumnKeys(sectionId);
		Map<String, Map<String, Object>> mapSupplier = new HashMap<String, Map<String, Object>>();

		// 是否为平均值

		boolean isAvg = false;

		// 是否为权重值
		boolean isqzAvg = false;
		// The first pass only detects whether average and weighted rows exist, by comparing each
		// row's proficientname with the localized labels; every row therefore needs a non-null
		// proficientname. isAvg later decides whether result scores come from the grid or stay
		// from the result rows.
		for (DynamicObject expertGradingInfo : expertGradingColl) {
			String proficientName = (String) expertGradingInfo.get("proficientname");
			if (proficientName.equals(
					ResManager.loadKDString("评标平均分", "ExpertGradingEdit_16", "scm-bid-formplugin", new Object[] {}))) {
				isAvg = true;
				continue;
			} else if (proficientName.equals(ResManager.loadKDString("评标权重得分", "ExpertGradingEdit_17", "scm-bid-formplugin",
					new Object[] {}))) {
				isqzAvg = true;
			}
		}

		// 按供应商编码汇总平均分行、权重得分行、合计行的得分
		for (DynamicObject expertGradingInfo : expertGradingColl) {
			// Summary rows are again matched by label, and expert rows contribute nothing. The
			// average row fills technicalscore and commercialscore per supplier suffix, and the
			// weighted row, which comes after it, overwrites them. The total row puts
			// comprehensivescore from both its technical and commercial cells, so the cell of that
			// pair that comes later in columnKeys decides the value.
			String proficientName = (String) expertGradingInfo.get("proficientname");
			if (proficientName.equals(
					ResManager.loadKDString("评标平均分", "ExpertGradingEdit_16", "scm-bid-formplugin", new Object[] {}))) {
				for (int i = 0; i < columnKeys.size(); i++) {
					String columnKey = columnKeys.get(i);
					if (columnKey.startsWith("technical_")) {
						String supplierNumber = columnKey.substring("technical_".length());
						Map<String, Object> supplierMap = mapSupplier.get(supplierNumber);
						if (!CollectionUtils.isEmpty(supplierMap)) {
							supplierMap.put("technicalscore", expertGradingInfo.get(columnKey));
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("technicalscore", expertGradingInfo.get(columnKey));
							mapSupplier.put(supplierNumber, map);

						}
					} else if (columnKey.startsWith("commercial_")) {
						String supplierNumber = columnKey.substring("commercial_".length());
						Map<String, Object> supplierMap = mapSupplier.get(supplierNumber);
						if (!CollectionUtils.isEmpty(supplierMap)) {
							supplierMap.put("commercialscore", expertGradingInfo.get(columnKey));
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("commercialscore", expertGradingInfo.get(columnKey));
							mapSupplier.put(supplierNumber, map);
						}

					}
				}

			} else if (proficientName.equals(ResManager.loadKDString("评标权重得分", "ExpertGradingEdit_17",
					"scm-bid-formplugin", new Object[] {}))) {
				for (int i = 0; i < columnKeys.size(); i++) {
					String columnKey = columnKeys.get(i);

					if (columnKey.startsWith("technical_")) {
						String supplierNumber = columnKey.substring("technical_".length());
						Map<String, Object> supplierMap = mapSupplier.get(supplierNumber);
						if (!CollectionUtils.isEmpty(supplierMap)) {
							supplierMap.put("technicalscore", expertGradingInfo.get(columnKey));
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("technicalscore", expertGradingInfo.get(columnKey));
							mapSupplier.put(supplierNumber, map);

						}
					} else if (columnKey.startsWith("commercial_")) {
						String supplierNumber = columnKey.substring("commercial_".length());
						Map<String, Object> supplierMap = mapSupplier.get(supplierNumber);
						if (!CollectionUtils.isEmpty(supplierMap)) {
							supplierMap.put("commercialscore", expertGradingInfo.get(columnKey));
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("commercialscore", expertGradingInfo.get(columnKey));
							mapSupplier.put(supplierNumber, map);

						}

					}

				}

			} else if (proficientName
					.equals(ResManager.loadKDString("合计", "ExpertGradingEdit_18", "scm-bid-formplugin", new Object[] {}))) {
				for (int i = 0; i < columnKeys.size(); i++) {
					String columnKey = columnKeys.get(i);
					if (columnKey.startsWith("technical_")) {
						BigDecimal score = (BigDecimal) expertGradingInfo.get(columnKey);
						String supplierNumber = columnKey.substring("technical_".length());
						Map<String, Object> supplierMap = mapSupplier.get(supplierNumber);
						if (!CollectionUtils.isEmpty(supplierMap)) {
							supplierMap.put("comprehensivescore", expertGradingInfo.get(columnKey));
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("comprehensivescore", expertGradingInfo.get(columnKey));
							mapSupplier.put(supplierNumber, map);

						}
					} else if (columnKey.startsWith("commercial_")) {
						BigDecimal score = (BigDecimal) expertGradingInfo.get(columnKey);
						String supplierNumber = columnKey.substring("commercial_".length());
						Map<String, Object> supplierMap = mapSupplier.get(supplierNumber);
						if (!CollectionUtils.isEmpty(supplierMap)) {
							supplierMap.put("comprehensivescore", expertGradingInfo.get(columnKey));
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("comprehensivescore", expertGradingInfo.get(columnKey));
							mapSupplier.put(supplierNumber, map);

						}

					}

				}
			}

		}

		DynamicObject bidEvaluation = model.getDataEntity(true);
		// isBussiness later selects the commercial-only gate in the DL_DX comparator.
		boolean isBussiness = BidEvaluationUtil.getIsBussiness(evalMethod,evaltype,bidEvaluation);
		
		boolean isMulit = false;
		if(!StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode()) && evaltype.equals("BUSSINESS")) {
			
			
			DynamicObject bidprojectInfo = bidEvaluation.getDynamicObject("bidproject");
			String doctype = bidprojectInfo.getString("doctype");
			if(doctype != null && !doctype.equals("") && doctype.equals("MULTI")) {
				isMulit = true;
			};	

		};

		// 补充评标结果中的供应商信息
		DynamicObjectCollection bidsectionenrollCol = model.getDataEntity(true)
				.getDynamicObjectCollection("bidsectionenroll");
		// Only the enrollment whose opensectid equals the opensrcsectionid parameter is used; that
		// Long is unboxed and must be set. Each result row's supplier number is normalized like
		// the column keys to find its map, and result rows without a matching grid supplier are
		// left alone. Without an average row, the scores are taken from the result row instead of
		// the grid.
		for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
			long opensectid = bidSectionenroll_DO.getLong("opensectid");
			if (opensectid == opensrcsectionid) {
				DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO
						.getDynamicObjectCollection("bidevalresult");
				for (DynamicObject bidevalResult_DOCC : bidevalResult_DOC) {
					String suppliernumber = bidevalResult_DOCC.get("suppliernumber").toString();

					suppliernumber = suppliernumber.toLowerCase();
					suppliernumber = suppliernumber.replace('.', '_');

					Map<String, Object> map = mapSupplier.get(suppliernumber);
					if (!CollectionUtils.isEmpty(map)) {

						map.put("supplier", bidevalResult_DOCC.get("supplier"));
						map.put("suppliername", bidevalResult_DOCC.get("suppliername"));
						map.put("suppliernumber", bidevalResult_DOCC.get("suppliernumber"));
						map.put("technicalresult", bidevalResult_DOCC.get("technicalresult"));
						map.put("commercialresult", bidevalResult_DOCC.get("commercialresult"));
						map.put("tenderprice", bidevalResult_DOCC.get("tenderprice"));
						map.put("candidate", bidevalResult_DOCC.get("candidate"));
						map.put("remark", bidevalResult_DOCC.get("remark"));
						if (!isAvg) {
							map.put("technicalscore", bidevalResult_DOCC.get("technicalscore"));
							map.put("commercialscore", bidevalResult_DOCC.get("commercialscore"));
						}

					}
				}
			}
		}

		// 按评标方法排序并回写评标结果
		if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode())) {
			// 排序
			List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<Map.Entry<String, Map<String, Object>>>(
					mapSupplier.entrySet());
			// DX ordering: suppliers whose technical and commercial results are both "1" come
			// first, ordered by tender price, lowest first; a supplier with any "0", null or empty
			// result goes after them, and two such suppliers compare equal. A null price counts as
			// zero, and any other combination of result values compares equal. Example: A passes
			// both at 900, B passes both at 850, C fails commercial; the order is B, A, C.
			Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {
				@Override
				public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
					Map<String, Object> map1 = o1.getValue();
					Map<String, Object> map2 = o2.getValue();
					
					BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
					BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");

					String techevalresult1 = (String) map1.get("technicalresult");
					String busevalresult1 = (String) map1.get("commercialresult");
					String techevalresult2 = (String) map2.get("technicalresult");
					String busevalresult2 = (String) map2.get("commercialresult");
					
					
					if(tenderPrice1 == null) {
						tenderPrice1 = BigDecimal.ZERO;
					}
					if(tenderPrice2 == null) {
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
					if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
							&& (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
						return 0;
					} else if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
							&& techevalresult2.equals("1") && busevalresult2.equals("1")) {
						return 1;
					} else if (techevalresult1.equals("1") && busevalresult1.equals("1")
							&& (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
						return -1;
					} else if (techevalresult1.equals("1") && busevalresult1.equals("1")
							&& techevalresult2.equals("1") && busevalresult2.equals("1")) {
						return tenderPrice1.compareTo(tenderPrice2);
					} else {
						return 0;
					}
					
				}

			});

			// Write-back: when the sorted list and the result rows have equal counts, result row i
			// takes the i-th supplier, so rows are refilled in ranked order; otherwise each row is
			// matched by its supplier's primary key and skipped when no grid supplier has that
			// key. The ranking comes from rankOf, the supplier's 1-based place in the sorted list,
			// so in the matched case it follows the sort, not the row's position.
			for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
				long opensectid = bidSectionenroll_DO.getLong("opensectid");
				if (opensectid == opensrcsectionid) {
					DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO
							.getDynamicObjectCollection("bidevalresult");
					for (int i = 0; i < bidevalResult_DOC.size(); i++) {
						DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);

						Map<String, Object> map = null;

						if (list.size() == bidevalResult_DOC.size()) {
							// 数量一致时按下标对应
							map = list.get(i).getValue();

						} else {

							// 否则按供应商匹配
							String toString = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();

							map = list.stream().filter(l -> {

								Map<String, Object> value = l.getValue();

								DynamicObject supplier = (DynamicObject) value.get("supplier");
								if (supplier == null) {
									return false;
								}
								return StringUtils.equals(toString, supplier.getPkValue().toString());
							}).map(l -> l.getValue()).findFirst().orElse(null);
							
							
							if(map ==null || map.size() ==0) {
								continue;
							}
							

						}

						bidevalResult_DOCC.set("supplier", map.get("supplier"));

						bidevalResult_DOCC.set("suppliername", map.get("suppliername"));

						bidevalResult_DOCC.set("suppliernumber", map.get("suppliernumber"));

						bidevalResult_DOCC.set("technicalresult", map.get("technicalresult"));

						bidevalResult_DOCC.set("commercialresult", map.get("commercialresult"));

						bidevalResult_DOCC.set("tenderprice", map.get("tenderprice"));

						bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));

						bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));

						bidevalResult_DOCC.set("score", map.get("comprehensivescore"));

						bidevalResult_DOCC.set("ranking", rankOf(list, map));

						bidevalResult_DOCC.set("candidate", map.get("candidate"));

						bidevalResult_DOCC.set("remark", map.get("remark"));

					}
				}
			}

		} else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
			// 排序
			List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<Map.Entry<String, Map<String, Object>>>(
					mapSupplier.entrySet());
			// DL ordering: under the decide way whose name equals the localized
			// reasonable-lowest-price label, suppliers are ordered by tender price alone, lowest
			// first; otherwise by overall score, highest first, with ties broken by lower price.
			// Null scores and prices count as zero. Example: two suppliers scoring 88 at prices
			// 500 and 480 put the 480 supplier first.
			Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {

				@Override
				public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {

					Map<String, Object> map1 = o1.getValue();
					Map<String, Object> map2 = o2.getValue();

					BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
					BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");
					
					
					BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
					BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");
					
					if(tenderPrice1 == null) {
						tenderPrice1 = BigDecimal.ZERO;
					}
					if(tenderPrice2 == null) {
						tenderPrice2 = BigDecimal.ZERO;
					}
					if(comprehensivescore1 == null) {
						comprehensivescore1 = BigDecimal.ZERO;
					}
					if(comprehensivescore2 == null) {
						comprehensivescore2 = BigDecimal.ZERO;
					}
					
					
					// The decide way is read from the parent's data entity on every comparison.
					DynamicObject evaobject = parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");

					if (evaobject != null) {
						String evaname = evaobject.getString("name");
						if (StringUtils.equals(evaname,
								ResManager.loadKDString("合理低价法", "ExpertGradingEdit_19", "scm-bid-formplugin",
										new Object[] {}))) {
							// 合理低价法按报价从低到高排序
							return tenderPrice1.compareTo(tenderPrice2);
							
						}
					}
					
				
					if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
						// 得分相同时低价优先
						return tenderPrice1.compareTo(tenderPrice2);
					} else {
						// 高得分优先
						return comprehensivescore2.compareTo(comprehensivescore1);
					}

				}

			});

			// DL write-back pairs strictly by index up to the shorter of the two lists, and the
			// ranking is i + 1; extra result rows or extra suppliers are left untouched. Example:
			// four suppliers and three result rows give ranks 1 to 3, and the fourth supplier is
			// not written.
			for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
				long opensectid = bidSectionenroll_DO.getLong("opensectid");
				if (opensectid == opensrcsectionid) {
					DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO
							.getDynamicObjectCollection("bidevalresult");
					for (int i = 0; i < list.size() && i < bidevalResult_DOC.size(); i++) {
						Map<String, Object> map = list.get(i).getValue();
						DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);

						bidevalResult_DOCC.set("supplier", map.get("supplier"));
						bidevalResult_DOCC.set("suppliername", map.get("suppliername"));
						bidevalResult_DOCC.set("suppliernumber", map.get("suppliernumber"));

						bidevalResult_DOCC.set("technicalresult", map.get("technicalresult"));
						bidevalResult_DOCC.set("commercialresult", map.get("commercialresult"));
						bidevalResult_DOCC.set("tenderprice", map.get("tenderprice"));

						bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));
						bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));
						bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
						bidevalResult_DOCC.set("ranking", i + 1);
						bidevalResult_DOCC.set("candidate", map.get("candidate"));
						bidevalResult_DOCC.set("remark", map.get("remark"));

					}
				}
			}

		} else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL_DX.getCode())) {
			// 排序
			List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<Map.Entry<String, Map<String, Object>>>(
					mapSupplier.entrySet());
			// DL_DX ordering combines a pass gate with DL-style ordering. With isBussiness only
			// the commercial result forms the gate, otherwise a supplier passes only when both
			// results are "1". Passing suppliers come before failing ones, and suppliers on the
			// same side are ordered by price under the reasonable-lowest-price decide way, else by
			// score descending with lower price on ties. Example with isBussiness: A with
			// commercial "1" and score 70 comes before B with "0" and score 95.
			Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {

				@Override
				public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
					Map<String, Object> map1 = o1.getValue();
					Map<String, Object> map2 = o2.getValue();

					BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
					BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");

					String techevalresult1 = (String) map1.get("technicalresult");
					String busevalresult1 = (String) map1.get("commercialresult");
					String techevalresult2 = (String) map2.get("technicalresult");
					String busevalresult2 = (String) map2.get("commercialresult");
					
					
					BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
					BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");
					
					
					if(tenderPrice1 == null) {
						tenderPrice1 = BigDecimal.ZERO;
					}
					if(tenderPrice2 == null) {
						tenderPrice2 = BigDecimal.ZERO;
					}
					if(comprehensivescore1 == null) {
						comprehensivescore1 = BigDecimal.ZERO;
					}
					if(comprehensivescore2 == null) {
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

					DynamicObject evaobject = parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");

					// Result values other than "0" and "1" match no branch and fall through to the
					// final return 0.
					if (isBussiness) {
						// 只看商务标评审结果
						if (busevalresult1.equals("0") && busevalresult2.equals("0")) {
							if (evaobject != null) {
								String evaname = evaobject.getString("name");
								if (StringUtils.equals(evaname,
										ResManager.loadKDString("合理低价法", "ExpertGradingEdit_19",
												"scm-bid-formplugin", new Object[] {}))) {
									return tenderPrice1.compareTo(tenderPrice2);
								}
							}
							if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
								return tenderPrice1.compareTo(tenderPrice2);
							} else {
								return comprehensivescore2.compareTo(comprehensivescore1);
							}
							

						} else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
							return 1;
						} else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
							return -1;
						} else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
							if (evaobject != null) {
								String evaname = evaobject.getString("name");
								if (StringUtils.equals(evaname,
										ResManager.loadKDString("合理低价法", "ExpertGradingEdit_19",
												"scm-bid-formplugin", new Object[] {}))) {
									return tenderPrice1.compareTo(tenderPrice2);
								}
							}
							if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
								return tenderPrice1.compareTo(tenderPrice2);
							} else {
								return comprehensivescore2.compareTo(comprehensivescore1);
							}
						}
					} else {
						// 同时看技术标与商务标评审结果
						if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
								&& (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
							if (evaobject != null) {
								String evaname = evaobject.getString("name");
								if (StringUtils.equals(evaname,
										ResManager.loadKDString("合理低价法", "ExpertGradingEdit_19",
												"scm-bid-formplugin", new Object[] {}))) {
									return tenderPrice1.compareTo(tenderPrice2);
								}
							}
							if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
								return tenderPrice1.compareTo(tenderPrice2);
							} else {
								return comprehensivescore2.compareTo(comprehensivescore1);
							}
						} else if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
								&& techevalresult2.equals("1") && busevalresult2.equals("1")) {
							return 1;
						} else if (techevalresult1.equals("1") && busevalresult1.equals("1")
								&& (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
							return -1;
						} else if (techevalresult1.equals("1") && busevalresult1.equals("1")
								&& (techevalresult2.equals("1") || busevalresult2.equals("1"))) {
							if (evaobject != null) {
								String evaname = evaobject.getString("name");
								if (StringUtils.equals(evaname,
										ResManager.loadKDString("合理低价法", "ExpertGradingEdit_19",
												"scm-bid-formplugin", new Object[] {}))) {
									return tenderPrice1.compareTo(tenderPrice2);
								}
							}
							if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
								return tenderPrice1.compareTo(tenderPrice2);
							} else {
								return comprehensivescore2.compareTo(comprehensivescore1);
							}

						}
					}

					return 0;

				}
			});

			// Same write-back as the DX method: by index when counts match, otherwise by supplier
			// primary key, with the ranking taken from rankOf.
			for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
				long opensectid = bidSectionenroll_DO.getLong("opensectid");
				if (opensectid == opensrcsectionid) {
					DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO
							.getDynamicObjectCollection("bidevalresult");
					for (int i = 0; i < bidevalResult_DOC.size(); i++) {
						DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);

						Map<String, Object> map = null;

						if (list.size() == bidevalResult_DOC.size()) {
							// 数量一致时按下标对应
							map = list.get(i).getValue();

						} else {

							// 否则按供应商匹配
							String toString = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();

							map = list.stream().filter(l -> {

								Map<String, Object> value = l.getValue();

								DynamicObject supplier = (DynamicObject) value.get("supplier");
								if (supplier == null) {
									return false;
								}
								return StringUtils.equals(toString, supplier.getPkValue().toString());
							}).map(l -> l.getValue()).findFirst().orElse(null);
							
							
							if(map ==null || map.size() ==0) {
								continue;
							}
							

						}

						bidevalResult_DOCC.set("supplier", map.get("supplier"));

						bidevalResult_DOCC.set("suppliername", map.get("suppliername"));

						bidevalResult_DOCC.set("suppliernumber", map.get("suppliernumber"));

						bidevalResult_DOCC.set("technicalresult", map.get("technicalresult"));

						bidevalResult_DOCC.set("commercialresult", map.get("commercialresult"));

						bidevalResult_DOCC.set("tenderprice", map.get("tenderprice"));

						bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));

						bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));

						bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
						bidevalResult_DOCC.set("ranking", rankOf(list, map));

						bidevalResult_DOCC.set("candidate", map.get("candidate"));

						bidevalResult_DOCC.set("remark", map.get("remark"));

					}
				}
			}

		}

		// Refreshes the parent's bidevalresult grid and pushes the parent view's queued actions to
		// the client.
		parentView.updateView("bidevalresult");

		this.getView().sendFormAction(parentView);

	}

	/**
	 * Returns the 1-based position of the map in the sorted list, compared by identity so that it
	 * finds the very map chosen for a result row; returns 0 when absent.
	 */
	private int rankOf(List<Map.Entry<String, Map<String, Object>>> list, Map<String, Object> map) {
		for (int k = 0; k < list.size(); k++) {
			if (list.get(k).getValue() == map) {
				return k + 1;
			}
		}
		return 0;
	}

	/**
	 * Returns 0 unless hasTwo is "true", in which case the secondSectionId parameter is returned
	 * as given; callers treat 0 as a single section.
	 */
	protected Long getSecondSectionId() {
		Long secondSectionId = 0L;
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String hasTwo = (String) formShowParameter.getCustomParam("hasTwo");
		if (StringUtils.equals("true", hasTwo)) {
			secondSectionId = (Long) formShowParameter.getCustomParam("secondSectionId");
		}
		return secondSectionId;

	}

	/**
	 * Finds or creates the average row (and the weighted row when weightScoreVisiable is true),
	 * fills the average from the expert rows above it according to the parent's score method,
	 * locks its score cells and derives the weighted row. Distinct non-zero proficientid values
	 * are counted per score type to give the divisors. With fromCache the new rows go before the
	 * last row; otherwise they are appended.
	 */
	protected void handlerAvgScoreRow(List<String> columnKeys, boolean fromCache) {
		int avgRowIndex = -1;
		int weightRowIndex = -1;

		IDataModel dataModel = this.getModel();
		boolean viewWeightRow = (Boolean) this.getView().getFormShowParameter().getCustomParam("weightScoreVisiable");
		DynamicObjectCollection entryColl = dataModel.getDataEntity(true).getDynamicObjectCollection("expertgrading");

		if (entryColl == null || entryColl.size() <= 0) {
			return;
		}

		// 专家id集合，做专家数 判断
		Set<Object> technicalPersonSet = new HashSet<>();
		Set<Object> commercialPersonSet = new HashSet<>();

		// 第一次扫描 行 计算专家数，和平均分行位置
		for (int i = 0; i < entryColl.size(); i++) {
			DynamicObject entry = entryColl.get(i);
			Object proficientId = entry.get("proficientid");

			// Example: cached rows expert, expert, total contain no average row, because the total
			// is the last row; avgRowIndex stays -1 and the summary rows are inserted at index 2.
			// Experts are counted only up to the first row without an id.
			if (null != proficientId && !"0".equals(proficientId.toString())) {
				if (entry.getBoolean("istechnical")) {
					technicalPersonSet.add(proficientId);

				}
				if (entry.getBoolean("iscommercial")) {
					commercialPersonSet.add(proficientId);
				}
			} else if (i != entryColl.size() - 1) {
				// 第一个没有专家id的非末行即平均分行
				avgRowIndex = i;
				break;
			}

		}
		// When an average row already exists, its labels are not touched and only its values are
		// refreshed.
		if (avgRowIndex == -1) {
			// 还没有平均分行，需要新增
			if (fromCache) {
				// 从缓存回显时，在合计行前插入平均分行、权重得分行
				avgRowIndex = entryColl.size() - 1;
				// Example: three experts plus the total make 4 rows; the average row goes in at
				// index 3 and the weighted row at 4, leaving the total last at index 5.
				dataModel.insertEntryRow("expertgrading", avgRowIndex);
				if (viewWeightRow) {
					weightRowIndex = avgRowIndex+1;
					dataModel.insertEntryRow("expertgrading", weightRowIndex);
				}
			} else {
				// 从数据库加载时，合计行尚未插入，直接新增行

				avgRowIndex = dataModel.createNewEntryRow("expertgrading");
				if (viewWeightRow) {
					weightRowIndex = dataModel.createNewEntryRow("expertgrading");
				}
			}
			dataModel.setValue("proficientname", ResManager.loadKDString("评标平均分", "ExpertGradingEdit_1",
					"scm-bid-formplugin", new Object[] {}), avgRowIndex);

			if (viewWeightRow) {

				dataModel.setValue("proficientname", ResManager.loadKDString("评标权重得分", "ExpertGradingEdit_2",
						"scm-bid-formplugin", new Object[] {}), weightRowIndex);

			}
		} else {
			// 权重得分行是平均分行的下一行

			if (viewWeightRow) {
				weightRowIndex = avgRowIndex + 1;
			}
		}

		

		// Only score columns take part; keys such as supplierid_ ones are left out.
		List<String> colKeyList = new ArrayList<>();

		for (String columnKey : columnKeys) {
			if (columnKey.startsWith("technical_") || columnKey.startsWith("commercial_")) {
				colKeyList.add(columnKey);

			}
		}

		// 第二次扫描，计算所有分数列的得分和
		Map<String, BigDecimal> scoreMap = new HashMap<>();
		// Sums each score column over every row above the average row, whichever experts took
		// part.
		for (int i = 0; i < avgRowIndex; i++) {
			DynamicObject entry = entryColl.get(i);
			for (String colKey : colKeyList) {
				scoreMap.put(colKey, NumberUtil.add(scoreMap.get(colKey), entry.get(colKey)));
			}
		}

		// 根据评分方法分别计算平均分

		IDataModel parentModel = this.getView().getParentView().getModel();
		String scoreMethod = (String) parentModel.getValue("scoremethod");

		// SPECIAL averages like AVG_SCORE. Truncated averaging uses the same-expert variant only
		// when both types were scored by exactly the same expert ids, which the equal sizes plus
		// containsAll prove. Example: technical {1,2,3,4} and commercial {1,2,3,4} use the
		// same-expert variant, while commercial {1,2,3} uses the per-column one. Other score
		// methods leave the average cells as they are, but the row is still locked.
		if (ScoreMethod.AVG_SCORE.getVal().equals(scoreMethod) || ScoreMethod.SPECIAL.getVal().equals(scoreMethod)) {

			// 计算平均分法

			calcByAverageMethod(technicalPersonSet.size(), commercialPersonSet.size(), avgRowIndex, dataModel, scoreMap);
			changeEvalCtlTips(scoreMethod, false);
		} else if (ScoreMethod.TRUNC_AVG_SCORE.getVal().equals(scoreMethod)) {
			// 计算截取平均分法
			if (technicalPersonSet.size() == commercialPersonSet.size()
					&& technicalPersonSet.containsAll(commercialPersonSet)) {
				// 如果是 同一批专家参与技术标和商务标打分
				// 去除合计得分最高和最低的专家的评分
				calcByTruncatedSameProficient(avgRowIndex, colKeyList, entryColl);

				changeEvalCtlTips(scoreMethod, true);

			} else {
				calcByTruncatedAverageScore(technicalPersonSet.size(), commercialPersonSet.size(), avgRowIndex,
						colKeyList, entryColl, scoreMap);
				changeEvalCtlTips(scoreMethod, false);
			}

		}

		// The average row is always derived, so its score cells are locked whatever the method.
		getView().setEnable(false, avgRowIndex, colKeyList.toArray(new String[colKeyList.size()]));

		// The weighted row is computed from the freshly written average row.
		if (viewWeightRow) {

			// 直接处理 权重得分
			DynamicObject avgEntryRow = entryColl.get(avgRowIndex);

			handlerWeightScoreRow(weightRowIndex, avgEntryRow, colKeyList);
		}

	}

	/**
	 * For each score column, drops the single highest and single lowest score among the experts
	 * who score that type, and divides the rest by the participant count minus two. Example:
	 * technical scores 80, 90, 70 and 85 give (325 − 90 − 70) / (4 − 2) = 82.5. The sum comes from
	 * scoreMap, built over all rows above the average row.
	 */
	protected void calcByTruncatedAverageScore(int technicalCount, int commercialCount, int avgRowIndex,
			List<String> colKeyList, DynamicObjectCollection entryColl, Map<String, BigDecimal> scoreMap) {
		IDataModel dataModel = this.getModel();
		Map<String, BigDecimal> maxValueMap = new HashMap<>();
		Map<String, BigDecimal> minValueMap = new HashMap<>();

		// 找出各列的最高分和最低分
		for (int i = 0; i < avgRowIndex; i++) {
			DynamicObject entry = entryColl.get(i);
			boolean isTechnical = entry.getBoolean("istechnical");
			boolean isCommercial = entry.getBoolean("iscommercial");

			for (String colKey : colKeyList) {
				BigDecimal score = NumberUtil.toBigDecimal(entry.get(colKey));

				// 跳过未参与该类评标的专家
				if ((colKey.startsWith("technical_") && !isTechnical)
						|| (colKey.startsWith("commercial_") && !isCommercial)) {
					continue;
				}

				// Strict comparisons keep the first value reached on ties; only the value is used,
				// not the row.
				if (null == maxValueMap.get(colKey) || score.compareTo(maxValueMap.get(colKey)) > 0) {
					maxValueMap.put(colKey, score);
				}

				if (null == minValueMap.get(colKey) || score.compareTo(minValueMap.get(colKey)) < 0) {
					minValueMap.put(colKey, score);
				}

			}

		}
		
		// subtract takes the sum first and then the two values to remove.
		for (String colKey : colKeyList) {
			
			BigDecimal avgScore = NumberUtil.subtract(scoreMap.get(colKey), maxValueMap.get(colKey),
					minValueMap.get(colKey));
			int evaSize = technicalCount;
			if (colKey.startsWith("commercial_")) {
				evaSize = commercialCount;
			}
			
			avgScore = NumberUtil.divide(avgScore, evaSize - 2, 2);
			
			dataModel.setValue(colKey, avgScore, avgRowIndex);
		}

	}

	/**
	 * Divides each column sum by the number of experts who score that type; any key not starting
	 * with technical_ uses the commercial count. Example: a technical sum of 255 over 3 technical
	 * experts gives 85.
	 */
	protected void calcByAverageMethod(int technicalCount, int commercialCount, int newEntryRow, IDataModel dataModel,
			Map<String, BigDecimal> scoreMap) {
		for (Entry<String, BigDecimal> col : scoreMap.entrySet()) {
			String colKey = col.getKey();
			if (colKey.startsWith("technical_")) {
				dataModel.setValue(colKey, NumberUtil.divide(scoreMap.get(colKey), technicalCount, 2), newEntryRow);
			} else {
				dataModel.setValue(colKey, NumberUtil.divide(scoreMap.get(colKey), commercialCount, 2), newEntryRow);
			}
		}
	}

	/**
	 * 截取平均分法，同一批专家进行技术标和商务标打分
	 */
	protected void calcByTruncatedSameProficient(int avgRowIndex, List<String> colKeyList,
			DynamicObjectCollection entryColl) {
		// For each supplier, every expert's weighted total (technical × techweight plus commercial
		// × commweight) picks one row with the highest and one with the lowest total; those rows
		// are removed from every score column of that supplier and the remaining raw scores are
		// averaged. Example: totals 60, 75, 68 and 80 on rows 0 to 3 drop rows 3 and 0, so each
		// column averages rows 1 and 2.
		IDataModel parentModel = this.getView().getParentView().getModel();
		IDataModel model = this.getModel();
		BigDecimal techweight = (BigDecimal) parentModel.getValue("techweight");
		BigDecimal commweight = (BigDecimal) parentModel.getValue("commweight");

		Map<String, Map<Integer, BigDecimal>> rowScoreMap = new HashMap<>(); // [列名，[行索引，得分]]
		Map<String, Map<Integer, BigDecimal>> reCalcScoreMap = new HashMap<>(); // [供应商编码，[行索引，加权得分合计]]
		// Only experts who take part in a column's score type contribute to its weighted total and
		// its row scores.
		for (int i = 0; i < avgRowIndex; i++) {
			DynamicObject entry = entryColl.get(i);
			boolean isTechnical = entry.getBoolean("istechnical");
			boolean isCommercial = entry.getBoolean("iscommercial");

			for (String colKey : colKeyList) {
				BigDecimal score = NumberUtil.toBigDecimal(entry.get(colKey));

				if ((colKey.startsWith("technical_") && !isTechnical)
						|| (colKey.startsWith("commercial_") && !isCommercial)) {
					continue;
				}

				// The suffix after the first underscore names the supplier: both technical_sup_001
				// and commercial_sup_001 give sup_001, even when the number itself contains
				// underscores.
				String key = colKey.substring(colKey.indexOf('_') + 1);
				Map<Integer, BigDecimal> map = reCalcScoreMap.get(key);
				if (null == map) {
					map = new HashMap<>();
					reCalcScoreMap.put(key, map);
				}

				BigDecimal weight = techweight;
				if (colKey.startsWith("commercial_")) {
					weight = commweight;
				}
				map.put(i, NumberUtil.add(map.get(i), NumberUtil.multiply(score, weight)));

				Map<Integer, BigDecimal> rowMap = rowScoreMap.get(colKey);
				if (null == rowMap) {
					rowMap = new HashMap<>();
					rowScoreMap.put(colKey, rowMap);
				}
				rowMap.put(i, score);

			}

		}

		// 计算加权得分最高分，以及最低分所在行索引
		Map<String, Integer> maxRowMap = new HashMap<>(16);
		Map<String, Integer> minRowMap = new HashMap<>(16);
		// Max and min rows are chosen per supplier, not per column, so technical and commercial
		// averages drop the same experts.
		for (Entry<String, Map<Integer, BigDecimal>> reCalcScore : reCalcScoreMap.entrySet()) {
			Map<Integer, BigDecimal> map = reCalcScore.getValue();
			String key = reCalcScore.getKey();
			int maxRowIndex = -1;
			int minRowIndex = -1;
			BigDecimal maxScore = null;
			BigDecimal minScore = null;
			for (Entry<Integer, BigDecimal> mapEntry : map.entrySet()) {
				BigDecimal score = mapEntry.getValue();
				Integer rowIndex = mapEntry.getKey();
				// Among equal totals, the row kept as max or min is the first one the HashMap
				// iteration yields.
				if (null == maxScore || NumberUtil.compareTo(maxScore, score) < 0) {
					maxScore = score;
					maxRowIndex = rowIndex;
				}

				if (null == minScore || NumberUtil.compareTo(minScore, score) > 0) {
					minScore = score;
					minRowIndex = rowIndex;
				}
			}
			maxRowMap.put(key, maxRowIndex);
			minRowMap.put(key, minRowIndex);
		}

		// 去掉最高分行和最低分行后求平均
		for (Entry<String, Map<Integer, BigDecimal>> mapEntry : rowScoreMap.entrySet()) {
			Map<Integer, BigDecimal> map = mapEntry.getValue();
			String colKey = mapEntry.getKey();
			String key = colKey.substring(colKey.indexOf('_') + 1);
			// When one expert holds both the highest and the lowest total, as with a single
			// expert, only that one row is removed.
			map.remove(maxRowMap.get(key));
			map.remove(minRowMap.get(key));
			int mapSize = map.size();
			model.setValue(colKey,
					NumberUtil.divide(NumberUtil.add(map.values().toArray(new BigDecimal[mapSize])), mapSize, 2),
					avgRowIndex);
		}
	}

	/**
	 * Each weighted cell is the average cell times techweight or commweight from the parent form,
	 * chosen by column prefix, with 2 passed to NumberUtil.multiply; then the row's score cells
	 * are locked. Example: an average of 84 with a weight of 0.5 gives 42.
	 */
	protected void handlerWeightScoreRow(int weigthRowIndex, DynamicObject avgEntryRow, List<String> colKeyList) {
		IDataModel dataModel = this.getModel();
		IDataModel parentModel = this.getView().getParentView().getModel();
		BigDecimal techweight = (BigDecimal) parentModel.getValue("techweight");
		BigDecimal commweight = (BigDecimal) parentModel.getValue("commweight");

		for (String colKey : colKeyList) {
			if (colKey.startsWith("technical_")) {
				dataModel.setValue(colKey, NumberUtil.multiply(avgEntryRow.get(colKey), techweight, 2),
						weigthRowIndex);
			} else {
				dataModel.setValue(colKey, NumberUtil.multiply(avgEntryRow.get(colKey), commweight, 2),
						weigthRowIndex);
			}
		}

		getView().setEnable(false, weigthRowIndex, colKeyList.toArray(new String[colKeyList.size()]));
	}

	/**
	 * Rebuilds the explanatory tip on the parent's "advconap1" control: a title and formula text
	 * chosen by score method, with the truncated method's wording depending on isSameProficient.
	 * Methods that match neither branch get a tip with a blank title and content. The update is
	 * pushed to the client through the parent view.
	 */
	protected void changeEvalCtlTips(String scoreMethod, boolean isSameProficient) {
		// 改变控件 计算说明
		Map<String, Object> prop = new HashMap<String, Object>(1);
		Map<String, Object> tips = new HashMap<String, Object>(1);
		StringBuilder buffer = new StringBuilder();
		String title = "";
		String content = "";
		// The branch test checks whether the enum value contains scoreMethod as a substring, not
		// whether the two are equal.
		if (ScoreMethod.AVG_SCORE.getVal().contains(scoreMethod)) {
			title = ResManager.loadKDString("计算说明：", "ExpertGradingEdit_3", "scm-bid-formplugin", new Object[] {});
			String msg = ResManager.loadKDString("评标平均分：", "ExpertGradingEdit_4", "scm-bid-formplugin",
					new Object[] {}) + "\n"+ResManager.loadKDString(
							"技术标评标平均分=技术标评标专家的评分之和/参与技术标评标的专家数；", "ExpertGradingEdit_5",
							"scm-bid-formplugin", new Object[] {})
					+ "\n"
					+ ResManager.loadKDString("商务标评标平均分=商务标评标专家的评分之和/参与商务标评标的专家数；",
							"ExpertGradingEdit_6", "scm-bid-formplugin", new Object[] {})
					+ "\n";
			;

			buffer.append(msg);
			msg = ResManager.loadKDString("评标权重得分：", "ExpertGradingEdit_11", "scm-bid-formplugin",
					new Object[] {}) + "\n"+ResManager.loadKDString(
							"技术标权重得分=技术标评标平均分*技术标权重；", "ExpertGradingEdit_12",
							"scm-bid-formplugin", new Object[] {})
					+ "\n"
					+ ResManager.loadKDString("商务标权重得分=商务标评标平均分*商务标权重；",
							"ExpertGradingEdit_13", "scm-bid-formplugin", new Object[] {})
					+ "\n"
					+ ResManager.loadKDString("合计：", "ExpertGradingEdit_14", "scm-bid-formplugin",
							new Object[] {})
					+ "\n"
					+ ResManager.loadKDString("合计=技术标权重得分+商务标权重得分",
							"ExpertGradingEdit_15", "scm-bid-formplugin", new Object[] {})
			;
			buffer.append(msg);
			content = buffer.toString();

		} else if (ScoreMethod.TRUNC_AVG_SCORE.getVal().contains(scoreMethod)) {
			title = ResManager.loadKDString("计算说明：", "ExpertGradingEdit_3", "scm-bid-formplugin", new Object[] {});
			String header = ResManager.loadKDString("评标平均分：", "ExpertGradingEdit_4", "scm-bid-formplugin",
					new Object[] {}) + "\n";
			buffer.append(header);
			// 区分是否同一批专家进行打分
			if (isSameProficient) {
				String msg = ResManager.loadKDString(
						"技术标评标平均分=（技术标评标专家的评分之和-评分合计为最高分的技术标评分-评分合计为最低分的技术标评分）/（参与技术标评标的专家数-2）；",
						"ExpertGradingEdit_7", "scm-bid-formplugin", new Object[] {}) + "\n"
						+ ResManager.loadKDString(
								"商务标评标平均分=（商务标评标专家的评分之和-评分合计为最高分的商务标评分-评分合计为最低分的商务标评分）/（参与商务标评标的专家数-2）；",
								"ExpertGradingEdit_8", "scm-bid-formplugin", new Object[] {})
						+ "\n";
				buffer.append(msg);
			} else {
				String msg = ResManager.loadKDString("技术标评标平均分=（技术标评标专家的评分之和-技术标最高分-技术标最低分）/（参与技术标评标专家数-2）；",
						"ExpertGradingEdit_9", "scm-bid-formplugin", new Object[] {}) + "\n"
						+ ResManager.loadKDString(
								"商务标评标平均分=（商务标评标专家的评分之和-商务标最高分-商务标最低分）/（参与商务标评标专家数-2）；",
								"ExpertGradingEdit_10", "scm-bid-formplugin", new Object[] {})
						+ "\n";
				buffer.append(msg);
			}
			String msg = ResManager.loadKDString("评标权重得分：", "ExpertGradingEdit_11", "scm-bid-formplugin",
					new Object[] {}) + "\n"+ResManager.loadKDString(
							"技术标权重得分=技术标评标平均分*技术标权重；", "ExpertGradingEdit_12",
							"scm-bid-formplugin", new Object[] {})
					+ "\n"
					+ ResManager.loadKDString("商务标权重得分=商务标评标平均分*商务标权重；",
							"ExpertGradingEdit_13", "scm-bid-formplugin", new Object[] {})
					+ "\n"
					+ ResManager.loadKDString("合计：", "ExpertGradingEdit_14", "scm-bid-formplugin",
							new Object[] {})
					+ "\n"
					+ ResManager.loadKDString("合计=技术标权重得分+商务标权重得分",
							"ExpertGradingEdit_15", "scm-bid-formplugin", new Object[] {})
			;
			buffer.append(msg);
			content = buffer.toString();
		}

		// The tips map is nested under the "tips" property, the shape passed to
		// updateControlMetadata.
		tips.put("title", title);
		tips.put("content", content);
		prop.put("tips", tips);

		getView().getParentView().updateControlMetadata("advconap1", prop);
		getView().sendFormAction(getView().getParentView());

	}

}
