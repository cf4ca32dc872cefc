/*
 * Nine states that combine whether a stage is not started, running or finished with whether it is
 * early, on time or late.
 */
package kd.scm.bid.common.enums;

/**
 * 项目进度中某一环节的状态：未开始/进行中/已完成，各分提前、正常、延迟
 */
public enum ProjectProcess {

	BEFORE_DISBEGIN,
	NORMAL_DISBEGIN,
	LATER_DISBEGIN,
	BEFORE_RUNNING,
	NORMAL_RUNNING,
	LATER_RUNNING,
	BEFORE_FINISH,
	NORMAL_FINISH,
	LATER_FINISH
}
