/*
 * Builds a price comparison page for one bid section. The suppliers of an open-bid record that
 * tendered and are not invalid become dynamic grid columns "dyn_column0", "dyn_column1" and so on.
 * These columns are filled with bid amounts or rates, summary figures, parity lines and past award
 * references. The same column rule runs as client metadata in loadCustomControlMetas, as entity
 * properties in getEntityType and as runtime controls in bindData, and onGetControl supplies
 * editors for those keys. beforeBindData fills the data and caches the open-bid key that
 * getDataFromlatestData reads, so it must run first. Date edits and cell clicks reload references
 * for the focused row.
 */
package kd.scm.bid.formplugin.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

/**
 * Form plugin that also listens to row and cell clicks on the comparison grid. It keeps no
 * instance state besides the static cache key, so every handler reloads what it needs from the
 * form's custom parameters, the data model or the page cache.
 */
public class ListPriceComparison extends AbstractFormPlugin implements RowClickEventListener, CellClickListener, IBillPlugin {
    
    /**
     * 缓存开标内码
     */
    public static final String CACHE_BIDOPENID = "cacheBidOpenId";

    /**
     * 取当前插件所属应用id
     * 
     * @return 当前插件所属应用id。
     */
    public String getAppId() {
        // Takes the third dot-separated segment of the runtime class's package name. For this
        // class in kd.scm.bid.formplugin.bill that is "bid", while a subclass placed in another
        // package yields its own package's third segment. Callers compare the result with "rebm"
        // to decide whether resource-item fields are added to their query field lists.
        String appName = getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The "id" must equal the entry key "comparisoninformation" used by createDynamicEntryAp,
        // onGetControl and the grid lookups, so the generated columns are attached to that grid.
        // When no matching open bid exists, buildDyncColumns returns null and that null is put in
        // as the columns value.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "comparisoninformation");
        FormShowParameter source = (FormShowParameter) e.getSource();
        mapEntry.put("columns", buildDyncColumns(source));
        e.getItems().add(mapEntry);
    }

    /**
     * 根据供应商数量动态生成供应商列
     *
     * @param source 容器表单参数
     * 
     * @return
     */
    private List buildDyncColumns(FormShowParameter source) {
        // Builds the same entry layout that bindData and getEntityType rely on. Without a matching
        // open-bid record it returns null at once and no column list is produced.
        EntryAp entryAp = createDynamicEntryAp(source);// 获取数据实体对象
        if (entryAp == null) {// 没有开标单时
            return null;
        }
        // The generated control's "columns" list holds one map per field added to entryAp. The
        // fixed item or content columns are added first and the supplier columns after them.
        List<Map> newColumns = (List) entryAp.createControl().get("columns");// 新的实体
        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        // Loads the client metadata of the current form as JSON and walks the items nested as
        // flexpanelap, then flexpanelap1, then comparisoninformation, keeping the matching item in
        // component.
        String metadata = metaService.loadClientFormMeta(source.getFormId());
        @SuppressWarnings("unchecked")
        Map<String, Object> parseObj = JSON.parseObject(metadata);
        JSONArray items = (JSONArray) parseObj.get("items");
        JSONObject component = null;
        for (Object object : items) {
            JSONObject obj = (JSONObject) object;
            String key = obj.getString("id");
            if ("flexpanelap".equals(key)) {
                JSONArray flexPanelItems = (JSONArray) obj.get("items");
                for (Object object2 : flexPanelItems) {
                    JSONObject next = (JSONObject) object2;
                    String key1 = next.getString("id");
                    if ("flexpanelap1".equals(key1)) {
                        JSONArray flexPanelItems1 = (JSONArray) next.get("items");
                        for (Object object3 : flexPanelItems1) {
                            JSONObject next2 = (JSONObject) object3;
                            String key2 = next2.getString("id");
                            if ("comparisoninformation".equals(key2)) {
                                component = next2;
                                break;
                            }
                        }
                    }
                }
            }
        }
        JSONArray columns = new JSONArray();
        if (component != null) {
            component.getJSONArray("columns");
        }
        // Only entries from index 2 onward are converted to JSON objects and returned, so the
        // first two generated columns are not part of the result.
        for (int i = 0; i < newColumns.size(); i++) {
            Map map = newColumns.get(i);
            if (i >= 2) {
                JSONObject json = (JSONObject) JSON.toJSON(map);
                columns.add(json);
            }
        }
        return columns;
    }

    /**
     * 创建动态实体字段
     * 
     * @param formShowParameter
     * @return
     */
    private EntryAp createDynamicEntryAp(FormShowParameter formShowParameter) {
        // The entry key must match the entity entry "comparisoninformation" so that the generated
        // fields attach to that grid and to the properties registered in getEntityType.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("comparisoninformation");// 设置动态属性列标识 物料信息
        // The opening form passes the project id, section name and evaluation type as custom
        // parameters. They select the open-bid record whose suppliers become columns.
        Map<String, Object> parentData = formShowParameter.getCustomParams();
        Object bidProjectID = parentData.get("bidproject");// 招标项目
        Object sectionId = parentData.get("sectionid");// 标段id
        Object sectionName = parentData.get("sectionname");// 标段名称
        Object evalType = parentData.get("evaltype");// 评标方式
        QFilter qFilter_openType = null;
        // Reads only the open mode and document type of the project, which decide the open-type
        // filter below.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectID, "bid_project", "bidopentype,doctype");
        // 根据评标方式获取开标方式
        String bidOpenSelectType = bidProject.getString("bidopentype");
        String docType = bidProject.getString("doctype");
        // Chooses the open-type filter. For a union open, document type BUSSINESS filters on that
        // type and any other document type filters on MULTI. For other open modes, the evaluation
        // type passed by the caller is used as-is. getEntityType and beforeBindData repeat the
        // same three-way choice.
        if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
            } else {
                qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue());
            }
        } else {
            qFilter_openType = new QFilter("opentype", "=", evalType);
        }
        // Loads one open-bid record of this project whose section name equals the requested one,
        // with the chosen open type and bill status "O". The result is a single record or null.
        DynamicObject open = BusinessDataServiceHelper.loadSingle(
            FormTypeConstants.getFormConstant("bidopen", getClass()),
            "opentype,bidsection,sectionname,supplierentry,supplier,supplier_rate,supplier_istender,supplier_isinvalid,supplierdetail,pursupplier",
            new QFilter[] {new QFilter("bidproject", "=", bidProjectID), new QFilter("bidsection.sectionname", "=", sectionName),
                qFilter_openType.and(new QFilter("billstatus", "=", "O"))});
        // Without an open-bid record no columns are built, and the caller receives null.
        if (open == null) {
            return null;
        }
        DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectID, FormTypeConstants.getFormConstant("project", getClass()),
            "isratebidding,bidtype");
        // 动态生成供应商
        Boolean isRate = false;
        // isratebidding decides whether supplier columns hold rates (percent decimals) or amounts.
        // bidtype picks the leading columns: 0 gives a single content text column, 1 gives
        // material columns, and any other value gives resource-item columns.
        isRate = (Boolean) bidProjectColl.getBoolean("isratebidding");
        int bidtype = bidProjectColl.getInt("bidtype");
        // 动态生成列
        Set<String> supplierName = new TreeSet<String>();
        // Finds the section row whose name equals the requested section and switches
        // supplierDetailColl to that row's supplier entries, stopping at the first match.
        DynamicObjectCollection supplierDetailColl = open.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < supplierDetailColl.size(); ++i) {
            DynamicObject supplier = supplierDetailColl.get(i);
            String section = supplier.getString("sectionname");
            if (section.equals(sectionName)) {
                supplierDetailColl = supplier.getDynamicObjectCollection("supplierentry");
                break;
            }
        }
        // Only suppliers that tendered and are not marked invalid become columns. Their names go
        // into a TreeSet, which sorts the names and drops duplicates, so two suppliers with the
        // same name share one column.
        for (int i = 0; i < supplierDetailColl.size(); ++i) {
            DynamicObject supplierDetailRow = supplierDetailColl.get(i);
            boolean isTender = supplierDetailRow.getBoolean("supplier_istender");
            boolean isInvalId = supplierDetailRow.getBoolean("supplier_isinvalid");
            if (isTender && !isInvalId) {
                String purSupplier = supplierDetailRow.getString("supplier.name");
                supplierName.add(purSupplier);
            }
        }
        // Numbers the sorted names from zero to form the column keys. For example, tendering
        // suppliers "Gamma", "Alpha" and "Beta" give Alpha→dyn_column0, Beta→dyn_column1 and
        // Gamma→dyn_column2. getEntityType and beforeBindData repeat this numbering, so a
        // supplier's key agrees across grid, entity and data only when each of them sees the same
        // set of names.
        Map<String, String> supplierToIdentification = new HashMap<String, String>(16);
        int j = 0;
        for (String supplierNameItem : supplierName) {
            String Identification = "dyn_column" + j;
            supplierToIdentification.put(supplierNameItem, Identification);
            j++;
        }
        // A non-zero bidtype adds item columns (material for 1, resource item otherwise), followed
        // by description, currency and quantity columns. A bidtype of zero adds only the tender
        // content text column.
        if (bidtype != 0) {
            if (bidtype == 1) {
                buildMaterial(entryAp);
            } else {
                buildResource(entryAp);
            }
            // 物料描述
            EntryFieldAp desnametextAp = new EntryFieldAp();
            desnametextAp.setId("mymaterial_desname");
            desnametextAp.setKey("mymaterial_desname");
            desnametextAp.setName(new LocaleString(ResManager.loadKDString("产品描述", "ListPriceComparison_4", "scm-bid-formplugin", new Object[0])));
            TextField desnametextField = new TextField();
            desnametextField.setId("mymaterial_desname");
            desnametextField.setName(new LocaleString(ResManager.loadKDString("产品描述", "ListPriceComparison_4", "scm-bid-formplugin", new Object[0])));
            // Text columns are limited to 100 characters. Their default value is set to their own
            // key.
            desnametextField.setMaxLength(100);
            desnametextField.setKey("mymaterial_desname");
            desnametextField.setDefValue("mymaterial_desname");
            desnametextAp.setField(desnametextField);
            // 币别
            EntryFieldAp mycurrencytextAp = new EntryFieldAp();
            mycurrencytextAp.setId("mymaterial_currency");
            mycurrencytextAp.setKey("mymaterial_currency");
            mycurrencytextAp.setName(new LocaleString(ResManager.loadKDString("币别", "ListPriceComparison_7", "scm-bid-formplugin", new Object[0])));
            TextField mycurrencytField = new TextField();
            mycurrencytField.setId("mymaterial_currency");
            mycurrencytField.setName(new LocaleString(ResManager.loadKDString("币别", "ListPriceComparison_7", "scm-bid-formplugin", new Object[0])));
            mycurrencytField.setMaxLength(100);
            mycurrencytField.setKey("mymaterial_currency");
            mycurrencytField.setDefValue("mymaterial_currency");
            mycurrencytextAp.setField(mycurrencytField);
            // 数量
            EntryFieldAp decimalAp = new EntryFieldAp();
            decimalAp.setId("mymaterial_qty");
            decimalAp.setKey("mymaterial_qty");
            decimalAp.setName(new LocaleString(ResManager.loadKDString("数量", "ListPriceComparison_8", "scm-bid-formplugin", new Object[0])));
            DecimalField decimalField = new DecimalField();
            decimalField.setId("mymaterial_qty");
            // Quantity is a decimal with 4 decimal places and precision 23, and it is shown even
            // when it is zero.
            decimalField.setScale(4);
            decimalField.setName(new LocaleString("mymaterial_qty"));
            decimalField.setZeroShow(true);
            decimalField.setPrecision(23);
            decimalField.setKey("mymaterial_qty");
            decimalAp.setField(decimalField);
            entryAp.getItems().add(desnametextAp);
            entryAp.getItems().add(mycurrencytextAp);
            entryAp.getItems().add(decimalAp);
        } else {
            // 招标内容
            EntryFieldAp textAp = new EntryFieldAp();
            textAp.setId("purentrycontenttext");
            textAp.setKey("purentrycontenttext");
            textAp.setName(new LocaleString(ResManager.loadKDString("招标内容", "ListPriceComparison_9", "scm-bid-formplugin", new Object[0])));
            textAp.setWidth(new LocaleString("220px"));
            TextField textField = new TextField();
            textField.setId("purentrycontenttext");
            textField.setName(new LocaleString(ResManager.loadKDString("招标内容", "ListPriceComparison_9", "scm-bid-formplugin", new Object[0])));
            textField.setMaxLength(100);
            textField.setKey("purentrycontenttext");
            textField.setDefValue("DSSSS");
            textAp.setField(textField);
            entryAp.getItems().add(textAp);
        }
        // 根据当前操作的供应商动态生成列
        for (Entry<String, String> identification : supplierToIdentification.entrySet()) {
            String columnKey = identification.getValue();
            String s = identification.getKey();
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            // The column header is the supplier name, while the field key is the generated
            // dyn_column key that the data model and beforeBindData use.
            fieldAp.setName(new LocaleString(s));
            fieldAp.setWidth(new LocaleString("220px"));
            // Under rate bidding each supplier column is a decimal with a percent mask and 4
            // decimal places, with trailing zeros hidden. beforeBindData stores the raw rate in
            // these cells and multiplies by 100 only for the summary figures and parity lines.
            if (isRate) {
                fieldAp.setMask("%");
                fieldAp.setFireUpdEvt(true);
                fieldAp.setNoDisplayScaleZero(true);
                DecimalField decimalField = new DecimalField();
                decimalField.setId(columnKey);
                decimalField.setScale(4);
                decimalField.setName(new LocaleString(columnKey));
                decimalField.setZeroShow(true);
                decimalField.setPrecision(23);
                decimalField.setKey(columnKey);
                fieldAp.setField(decimalField);
                entryAp.getItems().add(fieldAp);
            } else {
                fieldAp.setFireUpdEvt(true);
                // For amount bidding each supplier column is an amount field with 2 decimal places
                // and precision 23, shown even when zero.
                AmountField amountField = new AmountField();
                amountField.setId(columnKey);
                amountField.setScale(2);
                amountField.setName(new LocaleString(columnKey));
                amountField.setZeroShow(true);
                amountField.setPrecision(23);
                amountField.setKey(columnKey);
                // The amount field is given the runtime entity metadata of
                // bid_listpricecomparison. It is resolved from the form number through
                // MetadataDao, and the lookup is repeated for every supplier column.
                MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_listpricecomparison");
                FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form),
                    MetaCategory.Form);
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
                amountField.setEntityMetadata(entityMetadata);
                fieldAp.setField(amountField);
                entryAp.getItems().add(fieldAp);
            }
        }
        return entryAp;
    }

    /**
     * 构建资源项信息列
     *
     * @param entryAp
     */
    private void buildResource(EntryAp entryAp) {
        // 资源项编码
        EntryFieldAp resourceIdAp = new EntryFieldAp();
        // Adds four leading columns for resource-item projects: a basedata code column bound to
        // ecbd_resourceitem that displays its number, then name, model and unit text columns.
        // onGetControl gives the code column a single-select basedata editor, and afterBindData
        // fills all four from the loaded resource item.
        resourceIdAp.setId("myresourceitem_number");
        resourceIdAp.setKey("myresourceitem_number");
        resourceIdAp.setName(new LocaleString(ResManager.loadKDString("资源编码", "ListPriceComparison_10", "scm-bid-formplugin", new Object[0])));
        BasedataField basedataField = new BasedataField();
        basedataField.setId("myresourceitem_number");
        // Detail view is enabled on the code column, and its displayed property is the resource
        // item's number.
        basedataField.setBaseEntityNumber("ecbd_resourceitem");
        basedataField.setViewDetail(true);
        basedataField.setName(new LocaleString(ResManager.loadKDString("资源编码", "ListPriceComparison_10", "scm-bid-formplugin", new Object[0])));
        basedataField.setKey("myresourceitem_number");
        basedataField.setDisplayProp("number");// 显示资源编码
        resourceIdAp.setField(basedataField);

        // 资源项名称
        EntryFieldAp nametextAp = new EntryFieldAp();
        nametextAp.setId("myresourceitem_name");
        nametextAp.setKey("myresourceitem_name");
        nametextAp.setName(new LocaleString(ResManager.loadKDString("资源名称", "ListPriceComparison_11", "scm-bid-formplugin", new Object[0])));
        TextField nametextField = new TextField();
        nametextField.setId("myresourceitem_name");
        nametextField.setName(new LocaleString(ResManager.loadKDString("资源名称", "ListPriceComparison_11", "scm-bid-formplugin", new Object[0])));
        nametextField.setMaxLength(100);
        nametextField.setKey("myresourceitem_name");
        nametextField.setDefValue("myresourceitem_name");
        nametextAp.setField(nametextField);

        // 资源项规格型号
        EntryFieldAp modelnametextAp = new EntryFieldAp();
        modelnametextAp.setId("myresourceitem_modelname");
        modelnametextAp.setKey("myresourceitem_modelname");
        modelnametextAp.setName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_5", "scm-bid-formplugin", new Object[0])));
        TextField modelnametextField = new TextField();
        modelnametextField.setId("myresourceitem_modelname");
        modelnametextField.setName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_3", "scm-bid-formplugin", new Object[0])));
        modelnametextField.setMaxLength(100);
        modelnametextField.setKey("myresourceitem_modelname");
        modelnametextField.setDefValue("myresourceitem_modelname");
        modelnametextAp.setField(modelnametextField);

        // 资源项计量单位
        EntryFieldAp myunittextAp = new EntryFieldAp();
        myunittextAp.setId("myresourceitem_unit");
        myunittextAp.setKey("myresourceitem_unit");
        myunittextAp.setName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6", "scm-bid-formplugin", new Object[0])));
        TextField myunittextField = new TextField();
        myunittextField.setId("myresourceitem_unit");
        myunittextField.setName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6", "scm-bid-formplugin", new Object[0])));
        myunittextField.setMaxLength(100);
        myunittextField.setKey("myresourceitem_unit");
        myunittextField.setDefValue("myresourceitem_unit");
        myunittextAp.setField(myunittextField);

        // The order of addition sets the column order: code, name, model, unit. These come ahead
        // of the shared description, currency and quantity columns added by the caller.
        entryAp.getItems().add(resourceIdAp);
        entryAp.getItems().add(nametextAp);
        entryAp.getItems().add(modelnametextAp);
        entryAp.getItems().add(myunittextAp);

    }

    /**
     * Material counterpart of buildResource. The code column is bound to bd_material and shows its
     * number, followed by name, model and unit text columns. afterBindData fills them from the
     * loaded material's name, modelnum and base unit name. The method is protected, so a subclass
     * can replace the material column set.
     */
    protected void buildMaterial(EntryAp entryAp) {
        // 物料编码
        EntryFieldAp martIdAp = new EntryFieldAp();
        martIdAp.setId("mymaterial_number");
        martIdAp.setKey("mymaterial_number");
        martIdAp.setName(new LocaleString(ResManager.loadKDString("物料编码", "ListPriceComparison_2", "scm-bid-formplugin", new Object[0])));
        BasedataField basedataField = new BasedataField();
        basedataField.setId("mymaterial_number");
        basedataField.setBaseEntityNumber("bd_material");
        basedataField.setViewDetail(true);
        basedataField.setName(new LocaleString(ResManager.loadKDString("物料编码", "ListPriceComparison_2", "scm-bid-formplugin", new Object[0])));
        basedataField.setKey("mymaterial_number");
        basedataField.setDisplayProp("number");// 显示物料编码
        martIdAp.setField(basedataField);

        // 物料名称
        EntryFieldAp nametextAp = new EntryFieldAp();
        nametextAp.setId("mymaterial_name");
        nametextAp.setKey("mymaterial_name");
        nametextAp.setName(new LocaleString(ResManager.loadKDString("物料名称", "ListPriceComparison_3", "scm-bid-formplugin", new Object[0])));
        TextField nametextField = new TextField();
        nametextField.setId("mymaterial_name");
        nametextField.setName(new LocaleString(ResManager.loadKDString("物料名称", "ListPriceComparison_3", "scm-bid-formplugin", new Object[0])));
        nametextField.setMaxLength(100);
        nametextField.setKey("mymaterial_name");
        nametextField.setDefValue("mymaterial_name");
        nametextAp.setField(nametextField);

        // 物料规格型号
        EntryFieldAp modelnametextAp = new EntryFieldAp();
        modelnametextAp.setId("mymaterial_modelname");
        modelnametextAp.setKey("mymaterial_modelname");
        modelnametextAp.setName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_5", "scm-bid-formplugin", new Object[0])));
        TextField modelnametextField = new TextField();
        modelnametextField.setId("mymaterial_modelname");
        modelnametextField.setName(new LocaleString(ResManager.loadKDString("物料名称", "ListPriceComparison_3", "scm-bid-formplugin", new Object[0])));
        modelnametextField.setMaxLength(100);
        modelnametextField.setKey("mymaterial_modelname");
        modelnametextField.setDefValue("mymaterial_modelname");
        modelnametextAp.setField(modelnametextField);

        // 物料计量单位
        EntryFieldAp myunittextAp = new EntryFieldAp();
        myunittextAp.setId("mymaterial_unit");
        myunittextAp.setKey("mymaterial_unit");
        myunittextAp.setName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6", "scm-bid-formplugin", new Object[0])));
        TextField myunittextField = new TextField();
        myunittextField.setId("mymaterial_unit");
        myunittextField.setName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6", "scm-bid-formplugin", new Object[0])));
        myunittextField.setMaxLength(100);
        myunittextField.setKey("mymaterial_unit");
        myunittextField.setDefValue("mymaterial_unit");
        myunittextAp.setField(myunittextField);

        // Same order as the resource columns, so the shared columns follow the unit column in both
        // layouts.
        entryAp.getItems().add(martIdAp);
        entryAp.getItems().add(nametextAp);
        entryAp.getItems().add(modelnametextAp);
        entryAp.getItems().add(myunittextAp);
    }

    /**
     * 为动态列生成控件
     *
     * @param e
     * @see kd.bos.form.plugin.AbstractFormPlugin#onGetControl(kd.bos.form.events.OnGetControlArgs)
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies controls for keys generated by createDynamicEntryAp. Keys starting with
        // "dyn_column" and the content text key get a plain field editor bound to the
        // comparisoninformation entry. "mymaterial_number" and "myresourceitem_number" get a
        // single-select basedata editor without batch fill. Every other "mymaterial" or
        // "myresourceitem" key gets a plain field editor. Any other key keeps whatever the
        // superclass set.
        super.onGetControl(e);
        String key = e.getKey();
        // 设置可编辑项
        if (e.getKey().startsWith("dyn_column") || e.getKey().equals("purentrycontenttext")) {// 供应商动态列键统一dyn_column开始
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(getView());
            fieldEdit.setEntryKey("comparisoninformation");
            e.setControl(fieldEdit);
        }
        // "mymaterial_desname", "mymaterial_currency" and "mymaterial_qty" start with
        // "mymaterial", so the shared columns of resource projects also get plain field editors in
        // this branch.
        if (key.startsWith("mymaterial")) {
            if (StringUtils.equals("mymaterial_number", key)) {
                // The basedata editor's display property is set to its own key, and batch fill and
                // multiple selection are turned off so one cell holds one item.
                BasedataEdit basedataEdit = new BasedataEdit();
                basedataEdit.setKey(e.getKey());
                basedataEdit.setEntryKey("comparisoninformation");
                basedataEdit.setView(getView());
                basedataEdit.setDisplayProp("mymaterial_number");
                basedataEdit.setF7BatchFill(false);
                basedataEdit.setF7MultipleSelect(false);
                e.setControl(basedataEdit);
            } else {
                FieldEdit fieldEdit = new FieldEdit();
                fieldEdit.setKey(e.getKey());
                fieldEdit.setView(getView());
                fieldEdit.setEntryKey("comparisoninformation");
                e.setControl(fieldEdit);
            }

        } else if (key.startsWith("myresourceitem")) {
            if (StringUtils.equals("myresourceitem_number", key)) {
                BasedataEdit basedataEdit = new BasedataEdit();
                basedataEdit.setKey(e.getKey());
                basedataEdit.setEntryKey("comparisoninformation");
                basedataEdit.setView(getView());
                basedataEdit.setDisplayProp("myresourceitem_number");
                basedataEdit.setF7BatchFill(false);
                basedataEdit.setF7MultipleSelect(false);
                e.setControl(basedataEdit);
            } else {
                FieldEdit fieldEdit = new FieldEdit();
                fieldEdit.setKey(e.getKey());
                fieldEdit.setView(getView());
                fieldEdit.setEntryKey("comparisoninformation");
                e.setControl(fieldEdit);
            }

        }
    }

    @SuppressWarnings("unchecked")
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Clones the original entity type and registers properties for the dynamic columns on the
        // clone's comparisoninformation entry. This lets the data model hold values under the same
        // keys that createDynamicEntryAp gives the grid. A clone failure is rethrown as
        // KDBizException with the original message.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex.getMessage());
        }
        EntityType entryType = newMainType.getAllEntities().get("comparisoninformation");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> parentData = formShowParameter.getCustomParams();
        Object bidProjectID = parentData.get("bidproject");// 招标项目
        Object sectionId = parentData.get("sectionid");// 标段id
        Object sectionName = parentData.get("sectionname");// 标段名称
        Object evalType = parentData.get("evaltype");// 评标方式
        QFilter qFilter_openType = null;
        // Same project lookup and open-type choice as createDynamicEntryAp, so the same open-bid
        // record and supplier set are found.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectID, "bid_project", "bidopentype,doctype");
        // 根据评标方式获取开标方式
        String bidOpenSelectType = bidProject.getString("bidopentype");
        String docType = bidProject.getString("doctype");
        if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
            } else {
                qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue());
            }
        } else {
            qFilter_openType = new QFilter("opentype", "=", evalType);
        }
        DynamicObject open = BusinessDataServiceHelper.loadSingle(
            FormTypeConstants.getFormConstant("bidopen", getClass()),
            "opentype,bidsection,sectionname,supplierentry,supplier,supplier_istender,supplier_isinvalid,supplierdetail,pursupplier",
            new QFilter[] {new QFilter("bidproject", "=", bidProjectID), new QFilter("bidsection.sectionname", "=", sectionName),
                qFilter_openType.and(new QFilter("billstatus", "=", "O"))});

        // 动态生成涉及列
        Set<String> supplierName = new TreeSet<String>();
        // Unlike createDynamicEntryAp, a missing open bid does not stop here. An empty collection
        // is used instead, so only the fixed item or content properties are registered and no
        // supplier properties.
        DynamicObjectCollection supplierDetailColl = open == null ? new DynamicObjectCollection()
            : open.getDynamicObjectCollection("bidsection");
        // Same section lookup and tendering filter as createDynamicEntryAp. The property names
        // built from it must agree with the column keys built there.
        for (int i = 0; i < supplierDetailColl.size(); ++i) {
            DynamicObject supplier = supplierDetailColl.get(i);
            String section = supplier.getString("sectionname");
            if (section.equals(sectionName)) {
                supplierDetailColl = supplier.getDynamicObjectCollection("supplierentry");
                break;
            }
        }
        // 投标供应商名称集合
        for (int i = 0; i < supplierDetailColl.size(); ++i) {
            DynamicObject supplierDetailRow = supplierDetailColl.get(i);
            boolean isTender = supplierDetailRow.getBoolean("supplier_istender");
            boolean isInvalId = supplierDetailRow.getBoolean("supplier_isinvalid");
            if (isTender && !isInvalId) {
                String purSupplier = supplierDetailRow.getString("supplier.name");
                supplierName.add(purSupplier);
            }
        }
        // Same sorted numbering from dyn_column0 upward, so each supplier's property name equals
        // its grid column key.
        Map<String, String> supplierToIdentification = new HashMap<>(16);
        int j = 0;
        for (String supplierNameItem : supplierName) {
            String Identification = "dyn_column" + j;
            supplierToIdentification.put(supplierNameItem, Identification);
            j++;
        }

        DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectID, FormTypeConstants.getFormConstant("project", getClass()),
            "bidsection,sectionname,isratebidding,purtype,projectentry,controlamount,enablemultisection,bidtype");

        // 动态生成供应商
        Boolean isRate = false;
        // isratebidding and bidtype decide which properties are registered, mirroring the column
        // choices in createDynamicEntryAp.
        isRate = (Boolean) bidProjectColl.getBoolean("isratebidding");
        int bidtype = bidProjectColl.getInt("bidtype");

        if (bidtype != 0) {
            if (bidtype == 1) { // 设置实体动态属性
                // The material code is a basedata property whose complex type is taken from a
                // newly created bd_material object. It is flagged db-ignore because it lives only
                // in the page model.
                DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("bd_material").getDynamicObjectType();
                BasedataProp materialNumber = new BasedataProp();
                materialNumber.setName("mymaterial_number");
                materialNumber.setBaseEntityId("bd_material");
                materialNumber.setComplexType(dynamicObjectType);
                // The display property is given the localized text for material code.
                materialNumber.setDisplayProp(ResManager.loadKDString("物料编码", "ListPriceComparison_2", "scm-bid-formplugin", new Object[0]));
                materialNumber.setDbIgnore(true);

                // A long reference-id property named "mymaterial_number_id" holds the selected
                // material's primary key. It is linked to the basedata property and then added to
                // the entry separately below.
                DynamicSimpleProperty pRefId = new LongProp(true);
                pRefId.setPrimaryKey(false);
                pRefId.setName("mymaterial_number_id");
                materialNumber.setRefIdProp(pRefId);
                materialNumber.setRefIdPropName(pRefId.getName());

                TextProp mymaterialName = new TextProp();
                mymaterialName.setName("mymaterial_name");
                mymaterialName.setDisplayName(new LocaleString(ResManager.loadKDString("物料名称", "ListPriceComparison_3", "scm-bid-formplugin", new Object[0])));

                TextProp modelname = new TextProp();
                modelname.setName("mymaterial_modelname");
                modelname.setDisplayName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_5", "scm-bid-formplugin", new Object[0])));

                TextProp myunit = new TextProp();
                myunit.setName("mymaterial_unit");
                myunit.setDisplayName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6", "scm-bid-formplugin", new Object[0])));

                // Registers the basedata property, its id property and the three text properties
                // on the entry. onGetControl and afterBindData use these same names.
                entryType.registerComplexProperty(materialNumber);
                entryType.addProperty(materialNumber.getRefIdProp());
                entryType.registerSimpleProperty(mymaterialName);
                entryType.registerSimpleProperty(modelname);
                entryType.registerSimpleProperty(myunit);
            } else {// 动态注册资源项属性
                // Resource-item version of the block above, bound to ecbd_resourceitem with the id
                // property "myresourceitem_number_id".
                DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("ecbd_resourceitem").getDynamicObjectType();
                BasedataProp materialNumber = new BasedataProp();
                materialNumber.setName("myresourceitem_number");
                materialNumber.setBaseEntityId("ecbd_resourceitem");
                materialNumber.setComplexType(dynamicObjectType);
                materialNumber.setDisplayProp(ResManager.loadKDString("资源编码", "ListPriceComparison_10", "scm-bid-formplugin", new Object[0]));
                materialNumber.setDbIgnore(true);

                DynamicSimpleProperty pRefId = new LongProp(true);
                pRefId.setPrimaryKey(false);
                pRefId.setName("myresourceitem_number_id");
                materialNumber.setRefIdProp(pRefId);
                materialNumber.setRefIdPropName(pRefId.getName());

                TextProp mymaterialName = new TextProp();
                mymaterialName.setName("myresourceitem_name");
                mymaterialName.setDisplayName(new LocaleString(ResManager.loadKDString("资源名称", "ListPriceComparison_11", "scm-bid-formplugin", new Object[0])));

                TextProp modelname = new TextProp();
                modelname.setName("myresourceitem_modelname");
                modelname.setDisplayName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_12", "scm-bid-formplugin", new Object[0])));

                TextProp myunit = new TextProp();
                myunit.setName("myresourceitem_unit");
                myunit.setDisplayName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_13", "scm-bid-formplugin", new Object[0])));

                entryType.registerComplexProperty(materialNumber);
                entryType.addProperty(materialNumber.getRefIdProp());
                entryType.registerSimpleProperty(mymaterialName);
                entryType.registerSimpleProperty(modelname);
                entryType.registerSimpleProperty(myunit);
            }
            // Description, currency and quantity properties share "mymaterial_" names for both
            // material and resource projects, matching the shared grid columns.
            TextProp mymaterialdesname = new TextProp();
            mymaterialdesname.setName("mymaterial_desname");
            mymaterialdesname.setDisplayName(new LocaleString(ResManager.loadKDString("产品描述", "ListPriceComparison_4", "scm-bid-formplugin", new Object[0])));

            TextProp mycurrency = new TextProp();
            mycurrency.setName("mymaterial_currency");
            mycurrency.setDisplayName(new LocaleString(ResManager.loadKDString("币别", "ListPriceComparison_7", "scm-bid-formplugin", new Object[0])));

            DecimalProp quantityProp = new DecimalProp();
            quantityProp.setName("mymaterial_qty");
            quantityProp.setDisplayName(new LocaleString(ResManager.loadKDString("数量", "ListPriceComparison_8", "scm-bid-formplugin", new Object[0])));
            entryType.registerSimpleProperty(mymaterialdesname);
            entryType.registerSimpleProperty(mycurrency);
            entryType.registerSimpleProperty(quantityProp);
        } else {
            // 注册一个文本字段
            TextProp textProp = new TextProp();
            textProp.setName("purentrycontenttext");
            textProp.setDisplayName(new LocaleString(ResManager.loadKDString("招标内容", "ListPriceComparison_9", "scm-bid-formplugin", new Object[0])));
            entryType.registerSimpleProperty(textProp);
        }

        // 根据供应商动态生成列，用于存储当前操作供应商的项目的最高投标价或最低投标价或者投标总价
        for (Entry<String, String> identification : supplierToIdentification.entrySet()) {
            String value = identification.getValue();
            String key = identification.getKey();
            if (isRate) {// 注册费率字段
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setName(value);
                decimalProp.setDisplayName(new LocaleString(key));
                entryType.registerSimpleProperty(decimalProp);
            } else {
                // 投标价
                AmountProp amountProp = new AmountProp();
                amountProp.setName(value);
                amountProp.setDisplayName(new LocaleString(key));
                entryType.registerSimpleProperty(amountProp);
            }
        }
        // Rebuilds the property indexes after all registrations, then hands the clone back as the
        // entity type of this form.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    /**
     * 数据绑定
     */
    public void bindData() {
        // Rebuilds the same entry layout and adds its runtime field controls to the
        // comparisoninformation grid. When no open bid exists there is nothing to add.
        // beforeBindData calls this first, so the dynamic cells have controls before values are
        // written.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取数据实体对象

        EntryAp entryAp = createDynamicEntryAp(formShowParameter);// 新的实体

        EntryGrid entryGrid = (EntryGrid) getView().getControl("comparisoninformation");
        List<Control> fieldEdits = entryAp == null ? new ArrayList<Control>() : ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            // Each control is bound to the current view before being added to the grid's items.
            fieldEdit.setView(getView());
            entryGrid.getItems().add(fieldEdit);
        }
        Map<String, Object> heightParams = new HashMap<String, Object>();
        // Sets the client height of the startdate control to 20.
        heightParams.put("h", "20");// 控件高度
        getView().updateControlMetadata("startdate", heightParams);
    }

    /**
     * 
     * 功能描述:根据招标项目获取控制价合计
     *
     * @param bidProjectColl 招标项目
     * @param sectionName 标段名称
     * @return
     */
    public BigDecimal bindByProject(DynamicObject bidProjectColl, String sectionName) {
        // Sums controlamount over all projectentry rows of the project sections whose name equals
        // sectionName, starting from zero. For example, a matching section with rows of 100 and
        // 250.50 gives 350.50. With no matching section or no rows the result is 0. beforeBindData
        // writes the result to purchasingcontrolamount.
        BigDecimal tempBigDecimal = BigDecimal.ZERO;
        DynamicObject purtype = bidProjectColl.getDynamicObject("purtype"); // 采购类型
        DynamicObjectCollection bidProjectSectionColl = bidProjectColl.getDynamicObjectCollection("bidsection");
        if (bidProjectSectionColl != null && bidProjectSectionColl.size() > 0) {
            for (int i = 0; i < bidProjectSectionColl.size(); i++) {
                DynamicObject bidProjectSection = bidProjectSectionColl.get(i);
                if (bidProjectSection != null) {
                    String projectSectionName = bidProjectSection.getString("sectionname");
                    // Every section with a matching name is added, not only the first one.
                    if (bidProjectSection != null &&
                        projectSectionName.equals(sectionName)) {// 当前标段
                                                                 // 明细表
                        DynamicObjectCollection projectEntryColl = bidProjectSection.getDynamicObjectCollection("projectentry");
                        if (projectEntryColl != null) {
                            for (int j = 0; j < projectEntryColl.size(); j++) {
                                DynamicObject projectEntry = projectEntryColl.get(j);
                                BigDecimal controlAmount = projectEntry.getBigDecimal("controlamount");
                                tempBigDecimal = tempBigDecimal.add(controlAmount);
                            }
                        }
                    }
                }
            }
        }
        return tempBigDecimal;
    }

    /**
     * 页面创建数据
     *
     * @param eventObject
     * @see kd.bos.form.plugin.AbstractFormPlugin#beforeBindData(java.util.EventObject)
     */
    @SuppressWarnings("unused")
    @Override
    public void beforeBindData(EventObject eventObject) {

        // 页面创建后动态生成列数据
        bindData();

        // From here the method loads the open bid and the project, writes summary fields on the
        // header, and builds comparison rows with per-supplier values, row statistics, parity
        // lines and award references. It returns early, leaving the grid without rows, when no
        // open bid or no project is found, or when every supplier entry of the section did not
        // tender or is invalid.
        BigDecimal controlPriceSum = BigDecimal.ZERO;
        DynamicObject listPriceComparsionModel = getModel().getDataEntity();
        DynamicObjectCollection comparisonInformation = listPriceComparsionModel.getDynamicObjectCollection("comparisoninformation");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> parentData = formShowParameter.getCustomParams();
        Object bidProjectID = parentData.get("bidproject");// 招标项目
        Object sectionID = parentData.get("sectionid");// 标段id
        String sectionName = (String) parentData.get("sectionname");// 标段名称
        // Stores the project on the model. setDecisonInfromation, propertyChanged and cellClick
        // later read the project back from this field.
        getModel().setValue("bidproject", bidProjectID);// 招标项目
        // 页面有效
        getModel().setValue("pageeffective", true);
        // Field list for the open-bid query. It covers section supplier entries, supplier detail
        // lines, and their amounts, tax figures and rates. resourceitem is appended only when
        // getAppId returns "rebm".
        StringBuilder supplierDeilSQl = new StringBuilder(
            "entryentity,opentype,bidsection,sectionname,supplierdetail,"
                + "supplierentry,supplier,supplier_taxrate,supplier_exceptvat,supplier_rate,supplier_taxrate,supplier_pricevat,supplier_tenderdate,supplier_tenderprice,supplier_tenderdate,supplier_istender,supplier_isinvalid,supplier_manager,supplier_workday,pursupplier,purentrycontent,"
                + "purentryproject,materialid,materialname,"
                + "model,unit,materialdes,qty,inclutaxprice,inclutaxamount,"
                + "taxrate,taxamount,excepttaxamount,costrate");
        if ("rebm".equals(getAppId())) {
            supplierDeilSQl.append(",resourceitem");
        }

        Object evalType = parentData.get("evaltype");// 评标方式
        QFilter qFilter_openType = null;
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectID, "bid_project", "bidopentype,doctype");
        // 根据评标方式获取开标方式
        String bidOpenSelectType = bidProject.getString("bidopentype");
        String docType = bidProject.getString("doctype");
        // Same open-type choice as createDynamicEntryAp.
        if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
            } else {
                qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue());
            }
        } else {
            qFilter_openType = new QFilter("opentype", "=", evalType);
        }
        // 查询开标一览表
        
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", getClass()),
        		supplierDeilSQl.toString(),
            new QFilter[] {new QFilter("bidproject", "=", bidProjectID), new QFilter("billstatus", "in", new String[] {"O", "X"}), qFilter_openType});
       
        if (bidOpen == null) {// 没有开标单时
            return;
        }
        String bidOpenIdStr = bidOpen.getPkValue().toString();
        // Caches the open-bid key for getDataFromlatestData. That method is called many times
        // below and uses the key to narrow clarification records to this open bid.
        getPageCache().put(CACHE_BIDOPENID, bidOpenIdStr);

        // Running extremes for the section: lowest and highest total price with the suppliers at
        // each, and the same for rates. Ties append supplier ids, so several suppliers can share
        // the highest or lowest value.
        BigDecimal lowestTotalPrice = BigDecimal.ZERO;// 最低总价
        BigDecimal maximumTotalPrice = BigDecimal.ZERO;// 最高总价
        BigDecimal avgTotlaPrice = BigDecimal.ZERO;// 平均总价
        List<Long> maxestSupplier = new ArrayList<Long>();// 最高投标价供应商id字符串
        List<Long> minestSupplier = new ArrayList<Long>();// 最低投标价供应商id字符串

        BigDecimal maxRate = BigDecimal.ZERO;// 最高费率
        List<Long> maxRateSupplier = new ArrayList<Long>();// 最高费率供应商
        BigDecimal minRate = BigDecimal.ZERO;// 最低费率
        List<Long> minRateSupplier = new ArrayList<Long>();// 最低费率供应商
        BigDecimal avgRate = BigDecimal.ZERO;// 平均费率

        Boolean materialPur = false;
        int bidType = 0;
        Boolean isRate = false;

        // 获取招标项目
        Boolean enablemultisection = true;// 是否分标

        // 查询招标项目的明细表信息
        DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectID, FormTypeConstants.getFormConstant("project", getClass()),
            "bidsection,sectionname,isratebidding,purtype,projectentry,controlamount,enablemultisection,ismaterialpur,bidtype");
        if (bidProjectColl == null) {// 找不到招标项目时返回
            return;
        }
        // 根据招标项目获取控制价
        controlPriceSum = bindByProject(bidProjectColl, sectionName);

        // bidtype 0 selects the content-only layout. A non-zero bidtype selects item rows:
        // material for 1 and resource items otherwise.
        bidType = bidProjectColl.getInt("bidtype"); // 招标类型（区分资源项与物料）
        isRate = bidProjectColl.getBoolean("isratebidding");
        enablemultisection = bidProjectColl.getBoolean("enablemultisection");

        // For item projects this hides the rate summaries, the manager, workday and rate summary
        // columns and the content columns. It then hides the item fields of the kind not in use.
        if (bidType != 0) {// 如果是货物
            getView().setVisible(false, "lowestrate", "miniratesupplier", "maxrate", "topratesupplier", "avgrate");
            getView().setVisible(false, "summary_manager", "summary_workday", "summary_rate");
            getView().setVisible(false, "purentrycontent", "parity_purentrycontent", "informationmaxrate", "informationlowestrate", "informationlowestrate",
                "parity_rate", "informationavgrate");
            if (bidType == 1) {// 物料
                getView().setVisible(false, "resourceitem", "resitemname", "resourcemodel", "resourceunit", "reference_resitemname", "parity_resitemname");
            } else {
                getView().setVisible(false, "materialid", "materialname", "model", "unit", "reference_materialname", "parity_materialname");
            }
            // Default reference window for item projects. The start is 90 days before now with
            // hour, minute and second set to zero, and the end is the current moment. For example,
            // opening at 14:30 gives a start at 00:00:00 ninety days earlier and an end at 14:30
            // today. setDecisonInfromation reads these two dates.
            Date endDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            c.add(Calendar.DAY_OF_MONTH, -90);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            Date startDate = c.getTime();
            listPriceComparsionModel.set("startdate", startDate); // 起始日期
            listPriceComparsionModel.set("enddate", endDate); // 截止日期
        } else {// 非货物（服务 工程）
            // When getAppId returns "rebm", the reference and parity item-name columns are also
            // hidden.
            if ("rebm".equals(this.getAppId())) {
                getView().setVisible(false, "reference_resitemname", "reference_materialname", "parity_resitemname");
            }
            if (!isRate) {// 如果是非费率
                getView().setVisible(false, "lowestrate", "miniratesupplier", "maxrate", "topratesupplier", "avgrate");
                getView().setVisible(false, "materialid", "materialname", "summary_rate", "materialdes", "model", "unit", "qty");
                getView().setVisible(false, "informationmaxrate", "informationlowestrate", "informationavgrate");
                getView().setVisible(false, "parity_inclutaxprice", "parity_materialname", "parity_rate");
                getView().setVisible(false, "recentbidwinningreference");
            } else {// 是费率
                getView().setVisible(false, "lowesttotalprice", "maximumprice", "topsupplier", "averagetotalprice", "minimumsupplier", "maximumtotalprice");
                getView().setVisible(false, "summary_tenderprice", "summary_taxrate", "summary_pricevat", "summary_exceptvat");
                getView().setVisible(false, "materialid", "materialdes", "materialname", "model", "unit", "qty", "maximumprice", "lowestprice", "avgprice",
                    "lowestprice", "parity_materialname");
                getView().setVisible(false, "parity_inclutaxprice", "parity_inclutaxamount", "parity_taxrate", "parity_taxamount", "parity_excepttaxamount");
                getView().setVisible(false, "recentbidwinningreference");
            }
        }
        getModel().setValue("purchasingcontrolamount", controlPriceSum);

        DynamicObjectCollection supplierDetailColl = new DynamicObjectCollection();
        DynamicObjectCollection supplierEntryColl = new DynamicObjectCollection();

        if (bidOpen != null) {
            // 获取当前标段的开标的信息
            DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
            if (bidSectionColl != null && bidSectionColl.size() > 0) {
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    DynamicObject bidSection = bidSectionColl.get(i);
                    BigDecimal sumTotalPrice = BigDecimal.ZERO;
                    BigDecimal sumRate = BigDecimal.ZERO;
                    // The section is found by equals between the sectionid parameter and the
                    // section's primary key, so both must be the same type and value. If no
                    // section matches, the sums and supplier lists stay empty and zero figures are
                    // written below.
                    if (bidSection != null && sectionID.equals(bidSection.getPkValue())) {// 确定当前开标标段
                        supplierDetailColl = bidSection.getDynamicObjectCollection("supplierdetail");
                        supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                        // 处理明细表信息 计算投标总价最大的供应商
                        // 获取供应商录入信息 用来展示
                        DynamicObjectCollection supplierEntry = bidSection.getDynamicObjectCollection("supplierentry");
                        DynamicObject dataEntity = listPriceComparsionModel;
                        DynamicObjectCollection priceSummary = dataEntity.getDynamicObjectCollection("price_summary");
                        MainEntityType bidListPriceComparisonType = EntityMetadataCache.getDataEntityType("bid_listpricecomparison");
                        EntityType priceSummaryType = bidListPriceComparisonType.getAllEntities().get("price_summary");
                        // invalidNum counts rows that did not tender or are invalid. The averages
                        // are divided by the row count minus this number.
                        int invalidNum = 0;
                        for (int j = 0; j < supplierEntry.size(); j++) {
                            DynamicObject supplier = supplierEntry.get(j);
                            Boolean isTender = supplier.getBoolean("supplier_istender");// 是否投标
                            Boolean idInvalid = supplier.getBoolean("supplier_isinvalid");// 是否无效
                            if (isTender && !idInvalid) {
                                long supplierId = supplier.getLong("supplier.id");
                                // The starting values come from the open bid. When
                                // getDataFromlatestData finds a clarification for this project and
                                // supplier, its tenderprice and rate replace them for every figure
                                // below.
                                BigDecimal sumPrice = (BigDecimal) supplier.get("supplier_tenderprice");
                                BigDecimal rate = supplier.getBigDecimal("supplier_rate");

                                DynamicObject questionClarify = getDataFromlatestData(bidProjectID, supplier.getDynamicObject("supplier"), enablemultisection,
                                    sectionName);

                                if (questionClarify != null) {
                                    sumPrice = questionClarify.getBigDecimal("tenderprice");
                                    rate = questionClarify.getBigDecimal("rate");
                                }

                                // A zero lowest total or lowest rate is replaced by the current
                                // value, so the first valid supplier seeds the minimum instead of
                                // the starting zero.
                                if (lowestTotalPrice.compareTo(BigDecimal.ZERO) == 0) {
                                    lowestTotalPrice = sumPrice;
                                }
                                if (minRate.compareTo(BigDecimal.ZERO) == 0) {
                                    minRate = rate;
                                }
                                // Example with valid prices 100, 120 and 120 from S1, S2 and S3.
                                // After S1, lowest and highest are both 100, with [S1] in both
                                // lists. S2 makes the highest 120 with [S2]. S3 ties, so the
                                // highest suppliers become [S2, S3], while the lowest list stays
                                // [S1].
                                if (sumPrice.compareTo(maximumTotalPrice) > 0) {
                                    maximumTotalPrice = sumPrice;
                                    maxestSupplier.clear();
                                    maxestSupplier.add(supplierId);
                                } else if (sumPrice.compareTo(maximumTotalPrice) == 0) {
                                    maxestSupplier.add(supplierId);
                                }

                                if (rate.compareTo(maxRate) > 0) {
                                    maxRate = rate;
                                    maxRateSupplier.clear();
                                    maxRateSupplier.add(supplierId);
                                } else if (rate.compareTo(maxRate) == 0) {
                                    maxRateSupplier.add(supplierId);
                                }
                                if (sumPrice.compareTo(lowestTotalPrice) < 0) {
                                    lowestTotalPrice = sumPrice;
                                    minestSupplier.clear();
                                    minestSupplier.add(supplierId);
                                } else if (sumPrice.compareTo(lowestTotalPrice) == 0) {
                                    minestSupplier.add(supplierId);
                                }
                                if (rate.compareTo(minRate) < 0) {
                                    minRate = rate;
                                    minRateSupplier.clear();
                                    minRateSupplier.add(supplierId);
                                } else if (rate.compareTo(minRate) == 0) {
                                    minRateSupplier.add(supplierId);
                                }

                                // Totals are accumulated before the check below, so a row without
                                // a supplier still counts toward the averages but gets no summary
                                // line.
                                sumTotalPrice = sumPrice.add(sumTotalPrice);
                                sumRate = sumRate.add(rate);
                                if (supplier.get("supplier") == null || supplier.get("supplier").toString().equals("")) {
                                    continue;
                                }
                                DynamicObject newPriceSummary = new DynamicObject(priceSummaryType);
                                Object summarySupplier = supplier.get("supplier");
                                Object summaryTenderDate = supplier.get("supplier_tenderdate");
                                Object summaryTenderPrice = supplier.get("supplier_tenderprice");
                                Object summaryTaxRate = supplier.get("supplier_taxrate");
                                Object summaryPricevat = supplier.get("supplier_pricevat");
                                Object summaryExceptvat = supplier.get("supplier_exceptvat");
                                Object summaryeManager = supplier.get("supplier_manager");
                                Object summaryWorkDay = supplier.get("supplier_workday");

                                // Clarified values replace the tender date, price, tax fields,
                                // manager and workday on the summary line.
                                if (questionClarify != null) {
                                    summaryTenderPrice = questionClarify.get("tenderprice");
                                    summaryTaxRate = questionClarify.get("pricevat");
                                    summaryPricevat = questionClarify.get("tax");
                                    summaryExceptvat = questionClarify.get("notaxtenderprice");
                                    summaryTenderDate = questionClarify.get("submitdate");
                                    summaryeManager = questionClarify.get("projectmanage");
                                    summaryWorkDay = questionClarify.get("workday");
                                }

                                // Item projects write price and tax columns. Content projects
                                // without rates also write manager and workday. Rate projects
                                // write only the rate, manager and workday. Tax rates and rates
                                // are stored multiplied by 100, so 0.13 becomes 13.
                                if (bidType != 0) {// 如果是货物的情况下，不管是否费率都是一个逻辑
                                    newPriceSummary.set("summary_supplier", summarySupplier);
                                    newPriceSummary.set("summary_tenderdate", summaryTenderDate);
                                    newPriceSummary.set("summary_tenderprice", summaryTenderPrice);
                                    newPriceSummary.set("summary_taxrate", new BigDecimal(summaryTaxRate.toString()).multiply(new BigDecimal("100")));
                                    newPriceSummary.set("summary_pricevat", summaryPricevat);
                                    newPriceSummary.set("summary_exceptvat", summaryExceptvat);
                                    priceSummary.add(newPriceSummary);
                                } else if (!isRate) {// 工程或者服务下 不是费率的情况
                                    newPriceSummary.set("summary_supplier", summarySupplier);
                                    newPriceSummary.set("summary_tenderdate", summaryTenderDate);
                                    newPriceSummary.set("summary_tenderprice", summaryTenderPrice);
                                    newPriceSummary.set("summary_taxrate", new BigDecimal(summaryTaxRate.toString()).multiply(new BigDecimal("100")));
                                    newPriceSummary.set("summary_pricevat", summaryPricevat);
                                    newPriceSummary.set("summary_exceptvat", summaryExceptvat);
                                    newPriceSummary.set("summary_manager", summaryeManager);
                                    newPriceSummary.set("summary_workday", summaryWorkDay);
                                    priceSummary.add(newPriceSummary);
                                } else {// 工程或者服务情况下 是费率的情况
                                    newPriceSummary.set("summary_supplier", summarySupplier);
                                    newPriceSummary.set("summary_tenderdate", summaryTenderDate);
                                    newPriceSummary.set("summary_rate", new BigDecimal(rate.toString()).multiply(new BigDecimal("100")));
                                    newPriceSummary.set("summary_manager", summaryeManager);
                                    newPriceSummary.set("summary_workday", summaryWorkDay);
                                    priceSummary.add(newPriceSummary);
                                }
                            } else {
                                invalidNum++;
                            }
                        }

                        // When every supplier row did not tender or is invalid, the page is
                        // flagged ineffective and the method stops before writing any header
                        // figures or rows. This also keeps the divisions below from using a zero
                        // divisor.
                        if (supplierEntry.size() == invalidNum) {
                            getModel().setValue("pageeffective", false);
                            return;
                        }
                        // The average total is the sum divided by the number of valid rows, with 2
                        // decimals and rounding mode 4 (half up). For example, 100 + 120 + 120 =
                        // 340 over 3 gives 113.33. The average rate uses 4 decimals. A zero result
                        // is replaced with BigDecimal.ZERO.
                        avgTotlaPrice = sumTotalPrice.divide(new BigDecimal(supplierEntry.size() - invalidNum), 2, 4);
                        if(avgTotlaPrice.compareTo(BigDecimal.valueOf(0.00)) == 0) {
                        	avgTotlaPrice = BigDecimal.ZERO;
                        }
                        avgRate = sumRate.divide(new BigDecimal(supplierEntry.size() - invalidNum), 4, 4);
                        if(avgRate.compareTo(BigDecimal.valueOf(0.00)) == 0) {
                        	avgRate = BigDecimal.ZERO;
                        }

                    }
                }
            }
            // Header figures. Supplier lists are written as arrays of supplier ids.
            getModel().setValue("lowesttotalprice", lowestTotalPrice);// 最低总价
            getModel().setValue("maximumtotalprice", maximumTotalPrice);// 最高总价
            getModel().setValue("averagetotalprice", avgTotlaPrice); // 平均总价
            getModel().setValue("minimumsupplier", minestSupplier.toArray());// 最低投标价供应商
            getModel().setValue("topsupplier", maxestSupplier.toArray());// 最高投标价供应商

            // Rates are multiplied by 100 for display, so a lowest rate of 0.0350 is written as
            // 3.5000.
            getModel().setValue("lowestrate", minRate.multiply(new BigDecimal("100")));// 最低费率
            getModel().setValue("maxrate", maxRate.multiply(new BigDecimal("100")));// 最高费率
            getModel().setValue("miniratesupplier", minRateSupplier.toArray());// 最低费率供应商
            getModel().setValue("topratesupplier", maxRateSupplier.toArray());// 最高费率供应商
            getModel().setValue("avgrate", avgRate.multiply(new BigDecimal("100")));// 平均费率

            // 动态生成供应商列
            Set<String> supplierName = new TreeSet<String>();
            for (int i = 0; i < supplierEntryColl.size(); ++i) {
                DynamicObject supplierDetailRow = supplierEntryColl.get(i);
                boolean isInvalId = supplierDetailRow.getBoolean("supplier_isinvalid");
                boolean isTender = supplierDetailRow.getBoolean("supplier_istender");
                if (!isInvalId && isTender) {
                    String purSupplier = supplierDetailRow.getString("supplier.name");
                    supplierName.add(purSupplier);
                }
            }
            Map<String, String> supplierToIdentification = new HashMap<>(16);
            int j = 0;
            for (String supplierNameItem : supplierName) {
                String Identification = "dyn_column" + j;
                supplierToIdentification.put(supplierNameItem, Identification);
                j++;
            }
            // 区分费率做逻辑处理
            if (bidType != 0) {// 如果是货物的情况下
                // 关联基础开标一览表 获取物料id 并且判断供应商是否存在
                // 此处获取供应商清单行，用来展示投标物料相关信息

                // 用来将展示列物料id与供应商名称 存储 并进行比较操作
                Set<String> supplierSetKey = new HashSet<String>();

                ArrayList<MateriaIdAndMaterialdes> materiaIdAndMteriadesList = new ArrayList<MateriaIdAndMaterialdes>();

                if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                    for (int i = 0; i < supplierDetailColl.size(); i++) {
                        DynamicObject supplierDeatailRow = supplierDetailColl.get(i);
                        String purSupplierName = supplierDeatailRow.getString("pursupplier.name"); // 供应商名称
                        // Lines whose supplier name has no column are skipped before the
                        // first-supplier check. Matching is by name, so suppliers sharing a name
                        // share a column.
                        if (!supplierToIdentification.containsKey(purSupplierName)) {
                            continue;
                        }
                        // 对多物料进行处理
                        String pursupplier = supplierDeatailRow.getDynamicObject("pursupplier").getPkValue().toString();
                        if (supplierSetKey.size() == 0) {
                            supplierSetKey.add(pursupplier);
                        } else {// 如果存在
                            if (supplierSetKey.contains(pursupplier)) {

                            } else {
                                break;
                            }
                        }
                        DynamicObject materiaId = supplierDeatailRow.getDynamicObject("materialid"); // 物料id
                        // The material may be null. Its primary key is parsed from its string form
                        // into a Long.
                        Long materidaIdPk = materiaId == null ? null : Long.parseLong(materiaId.getPkValue().toString());
                        String materiaIdes = supplierDeatailRow.getString("materialdes");// 物料描述
                        BigDecimal qty = supplierDeatailRow.getBigDecimal("qty");
                        String purentrycontent = supplierDeatailRow.getString("purentrycontent");
                        MateriaIdAndMaterialdes materiaIdAndMaterialdes = new MateriaIdAndMaterialdes(materiaId, materidaIdPk, materiaIdes,
                            purentrycontent, qty);
                        materiaIdAndMteriadesList.add(materiaIdAndMaterialdes);

                        // Each row stores the material (bidtype 1) or the resource item, plus
                        // description, quantity and content. afterBindData later derives the
                        // display columns from these fields.
                        DynamicObject newComparisonInformation = comparisonInformation.addNew();
                        if (bidType == 1) {
                            newComparisonInformation.set("materialid", materiaId);
                        } else {
                            DynamicObject resourceItem = supplierDeatailRow.getDynamicObject("resourceitem");
                            newComparisonInformation.set("resourceitem", resourceItem);
                        }
                        newComparisonInformation.set("materialdes", materiaIdes);
                        newComparisonInformation.set("qty", qty);
                        newComparisonInformation.set("purentrycontent", purentrycontent);
                    }
                }

                // idName selects the item field used for matching: materialid for bidtype 1 and
                // resourceitem otherwise.
                String idName = "";
                if (bidType == 1) {
                    idName = "materialid";
                } else {
                    idName = "resourceitem";
                }

                // Fills each supplier's column with the line's tax-inclusive amount, on every row
                // whose item primary key and description equal the line's. A null description
                // counts as an empty string on both sides.
                for (int k = 0; k < supplierDetailColl.size(); k++) {
                    DynamicObject supplierDeatailRow = supplierDetailColl.get(k);
                    String purSupplierName = supplierDeatailRow.getString("pursupplier.name"); // 供应商名称
                    if (!supplierToIdentification.containsKey(purSupplierName)) {
                        continue;
                    }
                    String materiaIdes = supplierDeatailRow.getString("materialdes") == null ? "" : supplierDeatailRow.getString("materialdes");// 物料描述
                    BigDecimal incluTaxmount = supplierDeatailRow.getBigDecimal("inclutaxamount"); // 含税金额
                    for (int i = 0; i < comparisonInformation.size(); i++) {
                        DynamicObject comparisonInformationRow = comparisonInformation.get(i);
                        DynamicObject materiaId = supplierDeatailRow.getDynamicObject(idName); // 物料id
                        DynamicObject materidlId = comparisonInformationRow.getDynamicObject(idName);
                        String compariconMateriaIdes = comparisonInformationRow.getString("materialdes") == null ? ""
                            : comparisonInformationRow.getString("materialdes");
                        // Item keys are compared as strings of their primary keys. Lines or rows
                        // without an item never match and leave the cell unset.
                        if (materiaId != null && materidlId != null && StringUtils.equals(materidlId.getPkValue().toString(), materiaId.getPkValue().toString())
                            && StringUtils.equals(compariconMateriaIdes, materiaIdes)) {
                            // 两个物料
                            DynamicObject questionClarify = getDataFromlatestData(bidProjectID,
                                supplierDeatailRow.getDynamicObject("pursupplier"), enablemultisection, sectionName);
                            // 遍历答疑披露
                            if (questionClarify != null) {
                                DynamicObjectCollection clarifyBidSectionColl = questionClarify.getDynamicObjectCollection("bidsection");
                                for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
                                    DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
                                    String calrifySectionName = calrifyBidSection.getString("sectionname");
                                    // Without multi-section, every clarification section is
                                    // searched. With multi-section, only the section whose name
                                    // equals the current one is searched.
                                    if (!enablemultisection || calrifySectionName != null && calrifySectionName.equals(sectionName)) {
                                        DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection.getDynamicObjectCollection("supplierdetail");
                                        if (calrifySupplierDetailColl != null) {
                                            for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
                                                DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
                                                DynamicObject purSupplier = calrifySupplierDetail.getDynamicObject("pursupplier");
                                                DynamicObject materialId = calrifySupplierDetail.getDynamicObject(idName);
                                                String materialIdes = calrifySupplierDetail.getString("materialdes") == null ? ""
                                                    : calrifySupplierDetail.getString("materialdes");
                                                BigDecimal calrifynclutaxAmount = calrifySupplierDetail.getBigDecimal("inclutaxamount");
                                                // 寻找供应商与物料都在的
                                                if (((Long) purSupplier.getPkValue())
                                                    .compareTo((Long) supplierDeatailRow.getDynamicObject("pursupplier").getPkValue()) == 0
                                                    && ((Long) materialId.getPkValue()).compareTo((Long) materidlId.getPkValue()) == 0
                                                    && StringUtils.equals(compariconMateriaIdes, materialIdes)) {
                                                    // A clarification line with the same supplier, item
                                                    // and description replaces the amount. When several
                                                    // lines match, the last one wins.
                                                    incluTaxmount = calrifynclutaxAmount;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // If the same supplier has two matching lines for one row, the later
                            // line's amount overwrites the earlier one in that cell.
                            comparisonInformationRow.set(supplierToIdentification.get(purSupplierName), incluTaxmount);
                        }
                    }
                }

                // 批量计算 最高投标价 最低投标价 平均投标价
                for (int i = 0; i < comparisonInformation.size(); i++) {
                    DynamicObject comparisonInformationRow = comparisonInformation.get(i);
                    BigDecimal maxPrice = BigDecimal.ZERO;// 最高投标价
                    BigDecimal minPrice = BigDecimal.ZERO;// 最低投标价
                    BigDecimal avgPrice = BigDecimal.ZERO;// 平均投标价
                    BigDecimal sumPrice = BigDecimal.ZERO;// 投标价总和
                    int size = 0;
                    for (Entry<String, String> supplier : supplierToIdentification.entrySet()) {
                        String identification = supplier.getValue();
                        BigDecimal price = comparisonInformationRow.getBigDecimal(identification);
                        if (minPrice.compareTo(BigDecimal.ZERO) == 0) {
                            minPrice = price;
                        }
                        sumPrice = sumPrice.add(price);
                        if (price.compareTo(maxPrice) > 0) {
                            maxPrice = price;
                        }
                        if (price.compareTo(minPrice) < 0) {
                            minPrice = price;
                        }
                        size++;
                    }
                    avgPrice = sumPrice.divide(new BigDecimal(size), 2, 4);
                    if(avgPrice.compareTo(BigDecimal.valueOf(0.00)) == 0) {
                    	avgPrice = BigDecimal.ZERO;
                    }
                    comparisonInformationRow.set("maximumprice", maxPrice);
                    comparisonInformationRow.set("lowestprice", minPrice);
                    comparisonInformationRow.set("avgprice", avgPrice);
                }

                // 此处进行基础参考填充
                DynamicObjectCollection parentComparisonColl = listPriceComparsionModel.getDynamicObjectCollection("comparisoninformation");
                // 存储当前物料已经生成的标记位 避免不同批次操作对相同包进行填充 供应商与物料id
                Map<String, Integer> maritAndSupplierOffset = new HashMap<String, Integer>();
                for (int i = 0; i < parentComparisonColl.size(); i++) {
                    DynamicObject parentComparision = parentComparisonColl.get(i);
                    DynamicObject materiaId = parentComparision.getDynamicObject(idName);
                    String purentryContent = parentComparision.getString("purentrycontent") == null ? ""
                        : parentComparision.getString("purentrycontent");
                    // First rebuilds the award references for this row's item, using the startdate
                    // and enddate set earlier.
                    setDecisonInfromation(materiaId, i);
                    DynamicObjectCollection parityColl = parentComparision.getDynamicObjectCollection("parity");
                    // 遍历开标清单行 进行比较
                    // 每次循环都进行更新 tempOffset基础参考表标记当前批次
                    Map<String, Integer> tempOffset = new HashMap<String, Integer>();
                    for (int k = 0; k < supplierDetailColl.size(); k++) {
                        DynamicObject supplierDetailRow = supplierDetailColl.get(k);
                        DynamicObject purSupplier = supplierDetailRow.getDynamicObject("pursupplier");
                        String purSupplierName = supplierDetailRow.getString("pursupplier.name"); // 供应商名称
                        if (!supplierToIdentification.containsKey(purSupplierName)) {
                            continue;
                        }

                        DynamicObject openMateriaId = supplierDetailRow.getDynamicObject(idName);
                        String openPurentryContent = supplierDetailRow.getString("purentrycontent") == null ? ""
                            : supplierDetailRow.getString("purentrycontent");
                        String openMateriaIdes = supplierDetailRow.getString("materialdes") == null ? ""
                            : supplierDetailRow.getString("materialdes");
                        // Open-bid line values for the parity line. A clarification line with the
                        // same item, description and supplier replaces all five values.
                        BigDecimal incutaxPrice = supplierDetailRow.getBigDecimal("inclutaxprice");// 订单含税单价币
                        BigDecimal inclutaxAmount = supplierDetailRow.getBigDecimal("inclutaxamount");// 订单含税金额币
                        BigDecimal taRxate = supplierDetailRow.getBigDecimal("taxrate");// 订单税率
                        BigDecimal taxAmount = supplierDetailRow.getBigDecimal("taxamount");// 订单税额币
                        BigDecimal excepttaxAmount = supplierDetailRow.getBigDecimal("excepttaxamount");// 订单无税金额币
                        // 判断供应商与物料与招标内容 基础参考是什么供应商，供应商在答疑披露中 那么更新相关
                        DynamicObject questionClarify = getDataFromlatestData(bidProjectID, purSupplier, enablemultisection, sectionName);
                        // 遍历答疑披露
                        if (questionClarify != null) {
                            DynamicObjectCollection clarifyBidSectionColl = questionClarify.getDynamicObjectCollection("bidsection");
                            for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
                                DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
                                String calrifySectionName = calrifyBidSection.getString("sectionname");
                                if (!enablemultisection || calrifySectionName != null && calrifySectionName.equals(sectionName)) {
                                    DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection.getDynamicObjectCollection("supplierdetail");
                                    if (calrifySupplierDetailColl != null) {
                                        for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
                                            DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
                                            DynamicObject calrifyPurSupplier = calrifySupplierDetail.getDynamicObject("pursupplier");
                                            DynamicObject materialId = calrifySupplierDetail.getDynamicObject(idName);
                                            String materialIdes = calrifySupplierDetail.getString("materialdes") == null ? ""
                                                : calrifySupplierDetail.getString("materialdes");
                                            BigDecimal calrifynclutaxAmount = calrifySupplierDetail.getBigDecimal("inclutaxamount");

                                            if (openMateriaId != null && materialId != null
                                                && StringUtils.equals(materialId.getPkValue().toString(), openMateriaId.getPkValue().toString())
                                                && StringUtils.equals(materialIdes, openMateriaIdes)
                                                && ((Long) calrifyPurSupplier.getPkValue()).compareTo((Long) purSupplier.getPkValue()) == 0) {
                                                incutaxPrice = calrifySupplierDetail.getBigDecimal("inclutaxprice");// 订单含税单价币
                                                inclutaxAmount = calrifySupplierDetail.getBigDecimal("inclutaxamount");// 订单含税金额币
                                                taRxate = calrifySupplierDetail.getBigDecimal("taxrate");// 订单税率
                                                taxAmount = calrifySupplierDetail.getBigDecimal("taxamount");// 订单税额币
                                                excepttaxAmount = calrifySupplierDetail.getBigDecimal("excepttaxamount");// 订单无税金额币
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A line matches the row when the item primary keys and the content texts
                        // agree. Null content counts as an empty string.
                        if (materiaId != null && openMateriaId != null && StringUtils.equals(materiaId.getPkValue().toString(), openMateriaId.getPkValue().toString())
                            && StringUtils.equals(openPurentryContent, purentryContent)) {
                            if (openMateriaId != null && purSupplier.getPkValue() != null) {
                                StringBuilder builder = new StringBuilder();
                                String s = builder.append(openMateriaId.getPkValue()).append(purSupplier.getPkValue()).toString();
                                Integer tempOffsetInt = 0;
                                Integer realOffset = 0;
                                if (tempOffset.get(s) != null) {
                                    tempOffsetInt = tempOffset.get(s);
                                }
                                if (maritAndSupplierOffset.get(s) != null) {
                                    realOffset = maritAndSupplierOffset.get(s);
                                }

                                // 标记该批次的物料 供应商等是否已生成基础参考
                                boolean flag = tempOffsetInt.intValue() != realOffset.intValue();
                                // On a match, the current-row count goes up by one. When the line
                                // is taken, it goes up once more and the cross-row count goes up
                                // by one. These steps produce the L1/L2 split traced above.
                                tempOffset.put(s, ++tempOffsetInt);
                                if (flag) {

                                } else {
                                    tempOffset.put(s, ++tempOffsetInt);
                                    maritAndSupplierOffset.put(s, ++realOffset);

                                    String parityIdName = "";
                                    if (bidType == 1) {
                                        parityIdName = "parity_materiaid";
                                    } else {
                                        parityIdName = "parity_resourceitem";
                                    }
                                    DynamicObject parity = parityColl.addNew();
                                    parity.set(parityIdName, openMateriaId);
                                    parity.set("parity_purentrycontent", openPurentryContent);
                                    parity.set("parity_supplier", purSupplier);
                                    parity.set("parity_inclutaxprice", incutaxPrice);// 含税单价
                                    parity.set("parity_inclutaxamount", inclutaxAmount);// 含税金额
                                    // The tax rate is stored multiplied by 100, so 0.09 becomes 9.
                                    parity.set("parity_taxrate", taRxate.multiply(new BigDecimal("100")));// 税率
                                    parity.set("parity_taxamount", taxAmount);// 税额
                                    parity.set("parity_excepttaxamount", excepttaxAmount);// 无税金额
                                }

                            }

                        }
                    }
                }
            } else {
                // Rate projects build their rows from the content texts of the first listed
                // supplier, with the same stop-at-next-supplier rule as the item branch. A
                // repeated content text gives several rows.
                if (isRate) {// 费率的情况
                    // 获取供应商展示行 避免重复
                    ArrayList<String> purentryContentList = new ArrayList<String>();
                    Set<String> supplierSetKey = new HashSet<String>();
                    for (int i = 0; i < supplierDetailColl.size(); i++) {
                        DynamicObject supplierDeatailRow = supplierDetailColl.get(i);
                        String purSupplierName = supplierDeatailRow.getString("pursupplier.name"); // 供应商名称
                        if (!supplierToIdentification.containsKey(purSupplierName)) {
                            continue;
                        }
                        // 对多物料进行处理
                        String pursupplier = supplierDeatailRow.getDynamicObject("pursupplier").getPkValue().toString();
                        if (supplierSetKey.size() == 0) {
                            supplierSetKey.add(pursupplier);
                        } else {// 如果存在
                            if (supplierSetKey.contains(pursupplier)) {

                            } else {
                                break;
                            }
                        }
                        String purentrycontent = supplierDeatailRow.getString("purentrycontent");
                        purentryContentList.add(purentrycontent);
                    }

                    for (String purentrycontent : purentryContentList) {
                        DynamicObject newComparisonInformation = comparisonInformation.addNew();
                        newComparisonInformation.set("purentrycontent", purentrycontent);
                    }

                    // Each supplier column gets the line's cost rate on every row with equal
                    // content. A clarification line of the same supplier and content overrides it,
                    // and the last match wins.
                    for (int k = 0; k < supplierDetailColl.size(); k++) {
                        DynamicObject supplierDeatailRow = supplierDetailColl.get(k);
                        String purSupplierName = supplierDeatailRow.getString("pursupplier.name"); // 供应商名称
                        if (!supplierToIdentification.containsKey(purSupplierName)) {
                            continue;
                        }
                        String purentryContent = supplierDeatailRow.getString("purentrycontent");
                        BigDecimal costRate = supplierDeatailRow.getBigDecimal("costrate");
                        for (int i = 0; i < comparisonInformation.size(); i++) {
                            DynamicObject comparisonInformationRow = comparisonInformation.get(i);
                            String listComparsionPurentryContent = comparisonInformationRow.getString("purentrycontent");

                            if (listComparsionPurentryContent != null && StringUtils.equals(listComparsionPurentryContent, purentryContent)) {

                            } else {
                                continue;
                            }

                            DynamicObject questionClarify = getDataFromlatestData(bidProjectID, supplierDeatailRow.getDynamicObject("pursupplier"),
                                enablemultisection, sectionName);
                            if (questionClarify != null) {
                                DynamicObjectCollection clarifyBidSectionColl = questionClarify.getDynamicObjectCollection("bidsection");
                                for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
                                    DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
                                    String calrifySectionName = calrifyBidSection.getString("sectionname");
                                    if (!enablemultisection || calrifySectionName != null && StringUtils.equals(calrifySectionName, sectionName)) {
                                        DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection.getDynamicObjectCollection("supplierdetail");
                                        if (calrifySupplierDetailColl != null) {
                                            for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
                                                DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
                                                DynamicObject purSupplier = calrifySupplierDetail.getDynamicObject("pursupplier");
                                                String purrentryContent = calrifySupplierDetail.getString("purentrycontent");
                                                BigDecimal purCostRate = calrifySupplierDetail.getBigDecimal("costrate");
                                                // 寻找供应商与招标内容都在的
                                                if (((Long) purSupplier.getPkValue())
                                                    .compareTo((Long) supplierDeatailRow.getDynamicObject("pursupplier").getPkValue()) == 0
                                                    && StringUtils.equals(listComparsionPurentryContent, purrentryContent)) {
                                                    costRate = purCostRate;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            comparisonInformationRow.set(supplierToIdentification.get(purSupplierName), costRate);
                        }
                    }

                    // 计算最高、最低、平均费率
                    for (int i = 0; i < comparisonInformation.size(); i++) {
                        DynamicObject comparisonInformationRow = comparisonInformation.get(i);
                        BigDecimal comparisionMaxRate = BigDecimal.ZERO;
                        BigDecimal comparisionMinRate = BigDecimal.ZERO;
                        BigDecimal comparisionAvgRate = BigDecimal.ZERO;
                        BigDecimal comparisionSumRate = BigDecimal.ZERO;
                        int size = 0;
                        for (Entry<String, String> supplierToIdentificationMap : supplierToIdentification.entrySet()) {
                            String identification = supplierToIdentificationMap.getValue();
                            BigDecimal price = comparisonInformationRow.getBigDecimal(identification);
                            if (comparisionMinRate.compareTo(BigDecimal.ZERO) == 0) {
                                comparisionMinRate = price;
                            }
                            comparisionSumRate = comparisionSumRate.add(price);
                            if (price.compareTo(comparisionMaxRate) > 0) {
                                comparisionMaxRate = price;
                            }
                            if (price.compareTo(comparisionMinRate) < 0) {
                                comparisionMinRate = price;
                            }
                            size++;
                        }
                        comparisionAvgRate = comparisionSumRate.divide(new BigDecimal(size), 4, 4);
                        if(comparisionAvgRate.compareTo(BigDecimal.valueOf(0.00)) == 0) {
                        	comparisionAvgRate = BigDecimal.ZERO;
                        }
                        comparisonInformationRow.set("informationmaxrate", comparisionMaxRate.multiply(new BigDecimal("100")));
                        comparisonInformationRow.set("informationlowestrate", comparisionMinRate.multiply(new BigDecimal("100")));
                        comparisonInformationRow.set("informationavgrate", comparisionAvgRate.multiply(new BigDecimal("100")));
                    }

                    // 此处进行基础参考填充
                    // 每次循环都进行更新 tempOffset基础参考表标记当前批次
                    // 存储当前物料已经生成的标记位 避免不同批次操作对相同包进行填充 供应商与物料id
                    Map<String, Integer> maritAndSupplierOffset = new HashMap<String, Integer>();
                    // Parity lines for rate rows use the key content + "_" + supplier primary key,
                    // with the same two-counter rule as the item branch. tempOffset is cleared for
                    // each row.
                    DynamicObjectCollection parentComparisonColl = listPriceComparsionModel.getDynamicObjectCollection("comparisoninformation");
                    Map<String, Integer> tempOffset = new HashMap<String, Integer>();
                    for (int i = 0; i < parentComparisonColl.size(); i++) {
                        DynamicObject parentComparision = parentComparisonColl.get(i);
                        String purentryContent = parentComparision.getString("purentrycontent");
                        DynamicObjectCollection parityColl = parentComparision.getDynamicObjectCollection("parity");
                        // 遍历开标清单行 进行比较
                        // 每次循环都进行更新 tempOffset基础参考表标记当前批次
                        tempOffset.clear();
                        for (int k = 0; k < supplierDetailColl.size(); k++) {
                            DynamicObject supplierDetailRow = supplierDetailColl.get(k);
                            DynamicObject purSupplier = supplierDetailRow.getDynamicObject("pursupplier");
                            String purSupplierName = supplierDetailRow.getString("pursupplier.name"); // 供应商名称
                            if (!supplierToIdentification.containsKey(purSupplierName)) {
                                continue;
                            }
                            // The rate comes from the open-bid line. A clarification line whose
                            // content equals the row's content and whose supplier matches replaces
                            // it.
                            BigDecimal parityRate = supplierDetailRow.getBigDecimal("costrate");// 费率
                            String openPurentryContent = supplierDetailRow.getString("purentrycontent"); // 招标内容

                            // 判断供应商与物料与招标内容 基础参考是什么供应商，供应商在答疑披露中 那么更新相关
                            DynamicObject questionClarify = getDataFromlatestData(bidProjectID, purSupplier, enablemultisection, sectionName);
                            // 遍历答疑披露
                            if (questionClarify != null) {
                                DynamicObjectCollection clarifyBidSectionColl = questionClarify.getDynamicObjectCollection("bidsection");
                                for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
                                    DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
                                    String calrifySectionName = calrifyBidSection.getString("sectionname");
                                    if (!enablemultisection || calrifySectionName != null && StringUtils.equals(calrifySectionName, sectionName)) {
                                        DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection.getDynamicObjectCollection("supplierdetail");
                                        if (calrifySupplierDetailColl != null) {
                                            for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
                                                DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
                                                DynamicObject calrifyPurSupplier = calrifySupplierDetail.getDynamicObject("pursupplier");
                                                String calrifyPurentryContent = calrifySupplierDetail.getString("purentrycontent");
                                                BigDecimal calrifynclutaxAmount = calrifySupplierDetail.getBigDecimal("inclutaxamount");
                                                // 寻找供应商与招标内容都在的
                                                if (StringUtils.equals(purentryContent, calrifyPurentryContent)
                                                    && ((Long) calrifyPurSupplier.getPkValue()).compareTo((Long) purSupplier.getPkValue()) == 0) {
                                                    parityRate = calrifySupplierDetail.getBigDecimal("costrate");
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (openPurentryContent != null && StringUtils.equals(openPurentryContent, purentryContent)) {
                                String s = purentryContent + "_" + purSupplier.getPkValue();
                                Integer tempOffsetInt = 0;
                                Integer realOffset = 0;
                                if (tempOffset.get(s) != null) {
                                    tempOffsetInt = tempOffset.get(s);
                                }
                                if (maritAndSupplierOffset.get(s) != null) {
                                    realOffset = maritAndSupplierOffset.get(s);
                                }

                                // 标记该批次的物料 供应商等是否已生成基础参考
                                boolean flag = tempOffsetInt.intValue() != realOffset.intValue();
                                tempOffset.put(s, ++tempOffsetInt);
                                if (flag) {

                                } else {
                                    tempOffset.put(s, ++tempOffsetInt);
                                    maritAndSupplierOffset.put(s, ++realOffset);

                                    DynamicObject parity = parityColl.addNew();
                                    parity.set("parity_purentrycontent", openPurentryContent);
                                    parity.set("parity_supplier", purSupplier);
                                    // The parity rate is stored multiplied by 100, like the
                                    // summary rates.
                                    parity.set("parity_rate", parityRate.multiply(new BigDecimal("100")));// 费率
                                }

                            }

                        }
                    }

                } else {// 非费率的情况
                    // 获取供应商展示行 避免重复 业务上存在 一包对多物料情况
                    ArrayList<String> purentryContentList = new ArrayList<String>();
                    Set<String> supplierSetKey = new HashSet<String>();
                    if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                        for (int i = 0; i < supplierDetailColl.size(); i++) {
                            DynamicObject supplierDeatailRow = supplierDetailColl.get(i);
                            String purSupplierName = supplierDeatailRow.getString("pursupplier.name"); // 供应商名称
                            if (!supplierToIdentification.containsKey(purSupplierName)) {
                                continue;
                            }
                            // 对多物料进行处理
                            String pursupplier = supplierDeatailRow.getDynamicObject("pursupplier").getPkValue().toString();
                            if (supplierSetKey.size() == 0) {
                                supplierSetKey.add(pursupplier);
                            } else {// 如果存在
                                if (supplierSetKey.contains(pursupplier)) {

                                } else {
                                    break;
                                }
                            }
                            String purentrycontent = supplierDeatailRow.getString("purentrycontent");
                            purentryContentList.add(purentrycontent);
                        }
                    }

                    for (String purentrycontent : purentryContentList) {
                        DynamicObject newComparisonInformation = comparisonInformation.addNew();
                        newComparisonInformation.set("purentrycontent", purentrycontent);
                    }

                    for (int k = 0; k < supplierDetailColl.size(); k++) {
                        DynamicObject supplierDeatailRow = supplierDetailColl.get(k);
                        String purSupplierName = supplierDeatailRow.getString("pursupplier.name"); // 供应商名称
                        if (!supplierToIdentification.containsKey(purSupplierName)) {
                            continue;
                        }
                        String purentryContent = supplierDeatailRow.getString("purentrycontent");
                        BigDecimal incluTaxmount = supplierDeatailRow.getBigDecimal("inclutaxamount");
                        for (int i = 0; i < comparisonInformation.size(); i++) {
                            DynamicObject comparisonInformationRow = comparisonInformation.get(i);
                            String listComparsionPurentryContent = comparisonInformationRow.getString("purentrycontent");
                            if (listComparsionPurentryContent != null && StringUtils.equals(listComparsionPurentryContent, purentryContent)) {

                            } else {
                                continue;
                            }
                            DynamicObject questionClarify = getDataFromlatestData(bidProjectID, supplierDeatailRow.getDynamicObject("pursupplier"),
                                enablemultisection, sectionName);
                            if (questionClarify != null) {
                                DynamicObjectCollection clarifyBidSectionColl = questionClarify.getDynamicObjectCollection("bidsection");
                                for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
                                    DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
                                    String calrifySectionName = calrifyBidSection.getString("sectionname");
                                    if (!enablemultisection || calrifySectionName != null && StringUtils.equals(calrifySectionName, sectionName)) {
                                        DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection.getDynamicObjectCollection("supplierdetail");
                                        if (calrifySupplierDetailColl != null) {
                                            for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
                                                DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
                                                DynamicObject purSupplier = calrifySupplierDetail.getDynamicObject("pursupplier");
                                                String purrentryContent = calrifySupplierDetail.getString("purentrycontent");
                                                BigDecimal calrifynclutaxAmount = calrifySupplierDetail.getBigDecimal("inclutaxamount");
                                                // 寻找供应商与招标内容都在的
                                                if (((Long) purSupplier.getPkValue())
                                                    .compareTo((Long) supplierDeatailRow.getDynamicObject("pursupplier").getPkValue()) == 0
                                                    && StringUtils.equals(listComparsionPurentryContent, purrentryContent)) {
                                                    incluTaxmount = calrifynclutaxAmount;

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            comparisonInformationRow.set(supplierToIdentification.get(purSupplierName), incluTaxmount);
                        }
                    }

                    // 批量计算 最高投标价 最低投标价 平均投标价
                    for (int i = 0; i < comparisonInformation.size(); i++) {
                        DynamicObject comparisonInformationRow = comparisonInformation.get(i);
                        BigDecimal maxPrice = BigDecimal.ZERO;// 最高投标价
                        BigDecimal minPrice = BigDecimal.ZERO;// 最低投标价
                        BigDecimal avgPrice = BigDecimal.ZERO;// 平均投标价
                        BigDecimal sumPrice = BigDecimal.ZERO;// 投标价总和
                        int size = 0;
                        for (Entry<String, String> supplierToIdentificationMap : supplierToIdentification.entrySet()) {
                            String identification = supplierToIdentificationMap.getValue();
                            BigDecimal price = comparisonInformationRow.getBigDecimal(identification);
                            if (minPrice.compareTo(BigDecimal.ZERO) == 0) {
                                minPrice = price;
                            }
                            sumPrice = sumPrice.add(price);
                            if (price.compareTo(maxPrice) > 0) {
                                maxPrice = price;
                            }
                            if (price.compareTo(minPrice) < 0) {
                                minPrice = price;
                            }
                            size++;
                        }
                        avgPrice = sumPrice.divide(new BigDecimal(size), 2, 4);
                        if(avgPrice.compareTo(BigDecimal.valueOf(0.00)) == 0) {
                        	avgPrice = BigDecimal.ZERO;
                        }
                        comparisonInformationRow.set("maximumprice", maxPrice);
                        comparisonInformationRow.set("lowestprice", minPrice);
                        comparisonInformationRow.set("avgprice", avgPrice);
                    }

                    // 此处进行基础参考填充
                    // 每次循环都进行更新 tempOffset基础参考表标记当前批次
                    // 存储当前物料已经生成的标记位 避免不同批次操作对相同包进行填充 供应商与物料id
                    Map<String, Integer> maritAndSupplierOffset = new HashMap<String, Integer>();
                    DynamicObjectCollection parentComparisonColl = listPriceComparsionModel.getDynamicObjectCollection("comparisoninformation");
                    for (int i = 0; i < parentComparisonColl.size(); i++) {
                        DynamicObject parentComparision = parentComparisonColl.get(i);
                        String purentryContent = parentComparision.getString("purentrycontent");
                        DynamicObjectCollection parityColl = parentComparision.getDynamicObjectCollection("parity");
                        // 遍历开标清单行 进行比较
                        // 每次循环都进行更新 tempOffset基础参考表标记当前批次
                        Map<String, Integer> tempOffset = new HashMap<String, Integer>();
                        for (int k = 0; k < supplierDetailColl.size(); k++) {
                            DynamicObject supplierDetailRow = supplierDetailColl.get(k);
                            DynamicObject purSupplier = supplierDetailRow.getDynamicObject("pursupplier");
                            String purSupplierName = supplierDetailRow.getString("pursupplier.name"); // 供应商名称
                            if (!supplierToIdentification.containsKey(purSupplierName)) {
                                continue;
                            }
                            BigDecimal incutaxPrice = supplierDetailRow.getBigDecimal("inclutaxprice");// 订单含税单价币
                            BigDecimal inclutaxAmount = supplierDetailRow.getBigDecimal("inclutaxamount");// 订单含税金额币
                            BigDecimal taRxate = supplierDetailRow.getBigDecimal("taxrate");// 订单税率
                            BigDecimal taxAmount = supplierDetailRow.getBigDecimal("taxamount");// 订单税额币
                            BigDecimal excepttaxAmount = supplierDetailRow.getBigDecimal("excepttaxamount");// 订单无税金额币

                            // 判断供应商与物料与招标内容 基础参考是什么供应商，供应商在答疑披露中 那么更新相关
                            DynamicObject questionClarify = getDataFromlatestData(bidProjectID, purSupplier, enablemultisection, sectionName);
                            // 遍历答疑披露
                            if (questionClarify != null) {
                                DynamicObjectCollection clarifyBidSectionColl = questionClarify.getDynamicObjectCollection("bidsection");
                                for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
                                    DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
                                    String calrifySectionName = calrifyBidSection.getString("sectionname");
                                    if (!enablemultisection || calrifySectionName != null && StringUtils.equals(calrifySectionName, sectionName)) {
                                        DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection.getDynamicObjectCollection("supplierdetail");
                                        if (calrifySupplierDetailColl != null) {
                                            for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
                                                DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
                                                DynamicObject calrifyPurSupplier = calrifySupplierDetail.getDynamicObject("pursupplier");
                                                String calrifyPurentryContent = calrifySupplierDetail.getString("purentrycontent");
                                                BigDecimal calrifynclutaxAmount = calrifySupplierDetail.getBigDecimal("inclutaxamount");
                                                // 寻找供应商与招标内容都在的
                                                if (StringUtils.equals(purentryContent, calrifyPurentryContent)
                                                    && ((Long) calrifyPurSupplier.getPkValue()).compareTo((Long) purSupplier.getPkValue()) == 0) {
                                                    incutaxPrice = calrifySupplierDetail.getBigDecimal("inclutaxprice");// 订单含税单价币
                                                    inclutaxAmount = calrifySupplierDetail.getBigDecimal("inclutaxamount");// 订单含税金额币
                                                    taRxate = calrifySupplierDetail.getBigDecimal("taxrate");// 订单税率
                                                    taxAmount = calrifySupplierDetail.getBigDecimal("taxamount");// 订单税额币
                                                    excepttaxAmount = calrifySupplierDetail.getBigDecimal("excepttaxamount");// 订单无税金额币
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            String openPurentryContent = supplierDetailRow.getString("purentrycontent");
                            if (openPurentryContent != null && StringUtils.equals(openPurentryContent, purentryContent)
                                && purSupplier.getPkValue() != null) {
                                StringBuilder builder = new StringBuilder();
                                // The key is the content text followed directly by the supplier
                                // primary key, so content "Paving" and supplier 42 give
                                // "Paving42".
                                String s = openPurentryContent + purSupplier.getPkValue();
                                Integer tempOffsetInt = 0;
                                Integer realOffset = 0;
                                if (tempOffset.get(s) != null) {
                                    tempOffsetInt = tempOffset.get(s);
                                }
                                if (maritAndSupplierOffset.get(s) != null) {
                                    realOffset = maritAndSupplierOffset.get(s);
                                }

                                // 标记该批次的物料 供应商等是否已生成基础参考
                                boolean flag = tempOffsetInt.intValue() != realOffset.intValue();
                                tempOffset.put(s, ++tempOffsetInt);
                                if (flag) {

                                } else {
                                    tempOffset.put(s, ++tempOffsetInt);
                                    maritAndSupplierOffset.put(s, ++realOffset);

                                    // Parity lines here carry the amount and tax fields but no
                                    // unit price. The tax rate is multiplied by 100.
                                    DynamicObject parity = parityColl.addNew();
                                    parity.set("parity_purentrycontent", openPurentryContent);
                                    parity.set("parity_supplier", purSupplier);
                                    parity.set("parity_inclutaxamount", inclutaxAmount);// 金额
                                    parity.set("parity_taxrate", taRxate.multiply(new BigDecimal("100")));
                                    parity.set("parity_taxamount", taxAmount);
                                    parity.set("parity_excepttaxamount", excepttaxAmount);
                                }

                            }

                        }
                    }

                }
            }
        }
    }

    /**
     * 注册事件。
     *
     * @param e
     * @see kd.bos.form.AbstractObjectPlugin#registerListener(java.util.EventObject)
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the cell click listener of the comparison grid. The row click
        // listener is added later by clickFristRows, and only when rows exist.
        super.registerListener(e);
        EntryGrid sectionEntryGrid = (EntryGrid) this.getControl("comparisoninformation");
        sectionEntryGrid.addCellClickListener(this);
    }

    /**
     * Selects the first comparison row when there is at least one, giving propertyChanged and
     * cellClick a focused row. When the grid is empty nothing is selected, and those handlers fall
     * back to row 0.
     */
    private void clickFristRows() {
        // 默认选中第一行触发第一行的关联数据带出

        IDataModel dataModel = this.getModel();
        int sectionRowCount = dataModel.getEntryRowCount("comparisoninformation");
        if (sectionRowCount > 0) {
            EntryGrid entryEntityGrid = (EntryGrid) this.getControl("comparisoninformation");
            entryEntityGrid.addRowClickListener(this);
            entryEntityGrid.selectRows(0, true);
        }
    }

    /**
     * 数据绑定后事件 填充动态列数据
     *
     * @param e
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterBindData(java.util.EventObject)
     */

    @Override
    public void afterBindData(EventObject e) {
        // Selects the first row, then copies stored row data into the display columns registered
        // by getEntityType. Content projects copy purentrycontent into the text column. The grid
        // is refreshed at the end so the copied values show.
        super.afterBindData(e);
        // 默认选中清单第一行
        clickFristRows();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> parentData = formShowParameter.getCustomParams();
        Object bidProjectID = parentData.get("bidproject");// 招标项目
        DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectID, FormTypeConstants.getFormConstant("project", getClass()),
            "bidsection,sectionname,isratebidding,purtype,projectentry,controlamount,enablemultisection,bidtype");
        // The project is reloaded to read bidtype, which picks the material, resource or content
        // path.
        int bidType = bidProjectColl.getInt("bidtype");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("comparisoninformation");
        if (bidType != 0) {
            for (DynamicObject row : entryEntity) {
                if (bidType == 1) {
                    // Material rows without materialid skip the item columns but still get
                    // description, currency and quantity.
                    if (row.getDynamicObject("materialid") != null) {
                        Object materialid = row.getDynamicObject("materialid").getPkValue();
                        // Loads each material by primary key to read its name, model number and
                        // base unit name. The unit column stays empty when there is no base unit.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(materialid, "bd_material");
                        row.set("mymaterial_number", dynamicObject);
                        row.set("mymaterial_name", dynamicObject.getString("name"));
                        row.set("mymaterial_modelname", dynamicObject.get("modelnum"));
                        if (dynamicObject.getDynamicObject("baseunit") != null) {
                            row.set("mymaterial_unit", dynamicObject.getDynamicObject("baseunit").get("name"));
                        }
                    }
                } else {
                    // Resource rows load ecbd_resourceitem by the row's resourceitem key to read
                    // its number, name, model and measure unit name.
                    Object resourceItem = row.getDynamicObject("resourceitem").getPkValue();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resourceItem, "ecbd_resourceitem");
                    row.set("myresourceitem_number", dynamicObject);
                    row.set("myresourceitem_name", dynamicObject.getString("name"));
                    row.set("myresourceitem_modelname", dynamicObject.get("model"));
                    if (dynamicObject.getDynamicObject("measureunit") != null) {
                        row.set("myresourceitem_unit", dynamicObject.getDynamicObject("measureunit").get("name"));
                    }
                }
                // The shared description, currency and quantity columns are filled for both
                // material and resource rows.
                row.set("mymaterial_desname", row.get("materialdes"));
                if (row.getDynamicObject("currency") != null) {
                    row.set("mymaterial_currency", row.getDynamicObject("currency").get("name"));
                }

                row.set("mymaterial_qty", row.get("qty"));

            }
        } else {// 非货物的情况
            for (DynamicObject row : entryEntity) {
                row.set("purentrycontenttext", row.get("purentrycontent"));
            }
        }
        getView().updateView("comparisoninformation");
    }

    /**
     * 根据基础参考与物料与日期范围填充
     *
     * @param materiaId 物料或资源项
     * @param index 清单行号
     */
    private void setDecisonInfromation(DynamicObject materiaId, int index) {
        // Rebuilds the reference entries of one comparison row from decision records. These are
        // records audited from startdate up to the end of enddate's day, in the page project's
        // org, with bill status C, S or R, whose own project has a non-zero bidtype. The date
        // fields are enabled first. A missing end date stops the method before anything is
        // cleared.
        getView().setEnable(true, "startdate", "enddate");
        DynamicObject listPriceComparsionModel = getModel().getDataEntity(true);
        // 获取定标日期范围
        Date startDate = listPriceComparsionModel.getDate("startdate");
        Date endDate = listPriceComparsionModel.getDate("enddate");
        Calendar calendar = Calendar.getInstance();
        if (endDate == null) {
            return;
        }
        // The upper bound is midnight after the end date, compared with "<", so the whole end day
        // is included. For example, an end of 15:20 on a given day gives auditdate before 00:00 of
        // the following day.
        calendar.setTime(endDate);
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date endDateSQL = calendar.getTime();

        // 将之前已存在的参考重置
        (((listPriceComparsionModel
            .getDynamicObjectCollection("comparisoninformation")).get(index)).getDynamicObjectCollection("reference")).clear();
        getView().updateView("reference");

        StringBuilder decisioinSQL = new StringBuilder(
            "bidproject,auditdate,bidsection,supplierentry,supplier,isrecommended,"
                + "supfinaldetail,lpursupplier,lmaterialid,lmaterialname,lqty,linclutaxprice,linclutaxamount,ltaxrate,ltaxamount,lexcepttaxamount");
        // lresourceitem is queried only when getAppId returns "rebm".
        if ("rebm".equals(this.getAppId())) {
            decisioinSQL.append(",lresourceitem");
        }

        QFilter billStatus = new QFilter("billstatus", "in", new String[] {"C", "S", "R"});
        // 获取采购组织
        DynamicObject project = listPriceComparsionModel.getDynamicObject("bidproject");
        // The org comes from the project stored on the page by beforeBindData, so that field must
        // be set before this method runs.
        DynamicObject org = project.getDynamicObject("org");
        Object orgPKValue = org.getPkValue();

        // 从定标中查询
        DynamicObject[] decisionList = BusinessDataServiceHelper.load(
        		FormTypeConstants.getFormConstant("decision", getClass()),
            decisioinSQL.toString(),
            new QFilter[] {new QFilter("auditdate", "<", endDateSQL), new QFilter("auditdate", ">=", startDate),
                new QFilter("org", "=", orgPKValue), billStatus});

        // 判断定标日期 定标采购组织 项目是否货物 定标，定标信息，定标明细行
        for (int i = 0; i < decisionList.length; i++) {// 循环定标单据
            DynamicObject decision = decisionList[i];
            DynamicObject bidProject = decision.getDynamicObject("bidproject");
            DynamicObject bidProjectData = null;
            // Decisions without a project are skipped. Those whose project has bidtype 0 are
            // skipped as well.
            if (bidProject == null) {
                continue;
            }
            bidProjectData = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", getClass()),
                "bidtype");
            int bidType = bidProjectData.getInt("bidtype");
            if (bidType == 0) {
                continue;// 如果不是货物则跳过
            }
            // The decision's project is loaded again to read its org, which is written as the
            // purchasing org of each reference.
            DynamicObject bidProjectDetail = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", getClass()),
                "org");
            DynamicObject purchaseOrg = bidProjectDetail.getDynamicObject("org");

            // Recommended suppliers are collected section by section into one list for the whole
            // decision. A supplier recommended in an earlier section therefore also counts for the
            // lines of later sections.
            List<DynamicObject> supplierDecision = new ArrayList<DynamicObject>(10);
            Date auditDate = decision.getDate("auditdate");// 定标日期
            DynamicObjectCollection bidSectionColl = decision.getDynamicObjectCollection("bidsection");// 定标分标信息
            for (int k = 0; k < bidSectionColl.size(); k++) {
                DynamicObject bidSection = bidSectionColl.get(k);
                DynamicObjectCollection decisionSupplierColl = bidSection.getDynamicObjectCollection("supplierentry");
                for (int p = 0; p < decisionSupplierColl.size(); p++) {
                    DynamicObject decisionSupplier = decisionSupplierColl.get(p);
                    DynamicObject supplier = decisionSupplier.getDynamicObject("supplier");
                    boolean isRecommended = decisionSupplier.getBoolean("isrecommended");
                    if (isRecommended) {
                        supplierDecision.add(supplier);
                    }
                }
                // 此处需要表体中记录的是中标信息
                DynamicObjectCollection supFinalDetailColl = bidSection.getDynamicObjectCollection("supfinaldetail");// 定标信息明细
                DynamicObjectCollection dynamicObjectCollection = listPriceComparsionModel.getDynamicObjectCollection("comparisoninformation");
                DynamicObjectCollection dynamicObjectCollection2 = dynamicObjectCollection.get(index).getDynamicObjectCollection("reference");
                DynamicObjectCollection referenceColl = dynamicObjectCollection2;
                for (int q = 0; q < supFinalDetailColl.size(); q++) {// 循环定标清单 供应商清单
                    DynamicObject supFinalDetail = supFinalDetailColl.get(q);
                    DynamicObject lpurSupplier = supFinalDetail.getDynamicObject("lpursupplier");

                    String idName = "";
                    String referenceIdName = "";
                    // The decision's own project type picks the item fields: lmaterialid with
                    // reference_materialid for 1, and lresourceitem with reference_resourceitem
                    // otherwise.
                    if (bidType == 1) {
                        idName = "lmaterialid";
                        referenceIdName = "reference_materialid";
                    } else {
                        idName = "lresourceitem";
                        referenceIdName = "reference_resourceitem";
                    }

                    DynamicObject purDynamicObject = supFinalDetail.getDynamicObject(idName);

                    BigDecimal ltaxrate = supFinalDetail.getBigDecimal("ltaxrate");// 定标税率
                    BigDecimal linclutaxamount = supFinalDetail.getBigDecimal("linclutaxamount");
                    // 如果推荐的供应商包含 供应商decision
                    // 如果定标行的物料与当前物料相同 如果相同，则将该定标填充至基础参考
                    if (supplierDecision.contains(lpurSupplier)) {
                        if (purDynamicObject != null && materiaId != null && ((Long) purDynamicObject.getPkValue()).compareTo((Long) materiaId.getPkValue()) == 0) {// 是物料
                            DynamicObject reference = referenceColl.addNew();
                            reference.set("reference_purchaseorg", purchaseOrg);// 采购组织
                            reference.set(referenceIdName, purDynamicObject);
                            reference.set("reference_supplier", lpurSupplier);// 供应商
                            reference.set("reference_scalingdate", auditDate);// 获取定标日期
                            reference.set("reference_num", supFinalDetail.getBigDecimal("lqty"));// 数量
                            reference.set("reference_inclutaxprice", supFinalDetail.getBigDecimal("linclutaxprice"));// 定标明细含税单价
                            reference.set("reference_inclutaxamount", supFinalDetail.getBigDecimal("linclutaxamount"));// 定标明细含税金额
                            reference.set("reference_taxrate", supFinalDetail.getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));// 定标明细税率
                            reference.set("reference_excepttaxamount", supFinalDetail.getBigDecimal("lexcepttaxamount"));// 定标明细无税金额
                            reference.set("reference_name", decision.getString("bidproject.name"));// 招标项目
                        }
                    }
                }
            }
            // Refreshes the reference grid after each decision is processed.
            getView().updateView("reference");
        }
    }

    /**
     * 根据当前项目与供应商获取最近一条变更答疑
     *
     * @return
     */
    public DynamicObject getDataFromlatestData(Object bidProjectId, Object supplierId, boolean enablemultisection, String sectionName) {
        // Returns the most recent clarification record for a project and supplier, or null.
        // supplierId must be a DynamicObject, because its primary key is used as the prefix of the
        // clarifysupplier text. For example, supplier 42 is matched with "42%", and with
        // multi-section on, "%Lot 2" is added for section "Lot 2".
        String orderBys = "";
        QFilter qf_bidproject = new QFilter("bidproject", "=", bidProjectId);
        QFilter qf_supplier = new QFilter("clarifysupplier", "like", ((DynamicObject) supplierId).getPkValue() + "%");// 供应商
        if (enablemultisection) {// 如果分标，供应商后面+"_" +标段名称
            qf_supplier.and(new QFilter("clarifysupplier", "like", "%" + sectionName));
        }
        QFilter qf_status = new QFilter("billstatus", "=", "SUBMITTED").or(new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED));// 答疑状态 已提交 或 已澄清
        // The clarify type must be BUSSINESS or MULTI. When beforeBindData has cached an open-bid
        // key, the record must also belong to that open bid.
        QFilter clarifytype = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS).or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI));// 开标方式 商务标 或 综合标
        String cacheBidOpenId = getPageCache().get(CACHE_BIDOPENID);
        if (cacheBidOpenId != null && !cacheBidOpenId.isEmpty()) {// 招标开标
            clarifytype.and(new QFilter("bidopenid", "=", Long.parseLong(cacheBidOpenId)));
        }
        // Only records flagged as resubmitted tenders qualify.
        QFilter qf_resubmisstenders = new QFilter("resubmisstenders", "=", Boolean.TRUE);// 是否重新递交投标
        orderBys = "submitdate desc";
        int top = 1;
        StringBuilder supplierDeilSQl = new StringBuilder(
            "bidproject,id,submitdate,billstatus,tenderprice,pricevat,projectmanage,workday,tax,"
                + "notaxtenderprice,rate,bidsection,sectionname,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,"
                + "supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.taxamount,"
                + "supplierdetail.excepttaxamount,supplierdetail.costrate");
        if ("rebm".equals(this.getAppId())) {
            supplierDeilSQl.append(",supplierdetail.resourceitem");
        }
        // The query filters on the project id parsed as a long from its string form, open type not
        // TECHNICAL, resubmitted tenders, the supplier match, status CLARIFIED and the clarify
        // type. Results are sorted by submitdate descending with a limit of 1, so the first
        // element is the latest submission.
        DynamicObject[] load = BusinessDataServiceHelper.load(
            FormTypeConstants.getFormConstant("questionclarify", getClass()), supplierDeilSQl.toString(), new QFilter[] {
            		new QFilter("bidproject", "=", Long.parseLong(bidProjectId.toString())),
                new QFilter("opentype", "!=", "TECHNICAL"), qf_resubmisstenders, qf_supplier, new QFilter("billstatus", "=", "CLARIFIED"),
                clarifytype}, orderBys, top);
        if (load.length > 0) {
            DynamicObject latesDate = load[0];
            return latesDate;
        }
        return null;
    }

    /**
     * 值改变事件，启动日期与结束时间改变
     *
     * @param e
     * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
     */

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles start and end date edits. An edit that would put the start after the end, or the
        // end before the start, is reverted to the old value and a message is shown. Otherwise,
        // when the page is effective, the references of the focused row are rebuilt through
        // setDecisonInfromation.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        EntryGrid comparisonInformationEntryGrid = (EntryGrid) getView().getControl("comparisoninformation");
        AbstractGrid.GridState comparisonInformationState = comparisonInformationEntryGrid.getEntryState();
        int sectionEntryFocusRow = comparisonInformationState.getFocusRow();
        // The grid reports -1 when no row has focus, and row 0 is used instead.
        if (sectionEntryFocusRow == -1) {// 没有物料包时，默认选中第一行 聚焦失败
            sectionEntryFocusRow = 0;
        }

        DynamicObject listPriceComparsionModel = getModel().getDataEntity(true);

        boolean pageEffective = listPriceComparsionModel.getBoolean("pageeffective");

        DynamicObject bidProject = listPriceComparsionModel.getDynamicObject("bidproject");
        DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", getClass()),
            "bidtype");
        // bidtype 1 reads materialid from the focused row, and any other value reads resourceitem.
        // The value read is the item that setDecisonInfromation matches decision lines against.
        int bidType = bidProjectColl.getInt("bidtype");


        if ("startdate".equals(propertyName)) {
            Date oldValue = (Date) changeData.getOldValue();
            Date newValue = (Date) changeData.getNewValue();
            Date endDate = listPriceComparsionModel.getDate("enddate");
            // Only a start later than a present end date is rejected. A cleared start date passes
            // this check.
            if (newValue != null && endDate != null && newValue.getTime() > endDate.getTime()) {// 开始时间不能晚于截止时间
                getModel().setValue("startdate", oldValue);
                getView().showMessage(getStartDateErrorInformation());
                return;
            }
            // On an ineffective page, where no supplier both tendered and is valid, no references
            // are loaded.
            if (!pageEffective) {
                return;
            }

            DynamicObject purDynamicObject;
            if (bidType == 1) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("comparisoninformation");
                DynamicObject rowObj = entryEntity.get(sectionEntryFocusRow);
                purDynamicObject = rowObj.getDynamicObject("materialid");
            } else {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("comparisoninformation");
                DynamicObject rowObj = entryEntity.get(sectionEntryFocusRow);
                purDynamicObject = rowObj.getDynamicObject("resourceitem");
            }
            setDecisonInfromation(purDynamicObject, sectionEntryFocusRow);

        } else if ("enddate".equals(propertyName)) {
            Date oldValue = (Date) changeData.getOldValue();
            Date newValue = (Date) changeData.getNewValue();
            Date startDate = listPriceComparsionModel.getDate("startdate");
            if (newValue != null && startDate != null && newValue.getTime() < startDate.getTime()) {// 截止时间不能早于开始时间
                getModel().setValue("enddate", oldValue);
                getView().showMessage(getEndDateErrorInformation());
                return;
            }
            if (!pageEffective) {
                return;
            }


            DynamicObject purDynamicObject;
            if (bidType == 1) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("comparisoninformation");
                DynamicObject rowObj = entryEntity.get(sectionEntryFocusRow);
                purDynamicObject = rowObj.getDynamicObject("materialid");
            } else {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("comparisoninformation");
                DynamicObject rowObj = entryEntity.get(sectionEntryFocusRow);
                purDynamicObject = rowObj.getDynamicObject("resourceitem");
            }
            setDecisonInfromation(purDynamicObject, sectionEntryFocusRow);
        }
    }

    /**
     * Localized message shown when a new end date is earlier than the start date.
     */
    public String getEndDateErrorInformation() {
        return ResManager.loadKDString("截止时间不能早于开始时间", "ListPriceComparison_0", "scm-bid-formplugin", new Object[0]);
    }

    /**
     * Localized message shown when a new start date is later than the end date.
     */
    public String getStartDateErrorInformation() {
        return ResManager.loadKDString("开始时间不能晚于截止时间", "ListPriceComparison_1", "scm-bid-formplugin", new Object[0]);
    }

    @Override
    public void cellClick(CellClickEvent e) {
        // Clicking any cell of the comparison grid rebuilds the award references of the focused
        // row. Content-only projects (bidtype 0) return at once, since their rows carry no item to
        // look up.
        DynamicObject listcomparsion = getModel().getDataEntity(true);
        // 获取招标类型
        DynamicObject bidProject = listcomparsion.getDynamicObject("bidproject");
        DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", getClass()),
            "bidtype");
        int bidType = bidProjectColl.getInt("bidtype");

        if (bidType == 0) {
            return;
        }

        EntryGrid comparisonInformationEntryGrid = (EntryGrid) getView().getControl("comparisoninformation");
        AbstractGrid.GridState comparisonInformationState = comparisonInformationEntryGrid.getEntryState();
        int sectionEntryFocusRow = comparisonInformationState.getFocusRow();
        if (sectionEntryFocusRow == -1) {// 没有物料包时，默认选中第一行 聚焦失败
            sectionEntryFocusRow = 0;
        }

        DynamicObject purDynamicObject;
        if (bidType == 1) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("comparisoninformation");
            DynamicObject rowObj = entryEntity.get(sectionEntryFocusRow);
            purDynamicObject = rowObj.getDynamicObject("materialid");
        } else {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("comparisoninformation");
            DynamicObject rowObj = entryEntity.get(sectionEntryFocusRow);
            purDynamicObject = rowObj.getDynamicObject("resourceitem");
        }
        setDecisonInfromation(purDynamicObject, sectionEntryFocusRow);
    }

    /**
     * No action on double click. The method is required by CellClickListener.
     */
    @Override
    public void cellDoubleClick(CellClickEvent e) {
    }
}
