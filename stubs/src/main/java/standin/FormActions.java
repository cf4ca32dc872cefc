// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The user's actions on a form's controls, as the run file names them:
 * <ul>
 * <li>{"cellClick": grid, "field": key, "row": n, "double": true?}: a (double) click on an entry grid cell;</li>
 * <li>{"gridSelect": grid, "rows": [n, ...]}: rows of an entry grid selected (ticked);</li>
 * <li>{"hyperLink": grid or field, "field": key, "row": n}: a click on a hyperlink (a grid's, or a header field's);</li>
 * <li>{"upload": control, "files": [{"name", "content" or "url", ...}]}: files uploaded to an attachment panel,
 * upload button or WebOffice (its save); a file's content goes to the file service and its url is given;</li>
 * <li>{"removeFile": panel, "uid": uid or name}: a file removed from an attachment panel;</li>
 * <li>{"webOffice": control, "event": name, "value": ...}: what the document answers;</li>
 * <li>{"viewDetail": base data field, "row": n?}: the user opens the detail of a base data value (its bill, to view);</li>
 * <li>{"tab": tab, "page": key}, {"search": control, "text": ...}, {"progress": bar},
 * {"customEvent": control, "eventName": ..., "eventArgs": ...};</li>
 * <li>{"showForm": form, "status": ..., "pkId": ..., "params": {...}, "callBack": id}: the user opens a form from this one (it is its child;
 * its close reaches the plug-ins' closedCallBack with that action id).</li>
 * <li>{"pager": grid, "page": n, "rows": size}: a click on a grid's pager;</li>
 * <li>{"fuzzySearch": base data field, "text": ...}: text typed in a base data field lists the matching rows.</li>
 * </ul>
 */
final class FormActions {

	private static final String[] KEYS = {"cellClick", "hyperLink", "upload", "removeFile", "webOffice", "tab", "search",
			"progress", "customEvent", "gridSelect", "showForm", "viewDetail", "pager", "fuzzySearch"};

	private FormActions() {
	}

	static boolean handles(JSONObject action) {
		for (String key : KEYS) {
			if (action.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	static void play(FormView view, JSONObject action) {
		if (action.containsKey("cellClick")) {
			EntryGrid grid = view.getControl(action.getString("cellClick"));
			grid.fireCellClick(action.getString("field"), action.getIntValue("row"), action.getBooleanValue("double"));
		} else if (action.containsKey("hyperLink")) {
			hyperLink(view, action.getString("hyperLink"), action.getString("field"),
					action.containsKey("row") ? action.getIntValue("row") : -1);
		} else if (action.containsKey("upload")) {
			boolean document = view.getControl(action.getString("upload")) instanceof WebOffice;
			upload(view, action.getString("upload"), document ? tempFiles(action.getJSONArray("files")) : files(action.getJSONArray("files")));
		} else if (action.containsKey("removeFile")) {
			AttachmentPanel panel = view.getControl(action.getString("removeFile"));
			panel.fireRemove(action.get("uid"));
		} else if (action.containsKey("webOffice")) {
			WebOffice webOffice = view.getControl(action.getString("webOffice"));
			webOffice.fireData(action.getString("event"), action.get("value"));
		} else if (action.containsKey("tab")) {
			Tab tab = view.getControl(action.getString("tab"));
			tab.fireTabSelected(action.getString("page"));
		} else if (action.containsKey("search")) {
			Search search = view.getControl(action.getString("search"));
			search.fireSearch(action.getString("text"));
		} else if (action.containsKey("progress")) {
			ProgressBar bar = view.getControl(action.getString("progress"));
			bar.fireProgress();
		} else if (action.containsKey("gridSelect")) {
			EntryGrid grid = view.getControl(action.getString("gridSelect"));
			grid.selectRows(action.getJSONArray("rows").toJavaObject(int[].class));
		} else if (action.containsKey("customEvent")) {
			view.fireCustomEvent(action.getString("customEvent"), action.getString("eventName"), action.getString("eventArgs"));
		} else if (action.containsKey("showForm")) {
			BillShowParameter child = new BillShowParameter();
			child.setFormId(action.getString("showForm"));
			child.setStatus(OperationStatus.valueOf(action.containsKey("status") ? action.getString("status") : "VIEW"));
			if (action.containsKey("pkId")) {
				child.setPkId(action.get("pkId"));
			}
			if (action.getJSONObject("params") != null) {
				child.setCustomParams(action.getJSONObject("params"));
			}
			if (action.containsKey("callBack")) {
				child.setCloseCallBack(new kd.bos.form.CloseCallBack((String) null, action.getString("callBack")));
			}
			view.showForm(child);
		} else if (action.containsKey("viewDetail")) {
			viewDetail(view, action.getString("viewDetail"), action.containsKey("row") ? action.getIntValue("row") : -1);
		} else if (action.containsKey("pager")) {
			pager(view, action.getString("pager"), action.getIntValue("page"), action.containsKey("rows") ? action.getIntValue("rows") : 20);
		} else if (action.containsKey("fuzzySearch")) {
			fuzzySearch(view, action.getString("fuzzySearch"), action.getString("text"));
		}
	}

	/** A pager is clicked: every plug-in that listens to pagers is told the page asked for. */
	static void pager(FormView view, String key, int page, int rows) {
		Control control = view.getControl(key);
		PagerClickEvent event = new PagerClickEvent(control == null ? view : control, page, rows);
		Log.line("event", "pagerClick " + key + " page " + page);
		for (AbstractFormPlugin plugin : new ArrayList<AbstractFormPlugin>(view.getPlugins())) {
			if (plugin instanceof PagerClickListener) {
				((PagerClickListener) plugin).pagerClick(event);
			}
		}
	}

	/**
	 * Text typed in a base data field: the rows of its entity whose number or name holds the text are found, as
	 * [id (text), number, name]; the field's fuzzy search listeners may change them (handleData); the rest are shown.
	 */
	static void fuzzySearch(FormView view, String key, String text) {
		BasedataEdit edit = view.getControl(key);
		String entity = view.getMeta().field(key).getString("entity");
		String like = "%" + (text == null ? "" : text) + "%";
		BasedataFuzzySearchEvent event = new BasedataFuzzySearchEvent(edit);
		for (DynamicObject row : Store.query(entity, new QFilter("number", "like", like).or(new QFilter("name", "like", like)))) {
			event.getQueryData().add(new ArrayList<Object>(Arrays.asList(String.valueOf(row.getPkValue()), row.getString("number"),
					row.getString("name"))));
		}
		Log.line("event", "handleData " + key + " " + event.getQueryData());
		for (BasedataFuzzySearchListener listener : new ArrayList<BasedataFuzzySearchListener>(edit.getBasedataFuzzySearchListeners())) {
			listener.handleData(event);
		}
		Log.line("fuzzySearch", key + " lists " + event.getQueryData());
	}

	/** A hyperlink: on an entry grid its listeners are told; on a header field, every plug-in that listens to hyperlinks. */
	static void hyperLink(FormView view, String key, String field, int row) {
		Control control = view.getControl(key);
		if (control instanceof EntryGrid) {
			((EntryGrid) control).fireHyperLinkClick(field == null ? key : field, row);
			return;
		}
		HyperLinkClickEvent event = new HyperLinkClickEvent(control == null ? view : control, field == null ? key : field, row);
		Log.line("event", "hyperLinkClick " + key);
		for (AbstractFormPlugin plugin : new ArrayList<AbstractFormPlugin>(view.getPlugins())) {
			if (plugin instanceof HyperLinkClickListener) {
				((HyperLinkClickListener) plugin).hyperLinkClick(event);
			}
		}
	}

	/** The detail of a base data value: its listeners may cancel, else its bill opens to view. */
	static void viewDetail(FormView view, String key, int row) {
		BasedataEdit edit = view.getControl(key);
		Object value = row >= 0 ? view.getModel().getValue(key, row) : view.getModel().getValue(key);
		Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, pk);
		Log.line("event", "beforeF7ViewDetail " + key);
		for (BeforeF7ViewDetailListener listener : new ArrayList<BeforeF7ViewDetailListener>(edit.getBeforeF7ViewDetailListeners())) {
			listener.beforeF7ViewDetail(event);
		}
		if (event.isCancel() || pk == null) {
			return;
		}
		BillShowParameter detail = new BillShowParameter();
		detail.setFormId(view.getMeta().field(key).getString("entity"));
		detail.setPkId(pk);
		detail.setStatus(OperationStatus.VIEW);
		view.showForm(detail);
	}

	/** Uploads files to the control that takes them. */
	static void upload(FormView view, String key, List<Map<String, Object>> files) {
		Control control = view.getControl(key);
		if (control instanceof AttachmentPanel) {
			((AttachmentPanel) control).fireUpload(files);
		} else if (control instanceof WebOffice) {
			((WebOffice) control).fireSaved(files);
		} else if (control instanceof Button) {
			((Button) control).fireUpload(files);
		} else {
			throw new IllegalArgumentException("control " + key + " takes no upload");
		}
	}

	/** The files a WebOffice saves: as {@link #files}, but the document's content is a temp file (url "tempfile/..."). */
	static List<Map<String, Object>> tempFiles(JSONArray array) {
		JSONArray saved = new JSONArray();
		for (int i = 0; array != null && i < array.size(); i++) {
			JSONObject file = array.getJSONObject(i).clone();
			if (file.containsKey("content")) {
				byte[] bytes = file.getString("content").getBytes(StandardCharsets.UTF_8);
				file.remove("content");
				file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getString("name"),
						new ByteArrayInputStream(bytes), 7200));
				if (!file.containsKey("size")) {
					file.put("size", bytes.length);
				}
			}
			saved.add(file);
		}
		return files(saved);
	}

	/** The files of an upload as the platform describes them; a file's content is put in the file service first. */
	static List<Map<String, Object>> files(JSONArray array) {
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		if (array == null) {
			return files;
		}
		for (int i = 0; i < array.size(); i++) {
			JSONObject file = array.getJSONObject(i);
			Map<String, Object> info = new LinkedHashMap<String, Object>(file);
			info.remove("content");
			String name = file.getString("name");
			if (file.containsKey("content")) {
				byte[] bytes = file.getString("content").getBytes(StandardCharsets.UTF_8);
				String url = FileServiceFactory.getAttachmentFileService().upload(
						new FileItem(name, "/upload/" + name, new ByteArrayInputStream(bytes)));
				info.put("url", url);
				if (!info.containsKey("size")) {
					info.put("size", bytes.length);
				}
			}
			if (!info.containsKey("uid")) {
				info.put("uid", "rc-upload-" + (i + 1));
			}
			if (!info.containsKey("status")) {
				info.put("status", "success");
			}
			files.add(info);
		}
		return files;
	}
}
