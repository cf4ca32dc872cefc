// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

/** What holds the attachments of an attachment control. */
public interface IAttachmentModel {

	List<Map<String, Object>> getData(IDataModel model, String key);
}
