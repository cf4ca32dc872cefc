/*
 * Form plugin for a bid project's opening and evaluation plan. It keeps the bid scope (doctype),
 * online or offline evaluation, score mode, score summary type and the technical/commercial
 * weights consistent with each other and with what the form shows. Field edits arrive in
 * propertyChanged, which hands each field to helpers that toggle visibility and enablement,
 * rebuild the evaluation-type entry bid_opentypeentry and its item sub-entry bid_openevalentry,
 * and recompute the weights. A doctype change on a plan that has moved off its defaults
 * (isBidPlanUpdated) waits for a Yes/No confirmation; the previous value is parked in the page
 * cache so confirmCallBack can restore it. Experts come from a multi-select list (createF7) or an
 * extraction form, and both results return through closedCallBack, matched by the callback id set
 * when the form was opened.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;

public class BidProjectOpenEvalPlanEditUI extends AbstractCommontDateChange implements BeforeF7SelectListener,
        BasedataFuzzySearchListener {

    /**
     * Control keys: BIDOPENEVALITEMFLEX is shown and hidden with the online-evaluation fields,
     * EVELITEMSPLITCONTAINER is the split container toggled by setTypeVisible and
     * showOnlinePageByIsOnlineEval, and OPENEVALPLANTABPAGE is refreshed after a doctype reset.
     */
    public static final String BIDOPENEVALITEMFLEX = "bidopenevalitementry1";
    public static final String EVELITEMSPLITCONTAINER = "evelitemsplitcontainer";
    public static final String OPENEVALBASEFLEX = "openevalbaseflex";
    public static final String OPENEVALPLANTABPAGE = "openevalplantabpage";
    /**
     * Default weight split, 0.6 technical plus 0.4 commercial, which adds up to weightSumNumber;
     * isBidPlanUpdated treats any other pair as a change to the plan, and MULTI scope and PART
     * summary restore this pair.
     */
    public final static BigDecimal techWeightValue = new BigDecimal("0.6");
    public final static BigDecimal comWeightValue = new BigDecimal("0.4");
    /**
     * Total the two weights must add up to: editing one weight sets the other to this value minus
     * the new one, e.g. 1 − 0.75 = 0.2500.
     */
    public final static BigDecimal weightSumNumber = new BigDecimal("1");

    /**
     * Operation keys for adding and inserting evaluation item rows; afterDoOperation fills in the
     * type of the affected row for them.
     */
    public static final String ADDEVALITEMENTRY = "addevalitementry";
    public static final String INSERTEVALITEMENTRY = "insertentry";
    /**
     * Page-cache key for the doctype value held before the latest change; propertyChanged writes
     * it and confirmCallBack reads it back when the user answers No.
     */
    public static final String CACHE_BID_DOCTYPE_OLDVALUE = "cachebiddoctypeoldvalue";

    /**
     * Applies view rules to freshly bound data. Online pages are shown with needClear false and
     * the scope layout with isAfterBind false, so an online plan keeps its template and type rows
     * and the document end dates are not cleared. The defaults filled in here (decision way,
     * weights) are followed by setDataChanged(false), so opening a record does not leave it marked
     * as changed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (dataEntity == null) {
            return;
        }
        // 机制引擎
        Boolean isOnlineEval = dataEntity.getBoolean("isonlineeval");
        String evaluatedmethod = dataEntity.getString("evaluatedmethod");
        Boolean isOnline = false;
        // evaluatedmethod "1" is the offline method (see propertyChanged); it forces the offline
        // page whatever the stored isonlineeval flag says.
        if (evaluatedmethod.equals("1")) {
            isOnline = false;
        } else {
            isOnline = isOnlineEval;
        }
        this.showOnlinePageByIsOnlineEval(isOnline, Boolean.FALSE);

        // 技术、商务框、招标范围（多标段、不分标段）删减标签
        this.showTechnicalCommercialByDocType(dataEntity.getString("doctype"), true);

        // 招标方式字段
        DynamicObject bidModel = dataEntity.getDynamicObject("bidmode");
        // The isonlineeval checkbox is shown only when the selected bid mode has bidevaluation
        // set; with no bid mode it stays hidden.
        Boolean bidModelHasEvaluation = Boolean.FALSE;
        if (bidModel != null) {
            bidModelHasEvaluation = bidModel.getBoolean("bidevaluation");
        }
        // Checks the stored flag itself, not the isOnline value worked out above.
        if(isOnlineEval) {
        	this.setTypeVisible(dataEntity.getString("scoretype"));
        }
        this.getView().setVisible(bidModelHasEvaluation, new String[] {"isonlineeval"});
        
        // 评定方式
        DynamicObject evaluatedecideway = dataEntity.getDynamicObject("evaluatedecideway");
        // A record without a decision way gets the app-specific default from
        // getDefaultEvaluateDecideWay, loaded as a full bid_evaluatedecideway object and written
        // to the data entity before the field is refreshed.
        if (evaluatedecideway == null) {
            dataEntity.set("evaluatedecideway", BusinessDataServiceHelper.loadSingle(this.getDefaultEvaluateDecideWay(),
                    "bid_evaluatedecideway"));
            this.getView().updateView("evaluatedecideway");
        }
        // 评价权重
        if (dataEntity.getBigDecimal("techweight").compareTo(BigDecimal.ZERO) == 0
                && dataEntity.getBigDecimal("comweight").compareTo(BigDecimal.ZERO) == 0) {
            // Both weights at zero means neither was ever set. Only techweight is written here;
            // the techweight branch of propertyChanged then derives comweight as 1 − 0.6 = 0.4000.
            this.getModel().setValue("techweight", BidProjectOpenEvalPlanEditUI.techWeightValue);
        }
        // Keeps the defaults written above from counting as user changes.
        getModel().setDataChanged(false);
    }

    /**
     * Hooks this plugin into F7 opening for the evaluation template and the quotation scoring
     * scheme (both filtered in beforeF7Select), and into fuzzy search on suppliername when that
     * control exists on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit bidevalTemplate = (BasedataEdit) this.getView().getControl("bidevaltemplate");
        bidevalTemplate.addBeforeF7SelectListener(this);
        final BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("suppliername");
        if (null != basedataEdit) {
            basedataEdit.addBasedataFuzzySearchListener(this);
        }
        BasedataEdit quotationscoresch = (BasedataEdit) this.getView().getControl("quotationscoresch");
        quotationscoresch.addBeforeF7SelectListener(this);
        super.registerListener(e);
    }

    /**
     * 过滤已添加的供应商数据
     *
     */
    public void handleData(BasedataFuzzySearchEvent evt) {
        // Fuzzy-search callback for suppliername. It drops any result row whose first column
        // matches the primary key, as a string, of a supplier already chosen in supplierentry, so
        // the same supplier is not offered again. Entry rows with no supplier add null to the key
        // list.
        final List<Object> queryData = evt.getQueryData();
        final DynamicObjectCollection supplierEntryList = this.getModel().getEntryEntity("supplierentry");
        final List<String> supplierIdList = (List) supplierEntryList.stream().map(item -> {
            final DynamicObject supplierName = item.getDynamicObject("suppliername");
            if (null != supplierName) {
                return supplierName.getPkValue().toString();
            }
            return null;
        }).collect(Collectors.toList());
        queryData.removeIf(item -> {
            final List<Object> itemList = (List) item;
            if (supplierIdList.contains(itemList.get(0))) {
                return true;
            }
            return false;
        });
    }

    /**
     * Central dispatcher for field edits. Only the first change in the change set is examined.
     * When the new value is non-null and equal to the old one nothing more happens, but a
     * null-to-null change still falls through. Each branch below handles one field key; other
     * fields only set the page-cache flag.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Written before the no-op check, so every edit sets the flag, even one that changes
        // nothing.
        this.getPageCache().put("isChanged", "1");
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        if (null != newVal && newVal.equals(oldVal)) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity == null) {
            return;
        }

        String fieldKey = e.getProperty().getName();
        // 评标机制字段
        if (StringUtils.equals("evaluatedmethod", fieldKey)) {   	
	    	// Offline: both weights are hidden and the online page is turned off. The offline
	    	// branch of showOnlinePageByIsOnlineEval resets template, score type, score mode and
	    	// quotation scheme and deletes the type rows.
	    	if ("1".equals(newVal)) { //线下评标
				getView().setVisible(Boolean.FALSE, new String[] {"techweight"});
				getView().setVisible(Boolean.FALSE, new String[] {"comweight"});
				showOnlinePageByIsOnlineEval(Boolean.FALSE, Boolean.TRUE);
				return;
			} else {
				// Online method: BUSSINESS scope shows only comweight and any other scope shows
				// both. The page then follows the isonlineeval checkbox, with the template cleared
				// and the type rows rebuilt.
				String doctype = getModel().getDataEntity(true).getString("doctype");
				if ("BUSSINESS".equals(doctype)) {
					getView().setVisible(Boolean.TRUE, new String[] {"comweight"});
				} else {
					getView().setVisible(Boolean.TRUE, new String[] {"techweight"});
					getView().setVisible(Boolean.TRUE, new String[] {"comweight"});
				}
				Boolean isonlineeval = (Boolean) getView().getModel().getDataEntity(true).getBoolean("isonlineeval");
				showOnlinePageByIsOnlineEval(isonlineeval, Boolean.TRUE);
				return;
			}
        } else if (StringUtils.equals("isonlineeval", fieldKey)) {
            // 线下评标时不处理
        	String method = getView().getModel().getDataEntity(true).getString("evaluatedmethod");
        	// Checkbox changes are ignored while the method is offline, because the offline page
        	// is already in force.
        	if ("1".equals(method)) {
				return;
			}
            this.showOnlinePageByIsOnlineEval((Boolean) newVal, Boolean.TRUE);
        } else if (StringUtils.equals("bidevaltemplate", fieldKey)) {// 评标模板
        	 if (newVal == null) {
                 return;
             }
            // A cleared template leaves the plan as it is; a new one overwrites score mode, score
            // type, quotation scheme and every type and item row with the template's contents.
            String bidEvalTemplatePkValue = ((DynamicObject) newVal).getPkValue().toString();
            this.updateOpenTypeEntryByTemplate(bidEvalTemplatePkValue);
        } else if (StringUtils.equals("scoremode", fieldKey)) {// 评分方式
            if (newVal == null) {
                return;
            }
            // Switches the item grid between score and weight columns and renames the score-type
            // options to match.
            this.setEntryVisibleByScoreMode(newVal.toString());
        } else if (StringUtils.equals("scoretype", fieldKey)) {// 汇总方式
            if (newVal == null) {
                return;
            }
            String scoreType = newVal.toString();
            // Rebuilds the type rows for the new summary type before the template is cleared
            // below.
            this.setFlexStatusByScoreType(scoreType);
            // 修改汇总方式就把评标模板清空
            this.getModel().setValue("bidevaltemplate", null);
        } else if (StringUtils.equals("bidmode", fieldKey)) {
            // Hides the online-evaluation checkbox, and sets it to false, when the new bid mode
            // has no bidevaluation.
            this.showIsOnlineEvalByBidModel(dataEntity);
        } else if (StringUtils.equals(fieldKey, "doctype")) {
            // The previous doctype is cached for a possible rollback; when the field was empty
            // before, MULTI is cached, so answering No restores MULTI.
            if (oldVal == null) {
                this.getPageCache().put(BidProjectOpenEvalPlanEditUI.CACHE_BID_DOCTYPE_OLDVALUE,
                        BidOpenTypeEnum.MULTI.getValue());
            } else {
                this.getPageCache().put(BidProjectOpenEvalPlanEditUI.CACHE_BID_DOCTYPE_OLDVALUE, oldVal.toString());
            }
            // If the plan differs from its defaults, the user has to confirm because the reset
            // wipes it; the reset then runs in confirmCallBack. Otherwise the same reset steps run
            // at once, in the same order as there, provided the new value is not null.
            if (this.isBidPlanUpdated()) {
                final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("doctype", this);
                final String confirmTip =
                        ResManager.loadKDString("切换招标范围，将清除招标方案相关数据，是否继续？", "BidProjectOpenEvalPlanEditUI_0",
                                "scm-bid-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else if (newVal != null) {
                String docTypeStr = newVal.toString();
                this.propertyChange_UpdateViewByDocType(docTypeStr);
                this.deleteAllOpenEvalData();
                this.setScoreTypeItem(dataEntity.getString("scoremode"));
                this.showTechnicalCommercialByDocType(dataEntity.getString("doctype"), false);
                this.getView().updateView(BidProjectOpenEvalPlanEditUI.OPENEVALPLANTABPAGE);
                this.changeDoctype(dataEntity, docTypeStr);
            }
        } else if (StringUtils.equals("techweight", fieldKey)) {
            // Keeps techweight + comweight = 1. setScale(4, 4) rounds to four places with rounding
            // mode 4, ROUND_HALF_UP: techweight 0.6 gives comweight 0.4000. A cleared techweight
            // gives comweight 1.
            BigDecimal newTechWeight = BigDecimal.ZERO;
            if (newVal != null) {
                newTechWeight = new BigDecimal(newVal.toString());
                BigDecimal newComWeight = BidProjectOpenEvalPlanEditUI.weightSumNumber.subtract(newTechWeight).setScale(
                        4, 4);
                dataEntity.set("comweight", newComWeight);
            } else {
                dataEntity.set("comweight", BidProjectOpenEvalPlanEditUI.weightSumNumber);
            }
            this.getView().updateView("comweight");
        } else if (StringUtils.equals("comweight", fieldKey)) {
            // Mirror of the techweight branch: comweight 0.35 gives techweight 0.6500, and a
            // cleared comweight gives techweight 1.
            BigDecimal newComWeight = BigDecimal.ZERO;
            if (newVal != null) {
                newComWeight = new BigDecimal(newVal.toString());
                BigDecimal newTechWeight = BidProjectOpenEvalPlanEditUI.weightSumNumber.subtract(newComWeight).setScale(
                        4, 4);
                dataEntity.set("techweight", newTechWeight);
            } else {
                dataEntity.set("techweight", BidProjectOpenEvalPlanEditUI.weightSumNumber);
            }
            this.getView().updateView("techweight");
        } else if (StringUtils.equals(fieldKey, "type") || StringUtils.equals(fieldKey, "score") || StringUtils.equals(fieldKey, "weight")) {
            // Any edit to an item's type, score or weight recomputes the weights; changeDetailData
            // does nothing unless evaluation is online with SUM summary.
            this.changeDetailData();
        }
    }

    /**
     * Sets the opening fields that follow the bid scope. MULTI gets backbidway totaltechnical,
     * bidopentype UNIONOPEN and evaluatedmethod "0" rather than the offline "1", and shows the
     * first two. Any other scope clears and hides backbidway and bidopentype and leaves
     * evaluatedmethod as it is. The resulting values are then handed to the inherited plan-time
     * helpers.
     */
    public void changeDoctype(final DynamicObject dataEntity, final String docTypeStr) {
        if (StringUtils.equals("MULTI", docTypeStr)) {
            this.getModel().setValue("backbidway", "totaltechnical");
            this.getModel().setValue("bidopentype", "UNIONOPEN");
            this.getModel().setValue("evaluatedmethod", "0");
            this.getView().setVisible(Boolean.TRUE, new String[] {"backbidway", "bidopentype"});
        } else {
            this.getModel().setValue("backbidway", "");
            this.getModel().setValue("bidopentype", "");
            this.getView().setVisible(Boolean.FALSE, new String[] {"backbidway", "bidopentype"});
        }
        this.getView().updateView("backbidway");
        this.getView().updateView("bidopentype");
        this.getView().updateView("evaluatedmethod");

        DynamicObject bidModel = (DynamicObject) this.getModel().getValue("bidmode");
        // toString on these values works because backbidway and bidopentype were set just above,
        // to a code or to an empty string.
        this.setVisitBackPlantime(docTypeStr, this.getModel().getValue("backbidway").toString());
        this.setVisitTypePlantime(docTypeStr, this.getModel().getValue("bidopentype").toString(), bidModel);
        this.cleanPlanDate(6, 11);
    }

    /**
     * Reports whether the plan has moved away from the state a doctype reset produces. It is true
     * when bidopentype is not UNIONOPEN, the decision way is missing or not the default, either
     * weight differs from 0.6/0.4, online evaluation is on, or any expert row exists; it is false
     * when there is no data entity. Example: UNIONOPEN, default decision way, weights 0.6 and 0.4,
     * offline and no experts gives false, so the doctype switch goes ahead without asking.
     */
    public boolean isBidPlanUpdated() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (dataEntity == null) {
            return false;
        }
        if (!StringUtils
                .equals(dataEntity.getString("bidopentype"), BidOpenSelectTypeEnum.UNIONOPEN.getValue())) {
            return true;
        }
        final DynamicObject evaluateDecideWay = dataEntity.getDynamicObject("evaluatedecideway");
        if (evaluateDecideWay == null) {
            return true;
        }
        if (evaluateDecideWay != null) {
            if (!StringUtils.equals(evaluateDecideWay.getPkValue().toString(), this.getDefaultEvaluateDecideWay())) {
                return true;
            }
        }
        if (dataEntity.getBigDecimal("techweight").compareTo(BidProjectOpenEvalPlanEditUI.techWeightValue) != 0) {
            return true;
        }
        if (dataEntity.getBigDecimal("comweight").compareTo(BidProjectOpenEvalPlanEditUI.comWeightValue) != 0) {
            return true;
        }
        if (dataEntity.getBoolean("isonlineeval")) {
            return true;
        }
        final DynamicObjectCollection proficientEntry = dataEntity.getDynamicObjectCollection("bid_proficiententry");
        if (proficientEntry != null && proficientEntry.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * MULTI shows the bid-open type, the separate-document flag and both document end dates. Any
     * other scope forces UNIONOPEN and isseparatedoc false and hides both fields; when biddocument
     * is set, only the end date of the matching scope is shown. Without biddocument the end-date
     * visibility is left unchanged.
     */
    public void propertyChange_UpdateViewByDocType(final String docTypeStr) {
        if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {// 多标段
            this.getView().setVisible(Boolean.TRUE, new String[] {"bidopentype"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"isseparatedoc"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"technicaldocenddate"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"commercialdocenddate"});
        } else {// 非多标段
            this.getModel().setValue("bidopentype", BidOpenSelectTypeEnum.UNIONOPEN.getValue());
            this.getView().setVisible(Boolean.FALSE, new String[] {"bidopentype"});
            this.getModel().setValue("isseparatedoc", Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, new String[] {"isseparatedoc"});
            final boolean isBidDocument = (Boolean) this.getModel().getValue("biddocument");
            if (isBidDocument) {
                if (docTypeStr.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {// 技术
                    this.getView().setVisible(Boolean.TRUE, new String[] {"technicaldocenddate"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"commercialdocenddate"});
                } else if (docTypeStr.equals(BidOpenTypeEnum.BUSSINESS.getValue())) {// 商务
                    this.getView().setVisible(Boolean.TRUE, new String[] {"commercialdocenddate"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"technicaldocenddate"});
                }
            }
        }
    }

    /**
     * Returns the evaluation part of the plan to its starting state: no template, SUM summary,
     * STANDARD score mode, offline, default decision way, and no type rows (which hold the
     * evaluation items) or expert rows. Weights and bidopentype are set by other steps of the
     * doctype reset.
     */
    public void deleteAllOpenEvalData() {
        this.getModel().setValue("bidevaltemplate", null);
        this.getModel().setValue("scoretype", ScoreType.SUM.getVal());
        this.getModel().setValue("scoremode", ScoreMode.STANDARD.getVal());
        this.getModel().setValue("isonlineeval", Boolean.FALSE);
        this.getModel().setValue("evaluatedecideway", this.getDefaultEvaluateDecideWay());
        this.getModel().deleteEntryData("bid_opentypeentry");
        this.getModel().deleteEntryData("bid_proficiententry");
    }

    /**
     * Narrows the F7 lists. Both pickers need an org on the bill and cancel the F7 with a tip when
     * it is missing. The two checks are separate if statements, not else-if, and each returns only
     * on its own missing-org path.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent arg0) {
        String fieldKey = arg0.getProperty().getName();
        if (StringUtils.equals(fieldKey, "bidevaltemplate")) {// 评标模板
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择采购组织。", "BidProjectOpenEvalPlanEditUI_1",
                                "scm-bid-formplugin", new Object[0]));
                arg0.setCancel(true);
                return;
            }
            // Template list: evaltype must equal the bill's doctype, the template's org must be
            // the bill's org or one of its superiors returned for view number "02", and
            // entitytypeid must equal bid_bidevaltemplate when the form belongs to the "bid" app
            // and must differ from it otherwise.
            String docTypeStr = dataEntity.getString("doctype");
            ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
            QFilter qFilter = new QFilter("evaltype", "=", docTypeStr);
            long orgIdLong = org.getLong("id");
            final List<Long> parentOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgIdLong);
            parentOrgIds.add(orgIdLong);
            qFilter.and(new QFilter("org", "in", parentOrgIds));
            if ("bid".equals(getModel().getDataEntityType().getAppId())) {
                qFilter.and(new QFilter("entitytypeid", "=", "bid_bidevaltemplate"));
            } else {
                qFilter.and(new QFilter("entitytypeid", "!=", "bid_bidevaltemplate"));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        } if (StringUtils.equals(fieldKey, "quotationscoresch")) {// 报价评分方案
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择采购组织。", "BidProjectOpenEvalPlanEditUI_13",
                                "scm-bid-formplugin", new Object[0]));
                arg0.setCancel(true);
                return;
            }
            // Quotation scoring schemes are limited to the bill's exact org, with no superiors.
            final Object orgId = org.getPkValue();
            final QFilter qFilter = new QFilter("org", "=", orgId);
            final ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Handles two operation keys by opening child forms whose results come back through
     * closedCallBack.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("extractproficient", operateKey)) {// 抽取专家
            // A primary key of "0" is treated as an unsaved bill: the user is told to save first
            // and the extraction form is not opened.
            String id = this.getModel().getDataEntity().getPkValue().toString();
            if ("0".equals(id)) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请先保存本单据。", "BidProjectOpenEvalPlanEditUI_2",
                                        "scm-bid-formplugin", new Object[0]));
                return;
            }
            final Map<String, Object> extractMap = new HashMap<>();
            extractMap.put("formId", FormTypeConstants.getFormConstant("extract_proficient", this.getClass()));
            FormShowParameter extractPara = null;
            // A value of one space counts as no earlier extraction record; any other value is
            // passed to the child form as oldExtractId.
            String extractId = String.valueOf(this.getModel().getValue("extractrecoid"));
            if (extractId.equals(" ")) {
                extractId = null;
            }
            extractPara = FormShowParameter.createFormShowParameter(extractMap);
            if (extractId != null) {
                extractPara.setCustomParam("oldExtractId", extractId);
            }
            extractPara.setStatus(OperationStatus.ADDNEW);// 状态：新增
            extractPara.getOpenStyle().setShowType(ShowType.Modal);// 模态框
            // Primary keys of experts already in bid_proficiententry are sent as
            // existedProficient, together with this bill's id; rows with no expert are skipped.
            final ArrayList<String> existedProficientList = new ArrayList<>();
            int proficientCount = this.getModel().getEntryRowCount("bid_proficiententry");
            for (int i = 0; i < proficientCount; i++) {
                DynamicObject bidOpenProficient = this.getModel().getEntryRowEntity("bid_proficiententry", i);
                DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
                if ((proficient != null) && (proficient.getPkValue() != null)) {
                    existedProficientList.add(proficient.getPkValue().toString());
                }
            }
            extractPara.setCustomParam("existedProficient", existedProficientList);
            extractPara.setCustomParam("bidproject", this.getModel().getDataEntity().getLong("id"));
            // closedCallBack matches this callback id to read the extraction result.
            extractPara.setCloseCallBack(new CloseCallBack(this, "extractproficient"));
            this.getView().showForm(extractPara);
        } else if (StringUtils.equals("addproficient", operateKey)) {// 添加专家
            // Opens a multi-select expert list that leaves out experts already in the entry; its
            // callback id is the list's form id, which closedCallBack matches.
            final ListShowParameter para =
                    this.createF7(FormTypeConstants.getFormConstant("proficient_f7", this.getClass()),
                            "bid_proficiententry", "proficient");
            this.getView().showForm(para);
        }
        // Runs for every operation, including ones not handled above: each bid_opentypeentry row
        // is flagged with setPushChanged(true).
        DynamicObjectCollection openTypeEntry = this.getModel().getEntryEntity("bid_opentypeentry");
        for (final DynamicObject openTypeEntryRow : openTypeEntry) {
            openTypeEntryRow.getDataEntityState().setPushChanged(true);
        }
    }

    /**
     * Post-processing after operations: fills in the type of a newly added or inserted evaluation
     * item, sets column properties when the bill status is not "A", selects a lone type row after
     * save or submit, and reapplies the scope layout and weights after a successful unsubmit or
     * unaudit.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity == null) {
            return;
        }
        if (StringUtils.equals(BidProjectOpenEvalPlanEditUI.ADDEVALITEMENTRY, key)
                || StringUtils.equals(BidProjectOpenEvalPlanEditUI.INSERTEVALITEMENTRY, key)) {// 添加评审项或插入评审项
            // 并列模式的初始化
            String scoreType = (this.getModel().getValue("scoretype") == null) ? "" : this.getModel()
                    .getValue("scoretype").toString();
            // PART summary: the new item takes its type from the selected type row. activeRow
            // starts as the item count after the add; for an insert it becomes the first selected
            // item row, and with no selection the whole method returns, skipping every step below.
            if (ScoreType.PART.getVal().equals(scoreType)) {
                EntryGrid detailType = (EntryGrid) this.getControl("bid_openevalentry");
                IEntryOperate operate = detailType.getModel();
                int activeRow = operate.getEntryRowCount("bid_openevalentry");
                if (StringUtils.equals(BidProjectOpenEvalPlanEditUI.INSERTEVALITEMENTRY, key)) {
                    int[] selects = detailType.getSelectRows();
                    if (selects.length == 0) {
                        return;
                    }
                    activeRow = selects[0];
                }
                // 获取评审类型
                final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bid_opentypeentry");
                // Type row 0 maps to TECHNICAL and any later row to COMMERCIAL, and no selection
                // also gives TECHNICAL; this matches the TECHNICAL-then-COMMERCIAL order in which
                // setFlexStatusByScoreType adds the two rows.
                final int[] selects = entryEntityGrid.getSelectRows();
                String detailTypeSValue = EvalItemType.DEFAULT.getVal();
                if ((selects == null) || (selects.length == 0)) {
                    detailTypeSValue = EvalItemType.TECHNICAL.getVal();
                } else {
                    if (selects[0] == 0) {
                        detailTypeSValue = EvalItemType.TECHNICAL.getVal();
                    } else {
                        detailTypeSValue = EvalItemType.COMMERCIAL.getVal();
                    }
                }
                // Add: the new row is the last one, so rowIndex = count − 1, e.g. 3 items gives
                // row 2, and a count of 0 is clamped to row 0. Insert: rowIndex is the selected
                // row itself.
                if (activeRow >= 0) {
                    int rowIndex = activeRow;
                    if (StringUtils.equals(BidProjectOpenEvalPlanEditUI.ADDEVALITEMENTRY, key)) {
                        if (activeRow == 0) {
                            rowIndex = 1;
                        }
                        rowIndex--;
                    }
                    this.getModel().setValue("type", detailTypeSValue, rowIndex);
                }
            }
            // Separately from the PART step above, any non-MULTI scope also sets the type from the
            // scope: TECHNICAL or COMMERCIAL for the two single scopes, DEFAULT otherwise.
            String docType = dataEntity.getString("doctype");
            // 只处理多标段之外的情况
            if (!BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                EntryGrid detailType = (EntryGrid) this.getControl("bid_openevalentry");
                IEntryOperate operate = detailType.getModel();
                int activeRow = operate.getEntryRowCount("bid_openevalentry");
                if (StringUtils.equals(BidProjectOpenEvalPlanEditUI.INSERTEVALITEMENTRY, key)) {
                    int[] selects = detailType.getSelectRows();
                    if (selects.length == 0) {
                        return;
                    }
                    activeRow = selects[0];
                }
                // Written to row activeRow − 1: after an add with 3 items that is row 2, the new
                // last row; for an insert with row 2 selected it is row 1. Nothing is written when
                // activeRow is 0.
                if (activeRow > 0) {
                    String detailTypeSValue = EvalItemType.DEFAULT.getVal();
                    if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docType)) {
                        detailTypeSValue = EvalItemType.TECHNICAL.getVal();
                    } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                        detailTypeSValue = EvalItemType.COMMERCIAL.getVal();
                    }
                    this.getModel().setValue("type", detailTypeSValue, activeRow - 1);
                }
            }
        }
        // Any bill status other than "A" sets column property "l" of the item type column and of
        // both expert columns to 55, the same values showTechnicalCommercialByDocType sets for
        // single scopes.
        String billStatus = dataEntity.getString("billstatus");
        if (!"A".equals(billStatus)) {
            final EntryGrid aptitudeEntryGrid = (EntryGrid) this.getControl("bid_openevalentry");
            aptitudeEntryGrid.setColumnProperty("type", "l", 55);
            final EntryGrid proficientEntryGrid = (EntryGrid) this.getControl("bid_proficiententry");
            proficientEntryGrid.setColumnProperty("proficient_technical", "l", 55);
            proficientEntryGrid.setColumnProperty("proficient_commercial", "l", 55);
        }
        if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
            DynamicObjectCollection openTypeEntry = this.getModel().getEntryEntity("bid_opentypeentry");
            if ((openTypeEntry != null) && (openTypeEntry.size() == 1)) {// 如果汇总方式当中只有1条评分类型数据，强制选中，评审项根据选中行显示
                final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bid_opentypeentry");
                entryEntityGrid.selectRows(0, true);
            }
        }
        // After a successful unsubmit or unaudit the scope layout is reapplied with isAfterBind
        // false, which also rewrites the weights or clears the other scope's end date. The weights
        // are then recomputed from the items when evaluation is online with SUM.
        if (StringUtils.equals("unsubmit", key) || StringUtils.equals("unaudit", key)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.showTechnicalCommercialByDocType(dataEntity.getString("doctype"), false);
                this.changeDetailData();
            }
        }
    }

    /**
     * Answer to the doctype confirmation raised in propertyChanged. Yes runs the full reset for
     * the new scope: field visibility, clearing of evaluation data, score-type captions, scope
     * layout with isAfterBind false, tab refresh and opening fields. Any other answer writes the
     * cached previous doctype back into the data entity and refreshes the field.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("doctype", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String docTypeStr = dataEntity.getString("doctype");
                this.propertyChange_UpdateViewByDocType(docTypeStr);
                this.deleteAllOpenEvalData();
                this.setScoreTypeItem(dataEntity.getString("scoremode"));
                this.showTechnicalCommercialByDocType(dataEntity.getString("doctype"), false);
                this.getView().updateView(BidProjectOpenEvalPlanEditUI.OPENEVALPLANTABPAGE);
                this.changeDoctype(dataEntity, docTypeStr);
            } else {
                this.getModel().getDataEntity()
                        .set("doctype", this.getPageCache().get(BidProjectOpenEvalPlanEditUI.CACHE_BID_DOCTYPE_OLDVALUE));
                this.getView().updateView("doctype");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Result of the expert list from createF7, whose callback id is the list form id. A null
        // return is ignored.
        if ((FormTypeConstants.getFormConstant("proficient_f7", this.getClass()).equals(actionId))
                && (closedCallBackEvent.getReturnData() != null)) {
            // 专家
            ListSelectedRowCollection returnObj = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            int num = returnObj.size();
            int beforeNum = this.getModel().getEntryRowCount("bid_proficiententry");
            final DynamicObjectType entryentityDT = this.getEntryType(this.getView().getEntityId(), "bid_proficiententry");
            if (num > 0) {
                // New rows are appended after the existing ones: with 2 rows already and 3 experts
                // selected, i runs from 2 to 4 and row i gets selection i − 2. Each row is built
                // from an empty object of the entry type and parented to the bill before the
                // expert key is set on it.
                for (int i = beforeNum; i < num + beforeNum; i++) {
                    final DynamicObject proficientEntry = new DynamicObject(entryentityDT);
                    proficientEntry.setParent(this.getModel().getDataEntity());
                    this.getModel().createNewEntryRow("bid_proficiententry", proficientEntry);
                    this.getModel().setValue("proficient", returnObj.get(i - beforeNum).getPrimaryKeyValue(), i);
                }
            }
        } else if ("extractproficient".equals(actionId) && (closedCallBackEvent.getReturnData() != null)) {// 抽取专家
            // The extraction result is a three-element array: [0] maps a condition label to the
            // experts drawn for it, [1] maps the same label to one comment per expert, and [2] is
            // the extraction record id stored in extractrecoid.
            Object[] resultObject = (Object[]) closedCallBackEvent.getReturnData();
            HashMap<String, DynamicObject[]> returnMap = (HashMap<String, DynamicObject[]>) resultObject[0];
            HashMap<String, String[]> conditionMap = (HashMap<String, String[]>) resultObject[1];
            Object extractId = resultObject[2];

            this.getModel().setValue("extractrecoid", extractId);
            final Map<String, DynamicObject> proficientMap = new HashMap<>();
            // proficientMap starts with the distinct experts already in the entry and grows with
            // each drawn expert; its size is used below to find the row just created.
            int proficientCount = this.getModel().getEntryRowCount("bid_proficiententry");
            for (int i = 0; i < proficientCount; i++) {
                DynamicObject bidOpenProficient = this.getModel().getEntryRowEntity("bid_proficiententry", i);
                DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
                if ((proficient != null) && (proficient.getPkValue() != null)) {
                    proficientMap.put(String.valueOf(proficient.getPkValue()), proficient);
                }
            }
            final DynamicObjectType entryentityDT = this.getEntryType(this.getView().getEntityId(), "bid_proficiententry");
            // Labels are built from the localized pattern with 1-based numbers, so a map of size 2
            // is read under the labels for 1 and 2; each condition's comment array needs at least
            // as many entries as its expert array.
            for (int i = 0; i < returnMap.size(); i++) {
                DynamicObject[] proficientArr =
                        returnMap.get(String.format(ResManager.loadKDString("条件%1$s", "BidProjectOpenEvalPlanEditUI_3",
                                "scm-bid-formplugin", new Object[0]), i + 1));
                final String[] commontArr =
                        conditionMap.get(String.format(ResManager.loadKDString("条件%1$s", "BidProjectOpenEvalPlanEditUI_3",
                                "scm-bid-formplugin", new Object[0]), i + 1));
                for (int j = 0; j < proficientArr.length; j++) {
                    final DynamicObject proficientEntry = new DynamicObject(entryentityDT);
                    proficientEntry.set("proficient", proficientArr[j]);
                    proficientEntry.setParent(this.getModel().getDataEntity());
                    proficientMap.put(String.valueOf(proficientArr[j].getPkValue()), proficientArr[j]);
                    this.getModel().createNewEntryRow("bid_proficiententry", proficientEntry);
                    // The comment goes to row proficientMap.size() − 1: with 2 existing experts
                    // the first drawn one makes the map size 3, so the comment lands on row 2, the
                    // row just created. The text fills the localized pattern with the condition
                    // number and that expert's comment.
                    this.getModel().setValue(
                            "proficient_comment",
                            String.format(
                                    ResManager.loadKDString("抽取条件%1$s:%2$s", "BidProjectOpenEvalPlanEditUI_4",
                                            "scm-bid-formplugin", new Object[0]), i + 1, commontArr[j]),
                            proficientMap.size() - 1);
                }
                // The model cache is refreshed once per condition, after that condition's rows are
                // added.
                this.getModel().updateCache();
            }
        }
    }

    /**
     * 创建多选批量添加的列表选择框，已在分录中的数据不再显示
     */
    public ListShowParameter createF7(final String formName, final String entryName, final String entryEntityName) {
        // Builds a modal multi-select list of audited records that are not already in the entry.
        // Existing ids come from the entryEntityName value of each row of entryName, parsed as
        // long. For the expert list the records are also limited to the orgs returned for view
        // number "02". The close callback id is formName, which closedCallBack compares against.
        final ListShowParameter para = ShowFormHelper.createShowListForm(formName, true);
        final EntryGrid proficientEntrys = (EntryGrid) this.getView().getControl(entryName);
        final IEntryOperate operate = proficientEntrys.getModel();
        final IDataModel model = this.getView().getModel();
        final int rowCount = operate.getEntryRowCount(entryName);
        Long[] ids = new Long[rowCount];
        for (int i = 0; i < rowCount; i++) {
            final DynamicObject entity = (DynamicObject) model.getValue(entryEntityName, i);
            final Object id = entity.get("id");
            ids[i] = Long.parseLong(id.toString());
        }
        final OpenStyle openStyle = para.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        para.setShowQuickFilter(true);
        // 设置该视图可以多选
        para.setMultiSelect(true);
        final List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("status", "=", BillStatusEnum.AUDITED.getVal()));
        qFilters.add(new QFilter("id", "not in", ids));
        if (FormTypeConstants.getFormConstant("proficient_f7", this.getClass()).equals(formName)) {
            final List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("02", false);
            qFilters.add(new QFilter("org", "in", orgIds));
        }
        para.getListFilterParameter().setQFilters(qFilters);
        para.setShowUsed(false);
        final CloseCallBack closeCallBack = new CloseCallBack(this, formName);
        para.setCloseCallBack(closeCallBack);
        return para;
    }

    /**
     * Gets the entry's row type by creating an empty bill of the given entity type and reading the
     * type of its entry collection; closedCallBack uses it to build new rows for
     * createNewEntryRow.
     */
    private DynamicObjectType getEntryType(final String parentBillId, final String entryId) {
        // 获取分录的动态对象类型
        final DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        final DynamicObject parent = new DynamicObject(parentDT);
        final DynamicObjectCollection entryCol = parent.getDynamicObjectCollection(entryId);
        final DynamicObjectType entryDT = entryCol.getDynamicObjectType();
        return entryDT;
    }

    /**
     * Rebuilds bid_opentypeentry for a summary type. The current rows are captured and the entry
     * emptied; rows of the kind that fits the new type are re-added, and when a row of the other
     * kind is met, or there were none, the standard set is added. The layout then follows the
     * summary type and a lone remaining row is selected. A null type leaves the entry empty.
     */
    private void setFlexStatusByScoreType(String scoreType) {
        DynamicObjectCollection openTypeEntry = this.getModel().getEntryEntity("bid_opentypeentry");
        this.getModel().deleteEntryData("bid_opentypeentry");
        if (scoreType == null) {
            return;
        }
        boolean isAddNew = false;
        // SUM: DEFAULT rows are copied in order up to the first other row; at that point, or when
        // the entry was empty, one DEFAULT row is added after whatever was copied.
        if (ScoreType.SUM.getVal().equals(scoreType)) {// 合并
            // 如果选的是商务标和技术标之外的评标类型
            if ((openTypeEntry != null) && (!openTypeEntry.isEmpty())) {
                for (DynamicObject openTypeEntryRow : openTypeEntry) {
                    if (EvalItemType.DEFAULT.getVal().equals(openTypeEntryRow.getString("evalparenttype"))) {
                        int i = this.getModel().createNewEntryRow("bid_opentypeentry");
                        this.getModel().setValue("evalparenttype", openTypeEntryRow.get("evalparenttype"), i);
                    } else {
                        isAddNew = true;
                        break;
                    }
                }
            } else {
                isAddNew = true;
            }
            if (isAddNew) {
                int i = this.getModel().createNewEntryRow("bid_opentypeentry");
                this.getModel().setValue("evalparenttype", EvalItemType.DEFAULT.getVal(), i);
            }
        } else {// 并列
            // 如果选的是商务标或技术标的评标类型
            if ((openTypeEntry != null) && (!openTypeEntry.isEmpty())) {
                // PART: non-DEFAULT rows are copied up to the first DEFAULT row; at that point, or
                // when the entry was empty, TECHNICAL and then COMMERCIAL rows are added.
                // afterDoOperation relies on that order to map type row 0 to TECHNICAL.
                for (DynamicObject openTypeEntryRow : openTypeEntry) {
                    if (!EvalItemType.DEFAULT.getVal().equals(openTypeEntryRow.getString("evalparenttype"))) {
                        int i = this.getModel().createNewEntryRow("bid_opentypeentry");
                        this.getModel().setValue("evalparenttype", openTypeEntryRow.get("evalparenttype"), i);
                    } else {
                        isAddNew = true;
                        break;
                    }
                }
            } else {
                isAddNew = true;
            }
            if (isAddNew) {
                int i = this.getModel().createNewEntryRow("bid_opentypeentry");
                this.getModel().setValue("evalparenttype", EvalItemType.TECHNICAL.getVal(), i);
                i = this.getModel().createNewEntryRow("bid_opentypeentry");
                this.getModel().setValue("evalparenttype", EvalItemType.COMMERCIAL.getVal(), i);
            }

            // PART restores the default 0.6/0.4 weights, which setTypeVisible then leaves
            // editable.
            this.getModel().setValue("techweight", BidProjectOpenEvalPlanEditUI.techWeightValue);
            this.getModel().setValue("comweight", BidProjectOpenEvalPlanEditUI.comWeightValue);
        }
        this.setTypeVisible(scoreType);
        this.getView().updateView("bid_opentypeentry");
        this.getView().updateView("bid_openevalentry");

        DynamicObjectCollection openTypeEntryNow = this.getModel().getEntryEntity("bid_opentypeentry");
        // 如果汇总方式当中只有1条评分类型数据，强制选中，评审项就根据选中行显示
        if ((openTypeEntryNow != null) && (openTypeEntryNow.size() == 1)) {
            final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bid_opentypeentry");
            entryEntityGrid.selectRows(0, true);
        }
    }

    /**
     * PART: the left side of the split container is switched off and the item type column hidden,
     * as the type is filled from the selected type row (see afterDoOperation); weights are
     * editable. SUM: the container side and the type column are shown and the weights locked,
     * since changeDetailData derives them from the items. Any other value shows the type column
     * and keeps the weights editable.
     */
    private void setTypeVisible(String scoreType) {
        final SplitContainer splitContainer = (SplitContainer) this.getControl("evelitemsplitcontainer");
        if (ScoreType.PART.getVal().equals(scoreType)) {// 并列
            splitContainer.changeFlexStatus(SplitDirection.left, false);
            this.getView().setVisible(Boolean.FALSE, new String[] {"type"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"techweight"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"comweight"});
        } else {// 合并
            splitContainer.changeFlexStatus(SplitDirection.left, true);
            this.getView().setVisible(Boolean.TRUE, new String[] {"type"});
            if (ScoreType.SUM.getVal().equals(scoreType)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"techweight"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"comweight"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"techweight"});
                this.getView().setEnable(Boolean.TRUE, new String[] {"comweight"});
            }
        }
    }

    /**
     * STANDARD shows and requires the score column; any other mode shows and requires the weight
     * column instead. The item type column is required either way, and the score-type captions are
     * rebuilt for the mode. A null mode changes nothing.
     */
    public void setEntryVisibleByScoreMode(String scoreMode) {
        if (scoreMode == null) {
            return;
        }
        final FieldEdit scoreControl = (FieldEdit) this.getView().getControl("score");
        final FieldEdit weightControl = (FieldEdit) this.getView().getControl("weight");
        if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {// 标准分
            this.getView().setVisible(Boolean.TRUE, new String[] {"score"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"weight"});
            scoreControl.setMustInput(true);
            weightControl.setMustInput(false);
        } else {// 权重
            this.getView().setVisible(Boolean.FALSE, new String[] {"score"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"weight"});
            scoreControl.setMustInput(false);
            weightControl.setMustInput(true);
        }
        final FieldEdit typeControl = (FieldEdit) this.getView().getControl("type");
        typeControl.setMustInput(true);
        this.setScoreTypeItem(scoreMode);
    }

    /**
     * Replaces the two options of the scoretype combo, SUM then PART, keeping their values and
     * changing only the captions. WEIGHT mode uses 100% weight captions and any other mode
     * full-marks-of-100 captions; TECHNICAL or BUSSINESS scope gives both options the same
     * single-scope caption. Those two scopes also lock scoretype, while any other scope unlocks
     * it. A null mode changes nothing.
     */
    public void setScoreTypeItem(String scoreMode) {
        if (scoreMode == null) {
            return;
        }
        String docTypeStr = this.getModel().getDataEntity().getString("doctype");
        String sumCaption =
                ResManager.loadKDString("技术标加商务标满分100分", "BidProjectOpenEvalPlanEditUI_5", "scm-bid-formplugin",
                        new Object[0]);
        String partCaption =
                ResManager.loadKDString("技术标和商务标满分各100分", "BidProjectOpenEvalPlanEditUI_6",
                        "scm-bid-formplugin", new Object[0]);
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {// 当招标范围=技术标，名称修改显示为“技术标满分100分”、“技术标满分100分”
            sumCaption = ResManager.loadKDString("技术标满分100分", "BidProjectOpenEvalPlanEditUI_7", "scm-bid-formplugin", new Object[0]);
            partCaption = ResManager.loadKDString("技术标满分100分", "BidProjectOpenEvalPlanEditUI_7", "scm-bid-formplugin", new Object[0]);
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {// 当招标范围=商务标，名称修改显示为“商务标满分100分”、“商务标满分100分”
            sumCaption = ResManager.loadKDString("商务标满分100分", "BidProjectOpenEvalPlanEditUI_8", "scm-bid-formplugin", new Object[0]);
            partCaption = ResManager.loadKDString("商务标满分100分", "BidProjectOpenEvalPlanEditUI_8", "scm-bid-formplugin", new Object[0]);
        }
        if (ScoreMode.WEIGHT.getVal().equals(scoreMode)) { // 权重
            sumCaption = ResManager.loadKDString("技术标加商务标权重100%", "BidProjectOpenEvalPlanEditUI_9", "scm-bid-formplugin", new Object[0]);
            partCaption =
                    ResManager
                            .loadKDString("技术标和商务标权重各100%", "BidProjectOpenEvalPlanEditUI_10", "scm-bid-formplugin", new Object[0]);
            if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {// 当招标范围=技术标，名称修改显示为“技术标权重100%”、“技术标权重100%”
                sumCaption = ResManager.loadKDString("技术标权重100%", "BidProjectOpenEvalPlanEditUI_11", "scm-bid-formplugin", new Object[0]);
                partCaption = ResManager.loadKDString("技术标权重100%", "BidProjectOpenEvalPlanEditUI_11", "scm-bid-formplugin", new Object[0]);
            } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {// 当招标范围=商务标，名称修改显示为“商务标权重100%”、“商务标权重100%”
                sumCaption = ResManager.loadKDString("商务标权重100%", "BidProjectOpenEvalPlanEditUI_12", "scm-bid-formplugin", new Object[0]);
                partCaption = ResManager.loadKDString("商务标权重100%", "BidProjectOpenEvalPlanEditUI_12", "scm-bid-formplugin", new Object[0]);
            }
        }
        final List<ComboItem> items = new ArrayList<>();
        final ScoreType sumEnum = ScoreType.SUM;
        final ScoreType partEnum = ScoreType.PART;
        final ComboItem sumItem = new ComboItem();
        sumItem.setCaption(new LocaleString(sumCaption));
        sumItem.setValue(sumEnum.getVal());
        final ComboItem partItem = new ComboItem();
        partItem.setCaption(new LocaleString(partCaption));
        partItem.setValue(partEnum.getVal());
        items.add(sumItem);
        items.add(partItem);
        final ComboEdit scoreType = (ComboEdit) this.getView().getControl("scoretype");
        scoreType.setComboItems(items);
        //当招标范围=商务标、技术标，汇总规则锁定
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr) || BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"scoretype"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"scoretype"});
        }
    }

    /**
     * Copies an evaluation template into the plan. Score mode and score type are written to the
     * data entity and their layout rules applied, and the quotation scheme is copied.
     * bid_opentypeentry is then rebuilt with one row per template entryentity row carrying its
     * type1, and each row's bid_openevalentry gets the items of the matching template row. Weights
     * are recomputed last.
     */
    public void updateOpenTypeEntryByTemplate(String bidEvalTemplatePkValue) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(
				FormTypeConstants.getFormConstant("bidevaltemplate", this.getClass()));
        DynamicObject bidEvalTemplate = BusinessDataServiceHelper.loadSingle(bidEvalTemplatePkValue, mainType);
        
		// The rows setFlexStatusByScoreType creates are removed again by the deleteEntryData call
		// further down; its layout changes, and for PART its weight reset, remain.
		String bidScoreMode = bidEvalTemplate.getString("scoremode");
		this.getModel().getDataEntity().set("scoremode", bidScoreMode);
		this.setEntryVisibleByScoreMode(bidScoreMode);
		String bidScoreType = bidEvalTemplate.getString("scoretype");
		this.getModel().getDataEntity().set("scoretype", bidScoreType);
		this.setFlexStatusByScoreType(bidScoreType);

		this.getModel().getDataEntity().set("quotationscoresch", bidEvalTemplate.get("quotationscoresch"));

		DynamicObjectCollection bidEvalTemplateEntities = bidEvalTemplate.getDynamicObjectCollection("entryentity");
        
        this.getModel().deleteEntryData("bid_opentypeentry");
        
        //添加评标项目复制到表单页面中
        for (DynamicObject dataEntity : bidEvalTemplateEntities) {
        	int j = this.getModel().createNewEntryRow("bid_opentypeentry");
            this.getModel().setValue("evalparenttype", dataEntity.get("type1"), j);
		}
		
		// 刷新表单里的页签数据
		this.getView().updateView("bid_opentypeentry");
		
        // Type row i matches template row i because the rows were created in template order into
        // an empty entry.
        DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("bid_opentypeentry");
        for(int i = 0; i < entryentitys.size(); i++) {
            DynamicObject bidEvalTemplateEntryRow = bidEvalTemplateEntities.get(i);
            DynamicObjectCollection dataSub = bidEvalTemplateEntryRow.getDynamicObjectCollection("subentryentity");

            DynamicObject entryentity = entryentitys.get(i);
            DynamicObjectCollection sub = entryentity.getDynamicObjectCollection("bid_openevalentry");
            for(int j = 0; j < dataSub.size(); j++) {
                DynamicObject object = dataSub.get(j);
                // Items are added straight to the row's sub-entry collection with seq numbered
                // from 1; type, item, standard, score, weight and quotation index are copied
                // unchanged.
                DynamicObject newObject = sub.addNew();
                newObject.set("seq", j+1);
                // 增加明细类型
                newObject.set("type",object.get("type"));
                newObject.set("item",object.get("item"));
                newObject.set("standard",object.get("standard"));
                newObject.set("score",object.get("score"));
                newObject.set("weight",object.get("weight"));
                newObject.set("quotationindex",object.get("quotationindex"));//报价指标
            }
        }
		// Recomputes the weights from the copied items; this has an effect only for online
		// evaluation with SUM summary.
		this.changeDetailData();
        // 刷新表单里的页签数据
        this.getView().updateView("bid_openevalentry");
        this.getView().updateView("openevalbaseflex");
    }

    /**
     * Derives the two weights from the evaluation items when evaluation is online and summary is
     * SUM. TECHNICAL and COMMERCIAL items are summed separately and items of any other type are
     * ignored. In STANDARD mode scores are summed and divided by 100: technical scores 30 and 35
     * with a commercial score of 35 give 0.65 and 0.35. In other modes the item weights are summed
     * unchanged.
     */
    public void changeDetailData() {
        String scoreType = (this.getModel().getValue("scoretype") == null) ? "" : this.getModel().getValue("scoretype")
                .toString();
        Object isonlineeval = this.getModel().getValue("isonlineeval");
        // isonlineeval is unboxed here; any summary type other than SUM leaves the weights
        // untouched.
        if ((Boolean) isonlineeval && ScoreType.SUM.getVal().equals(scoreType)) {
            BigDecimal techWeightValue = BigDecimal.ZERO, comWeightValue = BigDecimal.ZERO;
            DynamicObjectCollection evalitementry = this.getModel().getEntryEntity("bid_openevalentry");
            if (evalitementry == null) {
                return;
            }
            String scoreMode = (this.getModel().getValue("scoremode") == null) ? "" : this.getModel()
                    .getValue("scoremode").toString();
            for (DynamicObject entry : evalitementry) {
                if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {// 标准分
                    BigDecimal tempScore = entry.getBigDecimal("score");
                    if (EvalItemType.TECHNICAL.getVal().equals(entry.getString("type"))) {// 技术
                        techWeightValue = techWeightValue.add(tempScore);
                    } else if (EvalItemType.COMMERCIAL.getVal().equals(entry.getString("type"))) {// 商务
                        comWeightValue = comWeightValue.add(tempScore);
                    }
                } else {
                    BigDecimal tempWeight = entry.getBigDecimal("weight");
                    if (EvalItemType.TECHNICAL.getVal().equals(entry.getString("type"))) {// 技术
                        techWeightValue = techWeightValue.add(tempWeight);
                    } else if (EvalItemType.COMMERCIAL.getVal().equals(entry.getString("type"))) {// 商务
                        comWeightValue = comWeightValue.add(tempWeight);
                    }
                }
            }
            // Dividing by 100 is exact for any decimal sum, so no rounding mode is needed.
            if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
                techWeightValue = techWeightValue.divide(new BigDecimal(100));
                comWeightValue = comWeightValue.divide(new BigDecimal(100));
            }
            this.getModel().getDataEntity().set("techweight", techWeightValue.doubleValue());
            this.getModel().getDataEntity().set("comweight", comWeightValue.doubleValue());
            this.getView().updateView("techweight");
            this.getView().updateView("comweight");
        }
    }

    /**
     * Switches the evaluation part of the form between online and offline. Online shows the
     * template, mode, type and item fields, locks the weights and applies the score-mode columns;
     * with needClear it also clears the template and rebuilds the type rows for the current
     * summary type. Both paths refresh the item grid at the end.
     */
    public void showOnlinePageByIsOnlineEval(Boolean isOnlineEval, Boolean needClear) {
        if (isOnlineEval) {// 线上
            this.getView().setVisible(Boolean.TRUE, new String[] {"bidevaltemplate", "scoremode", "scoretype",
            		"bidopenevalitementry",
                    BidProjectOpenEvalPlanEditUI.BIDOPENEVALITEMFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[] {"quotationscoresch"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"techweight", "comweight"});
            SplitContainer splitContainer =
                    (SplitContainer) this.getControl(BidProjectOpenEvalPlanEditUI.EVELITEMSPLITCONTAINER);
            splitContainer.changeFlexStatus(SplitDirection.left, true);
            this.getView().setVisible(Boolean.TRUE, new String[] {"type"});
            this.setEntryVisibleByScoreMode(this.getModel().getDataEntity().getString("scoremode"));
            if (needClear) {
                // 修改了机制引擎就把评标模板清空
                this.getModel().setValue("bidevaltemplate", null);
                // 刷新表单汇总规则相关数据
                this.setFlexStatusByScoreType(this.getModel().getDataEntity().getString("scoretype"));
            }
        } else {// 线下
            // Offline resets happen whatever needClear is, so the template, score settings,
            // quotation scheme and type rows are cleared each time this branch runs.
            this.getView().setVisible(Boolean.FALSE,
                    new String[] {"bidevaltemplate", "scoremode", "scoretype",
                            BidProjectOpenEvalPlanEditUI.BIDOPENEVALITEMFLEX});
            this.getView().setVisible(Boolean.FALSE,
                    new String[] {"quotationscoresch"});
            this.getModel().setValue("bidevaltemplate", null);
            this.getModel().setValue("scoretype", ScoreType.SUM.getVal());
            this.getModel().setValue("scoremode", ScoreMode.STANDARD.getVal());
            this.getModel().setValue("quotationscoresch", null);// 报价评分方案清空
            this.getModel().deleteEntryData("bid_opentypeentry");
            // 线下招标项目要锁定权重框 非多标段
            String docType = this.getModel().getDataEntity().getString("doctype");
            // A single-scope bill has its one weight locked at 1; MULTI keeps both weights
            // editable and leaves their values as they are.
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"comweight"});
                this.getModel().setValue("comweight", new BigDecimal("1"));
            } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docType)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"techweight"});
                this.getModel().setValue("techweight", new BigDecimal("1"));
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"techweight", "comweight"});
            }
        }
        this.getView().updateView("bid_openevalentry");
    }

    /**
     * The checkbox is hidden and set to false when the bid mode is empty or has no bidevaluation,
     * and shown otherwise without changing its value.
     */
    public void showIsOnlineEvalByBidModel(DynamicObject dataEntity) {
        DynamicObject bidModel = dataEntity.getDynamicObject("bidmode");
        Boolean bidModelHasEvaluation = Boolean.FALSE;
        if (bidModel != null) {
            bidModelHasEvaluation = bidModel.getBoolean("bidevaluation");
        }
        if (bidModelHasEvaluation) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"isonlineeval"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"isonlineeval"});
            this.getModel().setValue("isonlineeval", Boolean.FALSE);
        }
    }

    /**
     * Adapts expert columns and weights to the bid scope. TECHNICAL hides the commercial expert
     * column and comweight and fixes techweight at 1; BUSSINESS does the mirror, and both lock the
     * weights. MULTI shows and unlocks everything. With isAfterBind false, as every caller here
     * except afterBindData passes, it also clears the other scope's document end date, or for
     * MULTI restores 0.6/0.4. A null scope does nothing.
     */
    public void showTechnicalCommercialByDocType(String docType, boolean isAfterBind) {
        if (docType == null) {
            return;
        }
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docType)) {// 当招标范围=技术标，隐藏商务标专家相关字段框 和权重及比例占比
            final EntryGrid aptitudeEntryGrid = (EntryGrid) this.getControl("bid_openevalentry");
            aptitudeEntryGrid.setColumnProperty("type", "l", 55);
            final EntryGrid proficientEntryGrid = (EntryGrid) this.getControl("bid_proficiententry");
            proficientEntryGrid.setColumnProperty("proficient_technical", "l", 55);
            proficientEntryGrid.setColumnProperty("proficient_commercial", "l", 55);
            this.getView().setVisible(Boolean.FALSE, new String[] {"proficient_commercial"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"comweight"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"techweight"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"comweight", "techweight"});
            this.getModel().setValue("techweight", new BigDecimal("1"));
            if (!isAfterBind) {
                this.getModel().setValue("commercialdocenddate", null);
            }
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {// 当招标范围=商务标，隐藏技术标专家相关字段框 和权重及比例占比
            final EntryGrid aptitudeEntryGrid = (EntryGrid) this.getControl("bid_openevalentry");
            aptitudeEntryGrid.setColumnProperty("type", "l", 55);
            final EntryGrid proficientEntryGrid = (EntryGrid) this.getControl("bid_proficiententry");
            proficientEntryGrid.setColumnProperty("proficient_technical", "l", 55);
            proficientEntryGrid.setColumnProperty("proficient_commercial", "l", 55);
            this.getView().setVisible(Boolean.FALSE, new String[] {"proficient_technical"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"comweight"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"techweight"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"comweight", "techweight"});
            this.getModel().setValue("comweight", new BigDecimal("1"));
            if (!isAfterBind) {
                this.getModel().setValue("technicaldocenddate", null);
            }
        } else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) { // 当招标范围=多标段，  显示和解锁相关字段框 和权重及比例占比
            // Column property "l" is reset to null only while the bill is in SAVE status; in other
            // statuses the values set after operations stay.
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
                final EntryGrid aptitudeEntryGrid = (EntryGrid) this.getControl("bid_openevalentry");
                aptitudeEntryGrid.setColumnProperty("type", "l", null);
                final EntryGrid proficientEntryGrid = (EntryGrid) this.getControl("bid_proficiententry");
                proficientEntryGrid.setColumnProperty("proficient_technical", "l", null);
                proficientEntryGrid.setColumnProperty("proficient_commercial", "l", null);
            }
            this.getView().setVisible(Boolean.TRUE, new String[] {"proficient_technical", "proficient_commercial"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"comweight"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"techweight"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"comweight", "techweight"});
            if (!isAfterBind) {
                this.getModel().setValue("comweight", BidProjectOpenEvalPlanEditUI.comWeightValue);
                this.getModel().setValue("techweight", BidProjectOpenEvalPlanEditUI.techWeightValue);
            }
        }
    }

    /**
     * Primary key of the default decision way, which differs between the "bid" app and any other
     * app owning this form. afterBindData and deleteAllOpenEvalData set it, and isBidPlanUpdated
     * compares the bill's decision way against it.
     */
    protected String getDefaultEvaluateDecideWay() {
        final String appId = getModel().getDataEntityType().getAppId();
        if ("bid".equals(appId)) {
            return "493255064807351296";
        }
        return "500440646276878336";
    }
}
