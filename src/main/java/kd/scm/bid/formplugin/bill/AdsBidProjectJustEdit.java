/*
 * Checks the planned key dates of a bid project form against each other. When one date field
 * changes, compareDate looks at every earlier stage and then every later stage in
 * BidProjectDateEnum index order, skipping stages that hasLinkStatus reports as switched off. On
 * the first conflict it shows a tip and then either restores the old value or clears the field,
 * depending on whether a bid announcement exists or the supplier invitation is submitted. getTimes
 * and DATE_END_FLAG decide which values are moved to end of day before comparing.
 */
package kd.scm.bid.formplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.enums.BidProjectDateEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.util.DateUtils;

public abstract class AdsBidProjectJustEdit extends AbstractFormPlugin {
    /**
     * Both services are created per plugin instance and are used only in compareDate, to choose
     * between restoring and clearing a rejected value.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    private ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
    /**
     * Public, static and mutable: filled once in the static block below and shared by every
     * instance.
     */
    public static final Set<String> PLAN_DATE_FLAG = new HashSet<String>(16);
    /**
     * Date-only fields: when the edited field is one of these, compareDate moves the edited value
     * to end of day before comparing it.
     */
    public static final Set<String> DATE_END_FLAG = new HashSet<String>(16);

    static {
        // 加入时间字段
        PLAN_DATE_FLAG.add("enrolldeadline");//供应商报名截止时间
        PLAN_DATE_FLAG.add("invitationdeadline");//供应商邀请汇总截止时间
        PLAN_DATE_FLAG.add("supplierinvienddate");//供应商调研截止时间
        PLAN_DATE_FLAG.add("designdrawingenddate");//交货设计图纸提报截止时间
        PLAN_DATE_FLAG.add("technicaldocenddate");//技术标文件提交截止时间
        PLAN_DATE_FLAG.add("commercialdocenddate");//商务标文件提交截止时间
        PLAN_DATE_FLAG.add("bidpublishdate");//招标公告发布时间
        PLAN_DATE_FLAG.add("answerquestiontime");//答疑提问时间
        PLAN_DATE_FLAG.add("answercomplete");//答疑完成时间
        PLAN_DATE_FLAG.add("clarificaitondate");//澄清时间
        PLAN_DATE_FLAG.add("bidbottommakedate");//综合标底编制完成时间
        PLAN_DATE_FLAG.add("bidopendeadline");//开标截止时间
        PLAN_DATE_FLAG.add("techbackbidtime");//技术标回标时间
        PLAN_DATE_FLAG.add("busbackbidtime");//商务标回标时间
        PLAN_DATE_FLAG.add("bidopentime");//开标时间
        PLAN_DATE_FLAG.add("techopenbidtime");//技术标开标时间
        PLAN_DATE_FLAG.add("busopenbidtime");//商务标开标时间
        PLAN_DATE_FLAG.add("bidevaluationdate");//评标完成时间
        PLAN_DATE_FLAG.add("bidbustalkdate");//议标完成时间
        PLAN_DATE_FLAG.add("biddecisiondate");//决标时间
        // approachdate has no entry in hasLinkStatus, so if it is an enum stage, compareDate
        // always treats it as active.
        PLAN_DATE_FLAG.add("approachdate");
        DATE_END_FLAG.add("supplierinvienddate");//供应商调研截止时间
        DATE_END_FLAG.add("designdrawingenddate");//交货设计图纸提报截止时间
        DATE_END_FLAG.add("technicaldocenddate");//技术标文件提交截止时间
        DATE_END_FLAG.add("commercialdocenddate");//商务标文件提交截止时间
        DATE_END_FLAG.add("bidpublishdate");//招标公告发布时间
        DATE_END_FLAG.add("answercomplete");//答疑完成时间
        DATE_END_FLAG.add("clarificaitondate");//澄清时间
        DATE_END_FLAG.add("bidbottommakedate");//综合标底编制完成时间
        DATE_END_FLAG.add("bidevaluationdate");//评标完成时间
        DATE_END_FLAG.add("bidbustalkdate");//议标完成时间
        DATE_END_FLAG.add("biddecisiondate");//决标时间
        DATE_END_FLAG.add("approachdate");
    }

    /**
     * 比较时间
     *
     * @param dateType    当前选择的日期类型
     * @param date        当前选择的日期值
     * @param oldDate     老日期值
     * @param flag        是否需要移除供应商调研和招标非标对应的关键时间影响
     * @param isPublicBid 为true时启用报名截止时间，为false时启用供应商邀请汇总截止时间
     */
    public void compareDate(String dateType, Date date, Date oldDate, boolean flag, boolean isPublicBid) {
        // A cleared field has nothing to compare, so no check and no reset happen.
        if (date == null) {
            return;
        }

        // 获取时间字段控制器内容
        Map<String, Boolean> status = hasLinkStatus(isPublicBid);

        // 校验的前时间段
        BidProjectDateEnum curDate = BidProjectDateEnum.valueOf(dateType);
        // valueOf above throws IllegalArgumentException when dateType is not a constant name of
        // BidProjectDateEnum. The index splits all other stages into earlier and later ones.
        int index = curDate.getIndex();

        // 获取招标公告状态及供应商邀请，用于决定校验失败时恢复原值还是清空
        Object pkvalue = getModel().getDataEntity().getPkValue();
        String billStatus = annocumentService.getBillStatus(pkvalue, "bidproject");
        // pkvalue.toString() needs a non-null key that parses as a long.
        DynamicObject invitation = supplierInvitationService.getInvitationByProjectId(Long.valueOf(pkvalue.toString()));

        if (DATE_END_FLAG.contains(dateType)) { // 只比较日期不比较时间
            // Only the local copy used for comparison is moved; on failure the value written back
            // is oldDate or null, never this adjusted one.
            date = DateUtils.endOfDay(date);
        }
        // 开始时间
        List<BidProjectDateEnum> dates4Later = Arrays.stream(BidProjectDateEnum.values()).filter(dateEnum -> dateEnum.getIndex() < index).collect(Collectors.toList());
        // Descending index, so the nearest preceding stage is checked first. For example, with
        // index 5 the order is 4, 3, 2, 1, 0, and the first conflict found is the one reported.
        Collections.sort(dates4Later, (d1, d2) -> d2.getIndex() - d1.getIndex());
        String entitytypeid = getView().getModel().getDataEntity(true).getString("entitytypeid");
        String appId = "rebm";
        // Entity type ids starting with "bid" select the bid app; any other id keeps "rebm".
        if (entitytypeid.startsWith("bid")) {
            appId = "bid";
        }
        List<String> times = getTimes();
        for (BidProjectDateEnum date4Project : dates4Later) {
            Boolean isUsed = status.get(date4Project.name());

            // A stage missing from the map (null) counts as active and only an explicit false
            // skips it, so designdrawingenddate, which hasLinkStatus never puts, is always checked
            // here unless the bid rule below applies.
            if (isUsed != null && !isUsed) { // 表示该环节不存在
                continue;
            }
            // bid 中不与交货设计图纸提报截止时间比较
            if (BidProjectDateEnum.designdrawingenddate.name().equals(date4Project.name())
                    && "bid".equals(appId)) {
                continue;
            }

            String dateName = date4Project.name();
            Date compareDate = (Date) getModel().getValue(dateName);

            // With flag set, the enrollment, invitation and design-drawing deadlines are decoupled
            // from the technical and commercial document deadlines in both directions, so neither
            // side blocks the other.
            if (flag) { // 供应商调研或者非标招标导致的关键时间的变更
                String removeFlag = date4Project.name();

                // 报名截止时间 / 供应商邀请汇总截止时间 / 交货设计图纸提报截止时间 不与技术标 / 商务标文件提交截止时间比较
                if (("enrolldeadline".equals(dateType) || "invitationdeadline".equals(dateType) || "designdrawingenddate".equals(dateType))
                        && ("technicaldocenddate".equals(removeFlag) || "commercialdocenddate".equals(removeFlag))) {
                    continue;
                }

                // 技术标 / 商务标文件提交截止时间 不与报名截止时间 / 供应商邀请汇总截止时间 / 交货设计图纸提报截止时间比较
                if (("technicaldocenddate".equals(dateType) || "commercialdocenddate".equals(dateType))
                        && ("enrolldeadline".equals(removeFlag) || "invitationdeadline".equals(removeFlag) || "designdrawingenddate".equals(removeFlag))) {
                    continue;
                }
            }

            if (compareDate != null) {
                // If the edited field carries a time but this earlier field is date-only, the
                // earlier value is moved to the end of its day, so a same-day time on the edited
                // field does not count as later than it.
                if (times.contains(dateType) && !times.contains(dateName)) {
                    compareDate = DateUtils.endOfDay(compareDate);
                }
                // 开始时间不可晚于当前时间
                if (DateUtils.compareDate(date, compareDate) < 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%1$s须晚于等于%2$s", "BidProjectEdit_51", "scm-bid-formplugin"), curDate.getAlias(), date4Project.getAlias() + "！"));
                    // 原值恢复
                    if (curDate == BidProjectDateEnum.enrolldeadline) {
                        // This runs only after the null check at the start, so date is never null
                        // here. With an announcement present, oldDate is restored only if it
                        // exists; when oldDate is null nothing is written and the entered value
                        // stays.
                        if (billStatus != null) { //若已存在招标公告
                            if (date != null && oldDate != null) { //新旧值均不为空时恢复原值
                                getModel().setValue(curDate.name(), oldDate);
                            }
                        } else { //否则字段回写为空
                            getModel().setValue(curDate.name(), null);
                        }
                    } else if (curDate == BidProjectDateEnum.invitationdeadline) { //若为供应商邀请汇总截止时间进行判断
                        // The invitation deadline keeps its old value only while the invitation
                        // has SUBMIT status; with no invitation, or any other status, it is
                        // cleared.
                        if (invitation != null && BillStatusEnum.SUBMIT.getVal().equals(invitation.getString("status"))) { //供应商邀请已提交时同上
                            if (date != null && oldDate != null) {
                                getModel().setValue(curDate.name(), oldDate);
                            }
                        } else { //否则字段回写为空
                            getModel().setValue(curDate.name(), null);
                        }
                    } else {
                        // Every other stage is cleared.
                        getModel().setValue(curDate.name(), null);
                    }
                    // Stops at the first conflict, so each call gives at most one tip and the
                    // later stages are not checked.
                    return;
                }
            }
        }

        // 后结束时间
        List<BidProjectDateEnum> dates4Early = Arrays.stream(BidProjectDateEnum.values()).filter(dateEnum -> dateEnum.getIndex() > index).collect(Collectors.toList());

        // Ascending index, so the nearest following stage is checked first.
        Collections.sort(dates4Early, (d1, d2) -> d1.getIndex() - d2.getIndex());

        // Unlike the earlier loop, there is no bid-app skip for designdrawingenddate here, and no
        // end-of-day move of the compared value.
        for (BidProjectDateEnum date4Project : dates4Early) {
            Boolean isUsed = status.get(date4Project.name());
            if (isUsed != null && !isUsed) { // 表示该环节不存在
                continue;
            }
            Date compareDate = (Date) getModel().getValue(date4Project.name());

            // These rules leave out designdrawingenddate, so in this direction it is still
            // compared with the document deadlines.
            if (flag) { // 供应商调研或者非标招标导致的关键时间的变更
                String removeFlag = date4Project.name();

                // 报名截止时间 / 供应商邀请汇总截止时间 不与技术标 / 商务标文件提交截止时间比较
                if (("enrolldeadline".equals(dateType) || "invitationdeadline".equals(dateType))
                        && ("technicaldocenddate".equals(removeFlag) || "commercialdocenddate".equals(removeFlag))) {
                    continue;
                }

                // 技术标 / 商务标文件提交截止时间 不与报名截止时间 / 供应商邀请汇总截止时间比较
                if (("technicaldocenddate".equals(dateType) || "commercialdocenddate".equals(dateType))
                        && ("enrolldeadline".equals(removeFlag) || "invitationdeadline".equals(removeFlag))) {
                    continue;
                }
            }
            // 结束时间不可早于当前时间
            if (compareDate != null && DateUtils.compareDate(date, compareDate) > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString(" %1$s须早于等于%2$s", "BidProjectEdit_52", "scm-bid-formplugin"), curDate.getAlias(), date4Project.getAlias() + "！"));
                //原值恢复
                if (curDate == BidProjectDateEnum.enrolldeadline) {
                    if (billStatus != null) { //若已存在招标公告
                        if (date != null && oldDate != null) { //新旧值均不为空时恢复原值
                            getModel().setValue(curDate.name(), oldDate);
                        }
                    } else { //否则字段回写为空
                        getModel().setValue(curDate.name(), null);
                    }
                } else if (curDate == BidProjectDateEnum.invitationdeadline) {
                    if (invitation != null && BillStatusEnum.SUBMIT.getVal().equals(invitation.getString("status"))) {
                        if (date != null && oldDate != null) {
                            getModel().setValue(curDate.name(), oldDate);
                        }
                    } else {
                        getModel().setValue(curDate.name(), null);
                    }
                } else {
                    getModel().setValue(curDate.name(), null);
                }
                // At most one conflict is reported per call.
                return;
            }
        }
    }

    /**
     * 对应表单日期字段激活情况
     *
     * @param isPublicBid 为true时启用报名截止时间，为false时启用供应商邀请汇总截止时间
     */
    public Map<String, Boolean> hasLinkStatus(boolean isPublicBid) {
        // 控制关键日期关系
        boolean isSupplierInvitation = (boolean) getModel().getValue("supplierinvitation");
        // Each unboxing cast throws NullPointerException if the model returns null for that flag.
        boolean isBidDocument = (boolean) getModel().getValue("biddocument");//是否招标文件编制过程
        boolean isBidPublish = (boolean) getModel().getValue("bidpublish");//是否招标公告发布过程
        boolean isBidOpen = (boolean) getModel().getValue("bidopen");//是否开标过程
        boolean isBidEvaluation = (boolean) getModel().getValue("bidevaluation");//是否评标过程
        boolean isBidBustalk = (boolean) getModel().getValue("bidbustalk");//是否议标过程
        boolean isBidDecision = (boolean) getModel().getValue("biddecision");//是否决标过程
        boolean isBidAnswerQuestion = (boolean) getModel().getValue("bidanswerquestion");//是否答疑过程
        boolean isClarificaiton = (boolean) getModel().getValue("clarificaiton");//是否澄清过程
        boolean isBidBottomMake = (boolean) getModel().getValue("bidbottommake");//是否编制综合底标
        boolean isbidbackbidtime = (boolean) getModel().getValue("visitbidopendeadline");
        boolean visittechbackbidtime = (boolean) getModel().getValue("visittechbackbidtime");
        boolean visitbusbackbidtime = (boolean) getModel().getValue("visitbusbackbidtime");
        boolean visitbidopentime = (boolean) getModel().getValue("visitbidopentime");
        boolean visittechopenbidtime = (boolean) getModel().getValue("visittechopenbidtime");
        boolean visitbusopenbidtime = (boolean) getModel().getValue("visitbusopenbidtime");
        Map<String, Boolean> status = new HashMap<>(16);
        // Keys are BidProjectDateEnum constant names as read by compareDate. isPublicBid makes the
        // enrollment and invitation deadlines exclusive, both answer-question stages share one
        // flag, and both document deadlines share biddocument.
        status.put("enrolldeadline", isPublicBid);
        status.put("supplierinvienddate", isSupplierInvitation);
        status.put("invitationdeadline", !isPublicBid);
        status.put("technicaldocenddate", isBidDocument);
        status.put("commercialdocenddate", isBidDocument);
        status.put("bidpublishdate", isBidPublish);
        status.put("bidopendeadline", isBidOpen);
        status.put("bidevaluationdate", isBidEvaluation);
        status.put("bidbustalkdate", isBidBustalk);
        status.put("biddecisiondate", isBidDecision);
        status.put("answerquestiontime", isBidAnswerQuestion);
        status.put("answercomplete", isBidAnswerQuestion);
        status.put("bidbottommakedate", isBidBottomMake);
        status.put("clarificaitondate", isClarificaiton);
        status.put("techbackbidtime", visittechbackbidtime);
        status.put("busbackbidtime", visitbusbackbidtime);
        status.put("bidopentime", visitbidopentime);
        status.put("techopenbidtime", visittechopenbidtime);
        status.put("busopenbidtime", visitbusopenbidtime);
        // A fresh map is built on every call; stages never put here are absent, and compareDate
        // treats them as active.
        return status;
    }

    /**
     * 比较时间
     * d1 > d2 返回1,d1==d2 返回0,d1 < d2 返回-1；
     * 同一天且任一方时间为 00:00:00 时视为相等
     */
    public int compareDate(Date d1, Date d2) {
        // Both formatters use the JVM default time zone, so the day and clock parts are those of
        // the local zone. A null argument throws NullPointerException in format.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatTail = new SimpleDateFormat("HH:mm:ss");
        // 获取日期
        String ds1 = format.format(d1);
        String ds2 = format.format(d2);

        // 获取时间
        String dst1 = formatTail.format(d1);
        String dst2 = formatTail.format(d2);

        // Example: d1 at 00:00:00 and d2 at 18:00:00 on the same day give 0; the same clock times
        // on different days fall through to compareTo.
        if ((StringUtils.equals("00:00:00", dst1) || StringUtils.equals("00:00:00", dst2)) && ds1.equals(ds2)) {
            return 0;
        }

        // Date.compareTo compares to the millisecond and returns -1, 0 or 1.
        return d1.compareTo(d2);
    }

    /**
     * 表单日期+时间类型
     */
    public List<String> getTimes() {
        // A new list on every call. It holds the fields that carry a time of day, and compareDate
        // uses membership in it to decide whether to move date-only values to end of day.
        List<String> times = new ArrayList<>(20);
        times.add("enrolldeadline");//供应商报名截止时间
        times.add("invitationdeadline");//供应商邀请汇总截止时间
        times.add("answerquestiontime");//答疑提问时间
        times.add("bidopendeadline");//开标截止时间
        times.add("techbackbidtime");//技术标回标时间
        times.add("busbackbidtime");//商务标回标时间
        times.add("bidopentime");//开标时间
        times.add("techopenbidtime");//技术标开标时间
        times.add("busopenbidtime");//商务标开标时间
        return times;
    }

}
