/*
 * A list plugin for the bid decision-winning list that swaps in a data provider to scale each
 * row's final tax rate by 100, and filters the list to rows where the supplier from the form's
 * custom parameters is recommended, also admitting signed and part-signed statuses. On a hyperlink
 * click it loads the decision record and its bid project, then cancels the click unless that
 * project's id is in the set of project ids the current user may handle. That set comes from
 * getPreusernessForId, which picks an admin role id from the app prefix.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDecisionWinListFormPlugin extends AbstractListPlugin {

    /**
     * Shared by every instance; supplies the permitted project ids for users without the admin
     * role.
     */
    public static IBidProjectService projectService = new BidProjectServiceImpl();

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Data is scaled after the base provider has loaded each page, so only the displayed values
     * change, for example 0.13 becomes 13.
     */
    class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            // Empty or null pages are returned as they are, with no rows to scale.
            if (data == null || data.size() < 1) {
                return data;
            } else {
                for (DynamicObject row : data) {
                    // 税率按百分数显示
                    row.set("bidsection.supplierentry.finaltaxrate", row.getBigDecimal("bidsection.supplierentry.finaltaxrate").multiply(new BigDecimal(100)));
                }
            }
            return data;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        String formId = list.getBillFormId();
        String ObjectId = "";
        String bidFormId = "";
        // A form id containing "bid" selects the bid forms; any other form id falls back to the
        // rebm forms.
        if (formId.contains("bid")) {
            ObjectId = "bid_decisionwinning";
            bidFormId = "bid_project";
        } else {
            ObjectId = "rebm_decisionwinning";
            bidFormId = "rebm_project";
        }
        // The first four characters serve as the app id, e.g. "bid_decisionwinning" gives "bid_"
        // and "rebm_decisionwinning" gives "rebm".
        Set<Long> preuserness = getPreusernessForId(bidFormId, formId.substring(0, 4));
        ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
        Object bidDecisionWinId = sr.getPrimaryKeyValue();
        if (bidDecisionWinId != null) {
            DynamicObject bidproject = null;
            DynamicObject decisionwinning = BusinessDataServiceHelper.loadSingle(bidDecisionWinId, ObjectId);
            if (decisionwinning != null) {
                bidproject = decisionwinning.getDynamicObject("bidproject");
            }
            // The check runs only when a project is linked; a missing decision record or project
            // lets the click through.
            if (bidproject != null && !(preuserness.contains(Long.valueOf(bidproject.getPkValue().toString())))) {
                getView().showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。", "BidCenterList_1", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList list = (BillList) e.getSource();
        String formId = list.getBillFormId();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object supperid = customParams.get("supperid");
        List<QFilter> allFilters = e.getQFilters();
        if (StringUtils.isNotBlank(formId)) {
            // This filter is added only when the list has a form id, so a blank form id leaves the
            // supplier unrestricted.
            QFilter filters = new QFilter("bidsection.supplierentry.supplier", "=", supperid).and("bidsection.supplierentry.isrecommended", "=", true);
            allFilters.add(filters);
        }
        // Any existing billstatus filter is widened so that rows in signed or part-signed status
        // also match.
        for (QFilter qFilter : allFilters) {
            String property = qFilter.getProperty();
            if ("billstatus".equals(property)) {
                qFilter.or(new QFilter("billstatus", "=", BillStatusEnum.SIGNED.getVal()))
                        .or(new QFilter("billstatus", "=", BillStatusEnum.PARTSIGNED.getVal()));
            }
        }
    }


    /**
     * Returns project ids of formId: for an admin, the ids of all loaded records; otherwise the
     * ids allowed by the project service, parsed from strings to longs.
     */
    public Set<Long> getPreusernessForId(String formId, String appId) {
        String userId = RequestContext.get().getUserId();
        Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
        if (!roles.contains(getBidAdminRoleID(appId))) {
            Set<String> bidProIds = projectService.generatorPermissionFilter(userId, "08");
            Set<Long> collect = bidProIds.stream().map(item -> Long.parseLong(item)).collect(Collectors.toSet());
            return collect;
        } else {
            // The "id != -1" filter loads every record's id.
            DynamicObject[] loads = BusinessDataServiceHelper.load(formId, "id", new QFilter[]{new QFilter("id", "!=", -1)});
            return Arrays.stream(loads).map(load -> load.getLong("id")).collect(Collectors.toSet());
        }
    }

    /**
     * Only appId is checked for "bid"; every other value returns the second role id.
     */
    public String getBidAdminRoleID(String appId) {
        if (appId.contains("bid")) {
            return "/FFXFSRKI73+";
        }
        return "/V6OAY0JH+8R";
    }
}
