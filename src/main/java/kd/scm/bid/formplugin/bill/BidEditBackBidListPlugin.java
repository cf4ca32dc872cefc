/*
 * Does the same job as the edit-page plugin, but for a bill list: it hides the reback-bid buttons
 * when the "enable" system parameter is false, and routes the two operations to ReBackBidUtil.
 * Before opening anything, beforeDoOperation calls getSelectRow, which reads the parameter again
 * and checks the list selection. If getSelectRow shows a tip or finds nothing selected, it returns
 * null and no page opens. Only exactly one selected row continues, and its primary key is passed
 * on. The app id is taken from the entity type of the "billlistap" list control rather than from
 * the model.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * @description 重新回标 列表插件
 */
public class BidEditBackBidListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //判断是否开启按钮
        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rebackbid", "rebackbidhis"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        // Unlike the edit plugin, keys are matched ignoring case.
        if (StringUtils.equalsIgnoreCase("rebackbid", key)) {
            //发起重新回标
            ListSelectedRow selectRow = this.getSelectRow(false);
            // Returning only skips opening the page; the operation itself is not cancelled here.
            if (selectRow == null) {
                return;
            }
            this.openBackBidEdit(selectRow);
        } else if (StringUtils.equalsIgnoreCase("rebackbidhis", key)) {
            //查看重新回标历史记录
            ListSelectedRow selectRow = this.getSelectRow(true);
            if (selectRow == null) {
                return;
            }
            this.openBackBidList(selectRow);
        }

    }

    /**
     * 查看重新回标集合
     */
    public void openBackBidList(ListSelectedRow selectRow) {
        // The primary key of the selected list row identifies the bill whose reback-bid history is
        // opened.
        Object primaryKeyValue = selectRow.getPrimaryKeyValue();
        ReBackBidUtil reBackBidUtil = new ReBackBidUtil(getAppId());
        reBackBidUtil.openReBackBidList(primaryKeyValue,this.getView());
    }

    /**
     * 打开重新回标编辑页面
     */
    public void openBackBidEdit(ListSelectedRow selectRow) {
        Object primaryKeyValue = selectRow.getPrimaryKeyValue();
        ReBackBidUtil reBackBidUtil = new ReBackBidUtil(getAppId());
        reBackBidUtil.openReBackBidEdit(primaryKeyValue,this.getView(),"OPEN");
    }

    /**
     * 对列表选取一行数据
     *
     * @param multiInvalid 为true时提示不允许查看重新回标历史，否则提示不允许发起重新回标
     */
    public ListSelectedRow getSelectRow(boolean multiInvalid) {
        // The parameter is checked again at operation time, so the operation is refused even if
        // the button was reached while it was disabled.
        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            // The flag only chooses the message: true gives the "cannot view history" tip used by
            // rebackbidhis, and false gives the "cannot start reback bid" tip used by rebackbid.
            this.getView().showTipNotification(multiInvalid ? ResManager.loadKDString("当前是关门户状态，不允许查看重新回标历史。", "BidDecisionListUI_47", "scm-bid-formplugin") : ResManager.loadKDString("当前是关门户状态，不允许发起重新回标。", "BidDecisionListUI_46", "scm-bid-formplugin"));
            return null;
        }
        //获取选择行数据
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With two or more rows selected a tip is shown and null is returned; with zero rows null
        // is returned with no tip, so the click does nothing visible.
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许同时操作多条数据。", "BidDecisionListUI_41", "scm-bid-formplugin"));
            return null;
        } else if (selectedRows.size() == 0) {
            return null;
        } else {
            //不支持批量操作，直接取第一行数据
            return selectedRows.get(0);
        }
    }

    /**
     * 获取app id
     */
    public String getAppId() {
        //获取列表控件，目的是拿到appid
        BillList view = (BillList) this.getView().getControl("billlistap");
        // The control is assumed to be a BillList whose entity type is a BillEntityType; otherwise
        // these casts throw ClassCastException.
        return ((BillEntityType) view.getEntityType()).getAppId();
    }
}
