/*
 * Maps the step buttons of the bid center, keyed by operation key, to flex panels, app-prefixed
 * form ids, permission codes and no-permission tips. The static maps are filled once when the
 * class loads. getFormIdByOPKey resolves a form name through OPKEY_FORM_MAP and then adds the
 * plugin's app prefix via FormTypeConstants. The tip fields are instance fields, so each instance
 * loads its own text.
 */
package kd.scm.bid.common.constant.entity.bidcenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 招标中心：环节按钮（操作标识）对应的流程面板、表单、权限项与提示
 */
public class BidCenterConstant {

	/** 操作标识 -> 招标中心的环节面板（分开开评标的子环节不在其中，由子中心单独处理） */
	public static final Map<String, String> OPKEY_FLEX_MAP = new HashMap<>(16);

	/** 操作标识 -> 表单名称（不含应用前缀） */
	private static final Map<String, String> OPKEY_FORM_MAP = new HashMap<>(16);

	/** 操作标识 -> 权限项编码 */
	public static final Map<String, String> OPKEY_PERMISIONCODE_MAP = new HashMap<>(4);

	/** 操作标识 -> 无权限提示 */
	public static final Map<String, String> OPKEY_PERMISIONTIP_MAP = new HashMap<>(4);

	static {
		OPKEY_FLEX_MAP.put("bidproject", "flex_bidproject");
		OPKEY_FLEX_MAP.put("biddocument", "flex_biddocument");
		OPKEY_FLEX_MAP.put("supplierinvitation", "flex_supplierinvitation");
		OPKEY_FLEX_MAP.put("bidpublish", "flex_bidpublish");
		OPKEY_FLEX_MAP.put("bidanswerquestion", "flex_bidanswerquestion");
		OPKEY_FLEX_MAP.put("bidopen", "flex_bidopen");
		// This operation key and its panel name do not share a stem.
		OPKEY_FLEX_MAP.put("onlineevaluation", "flex_onbidevaluation");
		OPKEY_FLEX_MAP.put("bidevaluation", "flex_bidevaluation");
		OPKEY_FLEX_MAP.put("bidbustalk", "flex_bidbustalk");
		OPKEY_FLEX_MAP.put("biddecision", "flex_biddecision");
		OPKEY_FLEX_MAP.put("bidclarificaiton", "flex_bidclarificaiton");
		OPKEY_FLEX_MAP.put("bidbottommake", "flex_bidbottommake");

		OPKEY_FORM_MAP.put("bidproject", "project");
		OPKEY_FORM_MAP.put("biddocument", "biddocument_edit");
		OPKEY_FORM_MAP.put("supplierinvitation", "supplierinvitation");
		OPKEY_FORM_MAP.put("bidpublish", "bidpublish");
		OPKEY_FORM_MAP.put("bidanswerquestion", "answerquestion");
		OPKEY_FORM_MAP.put("bidopen", "bidopen");
		OPKEY_FORM_MAP.put("onlineevaluation", "onlinebideval");
		OPKEY_FORM_MAP.put("bidevaluation", "bidevaluation");
		OPKEY_FORM_MAP.put("bidbustalk", "bustalk");
		OPKEY_FORM_MAP.put("biddecision", "decision");
		OPKEY_FORM_MAP.put("bidclarificaiton", "clarificaiton");
		OPKEY_FORM_MAP.put("bidbottommake", "bottom_make");
		// The technical and business sub-steps reuse the open and evaluation forms and have no
		// panel entry.
		OPKEY_FORM_MAP.put("techbidopen", "bidopen");
		OPKEY_FORM_MAP.put("busibidopen", "bidopen");
		OPKEY_FORM_MAP.put("techbidevaluation", "bidevaluation");
		OPKEY_FORM_MAP.put("busibidevaluation", "bidevaluation");

		// 新增招标（录入）要新增权限，打开招标立项要查看权限
		OPKEY_PERMISIONCODE_MAP.put("bidnew", "QXX0002");
		// Only bidnew and bidproject have permission codes and tips; a get for any other key
		// returns null.
		OPKEY_PERMISIONCODE_MAP.put("bidproject", "QXX0001");
		// Loaded once in the static initializer, so the stored tip keeps the text returned at
		// class load.
		OPKEY_PERMISIONTIP_MAP.put("bidnew", ResManager.loadKDString("当前用户没有招标立项的新增权限。",
				"BidCenterConstant_0", "scm-bid-common", new Object[0]));
		OPKEY_PERMISIONTIP_MAP.put("bidproject", ResManager.loadKDString("当前用户没有招标立项的查看权限。",
				"BidCenterConstant_1", "scm-bid-common", new Object[0]));
	}

	/** 无答疑录入新增权限 */
	public final String ADD_ANSWER_TIP = ResManager.loadKDString("当前用户没有答疑录入的新增权限，不允许新增答疑。",
			"BidCenterConstant_2", "scm-bid-common", new Object[0]);

	/** 先技术后商务时，技术标未开标不能进行商务标开标 */
	public final String CAN_NOT_BUSINESS_OPEN_TIP = ResManager.loadKDString("技术标尚未完成开标，不能进行商务标开标。",
			"BidCenterConstant_3", "scm-bid-common", new Object[0]);

	/** 先商务后技术时，商务标未开标不能进行技术标开标 */
	public final String CAN_NOT_TECHNICAL_OPEN_TIP = ResManager.loadKDString("商务标尚未完成开标，不能进行技术标开标。",
			"BidCenterConstant_4", "scm-bid-common", new Object[0]);

	/**
	 * 操作标识对应的表单标识，按插件所属应用加前缀；未知的操作标识返回 null
	 */
	public static String getFormIdByOPKey(String operateKey, Class<?> pluginClass) {
		// Example: biddocument from a class under kd.scm.rebm. gives rebm_biddocument_edit;
		// techbidopen from a bid class gives bid_bidopen.
		String formName = OPKEY_FORM_MAP.get(operateKey);
		if (formName == null) {
			return null;
		}
		return FormTypeConstants.getFormConstant(formName, pluginClass);
	}
}
