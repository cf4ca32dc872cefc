/*
 * Forwards workflow messages to a WeChat-style sender whenever the message center reports a send
 * result, and the failure callback takes the same path as success. Each call reads the message row
 * by id from the "wfs" database route. It goes on only if the row exists and its channels include
 * "mcenter". A replay check in WxgzCenterCache then decides whether to stop. Announcement entities
 * are broadcast to all users; others are sent to the receivers stored for that message. The single
 * WxGongzhMessage field does the sending for both branches.
 */
package kd.scm.bid.formplugin.message;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.BizLog;
import kd.bos.message.api.IMsgEventListener;
import kd.scm.bid.formplugin.message.wxcache.WxgzCenterCache;

public class MessageCenterEvenl implements IMsgEventListener {
    WxGongzhMessage message = new WxGongzhMessage();

    @Override
    public void subSuccessMsgInfo(Long msgId, Map<String, Object> data) {
        BizLog.log("wxgz subSuccessMsgInfo has in!!!! ");
        // When the cache reports this message id, the callback returns before any database query
        // runs.
        boolean b = WxgzCenterCache.checkHashMsgId(msgId.toString());
        if (b) {
            return;
        }
        String sql = "select fid,fsender,fbizdataid,fchannels,fcontent_tag,fcontent_summary,fentitynumber from t_wf_message where fid = " + msgId;
        Map<String, Object> record = new HashMap<>(16);
        // Every row overwrites the same keys, so the map holds the last row read, and stays empty
        // when no row matches.
        DB.query(DBRoute.of("wfs"), sql, null, (
                ResultSet rs) -> {
            while (rs.next()) {
                long fid = rs.getLong("fid");
                String sender = rs.getString("fsender");
                String channels1 = rs.getString("fchannels");
                String content_summary = rs.getString("fcontent_summary");
                String content_tag = rs.getString("fcontent_tag");
                String entitynumber1 = rs.getString("fentitynumber");
                long bizdataid = rs.getLong("fbizdataid");
                record.put("id", fid);
                record.put("senders", sender);
                record.put("channels", channels1);
                record.put("summary", content_summary);
                record.put("tag", content_tag);
                record.put("entitynumber", entitynumber1);
                record.put("bizdataid", bizdataid);
            }
            return 0;
        });
        BizLog.log("wxgz data: " + record.get("id"));
        if (record.size() == 0) {
            return;
        }
        String channels = record.get("channels").toString();
        // For example, "sms,mcenter" splits into two entries and passes the loop below, while
        // "sms" alone returns.
        String[] split = channels.split(",");

        if (split == null || split.length == 0) {
            return;
        }
        boolean flag = false;
        for (String s : split) {
            if (StringUtils.equals(s, "mcenter")) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            return;
        }

        // A blank summary falls back to the content tag as the text sent.
        String content = (String) record.get("summary");
        if (StringUtils.isBlank(content)) {
            content = (String) record.get("tag");
        }
        String replagId = record.get("bizdataid").toString();
        if (StringUtils.isBlank(replagId)) {
            replagId = content;
        }
        String entitynumber = record.get("entitynumber").toString();
        // Invitation entities key the replay check on the business data id alone, so repeated
        // messages for one record share a key. Other entities append the message id: bizdataid 100
        // with msgId 7 gives "1007". A false result from checkMesageReplay ends the call.
        if (StringUtils.equals("bid_invitation", entitynumber) || StringUtils.equals("rebm_invitation", entitynumber)) {
            flag = !WxgzCenterCache.checkMesageReplay(replagId);
        } else {
            flag = !WxgzCenterCache.checkMesageReplay(replagId + msgId);
        }
        if (flag) {
            BizLog.log("wxgz replay! ");
            return;
        }

        // Any entity number containing "announcement" is broadcast to all users and skips the
        // receiver lookup below.
        if (entitynumber.contains("announcement")) {
            Map<String, String> mapInfo = new HashMap<>();
            mapInfo.put("content", content);
            mapInfo.put("entitynumber", entitynumber);
            String date = setselfDate(record);
            if (StringUtils.isNotBlank(data)) {
                mapInfo.put("data", date);
            }
            message.sendMessageToAllUser(mapInfo);
            return;
        }
        List<Long> receiveUserId = new ArrayList<>(16);
        Long messageId = (Long) record.get("id");
        // Receiver user ids come from the receiver table rows linked to this message id.
        sql = "select freceiverid from t_wf_msgreceiver where fmessageid = " + messageId;
        DB.query(DBRoute.of("wfs"), sql, null, (
                ResultSet rs) -> {
            while (rs.next()) {
                long fid = rs.getLong("freceiverid");
                receiveUserId.add(Long.valueOf(fid));
            }
            return 0;
        });


        if (receiveUserId.size() <= 0) {
            BizLog.log("wxgz receive is null !  the fmessageid = " + messageId);
            return;
        }

        Map<String, String> mapInfo = new HashMap<String, String>(16);
        mapInfo.put("content", content);
        // The appId is fixed as "resp", and the message and business ids are passed as strings.
        mapInfo.put("appId", "resp");
        mapInfo.put("messageId", messageId.toString());
        mapInfo.put("entitynumber", record.get("entitynumber").toString());
        mapInfo.put("bizdataid", record.get("bizdataid").toString());
        String date = setselfDate(record);
        if (StringUtils.isNotBlank(data)) {
            mapInfo.put("data", date);
        }
        message.sendMessageByWxZhonghao(receiveUserId, mapInfo);

    }

    @Override
    public void subFailMsgInfo(Long msgId, Map<String, Object> data) {
        subSuccessMsgInfo(msgId, data);
    }

    /**
     * Returns an empty string. It is public and not final, so a subclass can override it to supply
     * the value stored under "data".
     */
    public String setselfDate(Map<String, Object> record) {
        return "";
    }

}
