/*
 * Supplies the list of voided supplier-invitation bills for one bid project, passed in as the
 * bidProjectPk custom parameter, and decorates each page of rows before display. setFilter limits
 * the query and orders it by round, newest first. beforeCreateListColumns hides the raw round and
 * source-bill columns. beforeCreateListDataProvider installs MyListDataProvider, which fills
 * bidstep and sourcebillstatus from the newer bill derived from each row. It also turns the
 * numeric round into a localized label through toChinese.
 */
package kd.scm.bid.formplugin.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

public class SupplierInvitationHistoryList extends AbstractListPlugin {

    /**
     * Runs before the list queries. It swaps the organisation filter handed down by the calling
     * page for filters keyed only on the project, so the list shows every voided invitation of
     * that project whatever its organisation.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getCustomQFilters();
        QFilter mainFilters = e.getMainOrgQFilter();
        if (mainFilters != null)// 主表过滤条件是组织架构，会有主页面传进来的
        {
            // Left in place, the main page's organisation filter would drop voided bills from
            // other organisations of the same project.
            e.setMainOrgQFilter(null);
        }

        String bidProjectPk = (String) this.getView().getFormShowParameter().getCustomParam("bidProjectPk");// 参数带过来项目采购ID

        // bidProjectPk must be a numeric string when present, because Long.valueOf throws
        // NumberFormatException on anything else.
        if (!StringUtils.isEmpty(bidProjectPk)) {
            QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal());// 已作废的
            QFilter bidProjectFilter = new QFilter("bidproject", "=", Long.valueOf(bidProjectPk));
            filters.add(billStatusFilter);
            filters.add(bidProjectFilter);
        } else {
            // Without a project there is nothing meaningful to list, so a condition that can never
            // hold makes the query return no rows rather than every voided bill.
            QFilter filter = new QFilter("1", "!=", "1");// 恒不相等
            filters.add(filter);
        }
        // Highest round first, so the latest round of invitations heads the list.
        e.setOrderBy("rounds desc");
    }

    /**
     * 隐藏轮次字段和源单id字段，由于获取的rounds数据直接替换为listrounds
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columnList = args.getListColumns();
        // The appId read below is discarded, so this lookup only requires that a control named
        // billlistap exists and is a BillList.
        BillList view = (BillList) this.getView().getControl("billlistap");
        ((BillEntityType) view.getEntityType()).getAppId();
        // Only rounds and sourcebillid are hidden. getData still reads both values from each row,
        // and rounds reappears as the text in listrounds.
        for (IListColumn item : columnList) {
            String fieldName = item.getListFieldKey();
            if ("rounds".equals(fieldName)) {
                item.setVisible(0);
            } else {
                if ("sourcebillid".equals(fieldName)) {
                    item.setVisible(0);
                }
            }
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page the list loads goes through MyListDataProvider.getData, so the extra fields
        // are filled per page, not once for the whole list.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * 自定义列表数据源
     */
    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base provider returns one page of rows, from start for at most limit rows. An
            // empty page is returned untouched, skipping the map build and any lookups.
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            // 源单id与投标阶段
            Map<String, String> sourceNewBillMap = new HashMap<String, String>();
            // Each row with a real source bill donates its bidstep and sourcebillstatus to the
            // bill it was derived from. The donor's sourcebillid plus a fixed suffix forms the
            // key, so one map holds both values. If two rows share a sourcebillid, the later row's
            // values win.
            for (DynamicObject row : rows) {
                String sourceBillId = row.getString("sourcebillid");
                if (StringUtils.isEmpty(sourceBillId) || "0".equals(sourceBillId)) {
                    continue;
                }
                String pkValue = row.getString("sourcebillid");
                String bidStep = row.getString("bidstep");
                String sourceBillStatus = row.getString("sourcebillstatus");
                sourceNewBillMap.put(pkValue + "bidStep", bidStep);
                sourceNewBillMap.put(pkValue + "sourceBillStatus", sourceBillStatus);
            }

            // Each row looks itself up by its own primary key, so it receives the values of a
            // newer bill on the same page whose sourcebillid points at it. For example, if row B
            // has sourcebillid 100 and bidstep X, then row 100 gets bidstep X.
            for (DynamicObject row : rows) {
                String pkValue = row.getPkValue().toString();
                String bidStep = sourceNewBillMap.get(pkValue + "bidStep");
                String sourceBillStatus = sourceNewBillMap.get(pkValue + "sourceBillStatus");
                // 若bidStep和sourceBillStatus为空，则再作一次单据查询处理
                if (StringUtils.isEmpty(bidStep) || StringUtils.isEmpty(sourceBillStatus)) {
                    // When no donor is on this page, one bill is queried per row with sourcebillid
                    // equal to this row's key. If none exists, the row keeps its own bidstep and
                    // sourcebillstatus.
                    DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation",
                            "id,bidstep,sourcebillstatus",
                            new QFilter[] { new QFilter("sourcebillid", QCP.equals, row.getPkValue()) });
                    if (supplierInvitation != null) {
                        row.set("bidstep", supplierInvitation.getString("bidstep"));
                        row.set("sourcebillstatus", supplierInvitation.getString("sourcebillstatus"));
                    }
                } else {
                    row.set("bidstep", bidStep);
                    row.set("sourcebillstatus", sourceBillStatus);
                }
                // 轮次字段修改
                row.set("listrounds",
                        String.format(ResManager.loadKDString("第%s次入围", "SupplierInvitationHistoryList_0", "scm-bid-formplugin"),
                                toChinese(row.getInt("rounds") + "")));
            }
            return rows;
        }
    }

    /**
     * 将阿拉伯数字对应的中文转换
     */
    private static String toChinese(String str) {
        String[] s1 =
                {
                        ResManager.loadKDString("零", "SupplierInvitationHistoryList_2", "scm-bid-formplugin"),
                        ResManager.loadKDString("一", "SupplierInvitationHistoryList_3", "scm-bid-formplugin"),
                        ResManager.loadKDString("二", "SupplierInvitationHistoryList_4", "scm-bid-formplugin"),
                        ResManager.loadKDString("三", "SupplierInvitationHistoryList_5", "scm-bid-formplugin"),
                        ResManager.loadKDString("四", "SupplierInvitationHistoryList_6", "scm-bid-formplugin"),
                        ResManager.loadKDString("五", "SupplierInvitationHistoryList_7", "scm-bid-formplugin"),
                        ResManager.loadKDString("六", "SupplierInvitationHistoryList_8", "scm-bid-formplugin"),
                        ResManager.loadKDString("七", "SupplierInvitationHistoryList_9", "scm-bid-formplugin"),
                        ResManager.loadKDString("八", "SupplierInvitationHistoryList_10", "scm-bid-formplugin"),
                        ResManager.loadKDString("九", "SupplierInvitationHistoryList_11", "scm-bid-formplugin") };

        // Unit markers are picked by a digit's distance from the rightmost digit minus one. Index
        // 0 is the tens place, 3 is ten-thousands and 7 is hundred-millions, which covers numbers
        // of up to twelve digits.
        String[] s2 =
                {
                        ResManager.loadKDString("十", "SupplierInvitationHistoryList_12", "scm-bid-formplugin"),
                        ResManager.loadKDString("百", "SupplierInvitationHistoryList_13", "scm-bid-formplugin"),
                        ResManager.loadKDString("千", "SupplierInvitationHistoryList_14", "scm-bid-formplugin"),
                        ResManager.loadKDString("万", "SupplierInvitationHistoryList_15", "scm-bid-formplugin"),
                        ResManager.loadKDString("十", "SupplierInvitationHistoryList_12", "scm-bid-formplugin"),
                        ResManager.loadKDString("百", "SupplierInvitationHistoryList_13", "scm-bid-formplugin"),
                        ResManager.loadKDString("千", "SupplierInvitationHistoryList_14", "scm-bid-formplugin"),
                        ResManager.loadKDString("亿", "SupplierInvitationHistoryList_16", "scm-bid-formplugin"),
                        ResManager.loadKDString("十", "SupplierInvitationHistoryList_12", "scm-bid-formplugin"),
                        ResManager.loadKDString("百", "SupplierInvitationHistoryList_13", "scm-bid-formplugin"),
                        ResManager.loadKDString("千", "SupplierInvitationHistoryList_14", "scm-bid-formplugin") };
        StringBuilder result = new StringBuilder();
        int n = 0;
        int len = str.length();

        // Every digit except the last is written as its numeral followed by its unit, and the last
        // digit gets no unit. Tracing 12: i=0 gives s1[1]+s2[0] "一十", then i=1 gives "二", so the
        // result is "一十二". A zero in the middle adds only the numeral, so 105 gives "一百零五".
        for (int i = 0; i < len; i++) {
            n = str.charAt(i) - '0';
            if (i != len - 1 && n != 0) {
                result.append(s1[n]).append(s2[len - 2 - i]);
            } else {
                result.append(s1[n]);
            }
        }
        return result.toString();
    }
}
