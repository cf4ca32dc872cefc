/*
 * Fills the "supbackdetail" entry of a decision purchase-detail view with reply rows copied from
 * the document the record was quoted from, then hides grid columns to suit the linked project.
 * afterCreateNewData clears the entry and reloads the stored record by the "pkId" show parameter.
 * It picks a field list by app id and hands off to createEntry, which dispatches on quotesource to
 * one of four builders that add rows and copy each listed key by name. afterBindData loads the
 * record and its project again to choose hidden columns from bidtype and isratebidding. Every
 * entity name is prefixed from getAppId, which comes from this class's package name.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

public class BidPurdetailShow extends AbstractBillPlugIn {
	
	//bid应用使用的回复明细字段
	String[] supbackDetails = {"purentrycontent", "purentryproject", "materialid",
		        "materialdes", "qty", "inclutaxprice", "inclutaxamount", "bd_taxrate","taxrate", "taxamount", 
		        "excepttaxamount", "costrate"} ;
	//其他应用使用的回复明细字段
	String[] rebmbackDetails = {"purentrycontent", "purentryproject", "resourceitem", "materialid",
	        "materialdes", "qty", "inclutaxprice", "inclutaxamount", "taxrate", "taxamount", 
	        "excepttaxamount", "costrate", "bd_taxrate"} ;
	
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	IDataModel model = this.getModel();
    	// Rows are added to this model entity's collection, so clearing it first stops a rebuild
    	// from stacking duplicates.
    	DynamicObject decipurdetailshow = model.getDataEntity(true);
		DynamicObjectCollection supbackdetail = decipurdetailshow.getDynamicObjectCollection("supbackdetail");
		supbackdetail.clear();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object projectID=showParameter.getCustomParam("pkId");
		// The local variable now points at the freshly loaded stored record, used only for header
		// values; supbackdetail still belongs to the form model, which is where new rows go.
		decipurdetailshow = BusinessDataServiceHelper.loadSingle(projectID, getBidAppId() + "_decipurdetailshow");
		String sourceid = decipurdetailshow.getString("sourceid");
		String quotesource = decipurdetailshow.getString("quotesource");
		String sectionname = decipurdetailshow.getLocaleString("sectionname").getLocaleValue();
		String entitytype = decipurdetailshow.getString("entitytype");
		Long idSupplier = decipurdetailshow.getDynamicObject("supplier").getLong("id");
		String[] details;
		if(!StringUtils.equals("bid", getAppId())){
			details = rebmbackDetails;
		}else {
			details = supbackDetails;
		}
		createEntry(quotesource, supbackdetail, sectionname, details, sourceid, idSupplier, entitytype);
    }
    
    /**
     * Takes the third package segment, e.g. "kd.scm.bid.formplugin.bill" splits into [kd, scm,
     * bid, formplugin, bill] and yields "bid"; getClass() is the runtime class, so a subclass in
     * another package yields its own segment.
     */
    public String getAppId() {
    	String objName = this.getClass().getPackage().getName();
    	String appId = objName.split("\\.")[2];
    	return appId;
    }
    
    //单据标识前缀
    public String getBidAppId() {
    	return getAppId().equals("bid") ? "bid" : "rebm";
    }
    
    //引用对应单据的应用
    public String getTenAppId() {
    	return getAppId().equals("bid") ? "ten" : "resp";
    }
    
    /**
     * Any quotesource outside the three cases leaves the entry empty. For "bustalk", an entitytype
     * of "rebm" or "bid" takes the per-supplier builder, which loads entitytype + "_bustalk". Any
     * other entitytype takes the online builder, which copies all suppliers' rows of the matching
     * section.
     */
    public void createEntry(String quotesource, DynamicObjectCollection supbackdetail, String sectionname, String[] details, String sourceid, Long idSupplier, String entitytype) {
		switch(quotesource) {
		case "tenonline":
			SystemParamHelper.getSystemParameter(getBidAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable"); 
			createBackPurDetailEntryByTen(supbackdetail, details, sourceid);
			break;
		case "questionclarify":
			createBackPurDetailEntryByQue(supbackdetail, sectionname, details, sourceid);
			break;
		case "bustalk":
			if(!"rebm".equals(entitytype) && !"bid".equals(entitytype)) {
				createBackPurDetailEntryByBus(supbackdetail, sectionname, details, sourceid);
				break;
			}
			createCloseBackPurDetailEntryByBus(supbackdetail, sectionname, details, sourceid, idSupplier, entitytype);
			break;
		default:
			break;
		}
	}
	
	//根据改单关联上线招标展示采购合同明细，引用招标接口
	public void createBackPurDetailEntryByTen(DynamicObjectCollection supbackdetail, String[] details, String sourceid) {
		// sourceid must parse as a long, e.g. "1001" loads record 1001 of "ten_online_bid_detail"
		// when the app id is "bid".
		DynamicObject scmBidDetail = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceid), getTenAppId() + "_online_bid_detail");//招标明细
		if(scmBidDetail != null) {
			DynamicObjectCollection supplierdetails = scmBidDetail.getDynamicObjectCollection("supplierdetail");
			for (DynamicObject supplierdetail : supplierdetails) {
				DynamicObject backFinalDetailModel = supbackdetail.addNew();
				for(String key : details) {
					if("taxrate".equals(key)) {
						// The rate is scaled by 100, e.g. 0.13 times 100 gives 13.00.
						backFinalDetailModel.set(key, supplierdetail.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
					}else {
						backFinalDetailModel.set(key, supplierdetail.get(key));
					}
				}
			}
		}
	}
	
	//根据关联澄清单据展示采购合同明细，引用招标接口
	public void createBackPurDetailEntryByQue(DynamicObjectCollection supbackdetail, String sectionname, String[] details, String sourceid) {
		// Only bidsection rows whose localized sectionname equals the record's section are copied;
		// a null section name copies nothing.
		DynamicObject questionclarify = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceid), getTenAppId() + "_questionclarify");
		if(questionclarify != null) {
			DynamicObjectCollection entry = questionclarify.getDynamicObjectCollection("bidsection");
			for (DynamicObject dynamicObject : entry) {
				String sectionname1 = dynamicObject.getLocaleString("sectionname").getLocaleValue();
				if(sectionname != null && sectionname.equals(sectionname1)) {
					DynamicObjectCollection supplierdetails = dynamicObject.getDynamicObjectCollection("supplierdetail");
					for (DynamicObject supplierdetail : supplierdetails) {
						DynamicObject backFinalDetailModel = supbackdetail.addNew();
						for(String key : details) {
							if("taxrate".equals(key)) {
								backFinalDetailModel.set(key, supplierdetail.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
							}else {
								backFinalDetailModel.set(key, supplierdetail.get(key));
							}
							
						}
					}
				}
			}
		}
	}
	
	//根据关联上线议标展示采购合同明细，引用议标接口
	public void createBackPurDetailEntryByBus(DynamicObjectCollection supbackdetail, String sectionname, String[] details, String sourceid) {
		DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceid), getTenAppId() + "_onlie_bustalk");
		if(bustalk != null) {
			DynamicObjectCollection entry = bustalk.getDynamicObjectCollection("entry");
			for (DynamicObject dynamicObject : entry) {
				// Here the section name is read with getString, and every key, taxrate included,
				// is copied without scaling.
				String sectionname1 = dynamicObject.getString("sectionname");
				if(sectionname != null && sectionname.equals(sectionname1)) {
					DynamicObjectCollection supplierdetails = dynamicObject.getDynamicObjectCollection("supplierdetail");
					for (DynamicObject supplierdetail : supplierdetails) {
						DynamicObject backFinalDetailModel = supbackdetail.addNew();
						for(String key : details) {
							backFinalDetailModel.set(key, supplierdetail.get(key));
						}
					}
				}
			}
		}
	}
	
	//根据关联议标单据展示当前供应商的采购明细
	public void createCloseBackPurDetailEntryByBus(DynamicObjectCollection supbackdetail, String sectionname, String[] details, String sourceid, Long idSupplier, String entitytype) {
		// The entity name comes from the record's entitytype, e.g. "rebm" loads "rebm_bustalk".
		DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceid), entitytype + "_bustalk");
		if(bustalk != null) {
			DynamicObjectCollection bidsectionCol = bustalk.getDynamicObjectCollection("bidsection");
			for (DynamicObject bidsection : bidsectionCol) {
				String bussectionname = bidsection.getString("sectionname");
				if(bussectionname.equals(sectionname)) {
					DynamicObjectCollection supplierdetails = bidsection.getDynamicObjectCollection("supplierdetail");
					for (DynamicObject supplierdetail : supplierdetails) {
						DynamicObject supplier = supplierdetail.getDynamicObject("pursupplier");
						Long idsup = supplier.getLong("id");
						// Keeps only detail rows whose pursupplier id equals the record's
						// supplier, so the view shows one supplier's lines.
						if(idsup.equals(idSupplier)) {
							DynamicObject backFinalDetailModel = supbackdetail.addNew();
							for(String key : details) {
								if("taxrate".equals(key)) {
									// The source rate is read from "staxrate", not "taxrate", and
									// scaled by 100 like the other builders.
									backFinalDetailModel.set(key, supplierdetail.getBigDecimal("staxrate").multiply(new BigDecimal("100")));
								}else {
									backFinalDetailModel.set(key, supplierdetail.get(key));
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
	    super.afterBindData(e);
	    setPurTypeModelStatus();
	}
	
	//按招标类型和是否费率招标控制采购明细列的显示
	private void setPurTypeModelStatus() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object projectID=showParameter.getCustomParam("pkId");
		// Reloads the same record afterCreateNewData used, because nothing loaded there is kept in
		// a field.
		DynamicObject decipurdetailshow = BusinessDataServiceHelper.loadSingle(projectID, getBidAppId() + "_decipurdetailshow");
		DynamicObject bidproject = decipurdetailshow.getDynamicObject("bidproject");
		Object pkValue = bidproject.getPkValue();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue,getBidAppId() + "_project");//招标
		dynamicObject.getBoolean("ismaterialpur");
		boolean isratebidding = dynamicObject.getBoolean("isratebidding");
		int bidType = dynamicObject.getInt("bidtype");
		// A nonzero bidtype hides the content and cost-rate columns and sets property "l" to 55 on
		// two amount columns. A bidtype of 0 hides the material columns and then either the
		// cost-rate column or the amount columns.
		if(bidType != 0) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent","costrate"});
			EntryGrid entryEntityGrid = (EntryGrid)this.getControl("supbackdetail");
			entryEntityGrid.setColumnProperty("inclutaxamount", "l", 55);
			entryEntityGrid.setColumnProperty("taxrate", "l", 55);
			if(StringUtils.equals("rebm", getBidAppId())){
				// For the "rebm" prefix, bidtype 1 hides the resource columns and any other
				// nonzero type hides the material columns.
				if(bidType == 1) {
					this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem","resitemname","resourcemodel", "resourceunit"});
				}else {
					this.getView().setVisible(Boolean.FALSE, new String[]{"materialname", "materialid", "model", "unit"});
				}
			}
		}else {
	        this.getView().setVisible(Boolean.FALSE, new String[]{"materialid", "materialname", "materialdes", "model", "unit","qty", "inclutaxprice", "bd_taxrate"});
	        if(StringUtils.equals("rebm", getBidAppId())){
				this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem","resitemname","resourcemodel", "resourceunit"});
			}
	        // Rate bidding shows costrate and hides the four amount columns; otherwise costrate is
	        // hidden.
	        if(!isratebidding){
	        	this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});
	        }else {
	        	this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxamount", "taxrate", "taxamount", "excepttaxamount"});
	        }
		}
    }
    
}
