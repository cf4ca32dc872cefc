/*
 * Restricts the transfer bill list by context and role, and stops users who are not party to a
 * bill from opening it through its bill number link.
 */
package kd.scm.bid.formplugin.bill.tranfer;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.formplugin.util.BidTransferUtil;

/**
 * 项目转办-列表界面
 *
 */
public class BidTransferListUI extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		long currUserId = RequestContext.get().getCurrUserId();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object customParam = formShowParameter.getCustomParam("bidProjectId");
		// Opened for a specific bid project, the list shows only bills whose entries reference it,
		// whatever the user's role.
		if (customParam != null) {
			qFilters.add(new QFilter("transferentry.entry_bidproject.id", "=", customParam));
			return;
		}

		boolean isBidAdmin = new BidTransferUtil(this.getAppId()).checkIsBidAdmin(currUserId);
		if (isBidAdmin) {
			// Admins see every bill with a non-zero id; others see only bills where they are the
			// transferee.
			qFilters.add(new QFilter("id", "!=", 0L));
		} else {
			qFilters.add(new QFilter("transferee", "=", currUserId));
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		// Only the billno link is checked; admins return early and open it unchecked.
		if ("billno".equals(fieldName)) {
			long currUserId = RequestContext.get().getCurrUserId();

			boolean isBidAdmin = new BidTransferUtil(this.getAppId()).checkIsBidAdmin(currUserId);
			if (isBidAdmin) {
				// 若当前用户是招标管理员，直接打开
				return;
			}

			// The first selected row is taken as the clicked bill.
			Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
			DynamicObject curTransfer = QueryServiceHelper.queryOne(this.getAppId() + "_bidtransfer",
					String.join(",", "transferee", "oldmenber", "newmenber"), new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
			// Opening is cancelled unless the current user is among the users getTransferAllUsers
			// derives from transferee, oldmenber and newmenber.
			if (!BidTransferUtil.getTransferAllUsers(curTransfer).contains(currUserId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前用户不是该转办单据操作人，不允许查看。", "BidTransferListUI_0", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	protected String getAppId() {
		// Same derivation as in the edit plugin: the third segment of the class name.
		return this.getClass().getName().split("\\.")[2];
	}
}
