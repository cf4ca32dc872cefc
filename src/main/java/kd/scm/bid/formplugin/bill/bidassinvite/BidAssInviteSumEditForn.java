/*
 * Drives the evaluation-invitation summary bill, which holds one invitation text per invited
 * expert. On creation from an expert extraction, it fills the entry with experts who have no
 * invitation link yet. Before rendering, it builds one tab page per expert, keyed "container" plus
 * the row index. Each tab then embeds a preview form that shows that row's text, so entry row i
 * and tab i must stay in the same order. Choosing a template rebuilds every row's text by
 * replacing placeholders with bid-open, project and expert values. Publishing saves first, and
 * previewing opens the selected tab's text in a new page.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.bill.BidTemplateConstant;
import kd.scm.bid.common.constant.bill.OptionalColumnConstant;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;
import kd.scm.bid.formplugin.bill.util.DateUtils;

/**
 * 类描述<评委邀请函插件>
 */
public class BidAssInviteSumEditForn extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Prefix shared by the tab page keys, the embedded-form target keys and the close-callback
     * ids. Preview strips this prefix to recover the entry row index, so the key "container2" maps
     * to row 2.
     */
    public static String cont = "container";

    /**
     * Supplies the placeholder lists that getNewContent2 uses; getNewContent1 creates its own
     * instances instead.
     */
    private BidTemplateConstant bidTemplateConstant = new BidTemplateConstant();


    /**
     * Subscribes to clicks on the dynamic expert tab control and to F7 selection on the template
     * field, so that beforeF7Select runs for template lookups.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = getView().getControl("exporttabap");
        tab.addItemClickListener(this);
        BasedataEdit template = this.getView().getControl("template");
        template.addBeforeF7SelectListener(this);
    }

    /**
     * Sets the entity type id on every new bill. It fills the entry, name and org only when the
     * form was opened with a ProficientExtract parameter, whose value must parse as a long id. For
     * example, an extraction with three results, one of them already linked to an invitation,
     * yields two entry rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String Key = FormTypeConstants.getFormConstant("bidassinvitesum", getClass());
        this.getModel().setValue("entitytypeid", Key);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String expertExtractId = "";
        if (customParams.get("ProficientExtract") != null) {
            expertExtractId = String.valueOf(customParams.get("ProficientExtract"));
            Long expertExtract = Long.valueOf(String.valueOf(customParams.get("ProficientExtract")));
            this.getModel().setValue("linkexpertextract", expertExtract);
            String selectProperties = "org,bidprojectname,extractionresults,extractionresults.proficient,extractionresults.isjoinbidevaluation,"
                    + "extractionresults.bidassinvite";
            String bid_proficient_extract = FormTypeConstants.getFormConstant("proficient_extract", getClass());
            DynamicObject expertExtractInfo = BusinessDataServiceHelper.loadSingle(expertExtractId, bid_proficient_extract, selectProperties);
            DynamicObjectCollection extractionResults = expertExtractInfo.getDynamicObjectCollection("extractionresults");
            // The entry is cleared before filling, and the same null-link filter runs over the
            // same result order as in loadCustomControlMetas. This keeps row i aligned with tab
            // "container" + i.
            this.getModel().deleteEntryData("invitecontent_entry");
            for (DynamicObject extractionResult : extractionResults) {
                DynamicObject link = extractionResult.getDynamicObject("bidassinvite");
                if (link == null) {
                    int row = this.getModel().createNewEntryRow("invitecontent_entry");
                    getModel().setValue("inviteexpert", extractionResult.get("proficient"), row);
                }
            }
            // The bill name comes from a localized pattern filled with the project name. For
            // example, project "X" gives "X评标邀请".
            DynamicObject bidProject = expertExtractInfo.getDynamicObject("bidprojectname");
            getModel().setValue("name", String.format(
                    ResManager.loadKDString("%s评标邀请", "BidAssInviteSumEditForn_1", "scm-bid-formplugin"),
                    bidProject.get("name")));
            getModel().setValue("org", expertExtractInfo.get("org"));
        }
    }

    /**
     * When publish is requested while the publish status is "10", a save is invoked first with the
     * variable publish=yes. This persists the bill before publishing, and afterDoOperation uses
     * the variable to hide that save's message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals("publish", key)) {
            String publishStatus = (String) getModel().getValue("publishstatus");
            if (StringUtils.equals(publishStatus, "10")) {
                OperateOption op = OperateOption.create();
                op.setVariableValue("publish", "yes");
                this.getView().invokeOperation("save", op);//先进行保存再进行发布操作
            }
        }
    }

    /**
     * Handles three operations. Preview opens the current tab's invitation text in a new page.
     * Publish and cancel-publish reload the bill. A successful save started by publish runs
     * without its success message.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals("preview", key)) {
            Tab tab = getView().getControl("exporttabap");
            // When no tab is selected, the first row is previewed; a current tab key of
            // "container1" gives index "1".
            String currIndex = "0";
            if (tab.getCurrentTab() != null) {
                currIndex = tab.getCurrentTab().replace(cont, "");
            }
            AttachmentPanel att = (AttachmentPanel) this.getControl("attachmentpanel");
            List<Map<String, Object>> attachmentData = att.getAttachmentData();
            Date publishTime = (Date) getModel().getValue("issuetime");
            Date surefinishTime = (Date) getModel().getValue("surefinishtime");
            Date now = new Date();
            // Seconds left until the confirmation deadline, or 0 when the deadline is unset or
            // already past. A deadline 90 minutes ahead gives 5400.
            int finishTime = 0;
            if (surefinishTime != null && surefinishTime.after(now)) {
                finishTime = (int) ((surefinishTime.getTime() - now.getTime()) / 1000);
            }
            String title = ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue();
            FormShowParameter fsp = new FormShowParameter();
            // The open style is taken from fsp itself, so setting the show type on it below
            // changes how fsp opens.
            OpenStyle openStyle = fsp.getOpenStyle();
            fsp.setStatus(OperationStatus.VIEW);
            String bidassinvite_preview = FormTypeConstants.getFormConstant("bidassinvite_preview", getClass());
            fsp.setFormId(bidassinvite_preview);
            fsp.setCustomParam("finishTime", finishTime);
            fsp.setCustomParam("att", attachmentData);
            fsp.setCustomParam("title", title);
            fsp.setCustomParam("publishTime", publishTime);
            // Only the row whose index equals the tab index supplies the template content. If no
            // row matches, that parameter is not set at all.
            DynamicObjectCollection inviteContent_entry = this.getModel().getEntryEntity("invitecontent_entry");
            for (int i = 0; i < inviteContent_entry.size(); i++) {
                DynamicObject item = inviteContent_entry.get(i);
                if (StringUtils.equals(currIndex, String.valueOf(i))) {
                    fsp.setCustomParam("templatecontent_tag", item.get("invitecontent_tag"));
                }
            }

            openStyle.setShowType(ShowType.MainNewTabPage);
            getView().showForm(fsp);
        }
        // Refreshing reloads the bill so afterBindData recomputes the cancel-publish enablement
        // from the new publish status.
        if (StringUtils.equals("publish", key) || StringUtils.equals("cancelpublish", key)) {
            getView().invokeOperation("refresh");
        }
        // Only the save invoked from beforeDoOperation carries the publish variable, so an
        // ordinary save still shows its message.
        if (StringUtils.equals("save", key) && args.getOperationResult().isSuccess()) {
            FormOperate opera = (FormOperate) args.getSource();
            Map<String, String> parameter = opera.getOption().getVariables();
            if (parameter.containsKey("publish")) {
                args.getOperationResult().setShowMessage(false);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


    /**
     * After data binds, this embeds the per-row previews. It then disables the content panel
     * without permission and enables cancel-publish only when the status is not "10".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        quote();

        // The app id is the part of entitytypeid before the first underscore; "abc_xyz" gives
        // "abc".
        String appId = ((String) getModel().getValue("entitytypeid")).split("_")[0];
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // With no org set, the permission check runs with org id 0.
        Long orgId = 0L;
        if (org != null) {
            orgId = org.getLong("id");
        }
        boolean hasPermission = PermissionHepler.checkPermission("QXX0003", orgId, appId, FormTypeConstants.getFormConstant("bidassinvitesum", getClass()));
        if (!hasPermission) {
            // Only the content panel is locked; other controls keep their state.
            this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanel"});
        }

        // 获取发布状态
        String publishStatus = (String) getModel().getValue("publishstatus");
        if (StringUtils.equals(publishStatus, "10")) {
            // 状态为10时不可取消发布
            this.getView().setEnable(Boolean.FALSE, new String[]{"cancelpublish"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"cancelpublish"});
        }
    }


    /**
     * For each entry row, this embeds a preview form into the tab container "container" + i,
     * passing the row number and its invitation text. It runs after binding and after a template
     * change, so the previews show the current text. It relies on loadCustomControlMetas having
     * created tab pages with the same keys.
     */
    public void quote() {
        DynamicObjectCollection inviteContent_entry = this.getModel().getEntryEntity("invitecontent_entry");
        for (int i = 0; i < inviteContent_entry.size(); i++) {
            DynamicObject item = inviteContent_entry.get(i);
            Object inviteContent_tag = item.get("invitecontent_tag");
            FormShowParameter fsp = new FormShowParameter();
            String bidassinvitesum_pr = FormTypeConstants.getFormConstant("bidassinvitesum_pre", getClass());
            fsp.setFormId(bidassinvitesum_pr);
            fsp.setCustomParam("number", i);
            fsp.setCustomParam("inviteContent_tag", inviteContent_tag);
            // The callback id equals the container key; closedCallBack here only delegates to the
            // base class.
            fsp.setCloseCallBack(new CloseCallBack(this, cont + i));
            OpenStyle openStyle = fsp.getOpenStyle();
            openStyle.setShowType(ShowType.InContainer);
            openStyle.setTargetKey(cont + i);
            getView().showForm(fsp);
        }
    }

    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Supplies the tab pages as custom control metadata before the form renders. On ADDNEW, the
     * experts are extraction results with no invitation link, taken from the ProficientExtract
     * parameter. On EDIT or VIEW, they are the saved entry rows' experts in row order. An empty
     * list adds no items, so the tab control keeps its designed pages.
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        OperationStatus status = formShowParameter.getStatus();
        // The bill is loaded for every status but used only in the EDIT and VIEW branch.
        DynamicObject BidAssInviteInfo = getBidAssInvite(formShowParameter);
        List<DynamicObject> listExperts = new ArrayList<>();
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            String expertExtractId = "";
            if (customParams.get("ProficientExtract") != null) {
                expertExtractId = String.valueOf(customParams.get("ProficientExtract"));
                String selectProperties = "bidprojectname,extractionresults,extractionresults.proficient," +
                        "extractionresults.isjoinbidevaluation,extractionresults.bidassinvite";
                String bid_proficient_extract = FormTypeConstants.getFormConstant("proficient_extract", getClass());
                DynamicObject expertExtractInfo = BusinessDataServiceHelper.loadSingle(expertExtractId, bid_proficient_extract, selectProperties);
                DynamicObjectCollection extractionResults = expertExtractInfo.getDynamicObjectCollection("extractionresults");

                for (DynamicObject extractionResult : extractionResults) {
                    DynamicObject link = extractionResult.getDynamicObject("bidassinvite");
                    if (link == null) {
                        listExperts.add((DynamicObject) extractionResult.get("proficient"));
                    }
                }
            }
        }
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            if (BidAssInviteInfo != null) {
                DynamicObjectCollection coll = BidAssInviteInfo.getDynamicObjectCollection("invitecontent_entry");
                for (int i = 0; i < coll.size(); i++) {
                    // A row without an expert adds null, which createTabPageAp turns into a page
                    // with an empty id and an empty expert name.
                    listExperts.add(coll.get(i).getDynamicObject("inviteexpert"));
                }
            }
        }
        if (!listExperts.isEmpty()) {
            Map<String, Object> mapHead = getMapHead(listExperts);
            e.getItems().add(mapHead);
        }
    }

    /**
     * Wraps the generated page items under the control id exporttabap, so the loaded metadata
     * targets that existing tab control.
     */
    private Map<String, Object> getMapHead(List<DynamicObject> listExperts) {
        TabAp tab = createDynamicTabAp(listExperts);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "exporttabap");
        mapHead.put("items", tab.createControl().get("items"));
        return mapHead;
    }

    /**
     * Creates one page per expert in list order; page i gets the key "container" + i, which quote
     * and preview rely on.
     */
    private TabAp createDynamicTabAp(List<DynamicObject> listExperts) {
        TabAp tab = new TabAp();
        TabPageAp tpa;
        for (int i = 0; i < listExperts.size(); i++) {
            DynamicObject listExpert = listExperts.get(i);
            tab.setKey("exporttabap" + i);
            tpa = createTabPageAp(listExpert, i);
            tab.getItems().add(tpa);
        }
        return tab;
    }


    /**
     * The page id is the expert's id, and the title comes from a localized pattern filled with the
     * expert's name. A null expert leaves both as empty strings.
     */
    private TabPageAp createTabPageAp(DynamicObject listExpert, int i) {
        String ExpertId = "";
        String ExpertName = "";
        if (listExpert != null) {
            DynamicObject listExpertName = listExpert.getDynamicObject("proficientname");
            ExpertId = listExpert.getString("id");
            ExpertName = listExpert.getLocaleString("name").getLocaleValue();
        }

        TabPageAp tpa = new TabPageAp();
        tpa.setKey(cont + i);
        tpa.setId(ExpertId);
        tpa.setName(new LocaleString(String.format(
                ResManager.loadKDString("%s的评标邀请函", "BidAssInviteSumEditForn_0", "scm-bid-formplugin"), ExpertName)));
        return tpa;
    }

    /**
     * The show parameter must be a BillShowParameter for the cast to succeed. The form id falls
     * back to "bidassinvitesum" when empty, and null is returned when there is no pk id.
     */
    private DynamicObject getBidAssInvite(FormShowParameter formShowParameter) {
        BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
        Object bidassinvitesumId = billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        if (StringUtils.isEmpty(formId)) {
            formId = "bidassinvitesum";
        }
        if (bidassinvitesumId != null) {
            DynamicObject bidAssInviteInfo = BusinessDataServiceHelper.loadSingle(bidassinvitesumId, formId);
            return bidAssInviteInfo;
        }
        return null;
    }

    /**
     * Handles a change to the template field only. A new template rebuilds every row's invitation
     * text; clearing the template blanks all rows. Either way, quote then re-embeds the previews.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        if (StringUtils.equals(key, "template")) {
            DynamicObject template = (DynamicObject) changeSet[0].getNewValue();
            DynamicObjectCollection inviteContent_entry = this.getModel().getEntryEntity("invitecontent_entry");
            if (template != null) {
                String templateManage = FormTypeConstants.getFormConstant("templatemanage", getClass());
                // The template is reloaded with only its content field, which is all the loop
                // below reads.
                template = BusinessDataServiceHelper.loadSingle(template.getPkValue(), templateManage, "content");
                String openTime = "";
                String openPlace = "";
                DynamicObject bidProject = null;
                // Project and bid-open details come only through the linked extraction. Without
                // it, the open place and time stay empty, so getNewContent1 leaves those
                // placeholders in place and getNewContent2 is skipped.
                DynamicObject expertExtract = (DynamicObject) getModel().getValue("linkexpertextract");
                String extractKey = FormTypeConstants.getFormConstant("proficient_extract", getClass());
                if (expertExtract != null) {
                    expertExtract = BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(), extractKey, "bidprojectname,bidopenname");
                    bidProject = expertExtract.getDynamicObject("bidprojectname");
                    if (bidProject != null) {
                        String projectKey = FormTypeConstants.getFormConstant("project", getClass());
                        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), projectKey);
                    }
                    DynamicObject bidopenname = expertExtract.getDynamicObject("bidopenname");
                    if (bidopenname != null) {
                        String openKey = FormTypeConstants.getFormConstant("bidopen", getClass());
                        bidopenname = BusinessDataServiceHelper.loadSingle(bidopenname.getPkValue(), openKey, "bidopenevaluateddate,bidopenevaluatedplace");
                        openPlace = bidopenname.getString("bidopenevaluatedplace");
                        Date opentime = (Date) bidopenname.get("bidopenevaluateddate");
                        // The bid-open evaluation date is formatted with DETAIL_FORMAT, the same
                        // format used for the confirmation deadline below.
                        openTime = DateUtils.date2String(opentime, DateUtils.DETAIL_FORMAT);
                    }
                }
                Object surefinishtime = this.getModel().getValue("surefinishtime");
                String surefinishtimeStr = "";
                if (surefinishtime != null) {
                    surefinishtimeStr = DateUtils.date2String((Date) surefinishtime, DateUtils.DETAIL_FORMAT);
                }
                // Each row starts again from the original template content, so expert-specific
                // values never carry over between rows. Every row must have an expert, because its
                // name is read without a null check.
                for (int i = 0; i < inviteContent_entry.size(); i++) {
                    DynamicObject inviteContent_entryson = inviteContent_entry.get(i);
                    DynamicObject invitExpert = inviteContent_entryson.getDynamicObject("inviteexpert");
                    String expertName = invitExpert.getLocaleString("name").getLocaleValue();
                    String conten = (String) template.get("content");//获取模板内容
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(conten);
                    conten = getNewContent1(conten, openPlace, openTime, expertName, surefinishtimeStr);
                    if (bidProject != null) {
                        conten = getNewContent2(conten, bidProject);
                    }
                    this.getModel().setValue("invitecontent_tag", conten, i);
                }
            } else {
                for (DynamicObject inviteContent : inviteContent_entry) {
                    // Each row's text is blanked so that quote below embeds empty previews.
                    inviteContent.set("invitecontent_tag", "");
                }
            }
            quote();
        }
        if (StringUtils.equals(key, "surefinishtime")) {
        }

    }

    /**
     * Fills the bid-open place, the bid-open time and the expert name. The expert name is used for
     * two placeholders, one taken from the value list and one from the label list. Value index 1
     * is not handled here; getNewContent2 replaces it with the project name. Empty values leave
     * their placeholders in the text.
     */
    public String getNewContent1(String content, String openPlace, String openTime, String expertName, String surefinishtimeStr) {
        String[] invitationList = new BidTemplateConstant().getBidAssInviteValues();
        String invitation0 = invitationList[0];
        String invitation1 = invitationList[1];
        String invitation2 = invitationList[2];
        String invitation3 = invitationList[3];
        String invitation5 = new BidTemplateConstant().getBidAssInviteLabels()[0];
        content = replaceContent(content, TemplateManageHelper.getSpecialValue(invitation3), openPlace);
        content = replaceContent(content, TemplateManageHelper.getSpecialValue(invitation2), openTime);
        content = replaceContent(content, TemplateManageHelper.getSpecialValue(invitation0), expertName);
        content = replaceContent(content, TemplateManageHelper.getSpecialValue(invitation5), expertName);

        return content;
    }

    /**
     * A null or blank replacement returns the content unchanged, so its placeholder stays visible
     * instead of being erased.
     */
    public String replaceContent(String content, String key, String cont) {
        if (StringUtils.isNotBlank(cont)) {
            content = content.replace(key, cont);
        }
        return content;
    }

    /**
     * Replaces project-level placeholders for name, contact, phone, email, address, purchase type
     * and purchase details. It then replaces every optional "invitation" column found in the text
     * with project data.
     */
    public String getNewContent2(String content, DynamicObject bidProject) {
        String projectName = bidProject.getString("name");
        DynamicObject purType = bidProject.getDynamicObject("purtype");
        String purTypeName = purType == null ? "" : purType.getString("name");
        DynamicObject contact = bidProject.getDynamicObject("contact");
        String contactName = contact == null ? "" : contact.getString("name");
        String contacttel = bidProject.getString("contacttel");
        String email = bidProject.getString("proemail");
        String address = bidProject.getString("proaddress");

        //1.替换公共值 :项目名称、项目类型、联系人、电话、邮箱、联系地址
        String[] invitationList = bidTemplateConstant.getQueryValues();
        String invitation0 = invitationList[0];
        String invitation2 = invitationList[2];
        String invitation4 = invitationList[4];
        String invitation5 = invitationList[5];
        String invitation6 = invitationList[6];
        String invitation7 = invitationList[7];
        String invitation8 = bidTemplateConstant.getBidProjectValues()[1];
        String bidprojectname = bidTemplateConstant.getBidAssInviteValues()[1];//评标邀请函中的项目名称
        // Unlike replaceContent, these replacements run unconditionally. A missing purchase type
        // or contact becomes an empty string.
        content = content.replace(TemplateManageHelper.getSpecialValue(bidprojectname), projectName).replace(TemplateManageHelper.getSpecialValue(invitation0), projectName).replace(TemplateManageHelper.getSpecialValue(invitation4), contactName).replace(TemplateManageHelper.getSpecialValue(invitation5), contacttel).replace(TemplateManageHelper.getSpecialValue(invitation6), email).replace(TemplateManageHelper.getSpecialValue(invitation7), address).replace(TemplateManageHelper.getSpecialValue(invitation8), purTypeName);
        // 2.获取采购明细数据
        String invitation9 = bidTemplateConstant.getBidProjectValues()[3];
        String purentrycontent = getProjectEntryValue(bidProject, "purentrycontent");
        String bidtype = bidProject.getString("bidtype");
        // The purchase detail list is inserted only when bidtype is "0"; for any other type the
        // placeholder is removed.
        if (StringUtils.equals(bidtype, "0")) {
            content = content.replace(TemplateManageHelper.getSpecialValue(invitation9), purentrycontent);
        } else {
            content = content.replace(TemplateManageHelper.getSpecialValue(invitation9), "");
        }

        // Every value of every column map is passed on; replaceOtherContent returns at once when
        // its placeholder is absent from the text.
        OptionalColumnConstant aColumnConstant = new OptionalColumnConstant("invitation");
        List<Map<String, String>> columns = aColumnConstant.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            Map<String, String> map = columns.get(i);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                content = replaceOtherContent(bidProject, content, value);
            }
        }

        return content;
    }

    /**
     * Picks the project field matching the optional column value and substitutes it. Placeholders
     * not found in the text return immediately, so fields are read only for placeholders that are
     * used.
     */
    private String replaceOtherContent(DynamicObject bidProject, String content, String value) {
        String valueStr = TemplateManageHelper.getSpecialValue(value);
        Lang lang = RequestContext.get().getLang();
        if (!content.contains(valueStr)) {
            return content;
        }
        if (BidProjectEnum.ENDTIME.getValue().equals(value)) {//响应文件提交截止时间
            Date enrolldeadline = bidProject.getDate("enrolldeadline");
            content = content.replace(valueStr, DateUtils.date2String(enrolldeadline));
        } else if (BidProjectEnum.QUALIFICATIONREQUIRED.getValue().equals(value)) {//供应商资质要求
            String qualificationrequired = bidProject.getString("qualificationrequired");
            content = content.replace(valueStr, qualificationrequired);
        } else if (BidProjectEnum.ORG.getValue().equals(value)) {//组织
            String orgName = bidProject.getString("org.name");
            content = content.replace(valueStr, orgName);
        } else if (BidProjectEnum.PURDESCRIPTION.getValue().equals(value)) {//采购描述
            ILocaleString orgName = bidProject.getLocaleString("purdescription");
            // Both Simplified and Traditional Chinese sessions get the zh_CN text; every other
            // language gets the English text.
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                content = content.replace(valueStr, orgName.getLocaleValue_zh_CN());
            } else {
                content = content.replace(valueStr, orgName.getLocaleValue_en());
            }
        } else if (BidProjectEnum.PURENTRYPROJECT.getValue().equals(value)) {//采标内容
            ILocaleString purprojects = bidProject.getLocaleString("purprojectset");
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                content = content.replace(valueStr, purprojects.getLocaleValue_zh_CN());
            } else {
                content = content.replace(valueStr, purprojects.getLocaleValue_en());
            }
        } else if (BidProjectEnum.FAX.getValue().equals(value)) {//传真
            String fax = bidProject.getString("profax");
            content = content.replace(valueStr, fax);
        } else if (BidProjectEnum.BIDMODE.getValue().equals(value)) {//定标方式
            String bidmode = bidProject.getDynamicObject("bidmode").getString("name");
            content = content.replace(valueStr, bidmode);
        } else {
            // 替换时间日期值
            content = replaceDateContent(bidProject, content, BidProjectEnum.SUPPLIERINVIENDDATE.getValue(),
                    "supplierinvienddate", value, Boolean.TRUE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.TECHNICALDOCENDDTAE.getValue(),
                    "technicaldocenddate", value, Boolean.TRUE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.COMMERCIALDOCENDDATE.getValue(),
                    "commercialdocenddate", value, Boolean.TRUE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.BIDPUBLISHDATE.getValue(),
                    "bidpublishdate", value, Boolean.TRUE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.ANSWERQUESTIONTIME.getValue(),
                    "answerquestiontime", value, Boolean.FALSE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.APPROACHDATE.getValue(),
                    "approachdate", value, Boolean.TRUE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.ANSWERCOMPLETE.getValue(),
                    "answercomplete", value, Boolean.TRUE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.BIDOPENDEADLINE.getValue(),
                    "bidopendeadline", value, Boolean.FALSE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.BIDEVALUATIONDATE.getValue(),
                    "bidevaluationdate", value, Boolean.TRUE);
            content = replaceDateContent(bidProject, content, BidProjectEnum.BIDDECISIONDATE.getValue(),
                    "biddecisiondate", value, Boolean.TRUE);
            // 无日期字段时占位符置空
            content = replaceDateContent(bidProject, content, BidProjectEnum.DESIGNDATE.getValue(),
                    null, value, Boolean.TRUE);
        }

        return content;
    }

    /**
     * A null date key erases the placeholder of value regardless of enumValue. Otherwise the
     * project date is substituted only when enumValue equals value. isSimple chooses between the
     * simple and the detailed date format.
     */
    private String replaceDateContent(DynamicObject bidProject, String content, String enumValue,
                                      String dateKey, String value, Boolean isSimple) {
        String valueStr = TemplateManageHelper.getSpecialValue(value);
        if (dateKey == null) {
            content = content.replace(valueStr, "");
        } else if (enumValue.equals(value)) {
            Date date = bidProject.getDate(dateKey);
            content = content.replace(valueStr, DateUtils.date2StringSimpleOrDetail(date, isSimple));
        }
        return content;
    }

    /**
     * Joins a field across each section's project entries with a full-width comma. With multiple
     * sections enabled, it builds "section：values" lines separated by newlines; sections A (x, y)
     * and B (z) give "A：x，y\nB：z". Without multiple sections, it returns after the first section's
     * list. No sections gives "".
     */
    private String getProjectEntryValue(DynamicObject bidProject, String key) {
        StringBuilder entryValueSb = new StringBuilder();
        DynamicObjectCollection bidSectionColl = bidProject.getDynamicObjectCollection("bidsection");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        for (int i = 0; i < bidSectionColl.size(); i++) {
            DynamicObject bidSection = bidSectionColl.get(i);
            String sectionName = bidSection.getString("sectionname");
            StringBuilder tempValueSb = new StringBuilder();
            DynamicObjectCollection projectEntryColl = bidSection.getDynamicObjectCollection("projectentry");
            for (int j = 0; j < projectEntryColl.size(); j++) {
                DynamicObject projectEntry = projectEntryColl.get(j);
                String value = "";
                // 如果是采购明细的名称且是物料采购的则取物料名称
                if ("purentrycontent".equals(key) && bidProject.getBoolean("ismaterialpur")) {
                    DynamicObject material = projectEntry.getDynamicObject("materialid");
                    if (material != null) {
                        value = material.getString("name");
                    }
                } else {
                    value = projectEntry.getString(key);
                }

                String tempValue = tempValueSb.toString();
                // The comma depends on the text built so far, so leading empty values add no
                // separator. The values "", "a" and "b" give "a，b".
                if (!StringUtils.isEmpty(tempValue)) {
                    String currentValue = "，" + value;
                    tempValueSb.append(currentValue);
                } else {
                    tempValueSb.append(value);
                }
            }
            // 标段
            if (!enablemultisection) {
                return tempValueSb.toString();
            } else {
                String entryValue = entryValueSb.toString();
                if (!StringUtils.isEmpty(entryValue)) {
                    entryValueSb.append('\n');
                    entryValueSb.append(sectionName);
                    entryValueSb.append('：');
                    entryValueSb.append(tempValueSb);
                } else {
                    // 第一行不换行
                    entryValueSb.append(sectionName);
                    entryValueSb.append('：');
                    entryValueSb.append(tempValueSb);
                }
            }
        }
        return entryValueSb.toString();
    }

    /**
     * Limits the template lookup to templates whose org is the base org or one of its parent orgs.
     * The lookup also keeps only templates of the first template type whose model type is
     * bidassinvite. The base org is the project's org when an extraction is linked and has a
     * project; otherwise it is the bill's org.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "template")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            DynamicObject linkExper = (DynamicObject) getModel().getValue("linkexpertextract");
            if (linkExper != null) {
                String entityName1 = FormTypeConstants.getFormConstant("proficient_extract", getClass());

                linkExper = BusinessDataServiceHelper.loadSingle(linkExper.getPkValue(), entityName1, "bidprojectname");
                DynamicObject bidprojectname = linkExper.getDynamicObject("bidprojectname");
                if (bidprojectname != null) {
                    String entityName2 = FormTypeConstants.getFormConstant("project", getClass());
                    bidprojectname = BusinessDataServiceHelper.loadSingle(bidprojectname.getPkValue(), entityName2, "org");
                    org = bidprojectname.getDynamicObject("org");
                }
            }
            // An org must be resolved by this point, because its id is read without a null check.
            Set<Long> orgIds = OrgUnitHelper.getParentOrgUnitSet(org.getLong("id"));
            QFilter qFilter = new QFilter("org", "in", orgIds);
            QFilter tempTypeQFilter = new QFilter("modeltype", "=", "bidassinvite");
            // The app name is the third segment of the package name; "kd.scm.bid.formplugin..."
            // gives "bid".
            String appName = getClass().getPackage().getName().split("\\.")[2];
            DynamicObject[] load = BusinessDataServiceHelper.load(appName + "_templatetype",
                    "id", new QFilter[]{tempTypeQFilter});
            // At least one template type with model type bidassinvite must exist, since the first
            // loaded record is read directly.
            QFilter typeFilter = new QFilter("type", "=", load[0].getPkValue());
            List<QFilter> lists = new ArrayList<>();
            lists.add(qFilter);
            lists.add(typeFilter);
            showParameter.getListFilterParameter().setQFilters(lists);
            showParameter.setCustomParam("modelType", "bidassinvite");
        }
    }
}
