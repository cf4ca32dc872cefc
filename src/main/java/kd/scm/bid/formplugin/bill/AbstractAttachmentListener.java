/*
 * Base for attachment panel listeners that handle both uploads and removals, giving subclasses the
 * form plugin, its data model and the plugin's view as it was at construction.
 */
package kd.scm.bid.formplugin.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractAttachmentListener implements UploadListener, BeforeAttachmentRemoveListener {

	protected AbstractFormPlugin plugin;

    protected IDataModel dataModel;

    protected IFormView view;

    public AbstractAttachmentListener(AbstractFormPlugin plugin, IDataModel dataModel) {
        this.plugin = plugin;
        this.dataModel = dataModel;
        this.view = plugin.getView();
    }

    /**
     * Hooks this one object into both panel events; a null panel is ignored, and returning this
     * allows chaining after construction.
     */
    public final AbstractAttachmentListener registerListener(AttachmentPanel attachmentCtrl) {
        if (null == attachmentCtrl) {
            return this;
        }

        attachmentCtrl.addBeforeRemoveListener(this);
        attachmentCtrl.addUploadListener(this);

        return this;
    }
}
