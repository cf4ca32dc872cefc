/*
 * Shows an evaluation score grid, "onlinebidevalscore", whose supplier score columns are built at
 * runtime. It also fills the grid's rows, adds technical, commercial and overall total rows, and
 * keeps those totals current as scores are edited. Three framework hooks each read the same custom
 * parameters (onlinebidevalId, sectionId, scoreMode) from the form show parameter and build
 * matching column metadata, entity properties and runtime controls, so the three must agree on
 * column keys. After new data is created, rows come either from a JSON cache parameter or from the
 * database. Total rows are then locked and coloured, and hidden supplier fields are recorded in
 * the page cache under "falseVisableField". Every edit to a suppscore_ field is validated and then
 * triggers a fresh sum over all suppliers into the total rows, whose indexes are looked up again
 * from the utility each time.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.formplugin.bill.util.OnlineBidEvalScoreUtil;

/**
 * 在线评标流标算表单插件
 *
 */
public class OnlineBidEvalScoreEdit extends AbstractFormPlugin {

    /**
     * Receives errors that are caught and swallowed in per-field loops (setValue, setEnable,
     * setVisible), so one bad column key does not abort the whole row or list.
     */
    private final Log LOG = LogFactory.getLog(this.getClass());

    /**
     * Service used to count evaluation items per type for a section and to list the section's
     * score details, which decides whether technical or commercial totals come first.
     */
    protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

    /**
     * Helper shared by every event handler here. It builds the dynamic entry metadata and column
     * key lists, reads score rows and supplier totals from the database, sums supplier scores and
     * reports the indexes of the total rows.
     */
    protected OnlineBidEvalScoreUtil onlineBidEvalScoreUtil = new OnlineBidEvalScoreUtil();

    /**
     * Builds a new auto-score helper tied to the current view, model and app id on each call. It
     * is protected so a subclass can supply its own helper; the cache and database loading paths
     * each create one.
     */
    protected OnlineBidEvalAutoScoreUtil newOnlineBidEvalAutoScoreUtil() {
        OnlineBidEvalAutoScoreUtil onlineBidEvalAutoScoreUtil = new OnlineBidEvalAutoScoreUtil(this.getView(),
            this.getModel(),getAppId());
        return onlineBidEvalAutoScoreUtil;
    }

    /**
     * 加载自定义内控
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Hands the client only the "columns" part of the dynamically built entry control, under
        // the grid id "onlinebidevalscore". The entity type and runtime controls are built later
        // from the same three custom parameters, so they line up with these columns.
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();

        Long onlinebidevalId = (Long)formShowParameter.getCustomParam("onlinebidevalId");
        Long sectionId = (Long)formShowParameter.getCustomParam("sectionId");
        String scoreMode = (String)formShowParameter.getCustomParam("scoreMode");

        EntryAp onlineBidEvalScoreEntryAp = onlineBidEvalScoreUtil.createDynamicOnlineBidEvalScoreAp(onlinebidevalId, sectionId,scoreMode,getAppId());
        Map<String, Object> mapEntry = new HashMap<>(6);
        mapEntry.put("id", "onlinebidevalscore");
        mapEntry.put("columns", onlineBidEvalScoreEntryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * 获取实体类
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone so that the dynamic properties registered below are added to this
        // form's copy and not to the original entity type. A clone failure is rethrown as a
        // KDException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long onlinebidevalId = (Long)formShowParameter.getCustomParam("onlinebidevalId");
        Long sectionId = (Long)formShowParameter.getCustomParam("sectionId");
        String scoreMode = (String)formShowParameter.getCustomParam("scoreMode");

        // Adds properties for the dynamic columns (such as the suppscore_ fields) to the cloned
        // type. Without them, the model's setValue calls on those keys would have no matching
        // property.
        onlineBidEvalScoreUtil.registDynamicProps(newMainType, onlinebidevalId, sectionId,scoreMode);

        e.setNewEntityType(newMainType);
    }

    /**
     * 在绑定数据之前，主要是生成动态的ap并绑定到视图中的控件中
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormView formView = (FormView)e.getSource();

        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Long onlinebidevalId = (Long)formShowParameter.getCustomParam("onlinebidevalId");
        Long sectionId = (Long)formShowParameter.getCustomParam("sectionId");
        String scoreMode = (String)formShowParameter.getCustomParam("scoreMode");

        // Rebuilds the same EntryAp and appends its runtime controls to the grid. A control that
        // is a Container, such as a column group, has each child bound to the view as well as
        // itself before the container is added; plain controls are bound and added directly.
        EntryAp dynamicEntryAp = onlineBidEvalScoreUtil.createDynamicOnlineBidEvalScoreAp(onlinebidevalId, sectionId,scoreMode,getAppId());
        EntryGrid entryGrid = (EntryGrid)getView().getControl("onlinebidevalscore");
        List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                Container c = (Container)fieldEdit;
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
    }

    /**
     * 控件未找到事件，用于动态分录的动态字段的控件自定义，（分录是动态的，则要通过这种方式来获取它动态的控件来渲染）
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Handles lookups for controls that static metadata does not know. Keys starting with
        // "suppscore_" get a new DecimalEdit bound to the score entry and the current view. Any
        // other key is left untouched, and the framework's normal handling applies.
        String key = e.getKey();
        if (key != null && key.startsWith("suppscore_")) {
            DecimalEdit suppScoreDecimalEdit = new DecimalEdit();
            suppScoreDecimalEdit.setKey(key);
            suppScoreDecimalEdit.setEntryKey("onlinebidevalscore");
            suppScoreDecimalEdit.setView(this.getView());
            e.setControl(suppScoreDecimalEdit);
        }
    }

    /**
     * 新建数据之后调用的事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows must exist before colouring, because setTotalRowColor locates total rows by their
        // index in the filled grid.
        super.afterCreateNewData(e);
        insertOnlineBidEvalScoreRow();
        setTotalRowColor();
    }

    /**
     * 插入评标流标算数据到表单上
     */
    private void insertOnlineBidEvalScoreRow() {

        // Reads all loading inputs from the show parameter. "cacheData" is a JSON row list, and
        // "falseVisableField" is a "###"-separated list of field keys to hide.
        IFormView formView=this.getView();
        FormShowParameter formShowParameter =formView.getFormShowParameter();
        Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
        Long onlinebidevalId = (Long) formShowParameter.getCustomParam("onlinebidevalId");
        String scoreMode = (String) formShowParameter.getCustomParam("scoreMode");
        String cacheOnlineBidEvalScoreCollStr = (String)formShowParameter.getCustomParam("cacheData");
        String evalType = (String) formShowParameter.getCustomParam("evaltype");
        String falseVisableField=(String) formShowParameter.getCustomParam("falseVisableField");
        //有缓存数据时从缓存插入分录，否则从数据库插入
        if (StringUtils.isNotEmpty(cacheOnlineBidEvalScoreCollStr)) {
            insertScoreDetailByCache(cacheOnlineBidEvalScoreCollStr,sectionId,scoreMode,evalType);
            if (falseVisableField!=null){
                // Splits the list and hides each key separately, so one unknown key only logs an
                // error. For example, "a###b" hides a, then b. The raw string is then kept in this
                // page's cache.
                String[] split = falseVisableField.split("###");
                //隐藏不可见字段
                for (String splitOne : split) {
                    try {
                        this.getView().setVisible(false, new String[]{splitOne});
                    } catch (Exception e2) {
                        LOG.error(e2.getMessage(), e2);
                    }
                }
                //缓存数据
                this.getPageCache().put("falseVisableField", falseVisableField);
            }
        } else {
            // The database path rebuilds the supplier totals with replayCalcTotalScore after
            // inserting rows. The cache path instead recalculates inside insertScoreDetailByCache
            // through calcTotalRows.
            insertScoreDetailByDataBase(onlinebidevalId,sectionId,scoreMode,evalType);

            replayCalcTotalScore();
        }

    }

    /**
     * 设置合计行颜色
     */
    private void setTotalRowColor() {
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");

        // All three keys must be present in the returned map, because each value is unboxed to
        // int. A value of 0 or less means that total row is absent, so row 0 can never be treated
        // as a total row.
        Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId,getAppId());
        int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore");
        int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore");
        int scoreIndex = totalRowIndexMap.get("totalscore");

        EntryGrid grid = (EntryGrid) this.getView().getControl("onlinebidevalscore");
        //设置合计行的背景颜色
        List<Integer> rowIndexList = new ArrayList<>();
        //1.技术部分合计
        if (technicalTotalScoreIndex > 0) {
            rowIndexList.add(technicalTotalScoreIndex);
        }
        //2.商务部分合计
        if (commercialTotalScoreIndex > 0) {
            rowIndexList.add(commercialTotalScoreIndex);
        }
        //3.合计
        if (scoreIndex > 0) {
            grid.setRowBackcolor("#FFFCF0", scoreIndex);
        }

        // Copies the list into an int[] for setRowBackcolor. When neither subtotal row exists, the
        // array is empty.
        int[] rowIndexes = new int[rowIndexList.size()];
        for (int i = 0; i < rowIndexList.size(); i++) {
            int index = rowIndexList.get(i);
            rowIndexes[i] = index;
        }

        grid.setRowBackcolor("#ffffdd", rowIndexes);
    }

    /**
     * 通过缓存插入分录单据数据
     *
     * @param cacheOnlineBidEvalScoreCollStr
     * @param sectionId
     * @param scoreMode
     */
    private void insertScoreDetailByCache(String cacheOnlineBidEvalScoreCollStr, Long sectionId, String scoreMode,String evalType) {

        // The JSON cache holds a list of rows, each a map from column key to value. A null result
        // inserts nothing and skips all locking and recalculation.
        @SuppressWarnings("unchecked")
        List<LinkedHashMap<String, Object>> onlineBidEvalScoreList =  (List<LinkedHashMap<String, Object>>)SerializationUtils
            .fromJsonString(cacheOnlineBidEvalScoreCollStr, Object.class);

        if (null != onlineBidEvalScoreList) {
            IDataModel dataModel = this.getModel();

            IFormView formView = this.getView();
            FormShowParameter formShowParameter = formView.getFormShowParameter();

            Long onlinebidevalId = (Long)formShowParameter.getCustomParam("onlinebidevalId");

            // 流标单中动态的key
            List<String> columnKeys =
                onlineBidEvalScoreUtil.getOnlineBidEvalScoreColumnKeysIncludeOld(onlinebidevalId, sectionId, scoreMode,getAppId());

            for (int i = 0; i < onlineBidEvalScoreList.size(); i++) {
                LinkedHashMap<String, Object> rowData = onlineBidEvalScoreList.get(i);

                int newEntryRow = dataModel.createNewEntryRow("onlinebidevalscore");

                for (int j = 0; j < columnKeys.size(); j++) {
                    String key = columnKeys.get(j);
                    try {
                    	    dataModel.setValue(key, rowData.get(key), newEntryRow);
                    } catch (Exception e2) {
                        LOG.error(e2.getMessage(), e2);
                    }
                }
            }

            // autoCalScore returns the names of detail items whose scores are computed, not
            // entered by hand. calcTotalRows and the lock step below both match rows against these
            // names.
            OnlineBidEvalAutoScoreUtil onlineBidEvalAutoScoreUtil = newOnlineBidEvalAutoScoreUtil();
            // 获取不需要人工评分，需要计算出来的明细项
            List<String> autoScoreItemList = onlineBidEvalAutoScoreUtil.autoCalScore();

            // In the cache path the total rows are already part of the cached data, so this only
            // finds them and locks every column key on them.
            Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId,getAppId());
            int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore");
            int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore");
            int scoreIndex = totalRowIndexMap.get("totalscore");
            //锁定合计行
            if(technicalTotalScoreIndex > 0){
                //锁定技术合计行，除开展开状态动态的供应商得分，其他的行都锁定
                lockTotalRowColumn(technicalTotalScoreIndex, columnKeys);
            }
            if(commercialTotalScoreIndex > 0){
                //锁定商务合计行，除开展开状态动态的供应商得分，其他的行都锁定
                lockTotalRowColumn(commercialTotalScoreIndex, columnKeys);
            }
            if (scoreIndex > 0){
                //锁定总合计行，除开展开状态动态的供应商得分，其他的行都锁定
                lockTotalRowColumn(scoreIndex, columnKeys);
            }

            // Hidden fields for this section come from the parent view's page cache, keyed by the
            // prefix plus the section id. For example, sectionId 42 reads "falseVisableField42".
            // This path needs a parent view.
            String falseVisableField = getView().getParentView().getPageCache().get("falseVisableField"+sectionId);
            if (falseVisableField!=null&&!falseVisableField.isEmpty()){
                String[] split = falseVisableField.split("###");
                this.getView().setVisible(false, split);
            }

            // 计算所有合计行
            calcTotalRows(dataModel, autoScoreItemList);

            //锁定自动计算出来的行的所有供应商的分数字段
            onlineBidEvalAutoScoreUtil.lockAutoCalScoreRowColumn(autoScoreItemList, columnKeys);
        }
    }

    /**
     * 通过数据库插入分录单据数据
     */
    private void insertScoreDetailByDataBase(Long onlinebidevalId, Long sectionId, String scoreMode,String evalType) {

        IDataModel dataModel = this.getModel();
        // 流标单中动态的key
        Map<Long, LinkedHashMap<String, Object>> rowMap = onlineBidEvalScoreUtil
            .getScoreDetailByDataBase(onlinebidevalId,  sectionId,  scoreMode,evalType,getAppId());
        // Raw map that collects "scoremode" (standard or weight) plus one running sum per row type
        // value. It later supplies the score or weight shown on each subtotal row.
        Map scoreMap = new HashMap<>();

        // Groups field names by their visibility flag. There are at most two keys, true and false,
        // and each name is stored once.
        Map<Boolean, List<String>> visableListMap=new HashMap<>();
        for (Map.Entry<Long, LinkedHashMap<String, Object>> rowMapEntry : rowMap.entrySet()) {
            HashMap<String, Object> rowDataMap = rowMapEntry.getValue();
            final int newEntryRow = dataModel.createNewEntryRow("onlinebidevalscore");
            //遍历该条记录的数据
            for (Map.Entry<String, Object> rowDataEntry : rowDataMap.entrySet()) {
                String rowDataKey=rowDataEntry.getKey();
                Object rowData=rowDataEntry.getValue();
                //处理供应商隐藏字段
                if (rowData instanceof Boolean){
                    boolean visable=(boolean)rowData;
                    try {
                        String[] split = rowDataKey.split("_hide");
                        String fieldName=split[0];

                        List<String> list = visableListMap.get(visable);
                        if (list==null) {
                            List<String> newList=new ArrayList<>();
                            newList.add(fieldName);
                            visableListMap.put(visable,newList);
                        }  else {
                            if (!list.contains(fieldName)) {
                                list.add(fieldName);
                            }
                            visableListMap.put(visable,list);
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                } else {
                    dataModel.setValue(rowDataKey, rowData, newEntryRow);
                    //合计行数据初始化：根据明细项是否时技术部分项目和商务部分项目处理
                }
                // Runs when the current value equals the technical or commercial alias. The row's
                // "score", or its "weight" when there is no score, is then added to scoreMap under
                // the row's "type" value, and the mode is recorded. Example: two technical rows
                // scored 10 and 20 give 30 under that type. The row must hold a "type" entry.
                if (rowData != null && rowData.toString().equals(EvalItemType.TECHNICAL.getAlias())
                    || rowData != null && rowData.toString().equals(EvalItemType.COMMERCIAL.getAlias())) {
                    BigDecimal score = BigDecimal.ZERO;
                    if (rowDataMap.containsKey("score")) {
                        score = new BigDecimal(rowDataMap.get("score").toString());
                        scoreMap.put("scoremode", ScoreMode.STANDARD.getVal());
                    } else if (rowDataMap.containsKey("weight")) {
                        score = new BigDecimal(rowDataMap.get("weight").toString());
                        scoreMap.put("scoremode", ScoreMode.WEIGHT.getVal());
                    }
                    String type = rowDataMap.get("type").toString();
                    Object valueType = scoreMap.get(type);
                    if (valueType != null) {

                        scoreMap.put(type, score.add(new BigDecimal(valueType.toString())));
                    } else {
                        scoreMap.put(type, score);
                    }
                }
            }
        }

        OnlineBidEvalAutoScoreUtil onlineBidEvalAutoScoreUtil = newOnlineBidEvalAutoScoreUtil();
        // 获取不需要人工评分，需要计算出来的明细项
        List<String> autoScoreItemList = onlineBidEvalAutoScoreUtil.autoCalScore();

        // Total rows are only added when the database returned at least one detail row. The type
        // subtotals go in first and the overall total is appended last, so the total always ends
        // up as the final row.
        if (rowMap.size() > 0) {
            Map<String, LinkedHashMap<String, Object>> totalRowMap =
                onlineBidEvalScoreUtil.getSupplierTotalScoreByDataBase(onlinebidevalId, sectionId, getAppId());
                //流标单中动态的供应商key
            List<String> supplierColumnKeyList =
                    onlineBidEvalScoreUtil.getOnlineBidEvalSupplierColumnKeysIncludeOld(onlinebidevalId, sectionId,getAppId());
            // 插入两个类型统计数据到表格；参数分别为需要插入的节点id，总的数据map，供应商的字段列表（key即为columnKey），类型分数map
            insertSupplierTypeScoreByDataBase(sectionId, totalRowMap, supplierColumnKeyList, scoreMap);
            // 插入总合计数据到表格
            insertSupplierTotalScoreByDataBase(sectionId, totalRowMap, supplierColumnKeyList);
            // 计算所有合计数据
            calcTotalRows(dataModel, autoScoreItemList);
            //锁定自动计算出来的行的所有供应商的分数字段
            onlineBidEvalAutoScoreUtil.lockAutoCalScoreRowColumn(autoScoreItemList, supplierColumnKeyList);
        }
        //处理隐藏字段显示问题
        Boolean key=false;
        List<String> value=null;
        StringBuilder valueStrSb=new StringBuilder();
        for (Map.Entry<Boolean, List<String>> entry : visableListMap.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            if (value==null){
                continue;
            }
            //按可见标识设置字段显示或隐藏
            try {
                this.getView().setVisible(key, value.toArray(new String[value.size()]));
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            if (!key){
                for (int i = 0; i < value.size(); i++) {
                    if (i==value.size()-1){
                        valueStrSb.append(value.get(i));
                    } else {
                        String valueStr=value.get(i)+"###";
                        valueStrSb.append(valueStr);
                    }
                }
                this.getPageCache().put("falseVisableField",valueStrSb.toString());
            }
        }
    }

    /**
     * Does nothing when there are no auto-scored items. Otherwise it skips rows whose "type"
     * matches one of the three localized total labels. Every remaining row whose "item" is an
     * auto-scored item triggers calcTotalRow, which re-sums all suppliers into the total rows.
     */
    protected void calcTotalRows(IDataModel dataModel, List<String> autoScoreItemList) {
    	    if(autoScoreItemList == null || autoScoreItemList.size() == 0) {
    	    	    return;
    	    }
    	    
        List<String> totalRowTypeList = new ArrayList<>(); //合计行类型
        totalRowTypeList.add(ResManager.loadKDString("技术部分合计", "OnlineBidEvalScoreEdit_0", "scm-bid-formplugin", new Object[0]));
        totalRowTypeList.add(ResManager.loadKDString("商务部分合计", "OnlineBidEvalScoreEdit_1", "scm-bid-formplugin", new Object[0]));
        totalRowTypeList.add(ResManager.loadKDString("合计", "OnlineBidEvalScoreEdit_2", "scm-bid-formplugin", new Object[0]));

        DynamicObjectCollection onlinebidevalscoreEntries = dataModel.getEntryEntity("onlinebidevalscore");
        if (onlinebidevalscoreEntries != null && onlinebidevalscoreEntries.size() != 0) {
            EntryType entryEntityType = (EntryType) onlinebidevalscoreEntries.get(0).getDynamicObjectType();
            entryEntityType.getFields();
            for (int i = 0; i < onlinebidevalscoreEntries.size(); i++) {
                DynamicObject onlinebidevalscore = onlinebidevalscoreEntries.get(i);
                String type = onlinebidevalscore.getString("type");
                //跳过合计行
                if (totalRowTypeList.contains(type)) {
                    continue;
                }

                String item = onlinebidevalscore.getString("item");

                // 2.通过明细项name获取明细项是否是自动计算明细项，是则进行分数计算
                if (autoScoreItemList.contains(item)) {
                    calcTotalRow(i, onlinebidevalscoreEntries);
                }
            }
        }
    }

    /**
     * Decides which subtotal comes first from the type of the section's first score detail. If
     * there are no details, or the type is neither technical nor commercial, technical comes
     * first. The first subtotal is inserted at the index equal to its category's item count, which
     * places it right after that block of detail rows. The second subtotal is appended after all
     * rows.
     */
    private void insertSupplierTypeScoreByDataBase(Long sectionId,
                                                   Map<String, LinkedHashMap<String, Object>> totalRowMap, List<String> supplierColumnKeyList, Map scoreMap) {
        IDataModel dataModel = this.getModel();
        int newEntryRow;

        // 技术部分项统计数量
        int technicalItemCount = onlineBidEvalService.getTypeItemCount(sectionId, EvalItemType.TECHNICAL.getVal());

        boolean isTechFirst = true; //技术部分展示先与商务部分
        String scoreDetailSelectFields = "id,entryseq,score,type,evalItem.id,supplier.id,supplier.number";
        DynamicObjectCollection onlineScoreDetailColl = onlineBidEvalService.listOnlineScoreDetailBySections(sectionId, scoreDetailSelectFields,getAppId());
        if(onlineScoreDetailColl != null && onlineScoreDetailColl.size() > 0){
            DynamicObject onlineScoreDetail = onlineScoreDetailColl.get(0);
            String type = onlineScoreDetail.getString("type");
            if(EvalItemType.TECHNICAL.getVal().equals(type)){
                isTechFirst = true;
            } else if(EvalItemType.COMMERCIAL.getVal().equals(type)){
                isTechFirst = false;
            }
        }

        if(isTechFirst){
            if (technicalItemCount > 0) {
                // 1.技术部分项合计数量（有多个）插入分录
                newEntryRow = dataModel.insertEntryRow("onlinebidevalscore", technicalItemCount);
                // 1.1技术部分合计相关数据设置
                dataModel.setValue("type", ResManager.loadKDString("技术部分合计",
                        "OnlineBidEvalScoreEdit_0", "scm-bid-formplugin", new Object[0]), newEntryRow);
                // scoreMap must already hold "scoremode" by this point. In standard mode the
                // category sum is shown in the "score" column; otherwise it is shown in "weight".
                if (scoreMap != null) {
                    if (scoreMap.get("scoremode").equals(ScoreMode.STANDARD.getVal())) {
                        dataModel.setValue("score", scoreMap.get(EvalItemType.TECHNICAL.getAlias()), newEntryRow);
                    } else {
                        dataModel.setValue("weight", scoreMap.get(EvalItemType.TECHNICAL.getAlias()), newEntryRow);
                    }

                }
                //插入供应商技术部分合计分数数据
                LinkedHashMap<String, Object> technicalScoreRow = totalRowMap.get("technicalscore");
                // 遍历该条记录的数据，包含所有供应商字段
                for (Map.Entry<String, Object> rowDataIterator : technicalScoreRow.entrySet()) {
                    String rowDataKey = rowDataIterator.getKey();
                    Object rowData = rowDataIterator.getValue();
                    try {
                        dataModel.setValue(rowDataKey, rowData, newEntryRow);
                    } catch (Exception e2) {
                        LOG.error(e2.getMessage(), e2);
                    }
                }
                lockTotalRowColumn(newEntryRow, supplierColumnKeyList);
            }

            // 商务部分项统计数量
            int commercialItemCount = onlineBidEvalService.getTypeItemCount(sectionId, EvalItemType.COMMERCIAL.getVal());
            if (commercialItemCount > 0) {
                // 2.商务部分项合计数量（有多个）插入分录
                newEntryRow = dataModel.createNewEntryRow("onlinebidevalscore");

                // 1.2商务部分合计相关数据设置
                dataModel.setValue("type", ResManager.loadKDString("商务部分合计", "OnlineBidEvalScoreEdit_1",
                        "scm-bid-formplugin", new Object[0]), newEntryRow);
                if (scoreMap != null) {
                    if (scoreMap.get("scoremode").equals(ScoreMode.STANDARD.getVal())) {
                        dataModel.setValue("score", scoreMap.get(EvalItemType.COMMERCIAL.getAlias()), newEntryRow);
                    } else {
                        dataModel.setValue("weight", scoreMap.get(EvalItemType.COMMERCIAL.getAlias()), newEntryRow);
                    }
                }

                //插入供应商商务部分合计分数数据
                LinkedHashMap<String, Object> commercialScoreRow = totalRowMap.get("commercialscore");
                // 遍历该条记录的数据
                for (Map.Entry<String, Object> commercialScoreEntry : commercialScoreRow.entrySet()) {
                    String rowDataKey = commercialScoreEntry.getKey();
                    Object rowData = commercialScoreEntry.getValue();
                    try {
                        dataModel.setValue(rowDataKey, rowData, newEntryRow);
                    } catch (Exception e2) {
                        LOG.error(e2.getMessage(), e2);
                    }
                }
                lockTotalRowColumn(newEntryRow, supplierColumnKeyList);
            }
        } else{
            // 商务部分项统计数量
            int commercialItemCount = onlineBidEvalService.getTypeItemCount(sectionId, EvalItemType.COMMERCIAL.getVal());
            if (commercialItemCount > 0) {
                // 2.商务部分项合计数量（有多个）插入分录
                newEntryRow = dataModel.insertEntryRow("onlinebidevalscore", commercialItemCount);

                // 1.2商务部分合计相关数据设置
                dataModel.setValue("type", ResManager.loadKDString("商务部分合计", "OnlineBidEvalScoreEdit_1",
                        "scm-bid-formplugin", new Object[0]), newEntryRow);
                if (scoreMap != null) {
                    if (scoreMap.get("scoremode").equals(ScoreMode.STANDARD.getVal())) {
                        dataModel.setValue("score", scoreMap.get(EvalItemType.COMMERCIAL.getAlias()), newEntryRow);
                    } else {
                        dataModel.setValue("weight", scoreMap.get(EvalItemType.COMMERCIAL.getAlias()), newEntryRow);
                    }
                }
                //插入供应商商务部分合计分数数据
                LinkedHashMap<String, Object> commercialScoreRow = totalRowMap.get("commercialscore");
                // 遍历该条记录的数据
                for (Map.Entry<String, Object> commercialScoreEntry : commercialScoreRow.entrySet()) {
                    String rowDataKey = commercialScoreEntry.getKey();
                    Object rowData = commercialScoreEntry.getValue();
                    try {
                        dataModel.setValue(rowDataKey, rowData, newEntryRow);
                    } catch (Exception e2) {
                        LOG.error(e2.getMessage(), e2);
                    }
                }
                lockTotalRowColumn(newEntryRow, supplierColumnKeyList);
            }

            if (technicalItemCount > 0) {
                // 1.技术部分项合计数量（有多个）插入分录
                newEntryRow = dataModel.createNewEntryRow("onlinebidevalscore");

                // 1.1技术部分合计相关数据设置
                dataModel.setValue("type", ResManager.loadKDString("技术部分合计",
                        "OnlineBidEvalScoreEdit_0", "scm-bid-formplugin", new Object[0]), newEntryRow);
                if (scoreMap != null) {
                    if (scoreMap.get("scoremode").equals(ScoreMode.STANDARD.getVal())) {
                        dataModel.setValue("score", scoreMap.get(EvalItemType.TECHNICAL.getAlias()), newEntryRow);
                    } else {
                        dataModel.setValue("weight", scoreMap.get(EvalItemType.TECHNICAL.getAlias()), newEntryRow);
                    }
                }
                //插入供应商技术部分合计分数数据
                LinkedHashMap<String, Object> technicalScoreRow = totalRowMap.get("technicalscore");
                // 遍历该条记录的数据
                for (Map.Entry<String, Object> entry : technicalScoreRow.entrySet()) {
                    String rowDataKey = entry.getKey();
                    Object rowData = entry.getValue();
                    try {
                        dataModel.setValue(rowDataKey, rowData, newEntryRow);
                    } catch (Exception e2) {
                        LOG.error(e2.getMessage(), e2);
                    }
                }
                lockTotalRowColumn(newEntryRow, supplierColumnKeyList);
            }
        }
    }

    /**
     * Appends the single overall total row, labelled with the localized "total" text. It fills the
     * row from the "totalscore" supplier map and then locks its supplier columns.
     */
    private void insertSupplierTotalScoreByDataBase(Long sectionId,
                                                    Map<String, LinkedHashMap<String, Object>> totalRowMap, List<String> supplierColumnKeyList) {
        IDataModel dataModel = this.getModel();
        int newEntryRow;// 3.合计数量（只有一个）插入分录

        newEntryRow = dataModel.createNewEntryRow("onlinebidevalscore");
        // 1.3设置合计相关数据
        dataModel.setValue("type", ResManager.loadKDString("合计", "OnlineBidEvalScoreEdit_2", "scm-bid-formplugin", new Object[0]), newEntryRow);

        LinkedHashMap<String, Object> scoreRow = totalRowMap.get("totalscore");
        // 遍历该条记录的数据
        for (Map.Entry<String, Object> rowDataIterator : scoreRow.entrySet()) {
            String rowDataKey = rowDataIterator.getKey();
            Object rowData = rowDataIterator.getValue();
            try {
                dataModel.setValue(rowDataKey, rowData, newEntryRow);
            } catch (Exception e2) {
                LOG.error(e2.getMessage(), e2);
            }
        }
        lockTotalRowColumn(newEntryRow, supplierColumnKeyList);
    }

    /**
     * Disables each listed column only in the given row. Each key has its own try block, so a key
     * the view does not have does not stop the keys after it.
     */
    private void lockTotalRowColumn(int totalRowIndex, List<String> lockKeyList) {
        for (String lockKey : lockKeyList) {
        		try {
        			this.getView().setEnable(false, totalRowIndex, new String[]{lockKey});
        		} catch(Exception e) {
        			LOG.error(e.getMessage(), e);
        		}
        }
    }

    /**
     * 值修改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined, and only for suppscore_ columns. An
        // invalid score is put back to its old value before any totals are recalculated.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        ChangeData data = changeData[0];
        int rowIndex = data.getRowIndex();
        String propName = e.getProperty().getName();

        if (propName.startsWith("suppscore_")) {

            boolean flag = validateScore(rowIndex, data);
            if(!flag){
                this.getModel().setValue(propertyName, data.getOldValue(), rowIndex);
                return;
            }

            DynamicObjectCollection onlineBidEvalScoreColl = this.getModel().getEntryEntity("onlinebidevalscore");
            calcTotalRow(rowIndex, onlineBidEvalScoreColl); // 计算合计行数据
        }
    }

    /**
     * 重新设置合计行
     */
    public void replayCalcTotalScore() {
        // Re-sums every supplier from the current rows. Each supplier entry carries its technical
        // and commercial sums and its column key, and each present total row is written for that
        // column.
        DynamicObjectCollection onlineBidEvalScoreColl = this.getModel().getEntryEntity("onlinebidevalscore");
        IDataModel dataModel = this.getModel();

        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
        Long onlinebidevalId = (Long) formShowParameter.getCustomParam("onlinebidevalId");
        String scoreMode = (String) formShowParameter.getCustomParam("scoreMode");

        Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId,getAppId());
        int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore");
        int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore");
        int scoreIndex = totalRowIndexMap.get("totalscore");

        Map<Long, HashMap<String, Object>> supplierMap = onlineBidEvalScoreUtil.sumSupplierSorce(onlinebidevalId, sectionId, scoreMode, onlineBidEvalScoreColl,getAppId());

        if (supplierMap != null) {
            for (Map.Entry<Long, HashMap<String, Object>> iteratorData : supplierMap.entrySet()) {
                HashMap<String, Object> supplier = iteratorData.getValue();
                BigDecimal sumTechnicalSorce = (BigDecimal) supplier.get("sumTechnicalSorce");
                BigDecimal sumCommercialSorce = (BigDecimal) supplier.get("sumCommercialSorce");
                String columnKey = (String) supplier.get("columnKey");

                if (technicalTotalScoreIndex > 0) {
                    // Rounded to 2 places with HALF_UP. Example: technical 45.125 becomes 45.13
                    // and commercial 30.004 becomes 30.00. The total adds the already-rounded sums
                    // when those rows exist, giving 75.13.
                    sumTechnicalSorce = sumTechnicalSorce.setScale(2, BigDecimal.ROUND_HALF_UP);
                    dataModel.setValue(columnKey, sumTechnicalSorce, technicalTotalScoreIndex);
                }

                if (commercialTotalScoreIndex > 0) {
                    sumCommercialSorce = sumCommercialSorce.setScale(2, BigDecimal.ROUND_HALF_UP);
                    dataModel.setValue(columnKey, sumCommercialSorce, commercialTotalScoreIndex);
                }

                if (scoreIndex > 0) {
                    // 合计 = 技术部分项合计 + 商务部分项合计
                    BigDecimal totalSorce = sumTechnicalSorce.add(sumCommercialSorce);
                    totalSorce = totalSorce.setScale(2, BigDecimal.ROUND_HALF_UP);
                    dataModel.setValue(columnKey, totalSorce, scoreIndex);
                }
            }
        }
    }

    /**
     * 校验供应商得分
     *      1.被展开的供应商字段，不做校验
     *      2.合计行不做校验
     *      3.非合计行，根据分值范围进行校验
     * @param rowIndex
     * @param data
     * @return
     */
    private boolean validateScore(int rowIndex, ChangeData data) {
        // Rows at any of the three total indexes are always accepted. Note that the overall total
        // check compares rowIndex directly, without the > 0 test.
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
        String scoreMode = (String)formShowParameter.getCustomParam("scoreMode");

        Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId,getAppId());
        int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore");
        int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore");
        int scoreIndex = totalRowIndexMap.get("totalscore");

        //1.合计行不做校验
        if ((technicalTotalScoreIndex > 0 && rowIndex == technicalTotalScoreIndex)
                || (commercialTotalScoreIndex > 0 && rowIndex == commercialTotalScoreIndex)
                || rowIndex == scoreIndex) {
            return true;
        }

        //2.非合计行，根据分值范围进行校验
        boolean retFlag = true;
        // Only standard scoring is range-checked, against the row's own "score" as the maximum;
        // any other mode is accepted. Example: with a maximum of 10, a new value of 12 is rejected
        // and 10 is accepted. If the old value already exceeds the maximum, any change is
        // accepted.
        if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
            DynamicObject onlineBidEvalScoreRow = this.getModel().getEntryRowEntity("onlinebidevalscore", rowIndex);
            BigDecimal score = onlineBidEvalScoreRow.getBigDecimal("score");
            BigDecimal newScore = (BigDecimal)data.getNewValue();
            BigDecimal oldScore = (BigDecimal)data.getOldValue();
            //2.1.被展开的供应商字段，不做校验
            if(oldScore.compareTo(score) > 0){
                return true;
            }
            if (newScore.compareTo(score) > 0) {
                return false;
            }
        }
        return retFlag;
    }

    /**
     * Same summing and 2-place rounding as replayCalcTotalScore, but it returns at once when the
     * edited row is itself a total row. It sums over the collection passed in, not the one read
     * from the model.
     */
    private void calcTotalRow(int rowIndex, DynamicObjectCollection onlineBidEvalScoreColl) {
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Long sectionId = (Long) formShowParameter.getCustomParam("sectionId");
        Long onlinebidevalId = (Long) formShowParameter.getCustomParam("onlinebidevalId");
        String scoreMode = (String) formShowParameter.getCustomParam("scoreMode");

        Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId,getAppId());
        int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore");
        int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore");
        int scoreIndex = totalRowIndexMap.get("totalscore");
        //rowIndex为合计行，直接return
        if ((technicalTotalScoreIndex > 0 && rowIndex == technicalTotalScoreIndex)
                || (commercialTotalScoreIndex > 0 && rowIndex == commercialTotalScoreIndex)
                || rowIndex == scoreIndex) {
            return;
        }

        Map<Long, HashMap<String, Object>> supplierMap = onlineBidEvalScoreUtil.sumSupplierSorce(onlinebidevalId, sectionId, scoreMode, onlineBidEvalScoreColl,getAppId());
        if (supplierMap != null) {
            for (Map.Entry<Long, HashMap<String, Object>> iteratorData : supplierMap.entrySet()) {
                HashMap<String, Object> supplier = iteratorData.getValue();
                BigDecimal sumTechnicalSorce = (BigDecimal) supplier.get("sumTechnicalSorce");
                BigDecimal sumCommercialSorce = (BigDecimal) supplier.get("sumCommercialSorce");
                String columnKey = (String) supplier.get("columnKey");

                if (technicalTotalScoreIndex > 0) {
                    sumTechnicalSorce = sumTechnicalSorce.setScale(2, BigDecimal.ROUND_HALF_UP);
                    dataModel.setValue(columnKey, sumTechnicalSorce, technicalTotalScoreIndex);
                }

                if (commercialTotalScoreIndex > 0) {
                    sumCommercialSorce = sumCommercialSorce.setScale(2, BigDecimal.ROUND_HALF_UP);
                    dataModel.setValue(columnKey, sumCommercialSorce, commercialTotalScoreIndex);
                }

                if (scoreIndex > 0) {
                    // 合计 = 技术部分项合计 + 商务部分项合计
                    BigDecimal totalSorce = sumTechnicalSorce.add(sumCommercialSorce);
                    totalSorce = totalSorce.setScale(2, BigDecimal.ROUND_HALF_UP);
                    dataModel.setValue(columnKey, totalSorce, scoreIndex);
                }
            }
        }
    }

    /**
     * Takes the third segment of the runtime class's package name. For kd.scm.bid.formplugin.bill
     * this gives "bid", and a subclass in another package gets its own segment.
     */
    private String getAppId() {
        String appName = (this.getClass().getPackage().getName()).split("\\.")[2];
        return appName;
    }
}
