/*
 * Fills a read-only view of the suppliers of one bid open, grouped by bid section, from the bid
 * project and bid open passed in as custom form parameters. afterBindData sets the bid status,
 * builds one section row per section and one supplier row per supplier entry, and masks the quoted
 * values and hides the attachments until the bid open counts as opened. It then hides columns
 * according to rate bidding, the bid-open select type, the open type and the revoke system
 * parameter. registerListener attaches this plugin to the supplier grid, so cellClick can open the
 * purchase detail form or the tender and revoke record form for the clicked supplier and the
 * selected section. Both clicks read bidProjectId and bidopenid from the same form parameters that
 * afterBindData used.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

public class BidSupplierBackBidEditPlugin extends AbstractFormPlugin implements CellClickListener {
	
	/**
	 * Used only to log a deadline string that cannot be parsed in afterBindData.
	 */
	private final Log LOG = LogFactory.getLog(this.getClass());
	
	/**
	 * The two values written to the bidstatus field. DEADLINE is set when the open deadline has
	 * passed, for a history form, or when an opened bid open shares the publish id.
	 */
	private static final String BIDDING = "bidding";
	private static final String DEADLINE = "deadline";

	/**
	 * bidOpenService and projectService are used by cellClick to reload the bid open and the full
	 * project before opening the purchase detail form.
	 */
	private IBidOpenService bidOpenService = new BidOpenServiceImpl();
	private IBidProjectService projectService = new BidProjectServiceImpl();
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// afterBindData fills the model with setValue calls. Clearing the changed flag here keeps
		// closing from treating those values as user edits.
		this.getModel().setDataChanged(false);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The revoke count is display-only. setRevokeBidNumberVisible may also hide it later,
		// depending on a system parameter.
		getView().setEnable(Boolean.FALSE, new String[] {"revokebidnumber"});
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
		String openType = (String)formShowParameter.getCustomParam("opentype");
		String bidOpenId = (String)formShowParameter.getCustomParam("bidopenid");
		String biddealinedate = (String)formShowParameter.getCustomParam("biddealinedate");
		String billFormId = (String)formShowParameter.getCustomParam("billFormId");
		DynamicObject bidProjectF7 = BusinessDataServiceHelper.loadSingle(bidProjectId, "bidproject_f7");
		// This value must be set before setRevokeBidNumberVisible runs at the end, because that
		// method reads bidproject.org from the data entity.
		this.getModel().setValue("bidproject", bidProjectF7); 
		// Computed once, before any rows are built. It decides both whether supplier values are
		// masked and whether the attachment columns are hidden.
		Boolean isHasBidOpen = checkIsHasBidOpen(bidProjectId,bidOpenId);
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,FormTypeConstants.getFormConstant("project",this.getClass()), "name,bidopendeadline,enablemultisection,isratebidding,bidopentype,doctype");
		// The flex status of the split container's left side changes only when the project does
		// not use multiple sections. The null check keeps a form without that control from
		// failing.
		if(!bidProject.getBoolean("enablemultisection")) {
			SplitContainer splitContainer = this.getControl("splitcontainerap");
			if(splitContainer !=null ){
				splitContainer.changeFlexStatus(SplitDirection.left, true);
			}
		}
		if(bidProject.getBoolean("isratebidding")) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"tenderprice","pricevat","supplier_pricevat","supplier_tenderprice","float_scale"});
		}else {
			this.getView().setVisible(Boolean.FALSE, new String[] {"rate"});
		}
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId,FormTypeConstants.getFormConstant("bidopen",this.getClass()));
		Object name = bidProject.get("name");
		Object bidOpenDeadline = bidProject.get("bidopendeadline");
		String bidOpenSelectType = bidProject.getString("bidopentype");
		String docType = bidProject.getString("doctype");
		
		this.getModel().setValue("bidname", name);
		// When billFormId equals the localized string with key BidSupplierBackBidEditPlugin_0, the
		// deadline comes from the biddealinedate parameter and the status is forced to DEADLINE
		// without comparing dates.
		if(ResManager.loadKDString("\u5f00\u6807\u5355\u5386\u53f2","BidSupplierBackBidEditPlugin_0", "scm-bid-formplugin", new Object[0]).equals(billFormId)) {
			this.getModel().setValue("biddealinedate", biddealinedate);
			this.getModel().setValue("bidstatus", DEADLINE);
		} else {
			this.getModel().setValue("biddealinedate", bidOpenDeadline);
			// bidding is over once the open deadline has passed
			if(bidOpenDeadline !=null) {
				String endTime =String.valueOf(bidOpenDeadline);
				// The deadline value is turned into text and parsed with this pattern. Its string
				// form must match, for example "2020-01-01 10:00:00", or the parse fails.
				SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date date = format.parse(endTime);
					Date date1 = new Date();
					int compareTo = date1.compareTo(date);
					// A positive result means the current time is strictly after the deadline. An
					// equal time still counts as BIDDING.
					if (compareTo > 0) {
						this.getModel().setValue("bidstatus", DEADLINE);
					}else {
						this.getModel().setValue("bidstatus", BIDDING);
					}
				} catch (ParseException e1) {
					// On a parse failure, bidstatus is left unset here. setBillstatus below can
					// still set DEADLINE.
					LOG.error(e1.getMessage(), e1);
				}
			} else {
				this.getModel().setValue("bidstatus", BIDDING);
			}
		}

		// This runs after the date check, so an opened bid open in the same publish overrides a
		// BIDDING status with DEADLINE.
		setBillstatus(bidOpen);
		DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
		if(!bidSectionColl.isEmpty()) {
			for (int i = 0; i < bidSectionColl.size(); i++) {
				DynamicObject bidSection = bidSectionColl.get(i);
				DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
				// createNewEntryRow returns the index of the new section row. It is kept so the
				// supplier rows below can be attached under it.
				int entryRow = this.getModel().createNewEntryRow("bidsection");
				this.getModel().setValue("entryid", bidSection.get("id"), entryRow);
				this.getModel().setValue("sectionname", bidSection.get("sectionname"), entryRow);
				for (int j = 0; j < supplierEntryColl.size(); j++) {
					DynamicObject supplierEntry = supplierEntryColl.get(j);
					// Making this section row current means each supplierentry row created next
					// belongs to it. For that reason the loop index j is the row index used in
					// every setValue of this iteration.
					this.getModel().setEntryCurrentRowIndex("bidsection", entryRow);
					this.getModel().createNewEntryRow("supplierentry");
					// mask quoted values until the bid has been opened
					if(!isHasBidOpen) {
						// Every supplier value column gets the same placeholder text, so no quoted
						// figure reaches the grid before opening.
						this.getModel().setValue("manager", "*****", j);
						this.getModel().setValue("tenderprice", "*****", j);
						this.getModel().setValue("pricevat", "*****", j);
						this.getModel().setValue("workday", "*****", j);
						this.getModel().setValue("rate", "*****", j);
						this.getModel().setValue("supplier_tenderprice", "*****", j);
						this.getModel().setValue("supplier_pricevat", "*****", j);
						this.getModel().setValue("float_scale", "*****", j);
					}else {
						this.getModel().setValue("manager", supplierEntry.get("supplier_manager"), j);
						this.getModel().setValue("workday", supplierEntry.get("supplier_workday"), j);
						if(supplierEntry.get("supplier_tenderprice") != null) {
							// Amounts are shown with thousands separators through fmtMicrometer.
							// For example, "1234567" becomes "1,234,567".
							this.getModel().setValue("tenderprice",fmtMicrometer(supplierEntry.getString("supplier_tenderprice")), j);
						}
						if(supplierEntry.get("supplier_taxrate") !=null) {
							BigDecimal tempTaxRate = supplierEntry.getBigDecimal("supplier_taxrate");
							// Stored rates are fractions shown as percentages. For example, 0.065
							// times 100 gives 6.500, scale 2 gives 6.50, and stripping zeros gives
							// "6.5". Likewise, 0.13 becomes "13".
							this.getModel().setValue("pricevat",tempTaxRate.multiply(new BigDecimal(100)).setScale(2,BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString(),j);
						}
						if(supplierEntry.get("supplier_rate") !=null) {
							BigDecimal tempRate = supplierEntry.getBigDecimal("supplier_rate");
							this.getModel().setValue("rate",tempRate.multiply(new BigDecimal(100)).setScale(2,BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString(),j);
						}
						if(supplierEntry.get("supplier_pricevat") != null) {
							this.getModel().setValue("supplier_pricevat",fmtMicrometer(supplierEntry.getString("supplier_pricevat")), j);
						}
						if(supplierEntry.get("supplier_exceptvat") != null) {
							// The supplier_exceptvat value is written into the
							// supplier_tenderprice column.
							this.getModel().setValue("supplier_tenderprice",fmtMicrometer(supplierEntry.getString("supplier_exceptvat")), j);
						}
						if(supplierEntry.get("float_scale") != null) {
							this.getModel().setValue("float_scale", supplierEntry.getString("float_scale"), j);
						}
						
					}
					if(bidProject.getBoolean("isratebidding")) {
						this.getView().setVisible(Boolean.FALSE, new String[] {"tenderprice","pricevat","supplier_pricevat","supplier_tenderprice","float_scale"});
					}else {
						this.getView().setVisible(Boolean.FALSE, new String[] {"rate"});
					}
					// The tender record filter covers every bid open of the project. If the
					// project has none, it falls back to the current bid open id alone. The query
					// runs once per supplier row.
					DynamicObjectCollection query = QueryServiceHelper.query(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "id",new QFilter[] { new QFilter("bidproject", "=", bidProjectId) });
					List<String> ids = new ArrayList<String>(16);
					if(query.size() != 0) {
						List<Long> id = query.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
						ids.addAll(id.stream().map(m -> String.valueOf(m)).collect(Collectors.toList()));
					} else {
						ids.add(String.valueOf(bidOpenId));
					}
					// Records are matched by project, section name, supplier and bid open. The
					// supplier entry must carry a supplier, because its primary key is read here.
					DynamicObject[] tenderrecord = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("tenderrecord",this.getClass()), "tender,ip,isillegalbid", new QFilter[] {
							new QFilter("bidproject", "=", bidProjectId),
							new QFilter("sectionname", "=", bidSection.getString("sectionname")),
							new QFilter("supplier", "=", supplierEntry.getDynamicObject("supplier").getPkValue()),
							new QFilter("curbidopenid", "in", ids)
					});
					// Suppliers that did not tender get only the supplier, the revoke count and
					// the tender record fields. Tendering suppliers also get the detail id, the
					// flag, the copied attachments and the purchase detail link.
					if(!supplierEntry.getBoolean("supplier_istender")) {
						this.getModel().setValue("supplier", supplierEntry.get("supplier"), j);
						this.getModel().setValue("revokebidnumber", supplierEntry.get("supplier_revokebidnumber"), j);
						// When tender records exist, the last element of the loaded array supplies
						// tender, ip and illegal-bid values. Otherwise the supplier entry's own
						// fields are used.
						this.getModel().setValue("tender",tenderrecord.length > 0 ? tenderrecord[tenderrecord.length - 1].get("tender") : supplierEntry.get("tender"), j);
						this.getModel().setValue("ip",tenderrecord.length > 0 ? tenderrecord[tenderrecord.length - 1].get("ip") : supplierEntry.get("supplier_ip"), j);
						this.getModel().setValue("isillegalbid",tenderrecord.length > 0 ? tenderrecord[tenderrecord.length - 1].get("isillegalbid") : supplierEntry.get("isillegalbid"), j);
						// The view-record link text is set only when tender records exist.
						// viewRecordHistory returns early on an empty value, so the click does
						// nothing for other rows.
						this.getModel().setValue("viewrecord",tenderrecord.length > 0 ? ResManager.loadKDString("\u67e5\u770b","BidSupplierBackBidEditPlugin_1", "scm-bid-formplugin", new Object[0]) :"", j);
					} else {
						this.getModel().setValue("detailid", supplierEntry.get("id"), j);
						this.getModel().setValue("supplier", supplierEntry.get("supplier"), j);
						this.getModel().setValue("istender", supplierEntry.get("supplier_istender"), j);
						// Each attachment collection of the new supplier row receives the
						// references from the matching supplier attachment collection.
						copyAttach((DynamicObjectCollection)this.getModel().getValue("techattach",j),supplierEntry.getDynamicObjectCollection("supplier_techattach"));
						copyAttach((DynamicObjectCollection)this.getModel().getValue("comattach",j),supplierEntry.getDynamicObjectCollection("supplier_comattach"));
						copyAttach((DynamicObjectCollection)this.getModel().getValue("tenattach",j),supplierEntry.getDynamicObjectCollection("supplier_tenattach"));
						copyAttach((DynamicObjectCollection)this.getModel().getValue("otherattach",j),supplierEntry.getDynamicObjectCollection("supplier_otherattach"));
						this.getModel().setValue("isfrombackbid", supplierEntry.get("supplier_isfrombackbid"), j);
						this.getModel().setValue("tender", supplierEntry.get("tender"), j);
						this.getModel().setValue("revokebidnumber", supplierEntry.get("supplier_revokebidnumber"), j);
						// This overwrites the tender value set two lines above whenever a tender
						// record exists.
						this.getModel().setValue("tender",tenderrecord.length > 0 ? tenderrecord[tenderrecord.length - 1].get("tender") : supplierEntry.get("tender"), j);
						this.getModel().setValue("ip",tenderrecord.length > 0 ? tenderrecord[tenderrecord.length - 1].get("ip") : supplierEntry.get("supplier_ip"), j);
						this.getModel().setValue("isillegalbid",tenderrecord.length > 0 ? tenderrecord[tenderrecord.length - 1].get("isillegalbid") : supplierEntry.get("isillegalbid"), j);
						this.getModel().setValue("viewrecord",tenderrecord.length > 0 ? ResManager.loadKDString("\u67e5\u770b","BidSupplierBackBidEditPlugin_1", "scm-bid-formplugin", new Object[0]) :"", j);
						this.getModel().setValue("purdetail", ResManager.loadKDString("\u67e5\u770b","BidSupplierBackBidEditPlugin_1", "scm-bid-formplugin", new Object[0]), j);
					}
				}
			}
			// Both grids are refreshed once after all rows are written. The first section is then
			// selected, so the supplier grid shows its rows.
			this.getView().updateView("bidsection");
			this.getView().updateView("supplierentry");
			clickFristRows();
		}
		
		if(!isHasBidOpen) {
			// Attachments are hidden as a whole, not masked, while the bid open does not count as
			// opened.
			this.getView().setVisible(Boolean.FALSE, new String[] {"techattach","comattach","tenattach","otherattach"});
		}
		setSupplierVisible(bidOpenSelectType,openType,docType);
		setRevokeBidNumberVisible();
	}

	/**
	 * Appends one new row to the target for each source row and copies only its fbasedataid
	 * reference. A null or empty source leaves the target unchanged, and calling this twice
	 * duplicates the rows.
	 */
	protected void copyAttach(DynamicObjectCollection newAttachFiles,DynamicObjectCollection oldAttachFiles) {
		if(CollectionUtils.isEmpty(oldAttachFiles)) {
			return;
		}
		oldAttachFiles.stream().forEach(item->{
			DynamicObject inviteAttach = newAttachFiles.addNew();
			inviteAttach.set("fbasedataid",item.getDynamicObject("fbasedataid"));
		});
	}

	/**
	 * Marks the bid status as deadline if any bid open of the same publish is already opened.
	 */
	protected void setBillstatus(DynamicObject  bidOpen) {
		// The load also returns the current bid open, which shares its own publish id, so its own
		// "O" status sets DEADLINE too.
		long bidpublishid = bidOpen.getLong("bidpublishid");
		QFilter filter = new QFilter("bidpublishid", "=", bidpublishid);
		String formConstant = FormTypeConstants.getFormConstant("bidopen",this.getClass());
		DynamicObject[] bidopenArr = BusinessDataServiceHelper.load(formConstant, "billstatus,sourcebillstatus",new QFilter[]{filter});
		Stream.of(bidopenArr).filter( item -> item.getString("billstatus").equals("O")).findAny()
		.ifPresent(el -> getModel().setValue("bidstatus", DEADLINE));
	}
	
	/**
	 * Selects the first section row only when at least one exists. With an empty section entry,
	 * nothing is selected.
	 */
	private void clickFristRows() {
		IDataModel dataModel = this.getModel();
        int sectionRowCount = dataModel.getEntryRowCount("bidsection");
        if (sectionRowCount > 0) {
            EntryGrid entryEntityGrid = this.getControl("bidsection");
            entryEntityGrid.selectRows(0, true);
        }
	}
	
	/**
	 * Columns are hidden by select type and open type. Under TECHBUSINESS, a technical open hides
	 * the price, rate, purchase detail and commercial attachment columns, while a business open
	 * hides the technical, tender and other attachments. Under BUSSINESSTECH, a technical open
	 * hides all of those except technical attachments, while a business open hides only technical
	 * attachments. Any other select type hides technical attachments only when docType equals the
	 * BUSSINESS open type.
	 */
	private void setSupplierVisible(String bidOpenSelectType,String openType,String docType) {
		if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenSelectType)) {
			if(StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)){
				this.getView().setVisible(Boolean.FALSE, new String[] {"rate","tenderprice","pricevat","purdetail","comattach","supplier_pricevat","supplier_tenderprice","float_scale"});
			}else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"techattach","tenattach","otherattach"});
			}
		}else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenSelectType)) {
			if(StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)){
				this.getView().setVisible(Boolean.FALSE, new String[] {"rate","tenderprice","pricevat","purdetail","comattach","tenattach","otherattach","supplier_pricevat","supplier_tenderprice","float_scale"});
			}else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"techattach"});
			}
		}else {
			if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"techattach"});
			}
		}
	}
	
	private void setRevokeBidNumberVisible() {
		long orgId = 0;
		// The app id of this form and the org of the bound bid project select the revoke system
		// parameter. If it is false, the revoke count column is hidden.
		String appId = this.getModel().getDataEntityType().getAppId();
		orgId = this.getModel().getDataEntity().getDynamicObject("bidproject").getDynamicObject("org")
				.getLong("id");
		boolean isRevoke = SystemParamHelper.getRevokeBidSystemParameter(appId,orgId, "revoke");
		if(!isRevoke) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"revokebidnumber"});
		}
	}
	
	/**
	 * Returns TRUE when the bid open with this id exists under the project and counts as opened,
	 * and FALSE when no such record exists.
	 */
	private Boolean checkIsHasBidOpen(Object bidProjectId,Object bidOpenId) {
		QFilter filter = new QFilter("bidproject","=",bidProjectId);
		filter.and(new QFilter("id","=",Long.valueOf(bidOpenId.toString())));
		DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",this.getClass()),"billstatus,sourcebillstatus,isfromreback",new QFilter[] {filter});
		if (bidopen == null) {
			return Boolean.FALSE;
		}
		boolean isfromreback = bidopen.getBoolean("isfromreback");
		// A normal bid open counts as opened if either billstatus or sourcebillstatus is "O". A
		// bid open with isfromreback counts only when its own billstatus is "O", so a copied
		// source status is ignored.
		if(!isfromreback && (bidopen.get("billstatus").equals("O") || bidopen.get("sourcebillstatus").equals("O"))) {
			return Boolean.TRUE;
		}else if(isfromreback && "O".equals(bidopen.getString("billstatus"))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Formats a number string with thousands separators, keeping at most two decimal places.
	 */
	private String fmtMicrometer(String text)
	{
	    // The pattern keeps as many decimals as the text has, up to two. For example, "1234.5" has
	    // one digit after the dot and formats as "1,234.5". "1234.5678" formats as "1,234.57".
	    DecimalFormat df     =   null;
	    // A dot at position 0, as in ".5", does not count as a decimal point, and the integer
	    // pattern is used.
	    if (text.indexOf('.')   >   0)
	    {
	    	if(text.length()-text.indexOf('.')-1 == 0) {
	    		df     =   new DecimalFormat("###,##0."); 
			}else if(text.length()-text.indexOf('.')-1 == 1) {
				df     =   new DecimalFormat("###,##0.0"); 
			}else {
				df     =   new DecimalFormat("###,##0.00"); 
			}
	    } else {
	        df     =   new DecimalFormat("###,##0"); 
	    }
	    
	    // Text that fails to parse is formatted as 0 with the chosen pattern. For example, "abc"
	    // becomes "0".
	    double number = 0.0; 
	    try {        
	        number = Double.parseDouble(text); 
	    } catch(Exception e) {
	    	number = 0.0; 
	    } 
	    return df.format(number);        
	} 
	
	@Override
	public void cellClick(CellClickEvent event) {
		// Only clicks on purdetail and viewrecord cells of the supplier grid do anything. Other
		// columns are ignored.
		String itemName = event.getFieldKey();
		if ("purdetail".equals(itemName)) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String bidOpenid = (String) formShowParameter.getCustomParam("bidopenid");
			// The bid open is reloaded from the service instead of using the bound data, so the
			// current status is checked.
			DynamicObject bidOpen = bidOpenService.getBidOpenById(Long.valueOf(bidOpenid));
			// details can only be viewed after the bid has been opened
			if (StringUtils.equals(bidOpen.getString("billstatus"), BillStatusEnum.INVALIDXX.getVal())) {
				if (!StringUtils.equals(bidOpen.getString("sourcebillstatus"), "O")) {
					this.getView().showTipNotification(
							ResManager.loadKDString("\u5c1a\u672a\u5f00\u6807\uff0c\u65e0\u6cd5\u67e5\u770b\u3002", "BidSupplierBackBidEditPlugin_2", "scm-bid-formplugin", new Object[0]));
					return;
				}
			} else {
				if (!StringUtils.equals(bidOpen.getString("billstatus"), "O")) {
					this.getView().showTipNotification(
							ResManager.loadKDString("\u5c1a\u672a\u5f00\u6807\uff0c\u65e0\u6cd5\u67e5\u770b\u3002", "BidSupplierBackBidEditPlugin_2", "scm-bid-formplugin", new Object[0]));
					return;
				}
			}
			DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
			// bidtype comes from the full project loaded by id. The purchase-material and
			// rate-bidding flags come from the project reference on the bid open.
			DynamicObject bidProjectf7 = projectService.getBidProjectAllById(bidProject.getLong("id"));
			int bidType = bidProjectf7.getInt("bidtype");
			boolean isMaterialpur = bidProject.getBoolean("ismaterialpur");
			boolean isratebidding =bidProject.getBoolean("isratebidding");
			EntryGrid grid = (EntryGrid) event.getSource();
			IEntryOperate operate = grid.getModel();
			int row = event.getRow();
			// The row is taken from the clicked grid. The section comes from the section grid's
			// current row, which is the section whose suppliers are shown.
			DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(),row);
			String supplierid = "";
			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			supplierid = supplier.getString("id");
			
			EntryGrid sectionGrid = (EntryGrid)this.getView().getControl("bidsection");
			IEntryOperate sectionOperate = sectionGrid.getModel();
            int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
            DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
            String sectionId = sectionEntry.getString("id");
            String sectionName = sectionEntry.getString("sectionName");
            
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			para.setStatus(OperationStatus.VIEW);
			para.setFormId(FormTypeConstants.getFormConstant("bidopen_purdetail",this.getClass()));
			para.setCustomParam("supplierid", supplierid);
			para.setCustomParam("sectionId", sectionId);
			para.setCustomParam("sectionName", sectionName);
			para.setCustomParam("isMaterialpur", isMaterialpur);
			para.setCustomParam("isratebidding", isratebidding);
			para.setCustomParam("bidOpenId", bidOpen.getLong("id"));
			para.setCustomParam("bidType", bidType);
			// The close callback is keyed by the purchase detail form id.
			CloseCallBack callBack = new CloseCallBack(this,FormTypeConstants.getFormConstant("bidopen_purdetail",this.getClass()));
			para.setCloseCallBack(callBack);
			this.getView().showForm(para);
		}
		// This is a separate check, not else-if. Because the field keys differ, at most one of the
		// two branches acts per click.
		if ("viewrecord".equals(itemName)) {
			viewRecordHistory();
		}
	}

	/**
	 * Opens a modal record form for the supplier in the current supplier row and the selected
	 * section. It does nothing when that row has no view-record text.
	 */
	protected void viewRecordHistory() {

		EntryGrid grid = (EntryGrid)this.getView().getControl("supplierentry");
		int curRow = grid.getModel().getEntryCurrentRowIndex("supplierentry");
		DynamicObject supplierEntry = grid.getModel().getEntryRowEntity("supplierentry",curRow);
		String downrecord = supplierEntry.getString("viewrecord");
		if (downrecord == null || downrecord.isEmpty()) {
			return;
		}
		EntryGrid sectionGrid = (EntryGrid)this.getView().getControl("bidsection");
		IEntryOperate sectionOperate = sectionGrid.getModel();
        int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
        DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidprojectId = formShowParameter.getCustomParam("bidProjectId");
        long openId = Long.parseLong(formShowParameter.getCustomParam("bidopenid").toString());
        // If the bid open is not found, a publish id of 0 is passed on, which yields an empty
        // re-tender list.
        DynamicObject queryOne = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "bidpublishid", new QFilter[] {new QFilter("id", "=", openId)});
        Object supplierId = supplierEntry.getDynamicObject("supplier").getPkValue();
        FormShowParameter fromShowParameter = new FormShowParameter();
        String billName = FormTypeConstants.getFormConstant("record_show",this.getClass());
        fromShowParameter.setFormId(billName);
        fromShowParameter.setCustomParam("bidprojectId", bidprojectId);
        fromShowParameter.setCustomParam("supplierId", supplierId);
        fromShowParameter.setCustomParam("sectionName", sectionEntry.getString("sectionname"));
        // The app id passed on is the part of the record form id before the first underscore.
        fromShowParameter.setCustomParam("appId", billName.split("_")[0]);
        fromShowParameter.setCustomParam("bill", "open");
        // suppliers that must re-tender only see records of the current bid open
        List<String> bidpublishid = getNeedReTenSupplier(queryOne == null ? 0 :queryOne.getLong("bidpublishid"));
		// Keys join the section name with the supplier key. For example, section "S1" and supplier
		// 1001 give "S11001". A match limits the records to the current bid open, while other
		// suppliers see all bid opens of the project, or only the current one if the project has
		// none.
		if(bidpublishid.contains(sectionEntry.getString("sectionname") + supplierId)) {
			fromShowParameter.setCustomParam("openid", Collections.singletonList(openId));
		} else {
			DynamicObjectCollection query = QueryServiceHelper.query(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "id",new QFilter[] { new QFilter("bidproject", "=", bidprojectId) });
			if(query.size() != 0) {
				List<Long> id = query.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
				fromShowParameter.setCustomParam("openid", id);
			} else {
				fromShowParameter.setCustomParam("openid", Collections.singletonList(openId));
			}
		}
        fromShowParameter.setCaption(ResManager.loadKDString("\u4f9b\u5e94\u5546\u6295\u6807&\u64a4\u6807\u8bb0\u5f55","BidPublishListUI_66", "scm-bid-formplugin", new Object[0])); 
        fromShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        fromShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(fromShowParameter);
        return;
	}

	/**
	 * Builds section-name-plus-supplier-key strings for every supplier entry in the publish whose
	 * tenderstrategy is exactly "NEEDBID". It returns an empty list for id 0 or a missing publish
	 * record.
	 */
	protected List<String> getNeedReTenSupplier(long publishId) {
		List<String> supplierIds = new ArrayList<String>(16);
		if(publishId == 0) {
    		return supplierIds;
    	}
    	// Only the section, supplier and strategy fields are loaded, as those are all this lookup
    	// reads.
    	DynamicObject publish = BusinessDataServiceHelper.loadSingle(publishId, FormTypeConstants.getFormConstant("bidpublish",this.getClass()),
    			String.join(",",
    					"bidsection",
    					"sectionname",
    					"supplierentry",
    					"supplier",
    					"tenderstrategy"
    			));
    	if(publish == null) {
    		return supplierIds;
    	}
    	DynamicObjectCollection bidsection = publish.getDynamicObjectCollection("bidsection");
    	bidsection.forEach( e -> {
    		String sectionname = e.getString("sectionname");
    		DynamicObjectCollection supplierentry = e.getDynamicObjectCollection("supplierentry");
    		supplierentry.forEach(s -> {
    			String tenderstrategy = s.getString("tenderstrategy");
    			if("NEEDBID".equals(tenderstrategy)) {
    				Object supplierId = s.getDynamicObject("supplier").getPkValue();
    				supplierIds.add(sectionname + supplierId);
    			}
    				
    		});
    	});
		return supplierIds;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	
	private void loadPurSupplierDetailByBidOpen(){
        DynamicObject bidSupplierBack = this.getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        DynamicObject bidOpenTemp = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "id", new QFilter[] { new QFilter("bidproject", "=", bidProjectId)});
        MainEntityType type = EntityMetadataCache.getDataEntityType("bidopen");
        DynamicObject bidOpenObj = BusinessDataServiceHelper.loadSingle(bidOpenTemp.getLong("id"), type);
        DynamicObjectCollection oldSupplierDetails = bidSupplierBack.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierdetail");
        boolean isHasDetail = (oldSupplierDetails!=null && oldSupplierDetails.size()!=0);
    }
	
	private void loadPurSupplierDetail(){
        DynamicObject bidSupplierBack = this.getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        DynamicObjectCollection sectionColl = bidSupplierBack.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection oldSupplierDetails = bidSupplierBack.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierdetail");
        ResManager.loadKDString("\u67e5\u770b","BidSupplierBackBidEditPlugin_1", "scm-bid-formplugin", new Object[0]);
        boolean isHasDetail = true;
        if(oldSupplierDetails==null || oldSupplierDetails.size()==0) {
            isHasDetail = false;
        }
        String appId = this.getModel().getDataEntityType().getAppId();
        SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");

        MainEntityType newOneType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bidopen",this.getClass()));
        EntityType supplierDetailType = newOneType.getAllEntities().get("supplierdetail");

        DynamicObject bidProject = projectService.getBidProjectAllById((Long) bidProjectId);

        for (Iterator iterator = sectionColl.iterator(); iterator.hasNext();) {
            DynamicObject object = (DynamicObject) iterator.next();
        }
    }
	
	@Override
	public void cellDoubleClick(CellClickEvent event) {
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener, cellClick never fires, so neither the purchase detail link nor
		// the view-record link responds.
		EntryGrid entryGrid = this.getView().getControl("supplierentry");
		entryGrid.addCellClickListener(this);
	}
}
