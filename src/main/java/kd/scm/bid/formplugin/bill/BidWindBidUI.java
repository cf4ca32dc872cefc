/*
 * Shows a searchable grid of published award announcements by reusing the invitation UI flow with
 * annotype "decision". addMessage queries announcements with status "L", newest first. It builds
 * one map per row, holding a display name of project name plus section name, the publish date, id
 * and winning org. createEntryRow rebuilds the entry grid from those maps and colours the name
 * cells. changeEntryFieldColor applies the same colour to rows already in a collection.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidWindBidUI extends BidInvitationUI {

    private static final String WINBIDORG = "winbidorg";// 中标单位

    private static final String NAME = "name";// 招标项目

    private static final String PUBLISHDATE = "publishdate";// 发布时间

    private static final String ROWID = "rowid";// 行的ID

    @Override
    public String getAnnoType() {
        return "decision";
    }

    @Override
    public void addMessage(List<Map<String, String>> messes, String searchText, QFilter qFilter) {
        // Combines the caller's filter with the announcement type and status filters, so only
        // published decision announcements match.
        QFilter annoTypeFilter = new QFilter("annotype", QCP.equals, getAnnoType());
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "L");
        DynamicObjectCollection coll =
                QueryServiceHelper.query(FormTypeConstants.getFormConstant("announcement", this.getClass()),
                        "id,annotitle,publishdate,winorgname,bidproject,section", new QFilter[] {qFilter, annoTypeFilter,
                        		billStatusFilter},
                        "publishdate desc");
        if (coll != null && coll.size() > 0) {
            for (DynamicObject temp : coll) {
                Map<String, String> mess = new HashMap<>();
		        StringBuilder displayName = new StringBuilder();
		     	Long bidProjectId=temp.getLong("bidproject");
		     	// One bid_project load per announcement; if the project is missing, the name stays
		     	// empty and the row is still added.
		     	DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
		        if (bidProject != null) {
		        	displayName.append(bidProject.getString("name"));
		            boolean enablemultisection=bidProject.getBoolean("enablemultisection");
		            // The section name is appended only for multi-section projects whose section
		            // list holds the announcement's section. It follows with no separator, so
		            // "Road" and "Lot 1" give "RoadLot 1".
		            if(enablemultisection){
		            	DynamicObjectCollection sections = bidProject.getDynamicObjectCollection("bidsection");
		            	if(sections!=null && sections.size()!=0){
		            		Long projectSectionId=temp.getLong("section");
		            		for (DynamicObject section : sections) {
			                	Long sectionId=(Long)section.getPkValue();
			                	if(projectSectionId.equals(sectionId)){
			                		displayName.append(section.getString("sectionname"));
			                		break;
			                	}
			                }
		            	}
		            }
		        }
                // The map keys match the entry field names, which createEntryRow uses to copy the
                // values into cells.
                mess.put(NAME, displayName.toString());
                mess.put(PUBLISHDATE, temp.getString("publishdate"));
                mess.put(ROWID, temp.getString("id"));
                String winBidOrg = temp.getString("winorgname");
                mess.put(WINBIDORG, winBidOrg);
                messes.add(mess);
            }
        }
    }

    @Override
    public void createEntryRow(String searchText) {
        List<Map<String, String>> messes = doSearchList(searchText);
        // Existing rows are cleared first, so each search replaces the grid rather than adding to
        // it.
        this.getModel().deleteEntryData("entryentity");
        List<CellStyle> styles = new ArrayList<>();
        for (Map<String, String> mess : messes) {
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue(ROWID, mess.get(ROWID), index);
            this.getModel().setValue(NAME, mess.get(NAME), index);
            this.getModel().setValue(PUBLISHDATE, mess.get(PUBLISHDATE), index);
            this.getModel().setValue(WINBIDORG, mess.get(WINBIDORG), index);
            // Names are drawn in blue (#2b87f3); a null style from setEntryNameColor is left out.
            CellStyle namestyle = setEntryNameColor(index, NAME, mess.get(NAME), false, null, "#2b87f3");
            if (null != namestyle) {
                styles.add(namestyle);
            }
        }
        EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
        // Returns to the first page so a new result set is not shown from a stale page index.
        grid.setPageIndex(1);
        grid.setCellStyle(styles);
    }

    @Override
    public void changeEntryFieldColor(List<CellStyle> styles, DynamicObjectCollection colls) {
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject row = colls.get(i);
            CellStyle namestyle = setEntryNameColor(i, NAME, row.getString(NAME), false, null, "#2b87f3");
            if (null != namestyle) {
                styles.add(namestyle);
            }
        }
    }

    @Override
    public String getAnnotitle() {
		return ResManager.loadKDString("中标公告详情", "BidWindBidUI_0", "scm-bid-formplugin",
				new Object[0]);
    }
}
