/*
 * Re-ranks the bid evaluation result rows on the parent evaluation form whenever a technical or
 * commercial pass/fail result changes in this grading popup. The handler collects the popup's
 * per-supplier results into a map keyed by supplier id. It then fills each entry with supplier,
 * price, scores, candidate and remark from the parent's bidevalresult rows of the matching opening
 * section, and sorts the entries with a comparator chosen by the evaluation method. It writes the
 * sorted entries back to those rows by position, each with a 1-based ranking. Finally it refreshes
 * the parent grid and sends it out with this popup's request.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;

/**
 * Keeps no fields of its own; every event reads the popup model and the parent model afresh, so
 * nothing carries over between changes.
 */
public class BidTenderGradingEditUI extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Base handling runs first; the work below only reads the popup and changes rows on the
        // parent.
        super.propertyChanged(e);
        // Only the two result fields trigger re-ranking, and a null or empty property name is
        // dropped before any model is read.
        String propName = e.getProperty().getName();

        if (propName == null || propName.equals("")) {
            return;
        }

        if (propName.equals("techevalresult") || propName.equals("busevalresult")) {
            // 获取父页面对象，也就是需要排序的 评标评审单对象
            IFormView parentView = this.getView().getParentView();
            // The parent must carry evaluatedmethod and evaltype, because both are turned into
            // strings with toString before any check.
            IDataModel parentModel = this.getView().getParentView().getModel();

            // 获取弹出页面上的评审列表
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);

            // 获取评标方法
            String evalMethod = parentModel.getValue("evaluatedmethod").toString();
            // 获取评标类型（商务标和技术标）
            String evaltype = parentModel.getValue("evaltype").toString();
            // 获取决标方式
            DynamicObject evaobject = parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");
            // 评审信息列表
            DynamicObjectCollection tenderGradingCol = dataEntity.getDynamicObjectCollection("tendergrading");

            // 供应商id为为key的一级map,valuemap作为存放评审内容的容器
            Map<String, Map<String, Object>> mapSupplier = new HashMap<String, Map<String, Object>>();
            // 所属开标段落id
            String bidopensectionid = "";

            // 只需要把从评标决标页面得到的内容放进map中
            for (DynamicObject tenderGradingInfo : tenderGradingCol) {
                // The supplier id as stored on the popup row. It must equal the parent row's
                // supplier primary key as a string for the two sides to be joined below.
                String supplierId = tenderGradingInfo.getString("supplier");

                // Overwritten on every row, so after the loop it holds the last row's section and
                // only that section is re-ranked. An empty popup leaves it empty, so no parent
                // section matches and no row is rewritten.
                bidopensectionid = tenderGradingInfo.getString("bidopensectionid");

                // 技术标结果
                String techevalresult = tenderGradingInfo.getString("techevalresult");
                // 商务标结果
                String busevalresult = tenderGradingInfo.getString("busevalresult");

                // A supplier id that repeats updates its existing entry with the later row's
                // results. A new supplier gets a fresh entry holding only the two results, and the
                // parent loop adds the rest.
                Map<String, Object> supplierMap = mapSupplier.get(supplierId); // 2级map存放评审内容的map

                if (!CollectionUtils.isEmpty(supplierMap)) {

                    supplierMap.put("technicalresult", techevalresult);

                    supplierMap.put("commercialresult", busevalresult);
                } else {
                    Map<String, Object> map = new HashMap<String, Object>();

                    map.put("technicalresult", techevalresult);

                    map.put("commercialresult", busevalresult);

                    mapSupplier.put(supplierId, map);
                }

            }

            DynamicObject bidEvaluation = parentModel.getDataEntity();
            // Picks between the commercial-only comparison and the combined
            // technical-plus-commercial comparison in the DX and DL_DX branches. The DL branch
            // never reads it.
            boolean isBussiness = BidEvaluationUtil.getIsBussiness(evalMethod, evaltype, bidEvaluation);// 是否为商务包

            boolean isMulit = false; // 是否多轮报价
            // Multi-round quoting counts only when the method is not DL, the evaluation type is
            // BUSSINESS and the project's doctype is MULTI. In every other case isMulit stays
            // false.
            if (!StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode()) && evaltype.equals("BUSSINESS")) {
                DynamicObject bidprojectInfo = bidEvaluation.getDynamicObject("bidproject");
                String doctype = bidprojectInfo.getString("doctype");
                if (doctype != null && !doctype.equals("") && doctype.equals("MULTI")) {
                    isMulit = true; // 为多轮报价
                }
            }

            // 查询评标结果 分录
            DynamicObjectCollection bidsectionenrollCol = parentModel.getEntryEntity("bidsectionenroll");

            // 根据评标结果的供应商赋值
            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {

                Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                // The entry's section id is a Long while the popup keeps the section id as text,
                // so both are compared as strings.
                if (opensectid.toString().equals(bidopensectionid)) { // 信息编码能匹配上

                    // 评标结果的投标供应商集合
                    DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");

                    for (DynamicObject bidevalResult_DOCC : bidevalResult_DOC) {

                        // 为弹出页面的评审列表map赋值
                        String supplierId = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();

                        // Parent rows whose supplier is missing from the popup are skipped. Popup
                        // suppliers with no parent row keep only their two results, so their price
                        // and score count as zero when sorted.
                        Map<String, Object> map = mapSupplier.get(supplierId);

                        if (!CollectionUtils.isEmpty(map))
                        {
                            // Copies everything needed to rewrite the row after sorting. The
                            // parent's score field is kept under comprehensivescore and written
                            // back to score later.
                            map.put("supplier", bidevalResult_DOCC.get("supplier"));
                            map.put("suppliername", bidevalResult_DOCC.get("suppliername"));
                            map.put("suppliernumber", bidevalResult_DOCC.get("suppliernumber"));
                            map.put("tenderprice", bidevalResult_DOCC.get("tenderprice"));
                            map.put("technicalscore", bidevalResult_DOCC.get("technicalscore"));
                            map.put("commercialscore", bidevalResult_DOCC.get("commercialscore"));
                            map.put("comprehensivescore", bidevalResult_DOCC.get("score"));

                            if (isMulit) {
                                // Only in the multi-round case does the technical result stored on
                                // the parent row replace the popup's value. The commercial result
                                // always comes from the popup.
                                map.put("technicalresult", bidevalResult_DOCC.get("technicalresult"));
                            }
                            map.put("candidate", bidevalResult_DOCC.get("candidate"));
                            map.put("remark", bidevalResult_DOCC.get("remark"));
                        }
                    }
                }
            }

            // 对map排序
            if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode())) {
                // 将map转成list，并对list排序
                List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<Map.Entry<String, Map<String, Object>>>(mapSupplier.entrySet());

                // DX ranking puts entries that passed ahead of entries that failed, then orders
                // within a group by tender price, lowest first. Scores are never compared here.
                Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                    public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
                        Map<String, Object> map1 = o1.getValue(); // 获取值map
                        Map<String, Object> map2 = o2.getValue();

                        // 投标总价
                        BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                        BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");
                        // 技术标
                        String techevalresult1 = (String) map1.get("technicalresult");
                        // 商务标
                        String busevalresult1 = (String) map1.get("commercialresult");
                        String techevalresult2 = (String) map2.get("technicalresult");
                        String busevalresult2 = (String) map2.get("commercialresult");
                        // A missing price counts as zero, so an unpriced entry comes before every
                        // priced one in an ascending price comparison.
                        if (tenderPrice1 == null) {
                            tenderPrice1 = BigDecimal.ZERO;
                        }
                        if (tenderPrice2 == null) {
                            tenderPrice2 = BigDecimal.ZERO;
                        }
                        // Null or empty results become "0", so a supplier not yet judged ranks as
                        // failed.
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

                        // Only the commercial result counts for a business package. Example: A
                        // passed at 100, B passed at 80 and C failed at 50 sort as B, A, C,
                        // because passes come first and each group is ordered by price.
                        if (isBussiness) {
                            // 都未通过，按报价从低到高排列
                            if (busevalresult1.equals("0") && busevalresult2.equals("0")) {
                                // Failed entries are still ordered among themselves by price,
                                // lowest first.
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                            // o1没通过 ,o2通过
                            else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
                                // A positive value puts o1 after o2, so the failing entry moves
                                // down.
                                return 1;
                            }
                            // 1通过，2没通过
                            else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
                                return -1;
                            }
                            // 都通过
                            else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                        } else {
                            // 都存在废标,不分出胜负
                            if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                                return 0;
                            }
                            // 1存在废标,2都通过
                            else if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && techevalresult2.equals("1") && busevalresult2.equals("1")) {
                                return 1;
                            }
                            // 都通过,2存在废标
                            else if ((techevalresult1.equals("1") && busevalresult1.equals("1")) && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                                return -1;
                            }
                            // 都通过，按报价从低到高排列
                            else if ((techevalresult1.equals("1") && busevalresult1.equals("1")) && (techevalresult2.equals("1") && busevalresult2.equals("1"))) {
                                // Example: passing A at 100 against passing B at 80 gives a
                                // positive value, so B ranks above A.
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                        }

                        // Reached only for result values other than "0" and "1"; such an entry
                        // compares equal to anything it meets.
                        return 0;
                    }
                });

                // Rows of the matching section are overwritten by position. Row i receives the
                // i-th sorted entry, whatever supplier it held before.
                for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {

                    Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                    if (opensectid.toString().equals(bidopensectionid)) { // 信息编码能匹配上

                        // 评标结果的投标供应商集合
                        DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                        for (int i = 0; i < list.size(); i++) {
                            Map<String, Object> map = list.get(i).getValue();
                            // get(i) expects the section to hold at least as many result rows as
                            // the popup has suppliers.
                            DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);

                            bidevalResult_DOCC.set("supplier", map.get("supplier"));
                            bidevalResult_DOCC.set("suppliername", map.get("suppliername"));
                            bidevalResult_DOCC.set("suppliernumber", map.get("suppliernumber"));
                            // The result values come from the map, so the pass/fail edit made in
                            // the popup reaches the parent at this step.
                            bidevalResult_DOCC.set("technicalresult", map.get("technicalresult"));
                            bidevalResult_DOCC.set("commercialresult", map.get("commercialresult"));
                            bidevalResult_DOCC.set("tenderprice", map.get("tenderprice"));
                            bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));
                            bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));
                            bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
                            // The ranking is 1-based: the first sorted entry gets 1.
                            bidevalResult_DOCC.set("ranking", i + 1);
                            bidevalResult_DOCC.set("candidate", map.get("candidate"));
                            bidevalResult_DOCC.set("remark", map.get("remark"));
                        }
                    }
                }
            } else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
                // 将map转成list，并对list排序
                List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<Map.Entry<String, Map<String, Object>>>(mapSupplier.entrySet());

                // DL ranking ignores pass/fail results. Example with any decide way other than the
                // low-price one: A with 90 points at 100, B with 90 at 80 and C with 95 at 120
                // sort as C, B, A, because the higher score wins and equal scores fall back to the
                // lower price.
                Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                    public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
                        Map<String, Object> map1 = o1.getValue(); // 获取值map
                        Map<String, Object> map2 = o2.getValue();

                        // 综合评分
                        BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                        BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");

                        // 投标总价
                        BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                        BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");
                        // A null price or score counts as zero, so an entry without a score drops
                        // to the end of a score-descending order.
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

                        // 合理低价法按报价从低到高排列，否则按综合评分从高到低排列
                        if (evaobject != null) {
                            String evaname = evaobject.getString("name");
                            if (StringUtils.equals(evaname, ResManager.loadKDString("合理低价法", "BidTenderGradingEditUI_1", "scm-bid-formplugin", new Object[0]))) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                        }

                        if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                            return tenderPrice1.compareTo(tenderPrice2);
                        } else {
                            // The arguments are reversed so that higher scores sort first.
                            return comprehensivescore2.compareTo(comprehensivescore1);
                        }
                    }
                });


                // Same positional write-back as in the DX branch. Any rows in the section beyond
                // the number of popup suppliers keep their previous values and ranking.
                for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {

                    Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                    if (opensectid.toString().equals(bidopensectionid)) { // 信息编码能匹配上

                        // 评标结果的投标供应商集合
                        DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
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
                            bidevalResult_DOCC.set("remark", map.get("remark"));
                        }

                    }
                }
            }
            else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL_DX.getCode())) {
                // 将map转成list，并对list排序
                List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<Map.Entry<String, Map<String, Object>>>(mapSupplier.entrySet());

                // DL_DX first splits entries into passed and failed as DX does, then orders inside
                // each group by the DL rule. That rule is price only under the low-price decide
                // way, and otherwise score from high to low with price breaking ties.
                Collections.sort(list, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                    public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
                        Map<String, Object> map1 = o1.getValue(); // 获取值map
                        Map<String, Object> map2 = o2.getValue();

                        // 综合评分
                        BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                        BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");

                        // 技术标
                        String techevalresult1 = (String) map1.get("technicalresult");
                        // 商务标
                        String busevalresult1 = (String) map1.get("commercialresult");
                        String techevalresult2 = (String) map2.get("technicalresult");
                        String busevalresult2 = (String) map2.get("commercialresult");
                        // 投标总价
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
                        // Same defaults as DX, so a missing result counts as a failure.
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


                        // 商务包
                        if (isBussiness) {
                            // 比较商务标
                            // 都未通过，按分数从高到低排列
                            if (busevalresult1.equals("0") && busevalresult2.equals("0")) {
                                // Unlike DX, two commercially failed entries are still ordered by
                                // the decide-way rule rather than left as they are.
                                if (evaobject != null) {
                                    String evaname = evaobject.getString("name");
                                    if (StringUtils.equals(evaname, ResManager.loadKDString("合理低价法", "BidTenderGradingEditUI_1", "scm-bid-formplugin", new Object[0]))) {
                                        return tenderPrice1.compareTo(tenderPrice2);
                                    }
                                }
                                if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                } else {
                                    return comprehensivescore2.compareTo(comprehensivescore1);
                                }
                            }
                            // o1没通过 ,o2通过
                            else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
                                // The failing entry goes after the passing one whatever the
                                // scores. Example: a failed 98-point entry still ranks below a
                                // passed 60-point entry.
                                return 1;
                            }
                            // 1通过，2没通过
                            else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
                                return -1;
                            }
                            // 都通过
                            else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
                                // Both passed: the same decide-way rule as for two failed entries.
                                if (evaobject != null) {
                                    String evaname = evaobject.getString("name");
                                    if (StringUtils.equals(evaname, ResManager.loadKDString("合理低价法", "BidTenderGradingEditUI_1", "scm-bid-formplugin", new Object[0]))) {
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
                        // 非商务包
                        else {
                            // 都存在废标,按分数从高到低排列
                            if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {

                                // Two entries that each have a failure are ordered by price or
                                // score here, where DX would leave them equal.
                                if (evaobject != null) {
                                    String evaname = evaobject.getString("name");
                                    if (StringUtils.equals(evaname, ResManager.loadKDString("合理低价法", "BidTenderGradingEditUI_1", "scm-bid-formplugin", new Object[0]))) {
                                        return tenderPrice1.compareTo(tenderPrice2);
                                    }
                                }
                                if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                } else {
                                    return comprehensivescore2.compareTo(comprehensivescore1);
                                }
                            }
                            // 1存在废标,2都通过
                            else if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && techevalresult2.equals("1") && busevalresult2.equals("1")) {
                                // An entry with either result failed goes after an entry that
                                // passed both.
                                return 1;
                            }
                            // 都通过,2存在废标
                            else if ((techevalresult1.equals("1") && busevalresult1.equals("1")) && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                                return -1;
                            }
                            // 都通过，按分数从高到低排列
                            else if ((techevalresult1.equals("1") && busevalresult1.equals("1")) && (techevalresult2.equals("1") || busevalresult2.equals("1"))) {
                                // Two fully passing entries are ordered by the decide-way rule:
                                // price ascending under the low-price method, otherwise score
                                // descending, then price.
                                if (evaobject != null) {
                                    String evaname = evaobject.getString("name");
                                    if (StringUtils.equals(evaname, ResManager.loadKDString("合理低价法", "BidTenderGradingEditUI_1", "scm-bid-formplugin", new Object[0]))) {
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

                        // With both results limited to "0" and "1", the branches above cover every
                        // combination, so this is reached only for other values.
                        return 0;


                    }
                });


                // Same positional write-back and 1-based ranking as the other two methods.
                for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {

                    Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                    if (opensectid.toString().equals(bidopensectionid)) { // 信息编码能匹配上

                        // 评标结果的投标供应商集合
                        DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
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
                            bidevalResult_DOCC.set("remark", map.get("remark"));
                        }
                    }
                }
            }

            // Runs for every evaluation method, so with a method other than DX, DL or DL_DX the
            // grid is refreshed without any reordering.
            parentView.updateView("bidevalresult");
            // This event is handled in the popup's request, so the parent's refreshed entry is
            // sent to the client by passing the parent view to the popup view.
            this.getView().sendFormAction(parentView);
        }
    }
}
