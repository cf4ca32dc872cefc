// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;
import standin.Log;

/**
 * An online document editor: records what the plug-in sends it (the document opened, bookmarks, tables, saves);
 * its saves and answers reach its upload and data listeners when the launcher plays them.
 */
public class WebOffice extends Control {

	private final List<UploadListener> uploadListeners = new ArrayList<UploadListener>();
	private final List<WebOfficeDataListener> dataListeners = new ArrayList<WebOfficeDataListener>();
	private final Map<String, String> marks = new LinkedHashMap<String, String>();
	private String url;

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	public List<UploadListener> getUploadListeners() {
		return uploadListeners;
	}

	public void addDataListener(WebOfficeDataListener listener) {
		dataListeners.add(listener);
	}

	/** The document open, or null. */
	public String getUrl() {
		return url;
	}

	public void open(String url) {
		this.url = url;
		record("open(" + url + ")");
	}

	public void openAll(String url, String fileName) {
		this.url = url;
		record("openAll(" + url + ", " + fileName + ")");
	}

	public void openNew(WebOfficeFileType type) {
		this.url = null;
		marks.clear();
		record("openNew(" + type + ")");
	}

	/**
	 * Only records the call; no document is saved and no upload follows, unlike the platform,
	 * until fireSaved is called.
	 */
	public void save(String fileName) {
		record("save(" + fileName + ")");
	}

	public void setTrackingMode(String userName, WebOfficeTrackingType type) {
		record("setTrackingMode(" + userName + ", " + type + ")");
	}

	public void unLimitDoc(String key) {
		record("unLimitDoc(" + key + ")");
	}

	public void locateMark(String markKey) {
		record("locateMark(" + markKey + ")");
	}

	public void addMarks(WebOfficeMark mark) {
		marks.put(mark.getName(), mark.getValue());
		record("addMarks(" + mark + ")");
	}

	public void modifyMarks(List<WebOfficeMark> changed) {
		for (WebOfficeMark mark : changed) {
			marks.put(mark.getName(), mark.getValue());
		}
		record("modifyMarks(" + changed + ")");
	}

	public void deleteMarks(List<String> names) {
		for (String name : names) {
			marks.remove(name);
		}
		record("deleteMarks(" + names + ")");
	}

	/**
	 * Only records the rows; nothing is written into the document, unlike the platform, which
	 * inserts the table at the bookmark.
	 */
	public void addTable(String markKey, String[][] rows) {
		record("addTable(" + markKey + ", " + Arrays.deepToString(rows) + ")");
	}

	public void addTableRows(String markKey, String[][] rows) {
		record("addTableRows(" + markKey + ", " + Arrays.deepToString(rows) + ")");
	}

	/** The document was saved to the file service (the file given): the upload listeners get upload and afterUpload. */
	public void fireSaved(List<Map<String, Object>> files) {
		UploadEvent event = new UploadEvent(this, files.toArray(), key);
		Log.line("event", "upload " + key);
		for (UploadListener listener : new ArrayList<UploadListener>(uploadListeners)) {
			listener.upload(event);
		}
		for (UploadListener listener : new ArrayList<UploadListener>(uploadListeners)) {
			listener.afterUpload(event);
		}
	}

	/**
	 * The document answers (event: docChange, bookmarks, bookmarkCheck, bookmarkValue, checkboxes, fieldRevise, openStatus,
	 * with the value of the run): the data listeners are told.
	 */
	@SuppressWarnings("unchecked")
	public void fireData(String event, Object value) {
		Log.line("event", "webOffice " + key + " " + event);
		for (WebOfficeDataListener listener : new ArrayList<WebOfficeDataListener>(dataListeners)) {
			if ("docChange".equals(event)) {
				listener.onGetDocChangeCheckResult(new WebOfficeDocChangeEvent(this, Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value))));
			} else if ("bookmarks".equals(event)) {
				listener.onGetAllBookmarks(new WebOfficeBookmarkEvent(this, value == null ? new ArrayList<String>(marks.keySet()) : (List<String>) value));
			} else if ("bookmarkCheck".equals(event)) {
				listener.onGetBookmarkCheckResult(new WebOfficeBookmarkCheckEvent(this, Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value))));
			} else if ("bookmarkValue".equals(event)) {
				listener.onGetTextByBookmark(new WebOfficeBookmarkValueEvent(this, value == null ? null : value.toString()));
			} else if ("checkboxes".equals(event)) {
				listener.onGetAllCheckBoxes(new WebOfficeCheckboxEvent(this, value == null ? new ArrayList<String>() : (List<String>) value));
			} else if ("fieldRevise".equals(event)) {
				listener.onIsFieldRevise(new WebOfficeIsFieldReviseEvent(this, Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value))));
			} else if ("openStatus".equals(event)) {
				listener.onSendOpenStatus(new WebOfficeOpenStatusEvent(this, value == null ? null : value.toString()));
			} else {
				throw new IllegalArgumentException("unknown WebOffice event " + event);
			}
		}
	}
}
