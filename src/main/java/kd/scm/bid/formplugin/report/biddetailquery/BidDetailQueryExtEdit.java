/*
 * Backs a bid detail query report. It counts documents per procurement stage, fills each result
 * row with defaults and deviation figures, sorts the rows, and sends hyperlink clicks to other
 * forms. Clicking a stage panel puts a step code and an "isstep" flag in the page cache, then
 * triggers refresh. beforeQuery moves the step code into the view's query custom parameters, and
 * while "isstep" stays set initDetailQuantityNum leaves the stage counts alone. MAP_TABLE and
 * PAGE_MAP share keys and link each stage to the entity it queries and the model field that holds
 * its count. setAndEva writes the fields that setCellStyleRules colours.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.bid.formplugin.util.BidCenterCommonUtil;

/**
 *
 * @description : 新寻源报表
 *
 */
public class BidDetailQueryExtEdit extends AbstractReportFormPlugin implements HyperLinkClickListener, SearchEnterListener, ListRowClickListener {
    // 当前环节
    public static final String BID_PROCESS = "currentstep";
    // 标的名称
    public static final String BID_CENTER = "projectname";
    // 净超节情况
    public static String[] BID_VIATION = {"gdeviation", "purprojecteviation"};
    //大合同（招标）净节超情况
    public static String[] REBM_VIATION = {"gdeviation", "purprojecteviation", "toltalplanamount"};
    // 默认展示value
    public static final Map<String, Object> DEFAULT_VALUE = new HashMap<String, Object>();

    static {
        // setDefaultValue uses "C" instead of "-" for contractstatus when the row has no non-blank
        // string for it.
        DEFAULT_VALUE.put("contractstatus", "C");
    }

    protected static final String[] CURRENTKEYS = {
            "bidProjectNum", "supplierInvitationNum", "bidDocumentNum",
            "bottommakenum", "clarificaitonnum", "bidPublishNum", "bidAnswerQuestionNum",
            "bidOpenNum", "bidEvaluationNum", "bidBustalkNum", "bidDecisionNum"
    };

    protected static final String[] CURRENTNAMES = {
            "BidProject", "SupplierInvitation", "BidDocument", "Clarificaiton", "BidPublish",
            "BidAnswerQuestion", "BidOpen", "BidEvaluation", "BidBustalk", "BidDecision"
    };

    /**
     * Maps each stage key to the entity that setBidProcessNum loads. It has the same eleven keys
     * as PAGE_MAP, which is looked up by these keys, so a stage added here needs a matching
     * PAGE_MAP entry.
     */
    protected static final Map<String, String> MAP_TABLE = new HashMap<>(16);
    /**
     * Maps each stage key to the model field that shows that stage's document count;
     * bidallprojectnum is set separately.
     */
    protected static final Map<String, String> PAGE_MAP = new HashMap<>();

    static {
        MAP_TABLE.put("bidproject", "bid_project");
        MAP_TABLE.put("supplierinvitation", "bid_supplierinvitation");
        MAP_TABLE.put("biddocument", "bid_biddocument_edit");
        MAP_TABLE.put("bidbottommake", "bid_bottom_make");
        MAP_TABLE.put("clarificaiton", "bid_clarificaiton");
        MAP_TABLE.put("bidpublish", "bid_bidpublish");
        MAP_TABLE.put("bidanswerquestion", "bid_answerquestion");
        MAP_TABLE.put("bidopen", "bid_bidopen");
        MAP_TABLE.put("bidevaluation", "bid_bidevaluation");
        MAP_TABLE.put("bidbustalk", "bid_bustalk");
        MAP_TABLE.put("biddecision", "bid_decision");


        PAGE_MAP.put("bidproject", "bidprojectnum");
        PAGE_MAP.put("supplierinvitation", "supplierinvitationnum");
        PAGE_MAP.put("biddocument", "biddocumentnum");
        PAGE_MAP.put("bidbottommake", "bottommakenum");
        PAGE_MAP.put("clarificaiton", "clarificaitonnum");
        PAGE_MAP.put("bidpublish", "bidpublishnum");
        PAGE_MAP.put("bidanswerquestion", "bidanswerquestionnum");
        PAGE_MAP.put("bidopen", "bidopennum");
        PAGE_MAP.put("bidevaluation", "bidevaluationnum");
        PAGE_MAP.put("bidbustalk", "bidbustalknum");
        PAGE_MAP.put("biddecision", "biddecisionnum");
    }


    /**
     * 注册监听
     *
     * @param eventObject 事件对象
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The report grid gets the hyperlink listener that hyperLinkClick dispatches on. Each of
        // the twelve panels below gets a click listener and needs a case in getCurrentStep, or its
        // click falls back to the step "all".
        ReportList billList = this.getView().getControl("reportlistap");
        billList.addHyperClickListener(this);
        Container flexPanel91 = this.getView().getControl("flexpanelap91");
        flexPanel91.addClickListener(this);
        Container flexPanel = this.getView().getControl("flexpanelap");
        flexPanel.addClickListener(this);
        Container flexPanel3 = this.getView().getControl("flexpanelap3");
        flexPanel3.addClickListener(this);
        Container flexPanel4 = this.getView().getControl("flexpanelap4");
        flexPanel4.addClickListener(this);
        Container flexPanel82 = this.getView().getControl("flexpanelap82");
        flexPanel82.addClickListener(this);
        Container flexPanel5 = this.getView().getControl("flexpanelap5");
        flexPanel5.addClickListener(this);
        Container flexPanel6 = this.getView().getControl("flexpanelap6");
        flexPanel6.addClickListener(this);
        Container flexPanel7 = this.getView().getControl("flexpanelap7");
        flexPanel7.addClickListener(this);
        Container flexPanel71 = this.getView().getControl("flexpanelap71");
        flexPanel71.addClickListener(this);
        Container flexPanel8 = this.getView().getControl("flexpanelap8");
        flexPanel8.addClickListener(this);
        Container flexPanel81 = this.getView().getControl("flexpanelap81");
        flexPanel81.addClickListener(this);
        Container flexPanel9 = this.getView().getControl("flexpanelap9");
        flexPanel9.addClickListener(this);
    }


    /**
     * Any clicked control whose key contains "flexpanelap" is treated as a stage panel. Both cache
     * entries are written before the refresh operation, so beforeQuery finds the step code and
     * initDetailQuantityNum finds the flag. For example, clicking flexpanelap5 caches
     * "_bidpublish".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String str = ctrl.getKey();
        if (str.contains("flexpanelap")) {
            String bidcurrentstep = getCurrentStep(str);
            // 打标识
            this.getPageCache().put("isstep", "1");
            this.getPageCache().put("bidcurrentstep", bidcurrentstep);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Maps a panel key to a step code. Every stage code is a MAP_TABLE entity name with its
     * leading "bid" removed; for example flexpanelap71 gives "_bottom_make" from
     * "bid_bottom_make". flexpanelap91 yields "ALL", and a key with no case yields "all".
     */
    public String getCurrentStep(String str) {
        String step = "all";
        switch (str) {
            case "flexpanelap91":
                step = "ALL";
                break;
            case "flexpanelap":
                step = "_project";
                break;
            case "flexpanelap3":
                step = "_supplierinvitation";
                break;
            case "flexpanelap4":
                step = "_biddocument_edit";
                break;
            case "flexpanelap71":
                step = "_bottom_make";
                break;
            case "flexpanelap82":
                step = "_clarificaiton";
                break;
            case "flexpanelap5":
                step = "_bidpublish";
                break;
            case "flexpanelap6":
                step = "_answerquestion";
                break;
            case "flexpanelap7":
                step = "_bidopen";
                break;
            case "flexpanelap8":
                step = "_bidevaluation";
                break;
            case "flexpanelap81":
                step = "_bustalk";
                break;
            case "flexpanelap9":
                step = "_decision";
                break;
            default:
                step = "all";
                break;
        }
        return step;
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // 设置过滤条件
        super.beforeQuery(queryParam);
        // The step code goes into the view's query parameters, not the queryParam argument. It is
        // then removed from the cache so it applies to one query only. "isstep" is kept, so the
        // stage counts are not recomputed for this step-filtered refresh.
        String bidcurrentstep = getPageCache().get("bidcurrentstep");
        if (bidcurrentstep != null) {
            ReportQueryParam reportQueryParam = this.getView().getQueryParam();
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            customParam.put("bidcurrentstep", bidcurrentstep);
            // 移除bidcurrentstep标识
            this.getPageCache().remove("bidcurrentstep");
        } else {
            // A query not started by a panel click clears the flag, so initDetailQuantityNum
            // recounts the stages for that query.
            getPageCache().remove("isstep");
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // getAppId returns "bid" here, so the cached billtype is "bid_newdetailquery".
        this.getPageCache().put("billtype", this.getAppId() + "_newdetailquery");
    }


    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // The stage count panel is made visible only once a query has completed.
        super.afterQuery(queryParam);
        // 设置明细数量面板可见
        this.getView().setVisible(Boolean.TRUE, new String[]{"detailquantityflex"});
    }

    /**
     * 重写处理表格数据后，返回数据集合
     *
     * @param gridPK     当前表格主键
     * @param rowData    未处理数据
     * @param queryParam 报表查询信息
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // 设置各项节点数量和空格
        this.initDetailQuantityNum(queryParam);
        // These text columns get a placeholder when empty. The five extra columns are added only
        // when getAppId returns "rebm"; in this class it returns "bid", so that happens only if
        // getAppId is overridden.
        List<String> list = new ArrayList<>(16);
        list.add("totalpurentryname");
        list.add("totalbidsupplier");
        if (StringUtils.equals("rebm", this.getAppId())) {
            list.add("contractstatus");
            list.add("purproplanname");
            list.add("rulename");
            list.add("hetongnumber");
            list.add("hetongname");
        }
        // Each row first gets its defaults. Then it gets the deviation of the final price from the
        // control amount (gdeviation) and from the final audit amount (purprojecteviation). A
        // deviation is skipped when either amount is null, which leaves its fields unset.
        rowData.forEach(row -> {
            // 设置默认值
            setDefaultValue(row, list);
            BigDecimal toltalfinalprice = row.getBigDecimal("toltalfinalprice");
            BigDecimal toltalcontrolamount = row.getBigDecimal("toltalcontrolamount");
            BigDecimal tfinalauditamount = row.getBigDecimal("tfinalauditamount");
            if (toltalfinalprice != null && toltalcontrolamount != null) {
                setAndEva(toltalfinalprice, toltalcontrolamount, row, "gdeviation");
            }
            if (toltalfinalprice != null && tfinalauditamount != null) {
                setAndEva(toltalfinalprice, tfinalauditamount, row, "purprojecteviation");
            }
            if (StringUtils.equals(this.getAppId(), "rebm")) {
                BigDecimal toltalplanamount = row.getBigDecimal("toltalplanamount");
                setAndEva(toltalfinalprice, toltalplanamount, row, "toltalplanamount");
                // setAndEva has stored the percentage under toltalplanamount itself. This line
                // puts the plan amount back, so the deviation remains only in the str, cal and
                // calinfo fields.
                row.set("toltalplanamount", toltalplanamount);
            }

            // 计算项目进度情况
            setProjectreach(row);
        });

        // 采购组织 降序，同组织按 setupdateview 最新单据排在前面
        Collections.sort(rowData, new Comparator<DynamicObject>() {
            // Rows from different orgs are ordered by numeric org primary key, largest first; for
            // keys 5 and 9, the org-9 row comes first. Within one org, the later setupdateview
            // comes first and rows without a date go last. Every row needs a non-null org whose
            // primary key parses as a long.
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                DynamicObject org1 = o1.getDynamicObject("org");
                DynamicObject org2 = o2.getDynamicObject("org");

                // Org keys are compared as strings to test for equality and parsed to long only
                // for ordering.
                if (org1.getPkValue().toString().equals(org2.getPkValue().toString())) {
                    Date date1 = o1.getDate("setupdateview");
                    Date date2 = o2.getDate("setupdateview");
                    if (date1 != null && date2 != null) {
                        if (date1.before(date2)) {
                            // o1 比 o2 小 则返回 1 表示 o1 往后排
                            return 1;
                        } else if (date1.after(date2)) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } else if (date1 == null && date2 == null) {
                        return 0;
                    } else {
                        // 无 setupdateview 的单据排在后面
                        return date1 == null ? 1 : -1;
                    }
                } else {
                    Long org1Long = Long.parseLong(org1.getPkValue().toString());
                    Long org2Long = Long.parseLong(org2.getPkValue().toString());
                    if (org1Long < org2Long) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        });

    }


    /**
     * 设置默认值
     *
     * @param row          行
     * @param propertyName 属性名
     */
    public void setDefaultValue(DynamicObject row, List<String> propertyName) {
        // A value is kept only if it is a non-blank String. Anything else, including null or a
        // non-String object, is replaced by its DEFAULT_VALUE entry or by "-".
        for (String s : propertyName) {
            Object inf = row.get(s);
            if (inf instanceof String && StringUtils.isNotBlank(inf.toString())) {
                continue;
            } else {
                String value = "-";
                Object data = DEFAULT_VALUE.get(s);
                if (data != null) {
                    value = (String) data;
                }
                row.set(s, value);
            }
        }
    }


    /**
     * 设置表格单元格样式规则
     *
     * @param cellStyleRules 单元格样式规则集合
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);


        // These are the deviation prefixes to colour. The rebm set adds toltalplanamount, matching
        // the extra deviation processRowData computes for rebm.
        String[] array = BID_VIATION;
        if (StringUtils.equals(this.getAppId(), "rebm")) {
            array = REBM_VIATION;
        }

        // For each prefix, the percent text cell (str) and the difference text cell (cal) are
        // coloured by the sign of calinfo: #40bd6e below zero, #fb2323 above zero, and no rule at
        // zero. setAndEva writes calinfo as -1, 0 or 1.2.
        for (String flag : array) {
            String calinfo = flag + "calinfo";
            String calFlag = flag + "cal";
            String tempStr = flag + "str";

            CellStyleRule c2 = new CellStyleRule();
            c2.setFieldKey(tempStr);
            c2.setForeColor("#40bd6e");
            c2.setCondition(calinfo + " < 0.00");

            CellStyleRule c3 = new CellStyleRule();
            c3.setFieldKey(tempStr);
            c3.setForeColor("#fb2323");
            c3.setCondition(calinfo + " > 0.00");

            CellStyleRule c5 = new CellStyleRule();
            c5.setFieldKey(calFlag);
            c5.setForeColor("#40bd6e");
            c5.setCondition(calinfo + " < 0.00");


            CellStyleRule c6 = new CellStyleRule();
            c6.setFieldKey(calFlag);
            c6.setForeColor("#fb2323");
            c6.setCondition(calinfo + " > 0.00");

            cellStyleRules.add(c2);
            cellStyleRules.add(c3);
            cellStyleRules.add(c5);
            cellStyleRules.add(c6);

        }


        // projectreach is coloured by its own sign, using the same two colours.
        CellStyleRule c2 = new CellStyleRule();
        c2.setFieldKey("projectreach");
        c2.setForeColor("#40bd6e");
        c2.setCondition("projectreach  < 0 ");

        CellStyleRule c3 = new CellStyleRule();
        c3.setFieldKey("projectreach");
        c3.setForeColor("#fb2323");
        c3.setCondition("projectreach  > 0 ");

        cellStyleRules.add(c2);
        cellStyleRules.add(c3);
    }


    /**
     * 设置差数 同时判定差数情况
     *
     * @param big1 被减数
     * @param big2 除数
     * @param row  行数
     * @param key  key
     */
    public void setAndEva(BigDecimal big1, BigDecimal big2, DynamicObject row, String key) {
        // The difference big1 - big2 is rounded to two places first. It is used both for the cal
        // text and as the dividend for the percentage.
        BigDecimal subtract = big1.subtract(big2).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal divide;

        // A zero base gives a flat 0 result instead of dividing by zero. calinfo is not written on
        // this path.
        if (big2.compareTo(BigDecimal.ZERO) == 0) {
            row.set(key, BigDecimal.ZERO);
            row.set(key + "str", "0.00%");
            row.set(key + "cal", "0.00");
        } else {
            // Percentage = difference / big2 rounded to four places, times 100, then set to two
            // places. Example: big1 105 and big2 100 give 5.00, then 0.0500, then 5.00, producing
            // "5.00% ↑" and cal "5.00↑". Example: big1 90 and big2 120 give -30.00, then -0.2500,
            // then -25.00, producing "-25.00% ↓" and cal "-30.00↓".
            divide = subtract.divide(big2, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
            row.set(key, divide);
            // Rounding can turn a tiny difference flat: big1 100.004 and big2 100 give a
            // difference of 0.00 and take the flat branch.
            if (divide.compareTo(BigDecimal.ZERO) > 0) {
                // 上涨
                row.set(key + "str", divide.toString() + "% ↑");
                row.set(key + "cal", subtract.toString() + "↑");
                // setCellStyleRules only compares calinfo with zero, so just its sign matters.
                row.set(key + "calinfo", 1.2);
            } else if (divide.compareTo(BigDecimal.ZERO) < 0) {
                // 下降
                row.set(key + "str", divide.toString() + "% ↓");
                row.set(key + "cal", subtract.toString() + "↓");
                row.set(key + "calinfo", -1);
            } else {
                // 持平
                row.set(key + "str", "0.00%");
                row.set(key + "cal", "0.00");
                row.set(key + "calinfo", 0);
            }
        }
    }


    /**
     * 设置项目达成率
     *
     * @param row
     */
    public void setProjectreach(DynamicObject row) {
        // projectreach is written (as 0) only when planprojectperiod is zero; otherwise it keeps
        // the value the query returned.
        Long projectreach = row.getLong("planprojectperiod");
        if (projectreach.longValue() == 0L) {
            row.set("projectreach", 0);
        }
    }

    /**
     * 操作后监听
     *
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The qingview operation opens the list form "<appId>_report_data" (bid_report_data here)
        // read-only in a new main tab, and passes the same id as entitytypeid.
        if ("qingview".equals(operateKey)) {
            String formId = this.getAppId() + "_report_data";
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setBillFormId(formId);
            formShowParameter.setCustomParam("entitytypeid", formId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(formShowParameter);

        }
    }

    /**
     * 超链接单击事件
     *
     * @param args 事件参数
     */
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // Dispatches on the clicked column. currentstep opens the progress dialog, projectname
        // opens the project after a permission check, and totalsectionname opens the section
        // report; a "flexpanelap" field only refreshes the view.
        String fieldName = args.getFieldName();
        if ("flexpanelap".equals(fieldName)) {
            this.getView().refresh();
        }
        if (StringUtils.equals(fieldName, BID_PROCESS)) {
            handleBidProcessHyperLinkClick(args);
        }
        if (StringUtils.equals(fieldName, BID_CENTER)) {
            handleBidProjectNameHyperLinkClick(args);
        }
        if (StringUtils.equals(fieldName, "totalsectionname")) {
            handleSectionName(args);
        }
    }

    /**
     * 处理标段
     *
     * @param evt
     */
    public void handleSectionName(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList) evt.getSource();
        int rowIndex = evt.getRowIndex();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        // The clicked row's bidid is the only value passed to the section report, as custom
        // parameter "id".
        long bidid = rowData.getLong("bidid");

        // Here this is bid_newquery_section, opened as a report in a new main tab.
        String formId = this.getAppId() + "_newquery_section";
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setAppId(this.getAppId());
        showParameter.setFormId(formId);

        ReportQueryParam queryParam = new ReportQueryParam();
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("id", bidid);
        queryParam.setCustomParam(customParam);
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParameter);
    }


    /**
     * 显示采购进度窗口
     *
     * @param evt 事件参数
     */
    public void handleBidProcessHyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList) evt.getSource();
        int rowIndex = evt.getRowIndex();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        // The progress dialog gets the row's projectid as bidProjectId. It opens modally and
        // read-only in the form getOpenFormId returns, bid_projectprocess here.
        Object id = rowData.get("projectid");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.getOpenFormId("projectprocess"));
        showParameter.setCustomParam("bidProjectId", id);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }


    /**
     * 项目名称监听事件
     *
     * @param args 事件参数
     */
    public void handleBidProjectNameHyperLinkClick(HyperLinkClickEvent args) {
        ReportList reportList = (ReportList) args.getSource();
        int rowIndex = args.getRowIndex();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        Object id = rowData.get("projectid");
        long currUserId = RequestContext.get().getCurrUserId();
        // checkProjectPermission returns the string "true" when the current user may open the
        // project. Any other return value is shown as the error text, and the project is not
        // opened.
        String message = new BidCenterCommonUtil().checkProjectPermission(id, this.getAppId(), currUserId);

        if (!StringUtils.equals("true", message)) {
            getView().showErrorNotification(message);
            return;
        }
        this.showNewBid(id);
    }

    /**
     * 设置各项环节的数量和描述信息
     *
     * @param queryParam
     */
    public void initDetailQuantityNum(ReportQueryParam queryParam) {
        // While a panel click's "isstep" flag is set, the counts from the last full query stay on
        // screen. Filtering by one stage therefore does not change the other stages' numbers.
        String bidcurrentstep = getPageCache().get("isstep");
        if (bidcurrentstep != null) {
            return;
        }

        Map<String, Object> customParam = queryParam.getCustomParam();
        // The project ids come from the custom parameter myfilterbidprojectid and must be a
        // HashSet, or the cast fails.
        Set<Long> value = (HashSet) customParam.get("myfilterbidprojectid");
        // A missing or empty set, or one that contains -1, zeroes every stage count and the total
        // without running any query.
        if (value == null || value.size() == 0 || value.contains(-1L)) {
            // 全部设置为0
            for (Map.Entry<String, String> entry : MAP_TABLE.entrySet()) {
                String common_key = entry.getKey();
                String page_nums = PAGE_MAP.get(common_key);
                this.getModel().setValue(page_nums, 0);
            }
            this.getModel().setValue("bidallprojectnum", 0);
            return;
        }
        this.setBidProcessNum(value);

    }


    /**
     * 打开新的标的
     *
     * @param primaryKeyValue 主键值
     */
    public void showNewBid(Object primaryKeyValue) {
        // Opens the project in the bid center form (bid_bidcenter here), in edit mode in a new
        // tab. The key is passed both as pkId and as bidProjectId, with opKeyFromList set to
        // bidproject.
        BillShowParameter showParameter = new BillShowParameter();
        String formId = getOpenFormId("bidcenter");
        showParameter.setFormId(formId);
        showParameter.setPkId(primaryKeyValue);
        showParameter.setCustomParam("opKeyFromList", "bidproject");
        showParameter.setCustomParam("bidProjectId", primaryKeyValue);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }


    /**
     * 根据应用类型获取对应的表单号
     *
     * @param formType 表单类型
     * @return
     */
    public String getOpenFormId(String formType) {
        // Form ids are "<appId>_<formType>" for the three known types, for example
        // "bid_projectprocess"; any other type yields null.
        switch (formType) {
            case "project":
                return new StringBuilder().append(this.getAppId()).append("_").append("project").toString();
            case "projectprocess":
                return new StringBuilder().append(this.getAppId()).append("_").append("projectprocess").toString();
            case "bidcenter":
                return new StringBuilder().append(this.getAppId()).append("_").append("bidcenter").toString();
            default:
                return null;
        }
    }

    /**
     * The app id drives every form id built here and every rebm branch; in this class it is always
     * "bid".
     */
    public String getAppId() {
        return "bid";
    }

    /**
     * Input from the search box is ignored.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }

    /**
     * Runs one load per stage except bidproject, so ten loads of id-only records; each stage's
     * count is the length of the loaded array.
     */
    public void setBidProcessNum(Set<Long> projectIds) {
        // Records with billstatus "XX" are excluded from every stage count except bidpublish.
        QFilter status = new QFilter("billstatus", "!=", "XX");
        QFilter bidprojects = new QFilter("bidproject", "in", projectIds);
        for (Map.Entry<String, String> entry : MAP_TABLE.entrySet()) {
            String common_key = entry.getKey();
            String table_name = entry.getValue();
            String page_nums = PAGE_MAP.get(common_key);
            // 获取所有招标项目数量
            if (StringUtils.equals("bidproject", common_key)) {
                // The project stage and the overall total both take the number of filter ids; no
                // query is run for them.
                this.getModel().setValue(page_nums, projectIds.size());
                this.getModel().setValue("bidallprojectnum", projectIds.size());
            } else {
                DynamicObject[] ids = new DynamicObject[0];
                if (StringUtils.equals("bidpublish", common_key)) {
                    // Published records are filtered with BidHistoryUtil's publish filter instead
                    // of the status filter.
                    QFilter publishListQFilter = BidHistoryUtil.getPublishListQFilter();
                    ids = BusinessDataServiceHelper.load(table_name, "id", new QFilter[]{bidprojects, publishListQFilter});
                } else {
                    ids = BusinessDataServiceHelper.load(table_name, "id", new QFilter[]{status, bidprojects});
                }
                this.getModel().setValue(page_nums, ids.length);
            }
        }
    }
}
