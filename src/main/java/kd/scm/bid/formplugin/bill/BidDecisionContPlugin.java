/*
 * Generates purchase contracts from an audited bid decision when the createcontract operation runs
 * on one selected list row. afterDoOperation checks the selection and guards against a repeat.
 * createBills then walks each section's supplier entries and, for each recommended supplier,
 * gathers that supplier's final details and calls createContract. createContract saves an
 * ec_out_contract header and calls createContractListing, which saves an ec_outcontractlisting
 * header with one model entry after createListing has saved one ec_outlisting row per final
 * detail. The page cache carries the number counters contCount and contListingCount, plus modelId,
 * orgId and userId, between these calls.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 定标单--生成合同
 */
public class BidDecisionContPlugin extends AbstractListPlugin {

    /**
     * Only the createcontract operation key is handled here. Its checks run in a fixed order:
     * single selection, audited status, record still present, and no contract with the same name.
     * A failed check shows a tip and returns before anything is written.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if ("createcontract".equals(key)) {
            ListSelectedRowCollection listSelectedRowCollection =
                    ((IListView) this.getView()).getSelectedRows();
            if (listSelectedRowCollection.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂不支持批量生成合同，请单选操作。",
                                "BidDecisionContPlugin_0", "scm-bid-formplugin", new Object[] {}));
                return;
            }
            // 获取单据状态，然后判断单据状态是否为已审核，只有已审核的定标单才能生成合同
            String billStatus = listSelectedRowCollection.get(0).getBillStatus();
            Object decisionPk = listSelectedRowCollection.get(0).getPrimaryKeyValue();
            // The status string from the selected list row is compared with
            // BillStatusEnum.AUDITED's value, so a row in any other status is turned away before
            // any query runs.
            if (!StringUtils.equals(BillStatusEnum.AUDITED.getVal(), billStatus)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只有已审核的定标单才能生成合同。", "BidDecisionContPlugin_1",
                                "scm-bid-formplugin", new Object[] {}));
                return;
            }
            // 查询到当前定标单
            QFilter pkFilter = new QFilter("id", "=", decisionPk);
            // Only the id and the project's name and number are loaded. An empty result means the
            // record has gone since the list was last shown.
            DynamicObject[] decisionArr = BusinessDataServiceHelper.load(
                    FormTypeConstants.getFormConstant("decision", this.getClass()), "id,bidproject.name,bidproject.number",
                    new QFilter[] {pkFilter});
            if (decisionArr == null || decisionArr.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("你选择的数据已过期，请刷新页面再操作。", "BidDecisionContPlugin_2",
                                "scm-bid-formplugin", new Object[] {}));
                return;
            }
            DynamicObject decision = decisionArr[0];
            String bidBillId = String.valueOf(decision.getPkValue());
            DynamicObject bidProject = decision.getDynamicObject("bidproject");
            String projectName = bidProject.getString("name");
            // The repeat check matches on contract name. It builds the name with the same
            // localized pattern that createContract writes into billname, so a project named X is
            // looked up by X plus the pattern's suffix. Changing only one of the two format calls
            // would let duplicates through.
            QFilter contractNameFilter = new QFilter("billname", "=",
                    String.format(ResManager.loadKDString("%1$s采购合同", "BidDecisionContPlugin_6", "scm-bid-formplugin",
                            new Object[] {}), projectName));
            // 判断该项目是否已经生成过合同
            boolean isCreated = QueryServiceHelper.exists("ec_out_contract", new QFilter[] {contractNameFilter});
            if (isCreated) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该定标单已经生成过合同，不能重新生成。", "BidDecisionContPlugin_3",
                                "scm-bid-formplugin", new Object[] {}));
                return;
            }
            // The loaded project object is passed on, and createContract reads its id and name.
            createBills(bidBillId, bidProject);
            this.getView().showSuccessNotification(ResManager.loadKDString("生成合同成功。", "BidDecisionContPlugin_4",
                    "scm-bid-formplugin", new Object[] {}));
        }
    }

    /**
     * 生成商务合同及合同清单
     * 
     * @param bidBillId 定标单ID
     * @param project 招标项目
     */
    private void createBills(String bidBillId, DynamicObject project) {
        // 缓存
        getPageCache().put("contCount", "1");
        // Both counters restart at 1 on each run. createContract and createContractListing append
        // them to numbers and then increment them, so several winners saved within the same second
        // still get distinct numbers.
        getPageCache().put("contListingCount", "1");
        // The decision is reloaded in full because the earlier load held only project fields,
        // while the sections with their supplier and final-detail entries are needed now.
        DynamicObject bid = BusinessDataServiceHelper.loadSingle(bidBillId,
                FormTypeConstants.getFormConstant("decision", this.getClass()));
        DynamicObjectCollection sectionCol = bid.getDynamicObjectCollection("bidsection");
        // 遍历定标单的标段
        for (int i = 0; i < sectionCol.size(); i++) {
            DynamicObject section = sectionCol.get(i);
            DynamicObjectCollection supplierEntryCol = section.getDynamicObjectCollection("supplierentry");
            DynamicObjectCollection supfinaldetailCol = section.getDynamicObjectCollection("supfinaldetail");
            // 遍历标段的供应商
            for (int j = 0; j < supplierEntryCol.size(); j++) {
                DynamicObject supplierEntryInfo = supplierEntryCol.get(j);
                String curSupplierId = supplierEntryInfo.getDynamicObject("supplier").getString("id");
                // Only suppliers flagged isrecommended get a contract, and each gets its own, so a
                // section with two recommended suppliers yields two contracts.
                boolean isAim = supplierEntryInfo.getBoolean("isrecommended");
                if (isAim) {
                    // 查询出该定标的供应商条目信息
                    DynamicObjectCollection curSupFinalDetailCol = new DynamicObjectCollection();
                    // 遍历终标明细
                    for (int k = 0; k < supfinaldetailCol.size(); k++) {
                        DynamicObject curSupFinalDetail = supfinaldetailCol.get(k);
                        String supplierId = curSupFinalDetail.getDynamicObject("lpursupplier").getString("id");
                        // Final details are matched to the supplier by comparing the lpursupplier
                        // id with the entry's supplier id as strings. A supplier with no matching
                        // detail still gets a contract, but createContractListing then writes no
                        // listing.
                        if (supplierId.equals(curSupplierId)) {
                            curSupFinalDetailCol.add(curSupFinalDetail);
                        }
                    }
                    // 找到了中标供应商
                    // 创建商务合同单
                    createContract(project, supplierEntryInfo, curSupFinalDetailCol);
                }

            }
        }
    }

    /**
     * 创建商务合同基础信息
     * 
     * @param project
     * @param supplierEntryInfo
     * @param curSupFinalDetailCol
     */
    private void createContract(DynamicObject project, DynamicObject supplierEntryInfo,
            DynamicObjectCollection curSupFinalDetailCol) {
        DynamicObjectType contractDt = EntityMetadataCache.getDataEntityType("ec_out_contract");
        ORM orm = ORM.create();
        // The id is generated up front because createContractListing uses it to link the listing
        // and to reload the saved contract.
        Long contractId = orm.genLongId("ec_out_contract");
        DynamicObject contract = new DynamicObject(contractDt);
        contract.set("id", contractId);
        // 合同类型，写死
        QFilter filter = new QFilter("number", "=", "dc001");
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] contTypeArr = BusinessDataServiceHelper.load("ec_conttype", "number,name",
                new QFilter[] { filter });
        if (contTypeArr.length <= 0) {
            this.getView().showMessage(ResManager.loadKDString("请先设置好合同类型", "BidDecisionContPlugin_5",
                    "scm-bid-formplugin", new Object[] {}));
            return;
        }
        // 合同编号：CGHT+时间戳+序号
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String format = sdf.format(new Date());
        String countStr = getPageCache().get("contCount");
        String billNo = "CGHT" + format + countStr;
        int count = Integer.parseInt(countStr) + 1;
        getPageCache().put("contCount", String.valueOf(count));
        // 写数
        contract.set("contracttype", contTypeArr[0]);
        contract.set("billno", billNo);
        contract.set("billname",
                String.format(ResManager.loadKDString("%1$s采购合同", "BidDecisionContPlugin_6", "scm-bid-formplugin", new Object[] {}),
                        project.getString("name")));
        contract.set("paydirection", "out");
        contract.set("billstatus", "A");
        contract.set("isonlist", Boolean.TRUE);
        contract.set("stdcurrency", getCurrency());
        // 合计税额
        contract.set("taxamount", supplierEntryInfo.getBigDecimal("finalvat"));
        // 合计金额
        contract.set("originalamount", supplierEntryInfo.getBigDecimal("finalexceptvat"));
        // 合计价税金额
        contract.set("originaloftaxamount", supplierEntryInfo.getBigDecimal("finalprice"));
        // 是否多税率
        contract.set("ismultirate", Boolean.FALSE);
        // 合同物料中的税率
        BigDecimal supplierTaxRate = supplierEntryInfo.getBigDecimal("finaltaxrate");
        // 根据合同的税率（supplierTaxRate），查询ec_taxrate中对应的数据
        String taxRateId = getTaxRateId(supplierTaxRate);
        contract.set("taxrate", taxRateId);

        long orgId = RequestContext.get().getOrgId();
        String userId = RequestContext.get().getUserId();
        // The cached userId key is the same one getTaxRateId reads for creator and modifier when
        // it creates a tax rate record.
        getPageCache().put("orgId", String.valueOf(orgId));
        getPageCache().put("userId", String.valueOf(userId));
        // 甲方
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getString("id"),
                FormTypeConstants.getFormConstant("project", this.getClass()), "org");
        contract.set("parta", bidProject.getDynamicObject("org"));
        // 乙方
        DynamicObject supplier = supplierEntryInfo.getDynamicObject("supplier");
        // 先查询出供应商
        supplier = BusinessDataServiceHelper.loadSingle(supplier.getString("id"), "bd_supplier");
        // Party B is set only when the supplier master record has a business partner; otherwise
        // partb stays unset.
        if (supplier.getDynamicObject("bizpartner") != null) {
            String partnerid = supplier.getDynamicObject("bizpartner").getString("id");
            DynamicObject bizParner = BusinessDataServiceHelper.loadSingle(partnerid, "bd_bizpartner", "number");
            contract.set("partb", bizParner);
        }
        contract.set("org", orgId);
        contract.set("creator", userId);
        contract.set("createtime", new Date());
        // The contract is saved before the listing is built, because createContractListing reloads
        // it from storage to read its tax rate, contract type and currency.
        SaveServiceHelper.save(new DynamicObject[] {contract});
        // 创建商务合同清单
        createContractListing(String.valueOf(contractId), curSupFinalDetailCol);
    }

    /**
     * 创建商务合同清单
     * 
     * @param contId 商务合同ID
     * @param curSupFinalDetailCol 投标附表实体中的终标信息
     */
    private void createContractListing(String contId, DynamicObjectCollection curSupFinalDetailCol) {
        // A null or empty detail set leaves the contract without any listing.
        if (curSupFinalDetailCol == null || curSupFinalDetailCol.size() == 0) {
            return;
        }
        // 创建商务合同清单主表
        DynamicObjectType outContListingDt = EntityMetadataCache.getDataEntityType("ec_outcontractlisting");
        ORM orm = ORM.create();
        DynamicObject outContListing = new DynamicObject(outContListingDt);
        // 清单编号
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String format = sdf.format(new Date());
        // Listing numbers use the same scheme as contracts, with the CGLS prefix and their own
        // counter.
        String countStr = getPageCache().get("contListingCount");
        String billNo = "CGLS" + format + countStr;
        int count = Integer.parseInt(countStr) + 1;
        getPageCache().put("contListingCount", String.valueOf(count));
        // 写数
        Long outContListId = orm.genLongId("ec_outcontractlisting");
        outContListing.set("id", outContListId);
        // 商务合同
        outContListing.set("contract", contId);
        outContListing.set("billno", billNo);
        outContListing.set("paydirection", "out");
        outContListing.set("billstatus", "A");
        // 设置合同清单的合同税率，从商务合同中查询
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contId, "ec_out_contract");
        // The saved contract's taxrate reference resolves to an ec_taxrate record, and that
        // record's taxrate value becomes the listing's contract tax rate.
        outContListing.set("conttaxrate", contract.getDynamicObject("taxrate").getBigDecimal("taxrate"));

        // 加入商务合同中的清单模板
        // 合同性质
        DynamicObject contAttr = contract.getDynamicObject("contracttype").getDynamicObject("contattr");
        outContListing.set("contattr", contAttr.getString("name"));
        // The contract type's contattr is reloaded as a full ec_contattr record so its
        // listconfigentry rows are available, and the name is then taken from that record.
        contAttr = BusinessDataServiceHelper.loadSingle(contAttr.get("id").toString(), "ec_contattr");
        outContListing.set("contattr", contAttr.getString("name"));

        if (contract.get("currency") != null) {
            DynamicObject currency = (DynamicObject) contract.get("currency");
            outContListing.set("currency", currency.get("id"));
        }

        // 添加分录实体单据头信息
        DynamicObjectType listingModelDt = getEntryDynamicObjectType("ec_outcontractlisting", "listmodelentry");
        DynamicObject listingModel = new DynamicObject(listingModelDt);
        // The model entry id comes from the entry type and is also cached under modelId.
        Long listingModelId = orm.genLongId(listingModelDt);
        // 缓存到页面中
        getPageCache().put("modelId", String.valueOf(listingModelId));

        DynamicObjectCollection listConfigs = contAttr.getDynamicObjectCollection("listconfigentry");
        // 获取列表的第一项填充到listingmodel中
        DynamicObject listConfig = listConfigs.get(0);
        listingModel.set("id", String.valueOf(listingModelId));
        listingModel.set("modelname", listConfig.getString("tabname"));
        listingModel.set("listmodelid", listConfig.getDynamicObject("listmodel").getString("id"));
        String modelId = listConfig.getDynamicObject("listmodel").getString("id");
        String cmpRule = listConfig.getString("computerule");
        // computerule values 00, 01 and 02 map to the cmptype markers (+), (-) and (0). Any other
        // value leaves cmptype unset.
        if ("00".equals(cmpRule)) {
            listingModel.set("cmptype", "(+)");
        } else if ("01".equals(cmpRule)) {
            listingModel.set("cmptype", "(-)");
        } else if ("02".equals(cmpRule)) {
            listingModel.set("cmptype", "(0)");
        }
        // 添加分录实体
        DynamicObjectCollection modelCol = new DynamicObjectCollection();
        modelCol.add(listingModel);
        outContListing.set("listmodelentry", modelCol);

        // 添加listing实体，将定标单中的投标/终标明细写入到实体中，返回listing集
        DynamicObject[] listingArr = createListing(contId, modelId, curSupFinalDetailCol);
        // 将总金额、总税额、总含税金额，同时写入到model和清单主表
        List<DynamicObject> list = Arrays.asList(listingArr);
        // 总金额（未税）
        double totalAmount = list.stream().collect(Collectors.summingDouble(obj -> {
            BigDecimal amt = obj.getBigDecimal("amount");
            if (amt != null && !(BigDecimal.ZERO.compareTo(amt) == 0)) {
                return amt.doubleValue();
            } else {
                return 0.0;
            }
        }));
        // 总税额
        double totalTax = list.stream().collect(Collectors.summingDouble(obj -> {
            BigDecimal tax = obj.getBigDecimal("tax");
            if (tax != null && !(BigDecimal.ZERO.compareTo(tax) == 0)) {
                return tax.doubleValue();
            } else {
                return 0.0;
            }
        }));
        // 总含税金额
        double totalOfTax = list.stream().collect(Collectors.summingDouble(obj -> {
            BigDecimal ofTax = obj.getBigDecimal("oftax");
            if (ofTax != null && !(BigDecimal.ZERO.compareTo(ofTax) == 0)) {
                return ofTax.doubleValue();
            } else {
                return 0.0;
            }
        }));
        // 获取商务合同税率
        BigDecimal taxrate = contract.getDynamicObject("taxrate").getBigDecimal("taxrate");
        // 模板行信息
        listingModel.set("totalamount", totalAmount);
        listingModel.set("totaltax", totalTax);
        listingModel.set("totaloftaxamount", totalOfTax);
        listingModel.set("rowtaxrate", taxrate);
        // 清单主表
        outContListing.set("conttaxrate", taxrate);
        outContListing.set("listtotalamount", totalAmount);
        outContListing.set("listtotaltax", totalTax);
        outContListing.set("listtotaloftax", totalOfTax);
        SaveServiceHelper.save(new DynamicObject[] {outContListing});
    }

    /**
     * 创建合同清单明细
     * 
     * @param contId 商务合同ID
     * @param modelId 模板ID
     * @param curSupFinalDetailCol 项目明细
     * @return 返回listing集合，用于更新主表统计信息
     */
    private DynamicObject[] createListing(String contId, String modelId,
            DynamicObjectCollection curSupFinalDetailCol) {
        DynamicObjectType listingDt = EntityMetadataCache.getDataEntityType("ec_outlisting");
        // One ec_outlisting row is built per final detail, in the same order, and the array is
        // returned so the caller can total it.
        DynamicObject[] listingArr = new DynamicObject[curSupFinalDetailCol.size()];
        for (int i = 0; i < curSupFinalDetailCol.size(); i++) {
            DynamicObject listing = new DynamicObject(listingDt);
            listingArr[i] = listing;
            listing.set("contract", contId);
            listing.set("listingmodel", modelId);
            listing.set("paydirection", "out");
            listing.set("status", "A");
            listing.set("enable", '1');
            // 获取该项目明细中的物料或者模板,采购专案在条目中
            DynamicObject entryInfo = curSupFinalDetailCol.get(i);
            DynamicObject material = entryInfo.getDynamicObject("lmaterialid");
            // Rows with a material carry the resource item, unit, quantities and unit prices. Rows
            // with only a purchase project carry just number and name. Rows with neither get only
            // the shared fields set below.
            if (material != null) {
                String materialId = material.getString("id");
                // The resource item is found by a relationid equal to the material id, and the
                // loaded object is set as it is.
                QFilter filter = new QFilter("relationid", "=", materialId);
                DynamicObject resItem = BusinessDataServiceHelper.loadSingle("ecbd_resourceitem", "number",
                        new QFilter[] {filter});
                listing.set("resourceitem", resItem);
                listing.set("number", material.getString("number"));
                listing.set("name", material.getString("name"));
                listing.set("measureunit", material.getDynamicObject("baseunit"));
                listing.set("qty", entryInfo.getBigDecimal("lqty"));
                listing.set("totalqty", entryInfo.getBigDecimal("lqty"));
                // 含税单价
                listing.set("taxprice", entryInfo.getBigDecimal("linclutaxprice"));
                // 不含税单价=含税单价/（1+税率）
                BigDecimal oneAddRate = BigDecimal.ONE.add(entryInfo.getBigDecimal("ltaxrate"));
                BigDecimal price = entryInfo.getBigDecimal("linclutaxprice").divide(oneAddRate, 4);
                listing.set("price", price);
                // 实际价税单价(本次操作中 实际价税单价 = 价税单价 = 含税单价)
                listing.set("curtaxprice", entryInfo.getBigDecimal("linclutaxprice"));
                // 平均价税单价
                listing.set("avgtaxprice", entryInfo.getBigDecimal("linclutaxprice"));
            } else if (entryInfo.getDynamicObject("lpurentryproject") != null) {
                listing.set("number", entryInfo.getDynamicObject("lpurentryproject").getString("number"));
                listing.set("name", entryInfo.getDynamicObject("lpurentryproject").getString("name"));
            }
            // The fields from here on apply to every row: currency, amounts copied from the final
            // detail, and the rate scaled from a decimal to a percent, so 0.13 becomes 13.
            listing.set("currency", getCurrency());
            // 金额
            listing.set("amount", entryInfo.getBigDecimal("lexcepttaxamount"));
            // 价税金额
            listing.set("lstoftaxamount", entryInfo.getBigDecimal("linclutaxamount"));
            // 税额
            listing.set("tax", entryInfo.getBigDecimal("ltaxamount"));
            // 含税金额
            listing.set("oftax", entryInfo.getBigDecimal("linclutaxamount"));
            // 税率
            listing.set("taxrate", entryInfo.getBigDecimal("ltaxrate").multiply(BigDecimal.valueOf(100)));
        }
        // All rows are saved in one call before the array is returned.
        SaveServiceHelper.save(listingArr);
        return listingArr;
    }

    /**
     * The decimal rate is scaled to a whole percent, rounded half up, and matched against
     * ec_taxrate.taxrate; 0.13 becomes 13 and 0.125 also becomes 13. The first match's id is
     * returned. With no match, a new enabled record numbered and named by the percent is saved,
     * and its generated id is returned.
     */
    private String getTaxRateId(BigDecimal supplierTaxRate) {
        int rate = supplierTaxRate.multiply(BigDecimal.valueOf(100)).setScale(0, 4).intValue();
        QFilter filter = new QFilter("taxrate", "=", rate);
        DynamicObject[] taxRateArr = BusinessDataServiceHelper.load("ec_taxrate", "number,name,taxrate",
                new QFilter[] {filter});
        if (taxRateArr.length > 0) {
            return taxRateArr[0].getString("id");
        } else {
            // 新增一个税率
            DynamicObjectType taxRateDt = EntityMetadataCache.getDataEntityType("ec_taxrate");
            ORM orm = ORM.create();
            Long taxRateId = orm.genLongId("ec_taxrate");
            DynamicObject taxRateInfo = new DynamicObject(taxRateDt);
            taxRateInfo.set("id", String.valueOf(taxRateId));
            taxRateInfo.set("number", String.valueOf(rate));
            taxRateInfo.set("name", String.valueOf(rate));
            taxRateInfo.set("taxrate", rate * 100);
            taxRateInfo.set("status", "C");
            taxRateInfo.set("enable", '1');
            taxRateInfo.set("taxrate", rate);
            taxRateInfo.set("creator", this.getPageCache().get("userId"));
            taxRateInfo.set("createtime", new Date());
            taxRateInfo.set("modifier", this.getPageCache().get("userId"));
            taxRateInfo.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {taxRateInfo});
            return String.valueOf(taxRateId);
        }
    }

    /**
     * Looks up the currency whose name equals the localized 人民币 text and returns the loaded
     * object. Both contract headers and listing rows use it.
     */
    private Object getCurrency() {
        DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "name",
                new QFilter[] {new QFilter("name", "=", ResManager.loadKDString("人民币", "BidDecisionContPlugin_7",
                        "scm-bid-formplugin", new Object[] {}))});
        return currency;
    }

    // 获取子单据实体类型
    public static DynamicObjectType getEntryDynamicObjectType(String parentBillId, String entryId) {
        // Builds a parent object of the given bill type only to read its entry collection's
        // element type, which is then used to create entry rows and generate their ids.
        DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        DynamicObject parent = new DynamicObject(parentDT);
        DynamicObjectType subDT = parent.getDynamicObjectCollection(entryId).getDynamicObjectType();
        return subDT;
    }
}
