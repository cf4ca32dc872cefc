/*
 * Backs the bill that lists bid-opening suppliers to be declared invalid, section by section. When
 * a new bill is created it gets a bill number, takes the bid opening, project and
 * online-evaluation flag from the caller's parameters, and adds one empty section row for each
 * section of the bid opening. The user adds suppliers through a list popup that shows only the
 * section's shortlisted suppliers not yet on the bill. The close callback copies each chosen
 * supplier's bid-opening data into the section's supplier subentry and sets its invalid flag. Save
 * and submit reload the shortlisted suppliers and cancel if a section would lose all of them.
 * Every entity and form id is built from the app id of the bill's entity type, so the same plugin
 * works under several app prefixes.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * 供应商无效申请编辑界面插件
 *
 */
public class BidSupplierInvalEdit extends AbstractBillPlugIn implements CellClickListener {

    /**
     * Operation key that afterDoOperation checks before it opens the supplier picker for the
     * focused section.
     */
    private static final String ADDSUPPLIER_BTN = "addsupplier";// 添加供应商按钮

    /**
     * Serves two roles: it is the supplier list form when the app id is "bid", and it is always
     * the action id of the picker's close callback, whichever list form was opened.
     */
    private static final String BD_SUPPLIER = "bd_supplier";

    private final IBidOpenService bidOpenService = new BidOpenServiceImpl();

    private final IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();

    private static final String REBM = "rebm";

    /**
     * 单据编号生成规则
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Code-rule lookup and number generation both read this entity, so fields set on it before
        // this point can affect the generated number.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 首先获取该实体上单据编号相关的编码规则信息
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(this.getCurEntityName(), dataEntity, null);
        // 存在编码规则时按规则生成编号，否则按当前时间生成
        if (null != codeRule) {
            // 获取新的单据编号
            String code = CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
            // The generated number goes into billno, the same field the timestamp fallback fills.
            dataEntity.set("billno", code);
        } else {
            // Fallback number is a 14-digit timestamp accurate to the second. Bills created in the
            // same second get the same value.
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar calendar = Calendar.getInstance();
            String dateName = df.format(calendar.getTime());
            dataEntity.set("billno", dateName);
        }
    }

    /**
     * 功能描述:获取当前实体
     *
     * @return String
     */
    protected String getCurEntityName() {
        // For app id "bid" this gives "bid_supplierinvalid"; the same entity name is used for the
        // code-rule lookup in afterCreateNewData.
        return getAppId() + "_supplierinvalid";
    }

    /**
     * 功能描述:获取开标实体
     *
     * @return String
     */
    protected String getOpenEntityName() {
        // Bid-opening entity read by setFileVisible, createEntryData and cellClick; for app id
        // "bid" it is "bid_bidopen".
        return getAppId() + "_bidopen";
    }

    /**
     * 加载数据
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidOpenId = null; // 开标单ID
        // Compares the status strings, so the caller's custom parameters are read only when the
        // form opens in add-new state.
        if (StringUtils.equals(OperationStatus.ADDNEW.toString(), formShowParameter.getStatus().toString())) {
            // The casts below require the caller to pass the bid opening and project as Long and
            // the online-evaluation flag as Boolean; any other type throws ClassCastException.
            bidOpenId = formShowParameter.getCustomParam("bidopenid");
            this.getModel().setValue("bidopenid", (Long) bidOpenId);
            this.getModel().setValue("bidproject", (Long) formShowParameter.getCustomParam("bidproject"));
            this.getModel().setValue("isonlineeval", (Boolean) formShowParameter.getCustomParam("isonlineeval"));// 是否在线评标
            this.getModel().setValue("entitytypeid", this.getAppId());
            // Passing true fills only the section rows, one per bid-opening section. Supplier rows
            // are added later through the picker.
            this.createEntryData(bidOpenId, true);
        } else {
            // 编辑态
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // In edit state the bid opening comes from the saved bill, not from the caller, so
            // setFileVisible below still has an id to work with.
            bidOpenId = dataEntity.getLong("bidopenid");
        }

        // 判断是否需要该页面需要锁定
        String openBillstatus = (String) formShowParameter.getCustomParam("billstatus");
        // When the caller passes billstatus "XX", the save, submit and audit buttons are hidden
        // and supplier add and delete are disabled, so the bill can only be viewed.
        if ("XX".equals(openBillstatus)) {
            // 隐藏保存、提交、审核按钮
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save","bar_submit","bar_audit"});
            // 禁用添加、删除供应商
            this.getView().setEnable(Boolean.FALSE, new String[] {"addsupplier","deletesupplier"});
        }

        // 动态设置附件字段可见性
        this.setFileVisible(bidOpenId);
    }

    /**
     * 功能描述: 动态设置附件可见性
     *
     * @param bidOpenId
     *            void
     */
    public void setFileVisible(Object bidOpenId) {
        // 设置文件附件字段可见性
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(this.getOpenEntityName(),
            new QFilter[] {new QFilter("id", "=", (Long) bidOpenId)});
        // If no bid opening is found, every attachment and price field stays visible.
        if (bidOpen != null) {
            String openType = bidOpen.getString("opentype");
            // A technical-only opening hides the commercial attachment and all price, tax,
            // purchase-detail and illustration fields.
            if ("TECHNICAL".equals(openType)) {
                // 隐藏商务文件附件，隐藏商务相关字段
                this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_comattach"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_tenderprice", "supplier_taxrate",
                    "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration"});
            } else if ("BUSSINESS".equals(openType)) {
                // 隐藏技术文件附件
                this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_techattach"});
                // A commercial opening also checks its project: only a MULTI document type
                // combined with TECHBUSINESS opening type hides the sealed-tender and other
                // attachments too.
                DynamicObject bidproject = bidOpen.getDynamicObject("bidproject");
                String doctype = bidproject.getString("doctype");
                String bidopentype = bidproject.getString("bidopentype");
                if ("MULTI".equals(doctype) && "TECHBUSINESS".equals(bidopentype)) {
                    // 隐藏暗标附件和其他文件附件
                    this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_tenattach", "supplier_otherattach"});
                }
            }
        }
    }

    /**
     * 功能描述:构建分录数据
     *
     * @param bidOpenId
     * @param flag 为true时只添加标段行，否则收集各标段入围供应商
     * @return 按标段名称分组的入围供应商，开标单不存在时为null
     */
    protected Map<String, List<DynamicObject>> createEntryData(Object bidOpenId, boolean flag) {
        // Loaded once here, then used both to set org and, when flag is true, to receive the new
        // section rows.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 查询字段
        String selectedProperties = String.join(",", "bidsection", "sectionname", "supplierentry", "supplier",
            "supplier_comment", "suppliercontact", "contactphone", "supplier_deposittype", "supplier_deposit",
            "supplier_isinvalid", "supplier_istender", "supplier_tenderdate", "supplier_pricevat",
            "supplier_illustration", "supplier_invalidreason", "supplier_manager", "supplier_workday",
            "supplier_techattach", "supplier_comattach", "supplier_tenattach", "supplier_otherattach",
            "supplier_tenderprice", "supplier_taxrate", "supplier_exceptvat", "supplier_rate", "purdetail", "org",
            "supplier_revokebidnumber", "supplier_isfrombackbid", "isnew");

        // 获取开标单信息
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(this.getOpenEntityName(), selectedProperties,
            new QFilter[] {new QFilter("id", "=", (Long) bidOpenId), new QFilter("billstatus", "=", "O")});
        // The filter also requires billstatus "O", so a bid opening in any other status gives
        // null. beforeDoOperation then skips its check, and openBdSupplerF7List treats the section
        // as having no shortlisted suppliers.
        if (bidOpen == null) {
            return null;
        }
        // Org is copied from the bid opening on every call, including the validation calls made
        // during save and submit.
        dataEntity.set("org", bidOpen.get("org"));
        // Keyed by section name, so bill sections and bid-opening sections are matched by name
        // only. Two sections with the same name share one list.
        Map<String, List<DynamicObject>> supplierIds = new HashMap<>();
        // 获取开标单分录标段
        DynamicObjectCollection bidSection = bidOpen.getDynamicObjectCollection("bidsection");
        // 获取当前单据标段分录
        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");

        for (int i = 0; i < bidSection.size(); i++) {
            // 获取开标单标段行
            DynamicObject section = bidSection.get(i);
            String sectionName = section.getString("sectionname");
            // With flag true the bill gets one new section row per opening section and the map
            // stays empty. With flag false the bill's entries are untouched and only the map is
            // filled.
            if (flag) {
                // 只添加标段行
                DynamicObject sectionRow = sectionEntry.addNew();
                sectionRow.set("sectionname", sectionName);
            } else {
                // 收集标段下的入围供应商
                this.createSubEntry(section, null, sectionName, supplierIds);
            }
        }
        return supplierIds;
    }

    /**
     * 功能描述: 填充标段分录下子单据
     *
     * @param section 标段数据
     * @param sectionRow 标段分录行数据
     * @param sectionName 标段名称
     * @param supplierIds 供应商信息
     */
    protected void createSubEntry(DynamicObject section, DynamicObject sectionRow, String sectionName,
        Map<String, List<DynamicObject>> supplierIds) {
        // 标段分录中子单据
        DynamicObjectCollection openSupplierEntry = section.getDynamicObjectCollection("supplierentry");
        // 获取当前单据标段分录下的子单据
        DynamicObjectCollection supplierEntry = null;
        if (sectionRow != null) {
            supplierEntry = sectionRow.getDynamicObjectCollection("supplierentry");
        }
        for (int i = 0; i < openSupplierEntry.size(); i++) {
            DynamicObject openSupplier = openSupplierEntry.get(i);
            // Null rows count as neither tendered nor invalid, so they are never collected.
            boolean isTender = false;
            if (openSupplier != null) {
                isTender = openSupplier.getBoolean("supplier_istender");
            }
            // 已无效的供应商不可添加
            boolean isInvalid = false;
            if (openSupplier != null) {
                isInvalid = openSupplier.getBoolean("supplier_isinvalid");
            }
            // Shortlisted means tendered and not already invalid. For example, of rows (tendered,
            // valid), (tendered, invalid) and (not tendered), only the first is collected.
            if (isTender && !isInvalid) {

                // 获取所有的确定入围供应商
                if (supplierIds.get(sectionName) == null) {
                    List<DynamicObject> suppliers = new ArrayList<>();
                    suppliers.add(openSupplier);
                    supplierIds.put(sectionName, suppliers);
                } else {
                    supplierIds.get(sectionName).add(openSupplier);
                }

                // Rows are copied only when a section row is given. createEntryData passes null,
                // so here the method only fills the map.
                if (sectionRow != null && supplierEntry != null) {
                    // 设置并入子分录
                    DynamicObject supplier = supplierEntry.addNew();
                    if (openSupplier != null && supplier != null) {
                        this.setEntryRowData(openSupplier, supplier);
                    }
                }

            }
        }
    }

    /**
     * 功能描述: 设置分录数据
     *
     * @param openSupplier
     * @param supplier void
     */
    protected void setEntryRowData(DynamicObject openSupplier, DynamicObject supplier) {
        // Copies the supplier reference and its contact and deposit data from the bid-opening row.
        supplier.set("supplier", openSupplier.get("supplier")); // 供应商
        supplier.set("suppliercontact", openSupplier.get("suppliercontact")); // 联系人
        supplier.set("contactphone", openSupplier.get("contactphone")); // 联系电话
        supplier.set("supplier_deposittype", openSupplier.get("supplier_deposittype")); // 保证金类型
        supplier.set("supplier_deposit", openSupplier.get("supplier_deposit")); // 保证金
        supplier.set("supplier_istender", openSupplier.get("supplier_istender")); // 是否正常投标供应商
        supplier.set("supplier_tenderdate", openSupplier.get("supplier_tenderdate")); // 投标状态更改日期
        // The invalid flag is set to true whatever the bid opening holds, because a row on this
        // bill means the supplier is being declared invalid.
        supplier.set("supplier_isinvalid", Boolean.TRUE); // 是否无效供应商
        supplier.set("supplier_invalidreason", openSupplier.get("supplier_invalidreason")); // 供应商无效理由
        supplier.set("supplier_manager", openSupplier.get("supplier_manager")); // 当前处置负责人
        supplier.set("supplier_workday", openSupplier.get("supplier_workday")); // 本次处置完结日期
        // Each of the four attachment kinds is copied as new file-reference rows, not shared with
        // the bid opening.
        this.copyAttach(supplier.getDynamicObjectCollection("supplier_techattach"),
            openSupplier.getDynamicObjectCollection("supplier_techattach")); // 技术文件附件
        this.copyAttach(supplier.getDynamicObjectCollection("supplier_comattach"),
            openSupplier.getDynamicObjectCollection("supplier_comattach")); // 商务文件附件
        this.copyAttach(supplier.getDynamicObjectCollection("supplier_tenattach"),
            openSupplier.getDynamicObjectCollection("supplier_tenattach")); // 暗标文件附件
        this.copyAttach(supplier.getDynamicObjectCollection("supplier_otherattach"),
            openSupplier.getDynamicObjectCollection("supplier_otherattach")); // 其他文件附件
        supplier.set("supplier_tenderprice", openSupplier.get("supplier_tenderprice")); // 中标价(元)
        // The bid opening stores the rate as a fraction and this bill as a percent: 0.13 becomes
        // 13. A missing rate becomes 0.
        BigDecimal taxtRate = openSupplier.getBigDecimal("supplier_taxrate");
        supplier.set("supplier_taxrate", taxtRate == null ? BigDecimal.ZERO : taxtRate.multiply(new BigDecimal(100))); // 税率(%)
        supplier.set("supplier_pricevat", openSupplier.get("supplier_pricevat")); // 中标价含税(元)
        supplier.set("supplier_exceptvat", openSupplier.get("supplier_exceptvat")); // 中标价不含税(元)
        supplier.set("purdetail", openSupplier.get("purdetail")); // 采购明细
        supplier.set("supplier_illustration", openSupplier.get("supplier_illustration")); // 说明
        supplier.set("supplier_comment", openSupplier.get("supplier_comment")); // 备注
        supplier.set("supplier_revokebidnumber", openSupplier.get("supplier_revokebidnumber")); // 撤标次数
        supplier.set("supplier_isfrombackbid", openSupplier.get("supplier_isfrombackbid"));
        // The isnew value is passed on to the purchase-detail form when the row's purdetail cell
        // is clicked.
        supplier.set("isnew", openSupplier.get("isnew")); // 是否新增
    }

    /**
     * 功能描述: 复制附件
     *
     * @param newAttachFiles
     * @param oldAttachFiles void
     */
    protected void copyAttach(DynamicObjectCollection newAttachFiles, DynamicObjectCollection oldAttachFiles) {
        // Adds one row per source file carrying only its fbasedataid reference; rows already in
        // the target stay. Calling it twice on the same pair therefore lists each file twice.
        oldAttachFiles.stream().forEach(item -> {
            DynamicObject inviteAttach = newAttachFiles.addNew();
            inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid")); // 文件
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only save and submit run the check; every other operation goes straight to the
        // superclass.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 获取当前单据分录
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 校验是否淘汰了全部供应商
            Map<String, List<DynamicObject>> supplierIdMap =
                this.createEntryData(dataEntity.getLong("bidopenid"), Boolean.FALSE);
            // A null map means the bid opening was not found by the filter in createEntryData; the
            // operation then proceeds unchecked.
            if (supplierIdMap != null) {
                this.checkIsInvalidAllSupplier(dataEntity, supplierIdMap, args);
            }
        }
        // Called after the check, so the superclass sees args already canceled when the check
        // fails.
        super.beforeDoOperation(args);
    }

    /**
     * 功能描述: 校验标段下的入围供应商是否被全部淘汰
     *
     * @param dataEntity
     * @param supplierIdMap
     * @param args void
     */
    protected void checkIsInvalidAllSupplier(DynamicObject dataEntity,
        Map<String, List<DynamicObject>> supplierIdMap, BeforeDoOperationEventArgs args) {
        // Collects matched bid-opening rows; it is declared outside the section loop.
        List<DynamicObject> curInvalidSupplier = new ArrayList<>(16);
        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < sectionEntry.size(); i++) {
            DynamicObject section = sectionEntry.get(i);
            String sectionName = section.getString("sectionname");
            // Sections with no shortlisted supplier in the bid opening are skipped, as there is
            // nothing to protect.
            List<DynamicObject> suppliers = supplierIdMap.get(sectionName);

            if (suppliers != null) {
                // 相同标段的供应商
                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                // 收集当前单据中被选为无效的入围供应商
                supplierEntry.forEach(s -> {
                    // Bill rows and bid-opening rows are matched by the supplier's primary key.
                    // Each match adds the bid-opening row to the collected list.
                    DynamicObject supplier = s.getDynamicObject("supplier");
                    long supplierId = (long)supplier.getPkValue();
                    suppliers.forEach(u -> {
                        DynamicObject openSupplier = u.getDynamicObject("supplier");
                        long openSupplierId = (long)openSupplier.getPkValue();
                        if (supplierId == openSupplierId) {
                            curInvalidSupplier.add(u);
                        }
                    });
                });

                // No bill supplier matched this section's shortlist, so nothing is removed and the
                // next section is checked.
                if (curInvalidSupplier.size() == 0) {
                    continue;
                }
                // Removes matched rows from the section's list in the map. The map is rebuilt by
                // every createEntryData call, so the removal does not outlast this check.
                for (DynamicObject cur : curInvalidSupplier) {
                    suppliers.remove(cur);
                }
                // An empty list means every shortlisted supplier is on the bill. For example, with
                // shortlist {A, B} and bill rows A and B, both are removed, the size is 0 and the
                // operation is canceled with the section name in the message.
                if (suppliers.size() == 0) {
                    getView().showTipNotification(String.format(ResManager
                        .loadKDString("%s: 不允许淘汰全部供应商。", "BidSupplierInvalEdit_0", "scm-bid-formplugin", new Object[0]),
                        sectionName));
                    // 取消操作并结束校验
                    args.setCancel(true);
                    // Stops at the first failing section, so only one section name is reported per
                    // attempt.
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Runs after the addsupplier operation completes, so the picker opens only once that
        // operation has gone through.
        if (ADDSUPPLIER_BTN.equals(operateKey)) {
            EntryGrid grid = this.getControl("bidsection");
            int focusRow = grid.getEntryState().getFocusRow();
            // A negative focus row means no section row is selected; the user is told to pick one
            // and no list opens.
            if (focusRow < 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择标段。", "BidSupplierInvalEdit_1", "scm-bid-formplugin",
                        new Object[0]));
                return;
            }
            this.openBdSupplerF7List();

        }

    }

    /**
     * 功能描述: 获取供应商基础资料标识
     *
     * @return String
     */
    protected String getSupplierBaseBill() {
        // The "bid" app picks from bd_supplier; every other app uses resm_supplier_f7.
        return "bid".equals(this.getAppId()) ? BD_SUPPLIER : "resm_supplier_f7";
    }

    /**
     * 功能描述: 打开供应商列表
     *
     */
    protected void openBdSupplerF7List() {
        // 获取单据分录当前标段行
        EntryGrid grid = this.getControl("bidsection");
        // The same entity supplies the section rows for the name lookup and the bid-opening id for
        // the shortlist query.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取当前单据标段行
        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
        // 获取当前标段名称
        String sectionName = this.getSectionName(grid, sectionEntry);
        // 获取当前标段分录下已存在的供应商
        List<Long> exsitSupplier = this.curExsitSupplier(sectionName);
        // 打开供应商列表
        ListShowParameter supplierList = ShowFormHelper.createShowListForm(this.getSupplierBaseBill(), true);

        // The list hides its quick filter and filter panel, so the user cannot widen the query
        // beyond the filters added below.
        supplierList.setShowUsed(true);
        supplierList.setShowQuickFilter(false);
        supplierList.setShowFilter(false);
        // Filters are added to the list parameter's own filter list, so they apply when the list
        // opens.
        List<QFilter> listFilterParameter = supplierList.getListFilterParameter().getQFilters();

        Map<String, List<DynamicObject>> supplierIdMap =
            this.createEntryData(dataEntity.getLong("bidopenid"), Boolean.FALSE);
        // 根据标段获取其下已入围的供应商
        List<DynamicObject> suppliers = sectionName == null || supplierIdMap == null ? new ArrayList<DynamicObject>()
            : supplierIdMap.get(sectionName);
        // A section missing from the map gives an empty id list instead of a null.
        List<Long> supplierId = suppliers == null ? new ArrayList<Long>()
            : suppliers.stream().map(e -> (Long)e.getDynamicObject("supplier").getPkValue())
                .collect(Collectors.toList());
        // Together the two filters show shortlisted minus already listed. For example, with
        // shortlist {1, 2, 3} and supplier 2 already in the section, the list offers 1 and 3.
        listFilterParameter.add(new QFilter("id", "in", supplierId));
        listFilterParameter.add(new QFilter("id", "not in", exsitSupplier));
        // The action id is always "bd_supplier", even when the list form is resm_supplier_f7, so
        // closedCallBack recognizes the return either way.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bd_supplier");
        supplierList.setCloseCallBack(closeCallBack);
        // The result arrives later in closedCallBack, not as a return value of this call.
        this.getView().showForm(supplierList);
    }

    /**
     * Returns the section name that both the picker and the close callback use to look up the
     * shortlist.
     */
    @SuppressWarnings("unchecked")
    protected String getSectionName(EntryGrid grid, DynamicObjectCollection sectionEntry) {
        String sectionName = null;
        // With a single section row, that row is used whatever the focus. Otherwise the grid's
        // focused row picks the section.
        if (sectionEntry.size() == 1) {
            sectionName = sectionEntry.get(0).getString("sectionname");
        } else {
            int focusRow = grid.getEntryState().getFocusRow();
            sectionName = sectionEntry.get(focusRow).getString("sectionname");
        }
        return sectionName;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // Only the supplier picker's return is handled. A closed popup with no selection leaves
        // the entries unchanged.
        if (BD_SUPPLIER.equals(actionId)) {
            ListSelectedRowCollection selectedRowColl = (ListSelectedRowCollection)returnData;
            if (selectedRowColl != null && selectedRowColl.size() > 0) {
                // The primary keys of the picked list rows are the supplier ids that
                // updateSupplierEntry looks up.
                Object[] selectedRowIds = selectedRowColl.getPrimaryKeyValues();
                if (selectedRowIds != null) {
                    this.updateSupplierEntry(selectedRowIds);
                }

            }
        }
    }

    /**
     * 功能描述: 将选中的供应商添加到当前标段的供应商分录
     *
     * @param selectedRowIds
     *            void
     */
    protected void updateSupplierEntry(Object[] selectedRowIds) {
        // Reloads only the id of the picked suppliers, so only ids that still exist in the base
        // data are processed.
        DynamicObject[] bdSuppliers = BusinessDataServiceHelper.load(this.getSupplierBaseBill(), "id",
            new QFilter[] {new QFilter("id", "in", selectedRowIds)});

        // 获取单据分录当前标段行
        DynamicObjectCollection sectionEntry =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
        // 获取当前单据标段分录当前行
        EntryGrid grid = this.getControl("bidsection");
        // New supplier rows go under the section row that has focus.
        int focusRow = grid.getEntryState().getFocusRow();

        DynamicObjectCollection supplierEntry =
            sectionEntry.get(focusRow).getDynamicObjectCollection("supplierentry");
        // 获取当前标段名称
        String sectionName = this.getSectionName(grid, sectionEntry);

        // Maps supplier primary key to its bid-opening row, so each picked id can be turned back
        // into full bid-opening data.
        Map<Object, DynamicObject> supplierMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> supplierIdMap =
            this.createEntryData(this.getModel().getDataEntity().getLong("bidopenid"), false);

        // Shortlist of the named section, rebuilt from the bid opening at the moment of the
        // callback.
        List<DynamicObject> suppliers =
            sectionName == null ? new ArrayList<DynamicObject>() : supplierIdMap.get(sectionName);
        // Fills the map from the shortlist; if a supplier appears twice, the later row wins.
        for (DynamicObject supplier : suppliers) {
            supplierMap.put(supplier.getDynamicObject("supplier").getPkValue(), supplier);
        }

        for (int i = 0; i < bdSuppliers.length; i++) {
            Object bdSupplierPk = bdSuppliers[i].getPkValue(); // 供应商主键
            // A picked supplier with no shortlisted row in this section is skipped silently.
            DynamicObject entry = supplierMap.get(bdSupplierPk);
            if (entry != null) {
                // 找到入围供应商，赋值给单据供应商子分录
                DynamicObject supplierEntryRow = supplierEntry.addNew();
                // Copies the bid-opening data and sets the invalid flag on the new row.
                this.setEntryRowData(entry, supplierEntryRow);
            }
        }
        // Refreshes the supplier grid so the rows added to the data entity show without a reload.
        this.getView().updateView("supplierentry");

    }

    /**
     * 功能描述: 获取当前标段下已存在的供应商
     *
     * @param sectionName
     * @return List<Long>
     */
    @SuppressWarnings("unchecked")
    protected List<Long> curExsitSupplier(String sectionName) {
        // 获取单据分录当前标段行
        DynamicObjectCollection sectionEntry =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
        // 获取当前标段分录下已选择的供应商
        List<Long> ids = new ArrayList<Long>();
        // Scans every section row, because rows are matched by name rather than by focus.
        sectionEntry.forEach(e -> {
            String sectionname = e.getString("sectionname");
            // Returning from the lambda skips this section row, like continue in a loop.
            if (!sectionName.equals(sectionname)) {
                return;
            }
            DynamicObjectCollection supplierEntry = e.getDynamicObjectCollection("supplierentry");
            // Collects the primary keys of suppliers already on rows in the named section; the
            // picker later excludes them.
            List<Long> id = supplierEntry.stream()
                .map(r -> (Long)(r.getDynamicObject("supplier").getPkValue()))
                .collect(Collectors.toList());
            ids.addAll(id);
        });
        // An empty list means the section has no supplier rows yet.
        return ids;
    }

    @Override
    public void cellClick(CellClickEvent paramCellClickEvent) {
        String itemName = paramCellClickEvent.getFieldKey();
        // Only the purchase-detail column opens a form; clicks on other cells do nothing.
        if ("purdetail".equals(itemName)) {
            // Loads the bill's bid opening by id and then its project, to read the bid type and
            // the rate-bidding flag passed to the detail form.
            Long id = (Long)this.getModel().getValue("bidopenid");
            DynamicObject bidopen =
                BusinessDataServiceHelper.loadSingle(id, this.getAppId() + "_bidopen");
            // 获取项目的招标类型
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                bidopen.getDynamicObject("bidproject").getPkValue(), this.getAppId() + "_project");
            int bidType = bidProject.getInt("bidtype");
            boolean isratebidding = bidProject.getBoolean("isratebidding"); // 是否费率招标
            // The event source is the supplier grid, so row is an index into the focused section's
            // supplier subentry.
            EntryGrid grid = (EntryGrid)paramCellClickEvent.getSource();
            IEntryOperate operate = grid.getModel();
            int row = paramCellClickEvent.getRow();
            DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
            String supplierid = "";
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            supplierid = supplier.getString("id");
            Object isNew = supplierEntry.get("isnew"); // 是否新增

            IEntryOperate operation = this.getModel();
            // Sets the section grid's current row to its current value before the supplier row
            // index is read.
            operation.setEntryCurrentRowIndex("bidsection", this.getModel().getEntryCurrentRowIndex("bidsection"));
            // The supplier row index is passed to the detail form as currentSupplierIndex.
            int currentSupplierIndex = operation.getEntryCurrentRowIndex("supplierentry");

            EntryGrid sectionGrid = (EntryGrid)this.getView().getControl("bidsection");
            IEntryOperate sectionOperate = sectionGrid.getModel();
            String sectionId = "";
            int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
            DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
            // The focused bill section is matched to a bid-opening section by name. If several
            // match, the last one gives the section id and detail rows.
            String name = sectionEntry.getString("sectionname");
            DynamicObjectCollection openSection = bidopen.getDynamicObjectCollection("bidsection");
            DynamicObject openSectionRow = null;
            for (DynamicObject section : openSection) {
                String openName = section.getString("sectionname");
                if (openName.equals(name)) {
                    sectionId = String.valueOf(section.getPkValue());
                    openSectionRow = section;
                }

            }
            // Without a matching section the detail collection stays empty and sectionId stays an
            // empty string.
            DynamicObjectCollection purAllDetails = new DynamicObjectCollection();
            if (openSectionRow != null) {
                purAllDetails = openSectionRow.getDynamicObjectCollection("supplierdetail");
            }

            // The result collection is typed with the bid opening's supplierdetail entity, so the
            // detail form receives rows of the expected type.
            MainEntityType bidOpenType = EntityMetadataCache
                .getDataEntityType(FormTypeConstants.getFormConstant("bidopen", this.getClass()));
            EntityType supplierDetailType = bidOpenType.getAllEntities().get("supplierdetail");

            DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, openSectionRow);
            for (DynamicObject purDetail : purAllDetails) {
                DynamicObject pursupplierOb = purDetail.getDynamicObject("pursupplier");
                // Keeps only detail rows whose pursupplier id string equals the clicked supplier's
                // id; rows with no pursupplier are dropped.
                if (null != pursupplierOb && StringUtils.equals(supplierid, pursupplierOb.getString("id"))) {
                    purDetails.add(purDetail);
                }

            }

            FormShowParameter para = new FormShowParameter();
            // The detail form opens in a new main tab.
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String appId = this.getAppId();
            // When the "enable" system parameter of the root org is set, the detail form always
            // opens read-only.
            boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
            if (enable) {
                para.setStatus(OperationStatus.VIEW);
            } else {
                // Otherwise the detail form inherits this form's status only while the bid
                // opening's status is "A" or "D"; any other status gives view mode.
                String billStatus = bidopen.getString("billStatus");
                if (billStatus.equals("A") || billStatus.equals("D")) {
                    para.setStatus(this.getView().getFormShowParameter().getStatus());
                } else {
                    para.setStatus(OperationStatus.VIEW);
                }
            }
            // Form id follows the app prefix; for app "bid" it is "bid_bidopen_purdetail".
            para.setFormId(this.getAppId() + "_bidopen_purdetail");
            para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));
            para.setCustomParam("billStatus", bidopen.getString("billstatus"));
            para.setCustomParam("supplierid", supplierid);
            para.setCustomParam("sectionId", sectionId);
            para.setCustomParam("purDetails", purDetails);
            para.setCustomParam("bidType", bidType);
            para.setCustomParam("isratebidding", isratebidding);
            para.setCustomParam("currentSupplierIndex", currentSupplierIndex);
            para.setCustomParam("isNew", isNew);
            para.setCustomParam("bidOpenId", id);
            para.setCustomParam("sectionName", name);
            // The purchase-detail form opens with its status set above, so whether it can be
            // edited depends on the parameter and status checks.
            this.getView().showForm(para);
        }

    }

    /**
     * Double clicks are ignored; only the single click handles purdetail.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Every entity and form name in this plugin is built from this app id, so one class serves
     * each app prefix.
     */
    private String getAppId() {
        return this.getModel().getDataEntityType().getAppId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the supplier subentry grid, so cellClick receives that grid's
        // clicks.
        EntryGrid entryGrid = this.getView().getControl("supplierentry");

        // 添加行点击监听
        entryGrid.addCellClickListener(this);
    }
}
