package kd.scm.bid.common.constant.entity;

/**
 * 模板管理（templatemanage）的字段与控件标识
 */
public class BidTemplateMangeEntity {

	/** 模板名称 */
	public static final String NAME = "name";
	/** 模板类型 */
	public static final String TYPE = "type";
	/** 采购组织 */
	public static final String ORG = "org";
	/** 模板内容 */
	public static final String CONTENT = "content";
	/** 可选列 */
	public static final String OPTIONALCOLUMN = "optionalcolumn";
	/** 富文本控件 */
	public static final String RICHEDITOR = "richtexteditorap";
}
