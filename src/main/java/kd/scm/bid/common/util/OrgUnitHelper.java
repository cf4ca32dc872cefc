package kd.scm.bid.common.util;

/**
 * 组织机构（同 bill.helper.OrgUnitHelper）
 */
public class OrgUnitHelper {

	/** 组织机构根节点 id */
	public static final Long ROOT_ORG_ID = kd.scm.bid.formplugin.bill.helper.OrgUnitHelper.ROOT_ORG_ID;
}
