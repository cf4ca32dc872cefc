/*
 * Edit plugin for a bid document bill. When listeners are registered, it sets up an attachment
 * listener on the attachment panel and subscribes to four buttons. Each button click is then
 * handed to that listener's editDoc with the button key and the bill's app id.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

/**
 * 标书编制编辑插件：附件面板监听与标书模板在线编辑。
 */
public class BidDocumentEditUI extends AbstractBillPlugIn {

	private TenderBillAttachmentListener attachmentListener;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		// A new listener is made at each registration and kept in the field, so click always uses
		// the one bound to the current model.
		this.attachmentListener = new TenderBillAttachmentListener(this, this.getModel());
		this.attachmentListener.registerListener(attachmentPanel);
		this.addClickListeners("buttonap", "buttonap1", "buttonap2", "buttonap3");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Every click is passed on, with the source control's key telling editDoc which button was
		// pressed.
		this.attachmentListener.editDoc(key, this.getModel().getDataEntityType().getAppId());
	}
}
