/*
 * List plugin for lists opened from the bid center: after a successful close operation it sets
 * exitmark on the parent view's model and sends the form action to push the change to the parent.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class BidCenterSonList extends AbstractListPlugin {

	/**
	 * Skips failed operations, a null result counting as success, and lists opened without a
	 * non-empty BidCenter parameter.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		OperationResult opResult = args.getOperationResult();
		if (opResult != null && !opResult.isSuccess()) {
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String customParam = (String) formShowParameter.getCustomParam("BidCenter");
		if (!StringUtils.isNotEmpty(customParam)) {
			return;
		}
		if ("close".equals(key)) {
			sendExitActionToParent();
		}
	}

	public void sendExitActionToParent() {
		IFormView parentView = this.getView().getParentView();
		parentView.getModel().setValue("exitmark", Boolean.TRUE);
		this.getView().sendFormAction(parentView);
	}

}
