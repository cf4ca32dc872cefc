/*
 * Repairs a bid-opening record by copying the supplier's attachments from a chosen online-bid
 * record into it. The user picks a bid project first; the bid-opening and online-bid pickers are
 * filtered to that project, and changing the project clears both choices. On audit,
 * beforeDoOperation loads the online bid, its detail rows and the bid opening, then
 * saveBidOpenData groups the source attachments into one keyed map and writes them into the
 * matching supplier entries of each section before saving. afterDoOperation then records the
 * outcome in bizstatus, and unaudit is always refused.
 */
package kd.scm.bid.formplugin.repair;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.util.BidDynamicObjectUtil;

/**
 * @description: 修复在线投标数据同步到开标节点附件
 *
 */
public class BidOpenFileRepair extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Suffixes appended to a detail row's primary key so its tech, business and other attachment
     * lists can share one map without colliding; for a detail key 123, the keys become 123_tech,
     * 123_bus and 123_other.
     */
    private static final String TECH_SUFFIX = "_tech";
    private static final String BUS_SUFFIX = "_bus";
    private static final String OTHER_SUFFIX = "_other";

    /**
     * Registers this plugin on the three picker fields so that beforeF7Select receives their
     * events; bidproject matches neither branch there, so its list is left unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bidProjectF7 = (BasedataEdit)this.getView().getControl("bidproject");
        bidProjectF7.addBeforeF7SelectListener(this);
        BasedataEdit bidOpenF7 = (BasedataEdit)this.getView().getControl("bidopen");
        bidOpenF7.addBeforeF7SelectListener(this);
        BasedataEdit onlineBidF7 = (BasedataEdit)this.getView().getControl("onlinebid");
        onlineBidF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The copy runs before the audit itself, so any exception thrown in this branch stops the
        // audit.
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 获取招标立项、开标、在线投标信息
            DynamicObject selectBidProject = dataEntity.getDynamicObject("bidproject");
            DynamicObject selectBidOpen = dataEntity.getDynamicObject("bidopen");
            DynamicObject selectOnlineBid = dataEntity.getDynamicObject("onlinebid");
            // appId is the entity type id up to its first underscore; if that prefix is bid,
            // tenAppId becomes ten, and any other prefix gives resp.
            String appId = selectBidProject.getString("entitytypeid").split("_")[0];
            String tenAppId = getTenAppId(appId);
            // 加载在线投标
            DynamicObject onlineBid = BusinessDataServiceHelper.loadSingle(selectOnlineBid.getPkValue(),
                    tenAppId + "_online_bid");
            // If the online bid cannot be loaded, nothing is copied and the audit goes on.
            if(onlineBid != null) {
                // 获取在线投标包件数据
                DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(
                        tenAppId + "_online_bid_detail",
                        BidDynamicObjectUtil.getAllSelectProperties(tenAppId + "_online_bid_detail"),
                        new QFilter[]{new QFilter("onlinebidid", "=", onlineBid.getPkValue())});
                // Detail rows are looked up by their onlinebidid link; finding none aborts the
                // audit.
                if(onlineBidDetailArray == null || onlineBidDetailArray.length == 0) {
                    throw new KDBizException("未找到在线投标详情数据，数据异常");
                }
                // 获取开标数据
                DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(selectBidOpen.getPkValue(),
                        appId + "_bidopen");
                if(bidOpen == null) {
                    throw new KDBizException("未找到开标数据，数据异常");
                }
                // 保存开标数据
                saveBidOpenData(appId, onlineBid, onlineBidDetailArray, bidOpen);
            }
        } else if("unaudit".equals(operateKey)) {
            throw new KDBizException("修复数据不支持反审核");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only the audit result is recorded: bizstatus is set on the page data to success or fail,
        // and updateView refreshes that field on screen.
        if("audit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if(operationResult.isSuccess()) {
                dataEntity.set("bizstatus", "success");
            } else {
                dataEntity.set("bizstatus", "fail");
            }
            this.getView().updateView("bizstatus");
        }
    }

    /**
     * Returns without copying or saving when the online bid has no supplier, because the supplier
     * id is what selects the target entries.
     */
    public void saveBidOpenData(String appId, DynamicObject onlineBid, DynamicObject[] onlineBidDetailArray,
                                DynamicObject bidOpen) {
        String tenAppId = getTenAppId(appId);
        DynamicObject supplier = onlineBid.getDynamicObject("supplier");
        if (supplier == null) {
            return;
        }
        String supplierId = supplier.getString("id");
        List<Object> onlineBidDetailPkList = new ArrayList<>(16);
        HashMap<String,DynamicObject> onlineBidDetailMap = new HashMap<>(16);
        // Detail rows are keyed by section name, so if two rows share a section name the later one
        // wins; every primary key still goes into the list for the batch attachment lookups.
        for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
            String sectionName = onlineBidDetail.getString("sectionname");
            onlineBidDetailMap.put(sectionName, onlineBidDetail);
            onlineBidDetailPkList.add(onlineBidDetail.getPkValue());
        }
        // 组织投标方在线投标附件
        String onlineBidDetailFormId = tenAppId + "_online_bid_detail";
        HashMap<String, List<Map<String, Object>>> fileMap = new HashMap<>(5);
        // The header's invite attachments are keyed by the online bid's primary key alone, with no
        // suffix.
        List<Map<String, Object>> inviteFileList = AttachmentServiceHelper
                .getAttachments(tenAppId + "_online_bid", onlineBid.getPkValue(), "inviteattachment", false);
        if (!CollectionUtils.isEmpty(inviteFileList)) {
            fileMap.put(onlineBid.getPkValue().toString(), inviteFileList);
        }
        // The later lookups rebuild each key from a detail's primary key plus a suffix, so an
        // entry is found only when this map's key is that key's string form; empty lists are never
        // stored.
        Map<String, List<Map<String, Object>>> techFileMap = AttachmentServiceHelper
                .getAttachments(onlineBidDetailFormId, onlineBidDetailPkList.toArray(), "techattachment", false);
        if (!CollectionUtils.isEmpty(techFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> techFileMapData : techFileMap.entrySet()) {
                List<Map<String, Object>> fileList = techFileMapData.getValue();
                if (!CollectionUtils.isEmpty(fileList)) {
                    fileMap.put(techFileMapData.getKey() + TECH_SUFFIX, fileList);
                }
            }
        }
        Map<String, List<Map<String, Object>>> busFileMap = AttachmentServiceHelper
                .getAttachments(onlineBidDetailFormId, onlineBidDetailPkList.toArray(), "busattachment", false);
        if (!CollectionUtils.isEmpty(busFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> busFileMapData : busFileMap.entrySet()) {
                List<Map<String, Object>> fileList = busFileMapData.getValue();
                if (!CollectionUtils.isEmpty(fileList)) {
                    fileMap.put(busFileMapData.getKey() + BUS_SUFFIX, fileList);
                }
            }
        }
        Map<String, List<Map<String, Object>>> otherFileMap = AttachmentServiceHelper
                .getAttachments(onlineBidDetailFormId, onlineBidDetailPkList.toArray(), "otherattachment", false);
        if (!CollectionUtils.isEmpty(otherFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> otherFileMapData : otherFileMap.entrySet()) {
                List<Map<String, Object>> fileList = otherFileMapData.getValue();
                if (!CollectionUtils.isEmpty(fileList)) {
                    fileMap.put(otherFileMapData.getKey() + OTHER_SUFFIX, fileList);
                }
            }
        }

        // 标段
        DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
        // Only supplier entries in a section whose name matches a detail row, and whose supplier
        // id equals the online bid's supplier, are changed; all other entries are left untouched.
        for (int i = 0; i < bidSectionColl.size(); i++) {
            DynamicObject bidSection = bidSectionColl.get(i);
            String sectionName = bidSection.getString("sectionname");
            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
            for (int j = 0; j < supplierEntryColl.size(); j++) {
                DynamicObject supplierEntry = supplierEntryColl.get(j);
                DynamicObject bidOpenSupplier = supplierEntry.getDynamicObject("supplier");
                DynamicObject onlineBidDetail = onlineBidDetailMap.get(sectionName);
                boolean supplierFlag = supplierId.equals(bidOpenSupplier.getString("id"));

                // 附件复制
                if(onlineBidDetail != null && supplierFlag) {
                    // Field mapping: the header invite files go to tenattach, while the detail's
                    // other, tech and business files go to otherattach, techattach and comattach;
                    // a category with no stored files gives a null list here.
                    copyToEntryAttach(fileMap.get(onlineBid.getPkValue().toString()),
                            supplierEntry, "supplier_tenattach");
                    copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + OTHER_SUFFIX),
                            supplierEntry, "supplier_otherattach");
                    copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + TECH_SUFFIX),
                            supplierEntry, "supplier_techattach");
                    copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + BUS_SUFFIX),
                            supplierEntry, "supplier_comattach");
                    BizLog.log("投标反写--"+" 附件信息：" + sectionName + " 供应商名称：" +
                            bidOpenSupplier.getString("name") + " 标段id: " + bidSection.getPkValue());
                }
            }
        }
        // The bid opening is saved once after every section is processed, even when no entry
        // matched.
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    /**
     * 附件复制到供应商附件
     * @param inviteFileList
     * @param supplierEntry
     * @param entryProperty
     */
    protected void copyToEntryAttach(List<Map<String, Object>> inviteFileList,
                                     DynamicObject supplierEntry, String entryProperty) {
        List<DynamicObject> inviteAttachments =
                BidFileHelper.copyToEntryAttachment(inviteFileList);
        DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
        inviteAttachFiles.clear();
        inviteAttachments.stream().forEach(item -> {
            DynamicObject inviteAttach = inviteAttachFiles.addNew();
            inviteAttach.set("fbasedataid", item);
        });
        supplierEntry.set(entryProperty, inviteAttachFiles);
    }

    /**
     * Clearing bidopen and onlinebid when the project changes keeps both choices within the
     * project that the picker filters enforce.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "bidproject")) {
            this.getModel().setValue("bidopen", null);
            this.getModel().setValue("onlinebid", null);
        }
    }

    /**
     * Both the bidopen and onlinebid lists are filtered on the bidproject field equal to the
     * chosen project's primary key; with no project chosen, the picker is cancelled and a tip asks
     * the user to pick one first.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "bidopen")) {
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            if (bidProject == null) {
                this.getView().showTipNotification(ResManager.
                        loadKDString("请先选择招标立项", "", "scm-bid-formplugin"));
                event.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals(fieldKey, "onlinebid")) {
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            if (bidProject == null) {
                this.getView().showTipNotification(ResManager.
                        loadKDString("请先选择招标立项", "", "scm-bid-formplugin"));
                event.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Maps ten to bid and every other value to rebm, the reverse direction of getTenAppId.
     */
    public static String getBidAppId(String appId) {
        return "ten".equals(appId) ? "bid" : "rebm";
    }

    /**
     * Maps bid to ten and every other value, null included, to resp; this decides the online-bid
     * form ids loaded during audit.
     */
    public static String getTenAppId(String appId) {
        return "bid".equals(appId) ? "ten" : "resp";
    }
}
