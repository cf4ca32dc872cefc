/*
 * Backs a bid-evaluation report editing form that shows the report in a WebOffice control. On
 * opening, it either reloads the report attachment already saved on the bid evaluation or opens
 * the selected template, then fills the template's bookmarks and tables from the project, the
 * evaluation header, its entries and score details. The save button asks the control to save under
 * the bill name, and afterUpload stores the uploaded file as an attachment. It then writes its
 * url, name and file id back onto the evaluation record. The record id, template id and app id all
 * come from the form's custom parameters.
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
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.util.DynamicObjectUtil;
import kd.scm.bid.formplugin.bill.util.WebOfficeUtil;

/**
 * 招标项目-评标报告修改（WebOffice方式）
 */
public class BidEvalRptWebOfficeOpFormPlugin extends AbstractFormPlugin implements UploadListener, WebOfficeDataListener {

	private static final Log logger = LogFactory.getLog(WebOfficeOpFormPlugin.class);

	/**
	 * Custom-parameter key for the bid evaluation primary key, and also the model field that
	 * afterUpload reads back to reload the record.
	 */
	public static final String ID = "id";
	public static final String DOCURL = "docurl";
	public static final String DOCNAME = "docname";
	public static final String FILENAME = "filename";
	public static final String FILEURL = "fileurl";
	/**
	 * Key of the WebOffice control; afterUpload also compares the upload callback key against it
	 * before persisting anything.
	 */
	public static final String WEBOFFICEAP = "webofficeap";
	/**
	 * Custom-parameter key for the report template id, read both when opening and again inside
	 * replaceDoc.
	 */
	public static final String TPLID = "tplId";
	public static final String CURRENTDOCURL = "currentdocurl";
	public static final String BTN_SAVE = "btn_save";
	public static final String TOOLBARAP = "toolbarap";
	
	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String TEMPFILE = "tempfile";
	
	/**
	 * Template entry listing bookmark variables; each row pairs a variablekey bookmark with a
	 * variablemap source path.
	 */
	public static final String VARIABLEENTRY = "variableentry";
	public static final String VARIABLEMAP = "variablemap";
	public static final String VARIABLEKEY = "variablekey";

	public static final String UTF8 = "utf-8";

	protected static final String APPID = "appId";
	
	/**
     * 获取应用标识
     */
	public String getAppId() {
		// Null when the caller passed no appId; replaceDoc builds the project entity name from it,
		// so a null here yields "null_project".
		return (String) this.getView().getFormShowParameter().getCustomParam(APPID);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The bid evaluation id must arrive as a Long custom parameter; the cast and the later
		// id.toString() assume it is present.
		FormShowParameter param = this.getView().getFormShowParameter();
		Long id = (Long) param.getCustomParam(ID);
		
		// 获取评标ID, 加载评标信息
		String bidevaluationEntityName=FormTypeConstants.getFormConstant("bidevaluation",this.getClass());
		DynamicObject bidevaluationInfo = BusinessDataServiceHelper.loadSingle(id,bidevaluationEntityName);
		String fileUrl=null;
		String fileName=null;
		long fileId = 0;
		fileUrl = bidevaluationInfo.getString("bidevalrptfdocurls");
		fileName = bidevaluationInfo.getString("bidevalrptfdocnames");
		fileId = bidevaluationInfo.getLong("bidevalrptfileid");
		String name = bidevaluationInfo.getString("bidproject.name");
		// The id and project name are stored in the model so afterUpload and saveDoc can read them
		// later without the show parameters.
		this.getModel().setValue(ID, id);
		this.getModel().setValue("billname", name);
		// 判断附件是否存在
		QFilter[] filter = new QFilter[] {
				new QFilter("finterid", "=", id.toString()),new QFilter("FBillType","=", bidevaluationEntityName),
				new QFilter("FATTACHMENTPANEL","=", "attachmentpanel"),new QFilter("id","=", fileId)};
		// The stored url alone is not trusted: the attachment row must still exist for this
		// record, bill type and panel with the recorded file id before the saved report is
		// reopened.
		boolean exists = QueryServiceHelper.exists("bos_attachment", filter);
		// 加载评标模板
		Object tplId = param.getCustomParam(TPLID);
		String tmplEntityKey=FormTypeConstants.getFormConstant("bidevalrpttmpl",this.getClass());
		DynamicObject contemplate = BusinessDataServiceHelper.loadSingle(tplId, tmplEntityKey);
		WebOffice webOffice = this.getControl(WEBOFFICEAP);
		// 已有评标报告附件时打开该附件，否则按模板生成
		if (StringUtils.isNotBlank(fileUrl) && exists) {
			fileUrl = UrlService.getAttachmentFullUrl(fileUrl);
			if (StringUtils.isEmpty(fileUrl)) {
				return;
			}
			// Takes the stored name without its extension and URL-encodes it in UTF-8, then swaps
			// every occurrence in the full url, e.g. "Q1 report.docx" becomes "Q1+report" inside
			// the path.
			name=fileName.substring(0, fileName.lastIndexOf('.'));
			String encode = "";
			try {
				encode = URLEncoder.encode(name, UTF8);
			} catch (UnsupportedEncodingException e1) {
				if (logger.isErrorEnabled()){
					logger.error(e1);
				}
			}
			fileUrl = fileUrl.replace(name, encode);
			webOffice.open(fileUrl);
		}else {
			// Without a saved report the template's current document is opened; if the template
			// has no document url nothing is opened and no replacement runs.
			String url = contemplate.getString(CURRENTDOCURL);
			String tempName = contemplate.getString(NAME);
			if (StringUtils.isNotBlank(url)) {
				url = UrlService.getAttachmentFullUrl(url);
				if (StringUtils.isEmpty(url)) {
					return;
				}
				String encode = "";
				try {
					encode = URLEncoder.encode(tempName, UTF8);
				} catch (UnsupportedEncodingException e1) {
					if (logger.isErrorEnabled()){
						logger.error(e1);
					}
				}
				url = url.replace(tempName, encode);
				webOffice.open(url);
				/* 替换标签前先关闭痕迹 */
				String userName = RequestContext.get().getUserName();
				webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
				// 替换标签
				replaceDoc(bidevaluationInfo);
			}
		}
		// 设置当前文档为痕迹编辑模式
		String userName = RequestContext.get().getUserName();
		webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
		webOffice.unLimitDoc(WEBOFFICEAP);
	}

	@Override
	public void registerListener(EventObject e) {
		// Hooks the control's upload and data events and the toolbar clicks to this plugin;
		// afterUpload only fires because of the upload listener added here.
		super.registerListener(e);
		this.addClickListeners();
		WebOffice webOffice = this.getControl(WEBOFFICEAP);
		webOffice.addUploadListener(this);
		webOffice.addDataListener(this);
		Toolbar toolbar = this.getControl(TOOLBARAP);
		toolbar.addItemClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Only btn_save is handled; other toolbar items fall through with no action beyond the
		// superclass.
		switch (evt.getItemKey()) {
		case BTN_SAVE:
			saveDoc();
			break;
		}
	}
	
	/**
	 * 保存文档
	 */
	private void saveDoc() {
		// Saves under the bill name, which afterCreateNewData set from the project name.
		String name = this.getModel().getDataEntity().getString("billname");
		WebOffice webOffice = this.getControl(WEBOFFICEAP);
		webOffice.save(name);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// Read but not used further in this method.
		FormShowParameter param = this.getView().getFormShowParameter();
		String buttonap = (String) param.getCustomParam("buttonap");

		//评标ID
		Long id = this.getModel().getDataEntity().getLong(ID);
		String bidevaluationEntityName=FormTypeConstants.getFormConstant("bidevaluation",this.getClass());
		DynamicObject bidevaluationInfo = BusinessDataServiceHelper.loadSingle(id, bidevaluationEntityName);
		String docurl = null;
		String docname = null;
		String docid = null;
		docurl = bidevaluationInfo.getString("bidevalrptfdocurls");
		docname = bidevaluationInfo.getString("bidevalrptfdocnames");
		// 已保存的文档名为默认评标报告名称时为1，否则为0
		int docFlag = 0;
		// Sets docFlag to 1 when the stored name contains the default report name, formed by
		// putting ".doc" into the localized "评标报告%s" pattern, giving "评标报告.doc"; this matches
		// names ending in .doc and also .docx.
		if (docname.length() != 0) {
			boolean split = docname.contains(String.format(ResManager.loadKDString("评标报告%s", "BidEvalRptWebOfficeOpFormPlugin_2", "scm-bid-formplugin", new Object[0]), ".doc"));
			if (split) {
				docFlag = 1;
			}
		}
		String name = this.getModel().getDataEntity().getString("billname");
		Object[] urls = evt.getUrls();
		// Stops with an error message when the upload returned no urls, so the record is left
		// unchanged.
		if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传文档", "BidEvalRptWebOfficeOpFormPlugin_4", "scm-bid-formplugin", new Object[0]));
			return;
		}
		// Only the first uploaded url is used; if it is not a Map, filePath, url and fileName all
		// stay empty strings.
		Object urlData = urls[0];
		String filePath = "";
		String fileName = "";
		String url = "";
		if (urlData instanceof Map<?, ?>) {
			filePath = ((Map<?, ?>) urlData).get(URL).toString();
			// Blank stored name or a default-named one gives "<bill name>-评标报告" with no extension;
			// otherwise the stored extension is kept, e.g. bill name "Road A" and stored
			// "plan.docx" give "Road A-评标报告.docx".
			if (StringUtils.isBlank(docname) && docFlag == 0) {
				fileName = String.format(ResManager.loadKDString("%1$s-评标报告", "BidEvalRptWebOfficeOpFormPlugin_5", "scm-bid-formplugin", new Object[0]), name);
			} else if (docFlag == 1) {
				fileName = String.format(ResManager.loadKDString("%1$s-评标报告", "BidEvalRptWebOfficeOpFormPlugin_5", "scm-bid-formplugin", new Object[0]), name);
			} else {
				fileName = String.format(ResManager.loadKDString("%1$s-评标报告%2$s", "BidEvalRptWebOfficeOpFormPlugin_6", "scm-bid-formplugin", new Object[0]), name, docname.substring(docname.lastIndexOf('.')));
			}
			url = filePath;
		}
		Map<String, Object> filePathDataMap = new HashMap<>();
        filePathDataMap.put(APPID, getAppId());
        filePathDataMap.put("formId", this.getView().getFormShowParameter().getFormId());
        filePathDataMap.put("pkId", id);
		// The helper returns the final file name, url and size in a string map; the size must
		// parse as a long.
		Map<String, String> uploaDataMap = WebOfficeUtil
				.uploadTempFile(url, docurl, filePath, fileName, docFlag, filePathDataMap);
		fileName = uploaDataMap.get("fileName");
		// 文件url
		url = uploaDataMap.get(URL) + "";
		Long fileSize = Long.parseLong(uploaDataMap.get("FATTACHMENTSIZE"));
		String key = evt.getCallbackKey();
		// Only uploads whose callback key is the WebOffice control's key are persisted.
		if (WEBOFFICEAP.equals(key)) {
			// 上传成功，返回文件ID
			Long conDocFileId = bidevaluationInfo.getLong("bidevalrptfileid");
			try {
				conDocFileId = WebOfficeUtil.uploadDoc2(getAppId(), id, conDocFileId, fileName, fileSize, url, bidevaluationEntityName,
						"attachmentpanel", docFlag);
			} catch (IOException e) {
				if (logger.isErrorEnabled()){
					logger.error(e);
				}
				// On an IO failure the user sees an error and the evaluation record keeps its old
				// url, name and file id.
				this.getView().showErrorNotification(ResManager.loadKDString("上传文档失败", "BidEvalRptWebOfficeOpFormPlugin_8", "scm-bid-formplugin", new Object[0]));
				return;
			}
			// Url, name and file id are written together so that the existence check in
			// afterCreateNewData finds a matching attachment next time.
			bidevaluationInfo.set("bidevalrptfdocurls", url);
			bidevaluationInfo.set("bidevalrptfdocnames", fileName);
			bidevaluationInfo.set("bidevalrptfileid", conDocFileId);
			SaveServiceHelper.update(bidevaluationInfo);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BidEvalRptWebOfficeOpFormPlugin_7", "scm-bid-formplugin", new Object[0]));
		}
	}

	/**
	 * 根据模板信息替换文档标签
	 * @param bidevaluationInfo
	 */
	private void replaceDoc(DynamicObject bidevaluationInfo) {
		// Reads the template id again from the show parameters, so replaceDoc works only while the
		// form was opened with tplId.
		FormShowParameter param = this.getView().getFormShowParameter();
		Long tplId = (Long) param.getCustomParam(TPLID); // 评标模板ID

		// 取出模板信息
		String tplEntityName=FormTypeConstants.getFormConstant("bidevalrpttmpl",this.getClass());
		DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, tplEntityName);
		DynamicObjectCollection tplVariables = tpl.getDynamicObjectCollection(VARIABLEENTRY);
		
		// 取出项目信息
		long ids = bidevaluationInfo.getLong("bidproject.id");
		DynamicObject projectInfo = BusinessDataServiceHelper.loadSingle(ids,this.getAppId()+"_project");
		DataEntityPropertyCollection projectProperties = projectInfo.getDynamicObjectType().getProperties(); //项目属性
		DataEntityPropertyCollection bidevaluationProperties = bidevaluationInfo.getDynamicObjectType().getProperties(); //评标属性
		
		// Variables whose map path is an entry key listed here are filled as tables; any other
		// path is treated as a single value.
		Map<String, DynamicObject> entryMaps = getTmpEntryMap(tpl); // 取出模板的分录映射
		WebOffice webOffice = this.getControl(WEBOFFICEAP);
		// Single-value bookmarks are gathered and sent in one modifyMarks call at the end, while
		// table bookmarks are filled as soon as each is reached.
		List<WebOfficeMark> marks = new ArrayList<>();
		for (DynamicObject variable : tplVariables) {
			// Variables without a mapping are skipped, so their bookmarks keep the template text.
			String mapProp = variable.getString(VARIABLEMAP);
			if (mapProp == null) {
				continue;
			}
			String key = variable.getString(VARIABLEKEY);//标签键
			
			// 项目字段
			if (mapProp.startsWith("project_field_")){
				try {
					// 替换掉属性前缀
					mapProp = mapProp.replaceFirst("project_field_", "");
					Object objectValue = projectInfo.get(mapProp);
					IDataEntityProperty property = projectProperties.get(mapProp);
					String value = DynamicObjectUtil.valueToString(property, objectValue);
					marks.add(new WebOfficeMark(key, value));
				} catch (Exception e) {
					e.printStackTrace();
					marks.add(new WebOfficeMark(key, ""));
				}
				continue;
			}
			
			// 评标报告分录 mapProp:评标报告分录key
			DynamicObject entryMap = entryMaps.get(mapProp);
			// A path that names no template entry mapping is read as a field of the evaluation
			// header.
			if (entryMap == null) { // 单据头字段
				try {
					Object objectValue = bidevaluationInfo.get(mapProp);
					IDataEntityProperty property = bidevaluationProperties.get(mapProp);
					String value = DynamicObjectUtil.valueToString(property, objectValue);
					marks.add(new WebOfficeMark(key, value));
				} catch (Exception e) {
					e.printStackTrace();
					marks.add(new WebOfficeMark(key, ""));
				}
				continue;
			}
			
			// 评分明细单独查询
			if(mapProp.equals("bidevalscoredetail")){
				String bidevalscoredetailEntityName=FormTypeConstants.getFormConstant("bidevalscoredetail",this.getClass());
				QFilter qFilter= new QFilter("bidevaluation.id","=",bidevaluationInfo.getPkValue());
				DynamicObjectCollection entries = QueryServiceHelper.query(bidevalscoredetailEntityName,"id",new QFilter[]{qFilter},"entryseq");
				// 获取分录字段映射
				DynamicObjectCollection fieldMapCol = entryMap.getDynamicObjectCollection("fieldmapentry");
				// No rows or no field mappings leaves the table bookmark untouched.
				if (entries.size() == 0 || fieldMapCol.size() == 0) {
					continue;
				}
				String[][]  tableDatas = new String[entries.size()][fieldMapCol.size()];
				for (int i = 0; i < entries.size(); i++) {
					DynamicObject entryInfo = BusinessDataServiceHelper.loadSingle((entries.get(i).get("id")),bidevalscoredetailEntityName);
					DataEntityPropertyCollection entryProperties = entryInfo.getDynamicObjectType().getProperties();
					String[] rowData = new String[fieldMapCol.size()];
					for (int j = 0; j < fieldMapCol.size(); j++) {
						DynamicObject fieldMap = fieldMapCol.get(j);
						String fieldKey = fieldMap.getString("fieldkey");
					    // The proficientoffice column is not a field of the detail row; it is
					    // taken from the office of the referenced proficient, empty when there is
					    // none.
					    if(fieldKey.equals("proficientoffice")){
							String office="";
							DynamicObject proficient = entryInfo.getDynamicObject("proficient");
							if(proficient!=null){
								office=proficient.getString("office");
							}
						  rowData[j] = office;
					    }
					    else{
							try {
								Object objectValue = entryInfo.get(fieldKey);
								IDataEntityProperty property = entryProperties.get(fieldKey);
								String value = DynamicObjectUtil.valueToString(property, objectValue);
								rowData[j] = value;
							} catch (Exception e) {
								e.printStackTrace();
								rowData[j] = "";
							}
						}
					}
					tableDatas[i] = rowData;
			    }
				webOffice.addTableRows(key, tableDatas);
				continue;
		    }
			
			// 评标报告分录
			MainEntityType mainEntityType = (MainEntityType) bidevaluationInfo.getDynamicObjectType();
			Map<String, EntityType> allEntites = mainEntityType.getAllEntities();
			EntityType entityType = allEntites.get(mapProp);// 分录实体
			IDataEntityType parent = entityType.getParent();
			if (parent.getName().equals(mainEntityType.getName())) {
				DynamicObjectCollection entries = bidevaluationInfo.getDynamicObjectCollection(mapProp);
				// 获取分录字段映射
				DynamicObjectCollection fieldMapCol = entryMap.getDynamicObjectCollection("fieldmapentry");
				// One array row per entry and one column per field mapping, in the order of the
				// fieldmapentry rows.
				String[][]  tableDatas = new String[entries.size()][fieldMapCol.size()];
				if (entries.size() == 0 || fieldMapCol.size() == 0) {
					continue;
				}
				
				for (int i = 0; i < entries.size(); i++) {
					DynamicObject entryInfo = entries.get(i);
					DataEntityPropertyCollection entryProperties = entryInfo.getDynamicObjectType().getProperties();// 分录属性
					
					String[] rowData = new String[fieldMapCol.size()]; // 一行
					for (int j = 0; j < fieldMapCol.size(); j++) {
						DynamicObject fieldMap = fieldMapCol.get(j);
						String fieldKey = fieldMap.getString("fieldkey");
						try {
							Object objectValue = entryInfo.get(fieldKey);
							IDataEntityProperty property = entryProperties.get(fieldKey);
							String value = DynamicObjectUtil.valueToString(property, objectValue);
							rowData[j] = value;
						} catch (Exception e) {
							e.printStackTrace();
							rowData[j] = "";
						}
					}
					tableDatas[i] = rowData;
				}
				webOffice.addTableRows(key, tableDatas);
				continue;
			}
			
			// 子分录
			DynamicObjectCollection entries = bidevaluationInfo.getDynamicObjectCollection(parent.getName());
			// 获取分录字段映射
			DynamicObjectCollection fieldMapCol = entryMap.getDynamicObjectCollection("fieldmapentry");
			
			// Returns early for the sub-entry case when there are no parent rows or no field
			// mappings.
			if (entries.size() == 0 || fieldMapCol.size() == 0) {
				continue;
			}
			List<String[]> tableDataList = new ArrayList<>();
			String[] rowData;
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entryInfo = entries.get(i);
				DynamicObjectCollection subEntites = entryInfo
						.getDynamicObjectCollection(mapProp);
				for (int j = 0; j < subEntites.size(); j++) {
					DynamicObject subEntry = subEntites.get(j);
					DataEntityPropertyCollection subEntryProperties = subEntry.getDynamicObjectType()
							.getProperties();
					rowData = new String[fieldMapCol.size()]; // 一行
					for (int k = 0; k < fieldMapCol.size(); k++) {
						DynamicObject fieldMap = fieldMapCol.get(k);
						String fieldKey = fieldMap.getString("fieldkey");
						try {
							Object objectValue = subEntry.get(fieldKey);
							IDataEntityProperty property = subEntryProperties.get(fieldKey);
							String value = DynamicObjectUtil.valueToString(property, objectValue);
							rowData[k] = value;
						} catch (Exception e) {
							e.printStackTrace();
							rowData[k] = "";
						}
					}
					tableDataList.add(rowData);
				}
			}
			// If parents exist but none has sub-entries, an empty table is still sent to the
			// bookmark.
			webOffice.addTableRows(key, tableDataList.toArray(new String[tableDataList.size()][]));
		}
		// modifyMarks is only called when at least one single-value bookmark was collected.
		if (!marks.isEmpty()) {
			webOffice.modifyMarks(marks);
		}
	}

	/**
	 * 获取所有引用分录
	 * @param templateInfo
	 * @return Map key=分录key
	 */
	protected Map<String, DynamicObject> getTmpEntryMap(DynamicObject templateInfo) {
		// Indexes the template's entrymap rows by entrykey; a repeated key keeps only the last
		// row.
		Map<String, DynamicObject> map = new HashMap<String, DynamicObject>();
		// 构建映射分录
		DynamicObjectCollection entryMapCol = templateInfo
				.getDynamicObjectCollection("entrymap");
		for (DynamicObject entryMap : entryMapCol) {
			String entryKey = entryMap.getString("entrykey");
			map.put(entryKey, entryMap);
		}
		return map;
	}

	/**
	 * Required by WebOfficeDataListener; this form needs no bookmark, checkbox, revision or
	 * open-status data back from the control, so this handler and the following ones do nothing.
	 */
	public void onGetAllBookmarks(WebOfficeBookmarkEvent event) {
	}

	public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {
	}

	public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {
	}

	public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {
	}
	
	public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {
	}

	public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {
	}

	public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {
	}
	
}
