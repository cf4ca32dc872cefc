/*
 * Lets a user change the latest quotation deadline of a business-talk record and carries the new
 * time into the records linked to it. The caller passes the current deadline and the record id as
 * custom parameters. beforeBindData shows the old time, and propertyChanged and beforeClick check
 * the new one. beforeClick then saves the record, the matching negotiate/invite letter with its
 * supplier file text, and the online quotation rows, all in one new transaction. An isok flag, set
 * only after a successful save, goes back to the parent with the new time through beforeClosed.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kdtx.common.idemponent.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 修改最晚报价截止时间
 */
public class OfferStopSimeEditUI extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// The parent passes the old deadline as epoch milliseconds in text form, so "1000" becomes
		// a Date one second after the epoch; a blank value leaves the field empty.
		String oldstoptime = this.getView().getFormShowParameter().getCustomParam("oldstoptime").toString();
		if(StringUtils.isNotBlank(oldstoptime)){
		this.getModel().setValue("oldstoptime",new Date(Long.parseLong(oldstoptime)));}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Button btnok = this.getControl("btnok");
		// Only the OK button is registered, so the validation and save in beforeClick are reached
		// through that button.
		btnok.addClickListener(this);

	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String appId = getAppId();
		if (StringUtils.equals("btnok", source.getKey())) {
			// 保存时判断参数
			DynamicObject dataEntity = this.getModel().getDataEntity();

			// The new deadline must be set and strictly after the current server clock; a time
			// equal to now fails the same way as a past time.
			Date newstoptime = dataEntity.getDate("newstoptime");
			Date oldstoptime = dataEntity.getDate("oldstoptime");
			if (newstoptime == null) {
				FieldTip qingjiaTip = new FieldTip(FieldTip.FieldTipType.Info, "newstoptime",
						ResManager.loadKDString("请填入现报价截止时间!", "OfferStopSimeEditUI_101", "scm-bid-formplugin", new Object[0]));
				this.getView().showFieldTip(qingjiaTip);
				evt.setCancel(false);
				return;
			}
			if (newstoptime.getTime() - new Date().getTime() <= 0) {
				FieldTip qingjiaTip = new FieldTip(FieldTip.FieldTipType.Info, "newstoptime",
						ResManager.loadKDString("现报价截止时间不能晚于服务器时间!", "OfferStopSimeEditUI_102", "scm-bid-formplugin", new Object[0]));
				this.getView().showFieldTip(qingjiaTip);
				evt.setCancel(false);
				return;
			}

		}
		// The record id comes from the caller; a blank id, or an id with no stored record, stops
		// the save with an error notice.
		boolean exists = false;
		
		String bustalkid = this.getView().getFormShowParameter().getCustomParam("bustalkid").toString();

		if (StringUtils.isNotBlank(bustalkid))
			exists = QueryServiceHelper.exists(appId + "_bustalk", bustalkid);
		if (!exists) {
			this.getView().showErrorNotification(ResManager.loadKDString("上游单据不存在!", "OfferStopSimeEditUI_1", "scm-bid-formplugin", new Object[0]));
			evt.setCancel(false);
			return;
		} else {
			// Entity names are built from the application id, so in the bid package this loads
			// from bid_bustalk.
			DynamicObject bid_bustalk = BusinessDataServiceHelper.loadSingle(bustalkid, appId + "_bustalk");
			if (bid_bustalk != null) {
				Date newstoptime = this.getModel().getDataEntity().getDate("newstoptime");
				bid_bustalk.set("offerstoptime", newstoptime);
				// All the updates below share one new transaction. Any exception marks it for
				// rollback, shows a failure notice and returns before the dialog closes, and close
				// in finally ends the transaction either way.
				TXHandle txHandle = TX.requiresNew();
				try {
					SaveServiceHelper.update(bid_bustalk);
					
					// ===============发送邀标函：同步修改邀标函和商务报价表的最晚报价截止时间、协商文件中的报价截止时间部分 START===============			
					// 1、查找协商/邀标函
					boolean isNegotiateInvite = QueryServiceHelper.exists(appId + "_negotiate_invite",new QFilter[] { new QFilter("bustalkid", "=",bid_bustalk.getPkValue()) });
					if (isNegotiateInvite) {
						DynamicObject negotiateInvite = BusinessDataServiceHelper.loadSingle(appId + "_negotiate_invite",
								"id,offerstoptime,bidsection,bidsection.supplierentry,supplierentry.supplier,supplierentry.content,supplierentry.content_tag"
								,new QFilter[] { new QFilter("bustalkid", "=",bid_bustalk.getPkValue()) });
						
						// 2、修改协商/邀标函
						// 2.1修改协商/邀标函表头的最晚报价截止时间
						Date offerstoptime = negotiateInvite.getDate("offerstoptime");
						// 2.2修改协商文件中的报价截止时间
						DynamicObjectCollection bidsection = negotiateInvite.getDynamicObjectCollection("bidsection");
						for(int i = 0;i<bidsection.size();i++) {
							DynamicObjectCollection supplierentry = bidsection.get(i).getDynamicObjectCollection("supplierentry");
							for(int j = 0;j<supplierentry.size();j++) {
								DynamicObject dynamicObject = supplierentry.get(j);
								String content = dynamicObject.getString("content");
								String content_tag = dynamicObject.getString("content_tag");
								// Only exact text matches of the old time in yyyy-MM-dd HH:mm:ss
								// form are swapped for the new time; any other wording of the
								// deadline stays unchanged.
								if(StringUtils.isNotBlank(content)) {
									dynamicObject.set("content",content.replace(DateUtils.formatDateToStr(offerstoptime, "yyyy-MM-dd HH:mm:ss"),  DateUtils.formatDateToStr(newstoptime, "yyyy-MM-dd HH:mm:ss")));
								}
								if(StringUtils.isNotBlank(content_tag)) {
									dynamicObject.set("content_tag",content_tag.replace(DateUtils.formatDateToStr(offerstoptime, "yyyy-MM-dd HH:mm:ss"),  DateUtils.formatDateToStr(newstoptime, "yyyy-MM-dd HH:mm:ss")));
								}
							}
						}
						// 保存修改
						negotiateInvite.set("offerstoptime",newstoptime);
						SaveServiceHelper.update(negotiateInvite);
						
						// 3、修改商务报价表
						// 3.1 查找商务报价表，当前协商/邀标函所有供应商的执行板表的最晚报价截止时间都需同步修改
						DynamicObject[] onlie_bustalk = BusinessDataServiceHelper.load(getTenAppId() + "_onlie_bustalk","id,offerstoptime", new QFilter[]  { new QFilter("negotiateinvite", "=",negotiateInvite.getPkValue()) });
						for(int i = 0;i< onlie_bustalk.length;i++) {
							DynamicObject dynamicObject = onlie_bustalk[i];
							dynamicObject.set("offerstoptime",newstoptime);
						}
						SaveServiceHelper.update(onlie_bustalk);
					}
					// ===============发送邀标函：同步修改邀标函和商务报价表的最晚报价截止时间、协商文件中的报价截止时间部分 END===============
					
					getModel().setValue("isok", true);
				} catch (Exception e) {
					txHandle.markRollback();
					e.printStackTrace();
					this.getView().showErrorNotification(ResManager.loadKDString("保存失败!", "OfferStopSimeEditUI_103", "scm-bid-formplugin", new Object[0]));
					return;
				} finally {
					txHandle.close();
				}
				// Closing triggers beforeClosed, which hands isok and the new time back to the
				// parent.
				this.getView().close();// 关闭原单据

			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Shows an immediate tip while editing, using the same two checks as the OK button, but
		// neither clears nor blocks the value.
		if(StringUtils.equals("newstoptime",e.getProperty().getName())) {
			Date newstoptime = (Date) this.getModel().getValue("newstoptime");
			if(newstoptime!=null) {
				if (newstoptime.getTime() - new Date().getTime() <= 0) {
					FieldTip qingjiaTip = new FieldTip(FieldTip.FieldTipType.Info, "newstoptime",
							ResManager.loadKDString("现报价截止时间不能晚于服务器时间!", "OfferStopSimeEditUI_102", "scm-bid-formplugin", new Object[0]));
					this.getView().showFieldTip(qingjiaTip);
				}
			}else {
					FieldTip qingjiaTip = new FieldTip(FieldTip.FieldTipType.Info, "newstoptime",
							ResManager.loadKDString("请填入现报价截止时间!", "OfferStopSimeEditUI_101", "scm-bid-formplugin", new Object[0]));
					this.getView().showFieldTip(qingjiaTip);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		this.getView().getFormShowParameter();

		// isok stays false unless the save path reached its end, so the parent can tell a
		// cancelled or failed edit from a saved one.
		Boolean isok = false;
		Date newstoptime = null;
		Map<String,Object> map = new HashMap<>();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		 isok = dataEntity.getBoolean("isok");
		map.put("isok", isok);
	 newstoptime = dataEntity.getDate("newstoptime");
		map.put("newstoptime", newstoptime);

		this.getView().returnDataToParent(map);

	}

	public String getAppId() {
		// Takes the third segment of this class's package name, so kd.scm.bid.formplugin.bill
		// gives bid.
		String appName = this.getClass().getPackage().getName().split("\\.")[2];
		return appName;
	}
	
	 private String getTenAppId() {
	        // Any app id other than bid maps to resp.
	        return getAppId().equals("bid") ? "ten" : "resp";
	 }
}
