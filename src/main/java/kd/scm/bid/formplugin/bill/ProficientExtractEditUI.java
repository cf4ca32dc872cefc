/*
 * Backs the bid-evaluation expert draw form: on open it fills in the bid opening, project and
 * organization, and keeps the expert-count column of each draw condition row current as filters
 * change. Each draw condition row becomes a filter on enabled experts, excluding those already
 * tied to the bid opening or already drawn. Random distinct picks from the matches become main and
 * backup result rows, and the record is saved with an incremented round. Other operations check
 * avoid reasons before saving, hand joining experts back to the opener, or open the invitation
 * form or list for this record.
 */
package kd.scm.bid.formplugin.bill;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * @description 评标专家：评标专家抽取页面动态表单插件
 */
public class ProficientExtractEditUI extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only in afterBindData to load the bid opening whose id arrives as a custom parameter.
     */
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();
    DynamicObject userInfo = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");

    /**
     * Runs after the model is bound. For a new record it copies the bid opening, its project and
     * its organization into the header. It then applies the read-only layout when the caller
     * passes status "O".
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            // In ADDNEW status the caller must pass "id" as a numeric string; a null or
            // non-numeric value makes Long.parseLong throw before any field is set.
            String value = (String) this.getView().getFormShowParameter().getCustomParam("id");
            Long id = Long.parseLong(value);
            DynamicObject obj = bidOpenService.getBidOpenById(id);
            this.getModel().setValue("bidopenname", obj);
            this.getModel().setValue("bidprojectname", obj.getDynamicObject("bidproject"));
            this.getModel().setValue("org", obj.getDynamicObject("org"));
        }
        //传入状态为O时禁用编辑，并隐藏保存、确认和下发评标邀请按钮
        Map<String, Object> customParams = this.getView().getFormShowParameter()
                .getCustomParams();
        // The status parameter is optional; with no value the form stays editable and every button
        // stays visible.
        Object statusParam = customParams.get("status");
        if (statusParam != null) {
            String billStatus = statusParam.toString();
            if (StringUtils.equals(billStatus, "O")) {
                this.getView().setEnable(Boolean.FALSE, "contentpanelflex");
                this.getView().setVisible(Boolean.FALSE, "bar_save");
                this.getView().setVisible(Boolean.FALSE, "btnok");
                this.getView().setVisible(Boolean.FALSE, "btnsendbidevaluation");
            }
        }

    }

    /**
     * Hooks this plugin to the city base-data field so beforeF7Select can narrow its picker; the
     * cast assumes the "city" control is a BasedataEdit.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit city = (BasedataEdit) getControl("city");
        city.addBeforeF7SelectListener(this);
    }

    /**
     * Filters on the field name because the listener can be called with other properties' events.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String key = arg.getProperty().getName();
        if (StringUtils.equals(key, "city")) {
            // Restricts the picker's tree to nodes whose basedatafield name equals the localized
            // label, so only entries under that node are offered.
            QFilter treeFilter = new QFilter("basedatafield.name", "=", ResManager.loadKDString("市", "ProficientExtractEditUI_1", "scm-bid-formplugin"));
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
        }
    }

    /**
     * Dispatches on the operation key: confirm, save, sendbidevaluation, viewbidevaluation and
     * extract each have their own branch. A branch stops the platform operation only by calling
     * args.setCancel(true). The extract branch never cancels on success, so the operation itself
     * still runs after the rows are drawn.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Only the presence of the parameter matters: any non-null value turns the flag on,
        // whatever its content.
        Object isProadjusts = this.getView().getFormShowParameter().getCustomParam("isProadjust");
        Boolean isProadjust = Boolean.FALSE;
        if (isProadjusts != null) {
            isProadjust = Boolean.TRUE;
        }
        // 获取当前主单据体
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Form id of the invitation summary bill, resolved once here and used both to open a new
        // invitation and to list existing ones.
        String formId = FormTypeConstants.getFormConstant("bidassinvitesum", this.getClass());
        // Builds one map per result row that is ticked to join the evaluation and has an expert.
        // Each map holds the expert object, its evaluation type and the condition text. Unticked
        // rows or rows with no expert are left out, so an empty grid sends an empty list.
        if (StringUtils.equals("confirm", key)) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            DynamicObjectCollection proficients = this.getModel().getEntryEntity("extractionresults");
            if (proficients != null && proficients.size() > 0) {
                for (DynamicObject dynamicObject : proficients) {
                    boolean isjoinbidevaluation = dynamicObject.getBoolean("isjoinbidevaluation");
                    if (isjoinbidevaluation) {
                        DynamicObject proficient = dynamicObject.getDynamicObject("proficient");
                        if (proficient != null) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("proficient", proficient);
                            map.put("proficient_evaltype", dynamicObject.getString("proficient_evaltype"));
                            map.put("extractcondition", dynamicObject.getString("extractcondition"));
                            list.add(map);
                        }
                    }
                }
            }
            // Data goes back to the parent before the nested save runs. The view closes only when
            // that save succeeds, so a failed save leaves the form open with its messages.
            this.getView().returnDataToParent(list);
            OperationResult invokeOperation = this.getView().invokeOperation("save");
            boolean success = invokeOperation.isSuccess();
            if (success) {
                this.getView().close();
            }
        } else if (StringUtils.equals("save", key)) {
            // Validates avoid reasons before saving. A row that is not joining the evaluation and
            // whose invitereceipt equals "30" must have a non-blank avoidreason.
            DynamicObjectCollection proficients = this.getModel().getEntryEntity("extractionresults");
            if (proficients != null && proficients.size() > 0) {
                StringBuilder avoidreasons = new StringBuilder();
                for (int i = 0; i < proficients.size(); i++) {
                    DynamicObject dynamicObject = proficients.get(i);
                    String invitereceipt = dynamicObject.getString("invitereceipt");
                    String avoidreason = dynamicObject.getString("avoidreason");
                    boolean isjoinbidevaluation = dynamicObject.getBoolean("isjoinbidevaluation");
                    // The null check comes before equals, so a row with no receipt value is
                    // skipped rather than failing.
                    if (!isjoinbidevaluation && invitereceipt != null && invitereceipt.equals("30")) {
                        if (avoidreason == null || avoidreason.trim().equals("")) {
                            avoidreasons.append(String.format(ResManager.loadKDString("第%1$s行抽取结果回避原因为空，请检查；", "ProficientExtractEditUI_2", "scm-bid-formplugin"), i + 1));
                            avoidreasons.append('\n');
                        }
                    }
                }
                // All offending rows are gathered into one message and the save is cancelled once.
                // For example, rows 2 and 5 both missing reasons give a two-line tip with the
                // 1-based numbers 2 and 5.
                if (avoidreasons != null && !avoidreasons.toString().equals("")) {
                    getView().showTipNotification(avoidreasons.toString());
                    args.setCancel(true);
                }
            }
        } else if (StringUtils.equals("sendbidevaluation", key)) {
            //存在未办理完成的重新回标单，不可下发评标邀请
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            // The project must be set here; checkBackBidFinished receives its primary key, and a
            // true result blocks sending invitations.
            DynamicObject bidprojectname = this.getModel().getDataEntity().getDynamicObject("bidprojectname");
            boolean exsitBackBid = new ReBackBidUtil(appId).checkBackBidFinished(bidprojectname.getPkValue());
            if (exsitBackBid) {
                this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行评标邀请函。", "ProficientExtractEditUI_718", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }

            // Prepares a new-tab ADDNEW form for the invitation summary bill; the custom
            // parameters are attached only after every check below passes.
            Map<String, Object> extractMap = new HashMap<String, Object>();
            extractMap.put("formId", formId);
            FormShowParameter extractPara = null;
            extractPara = FormShowParameter.createFormShowParameter(extractMap);
            extractPara.setStatus(OperationStatus.ADDNEW);
            extractPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 存在的评标专家
            ArrayList<String> existedProficientList = new ArrayList<String>();
            // Collects the id of every result row that has a saved expert in the current grid.
            // These ids go to the invitation form, and an empty list stops the operation.
            int proficientCount = this.getModel().getEntryRowCount("extractionresults");
            for (int i = 0; i < proficientCount; i++) {
                // 获取抽取结果行的评标专家信息
                DynamicObject bidOpenProficient = this.getModel().getEntryRowEntity("extractionresults", i);
                DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
                if (proficient != null && proficient.getPkValue() != null) {
                    existedProficientList.add(proficient.getString("id"));
                }
            }

            // 校验待邀请的专家是否为空
            if (existedProficientList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("无待邀请的评标专家，请您先抽取评标专家后再重试!", "ProficientExtractEditUI_718", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }

            //若专家评标邀请为空，跳转到该页面但是无可下发的数据，导致无提示直接跳转页面
            boolean existUnSendProficient = false;
            // Reads the stored record, not the grid, so rows drawn but not yet saved do not count
            // here. The check passes as soon as one stored row has no linked bidassinvite and a
            // bidevaluationinvite value of "0".
            DynamicObject expertExtractInfo = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), FormTypeConstants.getFormConstant("proficient_extract", this.getClass()));
            DynamicObjectCollection extractionResultCol = expertExtractInfo.getDynamicObjectCollection("extractionresults");
            for (DynamicObject extractionResult : extractionResultCol) {
                String bidEvaluationInvite = extractionResult.getString("bidevaluationinvite");
                DynamicObject link = extractionResult.getDynamicObject("bidassinvite");
                if (link == null && "0".equals(bidEvaluationInvite)) {
                    existUnSendProficient = true;
                    break;
                }
            }
            if (!existUnSendProficient) {
                this.getView().showTipNotification(ResManager.loadKDString("无待邀请的评标专家，请您先抽取评标专家后再重试!", "ProficientExtractEditUI_718", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }

            // Passes this record's id, the expert ids gathered above and the project id, so the
            // invitation form can link back and know its experts.
            extractPara.setCustomParam("ProficientExtract", this.getModel().getValue("id")); //传入当前评标专家抽取单id
            extractPara.setCustomParam("existedProficientList", existedProficientList);
            extractPara.setCustomParam("bidproject", dataEntity.get("bidprojectname.id"));

            this.getView().showForm(extractPara);

        } else if (StringUtils.equals("viewbidevaluation", key)) {
            // Opens the invitation summary bills in a standard list, filtered to those whose
            // linkexpertextract points at this record's primary key.
            ListShowParameter extractPara = new ListShowParameter();
            extractPara.setFormId("bos_list");
            extractPara.setBillFormId(formId);
            extractPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(new QFilter("linkexpertextract", "=", this.getModel().getDataEntity().getPkValue()));
            extractPara.setListFilterParameter(listFilterParameter);
            this.getView().showForm(extractPara);
        } else if (StringUtils.equals("extract", key)) {
            // The new round is the stored round plus one. Every row drawn in this call gets that
            // number, and it is written back to the header only if the record is saved below.
            int extractround = dataEntity.getInt("extractround") + 1;
            DynamicObjectCollection extractionconditions = this.getModel().getEntryEntity("extractionconditions");
            if (extractionconditions.size() > 0) {
                // Exclusion set of expert ids: first the experts on the bid opening, then those
                // already in the result grid, then each expert drawn in this call. A later
                // condition row therefore never picks an expert an earlier row just drew.
                Set<Long> set = new HashSet<Long>();
                //开标单据体内的评标专家
                DynamicObject bidopenname = dataEntity.getDynamicObject("bidopenname");
                Object bidopenID = bidopenname.getPkValue();
                QFilter qFilter = new QFilter("id", "=", bidopenID);
                DynamicObjectCollection result = QueryServiceHelper
                        .query(FormTypeConstants.getFormConstant("bidopen", ProficientExtractEditUI.class), "id,bidopen_proficient.proficient.id proficientid", qFilter.toArray());
                for (DynamicObject dynamicObject : result) {
                    Long proficientid = dynamicObject.getLong("proficientid");
                    set.add(proficientid);
                }
                // Counts only result rows that already hold an expert. The final save step
                // compares this count with the grid row count.
                int extractionresultsCount = 0;
                DynamicObjectCollection extractionresults = this.getModel().getEntryEntity("extractionresults");
                if (extractionresults != null && extractionresults.size() > 0) {
                    for (DynamicObject dynamicObject : extractionresults) {
                        DynamicObject proficient = dynamicObject.getDynamicObject("proficient");
                        if (proficient != null) {
                            set.add(proficient.getLong("id"));
                            extractionresultsCount++;
                        }
                    }
                }

                // Row count before any draw. On a failure, removeDrawnRows(drawnFromRow) deletes
                // the rows added by earlier condition rows in this same call, leaving the grid as
                // it was.
                int drawnFromRow = this.getModel().getEntryRowCount("extractionresults");
                List<DynamicObject> positiveProficientList = new ArrayList<DynamicObject>();
                List<DynamicObject> extractedPositiveProficientList = new ArrayList<DynamicObject>();
                List<DynamicObject> alternativeProficientList = new ArrayList<DynamicObject>();
                List<DynamicObject> alternativePositiveProficientList = new ArrayList<DynamicObject>();
                // Handles each condition row in order. The scratch lists are cleared per row,
                // while the exclusion set keeps growing across rows.
                for (int j = 0; j < extractionconditions.size(); j++) {
                    DynamicObject extractionconditionsRow = extractionconditions.get(j);
                    String evaltype = extractionconditionsRow.getString("evaltype");
                    DynamicObjectCollection company = extractionconditionsRow.getDynamicObjectCollection("company");
                    Set<Object> companySet = new HashSet<Object>();
                    StringBuilder companyStr = new StringBuilder();
                    // Collects the selected organization ids for the filter and joins their names
                    // with '、' for the condition text. For example, organizations named A, B and C
                    // give "A、B、C", with no separator after the last.
                    if (company != null && company.size() > 0) {
                        for (int i = 0; i < company.size(); i++) {
                            DynamicObject companys = company.get(i);
                            DynamicObject dynamicObject = companys.getDynamicObject("fbasedataid");
                            Object id = dynamicObject.getPkValue();
                            companySet.add(id);
                            if (i == company.size() - 1) {
                                companyStr.append(dynamicObject.get("name"));
                            } else {
                                companyStr.append(dynamicObject.get("name")).append('、');
                            }
                        }
                    }
                    String proficientsource = extractionconditionsRow.getString("proficientsource");
                    String proficienttype = extractionconditionsRow.getString("proficienttype");
                    DynamicObject majortype = extractionconditionsRow.getDynamicObject("majortype");
                    String proficientlevel = extractionconditionsRow.getString("proficientlevel");
                    DynamicObjectCollection city = extractionconditionsRow.getDynamicObjectCollection("city");
                    Set<Long> citySet = new HashSet<Long>();
                    StringBuilder cityStr = new StringBuilder();
                    if (city != null && city.size() > 0) {
                        for (int i = 0; i < city.size(); i++) {
                            DynamicObject citys = city.get(i);
                            DynamicObject dynamicObject = citys.getDynamicObject("fbasedataid");
                            Long id = dynamicObject.getLong("id");
                            citySet.add(id);
                            if (i == city.size() - 1) {
                                cityStr.append(dynamicObject.get("name"));
                            } else {
                                cityStr.append(dynamicObject.get("name")).append('、');
                            }
                        }
                    }
                    // Counts of main and backup experts asked for by this condition row. Their sum
                    // is checked against the number of matches further down.
                    int positiveproficient = extractionconditionsRow.getInt("positiveproficient");
                    int alternativeproficient = extractionconditionsRow.getInt("alternativeproficient");
                    // Human-readable record of the filters applied, stored on every result row
                    // this condition produces. Source and type codes are swapped for localized
                    // labels before being appended.
                    StringBuilder cqtj = new StringBuilder();
                    cqtj.append(ResManager.loadKDString("所属组织：", "ProficientExtractEditUI_5", "scm-bid-formplugin")).append(companyStr).append(';');
                    QFilter filter = new QFilter("org.id", "in", companySet);
                    if (proficientsource != null && !proficientsource.equals("")) {
                        filter.and(new QFilter("type", "=", proficientsource));
                        if (proficientsource.equals("internalExperts")) {
                            proficientsource = ResManager.loadKDString("内部专家", "ProficientExtractEditUI_6", "scm-bid-formplugin");
                        } else if (proficientsource.equals("externalExperts")) {
                            proficientsource = ResManager.loadKDString("外部专家", "ProficientExtractEditUI_7", "scm-bid-formplugin");
                        }
                        cqtj.append(ResManager.loadKDString("专家来源：", "ProficientExtractEditUI_8", "scm-bid-formplugin")).append(proficientsource).append(';');
                    }
                    if (proficienttype != null && !proficienttype.equals("")) {
                        filter.and(new QFilter("proficienttype", "=", proficienttype));
                        if (proficienttype.equals("01")) {
                            proficienttype = ResManager.loadKDString("管理人员", "ProficientExtractEditUI_9", "scm-bid-formplugin");
                        } else if (proficienttype.equals("02")) {
                            proficienttype = ResManager.loadKDString("中层人员", "ProficientExtractEditUI_10", "scm-bid-formplugin");
                        } else if (proficienttype.equals("03")) {
                            proficienttype = ResManager.loadKDString("技术人员", "ProficientExtractEditUI_11", "scm-bid-formplugin");
                        }
                        cqtj.append(ResManager.loadKDString("专家类型：", "ProficientExtractEditUI_15", "scm-bid-formplugin")).append(proficienttype).append(';');
                    }
                    if (majortype != null) {
                        // Matches experts whose majortypenames text contains the category name
                        // anywhere, not only an exact match.
                        filter.and(new QFilter("majortypenames", "like", "%" + majortype.get("name") + '%'));
                        cqtj.append(ResManager.loadKDString("专家分类：", "ProficientExtractEditUI_12", "scm-bid-formplugin")).append(majortype.get("name")).append(';');
                    }
                    if (proficientlevel != null && !proficientlevel.equals("")) {
                        filter.and(new QFilter("proficientlevel", "=", proficientlevel));
                        cqtj.append(ResManager.loadKDString("专家级别：", "ProficientExtractEditUI_13", "scm-bid-formplugin")).append(proficientlevel).append(';');
                    }
                    if (citySet != null && citySet.size() > 0) {
                        filter.and(new QFilter("city.fbasedataid.id", "in", citySet));
                        cqtj.append(ResManager.loadKDString("地域（城市）：", "ProficientExtractEditUI_14", "scm-bid-formplugin")).append(cityStr).append(';');
                    }
                    // Skips the not-in clause when nothing is excluded yet, so the query never
                    // gets an empty exclusion list.
                    if (!set.isEmpty()) {
                        filter.and(new QFilter("id", "not in", set));
                    }
                    // Every query is also limited to expert records of the expert entity type and
                    // with userdstatus "Enable".
                    filter.and(new QFilter("entitytypeid", "=", FormTypeConstants.getFormConstant("proficient", this.getClass())));
                    filter.and(new QFilter("userdstatus", "=", "Enable"));

                    // Only the ids are used later. Each picked expert is reloaded by id before
                    // being written to a row.
                    DynamicObjectCollection results = QueryServiceHelper.query("bid_proficient", "id,billno,name", filter.toArray());
                    // No match for one condition row aborts the whole draw: rows from earlier
                    // condition rows are removed and the operation is cancelled.
                    if (results == null || results.size() <= 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行没有符合条件的评标专家！", "ProficientExtractEditUI_17", "scm-bid-formplugin"), j + 1));
                        removeDrawnRows(drawnFromRow);
                        args.setCancel(true);
                        return;
                    }

                    //判断拆标条件的抽取人数之和是否超过满足条件的人数之和
                    int size = results.size();
                    // Guarantees the random picks below can be satisfied. For example, 5 matches
                    // with 3 main and 2 backup pass, while 3 main and 3 backup fail and roll back.
                    if (size < positiveproficient + alternativeproficient) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行需抽取专家人数超出符合条件人数，无法抽取！", "ProficientExtractEditUI_16", "scm-bid-formplugin"), j + 1));
                        removeDrawnRows(drawnFromRow);
                        args.setCancel(true);
                        return;
                    }

                    //拿到抽取正选专家所有符合条件的专家
                    positiveProficientList.clear();
                    // Copies the query rows so they can be indexed by the random picks.
                    for (DynamicObject bidProficient : results) {
                        positiveProficientList.add(bidProficient);
                    }

                    //根据抽取条件当前行正选专家条目需，取出
                    HashSet<Integer> positiveProficientRandomSet = randomSet(positiveProficientList.size() - 1, positiveproficient);
                    //定义已抽取正选专家的临时存储集合
                    extractedPositiveProficientList.clear();
                    // randomSet returns distinct indexes in [0, size-1]. For example, with 5
                    // matches and 2 main experts it might return {1, 4}, picking the second and
                    // fifth rows.
                    Iterator<Integer> positiveProficientIterator = positiveProficientRandomSet.iterator();
                    while (positiveProficientIterator.hasNext()) {
                        //获取随机生成的正选专家的索引
                        Integer index = positiveProficientIterator.next();
                        //根据专家的位置索引添加专家信息到已抽取正选专家的临时存储集合中
                        DynamicObject positiveProficient = positiveProficientList.get(index);
                        extractedPositiveProficientList.add(positiveProficient);
                    }

                    // Writes one result row per main pick with the evaluation type, main flag,
                    // round, current user, current time and condition text. The expert is then
                    // added to the exclusion set so later condition rows skip it.
                    for (int i = 0; i < extractedPositiveProficientList.size(); i++) {
                        DynamicObject proficientInfo = extractedPositiveProficientList.get(i);
                        proficientInfo = BusinessDataServiceHelper.loadSingle(proficientInfo.get("id"), "bid_proficient");
                        int rowIndex = this.getModel().createNewEntryRow("extractionresults");
                        this.getModel().setValue("proficient", proficientInfo.get("id"), rowIndex);
                        this.getModel().setValue("proficient_evaltype", evaltype, rowIndex);
                        this.getModel().setValue("ispositiveproficient", Boolean.TRUE, rowIndex);
                        this.getModel().setValue("extractrounds", extractround, rowIndex);
                        this.getModel().setValue("extractuser", RequestContext.get().getUserId(), rowIndex);
                        this.getModel().setValue("extracttime", new Date(), rowIndex);
                        this.getModel().setValue("extractcondition", cqtj, rowIndex);
                        set.add(proficientInfo.getLong("id"));
                    }

                    //临时存放除已在存储在存放抽取正选专家的存储集合中的所有符合抽取条件的专家信息
                    alternativeProficientList.clear();
                    // Backups come only from the matches not picked as main. This works because
                    // both lists hold the same query row objects, so contains finds the picked
                    // ones.
                    for (DynamicObject currentExtractProficient : positiveProficientList) {
                        if (!extractedPositiveProficientList.contains(currentExtractProficient)) {
                            alternativeProficientList.add(currentExtractProficient);
                        }
                    }
                    //开始抽取备选专家
                    HashSet<Integer> alternativeProficientRandomSet = randomSet(alternativeProficientList.size() - 1, alternativeproficient);
                    alternativePositiveProficientList.clear();
                    // With 5 matches and 3 main picks, 2 remain. randomSet(1,
                    // alternativeproficient) then picks distinct indexes from {0, 1}, and the
                    // earlier size check keeps the request within that range.
                    Iterator<Integer> alternativeProficientIterator = alternativeProficientRandomSet.iterator();
                    while (alternativeProficientIterator.hasNext()) {
                        //获取随机生成的备选专家的索引
                        Integer index = alternativeProficientIterator.next();
                        //根据专家的位置索引添加专家信息到已抽取备选专家的临时存储集合中
                        DynamicObject positiveProficient = alternativeProficientList.get(index);
                        alternativePositiveProficientList.add(positiveProficient);
                    }
                    // Same row filling as for main experts, except that ispositiveproficient is
                    // false.
                    for (int i = 0; i < alternativePositiveProficientList.size(); i++) {
                        DynamicObject proficientInfo = alternativePositiveProficientList.get(i);
                        proficientInfo = BusinessDataServiceHelper.loadSingle(proficientInfo.get("id"), "bid_proficient");
                        int rowIndex = this.getModel().createNewEntryRow("extractionresults");
                        this.getModel().setValue("proficient", proficientInfo.get("id"), rowIndex);
                        this.getModel().setValue("proficient_evaltype", evaltype, rowIndex);
                        this.getModel().setValue("ispositiveproficient", Boolean.FALSE, rowIndex);
                        this.getModel().setValue("extractrounds", extractround, rowIndex);
                        this.getModel().setValue("extractuser", RequestContext.get().getUserId(), rowIndex);
                        this.getModel().setValue("extracttime", new Date(), rowIndex);
                        this.getModel().setValue("extractcondition", cqtj, rowIndex);
                        set.add(proficientInfo.getLong("id"));
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("extractionresults");
                    // Saves only after the last condition row, and only when the grid row count
                    // differs from the number of rows that held an expert before the draw. For
                    // example, 3 filled rows plus 2 main and 1 backup drawn give 6 against 3, so
                    // the record is saved.
                    if (j + 1 == extractionconditions.size() && extractionresultsCount != entryRowCount) {
                        // 保存数据
                        DynamicObject saveDataEntity = this.getModel().getDataEntity(true);
                        saveDataEntity.set("extractround", extractround);
                        DynamicObjectCollection proficients = saveDataEntity.getDynamicObjectCollection("extractionresults");
                        if (proficients != null && proficients.size() > 0) {
                            StringBuilder avoidreasons = new StringBuilder();
                            for (int i = 0; i < proficients.size(); i++) {
                                DynamicObject dynamicObject = proficients.get(i);
                                String invitereceipt = dynamicObject.getString("invitereceipt");
                                String avoidreason = dynamicObject.getString("avoidreason");
                                boolean isjoinbidevaluation = dynamicObject.getBoolean("isjoinbidevaluation");
                                if (!isjoinbidevaluation && invitereceipt != null && invitereceipt.equals("30")) {
                                    if (avoidreason == null || avoidreason.trim().equals("")) {
                                        avoidreasons.append(String.format(ResManager.loadKDString("第%1$s行抽取结果回避原因为空，请检查；", "ProficientExtractEditUI_2", "scm-bid-formplugin"), i + 1));
                                        avoidreasons.append('\n');
                                    }
                                }
                            }
                            if (avoidreasons != null && !avoidreasons.toString().equals("")) {
                                getView().showTipNotification(avoidreasons.toString());
                                // A missing avoid reason stops only the save. The drawn rows stay
                                // in the grid and the operation is not cancelled.
                                return;
                            }
                        }
                        // Saves through the service helper directly instead of invoking the form's
                        // save operation.
                        SaveServiceHelper.save(new DynamicObject[]{saveDataEntity});
                    }
                }
            } else {
                // With no condition rows nothing is drawn or saved. The tip is shown, but the
                // operation is not cancelled.
                this.getView().showTipNotification(ResManager.loadKDString("请先设置抽取条件！", "ProficientExtractEditUI_18", "scm-bid-formplugin"));
            }
        }
    }

    /**
     * After a row is added to the condition grid, fills its organization with the header
     * organization. It also fixes the evaluation type when the project's document type calls for
     * it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals("newentry", key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection extractionconditions = dataEntity.getDynamicObjectCollection("extractionconditions");
            // The header organization must be set, since it becomes the single element of the new
            // row's multi-select organization value.
            DynamicObject orgInfo = this.getModel().getDataEntity(true).getDynamicObject("org");
            DynamicObjectCollection companyColl = new DynamicObjectCollection();
            Collections.addAll(companyColl, orgInfo);
            // Targets the last condition row, taken to be the one newentry just appended.
            this.getModel().setValue("company", companyColl, extractionconditions.size() - 1);
            DynamicObject bidprojectInfo = dataEntity.getDynamicObject("bidprojectname");
            String doctype = bidprojectInfo.getString("doctype");
            // When the project's doctype is "BUSSINESS", the new row's evaltype is forced to that
            // value and its cell is locked so it cannot be changed.
            if (doctype != null && !doctype.equals("") && doctype.equals("BUSSINESS")) {
                this.getModel().setValue("evaltype", "BUSSINESS", extractionconditions.size() - 1);
                this.getView().setEnable(Boolean.FALSE, extractionconditions.size() - 1, "evaltype");
            }
        }
    }

    /**
     * When any draw filter field changes, recounts the eligible experts for every condition row,
     * not only the edited one, and stores the number in that row's qualifiedcount.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取当前主单据体
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String propName = e.getProperty().getName();
        // Only these six filter fields trigger a recount. Changes to the count fields or other
        // columns leave qualifiedcount unchanged.
        if (propName.equals("company") || propName.equals("proficientsource") || propName.equals("proficienttype") || propName.equals("majortype") || propName.equals("proficientlevel") || propName.equals("city")) {
            DynamicObjectCollection extractionconditions = this.getModel().getEntryEntity("extractionconditions");
            if (extractionconditions.size() > 0) {
                // Built the same way as in the extract branch: experts on the bid opening plus
                // experts already in the result grid. The displayed count therefore matches what a
                // draw could pick from.
                Set<Long> set = new HashSet<Long>();
                //开标单据体内的评标专家
                DynamicObject bidopenname = dataEntity.getDynamicObject("bidopenname");
                Object bidopenID = bidopenname.getPkValue();
                QFilter qFilter = new QFilter("id", "=", bidopenID);
                DynamicObjectCollection result = QueryServiceHelper
                        .query(FormTypeConstants.getFormConstant("bidopen", ProficientExtractEditUI.class), "id,bidopen_proficient.proficient.id proficientid", qFilter.toArray());
                for (DynamicObject dynamicObject : result) {
                    Long proficientid = dynamicObject.getLong("proficientid");
                    set.add(proficientid);
                }
                int extractionresultsCount = 0;
                DynamicObjectCollection extractionresults = this.getModel().getEntryEntity("extractionresults");
                if (extractionresults != null && extractionresults.size() > 0) {
                    for (DynamicObject dynamicObject : extractionresults) {
                        DynamicObject proficient = dynamicObject.getDynamicObject("proficient");
                        if (proficient != null) {
                            set.add(proficient.getLong("id"));
                            extractionresultsCount++;
                        }
                    }
                }

                // Applies the same filter clauses as the extract branch, minus the condition text,
                // so qualifiedcount equals the number of experts that row's draw would query.
                for (int j = 0; j < extractionconditions.size(); j++) {
                    DynamicObject extractionconditionsRow = extractionconditions.get(j);
                    DynamicObjectCollection company = extractionconditionsRow.getDynamicObjectCollection("company");
                    Set<Object> companySet = new HashSet<Object>();
                    StringBuilder companyStr = new StringBuilder();
                    if (company != null && company.size() > 0) {
                        for (int i = 0; i < company.size(); i++) {
                            DynamicObject companys = company.get(i);
                            DynamicObject dynamicObject = companys.getDynamicObject("fbasedataid");
                            Object id = dynamicObject.getPkValue();
                            companySet.add(id);
                            if (i == company.size() - 1) {
                                companyStr.append(dynamicObject.get("name"));
                            } else {
                                companyStr.append(dynamicObject.get("name")).append('、');
                            }
                        }
                    }
                    String proficientsource = extractionconditionsRow.getString("proficientsource");
                    String proficienttype = extractionconditionsRow.getString("proficienttype");
                    DynamicObject majortype = extractionconditionsRow.getDynamicObject("majortype");
                    String proficientlevel = extractionconditionsRow.getString("proficientlevel");
                    DynamicObjectCollection city = extractionconditionsRow.getDynamicObjectCollection("city");
                    Set<Long> citySet = new HashSet<Long>();
                    StringBuilder cityStr = new StringBuilder();
                    if (city != null && city.size() > 0) {
                        for (int i = 0; i < city.size(); i++) {
                            DynamicObject citys = city.get(i);
                            DynamicObject dynamicObject = citys.getDynamicObject("fbasedataid");
                            Long id = dynamicObject.getLong("id");
                            citySet.add(id);
                            if (i == city.size() - 1) {
                                cityStr.append(dynamicObject.get("name"));
                            } else {
                                cityStr.append(dynamicObject.get("name")).append('、');
                            }
                        }
                    }
                    QFilter filter = new QFilter("org.id", "in", companySet);
                    if (proficientsource != null && !proficientsource.equals("")) {
                        filter.and(new QFilter("type", "=", proficientsource));
                    }
                    if (proficienttype != null && !proficienttype.equals("")) {
                        filter.and(new QFilter("proficienttype", "=", proficienttype));
                    }
                    if (majortype != null) {
                        filter.and(new QFilter("majortypenames", "like", "%" + majortype.get("name") + '%'));
                    }
                    if (proficientlevel != null && !proficientlevel.equals("")) {
                        filter.and(new QFilter("proficientlevel", "=", proficientlevel));
                    }
                    if (citySet != null && citySet.size() > 0) {
                        filter.and(new QFilter("city.fbasedataid.id", "in", citySet));
                    }
                    if (!set.isEmpty()) {
                        filter.and(new QFilter("id", "not in", set));
                    }
                    filter.and(new QFilter("entitytypeid", "=", FormTypeConstants.getFormConstant("proficient", this.getClass())));
                    filter.and(new QFilter("userdstatus", "=", "Enable"));

                    DynamicObjectCollection results = QueryServiceHelper.query("bid_proficient", "id,billno,name", filter.toArray());
                    // A null or empty result is stored as 0, so the column always holds a number
                    // after a filter change.
                    if (results != null && results.size() > 0) {
                        this.getModel().setValue("qualifiedcount", results.size(), j);
                    } else {
                        this.getModel().setValue("qualifiedcount", 0, j);
                    }
                }
            }
        }
    }

    /**
     * Stamps the new record's entitytypeid with the view's entity id once the empty model is
     * created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("entitytypeid", this.getView().getEntityId());
    }

    /**
     * Deletes result rows from the last one down to fromRow. Going backwards keeps the indexes
     * still to be deleted valid; with 7 rows and fromRow 4, rows 6, 5 and 4 are removed.
     */
    private void removeDrawnRows(int fromRow) {
        for (int r = this.getModel().getEntryRowCount("extractionresults") - 1; r >= fromRow; r--) {
            this.getModel().deleteEntryRow("extractionresults", r);
        }
    }

    /**
     * 在0-max中随机选取n个不重复的数
     *
     * @param max 可选取的最大值
     * @param n   选取的个数
     * @return 选取结果，n小于0时返回null
     */
    public static HashSet<Integer> randomSet(int max, int n) {
        // For a nonnegative n, the loop ends only when [0, max] holds at least n values. Both
        // callers check the match count beforehand, and n of 0 returns an empty set without
        // drawing.
        if (n < 0) {
            return null;
        }
        // SecureRandom产生安全的随机数
        SecureRandom random = new SecureRandom();
        // 保存生成的随机数
        HashSet<Integer> result = new HashSet<>();
        // Each draw is uniform over [0, max]. Repeated numbers are absorbed by the set, so drawing
        // continues until n distinct values are held.
        while (result.size() < n) {
            // nextInt(max+1):[0,max]
            int num = random.nextInt(max + 1);
            result.add(num);
        }
        return result;
    }
}
