package kd.scm.bid.formplugin.message;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.util.messageex.HttpMessageUtil;
import kd.scm.bid.formplugin.message.wxcache.WxgzCenterCache;

/**
 * Sends WeChat official-account template messages, with one HTTP post per recipient openid.
 */
public class WxGongzhMessage {


    private static final String textMessagePath = "https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token=";
    private static final String templateMeaagePath = "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=";

    /**
     * Returns without sending when appId is blank or "bid". Optional mapInfo keys are "data" (a
     * JSON object of template fields), "tempId" and "url".
     */
    public void sendMessageByWxZhonghao(List<Long> receiveUserIds, Map<String, String> mapInfo) {
        String appId = mapInfo.get("appId");
        if (StringUtils.isBlank(appId) || StringUtils.equals(appId, "bid")) {
            return;
        }

        String entityNumber = mapInfo.get("entitynumber");
        Map<String, List<String>> userByAppId = getAppIdByUserId(receiveUserIds, appId, entityNumber, mapInfo.get("bizdataid"));
        // getAppIdByUserId returns an empty map when no bas_immapping row matches. Otherwise the
        // map holds the key "user".
        if (userByAppId.size() == 0) {
            BizLog.log("wxgz - not wxgz opendId,please check bas_immapping");
        } else {
            List<String> openidList = userByAppId.get("user");
            // The token is fetched once and reused for every recipient in the loop below.
            String accesstoken = WxgzCenterCache.getAccessToken();
            if (StringUtils.isBlank(accesstoken)) {
                BizLog.log("resp - get accesstoken faile,plase check network promble!");
                return;
            }
            TreeMap data = null;
            String dataStr = mapInfo.get("data");

            // Default body: "first" is the message content, keyword1 a fixed title, and keyword2
            // the current time in 24-hour yyyy-MM-dd HH:mm:ss. The TreeMap keeps field names in
            // sorted order.
            if (StringUtils.isBlank(dataStr)) {
                data = new TreeMap<>();
                data.put("first", WxTemplateMsg.item(mapInfo.get("content"), "#000000"));
                String name = ResManager.loadKDString("消息通知", "WxGongzhMessage_0", "scm-bid-formplugin");
                data.put("keyword1", WxTemplateMsg.item(name, "#000000"));
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String format = dateFormat.format(date);
                data.put("keyword2", WxTemplateMsg.item(format, "#000000"));
            } else {
                // A supplied "data" string replaces the whole default body, and it must parse as a
                // JSON object.
                data = JSON.parseObject(dataStr, TreeMap.class);
            }

            String tempId = mapInfo.get("tempId");
            if (StringUtils.isBlank(tempId)) {
                // Without an explicit template id, the cached default is used.
                tempId = WxgzCenterCache.getDefaultMsgId();
                BizLog.log("wxgz - tempId = " + tempId);
            }
            String result = "";
            String toJSONString = "";
            String realurl = templateMeaagePath + accesstoken;
            for (String openID : openidList) {
                WxTemplateMsg wxTemplateMsg = new WxTemplateMsg();
                wxTemplateMsg.setTouser(openID);

                wxTemplateMsg.setTemplate_id(tempId);
                if (StringUtils.isNotBlank(mapInfo.get("url"))) {
                    wxTemplateMsg.setUrl(mapInfo.get("url"));
                }
                // Every message in the loop shares the same data map.
                wxTemplateMsg.setData(data);
                toJSONString = JSON.toJSONString(wxTemplateMsg);
                // A failed post is only logged, and the loop moves on to the next openid.
                result = sendTextMessage(toJSONString, realurl);
                BizLog.log("wxgzmessage - " + wxTemplateMsg.getTouser() + ": " + result + ",tempId = " + wxTemplateMsg.getTemplate_id() + ",json=" + toJSONString);

            }
        }
    }

    /**
     * Sends prebuilt messages unchanged, so each one must already carry touser, template_id and
     * data.
     */
    public void opendSendMsg(List<WxTemplateMsg> wxTemplateMsgs) {
        String accesstoken = WxgzCenterCache.getAccessToken();
        if (StringUtils.isBlank(accesstoken)) {
            BizLog.log("resp - get accesstoken faile,plase check network promble!");
            return;
        }
        String toJSONString = "";
        String result = "";
        String realurl = templateMeaagePath + accesstoken;
        for (WxTemplateMsg wxTemplateMsg : wxTemplateMsgs) {
            toJSONString = JSON.toJSONString(wxTemplateMsg);
            result = sendTextMessage(toJSONString, realurl);
            BizLog.log("wxgzmessage - " + wxTemplateMsg.getTouser() + ": " + result + ",tempId = " + wxTemplateMsg.getTemplate_id() + ",json=" + toJSONString);

        }
    }

    /**
     * Broadcasts to every bas_immapping row whose imtype is not "-1". It returns early when there
     * is no template id, then when there are no rows, then when there is no token, in that order.
     */
    public void sendMessageToAllUser(Map<String, String> mapInfo) {
        String tempId = mapInfo.get("tempId");
        if (StringUtils.isBlank(tempId)) {
            tempId = WxgzCenterCache.getDefaultMsgId();

        }
        if (StringUtils.isBlank(tempId)) {
            BizLog.log("not tempId!");
            return;
        }
        QFilter innerUserQFilter = new QFilter("imtype", "!=", "-1");

        DynamicObject[] load = BusinessDataServiceHelper.load("bas_immapping", "id,userid,imtype,openid", new QFilter[]{innerUserQFilter});
        if (load == null || load.length == 0) {
            BizLog.log("the bas_immapping not data!");
            return;
        }
        String accesstoken = WxgzCenterCache.getAccessToken();
        if (StringUtils.isBlank(accesstoken)) {
            BizLog.log("resp - get accesstoken faile,plase check network promble!");
            return;
        }
        TreeMap data = null;
        String dataStr = mapInfo.get("data");
        String entitynumber = mapInfo.get("entitynumber");
        if (StringUtils.isBlank(dataStr)) {
            data = new TreeMap<>();
            data.put("first", WxTemplateMsg.item(mapInfo.get("content"), "#000000"));
            String name = "";
            // Entity numbers containing "_project_announcement" get the first title. Every other
            // announcement gets the second.
            if (entitynumber.contains("_project_announcement")) {
                name = ResManager.loadKDString("招标公告", "WxGongzhMessage_1", "scm-bid-formplugin");
            } else {
                name = ResManager.loadKDString("中标公告", "WxGongzhMessage_2", "scm-bid-formplugin");

            }
            data.put("keyword1", WxTemplateMsg.item(name, "#000000"));
            Date date = new Date();
            // "hh" is a 12-hour field with no AM/PM marker, so 14:05:09 prints as "yyyy-MM-dd
            // :02:05:09".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd :hh:mm:ss");
            String format = dateFormat.format(date);
            data.put("keyword2", WxTemplateMsg.item(format, "#000000"));
        } else {
            data = JSON.parseObject(dataStr, TreeMap.class);
        }
        String toJSONString = "";
        String result = "";
        String realurl = templateMeaagePath + accesstoken;
        for (DynamicObject record : load) {
            String openid = record.getString("openid");
            WxTemplateMsg wxTemplateMsg = new WxTemplateMsg();
            wxTemplateMsg.setTouser(openid);
            wxTemplateMsg.setTemplate_id(tempId);
            if (StringUtils.isNotBlank(mapInfo.get("url"))) {
                wxTemplateMsg.setUrl(mapInfo.get("url"));
            }
            wxTemplateMsg.setData(data);
            toJSONString = JSON.toJSONString(wxTemplateMsg);
            result = sendTextMessage(toJSONString, realurl);

            BizLog.log("wxgzmessage - " + wxTemplateMsg.getTouser() + ": " + result + ",tempId = " + wxTemplateMsg.getTemplate_id() + ",json=" + toJSONString);

        }
    }

    /**
     * Resolves receivers to openids. For invitations, recipients come from the invitation's
     * supplier admins; for other entities, each receiver goes through getAdmintUserBySupplier.
     */
    public Map<String, List<String>> getAppIdByUserId(List<Long> receiveUserIds, String appId, String entityNumber, String bizdataid) {

        Map<String, List<String>> result = new HashMap<String, List<String>>(16);
        Set<Long> tranceUserInfoSet = new HashSet<>();
        if (StringUtils.equals("bid_invitation", entityNumber) || StringUtils.equals("rebm_invitation", entityNumber)) {
            tranceUserInfoSet = getUserIdByIn(bizdataid);
        } else {
            tranceUserInfoSet = getAdmintUserBySupplier(receiveUserIds);
            if (tranceUserInfoSet == null) {
                tranceUserInfoSet = receiveUserIds.stream().collect(Collectors.toSet());
            }

        }
        if (tranceUserInfoSet.size() == 0) {
            BizLog.log("wxgz - not wxgz tranceUserInfoSet,please check entityNumber = " + entityNumber + ",bizdataid = " + bizdataid);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("wxgz -  wxgz tranceUserInfoSet content = {");
            for (Long s1 : tranceUserInfoSet) {
                builder.append(s1).append(',');
            }
            builder.append('}');
            String logData = builder.toString();
            BizLog.log(logData);
        }
        QFilter innerUserQFilter = new QFilter("userid", "in", tranceUserInfoSet);

        DynamicObject[] load = BusinessDataServiceHelper.load("bas_immapping", "id,userid,imtype,openid", new QFilter[]{innerUserQFilter});
        if (load == null || load.length == 0) {
            return result;
        }
        // One openid is added per mapping row, so a user with several rows receives one message
        // per row.
        result.put("user", new ArrayList<>(16));
        for (DynamicObject record : load) {
            List<String> user = result.get("user");
            user.add(record.getString("openid"));
            result.put("user", user);
        }
        return result;
    }

    /**
     * Collects one admin user per supplier entry across all bid sections. Entity type ids starting
     * with "bid" load suppliers from bd_supplier, and all others from resm_official_supplier.
     * bizdataid must parse as a long. Returns an empty set when the record is missing.
     */
    public Set<Long> getOpOrPublicUserIdByIn(String bizdataid, String entityNumber) {
        Set<Long> ids = new HashSet<>();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bizdataid)),entityNumber);
        if (dynamicObject == null){
            BizLog.log("wxgz - get data is null entityNumber = "+entityNumber+",bizdataid = "+bizdataid);
            return ids;
        }

        String appId = "rebm";
        String entitypeid = dynamicObject.getString("entitytypeid");
        if (entitypeid.startsWith("bid")) {
            appId = "bid";
        }
        QFilter enableFile = new QFilter("enable", "=", "1");
        QFilter manageFile = new QFilter("isadmin", "=", "1");
        DynamicObjectCollection bidsection = dynamicObject.getDynamicObjectCollection("bidsection");
        for (DynamicObject section : bidsection) {
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierRow : supplierentry) {
                DynamicObject sRow = supplierRow.getDynamicObject("supplier");
                DynamicObject supplier = null;
                if (StringUtils.equals(appId, "bid")) {
                    supplier = BusinessDataServiceHelper.loadSingle(sRow.getPkValue(), "bd_supplier");
                } else {
                    supplier = BusinessDataServiceHelper.loadSingle(sRow.getPkValue(), "resm_official_supplier");
                }
                // Suppliers without a business partner contribute no user.
                if (supplier == null || supplier.getDynamicObject("bizpartner") == null) {
                    continue;
                }
                DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
                QFilter bizQFile = new QFilter("bizpartner", "=", bizpartner.getPkValue());
                // Only partner users that are both enabled and admin qualify.
                DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser", "user", new QFilter[]{enableFile, manageFile, bizQFile});
                if (bos_bizpartnerusers == null || bos_bizpartnerusers.length == 0) {
                    continue;
                }
                // Only the first matching partner user is taken, and duplicates across suppliers
                // collapse in the Set.
                String toString = bos_bizpartnerusers[0].getDynamicObject("user").getPkValue().toString();
                ids.add(Long.parseLong(toString));
            }
        }

        return ids;
    }

    /**
     * Same lookup as getOpOrPublicUserIdByIn, but it reads supplierentry directly from a
     * rebm_invitation record, even for bid_invitation messages. bizdataid must parse as a long and
     * name an existing record.
     */
    public Set<Long> getUserIdByIn(String bizdataid) {
        Set<Long> ids = new HashSet<>();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bizdataid)), "rebm_invitation");
        String appId = "rebm";
        String entitypeid = dynamicObject.getString("entitytypeid");
        if (entitypeid.startsWith("bid")) {
            appId = "bid";
        }
        QFilter enableFile = new QFilter("enable", "=", "1");
        QFilter manageFile = new QFilter("isadmin", "=", "1");
        DynamicObjectCollection supplierentry = dynamicObject.getDynamicObjectCollection("supplierentry");
        for (DynamicObject supplierRow : supplierentry) {
            DynamicObject sRow = supplierRow.getDynamicObject("supplier");
            DynamicObject supplier = null;
            if (StringUtils.equals(appId, "bid")) {
                supplier = BusinessDataServiceHelper.loadSingle(sRow.getPkValue(), "bd_supplier");
            } else {
                supplier = BusinessDataServiceHelper.loadSingle(sRow.getPkValue(), "resm_official_supplier");
            }
            DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
            QFilter bizQFile = new QFilter("bizpartner", "=", bizpartner.getPkValue());
            DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser", "user", new QFilter[]{enableFile, manageFile, bizQFile});
            if (bos_bizpartnerusers == null || bos_bizpartnerusers.length == 0) {
                continue;
            }
            String toString = bos_bizpartnerusers[0].getDynamicObject("user").getPkValue().toString();
            ids.add(Long.parseLong(toString));
        }

        return ids;
    }

    /**
     * Receiver ids that are not resm_official_supplier ids pass through unchanged. A supplier id
     * is replaced by the first admin user of its business partner, with no enable filter here, and
     * is dropped if that partner has no admin.
     */
    public Set<Long> getAdmintUserBySupplier(List<Long> receiveUserIds) {
        Set<Long> idsSet = new HashSet<>();
        for (Long receiveUserId : receiveUserIds) {
            boolean exists = QueryServiceHelper.exists("resm_official_supplier", new QFilter[]{new QFilter("id", "in", receiveUserId)});
            if (!exists) {
                idsSet.add(receiveUserId);
                continue;
            }
            DynamicObject load = BusinessDataServiceHelper.loadSingle(receiveUserId, "resm_official_supplier");
            if (load == null) {
                continue;
            }
            Set<Object> bizparttnerIds = new HashSet<>();
            DynamicObject bizpartner = load.getDynamicObject("bizpartner");
            if (bizpartner != null) {
                bizparttnerIds.add(bizpartner.getPkValue());
            }

            QFilter bizpartNerFilter = new QFilter("bizpartner", "in", bizparttnerIds);
            QFilter manageFile = new QFilter("isadmin", "=", "1");
            DynamicObject[] admins = BusinessDataServiceHelper.load("bos_bizpartneruser", "id,user,isadmin", new QFilter[]{bizpartNerFilter, manageFile});
            if (admins == null || admins.length == 0) {
                continue;
            }
            Long id = Long.parseLong(admins[0].getDynamicObject("user").getPkValue().toString());
            idsSet.add(id);
        }
        return idsSet;
    }


    /**
     * Posts the JSON to sendPath. Any exception is printed and "" is returned, so callers never
     * see an exception and should read "" as a failed post.
     */
    public static String sendTextMessage(String jsonObiect, String sendPath) {
        String resp = "";
        try {
            try {
                resp = HttpMessageUtil.post(sendPath, jsonObiect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

}
