/*
 * Lists, for one template type, the placeholders a user may insert as optional columns. getColumns
 * picks the sources from modelType: enum values, header arrays of BidTemplateConstant, the fixed
 * PROJECT_OPTIONAL set, or the decision result fields. It merges them into an insertion-ordered
 * set, then wraps each one in a single-entry map.
 */
package kd.scm.bid.common.constant.bill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.bid.common.enums.BidAnnouncementEnum;
import kd.scm.bid.common.enums.BidNotificationEnum;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.common.enums.DecisionEnum;
import kd.scm.bid.common.enums.ThanksLetterEnum;
import kd.scm.bid.common.enums.WinBidAnnouncementEnum;

/**
 * 模板管理的“可选列”：按模板类型列出可插入模板的占位符。
 * 每一列是一个只有一项的 Map，值为占位符名称（也是下拉显示的名称）。
 */
public class OptionalColumnConstant {

	/** 招标立项中可选的字段（抬头之外） */
	private static final BidProjectEnum[] PROJECT_OPTIONAL = { BidProjectEnum.ENDTIME,
			BidProjectEnum.QUALIFICATIONREQUIRED, BidProjectEnum.ORG, BidProjectEnum.PURDESCRIPTION,
			BidProjectEnum.PURENTRYPROJECT, BidProjectEnum.FAX, BidProjectEnum.BIDMODE,
			BidProjectEnum.SUPPLIERINVIENDDATE, BidProjectEnum.TECHNICALDOCENDDTAE,
			BidProjectEnum.COMMERCIALDOCENDDATE, BidProjectEnum.BIDPUBLISHDATE, BidProjectEnum.ANSWERQUESTIONTIME,
			BidProjectEnum.ANSWERCOMPLETE, BidProjectEnum.BIDOPENDEADLINE, BidProjectEnum.BIDEVALUATIONDATE,
			BidProjectEnum.BIDDECISIONDATE, BidProjectEnum.APPROACHDATE, BidProjectEnum.DESIGNDATE };

	/**
	 * Template type key, for example bidproject, invitation, query, negotiate, decision,
	 * bidnotification, thanksletter or bidassinvite.
	 */
	private final String modelType;

	public OptionalColumnConstant(String modelType) {
		this.modelType = modelType;
	}

	/**
	 * An unknown or null modelType matches no branch and yields an empty list.
	 */
	public List<Map<String, String>> getColumns() {
		BidTemplateConstant constant = new BidTemplateConstant();
		// A LinkedHashSet keeps the first insertion order and drops repeats, so a placeholder that
		// comes from two sources is listed once, at its first position.
		Set<String> values = new LinkedHashSet<>();
		if ("bidproject".equals(modelType)) {
			values.add(BidAnnouncementEnum.ANNOUNCOMENTTITLE.getValue());
			// Every project field is offered after the announcement title, so PROJECT_OPTIONAL is
			// not needed here.
			for (BidProjectEnum field : BidProjectEnum.values()) {
				values.add(field.getValue());
			}
		} else if ("invitation".equals(modelType)) {
			add(values, constant.getInvitationValues());
			addProjectOptional(values);
		} else if (BidTemplateConstant.QUERY.equals(modelType)) {
			add(values, constant.getQueryValues());
			add(values, constant.getQueryOtherValues());
			// ORG is both in the query header and in PROJECT_OPTIONAL, so the second copy is
			// dropped.
			addProjectOptional(values);
		} else if ("negotiate".equals(modelType)) {
			add(values, constant.getBidNegotiateValues());
		} else if ("decision".equals(modelType)) {
			values.add(WinBidAnnouncementEnum.DECISIONTITLE.getValue());
			for (DecisionEnum field : DecisionEnum.values()) {
				values.add(field.getValue());
			}
			// Example: ENDTIME enters here from the announcement header and is skipped when
			// PROJECT_OPTIONAL adds it again.
			add(values, constant.getBidProjectValues());
			addProjectOptional(values);
		} else if ("bidnotification".equals(modelType)) {
			values.add(BidNotificationEnum.NOTIFICATIONTITLE.getValue());
			values.add(BidNotificationEnum.SUPPLIER.getValue());
			addDecisionResult(values);
		} else if ("thanksletter".equals(modelType)) {
			values.add(ThanksLetterEnum.LETTERTITLE.getValue());
			values.add(constant.getSupplierName());
			addDecisionResult(values);
		} else if ("bidassinvite".equals(modelType)) {
			add(values, constant.getBidAssInviteValues());
			// The query header fields are appended after the four expert invitation placeholders.
			add(values, constant.getQueryValues());
		}

		List<Map<String, String>> columns = new ArrayList<>(values.size());
		for (String value : values) {
			// The key and the value are the same placeholder name; each map holds a single entry.
			columns.add(Collections.singletonMap(value, value));
		}
		return columns;
	}

	private static void add(Set<String> values, String[] array) {
		for (String value : array) {
			values.add(value);
		}
	}

	private static void addProjectOptional(Set<String> values) {
		for (BidProjectEnum field : PROJECT_OPTIONAL) {
			values.add(field.getValue());
		}
	}

	/**
	 * Section, recommended supplier, final price and final rate, shared by the notification and
	 * thank-you letter templates.
	 */
	private static void addDecisionResult(Set<String> values) {
		values.add(DecisionEnum.SECTIONNAME.getValue());
		values.add(DecisionEnum.ISRECOMMENDED.getValue());
		values.add(DecisionEnum.FINALPRICE.getValue());
		values.add(DecisionEnum.FINALRATE.getValue());
	}
}
