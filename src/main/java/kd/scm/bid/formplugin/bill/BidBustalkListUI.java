/*
 * Validates and routes the toolbar operations and hyperlink clicks on the bid_bustalk negotiation
 * list. beforeDoOperation does most of the work: it loads the first selected row's bill and runs
 * the rebid, stage and bid-document checks. Then, per operation key, it cancels with a message,
 * opens a dialog, form or list, or does the work itself and cancels the platform operation (next
 * round, delete). The page cache carries state between events: agreeDelete links the delete
 * confirmation to the second delete pass, and bidproject_org holds the organization chosen in the
 * filter. Dialog and confirm results come back through closedCallBack and confirmCallBack, and
 * afterDoOperation follows up on a successful submit or unaudit.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidBustalkUtil;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * Apart from the two helper objects, no state is kept in fields; state that must last from one
 * event to the next, such as the delete confirmation, lives in the page cache.
 */
public class BidBustalkListUI extends AbstractListPlugin {
    /**
     * 当前阶段
     */
    private static final String KEY_CURRENTSTEP = "bidproject_currentstep";
    /**
     * Property path to the project id on a negotiation bill. It is the field list when loading a
     * bill by id for the current-stage link, and the filter field when querying other negotiation
     * bills of the same project.
     */
    private static final String BIDPROJECT_ID = "bidproject.id";
    /**
     * Created once per plugin instance and shared by all handlers below to load bills, check bid
     * documents, find unaudited rounds and create the next round.
     */
    private IBidBustalkService bidBustalkService = new BidBustalkServiceImpl();
    private BidBustalkUtil bidBustalkUtil = new BidBustalkUtil();


    /**
     * 关闭单据后事件 重新刷新列表数据
     *
     * @param e 参数
     */
    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        // The base handler runs first, then the list refreshes so changes saved in the closed bill
        // appear in its rows.
        super.billClosedCallBack(e);
        ((IListView) this.getView()).refresh();
    }

    /**
     * 获取appid
     *
     * @return appId
     */
    public String getAppId() {
        // Takes the third dot-separated segment of this class's package. For
        // kd.scm.bid.formplugin.bill the segments are kd, scm, bid, so the result is bid. This
        // value is the app id for the filter's parameter lookup and for the rebid checks, and it
        // changes if the class moves to another package.
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }

    /**
     * Stores in the page cache, under bidproject_org, the organization picked in the list's
     * project-organization filter, but only when that organization's enable system parameter is
     * true. The list filters themselves are not changed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //获取过滤条件
        List<QFilter> qFilters = e.getQFilters();
        //获取页面缓存
        IPageCache pageCache = this.getView().getPageCache();
        //页面缓存变量赋值
        pageCache.put("bidproject_org", "");
        for (QFilter qFilter : qFilters) {
            // Only the first id of a multi-select organization value is used. If several
            // bidproject.org filters exist, the last one whose organization has the parameter on
            // wins.
            if (qFilter.getProperty().equals("bidproject.org")) {
                //获取过滤选中的组织
                List orgIds = (List) qFilter.getValue();
                Object systemParameterValue = SystemParamHelper.getSystemParameterValue(getAppId(), Long.valueOf(orgIds.get(0).toString()), "enable");
                if ((Boolean) systemParameterValue) {
                    pageCache.put("bidproject_org", orgIds.get(0).toString());
                }

            }
        }

    }

    /**
     * Shows or hides the setstoptime and releaseletters items based on the enable parameter of the
     * root organization, not of the organization chosen in the filter.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"setstoptime"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"releaseletters"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"setstoptime"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"releaseletters"});

        }
    }

    /**
     * 当前阶段超链接
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Two columns are handled. The current-stage link is replaced by a read-only modal project
        // process view. The project-name link is only validated, and when every check passes the
        // default open is left to run.
        super.billListHyperLinkClick(args);
        if (StringUtils.equals(KEY_CURRENTSTEP, args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling suppresses the default hyperlink action, so only the modal process view
            // opens.
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            // The bill is loaded with just the project id path. That value is passed to
            // bid_projectprocess as the custom parameter bidProjectId.
            DynamicObject bustalk = bidBustalkService.getBustalkById((Long) id, BIDPROJECT_ID);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bid_projectprocess");
            showParameter.setCustomParam("bidProjectId", bustalk.get(BIDPROJECT_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);

        }
        //编辑
        if (StringUtils.equals("bidproject_name", args.getHyperLinkClickEvent().getFieldName())) {
            // The clicked row comes from the event itself, which can differ from the current
            // selected row that the stage link uses.
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Long primaryKeyValue = (Long) event.getCurrentRow().getPrimaryKeyValue();
            // Reloads the bill to read the project's current step text and its bid-opening flag.
            // The step is matched by substring, so a step text naming several stages passes if any
            // allowed one appears.
            DynamicObject bustalks = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bid_bustalk");
            String currentstep = bustalks.getString("bidproject.currentstep");
            boolean bidopen = bustalks.getBoolean("bidproject.bidopen");
            // Stage rule: with bid opening, the step must contain BidBustalk or BidDecision;
            // without it, BidAnswerQuestion is also accepted. For example, a step of
            // BidAnswerQuestion passes only when bidopen is false. beforeDoOperation applies the
            // same rule.
            if (bidopen) {
                if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidDecision")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkListUI_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else {
                if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidAnswerQuestion") && !currentstep.contains("BidDecision")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkListUI_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // 判断项目下是否有未办理完成的重新回标单
            boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkBackBidFinished(bustalks.getDynamicObject("bidproject").getPkValue());
            if (exsitBackBid) {
                this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行商务谈判。","BidBustalkListUI_17", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Order of checks: the rebid check for judge, then the stage rule for six keys, then the
     * bid-document check for any key. Each failure shows a message, cancels and returns. Only the
     * first selected row is examined. judge and newdelete are then handled here entirely and
     * cancelled, so the platform's own operation never runs for them.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Writes the option variable form=List on every operation, before the selected row is
        // loaded or any check runs.
        operate.getOption().setVariableValue("form", "List");
        String key = operate.getOperateKey();
        // Null when no row is selected. The validated block below is then skipped, unaudit and
        // submit still call their validators with a null bill, and the stop-time and invite keys
        // return early without cancelling.
        DynamicObject bustalk = getBustalk(args);
        if (bustalk != null) {
            if ("judge".equals(key)) {
                // For judge, the rebid check runs before the stage check, using the project
                // primary key from the loaded bill.
                Object bidprojectid = bustalk.getDynamicObject("bidproject").getPkValue();
                boolean exsitBackBid = new ReBackBidUtil(this.getAppId()).checkBackBidFinished(bidprojectid);
                if (exsitBackBid) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行商务谈判。","BidBustalkListUI_17", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            // These six keys require the project to be at a negotiation-related stage. The bill is
            // reloaded with loadSingle so the bidproject.currentstep and bidproject.bidopen paths
            // can be read.
            if ("newdelete".equals(key) || "judge".equals(key) || "submit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "unaudit".equals(key)) {
                Object id = bustalk.getPkValue();
                DynamicObject bustalks = BusinessDataServiceHelper.loadSingle(id, "bid_bustalk");
                String currentstep = bustalks.getString("bidproject.currentstep");
                boolean bidopen = bustalks.getBoolean("bidproject.bidopen");
                if (bidopen) {
                    if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidDecision")) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkListUI_0", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidAnswerQuestion") && !currentstep.contains("BidDecision")) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkListUI_0", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            // Not limited by key: for any operation with a selected row, an unapproved bid
            // document on the project cancels it. That includes setstoptime, releaseletters and
            // lookletters.
            if (!this.bidBustalkService.checkBidDocFinished(bustalk.getDynamicObject("bidproject").getLong("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的记录存在未审批的标书编制，不允许操作。", "BidBustalkListUI_1", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                if (StringUtils.equals(key, "judge")) {
                    // Permission is checked against the first selected main organization, or -1
                    // when the list reports none. The delete and invite branches below use the
                    // same pattern.
                    long orgId = -1L;
                    List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
                    if (mainOrgIds != null && mainOrgIds.size() != 0) {
                        orgId = mainOrgIds.get(0);
                    }
                    String appId = this.getView().getFormShowParameter().getServiceAppId();
                    boolean hasPermission = PermissionUtils.checkPermission("QXX0294", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
                    if (!hasPermission) {
                        this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[商务谈判]的操作[谈判]的功能权限，可能是没有赋予当前组织的操作[谈判]权限，请联系管理员", "BidBustalkListUI_2", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    } else {
                        DynamicObject org = bustalk.getDynamicObject("org");
                        String billstatus = bustalk.getString("billstatus");
                        Long bidprojectId = bustalk.getDynamicObject("bidproject").getLong("id");
                        // From here judge is always cancelled; depending on billstatus the plugin
                        // invokes modify or view, or builds the next round itself.
                        args.setCancel(true);
                        // SAVE, DISBEGIN and SUBMIT fall to the final else and open the bill for
                        // editing. AUDITING opens it read-only. AUDITED may create the next round.
                        // COMPLETE and INVALID only show a tip, and any other status does nothing.
                        if (!billstatus.equals(BillStatusEnum.SAVE.getVal()) && !billstatus.equals(BillStatusEnum.DISBEGIN.getVal()) && !billstatus.equals(BillStatusEnum.SUBMIT.getVal())) {
                            if (billstatus.equals(BillStatusEnum.AUDITING.getVal())) {
                                this.getView().invokeOperation("view");
                            } else if (billstatus.equals(BillStatusEnum.AUDITED.getVal())) {
                                // Any unaudited negotiation bill on the same project blocks
                                // creating another round.
                                boolean isExist = bidBustalkService.findBustalkByUnaudit(bidprojectId);
                                if (isExist) {
                                    this.getView().showTipNotification(ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单。", "BidBustalkListUI_3", "scm-bid-formplugin", new Object[0]));
                                } else {
                                    boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
                                    // With online collaboration on, an offer stop time still in
                                    // the future means the round is open, so the bill is only
                                    // viewed. Example: stop at 10:00 and now 09:30 gives 1,800,000
                                    // ms, which is positive. At or after 10:00 the difference is
                                    // not positive and next-round creation is considered.
                                    if (openonlinesynergy) {
                                        Date offerstoptime = bustalk.getDate("offerstoptime");
                                        if (offerstoptime != null && offerstoptime.getTime() - new Date().getTime() > 0) {
                                            this.getView().invokeOperation("view");
                                        } else {
                                            // Finds the newest other bill of this project that has
                                            // status C and online collaboration on. If its offer
                                            // stop time is still ahead, another round is refused.
                                            // The selected bill is excluded by id, and a null stop
                                            // time does not block.
                                            QFilter qFilter1 = new QFilter(BIDPROJECT_ID, "=", bidprojectId);
                                            qFilter1.and(new QFilter("billstatus", "=", "C"));
                                            qFilter1.and(new QFilter("openonlinesynergy", "=", Boolean.TRUE));
                                            qFilter1.and(new QFilter("id", "!=", bustalk.getPkValue()));
                                            // At most one row comes back, ordered by createtime
                                            // descending, so only the latest matching round is
                                            // inspected.
                                            DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime,offerstoptime", new QFilter[]{qFilter1}, "createtime desc", 1);
                                            if (dyc.size() > 0 && (dyc.get(0)).getDate("offerstoptime") != null && (dyc.get(0)).getDate("offerstoptime").getTime() - new Date().getTime() > 0) {
                                                args.setCancel(true);
                                                this.getView().showTipNotification(ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单！", "BidBustalkEditUI_z1", "scm-bid-formplugin", new Object[0]));
                                                return;
                                            }

                                            // createNextJudge reports whether a round was
                                            // produced. On success, the newest bill of the project
                                            // by createtime gets openonlinesynergy copied from the
                                            // enable parameter of the selected bill's organization
                                            // and is saved. The billlistap list control is then
                                            // refreshed.
                                            boolean isSuccess = bidBustalkService.createNextJudge(bidprojectId);
                                            if (isSuccess) {
                                                QFilter qFilter12 = new QFilter(BIDPROJECT_ID, "=", bidprojectId);
                                                // load with a limit of one and createtime descending
                                                // takes the newest bill of the project regardless of
                                                // its status.
                                                DynamicObject[] dyc2 = BusinessDataServiceHelper.load("bid_bustalk", "id,createtime,offerstoptime,openonlinesynergy", new QFilter[]{qFilter12}, "createtime desc", 1);
                                                if (dyc2.length > 0) {
                                                    Object systemParameterValue = SystemParamHelper.getSystemParameterValue(appId, Long.valueOf(org.getPkValue().toString()), "enable");
                                                    DynamicObject dynamicObject = dyc2[0];
                                                    dynamicObject.set("openonlinesynergy", (Boolean) systemParameterValue);
                                                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                                }
                                                this.getView().showSuccessNotification(ResManager.loadKDString("成功生成下一轮谈判。", "BidBustalkListUI_4", "scm-bid-formplugin", new Object[0]));
                                                BillList x = (BillList) this.getView().getControl("billlistap");
                                                x.refresh();
                                            } else {
                                                this.getView().showTipNotification(ResManager.loadKDString("查询不到最新一轮商务谈判的数据，请联系管理员处理。", "BidBustalkListUI_5", "scm-bid-formplugin", new Object[0]));
                                            }
                                        }
                                    } else {
                                        // Without online collaboration there is no view shortcut.
                                        // The same check on the latest other audited,
                                        // collaborating round follows, then the same next-round
                                        // creation.
                                        QFilter qFilter1 = new QFilter(BIDPROJECT_ID, "=", bidprojectId);
                                        qFilter1.and(new QFilter("billstatus", "=", "C"));
                                        qFilter1.and(new QFilter("openonlinesynergy", "=", Boolean.TRUE));
                                        qFilter1.and(new QFilter("id", "!=", bustalk.getPkValue()));
                                        DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime,offerstoptime", new QFilter[]{qFilter1}, "createtime desc", 1);
                                        if (dyc.size() > 0 && (dyc.get(0)).getDate("offerstoptime") != null && (dyc.get(0)).getDate("offerstoptime").getTime() - new Date().getTime() > 0) {
                                            args.setCancel(true);
                                            this.getView().showTipNotification(ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单！", "BidBustalkEditUI_z1", "scm-bid-formplugin", new Object[0]));
                                            return;
                                        }

                                        boolean isSuccess = bidBustalkService.createNextJudge(bidprojectId);
                                        if (isSuccess) {
                                            QFilter qFilter12 = new QFilter(BIDPROJECT_ID, "=", bidprojectId);
                                            DynamicObject[] dyc2 = BusinessDataServiceHelper.load("bid_bustalk", "id,createtime,offerstoptime,openonlinesynergy", new QFilter[]{qFilter12}, "createtime desc", 1);
                                            if (dyc2.length > 0) {
                                                Object systemParameterValue = SystemParamHelper.getSystemParameterValue(appId, Long.valueOf(org.getPkValue().toString()), "enable");
                                                DynamicObject dynamicObject = dyc2[0];
                                                dynamicObject.set("openonlinesynergy", (Boolean) systemParameterValue);
                                                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                            }
                                            this.getView().showSuccessNotification(ResManager.loadKDString("成功生成下一轮谈判。", "BidBustalkListUI_4", "scm-bid-formplugin", new Object[0]));
                                            BillList x = (BillList) this.getView().getControl("billlistap");
                                            x.refresh();
                                        } else {
                                            this.getView().showTipNotification(ResManager.loadKDString("查询不到最新一轮商务谈判的数据，请联系管理员处理。", "BidBustalkListUI_5", "scm-bid-formplugin", new Object[0]));
                                        }
                                    }
                                }
                            } else if (billstatus.equals(BillStatusEnum.COMPLETE.getVal())) {
                                this.getView().showTipNotification(ResManager.loadKDString("您选择的记录谈判状态为已完成，不允许再次谈判。", "BidBustalkListUI_6", "scm-bid-formplugin", new Object[0]));
                            } else if (billstatus.equals(BillStatusEnum.INVALID.getVal())) {
                                this.getView().showTipNotification(ResManager.loadKDString("谈判单已作废，不允许再次谈判。", "BidBustalkListUI_7", "scm-bid-formplugin", new Object[0]));
                            }

                        } else {
                            // Editable statuses open the selected bill in modify mode instead of
                            // running judge.
                            this.getView().invokeOperation("modify");
                        }
                    }
                }
                if (StringUtils.equals(key, "newdelete")) {
                    // Two-pass delete. The first pass finds no agreeDelete value, cancels and
                    // shows a Yes/No confirm. On Yes, confirmCallBack stores the flag and invokes
                    // newdelete again, and that second pass reaches the code below. The stage and
                    // bid-document checks run on both passes.
                    String agreeDelete = this.getPageCache().get("agreeDelete");
                    if (null == agreeDelete) {
                        args.setCancel(true);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("newdelete", this);
                        this.getView().showConfirm(ResManager.loadKDString("请确定是否删除?","BidBustalkListUI_8", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        return;
                    }

                    // Clears the flag at once, so the next delete asks for confirmation again even
                    // if a later check cancels this one.
                    this.getPageCache().put("agreeDelete", null);
                    long orgId = -1L;
                    List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
                    if (mainOrgIds != null && mainOrgIds.size() != 0) {
                        orgId = mainOrgIds.get(0);
                    }
                    String appId = this.getView().getFormShowParameter().getServiceAppId();
                    boolean hasPermission = PermissionUtils.checkPermission("QXX0004", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
                    if (!hasPermission) {
                        this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[商务谈判]的操作[删除]的功能权限，可能是没有赋予当前组织的操作[删除]权限，请联系管理员", "BidBustalkListUI_9", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    String billstatus = bustalk.getString("billstatus");
                    // Only SAVE and DISBEGIN bills may be deleted; any other status is refused
                    // with a tip.
                    if (!billstatus.equals(BillStatusEnum.SAVE.getVal()) && !billstatus.equals(BillStatusEnum.DISBEGIN.getVal())) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的记录为非“未开始”、“暂存”状态，不允许删除。", "BidBustalkListUI_10", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else {
                        // judge_num 0 marks the first round. That bill is kept and reset rather
                        // than removed: supplierentry and supplierdetail are cleared on every bid
                        // section, billstatus becomes D, and audit date and auditor are emptied.
                        // Bills of later rounds are deleted outright.
                        int judgeNum = bustalk.getInt("judge_num");
                        // The bid_bustalk metadata is fetched once and used for either the save or
                        // the delete.
                        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bustalk");
                        if (judgeNum == 0) {
                            DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
                            for (DynamicObject bidsection : bidsections) {
                                bidsection.set("supplierentry", null);
                                bidsection.set("supplierdetail", null);
                            }
                            bustalk.set("billstatus", "D");
                            bustalk.set("auditdate", null);
                            bustalk.set("auditor", null);
                            BusinessDataServiceHelper.save(type, new Object[]{bustalk});
                            // Cancelled after saving so the platform's newdelete does not also act
                            // on this bill.
                            args.setCancel(true);
                            BillList x = (BillList) this.getView().getControl("billlistap");
                            x.refresh();
                            LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("删除", "BidBustalkListUI_11", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("删除首次谈判成功", "BidBustalkListUI_12", "scm-bid-formplugin", new Object[0]));
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BidBustalkListUI_13", "scm-bid-formplugin", new Object[0]));
                        } else {
                            BusinessDataServiceHelper.delete(type, new Object[]{bustalk.getPkValue()});
                            args.setCancel(true);
                            BillList x = (BillList) this.getView().getControl("billlistap");
                            x.refresh();
                            // The log shows a one-based round number: judge_num 2 is logged as
                            // round 3.
                            LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("删除", "BidBustalkListUI_11", "scm-bid-formplugin", new Object[0]), String.format(ResManager.loadKDString("删除第%s轮谈判成功", "BidBustalkListUI_14", "scm-bid-formplugin", new Object[0]), judgeNum + 1));
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BidBustalkListUI_13", "scm-bid-formplugin", new Object[0]));
                        }
                    }
                }
                if (StringUtils.equals(key, "audit")) {
                    String billstatus = bustalk.getString("billstatus");
                    // Audit is allowed only from SUBMIT status. Otherwise it is cancelled with a
                    // tip; when the status matches, the operation is explicitly allowed to
                    // continue.
                    if (!billstatus.equals(BillStatusEnum.SUBMIT.getVal())) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的记录为非“已提交”状态，不允许审核。", "BidBustalkListUI_16", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else {
                        args.setCancel(false);
                    }
                }
            }
        }

        // These validators sit outside the selected-row block, so they get args and a bill that
        // may be null.
        if (StringUtils.equals(key, "unaudit")) {
            bidBustalkUtil.validatorUnaudit(this.getView(), args, bustalk);
        }

        if (StringUtils.equals(key, "submit")) {
            bidBustalkUtil.validatorSubmit(this.getView(), args, bustalk);
        }

        // Stop-time adjustment returns without cancelling when nothing is selected. It requires
        // permission, online collaboration, status C and no later activity on the project, then
        // opens a modal dialog. The dialog's result comes back through closedCallBack under the
        // setstoptime action id.
        if (StringUtils.equals(operate.getOperateKey(), "setstoptime")) {
            if (bustalk == null) {
                return;
            }

            long orgId = -1L;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            boolean hasPermission = PermissionUtils.checkPermission("SWTP001", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[商务谈判]的操作[调整截止时间]的功能权限，可能是没有赋予当前组织的操作[调整截止时间]权限，请联系管理员", "BidBustalkListUI_z1", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");

            if (!openonlinesynergy) {
                this.getView().showErrorNotification(ResManager.loadKDString("未启用线上协同，不允许调整截止时间!", "BidBustalkListUI_z2", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // C is the status the message describes as audited; any other status is refused.
            if (!"C".equals(bustalk.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持对已审核的数据调整截止时间!", "BidBustalkListUI_z3", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }


            Long bidprojectId = bustalk.getDynamicObject("bidproject").getLong("id");
            // Any unaudited bill on the project counts as later business and blocks the change.
            boolean isExist = bidBustalkService.findBustalkByUnaudit(bidprojectId);
            if (isExist) {
                this.getView().showTipNotification(ResManager.loadKDString("当前所选数据已发生后续业务，不允许调整截止时间!", "BidBustalkListUI_z4", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            } else {

                // Also refuses when the selected bill is not the newest audited bill of the
                // project by createtime; ids are compared as strings. If no audited bill is found,
                // the dialog is allowed.
                QFilter qFilter1 = new QFilter(BIDPROJECT_ID, "=", bidprojectId);
                qFilter1.and(new QFilter("billstatus", "=", "C"));
                DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime",
                        new QFilter[]{qFilter1}, "createtime desc", 1);
                if (dyc.size() > 0 && !(bustalk.getPkValue().toString()).equals(dyc.get(0).getString("id"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前所选数据已发生后续业务，不允许调整截止时间!", "BidBustalkListUI_z5", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    // The form id prefix is the bill's entitytypeid up to its first underscore
                    // (abc_bustalk gives abc), or bid when the value is blank. The invite branches
                    // below derive it the same way.
                    String entitytypeid = bustalk.getString("entitytypeid");
                    if (StringUtils.isBlank(entitytypeid)) {
                        entitytypeid = "bid";
                    } else
                        entitytypeid = entitytypeid.split("_")[0];
                    FormShowParameter para = new FormShowParameter();
                    para.getOpenStyle().setShowType(ShowType.Modal);
                    para.setFormId(entitytypeid + "_setstoptime");
                    para.setCaption(ResManager.loadKDString("调整截止时间", "BidBustalkListUI_z6", "scm-bid-formplugin", new Object[0]));
                    // The old stop time is passed as epoch milliseconds, or an empty string when
                    // it is unset. args is not cancelled after the dialog is shown.
                    para.setCustomParam("oldstoptime", bustalk.getDate("offerstoptime") == null ? "" : bustalk.getDate("offerstoptime").getTime());
                    para.setCustomParam("bustalkid", bustalk.getPkValue());
                    CloseCallBack callBack = new CloseCallBack(this, "setstoptime");
                    para.setCloseCallBack(callBack);
                    this.getView().showForm(para);
                }

            }
        }

        // Publishing an invite letter requires permission, status C, online collaboration, a
        // future offer stop time, the selected bill being the project's newest audited bill, and
        // no existing invite record for this bill.
        if (StringUtils.equals(operate.getOperateKey(), "releaseletters")) {
            if (bustalk == null) {
                return;
            }

            long orgId = -1L;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            boolean hasPermission = PermissionUtils.checkPermission("SWTP002", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[商务谈判]的操作[发布邀约函]的功能权限，可能是没有赋予当前组织的操作[发布邀约函]权限，请联系管理员", "BidBustalkListUI_z7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!"C".equals(bustalk.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持对已审核的商务谈判单据发布邀约函!", "BidBustalkListUI_z10", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billstatus = bustalk.getString("billstatus");
            if (!StringUtils.equals("C", billstatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("非已审核不允许发布邀请函！", "BidBustalkListUI_z20", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
            if (!openonlinesynergy) {
                this.getView().showErrorNotification(ResManager.loadKDString("未启用线上协同，不允许发布邀约函!", "BidBustalkListUI_z8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            Date offerstoptime = bustalk.getDate("offerstoptime");
            // A null stop time, or one at or before now, is refused; one millisecond in the future
            // passes.
            if (offerstoptime == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("报价截止时间为空，不允许此操作！", "BidBustalkListUI_z20", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else if (offerstoptime.getTime() - new Date().getTime() <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前所选数据已到达报价截止时间，不允许发布邀约函!", "BidBustalkListUI_z9", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            Long bidprojectId = bustalk.getDynamicObject("bidproject").getLong("id");
            QFilter qFilter1 = new QFilter(BIDPROJECT_ID, "=", bidprojectId);
            qFilter1.and(new QFilter("billstatus", "=", "C"));
            // Same newest-audited-bill comparison as for the stop-time change, but run after the
            // stop-time checks.
            DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime", new QFilter[]{qFilter1}, "createtime desc", 1);
            if (dyc.size() > 0 && !(bustalk.getPkValue().toString()).equals(dyc.get(0).getString("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前所选数据已发生后续业务，不允许发布邀约函!", "BidBustalkListUI_z11", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                String entitytypeid = bustalk.getString("entitytypeid");
                if (StringUtils.isBlank(entitytypeid)) {
                    entitytypeid = "bid";
                } else
                    entitytypeid = entitytypeid.split("_")[0];
                // Looks in <prefix>_negotiate_invite for a record whose bustalkid equals the
                // selected bill. An existing one refuses a new invite and points the user to view
                // it.
                boolean bustalkid = QueryServiceHelper.exists(entitytypeid + "_negotiate_invite", new QFilter[]{new QFilter("bustalkid", "=", bustalk.getPkValue())});
                if (bustalkid) {
                    this.getView().showErrorNotification(ResManager.loadKDString("已经添加了商务谈判邀约函，请查看邀约函!", "BidBustalkListUI_z12", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    // The new invite bill opens in a main-window tab and receives the bill id and
                    // the full, unsplit entitytypeid.
                    BillShowParameter para = new BillShowParameter();
                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    para.setFormId(entitytypeid + "_negotiate_invite");
                    para.setCaption(ResManager.loadKDString("商务谈判邀约函", "BidBustalkListUI_z13", "scm-bid-formplugin", new Object[0]));
                    para.setCustomParam("bustalkid", bustalk.getPkValue());
                    para.setCustomParam("entitytypeid", bustalk.getString("entitytypeid"));
                    this.getView().showForm(para);
                }
            }
        }

        // Viewing invites needs permission and online collaboration but not status C. At least one
        // invite record for this bill must exist, and then the invite list opens in a tab with
        // bustalkid as a custom parameter.
        if (StringUtils.equals(operate.getOperateKey(), "lookletters")) {
            if (bustalk == null) {
                return;
            }
            long orgId = -1L;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            boolean hasPermission = PermissionUtils.checkPermission("SWTP003", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[商务谈判]的操作[查看邀约函]的功能权限，可能是没有赋予当前组织的操作[查看邀约函]权限，请联系管理员", "BidBustalkListUI_z14", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
            if (!openonlinesynergy) {
                this.getView().showErrorNotification(ResManager.loadKDString("未启用线上协同，不允许查看邀约函!", "BidBustalkListUI_z15", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String entitytypeid = bustalk.getString("entitytypeid");
            if (StringUtils.isBlank(entitytypeid)) {
                entitytypeid = "bid";
            } else
                entitytypeid = entitytypeid.split("_")[0];
            boolean bustalkid = QueryServiceHelper.exists(entitytypeid + "_negotiate_invite", new QFilter[]{new QFilter("bustalkid", "=", bustalk.getPkValue())});
            if (!bustalkid) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有关联的商务谈判邀约函，请发布邀约函!", "BidBustalkListUI_z16", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                ListShowParameter para = new ListShowParameter();
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                para.setBillFormId(entitytypeid + "_negotiate_invite");
                para.setCaption(ResManager.loadKDString("商务谈判邀约函列表", "BidBustalkListUI_z17", "scm-bid-formplugin", new Object[0]));
                para.setCustomParam("bustalkid", bustalk.getPkValue());
                this.getView().showForm(para);
            }
        }
    }

    /**
     * Returns the bill of the first selected row, loaded through the service by its Long primary
     * key, or null when nothing is selected. With several rows selected, only the first is checked
     * by beforeDoOperation.
     */
    private DynamicObject getBustalk(BeforeDoOperationEventArgs args) {
        if (null != args.getListSelectedData() && args.getListSelectedData().size() > 0) {
            Long id = (Long) args.getListSelectedData().get(0).getPrimaryKeyValue();
            DynamicObject bustalk = this.bidBustalkService.getBustalkById(id);
            return bustalk;
        } else {
            return null;
        }
    }

    /**
     * Runs only when the operation reported success. After unaudit,
     * bidBustalkUtil.unauditPriceToDecision gets the list's model, view and app id. After submit,
     * setBustalkAuditor is called with nulls for the first selected row's id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(key, "unaudit")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            bidBustalkUtil.unauditPriceToDecision(this.getModel(), this.getView(), appId);
        }

        if (StringUtils.equals(key, "submit")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            long id = (Long) rows.get(0).getPrimaryKeyValue();
            bidBustalkUtil.setBustalkAuditor(id, null, null);
        }
    }

    /**
     * Handles the newdelete confirm raised in beforeDoOperation. Yes stores yes under agreeDelete
     * and invokes newdelete again, which then skips the confirm. Any other answer clears the flag,
     * so nothing is deleted.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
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

    /**
     * Reads the setstoptime dialog's return map. isok picks between a success message, which shows
     * newstoptime formatted with Date.toLocaleString, and a tip that the adjustment was cancelled
     * or failed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("setstoptime".equals(actionId)) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            Boolean isok = (Boolean) map.get("isok");
            Date newstoptime = (Date) map.get("newstoptime");
            if (isok) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("报价截止时间成功调整为:[%s]", "BidBustalkListUI_z18", "scm-bid-formplugin", new Object[0]), newstoptime.toLocaleString()));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("调整报价截止时间取消或失败!", "BidBustalkListUI_z19", "scm-bid-formplugin", new Object[0]));
            }
        }
    }


}
