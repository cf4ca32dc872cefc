/*
 * Holds four public static string prefixes for the efficiency detail report, each ending in an
 * underscore, such as tenderNumber_ and proportion_.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

public class BidEfficiencyConst {

	public static String TENDER_NUMBER_PREFIX = "tenderNumber_";
	
	public static String TENDER_AVG_PERIOD_PREFIX = "tenderAvgPeriod_";
	
	public static String CON_AVG_PERIOD_PREFIX = "conAvgPeriod_";
	
	public static String TENDER_NUMBER_PROPORTION_PREFIX = "proportion_";
}
