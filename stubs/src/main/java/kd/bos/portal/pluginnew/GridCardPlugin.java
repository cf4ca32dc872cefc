// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of a portal card plug-in that shows a grid: when the card is bound it is refreshed with its settings
 * (the custom params of the card form).
 */
public abstract class GridCardPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		Map<String, String> config = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> param : getView().getFormShowParameter().getCustomParams().entrySet()) {
			config.put(param.getKey(), param.getValue() == null ? null : String.valueOf(param.getValue()));
		}
		refreshCard(config);
	}

	/** The card refreshes its content with its settings. */
	protected void refreshCard(Map<String, String> allConfigMap) {
	}
}
