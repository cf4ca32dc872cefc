/*
 * Restricts and fills the contact-user lookup on the supplier entry of a bill form, for a plugin
 * that passes itself to this helper. Before the lookup opens, it resolves the row's supplier to
 * one or more business partners. It then loads their enabled, non-admin partner users and limits
 * the lookup list to those users' ids, cancelling with a message at every dead end. After a pick,
 * it copies the chosen partner user's name, phone and, on most forms, email into the same row.
 * Both methods read the "supplierentry" rows through the plugin's current view model, so they must
 * run against that view.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PartnerUserDealHelper {

    /**
     * 获取当前单据MODEL
     */
    private IDataModel myGetModel(AbstractBillPlugIn plugIn) {

        return plugIn.getView().getModel();
    }


    /**
     * f7选择前的处理
     */
    public void dealBeforeF7Select(AbstractBillPlugIn plugIn, BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        // The event's row index selects the entry row whose supplier drives the filter; that index
        // is read from "supplierentry", so the lookup field must sit on that entry.
        int row = paramBeforeF7SelectEvent.getRow();
        DynamicObject rowDynamicObject = myGetModel(plugIn).getEntryEntity("supplierentry").get(row);
        String appId = myGetModel(plugIn).getDataEntityType().getAppId();
        String suppliersource = "";
        // Supplier source is only checked for the "rebm" app; for any other app it stays "" and
        // the row is treated like an official supplier below. Inside rebm, a row whose entity has
        // no suppliersource property, or whose value is null, also keeps "".
        if ("rebm".equals(appId)) {
            IDataEntityProperty dp = rowDynamicObject.getDataEntityType().getProperties().get("suppliersource");
            if (dp != null && rowDynamicObject.get("suppliersource") != null) {
                suppliersource = rowDynamicObject.getString("suppliersource");
                //添加校验
                if (StringUtils.isBlank(suppliersource)) {
                    //提示先选择供应商来源。
                    plugIn.getView().showConfirm(ResManager.loadKDString("请先选择供应商来源。", "PartnerUserDealHelper_0", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
                    // Every failure path shows an OK dialog, cancels the event and returns, so the
                    // lookup never opens with a partial filter.
                    paramBeforeF7SelectEvent.setCancel(true);
                    return;
                }
            }
        }
        DynamicObject supplier = rowDynamicObject.getDynamicObject("supplier");
        if (supplier == null) {
            plugIn.getView().showConfirm(ResManager.loadKDString("请先选择供应商。", "PartnerUserDealHelper_1", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
            paramBeforeF7SelectEvent.setCancel(true);
            return;
        }

        // Collects the conditions for the bos_bizpartneruser query: one supplier condition from
        // the branch below, followed by the enabled and non-admin conditions.
        List<QFilter> customQFilters = new ArrayList(6);
        // 供应商来源为空或为正式供应商时，直接取当前供应商的商务伙伴
        if (StringUtils.isBlank(suppliersource) || "resm_official_supplier".equals(suppliersource)) {
            // Official-supplier case: a supplier without a business partner can have no partner
            // users, so the lookup is cancelled with the same message used when the user query
            // comes back empty.
            DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
            if (bizpartner == null) {
                plugIn.getView().showConfirm(ResManager.loadKDString("该供应商没有非管理员商务伙伴用户或无商务伙伴用户", "PartnerUserDealHelper_5", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter partnerFile = new QFilter("bizpartner", "=", bizpartner.getPkValue());
            customQFilters.add(partnerFile);
        } else if (!StringUtils.isBlank(suppliersource) && "resm_regsupplier".equals(suppliersource)) {
            //从关联供应商上获取。
            DynamicObjectCollection associatedsupplier = supplier.getDynamicObjectCollection("associatedsupplier");
            // Potential-supplier case: the partners come from the supplier's associated suppliers
            // instead of from the supplier itself, so an empty association cancels.
            if (associatedsupplier.isEmpty()) {
                plugIn.getView().showConfirm(ResManager.loadKDString("该潜在供应商没有关联供应商，无法获取商务伙伴用户。", "PartnerUserDealHelper_2", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
            // Associated suppliers without a business partner are skipped and a shared partner is
            // kept once; for example, rows with partners P1, null and P1 give {P1}.
            Set<Object> idSet = new HashSet();
            associatedsupplier.forEach(rowAssocia -> {
                DynamicObject bizpartner1 = rowAssocia.getDynamicObject("bizpartner");
                if (bizpartner1 != null) {
                    idSet.add(bizpartner1.getPkValue());
                }
            });
            //从关联供应商上获取商务伙伴。
            if (idSet.isEmpty()){
                plugIn.getView().showConfirm(ResManager.loadKDString("该潜在供应商的关联供应商无联系人。", "PartnerUserDealHelper_3", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
            //如果供应商来源是潜在供应商，就找关联供应商的商务伙伴。
            QFilter associalFile = new QFilter("bizpartner", "in", idSet);
            customQFilters.add(associalFile);

        }else{
            // Any other non-blank source, which can only be set inside rebm, is rejected.
            plugIn.getView().showConfirm(ResManager.loadKDString("供应商来源数据非【resm_official_supplier,resm_regsupplier】。", "PartnerUserDealHelper_4", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
            paramBeforeF7SelectEvent.setCancel(true);
            return;
        }
        // Partner users must be enabled ("1") and must not be administrators ("0"); only the
        // "user" field is loaded because only the linked user id is used next.
        QFilter enableFile = new QFilter("enable", "=", "1");
        QFilter manageFile = new QFilter("isadmin", "=", "0");
        customQFilters.add(enableFile);
        customQFilters.add(manageFile);
        QFilter[] qFilters = customQFilters.toArray(new QFilter[customQFilters.size()]);
        //可选用户必须是商务伙伴用户中的用户，且是非管理员的，同时商务伙伴用户关联的用户也要存在
        DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser", "user", qFilters);
        if (bos_bizpartnerusers == null || bos_bizpartnerusers.length == 0) {
            plugIn.getView().showConfirm(ResManager.loadKDString("该供应商没有非管理员商务伙伴用户或无商务伙伴用户", "PartnerUserDealHelper_5", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
            paramBeforeF7SelectEvent.setCancel(true);
            return;
        }
        // Partner-user rows without a linked user are dropped and duplicates collapse, so two
        // partner users pointing at the same user count once.
        Set<Object> idSet = new HashSet(16);
        for (DynamicObject hasUser : bos_bizpartnerusers) {
            DynamicObject user = hasUser.getDynamicObject("user");
            if (user != null) {
                idSet.add(user.getPkValue());
            }
        }
        if (idSet.size() > 0) {
            customQFilters.add(new QFilter("id", "in", idSet));
            // These custom params ask the lookup list to show external users of type "3",
            // including all subordinates; how they are applied is up to the list form.
            paramBeforeF7SelectEvent.getFormShowParameter().setCustomParam("isOnlyShowExternalUser", Boolean.TRUE);
            paramBeforeF7SelectEvent.getFormShowParameter().setCustomParam("externalUserType", "3");
            paramBeforeF7SelectEvent.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
            // The cast requires the lookup to open as a list. The id filter added to its list
            // filter is what limits the selectable users, and single selection keeps one contact
            // per row.
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            showParameter.setMultiSelect(false);
            return;
        }
        // Reached only when partner users exist but none of them has a linked user.
        plugIn.getView().showConfirm(ResManager.loadKDString("该供应商有非管理员的商务伙伴用户，但商务伙伴的用户关联的用户却没有！", "PartnerUserDealHelper_6", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
        paramBeforeF7SelectEvent.setCancel(true);
    }


    /**
     * 将商务伙伴用户的对应的联系电话也带出来。
     */
    public void dealAfterF7Select(AbstractBillPlugIn plugIn, AfterF7SelectEvent afterF7SelectEvent) {
        // 获取当前行索引
        int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
        // 获取供应商分录
        DynamicObjectCollection rows = myGetModel(plugIn).getEntryEntity("supplierentry");
        // The row at the event's current index holds the value just picked into "projectpartner";
        // a null value, such as a cleared field, leaves the row unchanged.
        DynamicObject row = rows.get(currentRowIndex);
        DynamicObject newPartner = row.getDynamicObject("projectpartner");
        if (newPartner == null) {
            return;
        }
        //商务伙伴用户相关属性
        String fullName = newPartner.getString("username");
        String phone = newPartner.getString("phone");
        String email = newPartner.getString("email");
        // 企业侧联系人赋上商务伙伴用户中的用户名
        row.set("suppliercontact", new LocaleString(fullName));
        // 联系方式赋上商务伙伴用户中的联系电话
        row.set("contactphone", phone);

        // Email is copied for every form except the two bid-publish entities; name and phone are
        // written on all forms.
        String entityId = plugIn.getView().getEntityId();
        if (!("rebm_bidpublish").equals(entityId) && !entityId.equals("bid_bidpublish")) {
            //供应商电邮
            row.set("email", email);
        }
    }
}
