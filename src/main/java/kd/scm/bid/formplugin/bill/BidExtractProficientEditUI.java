/*
 * Runs a random expert draw for a bid project and hands the result back to the form that opened
 * this one. When data is bound, the form can be pre-filled from an earlier draw record whose id
 * arrives as a custom parameter. After a successful confirm operation, it loops over the
 * extraction condition rows. For each row it builds query filters through the service, excludes
 * experts already drawn, and picks the requested number of experts either organization by
 * organization or from all borrowing organizations at once. If every condition is met, it assigns
 * a new id, returns the results to the parent, saves and closes; otherwise it shows the shortfall
 * messages.
 */
package kd.scm.bid.formplugin.bill;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidProficientExtractService;
import kd.scm.bid.business.bill.serviceImpl.BidProficientExtractServiceImpl;

/**
 * 招标单-招标业务信息-抽取专家信息 开发界面
 */
public class BidExtractProficientEditUI extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Turns one extraction condition row into the query filters used to select matching experts.
     */
    protected IBidProficientExtractService service = new BidProficientExtractServiceImpl();

    /**
     * 获取动态对象子实体类型
     *
     * @param parentBillId
     * @param entryId
     * @return
     */
    private DynamicObjectType getEntryType(String parentBillId, String entryId) {
        // Builds a throwaway, empty parent object only to read the row type of the named entry, so
        // that new rows can be created with the entry's own schema.
        DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        DynamicObject parent = new DynamicObject(parentDT);
        DynamicObjectCollection entryCol = parent.getDynamicObjectCollection(entryId);
        DynamicObjectType entryDT = entryCol.getDynamicObjectType();
        return entryDT;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String oldExtractId = (String) formShowParameter.getCustomParam("oldExtractId");
        //获取关联的子实体，并动态设置单据
        DynamicObjectType orgEntryDT = getEntryType(this.getView().getEntityId(), "orgentry");
        DynamicObjectType conditionEntryDT = getEntryType(this.getView().getEntityId(), "extractcondition");
        Long bidproject = (Long) formShowParameter.getCustomParam("bidproject");
        this.getModel().setValue("bidproject", bidproject);
        // With a blank oldExtractId only the bid project is set, and the entries keep whatever
        // binding produced.
        if (StringUtils.isNotBlank(oldExtractId)) {
            //设置前一次抽取的借入组织分录与抽取条件分录信息
            DynamicObject oldExtract = BusinessDataServiceHelper.loadSingle(oldExtractId, this.getView().getEntityId());
            //设置借入组织相关信息
            //设置是否组织优先
            getModel().setValue("orgpriority", oldExtract.get("orgpriority"));
            DynamicObjectCollection oldOrgEntry = oldExtract.getDynamicObjectCollection("orgentry");
            for (int i = 0; i < oldOrgEntry.size(); i++) {
                //创建分录
                DynamicObject orgEntry = new DynamicObject(orgEntryDT);
                // Each row gets this bill as its parent before it is appended. setValue with index
                // i then relies on the copied rows occupying indexes 0 onward.
                orgEntry.setParent(getModel().getDataEntity());
                getModel().createNewEntryRow("orgentry", orgEntry);
                // Only the organization id is copied; the base data field loads the rest from it.
                this.getModel().setValue("org", oldOrgEntry.get(i).get("org.id"), i);
            }
            //设置抽取条件信息
            DynamicObjectCollection oldConditonEntry = oldExtract.getDynamicObjectCollection("extractcondition");
            for (int i = 0; i < oldConditonEntry.size(); i++) {
                //创建分录
                DynamicObject condition = new DynamicObject(conditionEntryDT);
                condition.setParent(getModel().getDataEntity());
                getModel().createNewEntryRow("extractcondition", condition);
                DynamicObject oldCondition = oldConditonEntry.get(i);
                //设置数据
                this.getModel().setValue("proficientsource", oldCondition.get("proficientsource"), i);
                this.getModel().setValue("proficienttype", oldCondition.get("proficienttype"), i);
                this.getModel().setValue("majortype", oldCondition.get("majortype"), i);
                this.getModel().setValue("proficientlevel", oldCondition.get("proficientlevel"), i);
                this.getModel().setValue("proficientcount", oldCondition.get("proficientcount"), i);
            }
        }
    }

    /**
     * The app id prefixes the entity names queried below, as in appId + "_proficient_f7", and the
     * entitytypeid filter value.
     */
    private String getAppId() {
        return this.getModel().getDataEntityType().getAppId();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() == null) {
            return;
        }
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        //点击确认操作，进行抽取
        if ("confirm".equals(operate.getOperateKey())) {
            String message = "";
            //借入组织分录
            DynamicObjectCollection orgCol = getModel().getEntryEntity("orgentry");
            //借入组织分录的分录数据集合
            DynamicObjectCollection realOrgCol = new DynamicObjectCollection();
            // The entry order of this list is the order in which organizations are tried when
            // organization priority is on.
            List<Object> orgIdList = new ArrayList<>(10);
            for (int i = 0; i < orgCol.size(); i++) {

                orgIdList.add(orgCol.get(i).getDynamicObject("org").getPkValue());
                realOrgCol.add(orgCol.get(i).getDynamicObject("org"));
            }
            //判断是否是组织优先
            boolean orgPriority = (boolean) getModel().getValue("orgpriority");
            //用以保存三个值：抽取到的专家信息集合（按照条件分类）、专家对应的抽取条件、本单据ID
            Object[] resultObject = new Object[3];
            //抽取到的专家信息集合，key为第i个抽取条件，value为该抽取条件适合的专家信息数组
            Map<String, DynamicObject[]> resultMap = new HashMap<>();
            //抽取到的专家对应的条件名称，key为第i个抽取条件，value为该抽取条件名称
            Map<String, String[]> conditionMap = new HashMap<>();
            //抽取条件分录数据
            DynamicObjectCollection extractConditionCol = getView().getModel().getEntryEntity("extractcondition");

            // existedProficient holds expert ids from earlier draws as strings. They are parsed
            // with Long.parseLong below, so each must be numeric.
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            //获取前一次抽取的所有专家对象，所有被抽取到的专家在实体中都不是唯一的，因此，当后面存在另一个抽取条件时，可能之前抽取到的专家还会继续被抽取到，为了避免这一现象的发生
            //作此处理，把之前抽到的专家统统排除在外面
            List<String> existedProficientList = (List<String>) formShowParameter.getCustomParam("existedProficient");
            //每个条件都有一列专家，因此需要用数组来保存每个条件
            //用来限制之前抽取的专家不再被抽取到，由于后面有多个抽取条件，会将每轮抽取到的专家信息暂时保存到该集合里
            Set<String> selectedSet = new HashSet<>(existedProficientList);
            // selectedSet grows after each condition, so a later condition cannot draw an expert
            // already taken by an earlier one in the same run.
            for (int i = 0; i < extractConditionCol.size(); i++) {
                //该条件下专家ID的集合，保存每轮抽取到的专家信息，以便后面的条件抽取时候暂时去除
                Set<String> idSet = new HashSet<>();
                //该条件
                DynamicObject extractCondition = extractConditionCol.get(i);
                //依据该条件查询专家
                List<QFilter> filters = service.listQFilterByExtractCondition(extractCondition);
                // Limits the query to expert records of this application's entity type.
                filters.add(new QFilter("entitytypeid", "=", getAppId() + "_" + "proficient"));
                //是否是组织优先
                if (orgPriority) {
                    // Organization priority: organizations are queried one at a time in entry
                    // order until enough candidates are found.
                    int proficientCount = extractCondition.getInt("proficientcount");
                    //保存第i个抽取条件的结果数据
                    List<DynamicObject> resultProficientList = new ArrayList<>();
                    //过滤掉selectedSet里面的专家
                    //ID转为Long型再过滤
                    Set<Long> selectedSetLong = selectedSet.stream().map(v -> Long.parseLong(v)).collect(Collectors.toSet());
                    // The exclusion filter is added once per condition, before the organization
                    // loop, so it stays in place for every organization query.
                    filters.add(new QFilter("id", "not in", selectedSetLong));
                    DynamicObject[] dataArr = new DynamicObject[proficientCount];
                    // numFlag counts experts taken outright from organizations that could not fill
                    // the remaining need on their own; they fill dataArr from index 0.
                    int numFlag = 0;
                    String[] conditionArr = new String[proficientCount];
                    for (int j = 0; j < orgIdList.size(); j++) {
                        //临时加入当前组织的过滤条件，查询后移除
                        filters.add(new QFilter("org", "=", orgIdList.get(j)));
                        QFilter[] filterArr = new QFilter[filters.size()];
                        DynamicObject[] proficientArr = BusinessDataServiceHelper.load(getAppId() + "_proficient_f7", "id,name,sex,telephone,type,proficienttype,proficientlevel,majortypenames", filters.toArray(filterArr));
                        // Removing the last element works only because the organization filter was
                        // the last one added, so the next organization starts from the condition's
                        // filters alone.
                        filters.remove(filters.size() - 1);
                        //如果过滤不到足够的专家数，先放进数组中取值
                        if (proficientArr.length < (proficientCount - numFlag)) {
                            //先放进数组中取值
                            for (int k = 0; k < proficientArr.length; k++) {
                                //把查询到的专家依次放进结果数组
                                dataArr[numFlag] = proficientArr[k];
                                numFlag++;
                                //不排除如果两个以上组织查询到同一个专家，可能最后查询的结果仍小于proficientCount，但这是合理的，因为查询到的一共只有这么多专家
                            }
                        } else {
                            for (int k = 0; k < proficientArr.length; k++) {
                                resultProficientList.add(proficientArr[k]);
                            }
                            //专家数已足够，不再查询后面的组织
                            if (numFlag + resultProficientList.size() >= proficientCount) {
                                // Organizations after the one that completed the count are never
                                // queried.
                                break;
                            }
                        }
                    }
                    // A shortfall records a numbered message for this condition. dataArr is still
                    // stored under its key, with only the deterministic picks filled in.
                    if (proficientCount > (numFlag + resultProficientList.size())) {
                        message += String.format(ResManager.loadKDString("条件%s筛选的数据少于所填写的专家数量，请修改！", "BidExtractProficientEditUI_14", "scm-bid-formplugin", new Object[]{}), (i + 1)) + "\r\n";
                    } else {
                        // Deterministic picks are added to selectedSet to block them for later
                        // conditions, and each gets this condition's description.
                        for (int k = 0; k < numFlag; k++) {
                            selectedSet.add(dataArr[k].getPkValue() + "");
                            conditionArr[k] = getConditionString(extractCondition);
                        }
                        // Draws the remaining number of distinct random indexes into the pooled
                        // list and places those experts after the numFlag entries.
                        List<Integer> randomNumList = randomSet(resultProficientList.size(), (proficientCount - numFlag));
                        for (int k = 0; k < (proficientCount - numFlag); k++) {
                            //编号不重复，将抽取到的专家编号添加进selected集合里
                            idSet.add(resultProficientList.get(randomNumList.get(k)).getPkValue() + "");
                            selectedSet.add(resultProficientList.get(randomNumList.get(k)).getPkValue() + "");
                            dataArr[(numFlag + k)] = resultProficientList.get(randomNumList.get(k));
                            conditionArr[(numFlag + k)] = getConditionString(extractCondition);
                        }
                    }
                    // The localized key "条件" plus the 1-based condition number ties resultMap and
                    // conditionMap entries to the same condition.
                    String key = String.format(ResManager.loadKDString("条件%s", "BidExtractProficientEditUI_15", "scm-bid-formplugin", new Object[]{}), (i + 1));
                    resultMap.put(key, dataArr);
                    conditionMap.put(key, conditionArr);
                } else {
                    //将借入组织分录的所有组织也加入到过滤条件里
                    filters.add(new QFilter("org", "in", orgIdList));
                    //过滤掉selectedSet里面的专家
                    Set<Long> selectedSetLong = selectedSet.stream().map(v -> Long.parseLong(v)).collect(Collectors.toSet());
                    filters.add(new QFilter("id", "not in", selectedSetLong));
                    int proficientCount = extractCondition.getInt("proficientcount");
                    DynamicObject[] dataArr = new DynamicObject[proficientCount];
                    String[] conditionArr = new String[proficientCount];
                    QFilter[] filterArr = new QFilter[filters.size()];
                    DynamicObject[] proficientArr = BusinessDataServiceHelper.load(getAppId() + "_proficient_f7", "id,name,sex,telephone,type,proficienttype,proficientlevel,majortypenames", filters.toArray(filterArr));
                    //满足条件的专家数小于填写的专家数量时
                    if (proficientCount > proficientArr.length) {
                        String editUI14 = String.format(ResManager.loadKDString("条件%s筛选的数据少于所填写的专家数量，请修改！", "BidExtractProficientEditUI_14", "scm-bid-formplugin", new Object[]{}), (i + 1));
                        message += editUI14 + "\r\n";
                    } else {
                        // Picks proficientCount distinct random positions in the query result.
                        // Each drawn expert fills dataArr and conditionArr at the same index.
                        List<Integer> randomNumList = randomSet(proficientArr.length, proficientCount);
                        if (randomNumList != null && !CollectionUtils.isEmpty(randomNumList)) {
                            for (int j = 0; j < proficientCount; j++) {
                                //编号不重复，将抽取到的专家编号添加进selected集合里
                                idSet.add(proficientArr[randomNumList.get(j)].getPkValue() + "");
                                selectedSet.add(proficientArr[randomNumList.get(j)].getPkValue() + "");
                                dataArr[j] = proficientArr[randomNumList.get(j)];
                                conditionArr[j] = getConditionString(extractCondition);
                            }
                        }
                    }
                    String key = String.format(ResManager.loadKDString("条件%s", "BidExtractProficientEditUI_15", "scm-bid-formplugin", new Object[]{}), (i + 1));
                    resultMap.put(key, dataArr);
                    conditionMap.put(key, conditionArr);
                }

            }
            // An empty message means every condition got its full count.
            if (message == null || message.equals("")) {
                List<String> proficientNameList = new ArrayList<String>();
                List<String> proficientIdList = new ArrayList<String>();
                //生成新的id赋值给本单据
                Long pk = ORM.create().genLongId(createExtractType());
                getModel().setValue("id", pk);
                Object id = getModel().getValue("id");
                // Values come from a HashMap, so names and ids are gathered in the map's iteration
                // order, not necessarily in condition order.
                Collection<DynamicObject[]> resultCol = resultMap.values();
                List<DynamicObject[]> resultList = new ArrayList<>(resultCol);
                for (int j = 0; j < resultList.size(); j++) {
                    DynamicObject[] proficientResultArr = resultList.get(j);
                    for (int k = 0; k < proficientResultArr.length; k++) {
                        proficientIdList.add(proficientResultArr[k].getPkValue() + "");
                        proficientNameList.add(proficientResultArr[k].get("name") + "");
                    }
                }
                resultObject[0] = resultMap;
                resultObject[1] = conditionMap;
                //将新生成的id传到父页面
                resultObject[2] = id;
                // List.toString stores the lists in bracketed form, for example "[1001, 1002]".
                getModel().setValue("extractresultname", proficientNameList.toString());
                getModel().setValue("extractresultid", proficientIdList.toString());
                // The result array goes to the parent first, then the bill is saved and the view
                // closed.
                this.getView().returnDataToParent(resultObject);
                this.getView().invokeOperation("save");
                this.getView().close();
            } else {
                getView().showTipNotification(message);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clearing the data-changed flag keeps the close from treating the form as modified.
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }


    /**
     * 获取单据实体类型
     *
     * @return
     */
    private MainEntityType createExtractType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        return mainType;
    }

    /**
     * 得到拼接后的指定条件字符串串
     *
     * @param condition 抽取条件
     * @return 抽取条件字符串串
     */
    private String getConditionString(DynamicObject condition) {
        //用来保存抽取条件
        StringBuilder result = new StringBuilder();
        // Appends a labelled part for each recognised source, type, major and level. Unrecognised
        // or null codes add nothing, and the expert count is always appended last. Example:
        // internalExperts, "02", level "B", count 3 gives "专家来源：内部专家,专家类型：中层人员,专家级别：B,专家人数：3".
        String proficientSource = condition.getString("proficientsource");
        if (proficientSource != null) {
            if (proficientSource.equals("internalExperts")) {
                result.append(ResManager.loadKDString("专家来源：内部专家,", "BidExtractProficientEditUI_3", "scm-bid-formplugin", new Object[]{}));
            } else if (proficientSource.equals("externalExperts")) {
                result.append(ResManager.loadKDString("专家来源：外部专家,", "BidExtractProficientEditUI_4", "scm-bid-formplugin", new Object[]{}));
            }
        }
        String proficientType = condition.getString("proficienttype");
        if (proficientType != null) {
            if (proficientType.equals("01")) {
                result.append(ResManager.loadKDString("专家类型：管理人员,", "BidExtractProficientEditUI_5", "scm-bid-formplugin", new Object[]{}));
            } else if (proficientType.equals("02")) {
                result.append(ResManager.loadKDString("专家类型：中层人员,", "BidExtractProficientEditUI_6", "scm-bid-formplugin", new Object[]{}));
            } else if (proficientType.equals("03")) {
                result.append(ResManager.loadKDString("专家类型：技术人员,", "BidExtractProficientEditUI_7", "scm-bid-formplugin", new Object[]{}));
            }
        }
        // The major is a base data reference; its name is formatted with a trailing comma to match
        // the other parts.
        DynamicObject majorType = condition.getDynamicObject("majortype");
        if (majorType != null) {
            Object majorTypeName = majorType.get("name");
            String message = String.format(ResManager.loadKDString("专业分类：%s", "BidExtractProficientEditUI_8", "scm-bid-formplugin", new Object[]{}), (majorTypeName + ","));
            result.append(message);
        }
        String proficientLevel = condition.getString("proficientlevel");
        if (proficientLevel != null) {
            if (proficientLevel.equals("A")) {
                result.append(ResManager.loadKDString("专家级别：A,", "BidExtractProficientEditUI_9", "scm-bid-formplugin", new Object[]{}));
            } else if (proficientLevel.equals("B")) {
                result.append(ResManager.loadKDString("专家级别：B,", "BidExtractProficientEditUI_10", "scm-bid-formplugin", new Object[]{}));
            } else if (proficientLevel.equals("C")) {
                result.append(ResManager.loadKDString("专家级别：C,", "BidExtractProficientEditUI_11", "scm-bid-formplugin", new Object[]{}));
            } else if (proficientLevel.equals("D")) {
                result.append(ResManager.loadKDString("专家级别：D,", "BidExtractProficientEditUI_12", "scm-bid-formplugin", new Object[]{}));
            }
        }
        int proficientcount = condition.getInt("proficientcount");
        result.append(ResManager.loadKDString("专家人数：", "BidExtractProficientEditUI_13", "scm-bid-formplugin", new Object[]{})).append(proficientcount);
        return result.toString();
    }


    /**
     * 生成不重复的随机数的集合
     *
     * @param max 生成数字的上限（不含）
     * @param n   生成数字的个数
     * @return
     */
    private List<Integer> randomSet(int max, int n) {
        // Draws random values in [0, max) and keeps them in a set until it holds n distinct
        // values. The returned list follows the set's iteration order. Example: max 4 and n 3
        // might yield the indexes 0, 2 and 3.
        Set<Integer> numSet = new HashSet<>(50);
        if (n > max + 1) {
            return null;
        } else {
            SecureRandom random = new SecureRandom();
            while (numSet.size() < n) {
                int num = random.nextInt(max);
                numSet.add(num);
            }
            return new ArrayList<Integer>(numSet);
        }
    }

    /**
     * 注册字段 F7 选择监听
     *
     * @param e event
     */
    @Override
    public void registerListener(final EventObject e) {
        // Hooks this plugin into the org field's F7 lookup so beforeF7Select can filter it.
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit) this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    /**
     * F7 选择之前
     *
     * @param paramBeforeF7SelectEvent BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        // Builds a "not in" filter from the organizations already chosen in the borrowing
        // organization entry, so the lookup cannot pick one twice.
        if (StringUtils.equals("org", fieldKey)) {
            //借入组织不能选择重复的
            DynamicObjectCollection orgCol = getModel().getEntryEntity("orgentry");
            List<Object> orgIdList = new ArrayList<>();
            for (int i = 0; i < orgCol.size(); i++) {
                // Rows whose organization is still empty are skipped.
                if (orgCol.get(i).getDynamicObject("org") != null) {
                    orgIdList.add(orgCol.get(i).getDynamicObject("org").getPkValue());
                }
            }
            List<QFilter> qFilters = new ArrayList<>();
            QFilter orgFilter = new QFilter("id", "not in", orgIdList);
            qFilters.add(orgFilter);

            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            // Replaces the lookup list's filters with this single exclusion filter.
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }
}
