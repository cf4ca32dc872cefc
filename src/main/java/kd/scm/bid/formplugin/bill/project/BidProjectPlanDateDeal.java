/*
 * Checks and adjusts the planned stage dates on a bid project form. Each stage date is a
 * BidProjectDateEnum with an index. When a PLAN_DATE_FLAG field changes, propertyChanged routes it
 * to compareDate, which requires it to be no earlier than any earlier-indexed stage and no later
 * than any later-indexed stage, skipping stages that hasLinkStatus marks unused. On the first
 * conflict it shows a tip and clears the field or restores its old value. Changes to bid mode,
 * document type, back-bid way and open type reset related fields and call inherited helpers with
 * the current selections, and save or submit moves end-date fields to the end of their day.
 */
package kd.scm.bid.formplugin.bill.project;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.enums.BidProjectDateEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.util.DateUtils;
import kd.scm.bid.formplugin.bill.AbstractCommontDateChange;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

/**
 * <p>项目计划时间校验
 *
 */
public class BidProjectPlanDateDeal extends AbstractCommontDateChange {
	/**
	 * Fields whose edits are checked against the other stage dates; each entry must match a
	 * BidProjectDateEnum constant name, because compareDate resolves it with valueOf, which throws
	 * for unknown names.
	 */
	public final static Set<String> PLAN_DATE_FLAG = new HashSet(16);
	/**
	 * Fields whose changed value is compared as the end of its day; it holds the same twelve names
	 * as PLAN_DATE_END.
	 */
	public final static Set<String> DATE_END_FLAG = new HashSet(16);
	/**
	 * Fields forced to the end of their day on save and submit.
	 */
	public final static Set<String> PLAN_DATE_END = new HashSet(16);
	static {
		//需要对比校验的时间字段
		PLAN_DATE_FLAG.add("enrolldeadline");//投标客户报名截止期
		PLAN_DATE_FLAG.add("invitationdeadline");//供应商报名/邀请截止日期
		PLAN_DATE_FLAG.add("supplierinvienddate");//供应商报名/邀请截止日期
		PLAN_DATE_FLAG.add("designdrawingenddate");//设计图纸获取截止日
		PLAN_DATE_FLAG.add("technicaldocenddate");//技术标文件递交截止日期
		PLAN_DATE_FLAG.add("commercialdocenddate");//商务标文件递交截止日期
		PLAN_DATE_FLAG.add("bidpublishdate");//正式投标文件发布日期
		PLAN_DATE_FLAG.add("answerquestiontime");//答疑截止时间
		PLAN_DATE_FLAG.add("answercomplete");//回答问题完成时间
		PLAN_DATE_FLAG.add("clarificaitondate");//资格澄清完成时间
		PLAN_DATE_FLAG.add("bidbottommakedate");//资格底价合理性检讨完成时间
		PLAN_DATE_FLAG.add("bidopendeadline");//投标文件递交截止时间
		PLAN_DATE_FLAG.add("techbackbidtime");//技术标退标截止时间
		PLAN_DATE_FLAG.add("busbackbidtime");//商务标退标截止时间
		PLAN_DATE_FLAG.add("bidopentime");//投标文件开启时间
		PLAN_DATE_FLAG.add("techopenbidtime");//技术标开标时间
		PLAN_DATE_FLAG.add("busopenbidtime");//商务标开标时间
		PLAN_DATE_FLAG.add("bidevaluationdate");//评标完成日期事项日期
		PLAN_DATE_FLAG.add("bidbustalkdate");//商务谈判完成日期意向日期
		PLAN_DATE_FLAG.add("biddecisiondate");//定标日期日期
		PLAN_DATE_FLAG.add("approachdate");//约谈日期日期
		//保存时需设置为当天结束的日期字段
		PLAN_DATE_END.add("supplierinvienddate");//供应商报名/邀请截止日期
		PLAN_DATE_END.add("designdrawingenddate");//设计图纸获取截止日
		PLAN_DATE_END.add("technicaldocenddate");//技术标文件递交截止日期
		PLAN_DATE_END.add("commercialdocenddate");//商务标文件递交截止日期
		PLAN_DATE_END.add("bidpublishdate");//正式投标文件发布日期
		PLAN_DATE_END.add("answercomplete");//回答问题完成时间
		PLAN_DATE_END.add("clarificaitondate");//资格澄清完成时间
		PLAN_DATE_END.add("bidbottommakedate");//资格底价合理性检讨完成时间
		PLAN_DATE_END.add("bidevaluationdate");//评标完成日期事项日期
		PLAN_DATE_END.add("bidbustalkdate");//商务谈判完成日期意向日期
		PLAN_DATE_END.add("biddecisiondate");//定标日期日期
		PLAN_DATE_END.add("approachdate");//约谈日期日期
		//对比前需转换为当天结束的日期字段
		DATE_END_FLAG.add("supplierinvienddate");//供应商报名/邀请截止日期
		DATE_END_FLAG.add("designdrawingenddate");//设计图纸获取截止日
		DATE_END_FLAG.add("technicaldocenddate");//技术标文件递交截止日期
		DATE_END_FLAG.add("commercialdocenddate");//商务标文件递交截止日期
		DATE_END_FLAG.add("bidpublishdate");//正式投标文件发布日期
		DATE_END_FLAG.add("answercomplete");//回答问题完成时间
		DATE_END_FLAG.add("clarificaitondate");//资格澄清完成时间
		DATE_END_FLAG.add("bidbottommakedate");//资格底价合理性检讨完成时间
		DATE_END_FLAG.add("bidevaluationdate");//评标完成日期事项日期
		DATE_END_FLAG.add("bidbustalkdate");//商务谈判完成日期意向日期
		DATE_END_FLAG.add("biddecisiondate");//定标日期日期
		DATE_END_FLAG.add("approachdate");//约谈日期日期
	}
    /**
     * Lookups used only by compareDate, to decide between restoring and clearing a rejected
     * enrolment or invitation deadline.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    private ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		openProjectVisitable(dataEntity.getString("doctype"), dataEntity.getString("backbidway"), dataEntity.getString("bidopentype"), dataEntity.getDynamicObject("bidmode"));
	}

	public void dealTimeVisitable() {
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The change mark is written before the early returns, so even a cleared or unchanged
		// value marks the page as changed; only the first entry of the change set is examined.
		this.getPageCache().put("isChanged", "1");//做修改标记
		ChangeData cd = e.getChangeSet()[0];
		Object newVal = cd.getNewValue();
		Object oldVal = cd.getOldValue();
		// A cleared value is never validated, so emptying a stage date always goes through.
		if (newVal == null) {
			return;
		}
		// Setting a field to the value it already holds triggers no validation.
		if (newVal != null && newVal.equals(oldVal)) {
			return;
		}
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		String fieldKey = e.getProperty().getName();
		if (StringUtils.equals(fieldKey, "bidmode")) {
			DynamicObject bidmode = (DynamicObject) newVal;
			setVisitBackPlantime(dataEntity.getString("doctype"), dataEntity.getString("backbidway"));
			setVisitTypePlantime(dataEntity.getString("doctype"), dataEntity.getString("bidopentype"), bidmode);
			cleanPlanDate(9, 11);
		}
		if (StringUtils.equals("doctype", fieldKey)) {
			String newValue = newVal.toString();
			// Switching the document type to BUSSINESS empties both back-bid way and open type and
			// refreshes their controls.
			if (StringUtils.isNotEmpty(newValue) && StringUtils.equals(newValue, "BUSSINESS")) {
				this.getModel().setValue("backbidway", "");
				this.getModel().setValue("bidopentype", "");
				this.getView().updateView("backbidway");
				this.getView().updateView("bidopentype");
			}
		}
		if (StringUtils.equals("backbidway", fieldKey)) {
			String backbidway = newVal.toString();
			// Only the totaltechnical way lets the user choose the open type, starting from
			// UNIONOPEN; any other way locks it to TECHBUSINESS. The value is written straight to
			// the entity, so updateView is needed to show it.
			if (StringUtils.equals("totaltechnical", backbidway)) {
				this.getView().setEnable(Boolean.TRUE, new String[] {"bidopentype"});
				dataEntity.set("bidopentype", "UNIONOPEN");
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] {"bidopentype"});
				dataEntity.set("bidopentype", "TECHBUSINESS");
			}
			this.getView().updateView("bidopentype");
			setVisitBackPlantime(dataEntity.getString("doctype"), backbidway);
		}
		if (StringUtils.equals("bidopentype", fieldKey)) {
			String bidopentype = newVal.toString();
			setVisitTypePlantime(dataEntity.getString("doctype"), bidopentype, dataEntity.getDynamicObject("bidmode"));
		}
		if (PLAN_DATE_FLAG.contains(fieldKey)) {
			Date date = (Date) newVal;
			boolean supplierinvitation = dataEntity.getBoolean("supplierinvitation");
			DynamicObject bidModel = dataEntity.getDynamicObject("bidmode");
			boolean openBidingFlag = BidModeHelper.isPublicBiddingByModel(bidModel);
			// When invitation or public bidding is on, these four fields are compared with flag
			// true. This keeps the enrolment and invitation deadlines from being checked against
			// the technical and commercial document deadlines, and the return skips the copying
			// below.
			Set<String> status = new HashSet<>();
			status.add("technicaldocenddate");
			status.add("commercialdocenddate");
			status.add("enrolldeadline");
			status.add("invitationdeadline");
			
			if (supplierinvitation || openBidingFlag) {
				if (status.contains(fieldKey)) {
					compareDate(fieldKey, date, (Date) oldVal, true, openBidingFlag);
					return;
				}
			}
			compareDate(fieldKey, date, (Date) oldVal, false, openBidingFlag);
			// The value is read back from the entity after compareDate, so the technical and
			// business back-bid times receive whatever compareDate left there, including an
			// emptied field.
			if (StringUtils.equals("bidopendeadline", fieldKey)) {
				Object bidopendeadline = dataEntity.get("bidopendeadline");
				dataEntity.set("techbackbidtime", bidopendeadline);
				dataEntity.set("busbackbidtime", bidopendeadline);
			}
			if (StringUtils.equals("bidopentime", fieldKey)) {
				Object bidopentime = dataEntity.get("bidopentime");
				dataEntity.set("techopenbidtime", bidopentime);
				dataEntity.set("busopenbidtime", bidopentime);
			}
			
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Every listed field is moved to the end of its day before save or submit proceeds;
		// designdrawingenddate is changed only when the entity type starts with "rebm", so other
		// apps keep its stored time.
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
			String entitytypeid = dataEntity.getString("entitytypeid");
			for (String key : PLAN_DATE_END) {
				if(StringUtils.equals(key, "designdrawingenddate")) {//设计图纸获取截止日
					if(entitytypeid.startsWith("rebm")) {
						Date date = dataEntity.getDate(key);
						date = DateUtils.endOfDay(date);
						dataEntity.set(key, date);
					}
				}else {
					Date date = dataEntity.getDate(key);
					date = DateUtils.endOfDay(date);
					dataEntity.set(key, date);
				}
			}
		}
	}
	
	/*
	 * 该算法的核心思想为以当前实体模型为基准，
	 * 比较其它实体模型的日期字段
	 * 
	 * 需对比的时间字段：dateType
	 * 变化的时间字段: date
	 * */
	public void compareDate(String dateType, Date date, Date oldDate, boolean flag, boolean isPublicBid) {
		if (date == null) 
			return;
		// Stages mapped to false are skipped; a stage missing from the map, such as
		// designdrawingenddate or approachdate, counts as used.
		Map<String, Boolean> status = this.hasLinkStatus(isPublicBid);
		BidProjectDateEnum curDate = BidProjectDateEnum.valueOf(dateType);
		int index = curDate.getIndex();
		Object pkvalue = this.getModel().getDataEntity().getPkValue();
		// The announcement bill status and the invitation are fetched up front, even when no
		// conflict follows; the project primary key must parse as a long.
		String billStatus = annocumentService.getBillStatus(pkvalue, "bidproject");
		DynamicObject invitation = supplierInvitationService.getInvitationByProjectId(Long.valueOf(pkvalue.toString()));
		// 结束时间转换成当天结束
		if (DATE_END_FLAG.contains(dateType)) {
			date = DateUtils.endOfDay(date);
		}
		// Earlier stages sorted by descending index, so the nearest preceding stage is checked
		// first: with the changed field at index 5, the order is 4, 3, 2 and so on.
		List<BidProjectDateEnum> dates4Later = Arrays.stream(BidProjectDateEnum.values())
			.filter(dateEnum -> dateEnum.getIndex() < index)
			.collect(Collectors.toList());
		// 降序排列
		Collections.sort(dates4Later, (d1, d2) -> d2.getIndex() - d1.getIndex());
		String entitytypeid = this.getView().getModel().getDataEntity(true).getString("entitytypeid");
		// Any entity type not starting with "bid" is treated as the rebm app; in the bid app the
		// design drawing deadline is never compared as an earlier stage.
		String appId = "rebm";
		if (entitytypeid.startsWith("bid")) {
			appId = "bid";
		}
		for (BidProjectDateEnum date4Project : dates4Later) {
			Boolean isUsed = status.get(date4Project.name());
			if (isUsed != null && !isUsed) {
				continue;
			} else {
				if(BidProjectDateEnum.designdrawingenddate.name().equals(date4Project.name())
						&& "bid".equals(appId)) {
					continue;
				}
			}
			// 需要比较的时间为空, 忽略
			Date compareDate = (Date) this.getModel().getValue(date4Project.name());
			// With flag set, the enrolment, invitation and design drawing deadlines are not
			// compared with the technical and commercial document deadlines, in either direction.
			if(flag) {
				String removeFlag =  date4Project.name();
				//供应商邀请 = 供应商报名:
				if("enrolldeadline".equals(dateType) || "invitationdeadline".equals(dateType) || "designdrawingenddate".equals(dateType)) {
					if("technicaldocenddate".equals(removeFlag) || "commercialdocenddate".equals(removeFlag)) {
						continue;
					}
				}else if("technicaldocenddate".equals(dateType) || "commercialdocenddate".equals(dateType)) {
					if("enrolldeadline".equals(removeFlag) || "invitationdeadline".equals(removeFlag)|| "designdrawingenddate".equals(removeFlag)) {
						continue;
					}
				}
			}
			if (compareDate == null) {
				continue;
			} else {
				// A result below zero is taken as the new date lying before the earlier stage's
				// date.
				int dateCompare = DateUtils.compareDate(date, compareDate);	
				// 单元格中的时间 不早于 上一个阶段的计划时间
				if (dateCompare < 0) {
					String msg = ResManager.loadKDString("%1$s须晚于等于%2$s", "BidProjectEdit_51", "scm-bid-formplugin");
					this.getView().showTipNotification(String.format(msg, curDate.getAlias(), date4Project.getAlias() + "！"));
					// On conflict, the enrolment deadline is restored when an announcement status
					// exists, and the invitation deadline when the invitation is in SUBMIT status;
					// either is left as entered if there was no old value, and every other field
					// is emptied. The return stops at the first conflict, so only one tip is
					// shown.
					if (curDate == BidProjectDateEnum.enrolldeadline) {
						// 已有招标公告状态时恢复原值，否则清空
						if (billStatus != null) {							
							if (date != null && oldDate != null) {
								this.getModel().setValue(curDate.name(), oldDate);
							}
						}else {
							this.getModel().setValue(curDate.name(), null);
						}
					}else if (curDate == BidProjectDateEnum.invitationdeadline) {
						if (invitation != null 
							&& BillStatusEnum.SUBMIT.getVal().equals(invitation.getString("status"))) {
							if (date != null && oldDate != null) {
								this.getModel().setValue(curDate.name(), oldDate);
							}
						}else {
							this.getModel().setValue(curDate.name(), null);
						}
					} else {
						this.getModel().setValue(curDate.name(), null);
					}
					return;
				}
			}
		}
		
		// Later stages in ascending index order, so the nearest following stage is checked first.
		// Here the design drawing deadline takes part in neither the bid-app skip nor the flag
		// exclusions.
		List<BidProjectDateEnum> dates4Early = Arrays.stream(BidProjectDateEnum.values())
			.filter(dateEnum -> dateEnum.getIndex() > index)
			.collect(Collectors.toList());
		// 升序排列
		Collections.sort(dates4Early, (d1, d2) -> d1.getIndex() - d2.getIndex());
		for (BidProjectDateEnum date4Project : dates4Early) {
			Boolean isUsed = status.get(date4Project.name());
			if (isUsed != null && !isUsed) {
				continue;
			}
			// 需要比较的时间为空, 忽略
			Date compareDate = (Date) this.getModel().getValue(date4Project.name());
			if(flag) {
				String removeFlag =  date4Project.name();
				//供应商邀请 = 供应商报名:
				if("enrolldeadline".equals(dateType) || "invitationdeadline".equals(dateType)) {
					if("technicaldocenddate".equals(removeFlag) || "commercialdocenddate".equals(removeFlag)) {
						continue;
					}
				}else if("technicaldocenddate".equals(dateType) || "commercialdocenddate".equals(dateType)) {
					if("enrolldeadline".equals(removeFlag) || "invitationdeadline".equals(removeFlag)) {
						continue;
					}
				}
			}
			if (compareDate == null) {
				continue;
			} else {
				int dateCompare = DateUtils.compareDate(date, compareDate);
				// 单元格中的时间 不晚于 下一个阶段的计划时间
				if (dateCompare > 0) {
					String msg = ResManager.loadKDString(" %1$s须早于等于%2$s", "BidProjectEdit_52", "scm-bid-formplugin");
					this.getView().showTipNotification(String.format(msg, curDate.getAlias(), date4Project.getAlias() + "！"));
					if (curDate == BidProjectDateEnum.enrolldeadline) {
						// 已有招标公告状态时恢复原值，否则清空
						if (billStatus != null) {							
							if (date != null && oldDate != null) {
								this.getModel().setValue(curDate.name(), oldDate);
							}
						}else {
							this.getModel().setValue(curDate.name(), null);
						}
					}else if (curDate == BidProjectDateEnum.invitationdeadline) {
						if (invitation != null && BillStatusEnum.SUBMIT.getVal().equals(invitation.getString("status"))) {
							if (date != null && oldDate != null) {
								this.getModel().setValue(curDate.name(), oldDate);
							}
						}else {
							this.getModel().setValue(curDate.name(), null);
						}
					} else {
						this.getModel().setValue(curDate.name(), null);
					}
					return;
				}
			}
		}
	}
	
	/*
	 * 获取使用的环节
	 * */
	public Map<String, Boolean> hasLinkStatus(boolean isPublicBid) {
		// Builds the map of stages in use from the form's switches; each read is cast to boolean,
		// so every switch must hold a non-null value.
		boolean isSupplierInvitation = (boolean) this.getModel().getValue("supplierinvitation");// 邀请环节
		boolean isBidDocument = (boolean) this.getModel().getValue("biddocument"); // 招标文件
		boolean isBidPublish = (boolean) this.getModel().getValue("bidpublish");  // 投标发布
		boolean isBidOpen = (boolean) this.getModel().getValue("bidopen");       // 投标开启
		boolean isBidEvaluation = (boolean) this.getModel().getValue("bidevaluation");
		boolean isBidBustalk = (boolean) this.getModel().getValue("bidbustalk");
		boolean isBidDecision = (boolean) this.getModel().getValue("biddecision");
		boolean isBidAnswerQuestion = (boolean) this.getModel().getValue("bidanswerquestion");
		boolean isClarificaiton = (boolean) this.getModel().getValue("clarificaiton");
		boolean isBidBottomMake = (boolean) this.getModel().getValue("bidbottommake");
		boolean visitbidopendeadline = (boolean) this.getModel().getValue("visitbidopendeadline");
		boolean visittechbackbidtime = (boolean) this.getModel().getValue("visittechbackbidtime");
		boolean visitbusbackbidtime = (boolean) this.getModel().getValue("visitbusbackbidtime");
		boolean visitbidopentime = (boolean) this.getModel().getValue("visitbidopentime");
		boolean visittechopenbidtime = (boolean) this.getModel().getValue("visittechopenbidtime");
		boolean visitbusopenbidtime = (boolean) this.getModel().getValue("visitbusopenbidtime");
		Map<String, Boolean> status = new HashMap<>(16);
		// Enrolment and invitation deadlines exclude each other: the enrolment deadline counts
		// only for public bidding, the invitation deadline only otherwise. The technical and
		// commercial document deadlines share one switch, as do the two answer-question times.
		status.put("enrolldeadline", isPublicBid);//投标客户报名截止期
		status.put("supplierinvienddate", isSupplierInvitation);
		status.put("invitationdeadline", !isPublicBid);//供应商报名/邀请截止日期
		status.put("technicaldocenddate", isBidDocument);  //技术标文件递交截止日期
		status.put("commercialdocenddate", isBidDocument); //商务标文件递交截止日期
		status.put("bidpublishdate", isBidPublish);
		// bidopendeadline follows the bidopen switch, while the back-bid and open times follow
		// their own visit switches.
		status.put("bidopendeadline", isBidOpen);
		status.put("bidevaluationdate", isBidEvaluation); 
		status.put("bidbustalkdate", isBidBustalk); 
		status.put("biddecisiondate", isBidDecision); 
		status.put("answerquestiontime", isBidAnswerQuestion);//答疑截止时间
		status.put("answercomplete", isBidAnswerQuestion);//回答问题
		status.put("bidbottommakedate", isBidBottomMake); 
		status.put("clarificaitondate", isClarificaiton); //资格价比澄清是否使用
		status.put("techbackbidtime", visittechbackbidtime); 
		status.put("busbackbidtime", visitbusbackbidtime); 
		status.put("bidopentime", visitbidopentime); 
		status.put("techopenbidtime", visittechopenbidtime); 
		status.put("busopenbidtime", visitbusopenbidtime); 
		return status;
	}
}
