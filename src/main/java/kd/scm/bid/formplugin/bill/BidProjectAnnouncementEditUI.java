/*
 * Fills, checks and publishes two kinds of announcement on one form, chosen by the annotype field:
 * a tender announcement built from a bid project ("bidproject") or a winning-bid announcement
 * built from a decision ("decision"). When a new record is opened with a pkid parameter, the
 * project or decision is loaded and the organization's default template has its placeholders
 * replaced. The resulting text goes to both the content field and the rich-text editor. Paired
 * toolbar items are shown or hidden per type and status after binding and after each operation.
 * Before operations, the editor text is copied into content and status checks may cancel; picking
 * another template repeats the fill.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.bill.BidTemplateConstant;
import kd.scm.bid.common.enums.BidAnnouncementEnum;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.DecisionEnum;
import kd.scm.bid.common.enums.WinBidAnnouncementEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

/**
 * 招投标-招标公告编辑
 */
public class BidProjectAnnouncementEditUI extends AbstractFormPlugin implements
        UploadListener, BeforeF7SelectListener {

    private final Log LOG = LogFactory.getLog(this.getClass());

    /**
     * Each plugin object holds its own service instances. The announcement service supplies the
     * project lookup, the attachment list and the publish and revoke status writes. The decision
     * service is used only to read the decision before a winning-bid announcement is submitted.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();

    private static final String QUALIFICATIONREQUIRED = "qualificationrequired";
    private static final String ORGNAME= "orgname";

    /**
     * 招标公告后缀-公开招标公告
     */
    private String getAnnopublishSuffix(){
        // This localized suffix is appended to the project name to form a tender announcement's
        // title and the value of its title placeholder. It is looked up by resource key, with the
        // literal as default text.
        return ResManager.loadKDString("公开招标公告","BidProjectAnnouncementEditUI_0",
                "scm-bid-formplugin");
    }
    /**
     * 中标公告后缀-中标结果公示
     */
    private String getAnnoWinSuffix(){
        // This is the suffix for winning-bid announcements. setDecisionAnnocument places it after
        // the project name and, when a sectionCount parameter is given, after the section name as
        // well.
        return ResManager.loadKDString("中标结果公示","BidProjectAnnouncementEditUI_1",
                "scm-bid-formplugin");
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar lets beforeItemClick see preview and submit clicks. The F7
        // listener on the template field routes its picker through beforeF7Select, where the
        // template list is filtered by organization and announcement type.
        this.addItemClickListeners(new String[]{"tbmain"});
        BasedataEdit org = this.getView().getControl("bidanntemplate");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Only a form opened with a pkid parameter is prefilled, and parentType then picks the
        // builder. Any other parentType leaves the new record with only its publish status set.
        // Passing empty content makes the builder look up the default template itself.
        Object pkid = parameter.getCustomParam("pkid");
        if(pkid != null) {
            this.getModel().setValue("publishstatus", BillStatusEnum.UNRELEASED.getVal());
            String parentType = (String)parameter.getCustomParam("parentType");
            if(parentType != null && StringUtils.equals(parentType, "bidproject")) {
                this.setProjectAnnocument(pkid, parameter, "", null);
            } else if(parentType != null && StringUtils.equals(parentType, "decision")) {
                this.setDecisionAnnocument(pkid, parameter, "");
            }
        }
    }

    /**
     * Builds a tender announcement for bid project pkid. With empty newContent, the text comes
     * from the organization's enabled default template of the tender announcement type; otherwise
     * newContent is used as the template, as propertyChanged does after a template is picked. A
     * null enrolldeadlineDate falls back to the project's enrollment deadline, and that date also
     * becomes signendtime. Apart from annotype and bidproject, nothing is written when the project
     * cannot be loaded.
     */
    public void setProjectAnnocument(Object pkid, FormShowParameter parameter, String newContent, Date enrolldeadlineDate) {
        this.getModel().setValue("annotype", "bidproject");
        this.getModel().setValue("bidproject", pkid);
        DynamicObject project = this.annocumentService.getSingleBidProjectById(pkid);
        if(project != null) {
            String bidName = project.getString("name");
            DynamicObject org = project.getDynamicObject("org");
            if(enrolldeadlineDate == null) {
                enrolldeadlineDate = project.getDate("enrolldeadline");
            }
            String annContent = "";
            DynamicObject template = null;
            if(StringUtils.isEmpty(newContent)) {
                // The template type is found by comparing its name with the localized resource
                // text, so the lookup matches only a type record whose name equals that text in
                // the current language.
                DynamicObject templateType = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("templatetype", this.getClass()), "id",
                        new QFilter[]{new QFilter("name", "=", ResManager.loadKDString("招标公告", "BidProjectAnnouncementEditUI_2",
                                "scm-bid-formplugin"))});
                if(templateType != null) {
                    // Only enabled (enable = "1") default templates of that type, owned by the
                    // project organization's masterid, qualify, and only their content is read.
                    // When none matches, annContent stays empty and the placeholder replacement
                    // below is skipped.
                    QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("default", "=", "1"),
                            new QFilter("type", "=", templateType.getLong("id")), new QFilter("org", "=", org.getLong("masterid"))};
                    template = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("templatemanage", this.getClass()), "content", filters);
                    if(template != null) {
                        annContent = template.getString("content");
                    }
                }
            }
            else {
                annContent = newContent;
            }
            Lang lang =  RequestContext.get().getLang();
            // Replacement runs only on non-empty text. Chinese locales join project name and
            // suffix directly, while other languages insert a space; for a project named "P" the
            // title value is "P" plus the suffix, or "P " plus the suffix.
            if(!StringUtils.isEmpty(annContent)){
                if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)){
                    annContent = annContent.replace(TemplateManageHelper.getSpecialValue((new BidTemplateConstant()).getProjectName()), bidName).
                            replace(TemplateManageHelper.getSpecialValue(BidAnnouncementEnum.ANNOUNCOMENTTITLE.getValue()), bidName+getAnnopublishSuffix());
                }else{
                    annContent = annContent.replace(TemplateManageHelper.getSpecialValue((new BidTemplateConstant()).getProjectName()), bidName).
                            replace(TemplateManageHelper.getSpecialValue(BidAnnouncementEnum.ANNOUNCOMENTTITLE.getValue()), bidName+" "+getAnnopublishSuffix());
                }
                // The same enrolldeadlineDate passed here also feeds the deadline placeholder, so
                // the announcement text and the signendtime field show the same end time.
                annContent = this.replaceBidProjectField(annContent,project,enrolldeadlineDate);
            }
            this.getModel().setValue("signendtime", enrolldeadlineDate);
            if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                this.getModel().setValue("annotitle", bidName + getAnnopublishSuffix());
            }
            else {
                this.getModel().setValue("annotitle", bidName +" "+getAnnopublishSuffix());
            }
            // The text is written to the content field and then to the rich-text editor. Saves and
            // submits read the editor, not the field, so both must be set. The publisher is the
            // current user.
            this.getModel().setValue("content", annContent);
            this.getModel().setValue("publisher", RequestContext.get().getUserId());
            ((RichTextEditor)this.getView().getControl("richtexteditorap")).setText(annContent);
            this.getModel().setValue("org", org);
            // The template field is written only when a default template was looked up here, which
            // happens only with empty newContent. When propertyChanged passes non-empty content,
            // the field is not set again, so the change handler does not retrigger itself.
            if(template != null) {
                this.getModel().setValue("bidanntemplate", template);
            }
        }
    }

    /**
     * Builds a winning-bid announcement for project pkid from custom parameters: sectionList (its
     * first entry supplies the section name and id), dbid (the decision) and an optional
     * sectionCount (the index of the decision section whose suppliers are used). Recommended
     * suppliers of that section provide the winner names, prices and rates that fill the template.
     * When no code rule applies, a millisecond timestamp becomes the billno.
     */
    private void setDecisionAnnocument(Object pkid,FormShowParameter parameter,String newContent){
        this.getModel().setValue("annotype", "decision");
        this.getModel().setValue("bidproject", pkid);
        List<Map<String, Object>> sectionList = (List)parameter.getCustomParam("sectionList");
        // sectionname is a map keyed by locale code. Its zh_CN entry is used for both Chinese
        // locales and its en_US entry for every other language. The list must hold at least one
        // entry.
        String sectionName = (String)((Map)((Map)sectionList.get(0)).get("sectionname")).get("zh_CN");
        Lang lang =  RequestContext.get().getLang();
        if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
            sectionName = (String)((Map)((Map)sectionList.get(0)).get("sectionname")).get("en_US");
        }
        Object sectionPkid = sectionList.get(0).get("sectionPkid");
        Object dbid =parameter.getCustomParam("dbid");
        this.getModel().setValue("decision", dbid);
        StringBuilder isOrgStrSb = new StringBuilder();
        String moneyStr ="";
        String finalrateStr="";
        String appId = this.getAppId();
        DynamicObject decision = null;
        // getAppId decides which decision entity holds dbid. The decision must exist, since its
        // bidsection entries are read next.
        if("bid".equals(appId)) {
            decision = BusinessDataServiceHelper.loadSingle(dbid, "bid_decision");
        }
        else {
            decision = BusinessDataServiceHelper.loadSingle(dbid, "rebm_decision");
        }
        DynamicObjectCollection bidSectionColl = (DynamicObjectCollection)decision.get("bidsection");
        Object sectionCount = parameter.getCustomParam("sectionCount");
        DynamicObjectCollection supEntryColl = new DynamicObjectCollection();
        // With sectionCount, the supplier entries come from that index in the decision's
        // bidsection; without it, the first section is used. The section name above always comes
        // from the first entry of sectionList.
        if(sectionCount != null) {
            supEntryColl = (DynamicObjectCollection)bidSectionColl.get(((Integer)sectionCount).intValue()).get("supplierentry");
        }
        else {
            supEntryColl = (DynamicObjectCollection)bidSectionColl.get(0).get("supplierentry");
        }
        // Each recommended supplier adds its name to a "#"-joined list, and its non-zero final
        // price and rate are added with a trailing "、". Example: prices 1000 and 0 for two
        // recommended suppliers give "¥1,000.00、", which is trimmed below to "¥1,000.00". A zero
        // or null amount is simply left out, so the price list can be shorter than the supplier
        // list.
        for(DynamicObject supentry : supEntryColl){
            boolean isrecommended=supentry.getBoolean("isrecommended");
            if(isrecommended){
                BigDecimal money = supentry.getBigDecimal("finalprice");
                if(money != null&& money.compareTo(BigDecimal.ZERO) != 0) {
                    moneyStr = moneyStr+setMoneyFormat(money)+"、";
                }
                BigDecimal finalrate = supentry.getBigDecimal("finalrate");
                if(finalrate != null&&finalrate.compareTo(BigDecimal.ZERO) != 0) {
                    finalrateStr = finalrateStr+setRateFormat(finalrate)+"、";
                }
                String isOrgStr = supentry.getDynamicObject("supplier").getString("name") + "#";
                isOrgStrSb.append(isOrgStr);
            }
        }

        // Removes the last "、" added in the loop. An empty string means no recommended supplier
        // had a non-zero price.
        if(!"".equals(moneyStr)){
            moneyStr = moneyStr.substring(0,moneyStr.length()-1);
        }

        if(!"".equals(finalrateStr)){
            finalrateStr = finalrateStr.substring(0,finalrateStr.length()-1);
        }

        // String.split drops trailing empty strings, so "A#B#" gives [A, B] and the names are
        // rejoined as "A、B". With no recommended supplier the builder is empty, split returns one
        // empty string, and winningOrg stays empty.
        String[] StrArray=isOrgStrSb.toString().split("#");
        DynamicObject project = this.annocumentService.getSingleBidProjectById(pkid);
        if(project != null) {
            String bidName = project.getString("name");
            DynamicObject org = project.getDynamicObject("org");
            String winningOrg="";
            if(StrArray!=null && StrArray.length>1) {
                String manyIsorg="";
                for(int i = 0; i < StrArray.length; ++i) {
                    if (i==0) {
                        manyIsorg = StrArray[0];
                    }else {
                        manyIsorg = manyIsorg + "、" +StrArray[i];
                    }
                }
                winningOrg=manyIsorg;
            }else if(StrArray.length==1){
                winningOrg=StrArray[0];
            }
            String annContent = "";
            DynamicObject template = null;
            // The template lookup mirrors the tender case, but filters by the winning-bid
            // announcement type name.
            if(StringUtils.isEmpty(newContent)) {
                DynamicObject templateType = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("templatetype", this.getClass()), "id",
                        new QFilter[]{new QFilter("name", "=", ResManager.loadKDString("中标公告", "BidProjectAnnouncementEditUI_3",
                                "scm-bid-formplugin"))});
                if(templateType != null) {
                    QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("default", "=", "1"),
                            new QFilter("type", "=", templateType.getLong("id")), new QFilter("org", "=", org.getLong("masterid"))};
                    template = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("templatemanage", this.getClass()), "content", filters);
                    if(template != null) {
                        annContent = template.getString("content");
                    }
                }
            }
            else{
                annContent = newContent;
            }
            String annoTitle = "";
            // A sectionCount marks a section-specific announcement, so the section name joins the
            // title. Project "P" and section "S" give "P S" plus the suffix in non-Chinese locales
            // and "PS" plus the suffix in Chinese ones; without sectionCount, the title is the
            // project name plus the suffix.
            if(sectionCount != null) {
                if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                    annoTitle = bidName + " " + sectionName + getAnnoWinSuffix();
                } else {
                    annoTitle = bidName + sectionName + getAnnoWinSuffix();
                }
                this.getModel().setValue("annotitle", annoTitle);
            } else {
                if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                    annoTitle = bidName + " " + getAnnoWinSuffix();
                } else {
                    annoTitle = bidName + getAnnoWinSuffix();
                }
                this.getModel().setValue("annotitle", annoTitle);
            }
            if(!StringUtils.isEmpty(annContent)){
                BidTemplateConstant bidTemplateConstant = new BidTemplateConstant();
                // The placeholders are replaced in a fixed order: project name, title, then
                // entries 2 and 3 of the bid-winning value list with the winner names and prices.
                // The project fields follow, with a null date so the project's own enrollment
                // deadline is used.
                annContent = annContent.replace(TemplateManageHelper.getSpecialValue(bidTemplateConstant.getProjectName()), bidName).
                        replace(TemplateManageHelper.getSpecialValue(WinBidAnnouncementEnum.DECISIONTITLE.getValue()), annoTitle).
                        replace(TemplateManageHelper.getSpecialValue(bidTemplateConstant.getBidWinningValues()[2]), winningOrg).
                        replace(TemplateManageHelper.getSpecialValue(bidTemplateConstant.getBidWinningValues()[3]), moneyStr);
                annContent=replaceBidProjectField(annContent, project,null);
                DynamicObject decisionProject=decision;
                String evaluatedecideway="";
                DynamicObject evalDyObject=decisionProject.getDynamicObject("evaluatedecideway");
                if(evalDyObject!=null) {
                    evaluatedecideway = evalDyObject.getString("name");
                }
                // Control amount and amount come from the decision header and pass through
                // setMoneyFormat, so null or zero values become empty text in the announcement.
                BigDecimal controlamount=decisionProject.getBigDecimal("controlamount");
                String controlamountStr=setMoneyFormat(controlamount);
                BigDecimal amount=decisionProject.getBigDecimal("amount");
                String amountStr=setMoneyFormat(amount);
                // These are the decision placeholders: rates, control amount, decision method name
                // (empty when unset), amount, section name, project name, winners and prices. The
                // winner and price lists therefore fill two placeholder sets, one from the
                // bid-winning values and one from the decision enum.
                annContent = annContent.replace(TemplateManageHelper.getSpecialValue(DecisionEnum.FINALRATE.getValue()), finalrateStr).
                        replace(TemplateManageHelper.getSpecialValue(DecisionEnum.CONTROLAMOUNT.getValue()), controlamountStr).
                        replace(TemplateManageHelper.getSpecialValue(DecisionEnum.EVALUATEDECIDEWAY.getValue()), evaluatedecideway).
                        replace(TemplateManageHelper.getSpecialValue(DecisionEnum.EXCTAXAMOUNT.getValue()), amountStr).
                        replace(TemplateManageHelper.getSpecialValue(DecisionEnum.SECTIONNAME.getValue()), sectionName).
                        replace(TemplateManageHelper.getSpecialValue(DecisionEnum.BIDPROJECT_NAME.getValue()), bidName).
                        replace(TemplateManageHelper.getSpecialValue(DecisionEnum.ISRECOMMENDED.getValue()), winningOrg).
                        replace(TemplateManageHelper.getSpecialValue(DecisionEnum.FINALPRICE.getValue()), moneyStr);
            }
            this.getModel().setValue("content", annContent);
            this.getModel().setValue("publisher", RequestContext.get().getUserId());
            this.getModel().setValue("section", sectionPkid);
            this.getModel().setValue("winorgname", winningOrg);
            this.getModel().setValue("org", org);
            DynamicObject model = getModel().getDataEntity(true);
            // When a code rule exists for this entity, data and current org, the bill number is
            // left to that rule. Otherwise, billno receives the current time in milliseconds.
            boolean isHasCodeRule = CodeRuleServiceHelper.isExist(model.getDynamicObjectType().getName(), model, RequestContext.get().getOrgId() + "");
            if(!isHasCodeRule) {
                this.getModel().setValue("billno", Long.valueOf((new Date()).getTime()));
            }
            if(template != null) {
                this.getModel().setValue("bidanntemplate", template);
            }
            ((RichTextEditor)this.getView().getControl("richtexteditorap")).setText(annContent);
        }
    }

    /**
     * Fills the project-level placeholders of annContent and returns the result; empty text or a
     * null project is returned unchanged. For the "rebm" app, the project is reloaded from
     * rebm_project so its fields are read from that entity. A non-null enrolldeadlineDate
     * overrides the project's enrollment deadline.
     */
    private String replaceBidProjectField(String annContent, DynamicObject project,Date enrolldeadlineDate) {
        if(!StringUtils.isEmpty(annContent) && project != null) {
            String contentStr = "";
            StringBuilder purentryProjectStrSb = new StringBuilder();
            if("rebm".equals(this.getAppId())) {
                project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "rebm_project");
            }
            // bidtype selects what names an item row: 1 uses the material name, 2 the resource
            // item name, and any other value the purentrycontent text. Rows are joined with "，"
            // within a section and sections with a newline. With multiple sections enabled, each
            // line starts with the section name and "："; for example, materials M1 and M2 in S1
            // and M3 in S2 give "S1：M1，M2\nS2：M3".
            int bidType = project.getInt("bidtype");
            DynamicObjectCollection sections = (DynamicObjectCollection)project.get("bidsection");
            if(sections != null&& sections.size() != 0) {
                for(int m = 0; m < sections.size(); ++m) {
                    if(sections.get(m) != null) {
                        DynamicObject section = sections.get(m);
                        String sectionName = "";
                        if(project.getBoolean("enablemultisection")) {
                            sectionName = section.getLocaleString("sectionname").toString() + "：";
                        }
                        DynamicObjectCollection content = (DynamicObjectCollection)section.get("projectentry");
                        String contentStrEntity="";
                        if(content != null) {
                            for(int i = 0; i < content.size(); ++i) {
                                if(bidType == 1) {
                                    DynamicObject material = content.get(i).getDynamicObject("materialid");
                                    if(!contentStrEntity.equals("")){
                                        contentStrEntity = contentStrEntity+"，"+material.getString("name");
                                    }else{
                                        contentStrEntity = material.getString("name");
                                    }
                                } else if(bidType == 2) {
                                    DynamicObject resourceItem = content.get(i).getDynamicObject("resourceitem");
                                    if(!contentStrEntity.equals("")){
                                        contentStrEntity = contentStrEntity+"，"+resourceItem.getString("name");
                                    }else{
                                        contentStrEntity = resourceItem.getString("name");
                                    }
                                } else {
                                    if(!contentStrEntity.equals("")){
                                        contentStrEntity = contentStrEntity+"，"+content.get(i).get("purentrycontent");
                                    }else{
                                        contentStrEntity = content.get(i).get("purentrycontent").toString();
                                    }
                                }
                                // Every row's purentryproject name is appended with "、" across all
                                // sections, duplicates included. Rows without one add nothing.
                                DynamicObject projectEntity = (DynamicObject)content.get(i).get("purentryproject");
                                String projectStrEntity="";
                                if(projectEntity!=null) {
                                     projectStrEntity=projectEntity.getString("name")+ "、";
                                }
                                purentryProjectStrSb.append(projectStrEntity);
                            }

                            // A section whose projectentry collection is null contributes no line
                            // at all. A section with an empty collection contributes its name
                            // prefix alone.
                            if(!"".equals(contentStr)){
                                contentStr = contentStr +"\n"+sectionName+contentStrEntity;
                            }else{
                                contentStr = sectionName+contentStrEntity;
                            }
                        }
                    }
                }
            }

            String purentryProjectStr = purentryProjectStrSb.toString();
            if(!"".equals(purentryProjectStr)){
                    purentryProjectStr = purentryProjectStr.substring(0,purentryProjectStr.length()-1);
            }

            // An unset purchase type is replaced by a single space, while missing text fields
            // below become empty strings. Bid mode, organization and contact are read without a
            // null check, so the project must have all three.
            String purtypeStr=" ";
            DynamicObject purtype = project.getDynamicObject("purtype");
            if(purtype!=null) {
                purtypeStr = purtype.getString("name");
            }
            String bidmode = project.getDynamicObject("bidmode").getString("name");
            String bidOrg = project.getDynamicObject("org").getString("name");
            String qualificationrequired = project.getString("qualificationrequired") == null?"":project.getString("qualificationrequired");
            String purdescription = project.getString("purdescription") == null?"":project.getString("purdescription");
            DynamicObject contact = project.getDynamicObject("contact");
            String contactName=contact.getString("name");
            String contacttel = project.getString("contacttel") == null?"":project.getString("contacttel");
            String email = project.getString("proemail")== null?"":project.getString("proemail");
            String address = project.getString("proaddress") == null?"":project.getString("proaddress");
            String fax = project.getString("profax") == null?"":project.getString("profax");
            if(enrolldeadlineDate==null) {
                enrolldeadlineDate = project.getDate("enrolldeadline");
            }
            // Long dates with time are used for the enrollment deadline, the question-answer time
            // and the bid-opening deadline, and short dates for the rest. A missing date becomes a
            // placeholder span; see setDateStyle.
            String enrolldeadline = this.setDateStyle(enrolldeadlineDate, Boolean.TRUE, "enrolldeadline");
            String supplierinvienddate = this.setDateStyle(project.getDate("supplierinvienddate"), Boolean.FALSE, "supplierinvienddate");
            String technicaldocenddate = this.setDateStyle(project.getDate("technicaldocenddate"), Boolean.FALSE, "technicaldocenddate");
            String commercialdocenddate = this.setDateStyle(project.getDate("commercialdocenddate"), Boolean.FALSE, "commercialdocenddate");
            String bidpublishdate = this.setDateStyle(project.getDate("bidpublishdate"), Boolean.FALSE, "bidpublishdate");
            String answerquestiontime = this.setDateStyle(project.getDate("answerquestiontime"), Boolean.TRUE, "answerquestiontime");
            String answercomplete = this.setDateStyle(project.getDate("answercomplete"), Boolean.FALSE, "answercomplete");
            String bidopendeadline = this.setDateStyle(project.getDate("bidopendeadline"), Boolean.TRUE, "bidopendeadline");
            String bidevaluationdate = this.setDateStyle(project.getDate("bidevaluationdate"), Boolean.FALSE, "bidevaluationdate");
            String biddecisiondate = this.setDateStyle(project.getDate("biddecisiondate"), Boolean.FALSE, "biddecisiondate");
            String approachdate = this.setDateStyle(project.getDate("approachdate"), Boolean.FALSE, "approachdate");
            // String.replace swaps every occurrence of each placeholder. A placeholder absent from
            // the template changes nothing, and one whose value is empty disappears from the text.
            annContent = annContent.replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.PURTYPE_NAME.getValue()), purtypeStr)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.PURENTRYPROJECT.getValue()), purentryProjectStr)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.CONTENT.getValue()), contentStr)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.CONTACT.getValue()), contactName)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.CONTACTTEL.getValue()), contacttel)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.EMAIL.getValue()), email)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ADDRESS.getValue()), address)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.FAX.getValue()), fax)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ENDTIME.getValue()), enrolldeadline)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDMODE.getValue()), bidmode)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ORG.getValue()), bidOrg)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.QUALIFICATIONREQUIRED.getValue()), qualificationrequired)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.PURDESCRIPTION.getValue()), purdescription)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.SUPPLIERINVIENDDATE.getValue()), supplierinvienddate)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.TECHNICALDOCENDDTAE.getValue()), technicaldocenddate)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.COMMERCIALDOCENDDATE.getValue()), commercialdocenddate)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDPUBLISHDATE.getValue()), bidpublishdate)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ANSWERQUESTIONTIME.getValue()), answerquestiontime)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.ANSWERCOMPLETE.getValue()), answercomplete)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDOPENDEADLINE.getValue()), bidopendeadline)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDEVALUATIONDATE.getValue()), bidevaluationdate)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.BIDDECISIONDATE.getValue()), biddecisiondate)
                    .replace(TemplateManageHelper.getSpecialValue(BidProjectEnum.APPROACHDATE.getValue()), approachdate);
            return annContent;
        } else {
            return annContent;
        }
    }

    /**
     * Formats a date for template text as "yyyy-MM-dd HH:mm:ss" when isLongDate is true, otherwise
     * as "yyyy-MM-dd", using the JVM's default time zone. A null date yields an empty span whose
     * class is className, such as <span class="approachdate"></span>, which keeps a marked spot in
     * the rich text.
     */
    private String setDateStyle(Date date,Boolean isLongDate,String className) {
        String dateFromat = "";
        if(date != null) {
            if(isLongDate) {
                dateFromat = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
            } else {
                dateFromat = (new SimpleDateFormat("yyyy-MM-dd")).format(date);
            }
        } else {
            dateFromat = "<span class=\""+className+"\"></span>";
        }

        return dateFromat;
    }

    /**
     * Formats a money amount as "¥" followed by grouped digits with two decimals; null and zero
     * give an empty string. For example, 1234567.5 gives "¥1,234,567.50", and DecimalFormat's
     * default half-even rounding turns 2.345 into "¥2.34".
     */
    private static String setMoneyFormat(BigDecimal value){
        if(value != null&& value.compareTo(BigDecimal.ZERO) != 0) {
            DecimalFormat df = new DecimalFormat();
            df.applyPattern("#,###.00");
            return "¥"+df.format(value);
        }else {
           return "";
        }
    }

    /**
     * Formats a ratio as a percentage with two decimals, multiplying the value by 100, so 0.125
     * gives "12.50%". Null and zero give an empty string, so they are left out of the rate list.
     */
    private static String setRateFormat(BigDecimal value){
        if(value != null&& value.compareTo(BigDecimal.ZERO) != 0) {
            DecimalFormat df = new DecimalFormat("0.00%");
            return df.format(value);
        }else {
            return "";
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        boolean subAndAutiFlag = false;
        // When a workflow process is enabled for this app's announcement type, the submitaudit
        // item is hidden; otherwise it is shown. The process key is the app id plus a suffix for
        // each announcement type.
        if(this.getModel().getValue("annotype").equals("bidproject")){
            subAndAutiFlag = ReWfUtil.hasEableProcess(this.getAppId() + "_project_announcement");//招标公告是否启用工作流
        } else {
            subAndAutiFlag = ReWfUtil.hasEableProcess(this.getAppId() + "_decisionannouncement");//中标公告是否启用工作流
        }
        if(subAndAutiFlag){
            this.getView().setVisible(Boolean.FALSE, new String[]{"submitaudit"});
        }
        else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"submitaudit"});
        }
        // An announcement in the auditing status is shown read-only, whatever status the form was
        // opened with, so the VIEW branch below applies. billstatus must not be null here.
        String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
        if(billstatus.equals(BillStatusEnum.AUDITING.getVal())){
            status=OperationStatus.VIEW;
            this.getView().setStatus(OperationStatus.VIEW);
        }
        // Most toolbar items exist twice, once per announcement type (the _deci items belong to
        // decisions), and each branch shows one of the pair and hides the other. In EDIT, the
        // tender type also makes the signup end time a required field.
        if(status.equals(OperationStatus.EDIT)) {
            if(this.getModel().getValue("annotype").equals("bidproject")){
                this.getView().setVisible(Boolean.TRUE, new String[]{"preview"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"preview_deci"});

                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"save_deci"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"submit_deci"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"signendtime"});
                DateTimeEdit signendTime = this.getView().getControl("signendtime");
                signendTime.setMustInput(true);
            }
            else if(this.getModel().getValue("annotype").equals("decision")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"preview"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"preview_deci"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"save_deci"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"submit_deci"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"signendtime"});
            }
            // Revoke is hidden while editing. In VIEW, the revoke item for the type is shown and
            // the editor is disabled.
            this.getView().setVisible(Boolean.FALSE, new String[]{"revoke"});
        } else if(status.equals(OperationStatus.VIEW)) {
            if(this.getModel().getValue("annotype").equals("bidproject")){
                this.getView().setVisible(Boolean.TRUE, new String[]{"preview"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"preview_deci"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"revoke"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"revoke_deci"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"signendtime"});
            }
            else if(this.getModel().getValue("annotype").equals("decision")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"preview"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"preview_deci"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"revoke"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"revoke_deci"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"signendtime"});
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"richtexteditorap"});
        } else if(status.equals(OperationStatus.ADDNEW)) {
            if(this.getModel().getValue("annotype").equals("bidproject")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"save_deci"});
                DateTimeEdit signendTime = this.getView().getControl("signendtime");
                signendTime.setMustInput(true);
                this.getView().setVisible(Boolean.TRUE, new String[]{"signendtime"});
            }else if(this.getModel().getValue("annotype").equals("decision")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"save_deci"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"signendtime"});
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"preview"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"revoke"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"revoke_deci"});
            // Marks the record as new. After the first successful save, afterDoOperation switches
            // this field to "edit", and propertyChanged then reloads the stored content into the
            // editor.
            this.getModel().setValue("formtypeid", "addnew");
        }
        // The entity's display name is set per announcement type, using the same localized names
        // as the template type lookups.
        if(this.getModel().getValue("annotype").equals("bidproject")){
            this.getModel().getDataEntityType().setDisplayName(new LocaleString(ResManager.loadKDString("招标公告",
                    "BidProjectAnnouncementEditUI_2", "scm-bid-formplugin")));
        }else if(this.getModel().getValue("annotype").equals("decision")){
            this.getModel().getDataEntityType().setDisplayName(new LocaleString(ResManager.loadKDString("中标公告",
                    "BidProjectAnnouncementEditUI_3", "scm-bid-formplugin")));
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // The editor is not bound to the content field, so the stored text is copied into it after
        // every bind.
        String content = (String)this.getModel().getValue("content");
        ((RichTextEditor)this.getView().getControl("richtexteditorap")).setText(content);

        // The project is always read from bid_project here, whatever getAppId returns, and the
        // bidproject field must hold an id. If no project is found, signendtime keeps its stored
        // value.
        Long project_id =  Long.valueOf(this.getModel().getValue("bidproject").toString());
        String purTypeName = "";
        DynamicObject project = BusinessDataServiceHelper.loadSingle(project_id, "bid_project");
        if(project!=null) {
            //无论是中标公告还是招标公告 将精确到时分秒的报名结束时间暂存
            Date enrolldeadlineDate = project.getDate("enrolldeadline");
            this.getModel().setValue("signendtime", enrolldeadlineDate);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Preview and both submit items first copy the editor text into content, refuse empty
        // text, and save the bill directly, so the operation that follows works on the stored
        // record. Uploads waiting in the page cache under "TampAttCache" plus the page id are then
        // saved as attachments of this record.
        if(StringUtils.equals("preview",evt.getItemKey())||StringUtils.equals("bar_submit",evt.getItemKey())||StringUtils.equals("submit_deci",evt.getItemKey())) {
            this.getModel().setValue("content", ((RichTextEditor)this.getView().getControl("richtexteditorap")).getText());
            DynamicObject allBill = getModel().getDataEntity();
            if(StringUtils.isEmpty((String)this.getModel().getValue("content"))) {
                this.getView().showTipNotification(ResManager.loadKDString("公告内容不允许为空。",
                        "BidProjectAnnouncementEditUI_4", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }
            SaveServiceHelper.save(new DynamicObject[]{allBill});
            IPageCache cache = this.getView().getService(IPageCache.class);
            String cacheJsonString = cache.get("TampAttCache" + this.getView().getPageId());
            if(!StringUtils.isEmpty(cacheJsonString)) {
                Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
                AttachmentServiceHelper.saveTempAttachments(this.getView().getFormShowParameter().getFormId(), this.getModel().getDataEntity().getPkValue(), this.getAppId(), attachmentInfo);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Checks are grouped by operation key, nested from outside in: save keys, release keys,
        // submit and audit keys, unsubmit and unaudit keys, then the revoke keys; any other key
        // passes unchecked. A failed check shows a tip and cancels the operation.
        if(!StringUtils.equals(operateKey, "saveproject")&&!StringUtils.equals(operateKey, "savedecision")) {
            if(!StringUtils.equals(operateKey, "release") && !StringUtils.equals(operateKey, "release_deci")) {
                if(!StringUtils.equals(operateKey, "submitaudit") && !StringUtils.equals(operateKey, "audit")
                        &&!StringUtils.equals(operateKey, "submit")) {
                   if(!StringUtils.equals(operateKey, "unsubmit") && !StringUtils.equals(operateKey, "unaudit")){
                       if(StringUtils.equals(operateKey, "revokeanno") || StringUtils.equals(operateKey, "revokeanno_deci")) {
                           // The publish status is read from the stored record rather than from
                           // the form, so a revoke is judged by what is in the database.
                           String annostatus = BusinessDataServiceHelper.loadSingle(this.getMainDataPkID(), FormTypeConstants.getFormConstant("announcement", this.getClass())).getString("publishstatus");
                           Date signendtime =(Date) this.getModel().getValue("signendtime");
                           Date nowdate = new Date();
                           if(this.getModel().getValue("annotype").equals("bidproject")){
                               if(!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), annostatus)) {
                                   this.getView().showTipNotification(ResManager.loadKDString("未发布不能执行此操作！",
                                           "BidProjectAnnouncementEditUI_13", "scm-bid-formplugin"));
                                   args.setCancel(true);
                                   return;
                               }
                               // A tender announcement can be revoked only while the current time
                               // is before signendtime (a null end time skips this check) and
                               // while no supplier enrollment entry refers to this announcement.
                               if(signendtime!=null&&nowdate.compareTo(signendtime)>=0) {
                                   this.getView().showTipNotification(ResManager.loadKDString("该立项的”投标报名截止时间“已过期，不允许撤销。",
                                           "BidProjectAnnouncementEditUI_14", "scm-bid-formplugin"));
                                   args.setCancel(true);
                                   return;
                               }
                               QFilter filter1 = new QFilter("announcement","=",this.getMainDataPkID());
                               DynamicObject[] supplierenrollentry = BusinessDataServiceHelper.load("ten_supplierenrollentry", "announcement", new QFilter[]{filter1});
                               if(supplierenrollentry!=null&&supplierenrollentry.length!=0) {
                                   this.getView().showTipNotification(ResManager.loadKDString("已有报名供应商，不允许撤销招标公告。",
                                           "BidProjectAnnouncementEditUI_15", "scm-bid-formplugin"));
                                   args.setCancel(true);
                                   return;
                               }
                           }else if(this.getModel().getValue("annotype").equals("decision")){
                               // A winning-bid announcement only needs to be in the released state
                               // to be revoked.
                               if(!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), annostatus)){
                                   this.getView().showTipNotification(ResManager.loadKDString("中标公告已经撤销，无需重复撤销。",
                                           "BidProjectAnnouncementEditUI_16", "scm-bid-formplugin"));
                                   args.setCancel(true);
                                   return;
                               }
                           }
                       }

                   }else{//撤回提交、反审核
                       // Unsubmit and unaudit are refused when publishstatus is "L", the state the
                       // tip describes as already published.
                       String publishstatus = this.getView().getModel().getDataEntity(true).getString("publishstatus");
                       if(StringUtils.equals("L", publishstatus)) {
                           this.getView().showTipNotification(ResManager.loadKDString("已发布不能执行此操作！",
                                   "BidProjectAnnouncementEditUI_26", "scm-bid-formplugin"));
                           args.setCancel(true);
                           return;
                       }
                   }
                } else {
                    // Submit, submitaudit and audit need non-empty editor text, which is then
                    // copied into content so the operation saves it.
                    String content = ((RichTextEditor)this.getView().getControl("richtexteditorap")).getText();
                    if(StringUtils.isEmpty(content)) {
                        this.getView().showTipNotification(ResManager.loadKDString("公告内容不允许为空。",
                                "BidProjectAnnouncementEditUI_4", "scm-bid-formplugin"));
                        args.setCancel(true);
                        return;
                    }

                    this.getModel().setValue("content", ((RichTextEditor)this.getView().getControl("richtexteditorap")).getText());
                    DynamicObject model = this.getModel().getDataEntity(true);
                    String annotype = model.getString("annotype");

                    // For a winning-bid announcement, the linked decision must be past the states
                    // the first tip calls unaudited (null, empty, A, B, D or I) and must not be X,
                    // which the second tip calls voided. The decision field must hold a numeric
                    // id.
                    if(StringUtils.equals(annotype, "decision")) {
                        String dbid = model.getString("decision");
                        DynamicObject bidDecision = this.bidDecisionService.getBidDecisionSingle(Long.parseLong(dbid));
                        DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
                        String projectName = bidProject.getString("name");
                        String billstatus = (String)bidDecision.get("billstatus");
                        if(billstatus == null || "".equals(billstatus) || "A".equals(billstatus) || "B".equals(billstatus) || "D".equals(billstatus) || "I".equals(billstatus)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s中标公告: 定标单据未审核，不能发送中标公告。",
                                    "BidProjectAnnouncementEditUI_5", "scm-bid-formplugin"), projectName));
                            args.setCancel(true);
                            return;
                        }

                        if("X".equals(billstatus)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s中标公告: 定标单据已作废，不能发送中标公告。",
                                    "BidProjectAnnouncementEditUI_6", "scm-bid-formplugin"), projectName));
                            args.setCancel(true);
                            return;
                        }
                    }

                    // For an announcement already in the released state, this shows a tip and
                    // skips the end time and repeat-submit checks in the else branch.
                    String publishstatus = (String)this.getModel().getValue("publishstatus");
                    if(StringUtils.equals(publishstatus, BillStatusEnum.RELEASED.getVal())) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前公告已经发布，如需重新发布请点击撤销发布。",
                                "BidProjectAnnouncementEditUI_7", "scm-bid-formplugin") );
                    } else {
                        DynamicObject announcement = this.getView().getModel().getDataEntity(true);
                        String annostatus = announcement.getString("publishstatus");
                        // The end time is formatted and parsed back with the same pattern, so the
                        // comparison works at whole-second precision. A tender announcement whose
                        // signendtime is empty or already past is refused, while an end time equal
                        // to now passes. A parse failure is logged and lets the operation
                        // continue.
                        String signEndTime = announcement.getDate("signendtime") == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(announcement.getDate("signendtime"));
                        if(this.getModel().getValue("annotype").equals("bidproject")){
                                if(StringUtils.isEmpty(signEndTime)){
                                    this.getView().showTipNotification(ResManager.loadKDString("”报名截止时间“不能为空，请在立项调整中设置。",
                                            "BidProjectAnnouncementEditUI_9", "scm-bid-formplugin"));
                                    args.setCancel(true);
                                    return;
                                }
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                        Date date= format.parse(signEndTime);
                                        Date date1=new Date();
                                        int compareTo = date1.compareTo(date);
                                        if(compareTo>0){
                                            this.getView().showTipNotification(ResManager.loadKDString("”报名截止时间“早于当前时间，不允许提交。",
                                                    "BidProjectAnnouncementEditUI_10", "scm-bid-formplugin"));
                                            args.setCancel(true);
                                            return;
                                        }
                                    } catch (ParseException e) {
                                        this.LOG.error(e.getMessage(), e);
                                    }
                        }
                        if(this.getModel().getValue("annotype").equals("bidproject") && StringUtils.equals(annostatus, BillStatusEnum.RELEASED.getVal())) {
                            this.getView().showTipNotification(ResManager.loadKDString("已发布招标公告，不允许重复提交。",
                                    "BidProjectAnnouncementEditUI_11", "scm-bid-formplugin") );
                            args.setCancel(true);
                            return;
                        }else if(this.getModel().getValue("annotype").equals("decision") && StringUtils.equals(annostatus, BillStatusEnum.RELEASED.getVal())) {
                            this.getView().showTipNotification(ResManager.loadKDString("已发布中标公告，不允许重复提交。",
                                    "BidProjectAnnouncementEditUI_12", "scm-bid-formplugin") );
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            } else{
               // Release requires billstatus "C", the state the tip calls audited, and a publish
               // status that is not yet released.
               String billstatus= this.getModel().getDataEntity(true).getString("billstatus");
               if(!StringUtils.equals("C",billstatus)){
                   this.getView().showTipNotification(ResManager.loadKDString("该公告不处于审核状态，无法发布！",
                           "BidProjectAnnouncementEditUI_25", "scm-bid-formplugin"));
                   args.setCancel(true);
                   return;
               }else{
                   String publishstatus = (String)this.getModel().getValue("publishstatus");
                   if(StringUtils.equals(publishstatus, BillStatusEnum.RELEASED.getVal())) {
                       this.getView().showTipNotification(ResManager.loadKDString("当前公告已经发布，如需重新发布请点击撤销发布。",
                               "BidProjectAnnouncementEditUI_7", "scm-bid-formplugin"));
                       args.setCancel(true);
                       return;
                   }
               }
            }
        }else{
            // Save keys need non-empty editor text, which is copied into content so the save
            // stores what the editor shows.
            String content = ((RichTextEditor)this.getView().getControl("richtexteditorap")).getText();
            if(StringUtils.isEmpty(content)) {
                this.getView().showTipNotification(ResManager.loadKDString("公告内容不允许为空。",
                        "BidProjectAnnouncementEditUI_4", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            this.getModel().setValue("content", ((RichTextEditor)this.getView().getControl("richtexteditorap")).getText());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is examined. A change to null, or to a value equal to
        // the old one, is ignored.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        IDataEntityProperty pro = e.getProperty();
        String filedName = pro.getName();
        if(newVal != null && (newVal == null || !newVal.equals(oldVal))) {
            if(StringUtils.equals(filedName, "formtypeid")) {
                // When formtypeid turns to "edit", which happens after the first save, the stored
                // content is reloaded into the editor.
                if(StringUtils.equals(newVal.toString(), "edit")) {
                    String name = this.getModel().getDataEntityType().getName();
                    DynamicObject annoContent = BusinessDataServiceHelper.loadSingle(this.getMainDataPkID(), name, "content");
                    if(annoContent != null && annoContent.get("content") != null) {
                        ((RichTextEditor)this.getView().getControl("richtexteditorap")).setText(annoContent.get("content").toString());
                    }

                }
            } else if(StringUtils.equals(filedName, "bidanntemplate")) {
                // Picking a template rebuilds the announcement using the template's content as
                // text, so the default-template lookup is skipped. The project id comes from the
                // pkid parameter, or from the bidproject field when the form was opened without
                // one; an empty field shows a tip and stops, and a zero id is ignored. The
                // decision rebuild reads sectionList and dbid from the open parameters, so the
                // form must have been opened with them.
                DynamicObject template = (DynamicObject)newVal;
                String templateContent = template.getString("content");
                StringBuilder buffer = new StringBuilder();
                buffer.append(templateContent);
                FormShowParameter parameter = this.getView().getFormShowParameter();
                DynamicObject model = this.getModel().getDataEntity(true);
                Object pkid = parameter.getCustomParam("pkid");
                if(pkid == null) {
                    String bidprojectStr = this.getView().getModel().getDataEntity(true).getString("bidproject");
                    if(!StringUtils.isNotBlank(bidprojectStr) ) {
                        this.getView().showTipNotification("bidproject id is null!");
                        return;
                    }

                    pkid = Long.parseLong(bidprojectStr);
                }

                if(pkid != null&& !pkid.equals(0L)) {
                    String parentType = model.getString("annotype");
                    if(parentType != null && StringUtils.equals(parentType, "bidproject")) {
                        // The current signendtime is passed on, so an end time already on the form
                        // is kept by the rebuild instead of reverting to the project's deadline.
                        this.setProjectAnnocument(pkid, parameter, buffer.toString(),model.getDate("signendtime"));
                    } else if(parentType != null && StringUtils.equals(parentType, "decision")) {
                        this.setDecisionAnnocument(pkid, parameter, buffer.toString());
                    }
                }
            }
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String  operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Nothing changes after a failed operation. A null result is treated as a success.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }
        if(!StringUtils.equals(operateKey, "saveproject")&&!StringUtils.equals(operateKey, "savedecision")) {
            if(!StringUtils.equals(operateKey, "release") && !StringUtils.equals(operateKey, "release_deci")) {
                // After a revoke, the service writes the stored status and the form's
                // publishstatus is set to unreleased. The tender type gets its save, preview and
                // submit items back; the decision type gets its _deci items, with submit enabled
                // and revoke disabled. The editor is then enabled, and the data-changed flag is
                // cleared so these programmatic edits do not count as user changes.
                if(StringUtils.equals(operateKey, "revokeanno")||StringUtils.equals(operateKey, "revokeanno_deci")) {
                    this.revokeAnnouncement();
                    this.getModel().setValue("publishstatus", BillStatusEnum.UNRELEASED.getVal());
                    if(this.getModel().getValue("annotype").equals("bidproject")){
                        this.getView().showSuccessNotification(ResManager.loadKDString("撤销招标公告成功。",
                                "BidProjectAnnouncementEditUI_19", "scm-bid-formplugin") );
                        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"save_deci"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"preview"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"preview_deci"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"submit_deci"});
                    }else if(this.getModel().getValue("annotype").equals("decision")){
                        this.getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。",
                                "BidProjectAnnouncementEditUI_20", "scm-bid-formplugin") );
                        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"preview"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"save_deci"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"preview_deci"});
                        this.getView().setEnable(Boolean.TRUE, new String[]{"submit_deci"});
                        this.getView().setEnable(Boolean.FALSE, new String[]{"revoke_deci"});
                    }
                    this.getView().setEnable(Boolean.TRUE, new String[]{"richtexteditorap"});
                   this.getModel().setDataChanged(false);
                }

                // Preview opens the preview form in a new main tab. It passes the purchase type
                // name, a heading for the type, the title in the current language, a release time
                // (the stored publish date once released, otherwise now) and the text. The project
                // id is passed only for tender announcements, and bidproject is read as a String
                // and looked up in bid_project.
                if(StringUtils.equals(operateKey, "previewanno")||StringUtils.equals(operateKey, "preview_deci")) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(this.getOpenFormId("announcement_preview"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    Long project_id =  Long.valueOf((String) this.getModel().getValue("bidproject"));
                    String purTypeName = "";
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(project_id, "bid_project");
                    if(project!=null) {
                        DynamicObject purTypeObj = project.getDynamicObject("purtype");
                        if(purTypeObj!=null) {
                              purTypeName = purTypeObj.getString("name");
                        }
                    }
                    showParameter.setCustomParam("purtype", purTypeName);
                    if(this.getModel().getValue("annotype").equals("bidproject")){
                        showParameter.setCustomParam("annotitle", ResManager.loadKDString("招标公告详情", "BidProjectAnnouncementEditUI_21",
                                "scm-bid-formplugin"));
                        showParameter.setCustomParam("projectId", project_id);
                    }
                    else if(this.getModel().getValue("annotype").equals("decision")) {
                        showParameter.setCustomParam("annotitle", ResManager.loadKDString("中标公告详情", "BidProjectAnnouncementEditUI_22",
                                "scm-bid-formplugin"));
                    }
                    ILocaleString str = (ILocaleString)this.getModel().getValue("annotitle");
                    showParameter.setCustomParam("annocomment", str.getLocaleValue());
                    if(StringUtils.equals((String)this.getModel().getValue("publishstatus"), BillStatusEnum.RELEASED.getVal())) {
                        showParameter.setCustomParam("releasetime", this.getModel().getValue("publishdate"));
                    } else {
                        showParameter.setCustomParam("releasetime", new Date());
                    }
                    // Text with the attachments merged in is preferred; the plain editor text is
                    // sent when the helper returns null.
                    String string=setRichTextEditorapStr();
                    if(string!=null) {
                        showParameter.setCustomParam("info",string);
                    }else {
                        showParameter.setCustomParam("info",((RichTextEditor)this.getView().getControl("richtexteditorap")).getText());
                    }
                    OpenStyle openStyle = showParameter.getOpenStyle();
                    openStyle.setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
            } else {
                // After a release, the service records the publish with the current time and the
                // form shows the type's preview and revoke items. The editor is reloaded from the
                // stored content and locked, and the data-changed flag is cleared.
                this.releaseAnnouncement();
                this.getModel().setValue("publishstatus", BillStatusEnum.RELEASED.getVal());
                //发布后刷新界面
                if(this.getModel().getValue("annotype").equals("bidproject")){
                    this.getView().showSuccessNotification(ResManager.loadKDString("发布招标公告成功。",
                            "BidProjectAnnouncementEditUI_17", "scm-bid-formplugin"));
                    this.getView().setVisible(Boolean.TRUE, new String[]{"preview"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"preview_deci"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"revoke"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"revoke_deci"});
                    String name = this.getModel().getDataEntityType().getName();
                    DynamicObject annoContent = BusinessDataServiceHelper.loadSingle(this.getMainDataPkID(), name, "content");
                    if(annoContent != null && annoContent.get("content") != null) {
                        ((RichTextEditor)this.getView().getControl("richtexteditorap")).setText(annoContent.get("content").toString());
                    }
                }else if(this.getModel().getValue("annotype").equals("decision")){
                    this.getView().showSuccessNotification(ResManager.loadKDString("发布中标公告成功。",
                            "BidProjectAnnouncementEditUI_18", "scm-bid-formplugin"));
                    this.getView().setVisible(Boolean.FALSE, new String[]{"preview"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"revoke"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"preview_deci"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"revoke_deci"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"submit_deci"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"revoke_deci"});
                    String name = this.getModel().getDataEntityType().getName();
                    DynamicObject annoContent = BusinessDataServiceHelper.loadSingle(this.getMainDataPkID(), name, "content");
                    if(annoContent != null && annoContent.get("content") != null) {
                        ((RichTextEditor)this.getView().getControl("richtexteditorap")).setText(annoContent.get("content").toString());
                    }
                }
                this.getView().setEnable(Boolean.FALSE, new String[]{"richtexteditorap"});
                this.getModel().setDataChanged(false);
            }
        }
        else {
            // After a save, a first-time record moves from "addnew" to "edit", which triggers the
            // content reload in propertyChanged. The form status becomes EDIT, and the type's
            // save, preview and submit items are shown.
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                Object formtypeid = this.getModel().getValue("formtypeid");
                if (formtypeid != null && StringUtils.equals("addnew",formtypeid.toString())) {
                    this.getModel().setValue("formtypeid", "edit");
                }
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                if(this.getModel().getValue("annotype").equals("bidproject")){
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"save_deci"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"preview"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"preview_deci"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"submit_deci"});
                }
                else if(this.getModel().getValue("annotype").equals("decision")){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"save_deci"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"preview"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"preview_deci"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"submit_deci"});
                }
            }
        }

        // A form opened with a preturnview parameter is put back into EDIT after a preview.
        if (this.getView().getFormShowParameter().getCustomParam("preturnview") != null && StringUtils.equals(operateKey, "previewanno")){
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * Merges the record's attachments, listed by form id and primary key, into the editor text
     * through the template helper, with no third argument.
     */
    private String setRichTextEditorapStr() {
        Object pkValue =  this.getModel().getDataEntity().getPkValue();
        List<Map<String,Object>> attachs =this.annocumentService.getBillAttach(this.getView().getFormShowParameter().getFormId(), pkValue);
        String richStr = ((RichTextEditor)this.getView().getControl("richtexteditorap")).getText();
        return TemplateManageHelper.getRichContent(attachs, richStr, (String)null);
    }

    /**
     * Delegates the revoke status change for this record to the announcement service.
     */
    private void revokeAnnouncement() {
        this.annocumentService.changeBillStatusToA(this.getMainDataPkID());
    }

    /**
     * Publishes through the announcement service, passing this record's id and the current time as
     * the publish moment.
     */
    private void releaseAnnouncement() {
        Date nowdate = new Date();
        this.annocumentService.changeBillStatusToL(this.getMainDataPkID(), nowdate);
    }

    /**
     * Returns the record's id as a Long. Lookups with it find the stored record only after the
     * record has been saved.
     */
    private Object getMainDataPkID() {
        return this.getModel().getDataEntity().getLong("id");
    }

    /**
     * Maps a logical form type to a form id. Only "announcement_preview" is known; any other key
     * returns null.
     */
    public String getOpenFormId(String formType) {
        switch(formType) {
            case "announcement_preview":
                return "bid_announcement_preview";
            default:
                return null;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent)
    {
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)paramBeforeF7SelectEvent.getFormShowParameter();
        // Only the template field is filtered, and the form must have an organization. A template
        // qualifies when it is owned by an org in the set OrgUnitHelper returns for that
        // organization, is enabled or has no enable value, and has the type named for the
        // announcement type. The chosen type is also passed to the list as modelType; for any
        // other announcement type, the list gets an empty filter parameter.
        if (StringUtils.equals(fieldKey, "bidanntemplate")) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            String annoType = dataEntity.getString("annotype");
            DynamicObject org = dataEntity.getDynamicObject("org");
            if(org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("组织字段为空。",
                        "BidProjectAnnouncementEditUI_23", "scm-bid-formplugin"));
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
            long mainOrgId=org.getLong("id");
            Set<Long> orgIds = OrgUnitHelper.getParentOrgUnitSet(mainOrgId);
            QFilter qFilterOrg = new QFilter("org", "in", orgIds);
            QFilter qFilterEnable = new QFilter("enable", "=", true);
            QFilter qFilterEnableIsNull = new QFilter("enable", "is null", null);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            if (StringUtils.equals(annoType, "bidproject")) {
                //不限制业务类型过滤
                //1、组织按父组织过滤
                //2、模版类型需要限定
                //3、模版必须是可用的状态

                showParameter.setCustomParam("modelType","bidproject");
                QFilter qFilterModelType = new QFilter("type.name", "=", ResManager.loadKDString("招标公告",
                        "BidProjectAnnouncementEditUI_2","scm-bid-formplugin"));
                QFilter finalQfilter = qFilterOrg.and(qFilterEnable.or(qFilterEnableIsNull)).and(qFilterModelType);
                LOG.info(ResManager.loadKDString("BidProjectAnnouncementEditUI函件模版过滤条件：",
                        "BidProjectAnnouncementEditUI_24", "scm-bid-formplugin") + finalQfilter);
                listFilterParameter.setFilter(finalQfilter);
            }
            else if (StringUtils.equals(annoType, "decision")) {
                showParameter.setCustomParam("modelType","decision");
                QFilter qFilterModelType = new QFilter("type.name", "=", ResManager.loadKDString("中标公告",
                        "BidProjectAnnouncementEditUI_3","scm-bid-formplugin"));
                QFilter finalQfilter = qFilterOrg.and(qFilterEnable.or(qFilterEnableIsNull)).and(qFilterModelType);
                LOG.info(ResManager.loadKDString("BidProjectAnnouncementEditUI函件模版过滤条件：",
                        "BidProjectAnnouncementEditUI_24", "scm-bid-formplugin") + finalQfilter);
                listFilterParameter.setFilter(finalQfilter);
            }
            showParameter.setListFilterParameter(listFilterParameter);
        }
    }

    public String getAppId() {
        // Every entity type id beginning with "bid" maps to "bid", and anything else to "rebm".
        // The result picks the decision and project entities, the workflow process keys and the
        // attachment app id; entitytypeid must not be null.
        String entitytypeid = this.getView().getModel().getDataEntity(true).getString("entitytypeid");
        return entitytypeid.startsWith("bid") ? "bid" : "rebm";
    }
}
