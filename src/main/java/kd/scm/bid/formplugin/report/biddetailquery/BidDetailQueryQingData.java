/*
 * Feeds tabular rows to a Qing analysis view. getMeta declares one entry entity,
 * projectDetailEntity, keyed by bidid, with nine string columns. getData reads the rows from the
 * JSON list passed in the form's rowData custom parameter. It uses buildDataIndex to map each JSON
 * key to a column position and gives each row a new generated id. Because getData reads the view's
 * show parameters, it returns rows only when the form was opened with rowData set.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.util.StringUtils;

public class BidDetailQueryQingData extends AbstractFormPlugin implements IQingDataProvider{
	
	public final static String ENTITY_KEY = "projectDetailEntity";
	
	public final static List<String> FIELD_ARRAY = new ArrayList<String>();

	static{
		FIELD_ARRAY.add("");
	}

	
	/**
	 * Builds metadata only; every column is typed as a string, including the period and amount
	 * columns.
	 */
	public QingMeta getMeta(String metaKey) {
		QingMeta meta = new QingMeta();
		EntryEntity entity=new EntryEntity();
		entity.setKey(ENTITY_KEY);
		entity.setName(new LocaleString(ResManager.loadKDString("招标综合明细查询", "BidDetailQueryExtEdit_4", "scm-bid-formplugin")));
		entity.setPkFieldName("bidid");
		meta.addEntryEntity(entity);
		
		Field column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("orgname");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("采购组织","BidEfficiencyPurType_4","scm-bid-formplugin")));
		meta.addColumn(column);
		
		column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("projectname");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("招标名称", "BidDetailQueryExtEdit_5", "scm-bid-formplugin")));
		meta.addColumn(column);
		
		column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("purtype");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("采购类型", "BidDetailQueryExtEdit_6", "scm-bid-formplugin")));
		meta.addColumn(column);
		
		column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("planprojectperiod");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("计划招标周期（天）", "BidDetailQueryExtEdit_7", "scm-bid-formplugin")));
		meta.addColumn(column);
		
		column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("realprojectperiod");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("实际招标周期（天）", "BidDetailQueryExtEdit_8", "scm-bid-formplugin")));
		meta.addColumn(column);
		
		column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("totalsectionname");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("标段名称", "BidDetailQueryExtEdit_10", "scm-bid-formplugin")));
		meta.addColumn(column);
		
		column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("totalpurentryname");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("采购项目", "BidDetailQueryExtEdit_11", "scm-bid-formplugin")));
		meta.addColumn(column);
		
		column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("toltalcontrolamount");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("采购控制金额（含税）", "BidDetailQueryExtEdit_12", "scm-bid-formplugin")));
		meta.addColumn(column);
		
		column = new Field();
		column.setEntity(ENTITY_KEY);
		column.setKey("projectreach");
		column.setFieldType(QingFieldType.String.toNumber());
		column.setName(new LocaleString(ResManager.loadKDString("招标达成情况（天）", "BidDetailQueryExtEdit_9", "scm-bid-formplugin")));
		meta.addColumn(column);
		return meta;
	}

	
	/**
	 * Returns an empty QingData when startRow exceeds limit or when rowData is empty.
	 */
	public QingData getData(String dataKey, int startRow, int limit) {
		QingData data = new QingData();
		if (startRow <= limit) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String rowData =  (String) formShowParameter.getCustomParam("rowData");
			String appId = (String) formShowParameter.getCustomParam("appId");
			// 2.准备dataIndex
			Map<String, Integer> dataIndex = new HashMap<String, Integer>();
			// Both maps get the same positions, but only dataIndexMap holds the extra
			// dataIndexLength entry; only dataIndex is handed to QingData.
			HashMap<String, Integer> dataIndexMap = buildDataIndex(dataIndex, appId);
			// dataIndexLength is the last index, 4, so each row array has 5 slots, covering
			// positions 0 through 4.
			Integer dataIndexLength = dataIndexMap.get("dataIndexLength");
			// 3.构建rows
			if (!StringUtils.isEmpty(rowData)) {
				List<Object[]> rows = new ArrayList<>(16);
				List<LinkedHashMap<String,Object>> rowDataCol = (List<LinkedHashMap<String,Object>>) SerializationUtils.fromJsonString(rowData, List.class);
				for (LinkedHashMap<String,Object> rowDataMap : rowDataCol) {
					Object[] row = new Object[dataIndexLength + 1];
					// The generated id is written first, so a JSON key named id, which maps to
					// position 0, overwrites it.
					row[0] = ID.genLongId();// 主键
					for (Map.Entry<String, Object> rowDataMapData : rowDataMap.entrySet()) {
						String key = rowDataMapData.getKey();
						Object value = rowDataMapData.getValue();
						Integer index = dataIndexMap.get(key);
						// JSON keys absent from the index are dropped; a projectname key, for
						// example, adds nothing to the row.
						if (index != null) {
							row[index] = value;
						}
					}
					rows.add(row);
				}
				data.setDataindex(dataIndex);
				data.setRows(rows);
			}
		}
		return data;
	}
	
	/**
	 * Numbers id, orgname, totalnumber, avgperiod and consignavgperiod from 0 to 4, in that order,
	 * filling the caller's map and a returned copy.
	 */
	public HashMap<String, Integer> buildDataIndex(Map<String, Integer> dataIndex, String appId){
		int j=0;
		HashMap<String, Integer> dataIndexMap = new HashMap<String, Integer>();
		dataIndex.put("id", j);
		dataIndexMap.put("id", j);
		j++;
		dataIndex.put("orgname", j);
		dataIndexMap.put("orgname", j);
		j++;
		dataIndex.put("totalnumber", j);
		dataIndexMap.put("totalnumber", j);
		j++;
		dataIndex.put("avgperiod", j);
		dataIndexMap.put("avgperiod", j);
		j++;
		dataIndex.put("consignavgperiod", j);
		dataIndexMap.put("consignavgperiod", j);
		// Stores the last position, not the entry count, so callers add 1 when sizing rows.
		dataIndexMap.put("dataIndexLength", j);
		return dataIndexMap;
	}
}
