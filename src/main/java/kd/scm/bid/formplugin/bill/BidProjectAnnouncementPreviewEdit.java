/*
 * Renders a read-only preview of a bid announcement or award notice and handles the "apply"
 * (sign-up) button on it. beforeBindData takes its data from the form's custom parameters, or from
 * a show parameter rebuilt from a "noticeId". From these it fills the title, comment, release
 * time, purchase type and HTML body, and looks up the bidding organization and a deadline.
 * dealTimeCount turns the deadline into two countdown controls, one per language group, and
 * visiableNot hides the countdown area for award notices. beforeDoOperation then either opens a
 * modal registration form, whose closing closedCallBack reports, or sends the user back to log in.
 */
package kd.scm.bid.formplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.util.CacheMCData;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

public class BidProjectAnnouncementPreviewEdit extends AbstractFormPlugin
        implements CountDownListener {

    /**
     * Used only by setRichTextEditorapStr to fetch the attachments that are merged into the
     * announcement body.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Two countdown controls show the same deadline. dealTimeCount shows the first for Chinese
        // locales and the second for all other languages.
        CountDown cd = (CountDown) this.getControl("countdownap");
        cd.addCountDownListener(this);
        CountDown uscd = (CountDown) this.getControl("countdownapus");
        uscd.addCountDownListener(this);


    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = getView().getFormShowParameter().getShowParameter().getCustomParams();
        Object noticeId = customParams.get("noticeId");
        // When a notice id is passed, the helper builds a show parameter for that notice, and
        // every later read uses it instead of the form's own parameters.
        if (null != noticeId) {
            TemplateManageHelper detailInformationHelper = new TemplateManageHelper();
            Long annoId = Long.valueOf(noticeId.toString());
            parameter = detailInformationHelper.getAnnoShowParameter("bid", detailInformationHelper.getAnnoWindtitle(), annoId);
        }
        String br = (String) parameter.getCustomParam("browsertabname");
        if (br != null && StringUtils.isNotBlank(br)) {
            getView().executeClientCommand("setCaption", new Object[]{br});
        }
        //默认隐藏登录和注册按钮
        getView().setVisible(false, "btnapply");
        //判断是否显示登录注册按钮
        String isShowApply = (String) parameter.getCustomParam("isshowapply");
        // The apply button stays hidden unless "isshowapply" holds non-blank text.
        if (isShowApply != null && StringUtils.isNotBlank(isShowApply)) {
            getView().setVisible(true, "btnapply");
        }

        // The label and countdowns start visible; the decision and no-project cases below hide
        // them again.
        visiableNot(true);

        // Two independent paths follow: flat parameters keyed by "annotitle" and a map under
        // "annomap". If both are present, both run, and the later setViewInfo call wins.
        if (parameter.getCustomParam("annotitle") != null) {
            String annocoment = (String) parameter.getCustomParam("annocomment");
            String annocomentStr = annocoment;
            Object readtimes = parameter.getCustomParam("readtimes");
            Object pk = parameter.getCustomParam("pk");
            Object projectId = parameter.getCustomParam("projectId");

            // A read count marks the announcement path, which uses the announcement's
            // "signendtime". Without one, the project's "enrolldeadline" drives the countdown
            // instead.
            if (readtimes != null) {
                getModel().setValue("readtimes", String.format(ResManager.loadKDString("浏览次数: %s", "BidProjectAnnouncementPreviewEdit_6", "scm-bid-formplugin", new Object[0]), readtimes));

                if (pk != null) {
                    DynamicObject announcement = BusinessDataServiceHelper.loadSingle(pk.toString(), "bid_announcement");
                    if (announcement != null) {
                        DynamicObject annOrg = (DynamicObject) announcement.get("org");
                        if (annOrg != null) {
                            getModel().setValue("org", new LocaleString(String.format(ResManager.loadKDString("招标单位: %1$s", "BidProjectAnnouncementPreviewEdit_7", "scm-bid-formplugin", new Object[0]), annOrg.get("name"))));
                        } else {
                            // An announcement without an org hides the read-count field rather
                            // than showing an empty organization line.
                            getView().setVisible(false, "readtimes");
                        }
                        String signendtime = announcement.getString("signendtime");
                        dealTimeCount(signendtime);
                        String annotype = announcement.getString("annotype");
                        // This runs after dealTimeCount, so for a "decision" announcement it
                        // overrides the countdown visibility that dealTimeCount just set.
                        if ("decision".equals(annotype)) {
                            visiableNot(false);
                        }

                    } else {
                        getView().setVisible(false, "readtimes");
                    }
                }
            } else {
                if (projectId != null) {
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId.toString(), "bid_project");
                    getModel().setValue("org", new LocaleString(String.format(ResManager.loadKDString("招标单位: %1$s", "BidProjectAnnouncementPreviewEdit_7", "scm-bid-formplugin", new Object[0]), bidProject.getDynamicObject("org").get("name"))));
                    String enrolldeadline = bidProject.getString("enrolldeadline");
                    dealTimeCount(enrolldeadline);
                } else {
                    // With neither a read count nor a project id there is no deadline to count to,
                    // so the countdown area is hidden.
                    visiableNot(false);
                }
                // No read count was supplied on this path, so the field is hidden.
                getView().setVisible(false, "readtimes");
            }
            setViewInfo(parameter.getCustomParam("annotitle"), annocomentStr, parameter.getCustomParam("releasetime"),
                    parameter.getCustomParam("info"), parameter.getCustomParam("purtype"));
        }
        //招标附件
        if (parameter.getCustomParam("annomap") != null) {
            // The map supplies "annotype", "content", "pkvalue", "annotitle" and "publishdate".
            Map<String, Object> map = new HashMap<>();
            map = (Map<String, Object>) parameter.getCustomParam("annomap");
            Object attachformid = parameter.getCustomParam("attachformid");
            parameter.getCustomParam("appid");
            Object projectId = parameter.getCustomParam("projectId");
            String annotype = (String) map.get("annotype");

            // Only "bidproject" and "decision" map types fill the view; any other type leaves the
            // fields untouched.
            if (annotype.equals("bidproject")) {
                if (projectId != null) {
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId.toString(), "bid_project");
                    getModel().setValue("org", new LocaleString(String.format(ResManager.loadKDString("招标单位: %1$s", "BidProjectAnnouncementPreviewEdit_17", "scm-bid-formplugin", new Object[0]), bidProject.getDynamicObject("org").get("name"))));
                    String enrolldeadline = bidProject.getString("enrolldeadline");
                    dealTimeCount(enrolldeadline);
                }
                getView().setVisible(false, "readtimes");
                // The body is the map's content merged with the attachments of the bill identified
                // by "pkvalue" under "attachformid".
                String content = setRichTextEditorapStr((String) map.get("content"), map.get("pkvalue"), attachformid);
                // On this path the fixed heading goes into the title field and the map's
                // announcement title goes into the comment field.
                setViewInfo(ResManager.loadKDString("招标公告详情", "BidProjectAnnouncementPreviewEdit_2", "scm-bid-formplugin", new Object[0]),
                        map.get("annotitle"), map.get("publishdate"), content, parameter.getCustomParam("purtype"));
            } else if (annotype.equals("decision")) {
                String content = setRichTextEditorapStr((String) map.get("content"), map.get("pkvalue"), attachformid);
                setViewInfo(ResManager.loadKDString("中标公告详情", "BidProjectAnnouncementPreviewEdit_3", "scm-bid-formplugin", new Object[0]),
                        map.get("annotitle"), map.get("publishdate"), content, parameter.getCustomParam("purtype"));
                // Award notices carry no deadline, so the countdown area is hidden after the view
                // is filled.
                visiableNot(false);
            }
        }

    }

    /**
     * Toggles the label and both countdowns together. Which countdown actually shows is narrowed
     * afterwards by dealTimeCount.
     */
    public void visiableNot(boolean flag) {
        getView().setVisible(flag, "labelap");
        getView().setVisible(flag, "countdownap");
        getView().setVisible(flag, "countdownapus");
    }

    public void dealTimeCount(String endtime) {
        // A blank deadline hides both countdowns but leaves the label as it was.
        if (StringUtils.isBlank(endtime)) {
            getView().setVisible(false, "countdownap");
            getView().setVisible(false, "countdownapus");
        } else {
            String tempDate = "";
            if (tempDate.indexOf('.') != -1) {
                tempDate = endtime.substring(0, endtime.indexOf('.')).replace('-', '/');
            } else {
                tempDate = endtime.replace('-', '/');
            }
            // Dashes were turned into slashes above, so a deadline stored as yyyy-MM-dd HH:mm:ss
            // parses with this pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                Date date = sdf.parse(tempDate);
                Date nowDate = new Date();
                Long now = nowDate.getTime();
                Long target = date.getTime();
                // The remaining time is in whole seconds; a deadline 3,600,500 ms ahead gives
                // 3600. A past deadline gives zero or a negative value, and both countdowns are
                // then set to 0.
                Long timeDiff = (target - now) / 1000;
                CountDown cd = (CountDown) getControl("countdownap");
                CountDown uscd = (CountDown) getControl("countdownapus");
                if (timeDiff > 0) {
                    uscd.setDuration(Integer.parseInt(timeDiff + ""));
                } else {
                    uscd.setDuration(0);
                }
                // Both controls are started whichever one is visible, so switching visibility
                // needs no restart.
                uscd.start();
                if (timeDiff > 0) {
                    cd.setDuration(Integer.parseInt(timeDiff + ""));
                } else {
                    cd.setDuration(0);
                }
                cd.start();

            } catch (ParseException e1) {
                // On a parse failure neither countdown is started, but the language-based
                // visibility below is still applied.
                e1.printStackTrace();
            }

            Lang lang = RequestContext.get().getLang();
            // zh_CN and zh_TW show "countdownap"; every other language shows "countdownapus".
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                getView().setVisible(true, "countdownap");
                getView().setVisible(false, "countdownapus");
            } else {
                getView().setVisible(false, "countdownap");
                getView().setVisible(true, "countdownapus");
            }

        }

    }

    private void setViewInfo(Object annotitle, Object annocomment, Object releasetime, Object info, Object purType) {
        getModel().setValue("annotitle", annotitle);
        getModel().setValue("annocomment", annocomment);
        // Release time and purchase type are wrapped in localized "label: value" text before being
        // stored.
        getModel().setValue("releasetime", String.format(ResManager.loadKDString("发布时间: %s", "BidProjectAnnouncementPreviewEdit_8", "scm-bid-formplugin", new Object[0]), releasetime));
        getModel().setValue("purtype", String.format(ResManager.loadKDString("采购类型: %1$s", "BidProjectAnnouncementPreviewEdit_9", "scm-bid-formplugin", new Object[0]), purType));
        Html h = getView().getControl("info");
        // The body is HTML, so it is set on the Html control rather than stored in the model.
        h.setConent((String) info);
    }

    private String setRichTextEditorapStr(String richStr, Object pkValue, Object attachformid) {
        List<Map<String, Object>> attachs = annocumentService.getBillAttach(attachformid, pkValue);
        // The attachment list from the service and the original rich text are handed to the
        // helper, and its returned string replaces the body.
        richStr = TemplateManageHelper.getRichContent(attachs, richStr, null);
        return richStr;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the "apply" operation is handled; other operations pass through unchanged.
        if (StringUtils.equals(operateKey, "apply")) {
            String userId = RequestContext.get().getUserId();
            String globalSessionId = RequestContext.get().getGlobalSessionId();
            // A "registeredid" stored in the session cache under the global session id marks a
            // user who is not yet a formal supplier.
            String registeredId = CacheMCData.getAttribute(globalSessionId, "registeredid");
            //判断用户是否启用且有合作用户
            QFilter enableQFilter = new QFilter("enable", "!=", "0");    //状态启用
            QFilter qFilter = new QFilter("user.id", "=", Long.parseLong(userId));
            // An apply is allowed only for a business-partner user whose "enable" is not "0".
            boolean existsPartnerUser = QueryServiceHelper.exists("bos_bizpartneruser", new QFilter[]{qFilter, enableQFilter});
            // The registered-id check takes precedence, so such a user gets the tip even when a
            // partner record exists.
            if (StringUtils.isNotEmpty(registeredId)) {
                getView().showTipNotification(ResManager.loadKDString("只有正式供应商才可以报名招标公告", "BidProjectAnnouncementPreviewEdit_6", "scm-bid-formplugin", new Object[0]));
                return;
            } else {
                if (existsPartnerUser) {
                    FormShowParameter parameter = getView().getFormShowParameter();
                    Object announcementId = parameter.getCustomParam("pk");
                    // The "pk" custom parameter must hold the announcement id as a numeric string.
                    DynamicObject announcement = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(announcementId.toString())), "bid_announcement");
                    FormShowParameter showParameter = new FormShowParameter();

                    String appid = (String)parameter.getCustomParam("appId");

                    // An "appId" of "bid" opens "ten_registration"; any other value, including
                    // null, opens "resp_registration".
                    appid = "bid".equals(appid)?"ten":"resp";

                    showParameter.setFormId(appid+"_registration");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCustomParam("bidproject", announcement.get("bidproject"));
                    showParameter.setCustomParam("announcement", announcement.getPkValue());
                    // The "registration" action id is what closedCallBack matches to show the
                    // success message.
                    CloseCallBack back = new CloseCallBack(this, "registration");
                    showParameter.setCloseCallBack(back);
                    getView().showForm(showParameter);
                } else {
                // 通知父页面打开登录页
                    getView().returnDataToParent("login");
                    getView().close();
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing the registration form without return data shows no message.
        if (closedCallBackEvent.getReturnData() != null) {
            String callBackId = closedCallBackEvent.getActionId();
            if ("registration".equals(callBackId)) {
                getView().showSuccessNotification(ResManager.loadKDString("您已完成报名，请留意后续通知。", "BidProjectAnnouncementPreviewEdit_7", "scm-bid-formplugin", new Object[0]));
            }
        }
    }
}
