/*
 * Drives the edit form for bid templates, keeping a rich text editor and the template's CONTENT
 * field in step by copying text between them, since the editor is not bound to the model. On
 * binding it copies a source template if one is passed in, defaults the template type, loads the
 * editor text, fills the optional-column combo and shows or hides toolbar buttons by status and
 * enable flag. Before each operation it checks permissions, blocks changes to enabled templates
 * and copies the editor text into CONTENT. After a successful operation it pushes CONTENT back
 * into the editor and switches buttons. Changing the template type rebuilds the combo and replaces
 * the editor text with a generated head, while picking an optional column appends a placeholder
 * tag.
 */
package kd.scm.bid.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.bill.BidTemplateConstant;
import kd.scm.bid.common.constant.bill.OptionalColumnConstant;
import kd.scm.bid.common.constant.entity.BidTemplateMangeEntity;
import kd.scm.bid.common.constant.entity.BidTemplateTypeEntity;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.DefaultOrgUtil;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

/**
 * 	模板新增界面插件
 *
 */
public class BidTemplateMangeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{
	
	/**
	 * Toolbar item keys passed to setVisible and setEnable; SUBMIT_AUDIT is also compared with
	 * operation keys, and its literal appears inline in several places below.
	 */
	private static final String BAR_SAVEANDNEW="bar_saveandnew";
	private static final String BAR_SAVE="bar_save";
	private static final String BAR_SUBMIT="bar_submit";
	private static final String SUBMIT_AUDIT = "submitaudit";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit orgEdit = (BasedataEdit)this.getView().getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Runs before the type check below, so a copied template's type is already set and the
		// default type logic is skipped for copies.
		copyData();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Type id supplied by the caller; it is used only when the model has no type yet.
		String type = (String)parameter.getCustomParam("type");
		IDataModel model = this.getModel();
		String enable = model.getValue("enable").toString();
		if(model.getValue(BidTemplateMangeEntity.TYPE)==null){
			if(StringUtils.isEmpty(type)){
				// An empty filter array puts no condition on the query, so loadSingle returns
				// whichever template type record the query yields first. When none is found, type
				// stays as passed in and is written unchanged.
				QFilter [] qFilters = {};
				DynamicObject templateType = BusinessDataServiceHelper.loadSingle(
						FormTypeConstants.getFormConstant("templatetype", this.getClass()),
						"id",
						qFilters);
				if(templateType == null || templateType.get("id") == null){
				}else{
					type = templateType.getString("id");
				}
			}
			model.setValue(BidTemplateMangeEntity.TYPE, type);
		}
		
		
		OperationStatus operationStatus = parameter.getStatus();
		// Existing records need their stored CONTENT pushed into the editor by hand because the
		// editor is not bound to the field. An enabled record (enable "1") also loses
		// save-and-new.
		if(!OperationStatus.ADDNEW.equals(operationStatus)){
			String text = model.getValue(BidTemplateMangeEntity.CONTENT).toString();
			RichTextEditor editor = (RichTextEditor)this.getView().getControl(BidTemplateMangeEntity.RICHEDITOR);
			editor.setText(text);
			if("1".equals(enable)){
				getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVEANDNEW});
			}
		}
		
		// Fills the optional-column combo from the type's model type, whether the type came from
		// the record, a copy, the caller or the default lookup.
		if(model.getValue(BidTemplateMangeEntity.TYPE)!=null){
			changeOptionalColumn((DynamicObject)model.getValue(BidTemplateMangeEntity.TYPE));
		}
		
		this.setButtonVisible(dataEntity);
		
	}

	/**
	 * 根据表单状态设置按钮的显示隐藏
	 * @param dataEntity
	 */
	protected void setButtonVisible(DynamicObject dataEntity) {
		// Each status check is independent and only hides or disables, so a status matching none
		// of the BillStatusEnum values leaves the buttons as the form defines them. For example,
		// SUBMIT hides save and submit-and-audit, while AUDITING hides save and submit and also
		// puts the view into VIEW status so fields become read-only.
		String status = dataEntity.getString("status");
		//已提交，隐藏保存和提交并审核按钮
		if(BillStatusEnum.SUBMIT.getVal().equals(status)){
			this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE,"submitaudit"});
			this.getView().setEnable(Boolean.FALSE,  new String[]{"submitaudit"});
		}
		//已审核或者审核中，隐藏保存和提交按钮
		if(BillStatusEnum.AUDITED.getVal().equals(status) ||BillStatusEnum.AUDITING.getVal().equals(status)){
			this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE,BAR_SUBMIT});
		}
		
		if(BillStatusEnum.AUDITING.getVal().equals(status)){
			this.getView().setStatus(OperationStatus.VIEW);
		}
		
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model=this.getModel();
		// A null or zero id means the record has not been saved yet. Saved, enabled templates are
		// switched to bill VIEW status with save and save-and-new hidden, overriding what
		// beforeBindData showed.
		Long id = (Long)model.getValue("id");
		if(id!=null&&id!=0){
			String isEnable=(String)model.getValue("enable");
			if(StringUtils.equals(isEnable,"1")){
				((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
				getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVEANDNEW});
				getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE});
			} 
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model=this.getModel();
		// A default org is looked up only when the new record has none, from the service app id,
		// the fixed "02" argument and the template form id.
		DynamicObject org = model.getDataEntity(true).getDynamicObject("org");
		if (org == null) {
			String appId =this.getView().getFormShowParameter().getServiceAppId();
			String formId = FormTypeConstants.getFormConstant("templatemanage",this.getClass());
			DefaultOrgReg defaultOrgReg=new DefaultOrgReg(appId,"02",formId);
			Long orgId = DefaultOrgUtil.getEditUIDefaultOrg(defaultOrgReg);
			model.setValue("org", orgId);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate=(FormOperate)args.getSource();
		String operateKey=operate.getOperateKey();
		IDataModel model=this.getModel();
		// Permission is checked first; any non-blank message cancels the operation with a confirm
		// box, and none of the later checks run.
		String tipMsg=checkPermisstion(operateKey);
		
		if(!StringUtils.isBlank(tipMsg)){
			this.getView().showConfirm(tipMsg, MessageBoxOptions.OK);
			args.setCancel(true);
			return;
		}
		
		FormShowParameter parameter = this.getView().getFormShowParameter();
		OperationStatus operationStatus = parameter.getStatus();
		// For records not opened as new, every operation except close is cancelled while the
		// template is enabled. There is no return here, so the checks below still run after the
		// cancel.
		if (!OperationStatus.ADDNEW.equals(operationStatus) && !"close".equals(operateKey)) {
			String enable=model.getValue("enable").toString();
			if(enable.equals("1")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("该数据已启用，不允许修改。", "BidTemplateMangeEdit_0", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
		
		// 保存时校验
		if(StringUtils.equals(operateKey, "save")
				|| "submit".equals(operateKey)
				|| "submitaudit".equals(operateKey)) {
			// Save, submit and submit-and-audit need a template type; without one the operation is
			// cancelled and nothing else runs.
			DynamicObject type = (DynamicObject) model.getValue(BidTemplateMangeEntity.TYPE);
			if (type == null) {
				args.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择模板类型。", "BidTemplateMangeEdit_1", "scm-bid-formplugin", new Object[0]));
				return;
			}
			// Copies the editor's current text into CONTENT so the operation persists what the
			// user typed. Tags added by insertTagInEditor reach the model only through this step.
			model.setValue(BidTemplateMangeEntity.CONTENT, ((RichTextEditor)this.getView().getControl("richtexteditorap")).getText());
		}
		
		// 提交并审核时，校验是否启用审批流
		if(StringUtils.equals(operateKey, SUBMIT_AUDIT)) {
			String formId = FormTypeConstants.getFormConstant("templatemanage", this.getClass());
			// Submit-and-audit is refused when the form has an enabled workflow process, and also
			// when the record is already audited and enabled.
			boolean flag = ReWfUtil.hasEableProcess(formId);
			if(flag) {
				this.getView().showConfirm(ResManager.loadKDString("已经启动审批流，无法操作提交并审核",
						"BidTemplateMangeEdit_2", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
				args.setCancel(true);
				return;
			}
			
			String status = (String)model.getValue("status");
			String enable = (String)model.getValue("enable");
			if (BillStatusEnum.AUDITED.getVal().equals(status) && "1".equals(enable)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只有暂存的数据才允许点击提交并审核。", "BidTemplateMangeEdit_15", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		
	}
	
	/**
	 * Maps each of seven operation keys to a permission item and checks it against the record's
	 * org, the service app and the template entity. It returns a localized message on failure, and
	 * an empty string when allowed or when the key is not one of the seven. With no org the check
	 * uses org id 0; for example, "delete" calls checkPermission("QXX0004", 0, appId, entityName).
	 */
	public String checkPermisstion(String opkey) {
		// 操作权限校验
		String appId = this.getView().getFormShowParameter().getServiceAppId();
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		Long orgId = org == null ? Long.valueOf(0L) : (Long) org.getPkValue();
		String entityName = FormTypeConstants.getFormConstant("templatemanage", this.getClass());
		if ("save".equals(opkey)) {
			boolean haspermission = PermissionUtils.checkPermission("QXX0196", orgId, appId,entityName);
			if (!haspermission) {
				return ResManager.loadKDString("该用户没有保存的权限，请联系管理员！","BidTemplateMangeEdit_14", "scm-bid-formplugin", new Object[0]);
			} 
		}
		if ("submit".equals(opkey)) {
			boolean haspermission = PermissionUtils.checkPermission("QXX0009", orgId, appId,entityName);
			if (!haspermission) {
				return ResManager.loadKDString("该用户没有提交的权限，请联系管理员！","BidTemplateMangeEdit_3", "scm-bid-formplugin", new Object[0]);
			} 
		}
		if ("unsubmit".equals(opkey)) {
			boolean haspermission = PermissionUtils.checkPermission("QXX0010", orgId, appId,entityName);
			if (!haspermission) {
				return ResManager.loadKDString("该用户没有撤销的权限，请联系管理员！","BidTemplateMangeEdit_4", "scm-bid-formplugin", new Object[0]);
			} 
		}
		
		if ("delete".equals(opkey)) {
			boolean haspermission = PermissionUtils.checkPermission("QXX0004", orgId, appId,entityName);
			if (!haspermission) {
				return ResManager.loadKDString("该用户没有删除的权限，请联系管理员！","BidTemplateMangeEdit_5", "scm-bid-formplugin", new Object[0]);
			} 
		}
		if ("audit".equals(opkey)) {
			boolean haspermission = PermissionUtils.checkPermission("QXX0006", orgId, appId,entityName);
			if (!haspermission) {
				return ResManager.loadKDString("该用户没有审核的权限，请联系管理员！","BidTemplateMangeEdit_6", "scm-bid-formplugin", new Object[0]);
			} 
		}
		if ("unaudit".equals(opkey)) {
			boolean haspermission = PermissionUtils.checkPermission("QXX0007", orgId, appId,entityName);
			if (!haspermission) {
				return ResManager.loadKDString("该用户没有反审核的权限，请联系管理员！","BidTemplateMangeEdit_7", "scm-bid-formplugin", new Object[0]);
			} 
		}
		if ("submitaudit".equals(opkey)) {
			boolean haspermission = PermissionUtils.checkPermission("SubmitAudit", orgId, appId,entityName);
			if (!haspermission) {
				return ResManager.loadKDString("该用户没有提交并审核的权限，请联系管理员！","BidTemplateMangeEdit_8", "scm-bid-formplugin", new Object[0]);
			} 
		}
		return "";
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult opResult = args.getOperationResult();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		OperationStatus operationStatus = parameter.getStatus();
		// 操作成功才做单据状态赋值
		if (opResult != null && (!opResult.isSuccess())) {
			return;
		}
		
		// Re-pushes CONTENT into the editor after every successful operation; for save and submit
		// it holds the text that beforeDoOperation copied from the editor.
		this.holdRichContent();
		
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		
		// Button toggles per operation: save shows save and submit but hides save-and-new; submit
		// and audit hide save and lock submit-and-audit and the editor; unsubmit and unaudit
		// restore save, submit and the editor.
		if(StringUtils.equals(operateKey, "save")) {
			this.getView().setVisible(Boolean.FALSE, BAR_SAVEANDNEW);
			this.getView().setVisible(Boolean.TRUE, BAR_SAVE,BAR_SUBMIT);
		}
		
		if(StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "audit")) {
			this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
			this.getView().setEnable(Boolean.FALSE, SUBMIT_AUDIT,BidTemplateMangeEntity.RICHEDITOR);
		}
		
		if(StringUtils.equals(operateKey, "unsubmit") || StringUtils.equals(operateKey,"unaudit")) {
			this.getView().setVisible(Boolean.TRUE, BAR_SAVE,BAR_SUBMIT);
			this.getView().setEnable(Boolean.TRUE,BidTemplateMangeEntity.RICHEDITOR);
		}
		
		// 提交并审核后，隐藏保存和提交按钮，显示审核按钮
		if(StringUtils.equals(operateKey, SUBMIT_AUDIT)) {
			this.getView().setVisible(Boolean.FALSE, BAR_SAVE,BAR_SUBMIT);
			this.getView().setVisible(Boolean.TRUE, "bar_audit");
			this.getView().setEnable(Boolean.FALSE,BidTemplateMangeEntity.RICHEDITOR);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("提交并审核成功。", "BidTemplateMangeEdit_9", "scm-bid-formplugin", new Object[0]));
		}
		
	}
	
	
	/**
	 *  控件富文本还原 
	 */
	public void holdRichContent() {
		RichTextEditor editor = (RichTextEditor)this.getView().getControl(BidTemplateMangeEntity.RICHEDITOR);
		String text = (String) this.getModel().getValue(BidTemplateMangeEntity.CONTENT);
		editor.setText(text);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// On a type change the new type is read from the first change row. A cleared type returns
		// at once, leaving the combo, editor and CONTENT as they were.
		String fieldKey = e.getProperty().getName();
		if(StringUtils.equals(fieldKey, BidTemplateMangeEntity.TYPE)){
			ChangeData[] changeData = e.getChangeSet();
			DynamicObject templateType = changeData[0].getDataEntity().getDynamicObject(BidTemplateMangeEntity.TYPE);
			if(templateType == null){
				return;
			}
			//模板类型值发生改变时，变更可选列
			changeOptionalColumn(templateType);
			//根据模板类型变更富文本内容头部信息
			setHead(templateType.getString("modeltype"));
			//更新表单content字段值
			this.getModel().setValue(BidTemplateMangeEntity.CONTENT, ((RichTextEditor)this.getView().getControl("richtexteditorap")).getText());
		}else if(StringUtils.equals(fieldKey, BidTemplateMangeEntity.OPTIONALCOLUMN)){
			insertTagInEditor();
		}
	}

	/**
	 * 选择不同的模板类型将会改变可选列中的项目
	 * @param templateType
	 */
	public void changeOptionalColumn(DynamicObject templateType) {
		
		// Builds combo items from every map in the model type's column lists, using each entry's
		// value as both caption and item value; map keys are ignored. Entries equal to the
		// DESIGNDATE value are skipped. The new list replaces the old one, so with one map of two
		// entries, one of them DESIGNDATE, the combo ends up with a single item.
		ComboEdit comboEdit = (ComboEdit)this.getView().getControl(BidTemplateMangeEntity.OPTIONALCOLUMN);
		List<ComboItem> modelItems = new ArrayList<>();
		String modelType = templateType.getString(BidTemplateTypeEntity.MODELTYPE);
		OptionalColumnConstant aColumnConstant=new OptionalColumnConstant(modelType);
		List<Map<String, String>> columns = aColumnConstant.getColumns();
		for(int i = 0 ;i<columns.size();i++) {
			Map<String,String> map =columns.get(i);
			for(Map.Entry<String, String> entry : map.entrySet()){
				if(entry.getValue().equals(BidProjectEnum.DESIGNDATE.getValue())) {
					continue;
				}
				modelItems.add(new ComboItem(new LocaleString(entry.getValue()), entry.getValue()));
			}
		}
		comboEdit.setComboItems(modelItems);
	}

	/**
	 * 获取用户选中的字段并拼接成占位符
	 */
	public void insertTagInEditor() {
		
		IDataModel model = this.getModel();
		// An empty selection, such as a cleared combo, adds nothing.
		String label = model.getValue(BidTemplateMangeEntity.OPTIONALCOLUMN).toString();
		if(label.equals("")) {
			return;
		}
		
		String value= "";
		
		DynamicObject modelType = (DynamicObject) model.getValue(BidTemplateMangeEntity.TYPE);
		OptionalColumnConstant aColumnConstant=new OptionalColumnConstant(modelType.getString(BidTemplateTypeEntity.MODELTYPE));
		List<Map<String, String>> columns = aColumnConstant.getColumns();
		// value ends up equal to label when any column entry matches it, or stays "" otherwise;
		// the last match wins, although every match holds the same string.
		for(int i = 0 ;i<columns.size();i++) {
			Map<String,String> map =columns.get(i);
			for(Map.Entry<String, String> entry : map.entrySet()) {
				if (entry.getValue().equals(label)) {
					value = entry.getValue();
				}
			}
		}
		
		RichTextEditor editor = (RichTextEditor)this.getView().getControl(BidTemplateMangeEntity.RICHEDITOR);
		String pString = TemplateManageHelper.getProjectTag(label, TemplateManageHelper.getSpecialValue(value));
		// The tag is appended to the existing editor text, or becomes the whole text when the
		// editor has none. CONTENT is not updated here.
		String text = editor.getText() == null ? pString : editor.getText()+pString;
		editor.setText(text);
	}
	
	/**
	 * 设置富文本框抬头
	 * 
	 * @param type
	 *            模板类型
	 */
	public void setHead(String type) {

		// Builds an HTML fragment for the given model type and replaces the whole editor text with
		// it. An unrecognised type yields an empty string, which clears the editor.
		StringBuilder result = new StringBuilder();
		RichTextEditor editor = (RichTextEditor) this.getView().getControl(BidTemplateMangeEntity.RICHEDITOR);
		BidTemplateConstant bidTemplateConstant = new BidTemplateConstant();
		// The project name placeholder is formatted once and inserted through %s into the
		// localized sentences of the query, negotiate, invitation, notification and thanks-letter
		// heads.
		String projectName = TemplateManageHelper.getSpecialValue(bidTemplateConstant.getProjectName());
		if ("bidproject".equals(type)) {
			String[] bidProjectLabels = bidTemplateConstant.getBidProjectLabels();
			String[] bidprojectValues = bidTemplateConstant.getBidProjectValues();
			// Label and value arrays are indexed in parallel, and the loop bound comes from the
			// labels, so each values array must be at least as long as its labels array. The same
			// holds for every loop below.
			for(int i=0; i<bidProjectLabels.length; i++) {
				String specialValue = TemplateManageHelper.getSpecialValue(bidprojectValues[i]);
				result.append(TemplateManageHelper.getProjectTag(bidProjectLabels[i], specialValue));
			}
			
		} else if (BidTemplateConstant.QUERY.equals(type)) {
			
			// Query, negotiate and invitation build a supplier-addressed head, then one tag per
			// label and value pair, then a closing "</p>"; no other type appends it.
			result.append(TemplateManageHelper.buildInsertInvitationHead(bidTemplateConstant.getQuerySupplierName(), String.format(ResManager.loadKDString("我司拟对%s进行招标发起质疑，详情请查阅澄清信息。", "BidTemplateMangeEdit_10", "scm-bid-formplugin", new Object[0]), projectName)));
			
			String[] bidQueryLabels = bidTemplateConstant.getBidQueryLabels(); 
			String[] bidQueryValues = bidTemplateConstant.getQueryValues();
			for(int i=0; i<bidQueryLabels.length; i++) {
				result.append(TemplateManageHelper.getProjectTag(bidQueryLabels[i], TemplateManageHelper.getSpecialValue(bidQueryValues[i])));
			}
			result.append("</p>");
			
		} else if ("negotiate".equals(type)) {
			
			result.append(TemplateManageHelper.buildInsertInvitationHead(bidTemplateConstant.getNegotiateSupplierName(), String.format(ResManager.loadKDString("我司拟对%s进行招标发起商务谈判，详情请查阅谈判信息。", "BidTemplateMangeEdit_16", "scm-bid-formplugin", new Object[0]), projectName)));
			
			String[] bidNegotiateLabels = bidTemplateConstant.getBidNegotiateLabels(); 
			String[] bidNegotiateValues = bidTemplateConstant.getBidNegotiateValues();
			for(int i=0; i<bidNegotiateLabels.length; i++) {
				result.append(TemplateManageHelper.getProjectTag(bidNegotiateLabels[i], TemplateManageHelper.getSpecialValue(bidNegotiateValues[i])));
			}
			result.append("</p>");
			
		}else if ("invitation".equals(type)) {
			
			result.append(TemplateManageHelper.buildInsertInvitationHead(bidTemplateConstant.getInviationSupplierName(), String.format(ResManager.loadKDString("我司拟对%s进行招标，诚邀各单位进行投标，招标信息详情如下:", "BidTemplateMangeEdit_11", "scm-bid-formplugin", new Object[0]), projectName)));
			
			String[] bidInvitationLabels = bidTemplateConstant.getBidInvitationLabels(); 
			String[] bidinvitationValues = bidTemplateConstant.getInvitationValues();
			for(int i=0; i<bidInvitationLabels.length; i++) {
				result.append(TemplateManageHelper.getProjectTag(bidInvitationLabels[i], TemplateManageHelper.getSpecialValue(bidinvitationValues[i])));
			}
			result.append("</p>");
			
		} else if ("decision".equals(type)) {
			
			String[] bidWinningLabels = bidTemplateConstant.getBidWinningLabels();
			String[] bidWinningValues = bidTemplateConstant.getBidWinningValues();
			for(int i=0; i<bidWinningLabels.length; i++) {
				result.append(TemplateManageHelper.getProjectTag(bidWinningLabels[i], TemplateManageHelper.getSpecialValue(bidWinningValues[i])));
			}
			
		} else if ("bidnotification".equals(type)) {
			// Notification and thanks letter use buildInsertHead and add no field tags.
			result.append(TemplateManageHelper.buildInsertHead(bidTemplateConstant.getSupplierName(),
					String.format(ResManager.loadKDString("恭喜！你参与的%s已经中标，详情请查阅附件，期待与您的合作。", "BidTemplateMangeEdit_12", "scm-bid-formplugin", new Object[0]), projectName)));
		} else if ("thanksletter".equals(type)) {
			result.append(TemplateManageHelper.buildInsertHead(bidTemplateConstant.getSupplierName(), String
					.format(ResManager.loadKDString("很遗憾！您参与的%s采购招标并未中标，感谢您对我们公司的大力支持，请继续关注我们的其他招标内容。", "BidTemplateMangeEdit_13", "scm-bid-formplugin", new Object[0]), projectName)));
		} else if ("bidassinvite".equals(type)) {
			
			String[] bidAssInviteLabels = bidTemplateConstant.getBidAssInviteLabels(); 
			String[] bidAssInviteValues = bidTemplateConstant.getBidAssInviteValues();
			for(int i=0; i<bidAssInviteLabels.length; i++) {
				result.append(TemplateManageHelper.getProjectTag(bidAssInviteLabels[i], TemplateManageHelper.getSpecialValue(bidAssInviteValues[i])));
			}
			
		}
		
		editor.setText(result.toString());
	}
	
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		// Only the org field is filtered. A null permission list leaves the F7 list unfiltered;
		// otherwise the list is limited to ids in that list.
		String fieldKey = arg.getProperty().getName();
		if (StringUtils.equals(fieldKey, BidTemplateMangeEntity.ORG)) {
			List<Long> pos = getHasPermOrgs();
			if (pos == null) {
				return;
			}
			QFilter qFilter = new QFilter("id", "in", pos);
			ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
			return;
		}
	}
	
	/**
	 * 获取当前用户授权组织
	 */
	public List<Long> getHasPermOrgs() {
		// Parses the request user id as a long and asks the permission service for the orgs where
		// that user holds the given permission item on this form's entity.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, this.getView().getEntityId(),
				"47156aff000000ac");
		return hasPermOrgs;
	}
	
	/**
	 *  模板复制，向模型中填充数据
	 */
	public void copyData() {
		
		IDataModel model = this.getModel();
		// Acts only when the caller passes sourceTemplateId. It loads that template and copies
		// just name, content, type and org into the model, so every other field keeps the new
		// record's values. It then fills the editor and the combo the same way beforeBindData does
		// for stored records.
		Object sid = this.getView().getFormShowParameter().getCustomParam("sourceTemplateId");
		if( sid!= null) {
			DynamicObject template =  BusinessDataServiceHelper.loadSingle(
					Long.parseLong(sid.toString()), FormTypeConstants.getFormConstant("templatemanage", this.getClass()));
			model.setValue(BidTemplateMangeEntity.NAME, template.getString(BidTemplateMangeEntity.NAME));
			model.setValue(BidTemplateMangeEntity.CONTENT, template.getString(BidTemplateMangeEntity.CONTENT));
			model.setValue(BidTemplateMangeEntity.TYPE, template.getDynamicObject(BidTemplateMangeEntity.TYPE).getPkValue());
			model.setValue(BidTemplateMangeEntity.ORG, template.getDynamicObject(BidTemplateMangeEntity.ORG).getPkValue());
			
			RichTextEditor editor = (RichTextEditor)this.getView().getControl(BidTemplateMangeEntity.RICHEDITOR);
			editor.setText(template.getString(BidTemplateMangeEntity.CONTENT));
			
			changeOptionalColumn(template.getDynamicObject(BidTemplateMangeEntity.TYPE));
			
		}
		
	}
	
	
	
}
