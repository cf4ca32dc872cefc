/*
 * Backs the edit form of a bid payment bill, which lists the suppliers whose payments are checked,
 * grouped by bid section. On a new bill, beforeBindData builds the header and the section and
 * supplier rows from the project id and pay-list ids passed in as form parameters. It then fills
 * each row with its latest return record and its payment voucher attachments, and picks view or
 * edit status from the user's roles and project membership. Clicks on the supplier grid store the
 * selected rows and open return reasons. Save and submit are checked for missing payment details.
 * When the bill is not open, afterBindData copies each row's attachments into the page cache, and
 * a successful close writes them back to the pay-file records.
 */
package kd.scm.bid.formplugin.bill;

import com.alibaba.fastjson.JSONArray;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidPayFileService;
import kd.scm.bid.business.bill.serviceImpl.BidPayFileServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.entity.BidPayConstant;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * Form plugin that listens to its own grids: row clicks on the section grid, and cell clicks on
 * the supplier grid, where the selection is saved and return reasons are opened.
 */
public class BidPayEditUI extends AbstractBillPlugIn implements RowClickEventListener, UploadListener,
        CellClickListener {

	/**
	 * One service instance per plugin, used only to find the pay-file record that holds a pay-list
	 * row's voucher attachments.
	 */
	private IBidPayFileService bidPayFileService = new BidPayFileServiceImpl();

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 获取模型
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		// Kept so the permission check below can switch the form between view and edit status.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 加载标段信息
		DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
		// Rows are built only when the bill has no sections yet. The custom parameter "bidproject"
		// arrives as a string id and is parsed to a long, so a missing parameter fails here.
		if (bidsection == null || bidsection.size() == 0) {
			String bidproject = (String) this.getView().getFormShowParameter().getCustomParam("bidproject");
			DynamicObject bProject = BusinessDataServiceHelper
					.loadSingle(Long.parseLong(bidproject),
							this.getAppId() + "_project");
			generBasicInfo(dataEntity, bProject);
			generPayMsg(dataEntity, bProject);
		}
		// 加载打回信息和付款凭证附件
		if (bidsection != null) {
			// Runs for every row, whether it was just generated or loaded with an existing bill,
			// so return data and vouchers always reflect the pay-list and pay-file records.
			Iterator<DynamicObject> bidsectionIter = bidsection.iterator();
			while (bidsectionIter.hasNext()) {
				DynamicObject sectionRow = bidsectionIter.next();
				DynamicObjectCollection supplierentry = sectionRow.getDynamicObjectCollection("supplierentry");
				Iterator<DynamicObject> supplierEntryIter = supplierentry.iterator();
				while (supplierEntryIter.hasNext()) {
					DynamicObject row = supplierEntryIter.next();
					// 打回信息
					DynamicObject payRecord = BusinessDataServiceHelper
							.loadSingle(row.get("paylistid"),
									this.getAppId() + "_pay_list");
					// Return records accumulate on the pay-list record, and only the last row is
					// copied. For example, with three returns the time, user and reason come from
					// index 2.
					DynamicObjectCollection payback = payRecord.getDynamicObjectCollection("payback");
					if (payback != null && payback.size() > 0) {
						DynamicObject packRow = payback.get(payback.size() - 1);
						row.set("backtime", packRow.get("backtime"));
						row.set("backuser", packRow.get("backuser"));
						row.set("reason", packRow.get("freason"));
					}
					DynamicObject file = this.bidPayFileService.getOneFileRecordByPaylistid(row.getLong("paylistid"), "id");
					if (null != file) {
						// Attachments are read from the pay-file form's "attachmentpanelap" panel,
						// keyed by the file record id.
						List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(this.getAppId() + "_pay_file", file.get("id"), "attachmentpanelap");
						List<DynamicObject> attachmentList = BidFileHelper.copyToEntryAttachment(attachments);
						DynamicObjectCollection certificate_new = row.getDynamicObjectCollection("certificate_new");
						// Clearing first keeps the row from showing the same attachment twice when
						// data is bound again.
						certificate_new.clear();
						attachmentList.forEach(attachment -> certificate_new.addNew().set("fbasedataid", attachment));
					    int num = attachments.size();
					    // The count in "certificate" is what the save and submit checks read; zero
					    // means no payment voucher.
					    row.set("certificate",num);
					}
				}
			}
		}
		// 截止时间取项目的开标截止时间
		DynamicObject bidproject = this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject");
		// The project is reloaded by its key from the full project entity so that its open-bid
		// deadline can be read and copied into "endtime".
		bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), this.getAppId() + "_project");
		this.getView().getModel().getDataEntity(true).set("endtime", bidproject.get("bidopendeadline"));
		RequestContext context = RequestContext.get();
		String userId = context.getUserId();
		String formId = ((BillView) e.getSource()).getFormId();
		Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.parseLong(userId));
		// Users holding the bid-admin role for this form's app skip the membership checks and keep
		// the status they opened with.
		if (!roles.contains(this.getBidAdminRoleID(formId))) {
			// 是否负责人权限判断
			Long projectId = dataEntity.getDynamicObject("bidproject").getLong("id");
			if (projectId != 0L) {
				QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
				QFilter qFilter1 = new QFilter("bidproject", "=", projectId);
				// Only leader and member rows whose responsibility text contains "16" count toward
				// edit rights; the value is used as it stands.
				QFilter qFilter2 = new QFilter("respbusiness", "like", "%16%");
				QFilter qFilter3 = new QFilter("isdirector", "=", "1");
				qFilter.and(qFilter1).and(qFilter2).and(qFilter3);
				DynamicObject[] leaders = BusinessDataServiceHelper
						.load("bid_leadermemberentity",
								"entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});
				QFilter qFilter4 = new QFilter("user", "=", Long.parseLong(userId));
				qFilter4.and(qFilter1).and(qFilter2);
				DynamicObject[] members = BusinessDataServiceHelper
						.load("bid_memberentity",
								"entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter4});
				// Demotes to view when the user is neither a responsible leader-director nor a
				// responsible member.
				if ((null == leaders || leaders.length < 1) && (null == members || members.length < 1)) {
					formShowParameter.setStatus(OperationStatus.VIEW);
				}
				QFilter qFilter5 = new QFilter("user", "=", Long.parseLong(userId));
				qFilter5.and(new QFilter("bidproject", "=", projectId)).and(new QFilter("isdirector", "=", "1"));
				DynamicObject[] isdirectorMembers = BusinessDataServiceHelper
						.load("bid_memberentity",
								"entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter5});
				// This check comes after the demotion, so a member marked as director gets edit
				// status even if the previous check set view.
				if (isdirectorMembers.length > 0) {
					formShowParameter.setStatus(OperationStatus.EDIT);
				}
			}
		}
		// 刷新控件
		this.getView().updateView("bidsection");
		this.getView().updateView("supplierentry");
		this.getView().updateView("endtime");
	}

	/**
	 * Chooses the admin role id by the text before the first underscore of the form id. For
	 * example, "bid_pay" splits to ["bid", "pay"] and gets the first constant, a "rebm_" form gets
	 * the second, and anything else, or a null or empty id, gets an empty string that matches no
	 * role.
	 */
	public String getBidAdminRoleID(String formId) {
		if (formId != null && !"".equals(formId)) {
			String[] s = formId.split("_");
			if (s.length > 0) {
				if ("bid".equals(s[0])) {
					return "/FFXFSRKI73+";
				}
				if ("rebm".equals(s[0])) {
					return "/V6OAY0JH+8R";
				}
			}
		}
		return "";
	}

	public void generBasicInfo(DynamicObject dataEntity, DynamicObject bProject) {
		// The "type" custom parameter is copied as it was passed; the cost type is always set to
		// "01" and the bill starts open.
		String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
		String respbusiness = this.getBidProjectRespbusiness(bProject);
		// The project reference is loaded through the lookup entity that matches the app id,
		// "bidproject_f7" or "rebm_bidproject_f7".
		if (StringUtils.equals("bid",this.getAppId())) {
			dataEntity.set("bidproject", BusinessDataServiceHelper
					.loadSingle(bProject.getPkValue(), "bidproject_f7"));
		} else {
			dataEntity.set("bidproject", BusinessDataServiceHelper
					.loadSingle(bProject.getPkValue(), "rebm_bidproject_f7"));
		}
		dataEntity.set("org", bProject.get("org"));
		dataEntity.set("respbusiness", respbusiness);
		dataEntity.set("isOpen", true);
		dataEntity.set("entitytypeid", this.getAppId() + "_pay");
		dataEntity.set("type", type);
		dataEntity.set("costtype", "01");
	}

	public void generPayMsg(DynamicObject dataEntity, DynamicObject bidProject) {
		// 获取付款列表
		List<Long> paylistids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("paylistid");
		String selectStr = "id,status,type,sectionname,supplier,suresum,realsum,paytime,certificate," +
				"explain,payback,payback.freason,payback.backuser,payback.backtime";
		DynamicObject[] loads = BusinessDataServiceHelper.load(this.getAppId() + "_pay_list", selectStr, new QFilter[]{new QFilter("id", "in", paylistids)});
		//按标段分组
		Map<String, List<DynamicObject>> sectionList = Arrays.stream(loads)
				.collect(Collectors.groupingBy(item -> {
					String sectionname = item.getString("sectionname");
					// Records with a blank section name are grouped under the localized default
					// section label, so they fall in the same group as the single-section row
					// built below.
					return StringUtils.isBlank(sectionname) ? ResManager.loadKDString("标段一", "BidPayListUI_42", "scm-bid-formplugin", new Object[0]) : sectionname;
				}));
		boolean enablemultisection = bidProject.getBoolean("enablemultisection");
		//生成标段信息
		DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
		// With multiple sections enabled, one section row is added per distinct group key, in the
		// map's iteration order. Otherwise exactly one row is added, with the default label.
		if (enablemultisection) {
			//多标段
			for (Map.Entry entry : sectionList.entrySet()) {
				Object key = entry.getKey();
				DynamicObject sectionRow = bidsection.addNew();
				sectionRow.set("sectionname", key);
			}
		} else {
			DynamicObject sectionRow = bidsection.addNew();
			sectionRow.set("sectionname", ResManager.loadKDString("标段一", "BidPayListUI_42", "scm-bid-formplugin", new Object[0]));
		}
		//生成标段分录
		//设置标段
		Iterator<DynamicObject> bidsectionIter = bidsection.iterator();
		while (bidsectionIter.hasNext()) {
			DynamicObject section = bidsectionIter.next();
			// Supplier rows are found by matching the section row's name to the group keys built
			// above.
			List<DynamicObject> payList = sectionList.get(section.getString("sectionname"));
			DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
			for (DynamicObject payRecord : payList) {
				DynamicObject row = supplierentry.addNew();
				row.set("status", payRecord.get("status"));
				row.set("entrytype", payRecord.get("type"));
				row.set("supplier", payRecord.get("supplier"));
				row.set("suresum", payRecord.get("suresum"));
				row.set("realsum", payRecord.get("realsum"));
				row.set("paytime", payRecord.get("paytime"));
				row.set("explain", payRecord.get("explain"));
				// The pay-list primary key is stored on each row; every later lookup of return
				// data and attachments goes through this id.
				row.set("paylistid", payRecord.getPkValue());
			}
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		// 获取当前对象
		DynamicObject pay = this.getModel().getDataEntity(true);
		DynamicObject bidProject = pay.getDynamicObject("bidproject");
		// These project flags and the bill type decide whether the left panel of the split
		// container is collapsed below.
		boolean isdeposit = bidProject.getBoolean("isdeposit");
		boolean issupplierget = bidProject.getBoolean("issupplierget");
		int type = pay.getInt("type");
		// 设置分隔条
		SplitContainer splitContainer = (SplitContainer) this.getControl("sectionsplitcontainer");
		// 获取是否多标段
		boolean enablemultisection = bidProject.getBoolean("enablemultisection");
		//设置单据编码
		DynamicObject org = pay.getDynamicObject("org");
		Object orgPk = null;
		if (org != null) {
			orgPk = org.getPkValue();
		} else {
			// Without an org on the bill, the current request's org is used to look up the code
			// rule.
			orgPk = RequestContext.get().getOrgId();
		}
		if (orgPk != null) {
			Boolean isExit = CodeRuleServiceHelper.isExist(this.getAppId() + "_pay",
					pay, orgPk.toString());
			String billno = pay.getString("billno");
			// When no code rule exists for the pay bill and no bill number was set, the project's
			// bill number is reused as this bill's number.
			if (!isExit && StringUtils.isBlank(billno)) {
				String string = pay.getDynamicObject("bidproject").getString("billno");
				pay.set("billno", string);
				this.getView().updateView("billno");
			}
		}
		// 单据状态为I时隐藏操作按钮并禁用附件面板
		String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
		// Bills in status "I" lose their operation buttons, and their attachment panel is
		// disabled.
		if (StringUtils.equals(billstatus, "I")) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap", "save", "submit", "audit"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanel1"});
		}
		if (null != splitContainer) {
			// The second argument is false only for a multi-section project with a non-zero type
			// that requires a deposit or supplier fetch; every other case passes true.
			if (!enablemultisection) {
				// 设置左侧面板是否展开
				splitContainer.changeFlexStatus(SplitDirection.left, true);
			} else {
				if (0 == type) {
					// 类型为0时设置左侧面板是否展开
					splitContainer.changeFlexStatus(SplitDirection.left, true);
				} else {
					if (isdeposit || issupplierget) {
						// 设置左侧面板是否折叠
						splitContainer.changeFlexStatus(SplitDirection.left, false);
					} else {
						splitContainer.changeFlexStatus(SplitDirection.left, true);
					}
				}
			}
		}
		// 设置供应商列字体颜色
		EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
		DynamicObjectCollection bidSections = pay.getDynamicObjectCollection("bidsection");
		// Only the first section's supplier rows are colored here, so at least one section row
		// must exist when data is bound.
		DynamicObjectCollection supllierEntry = bidSections.get(0).getDynamicObjectCollection("supplierentry");
		this.changeEntryFieldColor(grid, supllierEntry);
		boolean isopen = pay.getBoolean("isOpen");
		// An open bill shows the reason column and hides the save bar. It sets the grid's "l"
		// property to 55 for the paid amount, pay time and explanation columns, and the closed
		// branch sets it to 0.
		if (isopen) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"reason"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
			grid.setColumnProperty("realsum", "l", 55);
			grid.setColumnProperty("paytime", "l", 55);
			grid.setColumnProperty("explain", "l", 55);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"reason"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
			grid.setColumnProperty("realsum", "l", 0);
			grid.setColumnProperty("paytime", "l", 0);
			grid.setColumnProperty("explain", "l", 0);
			// A bill that is not open is always forced into edit status, whatever status the
			// permission check chose.
			this.getView().setStatus(OperationStatus.EDIT);
			for (int i = 0; i < bidSections.size(); i++) {
				DynamicObject section = bidSections.get(i);
				DynamicObjectCollection supllierEntrys = section.getDynamicObjectCollection("supplierentry");
				for (int j = 0; j < supllierEntrys.size(); j++) {
					Long paylistId = supllierEntrys.get(j).getLong("paylistid");
					DynamicObject file = this.bidPayFileService.getOneFileRecordByPaylistid(paylistId, "id");
					if (null != file) {
						List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(this.getAppId() + "_pay_file", file.get("id"), "attachmentpanelap");
						int num = attachments.size();
						for (int k = 0; k < num; k++) {
							// Each attachment is cached as JSON under
							// "<payId>_file_<section>_<row>_<index>". For example, pay 100,
							// section 0, row 1, third attachment gives "100_file_0_1_2".
							// afterDoOperation reads the same keys after a close.
							this.getPageCache().put(pay.getString("id") + "_file_" + i + "_" + j + "_" + k, JSONArray.toJSONString(attachments.get(k)));
						}
						// The count and the file record id are cached only for rows that have a
						// file record. On close, rows without a cached id are handled by looking
						// up their file record again.
						this.getPageCache().put(pay.getString("id") + "_" + i + "_" + j + "_filesize", num + "");
						this.getPageCache().put(pay.getString("id") + "_" + i + "_" + j + "_fileId", file.get("id").toString());
					}
				}
			}
			this.getView().updateView("bidsection");
			this.getView().updateView("supplierentry");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
		// The rows are read through the grid's model because this runs before data binding has set
		// up the form.
		IEntryOperate operate = (IEntryOperate) grid.getModel();
		DynamicObjectCollection supllierEntry = operate.getEntryEntity("supplierentry");
		// 设置供应商列字体颜色
		this.changeEntryFieldColor(grid, supllierEntry);
		
		//绑定行单击事件
		EntryGrid entryGrid4Session=this.getView().getControl("bidsection");
		// Row clicks on the section grid are used to restore the supplier selection that cellClick
		// saved for that section.
		entryGrid4Session.addRowClickListener(this);

		// 绑定单元格单击事件
		grid.addCellClickListener(this);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		DynamicObject pay = this.getModel().getDataEntity(true);
		DynamicObjectCollection sections = pay.getDynamicObjectCollection("bidsection");
		for (int i = 0; i < sections.size(); i++) {
			// Drops the per-section selection keys "<payPk>_<section>" that cellClick wrote; the
			// attachment keys are not touched here.
			this.getPageCache().remove(pay.getPkValue() + "_" + i);
		}
	}
	
	public void entryRowClick(RowClickEvent rowclickevent) {
		RowClickEventListener.super.entryRowClick(rowclickevent);
		//判断是哪个表格出发的切换
		DynamicObject pay = this.getModel().getDataEntity(true);
		EntryGrid entryGrid=(EntryGrid) rowclickevent.getSource();
		String entryKey=entryGrid.getEntryKey();
		// Only clicks on the section grid are handled; other grids pass through.
		if("bidsection".equals(entryKey)) {
			// 切换标段后恢复供应商分录的选中行
			int selectSection = rowclickevent.getRow();
			pay.getDynamicObjectCollection("bidsection").get(selectSection);
			// 取缓存信息
			String temp = this.getPageCache().get(pay.getPkValue() + "_" + selectSection);
			if (null != temp && !temp.equals("")) {
				// The cached value has a trailing comma, such as "0,2,". String.split drops
				// trailing empty strings, so this gives ["0","2"] and reselects rows 0 and 2.
				String[] ary = temp.split(",");
				int[] selectRows = new int[ary.length];
				for (int i = 0; i < ary.length; i++) {
					selectRows[i] = Integer.parseInt(ary[i]);
				}
				EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
				// Rows are reselected with the first entry as the focused row.
				grid.selectRows(selectRows, 0);
			}
		}
	}

	/**
	 * 设置字段颜色
	 */
	private void changeEntryFieldColor(EntryGrid grid, DynamicObjectCollection supllierEntry) {
		// 给状态加字体颜色
		String[] sColor = BidPayConstant.colorFields();
		List<CellStyle> styles = new ArrayList(supllierEntry.size());
		for (int j = 0; j < supllierEntry.size(); j++) {
			DynamicObject entry = supllierEntry.get(j);
			int status = entry.getInt("status");
			CellStyle style = new CellStyle();
			style.setRow(j);
			style.setFieldKey("status");
			// Each row gets one style on the "status" column only; other columns keep their
			// default color.
			style.setForeColor(sColor[status]);
			styles.add(style);
		}
		grid.setCellStyle(styles);
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		DynamicObject pay = this.getModel().getDataEntity(true);
		pay.getBoolean("isOpen");
		EntryGrid grid1 = (EntryGrid) this.getView().getControl("supplierentry");
		// The supplier selection is saved before the row check below, so clicks on the header (row
		// below zero) still save it.
		int[] selectRows = grid1.getSelectRows();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selectRows.length; i++) {
			String str = selectRows[i] + ",";
			sb.append(str);
		}
		int selectSection = this.getModel().getEntryCurrentRowIndex("bidsection");
		// Stored under "<payPk>_<current section index>", the key that entryRowClick and
		// beforeClosed use.
		this.getPageCache().put(pay.getPkValue() + "_" + selectSection, sb.toString());
		// 获取点击的供应商分录
		int row = cellClickEvent.getRow();
		if (row < 0) {
			return;
		}
		EntryGrid grid = (EntryGrid) cellClickEvent.getSource();
		IEntryOperate operate = (IEntryOperate) grid.getModel();
		DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
		Long paylistid = supplierEntry.getLong("paylistid");
		supplierEntry.getString("status");
		String itemName = cellClickEvent.getFieldKey();
		// Only the "reason" column opens a form, and only when the row has a non-empty reason.
		if ("reason".equals(itemName)) {
			String reason = supplierEntry.getString("reason");
			if (!"".equals(reason)) {
				Map<String, Object> map = new HashMap<>(10);
				// 模型号 _实体号
				String appId = this.getModel().getDataEntityType().getAppId();
				// The pay-list record named by the row's paylistid is shown in a modal window,
				// read-only, with its return reasons.
				String formId = appId + "_pay_list";
				map.put("formId", formId);
				map.put("pkId", paylistid.toString());
				FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setStatus(OperationStatus.VIEW);
				// 窗口标题：
				showParameter.setCaption(ResManager.loadKDString("打回原因", "BidPayEditUI_0", "scm-bid-formplugin",
						new Object[0]));
				this.getView().showForm(showParameter);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Handles the pay-file dialog's return. It writes the returned size into the clicked field
		// and row, such as an attachment count in "certificate".
		if (("bid_pay_file").equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
				String clickFieldName = (String) map.get("clickFieldName");
				Integer clickRow = (Integer) map.get("clickRow");
				Integer size = (Integer) map.get("size");
				// clickRow is unboxed, so return data without "clickRow" throws here.
				this.getModel().setValue(clickFieldName, size, clickRow.intValue());
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		DynamicObject pay = this.getModel().getDataEntity(true);
		// Both save and submit run the same checks over every section and supplier row.
		if (StringUtils.equals(operate.getOperateKey(), "save") || StringUtils.equals(operate.getOperateKey(), "submit")) {
			DynamicObject tempBidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
			boolean isdeposit = tempBidProject.getBoolean("isdeposit");
			boolean isEmpty = false;
			String msg = "";
			// 判断实付金额
			DynamicObjectCollection bidSections = pay.getDynamicObjectCollection("bidsection");
			for (int i = 0; i < bidSections.size(); i++) {
				DynamicObject section = bidSections.get(i);
				String sName = section.getString("sectionname");
				DynamicObjectCollection supllierEntrys = section.getDynamicObjectCollection("supplierentry");
				for (int j = 0; j < supllierEntrys.size(); j++) {
					DynamicObject entry = supllierEntrys.get(j);
					DynamicObject supplier = entry.getDynamicObject("supplier");
					BigDecimal realsum = entry.getBigDecimal("realsum");
					int certificate = entry.getInt("certificate");
					String explain = entry.getString("explain");
					// A zero paid amount requires an explanation. A non-zero amount requires both
					// a pay time and at least one voucher, with the pay time checked first.
					if (realsum.compareTo(BigDecimal.ZERO) == 0) {
						if (null == explain || "".equals(explain)) {
							isEmpty = true;
							// Deposit projects name both the section and the supplier in the
							// message; other projects name only the supplier.
							if (isdeposit) {
								msg = String.format(
										ResManager.loadKDString("标段【%1$s】的【%2$s】供应商，实付金额为0，缴费说明不允许为空。",
												"BidPayEditUI_1", "scm-bid-formplugin", new Object[0]), sName, supplier.getString("name"));
							} else {
								msg = String.format(
										ResManager.loadKDString("%s供应商，实付金额为0，缴费说明不允许为空。", "BidPayEditUI_4", "scm-bid-formplugin", new Object[0]), supplier.getString("name"));
							}
							// break ends only the current section's row loop. The check after it
							// stops the whole operation at the first section that has a failing
							// row.
							break;
						}
					} else if (certificate == 0 || null == entry.get("paytime")) {
						isEmpty = true;
						if (isdeposit) {
							if (null == entry.get("paytime")) {
								msg = String.format(
										ResManager.loadKDString(
												"标段【%1$s】的【%2$s】供应商，实付金额不为0，缴费日期不允许为空。",
												"BidPayEditUI_5", "scm-bid-formplugin", new Object[0]), sName,
										supplier.getString("name"));
							} else if (certificate == 0) {
								msg = String.format(
										ResManager.loadKDString("标段【%1$s】的【%2$s】供应商，实付金额不为0，付款凭证不允许为空。",
												"BidPayEditUI_6", "scm-bid-formplugin", new Object[0]),
										sName, supplier.getString("name"));
							}
							break;
						}
						if (null == entry.get("paytime")) {
							msg = String
									.format(ResManager.loadKDString("%s供应商，实付金额不为0，缴费日期不允许为空。",
											"BidPayEditUI_7", "scm-bid-formplugin", new Object[0]),
											supplier.getString("name"));
						} else if (certificate == 0) {
							msg = String.format(ResManager.loadKDString("%s供应商，实付金额不为0，付款凭证不允许为空。", "BidPayEditUI_8", "scm-bid-formplugin", new Object[0]), supplier.getString("name"));
						}
						break;
					}
				}
				if (isEmpty) {
					this.getView().showTipNotification(msg);
					// Cancelling here stops the save or submit, and the tip shows the first
					// problem found.
					args.setCancel(true);
					return;
				}
			}
		}
		if (StringUtils.equals(operate.getOperateKey(), "unaudit")) {
			QFilter bidprojectQFilter = new QFilter("bidproject", "=", pay.getDynamicObject("bidproject").getPkValue());
			Set<String> statusSet = new HashSet<>();
			statusSet.add("D");//未开始
			statusSet.add("A");//暂存
			QFilter statusQFilter = new QFilter("billstatus", "in", statusSet);
			// Unaudit is allowed only while the project has an open-bid bill in status D or A;
			// otherwise it is cancelled with a tip.
			boolean exists = QueryServiceHelper.exists(this.getAppId() + "_bidopen", new QFilter[]{bidprojectQFilter, statusQFilter});
			if (!exists) {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("开标单状态不是未开始/暂存，不允许进行反审核！", "BidConfirmUI_01", "scm-bid-formplugin",
						new Object[0]));
				return;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String key = afterDoOperationEventArgs.getOperateKey();
		if (StringUtils.equals(key, "close") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// After a successful close the model is marked unchanged, and the attachment writes
			// below go straight to the pay-file records.
			this.getModel().setDataChanged(false);
			DynamicObject pay = this.getModel().getDataEntity(true);
			boolean isopen = pay.getBoolean("isOpen");
			// Only bills that are not open were cached in afterBindData, so only they are written
			// back.
			if (!isopen) {
				// 关闭后用缓存中的附件更新付款凭证
				DynamicObjectCollection bidSections = pay.getDynamicObjectCollection("bidsection");
				for (int i = 0; i < bidSections.size(); i++) {
					DynamicObject section = bidSections.get(i);
					DynamicObjectCollection supllierEntrys = section.getDynamicObjectCollection("supplierentry");
					for (int j = 0; j < supllierEntrys.size(); j++) {
						Long paylistId = supllierEntrys.get(j).getLong("paylistid");
						String fileId = this.getPageCache().get(pay.getString("id") + "_" + i + "_" + j + "_fileId");
						if (null != fileId && !"".equals(fileId)) {
							// The size key is written together with the fileId key in
							// afterBindData, so it exists whenever a fileId was found.
							int num = Integer.parseInt(this.getPageCache().get(pay.getString("id") + "_" + i + "_" + j + "_filesize"));
							List<Map<String, Object>> attachments = new ArrayList();
							if (0 != num) {
								for (int k = 0; k < num; k++) {
									String temp = this.getPageCache().get(pay.getString("id") + "_file_" + i + "_" + j + "_" + k);
									Map<String, Object> map = (Map<String, Object>) JSONArray.parse(temp);
									String url = (String) map.get("url");
									// The cached URL is reduced to a decoded file path by
									// getUrlPath before upload.
									map.put("url", getUrlPath(url));
									attachments.add(map);
								}
								// 先删除污数据
								try (TXHandle h = TX.requiresNew()) {
									try {
										BidFileHelper.removeAllFile("bid_pay_file", fileId, "attachmentpanelap");
									} catch (Throwable ex) {
										h.markRollback();
										throw ex;
									}
								}
								// 上传新缓存中的附件
								AttachmentServiceHelper.upload("bid_pay_file", fileId, "attachmentpanelap", attachments);
							} else {
								// 先删除污数据
								try (TXHandle h = TX.requiresNew()) {
									try {
										BidFileHelper.removeAllFile("bid_pay_file", fileId, "attachmentpanelap");
									} catch (Throwable ex) {
										h.markRollback();
										throw ex;
									}
								}
								// With zero cached attachments the files are removed and the
								// pay-file record itself is deleted.
								MainEntityType t = EntityMetadataCache.getDataEntityType("bid_pay_file");
								BusinessDataServiceHelper.delete(t, new Object[]{fileId});
							}
						} else {
							// Rows with no cached file id look up their file record; if one
							// exists, its attachments and the record itself are deleted.
							DynamicObject file = this.bidPayFileService.getOneFileRecordByPaylistid(paylistId, "id");
							if (null != file) {
								String pkId = file.get("id").toString();
								// 先删除污数据
								try (TXHandle h = TX.requiresNew()) {
									try {
										BidFileHelper.removeAllFile("bid_pay_file", pkId, "attachmentpanelap");
									} catch (Throwable ex) {
										h.markRollback();
										throw ex;
									}
								}
								MainEntityType t = EntityMetadataCache.getDataEntityType("bid_pay_file");
								BusinessDataServiceHelper.delete(t, new Object[]{pkId});
							}
						}
					}
				}
			}
		}
	}

	private static String getUrlPath(String url) {
		// Takes the text after "path=/", or the whole URL when that marker is absent, and cuts it
		// at "&kdedcba". It then URL-decodes it as UTF-8. For example,
		// "x?path=/a%2Fb.pdf&kdedcba=1" gives "a/b.pdf".
		String[] urlArr = url.split("path=/");
		try {
			if (urlArr.length > 1) {
				String[] desUrlArr = urlArr[1].split("&kdedcba");
				return URLDecoder.decode(desUrlArr[0], "UTF-8");
			} else {
				String[] desUrlArr = urlArr[0].split("&kdedcba");
				return URLDecoder.decode(desUrlArr[0], "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so the wrapped exception is not expected to occur.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取项目中负责缴费业务的成员，以逗号分隔
	 */
	public String getBidProjectRespbusiness(DynamicObject bidProject) {
		String temp = "";
		StringBuilder sb = new StringBuilder();
		// A null project gives an empty string.
		if (null != bidProject) {
			DynamicObjectCollection memberEntry = bidProject.getDynamicObjectCollection("memberentity");
			RespBusiness rb = RespBusiness.valueOf("BidPay");
			for (int i = 0; i < memberEntry.size(); i++) {
				DynamicObject member = memberEntry.get(i);
				DynamicObject user = member.getDynamicObject("user");
				String respbusiness = member.getString("respbusiness");
				// Matches by substring: any member whose responsibility text contains the BidPay
				// value is included.
				if (respbusiness.indexOf(rb.getVal()) >= 0) {
					sb.append(user.getPkValue());
					sb.append(',');
				}
			}
			if (sb.length() > 0) {
				// Trims the trailing comma. For example, users 11 and 12 give "11,12" rather than
				// "11,12,".
				temp = sb.substring(0, sb.length() - 1);
			}
		}
		return temp;
	}

	public String getAppId() {
		// Entity names are built as this value plus a suffix; with "bid", "_pay_list" becomes
		// "bid_pay_list".
		return "bid";
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	}
}
