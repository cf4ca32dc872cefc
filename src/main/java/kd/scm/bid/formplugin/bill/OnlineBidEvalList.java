/*
 * Controls which online bid evaluation bills a user sees in the list, fills in a round label on
 * each displayed row, and checks toolbar actions before they run. In the normal list, setFilter
 * turns an org-name filter into a condition on the project's org or entrusting org, adds a
 * base-data filter, adds a personal visibility filter for users without the admin role, and hides
 * invalid bills. In history mode, set by the "checkhistory" custom parameter, it shows only the
 * invalid bills of one project and one evaluator. beforeItemClick and beforeDoOperation require
 * exactly one selected row and a valid bill status, and they block the action while rebid work is
 * unfinished. A submit with zero scores asks for confirmation, and confirmCallBack then re-invokes
 * submit with an "afterconfirm" option so the score check is not repeated. afterDoOperation opens
 * the clarification list or the history list, or marks the parent view for exit.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 *	在线评标列表
 */
public class OnlineBidEvalList extends AbstractListPlugin {
	
	/**
	 * Operation key that afterDoOperation matches in order to open the question-clarification list
	 * for the selected bill's project.
	 */
	private static String QUESTIONCLARIFYLIST = "questionclarifylist";
	
	/**
	 * Builds the ListShowParameter for the clarification list from the app id, the project id and
	 * the evaluation type.
	 */
	protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();
	
	/**
	 * Loads evaluation bills by id and lists their score details; beforeItemClick, the hyperlink
	 * handler and the score validation all use it.
	 */
	protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

	/**
	 * Takes the third dot-separated segment of the runtime class's package. For
	 * "kd.scm.bid.formplugin.bill" this gives "bid". The result prefixes entity names such as
	 * "<appId>_onlinebideval" and selects the history form. A subclass in another package gets its
	 * own segment, because getClass() returns the runtime class.
	 */
	private String getAppId() {
		String appName = getClass().getPackage().getName();
		// kd.scm.bid...
		appName = appName.split("\\.")[2];
		return appName;
	}

	/**
	 * setFilter compares this role id with the current user's roles, and a holder of the role
	 * skips the personal visibility filter. The method is public and non-final, so a subclass can
	 * return another id.
	 */
	public String getBidAdminRoleID() {
		return "/FFXFSRKI73+";
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// The system parameter "enable", read at the root org, decides whether the history toolbar
		// item is visible.
		boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID,
				"enable");
		if (!enable){
			this.getView().setVisible(false, "checkhistory");
		}
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bidCenter = (String) parameter.getCustomParam("BidCenter");
		// enable is reused here. It is true only when the list was opened with a non-empty
		// "BidCenter" custom parameter.
		enable = StringUtils.isNotEmpty(bidCenter);
		if (enable) {
			// When opened from the bid center, org-name columns are dropped from both the common
			// and the scheme filter panels. Columns on other fields are kept.
			List<FilterColumn> CommonFilter = args.getCommonFilterColumns();
			for (int i = 0; i < CommonFilter.size(); i++) {
				if ("org.name".equals(CommonFilter.get(i).getFieldName())) {
					CommonFilter.remove(i);
				}
			}
			List<FilterColumn> SchemeFilterColumn = args.getSchemeFilterColumns();
			for (int i = 0; i < SchemeFilterColumn.size(); i++) {
				if ("org.name".equals(SchemeFilterColumn.get(i).getFieldName())) {
					SchemeFilterColumn.remove(i);
				}
			}
		}
	}

	/**
	 * 在线评标列表查询，为评标轮次为空的记录补充轮次显示
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The default provider is wrapped so that each page from getData is post-processed in
		// memory. Round labels are set on the returned rows, and nothing here saves them.
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ListDataProvider() {
			@Override
            public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection evalutions = super.getData(start, limit);
				evalutions.stream().forEach((item) ->{
					// Only rows with a blank round label are filled; a non-blank label is shown as
					// it is.
					String listrounds = item.getString("listrounds");
					if (StringUtils.isBlank(listrounds)){
						Object pkValue = item.getPkValue();
						// The full bill is loaded for each blank row to read its project and
						// evaluation type, so there is one load per such row.
						DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(pkValue, OnlineBidEvalList.this.getAppId() + "_onlinebideval");
						String format = "";
						String billstatus = item.getString("billstatus");
						// An invalid bill ("XX") gets back its own blank value, so its label stays
						// empty and it does not count as a round.
						if (StringUtils.equals(billstatus, "XX")){
							// 无效评标的评标轮次不累计
							format = item.getString("listrounds");
						}else{
							QFilter pFilter = new QFilter("bidproject","=",bidevaluation.getDynamicObject("bidproject").getPkValue());
							QFilter eFilter = new QFilter("evaltype","=",bidevaluation.getString("evaltype"));
							QFilter sFilter = new QFilter("billstatus","=","XX");
							// Counts the invalid bills of the same project and evaluation type;
							// the round number is that count plus one.
							DynamicObject[] ids = BusinessDataServiceHelper.load(OnlineBidEvalList.this.getAppId() + "_onlinebideval", "id", new QFilter[] {pFilter, eFilter, sFilter});
							int rounds = 1;
							if (ids != null && ids.length > 0){
								rounds += ids.length;
							}
							// Example: two invalid bills exist, so rounds is 3.
							// InvalidBillUtil.toChinese turns "3" into a Chinese numeral, which
							// fills the localized "round %s" template.
							format = String.format(ResManager.loadKDString("第%s轮评标", "InvalidBillUtil_44", "scm-bid-formplugin", new Object[0]), InvalidBillUtil.toChinese(rounds + ""));
						}
						item.set("listrounds", format);
					}
				});
				return evalutions;
			}
		});
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// 本组织(当前管理)权限过滤,必须在super.setFilter(e);前过滤
		// 主数据过滤：系统管理员有全部数据权限，其他人没有全部权限

		List<QFilter> qFilters = e.getQFilters();
		// An empty "checkhistory" parameter means the normal list. A non-empty one means the
		// history list opened by afterDoOperation's checkhistory branch.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String checkhistory = (String) parameter.getCustomParam("checkhistory");
		if (StringUtils.isEmpty(checkhistory)) {
			QFilter filter4Org = null;
			boolean isOrg = false;
			if (qFilters != null) {
				// A user-entered filter on org.name is taken out and replaced. The org ids whose
				// name matches with the same operator and value are found, then matched against
				// the project's org or its entrusting org. Example: name like "%East%" finds ids
				// {1, 2}, giving bidproject.org in {1, 2} or bidproject.entrustmentorgunit in {1,
				// 2}.
				Optional<QFilter> of = qFilters.stream()
						.filter(filter -> "org.name".equals(filter.getProperty()))
						.findFirst();
				if (of.isPresent()) {
					isOrg = true;
					QFilter f = of.get();
					qFilters.remove(f);
					DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org",
							"id",
							new QFilter[] { new QFilter("name", f.getCP(), f.getValue()) } );
					Set<?> orgIds = (Set<?>) orgs.stream()
							.map(org -> org.get("id"))
							.collect(Collectors.toSet());
					QFilter q1 = new QFilter("bidproject.org", "in", orgIds);
					QFilter q2 = new QFilter("bidproject.entrustmentorgunit", "in", orgIds);
					filter4Org = q1.or(q2);
				}
			}
			// 主数据过滤：系统管理员有全部数据权限，其他人没有全部权限
			long orgId = -1;
			// The selected main orgs are used only when no org-name filter was found. The first id
			// becomes orgId for the base-data filter. Otherwise orgId stays -1.
			List<Long> orgIds = ((ListView) getView()).getSelectedMainOrgIds();
			// 用的是项目上的组织，所以这里用项目组织过滤
			if (orgIds != null && orgIds.size() != 0 && !isOrg) {
				orgId = orgIds.get(0);
				filter4Org = new QFilter("bidproject.org",
						"in",
						orgIds).or(new QFilter("bidproject.entrustmentorgunit",
								"in",
								orgIds));
			}
			if (filter4Org != null && qFilters != null) {
				qFilters.add(filter4Org);
			}

	
			// The base-data filter is built from the bill form id and orgId; a null result adds
			// nothing.
			BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
			String formId = ((BillList) e.getSource()).getBillFormId();
			QFilter qfilter = baseDataServiceHelper.getBaseDataFilter(formId, orgId);
			if (qfilter != null && qFilters != null) {
				qFilters.add(qfilter);
			}

			// The main-org filter is cleared before any return path, including the bid-center
			// early return, so the project-based org conditions above take its place.
			e.setMainOrgQFilter(null);

			// 招标中心链接过来的不需要权限过滤
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String customParam = (String) formShowParameter.getCustomParam("BidCenter");
			// Lists opened from the bid center return here. They skip both the personal visibility
			// filter and the invalid-status filter.
			if (StringUtils.isNotEmpty(customParam)) {
				super.setFilter(e);
				return;
			}
			// 当前用户是管理员，则显示所有数据，否则需要根据权限控制，管理员和及默认数据不需要
			RequestContext context = RequestContext.get();
			String userId = context.getUserId();
			// The user id string from the request context is parsed to Long to look up the user's
			// roles.
			Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));  
			// A user without the admin role sees only rows where they are the evaluator's expert,
			// or-ed with the condition built from their project member and leader entries when
			// that condition is not null.
			if (!roles.contains(this.getBidAdminRoleID()) && qFilters != null) {
				QFilter qFilter = getProficientFilter();
				QFilter directorOrAppraiserFilter = getDirectorOrAppraiserFilter(orgId);

				if (directorOrAppraiserFilter != null) {
					qFilter.or(directorOrAppraiserFilter);
				}
				qFilters.add(qFilter);
			}

	
			// The normal list hides invalid bills; they are reachable only through the history
			// list.
			QFilter qFilter = new QFilter("billstatus",
					"!=",
					BillStatusEnum.INVALIDXX.getVal());
			if (qFilters != null) {
				qFilters.add(qFilter);
			}
		}else{
			// These parameters come from afterDoOperation's checkhistory branch. bidProjectId is
			// parsed through toString, so it must be present.
			Object bidProjectId = parameter.getCustomParam("bidProjectId");
			Object bidevaluator = parameter.getCustomParam("bidevaluator");
			DynamicObject bidProject = QueryServiceHelper.queryOne("bid_project","bidopentype",
					new QFilter[] { new QFilter("id", "=",bidProjectId) });
			//评标类型
			Object evalType = parameter.getCustomParam("evalType");
			// Shows invalid bills of the given project and evaluator whose source status is not
			// "not started".
			QFilter qFilter = new QFilter("bidproject","=",Long.parseLong(bidProjectId.toString()))
					.and("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())
					.and("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal())
					.and("bidevaluator", "=", bidevaluator);
			// Only projects that are not union-open also require the evaluation type to match. A
			// union-open project shows invalid bills of every evaluation type.
			if(!"UNIONOPEN".equals(bidProject.getString("bidopentype"))){
				qFilter.and("evaltype", "=", evalType);
			}
			qFilters.add(qFilter);
		}
		// Cleared in both branches just before the framework applies the remaining filters.
		e.setMainOrgQFilter(null);
		super.setFilter(e);
	}

	/**
	 * 当前用户作为评标专家的过滤条件
	 */
	private QFilter getProficientFilter() {
		RequestContext requestContext = RequestContext.get();
		Long userId = Long.valueOf(requestContext.getUserId());
		// Matches bills whose evaluator's expert-name id equals the current user's id.
		QFilter filter = new QFilter("bidevaluator.proficientname.id", "=", userId);

		return filter;
	}
	
	/**
	 * 项目负责人、评标组长
	 */
	private QFilter getDirectorOrAppraiserFilter(long orgId) {
		RequestContext requestContext = RequestContext.get();
		Long userId = Long.valueOf(requestContext.getUserId());
		// Selects entries of the current user that either mark them as director or carry one of
		// the listed respbusiness codes, matched by substring.
		QFilter qFilter = new QFilter("user", "=", userId);
		QFilter f = new QFilter("respbusiness", "like", "%07%").or(new QFilter("isdirector", "=", "1"))
		.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalEval.getVal() + "%")).
		or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessEval.getVal() + "%"));
		qFilter.and(f);
		// The same user and role filter is applied to both the member entry entity and the leader
		// entry entity.
		DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity", "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});
		DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity", "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});
		//查询评标人参与的项目
		QFilter qFilter_eval_member = evaluationQFilterMember(members);
		QFilter qFilter_eval_leader = evaluationQFilterLeader(leaders);
		//将所有筛选组合起来
		if(qFilter_eval_member == null){
			return qFilter_eval_leader;
		}else {
			return qFilter_eval_member.or(qFilter_eval_leader);
		}
	}

	/**
	 * 组建内筛选项目 Qfilter
	 *
	 * @param members:组建信息
	 */
	public QFilter evaluationQFilterMember(DynamicObject[] members){
		// Builds an OR of per-project conditions. The first entry creates the filter and later
		// entries are or-ed onto it. If the first entry produced no condition, qFilter_eval stays
		// null, every later entry is skipped, and the method returns null.
		QFilter qFilter_eval = null ;
		for(int i=0;i<members.length;i++){
			DynamicObject member = members[i];
			// bidproject is read as a string, and an empty value becomes 0L.
			long bidProjectId = !StringUtils.isEmpty(member.getString("bidproject"))?Long.parseLong(member.getString("bidproject")):0L;
			if (i==0) {
				//如果明细第一个是组长
				if(member.getBoolean("isdirector")){
					qFilter_eval =  new QFilter("bidproject.id", "=", bidProjectId);
				}else {
					//第一个明细项不是组长走这边
					if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())) {
						qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
					}
					if (member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
						qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
					}
					if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())
							&& member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
						qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
						qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
					}
					if (member.getString("respbusiness").contains(RespBusiness.BidEvaluation.getVal())) {
						qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId);
					}
				}
				// Skips the later-entry handling below, which or-s onto the filter instead of
				// creating it.
				continue;
			}
			// Example: entries [project 10 with the technical code, project 11 as director] give
			// (project 10 and evaltype technical) or project 11.
			if(member.getBoolean("isdirector")){
				//如果项目角色为评标组长，筛选整个项目
				if(qFilter_eval!=null) {
					qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId));
					continue;
				}
			}else {
				if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())) {
					if(qFilter_eval!=null){
						qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue())));
					}
				}
				if (member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
					if(qFilter_eval!=null){
						qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
					}
				}
				if (member.getString("respbusiness").contains(RespBusiness.BidEvaluation.getVal())) {
					if(qFilter_eval!=null){
					qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId));
					}
				}
			}
		}
		return qFilter_eval;
	}

	/**
	 * 组建内筛选项目 Qfilter
	 *
	 * @param leaders:组建信息
	 */
	public QFilter evaluationQFilterLeader(DynamicObject[] leaders){
		// Works like evaluationQFilterMember, except that a director entry at any position adds
		// the whole project and can create the filter when none exists yet.
		QFilter qFilter_eval = null ;
		for(int i=0;i<leaders.length;i++){
			DynamicObject member = leaders[i];
			long bidProjectId = !StringUtils.isEmpty(member.getString("bidproject"))?Long.parseLong(member.getString("bidproject")):0L;
			if (member.getBoolean("isdirector")) {
				//如果项目角色为评标组长，筛选整个项目
				qFilter_eval = qFilter_eval == null ? new QFilter("bidproject.id", "=", bidProjectId) : qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId));
				continue;
			}
			// Reached only by a non-director first entry; its assignments replace one another in
			// the same order as in the member method.
			if (i==0) {
				if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())) {
					qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
				}
				if (member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
					qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
				}
				if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())
						&& member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
					qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
					qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
				}
				if (member.getString("respbusiness").contains(RespBusiness.BidEvaluation.getVal())) {
					qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId);
				}
			}else {
						// Later non-director entries only extend an existing filter. Example:
						// [director of project 5, technical on project 6] gives project 5 or
						// (project 6 and evaltype technical).
						if (member.getString("respbusiness").contains(RespBusiness.TechnicalEval.getVal())) {
							if(qFilter_eval!=null){
								qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue())));
							}
						}
						if (member.getString("respbusiness").contains(RespBusiness.BusinessEval.getVal())) {
							if(qFilter_eval!=null){
								qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
							}
						}
						if (member.getString("respbusiness").contains(RespBusiness.BidEvaluation.getVal())) {
							if(qFilter_eval!=null){
								qFilter_eval.or(new QFilter("bidproject.id", "=", bidProjectId));
							}
						}
					}
			}
			return qFilter_eval;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		IFormView view = getView();
		// The selection is read from the "billlistap" list control for both toolbar items.
		BillList onlineBidEvalList = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = onlineBidEvalList.getSelectedRows();
		// Modify needs exactly one selected row, a bill that is either not started or saved, and
		// no unfinished business documents for its project and evaluation type.
		if ("tblmodify".equals(key)) {
			if (selectedRows.size() == 0) {
				view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OnlineBidEvalList_0", "scm-bid-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else if (selectedRows.size() > 1) {
				view.showTipNotification(ResManager.loadKDString("不允许同时编制多条数据。", "OnlineBidEvalList_1", "scm-bid-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListSelectedRow selectedRow = selectedRows.get(0);
			Long onlineBidEvalId = (Long)selectedRow.getPrimaryKeyValue();
			DynamicObject onlineBidEval = onlineBidEvalService.getOnlineBidEval(onlineBidEvalId);
			String billstatus = onlineBidEval.getString("billstatus");
			DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
			if (!BillStatusEnum.DISBEGIN.getVal().equals(billstatus) && !BillStatusEnum.SAVE.getVal().equals(billstatus)) {
				view.showTipNotification(String.format(ResManager.loadKDString("%1$s：只能编制未开始和暂存状态的数据。", "OnlineBidEvalList_2", "scm-bid-formplugin", new Object[0]), bidProject.getString("billno")));
				evt.setCancel(true);
				return;
			}
			String evaltype = onlineBidEval.getString("evaltype");
			// A true result means unfinished business documents exist, and the click is cancelled.
			boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkBackBidFinished(bidProject.getPkValue(), evaltype);
			if(exsitBackBid){
				view.showTipNotification(
						ResManager.loadKDString("存在未办理完成的业务单据，请处理完后再进行在线评标。", "OnlineBidEvalList_12", "scm-bid-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		} 

		else if (("tblsubmit").equals(key)) {
			if (selectedRows.size() == 0) {
				view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OnlineBidEvalList_0", "scm-bid-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else if (selectedRows.size() > 1) {
				view.showTipNotification(ResManager.loadKDString("不支持批量提交评标数据。", "OnlineBidEvalList_3", "scm-bid-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else {
				ListSelectedRow selectedRow = selectedRows.get(0);
				Long onlineBidEvalId = (Long)selectedRow.getPrimaryKeyValue();
				DynamicObject onlineBidEval = onlineBidEvalService.getOnlineBidEval(onlineBidEvalId);
				String billstatus = onlineBidEval.getString("billstatus");
				DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
				
				if (!BillStatusEnum.SAVE.getVal().equals(billstatus)&&!BillStatusEnum.DISBEGIN.getVal().equals(billstatus)) {
					view.showTipNotification(String.format(ResManager.loadKDString("%1$s：只有未开始或者暂存的数据才允许提交。", "OnlineBidEvalList_4", "scm-bid-formplugin", new Object[0]), bidProject.getString("billno")));
					evt.setCancel(true);
					return;
				}
			}
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args); 
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		ReBackBidUtil reBackBidUtil = new ReBackBidUtil(getAppId());
		// judgeOp decides which operation keys need the rebid check. Only the first selected row
		// is checked.
		if (reBackBidUtil.judgeOp(operateKey)) {
			ListSelectedRowCollection listSelectedRows = getSelectedRows();
			if (CollectionUtils.isEmpty(listSelectedRows)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选着数据，在进行操作！", "BidEvaluationEdit_18", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			ListSelectedRow selectedRow = listSelectedRows.get(0);
			Long bidEvaluationId = (Long) selectedRow.getPrimaryKeyValue();
			DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle(bidEvaluationId,
					FormTypeConstants.getFormConstant("onlinebideval", this.getClass()));
			DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
			// A true result from checkEvalutionOp for this operation and project cancels the
			// operation.
			boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkEvalutionOp(operateKey,
					bidProject.getPkValue());
			if (exsitBackBid) {
				this.getView().showTipNotification(
						ResManager.loadKDString("存在未完成的重新回标单，不允许操作。", "BidEvaluationEdit_17", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		if ("submit".equals(operateKey)) {
			FormOperate operate = (FormOperate) args.getSource();
			RefObject<String> afterConfirm = new RefObject<>();
			// Only the presence of "afterconfirm" is tested. The first submit has no such option,
			// so the score check runs, while the re-invoked submit from confirmCallBack carries it
			// and skips the check.
			boolean tryGetVariableValue = operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm);
			if (!tryGetVariableValue) {
				// On false, the validation has already shown either a tip or a confirmation
				// dialog, so the operation is cancelled here.
				boolean canSubmit = validateOnlineBidEvalScoreData();
					if (!canSubmit) {
						args.setCancel(true);
					}
			}

		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		
		OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
		//操作失败不进行后续操作
		if (opResult != null && !opResult.isSuccess()) {
			return;
		}
		
		String operateKey = formOperate.getOperateKey();
		
		if (QUESTIONCLARIFYLIST.equals(operateKey)) {
			//询标质疑分录数据查询
			ListSelectedRow currentSelectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
			DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(currentSelectedRow.getPrimaryKeyValue(), "bid_onlinebideval");
			DynamicObject bidProject = bidevaluation.getDynamicObject("bidproject");
			String evaltype;
			String bidopentype = bidProject.getString("bidopentype");
			// A union-open project uses its own doctype as the evaluation type for the
			// clarification list; other projects use the bill's evaltype.
			if(BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)){
				String doctype = bidProject.getString("doctype");
				evaltype = doctype;
			}else{
				evaltype = bidevaluation.getString("evaltype");
			}
			ListShowParameter listShowParameter = questionClarifyUtil.getOnlineBidEvalQCList(getAppId(),bidProject.getPkValue(), evaltype);
			this.getView().showForm(listShowParameter);
		}
		//招标中心链接过来的单据 须退出时直接返回到招标中心
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String customParam = (String) formShowParameter.getCustomParam("BidCenter");
		// Closing a list opened from the bid center sets "exitmark" on the parent's model, and
		// sendFormAction pushes that change to the parent view.
		if (StringUtils.isNotEmpty(customParam) && "close".equals(operateKey)) {
			IFormView parentView = this.getView().getParentView();
			parentView.getModel().setValue("exitmark", true);
			this.getView().sendFormAction(parentView);
		}

		if(StringUtils.equals("checkhistory",operateKey)) {
			// 历史记录查询
			ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
			Object openKeyValue = sr.getPrimaryKeyValue();
			DynamicObject onlineBidEval = BusinessDataServiceHelper.loadSingle(openKeyValue,
					FormTypeConstants.getFormConstant("onlinebideval", this.getClass()));
			Object bidProjectId = onlineBidEval.getDynamicObject("bidproject").getPkValue();
			// Looks for invalid bills of the same project and evaluator whose source status is not
			// "not started", the same rule setFilter's history branch applies.
			DynamicObject[] openColl = BusinessDataServiceHelper.load(
					FormTypeConstants.getFormConstant("onlinebideval", this.getClass()), "id",
					new QFilter[] { new QFilter("bidproject.id", "=", bidProjectId),
							new QFilter("bidevaluator", "=", onlineBidEval.getDynamicObject("bidevaluator").getPkValue()),
							new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal()),
							new QFilter("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal()) });
			if (openColl != null && openColl.length > 0) {
				ListShowParameter listShowParameter = new ListShowParameter();
				// These custom parameters are read back by setFilter's history branch. The
				// non-empty "checkhistory" value is what switches it into history mode.
				listShowParameter.setCustomParam("bidProjectId",bidProjectId);
				listShowParameter.setCustomParam("bidevaluator",onlineBidEval.getDynamicObject("bidevaluator").getPkValue());
				listShowParameter.setCustomParam("evalType",onlineBidEval.getString("evaltype"));
				listShowParameter.setCustomParam("checkhistory","checkhistory");
	        	listShowParameter.setMultiSelect(false);
	            listShowParameter.setHasRight(true);
	            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	            String appId = getAppId();
	            // App "bid" opens the "onlinebideval_history" form constant, and any other app
	            // opens "onlinebideval_histor".
	            if (appId.equals("bid")) {
	            	listShowParameter.setBillFormId(
							FormTypeConstants.getFormConstant("onlinebideval_history", this.getClass()));
				} else {
					listShowParameter.setBillFormId(
							FormTypeConstants.getFormConstant("onlinebideval_histor", this.getClass()));
				}
            	this.getView().showForm(listShowParameter);
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("暂无历史在线评标记录", "OnlineBidEvalList_9", "scm-bid-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 校验在线评标的得分
	 *
	 * @return boolean
	 */
	private boolean validateOnlineBidEvalScoreData() {

		// Takes the first selected row; for toolbar submits, beforeItemClick has already required
		// exactly one row.
		BillList dataList = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = dataList.getSelectedRows();
		ListSelectedRow selectedRow = selectedRows.get(0);

		Long onlinebidevalId = (Long)selectedRow.getPrimaryKeyValue();
		String selectFields = "id, score";
		DynamicObjectCollection onlineScoreDetailColl = this.onlineBidEvalService.listOnlineScoreDetails(onlinebidevalId, selectFields, getAppId());
		// 判断投标单位是否存在
		if (onlineScoreDetailColl == null || onlineScoreDetailColl.size() <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("“供应商信息”为空。", "OnlineBidEvalList_11", "scm-bid-formplugin", new Object[0]));
			return false;
		}

		for (int i = 0; i < onlineScoreDetailColl.size(); i++) {
			DynamicObject onlineScoreDetail = onlineScoreDetailColl.get(i);
			BigDecimal score = onlineScoreDetail.getBigDecimal("score");
			// compareTo >= 0 catches zero and negative scores as well as null. The loop stops at
			// the first such row. Example: scores 80, 0, 75 stop at the second row, show the
			// OK/Cancel dialog with callback id "submit", and return false.
			if (score == null || BigDecimal.ZERO.compareTo(score) >= 0) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
				this.getView().showConfirm(ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "OnlineBidEvalList_10", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
				return false;
			}
		}

		return true;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a confirmed dialog with callback id "submit" continues; on any other result the
		// cancelled submit stays cancelled.
		if (StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			OperateOption operateOption = OperateOption.create();
			// The option makes beforeDoOperation skip the score check on this second submit, so
			// the dialog does not appear again.
			operateOption.setVariableValue("afterconfirm", "true");
			this.getView().invokeOperation("submit", operateOption);
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		// Only the project-name link is checked. It is cancelled under the same
		// unfinished-business-document rule as the modify button.
		if ("bidproject.name".equals(fieldName)) {
			ListSelectedRow selectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
			Long onlineBidEvalId = (Long)selectedRow.getPrimaryKeyValue();
			DynamicObject onlineBidEval = onlineBidEvalService.getOnlineBidEval(onlineBidEvalId);
			DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
			String evaltype = onlineBidEval.getString("evaltype");
			boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkBackBidFinished(bidProject.getPkValue(), evaltype);
			if (exsitBackBid) {
				this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的业务单据，请处理完后再进行在线评标。", "OnlineBidEvalList_12", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}
	
}
