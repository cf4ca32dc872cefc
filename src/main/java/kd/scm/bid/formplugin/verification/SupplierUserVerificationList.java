/*
 * Applies a multi-supplier user check from a bill list rather than an open bill. beforeDoOperation
 * accepts submit for exactly one selected row and loads that bill by its primary key. It collects
 * the bill's suppliers through getSupplierBizPartner and passes them to checkData, which cancels
 * submit and opens a modal listing users linked to more than one supplier. When the modal returns
 * "confirm", closedCallBack sets the page cache key submitCache and invokes submit again; the next
 * beforeDoOperation removes the key and lets that one submit through. The page cache keys yqhCheck
 * and yqhCheckResult gate supplier invitation bills.
 */
package kd.scm.bid.formplugin.verification;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class SupplierUserVerificationList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("submit".equals(operateKey)) {
            // 校验前端cache是否存在切选择过‘我已知悉’。true 防止重复弹出校验框。false 需要重新校验。
            String submitCacheFlag = getPageCache().get("submitCache");
            // submitCache is removed as soon as it is used, so it lets exactly one submit through
            // and the following one is checked again.
            if (StringUtils.isNotEmpty(submitCacheFlag) && "1".equals(submitCacheFlag)) {
                getPageCache().remove("submitCache");
                return;
            }
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Null, empty and multi-row selections are all rejected, so the check below only ever
            // looks at one bill.
            if (selectedRows == null || selectedRows.size() == 0 || selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许批量提交。",
                        "SupplierInvitationList_12", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The list's bill form id names the entity to load; the text before its first
            // underscore is the app, so bid_xxx gives "bid".
            String entityId = ((IListView) this.getView()).getBillFormId();
            String appId = entityId.split("_")[0];

            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            // The selected row carries only a key, so the full bill with its section entries is
            // loaded by that key.
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityId);

            if (entityId.endsWith("supplierinvitation")) {
                String yqhCheck = getPageCache().get("yqhCheck");
                String yqhCheckResult = getPageCache().get("yqhCheckResult");
                // For supplier invitations, submit is cancelled silently when yqhCheck is present
                // and yqhCheckResult is anything other than "1". closedCallBack writes "0" there
                // after a close that is not a confirmation.
                if (StringUtils.isNotEmpty(yqhCheck) && !"1".equals(yqhCheckResult)) {
                    args.setCancel(true);
                    return;
                }
            }
            HashMap<Object, DynamicObject> supplierBizPartnerMap = null;
            // Project bills read their suppliers from bidrollsection; every other bill reads them
            // from bidsection.
            if (entityId.endsWith("project")) {
                supplierBizPartnerMap = getSupplierBizPartner(appId, "bidrollsection", dataEntity);
            } else {
                supplierBizPartnerMap = getSupplierBizPartner(appId, "bidsection", dataEntity);
            }

            // When no supplier maps to a business partner there is nothing to compare, so submit
            // proceeds.
            if (!supplierBizPartnerMap.isEmpty()) {
                checkData(appId, entityId, dataEntity, supplierBizPartnerMap, args);
            }
        }
    }

    /**
     * Turns each enabled partner user of the mapped partners into a VerificationSupplierEntity and
     * keeps users seen under more than one partner entry. If any remain, it cancels submit and
     * opens the acknowledgement modal, passing the loaded bill's primary key straight through as
     * dataId.
     */
    public void checkData(String appId, String entityId, DynamicObject dataEntity,
                          HashMap<Object, DynamicObject> supplierBizPartnerMap, BeforeDoOperationEventArgs args) {
        List<VerificationSupplierEntity> vSupplierEntityList = new ArrayList<>();
        // Only partner-user rows whose enable is "1" and whose partner is a key of the map are
        // fetched, all in one query.
        DynamicObject[] bizPartnerUserArray = BusinessDataServiceHelper.load(
                "bos_bizpartneruser",
                "user,bizpartner",
                new QFilter[]{
                        new QFilter("bizpartner", "in", supplierBizPartnerMap.keySet()),
                        new QFilter("enable","=","1")
                });

        for (DynamicObject bizPartnerUser : bizPartnerUserArray) {
            DynamicObject user = bizPartnerUser.getDynamicObject("user");
            DynamicObject bizPartner = bizPartnerUser.getDynamicObject("bizpartner");
            // Rows lacking either a user or a partner are skipped.
            if (bizPartner != null && user != null) {
                DynamicObject supplier = supplierBizPartnerMap.get(bizPartner.getPkValue());
                VerificationSupplierEntity verSupEntity = new VerificationSupplierEntity();
                verSupEntity.setSupplierId(supplier.getLong("id"));
                verSupEntity.setSupplierName(supplier.getString("name"));
                verSupEntity.setUserId(user.getLong("id"));
                verSupEntity.setBizPartnerId(bizPartner.getLong("id"));
                verSupEntity.setName(user.getString("name"));
                verSupEntity.setUserName(user.getString("username"));
                verSupEntity.setPhone(user.getString("phone"));
                verSupEntity.setEmail(user.getString("email"));
                verSupEntity.setEnable(user.getString("enable"));
                vSupplierEntityList.add(verSupEntity);
            }
        }

        // key:userId  value:List<VerificationSupplierEntity>
        Map<Long, List<VerificationSupplierEntity>> verSupGroupMap = vSupplierEntityList.stream().collect(
                Collectors.groupingBy(VerificationSupplierEntity::getUserId));

        // Example: a user bound to the partners of suppliers A and B has a two-entry group and is
        // kept with both entries. A user tied to a single supplier is dropped.
        List<VerificationSupplierEntity> resultList = new ArrayList<>();
        for (Map.Entry<Long, List<VerificationSupplierEntity>> verSupGroupData : verSupGroupMap.entrySet()) {
            List<VerificationSupplierEntity> verSupList = verSupGroupData.getValue();
            // 供应商大于1才算存在串标的风险
            if (verSupList.size() > 1) {
                resultList.addAll(verSupList);
            }
        }

        // 校验结果不为空，弹出弹框由用户点击【我已知悉上述情况，并确认本轮报价提交】，点击该按钮后报价提交成功
        if (CollectionUtils.isNotEmpty(resultList)) {
            // Submit is cancelled here and resumes only through closedCallBack after the modal
            // confirms.
            args.setCancel(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            // Only "bid" selects bid_monument; every other app gets rebm_monument.
            if ("bid".equals(appId)) {
                formShowParameter.setFormId("bid_monument");
            } else {
                formShowParameter.setFormId("rebm_monument");
            }
            formShowParameter.setHasRight(true);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            formShowParameter.setStatus(OperationStatus.EDIT);
            // The parameter keys are the ones BidMonumentEdit reads; dataId here is the loaded
            // bill's primary key value.
            formShowParameter.setCustomParam("dataList", JSON.toJSONString(resultList));
            formShowParameter.setCustomParam("appId", appId);
            formShowParameter.setCustomParam("bizSource", entityId);
            formShowParameter.setCustomParam("dataId", dataEntity.getPkValue());
            // This callback id must match the one checked in closedCallBack.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "submitCloseCallBack"));
            this.getView().showForm(formShowParameter);
            return;
        }

    }

    /**
     * Collects the distinct supplier keys from every supplierentry row of the named section
     * collection. It maps each supplier's business partner key to that supplier's record from
     * resm_official_supplier for rebm or bd_supplier for bid; any other app returns an empty map.
     */
    public HashMap<Object, DynamicObject> getSupplierBizPartner(String appId, String sectionFiled,
                                                                DynamicObject dataEntity) {
        HashMap<Object, DynamicObject> supplierBizPartnerMap = new HashMap<>();
        // The sorted set removes a supplier repeated across sections.
        TreeSet<Object> supplierIdSet = new TreeSet<>();
        DynamicObjectCollection bidRollSectionCol = dataEntity.getDynamicObjectCollection(sectionFiled);

        for (DynamicObject bidRollSection : bidRollSectionCol) {
            DynamicObjectCollection supplierEntryCol = bidRollSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier != null) {
                    supplierIdSet.add(supplier.getPkValue());
                }
            }
        }

        // One distinct supplier cannot produce a user shared across suppliers, so the lookup is
        // skipped.
        if (!supplierIdSet.isEmpty() && supplierIdSet.size() > 1) {
            if ("rebm".equals(appId)) {
                DynamicObject[] resmSupplierArray = BusinessDataServiceHelper.load(
                        "resm_official_supplier",
                        "name,bizpartner",
                        new QFilter[]{
                                new QFilter("id", "in", supplierIdSet)
                        });
                for (DynamicObject resmSupplier : resmSupplierArray) {
                    DynamicObject bizPartner = resmSupplier.getDynamicObject("bizpartner");
                    if (bizPartner != null) {
                        // Suppliers that share a business partner overwrite each other in the map,
                        // and the last one loaded wins.
                        supplierBizPartnerMap.put(bizPartner.getPkValue(), resmSupplier);
                    }
                }
            } else if ("bid".equals(appId)) {
                DynamicObject[] bdSupplierArray = BusinessDataServiceHelper.load(
                        "bd_supplier",
                        "name,bizpartner",
                        new QFilter[]{
                                new QFilter("id", "in", supplierIdSet)
                        });
                for (DynamicObject bdSupplier : bdSupplierArray) {
                    DynamicObject bizPartner = bdSupplier.getDynamicObject("bizpartner");
                    if (bizPartner != null) {
                        supplierBizPartnerMap.put(bizPartner.getPkValue(), bdSupplier);
                    }
                }
            }
        }
        return supplierBizPartnerMap;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String returnData = (String) event.getReturnData();
        if ("submitCloseCallBack".equals(event.getActionId())) {
            // A "confirm" return stores "1" in submitCache and reruns submit; beforeDoOperation
            // then consumes the flag and skips the check once.
            if ("confirm".equals(returnData)) {
                // 通过前端cache做判断标识，防止再次进入本插件校验逻辑再判断一次
                getPageCache().put("submitCache", "1");
                this.getView().invokeOperation("submit");
            } else {
                // Any other result marks yqhCheckResult as "0", so the supplier invitation gate
                // treats the check as not passed.
                getPageCache().put("yqhCheckResult", "0");
            }
        }
    }


    /**
     * Reads the third segment of the package name: kd.scm.bid.formplugin.verification gives "bid".
     */
    public String getAppId() {
        return this.getClass().getPackage().getName().split("\\.")[2];
    }
}
