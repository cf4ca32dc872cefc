/*
 * Form plugin with no overrides, adding nothing to AbstractFormPlugin.
 */
package kd.scm.bid.formplugin.basedata;

import kd.bos.form.plugin.AbstractFormPlugin;

public class TopOrgControlAllSharePlugin extends AbstractFormPlugin {

}
