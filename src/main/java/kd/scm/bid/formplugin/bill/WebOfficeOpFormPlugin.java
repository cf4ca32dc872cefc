/*
 * Opens a bid document in a WebOffice control and saves edits back onto the bid document bill. The
 * custom param "buttonap" picks the field set: buttonap1 and buttonap3 use condocurls, condocnames
 * and condocfileids, and any other value uses the singular fields. afterCreateNewData loads the
 * bill and opens either its stored document or, failing that, the tender template with its
 * variables filled in. The save button calls WebOffice save, and the upload it triggers reaches
 * afterUpload, which names the file, stores it through WebOfficeUtil and writes url, name and file
 * id back to the bill.
 */
package kd.scm.bid.formplugin.bill;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.bid.formplugin.bill.util.DynamicObjectUtil;
import kd.scm.bid.formplugin.bill.util.WebOfficeUtil;

/**
 * Description: web office编辑文档插件
 *
 */
public class WebOfficeOpFormPlugin extends AbstractFormPlugin implements UploadListener, WebOfficeDataListener {

	/**
	 * Used only to record encoding and IO failures; errors are logged only when error level is
	 * enabled.
	 */
	private static final Log logger = LogFactory.getLog(WebOfficeOpFormPlugin.class);
	public static final String ID = "id";
	public static final String DOCURL = "docurl";
	public static final String DOCNAME = "docname";
	public static final String FILENAME = "filename";
	public static final String FILEURL = "fileurl";
	public static final String WEBOFFICEAP = "webofficeap";
	/**
	 * Custom param key for the tender template id, read by both afterCreateNewData and replaceDoc.
	 */
	public static final String TPLID = "tplId";
	public static final String CURRENTDOCURL = "currentdocurl";
	public static final String BTN_SAVE = "btn_save";
	public static final String TOOLBARAP = "toolbarap";
	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String TEMPFILE = "tempfile";
	public static final String VARIABLEENTRY = "variableentry";
	public static final String VARIABLEMAP = "variablemap";
	public static final String VARIABLEKEY = "variablekey";
	public static final String UTF8 = "utf-8";

	/**
	 * The appId value prefixes every entity name, so an appId of bid loads bid_biddocument_edit,
	 * bid_tendertemplate and bid_project.
	 */
	protected static final String APPID = "appId";

	/**
	 * If the param is absent this returns null, and concatenation then builds names starting with
	 * null_.
	 */
	public String getAppId(){
		return (String) this.getView().getFormShowParameter().getCustomParam(APPID);
	}

	@Override
    public void afterCreateNewData(EventObject e) {

		FormShowParameter param = this.getView().getFormShowParameter();
		Long id = (Long)param.getCustomParam(ID);
		DynamicObject contractBill = BusinessDataServiceHelper.loadSingle(id,this.getAppId() + "_biddocument_edit");
		// buttonap must be set, since equals is called on it directly.
		String buttonap = (String) param.getCustomParam("buttonap");
		String fileUrl = null;
		String fileName = null;
		if (buttonap.equals("buttonap1") || buttonap.equals("buttonap3")) {
			fileUrl = contractBill.getString("condocurls");
			fileName = contractBill.getString("condocnames");	
		}else {
			fileUrl = contractBill.getString("condocurl");
			fileName = contractBill.getString("condocname");
		}
		String name = contractBill.getString("bidproject.name");
		this.getModel().setValue(ID, id);
		this.getModel().setValue("billname", name);
		// 0 means the stored document may be opened; 1 forces the template. With the label 技术, a
		// stored name A-技术 gives segment 技术 and keeps 0, while A-技术.doc gives 技术.doc and sets 1.
		int fileType = 0;
		// An empty name leaves fileType at 0; the name must not be null, as length is called on
		// it.
		if (fileName.length() != 0) {
			String segment = fileName.substring(fileName.lastIndexOf('-') + 1);
			if (buttonap.equals("buttonap1") || buttonap.equals("buttonap3")) {
				if (!segment.equals(ResManager.loadKDString("技术", "WebOfficeOpFormPlugin_0",
                        "scm-bid-formplugin", new Object[0]))) {
					fileType = 1;
				}
			}else {
				if (!segment.equals(ResManager.loadKDString("商务", "WebOfficeOpFormPlugin_1",
                        "scm-bid-formplugin", new Object[0]))) {
					fileType = 1;
				}
			}
		}
		Object tplId = param.getCustomParam(TPLID);
		DynamicObject contemplate = BusinessDataServiceHelper.loadSingle(tplId,this.getAppId()+"_tendertemplate");
		WebOffice webOffice = this.getControl(WEBOFFICEAP);
		// The stored document is opened only when its url is non-blank and the suffix check kept
		// fileType at 0.
		if (StringUtils.isNotBlank(fileUrl) && fileType == 0) {
			fileUrl = UrlService.getAttachmentFullUrl(fileUrl);
			// Returning here skips the tracking mode and unLimitDoc calls at the end.
			if(StringUtils.isEmpty(fileUrl))
				return;
			// fileName must contain a dot, because substring(0, -1) throws.
			name = fileName.substring(0, fileName.lastIndexOf('.'));
			// If encoding fails, encode stays empty and the name is removed from the url.
			String encode = "";
			try {
				encode = URLEncoder.encode(name, UTF8);
			} catch (UnsupportedEncodingException e1) {
				if (logger.isErrorEnabled()) {
					logger.error(e1);
				}
			}
			// Swaps the raw name in the full url for its encoded form, so bid plan becomes
			// bid+plan; only exact matches of the name change.
			fileUrl = fileUrl.replace(name, encode);
			webOffice.open(fileUrl);
			
		}else {
			// Template fallback: opens the template's current document and fills its marks.
			String url = contemplate.getString(CURRENTDOCURL);
			String tempName = contemplate.getString("name");
			if (StringUtils.isNotBlank(url)) {
				url = UrlService.getAttachmentFullUrl(url);
				if(StringUtils.isEmpty(url))
					return;
				String encode = "";
				try {
					encode = URLEncoder.encode(tempName, UTF8);
				} catch (UnsupportedEncodingException e1) {
					if (logger.isErrorEnabled()) {
						logger.error(e1);
					}
				}
				url = url.replace(tempName, encode);
				webOffice.open(url);		
				String userName = RequestContext.get().getUserName();
				// Tracking is off while replaceDoc writes the marks, so the filled values go in
				// without revision tracking.
				webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
				replaceDoc();
			}
		}
		String userName = RequestContext.get().getUserName();
		// Runs for both branches, so edits the user makes after opening are tracked under their
		// user name.
		webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
		

		webOffice.unLimitDoc(WEBOFFICEAP);
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners();
		WebOffice webOffice = (WebOffice) this.getControl(WEBOFFICEAP);
    	// Upload events from the control arrive in afterUpload, and data events go to the empty
    	// callbacks below.
    	webOffice.addUploadListener(this);
    	webOffice.addDataListener(this);
    	Toolbar toolbar = (Toolbar) this.getControl(TOOLBARAP);
    	// Toolbar clicks are routed to itemClick.
    	toolbar.addItemClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Only the save button is handled; other item keys are ignored.
		switch (evt.getItemKey()) {
		case BTN_SAVE:
			this.saveDoc();
			break;
		}
	}
	
	/**
	 * 保存当前打开的文档
	 */
	private void saveDoc() {
		// billname holds the project name set in afterCreateNewData and is used as the saved
		// document's name.
		String name =  this.getModel().getDataEntity().getString("billname");
		WebOffice webOffice = (WebOffice) this.getControl(WEBOFFICEAP);
		// The document is uploaded by the control, and the result comes back through afterUpload.
		webOffice.save(name);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		FormShowParameter param = this.getView().getFormShowParameter();
		String buttonap = (String) param.getCustomParam("buttonap");
		// Reads the id from the model, where afterCreateNewData stored it, rather than from the
		// show parameter.
		Long id = (Long)this.getModel().getDataEntity().getLong(ID);
		DynamicObject contractBill = BusinessDataServiceHelper.loadSingle(id,this.getAppId() + "_biddocument_edit");
		String docurl = null;
		String docname = null;
		if (buttonap.equals("buttonap1") || buttonap.equals("buttonap3")) {
			 docurl = contractBill.getString("condocurls");
			 docname = contractBill.getString("condocnames");
		}else {
			 docurl = contractBill.getString("condocurl");
			 docname = contractBill.getString("condocname");
		}
		// Unlike afterCreateNewData, fileType here is 1 when docname contains 技术.doc or 商务.doc, so
		// Plan-技术.docx gives 1.
		int fileType = 0;
		if (docname.length() != 0) {
			if (buttonap.equals("buttonap1") || buttonap.equals("buttonap3")) {
				boolean split = docname.contains(ResManager.loadKDString("技术.doc", "WebOfficeOpFormPlugin_2",
                        "scm-bid-formplugin", new Object[0]));
				if (split) {
					fileType = 1;
				}
			}else {
				boolean split = docname.contains(ResManager.loadKDString("商务.doc", "WebOfficeOpFormPlugin_3",
                        "scm-bid-formplugin", new Object[0]));
				if (split) {
					fileType = 1;
				}
			}
		}
		String name = this.getModel().getDataEntity().getString("billname");
		Object[] urls = evt.getUrls();
		// Without an uploaded url the user is told to upload a document, and nothing is saved.
		if (null == urls || urls.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请上传文档", "WebOfficeOpFormPlugin_4",
                    "scm-bid-formplugin", new Object[0]));
            return;
		}
		// Only the first url is used; a non-Map entry leaves filePath, fileName and url empty.
		Object object = urls[0];
		String filePath = "";
		String fileName = "";
		String url = "";
		if (object instanceof Map) {
			filePath = ((Map) object).get(URL).toString();
			// A blank docname or fileType 1 gives name-技术 or name-商务 with no extension; otherwise
			// the stored extension is kept, so name P with docname P-技术.wps gives P-技术.wps.
			if (StringUtils.isBlank(docname) && fileType == 0) {
				if (buttonap.equals("buttonap1") || buttonap.equals("buttonap3")) {
					fileName = String.format(ResManager.loadKDString("%1$s-技术", "WebOfficeOpFormPlugin_5",
		                    "scm-bid-formplugin", new Object[0]), name);
				} else {
					fileName = String.format(ResManager.loadKDString("%1$s-商务", "WebOfficeOpFormPlugin_6",
		                    "scm-bid-formplugin", new Object[0]), name);
				}
			} else {
				if (buttonap.equals("buttonap1") || buttonap.equals("buttonap3")) {
					if (fileType == 1) {
						fileName = String.format(ResManager.loadKDString("%1$s-技术", "WebOfficeOpFormPlugin_5",
			                    "scm-bid-formplugin", new Object[0]), name);
					} else {
						// docname must contain a dot here, as substring(-1) throws.
						fileName = String.format(ResManager.loadKDString("%1$s-技术%2$s", "WebOfficeOpFormPlugin_15",
			                    "scm-bid-formplugin", new Object[0]), name, docname.substring(docname.lastIndexOf('.')));
					}
				} else {
					if (fileType == 1) {
						fileName = String.format(ResManager.loadKDString("%1$s-商务", "WebOfficeOpFormPlugin_6",
			                    "scm-bid-formplugin", new Object[0]), name);
					} else {
						fileName = String.format(ResManager.loadKDString("%1$s-商务%2$s", "WebOfficeOpFormPlugin_16",
			                    "scm-bid-formplugin", new Object[0]), name, docname.substring(docname.lastIndexOf('.')));
					}
				}	
			}
			url = filePath;
		}
		// Identifies the app, form and record for WebOfficeUtil.
		Map<String,Object> filePathDataMap = new HashMap<String,Object>();
		filePathDataMap.put(APPID, this.getAppId());
		filePathDataMap.put("formId", this.getView().getFormShowParameter().getFormId());
		filePathDataMap.put("pkId", id);
		// The returned map supplies fileName, url and FATTACHMENTSIZE, which replace the local
		// values below.
		Map<String, String> uploaDataMap = WebOfficeUtil.uploadTempFile(url,docurl,filePath,fileName,fileType,filePathDataMap);
		
	    fileName = uploaDataMap.get("fileName");
		url = uploaDataMap.get(URL)+"";
		// parseLong throws if the size entry is missing or not numeric.
		Long fileSize = Long.parseLong(uploaDataMap.get("FATTACHMENTSIZE"));
		String key = evt.getCallbackKey();
		// Only uploads from the WebOffice control are written back to the bill.
		if (WEBOFFICEAP.equals(key)) {
			Long conDocFileId = null;
			if (buttonap.equals("buttonap1") || buttonap.equals("buttonap3")) {
				conDocFileId = contractBill.getLong("condocfileids");
			}else {
				conDocFileId = contractBill.getLong("condocfileid");
			}

			try {
				// buttonap2 stores into com_attachmentpanel and buttonap3 into
				// tech_attachmentpanelap; buttonap1 and any other value use attachmentpanel, even
				// though buttonap3 shares buttonap1's bill fields.
				if (buttonap.equals("buttonap2")) {
					conDocFileId = WebOfficeUtil.uploadDoc(this.getAppId(), id, conDocFileId, fileName, fileSize, url, true, "com_attachmentpanel", fileType);
				} else if (buttonap.equals("buttonap3")) {
					conDocFileId = WebOfficeUtil.uploadDoc(this.getAppId(), id, conDocFileId, fileName, fileSize, url, true, "tech_attachmentpanelap", fileType);
				} else {
					conDocFileId = WebOfficeUtil.uploadDoc(this.getAppId(), id, conDocFileId, fileName, fileSize, url, true, "attachmentpanel", fileType);
				}
			} catch (IOException e) {
				if (logger.isErrorEnabled()) {
					logger.error(e);
				}
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "WebOfficeOpFormPlugin_17",
                    "scm-bid-formplugin", new Object[0]));
				return;
			}
			if (buttonap.equals("buttonap1") || buttonap.equals("buttonap3")) {
				contractBill.set("condocurls", url);
				contractBill.set("condocnames", fileName);
				contractBill.set("condocfileids", conDocFileId);
			}else {
				contractBill.set("condocurl", url);
				contractBill.set("condocname", fileName);
				contractBill.set("condocfileid", conDocFileId);
			}

			// Writes the changed bill loaded at the start of this method.
			SaveServiceHelper.update(contractBill);
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "WebOfficeOpFormPlugin_7",
                    "scm-bid-formplugin", new Object[0]));
		}		
	}
	
	/**
	 * 替换文档内容	 
	 */
	private void replaceDoc() {
		// Builds one mark per template variable with a mapping, taking values from the bid
		// document bill or, when that lookup throws, from its bid project.
		FormShowParameter param = this.getView().getFormShowParameter();
		Long id = (Long)param.getCustomParam(ID);
		// Cast to Long here, while afterCreateNewData passes the same param as a plain Object.
		Long tplId = (Long)param.getCustomParam(TPLID);
		DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, this.getAppId()+"_tendertemplate");
		DynamicObjectCollection tplVariables = tpl.getDynamicObjectCollection(VARIABLEENTRY);		
		DynamicObject contractBill = BusinessDataServiceHelper.loadSingle(id,this.getAppId() + "_biddocument_edit");	
		long ids = contractBill.getLong("bidproject.id");
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids,this.getAppId()+ "_project");
		DataEntityPropertyCollection propertiess = dynamicObject.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection properties = contractBill.getDynamicObjectType().getProperties();
		List<WebOfficeMark> marks = new ArrayList<WebOfficeMark>();		
		for(DynamicObject variable : tplVariables){
			String mapProp = variable.getString(VARIABLEMAP);
			// Variables without a mapped property are skipped, so they produce no mark.
			if(mapProp == null){
				continue;
			}
			String key = variable.getString(VARIABLEKEY);
			// Any exception reading the property from the bill, such as a name the bill lacks,
			// falls back to the project.
			try{
				Object objectValue = contractBill.get(mapProp);
				IDataEntityProperty property =  properties.get(mapProp);
				String value = DynamicObjectUtil.valueToString(property, objectValue);
				marks.add(new WebOfficeMark(key, value));
			}catch (Exception e) {
				Object objectValue = dynamicObject.get(mapProp);
				IDataEntityProperty property =  propertiess.get(mapProp);
				String value = DynamicObjectUtil.valueToString(property, objectValue);
				marks.add(new WebOfficeMark(key, value));
			}			
		}
		// modifyMarks is called only when at least one mark was built.
		if (!marks.isEmpty()) {
			WebOffice webOffice = this.getControl(WEBOFFICEAP);
			webOffice.modifyMarks(marks);
		}		
	}

	/**
	 * The WebOffice data callbacks are required by the listener interface and do nothing here.
	 */
	@Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent arg0) {

	}

	@Override
	public void onGetAllCheckBoxes(WebOfficeCheckboxEvent arg0) {

	}

	@Override
	public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent arg0) {

	}

	@Override
	public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent arg0) {

	}

	@Override
	public void onGetTextByBookmark(WebOfficeBookmarkValueEvent arg0) {

	}

	@Override
	public void onIsFieldRevise(WebOfficeIsFieldReviseEvent arg0) {

	}

	@Override
	public void onSendOpenStatus(WebOfficeOpenStatusEvent arg0) {

	}
}
