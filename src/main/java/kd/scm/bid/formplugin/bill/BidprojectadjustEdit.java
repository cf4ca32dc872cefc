/*
 * Drives the bid-project adjustment form. On load it derives which plan-date fields are visible or
 * mandatory from the project's stage flags and bid mode, and builds the responsible-business
 * choices from those stages. It then replays change rows passed in by the caller onto the member,
 * leader and contact fields, and caches the saved member user ids in the page cache. Field edits
 * keep mapped dates in step, fill contact details, reject duplicate members and guard the
 * bid-opening responsibility. After a successful save, submit or audit, it diffs the model against
 * the stored projectadjust record into an adjustment record (plan dates, group changes, contact,
 * supplier groups), saves it, runs the matching operation on it and locks the editable fields.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.business.util.BidRebmClearUtils;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

/**
 * 
 * 招标项目基本信息调整
 */
public class BidprojectadjustEdit extends AdsBidProjectJustEdit implements BeforeF7SelectListener{
	/**
	 * Set in propertyChanged from the selected bid mode: true for public bidding, false otherwise.
	 * When bid mode is cleared the previous value is kept. Starts as true before any property
	 * change.
	 */
	protected boolean isPublicBid = true;
    /**
     * Stage code to localized stage name, for codes "01" to "19". Used when writing change
     * records, to turn stored responsible-business codes such as "05" into readable names.
     */
    public Map<String,String> map = new HashMap<String,String>();
    /**
     * Inverse of map: localized stage name back to its code. Used when replaying change text into
     * the member and leader entries. Both tables load each name with the same resource key, so
     * lookups only succeed when the text was produced in the same language.
     */
    public Map<String,String> maps = new HashMap<String,String>();
    /**
     * Localized date label to plan-date field key. A TreeMap, so setBiddingplan walks the entries
     * sorted by label text, not in the order they are put here. The label is what appears in the
     * adjustment record's time-arrangement column.
     */
    public Map<String,String> date = new TreeMap<String,String>();

    
    /**
     * Page-cache key for a JSON set of the user ids on the saved project's member entries. Written
     * in afterBindData and read in propertyChanged and beforeDeleteEntry to tell saved members
     * from rows added in this session.
     */
    public static final String MEMBERS_JSON = "mebersjson";
    
    /**
     * Fills the three lookup tables once per plugin instance, so their text follows the request
     * language in effect when the plugin is created.
     */
    public BidprojectadjustEdit() {
    	initMap();
    }
    
    /**
     * Builds the code/name tables and the label/field table. The forward and reverse entries use
     * the same resource keys, so the reverse table is an exact inverse as long as no two stage
     * names share the same text.
     */
    public void initMap() {
        map.put("01", ResManager.loadKDString("招标立项","BidprojectadjustEdit_0","scm-bid-formplugin", new Object[0]));
        map.put("02", ResManager.loadKDString("入围邀请","BidprojectadjustEdit_1","scm-bid-formplugin", new Object[0]));
        map.put("03", ResManager.loadKDString("技术标编制","BidprojectadjustEdit_2","scm-bid-formplugin", new Object[0]));
        map.put("04", ResManager.loadKDString("商务标编制","BidprojectadjustEdit_3","scm-bid-formplugin", new Object[0]));
        map.put("05", ResManager.loadKDString("发标","BidprojectadjustEdit_4","scm-bid-formplugin", new Object[0]));
        map.put("06", ResManager.loadKDString("开标","BidprojectadjustEdit_5","scm-bid-formplugin", new Object[0]));
        map.put("07", ResManager.loadKDString("评标","BidprojectadjustEdit_6","scm-bid-formplugin", new Object[0]));
        map.put("08", ResManager.loadKDString("定标","BidprojectadjustEdit_7","scm-bid-formplugin", new Object[0]));
        map.put("09", ResManager.loadKDString("标书编制","BidprojectadjustEdit_8","scm-bid-formplugin", new Object[0]));
        map.put("10", ResManager.loadKDString("答疑","BidprojectadjustEdit_9","scm-bid-formplugin", new Object[0]));
        map.put("11", ResManager.loadKDString("技术标开标","BidprojectadjustEdit_10","scm-bid-formplugin", new Object[0]));
        map.put("12", ResManager.loadKDString("商务标开标","BidprojectadjustEdit_11","scm-bid-formplugin", new Object[0]));
        map.put("13", ResManager.loadKDString("技术标评标","BidprojectadjustEdit_12","scm-bid-formplugin", new Object[0]));
        map.put("14", ResManager.loadKDString("商务标评标","BidprojectadjustEdit_13","scm-bid-formplugin", new Object[0]));
        map.put("15", ResManager.loadKDString("商务谈判","BidprojectadjustEdit_14","scm-bid-formplugin", new Object[0]));
        map.put("16", ResManager.loadKDString("缴费","BidprojectadjustEdit_15","scm-bid-formplugin", new Object[0]));
        map.put("17", ResManager.loadKDString("智能清标","BidprojectadjustEdit_16","scm-bid-formplugin", new Object[0]));
        map.put("18", ResManager.loadKDString("招标交底","BidprojectadjustEdit_17","scm-bid-formplugin", new Object[0]));
        map.put("19", ResManager.loadKDString("标底编制","BidprojectadjustEdit_18","scm-bid-formplugin", new Object[0]));

        // The reverse table is keyed by display text, so setBusiness, setBusinessLeader,
        // newAdditional and newAdditionalLeader can turn names like "开标" back into "06". A name
        // missing from it yields null, which is then appended as the text "null".
        maps.put( ResManager.loadKDString("招标立项","BidprojectadjustEdit_0","scm-bid-formplugin", new Object[0]),"01");
        maps.put( ResManager.loadKDString("入围邀请","BidprojectadjustEdit_1","scm-bid-formplugin", new Object[0]),"02");
        maps.put( ResManager.loadKDString("技术标编制","BidprojectadjustEdit_2","scm-bid-formplugin", new Object[0]),"03");
        maps.put( ResManager.loadKDString("商务标编制","BidprojectadjustEdit_3","scm-bid-formplugin", new Object[0]),"04");
        maps.put( ResManager.loadKDString("发标","BidprojectadjustEdit_4","scm-bid-formplugin", new Object[0]),"05");
        maps.put( ResManager.loadKDString("开标","BidprojectadjustEdit_5","scm-bid-formplugin", new Object[0]),"06");
        maps.put( ResManager.loadKDString("评标","BidprojectadjustEdit_6","scm-bid-formplugin", new Object[0]),"07");
        maps.put( ResManager.loadKDString("定标","BidprojectadjustEdit_7","scm-bid-formplugin", new Object[0]),"08");
        maps.put( ResManager.loadKDString("标书编制","BidprojectadjustEdit_8","scm-bid-formplugin", new Object[0]),"09");
        maps.put( ResManager.loadKDString("答疑","BidprojectadjustEdit_9","scm-bid-formplugin", new Object[0]),"10");
        maps.put( ResManager.loadKDString("技术标开标","BidprojectadjustEdit_10","scm-bid-formplugin", new Object[0]),"11");
        maps.put( ResManager.loadKDString("商务标开标","BidprojectadjustEdit_11","scm-bid-formplugin", new Object[0]),"12");
        maps.put( ResManager.loadKDString("技术标评标","BidprojectadjustEdit_12","scm-bid-formplugin", new Object[0]),"13");
        maps.put( ResManager.loadKDString("商务标评标","BidprojectadjustEdit_13","scm-bid-formplugin", new Object[0]),"14");
        maps.put( ResManager.loadKDString("商务谈判","BidprojectadjustEdit_14","scm-bid-formplugin", new Object[0]),"15");
        maps.put( ResManager.loadKDString("缴费","BidprojectadjustEdit_15","scm-bid-formplugin", new Object[0]),"16");
        maps.put( ResManager.loadKDString("智能清标","BidprojectadjustEdit_16","scm-bid-formplugin", new Object[0]),"17");
        maps.put( ResManager.loadKDString("招标交底","BidprojectadjustEdit_17","scm-bid-formplugin", new Object[0]),"18");
        maps.put( ResManager.loadKDString("标底编制","BidprojectadjustEdit_18","scm-bid-formplugin", new Object[0]),"19");


        // Each label here is matched literally in setBiddingplan to choose second or day
        // precision. designdrawingenddate is included there only for the rebm app.
        date.put(ResManager.loadKDString("投标报名截止时间","BidprojectadjustEdit_19","scm-bid-formplugin", new Object[0]),"enrolldeadline");
        date.put(ResManager.loadKDString("邀请函确认截止时间","BidprojectadjustEdit_21","scm-bid-formplugin", new Object[0]),"invitationdeadline");
        date.put(ResManager.loadKDString("设计图纸完成日期","BidprojectadjustEdit_73","scm-bid-formplugin", new Object[0]),"designdrawingenddate");
        date.put(ResManager.loadKDString("计划供方入围完成日期","BidprojectadjustEdit_20","scm-bid-formplugin", new Object[0]),"supplierinvienddate");
        date.put(ResManager.loadKDString("计划技术标编制完成日期","BidprojectadjustEdit_22","scm-bid-formplugin", new Object[0]),"technicaldocenddate");
        date.put(ResManager.loadKDString("计划商务标编制完成日期","BidprojectadjustEdit_23","scm-bid-formplugin", new Object[0]),"commercialdocenddate");
        date.put(ResManager.loadKDString("计划发标完成日期","BidprojectadjustEdit_24","scm-bid-formplugin", new Object[0]),"bidpublishdate");
        date.put(ResManager.loadKDString("答疑截止时间","BidprojectadjustEdit_25","scm-bid-formplugin", new Object[0]),"answerquestiontime");
        date.put(ResManager.loadKDString("计划答疑完成日期","BidprojectadjustEdit_26","scm-bid-formplugin", new Object[0]),"answercomplete");
        date.put(ResManager.loadKDString("计划招标交底完成日期","BidprojectadjustEdit_27","scm-bid-formplugin", new Object[0]),"clarificaitondate");
        date.put(ResManager.loadKDString("计划标底编制完成日期","BidprojectadjustEdit_28","scm-bid-formplugin", new Object[0]),"bidbottommakedate");
        date.put(ResManager.loadKDString("回标截止时间","BidprojectadjustEdit_29","scm-bid-formplugin", new Object[0]),"bidopendeadline");
        date.put(ResManager.loadKDString("技术回标截止时间","BidprojectadjustEdit_75","scm-bid-formplugin", new Object[0]),"techbackbidtime");
        date.put(ResManager.loadKDString("商务回标截止时间","BidprojectadjustEdit_77","scm-bid-formplugin", new Object[0]),"busbackbidtime");
        date.put(ResManager.loadKDString("开标时间","BidprojectadjustEdit_87","scm-bid-formplugin", new Object[0]),"bidopentime");
        date.put(ResManager.loadKDString("技术标开标时间","BidprojectadjustEdit_79","scm-bid-formplugin", new Object[0]),"techopenbidtime");
        date.put(ResManager.loadKDString("商务标开标时间","BidprojectadjustEdit_81","scm-bid-formplugin", new Object[0]),"busopenbidtime");
        date.put(ResManager.loadKDString("计划评标完成日期","BidprojectadjustEdit_30","scm-bid-formplugin", new Object[0]),"bidevaluationdate");
        date.put(ResManager.loadKDString("计划商务谈判完成日期","BidprojectadjustEdit_31","scm-bid-formplugin", new Object[0]),"bidbustalkdate");
        date.put(ResManager.loadKDString("计划定标完成日期","BidprojectadjustEdit_32","scm-bid-formplugin", new Object[0]),"biddecisiondate");
        date.put(ResManager.loadKDString("计划进场完成日期","BidprojectadjustEdit_33","scm-bid-formplugin", new Object[0]),"approachdate");
    }

    /**
     * Hooks this plugin into F7 selection for the supplier-group field, and adds click handling
     * for the main toolbar. The null check lets the form work when the layout has no
     * supplier-group control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //供方分类
        BasedataEdit supplierGroupEdit = this.getView().getControl("suppliergroup");
        if (supplierGroupEdit != null) {
            supplierGroupEdit.addBeforeF7SelectListener(this);
        }

        //工具栏点击事件
        this.addClickListeners(new String[]{"tbmain"});
    }

    /**
     * Adds nothing of its own; kept as an override point that simply defers to the parent.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Prepares the form after data binding. It sets field visibility and mandatory flags from the
     * stage switches, builds the combo options and replays changes sent by the caller. It then
     * copies other custom parameters into the model, adjusts toolbar state and caches saved member
     * ids. Later steps overwrite earlier ones, so the order below matters.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each stage flag is cast straight to boolean, so these checkbox fields must hold a
        // non-null value when the form binds.
        boolean isBidProject=(boolean)this.getModel().getValue("bidproject");
        boolean isSupplierInvitation=(boolean)this.getModel().getValue("supplierinvitation");
        boolean isBidDocument=(boolean)this.getModel().getValue("biddocument");
        boolean isBidPublish=(boolean)this.getModel().getValue("bidpublish");
        boolean isBidOpen=(boolean)this.getModel().getValue("bidopen");
        boolean isBidEvaluation=(boolean)this.getModel().getValue("bidevaluation");
        boolean isBidBustalk=(boolean)this.getModel().getValue("bidbustalk");
        boolean isBidDecision=(boolean)this.getModel().getValue("biddecision");
        boolean isBidAnswerQuestion=(boolean)this.getModel().getValue("bidanswerquestion");

        //招标交底、标底编制日期的显示
        boolean isClarificaiton=(boolean)this.getModel().getValue("clarificaiton");
        boolean isBidBottomMake=(boolean)this.getModel().getValue("bidbottommake");
        // The clarification and bid-bottom dates follow their own stage switches and are only
        // hidden here, not cleared, unlike the dates handled in setDateVisible.
        this.getView().setVisible(isClarificaiton, "clarificaitondate");
        this.getView().setVisible(isBidBottomMake, "bidbottommakedate");

        //投标报名截止时间、邀请函确认截止时间必填
        boolean isPublic = false;
        // Without a bid mode, isPublic stays false, so setDateVisible shows the invitation
        // deadline and hides the enrolment deadline.
        DynamicObject bidModel = (DynamicObject) this.getModel().getValue("bidmode");
        if (bidModel != null) {
            Object projectId = this.getModel().getDataEntity().getPkValue();
            // 如果是公开招标，判断有没有发布的公告；否则判断有没有发布的邀请函
            if (BidModeHelper.isPublicBiddingByModel(bidModel)) {
                // 前提：是公开招标
                isPublic = true;
                // The project id is compared as a string for announcements but as its raw value
                // for invitations below. Both queries use the app id as the entity prefix, so the
                // same code serves each bid application.
                QFilter filter = new QFilter("bidproject", "=", String.valueOf(projectId));
                QFilter filter2 = new QFilter("annotype", "=", "bidproject");// 来源于招标项目的项目公告
                QFilter filter3 = new QFilter("publishstatus", "=", BillStatusEnum.RELEASED.getVal());// 发布状态
                // The enrolment deadline becomes mandatory only once a project announcement from
                // this bid project has been released. Before that it stays optional even for
                // public bidding.
                boolean exists = QueryServiceHelper.exists(getAppId() + "_project_announcement", new QFilter[] { filter, filter2, filter3 });
                if (exists) {
                    // 存在已发布公告，投标报名截止时间必填
                    DateTimeEdit enrollDeadline = this.getView().getControl("enrolldeadline");
                    enrollDeadline.setMustInput(true);
                }
            } else {
                // 邀请招标
                QFilter filter = new QFilter("bidproject", "=", projectId);
                QFilter filter2 = new QFilter("releasestatus", "=", "P");// 发布状态
                // For invitation bidding, an invitation with release status "P" makes the
                // invitation-confirmation deadline mandatory.
                boolean exists = QueryServiceHelper.exists(getAppId() + "_invitation", new QFilter[] { filter, filter2 });
                if (exists) {
                    // 存在已发布邀请函，邀请函确认截止时间必填
                    DateTimeEdit invitationDeadline = this.getView().getControl("invitationdeadline");
                    invitationDeadline.setMustInput(true);
                }
            }
        }

        //开标方式必填
        if(isBidOpen) {
            FieldEdit bidOpenType = (FieldEdit) this.getView().getControl("bidopentype");
            if(bidOpenType != null){
                bidOpenType.setMustInput(true);
            }
        }else{
            FieldEdit bidOpenType = (FieldEdit) this.getView().getControl("bidopentype");
            if(bidOpenType != null){
                bidOpenType.setMustInput(false);
            }
        }


        // setDateVisible runs first because, for a non-multi document type, it resets bidopentype
        // to union open and isseparatedoc to false. setComboItem then reads those values when
        // building the responsible-business options.
        setDateVisible( isSupplierInvitation,  isBidDocument,  isBidPublish,  isBidOpen,  isBidDecision,  isBidEvaluation,  isBidAnswerQuestion,isPublic, isBidBustalk);
        initRespBusiness( isBidProject,  isSupplierInvitation,  isBidDocument,  isBidPublish,  isBidOpen,  isBidEvaluation,  isBidDecision,  isBidAnswerQuestion,isBidBustalk);

        //旧数据变更
        propertyChange_UpdateDataViewBYModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        DynamicObjectCollection memberentitycoll = getModel().getEntryEntity("memberentity");
        DynamicObjectCollection memberleaderentity = getModel().getEntryEntity("memberleaderentity");
        // When exactly one custom parameter is passed, the business-talk date is taken from the
        // project found by name (first match). Otherwise it comes from a "bidbustalkdate"
        // parameter, if the caller sent one.
        if(customParams.size() == 1){
        	String appId = getAppId();
	        Object name = getModel().getValue("name");
	        // Calls toString on the name, so the form must carry a project name in this path.
	        QFilter filter = new QFilter("name", "=",name.toString());
	        DynamicObject project = QueryServiceHelper.queryOne(appId + "_project", "bidbustalkdate", new QFilter[]{filter});
	        if(project != null){
	            getModel().setValue("bidbustalkdate", project.getDate("bidbustalkdate"));
	        }
        }else{
        	// Only the business-talk date is copied in this loop; the other parameters are applied
        	// after the replay further down.
        	for(Map.Entry<String,Object> customParam : customParams.entrySet()){
            	String key = customParam.getKey();
            	if(key.equals("bidbustalkdate")){
            		getModel().setValue(key,customParams.get(key));
            	}
            }
        }
        // Each element describes one stored change: "changeType" 0 adds, 1 modifies, 2 deletes.
        // "content" is the change text, "relationId" the user id, and "isleader" "1" targets the
        // leader entry instead of the member entry. A missing or non-numeric changeType makes
        // parseInt throw.
        List<Map<String, String>> biddingGroupList = (List<Map<String, String>>) formShowParameter.getCustomParam("biddingGroupList");
        if(null != biddingGroupList){
	        for(Map<String, String> biddingGroup : biddingGroupList){
	        	int changeType = Integer.parseInt(biddingGroup.get("changeType"));
	        	String content = biddingGroup.get("content");
	        	String relationId = biddingGroup.get("relationId");
                String isleader = biddingGroup.get("isleader");
	        	//新增
	        	if(changeType == 0){
	        	    if("1".equals(isleader)){
                        newAdditionalLeader(relationId,content);
                    }else {
                        newAdditional(relationId,content);
                    }
	        	}else if(changeType == 1){
	        		//修改
	        		String contents = content.substring(0,5);
	        		if(contents.equals(ResManager.loadKDString("招标联系人","BidprojectadjustEdit_35","scm-bid-formplugin", new Object[0]))){
	        			//修改招标联系人
	        			String message = (String)customParams.get(ResManager.loadKDString("联系人信息","BidprojectadjustEdit_36","scm-bid-formplugin", new Object[0]));
	        			String[] messagecoll = message.split(",");
	        			// The contact is set only when the id still resolves to a row in bos_user.
	        			// The phone and other fields below are applied whether or not a contact id
	        			// was given.
	        			Object contactpersonId = formShowParameter.getCustomParam("contactpersonId");
	        			if(null != contactpersonId){
		        			DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("id", "=", Long.valueOf(contactpersonId.toString()))});
		        			if(user != null){
		        				getModel().setValue("contact", Long.valueOf(user.getLong("id")));
		        			}
	        			}
		        			if(messagecoll[1].length() == 1){
		        				getModel().setValue("contacttel", "");
		        			}else{
		        				getModel().setValue("contacttel", messagecoll[1].substring(1));
		        			}
		        			if(messagecoll[2].length() == 1){
		        				getModel().setValue("profax", "");
		        			}else{
		        				getModel().setValue("profax", messagecoll[2].substring(1));
		        			}
		        			if(messagecoll[3].length() == 1){
		        				getModel().setValue("proaddress", "");
		        			}else{
		        				getModel().setValue("proaddress", messagecoll[3].substring(1));
		        			}
		        			if(messagecoll[4].length() == 1){
		        				getModel().setValue("proemail", "");
		        			}else{
		        				getModel().setValue("proemail", messagecoll[4].substring(1));
		        			}
	        		}else{
                        // Any other modification is treated as a team change, routed by the leader
                        // flag.
                        if("1".equals(isleader)){
                            updateBidProjectLeader(memberleaderentity,relationId,content);
                        }else {
                            updateBidProjectMember(memberentitycoll,relationId,content);
                        }
	        		}
	        	}else if(changeType == 2){
	        		//删除
                    if("1".equals(isleader)){
                        deleteBidProject(memberleaderentity,relationId,"memberleaderentity","userleader");

                    }else {
                        deleteBidProject(memberentitycoll,relationId,"memberentity","user");

                    }

        		}
	        }
        }

        /**
         * 从招标项目调整列表进入时，带入供应商分类
         */
        String fromTo = (String) formShowParameter.getCustomParam("fromTo");
        if(StringUtils.isNotBlank(fromTo) && "projectAdjustList".equals(fromTo)){
            String appId = (String) formShowParameter.getCustomParam("appId");
            if ("rebm".equals(appId)) {
                List<Object> basicSupplierGroupList = (List<Object>) formShowParameter.getCustomParam("basicSupplierGroupList");
                //判断是否有供应商分类申请
                if (!CollectionUtils.isEmpty(basicSupplierGroupList)) {
                    DynamicObjectCollection supplierGroupCol = getModel().getEntryEntity("suppliergroup");
                    supplierGroupCol.clear();
                    // Loads the supplier-group base data for the given ids and adds one entry per
                    // loaded row. Ids that do not load produce no entry.
                    DynamicObject[] bdSupplierGroupCol = BusinessDataServiceHelper.load("bd_suppliergroup", "id,name,number", new QFilter[]{new QFilter("id", "in", basicSupplierGroupList)});
                    for (DynamicObject basicSupplierGroup : bdSupplierGroupCol) {
                        DynamicObject supplierGroup = supplierGroupCol.addNew();
                        supplierGroup.set("fbasedataid", basicSupplierGroup);
                    }
                } else {
                    DynamicObjectCollection supplierGroupCol = getModel().getEntryEntity("suppliergroup");
                    supplierGroupCol.clear();
                }
                this.getView().updateView("suppliergroup");
            }
        }

        // Copies every remaining custom parameter into the model as a field value. The listed keys
        // are control parameters and are skipped. Because this runs after the replay, a parameter
        // that names a field replaced by the replay wins.
        for(Map.Entry<String,Object> customParam : customParams.entrySet()){
        	String key = customParam.getKey();
        	if(!key.equals(ResManager.loadKDString("联系人信息","BidprojectadjustEdit_36","scm-bid-formplugin", new Object[0])) && !key.equals("mainPageId") && !key.equals("id") && !key.equals("contactpersonId") && !key.equals("biddingGroupList") && !key.equals("skipCheckFieldRule") && !key.equals("basicSupplierGroupList") && !key.equals("fromTo") && !key.equals("appId")){
        		getModel().setValue(key,customParams.get(key));
        	}
        }
        // The audit bar is hidden, and unsubmit and submit-and-audit start disabled.
        // Submit-and-audit is re-enabled below only for a draft record.
        this.getView().setVisible(Boolean.FALSE,new String[]{"bar_audit"});
        this.getView().setEnable(Boolean.FALSE,new String[]{"unsubmit","submitAudit"});

        // The "id" parameter must be a Long or absent; zero is treated like absent.
        Long adjustmentRecordId = (Long) formShowParameter.getCustomParam("id");
        if(adjustmentRecordId != null && adjustmentRecordId !=0) {

            // Billstatus "A" is the draft status used throughout this class for adjustment
            // records, and only a draft allows submit-and-audit here.
            DynamicObject adjustmentRecord = BusinessDataServiceHelper.loadSingle(adjustmentRecordId,"bid_adjustmentrecord");
            String billStatus = adjustmentRecord.getString("billstatus");
            if ("A".equals(billStatus)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"submitAudit"});
            }
        }

        // A new or unsaved entity has pk 0 or null, so the pk is taken from the bill show
        // parameter instead. This assumes the form was opened with a BillShowParameter.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object projectPk = dataEntity .getPkValue();
        if(dataEntity.getPkValue()==null || dataEntity.getPkValue().toString().equals("0")){
            projectPk = ((BillShowParameter) formShowParameter).getPkId();
        }
        if (projectPk==null || projectPk.toString().equals("0")) {
            return;
        }

        // Loads the saved project and records its member user ids as strings in the page cache.
        // Later checks compare getPkValue().toString() against this set, so only members already
        // saved are protected by the bid-opening guard.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectPk.toString()), getAppId()+"_project");
        if (project!=null) {
            Set<String> memberIds = new HashSet();
            DynamicObjectCollection mebers = project.getDynamicObjectCollection("memberentity");
            Iterator<DynamicObject> iterator = mebers.iterator();
            while (iterator.hasNext()) {
                String userPk = iterator.next().getDynamicObject("user").getPkValue().toString();
                memberIds.add(userPk);
            }
            String toJSONString = SerializationUtils.toJsonString(memberIds);
            this.getView().getPageCache().put(MEMBERS_JSON,toJSONString);
        }
    }

    /**
     * 删除招标团队
     * @param memberentitycoll
     * @param relationId
     * @param memberentity
     */
    public void deleteBidProject(DynamicObjectCollection memberentitycoll,String relationId,String memberentity,String userLogo){
        // Walks the live entry collection and deletes each saved row (pk not 0) whose user id
        // equals relationId. After deleting row i the index is stepped back, so the row that
        // shifts into slot i is checked next. Unsaved rows are left alone.
        for(int i= 0;i<memberentitycoll.size();i++) {
            DynamicObject memberentitys = memberentitycoll.get(i);
            // The pk is cast to Long, so entry primary keys must be long values.
            Long pkValue = (Long)memberentitys.getPkValue();
            if(pkValue != 0) {
                DynamicObject user = memberentitys.getDynamicObject(userLogo);
                if(null != relationId && null != user && relationId.equals(user.getPkValue().toString())) {
                    //修改记录
                    this.getModel().deleteEntryRow(memberentity, i);
                    i--;

                }
            }
        }
    }

    /**
     * 修改招标领导团队
     * @param leaderentitycoll
     * @param relationId
     * @param content
     */
    public void updateBidProjectLeader(DynamicObjectCollection leaderentitycoll,String relationId,String content){

        // Applies one modification text to the leader entry. Text containing the
        // responsible-business label changes business and, via a second comma part, the iswrite
        // flag. Text with "改为" and "由非" sets iswrite true, and text with "不再" sets it false. The
        // user is matched by substring containment of the user id in relationId.
        int row = 0;
        for (DynamicObject memberentitys : leaderentitycoll) {
            Long pkValue = (Long) memberentitys.getPkValue();
            if (pkValue == 0) {
                continue;
            }

            DynamicObject user = memberentitys.getDynamicObject("userleader");
            if (null != relationId && null != user) {
                if (content.indexOf(ResManager.loadKDString("经办业务","BidprojectadjustEdit_37","scm-bid-formplugin", new Object[0])) >= 0 && relationId.contains(user.getPkValue().toString())) {

                    //修改经办业务
                    String[] split = content.split(",");
                    // Texts from setBiddingLeaderGroup look like "<user>调整经办业务[A]变更为[B],且为负责人".
                    // split[0] holds the business part, and split[1] decides iswrite by whether it
                    // contains "且为". Without a comma, only the business is updated and iswrite is
                    // left unchanged.
                    if (split.length > 1) {
                        setBusinessLeader(split[0], memberentitys, row);
                        if (split[1].indexOf(ResManager.loadKDString("且为","BidprojectadjustEdit_38","scm-bid-formplugin", new Object[0])) >= 0) {
                            //负责人是
                            this.getModel().setValue("iswrite", "true", row);
                        } else {
                            this.getModel().setValue("iswrite", "false", row);
                        }
                    } else {
                        setBusinessLeader(content, memberentitys, row);
                    }
                } else if (content.indexOf(ResManager.loadKDString("改为","BidprojectadjustEdit_39","scm-bid-formplugin", new Object[0])) >= 0 && content.indexOf(ResManager.loadKDString("由非","BidprojectadjustEdit_40","scm-bid-formplugin", new Object[0])) >= 0 && relationId.contains(user.getPkValue().toString())) {
                    //修改负责人为true
                    this.getModel().setValue("iswrite", "true", row);

                } else if (content.indexOf(ResManager.loadKDString("不再","BidprojectadjustEdit_41","scm-bid-formplugin", new Object[0])) >= 0 && relationId.contains(user.getPkValue().toString())) {
                    //修改负责人为false
                    this.getModel().setValue("iswrite", "false", row);
                }

            }
            // The row counter advances only for saved rows, because the continue above skips it
            // for rows with pk 0.
            row++;
        }

    }





    /**
     * 修改招标团队
     *
     * @param memberentitycoll
     * @param relationId
     * @param content
     */
    public void updateBidProjectMember(DynamicObjectCollection memberentitycoll, String relationId, String content) {
        // Same parsing as updateBidProjectLeader, applied to the member entry and its isdirector
        // flag.
        int row = 0;
        for (DynamicObject memberentitys : memberentitycoll) {
            Long pkValue = (Long) memberentitys.getPkValue();
            if (pkValue == 0) {
                continue;
            }
            DynamicObject user = memberentitys.getDynamicObject("user");
            if (null != relationId && null != user) {
                if (content.indexOf(ResManager.loadKDString("经办业务","BidprojectadjustEdit_37","scm-bid-formplugin", new Object[0])) >= 0 && relationId.contains(user.getPkValue().toString())) {
                    //修改经办业务
                    String[] split = content.split(",");
                    if (split.length > 1) {
                        setBusiness(split[0], memberentitys, row);
                        if (split[1].indexOf(ResManager.loadKDString("且为","BidprojectadjustEdit_38","scm-bid-formplugin", new Object[0])) >= 0) {
                            //负责人是
                            this.getModel().setValue("isdirector", "true", row);
                        } else {
                            this.getModel().setValue("isdirector", "false", row);
                        }
                    } else {
                        setBusiness(content, memberentitys, row);
                    }
                } else if (content.indexOf(ResManager.loadKDString("改为","BidprojectadjustEdit_39","scm-bid-formplugin", new Object[0])) >= 0 && content.indexOf(ResManager.loadKDString("由非","BidprojectadjustEdit_40","scm-bid-formplugin", new Object[0])) >= 0 && relationId.contains(user.getPkValue().toString())) {
                    //修改负责人为true
                    this.getModel().setValue("isdirector", "true", row);

                } else if (content.indexOf(ResManager.loadKDString("不再","BidprojectadjustEdit_41","scm-bid-formplugin", new Object[0])) >= 0 && relationId.contains(user.getPkValue().toString())) {
                    //修改负责人为false
                    this.getModel().setValue("isdirector", "false", row);

                }
            }
            row++;
        }
    }

    /**
     * 设置招标领导成员经办业务
     * @param content
     * @param memberentitys
     * @param row
     */
    public void setBusinessLeader(String content,DynamicObject memberentitys,int row){

        // Takes the text after "变更为" and turns names back into codes. "[发标][开标]" splits on "]["
        // into "[发标" and "开标]"; the first loses its leading '[' and the last its trailing ']',
        // giving "05,06". A single bare name such as "发标" maps straight to "05". If nothing
        // follows "变更为", split drops the empty tail, so length is one and the field is cleared.
        String[] split1 = content.split(ResManager.loadKDString("变更为","BidprojectadjustEdit_42","scm-bid-formplugin", new Object[0]));
        if(split1.length > 1){
            String[] respbusin = split1[1].split("\\]\\[");
            StringBuilder respbusingnewSb = new StringBuilder();
            if(respbusin.length > 1){
                for (int i = 0 ; i<respbusin.length;i++){
                    if(i == 0){
                        String value = maps.get(respbusin[0].substring(1, respbusin[0].length()))+",";
                        respbusingnewSb.append(value);
                    }else if(i == (respbusin.length-1)){
                        respbusingnewSb.append(maps.get(respbusin[i].substring(0,respbusin[i].length()-1)));
                    }else{
                        String value = maps.get(respbusin[i]) + ",";
                        respbusingnewSb.append(value);
                    }
                }
                // The codes are written to the leader row at the index the caller counted.
                this.getModel().setValue("respbusinessleader",respbusingnewSb.toString(),row);
            }else{
                this.getModel().setValue("respbusinessleader",maps.get(split1[1]),row);
            }

        }else{
            //清空经办业务
            this.getModel().setValue("respbusinessleader","",row);
        }
    }

    /**
     * 设置招标成员经办业务
     * @param content
     * @param memberentitys
     * @param row
     */
    public void setBusiness(String content,DynamicObject memberentitys,int row){

        // Same conversion as setBusinessLeader, writing the member's respbusiness field instead of
        // the leader field.
        String[] split1 = content.split(ResManager.loadKDString("变更为","BidprojectadjustEdit_42","scm-bid-formplugin", new Object[0]));
        if(split1.length > 1){
            String[] respbusin = split1[1].split("\\]\\[");
            StringBuilder respbusingnewSb = new StringBuilder();
            if(respbusin.length > 1){
                for (int i = 0 ; i<respbusin.length;i++){
                    if(i == 0){
                        String value = maps.get(respbusin[0].substring(1, respbusin[0].length()))+",";
                        respbusingnewSb.append(value);
                    }else if(i == (respbusin.length-1)){
                        respbusingnewSb.append(maps.get(respbusin[i].substring(0,respbusin[i].length()-1)));
                    }else{
                        String value = maps.get(respbusin[i]) + ",";
                        respbusingnewSb.append(value);
                    }
                }
                this.getModel().setValue("respbusiness",respbusingnewSb.toString(),row);
            }else{
                this.getModel().setValue("respbusiness",maps.get(split1[1]),row);
            }

        }else{
            //清空经办业务
            this.getModel().setValue("respbusiness","",row);
        }
    }

    /**
     * 新增招标领导团队
     * @param relationId
     * @param content
     */
    public void newAdditionalLeader(String relationId,String content){
        // Adds a leader row from addition text such as "新增经办人X,经办业务为[A][B],且为负责人". One comma part
        // only sets the user. Two parts means either the director marker or the business list.
        // Three or more parts means a business list with the director marker, so iswrite becomes
        // true.
        int entryRow = this.getModel().createNewEntryRow("memberleaderentity");
        String[] contents = content.split(",");
        int length = contents.length;

        if(null != relationId){
            // The user is written only if relationId resolves to a bos_user row. A non-numeric
            // relationId makes Long.valueOf throw.
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("id", "=", Long.valueOf(relationId))});
            if(user != null){
                this.getModel().setValue("userleader", Long.valueOf(user.getLong("id")),entryRow);
            }
        }
        if(length > 1){
            BizLog.log("length > 1");
            if(length == 2){
                // With two parts, a second part containing "负责人" means no business was listed,
                // only the director marker.
                if(contents[1].indexOf(ResManager.loadKDString("负责人","BidprojectadjustEdit_43","scm-bid-formplugin", new Object[0])) >=0){
                    //是否是负责人
                    this.getModel().setValue("iswrite", "true",entryRow);
                }else{
                    // Chinese text drops the five-character "经办业务为" prefix. Other languages drop a
                    // fixed 16-character prefix instead. The remainder is the bracketed list
                    // parsed the same way as in setBusinessLeader.
                    String respbusiness = contents[1].substring(5);
                    final Lang lang = RequestContext.get().getLang();
                    if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
                        respbusiness = contents[1].substring(16);
                    }
                    String[] respbusin = respbusiness.split("\\]\\[");
                    StringBuilder respbusingnewSb = new StringBuilder();
                    if(respbusin.length > 1){
                        for (int i = 0 ; i<respbusin.length;i++){
                            if(i == 0){
                                String value = maps.get(respbusin[0].substring(1, respbusin[0].length()))+",";
                                respbusingnewSb.append(value);
                            }else if(i == (respbusin.length-1)){
                                respbusingnewSb.append(maps.get(respbusin[i].substring(0,respbusin[i].length()-1)));
                            }else{
                                String value = maps.get(respbusin[i]) + ",";
                                respbusingnewSb.append(value);
                            }
                        }
                        this.getModel().setValue("respbusinessleader",respbusingnewSb.toString(),entryRow);
                    }else{
                        this.getModel().setValue("respbusinessleader",maps.get(respbusiness),entryRow);
                    }
                }
            }else{
                // Three or more parts: the business list is always in part 1, and the final marker
                // sets iswrite to true without being inspected.
                String respbusiness = contents[1].substring(5);
                final Lang lang = RequestContext.get().getLang();
                if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
                    respbusiness = contents[1].substring(16);
                    BizLog.log("contents[1].substring(16):"+respbusiness);
                }
                String[] respbusin = respbusiness.split("\\]\\[");
                StringBuilder respbusingnewSb = new StringBuilder();
                if(respbusin.length > 1){
                    for (int i = 0 ; i<respbusin.length;i++){
                        if(i == 0){
                            String respbusing = maps.get(respbusin[0].substring(1, respbusin[0].length()))+",";
                            respbusingnewSb.append(respbusing);
                        }else if(i == (respbusin.length-1)){
                            String respbusing = maps.get(respbusin[i].substring(0,respbusin[i].length()-1));
                            respbusingnewSb.append(respbusing);
                        }else{
                            String respbusing = maps.get(respbusin[i]) + ",";
                            respbusingnewSb.append(respbusing);
                        }
                    }
                    this.getModel().setValue("respbusinessleader",respbusingnewSb.toString(),entryRow);
                    //是否是负责人
                    this.getModel().setValue("iswrite", "true",entryRow);
                }else{
                    this.getModel().setValue("respbusinessleader",maps.get(respbusiness),entryRow);
                    //是否是负责人
                    this.getModel().setValue("iswrite", "true",entryRow);
                }
            }
        }
    }

    /**
     * 新增
     * @param relationId
     * @param content
     */
    public void newAdditional(String relationId,String content){
        // Member-entry twin of newAdditionalLeader, writing user, respbusiness and isdirector on
        // the new memberentity row.
        int entryRow = this.getModel().createNewEntryRow("memberentity");
        String[] contents = content.split(",");
        int length = contents.length;

        if(null != relationId){
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("id", "=", Long.valueOf(relationId))});
            if(user != null){
                this.getModel().setValue("user", Long.valueOf(user.getLong("id")),entryRow);
            }
        }
        if(length > 1){
        	BizLog.log("length > 1");
        	if(length == 2){
        		// A second part that mentions "负责人" marks the new member as director and sets no
        		// business.
        		if(contents[1].indexOf(ResManager.loadKDString("负责人","BidprojectadjustEdit_43","scm-bid-formplugin", new Object[0])) >=0){
        			//是否是负责人
        			this.getModel().setValue("isdirector", "true",entryRow);
        		}else{
        			String respbusiness = contents[1].substring(5);
        			final Lang lang = RequestContext.get().getLang();
        			if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
        				respbusiness = contents[1].substring(16);
        			}
        			String[] respbusin = respbusiness.split("\\]\\[");
        			StringBuilder respbusingnewSb = new StringBuilder();
        			if(respbusin.length > 1){
        				for (int i = 0 ; i<respbusin.length;i++){
        					if(i == 0){
        						String value = maps.get(respbusin[0].substring(1, respbusin[0].length()))+",";
        						respbusingnewSb.append(value);
        					}else if(i == (respbusin.length-1)){
        						respbusingnewSb.append(maps.get(respbusin[i].substring(0,respbusin[i].length()-1)));
        					}else{
        						String value = maps.get(respbusin[i]) + ",";
        						respbusingnewSb.append(value);
        					}
        				}
        				this.getModel().setValue("respbusiness",respbusingnewSb.toString(),entryRow);
        			}else{
        				this.getModel().setValue("respbusiness",maps.get(respbusiness),entryRow);
        			}
        		}
        	}else{
        		// As in the leader version, the prefix length depends on whether the request
        		// language is simplified or traditional Chinese.
        		String respbusiness = contents[1].substring(5);
        		final Lang lang = RequestContext.get().getLang();
        		if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
        			respbusiness = contents[1].substring(16);
        			BizLog.log("contents[1].substring(16):"+respbusiness);
        		}
        		String[] respbusin = respbusiness.split("\\]\\[");
        		StringBuilder respbusingnewSb = new StringBuilder();
        		if(respbusin.length > 1){
        			for (int i = 0 ; i<respbusin.length;i++){
        				if(i == 0){
        					String respbusing = maps.get(respbusin[0].substring(1, respbusin[0].length()))+",";
        					respbusingnewSb.append(respbusing);
        				}else if(i == (respbusin.length-1)){
        					String respbusing = maps.get(respbusin[i].substring(0,respbusin[i].length()-1));
        					respbusingnewSb.append(respbusing);
        				}else{
        					String respbusing = maps.get(respbusin[i]) + ",";
        					respbusingnewSb.append(respbusing);
        				}
        			}
        			this.getModel().setValue("respbusiness",respbusingnewSb.toString(),entryRow);
        			//是否是负责人
        			this.getModel().setValue("isdirector", "true",entryRow);
        		}else{
        			this.getModel().setValue("respbusiness",maps.get(respbusiness),entryRow);
        			//是否是负责人
        			this.getModel().setValue("isdirector", "true",entryRow);
        		}
        	}
        }
    }

    /**
     * 初始化经办业务卡片
     * @param isBidProject
     * @param isSupplierInvitation
     * @param isBidDocument
     * @param isBidPublish
     * @param isBidOpen
     * @param isBidEvaluation
     * @param isBidDecision
     * @param isBidAnswerQuestion
     * @param isBidBustalk
     */
    public void initRespBusiness(boolean isBidProject, boolean isSupplierInvitation, boolean isBidDocument, boolean isBidPublish, boolean isBidOpen, boolean isBidEvaluation, boolean isBidDecision, boolean isBidAnswerQuestion,boolean isBidBustalk){
        // Builds the enabled-stage map in a fixed order, so combo options appear in that order.
        // Clarification and bid-bottom flags are read from the model rather than passed in. Both
        // the member and leader combos get the same option list.
        boolean isClarification = (boolean)this.getModel().getValue("clarificaiton");
        boolean isBidBottomMake = (boolean)this.getModel().getValue("bidbottommake");
        Map<String, Boolean> mapping = new LinkedHashMap<>();
        mapping.put("BidProject", isBidProject);
        mapping.put("SupplierInvitation", isSupplierInvitation);
        mapping.put("BidDocument", isBidDocument);
        mapping.put("BidPublish", isBidPublish);
        mapping.put("BidAnswerQuestion", isBidAnswerQuestion);
        mapping.put("BidBottomMake", isBidBottomMake);
        mapping.put("Clarificaiton", isClarification);
        mapping.put("BidOpen", isBidOpen);
        mapping.put("BidEvaluation", isBidEvaluation);
        mapping.put("BidBustalk", isBidBustalk);
        mapping.put("BidDecision",isBidDecision);

        List<ComboItem> cis = setComboItem(mapping);
        MulComboEdit mce = this.getView().getControl("respbusiness");
        MulComboEdit mlr = this.getView().getControl("respbusinessleader");
        mce.setComboItems(cis);
        // 领导成员使用相同的经办业务选项
        mlr.setComboItems(cis);
    }

    /**
     * Turns each enabled stage into combo items. Document compilation expands by separate-document
     * mode and document type. Bid opening and evaluation expand by bid-open type: union or blank
     * gives one item, anything else gives technical and business items. Any other stage maps
     * through the RespBusiness constant of the same name. Pay and bid-clear items are appended
     * afterwards.
     */
    public List<ComboItem> setComboItem(Map<String,Boolean> mapping){
        //开标方式枚举
        String bidOpenType = (String) getModel().getValue("bidopentype");

        //默认全部选项
        List<ComboItem> cis = mapping.entrySet().stream()
                .filter(Map.Entry::getValue)
                .flatMap(entry->{
                    List<ComboItem> items = new ArrayList<>();
                    String key = entry.getKey();

                    // In separate-document mode, a document type that matches none of the three
                    // known values contributes no item for this stage.
                    if("BidDocument".equals(key)){
                        boolean isSeparateDoc = (boolean)this.getModel().getValue("isseparatedoc");
                        String docTypeStr = (String) getModel().getValue("doctype");

                        if(isSeparateDoc){
                            //独立编制
                            RespBusiness td = RespBusiness.TechnicalDoc;
                            RespBusiness cd = RespBusiness.CommercialDoc;
                            ComboItem item1 =  new ComboItem();
                            item1.setCaption(new LocaleString(td.getAlias()));
                            item1.setValue(td.getVal());
                            ComboItem item2 =  new ComboItem();
                            item2.setCaption(new LocaleString(cd.getAlias()));
                            item2.setValue(cd.getVal());

                            if(BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)){
                                //多标制
                                items.add(item1);
                                items.add(item2);
                            }else if(BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)){
                                //单技术标
                                items.add(item1);
                            }else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)){
                                //单商务标
                                items.add(item2);
                            }
                        }else{
                            // When documents are not compiled separately, one generic
                            // document-creation item stands in for the technical and commercial
                            // ones.
                            RespBusiness rcd = RespBusiness.RespCreateDoc;
                            ComboItem item1 =  new ComboItem();
                            item1.setCaption(new LocaleString(rcd.getAlias()));
                            item1.setValue(rcd.getVal());
                            items.add(item1);
                        }

                        return items.stream();
                    }

                    if("BidOpen".equals(key)){
                        if(BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType) || StringUtils.isBlank(bidOpenType)){
                            RespBusiness rcd = RespBusiness.BidOpen;
                            ComboItem item1 =  new ComboItem();
                            item1.setCaption(new LocaleString(rcd.getAlias()));
                            item1.setValue(rcd.getVal());
                            items.add(item1);
                        }else{
                            RespBusiness to = RespBusiness.TechnicalOpen;
                            RespBusiness bo = RespBusiness.BusinessOpen;
                            ComboItem item1 =  new ComboItem();
                            item1.setCaption(new LocaleString(to.getAlias()));
                            item1.setValue(to.getVal());
                            ComboItem item2 =  new ComboItem();
                            item2.setCaption(new LocaleString(bo.getAlias()));
                            item2.setValue(bo.getVal());
                            items.add(item1);
                            items.add(item2);
                        }

                        return items.stream();
                    }

                    if("BidEvaluation".equals(key)){
                        if(BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType) || StringUtils.isBlank(bidOpenType)){
                            RespBusiness rcd = RespBusiness.BidEvaluation;
                            ComboItem item1 =  new ComboItem();
                            item1.setCaption(new LocaleString(rcd.getAlias()));
                            item1.setValue(rcd.getVal());
                            items.add(item1);
                        }else{
                            RespBusiness te = RespBusiness.TechnicalEval;
                            RespBusiness be = RespBusiness.BusinessEval;
                            ComboItem item1 =  new ComboItem();
                            item1.setCaption(new LocaleString(te.getAlias()));
                            item1.setValue(te.getVal());
                            ComboItem item2 =  new ComboItem();
                            item2.setCaption(new LocaleString(be.getAlias()));
                            item2.setValue(be.getVal());
                            items.add(item1);
                            items.add(item2);
                        }

                        return items.stream();
                    }

                    // The map key must match a RespBusiness constant name exactly, or valueOf
                    // throws IllegalArgumentException.
                    RespBusiness rb1 = RespBusiness.valueOf(key);
                    ComboItem item1 =  new ComboItem();
                    item1.setCaption(new LocaleString(rb1.getAlias()));
                    item1.setValue(rb1.getVal());
                    items.add(item1);
                    return items.stream();
                }).collect(Collectors.toList());


        //缴费 单独处理
        DynamicObject project = this.getModel().getDataEntity(true);
        // A pay option is offered when the tender fee is above zero, or when the charging stage is
        // anything other than "notstage", including null. For example, fee 0 with stage "notstage"
        // gives no pay item, while fee 0 with no stage set gives one.
        BigDecimal tenderfee = project.getBigDecimal("tenderfee");
        String chargingstage = this.getView().getModel().getDataEntity(true).getString("chargingstage");
        boolean addBidPay = false;
        if(tenderfee.compareTo(BigDecimal.ZERO)>0){
            addBidPay = true;
        }else{
            if("notstage".equals(chargingstage)){
                addBidPay = false;
            }else{
                addBidPay = true;
            }
        }

        if(addBidPay){
            RespBusiness rb = RespBusiness.valueOf("BidPay");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(rb.getAlias()));
            item.setValue(rb.getVal());
            cis.add(item);
        }

        //智能清标 单独处理
        String appId = getAppId();
        // The bid-clear item depends on a per-project check by the helper, not on a stage switch.
        if(BidRebmClearUtils.hasBidClear(appId,this.getModel().getDataEntity().getPkValue())){
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(RespBusiness.BidClear.getAlias()));
            item.setValue(RespBusiness.BidClear.getVal());
            cis.add(item);
        }
        return cis;
    }




    /**
     * 根据招标方式启用提示的时间点。隐藏时间点，并清除值。
     * @param isSupplierInvitation
     * @param isBidDocument
     * @param isBidPublish
     * @param isBidOpen
     * @param isBidDecision
     * @param isBidEvaluation
     * @param isBidAnswerQuestion
     * @param isPublic
     */
    public void setDateVisible(boolean isSupplierInvitation, boolean isBidDocument, boolean isBidPublish, boolean isBidOpen, boolean isBidDecision, boolean isBidEvaluation, boolean isBidAnswerQuestion ,boolean isPublic, boolean isBidBustalk) {
        // Each stage switch either shows its date fields or hides them and sets them to null.
        // Clearing keeps a hidden date from appearing as a change in setBiddingplan. The
        // invitation deadline applies only to non-public bidding with supplier invitation, and the
        // enrolment deadline only to public bidding.
        if (!isPublic && isSupplierInvitation) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"invitationdeadline"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"invitationdeadline"});
            this.getModel().setValue("invitationdeadline", null);

        }
        if (isPublic ) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"enrolldeadline"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"enrolldeadline"});
            this.getModel().setValue("enrolldeadline", null);

        }
        if (isSupplierInvitation) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"supplierinvienddate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplierinvienddate"});
            this.getModel().setValue("supplierinvienddate", null);

        }
        // Multi-document projects show the bid-open type, separate-document switch and both
        // compilation dates. Any other type resets bid-open type to union open and
        // separate-document to false, then shows only the date matching the single type. doctype
        // must be non-null on that path because equals is called on it.
        if(isBidDocument){
            String docTypeStr = (String) getModel().getValue("doctype");

            if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bidopentype"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"isseparatedoc"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"technicaldocenddate"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"commercialdocenddate"});

            } else {
                // 重置开标方式为默认值
                this.getModel().setValue("bidopentype", BidOpenSelectTypeEnum.UNIONOPEN.getValue());
                this.getView().setVisible(Boolean.FALSE, new String[]{"bidopentype"});

                // 隐藏独立编制
                this.getModel().setValue("isseparatedoc",false);
                this.getView().setVisible(Boolean.FALSE, new String[]{"isseparatedoc"});

                if (docTypeStr.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"technicaldocenddate"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"commercialdocenddate"});
                }else if(docTypeStr.equals(BidOpenTypeEnum.BUSSINESS.getValue())){
                    this.getView().setVisible(Boolean.TRUE, new String[]{"commercialdocenddate"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"technicaldocenddate"});
                }
            }

        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"technicaldocenddate", "commercialdocenddate"});
            this.getModel().setValue("technicaldocenddate", null);
            this.getModel().setValue("commercialdocenddate",null);
        }


        // Publish, open, decision and evaluation dates each follow their own stage switch.
        if(isBidPublish){
            this.getView().setVisible(Boolean.TRUE, new String[]{"bidpublishdate"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"bidpublishdate"});
            this.getModel().setValue("bidpublishdate",null);
        }
        if(isBidOpen){
            this.getView().setVisible(Boolean.TRUE, new String[]{"bidopendeadline"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"bidopendeadline"});
            this.getModel().setValue("bidopendeadline",null);
        }
        if(isBidDecision){
            this.getView().setVisible(Boolean.TRUE, new String[]{"biddecisiondate"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"biddecisiondate"});
            this.getModel().setValue("biddecisiondate", null);
        }
        if(isBidEvaluation){
            this.getView().setVisible(Boolean.TRUE, new String[]{"bidevaluationdate"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"bidevaluationdate"});
            this.getModel().setValue("bidevaluationdate", null);
        }
        // Both question-answer fields are shown or hidden together, but only the answer-question
        // time is cleared when hidden.
        if(isBidAnswerQuestion){
            this.getView().setVisible(Boolean.TRUE, new String[]{"answerquestiontime"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"answercomplete"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"answerquestiontime"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"answercomplete"});
            this.getModel().setValue("answerquestiontime", null);
        }
        if(isBidBustalk){
            this.getView().setVisible(Boolean.TRUE, new String[]{"bidbustalkdate"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"bidbustalkdate"});
            this.getModel().setValue("bidbustalkdate", null);
        }
    }

    /**
     *
     * @param biddinggroup
     * @param colls
     * @param project
     * @param changeManage
     * @param changeManages
     */
    public void setContact(EntityType biddinggroup,DynamicObjectCollection colls,DynamicObject project,DynamicObject changeManage,DynamicObject changeManages){
        // Compares the contact person and contact details of the stored project with the model.
        // The combined "#name,#tel,#fax,#address,#email" message and the contact id are written to
        // the new record and, when given, the reopened one. afterBindData parses that message back
        // when the record is reopened.
        String nameold = project.getDynamicObject("contact") == null ? "" : project.getString("contact.name");
        DynamicObject namenews = (DynamicObject) this.getModel().getValue("contact");
        String namenew = "";
        if(namenews != null){
            namenew = namenews.getString("name");
        }
        String contacttelold = project.getString("contacttel");
        String contacttelnew = (String) this.getModel().getValue("contacttel");
        //传真
        String profaxold = project.getString("profax");
        String profaxnew = (String) this.getModel().getValue("profax");
        //地址
        String proaddressold = project.getString("proaddress");
        String proaddressnew = (String) this.getModel().getValue("proaddress");
        //邮箱
        String proemailold = project.getString("proemail");
        String proemailnew = (String) this.getModel().getValue("proemail");
        //设置变更的招标联系人id
        Object contactpersonId = null == namenews ? null : namenews.getPkValue();
        changeManage.set("contactpersonid", contactpersonId);
        // Values are joined with plain string concatenation, so a null field becomes the text
        // "null" after its '#'.
        changeManage.set("message","#"+namenew+",#"+contacttelnew+",#"+profaxnew+",#"+proaddressnew+",#"+proemailnew);
        if(changeManages != null){
            changeManages.set("message","#"+namenew+",#"+contacttelnew+",#"+profaxnew+",#"+proaddressnew+",#"+proemailnew);
            changeManages.set("contactpersonid", contactpersonId);
        }

        // A name change yields one modify row ("招标联系人由X改为Y"). Otherwise any change in address,
        // tel, fax or email yields one row saying the contact's details changed. Both texts start
        // with the contact-person label that afterBindData recognizes by its first five
        // characters.
        if(!nameold.equals(namenew)){
            DynamicObject biddinggroups = new DynamicObject(biddinggroup);
            biddinggroups.set("changetype", 1);

            String format = String.format(ResManager.loadKDString("招标联系人由%1$s改为%2$s", "", "scm-bid-formplugin", new Object[0]), new Object[]{nameold,namenew});
            biddinggroups.set("content", format);
            colls.add(biddinggroups);
        }else{
            if(!proaddressold.equals(proaddressnew) || !contacttelold.equals(contacttelnew) || !profaxold.equals(profaxnew) || !proemailold.equals(proemailnew)){
                DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                biddinggroups.set("changetype", 1);
                String format = String.format(ResManager.loadKDString("招标联系人%1$s联系信息已修改","BidprojectadjustEdit_77","scm-bid-formplugin", new Object[0]), new Object[]{namenew});
                biddinggroups.set("content", format);
                colls.add(biddinggroups);
            }
        }

    }
    /**
     *
     * @param biddinggroup
     * @param colls
     * @param projectcoll 数据库缓存的项目数据
     */
    public void setBiddingLeaderGroup(EntityType biddinggroup,DynamicObjectCollection colls, DynamicObjectCollection projectcoll){
        //当前卡片界面正在编辑的记录
        DynamicObjectCollection leaderentitycoll = getModel().getEntryEntity("memberleaderentity");
        // Diffs the leader entry against the stored leader rows. Rows with id 0 are new and
        // reported as additions, but only while signet is 0, that is during the first stored row's
        // pass, so each is reported once. With no stored rows, every row with id 0 is reported and
        // the method returns.
        int signet = 0;
        if (null == projectcoll || projectcoll.size() == 0) {
            //表示没有记录
            for (DynamicObject leaderentity : leaderentitycoll) {
                String usernew = leaderentity.getString("userleader.name");
                Long newUserId = leaderentity.getLong("userleader.id");
                Long id = leaderentity.getLong("id");
                if (id == 0 && signet == 0) {
                    DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                    //是否是领导小组
                    biddinggroups.set("isleader", "1");
                    biddinggroups.set("changetype", 0);
                    String respbusiness = leaderentity.getString("respbusinessleader");
                    StringBuilder respSb = new StringBuilder();
                    // Stored combo values carry leading and trailing commas: ",05,06," splits into
                    // "", "05", "06", so more than two parts are read from index 1 and give
                    // "[发标][开标]". ",05," splits into "", "05" and gives the bare name "发标".
                    if(respbusiness != null&&!respbusiness.equals("")){
                        String[] respbusines = respbusiness.split(",");
                        if(respbusines.length > 2){
                            for(int i = 1;i<respbusines.length;i++){
                                String value = "[" + map.get(respbusines[i]) + "]";
                                respSb.append(value);
                            }
                        }else{
                            respSb.append(map.get(respbusines[(respbusines.length-1)]));
                        }
                    }
                    String resp = respSb.toString();
                    String iswrite = leaderentity.getString("iswrite");
                    // iswrite is compared as the string "false", and any other value counts as
                    // director.
                    if(iswrite .equals("false")){
                        //判断是否为负责人
                        if(resp.equals("")){
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s", "BidprojectadjustEdit_78", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                        }else{
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s", "BidprojectadjustEdit_79", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                        }
                    }else{
                        if(resp.equals("")){
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,且为负责人", "BidprojectadjustEdit_81", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                        }else{
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s,且为负责人", "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                        }
                    }
                    // relationid stores the user id, which afterBindData later uses to find the
                    // row to update or delete.
                    biddinggroups.set("relationid", newUserId);
                    colls.add(biddinggroups);
                }
            }

            return;
        }

        //遍历数据库缓存的记录
        for(DynamicObject projects: projectcoll){
            // matched records whether this stored row still has an edited row with the same entry
            // id. If none does, it is reported as deleted after the inner loop.
            int matched = 0;
            Long leaderentityid = projects.getLong("id");
            String userold = projects.getString("userleader.name");
            Long userId = projects.getLong("userleader.id");
            //遍历当前卡片界面正在编辑的记录
            for (DynamicObject leaderentity : leaderentitycoll) {
                String usernew = leaderentity.getString("userleader.name");
                Long newUserId = leaderentity.getLong("userleader.id");
                Long id = leaderentity.getLong("id");

                if (id == 0 && signet == 0) {
                    DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                    //是否是领导小组
                    biddinggroups.set("isleader", "1");
                    biddinggroups.set("changetype", 0);
                    String respbusiness = leaderentity.getString("respbusinessleader");
                    StringBuilder respSb = new StringBuilder();
                    if(respbusiness != null&&!respbusiness.equals("")){
                        String[] respbusines = respbusiness.split(",");
                        if(respbusines.length > 2){
                            for(int i = 1;i<respbusines.length;i++){
                                String value = "[" + map.get(respbusines[i]) + "]";
                                respSb.append(value);
                            }
                        }else{
                            respSb.append(map.get(respbusines[(respbusines.length-1)]));
                        }
                    }
                    String resp = respSb.toString();
                    String iswrite = leaderentity.getString("iswrite");
                    if(iswrite .equals("false") ){
                        //判断是否为负责人
                        if(resp.equals("")){
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s", "BidprojectadjustEdit_78", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                        }else{
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s", "BidprojectadjustEdit_79", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                        }
                    }else{
                        if(resp.equals("")){
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,且为负责人", "BidprojectadjustEdit_81", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                        }else{
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s,且为负责人", "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                        }
                    }
                    biddinggroups.set("relationid", newUserId);
                    colls.add(biddinggroups);
                }
                // Entry ids are boxed Longs, so equals compares values. A match means the row
                // survived the edit and is checked for changes.
                if (leaderentityid.equals(id)) {
                    // A different user on the same row is recorded as a deletion of the old user
                    // followed by an addition of the new one, each with its own relationid.
                    if(!userId.equals(newUserId)){
                        //员工发生改变：记录删除原员工、新增新员工
                        DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                        //是否是领导小组
                        biddinggroups.set("isleader", "1");
                        DynamicObject biddinggroupa = new DynamicObject(biddinggroup);
                        //是否是领导小组
                        biddinggroupa.set("isleader", "1");
                        biddinggroups.set("changetype", 2);
                        biddinggroups.set("content", String.format(ResManager.loadKDString("删除经办人%s", "BidprojectadjustEdit_49", "scm-bid-formplugin", new Object[0]), new Object[]{userold}));
                        biddinggroups.set("relationid", userId);
                        colls.add(biddinggroups);
                        biddinggroupa.set("changetype", 0);
                        String respbusiness = leaderentity.getString("respbusinessleader");
                        String resp = "";

                        StringBuilder respSb = new StringBuilder();
                        if(StringUtils.isNotEmpty(respbusiness)){
                            String[] respbusines = respbusiness.split(",");
                            // Here parts are read from index 0 and unmapped parts are skipped, so
                            // ",05," yields "[发标]" with brackets, unlike the addition branch
                            // above, which yields a bare name.
                            if(respbusines.length >= 2){
                                for(int i = 0;i<respbusines.length;i++){
                                    String respBusinessOne = map.get(respbusines[i]);
                                    if(null!=respBusinessOne){
                                        String value = "[" + respBusinessOne + "]";
                                        respSb.append(value);
                                    }
                                }
                            }else{
                                respSb.append(map.get(respbusines[respbusines.length-1]));
                            }
                        }
                        resp = respSb.toString();

                        String iswrite = leaderentity.getString("iswrite");
                        if(iswrite .equals("false") ){
                            //判断是否为负责人
                            if(resp.equals("")){
                                biddinggroupa.set("content", String.format(ResManager.loadKDString("新增经办人%1$s", "BidprojectadjustEdit_78", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                            }else{
                                biddinggroupa.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s", "BidprojectadjustEdit_79", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                            }
                        }else{
                            if(resp.equals("")){
                                biddinggroupa.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,且为负责人", "BidprojectadjustEdit_81", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                            }else{
                                biddinggroupa.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s,且为负责人", "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                            }
                        }
                        biddinggroupa.set("relationid", newUserId);
                        colls.add(biddinggroupa);
                    }else{
                        //员工未改变：可能是经办业务改变，或负责人状态改变
                        String respbusinessnew = leaderentity.getString("respbusinessleader");
                        String respbusinessold = projects.getString("respbusinessleader");
                        // Nulls become empty strings, so a field going from unset to empty does
                        // not count as a change.
                        if(respbusinessnew==null){
                            respbusinessnew="";
                        }
                        if(respbusinessold==null){
                            respbusinessold="";
                        }
                        if(!respbusinessnew.equals(respbusinessold)){
                            DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                            //是否是领导小组
                            biddinggroups.set("isleader", "1");
                            StringBuilder respNewSb = new StringBuilder();
                            StringBuilder respOldSb = new StringBuilder();
                            if(StringUtils.isNotEmpty(respbusinessold)){
                                //old
                                String[] respbusinesold = respbusinessold.split(",");
                                // Old values with two or more parts drop unmapped entries, while
                                // new values use the from-index-1 rule. The resulting text
                                // "<user>调整经办业务[old]变更为[new]" is what updateBidProjectLeader and
                                // setBusinessLeader parse.
                                if(respbusinesold.length >= 2){
                                    for(int i = 0;i<respbusinesold.length;i++){
                                        if(null==map.get(respbusinesold[i])){
                                            continue;
                                        }
                                        String respOld = "[" +map.get(respbusinesold[i]) + "]";
                                        respOldSb.append(respOld);
                                    }
                                }else{
                                    String respOld = map.get(respbusinesold[(respbusinesold.length-1)]);
                                    respOldSb.append(respOld);
                                }
                            }
                            //new
                            if(StringUtils.isNotEmpty(respbusinessnew)){
                                String[] respbusinesnew = respbusinessnew.split(",");
                                if(respbusinesnew.length > 2){
                                    for(int i = 1;i<respbusinesnew.length;i++){
                                        String respNew = "[" + map.get(respbusinesnew[i])+ "]";
                                        respNewSb.append(respNew);
                                    }
                                }else{
                                    String respNew = map.get(respbusinesnew[(respbusinesnew.length-1)]);
                                    respNewSb.append(respNew);
                                }
                            }
                            biddinggroups.set("changetype", 1);
                            String iswriteornew = leaderentity.getString("iswrite");
                            String iswriteorold = projects.getString("iswrite");
                            // When the director flag also changed, a suffix records whether the
                            // user became or stopped being director. The replay logic looks for
                            // "且为" in that suffix.
                            if(!iswriteornew.equals(iswriteorold)){
                                if(iswriteornew.equals("true")){
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(usernew);
                                    sb.append(ResManager.loadKDString("调整","BidprojectadjustEdit_74","scm-bid-formplugin", new Object[0]));
                                    sb.append(ResManager.loadKDString("经办业务","BidprojectadjustEdit_50","scm-bid-formplugin", new Object[0]));
                                    sb.append(respOldSb);
                                    sb.append(ResManager.loadKDString("变更为","BidprojectadjustEdit_42","scm-bid-formplugin", new Object[0]));
                                    sb.append(respNewSb);
                                    sb.append(ResManager.loadKDString(",且为负责人","BidprojectadjustEdit_51","scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", sb.toString());
                                }else{
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(usernew);
                                    sb.append(ResManager.loadKDString("调整","BidprojectadjustEdit_74","scm-bid-formplugin", new Object[0]));
                                    sb.append(ResManager.loadKDString("经办业务","BidprojectadjustEdit_50","scm-bid-formplugin", new Object[0]));
                                    sb.append(respOldSb);
                                    sb.append(ResManager.loadKDString("变更为","BidprojectadjustEdit_42","scm-bid-formplugin", new Object[0]));
                                    sb.append(respNewSb);
                                    sb.append(ResManager.loadKDString(",且不再承担负责人","BidprojectadjustEdit_52","scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", sb.toString());
                                }
                            }else{
                                StringBuilder sb = new StringBuilder();
                                sb.append(usernew);
                                sb.append(ResManager.loadKDString("调整","BidprojectadjustEdit_74","scm-bid-formplugin", new Object[0]));
                                sb.append(ResManager.loadKDString("经办业务","BidprojectadjustEdit_50","scm-bid-formplugin", new Object[0]));
                                sb.append(respOldSb);
                                sb.append(ResManager.loadKDString("变更为","BidprojectadjustEdit_42","scm-bid-formplugin", new Object[0]));
                                sb.append(respNewSb);
                                biddinggroups.set("content", sb.toString());
                            }
                            biddinggroups.set("relationid", newUserId);
                            colls.add(biddinggroups);
                        }else{
                            // With business unchanged, only a director-flag change is recorded, as
                            // "由非负责人改为负责人" or "不再承担负责人", which updateBidProjectLeader matches by
                            // "改为"/"由非" and "不再".
                            String iswriteornew = leaderentity.getString("iswrite");
                            String iswriteorold = projects.getString("iswrite");
                            if(!iswriteornew.equals(iswriteorold)){
                                DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                                //是否是领导小组
                                biddinggroups.set("isleader", "1");
                                biddinggroups.set("changetype", 1);
                                StringBuilder builder = new StringBuilder();
                                builder.append(usernew);
                                if(iswriteornew.equals("true")){
                                    builder.append(ResManager.loadKDString("由非负责人改为负责人","BidprojectadjustEdit_53","scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", builder.toString());
                                }else{
                                    builder.append(ResManager.loadKDString("不再承担负责人","BidprojectadjustEdit_54","scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", builder.toString());
                                }
                                biddinggroups.set("relationid", newUserId);
                                colls.add(biddinggroups);
                            }
                        }
                    }
                    matched = 1;
                }

            }
            // Set after the first stored row so that new rows are not reported again on later
            // passes.
            signet = 1;
            if(matched == 0){
                DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                //是否是领导小组
                biddinggroups.set("isleader", "1");
                biddinggroups.set("changetype", 2);
                biddinggroups.set("content", String.format(ResManager.loadKDString("删除经办人%1$s", "BidprojectadjustEdit_83", "scm-bid-formplugin", new Object[0]), new Object[]{userold}));
                biddinggroups.set("relationid", userId);
                colls.add(biddinggroups);
            }
        }

    }


    /**
     *
     * @param biddinggroup
     * @param colls
     * @param projectcoll 数据库缓存的项目数据
     */
    public void setBiddinggroup(EntityType biddinggroup,DynamicObjectCollection colls,DynamicObjectCollection projectcoll){
        //当前卡片界面正在编辑的记录
        DynamicObjectCollection memberentitycoll = getModel().getEntryEntity("memberentity");
        // Member-entry twin of setBiddingLeaderGroup, using user, respbusiness and isdirector and
        // writing no leader flag. There is no separate branch for an empty stored list: with no
        // stored rows the outer loop never runs and nothing is added.
        int signet = 0;

        //遍历数据库缓存的记录
        for(DynamicObject projects: projectcoll){
            int matched = 0;
            Long memberentityid = projects.getLong("id");
            String userold = projects.getString("user.name");
            Long userId = projects.getLong("user.id");
            //遍历当前卡片界面正在编辑的记录
            for (DynamicObject memberentity : memberentitycoll) {
                String usernew = memberentity.getString("user.name");
                Long newUserId = memberentity.getLong("user.id");
                Long id = memberentity.getLong("id");

                // Rows with id 0 are reported as additions during the first stored row's pass
                // only.
                if (id == 0 && signet == 0) {
                    DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                    biddinggroups.set("changetype", 0);
                    String respbusiness = memberentity.getString("respbusiness");
                    StringBuilder respSb = new StringBuilder();
                    if(respbusiness != null&&!respbusiness.equals("")){
                        String[] respbusines = respbusiness.split(",");
                        if(respbusines.length > 2){
                            for(int i = 1;i<respbusines.length;i++){
                                String value = "[" + map.get(respbusines[i]) + "]";
                                respSb.append(value);
                            }
                        }else{
                            respSb.append(map.get(respbusines[(respbusines.length-1)]));
                        }
                    }
                    String resp = respSb.toString();
                    String isdirector = memberentity.getString("isdirector");
                    if(isdirector .equals("false")){
                        //判断是否为负责人
                        if(resp.equals("")){
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s", "BidprojectadjustEdit_78", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                        }else{
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s", "BidprojectadjustEdit_79", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                        }
                    }else{
                        if(resp.equals("")){
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,且为负责人", "BidprojectadjustEdit_81", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                        }else{
                            biddinggroups.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s,且为负责人", "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                        }
                    }
                    biddinggroups.set("relationid", newUserId);
                    colls.add(biddinggroups);
                }
                // When user, business and director flag all match, the row produces no change
                // entry but still counts as matched.
                if (memberentityid.equals(id)) {
                    if(!userId.equals(newUserId)){
                        //员工发生改变：记录删除原员工、新增新员工
                        DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                        DynamicObject biddinggroupa = new DynamicObject(biddinggroup);
                        biddinggroups.set("changetype", 2);
                        biddinggroups.set("content", String.format(ResManager.loadKDString("删除经办人%s", "BidprojectadjustEdit_49", "scm-bid-formplugin", new Object[0]), new Object[]{userold}));
                        biddinggroups.set("relationid", userId);
                        colls.add(biddinggroups);
                        biddinggroupa.set("changetype", 0);
                        String respbusiness = memberentity.getString("respbusiness");
                        String resp = "";

                        StringBuilder respSb = new StringBuilder();
                        if(StringUtils.isNotEmpty(respbusiness)){
                            String[] respbusines = respbusiness.split(",");
                            if(respbusines.length >= 2){
                                for(int i = 0;i<respbusines.length;i++){
                                    String respBusinessOne = map.get(respbusines[i]);
                                    if(null!=respBusinessOne){
                                        String value = "[" + respBusinessOne + "]";
                                        respSb.append(value);
                                    }
                                }
                            }else{
                                respSb.append(map.get(respbusines[respbusines.length-1]));
                            }
                        }
                        resp = respSb.toString();

                        String isdirector = memberentity.getString("isdirector");
                        if(isdirector .equals("false")){
                            //判断是否为负责人
                            if(resp.equals("")){
                                biddinggroupa.set("content", String.format(ResManager.loadKDString("新增经办人%1$s", "BidprojectadjustEdit_78", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                            }else{
                                biddinggroupa.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s", "BidprojectadjustEdit_79", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                            }
                        }else{
                            if(resp.equals("")){
                                biddinggroupa.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,且为负责人", "BidprojectadjustEdit_81", "scm-bid-formplugin", new Object[0]), new Object[]{usernew}));
                            }else{
                                biddinggroupa.set("content", String.format(ResManager.loadKDString("新增经办人%1$s,经办业务为%2$s,且为负责人", "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]), new Object[]{usernew,resp}));
                            }
                        }
                        biddinggroupa.set("relationid", newUserId);
                        colls.add(biddinggroupa);
                    }else{
                        //员工未改变：可能是经办业务改变，或负责人状态改变
                        String respbusinessnew = memberentity.getString("respbusiness");
                        String respbusinessold = projects.getString("respbusiness");
                        if(respbusinessnew==null){
                            respbusinessnew="";
                        }
                        if(respbusinessold==null){
                            respbusinessold="";
                        }
                        if(!respbusinessnew.equals(respbusinessold)){
                            DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                            StringBuilder respNewSb = new StringBuilder();
                            StringBuilder respOldSb = new StringBuilder();
                            if(StringUtils.isNotEmpty(respbusinessold)){
                                //old
                                String[] respbusinesold = respbusinessold.split(",");
                                if(respbusinesold.length >= 2){
                                    for(int i = 0;i<respbusinesold.length;i++){
                                        if(null==map.get(respbusinesold[i])){
                                            continue;
                                        }
                                        String respOld = "[" +map.get(respbusinesold[i]) + "]";
                                        respOldSb.append(respOld);
                                    }
                                }else{
                                    String respOld = map.get(respbusinesold[(respbusinesold.length-1)]);
                                    respOldSb.append(respOld);
                                }
                            }
                            //new
                            if(StringUtils.isNotEmpty(respbusinessnew)){
                                String[] respbusinesnew = respbusinessnew.split(",");
                                if(respbusinesnew.length > 2){
                                    for(int i = 1;i<respbusinesnew.length;i++){
                                        String respNew = "[" + map.get(respbusinesnew[i])+ "]";
                                        respNewSb.append(respNew);
                                    }
                                }else{
                                    String respNew = map.get(respbusinesnew[(respbusinesnew.length-1)]);
                                    respNewSb.append(respNew);
                                }
                            }
                            biddinggroups.set("changetype", 1);
                            String isdirectornew = memberentity.getString("isdirector");
                            String isdirectorold = projects.getString("isdirector");
                            if(!isdirectornew.equals(isdirectorold)){
                                if(isdirectornew.equals("true")){
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(usernew);
                                    sb.append(ResManager.loadKDString("调整","BidprojectadjustEdit_74","scm-bid-formplugin", new Object[0]));
                                    sb.append(ResManager.loadKDString("经办业务","BidprojectadjustEdit_50","scm-bid-formplugin", new Object[0]));
                                    sb.append(respOldSb);
                                    sb.append(ResManager.loadKDString("变更为","BidprojectadjustEdit_42","scm-bid-formplugin", new Object[0]));
                                    sb.append(respNewSb);
                                    sb.append(ResManager.loadKDString(",且为负责人","BidprojectadjustEdit_51","scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", sb.toString());
                                }else{
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(usernew);
                                    sb.append(ResManager.loadKDString("调整","BidprojectadjustEdit_74","scm-bid-formplugin", new Object[0]));
                                    sb.append(ResManager.loadKDString("经办业务","BidprojectadjustEdit_50","scm-bid-formplugin", new Object[0]));
                                    sb.append(respOldSb);
                                    sb.append(ResManager.loadKDString("变更为","BidprojectadjustEdit_42","scm-bid-formplugin", new Object[0]));
                                    sb.append(respNewSb);
                                    sb.append(ResManager.loadKDString(",且不再承担负责人","BidprojectadjustEdit_52","scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", sb.toString());
                                }
                            }else{
                                StringBuilder sb = new StringBuilder();
                                sb.append(usernew);
                                sb.append(ResManager.loadKDString("调整","BidprojectadjustEdit_74","scm-bid-formplugin", new Object[0]));
                                sb.append(ResManager.loadKDString("经办业务","BidprojectadjustEdit_50","scm-bid-formplugin", new Object[0]));
                                sb.append(respOldSb);
                                sb.append(ResManager.loadKDString("变更为","BidprojectadjustEdit_42","scm-bid-formplugin", new Object[0]));
                                sb.append(respNewSb);
                                biddinggroups.set("content", sb.toString());
                            }
                            biddinggroups.set("relationid", newUserId);
                            colls.add(biddinggroups);
                        }else{
                            String isdirectornew = memberentity.getString("isdirector");
                            String isdirectorold = projects.getString("isdirector");
                            if(!isdirectornew.equals(isdirectorold)){
                                DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                                biddinggroups.set("changetype", 1);
                                StringBuilder builder = new StringBuilder();
                                builder.append(usernew);
                                if(isdirectornew.equals("true")){
                                    builder.append(ResManager.loadKDString("由非负责人改为负责人","BidprojectadjustEdit_53","scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", builder.toString());
                                }else{
                                    builder.append(ResManager.loadKDString("不再承担负责人","BidprojectadjustEdit_54","scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", builder.toString());
                                }
                                biddinggroups.set("relationid", newUserId);
                                colls.add(biddinggroups);
                            }
                        }
                    }
                    matched = 1;
                }

            }
            signet = 1;
            if(matched == 0){
                DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                biddinggroups.set("changetype", 2);
                biddinggroups.set("content", String.format(ResManager.loadKDString("删除经办人%1$s", "BidprojectadjustEdit_83", "scm-bid-formplugin", new Object[0]), new Object[]{userold}));
                biddinggroups.set("relationid", userId);
                colls.add(biddinggroups);
            }
        }

    }

    /**
     * 修改日期（调整）
     * @param biddingplan
     * @param coll
     * @param project
     * @param appId 应用标识
     */
    public void setBiddingplan(String appId,EntityType biddingplan,DynamicObjectCollection coll,DynamicObject project){
        //旧数据
        ArrayList<Date> olds = new ArrayList<>();
        //新数据
        ArrayList<Date> news = new ArrayList<>();
        //名称
        ArrayList<String> name = new ArrayList<>();
        // Collects old and new values for every plan date in label order, skipping the
        // design-drawing date outside the rebm app. Then one plan row is emitted per difference.
        // Deadline and opening-time labels are compared to the second, and all other dates to the
        // day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        for(Map.Entry<String,String> entry : date.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            // The three lists stay index-aligned because each kept entry adds to all three
            // together.
            if(StringUtils.equals(value,"designdrawingenddate") && !"rebm".equals(appId)){
                continue;
            }
            Date valeuOld = project.getDate(value);
            olds.add(valeuOld);
            Date newa = (Date) this.getModel().getValue(value);
            news.add(newa);
            name.add(key);
        }
        //两个数组比较
        for (int i = 0; i < olds.size(); i++) {
            int seq = 1;
            Date ols = olds.get(i);
            Date nws = news.get(i);
            //新数据不为空
            if(nws != null){
                //日期显示格式
                String newa = null;
                String dateold = null;
                // These nine labels are formatted with hours, minutes and seconds; every other
                // label uses year-month-day only.
                if(name.get(i).equals(ResManager.loadKDString("投标报名截止时间","BidprojectadjustEdit_19","scm-bid-formplugin", new Object[0])) ||
                        name.get(i).equals(ResManager.loadKDString("答疑截止时间","BidprojectadjustEdit_25","scm-bid-formplugin", new Object[0])) ||
                        name.get(i).equals(ResManager.loadKDString("回标截止时间","BidprojectadjustEdit_29","scm-bid-formplugin", new Object[0])) ||
                        name.get(i).equals(ResManager.loadKDString("邀请函确认截止时间","BidprojectadjustEdit_21","scm-bid-formplugin", new Object[0]))||
                        name.get(i).equals(ResManager.loadKDString("商务回标截止时间","BidprojectadjustEdit_77","scm-bid-formplugin", new Object[0]))||
                        name.get(i).equals(ResManager.loadKDString("技术回标截止时间","BidprojectadjustEdit_75","scm-bid-formplugin", new Object[0]))||
                        name.get(i).equals(ResManager.loadKDString("技术标开标时间","BidprojectadjustEdit_79","scm-bid-formplugin", new Object[0]))||
                        name.get(i).equals(ResManager.loadKDString("商务标开标时间","BidprojectadjustEdit_81","scm-bid-formplugin", new Object[0]))||
                        name.get(i).equals(ResManager.loadKDString("开标时间","BidprojectadjustEdit_87","scm-bid-formplugin", new Object[0]))){
                    //精确到时分秒
                    newa = sdf.format(nws);
                    // A date set for the first time gives a row with an empty before-time and no
                    // explanation.
                    if(ols == null){
                         DynamicObject biddingplans = new DynamicObject(biddingplan);
                         biddingplans.set("temporalarrangement", name.get(i));
                         biddingplans.set("beforetime", "");
                         biddingplans.set("seq", seq);
                         biddingplans.set("aftertime", newa);
                         biddingplans.set("explain", "");
                         seq++;
                         coll.add(biddingplans);
                         continue;
                    }
                    dateold = sdf.format(ols);
                }else{
                    //精确到天
                    newa = sd.format(nws);
                    if(ols == null){
                        DynamicObject biddingplans = new DynamicObject(biddingplan);
                        biddingplans.set("temporalarrangement", name.get(i));
                        biddingplans.set("beforetime", "");
                        biddingplans.set("seq", seq);
                        biddingplans.set("aftertime", newa);
                        biddingplans.set("explain", "");
                        seq++;
                        coll.add(biddingplans);
                        continue;
                    }
                    dateold = sd.format(ols);
                }
                // Comparing formatted strings ignores differences below the display precision. For
                // example, two times on the same day count as unchanged for a day-precision field.
                // A real change is marked "延后" when the new time is later and "提前" otherwise.
                if(!newa.equals(dateold)){
                    DynamicObject biddingplans = new DynamicObject(biddingplan);
                    biddingplans.set("temporalarrangement", name.get(i));
                    biddingplans.set("beforetime", dateold);
                    biddingplans.set("seq", seq);
                    biddingplans.set("aftertime", newa);
                    if(ols.getTime()<nws.getTime()){
                        biddingplans.set("explain",ResManager.loadKDString("延后","BidprojectadjustEdit_55","scm-bid-formplugin", new Object[0]));
                    }else{
                        biddingplans.set("explain",ResManager.loadKDString("提前","BidprojectadjustEdit_56","scm-bid-formplugin", new Object[0]));
                    }
                    seq++;
                    coll.add(biddingplans);
                }
            //新数据为空时
            }else{
                // A date that was cleared gives a row with the old value and an empty after-time.
                if(ols != null ){
                    String dateold = null;
                    if(name.get(i).equals(ResManager.loadKDString("投标报名截止时间","BidprojectadjustEdit_19","scm-bid-formplugin", new Object[0])) ||
                            name.get(i).equals(ResManager.loadKDString("答疑截止时间","BidprojectadjustEdit_25","scm-bid-formplugin", new Object[0])) ||
                            name.get(i).equals(ResManager.loadKDString("回标截止时间","BidprojectadjustEdit_29","scm-bid-formplugin", new Object[0])) ||
                            name.get(i).equals(ResManager.loadKDString("邀请函确认截止时间","BidprojectadjustEdit_21","scm-bid-formplugin", new Object[0])) ||
                            name.get(i).equals(ResManager.loadKDString("商务回标截止时间","BidprojectadjustEdit_77","scm-bid-formplugin", new Object[0]))||
                            name.get(i).equals(ResManager.loadKDString("技术回标截止时间","BidprojectadjustEdit_75","scm-bid-formplugin", new Object[0]))||
                            name.get(i).equals(ResManager.loadKDString("技术标开标时间","BidprojectadjustEdit_79","scm-bid-formplugin", new Object[0]))||
                            name.get(i).equals(ResManager.loadKDString("商务标开标时间","BidprojectadjustEdit_81","scm-bid-formplugin", new Object[0]))||
                            name.get(i).equals(ResManager.loadKDString("开标时间","BidprojectadjustEdit_87","scm-bid-formplugin", new Object[0])) ){
                        //精确到时分秒
                        dateold = sdf.format(ols);
                    }else{
                        //精确到天
                        dateold = sd.format(ols);
                    }
                    DynamicObject biddingplans = new DynamicObject(biddingplan);
                    biddingplans.set("temporalarrangement", name.get(i));
                    biddingplans.set("beforetime", dateold);
                    biddingplans.set("seq", seq);
                    biddingplans.set("aftertime", "");
                    biddingplans.set("explain", "");
                    seq++;
                    coll.add(biddingplans);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);


        // Only the first change in the set is examined. A repeat of the same non-null value is
        // ignored, while a change to null always continues.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();

        if ((newVal != null) && (newVal.equals(oldVal))) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Member and leader user picks are handled by propertiesChange4User and stop here.
        if (StringUtils.equals("user", fieldKey)) {	//招标成员，所属部门要动态获取user的所属部门
            propertiesChange4User(cd,"memberentity","user", "position");

            return;
        }
        if (StringUtils.equals("userleader", fieldKey)) {	//招标领导成员
            propertiesChange4User(cd,"memberleaderentity","userleader", "positionleader");
            return;
        }
        // isPublicBid is updated only when a bid mode is present. openBidingFlag is computed
        // either way and used for the strict date check below.
        DynamicObject bidModel = (DynamicObject) this.getModel().getValue("bidmode");
        boolean openBidingFlag = BidModeHelper.isPublicBiddingByModel(bidModel);
        if (bidModel !=null) {
            if (openBidingFlag) {
                isPublicBid = true;
            }else {
                isPublicBid = false;
            }
        }
        if (PLAN_DATE_FLAG.contains(fieldKey)) {
            Date date = (Date)newVal;
            /**
             * 给映射字段赋值：开标截止时间-》商务&技术回标截止时间；开标时间-》商务&技术开标时间
             */
            if (StringUtils.equals("bidopendeadline",fieldKey)) {
                dataEntity.set("techbackbidtime", date);
                dataEntity.set("busbackbidtime", date);
            }
            if (StringUtils.equals("bidopentime",fieldKey)) {
                dataEntity.set("techopenbidtime", date);
                dataEntity.set("busopenbidtime", date);
            }
            // The planned shortlist completion date must not be earlier than the
            // invitation-confirmation deadline. When compareDate returns 1 for the pair, a tip is
            // shown, the new value is cleared and the other checks are skipped.
            if (StringUtils.equals("supplierinvienddate",fieldKey)) {
                Date supplierinvienddate = (Date) this.getModel().getValue("supplierinvienddate");
                Date invitationdeadline = (Date) this.getModel().getValue("invitationdeadline");

                StringBuilder builder = new StringBuilder();
                builder.append(ResManager.loadKDString("计划入围完成日期","invitationTime","scm-bid-formplugin", new Object[0]));

                if (supplierinvienddate != null && invitationdeadline != null) {
                    builder.append(ResManager.loadKDString("须晚于等于","BidprojectadjustEdit_57","scm-bid-formplugin", new Object[0]));

                    if (compareDate(invitationdeadline,supplierinvienddate)==1) {
                        builder.append(ResManager.loadKDString("邀请函确认截止时间！","BidprojectadjustEdit_58","scm-bid-formplugin", new Object[0]));

                        this.getView().showTipNotification(builder.toString());
                        this.getModel().setValue("supplierinvienddate", null);
                        return;
                    }
                }
            }

            // The four dates in this set get the strict comparison when the project has supplier
            // invitation or is public bidding. All other plan dates, and these four otherwise, get
            // the lenient one.
            boolean supplierinvitation = this.getModel().getDataEntity().getBoolean("supplierinvitation");

            // 有供方入围或公开招标时，以下字段按严格规则校验
            Set<String> status = new HashSet<>();
            status.add("technicaldocenddate");
            status.add("commercialdocenddate");
            status.add("enrolldeadline");
            status.add("invitationdeadline");
            if ( ( supplierinvitation || openBidingFlag )  &&  status.contains(fieldKey)) {
                compareDate(fieldKey,date,(Date) oldVal,true , openBidingFlag);
            }else {
                compareDate(fieldKey,date,(Date) oldVal,false , openBidingFlag);
            }
            return;
        }
        // Picking a contact fills phone and email from the user record; clearing the contact
        // leaves them as they are.
        if(StringUtils.equals("contact", fieldKey)){
            if (newVal == null) {
                return;
            }
            //招标联系人
            DynamicObject user = (DynamicObject)newVal;
            this.getModel().setValue("contacttel", user.getString("phone"));//电话
            this.getModel().setValue("proemail", user.getString("email"));//邮箱
            return;
        }
        // Guards removal of the bid-opening code "06" from a saved member's responsibilities. It
        // applies only when the project uses the bid-open stage and a bid-open record with
        // billstatus "P" exists. The cheap checks come first so the database is queried only when
        // needed.
        if(StringUtils.equals("respbusiness", fieldKey)){
            if (oldVal == null) {
                return;
            }
            if (newVal != null && newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = cd.getRowIndex();
            // The row index is applied to memberentity, since respbusiness only exists on that
            // entry.
            DynamicObject rowDyn = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("memberentity").get(rowIndex);
            //修改时员工
            DynamicObject rowUser = rowDyn.getDynamicObject("user");
            if (rowUser == null) {
                return;
            }
            String changeUser = rowUser.getPkValue().toString();

            String jsonStr = this.getView().getPageCache().get(MEMBERS_JSON);
            if (StringUtils.isBlank(jsonStr)) {
                return;
            }
            Set<String> userSet =  SerializationUtils.fromJsonString(jsonStr, Set.class);
            if (!userSet.contains(changeUser)) {
                return;
            }
            boolean bidopen = dataEntity.getBoolean("bidopen");
            if (!bidopen) {
                return;
            }
            String appId = this.getModel().getDataEntityType().getAppId();
            QFilter bidQfilter = new QFilter("bidproject", "=", dataEntity.getPkValue());
            QFilter statusQFilter = new QFilter("billstatus", "=", "P");
            boolean exists = QueryServiceHelper.exists(appId+"_bidopen", new QFilter[]{bidQfilter,statusQFilter});//必须是已发布状态才会限制
            if (!exists) {
                return;
            }//以上的判断，旨在减少数据库的性能消耗
            // Codes are trimmed before comparing. tempOpFlag is set when the old value contains
            // "06" and cleared again if the new value still contains it.
            String[] oldRespBusiness = oldVal.toString().split(",");
            //判断原经办业务是否含有开标
            boolean tempOpFlag=false;
            for(String s:oldRespBusiness){
               s=s.trim();
               if(StringUtils.equals(s,"06")){
                   tempOpFlag=true;
               }
            }
            if(!tempOpFlag){
                return;
            }
            //再判断newVal值中是否还包含，经办业务：开标
            if(newVal!=null) {
                String newValStr = newVal.toString();
                if(StringUtils.isNotBlank(newValStr)){
                    String[] newRespBusiness = newValStr.split(",");
                    for(String s:newRespBusiness){
                        s=s.trim();
                        if(StringUtils.equals(s,"06")){
                            tempOpFlag=false;
                            break;
                        }
                    }
                }
            }
            // Restores the old value on both the change's row entity and the model row, so neither
            // copy loses the code.
            if(tempOpFlag){//原经办业务含开标而新值不含，恢复原值
                cd.getDataEntity().set("respbusiness",oldVal);
                rowDyn.set("respbusiness", oldVal);

                // The row index is zero-based, so it is incremented to show a one-based row
                // number.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行的不能删除，因为它含有开标经办业务，且开标处于开标中。", "BidProjectAuditPlugin_58", "repc-recnc-opplugin",
                        new Object[0]), ++rowIndex));
            }
        }
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    /**
     * First copies stage switches from the bid mode, then rebuilds visibility and combo options.
     * When the app-level "enable" parameter is on at the root org and the bid mode has opening
     * without publishing, it shows a tip that online opening is not supported.
     */
    public void propertyChange_UpdateDataViewBYModel() {
        setProjectProcessStatus();
        setBidModelStatus();
        DynamicObject data = this.getModel().getDataEntity(true);
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            DynamicObject bidMode = data.getDynamicObject("bidmode");
            if (bidMode != null) {
                boolean hasOpen = bidMode.getBoolean("bidopen");
                boolean hasPublish = bidMode.getBoolean("bidpublish");
                if(hasOpen && ! hasPublish) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前”采购方式“缺少发标环节，不支持线上开标。", "BidprojectadjustEdit_59", "scm-bid-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    /**
     * The app id of the bound entity type, used as the prefix for related entity names such as
     * "_project" and "_adjustmentrecord".
     */
    public String getAppId() {
        return this.getModel().getDataEntityType().getAppId();
    }

    /**
     * Sets every member and leader row to ",01,", which holds only the project-initiation code,
     * then refreshes both grids.
     */
    public void clearRespBusiness(){
        //项目标识已经改变，所有的经办业务现在都不生效了。
        int countMember = this.getModel().getEntryRowCount("memberentity");
        int countLeader = this.getModel().getEntryRowCount("memberleaderentity");

        for (int i = 0; i < countMember; i++) {
            this.getModel().setValue("respbusiness",",01,",i);
        }
        for (int i = 0; i < countLeader; i++) {
            this.getModel().setValue("respbusinessleader",",01,",i);
        }
        this.getView().updateView("memberentity");
        this.getView().updateView("memberleaderentity");
    }

    /**
     * 根据招标项目引用的招标模式勾选的阶段，同步到招标项目表体-流程状态。
     *
     */
    public void setProjectProcessStatus() {

        // Copies nine stage switches from the selected bid mode onto the project. Clarification
        // and bid-bottom switches are not copied. With no bid mode, the project's switches are
        // left unchanged.
        DynamicObject bidModel = (DynamicObject) this.getModel().getValue("bidmode");
        if (bidModel!=null) {
            boolean isBidProject= bidModel.getBoolean("bidproject");
            boolean isSupplierInvitation= bidModel.getBoolean("supplierinvitation");
            boolean isBidDocument= bidModel.getBoolean("biddocument");
            boolean isBidPublish= bidModel.getBoolean("bidpublish");
            boolean isBidOpen= bidModel.getBoolean("bidopen");
            boolean isBidEvaluation= bidModel.getBoolean("bidevaluation");
            boolean isBidDecision= bidModel.getBoolean("biddecision");
            boolean isBidBustalk= bidModel.getBoolean("bidbustalk");
            boolean isBidAnswerQuestion= bidModel.getBoolean("bidanswerquestion");

            this.getModel().setValue("bidproject",isBidProject);
            this.getModel().setValue("supplierinvitation",isSupplierInvitation);
            this.getModel().setValue("biddocument",isBidDocument);
            this.getModel().setValue("bidpublish",isBidPublish);
            this.getModel().setValue("bidopen",isBidOpen);
            this.getModel().setValue("bidevaluation",isBidEvaluation);

            this.getModel().setValue("bidbustalk",isBidBustalk);
            this.getModel().setValue("biddecision",isBidDecision);
            this.getModel().setValue("bidanswerquestion",isBidAnswerQuestion);
        }
    }

    /**
     * 界面根据勾选情况变更展示的控件
     */
    public void setBidModelStatus() {
        // Reads the current switches, works out public bidding from the bid mode, and sets
        // bid-open type as mandatory when the opening stage is on. It then applies date visibility
        // before combo options, for the same reason as in afterBindData.
        boolean isBidProject = (boolean) this.getModel().getValue("bidproject");
        boolean isSupplierInvitation = (boolean) this.getModel().getValue("supplierinvitation");
        boolean isBidDocument = (boolean) this.getModel().getValue("biddocument");
        boolean isBidPublish = (boolean) this.getModel().getValue("bidpublish");
        boolean isBidOpen = (boolean) this.getModel().getValue("bidopen");
        boolean isBidEvaluation = (boolean) this.getModel().getValue("bidevaluation");
        boolean isBidBustalk = (boolean) this.getModel().getValue("bidbustalk");
        boolean isBidDecision = (boolean) this.getModel().getValue("biddecision");
        boolean isBidAnswerQuestion = (boolean) this.getModel().getValue("bidanswerquestion");
        boolean isPublic = false;
        DynamicObject bidModel = (DynamicObject) this.getModel().getValue("bidmode");
        if (bidModel != null) {
            if (BidModeHelper.isPublicBiddingByModel(bidModel)) {
                isPublic = true;
            }
        }
        //开标方式
        if (isBidOpen) {
            FieldEdit bidOpenType = (FieldEdit) this.getView().getControl("bidopentype");
            if (bidOpenType != null) {
                bidOpenType.setMustInput(true);
            }
        } else {
            FieldEdit bidOpenType = (FieldEdit) this.getView().getControl("bidopentype");
            if (bidOpenType != null) {
                bidOpenType.setMustInput(false);
            }
        }
        setDateVisible(isSupplierInvitation, isBidDocument, isBidPublish, isBidOpen, isBidDecision, isBidEvaluation, isBidAnswerQuestion ,isPublic, isBidBustalk);
        initRespBusiness(isBidProject, isSupplierInvitation, isBidDocument, isBidPublish, isBidOpen, isBidEvaluation, isBidDecision, isBidAnswerQuestion,isBidBustalk);
    }

    /**
     * 触发员工与部门联动事件。员工被选择后，根据职业信息自动带出主职部门并回填到相应的属性字段上。
     *
     * @param cd 改变记录数据
     * @param memberEntryL 表体属性标记
     *                     memberentity:招标成员表体，memberleaderentity:招标领导成员表体
     * @param userL 人员标识
     * @param position 部门标识
     */
    public void propertiesChange4User (ChangeData cd, String memberEntryL,String userL, String position){
        // Reacts to a user pick in the member or leader entry. A change outside an entry row
        // (index -1) is ignored. The picked user is rejected if already used on another row of the
        // same entry, or if present in the other entry. Rejection clears both user and position on
        // the row.
        int index = cd.getRowIndex();
        DynamicObject dynamicObject = getModel().getDataEntity(true);
        if(index == -1) {
            return;
        }

        //获取非当前行的招标成员
        Set<String> memberIds = new HashSet<>();
        int rowCount = this.getModel().getEntryRowCount(memberEntryL);
        for(int i = 0; i < rowCount; i ++){
            // The row being edited is skipped so a user is not compared against itself.
            if(i == index) continue;
            Optional.ofNullable(this.getModel().getEntryRowEntity(memberEntryL, i))
                    .map(memberEntries -> memberEntries.getDynamicObject(userL)).
                    map(user -> user.get("id"))
                    .ifPresent(id -> memberIds.add(id.toString()));
        }
        //判断选中人员是否存在
        Optional<?> sid = Optional.ofNullable(getModel().getEntryRowEntity(memberEntryL, index))
                .map(memberEntries -> memberEntries.getDynamicObject(userL))
                .map(user -> user.get("id"));
        if(sid.isPresent()){
            if(memberIds.contains(sid.get().toString())){
                this.getView().showTipNotification(ResManager.loadKDString("不允许选中重复的招标小组成员。","BidProjectEdit_47","scm-bid-formplugin", new Object[0]));
                this.getModel().setValue(userL, null, index);
                this.getModel().setValue(position, null, index);
                // For the leader entry, the member entry is checked; for the member entry, the
                // leader entry is checked. Rows with no user are filtered out before ids are
                // collected.
                return;
            }else if ("memberleaderentity".equals(memberEntryL)) {
                //不允许同一个人同时出现在招标领导小组和招标团队：添加招标领导时判断是否已存在于招标团队
                DynamicObjectCollection members = dynamicObject.getDynamicObjectCollection("memberentity");
                if(members != null){
                    Set<Long> ids = members.stream().filter(Objects::nonNull)
                            .filter(item -> item.getDynamicObject("user") != null)
                            .map(member -> member.getDynamicObject("user").getLong("id"))
                            .collect(Collectors.toSet());
                    if(ids.contains(Long.valueOf(sid.get().toString()))){
                        this.getView().showTipNotification(ResManager.loadKDString("此人员不允许同时存在于招标领导小组和招标经办小组！","BidProjectEdit_61","scm-bid-formplugin", new Object[0]));
                        this.getModel().setValue(userL, null, index);
                        this.getModel().setValue(position, null, index);
                        return;
                    }
                }
            }
            else {
                //不允许同一个人同时出现在招标领导小组和招标团队：添加招标成员时判断是否已存在于招标领导小组
                DynamicObjectCollection leaders = dynamicObject.getDynamicObjectCollection("memberleaderentity");
                if(leaders != null){
                    Set<Long> ids = leaders.stream().filter(Objects::nonNull)
                            .filter(item -> item.getDynamicObject("userleader") != null)
                            .map(leader -> leader.getDynamicObject("userleader").getLong("id"))
                            .collect(Collectors.toSet());
                    if(ids.contains(Long.valueOf(sid.get().toString()))){
                        this.getView().showTipNotification(ResManager.loadKDString("此人员不允许同时存在于招标领导小组和招标经办小组！","BidProjectEdit_61","scm-bid-formplugin", new Object[0]));
                        this.getModel().setValue(userL, null, index);
                        this.getModel().setValue(position, null, index);
                        return;
                    }
                }
            }

            // The position is filled from the first job entry on the picked user that is not
            // part-time. If the user has no job entries or only part-time ones, the position keeps
            // its current value.
            Optional<DynamicObject> memberDetail = Optional.ofNullable(cd).map(RowDataEntity::getDataEntity)
                    .map(memberEntry -> memberEntry.getDynamicObject(userL))
                    .map(user -> user.getDynamicObjectCollection("entryentity")).map(entries -> {
                        if (entries.size() > 0) {
                            List<DynamicObject> doc = entries.stream().filter(entry -> !entry.getBoolean("ispartjob")).collect(Collectors.toList());
                            //人事维护数据中不存在个人主职信息的记录。
                            if (doc != null && doc.size() > 0) {
                                return doc.get(0);
                            }
                        }
                        return null;
                    });

            if(memberDetail.isPresent()){
                DynamicObject ent = memberDetail.get();

                this.getModel().setValue(position, ent, index);
            }
        }
    }

    /**
     * 操作执行前
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Submit-and-audit is cancelled when a workflow process is enabled for the app's
        // adjustment record, so records go through the process instead.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // 启用流程时，不允许提交并审核
        if(key.equals("submitaudit") && ReWfUtil.hasEableProcess(getAppId() + "_adjustmentrecord")) {
            this.getView().showTipNotification(ResManager.loadKDString("已启用工作流时不允许操作提交并审核按钮","BidprojectadjustEdit_20","scm-bid-opplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Entry deletion runs extra checks so saved members holding the bid-opening code are not
        // removed while opening is underway.
        if(StringUtils.equals("deleteentry", key)){
            beforeDeleteEntry(args);
        }
    }

    /**
     * 删除招标小组成员前的校验。
     * 如果项目开标处于开标中，不能删除带有开标经办业务的成员
     */
    protected void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
        // With no row selected, the operation is cancelled. The checks below still run but the
        // loop has nothing to inspect.
        EntryGrid memberentityGrid = this.getControl("memberentity");
        int[] selectRows = memberentityGrid.getSelectRows();
        if(selectRows.length<=0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行","BidprojectadjustEdit_20","scm-bid-opplugin", new Object[0]));
            args.setCancel(true);
        }
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // The restriction applies only when the project has the bid-open stage and a bid-open
        // record with billstatus "P" exists. Otherwise deletion proceeds.
        boolean bidopen = dataEntity.getBoolean("bidopen");
        if (!bidopen) {
            return;
        }
        String appId = this.getModel().getDataEntityType().getAppId();
        QFilter bidQfilter = new QFilter("bidproject", "=", dataEntity.getPkValue());
        QFilter statusQFilter = new QFilter("billstatus", "=", "P");
        boolean exists = QueryServiceHelper.exists(appId+"_bidopen", new QFilter[]{bidQfilter,statusQFilter});//必须是已发布状态才会限制
        if (!exists) {
            return;
        }

        DynamicObjectCollection memberentity = dataEntity.getDynamicObjectCollection("memberentity");
        //判断是否删除的有开标经办人
        boolean flag=false;
        // Each selected row is checked. Rows whose user is not in the cached set of saved members
        // are skipped, and a row with no user uses "", which never matches. A missing cache stops
        // the check without cancelling.
        for(int i=0;i<selectRows.length;i++){
            int index  = selectRows[i];
            DynamicObject memberenCol = memberentity.get(index);
            //修改时员工
            DynamicObject user = memberenCol.getDynamicObject("user");
            String changeUser ="";
            if(user!=null){
                changeUser=user.getPkValue().toString();
            }

            String jsonStr = this.getView().getPageCache().get(MEMBERS_JSON);
            if (StringUtils.isBlank(jsonStr)) {
                return;
            }
            Set<String> userSet =  SerializationUtils.fromJsonString(jsonStr, Set.class);
            if (!userSet.contains(changeUser)) {
                continue;
            }
            // The row's responsibility codes are scanned for "06". The first hit cancels the whole
            // deletion and reports that row's one-based number.
            String[] values = memberenCol.getString("respbusiness").split(",");
            if(values!=null && values.length>0){
                for (int m = 0; m < values.length; m++) {
                    flag = "06".equals(values[m]);
                    if(flag) break;
                }
            }
            if(flag){//该成员的经办业务含开标，不允许删除
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行的不能删除，因为它含有开标经办业务，且开标处于开标中。", "BidProjectAuditPlugin_58", "repc-recnc-opplugin",
                        new Object[0]), ++index));
                return;
            }
        }
    }

    /**
     * 操作执行后
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a successful save, submit or submit-and-audit, validates the team, builds or
        // reuses an adjustment record from the diff and saves it. For those keys and for unsubmit
        // and audit, it then runs the matching operation on the project's latest adjustment record
        // and updates toolbar state.
        super.afterDoOperation(args);
        this.getView().getControl("saverecord");
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        String appId = this.getModel().getDataEntityType().getAppId();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // Only these three keys build a new adjustment record; unsubmit and audit keys skip
            // straight to running the operation on the latest record.
            boolean saveSubmitAuditOperateFlag = "saverecord".equals(key) || "submitrecord".equals(key) || key.equals("submitaudit");
            if (saveSubmitAuditOperateFlag) {
                // 招标小组成员卡片中的经办业务必须包含所有关联业务
                DynamicObject dataEntity = this.getModel().getDataEntity(true);

                // A true result means a required responsibility is not covered by any member, so
                // nothing is recorded.
                boolean b = validateRespBusiness(dataEntity);
                if (b) {
                    this.getView().showTipNotification(ResManager.loadKDString("招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。", "BidprojectadjustEdit_61", "scm-bid-formplugin", new Object[0]));
                    return;
                }

                DynamicObjectCollection memberentitycoll = this.getModel().getEntryEntity("memberentity");
                for (DynamicObject memberentity : memberentitycoll) {
                    String user = memberentity.getString("user");
                    if (user == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写招标小组成员信息", "BidprojectadjustEdit_62", "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                    String respbusiness = memberentity.getString("respbusiness");
                    boolean isdirector = memberentity.getBoolean("isdirector");

                    // A member who is not director must have at least one responsibility;
                    // directors may have none.
                    if (!isdirector && (respbusiness == null || "".equals(respbusiness))) {
                        this.getView().showTipNotification(ResManager.loadKDString("招标经办小组成员卡片中存在未设置业务步骤的经办成员，请重新设置。", "BidProjectOperationServicePlugin_87", "scm-bid-opplugin",
                                new Object[0]));
                        return;
                    }
                }
                // 招标领导小组成员卡片中的经办业务不能为空
                DynamicObjectCollection leaderEntry = this.getModel().getEntryEntity("memberleaderentity");
                if (leaderEntry != null) {
                    for (DynamicObject leader : leaderEntry) {
                        // Every leader row must have at least one responsibility, director or not.
                        String leaderRespbusiness = leader.getString("respbusinessleader");
                        if (leaderRespbusiness == null || "".equals(leaderRespbusiness)) {
                            this.getView().showTipNotification(ResManager.loadKDString("招标领导小组成员卡片中存在未设置业务步骤的领导成员，请重新设置。", "BidProjectOperationServicePlugin_86", "scm-bid-opplugin",
                                    new Object[0]));
                            return;
                        }
                    }
                }
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(appId + "_adjustmentrecord");
                DynamicObject changeManage = new DynamicObject(mainType);

                //根据名称查询是否存在暂存的原单据
                Object names = getModel().getValue("name");
                QFilter filter3 = new QFilter("name", "=",names.toString());
                filter3.and("billstatus", "=", "A");
                filter3.and("projectid", "=", Long.valueOf(Long.parseLong(dataEntity.getPkValue().toString())));
                DynamicObject adjust = QueryServiceHelper.queryOne(appId+"_adjustmentrecord", "id", filter3.toArray());

                if(adjust != null){//如果不为空，把数据变更。不是新增一条
                    long pkids = adjust.getLong("id");
                    changeManage = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkids), appId + "_adjustmentrecord");
                }
                // "id" is the adjustment record the form was opened for. When present, it is
                // loaded so the contact message and entries can be written onto it as well.
                Object id = this.getView().getFormShowParameter().getCustomParam("id");
                DynamicObject changeManages = null;
                if(id != null){
                    changeManages = BusinessDataServiceHelper.loadSingle(id, appId + "_adjustmentrecord");
                }
                EntityType biddingplan = mainType.getAllEntities().get("biddingplan");
                EntityType biddinggroup = mainType.getAllEntities().get("biddinggroup");

                DynamicObjectCollection colls = new DynamicObjectCollection();
                String billno = (String)this.getModel().getValue("billno");
                long projectid = getModel().getDataEntity(true).getLong("id");
                // The stored projectadjust record with the project's id is the baseline; its
                // member and leader rows are diffed against the model's current entries.
                DynamicObject project = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectid), appId + "_projectadjust");
                DynamicObjectCollection memberentityColl = project.getDynamicObjectCollection("memberentity");
                //招标领导小组数据
                DynamicObjectCollection leaderentityColl = project.getDynamicObjectCollection("memberleaderentity");
                //招标小组成员
                setBiddinggroup(biddinggroup,colls,memberentityColl);
                //招标领导小组成员
                setBiddingLeaderGroup(biddinggroup,colls,leaderentityColl);
                // Group entries are counted before and after the contact diff. group > 0 means
                // team changes exist, and Contact > group means a contact row was added. These
                // decide which phrases go into the contents summary.
                int group = colls.size();
                //招标联系人
                setContact(biddinggroup,colls,project,changeManage,changeManages);
                int Contact = colls.size();

                //调整后的时间点
                DynamicObjectCollection coll = new DynamicObjectCollection();
                setBiddingplan(appId,biddingplan,coll,project);
                //基本信息记录
                DynamicObjectCollection basicCols = new DynamicObjectCollection();
                EntityType basicEntry = mainType.getAllEntities().get("basicentry");
                setBasicInfo(appId,basicEntry,project,basicCols);
                //判断是否有变更，没有变更，提示用户
                if (coll.size() <= 0 && colls.size() <= 0 && basicCols.size() <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("你还未调整内容", "BidprojectadjustEdit_69", "scm-bid-formplugin", new Object[0]));
                    return;
                }

                Object currentstep = this.getModel().getValue("currentstep");
                Object name = this.getModel().getValue("name");
                Object bidmode = this.getModel().getValue("bidmode");
                Object org = this.getModel().getValue("org");
                Object cause = this.getModel().getValue("cause");

                long projectId = Long.parseLong(dataEntity.getPkValue().toString());
                QFilter qFilter = new QFilter("projectid", "=", Long.valueOf(projectId));
                // Counts non-draft records for this project to number the round. For example, two
                // submitted records give "第3次调整".
                qFilter.and(new QFilter("billstatus", "!=", "A"));
                //查询出来的是非暂存单据的集合
                DynamicObjectCollection adjustmentrecordcoll = QueryServiceHelper.query(appId + "_adjustmentrecord", "name", qFilter.toArray());

                changeManage.set("projectid",Long.valueOf(projectId));
                changeManage.set("name", name);
                changeManage.set("bidmode", bidmode);
                // The first character of the current-step value is dropped before it is stored on
                // the record.
                changeManage.set("currentstep", currentstep.toString().substring(1));
                changeManage.set("org", org);
                changeManage.set("EntityTypeId", appId + "_adjustmentrecord");
                changeManage.set("cause", cause);
                //单据编号
                String billno1 = CodeRuleServiceHelper.getNumber(appId+"_adjustmentrecord", changeManage, (String) null);
                changeManage.set("billno",billno1);

                StringBuilder text = new StringBuilder();
                if (coll.size() > 0) {
                    text.append(ResManager.loadKDString("调整招标时间安排;", "BidprojectadjustEdit_63", "scm-bid-formplugin", new Object[0]));
                }
                if (colls.size() > 0) {
                    if (group > 0) {
                        text.append(ResManager.loadKDString("调整成员业务权限;", "BidprojectadjustEdit_64", "scm-bid-formplugin", new Object[0]));
                    }
                    if (group < Contact) {
                        text.append(ResManager.loadKDString("调整招标联系人", "BidprojectadjustEdit_65", "scm-bid-formplugin", new Object[0]));
                    }
                }
                if(basicCols.size() > 0){
                    text.append(ResManager.loadKDString("调整基本信息", "BidprojectadjustEdit_80", "scm-bid-formplugin", new Object[0]));
                }
                changeManage.set("contents", new LocaleString(text.toString()));
                if (adjustmentrecordcoll.size() == 0) {
                    changeManage.set("round", ResManager.loadKDString("第1次调整", "BidprojectadjustEdit_66", "scm-bid-formplugin", new Object[0]));
                }else{
                    changeManage.set("round", String.format(ResManager.loadKDString("第%s次调整", "BidprojectadjustEdit_84", "scm-bid-formplugin", new Object[0]), new Object[]{Integer.valueOf(adjustmentrecordcoll.size()+1)}));
                }
                changeManage.set("biddingplan", coll);
                changeManage.set("biddinggroup", colls);
                changeManage.set("basicentry",basicCols);
                changeManage.set("creator", RequestContext.get().getUserId());
                changeManage.set("createtime", new Date());

                // A plain save without an "id" parameter marks the new record as draft and sets
                // clickcontent to "save". The built record is then saved in either case.
                if (key.equals("saverecord")){
                    if(id != null){
                        if(changeManages != null){
                            changeManages.set("cause", cause);
                            changeManages.set("contents", text.toString());
                            DynamicObjectCollection biddingplans = changeManages.getDynamicObjectCollection("biddingplan");
                            biddingplans.clear();
                            DynamicObjectCollection biddinggroups = changeManages.getDynamicObjectCollection("biddinggroup");
                            biddinggroups.clear();
                            changeManages.set("biddingplan", coll);
                            changeManages.set("biddinggroup", colls);
                            changeManages.set("contents", new LocaleString(text.toString()));
                            changeManages.set("modifier", RequestContext.get().getUserId());
                            changeManages.set("modifytime", new Date());
                        }
                    }else{
                        changeManage.set("billstatus", "A");
                        this.getModel().setValue("clickcontent", "save");
                    }

                    SaveServiceHelper.save(new DynamicObject[] { changeManage });
                } else if ((key.equals("submitrecord")) || key.equals("submitaudit")){
                    if(id != null){
                        if(changeManages != null){
                            changeManages.set("cause", cause);
                            changeManages.set("contents", new LocaleString(text.toString()));
                            DynamicObjectCollection biddingplans = changeManages.getDynamicObjectCollection("biddingplan");
                            biddingplans.clear();

                            DynamicObjectCollection biddinggroups = changeManages.getDynamicObjectCollection("biddinggroup");
                            biddinggroups.clear();
                            changeManages.set("biddingplan", coll);
                            changeManages.set("contents", new LocaleString(text.toString()));

                            changeManages.set("biddinggroup", colls);
                            changeManages.set("modifier", RequestContext.get().getUserId());
                            changeManages.set("modifytime", new Date());
                        }
                    }else{
                        // For submit without an "id", a draft with the expected round label for
                        // this project is looked up. When none exists, the new record is saved as
                        // a draft first.
                        QFilter filter2 = new QFilter("round", "=", String.format(ResManager.loadKDString("第%s次调整", "BidprojectadjustEdit_67", "scm-bid-formplugin", new Object[0]), new Object[]{Integer.valueOf(adjustmentrecordcoll.size() + 1)}));
                        filter2.and("projectid", "=", Long.valueOf(projectid));
                        filter2.and("billstatus", "=", "A");
                        DynamicObject adjustmentrecords = BusinessDataServiceHelper.loadSingle(appId+"_adjustmentrecord","id",filter2.toArray());
                        if(adjustmentrecords==null){
                            changeManage.set("billstatus", "A");
                            SaveServiceHelper.save(new DynamicObject[] { changeManage });
                        }else {
                            DynamicObject adjustmentrecord = BusinessDataServiceHelper.loadSingle(adjustmentrecords.getPkValue(),appId+"_adjustmentrecord");
                            adjustmentrecord.set("cause", cause);
                            adjustmentrecord.set("biddingplan", coll);
                            adjustmentrecord.set("biddinggroup",colls);
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[] { changeManage });
                }
            }
            this.getModel().getValue("name");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Object pkValue = dataEntity.getPkValue();
            long projectId = Long.parseLong(pkValue.toString());
            DynamicObject changeManage = null;
            //获取项目最新创建的调整记录
            DynamicObject[] adjustArray = BusinessDataServiceHelper.load(appId + "_adjustmentrecord","id",new QFilter[]{new QFilter("projectid", "=", Long.valueOf(projectId))},"createtime desc",1);
            if((null != adjustArray) && (adjustArray.length > 0)){
                long pkids = adjustArray[0].getLong("id");
                changeManage = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkids), appId + "_adjustmentrecord");
            }

            OperateOption create = OperateOption.create();
            // Form operation keys map to record operation keys: saverecord to save, submitrecord
            // to submit, unsubmitrecord to unsubmit, auditrecord to audit. submitaudit and
            // unsubmit pass through unchanged.
            if(args.getOperationResult() != null && args.getOperationResult().isSuccess() && (saveSubmitAuditOperateFlag
                    || "unsubmitrecord".equals(key) || "unsubmit".equals(key) || "auditrecord".equals(key))) {
                String operationKey = key;
                if ("saverecord".equals(key)) {
                    operationKey = "save";
                } else if ("submitrecord".equals(key)) {
                    operationKey = "submit";
                } else if ("unsubmitrecord".equals(key)) {
                    operationKey = "unsubmit";
                } else if ("auditrecord".equals(key)) {
                    operationKey = "audit";
                }
                OperationResult result = OperationServiceHelper.executeOperate(operationKey, appId + "_adjustmentrecord",
                        new DynamicObject[]{changeManage}, create);
                // On failure, the first validation error is thrown if there is one, else the first
                // error info, else the overall message, so the user sees a single reason.
                if(!result.isSuccess()){
                    if(result.getValidateResult().getValidateErrors().size()>0){
                        throw new KDBizException(((ValidateResult)result.getValidateResult().getValidateErrors().get(0)).getAllErrorInfo().get(0).getMessage());
                    }
                    if(result.getAllErrorInfo().size()>0){
                        throw new KDBizException(result.getAllErrorInfo().get(0).getMessage());
                    }
                    throw new KDBizException(result.getMessage());
                }else{
                    if(key.equals("saverecord")){
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BidprojectadjustEdit_70", "scm-bid-formplugin", new Object[0]));
                        this.getModel().setDataChanged(true);
                        this.getView().setVisible(Boolean.TRUE, new String[]{"submit"});
                        this.getView().setEnable(Boolean.TRUE, new String[]{"submitAudit"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                    }
                    // lockFlag decides whether the listed fields stay editable: true after save
                    // and unsubmit, false after submit, audit and submit-and-audit.
                    Boolean lockFlag = Boolean.valueOf(true);
                    if (("unsubmit".equals(key)) || ("unsubmitrecord".equals(key))) {
                        lockFlag = Boolean.valueOf(true);
                        this.getView().setVisible(Boolean.TRUE, new String[]{"save"});
                        this.getView().setEnable(Boolean.TRUE, new String[]{"submit","submitAudit"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                        this.getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
                    } else if (("auditrecord".equals(key)) || ("submitaudit".equals(key))) {
                        lockFlag = Boolean.valueOf(false);
                        this.getView().setVisible(Boolean.FALSE, new String[]{"save","bar_audit"});
                        this.getView().setEnable(Boolean.FALSE, new String[]{"submit", "unsubmit", "audit","submitAudit"});
                        if ("submitaudit".equals(key)) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("提交并审核成功", "BidprojectadjustEdit_88", "scm-bid-formplugin", new Object[0]));
                        }
                    } else if (key.equals("submitrecord")) {
                        lockFlag = Boolean.valueOf(false);
                        this.getView().setVisible(Boolean.FALSE, new String[]{"save"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_audit"});
                        this.getView().setEnable(Boolean.FALSE, new String[]{"submit","submitAudit"});
                        this.getView().setEnable(Boolean.TRUE, new String[]{"unsubmit"});
                        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BidprojectadjustEdit_71", "scm-bid-formplugin", new Object[0]));
                    }
                    this.getView().setEnable(lockFlag, new String[]{"clarificaitondate","bidbottommakedate", "cause", "enrolldeadline","technicaldocenddate", "invitationdeadline", "supplierinvienddate", "commercialdocenddate", "bidpublishdate",  "answerquestiontime",  "answercomplete", "bidopendeadline","bidevaluationdate", "bidbustalkdate", "biddecisiondate","biddecisiondate", "approachdate",  "memberentity", "memberleaderentity", "contact", "contacttel", "profax", "proaddress", "proemail", "advconbaritemap","advconbaritemap1","designdrawingenddate","suppliergroup","bidopentime","busbackbidtime","busopenbidtime","techbackbidtime","techopenbidtime"});
                    // Clears the model's dirty flag once the record operation has finished and the
                    // fields are locked or unlocked.
                    this.getModel().setDataChanged(false);
                }
            }
        }
    }

    /**
     * 获取变更了什么类型得供应商分类申请
     * @param appId
     * @param basicEntryType
     * @param project
     * @param col
     */
    public void setBasicInfo(String appId,EntityType basicEntryType, DynamicObject project, DynamicObjectCollection col){
        //供应商分类的获取
        if("rebm".equals(appId)){
            setBasicSupplierGroup(basicEntryType,project,col);
        }
    }

    /**
     * 记录基本信息 供应商分类
     * @param basicEntryType
     * @param project
     * @param col
     */
    public void setBasicSupplierGroup(EntityType basicEntryType, DynamicObject project,  DynamicObjectCollection col){
        // Builds one basic-info entry whose supplier-group list copies the current groups. It
        // records the old and new names joined with ';'. The entry is added when the group counts
        // differ, or when counts match and some old id is missing from the new list. For example,
        // old {A,B} and new {B,C} is recorded, while two empty lists are not.
        DynamicObject supplierGroupEntry = new DynamicObject(basicEntryType);
        DynamicObjectCollection newSupplierGroupCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("suppliergroup");
        DynamicObjectCollection oldSupplierGroupCol = project.getDynamicObjectCollection("suppliergroup");
        //前端显示的原类别名称
        StringBuilder oldSupplierGroupName = new StringBuilder();
        //调整后的类别名称
        StringBuilder newSupplierGroupName = new StringBuilder();
        //原供应商分类id集合
        List<String> oldSupplierGroupIdList = new ArrayList<>();
        //新供应商分类id集合
        List<String> newSupplierGroupIdList = new ArrayList<>();
        //表体集合
        DynamicObjectCollection supplierGroupCol = supplierGroupEntry.getDynamicObjectCollection("suppliergroup");

        for(DynamicObject oldSupplierGroup : oldSupplierGroupCol){
            DynamicObject baseData = oldSupplierGroup.getDynamicObject("fbasedataid");
            if(baseData != null) {
                oldSupplierGroupName.append(baseData.getString("name")).append(';');
                oldSupplierGroupIdList.add(baseData.getString("id"));
            }
        }
        for(DynamicObject newSupplierGroup : newSupplierGroupCol){
            DynamicObject baseData = newSupplierGroup.getDynamicObject("fbasedataid");
            // A row is added to the entry's list for every current group row, even when its base
            // data is empty. Such a row also counts toward the size comparison.
            DynamicObject supplierGroup = supplierGroupCol.addNew();
            if(baseData != null) {
                newSupplierGroupName.append(baseData.getString("name")).append(';');
                newSupplierGroupIdList.add(baseData.getString("id"));
                supplierGroup.set("fbasedataid",baseData);
            }
        }

        //判断供应商分类是否有调整
        if(newSupplierGroupCol.size() != oldSupplierGroupCol.size()) {
            supplierGroupEntry.set("basictype", "1");   //供应商分类
            supplierGroupEntry.set("basicadjustcontent", ResManager.loadKDString("所需供应商分类", "BidprojectadjustEdit_76", "scm-bid-formplugin", new Object[0]));
            supplierGroupEntry.set("basicadjustbefore", oldSupplierGroupName);
            supplierGroupEntry.set("basicadjustafter", newSupplierGroupName);
            col.add(supplierGroupEntry);
        }else{
            if(oldSupplierGroupCol.size() != 0) {
                //旧数据有供应商分类，比较是否调整
                List<String> cj = oldSupplierGroupIdList.stream().filter(item -> !newSupplierGroupIdList.contains(item)).collect(Collectors.toList());
                if (cj.size() > 0) {
                    supplierGroupEntry.set("basictype", "1");   //供应商分类
                    supplierGroupEntry.set("basicadjustcontent", ResManager.loadKDString("所需供应商分类", "BidprojectadjustEdit_76", "scm-bid-formplugin", new Object[0]));
                    supplierGroupEntry.set("basicadjustbefore", oldSupplierGroupName);
                    supplierGroupEntry.set("basicadjustafter", newSupplierGroupName);
                    col.add(supplierGroupEntry);
                }
            }
        }
    }

    /**
     * 判断招标小组成员卡片中的经办业务是否未包含所有关联业务
     * @param dataEntity
     * @return
     */
    public boolean validateRespBusiness(DynamicObject dataEntity){

        // Returns true when the members do not together cover every responsibility the enabled
        // stages require, or when payment applies and no member holds the pay code. Required codes
        // are built with the same expansion rules as setComboItem, plus bid-clear from the helper.
        boolean isBidProject = dataEntity.getBoolean("bidproject");
        boolean isSupplierInvitation = dataEntity.getBoolean("supplierinvitation");
        boolean isBidDocument = dataEntity.getBoolean("biddocument");
        boolean isBidPublish = dataEntity.getBoolean("bidpublish");
        boolean isBidOpen = dataEntity.getBoolean("bidopen");
        boolean isBidEvaluation = dataEntity.getBoolean("bidevaluation");
        boolean isBidBustalk = dataEntity.getBoolean("bidbustalk");
        boolean isBidDecision = dataEntity.getBoolean("biddecision");
        boolean isSeparateDoc = dataEntity.getBoolean("isseparatedoc");
        boolean isBidAnwser =  dataEntity.getBoolean("bidanswerquestion");
        boolean isBidClear = BidRebmClearUtils.hasBidClear(getAppId(),dataEntity.getPkValue());
        
        boolean isClarificaiton = dataEntity.getBoolean("clarificaiton");
        boolean isBidBottomMake = dataEntity.getBoolean("bidbottommake");

        String bidOpenType = dataEntity.getString("bidopentype");
        String docTypeStr = dataEntity.getString("doctype");

        Map<String, Boolean> mapping = new LinkedHashMap<>();
        mapping.put("BidProject", isBidProject);
        mapping.put("SupplierInvitation", isSupplierInvitation);
        mapping.put("BidDocument", isBidDocument);
        mapping.put("BidPublish", isBidPublish);
        mapping.put("BidOpen", isBidOpen);
        mapping.put("BidEvaluation", isBidEvaluation);
        mapping.put("BidBustalk", isBidBustalk);
        mapping.put("BidDecision",isBidDecision);
        mapping.put("BidAnswerQuestion", isBidAnwser);
        mapping.put("BidClear", isBidClear);
        mapping.put("Clarificaiton", isClarificaiton);
        mapping.put("BidBottomMake", isBidBottomMake);

        //项目设置中的 经办业务
        String[] rbs = mapping.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(entry->{
                    String rp  = null;
                    String k = entry.getKey();
                    if("BidDocument".equals(k)){
                        if(isSeparateDoc){
                            //独立编制
                            if(BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)){
                                //多标制
                                rp = RespBusiness.TechnicalDoc.getVal()+","+RespBusiness.CommercialDoc.getVal();
                            }else if(BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)){
                                //单技术标
                                rp = RespBusiness.TechnicalDoc.getVal();
                            }else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)){
                                //单商务标
                                rp = RespBusiness.CommercialDoc.getVal();
                            }
                        }else{
                            rp = RespBusiness.RespCreateDoc.getVal();
                        }
                        return rp;
                    }

                    if("BidOpen".equals(k)){
                        if(BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType) || StringUtils.isBlank(bidOpenType)){
                            rp = RespBusiness.BidOpen.getVal();
                        }else{
                            rp = RespBusiness.TechnicalOpen.getVal()+","+RespBusiness.BusinessOpen.getVal();
                        }
                        return rp;
                    }

                    if("BidEvaluation".equals(k)){
                        if(BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType) || StringUtils.isBlank(bidOpenType)){
                            rp = RespBusiness.BidEvaluation.getVal();
                        }else{
                            rp = RespBusiness.TechnicalEval.getVal()+","+RespBusiness.BusinessEval.getVal();
                        }
                        return rp;
                    }

                    return RespBusiness.valueOf(k).getVal();
                }).collect(Collectors.joining(",")).split(",");

        Set<String> rb4Pro = Arrays.stream(rbs).distinct().collect(Collectors.toSet());

        //招标小组成员上的 经办角色
        DynamicObjectCollection members = dataEntity.getDynamicObjectCollection("memberentity");
        // Member values such as ",05,06," are joined and split, and empty parts are dropped, so
        // the set holds only real codes from all members together.
        Set<String> memberRb4Pro = Arrays.stream(members.stream()
                .map(member1 -> member1.getString("respbusiness"))
                .collect(Collectors.joining(",")).split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());

        for(String num:rb4Pro){
            if(!memberRb4Pro.contains(num)){
                return true;
            }
        }

        //缴费 单独处理
        String appId = getModel().getDataEntityType().getAppId();

        // When opened for an existing record, the project is found by the "name" custom parameter;
        // otherwise by the data entity id. Either way, fee and charging stage come from the saved
        // project.
        Long id = (Long)dataEntity.get("id");
        Long ids =  (Long)this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject bProject = null;
        if(ids != null){
            String name = (String) this.getView().getFormShowParameter().getCustomParams().get("name");
            QFilter filter =  new QFilter("name", "=", name);
            bProject = BusinessDataServiceHelper.loadSingle(appId+"_project","tenderfee,deposit,isdeposit,bidsection.secdeposit,chargingstage",filter.toArray());
        }else{
            bProject = BusinessDataServiceHelper.loadSingle(id,appId+"_project");
        }

        BigDecimal tenderfee = bProject.getBigDecimal("tenderfee");
        String chargingstage =  bProject.getString("chargingstage");

        // Same payment rule as setComboItem: fee above zero, or a charging stage other than
        // "notstage". The pay code is found by substring search in each member's value.
        boolean flag = tenderfee.compareTo(BigDecimal.ZERO) > 0 || (!"notstage".equals(chargingstage));
        if(flag){
            boolean b=false;
            RespBusiness rb = RespBusiness.valueOf("BidPay");
            for(int i = 0; i < members.size(); i++){
                DynamicObject member = members.get(i);
                String respbusiness = member.getString("respbusiness");
                if(StringUtils.isNotEmpty(respbusiness) && respbusiness.indexOf(rb.getVal())>=0){
                    b = true;
                    break;
                }
            }
            return !b;
        }else {
            return false;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        // Narrows the supplier-group picker to one fixed standard, and to enabled groups created
        // by the form's org or any of its superiors in the "02" org view. The id filter is added
        // only when such groups exist; otherwise only the standard filter applies. The org must be
        // set, since its id is read directly.
        String fieldKey = arg0.getProperty().getName();
        if(StringUtils.equals(fieldKey, "suppliergroup")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("standard", "=", 716529547008326656L));
            showParameter.setCustomParam("groupStandard",716529547008326656L);
            //根据业务组织，查找创建组织是业务组织或其所有上级组织的供应商分类
            long orgIdLong = org.getLong("id");
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            List<Long> orgIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgIdLong);
            orgIdList.add(orgIdLong);
            qFilter.and(new QFilter("createorg", "in", orgIdList));
            qFilter.and(new QFilter("standard", "=", Long.valueOf(716529547008326656L)));
            DynamicObject[] groupArr = BusinessDataServiceHelper.load("bd_suppliergroup", "number,createorg", qFilter.toArray(), "number");
            if(groupArr != null && groupArr.length > 0){
                List<Object> groupIdList = Arrays.stream(groupArr).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",groupIdList));
            }
            showParameter.setUseOrgId(org.getLong("id"));
        }
    }

}
