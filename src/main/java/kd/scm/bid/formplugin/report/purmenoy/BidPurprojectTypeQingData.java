/*
 * Supplies the metadata and rows of a Qing analysis view of purchase amounts per organization and
 * purchasing type, fed by report rows passed in as JSON. getMeta declares one entry entity with
 * three fixed columns plus four columns per leaf purchasing type. getData maps each incoming row
 * onto an Object array whose positions come from buildDataIndex. Both read the entity prefix from
 * the form's 'appId' custom parameter, and getData also needs 'rowData'. Column keys use the same
 * BidPurprojectConst prefix-plus-type-id scheme as the report's child columns.
 */
package kd.scm.bid.formplugin.report.purmenoy;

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

/**
 * 采购金额统计表-采购类型
 */
public class BidPurprojectTypeQingData extends AbstractFormPlugin implements IQingDataProvider {
    /**
     * The fixed columns come first: org name as text, then total count and total awarded amount as
     * numbers.
     */
    @Override
    public QingMeta getMeta(String pageId) {
        String entityKey = "purmoneyTypeEntity";
        QingMeta meta = new QingMeta();
        //基本信息分录
        EntryEntity entity = new EntryEntity();
        entity.setKey(entityKey);
        entity.setName(new LocaleString(ResManager.loadKDString("采购金额统计表-采购类型", "BidPurMoney_0", "scm-bid-formplugin", new Object[0])));
        entity.setPkFieldName("id");
        meta.addEntryEntity(entity);

        Field column = new Field();
        column.setEntity(entityKey);
        column.setKey("orgname");
        column.setFieldType(QingFieldType.String.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("采购组织", "BidEfficiencyPurType_4", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("totalnumber");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("招标总次数", "BidEfficiencyPurType_0", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("totalprice");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("累计中标总金额", "BidPurMoney_1", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        // 加载采购类型列
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = (String) formShowParameter.getCustomParam("appId");
        // Type columns follow the leaf types of entity type appId_purtype, except number 001. No
        // sort order is given, so column order follows the query result.
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId + "_purtype", "id,number,name", new QFilter[]{new QFilter("isleaf", "=", "1"), new QFilter("number", "!=", "001"), new QFilter("entitytypeid", "=", appId + "_purtype")}, null);
        for (DynamicObject purType : purTypeCol) {
            String purTypeId = purType.getString("id");
            String purTypeName = purType.getString("name");
            // 创建列
            createPurTypeColumn(purTypeId, purTypeName, entityKey, meta);
        }
        return meta;
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        QingData data = new QingData();
        // Returns an empty QingData, with neither dataindex nor rows, when startRow exceeds limit;
        // the same happens further down when rowData is empty.
        if (startRow > limit) {
            return data;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String rowData = (String) formShowParameter.getCustomParam("rowData");
        String appId = (String) formShowParameter.getCustomParam("appId");

        Map<String, Integer> dataIndex = new HashMap<>();
        //构建列下标
        HashMap<String, Integer> dataIndexMap = buildDataIndex(dataIndex, appId);
        Integer dataIndexLength = dataIndexMap.get("dataIndexLength");
        if (StringUtils.isEmpty(rowData)) {
            return data;
        }
        // 处理行数据, 列数据
        List<Object[]> rows = new ArrayList<>();
        // rowData must be a JSON array of objects keyed by column field; each object becomes one
        // row.
        List<LinkedHashMap<String, Object>> rowDataCol = (List<LinkedHashMap<String, Object>>) SerializationUtils.fromJsonString(rowData, List.class);
        for (LinkedHashMap<String, Object> rowDataMap : rowDataCol) {
            // 生成行数据
            Object[] row = new Object[dataIndexLength+1];
            for (Map.Entry<String, Object> rowDataMapData : rowDataMap.entrySet()) {
                String key = rowDataMapData.getKey();
                Object value = rowDataMapData.getValue();
                // Each row gets a newly generated id at position 0. It is set inside the entry
                // loop, so a row object with no entries keeps a null id.
                row[0] = ID.genLongId();
                // Only the fixed fields and keys carrying one of the four type prefixes are
                // copied. A key with a known prefix but a type id absent from the index is
                // dropped.
                if ("orgname".equals(key) || "totalnumber".equals(key) || "totalprice".equals(key) || key.startsWith(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX) || key.startsWith(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX) || key.startsWith(BidPurprojectConst.SUM_ZHONG_Money_PREFIX) || key.startsWith(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX)) {
                    Integer index = dataIndexMap.get(key);
                    if (index != null) {
                        row[index] = value;
                    }
                }
            }
            String orgName = (String) rowDataMap.get("orgname");
            // The row whose org name equals the localized total caption is left out, so the
            // report's totals row does not reach the analysis data.
            if (!ResManager.loadKDString("合计", "ExpertGradingEdit_0", "scm-bid-formplugin", new Object[0]).equals(orgName)) {
                rows.add(row);
            }
        }
        data.setDataindex(dataIndexMap);
        data.setRows(rows);
        return data;
    }

    /**
     * 构建列下标
     */
    public HashMap<String, Integer> buildDataIndex(Map<String, Integer> dataIndex, String appId) {
        // Fills the caller's map and a new map with the same positions: id 0, orgname 1,
        // totalnumber 2, totalprice 3. Each type then gets four consecutive positions, in the
        // order count, count share, amount, amount share. For two types, the first gets 4 to 7 and
        // the second 8 to 11.
        int j = 0;
        HashMap<String, Integer> dataIndexMap = new HashMap<>();
        dataIndex.put("id", j);
        dataIndexMap.put("id", j);
        j++;
        dataIndex.put("orgname", j);
        dataIndexMap.put("orgname", j);
        j++;
        dataIndex.put("totalnumber", j);
        dataIndexMap.put("totalnumber", j);
        j++;
        dataIndex.put("totalprice", j);
        dataIndexMap.put("totalprice", j);
        // 加载采购类型列
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId + "_purtype", "id,number,name", new QFilter[]{new QFilter("isleaf", "=", "1"), new QFilter("entitytypeid", "=", appId + "_purtype")}, null);
        for (DynamicObject purType : purTypeCol) {
            String purTypeId = purType.getString("id");
            String numberKey = BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId;
            dataIndex.put(numberKey, ++j);
            dataIndexMap.put(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId, j);
            String periodKey = BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId;
            dataIndex.put(periodKey, ++j);
            dataIndexMap.put(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId, j);
            String zhongMoneyKey = BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId;
            dataIndex.put(zhongMoneyKey, ++j);
            dataIndexMap.put(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId, j);
            String proPeriodKey = BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId;
            dataIndex.put(proPeriodKey, ++j);
            dataIndexMap.put(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId, j);
        }

        // dataIndexLength holds the last position used, which is 3 when no type exists. It is
        // stored only in the returned map, alongside the column keys.
        dataIndexMap.put("dataIndexLength", j);
        return dataIndexMap;
    }

    /**
     * 创建列
     */
    public void createPurTypeColumn(String purTypeId, String purTypeName, String entityKey, QingMeta meta) {
        // Adds four text fields for one type, keyed like the report's child columns. Their names
        // take the form type name, underscore, measure; with the default text, a type named A
        // gives 'A_招标总次数' for the first field.
        Field tenderNumberColumn = new Field();
        tenderNumberColumn.setEntity(entityKey);
        tenderNumberColumn.setKey(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId);
        tenderNumberColumn.setFieldType(QingFieldType.String.toNumber());
        tenderNumberColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_招标总次数", "BidPurprojectModel_4", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(tenderNumberColumn);

        Field tenderAvgPeriodColumn = new Field();
        tenderAvgPeriodColumn.setEntity(entityKey);
        tenderAvgPeriodColumn.setKey(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId);
        tenderAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
        // 文本含单独的 %，不能用 String.format
        tenderAvgPeriodColumn.setName(new LocaleString(ResManager.loadKDString("%s_次数占比（%）", "BidPurprojectModel_5", "scm-bid-formplugin", new Object[0]).replace("%s", String.valueOf(purTypeName))));
        meta.addColumn(tenderAvgPeriodColumn);

        Field conAvgPeriodColumn = new Field();
        conAvgPeriodColumn.setEntity(entityKey);
        conAvgPeriodColumn.setKey(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId);
        conAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
        conAvgPeriodColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_累计中标总金额", "BidPurprojectModel_6", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(conAvgPeriodColumn);

        Field sumProMoneyColumn = new Field();
        sumProMoneyColumn.setEntity(entityKey);
        sumProMoneyColumn.setKey(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId);
        sumProMoneyColumn.setFieldType(QingFieldType.String.toNumber());
        // 文本含单独的 %，不能用 String.format
        sumProMoneyColumn.setName(new LocaleString(ResManager.loadKDString("%s_金额占比（%）", "BidPurprojectModel_7", "scm-bid-formplugin", new Object[0]).replace("%s", String.valueOf(purTypeName))));
        meta.addColumn(sumProMoneyColumn);
    }

}
