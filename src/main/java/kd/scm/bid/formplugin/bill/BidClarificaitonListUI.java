/*
 * List plugin for clarification bills. It redirects the current-step hyperlink to a modal project
 * process view. It limits editing to a single row whose status is SAVE or DISBEGIN. It refreshes
 * the list after release or unrelease so the changed statuses show.
 */
package kd.scm.bid.formplugin.bill;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * @ClassName: BidClarificaitonListUI
 * @Description: 采购澄清列表插件
 */
public class BidClarificaitonListUI extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (StringUtils.equals("bidproject_currentstep", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the list's default hyperlink handling; the process form opens
            // instead, keyed by the clarification's project id, with this row's id passed as
            // nowId.
            args.setCancel(true);
            ListSelectedRow selectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = selectedRow.getPrimaryKeyValue();
            DynamicObject clarificaiton = BusinessDataServiceHelper.loadSingle(id, "bid_clarificaiton", "id,bidproject.id,billstatus,sourcebillid,entitytypeid");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bid_projectprocess");
            showParameter.setCustomParam("bidProjectId", clarificaiton.get("bidproject.id"));
            showParameter.setCustomParam("showFormType", "zblx");
            showParameter.setCustomParam("nowId", id);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent beforeitemclickevent) {
        if ("edit".equals(beforeitemclickevent.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Selecting several rows blocks edit outright; with no row selected neither check
            // applies and the click goes ahead.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许同时编辑多条数据。", "BidClarificaitonListUI_0",
                        "scm-bid-formplugin", new Object[0]));
                beforeitemclickevent.setCancel(true);
                return;
            }
            if (selectedRows.size() == 1) {
                String billStatus = selectedRows.get(0).getBillStatus();
                // With exactly one row, its list status must equal SAVE or DISBEGIN, so e.g. a
                // SUBMIT row is refused with a notice.
                if (!(BillStatusEnum.SAVE.getVal().equals(billStatus)) && !(BillStatusEnum.DISBEGIN.getVal().equals(billStatus))) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅允许对未开始或暂存的数据进行招标交底", "BidClarificaitonListUI_1",
                            "scm-bid-formplugin", new Object[0]));
                    beforeitemclickevent.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("unrelease".equals(operateKey) || "release".equals(operateKey)) {
            // Release and unrelease change bill status, so the list is reloaded to show it; other
            // operations leave the list as it is.
            this.getView().invokeOperation("refresh");
        }
    }
}
