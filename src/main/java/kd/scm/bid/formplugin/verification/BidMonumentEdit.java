/*
 * Prepares and confirms a modal acknowledgement form for the risk list sent by its opener.
 * beforeBindData reads the custom parameters appId, bizSource, dataId and dataList, fills the
 * header fields and adds one lr_entry row per record in the dataList JSON. On save,
 * beforeDoOperation blocks the operation until is_comfire is ticked and then stamps verify_time.
 * afterDoOperation then hides the save message, returns "confirm" to the parent view and closes
 * the form.
 */
package kd.scm.bid.formplugin.verification;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidMonumentEdit extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 获取appId 参数
		String appId = (String) formShowParameter.getCustomParam("appId");
		// 业务源
		String bizSource = (String) formShowParameter.getCustomParam("bizSource");
		// 业务id
		Long dataId = (Long) formShowParameter.getCustomParam("dataId");

		// The new record always starts in the SAVE status of BillStatusEnum.
		this.getView().getModel().setValue("status", BillStatusEnum.SAVE.getVal());
		// The number is the current time in milliseconds since the epoch, stored as a Long.
		this.getView().getModel().setValue("number", Long.valueOf(new Date().getTime()));
		this.getView().getModel().setValue("biz_source", bizSource);
		this.getView().getModel().setValue("datasourceid", dataId);

		String dataListStr = (String) formShowParameter.getCustomParam("dataList");

		// dataList holds the JSON array the opening plugins build with JSON.toJSONString, so each
		// element maps back to a VerificationSupplierEntity with the fields copied below.
		List<VerificationSupplierEntity> dataList = JSON.parseArray(dataListStr, VerificationSupplierEntity.class);

		// Passing true makes sure the data entity and its lr_entry collection exist before rows
		// are appended.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("lr_entry");

		// Each record becomes its own row, so a user tied to two suppliers shows up as two rows,
		// one per supplier.
		for (VerificationSupplierEntity data : dataList) {
			DynamicObject entry = entryCol.addNew();
			entry.set("en_supplierid", data.getSupplierId());
			entry.set("en_supplier_name", data.getSupplierName());
			entry.set("en_name", data.getName());
			entry.set("en_username", data.getUserName());
			entry.set("en_phone", data.getPhone());
			entry.set("en_email", data.getEmail());
			entry.set("en_enable", data.getEnable());
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("save".equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			Boolean isComfire = dataEntity.getBoolean("is_comfire");
			// Until the confirmation checkbox is ticked, save is cancelled with a tip and
			// verify_time stays unset.
			if (!isComfire) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("我已知悉上述情况", "SupplierUserVerificationEdit_2",
								"scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// verify_time is set before the save runs, so it is stored with the confirmed record.
			getView().getModel().setValue("verify_time", new Date());
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// 保存确认后，关闭界面，返回数据给父页面
		if ("save".equals(operateKey)) {
			// 隐藏提示
			operationResult.setShowMessage(false);
			// The opener's close callback compares this value with "confirm" to decide whether to
			// resubmit, so the string must match exactly.
			this.getView().returnDataToParent("confirm");
			getView().invokeOperation("close");
		}
	}
}
