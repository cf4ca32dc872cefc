/*
 * Drives the edit form of a transfer bill that hands bid projects from an old contact person
 * (oldmenber) to a new one. On creation it stamps a time-based bill number and a default old
 * contact; when opened with a bidProjectId parameter it also fills the filter fields and the
 * transferentry grid from that project. Changing any filter field rebuilds the grid from a service
 * query. The addentry operation instead opens a modal picker of projects not yet in the grid and
 * appends its returned rows in closedCallBack. F7 listeners narrow the lookups, and
 * checkIsBidAdmin decides the defaults, field enabling and lookup rules.
 */
package kd.scm.bid.formplugin.bill.tranfer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidTransferService;
import kd.scm.bid.business.bill.serviceImpl.BidTransferServiceImpl;
import kd.scm.bid.common.constant.entity.BidTransferConstant;
import kd.scm.bid.formplugin.util.BidTransferUtil;

/**
 * 项目转办-编辑界面
 *
 */
public class BidTransferEditUl extends AbstractBillPlugIn implements BeforeF7SelectListener {
	private static final String ADDNEW = "addentry";
	/**
	 * Third segment of this class's fully qualified name, so for a class under kd.scm.bid it is
	 * "bid"; it prefixes form ids and configures the service and util below.
	 */
	private String appid = this.getClass().getName().split("\\.")[2];

	/**
	 * Field initializers run in declaration order, so appid is already set when these two
	 * constructors receive it.
	 */
	IBidTransferService bidTransferService = new BidTransferServiceImpl(appid);
	BidTransferUtil bidTransferUtil = new BidTransferUtil(appid);

	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Bill number is the creation time down to milliseconds, a 17-digit string.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String dateStr = simpleDateFormat.format(new Date());
		dataEntity.set("billno", dateStr);

		long currUserId = RequestContext.get().getCurrUserId();
		boolean isBidAdmin = this.bidTransferUtil.checkIsBidAdmin(currUserId);
		// Admins get no default here; setDefaultValueByBidPorject may later fill oldmenber from
		// the project's first member.
		if (!isBidAdmin) {
			// 若当前用户不是招标管理员，则设置当前用户为原对接人
			DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
			dataEntity.set("oldmenber", bos_user);
		}

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
		// Without the parameter the bill opens with empty filters and an empty grid.
		if (bidProjectId == null) {
			return;
		}
		// isselectproject and bidprojectid tie the bill to this one project; oldMemberF7Selected
		// reads both.
		dataEntity.set("isselectproject", Boolean.TRUE);
		dataEntity.set("bidprojectid", bidProjectId);
		this.setDefaultValueByBidPorject(bidProjectId, dataEntity);
	}

	/**
	 * 通过当前打开单据上下文的招标项目设置默认值
	 *
	 * @param bidProjectId
	 * @param dataEntity
	 */
	public void setDefaultValueByBidPorject(Object bidProjectId, DynamicObject dataEntity) {
		// memberentity.user is loaded so the first member's user can be read below.
		String selectProperties = String.join(",", "purtype", "bidmode", "org", "setupdate", "bidsection", "projectentry", "purentryproject",
				"memberentity", "memberentity.user");
		DynamicObject bidProject = this.bidTransferService.getBidProjectByIdAndFields(bidProjectId, selectProperties);
		if (bidProject == null) {
			return;
		}
		long currUserId = RequestContext.get().getCurrUserId();
		boolean isBidAdmin = this.bidTransferUtil.checkIsBidAdmin(currUserId);
		DynamicObjectCollection memberEntityColl = bidProject.getDynamicObjectCollection("memberentity");
		// Only when the project has at least one member; otherwise an admin's oldmenber stays
		// empty.
		if (isBidAdmin && memberEntityColl != null && !memberEntityColl.isEmpty()) {
			// 若当前用户是招标管理员，则设置原对接人为招标项目的第一个项目组成员
			DynamicObject user = memberEntityColl.get(0).getDynamicObject("user");
			dataEntity.set("oldmenber", user);
		}

		// 根据所选招标项目设置采购类型、招标方式字段以及采购组织
		this.setMulBasedataValue(dataEntity, bidProject, "mulpurtype", "purtype");
		this.setMulBasedataValue(dataEntity, bidProject, "mulbidmode", "bidmode");
		this.setMulBasedataValue(dataEntity, bidProject, "mulpurorg", "org");
		// 转办起始日期设置招标项目的创建日期
		dataEntity.set("startdate", bidProject.getDate("setupdate"));

		// 查询招标项目关联的采购项目
		List<DynamicObject> purProjectList = this.bidTransferService.getBidProjectSubEntryPurProject(bidProject);
		// One mulpurproject row is added per associated purchase project.
		purProjectList.forEach(item -> this.setMulBasedataValue(dataEntity, item, "mulpurproject", "purentryproject"));

		// Runs after oldmenber is set because updateTransferEntry reads it to fill respbusiness.
		this.setCurBidprojectTransferEntryData(dataEntity, bidProject);
	}

	/**
	 * 通过当前传参单据上下文设置当前招标项目的转办信息
	 *
	 * @param dataEntity
	 * @param bidProject
	 */
	protected void setCurBidprojectTransferEntryData(DynamicObject dataEntity, DynamicObject bidProject) {
		// Reloads the project with the field set used for grid rows, which differs from the fields
		// loaded by the caller.
		bidProject = this.bidTransferService.getBidProjectF7ByIdAndFields(bidProject.getPkValue(), BidTransferConstant.getBidProjectSelectFields());
		this.updateTransferEntry(dataEntity, new DynamicObject[]{bidProject});
	}

	/**
	 * 设置多选基础资料字段的值
	 *
	 * @param dataEntity
	 * @param bidProject
	 * @param targetField
	 * @param srcField
	 */
	public void setMulBasedataValue(DynamicObject dataEntity, DynamicObject bidProject, String targetField, String srcField) {
		DynamicObjectCollection mulPurtype = dataEntity.getDynamicObjectCollection(targetField);
		DynamicObject purType = mulPurtype.addNew();
		// The source value is stored as the new row's fbasedataid; a null source still leaves an
		// added row.
		purType.set("fbasedataid", bidProject.getDynamicObject(srcField));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();

		// Only addentry is intercepted; other operations pass through unchanged.
		if (ADDNEW.equals(operateKey)) {
			this.addentryOperation();
		}
	}

	/**
	 * 转办新增函数
	 */
	protected void addentryOperation() {
		// 获得单据数据包
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// 构造查询条件
		List<QFilter> qfilterList = BidTransferUtil.getQfilterList(dataEntity);
		// 根据条件查询当前所选招标项目id
		@SuppressWarnings("unchecked")
		List<Object> bidprojectIds = this.bidTransferService.getBidProjectIdByEditFilter(qfilterList);
		// A null result means nothing matched the filters; the same tip is shown when every match
		// is already in the grid.
		if (bidprojectIds == null) {
			this.getView().showTipNotification(ResManager.loadKDString("没有可新增数据。", "BidTransferEditUl_0", "scm-bid-formplugin", new Object[0]));
			return;
		}

		// 将当前已选到转办单据的项目删除
		List<Object> alreadySelectIdList = dataEntity.getDynamicObjectCollection("transferentry").stream()
				.filter(entry -> entry.getDynamicObject("entry_bidproject") != null).map(entry -> entry.getDynamicObject("entry_bidproject").getPkValue())
				.collect(Collectors.toList());
		// Drops projects already in the grid, e.g. query [A, B, C] with grid holding A and C
		// leaves [B] for the picker; the returned list must be mutable for removeIf.
		bidprojectIds.removeIf(alreadySelectIdList::contains);
		if (bidprojectIds.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("没有可新增数据。", "BidTransferEditUl_0", "scm-bid-formplugin", new Object[0]));
			return;
		}

		// 构造form参数
		FormShowParameter formShowParameter = new FormShowParameter();
		// With appid "bid" this opens form bid_bidtransfer_addrow.
		formShowParameter.setFormId(this.appid + "_bidtransfer_addrow");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("bidProjects", bidprojectIds);

		DynamicObject oldMember = dataEntity.getDynamicObject("oldmenber");
		if (oldMember != null) {
			// The old contact's key is passed only when one is set; the picker gets no oldMemberId
			// otherwise.
			formShowParameter.setCustomParam("oldMemberId", oldMember.getPkValue());
		}

		// 构造关闭控件函数
		CloseCallBack closeCallBack = new CloseCallBack(this, ADDNEW);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		if (ADDNEW.equals(actionId)) {
			this.addNewClosedCallBack(closedCallBackEvent);
		}
	}

	/**
	 * 添加行弹窗关闭回调函数
	 *
	 * @param closedCallBackEvent 包含当前所点击行的数据
	 */
	public void addNewClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// 接收返回对象
		Object returnData = closedCallBackEvent.getReturnData();
		// Null when the picker closes without returning a selection.
		if (returnData == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<DynamicObject> returnDataList = (List<DynamicObject>) returnData;

		// 获取当前单据实体
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection transferEntry = dataEntity.getDynamicObjectCollection("transferentry");
		// 将选中行的数据赋值到单据中
		returnDataList.forEach(item -> {
			DynamicObject entry = transferEntry.addNew();
			entry.set("entry_curstepstatus", item.get("entry_curstepstatus"));
			entry.set("respbusiness", item.get("respbusiness"));
			entry.set("entry_bidproject", item.get("entry_bidproject"));
			entry.set("entry_purproject", item.get("entry_purproject"));
		});
		// 设置分录的修改标志一致才能显示出新添加的分录
		transferEntry.forEach(entry -> entry.getDataEntityState().setPushChanged(true));
		this.getView().updateView("transferentry");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long currUserId = RequestContext.get().getCurrUserId();
		boolean isBidAdmin = this.bidTransferUtil.checkIsBidAdmin(currUserId);
		if (!isBidAdmin) {
			// 若当前用户不是招标管理员，则不允许修改原对接人
			this.getView().setEnable(Boolean.FALSE, new String[]{"oldmenber"});
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change in the set is examined.
		ChangeData changeSet = e.getChangeSet()[0];
		String name = e.getProperty().getName();
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		// This is a reference comparison, so distinct objects with equal content still trigger a
		// refresh.
		if (newValue == oldValue) {
			return;
		}
		// Fields outside the list, such as newmenber, never rebuild the grid.
		if (this.getFilterFieldNames().contains(name)) {
			this.updateEntryData();
		}
	}

	/**
	 * 获取查询条件字段字段名
	 *
	 * @return java.util.List<java.lang.String>
	 */
	public List<String> getFilterFieldNames() {
		// oldmenber is included because it also decides the respbusiness value of each rebuilt
		// row.
		return Arrays.asList("oldmenber", "mulbidmode", "startdate", "mulpurorg", "mulpurproject", "mulpurtype", "enddate");
	}

	/**
	 * 当查询条件字段字段修改后触发该函数，更新招标项目分录信息
	 */
	public void updateEntryData() {
		// 组织过滤已选数据条件
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		List<QFilter> qfilterList = BidTransferUtil.getQfilterList(dataEntity);
		@SuppressWarnings("unchecked")
		List<Object> bidprojectIds = this.bidTransferService.getBidProjectIdByEditFilter(qfilterList);

		// 根据条件重新查询出项目分录自动写入改变转办分录的值
		DynamicObject[] bidProjecF7s = this.bidTransferService.getBidProjectF7ByIdsAndFields(bidprojectIds, BidTransferConstant.getBidProjectSelectFields());
		// Replaces the whole grid, discarding rows previously added through addentry.
		this.updateTransferEntry(dataEntity, bidProjecF7s);
	}

	/**
	 * 根据新传的招标项目数组对应修改当前的转办分录
	 *
	 * @param dataEntity
	 * @param bidProjecF7s
	 */
	public void updateTransferEntry(DynamicObject dataEntity, DynamicObject[] bidProjecF7s) {
		DynamicObject oldMember = dataEntity.getDynamicObject("oldmenber");

		// 添加新的投标项目分录
		DynamicObjectCollection transferEntry = dataEntity.getDynamicObjectCollection("transferentry");

		// Clearing first makes the grid mirror exactly the given projects, in their order.
		transferEntry.clear();
		for (DynamicObject bidProject : bidProjecF7s) {
			DynamicObject newEntry = transferEntry.addNew();
			newEntry.set("entry_bidproject", bidProject);

			String purProjectName = this.bidTransferService.getBidProjectSubEntryPurProjectName(bidProject);
			newEntry.set("entry_purproject", purProjectName);

			String currentStepStatus = BidTransferUtil.getCurrentStepStatus(bidProject, this.appid);
			newEntry.set("entry_curstepstatus", currentStepStatus);

			// Without an old contact the row keeps an empty respbusiness.
			if (oldMember == null) {
				continue;
			}

			Object oldMemberId = oldMember.getPkValue();
			// 获取当前招标项目组成员分录中用户等于原对接人的项目经理
			Map<Object, DynamicObject> memberLeaderEntryMap = this.bidTransferService.getBidProjectMemberLeaderEntry(bidProject);
			if (memberLeaderEntryMap != null) {
				DynamicObject entry = memberLeaderEntryMap.get(oldMemberId);
				if (entry != null) {
					newEntry.set("respbusiness", entry.get("respbusinessleader"));
					continue;
				}
			}

			// 若项目经理中没有当前原对接人，则继续在项目组成员分录中进行查找
			Map<Object, DynamicObject> memberEntryMap = this.bidTransferService.getBidProjectMemberEntityEntry(bidProject);
			if (memberEntryMap != null) {
				DynamicObject entry = memberEntryMap.get(oldMemberId);
				if (entry != null) {
					newEntry.set("respbusiness", entry.get("respbusiness"));
				}
			}
		}

		// Every row, not only new ones, is flagged so the view refresh shows them.
		transferEntry.forEach(entry -> entry.getDataEntityState().setPushChanged(true));
		this.getView().updateView("transferentry");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Each control is cast to BasedataEdit and routed to beforeF7Select here, which dispatches
		// on the property name.
		BasedataEdit oldMember = (BasedataEdit) this.getControl("oldmenber");
		oldMember.addBeforeF7SelectListener(this);

		BasedataEdit newMember = (BasedataEdit) this.getControl("newmenber");
		newMember.addBeforeF7SelectListener(this);

		BasedataEdit mulProjects = (BasedataEdit) this.getControl("mulpurproject");
		mulProjects.addBeforeF7SelectListener(this);


		BasedataEdit mulPurorg = (BasedataEdit) this.getControl("mulpurorg");
		mulPurorg.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		DynamicObject dataEntity = this.getModel().getDataEntity();

		List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
		// Both contact fields share the same base user filters.
		if ("oldmenber".equals(name) || "newmenber".equals(name)) {
			// 对接人只能选择是内部用户且为正常状态的人员
			this.memberF7Selected(dataEntity, customQFilters);
		}

		// Whether oldMemberF7Selected returns true or false, nothing more applies to oldmenber,
		// since the later branches test other names.
		if ("oldmenber".equals(name) && this.oldMemberF7Selected(dataEntity, customQFilters)) {
			return;
		}
		if ("mulpurproject".equals(name)) {
			this.mulProjectF7Selected(customQFilters, dataEntity);
		}
		if ("mulpurorg".equals(name)) {
			this.mulPurOrgF7Selected(customQFilters);
		}
	}

	/**
	 * 当前用户有授权采购组织
	 *
	 * @param customQFilters
	 */
	public void mulPurOrgF7Selected(List<QFilter> customQFilters) {
		long currUserId = RequestContext.get().getCurrUserId();
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(currUserId, true);
		// 若不是授权所有组织，则只能出现有权限的采购类型组织
		if (!userHasPermOrgs.hasAllOrgPerm()) {
			List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
			List<Long> allOrgByViewNumber = OrgUnitServiceHelper.getAllOrgByViewNumber("02", true);
			hasPermOrgs.removeIf(o -> !allOrgByViewNumber.contains(o));
			customQFilters.add(new QFilter("id", "in", hasPermOrgs));
		}
	}

	/**
	 * 只能选择当前选择的采购组织关联的采购项目
	 *
	 * @param customQFilters
	 * @param dataEntity
	 */
	public void mulProjectF7Selected(List<QFilter> customQFilters, DynamicObject dataEntity) {
		DynamicObjectCollection mulorg = dataEntity.getDynamicObjectCollection("mulpurorg");
		// With no purchase org chosen, projects are not restricted by org.
		if (mulorg == null || mulorg.size() == 0) {
			return;
		}
		List<Object> mulOrgIds = BidTransferUtil.getMulBaseDataIds(mulorg);
		customQFilters.add(new QFilter("org", "in", mulOrgIds));
	}

	/**
	 * 对接人只能选择是内部用户且为正常状态的人员
	 *
	 * @param dataEntity
	 * @param customQFilters
	 */
	public void memberF7Selected(DynamicObject dataEntity, List<QFilter> customQFilters) {
		// Only enabled users whose user type category is "1" are offered.
		customQFilters.add(new QFilter("enable", "=", Boolean.TRUE));
		customQFilters.add(new QFilter("usertypes.fbasedataid.category", "=", "1"));

		// Both currently chosen contacts are excluded, so old and new can never be the same user,
		// and a field's own current value is hidden too.
		DynamicObject oldMember = dataEntity.getDynamicObject("oldmenber");
		if (oldMember != null) {
			customQFilters.add(new QFilter("id", "!=", oldMember.getPkValue()));
		}

		DynamicObject newMember = dataEntity.getDynamicObject("newmenber");
		if (newMember != null) {
			customQFilters.add(new QFilter("id", "!=", newMember.getPkValue()));
		}
	}

	/**
	 * 当前原对接人的选择方式
	 *
	 * @param dataEntity
	 * @param customQFilters
	 * @return boolean
	 */
	public boolean oldMemberF7Selected(DynamicObject dataEntity, List<QFilter> customQFilters) {
		// Returning true means no project restriction was added: the bill is not tied to one
		// project, or the user is not an admin.
		boolean isSelectProject = dataEntity.getBoolean("isselectproject");
		if (!isSelectProject) {
			return true;
		}
		long currUserId = RequestContext.get().getCurrUserId();
		boolean isBidAdmin = this.bidTransferUtil.checkIsBidAdmin(currUserId);
		if (!isBidAdmin) {
			return true;
		}
		long bidProjectId = dataEntity.getLong("bidprojectid");
		String selectProperties = String.join(",", "memberleaderentity", "memberentity", "userleader", "user");
		DynamicObject curbidProject = this.bidTransferService.getBidProjectByIdAndFields(bidProjectId, selectProperties);

		Map<String, List<Object>> bidProjectMemberEntryUserMap =
				this.bidTransferService.getBidProjectMemberEntryUserMap(new DynamicObject[]{curbidProject});
		// Map keys are a prefix plus the project id, e.g. project 1001 gives "leaderUser1001" and
		// "user1001".
		List<Object> leaderUserIds = bidProjectMemberEntryUserMap.get("leaderUser" + bidProjectId);
		List<Object> userIds = bidProjectMemberEntryUserMap.get("user" + bidProjectId);

		// 只能选择该招标项目项目经理和项目组成员中的人员
		List<Object> allUserIds = new ArrayList<>(16);
		if (leaderUserIds != null) {
			allUserIds.addAll(leaderUserIds);
		}
		if (userIds != null) {
			allUserIds.addAll(userIds);
		}
		// Leaders and members are merged; a user in both appears twice, which the in-filter
		// tolerates.
		customQFilters.add(new QFilter("id", "in", allUserIds));
		return false;
	}
}
