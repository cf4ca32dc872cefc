// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

/** Told when a base data field runs a fuzzy search. */
public interface BasedataFuzzySearchListener {

	default void handleData(BasedataFuzzySearchEvent evt) {
	}
}
