// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** An operation of a form: its key and type (from the form metadata) and its option. */
public class FormOperate extends AbstractOperate {

	private final IFormView view;
	private final String type;
	private OperateOption option = OperateOption.create();
	private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData = new kd.bos.entity.datamodel.ListSelectedRowCollection();

	public FormOperate(IFormView view, String operateKey, String type) {
		super(operateKey);
		this.view = view;
		this.type = type;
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

	/** The list rows the operation runs on (empty on a bill form). */
	public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
		return listSelectedData;
	}

	public void setListSelectedData(kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData) {
		this.listSelectedData = listSelectedData;
	}
}
