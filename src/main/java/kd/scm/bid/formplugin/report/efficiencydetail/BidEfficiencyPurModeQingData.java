/*
 * Serves bid efficiency statistics per purchasing organization and purchase mode to a Qing
 * analysis page, taking the rows from a JSON string in the form's "rowData" custom parameter
 * rather than building them itself. getMeta declares one entry entity, "modeEntity", with two text
 * columns and thirteen numeric columns. getData parses the JSON into a list of maps and copies
 * each map into an object array, placing each value in the slot that buildDataIndex assigns to its
 * key. Along the way it picks the purchase mode name for the current language and drops the
 * summary row. The keys used in getMeta, in buildDataIndex and in the incoming JSON must match,
 * because getData drops any JSON key that has no slot without reporting it.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.util.StringUtils;

/**
 * Extends a form plugin so that getData can reach the current view's show parameters, and
 * implements the Qing provider contract through getMeta and getData.
 */
public class BidEfficiencyPurModeQingData extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Builds a new schema on every call and ignores pageId. Each display name is loaded through
     * ResManager, so headers follow the user's language. The "id" primary key is named on the
     * entity but never added as a column, yet getData still fills it at slot 0.
     */
    @Override
    public QingMeta getMeta(String pageId) {
        // Every Field below must carry this same key to belong to the entry entity registered
        // here.
        String entityKey = "modeEntity";
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(entityKey);
        entity.setName(new LocaleString(ResManager.loadKDString("招标效率统计", "BidPurModel_15",
                "scm-bid-formplugin", new Object[0])));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);

        Field column = new Field();
        column.setEntity(entityKey);
        column.setKey("orgname");
        column.setFieldType(QingFieldType.String.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("采购组织", "BidPurModel_14",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("purmode");
        column.setFieldType(QingFieldType.String.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("采购方式", "BidPurModel_13",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("totalnumber");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("招标总次数", "BidPurModel_0",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("avgperiod");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("平均招标周期（天）", "BidPurModel_1",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("projecttime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("招标立项平均时长（天）", "BidPurModel_2",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("supplierinvtime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("供方入围平均时长（天）", "BidPurModel_3",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("documenttime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("标书编制平均时长（天）", "BidPurModel_4",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("bottommaketime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("标底编制平均时长（天）", "BidPurModel_5",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("publishtime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("发标平均时长（天）", "BidPurModel_6",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("clarificaitontime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("招标交底平均时长（天）", "BidPurModel_7",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("dytime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("答疑平均时长（天）", "BidPurModel_8",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("opentime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("开标平均时长（天）", "BidPurModel_9",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("evaluationtime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("评标平均时长（天）", "BidPurModel_10",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("swtptime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("商务谈判平均时长（天）", "BidPurModel_11",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("decisiontime");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("定标平均时长（天）", "BidPurModel_12",
                "scm-bid-formplugin", new Object[0])));
        qingMeta.addColumn(column);

        return qingMeta;
    }

    /**
     * Ignores pageId and uses the row range only to check its order: when startRowIndex is not
     * after endRowIndex, every parsed row is returned, with no paging. A reversed range or an
     * empty rowData yields a QingData with neither index nor rows set.
     */
    @Override
    public QingData getData(String pageId, int startRowIndex, int endRowIndex) {

        QingData data = new QingData();
        if (startRowIndex <= endRowIndex) {
            Lang lang = RequestContext.get().getLang();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Expected to be a JSON array of objects whose keys are the column keys from getMeta.
            String rowData = (String)formShowParameter.getCustomParam("rowData");

            Map<String, Integer> dataIndex = new HashMap<>();
            // buildDataIndex fills the passed map in place and returns a second map with the same
            // positions plus "dataIndexLength". Only the first map is handed to QingData, so the
            // length entry never appears in the published index.
            HashMap<String, Integer> dataIndexMap = buildDataIndex(dataIndex);
            // Holds the highest slot index (15), not a count, which is why the row array below is
            // sized with +1.
            Integer dataIndexLength = dataIndexMap.get("dataIndexLength");

            if (!StringUtils.isEmpty(rowData)) {
                List<Object[]> rows = new ArrayList<>();
                // The unchecked cast relies on the parser producing each array element as a
                // LinkedHashMap keyed by field name.
                List<LinkedHashMap<String, Object>> rowDataCol =
                    SerializationUtils.fromJsonString(rowData, List.class);
                for (LinkedHashMap<String, Object> rowDataMap : rowDataCol) {
                    // Sixteen slots: 0 for id, 1 orgname, 2 purmode, 3 totalnumber through 15
                    // decisiontime. A slot whose key is absent from the JSON object stays null.
                    Object[] row = new Object[dataIndexLength + 1];
                    Iterator<Map.Entry<String, Object>> rowDataMapData = rowDataMap.entrySet().iterator();
                    while (rowDataMapData.hasNext()) {
                        Map.Entry<String, Object> next = rowDataMapData.next();
                        String key = next.getKey();
                        Object value = next.getValue();
                        // Runs once per entry, so the row keeps the id generated on its last
                        // entry. An empty JSON object never enters this loop and leaves slot 0
                        // null.
                        row[0] = ID.genLongId();
                        // A key with no slot, such as an extra field in the JSON, is skipped
                        // rather than rejected.
                        Integer index = dataIndexMap.get(key);
                        if (index != null) {
                            // purmode may arrive as a nested object whose "name" is itself a map
                            // of translations keyed by language enum names such as "zh_CN". A
                            // plain string value skips this branch and is stored unchanged.
                            if ("purmode".equals(key) && value instanceof LinkedHashMap) {
                                Object name = (((LinkedHashMap)value).get("name"));
                                // Only Simplified Chinese, Traditional Chinese and US English are
                                // resolved. Under any other language the whole nested purmode map
                                // is stored in the slot.
                                if (Lang.zh_CN.equals(lang)) {
                                    value = ((LinkedHashMap)name).get(Lang.zh_CN.name());
                                }
                                else if (Lang.zh_TW.equals(lang)) {
                                    value = ((LinkedHashMap)name).get(Lang.zh_TW.name());
                                }
                                else if (Lang.en_US.equals(lang)) {
                                    value = ((LinkedHashMap)name).get(Lang.en_US.name());
                                }
                            }
                            row[index] = value;
                        }
                    }
                    // A row is treated as the summary row when its orgname equals the localized
                    // "ExpertGradingEdit_0" text. The conversion still runs for that row, but the
                    // row is not added. The match only works if the incoming label uses the same
                    // language as the current request.
                    String orgName = (String)rowDataMap.get("orgname");
                    if (!ResManager.loadKDString("合计", "ExpertGradingEdit_0",
                        "scm-bid-formplugin", new Object[0]).equals(orgName)) {
                        rows.add(row);
                    }
                }
                // Set only after parsing, so an empty rowData leaves both the index and the rows
                // unset.
                data.setDataindex(dataIndex);
                data.setRows(rows);
            }
        }
        return data;
    }

    /**
     * Assigns consecutive positions 0 to 15 in the order id, orgname, purmode, then the numeric
     * columns in the order getMeta declares them. The same key and position go into both the
     * caller's map and the returned map. A new column needs an entry here as well as in getMeta.
     * The row size then follows from dataIndexLength, as long as the new key is inserted before
     * the final step.
     */
    public HashMap<String, Integer> buildDataIndex(Map<String, Integer> dataIndex) {
        int position = 0;
        HashMap<String, Integer> dataIndexMap = new HashMap<>();
        dataIndex.put("id", position);
        dataIndexMap.put("id", position);
        position++;

        dataIndex.put("orgname", position);
        dataIndexMap.put("orgname", position);
        position++;

        dataIndex.put("purmode", position);
        dataIndexMap.put("purmode", position);
        position++;

        dataIndex.put("totalnumber", position);
        dataIndexMap.put("totalnumber", position);
        position++;

        dataIndex.put("avgperiod", position);
        dataIndexMap.put("avgperiod", position);
        position++;

        dataIndex.put("projecttime", position);
        dataIndexMap.put("projecttime", position);
        position++;

        dataIndex.put("supplierinvtime", position);
        dataIndexMap.put("supplierinvtime", position);
        position++;

        dataIndex.put("documenttime", position);
        dataIndexMap.put("documenttime", position);
        position++;

        dataIndex.put("bottommaketime", position);
        dataIndexMap.put("bottommaketime", position);
        position++;

        dataIndex.put("publishtime", position);
        dataIndexMap.put("publishtime", position);
        position++;

        dataIndex.put("clarificaitontime", position);
        dataIndexMap.put("clarificaitontime", position);
        position++;

        dataIndex.put("dytime", position);
        dataIndexMap.put("dytime", position);
        position++;

        dataIndex.put("opentime", position);
        dataIndexMap.put("opentime", position);
        position++;

        dataIndex.put("evaluationtime", position);
        dataIndexMap.put("evaluationtime", position);
        position++;

        dataIndex.put("swtptime", position);
        dataIndexMap.put("swtptime", position);
        position++;

        dataIndex.put("decisiontime", position);
        dataIndexMap.put("decisiontime", position);
        // Position is not incremented after decisiontime, so this records the last slot, 15,
        // rather than a count of 16. getData compensates by adding one when it sizes each row.
        dataIndexMap.put("dataIndexLength", position);
        return dataIndexMap;
    }
}
