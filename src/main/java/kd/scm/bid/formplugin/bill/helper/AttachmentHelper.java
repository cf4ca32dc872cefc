/*
 * Provides static helpers over AttachmentServiceHelper. listAttach reduces the stored attachments
 * of a form, bill and key to name and url pairs. updateAttachment applies an AttachmentPanel
 * upload event to the current bill's attachments, removing them one by one or saving them together
 * as temporary attachments.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentHelper {

    public static List<Map<String, Object>> listAttach(final Object attachformid, final Object pkValue, final String key) {
        final List<Map<String, Object>> attachs = new ArrayList<>();
        // attachformid is turned into a String, so any object whose text is the form id can be
        // passed.
        final List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(String.valueOf(attachformid), pkValue, key);
        if (attachments != null && attachments.size() != 0) {
            for (int i = 0; i < attachments.size(); i++) {
                final Map<String, Object> attach = new HashMap<>();
                final Map<String, Object> map = attachments.get(i);
                attach.put("name", map.get("name"));
                attach.put("url", map.get("url"));
                attachs.add(attach);
            }
            // Each returned map holds only the "name" and "url" keys of the source record.
            return attachs;
        }
        // Returns null, not an empty list, when there are no attachments, so callers must check
        // for null.
        return null;
    }

    public static void updateAttachment(final IFormView view, final IDataModel model, final UploadEvent evt, final boolean delete) {
        final Object[] urls = evt.getUrls();
        final AttachmentPanel entryGrid = (AttachmentPanel) evt.getSource();
        final String key = entryGrid.getKey();
        // An event with no urls changes nothing.
        if (urls != null && urls.length > 0) {
            final String formId = view.getFormShowParameter().getFormId();
            // The form id and the current bill's primary key together identify which bill's
            // attachments are changed.
            final Object pkId = model.getDataEntity().getPkValue();
            final String appId = model.getDataEntityType().getAppId();
            final List<Map<String, Object>> list = new ArrayList<>();
            for (final Object url : urls) {
                final Map<String, Object> attachmentInfo = (Map<String, Object>) url;
                // In delete mode each attachment is removed by its "uid"; otherwise the maps are
                // collected to be saved in one call.
                if (delete) {
                    AttachmentServiceHelper.remove(formId, pkId, attachmentInfo.get("uid"));
                } else {
                    list.add(attachmentInfo);
                }
            }
            // The list is keyed by the panel key so the saved attachments belong to that panel;
            // the save only runs when delete is false.
            final Map<String, Object> attachmentInfo2 = new LinkedHashMap<String, Object>();
            attachmentInfo2.put(key, list);
            if (!delete) {
                AttachmentServiceHelper.saveTempAttachments(formId, pkId, appId, attachmentInfo2);
            }
        }
    }
}
