/*
 * Builds filters that split bid document, publish and evaluation bills into the current list and a
 * per-project history list. For each bill type, the list filter and the history filter are meant
 * to pick out opposite sets of bills, and the have-methods use the history filter to check whether
 * a project has any history rows.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据列表与历史列表的过滤条件：
 * 标书编制修订后原单为“调整中”（J）；再次发标后原发标单为废标（X），且不是最新单据、原状态不是未开始；
 * 评标退回后原评标单为已作废（XX）。这些单据只在历史列表中出现。
 */
public class BidHistoryUtil {

	/**
	 * 标书编制列表：不含已被修订替代的标书
	 */
	public static QFilter getDocumentListQFilter() {
		// Hides revised documents (status J), which only the history shows.
		return new QFilter("billstatus", "!=", "J");
	}

	/**
	 * 标书修订历史：项目下已被修订替代的标书
	 */
	public static QFilter getDocumentHistoryQFilter(Object bidProjectId) {
		return new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("billstatus", "=", "J"));
	}

	public static boolean haveDocumentHistory(String appId, Object bidProjectId) {
		return QueryServiceHelper.exists(appId + "_biddocument_edit",
				new QFilter[] { getDocumentHistoryQFilter(bidProjectId) });
	}

	/**
	 * 发标列表：最新的发标单，以及未被再次发标替代的发标单
	 */
	public static QFilter getPublishListQFilter() {
		// A status-X bill stays in the list if it is the newest bill or its source status is D;
		// this is the opposite of the history filter below.
		return new QFilter("billstatus", "!=", "X").or(new QFilter("isnewbill", "=", Boolean.TRUE))
				.or(new QFilter("sourcebillstatus", "=", "D"));
	}

	/**
	 * 再次发标历史：项目下被再次发标替代的发标单
	 */
	private static QFilter getPublishHistoryQFilter(Object bidProjectId) {
		// All three conditions must hold, so a newest bill or a bill with source status D never
		// shows in history.
		return new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("billstatus", "=", "X"))
				.and(new QFilter("sourcebillstatus", "!=", "D")).and(new QFilter("isnewbill", "!=", Boolean.TRUE));
	}

	public static boolean havePublishHistory(String appId, Object bidProjectId) {
		return QueryServiceHelper.exists(appId + "_bidpublish",
				new QFilter[] { getPublishHistoryQFilter(bidProjectId) });
	}

	/**
	 * 评标列表：不含退回后作废的评标单
	 */
	public static QFilter getEvaluationListQFilter() {
		// Evaluations voided after a return (XX) are moved to history.
		return new QFilter("billstatus", "!=", "XX");
	}

	/**
	 * 历史评标：项目下退回后作废的评标单
	 */
	public static QFilter getEvaluationHistoryQFilter(Object bidProjectId) {
		return new QFilter("bidproject.id", "=", bidProjectId).and(new QFilter("billstatus", "=", "XX"));
	}

	public static boolean haveEvaluationHistory(String appId, Object bidProjectId) {
		return QueryServiceHelper.exists(appId + "_bidevaluation",
				new QFilter[] { getEvaluationHistoryQFilter(bidProjectId) });
	}
}
