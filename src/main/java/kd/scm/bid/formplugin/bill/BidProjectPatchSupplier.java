/*
 * Backs a supplier-extraction dialog opened from a bid form, which passes projectId, sectionId,
 * orgId and operation as custom parameters. afterBindData uses operation to decide which panels
 * are shown. When the extractsupplier operation runs, beforeDoOperation validates the filter
 * fields, then extractSupplier and extracFilter load audited official suppliers matching them and
 * pick a random subset, which is appended to the extractsupplierentry rows. Suppliers already on
 * the chosen section in the parent form, or already in the dialog, are excluded. Save is refused
 * with no rows; after a successful save, afterDoOperation returns the rows to the parent view and
 * closes the dialog.
 */
package kd.scm.bid.formplugin.bill;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidProjectPatchSupplier extends AbstractBillPlugIn {

    /* 该formplugin用于：1)抽取供应商，2)抽取历史供应商 */

    //按钮标识
    public static final String EXTRACTSUPPLIER = "extractsupplier";   //抽取供应商

    //当前标段已有供应商
    public List<Long> getExistSupplier() {
        // Collects the supplier ids already listed on the section whose primary key equals the
        // sectionId parameter, reading the parent view's model rather than this dialog's.
        List<Long> listSuppliers = new ArrayList<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        DynamicObjectCollection sectionColl = dataEntity.getDynamicObjectCollection("bidrollsection");
        if (sectionColl != null && sectionColl.size() > 0) {
            for (int i = 0; i < sectionColl.size(); i++) {
                DynamicObject section = sectionColl.get(i);
                // Every section row is scanned; only the matching one contributes rows, so a
                // sectionId absent from bidrollsection yields an empty list.
                if (sectionId.equals(section.getPkValue())) {
                    DynamicObjectCollection supplierentryColl = section.getDynamicObjectCollection("supplierentry");
                    for (int j = 0; j < supplierentryColl.size(); j++) {
                        DynamicObject supplierentry = supplierentryColl.get(j);
                        // The supplier primary key is cast to Long, so the exclusion filter built
                        // from this list compares Long ids.
                        Long supplier = (Long) supplierentry.getDynamicObject("supplier").getPkValue();
                        listSuppliers.add(supplier);
                    }
                }
            }
        }
        // The list is returned mutable on purpose: extracFilter appends the dialog's own rows to
        // it before building the exclusion filter.
        return listSuppliers;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object projectId = formShowParameter.getCustomParam("projectId");
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        Object operation = formShowParameter.getCustomParam("operation");
        // The current user's id is written into the model on every bind, whichever operation
        // opened the dialog.
        this.getModel().setValue("user", RequestContext.get().getUserId());
        // Extraction shows the four filter panels and hides the history list. extracthistory does
        // the reverse. No operation shows only flexpanelap11. Any other value leaves the designed
        // visibility untouched.
        if (BidProjectPatchSupplier.EXTRACTSUPPLIER.equals(operation)) {
            /* 抽取供应商页面-抽取供应商操作 隐藏历史供应商单据信息 */
            this.getView().setVisible(Boolean.FALSE, "billlistap");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap1");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap3");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap11");
        } else if ("extracthistory".equals(operation)) {
            /* 抽取历史供应商页面-抽取历史供应商操作 隐藏抽取供应商筛选信息 */
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
            this.getView().setVisible(Boolean.TRUE, "billlistap");
        } else if (operation == null) {
            //未指定操作时只显示供应商分录
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap11");
            this.getView().setVisible(Boolean.FALSE, "billlistap");
        }
        // The field named supplierid receives the projectId parameter, while sectionid receives
        // sectionId.
        this.getModel().setValue("supplierid", projectId);
        this.getModel().setValue("sectionid", sectionId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save and extractsupplier are handled here. Any other operate key passes through to the
        // platform unchanged.
        final String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey) == true) {
            /* 供应商抽取保存之前判断供应商数量是否为0 */
            final DynamicObject extractSupplier = this.getModel().getDataEntity(true);
            final DynamicObjectCollection extractColl = extractSupplier.getDynamicObjectCollection("extractsupplierentry");
            // A save with no extracted rows is cancelled with a tip, so an empty result can never
            // reach afterDoOperation and the parent.
            if (extractColl == null || extractColl.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("当前条件没有符合的供应商。", "BidProjectPatchSupplier_0", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (BidProjectPatchSupplier.EXTRACTSUPPLIER.equals(operateKey) == true) {
            /* 抽取供应商弹出的页面弹框-抽取供应商按钮 */
            final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // orgId is needed here to match each supplier's organisation rows when filling the
            // group and evaluation columns.
            String orgId = formShowParameter.getCustomParam("orgId").toString();
            final DynamicObject extractSupplier = this.getModel().getDataEntity(true);
            int extractnum = extractSupplier.getInt("extractnum");
            // The supplier category must be checked before extractSupplier runs, because
            // extracFilter dereferences suppliertype without a null check.
            if (extractSupplier.getDynamicObject("suppliertype") == null) {
                getView().showTipNotification(ResManager.loadKDString("请设置”供应商分类“。", "BidProjectPatchSupplier_1", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // An empty or zero extraction count cancels the operation, so randomSet is never asked
            // for zero suppliers from here.
            if (StringUtils.isEmpty(extractSupplier.getString("extractnum")) || 0 == extractSupplier.getInt("extractnum")) {
                getView().showTipNotification(ResManager.loadKDString("请设置”抽取数量“。", "BidProjectPatchSupplier_2", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            final List<DynamicObject> extractList = this.extractSupplier(extractSupplier);
            if (extractList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("当前条件没有符合的供应商。", "BidProjectPatchSupplier_0", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (extractList != null && extractList.size() > 0) {
                // randomSet never returns more than extractnum indices, so only two cases arise.
                // For example, extractnum 5 with 5 picked reports 5 extracted; extractnum 5 with
                // only 3 matching reports that just 3 qualified.
                if (extractnum == extractList.size()) {
                    final String tip = String.format(ResManager.loadKDString("已成功抽取%s家供应商", "BidProjectPatchSupplier_7", "scm-bid-formplugin", new Object[0]), extractnum);
                    getView().showSuccessNotification(tip);
                }
                if (extractnum > extractList.size()) {
                    final String tip = String.format(ResManager.loadKDString("当前条件下只有%s家供应商满足抽取条件，已成功抽取。", "BidProjectPatchSupplier_8", "scm-bid-formplugin", new Object[0]), extractList.size());
                    getView().showSuccessNotification(tip);
                }
                /* 供应商单据数据赋值 */
                final DynamicObjectCollection extractSupplierColl = extractSupplier.getDynamicObjectCollection("extractsupplierentry");
                for (final DynamicObject supplier : extractList) {
                    // Each picked official supplier is reloaded in full. Its syssupplier link then
                    // loads the bd_supplier record, which becomes the row's supplier value and
                    // which later exclusions compare against.
                    final DynamicObject supplierReg = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "resm_official_supplier");
                    final DynamicObject sysSupplier = supplierReg.getDynamicObject("syssupplier");
                    final DynamicObject resmSupplier = BusinessDataServiceHelper.loadSingle(sysSupplier.getPkValue(), "bd_supplier");
                    // New rows are appended after any existing ones, so repeated extractions
                    // accumulate in the same entry.
                    final DynamicObject supplierEntry = extractSupplierColl.addNew();
                    supplierEntry.set("supplier", resmSupplier);
                    final StringBuilder sb = new StringBuilder();
                    final DynamicObjectCollection orgColl = supplierReg.getDynamicObjectCollection("entry_org");
                    if (orgColl != null && orgColl.size() > 0) {
                        for (int i = 0; i < orgColl.size(); ++i) {
                            // Only organisation rows whose belongorg id matches the dialog's orgId
                            // contribute group and level data.
                            if (orgId.equals(orgColl.get(i).getDynamicObject("belongorg").getPkValue().toString())) {
                                final DynamicObjectCollection orgGroupColl = orgColl.get(i).getDynamicObjectCollection("entry_org_group");
                                if (orgGroupColl != null && orgGroupColl.size() > 0) {
                                    // The first group row of the matching organisation supplies
                                    // the row's evaluation result and supplier group fields.
                                    supplierEntry.set("supplierevalresult", orgGroupColl.get(0).getDynamicObject("supplierlevel"));
                                    supplierEntry.set("suppliergroup", orgGroupColl.get(0).getDynamicObject("suppliergroup"));
                                    // Every group row adds "group(level);", with an empty level
                                    // when none is set. Two groups A with level L1 and B without a
                                    // level give "A(L1);B();".
                                    for (int j = 0; j < orgGroupColl.size(); ++j) {
                                        final String type = orgGroupColl.get(j).getDynamicObject("suppliergroup").getString("name");
                                        String eval = "";
                                        if (orgGroupColl.get(j).getDynamicObject("supplierlevel") != null) {
                                            eval = orgGroupColl.get(j).getDynamicObject("supplierlevel").getString("name");
                                        }
                                        final String str = type + "(" + eval + ");";
                                        sb.append(str);
                                    }
                                }
                            }
                        }
                    }
                    final String supplierTypeAndEval = sb.toString();
                    if (supplierTypeAndEval != null && !"".equals(supplierTypeAndEval)) {
                        // The trailing semicolon is cut off, so "A(L1);B();" is stored as
                        // "A(L1);B()". A supplier with no matching groups leaves the field unset.
                        supplierEntry.set("supplierandevel", supplierTypeAndEval.substring(0, supplierTypeAndEval.length() - 1));
                    }
                    supplierEntry.set("tx_qualificationresult", supplierReg.get("tx_qualification"));
                    supplierEntry.set("enterprisepropertyr", supplierReg.get("enterprise_property"));
                    final DynamicObjectCollection aptitudeColl = supplierReg.getDynamicObjectCollection("entry_otheraptitude");
                    final StringBuilder sbName = new StringBuilder();
                    if (aptitudeColl != null && aptitudeColl.size() > 0) {
                        for (int i = 0; i < aptitudeColl.size(); ++i) {
                            // An other-qualification row is listed only when its level is not
                            // null. Rows without a level are skipped entirely, unlike groups,
                            // which keep an empty level.
                            final String evel = aptitudeColl.get(i).getString("otheraptitudelevel");
                            if (evel != null) {
                                final String str = aptitudeColl.get(i).getString("otheraptitudename") + "(" + evel + ");";
                                sbName.append(str);
                            }
                        }
                    }
                    final String name = sbName.toString();
                    if (name != null && !"".equals(name)) {
                        supplierEntry.set("otheraptitudenamer", name.substring(0, name.length() - 1));
                    }
                    /*补充筛选信息*/
                    supplierEntry.set("supplier_eval", extractSupplier.getDynamicObject("supplierlevel"));
                    supplierEntry.set("otheraptitudel_evel", extractSupplier.getString("otheraptitudelevel"));
                    supplierEntry.set("otheraptitude_name", extractSupplier.getString("otheraptitudename"));
                    supplierEntry.set("enterprise_property", extractSupplier.get("enterpriseproperty"));
                    supplierEntry.set("tx_qualification", extractSupplier.get("txqualification"));
                    supplierEntry.set("date", new Date());
                }
            }
            // The grid is refreshed once, after all rows have been added, so the new rows appear
            // in the dialog.
            getView().updateView("extractsupplierentry");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Operations with no result, or that failed, end here, so the dialog only closes after a
        // successful save.
        if (args.getOperationResult() == null) {
            return;
        }
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        /* 抽取供应商保存之后关闭页面，单据页面赋值 */
        if ("save".equals(args.getOperateKey()) == true) {
            final DynamicObject extractSupplier = this.getModel().getDataEntity(true);
            final DynamicObjectCollection extractColl = extractSupplier.getDynamicObjectCollection("extractsupplierentry");
            final List<DynamicObject> extractList = new ArrayList<>();
            // The entry rows are copied into a plain list. That list is sent to the parent as the
            // single element of an Object array.
            if (extractColl != null && extractColl.size() > 0) {
                for (final DynamicObject supplier : extractColl) {
                    extractList.add(supplier);
                }
            }
            final Object[] resultObject = new Object[1];
            resultObject[0] = extractList;
            this.getView().returnDataToParent(resultObject);
            // The dialog closes right after handing data back; beforeClosed clears the changed
            // flag first.
            this.getView().close();
        }
    }

    /* 查询符合抽取条件的供应商 */
    public List<DynamicObject> extractSupplier(final DynamicObject data) {
        // Loads every supplier matching the filters with a limited field set, then keeps a random
        // subset of at most extractnum of them. The result is empty when nothing matches.
        final List<DynamicObject> idList = new ArrayList<>();
        final List<QFilter> filters = this.extracFilter(data);
        final int extractnum = data.getInt("extractnum");
        final QFilter[] filterArr = new QFilter[filters.size()];
        final String selectFiled = "id,tx_qualification,enterprise_property,entry_otheraptitude,entry_otheraptitude.otheraptitudename,entry_otheraptitude.otheraptitudelevel,entry_org_group,entry_org_group.suppliergroup,entry_org_group.supplierlevel";
        // All filters in the array are passed together to one load of resm_official_supplier.
        final DynamicObject[] extractSupplier = BusinessDataServiceHelper.load("resm_official_supplier", selectFiled, filters.toArray(filterArr));
        if (extractSupplier != null && extractSupplier.length > 0) {
            // randomSet yields distinct indices into the loaded array, so the same supplier is
            // never picked twice in one extraction.
            final List<Integer> randomNumList = this.randomSet(extractSupplier.length, extractnum);
            if (randomNumList != null && randomNumList.size() > 0) {
                for (int j = 0; j < randomNumList.size(); ++j) {
                    idList.add(extractSupplier[(int) randomNumList.get(j)]);
                }
            }
        }
        return idList;
    }

    //随机抽取
    private List<Integer> randomSet(final int max, final int n) {
        final Set<Integer> set = new HashSet<>(16);
        final SecureRandom random = new SecureRandom();
        // When max equals n the else branch runs and collects every index, which is the same
        // outcome as drawing n.
        if (max > n) {
            while (set.size() < n) {
                final int num = random.nextInt(max);
                set.add(num);
            }
        } else {
            while (set.size() < max) {
                final int num = random.nextInt(max);
                set.add(num);
            }
        }
        // The list takes the HashSet's iteration order, so the order of picked suppliers follows
        // that set rather than the order of the draws.
        final ArrayList<Integer> arrayList = new ArrayList<>(set);
        return arrayList;
    }

    //组织筛选条件
    public List<QFilter> extracFilter(final DynamicObject data) {
        // Builds the filters: optional ones for fields the user filled in, then one combined
        // filter for organisation, audited status, category and exclusions, which is added last.
        final List<QFilter> filters = new ArrayList<>();
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgId = formShowParameter.getCustomParam("orgId").toString();
        /* 排除标段及单据中已有的供应商 */
        List<Long> existSupplier = getExistSupplier();
        //组织
        QFilter filter = new QFilter("org.id", "=", orgId);
        //已审核
        QFilter billstatusFilter = new QFilter("status", "=", BillStatusEnum.AUDITED.getVal());
        //资质
        String qualification = data.getString("txqualification");
        // A text filter counts as unset when null, empty or a single space; the same test is used
        // for each optional text field below.
        if (qualification != null && !qualification.equals(" ") && !qualification.isEmpty()) {
            QFilter qualificationFilter = new QFilter("tx_qualification", "=", qualification);
            filters.add(qualificationFilter);
        }
        //供应商分类
        Long suppliertype = (Long) data.getDynamicObject("suppliertype").getPkValue();
        // The category filter is required and is folded into the combined filter rather than added
        // on its own.
        QFilter supplierFilter = new QFilter("entry_org.entry_org_group.suppliergroup.id", "=", suppliertype);
        //供应商等级
        if (data.getDynamicObject("supplierlevel") != null) {
            Long supplierlevel = (Long) data.getDynamicObject("supplierlevel").getPkValue();
            QFilter supplierlevelFilter = new QFilter("entry_org.entry_org_group.supplierlevel.id", "=", supplierlevel);
            filters.add(supplierlevelFilter);
        }
        //企业性质
        String enterprise_property = data.getString("enterpriseproperty");
        if (enterprise_property != null && !enterprise_property.equals(" ") && !enterprise_property.isEmpty()) {
            QFilter enterpriseFilter = new QFilter("enterprise_property", "=", enterprise_property);
            filters.add(enterpriseFilter);
        }
        //其他资质名称
        String rapName = data.getString("otheraptitudename");
        if (rapName != null && !rapName.equals(" ") && !rapName.isEmpty()) {
            // The other-qualification name uses like, while the level fields use exact equality.
            QFilter rapNameFilter = new QFilter("entry_otheraptitude.otheraptitudename", "like", rapName);
            filters.add(rapNameFilter);
        }
        //其他资质等级
        String rapLeval = data.getString("otheraptitudelevel");
        if (rapLeval != null && !rapLeval.equals(" ") && !rapLeval.isEmpty()) {
            QFilter rapLevalFilter = new QFilter("entry_otheraptitude.otheraptitudelevel", "=", rapLeval);
            filters.add(rapLevalFilter);
        }
        // Suppliers already drawn in this dialog are added to the parent section's list, so a
        // second extraction skips them too.
        final DynamicObjectCollection supplierColl = data.getDynamicObjectCollection("extractsupplierentry");
        if (supplierColl != null && supplierColl.size() > 0) {
            for (final DynamicObject supplier : supplierColl) {
                existSupplier.add((Long) supplier.getDynamicObject("supplier").getPkValue());
            }
        }
        // syssupplier.id is compared with bd_supplier ids. When nothing is excluded, the not-in
        // clause is left out and only organisation, status and category are combined.
        if (existSupplier != null && existSupplier.size() > 0) {
            QFilter existFilter = new QFilter("syssupplier.id", "not in", existSupplier);
            filters.add(filter.and(billstatusFilter).and(existFilter).and(supplierFilter));
        } else {
            filters.add(filter.and(billstatusFilter).and(supplierFilter));
        }
        return filters;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The model's changed flag is cleared before closing, so the close does not treat the
        // extracted rows as pending changes.
        getModel().setDataChanged(false);
    }
}
