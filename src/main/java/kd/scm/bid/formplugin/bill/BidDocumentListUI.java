/*
 * Drives the bid document compilation list, which runs in one of two modes chosen by the
 * "viewhistory" custom parameter on the form's show parameter. When that parameter is empty the
 * normal list is shown; when it is non-empty the same list shows revision history for the project
 * passed in "bidProjectId". Each list hook (filter, filter panel, columns, toolbar and data
 * provider) reads the parameter again on its own. The hooks share no field for the mode. Operation
 * hooks check the selection and bill states before edit, revise, audit and unaudit. Revise opens a
 * new edit form linked to the selected document, and the close callbacks refresh the list.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.bid.formplugin.bill.util.OperationLogUtil;

/**
 * 招标编制列表
 *
 */
public class BidDocumentListUI extends AbstractListPlugin {
    /**
     * Service that loads a bid document by primary key, either fully or with only the listed
     * property names. Every operation hook and hyperlink handler here reads the selected row
     * through it.
     */
    private IBidDocumentService bidDocumentService = new BidDocumentServiceImpl();


    /**
     * Adds one extra QFilter before the framework runs its own filtering. The normal list uses the
     * general document filter. History mode narrows the rows to the project id that
     * afterDoOperation put in the show parameter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        List<QFilter> filters = e.getQFilters();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // afterDoOperation sets this parameter to the literal "viewhistory" when it opens the
        // history list, but any non-empty value selects history mode.
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        if (StringUtils.isEmpty(viewhistory)) {
            filters.add(BidHistoryUtil.getDocumentListQFilter());
        } else {
            Object bidProjectId = parameter.getCustomParam("bidProjectId");
            filters.add(BidHistoryUtil.getDocumentHistoryQFilter(bidProjectId));
        }

        super.setFilter(e);
    }

    /**
     * In history mode, drops the org.name column from both the common and the scheme filter
     * panels; the normal list keeps its filter columns unchanged.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        Boolean enable = StringUtils.isNotEmpty(viewhistory);
        if (enable) {
            List<FilterColumn> CommonFilter = args.getCommonFilterColumns();
            for (int i = 0; i < CommonFilter.size(); i++) {
                if ("org.name".equals(CommonFilter.get(i).getFieldName())) {
                    CommonFilter.remove(i);
                }
            }

            List<FilterColumn> SchemeFilterColumn = args.getSchemeFilterColumns();
            for (int i = 0; i < SchemeFilterColumn.size(); i++) {
                if ("org.name".equals(SchemeFilterColumn.get(i).getFieldName())) {
                    SchemeFilterColumn.remove(i);
                }
            }
        }
    }

    /**
     * Runs after data binding so the toolbar controls already exist. In history mode it hides the
     * listed toolbar items, including viewhistory itself, so those actions cannot be started from
     * the history list.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        if (StringUtils.isNotEmpty(viewhistory)) {
            getView().setVisible(false, "tbledit", "tbldel", "tblsubmit", "tblcheck", "tblrevise", "viewhistory", "lookproess");
        }
    }

    /**
     * Swaps which columns are visible between the two modes. In history mode modifytime gets 63
     * while listcurrentstep and billstatus get 0. In the normal list the values are reversed.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columnList = args.getListColumns();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        Boolean enable = StringUtils.isNotEmpty(viewhistory);
        for (IListColumn item : columnList) {
            String fieldName = item.getListFieldKey();
            if ("modifytime".equals(fieldName)) {
                item.setVisible(enable ? 63 : 0);
            }
            // Any column other than these two has already been handled by the modifytime check
            // above, so the loop moves on.
            if (!"listcurrentstep".equals(fieldName) && !"billstatus".equals(fieldName))
                continue;
            item.setVisible(enable ? 0 : 63);

        }
    }

    /**
     * Validates the list selection before the framework runs an operation, dispatching on the
     * operate key. Every checked branch rejects a multi-row selection with a tip and cancels. With
     * no row selected, a branch does nothing and the operation is left to the framework.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        BillList list = (BillList) getView().getControl("billlistap");
        CloseCallBack closeCallBack = new CloseCallBack(this, "doc");
        if ("edit".equals(key)) {//标书编制
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("标书编制不允许多选。",
                    "BidDocumentListUI_0", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (rows.size() == 1) {
                Long editId = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject document = bidDocumentService.getBidDocumentById(editId, "id,billno,bidproject.id,billstatus");
                String billStatus = document.getString("billstatus");
                String billno = document.getString("billno");
                // Turns a non-empty bill number into a prefix ending in a full-width colon, so the
                // tip reads as the number followed by the message.
                if (billno != null && !StringUtils.equals(billno, "")) {
                    billno += "：";
                }
                // Editing goes ahead only for status "D" or "A"; any other status shows the tip
                // with the bill number prefix and cancels.
                if (!(billStatus.equals("D") || billStatus.equals("A"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s只能编制未开始和暂存状态的数据。",
                        "BidDocumentListUI_1", "scm-bid-formplugin", new Object[0]), billno));
                    args.setCancel(true);
                    return;
                }
                // Once the single row passes the checks, the view's "modify" operation is invoked.
                getView().invokeOperation("modify");
            }

        } else if ("revise".equals(key)) {//标书修订
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("标书修订不允许多选。",
                    "BidDocumentListUI_2", "scm-bid-formplugin", new Object[0]));
                addLog(ResManager.loadKDString("标书修订", "BidDocumentListUI_3", "scm-bid-formplugin", new Object[0])
                        , ResManager.loadKDString("标书修订失败。", "BidDocumentListUI_4", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Revision copies the selected audited document's values into a new edit form opened
            // in ADDNEW status. Without this copy the new bill would start empty and unlinked.
            if (rows.size() == 1) {//添加到标书编制
                Object id = rows.get(0).getPrimaryKeyValue();
                IListView view = (IListView) this.getView();
                DynamicObject before = this.bidDocumentService.getBidDocumentById((Long) id);
                //进行处理将数据携带过去编辑
                Long projectId = before.getLong("bidproject.id");
                String projectName = before.getString("bidproject.name");
                ILocaleString bid = before.getLocaleString("biddocsummary");
                ILocaleString tech = before.getLocaleString("tech_biddocsummary");
                ILocaleString com = before.getLocaleString("com_biddocsummary");
                Long evaluate = before.getLong("evaluatedecideway.id");
                Long org = before.getLong("org.id");
                Boolean isSeperate = before.getBoolean("isseparatedoc");
                Long parent = before.getLong("id");
                Long bidfilenum = before.getLong("biddoc_num");
                Long techfilenum = before.getLong("tech_docnum");
                Long comfilenum = before.getLong("com_docnum");
                String billno = before.getString("billno");
                Map<String, Object> reviseMap = new HashMap<>();
                reviseMap.put("formId", this.getOpenFormId("biddocument_edit"));
                OperationStatus reviseStatus = OperationStatus.ADDNEW;

                FormShowParameter revisePara = BillShowParameter.createFormShowParameter(reviseMap);
                OpenStyle openStyle = revisePara.getOpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                // The raw bill number is passed to the edit form before the colon suffix is added
                // for tip messages below.
                revisePara.setCustomParam("billno", billno);
                revisePara.setCustomParam("isList", "true");
                if (billno != null && !StringUtils.equals(billno, "")) {
                    billno += "：";
                }
                // A null result from the service means revision is allowed. Any other value is a
                // message, which is shown after the bill number prefix.
                String isRevise = bidDocumentService.checkReviseDocument((Long) id);
                if (isRevise != null) {
                    getView().showTipNotification(billno + isRevise);
                    args.setCancel(true);
                    return;
                }
                // Loads every edit document of the same project, newest first by createtime, so
                // only the latest one may be revised. Example: a project has documents 101 (older)
                // and 205 (newer). Selecting 101 makes bidDocObj[0] have id 205, which is not 101,
                // so the tip naming the project is shown and the operation is cancelled.
                DynamicObject[] bidDocObj = BusinessDataServiceHelper.load("bid_biddocument_edit", "id", new QFilter[]{new QFilter("bidProject", "=", projectId)}, "createtime desc");
                if (bidDocObj.length > 0 && !bidDocObj[0].getString("id").equals(id.toString())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("招标立项：%s",
                        "BidDocumentListUI_5", "scm-bid-formplugin", new Object[0]), projectName));
                    args.setCancel(true);
                    return;
                }
                // Only a document whose status equals the AUDITED value can be revised. This
                // failure is also written to the operation log through addLog.
                if (!before.getString("billstatus").equals(BillStatusEnum.AUDITED.getVal())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s单据状态必须为已审核才能进行标书修订。",
                        "BidDocumentListUI_6", "scm-bid-formplugin", new Object[0]), billno));
                    addLog(ResManager.loadKDString("标书修订", "BidDocumentListUI_3", "scm-bid-formplugin", new Object[0])
                            , ResManager.loadKDString("标书修订失败。", "BidDocumentListUI_4", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Passes the summaries as plain strings in the current locale, not as the full
                // locale-string objects.
                revisePara.setCustomParam("bidsum", bid.getLocaleValue());
                revisePara.setCustomParam("techsum", tech.getLocaleValue());
                revisePara.setCustomParam("comsum", com.getLocaleValue());
                revisePara.setCustomParam("bidproject", projectId);
                revisePara.setCustomParam("evaluatedecideway", evaluate);
                revisePara.setCustomParam("org", org);
                revisePara.setCustomParam("isseparatedoc", isSeperate);
                // The documentModify and isrevise flags mark the new form as a revision. parent
                // carries the selected document's id, and MyListDataProvider later looks up
                // documents by that parent to flag the row as being revised.
                revisePara.setCustomParam("documentModify", Boolean.TRUE);
                revisePara.setCustomParam("parent", parent);
                revisePara.setCustomParam("biddoc_num", bidfilenum);
                revisePara.setCustomParam("tech_docnum", techfilenum);
                revisePara.setCustomParam("com_docnum", comfilenum);
                revisePara.setCustomParam("isrevise", Boolean.TRUE);
                // ADDNEW makes the edit form create a new bill rather than open the selected one.
                revisePara.setStatus(reviseStatus);
                // The action id is the edit form's constant. closedCallBack matches this same
                // constant to refresh the list when the revision form closes.
                CloseCallBack closeCallBack2 = new CloseCallBack(this,
                    FormTypeConstants.getFormConstant("biddocument_edit", this.getClass()));
                revisePara.setCloseCallBack(closeCallBack2);
                this.getView().showForm(revisePara);
            }
        } else if ("submit".equals(key)) {//标书提交：无需前置校验
        } else if ("audit".equals(key)) { //标书审核
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("标书审核不允许多选。",
                    "BidDocumentListUI_7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (rows.size() == 1) {
                Object id = rows.get(0).getPrimaryKeyValue();
                IListView view = (IListView) this.getView();
                DynamicObject before = this.bidDocumentService.getBidDocumentById((Long) id);
                Long projectId = before.getLong("bidproject.id");
                // Looks up the decision bill of the document's project. If none exists the audit
                // goes ahead unchanged. If one exists, the audit proceeds only when its status is
                // DISBEGIN or INVALIDXX. Any other status cancels it with the project name tip.
                DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("decision", this.getClass()), "id,bidProject.name,billstatus",
                        new QFilter[]{new QFilter("bidProject", "=", projectId)});
                if (decisionObj != null) {
                    String billstatus = decisionObj.getString("billstatus");
                    if (BillStatusEnum.DISBEGIN.getVal().equals(billstatus) || BillStatusEnum.INVALIDXX.getVal().equals(billstatus)) {
                        return;
                    } else {
                        String projectName = ((DynamicObject) decisionObj.get("bidProject")).getString("name");
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("招标立项：%s",
                            "BidDocumentListUI_5", "scm-bid-formplugin", new Object[0]), projectName));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        } else if ("unaudit".equals(key)) { //标书反审核
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("标书反审核不允许多选。",
                    "BidDocumentListUI_8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (rows.size() == 1) {
                Object id = rows.get(0).getPrimaryKeyValue();
                IListView view = (IListView) this.getView();
                DynamicObject before = this.bidDocumentService.getBidDocumentById((Long) id);
                Long projectId = before.getLong("bidproject.id");
                // Uses the same newest-first query as revise. If a newer edit document exists for
                // the project, the older one cannot be unaudited, so only the latest document can
                // return from audited.
                DynamicObject[] bidDocColl = BusinessDataServiceHelper.load("bid_biddocument_edit", "id", new QFilter[]{new QFilter("bidProject", "=", projectId)}, "createtime desc");
                if (bidDocColl.length > 0 && !bidDocColl[0].getString("id").equals(id.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在新的标书编制单，不允许反审核原单据。",
                        "BidDocumentListUI_9", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

            }
        }
    }

    /**
     * Handles follow-up work once an operation has finished. It returns early when the operation
     * reports failure. A null result is treated as success and processing continues.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        BillList list = (BillList) getView().getControl("billlistap");
        if ((opResult != null) && !opResult.isSuccess()) {
            return;
        }
        // Opens the history list only when BidHistoryUtil reports history for the selected row's
        // project in this app. The custom parameters set here are what switch setFilter, the
        // columns, the toolbar and the data provider into history mode.
        if ("viewhistory".equals(operateKey)) {//查询标书修订的历史记录
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            DynamicObject document = bidDocumentService.getBidDocumentById((Long) id, "id,bidproject.id");
            if (document != null) {
                Object bidProjectId = document.get("bidproject.id");
                Boolean flag = BidHistoryUtil.haveDocumentHistory(this.getAppId(), bidProjectId);
                if (flag == true) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setCustomParam("bidProjectId", bidProjectId);
                    listShowParameter.setCustomParam("viewhistory", "viewhistory");
                    // The history list is opened as a single-select view in a new main tab.
                    listShowParameter.setMultiSelect(false);
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.setStatus(OperationStatus.VIEW);
                    listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("biddocument_history", this.getClass()));
                    getView().showForm(listShowParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无标书修订记录",
                        "BidDocumentListUI_10", "scm-bid-formplugin", new Object[0]));
                }
            }
        } else if ("unaudit".equals(operateKey)) {
            // After a successful unaudit, the newest other document of the same project (id not
            // equal to the selected one) gets status "C" and is saved. Example: unauditing 205
            // while 101 also belongs to the project sets 101 to "C". If no other document exists,
            // nothing is saved.
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() == 1) {
                Object id = rows.get(0).getPrimaryKeyValue();
                DynamicObject before = this.bidDocumentService.getBidDocumentById((Long) id);
                Long projectId = before.getLong("bidproject.id");
                DynamicObject[] bidDocObj = BusinessDataServiceHelper.load("bid_biddocument_edit", "id,billstatus", new QFilter[]{new QFilter("bidProject", "=", projectId), new QFilter("id", "!=", id)}, "  createtime desc");
                if (bidDocObj.length > 0) {
                    DynamicObject old = bidDocObj[0];
                    old.set("billstatus", "C");
                    DynamicObject[] saveArr = new DynamicObject[]{old};
                    SaveServiceHelper.save(saveArr);
                }
            }
        }
    }

    /**
     * Refreshes the list when a child form closes. The "doc" action updates the model cache and
     * redraws the list control. The edit form's action, set by the revise branch, invokes the
     * refresh operation instead.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("doc", actionId)) {
            getModel().updateCache();
            getView().updateView("billlistap");
        } else if (StringUtils.equals(FormTypeConstants.getFormConstant("biddocument_edit", this.getClass()), actionId)) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Replaces the default hyperlink on the current-step column with a modal project process view.
     * The view receives the row's project id, the form type "bsbz" and the row's own id as nowId.
     * Clicks on other columns keep the default behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("listcurrentstep".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            DynamicObject document = bidDocumentService.getBidDocumentById((Long) id, "id,bidproject.id");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(this.getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", document.get("bidproject.id"));
            showParameter.setCustomParam("showFormType", "bsbz");
            showParameter.setCustomParam("nowId", id);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Maps the two form types used here to form ids and returns null for any other key. The result
     * feeds the revise form's formId and the project process form.
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "biddocument_edit":
                return "bid_biddocument_edit";
            case "projectprocess":
                return "bid_projectprocess";
        }
        return null;
    }

    /**
     * Builds an application log entry from the operation name and the tip text, tagged with this
     * list's app id and entity id, and saves it through LogServiceHelper.
     */
    private void addLog(String operation, String tip) {
        LogServiceHelper logServiceHelper = new LogServiceHelper();
        AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(operation, tip,
            getAppId(), getView().getEntityId());
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * The app id is derived from the bill form id behind this list view.
     */
    private String getAppId() {
        String formID = ((IListView) this.getView()).getBillFormId();
        return BidUtils.getAppID(formID);
    }

    /**
     * Chooses the data provider for the mode, so the extra columns are filled the same way the
     * filter and column setup expect.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        if (StringUtils.isEmpty(viewhistory)) {
            args.setListDataProvider(new MyListDataProvider());
        } else {
            args.setListDataProvider(new MyListHisDataProvider());
        }
    }


    /**
     * Fills the extra columns listcurrentstep and bidprojectname for each row of the requested
     * page after the base provider has loaded it. Each row costs one extra loadSingle query to
     * check for a revision.
     */
    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);

            if (rows.isEmpty()) {
                return rows;
            }

            //设置当前节点
            for (DynamicObject row : rows) {
                String billstatus = row.getString("billstatus");
                String currentstep = row.getString("bidproject.currentstep");
                // Saved or submitted documents show a fixed step string instead of the project's
                // step. It includes Clarificaiton only when the project's current step contains
                // that token. Example: a submitted row whose project step is
                // ",BidDocument,Clarificaiton,Open," gets ",BidDocument,Clarificaiton,". Rows in
                // any other status copy the project's step unchanged.
                if (billstatus.equals(BillStatusEnum.SAVE.getVal()) || billstatus.equals(BillStatusEnum.SUBMIT.getVal())) {
                    if (currentstep.contains("Clarificaiton")) {
                        row.set("listcurrentstep", ",BidDocument,Clarificaiton,");
                    } else {
                        row.set("listcurrentstep", ",BidDocument,");
                    }
                } else {
                    row.set("listcurrentstep", row.getString("bidproject.currentstep"));
                }
                Object id = row.getPkValue();
                //是否正在修订中
                Object newDoc = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("biddocument_edit", this.getClass()), "id", new QFilter[]{new QFilter("parent", "=", id)});
                String bidprojectName = row.getString("bidproject.name");
                if (newDoc != null) {
                    if (bidprojectName != null) {
                        bidprojectName = bidprojectName + ResManager.loadKDString("（修订中）",
                            "BidDocumentListUI_11", "scm-bid-formplugin", new Object[0]);
                        row.set("bidprojectname", bidprojectName);
                    }
                } else {
                    row.set("bidprojectname", bidprojectName);
                }
            }
            return rows;
        }
    }

    /**
     * The history list's provider copies the project name and current step as they are. It has no
     * status-based step string and no revision check.
     */
    static class MyListHisDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);

            if (rows.isEmpty()) {
                return rows;
            }

            //设置当前节点
            for (DynamicObject row : rows) {
                row.set("bidprojectname", row.getString("bidproject.name"));
                row.set("listcurrentstep", row.get("bidproject.currentstep"));
            }

            return rows;
        }
    }
}
