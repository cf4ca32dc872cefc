// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.plugin;

/** The base of a code rule form's plug-ins. */
public abstract class AbstractCodeRulePlugin extends AbstractFormPlugin {
}
