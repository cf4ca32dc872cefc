// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * An open form: builds its plug-ins from the metadata, fires their events in the platform's order,
 * runs operations, records what it shows, opens child forms and hands their data back.
 */
public class FormView extends kd.bos.mvc.form.FormView implements IFormView {

	private static final Map<String, FormView> PAGES = new HashMap<String, FormView>();
	private static int pageCounter;

	protected final FormMeta meta;
	protected final FormShowParameter parameter;
	protected final FormView parent;
	protected final String pageId;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<AbstractFormPlugin>();
	protected final Map<String, Control> controls = new HashMap<String, Control>();
	protected final Map<String, Boolean> mustInput = new HashMap<String, Boolean>();
	protected final Set<String> hidden = new HashSet<String>();
	protected final PageCache pageCache = new PageCache(this);
	protected final List<Object> children = new ArrayList<Object>();
	protected DataModel model;
	protected ConfirmCallBackListener pendingConfirm;
	protected Object returnData;
	protected boolean closed;

	public FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
		this.meta = meta;
		this.parameter = parameter;
		this.parent = parent;
		this.pageId = "page" + (++pageCounter);
		parameter.setPageId(pageId);
		if (parent != null) {
			parameter.setParentPageId(parent.pageId);
			parameter.setParentFormId(parent.parameter.getFormId());
		}
		PAGES.put(pageId, this);
		this.model = new DataModel(this, meta);
	}

	/** The open pages are forgotten and their counter starts again (a new run). */
	static void clearPages() {
		PAGES.clear();
		pageCounter = 0;
	}

	/** The plug-in classes bound to this form in its metadata. */
	protected List<String> pluginClasses() {
		return meta.getPlugins();
	}

	/** Forms shown in a container of this one while it opens: the platform builds them once it is shown. */
	private List<FormView> embedded;

	/** Opens the form: plug-ins are created and told each event of the opening in turn. */
	public boolean open() {
		embedded = new ArrayList<FormView>();
		boolean opened = openForm();
		List<FormView> shown = embedded;
		embedded = null;
		for (FormView child : shown) {
			child.open();
		}
		return opened;
	}

	private boolean openForm() {
		for (String className : pluginClasses()) {
			try {
				AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).newInstance();
				plugin.setView(this);
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create plug-in " + className, e);
			}
		}
		Log.line("open", parameter.getFormId() + " (" + parameter.getStatus() + ")");
		final EventObject event = new EventObject(this);
		fire("initialize", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.initialize();
			}
		});
		fire("registerListener", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.registerListener(event);
			}
		});
		final PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
		fire("preOpenForm", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.preOpenForm(pre);
			}
		});
		if (pre.isCancel()) {
			Log.line("cancelled", pre.getCancelMessage() == null ? parameter.getFormId() : pre.getCancelMessage());
			closed = true;
			return false;
		}
		final LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
		fire("loadCustomControlMetas", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.loadCustomControlMetas(metas);
			}
		});
		if (!metas.getItems().isEmpty()) {
			Log.line("metas", com.alibaba.fastjson.JSON.toJSONString(metas.getItems()));
		}
		final GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(this, model.getDataEntityType());
		fire("getEntityType", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.getEntityType(entityType);
			}
		});
		if (entityType.getNewEntityType() != null) {
			model.setEntityType(entityType.getNewEntityType());
		}
		loadData(event);
		bindData(event);
		return true;
	}

	/** The form shows its data: beforeBindData, then afterBindData. */
	private void bindData(final EventObject event) {
		fire("beforeBindData", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.beforeBindData(event);
			}
		});
		fire("afterBindData", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.afterBindData(event);
			}
		});
	}

	/** A new bill gets its new data, an existing one is loaded. */
	protected void loadData(final EventObject event) {
		Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		if (pkId == null || parameter.getStatus() == OperationStatus.ADDNEW) {
			model.createNewData();
			if (pkId != null && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
				model.copyFrom(pkId);
			}
			// the new data is still being built: values the plug-ins set now raise no change events
			model.beginInit();
			try {
				fire("afterCreateNewData", new PluginCall() {
					public void call(AbstractFormPlugin p) {
						p.afterCreateNewData(event);
					}
				});
			} finally {
				model.endInit();
			}
		} else {
			model.load(pkId);
			fire("afterLoadData", new PluginCall() {
				public void call(AbstractFormPlugin p) {
					p.afterLoadData(event);
				}
			});
		}
	}

	/** Calls one event method on every plug-in, in their order. */
	public void fire(String event, PluginCall call) {
		Log.line("event", event);
		for (AbstractFormPlugin plugin : new ArrayList<AbstractFormPlugin>(plugins)) {
			call.call(plugin);
		}
	}

	/** One event call on one plug-in. */
	public interface PluginCall {
		void call(AbstractFormPlugin plugin);
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	public FormMeta getMeta() {
		return meta;
	}

	void fireBeforePropertyChanged(final PropertyChangedArgs args) {
		fire("beforePropertyChanged " + args.getProperty().getName(), new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.beforePropertyChanged(args);
			}
		});
	}

	void firePropertyChanged(final PropertyChangedArgs args) {
		fire("propertyChanged " + args.getProperty().getName(), new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.propertyChanged(args);
			}
		});
	}

	// ---------------------------------------------------------------- operations

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		JSONObject def = meta.operation(operateKey);
		final FormOperate operate = new FormOperate(this, operateKey, def.getString("type"));
		operate.setOption(option);
		final BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		fire("beforeDoOperation " + operateKey, new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.beforeDoOperation(before);
			}
		});
		if (before.isCancel()) {
			Log.line("operation", operateKey + " cancelled");
			OperationResult cancelled = new OperationResult();
			cancelled.setSuccess(false);
			return cancelled;
		}
		final OperationResult result = Operations.run(this, operate, def);
		Log.line("operation", operateKey + (result.isSuccess() ? " succeeded" : " failed"));
		fire("afterDoOperation " + operateKey, new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.afterDoOperation(new AfterDoOperationEventArgs(operate, operate.getOperateKey(), result));
			}
		});
		return result;
	}

	/** The required fields: those of the metadata, as the plug-ins changed them, that are not hidden. */
	public List<String> mustInputFields() {
		Map<String, Boolean> all = new LinkedHashMap<String, Boolean>();
		for (Map.Entry<String, JSONObject> field : meta.fields().entrySet()) {
			all.put(field.getKey(), field.getValue().getBooleanValue("mustInput"));
		}
		all.putAll(mustInput);
		List<String> keys = new ArrayList<String>();
		for (Map.Entry<String, Boolean> e : all.entrySet()) {
			if (Boolean.TRUE.equals(e.getValue()) && !hidden.contains(e.getKey())) {
				keys.add(e.getKey());
			}
		}
		return keys;
	}

	public void setMustInput(String key, boolean must) {
		mustInput.put(key, must);
	}

	// ---------------------------------------------------------------- what the form shows

	@Override
	public IDataModel getModel() {
		return model;
	}

	public DataModel getDataModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key);
		if (control == null) {
			control = Controls.create(meta.controlType(key));
			if (control == null) {
				control = controlFromPlugins(key);
			}
			if (control == null) {
				return null;
			}
			control.setKey(key);
			control.setView(this);
			control.setEntryKey(meta.entryOf(key));
			if (control instanceof kd.bos.list.BillList && meta.controlSettings(key).containsKey("billFormId")) {
				((kd.bos.list.BillList) control).setBillFormId(meta.controlSettings(key).getString("billFormId"));
			}
			controls.put(key, control);
		}
		return (T) control;
	}

	/** A control the metadata does not name: the plug-ins are asked for it (onGetControl), and it is kept. */
	private Control controlFromPlugins(String key) {
		OnGetControlArgs args = new OnGetControlArgs(this, key);
		for (AbstractFormPlugin plugin : new ArrayList<AbstractFormPlugin>(plugins)) {
			plugin.onGetControl(args);
		}
		if (args.getControl() != null) {
			controls.put(key, args.getControl());
		}
		return args.getControl();
	}

	/** A custom control sends an event: every plug-in gets customEvent. */
	public void fireCustomEvent(String key, String eventName, String eventArgs) {
		final CustomEventArgs args = new CustomEventArgs(this, key, eventName, eventArgs);
		fire("customEvent " + key + " " + eventName, new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.customEvent(args);
			}
		});
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public String getEntityId() {
		return meta.getEntity();
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IFormView getView(String pageId) {
		return PAGES.get(pageId);
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			if (Boolean.TRUE.equals(visible)) {
				hidden.remove(key);
			} else {
				hidden.add(key);
			}
			Log.line("visible", key + "=" + visible);
		}
	}

	public boolean isVisible(String key) {
		return !hidden.contains(key);
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			Log.line("enable", key + "=" + enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			Log.line("enable", key + "[" + row + "]=" + enable);
		}
	}

	@Override
	public void setStatus(OperationStatus status) {
		parameter.setStatus(status);
		Log.line("status", String.valueOf(status));
	}

	@Override
	public void updateView() {
		// the form is not drawn: nothing to refresh
	}

	@Override
	public void updateView(String key) {
		// the form is not drawn: nothing to refresh
	}

	@Override
	public void updateView(String key, int row) {
		// the form is not drawn: nothing to refresh
	}

	@Override
	public void showMessage(String message) {
		Log.line("message", message);
	}

	@Override
	public void showTipNotification(String message) {
		Log.line("tip", message);
	}

	@Override
	public void showTipNotification(String message, Integer delay) {
		Log.line("tip", message);
	}

	@Override
	public void showErrorNotification(String message) {
		Log.line("error", message);
	}

	@Override
	public void showSuccessNotification(String message) {
		Log.line("success", message);
	}

	@Override
	public void showSuccessNotification(String message, Integer delay) {
		Log.line("success", message);
	}

	@Override
	public void showFieldTip(Object fieldTip) {
		Log.line("fieldtip", String.valueOf(fieldTip));
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options) {
		showConfirm(message, options, null);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		Log.line("confirm", message + " [" + options + (listener == null ? "" : ", " + listener.getCallBackId()) + "]");
		pendingConfirm = listener;
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
		showConfirm(message, options, listener);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
			Map<Integer, String> buttons) {
		showConfirm(message, options, listener);
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
			ConfirmCallBackListener listener) {
		showConfirm(message + (detail == null ? "" : " " + detail), options, listener);
	}

	/** The user answers the open confirm box: the plug-in that asked (or every plug-in) is told. */
	public void answerConfirm(MessageBoxResult result) {
		final ConfirmCallBackListener listener = pendingConfirm;
		pendingConfirm = null;
		if (listener == null) {
			Log.line("confirm", "closed with " + result);
			return;
		}
		final MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, null);
		Log.line("event", "confirmCallBack " + listener.getCallBackId() + " " + result);
		for (AbstractFormPlugin plugin : new ArrayList<AbstractFormPlugin>(plugins)) {
			if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
				plugin.confirmCallBack(event);
			}
		}
	}

	// ---------------------------------------------------------------- child forms

	@SuppressWarnings("unchecked")
	@Override
	public void showForm(FormShowParameter child) {
		Log.line("showForm", child.getFormId() + " (" + child.getStatus() + ")"
				+ (child.getCustomParams().isEmpty() ? "" : " params " + child.getCustomParams())
				+ (child instanceof BillShowParameter && ((BillShowParameter) child).getPkId() != null
						? " pk " + ((BillShowParameter) child).getPkId() : ""));
		// the platform hands custom params to the child as JSON: a list arrives as a JSONArray
		for (Map.Entry<String, Object> param : child.getCustomParams().entrySet()) {
			if (param.getValue() instanceof java.util.Collection && !(param.getValue() instanceof com.alibaba.fastjson.JSONArray)) {
				param.setValue(new com.alibaba.fastjson.JSONArray(new ArrayList<Object>((java.util.Collection<?>) param.getValue())));
			}
		}
		if (child.getServiceAppId() == null) {
			// a child form runs in its parent's app unless it names one
			child.setServiceAppId(parameter.getServiceAppId());
		}
		FormView childView = Launcher.createView(child, this);
		if (childView == null) {
			children.add(child);
			return;
		}
		children.add(childView);
		if (embedded != null && child.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
			embedded.add(childView);
			return;
		}
		childView.open();
	}

	/** The newest child form still open (a FormView, or the show parameter of a form with no metadata). */
	public Object lastChild() {
		for (int i = children.size() - 1; i >= 0; i--) {
			Object child = children.get(i);
			if (!(child instanceof FormView) || !((FormView) child).closed) {
				return child;
			}
		}
		return null;
	}

	/** The newest open child form of a form id. */
	public FormView lastChild(String formId) {
		for (int i = children.size() - 1; i >= 0; i--) {
			Object child = children.get(i);
			if (child instanceof FormView && !((FormView) child).closed
					&& formId.equals(((FormView) child).getFormShowParameter().getFormId())) {
				return (FormView) child;
			}
		}
		throw new IllegalStateException("no open child form " + formId);
	}

	/** The user closes the newest child form, which returns the data given. */
	public void closeChild(Object data) {
		closeChild(data, null);
	}

	/**
	 * The user closes the newest child form: a list returns its chosen rows (the ids given, else those selected
	 * in it), another form the data given as Java values ("as": "array" makes an outer array an Object[]).
	 */
	public void closeChild(Object data, String as) {
		Object child = lastChild();
		if (child == null) {
			Log.line("closeChild", "no child form is open");
			return;
		}
		if (child instanceof ListView) {
			((ListView) child).returnSelection(data);
			((ListView) child).close();
		} else if (child instanceof FormView) {
			FormView childView = (FormView) child;
			if (data != null) {
				childView.returnDataToParent(ChildData.convert(data, as));
			}
			childView.close();
		} else {
			children.remove(child);
			FormShowParameter shown = (FormShowParameter) child;
			childClosed(shown.getCloseCallBack(), shown instanceof kd.bos.list.ListShowParameter
					? ChildData.selection(((kd.bos.list.ListShowParameter) shown).getBillFormId(), data)
					: ChildData.convert(data, as));
		}
	}

	/** A child closed: the plug-in its close callback names (or every plug-in) gets closedCallBack. */
	protected void childClosed(CloseCallBack callBack, Object data) {
		if (callBack == null) {
			return;
		}
		final ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
		Log.line("event", "closedCallBack " + callBack.getActionId());
		for (AbstractFormPlugin plugin : new ArrayList<AbstractFormPlugin>(plugins)) {
			if (callBack.getClassName() == null || callBack.getClassName().equals(plugin.getClass().getName())) {
				plugin.closedCallBack(event);
			}
		}
	}

	@Override
	public void returnDataToParent(Object data) {
		this.returnData = data;
		Log.line("returnData", printable(data));
	}

	/** Returned data as text: arrays and maps with their members. */
	static String printable(Object data) {
		if (data instanceof Object[]) {
			List<String> parts = new ArrayList<String>();
			for (Object o : (Object[]) data) {
				parts.add(printable(o));
			}
			return parts.toString();
		}
		if (data instanceof Map) {
			Map<String, String> parts = new java.util.TreeMap<String, String>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
				parts.put(String.valueOf(e.getKey()), printable(e.getValue()));
			}
			return parts.toString();
		}
		return String.valueOf(data);
	}

	@Override
	public void setReturnData(Object data) {
		this.returnData = data;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		final BeforeClosedEvent before = new BeforeClosedEvent(this);
		fire("beforeClosed", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.beforeClosed(before);
			}
		});
		if (before.isCancel()) {
			return;
		}
		closed = true;
		Log.line("close", parameter.getFormId());
		if (parent != null) {
			parent.childClosed(parameter.getCloseCallBack(), returnData);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void refresh() {
		// the lists a form holds are loaded again
		for (Control control : new ArrayList<Control>(controls.values())) {
			if (control instanceof kd.bos.list.BillList) {
				((kd.bos.list.BillList) control).refresh();
			}
		}
		if (model.getDataEntity() != null && model.getDataEntity().getPkValue() != null
				&& Store.load(meta.getEntity(), model.getDataEntity().getPkValue()) != null) {
			model.reload();
			// the reloaded bill is shown again
			bindData(new EventObject(this));
		}
	}

	@Override
	public void sendFormAction(IFormView view) {
		// the client is not drawn: nothing to send
	}

	@Override
	public void openUrl(String url) {
		Log.line("openUrl", url);
		kd.bos.mvc.form.helper.WebOfficeBrowserParam page = kd.bos.mvc.form.helper.WebOfficeBrowserHelper.paramOf(url);
		if (page != null && FormMeta.get(page.getFormId()) != null) {
			// a WebOffice page of a form with metadata opens that form with the page's params
			FormShowParameter form = new FormShowParameter();
			form.setFormId(page.getFormId());
			form.setCustomParams(new HashMap<String, Object>(page.getParams()));
			showForm(form);
		}
	}

	@Override
	public void download(String url) {
		Log.line("download", url);
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
		Log.line("control", key + ".metadata " + metadata);
	}

	@Override
	public void executeClientCommand(String command, Object... args) {
		Log.line("client", command);
	}

	/** The view services: the page cache, and the client proxy that records what it is told; others are null. */
	@Override
	public <T> T getService(Class<T> serviceClass) {
		if (serviceClass == IPageCache.class) {
			return serviceClass.cast(pageCache);
		}
		if (serviceClass == IClientViewProxy.class) {
			return serviceClass.cast(new IClientViewProxy() {
				public void setEntryProperty(String key, String property, Object value) {
					Log.line("control", key + ".setEntryProperty(" + property + ", " + value + ")");
				}
			});
		}
		return null;
	}

	/** A page's string cache. */
	static class PageCache implements IPageCache {
		private final Map<String, String> values = new HashMap<String, String>();
		private final FormView view;

		PageCache(FormView view) {
			this.view = view;
		}

		public String getPageId() {
			return view.pageId;
		}

		public String get(String key) {
			return values.get(key);
		}

		public void put(String key, String value) {
			values.put(key, value);
		}

		public void put(Map<String, String> all) {
			values.putAll(all);
		}

		public void remove(String key) {
			values.remove(key);
		}

		public Map<String, String> getAll() {
			return values;
		}
	}

	/** The caption of a field for messages: its caption in the metadata, else its key. */
	public String captionOf(String key) {
		JSONObject def = meta.isEntry(key) ? meta.entries().getJSONObject(key) : meta.field(key);
		return def != null && def.getString("caption") != null ? def.getString("caption") : key;
	}

	static boolean isEmptyValue(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).trim().isEmpty();
		}
		if (value instanceof LocaleString) {
			String s = ((LocaleString) value).toString();
			return s == null || s.trim().isEmpty();
		}
		if (value instanceof DynamicObjectCollection) {
			return ((DynamicObjectCollection) value).isEmpty();
		}
		if (value instanceof DynamicObject) {
			Object pk = ((DynamicObject) value).getPkValue();
			return pk == null || "0".equals(pk.toString());
		}
		return false;
	}
}
