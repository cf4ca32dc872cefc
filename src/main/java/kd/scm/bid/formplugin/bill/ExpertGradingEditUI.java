/*
 * Recomputes and re-ranks the parent bid-evaluation form's results whenever a technical_ or
 * commercial_ score cell changes in this child grading form. It reads the weights and the
 * evaluation method from the parent model. It takes each supplier's scores from the averaged row
 * of this form's expertgrading entry and joins them with the parent's bidevalresult rows for one
 * open source section. It then computes a weighted comprehensive score and sorts by the rules of
 * the chosen method. The sorted rows are written back by position with their ranks, and the parent
 * view is refreshed from within this form's event.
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.formplugin.bill.util.ExpertGradingUtil;

/**
 * 专家打分修改ui
 */
public class ExpertGradingEditUI extends AbstractFormPlugin {

    /**
     * Supplies the generated column keys for a section; the prefix of each key decides whether its
     * value is read as a technical or a commercial score.
     */
    protected ExpertGradingUtil expertGradingUtil = new ExpertGradingUtil();

    /**
     * 专家评标动态表单
     * 
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Adds nothing to the base binding; all score handling happens in propertyChanged.
        super.afterBindData(e);

    }

    /**
     * 评标动态表单数据变化监听
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only score cells trigger the recomputation, because the generated columns are named with
        // a technical_ or commercial_ prefix plus a supplier number. Any other property change
        // passes through untouched.
        String propName = e.getProperty().getName();
        if (propName.startsWith("technical_") || propName.startsWith("commercial_")) {
            IFormView parentView = getView().getParentView();
            IDataModel model = getView().getParentView().getModel();
            // Weights and the method code are read from the parent form's model rather than this
            // one, so this form relies on being opened as a child of that form.
            BigDecimal techweight = (BigDecimal) model.getValue("techweight");
            BigDecimal commweight = (BigDecimal) model.getValue("commweight");
            String evalMethod = model.getValue("evaluatedmethod").toString();// 评标方法
            // Only the averaged row of this entry is used below; the results to be re-ranked live
            // in the parent.
            DynamicObjectCollection expertGradingColl = this.getModel().getEntryEntity("expertgrading");

            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // Both ids arrive as custom parameters from the opener. sectionId picks the column
            // layout, while opensrcsectionid selects which bidsectionenroll entry of the parent is
            // joined and rewritten.
            Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
            Long opensrcsectionid = (Long)formShowParameter.getCustomParam("opensrcsectionid");

            // 获取动态表单需要动态生成列标识
            List<String> columnKeys = this.expertGradingUtil.getExpertGradingColumnKeys(sectionId);

            // 在mapSupplier存入供应商专家的技术标分和商务标分信息
            Map<String, Map<String, Object>> mapSupplier = new HashMap<String, Map<String, Object>>();

            // 从评标平均分行中取出各供应商的技术标分和商务标分
            for (DynamicObject expertGradingInfo : expertGradingColl) {
                String proficientName = (String) expertGradingInfo.get("proficientname");
                // Only the row labelled with the localized evaluation-average text is read, so
                // per-expert rows never feed the ranking. If several rows carry that label, the
                // last one wins for each column.
                if (proficientName.equals(ResManager.loadKDString("评标平均分", "ExpertGradingEditUI_1",
                        "scm-bid-formplugin", new Object[] {}))) {
                    for (int i = 0; i < columnKeys.size(); i++) {
                        String columnKey = columnKeys.get(i);
                        if (columnKey.startsWith("technical_")) {
                            // Strips the 10-character technical_ prefix to get the supplier key,
                            // e.g. technical_s001 gives s001; the commercial_ prefix below is 11
                            // characters. A supplier's map is created by whichever of its two
                            // columns comes first and is completed by the other.
                            String supplierNumber = columnKey.substring(10);
                            Map<String, Object> supplierMap = mapSupplier.get(supplierNumber);
                            if (supplierMap != null) {
                                supplierMap.put("technicalscore", expertGradingInfo.get(columnKey));
                            } else {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("technicalscore", expertGradingInfo.get(columnKey));
                                mapSupplier.put(supplierNumber, map);
                            }
                        } else if (columnKey.startsWith("commercial_")) {
                            String supplierNumber = columnKey.substring(11);
                            Map<String, Object> supplierMap = mapSupplier.get(supplierNumber);
                            if (supplierMap != null) {
                                supplierMap.put("commercialscore", expertGradingInfo.get(columnKey));
                            } else {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("commercialscore", expertGradingInfo.get(columnKey));
                                mapSupplier.put(supplierNumber, map);
                            }
                        }

                    }
                }

            }

            // 获取评标结果信息，获取特定供应商的结果信息
            DynamicObjectCollection bidsectionenrollCol =
                    model.getDataEntity(true).getDynamicObjectCollection("bidsectionenroll");

            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                long opensectid = bidSectionenroll_DO.getLong("opensectid");
                // Only the enroll entry whose opensectid equals the passed opensrcsectionid is
                // joined; the Long parameter is unboxed for this comparison.
                if(opensectid == opensrcsectionid) {
                    DynamicObjectCollection bidevalResult_DOC =
                            bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                    for (DynamicObject bidevalResult_DOCC : bidevalResult_DOC) {
                        String suppliernumber = bidevalResult_DOCC.get("suppliernumber").toString();
                        // Lower-casing lets a stored number such as S001 match the key s001 cut
                        // from the column name.
                        suppliernumber = suppliernumber.toLowerCase();
                        Map<String, Object> map = mapSupplier.get(suppliernumber);
                        // Suppliers that have score columns but no result row keep maps without
                        // supplier data or a comprehensive score. They are still sorted and
                        // written back below.
                        if (map != null) {
                            map.put("supplier", bidevalResult_DOCC.get("supplier"));
                            map.put("suppliername", bidevalResult_DOCC.get("suppliername"));
                            map.put("suppliernumber", bidevalResult_DOCC.get("suppliernumber"));
                            map.put("technicalresult", bidevalResult_DOCC.get("technicalresult"));
                            map.put("commercialresult", bidevalResult_DOCC.get("commercialresult"));
                            map.put("tenderprice", bidevalResult_DOCC.get("tenderprice"));
                            map.put("candidate", bidevalResult_DOCC.get("candidate"));

                            BigDecimal technicalscore = (BigDecimal) map.get("technicalscore");
                            BigDecimal commercialscore = (BigDecimal) map.get("commercialscore");
                            // Weighted sum using the parent weights as stored: technical 80 and
                            // commercial 90 with weights 0.6 and 0.4 give 80*0.6 + 90*0.4 = 48 +
                            // 36 = 84. Both averages must be present for every matched supplier,
                            // because multiply is called on them directly.
                            map.put("comprehensivescore",
                                    technicalscore.multiply(techweight).add(commercialscore.multiply(commweight)));
                        }

                    }
                }
            }

            // The comparators below read evaluatedecideway through this reference on every
            // comparison.
            IDataModel parentModel = this.getView().getParentView().getModel();
            // Each method code has its own ordering. For any other code nothing is sorted or
            // written, but the parent grid is still refreshed at the end.
            if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode())) {

                // 对专家打分map进行排序。技术、商务均合格者在前，再按投标报价升序
                List<Map.Entry<String, Map<String, Object>>> list =
                        new ArrayList<Map.Entry<String, Map<String, Object>>>(mapSupplier.entrySet());
                // Missing prices count as zero, and missing or empty pass results count as "0". A
                // supplier with a "0" in either result sorts after one with "1" in both.
                // Collections.sort is stable, so suppliers that compare equal keep the HashMap
                // iteration order.
                Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                    // 升序排序
                    @Override
                    public int compare(Map.Entry<String, Map<String, Object>> o1,
                            Map.Entry<String, Map<String, Object>> o2) {
                        Map<String, Object> map1 = o1.getValue();
                        Map<String, Object> map2 = o2.getValue();

                        BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                        BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");
                        String techevalresult1 = (String) map1.get("technicalresult");
                        String busevalresult1 = (String) map1.get("commercialresult");
                        String techevalresult2 = (String) map2.get("technicalresult");
                        String busevalresult2 = (String) map2.get("commercialresult");

                        if (tenderPrice1 == null) {
                            tenderPrice1 = BigDecimal.ZERO;
                        }
                        if (tenderPrice2 == null) {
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
                        parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");

                        // Entered only when at least one of the two suppliers has no "0"; if both
                        // have a "0" somewhere, they tie.
                        if (!((techevalresult1.equals("0") || busevalresult1.equals("0"))
                                && (techevalresult2.equals("0") || busevalresult2.equals("0")))) {
                            // 位于后面
                            if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && techevalresult2.equals("1")
                                    && busevalresult2.equals("1")) {
                                // A positive value places the first supplier after the second.
                                return 1;
                            }

                            // 位于前面
                            if (techevalresult1.equals("1") && busevalresult1.equals("1")
                                    && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                                return -1;
                            }
                            if (techevalresult1.equals("1") && busevalresult1.equals("1") && techevalresult2.equals("1")
                                    && busevalresult2.equals("1")) {
                                // When both pass fully, the cheaper bid comes first, e.g. 90
                                // before 100; equal prices tie.
                                return tenderPrice1.compareTo(tenderPrice2);

                            }
                            // Reached for result values other than "0" and "1", which tie.
                            return 0;

                        } else {
                            return 0;
                        }

                    }
                });

                // Writes the sorted suppliers back by position: row i of bidevalresult takes the
                // i-th sorted supplier and ranking i + 1, so the first supplier gets rank 1. The
                // entry must hold at least as many rows as mapSupplier has suppliers, and rows
                // past that count stay unchanged.
                for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                    long opensectid = bidSectionenroll_DO.getLong("opensectid");
                    if(opensectid == opensrcsectionid) {
                        DynamicObjectCollection bidevalResult_DOC =
                                bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                        // 得到专家打分的排序结果
                        for (int i = 0; i < list.size(); i++) {

                            Map<String, Object> map = list.get(i).getValue();
                            // Rows are overwritten in place rather than reordered, so every field
                            // is set here. A field left out would keep the previous occupant's
                            // value.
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
                        }
                    }
                }

            } else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {

                // 对专家打分map进行排序。评标得分降序，投标报价升序
                List<Map.Entry<String, Map<String, Object>>> list =
                        new ArrayList<Map.Entry<String, Map<String, Object>>>(mapSupplier.entrySet());
                // Missing prices and scores count as zero. When the parent's evaluatedecideway has
                // the localized reasonable-low-price name, only ascending tender price decides.
                // Otherwise the higher comprehensive score comes first, and equal scores fall back
                // to the lower price. For example, 84 at 100 and 84 at 90 put the 90 bid first,
                // while a score of 85 beats both regardless of price.
                Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                    // 升序排序
                    @Override
                    public int compare(Map.Entry<String, Map<String, Object>> o1,
                            Map.Entry<String, Map<String, Object>> o2) {
                        Map<String, Object> map1 = o1.getValue();
                        Map<String, Object> map2 = o2.getValue();
                        BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                        BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");
                        BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                        BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");
                        if (tenderPrice1 == null) {
                            tenderPrice1 = BigDecimal.ZERO;
                        }
                        if (tenderPrice2 == null) {
                            tenderPrice2 = BigDecimal.ZERO;
                        }
                        if (comprehensivescore1 == null) {
                            comprehensivescore1 = BigDecimal.ZERO;
                        }
                        if (comprehensivescore2 == null) {
                            comprehensivescore2 = BigDecimal.ZERO;
                        }
                        DynamicObject evaobject =
                                parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");
                        // With no evaluatedecideway set, the score-based order is used.
                        if (evaobject != null) {
                            String evaname = evaobject.getString("name");
                            if (StringUtils.equals(evaname, ResManager.loadKDString("合理低价法",
                                    "ExpertGradingEditUI_2", "scm-bid-formplugin", new Object[] {}))) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                        }
                        if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                            return tenderPrice1.compareTo(tenderPrice2);
                        } else {
                            // The operands are swapped to give a descending score order.
                            return comprehensivescore2.compareTo(comprehensivescore1);
                        }
                    }
                });

                // Same positional write-back as for the DX code, so the same row-count rule holds.
                for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                    long opensectid = bidSectionenroll_DO.getLong("opensectid");
                    if(opensectid == opensrcsectionid) {
                        DynamicObjectCollection bidevalResult_DOC =
                                bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                        // 得到专家打分的排序结果
                        for (int i = 0; i < list.size(); i++) {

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
                        }
                    }
                }

            } else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL_DX.getCode())) {
                // 对专家打分map进行排序。技术、商务合格者在前，再按评标得分降序、投标报价升序
                List<Map.Entry<String, Map<String, Object>>> list =
                        new ArrayList<Map.Entry<String, Map<String, Object>>>(mapSupplier.entrySet());
                // Combines the pass grouping used for the DX code with the score ordering used for
                // the DL code. Suppliers passing both results come before those with a "0", and
                // within a group the low-price rule or score-descending order applies. Missing
                // values default as in the other comparators.
                Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                    // 升序排序
                    @Override
                    public int compare(Map.Entry<String, Map<String, Object>> o1,
                            Map.Entry<String, Map<String, Object>> o2) {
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

                        if (tenderPrice1 == null) {
                            tenderPrice1 = BigDecimal.ZERO;
                        }
                        if (tenderPrice2 == null) {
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


                        if (!((techevalresult1.equals("0") || busevalresult1.equals("0"))
                                && (techevalresult2.equals("0") || busevalresult2.equals("0")))) {
                            // 位于后面
                            if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && techevalresult2.equals("1")
                                    && busevalresult2.equals("1")) {

                                return 1;
                            }

                            // 位于前面
                            if (techevalresult1.equals("1") && busevalresult1.equals("1")
                                    && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {

                                return -1;
                            }
                            // Reaching this point with the first supplier fully passing means the
                            // second has no "0", since that case already returned -1. The OR
                            // therefore only requires the second supplier to have at least one
                            // "1".
                            if (techevalresult1.equals("1") && busevalresult1.equals("1")
                                    && (techevalresult2.equals("1") || busevalresult2.equals("1"))) {

                                DynamicObject evaobject = parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");
                                if (evaobject != null) {
                                    String evaname = evaobject.getString("name");
                                    if (StringUtils.equals(evaname, ResManager.loadKDString("合理低价法",
                                            "ExpertGradingEditUI_2", "scm-bid-formplugin", new Object[] {}))) {
                                        return tenderPrice1.compareTo(tenderPrice2);
                                    }
                                }
                                if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                } else {
                                    return comprehensivescore2.compareTo(comprehensivescore1);
                                }


                            }
                            // Pairs that fit none of the cases above, such as pairs with result
                            // values other than "0" and "1", tie.
                            return 0;
                            
                        } else {
                            // Suppliers that both have a "0" are still ordered among themselves:
                            // by price under the low-price rule, otherwise by descending score.
                            // There is no price tie-break here, so equal scores tie.
                            DynamicObject evaobject = parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");
                            if (evaobject != null) {
                                String evaname = evaobject.getString("name");
                                if (StringUtils.equals(evaname, ResManager.loadKDString("合理低价法",
                                        "ExpertGradingEditUI_2", "scm-bid-formplugin", new Object[] {}))) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            return comprehensivescore2.compareTo(comprehensivescore1);
                        }

                    }
                });

                // Positional write-back again, so the ranking reflects the pass grouping first and
                // then score or price.
                for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                    long opensectid = bidSectionenroll_DO.getLong("opensectid");
                    if(opensectid == opensrcsectionid) {
                        DynamicObjectCollection bidevalResult_DOC =
                                bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                        // 得到专家打分的排序结果
                        for (int i = 0; i < list.size(); i++) {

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
                        }
                    }
                }

            }

            // The rows were changed on the parent model, so the parent's bidevalresult grid is
            // refreshed. The parent view's pending actions are then sent with this form's
            // response; without this, the parent screen would not show the new ranking.
            parentView.updateView("bidevalresult");
            getView().sendFormAction(parentView);

        }
    }
}
