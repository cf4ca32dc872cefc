/*
 * List plugin for the trading portal's bid-project enrollment announcements. setFilter restricts
 * rows to published, non-void bid-project announcements. A wrapped data provider rewrites each
 * fetched row's billstatus text by comparing signendtime with the current time. Clicking the title
 * opens a detail form whose show parameter is built by TemplateManageHelper.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

/**
 * 统一交易门户 招标项目报名公告列表
 */
public class BidAnnoInvitationList extends AbstractListPlugin {

    private TemplateManageHelper detailInformationHelper = new TemplateManageHelper();

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 点击公告标题跳转到公告详细信息页面
        args.setCancel(true);
        if (StringUtils.equals("annotitle", args.getHyperLinkClickEvent().getFieldName())) {
            IListView iListView = (IListView)this.getView();
            ListSelectedRow sr = iListView.getCurrentSelectedRowInfo();
            // The selected row's primary key is cast directly to Long.
            Long annoId = (Long)sr.getPrimaryKeyValue();// annoId为招标公告（含招标和非招标）的ID
            // 获取单据类型，mainbillEntity
            BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
            BillEntityType billEntityType = (BillEntityType)billList.getEntityType();
            // The list entity's app id is passed to the helper together with the announcement
            // title key and the id.
            String appId = billEntityType.getAppId();
            // 获取templateId、billId
            FormShowParameter showParameter =
                detailInformationHelper.getAnnoShowParameter(appId, detailInformationHelper.getAnnoInvititle(), annoId);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 按报名截止时间 signendtime 设置状态：已过截止时间为已截止，否则为报名中
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int end) {
                // Status is recomputed on every page fetch against the server clock and written
                // into the returned rows, so it reflects the time the list is viewed.
                DynamicObjectCollection rows = super.getData(start, end);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    Date endtime = row.getDate("signendtime");
                    // A row without an end time is always shown as still enrolling.
                    if (endtime != null) {
                        Date now = new Date();
                        // An end time equal to the current instant is not "before" it, so that row
                        // still shows as enrolling.
                        if (endtime.before(now)) {
                            row.set("billstatus",
                                ResManager.loadKDString("已截止", "BidAnnoInvitationList_0", "scm-bid-formplugin", new Object[0]));
                        } else {
                            row.set("billstatus",
                                ResManager.loadKDString("报名中", "BidAnnoInvitationList_1", "scm-bid-formplugin", new Object[0]));
                        }
                    } else {
                        row.set("billstatus",
                            ResManager.loadKDString("报名中", "BidAnnoInvitationList_1", "scm-bid-formplugin", new Object[0]));
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        // 招标公告 统一交易门户查看公告页面过滤条件：1、公告类型为招标项目；2、发布状态为已发布；3、状态不为作废的公告
        QFilter qfilter =
            new QFilter("annotype", "=", "bidproject").and("publishstatus", "=", "L").and(new QFilter("status", "!=", "C"));
        // The custom filter is added before the base setFilter runs.
        setfilterevent.addCustomQFilter(qfilter);
        super.setFilter(setfilterevent);
    }
}
