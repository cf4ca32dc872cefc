/*
 * Report plugin for a bid detail query, built on an org-filtering base report. It fills each row's
 * winning-supplier text from approved decision bills. Clicking the current-step link opens the
 * project process form in view mode. After every query it counts the matching bid projects at each
 * process step and writes the nine counts into the quantity panel, which it then shows.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.report.BaseListRptOrgFilterEdit;
import kd.scm.bid.common.report.RptFilterUtil;

/**
 * @Description 明细查询报表插件
 */
public class BidDetailQueryEdit extends BaseListRptOrgFilterEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //定标单id -> 以分号分隔的所有中标供应商名称字符串
        Map<Long, String> decisionIdWinsupplierMap = new HashMap<>();
        /**
         * 查询字段
         */
        String selectsupplierInDecision = "id,bidsection,supplierentry,supplierentry.supplier,supplierentry.isrecommended";
        // 获取当前页面下，表单的entityNumber缓存
        String formId = FormTypeConstants.getFormConstant("decision", this.getClass());
        // Limits the load to records of the decision form that the form constant resolves for this
        // plugin class.
        QFilter entitytypefilter = new QFilter("entitytypeid", "=", formId);
        //只要审核通过的定标单
        QFilter statusQFilter = new QFilter("billstatus", "=", "C");

        QFilter[] disionSupplierQFilters = new QFilter[]{statusQFilter, entitytypefilter};
        
        // Loads every approved decision bill of that form, with its sections and supplier entries,
        // not only those referenced by the current rows.
        DynamicObject[] result = BusinessDataServiceHelper.load(formId, selectsupplierInDecision, disionSupplierQFilters);
        
        for (DynamicObject dy : result) {
            Long id = dy.getLong("id");
            DynamicObjectCollection bidsections = dy.getDynamicObjectCollection("bidsection");
            for (DynamicObject section : bidsections) {
                DynamicObjectCollection supplierentrys = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierentry : supplierentrys) {
                    Boolean isrecommended = supplierentry.getBoolean("isrecommended");
                    //若当前供应商是中标供应商才放数组里
                    if (isrecommended) {
                        DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                        if (supplier != null) {
                            String winsupplier = supplier.getString("name");
                            // Names are appended with a trailing semicolon per recommended entry,
                            // so one supplier recommended in two sections repeats: after sections
                            // with A and then A and B, the value is "A;A;B;".
                            String value = decisionIdWinsupplierMap.get(id);
                            if (!StringUtils.isEmpty(value)) {
                                decisionIdWinsupplierMap.put(id, decisionIdWinsupplierMap.get(id) + winsupplier + ";");
                            } else {
                                decisionIdWinsupplierMap.put(id, winsupplier + ";");
                            }
                        }
                    }
                }
            }
        }
        
        // With no recommended supplier in any approved decision, the rows are left exactly as the
        // base class produced them.
        if (decisionIdWinsupplierMap.isEmpty()) {
            return;
        }
        
        HashSet<String> set = new HashSet<>(16);
        for (DynamicObject row : rowData) {
            Long decisionid = row.getLong("decisionid");
            String value = decisionIdWinsupplierMap.get(decisionid);
            // Rows without a decision id, or whose decision has no recommended supplier, keep
            // their winsupplier value unchanged.
            if (decisionid != null && !StringUtils.isEmpty(value)) {
                StringBuilder winsupplier = new StringBuilder();
                // 拿到当前定标单的中标供应商名称
                String[] winsuppliers = decisionIdWinsupplierMap.get(decisionid).split(";");
                // The set is reused across rows, so it must be cleared before each row. Otherwise
                // names from earlier decisions would leak into this row.
                set.clear();
                for (String supplier : winsuppliers) {
                    set.add(supplier);
                }
                // Splitting "A;A;B;" gives A, A and B, and the set keeps A and B. The result is
                // "A;B;" in the set's iteration order, so name order is not kept.
                for (String winsupplierName : set) {
                    winsupplier.append(winsupplierName);
                    winsupplier.append(';');
                }
                String winsupplierStr = winsupplier.toString();
                // 去掉末尾分号后填进去
                row.set("winsupplier", winsupplierStr.substring(0, winsupplierStr.length() - 1));
            }
        }
    }

    /**
     * Only a click on the currentstep column acts: it opens the process form as a modal in view
     * status and passes the row's bidid, parsed as a long, as bidProjectId.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList) evt.getSource();
        //获取点击行索引
        int rowIndex = evt.getRowIndex();
        IReportListModel reportModel = reportList.getReportModel();
        //获取行数据
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        if ("currentstep".equals(evt.getFieldName())) {
            Object id = rowData.get("bidid");
            FormShowParameter showParameter = new FormShowParameter();
            // 进程表单
            showParameter.setFormId(FormTypeConstants.getFormConstant("projectprocess", this.getClass()));
            showParameter.setCustomParam("bidProjectId", Long.parseLong(id.toString()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Counts are recomputed on every query so that the panel follows the current org and
        // bid-mode filter.
        initDetailQuantityNum(queryParam);
        // 显示数量面板
        this.getView().setVisible(Boolean.TRUE, "detailquantityflex");
    }

    /**
     * 初始化各流程采购项目数量
     */
    public void initDetailQuantityNum(ReportQueryParam queryParam) {
        // Collects the filters that select bid projects for the step counts, using the same org
        // and bid-mode choices as the report filter.
        List<QFilter> bidFilter = new ArrayList<>();
        // 获取过滤参数
        FilterInfo filterInfo = queryParam.getFilter();
        // 需要业务组织多选条件
        DynamicObjectCollection orgmultiplefilter
                = filterInfo.getDynamicObjectCollection(RptFilterUtil.ROW_ORG + RptFilterUtil.FLAG_MULTIPLE + RptFilterUtil.FLAG_FILTER);
        // 采购方式过滤条件
        DynamicObjectCollection bidmodeMultiplefilter
                = filterInfo.getDynamicObjectCollection("bidmode" + RptFilterUtil.FLAG_FILTER);
        // 获取业务组织
        if (orgmultiplefilter != null && orgmultiplefilter.size() > 0) {
            Object[] orgIds = RptFilterUtil.getBaseDataPkIds(orgmultiplefilter);
            // A project matches when either its own org or its entrustment org is among the
            // selected orgs.
            bidFilter.add(new QFilter(RptFilterUtil.ROW_ORG, "in", orgIds).or(getEntrustmentorgunitQFilter(orgIds)));
        } else {
            //按照权限执行过滤
            List<Long> orgList = RptFilterUtil.getHasPermOrgs();
            // With no org chosen, the fallback is the orgs from the permission lookup in
            // RptFilterUtil, matched against both org fields as above.
            bidFilter.add(new QFilter(RptFilterUtil.ROW_ORG, "in", orgList).or(getEntrustmentorgunitQFilter(orgList)));
        }
        // 获取采购方式
        if (bidmodeMultiplefilter != null && bidmodeMultiplefilter.size() > 0) {
            Set<Long> bidModeIds = new HashSet<>(25);
            for (DynamicObject bidmode : bidmodeMultiplefilter) {
                bidModeIds.add(bidmode.getLong("id"));
            }
            // Bid mode is only restricted when at least one mode is selected; otherwise every mode
            // counts.
            bidFilter.add(new QFilter("bidmode", "in", bidModeIds));
        }

        String formId = FormTypeConstants.getFormConstant("project", this.getClass());
        QFilter entitytypefilter = new QFilter("EntityTypeId", "=", formId);
        //单据状态不能是已作废
        QFilter statusFilter = new QFilter("billstatus", "!=", "X");
        //流程状态也不能是取消
        QFilter cancelFilter = new QFilter("billstatus", "!=", "XX");
        // The entity-type filter keeps only records of the project form, and the two status
        // filters drop voided ("X") and cancelled ("XX") projects.
        bidFilter.add(entitytypefilter);
        bidFilter.add(statusFilter);
        bidFilter.add(cancelFilter);
        QFilter[] bidQFilters = bidFilter.toArray(new QFilter[bidFilter.size()]);
        DynamicObject[] bidProjects = BusinessDataServiceHelper.load(formId, "id,currentstep", bidQFilters);

        // Nine counters, aligned by index with CURRENTNAMES and CURRENTKEYS. For example, index 5
        // counts BidOpen and is written to bidOpenNum.
        int[] nums = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (DynamicObject bidProject : bidProjects) {
            String currentStep = bidProject.getString("currentstep");
            for (int i = 0; i < CURRENTNAMES.length; i++) {
                // The step value is matched by substring against each name, so a project whose
                // currentstep contains several names adds to each of those counters.
                if (currentStep.contains(CURRENTNAMES[i])) {
                    nums[i]++;
                }
            }
        }
        for (int i = 0; i < CURRENTKEYS.length; i++) {
            // Writes each counter into the model field of the same index, and a step with no
            // projects shows 0.
            this.getModel().setValue(CURRENTKEYS[i], nums[i]);
        }
    }

    /**
     * 委托业务组织过滤条件
     */
    public QFilter getEntrustmentorgunitQFilter(Object value) {
        // Matches projects whose entrustment org is among the given ids. The value can be an array
        // or a list of ids.
        return new QFilter("entrustmentorgunit", "in", value);
    }

    /**
     * 界面的key顺序
     */
    protected final static String[] CURRENTKEYS
            = {"bidProjectNum", "supplierInvitationNum", "bidDocumentNum", "bidPublishNum",
            "bidAnswerQuestionNum", "bidOpenNum", "bidEvaluationNum", "bidBustalkNum", "bidDecisionNum"};

    /**
     * 流程的标识顺序
     */
    protected final static String[] CURRENTNAMES
            = {"BidProject", "SupplierInvitation", "BidDocument", "BidPublish",
            "BidAnswerQuestion", "BidOpen", "BidEvaluation", "BidBustalk", "BidDecision"};


    /**
     * Resolves the orgs on which the current user holds the given permission item for this app's
     * detail query report entity.
     */
    public List<Long> getHasPermOrgs() {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = this.getModel().getDataEntityType().getAppId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appId, appId + "_detailqueryrpt", "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> hasPermOrgs = new ArrayList<>();
        if (hasAllOrgPerm) {
            // With permission on every org, it returns all orgs of the view numbered "01" instead
            // of the explicit list.
            hasPermOrgs = OrgUnitServiceHelper.getAllOrgByViewNumber("01", false);
        } else {
            hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        }
        return hasPermOrgs;
    }
}
