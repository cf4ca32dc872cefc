/*
 * Drives the edit form of an evaluation template: a grid of evaluation categories (entryentity,
 * keyed by type1) where each category owns a sub-grid of items (subentryentity) that are scored
 * either by score or by weight. afterBindData sets the form up once data is loaded, keeps a
 * snapshot of the category rows in dataEntities, and marks the model unchanged. propertyChanged
 * then reacts to changes of scoring mode, evaluation type, score type and organization, and
 * setFlexStatusByType rebuilds the categories from that snapshot. setControlMustInputByType and
 * setScoreTypeItem keep field visibility, required flags and score-type captions consistent with
 * the current mode and evaluation type. The F7 hooks narrow the organization and scheme pickers,
 * and the newentry hook gives each new item the type of its category.
 */
package kd.scm.bid.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;
import kd.scm.bid.common.util.DefaultOrgUtil;

public class BidEvalTemplateEdit extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Category rows captured in afterBindData and read by setFlexStatusByType to restore
     * categories when the score type changes; it is null until data has been bound and is assigned
     * nowhere else.
     */
    private DynamicObjectCollection dataEntities = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers share this plugin as listener, so beforeF7Select tells them apart by field
        // name.
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit quotationscoresch = this.getView().getControl("quotationscoresch");
        quotationscoresch.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A default organization is filled in only when the new record has none; it is resolved
        // from the service app id, the code "02" and the form id registered under "project" for
        // this class.
        DynamicObject org = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObject("org");
        if (org == null) {
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            String formId = FormTypeConstants.getFormConstant("project", this.getClass());
            DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", formId);
            Long orgId = DefaultOrgUtil.getEditUIDefaultOrg(defaultOrgReg);
            this.getModel().setValue("org", orgId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // A null or empty name combined with ADDNEW status marks a brand-new template, and only
        // that case gets a starter category row of type DEFAULT.
        Object nameValue = this.getModel().getValue("name");
        String name = (nameValue == null || StringUtils.isEmpty(nameValue.toString())) ? null : nameValue.toString();
        if (name == null && OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            int i = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("type1", EvalItemType.DEFAULT.getVal(), i);
        }

        // Runs after the starter row is created, so on a new template the first category row is
        // selected as well.
        clickFristRows();

        SplitContainer splitContainer = this.getControl(this.getSectionSplitContainer());
        if (name == null && OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            splitContainer.changeFlexStatus(SplitDirection.left, true);
        } else {
            String type = (String)this.getModel().getDataEntity().get("scoretype");
            setTypeVisible(type);
        }

        // 默认采购类型为必填项
        FieldEdit purTypeControl = this.getView().getControl("purtype");
        purTypeControl.setMustInput(true);
        FieldEdit scoreControl = this.getView().getControl("score");
        FieldEdit itemControl = this.getView().getControl("item");
        scoreControl.setMustInput(true);
        itemControl.setMustInput(true);

        // The snapshot is a separate collection holding the rows present now, so later clears of
        // the grid do not empty it.
        DynamicObjectCollection entryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        this.dataEntities = new DynamicObjectCollection(entryRows.getDynamicObjectType(), null);
        this.dataEntities.addAll(entryRows);
        // toString requires scoremode to hold a value at this point.
        String scoreMode = this.getModel().getValue("scoremode").toString();
        String evalType = (String)this.getModel().getValue("evaltype");
        setControlMustInputByType(scoreMode, evalType);
        // 业务标评审不可存在技术标
        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(evalType)) {
            // Business-only evaluation locks the score type to SUM and sets property "l" of the
            // item type column to 55; MULTI unlocks it and sets that property to null; any other
            // evaluation type leaves both as they are.
            this.getView().setEnable(Boolean.FALSE, "scoretype");
            this.getModel().setValue("scoretype", ScoreType.SUM.getVal());
            EntryGrid subEntryEntity = this.getView().getControl("subentryentity");
            subEntryEntity.setColumnProperty("type", "l", 55);
        } else if (BidOpenTypeEnum.MULTI.getValue().equals(evalType)) {
            this.getView().setEnable(Boolean.TRUE, "scoretype");
            EntryGrid subEntryEntity = this.getView().getControl("subentryentity");
            subEntryEntity.setColumnProperty("type", "l", null);
        }

        // The setValue and createNewEntryRow calls above alter the model, and clearing the flag
        // keeps merely opening the form from counting as an edit.
        this.getModel().setDataChanged(false);
    }

    protected String getSectionSplitContainer() {
        return "purdetailsplitcontainer";
    }

    public void clickFristRows() {
        IDataModel dataModel = this.getModel();
        // 单据体行数
        int sectionRowCount = dataModel.getEntryRowCount("entryentity");
        // 选中左侧默认第一列
        if (sectionRowCount > 0) {
            // Does nothing on an empty grid; otherwise it hooks the row-click listener and selects
            // row 0.
            EntryGrid entryEntityGrid = this.getControl("entryentity");
            entryEntityGrid.addRowClickListener(this);
            entryEntityGrid.selectRows(0, true);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each branch below is keyed on one field, and only the first ChangeData entry is read, so
        // every change is handled as a single-row change.
        String fieldKey = e.getProperty().getName();
        // 当修改评标因素体系时
        if (StringUtils.equals("scoremode", fieldKey)) {
            ChangeData[] changeDataArr = e.getChangeSet();
            // The new scoring mode is combined with the evaluation type already stored in the
            // model.
            String type = (String)changeDataArr[0].getNewValue();
            String evalType = (String)this.getModel().getValue("evaltype");
            setControlMustInputByType(type, evalType);
        }
        // 当修改评标类型
        if (StringUtils.equals("evaltype", fieldKey)) {
            ChangeData[] changeDataArr = e.getChangeSet();
            String evalType = (String)changeDataArr[0].getNewValue();
            String type = (String)this.getModel().getValue("scoremode");
            setControlMustInputByType(type, evalType);
            // 业务标评审不可存在技术标
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(evalType)) {
                this.getView().setEnable(Boolean.FALSE, "scoretype");
                this.getModel().setValue("scoretype", ScoreType.SUM.getVal());
                EntryGrid subEntryEntity = this.getView().getControl("subentryentity");
                subEntryEntity.setColumnProperty("type", "l", 55);
                // 移除技术标
                DynamicObjectCollection typeEntry = this.getModel().getEntryEntity("entryentity");
                ArrayList<Integer> rowArray = null;
                // Technical items are removed from every category: before each deleteEntryRows
                // call, category i becomes the current row, so the collected indexes apply to that
                // category's items, and the original current row is restored afterwards. Example:
                // items typed [TECHNICAL, COMMERCIAL, TECHNICAL] give rowIndexs {0, 2}.
                int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                for (int i = 0; i < typeEntry.size(); i++) {
                    DynamicObject typeEntryRow = typeEntry.get(i);
                    DynamicObjectCollection subEntry = typeEntryRow.getDynamicObjectCollection("subentryentity");
                    // A fresh list per category keeps one category's indexes from leaking into the
                    // next.
                    rowArray = new ArrayList<Integer>();
                    for (int j = 0; j < subEntry.size(); j++) {
                        DynamicObject subEntryRow = subEntry.get(j);
                        if (EvalItemType.TECHNICAL.getVal().equals(subEntryRow.getString("type"))) {
                            rowArray.add(Integer.valueOf(j));
                        }
                    }
                    int[] rowIndexs = new int[rowArray.size()];
                    for (int j = 0; j < rowArray.size(); j++) {
                        rowIndexs[j] = rowArray.get(j).intValue();
                    }
                    this.getModel().setEntryCurrentRowIndex("entryentity", i);
                    this.getModel().deleteEntryRows("subentryentity", rowIndexs);
                }
                this.getModel().setEntryCurrentRowIndex("entryentity", currentRow);
            } else if (BidOpenTypeEnum.MULTI.getValue().equals(evalType)) {
                this.getView().setEnable(Boolean.TRUE, "scoretype");
                EntryGrid subEntryEntity = this.getView().getControl("subentryentity");
                subEntryEntity.setColumnProperty("type", "l", null);
            }
        }
        // 当修改得分方式
        if (StringUtils.equals("scoretype", fieldKey)) {
            ChangeData[] changeDataArr = e.getChangeSet();
            String type = (String)changeDataArr[0].getNewValue();
            // Categories are rebuilt first and the first row is selected afterwards, because the
            // rebuild recreates every row.
            setFlexStatusByType(type);
            clickFristRows();
        }
        // 当修改采购组织时
        if (StringUtils.equals("org", fieldKey)) {
            // A new organization resets the layout to SUM and the field rules to STANDARD with
            // MULTI captions, without writing those values into scoretype, scoremode or evaltype.
            setFlexStatusByType(ScoreType.SUM.getVal());
            setControlMustInputByType(ScoreMode.STANDARD.getVal(), BidOpenTypeEnum.MULTI.getValue());
        }
    }

    /**
     * 设置控件必填项根据总得分和标准得分 分别为满分和权重
     * @param type
     */
    public void setControlMustInputByType(String type, String evalType) {
        FieldEdit scoreControl = this.getView().getControl("score");
        FieldEdit weightControl = this.getView().getControl("weight");
        // STANDARD items are measured by score: weight is zeroed on each returned item row and
        // hidden. Any other mode zeroes and hides score and requires weight instead, so only the
        // visible measure keeps values.
        if (ScoreMode.STANDARD.getVal().equals(type)) {
            DynamicObjectCollection colls = this.getModel().getEntryEntity("subentryentity");
            if (colls != null && !colls.isEmpty()) {
                for (int j = 0; j < colls.size(); j++) {
                    this.getModel().setValue("weight", java.math.BigDecimal.ZERO, j);
                }
            }
            this.getView().setVisible(Boolean.TRUE, "score");
            this.getView().setVisible(Boolean.FALSE, "weight");
            scoreControl.setMustInput(true);
            weightControl.setMustInput(false);
        } else {
            DynamicObjectCollection colls = this.getModel().getEntryEntity("subentryentity");
            if (colls != null && !colls.isEmpty()) {
                for (int j = 0; j < colls.size(); j++) {
                    this.getModel().setValue("score", java.math.BigDecimal.ZERO, j);
                }
            }
            this.getView().setVisible(Boolean.FALSE, "score");
            this.getView().setVisible(Boolean.TRUE, "weight");
            scoreControl.setMustInput(false);
            weightControl.setMustInput(true);
        }
        // The item type stays required in both modes.
        FieldEdit typeControl = this.getView().getControl("type");
        typeControl.setMustInput(true);
        // 设置总得分方式
        setScoreTypeItem(type, evalType);
    }

    /**
     * 设置总得分方式
     */
    public void setScoreTypeItem(String type, String evalType) {
        // Captions start with the two-sided wording and are replaced by one-sided wording for
        // TECHNICAL or BUSSINESS. WEIGHT mode then overrides them again with percentage wording,
        // split the same way. Example: WEIGHT with BUSSINESS leaves both items reading "commercial
        // weight 100%".
        String sumCaption = ResManager.loadKDString("技术标加商务标满分100分", "BidEvalTemplateEdit_0",
                "scm-bid-formplugin",
                new Object[0]);
        String partCaption = ResManager.loadKDString("技术标和商务标满分各100分", "BidEvalTemplateEdit_1",
                "scm-bid-formplugin",
                new Object[0]);
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(evalType)) {
            sumCaption = ResManager.loadKDString("技术标满分100分", "BidEvalTemplateEdit_2",
                    "scm-bid-formplugin",
                    new Object[0]);
            partCaption = ResManager.loadKDString("技术标满分100分", "BidEvalTemplateEdit_2",
                    "scm-bid-formplugin",
                    new Object[0]);
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(evalType)) {
            sumCaption = ResManager.loadKDString("商务标满分100分", "BidEvalTemplateEdit_3",
                    "scm-bid-formplugin",
                    new Object[0]);
            partCaption = ResManager.loadKDString("商务标满分100分", "BidEvalTemplateEdit_3",
                    "scm-bid-formplugin",
                    new Object[0]);
        }
        if (ScoreMode.WEIGHT.getVal().equals(type)) {
            sumCaption = ResManager.loadKDString("技术标加商务标权重100%", "BidEvalTemplateEdit_4",
                    "scm-bid-formplugin",
                    new Object[0]);
            partCaption = ResManager.loadKDString("技术标和商务标权重各100%", "BidEvalTemplateEdit_5",
                    "scm-bid-formplugin",
                    new Object[0]);
            if (BidOpenTypeEnum.TECHNICAL.getValue().equals(evalType)) {
                sumCaption = ResManager.loadKDString("技术标权重100%", "BidEvalTemplateEdit_6",
                        "scm-bid-formplugin",
                        new Object[0]);
                partCaption = ResManager.loadKDString("技术标权重100%", "BidEvalTemplateEdit_6",
                        "scm-bid-formplugin",
                        new Object[0]);
            } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(evalType)) {
                sumCaption = ResManager.loadKDString("商务标权重100%", "BidEvalTemplateEdit_7",
                        "scm-bid-formplugin",
                        new Object[0]);
                partCaption = ResManager.loadKDString("商务标权重100%", "BidEvalTemplateEdit_7",
                        "scm-bid-formplugin",
                        new Object[0]);
            }
        }
        // Only the captions vary; the values are always SUM then PART, so a stored scoretype still
        // matches an item after the list is replaced.
        List<ComboItem> items = new ArrayList<ComboItem>();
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
        ComboEdit scoreType = this.getView().getControl("scoretype");
        scoreType.setComboItems(items);
    }

    /**
     * 设置评标类型及评标类型是否可见
     * @param type
     */
    public void setFlexStatusByType(String type) {
        // The grid is cleared first, so its content comes only from dataEntities plus the rows
        // added below.
        this.getModel().deleteEntryData("entryentity");
        boolean isAddNew = false;
        // SUM copies snapshot rows in order while they are DEFAULT; at the first other row it
        // stops and appends one fresh DEFAULT row. Example: a snapshot of [TECHNICAL, COMMERCIAL]
        // copies nothing and ends with a single DEFAULT row.
        if (ScoreType.SUM.getVal().equals(type)) {
            if (dataEntities != null && !dataEntities.isEmpty()) {
                for (DynamicObject dataEntity : dataEntities) {
                	if(EvalItemType.DEFAULT.getVal().equals(dataEntity.getString("type1"))) { 
                		 this.getModel().createNewEntryRow("entryentity",dataEntity);
                	}else {
                		 isAddNew=true;
                		break;
                	}
                }
            }
            if (isAddNew) {
                int i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1", EvalItemType.DEFAULT.getVal(), i);// 单据体类型
            }
        } else {
            // Other score types copy rows while they are not DEFAULT; at the first DEFAULT row
            // they stop and append a TECHNICAL and a COMMERCIAL row. Example: [DEFAULT] becomes
            // [TECHNICAL, COMMERCIAL]. An empty or null snapshot adds no rows in either branch.
            if (dataEntities != null && !dataEntities.isEmpty()) {
                for (DynamicObject dataEntity : dataEntities) {
                	if(!EvalItemType.DEFAULT.getVal().equals(dataEntity.getString("type1"))) { 
                		 this.getModel().createNewEntryRow("entryentity",dataEntity);
                	}else {
                		 isAddNew=true;
                		break;
                	}
                }
            }
            if (isAddNew) {
                int i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1", EvalItemType.TECHNICAL.getVal(), i);// 单据体类型
                i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1", EvalItemType.COMMERCIAL.getVal(), i);// 单据体类型
            }
        }
        // Panel and type-column visibility follow the same score type as the rows just built.
        setTypeVisible(type);
    }

    /**
     * 设置评标类型是否可见
     * @param type
     */
    public void setTypeVisible(String type) {
        SplitContainer splitContainer = this.getControl(this.getSectionSplitContainer());
        // SUM passes true for the left side of the split container and shows the item type column;
        // any other value passes false and hides that column.
        if (ScoreType.SUM.getVal().equals(type)) {
            splitContainer.changeFlexStatus(SplitDirection.left, true);
            this.getView().setVisible(Boolean.TRUE, "type");
        } else {
            splitContainer.changeFlexStatus(SplitDirection.left, false);
            this.getView().setVisible(Boolean.FALSE, "type");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Under a category whose type1 is set and is not DEFAULT, newentry is cancelled and an
        // item row is created with the category's type copied in; for example, a TECHNICAL
        // category yields a TECHNICAL item. DEFAULT categories, or rows without type1, let the
        // normal operation run.
        if (StringUtils.equals(operateKey, "newentry")) {
            EntryGrid grid = this.getView().getControl("entryentity");
            IEntryOperate modeOperate = grid.getModel();
            int sectionRow = modeOperate.getEntryCurrentRowIndex("entryentity");
            DynamicObject sectionEntry = modeOperate.getEntryRowEntity("entryentity", sectionRow);
            if(sectionEntry != null){
                Object typeObj = sectionEntry.get("type1");
                if(typeObj != null){
                    String type = sectionEntry.get("type1").toString();
                    if(!EvalItemType.DEFAULT.getVal().equals(type)) {
                        args.setCancel(true);
                        int i = this.getModel().createNewEntryRow("subentryentity");
                        this.getModel().setValue("type", type, i);
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, "org")) {
            List<Long> pos = getHasPermOrgs();
            // A null permission list leaves the organization picker unfiltered.
            if (pos == null) {
                return;
            }
            QFilter qFilter = new QFilter("id", "in", pos);
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            return;
        } else if (StringUtils.equals(fieldKey, "quotationscoresch")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Schemes depend on the organization: without one, the user gets a tip and the picker
            // is cancelled; otherwise only schemes whose org equals the selected organization's
            // primary key are listed.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择采购组织。", "BidEvalTemplateEdit_10",
                        "scm-bid-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            Object orgId = org.getPkValue();
            QFilter qFilter = new QFilter("org", "=", orgId);
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            return;
        }
    }
    
    public List<Long> getHasPermOrgs() {
        // The user id from the request context must be numeric for parseLong; organizations are
        // fetched for this form's entity and the given permission item id.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, this.getView().getEntityId(), "47156aff000000ac");
        return hasPermOrgs;
    }

}
