// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.coderule.api;

/** A code rule of an entity: numbers are its prefix and a counter; whether a user may change the number. */
public class CodeRuleInfo {

	private final String entityNumber;
	private final String prefix;
	private final boolean modifiable;

	public CodeRuleInfo(String entityNumber, String prefix, boolean modifiable) {
		this.entityNumber = entityNumber;
		this.prefix = prefix;
		this.modifiable = modifiable;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getPrefix() {
		return prefix;
	}

	public Boolean getIsModifiable() {
		return Boolean.valueOf(modifiable);
	}
}
