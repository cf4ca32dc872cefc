/*
 * Reads boolean application parameters from the parameter cache, keyed by app, the fixed "02" code
 * and an org. The three methods differ only in where the org comes from: the current request org,
 * the purchase-view root found by OrgUnitHelper, or the caller's org. A parameter with no stored
 * value reads as false.
 */
package kd.scm.bid.formplugin.bill.helper;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 
 * @description 系统参数辅助类
 *
 */
public class SystemParamHelper {
	
	/**
	 * 
	 * @description 查询指定应用的的系统参数
	 * @param appNumber 应用标识
	 * @param enable 系统参数标识
	 * @return 系统参数值
	 */
	public static boolean getSystemParameter(String appNumber, String enable){
		// 通过应用标识查询应用id
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		// 获取组织
		Long orgId = RequestContext.get().getOrgId();
		//构造访问缓存方法loadAppParameterFromCache的参数类
		AppParam appParam = new AppParam(appId, "02", orgId, 0L);
		//提供外部调用的参数读取入口，本方法将自带缓存设计；根据具体的应用场景来进行业务代码开发
		Object obj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, enable);
		// The stored value is cast to Boolean, so it must be a boolean parameter.
		if (obj != null) {
			return (Boolean) obj;
		}else
		{
			return false;
		}
	}
	
	/**
	 * 
	 * @description 查询指定应用下的特定系统参数，组织固定取采购视图根组织
	 * @param appNumber 应用标识
	 * @param orgId 组织（未使用）
	 * @param enable 系统参数标识
	 * @return 是否启用
	 */
	public static boolean getSystemParameter(String appNumber, Long orgId, String enable) {
		// 通过应用标识查询应用id
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		// The orgId argument is overwritten, so every caller gets the value for the purchase-view
		// root org. If that root is not found, the org used is 0.
		orgId = OrgUnitHelper.getPurchaseViewRootOrgId();
		// 构造访问缓存方法loadAppParameterFromCache的参数类
		AppParam appParam = new AppParam(appId, "02", orgId, 0L);
		// 提供外部调用的参数读取入口，本方法将自带缓存设计；根据具体的应用场景来进行业务代码开发
		Object obj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, enable);
		if (obj != null) {
			return (Boolean) obj;
		} else {
			return false;
		}
	}
	
	public static boolean getRevokeBidSystemParameter(String appNumber, Long orgId, String enable){
		// An org of 0 returns false without any lookup.
		if (orgId == 0) {
			return false;
		}
		// 通过应用标识查询应用id
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		// 构造访问缓存方法loadAppParameterFromCache的参数类
		AppParam appParam = new AppParam(appId, "02", orgId, 0L);
		// 提供外部调用的参数读取入口，本方法将自带缓存设计；根据具体的应用场景来进行业务代码开发
		Object obj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, enable);
		if (obj != null) {
			return (Boolean) obj;
		} else {
			return false;
		}
	}
}
