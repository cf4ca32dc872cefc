/*
 * Shows published announcements of the current app's entity types in a grid, with a search box and
 * a click-through to a preview form. Both the initial load and each search go through
 * createEntryRow, which rebuilds the entry rows from doSearchList and applies the cell colours.
 * doSearchList calls addMessage twice to collect row maps, and addMessage looks up each
 * announcement's project name. Clicking a name cell reads the hidden rowid of that row, loads the
 * announcement and opens the preview in a new window. The preview's content has one HTML link
 * appended per attachment.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

/**
 * 公共信息查看招标
 */
public class BidInvitationUI extends AbstractFormPlugin implements SearchEnterListener, PagerClickListener,
                                                                    CellClickListener {
    private static final String NAME = "name";
    private static final String PUBLISHDATE = "publishdate";
    private static final String ENDTIME = "endtime";
    private static final String STATUS = "status";
    private static final String SEARCHAP = "searchap";
    private static final String ROWID = "rowid";
    /**
     * Used only to fetch attachment lists when building the preview's rich-text content.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();// 公告接口
    /**
     * Resolves each announcement's project id to the project name shown in the name column.
     */
    private IBidProjectService iBidProjectService = new BidProjectServiceImpl();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the grid once when the form opens, passing an empty search text.
        createEntryRow("");
    }

    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        // Only the search control keyed searchap reloads the grid; any other search control is
        // ignored.
        if (StringUtils.equals(search.getKey(), SEARCHAP)) {
            String searchText = e.getText();
            createEntryRow(searchText);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = (Search) getView().getControl(SEARCHAP);
        search.addEnterListener(this);

        EntryGrid grid = (EntryGrid) getControl("entryentity");
        grid.addCellClickListener(this);
        // Colours any rows already in the grid when listeners are registered; rows created later
        // are coloured by createEntryRow.
        addPageStyle();

    }

    /**
     * Runs two passes so that titles matching the text as a whole pattern come first, then titles
     * merely containing it. The "not like" filter in the second pass stops a title found in the
     * first pass from being added twice. Each pass keeps its own newest-first order.
     */
    public List<Map<String, String>> doSearchList(String searchText) {
        List<Map<String, String>> messes = new ArrayList<>();
        QFilter qFilter = new QFilter("annotitle", "like", searchText);// 查询符合条件的公告信息
        String appId = getModel().getDataEntityType().getAppId();
        // The app id plus a trailing wildcard limits results to announcements whose entity type id
        // starts with this app's id.
        qFilter.and(new QFilter("entitytypeid", "like", appId + "%"));
        addMessage(messes, searchText, qFilter);
        QFilter qFilter1 = new QFilter("annotitle", "like", "%" + searchText + "%");
        qFilter1.and(new QFilter("entitytypeid", "like", appId + "%"));
        qFilter1.and(new QFilter("annotitle", "not like", searchText));// 和上面查询条件不同

        addMessage(messes, searchText, qFilter1);
        return messes;
    }

    public void addMessage(List<Map<String, String>> messes, String searchText, QFilter qFilter) {
        // Further narrows the caller's filter to the type from getAnnoType and to bill status "L",
        // then appends one map per announcement to messes in place. Nothing is appended when the
        // query returns no rows.
        QFilter qFilter2 = new QFilter("annotype", "=", getAnnoType());
        QFilter qFilter3 = new QFilter("billstatus", "=", "L");
        // 匹配公告表，查询符合条件的公告信息
        DynamicObjectCollection coll = QueryServiceHelper.query(FormTypeConstants.getFormConstant("announcement",
            this.getClass()), "id,annotitle,publishdate,signendtime,billstatus,bidproject", new QFilter[] {qFilter,
            qFilter2, qFilter3}, "publishdate desc");
        if (coll != null && coll.size() > 0) {
            for (DynamicObject temp : coll) {
                Map<String, String> mess = new HashMap<String, String>();
                Long bidProjectId = temp.getLong("bidproject");
                // One extra project query per announcement; getString(0) takes the first field
                // returned, the project name.
                String bidProjectName = iBidProjectService.getBidProjectById(bidProjectId, "name").getString(0);
                mess.put("name", bidProjectName);
                mess.put("publishdate", temp.getString("publishdate"));
                mess.put("endtime", temp.getString("signendtime"));
                Date endtime = temp.getDate("signendtime");
                // When signendtime is null no status key is put, so the row's status stays empty
                // and gets no green colour.
                if (endtime != null) {
                    Date now = new Date();
                    // A deadline earlier than the current time marks the row closed; an equal or
                    // later one marks it open for sign-up.
                    if (endtime.before(now)) {
                        mess.put("status", ResManager.loadKDString("已截止", "BidInvitationUI_0", "scm-bid-formplugin",
                            new Object[0]));
                    } else {
                        mess.put("status", ResManager.loadKDString("报名中", "BidInvitationUI_1", "scm-bid-formplugin",
                            new Object[0]));
                    }
                }
                // The announcement id is stored as text; cellClick parses it back with
                // Long.parseLong.
                mess.put("rowid", temp.getString("id"));
                messes.add(mess);
            }
        }
    }

    /**
     * 决定公告类型，子类可重写，bidproject代表招标项目
     */
    public String getAnnoType() {
        return "bidproject";
    }

    public void createEntryRow(String searchText) {
        List<Map<String, String>> messes = this.doSearchList(searchText);
        // Clears all existing rows so a new search replaces the list instead of appending to it.
        this.getModel().deleteEntryData("entryentity");
        List<CellStyle> styles = new ArrayList<>();
        for (Map<String, String> mess : messes) {
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue(ROWID, mess.get(ROWID), index);
            this.getModel().setValue(NAME, mess.get(NAME), index);
            this.getModel().setValue(PUBLISHDATE, mess.get(PUBLISHDATE), index);
            this.getModel().setValue(ENDTIME, mess.get(ENDTIME), index);
            this.getModel().setValue(STATUS, mess.get(STATUS), index);
            // Green is applied only when the status equals the same localized label that
            // addMessage writes for open sign-up, so both must use the same resource key.
            CellStyle statusStyle = setEntryNameColor(index, STATUS, mess.get(STATUS), true, ResManager.loadKDString(
                "报名中", "BidInvitationUI_1", "scm-bid-formplugin", new Object[0]), "#5fbf00");
            CellStyle namestyle = setEntryNameColor(index, NAME, mess.get(NAME), false, null, "#2b87f3");
            if (namestyle != null) {
                styles.add(namestyle);
            }
            if (statusStyle != null) {
                styles.add(statusStyle);
            }

        }
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        // Returns the pager to the first page so a new result set is not shown from a stale page.
        grid.setPageIndex(1);// 分页器从第一页显示
        grid.setCellStyle(styles);
    }

    /**
     * With isCompare true, a style is built only when toCompare equals data; with it false, a
     * style is always built. Example: status "已截止" compared to "报名中" returns null, and callers
     * skip null styles.
     */
    public CellStyle setEntryNameColor(int row, String key, String toCompare, boolean isCompare, String data,
            String color) {
        CellStyle toReturn = null;
        if (isCompare) {
            if (StringUtils.equals(toCompare, data)) {
                toReturn = getStyle(row, key, color);
            }
        } else {
            toReturn = getStyle(row, key, color);
        }
        return toReturn;
    }

    /**
     * Builds a style that changes only the text colour of one cell, found by row index and field
     * key.
     */
    private CellStyle getStyle(int row, String key, String color) {
        CellStyle style = new CellStyle();
        style.setRow(row);
        style.setFieldKey(key);// 列的标识
        style.setForeColor(color);
        return style;
    }

    /**
     * Paging needs no handling here; styles are set for all rows in createEntryRow.
     */
    @Override
    public void pagerClick(PagerClickEvent e) {

    }

    public void addPageStyle() {
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        // Reads rows from the grid's own model, so the styles match what the grid currently holds.
        IEntryOperate operate = grid.getModel();// 分录操作类
        List<CellStyle> styles = new ArrayList<>();

        changeEntryFieldColor(styles, operate.getEntryEntity("entryentity"));
        grid.setCellStyle(styles);
    }

    public void changeEntryFieldColor(List<CellStyle> styles, DynamicObjectCollection colls) {
        // The loop index is used as the row number, so styles line up with the entry order.
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject row = colls.get(i);
            // 状态为报名中的染成绿色
            CellStyle statusStyle = setEntryNameColor(i, STATUS, row.getString(STATUS), true, ResManager.loadKDString(
                "报名中", "BidInvitationUI_1", "scm-bid-formplugin", new Object[0]), "#5fbf00");
            if (statusStyle != null) {
                styles.add(statusStyle);
            }
            CellStyle namestyle = setEntryNameColor(i, NAME, row.getString(NAME), false, null, "#2b87f3");
            if (namestyle != null) {
                styles.add(namestyle);
            }
        }
    }

    // 点击名称跳转公告详情
    @Override
    public void cellClick(CellClickEvent e) {
        String key = e.getFieldKey();
        // Only the name column opens the detail; clicks on other columns do nothing.
        if (StringUtils.equals(key, NAME)) {
            // Expects rowid to hold the numeric announcement id written by addMessage.
            String id = (String) this.getModel().getValue(ROWID, e.getRow());
            Long annoId = Long.parseLong(id);
            toAnnouncement(annoId);
        }
    }

    public void toAnnouncement(Long id) {
        DynamicObject anno = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("announcement", this
            .getClass()), "annotitle,content,publishdate,bidproject", new QFilter[] {new QFilter("id", "=", id)});
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("announcement_preview", this.getClass()));
        showParameter.setStatus(OperationStatus.VIEW);

        // The window title comes from getAnnotitle, and the announcement title is passed as
        // annocomment.
        showParameter.setCustomParam("annotitle", getAnnotitle());
        showParameter.setCustomParam("annocomment", anno.getString("annotitle"));
        // 获取采购类型
        String purTypeName = "";
        // Loads the project by the id text from bidproject; if the project or its purchase type is
        // missing, purtype stays empty.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(anno.getString("bidproject"),
            "bid_project");
        if (project != null) {
            DynamicObject purTypeObj = project.getDynamicObject("purtype");
            if (purTypeObj != null) {
                purTypeName = purTypeObj.getString("name");
            }
        }
        showParameter.setCustomParam("purtype", purTypeName);
        showParameter.setCustomParam("releasetime", anno.getDate("publishdate"));
        // 公告内容后附加附件下载链接
        String content = anno.getString("content");
        // The info parameter is set only when the announcement has content; attachments are never
        // shown without it.
        if (content != null) {
            showParameter.setCustomParam("info", setRichTextEditorapStr(content, id));
        }
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(showParameter);
    }

    @Override
    public void cellDoubleClick(CellClickEvent e) {

    }

    public String getAnnotitle() {
        return ResManager.loadKDString("招标公告详情", "BidInvitationUI_2", "scm-bid-formplugin", new Object[0]);
    }

    private String getAppdiex() {
        return ResManager.loadKDString("附件：", "BidInvitationUI_3", "scm-bid-formplugin", new Object[0]);
    }

    /**
     * Picks the announcement form id from the app id; any app other than bid or rebm gets the
     * content back unchanged. An empty or null attachment list also returns the content unchanged.
     * Otherwise one paragraph with a download link is appended per attachment.
     */
    private String setRichTextEditorapStr(String content, Object pkValue) {
        Object formid = null;
        String appId = getModel().getDataEntityType().getAppId();
        if (appId.equals("bid")) {
            formid = "bid_announcement";
        } else if (appId.equals("rebm")) {
            formid = "rebm_announcement";
        } else {
            return content;
        }
        List<Map<String, Object>> attachs = annocumentService.getBillAttach((String) formid, pkValue);
        if (attachs == null || attachs.size() == 0) {
            return content;
        }
        StringBuilder attachStrSb = new StringBuilder();
        attachStrSb.append(content);
        String frontStr = " <a href = " + '\"';
        // Closes the href quote and adds a download attribute before the link text.
        String afterStr = '\"' + "download=" + '\"' + "file" + '\"' + ">";

        for (int i = 0; i < attachs.size(); i++) {
            // URL and name are HTML-escaped before they are placed inside the anchor markup.
            String url = TemplateManageHelper.escapeHtml((String) attachs.get(i).get("url"));
            String name = TemplateManageHelper.escapeHtml((String) attachs.get(i).get("name"));
            // Only the first attachment's paragraph carries the bold label from getAppdiex.
            if (i == 0) {
                String attachStr = "<p>" + "<b>" + "&nbsp; &nbsp; &nbsp; &nbsp;&nbsp; &nbsp; &nbsp;&nbsp;&nbsp;"
                        + getAppdiex() + "</b>" + frontStr + url + afterStr + name + "</a>" + "</p>";
                attachStrSb.append(attachStr);
            }
            // Later attachments get a longer run of spaces instead of the label, so their links
            // line up under the first link.
            if (i > 0) {
                String attachStr = "<p>" + "&nbsp; &nbsp; &nbsp; &nbsp;&nbsp; &nbsp; &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + frontStr + url
                        + afterStr + name + "</a>" + "</p>";
                attachStrSb.append(attachStr);
            }
        }
        return attachStrSb.toString();
    }
}
