/*
 * Reads and updates a bid project's announcement bills. The app-specific form comes from BidUtils,
 * using either the project id or the bill id, and getFilters narrows rows by project, announcement
 * type and, optionally, section. Status changes load full bills through loadAnnouncements or
 * loadAnnouncement, edit fields in memory and then persist them with SaveServiceHelper.save;
 * revoke is the shared step that moves a bill back to SAVE and UNRELEASED. Decision and project
 * lookups load single bills and reshape them into maps with fixed string keys. update sweeps the
 * BID and REBM apps for released bills whose publish status lags behind.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.AttachmentHelper;

public class BidAnnocumentServiceImpl implements IBidAnnocumentService {

    /**
     * Base form key; BidUtils adds the app prefix to it, and update builds the same name by hand
     * as appId + "_" + ANNOUNCEMENT.
     */
    protected static final String ANNOUNCEMENT = "announcement";
    /**
     * Attachment panel key that getBillAttach passes to AttachmentHelper.listAttach.
     */
    protected static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * Passes a null section, so the announcements of every section for this type get the new
     * deadline.
     */
    @Override
    public void changeAnnoComAndDate(Object bidProjectId, String annoType, Date signEndTime) {
        DynamicObject[] announcements = loadAnnouncements(bidProjectId, annoType, null);
        // 公告内容中的报名截止时间（模板按 yyyy-MM-dd HH:mm:ss 写入，未填时为占位 span）随之改为新时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject announcement : announcements) {
            Date oldTime = announcement.getDate("signendtime");
            String oldText = oldTime == null ? "<span class=\"enrolldeadline\"></span>" : format.format(oldTime);
            String content = announcement.getString("content");
            // Content is rewritten only when both the stored content and the new time exist. If
            // the old text is not present, replace leaves the content unchanged without any error.
            if (content != null && signEndTime != null) {
                announcement.set("content", content.replace(oldText, format.format(signEndTime)));
            }
            // The field is set even when signEndTime is null, so a null argument clears the stored
            // deadline but leaves the content text as it was.
            announcement.set("signendtime", signEndTime);
        }
        // One save covers every loaded bill; when nothing matches, an empty array is saved.
        SaveServiceHelper.save(announcements);
    }

    /**
     * A null section omits the section filter, so announcements of all sections are revoked.
     */
    @Override
    public void changeAnnoStatusToA(Object bidProjectId, String annoType) {
        changeAnnoStatusToA(bidProjectId, annoType, null);
    }

    @Override
    public void changeAnnoStatusToA(Object bidProjectId, String annoType, Object sectionId) {
        DynamicObject[] announcements = loadAnnouncements(bidProjectId, annoType, sectionId);
        for (DynamicObject announcement : announcements) {
            revoke(announcement);
        }
        SaveServiceHelper.save(announcements);
    }

    /**
     * Revokes a single bill by id; an id that loads nothing returns quietly and saves nothing.
     */
    @Override
    public void changeBillStatusToA(Object announcementId) {
        DynamicObject announcement = loadAnnouncement(announcementId);
        if (announcement == null) {
            return;
        }
        revoke(announcement);
        SaveServiceHelper.save(new DynamicObject[]{announcement});
    }

    @Override
    public void changeBillStatusToL(Object announcementId, Date publishDate) {
        DynamicObject announcement = loadAnnouncement(announcementId);
        if (announcement == null) {
            return;
        }
        // Both status fields get the same released value; publishDate is stored as given,
        // including null.
        announcement.set("billstatus", BillStatusEnum.RELEASED.getVal());
        announcement.set("publishstatus", BillStatusEnum.RELEASED.getVal());
        announcement.set("publishdate", publishDate);
        SaveServiceHelper.save(new DynamicObject[]{announcement});
    }

    /**
     * Deletes every announcement of the project and type, whatever its section or status.
     */
    @Override
    public void deleteAnnouncementByProId(Object bidProjectId, String annoType) {
        DeleteServiceHelper.delete(BidUtils.getFormIdByProject(ANNOUNCEMENT, bidProjectId),
                getFilters(bidProjectId, annoType, null));
    }

    /**
     * Returns a query row holding only selectFields, not a full bill, and only one row comes back
     * even when several sections match.
     */
    @Override
    public DynamicObject getAnnouncementByProId(Object bidProjectId, String annoType, String selectFields) {
        return QueryServiceHelper.queryOne(BidUtils.getFormIdByProject(ANNOUNCEMENT, bidProjectId),
                selectFields, getFilters(bidProjectId, annoType, null));
    }

    @Override
    public Object getAnnouncementPKId(Object bidProjectId, String annoType) {
        DynamicObject announcement = getAnnouncementByProId(bidProjectId, annoType, "id");
        // Null when the project has no announcement of that type.
        return announcement == null ? null : announcement.getPkValue();
    }

    @Override
    public Map<String, Object> getAnnouncementPKIdMap(Object bidProjectId, String annoType, Object sectionId) {
        // A Boolean sectionId counts as no section, so the lookup then spans all sections.
        Object section = sectionId instanceof Boolean ? null : sectionId;
        DynamicObject[] announcements = loadAnnouncements(bidProjectId, annoType, section);
        // Returns null rather than an empty map, so callers must check for it.
        if (announcements.length == 0) {
            return null;
        }
        // Only the first of possibly several loaded bills is used, in the order BidUtils.loadFull
        // returns them.
        DynamicObject announcement = announcements[0];
        Map<String, Object> map = new HashMap<>();
        map.put("pkvalue", announcement.getPkValue());
        map.put("annotype", announcement.getString("annotype"));
        map.put("annotitle", announcement.getString("annotitle"));
        map.put("content", announcement.getString("content"));
        map.put("publishdate", announcement.getDate("publishdate"));
        map.put("signendtime", announcement.getDate("signendtime"));
        map.put("billstatus", announcement.getString("billstatus"));
        map.put("publishstatus", announcement.getString("publishstatus"));
        map.put("section", announcement.getString("section"));
        return map;
    }

    @Override
    public List<Map<String, Object>> getBillAttach(Object formId, Object pkValue) {
        return AttachmentHelper.listAttach(formId, pkValue, ATTACHMENT_PANEL);
    }

    @Override
    public String getBillStatus(Object bidProjectId, String annoType) {
        return getBillStatus(bidProjectId, annoType, null);
    }

    @Override
    public String getBillStatus(Object bidProjectId, String annoType, Object sectionId) {
        DynamicObject[] announcements = loadAnnouncements(bidProjectId, annoType, sectionId);
        // Status of the first match, or null when none matches.
        return announcements.length == 0 ? null : announcements[0].getString("billstatus");
    }

    /**
     * Returns null when the decision is not found; otherwise the map has projectPkid and
     * sectionList.
     */
    @Override
    public Map<String, Object> getPidAndSecCol(Object decisionId) {
        DynamicObject decision = loadDecision(decisionId);
        if (decision == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        DynamicObject bidProject = decision.getDynamicObject("bidproject");
        map.put("projectPkid", bidProject == null ? null : bidProject.getPkValue());
        List<Map<String, Object>> sectionList = new ArrayList<>();
        DynamicObjectCollection sections = decision.getDynamicObjectCollection("bidsection");
        // Section ids are taken from the project bill: each decision section is matched to the
        // project section with the same name, and the decision section's own id is used only when
        // no name matches. Example: decision section "A" with project section "A" of id 100 gives
        // sectionPkid 100.
        DynamicObjectCollection projectSections = getSingleBidProjectById(bidProject.getPkValue()).getDynamicObjectCollection("bidsection");
        for (DynamicObject section : sections) {
            Map<String, Object> sectionMap = new HashMap<>();
            String sectionName = section.getString("sectionname");
            sectionMap.put("sectionPkid", projectSections.stream().filter(s -> sectionName.equals(s.getString("sectionname")))
                    .findFirst().orElse(section).getPkValue());
            // The same plain name goes under all three locale keys, so the map has the shape of a
            // multilingual field without any translation.
            Map<String, String> localeName = new HashMap<>();
            localeName.put("zh_CN", sectionName);
            localeName.put("zh_TW", sectionName);
            localeName.put("en_US", sectionName);
            sectionMap.put("sectionname", localeName);
            sectionList.add(sectionMap);
        }
        map.put("sectionList", sectionList);
        return map;
    }

    @Override
    public Object getProjectPKId(Object decisionId) {
        DynamicObject decision = loadDecision(decisionId);
        // Null both for a missing decision and for a decision with no project set.
        if (decision == null || decision.getDynamicObject("bidproject") == null) {
            return null;
        }
        return decision.getDynamicObject("bidproject").getPkValue();
    }

    @Override
    public DynamicObject getSingleBidProjectById(Object bidProjectId) {
        // The form is resolved from the project id through the "project" key.
        return BusinessDataServiceHelper.loadSingle(bidProjectId, BidUtils.getFormIdById("project", bidProjectId));
    }

    @Override
    public void update() {
        // Each of the two apps has its own announcement form, and each is processed and saved
        // separately.
        for (String appId : new String[]{BidUtils.APP_BID, BidUtils.APP_REBM}) {
            // Matches bills whose billstatus is RELEASED but whose publishstatus is anything else,
            // so repeated runs find nothing new.
            DynamicObject[] announcements = BusinessDataServiceHelper.load(appId + "_" + ANNOUNCEMENT,
                    "id,billstatus,publishstatus", new QFilter[]{
                            new QFilter("billstatus", "=", BillStatusEnum.RELEASED.getVal()),
                            new QFilter("publishstatus", "!=", BillStatusEnum.RELEASED.getVal())});
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject item : announcements) {
                // The filter query loads only three fields, so each bill is reloaded in full
                // before it is changed and saved.
                DynamicObject announcement = BusinessDataServiceHelper.loadSingle(item.getPkValue(),
                        appId + "_" + ANNOUNCEMENT);
                announcement.set("publishstatus", BillStatusEnum.RELEASED.getVal());
                changed.add(announcement);
            }
            // No save call for an app with no lagging bills.
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Changes only the in-memory object; every caller saves afterwards.
     */
    protected void revoke(DynamicObject announcement) {
        announcement.set("billstatus", BillStatusEnum.SAVE.getVal());
        announcement.set("publishstatus", BillStatusEnum.UNRELEASED.getVal());
    }

    /**
     * The form is resolved from the announcement id itself, not from a project.
     */
    protected DynamicObject loadAnnouncement(Object announcementId) {
        return BusinessDataServiceHelper.loadSingle(announcementId, BidUtils.getFormIdById(ANNOUNCEMENT, announcementId));
    }

    protected DynamicObject loadDecision(Object decisionId) {
        return BusinessDataServiceHelper.loadSingle(decisionId, BidUtils.getFormIdById("decision", decisionId));
    }

    protected DynamicObject[] loadAnnouncements(Object bidProjectId, String annoType, Object sectionId) {
        return BidUtils.loadFull(BidUtils.getFormIdByProject(ANNOUNCEMENT, bidProjectId),
                getFilters(bidProjectId, annoType, sectionId));
    }

    /**
     * bidproject is compared as a string; the section condition is added only for a non-null
     * sectionId, so null matches all sections.
     */
    protected QFilter[] getFilters(Object bidProjectId, String annoType, Object sectionId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bidproject", "=", String.valueOf(bidProjectId)));
        filters.add(new QFilter("annotype", "=", annoType));
        if (sectionId != null) {
            filters.add(new QFilter("section", "=", sectionId.toString()));
        }
        return filters.toArray(new QFilter[0]);
    }
}
