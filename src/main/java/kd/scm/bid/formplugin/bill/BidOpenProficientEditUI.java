/*
 * Lets a user confirm the evaluation experts of one bid-open record, whose id arrives as the "id"
 * custom parameter. afterBindData copies the saved expert rows into the entry grid and caches, in
 * the page cache, comma-joined expert ids and their technical and commercial flags as the starting
 * state. Experts are added either through a multi-select list (itemClick, createF7,
 * closedCallBack) or through the extraction form (beforeDoOperation on "extractproficient", then
 * closedCallBack). After a successful "savebidopen", afterDoOperation compares that cached
 * starting state with the current rows. It then rebuilds the next-step and online-evaluation
 * records, removes or repoints their workflow messages, notifies newly added experts and closes
 * the view.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * @Description 评标专家确认 编辑界面UI插件
 */
public class BidOpenProficientEditUI extends AbstractFormPlugin {
	/**
	 * 开标服务
	 */
	private IBidOpenService bidOpenService = new BidOpenServiceImpl();
	/**
	 * Used only after a confirmed save, to rebuild the project's next-step and online-evaluation
	 * records.
	 */
	private IBidProjectService projectService = new BidProjectServiceImpl();
	private IOnlineBidEvalService onlineBidEvalService  = new OnlineBidEvalServiceImpl();

	/**
	 * Copies each saved expert row into a fresh grid row and snapshots the starting experts for
	 * later comparison at save time.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// A missing or non-numeric "id" parameter makes parseLong throw, so the form cannot bind
		// without it.
		String value = (String) this.getView().getFormShowParameter().getCustomParam("id");
		Long id = Long.parseLong(value);
		DynamicObject obj = bidOpenService.getBidOpenById(id);
		DynamicObject bidProject = obj.getDynamicObject("bidproject");
		String docTypeStr = bidProject.getString("doctype");
		IDataModel model = getModel();
		DynamicObjectCollection coll = obj.getDynamicObjectCollection("bidopen_proficient");
		int i = 0;
		EntryGrid proficientEntrys = this.getView().getControl("bidopen_proficient");
		IEntryOperate operate = proficientEntrys.getModel();
		operate.getEntryRowCount("bidopen_proficient");
		// Kept in the "bidopen" field so afterDoOperation can read the bid-open id back after
		// saving.
		model.setValue("bidopen", id);
		if (coll.size() > 0) {
			DynamicObjectType entryentityDT = getEntryType(this.getView().getEntityId(), "bidopen_proficient");
			StringBuilder startProficientIds = new StringBuilder();
			StringBuilder startProficientec = new StringBuilder();
			StringBuilder startProficienbus = new StringBuilder();
			for (DynamicObject temp : coll) {
				// Each pass appends one row, and i counts the source rows, so the row just created
				// is addressed by index i.
				DynamicObject proficientEntry = new DynamicObject(entryentityDT);
				proficientEntry.setParent(getModel().getDataEntity());
				getModel().createNewEntryRow("bidopen_proficient", proficientEntry);
				DynamicObject proficient = temp.getDynamicObject("proficient");// 评审专家F7
				// Only rows that have an expert go into the cache strings, so the id list and the
				// flag lists stay aligned position by position. Example: experts 101 (technical
				// true) and 202 (technical false) give "101,202," and "true,false,". split(",")
				// drops the trailing empty piece, so it yields two entries.
				if (proficient != null) {
					String str = proficient.getString("id") + ",";
					startProficientIds.append(str);
					getModel().setValue("proficient", proficient.get("id"), i);
					String tec = temp.getString("proficient_technical") + ",";
					startProficientec.append(tec);
					String bus = temp.get("proficient_commercial") + ",";
					startProficienbus.append(bus);
				}

				model.setValue("proficient_technical", temp.get("proficient_technical"), i);// 是否技术
				model.setValue("proficient_commercial", temp.get("proficient_commercial"), i);// 是否商务
				model.setValue("proficient_comment", temp.get("proficient_comment"), i);// 抽取条件
				model.setValue("selectionmethod", temp.get("selectionmethod"), i);
				i++;
			}
			// Read back in afterDoOperation; when the entry was empty these keys are never written
			// and read back as null.
			this.getPageCache().put("startProficientIds", startProficientIds.toString());
			this.getPageCache().put("startProficientec", startProficientec.toString());
			this.getPageCache().put("startProficienbus", startProficienbus.toString());

		}
		// For a technical-only document the commercial column is hidden, and for a commercial-only
		// one the technical column is hidden. The remaining flag column gets its "l" property set
		// to 55.
		if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
			this.getView().setVisible(Boolean.FALSE, "proficient_commercial");
			proficientEntrys.setColumnProperty("proficient_technical", "l", 55);
		} else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
			this.getView().setVisible(Boolean.FALSE, "proficient_technical");
			proficientEntrys.setColumnProperty("proficient_commercial", "l", 55);
		}
		// Without this, the rows filled in above would count as user edits and the form would look
		// changed.
		getModel().setDataChanged(false);
	}

	/**
	 * The "addproficient" item opens the expert list; its selection comes back in closedCallBack
	 * under the same form id.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("addproficient".equals(evt.getItemKey())) {	//获取专家F7列表
			ListShowParameter para =
					createF7(this.getOpenFormId("proficient_f7"), "bidopen_proficient", "proficient");
			this.getView().showForm(para);
		}
	}
    
	/**
	 * Only the "extractproficient" operation is handled. It opens the extraction form modally and
	 * passes along the experts already chosen.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String value = (String) this.getView().getFormShowParameter().getCustomParam("id");
		Long id = Long.parseLong(value);
		DynamicObject bidOpen = bidOpenService.getBidOpenById(id);
		String key = operate.getOperateKey();
		if (StringUtils.equals("extractproficient", key)) {
			Map<String, Object> extractMap = new HashMap<String, Object>();
			extractMap.put("formId", FormTypeConstants.getFormConstant("proficient_extract", this.getClass()));
			boolean isExistProficientExtract = false;
			//查询存在的提取条件单记录
			QFilter qFilter = new QFilter("bidopenname", "=", bidOpen.getPkValue());
			DynamicObject result = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("proficient_extract", this.getClass()), "id",qFilter.toArray());
			if(result != null){
				isExistProficientExtract = true;
				extractMap.put("pkId",result.get("id").toString());
			}
			FormShowParameter extractPara = null;
			// 获取缓存中的已经抽取专家的提取条件单id
			String extractId = getPageCache().get("extractId");
			// 缓存中没有时取单据上的提取条件单id
			if (extractId == null) {
				extractId = bidOpen.getString("extractrecoid");
			}
			extractPara = FormShowParameter.createFormShowParameter(extractMap);
			// A null value or a single space means no earlier extraction record, so "oldExtractId"
			// is not passed.
			if (extractId != null && !extractId.equals(" ")) {
				extractPara.setCustomParam("oldExtractId", extractId);
			}
			if(isExistProficientExtract){
				extractPara.setStatus(OperationStatus.EDIT);
			}else{
				extractPara.setStatus(OperationStatus.ADDNEW);
			}
			extractPara.getOpenStyle().setShowType(ShowType.Modal);
			// 保存已存在的评审专家,以防在抽取的专家界面重复添加专家
			ArrayList<String> existedProficientList = new ArrayList<String>();
			// Rows without an expert or without a primary key are left out of the list sent to the
			// extraction form.
			int proficientCount = getModel().getEntryRowCount("bidopen_proficient");
			for(int i = 0; i < proficientCount; i++){
				DynamicObject bidOpenProficient = getModel().getEntryRowEntity("bidopen_proficient", i);
				DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
				if(proficient != null && proficient.getPkValue() != null){
					existedProficientList.add(proficient.getString("id"));
				}
			}
			
			extractPara.setCustomParam("id", bidOpen.getPkValue().toString());
			extractPara.setCustomParam("existedProficient", existedProficientList);
			extractPara.setCustomParam("bidproject", bidOpen.get("bidproject.id"));
			//提取条件单界面关闭后的回调监听事件
			extractPara.setCloseCallBack(new CloseCallBack(this,"extractproficient"));	
			this.getView().showForm(extractPara);
			
		}
	}



	/**
	 * Every operation clears the changed flag. The follow-up work runs only for a successful
	 * "savebidopen", and the view is closed at the end.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		getModel().setDataChanged(false);
		OperationResult result = args.getOperationResult();
		if (StringUtils.equals("savebidopen", args.getOperateKey()) && result.isSuccess()) {
			getModel().setDataChanged(false);
			
			//保存成功后将根据单据状态到，到评标列表中生成评标记录，或者产生消息，或者生成评标记录并产生消息
			String bidOpenId = (String)getModel().getValue("bidopen");
			DynamicObject bidopen = bidOpenService.getBidOpenById(Long.valueOf(Long.parseLong(bidOpenId)));
			Map<Long,Long> openevaorMap = new HashMap<Long,Long>();
			Map<Long,Long> afteropenevaorMap = new HashMap<Long,Long>();
			Map<Long,String> proficientTec = new HashMap<Long,String>();
			String billstatus = bidopen.getString("billstatus");
			
			// Evaluation records are rebuilt only when the saved bill status equals the OPEN
			// value; the notifications further down run for any status.
			if (StringUtils.equals(billstatus,BillStatusEnum.OPEN.getVal())) {//判断单据状态是否为已确认
				boolean isOnlineEval = bidopen.getBoolean("isonlineeval");
				if(isOnlineEval) {//生成评标记录
					// The application prefix is the text before the first underscore of the entity
					// type id, for example "xx" from "xx_bidopen". It is used to build names such
					// as "xx_onlinebideval".
					String appId = bidopen.getString("entitytypeid").split("_")[0];
					String startProficientIds = this.getPageCache().get("startProficientIds");
					String startProficientec = this.getPageCache().get("startProficientec");
					this.getPageCache().get("startProficienbus");
					// Skipped when nothing was cached at bind time, meaning the entry started
					// without experts.
					if(startProficientIds!=null) {
						// Position i of the id list pairs with position i of the technical-flag
						// list, which relies on both being written together in afterBindData.
						List<String> startIds = Arrays.asList(startProficientIds.split(","));
						
							List<String> starttec =  Arrays.asList(startProficientec.split(","));
							List<Long> startIdsLong = new ArrayList<>(startIds.size());
							for (int i = 0; i < startIds.size(); i++) {
								String id = startIds.get(i);
								startIdsLong.add(Long.valueOf(Long.parseLong(id))) ;
								if("TECHNICAL".equals(bidopen.getString("opentype"))) {
									proficientTec.put(Long.parseLong(id), starttec.get(i));
								}
							}
							// Maps each starting expert to its existing online-evaluation record
							// for this bid open. The map is used later to find the messages
							// pointing at those records.
							QFilter qFilter = new QFilter("bidevaluator", "in", startIdsLong);
							QFilter qFilteropen = new QFilter("bidopenid", "=", Long.parseLong(bidOpenId));
							DynamicObject [] onlinebidevals = BusinessDataServiceHelper.load(appId+"_onlinebideval", "id,bidevaluator",
									             new QFilter[] {qFilter,qFilteropen});
							for(DynamicObject onlinebideval:onlinebidevals) {
								Long bidevaluator = onlinebideval.getDynamicObject("bidevaluator").getLong("id");	
								Long id = onlinebideval.getLong("id");
								openevaorMap.put(bidevaluator, id);
							}
							List<Long> endtIds = new ArrayList<>();
							List<String> endttec = new ArrayList<>();
							DynamicObject dataEntity = getModel().getDataEntity(true);
							DynamicObjectCollection proficients = dataEntity.getDynamicObjectCollection("bidopen_proficient");
							if (proficients.size() > 0) {
								for (DynamicObject proficientRow : proficients) {
									if (proficientRow.getDynamicObject("proficient") == null) {
										continue;
									}
									String proficient = proficientRow.getDynamicObject("proficient").getString("id");
									endtIds.add(Long.valueOf(Long.parseLong(proficient)));
									if("TECHNICAL".equals(bidopen.getString("opentype"))) {
										endttec.add(proficientRow.getString("proficient_technical"));
									}
								}
							}
							
							// Starting experts no longer in the entry. Example: start [101, 202]
							// and now [202, 303] gives [101].
							List<Long> expid =startIdsLong.stream().filter(item->!endtIds.contains(item))
                                    .collect(Collectors.toList());
							// For a technical opening, experts whose technical flag changed from
							// "true" at bind time to "false" now are also treated as removed.
							if("TECHNICAL".equals(bidopen.getString("opentype"))&&proficients.size() > 0) {
								for (DynamicObject proficientRow : proficients) {
									if (proficientRow.getDynamicObject("proficient") == null) {
										continue;
									}
									String proficient = proficientRow.getDynamicObject("proficient").getString("id");
									String nowTec = proficientRow.getString("proficient_technical");
									String s = proficientTec.get(Long.parseLong(proficient));
									if("false".equals(nowTec) && "true".equals(s)) {
										expid.add(Long.valueOf(Long.parseLong(proficient)));
									}
								}
							}


							// Deletes each workflow message whose content URL contains the id of
							// an evaluation record belonging to a removed expert.
							QFilter qFilterde = new QFilter("bidevaluator", "in", expid);
							QFilter qFilteropende = new QFilter("bidopenid", "=", Long.parseLong(bidOpenId));
							DynamicObject [] onlinebidevalsde = BusinessDataServiceHelper.load(appId+"_onlinebideval", "id",
									new QFilter[] {qFilterde,qFilteropende});
							for(DynamicObject onlinebidevalde:onlinebidevalsde) {
								String onid = "%"+onlinebidevalde.getString("id")+"%";
								DeleteServiceHelper.delete("wf_msg_message", new QFilter[] { new QFilter("contenturl", "like", onid) });
							}

					}
					
				}
				
				// Unstarted next-step records are deleted before new ones are created from the
				// current data, so repeated saves do not stack duplicates.
				Long projectId = bidopen.getLong("bidproject.id");
				DynamicObject bidproject = projectService.getBidProjectAllById(projectId);
				bidOpenService.deleteNextStepUnStarted(bidproject,BidStepEnum.BidOpen);//删除未开始的下一步记录
				bidOpenService.createNextStep(bidproject,BidStepEnum.BidOpen);//生成评标记录
				// Recreating the online evaluations gives them new ids, which is why the current
				// expert-to-evaluation map is rebuilt below.
				if(isOnlineEval) {
					onlineBidEvalService.deleteNextStepUnStarted(bidproject);
					onlineBidEvalService.createByLastStep(bidproject);
					List<Long> endtIds = new ArrayList<>();
					DynamicObject dataEntity = getModel().getDataEntity(true);
					DynamicObjectCollection proficients = dataEntity.getDynamicObjectCollection("bidopen_proficient");
					if (proficients.size() > 0) {
						for (DynamicObject proficientRow : proficients) {
							if (proficientRow.getDynamicObject("proficient") == null) {
								continue;
							}
							String proficient = proficientRow.getDynamicObject("proficient").getString("id");
							endtIds.add(Long.valueOf(Long.parseLong(proficient)));
						}
					}
					
					// Each expert's new evaluation id is collected so that old message links can
					// be repointed.
					String appId = bidopen.getString("entitytypeid").split("_")[0];
					QFilter afterqFilter = new QFilter("bidevaluator", "in", endtIds);
					QFilter qFilteropende = new QFilter("bidopenid", "=", Long.parseLong(bidOpenId));

					DynamicObject [] afteronlinebidevals = BusinessDataServiceHelper.load(appId+"_onlinebideval", "id,bidevaluator",
							new QFilter[] {afterqFilter,qFilteropende});
					for(DynamicObject afteronlinebideval:afteronlinebidevals) {
						Long afterbidevaluator = afteronlinebideval.getDynamicObject("bidevaluator").getLong("id");
						Long afterid = afteronlinebideval.getLong("id");
						afteropenevaorMap.put(afterbidevaluator, afterid);
					}

					if (proficients.size() > 0) {
						for (DynamicObject proficientRow : proficients) {
							if (proficientRow.getDynamicObject("proficient") == null) {
								continue;
							}
							Long proficient = proficientRow.getDynamicObject("proficient").getLong("id");

							// Finds a message whose URL contains the expert's old evaluation id.
							// The URL is then split on "pkId=", and only a URL with exactly one
							// "pkId=" is rewritten. Example: "...?pkId=111" becomes "...?pkId=222"
							// when 222 is the new evaluation id.
							String onid = "%"+openevaorMap.get(proficient)+"%";
							DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_msg_message", "contenturl",
									new QFilter[] {new QFilter("contenturl", "like", onid) });
							if(dynamicObject!=null) {
								String[] contenturl =dynamicObject.getString("contenturl").split("pkId=");
								if(contenturl.length==2) {

									String conten =contenturl[0];
									Long aLong = afteropenevaorMap.get(proficient);
									dynamicObject.set("contenturl",conten+"pkId="+aLong);
									SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
								}
							}
						}
					}

					
				}
				
			}
			// Experts whose ids were in the bind-time snapshot are skipped, so only experts added
			// in this session get the notification. Example: with a cache of "101,202,", a new row
			// 303 is notified and 101 is not.
			String startProficientIds = this.getPageCache().get("startProficientIds");
			List<String> startIds = startProficientIds == null ? new ArrayList<String>() : Arrays.asList(startProficientIds.split(","));
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObjectCollection proficients = dataEntity.getDynamicObjectCollection("bidopen_proficient");
			String appId = bidopen.getString("entitytypeid").split("_")[0];
			if (proficients.size() > 0) {
				for (DynamicObject proficientRow : proficients) {
					if (proficientRow.getDynamicObject("proficient") == null) {
						continue;
					}
					String proficient = proficientRow.getDynamicObject("proficient").getString("id");
					if (startIds.contains(proficient)) {
						continue;
					}
					sendMessageToProficients(bidopen,appId,proficient);
				}
			}

			// 提取条件单
			String extractId = getPageCache().get("extractId");// 获取缓存中最后选择的一个提取条件单id，去更新单据主界面
			if (result.isSuccess()) {
				// 更新单据界面的提取条件单id
				if (extractId != null) {
					updateExtractRecoId(bidOpenId, extractId);
				}
				this.getView().close();
			}
		
		}
	}

	/**
	 * Sends one notification to the user linked to a single expert. It returns early when no
	 * notify type is configured for the "comfiropenToExperter" scene or when the "msg" system
	 * parameter of the root org is off.
	 */
	protected  void sendMessageToProficients(DynamicObject proObj,String appId,String proficientId) {

		// 评标专家确认通知，专家
		String notifyTypes = MessageChannelUtil.getNotifyType("comfiropenToExperter", "bid_bidopen");
		if (StringUtils.isEmpty(notifyTypes)) {
			return;
		}

		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
		if (!enable) {
			return;
		}

		MessageInfo messageProficientInfo = new MessageInfo();
		messageProficientInfo.setType("message");// consts:消息类型
		messageProficientInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));// 消息发送人
		messageProficientInfo.setSenderName(RequestContext.get().getUserName());// 消息发送人
		List<Long> proficientReceiveUserIds = new ArrayList<Long>(16);
		// The receiver is the user stored in "proficientname" of the expert record; if the expert
		// is not found, the message goes out with an empty receiver list.
		DynamicObject proficient = QueryServiceHelper.queryOne(appId+"_proficient", "proficientname", new QFilter[] {
				new QFilter("id", "=",Long.parseLong(proficientId)) });
		if (proficient != null) {
			long userId = proficient.getLong("proficientname");
			proficientReceiveUserIds.add(userId);
		}
		messageProficientInfo.setUserIds(proficientReceiveUserIds);// 消息接收人

		messageProficientInfo.setBizDataId((Long) proObj.getPkValue());// 业务数据ID

		messageProficientInfo.setEntityNumber(appId + "_bidopen");// 单据标识

		messageProficientInfo.setOperation("confirmopen");// 动作编号

		// The localized title is formatted with the bid project's name.
		messageProficientInfo.setTitle(String.format(
				ResManager.loadKDString("您好，您已成为%s的评标专家，请及时处理。", "BidOpenProficientEditUI_0", "scm-bid-formplugin", new Object[0]),
				proObj.getDynamicObject("bidproject").getString("name")));// 消息标题
		// 模板场景
		messageProficientInfo.setTplScene("comfiropenToExperter");
		messageProficientInfo.setNotifyType(notifyTypes);
		// 发送消息
		MessageCenterServiceHelper.sendMessage(messageProficientInfo);
	}

	// 根据id更新提取条件单id
	private void updateExtractRecoId(String bidOpenId, String extractId) {
		DynamicObject bidOpen = bidOpenService.getBidOpenById(Long.valueOf(bidOpenId));
		bidOpen.set("extractrecoid", extractId);
		SaveServiceHelper.save(new DynamicObject[] {bidOpen});
	}

	/**
	 * @param formName 表单编号
	 * @param Name 分录标识
	 * @param fieldname 分录中的专家字段标识
	 */
	private ListShowParameter createF7(String formName, String Name,String fieldname) {
		ListShowParameter para = ShowFormHelper.createShowListForm(formName,true);
		EntryGrid proficientEntrys = this.getView().getControl(Name);
		IEntryOperate operate = proficientEntrys.getModel();
		IDataModel model = this.getView().getModel();
		int rowCount = operate.getEntryRowCount(Name);
		List<Long> ids = new ArrayList<>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject entity = (DynamicObject) model.getValue(fieldname, i);
			if (entity != null) {
				ids.add(entity.getLong("id"));
			}
		}
		OpenStyle openStyle = para.getOpenStyle();
		openStyle.setShowType(ShowType.MainNewTabPage);
		
		
		// 显示过滤栏
		para.setShowQuickFilter(true);
		// 多选
		para.setMultiSelect(true);
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("status", "=", BillStatusEnum.AUDITED.getVal()));
		qFilters.add(new QFilter("id", "not in", ids));
		qFilters.add(new QFilter("userdstatus","=","Enable"));
		para.getListFilterParameter().setQFilters(qFilters);
		// 是否过滤使用组织
		para.setShowUsed(false);
		CloseCallBack closeCallBack = new CloseCallBack(this, formName);
		para.setCloseCallBack(closeCallBack);
		return para;
	}

	/**
	 * Handles two sources. List-picker rows are appended with selection method "add". Extraction
	 * results are appended with selection method "extract", their condition text and preset
	 * evaluation flags.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		// 专家F7返回值
		if (this.getOpenFormId("proficient_f7").equals(actionId) && closedCallBackEvent.getReturnData() != null) {
			ListSelectedRowCollection returnObj = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			int num =returnObj.size(); //num表示拉选的行数
			EntryGrid proficientEntrys = this.getView().getControl("bidopen_proficient");
			IEntryOperate operate = proficientEntrys.getModel();
			int beforeNum = operate.getEntryRowCount("bidopen_proficient");
			DynamicObjectType entryentityDT = getEntryType(this.getView().getEntityId(), "bidopen_proficient");
			if(num>0) {
				// New rows go after the existing ones, so selected item i - beforeNum fills row i.
				// Example: with 2 existing rows and 3 selected, rows 2, 3 and 4 take selections 0,
				// 1 and 2.
				for (int i = beforeNum; i < num + beforeNum; i++) {
					DynamicObject proficientEntry = new DynamicObject(entryentityDT);
					proficientEntry.setParent(getModel().getDataEntity());
					getModel().createNewEntryRow("bidopen_proficient", proficientEntry);

					getModel().setValue("proficient",returnObj.get(i-beforeNum).getPrimaryKeyValue() , i);
					
					getModel().setValue("selectionmethod", "add", i);
				}
			}
		}
		// 抽取专家返回值
		if ("extractproficient".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
			// 1.先查询出本次添加的专家中已存在的专家，并且不能更新其内容
			Map<String, DynamicObject> proficientMap = new HashMap<String, DynamicObject>();
			// 分录中已存在的评审专家
			int proficientCount = getModel().getEntryRowCount("bidopen_proficient");
			// Existing experts are keyed by primary-key string, so an extracted expert already in
			// the entry is skipped and its row is left unchanged.
			for(int i = 0; i < proficientCount; i++){
				DynamicObject bidOpenProficient = getModel().getEntryRowEntity("bidopen_proficient", i);
				DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
				if(proficient != null && proficient.getPkValue() != null){
					proficientMap.put(String.valueOf(proficient.getPkValue()), proficient);
				}
			}
			DynamicObjectType entryentityDT = getEntryType(this.getView().getEntityId(), "bidopen_proficient");
			List returnObj = (List) closedCallBackEvent.getReturnData();
			for (int i = 0; i < returnObj.size(); i++) {
				// Each returned element is a map carrying "proficient", "extractcondition" and
				// "proficient_evaltype".
				Map obj = (Map) returnObj.get(i);
				DynamicObject proficient = (DynamicObject) obj.get("proficient");
				if(!proficientMap.containsKey(String.valueOf(proficient.getPkValue()))){
					DynamicObject proficientEntry = new DynamicObject(entryentityDT);
					proficientEntry.set("proficient", proficient);
					proficientEntry.setParent(this.getModel().getDataEntity());
					// createNewEntryRow returns the index of the new row, and the values below are
					// written to that index.
					int createNewEntryRow = getModel().createNewEntryRow("bidopen_proficient", proficientEntry);
					this.getModel().setValue("proficient_comment", obj.get("extractcondition"),createNewEntryRow);
					this.getModel().setValue("selectionmethod","extract",createNewEntryRow);
					// 自动勾选上评标类型(默认将提取的评标类型选上)
					String proficient_evaltype=(String)obj.get("proficient_evaltype");
					// "TECHNICAL" ticks only technical, "BUSSINESS" ticks only commercial and
					// "MULTI" ticks both; any other value leaves both flags untouched.
					if(proficient_evaltype.equals("TECHNICAL")) {
						this.getModel().setValue("proficient_technical", true,createNewEntryRow);
						this.getModel().setValue("proficient_commercial", false,createNewEntryRow);
					}else if(proficient_evaltype.equals("BUSSINESS")) {
						this.getModel().setValue("proficient_technical", false,createNewEntryRow);
						this.getModel().setValue("proficient_commercial", true,createNewEntryRow);
					}else if(proficient_evaltype.equals("MULTI")) {
						this.getModel().setValue("proficient_technical", true,createNewEntryRow);
						this.getModel().setValue("proficient_commercial", true,createNewEntryRow);
					}
					
				}
			}
			// 刷新到实体界面
			this.getModel().updateCache();
		}
	}

	/**
	 * Gets the entry row type by creating a blank parent object of the form's entity and reading
	 * the element type of its entry collection.
	 */
	private DynamicObjectType getEntryType(String parentBillId, String entryId) {
		DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
		DynamicObject parent = new DynamicObject(parentDT);
		DynamicObjectCollection entryCol = parent.getDynamicObjectCollection(entryId);
		DynamicObjectType entryDT = entryCol.getDynamicObjectType();
		return entryDT;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers item clicks for the "proficient_list" control.
		this.addItemClickListeners(new String[] {"proficient_list"});
	}
	
	/**
	 * Maps a logical key to a form id and returns null for unknown keys. itemClick and
	 * closedCallBack both pass "proficient_f7", so the callback action id equals the returned form
	 * id.
	 */
	public String getOpenFormId(String formType) {
		switch (formType) {
			case "proficient_f7":
				return "bid_proficient_f7";
			case "extract_proficient":
				return "bid_extract_proficient";
			default: return null;
		}
	}
}
