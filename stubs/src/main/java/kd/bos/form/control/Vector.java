// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** A vector icon; its clicks reach the click listeners. */
public class Vector extends Control {
}
