/*
 * Restricts a bid refund/pay list to records of bid projects the current user may see, and plugs
 * in a custom data provider. setFilter first settles the organisations: the selected main orgs,
 * or, when none are selected, the orgs the user holds permission for on the app's refund form.
 * Holders of the app's fixed role see every project whose org or entrusted agency org is among
 * them. Other users see only those projects where they are director, a listed member or leader
 * with business token "16", or named in a pay list's respbusiness. Every list also keeps only
 * costtype "02" with a non-empty billno.
 */
package kd.scm.bid.formplugin.bill.playmanage;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.formplugin.bill.playmanage.dataprovider.PayConfirmProvider;

public class BidPayRefundPayList extends AbstractListPlugin implements HyperLinkClickListener {

	private static final String LIST_VIEW = "billlistap";
	
	
	private static final String PROJECT_NAME = "bidproject.name";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The control must be a BillList; registering this plugin here routes link clicks in the
		// list to hyperLinkClick.
		BillList billlistap = (BillList) this.getView().getControl(LIST_VIEW);
		billlistap.addHyperClickListener(this);

	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Only filter panels that expose an org.name column get a default; the others are left
		// untouched.
		FilterColumn orgColumn = args.getFilterColumn("org.name");
		if (null == orgColumn)
			return;
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object selectorg = parameter.getCustomParam("selectorg");
		if (null != selectorg) {
			// A passed "-1" clears the default so no org is preselected; any other value, such as
			// "100", becomes the default as its string form.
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
		// This list is filled in place below, so an empty selection is widened before it is used
		// in the project queries.
		List<Long> selectOrgs = ((ListView) this.getView()).getSelectedMainOrgIds();
		List<QFilter> filterList = e.getQFilters();
		//根据角色判断是不是管理员
		Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
		String appId = this.getAppId();
		// With the app id "bid" this gives the form id "bid_refund_pay", the form checked for org
		// permission.
		String billFormId = appId + "_refund_pay";
		// Only an empty, non-null selection is widened: to every org of view "02" when the user's
		// permission covers all orgs, otherwise to the orgs the permission lists.
		if (selectOrgs != null && selectOrgs.size() == 0) {
			HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", appId, billFormId,
					"47150e89000000ac");
			if (allPermOrgs.hasAllOrgPerm()) {
				selectOrgs.addAll(OrgUnitServiceHelper.getAllOrgByViewNumber("02", true));
			} else {
				selectOrgs.addAll(allPermOrgs.getHasPermOrgs());
			}
		}
		boolean flag=false;
		// The role that grants the wider view is chosen by app id, one fixed role string per app.
		if("bid".equals(appId)){
			
			flag=roles.contains("/FFXFSRKI73+");
		}else{
			flag=roles.contains("/V6OAY0JH+8R");
		}
		if (flag)
		{
			// Projects count when either their own org or their entrusted agency org is among the
			// selected orgs.
			DynamicObject[] bidProjects = BusinessDataServiceHelper.load("bid_project","id",new QFilter[]{
					new QFilter("org", "in",selectOrgs)
					.or(new QFilter("entrustmentorgunit", "in",selectOrgs))//委托代理机构
			});
			Set<Long> bidprojectIds = new HashSet<Long>(bidProjects.length);
			for (int i = 0; i < bidProjects.length; i++)
			{
				bidprojectIds.add(bidProjects[i].getLong("id"));
			}
			// The id set is added even when empty, so no project matches and the list shows
			// nothing.
			filterList.add(new QFilter("bidproject.id", "in", bidprojectIds));
		}else{
//			非管理员逻辑：当前采购组织内，并且自己是项目组成员，即可查看
			DynamicObject[] bidProjects = BusinessDataServiceHelper.load("bid_project","id",new QFilter[]{
					new QFilter("org", "in",selectOrgs)
					.or(new QFilter("entrustmentorgunit", "in",selectOrgs))//委托代理机构
			});
			Set<Long> bidprojectIds = new HashSet<Long>(bidProjects.length);
			for (int i = 0; i < bidProjects.length; i++)
			{
				bidprojectIds.add(bidProjects[i].getLong("id"));
			}
			//当前采购组织下的项目
			QFilter flter1 = new QFilter("user", "=", userId);
			
			
			DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity","bidproject,isdirector,respbusiness",new QFilter[]{flter1});
			DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity","bidproject,isdirector,respbusiness",new QFilter[]{flter1});
			Set<Long> bidprojectIds2=new HashSet<Long>();//用户负责的项目id
			
			for (int i = 0; i < members.length; i++) {
				DynamicObject temp = members[i];
				String isdirector = temp.getString("isdirector");
				// isdirector is compared as the text "true"; a director row counts whatever its
				// respbusiness holds.
				if(StringUtils.equals("true", isdirector)){
					//负责人
					bidprojectIds2.add(StringUtils.isEmpty(members[i].getString("bidproject")) ? 0L : Long.parseLong(members[i].getString("bidproject")));
				}else{
					String respbusiness = temp.getString("respbusiness");
					String[] split = respbusiness.split(",");
					if(split!=null&&split.length>0){
						List<String> list = Arrays.asList(split);
						Set<String> set=new HashSet<String>(list);
						// The whole comma-split token must equal "16": "3,16" counts, "160" does
						// not.
						if(set.contains("16")){
							//项目组成员
							bidprojectIds2.add(StringUtils.isEmpty(members[i].getString("bidproject")) ? 0L : Long.parseLong(members[i].getString("bidproject")));
						}
					}
					
				}
				
			}
			
			for(int i=0;i<leaders.length;i++) {
				DynamicObject temp = leaders[i];
				// Leader rows are included by their respbusiness token alone, whatever isdirector
				// holds.
				String isdirector = temp.getString("isdirector");
				String respbusiness = temp.getString("respbusiness");
				String[] split = respbusiness.split(",");
					if(split!=null&&split.length>0){
						List<String> list = Arrays.asList(split);
						Set<String> set=new HashSet<String>(list);
						if(set.contains("16")){
							bidprojectIds2.add(StringUtils.isEmpty(leaders[i].getString("bidproject")) ? 0L : Long.parseLong(leaders[i].getString("bidproject")));
						}
					}
			}
			//任务分配 当前登陆人
			Set<Long> bidprojectIds3=new HashSet<Long>();
			// This is a text match on the user id inside respbusiness; rows with no bidproject are
			// skipped.
			DynamicObject[] reps = BusinessDataServiceHelper.load("bid_pay_list","bidproject",new QFilter[]{new QFilter("respbusiness", "like", "%"+userId+"%")});
			for (int i = 0; i < reps.length; i++)
			{
				if(reps[i].getDynamicObject("bidproject")!=null){
					bidprojectIds3.add(reps[i].getDynamicObject("bidproject").getLong("id"));
				}
				
			}
			// f1 keeps the org-scoped projects where the user is a member, f2 those where a pay
			// list names the user. With org projects {1,2,3}, member projects {2,9} and task
			// projects {3}, f1 is {2}, f2 is {3}, and records of projects 2 and 3 are shown.
			Set<Long> f1=new HashSet<Long>();
			f1.clear();
			f1.addAll(bidprojectIds);
			f1.retainAll(bidprojectIds2);
			Set<Long> f2=new HashSet<Long>();
			f2.clear();
			f2.addAll(bidprojectIds);
			f2.retainAll(bidprojectIds3);
			filterList.add(new QFilter("bidproject.id", "in", f1)//项目id
					.or(new QFilter("bidproject.id", "in",f2)));
		}
		// These three filters apply on both paths, after the project filter.
		filterList.add(new QFilter("costtype", "=", "02"));
		filterList.add(new QFilter("billno", "is not null", ""));
		filterList.add(new QFilter("billno", "!=", ""));
		// The platform's main-org filter is dropped so that only the project filter built above
		// limits the orgs.
		e.setMainOrgQFilter(null);
		super.setFilter(e);
	}


	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		BillListHyperLinkClickEvent arg = (BillListHyperLinkClickEvent) hyperLinkClickEvent;
		String fieldname = arg.getFieldName();
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		((IListView) this.getView()).getSelectedRows();

	}
	
	

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The provider gets the same app id that chose the role and the form above.
		PayConfirmProvider provider = new PayConfirmProvider();
		provider.setAppId(getAppId());
		args.setListDataProvider(provider); 
	}
	
	public String getAppId(){
		return "bid";
	}
}
