// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The start: opens the form a run file names, the way the platform does, plays the user's actions on it
 * and prints what the form showed and what the run stored.
 * Usage: mvn -q compile exec:java -Dexec.args=run.json
 */
public final class Launcher {

	private Launcher() {
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: Launcher <run.json>");
			System.exit(2);
		}
		String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		Log.setEcho(true);
		FormView view;
		try {
			view = run(JSON.parseObject(text));
		} finally {
			HttpStandIn.stop();
		}
		System.out.println("== model");
		System.out.println(view.getModel().getDataEntity() == null ? "{}" : pretty(Store.toJson(view.getModel().getDataEntity())));
		for (Object child = view.lastChild(); child instanceof FormView; child = ((FormView) child).lastChild()) {
			FormView open = (FormView) child;
			System.out.println("== model of the open child " + open.getFormShowParameter().getFormId());
			System.out.println(open.getModel().getDataEntity() == null ? "{}" : pretty(Store.toJson(open.getModel().getDataEntity())));
			if (open instanceof ListView) {
				JSONArray rows = new JSONArray();
				for (DynamicObject row : ((ListView) open).getList().getRows()) {
					rows.add(Store.toJson(row));
				}
				System.out.println("== rows of the open child list " + ((ListView) open).getBillFormId());
				System.out.println(pretty(rows));
			}
		}
		System.out.println("== stored");
		JSONObject stored = new JSONObject(true);
		for (Map.Entry<String, List<DynamicObject>> e : Store.written().entrySet()) {
			JSONArray rows = new JSONArray();
			for (DynamicObject row : e.getValue()) {
				rows.add(Store.toJson(row));
			}
			stored.put(e.getKey(), rows);
		}
		System.out.println(pretty(stored));
	}

	private static String pretty(Object json) {
		return JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
	}

	/** Runs a run file: sets up the user, settings and data, opens the form and plays the actions. Returns the form. */
	public static FormView run(JSONObject runFile) {
		Log.clear();
		Store.clear();
		kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
		kd.bos.servicehelper.workflow.MessageCenterServiceHelper.clear();
		FormView.clearPages();
		JSONObject user = runFile.getJSONObject("user");
		RequestContext ctx = new RequestContext();
		if (user != null) {
			if (user.containsKey("id")) {
				ctx.setUserId(user.getString("id"));
			}
			if (user.containsKey("name")) {
				ctx.setUserName(user.getString("name"));
			}
			if (user.containsKey("org")) {
				ctx.setOrgId(user.getLongValue("org"));
			}
		}
		RequestContext.set(ctx);
		Settings.reset(runFile.getJSONObject("params"), runFile.getJSONObject("permissions"));
		if (runFile.getJSONObject("data") != null) {
			Store.seed(runFile.getJSONObject("data"));
		}
		HttpStandIn.stop();
		if (runFile.getJSONObject("httpServer") != null) {
			try {
				HttpStandIn.start(runFile.getJSONObject("httpServer"));
			} catch (IOException e) {
				throw new IllegalStateException("cannot start the loopback server", e);
			}
		}
		// files already in the file service: path -> text content
		JSONObject files = runFile.getJSONObject("files");
		if (files != null) {
			for (String path : files.keySet()) {
				FileStore.put(path, files.getString(path).getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
		}
		FormView view = open(runFile.getJSONObject("open"));
		JSONArray actions = runFile.getJSONArray("actions");
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				act(view, actions.getJSONObject(i));
			}
		}
		return view;
	}

	/** Opens a form from the run file's "open": form id, status, bill id, app, custom params and parent form. */
	public static FormView open(JSONObject open) {
		String formId = open.getString("form");
		FormMeta meta = FormMeta.get(formId);
		if (meta == null) {
			throw new IllegalArgumentException("no metadata for form " + formId + " (src/main/resources/forms/" + formId + ".json)");
		}
		FormShowParameter parameter = ListActions.showParameter(open, meta);
		if (parameter == null) {
			parameter = new BillShowParameter();
		}
		parameter.setFormId(formId);
		parameter.setStatus(OperationStatus.valueOf(open.getString("status") == null ? "ADDNEW" : open.getString("status")));
		if (open.containsKey("pkId") && parameter instanceof BillShowParameter) {
			((BillShowParameter) parameter).setPkId(open.get("pkId"));
		}
		if (open.containsKey("appId")) {
			parameter.setServiceAppId(open.getString("appId"));
		}
		JSONObject params = open.getJSONObject("params");
		if (params != null) {
			parameter.setCustomParams(params);
		}
		// "parent": the form the user is on when this one is shown from it (opened first, as the platform has it)
		FormView parent = open.containsKey("parent") ? open(open.getJSONObject("parent")) : null;
		FormView view = createView(parameter, parent);
		ListActions.prepare(view, open);
		view.open();
		return view;
	}

	/** The view of a form that has metadata, or null. */
	static FormView createView(FormShowParameter parameter, FormView parent) {
		FormView listOrReport = ListActions.createView(parameter, parent);
		if (listOrReport != null) {
			return listOrReport;
		}
		FormMeta meta = FormMeta.get(parameter.getFormId());
		if (meta == null) {
			return null;
		}
		if (parameter instanceof BillShowParameter && ("bill".equals(meta.getKind()) || "base".equals(meta.getKind()))) {
			return new kd.bos.mvc.bill.BillView(meta, parameter, parent);
		}
		return new FormView(meta, parameter, parent);
	}

	/**
	 * Plays one user action on a form (or, with "child": true, on its newest child form; "child": 2 on that one's;
	 * "child": a form id, on the newest open child form of that id).
	 */
	public static void act(FormView root, JSONObject action) {
		FormView view = root;
		Object childKey = action.get("child");
		if (childKey instanceof String) {
			// "child": form id: the newest open child form of that id
			view = root.lastChild(action.getString("child"));
		}
		// "child": true acts on the newest child form, "child": n on the newest form n levels down
		int depth = childKey instanceof Number ? action.getIntValue("child") : Boolean.TRUE.equals(childKey) ? 1 : 0;
		for (int level = 0; level < depth; level++) {
			Object child = view.lastChild();
			if (!(child instanceof FormView)) {
				throw new IllegalStateException("no child form with metadata is open");
			}
			view = (FormView) child;
		}
		Log.line(">", action.toJSONString());
		try {
			play(view, action);
		} catch (kd.bos.exception.KDException e) {
			// the platform shows what a plug-in throws in an event as an error message, and the user goes on
			Log.line("error", e.getMessage());
		}
	}

	private static void play(FormView view, JSONObject action) {
		if (action.containsKey("set")) {
			String key = action.getString("set");
			if (action.containsKey("row")) {
				view.getModel().setValue(key, action.get("value"), action.getIntValue("row"));
			} else {
				view.getModel().setValue(key, action.get("value"));
			}
		} else if (action.containsKey("operation")) {
			view.invokeOperation(action.getString("operation"));
		} else if (action.containsKey("item")) {
			clickItem(view, action.getString("toolbar"), action.getString("item"), action.getString("operationKey"));
		} else if (action.containsKey("click")) {
			click(view, action.getString("click"));
		} else if (action.containsKey("rowClick")) {
			EntryGrid grid = view.getControl(action.getString("rowClick"));
			grid.fireRowClick(action.getIntValue("row"));
		} else if (action.containsKey("f7")) {
			f7(view, action.getString("f7"), action.containsKey("row") ? action.getIntValue("row") : -1, action.get("pick"));
		} else if (action.containsKey("confirm")) {
			view.answerConfirm(MessageBoxResult.valueOf(action.getString("confirm")));
		} else if (action.containsKey("closeChild")) {
			view.closeChild(action.get("data"), action.getString("as"));
		} else if (action.containsKey("close")) {
			view.close();
		} else if (ListActions.handles(view, action)) {
			ListActions.play(view, action);
		} else if (FormActions.handles(action)) {
			FormActions.play(view, action);
		} else {
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	/** A toolbar item click: its listeners (all plug-ins when the toolbar is not named) get beforeItemClick and itemClick. */
	static void clickItem(FormView view, String toolbarKey, String itemKey, String operationKey) {
		List<ItemClickListener> listeners = new ArrayList<ItemClickListener>();
		Control toolbar = toolbarKey == null ? null : view.getControl(toolbarKey);
		if (toolbar instanceof Toolbar) {
			listeners.addAll(((Toolbar) toolbar).getItemClickListeners());
		} else {
			listeners.addAll(view.getPlugins());
		}
		Object source = toolbar == null ? view : toolbar;
		BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, operationKey);
		Log.line("event", "beforeItemClick " + itemKey);
		for (ItemClickListener listener : listeners) {
			listener.beforeItemClick(before);
		}
		if (before.isCancel()) {
			return;
		}
		Log.line("event", "itemClick " + itemKey);
		for (ItemClickListener listener : listeners) {
			listener.itemClick(new ItemClickEvent(source, itemKey, operationKey));
		}
		if (operationKey != null) {
			view.invokeOperation(operationKey);
		}
	}

	/** The rows an F7 list shows: id, number and name of each. */
	static List<String> shown(List<DynamicObject> rows) {
		List<String> shown = new ArrayList<String>();
		for (DynamicObject r : rows) {
			shown.add(r.get("id") + (FormView.isEmptyValue(r.get("number")) ? "" : " " + r.get("number")) + (FormView.isEmptyValue(r.get("name")) ? "" : " " + r.get("name")));
		}
		return shown;
	}

	/** A button click: its click listeners get beforeClick and click. */
	static void click(FormView view, String key) {
		Control button = view.getControl(key);
		if (button == null) {
			button = new Button();
			button.setKey(key);
			button.setView(view);
		}
		BeforeClickEvent before = new BeforeClickEvent(button);
		Log.line("event", "click " + key);
		List<ClickListener> listeners = new ArrayList<ClickListener>(button.getClickListeners());
		for (ClickListener listener : listeners) {
			listener.beforeClick(before);
		}
		if (before.isCancel()) {
			return;
		}
		for (ClickListener listener : listeners) {
			listener.click(new java.util.EventObject(button));
		}
	}

	/** Whether the F7 listed every id picked (one id, or the ids of a multi-select pick); prints each it did not. */
	private static boolean listed(String key, List<DynamicObject> rows, Object pick) {
		List<Object> shownIds = new ArrayList<Object>();
		for (DynamicObject row : rows) {
			shownIds.add(Store.key(row.getPkValue()));
		}
		boolean all = true;
		for (Object id : pick instanceof List ? (List<?>) pick : java.util.Collections.singletonList(pick)) {
			if (!shownIds.contains(Store.key(id))) {
				Log.line("f7", key + " has no row " + id);
				all = false;
			}
		}
		return all;
	}

	/**
	 * The user opens the F7 list of a base data field: its listeners filter it, and the rows of the referenced
	 * entity that pass the filters are shown; with "pick" the chosen id becomes the field's value.
	 */
	static void f7(FormView view, String key, int row, Object pick) {
		BasedataEdit edit = view.getControl(key);
		String refEntity = view.getMeta().field(key).getString("entity");
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_listf7");
		list.setBillFormId(refEntity);
		list.setLookUp(true);
		IDataEntityProperty property = view.getDataModel().eventProperty(key);
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, list);
		event.setOriginalValue(row >= 0 ? view.getModel().getValue(key, row) : view.getModel().getValue(key));
		Log.line("event", "beforeF7Select " + key);
		for (BeforeF7SelectListener listener : new ArrayList<BeforeF7SelectListener>(edit.getBeforeF7SelectListeners())) {
			listener.beforeF7Select(event);
		}
		if (event.isCancel()) {
			Log.line("f7", key + " cancelled");
			return;
		}
		List<QFilter> filters = new ArrayList<QFilter>(list.getListFilterParameter().getQFilters());
		filters.addAll(event.getCustomQFilters());
		List<DynamicObject> rows;
		FormMeta refMeta = FormMeta.get(refEntity);
		if (refMeta != null && !refMeta.getListPlugins().isEmpty()) {
			// the F7 list of an entity whose form binds list plug-ins is that list, opened to look up: they filter it too
			list.getListFilterParameter().setQFilters(filters);
			ListView lookUp = new ListView(refMeta, list, view);
			lookUp.open();
			rows = lookUp.getList().getRows();
		} else {
			rows = Store.query(refEntity, filters.toArray(new QFilter[0]));
		}
		Log.line("f7", key + " lists " + refEntity + " " + shown(rows));
		if (pick != null && listed(key, rows, pick)) {
			if (row >= 0) {
				view.getModel().setValue(key, pick, row);
			} else {
				view.getModel().setValue(key, pick);
			}
			for (AfterF7SelectListener listener : new ArrayList<AfterF7SelectListener>(edit.getAfterF7SelectListeners())) {
				listener.afterF7Select(new AfterF7SelectEvent(edit, pick, row));
			}
		}
	}
}
