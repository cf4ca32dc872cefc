/*
 * Before a list submit, recomputes supplier scores for the selected bid evaluation and saves them
 * through the evaluation service. For each section of the evaluation, getSecondSectionId looks for
 * a same-named section in another evaluation of the same project. getScoreDetailByDataBase then
 * merges expert score details from one or both sections into one row per expert and supplier.
 * calcTotalRow reduces those rows, through sumSupplierSorce and SupplierScore, to one total per
 * supplier. Detail rows and totals from all sections are gathered and passed to
 * saveSupplierScoreDetail in a single call. Weights, score type and score method come from the
 * evaluation record, and the expert count comes from the project's bid-open record.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.ScoreMethod;
import kd.scm.bid.common.enums.ScoreType;

/**
 * The only state is the service field, so each submit works from freshly loaded data.
 */
public class BidEvaluationScoreList extends AbstractListPlugin {

	/**
	 * Reads score details and evaluation entries and saves the results; it is protected and
	 * non-final, so a subclass can assign another implementation.
	 */
	protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		// Only the submit operation triggers recalculation; other operations pass through
		// unchanged.
		if ("submit".equals(operateKey)) {
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// Assumes at least one selected row and uses only the first, so one evaluation is
			// recalculated per submit.
			Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();

			// Loads the full evaluation so the helpers below can read its bidsection entries,
			// weights, score type and method, and bid project.
			DynamicObject evalProject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
					"bid_bidevaluation");

			List<HashMap<String, Object>> scoreDetailDataList = new ArrayList<>();
			List<HashMap<String, Object>> entryDataList = new ArrayList<>();
			DynamicObjectCollection sectionColl = evalProject.getDynamicObjectCollection("bidsection");
			// Order inside each pass matters: the second section id must be resolved before
			// details are read, and this section's detail rows feed calcTotalRow so the totals
			// match the rows being saved.
			sectionColl.stream().forEach(section -> {
				Object secondSectionId = getSecondSectionId(evalProject, section);

				List<HashMap<String, Object>> scoreDetailByDataBaseList = getScoreDetailByDataBase(
						secondSectionId, section);
				scoreDetailDataList.addAll(scoreDetailByDataBaseList);

				entryDataList.addAll(
						calcTotalRow(scoreDetailByDataBaseList, evalProject, section, secondSectionId));


			});

			// If no section produced a detail row, nothing is saved, even though entryDataList may
			// still hold zero totals for the listed suppliers.
			if (!scoreDetailDataList.isEmpty()) {
				bidEvaluationService.saveSupplierScoreDetail(scoreDetailDataList, entryDataList);
			}
		}

	}

	/**
	 * Returns one map per section, expert and supplier key, holding proficientid, istechnical,
	 * iscommercial, supplierid_, technical_ and/or commercial_, and section. Returns an empty list
	 * when the section has no score details.
	 */
	protected List<HashMap<String, Object>> getScoreDetailByDataBase(Object secondSectionId, DynamicObject section) {
		List<HashMap<String, Object>> rowMapList = new ArrayList<>();
		
		String scoreDetailSelectFields = "id,entryseq,technical,commercial,proficient.id,section.id,proficient.name,"
				+ "proficient.majortypenames,supplier.id,bidevaluationentry.supplier.id,bidevaluationentry.supplier.number,"
				+ "bidevaluationentry.supplier.name,commercialscore,technicalscore,bidevaluation.evaltype,bidevaluation.bidproject.id,bidevaluation.bidproject.bidopentype";
		DynamicObjectCollection bidEvalScoreDetailColl = bidEvaluationService.listBidEvalScoreDetailBySections(Long.parseLong(section.getPkValue().toString()),scoreDetailSelectFields);
		if (null != secondSectionId) {
			// Joins all supplier ids of this section into one string with no separator; the filter
			// below tests membership by substring containment on it.
			StringBuilder ids = new StringBuilder();
			for (DynamicObject bidEvalThere: bidEvalScoreDetailColl) {
				Object thereSupplierId = bidEvalThere.get("supplier.id");
				ids.append(thereSupplierId);
			}
			DynamicObjectCollection bidEvalScoreDetailCollSecondSection = bidEvaluationService.listBidEvalScoreDetailBySections(Long.parseLong(secondSectionId.toString()), scoreDetailSelectFields);
			if (!CollectionUtils.isEmpty(bidEvalScoreDetailCollSecondSection)) {
				// keep only the second section's scores of suppliers also scored in this section
				for (Iterator<DynamicObject> it = bidEvalScoreDetailCollSecondSection.iterator(); it.hasNext();) {
					DynamicObject thisScore = it.next();
					Object thisSupplierId = thisScore.get("supplier.id");
					if (!ids.toString().contains(thisSupplierId.toString())) {
						it.remove();
					}
				}
				// The kept rows are appended to this section's rows so the grouping loop treats
				// both sets together.
				bidEvalScoreDetailColl.addAll(bidEvalScoreDetailCollSecondSection);
			}
		}
		Map<String, HashMap<String, Object>> tempMap = new HashMap<>();
		if (bidEvalScoreDetailColl != null && bidEvalScoreDetailColl.size() > 0) {
			for (int i = 0; i < bidEvalScoreDetailColl.size(); i++) {
				DynamicObject bidEvalScoreDetail = bidEvalScoreDetailColl.get(i);

				Object supplierId = bidEvalScoreDetail.get("bidevaluationentry.supplier.id");
				Long proficientId = bidEvalScoreDetail.getLong("proficient.id");

				// The key uses this section's pk even for rows from the second section. For
				// example, section 10, expert 5 and supplier 7 give 10_5_7 for both, so those rows
				// fill one map.
				String key = section.getPkValue() + "_" + proficientId + "_" + supplierId;
				// getOrDefault does not store the new map; the put at the end of the loop does, so
				// later rows with the same key write into the stored map.
				HashMap<String, Object> rowDataMap = tempMap.getOrDefault(key, new HashMap<>());
				boolean technical = bidEvalScoreDetail.getBoolean("technical");
				boolean commercial = bidEvalScoreDetail.getBoolean("commercial");
				// Each row with the same key overwrites the flags, so the last row read decides
				// istechnical and iscommercial.
				rowDataMap.put("proficientid", proficientId);
				rowDataMap.put("istechnical",
						technical);
				rowDataMap.put("iscommercial",
						commercial);
				rowDataMap.put("supplierid_", supplierId);
				// With a second section, each row contributes only the score of its own evaluation
				// type. TECHNICAL rows set technical_ and any other type sets commercial_, so a
				// merged map ends up with one score from each evaluation.
				if (null != secondSectionId) {
					String evalType = bidEvalScoreDetail.getString("bidevaluation.evaltype");
					if ("TECHNICAL".equals(evalType)) {
						BigDecimal technicalscore = bidEvalScoreDetail
								.getBigDecimal("technicalscore");
						rowDataMap.put("technical_", technicalscore);
					} else {
						BigDecimal commercialscore = bidEvalScoreDetail
								.getBigDecimal("commercialscore");
						rowDataMap.put("commercial_", commercialscore);
					}

				} else {
					// In the single-section case, each row carries both scores.
					BigDecimal technicalscore = bidEvalScoreDetail
							.getBigDecimal("technicalscore");
					rowDataMap.put("technical_", technicalscore);
					BigDecimal commercialscore = bidEvalScoreDetail
							.getBigDecimal("commercialscore");
					rowDataMap.put("commercial_", commercialscore);
				}

				// Always this section's pk, matching the key even for rows read from the second
				// section.
				rowDataMap.put("section",
						section.getPkValue());
				tempMap.put(key, rowDataMap);
			}
			// Values come out in HashMap order, so the returned rows have no particular order.
			rowMapList.addAll(tempMap.values());
		}

		return rowMapList;
	}

	/**
	 * Produces one result per supplier of the section, holding section, supplierid_ and the final
	 * total stored under the commercial_ key. A total stays zero when a supplier has no counted
	 * score or when the score method matches none of the branches.
	 */
	protected List<HashMap<String, Object>> calcTotalRow(List<HashMap<String, Object>> scoreDetailByDataBaseList,
			DynamicObject evalProject, DynamicObject section, Object secondSectionId) {
		List<HashMap<String, Object>> supplierTotalSorceMap = new ArrayList<>(10);
		Map<Object, SupplierScore> supplierMap = sumSupplierSorce(scoreDetailByDataBaseList, evalProject, section,
				secondSectionId);

		BigDecimal techweight = evalProject.getBigDecimal("techweight");
		BigDecimal commweight = evalProject.getBigDecimal("commweight");
		String scoreMethod = evalProject.getString("scoremethod");
		String scoreType = evalProject.getString("scoretype");
		evalProject.getString("evaltype");

		// The expert count comes from the project's bid-open record, not from the score rows; the
		// truncated-average branch compares it with each supplier's counts.
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
				"bidopen_proficient,bidopen_proficient.proficient",
				new QFilter[] { new QFilter("bidproject.id", "=",
						evalProject.getDynamicObject("bidproject").getPkValue()) });
		DynamicObjectCollection proficientList = bidOpen.getDynamicObjectCollection("bidopen_proficient");
		int proficientTotal = proficientList.size();

		for (Map.Entry<Object, SupplierScore> supplierEntry : supplierMap.entrySet()) {
			SupplierScore supplier = supplierEntry.getValue();
			BigDecimal total = BigDecimal.ZERO;
			BigDecimal sumTechnicalSorce = supplier.getSumTechnicalSorce();
			BigDecimal sumCommercialSorce = supplier.getSumCommercialSorce();
			int technicalCount = supplier.getTechnicalCount();
			int commercialCount = supplier.getCommercialCount();
			if (technicalCount > 0 || commercialCount > 0) {
				BigDecimal sumTechnicalSorceT;
				BigDecimal sumCommercialSorceT;
				// The SUM type uses raw sums; any other type multiplies technical sums by
				// techweight and commercial sums by commweight.
				if (ScoreType.SUM.getVal().equals(scoreType)) {
					sumTechnicalSorceT = sumTechnicalSorce;
					sumCommercialSorceT = sumCommercialSorce;
				} else {
					sumTechnicalSorceT = sumTechnicalSorce.multiply(techweight);
					sumCommercialSorceT = sumCommercialSorce.multiply(commweight);
				}
				// Example with technical scores summing to 240 and commercial to 150, both from 3
				// experts, SUM type: 240/3 = 80.0000 plus 150/3 = 50.0000 gives 130.00. With
				// weights 0.6 and 0.4 it gives 144/3 + 60/3 = 68.00. Each average is rounded to 4
				// places before the total is rounded to 2.
				if (ScoreMethod.AVG_SCORE.getVal().equals(scoreMethod)
						|| ScoreMethod.SPECIAL.getVal().equals(scoreMethod)) {
					BigDecimal totalTechnicalSorce = technicalCount > 0
							? sumTechnicalSorceT.divide(new BigDecimal(technicalCount), 4, BigDecimal.ROUND_HALF_UP)
							: BigDecimal.ZERO;
					BigDecimal totalCommercialSorce = commercialCount > 0? sumCommercialSorceT.divide(new BigDecimal(commercialCount), 4,
									BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
					total = totalCommercialSorce.add(totalTechnicalSorce);
					total = total.setScale(2, BigDecimal.ROUND_HALF_UP);

				} else if (ScoreMethod.TRUNC_AVG_SCORE.getVal().equals(scoreMethod)) {
					// average after dropping the highest and the lowest score
					if (proficientTotal == technicalCount && proficientTotal == commercialCount) {
						// Used when every bid-open expert scored both parts, and trims the
						// combined totals. Totals 90, 80, 70 and 60 from 4 experts (SUM type) give
						// (300 - 90 - 60) / 2 = 75.00. With 2 or fewer experts the total is zero.
						BigDecimal maxTotalScore = supplier.getMaxTotalScore();
						BigDecimal minTotalScore = supplier.getMinTotalScore();
						total = proficientTotal - 2 > 0
								? sumTechnicalSorceT.add(sumCommercialSorceT).subtract(maxTotalScore)
									.subtract(minTotalScore).divide(new BigDecimal(technicalCount - 2), 4,
											BigDecimal.ROUND_HALF_UP)
								: BigDecimal.ZERO;
						total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
					} else {

						// Otherwise the technical and commercial parts are each trimmed by their
						// own max and min, then each is divided by its count minus 2. A part with
						// 2 or fewer scores contributes zero.
						BigDecimal maxTechnicalScore = supplier.getMaxTechnicalScore();
						BigDecimal minTechnicalScore = supplier.getMinTechnicalScore();

						BigDecimal totalTechnicalSorce = sumTechnicalSorce.subtract(maxTechnicalScore)
								.subtract(minTechnicalScore);

						BigDecimal maxCommercialScore = supplier.getMaxCommercialScore();
						BigDecimal minCommercialScore = supplier.getMinCommercialScore();

						BigDecimal totalCommercialSorce = sumCommercialSorce.subtract(maxCommercialScore)
								.subtract(minCommercialScore);
						// The weighting is reapplied here to the trimmed sums, replacing the
						// values computed from the untrimmed sums above.
						if (ScoreType.SUM.getVal().equals(scoreType)) {
							sumTechnicalSorceT = totalTechnicalSorce;
							sumCommercialSorceT = totalCommercialSorce;
						} else {
							sumTechnicalSorceT = totalTechnicalSorce.multiply(techweight);
							sumCommercialSorceT = totalCommercialSorce.multiply(commweight);
						}
						BigDecimal totalTechnicalSorceT = technicalCount - 2 > 0? sumTechnicalSorceT
									.divide(new BigDecimal(technicalCount - 2), 4, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
						BigDecimal totalCommercialSorceT = commercialCount - 2 > 0? sumCommercialSorceT
								.divide(new BigDecimal(commercialCount - 2), 4,
											BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
						total = totalTechnicalSorceT.add(totalCommercialSorceT);
						total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
					}

				}
			}

			// The total goes under commercial_; the caller passes these maps as entry data,
			// separate from the detail rows.
			HashMap<String, Object> resultMap = new HashMap<>(3);
			resultMap.put("section",
					section.getPkValue());
			resultMap.put("supplierid_",
					supplierEntry.getKey());
			resultMap.put("commercial_", total);
			supplierTotalSorceMap.add(resultMap);
		}

		return supplierTotalSorceMap;
	}

	/**
	 * Builds a SupplierScore for each supplier in the section's evaluation entries by scanning all
	 * grouped rows for that supplier. A supplier with no matching rows gets zero counts, and a
	 * supplier listed twice keeps only the last SupplierScore built.
	 */
	protected Map<Object, SupplierScore> sumSupplierSorce(List<HashMap<String, Object>> scoreDetailByDataBaseList,
			DynamicObject evalProject, DynamicObject section, Object secondSectionId) {
		Map<Object, SupplierScore> supplierScoreMap = new HashMap<>();

		BigDecimal techweight = evalProject.getBigDecimal("techweight");
		BigDecimal commweight = evalProject.getBigDecimal("commweight");
		String scoreType = evalProject.getString("scoretype");

		String selectFields = "id,entryseq,section.id,supplier.id,supplier.number,supplier.name,score";
		DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(Long.parseLong(section.getPkValue().toString()), selectFields);
		bidEvaluationEntryColl.forEach(bidEvaluationEntry -> {

			// Rows are matched with equals, so supplierid_ must hold an equal Long for a row to
			// count.
			Object supplierId = bidEvaluationEntry.getLong("supplier.id");

			SupplierScore supplierScore = new SupplierScore();
			BigDecimal totalScore = BigDecimal.ZERO;
			for (Map<String, Object> scoreDetailByDataBase : scoreDetailByDataBaseList) {
				if (!scoreDetailByDataBase.get("supplierid_").equals(supplierId)) {
					continue;
				}
				Boolean technical = (Boolean) scoreDetailByDataBase.get("istechnical");
				Boolean commercial = (Boolean) scoreDetailByDataBase.get("iscommercial");
				// An absent score counts as zero, which happens when a merged row received only
				// one score type from a second section.
				BigDecimal technicalscore = (BigDecimal) scoreDetailByDataBase
						.getOrDefault("technical_", BigDecimal.ZERO);
				// Only rows flagged technical add to the technical sum, count, max and min. Flag
				// and score are independent, so a flagged row without technical_ adds zero but
				// still counts.
				if (Boolean.TRUE.equals(technical)) {
					supplierScore.setSumTechnicalSorce(supplierScore.getSumTechnicalSorce().add(technicalscore));
					supplierScore.setTechnicalCount(supplierScore.getTechnicalCount() + 1);
					if (technicalscore.compareTo(supplierScore.getMaxTechnicalScore()) > 0) {
						supplierScore.setMaxTechnicalScore(technicalscore);
					}
					if (technicalscore.compareTo(supplierScore.getMinTechnicalScore()) < 0) {
						supplierScore.setMinTechnicalScore(technicalscore);
					}
				}
				BigDecimal commercialscore = (BigDecimal) scoreDetailByDataBase
						.getOrDefault("commercial_", BigDecimal.ZERO);
				if (Boolean.TRUE.equals(commercial)) {
					supplierScore.setSumCommercialSorce(supplierScore.getSumCommercialSorce().add(commercialscore));
					supplierScore.setCommercialCount(supplierScore.getCommercialCount() + 1);
					if (commercialscore.compareTo(supplierScore.getMaxCommercialScore()) > 0) {
						supplierScore.setMaxCommercialScore(commercialscore);
					}
					if (commercialscore.compareTo(supplierScore.getMinCommercialScore()) < 0) {
						supplierScore.setMinCommercialScore(commercialscore);
					}
				}
				// The combined total per row uses both scores regardless of the flags and feeds
				// the max and min totals used by the truncated average.
				if (ScoreType.SUM.getVal().equals(scoreType)) {
					totalScore = technicalscore.add(commercialscore);
				} else {
					totalScore = technicalscore.multiply(techweight)
							.add(commercialscore.multiply(commweight));
				}

				// maxTotalScore starts at 0 and minTotalScore at 200, so a first row total of 150
				// becomes both the max and the min.
				if (supplierScore.getMaxTotalScore().compareTo(totalScore) < 0) {
					supplierScore.setMaxTotalScore(totalScore);
				}
				if (supplierScore.getMinTotalScore().compareTo(totalScore) > 0) {
					supplierScore.setMinTotalScore(totalScore);
				}
			}
			supplierScoreMap.put(supplierId, supplierScore);
		});
		return supplierScoreMap;
	}

	/**
	 * Per-supplier accumulator holding sums and counts for each part, plus max and min for each
	 * part and for the combined total. Min fields start at 100 (200 for the total) and max fields
	 * at 0. A value is only recorded as a min if it falls below that start, or as a max if it
	 * rises above 0.
	 */
	protected static class SupplierScore {

		private BigDecimal sumCommercialSorce = BigDecimal.ZERO;
		private BigDecimal sumTechnicalSorce = BigDecimal.ZERO;

		private int technicalCount = 0;
		private int commercialCount = 0;

		private BigDecimal maxTechnicalScore = BigDecimal.ZERO;
		private BigDecimal minTechnicalScore = new BigDecimal(100);

		private BigDecimal maxCommercialScore = BigDecimal.ZERO;
		private BigDecimal minCommercialScore = new BigDecimal(100);

		private BigDecimal maxTotalScore = BigDecimal.ZERO;
		private BigDecimal minTotalScore = new BigDecimal(200);

		public BigDecimal getSumCommercialSorce() {
			return sumCommercialSorce;
		}

		/**
		 * Setters return this so calls can be chained.
		 */
		public SupplierScore setSumCommercialSorce(BigDecimal sumCommercialSorce) {
			this.sumCommercialSorce = sumCommercialSorce;
			return this;
		}

		public BigDecimal getSumTechnicalSorce() {
			return sumTechnicalSorce;
		}

		public SupplierScore setSumTechnicalSorce(BigDecimal sumTechnicalSorce) {
			this.sumTechnicalSorce = sumTechnicalSorce;
			return this;
		}

		public int getTechnicalCount() {
			return technicalCount;
		}

		public SupplierScore setTechnicalCount(int technicalCount) {
			this.technicalCount = technicalCount;
			return this;
		}

		public int getCommercialCount() {
			return commercialCount;
		}

		public SupplierScore setCommercialCount(int commercialCount) {
			this.commercialCount = commercialCount;
			return this;
		}

		public BigDecimal getMaxTechnicalScore() {
			return maxTechnicalScore;
		}

		public SupplierScore setMaxTechnicalScore(BigDecimal maxTechnicalScore) {
			this.maxTechnicalScore = maxTechnicalScore;
			return this;
		}

		public BigDecimal getMinTechnicalScore() {
			return minTechnicalScore;
		}

		public SupplierScore setMinTechnicalScore(BigDecimal minTechnicalScore) {
			this.minTechnicalScore = minTechnicalScore;
			return this;
		}

		public BigDecimal getMaxCommercialScore() {
			return maxCommercialScore;
		}

		public SupplierScore setMaxCommercialScore(BigDecimal maxCommercialScore) {
			this.maxCommercialScore = maxCommercialScore;
			return this;
		}

		public BigDecimal getMinCommercialScore() {
			return minCommercialScore;
		}

		public SupplierScore setMinCommercialScore(BigDecimal minCommercialScore) {
			this.minCommercialScore = minCommercialScore;
			return this;
		}

		public BigDecimal getMaxTotalScore() {
			return maxTotalScore;
		}

		public SupplierScore setMaxTotalScore(BigDecimal maxTotalScore) {
			this.maxTotalScore = maxTotalScore;
			return this;
		}

		public BigDecimal getMinTotalScore() {
			return minTotalScore;
		}

		public SupplierScore setMinTotalScore(BigDecimal minTotalScore) {
			this.minTotalScore = minTotalScore;
			return this;
		}

		@Override
		public String toString() {
			return "SupplierScore{" + "sumCommercialSorce=" + sumCommercialSorce + ", sumTechnicalSorce="
					+ sumTechnicalSorce + ", technicalCount=" + technicalCount + ", commercialCount=" + commercialCount
					+ ", maxTechnicalScore=" + maxTechnicalScore + ", minTechnicalScore=" + minTechnicalScore
					+ ", maxCommercialScore=" + maxCommercialScore + ", minCommercialScore=" + minCommercialScore
					+ ", maxTotalScore=" + maxTotalScore + ", minTotalScore=" + minTotalScore + '}';
		}

	}


	/**
	 * Returns the pk of a same-named section in another evaluation of the same bid project.
	 * Returns null when the project has only one evaluation, or when the open type and this
	 * evaluation's type are not one of the two pairings tested below.
	 */
	protected Object getSecondSectionId(DynamicObject evalProject, DynamicObject section) {
		Object bidProjectId = evalProject.getDynamicObject("bidproject").getPkValue();
		String evalType = evalProject.getString("evaltype");
		Object evalPkValue = evalProject.getPkValue();
		String sectionName = section.getString("sectionname");
		// The form key is resolved through FormTypeConstants for this plugin class, and only
		// bidsection and sectionname are loaded for each evaluation.
		DynamicObject[] evalObjectArr = BusinessDataServiceHelper.load(
				FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
				"bidsection,sectionname", new QFilter[] { new QFilter("bidproject", "=", bidProjectId) });
		if (evalObjectArr.length > 1) {
			DynamicObject BidProject = evalProject.getDynamicObject("bidproject");
			String openType = BidProject.getString("bidopentype");
			Object secondSectionId = null;
			// find the section with the same name in the project's other evaluation
			for (DynamicObject eval : evalObjectArr) {
				// Skips the evaluation being submitted, so its own section is never chosen.
				if (eval.getPkValue().equals(evalPkValue)) {
					continue;
				}
				DynamicObjectCollection thisBidSection = eval
						.getDynamicObjectCollection("bidsection");
				for (DynamicObject sectionNameAndId : thisBidSection) {
					if (StringUtils.equals(sectionName, sectionNameAndId.getString("sectionname"))) {
						// There is no break, so if several sections or evaluations match the name,
						// the last one scanned wins.
						secondSectionId = sectionNameAndId.getPkValue();
					}
				}
			}
			// The second section is used only for these two open-type and evaluation-type
			// pairings; every other combination returns null even when a matching section was
			// found.
			if (openType.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue())
					&& StringUtils.equals("BUSSINESS", evalType)) {
				return secondSectionId;
			} else if (openType.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue())
					&& StringUtils.equals("TECHNICAL", evalType)) {
				return secondSectionId;
			}

		}
		return null;
	}
}
