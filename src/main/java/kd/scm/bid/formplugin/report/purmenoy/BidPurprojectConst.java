/*
 * Prefixes that, followed by a purchase-mode id, name the report's per-mode count, count-share,
 * amount and amount-share columns.
 */
package kd.scm.bid.formplugin.report.purmenoy;

public class BidPurprojectConst {
    public static String TENDER_PRO_NUMBER_PREFIX = "tenderNumber_";

    public static String TENDER_PRO_PERIOD_PREFIX = "tenderProNumber_";

    public static String SUM_ZHONG_Money_PREFIX = "sumZhongMoney_";

    public static String SUM_PRO_PERIOD_PREFIX = "sumProMoney_";
}
