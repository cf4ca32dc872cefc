/*
 * Builds a bid project's progress data: for the setup node and each later step enabled on the
 * project, the newest bill's status, planned and actual time, and elapsed days.
 * getProjectProcessData loads the project, walks PROCESS in order, and passes each newest
 * non-INVALIDXX bill to getProcess, which turns the bill's dates into day texts through getDays.
 * The result is a LinkedHashMap keyed by node code, so zblx comes first and the steps follow in
 * PROCESS order.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidProjectProcessService;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidProjectProcessServiceImpl implements IBidProjectProcessService {

    /**
     * Keys of the per-node map that getProcess builds.
     */
    protected static final String STATUS = "billStatus";
    protected static final String PT = "planTime";
    protected static final String RT = "realTime";
    protected static final String MT = "modifytime";
    protected static final String JD = "jdTime";
    protected static final String BZ = "bzTime";
    protected static final String SP = "spTime";

    /**
     * 环节：{界面节点, 单据（立项之后各环节单据的表单名）, 项目上的环节勾选字段, 项目上的计划时间字段}
     */
    protected static final String[][] PROCESS = new String[][]{
            {"gfrw", "supplierinvitation", "supplierinvitation", "supplierinvienddate"},
            {"bsbz", "biddocument_edit", "biddocument", "technicaldocenddate"},
            {"fb", "bidpublish", "bidpublish", "bidpublishdate"},
            {"dy", "answerquestion", "bidanswerquestion", "answerquestiontime"},
            {"zbjd", "clarificaiton", "clarificaiton", "answercomplete"},
            {"kb", "bidopen", "bidopen", "bidopendeadline"},
            {"pb", "bidevaluation", "bidevaluation", "bidevaluationdate"},
            {"swtp", "bustalk", "bidbustalk", "bidbustalkdate"},
            {"bdbz", "bottom_make", "bidbottommake", "bidbottommakedate"},
            {"db", "decision", "biddecision", "biddecisiondate"}};

    @Override
    public Map<String, Map<String, Object>> getProjectProcessData(String bidProjectId) {
        Map<String, Map<String, Object>> processData = new LinkedHashMap<>();
        // A non-numeric id throws NumberFormatException here.
        Long projectId = Long.valueOf(bidProjectId);
        // The project's app id also prefixes every step form name, as appId + "_" + process[1].
        String appId = BidUtils.getAppIdById("project", projectId);
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, appId + "_project");
        if (project == null) {
            // A missing project yields an empty map.
            return processData;
        }
        // The setup node reads the project itself as its bill, with setupdate as the planned time.
        processData.put("zblx", getProcess(project, project.getDate("setupdate")));
        for (String[] process : PROCESS) {
            // A step is skipped unless the project's flag named in column 2 is set.
            if (!project.getBoolean(process[2])) {
                continue;
            }
            // Newest first by createtime, and only the first row is used.
            DynamicObjectCollection bills = QueryServiceHelper.query(appId + "_" + process[1],
                    "id,billstatus,createtime,modifytime,auditdate", new QFilter[]{
                            new QFilter("bidproject.id", "=", projectId),
                            new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())}, "createtime desc");
            if (bills.isEmpty()) {
                continue;
            }
            // The planned time comes from the project field named in column 3.
            processData.put(process[0], getProcess(bills.get(0), project.getDate(process[3])));
        }
        return processData;
    }

    /**
     * 一张单据的进度：计划时间、实际（审核）时间与节点、编制、审批时长
     */
    protected Map<String, Object> getProcess(DynamicObject bill, Date planTime) {
        Map<String, Object> data = new HashMap<>();
        String billStatus = bill.getString("billstatus");
        Date createTime = bill.getDate("createtime");
        Date modifyTime = bill.getDate("modifytime");
        Date auditDate = bill.getDate("auditdate");
        // 审核过的单据（已审核，及审核后的已发标、已开标、已完成、已签订等状态）以审核日期为实际时间
        boolean audited = auditDate != null && !Arrays.asList(BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal(),
                BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.AUDITING.getVal()).contains(billStatus);
        data.put(STATUS, billStatus);
        data.put(PT, planTime);
        data.put(RT, audited ? auditDate : null);
        data.put(MT, modifyTime);
        // The node span ends at the audit date, or at the current time while the bill is not
        // audited.
        Date end = audited ? auditDate : new Date();
        data.put(JD, getDays(createTime, end));
        // The editing span runs from creation to the last modification.
        data.put(BZ, getDays(createTime, modifyTime));
        // An unaudited bill's approval span is getDays(null, null), which is the zero-day text.
        data.put(SP, audited ? getDays(modifyTime, auditDate) : getDays(null, null));
        return data;
    }

    protected String getDays(Date start, Date end) {
        long days = 0;
        // Zero when either date is null or end is not after start. Integer division truncates, so
        // 36 hours gives 1.
        if (start != null && end != null && end.after(start)) {
            days = (end.getTime() - start.getTime()) / (24L * 60 * 60 * 1000);
        }
        // Formats the day count into a localized text resource.
        return String.format(ResManager.loadKDString("%s天", "BidProjectProcessServiceImpl_0", "scm-bid-business"), days);
    }
}
