// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

/**
 * The design of a control a plug-in builds at run time: what it is told is kept as the control's
 * client metadata ({@link #createControl()}: id, key, name, width, lock, ...).
 */
public class ControlAp {

	protected final Map<String, Object> meta = new LinkedHashMap<String, Object>();

	public ControlAp() {
		meta.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
	}

	public String getId() {
		return (String) meta.get("id");
	}

	public void setId(String id) {
		meta.put("id", id);
	}

	public String getKey() {
		return (String) meta.get("key");
	}

	public void setKey(String key) {
		meta.put("key", key);
	}

	public LocaleString getName() {
		return (LocaleString) meta.get("name");
	}

	public void setName(LocaleString name) {
		meta.put("name", name);
	}

	public void setWidth(LocaleString width) {
		meta.put("width", width);
	}

	public void setHeight(LocaleString height) {
		meta.put("height", height);
	}

	/** The statuses in which the control is locked, e.g. "new,edit,view". */
	public void setLock(String lock) {
		meta.put("lock", lock);
	}

	/** The statuses in which the control is visible ("" for none). */
	public void setVisible(String visible) {
		meta.put("visible", visible);
	}

	public void setStyle(Style style) {
		meta.put("style", style);
	}

	public void setCtlTips(Tips ctlTips) {
		meta.put("ctlTips", ctlTips);
	}

	public void setBackColor(String backColor) {
		meta.put("backColor", backColor);
	}

	public void setTextAlign(String textAlign) {
		meta.put("textAlign", textAlign);
	}

	/** The control's client metadata: what it was told, with "type" (the kind of control). */
	public Map<String, Object> createControl() {
		Map<String, Object> control = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : meta.entrySet()) {
			Object v = e.getValue();
			control.put(e.getKey(), v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
		}
		return control;
	}

	/** The run-time control of this design (key set). */
	public Control buildRuntimeControl() {
		Control control = new Control();
		control.setKey(getKey());
		return control;
	}
}
