/*
 * Sends bidding notifications to supplier users through the message center. Each public method
 * takes an application id ("bid" or "rebm"), uses it to pick which bills to load, walks their
 * sections and supplier entries, and fills one msgParam map that is updated for each supplier
 * before each send. getReceiveUserIds shares an allIds set across one call, so a user collected
 * for an earlier supplier entry is not added again later in that call. The root-org parameters
 * "enable" and "msg" can stop sendSeletedMsg, sentInvitedMsg and sendRecoMessage before they send.
 * The answer flow collects project suppliers, narrows them by each question's open flag, and
 * passes each one to sendRecoMessage, which looks up the supplier's project contact.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.common.util.SupplierHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

/*
 * 消息发送工具类
 */
public class SendMessageUtil {
	private static final String Long = null;
	/**
	 * Used only by sendAnswerMsg to find a supplier's tender record for the project.
	 */
	private IMyTenderService myTenderService = new MyTenderServiceImpl();
	/**
	 * 发标完成对受邀供应商消息发送
	 * @param supplierInvitation
	 * @param appId
	 */
	public void sendSeletedMsg(DynamicObject supplierInvitation, String appId) {
		// The invitation must carry a bidproject, because the next line reads the bid mode from it
		// without a null check.
		DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
		DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
		//获取消息发送开关
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		if(!enable) {
			return;
		}
		// With no bid mode set, nothing is sent. With a mode set, isPublicBidding on the project
		// picks the public or the private invitation routine.
		if(bidMode != null) {
			//发送消息辅助对象
			InvItationMessageAuxiliary auxiliary = new InvItationMessageAuxiliary();		
			if(BidModeHelper.isPublicBidding(bidProject)) {
				auxiliary.publicIntationMessage(supplierInvitation, appId, bidProject);
			}
			else {
				auxiliary.privateInvitation(supplierInvitation, appId, bidProject);
			}	
		}
	}
	/**
	 * 发送邀请书给供应商
	 * @param appId
	 * @param operateKey
	 * @param invitationId
	 * @param supplierInvitation
	 */
	 public void sentInvitedMsg(String appId, String operateKey, Object invitationId, DynamicObject supplierInvitation) {
		//获取消息发送开关
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
		if(!enable) {
			return;
		}
		// The bill is reloaded by primary key, so the sections and entries come from the stored
		// record and not from the object the caller passed. Any appId other than "bid" loads the
		// rebm form.
		if("bid".equals(appId)) {
			supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitation.getPkValue(), "bid_supplierinvitation");
		} else {
			supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitation.getPkValue(), "rebm_supplierinvitation");
		}
		
		// Ids are kept as strings so that the contains check below can compare them with
		// supplier.getString("id").
		List<String> invitationSupplierIdList = new ArrayList<String>();
		// 发送邀请书的供应商
		DynamicObject invitation = BusinessDataServiceHelper.loadSingle(invitationId, appId + "_invitation");
		if(invitation != null) {
			DynamicObjectCollection supplierEntryCol = invitation.getDynamicObjectCollection("supplierentry");
			for(DynamicObject supplierEntry : supplierEntryCol) {
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
				if(supplier != null) {
					invitationSupplierIdList.add((supplier.getString("id")));
				}
			}
		}
				
		if(!CollectionUtils.isEmpty(invitationSupplierIdList)) {
			// 所属项目
			supplierInvitation.getDynamicObject("bidproject");
			// 标段列表
			DynamicObjectCollection bidsectionCollection = (DynamicObjectCollection)supplierInvitation.get("bidsection");
			// One map serves every send in the loop below. supplierBizUser and supplierId are
			// overwritten before each send, so each send carries the current supplier's values.
			HashMap<String,Object> msgParam = new HashMap<>();

			msgParam.put("title", null);
			msgParam.put("content", null);
			msgParam.put("appId", appId);
			// Lists the keys formId, pkId and supplierId, and each of them is put into this map
			// before any send.
			msgParam.put("urlParams", Arrays.asList("formId", "pkId", "supplierId"));
			msgParam.put("operation", operateKey);
			msgParam.put("msgentity", "bid_invitation");
			msgParam.put("pkId", invitationId);
			msgParam.put("id", invitationId);
			msgParam.put("tplScene", "bid_invitation");
			
			// Only "rebm" gets the resp detail form; every other appId gets the ten form.
			if("rebm".equals(appId)){
				msgParam.put("formId","resp_invitation_detail");
			}else{
				msgParam.put("formId","ten_invitation_detail");
			}
			
			// The notify type is looked up once and reused for every supplier.
			String notifyTypes = MessageChannelUtil.getNotifyType("bid_invitation", "bid_invitation");
			// Collects every user id gathered during this call. If a supplier appears in two
			// sections, the second pass finds its admin and partner already here, so it sends with
			// an empty recipient list.
			Set<Long> allIds = new HashSet<Long>();			
			for(DynamicObject bidSection : bidsectionCollection) {
				DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
				for(DynamicObject supplierEntry : supplierEntryColl) {
					// 只处理 id 不为 0 且有供应商的分录
					if(supplierEntry.getLong("id") != 0) {
						if(supplierEntry.getDynamicObject("supplier") != null) {
							// 供应商
							DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
							// 供应商在发送邀请书的供应商清单中
							if(supplier != null && invitationSupplierIdList.contains(supplier.getString("id"))) {
								
								// Assumes the supplier's primary key is a Long.
								Long supplierId = (Long) supplierEntry.getDynamicObject("supplier").getPkValue();
								msgParam.put("supplierBizUser", supplierId);
								msgParam.put("supplierId", supplierId);
																			 
							    Set<Long> receiveUserIds = getReceiveUserIds(appId, supplierId, allIds);
							    allIds.addAll(new HashSet<Long>(receiveUserIds));
								 
							    DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
							    if( projectpartner!=null) {
							    	Long partnerId=(Long) projectpartner.getPkValue();
							    	// add returns false for an id already gathered, so the project
							    	// partner joins the recipients at most once per call.
							    	if(allIds.add(partnerId)) {
							    	receiveUserIds.add(partnerId);	
							    	}
							    	
							    }
							    
							    //发邀请书的联系人
							    MessageCenterHelper.sendMessagesToOpetator(msgParam, true, new ArrayList<Long>(receiveUserIds), notifyTypes);
								
							}
						}
					}
				}
			}
		}
	}					
	
	/**
	 * 发送邀请书给供应商
	 * @param appId
	 * @param operateKey
	 * @param bidProjectId
	 * @param invitationId
	 */
	 public void sendInvitationByBidProject(String appId, String operateKey, Object bidProjectId, Object invitationId) {
			
		// 项目
		DynamicObject bidProject = null;
		// The project is loaded by id from the form that matches the appId. The code expects the
		// project to exist, because the next lines dereference it.
		if("bid".equals(appId)) {
			bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
		} else {
			bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "rebm_project");
		}
		bidProject.getString("name");
		bidProject.getBoolean("enablemultisection");
		// 标段集合
		DynamicObjectCollection bidsectionCollection = bidProject.getDynamicObjectCollection("bidrollsection");
			
		// The notify type and the shared fields of msgParam are set once, and the two supplier
		// keys are overwritten for each entry.
		String notifyTypes = MessageChannelUtil.getNotifyType("bid_invitation", "bid_invitation");
		HashMap<String, Object> msgParam = new HashMap<>();

		msgParam.put("title", null);
		msgParam.put("content", null);
		msgParam.put("appId", appId);
		msgParam.put("urlParams", Arrays.asList("formId", "pkId", "supplierId"));
		msgParam.put("operation", operateKey);
		msgParam.put("msgentity", "bid_invitation");
		msgParam.put("pkId", invitationId);
		msgParam.put("id", invitationId);
		msgParam.put("tplScene", "bid_invitation");
		
		if("rebm".equals(appId)){
			msgParam.put("formId","resp_invitation_detail");
		}else{
			msgParam.put("formId","ten_invitation_detail");
		}
		
		// Works like the set in sentInvitedMsg: it stops an admin or partner user from being
		// collected twice for suppliers across all sections.
		Set<Long> allIds = new HashSet<Long>();
			
		for(DynamicObject bidSection : bidsectionCollection) {
			DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
			for(DynamicObject supplierEntry : supplierEntryColl) {
				// For "bid" the supplier comes from the supplier field. For any other appId it
				// comes from suppliername, and suppliersource is also read. Entries with no
				// supplier are skipped.
				Object supplierId = null;
				if("bid".equals(appId)) {
					// 供应商
					DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
					if(null == supplier) {
						continue;
					}
					supplierId = supplier.getPkValue();
				} else {
					// 供应商来源
					String supplierSource = supplierEntry.getString("suppliersource");
					// 供应商
					DynamicObject supplierObj = supplierEntry.getDynamicObject("suppliername");
					if(null == supplierObj) {
						continue;
					}
					supplierId = supplierObj.getPkValue();
					if("resm_regsupplier".equals(supplierSource)) {
						DynamicObject regSupplier = BusinessDataServiceHelper.loadSingle(supplierId, "resm_regsupplier");
						if(null != regSupplier.getDynamicObject("officesupplier")) {
							supplierId = regSupplier.getPkValue();
						}
					}
				}
				 
				// 找到主账号用户
			    Set<Long> receiveUserIds = getReceiveUserIds(appId, (Long)supplierId, allIds);
			    // getReceiveUserIds has already recorded the admin id in allIds. This line adds
			    // the returned ids as well.
			    allIds.addAll(receiveUserIds);
			    
			    DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
			    if( projectpartner!=null) {
			    	Long partnerId=(Long) projectpartner.getPkValue();
			    	if(allIds.add(partnerId)) {
			    	receiveUserIds.add(partnerId);	
			    	}
			    	
			    }				
			    
			    
			    // The supplier keys are set after the recipients are resolved. The send happens
			    // even when receiveUserIds is empty.
			    msgParam.put("supplierBizUser", (Long) supplierId);
				msgParam.put("supplierId", (Long) supplierId);
				MessageCenterHelper.sendMessagesToOpetator(msgParam, true, new ArrayList<Long>(receiveUserIds), notifyTypes);
				
			}
		}
	}		
	

	/**
	 * 根据供应商id获取消息接收用户id列表
	 * @param appId
	 * @param supplierId
	 * @param allIds
	 * @return
	 */
	protected Set<Long> getReceiveUserIds(String appId, Long supplierId, Set<Long> allIds) {
		// Returns a new set holding at most one id: the supplier's admin user. It is left out when
		// that id is 0 or already in allIds. Example: suppliers A and B share admin 501. The call
		// for A returns {501}, and the call for B returns an empty set.
		Set<Long> receiveUserIds = new HashSet<Long>();
		Long adminUserId = null;
		if("rebm".equals(appId)) {
			// For rebm, the supplier id is first mapped to its system supplier with
			// getSysSupByRESMSup, and the admin is looked up on that supplier.
			long id = (Long)SupplierHelper.getSysSupByRESMSup(supplierId).getPkValue();
			adminUserId = SupplierHelper.listAdminUserIdBySupplier(id);
			if(adminUserId != 0L && !allIds.contains(adminUserId)) {
				receiveUserIds.add(adminUserId);
			}
			// The admin id is recorded in allIds even when it is 0 or already present, so the
			// caller's set also changes.
			allIds.add(adminUserId);
		} else {
			adminUserId=SupplierHelper.listAdminUserIdBySupplier(supplierId);
			if(adminUserId != 0L && !allIds.contains(adminUserId)) {
				receiveUserIds.add(adminUserId);
			}
			allIds.add(adminUserId);
		}

		return receiveUserIds;
	}

	/**
	 * 在线答疑消息发送
	 * @param projectId
	 * @param appId
	 * @param objects
	 */
	public void sendAnswerMsg(Long projectId,String appId,Object[] objects) {
		// 采购项目
		DynamicObject bidProject = new BidProjectServiceImpl().getBidProjectAllById(projectId);
		
		// Choosing the source: a project with a bid publish step reads the published bid publish
		// bill, otherwise a project with an invitation step reads the audited invitation bill. If
		// the project has neither step, no supplier is collected and the method returns.
		Boolean hasPublishStep = bidProject.getBoolean("bidpublish");
		Boolean hasSuppInviStep = bidProject.getBoolean("supplierinvitation");
		
		bidProject.getDynamicObject("bidmode");
		
		// 从当前项目邀请书的供应商
		Set<Long> supplierIDs = new HashSet<>();

		QFilter projFilter = new QFilter("bidproject", "=", projectId);
		// Published status applies to the bid publish bills. The invitation path below replaces it
		// with audited status.
		QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.PUBLISHED.getVal());
		
		if(hasPublishStep)
		{
			// 读取发标
			// 发标单
			DynamicObject[] bidPublishs = null;
			if("bid".equals(appId)){
				// Only the first bill in the returned array is read. Supplier ids are collected
				// from every section, and entries without a supplier are skipped.
				bidPublishs = BusinessDataServiceHelper
						.loadFromCache("bid_bidpublish", new QFilter[] { projFilter, statusFilter }).values().toArray(new DynamicObject[0]); 
			}else{
				bidPublishs = BusinessDataServiceHelper
						.loadFromCache("rebm_bidpublish", new QFilter[] { projFilter, statusFilter }).values().toArray(new DynamicObject[0]); 
			}												
			if (bidPublishs.length > 0) {
				// 发标单
				DynamicObject bidPublish = bidPublishs[0];
				// 标段
				DynamicObjectCollection sections = bidPublish.getDynamicObjectCollection("bidsection");
				for (DynamicObject section : sections) {
					// 供应商清单
					DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
					// 供应商集合
					for(DynamicObject supplierEntry:supplierEntrys)
					{
						if(supplierEntry.getDynamicObject("supplier") == null) {
							continue;
						}
						supplierIDs.add((Long)supplierEntry.getDynamicObject("supplier").getPkValue());
					}
				}
			}
		}
		else if(hasSuppInviStep)			// 当不需要发标时
		{
			// The invitation path requires audited invitation bills, not published ones.
			statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal());
			
			// 读取邀请报名单
			DynamicObject[] suppInvis = null;
			if("bid".equals(appId)){
				suppInvis = BusinessDataServiceHelper
						.loadFromCache("bid_supplierinvitation", new QFilter[] { projFilter, statusFilter }).values().toArray(new DynamicObject[0]); 
			}else{
				suppInvis = BusinessDataServiceHelper
						.loadFromCache("rebm_supplierinvitation", new QFilter[] { projFilter, statusFilter }).values().toArray(new DynamicObject[0]); 
			}												
			if (suppInvis.length > 0) {
				// 邀请报名单
				DynamicObject suppInvi = suppInvis[0];
				// 标段
				DynamicObjectCollection sections = suppInvi.getDynamicObjectCollection("bidsection");
				for (DynamicObject section : sections) {
					// 供应商清单
					DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
					// 供应商集合
					for(DynamicObject supplierEntry:supplierEntrys)
					{
						if(supplierEntry.getDynamicObject("supplier") == null) {
							continue;
						}
						supplierIDs.add((Long)supplierEntry.getDynamicObject("supplier").getPkValue());
					}
				}
			}
		}
			
		// Without any project supplier there is no one to notify, so the answer records are never
		// loaded.
		if(supplierIDs.size() == 0)
		{
			return;
		}
			
		// Each element of objects is the id of an answer-question record, and each record gets its
		// own msgParam map.
		if (objects != null && objects.length > 0) {
						
			// 获取消息参数
		 	for(int i=0,len=objects.length;i < len;++i) {
		 		HashMap<String,Object> msgParam = new HashMap<>();

					msgParam.put("title", null);
		 			msgParam.put("content", null);
		 			msgParam.put("appId", appId);
		 			// id is the answer record's id. pkId is set later for each supplier to the
		 			// supplier's tender id.
		 			msgParam.put("id", objects[i]);
		 			msgParam.put("tplScene", "reco");
		 			
		 			if("bid".equals(appId)){
		 				msgParam.put("formId","ten_mytender");
		 			}else{
		 				msgParam.put("formId","resp_mytender");
		 			}
		 			msgParam.put("msgentity","bid_answerquestion_reco");
		 			msgParam.put("targetButtonId", "button_online_answer");
		 			// Lists formId, pkId, supplierId and targetButtonId, and each of these keys is
		 			// filled before sendRecoMessage is called.
		 			msgParam.put("urlParams", Arrays.asList("formId", "pkId", "supplierId", "targetButtonId"));
		 			msgParam.put("operation", "audit");
		 			
		 			// 设置通知方式
		 			String notifyType = MessageChannelUtil.getNotifyType("reco", "bid_answerquestion_reco");
		 			msgParam.put("notifyType", notifyType);
		 			DynamicObject answerQuestionReco = null;
		 			if("bid".equals(appId)){
		 				// The record form is chosen by appId, and the record must exist because
		 				// its question list is read straight away.
		 				answerQuestionReco = BusinessDataServiceHelper.loadSingle(objects[i], "bid_answerquestion_reco");
		 			}else{
		 				answerQuestionReco = BusinessDataServiceHelper.loadSingle(objects[i], "rebm_answerquestion_reco");
		 			}
		 			DynamicObjectCollection ansQuelist = answerQuestionReco.getDynamicObjectCollection("bid_answerquestions_list");
		 			Set<Long> onlySupplierIDs = new HashSet<Long>();		// 公开的供应商ID
		 			// A fresh copy is made for each record, so narrowing the recipients for one
		 			// record does not affect the next.
		 			Set<Long> sendSupplierIDs = new HashSet<Long>(supplierIDs);
		 			boolean openFlag = false;
		 			// If any question has isopen "1", the loop stops and the record goes to all
		 			// project suppliers. Each "0" question adds its proposing unit, and any other
		 			// value is ignored. Example: units 11 and 12 with "0" give {11, 12}.
		 			for(DynamicObject ansQue : ansQuelist) {
		 				String isOpen = ansQue.getString("isopen");
		 				// 全部公开
		 				if("1".equals(isOpen)) {
		 					openFlag = true;
		 					break;
		 				}
		 				// 选择公开
		 				else if("0".equals(isOpen)){
		 					DynamicObject proposedUnit = ansQue.getDynamicObject("proposedunit");
		 					onlySupplierIDs.add((Long)proposedUnit.getPkValue());
		 				}
		 			}
		 			
		 			// 选择公开
		 			if(openFlag == false)
		 			{
		 				// Widens the list by business partner. Each proposing supplier that has a
		 				// bizpartner brings in every bd_supplier under that partner when there is
		 				// more than one. Example: supplier 11 under partner P, where P has
		 				// suppliers 11 and 15, gives {11, 15}.
		 				QFilter filter = new QFilter("id", "in", onlySupplierIDs);
		 				DynamicObject[] load = BusinessDataServiceHelper.load("bd_supplier", "name,bizpartner", new QFilter[] { filter });
		 				for(DynamicObject supplier:load) {
		 					// 获取业务伙伴
		 					DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
		 					if(bizpartner != null) {
		 						// 获取业务伙伴下所有供应商
		 						QFilter bizPartnerFilter = new QFilter("bizpartner", "=", bizpartner.getPkValue());
		 				 		DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "name", new QFilter[] { bizPartnerFilter });
		 				 		if(suppliers.length > 1) {
		 				 			for(DynamicObject tempSup:suppliers) {
		 				 				onlySupplierIDs.add((Long)tempSup.getPkValue());
		 				 			}
		 				 		}
		 					}
		 				}
		 				// In selective mode the recipients become exactly the widened proposer
		 				// set. This set is not intersected with supplierIDs, but the loop below
		 				// skips any supplier without a tender for the project.
		 				sendSupplierIDs.clear();
		 				sendSupplierIDs.addAll(onlySupplierIDs);
		 			}
		 			
		 			// 发送答疑消息给供应商
		 			for(Long supplierId : sendSupplierIDs) {
		 				// Suppliers with no tender record for this project are skipped, so the
		 				// null check that follows is always true when it is reached.
		 				DynamicObject myTender = myTenderService.getMyTenderByBidProjectAndSupplier(projectId, supplierId);
		 				if(myTender == null)
		 				{
		 					continue;
		 				}
		 				Long tenderPk = 0l;
		 				if(myTender != null) {
		 					tenderPk = myTender.getLong("id");
		 				}
		 				
		 				msgParam.put("supplierId", supplierId);
		 				// The tender's primary key becomes supplierBizUser for now.
		 				// sendRecoMessage replaces it with the project contact when it finds one.
		 				msgParam.put("supplierBizUser", myTender.getPkValue());
		 				msgParam.put("pkId", tenderPk);
		 				sendRecoMessage(msgParam,bidProject.getPkValue(),supplierId,notifyType,appId);
		 			}
		 	}
		}
	}

	/**
	 * 发送在线答疑消息
	 * @param msgParam 发送参数
	 * @param bidProjectPk 采购项目ID
	 * @param currentSupplierId 供应商ID
	 * @param notifyTypes 通知方式
	 * @param appId 应用标识
	 */
	 private void sendRecoMessage(HashMap<String, Object> msgParam, Object bidProjectPk,
				Long currentSupplierId, String notifyTypes,String appId) {
		 
		 //获取消息发送开关
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
		// Both "msg" and "enable" must be on. They are checked again for every supplier, and an
		// empty notify type also stops the send.
		if(!enable) {
			return;
		}
		 
		//获取消息发送开关
		boolean enable_close = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		if(!enable_close) {
			return;
		}
		 
		 // 消息无须发送,不进行处理即可
		 if(StringUtils.isEmpty(notifyTypes)) {
			 return;
		 }
		// 读取已发标的标段
		 DynamicObject[] bidPublishArray = BusinessDataServiceHelper
				.load(appId + "_bidpublish",
						"bidsection,bidsection.supplierentry,supplierentry,supplierentry.supplier,supplierentry.projectpartner",
						new QFilter[] { new QFilter("bidproject.id", "=", bidProjectPk), 
								        new QFilter("billstatus", "=", "P")}, "createtime desc");
		 // Only bid publish bills with status "P" are read, newest by createtime first. If there
		 // is none, nothing is sent, even when the suppliers came from the invitation path.
		 if (bidPublishArray != null && bidPublishArray.length > 0) {
			 //发标单
			DynamicObject bidPublish = bidPublishArray[0];
			// 标段
			DynamicObjectCollection bidSectionCol = bidPublish.getDynamicObjectCollection("bidsection");
			//业务用户id
			Map<Long, Long> hasMap = new HashMap<>();
			// 查找当前供应商的项目联系人
			for(DynamicObject bidSection : bidSectionCol) {
				// Scans every section for entries of the current supplier. If the supplier appears
				// in several sections with a contact, the last contact found wins.
				DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
				for(DynamicObject supplierEntry : supplierEntryCol) {
					Long supplierId = supplierEntry.getLong("supplier.id");
					
					// equals compares Long values; the == operator would compare references.
					if(currentSupplierId.equals(supplierId)) {
					    DynamicObject projectPartner = supplierEntry.getDynamicObject("projectpartner");
					    if(projectPartner != null) {
					    	hasMap.put(supplierId, projectPartner.getLong("id"));
					    }
					}
				}
			}
			
			Long supplierUserId = hasMap.get(currentSupplierId);
			msgParam.put("supplierId",currentSupplierId );
			// With no contact found, supplierBizUser keeps the tender key set by the caller.
			if(supplierUserId != null) {
				msgParam.put("supplierBizUser",supplierUserId);
			}
			
			// Sends with the whole msgParam, using the appId and notify types of this call.
			MessageCenterHelper.sendMessages(msgParam, true, appId, notifyTypes);	 
		 }
	 }
	 
	/**
	 * 在线解答发送消息
	 * @param msgParam 消息参数
	 * @param id 项目ID
	 * @param supplierIds 供应商ID集合
	 */
	private void sendAnswerMsg(HashMap<String, Object> msgParam, Object id, Set<Long> supplierIds) {
		Map<Long, Long> supplierBizUsers = new HashMap<Long, Long>();
		// The project form name comes from FormTypeConstants for this class.
		DynamicObject project = BusinessDataServiceHelper.loadSingle(id,FormTypeConstants.getFormConstant("project", getClass()));
		DynamicObject bidMode = project.getDynamicObject("bidmode");
		
		// The appId is the entity type prefix before the first underscore. For example,
		// "rebm_project" gives "rebm".
		String appId = project.getString("entitytypeid").split("_")[0];
		
		// With no bid mode, nothing is sent. Otherwise only the first invitation bill for the
		// project is used.
		if(bidMode != null) {
			DynamicObject[] supplierInvation=null;
			if("bid".equals(appId)){
				supplierInvation = BusinessDataServiceHelper.load("bid_supplierinvitation",
						"id,bidsection,bidsection.supplierentry,bidenrollsection,supplierentry,supplierentry.invitationstatus,supplierentry.invitationuser,supplierentry.invitationuser.id,supplierentry.supplier,supplierentry.isrecommend,bidenrollsection.supplierenrollentry,supplierenrollentry.enrollsupplier,supplierenrollentry.applyuser", 
						new QFilter[] { new QFilter("bidproject.id", "=", id) });
			}else{
				supplierInvation = BusinessDataServiceHelper.load("rebm_supplierinvitation",
						"id,bidsection,bidsection.supplierentry,bidenrollsection,supplierentry,supplierentry.invitationstatus,supplierentry.invitationuser,supplierentry.invitationuser.id,supplierentry.isrecommend,supplierentry.supplier,bidenrollsection.supplierenrollentry,supplierenrollentry.enrollsupplier,supplierenrollentry.applyuser",
						new QFilter[] { new QFilter("bidproject.id", "=", id) });
			}
			
			
			if(supplierInvation!=null&&supplierInvation.length>0) {
				DynamicObject supplierInvate = supplierInvation[0];
				// Public bidding: each enrolled supplier that is in supplierIds is mapped to its
				// applicant user, and one send covers them all.
				if(BidModeHelper.isPublicBidding(project)) {
					DynamicObjectCollection bidEnrollSectionColl=supplierInvate.getDynamicObjectCollection("bidenrollsection");
					if(!bidEnrollSectionColl.isEmpty()) {
						for(int i=0;i<bidEnrollSectionColl.size();i++) {
							DynamicObject bidSection=bidEnrollSectionColl.get(i);
							for(DynamicObject item:bidSection.getDynamicObjectCollection("supplierenrollentry")) {
								// The supplier id is a primitive long. contains boxes it to a
								// Long, so it matches the ids in the set.
								long supplierId=item.getLong("enrollsupplier.id");
								long applyUserId=item.getLong("applyuser.id");
								if(supplierIds.contains(supplierId)) {
									supplierBizUsers.put(supplierId, applyUserId);	
								}			
							}
						}
					}
					MessageCenterHelper.sendMessages(msgParam, true, supplierIds, supplierBizUsers);
				}
				else {
					// Other modes: only recommended entries for suppliers in supplierIds are used.
					// Entries with id 0 or with no supplier are skipped.
					DynamicObjectCollection bidSectionColl=supplierInvate.getDynamicObjectCollection("bidsection");
					if(!bidSectionColl.isEmpty()) {
						for(int i=0;i<bidSectionColl.size();i++) {	
							DynamicObjectCollection supplierEntryColl=bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
							for(DynamicObject supplierEntry : supplierEntryColl) {
								// 只处理 id 不为 0 且有供应商的分录
								if(supplierEntry.getLong("id") != 0 && supplierEntry.getDynamicObject("supplier") != null) {
									Long supplierId = (Long)supplierEntry.getDynamicObject("supplier").getPkValue();
									boolean isrecommend = supplierEntry.getBoolean("isrecommend");
									if(supplierIds.contains(supplierId)&&isrecommend) {
										List<Long> partnerUserIds=new ArrayList<Long>();
										DynamicObject[] partnerUsers = null;
										if("bid".equals(appId)){
											partnerUsers = SupplierHelper.listUserBySupplierId(supplierId);
										}else{
											partnerUsers = SupplierHelper.listUserByResmSupplierId(supplierId);
										}
										// Takes the first partner user that is an admin and has a
										// linked user. That user becomes the supplier's biz user.
										for(DynamicObject partnerUser:partnerUsers) {
											DynamicObject user = partnerUser.getDynamicObject("user");
											if(user != null && partnerUser.getBoolean("isadmin")) {
												
												partnerUserIds.add((Long)user.getPkValue());
												break;
											}
										}
										supplierBizUsers.put((Long)supplierEntry.getDynamicObject("supplier").getPkValue(), partnerUserIds.get(0));
										
										DynamicObject invitationuser = supplierEntry.getDynamicObject("invitationuser");
										
										// When an invitation user is set, an extra send goes out
										// at once with a map holding only this supplier and that
										// user. The combined send after the loop still follows.
										if(invitationuser != null) {
											HashMap<Long, Long> invitationusers = new HashMap<Long, Long>() ;
											invitationusers.put((Long)supplierEntry.getDynamicObject("supplier").getPkValue(), invitationuser.getLong("id"));
											MessageCenterHelper.sendMessages(msgParam, true, supplierIds, invitationusers);
										}
									}
								}
							}
						}
					}
					MessageCenterHelper.sendMessages(msgParam, true, supplierIds, supplierBizUsers);
				}
			}else{
				// When the project has no invitation bill, every linked user of every supplier
				// (not only admins) goes into one list, and a single send is made.
				List<Long> partnerUserIds=new ArrayList<Long>();
				for(Long supplierId : supplierIds) {
					DynamicObject[] partnerUsers = null;
					if("bid".equals(appId)){
						partnerUsers = SupplierHelper.listUserBySupplierId(supplierId);
					}else{
						partnerUsers = SupplierHelper.listUserByResmSupplierId(supplierId);
					}
					for(DynamicObject partnerUser : partnerUsers) {
						DynamicObject user = partnerUser.getDynamicObject("user");
						if(user != null) {
							
							partnerUserIds.add((Long)user.getPkValue());
						}
					}
				}
				MessageCenterHelper.sendMessages(msgParam, true, partnerUserIds);
			}	
		}
	}
	
	/**
	 * 发送消息
	 * 公开招标时按邀请报名单的报名人发送，其他招标方式按邀请人发送，
	 * 无邀请报名单时直接发送给传入的供应商
	 * @param msgParam 消息参数
	 * @param id 项目ID
	 * @param supplierIds 供应商ID集合
	 */
	private void sendMessage(HashMap<String,Object> msgParam, Object id, Set<Long> supplierIds) {
		// Follows the same flow as the private sendAnswerMsg, but applies no recommendation or
		// supplierIds filter, and in non-public modes it maps suppliers to their invitation users.
		Map<Long, Long> supplierBizUsers = new HashMap<Long, Long>();
		DynamicObject project = BusinessDataServiceHelper.loadSingle(id,FormTypeConstants.getFormConstant("project", getClass()));
		DynamicObject bidMode = project.getDynamicObject("bidmode");
		
		// The appId comes from the prefix of entitytypeid, as in sendAnswerMsg.
		String appId = project.getString("entitytypeid").split("_")[0];
		
		if(bidMode != null) {
			DynamicObject[] supplierInvation=null;
			if("bid".equals(appId)){
				supplierInvation = BusinessDataServiceHelper.load("bid_supplierinvitation",
						"id,bidsection,bidsection.supplierentry,bidenrollsection,supplierentry,supplierentry.invitationstatus,supplierentry.invitationuser,supplierentry.invitationuser.id,supplierentry.supplier,supplierentry.projectpartner,bidenrollsection.supplierenrollentry,supplierenrollentry.enrollsupplier,supplierenrollentry.applyuser,supplierenrollentry.baoprojectpartner", 
						new QFilter[] { new QFilter("bidproject.id", "=", id) });
			}else{
				supplierInvation = BusinessDataServiceHelper.load("rebm_supplierinvitation",
						"id,bidsection,bidsection.supplierentry,bidenrollsection,supplierentry,supplierentry.invitationstatus,supplierentry.invitationuser,supplierentry.invitationuser.id,supplierentry.supplier,supplierentry.projectpartner,bidenrollsection.supplierenrollentry,supplierenrollentry.enrollsupplier,supplierenrollentry.applyuser,supplierenrollentry.baoprojectpartner",
						new QFilter[] { new QFilter("bidproject.id", "=", id) });
			}
			
			
			if(supplierInvation!=null&&supplierInvation.length>0) {
				DynamicObject supplierInvate = supplierInvation[0];
				if(BidModeHelper.isPublicBidding(project)) {
					DynamicObjectCollection bidEnrollSectionColl=supplierInvate.getDynamicObjectCollection("bidenrollsection");
					if(!bidEnrollSectionColl.isEmpty()) {
						for(int i=0;i<bidEnrollSectionColl.size();i++) {
							DynamicObject bidSection=bidEnrollSectionColl.get(i);
							for(DynamicObject item:bidSection.getDynamicObjectCollection("supplierenrollentry")) {
								long supplierId=item.getLong("enrollsupplier.id");
								long applyUserId=item.getLong("applyuser.id");
								// Every enrolled supplier is mapped to its applicant, whether or
								// not it is in supplierIds. A supplier enrolled in several
								// sections keeps its last applicant.
								supplierBizUsers.put(supplierId, applyUserId);		
							}
						}
					}
					MessageCenterHelper.sendMessages(msgParam, true, supplierIds, supplierBizUsers);
				}
				else {
					DynamicObjectCollection bidSectionColl=supplierInvate.getDynamicObjectCollection("bidsection");
					if(!bidSectionColl.isEmpty()) {
						for(int i=0;i<bidSectionColl.size();i++) {	
							DynamicObjectCollection supplierEntryColl=bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
							for(DynamicObject supplierEntry : supplierEntryColl) {
								// 只处理 id 不为 0 且有供应商的分录
								if(supplierEntry.getLong("id") != 0 && supplierEntry.getDynamicObject("supplier") != null) {
									// Each invited supplier is added to the caller's set, which
									// widens the recipients and changes the argument passed in.
									supplierIds.add((Long)supplierEntry.getDynamicObject("supplier").getPkValue());
									// The biz user is the entry's invitation user id, read through
									// the invitationuser.id path.
									supplierBizUsers.put((Long)supplierEntry.getDynamicObject("supplier").getPkValue(), supplierEntry.getLong("invitationuser.id"));
								}
							}
						}
					}
					MessageCenterHelper.sendMessages(msgParam, true, supplierIds, supplierBizUsers);
				}
			}else {
				// With no invitation bill, the send goes to the given suppliers with an empty biz
				// user map.
				MessageCenterHelper.sendMessages(msgParam, true, supplierIds, supplierBizUsers);
			}
		}
	}
}
