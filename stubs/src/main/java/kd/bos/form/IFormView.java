// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** An open form as the plug-ins see it. */
public interface IFormView {

	IDataModel getModel();

	<T extends Control> T getControl(String key);

	FormShowParameter getFormShowParameter();

	String getEntityId();

	String getPageId();

	IFormView getParentView();

	IFormView getView(String pageId);

	IPageCache getPageCache();

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setStatus(OperationStatus status);

	void updateView();

	void updateView(String key);

	void updateView(String key, int row);

	void showMessage(String message);

	void showTipNotification(String message);

	void showTipNotification(String message, Integer delay);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showSuccessNotification(String message, Integer delay);

	void showFieldTip(Object fieldTip);

	void showConfirm(String message, MessageBoxOptions options);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttons);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

	void showForm(FormShowParameter parameter);

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	void returnDataToParent(Object data);

	void setReturnData(Object data);

	void close();

	void refresh();

	void sendFormAction(IFormView view);

	void openUrl(String url);

	void download(String url);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	void executeClientCommand(String command, Object... args);

	<T> T getService(Class<T> serviceClass);
}
