/*
 * Supplies the metadata and rows for a Qing analysis view of the purchase-amount report. getMeta
 * declares one entry entity with organisation, total count and total amount fields, plus four
 * fields per purchase mode. getData places rows passed in as the JSON "rowData" page parameter
 * into positions taken from buildDataIndex. Both read the app id from the form's custom parameters
 * and query the same bidmode set, every mode except the one numbered "001", so field keys and data
 * indexes line up. Rows whose organisation name is the localized total label are left out.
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

public class BidPurprojectModelQingData extends AbstractFormPlugin implements IQingDataProvider {
    @Override
    public QingMeta getMeta(String pageId) {
        // This key ties each Field below to the single entry entity added here.
        String entityKey = "purmoneyModelEntity";
        QingMeta meta = new QingMeta();
        //实体分录设置
        EntryEntity entity = new EntryEntity();
        entity.setKey(entityKey);
        entity.setName(new LocaleString(ResManager.loadKDString("采购金额统计表-采购方式", "BidPurMoney_0", "scm-bid-formplugin")));
        // The primary key field "id" has no Field of its own; getData fills it with a generated id
        // at index 0.
        entity.setPkFieldName("id");
        meta.addEntryEntity(entity);//添加分录
        //字段设置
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

        column=new Field();
        column.setEntity(entityKey);
        column.setKey("totalprice");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("累计中标总金额","BidPurMoney_1","scm-bid-formplugin")));
        meta.addColumn(column);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The app id comes from the form's custom parameters, so the calling form must pass it;
        // getData reads the same parameter.
        String appId = (String)formShowParameter.getCustomParam("appId");

        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId+"_bidmode","id,number,name",
                new QFilter[]{new QFilter("entitytypeid", "=", appId+"_bidmode"),new QFilter("number", "!=", "001")},null);
        for (DynamicObject purType : purTypeCol) {
            String purTypeId = purType.getString("id");
            String purTypeName = purType.getString("name");
            this.createPurTypeColumn(purTypeId,purTypeName,entityKey,meta);
        }

        return meta;
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        QingData data = new QingData();
        // Rows are filled only while startRow does not exceed limit; with limit 1000, startRow 0
        // or 1000 loads every row, while startRow 2000 returns an empty QingData.
        if (startRow <= limit){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String  rowData= (String)formShowParameter.getCustomParam("rowData");
            String appId = (String)formShowParameter.getCustomParam("appId");
            Map<String, Integer> dataIndex = new HashMap<>();
            // The passed map gets the same entries, but only the returned map is used afterwards;
            // its "dataIndexLength" entry is the highest index assigned.
            HashMap<String, Integer> dataIndexMap = buildDataIndex(dataIndex, appId);
            Integer dataIndexLength = dataIndexMap.get("dataIndexLength");
            // Null or empty rowData leaves the result without an index map or rows.
            if(!StringUtils.isEmpty(rowData)) {
                List<Object[]> rows = new ArrayList<>();

                List<LinkedHashMap<String, Object>> rowDataCol = (List<LinkedHashMap<String, Object>>) SerializationUtils.fromJsonString(rowData, List.class);
                for (LinkedHashMap<String, Object> rowDataMap : rowDataCol) {
                    // Indexes run from 0 up to dataIndexLength, hence the extra slot: with two
                    // modes the highest index is 11, so each row holds 12 values.
                    Object[] row = new Object[dataIndexLength + 1];
                    for (Map.Entry<String, Object> rowDataMapData : rowDataMap.entrySet()) {
                        String key = rowDataMapData.getKey();
                        Object value = rowDataMapData.getValue();
                        // A new id is generated for each key and the last one remains; position 0
                        // is the "id" field.
                        row[0] = ID.genLongId();
                        // Only known keys are copied; a prefixed key for a mode outside the
                        // current bidmode query finds no index and is dropped, and positions with
                        // no value stay null.
                        if("orgname".equals(key) || "totalnumber".equals(key)|| "totalprice".equals(key)|| key.startsWith(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX) || key.startsWith(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX)|| key.startsWith(BidPurprojectConst.SUM_ZHONG_Money_PREFIX)|| key.startsWith(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX)){
                            Integer index = dataIndexMap.get(key);
                            if(index != null) {
                                row[index] = value;
                            }
                        }
                    }
                    String orgName=(String)rowDataMap.get("orgname");
                    // A row is skipped when its orgname equals the localized total label for this
                    // resource key; all other rows, including those without orgname, are kept.
                    if (!ResManager.loadKDString("合计", "ExpertGradingEdit_0", "scm-bid-formplugin").equals(orgName)){ // 不展示合计行
                        rows.add(row);
                    }
                }
                data.setDataindex(dataIndexMap);
                data.setRows(rows);
            }
        }

        return data;
    }
    /**
     * Assigns positions in a fixed order: id 0, orgname 1, totalnumber 2, totalprice 3, then four
     * consecutive indexes per mode in the order the query returns modes, so the first mode gets 4
     * to 7 and the second 8 to 11.
     */
    public HashMap< String,Integer > buildDataIndex(Map<String, Integer> dataIndex, String appId) {
        int index = 0;
        HashMap<String,Integer> dataIndexMap=new HashMap<>( );
        dataIndex.put("id", index);
        dataIndexMap.put("id",index);
        index++;
        dataIndex.put("orgname", index);
        dataIndexMap.put("orgname",index);
        index++;
        dataIndex.put("totalnumber", index);
        dataIndexMap.put("totalnumber",index);
        index++;
        dataIndex.put("totalprice",index);
        dataIndexMap.put("totalprice",index);
        // No sort order is given; positions are looked up by key, so the mode order only decides
        // where a mode's values sit within a row.
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId+"_bidmode","id,number,name",
                new QFilter[]{new QFilter("number", "!=", "001"),new QFilter("entitytypeid", "=", appId+"_bidmode")},null);
        for (DynamicObject purType : purTypeCol) {
            String purTypeId = purType.getString("id");
            String numberKey=BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX+purTypeId;
            index++;
            dataIndex.put(numberKey, index);
            dataIndexMap.put(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX+purTypeId, index);

            String periodKey=BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX+purTypeId;
            index++;
            dataIndex.put(periodKey, index);
            dataIndexMap.put(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX+purTypeId, index);

            String zhongKey=BidPurprojectConst.SUM_ZHONG_Money_PREFIX+purTypeId;
            index++;
            dataIndex.put(zhongKey, index);
            dataIndexMap.put(BidPurprojectConst.SUM_ZHONG_Money_PREFIX+purTypeId, index);

            String proPeriodKey=BidPurprojectConst.SUM_PRO_PERIOD_PREFIX+purTypeId;
            index++;
            dataIndex.put(proPeriodKey, index);
            dataIndexMap.put(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX+purTypeId, index);
        }
        dataIndexMap.put("dataIndexLength", index);
        return dataIndexMap;
    }

    /**
     * 动态创建采购方式列
     */
    public void createPurTypeColumn(String purTypeId,String purTypeName,String entityKey,QingMeta meta) {

        // Field keys use the same prefixes plus mode id as the report's columns, so the incoming
        // row keys match; each name is the mode name followed by an underscore and the label.
        Field tenderNumberColumn = new Field();
        tenderNumberColumn.setEntity(entityKey);
        tenderNumberColumn.setKey(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX+purTypeId);
        tenderNumberColumn.setFieldType(QingFieldType.String.toNumber());
        // String.format is used where the label has no other percent sign, substituting the mode
        // name for %s.
        tenderNumberColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_招标总次数"  , "BidPurprojectModel_4", "scm-bid-formplugin"),purTypeName)));
        meta.addColumn(tenderNumberColumn);

        Field tenderAvgPeriodColumn = new Field();
        tenderAvgPeriodColumn.setEntity(entityKey);
        tenderAvgPeriodColumn.setKey(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX+purTypeId);
        tenderAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
        // 文本含字面量 %，不能交给 String.format
        tenderAvgPeriodColumn.setName(new LocaleString(ResManager.loadKDString("%s_次数占比（%）"  , "BidPurprojectModel_5", "scm-bid-formplugin").replace("%s", purTypeName)));
        meta.addColumn(tenderAvgPeriodColumn);

    Field  conAvgPeriodColumn= new Field();
    conAvgPeriodColumn.setEntity(entityKey);
    conAvgPeriodColumn.setKey(BidPurprojectConst.SUM_ZHONG_Money_PREFIX+purTypeId);
    conAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
    conAvgPeriodColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_累计中标总金额","BidPurprojectModel_6","scm-bid-formplugin"),purTypeName)));
    meta.addColumn(conAvgPeriodColumn);


    Field sumProMoneyColumn= new Field();
    sumProMoneyColumn.setEntity(entityKey);
    sumProMoneyColumn.setKey(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX+purTypeId);
    sumProMoneyColumn.setFieldType(QingFieldType.String.toNumber());
    sumProMoneyColumn.setName(new LocaleString(ResManager.loadKDString("%s_金额占比（%）"  , "BidPurprojectModel_7", "scm-bid-formplugin").replace("%s", purTypeName)));
    meta.addColumn(sumProMoneyColumn);
    }


}
