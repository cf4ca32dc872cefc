/*
 * Handles attachments for the tender-document editing form that owns the given plugin and data
 * model. editDoc checks that the edited bill is already saved and that the chosen template has a
 * generated attachment. It then opens the online editor page with the template, bill and
 * application ids. remove extends the inherited removal: when the removed file came from the
 * online editor, it clears the matching set of document fields on the bill and saves it.
 */
package kd.scm.bid.formplugin.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class TenderBillAttachmentListener extends AbstractAttachmentListener {
	
	public TenderBillAttachmentListener(AbstractFormPlugin plugin, IDataModel dataModel) {
		super(plugin, dataModel);
	}

	protected static final String WEBOFFICE = "weboffice_";
	protected static final String URL = "url";
    protected static final String TPLID = "tplId";
    protected static final String APPID = "appId";
    
	/**
	 * 在线编辑所选标书模板
	 */
	public void editDoc(String buttonap,String appid) {
		DynamicObject conObj = this.dataModel.getDataEntity();
		Long id = conObj.getLong("id");
		// The bill's own id must already exist in the application's biddocument_edit entity, so an
		// unsaved new bill is rejected before any template is opened.
		QFilter filter = new QFilter("id","=", id);
		DynamicObject biddocumentedit = QueryServiceHelper.queryOne(appid + "_biddocument_edit", "id", filter.toArray());
        if (biddocumentedit == null){
            this.view.showTipNotification(ResManager.loadKDString("请先保存标书编制!", "TenderBillAttachmentListener_0", "scm-bid-formplugin"));
            return;
        }

		DynamicObject conTemplate = null;
		// Each of the four buttons maps to one template field. An unknown button key leaves the
		// template null, which triggers the same "choose a template" notice as an empty field.
		switch (buttonap) {
		case "buttonap":
			conTemplate = (DynamicObject)this.dataModel.getValue("businesstender");	
			break;
		case "buttonap1":
			conTemplate = (DynamicObject)this.dataModel.getValue("technologytender");
			break;
		case "buttonap2":
			conTemplate = (DynamicObject)this.dataModel.getValue("businesstenders");
			break;	
		case "buttonap3":
			conTemplate = (DynamicObject)this.dataModel.getValue("technologytenders");
			break;		
		default:
			break;
		}
		if (null == conTemplate) {
			this.view.showTipNotification(ResManager.loadKDString("请先选择标书模板！", "TenderBillAttachmentListener_1", "scm-bid-formplugin"));
			return;
		}
		String ids = conTemplate.getString("id");
		
		 // A template counts as configured only if bos_attachment holds at least one row whose
		 // FInterID is the template id. Without one, the editor would have no file to open.
		 QFilter qFilter = new QFilter("FInterID", "=", ids);
		 DynamicObjectCollection attachment = QueryServiceHelper.query("bos_attachment", "id", new QFilter[] {qFilter});
	    	if(attachment.size() == 0) {
	    		this.plugin.getView().showTipNotification(ResManager.loadKDString("该模板还未生成配置文件,请先配置模板", "TenderBillAttachmentListener_2", "scm-bid-formplugin"));
	    		return;
	    	}
		// The editor page's form id and the appId parameter are both built from appid, so one
		// listener serves every application prefix. The template's primary key must be a Long, or
		// the cast throws ClassCastException.
		WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(appid + "_tenderbill_doc");
        Map<String,Object> customParams = new HashMap<>();
        Long tplId = (Long) conTemplate.getPkValue();
        customParams.put(TPLID,tplId);
        customParams.put("id",id);
        customParams.put("buttonap",buttonap);
        customParams.put(APPID,appid);
        webOfficeBrowserParam.setParams(customParams);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        this.view.openUrl(url);
	}

    /** 
     * 删除附件
     */
    @Override
    public void remove(UploadEvent evt) {
        // The inherited removal runs first. Only the first removed URL is then examined, and a URL
        // entry that is not a Map leaves filePath empty, so nothing further happens.
        super.remove(evt);

        Object[] urls = evt.getUrls();
        if (null == urls || urls.length==0) {
            return;
        }
        Object urlData = urls[0];
        String filePath = "";
        if (urlData instanceof Map) {
            filePath = ((Map) urlData).get(URL).toString();
        }
        // 是在线编辑的只更新业务表单
        if (StringUtils.isNotEmpty(filePath) && filePath.contains(WEBOFFICE)) {
            DynamicObject contractBill = this.dataModel.getDataEntity();
            String name = ((Map) urlData).get("name").toString();
            // The separator is the localized text for "商务". A name without it splits into one
            // part, and the plural-named condoc fields are cleared. A name containing it clears
            // the singular-named fields instead.
            String[] split = name.split(ResManager.loadKDString("商务", "TenderBillAttachmentListener_3", "scm-bid-formplugin"));
            if (split.length == 1) {
                contractBill.set("condocfileids", null);
                contractBill.set("condocurls", null);
                contractBill.set("condocnames", null);
            } else {
                contractBill.set("condocfileid", null);
                contractBill.set("condocurl", null);
                contractBill.set("condocname", null);
            }

            // The cleared fields are persisted at once, so the bill no longer points at the
            // removed online document even if the form is not saved afterwards.
            SaveServiceHelper.save(new DynamicObject[] {contractBill});
        }
    }
    
	public void beforeAttachmentRemove(BeforeAttachmentRemoveEvent event) {}

}
