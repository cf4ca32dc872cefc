package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;

/**
 * 
 * @description: 投标开标记录单表单插件
 *
 */
public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {
    private static DynamicObjectCollection dataEntities = null;
    private static BigDecimal techWeightValue = BigDecimal.valueOf(0.4);//技术标默认权重
    private static BigDecimal comWeightValue = BigDecimal.valueOf(0.6);//商务标默认权重
    @Override
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        super.propertyChanged(propertychangedargs);
        
        String filedName = propertychangedargs.getProperty().getName();
        boolean isonlineeval = (boolean) this.getModel().getValue("isonlineeval");
        //验证权重是否在 0-100%之间
        Boolean isTech = StringUtils.equals(filedName, "techweight");
        Boolean isCom = StringUtils.equals(filedName, "comweight");
        if(isTech||isCom){
        	if(isonlineeval){
        		String scoreType = this.getModel().getValue("scoretype") == null ? "" : this.getModel().getValue("scoretype").toString();
        		if(ScoreType.SUM.getVal().equals(scoreType))
        			return;
        	}
        	ChangeData[] datas = propertychangedargs.getChangeSet();
        	ChangeData data = datas[0];
        	BigDecimal newValue = (BigDecimal) data.getNewValue();
        	String field = null;
        	// 另一方权重 = 1 - 当前权重
        	BigDecimal another = BigDecimal.valueOf(1.0 - newValue.floatValue());
        	if(isTech){
        		field = ResManager.loadKDString("技术标权重", "BidOpenEditUI_29", "scm-bid-formplugin", new Object[0]);
        		this.getModel().setValue("comweight", another.doubleValue());
        	}
        	else if(isCom){
        		field = ResManager.loadKDString("商务标权重", "BidOpenEditUI_30", "scm-bid-formplugin", new Object[0]);
        		this.getModel().setValue("comweight", newValue.doubleValue());
        		this.getModel().setValue("techweight", another.doubleValue());
        	}
        	if(newValue.floatValue() < 0){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能<0。", "BidOpenEditUI_31", "scm-bid-formplugin", new Object[0]), field));
                return;
            }
            if(newValue.floatValue() > 1.0f){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能>100%%。", "BidOpenEditUI_32", "scm-bid-formplugin", new Object[0]), field));
                return;
            }
        }else
        if (StringUtils.equals(filedName, "supplier_isinvalid")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            Boolean isInvalid = (Boolean) data.getNewValue();
            DynamicObject entity = data.getDataEntity();
            Integer seq = data.getRowIndex();
            EntryGrid grid = (EntryGrid) this.getView().getControl(SUPPLIER_ENTRY_ENTITY);
            String billstatus = (String) this.getModel().getValue("billstatus");
            if (isInvalid) {
                grid.setRowBackcolor("#EAEAEA", new int[] {seq});
            } else {
                Boolean isFlag = (Boolean) this.getModel().getValue("needflagnewsupplier");
                if(isFlag) {
                    Boolean isNew = entity.getBoolean("isnew");
                    if(isNew) {
                        grid.setRowBackcolor("#ffffdd", new int[] {seq});
                    }else {
                        if(StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal()) || StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal())) {
                            grid.setRowBackcolor("#ffffff", new int[] {seq});
                        }
                    }
                }else {
                    if(StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal()) || StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal())) {
                        grid.setRowBackcolor("#ffffff", new int[] {seq});
                    }
                }
            }
            setDisableSupplierInvalid();
        } else if (StringUtils.equals(filedName, "evaluatedecideway")) {
        	
        } else if (StringUtils.equals(filedName, "isonlineeval")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            isonlineeval = (boolean) datas[0].getNewValue();
            setTemplateVisible(isonlineeval,true);
        } else if (StringUtils.equals(filedName, "bidevaltemplate")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            DynamicObject entity = (DynamicObject)data.getNewValue();
            if(entity == null)
            	return;
            this.getModel().setValue("scoremode", entity.get("scoremode"));
            this.getModel().setValue("scoretype", entity.get("scoretype"));
            Long id = entity.getLong("id");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(
            		FormTypeConstants.getFormConstant("bidevaltemplate", getClass()));
            DynamicObject coll = BusinessDataServiceHelper.loadSingle(id, mainType);
            DynamicObjectCollection dataEntities = coll.getDynamicObjectCollection("entryentity");
            this.getModel().deleteEntryData("entryentity");
            for (DynamicObject dataEntity : dataEntities) {
            	int j = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("type1", dataEntity.get("type1"),j);
			}
            
            DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("entryentity");
            for (int i=0;i<entryentitys.size();i++) {
            	DynamicObject dataEntry = (DynamicObject)dataEntities.get(i);
            	DynamicObjectCollection dataSub = dataEntry.getDynamicObjectCollection("subentryentity");
            	DynamicObject entryentity = (DynamicObject)entryentitys.get(i);
            	DynamicObjectCollection sub = entryentity.getDynamicObjectCollection("bidopen_evalitementry");
                for (int j=0;j<dataSub.size();j++) {
                	DynamicObject object = (DynamicObject)dataSub.get(j);
                	DynamicObject newObject = new DynamicObject(sub.getDynamicObjectType());
                	newObject.set("seq", j+1);
                	newObject.set("type", object.get("type"));
                	newObject.set("item", object.get("item"));
                	newObject.set("standard", object.get("standard"));
                	newObject.set("score", object.get("score"));
                	newObject.set("weight", object.get("weight"));
                	newObject.set("quotationindex", object.get("quotationindex"));
                	sub.add(newObject);
                }
			}
            clickFristRows();
            this.changeDetailData();
            getView().updateView("bidopen_evalitementry");
            setDeposittype(false);
        }else if (StringUtils.equals(filedName, "scoremode")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            String scoreMode = (String) data.getNewValue();
            setEntryVisibleByType(scoreMode);
        }else if (StringUtils.equals(filedName, "scoretype")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            String type = (String) data.getNewValue();
            setFlexStatusByType(type);
            clickFristRows();
            this.getModel().setValue("bidevaltemplate", null);
        }else if (StringUtils.equals(filedName, "type")) {
        	this.changeDetailData();
        }else if (StringUtils.equals(filedName, "score")) {
        	this.changeDetailData();
        }else if (StringUtils.equals(filedName, "weight")) {
        	this.changeDetailData();
        }else if(StringUtils.equals(filedName, "declareamount")){
            BigDecimal basePrice = BigDecimal.ZERO;
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            DynamicObjectCollection bottomSectionColl = dataEntity.getDynamicObjectCollection("bottomsection");
            for(int i = 0; i < bottomSectionColl.size(); i++){
                DynamicObject bidBottomSection = bottomSectionColl.get(i);
                DynamicObjectCollection openBottomEntryColl = bidBottomSection.getDynamicObjectCollection("bottomentry");
                for(int j = 0; j < openBottomEntryColl.size(); j++){
                    DynamicObject openBottomEntry = openBottomEntryColl.get(j);
                    openBottomEntry.set("finalauditamount", openBottomEntry.getBigDecimal("declareamount"));
                    basePrice = basePrice.add(openBottomEntry.getBigDecimal("declareamount"));
                }
            }
            dataEntity.set("baseprice", basePrice);
            this.getView().updateView("baseprice");
            this.getView().updateView("bottomentry");
        }else if("bidopentime".equals(filedName)){
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            this.getModel().setValue("techopenbidtime", data.getNewValue());
            this.getModel().setValue("busopenbidtime", data.getNewValue());
        }
    }
    
    private void clickFristRows() {
        IDataModel dataModel = this.getModel();
        int sectionRowCount = dataModel.getEntryRowCount("bidsection");
        if(sectionRowCount > 0){
            EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bidsection");
            entryEntityGrid.addRowClickListener(this);
            entryEntityGrid.selectRows(0, true);
        }
        
        
    }
    
    /**
     * 设置线上评审界面控件是否可见、可编辑
     * 
     * @param isonlineeval
     */
    protected void setTemplateVisible(boolean isonlineeval){
    	setTemplateVisible(isonlineeval, false);
    }
    protected void setTemplateVisible(boolean isonlineeval, boolean isPropChanged) {
        if(isonlineeval) {
        	this.getView().setVisible(Boolean.TRUE, new String [] { "bidevaltemplate", "scoremode", "scoretype", "bidopenevalitementry" ,"bidopenevalitementry1"});
        	this.getView().setVisible(Boolean.TRUE, new String [] {"quotationscoresch"});
            this.getView().setEnable(Boolean.FALSE, new String [] {"techweight","comweight"});
            this.getView().setEnable(Boolean.FALSE, new String [] {"comweight"});
            // 展开评分项详情拆分面板的左侧
            final SplitContainer splitContainer = (SplitContainer) this.getControl("purdetailsplitcontainer");
            splitContainer.changeFlexStatus(SplitDirection.left, true);
            this.getView().setVisible(Boolean.TRUE, new String [] {"type"});
        } else {
        	this.getView().setVisible(Boolean.FALSE, new String [] { "bidevaltemplate", "scoremode", "scoretype", "bidopenevalitementry" ,"bidopenevalitementry1"});
        	this.getView().setVisible(Boolean.FALSE, new String [] {"quotationscoresch"});
        	this.getModel().setValue("bidevaltemplate", null);
        	this.getModel().setValue("scoretype", ScoreType.SUM.getVal());
        	this.getModel().setValue("scoremode", ScoreMode.STANDARD.getVal());
        	if(isPropChanged)
        		this.getModel().setValue("quotationscoresch", null);
        	DynamicObjectCollection evalitementry = this.getModel().getEntryEntity("bidopen_evalitementry");
            if(evalitementry != null) {
                this.getModel().deleteEntryData("bidopen_evalitementry");
            }
            
            BigDecimal techValue = getModel().getDataEntity().getBigDecimal("techweight");
            BigDecimal comValue = getModel().getDataEntity().getBigDecimal("comweight");
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        	String docType = bidProject.getString("doctype");
            if((comValue == null || techValue == null) && (!BidOpenTypeEnum.BUSSINESS.getValue().equals(docType))) {
            	// 如果项目文件类型是非商务，且权重为空，则需要设置默认权重
                this.getModel().setValue("techweight",techWeightValue);
                this.getModel().setValue("comweight",comWeightValue);
            }
            if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            	this.getView().setEnable(Boolean.FALSE, new String [] {"comweight"});
            }else {
            	this.getView().setEnable(Boolean.TRUE, new String [] {"techweight","comweight"});
            }
        }
    }
    private void setEntryVisibleByType(String type) {
        if(type == null)
            return;
        FieldEdit scoreControl = (FieldEdit) this.getView().getControl("score");
        FieldEdit weightControl = (FieldEdit) this.getView().getControl("weight");
        if(ScoreMode.STANDARD.getVal().equals(type)) {
            this.getView().setVisible(Boolean.TRUE, new String [] {"score"});
            this.getView().setVisible(Boolean.FALSE, new String [] {"weight"});
            scoreControl.setMustInput(true);
            weightControl.setMustInput(false);
        }
        else {
            this.getView().setVisible(Boolean.FALSE, new String [] {"score"});
            this.getView().setVisible(Boolean.TRUE, new String [] {"weight"});
            scoreControl.setMustInput(false);
            weightControl.setMustInput(true);
        }
        
        FieldEdit typeControl = (FieldEdit) this.getView().getControl("type");
        typeControl.setMustInput(true);
        setScoreTypeItem(type);
    }
    
    private void setScoreTypeItem(String type) {
        if(type == null)
            return;
        DynamicObject bidProject = (DynamicObject)this.getModel().getValue("bidproject");
        String docTypeStr = bidProject.getString("doctype");
        String sumCaption = ResManager.loadKDString("技术标加商务标满分100分", "BidOpenEditUI_33", "scm-bid-formplugin", new Object[0]);
        String partCaption = ResManager.loadKDString("技术标和商务标满分各100分", "BidOpenEditUI_34", "scm-bid-formplugin", new Object[0]);
        if(BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
            sumCaption = ResManager.loadKDString("技术标满分100分", "BidOpenEditUI_35", "scm-bid-formplugin", new Object[0]);
            partCaption = ResManager.loadKDString("技术标满分100分", "BidOpenEditUI_35", "scm-bid-formplugin", new Object[0]);
        } else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
            sumCaption = ResManager.loadKDString("商务标满分100分", "BidOpenEditUI_36", "scm-bid-formplugin", new Object[0]);
            partCaption = ResManager.loadKDString("商务标满分100分", "BidOpenEditUI_36", "scm-bid-formplugin", new Object[0]);
        }
        if(ScoreMode.WEIGHT.getVal().equals(type)) {
            sumCaption = ResManager.loadKDString("技术标加商务标权重100%", "BidOpenEditUI_37", "scm-bid-formplugin", new Object[0]);
            partCaption = ResManager.loadKDString("技术标和商务标权重各100%", "BidOpenEditUI_38", "scm-bid-formplugin", new Object[0]);
            if(BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
                sumCaption = ResManager.loadKDString("技术标权重100%", "BidOpenEditUI_39", "scm-bid-formplugin", new Object[0]);
                partCaption = ResManager.loadKDString("技术标权重100%", "BidOpenEditUI_39", "scm-bid-formplugin", new Object[0]);
            } else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
                sumCaption = ResManager.loadKDString("商务标权重100%", "BidOpenEditUI_40", "scm-bid-formplugin", new Object[0]);
                partCaption = ResManager.loadKDString("商务标权重100%", "BidOpenEditUI_40", "scm-bid-formplugin", new Object[0]);
            }
        }
        List<ComboItem> items = new ArrayList<>();
        ScoreType sumEnum = ScoreType.SUM;
        ScoreType partEnum = ScoreType.PART;
        ComboItem sumItem = new ComboItem();
        sumItem.setCaption(new LocaleString(sumCaption));
        sumItem.setValue(sumEnum.getVal());
        ComboItem partItem = new ComboItem();
        partItem.setCaption(new LocaleString(partCaption));
        partItem.setValue(partEnum.getVal());
        items.add(sumItem);
        items.add(partItem);
        ComboEdit scoreType = (ComboEdit) this.getView().getControl("scoretype");
        scoreType.setComboItems(items);
        if(BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)||BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
            this.getView().setEnable(Boolean.FALSE, new String [] {"scoretype"});
        }
    }
    
    private void setFlexStatusByType(String type) {
        this.getModel().deleteEntryData("entryentity");
        
        if(type == null)
            return;
        boolean isAddNew = false;
        if(ScoreType.SUM.getVal().equals(type)) {
            if(dataEntities != null && !(dataEntities.isEmpty())) {
                for (DynamicObject dataEntity : dataEntities) {
                    if(EvalItemType.DEFAULT.getVal().equals(dataEntity.getString("type1"))) {
                        int i = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("type1", dataEntity.get("type1"),i);
                    }
                    else {
                        isAddNew = true;
                        break;
                    }
                }
            }
            else {
                isAddNew = true;
            }
            if(isAddNew) {
                int i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1",EvalItemType.DEFAULT.getVal(), i);
            }
        }
        else {
            if(dataEntities != null && !(dataEntities.isEmpty())) {
                for (DynamicObject dataEntity : dataEntities) {
                    if(EvalItemType.DEFAULT.getVal().equals(dataEntity.getString("type1"))) {
                        isAddNew = true;
                        break;
                    }
                    else {
                        int i = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("type1", dataEntity.get("type1"),i);
                    }
                }
            }
            else {
                isAddNew = true;
            }
            if(isAddNew) {
                int i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1", EvalItemType.TECHNICAL.getVal(), i);
                i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1", EvalItemType.COMMERCIAL.getVal(), i);
            }
            this.getModel().setValue("techweight", techWeightValue);
            this.getModel().setValue("comweight", comWeightValue);
        }
        setTypeVisible(type);
    }
}
