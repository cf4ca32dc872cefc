/*
 * Builds the expert scoring grid of the bid evaluation form at runtime. It makes the view layout
 * (an EntryAp) with five fixed expert columns, followed by one titled column group per supplier
 * entry of a bid section, and registers matching in-memory properties on the "expertgrading" entry
 * of a main entity type. Supplier rows come from the evaluation service, and every supplier key is
 * derived from the supplier number in the same way in the layout, property and key-list methods,
 * so these must stay in step. Only property registration drops suppliers that getOutSupplier marks
 * as not taking part; getOutSupplier decides this from the bid opening bill's supplier flags and
 * the evaluation type.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.common.constant.entity.BidEvaluationConstant;
import kd.scm.bid.common.enums.BidOpenTypeEnum;

/**
 * 专家打分录入表体 帮助工具类
 *
 */
public class ExpertGradingUtil {
	
	/**
	 * Shared by the supplier layout, property and key-list methods, which all read the section's
	 * evaluation entries through it with the same select list, so they see the same suppliers in
	 * the same order.
	 */
	protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();
	
	/**
	 * 国际化常量帮助类
	 */
	protected BidEvaluationConstant bidEvaluationConstant = new BidEvaluationConstant();
	
	/**
	 * 创建专家打分录入表体的动态表体
	 * 
	 * @param bidEvaluationId
	 * @param sectionId
	 * @param isOnlineEval
	 * @return
	 */
	public EntryAp createDynamicExpertGradingAp(Long bidEvaluationId, Long sectionId, boolean isOnlineEval){
		// Both overloads build an entry keyed "expertGradAp" with a row-number column and the same
		// five fixed expert columns first; only the supplier groups after them differ.
		EntryAp expertGradingAp = new EntryAp();
		expertGradingAp.setKey("expertGradAp");
		expertGradingAp.setShowSeq(true);
		
		// The fixed columns are added in this order, so they always precede every supplier group;
		// their keys equal the property names registered by registDynamicProps, which is what
		// binds each column to its data.
		createProfIdFieldAp(expertGradingAp);
		createProfNameFieldAp(expertGradingAp);
		createMajorTypeFieldAp(expertGradingAp);
		createIsTechnicalFieldAp(expertGradingAp);
		createIsCommercialFieldAp(expertGradingAp);
		
		// Appends one column group per supplier entry of the section, each holding a hidden id
		// column and both a technical and a commercial score column.
		createSupplierFieldAp(expertGradingAp, bidEvaluationId, sectionId, isOnlineEval);
		
		return expertGradingAp;
	}
	
	/**
	 * 创建专家打分录入表体的动态表体
	 * 
	 * @param bidEvaluationId
	 * @param sectionId
	 * @param isOnlineEval
	 * @param evalType
	 * @return
	 */
	public EntryAp createDynamicExpertGradingAp(Long bidEvaluationId, Long sectionId, boolean isOnlineEval, String evalType){
		EntryAp expertGradingAp = new EntryAp();
		expertGradingAp.setKey("expertGradAp");
		expertGradingAp.setShowSeq(true);
		
		createProfIdFieldAp(expertGradingAp);
		createProfNameFieldAp(expertGradingAp);
		createMajorTypeFieldAp(expertGradingAp);
		createIsTechnicalFieldAp(expertGradingAp);
		createIsCommercialFieldAp(expertGradingAp);
		
		// Passing evalType limits each supplier group to the score column of that one type.
		createSupplierFieldAp(expertGradingAp, bidEvaluationId, sectionId, isOnlineEval, evalType);
		
		return expertGradingAp;
	}
	
	/**
	 * 创建专家ID的表体字段
	 * @param expertGradingAp
	 */
	protected void createProfIdFieldAp(EntryAp expertGradingAp){
		//专家ID的表体字段
		EntryFieldAp profIdFieldAp = new EntryFieldAp();
		// Id and key are the same string, so the view field binds to the property "proficientid"
		// registered in registProfIdProp.
		profIdFieldAp.setId("proficientid");
		profIdFieldAp.setKey("proficientid");
		profIdFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameProficientId()));   //列名称
		// Locked in every listed status; the score columns later leave edit out of their lock
		// list.
		profIdFieldAp.setLock("new,edit,view,submit,audit");
		profIdFieldAp.setVisible("");  //隐藏字段列
		//专家ID的字段
		BigIntField profIdField = new BigIntField();
		profIdField.setId("proficientid");
		profIdField.setKey("proficientid");
		profIdFieldAp.setField(profIdField);
		
		expertGradingAp.getItems().add(profIdFieldAp);
	}
	
	/**
	 * 创建专家名称的表体字段
	 * @param expertGradingAp
	 */
	protected void createProfNameFieldAp(EntryAp expertGradingAp){
		//专家名称的表体字段
		EntryFieldAp profNameFieldAp = new EntryFieldAp();
		// Unlike the id and role-flag columns, the name column stays visible; it pairs with the
		// text property registered in registProfNameProp.
		profNameFieldAp.setId("proficientname");
		profNameFieldAp.setKey("proficientname");
		profNameFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameProficientName()));   //列名称
		profNameFieldAp.setLock("new,edit,view,submit,audit");
		//专家名称的字段
		TextField profNameField = new TextField();
		profNameField.setId("proficientname");
		profNameField.setKey("proficientname");
		profNameFieldAp.setField(profNameField);
		
		expertGradingAp.getItems().add(profNameFieldAp);
	}
	
	/**
	 * 创建专业类别的表体字段
	 * @param expertGradingAp
	 */
	public void createMajorTypeFieldAp(EntryAp expertGradingAp){
		//专业类别的表体字段
		EntryFieldAp majorTypeFieldAp = new EntryFieldAp();
		majorTypeFieldAp.setId("majortypenames");
		majorTypeFieldAp.setKey("majortypenames");
		majorTypeFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameMagorType()));   //列名称
		majorTypeFieldAp.setLock("new,edit,view,submit,audit");
		//专业类别的字段
		TextField majorTypeField = new TextField();
		majorTypeField.setId("majortypenames");
		majorTypeField.setKey("majortypenames");
		majorTypeFieldAp.setField(majorTypeField);
		
		expertGradingAp.getItems().add(majorTypeFieldAp);
	}
	/**
	 * 创建技术专家的表体字段
	 * @param expertGradingAp
	 */
	protected void createIsTechnicalFieldAp(EntryAp expertGradingAp){
		//是否技术专家的表体字段
		EntryFieldAp isTechnicalFieldAp = new EntryFieldAp();
		// Hidden checkbox column paired with the boolean property "istechnical", so each row
		// carries the flag without showing it.
		isTechnicalFieldAp.setId("istechnical");
		isTechnicalFieldAp.setKey("istechnical");
		isTechnicalFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameIsTechnical()));   //是否技术专家
		isTechnicalFieldAp.setLock("new,edit,view,submit,audit");
		isTechnicalFieldAp.setVisible("");  //隐藏字段列
		//是否技术专家的字段
		CheckBoxField isTechnicalField = new CheckBoxField();
		isTechnicalField.setId("istechnical");
		isTechnicalField.setKey("istechnical");
		isTechnicalFieldAp.setField(isTechnicalField);
		
		expertGradingAp.getItems().add(isTechnicalFieldAp);
	}
	
	/**
	 * 创建商务专家的表体字段
	 * @param expertGradingAp
	 */
	protected void createIsCommercialFieldAp(EntryAp expertGradingAp){
		//是否商务专家的表体字段
		EntryFieldAp isCommercialFieldAp = new EntryFieldAp();
		// Hidden checkbox column paired with the boolean property "iscommercial", mirroring the
		// technical flag.
		isCommercialFieldAp.setId("iscommercial");
		isCommercialFieldAp.setKey("iscommercial");
		isCommercialFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameIsCommercial()));   //是否商务专家
		isCommercialFieldAp.setLock("new,edit,view,submit,audit");
		isCommercialFieldAp.setVisible("");  //隐藏字段列
		//是否商务专家的字段
		CheckBoxField isCommercialField = new CheckBoxField();
		isCommercialField.setId("iscommercial");
		isCommercialField.setKey("iscommercial");
		isCommercialFieldAp.setField(isCommercialField);
		
		expertGradingAp.getItems().add(isCommercialFieldAp);
	}
	
	/**
	 * 创建供应商的表体字段及字段组
	 * 
	 * @param expertGradingAp
	 * @param bidEvaluationId
	 * @param sectionId
	 */
	public void createSupplierFieldAp(EntryAp expertGradingAp, Long bidEvaluationId, Long sectionId, boolean isOnlineEval){
		// The returned collection is iterated directly, so the service must return a non-null
		// collection here; only supplier.number and supplier.name are read.
		String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name,score";
		DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId, selectFields);
		// No getOutSupplier filtering happens here, so suppliers that registSupplierProps skips
		// still get a column group.
		for(int i=0; i<bidEvaluationEntryColl.size(); i++){
			DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(i);
			
			String supplierName = bidEvaluationEntry.getString("supplier.name");
			// Worked example: number "A.01" becomes "a.01" and then "a_01", giving supplier_a_01,
			// supplierid_a_01, technical_a_01 and commercial_a_01; numbers that differ only in
			// case or by a dot versus an underscore yield the same keys.
			String supplierNumber = bidEvaluationEntry.getString("supplier.number").toLowerCase(); //供应商的编码
			supplierNumber = supplierNumber.replace('.', '_'); //解决“.”不能作为controlId特殊字符的不兼容
			String supplierGroupKey = "supplier_" + supplierNumber;  //供应商的字段组Id
			String supplierIdKey = "supplierid_" + supplierNumber;  //供应商id的字段Key
			String technicalKey = "technical_" + supplierNumber;  //供应商技术标评标的字段Key
			String commercialKey = "commercial_" + supplierNumber;  //供应商商务标评标的字段Key
			//供应商id的表体字段
			EntryFieldAp supplierIdFieldAp = new EntryFieldAp();
			supplierIdFieldAp.setId(supplierIdKey);
			supplierIdFieldAp.setKey(supplierIdKey);
			supplierIdFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameSupplierId()));   //列名称：供应商Id
			supplierIdFieldAp.setLock("new,edit,view,submit,audit");
			supplierIdFieldAp.setVisible("");  //隐藏字段列
			//供应商id的字段
			BigIntField supplierIdField = new BigIntField();
			supplierIdField.setId(supplierIdKey);
			supplierIdField.setKey(supplierIdKey);
			supplierIdFieldAp.setField(supplierIdField);
			//供应商技术标评标的表体字段
			EntryFieldAp technicalFieldAp = new EntryFieldAp();
			technicalFieldAp.setId(technicalKey);
			technicalFieldAp.setKey(technicalKey);
			technicalFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameTechnical()));   
			technicalFieldAp.setFireUpdEvt(true);  //是否触发插件更新事件
			// The score columns leave edit out of the lock list, unlike every fixed column, so
			// they are the columns left open while the bill is being edited.
			technicalFieldAp.setLock("new,view,submit,audit");
			technicalFieldAp.setBackColor("#ffffff");  //字段的可编辑时背景颜色
			technicalFieldAp.setWidth(new LocaleString("300px"));  //列宽度
			technicalFieldAp.setTextAlign("center");  //文本对齐方式
			//供应商技术标评标的字段
			DecimalField technicalField = new DecimalField();
			technicalField.setId(technicalKey);
			technicalField.setKey(technicalKey);
			technicalField.setScale(2); //设置精度
			// With scale 2 and range [0,100], a score such as 85.5 is held as 85.50, and values
			// below 0 or above 100 fall outside the field's data scope.
			technicalField.setDataScope("[0,100]");  //设置数据范围
			technicalFieldAp.setField(technicalField);
			
			//供应商商务标评标的表体字段
			EntryFieldAp commercialFieldAp = new EntryFieldAp();
			commercialFieldAp.setId(commercialKey);
			commercialFieldAp.setKey(commercialKey);
			commercialFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameCommercial()));   
			commercialFieldAp.setFireUpdEvt(true);  //是否触发插件更新事件
			commercialFieldAp.setLock("new,view,submit,audit");
			commercialFieldAp.setBackColor("#ffffff");  //字段的可编辑时背景颜色
			commercialFieldAp.setWidth(new LocaleString("300px"));  //列宽度
			commercialFieldAp.setTextAlign("center");  //文本对齐方式
			//供应商商务标评标的字段
			DecimalField commercialField = new DecimalField();
			commercialField.setId(commercialKey);
			commercialField.setKey(commercialKey);
			commercialField.setScale(2); //设置精度
			commercialField.setDataScope("[0,100]");  //设置数据范围
			commercialFieldAp.setField(commercialField);
			
			//供应商的表体字段组
			EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
			supplierFieldGroupAp.setId(supplierGroupKey);
			supplierFieldGroupAp.setKey(supplierGroupKey);
			// The group caption is the supplier's name as loaded rather than a localized constant,
			// so each group is titled by its own supplier.
			supplierFieldGroupAp.setName(new LocaleString(supplierName)); //列名称：供应商名称
			// Inside a group the order is hidden id, technical, then commercial; groups follow the
			// order in which the service returns the entries.
			supplierFieldGroupAp.getItems().add(supplierIdFieldAp);
			supplierFieldGroupAp.getItems().add(technicalFieldAp);  
			supplierFieldGroupAp.getItems().add(commercialFieldAp);  
			
			expertGradingAp.getItems().add(supplierFieldGroupAp);
		}
	}
	
	/**
	 * 创建供应商的表体字段及字段组
	 * 
	 * @param expertGradingAp
	 * @param bidEvaluationId
	 * @param sectionId
	 * @param evalType "TECHNICAL"技术标,"BUSSINESS"商务标
	 */
	public void createSupplierFieldAp(EntryAp expertGradingAp, Long bidEvaluationId, Long sectionId, boolean isOnlineEval, String evalType){
		String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name,score";
		DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId, selectFields);
		for(int i=0; i<bidEvaluationEntryColl.size(); i++){
			DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(i);
			
			String supplierName = bidEvaluationEntry.getString("supplier.name");
			String supplierNumber = bidEvaluationEntry.getString("supplier.number").toLowerCase(); //供应商的编码
			supplierNumber = supplierNumber.replace('.', '_'); //解决“.”不能作为controlId特殊字符的不兼容
			String supplierGroupKey = "supplier_" + supplierNumber;  //供应商的字段组Id
			String supplierIdKey = "supplierid_" + supplierNumber;  //供应商id的字段Key
			String technicalKey = "technical_" + supplierNumber;  //供应商技术标评标的字段Key
			String commercialKey = "commercial_" + supplierNumber;  //供应商商务标评标的字段Key
			//供应商id的表体字段
			EntryFieldAp supplierIdFieldAp = new EntryFieldAp();
			supplierIdFieldAp.setId(supplierIdKey);
			supplierIdFieldAp.setKey(supplierIdKey);
			supplierIdFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameSupplierId()));   //列名称：供应商Id
			supplierIdFieldAp.setLock("new,edit,view,submit,audit");
			supplierIdFieldAp.setVisible("");  //隐藏字段列
			//供应商id的字段
			BigIntField supplierIdField = new BigIntField();
			supplierIdField.setId(supplierIdKey);
			supplierIdField.setKey(supplierIdKey);
			supplierIdFieldAp.setField(supplierIdField);
			//供应商的表体字段组
			EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
			supplierFieldGroupAp.setId(supplierGroupKey);
			supplierFieldGroupAp.setKey(supplierGroupKey);
			supplierFieldGroupAp.setName(new LocaleString(supplierName)); //列名称：供应商名称
			supplierFieldGroupAp.getItems().add(supplierIdFieldAp);
			//判断专家打分的类型 
			if( StringUtils.equals( BidOpenTypeEnum.TECHNICAL.getValue(), evalType )){
				//供应商技术标评标的表体字段
				EntryFieldAp technicalFieldAp = new EntryFieldAp();
				technicalFieldAp.setId(technicalKey);
				technicalFieldAp.setKey(technicalKey);
				technicalFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameTechnical()));   
				technicalFieldAp.setFireUpdEvt(true);  //是否触发插件更新事件
				technicalFieldAp.setLock("new,view,submit,audit");
				technicalFieldAp.setBackColor("#ffffff");  //字段的可编辑时背景颜色
				technicalFieldAp.setWidth(new LocaleString("300px"));  //列宽度
				technicalFieldAp.setTextAlign("center");  //文本对齐方式
				//供应商技术标评标的字段
				DecimalField technicalField = new DecimalField();
				technicalField.setId(technicalKey);
				technicalField.setKey(technicalKey);
				technicalField.setScale(2); //设置精度
				technicalField.setDataScope("[0,100]");  //设置数据范围
				technicalFieldAp.setField(technicalField);
				
				// Keys match the four-argument overload, so getExpertGradingSupplierColumnKeys
				// still lists both score keys even when only one score column is built here.
				supplierFieldGroupAp.getItems().add(technicalFieldAp);  
			}
			if( StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)){
				//供应商商务标评标的表体字段
				EntryFieldAp commercialFieldAp = new EntryFieldAp();
				commercialFieldAp.setId(commercialKey);
				commercialFieldAp.setKey(commercialKey);
				commercialFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameCommercial()));   
				commercialFieldAp.setFireUpdEvt(true);  //是否触发插件更新事件
				commercialFieldAp.setLock("new,view,submit,audit");
				commercialFieldAp.setBackColor("#ffffff");  //字段的可编辑时背景颜色
				commercialFieldAp.setWidth(new LocaleString("300px"));  //列宽度
				commercialFieldAp.setTextAlign("center");  //文本对齐方式
				//供应商商务标评标的字段
				DecimalField commercialField = new DecimalField();
				commercialField.setId(commercialKey);
				commercialField.setKey(commercialKey);
				commercialField.setScale(2); //设置精度
				commercialField.setDataScope("[0,100]");  //设置数据范围
				commercialFieldAp.setField(commercialField);
				
				supplierFieldGroupAp.getItems().add(commercialFieldAp);  
			}
			
			expertGradingAp.getItems().add(supplierFieldGroupAp);
		}
	}
	
	/**
	 * 注册动态属性
	 * @param newMainType
	 * @param bidEvaluationId
	 * @param sectionId
	 */
	public void registDynamicProps(MainEntityType newMainType, Long bidEvaluationId, Long sectionId){
		// Properties go on the entity "expertgrading" of the new main type, and the cast requires
		// that entity to be an entry; each property name must equal a column key created by the
		// layout methods.
		EntryType entryType = (EntryType) newMainType.getAllEntities().get("expertgrading");
		//注册专家ID的属性
		registProfIdProp(entryType);
		//注册专家名称的属性
		registProfNameProp(entryType);
		//注册专业类别的属性
		registMajorTypeProp(entryType);
		//注册是否技术专家的属性
		registIsTechnicalProp(entryType);
		//注册是否商务专家的属性
		registIsCommercialProp(entryType);
		//注册成为供应商动态的属性(供应商ID、供应商技术标评标的属性和供应商商务标评标的属性)
		registSupplierProps(entryType, bidEvaluationId, sectionId);
	}
	
	/**
	 * 注册专家ID的属性
	 * @param entryType
	 */
	protected void registProfIdProp(EntryType entryType){
		//注册专家Id属性
		BigIntProp profIdBigIntProp = new BigIntProp();
		profIdBigIntProp.setName("proficientid");
		profIdBigIntProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameProficientId()));   //名称：专家Id
		profIdBigIntProp.setDbIgnore(true);  //是否不保存到数据库表中
		profIdBigIntProp.setAlias("");
		entryType.registerSimpleProperty(profIdBigIntProp);
	}
	
	/**
	 * 注册专家名称的属性
	 * @param entryType
	 */
	protected void registProfNameProp(EntryType entryType){
		//注册专家名称属性
		TextProp profNameTextProp = new TextProp();
		profNameTextProp.setName("proficientname");
		profNameTextProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameProficientName()));   //名称：专家名称
		profNameTextProp.setDbIgnore(true);  //是否不保存到数据库表中
		profNameTextProp.setAlias("");
		entryType.registerSimpleProperty(profNameTextProp);
	}
	
	/**
	 * 注册专业类别的属性
	 * @param entryType
	 */
	protected void registMajorTypeProp(EntryType entryType){
		//注册专业类别属性
		TextProp majorTypeTextProp = new TextProp();
		majorTypeTextProp.setName("majortypenames");
		majorTypeTextProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameMagorType()));   //名称：专业类别
		majorTypeTextProp.setDbIgnore(true);  //是否不保存到数据库表中
		majorTypeTextProp.setAlias("");
		entryType.registerSimpleProperty(majorTypeTextProp);
	}
	
	/**
	 * 注册是否技术专家的属性
	 * @param entryType
	 */
	protected void registIsTechnicalProp(EntryType entryType){
		//注册是否技术专家属性
		BooleanProp isTechBooleanProp = new BooleanProp();
		isTechBooleanProp.setName("istechnical");
		isTechBooleanProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameIsTechnical()));   //名称：是否技术专家
		isTechBooleanProp.setDbIgnore(true);  //是否不保存到数据库表中
		isTechBooleanProp.setAlias("");
		entryType.registerSimpleProperty(isTechBooleanProp);
	}
	
	/**
	 * 注册是否商务专家的属性
	 * @param entryType
	 */
	protected void registIsCommercialProp(EntryType entryType){
		//注册是否商务专家属性
		BooleanProp isCommBooleanProp = new BooleanProp();
		isCommBooleanProp.setName("iscommercial");
		isCommBooleanProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameIsCommercial()));   //名称：是否商务专家
		isCommBooleanProp.setDbIgnore(true);  //是否不保存到数据库表中
		isCommBooleanProp.setAlias("");
		entryType.registerSimpleProperty(isCommBooleanProp);
	}
	
	/**
	 * 获取标段下不参与评标的供应商id
	 * @param sectionId
	 * @return
	 */
	public Set<String> getOutSupplier(Long sectionId) {
		// Loads every evaluation bill whose bidsection entries include sectionId, with only the
		// fields needed to find the section name, the linked bid opening bill and the evaluation
		// type.
		String selectFields = "id,entitytypeid,bidsection,bidsection.sectionname,bidsection.opensrcsectionid,bidopenid,evaltype";
		QFilter qFilter = new QFilter("bidsection.id", "=",sectionId);
		DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load("bid_bidevaluation", 
				selectFields, new QFilter[]{qFilter});
		Set<String> outSupplierIdSet = new HashSet<String>(); // 无效供应商id，供应商唯一
		String senctionName = "";
		Long bidOpenId  = 0l;
		//获取评标单
		DynamicObject bidEvaluation = bidEvaluations[0];
		DynamicObjectCollection bidsections = bidEvaluation.getDynamicObjectCollection("bidsection");
		bidOpenId = bidEvaluation.getLong("bidopenid");
    	for (DynamicObject bidsection : bidsections) {
    		// Ids are compared as strings, so the Long argument matches whatever type the primary
    		// key has; the section name found here is what locates the same section on the opening
    		// bill.
    		if(StringUtils.equals(sectionId.toString(),bidsection.getPkValue().toString())){
    			senctionName = bidsection.getString("sectionname");
    			break;
    		}
    	}
    	// The part of the entity type id before the first underscore picks the source: a "rebm"
    	// prefix loads from rebm_bidopen, and any other prefix loads from bid_bidopen.
    	String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
    	DynamicObject bidOpenDyn=null;
    	if("rebm".equals(appId)){
    		bidOpenDyn = BusinessDataServiceHelper.loadSingle(bidOpenId,"rebm_bidopen");
    	}else{
    		bidOpenDyn = BusinessDataServiceHelper.loadSingle(bidOpenId,"bid_bidopen");
    	}
    	String evalType = bidEvaluation.getString("evaltype");
    	// Both reasons are loaded through ResManager, so supplier_invalidreason only matches when
    	// it equals this text in the current language.
    	String techEvalResult = ResManager.loadKDString("技术标评标不合格","ExpertGradingUtil_0",
				"scm-bid-formplugin", new Object[0]);
    	String busEvalResult = ResManager.loadKDString("商务标评标不合格","ExpertGradingUtil_1",
				"scm-bid-formplugin", new Object[0]);
    	DynamicObjectCollection bidsection_DOC = bidOpenDyn.getDynamicObjectCollection("bidsection");
    	for (DynamicObject bidsection_DO : bidsection_DOC) {
    		String bidopSection = bidsection_DO.getString("sectionname");
    		//判断包
    		if(!StringUtils.equals(bidopSection, senctionName)){
    			continue;
    		}
    		// 开标供应商分录 
    		DynamicObjectCollection supplierEntry_DOC = bidsection_DO.getDynamicObjectCollection("supplierentry");
    		for (DynamicObject supplierEntry_DO : supplierEntry_DOC) {
    			// 开标供应商为无效标时获取无效供应商
    			boolean isTender = supplierEntry_DO.getBoolean("supplier_istender");//参标
    			boolean openOut = supplierEntry_DO.getBoolean("supplier_isinvalid");// 开标无效
    			boolean evalOut = supplierEntry_DO.getBoolean("evalsupplierinvalid");//评标无效
    			String evalResult = supplierEntry_DO.getString("supplier_invalidreason");//无效原因
    			// Ids are kept as strings so registSupplierProps can compare them with supplier.id
    			// taken from the evaluation entries.
    			String supplierId = supplierEntry_DO.getDynamicObject("supplier").getPkValue().toString();
    			//未参标的供应商不参评
    			if("MULTI".equals(evalType)){
    				if(!isTender ){
    					outSupplierIdSet.add(supplierId);	
    				}
    				//开标无效且评标未判无效的供应商也不参评
					if(evalOut || !openOut){
						continue;
					}
					outSupplierIdSet.add(supplierId);
    			}else	
    			//  供应商必须参标  并且 商务专家不让其参评 需要排除非参评的供应商 
    			if("BUSSINESS".equals(evalType)){
    				if(!isTender ){
    					outSupplierIdSet.add(supplierId);
    					continue;
    				}
    				// 技术标评标不合格  这类专家参的评是 技术标的评标也就是商务专家看不到此供应商
    				boolean evalOutFlag = evalOut && openOut && techEvalResult.equals(evalResult);
    				// 开标无效的供应商也不参与评标
    				boolean openOutFlag = !evalOut && openOut;
    				if(evalOutFlag || openOutFlag){
    					outSupplierIdSet.add(supplierId);	
    				}
			}	//供应商必须参标 并且  技术专家不让其参评 需要排除非参评的供应商 
			else if("TECHNICAL".equals(evalType)){
				if(!isTender ){
					outSupplierIdSet.add(supplierId);
					continue;
				}
				// 商务标评标不合格  这类专家参的评是 商务标的评标也就是技术专家看不到此供应商
				boolean evalOutFlag = evalOut && openOut && busEvalResult.equals(evalResult);
				// 开标无效的供应商不参评
				boolean openOutFlag = !evalOut && openOut;
				if(evalOutFlag || openOutFlag){
					outSupplierIdSet.add(supplierId);	
				}
				}
    	}
    	// The break ends the section loop after the first name-matched section, so later sections
    	// with the same name are ignored.
    	break;
    }
    	// The set is empty when no opening section matches the name or when no supplier meets an
    	// exclusion rule.
    	return outSupplierIdSet;
	}
	
	/**
	 * 注册供应商（供应商ID、供应商技术标评标的属性和供应商商务标评标的属性）
	 * @param entryType
	 * @param bidEvaluationId
	 * @param sectionId
	 */
	protected void registSupplierProps(EntryType entryType, Long bidEvaluationId, Long sectionId){
		String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name,score";
		DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId, selectFields);
		// A null collection registers no supplier properties; the fixed expert properties are
		// already registered by registDynamicProps.
		if(bidEvaluationEntryColl == null) return ;
		
		//获取无效供应商
		Set<String> outSupplier = getOutSupplier(sectionId);
		for(int i=0; i<bidEvaluationEntryColl.size(); i++){
			DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(i);
			// supplier.id is turned into a string so it compares equal to the string ids collected
			// by getOutSupplier.
			String id = bidEvaluationEntry.get("supplier.id").toString();
			boolean contains = outSupplier.contains(id);
			// Excluded suppliers get no properties, although both createSupplierFieldAp overloads
			// and getExpertGradingSupplierColumnKeys still produce their keys.
			if(contains){ //无效供应商不注册显示属性
				continue;
			}
			String supplierNumber = bidEvaluationEntry.getString("supplier.number").toLowerCase(); //供应商的编码
			supplierNumber = supplierNumber.replace('.', '_'); //解决“.”不能作为controlId特殊字符的不兼容
			String supplierIdKey = "supplierid_" + supplierNumber;  //供应商id的字段Key
			String technicalKey = "technical_" + supplierNumber;  //供应商技术标评标的字段Key
			String commercialKey = "commercial_" + supplierNumber;  //供应商商务标评标的字段Key
			//注册供应商Id属性
			BigIntProp supplierIdBigIntProp = new BigIntProp();
			supplierIdBigIntProp.setName(supplierIdKey);
			supplierIdBigIntProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameSupplierId()));   //名称：供应商Id
			supplierIdBigIntProp.setDbIgnore(true);  //是否不保存到数据库表中
			supplierIdBigIntProp.setAlias("");
			entryType.registerSimpleProperty(supplierIdBigIntProp);
			
			//注册供应商技术标评标属性
			DecimalProp technicalDecimalProp = new DecimalProp();
			technicalDecimalProp.setName(technicalKey);
			technicalDecimalProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameTechnical()));   //名称：技术标评标
			technicalDecimalProp.setDbIgnore(true);  //是否不保存到数据库表中
			technicalDecimalProp.setAlias("");
			entryType.registerSimpleProperty(technicalDecimalProp);
			
			//注册供应商商务标评标属性
			DecimalProp commercialDecimalProp = new DecimalProp();
			commercialDecimalProp.setName(commercialKey);
			commercialDecimalProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameCommercial()));   //名称：商务标评标
			commercialDecimalProp.setDbIgnore(true);  //是否不保存到数据库表中
			commercialDecimalProp.setAlias("");
			entryType.registerSimpleProperty(commercialDecimalProp);
		}
	}
	
	/**
	 * 获取专家打分录入表体的所有字段Key
	 * @param sectionId
	 * @return
	 */
	public List<String> getExpertGradingColumnKeys(Long sectionId){
		//获取供应商的字段Key集合
		List<String> columnKeys = getExpertGradingSupplierColumnKeys(sectionId);
		// Supplier keys come first and the five fixed keys are appended after them; the list is
		// built fresh on every call.
		columnKeys.add("proficientid");
		columnKeys.add("proficientname");
		columnKeys.add("majortypenames");
		columnKeys.add("istechnical");
		columnKeys.add("iscommercial");
		
		return columnKeys;
	}
	
	/**
	 * 获取专家打分录入表体的所有供应商的字段Key
	 * @param sectionId
	 * @return
	 */
	public List<String> getExpertGradingSupplierColumnKeys(Long sectionId){
		String selectFields = "id,entryseq,section.id,supplier.id,supplier.number,supplier.name,score";
		DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId, selectFields);
		List<String> supplierColumnKeyList = new ArrayList<String>(10);
		// Each entry adds three keys in the order supplierid, technical, commercial, with no
		// filtering; two suppliers give 6 keys here and 11 from getExpertGradingColumnKeys.
		for(int i=0; i<bidEvaluationEntryColl.size(); i++){
			DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(i);
			
			String supplierNumber = bidEvaluationEntry.getString("supplier.number").toLowerCase(); //供应商的编码
			supplierNumber = supplierNumber.replace('.', '_'); //解决“.”不能作为controlId特殊字符的不兼容
			supplierColumnKeyList.add("supplierid_" + supplierNumber);
			supplierColumnKeyList.add("technical_" + supplierNumber);
			supplierColumnKeyList.add("commercial_" + supplierNumber);
		}
		
		return supplierColumnKeyList;
	}
}
