/*
 * List plugin for bid_bottom_make bills. Clicking the "bidproject_currentstep" hyperlink opens the
 * bid_projectprocess form as a read-only modal for that row's bid project. The "edit" operation
 * goes ahead only for exactly one selected row in DISBEGIN or SAVE status. Once those checks pass,
 * it also invokes "modify".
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidBottomMakeListUI extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (StringUtils.equals("bidproject_currentstep", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the default hyperlink action, so only the process form below opens.
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            // Loads only the listed fields; "bidproject.id" supplies the project id passed to the
            // process form.
            DynamicObject bottomMake = BusinessDataServiceHelper.loadSingle(id, "bid_bottom_make",
                    "id,bidproject.id,billstatus,sourcebillid,entitytypeid");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bid_projectprocess");
            showParameter.setCustomParam("bidProjectId",
                    bottomMake.get("bidproject.id"));
            // The process form receives three params: the project id, the fixed "showFormType"
            // value "zblx", and "nowId" holding this bill's id.
            showParameter.setCustomParam("showFormType", "zblx");
            showParameter.setCustomParam("nowId", id);
            // The process form opens as a modal dialog in VIEW status, so nothing in it can be
            // edited.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        if ("edit".equals(operateKey)) {
            // Selecting several rows cancels "edit" with a tip, while an empty selection cancels
            // it silently with no tip.
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许对多条记录进行标底编制。",
                        "BidBottomMakeListUI_0", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                args.setCancel(true);
                return;
            }
            Object id = listSelectedRowCollection != null ? listSelectedRowCollection.get(0).getPrimaryKeyValue()
                    : Long.valueOf(0);
            DynamicObject bottomMake = BusinessDataServiceHelper
                    .loadSingle(id, FormTypeConstants.getFormConstant("bottom_make", this.getClass()));
            String billStatus = bottomMake.getString("billstatus");
            // Only DISBEGIN or SAVE status may be edited; any other status cancels the operation
            // with a tip.
            if (!(BillStatusEnum.DISBEGIN.getVal().equals(billStatus)
                    || BillStatusEnum.SAVE.getVal().equals(billStatus))) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("仅允许对未开始或暂存的数据进行标底编制。",
                                        "BidBottomMakeListUI_1", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // "edit" itself is not cancelled here, so once the checks pass both "edit" and the
            // invoked "modify" operation proceed.
            this.getView().invokeOperation("modify");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

}
