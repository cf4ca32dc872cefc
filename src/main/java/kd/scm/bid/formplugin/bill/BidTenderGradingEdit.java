/*
 * Fills and manages the supplier grid "tendergrading" of one bid section, shown inside a
 * bid-evaluation summary parent view and driven by custom parameters the parent passes in (appId,
 * bidOpenId, openSectionId, evalType, isOnlineEval and others). Dynamic result columns are built
 * first: column metadata, then entity properties, then runtime controls. On new data the grid gets
 * one row per qualifying supplier of the bid-opening record, and saved results, online per-expert
 * results, clarification data and evaluation advice are layered onto those rows before the
 * parent's bidevalresult rows are re-ranked. Edits are mirrored into the parent page cache and
 * parent saveadvice rows, and cellClick and its dialogs depend on this view's page-cache keys
 * "row", "technical_..." and "commercial_...".
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;
import kd.scm.bid.formplugin.bill.util.TenderGradingUtil;

/**
 * 评标汇总投标分录评审插件
 */
public class BidTenderGradingEdit extends AbstractFormPlugin implements RowClickEventListener, CellClickListener, ClickListener {

    // 评标（开标）记录服务
    protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();

    // 评审工具类
    protected TenderGradingUtil tenderGradingUtil = new TenderGradingUtil();

    protected IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();

    /**
     * 给动态实体添加属性
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source here is the show parameter itself, so the same bidOpenId and appId that
        // getEntityType and beforeBindData read later are taken from it, which keeps the column
        // set, the registered properties and the runtime controls built from one consistent input.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // appId is a prefix for entity names elsewhere in this plugin (for example appId +
        // "_bidopen"), so a missing value would produce unusable entity names downstream.
        String appId = (String) formShowParameter.getCustomParam("appId");

        // 获取开标记录id
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        // 获取控件模型
        EntryAp evalScoreEntryAp = tenderGradingUtil.createTenderGradingAp(bidOpenId, appId);

        /*********** 将动态模型绑定到实体上 *********start*/
        Map<String, Object> mapEntry = new HashMap<>();
        // The item id has to equal the grid key tendergrading so the generated columns are merged
        // into that grid; only the "columns" part of the generated control map is passed on, not
        // the whole control definition.
        mapEntry.put("id", "tendergrading");
        mapEntry.put("columns", evalScoreEntryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
        /***********将动态模型绑定到实体上*********end*/
    }


    /**
     * 注册动态属性
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type from the event is cloned and the dynamic properties are
        // registered on the clone, which is then set as the new type, so the instance handed in by
        // the event is not modified; a CloneNotSupportedException is rethrown as a KDException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        // The event carries no show parameter, so the parameters are read from the view; they must
        // be the same bidOpenId and appId used for the columns or the grid would show columns
        // without matching model properties.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        String appId = (String) formShowParameter.getCustomParam("appId");

        // Registers one property per dynamic column on the cloned type, using the same inputs as
        // createTenderGradingAp so column keys and property names correspond.
        tenderGradingUtil.registerDynamicProps(newMainType, bidOpenId, appId);

        e.setNewEntityType(newMainType);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Before binding, the source is the concrete FormView, which gives direct access to the
        // show parameter used to rebuild the same entry metadata again.
        FormView formView = (FormView) e.getSource();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String appId = (String) formShowParameter.getCustomParam("appId");

        // 获取开标记录id
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        // 获取控件模型
        EntryAp evalScoreEntryAp = tenderGradingUtil.createTenderGradingAp(bidOpenId, appId);


        // The grid control has static items only; the runtime controls of the dynamic columns are
        // appended to its item list below so the grid can bind them.
        EntryGrid entryGrid = this.getView().getControl("tendergrading");
        /*************动态属性模型和界面控件绑定 *********start*/
        List<Control> fieldEdits = ((Container) evalScoreEntryAp.buildRuntimeControl()).getItems();
        // Each runtime control gets this view attached before it joins the grid; for a container
        // the children are attached too, because the grid adds only the container itself and its
        // children would otherwise have no view to read from or write to.
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                Container c = (Container) fieldEdit;
                for (Control control : c.getItems()) {
                    control.setView(this.getView());
                }
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(c);
            } else {
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }
        }
        /*************动态属性模型和界面控件绑定 *********end*/

        // 锁定投标分录
        setSupplierEntryLock();

        // 隐藏投标分录
        setSupplierEntryVisible();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // techevalresult and busevalresult are dynamic columns created in onGetControl, so
        // getControl can return null when the column was not generated; items are only set when
        // the control exists.
        ComboEdit techEvalResult = getView().getControl("techevalresult");
        if (techEvalResult != null) {
            techEvalResult.setComboItems(getEvalResultComboItemList());
        }

        ComboEdit busEvalResult = getView().getControl("busevalresult");
        if (busEvalResult != null) {
            busEvalResult.setComboItems(getEvalResultComboItemList());
        }

        // 不需要出现弹窗
        this.getModel().setDataChanged(false);

        // Visibility is applied again after binding with the same custom parameters as before
        // binding, so columns made visible during binding end up hidden according to evalType,
        // rate bidding, method and online flags.
        setSupplierEntryVisible();


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only delegates to the base class; no operation result is handled here.
        super.afterDoOperation(args);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Cell clicks on the supplier grid drive advice editing, attachment viewing and the
        // purchase detail link, all handled in cellClick.
        EntryGrid entryGrid = this.getView().getControl("tendergrading");
        entryGrid.addCellClickListener(this);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action ids match the CloseCallBack ids created in cellClick for the two advice
        // columns; any other callback, including the purchase detail one, is ignored here.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "techevaladvice")) {
            receiveLargerText(closedCallBackEvent, "techevaladvice");
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "bsevaladvice")) {
            receiveLargerText(closedCallBackEvent, "bsevaladvice");
        }
    }

    /**
     * Stores the advice text returned from the large-text dialog for the grid row cached under
     * "row": once in the parent's saveadvice rows of the matching section, keyed by that row index
     * as seq, and once in the grid row itself, in both the plain and the _tag field.
     */
    public void receiveLargerText(ClosedCallBackEvent args, String key) {
        // A null return value means the dialog closed without returning text, so nothing is
        // written and no view or cache is refreshed.
        if (args.getReturnData() == null) {
            return;
        }
        // 标评标意见
        String returnData = (String) args.getReturnData();

        // 评标汇总父界面
        DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        // Advice is persisted through the parent summary entity, because the offline branch of
        // insertTenderGradingRow reads it back from the parent's saveadvice rows when the grid is
        // rebuilt.
        DynamicObjectCollection evalTenderSectionCol = parentDataEntity.getDynamicObjectCollection("evaltendersection");
        // 包号名称
        Object sectionName = this.getView().getFormShowParameter().getCustomParam("sectionName");
        // Holds the seq values of existing saveadvice rows as strings so the clicked row index can
        // be looked up with indexOf.
        List<String> seqSet = new ArrayList<>();
        for (DynamicObject evalTenderSection : evalTenderSectionCol) {
            Object evalsectionname = evalTenderSection.getString("evalsectionname");
            // The section is matched by name against the sectionName custom parameter; equals is
            // called on that parameter, so it must be present.
            if (sectionName.equals(evalsectionname)) {
                // 已保存的评标意见集合
                DynamicObjectCollection saveadviceList = evalTenderSection.getDynamicObjectCollection("saveadvice");

                // The row index was put into this view's page cache by cellClick just before the
                // dialog opened; without that entry parseInt would fail.
                String clickRowText = this.getView().getPageCache().get("row");
                int clickRowCount = Integer.parseInt(clickRowText);
                seqSet.clear();
                // The seq list is rebuilt for each matching section, since it was cleared just
                // above and each section has its own saveadvice rows.
                for (DynamicObject saveadvice : saveadviceList) {
                    String seq = saveadvice.get("seq").toString();
                    seqSet.add(seq);
                }

                // Example: saveadvice rows with seq 0 and 2 and a click on row 2 update the
                // existing seq-2 row; a click on row 3 finds no "3" and appends a new saveadvice
                // row with seq 3.
                if (seqSet.indexOf(String.valueOf(clickRowCount)) != -1) {
                    for (DynamicObject saveadvice : saveadviceList) {
                        // The seq is read back as an int here, while the lookup above compared
                        // strings; both refer to the same clicked grid row index.
                        int seq = (int) saveadvice.get("seq");
                        if (seq == clickRowCount) {
                            if ("techevaladvice".equals(key)) {
                                // The plain field and the _tag field both receive the full
                                // returned text, so either can be read back later.
                                saveadvice.set("savetechevaladvice", returnData);
                                saveadvice.set("savetechevaladvice_tag", returnData);
                            } else {
                                saveadvice.set("savebsevaladvice", returnData);
                                saveadvice.set("savebsevaladvice_tag", returnData);
                            }
                            break;
                        }
                    }
                } else {
                    // A new saveadvice row is created only for a row index not saved before, so
                    // each clicked row keeps a single advice record per section.
                    DynamicObject dynamicObject = saveadviceList.addNew();
                    dynamicObject.set("seq", clickRowCount);
                    if ("techevaladvice".equals(key)) {
                        dynamicObject.set("savetechevaladvice", returnData);
                        dynamicObject.set("savetechevaladvice_tag", returnData);
                    } else {
                        dynamicObject.set("savebsevaladvice", returnData);
                        dynamicObject.set("savebsevaladvice_tag", returnData);
                    }
                }

                // The grid row at the clicked index is updated directly, so the text shows without
                // rebuilding the grid; the index used here is the grid row index cached by
                // cellClick.
                DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                // 投标分录
                DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
                if (key.equals("techevaladvice")) {
                    supplierEntryCol.get(clickRowCount).set("techevaladvice", returnData);
                    supplierEntryCol.get(clickRowCount).set("techevaladvice_tag", returnData);
                } else {
                    supplierEntryCol.get(clickRowCount).set("bsevaladvice", returnData);
                    supplierEntryCol.get(clickRowCount).set("bsevaladvice_tag", returnData);
                }
            }
        }

        // 更新视图
        this.getView().updateView();
        // 更新缓存
        this.getView().getModel().updateCache();
        // Both models' caches are refreshed after the direct data-entity writes, so this view and
        // the parent pick up the changed advice values.
        this.getView().getParentView().getModel().updateCache();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The platform asks for controls by key; the two result columns exist only as dynamic
        // columns, so a ComboEdit bound to the tendergrading entry is supplied for each of them
        // here.
        String key = e.getKey();
        // 为技术标、商务标评审结果列创建下拉控件
        if (key.equals("techevalresult")) {
            // The combo is tied to this view and entry so afterBindData can retrieve it through
            // getControl and set its items.
            ComboEdit techEvalResultEdit = new ComboEdit();
            techEvalResultEdit.setKey(key);
            techEvalResultEdit.setEntryKey("tendergrading");
            techEvalResultEdit.setView(this.getView());
            e.setControl(techEvalResultEdit);
        } else if (key.equals("busevalresult")) {
            ComboEdit techEvalResultEdit = new ComboEdit();
            techEvalResultEdit.setKey(key);
            techEvalResultEdit.setEntryKey("tendergrading");
            techEvalResultEdit.setView(this.getView());
            e.setControl(techEvalResultEdit);
        }
    }

    /**
     * Returns the two result options: value "1" with the pass caption and value "0" with the fail
     * caption; the ranking comparators and the default in setTechOrBusEvalResult rely on exactly
     * these two values.
     */
    public List<ComboItem> getEvalResultComboItemList() {
        List<ComboItem> comboItemList = new ArrayList<>();

        ComboItem comboItem1 = new ComboItem();
        comboItem1.setValue("1");
        comboItem1.setCaption(new LocaleString(ResManager.loadKDString("合格","BidTenderGradingEdit_0" ,"scm-bid-formplugin", new Object[0])));
        comboItemList.add(comboItem1);

        ComboItem comboItem2 = new ComboItem();
        comboItem2.setValue("0");
        comboItem2.setCaption(new LocaleString(ResManager.loadKDString("不合格","BidTenderGradingEdit_1" ,"scm-bid-formplugin", new Object[0])));
        comboItemList.add(comboItem2);

        return comboItemList;
    }

    // 隐藏投标分录
    public void setSupplierEntryVisible() {
        // The Boolean custom parameters are unboxed into primitives, so isOnlineEval and
        // isRateBidding must be present in the show parameter or a NullPointerException is thrown.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取评标方式
        String evalType = (String) formShowParameter.getCustomParam("evalType");
        // 是否线上评标
        boolean isOnlineEval = (Boolean) formShowParameter.getCustomParam("isOnlineEval");
        // 是否费率竞价
        boolean isRateBidding = (Boolean) formShowParameter.getCustomParam("isRateBidding");
        // 评标方法 code
        String evaluatedMethod = (String) formShowParameter.getCustomParam("evaluatedMethod");
        // 如果是竞标类型是技术标
        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {
            // 隐藏商务标评标意见、商务标评标结果
            this.getView().setVisible(Boolean.FALSE, "bsevaladvice", "busevalresult", "busevalresultcollect", "supplier_comfile", "supplier_rate", "supplier_tenderprice",
                    "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration", "float_scale");
        } else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)) {
            // 如果是竞标类型是商务标
            this.getView().setVisible(Boolean.FALSE, "supplier_techfile", "techevaladvice", "techevalresult", "techevalresultcollect");
            // For business-only evaluation with rate bidding, the rate column is shown and the
            // price and tax columns are hidden, since the supplier's rate is the bid figure in
            // that case.
            if (isRateBidding) { // 如果是费率竞价
                this.getView().setVisible(Boolean.TRUE, "supplier_rate"); // 打开费率栏
                this.getView().setVisible(Boolean.FALSE, "techevaladvice", "techevalresult", "supplier_tenderprice",
                        "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale");
            } else {
                this.getView().setVisible(Boolean.FALSE, "supplier_rate");// 隐藏费率竞价栏

            }
        } else if (StringUtils.equals(BidOpenTypeEnum.MULTI.getValue(), evalType)) {
            // 如果是竞标类型是技术商务标
            if (isRateBidding) {
                // Technical-plus-business evaluation with rate bidding keeps both advice and
                // result columns but swaps the price columns for the rate column.
                this.getView().setVisible(Boolean.TRUE, "supplier_rate"); // 打开费率栏
                this.getView().setVisible(Boolean.FALSE, "supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat");

            } else {
                this.getView().setVisible(Boolean.FALSE, "supplier_rate");// 隐藏费率竞价栏
            }
        }

        // With the DL evaluation method the pass/fail result columns and their summaries are
        // hidden, independent of evalType.
        if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)) {
            this.getView().setVisible(Boolean.FALSE, "techevalresult", "techevalresultcollect", "busevalresult", "busevalresultcollect");
        }
        // 针对线下评标，隐藏技术汇总结果和商务汇总结果
        if (!isOnlineEval) {
            // Offline evaluation has no per-expert online results, so the two summary columns
            // filled by setTechEvalAndBusResultCollect are hidden.
            this.getView().setVisible(Boolean.FALSE, "techevalresultcollect", "busevalresultcollect");
        }

    }

    public void setSupplierEntryLock() {
        // The lock depends on the parent summary's status, not on this view's data.
        String billStatus = getView().getParentView().getModel().getDataEntity(true).getString("billstatus");
        // In the auditing, audited and submitted states the result combos become read-only; any
        // other status leaves them editable.
        if (BillStatusEnum.AUDITING.getVal().equals(billStatus) || BillStatusEnum.AUDITED.getVal().equals(billStatus) || BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
            // 投标分录
            DynamicObjectCollection tenderGradingCol = this.getModel().getEntryEntity("tendergrading");
            // Disables the two result cells row by row using the row index, so every existing grid
            // row is locked; rows added after this call are not covered.
            for (int i = 0; i < tenderGradingCol.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, "techevalresult", "busevalresult");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is examined.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();

        // 值未变化时不处理
        if (newVal != null && newVal.equals(oldVal)) {
            // Returns only when a non-null new value equals the old one; a change where the new
            // value is null always proceeds.
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The section id and evalType form the cache keys and decide which result is mirrored.
        Long openSectionId = (Long) formShowParameter.getCustomParam("openSectionId");
        String evalType = (String) formShowParameter.getCustomParam("evalType");

        String fieldKey = e.getProperty().getName();

        // The parent's page cache is the shared store that setTechOrBusEvalResult reads first, so
        // results edited here win over saved and online results when the grid is rebuilt.
        IPageCache parentPageCache = getView().getParentView().getPageCache();

        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // Any change to either result column rewrites the cache entries for every grid row, not
        // only the edited row.
        if ("techevalresult".equals(fieldKey) || "busevalresult".equals(fieldKey)) {
            // 投标分录
            DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                String supplierId = supplierEntry.getString("supplier");
                // 技术标key
                String techEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_tech_", openSectionId, supplierId);
                // 商务标key
                String bsEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_bus_", openSectionId, supplierId);

                // For technical-plus-business evaluation both results are cached; for a single
                // type only that type's result, so the other key keeps whatever it held before.
                if (StringUtils.equals(evalType, BidOpenTypeEnum.MULTI.getValue())) {
                    parentPageCache.put(techEvalResultKey, supplierEntry.getString("techevalresult"));
                    parentPageCache.put(bsEvalResultKey, supplierEntry.getString("busevalresult"));
                } else {
                    if (StringUtils.equals(evalType, BidOpenTypeEnum.TECHNICAL.getValue())) {
                        parentPageCache.put(techEvalResultKey, supplierEntry.getString("techevalresult"));
                    } else if (StringUtils.equals(evalType, BidOpenTypeEnum.BUSSINESS.getValue())) {
                        parentPageCache.put(bsEvalResultKey, supplierEntry.getString("busevalresult"));
                    }
                }
            }
        }

    }

    /**
     * 更新数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid is filled only for newly created data; reopening the view creates new data
        // again, which is why cached and saved results are merged in.
        this.insertTenderGradingRow();
    }

    /**
     * Builds the grid and re-ranks the parent in stages: saved result details are loaded into a
     * key map, one row is added per qualifying supplier of the matching opening section, results
     * and online summaries are applied, clarification data overrides prices and files, advice is
     * filled from online records or the parent's saveadvice rows, and finally the parent's
     * bidevalresult rows are sorted and numbered according to the evaluation method.
     */
    public void insertTenderGradingRow() {
        this.getView().getPageCache();
        // Rows are added to the data entity directly, not through the model's row-creation API.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // 是否线上评标
        boolean isOnlineEval = (Boolean) formShowParameter.getCustomParam("isOnlineEval");
        // appId
        String appId = (String) formShowParameter.getCustomParam("appId");
        // 开标ID
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        // 评标ID
        Long bidEvaluationId = (Long) formShowParameter.getCustomParam("bidEvaluationId");
        // 标段ID
        Long openSectionId = (Long) formShowParameter.getCustomParam("openSectionId");
        // 是否多包
        boolean enableMultiSection = (Boolean) formShowParameter.getCustomParam("enableMultiSection");
        // 标段名
        String sectionName = (String) formShowParameter.getCustomParam("sectionName");
        // 竞标类型
        String evalType = (String) formShowParameter.getCustomParam("evalType");
        // 项目ID
        Long bidProject = (Long) formShowParameter.getCustomParam("bidProject");
        // 查询评审分录map
        Map<String, String> tenderGradingDetailMap = new HashMap<>(16);
        // 获取查询评审分录对象
        DynamicObject[] tenderGradingDetailLoadArray = BusinessDataServiceHelper.load("bid_tendergradingdetail",
                "evaluationid,opensectionid,supplierid,techevalresult,busevalresult", new QFilter[]{new QFilter("evaluationid", "=", bidEvaluationId)}
        );
        // 将查询条件封装成map
        for (DynamicObject tenderGradingDetailLoad : tenderGradingDetailLoadArray) {
            // Saved results are keyed as prefix, opening section id and supplier id; for example
            // section 11 and supplier 22 give "proficient_tech_11_22" and "proficient_bus_11_22".
            String techEvalResultKey = "proficient_tech_" + tenderGradingDetailLoad.get("opensectionid") + "_" + tenderGradingDetailLoad.get("supplierid");
            String busEvalResultKey = "proficient_bus_" + tenderGradingDetailLoad.get("opensectionid") + "_" + tenderGradingDetailLoad.get("supplierid");
            // Every saved detail contributes both keys, even when one of the two results is empty,
            // so containsKey below is true for a supplier whenever any detail row exists for it.
            tenderGradingDetailMap.put(techEvalResultKey, tenderGradingDetailLoad.getString("techevalresult"));
            tenderGradingDetailMap.put(busEvalResultKey, tenderGradingDetailLoad.getString("busevalresult"));
        }
        // 获取开标记录对象
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, appId + "_" + "bidopen");
        // When the bid-opening record is missing, no rows, results, clarifications or advice are
        // filled, but the ranking stage below still runs on whatever rows exist.
        if (bidOpen != null) {
            // 获取文件套附件数量
            Map<String, Integer> fileCountMap = this.getBidOpenFileCount(bidOpen);
            // 获取开标标段集合
            DynamicObjectCollection bidOpenSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
            // 遍历获取的开标标段集合
            for (DynamicObject bidOpenSection : bidOpenSectionCol) {
                // The section name is used in the file-count keys, matching the format built in
                // getBidOpenFileCount.
                String currentSectionName = bidOpenSection.getString("sectionname");
                // Only the opening section equal to openSectionId contributes rows; other sections
                // are skipped.
                if (openSectionId.equals(bidOpenSection.getLong("id"))) {
                    // 开标标段的投标分录集合
                    DynamicObjectCollection bidOpenSupplierEntry = bidOpenSection.getDynamicObjectCollection("supplierentry");
                    // 评标汇总分录
                    DynamicObjectCollection evalSupplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
                    // 将要保存的开标供应商信息插入评标明细分录
                    if (bidOpenSupplierEntry != null && bidOpenSupplierEntry.size() > 0) {
                        // 遍历开标投标分录
                        for (int k = 0; k < bidOpenSupplierEntry.size(); k++) {
                            // Each opening supplier entry is read for its supplier, invalid flag
                            // and tendered flag; the supplier must be set because its id is read
                            // unconditionally.
                            DynamicObject openSupplierEntry = bidOpenSupplierEntry.get(k);
                            DynamicObject supplier = openSupplierEntry.getDynamicObject("supplier");
                            boolean supplierInvalid = openSupplierEntry.getBoolean("supplier_isinvalid");
                            boolean isTender = openSupplierEntry.getBoolean("supplier_istender");
                            // 是否已保存评审结果
                            Boolean saveDbFlag = Boolean.FALSE;
                            // 技术标key
                            String techKey = "proficient_tech_" + openSectionId + "_" + supplier.getString("id");
                            // 商务标key
                            String bsKey = "proficient_bus_" + openSectionId + "_" + supplier.getString("id");
                            // 技术文件套key
                            String techFileKey = String.format("%s_%s_%s", currentSectionName, supplier.getString("id"), "tech");
                            // 商务文件套key
                            String comFileKey = String.format("%s_%s_%s", currentSectionName, supplier.getString("id"), "com");
                            // A saved result for either key marks the supplier as already
                            // evaluated, and such a supplier gets a row even if it did not tender
                            // or was invalidated; otherwise only tendered, valid suppliers get a
                            // row.
                            if (!CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                                if (tenderGradingDetailMap.containsKey(techKey) || tenderGradingDetailMap.containsKey(bsKey)) {
                                    saveDbFlag = Boolean.TRUE;
                                }
                            }
                            // 已投标且有效的供应商，或已保存评审结果的供应商
                            if ((isTender && !supplierInvalid) || saveDbFlag) {
                                // 新增分录行
                                DynamicObject evalSupplierEntry = evalSupplierEntryCol.addNew();
                                // seq is the supplier's index in the opening entry, so skipped
                                // suppliers leave gaps in seq values.
                                evalSupplierEntry.set("seq", k);
                                // The supplier reference is stored by primary key; the supplier
                                // name is copied separately because clarification and online
                                // advice are matched by name.
                                evalSupplierEntry.set("supplier", supplier.getPkValue());
                                evalSupplierEntry.set("bidopensectionid", openSectionId);
                                // 保存标段
                                evalSupplierEntry.set("sectionname", sectionName);
                                evalSupplierEntry.set("suppliername", supplier.get("name"));

                                // Suppliers without an entry in the count map show 0 files instead
                                // of null.
                                Integer techFileCount = fileCountMap.get(techFileKey) != null ? fileCountMap.get(techFileKey) : 0;
                                Integer comFileCount = fileCountMap.get(comFileKey) != null ? fileCountMap.get(comFileKey) : 0;
                                evalSupplierEntry.set("supplier_techfile", techFileCount);
                                evalSupplierEntry.set("supplier_comfile", comFileCount);
                                // The opening rate is multiplied by 100 before display; for
                                // example an opening value of 0.05 becomes 5.00. The tax rate
                                // below is scaled the same way.
                                evalSupplierEntry.set("supplier_rate", openSupplierEntry.getBigDecimal("supplier_rate").multiply(new BigDecimal("100")));
                                evalSupplierEntry.set("supplier_tenderprice", openSupplierEntry.getBigDecimal("supplier_tenderprice"));
                                evalSupplierEntry.set("supplier_taxrate", openSupplierEntry.getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")));
                                evalSupplierEntry.set("supplier_pricevat", openSupplierEntry.getBigDecimal("supplier_pricevat"));
                                evalSupplierEntry.set("supplier_exceptvat", openSupplierEntry.getBigDecimal("supplier_exceptvat"));
                                evalSupplierEntry.set("isfrombackbid", openSupplierEntry.getBoolean("supplier_isfrombackbid"));
                                evalSupplierEntry.set("supplier_illustration", openSupplierEntry.getString("supplier_illustration"));
                                // The purdetail cell holds the localized link caption; clicking it
                                // is handled in cellClick, which opens the purchase detail tab.
                                evalSupplierEntry.set("purdetail", ResManager.loadKDString("查看", "BidTenderGradingEdit_2", "scm-bid-formplugin", new Object[0]));
                            }
                        }
                    }

                    // 设置技术标、商务标评审结果到投标分录
                    this.setTechOrBusEvalResult(dataEntity, appId, evalType, bidOpenId, openSectionId, isOnlineEval, tenderGradingDetailMap);
                    // 设置技术标汇总、商务标汇总到投标分录
                    if (isOnlineEval) {
                        // Per-expert results exist only for online evaluation, so the summary
                        // columns are filled only in that case.
                        this.setTechEvalAndBusResultCollect(dataEntity, appId, bidOpen, openSectionId);
                    }
                }
            }
            // 获取问题澄清最新的补录数据集合
            Map<String, List<DynamicObject>> clarifyNewDataMap = this.getQuestionClarify(bidEvaluationId, appId, evalType);
            // Clarification data is applied after the opening values, so prices, file counts and
            // detail rows from the latest clarification replace the opening ones.
            if (!CollectionUtils.isEmpty(clarifyNewDataMap)) {
                // 将问题澄清数据设置到供应商投标分录
                this.setClarifyNewDataToSupplierEntry(dataEntity, openSectionId, enableMultiSection, clarifyNewDataMap, appId);
            }

            // Online evaluation collects advice from the completed online evaluation records of
            // the project and evalType; offline evaluation restores advice saved on the parent
            // through receiveLargerText.
            if (isOnlineEval) {
                // 加载线上评标记录
                DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(appId + "_onlinebideval",
                        "bidevaluator,supplier.name,sectionname2,techevaladvice,bsevaladvice," +
                                "techevaladvice_tag,bsevaladvice_tag", new QFilter[]{
                                new QFilter("bidProject", "=", bidProject),
                                new QFilter("billstatus", "=", "C"),
                                new QFilter("evaltype", "=", evalType),
                        });
                //线上评标记录单据
                for (DynamicObject object : dynamicObject) {
                    // Each online evaluation record belongs to one evaluator and lists sections,
                    // each with per-supplier advice.
                    DynamicObjectCollection bidSectionColl = object.getDynamicObjectCollection("bidsectionenroll");
                    String bidevalautor = object.getDynamicObject("bidevaluator").getString("name");
                    //技术评标意见
                    HashMap<String, String> techevaladviceSet = new HashMap<String, String>();
                    //技术评标意见_tag
                    HashMap<String, String> techevaladviceSet_tag = new HashMap<String, String>();
                    //商务评标意见
                    HashMap<String, String> bsevaladviceSet = new HashMap<String, String>();
                    //商务评标意见_tag
                    HashMap<String, String> bsevaladviceSet_tag = new HashMap<String, String>();

                    String techevaladvice = "";
                    String techevaladvice_tag = "";
                    String bsevaladvice = "";
                    String bsevaladvice_tag = "";
                    //评标汇总单据
                    DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
                    // The section name is taken from the first grid row, so this branch needs at
                    // least one row when any online record exists.
                    String sectionname = supplierEntryCol.get(0).getString("sectionname");

                    //线上评标包号分录
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        String sectionname2 = bidSectionColl.get(i).getString("sectionname2");
                        DynamicObjectCollection supplierentryCollection = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");

                        // Only the online section whose name equals the grid's section contributes
                        // advice.
                        if (sectionname.equals(sectionname2)) {
                            //供应商分录
                            for (DynamicObject supplierentry : supplierentryCollection) {
                                String supname = supplierentry.getString("supplier.name");

                                techevaladvice = supplierentry.getString("techevaladvice");
                                techevaladvice_tag = supplierentry.getString("techevaladvice_tag");

                                bsevaladvice = supplierentry.getString("bsevaladvice");
                                bsevaladvice_tag = supplierentry.getString("bsevaladvice_tag");

                                // Advice is keyed by supplier name; a later entry with the same
                                // name in the same record overwrites an earlier one.
                                techevaladviceSet.put(supname, techevaladvice);
                                techevaladviceSet_tag.put(supname, techevaladvice_tag);
                                bsevaladviceSet.put(supname, bsevaladvice);
                                bsevaladviceSet_tag.put(supname, bsevaladvice_tag);
                            }
                        }
                    }

                    //供应商分录
                    for (int i = 0; i < supplierEntryCol.size(); i++) {
                        // Each online record appends one line of the form evaluator:advice plus a
                        // newline to the row's existing value; for example "A:good\n" followed by
                        // evaluator B with advice "ok" gives "A:good\nB:ok\n". Rows are matched by
                        // suppliername.
                        String suppliername = supplierEntryCol.get(i).getString("suppliername");
                        //技术标标评意见
                        supplierEntryCol.get(i).set("techevaladvice", supplierEntryCol.get(i).get("techevaladvice") + bidevalautor + ":" + techevaladviceSet.get(suppliername) + "\n");
                        supplierEntryCol.get(i).set("techevaladvice_tag", supplierEntryCol.get(i).get("techevaladvice_tag") + bidevalautor + ":" + techevaladviceSet_tag.get(suppliername) + "\n");
                        //商务标评意见
                        supplierEntryCol.get(i).set("bsevaladvice", supplierEntryCol.get(i).get("bsevaladvice") + bidevalautor + ":" + bsevaladviceSet.get(suppliername) + "\n");
                        supplierEntryCol.get(i).set("bsevaladvice_tag", supplierEntryCol.get(i).get("bsevaladvice_tag") + bidevalautor + ":" + bsevaladviceSet_tag.get(suppliername) + "\n");
                    }
                }

            } else {
                // Offline advice is restored from the parent summary, where receiveLargerText
                // stores it per section keyed by grid row index.
                DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);

                DynamicObjectCollection evalTenderSectionCol = parentDataEntity.getDynamicObjectCollection("evaltendersection");

                List<String> techevaladviceSet = new ArrayList<>();
                // 遍历评标包号集合
                for (DynamicObject evalTenderSection : evalTenderSectionCol) {
                    // The section is matched here by opensectionid, while receiveLargerText
                    // matches by section name; both must point to the same section row.
                    if (openSectionId.equals(evalTenderSection.getLong("opensectionid"))) {
                        // 已保存的评标意见集合
                        DynamicObjectCollection saveadviceList = evalTenderSection.getDynamicObjectCollection("saveadvice");
                        // 评标汇总分录
                        DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");

                        // The five lists are filled in parallel, so one index gives the seq and
                        // all four advice texts of the same saveadvice row.
                        techevaladviceSet.clear();
                        List<String> seqSet = new ArrayList<>();

                        List<String> techevaladviceSet_tag = new ArrayList<>();
                        List<String> bsevaladviceSet = new ArrayList<>();
                        List<String> bsevaladviceSet_tag = new ArrayList<>();

                        String techevaladvice = "";
                        String techevaladvice_tag = "";
                        String bsevaladvice = "";
                        String bsevaladvice_tag = "";
                        String seq = "";

                        // Collects seq values as strings and the saved advice texts in saveadvice
                        // order.
                        for (DynamicObject svaeadvice : saveadviceList) {
                            seq = svaeadvice.get("seq").toString();
                            techevaladvice = (String) svaeadvice.get("savetechevaladvice");
                            techevaladvice_tag = (String) svaeadvice.get("savetechevaladvice_tag");
                            bsevaladvice = (String) svaeadvice.get("savebsevaladvice");
                            bsevaladvice_tag = (String) svaeadvice.get("savebsevaladvice_tag");
                            seqSet.add(seq);
                            techevaladviceSet.add(techevaladvice);
                            techevaladviceSet_tag.add(techevaladvice_tag);
                            bsevaladviceSet.add(bsevaladvice);
                            bsevaladviceSet_tag.add(bsevaladvice_tag);
                        }
                        // 获取该单据供应商个数，遍历批量赋值
                        for (int i = 0; i < supplierEntryCol.size(); i++) {
                            // Example: saveadvice seqs "0" and "2" make row 0 take list index 0,
                            // row 1 get empty strings, and row 2 take list index 1.
                            int index = seqSet.indexOf(String.valueOf(i));
                            if (index != -1) {
                                supplierEntryCol.get(i).set("techevaladvice", techevaladviceSet.get(index));
                                supplierEntryCol.get(i).set("techevaladvice_tag", techevaladviceSet_tag.get(index));
                                supplierEntryCol.get(i).set("bsevaladvice", bsevaladviceSet.get(index));
                                supplierEntryCol.get(i).set("bsevaladvice_tag", bsevaladviceSet_tag.get(index));
                            } else {
                                // Rows without saved advice are reset to empty strings, so no
                                // value from a previous fill remains.
                                supplierEntryCol.get(i).set("techevaladvice", "");
                                supplierEntryCol.get(i).set("techevaladvice_tag", "");
                                supplierEntryCol.get(i).set("bsevaladvice", "");
                                supplierEntryCol.get(i).set("bsevaladvice_tag", "");
                            }
                        }
                    }
                }
            }
        }
        // 设置最终评标排名
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = this.getView().getParentView().getModel();
        // Both parent values are converted with toString, so evaluatedmethod and evaltype must be
        // set on the parent.
        String evalMethod = parentModel.getValue("evaluatedmethod").toString();
        String evaltype = parentModel.getValue("evaltype").toString();

        // 投标分录集合
        DynamicObjectCollection tenderGradingCol = dataEntity.getDynamicObjectCollection("tendergrading");
        // key为供应商ID，value为技术标评审结果、商务标评审结果、评分、报价金额等信息
        Map<String, Map<String, Object>> mapSupplier = new HashMap<String, Map<String, Object>>();
        // Overwritten on every row, so after the loop it holds the section id of the last grid
        // row; with no rows it stays empty and no parent section matches below.
        String bidopensectionid = "";
        // 遍历投标分录集合
        for (DynamicObject tenderGradingInfo : tenderGradingCol) {
            // 供应商
            String supplierId = tenderGradingInfo.getString("supplier");
            // 开标包号id
            bidopensectionid = tenderGradingInfo.getString("bidopensectionid");
            // 技术标评审结果
            String techevalresult = tenderGradingInfo.getString("techevalresult");
            // 商务标评审结果
            String busevalresult = tenderGradingInfo.getString("busevalresult");

            // Builds one map per supplier id holding its technical and commercial result; a
            // supplier appearing in several rows keeps the results of its last row.
            Map<String, Object> supplierMap = mapSupplier.get(supplierId);
            if (!CollectionUtils.isEmpty(supplierMap)) {
                supplierMap.put("technicalresult", techevalresult);
                supplierMap.put("commercialresult", busevalresult);
            } else {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("technicalresult", techevalresult);
                map.put("commercialresult", busevalresult);
                mapSupplier.put(supplierId, map);
            }
        }
        // 根据评审方法根据来确认是否是商务标评审
        DynamicObject bidEvaluation = parentModel.getDataEntity();
        // Decides whether ranking below looks only at the business result or at both results.
        boolean isBussiness = BidEvaluationUtil.getIsBussiness(evalMethod, evaltype, bidEvaluation);
        // 获取评审决策方法
        DynamicObject evaobject = parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");
        // True only for a non-DL method, business evalType and a bid project whose doctype is
        // MULTI; in that case the technical result is taken from the parent's evaluation result
        // row instead of the grid.
        boolean isMulit = false;
        if (!StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
            if (evaltype.equals("BUSSINESS")) {
                DynamicObject bidprojectInfo = bidEvaluation.getDynamicObject("bidproject");
                String doctype = bidprojectInfo.getString("doctype");
                if (doctype != null && !doctype.equals("")) {
                    if (doctype.equals("MULTI")) {
                        isMulit = true;
                    }
                }
            }
        }
        // 开标包号集合
        DynamicObjectCollection bidsectionenrollCol = parentModel.getDataEntity(true).getDynamicObjectCollection("bidsectionenroll");

        // 遍历开标包号
        for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
            // Finds the parent section entry whose opening section id matches the grid's section;
            // it is compared as a string against bidopensectionid.
            Long opensectid = bidSectionenroll_DO.getLong("opensectid");
            if (opensectid.toString().equals(bidopensectionid)) {
                // 评标结果
                DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                // Copies supplier, name, number, price, scores, candidate and remark from the
                // parent result rows into each supplier's map; suppliers not in the grid have no
                // map and are skipped.
                for (DynamicObject bidevalResult_DOCC : bidevalResult_DOC) {
                    // 评标结果供应商id
                    String supplierId = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();
                    // 通过供应商id获取map集合
                    Map<String, Object> map = mapSupplier.get(supplierId);

                    // 如果map非空 表示该供应商在投标分录中
                    if (!CollectionUtils.isEmpty(map)) {
                        map.put("supplier", bidevalResult_DOCC.get("supplier"));
                        map.put("suppliername", bidevalResult_DOCC.get("suppliername"));
                        map.put("suppliernumber", bidevalResult_DOCC.get("suppliernumber"));
                        map.put("tenderprice", bidevalResult_DOCC.get("tenderprice"));
                        map.put("technicalscore", bidevalResult_DOCC.get("technicalscore"));
                        map.put("commercialscore", bidevalResult_DOCC.get("commercialscore"));
                        map.put("comprehensivescore", bidevalResult_DOCC.get("score"));
                        // Replaces the grid's technical result with the one on the parent result
                        // row when isMulit is set.
                        if (isMulit) {
                            map.put("technicalresult", bidevalResult_DOCC.get("technicalresult"));
                        }
                        map.put("candidate", bidevalResult_DOCC.get("candidate"));
                        map.put("remark", bidevalResult_DOCC.get("remark"));
                    }
                }
            }
        }
        // DX method: ranking by pass/fail and then by tender price ascending, no score involved.
        if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode())) {
            //将MAP转成List，进行排序
            List<Entry<String, Map<String, Object>>> list = new ArrayList<Entry<String, Map<String, Object>>>(mapSupplier.entrySet());
            // The list comes from a HashMap entry set, so entries that compare as equal keep an
            // unspecified order; the sort itself does not reorder equal elements.
            Collections.sort(list, new Comparator<Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Entry<String, Map<String, Object>> o1, Entry<String, Map<String, Object>> o2) {
                    Map<String, Object> map1 = o1.getValue();
                    Map<String, Object> map2 = o2.getValue();

                    BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                    BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");

                    String techevalresult1 = (String) map1.get("technicalresult");
                    String busevalresult1 = (String) map1.get("commercialresult");
                    String techevalresult2 = (String) map2.get("technicalresult");
                    String busevalresult2 = (String) map2.get("commercialresult");
                    // null值赋予默认值
                    if (tenderPrice1 == null) {
                        // A missing price counts as zero, so such a supplier sorts before priced
                        // suppliers whenever price decides.
                        tenderPrice1 = BigDecimal.ZERO;
                    }
                    if (tenderPrice2 == null) {
                        tenderPrice2 = BigDecimal.ZERO;
                    }
                    // An empty or missing result is treated as "0", that is as failed.
                    if (techevalresult1 == null || techevalresult1.equals("")) {
                        techevalresult1 = "0";
                    }
                    if (techevalresult2 == null || techevalresult2.equals("")) {
                        techevalresult2 = "0";
                    }
                    if (busevalresult1 == null || busevalresult1.equals("")) {
                        busevalresult1 = "0";
                    }
                    if (busevalresult2 == null || busevalresult2.equals("")) {
                        busevalresult2 = "0";
                    }
                    //评标方法为单商务标
                    if (isBussiness) {
                        // Business-only case: a passing supplier ("1") always ranks before a
                        // failing one, and suppliers with the same result are ordered by price.
                        // Example: A passes at 120 and B fails at 80, so A ranks first; both
                        // passing at 120 and 80 puts B first.
                        if (busevalresult1.equals("0") && busevalresult2.equals("0")) {
                            return tenderPrice1.compareTo(tenderPrice2);
                        } else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
                            return 1;
                        } else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
                            return -1;
                        } else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
                            return tenderPrice1.compareTo(tenderPrice2);
                        }
                    } else {//评标方法为商务标/技术标
                        // When both suppliers fail at least one result the comparison returns 0,
                        // so failing suppliers are not ordered by price among themselves.
                        if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                            return 0;
                        } else if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && techevalresult2.equals("1") && busevalresult2.equals("1")) {
                            return 1;
                        } else if (techevalresult1.equals("1") && busevalresult1.equals("1") && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                            return -1;
                        } else if (techevalresult1.equals("1") && busevalresult1.equals("1") && techevalresult2.equals("1") && busevalresult2.equals("1")) {
                            // Only suppliers passing both results are ordered by tender price
                            // ascending.
                            return tenderPrice1.compareTo(tenderPrice2);
                        }
                    }
                    // Any result value other than "0" or "1" falls through to here and compares as
                    // equal.
                    return 0;
                }
            });

            // 遍历行项目给 评标结果设置最终排名
            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                if (opensectid.toString().equals(bidopensectionid)) {
                    // 评标结果
                    DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");

                    for (int i = 0; i < bidevalResult_DOC.size(); i++) {
                        DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);
                        // When the sorted list has as many entries as the parent has result rows,
                        // parent row i is overwritten with sorted entry i, including its supplier;
                        // otherwise each parent row looks up its own supplier in the list and
                        // keeps its position.
                        Map<String, Object> map = null;

                        // 判断排序后的集合长度是否等于拿到的集合长度
                        if (list.size() == bidevalResult_DOC.size()) {
                            // 如果是 用循环变量去集合里面取值
                            map = list.get(i).getValue();
                        } else {
                            // 拿到当前供应商主键
                            String toString = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();
                            // 在map集合中过滤找到当前供应商的map
                            map = list.stream()
                                    .filter(l -> {
                                        // Entries for suppliers that were not in the parent result
                                        // rows have no "supplier" value and are excluded by the
                                        // null check.
                                        Map<String, Object> value = l.getValue();
                                        // 供应商可能为空
                                        DynamicObject supplier = (DynamicObject) value.get("supplier");
                                        if (supplier == null) {
                                            return false;
                                        }
                                        return StringUtils.equals(toString, supplier.getPkValue().toString());
                                    })
                                    .map(l -> l.getValue())
                                    .findFirst().orElse(null);

                            // A parent row whose supplier has no grid entry is left unchanged and
                            // gets no new ranking.
                            if (map == null || map.size() == 0) {
                                continue;
                            }
                        }

                        // 给评标结果集赋值
                        bidevalResult_DOCC.set("supplier", map.get("supplier"));
                        bidevalResult_DOCC.set("suppliername", map.get("suppliername"));
                        bidevalResult_DOCC.set("suppliernumber", map.get("suppliernumber"));
                        bidevalResult_DOCC.set("technicalresult", map.get("technicalresult"));
                        bidevalResult_DOCC.set("commercialresult", map.get("commercialresult"));
                        bidevalResult_DOCC.set("tenderprice", map.get("tenderprice"));
                        bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));
                        bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));
                        bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
                        // The ranking is the parent row position plus one, so the first parent row
                        // gets ranking 1.
                        bidevalResult_DOCC.set("ranking", i + 1);
                        bidevalResult_DOCC.set("candidate", map.get("candidate"));
                        bidevalResult_DOCC.set("remark", map.get("remark"));
                    }
                }
            }
        } else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode()))
        {
            // 将MAP转成List，进行排序
            List<Entry<String, Map<String, Object>>> list = new ArrayList<Entry<String, Map<String, Object>>>(mapSupplier.entrySet());
            // DL method: ranking by comprehensive score, without pass/fail checks.
            Collections.sort(list, new Comparator<Entry<String, Map<String, Object>>>() {
                // 综合评分降序，相同时报价升序
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
                    Map<String, Object> map1 = o1.getValue();
                    Map<String, Object> map2 = o2.getValue();

                    BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                    BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");

                    BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                    BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");
                    // null值赋予默认值
                    if (tenderPrice1 == null) {
                        tenderPrice1 = BigDecimal.ZERO;
                    }
                    if (tenderPrice2 == null) {
                        tenderPrice2 = BigDecimal.ZERO;
                    }

                    if (comprehensivescore1 == null) {
                        comprehensivescore1 = BigDecimal.ZERO;
                    }
                    if (comprehensivescore2 == null) {
                        comprehensivescore2 = BigDecimal.ZERO;
                    }

                    // When the decision way's name equals the localized low-price caption, only
                    // the tender price decides, ascending; scores are ignored.
                    if (evaobject != null) {
                        String evaname = evaobject.getString("name");
                        if (StringUtils
                                .equals(
                                        evaname,
                                        ResManager
                                                .loadKDString(
                                                        "合理低价法", "BidTenderGradingEdit_5",
                                                        "scm-bid-formplugin",
                                                        new Object[0]))) {
                            return tenderPrice1.compareTo(tenderPrice2);
                        }
                    }

                    // Otherwise a higher score ranks first and equal scores fall back to the lower
                    // price. Example: 90 and 85 put the 90 first; 90 and 90 at prices 100 and 120
                    // put the 100 first.
                    if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                        return tenderPrice1.compareTo(tenderPrice2);
                    } else {
                        // Arguments are swapped for descending score order.
                        return comprehensivescore2.compareTo(comprehensivescore1);
                    }
                }
            });

            // 遍历行项目给 评标结果设置最终排名
            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                // Same write-back rules as for the DX method: position-based when the counts
                // match, supplier lookup otherwise.
                Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                if (opensectid.toString().equals(bidopensectionid)) {
                    // 评标结果
                    DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");

                    for (int i = 0; i < bidevalResult_DOC.size(); i++) {
                        DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);
                        Map<String, Object> map = null;

                        // 判断排序后的集合长度是否等于拿到的集合长度
                        if (list.size() == bidevalResult_DOC.size()) {
                            // 如果是 用循环变量去集合里面取值
                            map = list.get(i).getValue();
                        } else {
                            // 拿到当前供应商主键
                            String toString = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();
                            // 在map集合中过滤找到当前供应商的map
                            map = list.stream().filter(l -> {
                                Map<String, Object> value = l.getValue();
                                // 供应商可能为空
                                DynamicObject supplier = (DynamicObject) value.get("supplier");
                                if (supplier == null) {
                                    return false;
                                }
                                return StringUtils.equals(toString, supplier.getPkValue().toString());
                            }).map(l -> l.getValue()).findFirst().orElse(null);
                            if (map == null || map.size() == 0) {
                                continue;
                            }
                        }
                        // 给评标结果集赋值
                        bidevalResult_DOCC.set("supplier", map.get("supplier"));
                        bidevalResult_DOCC.set("suppliername", map.get("suppliername"));
                        bidevalResult_DOCC.set("suppliernumber", map.get("suppliernumber"));
                        bidevalResult_DOCC.set("technicalresult", map.get("technicalresult"));
                        bidevalResult_DOCC.set("commercialresult", map.get("commercialresult"));
                        bidevalResult_DOCC.set("tenderprice", map.get("tenderprice"));
                        bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));
                        bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));
                        bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
                        bidevalResult_DOCC.set("ranking", i + 1);
                        bidevalResult_DOCC.set("candidate", map.get("candidate"));
                        bidevalResult_DOCC.set("remark", map.get("remark"));
                    }
                }
            }
        } else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL_DX.getCode())) {
            // 将MAP转成List，进行排序
            List<Entry<String, Map<String, Object>>> list = new ArrayList<Entry<String, Map<String, Object>>>(mapSupplier.entrySet());
            // DL_DX method: pass/fail decides the group first, and inside a group the DL ordering
            // by price or by score and price applies.
            Collections.sort(list, new Comparator<Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
                    Map<String, Object> map1 = o1.getValue();
                    Map<String, Object> map2 = o2.getValue();

                    BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                    BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");

                    String techevalresult1 = (String) map1.get("technicalresult");
                    String busevalresult1 = (String) map1.get("commercialresult");
                    String techevalresult2 = (String) map2.get("technicalresult");
                    String busevalresult2 = (String) map2.get("commercialresult");

                    BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                    BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");
                    // null值赋予默认值
                    if (tenderPrice1 == null) {
                        tenderPrice1 = BigDecimal.ZERO;
                    }
                    if (tenderPrice2 == null) {
                        tenderPrice2 = BigDecimal.ZERO;
                    }
                    if (comprehensivescore1 == null) {
                        comprehensivescore1 = BigDecimal.ZERO;
                    }
                    if (comprehensivescore2 == null) {
                        comprehensivescore2 = BigDecimal.ZERO;
                    }

                    if (techevalresult1 == null || techevalresult1.equals("")) {
                        techevalresult1 = "0";
                    }
                    if (techevalresult2 == null || techevalresult2.equals("")) {
                        techevalresult2 = "0";
                    }
                    if (busevalresult1 == null || busevalresult1.equals("")) {
                        busevalresult1 = "0";
                    }
                    if (busevalresult2 == null || busevalresult2.equals("")) {
                        busevalresult2 = "0";
                    }
                    // Business-only case: suppliers with the same business result are ordered by
                    // the DL rule; a passing supplier ranks before a failing one.
                    if (isBussiness) {
                        if (busevalresult1.equals("0") && busevalresult2.equals("0")) {
                            if (evaobject != null) {
                                String evaname = evaobject.getString("name");
                                if (StringUtils
                                        .equals(
                                                evaname,
                                                ResManager
                                                        .loadKDString(
                                                                "合理低价法",
                                                                "BidTenderGradingEdit_5",
                                                                "scm-bid-formplugin",
                                                                new Object[0]))) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            // Example without the low-price decision way: two failing suppliers
                            // scoring 70 and 75 are ordered 75 first, and equal scores fall back
                            // to the lower price.
                            if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            } else {
                                return comprehensivescore2.compareTo(comprehensivescore1);
                            }
                        } else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
                            // A failing supplier sorts after a passing one in either argument
                            // order, since the mirrored case returns -1.
                            return 1;
                        } else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
                            return -1;
                        } else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
                            if (evaobject != null) {
                                String evaname = evaobject.getString("name");
                                if (StringUtils
                                        .equals(
                                                evaname,
                                                ResManager
                                                        .loadKDString(
                                                                "合理低价法",
                                                                "BidTenderGradingEdit_5",
                                                                "scm-bid-formplugin",
                                                                new Object[0]))) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            } else {
                                return comprehensivescore2.compareTo(comprehensivescore1);
                            }
                        }
                    } else {
                        // When both suppliers fail at least one result, unlike the DX method, they
                        // are still ordered by the DL rule instead of comparing as equal.
                        if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                            if (evaobject != null) {
                                String evaname = evaobject.getString("name");
                                if (StringUtils
                                        .equals(
                                                evaname,
                                                ResManager
                                                        .loadKDString(
                                                                "合理低价法",
                                                                "BidTenderGradingEdit_5",
                                                                "scm-bid-formplugin",
                                                                new Object[0]))) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            } else {
                                return comprehensivescore2.compareTo(comprehensivescore1);
                            }
                        } else if ((techevalresult1.equals("0") || busevalresult1.equals("0")) && techevalresult2.equals("1") && busevalresult2.equals("1")) {
                            return 1;
                        } else if (techevalresult1.equals("1") && busevalresult1.equals("1") && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                            return -1;
                        } else if (techevalresult1.equals("1") && busevalresult1.equals("1") && (techevalresult2.equals("1") || busevalresult2.equals("1"))) {
                            if (evaobject != null) {
                                String evaname = evaobject.getString("name");
                                if (StringUtils
                                        .equals(
                                                evaname,
                                                ResManager
                                                        .loadKDString(
                                                                "合理低价法",
                                                                "BidTenderGradingEdit_5",
                                                                "scm-bid-formplugin",
                                                                new Object[0]))) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            } else {
                                return comprehensivescore2.compareTo(comprehensivescore1);
                            }
                        }
                    }
                    // Result values other than "0" or "1" reach this point and compare as equal.
                    return 0;
                }
            });

            // 遍历行项目给 评标结果设置最终排名
            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                // Same write-back rules as for the other two methods.
                Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                if (opensectid.toString().equals(bidopensectionid)) {
                    // 评标结果
                    DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");

                    for (int i = 0; i < bidevalResult_DOC.size(); i++) {
                        DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);
                        Map<String, Object> map = null;
                        // 判断排序后的集合长度是否等于拿到的集合长度
                        if (list.size() == bidevalResult_DOC.size()) {
                            // 如果是 用循环变量去集合里面取值
                            map = list.get(i).getValue();
                        } else {
                            // 拿到当前供应商主键
                            String toString = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();
                            // 在map集合中过滤找到当前供应商的map
                            map = list.stream().filter(l -> {
                                Map<String, Object> value = l.getValue();
                                // 供应商可能为空
                                DynamicObject supplier = (DynamicObject) value.get("supplier");
                                if (supplier == null) {
                                    return false;
                                }
                                return StringUtils.equals(toString, supplier.getPkValue().toString());
                            }).map(l -> l.getValue()).findFirst().orElse(null);
                            if (map == null || map.size() == 0) {
                                continue;
                            }
                        }
                        // 给评标结果集赋值
                        bidevalResult_DOCC.set("supplier", map.get("supplier"));
                        bidevalResult_DOCC.set("suppliername", map.get("suppliername"));
                        bidevalResult_DOCC.set("suppliernumber", map.get("suppliernumber"));
                        bidevalResult_DOCC.set("technicalresult", map.get("technicalresult"));
                        bidevalResult_DOCC.set("commercialresult", map.get("commercialresult"));
                        bidevalResult_DOCC.set("tenderprice", map.get("tenderprice"));
                        bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));
                        bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));
                        bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
                        bidevalResult_DOCC.set("ranking", i + 1);
                        bidevalResult_DOCC.set("candidate", map.get("candidate"));
                        bidevalResult_DOCC.set("remark", map.get("remark"));
                    }
                }
            }
        }
        // Only the parent's bidevalresult grid is refreshed; sendFormAction then passes the queued
        // view actions to the parent so the changes appear there.
        parentView.updateView("bidevalresult");
        // 将界面动作发送到父界面
        this.getView().sendFormAction(parentView);
    }


    /**
     * 获取各标段供应商的文件套附件数量
     *
     * @param tempBidOpen
     * @return
     */
    public Map<String, Integer> getBidOpenFileCount(DynamicObject tempBidOpen) {
        // Counts attachments for every section and supplier of the opening record; the key is
        // section name, supplier id and "tech" or "com", for example "Lot1_1001_tech" mapped to 3.
        Map<String, Integer> fileCountMap = new HashMap<>();
        // 获取开标标段集合
        DynamicObjectCollection bidSectionCol = tempBidOpen.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSection : bidSectionCol) {
            String currentSectionName = bidSection.getString("sectionname");
            // 供应商信息分录
            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                // Every supplier entry must carry a supplier, since its id is read without a null
                // check.
                Long currentSupplierId = supplierEntry.getDynamicObject("supplier").getLong("id");
                // 标段名+技术文件Key
                String techKey = String.format("%s_%s_%s", currentSectionName, currentSupplierId, "tech");
                // 标段名+商务文件Key
                String comKey = String.format("%s_%s_%s", currentSectionName, currentSupplierId, "com");
                // 技术文件套附件
                DynamicObjectCollection techAttachCol = supplierEntry.getDynamicObjectCollection("supplier_techattach");
                // A repeated section name and supplier pair overwrites the earlier count.
                fileCountMap.put(techKey, techAttachCol.size());
                // 商务文件套附件
                DynamicObjectCollection comAttachCol = supplierEntry.getDynamicObjectCollection("supplier_comattach");
                fileCountMap.put(comKey, comAttachCol.size());
            }

        }
        return fileCountMap;

    }

    /**
     * 设置技术汇总、商务汇总
     *
     * @param dataEntity
     * @param appId
     * @param bidOpen
     * @param openSectionId
     */
    public void setTechEvalAndBusResultCollect(DynamicObject dataEntity, String appId, DynamicObject bidOpen, Long openSectionId) {
        // 获取当前开标标段的线上评标结果
        Map<String, Object> onlineEvalResult = bidEvaluationService.getOnlineEvalResult(appId, new QFilter[]{
                new QFilter("bidopenid", "=", bidOpen.getPkValue()),
                new QFilter("bidsection.opensrcsectionid", "=", openSectionId),
                new QFilter("billstatus", "=", "C")});

        // Collects the distinct expert ids of the opening record; entries without an expert are
        // skipped.
        Set<String> evaluatorIdSet = new HashSet<String>();
        // 获取该开标记录的评标专家
        DynamicObjectCollection proficientCol = bidOpen.getDynamicObjectCollection("bidopen_proficient");
        for (DynamicObject proficientEntry : proficientCol) {
            DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
            if (proficient != null) {
                evaluatorIdSet.add(proficient.getString("id"));
            }
        }
        // 投标分录
        DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
        for (DynamicObject supplierEntry : supplierEntryCol) {
            // Only rows of the current opening section receive per-expert results.
            if (openSectionId.equals(supplierEntry.getLong("bidopensectionid"))) {
                String supplierId = supplierEntry.getString("supplier");
                for (String evaluatorId : evaluatorIdSet) {
                    // Per-expert keys add the expert id between section and supplier, for example
                    // section 11, expert 5 and supplier 22 give "proficient_tech_11_5_22"; the
                    // value goes into the row property named "proficient_tech_" plus the expert
                    // id.
                    String techKey = "proficient_tech_" + openSectionId + "_" + evaluatorId + "_" + supplierId;
                    Object techEvaluatorEvalResult = onlineEvalResult.get(techKey);
                    // A missing result leaves the property untouched instead of writing null.
                    if (techEvaluatorEvalResult != null) {
                        supplierEntry.set("proficient_tech_" + evaluatorId, techEvaluatorEvalResult);
                    }
                    String bsKey = "proficient_bus_" + openSectionId + "_" + evaluatorId + "_" + supplierId;
                    Object bsEvaluatorEvalResult = onlineEvalResult.get(bsKey);
                    if (bsEvaluatorEvalResult != null) {
                        supplierEntry.set("proficient_bus_" + evaluatorId, bsEvaluatorEvalResult);
                    }
                }
            }
        }
    }

    /**
     * 设置技术标、商务标评审结果到投标分录
     *
     * @param dataEntity
     * @param appId
     * @param evalType
     * @param bidOpenId
     * @param openSectionId
     * @param isOnlineEval
     * @param tenderGradingDetailMap
     */
    public void setTechOrBusEvalResult(DynamicObject dataEntity, String appId, String evalType, Long bidOpenId, Long openSectionId, boolean isOnlineEval, Map<String, String> tenderGradingDetailMap) {
        // 投标分录
        DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
        // 遍历投标分录
        for (DynamicObject supplierEntry : supplierEntryCol) {
            // Only rows of the current opening section are filled.
            if (openSectionId.equals(supplierEntry.getLong("bidopensectionid"))) {
                String supplierId = supplierEntry.getString("supplier");
                // Results edited in this view are mirrored into the parent page cache by
                // propertyChanged, so cached values take precedence over saved and online ones.
                IPageCache parentPageCache = getView().getParentView().getPageCache();
                // 技术标评审结果key
                String techEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_tech_", openSectionId, supplierId);
                // 商务标评审结果key
                String bsEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_bus_", openSectionId, supplierId);
                // 从cache中获取技术标评审结果
                String techEvalResult = parentPageCache.get(techEvalResultKey);
                // Source order: parent page cache first, then the saved detail map, then, for
                // online evaluation, the online result, and finally the default "1".
                if (StringUtils.isEmpty(techEvalResult) && !CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                    techEvalResult = tenderGradingDetailMap.get(techEvalResultKey);
                }
                // 从cache中获取商务标评审结果

                String bsEvalResult = parentPageCache.get(bsEvalResultKey);
                if (StringUtils.isEmpty(bsEvalResult) && !CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                    bsEvalResult = tenderGradingDetailMap.get(bsEvalResultKey);
                }
                // 如果是线上评标并且评审结果为空，则从线上获取
                if (isOnlineEval) {
                    // The online result is queried at most once per row and only when one of the
                    // two results is still empty.
                    if (StringUtils.isEmpty(techEvalResult) || StringUtils.isEmpty(bsEvalResult)) {
                        Map<String, Object> onlineEvalResult = bidEvaluationService.getOnlineEvalResult(appId, new QFilter[]{
                                new QFilter("bidopenid", "=", bidOpenId),
                                new QFilter("bidsection.opensrcsectionid", "=", openSectionId), new QFilter("billstatus", "=", "C")
                        });
                        // Keys from getEvalResultKey are used directly against the online result
                        // map, so its keys must follow the same format.
                        if (StringUtils.isEmpty(techEvalResult) && !CollectionUtils.isEmpty(onlineEvalResult)) {
                            techEvalResult = onlineEvalResult.get(techEvalResultKey) != null ? onlineEvalResult.get(techEvalResultKey).toString() : null;
                        }
                        if (StringUtils.isEmpty(bsEvalResult)) {
                            bsEvalResult = onlineEvalResult.get(bsEvalResultKey) != null ? onlineEvalResult.get(bsEvalResultKey).toString() : null;
                        }
                    }
                }
                // 如果专家没有评审的情况下，默认技术标/商务标评审结果为合格
                techEvalResult = StringUtils.isEmpty(techEvalResult) ? "1" : techEvalResult;
                // Example: cache empty, saved detail "0" for technical and nothing for business,
                // offline evaluation: technical becomes "0" and business becomes "1".
                bsEvalResult = StringUtils.isEmpty(bsEvalResult) ? "1" : bsEvalResult;
                // Which fields are written depends on evalType; for a single type the other result
                // field keeps its value.
                if (StringUtils.equals(evalType, BidOpenTypeEnum.MULTI.getValue())) {
                    supplierEntry.set("techevalresult", techEvalResult);
                    supplierEntry.set("busevalresult", bsEvalResult);
                } else {
                    if (StringUtils.equals(evalType, BidOpenTypeEnum.TECHNICAL.getValue())) {
                        supplierEntry.set("techevalresult", techEvalResult);
                    } else if (StringUtils.equals(evalType, BidOpenTypeEnum.BUSSINESS.getValue())) {
                        supplierEntry.set("busevalresult", bsEvalResult);
                    }
                }
            }
        }
    }

    /**
     * 将问题澄清数据设置到供应商投标分录
     *
     * @param dataEntity
     * @param openSectionId
     * @param enableMultiSection
     * @param clarifyNewDataMap
     * @param appId
     */
    public void setClarifyNewDataToSupplierEntry(DynamicObject dataEntity, Long openSectionId, boolean enableMultiSection, Map<String, List<DynamicObject>> clarifyNewDataMap, String appId) {
        // 页面缓存
        IPageCache pageCache = this.getView().getPageCache();
        // 评标汇总单据的 投标分录集合
        DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
        // For each grid row the newest clarification is looked up by supplier id, supplier name
        // and section name joined with "&&".
        for (DynamicObject supplierEntry : supplierEntryCol) {
            // 供应商ID
            String supplierId = supplierEntry.getString("supplier");
            // 供应商
            String supplierName = supplierEntry.getString("suppliername");
            // 包号
            String sectionName = supplierEntry.getString("sectionname");
            // 根据供应商ID+供应商名称+包号获取问题澄清数据
            String key = supplierId + "&&" + supplierName + "&&" + sectionName;
            // The lookup expects map keys of the form supplierId&&supplierName&&sectionName;
            // getQuestionClarify groups by the raw clarifysupplier value.
            List<DynamicObject> clarifyNewDataList = clarifyNewDataMap.get(key);
            // With a single section, a key ending in "&&" without section name is tried as
            // fallback; with multiple sections a row without a section match is skipped.
            if (CollectionUtils.isEmpty(clarifyNewDataList)) {
                // 如果是多包 跳过本次循环
                if (enableMultiSection) {
                    continue;
                } else {
                    // 如果不是多包
                    clarifyNewDataList = clarifyNewDataMap.get(supplierId + "&&" + supplierName + "&&");
                    if (CollectionUtils.isEmpty(clarifyNewDataList)) {
                        continue;
                    }
                }
            }

            // The page-cache keys built from this suffix are read by cellClick, so an attachment
            // click opens the clarification instead of the opening files.
            String cacheKeySuffix = sectionName + "_" + supplierId;
            // 补录数据集合
            for (DynamicObject clarifyNewData : clarifyNewDataList) {
                // 将补录单据内部数据拿出来赋值
                clarifyNewData = BusinessDataServiceHelper.loadSingle(clarifyNewData.getPkValue(), appId + "_questionclarify");
                // A TECHNICAL clarification only replaces the technical file count; any other
                // type, business or MULTI, replaces the commercial file count and the prices.
                String clarifyType = clarifyNewData.getString("clarifytype");
                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifyType)) {
                    List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(clarifyNewData.getDynamicObjectType().getName(), clarifyNewData.getPkValue(), "techattachment");
                    supplierEntry.set("supplier_techfile", techAttachments.size());
                    // Stores the clarification id under "technical_" + section + "_" + supplier
                    // for the technical attachment cell.
                    pageCache.put("technical_" + cacheKeySuffix, clarifyNewData.getString("id"));
                } else {
                    List<Map<String, Object>> comAttachments = AttachmentServiceHelper.getAttachments(clarifyNewData.getDynamicObjectType().getName(), clarifyNewData.getPkValue(), "commercattachment");
                    // A MULTI clarification replaces both file counts and registers its id for
                    // both attachment cells.
                    if (BidOpenTypeEnum.MULTI.getValue().equals(clarifyType)) {
                        List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(clarifyNewData.getDynamicObjectType().getName(), clarifyNewData.getPkValue(), "techattachment");
                        supplierEntry.set("supplier_comfile", comAttachments.size());
                        supplierEntry.set("supplier_techfile", techAttachments.size());
                        pageCache.put("commercial_" + cacheKeySuffix, clarifyNewData.getString("id"));
                        pageCache.put("technical_" + cacheKeySuffix, clarifyNewData.getString("id"));
                    } else {
                        supplierEntry.set("supplier_comfile", comAttachments.size());
                        pageCache.put("commercial_" + cacheKeySuffix, clarifyNewData.getString("id"));
                    }
                    // Prices come from the clarification; the clarification's pricevat field is
                    // the tax rate, multiplied by 100 as for opening data, for example 0.13
                    // becomes 13.
                    supplierEntry.set("supplier_tenderprice", clarifyNewData.getBigDecimal("tenderprice"));
                    supplierEntry.set("supplier_taxrate", clarifyNewData.getBigDecimal("pricevat").multiply(new BigDecimal(100)));
                    supplierEntry.set("supplier_pricevat", clarifyNewData.get("tax"));
                    supplierEntry.set("supplier_exceptvat", clarifyNewData.getBigDecimal("notaxtenderprice"));
                    // The rate is copied as is, without the ×100 scaling applied to the opening
                    // rate.
                    supplierEntry.set("supplier_rate", clarifyNewData.get("rate"));
                    DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
                    DynamicObjectCollection evalTenderSectionCol = parentDataEntity.getDynamicObjectCollection("evaltendersection");
                    // Only the parent section for the current opening section is updated.
                    for (DynamicObject evalTenderSection : evalTenderSectionCol) {
                        if (!openSectionId.equals(evalTenderSection.getLong("opensectionid"))) {
                            continue;
                        }
                        DynamicObjectCollection supplierDetailList = evalTenderSection.getDynamicObjectCollection("supplierdetail");
                        DynamicObjectCollection clarifySupplierDetailCol = null;
                        // Finds the clarification section with the same name as the parent
                        // section; without one the parent section is left unchanged.
                        DynamicObjectCollection clarifyBidSectionCol = clarifyNewData.getDynamicObjectCollection("bidsection");
                        for (DynamicObject clarifyBidSection : clarifyBidSectionCol) {
                            String clarifySectionName = clarifyBidSection.getString("sectionname");
                            String evlaSectionName = evalTenderSection.getString("evalsectionname");
                            if (StringUtils.equals(clarifySectionName, evlaSectionName)) {
                                clarifySupplierDetailCol = clarifyBidSection.getDynamicObjectCollection("supplierdetail");
                                break;
                            }
                        }
                        if (clarifySupplierDetailCol == null) {
                            continue;
                        }
                        // Indexes the clarification's detail rows by a composite key so each
                        // parent detail row can find its counterpart.
                        HashMap<String, DynamicObject> supplierDetailMap = new HashMap<>();
                        if (clarifySupplierDetailCol != null) {
                            for (DynamicObject supplierDetail : clarifySupplierDetailCol) {
                                DynamicObject supplier = supplierDetail.getDynamicObject("pursupplier");
                                DynamicObject biddingDetailMaterial = supplierDetail.getDynamicObject("materialid");
                                if (supplier != null) {
                                    String purEntryContent = supplierDetail.getString("purentrycontent");
                                    // Blank or literal "null" content counts as empty so both
                                    // sides build the same key.
                                    if (StringUtils.isBlank(purEntryContent) || "null".equals(purEntryContent)) {
                                        purEntryContent = "";
                                    }
                                    // Key = section name, supplier id, content, material pk,
                                    // project id and description, joined with "_"; for example
                                    // section "S1", supplier 42, empty content, material 7, no
                                    // project and description "bolt" give "S142__7__bolt".
                                    String supplierDetailKey = sectionName + supplier.getString("id") + '_' + purEntryContent + '_' + (biddingDetailMaterial == null ? "" : biddingDetailMaterial.getPkValue()) + '_' + (supplierDetail.getDynamicObject("purentryproject") == null ? "" : supplierDetail.getDynamicObject("purentryproject").getString("id")) + '_' + (supplierDetail.getString("materialdes") == null ? "" : supplierDetail.getString("materialdes"));
                                    supplierDetailMap.put(supplierDetailKey, supplierDetail);
                                }

                            }
                            if (supplierDetailMap == null || CollectionUtils.isEmpty(supplierDetailMap)) {
                                continue;
                            }
                            // Parent detail rows are keyed the same way, and only rows with a
                            // matching clarification row are overwritten.
                            for (DynamicObject supplierDetail : supplierDetailList) {
                                DynamicObject supplier = supplierDetail.getDynamicObject("pursupplier");
                                DynamicObject biddingDetailMaterial = supplierDetail.getDynamicObject("materialid");
                                if (supplier != null) {
                                    String purEntryContent = supplierDetail.getString("purentrycontent");
                                    if (StringUtils.isBlank(purEntryContent) || "null".equals(purEntryContent)) {
                                        purEntryContent = "";
                                    }
                                    String supplierDetailKey = sectionName + supplier.getString("id") + '_' + purEntryContent + '_' + (biddingDetailMaterial == null ? "" : biddingDetailMaterial.getPkValue()) + '_' + (supplierDetail.getDynamicObject("purentryproject") == null ? "" : supplierDetail.getDynamicObject("purentryproject").getString("id")) + '_' + (supplierDetail.getString("materialdes") == null ? "" : supplierDetail.getString("materialdes"));
                                    // Rows without a supplier or without a matching key keep their
                                    // opening values.
                                    DynamicObject clarifySupplierDetail = supplierDetailMap.get(supplierDetailKey);
                                    if (clarifySupplierDetail != null) {
                                        this.updateSupplierDetail(clarifySupplierDetail, supplierDetail);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Passes the queued actions to the parent and refreshes its detail and section grids after
        // all rows and clarifications are processed.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().getParentView().updateView("supplierdetail");
        this.getView().getParentView().updateView("evaltendersection");
    }

    @Override
    public void cellClick(CellClickEvent arg) {
        // Only the advice columns, the two file columns and purdetail trigger an action; other
        // columns only update the cached row.
        String itemName = arg.getFieldKey();
        String typeName = null;
        String type = null;
        // typeName is passed to the opening file form; the clarification branch uses attachKey
        // instead.
        if ("supplier_techfile".equals(itemName)) {
            typeName = "techattachment";
            type = "techFile";
        } else if ("supplier_comfile".equals(itemName)) {
            typeName = "busattachment";
            type = "comFile";
        }
        IPageCache pageCache = getView().getPageCache();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        boolean isOnlineEval = (Boolean) formShowParameter.getCustomParam("isOnlineEval");
        String appId = (String) formShowParameter.getCustomParam("appId");
        // Every click needs isOnlineEval and selectSectionRow in the show parameter, since they
        // are unboxed before the column is checked.
        int selectSectionRow = (int) formShowParameter.getCustomParam("selectSectionRow");
        IFormView parentView = this.getView().getParentView();
        String billStatus = parentView.getModel().getDataEntity(true).getString("billstatus");

        int clickRowCount = arg.getRow();
        // Every click records the row index, which receiveLargerText reads after the advice dialog
        // closes.
        pageCache.put("row", clickRowCount + "");

        // The dialog shows the _tag field, the text that receiveLargerText and the online fill
        // keep there.
        if (StringUtils.equals("techevaladvice", itemName)) {
            EntryGrid supplierEntryGrid = (EntryGrid) arg.getSource();
            IEntryOperate supplierEntryOperate = supplierEntryGrid.getModel();
            // 单据投标分录
            DynamicObject supplierEntry = supplierEntryOperate.getEntryRowEntity(supplierEntryGrid.getKey(), clickRowCount);

            String techevaladvice_tag = supplierEntry.getString("techevaladvice_tag");

            // 打开长文本
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_largertextedit");
            showParameter.setCustomParam("fieldKey", "techevaladvice");
            showParameter.setCaption(ResManager.loadKDString("技术标评标意见", "BidTenderGradingEdit_3",
                    "scm-bid-formplugin",
                    new Object[0]));

            // A single trailing newline is removed, so the text ending in "\n" from the online
            // fill is displayed without an empty last line.
            showParameter.setCustomParam("largeTextValue", techevaladvice_tag.endsWith("\n") ? techevaladvice_tag.substring(0, techevaladvice_tag.length() - 1) : techevaladvice_tag);
            // Online advice and advice on a submitted, auditing or audited summary open read-only
            // with no callback, so nothing is written back.
            if (isOnlineEval) {
                showParameter.setCustomParam("lock", Boolean.TRUE);
            } else if (BillStatusEnum.AUDITING.getVal().equals(billStatus) || BillStatusEnum.AUDITED.getVal().equals(billStatus) || BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                showParameter.setCustomParam("lock", Boolean.TRUE);
            } else {
                // The callback id "techevaladvice" is what closedCallBack uses to route the
                // returned text into the technical advice fields.
                CloseCallBack callBack = new CloseCallBack(this, "techevaladvice");
                showParameter.setCloseCallBack(callBack);
            }
            // 模态打开
            OpenStyle openStyle3 = showParameter.getOpenStyle();
            // Opened modally so the row cached under "row" is still the clicked row when the
            // callback arrives.
            openStyle3.setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        } else if (StringUtils.equals("bsevaladvice", itemName)) {
            EntryGrid supplierEntryGrid = (EntryGrid) arg.getSource();
            IEntryOperate supplierEntryOperate = supplierEntryGrid.getModel();
            // 单据投标分录
            DynamicObject supplierEntry = supplierEntryOperate.getEntryRowEntity(supplierEntryGrid.getKey(), clickRowCount);

            String bsevaladvice_tag = supplierEntry.getString("bsevaladvice_tag");

            // 打开长文本
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_largertextedit");
            showParameter.setCustomParam("fieldKey", "bsevaladvice");
            showParameter.setCaption(ResManager.loadKDString("商务标评标意见", "BidTenderGradingEdit_4", "scm-bid-formplugin", new Object[0]));
            // Same trailing-newline stripping as the technical advice; the callback id
            // "bsevaladvice" routes the text into the business advice fields.
            showParameter.setCustomParam("largeTextValue", bsevaladvice_tag.endsWith("\n") ? bsevaladvice_tag.substring(0, bsevaladvice_tag.length() - 1) : bsevaladvice_tag);

            if (isOnlineEval) {
                showParameter.setCustomParam("lock", Boolean.TRUE);
            } else if (BillStatusEnum.AUDITING.getVal().equals(billStatus) || BillStatusEnum.AUDITED.getVal().equals(billStatus)
                    || BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                showParameter.setCustomParam("lock", Boolean.TRUE);
            } else { // 设置返回回调
                CloseCallBack callBack = new CloseCallBack(this, "bsevaladvice");
                showParameter.setCloseCallBack(callBack);
            }
            // 模态打开
            OpenStyle openStyle3 = showParameter.getOpenStyle();
            openStyle3.setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
        // Attachment cells work on the parent's section row selected when this view was opened,
        // given by selectSectionRow.
        if ("supplier_techfile".equals(itemName) || "supplier_comfile".equals(itemName)) {
            EntryGrid grid = (EntryGrid) this.getView().getParentView().getControl("evaltendersection");
            IEntryOperate operate = grid.getModel();
            DynamicObject sectionEntry = operate.getEntryRowEntity("evaltendersection", selectSectionRow);
            // sectionId is the opening section id from the parent section entry and is passed to
            // the file form next to the section id found by name.
            Long sectionId = parentView.getModel().getEntryEntity("evaltendersection").get(selectSectionRow).getLong("opensectionid");
            EntryGrid supplierEntryGrid = (EntryGrid) arg.getSource();
            IEntryOperate supplierEntryOperate = supplierEntryGrid.getModel();
            DynamicObject supplierEntry = supplierEntryOperate.getEntryRowEntity(supplierEntryGrid.getKey(), clickRowCount);
            Long supplierId = supplierEntry.getLong("supplier");
            String sectionName = sectionEntry.getString("evalsectionname");
            DynamicObject bidProject = parentView.getModel().getDataEntity(true).getDynamicObject("bidproject");
            boolean isHistory = false;
            // The status INVALIDXX opens the files as history.
            if (BillStatusEnum.INVALIDXX.getVal().equals(billStatus)) {
                isHistory = true;
            }
            // 是否来源于澄清数据标志位
            boolean fromClarifyFlag = false;
            // 创建缓存key
            String cacheKey = "";
            // 附件key
            String attachKey = "";
            if ("supplier_techfile".equals(itemName)) {
                cacheKey = "technical_" + sectionName + "_" + supplierId;
                attachKey = "techattachment";
            } else if ("supplier_comfile".equals(itemName)) {
                // The cache key format matches the one written by
                // setClarifyNewDataToSupplierEntry, so a clarification for this section and
                // supplier is found here.
                cacheKey = "commercial_" + sectionName + "_" + supplierId;
                attachKey = "commercattachment";
            }

            // 获取缓存中的补录数据的ID
            String clarifyNewDataId = pageCache.get(cacheKey);
            // 判断是否有补录数据标志位
            if (!StringUtils.isEmpty(clarifyNewDataId)) {
                // A cached clarification id means the latest clarification supersedes the opening
                // files for this cell.
                fromClarifyFlag = true;
            }
            // 如果没有补录数据
            if (!fromClarifyFlag) {
                // 获取开标记录id
                Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
                // Only the id and section names of the opening record are loaded, just enough to
                // find the section's primary key.
                DynamicObject tempBidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id,bidsection,sectionname");
                DynamicObjectCollection bidSection = tempBidOpen.getDynamicObjectCollection("bidsection");
                Long openSectionId = null;
                // The opening section is found by name; with no match openSectionId stays null and
                // is passed on as such.
                for (int i = 0; i < bidSection.size(); i++) {
                    // 如果是当前包号所对应得实体
                    if (bidSection.get(i).getString("sectionname").equals(sectionName)) {
                        // 获取本包的主键id
                        openSectionId = (Long) bidSection.get(i).getPkValue();
                        break;
                    }
                }

                Map<String, Object> map = new HashMap<>();
                map.put("formId", appId + "_" + "supplier_file");
                FormShowParameter para = FormShowParameter.createFormShowParameter(map);
                para.setCustomParam("bidopenid", bidOpenId);
                para.setCustomParam("bidProjectId", bidProject.getPkValue());
                para.setCustomParam("sectionId", sectionId);
                para.setCustomParam("openSectionId", openSectionId);
                para.setCustomParam("sectionName", sectionName);
                para.setCustomParam("supplierId", supplierId);
                para.setCustomParam("typeName", typeName);
                para.setCustomParam("bidpublishid", parentView.getModel().getValue("bidpublishid"));
                para.setCustomParam("type", typeName);
                para.setCustomParam("isFromBackBid", Boolean.FALSE);
                para.setCustomParam("isHistory", isHistory);
                para.setCustomParam("tendergrading", Boolean.TRUE);
                // 设置点击的附件来源 如点击的是supplier_techfile 那么该值为技术标附件 supplier_comfile为商务标附件
                para.setCustomParam("clickFieldName", itemName);
                para.setCustomParam("clickRow", clickRowCount);

                OpenStyle openStyle = para.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                // The supplier file form opens modally in view mode, so attachments are displayed,
                // not edited.
                para.setStatus(OperationStatus.VIEW);
                this.getView().showForm(para);
            } else {
                // 有补录数据
                BillShowParameter para = new BillShowParameter();
                // 补录单据动态表单
                para.setCustomParam("formId", appId + "_" + "questionclarify");
                // 补录单据ID
                para.setCustomParam("clarifyNewDataId", clarifyNewDataId);
                // 来源于评标汇总界面
                para.setCustomParam("tendergrading", Boolean.TRUE);
                // 本次打开来源补录数据
                para.setCustomParam("fromClarifyFlag", Boolean.TRUE);
                // 附件key
                para.setCustomParam("attachKey", attachKey);
                // The clarification view uses the same supplier file form, switched by
                // fromClarifyFlag and given the clarification id and the attachment field to show.
                para.setFormId(FormTypeConstants.getFormConstant("supplier_file", this.getClass()));

                OpenStyle openStyle = para.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                para.setStatus(OperationStatus.VIEW);
                this.getView().showForm(para);
            }
        }
        // 点击了详情超链接
        if ("purdetail".equals(itemName)) {
            // The detail link needs bidProject, bidOpenId, isMaterialPur, isRateBidding and
            // bidtype in the show parameter, all cast directly.
            Long bidProjectId = (Long) formShowParameter.getCustomParam("bidProject");
            Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
            boolean isMaterialPur = (Boolean) formShowParameter.getCustomParam("isMaterialPur");
            boolean isRateBidding = (Boolean) formShowParameter.getCustomParam("isRateBidding");
            int bidType = (int) formShowParameter.getCustomParam("bidtype");

            EntryGrid grid = (EntryGrid) arg.getSource();
            IEntryOperate operate = grid.getModel();
            DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), clickRowCount);
            String supplierId = supplierEntry.getString("supplier");

            // 结果汇总表格
            EntryGrid sectionGrid = (EntryGrid) this.getView().getParentView().getControl("evaltendersection");
            IEntryOperate sectionOperate = sectionGrid.getModel();
            DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("evaltendersection", selectSectionRow);
            // Section id and name come from the parent section row, not from this grid's row.
            String sectionId = sectionEntry.getString("opensectionid");
            String sectionName = sectionEntry.getString("evalsectionname");
            DynamicObjectCollection purAllDetails = sectionEntry
                    .getDynamicObjectCollection("supplierdetail");
            MainEntityType bidEvaluationType = EntityMetadataCache
                    .getDataEntityType(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()));
            EntityType supplierDetailType = bidEvaluationType.getAllEntities().get("supplierdetail");
            // A new collection typed with the bid evaluation's supplierdetail entity and owned by
            // the section row receives this supplier's detail rows only.
            DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, sectionEntry);
            for (DynamicObject purDetail : purAllDetails) {
                DynamicObject purSupplierOb = purDetail.getDynamicObject("pursupplier");
                // Each parent detail row must have a purchasing supplier, since its id is read
                // without a null check.
                if (StringUtils.equals(supplierId, purSupplierOb.getString("id"))) {
                    purDetails.add(purDetail);
                }
            }

            // The detail form opens in a new main tab in view mode, with the filtered rows passed
            // as a custom parameter.
            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setStatus(OperationStatus.VIEW);
            para.setFormId(appId + "_" + "bidopen_purdetail");
            para.setCustomParam("supplierid", supplierId);
            para.setCustomParam("sectionId", sectionId);
            para.setCustomParam("sectionName", sectionName);
            para.setCustomParam("isMaterialpur", isMaterialPur);
            para.setCustomParam("isratebidding", isRateBidding);
            para.setCustomParam("bidType", bidType);
            para.setCustomParam("tendergrading", Boolean.TRUE);
            para.setCustomParam("purDetails", purDetails);
            para.setCustomParam("bidProject", bidProjectId);
            para.setCustomParam("bidOpenId", bidOpenId);

            // 设置返回回调
            CloseCallBack callBack = new CloseCallBack(this, appId + "_" + "bidopen_purdetail");
            // A callback is registered with this id, but closedCallBack only reacts to the two
            // advice ids.
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }

    }

    /**
     * Double clicks are ignored; single clicks are handled in cellClick.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 获取问题澄清数据
     *
     * @param bidEvaluationId
     * @param appId
     * @param openType
     * @return
     */
    public Map<String, List<DynamicObject>> getQuestionClarify(Long bidEvaluationId, String appId, String openType) {
        // 返回结果
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        // 澄清类型过滤条件
        QFilter clarifyTypeFilter = null;
        // 获取当前评标的竞标类型
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
            // Technical evaluation only loads TECHNICAL clarifications; business evaluation loads
            // BUSSINESS and MULTI ones; for any other type this filter stays null.
            clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.TECHNICAL.getValue());

        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
            clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue())
                    .or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue()));
        }
        // Only clarified records flagged resubmisstenders of this evaluation are loaded, sorted by
        // submit date ascending.
        QFilter billStatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
        QFilter reSubMissTendersFilter = new QFilter("resubmisstenders", "=", Boolean.TRUE);
        QFilter bidEvaluationFilter = new QFilter("bidevaluationid", "=", bidEvaluationId);
        DynamicObject[] dataArray = BusinessDataServiceHelper.load(appId + "_" + "questionclarify",
                "id,submitdate,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,clarifysupplier,clarifytype,supplierdetail,"
                        + "supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,supplierdetail.materialid,"
                        + "supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.taxamount,"
                        + "supplierdetail.excepttaxamount,supplierdetail.costrate",
                new QFilter[]{bidEvaluationFilter, billStatusFilter, clarifyTypeFilter, reSubMissTendersFilter}, "submitdate asc");
        // With no records the empty map is returned and insertTenderGradingRow skips the
        // clarification step.
        if (dataArray.length > 0) {
            // 根据供应商ID分组
            Map<String, List<DynamicObject>> clarifySupplierMap = Arrays.stream(dataArray).collect(Collectors.groupingBy(t -> t.getString("clarifysupplier")));
            // A LinkedHashMap keeps result keys in the order the groups are visited.
            clarifySupplierMap.forEach((key, values) -> {
                // 如果该供应商下的的式样澄清大于1条 ，取时间最大的数据
                if (values.size() > 1) {
                    Date date = null;
                    List<DynamicObject> list = new ArrayList<>(16);
                    // 遍历
                    for (DynamicObject clarify : values) {
                        // Records without a submit date are skipped when a group has more than one
                        // record; a group whose records all lack a date ends with an empty list.
                        Date submitDate = clarify.getDate("submitdate");
                        // 提交时间为空，跳过
                        if (submitDate == null) {
                            continue;
                        }
                        // 第一轮循环赋值时间
                        if (date == null) {
                            // The first dated record becomes the initial choice and its date the
                            // comparison date.
                            date = submitDate;
                            list.add(clarify);
                            continue;
                        }
                        // 如果当前时间比之前的记录时间大，直接替换数据集合
                        if (submitDate.after(date)) {
                            // A later record replaces the kept one when its date is after the
                            // first record's date; that comparison date is not changed, so with
                            // ascending order the last record dated after the first one is kept.
                            list.clear();
                            list.add(clarify);
                        }

                    }
                    result.put(key, list);
                } else {
                    // A single-record group is kept as is, even without a submit date.
                    result.put(key, values);
                }
            });
        }
        return result;
    }

    /**
     * 更新供应商明细
     * @param clarifySupplierDetail
     * @param supplierDetail
     */
    public void updateSupplierDetail(DynamicObject clarifySupplierDetail, DynamicObject supplierDetail) {

        // Prices and amounts are copied from the clarification detail to the parent detail row.
        supplierDetail.set("inclutaxprice", clarifySupplierDetail.getBigDecimal("inclutaxprice"));
        supplierDetail.set("inclutaxamount", clarifySupplierDetail.getBigDecimal("inclutaxamount"));
        // The tax rate is scaled by 100, for example 0.13 becomes 13; the tax amount is copied
        // unscaled.
        supplierDetail.set("taxrate", clarifySupplierDetail.getBigDecimal("taxrate").multiply(new BigDecimal(100)));
        supplierDetail.set("taxamount", clarifySupplierDetail.get("taxamount"));
        supplierDetail.set("excepttaxamount", clarifySupplierDetail.getBigDecimal("excepttaxamount"));
        // The cost rate is scaled by 100 as well, so both rate fields follow the same convention
        // as the opening data.
        supplierDetail.set("costrate", clarifySupplierDetail.getBigDecimal("costrate").multiply(new BigDecimal(100)));

    }
}
