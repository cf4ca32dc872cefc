/*
 * Turns a property value of a dynamic object into display text. The property's type picks the
 * format: yes/no for booleans, fixed-scale numbers, combo item names, localized text, yyyy-MM-dd
 * dates, or the display field of base data. Collections are joined with ';'. The two
 * localeDynamicObjectCollectionToLocaleString overloads gather the per-locale rows of a
 * multilingual value into one LocaleString.
 */
package kd.scm.bid.formplugin.bill.util;

import java.text.SimpleDateFormat;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class DynamicObjectUtil {
	public static final String FORMAT = "yyyy-MM-dd";
	/**
	 * 根据属性由值得到String类型的值
	 * @param property 属性
	 * @param value 动态对象属性值
	 * @return String 值
	 */
	public static String valueToString(IDataEntityProperty property,Object value){
		// Booleans are checked before the null test, so a null boolean value shows the "否" text
		// rather than an empty string.
		if(property instanceof BooleanProp){
			return (null != value && (Boolean)value) ? ResManager.loadKDString("是", "DynamicObjectUtil_0", "scm-bid-formplugin", new Object[0]) : ResManager.loadKDString("否", "DynamicObjectUtil_1", "scm-bid-formplugin", new Object[0]);
		}
		
		if(null == value){
			return "";
		}
		
		if(property instanceof AmountProp){//这个属性判断必须在DecimalProp之前，amountProp继承自DecimalProp
			// Amounts are always shown with two decimals; for example, 12.5 becomes "12.50".
			return NumberUtil.setScale(value, 2).toString();
		}
		if(property instanceof DecimalProp){
			return NumberUtil.setScale(value, ((DecimalProp)property).getScale()).toString();
		}
		//下拉框的支持
		if(property instanceof ComboProp){
			ComboProp comboProp = (ComboProp)property;
			return comboProp.getItemByName(value.toString());
		}
		if(property instanceof MuliLangTextProp){
			LocaleString localeString = new LocaleString("");
			if(value instanceof LocaleDynamicObjectCollection){
				LocaleDynamicObjectCollection ldoc = (LocaleDynamicObjectCollection)value;
				localeString = localeDynamicObjectCollectionToLocaleString(property, ldoc);
				if(localeString==null||StringUtils.isBlank(localeString.getLocaleValue())){
					return "";
				}
				return localeString.getLocaleValue();
			}
			return value.toString();
		}
		if(property instanceof DateProp || property instanceof DateTimeProp){//日期格式支持
			// A new formatter is made on each call, so no SimpleDateFormat instance is shared.
			// DateTimeProp values are also cut to the date, so the time part is dropped.
			SimpleDateFormat ft = new SimpleDateFormat(FORMAT);
			return ft.format(value);
		}
		
		if(value instanceof DynamicObject){
			// A single related object is assumed to belong to a base-data property; its display
			// field gives the text.
			return ((DynamicObject)value).get(((BasedataProp)property).getDisplayProp()).toString();
		}
		// Elements are joined with ';' and no trailing separator: two entries shown as "A" and "B"
		// give "A;B". An empty collection gives "".
		if (value instanceof Collection) {
			Collection coll = (Collection)value;
			StringBuilder valStr = new StringBuilder();
			boolean isFirst = true;
			for (Object obj : coll) {
				if (!isFirst) {
					valStr.append(';');
				}
				String val = null;
				if (obj instanceof DynamicObject) {
					if (property instanceof MulBasedataProp) {
						// Each entry row of a multi-select base-data value holds the referenced
						// record under "fbasedataid"; the text is read from that record's display
						// field.
						DynamicObject refBdObj = (DynamicObject)((DynamicObject)obj).get("fbasedataid");
						BasedataProp prop = ((MulBasedataProp)property).getRefBaseProp();
						val = refBdObj.get(prop.getDisplayProp()).toString();
					} else if(property instanceof BasedataProp) {
						val = ((DynamicObject)obj).get(((BasedataProp)property).getDisplayProp()).toString();
					}
				}
				// Elements that are not base-data rows fall back to their own toString.
				if (null == val) {
					val = obj.toString();
				}
				valStr.append(val);
				isFirst = false;				
			}
			return valStr.toString();
		}
		return value.toString();
	}
	
	/**
	 * 将LocaleDynamicObjectCollection转为LocaleString
	 * @param property 属性
	 * @param localDoColl
	 * @return LocaleString
	 */
	public static LocaleString localeDynamicObjectCollectionToLocaleString(IDataEntityProperty property,LocaleDynamicObjectCollection localDoColl){
		if(property==null){
			return null;
		}
		return localeDynamicObjectCollectionToLocaleString(property.getName(),localDoColl);
	}
	
	/**
	 * 将LocaleDynamicObjectCollection转为LocaleString
	 * @param propName 属性名称
	 * @param localDoColl localeDynamicObjectCollection对象
	 * @return LocaleString
	 */
	public static LocaleString localeDynamicObjectCollectionToLocaleString(String propName,LocaleDynamicObjectCollection localDoColl){
		// A blank property name, a null collection or an empty collection returns null rather than
		// an empty LocaleString. The caller in valueToString treats null as "".
		if (StringUtils.isEmpty(propName) || null == localDoColl || localDoColl.size() == 0) {
			return null;
		}
		IDataEntityProperty localeProp = localDoColl.getLocaleIdProperty();
		
		LocaleString ls = new LocaleString();
		int size = localDoColl.size();
		for (int i = 0; i < size; i++){
			DynamicObject ldo = localDoColl.get(i);
			if (ldo == null){
				continue;
			}
			// Each row supplies its locale id from the collection's locale-id property and its
			// text from the named property; null rows are skipped.
			String tmpLocaleID = ldo.getString(localeProp.getName());
			String localeText = ldo.getString(propName);
			ls.setItem(tmpLocaleID, localeText);
		}
		return ls;
	}
}
