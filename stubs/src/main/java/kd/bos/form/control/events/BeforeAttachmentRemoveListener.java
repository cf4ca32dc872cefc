// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** Told before an attachment is removed. */
public interface BeforeAttachmentRemoveListener {

	void beforeAttachmentRemove(BeforeAttachmentRemoveEvent event);
}
