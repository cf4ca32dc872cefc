/*
 * Multiplies two amounts, returning 0 rather than throwing when either is null; for example, null
 * times 5 is 0.
 */
package kd.scm.bid.common.util;

import java.math.BigDecimal;

/**
 * 金额与分数计算
 */
public class BigDecimalUtil {

	/**
	 * 相乘，任一为空时按 0 计
	 */
	public static BigDecimal multiplyBigDecimal(BigDecimal value1, BigDecimal value2) {
		if (value1 == null || value2 == null) {
			return BigDecimal.ZERO;
		}
		return value1.multiply(value2);
	}
}
