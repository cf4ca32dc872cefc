/*
 * Works out which of the four split sub-steps (technical and business opening, technical and
 * business evaluation) a bid project enables, and which of them the current user handles.
 * hasPermissionEntityBill gathers the user's responsibility codes from the member and leader
 * entries through collectRespBusiness. It then widens a plain opening or evaluation code to its
 * two sub-steps and keeps only the steps that allHasPermissionEntityBill finds enabled. The
 * project object must carry its entries, as a full load by getBidProjectData gives.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * 分开开标评标（先技后商、先商后技）时的子环节：技术标开标、商务标开标、技术标评标、商务标评标，
 * 环节标识即经办业务的取值 11、12、13、14
 */
public class BidProjectProcessUtil {

	/**
	 * 加载招标立项的完整数据
	 */
	public static DynamicObject getBidProjectData(Object projectId, String formId) {
		// loadSingle takes the primary key first and the form id second, and loads the whole
		// object, including the entries read below.
		return BusinessDataServiceHelper.loadSingle(projectId, formId);
	}

	/**
	 * 是否分开开标评标：开标方式为先技术后商务或先商务后技术
	 */
	public static boolean isSeparateOpen(DynamicObject bidProject) {
		// A null project counts as not split, so a missing load gives false rather than an
		// exception.
		if (bidProject == null) {
			return false;
		}
		String bidOpenType = bidProject.getString("bidopentype");
		// The enum values are the receivers of equals, so a null or unknown open type gives false.
		return BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidOpenType)
				|| BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidOpenType);
	}

	/**
	 * 项目启用的全部子环节：启用开标时有技术、商务开标，启用评标时有技术、商务评标
	 */
	public static Set<String> allHasPermissionEntityBill(DynamicObject bidProject) {
		// Insertion order keeps opening before evaluation and technical before business. Each call
		// builds a new set, which hasPermissionEntityBill then trims with retainAll.
		Set<String> steps = new LinkedHashSet<>(4);
		if (bidProject.getBoolean("bidopen")) {
			steps.add(RespBusiness.TechnicalOpen.getVal());
			steps.add(RespBusiness.BusinessOpen.getVal());
		}
		if (bidProject.getBoolean("bidevaluation")) {
			steps.add(RespBusiness.TechnicalEval.getVal());
			steps.add(RespBusiness.BusinessEval.getVal());
		}
		return steps;
	}

	/**
	 * 当前用户在招标小组（成员与负责人）中经办的子环节；经办开标或评标的视为经办其技术、商务两个子环节
	 */
	public static Set<String> hasPermissionEntityBill(DynamicObject bidProject) {
		long userId = RequestContext.get().getCurrUserId();
		Set<String> respBusinesses = new LinkedHashSet<>(16);
		collectRespBusiness(bidProject.getDynamicObjectCollection("memberentity"), "user", "respbusiness", userId,
				respBusinesses);
		// Leader rows use other field keys, but both calls fill one set, so a code held in both
		// places appears once.
		collectRespBusiness(bidProject.getDynamicObjectCollection("memberleaderentity"), "userleader",
				"respbusinessleader", userId, respBusinesses);
		// For example, a member holding only the opening code also gets the technical and business
		// opening codes, and both survive only if the project has bidopen set.
		if (respBusinesses.contains(RespBusiness.BidOpen.getVal())) {
			respBusinesses.add(RespBusiness.TechnicalOpen.getVal());
			respBusinesses.add(RespBusiness.BusinessOpen.getVal());
		}
		if (respBusinesses.contains(RespBusiness.BidEvaluation.getVal())) {
			respBusinesses.add(RespBusiness.TechnicalEval.getVal());
			respBusinesses.add(RespBusiness.BusinessEval.getVal());
		}
		Set<String> steps = allHasPermissionEntityBill(bidProject);
		// retainAll drops codes for steps the project has not enabled. It also drops any code that
		// is not a sub-step, such as the plain opening code itself. The result follows the order
		// of allHasPermissionEntityBill.
		steps.retainAll(respBusinesses);
		return steps;
	}

	private static void collectRespBusiness(DynamicObjectCollection members, String userKey, String respKey,
			long userId, Set<String> respBusinesses) {
		for (DynamicObject member : members) {
			DynamicObject user = member.getDynamicObject(userKey);
			// Rows with no user, or with another user, add nothing.
			if (user == null || user.getLong("id") != userId) {
				continue;
			}
			String respBusiness = member.getString(respKey);
			if (StringUtils.isEmpty(respBusiness)) {
				continue;
			}
			// The field holds comma-separated codes with no trimming. Empty pieces, as from a
			// leading or doubled comma, are skipped.
			for (String value : respBusiness.split(",")) {
				if (StringUtils.isNotEmpty(value)) {
					respBusinesses.add(value);
				}
			}
		}
	}
}
