// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.util;

/** Paths of files in the file service. */
public class FileNameUtils {

	/** The path of a form's attachment: tenant/account/app/form/bill id/attachments/file name. */
	public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, Object pkId,
			String fileName) {
		return "/" + tenantId + "/" + accountId + "/" + appId + "/" + formId + "/" + pkId + "/attachments/" + fileName;
	}
}
