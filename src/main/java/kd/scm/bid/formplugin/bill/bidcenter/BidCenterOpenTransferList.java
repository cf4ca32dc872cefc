/*
 * List plugin that intercepts the transfer and transferrecord operations and hands them to a
 * BidTransferUtil built for the view's service app id. transfer opens the transfer edit form and
 * transferrecord opens the transfer list, each for the selected project.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.bid.formplugin.util.BidTransferUtil;

public class BidCenterOpenTransferList extends AbstractListPlugin {
	/**
	 * Only the first selected row's primary key is passed on, and null when nothing is selected;
	 * any other operation key passes through untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		String appId = this.getView().getFormShowParameter().getServiceAppId();
		ListSelectedRowCollection selectedRows = this.getSelectedRows();

		if ("transfer".equals(operateKey)) {
			Object bidProjectId = null;
			if (selectedRows.size() > 0) {
				bidProjectId = selectedRows.get(0).getPrimaryKeyValue();
			}
			BidTransferUtil bidTransferUtil = new BidTransferUtil(appId);
			bidTransferUtil.openTransferEdit(getView(), bidProjectId);
		} else if ("transferrecord".equals(operateKey)) {
			Object bidProjectId = null;
			if (selectedRows.size() > 0) {
				bidProjectId = selectedRows.get(0).getPrimaryKeyValue();
			}
			BidTransferUtil bidTransferUtil = new BidTransferUtil(appId);
			bidTransferUtil.openTransferList(getView(), bidProjectId);
		} 
	}
}
