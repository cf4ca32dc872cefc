// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** The grid of a sub-entry. */
public class SubEntryGrid extends EntryGrid {
}
