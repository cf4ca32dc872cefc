/*
 * Form plugin for adjusting a bid project. Before binding, it looks up the project's
 * answer-question, bid-open, bid-decision, supplier-invitation and bid-publish bills by the
 * project id, and it disables any date field whose stage has already moved on. On save,
 * validateRespBusiness checks that every business step switched on in the form has a team member
 * handling it. It also checks that a payment-confirmation handler exists when a tender fee or
 * deposit is set, and it cancels the save when either check fails. If the checks pass, the
 * enrollment deadline is pushed to the announcement and the invitation deadline to the supplier
 * invitation.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidAdjustpromsgEditUI extends AbstractFormPlugin {

    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

    private IBidAnswerQuestionService answerQuestionService = new BidAnswerQuestionServiceImpl();

    private ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();

    private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();

    private IBidProjectService bidProjectService = new BidProjectServiceImpl();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // An unsaved project has no primary key, so every lookup below then runs with id 0 and
        // finds nothing.
        Long pkvalue = getModel().getDataEntity().getPkValue() != null
                        ? Long.parseLong(getModel().getDataEntity().getPkValue().toString()) : 0L;
        String billStatus = annocumentService.getBillStatus(pkvalue, "bidproject");
        if (billStatus != null && billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
        }
        // 若答疑已完成，答疑时间不可修改
        DynamicObject answerQuestion = answerQuestionService.getAnswerByProjectId(pkvalue, "billstatus");
        // The answer-question bill is loaded with only its billstatus field, which is all this
        // check reads.
        if (answerQuestion != null) {
            Object answerQuestionBillStatus = answerQuestion.get("billstatus");
            if (answerQuestionBillStatus != null
                            && answerQuestionBillStatus.toString().equals(BillStatusEnum.COMPLETE.getVal())) {
                getView().setEnable(Boolean.FALSE, new String[] {"answerquestiontime"});
            }
        }
        // 若开标已发起，开标时间不可修改
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "billstatus", new QFilter[] {
                        new QFilter("bidproject.id", "=", pkvalue), new QFilter("billstatus", "in", new String[] {
                                        BillStatusEnum.OPEN.getVal(), "P"})});
        // The decision is fetched up front because two branches use it: the bid-open check when no
        // qualifying bid-open bill exists, and the invitation-deadline chain further down.
        DynamicObject bidDecision = bidDecisionService.getBidDecisionByProjectId(pkvalue, "billstatus");
        // The query already restricts billstatus to OPEN or "P", so a found bill normally locks
        // the bid-open deadline. The audited decision is consulted only when no such bid-open bill
        // exists.
        if (bidOpen != null) {
            String bidOpenStatus = bidOpen.getString("billstatus");
            if (BillStatusEnum.OPEN.getVal().equals(bidOpenStatus) || "P".equals(bidOpenStatus)) {
                getView().setEnable(Boolean.FALSE, new String[] {"bidopendeadline"});
            }
        } else if (bidDecision != null) { // 开标没有 判断 确定中标人
            String bidDecisionStatus = bidDecision.getString("billstatus");
            if (BillStatusEnum.AUDITED.getVal().equals(bidDecisionStatus)) {
                getView().setEnable(Boolean.FALSE, new String[] {"bidopendeadline"});
            }
        }

        // The same project filter is shared by the invitation and publish queries.
        QFilter qFilter = new QFilter("bidproject.id", "=", pkvalue);
        DynamicObject bidInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "billstatus",
                        new QFilter[] {qFilter});
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "billstatus",
                        new QFilter[] {qFilter});
        // Only the first bill found, in the order invitation, publish, open, decision, decides the
        // outcome. For example, if an invitation still in SAVE status exists, a released publish
        // bill is never checked and both deadlines stay editable.
        if (bidInvitation != null) {
            if (setBooleanBillstatus(bidInvitation.getString("billstatus"))) {
                setViewToEnable();
                return;
            }
        } else if (bidPublish != null) {
            if (setBooleanBillstatus(bidPublish.getString("billstatus"))) {
                setViewToEnable();
                return;
            }
        } else if (bidOpen != null) {
            if (setBooleanBillstatus(bidOpen.getString("billstatus"))) {
                setViewToEnable();
                return;
            }
        } else if (bidDecision != null) {
            if (setBooleanBillstatus(bidDecision.getString("billstatus"))) {
                setViewToEnable();
                return;
            }
        }
    }

    /**
     * The invitation and enrollment deadlines are always locked together.
     */
    private void setViewToEnable() {
        getView().setEnable(Boolean.FALSE, new String[] {"invitationdeadline", "enrolldeadline"});
    }

    /**
     * Returns false only for the DISBEGIN and SAVE statuses and true for every other value. So any
     * bill that is past draft locks the deadlines.
     */
    private boolean setBooleanBillstatus(String billstatus) {
        if (StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal())) {
            return false;
        }
        if (StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal())) {
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reads only the first entry of the change set. When the new value equals the old one, the
        // handler returns with no further work.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 保存时，将报名截止时间同步到招标公告，邀请截止时间同步到供应商邀请
        Object pkvalue = getModel().getDataEntity().getPkValue();
        // A non-null status means an announcement exists for the project, which is the condition
        // for syncing the enrollment deadline to it.
        String billStatus = annocumentService.getBillStatus(pkvalue, "bidproject");
        String fieldKey = ((FormOperate)args.getSource()).getOperateKey();
        Date enrolldeadline = (Date)getModel().getValue("enrolldeadline");
        // This converts pkvalue with toString, so the form must already have a primary key here,
        // unlike in beforeBindData.
        DynamicObject invitation = supplierInvitationService.getInvitationByProjectId(Long.valueOf(pkvalue.toString()));
        Date invitationdeadline = (Date)getModel().getValue("invitationdeadline");
        // The lookups above run for every operation, but only the "save" key acts on them.
        if (StringUtils.equals("save", fieldKey)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // A true result means some step or the payment check lacks a handler, so the save is
            // cancelled after the tip is shown.
            boolean b = validateRespBusiness(dataEntity);
            if (b) {
                getView().showTipNotification(ResManager.loadKDString("招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。",
                                "BidAdjustpromsgEditUI_0", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // A cleared deadline is not pushed: with enrolldeadline null, the announcement keeps
            // its current date.
            if (billStatus != null && enrolldeadline != null) {
                annocumentService.changeAnnoComAndDate(pkvalue, "bidproject", enrolldeadline);
            }
            if (invitation != null && invitationdeadline != null) {
                supplierInvitationService.changeInvitationDeadLine(pkvalue, invitationdeadline);
            }
        }
    }

    /**
     * Builds the set of responsibility codes that the enabled steps require and compares it with
     * the codes assigned across all member rows. It then requires a BidPay handler when a fee or
     * deposit is positive. It returns true at the first gap it finds.
     */
    private boolean validateRespBusiness(DynamicObject dataEntity) { // 返回 true 表示有步骤未设置经办人
        boolean isBidProject = dataEntity.getBoolean("bidproject");// 招标立项
        boolean isSupplierInvitation = dataEntity.getBoolean("supplierinvitation");// 供应商邀请
        boolean isBidDocument = dataEntity.getBoolean("biddocument");// 招标文件
        boolean isBidPublish = dataEntity.getBoolean("bidpublish");// 招标公告
        boolean isBidOpen = dataEntity.getBoolean("bidopen");// 招标开标
        boolean isBidEvaluation = dataEntity.getBoolean("bidevaluation");// 招标评标
        boolean isBidBustalk = dataEntity.getBoolean("bidbustalk");// 招标谈判
        boolean isBidDecision = dataEntity.getBoolean("biddecision");// 招标决策
        boolean isSeparateDoc = dataEntity.getBoolean("isseparatedoc");// 是否分开投递标
        boolean isBidAnwser = dataEntity.getBoolean("bidanswerquestion");// 招标项目是否有答疑步骤
        String bidOpenType = dataEntity.getString("bidopentype");// 开标类型
        String docTypeStr = dataEntity.getString("doctype");// 文件类型
        // The LinkedHashMap keeps the steps in insertion order for the joined string. Its keys
        // also serve as RespBusiness constant names for the default branch.
        Map<String, Boolean> mapping = new LinkedHashMap<>();
        mapping.put("BidProject", isBidProject);
        mapping.put("SupplierInvitation", isSupplierInvitation);
        mapping.put("BidDocument", isBidDocument);
        mapping.put("BidPublish", isBidPublish);
        mapping.put("BidOpen", isBidOpen);
        mapping.put("BidEvaluation", isBidEvaluation);
        mapping.put("BidBustalk", isBidBustalk);
        mapping.put("BidDecision", isBidDecision);
        mapping.put("BidAnswerQuestion", isBidAnwser);
        // Each enabled step maps to one or two codes, and the codes are comma-joined. For example,
        // BidProject and BidOpen enabled with a blank open type yields BidProject's code plus
        // BidOpen's code.
        String rbs =
            mapping.entrySet().stream().filter(Map.Entry::getValue).map(entry -> {
                String r = null;
                String k = entry.getKey();
                if ("BidDocument".equals(k)) {
                    // 招标文件
                    if (isSeparateDoc) {
                        // When documents are submitted separately, the doc type picks the
                        // technical code, the commercial code, or both (for MULTI). When they are
                        // not separate, the single create-document code is used.
                        if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                            r = RespBusiness.TechnicalDoc.getVal() + "," + RespBusiness.CommercialDoc.getVal();
                        } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
                            r = RespBusiness.TechnicalDoc.getVal();
                        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
                            r = RespBusiness.CommercialDoc.getVal();
                        }
                    } else {
                        r = RespBusiness.RespCreateDoc.getVal();
                    }
                    return r;
                } else if ("BidOpen".equals(k)) {
                    // 招标开标
                    if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)
                        && StringUtils.isNotBlank(bidOpenType)) {
                        r = RespBusiness.TechnicalOpen.getVal() + "," + RespBusiness.BusinessOpen.getVal();
                    } else {
                        r = RespBusiness.BidOpen.getVal();
                    }
                    return r;
                } else if ("BidEvaluation".equals(k)) {
                    // 招标评标
                    if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)
                        && StringUtils.isNotBlank(bidOpenType)) {
                        r = RespBusiness.TechnicalEval.getVal() + "," + RespBusiness.BusinessEval.getVal();
                    } else {
                        r = RespBusiness.BidEvaluation.getVal();
                    }
                    return r;
                }
                // Every other key must match a RespBusiness constant name exactly, or valueOf
                // throws IllegalArgumentException.
                return RespBusiness.valueOf(k).getVal();
            }).collect(Collectors.joining(","));
        // 本次配置的步骤
        String[] split = rbs.split(",");
        Set<String> rb4Pro = Arrays.stream(split).distinct().collect(Collectors.toSet());
        // 招标人员明细
        DynamicObjectCollection members = dataEntity.getDynamicObjectCollection("memberentity");
        // Each member's respbusiness is itself a comma list, so all rows are joined and split into
        // one set with empty pieces dropped. For example, rows "A,B", "" and "C" give {A, B, C}.
        Set<String> memberRb4Pro = Arrays
            .stream(members.stream().map(memberRow -> memberRow.getString("respbusiness")).collect(Collectors.joining(","))
                .split(","))
            .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());

        // Returns true at the first required code that no member holds.
        for (String num : rb4Pro) {
            if (!memberRb4Pro.contains(num)) {
                return true;
            }
        }
        // The project is reloaded by the form's id, cast to Long, to read its fee and deposit
        // settings.
        DynamicObject bProject = bidProjectService.getBidProjectAllById((Long)dataEntity.get("id"));
        BigDecimal tenderfee = bProject.getBigDecimal("tenderfee");// 招标文件费
        BigDecimal deposit = bProject.getBigDecimal("deposit");// 保证金
        boolean isdeposit = bProject.getBoolean("isdeposit");// 分标段设置保证金

        // With per-section deposits, the first section whose deposit is non-zero replaces the
        // project-level deposit. For example, sections 0, 500 and 300 give 500; if every section
        // is zero, the project deposit stays.
        if (isdeposit) {
            DynamicObjectCollection bidSection = bProject.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSection.size(); i++) {
                DynamicObject section = bidSection.get(i);
                BigDecimal secdeposit = section.getBigDecimal("secdeposit");// 保证金
                if (secdeposit.compareTo(BigDecimal.ZERO) != 0) {
                    deposit = secdeposit;
                    break;
                }
            }
        }
        // A positive tender fee or deposit means at least one member must handle the BidPay step.
        if (tenderfee.compareTo(BigDecimal.ZERO) > 0 || deposit.compareTo(BigDecimal.ZERO) > 0) {
            // 有设置报名费或者保证金时，需要存在至少一个经办这业务类型是缴款确认的成员
            boolean b = false;
            RespBusiness rb = RespBusiness.valueOf("BidPay");
            for (int i = 0; i < members.size(); i++) {
                DynamicObject member = members.get(i);
                String respbusiness = member.getString("respbusiness");
                // The BidPay code is found by substring search on the member's raw comma list, not
                // by exact match on split codes.
                if (StringUtils.isNotEmpty(respbusiness) && respbusiness.indexOf(rb.getVal()) >= 0) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                return true;
            }
        } else {
            // With no fee and no deposit, the payment check is skipped and the steps are accepted.
            return false;
        }
        return false;
    }
}
