// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

/** The number formats a report export uses; the plug-ins only pass it on, so it carries nothing. */
public class NumberFormatProvider {
}
