/*
 * Adds sign-up deadline handling and status-driven UI control to the bid project announcement edit
 * form. Saving a project is blocked while the sign-up end time is empty. After a successful save,
 * submit or audit submission, that time is copied into the linked project's enrolldeadline and
 * saved. Edits to the sign-up end time or the publish date are checked against each other and,
 * through compareDate, against the project's later dates, and the edited field is cleared on
 * conflict. visiableAnn runs before binding and after every operation to refresh button and field
 * states.
 */
package kd.scm.bid.formplugin.bill.announcement;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidProjectDateEnum;
import kd.scm.bid.formplugin.bill.BidProjectAnnouncementEditUI;

public class NewBidProjectAnnouncementEditUI extends BidProjectAnnouncementEditUI {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		visiableAnn();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		DynamicObject model = this.getModel().getDataEntity(true);
		// 保存项目时报名截止时间必填
		if (StringUtils.equals(operateKey, "saveproject")) {
			Date signendtime = model.getDate("signendtime");
			if (signendtime == null) {
				this.getView().showTipNotification(ResManager.loadKDString("投标报名截止时间不允许为空。",
						"NewBidProjectAnnouncementEditUI_1", "scm-bid-formplugin", new Object[0]));
				// Cancelling here stops the save, so afterDoOperation never copies an empty
				// deadline onto the project.
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		DynamicObject model = this.getModel().getDataEntity(true);
		// Of the keys reaching this branch, only submitaudit passes the inner check. The project
		// there is resolved through the project form constant rather than the app-prefixed entity
		// name.
		if (!StringUtils.equals(operateKey, "saveproject") && !StringUtils.equals(operateKey, "submit")) {
			// A missing operation result is treated as success.
			if ((StringUtils.equals(operateKey, "submitaudit") || StringUtils.equals(operateKey, "submit"))
					&& (afterDoOperationEventArgs.getOperationResult() == null
							|| afterDoOperationEventArgs.getOperationResult().isSuccess())) {
				String bidProjectId = model.getString("bidproject");
				DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bidProjectId)),
						EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("project",
								this.getClass())));
				Date signendTime = model.getDate("signendtime");
				if (signendTime != null) {
					bidProject.set("enrolldeadline", signendTime);
					SaveServiceHelper.save(new DynamicObject[] { bidProject });
				}
			}
		} else if (afterDoOperationEventArgs.getOperationResult() == null
				|| afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			String bidProjectId = model.getString("bidproject");
			Date signendtime = model.getDate("signendtime");
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bidProjectId)),
					getAppId() + "_project");
			if (signendtime != null) {
				bidProject.set("enrolldeadline", signendtime);
				SaveServiceHelper.save(new DynamicObject[] { bidProject });
			}
		}
		// Runs after every operation, successful or not, so the toolbar matches the current
		// status.
		visiableAnn();
	}

	/**
	 * 按单据状态和发布状态控制按钮及字段的可见性和可编辑性
	 */
	public void visiableAnn() {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
		String publishstatus = dataEntity.getString("publishstatus");
		// Status C shows both submit and revoke. Publish status L decides which of the two is
		// enabled, so exactly one is usable.
		if (StringUtils.equals("C", billstatus)) {
			getView().setVisible(Boolean.TRUE, new String[] { "bar_submit", "revokeanno" });
			if (StringUtils.equals("L", publishstatus)) {
				getView().setEnable(Boolean.FALSE, new String[] { "bar_submit" });
				getView().setEnable(Boolean.TRUE, new String[] { "revokeanno" });
			} else {
				getView().setEnable(Boolean.TRUE, new String[] { "bar_submit" });
				getView().setEnable(Boolean.FALSE, new String[] { "revokeanno" });
			}
		}
		// Status A unlocks the content fields. billno stays in whatever enable state it already
		// has unless a code rule marks numbers as not modifiable.
		if (StringUtils.equals("A", billstatus)) {
			getView().setEnable(Boolean.TRUE, new String[] { "richtexteditorap", "annotitle", "bidanntemplate",
					"attachmentpanel" });
			CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(this.getAppId() + "_project_announcement",
					dataEntity, null);
			// With no code rule found, billno is left untouched.
			if (codeRule != null) {
				Boolean isModifiable = codeRule.getIsModifiable();
				if (!isModifiable) {
					getView().setEnable(isModifiable, new String[] { "billno" });
				}
			}
		} else {
			getView().setEnable(Boolean.FALSE,
					new String[] { "richtexteditorap", "billno", "annotitle", "bidanntemplate", "attachmentpanel" });
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change row is examined, even when several rows change at once.
		ChangeData cd = e.getChangeSet()[0];
		Object newVal = cd.getNewValue();
		Object oldVal = cd.getOldValue();
		IDataEntityProperty pro = e.getProperty();
		String filedName = pro.getName();
		DynamicObject model = getModel().getDataEntity(true);
		// Clearing a field with setValue(null) below re-enters this handler and returns here, so
		// the reset does not loop.
		if (newVal == null || (newVal != null && newVal.equals(oldVal))) {
			return;
		}
		if (StringUtils.equals(filedName, "signendtime")) {
			// 报名截止时间需要晚于发布时间
			Date publishDate = model.getDate("publishdate");
			// after() is strict, so a deadline equal to the publish date is accepted.
			if (publishDate != null && publishDate.after((Date) newVal)) {
				this.getView().showTipNotification(ResManager.loadKDString("投标报名截止时间必须晚于等于发布时间",
						"NewBidProjectAnnouncementEditUI_2", "scm-bid-formplugin", new Object[0]));
				getModel().setValue("signendtime", null);
				return;
			}
			String bidProjectId = model.getString("bidproject");
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bidProjectId)),
					getAppId() + "_project");
			// 其他日期需晚于报名截止时间
			if(compareDate("enrolldeadline", (Date) newVal, bidProject)) {
				getModel().setValue("signendtime", null);
				return;
			}
			// With no template chosen, empty content is passed on together with the project key
			// and the new deadline.
			DynamicObject template = model.getDynamicObject("bidanntemplate");
			String templateContent = template == null ? "" : template.getString("content");
			StringBuilder buffer = new StringBuilder();
			buffer.append(templateContent);
			setProjectAnnocument(bidProject.getPkValue(), null, buffer.toString(), (Date) newVal);
		} else if (StringUtils.equals(filedName, "publishdate")) {
			// 发布时间需早于报名截止时间
			Date signendTime = model.getDate("signendtime");
			// before() is strict, so equal publish and deadline times pass.
			if (signendTime != null && signendTime.before((Date) newVal)) {
				this.getView().showTipNotification(ResManager.loadKDString("发布时间必须早于等于投标报名截止时间",
						"NewBidProjectAnnouncementEditUI_2", "scm-bid-formplugin", new Object[0]));
				getModel().setValue("publishdate", null);
				return;
			}
		}
	}

	/**
	 * Returns true, after showing a tip, when any project date ranked after dateType in
	 * BidProjectDateEnum is earlier than date. It returns false when none are, or when they are
	 * unset.
	 */
	public boolean compareDate(String dateType, Date date, DynamicObject bidProject) {
		// valueOf throws IllegalArgumentException if dateType names no constant.
		BidProjectDateEnum curDate = BidProjectDateEnum.valueOf(dateType);
		int index = curDate.getIndex();
		// For example, if the current index is 2, the constants with index 3, 4 and so on are kept
		// and checked in ascending order. The first one that is earlier than the date stops the
		// loop.
		List<BidProjectDateEnum> dates4Early = Arrays.stream(BidProjectDateEnum.values()).filter(dateEnum -> dateEnum.getIndex() > index)
				.collect(Collectors.toList());
		Collections.sort(dates4Early, (d1, d2) -> {
			return d1.getIndex() - d2.getIndex();
		});
		
		for(BidProjectDateEnum date4Project : dates4Early) {
			Date compareDate = bidProject.getDate(date4Project.name());
			// These two project dates are exempt from the ordering check.
			if ("technicaldocenddate".equals(date4Project.name())||"commercialdocenddate".equals(date4Project.name())){
				continue;
			}
			if(compareDate != null && compareDate.before(date)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("投标报名截止时间须早于等于%s！",
						"NewBidProjectAnnouncementEditUI_3", "scm-bid-formplugin", new Object[0]), date4Project.getAlias()));
				return true;
			}
		}
		
		return false;

	}

	@Override
	public String getAppId() {
		return "bid";
	}
}
