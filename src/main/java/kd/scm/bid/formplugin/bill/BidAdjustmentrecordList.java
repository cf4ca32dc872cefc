/*
 * Configures a bill list of adjustment records and opens a related project adjustment bill when a
 * record's bill number is clicked. setFilter limits the list to the current app's adjustmentrecord
 * entity type, and also to one project when a nonzero projectid custom parameter is passed.
 * Clicking billno on a record whose billstatus is "A" cancels the default open. It then loads the
 * projectadjust bill of the same app with the same name and opens it for editing in a new main
 * tab, with the record's data passed as custom parameters. setDate turns bidding plan rows into
 * field-keyed date values using the static date map.
 */
package kd.scm.bid.formplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 调整记录列表插件
 */
public class BidAdjustmentrecordList extends AbstractListPlugin {
    /**
     * Logger used only by setDate to report times that fail to parse.
     */
    private final Log LOG = LogFactory.getLog(this.getClass());
    /**
     * Maps the labels returned by ResManager.loadKDString to field keys. setDate looks up a plan
     * row's temporalarrangement text directly, so a row is used only when its text equals one of
     * these keys.
     */
    protected final static Map<String, String> date = new HashMap<String, String>();

    static {
        // Filled once when the class loads, with 21 label-to-field entries; a later put with an
        // equal label would overwrite an earlier one.
        date.put(ResManager.loadKDString("投标报名截止时间", "BidprojectadjustEdit_19", "scm-bid-formplugin"), "enrolldeadline");// 投标报名截止时间
        date.put(ResManager.loadKDString("邀请函确认截止时间", "BidprojectadjustEdit_21", "scm-bid-formplugin"), "invitationdeadline");// 邀请函确认截止时间
        date.put(ResManager.loadKDString("设计图纸完成日期", "BidprojectadjustEdit_73", "scm-bid-formplugin"), "designdrawingenddate");//设计图纸完成日期
        date.put(ResManager.loadKDString("计划供方入围完成日期", "BidprojectadjustEdit_20", "scm-bid-formplugin"), "supplierinvienddate");// 计划供方入围完成日期
        date.put(ResManager.loadKDString("计划技术标编制完成日期", "BidprojectadjustEdit_22", "scm-bid-formplugin"), "technicaldocenddate");// 计划技术标编制完成日期
        date.put(ResManager.loadKDString("计划商务标编制完成日期", "BidprojectadjustEdit_23", "scm-bid-formplugin"), "commercialdocenddate");// 计划商务标编制完成日期
        date.put(ResManager.loadKDString("计划发标完成日期", "BidprojectadjustEdit_24", "scm-bid-formplugin"), "bidpublishdate");// 计划发标完成日期
        date.put(ResManager.loadKDString("答疑截止时间", "BidprojectadjustEdit_25", "scm-bid-formplugin"), "answerquestiontime");// 答疑截止时间
        date.put(ResManager.loadKDString("计划答疑完成日期", "BidprojectadjustEdit_26", "scm-bid-formplugin"), "answercomplete");// 计划答疑完成日期
        date.put(ResManager.loadKDString("计划招标交底完成日期", "BidprojectadjustEdit_27", "scm-bid-formplugin"), "clarificaitondate");// 计划招标交底完成日期
        date.put(ResManager.loadKDString("计划标底编制完成日期", "BidprojectadjustEdit_28", "scm-bid-formplugin"), "bidbottommakedate");// 计划标底编制完成日期
        date.put(ResManager.loadKDString("回标截止时间", "BidprojectadjustEdit_29", "scm-bid-formplugin"), "bidopendeadline");// 回标截止时间
        date.put(ResManager.loadKDString("技术回标截止时间", "BidprojectadjustEdit_75", "scm-bid-formplugin"), "techbackbidtime");//技术回标截止时间
        date.put(ResManager.loadKDString("商务回标截止时间", "BidprojectadjustEdit_77", "scm-bid-formplugin"), "busbackbidtime");//商务回标截止时间
        date.put(ResManager.loadKDString("开标时间", "BidprojectadjustEdit_78", "scm-bid-formplugin"), "bidopentime");//开标时间
        date.put(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_79", "scm-bid-formplugin"), "techopenbidtime");//技术标开标时间
        date.put(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_81", "scm-bid-formplugin"), "busopenbidtime");//商务标开标时间
        date.put(ResManager.loadKDString("计划评标完成日期", "BidprojectadjustEdit_30", "scm-bid-formplugin"), "bidevaluationdate");// 计划评标完成日期
        date.put(ResManager.loadKDString("计划商务谈判完成日期", "BidprojectadjustEdit_31", "scm-bid-formplugin"), "bidbustalkdate");// 计划商务谈判完成日期
        date.put(ResManager.loadKDString("计划定标完成日期", "BidprojectadjustEdit_32", "scm-bid-formplugin"), "biddecisiondate");// 计划定标完成日期
        date.put(ResManager.loadKDString("计划进场完成日期", "BidprojectadjustEdit_33", "scm-bid-formplugin"), "approachdate");// 计划进场完成日期
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Both handlers read the app id from the list control named billlistap, so that entity ids
        // are built for the app the list belongs to.
        BillList view = (BillList) this.getView()
                .getControl("billlistap");
        // Used as the prefix of entity ids, so an app id X yields X_adjustmentrecord here and
        // X_projectadjust in the click handler.
        String appId = ((BillEntityType) view.getEntityType()).getAppId();  // 应用标识
        List<QFilter> filters = e.getQFilters();
        FormShowParameter parameter = getView().getFormShowParameter();
        // Zero means no project restriction.
        long projectId = (Long) parameter.getCustomParam("projectid");
        // With projectid 0 only the entity type filter below is added; with any other value a
        // projectid equality filter is added first, and both go into the event's filter list.
        if (projectId != 0) {
            QFilter qFilter = new QFilter("projectid", "=", projectId);
            filters.add(qFilter);
        }
        QFilter qFilters = new QFilter("entitytypeid", "=", appId + "_adjustmentrecord");
        filters.add(qFilters);
        // Called after the filters are added so the base class sees the extended list.
        super.setFilter(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The base handling runs first; the custom branch below can still cancel it through args.
        super.billListHyperLinkClick(args);

        BillList view = (BillList) this.getView()
                .getControl("billlistap");
        String appId = ((BillEntityType) view.getEntityType()).getAppId();  // 应用标识
        String fieldName = args.getFieldName();

        // Only the billno column gets custom handling; clicks on other columns keep the default
        // behaviour.
        if ("billno".equals(fieldName)) {
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Long primaryKeyValue = (Long) event.getCurrentRow().getPrimaryKeyValue();
            BillList billList = (BillList) event.getSource();
            // Loads the full clicked record from the list's own form id, so the entries below
            // (biddinggroup, biddingplan, basicentry) are available.
            DynamicObject adjustmentrecords = BusinessDataServiceHelper.loadSingle(primaryKeyValue, billList.getBillFormId());
            String billstatus = adjustmentrecords.getString("billstatus");
            // Records with any other billstatus skip this branch and open the default way.
            if (billstatus.equals("A")) {
                // Cancels the default open so that only the project adjustment bill is shown.
                args.setCancel(true);
                String name = adjustmentrecords.getString("name");
                QFilter filter = new QFilter("name", "=", name);
                // The project adjustment bill is found by an exact name match, and only its id is
                // selected. If none matches, nothing opens, because the default open is already
                // cancelled.
                DynamicObject projectadjust = BusinessDataServiceHelper.loadSingle(appId + "_projectadjust", "id", filter.toArray());
                if (projectadjust != null) {
                    // Becomes the form's custom parameters. Its keys are the field keys from the
                    // date map, a localized contact label and "cause".
                    Map<String, Object> projectadjustmap = new HashMap<>();
                    DynamicObjectCollection biddinggroupcoll = adjustmentrecords.getDynamicObjectCollection("biddinggroup");
                    DynamicObjectCollection biddingplancoll = adjustmentrecords.getDynamicObjectCollection("biddingplan");
                    // Fills the map with the planned times before the other values are added.
                    setDate(projectadjustmap, biddingplancoll);
                    String message = adjustmentrecords.getString("message");
                    String cause = adjustmentrecords.getString("cause");
                    // Keyed by the localized label string rather than a field key, so the
                    // receiving form must look it up by that same text.
                    projectadjustmap.put(ResManager.loadKDString("联系人信息", "BidAdjustmentrecordList_13", "scm-bid-formplugin"), message);
                    projectadjustmap.put("cause", cause);
                    List<Map<String, String>> biddingGroupList = new ArrayList<>();
                    // Each group row becomes a map of strings; String.valueOf writes a null
                    // relationid or isleader as the text "null".
                    for (DynamicObject biddinggroup : biddinggroupcoll) {
                        Map<String, String> biddingGroupMap = new HashMap<>();
                        biddingGroupMap.put("changeType", biddinggroup.getString("changetype"));
                        biddingGroupMap.put("content", biddinggroup.getString("content"));
                        biddingGroupMap.put("relationId", String.valueOf(biddinggroup.get("relationid")));
                        biddingGroupMap.put("isleader", String.valueOf(biddinggroup.get("isleader")));
                        biddingGroupList.add(biddingGroupMap);
                    }
                    // 基础运行参数-邀请供应商分组
                    DynamicObjectCollection basicEntryCol = adjustmentrecords.getDynamicObjectCollection("basicentry");
                    List<Object> basicSupplierGroupIdList = new ArrayList<Object>();

                    // Collects supplier group primary keys only from basic rows whose basictype is
                    // "1". Rows whose fbasedataid is null are skipped, so the list may be empty.
                    for (DynamicObject basicEntry : basicEntryCol) {
                        String basicType = basicEntry.getString("basictype");
                        if ("1".equals(basicType)) {
                            DynamicObjectCollection supplierGroupCol = basicEntry.getDynamicObjectCollection("suppliergroup");
                            for (DynamicObject supplierGroup : supplierGroupCol) {
                                DynamicObject baseGroupData = supplierGroup.getDynamicObject("fbasedataid");
                                if (baseGroupData != null) {
                                    basicSupplierGroupIdList.add(baseGroupData.getPkValue());
                                }
                            }
                        }
                    }

                    // 打开项目调整单
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(appId + "_projectadjust");
                    // The bulk map is applied first and the single parameters after it; none of
                    // the map's keys is one of the single parameter names set below.
                    showParameter.setCustomParams(projectadjustmap);
                    // Carries the adjustment record's own key, while setPkId below selects which
                    // projectadjust bill is opened.
                    showParameter.setCustomParam("id", primaryKeyValue);
                    showParameter.setCustomParam("name", name);
                    showParameter.setCustomParam("contactpersonId", adjustmentrecords.get("contactpersonid"));
                    showParameter.setCustomParam("biddingGroupList", biddingGroupList);
                    showParameter.setCustomParam("basicSupplierGroupList", basicSupplierGroupIdList);
                    showParameter.setCustomParam("fromTo", "projectAdjustList");
                    showParameter.setCustomParam("appId", appId);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.EDIT);
                    // Safe to call here only because projectadjust was checked for null above.
                    showParameter.setPkId(projectadjust.getLong("id"));
                    getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * Writes one entry per matching plan row into project, keyed by the field key from the date
     * map. The value is a parsed Date, or an empty string when aftertime is blank.
     */
    private void setDate(Map project, DynamicObjectCollection biddingplancoll) {

        // Both formats are created per call, so no formatter is shared between calls.
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sd = new java.text.SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject biddingplan : biddingplancoll) {
            String temporalarrangement = biddingplan.getString("temporalarrangement");
            String aftertime = biddingplan.getString("aftertime");
            // Rows whose label has no field key are skipped entirely, so a label that is missing
            // from the map produces no entry.
            if (date.get(temporalarrangement) == null) {
                continue;
            }
            try {
                // Labels in this list are parsed with the time of day (yyyy-MM-dd HH:mm:ss); every
                // other mapped label uses the date-only format. DateFormat.parse reads from the
                // start of the text, so a full date-time value given to the date-only format keeps
                // the date and drops the time.
                if (temporalarrangement.equals(ResManager.loadKDString("投标报名截止时间", "BidAdjustmentrecordList_0", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("答疑截止时间", "BidAdjustmentrecordList_6", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("截标开标时间", "BidAdjustmentrecordList_8", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("回标截止时间", "BidprojectadjustEdit_29", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("技术回标截止时间", "BidprojectadjustEdit_75", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("商务回标截止时间", "BidprojectadjustEdit_77", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("开标时间", "BidprojectadjustEdit_87", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_79", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_81", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("邀请函确认截止时间", "BidAdjustmentrecordList_2", "scm-bid-formplugin"))) {
                    // Null or empty aftertime stores an empty string, so readers must accept
                    // either a Date or an empty string.
                    if (aftertime != null && (!aftertime.equals(""))) {
                        project.put(date.get(temporalarrangement), sdf.parse(aftertime));
                    } else {
                        project.put(date.get(temporalarrangement), "");
                    }
                } else {
                    if (aftertime != null && (!aftertime.equals(""))) {
                        project.put(date.get(temporalarrangement), sd.parse(aftertime));
                    } else {
                        project.put(date.get(temporalarrangement), "");
                    }
                }
            } catch (ParseException e1) {
                // The try sits inside the loop, so a bad value only drops that row's entry; it is
                // logged and the remaining rows are still processed.
                LOG.error(e1.getMessage(), e1);
            }
        }
    }
}
