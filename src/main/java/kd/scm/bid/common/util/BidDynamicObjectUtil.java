/*
 * Builds a comma-separated list of an entity's field keys, read from the cached entity metadata,
 * for use as the selected properties when loading data.
 */
package kd.scm.bid.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 动态对象工具
 */
public class BidDynamicObjectUtil {

	/**
	 * 实体的全部字段（含分录字段），逗号分隔，用作加载数据的查询字段
	 */
	public static String getAllSelectProperties(String entityNumber) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		return String.join(",", entityType.getFields().keySet());
	}
}
