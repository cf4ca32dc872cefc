// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.lang;

/** The languages a user works in. */
public enum Lang {
	zh_CN, zh_TW, en_US
}
