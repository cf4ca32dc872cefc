// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.operate.result;

/** A message an operation gives about one object. */
public interface IOperateInfo {

	String getMessage();

	Object getPkValue();
}
