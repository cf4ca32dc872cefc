/*
 * List plugin for payment bills of the "bid" app. It presets the org filter from a custom
 * parameter and limits the listed bills to bid projects the current user may see. It cancels
 * unaudit unless the project has a bid-open bill in status "D" or "A". It also installs
 * PayConfirmProvider with the same app id. In setFilter, holders of the app's role see every
 * project of the selected orgs. Other users see only projects where they are a director member,
 * carry business code "16", or appear in a pay-list responsibility.
 */
package kd.scm.bid.formplugin.bill.playmanage;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.formplugin.bill.playmanage.dataprovider.PayConfirmProvider;

/**
 * 付款申请单列表插件
 */
public class BidConfirmPayListUI extends AbstractListPlugin implements HyperLinkClickListener {
	/**
	 * Key of the bill list control whose hyperlink clicks are routed to this plugin.
	 */
	private static final String LIST_VIEW = "billlistap";
	private static final String PROJECT_NAME = "bidproject.name";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billlistap = this.getView().getControl(LIST_VIEW);
		billlistap.addHyperClickListener(this);
	}


	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Without an "org.name" filter column nothing is preset.
		FilterColumn orgColumn = args.getFilterColumn("org.name");
		if (null == orgColumn) {
			return;
		}
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// 获取传递的组织
		Object selectorg = parameter.getCustomParam("selectorg");
		if (null != selectorg) {
			// A custom parameter of "-1" clears the default org, any other value becomes the
			// default, and a missing parameter leaves it untouched.
			if (StringUtils.equals("-1", selectorg.toString())) {
				orgColumn.setDefaultValue(null);
			} else {
				orgColumn.setDefaultValue(selectorg.toString());
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		RequestContext requestContext = RequestContext.get();
		Long userId = Long.valueOf(requestContext.getUserId());
		// 获取选中的组织数据
		List<Long> selectOrgs = ((ListView) this.getView()).getSelectedMainOrgIds();
		List<QFilter> filterList = e.getQFilters();
		// 角色Id
		Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
		String appId = getAppId();
		// With app "bid" this gives "bid_pay", the bill form used for the permission lookup.
		String billFormId = appId + "_pay";
		// 未选组织时取有权限的组织
		if (selectOrgs != null && selectOrgs.size() == 0) {
			HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
					"02", appId, billFormId, "47150e89000000ac");
			if (allPermOrgs.hasAllOrgPerm()) {
				selectOrgs.addAll(OrgUnitServiceHelper.getAllOrgByViewNumber("02", true));
			} else {
				selectOrgs.addAll(allPermOrgs.getHasPermOrgs());
			}
		}

		boolean flag = false;
		if ("bid".equals(appId)) {
			flag = roles.contains("/FFXFSRKI73+");
		} else {
			flag = roles.contains("/V6OAY0JH+8R");
		}

		// Role holders see every bill whose project belongs to, or is entrusted by, a selected
		// org.
		if (flag) {
			DynamicObject[] bidProjects = BusinessDataServiceHelper.load("bid_project", "id", new QFilter[]{
					new QFilter("org", QCP.in, selectOrgs)
							.or(new QFilter("entrustmentorgunit", QCP.in, selectOrgs))
			});
			Set<Long> bidprojectIds = new HashSet<>(bidProjects.length);
			for (int i = 0; i < bidProjects.length; i++) {
				bidprojectIds.add(bidProjects[i].getLong("id"));
			}
			filterList.add(new QFilter("bidproject.id", QCP.in, bidprojectIds));
		} else {
			DynamicObject[] bidProjects = BusinessDataServiceHelper.load("bid_project", "id", new QFilter[]{
					new QFilter("org", QCP.in, selectOrgs)
							.or(new QFilter("entrustmentorgunit", QCP.in, selectOrgs))
			});
			Set<Long> bidprojectIds1 = new HashSet<>(bidProjects.length);
			for (int i = 0; i < bidProjects.length; i++) {
				bidprojectIds1.add(bidProjects[i].getLong("id"));
			}
			QFilter flter1 = new QFilter("user", "=", userId);
			DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity", "bidproject,isdirector,respbusiness", new QFilter[]{flter1});
			DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity", "bidproject,isdirector,respbusiness", new QFilter[]{flter1});
			Set<Long> bidprojectIds2 = new HashSet<>();
			for (int i = 0; i < members.length; i++) {
				DynamicObject temp = members[i];
				String isdirector = temp.getString("isdirector");
				// Director members qualify whatever their business codes are. Other members
				// qualify only if "16" is one of their comma-separated codes. A blank project is
				// added as 0.
				if (StringUtils.equals("true", isdirector)) {
					// 判断如果是负责人，就将标段加到集合中
					bidprojectIds2.add(!StringUtils.isEmpty(members[i].getString("bidproject")) ? Long.parseLong(members[i].getString("bidproject")) : 0);
				} else {
					String respbusiness = temp.getString("respbusiness");
					// Splitting into a set matches "16" as a whole code, so "3,16" qualifies but
					// "160" does not.
					String[] split = respbusiness.split(",");
					if (split != null && split.length > 0) {
						List<String> list = Arrays.asList(split);
						Set<String> set = new HashSet<>(list);
						if (set.contains("16")) {
							bidprojectIds2.add(!StringUtils.isEmpty(members[i].getString("bidproject")) ? Long.parseLong(members[i].getString("bidproject")) : 0);
						}
					}
				}
			}
			// Leaders qualify only through code "16" in their business codes.
			for (int i = 0; i < leaders.length; i++) {
				DynamicObject temp = leaders[i];
				temp.getString("isdirector");
				String respbusiness = temp.getString("respbusiness");
				String[] split = respbusiness.split(",");
				if (split != null && split.length > 0) {
					List<String> list = Arrays.asList(split);
					Set<String> set = new HashSet<>(list);
					if (set.contains("16")) {
						// 领导负责业务包含16时，将标段加到集合中
						bidprojectIds2.add(!StringUtils.isEmpty(leaders[i].getString("bidproject")) ? Long.parseLong(leaders[i].getString("bidproject")) : 0);
					}
				}
			}


			Set<Long> bidprojectIds3 = new HashSet<>();
			// The like pattern matches pay-list rows whose responsibility text contains the user
			// id anywhere. Rows without a project are skipped.
			DynamicObject[] reps = BusinessDataServiceHelper.load("bid_pay_list", "bidproject", new QFilter[]{
					new QFilter("respbusiness", QCP.like, "%" + userId + "%")});
			for (int i = 0; i < reps.length; i++) {
				if (reps[i].getDynamicObject("bidproject") != null) {
					bidprojectIds3.add(reps[i].getDynamicObject("bidproject").getLong("id"));
				}
			}

			// Each user-based set is narrowed to the selected orgs' projects. For example, org
			// projects {1,2,3}, member projects {2,5} and pay-list projects {3} give f1 {2} and f2
			// {3}, so bills of projects 2 or 3 are listed.
			Set<Long> f1 = new HashSet<>();
			f1.clear();
			f1.addAll(bidprojectIds1);
			f1.retainAll(bidprojectIds2);

			Set<Long> f2 = new HashSet<>();
			f2.clear();
			f2.addAll(bidprojectIds1);
			f2.retainAll(bidprojectIds3);

			filterList.add(new QFilter("bidproject.id", QCP.in, f1).or(new QFilter("bidproject.id", QCP.in, f2)));
		}
		// These filters apply in both branches: cost type "01" and a bill number that is neither
		// null nor empty.
		filterList.add(new QFilter("costtype", QCP.equals, "01"));
		filterList.add(new QFilter("billno", QCP.is_notnull, ""));
		filterList.add(new QFilter("billno", QCP.not_equals, ""));
		// The main-org filter is cleared before the base call, so org scoping comes only from the
		// project filters above.
		e.setMainOrgQFilter(null);
		super.setFilter(e);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		BillListHyperLinkClickEvent arg = (BillListHyperLinkClickEvent) hyperLinkClickEvent;
		arg.getFieldName();

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = ((FormOperate) args.getSource());
		ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
		operate.getOperateKey();
		BillList list = (BillList) this.getView().getControl("billlistap");
		// Only unaudit is checked; every other operation passes untouched.
		if (StringUtils.equals(operate.getOperateKey(), "unaudit")) {
			// Each selected bill is checked, and the first failure cancels the whole operation and
			// stops the loop.
			for (int i = 0; i < listSelectedRowCollection.size(); i++) {
			Object primaryKeyValue = listSelectedRowCollection.get(i).getPrimaryKeyValue();
			DynamicObject pay = BusinessDataServiceHelper.loadSingle(primaryKeyValue, getAppId() + "_pay");
			if (pay == null) {
				this.getView().showTipNotification("Has system error!");
				args.setCancel(true);
				return;
			}
			QFilter bidprojectQFilter = new QFilter("bidproject", "=", pay.getDynamicObject("bidproject").getPkValue());
			Set<String> statusSet = new HashSet<>();
			statusSet.add("D");
			statusSet.add("A");
			QFilter statusQFilter = new QFilter("billstatus", "in", statusSet);
			// Unaudit is allowed only when a bid-open bill of the same project exists with
			// billstatus "D" or "A".
			boolean exists = QueryServiceHelper.exists(getAppId() + "_bidopen", new QFilter[]{bidprojectQFilter, statusQFilter});
			if (!exists) {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("开标单状态不是未开始/暂存，不允许进行反审核！", "BidConfirmUI_01", "scm-bid-formplugin", new Object[]{}));
				return;
			}
			}
		}

	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		PayConfirmProvider provider = new PayConfirmProvider();
		// The provider gets the same app id, so its queries follow the app used by this list.
		provider.setAppId(this.getAppId());
		args.setListDataProvider(provider);
	}

	/**
	 * This value drives the permission form, the role checked, the "_pay" and "_bidopen" entity
	 * names and the provider, so returning another id switches all of them together.
	 */
	public String getAppId() {
		return "bid";
	}
}
