/*
 * Sends win or thank-you notices to the suppliers of a bid section through the message center.
 * When the "enable" system parameter is on, it first saves one invitation-send-message record,
 * whose id is then attached to every message. It then looks up each supplier's tender and sends a
 * message that links to that tender. Each message goes to the supplier's admin business-partner
 * user and to the project partner named on the published bid for that section. A supplier with no
 * master record or no admin user is skipped quietly, as is every supplier when the "msg" parameter
 * is off.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

public class NoticeMessageUtil {

    /**
     * One shared stateless-looking service instance used by the static methods to find a
     * supplier's tender.
     */
    private static final IMyTenderService myTenderService = new MyTenderServiceImpl();

    public static void sendNoticeMessage(DynamicObject bidProject, DynamicObject data, DynamicObjectCollection supplierEntryColl, String projectName, String sectionName, String appId, String entityName) {
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            return;
        }
        //保存消息
        Long id = saveInvitationSendMessage(bidProject, data, projectName, sectionName, appId);
        for (DynamicObject supplierRow : supplierEntryColl) {
            long supplierID = (Long) supplierRow.getDynamicObject("supplier").getPkValue();
            DynamicObject myTender = myTenderService.getMyTenderByBidProjectAndSupplier((Long) bidProject.getPkValue(), supplierID);
            // Stays 0 when the supplier has no tender, so the message link then carries pkId=0.
            long myTenderId = 0L;
            if (myTender != null) {
                myTenderId = (Long) myTender.getPkValue();
            }
            sendMessageToAdminUser(myTenderId, supplierID, appId, projectName, data, entityName, bidProject, sectionName, id);
        }

    }

    /**
     * Returns without sending when the supplier master row or its admin user is missing, or when
     * the root org's "msg" parameter is disabled.
     */
    protected static void sendMessageToAdminUser(long myTenderId, long supplierID, String appId, String projectName, DynamicObject data, String billName, DynamicObject bidProject, String sectionName, long id) {
        DynamicObject supplier = null;
        String entityName = null;
        if ("bid".equals(appId)) {
            // Supplier master data comes from bd_supplier for the "bid" app and
            // resm_official_supplier otherwise, and the link target form follows the same choice.
            supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter[]{new QFilter("id", "=", supplierID)});
            entityName = "ten_mytender";
        } else {
            supplier = QueryServiceHelper.queryOne("resm_official_supplier", "bizpartner", new QFilter[]{new QFilter("id", "=", supplierID)});
            entityName = "resp_mytender";
        }

        if (supplier == null) {
            return;
        }
        long bizpartnerId = supplier.getLong("bizpartner");
        // Picks the business-partner user flagged as admin; if several exist, queryOne decides
        // which single row is used.
        DynamicObject bizpartnerUser = QueryServiceHelper.queryOne("bos_bizpartneruser", "user", new QFilter[]{new QFilter("bizpartner", "=", bizpartnerId), new QFilter("isadmin", "=", "1")});
        if (bizpartnerUser == null) {
            return;
        }
        long user = bizpartnerUser.getLong("user");

        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
        if (!enable) {
            return;
        }
        // 发送新的消息
        final MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setMessageTitle(null);
        messageInfo.setMessageContent(null);

        List<Long> receiveUserIds = getReceiveUserIds(bidProject, appId, supplierID, sectionName);
        // Project partner users come first in the list and the admin user is appended last; the
        // list must therefore be mutable.
        receiveUserIds.add(user);
        messageInfo.setUserIds(receiveUserIds);

        messageInfo.setEntityNumber("bid_invitationsendmessage");
        messageInfo.setBizDataId(id);
        messageInfo.setOperation("send");
        String scene = null;
        // The bill name must contain an underscore; for example "bid_winnotice" yields "winnotice"
        // and the win scene, while any other second segment yields the thanks scene.
        if ("winnotice".equals(billName.split("_")[1])) {
            scene = "bid_win_notice";
        } else {
            scene = "bid_thanks";
        }
        messageInfo.setTplScene(scene);
        //此处scene有两个 bid_win_notice，bid_thanks
        String notifyType = MessageChannelUtil.getNotifyType(scene, "bid_invitationsendmessage");
        messageInfo.setNotifyType(notifyType);

        StringBuilder sb = new StringBuilder();
        // The context URL from the JVM system property is expected to contain a {tenantCode}
        // placeholder, which is replaced with the current tenant.
        String contentUrl = System.getProperty("domain.contextUrl");
        String tenantCode = RequestContext.get().getTenantCode();
        contentUrl = contentUrl.replace("{tenantCode}", tenantCode);
        sb.append(contentUrl);
        // Example link: base +
        // "?formId=ten_mytender&pkId=5&supplierId=7&targetButtonId=button_result&checkRightAppId=bid",
        // which opens the supplier's tender at its result button.
        String lastUrl = "?formId=" + entityName + "&pkId=" + myTenderId + "&supplierId=" + supplierID + "&targetButtonId=button_result";
        sb.append(lastUrl);
        sb.append("&checkRightAppId=");
        sb.append(appId);
        messageInfo.setContentUrl(sb.toString());

        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Finds the project partner users for one supplier in one section of the project's audited
     * ("P") bid publication. It returns an empty list when the project has no bid mode or no
     * audited publication exists. Within a matching section only the first row for the supplier is
     * used.
     */
    protected static List<Long> getReceiveUserIds(DynamicObject bidProject, String appId, long supplierID, String sectionName) {
        List<Long> receiveUserIds = new ArrayList<>(16);

        final DynamicObject project = BusinessDataServiceHelper.loadSingle(appId + "_project", "bidmode", new QFilter[]{new QFilter("id", "=", bidProject.getPkValue())});
        final DynamicObject bidmode = project.getDynamicObject("bidmode");
        if (bidmode == null) {
            return receiveUserIds;
        }
        final DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(appId + "_bidpublish", "bidsection,sectionname,supplier,projectpartner", new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()), new QFilter("billstatus", "=", "P")});
        if (bidPublish == null) {
            return receiveUserIds;
        }
        final DynamicObjectCollection bidSection = bidPublish.getDynamicObjectCollection("bidsection");
        for (final DynamicObject sectionEntry : bidSection) {
            final String entrysectionname = sectionEntry.getString("sectionname");
            if (!StringUtils.equals(sectionName, entrysectionname)) {
                continue;
            }
            final DynamicObjectCollection supplierentry = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (final DynamicObject entry : supplierentry) {
                final long supplierId = (Long) entry.getDynamicObject("supplier").getPkValue();
                if (supplierId != supplierID) {
                    continue;
                }
                final DynamicObject projectPartner = entry.getDynamicObject("projectpartner");
                if (projectPartner != null) {
                    receiveUserIds.add((Long) projectPartner.getPkValue());
                }
                break;
            }
        }
        return receiveUserIds;
    }

    /**
     * Creates and saves one message record with a pre-generated id so the same id can be used as
     * the message business data id. The entity name is chosen by app id.
     */
    protected static Long saveInvitationSendMessage(DynamicObject bidProject, DynamicObject data, String projectName, String sectionName, String appId) {
        String bill = "";
        if ("bid".equals(appId)) {
            bill = appId + "_invitationsendmessage";
        } else {
            bill = appId + "_invitationsendmessag"; //因为少了个e
        }

        final MainEntityType newOneType = EntityMetadataCache.getDataEntityType(bill);
        final DynamicObject newOne = new DynamicObject(newOneType);
        final long id = ORM.create().genLongId(bill);
        newOne.set("id", id);
        final boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        // The section name is stored only for multi-section projects; single-section projects get
        // an empty string.
        newOne.set("section", enablemultisection ? sectionName : "");
        // The related bill's primary key is stored as text.
        newOne.set("invitationid", data.getPkValue() + "");
        newOne.set("projectname", projectName);
        SaveServiceHelper.save(newOneType, new DynamicObject[]{newOne});
        return id;
    }
}
