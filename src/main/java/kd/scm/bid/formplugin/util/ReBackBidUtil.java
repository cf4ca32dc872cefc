/*
 * Decides whether a bid project may go through a re-bid ("重新回标") and opens the re-bid bill or its
 * list when it may. Every entity id is built by prefixing the configured appId, so appId must be
 * set before any query method runs. openReBackBidEdit chains the checks in order: the bid open
 * must be confirmed, the decision stage must not have started, checkOtherBidProcessFinished must
 * find no pending process bill, and no unaudited re-bid may already exist. Pending bills are found
 * by getProcessBillstatus, whose returned status getWarnTips turns into a localized tip. The
 * public exceptStatus array and the static ALLOW_OP set are shared by all callers.
 */
package kd.scm.bid.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BidReBackBidEnum;

/**
 * 重新回标检查工具类
 *
 */
public class ReBackBidUtil {

	/**
	 * 应用标识
	 */
	private String appId;

	/**
	 * Statuses excluded from nearly every query in this class; because the array is public and
	 * mutable, changing an element changes every filter built from it.
	 */
	public String[] exceptStatus = {"X", "XX"};

	public ReBackBidUtil() {
	}

	/**
	 * Sets the application prefix used by getBillName and the direct entity-id concatenations,
	 * e.g. an appId of "bid" turns "_rebackbid" into "bid_rebackbid".
	 */
	public ReBackBidUtil(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * 判断定标是否已开始
	 *
	 * @param bidProjectId 招标立项id
	 * @return
	 */
	public boolean checkDecisionStart(Object bidProjectId) {
		// Looks up a decision bill for the project, ignoring those whose status is in
		// exceptStatus.
		DynamicObject decison = QueryServiceHelper.queryOne(
				getBillName("_decision"), "billstatus", new QFilter[]{
						new QFilter("bidproject", QCP.equals, bidProjectId),
						new QFilter("billstatus", QCP.not_in, exceptStatus)
				});
		// With no decision bill the decision stage counts as not started.
		if (decison == null) {
			return false;
		}
		String billstatus = decison.getString("billstatus");
		// A found decision counts as started unless its status is "D".
		return !"D".equals(billstatus);

	}

	/**
	 * 检查招标立项下其它业务流程是否已完成
	 *
	 * @param bidProjectId
	 * @return
	 */
	public String checkOtherBidProcessFinished(Object bidProjectId) {
		// Each group of checks below returns the first warning found, so the order of the blocks
		// sets which pending bill the user is told about.
		List<QFilter> qFilters = getCommonFilters(bidProjectId);
		String warnTips = null;

		//供应商邀标函
		String supplierBillName = getBillName("_supplierinvitation");
		// Invitation, document-edit and publish bills get extra filters from getFiltesByBillName;
		// the later checks use the common filters as they are.
		warnTips = getWarnTips(
				"_supplierinvitation",
				getProcessBillstatus(supplierBillName, getFiltesByBillName(qFilters, supplierBillName)));
		if (warnTips != null) {
			return warnTips;
		}

		//招标文件编辑
		String bidDocumentEditStr = getBillName("_biddocument_edit");
		warnTips = getWarnTips(
				"_biddocument_edit",
				getProcessBillstatus(bidDocumentEditStr, getFiltesByBillName(qFilters, bidDocumentEditStr)));
		if (warnTips != null) {
			return warnTips;
		}

		//招标公告
		String bidPublishStr = getBillName("_bidpublish");
		warnTips = getWarnTips("_bidpublish",
				getProcessBillstatus(bidPublishStr, getFiltesByBillName(qFilters, bidPublishStr)));
		if (warnTips != null) {
			return warnTips;
		}

		//无效供应商
		warnTips = getWarnTips(
				"_supplierinvalid",
				getProcessBillstatus(getBillName("_supplierinvalid"), qFilters));
		if (warnTips != null) {
			return warnTips;
		}

		//网上开评标
		warnTips = getWarnTips(
				"_onlinebideval",
				getProcessBillstatus(getBillName("_onlinebideval"), qFilters));
		if (warnTips != null) {
			return warnTips;
		}

		//评标报告
		warnTips = getWarnTips(
				"_bidevaluation",
				getProcessBillstatus(getBillName("_bidevaluation"), qFilters));
		if (warnTips != null) {
			return warnTips;
		}

		//多轮报价澄清
		warnTips = getWarnTips(
				"_multiquestclarify",
				getProcessBillstatus(getBillName("_multiquestclarify"), qFilters));
		if (warnTips != null) {
			return warnTips;
		}
		// Multi-round clarification bills also block when published-state is anything other than
		// "S", even if their bill status passed the check above.
		DynamicObjectCollection bills = QueryServiceHelper.query(getBillName("_multiquestclarify"),"publicstatis", qFilters.toArray(new QFilter[0]));
		if (bills.size() > 0){
			for (DynamicObject bill : bills) {
				String publicstatis = bill.getString("publicstatis");
				if (!"S".equals(publicstatis)){
					final StringBuilder sb = new StringBuilder();
					sb.append(this.getEntityNameMap().get("_multiquestclarify"));
					sb.append('\n');
					sb.append(ResManager.loadKDString("状态为：未发布", "ReBackBidUtil_2", "scm-bid-formplugin"));
					return sb.toString();
				}
			}
		}

		//问题澄清
		warnTips = getWarnTips(
				"_questionclarify",
				getProcessBillstatus(getBillName("_questionclarify"), qFilters));
		if (warnTips != null) {
			return warnTips;
		}

		//商务洽谈
		warnTips = getWarnTips("_bustalk", getProcessBillstatus(getBillName("_bustalk"), qFilters));
		if (warnTips != null) {
			return warnTips;
		}

		//专家抽取单
		DynamicObjectCollection proficientExtracts = QueryServiceHelper.query(getBillName("_proficient_extract"), "id", new QFilter[] {
				new QFilter("bidprojectname", QCP.equals, bidProjectId),
				new QFilter("billstatus", QCP.not_in, new String[] {"X","XX"})});
		// Expert extraction bills of the project filter on "bidprojectname" rather than
		// "bidproject".
		if (proficientExtracts != null && proficientExtracts.size() > 0){
			List<Long> ids = proficientExtracts.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
			if (ids.size() > 0){
				// 专家抽取单下是否存在发布状态为10的评标邀请函
				boolean exists = QueryServiceHelper.exists(getBillName("_bidassinvitesum"), new QFilter[]{
						new QFilter("publishstatus", QCP.equals, "10"),
						new QFilter("billstatus", QCP.not_in, new String[]{"X","XX"}),
						new QFilter("linkexpertextract", QCP.in, ids)});
				// An invite summary linked to any of these extractions with publishstatus "10"
				// blocks with the "not published" tip.
				if (exists){
					StringBuilder sb = new StringBuilder();
					sb.append(ResManager.loadKDString("评标邀请函", "ReBackBidUtil_12", "scm-bid-formplugin"));
					sb.append('\n');
					sb.append(ResManager.loadKDString("状态为：未发布", "ReBackBidUtil_2", "scm-bid-formplugin"));
					return sb.toString();
				}
			}
		}

		//商务谈判邀约函
		qFilters.clear();
		qFilters.add(new QFilter("status", QCP.not_in, exceptStatus));
		qFilters.add(new QFilter("bidproject", QCP.equals, bidProjectId));
		warnTips = getWarnTips(
				"_negotiate_invite",
				getProcessBillstatus(getBillName("_negotiate_invite"), qFilters));
		if (warnTips != null) {
			return warnTips;
		}
		DynamicObjectCollection bills1 = QueryServiceHelper.query(getBillName("_negotiate_invite"),"publishstatus", qFilters.toArray(new QFilter[0]));
		if (bills1.size() > 0){
			for (DynamicObject bill : bills1) {
				String publicstatis = bill.getString("publishstatus");
				// Any invitation-to-negotiate whose publishstatus is not "1" counts as unpublished
				// and blocks.
				if (!"1".equals(publicstatis)){
					final StringBuilder sb = new StringBuilder();
					sb.append(this.getEntityNameMap().get("_negotiate_invite"));
					sb.append('\n');
					sb.append(ResManager.loadKDString("状态为：未发布", "ReBackBidUtil_2", "scm-bid-formplugin"));
					return sb.toString();
				}
			}
		}
		// 约标函
		qFilters.clear();
		// Appointment letters link to the project through the "name" field.
		qFilters.add(new QFilter("name", QCP.equals, bidProjectId));
		qFilters.add(new QFilter("billstatus", QCP.not_in, exceptStatus));
		warnTips = getWarnTips("_bidassinvite",
				getProcessBillstatus(getBillName("_bidassinvite"), qFilters));
		if (warnTips != null) {
			return warnTips;
		}


		// 询标函
		qFilters.clear();
		qFilters.add(new QFilter("bidproject", QCP.equals, bidProjectId));
		String entityName = "_query_letters";

		// Under the "rebm" app a different query-letter entity is checked, but the tip still uses
		// the "_query_letters" label.
		if ("rebm".equals(appId)) {
			entityName = "_query_letters_inh";
		}
		warnTips = getWarnTips(
				"_query_letters",
				getProcessBillstatus(getBillName(entityName), qFilters));
		if (warnTips != null) {
			return warnTips;
		}

		// null means every checked process is finished.
		return null;
	}

	/**
	 * 通用检查过滤条件
	 *
	 * @param bidProjectId
	 * @return
	 */
	public List<QFilter> getCommonFilters(Object bidProjectId) {
		// Returns a new list on each call, so callers may add to or clear it without affecting
		// other calls.
		List<QFilter> qFilters = new ArrayList<>(16);
		qFilters.add(new QFilter("billstatus", QCP.not_in, exceptStatus));
		qFilters.add(new QFilter("bidproject", QCP.equals, bidProjectId));
		return qFilters;
	}

	/**
	 * 获取提示信息
	 *
	 * @param entityName
	 * @param billstatus
	 * @return
	 */
	protected String getWarnTips(String entityName, String billstatus) {
		// A null status means nothing is pending, so there is no tip.
		if (billstatus == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		sb.append(this.getEntityNameMap().get(entityName));
		sb.append(ResManager.loadKDString("状态为：", "ReBackBidUtil_1", "scm-bid-formplugin"));
		// Status "B" or "I" shows that enum alias; any other status falls through. For example, a
		// question clarification returning "UNCLARIFIED" gets "待澄清", while a multi-round
		// clarification returning "SAVED" gets the alias of A.
		if (billstatus.equals(BidReBackBidEnum.B.getValue())) {
			sb.append(BidReBackBidEnum.B.getAlias());
		} else if (billstatus.equals(BidReBackBidEnum.I.getValue())) {
			sb.append(BidReBackBidEnum.I.getAlias());
		} else if ("_questionclarify".equals(entityName)) {
			sb.append(ResManager.loadKDString("待澄清", "ReBackBidUtil_4", "scm-bid-formplugin"));
		} else {
			sb.append(BidReBackBidEnum.A.getAlias());
		}
		return sb.toString();
	}

	/**
	 * 获取单据名称
	 *
	 * @return
	 */
	public Map<String, String> getEntityNameMap() {
		// Built anew on every call; the keys are the unprefixed suffixes, so callers look up by
		// suffix, not by full entity id.
		Map<String, String> entityNameMap = new HashMap<>(16);
		entityNameMap.put("_supplierinvitation", BidReBackBidEnum.SUPPLIERINVITATION.getAlias());
		entityNameMap.put("_biddocument_edit", BidReBackBidEnum.BIDOCUMENTEDIT.getAlias());
		entityNameMap.put("_bidpublish", BidReBackBidEnum.BIDPUBLISH.getAlias());
		entityNameMap.put("_supplierinvalid", BidReBackBidEnum.SUPPLIERINVALID.getAlias());
		entityNameMap.put("_onlinebideval", BidReBackBidEnum.ONLINEBIDEVAL.getAlias());
		entityNameMap.put("_bidevaluation", BidReBackBidEnum.BIDEVALUATION.getAlias());
		entityNameMap.put("_multiquestclarify", BidReBackBidEnum.MULTIQUESTCLARIFY.getAlias());
		entityNameMap.put("_bustalk", BidReBackBidEnum.BUSTALK.getAlias());
		entityNameMap.put("_query_letters", BidReBackBidEnum.QUERYLETTERS.getAlias());
		entityNameMap.put("_bidassinvite", BidReBackBidEnum.BIDASSINITE.getAlias());
		entityNameMap.put("_questionclarify",
				ResManager.loadKDString("待澄清问题", "ReBackBidUtil_5", "scm-bid-formplugin"));
		entityNameMap.put("_negotiate_invite",
				ResManager.loadKDString("商务谈判邀约函", "ReBackBidUtil_6", "scm-bid-formplugin"));
		return entityNameMap;
	}

	/**
	 * 根据实体名称追加过滤条件
	 *
	 * @param qFilters
	 * @param billname
	 * @return
	 */
	public List<QFilter> getFiltesByBillName(List<QFilter> qFilters, String billname) {
		// Strips the appId prefix so the switch matches on the suffix, e.g. "bid_bidpublish" with
		// appId "bid" becomes "_bidpublish"; a name without the prefix is used as is.
		String name = this.appId != null && billname.startsWith(this.appId)
				? billname.substring(this.appId.length()) : billname;
		// Copies the list so the added filters never reach the caller's list, which
		// checkOtherBidProcessFinished reuses for later checks.
		qFilters = new ArrayList<>(qFilters);
		switch (name) {
			case "_supplierinvitation":
				qFilters.add(new QFilter("sourcebillid", QCP.not_equals, 0L));
				break;

			case "_biddocument_edit":
				qFilters.add(new QFilter("parent", QCP.not_equals, 0L));
				break;

			case "_bidpublish":
				// Only publish bills that are new bills and whose source is not "new" are checked.
				qFilters.add(new QFilter("source", QCP.not_equals, "new"));
				qFilters.add(new QFilter("isnewbill", QCP.equals, true));
				break;

			case "_query_letters":
				qFilters.add(new QFilter("status", QCP.not_in, this.exceptStatus));
				break;
			default:

		}
		return qFilters;
	}

	/**
	 * 判断招标立项下是否存在未审核的重新回标单
	 *
	 * @param bidProjectId
	 * @return
	 */
	public boolean checkBackBidFinished(Object bidProjectId) {
		// True when the project has any re-bid bill not in status "C", i.e. a pending re-bid
		// exists, despite the method name.
		return QueryServiceHelper.exists(
				getBillName("_rebackbid"),
				new QFilter[]{
						new QFilter("bidproject", QCP.equals, bidProjectId),
						new QFilter("billstatus", QCP.not_equals, "C")});
	}

	/**
	 * 判断指定开标类型的已开标单下是否存在未审核的重新回标单
	 *
	 * @param bidProjectId
	 * @return
	 */
	public boolean checkBackBidFinished(Object bidProjectId, String type) {
		// Only a confirmed ("O") bid open of the given open type is considered; without one there
		// can be no pending re-bid for it.
		DynamicObject bidOpen = QueryServiceHelper.queryOne(getBillName("_bidopen"), "id", new QFilter[]{
				new QFilter("bidproject", QCP.equals, bidProjectId),
				new QFilter("billstatus", QCP.equals, "O"),
				new QFilter("opentype", QCP.equals, type)});
		if (bidOpen == null) {
			return false;
		}
		// Re-bid bills are matched to the bid open through "sourceid" here, not through the
		// project.
		return QueryServiceHelper.exists(
				getBillName("_rebackbid"),
				new QFilter[]{
						new QFilter("sourceid", QCP.equals, bidOpen.getLong("id")),
						new QFilter("billstatus", QCP.not_equals, "C")});
	}

	public String getBillName(String name) {
		// Plain concatenation: with a null appId the result starts with "null".
		return this.appId + name;
	}

	protected String getProcessBillstatus(String entityId, List<QFilter> qFilters) {
		// The four special entity ids are full, prefixed ids, so the match works only for the
		// "bid" and "rebm" apps.
		String billsStatusName = getSpecialStatusBill().contains(entityId) ? "status" : "billstatus";
		DynamicObjectCollection bills = QueryServiceHelper.query(entityId, billsStatusName, qFilters.toArray(new QFilter[0]));
		if (bills == null || bills.isEmpty()) {
			return null;
		}

		// Returns the first blocking status in query order, so one pending bill is enough; the
		// blocking set depends on the entity: SAVED/B/I for multi-round clarification, UNCLARIFIED
		// for question clarification, A/B/I otherwise.
		for (DynamicObject bill : bills) {
			String billstatus = bill.getString(billsStatusName);
			if (getBillName("_multiquestclarify").equals(entityId)) {
				if (getMulClearfyCheckingBillstatus().contains(billstatus)) {
					return billstatus;
				}
			} else if (getBillName("_questionclarify").equals(entityId)) {
				if ("UNCLARIFIED".equals(billstatus)) {
					return billstatus;
				}
			} else {
				if (getCheckingBillstatus().contains(billstatus)) {
					return billstatus;
				}
			}

		}
		return null;
	}


	/**
	 * Status codes treated as "still in progress" for ordinary process bills.
	 */
	public List<String> getCheckingBillstatus() {
		return Arrays.asList("A", "B", "I");
	}

	public List<String> getMulClearfyCheckingBillstatus() {
		return Arrays.asList("SAVED", "B", "I");
	}

	public List<String> getSpecialStatusBill() {
		return Arrays.asList("bid_query_letters", "rebm_query_letters_inh", "rebm_negotiate_invite", "bid_negotiate_invite");
	}

	/**
	 * 判断是否存在状态为A、B、I的单据
	 * @param entityId
	 * @param qFilters
	 * @return
	 */
	public boolean getBillstatus(String entityId,List<QFilter> qFilters){
		// Same test as the default branch of getProcessBillstatus, but it always reads
		// "billstatus" and reports only whether a match exists.
		boolean flag = false;
		DynamicObjectCollection bills = QueryServiceHelper.query(entityId, "billstatus", qFilters.toArray(new QFilter[0]));
		if (bills == null || bills.isEmpty()) {
			return flag;
		}
		for (DynamicObject bill : bills) {
			String billstatus = bill.getString("billstatus");
			if (getCheckingBillstatus().contains(billstatus)){
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 打开新建重新回标单
	 *
	 * @param bidOpenId
	 * @param view
	 */
	public void openReBackBidEdit(Object bidOpenId, IFormView view, String source) {
		// Loads the bid open by id; the project, status and open type drive the checks below.
		DynamicObject bidOpen = QueryServiceHelper.queryOne(
				this.appId + "_bidopen", "bidproject,billstatus,opentype",
				new QFilter[]{
						new QFilter("id", QCP.equals, bidOpenId)});

		String billStatus = bidOpen.getString("billstatus");
		// Only a confirmed ("O") bid open may start a re-bid.
		if (!"O".equals(billStatus)) {
			view.showTipNotification(ResManager.loadKDString("仅支持对已确认开标的开标单进行重新回标操作。", "BidDecisionListUI_42",
					"scm-bid-formplugin"));
			return;
		}
		long bidproject = bidOpen.getLong("bidproject");
		boolean decisionStartFlag = this.checkDecisionStart(bidproject);
		if (decisionStartFlag) {
			view.showTipNotification(ResManager.loadKDString("该招标立项已进入定标环节，不允许重新回标。", "BidDecisionListUI_43",
					"scm-bid-formplugin"));

			return;
		}

		// Any unfinished process bill blocks, and its tip is added under the general message.
		String tips = checkOtherBidProcessFinished(bidproject);
		if (tips != null) {
			final StringBuilder sb = new StringBuilder();
			sb.append(ResManager.loadKDString("存在未办理完成的业务单据，请处理完成后再进行重新回标", "BidDecisionListUI_44",
					"scm-bid-formplugin"));
			sb.append('\n');
			sb.append(tips);
			view.showMessage(sb.toString());
			return;
		}

		// true here means another bid open of the project that is in status "D" already produced a
		// re-bid bill.
		boolean otherBidOpenRebackNoFinish = isOtherBidOpenRebackFinish(bidproject, bidOpenId);
		if (otherBidOpenRebackNoFinish) {
			view.showTipNotification(ResManager.loadKDString("商务标已开标，不可发起技术标重新回标。", "ReBackBidUtil_3",
					"scm-bid-formplugin"));
			return;
		}

		DynamicObject queryBidProject = QueryServiceHelper.queryOne(appId + "_project", "bidopentype", new QFilter[]{new QFilter("id", "=", bidproject)});
		String opentype = bidOpen.getString("opentype");
		// The business-stage check applies only when the project opens technical and business bids
		// separately and this open is the technical one.
		if ("TECHBUSINESS".equals(queryBidProject.getString("bidopentype")) &&
				"TECHNICAL".equals(opentype)) {
			boolean isOtherBidOpenInProcess = this.isOtherBidOpenInProcess(bidproject);
			if (isOtherBidOpenInProcess) {
				view.showTipNotification(ResManager.loadKDString("商务标已开始，不允许重回技术标！", "ReBackBidUtil_7",
						"scm-bid-formplugin"));
				return;
			}
		}

		// Same test as checkBackBidFinished(Object): an unaudited re-bid on the project blocks a
		// new one.
		boolean exists = QueryServiceHelper.exists(
				this.appId + "_rebackbid",
				new QFilter[]{
						new QFilter("bidproject", QCP.equals, bidproject),
						new QFilter("billstatus", QCP.not_equals, "C")});
		if (exists) {
			view.showTipNotification(ResManager.loadKDString("在未审核的重新回标数据，请处理后再重新回标。", "ReBackBidUtil_0",
					"scm-bid-formplugin"));
			return;
		}
		FormShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId(this.appId + "_rebackbid");
		// The new bill opens in a main tab in edit mode, and the bid open id and source are passed
		// as custom params for the re-bid form to read.
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("bidOpenId", bidOpenId);
		formShowParameter.setCustomParam("source", source);
		// 设置单据的交互状态
		formShowParameter.setStatus(OperationStatus.EDIT);
		view.showForm(formShowParameter);
	}

	private boolean isOtherBidOpenInProcess(long bidprojectId) {
		// True when the project has a business bid open whose status is outside exceptStatus and
		// is neither "A" nor "D".
		return QueryServiceHelper.exists(this.appId + "_bidopen", new QFilter[]{
				new QFilter("bidproject", QCP.equals, Long.valueOf(bidprojectId)),
				new QFilter("billstatus", QCP.not_in, this.exceptStatus),
				new QFilter("billstatus", QCP.not_in, new String[]{"A", "D"}),
				new QFilter("opentype", QCP.equals, "BUSSINESS")});
	}

	public boolean isOtherBidOpenRebackFinish(long bidproject, Object bidOpenId) {
		// Collects the project's other bid opens, leaving out the given one and those with an
		// excluded status.
		DynamicObjectCollection opens = QueryServiceHelper.query(this.appId + "_bidopen",
				"billstatus,id",
				new QFilter[]{
						new QFilter("id", QCP.not_equals, bidOpenId),
						new QFilter("bidproject", QCP.equals, bidproject),
						new QFilter("billstatus", QCP.not_in, this.exceptStatus)});
		if (opens == null || opens.size() == 0) {
			return false;
		}

		// Only the other opens in status "D" are kept; a re-bid created from any of them makes the
		// method return true.
		List<Long> openIdList = opens.stream()
				.filter(open -> "D".equals(open.getString("billstatus")))
				.map(open -> open.getLong("id"))
				.collect(Collectors.toList());

		return QueryServiceHelper.exists(
				this.appId + "_rebackbid",
				new QFilter[]{
						new QFilter("createopenid", QCP.in, openIdList)});
	}

	/**
	 * 打开已保存的重新回标单
	 *
	 * @param bidOpenId
	 * @param view
	 */
	public void openReBackBidList(Object bidOpenId, IFormView view) {
		// Re-bid bills are linked to this bid open through "sourceid"; with none, the user gets a
		// tip and no list opens.
		boolean exists = QueryServiceHelper.exists(
				this.appId + "_rebackbid",
				new QFilter[]{
						new QFilter("sourceid", QCP.equals, bidOpenId)});
		if (!exists) {
			view.showTipNotification(ResManager.loadKDString("该开标单不存在历史重新回标单。", "BidDecisionListUI_45",
					"scm-bid-formplugin"));
			return;
		}
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId(this.appId + "_rebackbid");
		// The list receives the bid open id as a custom param, as the edit form does.
		listShowParameter.setCustomParam("bidOpenId", bidOpenId);
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(listShowParameter);
	}

	/**
	 * Operation codes permitted by judgeOp and checkEvalutionOp; the set is public, static and
	 * mutable, so additions affect every instance.
	 */
	public static final Set<String> ALLOW_OP = new HashSet<>();

	static {
		ALLOW_OP.add("save");
		ALLOW_OP.add("submit");
		ALLOW_OP.add("unsubmit");
		ALLOW_OP.add("audit");
		ALLOW_OP.add("unaudit");
		ALLOW_OP.add("questionclarifylist");
		ALLOW_OP.add("questionclarify");
		ALLOW_OP.add("rebackbid");
		ALLOW_OP.add("newbidevaluationdoc");
		ALLOW_OP.add("delete");
	}

	/**
	 * 判断是否允许执行指定操作
	 *
	 * @param op
	 * @return
	 */
	public boolean judgeOp(String op) {
		// Membership test only, with no state or project checks.
		return ALLOW_OP.contains(op);
	}

	/**
	 * 检查评标操作权限
	 *
	 * @param opCode
	 * @param bidproject
	 * @return
	 */
	public boolean checkEvalutionOp(String opCode, Object bidproject) {

		// An operation outside ALLOW_OP is refused outright; for an allowed one the result is true
		// only when the project still has a re-bid bill not in status "C".
		if (!ALLOW_OP.contains(opCode)) {
			return false;
		}

		//判断是否存在未审核的重新回标单
		return this.checkBackBidFinished(bidproject);
	}

}
