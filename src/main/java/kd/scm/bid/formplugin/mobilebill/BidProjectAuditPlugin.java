/*
 * Builds the mobile audit view of a bid project from the bound data entity. Before binding, it
 * shows or hides a tab and several fields according to the bidding mode, online evaluation,
 * document type and the multi-section and deposit flags. After binding, it turns the project's
 * section, supplier, expert and team entries into lists of string-valued row maps and rebuilds
 * four dynamic grids from them. Column definitions live in static ordered maps filled once at
 * class load; loadColumns copies them so loadEntry can drop or reorder columns for one project
 * without changing the shared templates. Each grid is rebuilt only when its row list is non-empty.
 */
package kd.scm.bid.formplugin.mobilebill;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.bid.common.util.MobileDynamicEntryUtils;

/**
 * 手机端表单插件
 */
public class BidProjectAuditPlugin extends AbstractMobBillPlugIn {

    /**
     * Grid key for the purchase-demand grid; both the material and the non-material row lists are
     * rebuilt into this one grid.
     */
    private static final String KEY_BIDENTRY = "bidentry";

    /**
     * Grid key passed to rebuildGridCols for the supplier rows; it has the same text as the
     * sub-entry that buildSupplierData reads from each roll section.
     */
    private static final String KEY_SUPPLIER = "supplierentry";

    private static final String KEY_EXPERTENTRY = "expertentry";

    private static final String KEY_TEAMENTRY = "teamentry";

    /**
     * Tab page shown only when the bid mode is not public bidding; see visibleComponent.
     */
    private static final String RECOSUPPLIERTABPAGE = "tabpageap3";

    /**
     * Column template for non-material purchase demand. Keys match the row-map keys built in
     * buildBidData, and each value pairs a localized label with a pixel width after a colon, e.g.
     * 序号:40px. LinkedHashMap keeps insertion order, which is the column order passed on to the
     * grid.
     */
    private static final Map<String, String> bidFieldsMap = new LinkedHashMap<>();

    /**
     * Column template used instead of bidFieldsMap when the project is a material purchase; keys
     * match builMaterialBidData.
     */
    private static final Map<String, String> materialFieldsMap = new LinkedHashMap<>();

    /**
     * Column template for supplier rows; keys match buildSupplierData.
     */
    private static final Map<String, String> supplierFieldsMap = new LinkedHashMap<>();

    /**
     * Column template for expert rows; keys match buildExpertData.
     */
    private static final Map<String, String> expertFieldsMap = new LinkedHashMap<>();

    /**
     * Column template for project team rows; keys match buildTeamData.
     */
    private static final Map<String, String> teamFieldsMap = new LinkedHashMap<>();

    /**
     * Maps the two-digit stage codes stored in a team member's respbusiness field to localized
     * stage names; buildTeamData uses it to turn the comma-separated codes into readable text.
     */
    protected static final Map<String, String> stageNameMap = new HashMap<>();

    static {
        stageNameMap.put("01", ResManager.loadKDString("招标立项", "BidProjectAuditPlugin_0", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("02", ResManager.loadKDString("入围邀请", "BidProjectAuditPlugin_1", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("03", ResManager.loadKDString("技术标编制", "BidProjectAuditPlugin_2", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("04", ResManager.loadKDString("商务标编制", "BidProjectAuditPlugin_3", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("05", ResManager.loadKDString("发标", "BidProjectAuditPlugin_4", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("06", ResManager.loadKDString("开标", "BidProjectAuditPlugin_5", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("07", ResManager.loadKDString("评标", "BidProjectAuditPlugin_6", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("08", ResManager.loadKDString("定标", "BidProjectAuditPlugin_7", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("09", ResManager.loadKDString("标书编制", "BidProjectAuditPlugin_8", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("10", ResManager.loadKDString("答疑", "BidProjectAuditPlugin_9", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("11", ResManager.loadKDString("技术标开标", "BidProjectAuditPlugin_10", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("12", ResManager.loadKDString("商务标开标", "BidProjectAuditPlugin_11", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("13", ResManager.loadKDString("技术标评标", "BidProjectAuditPlugin_12", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("14", ResManager.loadKDString("商务标评标", "BidProjectAuditPlugin_13", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("15", ResManager.loadKDString("商务谈判", "BidProjectAuditPlugin_14", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("16", ResManager.loadKDString("缴费", "BidProjectAuditPlugin_15", "scm-bid-formplugin", new Object[0]));
        stageNameMap.put("17", ResManager.loadKDString("智能清标", "BidProjectAuditPlugin_16", "scm-bid-formplugin", new Object[0]));

        // The five templates share resource keys for repeated labels (the same key for 序号 or 说明),
        // so each label text is defined once in the resource bundle.
        bidFieldsMap.put("seq", ResManager.loadKDString("序号:40px", "BidProjectAuditPlugin_17", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("sectionname", ResManager.loadKDString("标段名称:120px", "BidProjectAuditPlugin_18", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("workload", ResManager.loadKDString("总工期（天）:120px", "BidProjectAuditPlugin_19", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("secdeposit", ResManager.loadKDString("投标保证金:120px", "BidProjectAuditPlugin_20", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("purentrycontent", ResManager.loadKDString("招标内容:120px", "BidProjectAuditPlugin_21", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("purentryproject", ResManager.loadKDString("采购项目:240px", "BidProjectAuditPlugin_22", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("controlamount", ResManager.loadKDString("采购控制金额:120px", "BidProjectAuditPlugin_23", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("controlvat", ResManager.loadKDString("采购控制税额:120px", "BidProjectAuditPlugin_24", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("ctrlamtexceptvat", ResManager.loadKDString("采购控制金额（不含税）:160px", "BidProjectAuditPlugin_25", "scm-bid-formplugin", new Object[0]));
        bidFieldsMap.put("purentrycomment", ResManager.loadKDString("说明:200px", "BidProjectAuditPlugin_26", "scm-bid-formplugin", new Object[0]));
        
        materialFieldsMap.put("seq", ResManager.loadKDString("序号:40px", "BidProjectAuditPlugin_17", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("sectionname", ResManager.loadKDString("标段名称:120px", "BidProjectAuditPlugin_18", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("secdeposit", ResManager.loadKDString("投标保证金:120px", "BidProjectAuditPlugin_20", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("purentryproject", ResManager.loadKDString("采购项目:240px", "BidProjectAuditPlugin_22", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("materialno", ResManager.loadKDString("产品编码:120px", "BidProjectAuditPlugin_27", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("materialname", ResManager.loadKDString("产品名称:200px", "BidProjectAuditPlugin_28", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("model", ResManager.loadKDString("规则型号:120px", "BidProjectAuditPlugin_29", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("unit", ResManager.loadKDString("计量单位:120px", "BidProjectAuditPlugin_30", "scm-bid-formplugin", new Object[0]));//物料基本单位
        materialFieldsMap.put("materialdes", ResManager.loadKDString("产品描述:200px", "BidProjectAuditPlugin_31", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("qty", ResManager.loadKDString("数量:120px", "BidProjectAuditPlugin_32", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("controlamount", ResManager.loadKDString("采购控制金额:120px", "BidProjectAuditPlugin_23", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("controlvat", ResManager.loadKDString("采购控制税额:120px", "BidProjectAuditPlugin_24", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("ctrlamtexceptvat", ResManager.loadKDString("采购控制金额（不含税）:160px", "BidProjectAuditPlugin_25", "scm-bid-formplugin", new Object[0]));
        materialFieldsMap.put("purentrycomment", ResManager.loadKDString("说明:200px", "BidProjectAuditPlugin_26", "scm-bid-formplugin", new Object[0]));

        supplierFieldsMap.put("seq", ResManager.loadKDString("序号:40px", "BidProjectAuditPlugin_17", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("sectionname", ResManager.loadKDString("标段名称:120px", "BidProjectAuditPlugin_18", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("suppliername", ResManager.loadKDString("供应商名称:240px", "BidProjectAuditPlugin_33", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("suppliercontact", ResManager.loadKDString("联系人:120px", "BidProjectAuditPlugin_34", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("contactphone", ResManager.loadKDString("联系电话:120px", "BidProjectAuditPlugin_35", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("email", ResManager.loadKDString("电子邮件:180px", "BidProjectAuditPlugin_36", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("address", ResManager.loadKDString("联系地址:300px", "BidProjectAuditPlugin_37", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("fax", ResManager.loadKDString("传真:120px", "BidProjectAuditPlugin_38", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("invitedqty", ResManager.loadKDString("入围次数:120px", "BidProjectAuditPlugin_39", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("wonqty", ResManager.loadKDString("中标次数:120px", "BidProjectAuditPlugin_40", "scm-bid-formplugin", new Object[0]));
        supplierFieldsMap.put("suppliercomment", ResManager.loadKDString("推荐理由:200px", "BidProjectAuditPlugin_41", "scm-bid-formplugin", new Object[0]));

        expertFieldsMap.put("seq", ResManager.loadKDString("序号:40px", "BidProjectAuditPlugin_17", "scm-bid-formplugin", new Object[0]));
        expertFieldsMap.put("proficient", ResManager.loadKDString("专家姓名:120px", "BidProjectAuditPlugin_42", "scm-bid-formplugin", new Object[0]));
        expertFieldsMap.put("proficient_type", ResManager.loadKDString("专家来源:120px", "BidProjectAuditPlugin_43", "scm-bid-formplugin", new Object[0]));
        expertFieldsMap.put("proficient_major", ResManager.loadKDString("专业分类:120px", "BidProjectAuditPlugin_44", "scm-bid-formplugin", new Object[0]));
        expertFieldsMap.put("proficient_telephone", ResManager.loadKDString("手机号码:120px", "BidProjectAuditPlugin_45", "scm-bid-formplugin", new Object[0]));
        expertFieldsMap.put("proficient_technical", ResManager.loadKDString("技术标:120px", "BidProjectAuditPlugin_46", "scm-bid-formplugin", new Object[0]));
        expertFieldsMap.put("proficient_commercial", ResManager.loadKDString("商务标:120px", "BidProjectAuditPlugin_47", "scm-bid-formplugin", new Object[0]));
        expertFieldsMap.put("proficient_comment", ResManager.loadKDString("说明:200px", "BidProjectAuditPlugin_26", "scm-bid-formplugin", new Object[0]));

        teamFieldsMap.put("seq", ResManager.loadKDString("序号:40px", "BidProjectAuditPlugin_17", "scm-bid-formplugin", new Object[0]));
        teamFieldsMap.put("user", ResManager.loadKDString("姓名:120px", "BidProjectAuditPlugin_48", "scm-bid-formplugin", new Object[0]));
        teamFieldsMap.put("membertel", ResManager.loadKDString("联系电话:120px", "BidProjectAuditPlugin_35", "scm-bid-formplugin", new Object[0]));
        teamFieldsMap.put("positionname", ResManager.loadKDString("职位:120px", "BidProjectAuditPlugin_49", "scm-bid-formplugin", new Object[0]));
        teamFieldsMap.put("memberorg", ResManager.loadKDString("所属组织:120px", "BidProjectAuditPlugin_50", "scm-bid-formplugin", new Object[0]));
        teamFieldsMap.put("respbusiness", ResManager.loadKDString("经办业务:300px", "BidProjectAuditPlugin_51", "scm-bid-formplugin", new Object[0]));
        teamFieldsMap.put("isdirector", ResManager.loadKDString("是否负责人:120px", "BidProjectAuditPlugin_52", "scm-bid-formplugin", new Object[0]));
        teamFieldsMap.put("membercomment", ResManager.loadKDString("说明:200px", "BidProjectAuditPlugin_26", "scm-bid-formplugin", new Object[0]));
    }

    /**
     * Sets component visibility before the form binds data, using the model's current data entity.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject data = getModel().getDataEntity();
        //根据业务场景隐藏组件
        this.visibleComponent(data);
    }

    /**
     * 根据业务场景显影组件
     */
    private void visibleComponent(DynamicObject data) {
        //是否是公开招标
        if (isPublicBidding(data)) {
            // The recommended-supplier tab is hidden for public bidding, where isPublicBidding
            // matched the mode name, and shown for every other mode or when no mode is set.
            this.getView().setVisible(false, RECOSUPPLIERTABPAGE);
        } else {
            this.getView().setVisible(true, RECOSUPPLIERTABPAGE);
        }
        //是否是在线评标
        if (!data.getBoolean("isonlineeval")) {
            // The evaluation template, score mode and score type fields appear only when online
            // evaluation is enabled.
            this.getView().setVisible(false, "bidevaltemplate");
            this.getView().setVisible(false, "scoremode");
            this.getView().setVisible(false, "scoretype");
        } else {
            this.getView().setVisible(true, "bidevaltemplate");
            this.getView().setVisible(true, "scoremode");
            this.getView().setVisible(true, "scoretype");
        }
        //商务标隐藏开标方式
        String doctype = data.getString("doctype");
        // Only the exact document type BUSSINESS hides the bid-open type; a null or any other
        // value shows it.
        if ("BUSSINESS".equals(doctype)) {
            this.getView().setVisible(false, "bidopentype");
        } else {
            this.getView().setVisible(true, "bidopentype");
        }
        // With several sections, the isdeposit switch is shown and the single deposit field is
        // hidden when it is on; loadEntry then keeps a per-section secdeposit column in the demand
        // grid. With one section, the switch is hidden and the single deposit field is always
        // shown.
        if (data.getBoolean("enablemultisection")) {
            this.getView().setVisible(true, "isdeposit");
            if (data.getBoolean("isdeposit")) {
                this.getView().setVisible(false, "deposit");
            } else {
                this.getView().setVisible(true, "deposit");
            }
        } else {
            this.getView().setVisible(false, "isdeposit");
            this.getView().setVisible(true, "deposit");
        }
    }

    private boolean isPublicBidding(DynamicObject bidProject) {
        // Returns false when no bid mode is referenced. Otherwise the test is a substring match on
        // the mode's name against the localized 公开招标 text, so any mode whose name contains that
        // text counts as public bidding.
        DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
        if (bidMode != null && bidMode.getString("name").contains(ResManager.loadKDString("公开招标", "BidProjectAuditPlugin_53", "scm-bid-formplugin", new Object[0]))) {
            return true;
        }
        return false;
    }

    /**
     * Runs after binding so the grids are built from the entity's loaded entries. The column maps
     * come from loadColumns and are then pruned inside loadEntry.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Map<String, String>> fieldsMap = loadColumns();
        loadEntry(fieldsMap);
    }

    /**
     * 加载列
     */
    private Map<String, Map<String, String>> loadColumns() {

        // The per-template copies let loadEntry call remove and put on them; if the static maps
        // were handed out directly, one project's pruning would permanently drop columns for every
        // later form using this class.
        Map<String, Map<String, String>> map = new HashMap<>(16);
        //采购需求
        map.put("bidFieldsMap", new LinkedHashMap<>(bidFieldsMap));

        map.put("materialFieldsMap", new LinkedHashMap<>(materialFieldsMap));

        //供应商推荐
        map.put("supplierFieldsMap", new LinkedHashMap<>(supplierFieldsMap));

        //专家信息
        map.put("expertFieldsMap", new LinkedHashMap<>(expertFieldsMap));

        //项目组信息
        map.put("teamFieldsMap", new LinkedHashMap<>(teamFieldsMap));

        // Keys of the returned map are fixed strings that loadEntry looks up by name; renaming one
        // here without changing it there yields a null template.
        return map;
    }

    /**
     * 加载分录
     *
     * @param fieldsMap 动态列
     */
    private void loadEntry(Map<String, Map<String, String>> fieldsMap) {
        // Reads the flags and entry collections from the data entity, prunes the copied column
        // maps to match those flags, builds the row lists and rebuilds each grid whose list is
        // non-empty. Column pruning and row building depend on the same flags, so a change to one
        // must be mirrored in the other.
        DynamicObject object = this.getModel().getDataEntity();
        
        Map<String, String> bidFieldsMap = fieldsMap.get("bidFieldsMap");
        
        Map<String, String> materialFieldsMap = fieldsMap.get("materialFieldsMap");
        
        // 供应商推荐
        Map<String, String> supplierFieldsMap = fieldsMap.get("supplierFieldsMap");
        
        // 专家信息
        Map<String, String> expertFieldsMap = fieldsMap.get("expertFieldsMap");
        
        // 项目组信息
        Map<String, String> teamFieldsMap = fieldsMap.get("teamFieldsMap");
        // 采购需求
        
        DynamicObjectCollection bidsections = object.getDynamicObjectCollection("bidsection");

        // Filled by exactly one of the two builders below, chosen by ismaterialpur.
        List<Map<String, Object>> bidList;

        //是否多标段
        boolean isMoreBid = object.getBoolean("enablemultisection");

        // Read for both branches, but it affects the grid only when enablemultisection is also
        // true, because the builders write secdeposit only inside their isMoreBid block.
        boolean isDeposit = object.getBoolean("isdeposit");

        boolean ismaterialpur = object.getBoolean("ismaterialpur");

        // Material purchases use the product-oriented column set and builder; all other projects
        // use the content-oriented ones. Both write into the same bid entry grid.
        if (ismaterialpur) {
            //采购需求分录处理
            if (!isMoreBid) {
                // In single-section mode the builders never write sectionname or secdeposit, so
                // those columns are removed. The supplier sectionname column is dropped here too,
                // because buildSupplierData also writes it only for multiple sections.
                materialFieldsMap.remove("sectionname");
                materialFieldsMap.remove("secdeposit");
                supplierFieldsMap.remove("sectionname");
            }

            //投标保证金
            if (!isDeposit) {
                // May remove a key already removed above; remove on an absent key does nothing.
                materialFieldsMap.remove("secdeposit");
            }

            bidList = builMaterialBidData(bidsections, isMoreBid, isDeposit);

            // The builder returns null when there are no sections, and an empty list when sections
            // exist but have no project entries; neither case rebuilds the grid.
            if (!CollectionUtils.isEmpty(bidList)) {
                MobileDynamicEntryUtils.rebuildGridCols(getView(), KEY_BIDENTRY, bidList, materialFieldsMap);
            }
        } else {
            //采购需求分录处理
            if (!isMoreBid) {
                // In single-section mode, workload comes from each project entry as
                // purentryworkload instead of from the section. purentrycomment is removed and put
                // back so that, in insertion order, it follows the new column. Resulting order
                // without deposit: seq, purentrycontent, purentryproject, controlamount,
                // controlvat, ctrlamtexceptvat, purentryworkload, purentrycomment.
                bidFieldsMap.remove("sectionname");
                bidFieldsMap.remove("workload");
                bidFieldsMap.remove("secdeposit");
                bidFieldsMap.remove("purentrycomment");
                bidFieldsMap.put("purentryworkload", ResManager.loadKDString("总工期（天）:120px", "BidProjectAuditPlugin_19", "scm-bid-formplugin", new Object[0]));
                bidFieldsMap.put("purentrycomment", ResManager.loadKDString("说明:200px", "BidProjectAuditPlugin_26", "scm-bid-formplugin", new Object[0]));
                supplierFieldsMap.remove("sectionname");
            }

            //投标保证金
            if (!isDeposit) {
                // Again a no-op in single-section mode, where secdeposit was already removed.
                bidFieldsMap.remove("secdeposit");
            }

            bidList = buildBidData(bidsections, isMoreBid, isDeposit);

            if (!CollectionUtils.isEmpty(bidList)) {
                MobileDynamicEntryUtils.rebuildGridCols(getView(), KEY_BIDENTRY, bidList, bidFieldsMap);
            }
        }


        // 供应商推荐
        DynamicObjectCollection bidrollsections = object.getDynamicObjectCollection("bidrollsection");
        // Reads the multi-section flag again rather than reusing isMoreBid; both hold the same
        // value.
        List<Map<String, Object>> supplierList = buildSupplierData(bidrollsections, object.getBoolean("enablemultisection"));

        if (!CollectionUtils.isEmpty(supplierList)) {
            MobileDynamicEntryUtils.rebuildGridCols(getView(), KEY_SUPPLIER, supplierList, supplierFieldsMap);
        }

        //专家信息
        DynamicObjectCollection proficients = object.getDynamicObjectCollection("bid_proficiententry");
        // Expert and team grids have no flag-dependent columns, so their templates are used
        // unchanged.
        List<Map<String, Object>> expertList = buildExpertData(proficients);

        if (!CollectionUtils.isEmpty(expertList)) {
            MobileDynamicEntryUtils.rebuildGridCols(getView(), KEY_EXPERTENTRY, expertList, expertFieldsMap);
        }


        //项目组信息
        DynamicObjectCollection members = object.getDynamicObjectCollection("memberentity");
        // The project entity is passed along so each member row can show the project's
        // organization.
        List<Map<String, Object>> teamList = buildTeamData(object, members);

        if (!CollectionUtils.isEmpty(teamList)) {
            MobileDynamicEntryUtils.rebuildGridCols(getView(), KEY_TEAMENTRY, teamList, teamFieldsMap);
        }
    }

    /**
     * 组织物料采购需求的动态属性列值
     *
     * @param bidsections 标段集合
     * @param isMoreBid   是否多标段：true/false
     * @param isDeposit   是否缴纳投标保证金：true/false
     */
    private List<Map<String, Object>> builMaterialBidData(DynamicObjectCollection bidsections, boolean isMoreBid, boolean isDeposit) {
        // Returns null, not an empty list, for no sections; loadEntry treats both alike through
        // CollectionUtils.isEmpty.
        if (CollectionUtils.isEmpty(bidsections)) {
            return null;
        }
        //保留两位小数
        DecimalFormat df = new DecimalFormat("#0.00");
        // One row is produced per project entry across all sections, in section order and then
        // entry order, so a section with no project entries contributes no row.
        List<Map<String, Object>> list = new ArrayList<>();

        for (DynamicObject bidsectionObj : bidsections) {
            DynamicObjectCollection projectentrys = bidsectionObj.getDynamicObjectCollection("projectentry");
            if (!CollectionUtils.isEmpty(projectentrys)) {
                for (DynamicObject dy : projectentrys) {
                    // Each row is keyed by the column keys of materialFieldsMap plus id. Keys
                    // whose column loadEntry removed are simply never written.
                    Map<String, Object> map = new LinkedHashMap<>(16);

                    // The entry's primary key, carried with the row alongside the template
                    // columns.
                    map.put("id", dy.getPkValue());
                    if (isMoreBid) {
                        map.put("sectionname", bidsectionObj.getString("sectionname"));
                        if (isDeposit) {
                            // The deposit comes from the owning section, so every entry row of one
                            // section repeats the same amount. DecimalFormat #0.00 keeps two
                            // decimals without grouping and rounds half-even, e.g. 1234.5 gives
                            // ¥1234.50 and 0.125 gives ¥0.12.
                            map.put("secdeposit", "¥" + df.format(bidsectionObj.getBigDecimal("secdeposit")));
                        }
                    }
                    DynamicObject purprojectObj = dy.getDynamicObject("purentryproject");
                    // A missing project reference shows as an empty cell instead of a name.
                    map.put("purentryproject", purprojectObj == null ? "" : purprojectObj.getString("name"));
                    DynamicObject material = dy.getDynamicObject("materialid");
                    // Without a material reference, all four material columns are set to empty
                    // strings so the row still has every key.
                    if (null != material) {
                        map.put("materialno", material.getString("number"));
                        map.put("materialname", material.getString("name"));
                        map.put("model", material.getString("modelnum"));
                        // baseunit.name is read as a dotted property path through the material's
                        // base unit reference.
                        map.put("unit", material.getString("baseunit.name"));
                    } else {
                        map.put("materialno", "");
                        map.put("materialname", "");
                        map.put("model", "");
                        map.put("unit", "");
                    }
                    map.put("materialdes", dy.getString("materialdes"));
                    // Quantity uses the same two-decimal format but without the currency sign,
                    // e.g. 3 gives 3.00.
                    map.put("qty", df.format(dy.getBigDecimal("qty")));
                    map.put("controlamount", "¥" + df.format(dy.getBigDecimal("controlamount")));
                    map.put("controlvat", "¥" + df.format(dy.getBigDecimal("controlvat")));
                    map.put("ctrlamtexceptvat", "¥" + df.format(dy.getBigDecimal("ctrlamtexceptvat")));
                    map.put("purentrycomment", dy.getString("purentrycomment"));
                    list.add(map);
                }
            }
        }
        return list;
    }


    /**
     * 组织采购需求的动态属性列值
     *
     * @param bidsections 标段集合
     * @param isMoreBid   是否多标段：true/false
     * @param isDeposit   是否缴纳投标保证金：true/false
     */
    private List<Map<String, Object>> buildBidData(DynamicObjectCollection bidsections, boolean isMoreBid, boolean isDeposit) {
        // Same null-on-empty contract and row order as builMaterialBidData, but for content-based
        // demand rows.
        if (CollectionUtils.isEmpty(bidsections)) {
            return null;
        }
        //保留两位小数
        DecimalFormat df = new DecimalFormat("#0.00");
        List<Map<String, Object>> list = new ArrayList<>();

        for (DynamicObject bidsectionObj : bidsections) {
            DynamicObjectCollection projectentrys = bidsectionObj.getDynamicObjectCollection("projectentry");
            if (!CollectionUtils.isEmpty(projectentrys)) {
                for (DynamicObject dy : projectentrys) {
                    Map<String, Object> map = new LinkedHashMap<>();

                    map.put("id", dy.getPkValue());
                    if (isMoreBid) {
                        map.put("sectionname", bidsectionObj.getString("sectionname"));
                        // Section workload is read as text and shown only in multi-section mode;
                        // single-section rows use purentryworkload further down.
                        map.put("workload", bidsectionObj.getString("workload"));
                        if (isDeposit) {
                            map.put("secdeposit", "¥" + df.format(bidsectionObj.getBigDecimal("secdeposit")));
                        }
                    }
                    map.put("purentrycontent", dy.getString("purentrycontent"));
                    DynamicObject purprojectObj = dy.getDynamicObject("purentryproject");
                    map.put("purentryproject", purprojectObj == null ? "" : purprojectObj.getString("name"));
                    map.put("controlamount", "¥" + df.format(dy.getBigDecimal("controlamount")));
                    map.put("controlvat", "¥" + df.format(dy.getBigDecimal("controlvat")));
                    map.put("ctrlamtexceptvat", "¥" + df.format(dy.getBigDecimal("ctrlamtexceptvat")));
                    // This key matches the purentryworkload column that loadEntry adds only in
                    // single-section mode.
                    if (!isMoreBid) {
                        map.put("purentryworkload", dy.getString("purentryworkload"));
                    }
                    map.put("purentrycomment", dy.getString("purentrycomment"));
                    list.add(map);
                }
            }
        }
        return list;
    }

    /**
     * 组织供应商推荐的动态属性列值
     *
     * @param bidrollsections 标段集合
     * @param moreBid         是否多标段
     */
    private List<Map<String, Object>> buildSupplierData(DynamicObjectCollection bidrollsections, boolean moreBid) {
        // Null for no roll sections; otherwise one row per supplier entry across all roll
        // sections.
        if (CollectionUtils.isEmpty(bidrollsections)) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();

        for (DynamicObject bidsectionObj : bidrollsections) {
            DynamicObjectCollection supplierentrys = bidsectionObj.getDynamicObjectCollection("supplierentry");
            if (!CollectionUtils.isEmpty(supplierentrys)) {
                for (DynamicObject dy : supplierentrys) {
                    Map<String, Object> map = new LinkedHashMap<>();

                    map.put("id", dy.getPkValue());
                    if (moreBid) {
                        // The section label comes from the roll section's rollsectionname and is
                        // written under the sectionname key that supplierFieldsMap uses.
                        map.put("sectionname", bidsectionObj.getString("rollsectionname"));
                    }
                    DynamicObject supplier = dy.getDynamicObject("supplier");
                    map.put("suppliername", supplier == null ? "" : supplier.getString("name"));
                    map.put("suppliercontact", dy.getString("suppliercontact"));
                    map.put("contactphone", dy.getString("contactphone"));
                    map.put("email", dy.getString("email"));
                    map.put("address", dy.getString("address"));
                    map.put("fax", dy.getString("fax"));
                    // Invited and won counts are read from a linked statistic object; without it
                    // both cells are empty strings.
                    DynamicObject statistic = dy.getDynamicObject("supplierstatistic");
                    map.put("invitedqty", statistic == null ? "" : statistic.getString("invitedqty"));
                    map.put("wonqty", statistic == null ? "" : statistic.getString("wonqty"));
                    map.put("suppliercomment", dy.getString("suppliercomment"));
                    list.add(map);
                }
            }
        }
        return list;
    }

    /**
     * 组织专家信息的动态属性列值
     *
     * @param proficients 专家信息
     */
    private List<Map<String, Object>> buildExpertData(DynamicObjectCollection proficients) {
        // Null for no experts; otherwise exactly one row per expert entry, so the list is presized
        // to the entry count.
        if (CollectionUtils.isEmpty(proficients)) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>(proficients.size());

        for (DynamicObject dy : proficients) {
            Map<String, Object> map = new LinkedHashMap<>();

            map.put("id", dy.getPkValue());
            // Stays empty when the expert is missing or the type is neither internalExperts nor
            // externalExperts; it is written after the branch so every row gets the key.
            String proficientType = "";
            DynamicObject proficient = dy.getDynamicObject("proficient");
            if (proficient != null) {
                map.put("proficient", proficient.getString("name"));
                // Compares the raw type value with fixed codes; each match is replaced by its
                // localized label, e.g. internalExperts becomes 内部专家.
                if ("internalExperts".equals(proficient.get("type"))) {
                    proficientType = ResManager.loadKDString("内部专家", "BidProjectAuditPlugin_54", "scm-bid-formplugin", new Object[0]);
                } else if ("externalExperts".equals(proficient.get("type"))) {
                    proficientType = ResManager.loadKDString("外部专家", "BidProjectAuditPlugin_55", "scm-bid-formplugin", new Object[0]);
                }
                map.put("proficient_major", proficient.getString("majortypenames"));
                map.put("proficient_telephone", proficient.getString("telephone"));
            } else {
                map.put("proficient", "");
                map.put("proficient_major", "");
                map.put("proficient_telephone", "");
            }
            map.put("proficient_type", proficientType);
            // Boolean flags are shown as the localized 是 or 否, never as true or false.
            map.put("proficient_technical", dy.getBoolean("proficient_technical") ?
                    ResManager.loadKDString("是", "BidProjectAuditPlugin_56", "scm-bid-formplugin", new Object[0]) :
                    ResManager.loadKDString("否", "BidProjectAuditPlugin_57", "scm-bid-formplugin", new Object[0]));
            map.put("proficient_commercial", dy.getBoolean("proficient_commercial") ?
                    ResManager.loadKDString("是", "BidProjectAuditPlugin_56", "scm-bid-formplugin", new Object[0]) :
                    ResManager.loadKDString("否", "BidProjectAuditPlugin_57", "scm-bid-formplugin", new Object[0]));
            map.put("proficient_comment", dy.getString("proficient_comment"));

            list.add(map);
        }
        return list;
    }

    /**
     * 组织项目组信息的动态属性列值
     *
     * @param object  项目主体实体
     * @param members 项目组成员信息
     */
    private List<Map<String, Object>> buildTeamData(DynamicObject object, DynamicObjectCollection members) {
        // Null for no members; otherwise one row per member, presized to the member count.
        if (CollectionUtils.isEmpty(members)) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>(members.size());

        for (DynamicObject dy : members) {
            Map<String, Object> map = new LinkedHashMap<>();

            map.put("id", dy.getPkValue());
            DynamicObject user = dy.getDynamicObject("user");
            map.put("user", user == null ? "" : user.getString("name"));
            map.put("membertel", user == null ? "" : user.getString("phone"));
            DynamicObject position = dy.getDynamicObject("position");
            map.put("positionname", position == null ? "" : position.getString("position"));
            // The organization comes from the project, not from the member, so every row of one
            // project shows the same memberorg value.
            DynamicObject org = object.getDynamicObject("org");
            map.put("memberorg", org == null ? "" : org.getString("name"));
            // The stored value is a comma-separated list of stage codes. Each non-empty code is
            // looked up in stageNameMap and appended with a trailing comma, and the last character
            // is then cut off. Example: 01,05 becomes 招标立项,发标,, and the cut leaves 招标立项,发标.
            String respbusiness = dy.getString("respbusiness");
            StringBuilder sb = new StringBuilder();
            // When respbusiness is null or empty, no respbusiness key is written and that cell is
            // left without a value.
            if (StringUtils.isNotEmpty(respbusiness)) {
                String[] split = respbusiness.split(",");
                for (String str : split) {
                    if (StringUtils.isNotEmpty(str)) {
                        sb.append(stageNameMap.get(str));
                        sb.append(',');
                    }
                }
                respbusiness = sb.toString().substring(0, sb.toString().length() - 1);
                map.put("respbusiness", respbusiness);
            }
            // Director status is shown as the localized 是 or 否, using the same resource keys as
            // the expert flags.
            map.put("isdirector", dy.getBoolean("isdirector") ?
                    ResManager.loadKDString("是", "BidProjectAuditPlugin_56", "scm-bid-formplugin", new Object[0]) :
                    ResManager.loadKDString("否", "BidProjectAuditPlugin_57", "scm-bid-formplugin", new Object[0]));
            map.put("membercomment", dy.getString("membercomment"));
            list.add(map);
        }
        return list;
    }

}
