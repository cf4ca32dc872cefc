/*
 * Fills a read-only attachment panel with a supplier's bid files, picking one of four paths from
 * the form's custom parameters, then shows or hides toolbar items from the parent bill's status.
 * afterBindData reads the flags once and branches: a clarification record's attachments, a plain
 * view that only copies section, supplier and type into the model, files taken from a bid-opening
 * record after scoring, or files looked up from online bid records on the back-bid path. The
 * scoring path copies each file into the temporary file cache through buildAttachmentDataFromEdit,
 * so the panel gets fresh URLs. beforeClosed reports the panel's attachment count to the opener,
 * except on the back-bid path.
 */
package kd.scm.bid.formplugin.bill;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 功能描述： 供应商投标文件编辑
 *
 */
public class BidSupplierFileEditUI extends AbstractBasePlugIn {

    /**
     * The branches are tested in order, so the scoring branch runs only when fromClarifyFlag is
     * false and isFromBackBid is present, and the last branch also needs tendergrading false.
     * Every path needs a parent view, because the toolbar step at the end reads its model.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        boolean tenderGrading = false;
        boolean fromClarifyFlag = false;
        try {
            // Unboxing a missing parameter throws and the empty catch swallows it; because
            // tendergrading is read first, its absence also skips reading fromClarifyFlag, leaving
            // both flags false.
            tenderGrading = (boolean) this.getView().getFormShowParameter().getCustomParam("tendergrading");
            fromClarifyFlag = (Boolean) this.getView().getFormShowParameter().getCustomParam("fromClarifyFlag");
        } catch (Exception ex) {

        }
        //投标人补正/修改 走这逻辑
        if (fromClarifyFlag) {
            String clarifyNewDataId = (String) this.getView().getFormShowParameter().getCustomParam("clarifyNewDataId");
            String attachKey = (String) this.getView().getFormShowParameter().getCustomParam("attachKey");
            String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
            // The caller supplies the form id, record id and attachment key, so the files come
            // straight from whichever record the clarification points at.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId,
                    clarifyNewDataId, attachKey);
            AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
            attachmentPanel.bindData(attachments);
        } else if (!fromClarifyFlag && param.getCustomParam("isFromBackBid") == null) {
            // Reached when no back-bid marker is passed; only model fields are set here, and this
            // method binds nothing to the panel on this path.
            this.getView().setStatus(OperationStatus.VIEW);

            // supplierId is copied only together with sectionId, so a supplier passed without a
            // section is ignored.
            if (param.getCustomParam("sectionId") != null) {
                this.getModel().setValue("sectionId", param.getCustomParam("sectionId"));
                this.getModel().setValue("supplierId", param.getCustomParam("supplierId"));
            }
            String type = (String) param.getCustomParam("type");
            this.getModel().setValue("type", type);
            // Clearing the changed flag keeps the programmatic setValue calls above from counting
            // as user edits.
            this.getModel().setDataChanged(false);
        } else if (tenderGrading) {//评分后展示附件
            tenderGrading = (boolean) this.getView().getFormShowParameter().getCustomParam("tendergrading");
            Long bidOpenId = (Long) this.getView().getFormShowParameter().getCustomParam("bidopenid");
            String sectionName = (String) this.getView().getFormShowParameter().getCustomParam("sectionName");
            Long supplierId = (Long) this.getView().getFormShowParameter().getCustomParam("supplierId");
            String typeName = (String) param.getCustomParam("typeName");
            // The entity name is built from the package segment, e.g. "bid" gives "bid_bidopen";
            // only the listed section, supplier entry and attachment fields are loaded.
            DynamicObject tempBidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, this.getAppId() + "_bidopen",
                    "id,bidsection,sectionname,supplierentry,supplier,supplier_techattach,supplier_comattach");
            if (tempBidOpen != null) {
                DynamicObjectCollection bidSectionCol = tempBidOpen.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidSection : bidSectionCol) {
                    String currentSectionName = bidSection.getString("sectionname");
                    // Sections are matched by name, not id, and sectionName must be passed since
                    // equals is called on it; every matching section and supplier entry binds the
                    // panel again, so the last match wins.
                    if (sectionName.equals(currentSectionName)) {
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            // Each supplier entry must have a supplier set, and the supplierId
                            // parameter has to arrive as a Long for the cast and equals to match.
                            Long currentSupplierId = (Long) supplierEntry.getDynamicObject("supplier").getLong("id");
                            if (supplierId.equals(currentSupplierId)) {
                                List<DynamicObject> fileList = new ArrayList<>();
                                // typeName "techattachment" selects the technical files; any other
                                // value, including null, selects the commercial files.
                                if ("techattachment".equals(typeName)) {
                                    DynamicObjectCollection techAttachCol = supplierEntry.getDynamicObjectCollection("supplier_techattach");
                                    techAttachCol.forEach(t -> fileList.add(t.getDynamicObject("fbasedataid")));
                                } else {
                                    DynamicObjectCollection comAttachCol = supplierEntry.getDynamicObjectCollection("supplier_comattach");
                                    comAttachCol.forEach(t -> fileList.add(t.getDynamicObject("fbasedataid")));
                                }
                                // Each attachment row holds its file record in fbasedataid, which
                                // is what the builder reads.
                                List<Map<String, Object>> attachmentList = buildAttachmentDataFromEdit(fileList);
                                AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
                                attachmentPanel.bindData(attachmentList);
                            }
                        }
                    }
                }
            }

        } else {

            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "bar_close");
            Map<String, Object> activeItem = new HashMap<>();
            activeItem.put("l", "4");
            this.getView().updateControlMetadata("attachmentpanelap", activeItem);


            Boolean isHistory = (Boolean) param.getCustomParam("isHistory");
            Boolean isFromBackBid = (Boolean) param.getCustomParam("isFromBackBid");
            // Only non-history back-bid views load files; a null isHistory or isFromBackBid leaves
            // the panel empty.
            if (isFromBackBid != null && isFromBackBid && isHistory != null && !isHistory) {
                getAttachments(param);
            }
        }

        // 根据单据状态控制工具栏按钮显示
        String billStatus = "";
        // On the scoring path the bill whose status matters is two views up, one level above the
        // usual parent.
        if (tenderGrading) {
            billStatus = this.getView().getParentView().getParentView().getModel().getDataEntity(true).getString("billstatus");
        } else {
            billStatus = this.getView().getParentView().getModel().getDataEntity(true).getString("billstatus");
        }
        // Any status other than DISBEGIN or SAVE shows baritemap and hides bar_close; for those
        // two statuses baritemap is hidden and bar_close keeps whatever the branches above set.
        if (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus)
                && !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, "baritemap");
            this.getView().setVisible(Boolean.FALSE, "bar_close");
        } else {
            this.getView().setVisible(Boolean.FALSE, "baritemap");
        }

    }

    /**
     * 供应商投标文件组装附件参数
     * 1. 部分数据是存在于缓存中，需要做一次缓存处理
     * 2. 其余数据通过缓存数据生成附件所需要的数据
     */
    private List<Map<String, Object>> buildAttachmentDataFromEdit(List<DynamicObject> fileList) {
        List<Map<String, Object>> attachDataList = new ArrayList<>();
        // 初始化数据
        fileList.forEach(attach -> {
            Map<String, Object> attachMap = new HashMap<>();
            attachMap.put("description", attach.getString("description"));
            attachMap.put("type", attach.getString("type"));
            InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attach.getString("url"));
            String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(attach.getString("name"), new BufferedInputStream(inputStream), 7200);
            attachMap.put("url", saveUrl);
            // A new uid is made per file, and entityNum and billPkId come from this form, so the
            // entries refer to this form rather than the source bid-opening record.
            attachMap.put("uid", this.getUid());
            attachMap.put("name", attach.getString("name"));
            attachMap.put("size", attach.get("size"));
            attachMap.put("fattachmentpanel", "attachmentpanel");
            attachMap.put("entityNum", this.getView().getEntityId());
            attachMap.put("billPkId", String.valueOf(this.getModel().getValue("id")));
            attachMap.put("fcreatemen", attach.get("creator"));
            attachMap.put("fmodifytime", attach.get("modifytime"));
            attachMap.put("status", "success");
            attachMap.put("client", null);
            attachDataList.add(attachMap);
        });
        return attachDataList;
    }

    /**
     * 唯一标识
     *
     * @return java.lang.StringBuffer
     */
    private StringBuffer getUid() {
        // Produces strings like "rc-upload-<current epoch millis>-<n>".
        StringBuffer uid = new StringBuffer("rc-upload-");
        uid.append(new Date().getTime());
        uid.append('-');
        SecureRandom random = new SecureRandom();
        // nextDouble lies in [0, 1), so n ranges from 1 to 10; e.g. 0.37 gives 1 + 3.7 = 4.7,
        // truncated to 4.
        int index = (int) (1 + random.nextDouble() * 10);
        uid.append(index);
        return uid;
    }

    /**
     * 关闭界面回传附件数量
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        // Views opened on the back-bid path return nothing, so the opener receives no data when
        // they close.
        if (param.getCustomParam("isFromBackBid") == null) {
            AttachmentPanel panel = this.getView().getControl("attachmentpanelap");
            IAttachmentModel field = panel.getAttachmentModel();
            // size is the number of attachments the panel's attachment model currently holds for
            // the attachmentpanelap key.
            int size = field.getData(this.getModel(), "attachmentpanelap").size();

            Map<String, Object> map = new HashMap<>();
            map.put("size", size);
            // clickFieldName, clickRow and supplierId are echoed back unchanged from the show
            // parameters, while sectionId comes from the model and billid from bidopenid.
            map.put("clickFieldName", param.getCustomParam("clickFieldName"));
            map.put("clickRow", param.getCustomParam("clickRow"));
            map.put("sectionId", this.getModel().getValue("sectionId"));
            map.put("supplierId", param.getCustomParam("supplierId"));
            map.put("billid", param.getCustomParam("bidopenid"));
            this.getView().returnDataToParent(map);
        }
    }

    /**
     * Finds the supplier's online bid for the project and binds its files: first a submitted
     * record, then, for a re-bid, the record with the most rounds.
     */
    private void getAttachments(FormShowParameter param) {
        Long bidProjectId = (Long) param.getCustomParam("bidProjectId");
        // supplierId is parsed from its string form, so it may arrive as a String or a number,
        // while bidProjectId and bidpublishid must be Long; a missing supplierId throws here.
        Long supplierId = Long.parseLong(param.getCustomParam("supplierId").toString());
        Long bidPublishId = (Long) param.getCustomParam("bidpublishid");
        String typeName = (String) param.getCustomParam("typeName");
        String sectionName = (String) param.getCustomParam("sectionName");

        QFilter filter = new QFilter("bidproject", "=", bidProjectId);
        QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getVal());


        String onlineBidFormId = getTenAppId() + "_" + "online_bid";
        DynamicObject onlineBidData;
        // bidpublishid narrows the search only when given; loadSingle yields one matching record
        // or null.
        if (bidPublishId != null) {
            QFilter bidPublishIdFilter = new QFilter("bidpublishid", "=", bidPublishId);
            onlineBidData = BusinessDataServiceHelper.loadSingle(onlineBidFormId, "id", new QFilter[]{filter, supplierFilter, bidPublishIdFilter, statusFilter});
        } else {
            onlineBidData = BusinessDataServiceHelper.loadSingle(onlineBidFormId, "id", new QFilter[]{filter, supplierFilter, statusFilter});
        }
        // 如果没有找到已提交的数据，则要查询补投标数据
        if (onlineBidData == null) {
            // Only the re-bid marker "1" enables the fallback; otherwise a missing submitted
            // record leaves the panel empty.
            Object isfromrebid = this.getView().getFormShowParameter().getCustomParam("isfromrebid");
            if ("1".equals(isfromrebid)) {
                // The fallback drops the status filter, so records in any status count, and it
                // filters on bidpublishid even when that is null.
                DynamicObject[] onlineBidDatas = BusinessDataServiceHelper.load(onlineBidFormId, "id,rounds", new QFilter[]{filter, supplierFilter, new QFilter("bidpublishid", "=", bidPublishId)});
                // 没有数据
                if (onlineBidDatas == null || onlineBidDatas.length == 0) {
                    return;
                }
                // 取最大补投轮数
                for (DynamicObject onlineBid : onlineBidDatas) {
                    // Keeps the record with the highest rounds; on a tie the earlier one stays,
                    // e.g. rounds 1, 3, 3 keeps the first 3.
                    if (onlineBidData == null) {
                        onlineBidData = onlineBid;
                    } else {
                        int rounds = onlineBid.getInt("rounds");
                        int oldRounds = onlineBidData.getInt("rounds");
                        if (rounds > oldRounds) {
                            onlineBidData = onlineBid;
                        }
                    }
                }
            }

        }
        if (onlineBidData != null) {
            // "inviteattachment" files hang off the online bid header, with typeName used as the
            // attachment key; other types are read from the per-section detail record.
            if ("inviteattachment".equals(typeName)) {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(onlineBidFormId, onlineBidData.getPkValue(), typeName);
                AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
                attachmentPanel.bindData(attachments);
            } else {
                String onlineBidDetailFormId = getTenAppId() + "_" + "online_bid_detail";
                // The detail is found by section name plus the parent online bid id; if none
                // matches, the panel stays unbound.
                DynamicObject onlineBidDetail = BusinessDataServiceHelper.loadSingle(onlineBidDetailFormId, "id",
                        new QFilter[]{new QFilter("sectionname", "=", sectionName), new QFilter("onlinebidid", "=", onlineBidData.getPkValue())});
                if (onlineBidDetail != null) {
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId, onlineBidDetail.getPkValue(), typeName);
                    AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
                    attachmentPanel.bindData(attachments);
                }
            }

        }
    }

    // 获取租户应用ID
    public String getTenAppId() {
        // Reads the third package segment of the runtime class, e.g. kd.scm.bid gives "bid" and so
        // "ten"; only "rebm" maps to "resp".
        String appId = this.getClass().getPackage().getName().split("\\.")[2];
        if ("rebm".equals(appId)) {
            return "resp";
        }
        return "ten";
    }


    /**
     * Returns the same third package segment unmapped, "bid" for this package, which prefixes the
     * bid-opening entity name.
     */
    public String getAppId() {
        return this.getClass().getPackage().getName().split("\\.")[2];
    }
}
