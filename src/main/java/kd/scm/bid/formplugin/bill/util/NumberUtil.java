/*
 * Does BigDecimal arithmetic on mixed operands, each passed through toBigDecimal, so null and
 * blank text count as zero. Methods that take a scale round HALF_UP.
 */
package kd.scm.bid.formplugin.bill.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值工具：任意取值（BigDecimal、数字、数字文本、空）按 BigDecimal 运算，空值按 0 计
 */
public class NumberUtil {

	/**
	 * 转为 BigDecimal，空值或空文本为 0
	 */
	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			// Returned as is, keeping its own scale.
			return (BigDecimal) value;
		}
		// Any other type is read through toString. For example, Integer 5 gives 5 and " 3.50 "
		// gives 3.50; non-numeric text throws NumberFormatException.
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(text);
	}

	public static BigDecimal add(Object value1, Object value2) {
		return toBigDecimal(value1).add(toBigDecimal(value2));
	}

	/**
	 * 求和
	 */
	public static BigDecimal add(BigDecimal... values) {
		BigDecimal sum = BigDecimal.ZERO;
		// A null array gives 0, and null elements count as 0.
		if (values != null) {
			for (BigDecimal value : values) {
				sum = sum.add(toBigDecimal(value));
			}
		}
		return sum;
	}

	public static BigDecimal subtract(Object value1, Object value2) {
		return toBigDecimal(value1).subtract(toBigDecimal(value2));
	}

	/**
	 * value1 - value2 - value3
	 */
	public static BigDecimal subtract(Object value1, Object value2, Object value3) {
		return subtract(value1, value2).subtract(toBigDecimal(value3));
	}

	public static BigDecimal multiply(Object value1, Object value2) {
		return toBigDecimal(value1).multiply(toBigDecimal(value2));
	}

	/**
	 * 相乘后四舍五入到 scale 位小数
	 */
	public static BigDecimal multiply(Object value1, Object value2, int scale) {
		// For example, 1.005 × 2 = 2.010, which becomes 2.01 at scale 2; 0.125 × 1 becomes 0.13.
		return multiply(value1, value2).setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * 相除并四舍五入到 scale 位小数，除数为 0 时结果为 0
	 */
	public static BigDecimal divide(Object dividend, Object divisor, int scale) {
		BigDecimal divisorValue = toBigDecimal(divisor);
		// A zero divisor gives zero at the requested scale, such as 0.00 for scale 2, instead of
		// an ArithmeticException.
		if (divisorValue.signum() == 0) {
			return BigDecimal.ZERO.setScale(scale);
		}
		// For example, 10 / 3 at scale 2 gives 3.33, and 2 / 3 gives 0.67.
		return toBigDecimal(dividend).divide(divisorValue, scale, RoundingMode.HALF_UP);
	}

	public static int compareTo(Object value1, Object value2) {
		// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare as 0.
		return toBigDecimal(value1).compareTo(toBigDecimal(value2));
	}

	/**
	 * 四舍五入到 scale 位小数
	 */
	public static BigDecimal setScale(Object value, int scale) {
		return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
	}
}
