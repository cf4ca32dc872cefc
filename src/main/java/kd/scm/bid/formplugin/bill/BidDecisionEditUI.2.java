package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {

	/**
	 * 从标包明细把数据带入定标单
	 * @param projectId
	 * @param appId
	 * @param decision
	 */
	protected void getPurEntryDataFromBidProject(long projectId, String appId, DynamicObject decision) {
		String billStatus = decision.getString("billstatus");
		if (!"D".equals(billStatus) && !"X".equals(billStatus)) {
			return ;
		}
		DynamicObject queryBidProject = BusinessDataServiceHelper.loadSingle(appId + "_project", "bidsection,sectionname,projectentry,purentrycontent,purentryproject,materialid,materialdes,qty,controlamount,planamount,nottaxplanamount,controlvat,ctrlamtexceptvat,purentryworkload,purentrycomment", new QFilter[] {new QFilter("id", "=", projectId)});
		if(queryBidProject == null) {
			return ;
		}
		Object pkValue = queryBidProject.getPkValue();
		queryBidProject = BusinessDataServiceHelper.loadSingle(pkValue, appId + "_project");
		DynamicObjectCollection bidSection = queryBidProject.getDynamicObjectCollection("bidsection");

		DynamicObjectCollection bottomSection = decision.getDynamicObjectCollection("bottomsection");
		bottomSection.clear();
		for(int i = 0; i < bidSection.size(); i++) {
			DynamicObject section = bidSection.get(i);
			DynamicObject bottomSectionRow = bottomSection.addNew();
			bottomSectionRow.set("botsectionname", section.get("sectionname"));
			DynamicObjectCollection bottomentry = bottomSectionRow.getDynamicObjectCollection("bottomentry");
			bottomentry.clear();
			DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
			for(int j = 0; j < projectEntry.size(); j++) {
				DynamicObject entry = projectEntry.get(j);
				DynamicObject botentry = bottomentry.addNew();
				botentry.set("botpurentrycontent", entry.get("purentrycontent"));
				botentry.set("botpurentryproject", entry.get("purentryproject"));
				DynamicObject material = entry.getDynamicObject("materialid");
				if(material != null) {
				    material = BusinessDataServiceHelper.loadSingle("bd_material", "name,modelnum,baseunit.name", new QFilter[] {new QFilter("id", "=", (Long)material.getPkValue())});
				}
				botentry.set("botmaterialid", material);
				botentry.set("botmaterialdes", entry.get("materialdes"));
				botentry.set("botqty", entry.get("qty"));
				botentry.set("botcontrolamount", entry.get("controlamount"));
				botentry.set("botcontrolvat", entry.get("controlvat"));
				botentry.set("declareamount", BigDecimal.ZERO);
				botentry.set("finalauditamount", BigDecimal.ZERO);
				botentry.set("planamount", entry.get("planamount"));
				botentry.set("nottaxplanamount", entry.get("nottaxplanamount"));
				if(StringUtils.equals("rebm", appId)) {
					botentry.set("botlistnumber", entry.get("listnumber"));
					botentry.set("botlistname", entry.get("listname"));
					botentry.set("botresourceitem", entry.get("resourceitem"));
				}
			}
		}
	}

	/**
	 * 从唱标单把采购明细带入定标单，并汇总基准价
	 * @param projectId
	 * @param appId
	 * @param decision
	 */
	@SuppressWarnings("unchecked")
	public void getPurEntryDataFromBidOpen(long projectId, String appId, DynamicObject decision) {
		String billStatus = decision.getString("billstatus");
		BigDecimal basePrice = BigDecimal.ZERO;
		if ("A".equals(billStatus) || "D".equals(billStatus)) {

			DynamicObject queryBidProject = BusinessDataServiceHelper.loadSingle(appId + "_project", "id, bidopentype", new QFilter[] {new QFilter("id", "=", projectId)});
			String bidOpenType = queryBidProject.getString("bidopentype");
			DynamicObject bidOpen = null;
			String selectProperties = "bottomsection,botsectionname,bottomentry,botpurentrycontent,botpurentryproject,botmaterialid,botmaterialdes,botqty,planamount,nottaxplanamount,botcontrolvat,botctrlamtexceptvat,botcontrolamount,botpurentryworkload,declareamount,finalauditamount,botlistnumber,botlistname,botresourceitem";
			if(StringUtils.isNotBlank(bidOpenType)
					&& !StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenType)) {
				if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
					// 先取商务唱标的值
					bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
							new QFilter[] {new QFilter("bidproject", "=", projectId),
									new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),
									new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
					if(bidOpen == null) {
						// 如果商务没唱标就取技术唱标的值
						bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
								new QFilter[] {new QFilter("bidproject", "=", projectId),
										new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()),
										new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
					}
				} else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
					// 先取技术唱标的值
					bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
							new QFilter[] {new QFilter("bidproject", "=", projectId),
									new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()),
									new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
					if(bidOpen == null) {
						// 如果技术没唱标就取商务唱标的值
						bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
								new QFilter[] {new QFilter("bidproject", "=", projectId),
										new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),
										new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
					}
				}
			} else {
				// 默认唱标 或者 联合唱标 都取值
				bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
						new QFilter[] {new QFilter("bidproject", "=", projectId),
								new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
			}

			if(bidOpen == null) {
				return ;
			}
			DynamicObjectCollection openBottomSection = bidOpen.getDynamicObjectCollection("bottomsection");
			DynamicObjectCollection bottomSection = decision.getDynamicObjectCollection("bottomsection");
			bottomSection.clear();
			for(int i = 0; i < openBottomSection.size(); i++) {
				DynamicObject section = openBottomSection.get(i);
				DynamicObject bottomSectionRow = bottomSection.addNew();
				bottomSectionRow.set("botsectionname", section.get("botsectionname"));
				DynamicObjectCollection bottomEntryCol = bottomSectionRow.getDynamicObjectCollection("bottomentry");
				bottomEntryCol.clear();
				DynamicObjectCollection openBottomEntryCol = section.getDynamicObjectCollection("bottomentry");
				for(int j = 0; j < openBottomEntryCol.size(); j++) {
					DynamicObject entry = openBottomEntryCol.get(j);
					DynamicObject bottomEntry = bottomEntryCol.addNew();
					bottomEntry.set("botpurentrycontent", entry.get("botpurentrycontent"));
					bottomEntry.set("botpurentryproject", entry.get("botpurentryproject"));
					DynamicObject material = entry.getDynamicObject("botmaterialid");
					if(material != null) {
					    material = BusinessDataServiceHelper.loadSingle("bd_material", "name,modelnum,baseunit.name", new QFilter[] {new QFilter("id", "=", (Long)material.getPkValue())});
					}
					bottomEntry.set("botmaterialid", material);
					bottomEntry.set("botmaterialdes", entry.get("botmaterialdes"));
					bottomEntry.set("botqty", entry.get("botqty"));
					bottomEntry.set("botcontrolamount", entry.get("botcontrolamount"));
					bottomEntry.set("declareamount", entry.get("declareamount"));
					bottomEntry.set("botcontrolvat", entry.get("botcontrolvat"));
					bottomEntry.set("botctrlamtexceptvat", entry.get("botctrlamtexceptvat"));
					bottomEntry.set("finalauditamount", entry.get("finalauditamount"));
					bottomEntry.set("planamount", entry.get("planamount"));
					bottomEntry.set("nottaxplanamount", entry.get("nottaxplanamount"));
					basePrice = basePrice.add(entry.getBigDecimal("finalauditamount"));
					if(StringUtils.equals("rebm", appId)) {
						bottomEntry.set("botlistnumber", entry.get("botlistnumber"));
						bottomEntry.set("botlistname", entry.get("botlistname"));
						bottomEntry.set("botresourceitem", entry.get("botresourceitem"));
					}
				}
			}
			decision.set("baseprice", basePrice);
			this.getView().updateView("baseprice");
		}
	}

	protected void getPurEntryDataFromBottomMake(String appId, DynamicObject decision, DynamicObject bidBottomMake) {
		String billStatus = decision.getString("billstatus");
		BigDecimal basePrice = BigDecimal.ZERO;
		if ("A".equals(billStatus) || "D".equals(billStatus)) {
			DynamicObjectCollection bottomSectionColl = decision.getDynamicObjectCollection("bottomsection");
			bottomSectionColl.clear();
			DynamicObjectCollection bidBottomMakeSectionColl =
							bidBottomMake.getDynamicObjectCollection("bidsection");
			for (int i = 0; i < bidBottomMakeSectionColl.size(); i++) {
				DynamicObject bidBottomMakeSection = bidBottomMakeSectionColl.get(i);
				DynamicObject decisionBottomSection = bottomSectionColl.addNew();
				decisionBottomSection.set("botsectionname", bidBottomMakeSection.get("sectionname"));
				DynamicObjectCollection decisionBottomEntryColl = decisionBottomSection.getDynamicObjectCollection("bottomentry");
				DynamicObjectCollection projectEntryColl =
								bidBottomMakeSection.getDynamicObjectCollection("projectentry");
				for (int j = 0; j < projectEntryColl.size(); j++) {
					DynamicObject decisionBottomEntry = decisionBottomEntryColl.addNew();
					DynamicObject projectEntry = projectEntryColl.get(j);
					decisionBottomEntry.set("botpurentrycontent", projectEntry.get("purentrycontent"));
					decisionBottomEntry.set("botpurentryproject", projectEntry.get("purentryproject"));
					decisionBottomEntry.set("botmaterialid", projectEntry.get("materialid"));
					decisionBottomEntry.set("botmaterialdes", projectEntry.get("materialdes"));
					decisionBottomEntry.set("botcontrolamount", projectEntry.get("controlamount"));
					decisionBottomEntry.set("declareamount", projectEntry.get("declareamount"));
					decisionBottomEntry.set("botcontrolvat", projectEntry.get("controlvat"));
					decisionBottomEntry.set("botctrlamtexceptvat", projectEntry.get("ctrlamtexceptvat"));
					decisionBottomEntry.set("finalauditamount", projectEntry.get("finalauditamount"));
					decisionBottomEntry.set("botqty", projectEntry.get("qty"));
					decisionBottomEntry.set("planamount", projectEntry.get("planamount"));
					decisionBottomEntry.set("nottaxplanamount", projectEntry.get("nottaxplanamount"));
					basePrice = basePrice.add(projectEntry.getBigDecimal("finalauditamount"));
					if (StringUtils.equals("rebm", appId)) {
						decisionBottomEntry.set("botlistnumber", projectEntry.get("listnumber"));
						decisionBottomEntry.set("botlistname", projectEntry.get("listname"));
						decisionBottomEntry.set("botresourceitem", projectEntry.get("resourceitem"));
					}
				}
			}
			decision.set("baseprice", basePrice);
			this.getView().updateView("baseprice");
		}
	}

	/**
	 * 绑定数据之后的事件
	 */
	@Override
	public void afterBindData(EventObject eventobject) {
		super.afterBindData(eventobject);
		setBillStatus();
		DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
		String billstatus = (String) this.getModel().getValue("billstatus");
		this.getView().setVisible(false, new String[]{"viewbidevaluationbtn"});
		if (project != null) {
			//非成交,  不显示成交通知书按钮
			if (!StringUtils.equals(billstatus, "C")) {
				this.getView().setVisible(false, new String[]{"winnotice", "thanksletter"});
			} else {
				this.getView().setVisible(true, new String[]{"winnotice", "thanksletter"});
			}

			boolean isBidOpen = project.getBoolean("bidopen");
			boolean isBidEvaluation = project.getBoolean("bidevaluation");
			if(isBidEvaluation) {
				this.getView().setVisible(true, new String[]{"viewbidevaluationbtn"});
			} else {
				this.getView().setVisible(false, new String[]{"viewbidevaluationbtn"});
			}
			// 未唱标的 可以设置评标方法
			if (!isBidOpen) {
				this.getView().setEnable(false, new String[]{"evaluatedecideway"});
				Object decide = this.getModel().getValue("evaluatedecideway");
				if (decide == null && StringUtils.equals(billstatus, "D")) {
					this.getView().setEnable(true, new String[]{"evaluatedecideway"});
					// 设置默认评标方法
					this.getModel().setValue("evaluatedecideway",getDecideWayToWhetherHideScore());
				}
			} else {
				this.getView().setEnable(false, new String[]{"evaluatedecideway"});
			}
		}
		setScoreByDecideWay();
		String appId = this.getModel().getDataEntityType().getAppId();
		boolean enable = SystemParamHelper.getSystemParameter(appId,
				OrgUnitHelper.ROOT_ORG_ID, "enable");
		if (!enable) {
			this.getView().setVisible(false, new String[]{ "issendwinnotice", "issendthanksletter", "winnotice", "thanksletter" });
		}   else {
			this.getView().setVisible(true, new String[]{ "issendwinnotice", "issendthanksletter", "winnotice", "thanksletter" });
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
		Set<Boolean> flags = new HashSet<>();
		if (bidSectionColl != null && bidSectionColl.size() > 0) {
			for (int i = 0; i < bidSectionColl.size(); i++) {
				boolean isSendWinNotice = bidSectionColl.get(i).getBoolean("issendwinnotice");
				flags.add(isSendWinNotice);
				// 比率按百分数显示
				DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
				DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
				DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
				if (supplierColl != null && supplierColl.size() > 0) {
					for (int j = 0; j < supplierColl.size(); j++) {
						supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
						supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
						supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
						supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
					}
				}
				if (supplierFinalColl != null && supplierFinalColl.size() > 0) {
					for (int j = 0; j < supplierFinalColl.size(); j++) {
						supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
						supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
					}
				}
				if (supplierBackColl != null && supplierBackColl.size() > 0) {
					for (int j = 0; j < supplierBackColl.size(); j++) {
						supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
						supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
					}
				}
			}
			if (!flags.contains(true)) {
				this.getView().setVisible(false, new String[]{"bidconfirmdes", "bidconfirmfile_new"});
			}
		}
		this.getView().updateView("supplierentry");
		this.getView().updateView("supfinaldetail");
		this.getView().updateView("supbackdetail");

		controlListBtnStatus();
		DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
		if(bottomsection.size() <= 1) {
			setSectionVisible();
		}
		// 控制采购明细 分录中采购目录是否显示
		DynamicObject purtype = null;
		if(project != null) {
			String docType = project.getString("doctype");
			if(!StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), docType)
					&& StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), docType)) {
				// 仅商务采购文件时隐藏技术文件和技术轮次
				this.getView().setVisible(false, new String[]{"techfile", "techfile_new", "techrounds"});
			}
			purtype = project.getDynamicObject("purtype");
		}
		if(purtype != null) {
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bid_project");
			int bidtype =  bidProject.getInt("bidtype");
			// 采购目录不为空,根据采购类型控制采购目录显示或隐藏
			if (bidtype != 0) {
				this.getView().setVisible(false, new String[]{"botpurentrycontent"});
			} else {
				this.getView().setVisible(false, new String[]{"botmaterialid"});
				this.getView().setVisible(false, new String[]{"botmaterialname"});
				this.getView().setVisible(false, new String[]{"botmaterialdes"});
				this.getView().setVisible(false, new String[]{"botmodel"});
				this.getView().setVisible(false, new String[]{"botunit"});
				this.getView().setVisible(false, new String[]{"botqty"});
				this.getView().setVisible(false, new String[]{"botinclutaxprice"});
			}
		}

		if ("D".equals(billstatus) || "A".equals(billstatus) || "B".equals(billstatus) || "I".equals(billstatus)) {
			this.getView().setVisible(false, new String[]{"sendnoticeflag", "sendthanksletterflag"});
		} else {
			this.getView().setVisible(true, new String[]{"sendnoticeflag", "sendthanksletterflag"});
		}

		setRoundsVisible();
	}

	/**
	 * 设置商务和技术轮次的显示和隐藏
	 */
	protected void setRoundsVisible() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
		if (bidproject == null) {
			return;
		}
		long id = bidproject.getLong("id");
		String tenappid;
		if (this.getModel().getDataEntityType().getAppId().equals("bid")) {
			tenappid = "ten";
		} else {
			tenappid = "resp";
		}
		boolean flag = QueryServiceHelper.exists(tenappid + "_online_bid_detail", new QFilter[]{new QFilter("bidproject", "=", id)});
		if (!flag) {
			this.getView().setVisible(false, new String[]{"bussrounds", "techrounds"});
		}
	}

	protected void setSectionVisible() {

		SplitContainer splitContainer =
						this.getControl("splitcontainerap");
		if (splitContainer == null) {
			return;
		}

		EntryGrid enGrid =
						this.getControl("bottomsection");
		enGrid.selectRows(0, true);
		splitContainer.hidePanel(SplitDirection.left, true);
	}

	private void setScoreByDecideWay() {

		 DynamicObject decide =(DynamicObject) this.getModel().getValue("evaluatedecideway");
		 if(decide!=null){
		 String evaname= decide.getString("name");
		 if(evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin", new Object[0]))){
			 this.getView().setVisible(false, new String[]{"score"});
		 }else {
			 this.getView().setVisible(true, new String[]{"score"});
		 }
		  }else {
			 this.getView().setVisible(false, new String[]{"score"});
		 }
	}

}
