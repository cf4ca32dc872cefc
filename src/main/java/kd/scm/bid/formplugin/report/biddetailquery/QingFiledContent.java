/*
 * Declares an empty class with no fields or methods.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

public class QingFiledContent {
}
