package kd.scm.bid.common.constant.entity;

/**
 * 模板类型（templatetype）的字段标识
 */
public class BidTemplateTypeEntity {

	/** 模板类型标识：bidproject、invitation、decision、bidnotification、thanksletter、query、negotiate、bidassinvite */
	public static final String MODELTYPE = "modeltype";
}
