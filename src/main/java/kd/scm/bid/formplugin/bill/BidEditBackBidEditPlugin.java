/*
 * Hides the reback-bid and reback-bid-history buttons on a bill edit page when the "enable" system
 * parameter, read for the root org and this bill's app, is false. When one of those two operations
 * runs, it hands the current record's primary key and this view to a new ReBackBidUtil. The app id
 * used for both the parameter lookup and the util comes from the bound data entity type.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * @description 重新回标 页签插件
 */
public class BidEditBackBidEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //判断是否开启按钮
        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            // Only hidden, never re-shown, so the buttons keep their default visibility whenever
            // the parameter is true.
            this.getView().setVisible(Boolean.FALSE, new String[]{"rebackbid", "rebackbidhis"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The key is compared case-sensitively here, and only one of the two checks can match a
        // given key.
        if ("rebackbid".equals(key)) {
            //发起重新回标
            this.openBackBidEdit(dataEntity);
        }
        if ("rebackbidhis".equals(key)) {
            //查看重新回标历史
            this.openBackBidList(dataEntity);
        }
    }

    /**
     * 查看重新回标集合
     */
    public void openBackBidList(DynamicObject selectRow) {
        new ReBackBidUtil(getAppId()).openReBackBidList(selectRow.getPkValue(),this.getView());
    }

    /**
     * 打开重新回标编辑页面
     */
    public void openBackBidEdit(DynamicObject selectRow) {
        // The edit page is opened with the fixed mode string "OPEN" for the record currently
        // loaded in the model.
        new ReBackBidUtil(getAppId()).openReBackBidEdit(selectRow.getPkValue(),this.getView(),"OPEN");
    }

    /**
     * 获取app id
     */
    public String getAppId() {
        return this.getModel().getDataEntityType().getAppId();
    }
}
