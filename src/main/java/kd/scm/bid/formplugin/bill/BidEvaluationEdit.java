/*
 * Runs the bid-evaluation bill form. It builds the supplier bid-detail entry from the linked
 * bid-open bill and embeds two child pages: an expert scoring page per section and a tender
 * grading page. Clicking a row in the bidsection, evaltendersection or bidsectionenroll grid
 * selects the same index in the others and reopens the matching child page. The page cache holds
 * the open child page ids, the section last shown, and each section's serialized scoring rows.
 * Before save or submit, the open child's rows are cached and checked; afterwards scores and
 * tender details are persisted, untouched sections are refilled from the database, and the
 * bid-detail entry is rebuilt.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.enums.ScoreMethod;
import kd.scm.bid.common.enums.ScoreType;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.bid.formplugin.bill.util.ExpertGradingUtil;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;
import kd.scm.bid.formplugin.bill.util.TenderGradingUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 评标单编辑插件
 *
 */
public class BidEvaluationEdit extends BidBillEdit implements RowClickEventListener, CellClickListener {

    /**
     * Persists the cached per-section expert scoring JSON in saveSupplierScoreDetail, together
     * with the bill's score method and evaluation type.
     */
    protected BidEvaluationUtil bidEvaluationUtil = new BidEvaluationUtil();
    /**
     * Loads the evaluation bill in preOpenForm, lists stored score details per section for
     * validation and the score-method check, and supplies online evaluation results when tender
     * details are saved.
     */
    protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();
    /**
     * Answers whether the bill still has linked clarification bills (before delete) and whether
     * the project has unclarified ones for this evaluation type (before submit).
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    /**
     * Builds the show parameter for a new multi-question clarification bill in getQueryBillForm.
     */
    protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();
    protected IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();
    // 技术标类型
    public static final String TECHNICAL = "TECHNICAL";
    // 商务标类型
    public static final String BUSSINESS = "BUSSINESS";
    /**
     * Evaluation type under which validateExpertGradingData checks both technical and commercial
     * score columns, not just one side.
     */
    public static final String MULTI = "MULTI";

    /**
     * Returns the package name's third dot-separated segment, which prefixes many form ids below
     * (appId + "_project", "_tendergrading", "_questionclarify"). For kd.scm.bid.formplugin.bill
     * the split gives [kd, scm, bid, formplugin, bill], so the result is "bid". A subclass in
     * another package gets its own segment, which is what the "rebm" checks further down compare
     * against.
     */
    protected String getAppId() {
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }

    /**
     * Adjusts the toolbar before data binding. Historical viewing needs the root-org system
     * parameter "enable". An INVALID bill loses submit, unsubmit and save so it cannot be changed
     * again.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 未启用参数时隐藏历史查看按钮
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            getView().setVisible(Boolean.FALSE, new String[] {"viewhistory"});
        }
        String status = (String) getModel().getValue("billstatus");
        if (StringUtils.equals(status, BillStatusEnum.INVALID.getVal())) {
            getView().setVisible(Boolean.FALSE, new String[] {"bar_submit", "bar_unsubmit", "bar_save"});
        }
    }

    /**
     * Runs before the form opens. A request to open in EDIT mode is downgraded to VIEW when the
     * stored bill is AUDITING, so a bill under audit cannot be edited from this form.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if (OperationStatus.EDIT.equals(operationStatus)) {
            BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
            // The primary key from the show parameter is parsed back to a long to load the bill
            // through the service. Only the bill status of the loaded object is read.
            String bidEvaluationId = billShowParameter.getPkId().toString();
            if (StringUtils.isNotEmpty(bidEvaluationId)) {
                DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(Long.valueOf(bidEvaluationId));
                String billStatus = bidEvaluation.getString("billstatus");
                if (BillStatusEnum.AUDITING.getVal().equals(billStatus)) {
                    formShowParameter.setStatus(OperationStatus.VIEW);
                }
            }
        }
    }

    /**
     * Registers this plugin as the row-click listener of the three section grids, which sends
     * their clicks into entryRowClick. Without this the child scoring pages would never be opened
     * by user clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid sectionEntryGrid = this.getControl("bidsection");
        sectionEntryGrid.addRowClickListener(this);

        EntryGrid sectionGrid = this.getView().getControl("evaltendersection");
        sectionGrid.addRowClickListener(this);

        EntryGrid BidsectionenrollEntryGrid = this.getView().getControl("bidsectionenroll");
        BidsectionenrollEntryGrid.addRowClickListener(this);
    }

    /**
     * Runs after the bill is loaded. It clears the scoring panel tips for the SPECIAL score
     * method, rebuilds the supplier bid-detail entry from the bid-open bill, and fires first-row
     * clicks so the child pages open. It then hides print and modify when the form is opened from
     * a decision bill.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel dataModel = this.getModel();
        String scoreMethod = (String) dataModel.getValue("scoremethod");
        if (ScoreMethod.SPECIAL.getVal().equals(scoreMethod)) {
            changeEvalCtlTipsBySpecial();
        }

        // Must run before clickFristRows: it fills evaltendersection when the bill has none, and
        // the tender grading page only opens if that entry has rows.
        this.setTenderInfoEntry();
        // 默认选中第一行
        clickFristRows();
        Object viewSource = this.getView().getFormShowParameter().getCustomParam("viewSource");
        if ("bid_decision".equals(viewSource)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_print", "bar_modify"});
        }

        // Online evaluation with cumulative (SUM) scoring locks both weight fields.
        // propertyChanged recomputes one weight from the other, so locking avoids edits that
        // scoring would not use.
        boolean isOnlineEval = (Boolean) dataModel.getValue("isonlineeval");
        String scoretype = (String) dataModel.getValue("scoretype");
        if (isOnlineEval && ScoreType.SUM.getVal().equals(scoretype)) {
            // 在线评标，打分方式是累加，则技术商务标权重不可修改
            this.getView().setEnable(Boolean.FALSE, new String[] {"techweight"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"commweight"});
        }
    }

    /**
     * 点击第一行
     */
    protected void clickFristRows() {
        // Selects and clicks row 0 of each non-empty grid, in the order bidsection,
        // evaltendersection, bidsectionenroll. Each click reaches entryRowClick and opens the
        // section's child page. Callers clear the cached "sectionId" first; otherwise the
        // bidsection branch sees the same section id and returns without reopening. The
        // bidsectionenroll click re-clicks the other two grids at index 0, so the tender grading
        // page is opened a second time.
        IDataModel dataModel = this.getModel();
        int sectionRowCount = dataModel.getEntryRowCount("bidsection");
        if (sectionRowCount > 0) {
            EntryGrid sectionEntryGrid = this.getControl("bidsection");
            sectionEntryGrid.addRowClickListener(this);
            sectionEntryGrid.selectRows(0, true);
            sectionEntryGrid.entryRowClick(0);
        }
        int sectionTenderRowCount = dataModel.getEntryRowCount("evaltendersection");
        if (sectionTenderRowCount > 0) {
            EntryGrid tenderSectionEntryGrid = this.getControl("evaltendersection");
            tenderSectionEntryGrid.addRowClickListener(this);
            tenderSectionEntryGrid.selectRows(0, true);
            tenderSectionEntryGrid.entryRowClick(0);
        }
        int BidsectionenrollRowCount = dataModel.getEntryRowCount("bidsectionenroll");
        if (BidsectionenrollRowCount > 0) {
            EntryGrid BidsectionenrollEntryGrid = this.getControl("bidsectionenroll");
            BidsectionenrollEntryGrid.addRowClickListener(this);
            BidsectionenrollEntryGrid.selectRows(0, true);
            BidsectionenrollEntryGrid.entryRowClick(0);
        }
    }

    /**
     * Links the three section grids and opens the child pages. All three entries are assumed to
     * line up by row index: a click on one grid selects the same index in the others. A bidsection
     * click opens the expert scoring page for that section. An evaltendersection click opens the
     * tender grading page. Page-cache keys written here ("sectionId", "childPageId",
     * "tenderGradingChildPageId" and per-section JSON) are read by the save, validate and backfill
     * methods.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        IDataModel dataModel = this.getModel();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String appId = getAppId();
        // 入围包点击事件，联动标段和评标标段选中
        if ("bidsectionenroll".equals(entryGrid.getKey())) {

            // A click on the shortlist grid clicks bidsection and evaltendersection at the same
            // index. The bidsection click then runs the branch below, so the expert scoring page
            // follows the shortlist selection.
            int rowIndex = evt.getRow();

            int sectionRowCount = dataModel.getEntryRowCount("bidsection");
            if (sectionRowCount > 0) {
                EntryGrid sectionEntryGrid = this.getControl("bidsection");
                sectionEntryGrid.entryRowClick(rowIndex);
                sectionEntryGrid.selectRows(rowIndex, true);

            }
            int sectionTenderRowCount = dataModel.getEntryRowCount("evaltendersection");
            if (sectionTenderRowCount > 0) {
                EntryGrid tenderSectionEntryGrid = this.getControl("evaltendersection");
                tenderSectionEntryGrid.selectRows(rowIndex, true);
                tenderSectionEntryGrid.entryRowClick(rowIndex);

            }
        }
        if ("bidsection".equals(entryGrid.getKey())) {
            // 标段分录点击事件，联动入围包选中
            int rowIndex = evt.getRow();

            // The bidsection branch only selects the matching shortlist row and does not click it.
            // This stops the shortlist click from re-clicking the sections again and looping.
            int BidsectionenrollRowCount = dataModel.getEntryRowCount("bidsectionenroll");
            if (BidsectionenrollRowCount > 0) {
                EntryGrid BidsectionenrollEntryGrid = this.getControl("bidsectionenroll");
                BidsectionenrollEntryGrid.selectRows(rowIndex, true);
            }

            // The bill's evaluation type and project id decide below whether a paired technical or
            // business round must be looked up for this section.
            DynamicObject evalProject = dataModel.getDataEntity();
            String evalType = evalProject.getString("evaltype");
            Object bidProjectId = evalProject.getDynamicObject("bidproject").getPkValue();
            DynamicObject section = dataModel.getEntryRowEntity("bidsection", rowIndex);
            if (section != null) {
                Long sectionId = section.getLong("id");
                String sectionName = section.getString("sectionname");
                // 与已打开的标段相同则不重复打开，否则先缓存原标段子页面的评分数据
                String cacheSectionId = this.getPageCache().get("sectionId");
                // "sectionId" holds the section whose scoring page is open. Clicking that section
                // again returns at once, so unsaved scores are not thrown away by reopening. For a
                // different section, the open child's expertgrading rows are serialized under the
                // old section id before the child is closed. Switching back later restores them
                // through "cacheData".
                if (cacheSectionId != null) {
                    if (cacheSectionId.equals(sectionId.toString())) {
                        return;
                    }
                    String childPageId = this.getPageCache().get("childPageId");
                    IFormView childFormView = this.getView().getView(childPageId);
                    // Any failure while reading the current child page ends the click: no new page
                    // opens and the old one is not closed.
                    try {
                        DynamicObjectCollection expertGradingColl =
                            childFormView.getModel().getEntryEntity("expertgrading");
                        this.getPageCache().put(cacheSectionId, SerializationUtils.toJsonString(expertGradingColl));
                    } catch (Exception e) {
                        return;
                    }
                    // The old child is closed only after its rows are cached, so scores typed into
                    // it survive the switch.
                    childFormView.close();
                }
                // The scoring page opens inside the "expertgradingap" container of this form, not
                // as a separate window. Its form id comes from getOpenFormId, so a subclass can
                // swap in another scoring form.
                FormShowParameter formShowParameter = new FormShowParameter();// 打开普通的窗口
                formShowParameter.setParentFormId(this.getModel().getDataEntity().getPkValue().toString());
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.InContainer);
                openStyle.setTargetKey("expertgradingap");
                formShowParameter.setOpenStyle(openStyle);
                formShowParameter.setFormId(getOpenFormId("expertgrading"));
                Object id = dataModel.getValue("id");
                // Finds the bid-open bill, by the stored bidopenid when it is non-zero, otherwise
                // by project with billstatus other than "XX". Only isonlineeval and scoretype are
                // read from it.
                long bidopenid = evalProject.getLong("bidopenid");
                DynamicObject bidOpen = null;
                if (bidopenid != 0) {
                    bidOpen = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                        "isonlineeval,scoretype", new QFilter[] {new QFilter("id", "=", bidopenid)});
                } else {
                    DynamicObject bidproject = evalProject.getDynamicObject("bidproject");
                    bidOpen = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                        "isonlineeval,scoretype", new QFilter[] {new QFilter("bidproject", "=", bidproject.getPkValue()),
                            new QFilter("billstatus", "!=", "XX")});
                }
                // The weight column on the scoring page is hidden only when a bid-open bill
                // exists, is online and uses scoretype "sum". If no bid-open bill is found, the
                // weight column stays visible.
                if (bidOpen == null) {
                    // 权重
                    formShowParameter.setCustomParam("weightScoreVisiable", Boolean.TRUE);
                } else {
                    boolean isonlineeval = bidOpen.getBoolean("isonlineeval");
                    String scoretype = bidOpen.getString("scoretype");
                    if (isonlineeval && "sum".equals(scoretype)) {
                        // 在线评标，打分方式累加，专家评分页面隐藏权重列
                        formShowParameter.setCustomParam("weightScoreVisiable", Boolean.FALSE);
                    } else {
                        // 权重
                        formShowParameter.setCustomParam("weightScoreVisiable", Boolean.TRUE);
                    }
                }
                // The child page rebuilds its rows from these parameters: bill id, section id, the
                // source bid-open section id, the online flag and the evaluation type.
                formShowParameter.setCustomParam("bidEvaluationId", id);
                formShowParameter.setCustomParam("sectionId", sectionId);
                formShowParameter.setCustomParam("opensrcsectionid", section.getLong("opensrcsectionid"));
                formShowParameter.setCustomParam("isOnlineEval", dataModel.getValue("isonlineeval"));
                formShowParameter.setCustomParam("evalType", evalType);
                // 技术商务顺序、商务技术顺序开标时，取另一轮评标的对应标段
                DynamicObject[] load =
                    BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
                        "bidsection,sectionname", new QFilter[] {new QFilter("bidproject", "=", bidProjectId)});
                // Loads every evaluation bill of the project. One bill means a single round and no
                // pairing. With two or more, the open order on the project decides whether the
                // current round must be linked to the other round's section of the same name,
                // passed as "secondSectionId".
                if (load != null && load.length > 1) {// 分多轮的情况才做下面处理
                    DynamicObject BidProject = evalProject.getDynamicObject("bidproject");
                    String openType = BidProject.getString("bidopentype");
                    // Technical-then-business order: only the BUSSINESS round is paired. Its
                    // counterpart is the latest TECHNICAL evaluation of the project ("id desc",
                    // limit 1).
                    if (openType.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue())) {
                        // 技术商务顺序打开
                        if (StringUtils.equals(BUSSINESS, evalType)) {
                            formShowParameter.setCustomParam("hasTwo", "true");
                            DynamicObject[] businessLoads = null;
                            // A bill in status "XX" first looks for a technical bill with the same
                            // listrounds value. If none exists, the next block falls back to the
                            // latest technical bill regardless of round.
                            if (StringUtils.equals("XX", evalProject.getString("billstatus"))) {
                                String listrounds = evalProject.getString("listrounds");
                                businessLoads = BusinessDataServiceHelper.load(
                                    FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
                                    "bidsection,sectionname,listrounds",
                                    new QFilter[] {new QFilter("bidproject", "=", bidProjectId),
                                        new QFilter("evaltype", "=", TECHNICAL),
                                        new QFilter("listrounds", "=", listrounds)},
                                    "id desc", 1);
                            }
                            if (businessLoads == null || businessLoads.length == 0) {
                                businessLoads = BusinessDataServiceHelper.load(
                                    FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
                                    "bidsection,sectionname", new QFilter[] {new QFilter("bidproject", "=", bidProjectId),
                                        new QFilter("evaltype", "=", TECHNICAL)},
                                    "id desc", 1);
                            }
                            // The section is matched by name, not id. For example, business
                            // section "Lot 1" gets secondSectionId set to the primary key of the
                            // technical bill's section named "Lot 1". If several share the name,
                            // the last one wins.
                            if (businessLoads != null && businessLoads.length > 0) {
                                DynamicObjectCollection thisBidSection =
                                    businessLoads[0].getDynamicObjectCollection("bidsection");
                                for (DynamicObject sectionNameAndId : thisBidSection) {
                                    if (StringUtils.equals(sectionName, sectionNameAndId.getString("sectionname"))) {
                                        formShowParameter.setCustomParam("secondSectionId",
                                            sectionNameAndId.getPkValue());
                                    }
                                }
                            }
                        }
                    } else if (openType.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue())
                        && StringUtils.equals(TECHNICAL, evalType)) {
                        // 商务技术顺序打开
                        formShowParameter.setCustomParam("hasTwo", "true");
                        // Business-then-technical order: the TECHNICAL round is paired with any
                        // other evaluation of the project (any bill whose pk differs from this
                        // one). A same-named section in a later bill overwrites an earlier match.
                        for (DynamicObject eval : load) {
                            if (!eval.getPkValue().equals(id)) {
                                DynamicObjectCollection thisBidSection =
                                    eval.getDynamicObjectCollection("bidsection");
                                for (DynamicObject sectionNameAndId : thisBidSection) {
                                    if (StringUtils.equals(sectionName, sectionNameAndId.getString("sectionname"))) {
                                        formShowParameter.setCustomParam("secondSectionId",
                                            sectionNameAndId.getPkValue());
                                    }
                                }
                            }
                        }
                    }
                }

                // 根据评标定标方式设置子页面参数
                DynamicObject decide = (DynamicObject) this.getModel().getValue("evaluatedecideway");
                // Compares the evaluation-decision method's name with the comprehensive-scoring
                // name. Chinese (simplified or traditional) sessions compare the zh_CN name with
                // the localized resource string. Other sessions compare the English name with a
                // literal. Any other method sends evaluatedecideway=true to the child. A null
                // method sends nothing.
                if (decide != null) {
                    Lang lang = RequestContext.get().getLang();
                    String nameCh;
                    // The same name comparison appears in setWeightVisible and
                    // validateExpertGradingData, so a renamed decision method changes all three
                    // consistently.
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        nameCh = decide.getLocaleString("name").getLocaleValue_zh_CN();
                        if (!StringUtils.equals(nameCh, ResManager.loadKDString("综合评分法", "BidEvaluationEdit_0",
                            "scm-bid-formplugin", new Object[0]))) {
                            formShowParameter.setCustomParam("evaluatedecideway", "true");
                        }
                    } else {
                        nameCh = decide.getLocaleString("name").getLocaleValue_en();
                        if (!StringUtils.equals(nameCh, "Comprehensive scoring method")) {
                            formShowParameter.setCustomParam("evaluatedecideway", "true");
                        }
                    }
                }
                // Rows cached from an earlier visit to this section are handed back to the child
                // page, so switching sections and back keeps unsaved scores.
                String cacheExpertGradingCollStr = this.getPageCache().get(sectionId.toString());
                if (StringUtils.isNotEmpty(cacheExpertGradingCollStr)) {
                    formShowParameter.setCustomParam("cacheData", cacheExpertGradingCollStr);
                }
                // The scoring page is editable only while the bill is DISBEGIN or SAVE and this
                // form is not itself opened for viewing. In every other status it opens read-only.
                String billstatus = (String) dataModel.getValue("billstatus");
                if (BillStatusEnum.DISBEGIN.getVal().equals(billstatus)
                    || BillStatusEnum.SAVE.getVal().equals(billstatus)) {
                    if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                        formShowParameter.setStatus(OperationStatus.VIEW);
                    } else {
                        formShowParameter.setStatus(OperationStatus.EDIT);
                    }
                } else {
                    // 其他状态子页面只能查看
                    formShowParameter.setStatus(OperationStatus.VIEW);
                }
                // The close callback id is the form id. closedCallBack in this class only
                // delegates to the base class.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bid_expertgrading"));
                this.getView().showForm(formShowParameter);
                // The page id is read after showForm and recorded with the section id. The next
                // click and saveExpertGradingDataInCache use these cache entries to find the live
                // child page.
                String pageId = formShowParameter.getPageId();
                this.getPageCache().put("childPageId", pageId);
                this.getPageCache().put("sectionId", sectionId.toString());
            }
        } else if ("evaltendersection".equals(entryGrid.getKey())) {
            // 信息录入-评标标段分录事件
            int rowIndex = evt.getRow();

            // Tender-section branch: it mirrors the selection onto the shortlist grid without
            // clicking it, just as the bidsection branch does.
            int BidsectionenrollRowCount = dataModel.getEntryRowCount("bidsectionenroll");
            if (BidsectionenrollRowCount > 0) {
                EntryGrid BidsectionenrollEntryGrid = this.getControl("bidsectionenroll");
                BidsectionenrollEntryGrid.selectRows(rowIndex, true);
            }
            // Unlike the bidsection branch, there is no same-section check here. Every click opens
            // a fresh tender grading page, and the previous one is not closed.
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            String evalType = dataEntity.getString("evaltype");
            DynamicObject section = dataModel.getEntryRowEntity("evaltendersection", rowIndex);
            if (section != null) {
                // The project is reloaded under the app-prefixed project form so its bid type,
                // rate-bidding, material-purchase and multi-section flags can be passed to the
                // tender grading page.
                DynamicObject bidProject =
                    BusinessDataServiceHelper.loadSingle(dataEntity.getDynamicObject("bidproject").getPkValue(),
                        appId + "_project");
                String sectionName = section.getString("evalsectionname");
                Long sectionId = section.getLong("id");
                Long openSectionId = section.getLong("opensectionid");
                FormShowParameter formShowParameter = new FormShowParameter();// 打开普通的窗口
                formShowParameter.setParentFormId(this.getModel().getDataEntity().getPkValue().toString());
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.InContainer);
                openStyle.setTargetKey("tendergradingap");
                formShowParameter.setOpenStyle(openStyle);
                // The tender grading form id is built from the app id, so a subclass in another
                // app opens its own form.
                String formid = appId + "_tendergrading";
                formShowParameter.setFormId(formid);
                // Cached rows for this section's row id are passed as "cacheData". This uses the
                // same page-cache key space as the expert scoring rows.
                String cacheTenderGradingCollStr = this.getPageCache().get(sectionId.toString());
                if (StringUtils.isNotEmpty(cacheTenderGradingCollStr)) {
                    formShowParameter.setCustomParam("cacheData", cacheTenderGradingCollStr);
                }
                formShowParameter.setCustomParam("bidEvaluationId", dataModel.getValue("id"));
                formShowParameter.setCustomParam("openSectionId", openSectionId);
                formShowParameter.setCustomParam("sectionName", sectionName);
                formShowParameter.setCustomParam("isOnlineEval", dataModel.getValue("isonlineeval"));
                formShowParameter.setCustomParam("evalType", evalType);
                formShowParameter.setCustomParam("appId", appId);
                // The bid-open id and project pk let the tender grading page load supplier lists
                // and online results itself.
                formShowParameter.setCustomParam("bidOpenId", dataModel.getValue("bidopenid"));
                formShowParameter.setCustomParam("bidProject", bidProject.getPkValue());
                formShowParameter.setCustomParam("bidtype", bidProject.getInt("bidtype"));
                formShowParameter.setCustomParam("isRateBidding", bidProject.getBoolean("isratebidding"));
                formShowParameter.setCustomParam("isMaterialPur", bidProject.getBoolean("ismaterialpur"));
                formShowParameter.setCustomParam("enableMultiSection",
                    bidProject.getBoolean("enablemultisection"));
                // The clicked row index is passed so the child can tell which tender section it is
                // showing.
                formShowParameter.setCustomParam("selectSectionRow", rowIndex);
                formShowParameter.setCustomParam("evaluatedMethod",
                    dataModel.getValue("evaluatedmethod"));

                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bid_tendergrading"));
                this.getView().showForm(formShowParameter);
                String pageId = formShowParameter.getPageId();
                // Only the page id is cached. saveSupplierTenderDetail uses it to read the
                // tendergrading rows straight from the live child page.
                this.getPageCache().put("tenderGradingChildPageId", pageId);
            }
        }
    }

    /**
     * Runs after binding, once the model is filled. It sets the visibility and enabled state of
     * buttons and fields from the bill status, the evaluation type, the project's document type
     * and the evaluation method.
     */
    @Override
    public void afterBindData(EventObject eventobject) {
        super.afterBindData(eventobject);

        // Must run before controlListBtnStatus. That method reads the same "enable" parameter and
        // bill status, and can override the enabled state of the clarification button.
        this.setListPriceComparisonVisible();
        // 设置质疑按钮的状态
        this.setQuestionClarifyBtnLook();
        // For a bill in status "X", setQuestionClarifyBtnLook disables the clarification button.
        // controlListBtnStatus also disables it, because "X" is neither SAVE nor DISBEGIN, so the
        // button stays off.
        this.controlListBtnStatus();
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        // A business-only project hides the technical weight and locks the commercial weight,
        // since only one side of scoring applies.
        String docType = bidProject.getString("doctype");
        // 技术权重和商务权重的可用性控制
        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"commweight"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"techweight"});
        }

        this.setSectionEntryVisible();
        setAdvconapAndTenderInfoVisiable();

        // Selects the first tender-section row without clicking it, so no extra child page opens
        // during binding.
        EntryGrid tenderSectionEntryGrid = this.getControl("evaltendersection");
        tenderSectionEntryGrid.selectRows(0, true);

        // setTenderInfoEntry changes the model during load (clearing and refilling supplier
        // details). Resetting the dirty flag keeps those rebuilt rows from triggering an
        // unsaved-changes prompt.
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 按评标方法设置评分面板与投标信息的可见性
     */
    public void setAdvconapAndTenderInfoVisiable() {
        // Shows or hides the scoring panel and weight fields by evaluation method. DX hides the
        // scoring panel advconap1 and the weight and score-method fields and keeps only bid info.
        // DL and DL_DX show both. Any other method leaves visibility as it is.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        if (BidEvalMethodEnum.DX.getCode().equals(evaluatedMethod)) {
            // DX：隐藏评分面板及权重等字段，只显示投标信息
            this.getView().setVisible(Boolean.FALSE, new String[] {"advconap1", "techweight", "commweight", "scoremethod",
                "evaluatedecideway"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"tenderinfo"});
        } else if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)) {
            // DL
            this.getView().setVisible(Boolean.TRUE, new String[] {"advconap1"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"tenderinfo"});
        } else if (BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
            // DL_DX
            this.getView().setVisible(Boolean.TRUE, new String[] {"advconap1", "tenderinfo"});
        }
    }

    /**
     * 控制删除和质疑澄清按钮的状态
     */
    protected void controlListBtnStatus() {
        // Sets toolbar state from the bill status. It runs after binding and after every
        // operation, so a status change by submit or unaudit is reflected at once.
        DynamicObject src = this.getModel().getDataEntity();
        String billStatus = src.getString("billstatus");
        IFormView view = this.getView();
        // 删除按钮的可见和不可见
        if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            // Delete is offered only while the bill is in SAVE status.
            view.setVisible(Boolean.TRUE, new String[] {"bar_del"});
        } else {
            view.setVisible(Boolean.FALSE, new String[] {"bar_del"});
        }
        // 质疑澄清按钮的可用和不可用
        if ((!BillStatusEnum.SAVE.getVal().equals(billStatus))
            && (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus))) {
            // Clarification stays usable only in SAVE and DISBEGIN. If the root-org "enable"
            // parameter is off, the button is hidden whatever the status.
            view.setEnable(Boolean.FALSE, new String[] {BTN_QUESTION_CLARIFY});
        } else {
            view.setEnable(Boolean.TRUE, new String[] {BTN_QUESTION_CLARIFY});
        }

        // 质疑单可用性控制
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_QUESTION_CLARIFY});
        }
    }

    /**
     * 设置开标一览表的评标供应商投标信息录入分录
     */
    public void setTenderInfoEntry() {

        // Rebuilds evaltendersection's supplier-detail rows from the bid-open bill. It finds the
        // bid-open bill, copies each opening section's supplier details into the matching
        // evaluation section, then overlays clarified values. Existing detail rows are always
        // cleared first, so each call (after load and after every operation) produces a fresh
        // copy.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // 评标标段
        DynamicObjectCollection evalSectionCol = dataEntity.getDynamicObjectCollection("evaltendersection");

        // A bill with no stored bidopenid goes to getSourceBidOpen. If that finds no bid-open
        // bill, the method returns without touching the entry.
        Long bidOpenId = dataEntity.getLong("bidopenid");
        if (bidOpenId == 0) {
            DynamicObject sourceBidOpen = getSourceBidOpen();
            if (sourceBidOpen == null) {
                return;
            }
            bidOpenId = sourceBidOpen.getLong("id");
        }
        // The bid-open bill is reloaded by id under the app's bid-open form, so full
        // supplierdetail collections are available.
        DynamicObject bidOpen =
            BusinessDataServiceHelper.loadSingle(bidOpenId, FormTypeConstants.getFormConstant("bidopen", this.getClass()));
        DynamicObjectCollection bidOpenSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
        // Maps each opening section id (as a string) to its supplier-detail rows. Sections without
        // rows are left out, so their evaluation sections end up empty after the clear below.
        HashMap<String, DynamicObjectCollection> purDetailMap = new HashMap<>();
        for (DynamicObject bidOpenSection : bidOpenSectionCol) {
            DynamicObjectCollection purDetails = bidOpenSection.getDynamicObjectCollection("supplierdetail");
            if (!CollectionUtils.isEmpty(purDetails)) {
                purDetailMap.put(bidOpenSection.getString("id"), purDetails);
            }
        }

        // 评标标段为空
        if (CollectionUtils.isEmpty(evalSectionCol) || evalSectionCol.size() == 0) {
            // When the bill has no evaluation sections yet, one is created per opening section,
            // copying seq, name and the opening section id. The whole bill is then saved at once,
            // so the created sections are stored as soon as the bill is first opened, not on the
            // user's next save.
            for (DynamicObject bidOpenSection : bidOpenSectionCol) {
                // 生成评标标段
                DynamicObject evalSection = evalSectionCol.addNew();
                evalSection.set("seq", bidOpenSection.get("seq"));
                evalSection.set("evalsectionname", bidOpenSection.get("sectionname"));
                evalSection.set("opensectionid", bidOpenSection.getLong("id"));
            }
            // 保存单据
            SaveServiceHelper.save(new DynamicObject[] {dataEntity});

        }
        // 评标供应商投标信息录入分录
        for (DynamicObject evalSection : evalSectionCol) {

            // Evaluation sections are linked to opening sections only through opensectionid. A
            // section whose id has no map entry gets no supplier rows.
            String key = evalSection.getString("opensectionid");
            DynamicObjectCollection purDetails = purDetailMap.get(key);
            DynamicObjectCollection evalSupplierDetailCol = evalSection.getDynamicObjectCollection("supplierdetail");
            // 清空
            evalSupplierDetailCol.clear();
            // 开标标段有明细时赋值
            if (purDetails != null && purDetails.size() > 0) {
                // Copies supplier, category, purchase item, material, quantity, prices and amounts
                // row by row in the opening bill's order.
                for (int k = 0; k < purDetails.size(); k++) {
                    DynamicObject supplierDetailRow = purDetails.get(k);
                    DynamicObject evalSupplierDetail = evalSupplierDetailCol.addNew();

                    // 赋值数据
                    evalSupplierDetail.set("pursupplier", supplierDetailRow.getDynamicObject("pursupplier"));// 供应商
                    evalSupplierDetail.set("purentrycontent", supplierDetailRow.getString("purentrycontent"));// 分类
                    evalSupplierDetail.set("purentryproject", supplierDetailRow.getDynamicObject("purentryproject"));// 采购项目
                    evalSupplierDetail.set("materialid", supplierDetailRow.getDynamicObject("materialid"));// 物料
                    evalSupplierDetail.set("materialdes", supplierDetailRow.getString("materialdes"));// 物料描述
                    evalSupplierDetail.set("qty", supplierDetailRow.getBigDecimal("qty"));// 数量
                    evalSupplierDetail.set("inclutaxprice", supplierDetailRow.getBigDecimal("inclutaxprice"));// 含税单价
                    evalSupplierDetail.set("inclutaxamount", supplierDetailRow.getBigDecimal("inclutaxamount"));// 含税金额
                    evalSupplierDetail.set("bd_taxrate", supplierDetailRow.get("bd_taxrate"));
                    // The opening bill stores tax and cost rates as fractions. Here they are
                    // turned into percentages, so 0.13 becomes 13. updateSupplierDetail applies
                    // the same scaling to clarified values.
                    evalSupplierDetail.set("taxrate", supplierDetailRow.getBigDecimal("taxrate").multiply(new BigDecimal("100")));// 税率
                    evalSupplierDetail.set("taxamount", supplierDetailRow.getBigDecimal("taxamount"));// 税金
                    evalSupplierDetail.set("excepttaxamount", supplierDetailRow.getBigDecimal("excepttaxamount"));// 不含税金额

                    evalSupplierDetail.set("costrate", supplierDetailRow.getBigDecimal("costrate").multiply(new BigDecimal("100")));// 费率
                    // The "rebm" app's rows also carry list number, list name and resource item.
                    // The clarification key also includes resourceitem for that app.
                    if (StringUtils.equals("rebm", this.getAppId())) {
                        evalSupplierDetail.set("listnumber", supplierDetailRow.get("listnumber"));// 询报价清单编码
                        evalSupplierDetail.set("listname", supplierDetailRow.get("listname"));// 询报价清单名称
                        evalSupplierDetail.set("resourceitem", supplierDetailRow.get("resourceitem"));// 产出资源项
                    }

                }
            }
        }
        // 如果有质疑申请单，则将质疑单内数据复制到开标一览表
        String evalType = dataEntity.getString("evaltype");
        // Only clarifications that match this bill and its evaluation type are applied. The
        // opening-bill values stay where no clarified row matches.
        DynamicObject[] clarifyDataArray = getQuestionClarify(dataEntity.getPkValue(), getAppId(), evalType);
        if (clarifyDataArray != null && clarifyDataArray.length > 0) {
            this.setClarifyNewDataToSupplierEntry(dataEntity, clarifyDataArray);
        }

        // Refreshes the grid and moves the current row to the first section so the detail panel
        // follows the rebuilt data.
        this.getView().updateView("evaltendersection");
        if (evalSectionCol.size() > 0) {
            IEntryOperate entryOperate = this.getModel();
            // 默认定位在第一块分录
            entryOperate.setEntryCurrentRowIndex("evaltendersection", 0);
        }
    }

    /**
     * 将新的质疑申请数据设置进开标一览表
     */
    public void setClarifyNewDataToSupplierEntry(DynamicObject dataEntity, DynamicObject[] clarifyDataArray) {
        // 开标一览表的供应商投标信息分录
        DynamicObjectCollection evalTenderSectionCol =
            dataEntity.getDynamicObjectCollection("evaltendersection");
        // 以评标标段名+供应商信息的KEY-VALUE类型保存信息

        HashMap<String, DynamicObject> supplierDetailMap = new HashMap<String, DynamicObject>();
        // 质疑单的投标信息分录
        for (DynamicObject clarifyData : clarifyDataArray) {
            // 质疑单的投标标段
            DynamicObjectCollection clarifyBidSectionCol =
                clarifyData.getDynamicObjectCollection("bidsection");
            // Indexes every clarified supplier row by a composite key. Bills arrive sorted by
            // ascending submit date, so a later clarification of the same row overwrites an
            // earlier one in the map. Rows without a supplier are skipped.
            for (DynamicObject clarifyBidSection : clarifyBidSectionCol) {
                // 获取质疑单的投标标段名
                String clarifySectionName = clarifyBidSection.getString("sectionname");
                DynamicObjectCollection clarifySupplierDetailCol =
                    clarifyBidSection.getDynamicObjectCollection("supplierdetail");
                // 质疑单的投标供应商信息列表
                for (DynamicObject supplierDetail : clarifySupplierDetailCol) {
                    DynamicObject supplier = supplierDetail.getDynamicObject("pursupplier");
                    DynamicObject biddingDetailMaterial = supplierDetail.getDynamicObject("materialid");
                    // 如果供应商存在
                    if (supplier != null) {
                        // 投标分类
                        String purEntryContent = supplierDetail.getString("purentrycontent");
                        // 分类为空的情况
                        if (StringUtils.isBlank(purEntryContent) || "null".equals(purEntryContent)) {
                            // A blank category and the literal "null" both become "", so a missing
                            // category on either side still gives equal keys.
                            purEntryContent = "";
                        }
                        // 投标标段名称+供应商+分类+物料+采购项目+物料描述作为KEY值
                        StringBuilder supplierDetailKey = new StringBuilder(clarifySectionName);
                        // Key layout: section name plus supplier id with no separator, then
                        // "_"-joined category, material pk, purchase-item id and material
                        // description. For example, section "Lot 1", supplier 1001, no category,
                        // material 55, no item, description "Pipe" gives "Lot 11001__55__Pipe".
                        supplierDetailKey.append(supplier.getString("id"));
                        supplierDetailKey.append('_');
                        supplierDetailKey.append(purEntryContent);
                        supplierDetailKey.append('_');
                        supplierDetailKey
                            .append(biddingDetailMaterial == null ? "" : biddingDetailMaterial.getPkValue().toString());
                        supplierDetailKey.append('_')
                            .append(supplierDetail.getDynamicObject("purentryproject") == null ? ""
                                : supplierDetail.getDynamicObject("purentryproject").getString("id"));
                        supplierDetailKey.append('_').append(
                            supplierDetail.getString("materialdes") == null ? "" : supplierDetail.getString("materialdes"));

                        // For the "rebm" app the resource item pk is added as a sixth part. The
                        // lookup key below must be built the same way, or no row would match.
                        if ("rebm".equals(this.getAppId())) {
                            supplierDetailKey.append('_')
                                .append(supplierDetail.getDynamicObject("resourceitem") == null ? ""
                                    : supplierDetail.getDynamicObject("resourceitem").getPkValue().toString());
                        }
                        // A later clarification with the same key replaces an earlier entry in the
                        // map.
                        supplierDetailMap.put(supplierDetailKey.toString(), supplierDetail);
                    }
                }
            }

        }

        // 遍历开标一览表的供应商投标信息，如果有质疑单的行，则替换相关字段的值
        for (DynamicObject evalTenderSection : evalTenderSectionCol) {
            // Builds the lookup key from the evaluation section's own name (evalsectionname), so
            // clarified rows are matched by section name, not by section id.
            String sectionName = evalTenderSection.getString("evalsectionname");
            DynamicObjectCollection supplierDetailList =
                evalTenderSection.getDynamicObjectCollection("supplierdetail");

            for (DynamicObject supplierDetail : supplierDetailList) {
                DynamicObject supplier = supplierDetail.getDynamicObject("pursupplier");
                DynamicObject biddingDetailMaterial = supplierDetail.getDynamicObject("materialid");
                // 如果供应商存在
                if (supplier != null) {
                    // 投标分类
                    String purEntryContent = supplierDetail.getString("purentrycontent");
                    // 分类为空的情况
                    if (StringUtils.isBlank(purEntryContent) || "null".equals(purEntryContent)) {
                        purEntryContent = "";
                    }
                    // 与质疑单相同规则构造KEY值
                    StringBuilder supplierDetailKey = new StringBuilder(sectionName);
                    // This must build the key exactly as the clarification side does (separators,
                    // empty-string defaults, the "rebm" extra part); otherwise no clarified value
                    // is applied.
                    supplierDetailKey.append(supplier.getString("id"));
                    supplierDetailKey.append('_');
                    supplierDetailKey.append(purEntryContent);
                    supplierDetailKey.append('_');
                    supplierDetailKey
                        .append((biddingDetailMaterial == null ? "" : biddingDetailMaterial.getPkValue()).toString());
                    supplierDetailKey.append('_').append(supplierDetail.getDynamicObject("purentryproject") == null ? ""
                        : supplierDetail.getDynamicObject("purentryproject").getString("id"));
                    supplierDetailKey.append('_').append(
                        supplierDetail.getString("materialdes") == null ? "" : supplierDetail.getString("materialdes"));
                    if ("rebm".equals(this.getAppId())) {
                        supplierDetailKey.append('_')
                            .append(supplierDetail.getDynamicObject("resourceitem") == null ? ""
                                : supplierDetail.getDynamicObject("resourceitem").getPkValue().toString());
                    }
                    // 根据KEY值从质疑单的供应商投标信息map中获取对应的供应商投标信息
                    DynamicObject clarifySupplierDetail = supplierDetailMap.get(supplierDetailKey.toString());
                    // Rows without a matching clarified entry keep the values copied from the
                    // bid-open bill.
                    if (clarifySupplierDetail != null) {
                        // 更新相关字段的值
                        updateSupplierDetail(clarifySupplierDetail, supplierDetail);
                    }
                }

            }

        }

    }

    /**
     * 获取已澄清的质疑单
     */
    public DynamicObject[] getQuestionClarify(Object bidEvaluationId, String appId, String openType) {
        // Loads the clarification bills whose values should override bid details. They must belong
        // to this evaluation, be CLARIFIED, and have resubmisstenders set. They are sorted by
        // ascending submit date, so later clarifications take precedence in
        // setClarifyNewDataToSupplierEntry.
        QFilter clarifyTypeFilter = null;
        // A TECHNICAL evaluation only takes technical clarifications. A BUSSINESS evaluation takes
        // business or MULTI ones. For any other type no clarification-type filter is built.
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
            clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.TECHNICAL.getValue());
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
            clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue())
                .or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue()));

        }

        QFilter billStatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());

        QFilter reSubMissTendersFilter = new QFilter("resubmisstenders", "=", true);

        QFilter bidEvaluationFilter = new QFilter("bidevaluationid", "=", bidEvaluationId);
        StringBuilder selectProper = new StringBuilder(
            "id,submitdate,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,clarifysupplier,clarifytype,");
        selectProper.append("supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,");
        selectProper.append(
            "supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,");
        selectProper.append("supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,");
        selectProper.append("supplierdetail.costrate,supplierdetail.bd_taxrate");
        if ("rebm".equals(this.getAppId())) {
            selectProper.append(",supplierdetail.resourceitem");
        }
        // The form id uses the appId parameter, but the extra "rebm" field is chosen by this
        // class's own getAppId().
        DynamicObject[] dataArray = BusinessDataServiceHelper.load(appId + "_questionclarify", selectProper.toString(),
            new QFilter[] {bidEvaluationFilter, billStatusFilter, clarifyTypeFilter, reSubMissTendersFilter},
            "submitdate asc");
        return dataArray;
    }

    /**
     * 更新供应商投标信息字段的值
     */
    public void updateSupplierDetail(DynamicObject clarifySupplierDetail, DynamicObject supplierDetail) {
        // Overwrites only the price, amount and tax fields with the clarified values. Supplier,
        // material, quantity and descriptions keep the values from the bid-open bill.
        supplierDetail.set("inclutaxprice", clarifySupplierDetail.getBigDecimal("inclutaxprice"));
        supplierDetail.set("inclutaxamount", clarifySupplierDetail.getBigDecimal("inclutaxamount"));
        // Rates are scaled by 100 here as well, matching the percentage form written by
        // setTenderInfoEntry. For example, a clarified 0.09 is stored as 9.
        supplierDetail.set("taxrate", clarifySupplierDetail.getBigDecimal("taxrate").multiply(new BigDecimal(100)));
        supplierDetail.set("taxamount", clarifySupplierDetail.get("taxamount"));
        supplierDetail.set("excepttaxamount", clarifySupplierDetail.getBigDecimal("excepttaxamount"));
        supplierDetail.set("costrate", clarifySupplierDetail.getBigDecimal("costrate").multiply(new BigDecimal(100)));
        supplierDetail.set("bd_taxrate", clarifySupplierDetail.get("bd_taxrate"));
    }

    /**
     * CellClickListener requires this method. Cell clicks are not handled; the section grids react
     * only through entryRowClick.
     */
    @Override
    public void cellClick(CellClickEvent event) {
    }

    /**
     * Also required by CellClickListener; double-clicks are ignored.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 设置质疑按钮的状态
     */
    public void setQuestionClarifyBtnLook() {
        // A bill in status "X" has its clarification button disabled. Other statuses are left to
        // controlListBtnStatus.
        String billstatus = (String) this.getModel().getValue("billstatus");
        if ("X".equals(billstatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {BTN_QUESTION_CLARIFY});
        }
    }

    /**
     * 设置商品比价可见不见
     */
    protected void setListPriceComparisonVisible() {
        // The price-comparison button starts hidden. It is shown only to users who pass one of the
        // checks below, and technical evaluations always keep it hidden.
        this.getView().setVisible(Boolean.FALSE, new String[] {"lispricecomparison"});
        DynamicObject bideValuation = this.getModel().getDataEntity();
        String evalType = bideValuation.getString("evaltype");
        if (evalType.equals("TECHNICAL")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"lispricecomparison"});
            return;
        }
        // The current user's id and name are both needed: experts linked to a user are matched by
        // id, and unlinked experts only by name.
        long userId = UserServiceHelper.getCurrentUserId();
        RequestContext requestContext = RequestContext.get();
        String userName = requestContext.getUserName();
        DynamicObject bidProject = bideValuation.getDynamicObject("bidproject");
        Long bidProjectPk = (Long) bidProject.getPkValue();
        // 拥有指定角色的用户可以看到商品比价
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        // Holding either of the two role ids checked here shows the button at once, without
        // looking at project membership.
        if (roles.contains("/FFXFSRKI73+") || roles.contains("/V6OAY0JH+8R")) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"lispricecomparison"});
        } else {
            // Loads the project's member and leader entries with their users and
            // business-responsibility lists, to check whether the current user belongs to the
            // project team.
            DynamicObject bidProjectColl =
                BusinessDataServiceHelper.loadSingle(bidProjectPk,
                    FormTypeConstants.getFormConstant("project", this.getClass()),
                    "memberentity,user,respbusiness,isdirector,memberleaderentity,"
                        + "userleader,respbusinessleader");
            DynamicObjectCollection memberEntityColl = bidProjectColl.getDynamicObjectCollection("memberentity");
            for (int i = 0; i < memberEntityColl.size(); i++) {
                DynamicObject memberEntity = memberEntityColl.get(i);
                DynamicObject user = memberEntity.getDynamicObject("user");
                Long userPk = (Long) user.getPkValue();
                String respBussiness = memberEntity.getString("respbusiness");
                // Responsibility is a comma-separated code list. For example, "03,07" splits into
                // ["03","07"] and matches code "07".
                String[] resupBussinessList = respBussiness.split(",");
                Boolean idDirector = memberEntity.getBoolean("isdirector");
                // 判断当前用户是否是主任，或负责业务包含07、14
                if (idDirector && (userPk.compareTo(userId) == 0)) {
                    // A member who is a director and is the current user sees the button. So does
                    // a member whose responsibility list holds code "07" or "14". The first match
                    // returns.
                    this.getView().setVisible(Boolean.TRUE, new String[] {"lispricecomparison"});
                    return;
                } else {
                    for (int j = 0; j < resupBussinessList.length; j++) {
                        if ((resupBussinessList[j].equals("07") || resupBussinessList[j].equals("14"))
                            && (userPk.compareTo(userId) == 0)) {
                            this.getView().setVisible(Boolean.TRUE, new String[] {"lispricecomparison"});
                            return;
                        }
                    }
                }
            }

            // Leader entries have no director flag. Only the responsibility codes "07" and "14"
            // are checked against the current user.
            DynamicObjectCollection memberleaderentityColl = bidProjectColl.getDynamicObjectCollection("memberleaderentity");
            for (int i = 0; i < memberleaderentityColl.size(); i++) {
                DynamicObject memberleaderentity = memberleaderentityColl.get(i);
                DynamicObject user = memberleaderentity.getDynamicObject("userleader");
                Long userPk = (Long) user.getPkValue();
                String respbusinessleader = memberleaderentity.getString("respbusinessleader");
                String[] respbusinessleaderList = respbusinessleader.split(",");
                for (int j = 0; j < respbusinessleaderList.length; j++) {
                    if ((respbusinessleaderList[j].equals("07") || respbusinessleaderList[j].equals("14"))
                        && (userPk.compareTo(userId) == 0)) {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"lispricecomparison"});
                        return;
                    }
                }
            }

            // If no project check matched, the bid-open bill of the same open type is loaded. Its
            // expert list then decides whether a commercial expert is viewing.
            DynamicObject open = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                "opentype,bidopen_proficient,proficient,proficient_commercial", new QFilter[] {
                    new QFilter("bidproject", "=", bidProjectPk), new QFilter("opentype", "=", evalType)});
            // With no bid-open bill of this type the button stays hidden.
            if (open == null) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"lispricecomparison"});
            } else {
                DynamicObjectCollection proFicientColl = open.getDynamicObjectCollection("bidopen_proficient");
                for (int i = 0; i < proFicientColl.size(); i++) {
                    DynamicObject proFicient = proFicientColl.get(i);
                    DynamicObject proficient = (DynamicObject) proFicient.get("proficient");
                    long proficientPk = (Long) proficient.getPkValue();
                    // Each expert reference is reloaded for its linked user and name. A missing
                    // expert record hides the button and ends the check.
                    DynamicObject bidProficient =
                        BusinessDataServiceHelper.loadSingle(proficientPk,
                            FormTypeConstants.getFormConstant("proficient", this.getClass()),
                            "proficientname,name");
                    if (bidProficient == null) {
                        // 专家不存在，设置不可见
                        this.getView().setVisible(Boolean.FALSE, new String[] {"lispricecomparison"});
                        return;
                    }
                    DynamicObject prficientName = (DynamicObject) bidProficient.get("proficientname");
                    String name = bidProficient.getString("name");
                    // 专家未关联用户时按名称比较
                    if (prficientName == null) {
                        // An expert without a linked user is matched by display name. The decision
                        // for that expert (commercial shows, otherwise hidden) is final, because
                        // the method returns after it and does not look at later experts.
                        if (StringUtils.equals(name, userName)) {
                            // 当前用户是该专家
                            Boolean idCommerical = proFicient.getBoolean("proficient_commercial");
                            if (idCommerical) {
                                // 是商务专家
                                this.getView().setVisible(Boolean.TRUE, new String[] {"lispricecomparison"});
                            } else {
                                this.getView().setVisible(Boolean.FALSE, new String[] {"lispricecomparison"});
                            }
                        } else {
                            // 当前用户不是该专家
                            this.getView().setVisible(Boolean.FALSE, new String[] {"lispricecomparison"});
                        }
                        return;
                    }
                    // A linked expert matching the current user shows the button only when flagged
                    // commercial. A non-commercial match hides it but keeps scanning later
                    // experts.
                    Long prificientPk = (Long) prficientName.getPkValue();
                    if (prificientPk.compareTo(userId) == 0) {
                        // 当前用户是该专家
                        Boolean idCommerical = proFicient.getBoolean("proficient_commercial");
                        if (idCommerical) {
                            // 是商务专家
                            this.getView().setVisible(Boolean.TRUE, new String[] {"lispricecomparison"});
                            return;
                        } else {
                            this.getView().setVisible(Boolean.FALSE, new String[] {"lispricecomparison"});
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows both weight fields only when the decision method is comprehensive scoring, using the
     * same locale-dependent name check as entryRowClick. Any other method hides the weights and
     * disables the bidsection grid. A null method changes nothing.
     */
    public void setWeightVisible() {
        DynamicObject decide = (DynamicObject) this.getModel().getValue("evaluatedecideway");
        if (decide != null) {
            Lang lang = RequestContext.get().getLang();
            String nameCh;
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                nameCh = decide.getLocaleString("name").getLocaleValue_zh_CN();
                if (StringUtils.equals(nameCh, ResManager.loadKDString("综合评分法", "BidEvaluationEdit_0",
                    "scm-bid-formplugin", new Object[0]))) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"techweight", "commweight"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"techweight", "commweight"});
                    this.getView().setEnable(false, new String[] {"bidsection"});
                }
            } else {
                nameCh = decide.getLocaleString("name").getLocaleValue_en();
                if (StringUtils.equals(nameCh, "Comprehensive scoring method")) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"techweight", "commweight"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"techweight", "commweight"});
                    this.getView().setEnable(false, new String[] {"bidsection"});
                }
            }
        }
    }

    /**
     * Runs before any form operation. Save and submit are blocked while the project has an
     * unhandled supplier-elimination bill. Save caches the open scoring page. Submit also checks
     * clarifications and validates scores. Delete is blocked by linked clarification bills.
     * Clarification and unaudit are blocked by unfinished re-bid bills.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // The elimination check comes before the switch, so a cancel here skips the scoring cache
        // as well.
        if (StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "save")) {
            boolean exsitInval = SupplierInvalUtil
                .checkExsitUnAuditSuppleirInvalBill(this.getModel().getDataEntity().getDynamicObject("bidproject"),
                    this.getAppId());
            if (exsitInval) {
                getView().showTipNotification(ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行此操作",
                    "BidEvaluationEdit_1", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        switch (operateKey) {
            case "save":
                // Caching the open child's rows before the save runs lets afterDoOperation write
                // them with saveSupplierScoreDetail. Sections never opened are filled from the
                // database by saveNoINChangeData.
                saveExpertGradingDataInCache();
                break;
            case "submit":
                // 存在未完成的质疑单时不允许提交
                if (this.checkHaveUnClarifiedData()) {
                    // Submit is refused while any clarification for this project and evaluation
                    // type is still open. That check only applies when the root-org "enable"
                    // parameter is on.
                    getView()
                        .showTipNotification(
                            ResManager.loadKDString("存在未完成的质疑单业务，不允许提交。", "BidEvaluationEdit_2",
                                "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                FormOperate operate = (FormOperate) args.getSource();

                // The "afterconfirm" variable is set only by confirmCallBack. A submit that the
                // user has confirmed in the zero-score dialog skips caching and validation;
                // otherwise the dialog would reappear forever.
                RefObject<String> afterConfirm = new RefObject();
                if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                    saveExpertGradingDataInCache();
                    // validateExpertGradingData may open a confirm dialog with callback id
                    // "submit" and return false. Cancelling here then leaves it to confirmCallBack
                    // to reissue the submit.
                    boolean canSubmit = this.validateExpertGradingData();
                    if (!canSubmit) {
                        args.setCancel(true);
                    }
                }

                break;
            // Operation key "dosript" opens the price comparison page for the focused section. The
            // operation itself continues afterwards.
            case "dosript":
                toListPriceComparison();
                break;
            case "delete":
                DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                QuestionClarifyServiceImpl questionClarifyServiceImpl = new QuestionClarifyServiceImpl();
                questionClarifyServiceImpl.checkExistQuery(dataEntity);
                // Delete is cancelled when any clarification bill still refers to this evaluation
                // bill.
                if (this.questionClarifyService.checkExistQuery(dataEntity)) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在关联的质疑单，无法被删除！",
                        "BidEvaluationOperationServicePlugIn_32", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            default:

                break;
        }
        // Clarification and unaudit both ask ReBackBidUtil about unfinished re-bid business for
        // the project and evaluation type. Only the message shown differs.
        if (QUESTIONCLARIFY.equals(operateKey) || "unaudit".equals(operateKey)) {
            DynamicObject bidEvaluation = this.getView().getModel().getDataEntity(true);
            DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
            String evaltype = bidEvaluation.getString("evaltype");
            ReBackBidUtil reBackBidUtil = new ReBackBidUtil(this.getAppId());
            boolean exsitBackBid = reBackBidUtil.checkBackBidFinished(bidProject.getPkValue(), evaltype);
            if (exsitBackBid) {
                String messgae;
                if (QUESTIONCLARIFY.equals(operateKey)) {
                    messgae = ResManager.loadKDString("存在未办理完成的业务单据，请处理完后再进行质疑澄清。", "OnlineBidEvalList_13",
                        "scm-bid-formplugin", new Object[0]);
                } else {
                    messgae = ResManager.loadKDString("存在未完成的重新回标单，不允许反审核。", "BidEvaluationEdit_16",
                        "scm-bid-formplugin", new Object[0]);
                }
                this.getView().showTipNotification(messgae);
                args.setCancel(true);
                return;
            }
        }
    }

    public Boolean checkHaveUnClarifiedData() {
        // 判断质疑单上的可用性参数是否开启
        String appId = this.getModel().getDataEntityType().getAppId();
        // Uses the data entity type's app id, not getAppId(). With the root-org "enable" parameter
        // off, nothing counts as unclarified and submit is not blocked by this check.
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            DynamicObject bidproject = (DynamicObject) this.getModel().getValue("bidproject");
            String evaltype = (String) this.getModel().getValue("evaltype");
            Boolean judgeFlag = this.questionClarifyService.judgeHaveUnClarifiedData(bidproject.getPkValue(), evaltype);
            return judgeFlag;
        }
        return Boolean.FALSE;
    }

    /**
     * 打开商品比价的页面
     */
    public void toListPriceComparison() {
        // Opens price comparison in a new main tab for the bidsection row that has focus. The
        // source opening section id and section name identify the section; project pk and
        // evaluation type complete the context.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("listpricecomparison", this.getClass()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        EntryGrid sectionEntryGrid = this.getView().getControl("bidsection");
        AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
        int sectionEntryFocusRow = sectionEntryState.getFocusRow();
        // The focused row index from the grid state is used directly as the index into the
        // bidsection entry.
        Long opensrcsectionid = (this.getModel().getEntryEntity("bidsection").get(sectionEntryFocusRow))
            .getLong("opensrcsectionid");
        showParameter.setCustomParam("sectionid", opensrcsectionid);
        Object sectionName = (this.getModel().getEntryEntity("bidsection").get(sectionEntryFocusRow))
            .getString("sectionname");
        showParameter.setCustomParam("sectionname", sectionName);
        // 项目和评标类型
        DynamicObject bidOpen = this.getModel().getDataEntity(true);
        DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
        showParameter.setCustomParam("bidproject", bidProject.getPkValue());
        String evalType = bidOpen.getString("evaltype");
        showParameter.setCustomParam("evaltype", evalType);
        this.getView().showForm(showParameter);
    }

    /**
     * Reacts to field edits. Changing either weight sets the other to one minus it and reloads the
     * scoring page. Changing the score method is checked and reloads the page. Changing a tax-rate
     * base-data field copies its rate into the same row's taxrate.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] datas = e.getChangeSet();
        Object newValue = datas[0].getNewValue();
        datas[0].getOldValue();
        Boolean isTech = StringUtils.equals(fieldKey, "techweight");
        Boolean isCom = StringUtils.equals(fieldKey, "commweight");
        if (isTech || isCom) {
            String field = null;
            BigDecimal newValueBig = (BigDecimal) newValue;
            // The complement goes through float arithmetic. For example, 0.6 as a float gives 1.0
            // - 0.6f ≈ 0.3999999762, not exactly 0.4.
            BigDecimal another = BigDecimal.valueOf(1.0 - newValueBig.floatValue());
            // A technical weight edit sets commweight to the complement. A commercial edit
            // rewrites commweight with its own value and sets techweight to the complement, so the
            // two always add up to about 1.
            if (isTech) {// 技术标权重
                field = ResManager.loadKDString("技术标权重", "BidEvaluationEdit_3", "scm-bid-formplugin", new Object[0]);
                this.getModel().setValue("commweight", Double.valueOf(another.doubleValue()));
            } else if (isCom) {// 商务标权重
                field = ResManager.loadKDString("商务标权重", "BidEvaluationEdit_4", "scm-bid-formplugin", new Object[0]);

                // setValue on commweight and techweight may raise further property-change events,
                // which come back into this method.
                this.getModel().setValue("commweight", Double.valueOf(newValueBig.doubleValue()));
                this.getModel().setValue("techweight", Double.valueOf(another.doubleValue()));
            }
            // 校验是否小于0或大于100%
            if (newValueBig.floatValue() < 0f) {
                // Weights are fractions where 1 means 100%. Out-of-range values only show a tip
                // and return, after the other weight has already been set, and before the refresh
                // and scoring-page reload.
                getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能<0。", "BidEvaluationEdit_5",
                    "scm-bid-formplugin", new Object[0]), field));
                return;
            } else if (newValueBig.floatValue() > 1f) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能>100%%。", "BidEvaluationEdit_6",
                    "scm-bid-formplugin", new Object[0]), field));
                return;

            }
            // After a valid weight change the open scoring rows are cached and "sectionId" is
            // cleared. clickFristRows then reopens the first section's page with the new weights.
            // Any Throwable during that reload is ignored.
            this.getView().updateView("commweight");
            this.getView().updateView("techweight");
            try {
                this.saveExpertGradingDataInCache();
                this.getPageCache().put("sectionId", null);
                clickFristRows();
            } catch (Throwable e1) {

            }
        } else if (StringUtils.equals("scoremethod", fieldKey)) {
            String scoreMethod = (String) newValue;
            // 只有当选择截尾平均值法才校验
            if (ScoreMethod.TRUNC_AVG_SCORE.getVal().equals(scoreMethod) && !this.checkBeforeChangeScoreMethod()) {
                // Choosing the truncated-average method needs more than two technical and more
                // than two commercial experts in every section. Otherwise the old value is written
                // straight onto the data entity and a "canNotChange" flag is left in the page
                // cache.
                this.getPageCache().put("canNotChange", "true");
                this.getView().showTipNotification(ResManager.loadKDString("只有专家数量多于2个时才允许选择截尾平均值法",
                    "BidEvaluationEdit_7", "scm-bid-formplugin", new Object[0]));
                this.getModel().getDataEntity().set("scoremethod", datas[0].getOldValue());
                return;
            } else if (null != this.getPageCache().get("canNotChange")) {
                // The next score-method change after a rejection finds the flag, removes it and
                // returns without reloading the scoring page.
                this.getPageCache().remove("canNotChange");
                return;
            }

            if (ScoreMethod.SPECIAL.getVal().equals(scoreMethod)) {
                changeEvalCtlTipsBySpecial();
            }

            // 缓存当前评分数据后重新加载子页面
            this.saveExpertGradingDataInCache();
            // Clearing "sectionId" is needed; otherwise the bidsection click would see the same
            // section and skip reopening with the new score method.
            this.getPageCache().put("sectionId", null);
            clickFristRows();

        } else if (StringUtils.equals("bd_taxrate", fieldKey)) {
            // Clearing the tax-rate reference sets the row's taxrate to 0. Otherwise the
            // referenced record's taxrate is copied into the same row.
            int rowindex = datas[0].getRowIndex();
            Object newVal = datas[0].getNewValue();
            if (newVal == null) {
                this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
            } else {
                DynamicObject bd_taxrate = (DynamicObject) newVal;
                this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
            }
        }
    }

    /**
     * 校验专家评分数据
     */
    protected boolean validateExpertGradingData() {
        // Checks scores before submit, only for DL and DL_DX. Sections with cached JSON are
        // checked from the cache, the rest from stored score details. A technical or commercial
        // score of zero or less (or missing) opens a confirm dialog and returns false. An empty
        // cached section shows a tip and returns false.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)
            || BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
            ExpertGradingUtil expertGradingUtil = new ExpertGradingUtil();
            DynamicObject evalProject = this.getModel().getDataEntity();
            String evalType = evalProject.getString("evaltype");
            // cache中的评分明细数据，key是评标标段标识，value是标段内明细数据
            Map<Long, String> cacheExpertGradingData = this.getSupplierScoreDetailInCache();
            // Starts with every section id. Cached sections are removed as they are checked, so
            // the set ends up holding only sections the user never opened, which are checked from
            // the database.
            DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
            Set<Long> sectionIdSet = new HashSet<>(16);
            for (int i = 0; i < sectionColl.size(); i++) {
                DynamicObject section = sectionColl.get(i);
                Long sectionId = section.getLong("id");
                sectionIdSet.add(sectionId);
            }
            // 迭代处理缓存中的评标缓存数据
            Iterator<Map.Entry<Long, String>> cacheExpertGradingDataMap = cacheExpertGradingData.entrySet().iterator();
            while (cacheExpertGradingDataMap.hasNext()) {
                Map.Entry<Long, String> cacheDataEntry = cacheExpertGradingDataMap.next();
                sectionIdSet.remove(cacheDataEntry.getKey());
                // 供应商评分列key的集合
                List<String> supplierColumnKeyList = expertGradingUtil.getExpertGradingSupplierColumnKeys(cacheDataEntry.getKey());
                // The cached value is the JSON written by SerializationUtils.toJsonString. It is
                // read back as a list of maps keyed by field name, so scores may come back as
                // Double or BigDecimal.
                String cacheExpertGradingCollStr = cacheDataEntry.getValue();
                List<LinkedHashMap<String, Object>> bidEvalScoreDetailList = (List<LinkedHashMap<String, Object>>) SerializationUtils.fromJsonString(cacheExpertGradingCollStr, Object.class);
                if (bidEvalScoreDetailList != null && bidEvalScoreDetailList.size() > 0) {
                    // The loop stops one row short, so the last cached row of each section is
                    // never checked.
                    for (int i = 0; i < (bidEvalScoreDetailList.size() - 1); i++) {
                        LinkedHashMap<String, Object> rowData = bidEvalScoreDetailList.get(i);
                        Boolean isTechnical = (Boolean) rowData.get("istechnical");
                        Boolean isCommercial = (Boolean) rowData.get("iscommercial");

                        // Before any score is checked, a decision method other than comprehensive
                        // scoring makes validation pass at once. A null method does not.
                        DynamicObject decide = (DynamicObject) this.getModel().getValue("evaluatedecideway");
                        if (decide != null) {
                            Lang lang = RequestContext.get().getLang();
                            String nameCh;
                            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                                nameCh = decide.getLocaleString("name").getLocaleValue_zh_CN();
                                if (StringUtils.equals(nameCh, ResManager.loadKDString("综合评分法", "BidEvaluationEdit_0",
                                    "scm-bid-formplugin", new Object[0]))) {

                                } else {
                                    return true;
                                }
                            } else {
                                nameCh = decide.getLocaleString("name").getLocaleValue_en();
                                if (StringUtils.equals(nameCh, "Comprehensive scoring method")) {

                                } else {
                                    return true;
                                }
                            }
                        }

                        // The supplier score columns come from ExpertGradingUtil for this section.
                        // Columns with a "technical_" prefix are checked only on technical rows of
                        // TECHNICAL or MULTI bills. Columns with a "commercial_" prefix are
                        // checked only on commercial rows of BUSSINESS or MULTI bills.
                        for (int j = 0; j < supplierColumnKeyList.size(); j++) {
                            String columnKey = supplierColumnKeyList.get(j);
                            if (columnKey.startsWith("technical_") && isTechnical
                                && (StringUtils.equals(TECHNICAL, evalType) || StringUtils.equals(MULTI, evalType))) {
                                // 取出技术评标结果
                                Object value = rowData.get(columnKey);
                                // A missing value or a value of another type counts as zero. For
                                // example, a cached Double 0.0 becomes BigDecimal 0.0, compareTo
                                // gives 0, and the confirm dialog opens.
                                BigDecimal technicalScore = BigDecimal.ZERO;
                                if (value != null) {
                                    if (value instanceof Double) {
                                        technicalScore = BigDecimal.valueOf(((Double) value).doubleValue());
                                    } else if (value instanceof BigDecimal) {
                                        technicalScore = (BigDecimal) value;
                                    }
                                }
                                // 判断技术评标结果为空或不大于0分
                                if (technicalScore == null || BigDecimal.ZERO.compareTo(technicalScore) >= 0) {
                                    // The dialog's callback id "submit" is what confirmCallBack
                                    // matches to reissue the submit with "afterconfirm".
                                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                                    this.getView()
                                        .showConfirm(
                                            ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "BidEvaluationEdit_8",
                                                "scm-bid-formplugin", new Object[0]),
                                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                                    return false;
                                }
                            } else if (columnKey.startsWith("commercial_") && isCommercial
                                && (StringUtils.equals(BUSSINESS, evalType) || StringUtils.equals(MULTI, evalType))) {
                                Object value = rowData.get(columnKey);
                                BigDecimal commercialScore = BigDecimal.ZERO;
                                if (value != null) {
                                    if (value instanceof Double) {
                                        commercialScore = BigDecimal.valueOf(((Double) value).doubleValue());
                                    } else if (value instanceof BigDecimal) {
                                        commercialScore = (BigDecimal) value;
                                    }
                                }
                                if (commercialScore == null || BigDecimal.ZERO.compareTo(commercialScore) >= 0) {
                                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                                    this.getView()
                                        .showConfirm(
                                            ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "BidEvaluationEdit_8",
                                                "scm-bid-formplugin", new Object[0]),
                                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                                    return false;
                                }
                            }
                        }
                    }
                } else {
                    // A cached section whose list came back null or empty blocks submission
                    // outright, without a confirm option.
                    this.getView().showTipNotification(
                        ResManager.loadKDString("供应商信息为空。", "BidEvaluationEdit_9", "scm-bid-formplugin", new Object[0]));
                    return false;
                }
            }
            if (sectionIdSet.size() > 0) {
                Iterator<Long> sIterator = sectionIdSet.iterator();
                while (sIterator.hasNext()) {
                    Long sectionId = sIterator.next();
                    String scoreDetailSelectFields = "id,entryseq,technical,commercial,commercialscore,technicalscore";
                    // Sections never opened are checked from stored score details. Here technical
                    // and commercial flags and scores are separate columns, but the zero-or-less
                    // rule is the same.
                    DynamicObjectCollection bidEvalScoreDetailColl =
                        bidEvaluationService.listBidEvalScoreDetailBySections(sectionId, scoreDetailSelectFields);
                    for (int i = 0; i < bidEvalScoreDetailColl.size(); i++) {
                        DynamicObject bidEvalScoreDetail = bidEvalScoreDetailColl.get(i);
                        Boolean isTechnical = bidEvalScoreDetail.getBoolean("technical");
                        Boolean isCommercial = bidEvalScoreDetail.getBoolean("commercial");
                        BigDecimal technicalScore = bidEvalScoreDetail.getBigDecimal("technicalscore");
                        BigDecimal commercialScore = bidEvalScoreDetail.getBigDecimal("commercialscore");
                        if (isTechnical && (technicalScore == null || BigDecimal.ZERO.compareTo(technicalScore) >= 0)
                            && (StringUtils.equals(TECHNICAL, evalType) || StringUtils.equals(MULTI, evalType))) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                            this.getView().showConfirm(
                                ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "BidEvaluationEdit_8", "scm-bid-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                            return false;
                        } else if (isCommercial && (commercialScore == null || BigDecimal.ZERO.compareTo(commercialScore) >= 0)
                            && (StringUtils.equals(BUSSINESS, evalType) || StringUtils.equals(MULTI, evalType))) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                            this.getView().showConfirm(
                                ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "BidEvaluationEdit_8", "scm-bid-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 将专家评分数据保存至页面缓存
     */
    public void saveExpertGradingDataInCache() {
        // 仅DL、DL_DX评标方法有专家评分子页面
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // Caches the open scoring page's rows under the selected section id. Only DL and DL_DX
        // have a scoring page. The first selected bidsection row gives the section, and the child
        // page is found through "childPageId", so it must still be open.
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)
            || BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
            EntryGrid sectionEntryGrid = this.getControl("bidsection");
            sectionEntryGrid.getEntryState().getFocusRow();
            // With no selected row nothing is cached, and the section's edits remain only in the
            // child page.
            int[] selectRows = sectionEntryGrid.getSelectRows();
            if (selectRows.length > 0) {
                int selectRowIndex = selectRows[0];
                DynamicObject section = this.getModel().getEntryRowEntity("bidsection", selectRowIndex);
                Long sectionId = section.getLong("id");
                String childPageId = this.getPageCache().get("childPageId");
                IFormView childFormView = this.getView().getView(childPageId);
                DynamicObjectCollection expertGradingColl =
                    childFormView.getModel().getEntryEntity("expertgrading");
                // The JSON string under the section id key is read again by
                // getSupplierScoreDetailInCache, by validation, and when the section's page is
                // reopened.
                this.getPageCache().put(sectionId.toString(), SerializationUtils.toJsonString(expertGradingColl));
            }
        }
    }

    /**
     * Handles confirm dialogs. Only a Yes on the "submit" callback acts: it reissues submit with
     * "afterconfirm" set, which makes beforeDoOperation skip caching and validation. Cancel leaves
     * the earlier submit cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation("submit", operateOption);
        }
    }

    /**
     * Child pages register close callbacks with this form, but nothing beyond the base handling is
     * done when they close.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Runs after each operation. Save and submit persist cached scores, tender grading details and
     * database-filled scores for untouched sections. Submit, unsubmit and unaudit reload the child
     * pages so their edit state follows the new status. Toolbar state is then refreshed before the
     * success check.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        switch (operateKey) {
            // Order matters: saveSupplierScoreDetail writes sections with cached JSON, and
            // saveNoINChangeData fills in only the sections with no cache entry, so each section
            // is written once.
            case "save":
                saveSupplierScoreDetail();
                saveSupplierTenderDetail();
                saveNoINChangeData();
                break;
            case "submit":
                saveSupplierScoreDetail();
                saveSupplierTenderDetail();
                // 未改动的标段回填评分数据
                this.saveNoINChangeData();
                // Clearing "sectionId" forces clickFristRows to reopen the first scoring page, now
                // read-only because the status has changed.
                this.getPageCache().put("sectionId", null);
                // 重新加载子页面
                clickFristRows();
                break;
            case "unsubmit":
                this.getPageCache().put("sectionId", null);
                // 重新加载子页面
                clickFristRows();
                break;
            case "unaudit":
                this.getPageCache().put("sectionId", null);
                // 重新加载子页面
                clickFristRows();
                break;
            // Shows the evaluation history list, or a tip when the project has none.
            case "viewhistory":
                // 评标记录查询
                openHistoryview();
                break;
            default:

                break;
        }

        // 刷新按钮的使能
        this.controlListBtnStatus();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation stops here. Clarification actions and the rebuild of the bid-detail
        // entry run only after a successful one.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }
        // The clarification operation opens a new clarification bill through getQueryBillForm. The
        // clarification-list operation opens the multi-clarification list filtered by this bill,
        // project and evaluation type.
        if (BidEvaluationEdit.QUESTIONCLARIFY.equals(operateKey)) {
            // 新建质疑单
            this.getQueryBillForm(dataEntity, getView());
        } else if (QUESTIONCLARIFYLIST.equals(operateKey)) {
            // 打开质疑单列表页面
            ListShowParameter listShowParameter = new ListShowParameter();
            String evaltype = dataEntity.getString("evaltype");
            Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            listShowParameter.setCustomParam("evaluation", dataEntity.getPkValue());
            listShowParameter.setCustomParam("bidProjectId", bidProjectId);
            listShowParameter.setCustomParam("evaltype", evaltype);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId(getAppId() + "_multiquestclarify");
            this.getView().showForm(listShowParameter);
        }
        // 设置评标供应商投标信息录入
        this.setTenderInfoEntry();

    }

    /**
     * 校验后打开新建质疑单页面，不可质疑时返回原因
     */
    public String getQueryBillForm(DynamicObject evalution, IFormView frame) {
        // 只有D、A状态允许质疑
        String billstatus = evalution.getString("billstatus");
        // Only bills in status "D" or "A" may be clarified. For "X" and "XX" the method returns
        // the message about already-failed bids; any other status gets the "already completed"
        // message. The message carries the project's bill number.
        String billno = evalution.getDynamicObject("bidproject").getString("billno");
        if ("D".equals(billstatus) || "A".equals(billstatus)) {

        } else {
            if (billstatus.equals("X") || billstatus.equals("XX")) {
                // 已流标,不能进行质疑
                return String.format(
                    ResManager.loadKDString("【%1$s】：不能对已流标的记录进行质疑澄清！", "BidEvaluationEdit_10",
                        "scm-bid-formplugin", new Object[0]),
                    billno);
            } else {
                return String.format(
                    ResManager.loadKDString("【%1$s】：不能对已完成的记录进行质疑澄清！", "BidEvaluationEdit_11",
                        "scm-bid-formplugin", new Object[0]),
                    billno);
            }
        }

        // 判断是否有增补入围、发标正在进行中
        DynamicObject bidProject = evalution.getDynamicObject("bidproject");
        // Clarification is also refused while a supplementary shortlist or a bid publication of
        // the project is in status A, B or I. The same status filter is used for both forms.
        String formId = getAppId() + "_supplierinvitation";
        QFilter bidProjectFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
        Set<Object> statusSet = new HashSet<>();
        statusSet.add("A");
        statusSet.add("B");
        statusSet.add("I");
        QFilter status = new QFilter("billstatus", "in", statusSet);
        boolean exists = QueryServiceHelper.exists(formId, new QFilter[] {bidProjectFilter, status});
        if (exists) {
            return String.format(ResManager.loadKDString("【%1$s】：存在未完成的增补入围，请处理完后再进行质疑！", "BidEvaluationEdit_12",
                "scm-bid-formplugin", new Object[0]), billno);
        }
        formId = getAppId() + "_bidpublish";
        exists = QueryServiceHelper.exists(formId, new QFilter[] {bidProjectFilter, status});
        if (exists) {
            return String.format(ResManager.loadKDString("【%1$s】：存在未完成的发标，请处理完后再进行质疑！", "BidEvaluationEdit_13",
                "scm-bid-formplugin", new Object[0]), billno);
        }

        // 新建一张质疑单
        String evaltype = evalution.getString("evaltype");

        // The new clarification bill gets the project, evaluation type, the ids of linked
        // evaluation, invitation, publication and bid-open bills in "historyMap", and the
        // project's org id. It opens in a new main tab. An empty return string means the form was
        // opened.
        BillShowParameter billShowParameter =
            questionClarifyUtil.addNewMultiQuestionClarifyBill(this.getAppId(), bidProject.getPkValue(), evaltype);
        Object bidevaluationId = evalution.get("id");
        // 业务之间的关系字段
        Map historyMap = new HashMap<>();
        historyMap.put("bidevaluationid", bidevaluationId);
        historyMap.put("supplierinvitationid", evalution.getLong("supplierinvitationid"));
        historyMap.put("bidpublishid", evalution.get("bidpublishid"));
        historyMap.put("bidopenid", evalution.get("bidopenid"));
        billShowParameter.setCustomParam("historyMap", historyMap);
        billShowParameter.setCustomParam("org",
            bidProject.getDynamicObject("org").getString("id"));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
        return "";
    }

    /**
     * 评标历史记录查询
     */
    private void openHistoryview() {
        // Opens the evaluation history list for this project and evaluation type in single-select
        // mode with permission checks. If BidHistoryUtil finds no history for the app, it shows a
        // tip instead.
        Object bidProjectId = ((DynamicObject) this.getModel().getValue("bidproject")).getPkValue();
        String bidEvaluationType = FormTypeConstants.getFormConstant("bidevaluation_his", this.getClass());
        Object evalType = this.getModel().getValue("evaltype");
        String appId = this.getModel().getDataEntityType().getAppId();
        if (BidHistoryUtil.haveEvaluationHistory(appId, bidProjectId)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setCustomParam("bidProjectId", bidProjectId);
            listShowParameter.setCustomParam("viewhistory", "viewhistory");
            listShowParameter.setCustomParam("evalType", evalType);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setHasRight(true);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId(bidEvaluationType);
            this.getView().showForm(listShowParameter);
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("暂无历史评标记录", "BidEvaluationEdit_14", "scm-bid-formplugin", new Object[0]));
        }
    }

    /**
     * 未改动的标段从数据库回填评分明细
     */
    private void saveNoINChangeData() {
        // Fills scores for sections the user never opened. The saved bill is reloaded, each
        // bidsection without a page-cache entry gets its scores and total rows from
        // BidEvaluationScoreList, and all collected rows are saved in one call.
        Long primaryKeyValue = (Long) this.getModel().getValue("id");
        DynamicObject evalProject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bid_bidevaluation");
        BidEvaluationScoreList bidEvaluationScoreList = new BidEvaluationScoreList();

        List<HashMap<String, Object>> scoreDetailDataList = new ArrayList<>();
        List<HashMap<String, Object>> entryDataList = new ArrayList<>();
        DynamicObjectCollection sectionColl = evalProject.getDynamicObjectCollection("bidsection");
        sectionColl.stream().forEach(section -> {
            // A cache entry means saveSupplierScoreDetail already wrote this section from the
            // edited rows. Refilling it from the database would overwrite those edits.
            String cacheExpertGradingCollStr = this.getPageCache().get(String.valueOf(section.get("id")));
            // 已经在缓存中说明修改过信息，无需回填
            if (!StringUtils.isEmpty(cacheExpertGradingCollStr)) {
                return;
            }
            // The paired section in the other round, if any, is resolved first. Both the stored
            // scores and the totals are computed against it.
            Object secondSectionId = bidEvaluationScoreList.getSecondSectionId(evalProject, section);
            List<HashMap<String, Object>> scoreDetailByDataBaseList =
                bidEvaluationScoreList.getScoreDetailByDataBase(secondSectionId, section);
            scoreDetailDataList.addAll(scoreDetailByDataBaseList);

            entryDataList.addAll(bidEvaluationScoreList.calcTotalRow(scoreDetailByDataBaseList, evalProject, section,
                secondSectionId));
        });
        // Nothing is saved when every section was cached or produced no rows.
        if (scoreDetailDataList.size() > 0) {
            bidEvaluationService.saveSupplierScoreDetail(scoreDetailDataList, entryDataList);
        }
    }

    /**
     * 反写专家评分明细数据到供应商评分明细表
     */
    protected void saveSupplierScoreDetail() {
        // Only DL and DL_DX have expert scoring. The cached JSON of every opened section is
        // written together with the score method and evaluation type, which affect how
        // BidEvaluationUtil stores the scores.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        String scoremethod = dataEntity.getString("scoremethod");
        String evaltype = dataEntity.getString("evaltype");
        if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)
            || BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
            Map<Long, String> cacheExpertGradingData = this.getSupplierScoreDetailInCache();
            // 保存专家评分明细到供应商评分明细表
            bidEvaluationUtil.saveSupplierScoreDetail(cacheExpertGradingData, scoremethod, evaltype);
        }
    }

    /**
     * 获取页面缓存中的专家评分明细数据
     */
    protected Map<Long, String> getSupplierScoreDetailInCache() {
        // Collects every section's cached scoring JSON into a map keyed by section id. Sections
        // never opened (no or empty cache entry) are left out, which validation and
        // saveNoINChangeData use to tell edited sections from untouched ones.
        IPageCache pageCache = this.getPageCache();
        DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");

        Map<Long, String> cacheExpertGradingData = new HashMap<>();
        for (int i = 0; i < sectionColl.size(); i++) {
            DynamicObject section = sectionColl.get(i);
            Long sectionId = section.getLong("id");
            String cacheExpertGradingCollStr = pageCache.get(sectionId.toString());
            if (StringUtils.isNotEmpty(cacheExpertGradingCollStr)) {
                cacheExpertGradingData.put(sectionId, cacheExpertGradingCollStr);
            }
        }
        return cacheExpertGradingData;
    }

    /**
     * Maps a child form type to the form id to open. Only "expertgrading" has an entry
     * ("bid_expertgrading"); any other type returns null.
     */
    public String getOpenFormId(String formType) {
        String openFormId = null;
        switch (formType) {
            case "expertgrading":
                openFormId = "bid_expertgrading";
                break;
        }
        return openFormId;
    }

    /**
     * Button and operation keys shared with subclasses. beforeDoOperation and afterDoOperation
     * compare operation keys against these values.
     */
    protected static String BTN_QUESTION_CLARIFY = "btn_question_clarify";
    protected static String QUESTIONCLARIFY = "questionclarify";
    protected static String QUESTIONCLARIFYLIST = "questionclarifylist";

    protected boolean checkBeforeChangeScoreMethod() {
        // 调整评分方法前，各个标段专家数量不大于2时，不可选择截尾平均值法
        String scoreDetailSelectFields = "id,entryseq,technical,commercial,commercialscore,technicalscore";
        // Counts experts per section from stored score details. The truncated average needs more
        // than two technical and more than two commercial experts in every section. The first
        // failing section returns false, and a bill with no sections returns true.
        DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
        for (int i = 0; i < sectionColl.size(); i++) {
            DynamicObject section = sectionColl.get(i);
            Long sectionId = section.getLong("id");
            DynamicObjectCollection bidEvalScoreDetailColl =
                bidEvaluationService.listBidEvalScoreDetailBySections(sectionId, scoreDetailSelectFields);

            int techEvalPersonQty = 0;
            int commEvalPersonQty = 0;
            // A new expert is counted each time entryseq differs from the previous row, so rows
            // must be grouped by entryseq. For example, entryseq 1,1,2,2,3 with technical flags on
            // groups 1 to 3 and commercial flags on groups 1 and 2 gives tech=3, comm=2, so the
            // method returns false.
            int entrySeq = -1;
            for (int j = 0; j < bidEvalScoreDetailColl.size(); j++) {
                DynamicObject bidEvalScoreDetail = bidEvalScoreDetailColl.get(j);
                // Only the first row of each entryseq group is looked at, so its technical and
                // commercial flags count for that whole expert.
                if (entrySeq != bidEvalScoreDetail.getInt("entryseq")) {
                    Boolean isTechnical = bidEvalScoreDetail.getBoolean("technical");
                    Boolean isCommercial = bidEvalScoreDetail.getBoolean("commercial");
                    if (isTechnical) {
                        techEvalPersonQty++;
                    }
                    if (isCommercial) {
                        commEvalPersonQty++;
                    }
                    entrySeq = bidEvalScoreDetail.getInt("entryseq");
                }
            }
            if (techEvalPersonQty <= 2 || commEvalPersonQty <= 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * 清空评分面板的tips
     */
    protected void changeEvalCtlTipsBySpecial() {
        // For the SPECIAL score method, the scoring panel's tip metadata is replaced with an empty
        // title and content, so the tip shown for other methods disappears.
        Map<String, Object> prop = new HashMap<>(1);
        Map<String, Object> tips = new HashMap<>(1);
        tips.put("title", "");
        tips.put("content", "");
        prop.put("tips", tips);
        this.getView().updateControlMetadata("advconap1", prop);
    }

    /**
     * 保存投标评定明细
     */
    public void saveSupplierTenderDetail() {
        // Writes tender grading details for DX and DL_DX. Rows come from the live tender grading
        // page. Opening sections missing from that page are filled from page-cache keys, saved
        // values or online results. Existing details are updated by opening section and supplier,
        // new ones get fresh ids, and everything is saved together.
        IPageCache pageCache = this.getPageCache();

        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String evalType = dataEntity.getString("evalType");
        long bidOpenId = dataEntity.getLong("bidopenid");
        boolean isOnlineEval = dataEntity.getBoolean("isOnlineEval");
        // 评标方法
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        if (BidEvalMethodEnum.DX.getCode().equals(evaluatedMethod)
            || BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
            // The tender grading page recorded in entryRowClick must still be open, because its
            // tendergrading rows are read straight from its model.
            String tenderGradingChildPageId = pageCache.get("tenderGradingChildPageId");
            IFormView tenderGradingChildView = this.getView().getView(tenderGradingChildPageId);
            DynamicObject childDataEntity = tenderGradingChildView.getModel().getDataEntity(true);
            DynamicObjectCollection tenderGradingCol =
                childDataEntity.getDynamicObjectCollection("tendergrading");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_tendergradingdetail");
            Map<String, DynamicObject> tenderGradingDetailMap = new HashMap<>(16);
            // Existing details of this evaluation are indexed as "<opensectionid>_<supplierid>". A
            // saved row is updated in place rather than duplicated, and new rows get an id from
            // ID.genLongId().
            DynamicObject[] tenderGradingDetailLoadArray = BusinessDataServiceHelper.load("bid_tendergradingdetail",
                "evaluationid,opensectionid,sectionname,supplierid,techevalresult,busevalresult",
                new QFilter[] {new QFilter("evaluationid", "=", dataEntity.getPkValue())});
            for (DynamicObject tenderGradingDetailLoad : tenderGradingDetailLoadArray) {
                String key = tenderGradingDetailLoad.get("opensectionid") + "_" + tenderGradingDetailLoad.get("supplierid");
                tenderGradingDetailMap.put(key, tenderGradingDetailLoad);
            }
            List<DynamicObject> tenderGradingDetailList = new ArrayList<>(10);
            List<String> bidOpenSectionIdList = new ArrayList<>(10);
            for (int i = 0; i < tenderGradingCol.size(); i++) {
                DynamicObject tenderGrading = tenderGradingCol.get(i);
                String bidOpenSectionId = tenderGrading.getString("bidopensectionid");
                // The same key is built from the child row's opening section id and supplier. For
                // example, section 200 and supplier 1001 give "200_1001".
                String key = tenderGrading.get("bidopensectionid") + "_" + tenderGrading.get("supplier");
                DynamicObject tenderGradingDetail = null;
                if (!CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                    tenderGradingDetail = tenderGradingDetailMap.get(key);
                }
                if (tenderGradingDetail == null) {
                    tenderGradingDetail = new DynamicObject(mainType);
                    tenderGradingDetail.set("id", ID.genLongId());
                }
                tenderGradingDetail.set("evaluationid", dataEntity.getPkValue());
                tenderGradingDetail.set("supplierid", tenderGrading.get("supplier"));
                tenderGradingDetail.set("sectionname", tenderGrading.get("sectionname"));
                tenderGradingDetail.set("opensectionid", tenderGrading.get("bidopensectionid"));
                // 评标类型
                if (StringUtils.equals(evalType, BidOpenTypeEnum.MULTI.getValue())) {
                    // Which result columns are written follows the evaluation type: MULTI writes
                    // both, TECHNICAL only the technical result, BUSSINESS only the business
                    // result.
                    tenderGradingDetail.set("techevalresult", tenderGrading.get("techevalresult"));
                    tenderGradingDetail.set("busevalresult", tenderGrading.get("busevalresult"));
                } else if (StringUtils.equals(evalType, BidOpenTypeEnum.TECHNICAL.getValue())) {
                    tenderGradingDetail.set("techevalresult", tenderGrading.get("techevalresult"));
                } else if (StringUtils.equals(evalType, BidOpenTypeEnum.BUSSINESS.getValue())) {
                    tenderGradingDetail.set("busevalresult", tenderGrading.get("busevalresult"));
                }
                tenderGradingDetailList.add(tenderGradingDetail);
                bidOpenSectionIdList.add(bidOpenSectionId);
            }
            // 在线评标时取专家评审结果
            Map<String, Object> evalEvaluatorMap = new HashMap<>();
            // Online evaluation results are looked up only for online bills, among the expert
            // bills of this bid opening with billstatus "C".
            if (isOnlineEval) {
                evalEvaluatorMap = bidEvaluationService.getOnlineEvalResult(this.getAppId(),
                    new QFilter[] {new QFilter("bidopenid", "=", bidOpenId), new QFilter("billstatus", "=", "C")});
            }
            // Opening sections that the tender grading page did not show are still written, so
            // every tendering supplier gets a detail. This step runs only when the page
            // contributed at least one row.
            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidOpenId), this.getAppId() + "_bidopen");
            if (bidOpen != null) {
                DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidSection : bidSectionCol) {
                    String bidSectionId = bidSection.getString("id");
                    // 处理子页面中未包含的开标标段
                    if (!CollectionUtils.isEmpty(bidOpenSectionIdList) && !bidOpenSectionIdList.contains(bidSectionId)) {
                        // Only suppliers that tendered and are not marked invalid get a detail
                        // row.
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            boolean supplierInvalid = supplierEntry.getBoolean("supplier_isinvalid");
                            boolean isTender = supplierEntry.getBoolean("supplier_istender");
                            // 投标且不为无效供应商
                            if (isTender && !supplierInvalid) {
                                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                String supplierId = supplier.getString("id");
                                String key = bidSectionId + "_" + supplierId;
                                DynamicObject tenderGradingDetail = null;
                                if (!CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                                    tenderGradingDetail = tenderGradingDetailMap.get(key);
                                }
                                if (tenderGradingDetail == null) {
                                    tenderGradingDetail = new DynamicObject(mainType);
                                    tenderGradingDetail.set("id", ID.genLongId());
                                }
                                tenderGradingDetail.set("evaluationid", dataEntity.getPkValue());
                                tenderGradingDetail.set("supplierid", supplier.getPkValue());
                                tenderGradingDetail.set("sectionname", bidSection.get("sectionname"));
                                tenderGradingDetail.set("opensectionid", bidSectionId);
                                // Result keys built by TenderGradingUtil from a prefix, section
                                // and supplier id are used both for page-cache values and for
                                // online-result lookups.
                                String techEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_tech_", bidSectionId, supplierId);
                                String bsEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_bus_", bidSectionId, supplierId);
                                // Precedence for each result: a page-cache value first. Then, when
                                // any detail is saved for this evaluation, this row's saved value;
                                // otherwise an online result. A new row of a bill that already has
                                // details therefore skips the online result and falls to the
                                // default.
                                String techEvalResult = pageCache.get(techEvalResultKey);
                                if (StringUtils.isEmpty(techEvalResult)) {
                                    // 已有明细时取已保存结果，否则取在线评审结果
                                    if (!CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                                        if (tenderGradingDetail.get("techevalresult") != null) {
                                            techEvalResult = tenderGradingDetail.get("techevalresult").toString();
                                        }
                                    } else {
                                        if (!CollectionUtils.isEmpty(evalEvaluatorMap) && isOnlineEval && evalEvaluatorMap.get(techEvalResultKey) != null) {
                                            techEvalResult = evalEvaluatorMap.get(techEvalResultKey).toString();
                                        }
                                    }
                                }
                                String bsEvalResult = pageCache.get(bsEvalResultKey);
                                if (StringUtils.isEmpty(bsEvalResult)) {
                                    // 已有明细时取已保存结果，否则取在线评审结果
                                    if (!CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                                        if (tenderGradingDetail.get("busevalresult") != null) {
                                            bsEvalResult = tenderGradingDetail.get("busevalresult").toString();
                                        }
                                    } else {
                                        if (!CollectionUtils.isEmpty(evalEvaluatorMap) && isOnlineEval && evalEvaluatorMap.get(bsEvalResultKey) != null) {
                                            bsEvalResult = evalEvaluatorMap.get(bsEvalResultKey).toString();
                                        }
                                    }
                                }
                                // A result still empty after all sources defaults to "1".
                                techEvalResult = StringUtils.isEmpty(techEvalResult) ? "1" : techEvalResult;
                                bsEvalResult = StringUtils.isEmpty(bsEvalResult) ? "1" : bsEvalResult;
                                // 评标类型
                                if (StringUtils.equals(evalType, BidOpenTypeEnum.MULTI.getValue())) {
                                    tenderGradingDetail.set("techevalresult", techEvalResult);
                                    tenderGradingDetail.set("busevalresult", bsEvalResult);
                                } else if (StringUtils.equals(evalType, BidOpenTypeEnum.TECHNICAL.getValue())) {
                                    tenderGradingDetail.set("techevalresult", techEvalResult);
                                } else if (StringUtils.equals(evalType, BidOpenTypeEnum.BUSSINESS.getValue())) {
                                    tenderGradingDetail.set("busevalresult", bsEvalResult);
                                }
                                tenderGradingDetailList.add(tenderGradingDetail);
                            }
                        }
                    }
                }
            }
            // Updated and new details are saved in one batch. With no rows nothing is saved.
            if (!CollectionUtils.isEmpty(tenderGradingDetailList)) {
                SaveServiceHelper.save(tenderGradingDetailList.toArray(new DynamicObject[tenderGradingDetailList.size()]));
            }

        }
    }

    /**
     * 根据是否启用多标段设置标段分栏的收缩状态
     */
    public void setSectionEntryVisible() {
        // Sets the collapse state of the split container's left side from the project's
        // multi-section flag. If the form has no "sectionsplitcontainer1" control, nothing
        // happens.
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        boolean enableMultiSec = bidProject.getBoolean(ENABLE_MULTI_SECTION);
        SplitContainer splitContainer = this.getControl("sectionsplitcontainer1");
        if (splitContainer != null) {
            if (enableMultiSec) {
                splitContainer.changeFlexStatus(SplitDirection.left, false);
            } else {
                splitContainer.changeFlexStatus(SplitDirection.left, true);
            }
        }
    }

    /**
     * Finds the bid-open bill this evaluation comes from, with the fields needed to build sections
     * and supplier details. A stored bidopenid is used directly. Otherwise the search is for an
     * OPEN bid-open bill of the project, filtered by open type.
     */
    public DynamicObject getSourceBidOpen() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long bidOpenId = dataEntity.getLong("bidopenid");
        QFilter qFilter = null;
        if (bidOpenId == 0) {
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            String bidOpenSelectType = bidProject.getString("bidopentype");
            String evalType = dataEntity.getString("evaltype");
            String docType = bidProject.getString("doctype");
            // Without a stored id, only bid-open bills in OPEN status of the same project are
            // considered.
            qFilter = new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal());
            // For a joint opening, the open type comes from the project's document type: BUSSINESS
            // or MULTI. Any other document type adds no open-type filter. Sequential openings use
            // the bill's own evaluation type as the open type.
            if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
                if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                    qFilter = qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                } else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                    qFilter = qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue()));
                }
            } else {
                qFilter = qFilter.and(new QFilter("opentype", "=", evalType));
            }
            qFilter = qFilter.and(new QFilter("bidproject", "=", bidProject.getPkValue()));
        } else {
            qFilter = new QFilter("id", "=", bidOpenId);
        }
        ORM orm = ORM.create();
        // queryOne returns one matching bill with nested sections, supplier entries and supplier
        // details. The method returns null when nothing matches, and setTenderInfoEntry then
        // leaves the entry unchanged.
        DynamicObject obj = orm.queryOne(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
            "id,billstatus,opentype,bidproject.id,bidproject.ismaterialpur,bidproject.isratebidding,"
                + "bidsection.id,bidsection.sectionname,bidsection.seq,bidsection.supplierentry.id,baseprice,"
                + "evaluatedecideway.id,evaluatedecideway.name,techweight,comweight,needflagnewsupplier,isonlineeval,"
                + "bidevaltemplate.id,bidevaltemplate.name,bidevaltemplate.billno,bidevaltemplate.scoremode,bidevaltemplate.scoretype,"
                + "scoretype,scoremode,"
                + "bidsection.supplierentry.supplier.id,bidsection.supplierentry.supplier.name,"
                + "bidsection.supplierentry.supplier_istender,bidsection.supplierentry.supplier_isinvalid,bidsection.supplierentry.suppliercontact,"
                + "bidsection.supplierentry.contactphone,bidsection.supplierentry.supplier_deposittype,bidsection.supplierentry.supplier_deposit,"
                + "bidsection.supplierentry.supplier_tenderdate,bidsection.supplierentry.supplier_manager,bidsection.supplierentry.supplier_workday,"
                + "bidsection.supplierentry.supplier_techfile,bidsection.supplierentry.supplier_comfile,bidsection.supplierentry.supplier_tenfile,"
                + "bidsection.supplierentry.supplier_otherfile,bidsection.supplierentry.supplier_tenderprice,bidsection.supplierentry.supplier_taxrate,"
                + "bidsection.supplierentry.supplier_pricevat,bidsection.supplierentry.supplier_exceptvat,bidsection.supplierentry.supplier_rate,"
                + "bidsection.supplierentry.purdetail,bidsection.supplierentry.supplier_illustration,bidsection.supplierentry.supplier_invalidreason,"
                + "bidsection.supplierentry.supplier_comment,bidsection.supplierentry.supplier_isfrombackbid,"
                + "bidsection.supplierdetail.id,bidsection.supplierdetail.pursupplier.id,bidsection.supplierdetail.pursupplier.name,bidsection.supplierdetail.purentrycontent,"
                + "bidsection.supplierdetail.purentryproject.id,bidsection.supplierdetail.purentryproject.name,"
                + "bidsection.supplierdetail.materialid.id,bidsection.supplierdetail.materialid.name,bidsection.supplierdetail.materialid.number,"
                + "bidsection.supplierdetail.materialid.baseunit.id,bidsection.supplierdetail.materialid.baseunit.name,bidsection.supplierdetail.materialid.baseunit.number,"
                + "bidsection.supplierdetail.materialid.baseunit.precision,bidsection.supplierdetail.materialid.baseunit.precisionaccount,bidsection.supplierdetail.materialdes,"
                + "bidsection.supplierdetail.materialid.modelnum,bidsection.supplierdetail.qty,bidsection.supplierdetail.inclutaxprice,"
                + "bidsection.supplierdetail.inclutaxamount,bidsection.supplierdetail.taxrate,bidsection.supplierdetail.taxamount,bidsection.supplierdetail.excepttaxamount,"
                + "bidsection.supplierdetail.costrate",
            new QFilter[] {qFilter});
        if (obj == null) {
            return null;
        }
        return obj;
    }

}
