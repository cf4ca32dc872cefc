// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.plugin;

/** The base of a mobile list form's plug-ins: the same events as a list's. */
public abstract class AbstractMobListPlugin extends AbstractListPlugin {
}
