// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** The design of a column of an entry grid: the field it shows and how. */
public class EntryFieldAp extends ControlAp {

	private Field field;

	public void setField(Field field) {
		this.field = field;
		meta.put("field", field == null ? null : field.createMeta());
	}

	public void setFireUpdEvt(boolean fireUpdEvt) {
		meta.put("fireUpdEvt", Boolean.valueOf(fireUpdEvt));
	}

	public void setMask(String mask) {
		meta.put("mask", mask);
	}

	public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
		meta.put("noDisplayScaleZero", Boolean.valueOf(noDisplayScaleZero));
	}

	public void setLabelWidth(LocaleString labelWidth) {
		meta.put("labelWidth", labelWidth);
	}

	public void setHyperlink(boolean hyperlink) {
		meta.put("hyperlink", Boolean.valueOf(hyperlink));
	}

	public void setAutoTextWrap(boolean autoTextWrap) {
		meta.put("autoTextWrap", Boolean.valueOf(autoTextWrap));
	}

	/** The field's edit control: a BasedataEdit or ComboEdit for those fields, else a FieldEdit. */
	@Override
	public Control buildRuntimeControl() {
		FieldEdit edit = field instanceof BasedataField ? new BasedataEdit()
				: field instanceof ComboField ? new ComboEdit() : new FieldEdit();
		edit.setKey(getKey());
		return edit;
	}
}
