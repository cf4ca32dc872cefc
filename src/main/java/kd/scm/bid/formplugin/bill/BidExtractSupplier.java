/*
 * Supports the page that draws suppliers for a bid invitation. Before a save, it requires at least
 * one extraction condition row and a non-zero extraction count in the first row, cancelling the
 * save with a tip otherwise. After an operation, it loads the invitation named by the
 * supplierInvitationId custom parameter and appends every supplier of every bid section's supplier
 * entry to listSuppliers.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;

/**
 * 投标邀请函下单据"投标邮寄"中"抽取供应商到此"页面
 */
public class BidExtractSupplier extends AbstractBillPlugIn {
    protected ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();

    /**
     * Accumulates suppliers across afterDoOperation calls; nothing here clears it.
     */
    protected List<DynamicObject> listSuppliers = new ArrayList<DynamicObject>();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation is validated; other operations pass through unchanged.
        if ("save".equals(operateKey)) {
            DynamicObject extractSupplier = this.getModel().getDataEntity(true);
            DynamicObjectCollection extractColl = extractSupplier.getDynamicObjectCollection("entryentity");

            if (extractColl == null || extractColl.size() == 0 ) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“抽取条件”。", "BidExtractSupplier_0", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Only the first condition row's extractnum is checked.
            if (Integer.valueOf(extractColl.get(0).getInt("extractnum")).equals(0)) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置“抽取数量”。", "BidExtractSupplier_1", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        // Runs after any operation, successful or not. The custom parameter must hold a Long id,
        // since it is cast directly.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object supplierInvitationId = formShowParameter.getCustomParam("supplierInvitationId");
        //单据数据
        DynamicObject supplierInvitation = supplierInvitationService.getSupplierInvitationById((Long) supplierInvitationId);
        DynamicObjectCollection bidsectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < bidsectionColl.size(); i++) {
            DynamicObject section = bidsectionColl.get(i);
            DynamicObjectCollection supplierentryColl = section.getDynamicObjectCollection("supplierentry");
            for (int j = 0; j < supplierentryColl.size(); j++) {
                DynamicObject supplierentry = supplierentryColl.get(j);
                DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                listSuppliers.add(supplier);
            }
        }
    }
}
