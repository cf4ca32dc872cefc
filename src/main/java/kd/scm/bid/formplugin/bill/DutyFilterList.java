/*
 * Limits the rows a bid-management bill list shows to those the current user may see. setFilter
 * runs when the list builds its query: it turns an org-name filter or the selected main orgs into
 * a condition on the bill's project org, then, for users without the bid administrator role, adds
 * a project condition. That condition comes from the user's member and leader entries for the open
 * and evaluation forms, or from the project service's permission set for every other form.
 * setFilter stores the resolved form id in the page cache, and filterContainerBeforeF7Select reads
 * it back to limit the project pickers in the filter panel; until setFilter has run, that hook
 * adds nothing.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * 权责过滤插件
 */
public class DutyFilterList extends AbstractListPlugin {
    /**
     * Page cache key under which setFilter stores the resolved form id for
     * filterContainerBeforeF7Select.
     */
    private static final String CACHE_FORMID = "cacheFormId";

    /**
     * 投标管理员角色ID
     */
    public String getBidAdminRoleID() {
        // setFilter looks for this id among the roles PermissionServiceHelper.getRolesByUser
        // returns; a user holding it gets no duty-based project filter.
        return "/FFXFSRKI73+";
    }

    /**
     * Maps a list form id to the responsibility code that an entry's respbusiness must contain and
     * that the project service takes. History forms share the code of their edit or publish form,
     * and the two clarification query forms are renamed before they reach here. Any unlisted id
     * falls to the default and returns the literal text "null", which callers then use unchanged,
     * for example in the like pattern "%null%". Example: bid_bidopen returns "06".
     */
    public String getRespBusinessNo(String formId) {
        String bizNo = "null";
        switch (formId) {
            case "bid_project":
                bizNo = "01";
                break;
            case "bid_supplierinvitation":
                bizNo = "02";
                break;
            case "bid_biddocument_edit":
            case "bid_biddocument_history":
                bizNo = "09";
                break;
            case "bid_bidpublish":
            case "bid_bidpublish_history":
                bizNo = "05";
                break;
            case "bid_answerquestion":
                bizNo = "10";
                break;
            case "bid_bidopen":
                bizNo = "06";
                break;
            case "bid_bidevaluation":
                bizNo = "07";
                break;
            case "bid_decision":
                bizNo = "08";
                break;
            case "bid_bustalk":
                bizNo = "15";
                break;
            case "bid_clarificaiton":
                bizNo = "18";
                break;
            case "bid_bottom_make":
                bizNo = "19";
                break;
            default:
                break;
        }
        return bizNo;
    }

    /**
     * 获取授权列表数据
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The base handler runs here and again at the end of the method, after every condition
        // below has been added to the same filter list.
        super.setFilter(e);
        RequestContext context = RequestContext.get();
        String userId = context.getUserId();
        // Stays null unless an org-name filter or a selected main org exists; only then is an org
        // condition appended.
        QFilter filter4Org = null;
        List<QFilter> qFilters = e.getQFilters();
        boolean isOrg = false;
        if (qFilters != null) {
            // Only the first filter on org.name is used. Its compare operator and value are rerun
            // against bos_org to turn names into ids, so one pattern can match several orgs.
            Optional<QFilter> of = qFilters.stream().filter(f -> "org.name".equals(f.getProperty())).findFirst();
            if (of.isPresent()) {
                isOrg = true;
                QFilter f = of.get();
                DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("name", f.getCP(), f.getValue())});
                // Collected into a set, so an org matched more than once counts once.
                Set<?> orgIds = (Set<?>) orgs.stream().map(org -> org.get("id")).collect(Collectors.toSet());
                QFilter q1 = new QFilter("bidproject.org", "in", orgIds);
                QFilter q2 = new QFilter("bidproject.entrustmentorgunit", "in", orgIds);
                // A bill passes when either its project's org or its project's entrusted org unit
                // is among the matched orgs.
                filter4Org = q1.or(q2);
            }
        }
        // Stays -1 when no main org is selected or when an org-name filter took precedence; this
        // value is later passed to getBaseDataFilter.
        long orgId = -1L;
        List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        // The list's selected main orgs are used only when no org-name filter was found, so a
        // typed org name overrides the org selector. The filter uses every selected id, while
        // orgId keeps only the first.
        if (orgIds != null && orgIds.size() != 0 && !isOrg) {
            orgId = orgIds.get(0);
            filter4Org = new QFilter("bidproject.org", "in", orgIds)
                    .or(new QFilter("bidproject.entrustmentorgunit", "in", orgIds));
        }
        if (filter4Org != null) {
            // Appending to the event's own list makes the condition part of the list query.
            qFilters.add(filter4Org);
        }
        String formId = ((BillList) e.getSource()).getBillFormId();
        // Both clarification query forms are handled as the evaluation form with the same prefix,
        // bid_ or rebm_. From here on, including the cached value, the evaluation id is used.
        if ("bid_openquerycla".equals(formId) || "rebm_openquerycla".equals(formId)) {
            formId = formId.startsWith("bid") ? "bid_bidevaluation" : "rebm_bidevaluation";
        }

        // Written on every filter build, so the F7 hook always sees the form id of the latest
        // query.
        this.getPageCache().put(CACHE_FORMID, formId);
        Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
        // Administrators skip the whole duty block and see all bills that pass the org and
        // base-data filters.
        if (!roles.contains(getBidAdminRoleID())) {
            IBidProjectService projectService = new BidProjectServiceImpl();
            // Open form: a row of the user's entries qualifies when its respbusiness holds the
            // form's own code, the technical-open code or the business-open code, or when
            // isdirector is set.
            if (FormTypeConstants.getFormConstant("bidopen", this.getClass()).equals(formId)) {
                QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
                QFilter f = new QFilter("respbusiness", "like", "%" + getRespBusinessNo(formId) + "%")
                        .or(new QFilter("isdirector", "=", "1"))
                        .or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalOpen.getVal() + "%"))
                        .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessOpen.getVal() + "%"));
                // The returned filter is not reassigned. The same qFilter object is passed to both
                // loads below, so member and leader rows are matched on identical terms.
                qFilter.and(f);
                // Both the member and leader entry entities are read with the same fields, and
                // each result array is folded separately into one condition.
                DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity",
                        "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});
                DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity",
                         "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});

                //处理成员条目逻辑
                QFilter qFilter_open_member = openMemberAndLeaderQfilter(members, "member");
                //处理领导成员条目逻辑
                QFilter qFilter_open_leader = openMemberAndLeaderQfilter(leaders, "leader");
                // OR-ed, so a bill shows when either entry kind grants access. An empty array
                // gives an in-empty-list condition, so a user with no entries sees no open bills.
                qFilters.add(qFilter_open_member.or(qFilter_open_leader));
            } else if (FormTypeConstants.getFormConstant("bidevaluation", this.getClass()).equals(formId)) {
                // Evaluation form: the same pattern as the open branch, using the
                // technical-evaluation and business-evaluation codes.
                QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
                QFilter f = new QFilter("respbusiness", "like", "%" + getRespBusinessNo(formId) + "%")
                        .or(new QFilter("isdirector", "=", "1"))
                        .or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalEval.getVal() + "%"))
                        .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessEval.getVal() + "%"));
                qFilter.and(f);
                DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity",
                        "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});
                DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity",
                        "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});
                DynamicObject[] membersAndleaders = new DynamicObject[members.length + leaders.length];

                // Only the member helper checks isdirector; a leader's isdirector flag by itself
                // grants nothing in evaluationQFilterLeader.
                QFilter qFilter_eval_member = evaluationQFilterMember(members);
                QFilter qFilter_eval_leader = evaluationQFilterLeader(leaders);
                qFilters.add(qFilter_eval_member.or(qFilter_eval_leader));

            } else {
                // All other forms: the service returns the ids, as strings, of projects the user
                // may access under the form's code. Any id that is not numeric makes
                // Long.parseLong throw NumberFormatException.
                Set<String> bidProIds = projectService.generatorPermissionFilter(userId, getRespBusinessNo(formId));
                List<Long> collect = bidProIds.stream().map(item -> Long.parseLong(item)).collect(Collectors.toList());
                qFilters.add(new QFilter("bidproject.id", "in", collect));
            }
        }
        BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
        // The base-data filter is asked for with formId and orgId, which is -1 when no main org
        // was chosen, and is added only when the helper returns one.
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter(formId, orgId);
        if (qfilter != null) {
            qFilters.add(qfilter);
        }
        // The event's main-org filter is set to null, so the org narrowing for this list comes
        // from the conditions added above.
        e.setMainOrgQFilter(null);

        super.setFilter(e);
    }

    /**
     * 按成员或领导成员条目的权责组装开标过滤条件
     * @param members
     * @param fromEntry
     * @return
     */
    public QFilter openMemberAndLeaderQfilter(DynamicObject[] members, String fromEntry) {
        Map<String, DutyFilter> mainAllQfilterMap = new HashMap<>(16);
        for (DynamicObject member : members) {
            // The project reference is read as text and parsed, so it must hold a numeric id.
            long bidprojectId = Long.parseLong(member.getString("bidproject"));
            boolean isdirector;
            // The director check applies only when fromEntry is "member"; a leader entry with
            // isdirector set is sorted by its codes instead.
            if ("member".equals(fromEntry) && (isdirector = member.getBoolean("isdirector"))) {
                // The director bucket gets no open type or document type, so jointAllFilter gives
                // it only the project-id condition and every bill of those projects passes.
                DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("director", k -> new DutyFilter());
                Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
                bidProjectIdSet.add(bidprojectId);
                continue;
            }
            String respbusiness = member.getString("respbusiness");
            // "06" is the code getRespBusinessNo returns for bid_bidopen. The union bucket accepts
            // bills whose open type is multi or whose document type is business.
            if (respbusiness.contains("06")) {
                DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("union", k -> new DutyFilter());
                dutyFilter.setDocType(BidOpenTypeEnum.BUSSINESS.getValue());
                dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.MULTI.getValue());
                Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
                bidProjectIdSet.add(bidprojectId);
                continue;
            }
            // Example: respbusiness holding only the technical-open code puts project 7 into
            // technicalOpen, which yields "project in {7} and open type in {technical}".
            if (respbusiness.contains(RespBusiness.TechnicalOpen.getVal()) && !respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
                DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("technicalOpen", k -> new DutyFilter());
                dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.TECHNICAL.getValue());
                Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
                bidProjectIdSet.add(bidprojectId);
                continue;
            }
            if (respbusiness.contains(RespBusiness.BusinessOpen.getVal()) && !respbusiness.contains(RespBusiness.TechnicalOpen.getVal())) {
                DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("businessOpen", k -> new DutyFilter());
                dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.BUSSINESS.getValue());
                Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
                bidProjectIdSet.add(bidprojectId);
                continue;
            }
            // Reached only when both open codes are present, since each single-code case above
            // stops at continue.
            if (respbusiness.contains(RespBusiness.TechnicalOpen.getVal())
                    && respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
                DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("both", k -> new DutyFilter());
                dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.BUSSINESS.getValue());
                dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.TECHNICAL.getValue());
                Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
                bidProjectIdSet.add(bidprojectId);
            }
        }
        return jointAllFilter(mainAllQfilterMap);
    }

    /**
     * Turns the bucket map into one OR-ed filter. An empty map returns an in-empty-list condition,
     * so callers never receive null. For each bucket the project-id condition is ANDed with its
     * open-type and document-type conditions, and whichever of those two exist are OR-ed together.
     * Example: union with projects {5} gives "project in {5} and (open type in {multi} or doc type
     * = business)". HashMap order only changes the order of the OR terms.
     */
    public QFilter jointAllFilter(Map<String, DutyFilter> mainAllQfilterMap) {
        if (mainAllQfilterMap.size() == 0) {
            return new QFilter("bidproject.id", "in", new ArrayList<>());
        }
        List<QFilter> qFilterList = new ArrayList<>(16);
        mainAllQfilterMap.forEach((key, value) -> {
            QFilter result;
            Set<Object> bidProjectIdSet = value.getBidProjectIdSet();
            QFilter bidProjectFilter = new QFilter(value.getBidProjectIdFilterName(), "in", bidProjectIdSet);
            Set<String> openTypeSet = value.getOpenTypeSet();
            QFilter opentypeFilter = null;
            // A bucket with no open types and no document type keeps the bare project-id
            // condition.
            if (!openTypeSet.isEmpty()) {
                opentypeFilter = new QFilter(value.getOpenTypeFilterName(), "in", openTypeSet);
            }
            String docType = value.getDocType();
            QFilter docTypeFilter = null;
            if (docType != null) {
                docTypeFilter = new QFilter(value.getDocTypeFilterName(), "=", value.getDocType());
            }
            result = bidProjectFilter;
            if (opentypeFilter != null && docTypeFilter != null) {
                result = bidProjectFilter.and(opentypeFilter.or(docTypeFilter));
            } else if (opentypeFilter != null) {
                result = bidProjectFilter.and(opentypeFilter);
            } else if (docTypeFilter != null) {
                result = bidProjectFilter.and(docTypeFilter);
            }
            qFilterList.add(result);
        });
        QFilter finalFilter = null;
        // The first bucket's condition is the base, and each later one is attached to it with or;
        // the result is not reassigned.
        for (QFilter qFilter : qFilterList) {
            if (finalFilter == null) {
                finalFilter = qFilter;
            } else {
                finalFilter.or(qFilter);
            }
        }
        return finalFilter;
    }

    /**
     * Folds member entries into one evaluation filter. It starts as an in-empty-list condition,
     * the first entry replaces it, and each later entry is OR-ed on. A director gets the whole
     * project. Otherwise the technical and business evaluation codes each limit evaltype, and the
     * BidEvaluation code adds "evaltype is multi or the project's doc type is business". An empty
     * array returns the starting condition.
     */
    public QFilter evaluationQFilterMember(DynamicObject[] members) {

        QFilter qFilter_eval = new QFilter("bidproject.id", "in", new ArrayList<>());
        for (int i = 0; i < members.length; i++) {
            DynamicObject member = members[i];
            // For the first entry, matching checks overwrite each other in sequence, so only the
            // last matching one of the next three is kept.
            if (i == 0) {
                if (member.getBoolean("isdirector")) {
                    qFilter_eval = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject")));
                } else {
                    if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())) {
                        qFilter_eval = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                    }
                    if (member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
                        qFilter_eval = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                    }
                    // With both evaluation codes, this replaces the business-only condition set
                    // just above with a technical-or-business pair.
                    if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal()) && member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
                        qFilter_eval = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                        qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                    }
                    // OR-ed onto whatever the checks above produced. If none matched, it is OR-ed
                    // onto the empty starting condition.
                    if (member.getString("respbusiness").contains(RespBusiness.BidEvaluation.getVal())) {
                        qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.MULTI.getValue()).or(new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue()))));
                    }
                }

            } else {
                // Later entries only add with or, so an entry with both codes contributes its
                // technical and business terms separately, which has the same effect as the pair
                // above.
                if (member.getBoolean("isdirector")) {
                    qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))));
                } else {
                    if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())) {
                        qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue())));
                    }
                    if (member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
                        qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                    }
                    if (member.getString("respbusiness").contains(RespBusiness.BidEvaluation.getVal())) {
                        qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and((new QFilter("evaltype", "=", BidOpenTypeEnum.MULTI.getValue()).or(new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue())))));
                    }
                }
            }
        }


        return qFilter_eval;
    }

    /**
     * Same fold as evaluationQFilterMember, without the director check: every leader is limited by
     * its evaluation codes. A first leader with none of the codes leaves the in-empty-list start
     * in place for the others to OR onto.
     */
    public QFilter evaluationQFilterLeader(DynamicObject[] leaders) {
        QFilter qFilter_eval = new QFilter("bidproject.id", "in", new ArrayList<>());
        for (int i = 0; i < leaders.length; i++) {
            DynamicObject member = leaders[i];
            if (i == 0) {
                if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())) {
                    qFilter_eval = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                }
                if (member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
                    qFilter_eval = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                }
                if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal()) && member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
                    qFilter_eval = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                    qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                }
                if (member.getString("respbusiness").contains(RespBusiness.BidEvaluation.getVal())) {
                    qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.MULTI.getValue()).or(new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue()))));
                }
            } else {
                if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())) {
                    qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue())));
                }
                if (member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
                    qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                }
                if (member.getString("respbusiness").contains(RespBusiness.BidEvaluation.getVal())) {
                    qFilter_eval.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and((new QFilter("evaltype", "=", BidOpenTypeEnum.MULTI.getValue()).or(new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue())))));
                }

            }


        }
        return qFilter_eval;
    }

    /**
     * Folds member entries into one open filter on opentype, in the same way the evaluation member
     * fold works on evaltype, using the BidOpen code for the multi-or-business-doc case. For the
     * first entry the BidOpen check assigns rather than ORs, so it replaces any technical or
     * business condition set above it. setFilter builds its open filter with
     * openMemberAndLeaderQfilter instead.
     */
    public QFilter openQFilterOfMember(DynamicObject[] members) {
        QFilter qFilter_open = new QFilter("bidproject.id", "in", new ArrayList<>());
        for (int i = 0; i < members.length; i++) {
            DynamicObject member = members[i];
            if (i == 0) {
                if (member.getBoolean("isdirector")) {
                    qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject")));
                } else {
                    if (member.getString("respbusiness").contains(RespBusiness.TechnicalOpen.getVal())) {
                        qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                    }
                    if (member.getString("respbusiness").contains(RespBusiness.BusinessOpen.getVal())) {
                        qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                    }
                    if (member.getString("respbusiness").contains(RespBusiness.TechnicalOpen.getVal()) && member.getString("respbusiness").contains(RespBusiness.BusinessOpen.getVal())) {
                        qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                        qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                    }
                    if (member.getString("respbusiness").contains(RespBusiness.BidOpen.getVal())) {
                        qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue()).or(new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                    }
                }

            } else {
                if (member.getBoolean("isdirector")) {
                    qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))));
                } else {
                    if (member.getString("respbusiness").contains(RespBusiness.TechnicalOpen.getVal())) {
                        qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue())));
                    }
                    if (member.getString("respbusiness").contains(RespBusiness.BusinessOpen.getVal())) {
                        qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                    }
                    if (member.getString("respbusiness").contains(RespBusiness.BidOpen.getVal())) {
                        qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and((new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue()).or(new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue())))));
                    }
                }
            }
        }


        return qFilter_open;
    }

    /**
     * Leader counterpart of openQFilterOfMember, with no director check. The first entry's checks
     * overwrite each other in the same order, ending with the BidOpen assignment when that code is
     * present.
     */
    public QFilter openQFilterOfLeader(DynamicObject[] leaders) {
        QFilter qFilter_open = new QFilter("bidproject.id", "in", new ArrayList<>());
        for (int i = 0; i < leaders.length; i++) {
            DynamicObject member = leaders[i];
            if (i == 0) {
                if (member.getString("respbusiness").contains(RespBusiness.TechnicalOpen.getVal())) {
                    qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                }
                if (member.getString("respbusiness").contains(RespBusiness.BusinessOpen.getVal())) {
                    qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                }
                if (member.getString("respbusiness").contains(RespBusiness.TechnicalOpen.getVal()) && member.getString("respbusiness").contains(RespBusiness.BusinessOpen.getVal())) {
                    qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                    qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                }
                if (member.getString("respbusiness").contains(RespBusiness.BidOpen.getVal())) {
                    qFilter_open = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue()).or(new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                }
            } else {
                if (member.getString("respbusiness").contains(RespBusiness.TechnicalOpen.getVal())) {
                    qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue())));
                }
                if (member.getString("respbusiness").contains(RespBusiness.BusinessOpen.getVal())) {
                    qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
                }
                if (member.getString("respbusiness").contains(RespBusiness.BidOpen.getVal())) {
                    qFilter_open.or(new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject"))).and((new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue()).or(new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue())))));
                }
            }


        }
        return qFilter_open;
    }


    /**
     * 获取项目级数据
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Runs only for the project name, project number and project-set fields of the filter
        // panel.
        super.filterContainerBeforeF7Select(args);
        if (("bidproject.name".equals(args.getFieldName()) || "bidproject.billno".equals(args.getFieldName()) || "bidproject.purprojectset".equals(args.getFieldName()))) {
            String formId = this.getPageCache().get(CACHE_FORMID);
            // Null until setFilter has cached a form id for this page; the picker is then left
            // unfiltered.
            if (formId == null) {
                return;
            }
            RequestContext context = RequestContext.get();
            String userId = context.getUserId();
            IBidProjectService projectService = new BidProjectServiceImpl();
            // Uses the same service call and code mapping as setFilter's default branch, even for
            // the open and evaluation forms, and does so regardless of the administrator role.
            Set<String> bidProIds = projectService.generatorPermissionFilter(userId, getRespBusinessNo(formId));
            String entityName = FormTypeConstants.getFormConstant("project", this.getClass());
            BusinessDataServiceHelper.load(entityName, "id,org,entrustmentorgunit", new QFilter[]{new QFilter("id", "in", bidProIds)});
            // Orgs where the user holds the given permission item on formId; project candidates
            // must belong to one of these orgs, either directly or as entrusted org unit.
            List<Long> orgIds = PermissionServiceHelper.getAllPermissionOrgs(Long.valueOf(userId), formId, "47150e89000000ac");
            args.getQfilters().add(new QFilter("org", "in", orgIds).or(new QFilter("entrustmentorgunit", "in", orgIds)));
            // Both conditions are added, so a picker row must pass the org condition and be one of
            // the permitted projects.
            args.getQfilters().add(new QFilter("id", "in", bidProIds));
        }
    }


}
