// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Log;
import standin.Store;

/**
 * The attachments of a bill's attachment panels, kept as bos_attachment rows in the store: FBillType
 * (the form), FInterID (the bill id), fattachmentpanel (the panel key), FNUMBER (the uid),
 * FAttachmentName, FFileId (the file url), FATTACHMENTSIZE, FExtName, fdescription, FCREATEMEN,
 * fcreatetime, FModifyTime. The bytes themselves stay with the file service under the url.
 */
public class AttachmentServiceHelper {

	private static final String ENTITY = "bos_attachment";

	/** The attachments of a panel as maps (uid, name, url, size, type, description, creator, createdate, modifytime), oldest first. */
	public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (DynamicObject row : rows(formId, pkId, attachKey)) {
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("id", row.getPkValue());
			a.put("uid", row.getString("FNUMBER"));
			a.put("name", row.getString("FAttachmentName"));
			a.put("url", row.getString("FFileId"));
			a.put("size", Long.valueOf(row.getLong("FATTACHMENTSIZE")));
			a.put("type", row.getString("FExtName"));
			a.put("description", row.getString("fdescription"));
			a.put("creator", row.get("FCREATEMEN"));
			a.put("createdate", row.getDate("fcreatetime"));
			a.put("modifytime", row.getDate("FModifyTime"));
			result.add(a);
		}
		return result;
	}

	/** The attachments of a panel; the flag (temporary attachments too) changes nothing: the stand-in keeps none apart. */
	public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean withTemp) {
		return getAttachments(formId, pkId, attachKey);
	}

	/** The attachments of a panel of several bills, by bill id (as text); bills without any are left out. */
	public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean withTemp) {
		Map<String, List<Map<String, Object>>> byBill = new LinkedHashMap<String, List<Map<String, Object>>>();
		if (pkIds == null) {
			return byBill;
		}
		for (Object pkId : pkIds) {
			List<Map<String, Object>> list = getAttachments(formId, pkId, attachKey);
			if (!list.isEmpty()) {
				byBill.put(String.valueOf(pkId), list);
			}
		}
		return byBill;
	}

	/** Adds the attachments (maps with name, url, size, uid, ...) to a panel of a bill. */
	public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
		if (attachments == null) {
			return;
		}
		for (Map<String, Object> a : attachments) {
			DynamicObject row = Store.newObject(ENTITY);
			Date now = new Date();
			Object uid = a.get("uid");
			row.set("FNUMBER", uid == null ? UUID.randomUUID().toString() : uid.toString());
			row.set("FBillType", formId);
			row.set("FInterID", pkId == null ? null : String.valueOf(pkId));
			row.set("fattachmentpanel", attachKey);
			String name = a.get("name") == null ? null : a.get("name").toString();
			row.set("FAttachmentName", name);
			row.set("FaliasFileName", name);
			row.set("FExtName", name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
			row.set("FFileId", a.get("url") == null ? null : a.get("url").toString());
			Object size = a.get("size");
			row.set("FATTACHMENTSIZE", Long.valueOf(size == null ? 0L : Store.Values.toLong(size)));
			row.set("fdescription", a.get("description") == null ? null : a.get("description").toString());
			RequestContext ctx = RequestContext.get();
			row.set("FCREATEMEN", ctx == null ? null : ctx.getUserId());
			row.set("fcreatetime", now);
			row.set("FModifyTime", now);
			Store.save(row);
			Log.line("attachment", formId + "/" + pkId + "/" + attachKey + " + " + name);
		}
	}

	/** Keeps the attachments uploaded on a form before its bill was saved: {panel key: [attachment maps]}. */
	public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
		if (attachmentInfo == null) {
			return;
		}
		for (Map.Entry<String, Object> e : attachmentInfo.entrySet()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			if (e.getValue() instanceof List) {
				for (Object o : (List<?>) e.getValue()) {
					if (o instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> m = (Map<String, Object>) o;
						list.add(m);
					}
				}
			}
			upload(formId, pkId, e.getKey(), list);
		}
	}

	/** Removes the attachment with this uid from the bill's panels. */
	public static void remove(String formId, Object pkId, Object uid) {
		for (DynamicObject row : rows(formId, pkId, null)) {
			if (uid != null && uid.toString().equals(row.getString("FNUMBER"))) {
				Store.delete(ENTITY, row.getPkValue());
				Log.line("attachment", formId + "/" + pkId + " - " + row.getString("FAttachmentName"));
			}
		}
	}

	private static List<DynamicObject> rows(String formId, Object pkId, String attachKey) {
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("FBillType", "=", formId));
		filters.add(new QFilter("FInterID", "=", pkId == null ? null : String.valueOf(pkId)));
		if (attachKey != null) {
			filters.add(new QFilter("fattachmentpanel", "=", attachKey));
		}
		return Store.query(ENTITY, filters.toArray(new QFilter[0]));
	}
}
