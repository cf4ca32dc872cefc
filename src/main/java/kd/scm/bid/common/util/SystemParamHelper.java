/*
 * Reads system parameters for an application: a boolean switch through the bill-helper class, or a
 * raw value straight from the parameter cache.
 */
package kd.scm.bid.common.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 系统参数：应用级开关取采购视图根组织的参数（同 bill.helper.SystemParamHelper），
 * 另可取指定组织上的参数原值
 */
public class SystemParamHelper {

	/**
	 * 应用的开关参数，组织固定取采购视图根组织
	 */
	public static boolean getSystemParameter(String appNumber, Long orgId, String enable) {
		// orgId is passed on unchanged; which org the switch is read from is decided by the
		// delegate.
		return kd.scm.bid.formplugin.bill.helper.SystemParamHelper.getSystemParameter(appNumber, orgId, enable);
	}

	/**
	 * 指定组织（采购职能 02）上的系统参数值，未设置时为 null
	 */
	public static Object getSystemParameterValue(String appNumber, Long orgId, String paramKey) {
		// The parameter service is keyed by app id, so the app number is first turned into its id.
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		// "02" is the org view type (purchasing) and 0L is the last AppParam key part; the value
		// is read for this org only.
		AppParam appParam = new AppParam(appId, "02", orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
	}
}
