/*
 * Supports the bid-transfer feature: it checks admin role membership, turns a transfer form's
 * filter fields into query filters, opens the transfer edit or list page, and summarizes the bill
 * statuses of a project's current steps. Instance methods depend on the app id given to the
 * constructor, which prefixes form ids such as appid + "_bidtransfer" and picks the admin role;
 * the no-arg constructor leaves it unset. Static methods take the app id as a parameter instead.
 * getCurrentStepStatus reads the project's comma-separated current steps, maps each one to a form
 * id through getFormIdByCurrentStep, queries that form's bills, and translates each status through
 * getChinneseStatus.
 */
package kd.scm.bid.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidTransferUtil {

    /**
     * Prefix for every form id the instance methods build, and the selector for the admin role id.
     */
    private String appid;

    public BidTransferUtil() {
    }

    public BidTransferUtil(String appid) {
        this.appid = appid;
    }

    public boolean checkIsBidAdmin(Object userId) {
        // True when a perm_userrole row links this user to the app's admin role; both filters must
        // match the same row.
        return QueryServiceHelper.exists("perm_userrole", new QFilter[] { new QFilter("user", "=", userId), new QFilter("role", "=", getBidAdminRoleIdByAppId()) });
    }

    public String getBidAdminRoleIdByAppId() {
        // A case-insensitive "bid" selects the first fixed role id, and any other value, null
        // included, selects the second.
        return "bid".equalsIgnoreCase(appid) ? "/FFXFSRKI73+" : "/V6OAY0JH+8R";
    }

    public static List<QFilter> getQfilterList(DynamicObject dataEntity) {
        // Each filled condition on the transfer form adds one filter and empty ones add nothing,
        // so a blank form gives an empty list. The filters are returned separately, not combined.
        List<QFilter> filterList = new ArrayList<>(16);
        DynamicObject oldMenber = dataEntity.getDynamicObject("oldmenber");
        if (oldMenber != null) {
            // The old member matches a project where that user is either a member or a member
            // leader.
            filterList.add(new QFilter("memberentity.user", "=", oldMenber.getPkValue())
                    .or(new QFilter("memberleaderentity.userleader", "=", oldMenber.getPkValue())));
        }
        DynamicObjectCollection mulProject = dataEntity.getDynamicObjectCollection("mulpurproject");
        if (mulProject != null && mulProject.size() > 0) {
            // Multi-select fields become "in" filters over their base data primary keys; for
            // example, two selected projects yield one in-filter holding two ids.
            filterList.add(new QFilter("bidsection.projectentry.purentryproject", "in", getMulBaseDataIds(mulProject)));
        }
        DynamicObjectCollection mulPurOrg = dataEntity.getDynamicObjectCollection("mulpurorg");
        if (mulPurOrg != null && mulPurOrg.size() > 0) {
            filterList.add(new QFilter("org", "in", getMulBaseDataIds(mulPurOrg)));
        }
        DynamicObjectCollection mulPurType = dataEntity.getDynamicObjectCollection("mulpurtype");
        if (mulPurType != null && mulPurType.size() > 0) {
            filterList.add(new QFilter("purtype", "in", getMulBaseDataIds(mulPurType)));
        }
        DynamicObjectCollection mulBidMode = dataEntity.getDynamicObjectCollection("mulbidmode");
        if (mulBidMode != null && mulBidMode.size() > 0) {
            filterList.add(new QFilter("bidmode", "in", getMulBaseDataIds(mulBidMode)));
        }
        Date startDate = dataEntity.getDate("startdate");
        if (startDate != null) {
            // The start and end dates bound setupdate inclusively, and either one may be set
            // alone.
            filterList.add(new QFilter("setupdate", ">=", startDate));
        }
        Date endDate = dataEntity.getDate("enddate");
        if (endDate != null) {
            filterList.add(new QFilter("setupdate", "<=", endDate));
        }
        return filterList;
    }

    public static List<Object> getMulBaseDataIds(DynamicObjectCollection mulBaseData) {
        // Skips rows whose fbasedataid reference is empty, so a selection with only empty rows
        // returns an empty list.
        return mulBaseData.stream()
                .filter(basedata -> basedata.getDynamicObject("fbasedataid") != null)
                .map(basedata -> basedata.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
    }

    public static List<Object> getTransferAllUsers(DynamicObject dataEntity){
        long transferee = dataEntity.getLong("transferee");
        long newMember = dataEntity.getLong("newmenber");
        // The list always holds exactly two entries, the transferee id and then the new member id,
        // both read with getLong.
        return Arrays.asList(transferee,newMember);
    }

    public void openTransferEdit(IFormView view, Object bidProjectId) {
        // With a project id, the transfer is refused while any adjustment record for that project
        // has a billstatus other than C. A null id skips this check and opens the form anyway.
        if (bidProjectId != null) {
            boolean existsAdjust = QueryServiceHelper.exists(appid + "_adjustmentrecord",
                    new QFilter[] { new QFilter("projectid", "=", bidProjectId), new QFilter("billstatus", "!=", "C") });
            if (existsAdjust) {
                view.showTipNotification(ResManager.loadKDString("该招标存在未处理的立项调整单，请处理后再转办。", "", ""));
                return;
            }
        }
        // Opens a new transfer bill in a main tab and passes the project id, which may be null, as
        // the custom param bidProjectId.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(appid + "_bidtransfer");
        formShowParameter.setCustomParam("bidProjectId", bidProjectId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        view.showForm(formShowParameter);
    }

    public void openTransferList(IFormView view, Object bidProjectId) {
        // Opens the transfer list in a main tab with the same bidProjectId custom param.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(appid + "_bidtransfer");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("bidProjectId", bidProjectId);
        view.showForm(listShowParameter);
    }

    public static Map<String, String> getFormIdByCurrentStep(String appId) {
        // Builds a new map on each call, keyed by the step names that getCurrentStepStatus reads
        // from currentstep; with app id "bid", "BidOpen" gives "bid_bidopen".
        Map<String, String> formIdMap = new HashMap<>(16);
        formIdMap.put("BidProject", appId + "_project");
        formIdMap.put("SupplierInvitation", appId + "_supplierinvitation");
        formIdMap.put("BidDocument", appId + "_biddocument_edit");
        formIdMap.put("Clarificaiton", appId + "_clarificaiton");
        formIdMap.put("BidPublish", appId + "_bidpublish");
        formIdMap.put("BidAnswerQuestion", appId + "_answerquestion");
        formIdMap.put("BidOpen", appId + "_bidopen");
        formIdMap.put("BidEvaluation", appId + "_bidevaluation");
        formIdMap.put("BidBustalk", appId + "_bustalk");
        formIdMap.put("BidDecision", appId + "_decision");
        return formIdMap;
    }

    public static String getCurrentStepStatus(DynamicObject bidProject, String appId) {
        String currentStep = bidProject.getString("currentstep");
        // A null currentstep gives null without any query.
        if (currentStep == null) {
            return null;
        } else {
            // currentstep may name several steps separated by commas; a step with no mapped form
            // id is skipped.
            String[] steps = currentStep.split(",");
            StringBuilder sb = new StringBuilder();

            for (String step : steps) {
                String formId = getFormIdByCurrentStep(appId).get(step);
                if (formId != null) {
                    // The project form is matched on its own id and every other step form on its
                    // bidproject field. Bills with status XX are excluded, and results are ordered
                    // by id.
                    DynamicObjectCollection bills = QueryServiceHelper.query(formId, "billstatus", new QFilter[] { new QFilter(formId.endsWith("_project") ? "id" : "bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "!=", "XX")}, "id");
                    if (bills != null && bills.size() != 0) {
                        // 商务谈判只取最后一张单据的状态
                        if (formId.endsWith("_bustalk")) {
                            // Because bills are ordered by id, the last one has the highest id,
                            // and for bustalk only its status is kept.
                            DynamicObject bill = bills.get(bills.size() - 1);
                            String billstatus = bill.getString("billstatus");
                            String s = getChinneseStatus().get(billstatus);
                            if (s != null) {
                                sb.append(s);
                                sb.append(',');
                            }
                        } else {
                            // For other steps every bill contributes its status, so a step with
                            // two bills adds two entries; statuses without a mapped name are
                            // dropped.
                            bills.forEach((bill) -> {
                                String billstatus = bill.getString("billstatus");
                                String s = getChinneseStatus().get(billstatus);
                                if (s != null) {
                                    sb.append(s);
                                    sb.append(',');
                                }
                            });
                        }
                    }
                }
            }

            String result = sb.toString();
            // Each appended status is followed by a comma, and 44 is the char code of ',', so the
            // substring drops the trailing one: "A,B," becomes "A,B". When nothing was appended,
            // the result is null.
            return StringUtils.isBlank(result) ? null : result.substring(0, result.lastIndexOf(44));
        }
    }

    public static Map<String, String> getChinneseStatus() {
        // Maps each listed BillStatusEnum value to its alias. The map is rebuilt on every call,
        // and getCurrentStepStatus calls this once per bill it reads.
        Map<String, String> chineseStatusMap = new HashMap<>(16);
        chineseStatusMap.put(BillStatusEnum.SAVE.getVal(), BillStatusEnum.SAVE.getAlias());
        chineseStatusMap.put(BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.DISBEGIN.getAlias());
        chineseStatusMap.put(BillStatusEnum.SUBMIT.getVal(), BillStatusEnum.SUBMIT.getAlias());
        chineseStatusMap.put(BillStatusEnum.AUDITING.getVal(), BillStatusEnum.AUDITING.getAlias());
        chineseStatusMap.put(BillStatusEnum.AUDITED.getVal(), BillStatusEnum.AUDITED.getAlias());
        chineseStatusMap.put(BillStatusEnum.PUBLISHED.getVal(), BillStatusEnum.PUBLISHED.getAlias());
        chineseStatusMap.put(BillStatusEnum.OPEN.getVal(), BillStatusEnum.OPEN.getAlias());
        chineseStatusMap.put(BillStatusEnum.SIGNED.getVal(), BillStatusEnum.SIGNED.getAlias());
        chineseStatusMap.put(BillStatusEnum.PARTSIGNED.getVal(), BillStatusEnum.PARTSIGNED.getAlias());
        chineseStatusMap.put(BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALID.getAlias());
        chineseStatusMap.put(BillStatusEnum.ADJUSTING.getVal(), BillStatusEnum.ADJUSTING.getAlias());
        chineseStatusMap.put(BillStatusEnum.ENDED.getVal(), BillStatusEnum.ENDED.getAlias());
        chineseStatusMap.put(BillStatusEnum.QUESTIONING.getVal(), BillStatusEnum.QUESTIONING.getAlias());
        chineseStatusMap.put(BillStatusEnum.RELEASED.getVal(), BillStatusEnum.RELEASED.getAlias());
        chineseStatusMap.put(BillStatusEnum.UNRELEASED.getVal(), BillStatusEnum.UNRELEASED.getAlias());
        chineseStatusMap.put(BillStatusEnum.COMPLETE.getVal(), BillStatusEnum.COMPLETE.getAlias());
        chineseStatusMap.put(BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.INVALIDXX.getAlias());
        chineseStatusMap.put(BillStatusEnum.INOPEN.getVal(), BillStatusEnum.INOPEN.getAlias());
        return chineseStatusMap;
    }

    public static boolean isHasUnfinishedbidTransfer(Object bidProjectId,String appId) {
        // True when a transfer bill whose status is not C references the project, either in its
        // header bidprojectid or in a transferentry row.
        return QueryServiceHelper.exists(appId + "_bidtransfer", new QFilter[] { new QFilter("bidprojectid", "=", bidProjectId).or(new QFilter("transferentry.entry_bidproject.id", "=", bidProjectId)), new QFilter("billstatus", "!=", "C") });
    }
}
