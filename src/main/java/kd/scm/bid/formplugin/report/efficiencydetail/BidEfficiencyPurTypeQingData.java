/*
 * Supplies the same efficiency data to a Qing analysis view from rows handed in through the form's
 * custom parameters. getMeta declares one entry entity with three fixed fields plus three fields
 * per leaf purchase type. getData decodes the JSON "rowData" parameter and copies each recognised
 * value into a positional array. The positions come from buildDataIndex, which queries the
 * purchase types with the same filter as getMeta. Both methods depend on the view's show parameter
 * carrying "appId".
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class BidEfficiencyPurTypeQingData extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Declares fields in the order orgname, totalnumber, avgperiod, then three per purchase type.
     * All of them belong to the "purTypeEntity" entry with "id" as its primary key field.
     */
    @Override
    public QingMeta getMeta(String pageId) { // 构造页面
        String entityKey = "purTypeEntity";
        QingMeta meta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(entityKey);
        entity.setName(new LocaleString(ResManager.loadKDString("招标效率统计", "BidEfficiencyPurType_5", "scm-bid-formplugin")));
        entity.setPkFieldName("id");
        meta.addEntryEntity(entity);

        Field column = new Field();
        column.setEntity(entityKey);
        column.setKey("orgname");
        column.setFieldType(QingFieldType.String.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("采购组织", "BidEfficiencyPurType_4", "scm-bid-formplugin")));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("totalnumber");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("招标总次数", "BidEfficiencyPurType_0", "scm-bid-formplugin")));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("avgperiod");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("招标平均周期（天）", "BidEfficiencyPurType_1", "scm-bid-formplugin")));
        meta.addColumn(column);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // If the "appId" parameter is absent, concatenation produces entity names beginning with
        // "null".
        String appId = (String) formShowParameter.getCustomParam("appId");
        // No sort order is given here or in buildDataIndex. Each call runs its own query, so the
        // field list and the index map are built independently from the same filter.
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId + "_purtype", "id,number,name", new QFilter[] {new QFilter("isleaf", "=", "1"),
                new QFilter("number", "!=", "001"),new QFilter("entitytypeid", "=", appId + "_purtype")}, null);
        for(DynamicObject purType : purTypeCol) {
            String purTypeId = purType.getString("id");
            String purTypeName = purType.getString("name");
            createPurTypeColumn(purTypeId, purTypeName, entityKey, meta);
        }

        return meta;
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        QingData data = new QingData();
        if(startRow > limit) {
            return data;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String rowData = (String) formShowParameter.getCustomParam("rowData");
        String appId = (String) formShowParameter.getCustomParam("appId");
        Map<String, Integer> dataIndex = new HashMap<>();
        Integer dataIndexLength;
        // buildDataIndex fills dataIndex, which is later handed to QingData. It also returns a
        // second map that additionally holds "dataIndexLength", the highest index assigned. For
        // example, with two purchase types, id is 0, the fixed fields are 1 to 3 and the types
        // take 4 to 9. The length entry is 9, so each row array has 10 slots.
        HashMap<String, Integer> dataIndexMap = buildDataIndex(dataIndex, appId);

        dataIndexLength = dataIndexMap.get("dataIndexLength");

        if(!StringUtils.isEmpty(rowData)) {
            List<Object[]> rows = new ArrayList<>();
            // The JSON is expected to be a list of maps keyed by the same field keys the report
            // columns use.
            List<LinkedHashMap<String, Object>> rowDataCol = SerializationUtils.fromJsonString(rowData, List.class);
            for(LinkedHashMap<String, Object> rowDataMap : rowDataCol) {
                Object[] row = new Object[dataIndexLength + 1];

                for(Map.Entry<String, Object> rowDataMapData : rowDataMap.entrySet()) {
                    String key = rowDataMapData.getKey();
                    Object value = rowDataMapData.getValue();
                    // A fresh generated id goes into slot 0 on every entry, so the last one wins.
                    // A row map with no entries leaves slot 0 null.
                    row[0] = ID.genLongId();
                    // Keys with the CON_AVG_PERIOD_PREFIX pass this check but get no index from
                    // buildDataIndex, so they are dropped. Slots for fields missing from the row
                    // map stay null.
                    if("orgname".equals(key) || "totalnumber".equals(key) || "avgperiod".equals(key) || key.startsWith(BidEfficiencyConst.TENDER_NUMBER_PREFIX)
                            || key.startsWith(BidEfficiencyConst.TENDER_NUMBER_PROPORTION_PREFIX) || key.startsWith(BidEfficiencyConst.TENDER_AVG_PERIOD_PREFIX)
                            || key.startsWith(BidEfficiencyConst.CON_AVG_PERIOD_PREFIX)) {
                        Integer index = dataIndexMap.get(key);
                        if(index != null) {
                            row[index] = value;
                        }
                    }
                }

                // Rows whose orgname equals the localised "合计" (total) text are skipped, so the
                // report's total row is not charted.
                String orgName = (String) rowDataMap.get("orgname");
                if(!ResManager.loadKDString("合计", "ExpertGradingEdit_0", "scm-bid-formplugin").equals(orgName)) {
                    rows.add(row);
                }
            }

            // The data index and rows are set only when rowData is non-empty. Otherwise the
            // returned QingData has neither.
            data.setDataindex(dataIndex);
            data.setRows(rows);
        }
        return data;
    }

    /**
     * Fills both maps with identical key-to-position entries. The three fixed fields take 1 to 3
     * after id at 0, and each purchase type then takes three consecutive positions for count,
     * proportion and average period. These positions must follow the same field order that getMeta
     * declares.
     */
    public HashMap<String,Integer> buildDataIndex(Map<String, Integer> dataIndex, String appId) {  // 构建dataindex
        int index = 0;
        HashMap<String, Integer> dataIndexMap = new HashMap<>();
        dataIndex.put("id", index);
        dataIndexMap.put("id" , index);

        ++index;
        dataIndex.put("orgname", index);
        dataIndexMap.put("orgname" , index);

        ++index;
        dataIndex.put("totalnumber", index);
        dataIndexMap.put("totalnumber" , index);

        ++index;
        dataIndex.put("avgperiod", index);
        dataIndexMap.put("avgperiod" , index);

        String purTypeId;
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId + "_purtype", "id,number,name", new QFilter[] {new QFilter("isleaf", "=", "1"),
                new QFilter("number", "!=", "001"),new QFilter("entitytypeid", "=", appId + "_purtype")}, null);
        for(DynamicObject purType : purTypeCol) {
            purTypeId = purType.getString("id");
            String tenderNumberKey = BidEfficiencyConst.TENDER_NUMBER_PREFIX + purTypeId;
            ++index;
            dataIndex.put(tenderNumberKey, index);   // 定义招标次数字段
            dataIndexMap.put(BidEfficiencyConst.TENDER_NUMBER_PREFIX + purTypeId, index);   // 定义招标次数字段

            String proportionKey = BidEfficiencyConst.TENDER_NUMBER_PROPORTION_PREFIX + purTypeId;
            ++index;
            dataIndex.put(proportionKey, index);
            dataIndexMap.put(BidEfficiencyConst.TENDER_NUMBER_PROPORTION_PREFIX + purTypeId, index);

            String avgPeriodKey = BidEfficiencyConst.TENDER_AVG_PERIOD_PREFIX + purTypeId;
            ++index;
            dataIndex.put(avgPeriodKey, index);
            dataIndexMap.put(BidEfficiencyConst.TENDER_AVG_PERIOD_PREFIX + purTypeId, index);
        }
        // This stores the last index used, not a count, which is why getData allocates one more
        // slot than this value.
        dataIndexMap.put("dataIndexLength", index);

        return dataIndexMap;
    }

    /**
     * Adds the three Qing fields for one purchase type. Their keys use the same prefixes as the
     * report's column group, and their captions are prefixed with the type name. All three are
     * declared with the String field type.
     */
    public void createPurTypeColumn(String purTypeId, String purTypeName, String entityKey, QingMeta meta) {   // 创建采购类型对应的三个字段
        Field tenderNumberColumn = new Field();
        tenderNumberColumn.setEntity(entityKey);
        tenderNumberColumn.setKey(BidEfficiencyConst.TENDER_NUMBER_PREFIX + purTypeId);
        tenderNumberColumn.setFieldType(QingFieldType.String.toNumber());
        // String.format fills the single "%s" in the localised caption with the type name.
        tenderNumberColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_招标次数", "BidEfficiencyPurType_7", "scm-bid-formplugin"), purTypeName)));
        meta.addColumn(tenderNumberColumn);

        Field proportionColumn = new Field();
        proportionColumn.setEntity(entityKey);
        proportionColumn.setKey(BidEfficiencyConst.TENDER_NUMBER_PROPORTION_PREFIX + purTypeId);
        proportionColumn.setFieldType(QingFieldType.String.toNumber());
        // 文本中含有单独的“%”，不能作为格式串使用
        proportionColumn.setName(new LocaleString(ResManager.loadKDString("%s_次数占比（%）", "BidPurprojectModel_5", "scm-bid-formplugin").replace("%s", String.valueOf(purTypeName))));
        meta.addColumn(proportionColumn);

        Field tenderAvgPeriodColumn = new Field();
        tenderAvgPeriodColumn.setEntity(entityKey);
        tenderAvgPeriodColumn.setKey(BidEfficiencyConst.TENDER_AVG_PERIOD_PREFIX + purTypeId);
        tenderAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
        tenderAvgPeriodColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_招标平均周期（天）", "BidEfficiencyPurType_8", "scm-bid-formplugin"), purTypeName)));
        meta.addColumn(tenderAvgPeriodColumn);
    }

}
