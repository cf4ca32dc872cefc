/*
 * Turns rates shown as percentages back into fractions when an operation begins its transaction
 * with the option variable form set to edit. Each bill is matched by the part of its entity name
 * after the first underscore. For a match, the listed header fields and the listed fields of each
 * sub-entry inside every bidsection row are divided by 100. Both maps are filled once in the
 * static block and only read afterwards.
 */
package kd.scm.bid.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @description 开标、商务谈判、定标、质疑澄清的比率按小数保存：编辑界面把比率乘以100按百分数显示，
 *              从编辑界面（操作参数form=edit）保存、提交、审核时除以100存回；列表发起的操作带的是已存的小数，不处理
 */
public class BidRateOperationServicePlugIn extends AbstractOperationServicePlugIn {

	private static final BigDecimal HUNDRED = new BigDecimal("100");

	/** 单据（去掉应用前缀）-> 标段下的分录及其按百分数显示的比率字段 */
	private static final Map<String, String[][]> RATE_FIELDS = new HashMap<String, String[][]>();

	/** 单据（去掉应用前缀）-> 表头按百分数显示的比率字段 */
	private static final Map<String, String[]> HEAD_RATE_FIELDS = new HashMap<String, String[]>();

	static {
		// Each inner array names a sub-entry of bidsection first and then its rate fields, which
		// is why the field loop starts at index 1.
		RATE_FIELDS.put("bidopen", new String[][] { { "supplierentry", "supplier_taxrate", "supplier_rate" },
				{ "supplierdetail", "taxrate", "costrate" } });
		RATE_FIELDS.put("bustalk", new String[][] { { "supplierentry", "taxrate", "newrate", "uprate" },
				{ "supplierdetail", "staxrate", "costrate" } });
		RATE_FIELDS.put("decision", new String[][] { { "supplierentry", "finaltaxrate", "tendertaxrate", "finalrate", "rate" },
				{ "supfinaldetail", "ltaxrate", "lcostrate" }, { "supbackdetail", "taxrate", "costrate" } });
		RATE_FIELDS.put("questionclarify", new String[][] { { "supplierdetail", "taxrate", "costrate" } });
		// Header fields are converted only for bills that also have a RATE_FIELDS entry, because a
		// bill without one is skipped before the header loop.
		HEAD_RATE_FIELDS.put("questionclarify", new String[] { "pricevat", "rate" });
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		RefObject<String> form = new RefObject<String>();
		if (!this.getOption().tryGetVariableValue("form", form) || !"edit".equals(form.getValue())) {
			return;
		}
		for (DynamicObject bill : e.getDataEntities()) {
			String entityName = bill.getDataEntityType().getName();
			// bid_bidopen gives bidopen; a name without an underscore gives indexOf -1, so the
			// whole name is used.
			String billKey = entityName.substring(entityName.indexOf('_') + 1);
			String[][] entries = RATE_FIELDS.get(billKey);
			if (entries == null) {
				continue;
			}
			for (String field : HEAD_RATE_FIELDS.getOrDefault(billKey, new String[0])) {
				bill.set(field, bill.getBigDecimal(field).divide(HUNDRED));
			}
			for (DynamicObject section : bill.getDynamicObjectCollection("bidsection")) {
				for (String[] entry : entries) {
					for (DynamicObject row : section.getDynamicObjectCollection(entry[0])) {
						for (int i = 1; i < entry.length; i++) {
							// Dividing by 100 always gives a terminating decimal, so divide needs
							// no rounding mode and does not throw; a shown 9 is stored as 0.09.
							row.set(entry[i], row.getBigDecimal(entry[i]).divide(HUNDRED));
						}
					}
				}
			}
		}
	}
}
