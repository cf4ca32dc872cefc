// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Files uploaded to a form's attachment panels before its bill is saved: kept in the page cache under
 * "TampAttCache" + page id as {panel key: [file]}, as the platform does, and stored as the bill's
 * bos_attachment rows when the bill is saved.
 */
public final class TempAttachments {

	private static final String CACHE_KEY = "TampAttCache";

	private TempAttachments() {
	}

	private static JSONObject read(IFormView view) {
		String text = view.getPageCache().get(CACHE_KEY + view.getPageId());
		return text == null ? new JSONObject(true) : JSON.parseObject(text);
	}

	/** Files uploaded to a panel join the page's temporary attachments. */
	public static void add(IFormView view, String panelKey, List<Map<String, Object>> files) {
		JSONObject all = read(view);
		JSONArray list = all.getJSONArray(panelKey);
		if (list == null) {
			list = new JSONArray();
			all.put(panelKey, list);
		}
		list.addAll(files);
		view.getPageCache().put(CACHE_KEY + view.getPageId(), all.toJSONString());
	}

	/** A file removed from a panel leaves the page's temporary attachments. */
	public static void remove(IFormView view, String panelKey, Object uid) {
		JSONObject all = read(view);
		JSONArray list = all.getJSONArray(panelKey);
		if (list == null) {
			return;
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			if (String.valueOf(uid).equals(list.getJSONObject(i).getString("uid"))) {
				list.remove(i);
			}
		}
		view.getPageCache().put(CACHE_KEY + view.getPageId(), all.toJSONString());
	}

	/** The bill was saved: its temporary attachments become its bos_attachment rows and leave the page cache. */
	static void save(IFormView view, Object pkId) {
		String text = view.getPageCache().get(CACHE_KEY + view.getPageId());
		if (text == null) {
			return;
		}
		view.getPageCache().remove(CACHE_KEY + view.getPageId());
		AttachmentServiceHelper.saveTempAttachments(view.getFormShowParameter().getFormId(), pkId,
				view.getModel().getDataEntityType().getAppId(), JSON.parseObject(text));
	}
}
