/*
 * Contract for a bid project's announcements, where annoType tells the bid notice from the win
 * notice. It covers changing their status and sign-up deadline, reading and deleting them by
 * project, and reading their attachments. It also resolves the project and sections of a decision
 * bill.
 */
package kd.scm.bid.business.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 招标公告（annotype = bidproject）与中标公告（annotype = decision）
 */
public interface IBidAnnocumentService {

    /**
     * 把项目公告的报名截止时间改为给定时间
     */
    void changeAnnoComAndDate(Object bidProjectId, String annoType, Date signEndTime);

    /**
     * 撤销项目公告：状态改回暂存、未发布
     */
    void changeAnnoStatusToA(Object bidProjectId, String annoType);

    /**
     * Variant of the withdrawal that also takes a section id.
     */
    void changeAnnoStatusToA(Object bidProjectId, String annoType, Object sectionId);

    /**
     * 撤销公告：状态改回暂存、未发布
     */
    void changeBillStatusToA(Object announcementId);

    /**
     * 发布公告：状态改为已发布，记下发布时间
     */
    void changeBillStatusToL(Object announcementId, Date publishDate);

    /**
     * Deletes the project's announcement of the given annoType.
     */
    void deleteAnnouncementByProId(Object bidProjectId, String annoType);

    /**
     * Project announcement of the given annoType, limited to the chosen fields.
     */
    DynamicObject getAnnouncementByProId(Object bidProjectId, String annoType, String selectFields);

    /**
     * Primary key of the project's announcement of the given annoType.
     */
    Object getAnnouncementPKId(Object bidProjectId, String annoType);

    /**
     * 项目公告的主要内容：pkvalue、annotype、annotitle、content、publishdate、signendtime、billstatus、publishstatus；
     * 第三个参数为标段id时只取该标段的中标公告
     */
    Map<String, Object> getAnnouncementPKIdMap(Object bidProjectId, String annoType, Object sectionId);

    /**
     * 公告附件面板上的附件（name、url）
     */
    List<Map<String, Object>> getBillAttach(Object formId, Object pkValue);

    /**
     * Bill status of the project's announcement of the given annoType.
     */
    String getBillStatus(Object bidProjectId, String annoType);

    /**
     * Same, with a section id, as in getAnnouncementPKIdMap.
     */
    String getBillStatus(Object bidProjectId, String annoType, Object sectionId);

    /**
     * 定标单的项目id（projectPkid）与标段（sectionList：sectionPkid、sectionname）
     */
    Map<String, Object> getPidAndSecCol(Object decisionId);

    /**
     * 定标单的项目id
     */
    Object getProjectPKId(Object decisionId);

    /**
     * Bid project record loaded by id.
     */
    DynamicObject getSingleBidProjectById(Object bidProjectId);

    /**
     * 已发布公告的发布状态与单据状态保持一致
     */
    void update();
}
