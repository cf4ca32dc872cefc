// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** An operation of a form: its key and type (from the form metadata) and its option. */
public class FormOperate {

	private final IFormView view;
	private final String operateKey;
	private final String type;
	private OperateOption option = OperateOption.create();

	public FormOperate(IFormView view, String operateKey, String type) {
		this.view = view;
		this.operateKey = operateKey;
		this.type = type;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getType() {
		return type;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public IFormView getView() {
		return view;
	}

	public String getEntityId() {
		return view.getEntityId();
	}

	public String getFormId() {
		return view.getFormShowParameter().getFormId();
	}
}
