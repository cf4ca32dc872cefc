/*
 * Runs a bid project's business center form: each process step, named by an operate key, opens the
 * matching document, or a list of documents, inside the main flex panel of this same form, with
 * optional tab strips for answer records, bid opening, online evaluation, evaluation and
 * negotiation rounds. Control enters through afterBindData, afterDoOperation or a change of
 * markcurrent, then flows through doBidProcessOp and openMainFromByBidProcess to openMainFrom,
 * synOpenFrom or synOpenList, and ends in controlProcess, which refreshes the process display. The
 * page cache is the shared state: the "last*" keys describe the sub page now shown and the
 * "current*" keys describe the document asked for next. openMainFrom closes the shown sub page
 * first, and the "closeOpen" close callback then opens the requested document from the "current*"
 * keys, so those keys must be written before the close.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

/**
 * 招标业务中心
 */
public class BidCenterEdit extends AbstractFormPlugin implements TabSelectListener {

	/**
	 * Service that supplies every project-related lookup used here: answer and negotiation
	 * records, open and evaluation documents, step checks and committee members.
	 */
	private IBidCenterService bidCenterService = new BidCenterServiceImpl();

	/**
	 * Holder of the tip texts shown when an open sub tab or a new answer record is refused.
	 */
	private BidCenterConstant bidCenterConstant = new BidCenterConstant();

	/**
	 * Step flags serve two purposes: they prefix the keys of dynamic tab pages, and tabSelected
	 * tests for them as substrings to decide which step a selected tab belongs to.
	 */
	public static final String STEP_ANSWER_FLAG = "answ";
	public static final String STEP_OPEN_FLAG = "open";
	public static final String STEP_ONEV_FLAG = "onev";
	public static final String STEP_EVAL_FLAG = "eval";
	public static final String STEP_BUSTALK_FLAG = "bustalk";
	/**
	 * Sub tab markers for the commercial and technical halves of a step; a sub tab key such as
	 * "open_tech_sontab" is built from a step flag, the separator, one of these markers and
	 * "_sontab".
	 */
	public static final String KEY_COMM_FLAG = "comm";
	public static final String KEY_TECH_FLAG = "tech";
	public static final String SEPARATION_CHARACTER = "_";
	/**
	 * Page cache flag set on the first data bind, so the opening operation passed in from the list
	 * runs only once per page.
	 */
	public static final String FIRST_FROM_LIST_OP = "first_from_list_op";
	/**
	 * Container control that every sub form or list opened by this plugin is shown in, through
	 * ShowType.InContainer.
	 */
	public static final String MAIN_FLEX_PANEL = "mainflexpanel";
	public static final String NEED_REFRESH = "need_refresh";
	/**
	 * Keys of the outer flex holding the tab strips and of the five tab controls;
	 * controlAllTabFlex hides all of them and then shows only the one that belongs to the current
	 * step.
	 */
	public static final String ALL_TABAP_FLEX = "all_tabap_flex";
	public static final String ANSWERQUESTION_TABAP = "answerquestion_tabap";
	public static final String BIDOPEN_TABAP = "bidopen_tabap";
	public static final String ONLINEEVALUATION_TABAP = "onlineevaluation_tabap";
	public static final String BIDEVALUATION_TABAP = "bidevaluation_tabap";
	public static final String BIDBUSTALK_TABAP = "bidbustalk_tabap";
	public static final String ONEV_COMMBEFORE_SONTAB = "onev_commbefore_sontab";
	public static final String ONEV_TECH_SONTAB = "onev_tech_sontab";
	public static final String ONEV_COMMAFTER_SONTAB = "onev_commafter_sontab";
	public static final String EVAL_COMMBEFORE_SONTAB = "eval_commbefore_sontab";
	public static final String EVAL_TECH_SONTAB = "eval_tech_sontab";
	public static final String EVAL_COMMAFTER_SONTAB = "eval_commafter_sontab";

	/**
	 * 注册Tab页签选择事件的监听
	 * 
	 *
	 */
	@Override
	public void registerListener(EventObject e) {
		// Each of the five tab controls reports its selections to this plugin, so tabSelected
		// receives clicks on both the dynamic pages and the commercial/technical sub tabs.
		Tab answerquestion_tabap = (Tab) this.getView().getControl(ANSWERQUESTION_TABAP);

		Tab bidopen_tabap = (Tab) this.getView().getControl(BIDOPEN_TABAP);

		Tab onlineevaluation_tabap = (Tab) this.getView().getControl(ONLINEEVALUATION_TABAP);

		Tab bidevaluation_tabap = (Tab) this.getView().getControl(BIDEVALUATION_TABAP);

		Tab bidbustalk_tabap = (Tab) this.getView().getControl(BIDBUSTALK_TABAP);

		answerquestion_tabap.addTabSelectListener(this);
		bidopen_tabap.addTabSelectListener(this);
		onlineevaluation_tabap.addTabSelectListener(this);
		bidevaluation_tabap.addTabSelectListener(this);
		bidbustalk_tabap.addTabSelectListener(this);
	}

	/**
	 * 动态创建答疑记录Tab页签
	 * 
	 *
	 */
	public void createDynamicTabAp_answerQuestion(Long bidProjectId) {
		// Rebuilds the answer-record pages from scratch every time it runs: it removes the pages
		// made by the previous build, then adds one page per record returned for the project.
		Tab answerTab = (Tab) this.getView().getControl(ANSWERQUESTION_TABAP);

		final String ANSWERTABSIZE = "answerTabSize";
		
		// The page count saved by the previous build tells how many "answ_<i>" pages exist and
		// must be deleted; on the first build nothing is cached, so nothing is deleted.
		String size = this.getPageCache().get(ANSWERTABSIZE);
		if (StringUtils.isNotEmpty(size)) {
			int answerTabSize = Integer.parseInt(size);

			for (int i = 0; i < answerTabSize; i++) {
				answerTab.deleteControls(new String[] { STEP_ANSWER_FLAG + "_" + i });
			}
		}

		// 查询当前项目所有的答疑记录（包含子单）
		DynamicObject[] answerQuestionReco = bidCenterService.getAnswerQuestionRecobybidprojectid(bidProjectId);

		if (answerQuestionReco != null && answerQuestionReco.length > 0) {
			int length = answerQuestionReco.length;

			// The count is saved only when records exist, which means the next rebuild deletes
			// exactly the pages created here.
			this.getPageCache().put(ANSWERTABSIZE, String.valueOf(length));

			List<Map<String, Object>> items = new ArrayList<>(length);
			for (int i = 0; i < length; i++) {

				DynamicObject answerQuestion = answerQuestionReco[i];
				String pkValue = answerQuestion.getPkValue().toString();

				// The page key holds only the position, for example "answ_2", while the cache
				// entry "answ2" maps that position to "answ_<pk>_<billstatus>"; tabSelected splits
				// both strings on "_" to recover the record id and status.
				String keyPage = STEP_ANSWER_FLAG + "_" + i;

				this.getPageCache().put(keyPage, keyPage);

				// Example: for the third record, with pk 1001 and status A, the cache stores
				// "answ2" = "answ_1001_A".
				String keyReal = STEP_ANSWER_FLAG + "_" + pkValue + "_" + answerQuestion.getString("billstatus");
				this.getPageCache().put(STEP_ANSWER_FLAG + i, keyReal);

				// Pages are numbered in reverse order, length - i, so with 3 records the first
				// page is labelled as the 3rd answer and the last page as the 1st.
				TabPageAp tpa = BidCenterJSUtil.createTabPageAp(keyPage, pkValue, String.format(
						ResManager.loadKDString("第%1$s%2$s", "BidCenterEdit_0", "scm-bid-formplugin", new Object[0]),
						length - i, ResManager.loadKDString("次答疑", "BidCenterEdit_1", "scm-bid-formplugin", new Object[0])));
				items.add(tpa.createControl());
			}
			answerTab.addControls(items);
		}
	}

	/**
	 * 判断 操作权限,这里的操作权限指的是相应动态表单的某些操作（保存、提交、作废...）
	 * 
	 * @param permisionCode  QXX0003 修改权限,QXX0002 新增权限
	 * @param entity         招标项目的数据实体
	 * @param formId         表单的id
	 * @return
	 */
	public boolean checkOpPermission(String permisionCode, DynamicObject entity,String formId) {
		// Grants the permission when either the project's creating org or, if one is set, its
		// entrusted org holds the permission code for formId in this app. For example, if the org
		// lacks the code but the entrusted org has it, the result is true.
		String appId = getView().getFormShowParameter().getServiceAppId();
		// 单据的创建机构
		long orgId = (Long) entity.getDynamicObject("org").getPkValue();
		// 判断是否具有该单据的创建机构的操作权限
		boolean orgHasPermission = PermissionUtils.checkPermission(permisionCode, orgId, appId, formId);
		// 委托组织
		DynamicObject entrustmentorgunit =  (entity.getDynamicObject("entrustmentorgunit"));
		// Without an entrusted org, only the creating org's result counts.
		if (entrustmentorgunit == null) {
			return orgHasPermission ;
		} else {
			Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
			// 判断委托组织是否具有该单据的创建机构的操作权限
			boolean entrustmentorgHasPermission = PermissionUtils.checkPermission(permisionCode,
					entrustmentorgunitId, appId, formId);
			return (orgHasPermission || entrustmentorgHasPermission);
		}
	}
	
	/**
	 * 动态创建轮谈判Tab页签
	 * 
	 *
	 */
	public void createDynamicTabAp_bidBustalk(Long bidProjectId) {
		Tab answerTab = (Tab) this.getView().getControl(BIDBUSTALK_TABAP);
		
		final String BIDBUSTALKSIZE = "bidbustalksize";
		
		// Works the same way as the answer-record rebuild: it deletes the "bustalk_<i>" pages of
		// the previous build, using the count cached under "bidbustalksize".
		String size = this.getPageCache().get(BIDBUSTALKSIZE);
		if (StringUtils.isNotEmpty(size)) {
			int answerTabSize = Integer.parseInt(size);

			for (int i = 0; i < answerTabSize; i++) {
				answerTab.deleteControls(new String[] { STEP_BUSTALK_FLAG + "_" + i });
			}
		}
		
		// 查询当前项目所有的轮谈判基本信息(包含子单)
		DynamicObject[] bidBustalkReco = bidCenterService.getBidBustalkRecobybidprojectid(bidProjectId);

		if (bidBustalkReco != null && bidBustalkReco.length > 0) {
			int length = bidBustalkReco.length ;
			
			this.getPageCache().put(BIDBUSTALKSIZE, String.valueOf(length));
			
			List<Map<String, Object>> items = new ArrayList<>(10);
			for (int i = 0; i < length; i++) {
				DynamicObject bidBustalk = bidBustalkReco[i];
				String pkValue = bidBustalk.getPkValue().toString();
				
				String keyPage = STEP_BUSTALK_FLAG + "_" + i;
				this.getPageCache().put(keyPage, keyPage);
				
				// The cache entry "bustalk<i>" stores "bustalk_<pk>_<billstatus>" for the page at
				// position i, and tabSelected reads it back when that page is selected.
				String keyReal = STEP_BUSTALK_FLAG + "_" + pkValue + "_" + bidBustalk.getString("billstatus");
				this.getPageCache().put(STEP_BUSTALK_FLAG + i, keyReal);
				
				TabPageAp tpa = null;
				// The last position, where length - i is 1, gets the first-round label; every
				// other position is labelled by its round number, counted down from length.
				if (length - i == 1) {
					tpa = BidCenterJSUtil.createTabPageAp(keyPage, pkValue,
							ResManager.loadKDString("首轮谈判", "BidCenterEdit_2", "scm-bid-formplugin", new Object[0]));
				} else {
					tpa = BidCenterJSUtil.createTabPageAp(keyPage, pkValue, String.format(
							ResManager.loadKDString("第%1$s%2$s", "BidCenterEdit_0", "scm-bid-formplugin", new Object[0]),
							length - i, ResManager.loadKDString("轮谈判", "BidCenterEdit_3", "scm-bid-formplugin", new Object[0])));
				}
				items.add(tpa.createControl());
			}
			answerTab.addControls(items);
		}
	}

	/**
	 * 监听Tab切换
	 * 
	 *
	 */
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String fieldkey = tabSelectEvent.getTabKey();

		// An empty key carries no page to act on, so the event is ignored.
		if (StringUtils.isEmpty(fieldkey)) {
			return;
		}

		// The model entity supplies the project id and open type; each branch below uses them to
		// find the document for the selected page.
		DynamicObject bidProject = this.getModel().getDataEntity();
		Object bidProjectId = bidProject.getPkValue();
		String bidopentype = bidProject.getString("bidopentype");

		// 答疑记录的切页
		if (fieldkey.contains(STEP_ANSWER_FLAG)) {
			// Applies to dynamic answer pages such as "answ_2": parts [0] and [1] rebuild the
			// cache key "answ2", and the cached value gives the record pk in part [1] and its
			// status in part [2].
			String mark_q = fieldkey.split("_")[0];
			String mark_i = fieldkey.split("_")[1];
			String realKey = this.getPageCache().get(mark_q + mark_i);
			String pkId = realKey.split("_")[1];
			String billStatus = realKey.split("_")[2];

			String formId = FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass());

			openMainFrom(formId, pkId, billStatus, "bidanswerquestion");

		} else if (fieldkey.contains(STEP_OPEN_FLAG)) {
			tabSelected_ByOpen(fieldkey, bidProjectId, bidopentype);

		} else if (fieldkey.contains(STEP_ONEV_FLAG)) {
			tabSelected_ByOnev(fieldkey, bidProjectId);

		} else if (fieldkey.contains(STEP_EVAL_FLAG)) {
			tabSelected_ByEval(fieldkey, bidProjectId);

		} else if (fieldkey.contains(STEP_BUSTALK_FLAG)) {
			// The negotiation pages use the same key scheme as the answer pages, but keyed under
			// "bustalk".
			String mark_q = fieldkey.split("_")[0];
			String mark_i = fieldkey.split("_")[1];
			String realKey = this.getPageCache().get(mark_q + mark_i);
			String pkId = realKey.split("_")[1];
			String billStatus = realKey.split("_")[2];

			String formId = FormTypeConstants.getFormConstant("bustalk", this.getClass());

			openMainFrom(formId, pkId, billStatus, "bidbustalk");

		}
	}

	/**
	 * Opens the bid-open document for the commercial or technical sub tab. When the service says
	 * that half cannot be opened yet, it shows a tip and returns, and it switches back to the
	 * other sub tab if one was opened earlier.
	 */
	public void tabSelected_ByOpen(String fieldkey, Object bidProjectId, String bidopentype) {
		String formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
		// 开标能否——商务字段，用来打开商务子页的判断open ； 技术字段，用来打开技术子页的判断open
		DynamicObject open = null;

		Tab opentab = (Tab) this.getView().getControl(BIDOPEN_TABAP);
		// "lastOpenTab" holds the key of the last sub tab whose document was shown; while it is
		// empty nothing has been opened yet, so there is no tab to switch back to.
		String lastOpenTab = this.getPageCache().get("lastOpenTab");
		if (fieldkey.contains(KEY_COMM_FLAG)) {
			Boolean checkCanBusinessOpen = bidCenterService.checkCanBusinessOpen(bidProjectId, bidopentype);
			if (!checkCanBusinessOpen) {
				if (StringUtils.isNotEmpty(lastOpenTab)) {
					// 打开技术子页
					opentab.activeTab(STEP_OPEN_FLAG + SEPARATION_CHARACTER + KEY_TECH_FLAG + "_sontab");

				}
				this.getView().showTipNotification(bidCenterConstant.CAN_NOT_BUSINESS_OPEN_TIP);

				// The refused key is never stored as lastOpenTab, so the earlier tab stays
				// recorded.
				return;
			}
			open = bidCenterService.getCommOpenDataByBidId(bidProjectId, null);
		} else if (fieldkey.contains(KEY_TECH_FLAG)) {
			Boolean checkCanTechnicalOpen = bidCenterService.checkCanTechnicalOpen(bidProjectId, bidopentype);
			if (!checkCanTechnicalOpen) {
				if (StringUtils.isNotEmpty(lastOpenTab)) {
					// 打开商务子页
					opentab.activeTab(STEP_OPEN_FLAG + SEPARATION_CHARACTER + KEY_COMM_FLAG + "_sontab");
				}
				this.getView().showTipNotification(bidCenterConstant.CAN_NOT_TECHNICAL_OPEN_TIP);
				return;
			}
			open = bidCenterService.getTechOpenDataByBidId(bidProjectId, null);
		}

		// Reached only when the selected half is allowed, or when the key holds neither marker.
		this.getPageCache().put("lastOpenTab", fieldkey);

		// If the key names neither half, open stays null and nothing is opened.
		if (open != null) {
			openMainFrom(formId, open.getPkValue(), open.getString("billstatus"), "bidopen");
		}
	}

	/**
	 * Evaluation sub tabs open the commercial or technical evaluation document for the project. No
	 * availability check is made here, unlike the bid-open sub tabs.
	 */
	public void tabSelected_ByEval(String fieldkey, Object bidProjectId) {
		String formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());

		DynamicObject eval = null;

		Tab eavltab = (Tab) this.getView().getControl(BIDEVALUATION_TABAP);
		this.getPageCache().get("lastEvalTab");
		if (fieldkey.contains(KEY_COMM_FLAG)) {
			eval = bidCenterService.getCommEvalDataByBidId(bidProjectId, null);
		} else if (fieldkey.contains(KEY_TECH_FLAG)) {
			eval = bidCenterService.getTechEvalDataByBidId(bidProjectId, null);
		}

		this.getPageCache().put("lastEvalTab", fieldkey);

		// When the service finds no document for the chosen half, the panel keeps its current
		// content.
		if (eval != null) {
			openMainFrom(formId, eval.getPkValue(), eval.getString("billstatus"), "bidevaluation");
		}
	}

	/**
	 * 
	 * @param fieldkey      onev标识
	 * @param bidProjectId  招标项目id
	 */
	public void tabSelected_ByOnev(String fieldkey, Object bidProjectId) {

		QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
		QFilter typeFilter = null;

		// The sub tab key chooses which online evaluation type to load: "BUSSINESS" for the
		// commercial marker and "TECHNICAL" for the technical one.
		if (fieldkey.contains(KEY_COMM_FLAG)) {
			typeFilter = new QFilter("evaltype", "=", "BUSSINESS");
		} else if (fieldkey.contains(KEY_TECH_FLAG)) {
			typeFilter = new QFilter("evaltype", "=", "TECHNICAL");
		}

		// 判断当前人是否有招标管理员角色
		RequestContext context = RequestContext.get();
		String userId = context.getUserId();
		Long bidProjectIdLong = Long.parseLong(bidProjectId.toString());
		// Users who hold the bid admin role see every online evaluation of the project; all other
		// users are limited to what the evaluator filter and the member or leader filter allow.
		Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
		QFilter qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId);

		// 不是招标管理员
		if (!roles.contains(getBidAdminRoleID())) {
			QFilter proficientFilter = getProficientFilter(bidProjectIdLong);
			QFilter directorOrAppraiserFilter = getDirectorOrAppraiserFilter(bidProjectIdLong);
			if (directorOrAppraiserFilter != null) {
				// The two filters are joined with or, so a user who is both an assigned evaluator
				// and a committee member sees the union of both sets.
				qFilter_eval = proficientFilter.or(directorOrAppraiserFilter);
			} else {
				qFilter_eval = proficientFilter;
			}

		}

		String bidOnlineBidEvalFormId = FormTypeConstants.getFormConstant("onlinebideval", this.getClass());
		// Only id, org, billstatus and evaltype are loaded; openOnlineEvalFrom needs just the
		// count, the pk and the status.
		DynamicObject[] evalDatas = BusinessDataServiceHelper.load(bidOnlineBidEvalFormId,
				"id,org,billstatus,evaltype", new QFilter[] { typeFilter, qFilter_eval });

		// The combined filter is passed on as well, so that when more than one document matches,
		// the list shows the same rows.
		openOnlineEvalFrom(evalDatas, qFilter_eval.and(typeFilter), Long.parseLong(bidProjectId.toString()));
	}

	/**
	 * 数据绑定之后
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject mainData = this.getModel().getDataEntity();
		Object pkValue = mainData.getPkValue();

		// The page cache outlives repeated data binds of this view, so the flag keeps the step
		// from being reopened on every refresh.
		String firstFromListFlag = this.getPageCache().get(FIRST_FROM_LIST_OP);
		if (StringUtils.isEmpty(firstFromListFlag)) {
			this.getPageCache().put(FIRST_FROM_LIST_OP, "true");
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// The list that opened this form may pass the step to open as "opKeyFromList"; without
			// it the project itself ("bidproject") is shown.
			String operateKey = (String) formShowParameter.getCustomParam("opKeyFromList");
			if (StringUtils.isEmpty(operateKey)) {
				operateKey = "bidproject";
			}
			doBidProcessOp(operateKey);
		}
	}

	/**
	 * 菜单事件处理
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		if ("bidanswerquestion".equals(key)) {
			// The cache value "dy" equal to "0" marks a project with no answer business, and the
			// operation is then cancelled with a tip. Any other value, including a missing one,
			// lets it go on.
			String viewCache = this.getView().getPageCache().get("dy");
			BizLog.log("dayi==bidanswerquestion==7");
			if ("0".equals(viewCache)) {      
				BizLog.log("dayi==bidanswerquestion==8");
				this.getView().showTipNotification(ResManager.loadKDString("当前招标项尚未发生答疑业务，不允许操作。", "BidCenterEdit_4", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		} else if ("bidbustalk".equals(key)) {
			// "swtp" plays the same role for business negotiation: "0" cancels the operation.
			String viewCache = this.getView().getPageCache().get("swtp");
			if ("0".equals(viewCache)) {      
				BizLog.log("dayi==bidanswerquestion==9");
				this.getView().showTipNotification(ResManager.loadKDString("当前招标项尚未发生商务谈判业务，不允许操作。", "BidCenterEdit_5", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}

	}

	/**
	 * 模拟点击业务文件页面按钮
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the set is read; each branch below compares the changed field
		// name with one of three marker fields.
		ChangeData cd = e.getChangeSet()[0];
		String fieldKey = e.getProperty().getName();
		// Setting exitmark to true closes the whole center form.
		if (fieldKey.equals("exitmark")) {
			Boolean newVal = (Boolean) cd.getNewValue();
			if (newVal) {
				this.getView().close();
			}
		}

		if (fieldKey.equals("markcurrent")) {
			String newVal = cd.getNewValue().toString();
			if (StringUtils.isNotEmpty(newVal)) {
				// The value has the form "<opKey>#<suffix>"; only the part before "#" is used, so
				// "bidopen#5" opens the "bidopen" step.
				String opKey = newVal.split("#")[0];
				doBidProcessOp(opKey);
			}
		}

		// refreshmark uses the same value format, but only refreshes the highlighted step and the
		// flex panels, without reopening any document.
		if (fieldKey.equals("refreshmark")) {
			String newVal = cd.getNewValue().toString();
			if (StringUtils.isNotEmpty(newVal)) {
				String opKey = newVal.split("#")[0];
				IFormView view = getView();
				DynamicObject bidProject = this.getModel().getDataEntity();
				Object bidProjectId = bidProject.getPkValue();
				BidCenterJSUtil.clickCurrentOp(view, opKey, Long.parseLong(bidProjectId.toString()), this.getClass());
				BidCenterJSUtil.activeFlexPanel(view, opKey);
			}
		}
	}

	/**
	 * 校验数据变化时，设置为不校验
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The center's own model is never saved, so the close skips the unsaved-changes check.
		e.setCheckDataChange(false);
	}

	/**
	 * 菜单操作事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();

		OperationResult opResult = args.getOperationResult();
		// A failed operation leaves the panel unchanged; a missing result is treated as success.
		if (opResult != null && !opResult.isSuccess()) {
			return;
		}

		String operateKey = formOperate.getOperateKey();
		boolean isAnswer = StringUtils.equals("bidanswerquestion", operateKey);
		if (isAnswer) {
			DynamicObject bidProject = this.getModel().getDataEntity();
			Object bidProjectId = bidProject.getPkValue();
			String formId = FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass());
			QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
			// When answer records already exist the answer step opens normally. Otherwise the user
			// may start a new record, but only with the add permission QXX0002 on the project's
			// org or entrusted org.
			Boolean haveAnswerDataReco = QueryServiceHelper.exists(formId, new QFilter[] { bidFilter });
			if (haveAnswerDataReco) {
				doBidProcessOp(operateKey);
			}  else {
				Boolean checkOpPermision = checkOpPermission("QXX0002", bidProject,formId);
				if (!checkOpPermision) {
					this.getView().showErrorNotification(bidCenterConstant.ADD_ANSWER_TIP);
					return;
				}
				Map<String, Object> recoEditMap = new HashMap<>();
				recoEditMap.put("formId", formId);
				// The new answer record opens in a new main tab, in add-new mode and tied to this
				// project; its "newanswer" close callback later moves the center to the answer
				// step.
				FormShowParameter recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
				recoEditPara.setStatus(OperationStatus.ADDNEW);
				
				recoEditPara.setCustomParam("bidproject", bidProjectId);
				recoEditPara.setCloseCallBack(new CloseCallBack(this, "newanswer"));
				OpenStyle openStyle = recoEditPara.getOpenStyle();
				openStyle.setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(recoEditPara);
			}
		} else {
			// Every other successful operation is treated as a process step, and doBidProcessOp
			// ignores keys that are not steps.
			doBidProcessOp(operateKey);
		}

	}

	/**
	 * 根据按钮选项跳转相关的列表或者主页面
	 * 
	 */
	public void doBidProcessOp(String operateKey) {
		// Only keys listed in OPKEY_FLEX_MAP are steps; anything else does nothing.
		if (BidCenterConstant.OPKEY_FLEX_MAP.containsKey(operateKey)) {
			// exitmark is reset first so that closedCallBack, which reads it, does not close the
			// center while the old sub page is being swapped.
			this.getModel().setValue("exitmark", Boolean.FALSE);
			openMainFromByBidProcess(operateKey);
		}
	}

	/**
	 * 根据当前业务点和招标项目id打开相关的main表单或list表单
	 * 
	 */
	public void openMainFromByBidProcess(String operateKey) {
		// The form id is looked up from the operate key, and the project is reloaded from the
		// database so that its open type and status are current rather than taken from the bound
		// model.
		String formId = BidCenterConstant.getFormIdByOPKey(operateKey, this.getClass());
		DynamicObject bidProject = this.getModel().getDataEntity();
		Long bidProjectId = (Long) bidProject.getPkValue();

		bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
				FormTypeConstants.getFormConstant("project", this.getClass()),
				"bidopentype,billstatus");
		String bidopentype = bidProject.getString("bidopentype");

		String bidbillstatus = bidProject.getString("billstatus");
		DynamicObject documentForm;
		DynamicObject publishForm;

		DynamicObject open = null;
		DynamicObject eval = null;

		switch (operateKey) {
		case "bidproject":
			openMainFrom(formId, bidProjectId, bidbillstatus, operateKey);
			break;
		case "biddocument":
			// Document lookup depends on the project status: under "X" the filter asks for parent
			// = 0; otherwise documents with status J, X or XX are excluded.
			if ("X".equals(bidbillstatus)) {
				QFilter parentFilter = new QFilter("parent", "=", 0);
				documentForm = bidCenterService.getSingleFormByBidProjectIdCurrent(formId,"id,billstatus",bidProjectId, parentFilter);
			} else {
				Set<String> status = new HashSet<>();
				status.add("J");
				status.add("X");
				status.add("XX");
				QFilter billstatusFilter = new QFilter("billstatus", "not in", status);
				documentForm = bidCenterService.getSingleFormByBidProjectIdCurrent(formId,"id,billstatus",bidProjectId, billstatusFilter);
			}
			openMainFrom(formId, documentForm.getPkValue(), documentForm.getString("billstatus"), operateKey);
			break;
		case "bidpublish":
			if ("X".equals(bidbillstatus)) {
				// Publish lookup follows the same pattern, with sourcepublish = 0 under "X" and
				// exclusion of J and X otherwise.
				QFilter sourcepublishFilter = new QFilter("sourcepublish", "=", 0L);
				publishForm = bidCenterService.getSingleFormByBidProjectIdCurrent(formId,"id,billstatus", bidProjectId, sourcepublishFilter);
			} else {
				Set<String> status = new HashSet<>();
				status.add("J");
				status.add("X");
				QFilter billstatusFilter = new QFilter("billstatus", "not in", status);
				publishForm = bidCenterService.getSingleFormByBidProjectIdCurrent(formId,"id,billstatus", bidProjectId, billstatusFilter);
			}
			openMainFrom(formId, publishForm.getPkValue(), publishForm.getString("billstatus"), operateKey);
			break;
		case "bidanswerquestion":
			// The answer pages are rebuilt first, then the newest record, if any, is shown in the
			// panel.
			createDynamicTabAp_answerQuestion(Long.parseLong(bidProjectId.toString()));
			DynamicObject lastestRecoArr = bidCenterService.getLastestAnswerQuestionRecobybidprojectid(bidProjectId);
			if (lastestRecoArr != null) {
				openMainFrom(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()), lastestRecoArr.getPkValue(),
						lastestRecoArr.getString("billstatus"), operateKey);
			}
			break;
		case "bidbustalk":
			// The negotiation pages are rebuilt, then the newest round, if any, is opened with the
			// form id mapped from the step key.
			createDynamicTabAp_bidBustalk(Long.parseLong(bidProjectId.toString()));

			DynamicObject lastestBustalk = bidCenterService.getLastestBidBustalkRecobybidprojectid(bidProjectId);
			if (lastestBustalk != null) {
				openMainFrom(formId, lastestBustalk.getPkValue(), lastestBustalk.getString("billstatus"),
						operateKey);
			}
			break;
		case "bidopen":
			// A non-blank open type other than union open gets the commercial/technical sub tabs;
			// a union or blank type opens one document directly.
			if (StringUtils.isNotBlank(bidopentype)
					&& !BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
				create_Open_TapByRespbusiness(Long.parseLong(bidProjectId.toString()), bidopentype);
			} else {
				open = bidCenterService.getSingleFormByBidProjectId(formId, "id,billstatus",bidProjectId);
				if (open == null) {
					// If no current document is found, the service's history lookup is tried next.
					open = bidCenterService.getSingleFormHisByBidProjectId(formId, "id,billstatus",bidProjectId);
				}
				openMainFrom(formId, open.getPkValue(), open.getString("billstatus"), operateKey);
			}
			break;
		case "onlineevaluation":
			// Online evaluation always goes through the helper, which decides on its own between a
			// direct open and the sub tabs.
			create_OnlineEval_TapByRespbusiness(bidProjectId, bidopentype);
			break;
			
		case "bidevaluation":
			if (StringUtils.isNotBlank(bidopentype)
					&& !BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
				create_Eval_TapByRespbusiness(bidProjectId, bidopentype);
			} else {
				eval = bidCenterService.getSingleFormByBidProjectId(formId, "id,billstatus",
						bidProjectId);

				if (eval == null) {
					eval = bidCenterService.getSingleFormHisByBidProjectId(formId, "id,billstatus",
							bidProjectId);
				}

				openMainFrom(formId, eval.getPkValue(), eval.getString("billstatus"), operateKey);
			}
			break;

		case "bidclarificaiton":
			DynamicObject clarificaiton = bidCenterService.getSingleFormByBidProjectId(formId, "id,billstatus",
					bidProjectId);
			openMainFrom(formId, clarificaiton.getPkValue(), clarificaiton.getString("billstatus"), operateKey);
			break;
		case "bidbottommake":
			DynamicObject bidBottomMake = bidCenterService.getSingleFormByBidProjectId(formId, "id,billstatus",
					bidProjectId);
			openMainFrom(formId, bidBottomMake.getPkValue(), bidBottomMake.getString("billstatus"), operateKey);
			break;
		default:
			// Any other step key opens the project's current document of the mapped form.
			DynamicObject singleForm = bidCenterService.getSingleFormByBidProjectIdCurrent(formId,"id,billstatus",bidProjectId);
			openMainFrom(formId, singleForm.getPkValue(), singleForm.getString("billstatus"), operateKey);
			break;
		}
	}

	/**
	 * 
	 * @param bidProjectId  当前招标项目id
	 * @param bidopentype  招标项目开标方式字段
	 * 
	 */
	public void create_Open_TapByRespbusiness(Long bidProjectId, String bidopentype) {
		// 判断当前人是否有招标管理员角色
		RequestContext context = RequestContext.get();
		String userId = context.getUserId();
		Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
		Boolean isOne = Boolean.FALSE;
		String oneKey = null;

		DynamicObject permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId,
				RespBusiness.BidOpen.getVal());
		// Admins, directors and members holding both open duties, or neither, get both sub tabs;
		// only a non-director member holding exactly one duty gets the single tab for it.
		boolean isAdmin = roles.contains(getBidAdminRoleID());

		// 招标管理员和委员都可以看到两个开标子页
		if (!isAdmin && permissionMember != null) {
			boolean isdirector = permissionMember.getBoolean("isdirector");

			if (!isdirector) {
				String respbusiness = permissionMember.getString("respbusiness");

				// For example, respbusiness that contains only the technical-open value sets isOne
				// to true and oneKey to "tech".
				if (!(respbusiness.contains(RespBusiness.TechnicalOpen.getVal())
						&& respbusiness.contains(RespBusiness.BusinessOpen.getVal()))) {
					if (respbusiness.contains(RespBusiness.TechnicalOpen.getVal())) {
						isOne = Boolean.TRUE;
						oneKey = KEY_TECH_FLAG;
					} else if (respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
						isOne = Boolean.TRUE;
						oneKey = KEY_COMM_FLAG;
					}
				}
			}
		}

		Tab opentab = (Tab) this.getView().getControl(BIDOPEN_TABAP);

		Boolean isTriggering = BidCenterJSUtil.createOpenTap(opentab, bidopentype, isOne, oneKey);
		// When the helper returns false, the tab page that is already current is selected again,
		// so its content is requested anew.
		if (!isTriggering) {
			opentab.selectTab(opentab.getCurrentTab());
		}
	}
	
	/**
	 * 
	 * @param bidProjectId  当前招标项目id
	 * @param bidopentype  招标项目开标方式字段
	 * 
	 */
	public void create_Eval_TapByRespbusiness(Long bidProjectId, String bidopentype) {
		// 判断当前人是否有招标管理员角色
		RequestContext context = RequestContext.get();
		String userId = context.getUserId();
		Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
		Boolean isOne = Boolean.FALSE;
		String oneKey = null;

		DynamicObject permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId,
				RespBusiness.BidEvaluation.getVal());
		boolean isAdmin = roles.contains(getBidAdminRoleID());

		if (!isAdmin && permissionMember != null) {
			boolean isdirector = permissionMember.getBoolean("isdirector");

			if (!isdirector) {
				String respbusiness = permissionMember.getString("respbusiness");

				if (!(respbusiness.contains(RespBusiness.BusinessEval.getVal())
						&& respbusiness.contains(RespBusiness.TechnicalEval.getVal()))) {
					if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())) {
						isOne = Boolean.TRUE;
						oneKey = KEY_TECH_FLAG;
					} else if (respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
						isOne = Boolean.TRUE;
						oneKey = KEY_COMM_FLAG;
					}
				}
			}
		}
		
		// If the member's duties did not pick a single tab, the existing data decides: when only
		// one of the technical or commercial evaluation documents exists, only its tab is shown.
		if (!isOne) {
			DynamicObject techEvalData = bidCenterService.getTechEvalDataByBidId(bidProjectId, null);
			DynamicObject commEvalData = bidCenterService.getCommEvalDataByBidId(bidProjectId, null);
			if (techEvalData != null && commEvalData == null) {
				isOne = Boolean.TRUE;
				oneKey = KEY_TECH_FLAG;
			}
			if (commEvalData != null && techEvalData == null) {
				isOne = Boolean.TRUE;
				oneKey = KEY_COMM_FLAG;
			}
		}

		Tab evalTab = (Tab) this.getView().getControl(BIDEVALUATION_TABAP);

		Boolean isTriggering = BidCenterJSUtil.createEvalTap(evalTab, bidopentype, isOne, oneKey);
		if (!isTriggering) {
			evalTab.selectTab(evalTab.getCurrentTab());
		}
	}

	/**
	 * 
	 * @param bidProjectId 当前招标项目id
	 * @param bidopentype  招标项目开标方式字段
	 * 
	 */
	public void create_OnlineEval_TapByRespbusiness(Long bidProjectId, String bidopentype) {
		// 判断当前人是否有招标管理员角色
		RequestContext context = RequestContext.get();
		String userId = context.getUserId();
		Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));

		QFilter qFilter_eval = new QFilter("bidproject.id", "=", bidProjectId);

		// 不是招标管理员则走项目委员会的逻辑
		if (!roles.contains(getBidAdminRoleID())) {
			// Non-admins are limited to the evaluator filter, joined with or to the member or
			// leader filter when that filter is not null.
			QFilter proficientFilter = getProficientFilter(bidProjectId);
			QFilter directorOrAppraiserFilter = getDirectorOrAppraiserFilter(bidProjectId);
			if (directorOrAppraiserFilter != null) {
				qFilter_eval = proficientFilter.or(directorOrAppraiserFilter);
			} else {
				qFilter_eval = proficientFilter;
			}
		}

		String entityName = FormTypeConstants.getFormConstant("onlinebideval", this.getClass());
		// Documents with status INVALIDXX are left out of both the count and the list.
		qFilter_eval = qFilter_eval.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
		DynamicObject[] evalDatas = BusinessDataServiceHelper.load(entityName, "id,billstatus,evaltype",
				new QFilter[] { qFilter_eval });

		// A union open type shows no sub tabs: zero documents gives a tip, one opens it, and more
		// than one opens a list.
		if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
			// 单一在线评标，直接跳转打开单据
			if (evalDatas.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("当前业务单据没有在线评标环节。", "BidCenterEdit_6", "scm-bid-formplugin", new Object[0]));
				return;
			}
			openOnlineEvalFrom(evalDatas, qFilter_eval, bidProjectId);

			
		} else {
			Boolean commKey = Boolean.FALSE;
			Boolean techKey = Boolean.FALSE;

			// Records which evaluation types occur among the visible documents.
			for (DynamicObject evalData : evalDatas) {
				if ("BUSSINESS".equals(evalData.getString("evaltype"))) {
					commKey = Boolean.TRUE;
				}
				if ("TECHNICAL".equals(evalData.getString("evaltype"))) {
					techKey = Boolean.TRUE;
				}
			}

			Boolean isOne = Boolean.FALSE;
			String oneKey = null;
			// Both types give two sub tabs; a single type gives one tab; with no documents, isOne
			// stays false and oneKey stays null.
			if (commKey && techKey) {
				isOne = Boolean.FALSE;
				oneKey = null;
			} else if (commKey) {
				isOne = Boolean.TRUE;
				oneKey = KEY_COMM_FLAG;
			} else if (techKey) {
				isOne = Boolean.TRUE;
				oneKey = KEY_TECH_FLAG;
			}

			// 加载tab页  params bidopentype -> 开标类型   oneKey -> 只启用 商务|技术  isOne -> 是否只用一个tab页 不需要子页签
			Tab evalTab = (Tab) this.getView().getControl(ONLINEEVALUATION_TABAP);
			Boolean isTriggering = BidCenterJSUtil.createOnlineEvalTap(evalTab, bidopentype, isOne, oneKey);
			if (!isTriggering) {
				evalTab.selectTab(evalTab.getCurrentTab());
			}
		}
	}

	/**
	 * 
	 * @param evalDatas     该项目下的所有在线评标的单据列表
	 * @param qFilter_eval  查询的（招标项目id和角色） 查询过滤条件
	 * @param bidProjectId  当前招标项目id
	 * 
	 */
	public void openOnlineEvalFrom(DynamicObject[] evalDatas, QFilter qFilter_eval, Long bidProjectId) {
		// Chooses what to show from the number of documents: more than one opens a list sorted
		// newest first and filtered by qFilter_eval, one opens that document, and zero opens
		// nothing.
		String formId = FormTypeConstants.getFormConstant("onlinebideval", this.getClass());
		int length = evalDatas.length;
		// 多个则打开列表
		if (length > 1) {
			String orderBys = "createtime desc";
			ListFilterParameter listFilterParameter = getListFilterParameter(qFilter_eval, orderBys);
			synOpenList(formId, bidProjectId, listFilterParameter, "onlineevaluation");
		} 
		// 单个则打开动态表单
		else if (length == 1) {
			DynamicObject evalData = evalDatas[0];
			openMainFrom(formId, evalData.getPkValue(), evalData.getString("billstatus"), "onlineevaluation");
			
		}
	}

	/**
	 * 
	 * @param qFilter 过滤条件
	 * @param orderBys 排序
	 * 
	 */
	public ListFilterParameter getListFilterParameter(QFilter qFilter, String orderBys) {
		// Wraps a single filter with an order clause, falling back to "createtime desc" when the
		// order is empty.
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(qFilter);
		if (StringUtils.isEmpty(orderBys)) {
			orderBys = "createtime desc";
		}
		ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, orderBys);
		return listFilterParameter;
	}

	/**
	 *
	 * 
	 * @param formId                表单id
	 * @param bidProjectId          招标项目id
	 * @param listFilterParameter   过滤条件
	 * @param operateKey            业务标识
	 * 
	 */
	public void synOpenList(String formId, Long bidProjectId, ListFilterParameter listFilterParameter, String operateKey) {
		// The list is single-select and opens inside the main flex panel; its close callback
		// "closeOpen" is the same one the sub forms use.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setMultiSelect(false);
		listShowParameter.setCustomParam("BidCenter", "BidCenter");
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "closeOpen"));
		OpenStyle openStyle = listShowParameter.getOpenStyle();
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey(MAIN_FLEX_PANEL);
		listShowParameter.setHasRight(true);
		listShowParameter.setCustomParam("bidProjectId", bidProjectId);
		listShowParameter.setBillFormId(formId);
		listShowParameter.setListFilterParameter(listFilterParameter);

		this.getView().showForm(listShowParameter);
		// The list page becomes the "last" sub page, so the next openMainFrom closes it first.
		this.getPageCache().put("lastFromId", formId);
		// lastPkId is cleared because a list has no single record; afterwards the duplicate check
		// in openMainFrom cannot match, and any document can be opened.
		this.getPageCache().put("lastPkId", null);
		this.getPageCache().put("lastPageId", listShowParameter.getPageId());

		// The process display is updated after the list is shown, as it is for a single form.
		controlProcess(operateKey);
	}

	/**
	 * 
	 * @param operateKey 当前业务标识
	 * 
	 */
	public void controlProcess(String operateKey) {
		IFormView view = getView();
		DynamicObject bidProject = this.getModel().getDataEntity();
		Long bidProjectId = (Long) bidProject.getPkValue();

		// Marks the current step in the process flow, shows its flex panel, and then sets which
		// tab strip is visible.
		BidCenterJSUtil.clickCurrentOp(view, operateKey, bidProjectId, this.getClass());
		// 业务流程展示评标方式
		BidCenterJSUtil.activeFlexPanel(view, operateKey);
		// 总的tab页显示评标答疑等开标方式
		controlAllTabFlex(operateKey);
	}

	/**
	 * 
	 * @param formId    当前表单/列表的id
	 * @param pkId      当前单据id
	 * @param billStatus但前单据的状态
	 * @param operateKey当前业务标识
	 * 
	 */
	public void openMainFrom(String formId, Object pkId, String billStatus, String operateKey) {
		// The "last*" keys describe the sub page currently in the panel, as written by synOpenFrom
		// or synOpenList.
		String lastFromId = this.getPageCache().get("lastFromId");
		String lastPkId = this.getPageCache().get("lastPkId");
		String lastPageId = this.getPageCache().get("lastPageId");

		// Asking again for the form and record already shown does nothing.
		if (formId.equals(lastFromId)) {
			if (pkId.toString().equals(lastPkId)) {
				return;
			}
		}

		// The request is stored before the old page closes, because closedCallBack reads these
		// keys under "closeOpen" to open the new document.
		this.getPageCache().put("currentFromId", formId);
		this.getPageCache().put("currentPkId", pkId.toString());
		this.getPageCache().put("currentBillStatus", billStatus);
		this.getPageCache().put("currentOperateKey", operateKey);

		// With no previous sub page, the document is opened at once; otherwise it is opened later
		// by the close callback of the old page.
		if (StringUtils.isNotEmpty(lastPageId)) {
			IFormView subPageView = getView().getView(lastPageId);
			if (subPageView != null) {
				try {
					subPageView.close();
					// 招标邀请
					if ("rebm_supplierinvitation".equals(formId)) {
						// For the supplier invitation form, the new page is opened here right
						// after the close instead of waiting for the callback.
						synOpenFrom(formId, pkId, billStatus, operateKey);
					} else {
						// Pushes the pending close of the old sub page to the client, which then
						// raises its "closeOpen" callback.
						getView().sendFormAction(subPageView);
					}
				} catch (Exception exception) {
					// Any failure during the swap is only logged, so the panel may keep its old
					// content.
					BizLog.log(exception.getMessage());
				}
			}
		} else {
			synOpenFrom(formId, pkId, billStatus, operateKey);
		}
	}

	/**
	 * 
	 * @param formId    当前表单/列表的id
	 * @param pkId      当前单据id
	 * @param billStatus但前单据的状态
	 * @param operateKey当前业务标识
	 * 
	 */
	public void synOpenFrom(String formId, Object pkId, String billStatus, String operateKey) {
		// Builds the sub page shown in the main flex panel; the "BidCenter" and "operateKey"
		// custom params go along with the opened form.
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setCustomParam("BidCenter", "BidCenter");
		showParameter.setCustomParam("operateKey", operateKey);
		showParameter.setCloseCallBack(new CloseCallBack(this, "closeOpen"));
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey(MAIN_FLEX_PANEL);
		showParameter.setOpenStyle(openStyle);
		showParameter.setPkId(pkId);
		showParameter.setFormId(formId);
		showParameter.setHasRight(true);

		// With edit permission QXX0003, the status comes from the bill status, so voided documents
		// still open in view mode; without it every document opens in view mode.
		Boolean haveOpPermission = checkOpPermission("QXX0003", formId);
		if (haveOpPermission) {
			showParameter.setStatus(convertOperationStatus(billStatus));
			showParameter.setBillStatus(convertBillOperationStatus(billStatus));
		} else {
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setBillStatus(BillOperationStatus.VIEW);
		}

		this.getView().showForm(showParameter);
		// Recording the new page as "last" lets the next request detect a duplicate and close this
		// page.
		this.getPageCache().put("lastFromId", formId);
		this.getPageCache().put("lastPkId", pkId.toString());
		this.getPageCache().put("lastPageId", showParameter.getPageId());

		controlProcess(operateKey);
	}
	
	/**
	 * 判断 操作权限,这里的操作权限指的是相应动态表单的某些操作（保存、提交、作废...）
	 * 
	 * @param permisionCode  QXX0003 修改权限,QXX0002 新增权限
	 * @param formId         表单的id
	 * @return
	 */
	public boolean checkOpPermission(String permisionCode,String formId) {
		// Works like the three-argument version, but always checks against the project bound to
		// this form.
		DynamicObject ent = this.getModel().getDataEntity();
		String appId = getView().getFormShowParameter().getServiceAppId();
		// 单据的创建机构
		long orgId = (Long) ent.getDynamicObject("org").getPkValue();
		// 判断是否具有该单据的创建机构的操作权限
		boolean orgHasPermission = PermissionUtils.checkPermission(permisionCode, orgId, appId, formId);
		// 委托组织
		DynamicObject entrustmentorgunit =  ent.getDynamicObject("entrustmentorgunit");
		if (entrustmentorgunit == null) {
			return orgHasPermission ;
		} else {
			Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
			// 判断委托组织是否具有该单据的创建机构的操作权限
			boolean entrustmentorgHasPermission = PermissionUtils.checkPermission(permisionCode,
					entrustmentorgunitId, appId, formId);
			return (orgHasPermission || entrustmentorgHasPermission);
		}
	}

	/**
	 * 单据作废时以查看状态打开，其他都以编辑状态打开
	 * 
	 * @param value   单据的状态
	 * 
	 */
	public OperationStatus convertOperationStatus(String value) {
		// Both voided states open in view mode; every other status, including null, opens in edit
		// mode.
		if (BillStatusEnum.INVALID.getVal().equals(value)) {
			return OperationStatus.VIEW;
		} else if (BillStatusEnum.INVALIDXX.getVal().equals(value)) {
			return OperationStatus.VIEW;
		}
		return OperationStatus.EDIT;
	}

	/**
	 * 动态表单UI显示 根据单据不同的状态展示不同的按钮
	 * 
	 * @param value   单据的状态
	 * 
	 */
	public BillOperationStatus convertBillOperationStatus(String value) {
		// Saved and DISBEGIN documents show edit buttons, submitted ones submit buttons and
		// audited ones audit buttons; voided, published and adjusting documents are view only, and
		// unknown statuses fall back to edit.
		if (BillStatusEnum.SAVE.getVal().equals(value) || BillStatusEnum.DISBEGIN.getVal().equals(value))
			return BillOperationStatus.EDIT;
		else if (BillStatusEnum.SUBMIT.getVal().equals(value))
			return BillOperationStatus.SUBMIT;
		else if (BillStatusEnum.AUDITED.getVal().equals(value))
			return BillOperationStatus.AUDIT;
		else if (BillStatusEnum.INVALID.getVal().equals(value))
			return BillOperationStatus.VIEW;
		else if (BillStatusEnum.PUBLISHED.getVal().equals(value))
			return BillOperationStatus.VIEW;
		else if (BillStatusEnum.ADJUSTING.getVal().equals(value))
			return BillOperationStatus.VIEW;
		else if (BillStatusEnum.INVALIDXX.getVal().equals(value))
			return BillOperationStatus.VIEW;
		else
			return BillOperationStatus.EDIT;
	}

	/**
	 * 
	 * 窗口关闭回调
	 * 
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		// After the new-answer window closes, the answer step opens only if a record was actually
		// saved for the project.
		if ("newanswer".equals(actionId)) {
			DynamicObject bidProject = this.getModel().getDataEntity();
			Long bidProjectId = (Long) bidProject.getPkValue();
			String formId = FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass());
			QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
			Boolean haveAnswerDataReco = QueryServiceHelper.exists(formId, new QFilter[] { bidFilter });
			if (haveAnswerDataReco) {
				doBidProcessOp("bidanswerquestion");
			} 
			return;
		}

		// An exitmark set while a sub page was open closes the center instead of opening the next
		// page.
		boolean exitmark = this.getModel().getDataEntity().getBoolean("exitmark");
		if (exitmark) {
			this.getView().close();
			return;
		}

		// Only the sub pages opened by this plugin use "closeOpen"; other callbacks stop here.
		if (!"closeOpen".equals(actionId)) {
			return;
		}
		// The panel is hidden while empty; the requested document, if any, is then opened into it.
		this.getView().setVisible(Boolean.FALSE, new String[] { MAIN_FLEX_PANEL });
		String currentFromId = this.getPageCache().get("currentFromId");
		String id = this.getPageCache().get("currentPkId");

		// No requested pk, for example when a list was the last request, means nothing is opened.
		if (StringUtils.isEmpty(id)) {
			return;
		}
		Long currentPkId = Long.parseLong(id);
		String currentBillStatus = this.getPageCache().get("currentBillStatus");
		String operateKey = this.getPageCache().get("currentOperateKey");
		synOpenFrom(currentFromId, currentPkId, currentBillStatus, operateKey);
	}

	/**
	 * 动态控制Tab页签
	 * 
	 * @param operateKey
	 * 
	 */
	public void controlAllTabFlex(String operateKey) {
		// Everything is hidden first, so only the strip that belongs to the new step can stay
		// visible.
		this.getView().setVisible(Boolean.FALSE, new String[] {ALL_TABAP_FLEX, ANSWERQUESTION_TABAP, BIDOPEN_TABAP,
				ONLINEEVALUATION_TABAP, BIDEVALUATION_TABAP, BIDBUSTALK_TABAP});

		DynamicObject bidProject = this.getModel().getDataEntity();
		String bidopentype = bidProject.getString("bidopentype");

		switch (operateKey) {
		case "bidanswerquestion":
			this.getView().setVisible(Boolean.TRUE, new String[] { ALL_TABAP_FLEX, ANSWERQUESTION_TABAP });
			break;
		case "bidopen":
			// 联合开标 顶部tab不显示
			if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { ALL_TABAP_FLEX, BIDOPEN_TABAP });
			}
			break;
		case "onlineevaluation":
			// 单一在线评标 顶部tab不显示
			if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { ALL_TABAP_FLEX, ONLINEEVALUATION_TABAP });
			}
			break;
		case "bidevaluation":
			// 联合评标 顶部tab不显示
			if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { ALL_TABAP_FLEX, BIDEVALUATION_TABAP });
			}
			break;
		case "bidbustalk":
			this.getView().setVisible(Boolean.TRUE, new String[] { ALL_TABAP_FLEX, BIDBUSTALK_TABAP });
			break;
		default:
			this.getView().setVisible(Boolean.FALSE, new String[] { ALL_TABAP_FLEX });
			break;
		}
	}
	
	/**
	 * Role id compared with the current user's role set to tell bid admins from committee members.
	 */
	public String getBidAdminRoleID() {
		return "/FFXFSRKI73+";
	}
	
	/**
	 * 
	 * @param bidProjectId 招标项目id
	 * 
	 */
	public QFilter getProficientFilter(Long bidProjectId) {
		// 当前用户的角色不是招标管理员，走招标项目的逻辑
		QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
		// Limits results to documents of the project where the current user is listed as an
		// evaluator.
		RequestContext requestContext = RequestContext.get();
		Long userId = Long.valueOf(requestContext.getUserId());
		QFilter filter = new QFilter("bidevaluator.proficientname.id", "=", userId);
		return bidFilter.and(filter);
	}
	
	/**
	 * 
	 * @param bidProjectId 招标项目id
	 *  按当前用户在项目成员及负责人中的评标职责返回过滤条件
	 *  没有对应职责时返回空
	 *  
	 */
	public QFilter getDirectorOrAppraiserFilter(Long bidProjectId) {
		// Returns the whole project for a member who is a director or holds the evaluation duty or
		// both halves, an evaltype filter for a single half, and null when no duty matches.
		QFilter bidFilter = new QFilter("bidproject", "=", bidProjectId);
		RequestContext requestContext = RequestContext.get();
		Long userId = Long.valueOf(requestContext.getUserId());
		QFilter qFilter = new QFilter("user", "=", userId);
		String bidProjectMemberFormId = FormTypeConstants.getFormConstant("memberentity", this.getClass());
		// The member and the leader entries are both looked up for the same user and project.
		DynamicObject member = BusinessDataServiceHelper.loadSingle(bidProjectMemberFormId,
				"entryid,bidproject,respbusiness,isdirector", new QFilter[] { qFilter, bidFilter });
		DynamicObject leader = BusinessDataServiceHelper.loadSingle("bid_leadermemberentity",
				"entryid,bidproject,respbusiness,isdirector", new QFilter[] { qFilter, bidFilter });
		QFilter qFilter_eval = null;
		if (member != null) {
			boolean isdirector = member.getBoolean("isdirector");
			if (isdirector) {
				qFilter_eval = bidFilter;
			} else {
				String respbusiness = member.getString("respbusiness");
				if (respbusiness.contains(RespBusiness.BidEvaluation.getVal())) {
					qFilter_eval = bidFilter;
				} else if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())
						&& respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
					qFilter_eval = bidFilter;
				} else if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())) {
					qFilter_eval = new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()).and(bidFilter);
				} else if (respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
					qFilter_eval = new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()).and(bidFilter);
				}
			}
		}

		// A matching leader entry replaces the member's result; a leader entry with no matching
		// duty keeps it.
		if (leader != null) {
			String respbusiness = leader.getString("respbusiness");
			if (respbusiness.contains(RespBusiness.BidEvaluation.getVal())) {
				qFilter_eval = bidFilter;
			} else if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())
					&& respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
				qFilter_eval = bidFilter;
			} else if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())) {
				qFilter_eval = new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()).and(bidFilter);
			} else if (respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
				qFilter_eval = new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()).and(bidFilter);
			}
		}

		// Callers join a non-null result with the evaluator filter using or.
		return qFilter_eval;
	}
}
