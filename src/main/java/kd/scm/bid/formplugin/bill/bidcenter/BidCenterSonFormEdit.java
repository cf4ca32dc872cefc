/*
 * Plugin for bill forms opened inside the bid center that decides, before binding data, whether
 * the current user may edit the form, and keeps the parent center view in sync. beforeBindData
 * resolves the project id, drops the show status to VIEW when the user has no matching
 * responsibility as leader or member, then raises it to EDIT for project directors. When the
 * BidCenter custom parameter is set, itemClick and afterDoOperation write exitmark or refreshmark
 * into the parent model and push it with sendFormAction. afterBindData pre-fills a new project
 * once and hides toolbar buttons on project forms.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidCenterSonFormEdit extends AbstractFormPlugin implements ClickListener {
	/**
	 * Acts only on message-center opens (apptype mcenter) of a form id ending in bidevaluation:
	 * the open is cancelled with a message when pkId is missing or no record with that id exists
	 * in that form's entity. pkId must be numeric text, since Long.parseLong throws otherwise.
	 */
	@Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();
        String apptype = (String) formShowParameter.getCustomParam("apptype");
        if (apptype != null && apptype.equals("mcenter")) {
            String formId = (String) formShowParameter.getCustomParam("formId");
            if (formId != null && formId.endsWith("bidevaluation")) {
                String pkId = (String) formShowParameter.getCustomParam("pkId");
                if (pkId == null || !QueryServiceHelper.exists(formId, Long.parseLong(pkId))) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("已重新调整评标专家，请从评标列表查看。", "BidCenterSonFormEdit_1", "scm-bid-business", new Object[0]));
                }
            }
        }
    }

	/**
	 * Subscribes this plugin to the tbmain toolbar so that itemClick receives its button clicks.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar toolbar = this.getView().getControl("tbmain");
		toolbar.addItemClickListener(this);
	}

	/**
	 * Picks a role id by the form id's prefix before the first underscore, e.g. rebm_bidopen
	 * splits to rebm and returns that app's constant; null, empty or any other prefix gives an
	 * empty string.
	 */
	public String getBidAdminRoleID(String formId) {
		if(formId == null || "".equals(formId))
		{
			return "";
		}
		String[] values = formId.split("_");		
		// A form id made only of underscores splits into an empty array, so this check also covers
		// that case.
		if(values.length > 0)
		{
			//采购标准
			if("bid".equals(values[0]))
			{
				return "/FFXFSRKI73+";
			}
			if("rebm".equals(values[0]))
			{
				return "/V6OAY0JH+8R";
			}
			
		}
		return "";
	}

	//标准采购打开招标管理系统管理员不做权限控制
	//各节点打开后判断当前人的角色是否与当前业务负责人的责任一致，不一致不能编辑
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView parentView = this.getView();
		FormShowParameter formShowParameter = parentView.getFormShowParameter();
		RequestContext requestContext = RequestContext.get();
		String userId = requestContext.getUserId();
		// The event source is cast to BillView; formId then selects every branch below.
		String formId = ((BillView)(e.getSource())).getFormId();
		

		// 如果当前人员为招标管理系统管理员，不做权限控制
		Set<String> roleIds = PermissionServiceHelper.getRolesByUser(Long.parseLong(userId));
		 // Users holding the role for this form's prefix skip all checks below and keep the status
		 // the form was opened with.
		 if(roleIds.contains(getBidAdminRoleID(formId)))
		 {
			 return;
		 }
		
		// 获取当前表单内容
		IDataModel setModel = this.getModel();
		DynamicObject dataEntity = setModel.getDataEntity(true);

		// 获取表单当前项目 Id
		long projectId = 0L;
		BizLog.log("wbyformId" + formId);
		// A Boolean bidproject field means the record is the project itself, so its own id is
		// used; on the rebm document-edit and supplier-invitation forms with an empty bidproject,
		// the bidproject custom parameter must hold a non-null Long for the cast; otherwise the
		// referenced project's primary key is used, which needs bidproject set.
		Object bidproject = dataEntity.get("bidproject");
		if (bidproject instanceof Boolean) {
			projectId = dataEntity.getLong("id");
		} else if (dataEntity.getDynamicObject("bidproject") == null
				&& "rebm_biddocument_edit".equals(formId)) {
			projectId = (long) formShowParameter.getCustomParam("bidproject");
		} else if (dataEntity.getDynamicObject("bidproject") == null
				&& "rebm_supplierinvitation".equals(formId)) {
			projectId = (long) formShowParameter.getCustomParam("bidproject");
		} else {
			projectId = (long)(dataEntity.getDynamicObject("bidproject").getPkValue());
		}
		BizLog.log("wbyprojectId" + String.valueOf(projectId));
		// A zero project id leaves the status as opened.
		if ( projectId == 0L) {
			return;
		}

		// Open forms choose the responsibility filter by opentype: a technical open matches
		// respbusiness containing the TechnicalOpen code, a business open also accepts the general
		// BidOpen code, a multi open needs BidOpen.
		if ("bid_bidopen".equals(formId) || "rebm_bidopen".equals(formId)) {
			String opentype = dataEntity.getString("opentype");
			QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
			QFilter qFilter1 = new QFilter("bidproject", "=", projectId);
			QFilter qFilter3 = new QFilter("isdirector", "=", "1");
			// Stays an in-filter over an empty list when opentype matches none of the three enum
			// values.
			QFilter qFilter2=new QFilter("respbusiness", "in", new ArrayList<>());
			if(BidOpenTypeEnum.TECHNICAL.getValue().equals(opentype)){
				qFilter2= new QFilter("respbusiness", "like", "%"+RespBusiness.TechnicalOpen.getVal()+"%");
			}else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(opentype)){
				qFilter2=new QFilter("respbusiness", "like", "%"+RespBusiness.BusinessOpen.getVal()+"%").or(new QFilter("respbusiness", "like", "%"+RespBusiness.BidOpen.getVal()+"%"));
			}else if(BidOpenTypeEnum.MULTI.getValue().equals(opentype)){
				qFilter2=new QFilter("respbusiness", "like", "%"+RespBusiness.BidOpen.getVal()+"%");
			}
			// The leader lookup matches user, project, director flag and responsibility; the
			// member lookup below uses the same conditions without the director flag.
			qFilter.and(qFilter1);
			qFilter.and(qFilter3).and(qFilter2).toArray();
		DynamicObject objleader = BusinessDataServiceHelper.loadSingle("bid_leadermemberentity", "id", qFilter.toArray());
		QFilter qFilter4 =new QFilter("user", "=", Long.parseLong(userId));
		qFilter4.and(qFilter1).and(qFilter2);
		DynamicObject objmem = BusinessDataServiceHelper.loadSingle("bid_memberentity","id", qFilter4.toArray());
			// With neither a leader nor a member record for this responsibility, the form opens
			// read-only.
			if (objleader == null && objmem == null) {
				formShowParameter.setStatus(OperationStatus.VIEW);
			}
			// Runs after the downgrade so that any director member of the project gets EDIT,
			// whatever their responsibility codes.
			QFilter qFilter5 = new QFilter("user", "=", Long.parseLong(userId));
			qFilter5.and(new QFilter("bidproject", "=", projectId)).and(new QFilter("isdirector", "=", "1"));
			DynamicObject[] load = BusinessDataServiceHelper.load("bid_memberentity", "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter5});
			if(load.length>0){
				formShowParameter.setStatus(OperationStatus.EDIT);
			}
		} else if ("bid_bidevaluation".equals(formId) || "rebm_bidevaluation".equals(formId) || "bid_onlinebideval".equals(formId) || "rebm_onlinebideval".equals(formId) ||
				"bid_onlinebideval_ex".equals(formId) || "rebm_onlinebideval_ex".equals(formId)) {
			// Evaluation forms mirror the open branch using evaltype, and every concrete type also
			// accepts the general BidEvaluation code.
			String evaltype = dataEntity.getString("evaltype");
			QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
			QFilter qFilter1 = new QFilter("bidproject", "=", projectId);
			QFilter qFilter3 = new QFilter("isdirector", "=", "1");
			QFilter qFilte2=new QFilter("respbusiness", "in", new ArrayList<>());
			if(BidOpenTypeEnum.TECHNICAL.getValue().equals(evaltype)){
				qFilte2= new QFilter("respbusiness", "like", "%"+RespBusiness.TechnicalEval.getVal()+"%").or(new QFilter("respbusiness", "like", "%"+RespBusiness.BidEvaluation.getVal()+"%"));
			}else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(evaltype)){
				qFilte2=new QFilter("respbusiness", "like", "%"+RespBusiness.BusinessEval.getVal()+"%").or(new QFilter("respbusiness", "like", "%"+RespBusiness.BidEvaluation.getVal()+"%"));
			}else if(BidOpenTypeEnum.MULTI.getValue().equals(evaltype)){
				qFilte2=new QFilter("respbusiness", "like", "%"+RespBusiness.BidEvaluation.getVal()+"%");
			}
			qFilter.and(qFilter1);
			qFilter.and(qFilter3).and(qFilte2).toArray();
			DynamicObject objleader = BusinessDataServiceHelper.loadSingle("bid_leadermemberentity", "id", qFilter.toArray());
			QFilter qFilter4 =new QFilter("user", "=", Long.parseLong(userId));
			qFilter4.and(qFilter1).and(qFilte2);
			DynamicObject objmem = BusinessDataServiceHelper.loadSingle("bid_memberentity", "id",qFilter4.toArray());
			// flag stays true except on online evaluation forms whose bidevaluator.proficientname
			// id equals the current user; e.g. user 1001 opening a record with that evaluator id
			// 1001 is not forced to VIEW by the membership check.
			Boolean flag = Boolean.TRUE;
			if("bid_onlinebideval".equals(formId) || "bid_onlinebideval_ex".equals(formId)  || "rebm_onlinebideval".equals(formId) || "rebm_onlinebideval_ex".equals(formId)){
				long df = dataEntity.getLong("bidevaluator.proficientname.id");
				if(df == Long.parseLong(userId)){
					flag = Boolean.FALSE;
				}
			}
			if (objleader == null && objmem == null && flag) {
				formShowParameter.setStatus(OperationStatus.VIEW);
			}
			// Director upgrade to EDIT, done last so it overrides the VIEW set just above.
			getIsdirector(formShowParameter, userId, projectId,formId);
		}else
		{
			// 打开表单状态
			OperationStatus status = formShowParameter.getStatus();
			// A publish form opened as ADDNEW is remembered so the director upgrade below keeps
			// ADDNEW instead of switching to EDIT.
			boolean isRePublish_new = false;
			if (("bid_bidpublish".equals(formId) || "rebm_bidpublish".equals(formId)) && status.equals(OperationStatus.ADDNEW)) {
				isRePublish_new = true;
			}
			
			QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
			QFilter qFilter1 = new QFilter("bidproject", "=", projectId);
			// The code comes from getRespBusinessNo, e.g. bid_decision gives 08 and the filter
			// becomes like %08%; an unmapped form gives the text null, so the filter becomes
			// %null%.
			QFilter qFilter2 = new QFilter("respbusiness", "like", "%" + this.getRespBusinessNo(formId) + "%");
			// 若为分册形式，查询 分册管理条件排除
			if("rebm_biddocument_edit".equals(formId) || "bid_biddocument_edit".equals(formId))
			{
				boolean isseparatedoc = dataEntity.getBoolean("isseparatedoc");
				if(isseparatedoc)
				{
					// For a separated document a match on 03 or 04 replaces the 09 code.
					qFilter2 = new QFilter("respbusiness", "like", "%03%").or(new QFilter("respbusiness", "like", "%04%"));
				}
			}
			QFilter qFilter3 = new QFilter("isdirector", "=", "1");
			qFilter.and(qFilter1).and(qFilter2).and(qFilter3);
			String entityName = "bid_leadermemberentity";
			String selectProperties = "entryid,bidproject,respbusiness,isdirector";
			// Unlike the other branches, these lookups use load and test the arrays for null or
			// empty.
			DynamicObject[] load = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[] { qFilter });
			QFilter qFilter4 =new QFilter("user", "=", Long.parseLong(userId));
			qFilter4.and(qFilter1).and(qFilter2);
			DynamicObject[] memload = BusinessDataServiceHelper.load("bid_memberentity","entryid,bidproject,respbusiness,isdirector", new QFilter[] { qFilter4 });

			// 若未查询到，则打开状态置为查看
			if ((load == null || load.length < 1) && (memload == null || memload.length<1)) {
				formShowParameter.setStatus(OperationStatus.VIEW);
			}
			// Director members of the project get EDIT, or keep ADDNEW for a new publish,
			// overriding the VIEW set above.
			QFilter qFilter5 = new QFilter("user", "=", Long.parseLong(userId));
			qFilter5.and(new QFilter("bidproject", "=", projectId)).and(new QFilter("isdirector", "=", "1"));
			DynamicObject[] isdirectorload = BusinessDataServiceHelper.load("bid_memberentity", "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter5});
			if (isdirectorload.length > 0) {
				if (isRePublish_new) {
					// 重新发布时保持新增状态
					formShowParameter.setStatus(OperationStatus.ADDNEW);
				} else {
					formShowParameter.setStatus(OperationStatus.EDIT);
				}

			}
		}

	}

	/**
	 * Loads the user's director rows in bid_memberentity for the project and sets EDIT if any
	 * exist; it only ever raises the status, so any VIEW downgrade must come before the call.
	 */
	public void getIsdirector(FormShowParameter formShowParameter, String userId, long projectId,String formId){
		QFilter qFilter5 = new QFilter("user", "=", Long.parseLong(userId));
		qFilter5.and(new QFilter("bidproject", "=", projectId)).and(new QFilter("isdirector", "=", "1"));
		DynamicObject[] load = BusinessDataServiceHelper.load("bid_memberentity", "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter5});
		if(load.length>0){
			formShowParameter.setStatus(OperationStatus.EDIT);
		}
	}

	/**
	 * 根据 表单名称 获取对应的业务责任编码
	 *
	 * @param formId 表单标识
	 * @return 业务责任编码
	 */
	public String getRespBusinessNo(String formId) {
		// The default is the literal text null, so the result is never a null reference; each bid
		// and rebm id pair maps to the same two-digit code. formId must be non-null, as a switch
		// on a null string throws NullPointerException.
		String bizNo = "null";
		switch (formId) {
			// 采购项目
			case "bid_project":
			case "rebm_project":
				bizNo = "01";
				break;
			// 资审邀请
			case "bid_supplierinvitation":
			case "rebm_supplierinvitation":
				bizNo = "02";
				break;
			// 招标文件
			case "bid_biddocument_edit":
			case "bid_biddocument_history":
			case "rebm_biddocument_edit":
				bizNo = "09";
				break;
			// 招标发布
			case "bid_bidpublish":
			case "bid_bidpublish_history":
			case "rebm_bidpublish":
				bizNo = "05";
				break;
			// 答疑澄清
			case "bid_answerquestion":
			case "rebm_answerquestion":
			case "bid_answerquestion_reco":
			case "rebm_answerquestion_reco":
				bizNo = "10";
				break;
			// 开标准备
			case "bid_bidopen":
			case "rebm_bidopen":
				bizNo = "06";
				break;
			// 评标准备
			case "bid_bidevaluation":
			case "rebm_bidevaluation":
				bizNo = "07";
				break;
			// 定标准备
			case "bid_decision":
			case "rebm_decision":
				bizNo = "08";
				break;
			// 商务谈判
			case "bid_bustalk":
			case "rebm_bustalk":
				bizNo = "15";
				break;
			// 签字澄清
			case "bid_clarificaiton":
			case "rebm_clarificaiton":
				bizNo = "18";
				break;
			// 底价制定
			case "bid_bottom_make":
			case "rebm_bottom_make":
				bizNo = "19";
				break;
			default:
				break;
		}
		return bizNo;
	}

	/**
	 * Acts only when the form was opened from the center (non-empty BidCenter parameter) and the
	 * clicked item is bar_close; it then tells the parent to exit.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String customParam = (String) formShowParameter.getCustomParam("BidCenter");
		if (!(StringUtils.isNotEmpty(customParam) && "bar_close".equals(key)))
			return;
		sendExitActionToParent();
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		FormShowParameter formShowParameter = getView().getFormShowParameter();

		// 新增项目时携带的自定义参数
		String bidCenterNewBid = (String) formShowParameter.getCustomParam("BidCenterNewBid");
		// On the first bind of a new project opened with BidCenterNewBid, org is set from the org
		// custom parameter and entrustmentorgunit is cleared.
		if (StringUtils.isNotEmpty(bidCenterNewBid)){
			OperationStatus status = formShowParameter.getStatus();
			if (OperationStatus.ADDNEW.equals(status)) {
				String customParam = getPageCache().get("first");
				if (StringUtils.isEmpty(customParam)) {
					String orgId = (String) formShowParameter.getCustomParam("org");
					getModel().setValue("org", orgId);
					getModel().setValue("entrustmentorgunit", null);
					// Marks the model unchanged so the pre-filled values alone do not count as
					// user edits.
					getModel().setDataChanged(false);
					// The page-cache flag limits the pre-fill to the first bind of this page.
					getPageCache().put("first", "first");
				}
			}
		}

		String customParam = (String) formShowParameter.getCustomParam("BidCenter");
		String formId = formShowParameter.getFormId();
		// 从中心打开该页面时
		if (StringUtils.isNotEmpty(customParam)) {
			// getFormIdByApp(project, rebm) yields rebm_project, so both project forms hide the
			// new button here.
			if ("bid_project".equals(formId) || this.getFormIdByApp("project", REBM_APPID).equals(formId)) {
				doBidProjectInSon();
			}
			IFormView parentView = getView().getParentView();
			// Makes the parent's mainflexpanel visible and pushes that change to the client
			// through sendFormAction.
			parentView.setVisible(Boolean.TRUE,new String[]{"mainflexpanel"});
			getView().sendFormAction(parentView);
		}
		
		
		if ("bid_project".equals(formId) || this.getFormIdByApp("project", REBM_APPID).equals(formId)) {
			DynamicObject dataEntity = getModel().getDataEntity();
			// 当前项目为招标管理系统预置的项目（不能删除项目）
			String datasource = dataEntity.getString("datasource");
			String billstatus = dataEntity.getString("billstatus");
			// Only a project with datasource 2 and billstatus A is switched to bill edit status
			// with its delete button hidden.
			if ("2".equals(datasource) && "A".equals(billstatus)) {
				((IBillView)getView()).setBillStatus(BillOperationStatus.EDIT);
				this.getView().setVisible(Boolean.FALSE, "bar_del");
			}
		}
	}

	/**
	 * Runs after successful operations only, a null result counting as success, and only on
	 * center-opened forms: close and delete variants tell the parent to exit, while submit,
	 * unsubmit, audit, unaudit, confirmpublish and confirmopen refresh this view and post a
	 * refresh mark to the parent.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		OperationResult opResult = args.getOperationResult();
		if (opResult != null && !opResult.isSuccess())
			return;
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String customParam = (String) formShowParameter.getCustomParam("BidCenter");
		if (!StringUtils.isNotEmpty(customParam))
			return;
		if ("close".equals(key) || "delete".equals(key) || "newdelete".equals(key)) {
			sendExitActionToParent();
			return;
		}
		String formId = formShowParameter.getFormId();
		// The operateKey custom parameter wins; otherwise FORMID_OPKEY_MAP supplies it, e.g.
		// rebm_bidopen gives bidopen. Forms absent from the map, such as bid_answerquestion, get
		// null and skip the refresh unless the parameter is set.
		String opKey = formShowParameter.getCustomParam("operateKey") == null ? FORMID_OPKEY_MAP.get(formId) : (String) formShowParameter.getCustomParam("operateKey");
		if (StringUtils.isNotEmpty(opKey)
				&& ("submit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "unaudit".equals(key)
				|| "confirmpublish".equals(key) || "confirmopen".equals(key))) {
			getView().invokeOperation("refresh");
			sendRefreshActionToParent(opKey);
		}
		// Project forms hide bar_new again after every successful operation, not only on bind.
		if ("bid_project".equals(formId) || this.getFormIdByApp("project", REBM_APPID).equals(formId)) {
			doBidProjectInSon();
		}
	}

	/**
	 * Maps each bid and rebm form id to the key sent in refreshmark, both apps sharing keys; the
	 * rebm keys are built by getFormIdByApp at construction, which works because its inputs are
	 * compile-time constants.
	 */
	protected Map<String, String> FORMID_OPKEY_MAP = new HashMap<String, String>() {
		{
			put("bid_project", "bidproject");
			put("bid_biddocument_edit", "biddocument");
			put("bid_supplierinvitation", "supplierinvitation");
			put("bid_bidpublish", "bidpublish");
			put("bid_answerquestion_reco", "bidanswerquestion");
			put("bid_bidopen", "bidopen");
			put("bid_onlinebideval", "onlineevaluation");
			put("bid_bidevaluation", "bidevaluation");
			put("bid_bustalk", "bidbustalk");
			put("bid_decision", "biddecision");
			put("bid_bottom_make", "bidbottommake");

			put(getFormIdByApp("project", REBM_APPID), "bidproject");
			put(getFormIdByApp("biddocument_edit", REBM_APPID), "biddocument");
			put(getFormIdByApp("supplierinvitation", REBM_APPID), "supplierinvitation");
			put(getFormIdByApp("bidpublish", REBM_APPID), "bidpublish");
			put(getFormIdByApp("answerquestion_reco", REBM_APPID), "bidanswerquestion");
			put(getFormIdByApp("bidopen", REBM_APPID), "bidopen");
			put(getFormIdByApp("onlinebideval", REBM_APPID), "onlineevaluation");
			put(getFormIdByApp("bidevaluation", REBM_APPID), "bidevaluation");
			put(getFormIdByApp("bustalk", REBM_APPID), "bidbustalk");
			put(getFormIdByApp("decision", REBM_APPID), "biddecision");
			put(getFormIdByApp("bottom_make", REBM_APPID), "bidbottommake");
		}
	};

	// app_id
	public static final String BID_APPID = "bid";
	public static final String REBM_APPID = "rebm";


	/**
	 * Sets exitmark to true on the parent's model and sends the form action so the parent view
	 * gets the change.
	 */
	public void sendExitActionToParent() {
		IFormView parentView = getView().getParentView();
		parentView.getModel().setValue("exitmark", Boolean.TRUE);
		getView().sendFormAction(parentView);
	}

	public void sendRefreshActionToParent(String opKey) {
		IFormView parentView = getView().getParentView();
		// A dashless UUID makes each value distinct, e.g. bidopen# followed by 32 hex characters,
		// so a repeated refresh with the same opKey still writes a new value.
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		parentView.getModel().setValue("refreshmark", opKey + "#" + uuid);
		getView().sendFormAction(parentView);
	}

	/**
	 * 项目在个中心中的相关操作
	 */
	public void doBidProjectInSon() {
		// 不显示新增按钮
		getView().setVisible(Boolean.FALSE, "bar_new");

	}

	/**
	 * 自动根据表单类型和应用根据拼接,表单标识
	 *
	 * @param formTypeConstants 表单类型
	 * @param appId             应用
	 * @return 表单
	 */
	public String getFormIdByApp(String formTypeConstants, String appId) {
		// Unknown or null app ids fall back to the bid prefix, e.g. (bidopen, x) gives
		// bid_bidopen.
		if (BID_APPID.equals(appId)) {
			return BID_APPID + "_" + formTypeConstants;
		} else if (REBM_APPID.equals(appId)) {
			return REBM_APPID + "_" + formTypeConstants;
		}
		return BID_APPID + "_" + formTypeConstants;
	}

}
