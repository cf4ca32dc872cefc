// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import standin.Log;

/** An attachment panel: holds the attachments bound or uploaded to it; uploads and removals reach its listeners. */
public class AttachmentPanel extends Control implements IAttachmentModel {

	private final List<UploadListener> uploadListeners = new ArrayList<UploadListener>();
	private final List<BeforeAttachmentRemoveListener> removeListeners = new ArrayList<BeforeAttachmentRemoveListener>();
	private final List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>();

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	public List<UploadListener> getUploadListeners() {
		return uploadListeners;
	}

	public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
		removeListeners.add(listener);
	}

	public void setDefaultCollapse(boolean collapse) {
		// Only records the call. The panel's collapsed state is not kept, and uploads and removals
		// work the same either way.
		record("setDefaultCollapse(" + collapse + ")");
	}

	/** Shows the given attachments in the panel. */
	public void bindData(List<Map<String, Object>> data) {
		attachments.clear();
		if (data != null) {
			for (Map<String, Object> item : data) {
				attachments.add(new LinkedHashMap<String, Object>(item));
			}
		}
		record("bindData(" + attachments.size() + " files)");
	}

	/** The attachments the panel holds. */
	public List<Map<String, Object>> getAttachmentData() {
		return attachments;
	}

	public IAttachmentModel getAttachmentModel() {
		return this;
	}

	@Override
	public List<Map<String, Object>> getData(IDataModel model, String key) {
		return attachments;
	}

	/** The user uploads files: the listeners get upload, the files join the panel, the listeners get afterUpload. */
	public void fireUpload(List<Map<String, Object>> files) {
		UploadEvent event = new UploadEvent(this, files.toArray(), key);
		Log.line("event", "upload " + key + " " + names(files));
		for (UploadListener listener : new ArrayList<UploadListener>(uploadListeners)) {
			listener.upload(event);
		}
		attachments.addAll(files);
		if (view != null) {
			standin.TempAttachments.add(view, key, files);
		}
		for (UploadListener listener : new ArrayList<UploadListener>(uploadListeners)) {
			listener.afterUpload(event);
		}
	}

	/** The user removes a file: the before-remove listeners may cancel, then it leaves the panel and the listeners get remove. */
	public void fireRemove(Object uid) {
		Map<String, Object> found = null;
		for (Map<String, Object> item : attachments) {
			if (String.valueOf(uid).equals(String.valueOf(item.get("uid"))) || String.valueOf(uid).equals(String.valueOf(item.get("name")))) {
				found = item;
			}
		}
		if (found == null) {
			Log.line("remove", key + " has no file " + uid);
			return;
		}
		BeforeAttachmentRemoveEvent before = new BeforeAttachmentRemoveEvent(this, found);
		Log.line("event", "remove " + key + " " + found.get("name"));
		for (BeforeAttachmentRemoveListener listener : new ArrayList<BeforeAttachmentRemoveListener>(removeListeners)) {
			listener.beforeAttachmentRemove(before);
		}
		if (before.isCancel()) {
			return;
		}
		attachments.remove(found);
		if (view != null) {
			standin.TempAttachments.remove(view, key, found.get("uid"));
		}
		UploadEvent event = new UploadEvent(this, new Object[] {found}, key);
		for (UploadListener listener : new ArrayList<UploadListener>(uploadListeners)) {
			listener.remove(event);
		}
	}

	private static List<Object> names(List<Map<String, Object>> files) {
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> file : files) {
			names.add(file.get("name"));
		}
		return names;
	}
}
