/*
 * Shows, for a bid project opened separately, four step panels: technical opening, business
 * opening, technical evaluation and business evaluation. Each panel carries a state icon, a status
 * text, the plan time, the real time and summed durations, and its image button opens the step's
 * bill. When the form is bound, the parent binds first. Then each visible step queries its opening
 * or evaluation bills, fills a shared map and writes that map into controls whose keys end in the
 * step's image suffix. afterBindData then hides or shows the panels, and click() checks that a
 * bill exists and that the user has permission before opening it.
 */
package kd.scm.bid.formplugin.bill;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.formplugin.bill.util.BidProjectProcessUtil;

/**
 * 子项目关键节点可视化
 *
 */
public class BidSubProjectProcessUI extends BidProjectProcessUI {

    /**
     * Maps a step code to the suffix of that step's control keys. The suffix is appended to
     * "image", "status", "plantime", "realtime", "jdtime", "bztime", "sptime" and "panel". Filled
     * once in the static block and shared by all instances.
     */
    private static final Map<String, String> bussinessStepMap = new HashMap<>(16);
    //pc端图片ID
    static {
        //技术开标
        bussinessStepMap.put("11", "4jskb");
        //商务开标
        bussinessStepMap.put("12", "4swkb");
        //技术评标
        bussinessStepMap.put("13", "4jspb");
        //商务评标
        bussinessStepMap.put("14", "4swpb");
    }

    /**
     * Hooks this plugin's click() to the four step image buttons, whose keys are "image" plus each
     * suffix in bussinessStepMap. Each control is cast to Button, so the form must define these
     * keys as buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String image = "image";
        Button imageJSKBBtn = (Button) this.getControl(image + "4jskb");
        imageJSKBBtn.addClickListener(this);
        Button imageSWKBBtn = (Button) this.getControl(image + "4swkb");
        imageSWKBBtn.addClickListener(this);
        Button imageJSPBBtn = (Button) this.getControl(image + "4jspb");
        imageJSPBBtn.addClickListener(this);
        Button imageSWPBBtn = (Button) this.getControl(image + "4swpb");
        imageSWPBBtn.addClickListener(this);

    }

    /**
     * The parent binds first, and the per-step panels are then filled on top of it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        bindSeparateOpenLineData();
    }

    /**
     * 根据 customParam 传入的 bidProjectId(项目id)，在开启分开开标评标时加载各环节数据，未传则返回
     */
    protected void bindSeparateOpenLineData() {
        // Without a bidProjectId custom parameter, no step data is loaded.
        Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        if (projectId == null) {
            return;
        }

        DynamicObject bidProjectData = BidProjectProcessUtil.getBidProjectData(projectId, FormTypeConstants
                .getFormConstant("project", this.getClass()));
        // Projects not opened separately keep only what the parent binds.
        boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProjectData);
        if (!separateOpen) {
            return;
        }
        // Holds the step codes the user may see. Each entry is passed as-is to
        // setLinePanelValueByBusiness, whose switch only reacts to "11" to "14".
        Set<String> hasPermEntityBillSet = BidProjectProcessUtil.hasPermissionEntityBill(bidProjectData);
        // A bid admin skips the permission set. Opening steps appear only if the project's bidopen
        // flag is set, and evaluation steps only if bidevaluation is set.
        if (this.isBidAdmin()) {
            //如果是招标管理员，则所有环节可查看
            if (bidProjectData.getBoolean("bidopen")) {
                //技术开标 和 商务开标
                Arrays.asList("11", "12")
                        .forEach((value) -> this.setLinePanelValueByBusiness(value, bidProjectData));
            }
            if (bidProjectData.getBoolean("bidevaluation")) {
                //技术评标 和 商务评标
                Arrays.asList("13", "14")
                        .forEach((value) -> this.setLinePanelValueByBusiness(value, bidProjectData));
            }

        } else {
            //如果未查到权限,则不可看;
            if (hasPermEntityBillSet.size() == 0) {
                // An empty permission set leaves every step panel unfilled.
                return;
            }
            hasPermEntityBillSet.forEach((value) -> this.setLinePanelValueByBusiness(value, bidProjectData));
        }


    }

    /**
     * 判断当前用户是否拥有招标管理员角色
     */
    public boolean isBidAdmin() {
        //是否是招标管理员
        Set<String> roles = PermissionServiceHelper.getRolesByUser(RequestContext.get().getCurrUserId());
        // The user counts as an admin when the role id from bidAdminRoleId() is among the roles
        // returned for the current user id.
        return roles.contains(bidAdminRoleId());
    }

    /**
     * Fixed role id compared by isBidAdmin(). A subclass can override this method to use a
     * different id.
     */
    public String bidAdminRoleId() {
        return "/FFXFSRKI73+";
    }


    /**
     * 根据业务环节,加载设置值
     */
    protected void setLinePanelValueByBusiness(String value, DynamicObject bidProject) {

        // Starts as the opening form. Codes "13" and "14" switch it to the evaluation form, and
        // that choice later decides the plan-time field, the loaded fields and which detail method
        // runs.
        String formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("bidproject", "=", bidProject.getPkValue()));
        // type stays null for any code outside "11" to "14".
        String type = null;//用于区分技术开标、商务开标、技术评标、商务评标类型
        switch (value) {
            case "11":
                //技术开标
                formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
                qFilterList.add(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                type = BidOpenTypeEnum.TECHNICAL.getValue();
                break;
            case "12":
                //商务开标
                formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
                qFilterList.add(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                type = BidOpenTypeEnum.BUSSINESS.getValue();
                break;
            case "13":
                //技术评标
                formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
                qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                type = BidOpenTypeEnum.TECHNICAL.getValue();
                break;
            case "14":
                //商务评标
                formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
                qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                type = BidOpenTypeEnum.BUSSINESS.getValue();
                break;
            default:
                break;
        }

        // Loads every bill of this project and type, whatever its status. Only the status checks
        // below decide which bills count.
        DynamicObject[] datas = this.loadBillDatasByNameAndFilter(formId, qFilterList);
        Map<String, Object> dataMap = new HashMap<>(16);
        // The plan time is fetched before the delay check, because juageDelay compares it against
        // the current time.
        this.putPlanTimeByFormIdAndType(formId, type, bidProject, dataMap);

        Object planTime = dataMap.get("plantime");
        Date now = new Date();
        boolean isDelay = this.juageDelay(planTime, now);

        // With no bills at all, the step shows as not started, with the delayed icon when the plan
        // time has already passed.
        if (datas == null || datas.length == 0) {
            dataMap.put("status", ResManager.loadKDString("未开始", "BidProjectProcessUI_0",
                    "scm-bid-formplugin",
                    new Object[0]));
            dataMap.put("imageurl", isDelay ? "icons/pc/state/delay_notstart.png" : "icons/pc/state/notdelay_notstart.png");
        } else {
            //查看详细信息
            Optional<DynamicObject> any = Arrays.stream(datas).filter((data) -> {
                String status = data.getString("billstatus");
                // Bills in D, XX or X do not count as a started step. For example, a project with
                // one D bill and one X bill still shows "not started" here.
                List<String> statusList = Arrays.asList("D", "XX", "X");
                return !statusList.contains(status);
            }).findAny();
            if (any.isPresent()) {
                // The form id suffix picks the detail method. Opening forms end in "bidopen", and
                // everything else is treated as evaluation.
                if (formId.endsWith("bidopen")) {
                    this.getBidOpenDataMap(datas, dataMap, isDelay);
                } else {
                    this.getBidEvaluationDataMap(datas, dataMap, isDelay);
                }


            } else {
                dataMap.put("status", ResManager.loadKDString("未开始", "BidProjectProcessUI_0", "scm-bid-formplugin",
                                new Object[0]));
                dataMap.put("imageurl", isDelay ? "icons/pc/state/delay_notstart.png" : "icons/pc/state/notdelay_notstart.png");
            }
        }


        // imagename must be set last, because bindData builds every control key from it.
        dataMap.put("imagename", bussinessStepMap.get(value));
        this.bindData(dataMap);

    }


    /**
     * 判断开标、评标是否已经超时
     */
    protected boolean juageDelay(Object planTime, Date now) {
        // Without a plan time, a step is never treated as delayed.
        if (planTime == null) {
            return false;
        }
        return ((Date) planTime).before(now);
    }


    /**
     * 根据表单和类型,获取对应的计划时间字段
     * 子项目统一使用 子项目的节点日期字段
     */
    protected void putPlanTimeByFormIdAndType(String formId, String type, DynamicObject bidProject, Map<String,
            Object> dataMap) {
        String dateField = null;

        // Technical opening reads techopenbidtime and business opening reads busopenbidtime. For
        // evaluation forms, technical reads busopenbidtime and business reads bidevaluationdate.
        // The type is compared case-insensitively, and a null type takes the second field.
        if (formId.endsWith("bidopen")) {
            //判断是技术开标 和商务开标下的时间类型
            dateField = BidOpenTypeEnum.TECHNICAL.getValue().equalsIgnoreCase(type) ? "techopenbidtime" :
                    "busopenbidtime";
        } else {
            //判断是技术评标 还是商务评标
            dateField = BidOpenTypeEnum.TECHNICAL.getValue().equalsIgnoreCase(type) ? "busopenbidtime" :
                    "bidevaluationdate";
        }
        // Stores whatever the project holds in that field, possibly null, under "plantime".
        dataMap.put("plantime", bidProject.getDate(dateField));

    }

    protected void bindData(Map<String, Object> dataMap) {
        Object typeName = dataMap.get("imagename");
        // Every control is looked up as a prefix plus the step's image suffix, for example "image"
        // + "4jskb", and cast to Image or Label.
        Image image = (Image) this.getControl("image" + typeName);
        image.setUrl((String) dataMap.get("imageurl"));
        Label status = (Label) this.getControl("status" + typeName);
        status.setText((String) dataMap.get("status"));
        Label planTime = (Label) this.getControl("plantime" + typeName);
        // The plan and real time labels are only written when a value exists, so they keep their
        // previous text otherwise.
        if (dataMap.get("plantime") != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            planTime.setText(String.format(ResManager.loadKDString("计划时间：%s", "BidProjectProcessUI_3",
                            "scm-bid-formplugin", new Object[0]),
                    simpleDateFormat.format(dataMap.get("plantime"))));
        }
        Label realTime = (Label) this.getControl("realtime" + typeName);
        if (dataMap.get("realtime") != null) {
            realTime.setText(String.format(ResManager.loadKDString("实际时间：%s", "BidProjectProcessUI_4",
                            "scm-bid-formplugin", new Object[0]),
                    (String) dataMap.get("realtime")));
        }
        Label nodeTime = (Label) this.getControl("jdtime" + typeName);
        // The duration labels are always written. A missing or zero duration turns into a single
        // space through formatLongToTime.
        nodeTime.setText(
                String.format(ResManager.loadKDString("节点时长：%s", "BidProjectProcessUI_66", "scm-bid-formplugin",
                                new Object[0]),
                        this.formatLongToTime(dataMap.get("nodetime"))));

        Label bzTime = (Label) this.getControl("bztime" + typeName);
        bzTime.setText(
                String.format(ResManager.loadKDString("编制时长：%s", "BidProjectProcessUI_67", "scm-bid-formplugin",
                                new Object[0]),
                        this.formatLongToTime(dataMap.get("biztime"))));
        Label auditTime = (Label) this.getControl("sptime" + typeName);
        auditTime.setText(
                String.format(ResManager.loadKDString("审批时长：%s", "BidProjectProcessUI_68", "scm-bid-formplugin",
                                new Object[0]),
                        this.formatLongToTime(dataMap.get("audittime"))));
    }

    /**
     * 将毫秒转换成时分秒
     */
    protected String formatLongToTime(Object longTime) {
        // Null or zero gives a single space rather than "00:00:00". The value must be a Long,
        // because it is cast directly.
        if (longTime == null || (Long) longTime == 0L) {
            return " ";
        }
        long time = (Long) longTime;
        //设置时间显示格式
        DecimalFormat decimalFormat = new DecimalFormat("00");
        //转换成时、分、秒
        long hours = time / (1000 * 60 * 60);
        long minutes = (time - hours * (1000 * 60 * 60)) / (1000 * 60);
        long seconds = time / 1000 - hours * 60 * 60 - minutes * 60;
        return decimalFormat.format(hours) + ":" + decimalFormat.format(minutes) + ":" + decimalFormat.format(seconds);
    }

    /**
     * 获取评标数据，并设置节点信息
     */
    protected void getBidEvaluationDataMap(DynamicObject[] datas, Map<String, Object> dataMap, boolean isDelay) {

        //状态为已审核
        Optional<DynamicObject> any = Arrays.stream(datas).filter((data) -> {
            String status = data.getString("billstatus");
            return "C".equals(status);
        }).findAny();
        // A bill in status C marks the evaluation as finished. Its audit date replaces the current
        // time in the delay check, so finishing after the plan time shows the delayed-finish icon.
        if (any.isPresent()) {
            DynamicObject evaluation = any.get();
            Date auditdate = evaluation.getDate("auditdate");
            isDelay = this.juageDelay(dataMap.get("plantime"), auditdate);
            dataMap.put("status", ResManager.loadKDString("已完成", "BidProjectProcessUI_2", "scm-bid-formplugin",
                            new Object[0]));


            dataMap.put("imageurl", "icons/pc/state/" + (isDelay ? "delay_finish.png" : "success_28_28.png"));
        }
        SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Each loaded bill adds to the durations. The status is only taken from the bills while no
        // status has been set yet.
        for (DynamicObject data : datas) {
            // Without a finished bill, the status comes from the first bill that putNodeStatus
            // recognises. Bills in other states are passed over.
            if (!dataMap.containsKey("status")) {
                this.putNodeStatus(data, dataMap, isDelay);
            }

            String billStatus = data.getString("billstatus");
            // When several bills are in C, the last one in the array supplies the real time.
            if ("C".equals(billStatus)) {
                Date realEvaluationDate = data.getDate("auditdate");
                dataMap.put("realtime", longDateFormat.format(realEvaluationDate));
            }
            // The node duration is audit minus creation, the drafting duration is submission minus
            // creation, and the approval duration is audit minus submission. Each is summed across
            // all loaded bills.
            this.putTimeValue(data, dataMap, "auditdate", "createtime", "nodetime");
            this.putTimeValue(data, dataMap, "submittime", "createtime", "biztime");
            this.putTimeValue(data, dataMap, "auditdate", "submittime", "audittime");


        }

    }


    /**
     * 获取开标数据并设置节点信息
     */
    protected void getBidOpenDataMap(DynamicObject[] datas, Map<String, Object> dataMap, boolean isDelay) {
        Optional<DynamicObject> any = Arrays.stream(datas).filter((data) -> {
            String status = data.getString("billstatus");
            return "O".equals(status);
        }).findAny();
        // For opening bills, status O marks the step as finished. The delay is then judged against
        // the real opening date instead of the current time.
        if (any.isPresent()) {
            DynamicObject open = any.get();
            Date realbidopendate = open.getDate("realbidopendate");
            isDelay = this.juageDelay(dataMap.get("plantime"), realbidopendate);
            dataMap.put("status", ResManager.loadKDString("已完成", "BidProjectProcessUI_2", "scm-bid-formplugin",
                            new Object[0]));

            dataMap.put("imageurl", "icons/pc/state/" + (isDelay ? "delay_finish.png" : "success_28_28.png"));
        }
        SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Follows the same status, real-time and duration pattern as the evaluation method. The
        // difference is that the finished status is O and the real time comes from
        // realbidopendate.
        for (DynamicObject data : datas) {
            if (!dataMap.containsKey("status")) {
                this.putNodeStatus(data, dataMap, isDelay);
            }

            String billStatus = data.getString("billstatus");
            if ("O".equals(billStatus)) {
                Date realBidOpenDate = data.getDate("realbidopendate");
                dataMap.put("realtime", longDateFormat.format(realBidOpenDate));
            }

            // The node duration of an opening ends at the real opening date, not at the audit
            // date.
            this.putTimeValue(data, dataMap, "realbidopendate", "createtime", "nodetime");
            this.putTimeValue(data, dataMap, "submittime", "createtime", "biztime");
            this.putTimeValue(data, dataMap, "auditdate", "submittime", "audittime");
        }
    }

    /**
     * 设置时间值  minuendField - subtractedField，累加到 keyName 对应的值上
     */
    protected void putTimeValue(DynamicObject data, Map<String, Object> dataMap, String minuendField, String subtractedField,
                                String keyName) {
        // The names reflect the opening case, but here they simply hold the subtrahend and minuend
        // fields. A bill with either date missing adds nothing.
        Date createTime = data.getDate(subtractedField);
        Date realbidOpenDate = data.getDate(minuendField);
        if (createTime != null && realbidOpenDate != null) {
            long spendingTime = realbidOpenDate.getTime() - createTime.getTime();
            // Adds to the running total, so totals build up over several bills. For example,
            // creation at 10:00 and submission at 10:30 adds 1,800,000 ms to "biztime".
            spendingTime = spendingTime + (Long) dataMap.getOrDefault(keyName, 0L);

            dataMap.put(keyName, spendingTime);
        }
    }


    /**
     * 设置节点状态信息
     */
    protected void putNodeStatus(DynamicObject data, Map<String, Object> dataMap, boolean isDelay) {
        String billStatus = data.getString("billstatus");
        // D gives "not started" and any status from getStatusListByFormId gives "in progress". Any
        // other status leaves the map unchanged, so the caller's loop tries the next bill.
        if ("D".equals(billStatus)) {
            dataMap.put("status", ResManager.loadKDString("未开始", "BidProjectProcessUI_0", "scm-bid-formplugin",
                            new Object[0]));
            dataMap.put("imageurl", isDelay ? "icons/pc/state/delay_notstart.png" : "icons/pc/state/notdelay_notstart.png");

        } else if (getStatusListByFormId(data.getDynamicObjectType().getName()).contains(billStatus)) {
            dataMap.put("status", ResManager.loadKDString("进行中", "BidProjectProcessUI_1",
                            "scm-bid-formplugin", new Object[0]));
            dataMap.put("imageurl", isDelay ? "icons/pc/state/delay_progressed.png" : "icons/pc/state/notdelay_progressed.png");
        }
    }

    protected List<String> getStatusListByFormId(String formId) {
        // Opening bills also count C and P as in progress, because only O finishes an opening.
        // Evaluation bills count only A, B and I, because their C is handled as finished by the
        // caller.
        return formId.endsWith("bidopen") ?
                Arrays.asList("A", "B", "I", "C", "P") :
                Arrays.asList("A", "B", "I");

    }


    /**
     * 根据表单名和过滤条件 返回 开标、评标该项目的数据
     */
    protected DynamicObject[] loadBillDatasByNameAndFilter(String formId, List<QFilter> qFilterList) {

        // Loads only the fields named by getQueryFieldsByFormId, and the later getString and
        // getDate calls read from these.
        return BusinessDataServiceHelper.load(formId, getQueryFieldsByFormId(formId), qFilterList.toArray(new QFilter[0]));

    }

    protected String getQueryFieldsByFormId(String formId) {
        String selectedProperyies = null;
        // The opening field list adds realbidopendate and opentype, while the evaluation list adds
        // evaltype. Both include the statuses and dates that the detail methods read.
        if (formId.endsWith("bidopen")) {
            //开标
            selectedProperyies = "id,createtime,rounds,auditdate,submittime,realbidopendate,modifytime,billstatus,opentype";
        } else {
            //评标
            selectedProperyies = "id,createtime,rounds,auditdate,submittime,modifytime,billstatus,evaltype";
        }

        return selectedProperyies;

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // All four split panels are hidden before any check. A project without a parameter, or one
        // not opened separately, therefore never shows them.
        this.getView().setVisible(Boolean.FALSE, new String[]{"panel4jskb", "panel4swkb", "panel4swpb", "panel4jspb"});
        Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        if (projectId == null) {
            return;
        }
        DynamicObject bidProjectData = BidProjectProcessUtil.getBidProjectData(projectId, FormTypeConstants
                .getFormConstant("project", this.getClass()));
        boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProjectData);
        if (!separateOpen) {
            return;
        }
        //如果开启了分开开标评标之后，将进度图隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{"panel4kb", "panel4pb"});
        //如果是招标管理员，则所有环节可查看
        if (this.isBidAdmin()) {
            // Uses the same flags as bindSeparateOpenLineData, so a panel is shown only where data
            // was bound.
            if (bidProjectData.getBoolean("bidopen")) {
                //技术开标 和 商务开标
                this.getView().setVisible(Boolean.TRUE, new String[]{"panel4jskb", "panel4swkb"});
            }
            //技术评标 和 商务评标
            if (bidProjectData.getBoolean("bidevaluation")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"panel4jspb", "panel4swpb"});
            }
        } else {
            //判断实体权限，只有在实体范围内才可显示并且查看
            Set<String> hasPermEntityBillSet = BidProjectProcessUtil.hasPermissionEntityBill(bidProjectData);
            if (hasPermEntityBillSet.size() == 0) {
                return;
            }
            // Each permitted step code becomes a panel key through bussinessStepMap. For example,
            // "11" gives "panel4jskb".
            hasPermEntityBillSet.forEach((bill) ->
                    this.getView().setVisible(Boolean.TRUE, new String[]{"panel" + bussinessStepMap.get(bill)})
            );
        }

    }

    /**
     * 点击各环节图片，打开对应的单据
     *
     * @param evt the event information.
     */
    @Override
    public void click(EventObject evt) {
        // The parent handles its own buttons first. Keys not listed below fall through to the
        // default and do nothing here.
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        DynamicObject bidProjectData = BidProjectProcessUtil.getBidProjectData(projectId, FormTypeConstants
                .getFormConstant("project", this.getClass()));
        // The application id is the part of entitytypeid before the first underscore. For example,
        // "x_y" gives "x".
        String appId = bidProjectData.getString("entitytypeid").split("_")[0];

        switch (key) {
            // 技术开标
            case "image4jskb":
                technicalOpenClick(bidProjectData, appId);
                break;
            // 商务开标
            case "image4swkb":
                businessOpenClick(bidProjectData, appId);
                break;
            // 技术评标
            case "image4jspb":
                technicalEvalClick(bidProjectData, appId);
                break;
            // 商务评标
            case "image4swpb":
                businessEvalClick(bidProjectData, appId);
                break;
            default:
                break;
        }

    }

    /**
     * Opening is only reached after the bill-existence and permission checks pass. The call passes
     * 0L and the form key "busibidevaluation".
     */
    protected void businessEvalClick(DynamicObject bidProjectData, String appId) {
        //标的单据是否创建以及权限判断
        boolean validResult = this.validatorBusinessEvalBill(bidProjectData, appId);
        if (!validResult) {
            return;
        }
        this.showBillByEditPermission(0L, appId, bidProjectData, "busibidevaluation");
    }

    /**
     * Follows the same flow as businessEvalClick, but opens with the key "techbidevaluation".
     */
    protected void technicalEvalClick(DynamicObject bidProjectData, String appId) {
        //标的单据是否创建以及权限判断
        boolean validResult = this.validatorTechnicalEvalBill(bidProjectData, appId);
        if (!validResult) {
            return;
        }
        this.showBillByEditPermission(0L, appId, bidProjectData, "techbidevaluation");
    }

    /**
     * Opening is only reached after validatorBusinessOpenBill passes, which also requires
     * technical opening to be finished.
     */
    protected void businessOpenClick(DynamicObject bidProjectData, String appId) {
        //标的单据是否创建以及权限判断
        boolean validResult = this.validatorBusinessOpenBill(bidProjectData, appId);
        if (!validResult) {
            return;
        }
        this.showBillByEditPermission(0L, appId, bidProjectData, "busibidopen");
    }


    /**
     * 校验权限，无权限时提示并返回 true
     */
    public boolean checkHasPermission(DynamicObject bidProjectData, String appId, String entityName) {
        // The project must have an org. Its primary key is cast to Long, and it is passed with the
        // entrustment org unit and the current user to hasAllPermission.
        long orgId = (Long) bidProjectData.getDynamicObject("org").getPkValue();
        DynamicObject entrustmentorgunit = bidProjectData.getDynamicObject("entrustmentorgunit");
        //操作权限控制
        String resultTips = this.hasAllPermission(orgId, appId,
                Collections.singletonList(String.valueOf(RequestContext.get().getCurrUserId())),
                entityName,
                entrustmentorgunit);
        // A non-null result is the message to show, and it means permission is lacking. That is
        // why true here means "block".
        if (resultTips != null) {
            this.getView().showTipNotification(resultTips);
            return true;
        }
        return false;
    }


    /**
     * Opens the technical opening bill under the key "techbidopen" once it exists and the user has
     * permission.
     */
    protected void technicalOpenClick(DynamicObject bidProjectData, String appId) {
        //标的单据是否创建以及权限判断
        boolean validResult = this.validatorTechnicalOpenBill(bidProjectData, appId);
        if (!validResult) {
            return;
        }

        this.showBillByEditPermission(0L, appId, bidProjectData, "techbidopen");
    }


    /**
     * Draft bills in D count as existing here, while XX and X bills are ignored.
     */
    protected boolean validatorTechnicalOpenBill(DynamicObject bidProjectData, String appId) {
        //判断当前环节是否已经创建单据
        boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bidopen",
                this.getClass()),
                new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus",
                        "not in",
                        new String[]{"XX", "X"}), new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue())});
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生技术开标业务，不允许查看。",
                    "BidSubProjectProcessUI_0",
                    "scm-bid-formplugin",
                    new Object[0]));
            return false;
        }
        if (this.checkHasPermission(bidProjectData, appId, "bid_bidopen")) {
            return false;
        }
        return true;
    }

    protected boolean validatorBusinessOpenBill(DynamicObject bidProjectData, String appId) {
        //判断当前环节是否存在技术标，并且是否完成
        //判断当前环节是否已经创建单据
        boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bidopen",
                this.getClass()),
                new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus",
                        "not in",
                        new String[]{"XX", "X"}), new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue())});
        // Without a business-opening bill in a state other than XX or X, the user gets a tip and
        // the click stops.
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生商务开标业务，不允许查看。",
                    "BidSubProjectProcessUI_1",
                    "scm-bid-formplugin",
                    new Object[0]));
            return false;
        }
        //判断技术标是否已经完成
        //查找该环节下的 技术标
        DynamicObjectCollection techOpens = QueryServiceHelper.query(FormTypeConstants.getFormConstant("bidopen",
                        this.getClass()), "billstatus",
                new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus", "not in",
                        new String[]{"XX", "X"}), new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue())});
        //检查是否有未完成的数据
        Optional<DynamicObject> noFinishData = techOpens.stream().filter(data -> !"O".equals(data.getString("billstatus"))).findFirst();
        // Business opening becomes viewable only when every technical-opening bill outside XX and
        // X is in O. If there is no technical bill at all, this check passes.
        if (noFinishData.isPresent()) {
            this.getView().showTipNotification(ResManager.loadKDString("技术标开标尚未完成，不允许查看商务标。",
                    "BidSubProjectProcessUI_4",
                    "scm-bid-formplugin",
                    new Object[0]));
            return false;
        }
        //判断权限
        if (this.checkHasPermission(bidProjectData, appId, "bid_bidopen")) {
            return false;
        }
        return true;
    }

    /**
     * Follows the same existence-then-permission order as technical opening, but for evaluation
     * bills with the technical evaluation type.
     */
    protected boolean validatorTechnicalEvalBill(DynamicObject bidProjectData, String appId) {
        //判断当前环节是否已经创建单据
        boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bidevaluation",
                this.getClass()),
                new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus",
                        "not in",
                        new String[]{"XX", "X"}), new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue())});
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生技术标评标业务，不允许查看。",
                    "BidSubProjectProcessUI_2",
                    "scm-bid-formplugin",
                    new Object[0]));
            return false;
        }
        //操作权限控制
        if (this.checkHasPermission(bidProjectData, appId, "bid_bidevaluation")) {
            return false;
        }
        return true;
    }

    /**
     * Unlike business opening, business evaluation does not require technical evaluation to be
     * finished first.
     */
    protected boolean validatorBusinessEvalBill(DynamicObject bidProjectData, String appId) {
        boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bidevaluation",
                this.getClass()),
                new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus",
                        "not in",
                        new String[]{"XX", "X"}), new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())});
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生商务标评标业务，不允许查看。",
                    "BidSubProjectProcessUI_3",
                    "scm-bid-formplugin",
                    new Object[0]));
            return false;
        }
        if (this.checkHasPermission(bidProjectData, appId, "bid_bidevaluation")) {
            return false;
        }
        return true;
    }


}
