package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();

    private DynamicObjectType getEntryType(String parentBillId, String entryId) {
        DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        DynamicObject parent = new DynamicObject(parentDT);
        DynamicObjectCollection entryCol = (DynamicObjectCollection) parent.getDynamicObjectCollection(entryId);
        DynamicObjectType entryDT = entryCol.getDynamicObjectType();
        return entryDT;
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel panel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        panel.addUploadListener(this);
        this.addItemClickListeners(new String[]{"proficient_list", "tbmain"});
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("supplierentry");
        entryGrid.addCellClickListener(this);
        EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
        sectionGrid.addCellClickListener(this);
        BasedataEdit bidevalTemplate = (BasedataEdit) this.getView().getControl("bidevaltemplate");
        bidevalTemplate.addBeforeF7SelectListener(this);
        BasedataEdit quotationscoresch = (BasedataEdit) this.getView().getControl("quotationscoresch");
        quotationscoresch.addBeforeF7SelectListener(this);
    }

    protected boolean needHandleSupplier() {
        return true;
    }

    protected boolean needFlagNewSupplier() {
        Boolean needflagnewsupplier = (Boolean) this.getModel().getDataEntity(true).get("needflagnewsupplier");
        if (needflagnewsupplier != null && needflagnewsupplier.booleanValue()) {
            return true;
        }
        return false;
    }

    protected boolean needContact() {
        return true;
    }

    public void cellClick(CellClickEvent paramCellClickEvent) {
        String itemName = paramCellClickEvent.getFieldKey();
        int rowCount = paramCellClickEvent.getRow();
        if ("operationcolumnap".equals(itemName)) {
            List<String> exportFails = new ArrayList(10);
            EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
            IEntryOperate sectionOperate = sectionGrid.getModel();
            String sectionId = "";
            String sectionName = "";
            int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
            DynamicObject sectionEntry = (DynamicObject) sectionOperate.getEntryRowEntity("bidsection", sectionRow);
            if (sectionEntry != null) {
                sectionId = sectionEntry.getString("id");
                sectionName = sectionEntry.getString("sectionname");
            }
            EntryGrid grid = (EntryGrid) paramCellClickEvent.getSource();
            IEntryOperate operate = grid.getModel();
            int row = paramCellClickEvent.getRow();
            DynamicObject supplierEntry = (DynamicObject) operate.getEntryRowEntity(grid.getKey(), row);
            String supplierId = "";
            String supplierName = "";
            if (supplierEntry != null) {
                DynamicObject supplier = (DynamicObject) supplierEntry.getDynamicObject("supplier");
                supplierId = supplier.getString("id");
                supplierName = supplier.getString("name");
                if (sectionId.equals("")) {
                    return;
                }
                if (supplierId.equals("")) {
                    return;
                }
                String fileName = supplierName + sectionName + String.format(ResManager.loadKDString("投标文件", "BidOpenEditUI_28", "scm-bid-formplugin", new Object[0]));
                DynamicObjectCollection techAttach = supplierEntry.getDynamicObjectCollection("supplier_techattach");
                DynamicObjectCollection comAttach = supplierEntry.getDynamicObjectCollection("supplier_comattach");
                DynamicObjectCollection tenAttach = supplierEntry.getDynamicObjectCollection("supplier_tenattach");
                DynamicObjectCollection otherAttach = supplierEntry.getDynamicObjectCollection("supplier_otherattach");
                ArrayList<Long> attachmentIds = new ArrayList();
                if (!techAttach.isEmpty()) {
                    (techAttach).forEach((attachment) -> {
                        Long id = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                        attachmentIds.add(id);
                    });
                }
                if (!comAttach.isEmpty()) {
                    (comAttach).forEach((attachment) -> {
                        Long id = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                        attachmentIds.add(id);
                    });
                }
                if (!tenAttach.isEmpty()) {
                    (tenAttach).forEach((attachment) -> {
                        Long id = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                        attachmentIds.add(id);
                    });
                }
                if (!otherAttach.isEmpty()) {
                    (otherAttach).forEach((attachment) -> {
                        Long id = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                        attachmentIds.add(id);
                    });
                }
                this.getView().download(BidFileHelper.downloadByAttachmentIds(fileName, attachmentIds));
                if (attachmentIds.size() == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有可下载的文件。", "BidOpenEditUI_27", "scm-bid-formplugin", new Object[0]));
                } else {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%1$s个文件下载成功。", "BidOpenEditUI_28", "scm-bid-formplugin", new Object[0]), attachmentIds.size()));
                }
            }
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (!"sectionname".equals(itemName) && !"seq".equals(itemName)) {
                if ("purdetail".equals(itemName)) {
                    Long id = (Long) this.getModel().getValue("id");
                    DynamicObject bidopen = this.bidOpenService.getBidOpenById(id);
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(((DynamicObject) bidopen.getDynamicObject("bidproject")).getPkValue(), this.getOpenAppId() + "_project");
                    boolean isMaterialpur = bidProject.getBoolean("ismaterialpur");
                    boolean isratebidding = bidProject.getBoolean("isratebidding");
                    int bidType = bidProject.getInt("bidType");
                    EntryGrid grid = (EntryGrid) paramCellClickEvent.getSource();
                    IEntryOperate operate = grid.getModel();
                    int row = paramCellClickEvent.getRow();
                    DynamicObject supplierEntry = (DynamicObject) operate.getEntryRowEntity(grid.getKey(), row);
                    String supplierid = "";
                    DynamicObject supplier = (DynamicObject) supplierEntry.getDynamicObject("supplier");
                    supplierid = supplier.getString("id");
                    Object isNew = supplierEntry.get("isnew");
                    IEntryOperate operation = this.getModel();
                    operation.setEntryCurrentRowIndex("bidsection", this.getModel().getEntryCurrentRowIndex("bidsection"));
                    int currentSupplierIndex = operation.getEntryCurrentRowIndex("supplierentry");
                    EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
                    IEntryOperate sectionOperate = sectionGrid.getModel();
                    String sectionId = "";
                    int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
                    DynamicObject sectionEntry = (DynamicObject) sectionOperate.getEntryRowEntity("bidsection", sectionRow);
                    sectionId = sectionEntry.getString("id");
                    DynamicObjectCollection purAllDetails = sectionEntry.getDynamicObjectCollection("supplierdetail");
                    MainEntityType bidOpenType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bidopen", this.getClass()));
                    EntityType supplierDetailType = (EntityType) bidOpenType.getAllEntities().get("supplierdetail");
                    DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, sectionEntry);
                    for (DynamicObject purDetail : purAllDetails) {
                        DynamicObject pursupplierOb = (DynamicObject) purDetail.getDynamicObject("pursupplier");
                        if (pursupplierOb == null) {
                            continue;
                        }
                        if (StringUtils.equals(supplierid, pursupplierOb.getString("id"))) {
                            purDetails.add(purDetail);
                        }
                    }
                    FormShowParameter para = new FormShowParameter();
                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    String appId = this.getOpenAppId();
                    boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
                    if (enable) {
                        para.setStatus(OperationStatus.VIEW);
                    } else {
                        DynamicObject data = dataEntity;
                        String billStatus = data.getString("billStatus");
                        if (billStatus.equals("A") || billStatus.equals("D")) {
                            para.setStatus(this.getView().getFormShowParameter().getStatus());
                        } else {
                            para.setStatus(OperationStatus.VIEW);
                        }
                    }
                    para.setFormId(this.getOpenAppId() + "_bidopen_purdetail");
                    para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));
                    para.setCustomParam("billStatus", bidopen.getString("billstatus"));
                    para.setCustomParam("supplierid", supplierid);
                    para.setCustomParam("sectionId", sectionId);
                    para.setCustomParam("purDetails", purDetails);
                    para.setCustomParam("isMaterialpur", isMaterialpur);
                    para.setCustomParam("isratebidding", Boolean.valueOf(isratebidding));
                    para.setCustomParam("bidType", bidType);
                    para.setCustomParam("currentSupplierIndex", currentSupplierIndex);
                    para.setCustomParam("isNew", isNew);
                    para.setCustomParam("id", id);
                    para.setCustomParam("bidProject", bidProject.getPkValue());
                    para.setCustomParam("opentype", bidopen.get("opentype"));
                    para.setCustomParam("rounds", bidopen.getInt("rounds"));
                    para.setCustomParam("sectionName", sectionEntry.getString("sectionname"));
                    CloseCallBack callBack = new CloseCallBack(this, this.getOpenAppId() + "_bidopen_purdetail");
                    para.setCloseCallBack(callBack);
                    this.getView().showForm(para);
                } else if ("tenderrecord".equals(itemName)) {
                    EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
                    int curRow = grid.getModel().getEntryCurrentRowIndex("supplierentry");
                    DynamicObject supplierEntry = (DynamicObject) grid.getModel().getEntryRowEntity("supplierentry", curRow);
                    String downrecord = supplierEntry.getString("tenderrecord");
                    if (downrecord == null || downrecord.isEmpty()) {
                        return;
                    }
                    EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
                    IEntryOperate sectionOperate = sectionGrid.getModel();
                    int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
                    DynamicObject sectionEntry = (DynamicObject) sectionOperate.getEntryRowEntity("bidsection", sectionRow);
                    Object bidprojectId = ((DynamicObject) dataEntity.getDynamicObject("bidproject")).getPkValue();
                    Object supplierId = ((DynamicObject) supplierEntry.getDynamicObject("supplier")).getPkValue();
                    Object openId = dataEntity.getPkValue();
                    FormShowParameter fromShowParameter = new FormShowParameter();
                    fromShowParameter.setFormId(this.getOpenAppId() + "_record_show");
                    fromShowParameter.setCustomParam("bidprojectId", bidprojectId);
                    fromShowParameter.setCustomParam("supplierId", supplierId);
                    fromShowParameter.setCustomParam("sectionName", sectionEntry.getString("sectionname"));
                    fromShowParameter.setCustomParam("appId", this.getOpenAppId());
                    fromShowParameter.setCustomParam("bill", "open");
                    List<String> bidpublishid = this.getNeedReTenSupplier(dataEntity.getLong("bidpublishid"));
                    if (bidpublishid.contains(sectionEntry.getString("sectionname") + supplierId)) {
                        fromShowParameter.setCustomParam("openid", Collections.singletonList(openId));
                    } else {
                        String opentype = dataEntity.getString("opentype");
                        List<QFilter> qFilters = new ArrayList(16);
                        if (!"MULTI".equals(opentype)) {
                            qFilters.add(new QFilter("opentype", "=", opentype));
                        }
                        qFilters.add(new QFilter("bidproject", "=", bidprojectId));
                        DynamicObjectCollection query = QueryServiceHelper.query(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", (QFilter[]) qFilters.toArray(new QFilter[0]));
                        if (query.size() != 0) {
                            List<Long> id = (List) query.stream().map((m) -> {
                                return m.getLong("id");
                            }).collect(Collectors.toList());
                            fromShowParameter.setCustomParam("openid", id);
                        } else {
                            fromShowParameter.setCustomParam("openid", Collections.singletonList(openId));
                        }
                    }

                    fromShowParameter.setCaption(ResManager.loadKDString("供应商投标&撤标记录", "BidPublishListUI_66", "scm-bid-formplugin", new Object[0]));
                    fromShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    fromShowParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(fromShowParameter);
                }
            } else {
                DynamicObject bidOpen = dataEntity;
                DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
                boolean bidpublish = bidProject.getBoolean("bidpublish");
                DynamicObjectCollection sectionColl = bidOpen.getDynamicObjectCollection("bidsection");
                boolean enable = SystemParamHelper.getSystemParameter(this.getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                for (int i = 0; i < sectionColl.size(); ++i) {
                    DynamicObjectCollection entry = ((DynamicObject) sectionColl.get(i)).getDynamicObjectCollection("supplierentry");
                    if (enable) {
                        for (int j = 0; j < entry.size(); ++j) {
                            boolean isnew = ((DynamicObject) entry.get(j)).getBoolean("isnew");
                            if (bidpublish && !isnew) {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_istender"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_tenderdate"});
                            }
                        }
                    }
                }
                this.setDeposittype(Boolean.FALSE);
                String setcionRow = String.valueOf(rowCount);
                String appId = this.getOpenAppId();
                this.compareTenderPrice(bidOpen, appId, setcionRow);
                this.getPageCache().put("sectionrow", String.valueOf(rowCount));
                this.getView().updateView("supplierentry");
            }
        }
        this.updateBackCroundColour();
    }
}
