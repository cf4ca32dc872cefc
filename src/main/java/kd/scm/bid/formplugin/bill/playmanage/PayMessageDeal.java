/*
 * For records whose playrecordtype is "03", redirects to a pay form and closes itself. It reads
 * the playlistid of the first reference entry and takes "rebm" or "bid" as the form prefix from
 * entitytypeid. Then it asks checkHasRecord for an existing record of combo type "01": with none,
 * it opens a new pay form in edit mode, seeded with the pay list id, its type and the project.
 * Otherwise it opens the first found record by id.
 */
package kd.scm.bid.formplugin.bill.playmanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayMessageDeal extends AbstractBillPlugIn {
	/**
	 * Database route used by checkHasRecord's direct SQL query.
	 */
	private static DBRoute DBROUTE = DBRoute.of("scm");

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		String playrecordtype = dataEntity.getString("playrecordtype");
		// Any other record type binds and shows normally.
		if (!StringUtils.equals(playrecordtype, "03"))
		{
			return;
		}
		try
		{
			// 如果有关联的数据，打开交费计划对应的编辑页面
	    	DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
	    	String entitytypeid = dataEntity.getString("entitytypeid");
	    	// get(0) needs at least one reference row.
	    	DynamicObject refrenceentity = dataEntity.getDynamicObjectCollection("refrenceentity").get(0);
	    	String playlistidStr = refrenceentity.get("playlistid").toString();
	    	String appId = "bid";
	    	// For example, an entitytypeid starting "rebm" gives the forms rebm_pay_list and
	    	// rebm_pay; any other gives bid_pay_list and bid_pay.
	    	if (entitytypeid.startsWith("rebm"))
	    	{
	    		appId = "rebm";
	    	}
	    	List<Long> longs = checkHasRecord(playlistidStr, "01");
	    	// An empty result means no pay record has been generated from this pay list yet.
	    	if (longs.size() == 0)
	    	{
	    		// 打开交费计划录入页面
	    		DynamicObject paylist = BusinessDataServiceHelper.loadSingle(
	    				Long.parseLong(playlistidStr),appId+"_pay_list");
	    		List<Long> paylistids = new ArrayList<Long>();
	    		paylistids.add(Long.parseLong(playlistidStr));
	    		BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId(appId+"_pay");
				showParameter.setCustomParam("paylistid", paylistids);
				showParameter.setCustomParam("type", paylist.getString("type"));
				showParameter.setCustomParam("bidproject", bidproject.getPkValue().toString());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.EDIT);
	    		getView().showForm(showParameter);
	    	}
	    	else
	    	{
		    	// 打开交费计划对应的编辑页面
		    	BillShowParameter showParameter = new BaseShowParameter();
		    	showParameter.setAppId(appId);
		    	showParameter.setFormId(appId+"_pay");   	
		        OpenStyle openStyle = new OpenStyle();
		        openStyle.setShowType(ShowType.MainNewTabPage);
		        showParameter.setOpenStyle(openStyle);
		    	showParameter.setPkId(longs.get(0));
		        getView().showForm(showParameter);
	    	}
		}
		finally
		{
			// This form is closed in every case, even when opening the target form throws.
			getView().invokeOperation("close");
		}
	}
	
    /*
	 * 校验是否已经存在生成的数据了
	 */
	public List<Long> checkHasRecord(String payListId, String entitytype) {
		final List<Long> payIdSet = new ArrayList<Long>();
		// Rows are matched by both the combo type and the numeric pay list id.
		String sql = "select frecordid,fplaylistid from t_bidpay_refrenentity where fcombofield = ? and fplaylistid = ? ";
		DB.query(DBROUTE, sql, new Object[]{entitytype, Long.valueOf(payListId)}, rs -> {
			// 检索出数据
			while (rs.next()) {
				// Stops after the first row, so the list holds at most one id; rows from ids 5 and
				// 7 give [5].
				if (payIdSet.size() > 0) {
					break;
				}
				payIdSet.add(rs.getLong("frecordid")); 
			}
			return 0;
		});
		return payIdSet;
	}
}
