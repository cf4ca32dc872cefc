/*
 * Edits a business-negotiation bill and the supplier rows of each of its bid sections. It shows
 * stored rates multiplied by 100, fills the action texts and price-change cells of the supplier
 * grid, and opens child forms from grid clicks and toolbar operations: purchase detail, supplier
 * files, offer records, supplier picker, invitation letters and offer deadline. Each child form's
 * result comes back through closedCallBack, which writes amounts, tax rates, file counts and the
 * previous-round price into the supplier rows. beforeDoOperation checks project stage, permission,
 * status and deadline before an operation runs, and afterDoOperation resets texts, rates and
 * toolbar after save, submit, audit, unaudit and next-round. Many model writes take a supplier row
 * index, so handlers set or read the current bid-section row before they touch supplier rows.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.IBidBustalkSupplierFileService;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkSupplierFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidBustalkUtil;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;

/**
 * @description 商务谈判表单插件
 */
public class BidBustalkEditUI extends BidBillEdit implements UploadListener, CellClickListener {
    /**
     * Each plugin instance creates its own service objects. bidBustalkService finds rounds, checks
     * for unaudited rounds, creates the next round and reloads a bill by id. The file service
     * looks up file records by supplier, row and type. The evaluation, publish and invitation
     * services supply the candidate suppliers offered when a supplier row is added.
     */
    private IBidBustalkService bidBustalkService = new BidBustalkServiceImpl();
    private IBidBustalkSupplierFileService bidBustalkSupplierFileService = new BidBustalkSupplierFileServiceImpl();
    private IBidEvaluationService evaluationService = new BidEvaluationServiceImpl();
    private IBidPublishService publishService = new BidPublishServiceImpl();
    private ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
    private BidBustalkUtil bidBustalkUtil = new BidBustalkUtil();
    /**
     * Key of the online-synergy checkbox field. Its value decides which supplier fields are
     * required, which action texts appear in the grid, whether offer deadlines are checked, and
     * whether turning it on clears the entered supplier rows.
     */
    private static final String OPENONLINESYNERGY = "openonlinesynergy";

    /**
     * 绑定数据事件
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The bill status and the form's open status together choose the purdetail text. Rows show
        // the view text when the form is opened for viewing or when the bill status is neither A
        // nor D. Otherwise they keep the edit text.
        String status = (String) this.getModel().getValue("billstatus");
        OperationStatus formStatus = this.getView().getFormShowParameter().getStatus();
        String purdetailText = ResManager.loadKDString("编辑", "BidBustalkEditUI_0",
            "scm-bid-formplugin", new Object[0]);
        DynamicObject bustalk = this.getModel().getDataEntity(true);
        boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
        DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidsection : bidsections) {
            DynamicObjectCollection supplierentrys = bidsection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierentry : supplierentrys) {
                // Every supplier row first gets the edit text and may then be overwritten.
                // purdetailText is reassigned inside the loop, but the condition does not depend
                // on the row, so all rows of all sections end with the same text.
                supplierentry.set("purdetail", purdetailText);
                if (OperationStatus.VIEW.equals(formStatus) || !"A".equals(status) && !"D".equals(status)) {
                    purdetailText = ResManager.loadKDString("查看", "BidBustalkEditUI_1",
                        "scm-bid-formplugin", new Object[0]);
                    supplierentry.set("purdetail", purdetailText);
                }
                boolean isOffer = supplierentry.getBoolean("isoffer");
                // With online synergy on, a row that has offered gets a view link in offerrecord
                // and keeps purdetail; the continue skips the clearing below for that row. A row
                // without an offer loses its purdetail link. It still gets the offerrecord link
                // when an offer person is set, because offer records can exist before an offer is
                // made.
                if (openonlinesynergy) {
                    String offerrecordText = ResManager.loadKDString("查看", "BidBustalkEditUI_01",
                        "scm-bid-formplugin", new Object[0]);
                    if (isOffer) {
                        supplierentry.set("offerrecord", offerrecordText);
                        continue;
                    }
                    DynamicObject offerperson = supplierentry.getDynamicObject("offerperson");
                    if (offerperson != null) {
                        supplierentry.set("offerrecord", offerrecordText);
                    }
                    supplierentry.set("purdetail", null);
                }
            }
        }
        // Price-change styling is built only from the first bid section's supplier rows, and the
        // row index j inside changeEntryFieldColor is used directly as a supplierentry row number.
        EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
        DynamicObjectCollection bidSections = bustalk.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection supllierEntry =
            bidSections.get(0).getDynamicObjectCollection("supplierentry");
        changeEntryFieldColor(grid, supllierEntry);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
        // Each rate is multiplied by 100 in memory so the grid shows a percentage, e.g. a taxrate
        // of 0.13 becomes 13.00. The values are set straight on the data entity rather than
        // through setValue, so updateView at the end is what puts them on screen.
        if (bidSectionColl != null && bidSectionColl.size() > 0) {
            for (int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObjectCollection supplierColl =
                    bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                DynamicObjectCollection supplierDetail =
                    bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                if (supplierColl != null && supplierColl.size() > 0) {
                    for (int j = 0; j < supplierColl.size(); j++) {
                        supplierColl.get(j).set("taxrate",
                            supplierColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                        supplierColl.get(j).set("newrate",
                            supplierColl.get(j).getBigDecimal("newrate").multiply(new BigDecimal("100")));
                        supplierColl.get(j).set("uprate",
                            supplierColl.get(j).getBigDecimal("uprate").multiply(new BigDecimal("100")));
                    }
                }
                // Detail lines get the same ×100 treatment for their tax rate and cost rate,
                // keeping them on the same scale as the supplier rows above.
                if (supplierDetail != null && supplierDetail.size() > 0) {
                    for (int m = 0; m < supplierDetail.size(); m++) {
                        supplierDetail.get(m).set("staxrate",
                            supplierDetail.get(m).getBigDecimal("staxrate").multiply(new BigDecimal("100")));

                        supplierDetail.get(m).set("costrate",
                            supplierDetail.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                    }
                }
            }
        }
        this.getView().updateView("supplierentry");
    }

    // 比上一轮设置颜色
    private void changeEntryFieldColor(EntryGrid grid, DynamicObjectCollection supllierEntry) {
        // Rebuilds decline_back for every supplier row from its stored decline ratio. The ratio is
        // multiplied by 100, formatted to two decimals, and its minus sign is dropped because the
        // arrow shows direction. For example, 0.1234 gives "12.34% ↑", -0.05 gives "5.00% ↓", and
        // zero gives "0.00%". All styles go to the grid in one setCellStyle call.
        DecimalFormat df = new DecimalFormat("0.00");
        List<CellStyle> styles = new ArrayList<CellStyle>(supllierEntry.size());
        for (int j = 0; j < supllierEntry.size(); j++) {
            DynamicObject entry = supllierEntry.get(j);
            BigDecimal decline = entry.getBigDecimal("decline");
            String declineStr = df.format(decline.multiply(new BigDecimal("100")));
            declineStr = declineStr.replaceAll("-", "");
            CellStyle style = new CellStyle();
            style.setRow(j);
            style.setFieldKey("decline_back");
            // Each direction gets its own foreground colour on the same CellStyle row, so text and
            // colour always agree. The zero case gets a neutral colour so an earlier style on that
            // row does not linger.
            if (decline.compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("decline_back", declineStr + "% ↑", j);
                style.setForeColor("#FD6C6A");
            } else if (decline.compareTo(BigDecimal.ZERO) < 0) {
                this.getModel().setValue("decline_back", declineStr + "% ↓", j);
                style.setForeColor("#18BC71");
            } else {
                this.getModel().setValue("decline_back", "0.00%", j);
                style.setForeColor("#000");
            }
            styles.add(style);
        }
        grid.setCellStyle(styles);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the supplier grid's click listener, which sends every cell
        // click to cellClick. It also colours the rows held by the grid's model when listeners are
        // registered, so the price-change cells are styled before any data event fires.
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("supplierentry");
        entryGrid.addCellClickListener(this);
        EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
        IEntryOperate operate = grid.getModel();
        DynamicObjectCollection supllierEntry = operate.getEntryEntity("supplierentry");
        changeEntryFieldColor(grid, supllierEntry);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // A negative row means the click did not land on a data row. Returning here guarantees
        // that every branch below has a real supplier row to read.
        int row = cellClickEvent.getRow();
        if (row < 0) {
            return;
        }
        Long id = (Long) this.getModel().getValue("id");
        DynamicObject bustalk = this.getView().getModel().getDataEntity(true);

        EntryGrid grid = (EntryGrid) cellClickEvent.getSource();
        IEntryOperate operate = grid.getModel();
        // The clicked row is read through the grid that raised the event. Its supplier id is kept
        // as a string: it is compared with detail lines and parsed to Long for file and record
        // queries.
        DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
        String supplierid = supplier.getString("id");
        IEntryOperate operation = this.getModel();
        operation.setEntryCurrentRowIndex("bidsection", this.getModel().getEntryCurrentRowIndex("bidsection"));
        int currentSupplierIndex = operation.getEntryCurrentRowIndex("supplierentry");

        // supplierEntryid is the model's primary key of the clicked supplier row. A row added but
        // not yet saved reports "0", which the file branch below replaces before using it as a
        // key.
        DynamicObject supEntry = this.getModel().getEntryRowEntity("supplierentry", row);
        String supplierEntryid = supEntry.getPkValue().toString();

        // The section id comes from the bid-section grid's current row and is passed to the
        // purchase-detail form. The detail lines sent with it are filtered from that same section.
        EntryGrid sectionGrid = this.getView().getControl("bidsection");
        IEntryOperate sectionOperate = sectionGrid.getModel();
        int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
        DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
        String sectionId = sectionEntry.getString("id");

        String itemName = cellClickEvent.getFieldKey();
        if ("purdetail".equals(itemName)) {
            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
            Boolean isOffer = (Boolean) this.getModel().getValue("isoffer", currentSupplierIndex);
            // With online synergy, a supplier that has not offered has no detail to open. This
            // matches the blank purdetail text those rows get in beforeBindData and setOpenOnLine.
            if (openonlinesynergy && !isOffer) {
                return;
            }
            // The full project is loaded only to read the material-purchase, rate-bidding and
            // bid-type flags that the detail form receives.
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bustalk.getDynamicObject("bidproject").getPkValue(),
                FormTypeConstants.getFormConstant("project", this.getClass()));
            // Only the section's detail lines whose pursupplier id equals the clicked supplier's
            // id are copied into a new collection. It is typed as the bustalk supplierdetail
            // entity and parented to the section, so the child form gets just this supplier's
            // lines in the expected shape.
            DynamicObjectCollection purAllDetails =
                sectionEntry.getDynamicObjectCollection("supplierdetail");
            MainEntityType bustalkType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            EntityType supplierDetailType = bustalkType.getAllEntities().get("supplierdetail");
            DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, sectionEntry);
            for (DynamicObject purDetail : purAllDetails) {
                DynamicObject pursupplierOb = purDetail.getDynamicObject("pursupplier");
                if (StringUtils.equals(supplierid, pursupplierOb.getString("id"))) {
                    purDetails.add(purDetail);
                }
            }
            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            DynamicObject data = getModel().getDataEntity(true);
            // The child form is editable only while the bill status is A or D. Any other status
            // opens it read-only, mirroring the edit and view texts shown in the grid.
            String billStatus = data.getString("billStatus");
            if (!(billStatus.equals("A") || billStatus.equals("D"))) {
                para.setStatus(OperationStatus.VIEW);
            }else{
                para.setStatus(OperationStatus.EDIT);
            }
            boolean isMaterialpur = bidProject.getBoolean("ismaterialpur");// 物料集中采购
            boolean isratebidding = bidProject.getBoolean("isratebidding");// 费率招标
            int bidType = bidProject.getInt("bidtype"); // 分标
            Object isNew = supplierEntry.get("isnew");
            para.setFormId(FormTypeConstants.getFormConstant("bustalk_purdetail", this.getClass()));
            // entryCurrentRowIndex and supplierid are sent out and come back in the child form's
            // return data. closedCallBack uses them to find the section and supplier to update, so
            // both must reach the child unchanged.
            para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));
            para.setCustomParam("billStatus", bustalk.getString("billstatus"));
            para.setCustomParam("supplierid", supplierid);
            para.setCustomParam("sectionId", sectionId);
            para.setCustomParam("purDetails", purDetails);
            para.setCustomParam("isMaterialpur", isMaterialpur);
            para.setCustomParam("isratebidding", isratebidding);
            para.setCustomParam("bidType", bidType);
            para.setCustomParam("currentSupplierIndex", currentSupplierIndex);
            para.setCustomParam("isNew", isNew);
            para.setCustomParam("id", id);
            // The callback action id is the purchase-detail form constant itself. That is the
            // value closedCallBack compares against to recognise this child's result.
            CloseCallBack callBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("bustalk_purdetail", this.getClass()));
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        } else if ("technology".equals(itemName) || "business".equals(itemName) || "otherfile".equals(itemName)) {
            // Maps the clicked column to a file type: technology gives techFile, business gives
            // comFile, otherfile gives otherFile. The same three type names are used when orphan
            // file records are cleaned up after save.
            String typeName = "techFile";
            if ("business".equals(itemName)) {
                typeName = "comFile";
            } else if ("otherfile".equals(itemName)) {
                typeName = "otherFile";
            }
            // 存在新增供应商，但供应商明细还未保存到单据明细，导致供应商明细id为“0”，文件选项卡下文件数量=0。
            // 因此需要将供应商明细单据id写入单据明细。
            if (null == supplierEntryid || "0".equals(supplierEntryid)) {
                MainEntityType type =
                    EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bustalk", this.getClass()));
                EntityType supType = type.getAllEntities().get("supplierentry");
                supplierEntryid = ORM.create().genLongId(supType) + "";
                this.getModel().getEntryRowEntity("supplierentry", row).set("id", supplierEntryid);
            }

            // At most one file record is fetched for this supplier, supplier row and file type.
            // Only its id, status and sectionid fields are read.
            DynamicObject file =
                this.bidBustalkSupplierFileService.getOneFileRecordByIds(Long.parseLong(supplierid), Long.parseLong(supplierEntryid), typeName,
                    "id, status, sectionid");
            Map<String, Object> map = new HashMap<String, Object>(4);
            map.put("formId", "bid_bustalk_file");
            OperationStatus status = null;
            String billstatus = bustalk.getString("billstatus");
            Boolean isOpenOnLine = (Boolean) this.getModel().getValue(OPENONLINESYNERGY);
            // Open mode: with no record, only a SAVE or DISBEGIN bill without online synergy opens
            // the form, in ADDNEW; every other case returns without opening anything. With a
            // record, the mode is EDIT only when the bill is SAVE or DISBEGIN and offline, and
            // VIEW otherwise. For example, a saved offline bill with a techFile record opens EDIT,
            // and the same bill with online synergy opens VIEW.
            if (file == null) {
                if (!billstatus.equals(BillStatusEnum.SAVE.getVal())
                    && !billstatus.equals(BillStatusEnum.DISBEGIN.getVal())) {
                    return;
                }
                if (isOpenOnLine) {
                    return;
                } else {
                    status = OperationStatus.ADDNEW;
                }
            } else {
                String pkId = file.getString("id");
                map.put("pkId", pkId);
                if (!billstatus.equals(BillStatusEnum.SAVE.getVal())
                    && !billstatus.equals(BillStatusEnum.DISBEGIN.getVal())) {
                    status = OperationStatus.VIEW;
                } else {
                    if (isOpenOnLine){
                        status = OperationStatus.VIEW;
                    }else {
                        status = OperationStatus.EDIT;
                    }
                }
            }
            // The form is built from the map, which always carries formId bid_bustalk_file and
            // carries pkId only when a record already exists. That is how ADDNEW and EDIT/VIEW
            // reach different targets.
            FormShowParameter para = FormShowParameter.createFormShowParameter(map);
            // 选择供应商的相关信息
            // 用于新增时获取文件
            para.setCustomParam("bidopenid", id);
            // The parameter named sectionId carries the supplier row id, not the bid-section id.
            // bidopenid carries this bill's id.
            para.setCustomParam("sectionId", supplierEntryid);
            para.setCustomParam("supplierId", supplierid);
            para.setCustomParam("type", typeName);
            // 回传字段
            para.setCustomParam("clickFieldName", itemName);
            para.setCustomParam("clickRow", row);

            OpenStyle openStyle = para.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);

            para.setStatus(status);
            CloseCallBack callBack = new CloseCallBack(this, "bid_bustalk_file");
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }

        // The offer-record list opens only when at least one bustalk_operationip record exists for
        // this bill and supplier; otherwise the click does nothing. The list is a 1000 by 500
        // modal, filtered by the same two conditions as the existence check.
        if ("offerrecord".equals(itemName)) {
            boolean isbustalk_operationip = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bustalk_operationip", this.getClass()),
                new QFilter[] { new QFilter("bustalkid.id", "=", Long.valueOf(bustalk.getPkValue().toString())),
                    new QFilter("supplier.id", "=", Long.valueOf(supplierid)) });
            if (isbustalk_operationip) {
                ListShowParameter para = new ListShowParameter();
                para.setBillFormId(FormTypeConstants.getFormConstant("bustalk_operationip", this.getClass()));
                para.setFormId("bos_list");
                OpenStyle openStyle = para.getOpenStyle();
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("500");
                styleCss.setWidth("1000");
                openStyle.setInlineStyleCss(styleCss);
                openStyle.setShowType(ShowType.Modal);
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(new QFilter("bustalkid.id", "=", Long.valueOf(bustalk.getPkValue().toString())));
                qFilters.add(new QFilter("supplier.id", "=", Long.valueOf(supplierid)));
                para.setListFilterParameter(listFilterParameter);
                this.getView().showForm(para);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Runs when the next-round bill opened after the judge operation is closed. When this form
        // was opened from the bid center (a non-empty BidCenter parameter), the parent is told to
        // refresh.
        if ("judge".equals(actionId)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String customParam = (String) formShowParameter.getCustomParam("BidCenter");
            if (StringUtils.isNotEmpty(customParam)) {
                IFormView parentView = this.getView().getParentView();
                String opKey = "bidbustalk";
                // A random suffix makes the markcurrent value differ from the previous one each
                // time. sendFormAction then pushes the parent model change to the client.
                String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                parentView.getModel().setValue("markcurrent", opKey + "#" + uuid);
                this.getView().sendFormAction(parentView);
            }
        }

        // 设置采购明细的金额
        if (FormTypeConstants.getFormConstant("bustalk_purdetail", this.getClass()).equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // The purchase-detail form returns an array whose first element is a map. It holds
            // entryCurrentRowIndex, supplierid and resultList; resultList is a list of maps, one
            // per detail line, keyed by the detail field names.
            Object[] resultObject = (Object[]) closedCallBackEvent.getReturnData();
            HashMap<String, Object> resultMap = (HashMap<String, Object>) resultObject[0];

            // The app id decides whether the resource item is part of the matching key for detail
            // lines: it is only when the app id is rebm.
            String appId = this.getModel().getDataEntityType().getAppId();

            int entryCurrentRowIndex = (Integer) resultMap.get("entryCurrentRowIndex");
            String supplierid = (String) resultMap.get("supplierid");
            ArrayList resultList = (ArrayList) resultMap.get("resultList");

            IDataModel model = this.getModel();
            model.getDataEntity(true);
            // Making the returned section current first lines up the row-indexed setValue calls
            // below with this section's supplierdetail and supplierentry rows, whose indexes come
            // from the collections read here.
            model.setEntryCurrentRowIndex("bidsection", entryCurrentRowIndex);
            DynamicObject currencySection = model.getEntryRowEntity("bidsection", entryCurrentRowIndex);
            DynamicObjectCollection parentPurDetails = currencySection.getDynamicObjectCollection("supplierdetail");
            DynamicObjectCollection parentPurEntrys = currencySection.getDynamicObjectCollection("supplierentry");

            // Totals over every matched line of this supplier. tenderprice sums inclutaxamount,
            // pricevat sums taxamount, exceptvat sums excepttaxamount and taxrateSum sums
            // staxrate. Each value goes through its string form into BigDecimal.
            BigDecimal tenderprice = new BigDecimal(0);
            BigDecimal taxrate = new BigDecimal(0);
            BigDecimal pricevat = new BigDecimal(0);
            BigDecimal exceptvat = new BigDecimal(0);
            BigDecimal supplierRateSum = new BigDecimal(0);
            BigDecimal supplierRateCount = new BigDecimal(0);
            BigDecimal taxrateSum = new BigDecimal(0);
            for (int i = 0; i < parentPurDetails.size(); i++) {
                DynamicObject parentPurDetail = parentPurDetails.get(i);
                String parentSupplierid = parentPurDetail.getDynamicObject("pursupplier").getString("id");
                // Each part of the key is normalised to an empty string when missing, so a line
                // without a material or project still matches a returned line whose key part is
                // empty.
                String ppurentrycontent = parentPurDetail.getString("purentrycontent") == null ?
                    "" : parentPurDetail.getString("purentrycontent");
                String ppurentryprojectid = parentPurDetail.getDynamicObject("purentryproject") == null ?
                    "" : parentPurDetail.getDynamicObject("purentryproject").getString("id");
                String pmaterialid = parentPurDetail.getDynamicObject("materialid") == null ? "" :
                    parentPurDetail.getDynamicObject("materialid").getString("id");
                String pmaterialdes = parentPurDetail.getString("materialdes") == null ?
                    "" : parentPurDetail.getString("materialdes");
                String presourceitem = "";
                if ("rebm".equals(appId)) {
                    presourceitem = parentPurDetail.getDynamicObject("resourceitem") == null ?
                        "" : parentPurDetail.getDynamicObject("resourceitem").getString("id");
                }
                // Only detail lines of the supplier the child form was opened for are considered.
                // Every returned line is then tried against each such line.
                if (StringUtils.equals(supplierid, parentSupplierid)) {
                    // 设置金额
                    for (int ii = 0; ii < resultList.size(); ii++) {
                        Map<String, Object> resultDetailMap = (Map<String, Object>) resultList.get(ii);
                        String purentrycontent = (String) resultDetailMap.get("purentrycontent");
                        // 比对：项目id
                        String purentryprojectid = (String) resultDetailMap.get("purentryprojectid");

                        // 比对：物料
                        String materialid = (String) resultDetailMap.get("materialid");
                        // 比对：物料描述
                        String materialdes = (String) resultDetailMap.get("materialdes");
                        // 比对：资源项id
                        String resourceitem = resultDetailMap.get("resourceitem") == null ? ""
                            : (String) resultDetailMap.get("resourceitem");
                        // A detail line takes a returned line's values only when all five key
                        // parts agree. Outside the rebm app presourceitem is always empty, so the
                        // returned resourceitem must be null or empty for a match.
                        if (StringUtils.equals(ppurentrycontent, purentrycontent)
                            && StringUtils.equals(ppurentryprojectid, purentryprojectid)
                            && StringUtils.equals(pmaterialid, materialid)
                            && StringUtils.equals(pmaterialdes, materialdes)
                            && StringUtils.equals(presourceitem, resourceitem)) {
                            // Writes the returned prices, rates and amounts into detail row i of
                            // the current section. Rates arrive already in the form's display
                            // scale.
                            model.setValue("inclutaxprice", resultDetailMap.get("inclutaxprice"), i);
                            model.setValue("inclutaxamount", resultDetailMap.get("inclutaxamount"), i);
                            model.setValue("staxrate", resultDetailMap.get("staxrate"), i);
                            model.setValue("taxamount", resultDetailMap.get("taxamount"), i);
                            model.setValue("excepttaxamount", resultDetailMap.get("excepttaxamount"), i);
                            model.setValue("costrate", resultDetailMap.get("costrate"), i);
                            model.setValue("bd_taxrate", resultDetailMap.get("bd_taxrate"), i);
                            tenderprice =
                                tenderprice.add(new BigDecimal(resultDetailMap.get("inclutaxamount") + ""));
                            pricevat = pricevat.add(new BigDecimal(resultDetailMap.get("taxamount") + ""));
                            exceptvat =
                                exceptvat.add(new BigDecimal(resultDetailMap.get("excepttaxamount") + ""));
                            supplierRateSum =
                                supplierRateSum.add(new BigDecimal(resultDetailMap.get("costrate") + ""));
                            supplierRateCount = supplierRateCount.add(new BigDecimal(1));
                            taxrateSum =
                                taxrateSum.add(new BigDecimal(resultDetailMap.get("staxrate") + ""));
                        }
                    }
                }
            }

            EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
            List<CellStyle> styles = new ArrayList<CellStyle>();
            DecimalFormat df = new DecimalFormat("0.00");
            for (int i = 0; i < parentPurEntrys.size(); i++) {
                DynamicObject parentPurEntry = parentPurEntrys.get(i);
                // Only the supplier row of the same supplier receives the section totals. Other
                // suppliers' rows keep their figures.
                if (StringUtils.equals(supplierid, parentPurEntry.getDynamicObject("supplier").getString("id"))) {
                    model.setValue("new_price", tenderprice, i);// 投标总额
                    model.setValue("pricevat", pricevat, i);// 价格之和 - 包含增值税
                    model.setValue("bus_exceptvat", exceptvat, i);// 价格之和 - 不包含增值税
                    // With exactly one returned line, its staxrate is used as-is. With more lines,
                    // the rate is derived from the totals: pricevat 13.00 and exceptvat 100.00
                    // divide to 0.1300 at scale 4, half-up (rounding mode 4), and × 100 give
                    // 13.00. When pricevat is zero, taxrate is left unchanged.
                    if (resultList.size() == 1) {
                        Map<String, Object> resultDetailMap = (Map<String, Object>) resultList.get(0);
                        model.setValue("taxrate", resultDetailMap.get("staxrate"), i);
                    } else if (pricevat.compareTo(new BigDecimal(0)) != 0) {
                        taxrate = pricevat.divide(exceptvat, 4, 4);
                        model.setValue("taxrate", taxrate.multiply(new BigDecimal("100")), i);// 价格之和
                    }
                    // In the rebm app a zero rate sum or a zero total is written back as an
                    // explicit zero, overriding any rate set just above.
                    if (StringUtils.equals("rebm", appId)) {
                        if (taxrateSum.compareTo(new BigDecimal(0)) == 0) {
                            model.setValue("taxrate", new BigDecimal(0), i);
                        }
                        if (tenderprice.compareTo(new BigDecimal(0)) == 0) {
                            model.setValue("new_price", new BigDecimal(0), i);
                        }
                    }
                    // The decline is recomputed only when both the previous-round price and the
                    // new total are above zero. For example, up_price 100 and total 95 give (95 -
                    // 100) / 100 = -0.0500, shown as "5.00% ↓". Otherwise decline and its cell
                    // keep their old values.
                    BigDecimal upPrice = (BigDecimal) model.getValue("up_price", i);
                    BigDecimal newPrice = tenderprice;
                    if (upPrice.compareTo(BigDecimal.ZERO) > 0 && newPrice.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal decline = newPrice.subtract(upPrice).divide(upPrice, 4, 4);

                        getModel().setValue("decline", decline, i);

                        String declineStr = df.format(decline.multiply(new BigDecimal("100")));
                        declineStr = declineStr.replaceAll("-", "");
                        CellStyle style = new CellStyle();
                        style.setRow(i);
                        style.setFieldKey("decline_back");

                        if (decline.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("decline_back", declineStr + "% ↑", i);
                            style.setForeColor("#FD6C6A");
                        } else if (decline.compareTo(BigDecimal.ZERO) < 0) {
                            getModel().setValue("decline_back", declineStr + "% ↓", i);
                            style.setForeColor("#18BC71");
                        } else {
                            getModel().setValue("decline_back", "0.00%", i);
                            style.setForeColor("#000");
                        }
                        styles.add(style);
                    }
                }
            }
            // Styles are set only for rows whose decline was just recomputed; other rows get no
            // new style from this call.
            grid.setCellStyle(styles);
        }

        if ("bid_bustalk_file".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // The file form returns the clicked field, row and its file count. The count is
            // written straight into the clicked column, e.g. size 2 into business at row 3.
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String clickFieldName = (String) map.get("clickFieldName");
            Integer clickRow = (Integer) map.get("clickRow");
            Integer size = (Integer) map.get("size");
            this.getModel().setValue(clickFieldName, size, clickRow.intValue());
        }
        // 新增供应商
        if ("addsupplier".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // Fills the previous-round price of suppliers just picked in the supplier picker. The
            // price comes from the latest of the audited negotiation rounds, the clarification
            // answers, the bid opening and the bid decision, chosen per supplier by comparing
            // timestamps.
            ListSelectedRowCollection returnObj = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            String appId = this.getModel().getDataEntityType().getAppId();
            DynamicObject bustalk = this.getModel().getDataEntity(true);// 获取供应商信息

            // 获取当前分录id
            DynamicObject bidproject = bustalk.getDynamicObject("bidproject");
            // sectionRow is the current section of this bill. It is used as an index into the
            // sections of other bills of the same project, which assumes they list sections in the
            // same order.
            Long bidprojectId = (Long) bidproject.getPkValue();
            int sectionRow = this.getModel().getEntryCurrentRowIndex("bidsection");
            boolean isratebidding = bidproject.getBoolean("isratebidding");

            // 各轮商务谈判中供应商对应的审核时间
            Map<String, Long> busTalkTimeDateMap = new HashMap<>();
            // Rounds are read in ascending judge_num, so a later round overwrites an earlier entry
            // for the same supplier. The map ends with the audit time of the highest audited round
            // that contains the supplier, e.g. round 1 at t=100 and round 2 at t=200 leave 200.
            // Rounds with no audit date add nothing.
            DynamicObjectCollection bustalkList = bidBustalkService.findBustalkByBidprojectId(bidprojectId, "judge_num asc");
            for (DynamicObject b : bustalkList) {
                DynamicObject bb = null;
                //判断实体
                if (StringUtils.equals("rebm", appId)) {//资源管理
                    bb = BusinessDataServiceHelper.loadSingle(Long.valueOf(b.getLong("id")), "rebm_bustalk");
                } else {
                    bb = bidBustalkService.getBustalkById(Long.valueOf(b.getLong("id")));
                }
                DynamicObjectCollection bidsections = bb.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection supplierentrys =
                    bidsections.get(sectionRow).getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierentry : supplierentrys) {
                    DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                    BigDecimal newPrice = supplierentry.getBigDecimal("new_price");	// 投标总额
                    if (isratebidding) {
                        newPrice = supplierentry.getBigDecimal("newrate").multiply(new BigDecimal("100"));
                    }
                    Date busTalkAuditDate = bb.getDate("auditdate");
                    if (busTalkAuditDate != null) {
                        busTalkTimeDateMap.put(supplier.getPkValue().toString(), busTalkAuditDate.getTime());
                    }
                }
            }
            // 添加已评标的澄清、质疑供应商的最新单价
            Map<String, BigDecimal> clarifyPrices = new HashMap<>();
            Map<String, Long> clarifySubmitDateMap = new HashMap<>();
            boolean isBidEvaluation = bidproject.getBoolean("bidevaluation");
            if (isBidEvaluation) {
                boolean enablemultisection = bidproject.getBoolean("enablemultisection");
                QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidprojectId);
                QFilter statusFilter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal());
                // The decision id is looked up in bid_decision, skipping INVALIDXX bills, and the
                // full bill is then loaded under the app-specific entity name. Clarification data
                // is requested only for suppliers listed in that decision's section.
                DynamicObject bidDecisionObject = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[] {qFilter, statusFilter});
                String entityName = null;
                if(getModel().getDataEntityType().getAppId().equals("rebm")){
                    entityName = "rebm_decision";
                }else{
                    entityName = "bid_decision";
                }
                if (bidDecisionObject != null) {
                DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidDecisionObject.getLong("id")), entityName);
                DynamicObjectCollection bidsections = bidDecision.getDynamicObjectCollection("bidsection");
                DynamicObject bidsection = (bidsections.get(sectionRow));
                String sectionName = bidsection.getString("sectionname");

                // 获取供应商
                DynamicObjectCollection supplierentrys = bidsection.getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierentrys.size(); j++) {
                    DynamicObject supplierentry = supplierentrys.get(j);
                    DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                    // 获取答疑信息
                    DynamicObject clarifyNewData = evaluationService.getBusinessDataFromLatestData(bidproject.getPkValue(), supplier.getPkValue(), enablemultisection, sectionName);
                    if (clarifyNewData != null) {
                        BigDecimal newPrice = (BigDecimal) clarifyNewData.get("tenderprice");
                        if (isratebidding) {
                            newPrice = clarifyNewData.getBigDecimal("rate").multiply(new BigDecimal("100"));
                        }
                        clarifyPrices.put(supplier.getPkValue().toString(), newPrice);
                        Date submitDate = clarifyNewData.getDate("submitdate");
                        if (submitDate != null) {
                            clarifySubmitDateMap.put(supplier.getPkValue().toString(), submitDate.getTime());
                        }
                    }
                }
                }
            }

            // 添加开标中商务标的最新报价
            Map<String, BigDecimal> openPrices = new HashMap<>();
            // Only a business or combined bid opening is read. Its supplier tender price, or its
            // rate × 100 under rate bidding, becomes the opening price per supplier id.
            boolean isBidOpen = bidproject.getBoolean("bidopen");
            if (isBidOpen) {
                QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidprojectId);
                // 获取商务标开标记录
                QFilter qFilter_openType =
                    new QFilter("opentype", QCP.in,
                        new String[] {BidOpenTypeEnum.BUSSINESS.getValue(), BidOpenTypeEnum.MULTI.getValue()});
                DynamicObject bidOpenID = QueryServiceHelper.queryOne(
                    FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id",
                    new QFilter[] {qFilter, qFilter_openType});
                if (bidOpenID != null) {
                    String entityName = null;
                    if(getModel().getDataEntityType().getAppId().equals("rebm")){
                        entityName = "rebm_bidopen";
                    }else{
                        entityName = "bid_bidopen";
                    }
                    DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidOpenID.getLong("id")), entityName);
                    DynamicObjectCollection bidsections =
                        bidOpen.getDynamicObjectCollection("bidsection");
                    DynamicObjectCollection supplierentrys =
                        bidsections.get(sectionRow).getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierentry : supplierentrys) {
                        DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                        BigDecimal newPrice = supplierentry.getBigDecimal("supplier_tenderprice"); // 投标总额
                        if (isratebidding) {
                            newPrice = supplierentry.getBigDecimal("supplier_rate").multiply(new BigDecimal("100"));
                        }
                        openPrices.put(supplier.getPkValue().toString(), newPrice);
                    }
                }
            }
            // 添加定标的供应商的最新报价
            Map<String, BigDecimal> decisionPrices = new HashMap<>();
            // Final prices, or final rates × 100 under rate bidding, of the decision bill that is
            // not INVALIDXX become the decision price per supplier id. This lookup runs whether or
            // not the project uses evaluation or opening.
            QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidprojectId);
            QFilter statusFilter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal());
            DynamicObject bidDecision = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("decision", this.getClass()), "id", new QFilter[] {qFilter, statusFilter});
            if (bidDecision != null) {
                String entityName = null;
                if(getModel().getDataEntityType().getAppId().equals("rebm")){
                    entityName = "rebm_decision";
                }else{
                    entityName = "bid_decision";
                }
                DynamicObject realBidDecision = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidDecision.getLong("id")), entityName);
                DynamicObjectCollection bidSections = realBidDecision.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection supplierEntryList = bidSections.get(sectionRow).getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : supplierEntryList) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    BigDecimal newPrice = supplierEntry.getBigDecimal("finalprice"); // 投标总额
                    if (isratebidding) {
                        newPrice = supplierEntry.getBigDecimal("finalrate").multiply(new BigDecimal("100"));
                    }
                    decisionPrices.put(supplier.getPkValue().toString(), newPrice);
                }
            }

            for (ListSelectedRow r : returnObj) {
                //获取当前供应商的最新谈判时间
                String supplierId = r.getPrimaryKeyValue().toString();
                //当前供应商商务谈判时间
                long busTalkTime = 0l;
                if(!busTalkTimeDateMap.isEmpty()){
                    busTalkTime = busTalkTimeDateMap.get(supplierId) == null ? 0l : busTalkTimeDateMap.get(supplierId);
                }
                //当前供应商质疑、澄清提交时间
                long clarifySubmitDate = 0l;
                if(!clarifySubmitDateMap.isEmpty()){
                    clarifySubmitDate = clarifySubmitDateMap.get(supplierId) == null ? 0l : clarifySubmitDateMap.get(supplierId);
                }
                BizLog.log(String.format(ResManager.loadKDString(" 商务谈判时间：%1$s 质疑澄清提交时间：%2$s", "BidBustalkEditUI_2",
                    "scm-bid-formplugin", new Object[0]), busTalkTime, clarifySubmitDate));
                // Example: a round audited at t=5000 and a clarification at t=7000 pick the
                // clarification price. With the clarification at t=3000, the decision price is
                // used if the supplier has one, else the opening price. If neither exists, the
                // previous price is left as it was.
                if(busTalkTime >= clarifySubmitDate) {//比较商务谈判时间与质疑澄清提交时间：商务谈判时间 >= 质疑澄清提交时间：定标/开标->商务谈判
                    BizLog.log(ResManager.loadKDString("商务谈判比较结果：busTalkTime >= clarifySubmitDate",
                        "BidBustalkEditUI_4", "scm-bid-formplugin", new Object[0]));
                    if (decisionPrices.size() > 0 && null != decisionPrices.get(supplierId)) {//定标
                        BizLog.log(String.format(ResManager.loadKDString("商务谈判设置供应商id:%1$s 定标价格到商务谈判：%2$s ",
                            "BidBustalkEditUI_5", "scm-bid-formplugin", new Object[0]), supplierId, decisionPrices.get(supplierId)));
                        // setUpPrice is called only after the chosen map is confirmed to hold this
                        // supplier, so the price it writes is never null.
                        setUpPrice(bustalk, r, decisionPrices, sectionRow, isratebidding);
                    } else if (openPrices.size() > 0 && null != openPrices.get(supplierId)) {//开标
                        BizLog.log(String.format(ResManager.loadKDString("商务谈判设置供应商id:%1$s 开标价格到商务谈判：%2$s",
                            "BidBustalkEditUI_5", "scm-bid-formplugin", new Object[0]), supplierId, openPrices.get(supplierId)));
                        setUpPrice(bustalk, r, openPrices, sectionRow, isratebidding);
                    }
                }else{//商务谈判时间 < 质疑澄清提交时间：答疑->商务谈判
                    BizLog.log(ResManager.loadKDString("商务谈判比较结果：busTalkTime < clarifySubmitDate","BidBustalkEditUI_8",
                        "scm-bid-formplugin", new Object[0]));
                    if (clarifyPrices.size() > 0 && null != clarifyPrices.get(supplierId)){//答疑
                        BizLog.log(String.format(ResManager.loadKDString("商务谈判设置供应商id: %s 质疑、澄清价格到商务谈判：%1$s",
                            "BidBustalkEditUI_28","scm-bid-formplugin",new Object[0]),supplierId,clarifyPrices.get(supplierId)));
                        setUpPrice(bustalk, r, clarifyPrices, sectionRow, isratebidding);
                    }
                }
            }
        }

        if ("setstoptime".equals(actionId)) {
            // The deadline form returns isok and the new stop time. A success message shows the
            // new time in the JVM's local format; otherwise a cancel-or-fail tip appears.
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            Boolean isok = (Boolean) map.get("isok");
            Date newstoptime = (Date) map.get("newstoptime");
            if (isok) {
                this.getView()
                    .showSuccessNotification(
                        String.format(ResManager.loadKDString("报价截止时间成功调整为:[%s]", "BidBustalkListUI_z18",
                            "scm-bid-formplugin", new Object[0]), newstoptime.toLocaleString()));
            } else {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("调整报价截止时间取消或失败!", "BidBustalkListUI_z19",
                            "scm-bid-formplugin", new Object[0]));
            }
            // Refresh runs in both cases, so the form reloads whatever deadline is now stored.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 商务谈判设置上轮价格
     *
     * @param bustalk       商务谈判表单
     * @param r             选择的供应商
     * @param prices        价格
     * @param sectionRow    当前分标行
     * @param isratebidding 是否费率招标
     */
    private void setUpPrice(DynamicObject bustalk, ListSelectedRow r, Map<String, BigDecimal> prices, int sectionRow, boolean isratebidding) {
        // 获取供应商
        DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
        // Walks the given section's supplier rows with counter i in step with the grid rows. Every
        // row whose supplier key equals the picked row's key gets the price, in uprate under rate
        // bidding and in up_price otherwise. The keys are compared with equals, so both must be of
        // the same boxed type to match.
        DynamicObjectCollection supplierentrys =
            bidsections.get(sectionRow).getDynamicObjectCollection("supplierentry");
        int i = 0;
        for (DynamicObject supplierentry : supplierentrys) {
            DynamicObject supplier = supplierentry.getDynamicObject("supplier");
            if (supplier.getPkValue().equals(r.getPrimaryKeyValue())) {
                // 最新报价
                BigDecimal upPrice = prices.get(r.getPrimaryKeyValue().toString());
                if (isratebidding) {
                    this.getModel().setValue("uprate", upPrice, i);
                } else {
                    this.getModel().setValue("up_price", upPrice, i);
                }
            }
            i = i + 1;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        super.propertyChanged(propertychangedargs);
        if ("newrate".equals(propertychangedargs.getProperty().getName())) {
            // The changed value belongs to the current supplier row of the current section, so
            // both indexes come from the model's current-row pointers rather than the event.
            int sectionRow = this.getModel().getEntryCurrentRowIndex("bidsection");
            int entryRow = this.getModel().getEntryCurrentRowIndex("supplierentry");
            DynamicObject bustalk = this.getModel().getDataEntity(true);
            DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
            DynamicObject bidsection = bidsections.get(sectionRow);
            DynamicObjectCollection supplierentrys = bidsection.getDynamicObjectCollection("supplierentry");
            DynamicObject supplierentry = supplierentrys.get(entryRow);

            EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
            List<CellStyle> styles = new ArrayList<CellStyle>();
            DecimalFormat df = new DecimalFormat("0.00");
            // Both rates carry the same ×100 display scale, so the ratio is unaffected. For
            // example, uprate 5 and newrate 4 give (4 - 5) / 5 = -0.2000, shown as "20.00% ↓".
            // When either rate is zero or less, nothing is recomputed and an empty style list is
            // set.
            BigDecimal upPrice = supplierentry.getBigDecimal("uprate");
            BigDecimal newPrice = supplierentry.getBigDecimal("newrate");

            if (upPrice.compareTo(BigDecimal.ZERO) > 0 && newPrice.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal decline = newPrice.subtract(upPrice).divide(upPrice, 4, 4);

                getModel().setValue("decline", decline, entryRow);

                String declineStr = df.format(decline.multiply(new BigDecimal("100")));
                declineStr = declineStr.replaceAll("-", "");
                CellStyle style = new CellStyle();
                style.setRow(entryRow);
                style.setFieldKey("decline_back");

                if (decline.compareTo(BigDecimal.ZERO) > 0) {
                    getModel().setValue("decline_back", declineStr + "% ↑", entryRow);
                    style.setForeColor("#FD6C6A");
                } else if (decline.compareTo(BigDecimal.ZERO) < 0) {
                    getModel().setValue("decline_back", declineStr + "% ↓", entryRow);
                    style.setForeColor("#18BC71");
                } else {
                    getModel().setValue("decline_back", "0.00%", entryRow);
                    style.setForeColor("#000");
                }
                styles.add(style);
            }
            grid.setCellStyle(styles);
        } else if (OPENONLINESYNERGY.equals(propertychangedargs.getProperty().getName())) {
            // Required flags and action texts are refreshed before the early returns, so they
            // follow the checkbox even when the value did not really change.
            this.setOpenOnLine();
            ChangeData[] changeSet = propertychangedargs.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            Object oldValue = changeSet[0].getOldValue();
            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            if (newValue == null) {
                return;
            }
            // Turning online synergy on for an A or D bill clears the offer deadline and empties
            // the supplier rows and detail lines of every section. Turning it off keeps them.
            if (newValue == Boolean.TRUE) {
                String billstatus = (String) this.getModel().getValue("billstatus");
                if (billstatus.equals("D") || billstatus.equals("A")) {
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                    this.getModel().setValue("offerstoptime", null);
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierentryColl =
                            bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        supplierentryColl.clear();
                        DynamicObjectCollection supplierdetailColl =
                            bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                        supplierdetailColl.clear();
                    }
                }
            }
            this.getView().updateView("supplierentry");
        }
        if ("offerstoptime".equals(propertychangedargs.getProperty().getName())) {
            Date offerstoptime = (Date) this.getModel().getValue("offerstoptime");
            // A deadline at or before the current time only shows an info tip on the field; the
            // value is kept. The release-letters operation is where a past deadline blocks.
            if (offerstoptime != null && (offerstoptime.getTime() - new Date().getTime() <= 0)) {
                FieldTip qingjiaTip =
                    new FieldTip(FieldTip.FieldTipType.Info, "offerstoptime",
                        ResManager.loadKDString("报价截止时间不能晚于服务器时间!", "BidBustalkEditUI_25",
                            "scm-bid-formplugin", new Object[0]));
                this.getView().showFieldTip(qingjiaTip);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation run from this form carries the option variable form=edit.
        operate.getOption().setVariableValue("form", "edit");
        DynamicObject bustalk = this.getModel().getDataEntity(true);
        String key = operate.getOperateKey();
        // Delete, next round, submit, unsubmit, audit and unaudit are checked against the
        // project's current step. The check reads the persisted bid_bustalk bill, not unsaved
        // edits.
        if ("newdelete".equals(key) || "judge".equals(key) || "submit".equals(key) || "unsubmit".equals(key)
            || "audit".equals(key) || "unaudit".equals(key)) {
            Object id = bustalk.getPkValue();
            DynamicObject bustalks = BusinessDataServiceHelper.loadSingle(id, "bid_bustalk");
            String currentstep = bustalks.getString("bidproject.currentstep");
            boolean bidopen = bustalks.getBoolean("bidproject.bidopen");
            // With bid opening, the step must contain BidBustalk or BidDecision. Without it,
            // BidAnswerQuestion is also accepted. For example, a step holding only
            // BidAnswerQuestion passes only when bidopen is false.
            if (bidopen) {
                if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidDecision")) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkEditUI_10",
                                "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidAnswerQuestion")
                && !currentstep.contains("BidDecision")) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkEditUI_10",
                            "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // These dispatches run only after the stage check has passed. Each helper can cancel args,
        // which stops the platform operation.
        if (StringUtils.equals(operate.getOperateKey(), "judge")) {
            this.doJudge(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "newdelete")) {
            this.doDelete(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "save")) {
            bidBustalkUtil.validatorSave(getView(), args, bustalk);
        }
        if (StringUtils.equals(operate.getOperateKey(), "submit")) {
            bidBustalkUtil.validatorSubmit(getView(), args, bustalk);
        }
        if (StringUtils.equals(operate.getOperateKey(), "unaudit")) {
            bidBustalkUtil.validatorUnaudit(getView(), args, bustalk);
        }

        if (StringUtils.equals(operate.getOperateKey(), "submit") || StringUtils.equals(operate.getOperateKey(), "save")) {
            // 校验是否存在未审核的供应商淘汰单，存在 不让提交、暂存操作
            DynamicObject bidProject = bustalk.getDynamicObject("bidproject");
            // Save and submit are cancelled while the project has an unaudited supplier
            // elimination bill. The bill id passed is the part of the form constant before its
            // first underscore.
            boolean exsitInval = SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(bidProject, getBillId().split("_")[0]);
            if (exsitInval) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行此操作", "BidBustalkEditUI_11",
                            "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

        if (StringUtils.equals(operate.getOperateKey(), "releaseletters")) {
            // Releasing invitation letters requires all of these, checked in order: permission
            // SWTP002 on the bill's org, status C, online synergy, a non-null deadline still in
            // the future, this bill being the newest audited round, and no existing letter. The
            // first failing check cancels and returns.
            Long orgId = bustalk.getDynamicObject("org").getLong("id");
            String appId = this.getModel().getDataEntityType().getAppId();
            boolean hasPermission = PermissionUtils.checkPermission("SWTP002", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            if (!hasPermission) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString(
                            "很抱歉！您没有[商务谈判]的操作[发布邀约函]的功能权限，可能是没有赋予当前组织的操作[发布邀约函]权限，请联系管理员",
                            "BidBustalkListUI_z7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!"C".equals(bustalk.getString("billstatus"))) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("仅支持对已审核的商务谈判单据发布邀约函!",
                            "BidBustalkListUI_z10", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billstatus = bustalk.getString("billstatus");
            if (!StringUtils.equals("C", billstatus)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString(
                        "非已审核不允许发布邀请函！", "BidBustalkListUI_z20",
                        "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
            if (!openonlinesynergy) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("未启用线上协同，不允许发布邀约函!",
                            "BidBustalkListUI_z8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Date offerstoptime = bustalk.getDate("offerstoptime");
            if (offerstoptime == null) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString(
                        "报价截止时间为空，不允许此操作！", "BidBustalkListUI_z20",
                        "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if ((offerstoptime.getTime() - new Date().getTime()) <= 0) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前所选数据已到达报价截止时间，不允许发布邀约函!",
                        "BidBustalkListUI_z9", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Long bidprojectId = (Long) bustalk.getDynamicObject("bidproject").getLong("id");
            QFilter qFilter1 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
            qFilter1.and(new QFilter("billstatus", QCP.equals, "C"));
            // Only the single newest audited bill of the project, by createtime, may release
            // letters. An older audited round is refused because a later one exists.
            DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime", new QFilter[] {qFilter1}, "createtime desc", 1);
            if (dyc.size() > 0 && !bustalk.getPkValue().toString().equals(dyc.get(0).getString("id"))) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前所选数据已发生后续业务，不允许发布邀约函!",
                        "BidBustalkListUI_z11", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The entity type prefix builds the letter form id: blank gives bid, and e.g.
            // rebm_bustalk gives rebm, so the form is rebm_negotiate_invite.
            String entitytypeid = bustalk.getString("entitytypeid");
            if (StringUtils.isBlank(entitytypeid)) {
                entitytypeid = "bid";
            } else {
                entitytypeid = entitytypeid.split("_")[0];
            }
            // At most one letter is allowed per bill. An existing one sends the user to view it
            // instead.
            boolean bustalkid = QueryServiceHelper.exists(entitytypeid + "_negotiate_invite",
                new QFilter[] {new QFilter("bustalkid", QCP.equals, bustalk.getPkValue())});
            if (bustalkid) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString(
                        "已经添加了商务谈判邀约函，请查看邀约函!", "BidBustalkListUI_z12", "scm-bid-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            // The new letter bill opens in a new tab with this bill's id and full entity type id.
            // The release operation itself is not cancelled here.
            BillShowParameter para = new BillShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setFormId(entitytypeid + "_negotiate_invite");
            para.setCaption(
                ResManager.loadKDString("商务谈判邀约函", "BidBustalkListUI_z13", "scm-bid-formplugin", new Object[0]));
            para.setCustomParam("bustalkid", bustalk.getPkValue());
            para.setCustomParam("entitytypeid", bustalk.getString("entitytypeid"));
            this.getView().showForm(para);
        }

        if (StringUtils.equals(operate.getOperateKey(), "lookletters")) {//查看邀约函
            if (bustalk == null) {
                return;
            }
            // Viewing letters needs permission SWTP003 and online synergy, and at least one letter
            // must exist for this bill. The list then opens filtered by bustalkid through the
            // custom parameter.
            Long orgId = bustalk.getDynamicObject("org").getLong("id");
            String appId = this.getModel().getDataEntityType().getAppId();
            boolean hasPermission = PermissionUtils.checkPermission("SWTP003", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            if (!hasPermission) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString(
                        "很抱歉！您没有[商务谈判]的操作[查看邀约函]的功能权限，可能是没有赋予当前组织的操作[查看邀约函]权限，请联系管理员",
                        "BidBustalkListUI_z14", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
            if (!openonlinesynergy) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("未启用线上协同，不允许查看邀约函!",
                        "BidBustalkListUI_z15", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String entitytypeid = bustalk.getString("entitytypeid");
            if (StringUtils.isBlank(entitytypeid)) {
                entitytypeid = "bid";
            } else {
                entitytypeid = entitytypeid.split("_")[0];
            }
            boolean bustalkid = QueryServiceHelper.exists(entitytypeid + "_negotiate_invite",
                new QFilter[] {new QFilter("bustalkid", QCP.equals, bustalk.getPkValue())});
            if (!bustalkid) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("没有关联的商务谈判邀约函，请发布邀约函!",
                        "BidBustalkListUI_z16", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListShowParameter para = new ListShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setBillFormId(entitytypeid + "_negotiate_invite");
            para.setCaption(ResManager.loadKDString("商务谈判邀约函列表", "BidBustalkListUI_z17",
                "scm-bid-formplugin", new Object[0]));
            para.setCustomParam("bustalkid", bustalk.getPkValue());
            this.getView().showForm(para);
        }
        if (StringUtils.equals(operate.getOperateKey(), "setstoptime")) {
            this.setStopTime(args, bustalk);
        }
    }

    /**
     * Required by CellClickListener; a double click has no action on this form.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Each block below keys on the operation key. controlListBtnStatus at the end refreshes
        // toolbar visibility, but it is skipped when a block returns early: a failed judge, or an
        // unreadable supplier id during the save cleanup.
        String key = afterDoOperationEventArgs.getOperateKey();
        // When a supplier row is added, the supplier picker is offered with candidates from the
        // furthest enabled stage, checked in order: evaluation, opening, publication, invitation.
        // With none enabled, the inherited handler runs.
        if ("newsupplierentry".equals(key)) {
            DynamicObject bustalk = this.getModel().getDataEntity();
            DynamicObject bidProject = bustalk.getDynamicObject("bidproject");
            Long bidProjectId = bidProject.getLong("id");
            String bidmode = bidProject.getDynamicObject("bidmode").getString("name");
            boolean isBidEvaluation = bidProject.getBoolean("bidevaluation");
            boolean isBidOpen = bidProject.getBoolean("bidopen");
            boolean isBidPublish = bidProject.getBoolean("bidpublish");
            boolean isSupplierInvitation = bidProject.getBoolean("supplierinvitation");
            //单据已有供应商名单
            if (isBidEvaluation) {//启用评标跳出待选名单
                // oldIds holds the supplier keys already on the current section's supplier grid,
                // so suppliers already present are not offered again.
                DynamicObjectCollection supplierCollection = this.getModel().getEntryEntity(SUPPLIER_ENTRY_ENTITY);
                List oldIds = new ArrayList<>();
                for (int i = 0; i < supplierCollection.size(); i++) {
                    DynamicObject supplierEntry = supplierCollection.get(i);
                    if (supplierEntry != null) {
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        if (supplier != null) {
                            oldIds.add(supplier.getPkValue());
                        }
                    }
                }
                // The audited evaluation is chosen by opening order. Technical-then-business takes
                // the business evaluation, business-then-technical takes the technical one, and
                // any other order takes any audited evaluation of the project.
                String bidOpenType = bidProject.getString("bidopentype");
                DynamicObject temp = new DynamicObject();
                if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
                    QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectId);
                    qFilter.and(new QFilter("evaltype", QCP.equals, BidOpenTypeEnum.BUSSINESS.getValue()));
                    qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDITED.getVal()));
                    temp = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
                        "id", new QFilter[] {qFilter});
                } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
                    QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectId);
                    qFilter.and(new QFilter("evaltype", QCP.equals, BidOpenTypeEnum.TECHNICAL.getValue()));
                    qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDITED.getVal()));
                    temp = BusinessDataServiceHelper.loadSingle(
                        FormTypeConstants.getFormConstant("bidevaluation", this.getClass()), "id",
                        new QFilter[] {qFilter});
                } else {
                    QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectId);
                    qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDITED.getVal()));
                    temp = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
                        "id", new QFilter[] {qFilter});
                }
                EntryGrid bidSectionGrid = (EntryGrid) this.getControl("bidsection");
                // The section index comes from the first selected row of the bid-section grid. In
                // every opening with status O, suppliers of that section flagged invalid or not
                // tendering are collected for exclusion. collRowIndex starts at -1 so the first
                // section counts as 0.
                int currentRow = bidSectionGrid.getSelectRows()[0];
                List<String> bidOpenInvalidSupplierIdList = new ArrayList<>();
                QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectId);
                qFilter.and("billstatus", QCP.equals, "O");
                DynamicObject[] bidOpens =
                    BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),  "bidsection, bidsection.sectionname, bidsection.supplierentry,supplier,supplier_isinvalid,supplier_istender", new QFilter[] {qFilter});
                if (bidOpens != null && bidOpens.length > 0) {
                    for (DynamicObject bidOpen : bidOpens) {
                        DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
                        int collRowIndex = -1;
                        for (DynamicObject bidSection : bidSectionCol) {
                            if (++collRowIndex != currentRow) {
                                continue;
                            }
                            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplierEntry : supplierEntryCol) {
                                Boolean supplierIsInvalid = supplierEntry.getBoolean("supplier_isinvalid");
                                Boolean supplierIstender = supplierEntry.getBoolean("supplier_istender");
                                if (supplierIsInvalid || !supplierIstender) {
                                    String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                                    bidOpenInvalidSupplierIdList.add(supplierId);
                                }
                            }
                        }
                    }
                }

                // Candidates are the evaluation entries of the current section, minus suppliers
                // already present and minus those excluded by the openings.
                DynamicObject evaluation =
                    evaluationService.getBidEvaluation((Long) temp.getLong("id"));
                int sectionRow = this.getModel().getEntryCurrentRowIndex("bidsection");
                DynamicObjectCollection bidsections = evaluation.getDynamicObjectCollection("bidsection");
                Long sectionId = (Long) bidsections.get(sectionRow).getPkValue();
                DynamicObjectCollection supplierentrys = evaluationService.listBidEvalEntryBySections(sectionId, null);
                List pkids = new ArrayList<>();
                for (DynamicObject s : supplierentrys) {
                    if (!oldIds.contains(s.get("supplier.id")) && (CollectionUtils.isEmpty(bidOpenInvalidSupplierIdList) || !bidOpenInvalidSupplierIdList.contains(s.getString("supplier.id")))) {// 去掉已添加进来的供应商和去掉废标供应商
                        pkids.add(s.get("supplier.id"));
                    }
                }
                showBDSupplierForm(pkids);
            } else if (isBidOpen) {//启用开标，判断切标类型，跳出待选名单
                // Under split openings the opening of the later half is used:
                // technical-then-business takes the business opening, business-then-technical the
                // technical one. Otherwise the first status-O opening is reloaded in full.
                String bidOpenType = bidProject.getString("bidopentype");
                DynamicObject temp = new DynamicObject();
                // 切标时根据切标类型取对应的开标单
                if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {// 先技术后商务
                    QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectId);
                    qFilter.and(new QFilter("opentype", QCP.equals, BidOpenTypeEnum.BUSSINESS.getValue()));
                    qFilter.and("billstatus", QCP.equals, "O");
                    DynamicObject tempOpen =
                        BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[] {qFilter});
                    temp = BusinessDataServiceHelper.loadSingle(tempOpen.getPkValue(), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
                } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {// 先商务后技术
                    QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectId);
                    qFilter.and(new QFilter("opentype", QCP.equals, BidOpenTypeEnum.TECHNICAL.getValue()));
                    qFilter.and("billstatus", QCP.equals, "O");
                    DynamicObject tempOpen =
                        BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[] {qFilter});
                    temp = BusinessDataServiceHelper.loadSingle(tempOpen.getPkValue(), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
                } else {//全部开标
                    QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectId);
                    qFilter.and("billstatus", QCP.equals, "O");
                    DynamicObject[] bidOpens =
                        BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[] {qFilter});
                    if (bidOpens != null && bidOpens.length > 0) {
                        temp = bidOpens[0];
                        temp = BusinessDataServiceHelper.loadSingle(temp.getPkValue(), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
                    }
                }
                // Type codes passed to getSupplierFormPrev: 1 for opening, 2 for publication, 3
                // for invitation. Each code selects a different candidate filter there.
                getSupplierFormPrev(temp, 1, bidmode);
            } else if (isBidPublish) {//启用公告发布，跳出待选名单
                DynamicObject temp = publishService.getBidPublishByProjectId(bidProjectId, null);
                DynamicObject publish = publishService.getBidPublishById((Long) temp.getLong("id"));
                getSupplierFormPrev(publish, 2, bidmode);
            } else if (isSupplierInvitation) {//跳出邀请供应商名单
                DynamicObject temp = supplierInvitationService.getSupplierInvitationByProjectId(bidProjectId, null);
                DynamicObject supplierInvitation = supplierInvitationService.getSupplierInvitationById((Long) temp.getLong("id"));
                getSupplierFormPrev(supplierInvitation, 3, bidmode);
            } else {
                super.afterDoOperation(afterDoOperationEventArgs);
            }
        }
        // 提交
        if (StringUtils.equals(key, "submit")) {
            // On a successful submit every supplier row shows the view text, and online rows
            // without an offer are blanked. Audit date and auditor are cleared both on the model
            // and through the utility for the stored bill.
            boolean issuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (issuccess) {
                DynamicObject bustalk = this.getModel().getDataEntity(true);
                boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
                IEntryOperate entryOperate = this.getModel();
                // 循环所有标段，然后再循环所有标段中的供应商
                DynamicObjectCollection bidsections = this.getModel().getEntryEntity("bidsection");
                if (bidsections != null && bidsections.size() > 0) {
                    for (int i = 0; i < bidsections.size(); i++) {
                        DynamicObject section = bidsections.get(i);
                        // Making section i current makes setValue(..., j) address row j of that
                        // section. The loop therefore visits every section's rows, not just the
                        // selected one.
                        entryOperate.setEntryCurrentRowIndex("bidsection", i);
                        // 供应商分录
                        DynamicObjectCollection supplierentrys = section.getDynamicObjectCollection("supplierentry");
                        if (supplierentrys != null && supplierentrys.size() > 0) {
                            for (int j = 0; j < supplierentrys.size(); j++) {
                                this.getModel().setValue("purdetail", ResManager.loadKDString("查看", "BidBustalkEditUI_1", "scm-bid-formplugin", new Object[0]), j);
                                if (openonlinesynergy && !(Boolean) this.getModel().getValue("isoffer", j)) {
                                    this.getModel().setValue("purdetail", null, j);
                                }
                            }
                        }
                    }
                }
                // Afterwards the current section goes back to the first row selected in the grid,
                // so the user keeps the section they were looking at.
                EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bidsection");
                int[] rows = entryEntityGrid.getSelectRows();
                if (bidsections != null && bidsections.size() > 0) {
                    entryOperate.setEntryCurrentRowIndex("bidsection", rows[0]);
                }
                this.getModel().setValue("auditdate", null);
                this.getModel().setValue("auditor", null);
                this.bidBustalkUtil.setBustalkAuditor((Long) bustalk.getLong("id"), null, null);
            }
            // The changed flag is cleared whether or not submit succeeded, because the setValue
            // calls above raise it without any user edit.
            this.getModel().setDataChanged(false);
        }
        //撤回
        if (StringUtils.equals(key, "unsubmit")) {
            boolean issucess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            // After a successful unsubmit every supplier row shows the edit text again, with
            // online rows that have not offered left blank. The current section is then restored
            // to the grid's selection.
            if (issucess) {
                IEntryOperate entryOperate = this.getModel();
                Boolean openonlinesynergy = (Boolean) this.getModel().getValue("openonlinesynergy");
                DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
                if (sectionColl != null && sectionColl.size() > 0) {
                    for (int i = 0; i < sectionColl.size(); i++) {
                        DynamicObject section = sectionColl.get(i);
                        entryOperate.setEntryCurrentRowIndex("bidsection", i);
                        DynamicObjectCollection entryEntity = section.getDynamicObjectCollection("supplierentry");
                        if (entryEntity != null && entryEntity.size() > 0) {
                            for (int j = 0; j < entryEntity.size(); j++) {
                                this.getModel().setValue("purdetail", ResManager.loadKDString("编辑", "BidBustalkEditUI_0", "scm-bid-formplugin", new Object[0]), j);
                                Boolean isOffer = (Boolean) this.getModel().getValue("isoffer", j);
                                if (openonlinesynergy && !isOffer) {
                                    this.getModel().setValue("purdetail", null, j);
                                }
                            }
                        }
                    }
                    EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bidsection");
                    int[] rows = entryEntityGrid.getSelectRows();
                    entryOperate.setEntryCurrentRowIndex("bidsection", rows[0]);
                }
            }
            this.getModel().setDataChanged(false);
        }

        if (StringUtils.equals(key, "save") || StringUtils.equals(key, "submit")) {
            // Only the tech, commercial and other file records found for each supplier and section
            // survive. All other file records of these sections are deleted, including those of
            // supplier rows that were removed.
            List<Long> list = new ArrayList<Long>();
            List<Long> sections = new ArrayList<Long>();
            DynamicObjectCollection saveSections = this.getModel().getEntryEntity("bidsection");
            for (DynamicObject saveSection : saveSections) {
                DynamicObjectCollection saveSuppliers = saveSection.getDynamicObjectCollection("supplierentry");
                Long sectionId = Long.valueOf(saveSection.getLong("id"));
                sections.add(sectionId);
                for (DynamicObject saveSupplier : saveSuppliers) {
                    Long supplierId = null;
                    // A supplier row whose supplier id cannot be read ends afterDoOperation at
                    // once. That skips the cleanup, the re-save and the toolbar refresh.
                    try {
                        supplierId = Long.valueOf(saveSupplier.getLong("supplier.id"));
                    } catch (Exception e1) {
                        return;
                    }
                    DynamicObject tech =
                        this.bidBustalkSupplierFileService.getOneFileRecordByIds(supplierId, sectionId, "techFile", "id");
                    DynamicObject com =
                        this.bidBustalkSupplierFileService.getOneFileRecordByIds(supplierId, sectionId, "comFile", "id");
                    DynamicObject other =
                        this.bidBustalkSupplierFileService.getOneFileRecordByIds(supplierId, sectionId, "otherFile", "id");
                    if (tech != null) {
                        list.add(Long.valueOf(tech.getLong("id")));
                    }
                    if (com != null) {
                        list.add(Long.valueOf(com.getLong("id")));
                    }
                    if (other != null) {
                        list.add(Long.valueOf(other.getLong("id")));
                    }
                }
            }
            QFilter qFilter1 = new QFilter("sectionid", QCP.in, sections.toArray());
            QFilter qFilter2 = new QFilter("id", QCP.not_in, list.toArray());
            DeleteServiceHelper.delete("bid_bustalk_file", new QFilter[] {qFilter1, qFilter2});


            // The audit date is cleared and the whole bill is saved again through the bustalk
            // metadata. This save happens before the display scaling below, so it stores the rates
            // as the model held them at this point.
            MainEntityType mainEntityType =
                EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            DynamicObject bustalk = this.getModel().getDataEntity(true);
            bustalk.set("auditdate", null);

            BusinessDataServiceHelper.save(mainEntityType, new DynamicObject[] {bustalk});

            // The rates are multiplied by 100 again and the price-change cells recoloured, so the
            // grid shows percentages after the save round-trip.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
            if (bidSectionColl != null && bidSectionColl.size() > 0) {
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    DynamicObjectCollection supplierColl =
                        bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                    DynamicObjectCollection supplierDetail =
                        bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                    if (supplierColl != null && supplierColl.size() > 0) {
                        for (int j = 0; j < supplierColl.size(); j++) {
                            supplierColl.get(j).set("taxrate",
                                supplierColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                            supplierColl.get(j).set("newrate",
                                supplierColl.get(j).getBigDecimal("newrate").multiply(new BigDecimal("100")));
                            supplierColl.get(j).set("uprate",
                                supplierColl.get(j).getBigDecimal("uprate").multiply(new BigDecimal("100")));
                        }
                    }
                    if (supplierDetail != null && supplierDetail.size() > 0) {
                        for (int m = 0; m < supplierDetail.size(); m++) {
                            supplierDetail.get(m).set("staxrate",
                                supplierDetail.get(m).getBigDecimal("staxrate").multiply(new BigDecimal("100")));

                            supplierDetail.get(m).set("costrate",
                                supplierDetail.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        }
                    }
                }
            }

            EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
            IEntryOperate operate = grid.getModel();
            DynamicObjectCollection supllierEntry = operate.getEntryEntity("supplierentry");
            changeEntryFieldColor(grid, supllierEntry);
            this.getView().updateView("supplierentry");

        }

        if (StringUtils.equals(key, "audit")) {
            boolean issuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            // On a successful audit the audit date is set to now and the auditor to the current
            // user. The negotiated suppliers are then written to the decision bill, followed by
            // the prices. Rates are multiplied by 100 for display afterwards.
            if (issuccess) {
                this.getModel().setValue("auditdate", new Date());
                RequestContext requestContext = RequestContext.get();
                this.getModel().setValue("auditor", requestContext.getUserId());
                // 审核时将谈判的供应商及价格写入定标单（与反审核的回写对应）
                String appId = this.getModel().getDataEntityType().getAppId();
                this.bidBustalkUtil.auditSupplierToDecision((Long) this.getModel().getValue("id"), appId);
                this.bidBustalkUtil.auditPriceToDecision((Long) this.getModel().getValue("id"), appId);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierColl =
                            bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierDetail =
                            bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                        if (supplierColl != null && supplierColl.size() > 0) {
                            for (int j = 0; j < supplierColl.size(); j++) {
                                supplierColl.get(j).set("taxrate",
                                    supplierColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("newrate",
                                    supplierColl.get(j).getBigDecimal("newrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("uprate",
                                    supplierColl.get(j).getBigDecimal("uprate").multiply(new BigDecimal("100")));
                            }
                        }
                        if (supplierDetail != null && supplierDetail.size() > 0) {
                            for (int m = 0; m < supplierDetail.size(); m++) {
                                supplierDetail.get(m).set("staxrate",
                                    supplierDetail.get(m).getBigDecimal("staxrate").multiply(new BigDecimal("100")));

                                supplierDetail.get(m).set("costrate",
                                    supplierDetail.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
                this.getView().updateView("supplierentry");
            }
            // Cleared whether or not audit succeeded, because the audit fields and rate scaling
            // above are written through the model.
            this.getModel().setDataChanged(false);
        }
        // 商务谈判反审核
        if (StringUtils.equals(key, "unaudit")) {
            boolean issuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (issuccess) {
                // 反审核时回写商务谈判价格到定标单
                String appId = this.getModel().getDataEntityType().getAppId();
                // On a successful unaudit, prices are written back to the decision bill first. The
                // edit text is then restored on every supplier row, with online rows that have not
                // offered left blank.
                this.bidBustalkUtil.unauditPriceToDecision(this.getModel(), this.getView(), appId);
                IEntryOperate entryOperate = this.getModel();
                Boolean openonlinesynergy = (Boolean) this.getModel().getValue("openonlinesynergy");
                DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
                if (!CollectionUtils.isEmpty(sectionColl)) {
                    for (int i = 0; i < sectionColl.size(); i++) {
                        DynamicObject section = sectionColl.get(i);
                        entryOperate.setEntryCurrentRowIndex("bidsection", i);
                        DynamicObjectCollection entryEntity = section.getDynamicObjectCollection("supplierentry");
                        if (entryEntity != null && entryEntity.size() > 0) {
                            for (int j = 0; j < entryEntity.size(); j++) {
                                this.getModel().setValue("purdetail", ResManager.loadKDString("编辑", "BidBustalkEditUI_0", "scm-bid-formplugin", new Object[0]), j);
                                Boolean isOffer = (Boolean) this.getModel().getValue("isoffer", j);
                                if (openonlinesynergy && !isOffer) {
                                    this.getModel().setValue("purdetail", null, j);
                                }
                            }
                        }
                    }
                }
                EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bidsection");
                int[] rows = entryEntityGrid.getSelectRows();
                if (sectionColl != null && sectionColl.size() > 0) {
                    entryOperate.setEntryCurrentRowIndex("bidsection", rows[0]);
                }
            }
            this.getModel().setDataChanged(false);
        }
        // 生成下一轮商务谈判
        if ("judge".equals(key)) {
            // A failed next-round operation returns before the toolbar refresh. A null result is
            // treated as success.
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            if (opResult != null && !opResult.isSuccess()) {
                return;
            }
            IBidCenterService bidCenterService = new BidCenterServiceImpl();
            DynamicObject data = this.getModel().getDataEntity();
            // The newest round of the project, normally the one doJudge just created, opens in a
            // new tab. Its close triggers the judge branch of closedCallBack.
            DynamicObject lastestBidBustalk = bidCenterService.getLastestBidBustalkRecobybidprojectid(data.getDynamicObject("bidproject").getPkValue());
            BillShowParameter showParameter = new BillShowParameter();
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            showParameter.setOpenStyle(openStyle);
            showParameter.setPkId(lastestBidBustalk.getPkValue());
            showParameter.setFormId(FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            CloseCallBack closeCallBack = new CloseCallBack(this, "judge");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
        // 操作结束后控制按钮状态
        this.controlListBtnStatus();
    }

    private void controlListBtnStatus() {
        // The delete button shows only for SAVE and DISBEGIN bills.
        DynamicObject src = this.getModel().getDataEntity();
        String billStatus = src.getString("billstatus");
        IFormView view = this.getView();
        Long bidprojectId = src.getLong("bidproject.id");
        if (BillStatusEnum.SAVE.getVal().equals(billStatus) || BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
            view.setVisible(Boolean.TRUE, new String[] {"bar_del"});
        } else {
            view.setVisible(Boolean.FALSE, new String[] {"bar_del"});
        }
        if (billStatus.equals(BillStatusEnum.AUDITED.getVal())) {
            // The next-round button is shown for an audited bill only when the project has no
            // unaudited round. When such a round exists, the button's visibility is left
            // untouched; non-audited bills always hide it.
            boolean isExist = this.bidBustalkService.findBustalkByUnaudit(bidprojectId);
            if (!isExist) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"tbljudge"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tbljudge"});
        }
    }

    private void doDelete(BeforeDoOperationEventArgs args) {
        // Delete runs in two passes. Without the agreeDelete flag, the operation is cancelled and
        // a Yes/No prompt is shown. A Yes in confirmCallBack sets the flag and runs newdelete
        // again, which reaches this method a second time and goes on with the checks.
        String agreeDelete = this.getPageCache().get("agreeDelete");
        if (null == agreeDelete) {
            args.setCancel(true);

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("newdelete", this);
            this.getView()
                .showConfirm(ResManager.loadKDString("请确定是否删除?", "BidBustalkEditUI_12", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

            return;
        }
        // The flag is cleared straight away so the next delete asks again, whichever check below
        // fails.
        this.getPageCache().put("agreeDelete", null);
        // Permission and status are read from the bill reloaded by id, so unsaved edits on the
        // form do not affect them.
        DynamicObject bustalk = this.getBustalk();
        DynamicObject org = bustalk.getDynamicObject("org");
        Long mainOrgId = (Long)org.getPkValue();
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        boolean hasPermission =
            PermissionUtils.checkPermission("QXX0004", mainOrgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
        if (!hasPermission) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString(
                        "很抱歉！您没有[商务谈判]的操作[删除]的功能权限，可能是没有赋予当前组织的操作[删除]权限，请联系管理员。",
                        "BidBustalkEditUI_13", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String billstatus = bustalk.getString("billstatus");
        if ((!(billstatus.equals(BillStatusEnum.SAVE.getVal()))) && (!(billstatus.equals(BillStatusEnum.DISBEGIN.getVal())))) {
            this.getView()
                .showTipNotification(ResManager.loadKDString(
                    "您选择的记录为非“未开始”、“暂存”状态，不允许删除。", "BidBustalkEditUI_14",
                    "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
        }
        else {
            int judgeNum = bustalk.getInt("judge_num");
            MainEntityType type =
                EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            // The first round (judge_num 0) is never removed. Its supplier rows and details are
            // emptied, its status is set back to D and its audit data is cleared. Any later round
            // is deleted outright.
            if (judgeNum == 0) {
                DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidsection : bidsections) {
                    bidsection.set("supplierentry", null);
                    bidsection.set("supplierdetail", null);
                }
                bustalk.set("billstatus", "D");
                bustalk.set("auditdate", null);
                bustalk.set("auditor", null);
                SaveServiceHelper.save(new DynamicObject[] {bustalk});
                LogServiceHelper.addLog(this.getView(),
                    ResManager.loadKDString("删除", "BidBustalkEditUI_15", "scm-bid-formplugin", new Object[0]),
                    ResManager.loadKDString("删除首次谈判成功", "BidBustalkEditUI_16", "scm-bid-formplugin", new Object[0]));
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("删除成功。", "BidBustalkEditUI_17",
                        "scm-bid-formplugin", new Object[0]));

            } else {
                // The log names the round as judge_num + 1, so judge_num 2 is logged as the 3rd
                // round.
                BusinessDataServiceHelper.delete(type, new Object[] {bustalk.getPkValue()});
                LogServiceHelper.addLog(this.getView(),
                    ResManager.loadKDString("删除", "BidBustalkEditUI_15", "scm-bid-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("删除第%s轮谈判成功", "BidBustalkEditUI_29",
                        "formplugin", new Object[0]), judgeNum + 1 + ""));
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("删除成功。", "BidBustalkEditUI_17",
                        "scm-bid-formplugin", new Object[0]));
            }
            // When opened from the bid center, the parent is told to exit before this view closes.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String customParam = (String)formShowParameter.getCustomParam("BidCenter");
            if (StringUtils.isNotEmpty(customParam)) {
                // 从招标中心打开时，通知父页面退出
                this.sendExitActionToParent();
            }
            this.getView().close();
        }
    }

    public void sendExitActionToParent() {
        // Sets exitmark to true on the parent model and pushes the change with sendFormAction. A
        // parent view must exist, which is why doDelete calls this only when the BidCenter
        // parameter is present.
        IFormView parentView = this.getView().getParentView();
        parentView.getModel().setValue("exitmark", Boolean.valueOf(true));
        this.getView().sendFormAction(parentView);
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // A Yes answer to the delete prompt stores the agreeDelete flag and runs newdelete again;
        // any other answer clears the flag, so nothing is deleted.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("newdelete".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeDelete", "yes");
                this.getView().invokeOperation("newdelete");
            } else {
                this.getPageCache().put("agreeDelete", null);
            }
        }
    }

    private void doJudge(BeforeDoOperationEventArgs args) {
        // Creating the next round requires, in order: permission QXX0294 on the bill's org, no
        // unaudited round in the project, and, with online synergy, a deadline that has passed.
        // The newest other audited round must also not be an online round whose deadline is still
        // ahead.
        DynamicObject bustalk = this.getBustalk();
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        DynamicObject org = bustalk.getDynamicObject("org");
        Long mainOrgId = (Long)org.getPkValue();
        boolean hasPermission =
            PermissionUtils.checkPermission("QXX0294", mainOrgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
        if (!hasPermission) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString(
                        "很抱歉！您没有[商务谈判]的操作[谈判]的功能权限，可能是没有赋予当前组织的操作[谈判]权限，请联系管理员。",
                        "BidBustalkEditUI_20", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        Long bidprojectId = (Long)bustalk.getDynamicObject("bidproject").getLong("id");
        boolean isExist = this.bidBustalkService.findBustalkByUnaudit(bidprojectId);
        if (isExist) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单。",
                        "BidBustalkEditUI_21", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");//是否在线协同
        bustalk.getString("billstatus");
        // Only the online branch checks this bill's own deadline. The offline branch below repeats
        // the remaining steps without it.
        if (openonlinesynergy) {
             Date offerstoptime = bustalk.getDate("offerstoptime");
             if (offerstoptime.getTime() - new Date().getTime() > 0) {
                 args.setCancel(true);
                 this.getView()
                         .showTipNotification(
                                 ResManager.loadKDString("该招标项还未到报价截止时间，请完成后再生成下一轮谈判单！",
                                         "BidBustalkEditUI_z1", "scm-bid-formplugin", new Object[0]));
                 return;
             }
             //同一个招标项存在审核完成的商务谈判单子
            QFilter qFilter1 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
            qFilter1.and(new QFilter("billstatus", QCP.equals, "C"));
            qFilter1.and(new QFilter("id",QCP.not_equals,bustalk.getPkValue()));
            DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime,offerstoptime,openonlinesynergy", new QFilter[] {qFilter1},
                     "createtime desc", 1);
            if (dyc.size()>0){
                boolean aBoolean = dyc.get(0).getBoolean("openonlinesynergy");
                if (aBoolean){
                    if (dyc.get(0).getDate("offerstoptime").getTime() - new Date().getTime() > 0){
                        args.setCancel(true);
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单！",
                                                "BidBustalkEditUI_z1", "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // After the service creates the round, the newest bill of the project gets its
            // online-synergy flag from the enable system parameter for this app and the bill's
            // org, and is saved.
            boolean isSuccess = this.bidBustalkService.createNextJudge(bidprojectId);
            if (isSuccess) {
                //更新下次报价的是否在线协同
                QFilter qFilter12 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
                DynamicObject[] dyc2 = BusinessDataServiceHelper.load("bid_bustalk", "id,createtime,offerstoptime,openonlinesynergy", new QFilter[] {qFilter12},
                        "createtime desc", 1);
                if (dyc2.length > 0) {
                    Object systemParameterValue = SystemParamHelper
                            .getSystemParameterValue(appId, Long.valueOf(org.getPkValue().toString()), "enable");
                    DynamicObject dynamicObject = dyc2[0];
                    dynamicObject.set("openonlinesynergy",(Boolean)systemParameterValue);
                    SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                }
                this.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("成功生成下一轮谈判。", "BidBustalkEditUI_22", "scm-bid-formplugin",
                                        new Object[0]));
            } else {
                // A false return from createNextJudge cancels the operation, so afterDoOperation's
                // judge block returns without opening a bill.
                args.setCancel(true);
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("查询不到最新一轮商务谈判的数据，请联系管理员处理。",
                                        "BidBustalkEditUI_23", "scm-bid-formplugin", new Object[0]));
            }
        } else {
            //同一个招标项存在审核完成的商务谈判单子
            QFilter qFilter1 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
            qFilter1.and(new QFilter("billstatus", QCP.equals, "C"));
            qFilter1.and(new QFilter("id",QCP.not_equals,bustalk.getPkValue()));
            DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime,offerstoptime,openonlinesynergy", new QFilter[] {qFilter1},
                    "createtime desc", 1);
            if (dyc.size()>0){
                boolean aBoolean = dyc.get(0).getBoolean("openonlinesynergy");
                if (aBoolean){
                    if (dyc.get(0).getDate("offerstoptime").getTime() - new Date().getTime() > 0){
                        args.setCancel(true);
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单！",
                                                "BidBustalkEditUI_z1", "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            boolean isSuccess = this.bidBustalkService.createNextJudge(bidprojectId);
            if (isSuccess) {
                //更新下次报价的是否在线协同
                QFilter qFilter12 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
                DynamicObject[] dyc2 = BusinessDataServiceHelper.load("bid_bustalk", "id,createtime,offerstoptime,openonlinesynergy", new QFilter[] {qFilter12},
                        "createtime desc", 1);
                if (dyc2.length > 0) {
                    Object systemParameterValue = SystemParamHelper
                            .getSystemParameterValue(appId, Long.valueOf(org.getPkValue().toString()), "enable");
                    DynamicObject dynamicObject = dyc2[0];
                    dynamicObject.set("openonlinesynergy",(Boolean)systemParameterValue);
                    SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                }
                this.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("成功生成下一轮谈判。", "BidBustalkEditUI_22", "scm-bid-formplugin",
                                        new Object[0]));
            } else {
                args.setCancel(true);
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("查询不到最新一轮商务谈判的数据，请联系管理员处理。",
                                        "BidBustalkEditUI_23", "scm-bid-formplugin", new Object[0]));
            }
        }
    }

    public void setStopTime(BeforeDoOperationEventArgs args, DynamicObject bustalk) {
        // Adjusting the deadline requires permission SWTP001, online synergy, status C, no
        // unaudited round, and that this bill is the newest audited round. The modal then opens;
        // its result arrives in the setstoptime branch of closedCallBack.
        if (bustalk == null) {
            return;
        }
        Long orgId = bustalk.getDynamicObject("org").getLong("id");
        String appId = this.getModel().getDataEntityType().getAppId();
        boolean hasPermission = PermissionUtils.checkPermission("SWTP001", orgId, appId,
            FormTypeConstants.getFormConstant("bustalk", this.getClass()));
        if (!hasPermission) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                "很抱歉！您没有[商务谈判]的操作[调整截止时间]的功能权限，可能是没有赋予当前组织的操作[调整截止时间]权限，请联系管理员",
                "BidBustalkListUI_z1", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
        if (!openonlinesynergy) {
            this.getView().showErrorNotification(ResManager.loadKDString("未启用线上协同，不允许调整截止时间!",
                "BidBustalkListUI_z2", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (!"C".equals(bustalk.getString("billstatus"))) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("仅支持对已审核的数据调整截止时间!",
                    "BidBustalkListUI_z3", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        Long bidprojectId = (Long) bustalk.getDynamicObject("bidproject").getLong("id");
        boolean isExist = this.bidBustalkService.findBustalkByUnaudit(bidprojectId);
        if (isExist) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前所选数据已发生后续业务，不允许调整截止时间!",
                    "BidBustalkListUI_z4", "scm-bid-formplugin", new Object[0]));

            args.setCancel(true);
            return;
        }
        QFilter qFilter1 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
        qFilter1.and(new QFilter("billstatus", QCP.equals, "C"));
        DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime", new QFilter[] {qFilter1},
            "createtime desc", 1);
        if (dyc.size() > 0
            && !bustalk.getPkValue().toString().equals(dyc.get(0).getString("id"))) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("当前所选数据已发生后续业务，不允许调整截止时间!",
                    "BidBustalkListUI_z5", "scm-bid-formplugin", new Object[0]));

            args.setCancel(true);
            return;
        }
        String entitytypeid = bustalk.getString("entitytypeid");
        if (StringUtils.isBlank(entitytypeid)) {
            entitytypeid = "bid";
        } else {
            // The form id is built from the entity type prefix, e.g. rebm_bustalk gives
            // rebm_setstoptime. A blank type gives bid_setstoptime.
            entitytypeid = entitytypeid.split("_")[0];
        }
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId(entitytypeid + "_setstoptime");
        para.setCaption(ResManager.loadKDString("调整截止时间", "BidBustalkListUI_z6", "scm-bid-formplugin", new Object[0]));
        // The old deadline is passed as epoch milliseconds, or as an empty string when no deadline
        // is set.
        para.setCustomParam("oldstoptime", bustalk.getDate("offerstoptime") == null ? "" : bustalk.getDate("offerstoptime").getTime());
        para.setCustomParam("bustalkid", bustalk.getPkValue());
        CloseCallBack callBack = new CloseCallBack(this, "setstoptime");
        para.setCloseCallBack(callBack);
        this.getView().showForm(para);
    }

    private DynamicObject getBustalk() {
        // Reloads the stored bill by the in-memory entity's key. Delete and next-round checks
        // therefore see saved values rather than unsaved edits, and the key must be a Long.
        DynamicObject src = this.getModel().getDataEntity();
        Long id = (Long) src.getPkValue();
        DynamicObject bustalk = this.bidBustalkService.getBustalkById(id);
        return bustalk;
    }

    public void beforeClosed(BeforeClosedEvent e) {
        // Every close clears the model's changed flag, including any real unsaved edits.
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    private void getSupplierFormPrev1(DynamicObject temp, int type, String bidmode) {
    }

    private void getSupplierFormPrev(DynamicObject temp, int type, String bidmode) {
        // Builds the candidate list for the supplier picker from an opening (type 1), publication
        // (type 2) or invitation (type 3). Suppliers already on the current section are always
        // left out.
        int sectionRow = this.getModel().getEntryCurrentRowIndex("bidsection");
        DynamicObjectCollection supplierCollection = this.getModel().getEntryEntity(SUPPLIER_ENTRY_ENTITY);
        List oldIds = new ArrayList<>();
        for (int i = 0; i < supplierCollection.size(); i++) {
            DynamicObject supplierEntry = supplierCollection.get(i);
            if (supplierEntry == null) {
                continue;
            }
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            if (supplier != null) {
                oldIds.add(supplier.getPkValue());
            }
        }
        List<String> bidOpenInvalidSupplierIdList = new ArrayList<>();
        // Only for openings, suppliers flagged invalid or not tendering in any status-O opening of
        // the project, at the current section index, are collected for exclusion.
        if (1 == type) {
            QFilter qFilter = new QFilter("bidproject.id", QCP.equals, temp.getDynamicObject("bidproject").getPkValue());
            qFilter.and("billstatus", QCP.equals, "O");
            DynamicObject[] bidOpens =
                BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "bidsection, bidsection.sectionname, bidsection.supplierentry,supplier,supplier_isinvalid,supplier_istender", new QFilter[] {qFilter});
            if (bidOpens != null && bidOpens.length > 0) {
                for (DynamicObject bidOpen : bidOpens) {
                    DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
                    DynamicObjectCollection supplierEntryCol =
                        bidSectionCol.get(sectionRow).getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : supplierEntryCol) {
                        Boolean supplierIsInvalid = supplierEntry.getBoolean("supplier_isinvalid");
                        Boolean supplierIstender = supplierEntry.getBoolean("supplier_istender");
                        if (supplierIsInvalid || !supplierIstender) {
                            String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                            bidOpenInvalidSupplierIdList.add(supplierId);
                        }
                    }
                }
            }
        }
        List pkids = new ArrayList<>();
        DynamicObjectCollection bidsections = temp.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection supplierentrys =
            bidsections.get(sectionRow).getDynamicObjectCollection("supplierentry");
        for (int i = 0; i < supplierentrys.size(); i++) {
            DynamicObject supplierEntry = supplierentrys.get(i);
            if (supplierEntry.get("supplier") != null) {
                DynamicObject supplier = (DynamicObject) supplierEntry.get("supplier");
                if (!oldIds.contains(supplier.getPkValue())) {
                    // An opening candidate must pass both the cross-opening exclusion list and its
                    // own invalid flag in the given opening.
                    if (1 == type) {
                        boolean isInvalid = supplierEntry.getBoolean("supplier_isinvalid");
                        if ((CollectionUtils.isEmpty(bidOpenInvalidSupplierIdList) || !bidOpenInvalidSupplierIdList.contains(supplier.getString("id"))) && !isInvalid) {
                            pkids.add(supplier.getPkValue());
                        }
                    } else if (3 == type) {
                        // For invitations, every supplier is offered when the bid mode name equals
                        // the loaded public-tender text. Otherwise only UNSEND or ACCEPTED
                        // invitations are offered. Publication candidates are offered unfiltered.
                        String invitationstatus = supplierEntry.getString("invitationstatus");
                        if (ResManager.loadKDString("公开招标", "BidBustalkEditUI_24", "scm-bid-formplugin", new Object[0])
                            .equals(bidmode)) {
                            pkids.add(supplier.getPkValue());
                        } else if ("UNSEND".equals(invitationstatus) || "ACCEPTED".equals(invitationstatus)) {
                            pkids.add(supplier.getPkValue());
                        }
                    } else {
                        pkids.add(supplier.getPkValue());
                    }
                }
            }
        }
        showBDSupplierForm(pkids);
    }

    protected void showBDSupplierForm(List pkids) {
        // The rebm app picks from resm_official_supplier; any other app uses bd_supplier.
        String formId = null;
        String appId = this.getModel().getDataEntityType().getAppId();
        if (appId.equals("rebm")) {
            formId = "resm_official_supplier";
        } else {
            formId = "bd_supplier";
        }
        ListShowParameter para = ShowFormHelper.createShowListForm(formId, true);//不显示数据规则
        para.setShowUsed(true);
        para.setShowQuickFilter(true);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = new ArrayList<>();
        // In the rebm app a non-empty candidate list restricts the picker to those ids and
        // includes blacklisted suppliers.
        if (appId.equals("rebm")) {
            para.setCustomParam("selectorgId",org.getPkValue());
            if (!CollectionUtils.isEmpty(pkids)){
                qFilters.add(new QFilter("id", QCP.in, pkids));
                para.setCustomParam("isIncludeBlack", Boolean.TRUE);
            }else {
                // With no candidates, the picker is still filtered to an empty id list. It also
                // receives the project's supplier group ids and excludes blacklisted suppliers.
                qFilters.add(new QFilter("id", QCP.in, pkids));
                DynamicObject bidProjectF7 = this.getModel().getDataEntity(true).getDynamicObject("bidproject");
                if (bidProjectF7 != null) {
                    DynamicObject bidProject =
                            BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), "rebm_project", "suppliergroup");
                    DynamicObjectCollection supplierGroupCol = bidProject.getDynamicObjectCollection("suppliergroup");
                    if (!CollectionUtils.isEmpty(supplierGroupCol)) {
                        List<Object> supplierGroupIdList = new ArrayList<>();
                        for(DynamicObject supplierGroup : supplierGroupCol){
                            DynamicObject groupBaseData = supplierGroup.getDynamicObject("fbasedataid");
                            if (groupBaseData != null) {
                                supplierGroupIdList.add(groupBaseData.getPkValue());
                            }
                        }
                        para.setCustomParam("selectGroupId", supplierGroupIdList);
                    }
                }
                para.setCustomParam("isIncludeBlack", Boolean.FALSE);
            }
        } else {
            // Outside rebm the picker is limited to the candidate ids and given a fixed group
            // standard id.
            qFilters.add(new QFilter("id", QCP.in, pkids));
            para.setCustomParam("groupStandard", "716529547008326656");
        }
        para.getListFilterParameter().setQFilters(qFilters);
        // The picker closes under the inherited add-supplier action id.
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_SUPPLIER_ACTION_ID);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String value = (String) this.getModel().getValue("billstatus");
        // Invalid or completed bills hide the audit, unaudit, save and submit buttons and switch
        // to view mode. Bills being audited keep their buttons but disable save, submit and both
        // grids.
        if (BillStatusEnum.INVALID.getVal().equals(value) || BillStatusEnum.COMPLETE.getVal().equals(value)) {
            getView().setVisible(Boolean.FALSE, new String[] {"bar_unaudit", "bar_audit", "bar_save", "bar_submit"});
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
        } else if (BillStatusEnum.AUDITING.getVal().equals(value)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"bar_save", "bar_submit", "bidsection",
                "supplierentry", "attachmentpanel"});
        }
        String appId = this.getModel().getDataEntityType().getAppId();
        // The enable system parameter is read at the root org to show or hide online synergy. The
        // next-round operation reads the same parameter at the bill's own org.
        boolean enable =
            SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            this.getView().setEnable(Boolean.TRUE, new String[] {"openonlinesynergy"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"releaseletters", "setstoptime"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"openonlinesynergy"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"releaseletters", "setstoptime"});
            // With the feature off, draft bills (DISBEGIN or SAVE) are forced offline so their
            // online-only rules cannot apply.
            if (BillStatusEnum.DISBEGIN.getVal().equals(value) || BillStatusEnum.SAVE.getVal().equals(value)) {
                this.getView().getModel().setValue("openonlinesynergy",Boolean.FALSE);
            }
        }
        this.controlListBtnStatus();

        // 只有商务标时隐藏技术标列
        DynamicObject bidProject = (DynamicObject)this.getModel().getValue("bidproject");
        String docType = bidProject.getString("doctype");
        // The technology column is hidden only when the project's doctype equals the business
        // value and not the technical one.
        if (!StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), docType)
            && StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), docType)){
            this.getView().setVisible(Boolean.FALSE,new String[]{"technology"});
        }

        // Required fields and action texts are set after the visibility rules above, from the
        // bill's current online-synergy value.
        this.setOpenOnLine();

        this.setFileVisible();
    }

    /**
     * 项目为商务标时隐藏技术文件
     */
    public void setFileVisible(){
        // Hides the technology_new column when the project doctype is the literal BUSSINESS. This
        // is a second check, separate from the enum-based one in afterBindData.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String docType = dataEntity.getString("bidproject.doctype");
        if ("BUSSINESS".equals(docType)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"technology_new"});
        }
    }

    private void setOpenOnLine() {
        // Online synergy makes the offer deadline required and the excluded-VAT price and business
        // file optional. Offline reverses all three.
        Boolean openonlinesynergy = (Boolean) this.getModel().getValue(OPENONLINESYNERGY);
        DateTimeEdit offerstoptime = (DateTimeEdit)this.getView().getControl("offerstoptime");
        EntryGrid supplierentry = (EntryGrid) this.getView().getControl("supplierentry");
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (openonlinesynergy) {
            offerstoptime.setMustInput(true);
            supplierentry.setMustInput("bus_exceptvat", false);
            supplierentry.setMustInput("business", false);
        } else {
            offerstoptime.setMustInput(false);
            supplierentry.setMustInput("bus_exceptvat", true);
            supplierentry.setMustInput("business", true);
        }

        // Recomputes the same purdetail and offerrecord texts as beforeBindData, so toggling
        // online synergy updates the grid without rebinding.
        String status = (String)this.getModel().getValue("billstatus");
        OperationStatus formStatus = this.getView().getFormShowParameter().getStatus();
        String purdetailText = ResManager.loadKDString("编辑", "BidBustalkEditUI_0", "scm-bid-formplugin", new Object[0]);
        DynamicObject bustalk = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidsection : bidsections) {
            DynamicObjectCollection supplierentrys = bidsection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierentry1 : supplierentrys) {
                supplierentry1.set("purdetail", purdetailText);
                if (OperationStatus.VIEW.equals(formStatus) || !"A".equals(status) && !"D".equals(status)) {
                    purdetailText = ResManager.loadKDString("查看", "BidBustalkEditUI_1", "scm-bid-formplugin", new Object[0]);
                    supplierentry1.set("purdetail", purdetailText);
                }
                boolean isOffer = supplierentry1.getBoolean("isoffer");
                if (openonlinesynergy) {
                    String offerrecordText = ResManager.loadKDString("查看", "BidBustalkEditUI_01", "scm-bid-formplugin", new Object[0]);
                    if (isOffer) {
                        supplierentry1.set("offerrecord", offerrecordText);
                        continue;
                    }
                    DynamicObject offerperson = supplierentry1.getDynamicObject("offerperson");
                    if (offerperson != null) {
                        supplierentry1.set("offerrecord", offerrecordText);
                    }
                    supplierentry1.set("purdetail", null);
                }
            }
        }
        this.getView().updateView("supplierentry");
    }

    public String getBillId() {
        // Returns the bustalk form constant. beforeDoOperation keeps only its part before the
        // first underscore when checking for elimination bills.
        return FormTypeConstants.getFormConstant("bustalk", this.getClass());
    }

    /**
     * Overrides the inherited hook so it always returns true.
     */
    @Override
    protected boolean needHandleSupplier() {
        return true;
    }

    @Override
    protected boolean needFlagNewSupplier() {
        // True only when the needflagnewsupplier field holds TRUE; a null or false value gives
        // false.
        Boolean needflagnewsupplier = (Boolean)this.getModel().getValue("needflagnewsupplier");
        if (needflagnewsupplier != null && needflagnewsupplier.booleanValue()) {
            return true;
        }
        return false;
    }

    protected boolean needContact() {
        // Overrides the inherited hook so it always returns false.
        return false;
    }

}
