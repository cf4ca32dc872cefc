/*
 * List plugin with two entry points. setFilter adds the shared entity-type filter for the listed
 * bill to the list's base query. filterColumnSetFilter does the same for four bidmode/purtype name
 * filter columns, using the base-data type bound to that column.
 */
package kd.scm.bid.formplugin.bill.util;

import java.lang.reflect.Field;
import java.util.Arrays;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;

/**
 * <p>此插件为本应用所有单据列表提供通用列表字段过滤功能</p>
 * FILTER字段：<br>
 *  <ul>
 * 		<li>entitytypeid</li>
 * 	</ul>
 */
public class CommonFilterPlugin extends AbstractListPlugin {

	/**
	 * <p>实现setFilter方法</p>
	 */
	@Override
    public void setFilter(SetFilterEvent e){
    	
    	super.setFilter(e);
    	//获得列表引用对象
    	BillList list = (BillList)e.getSource();
    	//构造通用过滤条件
    	String appid = null;
    	EntityType type = list.getEntityType();
    	// For entity types that are not bill types, appid stays null, so the generated filter has
    	// no app-prefix clause.
    	if(BillEntityType.class.isInstance(type)) {
    		appid = ((BillEntityType) type).getAppId();
    	}
    	//获得formid
    	String formId = list.getBillFormId();
    	if(StringUtils.isNotBlank(formId)) {
    		QFilter cf = CommonFilterGenerator.genCommonFilter(formId, appid);
    		//添加过滤条件(也就是后端数据一开始时进行过滤)
        	e.getQFilters().add(cf);
    	}
    }
	/**
	 *<p>find the filed which need filter data<p>
	 */
	private static final String[] fieldNames = {
        "bidmode.name",
        "purtype.name",
        "bidproject.bidmode.name",
        "bidproject.purtype.name"
	};

	@Override
	public void filterColumnSetFilter(SetFilterEvent args){
		super.filterColumnSetFilter(args);
		//列表字段的过滤
		Object source = args.getSource();
		if (CommonFilterColumn.class.isInstance(source)) {
			CommonFilterColumn cfc = (CommonFilterColumn)source;
			//执行filter
			if (Arrays.stream(fieldNames)
					.anyMatch(fn -> fn.equals(cfc.getFieldName()))){
				try {
					// The bound base-data type sits in a private field of FilterColumn, so it is
					// read by reflection. Any failure, including a missing field or a failed cast,
					// is rethrown unchecked.
					Field field = FilterColumn.class.getDeclaredField("bindBaseDataEntityType");
					//成员变量是私有的的，修改访问权限
					ReflectionUtils.makeAccessible(field);
					MainEntityType baseType = (MainEntityType) field.get(cfc);
					if (baseType == null) {
						return;
					}
					String formId = baseType.getName();
					String appId = baseType.getAppId();
					if(StringUtils.isNotBlank(formId)) {
						args.getQFilters().add(CommonFilterGenerator.genCommonFilter(formId, appId));
					}
				} catch (Exception e){
					throw new RuntimeException(e);
				}
			}
		}
	}
}
