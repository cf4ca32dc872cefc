// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.FormMeta;

/** The form metadata the client gets. */
public class MetadataService {

	/** The form's metadata as JSON (the form file of the stand-in), with its "items" (empty when it lists none). */
	public String loadClientFormMeta(String formId) {
		FormMeta meta = FormMeta.get(formId);
		JSONObject json = meta == null ? new JSONObject() : meta.raw().clone();
		if (!(json.get("items") instanceof JSONArray)) {
			json.put("items", new JSONArray());
		}
		return json.toJSONString();
	}
}
