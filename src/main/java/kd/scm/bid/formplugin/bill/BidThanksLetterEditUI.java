/*
 * Runs the edit form of a bid thanks letter, which holds one rich-text body and one attachment
 * panel for each supplier. The supplier list comes from
 * DynamicTabHelper.listUnRecommendedSuppliers for one decision section. That section and its
 * decision come from the sectionId and bidDecisionId custom params or, when both are absent, from
 * the saved letter's decisionsectionid and the project's decision bill. The same list drives the
 * tab metadata, the non-persisted text properties, the control instances and the upload listeners,
 * all keyed by the "rich" or "atta" prefix plus the supplier id. Choosing a template fills the
 * supplierentry rows and the editors. Save, submit and send copy editor text back into those rows,
 * and send also flags the decision, updates tender records and notifies suppliers.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.RichTextEditorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.DecisionEnum;
import kd.scm.bid.common.enums.TemplateModelTypeEnum;
import kd.scm.bid.common.enums.ThanksLetterEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.AttachmentHelper;
import kd.scm.bid.formplugin.bill.helper.DynamicTabHelper;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;
import kd.scm.bid.formplugin.bill.util.MyTenderUtils;
import kd.scm.bid.formplugin.bill.util.NoticeMessageUtil;
import kd.scm.bid.formplugin.bill.util.SendDecisionResultUtil;

/**
 * Module			:采购云-招标管理-招标单据
 * BidThanksLetter 感谢信插件类
 */
public class BidThanksLetterEditUI extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener{
	//依赖的服务
	protected IBidProjectService projectService= new BidProjectServiceImpl();
	/**
	 * Service objects are created per plugin instance: the decision service loads the decision for
	 * new letters and during operations, the project service the full project, and the
	 * announcement service the announcement used for template placeholders.
	 */
	protected IBidDecisionService bidDecisionService= new BidDecisionServiceImpl();	
	protected IBidAnnocumentService bidAnnocumentService=new BidAnnocumentServiceImpl();
	protected IMyTenderService myTenderService = new MyTenderServiceImpl();
	
	
	/**
	 * Key prefixes joined with a supplier id name the per-supplier controls and properties; for
	 * supplier id 1001 the editor and its property are "rich1001" and the panel is "atta1001".
	 * onGetControl matches on these prefixes, so any control key starting with them is built
	 * there.
	 */
	private static String ATTACHE_TAG="atta";
	private static String RICHTEXT_TAG="rich";
	
	
	/**
	 * Operation keys; the same strings name the toolbar items whose visibility afterBindData and
	 * afterDoOperation switch.
	 */
	private static String SEND_BUTTON="send";
	
	private static String PREVIEW_BUTTON="preview";
	
	/**
	 * 添加动态控件
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e){
		// Reads the show parameter from the event source. A new letter arrives with sectionId and
		// bidDecisionId; a saved letter opened without them falls back to its stored record.
		super.loadCustomControlMetas(e);
		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
		Object sectionId = formShowParameter.getCustomParam("sectionId");
		Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
		DynamicObject bidDecision = null;
		// 判断是否为查看期状态
		if (sectionId == null && bidDecisionId == null) {
			// Both params missing means an existing letter: its decisionsectionid and bidproject
			// are read by primary key, then the project's decision bill whose billstatus is not
			// "XX" is loaded.
			Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
			DynamicObject winnotice = QueryServiceHelper.queryOne(
					FormTypeConstants.getFormConstant("thanksletter", this.getClass()),
					"bidproject,decisionsectionid", new QFilter[] { new QFilter("id", "=", pkId) });
			sectionId = winnotice.getLong("decisionsectionid");
			long bidproject = winnotice.getLong("bidproject");
			DynamicObject decision = QueryServiceHelper.queryOne(
					FormTypeConstants.getFormConstant("decision", this.getClass()), "id",
					new QFilter[] { new QFilter("bidproject", "=", bidproject), new QFilter("billstatus", "!=", "XX") });
			bidDecision = BusinessDataServiceHelper.loadSingle(decision.getLong("id"),
					FormTypeConstants.getFormConstant("decision", this.getClass()));
		} else {
			// Reached whenever at least one param is set, so a caller passing sectionId must also
			// pass bidDecisionId as a Long for this cast.
			bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId,
					FormTypeConstants.getFormConstant("decision", this.getClass()));
		}
        //添加页签控件
		List<DynamicObject> listSuppliers=null;
			listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId,bidDecision);
		// With no suppliers, no page items are added to the suppliertab container.
		if(listSuppliers==null||listSuppliers.size()==0){
			return;
		}
		// The map carries only the id suppliertab and the generated page list, so the pages end up
		// inside that existing container.
		Map<String,Object> mapHead= getMapHead(listSuppliers);
		e.getItems().add(mapHead);
	}

	/**
	 * Only the items list of the generated TabAp is kept; the container id suppliertab is also the
	 * key afterDoOperation uses to read the selected page.
	 */
	private Map<String,Object> getMapHead(List<DynamicObject> listSuppliers){
		TabAp tab=createDynamicTabAp(listSuppliers);
		Map<String,Object> mapHead=new HashMap<String,Object>();
		mapHead.put("id", "suppliertab");
		mapHead.put("items", (List)tab.createControl().get("items"));
		return mapHead;
	}
	
	/**
	 * One page per supplier in list order, so the first page belongs to listSuppliers.get(0),
	 * which is also the supplier the preview falls back to.
	 */
	private TabAp createDynamicTabAp(List<DynamicObject> listSuppliers){
		TabAp tab=new TabAp();
		for (int i = 0; i < listSuppliers.size(); i++) {
			DynamicObject supplier=listSuppliers.get(i);
			tab.setKey("suppliertab"+i);
			TabPageAp tpa=createTabPageAp(supplier);
			tab.getItems().add(tpa);			
		}
		return tab;
	}
	
	/**
	 * Page key and id are the raw supplier id, so Tab.getCurrentTab in the preview branch returns
	 * a supplier id. Each page holds an editor and a collapsible attachment panel, both locked in
	 * view status.
	 */
	private TabPageAp createTabPageAp(DynamicObject supplier){
		String supplierId = supplier.getString("id");
		String supplierName = supplier.getString("name");
		TabPageAp tpa=new TabPageAp();
		tpa.setKey(supplierId);
		tpa.setId(supplierId);
		tpa.setName(new LocaleString(supplierName));
		
		RichTextEditorAp richTextAp=new RichTextEditorAp();
		String richKey=RICHTEXT_TAG+supplierId;
		richTextAp.setId(richKey);
		richTextAp.setKey(richKey);
		richTextAp.setName(new LocaleString(supplierName));
		richTextAp.setLock("view");
		richTextAp.setHeight(new LocaleString("400px"));
		tpa.getItems().add(richTextAp);
		
		AttachmentPanelAp attaAp=new AttachmentPanelAp();
		String attaKey=ATTACHE_TAG+supplierId;
		attaAp.setId(attaKey);
		attaAp.setKey(attaKey);
		attaAp.setLock("view");
		attaAp.setCollapsible(true);
		attaAp.setName(new LocaleString(ResManager.loadKDString("专属附件", "BidThanksLetterEditUI_0", "scm-bid-formplugin", new Object[0])));
		// A 20px top margin separates the panel from the editor above it.
		Style style=new Style();
		Margin margin=new Margin();
		margin.setTop("20px");
		style.setMargin(margin);
		attaAp.setStyle(style);
		// Hover tooltip with an icon, shown on the attachment panel.
		Tips ctlTips=new Tips();
		ctlTips.setContent(new LocaleString(ResManager.loadKDString("发布后只有所属供应商可见", "BidThanksLetterEditUI_1", "scm-bid-formplugin", new Object[0])));
		ctlTips.setTriggerType("hover");
		ctlTips.setType("text");
		ctlTips.setShowIcon(true);
		attaAp.setCtlTips(ctlTips);
		tpa.getItems().add(attaAp);
		return tpa;
	}
	
	/**
	 * Clones the original entity type so that the added properties live only in this form's copy.
	 * Section and decision are resolved as in loadCustomControlMetas, so the same supplier list is
	 * produced and every generated editor key has a property of the same name.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			// A clone failure is rethrown as a KDException under the error code
			// BidThanksLetterEdit.
			throw new KDException(exp, new ErrorCode("BidThanksLetterEdit", exp.getMessage()));
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object sectionId = formShowParameter.getCustomParam("sectionId");
		Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
		DynamicObject bidDecision = null;
		if (sectionId == null && bidDecisionId == null) {
			Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
			DynamicObject winnotice = QueryServiceHelper.queryOne(
					FormTypeConstants.getFormConstant("thanksletter", this.getClass()),
					"bidproject,decisionsectionid", new QFilter[] { new QFilter("id", "=", pkId) });
			sectionId = winnotice.getLong("decisionsectionid");
			long bidproject = winnotice.getLong("bidproject");
			DynamicObject decision = QueryServiceHelper.queryOne(
					FormTypeConstants.getFormConstant("decision", this.getClass()), "id",
					new QFilter[] { new QFilter("bidproject", "=", bidproject), new QFilter("billstatus", "!=", "XX") });
			bidDecision = BusinessDataServiceHelper.loadSingle(decision.getLong("id"),
					FormTypeConstants.getFormConstant("decision", this.getClass()));
		} else {
			bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId,
					FormTypeConstants.getFormConstant("decision", this.getClass()));
		}
		List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId,bidDecision);
		registDynamicProps(newMainType,listSuppliers);
		e.setNewEntityType(newMainType);
	}
	
	/**
	 * setDbIgnore(true) keeps these properties out of the database. The stored text lives in
	 * supplierentry.content, which is why save, submit and send copy editor text there.
	 */
	private void registDynamicProps(MainEntityType newMainType,List<DynamicObject> listSuppliers){
		for (int i = 0; i < listSuppliers.size(); i++) {
			String supplierId = listSuppliers.get(i).getString("id");
			String supplierName = listSuppliers.get(i).getString("name");
			
			TextProp richTextProp = new TextProp();
			richTextProp.setName(RICHTEXT_TAG+supplierId);
			richTextProp.setDisplayName(new LocaleString(supplierName));
			richTextProp.setDbIgnore(true);
			richTextProp.setAlias(supplierName);
			newMainType.registerSimpleProperty(richTextProp);
		}
	}
	
	/**
	 * Builds the control object when the view asks for a key that starts with a prefix, since
	 * these keys are generated at runtime. The fixed panel key attachmentpanelap also starts with
	 * "atta" and is built here as well; other keys keep the default lookup.
	 */
	public void onGetControl(OnGetControlArgs e) {
		if (e.getKey().startsWith(RICHTEXT_TAG)) {
			RichTextEditor rechText = new RichTextEditor();
			String richKey=e.getKey();
            rechText.setKey(richKey);
            rechText.setView(this.getView());
            e.setControl(rechText);
        }else if(e.getKey().startsWith(ATTACHE_TAG)){
        	AttachmentPanel  panel = new AttachmentPanel();
        	String key=e.getKey();
        	panel.setKey(key);
        	// Generated panels open expanded.
        	panel.setDefaultCollapse(false);
        	panel.setView(this.getView());
        	 e.setControl(panel);
        }
	
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		// For a saved letter, the stored supplierentry text is pushed into each editor before
		// binding; a new letter has no pk and skips this.
		Object letterId=getLetterPkId(this.getView().getFormShowParameter());
		if(letterId!=null){
			DynamicObject bidThanksLetter=getThanksLetterById(letterId);
			setSupplierEntry(bidThanksLetter);
		}
		// sectionname is filled only when the sectionName param is given, while entitytypeid is
		// set to the thanks letter form id on every bind.
		Object sectionName=this.getView().getFormShowParameter().getCustomParam("sectionName");
		if(sectionName!=null){
			this.getModel().setValue("sectionname",sectionName);
		}
		this.getModel().setValue("entitytypeid", FormTypeConstants.getFormConstant("thanksletter", this.getClass()));
	}
	
	/**
	 * Loads the complete letter, including its supplierentry rows, using the thanks letter entity
	 * metadata.
	 */
	private DynamicObject getThanksLetterById(Object thanksLetterId){
		DynamicObject bidThanksLetter=BusinessDataServiceHelper.loadSingle(thanksLetterId, 
				EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("thanksletter", this.getClass())));
		return bidThanksLetter;
	}
	
	/**
	 * Rows reach their controls only through the supplier id, so each entry's supplier must be one
	 * of the suppliers that got a generated tab.
	 */
	private void setSupplierEntry(DynamicObject bidThanksLetter){
		DynamicObjectCollection coll=bidThanksLetter.getDynamicObjectCollection("supplierentry");
		if(!coll.isEmpty()){
			
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject supplierEntry=coll.get(i);
				String content=supplierEntry.getString("content");
				DynamicObject supplier=supplierEntry.getDynamicObject("supplier");
				String supplierId=supplier.getString("id");
				String richContentKey=RICHTEXT_TAG+supplierId;
				RichTextEditor richContent=(RichTextEditor)this.getView().getControl(richContentKey);
				richContent.setText(content);
				this.getView().updateView(richContentKey);

				//附件
				String attaKey=ATTACHE_TAG+supplierId;
					// The same supplier's attachment panel is fetched and redrawn expanded; its
					// files are not touched here.
					AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(attaKey);
					panel.setKey(attaKey);
					panel.setKey(attaKey);
					panel.setDefaultCollapse(false);
					this.getView().updateView(attaKey);
			}
		}
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// supplierflax is hidden on every bind, and the send button is also hidden when the form
		// opens in view status.
		this.getView().setVisible(Boolean.FALSE,"supplierflax");
		if (this.getView().getFormShowParameter().getStatus()== OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE, SEND_BUTTON);
		}
	    Object letterId=getLetterPkId(this.getView().getFormShowParameter());
	    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
	    Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
		// A new letter (no pk) hides send and preview and seeds the name, project and default
		// template from the decision, which requires the bidDecisionId param.
		if(letterId==null){
			this.getView().setVisible(Boolean.FALSE,SEND_BUTTON);
			this.getView().setVisible(Boolean.FALSE,PREVIEW_BUTTON);
            DynamicObject bidDecision = bidDecisionService.getBidDecisionSingle((Long) bidDecisionId);
            setNewBidProject(bidDecision);
		}
		// When status is set and is not "A", every supplier editor is disabled; an empty status or
		// "A" leaves them editable.
		String status = getModel().getDataEntity().getString("status");
		if(!"".equals(status)) {
			if(!"A".equals(status)) {
				Object sectionId = formShowParameter.getCustomParam("sectionId");
				DynamicObject bidDecision = null;
				if (sectionId == null && bidDecisionId == null) {
					Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
					DynamicObject winnotice = QueryServiceHelper.queryOne(
							FormTypeConstants.getFormConstant("thanksletter", this.getClass()),
							"bidproject,decisionsectionid", new QFilter[] { new QFilter("id", "=", pkId) });
					sectionId = winnotice.getLong("decisionsectionid");
					long bidproject = winnotice.getLong("bidproject");
					DynamicObject decision = QueryServiceHelper.queryOne(
							FormTypeConstants.getFormConstant("decision", this.getClass()), "id",
							new QFilter[] { new QFilter("bidproject", "=", bidproject), new QFilter("billstatus", "!=", "XX") });
					bidDecision = BusinessDataServiceHelper.loadSingle(decision.getLong("id"),
							FormTypeConstants.getFormConstant("decision", this.getClass()));
				} else {
					bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId,
							FormTypeConstants.getFormConstant("decision", this.getClass()));
				}
				List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
				for (int i = 0; i < listSuppliers.size(); i++) {
					String supplierId = listSuppliers.get(i).getString("id");
					this.getView().setEnable(Boolean.FALSE, RICHTEXT_TAG + supplierId);
				}
			}
		}
		// Marks the model unchanged so that the values seeded above do not count as user edits.
		this.getModel().setDataChanged(false);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		// In view status, template changes are not applied.
		if(this.getView().getFormShowParameter().getStatus()==OperationStatus.VIEW){	
			return;
		}
		
		IDataEntityProperty pro= e.getProperty();
		String filedName= pro.getName();
		if (StringUtils.equals(filedName, "bidlettertemplate")) {
			
			
			ChangeData[]  datas=e.getChangeSet();
			// Only the first change in the set is used.
			ChangeData data=datas[0];
			Object newValue= data.getNewValue();
			if(newValue==null){
				return ;
			}
			// An empty old value on a saved letter is the initial load of its stored template, so
			// the existing bodies are kept. On a new letter, the default template set by
			// setNewBidProject passes through here and fills every body.
			if(data.getOldValue()==null){
				if(getLetterPkId(this.getView().getFormShowParameter())!=null){
					return ;
				}
			}
			DynamicObject template=(DynamicObject)newValue;
			String templateContent=template.getString("content");
			data=datas[0];
			// The template text is handed on as a builder and read once through toString for each
			// supplier.
			StringBuilder buffer = new StringBuilder();
			buffer.append(templateContent);	
			getNewContent(buffer);
			
		}
		
	}
	
	/**
	 * Names the letter by adding the localized suffix to the project's name and sets the project.
	 * Setting bidlettertemplate fires propertyChanged, which fills the supplier bodies; if the
	 * project's org has no default template, the bodies stay empty.
	 */
	private void setNewBidProject(DynamicObject bidDecision){
		 String name= bidDecision.getString("bidProject.name");
		 this.getModel().setValue("name", String.format(ResManager.loadKDString("%1$s感谢信",
				 "BidThanksLetterEditUI_2", "scm-bid-formplugin", new Object[0]),name));
		 
		 // The full project is loaded here only for its org id, which selects the default
		 // template.
		 DynamicObject bidProject=projectService.getBidProjectAllById(bidDecision.getDynamicObject("bidProject").getLong("id"));
			this.getModel().setValue("bidproject", bidDecision.getDynamicObject("bidProject"));
			
			DynamicObject template=TemplateManageHelper.getDefaultByModelType(TemplateModelTypeEnum.THANKSLETTER.getValue(), bidProject.getLong("org.id"));
			
			if(template!=null){
				this.getModel().setValue("bidlettertemplate", template);
			}
	}
	
	
	/**
	 * Regenerates the supplier bodies from the template text. All supplierentry rows are deleted
	 * first, then one row per supplier is appended with its replaced text, so manual edits are
	 * discarded and rows follow supplier-list order.
	 */
	private void getNewContent(StringBuilder content){	
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object sectionId = formShowParameter.getCustomParam("sectionId");
		Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
		// Without params, the section and decision come from the letter's decisionsectionid and
		// the decision found for its bidproject.
		if (sectionId == null && bidDecisionId == null) {
			sectionId = getModel().getDataEntity().getLong("decisionsectionid");
			bidDecisionId = bidDecisionService.getBidDecisionByProjectId((Long) getModel().getDataEntity().getDynamicObject("bidproject").getPkValue(), "id").getLong("id");
		}
		
		DynamicObject bidDecision=BusinessDataServiceHelper.loadSingle((Long)bidDecisionId, 
				FormTypeConstants.getFormConstant("decision", this.getClass()));
		List<DynamicObject> listSuppliers=DynamicTabHelper.listUnRecommendedSuppliers(sectionId,bidDecision);
		DynamicObject bidProject=(DynamicObject)getModel().getValue("bidproject");
		bidProject=projectService.getBidProjectAllById((Long)bidProject.get("id"));
		DynamicObject bidAnnocument=bidAnnocumentService.getAnnouncementByProId(bidProject.get("id"), "bidproject","annotitle");
		
		getModel().deleteEntryData("supplierentry");
		for (int i = 0; i < listSuppliers.size(); i++) {
			DynamicObject supplier=listSuppliers.get(i);
			String richContentKey=RICHTEXT_TAG+supplier.getString("id");
			String contentStr=replaceContent(bidProject,bidDecision,bidAnnocument,supplier,content.toString());
			// The editor update is skipped when no control is found, but the entry row is written
			// either way.
			if(this.getView().getControl(richContentKey)!=null){
				((RichTextEditor)this.getView().getControl(richContentKey)).setText(contentStr);
				this.getView().updateView(richContentKey);
			}
			
			int row=getModel().createNewEntryRow("supplierentry");
			getModel().setValue("supplier", supplier, row);
			getModel().setValue("content", contentStr, row);
		}
	}
	
	private String replaceContent(DynamicObject bidProject,DynamicObject bidDecision,
			DynamicObject bidAnnocument,DynamicObject supplier,String content){
		// Builds one supplier's text. It finds the current section in the decision, collects the
		// recommended suppliers' names, prices and rates joined by ";", replaces those
		// placeholders, then hands the rest to TemplateManageHelper.replaceContent.
		DynamicObject data = getModel().getDataEntity(true);
		String thanksLetterName=data.getString("name");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object sectionId = formShowParameter.getCustomParam("sectionId");
		// The section falls back to the letter's decisionsectionid when it is not passed.
		if (sectionId == null) {
			sectionId = data.getLong("decisionsectionid");
		}
		//推荐供应商，中标价格，中标费率
		String recommendedSupplier="";
		String finalPrice ="";
		String finalRate ="";
		String sectionName="";
		DynamicObjectCollection bidSectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
		for (DynamicObject bidSection : bidSectionColl) {
			Long sectionIdTemp = (Long) bidSection.get("id");
			// Ids are compared as strings because sectionId may arrive as a Long or in the param's
			// own type.
			if (sectionIdTemp.toString().equals(sectionId.toString())) {
				sectionName = ((OrmLocaleValue)bidSection.get("sectionname")).toString();
				DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) bidSection.get("supplierentry");
				for (DynamicObject supplierEntry : supplierEntryColl) {
					// 是否推荐
					boolean isrecommended = (Boolean) supplierEntry.get("isrecommended");
					//中标价格
					BigDecimal finalpriceAmount = (BigDecimal) supplierEntry.get("finalprice");
					//中标费率
					DecimalFormat df = new DecimalFormat("0.00%");
					// DecimalFormat "0.00%" multiplies by 100 and keeps two decimals, so a
					// finalrate of 0.1234 gives "12.34%".
					BigDecimal finalRateAmount = (BigDecimal) supplierEntry.get("finalrate");
					String finalRatePercent = df.format(finalRateAmount);
					DynamicObject supplierTemp = (DynamicObject) supplierEntry.get("supplier");
					OrmLocaleValue supplierName = (OrmLocaleValue) supplierTemp.get("name");
					// Recommended entries only. Recommended suppliers A and B with prices 1200.005
					// and 980 give "A;B" and "1200.01;980.00".
					if (isrecommended) {
						// 推荐供应商
						if(!"".equals(recommendedSupplier)){
							recommendedSupplier=recommendedSupplier + ";" + supplierName;
						}else{
							recommendedSupplier=recommendedSupplier + supplierName;
						}
						// 中标价格
						if(!"".equals(finalPrice)){
							finalPrice=finalPrice + ";" + finalpriceAmount.setScale(2, RoundingMode.HALF_UP);
						}else{
							finalPrice=finalPrice + finalpriceAmount.setScale(2, RoundingMode.HALF_UP);
						}
						// 中标费率
						if(!"".equals(finalRate)){
							finalRate=finalRate + ";" + finalRatePercent;
						}else{
							finalRate=finalRate + finalRatePercent;
						}
						
					}
				}
			}
		}
		// Rate bidding blanks the price placeholder and fills the rate; otherwise the reverse
		// happens. The section-name placeholder is filled only for multi-section projects.
		boolean isratebidding = (Boolean) bidProject.get("isratebidding"); // 费率招标
		// 是否多包
		boolean enablemultisection = (Boolean) bidProject.get("enablemultisection");
		content=content.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.SECTIONNAME.getValue()), enablemultisection ? sectionName : "");
		content=content.replace(TemplateManageHelper.getSpecialValue(ThanksLetterEnum.LETTERTITLE.getValue()), thanksLetterName);
		content=content.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.ISRECOMMENDED.getValue()), recommendedSupplier);
		content=content.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.FINALPRICE.getValue()), isratebidding ?""  : finalPrice);
		content=content.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.FINALRATE.getValue()), isratebidding ? finalRate : "");
		// The remaining placeholders go to the helper together with the project, decision,
		// announcement, supplier and section name.
		content=TemplateManageHelper.replaceContent(bidProject,bidDecision,bidAnnocument,supplier,content,sectionName);
		return content;
	}

	@Override   
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)  
	{  
	    // Section and decision are resolved once, whatever the operation key, before branching on
	    // it.
	    super.afterDoOperation(afterDoOperationEventArgs); 
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		DynamicObject data = getModel().getDataEntity(true);
		DynamicObjectCollection supplierEntryColl = data.getDynamicObjectCollection("supplierentry");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object sectionId = formShowParameter.getCustomParam("sectionId");
		Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
		if (sectionId == null && bidDecisionId == null) {
			sectionId = data.getLong("decisionsectionid");
			bidDecisionId = bidDecisionService.getBidDecisionByProjectId((Long) data.getDynamicObject("bidproject").getPkValue(), "id").getLong("id");
		}
		DynamicObject bidDecision = bidDecisionService.getBidDecisionSingle((Long) bidDecisionId);
		// The selected tab key is a supplier id; with no selection, the first supplier in the list
		// is used.
		if (PREVIEW_BUTTON.equals(operateKey)) {
			Tab tab = (Tab) this.getView().getControl("suppliertab");
			String supplierId= tab.getCurrentTab();
			if(supplierId==null){
				List<DynamicObject> listSuppliers=DynamicTabHelper.listUnRecommendedSuppliers(sectionId,bidDecision);
				if(listSuppliers!=null&&listSuppliers.size()>0){
					supplierId=listSuppliers.get(0).get("id").toString();
				}
			}
			
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(FormTypeConstants.getFormConstant("thanksletter_preview", this.getClass()));
			showParameter.setStatus(OperationStatus.VIEW);
			Object thanksLetterId = data.getPkValue();
			// Body and attachments are passed only for a saved letter. The text comes from the
			// editor, then from the supplier's entry content, then from content_tag.
			if (thanksLetterId != null) {
				// These are the shared attachments from the fixed panel attachmentpanelap; each
				// supplier's own panel is added in setRichTextEditorapStr.
				List<Map<String, Object>> publicAttachs = AttachmentHelper.listAttach(
						FormTypeConstants.getFormConstant("thanksletter", this.getClass()), thanksLetterId,
						"attachmentpanelap");
				RichTextEditor richText = (RichTextEditor) this.getView().getControl(RICHTEXT_TAG + supplierId);
				String contentStr = richText.getText();
				if(contentStr==null||contentStr.isEmpty()){
					for (DynamicObject row : supplierEntryColl) {
						DynamicObject supplier = row.getDynamicObject("supplier");
						if(supplier==null){
							continue;
						}
						// Long.parseLong needs supplierId to be set, which the fallback above
						// provides when the list is not empty.
						if (Long.parseLong(supplierId) == (Long) supplier.getPkValue()) {
							contentStr = row.getString("content");
							if (contentStr == null || contentStr.isEmpty()) {
								contentStr = row.getString("content_tag");
							}
						}
					}	
				}
				String content = setRichTextEditorapStr(contentStr, thanksLetterId.toString(), supplierId,
						publicAttachs);
				showParameter.setCustomParam("content", content);
			}
			DynamicObject bidProject = data.getDynamicObject("bidproject");
			// 标题
			String title = ResManager.loadKDString("感谢信", "BidThanksLetterEditUI_2", "scm-bid-formplugin", new Object[0]);
			showParameter.setCustomParam("title", title);
			showParameter.setCustomParam("publishdate", data.getDate("publishdate"));
			// 招标单位
			showParameter.setCustomParam("org", bidProject.getLocaleString("org.name").toString());
			// The previewthanks action id is matched in closedCallBack when the preview closes.
			showParameter.setCloseCallBack(new CloseCallBack(this, "previewthanks"));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		} else if (SEND_BUTTON.equals(operateKey)) {
			DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
			String projectName = bidProject.getString("name");
			String sectionName = "";
			String billstatus = (String) bidDecision.get("billstatus");
			// 判断定标单据有没有审核
			if (billstatus == null || "".equals(billstatus) || "A".equals(billstatus) || "B".equals(billstatus) || "D".equals(billstatus) || "I".equals(billstatus)) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%1$s感谢信: 定标单据未审核，不能发送感谢信。",
								"BidThanksLetterEditUI_3", "scm-bid-formplugin", new Object[0]), projectName));
				return;
			}
			// 判断定标单据作废
			if ("X".equals(billstatus)) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%1$s感谢信: 定标单据已作废，不能发送感谢信。",
								"BidThanksLetterEditUI_4", "scm-bid-formplugin", new Object[0]), projectName));
				return;
			}
			// 提前富文本的内容,以免编辑的内容为不能保存
			for (DynamicObject item : supplierEntryColl) {
				// Rows with id 0 are not stored yet and keep their content; stored rows take the
				// current editor text before the letter is saved.
				if (item.getLong("id") == 0) { //新增行，不处理
					continue;
				}
				DynamicObject supplier = item.getDynamicObject("supplier");
				String tempSupplierId = supplier.getString("id");
				RichTextEditor richText = (RichTextEditor) this.getView().getControl(RICHTEXT_TAG + tempSupplierId);
				String contentStr = richText.getText();
				item.set("content", contentStr);
			}
			// The first save writes the edited bodies, after which the show parameter switches to
			// view status.
			SaveServiceHelper.save(
					EntityMetadataCache
							.getDataEntityType(FormTypeConstants.getFormConstant("thanksletter", this.getClass())),
					new DynamicObject[] { data });
			this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
			// 发送标志修改已发送
			DynamicObjectCollection bidSectionCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
			// The matching section in the loaded decision is flagged issendthanksletter = 1, and
			// its name is kept for the supplier notice.
			for (DynamicObject bidSectionItem : bidSectionCollection) {
				if (sectionId.toString().equals(bidSectionItem.get("id").toString())) {
					bidSectionItem.set("issendthanksletter", 1);
					sectionName = bidSectionItem.getString("sectionname");
				}
			}
			// 发送成功，对应供应商的发送状态
			String getAppId = this.getModel().getDataEntityType().getAppId();
			// The helper receives the app id, the letter, the flag field sendthanksletterflag and
			// the decision.
			SendDecisionResultUtil.updateDecisionSupEntryData(getAppId, data, "sendthanksletterflag", bidDecision);		
			this.getView().setVisible(Boolean.FALSE, operateKey,"save");
			this.getView().setStatus(OperationStatus.VIEW);		
			this.getView().showSuccessNotification(ResManager.loadKDString("感谢信发送成功。",
					"BidThanksLetterEditUI_5", "scm-bid-formplugin", new Object[0]));
			// 启用我的信息 执行操作： 更新我的信息， 新增我的信息任务
			boolean enable = SystemParamHelper.getSystemParameter(getAppId, OrgUnitHelper.ROOT_ORG_ID, "enable");
			if (enable) {
				new MyTenderUtils().toUpdateMyTender(bidProject, bidDecision, sectionId, supplierEntryColl, false, getAppId);
			}
			// 富文本控件的暂存
			holdRichContent();
			// 供应商：消息通知
			NoticeMessageUtil.sendNoticeMessage(
		    bidProject,data, supplierEntryColl, projectName, sectionName,getAppId,FormTypeConstants.getFormConstant("thanksletter", this.getClass()));
			// 修改感谢信状态为已发送
			data.set("issuestatus","ISSUED");
			// issuestatus has just been set to ISSUED; this second save persists it along with the
			// rest of the letter.
			this.getView().setVisible(Boolean.FALSE,SEND_BUTTON);
			SaveServiceHelper.save(new DynamicObject[] {data});
		}else if(("save".equals(operateKey) || "submit".equals(operateKey))
				&&afterDoOperationEventArgs.getOperationResult().isSuccess()){
			// After a successful save or submit, preview becomes available and the editors are
			// refilled from the entries.
			this.getView().setVisible(Boolean.TRUE, PREVIEW_BUTTON);
			holdRichContent();
		}
		else if("submitandaudit".equals(operateKey)){
			if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
				// On success, status is set to C and saved directly; the view refreshes whether or
				// not the operation succeeded.
				data.set("status","C");	
				this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。",
						"BidThanksLetterEditUI_6", "scm-bid-formplugin", new Object[0]));
				SaveServiceHelper.save(new DynamicObject[] {data});
			}
			this.getView().updateView();				
		}else if("audit".equals(operateKey)){
			// Audit shows the send button, and unaudit hides it again.
			this.getView().setVisible(Boolean.TRUE, SEND_BUTTON);					
		}else if("unaudit".equals(operateKey)){
			this.getView().setVisible(Boolean.FALSE, SEND_BUTTON);	
		}
		
}
	
	/**
	 * Writes each entry's content, or content_tag when content is empty, back into its editor;
	 * each entry's supplier needs a generated editor.
	 */
	private void holdRichContent(){
		DynamicObject data = getModel().getDataEntity(true);
		DynamicObjectCollection coll = (DynamicObjectCollection) data.get("supplierentry");
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject supplierEntry = coll.get(i);
			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			String richKey = RICHTEXT_TAG + supplier.get("id");
			String content = supplierEntry.getString("content");
			if(content==null||content.isEmpty()){
				content= supplierEntry.getString("content_tag");
			}
			((RichTextEditor) this.getView().getControl(richKey)).setText(content);
		}
	}
	
	/**
	 * Combines the supplier's own attachments (panel "atta" plus the supplier id) with the shared
	 * ones, the supplier's first, and renders them into the preview text under a localized
	 * heading.
	 */
	private String setRichTextEditorapStr(String content,String thanksLetterId,Object pkValue,List<Map<String, Object>> publicAttachs){
		List<Map<String,Object>> attachList = new ArrayList<>();
		List<Map<String, Object>> attachs=AttachmentHelper.listAttach(
				FormTypeConstants.getFormConstant("thanksletter", this.getClass()), thanksLetterId, ATTACHE_TAG+String.valueOf(pkValue));
		if(attachs != null) {
			attachList.addAll(attachs);
		}
		if(publicAttachs != null) {
			attachList.addAll(publicAttachs);
		}
		
		content = TemplateManageHelper.getRichContentPreview(attachList,content ,ResManager.loadKDString("附件",
			        "BidThanksLetterEditUI_7", "scm-bid-formplugin", new Object[0]));
		return content;
	}	
	/**
	 * A form not opened with a BillShowParameter throws ClassCastException here; the pk is null
	 * for a new letter.
	 */
	private Object getLetterPkId(FormShowParameter formShowParameter){
		BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
		Object letterId = billShowParameter.getPkId();
		return letterId;
	}	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hooks the template F7 listener, then an upload listener on each supplier panel and on
		// attachmentpanelap. Section and decision are resolved as in loadCustomControlMetas, so
		// the panel keys match the generated pages.
		BasedataEdit org = (BasedataEdit)this.getView().getControl("bidlettertemplate");
		org.addBeforeF7SelectListener(this);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object sectionId = formShowParameter.getCustomParam("sectionId");
		Object bidDecisionId = formShowParameter.getCustomParam("bidDecisionId");
		DynamicObject bidDecision = null;
		if (sectionId == null && bidDecisionId == null) {
			Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
			DynamicObject winnotice = QueryServiceHelper.queryOne(
					FormTypeConstants.getFormConstant("thanksletter", this.getClass()),
					"bidproject,decisionsectionid", new QFilter[] { new QFilter("id", "=", pkId) });
			sectionId = winnotice.getLong("decisionsectionid");
			long bidproject = winnotice.getLong("bidproject");
			DynamicObject decision = QueryServiceHelper.queryOne(
					FormTypeConstants.getFormConstant("decision", this.getClass()), "id",
					new QFilter[] { new QFilter("bidproject", "=", bidproject), new QFilter("billstatus", "!=", "XX") });
			bidDecision = BusinessDataServiceHelper.loadSingle(decision.getLong("id"),
					FormTypeConstants.getFormConstant("decision", this.getClass()));
		} else {
			bidDecision = BusinessDataServiceHelper.loadSingle((Long) bidDecisionId,
					FormTypeConstants.getFormConstant("decision", this.getClass()));
		}
		List<DynamicObject> suppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
		for (int i = 0; i < suppliers.size(); i++) {
			DynamicObject supplier =  suppliers.get(i);
			String attakey= ATTACHE_TAG+supplier.get("id");
			AttachmentPanel atta=(AttachmentPanel)this.getView().getControl(attakey);
			atta.addUploadListener(this);
		}
		
		AttachmentPanel atta=(AttachmentPanel)this.getView().getControl("attachmentpanelap");
		atta.addUploadListener(this);
	}

	

	@Override
	public void upload(UploadEvent evt) {

	}

	@Override
	public void remove(UploadEvent evt) {

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
		// Limits the template list to the org set that getParentOrgUnitSet returns for the
		// project's org, and tags the list with modelType thanksletter.
		String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
		if (StringUtils.equals(fieldKey, "bidlettertemplate")) {
			ListShowParameter showParameter = (ListShowParameter)paramBeforeF7SelectEvent.getFormShowParameter();
			DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
			Long orgId = bidProject.getLong("org.id");
			Set<Long> orgIds = OrgUnitHelper.getParentOrgUnitSet(orgId);
			QFilter qFilter = new QFilter("org", "in", orgIds);			
			showParameter.getListFilterParameter().setFilter(qFilter);		
			showParameter.setCustomParam("modelType", "thanksletter");
		}	
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {	
		// A passed sectionId is stored in decisionsectionid before every operation; openings
		// without params read it back from there.
		super.beforeDoOperation(args);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object sectionId = formShowParameter.getCustomParam("sectionId");
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
		DynamicObject data = getModel().getDataEntity(true);
		if (sectionId != null) {
			data.set("decisionsectionid",sectionId);
		}
		// Save and submit copy non-empty editor text into the entries; an empty editor leaves the
		// stored content as it is.
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObjectCollection coll = (DynamicObjectCollection)data.get("supplierentry");
            for (int i = 0; i < coll.size(); i++) {
            	DynamicObject supplierEntry = coll.get(i);
            	DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            	String  richKey=RICHTEXT_TAG+supplier.get("id");
            	String content = ((RichTextEditor)this.getView().getControl(richKey)).getText();
            	if(content!=null && !content.isEmpty()){
            		supplierEntry.set("content", content);
            	}
            }
		}else if(SEND_BUTTON.equals(operateKey) ){
			  // Send needs a template and non-empty content on every entry; the first failure
			  // shows a tip and cancels the operation. For stored rows, afterDoOperation then
			  // replaces the content with the editor text.
			  DynamicObjectCollection coll = (DynamicObjectCollection)data.get("supplierentry");
              DynamicObject template=(DynamicObject)getModel().getValue("bidlettertemplate");
              if(template==null) {
  				    this.getView().showTipNotification(ResManager.loadKDString("感谢信模板不允许为空。",
  							"BidThanksLetterEditUI_8", "scm-bid-formplugin", new Object[0]));
  					args.setCancel(true);
  					return;
  				}
              for (int i = 0; i < coll.size(); i++) {	            	  
            	  DynamicObject supplierEntry = coll.get(i);
                  String content = supplierEntry.getString("content");
                  if (StringUtils.isEmpty(content)) {
    				    this.getView().showTipNotification(ResManager.loadKDString("感谢信内容不允许为空。",
    							"BidThanksLetterEditUI_9", "scm-bid-formplugin", new Object[0]));
    					args.setCancel(true);
    					return;
                  }
              }
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// After the preview closes, a letter in status B gets conentpanel disabled and its show
		// parameter set to view status.
		if (StringUtils.equals("previewthanks", closedCallBackEvent.getActionId())) {
			String status = getModel().getDataEntity().getString("status");
			if(status.equals("B")) {
				this.getView().setEnable(Boolean.FALSE, "conentpanel");
				this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
			}
		}
	}
	
}
