// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** Told when text is entered in a search box. */
public interface SearchEnterListener {

	void search(SearchEnterEvent e);
}
