/*
 * Fills and controls the edit form of a bill that starts another bid-return round for a project
 * from a bid-opening record. For a new bill, the opening is found through the bidOpenId show
 * parameter or the saved sourceid. It fills the header with the number, round, project deadlines
 * and linked evaluation, clarification and decision ids. It also copies each section with its
 * supplier rows that are not abandoned, attachments included. Before each bind, opening supplier
 * rows not yet on the bill are appended by matching srcentryid, and after binding the first
 * section is focused and field visibility is set. Deadline edits are checked against each other
 * and the current time, save and submit are blocked while other project documents are unfinished,
 * and a purchase-detail cell click opens a read-only modal.
 */
package kd.scm.bid.formplugin.bill;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.util.NumberUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 重新回标编辑插件。
 */
public class BidReBackBidEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, CellClickListener, RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the supplier F7 and the supplier grid's cell clicks are hooked here; the section
        // grid's row-click listener is added later, in afterBindData, once the grid is bound.
        BasedataEdit supplierCon = this.getView().getControl("supplier");
        supplierCon.addBeforeF7SelectListener(this);
        EntryGrid supplierEntry = this.getView().getControl("supplierentry");
        supplierEntry.addCellClickListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	// With no opening found, the new bill is left blank. Otherwise the header is filled before
    	// the entries, and the split-container check reads bidproject, which setBillHeadFields has
    	// just written.
    	DynamicObject bidopen = this.getBidOpenData();
        if (bidopen == null) {
        	return;
        }
        
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        setBillHeadFields(bidopen, dataEntity);
        setEntryFields(bidopen, dataEntity);
        // 设置分页容器可见性
        setSplitContainerVisiable(dataEntity);
    }
    
    /**
     * The bidOpenId show parameter wins, and when it is absent the model's sourceid is used, which
     * setBillHeadFields writes from the opening's primary key. Each call reloads the record
     * through getBidOpenById, so the several callers in this class each trigger their own load.
     */
    public DynamicObject getBidOpenData() {
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
        	return null;
        }
        Object bidOpenId = formShowParameter.getCustomParam("bidOpenId");
        if (bidOpenId == null) {
        	bidOpenId = this.getModel().getValue("sourceid");
        }
        if (bidOpenId == null) {
        	return null;
        }
        return this.getBidOpenById(bidOpenId);
    } 
    
    // 设置分页容器可见性
    protected void setSplitContainerVisiable (DynamicObject dataEntity) {
    	SplitContainer splitcontainerap = this.getView().getControl("splitcontainerap");
    	// Reads the multi-section flag through the bill's bidproject reference; only the false
    	// case touches the panel, and nothing in this class shows it again.
    	boolean mulSection = dataEntity.getBoolean("bidproject.enablemultisection");
    	if (!mulSection) {
    		splitcontainerap.hidePanel(SplitDirection.left, true);
    	}
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit are checked. The project key goes to ReBackBidUtil, and any
        // non-null text it returns is shown under the standard message and cancels the operation,
        // so nothing is saved while other documents are open.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Object bidproject = dataEntity.getDynamicObject("bidproject").getPkValue();
            // 校验是否存在未办理完成的业务单据
            String tips = new ReBackBidUtil(this.getAppId()).checkOtherBidProcessFinished(bidproject);
            if (tips != null) {
            	StringBuilder sb = new StringBuilder();
            	sb.append(ResManager.loadKDString("存在未办理完成的业务单据，请处理完成后再进行重新回标", "BidDecisionListUI_44", "scm-bid-formplugin", new Object[0]));
            	sb.append('\n');
            	sb.append(tips);
                this.getView().showMessage(sb.toString());
                args.setCancel(true);
                return ;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
        	// Redraws the whole form from the model after a save or submit.
        	this.getView().updateView();
        }
    }

    /**
     * Rebuilds the section entry from scratch. Existing rows are cleared, then one row is added
     * per opening section, in the opening's order, with its name and srcsectionid. That link is
     * what addNotExsitSubEntryFromBidOpen and the purchase-detail popup use later to find the
     * source section.
     */
    protected void setEntryFields(DynamicObject bidopen, DynamicObject dataEntity) {
        DynamicObjectCollection openSections = bidopen.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
        sections.clear();
        openSections.forEach( openSection ->{
            DynamicObject section = sections.addNew();
            section.set("sectionname", openSection.get("sectionname"));
            // 关联开标单分包
            section.set("srcsectionid", openSection.getPkValue());
            DynamicObjectCollection openSupplierEntry = openSection.getDynamicObjectCollection("supplierentry");
            this.setSubEntryFields(section, openSupplierEntry);
        });
        // 将所有分包行标记为推送变更
        sections.forEach(entry ->{
            // Runs after every row exists, so each rebuilt section row gets the push-changed flag,
            // including sections whose supplier list ended up empty.
            entry.getDataEntityState().setPushChanged(true);
        });
    }

    /**
     * Clears, then refills, one section's supplier rows. Rows with untenderflag true are skipped,
     * so a section where every supplier was abandoned keeps an empty supplier entry.
     */
    protected void setSubEntryFields(DynamicObject section, DynamicObjectCollection openSupplierEntry) {
        DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
        supplierEntry.clear();
        openSupplierEntry.forEach(entry ->{
            // 跳过废标的供应商分录
            boolean untenderflag = entry.getBoolean("untenderflag");
            if (untenderflag) {
                return;
            }
            DynamicObject newSupplierEntry = supplierEntry.addNew();
            this.setSupplierEntryData(entry, newSupplierEntry);
        });
    }
    
    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
        // Runs on every bind, including when a saved bill is reopened and the opening is found
        // through sourceid. Supplier rows that the opening has gained since the bill was built are
        // then appended to the matching sections.
        DynamicObject bidopen = this.getBidOpenData();
        if (bidopen == null) {
        	return;
        }
    	// 本轮开标数据表体数据缓存,map嵌套map,key为分包id
        Map<Object, Map<Object, DynamicObject>> openEntryDataMap = getBidOpenEntryData(bidopen);
        this.addNotExsitSubEntryFromBidOpen(openEntryDataMap);
    }
    
    /**
     * For each bill section, the cached map for its srcsectionid loses every id already linked
     * through srcentryid, and what remains is copied in. For example, opening rows 11, 12 and 13
     * against bill rows linked to 11 and 13 leave only 12 to add. The cached maps are changed in
     * place, so a map from getBidOpenEntryData serves one call only.
     */
    public void addNotExsitSubEntryFromBidOpen(Map<Object, Map<Object, DynamicObject>> openEntryDataMap) {
    	if (openEntryDataMap.isEmpty()) {
    		return;
    	}
    	DynamicObject dataEntity = this.getModel().getDataEntity(true);
    	DynamicObjectCollection bidSection = dataEntity.getDynamicObjectCollection("bidsection");
    	bidSection.forEach( section ->{
    		Object srcSectionId = section.get("srcsectionid");
    		// 缓存的本轮对应分包id的供应商分录数据
    		Map<Object, DynamicObject> subEntryMap = openEntryDataMap.get(srcSectionId);
    		DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
    		// 从缓存中移除供应商分录中已存在的数据
    		supplierEntry.forEach( entry ->{
    			Object srcEntryId = entry.get("srcentryid");
    			subEntryMap.remove(srcEntryId);
    		});
    		// 剩余数据是未拆入的，进行拆入
    		subEntryMap.forEach((key, value) ->{
    			DynamicObject newEntry = supplierEntry.addNew();
    	        this.setSupplierEntryData(value, newEntry);
    		});
    	});

    }

    /**
     * Builds a map of section id to (supplier entry id to entry) from the opening. Abandoned
     * suppliers are left out the same way setSubEntryFields leaves them out. A section whose
     * suppliers are all abandoned still gets an empty inner map.
     */
    public Map<Object, Map<Object, DynamicObject>> getBidOpenEntryData(DynamicObject bidopen){
    	Map<Object, Map<Object, DynamicObject>> openEntryDataMap = new HashMap<>(16);
    	DynamicObjectCollection bidSection = bidopen.getDynamicObjectCollection("bidsection");
    	bidSection.forEach( section ->{
    		Object sectionId = section.getPkValue();
    		Map<Object, DynamicObject> subEntryDataMap = openEntryDataMap.computeIfAbsent(sectionId, k -> new HashMap<>(16));
    		DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
    		supplierEntry.forEach( entry ->{
    			boolean unTerderFlag = entry.getBoolean("untenderflag");
    			// 供应商分录未废标拆入
    			if (unTerderFlag) {
    				return;
    			}
    			Object detailId = entry.getPkValue();
    			subEntryDataMap.put(detailId, entry);
    		});
    	});
    	return openEntryDataMap;
    }
    
    @Override
    public void afterBindData(EventObject e) {
            super.afterBindData(e);
            EntryGrid sectionEntryGrid = this.getView().getControl("bidsection");
            sectionEntryGrid.addRowClickListener(this);
            // Selects and row-clicks index 0 so the first section is focused;
            // getFocusBidSectionData and the purchase-detail click both read this focus row.
            sectionEntryGrid.selectRows(0, true);
            
        	// 设置默认锁定第一行
            sectionEntryGrid.entryRowClick(0);
            
            // 根据开标单的开标类型设置字段可用性
            this.setFieldVisiableAndEnable();
            
            // 设置分页容器可见性
            this.setSplitContainerVisiable(this.getModel().getDataEntity());
            
            // Uses the round type saved on the bill rather than the opening's opentype, so a type
            // the user changed still drives visibility after reload.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String type = dataEntity.getString("type");
            // 根据本轮回标类型来设置附件字段的可见性
            this.setFileEntryVisible(type);
    }

    protected void setFieldVisiableAndEnable() {
        DynamicObject bidopen = this.getBidOpenData();
        if (bidopen == null) {
        	return;
        }
        String type = bidopen.getString("opentype");
        // The round type stays editable only when the opening's opentype is MULTI; any other type
        // keeps the value setBillHeadFields copied. answerquestionflag is shown only when the
        // project's bidanswerquestion flag is set.
        if ("MULTI".equals(type)) {
            this.getView().setEnable(Boolean.TRUE, new String[] { "type" });
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] { "type" });
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean bidAnswerQuestionFlag = dataEntity.getBoolean("bidproject.bidanswerquestion");
        this.getView().setVisible(bidAnswerQuestionFlag, new String[] {"answerquestionflag"});
    }
    
    protected void setBillHeadFields(DynamicObject bidopen, DynamicObject dataEntity) {
        dataEntity.set("billno", this.getBillno(dataEntity));
        // 开标类型
        String opentype = bidopen.getString("opentype");
        dataEntity.set("type", opentype);
        
        // The opening's project key feeds two loads: a load limited to four fields, whose
        // deadlines are copied at once and whose currentstep ends up in laststep, and a full
        // reload of bidproject further down.
        DynamicObject bidProject = bidopen.getDynamicObject("bidproject");
        // 获取到招标项目，保存字段后续使用
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
            this.getAppId() + "_project", "bidopendeadline,techbackbidtime,busbackbidtime,currentstep");
        // 下次开标截止时间
        dataEntity.set("bidopendeadline", project.get("bidopendeadline"));
        // 下次技术标回标截止时间
        dataEntity.set("techbackbidtime", project.get("techbackbidtime"));
        // 下次商务标回标截止时间
        dataEntity.set("busbackbidtime", project.get("busbackbidtime"));
        // 招标项目、来源id、组织
        String bidProjectF7Name = "bid".equalsIgnoreCase(getAppId()) ? "bidproject_f7" :"rebm_bidproject_f7";
        // An app id of "bid" picks bidproject_f7 and any other app picks rebm_bidproject_f7. For
        // this class's package, getAppId yields bid.
        dataEntity.set("bidproject", BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),bidProjectF7Name));
        // sourceid keeps the opening's key, which getBidOpenData falls back on when the show
        // parameter is absent, as on reopening a saved bill.
        dataEntity.set("sourceid", bidopen.getPkValue());
        
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        dataEntity.set("source", source);
        dataEntity.set("org", bidopen.get("org"));
        
        // 查询已经回标的轮次
        DynamicObjectCollection bills = QueryServiceHelper.query(this.getBillId(), "id", new QFilter[] {new QFilter("bidproject", "=", bidProject.getPkValue())});
        // The round is one more than the number of bills of this form already on the project,
        // counted with no status filter. For example, two earlier bills give round 3, and rounds
        // holds that number passed through toChinese inside the localized label.
        dataEntity.set("round", bills.size() + 1);
        dataEntity.set("rounds", String.format(ResManager.loadKDString("第%s轮", "BidReBackBidEdit_2", "scm-bid-formplugin", new Object[0]), 
        		BidOpenServiceImpl.toChinese(String.valueOf(bills.size() + 1))));// 轮次
        
        dataEntity.set("bidpublishid", bidopen.get("bidpublishid"));
        boolean isOnlineEval = bidopen.getBoolean("isonlineeval");
        dataEntity.set("isonlineeval", isOnlineEval);
        
        List<QFilter> qFilters = new ArrayList<QFilter>(16);
        qFilters.add(new QFilter("bidproject", "=", bidProject.getPkValue()));
        // Evaluations must belong to the same project with status not XX or X. A non-MULTI opening
        // also needs evaltype equal to the opening type. The same filter list is reused for online
        // evaluations.
        qFilters.add(new QFilter("billstatus", "not in", new String[] { "XX", "X" }));
        
        if (!"MULTI".equals(opentype)) {
            qFilters.add(new QFilter("evaltype", "=", opentype));
        }
        
        // 评标单id集合
        List<Long> evaluationIds = new ArrayList<>(16);

        DynamicObjectCollection bidevaltion = QueryServiceHelper.query(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
            String.join(",", "id", "billstatus"), qFilters.toArray(new QFilter[0]));
        // Stored as id@@@status### pairs by getIdAndBillstatus. The ids are also kept for the
        // clarification lookups, which run only when at least one evaluation matched.
        if ((bidevaltion != null) && (bidevaltion.size() > 0)) {
            dataEntity.set("evaltioninfo", this.getIdAndBillstatus(bidevaltion));
            // 评标单id集合
            evaluationIds = bidevaltion.stream().map(eval -> {return eval.getLong("id");}).collect(Collectors.toList());
        }
        
        // 如果是在线评标，查询在线评标单
        if (isOnlineEval) {
            // Online evaluations are looked up only when the opening has isonlineeval set.
            DynamicObjectCollection onlinebideval = QueryServiceHelper.query(
                FormTypeConstants.getFormConstant("onlinebideval", this.getClass()), String.join(",", "id", "billstatus"),
                qFilters.toArray(new QFilter[0]));
            if ((onlinebideval != null) && (onlinebideval.size() > 0)) {
                dataEntity.set("onlineevalinfo", this.getIdAndBillstatus(onlinebideval));
            }
        }
        
        // 查询评标单上的，澄清质疑取值
        if (!evaluationIds.isEmpty()) {
            // 查询多轮澄清单
            DynamicObjectCollection multiquestclarifys = QueryServiceHelper.query(
                FormTypeConstants.getFormConstant("multiquestclarify", this.getClass()), "id",
                new QFilter[] { new QFilter("bidevaluationid", "in", evaluationIds),
                        new QFilter("billstatus", "not in", new String[] { "INVALIDXX", "INVALID" }) });
            // Each id is followed by @@@, so ids 7 and 9 give 7@@@9@@@. With no rows, the field is
            // not set at all.
            if (multiquestclarifys.size() != 0) {
                StringBuilder sb = new StringBuilder();
                multiquestclarifys.forEach(clarify -> {
                    sb.append(clarify.getLong("id"));
                    sb.append("@@@");
                });
                dataEntity.set("mulqusclarifyids", sb.toString());
            }
            
            DynamicObjectCollection questclarifys = QueryServiceHelper.query(
                FormTypeConstants.getFormConstant("questionclarify", this.getClass()), "id",
                new QFilter[] { new QFilter("bidevaluationid", "in", evaluationIds),
                        new QFilter("billstatus", "not in", new String[] { "INVALIDXX", "INVALID" }) });
            // Same joining as above, for the single clarification form, written to qusclarifyids.
            if (questclarifys.size() != 0) {
                StringBuilder sb = new StringBuilder();
                questclarifys.forEach(clarify -> {
                    sb.append(clarify.getLong("id"));
                    sb.append("@@@");
                });
                dataEntity.set("qusclarifyids", sb.toString());
            }
        }
        
        // queryOne keeps a single decision of the project that is not in status XX or X, and its
        // id is stored only when one exists.
        DynamicObject decision = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("decision", this.getClass()), "id",
            new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "not in", new String[] { "XX", "X" }) });
        
        if (decision != null) {
            dataEntity.set("decisionid", decision.getLong("id"));
        }
        // laststep
        dataEntity.set("laststep", project.get("currentstep"));
    }

    protected String getIdAndBillstatus(DynamicObjectCollection bidevaltion) {
        StringBuilder sb = new StringBuilder();
        bidevaltion.forEach(eval -> {
            long id = eval.getLong("id");
            String billstatus = eval.getString("billstatus");
            sb.append(id);
            sb.append("@@@");
            sb.append(billstatus);
            sb.append("###");
        });
        return sb.toString();
    }
    
    /**
     * Uses the code rule bound to this form id when one exists. Otherwise it falls back to the
     * current time formatted as yyyyMMddHHmmss, a 14-digit string to the second.
     */
    public String getBillno(DynamicObject dataEntity) {
    	// 根据单据类型获取编码规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(this.getBillId(), dataEntity, null);
        String code = null;
        if (null != codeRule) {
            code = CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
        } else {
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar calendar  = Calendar.getInstance();
            code = df.format(calendar.getTime());
        }
        return code;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is examined, and the identity check drops events whose
        // old and new values are the same object.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        if(newValue == oldValue) {
        	return;
        }
        String name = e.getProperty().getName();
        switch (name) {
            // Both time handlers clear the edited field when its check fails. If clearing raises
            // this event again, the null guard at the top of each handler ends it.
            case "endtime":
                this.endTimeChanged((Date) newValue);
                break;
            case "openendtime":
                this.openTimeChanged((Date) newValue);
                break;
            case "type" :
            	// A cleared round type is put back to its previous value with a tip. A real change
            	// re-applies attachment and price visibility for the new type.
            	if (null == newValue) {
            		this.getModel().setValue("type", oldValue);
            		this.getView().showTipNotification(ResManager.loadKDString("本轮回标类型不允许为空。", "BidReBackBidEdit_5", "scm-bid-formplugin", new Object[0]));
            		return ;
            	} else {
            		this.setFileEntryVisible((String)newValue);
            	}
            	break;
        }
    }
    
    // 设置附件字段可见性
    public void setFileEntryVisible (String type) {
        // TECHNICAL hides commercial attachments and every price field, and shows technical,
        // tender and other attachments.
        if ("TECHNICAL".equals(type)) {
	    	this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_comattach"});
	    	this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_tenderprice","supplier_taxrate"
	    	, "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration"});
	    	this.getView().setVisible(Boolean.TRUE, new String[] {"supplier_techattach","supplier_tenattach"
	    			, "supplier_otherattach"});
        } else if ("BUSSINESS".equals(type)) {
        	// For BUSSINESS, the technical attachment is hidden. Tender and other attachments are
        	// hidden only when the project's doctype is MULTI and bidopentype is TECHBUSINESS; in
        	// other cases their visibility stays as it was. Commercial attachments and price
        	// fields are then shown.
        	this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_techattach"});
        	DynamicObject dataEntity = this.getModel().getDataEntity(true);
        	DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        	bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), this.getAppId() + "_project", "doctype,bidopentype");
        	String doctype = bidProject.getString("doctype");
        	String bidopentype = bidProject.getString("bidopentype");
        	if ("MULTI".equals(doctype)) {
        		if ("TECHBUSINESS".equals(bidopentype)) {
        			this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_tenattach","supplier_otherattach"});
        		}
        	}

        	this.getView().setVisible(Boolean.TRUE, new String[] {"supplier_comattach"});
        	this.getView().setVisible(Boolean.TRUE, new String[] {"supplier_tenderprice","supplier_taxrate"
	    	, "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration"});
        	
        } else {
	    	// Any other type, null included, shows every attachment and price field.
	    	this.getView().setVisible(Boolean.TRUE, new String[] {"supplier_techattach","supplier_tenattach"
	    			, "supplier_otherattach", "supplier_comattach"});
	    	this.getView().setVisible(Boolean.TRUE, new String[] {"supplier_tenderprice","supplier_taxrate"
	    	, "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration"});
        }
    }
    
    /**
     * With a deadline set, a deadline later than the new opening time clears the opening time.
     * Only when no deadline is set is the opening time compared with now. For example, a 10:00
     * deadline with a 09:00 opening clears it, while equal times pass because after is strict.
     */
    public void openTimeChanged(Date newValue) {
        if (newValue == null) {
            return;
        }
        Date endTime = (Date) this.getModel().getValue("endtime");
        if (endTime != null) {
            if (endTime.after(newValue)) {
                this.getModel().setValue("openendtime", null);
                this.getView().showTipNotification(ResManager.loadKDString("本轮开标时间不得早于回标截止时间。", "BidReBackBidEdit_3", "scm-bid-formplugin", new Object[0]));
                return;
            }
        }
        Date curDate = new Date();
        // 判断是否早于当前时间
        if ((endTime == null) && (curDate.after(newValue))) {
        	this.getModel().setValue("openendtime", null);
            this.getView().showTipNotification(ResManager.loadKDString("本轮开标时间不得早于当前时间。", "BidReBackBidEdit_4", "scm-bid-formplugin", new Object[0]));
        }
    }

    /**
     * A deadline already in the past is cleared first. Then one later than a set opening time is
     * cleared. With no opening time, only the past check applies.
     */
    public void endTimeChanged(Date newValue) {
        Date curDate = new Date();
        if (newValue == null) {
            return;
        }
        // 判断是否早于当前时间
        if (curDate.after(newValue)) {
            this.getModel().setValue("endtime", null);
            this.getView().showTipNotification(ResManager.loadKDString("回标截止时间不得早于当前时间。", "BidReBackBidEdit_0", "scm-bid-formplugin", new Object[0]));
            return;
        }

        // 判断是否晚于开标日期
        Date openendtime = (Date) this.getModel().getValue("openendtime");
        if (openendtime == null) {
            return;
        }
        if (newValue.after(openendtime)) {
        	this.getModel().setValue("endtime", null);
            this.getView().showTipNotification(ResManager.loadKDString("回标截止时间不得晚于本轮开标时间。", "BidReBackBidEdit_1", "scm-bid-formplugin", new Object[0]));
        }
    }
    
    /**
     * 返回开标对象。
     */
    protected DynamicObject getBidOpenById(Object bidOpenId) {
        // Loads the full opening record of the form that FormTypeConstants maps to bidopen for
        // this class.
        return BusinessDataServiceHelper.loadSingle(bidOpenId, FormTypeConstants.getFormConstant("bidopen", this.getClass()));
    }
    
    /**
     * 返回当前应用id。
     */
    protected String getAppId() {
        // Takes the third dot-separated segment of the runtime class name. For
        // kd.scm.bid.formplugin.bill.BidReBackBidEdit that is bid, which prefixes form ids such as
        // bid_project and bid_bidopen_purdetail; a subclass in another package yields its own
        // segment.
        return this.getClass().getName().split("\\.")[2];
    }
    
    /**
     * 返回当前单据id。
     */
    protected String getBillId() {
        // Form id of the open view, used as the entity for code rules and for counting earlier
        // rounds.
        return this.getView().getFormShowParameter().getFormId();
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    	// Only clicks on the purdetail column act; others are ignored.
    	String fieldKey = cellClickEvent.getFieldKey();
    	if ("purdetail".equals(fieldKey)) {
    		this.clickPurDetailFieldKey();
    	}
	}
    
    public DynamicObject getFocusBidSectionData () {
    	EntryGrid bidSectionGrid = this.getView().getControl("bidsection");
        // A focus row below zero means the section grid has nothing focused, and null is returned.
        int focusRow = bidSectionGrid.getEntryState().getFocusRow();
        if (focusRow < 0) {
        	return null;
        }
        return this.getModel().getEntryRowEntity("bidsection", focusRow);
    }
    
    public void setSupplierEntryData(DynamicObject bidOpenSupplierEntry, DynamicObject newSupplierEntry) {
        newSupplierEntry.set("supplier", bidOpenSupplierEntry.get("supplier"));
        newSupplierEntry.set("suppliercontact", bidOpenSupplierEntry.get("suppliercontact"));
        newSupplierEntry.set("contactphone", bidOpenSupplierEntry.get("contactphone"));
        newSupplierEntry.set("supplier_deposittype", bidOpenSupplierEntry.get("supplier_deposittype"));
        newSupplierEntry.set("supplier_deposit", bidOpenSupplierEntry.get("supplier_deposit"));
        newSupplierEntry.set("supplier_tenderdate", bidOpenSupplierEntry.get("supplier_tenderdate"));
        newSupplierEntry.set("supplier_isinvalid", bidOpenSupplierEntry.get("supplier_isinvalid"));
        newSupplierEntry.set("supplier_invalidreason", bidOpenSupplierEntry.get("supplier_invalidreason"));
        newSupplierEntry.set("supplier_manager", bidOpenSupplierEntry.get("supplier_manager"));
        newSupplierEntry.set("supplier_workday", bidOpenSupplierEntry.get("supplier_workday"));
        // 附件数据，分别加入各个附件
        this.copyAttach(newSupplierEntry.getDynamicObjectCollection("supplier_techattach"), bidOpenSupplierEntry.getDynamicObjectCollection("supplier_techattach"));
        this.copyAttach(newSupplierEntry.getDynamicObjectCollection("supplier_comattach"), bidOpenSupplierEntry.getDynamicObjectCollection("supplier_comattach"));
        this.copyAttach(newSupplierEntry.getDynamicObjectCollection("supplier_tenattach"), bidOpenSupplierEntry.getDynamicObjectCollection("supplier_tenattach"));
        this.copyAttach(newSupplierEntry.getDynamicObjectCollection("supplier_otherattach"), bidOpenSupplierEntry.getDynamicObjectCollection("supplier_otherattach"));
        // 投标金额/(含税)
        newSupplierEntry.set("supplier_tenderprice", bidOpenSupplierEntry.get("supplier_tenderprice"));
        // 开标税率乘以100后带入
        newSupplierEntry.set("supplier_taxrate", bidOpenSupplierEntry.getBigDecimal("supplier_taxrate") == null ? null : NumberUtil.multiply(bidOpenSupplierEntry.getBigDecimal("supplier_taxrate"), 100));
        newSupplierEntry.set("supplier_pricevat", bidOpenSupplierEntry.get("supplier_pricevat"));
        newSupplierEntry.set("supplier_exceptvat", bidOpenSupplierEntry.get("supplier_exceptvat"));
        newSupplierEntry.set("purdetail", bidOpenSupplierEntry.get("purdetail"));
        newSupplierEntry.set("supplier_illustration", bidOpenSupplierEntry.get("supplier_illustration"));
        newSupplierEntry.set("supplier_comment", bidOpenSupplierEntry.get("supplier_comment"));
        // srcentryid keeps the opening row id, which addNotExsitSubEntryFromBidOpen uses to tell
        // which opening rows are already on the bill.
        newSupplierEntry.set("srcentryid", bidOpenSupplierEntry.getPkValue());
        newSupplierEntry.set("supplier_istender", bidOpenSupplierEntry.get("supplier_istender"));
    }
    
    // 拷贝附件
    protected void copyAttach(DynamicObjectCollection newAttachFiles, DynamicObjectCollection oldAttachFiles) {  
		// Adds one row per source attachment row and carries over only fbasedataid; other columns
		// of the source rows are not copied.
		oldAttachFiles.stream().forEach(item -> {
			DynamicObject inviteAttach = newAttachFiles.addNew();
			inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
		});
    }
    
    protected void clickPurDetailFieldKey() {
    	DynamicObject focusBidSectionData = this.getFocusBidSectionData();
        EntryGrid supplierEntryGrid = this.getView().getControl("supplierentry");
        int focusRow = supplierEntryGrid.getEntryState().getFocusRow();
        if (focusRow < 0) {
        	return;
        }
        if (focusBidSectionData == null) {
        	return;
        }
        
        DynamicObjectCollection supplierEntry = focusBidSectionData.getDynamicObjectCollection("supplierentry");
        // The supplier grid's focus index is used directly as a position in the focused section's
        // supplierentry, which relies on the grid showing that section's suppliers.
        DynamicObject entry = supplierEntry.get(focusRow);
        
        DynamicObject supplier = entry.getDynamicObject("supplier");
        if (supplier == null) {
        	return;
        }
        long supplierId = (long) supplier.getPkValue();
        
        String focusSectioName = focusBidSectionData.getString("sectionname");
        DynamicObject bidOpenData = this.getBidOpenData();
        if (bidOpenData == null) {
        	return;
        }
        // Finds the opening section by name, case-insensitively, not by srcsectionid. Because of
        // findAny, any one match may be used when names repeat.
        Optional<DynamicObject> first = bidOpenData
        	.getDynamicObjectCollection("bidsection")
        	.stream()
        	.filter(section -> StringUtils.equalsIgnoreCase(focusSectioName, section.getString("sectionname")))
        	.findAny();
        if (!first.isPresent()) {
        	return;
        }
        // Keeps the section's supplierdetail rows whose pursupplier key equals the clicked
        // supplier; rows without pursupplier are skipped.
        DynamicObject section = first.get();
        // 收集供应商信息过滤后的数据
        Set<DynamicObject> purDetails = section.getDynamicObjectCollection("supplierdetail")
        	.stream()
        	.filter(supdetail -> supdetail.getDynamicObject("pursupplier") != null && supplierId == (long) supdetail.getDynamicObject("pursupplier").getPkValue())
        	.collect(Collectors.toSet());
        
        DynamicObject dataEntity = this.getModel().getDataEntity();
        
    	FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the app's bidopen_purdetail form (bid_bidopen_purdetail for this class) modally in
        // view status. It passes the filtered details, the opening section id and name, the
        // supplier id as a string, the project flags and the opening id from sourceid.
        formShowParameter.setFormId(this.getAppId() + "_bidopen_purdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("entryCurrentRowIndex", 0);
        formShowParameter.setCustomParam("billStatus", "O");
        formShowParameter.setCustomParam("supplierid", String.valueOf(supplierId));
        formShowParameter.setCustomParam("sectionId", String.valueOf(focusBidSectionData.get("srcsectionid")));
        formShowParameter.setCustomParam("purDetails", purDetails);
        formShowParameter.setCustomParam("isMaterialpur", dataEntity.getBoolean("bidproject.ismaterialpur"));
        formShowParameter.setCustomParam("isratebidding", dataEntity.getBoolean("bidproject.isratebidding"));
        formShowParameter.setCustomParam("bidType", dataEntity.get("bidproject.bidtype"));
        formShowParameter.setCustomParam("currentSupplierIndex", 0);
        formShowParameter.setCustomParam("sectionName", focusSectioName);
        formShowParameter.setCustomParam("bidOpenId", dataEntity.get("sourceid"));
        this.getView().showForm(formShowParameter);
    }
    
    @Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}

}
