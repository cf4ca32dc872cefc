// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

/** What the platform does for its standard operation types on a form's data. */
final class Operations {

	private Operations() {
	}

	static OperationResult run(FormView view, FormOperate operate, JSONObject def) {
		OperationResult result = new OperationResult();
		result.setSuccess(true);
		String type = operate.getType();
		DataModel model = view.getDataModel();
		DynamicObject bill = model.getDataEntity();
		if ("newentry".equals(type) || "addrow".equals(type)) {
			model.createNewEntryRow(def.getString("entry"));
		} else if ("deleteentry".equals(type) || "deleterow".equals(type)) {
			final String entry = def.getString("entry");
			final BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(model, model.eventProperty(entry),
					new int[] {model.getEntryCurrentRowIndex(entry)});
			view.fire("beforeDeleteRow " + entry, new FormView.PluginCall() {
				public void call(kd.bos.form.plugin.AbstractFormPlugin p) {
					p.beforeDeleteRow(before);
				}
			});
			if (before.isCancel()) {
				result.setSuccess(false);
				return result;
			}
			model.deleteEntryRows(entry, before.getRowIndexs());
		} else if ("push".equals(type)) {
			Convert.push(view.getEntityId(), java.util.Collections.<Object>singletonList(bill.getPkValue()), def);
		} else if ("donothing".equals(type)) {
			// an operation that only runs its plug-ins' hooks
		} else if ("close".equals(type)) {
			view.close();
		} else if ("refresh".equals(type)) {
			view.refresh();
		} else if ("delete".equals(type)) {
			Store.delete(view.getEntityId(), bill.getPkValue());
			result.getSuccessPkIds().add(bill.getPkValue());
		} else if ("list".equals(view.getMeta().getKind()) || "dynamic".equals(view.getMeta().getKind())
				|| "report".equals(view.getMeta().getKind())) {
			// a list, dynamic form or report stores no bill of its own
		} else if ("save".equals(type) && view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
			// a form in VIEW is not saved; its other operations store as they do in EDIT
			result.setSuccess(false);
		} else if (!stores(view, operate.getOperateKey(), type)) {
			// an operation the form file does not declare (other than the standard ones) only runs its plug-ins' hooks
		} else {
			if ("save".equals(type) || "submit".equals(type)) {
				List<String> errors = validate(view);
				if (!errors.isEmpty()) {
					for (String error : errors) {
						Log.line("error", error);
					}
					result.setSuccess(false);
					result.setMessage(String.join("\n", errors));
					return result;
				}
			}
			// an operation of the form may name the status it gives the bill ("status" in its definition)
			String status = def.containsKey("status") ? def.getString("status") : statusAfter(type);
			if (status != null) {
				bill.set(view.getMeta().statusField(), status);
			}
			if ("statusconvert".equals(type)) {
				bill.set(def.getString("field"), def.get("value"));
			}
			// a new bill has its id before its operation plug-ins run
			Store.assignIds(bill);
			OperationPlugIns.beginTransaction(def, operate, bill);
			store(view, bill);
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		return result;
	}

	/** Whether an operation stores the bill: a standard one, or one the form file declares. */
	private static boolean stores(FormView view, String key, String type) {
		JSONObject declared = view.getMeta().raw().getJSONObject("operations");
		return declared != null && declared.containsKey(key) || "save".equals(type) || statusAfter(type) != null;
	}

	/** submit, audit, unsubmit, unaudit set the bill status to B, C, A, A (a status conversion sets the field its definition names). */
	static String statusAfter(String type) {
		if ("submit".equals(type)) {
			return "B";
		}
		if ("audit".equals(type)) {
			return "C";
		}
		if ("unsubmit".equals(type) || "unaudit".equals(type)) {
			return "A";
		}
		return null;
	}

	private static void store(FormView view, DynamicObject bill) {
		Store.save(bill);
		TempAttachments.save(view, bill.getPkValue());
		view.getDataModel().reload();
		view.getDataModel().setDataChanged(false);
		if (view.getFormShowParameter() instanceof BillShowParameter) {
			((BillShowParameter) view.getFormShowParameter()).setPkId(bill.getPkValue());
		}
		if (view.getFormShowParameter().getStatus() != OperationStatus.VIEW) {
			view.getFormShowParameter().setStatus(OperationStatus.EDIT);
		}
	}

	/** The required fields left empty, on the header and on every entry row. */
	static List<String> validate(FormView view) {
		List<String> errors = new ArrayList<String>();
		FormMeta meta = view.getMeta();
		DynamicObject bill = view.getDataModel().getDataEntity();
		for (String key : view.mustInputFields()) {
			String entry = meta.entryOf(key);
			if (entry == null) {
				if (FormView.isEmptyValue(bill.get(key))) {
					errors.add(String.format("请填写“%s”。", view.captionOf(key)));
				}
				continue;
			}
			for (DynamicObject row : rowsOf(meta, bill, entry)) {
				if (FormView.isEmptyValue(row.get(key))) {
					errors.add(String.format("请填写“%s”第%s行的“%s”。", view.captionOf(entry), row.get("seq"), view.captionOf(key)));
				}
			}
		}
		return errors;
	}

	/** Every row of an entry; a sub-entry's rows under all rows of its parent. */
	static List<DynamicObject> rowsOf(FormMeta meta, DynamicObject bill, String entry) {
		List<DynamicObject> rows = new ArrayList<DynamicObject>();
		String parent = meta.parentOf(entry);
		if (parent == null) {
			rows.addAll(bill.getDynamicObjectCollection(entry));
			return rows;
		}
		for (DynamicObject parentRow : rowsOf(meta, bill, parent)) {
			DynamicObjectCollection sub = parentRow.getDynamicObjectCollection(entry);
			rows.addAll(sub);
		}
		return rows;
	}
}
