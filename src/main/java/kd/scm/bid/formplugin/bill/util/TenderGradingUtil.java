/*
 * Builds the metadata for a grading entry grid at run time in two matching halves.
 * createTenderGradingAp assembles the display layout: an EntryAp whose items are single columns
 * plus two column groups, one combo column per expert in each group. registerDynamicProps
 * registers a property on the "tendergrading" entry type for each layout key. Both halves load the
 * record of the app's "_bidopen" entity and walk its "bidopen_proficient" rows, keying expert
 * columns as "proficient_tech_" or "proficient_bus_" plus the expert id so both sides use the same
 * names. Pass/fail combos use the values "1" and "0" from getComboItemList and
 * getValueMapItemList, and getEvalResultKey is a standalone string helper.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 投标评分模块的基础数据结构
 */
public class TenderGradingUtil {

    /**
     * 生成投标评分模块的单据体元数据模板
     * @param openId
     * @param appId
     */
    public EntryAp createTenderGradingAp(Long openId, String appId) {
        // A fresh EntryAp is built on every call, so no layout state is shared between calls. Each
        // create* helper below appends to this object's item list, so items are added in exactly
        // the order of the calls that follow.
        EntryAp tenderGradingAp = new EntryAp();
        tenderGradingAp.setKey("tenderGradAp");
        tenderGradingAp.setShowSeq(true);
        // 供应商ID
        createSupplierIdFieldAp(tenderGradingAp);
        // 供应商名称
        createSupplierNameFieldAp(tenderGradingAp);
        // 标段名称
        createSectionNameFieldAp(tenderGradingAp);
        // 开标单标段ID
        createSectionIdFieldAp(tenderGradingAp);
        // 技术标评标结论
        createTechEvalResultFieldAp(tenderGradingAp);
        // 技术标评标意见汇总
        createTechevaladviceFieldAp(tenderGradingAp);
        // The entity name is the app prefix plus "_bidopen", so an appId of "abc" loads
        // "abc_bidopen". The two expert flags are selected here because the collect builders
        // filter columns on them. openId must identify an existing record, because both collect
        // builders read its expert entries without a null check.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(openId, appId + "_bidopen", "bidopen_proficient,bidopen_proficient.proficient,proficient_technical,proficient_commercial");
        // 技术标评标结果汇总
        createTechEvalResultCollectFieldAp(tenderGradingAp,bidOpen);
        // 商务标评标结论
        createBusEvalResultFieldAp(tenderGradingAp);
        // 商务标评标意见汇总
        createBsevaladviceFieldAp(tenderGradingAp);
        // 商务标评标结果汇总
        createBusEvalResultCollectFieldAp(tenderGradingAp,bidOpen);
        // 技术文件
        createSupplierTechFileField(tenderGradingAp);
        // 商务文件
        createSupplierComFileField(tenderGradingAp);
        // 综合费率
        createSupplierRateField(tenderGradingAp);
        // 投标报价（含税价）
        createSupplierTenderPriceField(tenderGradingAp);
        // 本轮价格浮动比例
        createFloatScaleField(tenderGradingAp);
        // 综合税率（%）
        createSupplierTaxRateField(tenderGradingAp);
        // 税额
        createSupplierPriceVatField(tenderGradingAp);
        // 投标报价（不含税）
        createSupplierExceptVatField(tenderGradingAp);
        // 报价明细
        createPurDetailFieldAp(tenderGradingAp);
        // 是否来自投标
        createIsFromBackBidFieldAp(tenderGradingAp);
        // 报价说明
        createSupplierIlluStrationFieldAp(tenderGradingAp);
        // The return value is the same object that every helper appended to. It holds the fixed
        // columns and the two expert column groups.
        return tenderGradingAp;
    }

    /**
     * 本轮价格浮动比例
     *
     * @param tenderGradingAp
     */
    public void createFloatScaleField(EntryAp tenderGradingAp) {
        // The column id and key "float_scale" must match the text property that
        // registerDynamicProps registers under the same name. Otherwise the column has no backing
        // value.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("float_scale");
        entryFieldAp.setKey("float_scale");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("本轮价格浮动比例", "TenderGradingUtil_24", "scm-bid-formplugin", new Object[0])));
        // The lock list covers new, edit, view, submit and audit, so users cannot type into this
        // column in any of those states. Only code can fill it.
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");

        // The tooltip states the ratio formula. With this round's tax-inclusive bid at 105 and
        // last round's at 100, it gives (105 - 100) / 100 = 0.05.
        Tips tips = new Tips();
        tips.setContent(new LocaleString(ResManager.loadKDString("本轮价格浮动比例 =（本轮投标报价（含税）-上轮投标报价（含税））/上轮投标报价（含税）", "TenderGradingUtil_25", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setCtlTips(tips);//提示信息

        // The ratio is held in a TextField, not a numeric field, so whatever fills it supplies a
        // ready-formatted string. This matches registerStringProp being used for "float_scale".
        TextField textField = new TextField();
        textField.setId("float_scale");
        textField.setKey("float_scale");
        entryFieldAp.setField(textField);

        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 商务标评标意见汇总
     *
     * @param tenderGradingAp
     */
    public void createBsevaladviceFieldAp(EntryAp tenderGradingAp) {
        // 商务标评标意见汇总
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        // The key "bsevaladvice" pairs with the LargeTextProp that registerBsevalAdvice registers,
        // which caps the text at 2000 characters.
        entryFieldAp.setId("bsevaladvice");
        entryFieldAp.setKey("bsevaladvice");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("商务标评标意见汇总", "TenderGradingUtil_0", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        // A LargeTextField is used here rather than the plain TextField used for the other text
        // columns. The matching property is also a large-text property.
        LargeTextField textField = new LargeTextField();
        textField.setKey("bsevaladvice");
        textField.setId("bsevaladvice");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 技术标评标意见汇总
     *
     * @param tenderGradingAp
     */
    public void createTechevaladviceFieldAp(EntryAp tenderGradingAp) {
        // 技术标评标意见汇总
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        // The key "techevaladvice" pairs with the LargeTextProp from registerTechevalAdvice,
        // limited to 2000 characters. The column is locked in every listed state, so the summary
        // text is only set by code.
        entryFieldAp.setId("techevaladvice");
        entryFieldAp.setKey("techevaladvice");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("技术标评标意见汇总", "TenderGradingUtil_1", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        // This uses the same large-text field type as the business advice column. The technical
        // and business advice summaries are therefore handled alike.
        LargeTextField textField = new LargeTextField();
        textField.setKey("techevaladvice");
        textField.setId("techevaladvice");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 供应商ID
     *
     * @param tenderGradingAp
     * @return
     */
    public EntryAp createSupplierIdFieldAp(EntryAp tenderGradingAp) {
        // 供应商ID
        EntryFieldAp supplierFieldAp = new EntryFieldAp();
        // The key "supplier" must match the BigIntProp registered by registerSupplierId. A
        // BigIntField holds the supplier's numeric id, not a reference to a supplier record.
        supplierFieldAp.setId("supplier");
        supplierFieldAp.setKey("supplier");
        supplierFieldAp.setName(new LocaleString(ResManager.loadKDString("供应商ID", "TenderGradingUtil_2", "scm-bid-formplugin", new Object[0])));
        supplierFieldAp.setLock("new,edit,view,submit,audit");
        supplierFieldAp.setVisible("");
        // The layout field type, BigIntField, and the registered property type, BigIntProp, are
        // both big-integer kinds. Changing one without the other would give the column and its
        // value different types.
        BigIntField supplierBigIntField = new BigIntField();
        supplierBigIntField.setId("supplier");
        supplierBigIntField.setKey("supplier");
        supplierFieldAp.setField(supplierBigIntField);
        tenderGradingAp.getItems().add(supplierFieldAp);
        // The EntryAp passed in is returned for chaining. createTenderGradingAp ignores this
        // return value and relies on the append alone.
        return tenderGradingAp;
    }

    /**
     * 标段ID
     *
     * @param tenderGradingAp
     * @return
     */
    public EntryAp createSectionIdFieldAp(EntryAp tenderGradingAp) {
        // 开标单标段ID
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        // The key "bidopensectionid" pairs with the BigIntProp from registerOpenSectionId. The
        // column holds the numeric section id from the bid-open record.
        entryFieldAp.setId("bidopensectionid");
        entryFieldAp.setKey("bidopensectionid");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("开标单标段ID", "TenderGradingUtil_3", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setVisible("");
        BigIntField bigIntField = new BigIntField();
        bigIntField.setId("bidopensectionid");
        bigIntField.setKey("bidopensectionid");
        entryFieldAp.setField(bigIntField);
        tenderGradingAp.getItems().add(entryFieldAp);
        return tenderGradingAp;
    }



    /**
     * Adds the supplier name text column with key "suppliername", matching the TextProp that
     * registerSupplierName registers. It is locked in every listed state and returns the same
     * EntryAp it was given.
     */
    public EntryAp createSupplierNameFieldAp(EntryAp tenderGradingAp) {
        // 供应商名称
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("suppliername");
        entryFieldAp.setKey("suppliername");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("供应商名称", "TenderGradingUtil_4", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        TextField textField = new TextField();
        textField.setId("suppliername");
        textField.setKey("suppliername");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
        return tenderGradingAp;
    }

    /**
     * Adds the section name text column with key "sectionname", matching the TextProp registered
     * through registerStringProp. It is locked in every listed state and returns the EntryAp it
     * was given.
     */
    public EntryAp createSectionNameFieldAp(EntryAp tenderGradingAp) {
        // 标段名称
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("sectionname");
        entryFieldAp.setKey("sectionname");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("标段名称", "TenderGradingUtil_5", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setVisible("");
        TextField textField = new TextField();
        textField.setId("sectionname");
        textField.setKey("sectionname");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
        return tenderGradingAp;
    }

    /**
     * 技术标评标结论
     *
     * @param tenderGradingAp
     * @return
     */
    public EntryAp createTechEvalResultFieldAp(EntryAp tenderGradingAp) {
        // 技术标评标结论
        EntryFieldAp techEvalResultFieldAp = new EntryFieldAp();
        // The key "techevalresult" must match the key that registerDynamicProps passes to
        // registerTechOrBsEvalResult for the technical conclusion.
        techEvalResultFieldAp.setId("techevalresult");
        techEvalResultFieldAp.setKey("techevalresult");
        techEvalResultFieldAp.setName(new LocaleString(ResManager.loadKDString("技术标评标结论", "TenderGradingUtil_6", "scm-bid-formplugin", new Object[0])));
        // Unlike most columns, this lock list leaves out new and edit. The conclusion is therefore
        // the column a user can change while the bill is new or being edited.
        techEvalResultFieldAp.setLock("view,submit,audit");
        // Update events are fired so that a change to the conclusion is reported to the form's
        // plugins as soon as the value changes.
        techEvalResultFieldAp.setFireUpdEvt(true);
        ComboField techEvalResultFileApCombo = new ComboField();
        // Each call to getComboItemList returns a new list, so this combo does not share its item
        // objects with any other column.
        List<ComboItem> comboItemList = getComboItemList();
        techEvalResultFileApCombo.setItems(comboItemList);
        // The default "1" selects the first item, 合格 (pass). With must-input set, the column
        // cannot be left empty.
        techEvalResultFileApCombo.setDefValue("1");
        techEvalResultFileApCombo.setMustInput(true);
        techEvalResultFieldAp.setField(techEvalResultFileApCombo);
        tenderGradingAp.getItems().add(techEvalResultFieldAp);
        return tenderGradingAp;
    }

    /**
     * 技术标评标结果汇总
     *
     * @param tenderGradingAp
     */
    public void createTechEvalResultCollectFieldAp(EntryAp tenderGradingAp,DynamicObject bidOpen) {
        // 遍历专家名称创建结果列
        DynamicObjectCollection proficientCol = bidOpen.getDynamicObjectCollection("bidopen_proficient");
        // One group holds one combo column per technical expert under the heading for the
        // technical result summary. The group id and key are fixed, while the columns inside are
        // built from the loaded expert rows.
        EntryFieldGroupAp techEvalResultCollectFieldGroupAp = new EntryFieldGroupAp();
        techEvalResultCollectFieldGroupAp.setId("techevalresultcollect");
        techEvalResultCollectFieldGroupAp.setKey("techevalresultcollect");
        techEvalResultCollectFieldGroupAp.setName(new LocaleString(ResManager.loadKDString("技术标评标结果汇总", "TenderGradingUtil_7", "scm-bid-formplugin", new Object[0])));
        // Every expert row of the bid-open record is visited. Only rows with the technical flag
        // set produce a column, so the group's size equals the number of technical experts.
        for (DynamicObject proficientEntry : proficientCol) {
            DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
            // Experts without the technical flag get no column in this group. The same expert can
            // still appear in the business group if the commercial flag is set.
            if(proficientEntry.getBoolean("proficient_technical")) {
                // 技术专家外键与ID连接作为这一列的标识
                String proficientIdKey = "proficient_tech_" + proficient.getString("id");
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                entryFieldAp.setId(proficientIdKey);
                entryFieldAp.setKey(proficientIdKey);
                // The header is the expert's stored name used as a plain LocaleString, not a
                // resource string. It shows the same text in every language.
                entryFieldAp.setName(new LocaleString(proficient.getString("name")));
                entryFieldAp.setLock("new,edit,view,submit,audit");
                entryFieldAp.setTextAlign("center");
                // The column width and label width are both fixed at 300px. This gives each expert
                // column the same size regardless of the name's length.
                entryFieldAp.setWidth(new LocaleString("300px"));
                entryFieldAp.setLabelWidth(new LocaleString("300px"));
                // The combo offers pass "1" and fail "0" but sets no default. This matches the
                // null defaults that registerProficient gives the backing property.
                ComboField comboField = new ComboField();
                List<ComboItem> comboItemList = getComboItemList();
                comboField.setItems(comboItemList);
                entryFieldAp.setField(comboField);
                techEvalResultCollectFieldGroupAp.getItems().add(entryFieldAp);
            }
        }
        // The group is appended even when no expert row carries the technical flag. In that case
        // an empty group is added to the layout.
        tenderGradingAp.getItems().add(techEvalResultCollectFieldGroupAp);
    }

    /**
     * 商务标评标结论
     *
     * @param tenderGradingAp
     * @return
     */
    public EntryAp createBusEvalResultFieldAp(EntryAp tenderGradingAp) {
        // The key "busevalresult" must match the key that registerDynamicProps passes to
        // registerTechOrBsEvalResult for the business conclusion.
        EntryFieldAp busEvalResultFieldAp = new EntryFieldAp();
        busEvalResultFieldAp.setId("busevalresult");
        busEvalResultFieldAp.setKey("busevalresult");
        busEvalResultFieldAp.setName(new LocaleString(ResManager.loadKDString("商务标评标结论", "TenderGradingUtil_8", "scm-bid-formplugin", new Object[0])));
        // As with the technical conclusion, new and edit are left out of the lock list, so this
        // combo can be changed while editing.
        busEvalResultFieldAp.setLock("view,submit,audit");
        busEvalResultFieldAp.setFireUpdEvt(true);
        ComboField busEvalResultFileApCombo = new ComboField();
        List<ComboItem> comboItemList = getComboItemList();
        busEvalResultFileApCombo.setItems(comboItemList);
        // The default "1" is the pass item, and must-input keeps the field from being left blank.
        busEvalResultFileApCombo.setDefValue("1");
        busEvalResultFileApCombo.setMustInput(true);
        busEvalResultFieldAp.setField(busEvalResultFileApCombo);
        tenderGradingAp.getItems().add(busEvalResultFieldAp);
        return tenderGradingAp;
    }

    /**
     * 商务标评标结果汇总
     *
     * @param tenderGradingAp
     *
     */
    public void createBusEvalResultCollectFieldAp(EntryAp tenderGradingAp, DynamicObject bidOpen) {
        // 遍历专家名称创建结果列
        DynamicObjectCollection proficientCol = bidOpen.getDynamicObjectCollection("bidopen_proficient");
        // One group holds one combo column per business expert, mirroring the technical group. The
        // filter here is the commercial flag.
        EntryFieldGroupAp busEvalResultCollectFieldGroupAp = new EntryFieldGroupAp();
        busEvalResultCollectFieldGroupAp.setId("busevalresultcollect");
        busEvalResultCollectFieldGroupAp.setKey("busevalresultcollect");
        busEvalResultCollectFieldGroupAp.setName(new LocaleString(ResManager.loadKDString("商务标评标结果汇总", "TenderGradingUtil_9", "scm-bid-formplugin", new Object[0])));
        for (DynamicObject proficientEntry : proficientCol) {
            DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
            // Only expert rows with the commercial flag set get a column here. An expert flagged
            // both ways gets one column in each group, under different keys.
            if(proficientEntry.getBoolean("proficient_commercial")) {
                // 商务专家外键与ID连接作为这一列的标识
                String proficientIdKey = "proficient_bus_" + proficient.getString("id");
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                entryFieldAp.setId(proficientIdKey);
                entryFieldAp.setKey(proficientIdKey);
                // As in the technical group, the header is the expert's stored name and is not
                // localized.
                entryFieldAp.setName(new LocaleString(proficient.getString("name")));
                entryFieldAp.setLock("new,edit,view,submit,audit");
                entryFieldAp.setTextAlign("center");
                entryFieldAp.setWidth(new LocaleString("300px"));
                entryFieldAp.setLabelWidth(new LocaleString("300px"));
                ComboField comboField = new ComboField();
                List<ComboItem> comboItemList = getComboItemList();
                comboField.setItems(comboItemList);
                entryFieldAp.setField(comboField);
                busEvalResultCollectFieldGroupAp.getItems().add(entryFieldAp);
            }
        }
        // The business group is appended after the business conclusion and advice columns because
        // of the call order in createTenderGradingAp. It is added even when it holds no columns.
        tenderGradingAp.getItems().add(busEvalResultCollectFieldGroupAp);
    }

    /**
     * 技术文件
     *
     * @param tenderGradingAp
     */
    public void createSupplierTechFileField(EntryAp tenderGradingAp) {
        // An integer column shown as a hyperlink. Clicks on it can be handled by form code, while
        // the value itself is locked in every listed state.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_techfile");
        entryFieldAp.setKey("supplier_techfile");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("技术文件", "TenderGradingUtil_10", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setHyperlink(true);
        entryFieldAp.setTextAlign("center");
        // The IntegerField matches the IntegerProp registered for "supplier_techfile" through
        // registerIntProp.
        IntegerField integerField = new IntegerField();
        integerField.setId("supplier_techfile");
        integerField.setKey("supplier_techfile");
        entryFieldAp.setField(integerField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 商务文件
     *
     * @param tenderGradingAp
     */
    public void createSupplierComFileField(EntryAp tenderGradingAp) {
        // Built the same way as the technical file column: an integer hyperlink column that is
        // locked in every listed state.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_comfile");
        entryFieldAp.setKey("supplier_comfile");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("商务文件", "TenderGradingUtil_11", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setHyperlink(true);
        entryFieldAp.setTextAlign("center");
        // The IntegerField matches the IntegerProp registered for "supplier_comfile" through
        // registerIntProp.
        IntegerField integerField = new IntegerField();
        integerField.setId("supplier_comfile");
        integerField.setKey("supplier_comfile");
        entryFieldAp.setField(integerField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 综合费率
     *
     * @param tenderGradingAp
     */
    public void createSupplierRateField(EntryAp tenderGradingAp) {
        // A decimal column for the supplier's rate, backed by the DecimalProp that
        // registerDecimalProp registers under "supplier_rate".
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_rate");
        entryFieldAp.setKey("supplier_rate");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("综合费率", "TenderGradingUtil_12", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        entryFieldAp.setVisible("");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_rate");
        decimalField.setKey("supplier_rate");
        // Two decimal places with a data scope of 0 to 100. For example, 12.345 is held at a scale
        // of two and values outside that range fall outside the scope.
        decimalField.setScale(2);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 投标报价（含税价）
     *
     * @param tenderGradingAp
     */
    public void createSupplierTenderPriceField(EntryAp tenderGradingAp) {
        // A decimal column for the tax-inclusive bid price, backed by the DecimalProp under
        // "supplier_tenderprice".
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_tenderprice");
        entryFieldAp.setKey("supplier_tenderprice");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("投标报价（含税价）", "TenderGradingUtil_13", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_tenderprice");
        decimalField.setKey("supplier_tenderprice");
        decimalField.setScale(2);
        // Zero-show is enabled, so a price of 0 is displayed as a number instead of an empty cell.
        decimalField.setZeroShow(true);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 综合税率（%）
     *
     * @param tenderGradingAp
     */
    public void createSupplierTaxRateField(EntryAp tenderGradingAp) {
        // A decimal column for the tax rate in percent, with two decimals, zero shown, and a data
        // scope of 0 to 100.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_taxrate");
        entryFieldAp.setKey("supplier_taxrate");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("综合税率(%)", "TenderGradingUtil_14", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_taxrate");
        decimalField.setKey("supplier_taxrate");
        decimalField.setScale(2);
        decimalField.setZeroShow(true);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 税额
     *
     * @param tenderGradingAp
     */
    public void createSupplierPriceVatField(EntryAp tenderGradingAp) {
        // A decimal column for the tax amount, with two decimals and zero shown. It is backed by
        // the DecimalProp under "supplier_pricevat".
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_pricevat");
        entryFieldAp.setKey("supplier_pricevat");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("税额", "TenderGradingUtil_15", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_pricevat");
        decimalField.setKey("supplier_pricevat");
        decimalField.setScale(2);
        decimalField.setZeroShow(true);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 投标报价（不含税）
     *
     * @param tenderGradingAp
     */
    public void createSupplierExceptVatField(EntryAp tenderGradingAp) {
        // A decimal column for the bid price excluding tax, built like the other price columns and
        // backed by "supplier_exceptvat".
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_exceptvat");
        entryFieldAp.setKey("supplier_exceptvat");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("投标报价（不含税）", "TenderGradingUtil_16", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_exceptvat");
        decimalField.setKey("supplier_exceptvat");
        decimalField.setScale(2);
        decimalField.setZeroShow(true);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 报价明细
     *
     * @param tenderGradingAp
     */
    public void createPurDetailFieldAp(EntryAp tenderGradingAp) {
        // A hyperlinked text column for the quote details. Its value comes from the TextProp
        // registered under "purdetail".
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("purdetail");
        entryFieldAp.setKey("purdetail");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("报价明细", "TenderGradingUtil_17", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        // The hyperlink flag makes the cell clickable. What a click opens is decided by form code,
        // not by this layout.
        entryFieldAp.setHyperlink(true);
        entryFieldAp.setTextAlign("center");
        TextField textField = new TextField();
        textField.setId("purdetail");
        textField.setKey("purdetail");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 是否来自投标
     *
     * @param tenderGradingAp
     */
    public void createIsFromBackBidFieldAp(EntryAp tenderGradingAp) {
        // A text column for the from-bid marker, backed by a TextProp. Its value is therefore
        // handled as a string, not a boolean.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("isfrombackbid");
        entryFieldAp.setKey("isfrombackbid");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("是否来自投标", "TenderGradingUtil_18", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setVisible("");
        TextField textField = new TextField();
        textField.setId("isfrombackbid");
        textField.setKey("isfrombackbid");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 供应商报价说明
     *
     * @param tenderGradingAp
     */
    public void createSupplierIlluStrationFieldAp(EntryAp tenderGradingAp) {
        // A text column for the supplier's quote explanation. It is the last item appended by
        // createTenderGradingAp.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_illustration");
        entryFieldAp.setKey("supplier_illustration");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("报价说明", "TenderGradingUtil_19", "scm-bid-formplugin", new Object[0])));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        TextField textField = new TextField();
        textField.setId("supplier_illustration");
        textField.setKey("supplier_illustration");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 投标评分模块的单据体动态属性模板
     * @param newMainType
     * @param bidOpenId
     * @param appId
     */
    public void registerDynamicProps(MainEntityType newMainType, Long bidOpenId, String appId){
        // The entity named "tendergrading" must exist on the main type and be an EntryType. If it
        // is missing, entryType is null and the first register call fails; a different entity kind
        // fails the cast.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("tendergrading");
        //供应商ID
        registerSupplierId(entryType);
        // 供应商名称
        registerSupplierName(entryType);
        // 标段ID
        registerOpenSectionId(entryType);
        // Unlike the layout load, only the expert entries are selected, without the two flags.
        // registerProficient registers properties for every expert whether or not a flag is set.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, appId + "_bidopen", "bidopen_proficient,bidopen_proficient.proficient");
        // 遍历专家给属性动态加上每个专家的评标结果
        if (bidOpen != null) {
            // When no bid-open record is found, the expert properties are skipped but every fixed
            // property is still registered. The layout builder would still need the record,
            // though.
            registerProficient(entryType, bidOpen);
        }
        // 商务标评标意见汇总
        registerBsevalAdvice(entryType);
        // 技术标评标意见汇总
        registerTechevalAdvice(entryType);
        // 技术标评标结论
        registerTechOrBsEvalResult(entryType, "techevalresult", ResManager.loadKDString("技术标评标结论", "TenderGradingUtil_6", "scm-bid-formplugin", new Object[0]));
        // 商务标评标结论
        registerTechOrBsEvalResult(entryType,"busevalresult",ResManager.loadKDString("商务标评标结论", "TenderGradingUtil_8", "scm-bid-formplugin", new Object[0]));
        // 技术文件
        registerIntProp(entryType,"supplier_techfile",ResManager.loadKDString("技术文件", "TenderGradingUtil_10", "scm-bid-formplugin", new Object[0]));
        //商务标文件
        registerIntProp(entryType,"supplier_comfile",ResManager.loadKDString("商务文件", "TenderGradingUtil_11", "scm-bid-formplugin", new Object[0]));
        // 综合费率
        registerDecimalProp(entryType,"supplier_rate",ResManager.loadKDString("综合费率", "TenderGradingUtil_12", "scm-bid-formplugin", new Object[0]));
        // 投标报价（含税价）
        registerDecimalProp(entryType,"supplier_tenderprice",ResManager.loadKDString("投标报价（含税价）", "TenderGradingUtil_13", "scm-bid-formplugin", new Object[0]));
        // 综合税率（%）
        registerDecimalProp(entryType,"supplier_taxrate",ResManager.loadKDString("综合税率(%)", "TenderGradingUtil_14", "scm-bid-formplugin", new Object[0]));
        // 税额
        registerDecimalProp(entryType,"supplier_pricevat",ResManager.loadKDString("税额", "TenderGradingUtil_15", "scm-bid-formplugin", new Object[0]));
        // 投标报价（不含税）
        registerDecimalProp(entryType,"supplier_exceptvat",ResManager.loadKDString("投标报价（不含税）", "TenderGradingUtil_16", "scm-bid-formplugin", new Object[0]));
        // 报价明细
        registerStringProp(entryType, "purdetail", ResManager.loadKDString("报价明细", "TenderGradingUtil_17", "scm-bid-formplugin", new Object[0]));
        // 供应商报价说明
        registerStringProp(entryType, "supplier_illustration", ResManager.loadKDString("报价说明", "TenderGradingUtil_19", "scm-bid-formplugin", new Object[0]));
        // 是否来自投标
        registerStringProp(entryType,"isfrombackbid",ResManager.loadKDString("是否来自投标", "TenderGradingUtil_18", "scm-bid-formplugin", new Object[0]));
        // 标段名称
        registerStringProp(entryType, "sectionname",ResManager.loadKDString("标段名称", "TenderGradingUtil_5", "scm-bid-formplugin", new Object[0]));
        // 本轮价格浮动比例
        registerStringProp(entryType, "float_scale",ResManager.loadKDString("本轮价格浮动比例", "TenderGradingUtil_24", "scm-bid-formplugin", new Object[0]));
    }

    /**
     * 商务标评标意见汇总
     * @param entryType
     */
    public void registerBsevalAdvice(EntryType entryType) {
        // 商务标评标意见汇总
        LargeTextProp largeTextProp = new LargeTextProp();
        // The advice text is capped at 2000 characters on the property.
        largeTextProp.setMaxLenth(2000);
        largeTextProp.setName("bsevaladvice");
        largeTextProp.setDisplayName(new LocaleString(ResManager.loadKDString("商务评标意见", "TenderGradingUtil_20", "scm-bid-formplugin", new Object[0])));
        // dbIgnore is set here and on every other property this class registers, so none of these
        // entries adds a stored column through this class.
        largeTextProp.setDbIgnore(true);
        largeTextProp.setAlias("");
        // 商务标评标意见汇总 tag字段
        TextProp tagProp = new TextProp();
        tagProp.setDisplayName(new LocaleString(ResManager.loadKDString("商务评标意见", "TenderGradingUtil_20", "scm-bid-formplugin", new Object[0])));
        tagProp.setName("bsevaladvice_tag");
        tagProp.setAlias("");
        tagProp.setDbIgnore(true);
        tagProp.setDefaultValue("");
        tagProp.setSysField(true);

        // The advice property is registered first and then its tag. Both must be present before
        // the entry type is used, because the layout's large-text column binds to "bsevaladvice".
        entryType.registerSimpleProperty(largeTextProp);
        entryType.registerSimpleProperty(tagProp);
    }

    /**
     * 技术标评标意见汇总
     * @param entryType
     */
    public void registerTechevalAdvice(EntryType entryType) {
        // 技术标评标意见汇总
        LargeTextProp largeTextProp = new LargeTextProp();
        // This is the same 2000-character cap as the business advice property.
        largeTextProp.setMaxLenth(2000);
        largeTextProp.setName("techevaladvice");
        largeTextProp.setDisplayName(new LocaleString(ResManager.loadKDString("技术评标意见", "TenderGradingUtil_21", "scm-bid-formplugin", new Object[0])));
        largeTextProp.setDbIgnore(true);
        largeTextProp.setAlias("");
        // 技术标评标意见汇总 tag字段
        TextProp tagProp = new TextProp();
        tagProp.setDisplayName(new LocaleString(ResManager.loadKDString("技术评标意见", "TenderGradingUtil_21", "scm-bid-formplugin", new Object[0])));
        tagProp.setName("techevaladvice_tag");
        tagProp.setAlias("");
        tagProp.setDbIgnore(true);
        tagProp.setDefaultValue("");
        tagProp.setSysField(true);

        // Both technical advice properties are registered on the entry type in the same order as
        // the business pair.
        entryType.registerSimpleProperty(largeTextProp);
        entryType.registerSimpleProperty(tagProp);
    }

    /**
     * 标段ID
     * @param entryType
     */
    public void registerOpenSectionId(EntryType entryType) {
        //开标单标段ID
        BigIntProp supplierProp = new BigIntProp();
        // The BigIntProp type matches the BigIntField the layout uses for "bidopensectionid".
        supplierProp.setName("bidopensectionid");
        supplierProp.setDisplayName(new LocaleString(ResManager.loadKDString("开标单标段ID", "TenderGradingUtil_3", "scm-bid-formplugin", new Object[0])));
        supplierProp.setDbIgnore(true);
        supplierProp.setAlias("");
        entryType.registerSimpleProperty(supplierProp);
    }

    /**
     * 供应商ID
     * @param entryType
     */
    public void registerSupplierId(EntryType entryType) {
        //供应商
        BigIntProp supplierProp = new BigIntProp();
        // The property name "supplier" must match the layout's BigIntField key. The value is the
        // supplier's numeric id.
        supplierProp.setName("supplier");
        supplierProp.setDisplayName(new LocaleString(ResManager.loadKDString("供应商名称", "TenderGradingUtil_4", "scm-bid-formplugin", new Object[0])));
        supplierProp.setDbIgnore(true);
        supplierProp.setAlias("");
        entryType.registerSimpleProperty(supplierProp);
    }

    /**
     * 供应商名称
     * @param entryType
     */
    public void registerSupplierName(EntryType entryType) {
        // A plain text property that backs the layout's "suppliername" column.
        TextProp textProp = new TextProp();
        textProp.setName("suppliername");
        textProp.setDisplayName(new LocaleString(ResManager.loadKDString("供应商名称", "TenderGradingUtil_4", "scm-bid-formplugin", new Object[0])));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        entryType.registerSimpleProperty(textProp);
    }

    /**
     * 技术标评标结论、商务标评标结论
     * @param entryType
     * @param key 属性唯一标识
     * @param name 属性名称
     */
    public void registerTechOrBsEvalResult(EntryType entryType, String key, String name) {
        // Each call builds a new pass/fail item list from getValueMapItemList, so the two
        // conclusion properties do not share item objects.
        ComboProp comboProp = new ComboProp();
        List<ValueMapItem> comboItems = getValueMapItemList();
        comboProp.setComboItems(comboItems);
        comboProp.setName(key);
        comboProp.setDisplayName(new LocaleString(name));
        comboProp.setDbIgnore(true);
        comboProp.setAlias("");
        // The default "1" is set through both setDefValue and setDefaultValue, matching the "1"
        // default on the layout combo. A new row therefore starts as pass either way.
        comboProp.setDefValue("1");
        comboProp.setDefaultValue("1");
        entryType.registerSimpleProperty(comboProp);
    }

    /**
     * 技术标评标结果汇总 商务标评标结果汇总
     * @param entryType
     * @param bidOpen
     */
    public void registerProficient(EntryType entryType, DynamicObject bidOpen) {
        // Registers the properties behind the expert columns in both summary groups.
        DynamicObjectCollection proficientCol = bidOpen.getDynamicObjectCollection("bidopen_proficient");
        // Each expert row gets two properties. With three experts, six combo properties are
        // registered.
        for (DynamicObject proficientEntry : proficientCol) {
            DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
            // 商务专家外键与ID连接作为这一列的标识
            String proficientBusKey = "proficient_bus_"+ proficient.getString("id");
            // 技术专家外键与ID连接作为这一列的标识
            String proficientTechKey = "proficient_tech_"+ proficient.getString("id");
            // One item list is shared by this expert's business and technical properties. A new
            // list is fetched for each expert.
            List<ValueMapItem> comboItems = getValueMapItemList();

            ComboProp proficientBusComboProp = new ComboProp();
            proficientBusComboProp.setComboItems(comboItems);
            proficientBusComboProp.setName(proficientBusKey);
            proficientBusComboProp.setDisplayName(new LocaleString(""));
            proficientBusComboProp.setDbIgnore(true);
            proficientBusComboProp.setAlias("");
            // Defaults are null, so an expert's result starts empty until a value is written. This
            // differs from the conclusion properties, which default to "1".
            proficientBusComboProp.setDefValue(null);
            proficientBusComboProp.setDefaultValue(null);
            ComboProp proficientTechComboProp = new ComboProp();
            proficientTechComboProp.setComboItems(comboItems);
            proficientTechComboProp.setName(proficientTechKey);
            proficientTechComboProp.setDisplayName(new LocaleString(""));
            proficientTechComboProp.setDbIgnore(true);
            proficientTechComboProp.setAlias("");
            proficientTechComboProp.setDefValue(null);
            proficientTechComboProp.setDefaultValue(null);
            // Both properties are registered whatever the expert's flags. The entry type can
            // therefore hold properties for columns that the layout leaves out.
            entryType.registerSimpleProperty(proficientBusComboProp);
            entryType.registerSimpleProperty(proficientTechComboProp);
        }
    }

    /**
     * Registers a non-stored integer property under the given key and display name. It backs the
     * hyperlink file columns.
     */
    public void registerIntProp(EntryType entryType,String key, String name){
        IntegerProp integerProp = new IntegerProp();
        integerProp.setName(key);
        integerProp.setDisplayName(new LocaleString(name));
        integerProp.setDbIgnore(true);
        integerProp.setAlias("");
        entryType.registerSimpleProperty(integerProp);
    }

    /**
     * Registers a non-stored decimal property under the given key. No scale is set here, because
     * the layout's DecimalField carries the two-decimal scale.
     */
    public void registerDecimalProp(EntryType entryType,String key, String name){
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(key);
        decimalProp.setDisplayName(new LocaleString(name));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        entryType.registerSimpleProperty(decimalProp);
    }

    /**
     * Registers a non-stored text property under the given key. It is used for every plain text
     * column except the supplier name, which has its own method.
     */
    public void registerStringProp(EntryType entryType,String key, String name){
        TextProp otherTextProp = new TextProp();
        otherTextProp.setName(key);
        otherTextProp.setDisplayName(new LocaleString(name));
        otherTextProp.setDbIgnore(true);
        otherTextProp.setAlias("");
        entryType.registerSimpleProperty(otherTextProp);
    }


    /**
     * 返回一个 ComboItem 列表
     *
     * @return ComboItem 列表
     */
    public static List<ComboItem> getComboItemList() {
        // A new list is returned on each call, so callers may attach it to a field without sharing
        // it. The item order is pass "1" first, then fail "0".
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setValue("1");
        // "1" maps to 合格 (pass), the value the conclusion combos use as their default.
        comboItem1.setCaption(new LocaleString(ResManager.loadKDString("合格", "TenderGradingUtil_22", "scm-bid-formplugin", new Object[0])));
        comboItemList.add(comboItem1);
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setValue("0");
        // "0" maps to 不合格 (fail).
        comboItem2.setCaption(new LocaleString(ResManager.loadKDString("不合格", "TenderGradingUtil_23", "scm-bid-formplugin", new Object[0])));
        comboItemList.add(comboItem2);
        return comboItemList;
    }

    /**
     * 返回一个 ValueMapItem 列表
     *
     * @return ValueMapItem 列表
     */
    public static List<ValueMapItem> getValueMapItemList() {
        // The property-side counterpart of getComboItemList. It holds the same values "1" and "0"
        // in the same order, so layout and property agree on what each stored value means.
        List<ValueMapItem> comboItems = new ArrayList<ValueMapItem>();
        ValueMapItem valueMapItem0 = new ValueMapItem();
        valueMapItem0.setValue("1");
        // The captions come from the same resource keys as the layout items, so a combo shows the
        // same text in the grid and in the property.
        valueMapItem0.setName(new LocaleString(ResManager.loadKDString("合格", "TenderGradingUtil_22", "scm-bid-formplugin", new Object[0])));
        comboItems.add(valueMapItem0);
        ValueMapItem valueMapItem1 = new ValueMapItem();
        valueMapItem1.setValue("0");
        valueMapItem1.setName(new LocaleString(ResManager.loadKDString("不合格", "TenderGradingUtil_23", "scm-bid-formplugin", new Object[0])));
        comboItems.add(valueMapItem1);
        return comboItems;
    }

    /**
     * 拼接评审结果的key值
     * @param prefix 前缀
     * @param bidOpenSectionId 标段信息ID
     * @param supplierId 供应商ID
     * @return 结果字符串key值
     */
    public static String getEvalResultKey(String prefix, Object bidOpenSectionId, String supplierId){
        // The parts are joined with no separator after the prefix and an underscore before the
        // supplier. Prefix "r", section 12 and supplier "34" give "r12_34", and a null section
        // appends "null".
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(bidOpenSectionId).append('_').append(supplierId);
        return sb.toString();
    }
}
