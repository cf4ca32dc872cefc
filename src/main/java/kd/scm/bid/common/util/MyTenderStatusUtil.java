/*
 * Ranks "my tender" statuses into levels through level and gets the statuses that may come before
 * a given one. Statuses in the same level are not ordered against each other.
 */
package kd.scm.bid.common.util;

import java.util.HashSet;

import kd.scm.bid.common.enums.MyTenderStatus;

/**
 * “我的标书”状态的先后：未邀请、已邀请、已接受邀请、已报名，之后是定标结果（未中标、部分中标、已中标），
 * 最后是签订（部分签订、已签订）
 */
public class MyTenderStatusUtil {

	private static int level(MyTenderStatus status) {
		switch (status) {
			case UNINVITED:
				return 0;
			case INVITED:
				return 1;
			case ACCEPT_INVITED:
				return 2;
			case APPLIED:
				return 3;
			case UNDECIDED:
			case SECTIONAL_DECIDED:
			case DECIDED:
				return 4;
			// Any status not listed above falls into the last level, 5.
			default:
				return 5;
		}
	}

	/**
	 * 可以进入给定状态的前序有效状态：已邀请之后、给定状态所在阶段之前的状态（未邀请不是有效状态）
	 */
	public static HashSet<MyTenderStatus> getPreviousValidStatus(MyTenderStatus status) {
		HashSet<MyTenderStatus> statuses = new HashSet<>();
		int target = level(status);
		for (MyTenderStatus candidate : MyTenderStatus.values()) {
			int candidateLevel = level(candidate);
			// Level 0 (uninvited) is left out, and so are same-level statuses. For APPLIED (3) the
			// result is INVITED and ACCEPT_INVITED; for INVITED or UNINVITED it is empty.
			if (candidateLevel > 0 && candidateLevel < target) {
				statuses.add(candidate);
			}
		}
		return statuses;
	}
}
