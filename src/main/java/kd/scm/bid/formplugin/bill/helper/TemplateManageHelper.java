/*
 * Turns bid announcements and bid templates into form parameters and HTML text.
 * getAnnoShowParameter loads an announcement, saves its read count plus one, and picks a preview
 * form and a source form from the announcement type and app id. It then collects the purchase
 * type, the publish date and the content, with attachment links added through
 * setRichTextEditorapStr and getRichContent. For templates, getDefaultByModelType finds the
 * default template for an org and model type. replaceContent fills the template's {token}
 * placeholders, built by getSpecialValue, with project, decision, announcement and supplier
 * values, taking per-section entry lists from getProjectEntryValue.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.constant.bill.BidTemplateConstant;
import kd.scm.bid.common.enums.BidAnnouncementEnum;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.common.enums.DecisionEnum;
import kd.scm.bid.formplugin.bill.util.DateUtils;

public class TemplateManageHelper {
    /**
     * Attachment lookup service, used only by setRichTextEditorapStr; each helper instance creates
     * its own.
     */
    private IBidAnnocumentService annocumentService =  new BidAnnocumentServiceImpl();
    /**
     * Precondition: annoId must match a bid_announcement row whose readtimes is set and numeric,
     * and appId must be non-null, because anno, readtimes and appId are dereferenced without
     * checks.
     */
    public FormShowParameter getAnnoShowParameter(String appId,String annotitle, Long annoId) {


        DynamicObject anno = BusinessDataServiceHelper.loadSingle("bid_announcement", "annotitle,annotype,content,publishdate,bidproject,readtimes", new QFilter[]{new QFilter("id", "=",annoId)});
        Object obj = anno.get("readtimes");
        int readtimes = Integer.parseInt(obj.toString());
        // The count is raised and saved before the parameter is built, so every call counts one
        // read even if the window is never opened.
        anno.set("readtimes",readtimes+1);
        SaveServiceHelper.save(new DynamicObject[]{anno});
        //预览
        String annoType = anno.getString("annotype");
        // An announcement type of "bidproject" opens the project preview form; any other type
        // opens the decision preview form.
        String preFormViewformId =StringUtil.equals("bidproject",annoType)?"bid_project_anno_preview":"bid_decisionanno_preview";
        // fromId names the form whose attachments are tried first: appId "bid" selects the bid_
        // forms and any other app id the rebm_ forms, e.g. type "bidproject" with appId "rebm"
        // gives rebm_project_announcement.
        String fromId = StringUtil.equals("bidproject",annoType) ?
                (appId.equals("bid")?"bid_project_announcement":"rebm_project_announcement"):(appId.equals("bid")?"bid_decisionannouncement":"rebm_decisionannouncement");



        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(preFormViewformId);
        showParameter.setStatus(OperationStatus.VIEW);
        // Passes the already raised count, so the preview shows the count that includes this view.
        showParameter.setCustomParam("readtimes",readtimes+1);
        // annotitle carries the caller's title, while annocomment below carries the title stored
        // on the record.
        showParameter.setCustomParam("annotitle",annotitle);
        showParameter.setCustomParam("pk",anno.getPkValue());
        showParameter.setCustomParam("annocomment",anno.getString("annotitle"));
        showParameter.setCustomParam("appId",appId);

        String purTypeName = "";
        // The value of the bidproject field is used as the primary key to load the bid_project
        // record.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(anno.getString("bidproject"), "bid_project");
        // purtype stays an empty string when the project or its purchase type is absent.
        if (project != null) {
            DynamicObject purTypeObj = project.getDynamicObject("purtype");
            if (purTypeObj != null) purTypeName = purTypeObj.getString("name");
        }
        showParameter.setCustomParam("purtype", purTypeName);

        // 发布时间
        showParameter.setCustomParam("releasetime", anno.getDate("publishdate"));
        //附件信息
        String annoContent = anno.getString("content");
        // The info parameter is set only when the announcement has content, so when content is
        // null no attachment links are passed either.
        if (annoContent != null) {
            showParameter.setCustomParam("info", setRichTextEditorapStr(fromId, annoContent,annoId));
        }
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        return showParameter;
    }
    /**
     * 获取附件信息
     * @param formId
     * @param richStr
     * @param pkValue
     * @return
     */
    private String setRichTextEditorapStr(String formId, String richStr, Object pkValue) {
        List<Map<String, Object>> attachs = annocumentService.getBillAttach(formId, pkValue);
        if (attachs == null || attachs.size() == 0) {
            attachs = annocumentService.getBillAttach("bid_announcement", pkValue);
        }
        richStr = TemplateManageHelper.getRichContent(attachs, richStr, null);
        return richStr;
    }

    /**
     * * 获取 附件content html
     * @param attachs
     * @param richStr
     * @param subTitle 前面的标题
     * @return
     */
	public static String getRichContent(List<Map<String, Object>> attachs, String richStr, String subTitle) {
		if (attachs == null || attachs.size() == 0) {
			return richStr;
		}
		String attachStr = "";
		char ch = '"';
		// ch opens the double-quoted href value; afterStr closes that quote, adds a
		// download="file" attribute and ends the opening tag.
		String frontStr = " <a style='color:blue;' href = " + ch;
		String afterStr = ch + "download=" + ch + "file" + ch + ">";
		if (subTitle == null) {
			// A null subTitle falls back to the localized default heading under key
			// TemplateManageHelper_0.
			subTitle = ResManager.loadKDString("附件", "TemplateManageHelper_0", "scm-bid-formplugin");
		}
		//subTitle 长度作为首行缩进计算
        int marginLeft = 3 * (subTitle.length() / 2);
        String marginLeftStr = "";
        marginLeftStr = String.valueOf(marginLeft);

        Lang lang = RequestContext.get().getLang();
        // For any language other than simplified or traditional Chinese, the computed indent is
        // replaced by a fixed percentage.
        if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
            marginLeftStr = "7.3";
        }

        // Reads the token from the session once and appends it to every link as kd_cs_ticket.
        String kdCsTicket = SessionManager.getAttributeFromSession(RequestContext.get().getGlobalSessionId(), "kdCsrfToken");
		for (int i = 0; i < attachs.size(); i++) {
			// url and name are HTML-escaped because they are placed inside the href attribute and
			// the link text.
			String url = escapeHtml((String) attachs.get(i).get("url"));
			String name = escapeHtml((String) attachs.get(i).get("name"));
			String formId = (String) attachs.get(i).get("entityNum");
			String appId = "bid";
            if(!StringUtils.isEmpty(formId)){
                // The app id is the part of entityNum before the first underscore, e.g.
                // "rebm_decisionannouncement" gives "rebm"; an empty entityNum keeps "bid".
                appId = formId.split("_")[0];
            }
			if (i == 0) {
				attachStr += getProjectTag(subTitle, (frontStr + url + "&appId="+appId + "&fId="+formId + "&kd_cs_ticket=" + kdCsTicket + afterStr + name + "</a>"));
			}
			if (i > 0) {
				attachStr += "<p style=\"line-height: 2em;font-size: 14px;margin-left:" + marginLeftStr + "%;\">"
						+ (frontStr + url + "&appId="+appId + "&fId="+formId + "&kd_cs_ticket=" + kdCsTicket + afterStr + name + "</a></p>");
			}
		}
		// Attachment markup always comes after the existing rich text, never before it.
		return richStr + attachStr;
	}	/**
	* * 获取 预览附件content html  附件名称颜色为黑色
	* @param attachs
	* @param richStr
	* @param subTitle 前面的标题
	* @return
	*/
	public static String getRichContentPreview(List<Map<String, Object>> attachs, String richStr, String subTitle) {
		if (attachs == null || attachs.size() == 0) {
			return richStr;
		}
		String attachStr = "";
		char ch = '"';
		String frontStr = " <a style='color:black;' href = " + ch;
        String afterStr = ch + "download=" + ch + "file" + ch + ">";
		if (subTitle == null) {
			subTitle = ResManager.loadKDString("附件", "TemplateManageHelper_0", "scm-bid-formplugin");
		}
		//subTitle 长度作为首行缩进计算
        int marginLeft = 3 * (subTitle.length() / 2);
        String marginLeftStr = "";
        marginLeftStr = String.valueOf(marginLeft);

        Lang lang = RequestContext.get().getLang();
        if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
            marginLeftStr = "15";
        }
        String kdCsTicket = SessionManager.getAttributeFromSession(RequestContext.get().getGlobalSessionId(), "kdCsrfToken");
		for (int i = 0; i < attachs.size(); i++) {
			String url = escapeHtml((String) attachs.get(i).get("url"));
			String name = escapeHtml((String) attachs.get(i).get("name"));
			String formId = (String) attachs.get(i).get("entityNum");
			String appId = "bid";
            if(!StringUtils.isEmpty(formId)){
                appId = formId.split("_")[0];
            }
			if (i == 0) {
				attachStr += getProjectTag(subTitle, (frontStr + url + "&appId="+appId + "&fId="+formId + "&kd_cs_ticket=" + kdCsTicket + afterStr + name + "</a>"));
			}
			if (i > 0) {
				attachStr += "<p style=\"line-height: 2em;font-size: 14px;margin-left:" + marginLeftStr + "%;\">"
						+ (frontStr + url + "&appId="+appId + "&fId="+formId + "&kd_cs_ticket=" + kdCsTicket + afterStr + name + "</a></p>");
			}
		}
		return richStr + attachStr;
	}
	/**
	 * 获取单个附件html样式
	 *
	 * @param title
	 * @param content
	 * @return
	 */
    public static String getProjectTag(String title, String content) {
        String b = "<strong style=\"padding: 0px; margin: 0px; color: #505050; font-family: 微软雅黑, Arial;"
                + "font-size: 14px; text-align: justify; white-space: normal;\">" + title + "：</strong>";
        String p = "<p style=\"line-height: 30px;font-size: 14px;font-weight: normal;\">" + b + content + "</p>";
        return p;
    }

    /**
     * The ampersand is replaced first so that entities added by the later replacements are not
     * escaped again: "a<b" gives "a&lt;b", whereas doing "&" last would turn it into "a&amp;lt;b".
     * A null input returns null.
     */
    public static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * 换行显示
     * @param word1
     * @param word2
     * @return
     */
    public static String buildInsertHead(String word1, String word2) {
    	word1 = getSpecialValue(word1);
        String p = "<p style=\"line-height: 2em; color: rgb(80, 80, 80); font-family: 微软雅黑, Arial; font-size: 14px;white-space: normal;\"><span style=\"color:black;display: inline-block;font-weight:bold; \">"
                + word1 + " : </span></p><p style=\"line-height: 2em; color: rgb(80, 80, 80); font-family: 微软雅黑, Arial; font-size: 14px;white-space: normal; display: inline-block;width:100%;\">&nbsp;&nbsp;&nbsp;&nbsp;&#8203;&nbsp;&nbsp;&nbsp;&nbsp;&#8203;"
                + word2 + "</span>\n</p>";
        return p;
    }

    /**
     * Localized salutation text under key TemplateManageHelper_1, shown before the addressee in
     * the invitation heading.
     */
    private static String getZhi() {
        return ResManager.loadKDString("致", "TemplateManageHelper_1", "scm-bid-formplugin");
    }
    /**
     * 邀请函模板换行显示
     * @param word1
     * @param word2
     * @return
     */
    public static String buildInsertInvitationHead(String word1, String word2) {
    	word1 = getSpecialValue(word1);
        String p = "<p style=\"line-height: 2em; color: rgb(80, 80, 80); font-family: 微软雅黑, Arial; font-size: 14px;white-space: normal;\"><span style=\"font-weight:800\">"+getZhi()+"</span> : <span style=\"color:black;display: inline-block;font-weight:bold; \">"
                + word1 + "</span></p><p style=\"line-height: 2em; color: rgb(80, 80, 80); font-family: 微软雅黑, Arial; font-size: 14px;white-space: normal; display: inline-block;width:100%;\">&nbsp;&nbsp;&nbsp;&nbsp;&#8203;&nbsp;&nbsp;&nbsp;&nbsp;&#8203;"
                + word2 + "</span>\n</p>";
        return p;
    }
	/**
	 * 获取字符串
	 * @param value
	 * @return
	 */
	public static String getSpecialValue(String value ) {
		value = "{"+value+"}";
		return value;
	}
	/**
	 * 获取招标公告详情标题
	 *
	 * @return
	 */
	public String getAnnoInvititle() {
		return ResManager.loadKDString("招标公告详情", "TemplateManageHelper_2", "scm-bid-formplugin");
	}

	/**
	 * Localized window title under key TemplateManageHelper_3.
	 */
	public String getAnnoWindtitle() {
		return ResManager.loadKDString("中标公告详情", "TemplateManageHelper_3", "scm-bid-formplugin");
	}

	/**
	 * 根据模板类型获取到默认的模板
	 *
	 * @return
	 */
	public static DynamicObject getDefaultByModelType(String modelType,Long orgId) {
		DynamicObject templateType = BusinessDataServiceHelper.loadSingle("bid_templatetype",
				"id",new QFilter[]{new QFilter("modeltype", "=", modelType)});
		if(templateType!=null) {
			// All four conditions must hold: the template is enabled, marked as default, belongs
			// to orgId and has the found type id.
			QFilter[] filters = new QFilter[4];
			filters[0] = new QFilter("enable", "=", true);
			filters[1] = new QFilter("default", "=", true);
			filters[2] = new QFilter("org", "=", orgId);
			filters[3] = new QFilter("type", "=", templateType.getLong("id"));
			return BusinessDataServiceHelper.loadSingle("bid_templatemanage",
					"id,name,status,enable,level,isleaf,content",filters);
		}else {
			return null;
		}
	}

	/**
	 * 替换模板内容
	 * @param bidProject
	 * @param bidDecision
	 * @param bidAnnocument
	 * @param supplier
	 * @param content
	 * @param sectionName
	 * @return
	 */
	public static String replaceContent(DynamicObject bidProject, DynamicObject bidDecision,
			DynamicObject bidAnnocument, DynamicObject supplier, String content,String sectionName) {
		//供应商
		String supplierName = supplier.getString("name");
		//项目
		String projectName = bidProject.getString("name");
		//项目分录内容 按标段添加
		String projectContent = getProjectEntryValue(bidProject, supplier, "purentrycontent",sectionName);
		// Purchase type, contact and bid mode names fall back to empty strings when the reference
		// is missing.
		DynamicObject purType = (DynamicObject) bidProject.get("purtype");
		//采购类型
		String purTypeName = purType == null ? "" : purType.getString("name");
		//报名截止时间
		Date enrolldeadline = bidProject.getDate("enrolldeadline");
		//资格性要求
		String qualificationRequired = bidProject.getString("qualificationrequired") == null ? ""
				: bidProject.getString("qualificationrequired");
		DynamicObject contact = bidProject.getDynamicObject("contact");
		String contactName = contact == null ? "" : contact.getString("name");
		// contacttel, proaddress, proemail and profax go to String.replace without a null guard,
		// and String.replace throws NullPointerException for a null replacement, so these fields
		// must be set.
		String contacttel = bidProject.getString("contacttel");
		String address = bidProject.getString("proaddress");
		String email = bidProject.getString("proemail");
		String fax = bidProject.getString("profax");
		DynamicObject bidMode = (DynamicObject) bidProject.get("bidmode");
		String bidModeName = bidMode == null ? "" : bidMode.getString("name");
		// Reads the org name through the reference path in one call.
		String orgName = bidProject.getString("org.name");
		ILocaleString purDescription = bidProject.getLocaleString("purdescription");
		//采购项目分录按标段相加
		String purProjects = getProjectEntryValue(bidProject, supplier, "purentryproject",sectionName);
		Date supplierinviendDate = bidProject.getDate("supplierinvienddate");
		Date technicaldocendDate = bidProject.getDate("technicaldocenddate");
		Date commercialdocendDate = bidProject.getDate("commercialdocenddate");
		Date bidPublishDate = bidProject.getDate("bidpublishdate");
		Date answerQuestionTime = bidProject.getDate("answerquestiontime");
		Date answerComplete = bidProject.getDate("answercomplete");
		Date bidOpenDeadline = bidProject.getDate("bidopendeadline");
		Date bidEvaluationDate = bidProject.getDate("bidevaluationdate");
		Date bidDecisionDate = bidProject.getDate("biddecisiondate");
		Date approachDate = bidProject.getDate("approachdate");
		//控制金额
		BigDecimal controlAmount = (BigDecimal) bidDecision.get("controlamount");
		//评标办法
		DynamicObject evaluateDecideWay = (DynamicObject) bidDecision.get("evaluatedecideway");
		String evaluateDecideWayName = evaluateDecideWay == null ? "" : evaluateDecideWay.getString("name");
		//不含税金额(中标金额)
		BigDecimal amount = (BigDecimal) bidDecision.get("amount");
		//公告标题
		String annoTitle = bidAnnocument != null ? ((OrmLocaleValue) bidAnnocument.get("annotitle")).toString() : "";
		//是否费率投标
		boolean isratebidding = (Boolean) bidProject.get("isratebidding");
		//采购描述
		Lang lang = RequestContext.get().getLang();
		String localeValue = "";
		// Both Chinese languages read the zh_CN value. Other languages read the English value, or
		// an empty string when there is none; purdescription itself must be non-null.
		if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
			localeValue = purDescription.getLocaleValue_zh_CN();
		} else {
			localeValue = purDescription.getLocaleValue_en() == null ? "": purDescription.getLocaleValue_en();
		}

        // Replacements run in chain order, and each later step sees the earlier results. A value
        // that contains a later token is therefore replaced too. Both amounts use scale 2 with
        // ROUND_HALF_DOWN: 12.345 gives 12.34 and 12.3451 gives 12.35. controlamount must be
        // non-null. amount must be non-null unless the project uses rate bidding, in which case
        // its token becomes empty. projectName fills both the project name token and the bid
        // project name token.
        content = content.replace(TemplateManageHelper.getSpecialValue(new BidTemplateConstant().getSupplierName()), supplierName)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.NAME.getValue()), projectName)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.CONTENT.getValue()), projectContent)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.PURTYPE_NAME.getValue()), purTypeName)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ENDTIME.getValue()),
						DateUtils.date2String(enrolldeadline))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.QUALIFICATIONREQUIRED.getValue()),
						qualificationRequired)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.CONTACT.getValue()), contactName)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.CONTACTTEL.getValue()), contacttel)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ADDRESS.getValue()), address)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.EMAIL.getValue()), email)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.FAX.getValue()), fax)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDMODE.getValue()), bidModeName)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ORG.getValue()), orgName)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.PURDESCRIPTION.getValue()), localeValue)
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.PURENTRYPROJECT.getValue()), purProjects)

				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.SUPPLIERINVIENDDATE.getValue()),
						DateUtils.date2StringSimpleOrDetail(supplierinviendDate,true))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.TECHNICALDOCENDDTAE.getValue()),
						DateUtils.date2StringSimpleOrDetail(technicaldocendDate,true))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.COMMERCIALDOCENDDATE.getValue()),
						DateUtils.date2StringSimpleOrDetail(commercialdocendDate,true))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDPUBLISHDATE.getValue()),
						DateUtils.date2StringSimpleOrDetail(bidPublishDate,true))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ANSWERQUESTIONTIME.getValue()),
						DateUtils.date2String(answerQuestionTime))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ANSWERCOMPLETE.getValue()),
						DateUtils.date2StringSimpleOrDetail(answerComplete,true))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDOPENDEADLINE.getValue()),
						DateUtils.date2String(bidOpenDeadline))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDEVALUATIONDATE.getValue()),
						DateUtils.date2StringSimpleOrDetail(bidEvaluationDate,true))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDDECISIONDATE.getValue()),
						DateUtils.date2StringSimpleOrDetail(bidDecisionDate,true))
				.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.APPROACHDATE.getValue()),
						DateUtils.date2StringSimpleOrDetail(approachDate,true))
				.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.CONTROLAMOUNT.getValue()),
						controlAmount.setScale(2, BigDecimal.ROUND_HALF_DOWN).toString())
				.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.EVALUATEDECIDEWAY.getValue()),
						evaluateDecideWayName)
				.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.EXCTAXAMOUNT.getValue()),
						isratebidding ? "" : amount.setScale(2, BigDecimal.ROUND_HALF_DOWN).toString())
				// 投标项目
				.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.BIDPROJECT_NAME.getValue()), projectName)
				.replace(TemplateManageHelper.getSpecialValue(BidAnnouncementEnum.ANNOUNCOMENTTITLE.getValue()), annoTitle);
		return content;
	}

	/**
	 * 获取采购项目或者采购内容数据
	 *
	 * @param bidProject
	 * @param supplier
	 * @param type
	 * @param sectionName
	 * @return
	 */
	public static String getProjectEntryValue(DynamicObject bidProject, DynamicObject supplier, String type,String sectionName) {
		StringBuilder entryValue = new StringBuilder();
		DynamicObjectCollection bidSectionColl = bidProject.getDynamicObjectCollection("bidsection");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
		for (int i = 0; i < bidSectionColl.size(); i++) {
			DynamicObject bidSection = bidSectionColl.get(i);
			String sectionNameTemp = bidSection.getString("sectionname");
			if(!sectionName.equals(sectionNameTemp)){//标段名称不同
				continue;
			}
			StringBuilder tempValue = new StringBuilder();
			DynamicObjectCollection projectEntryColl = bidSection.getDynamicObjectCollection("projectentry");
			for (int j = 0; j < projectEntryColl.size(); j++) {
				DynamicObject projectEntry = projectEntryColl.get(j);
				String value = "";
				if ("purentryproject".equals(type)) {
					DynamicObject entryProject = (DynamicObject) projectEntry.get(type);
					if (entryProject != null) {
						value =  entryProject.getString("name") != null ? entryProject.getString("name"):"";
					}
				} else if("purentrycontent".equals(type)){
					value = projectEntry.getString(type) != null ? projectEntry.getString(type) : "";
				}
				// A comma is added only after text already exists, so values "", "B" give "B"
				// while values "A", "" give "A,".
				if (StringUtils.isNotEmpty(tempValue.toString())) {
					tempValue.append(',');
					tempValue.append(value);
				} else {
					tempValue.append(value);
				}

			}
            // Without multi-section, the method returns inside the loop on the first matching
            // section, even when that section's list is empty.
            if(!enablemultisection){
                return tempValue.toString();
            }
            // In multi-section mode, a matching section whose joined value is empty adds nothing.
            if (!"".equals(tempValue.toString())){
                if (StringUtils.isNotEmpty(entryValue.toString())) {
                    entryValue.append(entryValue);
                    entryValue.append('\n');
                    entryValue.append(sectionNameTemp);
                    entryValue.append(':');
                    String tmp = tempValue.toString();
                    entryValue.append(tmp);
                } else {
                    // The first matching section is written as "name:values" with no leading
                    // newline.
                    entryValue.append(sectionNameTemp);
                    entryValue.append(':');
                    String tmp = tempValue.toString();
                    entryValue.append(tmp);
                }
            }

		}
		// Returns an empty string when no section matches sectionName or every matching section is
		// empty.
		return entryValue.toString();
	}
}
