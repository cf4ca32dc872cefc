/*
 * Builds and maintains a refund-payment bill from pay-list records, with one row per bid section
 * and supplier rows grouped under each section. On first load, beforeBindData fills the header and
 * the section rows from the project and the pay-list ids passed as custom parameters. It also
 * attaches each row's latest return details and its file attachments, and decides between view and
 * edit status from the user's roles and project membership. afterBindData then sets the bill
 * number, button visibility and layout, and writes each row's attachments into the page cache.
 * After a successful close, afterDoOperation reads that cache back to re-upload or delete pay-file
 * records, so it depends on the cache keys written earlier.
 */
package kd.scm.bid.formplugin.bill.playmanage;

import com.alibaba.fastjson.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidPayFileService;
import kd.scm.bid.business.bill.serviceImpl.BidPayFileServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.entity.BidPayConstant;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * Registered in registerListener as the row-click listener of the section grid and the cell-click
 * listener of the supplier grid.
 */
public class BidPayRefundPay extends AbstractBillPlugIn implements RowClickEventListener, UploadListener, CellClickListener {
    /**
     * Finds the pay-file record for a pay-list id, selecting only its id. beforeBindData,
     * afterBindData and afterDoOperation all use it.
     */
    private IBidPayFileService bidPayFileService= new BidPayFileServiceImpl();
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
        // A bill with no section rows is treated as new and built from the project id in the
        // custom parameter "bidproject". Long.parseLong throws if that parameter is absent or not
        // numeric.
        if (bidsection == null || bidsection.size() == 0) {
            String bidproject = (String) getView().getFormShowParameter().getCustomParam("bidproject");
            DynamicObject bProject = BusinessDataServiceHelper.loadSingle(Long.parseLong(bidproject), this.getAppId() + "_project");
            generBasicInfo(dataEntity, bProject);
            generPayMsg(dataEntity, bProject);
        }

        // 获取文件信息
        if (bidsection != null) {
            Iterator<DynamicObject> bidsectionIter = bidsection.iterator();
            while (bidsectionIter.hasNext()) {
                DynamicObject sectionRow = bidsectionIter.next();
                DynamicObjectCollection supplierentry = sectionRow.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierEntryIter = supplierentry.iterator();
                while (supplierEntryIter.hasNext()) {
                    DynamicObject row = supplierEntryIter.next();
                    //查询打回人和时间
                    DynamicObject payRecord = BusinessDataServiceHelper.loadSingle(row.get("paylistid"), this.getAppId() + "_pay_list");
                    DynamicObjectCollection payback = payRecord.getDynamicObjectCollection("payback");
                    if (payback != null && payback.size() > 0) {
                        DynamicObject packRow = payback.get(payback.size() - 1);
                        row.set("backtime", packRow.get("backtime"));
                        row.set("backuser", packRow.get("backuser"));
                        row.set("reason", packRow.get("freason"));
                    }

                    //查找bid_pay_file中信息
                    DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid(row.getLong("paylistid"), "id");
                    if (null != file) {
                        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(this.getAppId() + "_pay_file", file.get("id"), "attachmentpanelap");
                        List<DynamicObject> attachmentList = BidFileHelper.copyToEntryAttachment(attachments);
                        DynamicObjectCollection certificate_new = row.getDynamicObjectCollection("certificate_new");
                        certificate_new.clear();
                        attachmentList.forEach(attachment -> {
                            certificate_new.addNew().set("fbasedataid", attachment);
                        });
                        int num = attachments.size();
                        row.set("certificate", num);
                    }
                }
            }
        }
        // Status checks apply only to users without the app's admin role, which getBidAdminRoleID
        // resolves from the form id prefix.
        RequestContext context = RequestContext.get();
        String userId = context.getUserId();
        String formId = ((BillView) e.getSource()).getFormId();
        Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
        if (!roles.contains(getBidAdminRoleID(formId))) {
            Long projectId = dataEntity.getDynamicObject("bidproject").getLong("id");
            if (projectId != 0) {
                QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
                QFilter qFilter1 = new QFilter("bidproject", "=", projectId);
                // The "like" filter matches any respbusiness string containing 16.
                QFilter qFilter2 = new QFilter("respbusiness", "like", "%16%");
                QFilter qFilter3 = new QFilter("isdirector", "=", "1");
                qFilter.and(qFilter1).and(qFilter2).and(qFilter3);

                // Director rows are searched in the leader entity, while the member entity query
                // below has no director condition.
                DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity", "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});
                QFilter qFilter4 = new QFilter("user", "=", Long.parseLong(userId));
                qFilter4.and(qFilter1).and(qFilter2);
                DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity", "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter4});
                // With no matching leader and no matching member, the form opens in view status.
                if ((leaders == null || leaders.length < 1) && (members == null || members.length < 1)) {
                    //非负责人不能操作
                    formShowParameter.setStatus(OperationStatus.VIEW);
                }
                // This runs after the view check, so a director in the member entity always gets
                // edit status. Such a user also matches the earlier member query only if their
                // respbusiness contains 16.
                QFilter qFilter5 = new QFilter("user", "=", Long.parseLong(userId));
                qFilter5.and(new QFilter("bidproject", "=", projectId)).and(new QFilter("isdirector", "=", "1"));
                DynamicObject[] isdirectorMembers = BusinessDataServiceHelper.load("bid_memberentity", "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter5});
                if (isdirectorMembers.length > 0) {
                    formShowParameter.setStatus(OperationStatus.EDIT);//只有主任才能修改
                }
            }
        }
        // Refreshes both grids so that values written to the rows above are shown.
        this.getView().updateView("supplierentry");
        this.getView().updateView("bidsection");

    }

    /**
     * Uses the text before the first underscore of the form id, so "bid_refund_pay" gives "bid".
     * Any other prefix, or a null or empty form id, returns "".
     */
    public String getBidAdminRoleID(String formId) {
        if (formId != null && !"".equals(formId)) {
            String[] s = formId.split("_");
            if (s.length > 0) {
                if ("bid".equals(s[0])) {
                    return "/FFXFSRKI73+";    //商务角色
                } else if ("rebm".equals(s[0])) {
                    return "/V6OAY0JH+8R";    //商务角色
                }
            }
        }
        return "";
    }

    /**
     * Fills the bill header from the project. isOpen is set to true, which makes afterBindData
     * hide bar_save and put the view in view status. costtype is always "02", and type comes from
     * the custom parameter "type".
     */
    public void generBasicInfo(DynamicObject dataEntity, DynamicObject bProject) {

        // 付款类型：
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");

        //责任人
        String respbusiness = getBidProjectRespbusiness(bProject);
        // The project is reloaded as the F7 entity that matches the app id, because the bidproject
        // field holds that form of the project.
        if (StringUtils.equals("bid", this.getAppId()))
            dataEntity.set("bidproject", BusinessDataServiceHelper.loadSingle(bProject.getPkValue(), "bidproject_f7"));
        else
            dataEntity.set("bidproject", BusinessDataServiceHelper.loadSingle(bProject.getPkValue(), "rebm_bidproject_f7"));
        //采购组织
        dataEntity.set("org", bProject.get("org"));

        // A comma-joined list of user ids built by getBidProjectRespbusiness.
        dataEntity.set("respbusiness", respbusiness);
        dataEntity.set("isOpen", true);
        dataEntity.set("entitytypeid",this.getAppId() + "_refund_pay");
        dataEntity.set("type", type);
        dataEntity.set("costtype", "02");
    }

    /**
     * Groups the pay-list records named in the custom parameter "paylistid" by section name, then
     * adds one supplier row per record under the matching section row.
     */
    public void generPayMsg(DynamicObject dataEntity, DynamicObject bidProject) {
        List<Long> paylistids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("paylistid");
        String selectStr = "id,status,type,sectionname,supplier,suresum,realsum,paytime,certificate,explain,payback,payback.freason,payback.backuser,payback.backtime";
        DynamicObject[] loads = BusinessDataServiceHelper.load(this.getAppId() + "_pay_list", selectStr, new QFilter[]{new QFilter("id", "in", paylistids)});
        // A record with a blank section name falls into the localized default section name. For
        // example, records A("S1"), B(blank) and C("S1") give {"S1":[A,C], default:[B]}.
        Map<String, List<DynamicObject>> sectionList = Arrays.stream(loads).collect(Collectors.groupingBy(item -> {
            String sectionname = item.getString("sectionname");
            if (StringUtils.isBlank(sectionname))
                return ResManager.loadKDString("标段一", "BidPayListUI_42", "scm-bid-formplugin");
            return sectionname;
        }));
        // 判断项目是否启用多标段维护，
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");

        DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
        //多标段
        if (enablemultisection) {
            //<标段,付款记录>
            for (Map.Entry entry : sectionList.entrySet()) {
                Object key = entry.getKey();
                bidsection.addNew().set("sectionname", key);
            }
        } else {
            bidsection.addNew().set("sectionname", ResManager.loadKDString("标段一", "BidPayListUI_42", "scm-bid-formplugin"));
        }
        Iterator<DynamicObject> bidsectionIter = bidsection.iterator();
        while (bidsectionIter.hasNext()) {
            DynamicObject section = bidsectionIter.next();
            // Each section row is matched to its records by name, so the names written above must
            // equal the grouping keys.
            List<DynamicObject> payList = sectionList.get(section.getString("sectionname"));
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            for (DynamicObject payRecord : payList) {
                DynamicObject row = supplierentry.addNew();
                row.set("status", payRecord.get("status"));
                row.set("entrytype", payRecord.get("type"));
                row.set("supplier", payRecord.get("supplier"));
                row.set("suresum", payRecord.get("suresum"));
                row.set("realsum", payRecord.get("realsum"));
                row.set("paytime", payRecord.get("paytime"));
                row.set("explain", payRecord.get("explain"));
                // paylistid keeps the pay-list primary key. Later lookups of the return details,
                // the pay file and the linked form all use it.
                row.set("paylistid", payRecord.getPkValue());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // Runs after binding. It handles numbering, status-driven visibility, layout, colouring,
        // and the attachment cache used by afterDoOperation.
        DynamicObject pay = this.getModel().getDataEntity(true);
        DynamicObject bidProject = pay.getDynamicObject("bidproject");
        boolean isdeposit = bidProject.getBoolean("isdeposit");
        boolean issupplierget = bidProject.getBoolean("issupplierget");
        int type = pay.getInt("type");
        SplitContainer splitContainer = (SplitContainer) this.getControl("sectionsplitcontainer");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        //以组织pk设置单据编号
        DynamicObject org = pay.getDynamicObject("org");
        Object orgPk = null;
        if (org != null) {
            orgPk = org.getPkValue();
        } else {
            orgPk = RequestContext.get().getOrgId();
        }
        if (orgPk != null) {
            Boolean isExit = CodeRuleServiceHelper.isExist(this.getAppId() + "_pay", pay, orgPk.toString());
            String billno = pay.getString("billno");
            // When no code rule exists for "<app>_pay" and the bill number is blank, the bill
            // takes the project's bill number.
            if (!isExit && StringUtils.isBlank(billno)) {
                String string = pay.getDynamicObject("bidproject").getString("billno");
                pay.set("billno", string);
                this.getView().updateView("billno");
            }
        }
        String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
        // Bills with status "I" hide the toolbar and the save, submit and audit buttons, and
        // disable the attachment panel.
        if (StringUtils.equals(billstatus, "I")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap", "save", "submit", "audit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanel1"});
        }

        // changeFlexStatus(left, false) is used only when multiple sections are enabled, type is
        // not 0, and isdeposit or issupplierget is set. Every other case passes true.
        if (splitContainer != null) {
            if (enablemultisection) {
                if (0 == type)
                    splitContainer.changeFlexStatus(SplitDirection.left, true);
                else if (!isdeposit && !issupplierget) {
                    splitContainer.changeFlexStatus(SplitDirection.left, true);
                } else
                    splitContainer.changeFlexStatus(SplitDirection.left, false);
            } else {
                splitContainer.changeFlexStatus(SplitDirection.left, true);
            }
        }

        EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
        DynamicObjectCollection bidSections = pay.getDynamicObjectCollection("bidsection");
        // Colours only the supplier rows of the first section row.
        DynamicObjectCollection supllierEntry = bidSections.get(0).getDynamicObjectCollection("supplierentry");
        changeEntryFieldColor(grid, supllierEntry);

        boolean isopen = pay.getBoolean("isOpen");
        // Open bills show the reason column and set column property "l" to 55 on realsum, paytime
        // and explain. Other bills hide the reason column and set that property to 0.
        if (isopen) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"reason"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});

            grid.setColumnProperty("realsum", "l", 55);
            grid.setColumnProperty("paytime", "l", 55);
            grid.setColumnProperty("explain", "l", 55);
            this.getView().setStatus(OperationStatus.VIEW);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reason"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});

            grid.setColumnProperty("realsum", "l", 0);
            grid.setColumnProperty("paytime", "l", 0);
            grid.setColumnProperty("explain", "l", 0);
            // Edit status is set only if the show parameter did not already request view status.
            // This keeps the view status chosen in beforeBindData.
            if (this.getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
                this.getView().setStatus(OperationStatus.EDIT);
            }
            //获取文件并存到缓存中
            for (int i = 0; i < bidSections.size(); i++) {
                DynamicObject section = bidSections.get(i);
                DynamicObjectCollection supllierEntrys = section.getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supllierEntrys.size(); j++) {
                    Long paylistId = supllierEntrys.get(j).getLong("paylistid");
                    DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid(paylistId, "id");
                    if (null != file) {
                        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(this.getAppId() + "_pay_file", file.get("id"), "attachmentpanelap");
                        int num = attachments.size();
                        for (int k = 0; k < num; k++) {
                            getPageCache().put(pay.getString("id") + "_file_" + i + "_" + j + "_" + k, JSONArray.toJSONString(attachments.get(k)));
                        }
                        getPageCache().put(pay.getString("id") + "_" + i + "_" + j + "_filesize", num + "");
                        getPageCache().put(pay.getString("id") + "_" + i + "_" + j + "_fileId", file.get("id").toString());
                    }
                }
            }
            this.getView().updateView("bidsection");
            this.getView().updateView("supplierentry");
        }
    }

    @Override
    public void registerListener(EventObject e) {

        // Colours the supplier rows from the model's current supplier entry. It then wires the
        // click listeners that cellClick relies on.
        super.registerListener(e);
        EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
        IEntryOperate operate = grid.getModel();
        DynamicObjectCollection supllierEntry = operate.getEntryEntity("supplierentry");
        changeEntryFieldColor(grid, supllierEntry);
        EntryGrid entryGrid4Session = (EntryGrid) this.getView().getControl("bidsection");
        entryGrid4Session.addRowClickListener(this);
        grid.addCellClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Acts only on a successful "close" operation. The model is then marked unchanged.
        String key = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(key, "close") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            getModel().setDataChanged(false);
            DynamicObject pay = this.getModel().getDataEntity(true);
            boolean isopen = pay.getBoolean("isOpen");
            // Open bills never wrote the attachment cache in afterBindData, so the sync below is
            // skipped for them.
            if (!isopen) {
                DynamicObjectCollection bidSections = pay.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidSections.size(); i++) {
                    DynamicObject section = bidSections.get(i);
                    DynamicObjectCollection supllierEntrys = section.getDynamicObjectCollection("supplierentry");
                    for (int j = 0; j < supllierEntrys.size(); j++) {
                        Long paylistId = supllierEntrys.get(j).getLong("paylistid");

                        // Keys are rebuilt from the same section and row indices as in
                        // afterBindData, so they only match if the row order is unchanged.
                        String fileId = getPageCache().get(pay.getString("id") + "_" + i + "_" + j + "_fileId");
                        if (null != fileId && !"".equals(fileId)) {
                            // filesize and fileId are always cached together, so a present fileId
                            // implies a parseable count.
                            int num = Integer.parseInt(getPageCache().get(pay.getString("id") + "_" + i + "_" + j + "_filesize"));
                            List<Map<String, Object>> attachments = new ArrayList<>();

                            if (0 != num) {
                                // 有附件的
                                for (int k = 0; k < num; k++) {
                                    String temp = getPageCache().get(pay.getString("id") + "_file_" + i + "_" + j + "_" + k);
                                    // Each cached attachment map is parsed back and its url
                                    // rewritten by getUrlPath before it is re-uploaded.
                                    Map<String, Object> map = (Map<String, Object>) JSONArray.parse(temp);
                                    String url = (String) map.get("url");
                                    map.put("url", getUrlPath(url));
                                    attachments.add(map);
                                }
                                // Existing attachments are removed in their own new transaction,
                                // which is marked for rollback and the exception rethrown on
                                // failure. The upload runs after that transaction has closed.
                                try (TXHandle h = TX.requiresNew()) {
                                    try {
                                        BidFileHelper.removeAllFile("bid_pay_file", fileId, "attachmentpanelap");
                                    } catch (Throwable ex) {
                                        h.markRollback();
                                        throw ex;
                                    }
                                }
                                AttachmentServiceHelper.upload("bid_pay_file", fileId, "attachmentpanelap", attachments);
                            } else {
                                // 无附件的清除
                                try (TXHandle h = TX.requiresNew()) {
                                    try {
                                        BidFileHelper.removeAllFile("bid_pay_file", fileId, "attachmentpanelap");
                                    } catch (Throwable ex) {
                                        h.markRollback();
                                        throw ex;
                                    }
                                }
                                MainEntityType t = EntityMetadataCache.getDataEntityType("bid_pay_file");
                                BusinessDataServiceHelper.delete(t, new Object[]{fileId});
                            }
                        } else {
                            // 将bid_pay_file里面的记录去除，条目
                            DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid(paylistId, "id");
                            if (null != file) {
                                String pkId = file.get("id").toString();
                                try (TXHandle h = TX.requiresNew()) {
                                    try {
                                        BidFileHelper.removeAllFile("bid_pay_file", pkId, "attachmentpanelap");
                                    } catch (Throwable ex) {
                                        h.markRollback();
                                        throw ex;
                                    }
                                }
                                MainEntityType t = EntityMetadataCache.getDataEntityType("bid_pay_file");
                                BusinessDataServiceHelper.delete(t, new Object[]{pkId});
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the text after the first "path=/", or the whole url if it has none, and cuts it at the
     * first "&kdedcba". The result is then URL-decoded as UTF-8. For example,
     * "x?path=/a%20b.pdf&kdedcba=1" gives "a b.pdf".
     */
    private static String getUrlPath(String url) {
        String[] urlArr = url.split("path=/");
        try {
            // 包含path=/时取其后的部分
            if (urlArr.length > 1) {
                String[] desUrlArr = urlArr[1].split("&kdedcba");
                return URLDecoder.decode(desUrlArr[0], "UTF-8");
            } else {
                String[] desUrlArr = urlArr[0].split("&kdedcba");
                return URLDecoder.decode(desUrlArr[0], "UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this wrapper is reached only if the charset lookup
            // itself fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins the user primary keys of project member rows whose respbusiness contains the BidPay
     * value, dropping the trailing comma. Users 11 and 22 give "11,22". A null project or no
     * matches gives "".
     */
    public String getBidProjectRespbusiness(DynamicObject bidProject) {
        String temp = "";
        StringBuilder sb = new StringBuilder();
        if (null != bidProject) {
            DynamicObjectCollection memberEntry = bidProject.getDynamicObjectCollection("memberentity");
            RespBusiness rb = RespBusiness.valueOf("BidPay");
            for (int i = 0; i < memberEntry.size(); i++) {
                DynamicObject member = memberEntry.get(i);
                DynamicObject user = member.getDynamicObject("user");
                String respbusiness = member.getString("respbusiness");

                if (respbusiness.indexOf(rb.getVal()) >= 0) {
                    sb.append(user.getPkValue());
                    sb.append(',');
                }
            }
            if (sb.length() > 0)
                temp = sb.substring(0, sb.length() - 1);
        }
        return temp;
    }

    public void changeEntryFieldColor(EntryGrid grid, DynamicObjectCollection supllierEntry) {
        // Each row's status value is used as an index into this colour array. A status outside the
        // array's length throws ArrayIndexOutOfBoundsException.
        String[] sColor = BidPayConstant.colorFields();
        List<CellStyle> styles = new ArrayList<CellStyle>(supllierEntry.size());
        for (int j = 0; j < supllierEntry.size(); j++) {
            DynamicObject entry = supllierEntry.get(j);
            int status = entry.getInt("status");
            CellStyle style = new CellStyle();
            style.setRow(j);
            style.setFieldKey("status");
            style.setForeColor(sColor[status]);
            styles.add(style);
        }
        grid.setCellStyle(styles);
    }

    /**
     * Stores the selected supplier rows of the current section in the page cache before checking
     * the clicked row, so header clicks also update it. Selected rows 0 and 2 in section 1 of bill
     * 100 store "0,2," under "100_1".
     */
    public void cellClick(CellClickEvent arg0) {
        DynamicObject pay = this.getModel().getDataEntity(true);
        pay.getBoolean("isOpen");
        EntryGrid grid1 = (EntryGrid) this.getView().getControl("supplierentry");
        int[] selectRows = grid1.getSelectRows();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectRows.length; i++) {
            String str = selectRows[i] + ",";
            sb.append(str);
        }
        int selectSection = this.getModel().getEntryCurrentRowIndex("bidsection");
        this.getPageCache().put(pay.getPkValue() + "_" + selectSection, sb.toString());
        int row = arg0.getRow();
        if (row < 0) {
            return;
        }
        EntryGrid grid = (EntryGrid) arg0.getSource();
        IEntryOperate operate = grid.getModel();
        DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
        Long paylistid = supplierEntry.getLong("paylistid");
        supplierEntry.getString("status");
        String itemName = arg0.getFieldKey();
        // Clicking a non-empty reason cell opens the linked pay-list record as a read-only modal
        // form with the return-reason caption.
        if ("reason".equals(itemName)) {
            String reason = supplierEntry.getString("reason");
            if (!"".equals(reason)) {
                // 链接到付款单，
                Map<String, Object> map = new HashMap<String, Object>();
                String appId = this.getAppId();
                String formId = appId + "_pay_list";
                map.put("formId", formId);
                map.put("pkId", paylistid.toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCaption(ResManager.loadKDString("打回原因", "BidPayEditUI_0", "scm-bid-formplugin"));
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Double clicks on supplier cells do nothing.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
    /**
     * The prefix for every entity and form id built in this class, such as bid_pay_list and
     * bid_pay_file. It also selects bidproject_f7 in generBasicInfo.
     */
    public String getAppId() {
        return "bid";
    }
}
