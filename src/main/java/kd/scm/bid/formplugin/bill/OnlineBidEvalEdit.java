/*
 * Runs the editing form for an online bid evaluation bill. Each bid section gets its own scoring
 * sub-form embedded in a container; that sub-form's score rows are serialized into the page cache,
 * keyed by section id, whenever the user switches sections or saves. On save and submit those
 * cached rows are written to storage. A progress bar drives a timed auto-save while the bill is
 * editable. Bind-time code builds the supplier rows from the source bid-open bill and sets field
 * visibility, and cell clicks open attachment and purchase-detail forms for a supplier.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.bill.util.NumberUtil;
import kd.scm.bid.formplugin.bill.util.OnlineBidEvalScoreUtil;
import kd.scm.bid.formplugin.bill.util.OnlineBidEvalUtil;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * Receives row clicks, progress-bar ticks and cell clicks on its own behalf. The listeners are
 * attached in initialize, registerListener and clickFristRows. The page cache is the shared state
 * between handlers: "sectionId" is the section whose scoring sub-form is open, "childPageId" is
 * that sub-form's page id, and each section id maps to its serialized score rows.
 */
public class OnlineBidEvalEdit extends BidBillEdit implements RowClickEventListener, ProgresssListener,
		CellClickListener {

	/**
	 * Page-cache key for the current progress percentage, stored as a decimal string and advanced
	 * by onProgress.
	 */
	public static final String CACHEKEY_PROGRESS = "progress";

	/**
	 * Page-cache key for the progress run state. onProgress treats three cases: absent means not
	 * started, "false" means stopped, and any other value means running.
	 */
	public static final String CACHEKEY_STARTPROPGRESS = "startprogress";

	/**
	 * Operation key that afterDoOperation checks to open the question-clarification list for the
	 * project.
	 */
	public static final String QUESTIONCLARIFYLIST = "questionclarifylist";

	protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

	/**
	 * Helper that receives the cached score map in saveOnlineBidEvalScoreData and persists it.
	 */
	protected OnlineBidEvalUtil onlineBidEvalUtil = new OnlineBidEvalUtil();

	/**
	 * Service used during submit validation to read stored score details for sections that have
	 * nothing in the cache.
	 */
	protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

	/**
	 * Service that finds a supplier's file record when an attachment column is clicked.
	 */
	protected IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();

	/**
	 * Takes the third dot-separated segment of this class's package name. For
	 * kd.scm.bid.formplugin.bill that segment is "bid". The result is used as an entity-name
	 * prefix (for example appId + "_onlinebideval"), as the app argument for helpers, and for the
	 * "rebm" check in updateSupplierEntry. The package name must have at least three segments.
	 */
	public String getAppId() {
		String appName = this.getClass().getPackage().getName().split("\\.")[2];
		return appName;
	}

	@Override
	public void initialize() {
		super.initialize();
		// The listener is attached at initialization so that onProgress receives every tick of the
		// auto-save bar.
		ProgressBar progressBar = this.getControl("progressbarap");
		progressBar.addProgressListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Toolbar visibility depends only on bill status. An invalid bill loses its submit,
		// unsubmit and save buttons. An auditing bill also loses the evaluation-date field.
		String status = (String) this.getModel().getValue("billstatus");
		if (StringUtils.equals(status, BillStatusEnum.INVALID.getVal())) {// 无效
			this.getView().setVisible(false, "bar_submit", "bar_unsubmit", "bar_save");
		} else if (StringUtils.equals(status, BillStatusEnum.AUDITING.getVal())) {
			this.getView().setVisible(false, "bidevaluationdate", "bar_submit", "bar_unsubmit", "bar_save");
		}
	}

	/**
	 * Turns off the unsaved-change prompt for every close, whatever the bill status.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String status = (String) this.getModel().getValue("billstatus");
		// 关闭时不弹出数据变化的提示框
		e.setCheckDataChange(false);
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Both section grids get row listeners, so clicking either one reaches entryRowClick. The
		// handler acts only on bidsection clicks.
		EntryGrid sectionEntryGrid = this.getControl("bidsection");
		sectionEntryGrid.addRowClickListener(this);
		EntryGrid sectionEnRollEntryGrid = this.getControl("bidsectionenroll");
		sectionEnRollEntryGrid.addRowClickListener(this);
		// Cell listeners go on bidsectionenroll, supplierentry and bidsection. cellClick then
		// dispatches on the clicked field key, not on which grid raised the event.
		EntryGrid sectionEnCellEntryGrid = this.getView().getControl("bidsectionenroll");
		sectionEnCellEntryGrid.addCellClickListener(this);
		EntryGrid entryGrid = this.getView().getControl("supplierentry");
		entryGrid.addCellClickListener(this);
		EntryGrid sectionGrid = this.getView().getControl("bidsection");
		sectionGrid.addCellClickListener(this);
		// 技术评标意见文本
		LargeTextEdit techevaladvice = this.getView().getControl("techevaladvice");
		// The two evaluation-advice large-text controls also report clicks to this plugin.
		techevaladvice.addClickListener(this);
		// 商务评标意见文本
		LargeTextEdit bsevaladvice = this.getView().getControl("bsevaladvice");
		bsevaladvice.addClickListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the change set is read. Its new value (as a string, or null)
		// and its row index are used by the advice-text branches below.
		String newValue = changeSet[0].getNewValue() == null ? null : changeSet[0].getNewValue().toString();
		int rowIndex = changeSet[0].getRowIndex();
		// A change to a "_tag" field is copied into the field bound to the matching large-text
		// control at the same row. That keeps the stored advice text in step with what was typed.
		if (property != null && "techevaladvice_tag".equals(property.getName())) {
			LargeTextEdit largeTextEdit = this.getView().getControl("techevaladvice");
			String field = largeTextEdit.getFieldKey();
			this.getModel().setValue(field, newValue, rowIndex);
		}
		if (property != null && "bsevaladvice_tag".equals(property.getName())) {
			LargeTextEdit largeTextEdit = this.getView().getControl("bsevaladvice");
			String field = largeTextEdit.getFieldKey();
			this.getModel().setValue(field, newValue, rowIndex);
		}
		// A direct change to the advice field is overwritten with the current tag value. Between
		// this branch and the one above, the tag field always wins.
		if (property != null && "techevaladvice".equals(property.getName())) {
			Object techevaladvice_tag = this.getModel().getValue("techevaladvice_tag");
			this.getModel().setValue("techevaladvice", techevaladvice_tag, rowIndex);
		}
		if (property != null && "bsevaladvice".equals(property.getName())) {
			Object bsevaladvice_tag = this.getModel().getValue("bsevaladvice_tag");
			this.getModel().setValue("bsevaladvice", bsevaladvice_tag, rowIndex);
		}

		// Picking a tax-rate base-data record copies its taxrate into the row's plain taxrate
		// field. Clearing the pick sets taxrate to 0.
		if (property != null && "bd_taxrate".equals(property.getName())) {
			int rowindex = changeSet[0].getRowIndex();
			Object newVal = changeSet[0].getNewValue();
			if (newVal == null) {
				this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
			} else {
				DynamicObject bd_taxrate = (DynamicObject) newVal;
				this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		FormShowParameter formShowParameter = ((IFormView) e.getSource()).getFormShowParameter();
		OperationStatus operationStatus = formShowParameter.getStatus();
		IDataModel dataModel = this.getModel();
		// The auto-save bar starts only when the bill is in DISBEGIN or SAVE status and the form
		// was opened for editing. A view-only open never auto-saves.
		String billStatus = (String) dataModel.getValue("billstatus");
		if ((BillStatusEnum.DISBEGIN.getVal().equals(billStatus) || BillStatusEnum.SAVE.getVal().equals(billStatus))
				&& OperationStatus.EDIT.equals(operationStatus)) {
			this.startSaveProgress();
		}
		// For those same two statuses the evaluation date is reset to the current time on every
		// load, whatever the open mode.
		if (BillStatusEnum.DISBEGIN.getVal().equals(billStatus) || BillStatusEnum.SAVE.getVal().equals(billStatus)) {
			dataModel.setValue("bidevaluationdate", new Date());
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String evaluatedMethod = dataEntity.getString("evaluatedmethod");
		// The advconap panel is hidden for the DX method and shown for DL and DL_DX. Any other
		// method leaves it as it was.
		if (BidEvalMethodEnum.DX.getCode().equals(evaluatedMethod)) {
			this.getView().setVisible(false, "advconap");
		} else if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)) {
			this.getView().setVisible(true, "advconap");
		} else if (BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
			this.getView().setVisible(true, "advconap");
		}
		// Opens the first section's scoring sub-form right away, so a score container is filled
		// after loading.
		this.clickFristRows();
	}

	/**
	 * Selects row 0 in both section grids and fires entryRowClick(0) on each, which opens the
	 * scoring sub-form for the first section. Nothing happens when bidsection has no rows.
	 * entryRowClick returns early when the cached "sectionId" matches the clicked section, so
	 * callers that need a fresh sub-form clear that key first.
	 */
	public void clickFristRows() {
		IDataModel dataModel = this.getModel();
		int sectionRowCount = dataModel.getEntryRowCount("bidsection");
		if (sectionRowCount > 0) {
			EntryGrid sectionEntryGrid = this.getControl("bidsection");
			// Listeners are added again here so that the programmatic row clicks below still reach
			// entryRowClick when this runs outside the normal registration path.
			sectionEntryGrid.addRowClickListener(this);
			EntryGrid sectionEnRollGrid = this.getControl("bidsectionenroll");
			sectionEnRollGrid.addRowClickListener(this);
			sectionEntryGrid.selectRows(0, true);
			sectionEnRollGrid.selectRows(0, true);
			sectionEntryGrid.entryRowClick(0);
			sectionEnRollGrid.entryRowClick(0);
		}
	}

	/**
	 * 启动进度条
	 */
	public void startSaveProgress() {
		// Resets the bar to 0 and starts it. The cache flags written next are what onProgress
		// reads to decide whether it is running.
		ProgressBar progressBar = this.getView().getControl("progressbarap");
		progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...", "OnlineBidEvalEdit_0", "scm-bid-formplugin"));
		progressBar.start();
		this.getPageCache().put(CACHEKEY_STARTPROPGRESS, "true");
		this.getPageCache().put(CACHEKEY_PROGRESS, "0");
	}

	/**
	 * 停止进度条
	 */
	public void stopSaveProgress() {
		// Only flips the cached flag to "false". After that, onProgress reports 100 with the
		// cancelled text instead of counting toward the next auto-save.
		this.getPageCache().put(CACHEKEY_STARTPROPGRESS, "false");
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		super.entryRowClick(evt);
		IDataModel dataModel = this.getModel();
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		// Only bidsection rows open a scoring sub-form. Clicks on bidsectionenroll fall through to
		// the empty branch.
		if ("bidsection".equals(entryGrid.getKey())) {// 标段分录
			int rowIndex = evt.getRow();
			DynamicObject section = dataModel.getEntryRowEntity("bidsection", rowIndex);
			if (section != null) {
				Long sectionId = section.getLong("id");
				// 取缓存中的分录数据，每个标段缓存一份数据
				String cacheSectionId = this.getPageCache().get("sectionId");
				if (cacheSectionId != null) {
					if (cacheSectionId.equals(sectionId.toString())) {
						return;
					}
					// 缓存当前页签数据
					String childPageId = this.getPageCache().get("childPageId");
					IFormView childFormView = this.getView().getView(childPageId);
					try {
						DynamicObjectCollection onlineBidEvalScoreColl = childFormView.getModel()
								.getEntryEntity("onlinebidevalscore");
						this.getPageCache().put(cacheSectionId,
								SerializationUtils.toJsonString(onlineBidEvalScoreColl));
						this.getPageCache().put(cacheSectionId + "falseVisableField",
								childFormView.getPageCache().get("falseVisableField"));
					} catch (Exception e) {
						return;
					}
					// The old sub-form is closed only after its data has been cached.
					childFormView.close();
				}

				// Builds an in-container show parameter targeting onlinebidevalscoreap. The
				// sub-form receives the bill id, section id and name, scoring settings, the
				// bid-open id and the bill status as custom parameters.
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setParentFormId(this.getModel().getDataEntity().getPkValue().toString());
				OpenStyle openStyle = new OpenStyle();
				openStyle.setShowType(ShowType.InContainer);
				openStyle.setTargetKey("onlinebidevalscoreap");
				formShowParameter.setOpenStyle(openStyle);
				formShowParameter.setFormId(getOpenFormId("onlinebidevalscore"));
				formShowParameter.setCustomParam("onlinebidevalId", dataModel.getValue("id"));
				formShowParameter.setCustomParam("sectionId", sectionId);
				formShowParameter.setCustomParam("scoreMode", dataModel.getValue("scoremode"));
				formShowParameter.setCustomParam("evaltype", dataModel.getValue("evaltype"));
				formShowParameter.setCustomParam("sectionName", section.getString("sectionname"));
				formShowParameter.setCustomParam("currBidOpenId", this.getModel().getValue("bidopenid"));
				formShowParameter.setCustomParam("iscaneditautoscore", this.getModel().getValue("iscaneditautoscore"));
				formShowParameter.setCustomParam("isscorecalculatedauto",
						this.getModel().getValue("isscorecalculatedauto"));
				formShowParameter.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
				// If this section was visited before, its cached rows and hidden-field list are
				// passed as cacheData and falseVisableField, so the sub-form can restore unsaved
				// edits rather than reload from storage.
				String cacheOnlineBidEvalScoreCollStr = this.getPageCache().get(sectionId.toString());
				String falseVisableField = this.getPageCache().get(sectionId + "falseVisableField");
				if (StringUtils.isNotEmpty(cacheOnlineBidEvalScoreCollStr)) {
					formShowParameter.setCustomParam("cacheData", cacheOnlineBidEvalScoreCollStr);
					formShowParameter.setCustomParam("falseVisableField", falseVisableField);
				}
				// The sub-form is editable only when the bill is in DISBEGIN or SAVE status and
				// the parent form itself is not in view mode. Every other case opens it read-only.
				String billstatus = (String) dataModel.getValue("billstatus");
				if (BillStatusEnum.DISBEGIN.getVal().equals(billstatus)
						|| BillStatusEnum.SAVE.getVal().equals(billstatus)) {
					if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
						formShowParameter.setStatus(OperationStatus.VIEW);
					} else {
						formShowParameter.setStatus(OperationStatus.EDIT);
					}
				} else {
					formShowParameter.setStatus(OperationStatus.VIEW);
				}
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "bid_onlinebidevalscore"));
				this.getView().showForm(formShowParameter);
				// Records the new sub-form's page id and section id. The next switch,
				// saveOnlineBidEvalScoreDataInCache and the equality check above all depend on
				// these two keys.
				String pageId = formShowParameter.getPageId();
				this.getPageCache().put("childPageId", pageId);
				this.getPageCache().put("sectionId", sectionId.toString());
			}
			// Selects the same row index in both section grids, so the enrolment grid follows the
			// clicked section row.
			EntryGrid sectionEntityGrid = this.getControl("bidsection");
			sectionEntityGrid.selectRows(rowIndex, true);
			EntryGrid entryEntityGrid = this.getControl("bidsectionenroll");
			entryEntityGrid.selectRows(rowIndex, true);
		} else if ("bidsectionenroll".equals(entryGrid.getKey())) {// 标段报名
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The rebid check runs first for every operation key. While an unfinished rebid bill
		// exists for the project, any operation, including auto-save, is cancelled with a tip.
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// 判断重新回标
		Object bidproject = this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject").getPkValue();
		boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkEvalutionOp(operateKey, bidproject);
		if (exsitBackBid) {
			this.getView().showTipNotification(
					ResManager.loadKDString("存在未完成的重新回标单，不允许操作。", "BidEvaluationEdit_17", "scm-bid-formplugin"));
			args.setCancel(true);
			return;
		}
		// For save and submit, an unaudited supplier-elimination bill on the project cancels the
		// operation before any score data is cached.
		if (StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "save")) {
			boolean exsitInval = SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(
					this.getModel().getDataEntity().getDynamicObject("bidproject"), this.getAppId());
			// 若存在未审核的供应商淘汰单，不允许提交或保存
			if (exsitInval) {
				this.getView().showTipNotification(ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行此操作",
						"OnlineBidEvalEdit_1", "scm-bid-formplugin"));
				args.setCancel(true);
				return;
			}
		}
		// 报价评标方式
		String evaluatedMethod = dataEntity.getString("evaluatedmethod");
		switch (operateKey) {
		// For the DL and DL_DX methods, the open sub-form's rows are pulled into the cache before
		// saving. afterDoOperation then persists whatever the cache holds.
		case "save":
			if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)
					|| BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
				this.saveOnlineBidEvalScoreDataInCache();
			}
			break;
		case "submit":
			FormOperate operate = (FormOperate) args.getSource();
			RefObject<String> afterConfirm = new RefObject<>();
			// 页面触发确认方法后，直接提交
			if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
				if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)
						|| BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
					this.saveOnlineBidEvalScoreDataInCache();
					// 提交时校验打分数据：缓存中数据是否为空，得分是否存在小于等于0的记录
					boolean canSubmit = this.validateOnlineBidEvalScoreData();
					if (!canSubmit) {
						args.setCancel(true);
					}
				}
			}
			break;
		// The "dosript" key opens the list price comparison form and lets the operation continue.
		case "dosript":
			this.toListPriceComparison();// 转到列表报价比对
			break;
		case "unaudit":
			break;
		default:
			break;
		}
	}

	/**
	 * 转到列表报价比对
	 */
	public void toListPriceComparison() {
		// Opens list price comparison in a new main tab for the section on the focused bidsection
		// row. It passes that row's opensrcsectionid and sectionname, the project primary key and
		// the bill's evaltype.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter
				.setFormId(FormTypeConstants.getFormConstant("listpricecomparison", this.getClass()));// 列表报价比对
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		EntryGrid sectionEntryGrid = this.getView().getControl("bidsection");
		AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
		int sectionEntryFocusRow = sectionEntryState.getFocusRow();
		// The section id passed on is opensrcsectionid, not the row's own id. The focus row index
		// must point at an existing bidsection row.
		Long opensrcsectionid = (this.getModel().getEntryEntity("bidsection").get(sectionEntryFocusRow))
				.getLong("opensrcsectionid");// 源头标段id
		showParameter.setCustomParam("sectionid", opensrcsectionid);

		Object sectionName = (this.getModel().getEntryEntity("bidsection").get(sectionEntryFocusRow))
				.getString("sectionname");// 标段名称
		showParameter.setCustomParam("sectionname", sectionName);

		DynamicObject bidOpen = this.getModel().getDataEntity(true);
		DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
		showParameter.setCustomParam("bidproject", bidProject.getPkValue());// 获取招标项目
		String evalType = bidOpen.getString("evaltype");// 评标类型
		showParameter.setCustomParam("evaltype", evalType);
		this.getView().showForm(showParameter);
	}

	/**
	 * 缓存在线评标打分数据
	 */
	public void saveOnlineBidEvalScoreDataInCache() {
		// Copies the open sub-form's score rows into the cache for the section selected in
		// bidsection, then adjusts the bill status.
		EntryGrid sectionEntryGrid = this.getControl("bidsection");
		AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
		int sectionEntryFocusRow = sectionEntryState.getFocusRow();
		IDataModel dataModel = this.getModel();
		int[] selectRows = sectionEntryGrid.getSelectRows();
		// With no selected bidsection row, nothing is cached. Only the status change below still
		// runs.
		if (selectRows.length > 0) {
			// Only the first selected row is used, so the cached rows are stored under that
			// section's id.
			int selectRowIndex = selectRows[0];
			DynamicObject section = dataModel.getEntryRowEntity("bidsection", selectRowIndex);
			Long sectionId = section.getLong("id");
			// 缓存打分数据
			String childPageId = this.getPageCache().get("childPageId");
			// The sub-form is looked up by the page id that entryRowClick stored. Its rows are
			// cached only when it returns a non-null onlinebidevalscore entry.
			IFormView childFormView = this.getView().getView(childPageId);
			if (childFormView.getModel().getEntryEntity("onlinebidevalscore") != null) {
				DynamicObjectCollection onlineBidEvalScoreColl = childFormView.getModel()
						.getEntryEntity("onlinebidevalscore");
				// The value written here is the JSON form of the sub-form's entry collection. It
				// overwrites any earlier cache entry for the same section.
				this.getPageCache().put(sectionId.toString(), SerializationUtils.toJsonString(onlineBidEvalScoreColl));
				this.getPageCache().put(sectionId.toString() + "falseVisableField",
						childFormView.getPageCache().get("falseVisableField"));
			}
		}
		Object billstatus = this.getModel().getValue("billstatus");
		// A bill whose status value is "D" is set to "A" in the model before the save or submit
		// goes ahead.
		if (billstatus.toString().equals("D")) {
			this.getModel().setValue("billstatus", "A");
		}
	}

	/**
	 * 在线评标打分数据验证
	 * 
	 * @return true--验证通过，false--验证不通过
	 */
	public boolean validateOnlineBidEvalScoreData() {
		// Returns true only when every score is positive. Cached sections are checked from their
		// serialized rows, and sections that are in the model but not in the cache are checked
		// from stored score details. The first null or non-positive score shows a confirmation
		// that re-submits on acceptance, and returns false. If no cached section has any rows, it
		// shows "supplier information is empty" and returns false.
		OnlineBidEvalScoreUtil onlineBidEvalScoreUtil = new OnlineBidEvalScoreUtil();
		String appId = this.getAppId();

		// 当前缓存中打分数据
		Map<Long, String> cacheOnlineBidEvalScoreData = this.getOnlineBidEvalScoreDataInCache();
		// 当前模型中的标段分录
		DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
		// 模型中的标段id集合
		Set<Long> sectionIdSet = new HashSet<Long>(16);
		for (int i = 0; i < sectionColl.size(); i++) {
			DynamicObject section = sectionColl.get(i);
			Long sectionId = section.getLong("id");
			sectionIdSet.add(sectionId);
		}
		// Set true by the first cached section whose row list is non-empty. An empty cache, or
		// only empty lists, leaves it false.
		boolean isHasTen = false;
		for (Map.Entry<Long, String> cacheOnlineBidEvalScoreEntry : cacheOnlineBidEvalScoreData.entrySet()) {
			Long sectionId = cacheOnlineBidEvalScoreEntry.getKey();
			// Removing each cached section from the model's section set leaves, after the loop,
			// only the sections whose scores must be read from storage.
			sectionIdSet.remove(sectionId);

			// 获取报价评标分录中供应商数据列的key
			List<String> supplierColumnKeyList = onlineBidEvalScoreUtil.getOnlineBidEvalSupplierColumnKeys(null,
					sectionId, appId);
			// The cached JSON is parsed back into a list of maps, one map per score row, keyed by
			// column name.
			String cacheOnlineBidEvalScoreCollStr = cacheOnlineBidEvalScoreData.get(sectionId);
			List<LinkedHashMap<String, Object>> onlineBidEvalScoreList = (List) SerializationUtils
					.fromJsonString(cacheOnlineBidEvalScoreCollStr, Object.class);
			// Row indexes of the technical subtotal, commercial subtotal and total rows. Only rows
			// before the total row are checked, and the two subtotal rows are skipped. For
			// example, with total at 5, technical at 2 and commercial at 4, rows 0, 1 and 3 are
			// checked.
			Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId, this.getAppId());
			int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore");
			int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore");
			int scoreIndex = totalRowIndexMap.get("totalscore");
			if (onlineBidEvalScoreList != null && onlineBidEvalScoreList.size() > 0) {
				isHasTen = true;
				// 校验缓存中供应商得分，为空或小于等于0则提示
				for (int i = 0; i < scoreIndex; i++) {
					if (i == technicalTotalScoreIndex || i == commercialTotalScoreIndex) {
						continue;
					}
					LinkedHashMap<String, Object> rowData = onlineBidEvalScoreList.get(i);
					for (int j = 0; j < supplierColumnKeyList.size(); j++) {
						String columnKey = supplierColumnKeyList.get(j);
						// Only supplier score columns, whose keys start with "suppscore_", are
						// checked.
						if (columnKey.startsWith("suppscore_")) {
							BigDecimal suppScore = NumberUtil.toBigDecimal(rowData.get(columnKey));
							// 若供应商打分数据中存在小于等于0的得分，则进行提示是否提交
							if (suppScore == null || BigDecimal.ZERO.compareTo(suppScore) >= 0) {
								// The condition just above matches scores that are null or at most
								// zero. A score of 0 gives compareTo 0 and prompts; 0.5 gives -1
								// and passes. The confirmation uses callback id "submit", which
								// confirmCallBack watches for.
								ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
								this.getView().showConfirm(
										ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "OnlineBidEvalEdit_2",
												"scm-bid-formplugin"),
										MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
								return false;
							}
						}
					}
				}
			}
		}
		// Reached only when no zero score was found in the cache. The check comes after the loop,
		// so an empty cache fails here, not in the loop.
		if (!isHasTen) {
			this.getView().showTipNotification(
					ResManager.loadKDString("供应商信息为空。", "OnlineBidEvalEdit_3", "scm-bid-formplugin"));
			return false;
		}
		// 处理存在标段但打分缓存中不存在的数据
		if (sectionIdSet.size() > 0) {
			// Sections that were never opened in this session have no cache entry. Their persisted
			// score details (id, entryseq, score) are checked with the same rule: null or not
			// above zero asks for confirmation.
			Iterator<Long> sIterator = sectionIdSet.iterator();
			while (sIterator.hasNext()) {
				Long sectionId = sIterator.next();
				String scoreDetailSelectFields = "id,entryseq,score";
				DynamicObjectCollection onlineScoreDetailColl = onlineBidEvalService.listOnlineScoreDetailBySections(
						sectionId, scoreDetailSelectFields, this.getAppId());
				for (int i = 0; i < onlineScoreDetailColl.size(); i++) {
					DynamicObject onlineScoreDetail = onlineScoreDetailColl.get(i);
					BigDecimal suppScore = onlineScoreDetail.getBigDecimal("score");
					// 若供应商打分数据中存在小于等于0的得分，则进行提示是否提交
					if (suppScore == null || BigDecimal.ZERO.compareTo(suppScore) >= 0) {
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
						this.getView().showConfirm(
								ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "OnlineBidEvalEdit_2",
										"scm-bid-formplugin"),
								MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
						return false;
					}
				}

			}
		}
		return true;
	}

	/**
	 * 获取缓存中的打分数据，不包含模型中数据
	 * 
	 * @return 标段id与缓存的打分数据
	 */
	public Map<Long, String> getOnlineBidEvalScoreDataInCache() {
		// Builds a section-id to JSON map from the page cache. Only sections present in the
		// bidsection entry are looked up, and empty or missing entries are left out. Cache entries
		// for sections no longer in the model are therefore ignored.
		IPageCache pageCache = this.getPageCache();
		// 当前模型中的标段分录
		DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
		// 当前缓存中打分数据
		Map<Long, String> cacheOnlineBidEvalScoreData = new HashMap<Long, String>();
		for (int i = 0; i < sectionColl.size(); i++) {
			DynamicObject section = sectionColl.get(i);
			Long sectionId = section.getLong("id");
			String cacheOnlineBidEvalScoreCollStr = pageCache.get(sectionId.toString());
			if (StringUtils.isNotEmpty(cacheOnlineBidEvalScoreCollStr)) {
				cacheOnlineBidEvalScoreData.put(sectionId, cacheOnlineBidEvalScoreCollStr);
			}
		}
		return cacheOnlineBidEvalScoreData;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// 页面触发确认方法后，直接提交
		if (StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())) {
			// When the "submit" confirmation closes with a Yes result, submit is invoked again
			// with "afterconfirm" set. beforeDoOperation checks that flag to skip the score
			// validation on this second pass.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("afterconfirm", "true");
				this.getView().invokeOperation("submit", operateOption);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Save persists the cached scores. Submit, unsubmit and unaudit also reopen the first
		// section's sub-form so it picks up its new edit or view state.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case "save":
			this.saveOnlineBidEvalScoreData();
			break;
		case "submit":
			this.saveOnlineBidEvalScoreData();
			// Clearing "sectionId" makes entryRowClick skip the "already open" return and the
			// caching of the old sub-form. The first section is then opened fresh.
			this.getPageCache().put("sectionId", null);// 清空评标页面缓存ID
			this.clickFristRows();
			// After submit the auto-save counter stops advancing. Unsubmit restarts it from 0
			// because the bill becomes editable again.
			this.stopSaveProgress();
			break;
		case "unsubmit":
			this.getPageCache().put("sectionId", null);// 清空评标页面缓存ID
			this.clickFristRows();
			this.startSaveProgress();
			break;
		case "unaudit":
			this.getPageCache().put("sectionId", null);// 清空评标页面缓存ID
			this.clickFristRows();
			break;
		default:
			break;
		}
		if (QUESTIONCLARIFYLIST.equals(operateKey)) {
			DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
			String bidopentype = bidProject.getString("bidopentype");
			String evaltype;
			// With union bid opening, the project's doctype is used as the evaluation type.
			// Otherwise the bill's own evaltype is used. The list shown covers the clarifications
			// of that type on the project.
			if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {// 源头是联合开标，则取项目的文件类型
				String doctype = bidProject.getString("doctype");
				evaltype = doctype;

			} else {
				evaltype = (String) this.getModel().getValue("evaltype");
			}
			// 项目下对应评标类型的在线评标质询澄清列表
			ListShowParameter listShowParameter = questionClarifyUtil.getOnlineBidEvalQCList(this.getAppId(),
					bidProject.getPkValue(), evaltype);
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * Collects the cached score JSON for the current sections and hands it to the helper to
	 * persist. Sections never opened since the last cache write are not included.
	 */
	public void saveOnlineBidEvalScoreData() {
		Map<Long, String> cacheOnlineBidEvalScoreData = this.getOnlineBidEvalScoreDataInCache();
		onlineBidEvalUtil.saveOnlineBidEvalScoreData(cacheOnlineBidEvalScoreData, this.getAppId());
	}

	/**
	 * Maps a logical form type to a form id. Only "onlinebidevalscore" is mapped; any other value
	 * returns null.
	 */
	public String getOpenFormId(String formType) {
		switch (formType) {
		case "onlinebidevalscore":// 在线评标打分单
			return "bid_onlinebidevalscore";
		default:
			break;
		}
		return null;
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// A blank run flag means the bar has not been started on this page. It shows 0 with the
		// not-started text and does not touch the cached percentage.
		String startProgress = this.getPageCache().get(CACHEKEY_STARTPROPGRESS);
		if (StringUtils.isBlank(startProgress)) {
			progressEvent.setProgress(0);
			progressEvent.setText(ResManager.loadKDString("未开始", "OnlineBidEvalEdit_4", "scm-bid-formplugin"));
			return;
		}
		int progress = 0;
		String text = ResManager.loadKDString("进行中 ...", "OnlineBidEvalEdit_5", "scm-bid-formplugin");
		// After stopSaveProgress the bar shows 100 with the cancelled text. That 100 is written
		// back to the cache.
		if (startProgress.equals("false")) {
			progress = 100;
			text = ResManager.loadKDString(" 已取消执行 ", "OnlineBidEvalEdit_6", "scm-bid-formplugin");
		} else {
			// While running, each tick reads the cached percentage and adds 6. Starting from 0,
			// the value reaches 90 after 15 ticks.
			String cacheProgress = this.getPageCache().get(CACHEKEY_PROGRESS);
			if (StringUtils.isNotBlank(cacheProgress)) {
				progress = Integer.parseInt(cacheProgress);
			}
			// 进度达到90时自动保存并重新计时
			if (progress >= 90) {
				// The tick that reads 90 or more triggers a "save" operation and resets the count
				// to 0. Auto-save therefore happens every 16 ticks, and that save passes through
				// beforeDoOperation and afterDoOperation like a manual one.
				progress = 0;
				text = ResManager.loadKDString("未开始", "OnlineBidEvalEdit_4", "scm-bid-formplugin");
				this.getView().invokeOperation("save");
			} else {
				progress += 6;
			}
		}
		// The new percentage is written back before it is shown, so the next tick continues from
		// it.
		this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(progress));
		progressEvent.setProgress(progress);
		progressEvent.setText(text);
	}

	@Override
	public void afterBindData(EventObject eventobject) {
		// Runs, in order: price-comparison visibility, the section split panel, the supplier entry
		// rebuild, and supplier field visibility. The rebuild can add rows and save the bill.
		super.afterBindData(eventobject);
		this.setListPriceComparisonVisible();
		this.handleViceSectionEntry();
		this.updateSupplierEntry();
		this.setSupplierEntryVisible();
		EntryGrid sectionEnRollGrid = this.getControl("bidsectionenroll");
		sectionEnRollGrid.selectRows(0, true);
		// The changed flag is cleared after the rebuild above, so the rows it added do not count
		// as unsaved user edits.
		this.getModel().setDataChanged(false);

		// 轮次数
		String listrounds = this.getView().getModel().getDataEntity(true).getString("listrounds");
		// The round label is computed only when listrounds is blank. Once it is set, it stays as
		// loaded.
		if (StringUtils.isBlank(listrounds)) {
			DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
			// 评标类型 evaltype
			String evaltype = this.getModel().getValue("evaltype").toString();
			String billstatus = this.getModel().getValue("billstatus").toString();
			setRoundNumber(bidProject, evaltype, billstatus);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String billno = this.getModel().getDataEntity(true).getString("billno");
		// Replaces the bill number of every new bill with a freshly generated long id in string
		// form.
		this.getModel().setValue("billno", ID.genLongId() + "");
	}

	/**
	 * @param bidProject
	 * @param evaltype   评标类型
	 * @Description 设置评标轮次编号
	 */
	public void setRoundNumber(DynamicObject bidProject, String evaltype, String billstatus) {
		// For a bill with status "XX", the existing listrounds text is kept. Otherwise the round
		// is 1 plus the number of bills with status "XX" for the same project and evaltype. With
		// two such bills the round is 3, passed as "3" to InvalidBillUtil.toChinese and placed
		// into the localized round template.
		String format = "";
		if (StringUtils.equals(billstatus, "XX")) {
			format = this.getModel().getValue("listrounds").toString();
		} else {
			QFilter pFilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
			QFilter eFilter = new QFilter("evaltype", QCP.equals, evaltype);
			QFilter sFilter = new QFilter("billstatus", QCP.equals, "XX");
			// 单据;xx 无效
			DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_onlinebideval", "id",
					new QFilter[] { pFilter, eFilter, sFilter });
			int rounds = 1;
			if (ids != null && ids.length > 0) {
				rounds += ids.length;
			}
		format = String.format(
				ResManager.loadKDString("第%s轮评标", "InvalidBillUtil_44", "scm-bid-formplugin",
						new Object[0]),
				InvalidBillUtil.toChinese(rounds + ""));
		}
		// The value is set directly on the data entity, not through setValue, so no
		// property-changed event fires. The view is refreshed explicitly afterwards.
		this.getView().getModel().getDataEntity(true).set("listrounds", format);
		this.getView().updateView("listrounds");
	}

	public DynamicObject getSourceBidOpen() {
		// Finds the bid-open bill for this evaluation. A non-zero bidopenid loads that bill by id.
		// Zero means searching the project's bid-open bills in OPEN status, filtered by open type.
		// Returns the fully loaded bill, or null when nothing matches.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		long bidOpenId = dataEntity.getLong("bidopenid");
		QFilter qFilter = null;
		if (bidOpenId == 0) {
			DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
			String bidOpenSelectType = bidProject.getString("bidopentype");
			String evalType = dataEntity.getString("evaltype");
			String docType = bidProject.getString("doctype");
			qFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.OPEN.getVal());
			// For union bid opening, the open type comes from the project's doctype, and only the
			// BUSSINESS and MULTI values add a filter. For other doctypes only status and project
			// restrict the search. Without union opening, the bill's evaltype is the open type.
			if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
					qFilter = qFilter.and(new QFilter("opentype", QCP.equals, BidOpenTypeEnum.BUSSINESS.getValue()));
				} else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
					qFilter = qFilter.and(new QFilter("opentype", QCP.equals, BidOpenTypeEnum.MULTI.getValue()));
				}
			} else {
				qFilter = qFilter.and(new QFilter("opentype", QCP.equals, evalType));
			}
			qFilter = qFilter.and(new QFilter("bidproject", QCP.equals, bidProject.getPkValue()));
		} else {
			qFilter = new QFilter("id", QCP.equals, bidOpenId);
		}
		ORM orm = ORM.create();
		// A single bill is queried with just its id, then fully loaded. When several bills match
		// the filter, only one is used.
		DynamicObject obj = orm.queryOne(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[] { qFilter });
		if (obj != null) {
			return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
		} else {
			return null;
		}
	}

	/**
	 * 根据项目是否启用多标段，控制标段面板的展开状态
	 */
	public void handleViceSectionEntry() {
		// Sets the left side of the section split container by the project's multi-section flag:
		// false when multiple sections are enabled, true otherwise. Nothing happens if the
		// container is absent.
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

	public void updateSupplierEntry() {
		// Fills the evaluation's bidsectionenroll entry from the source bid-open bill. The source
		// bill must exist, since its sections are read without a null check.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection bidSectionEnRoll = dataEntity.getDynamicObjectCollection("bidsectionenroll");
		DynamicObject bidOpen = this.getSourceBidOpen();// 获取开标单
		DynamicObjectCollection bidSectionEntry = bidOpen.getDynamicObjectCollection("bidsection");// 开标标段
		HashMap<String, DynamicObjectCollection> purDetailMap = new HashMap<String, DynamicObjectCollection>();
		// Open-section id (as a string) maps to that section's purchase-detail rows. Sections
		// without details get no entry, and their enrolment rows end up with an empty detail list
		// below.
		for (DynamicObject bidSection : bidSectionEntry) {
			DynamicObjectCollection purDetails = bidSection.getDynamicObjectCollection("supplierdetail");
			if (!CollectionUtils.isEmpty(purDetails)) {
				purDetailMap.put(bidSection.getString("id"), purDetails);
			}
		}
		// Enrolment rows are built only the first time, when the entry is empty. Later loads keep
		// the saved rows and refresh only the purchase details.
		if (CollectionUtils.isEmpty(bidSectionEnRoll) || bidSectionEnRoll.size() == 0) {
			// 标段排序
			Collections.sort(bidSectionEntry, new SortBySeq());
			for (int i = 0; i < bidSectionEntry.size(); i++) {
				DynamicObject bidSection = bidSectionEntry.get(i);
				DynamicObject bidSectionEn = bidSectionEnRoll.addNew();
				bidSectionEn.set("opensectionid", bidSection.getLong("id"));
				bidSectionEn.set("sectionname2", bidSection.get("sectionname"));
				DynamicObjectCollection tenderSupplierEntryCol = bidSectionEn
						.getDynamicObjectCollection("supplierentry");
				DynamicObjectCollection supplierEntry = bidSection.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplierEntryRow : supplierEntry) {
					boolean isTender = supplierEntryRow.getBoolean("supplier_istender");
					boolean isInvalid = supplierEntryRow.getBoolean("supplier_isinvalid");
					DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
					// A supplier is copied only when it tendered, is not marked invalid, and has a
					// supplier reference. Both evaluation results default to "1".
					if (isTender && !isInvalid && supplier != null) {
						DynamicObject tenderSupplierEntry = tenderSupplierEntryCol.addNew();
						tenderSupplierEntry.set("detailid", supplierEntryRow.getString("id"));
						tenderSupplierEntry.set("supplier", supplierEntryRow.getDynamicObject("supplier"));
						tenderSupplierEntry.set("techevalresult", "1");
						tenderSupplierEntry.set("bsevalresult", "1");
						// 设置技术标附件和商务标附件
						this.copySupplierEntryBdAttachment(tenderSupplierEntry, supplierEntryRow,
								"supplier_techattach");
						// The technical and commercial attachments are copied into new file
						// records through copySupplierEntryBdAttachment, not shared by row
						// reference.
						this.copySupplierEntryBdAttachment(tenderSupplierEntry, supplierEntryRow, "supplier_comattach");
						// Rate and tax rate are stored in the source as fractions and multiplied
						// by 100 here, so 0.13 becomes 13. A null source value would fail at this
						// multiply.
						tenderSupplierEntry.set("supplier_rate",
								(supplierEntryRow.getBigDecimal("supplier_rate"))
										.multiply(new BigDecimal("100")));
						tenderSupplierEntry.set("supplier_tenderprice",
								supplierEntryRow.getBigDecimal("supplier_tenderprice"));
						tenderSupplierEntry.set("supplier_taxrate",
								(supplierEntryRow.getBigDecimal("supplier_taxrate"))
										.multiply(new BigDecimal("100")));
						tenderSupplierEntry.set("supplier_pricevat",
								supplierEntryRow.getBigDecimal("supplier_pricevat"));
						tenderSupplierEntry.set("supplier_exceptvat",
								supplierEntryRow.getBigDecimal("supplier_exceptvat"));
						tenderSupplierEntry.set("purdetail", ResManager.loadKDString("查看", "OnlineBidEvalEdit_7",
								"scm-bid-formplugin", new Object[0]));
						tenderSupplierEntry.set("supplier_illustration",
								supplierEntryRow.getString("supplier_illustration"));
						tenderSupplierEntry.set("isfrombackbid",
								supplierEntryRow.getBoolean("supplier_isfrombackbid"));

					}
				}
			}
			// The newly built enrolment rows are saved at once, so this first build is persisted
			// even if the user never saves.
			SaveServiceHelper.save(new DynamicObject[] { dataEntity });
		}
		// Purchase details are rebuilt on every load. The enrolment row's opensectionid, read as a
		// string, matches the section id strings used as map keys above.
		for (DynamicObject bidSectionEn : bidSectionEnRoll) {
			DynamicObjectCollection supplierDetail = purDetailMap.get(bidSectionEn.getString("opensectionid"));
			DynamicObjectCollection supplierDetailCol = bidSectionEn.getDynamicObjectCollection("supplierdetail");
			// Clearing first means repeated loads replace the detail rows and never append
			// duplicates.
			supplierDetailCol.clear();
			if (supplierDetail != null) {
				for (DynamicObject supplierDetailRow : supplierDetail) {
					DynamicObject supplierDetailEntry = supplierDetailCol.addNew();
					supplierDetailEntry.set("pursupplier", supplierDetailRow.getDynamicObject("pursupplier"));
					supplierDetailEntry.set("purentrycontent", supplierDetailRow.getString("purentrycontent"));
					supplierDetailEntry.set("purentryproject", supplierDetailRow.getDynamicObject("purentryproject"));
					supplierDetailEntry.set("materialid", supplierDetailRow.getDynamicObject("materialid"));
					supplierDetailEntry.set("materialdes", supplierDetailRow.getString("materialdes"));
					supplierDetailEntry.set("qty", supplierDetailRow.getBigDecimal("qty"));
					supplierDetailEntry.set("inclutaxprice", supplierDetailRow.getBigDecimal("inclutaxprice"));
					supplierDetailEntry.set("inclutaxamount", supplierDetailRow.getBigDecimal("inclutaxamount"));
					supplierDetailEntry.set("bd_taxrate", supplierDetailRow.getDynamicObject("bd_taxrate"));
					// Tax rate and cost rate are scaled by 100 the same way as the supplier rates,
					// so 0.06 becomes 6.
					supplierDetailEntry.set("taxrate",
							supplierDetailRow.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
					supplierDetailEntry.set("taxamount", supplierDetailRow.getBigDecimal("taxamount"));
					supplierDetailEntry.set("excepttaxamount", supplierDetailRow.getBigDecimal("excepttaxamount"));
					supplierDetailEntry.set("costrate",
							supplierDetailRow.getBigDecimal("costrate").multiply(new BigDecimal("100")));
					// Only under the "rebm" app id are the list number, list name and resource
					// item also copied.
					if (StringUtils.equals("rebm", this.getAppId())) {
						supplierDetailEntry.set("listnumber", supplierDetailRow.get("listnumber"));
						supplierDetailEntry.set("listname", supplierDetailRow.get("listname"));
						supplierDetailEntry.set("resourceitem", supplierDetailRow.get("resourceitem"));
					}

				}
			}
		}

		this.getView().updateView("bidsectionenroll");
		// The current enrolment row is set to 0 only when the source bill has at least one
		// section. cellClick and the purchase-detail click read that current row.
		if (bidSectionEntry.size() > 0) {
			IEntryOperate entryOperate = this.getModel();
			entryOperate.setEntryCurrentRowIndex("bidsectionenroll", 0);
		}
	}

	/**
	 * 将开标单的供应商报名分录中的附件 拷贝到在线评标供应商分录
	 */
	public void copySupplierEntryBdAttachment(DynamicObject tenderSupplierEntry, DynamicObject supplierEntryRow,
			String fileField) {
		DynamicObjectCollection onlineAttachCol = tenderSupplierEntry.getDynamicObjectCollection(fileField); // 在线评标供应商分录中的附件
		// Clears the target attachment list, then adds one row per source attachment. Each row
		// gets a copy of the source file, or the original file reference when BidFileHelper
		// returns no copy.
		onlineAttachCol.clear();
		DynamicObjectCollection openAttachColl = supplierEntryRow.getDynamicObjectCollection(fileField);// 开标单供应商分录中的附件
		for (DynamicObject openAttach : openAttachColl) {
			DynamicObject newAttach = onlineAttachCol.addNew();
			DynamicObject newFile = BidFileHelper.copyBdAttachment(openAttach.getDynamicObject("fbasedataid"));
			if (newFile != null) {
				newAttach.set("fbasedataid", newFile);
			} else {
				newAttach.set("fbasedataid", openAttach.getDynamicObject("fbasedataid"));
			}
		}
	}

	/**
	 * 根据评标类型及是否费率招标，隐藏供应商分录中的相关字段
	 */
	public void setSupplierEntryVisible() {
		// Hides supplier-entry fields by evaluation type and the project's rate-bidding flag.
		// Fields are only hidden here, never shown.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String evalType = dataEntity.getString("evaltype");
		DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
		// Technical evaluation hides every commercial column, including price, rate and purchase
		// detail.
		if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {
			this.getView().setVisible(false, "bsevaladvice", "bsevalresult", "supplier_comfile", "supplier_comattach",
					"supplier_rate", "supplier_tenderprice", "supplier_taxrate", "supplier_pricevat",
					"supplier_exceptvat", "purdetail", "supplier_illustration", "float_scale");
		} else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)) {
			this.getView().setVisible(false, "techevaladvice", "techevalresult", "supplier_techfile",
					"supplier_techattach");
			// In commercial and combined evaluation, rate bidding hides the price and tax columns.
			// Without rate bidding, only supplier_rate is hidden.
			boolean isRateBidding = bidProject.getBoolean("isratebidding");
			if (isRateBidding) {
				this.getView().setVisible(false, "techevaladvice", "techevalresult", "supplier_tenderprice",
						"supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale");
			} else {
				this.getView().setVisible(false, "supplier_rate");
			}
		} else if (StringUtils.equals(BidOpenTypeEnum.MULTI.getValue(), evalType)) {// 综合评标
			boolean isRateBidding = bidProject.getBoolean("isratebidding");
			if (isRateBidding) {
				this.getView().setVisible(false, "supplier_tenderprice", "supplier_taxrate", "supplier_pricevat",
						"supplier_exceptvat", "float_scale");
			} else {
				this.getView().setVisible(false, "supplier_rate");
			}
		}
		String evaluatedMethod = dataEntity.getString("evaluatedmethod");
		// The DL evaluation method also hides both evaluation-result columns.
		if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)) {
			this.getView().setVisible(false, "techevalresult", "bsevalresult");
		}
	}

	public void setListPriceComparisonVisible() {
		// The price-comparison button starts hidden and is shown only by one of the checks below.
		// Each check returns on its first match.
		this.getView().setVisible(false, "lispricecomparison");
		DynamicObject bideValuation = this.getModel().getDataEntity();
		String evalType = bideValuation.getString("evaltype");
		// Technical evaluations never show the button.
		if (evalType.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
			this.getView().setVisible(false, "lispricecomparison");
			return;
		}
		long curUserId = UserServiceHelper.getCurrentUserId();
		RequestContext requestContext = RequestContext.get();
		String userName = requestContext.getUserName();
		DynamicObject bidProject = bideValuation.getDynamicObject("bidproject");
		Long bidProjectPk = (Long) bidProject.getPkValue();
		Set<String> roles = PermissionServiceHelper.getRolesByUser(curUserId);
		// 拥有指定角色时直接显示
		if (roles.contains("/FFXFSRKI73+") || roles.contains("/V6OAY0JH+8R")) {
			// Either of the two role ids in the check above shows the button without the project
			// checks.
			this.getView().setVisible(true, "lispricecomparison");
			return;
		}
		// Loads the project's member and member-leader entries, each with user, responsibility
		// codes and (for members) the director flag.
		DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectPk, FormTypeConstants.getFormConstant("project", this.getClass()),
				"memberentity,user,respbusiness,isdirector,memberleaderentity,userleader,respbusinessleader");
		DynamicObjectCollection memberEntityColl = bidProjectColl.getDynamicObjectCollection("memberentity");
		for (int i = 0; i < memberEntityColl.size(); i++) {
			DynamicObject memberEntity = memberEntityColl.get(i);
			DynamicObject user = memberEntity.getDynamicObject("user");
			Long userPk = (Long) user.getPkValue();
			String respBussiness = memberEntity.getString("respbusiness");
			String[] resupBussinessList = respBussiness.split(",");
			Boolean idDirector = memberEntity.getBoolean("isdirector");
			// A project member who is a director and is the current user gets the button.
			if (idDirector && userPk.compareTo(curUserId) == 0) {
				this.getView().setVisible(true, "lispricecomparison");
				return;
			}
			for (int j = 0; j < resupBussinessList.length; j++) {
				// A member whose comma-separated responsibility list contains "07" or "14" and who
				// is the current user also gets the button.
				if (resupBussinessList[j].equals("07") || resupBussinessList[j].equals("14")) {
					if (userPk.compareTo(curUserId) == 0) {
						this.getView().setVisible(true, "lispricecomparison");
						return;
					}
				}
			}
		}
		// 遍历成员负责人分录
		DynamicObjectCollection memberleaderentityColl = bidProjectColl.getDynamicObjectCollection("memberleaderentity");
		// Member-leader rows use the same responsibility-code rule against the current user, with
		// no director check.
		for (int i = 0; i < memberleaderentityColl.size(); i++) {
			DynamicObject memberleaderentity = memberleaderentityColl.get(i);
			DynamicObject user = memberleaderentity.getDynamicObject("userleader");
			Long userPk = (Long) user.getPkValue();
			String respbusinessleader = memberleaderentity.getString("respbusinessleader");
			String[] respbusinessleaderList = respbusinessleader.split(",");
			for (int j = 0; j < respbusinessleaderList.length; j++) {
				if (respbusinessleaderList[j].equals("07") || respbusinessleaderList[j].equals("14")) {
					if (userPk.compareTo(curUserId) == 0) {
						this.getView().setVisible(true, "lispricecomparison");
						return;
					}
				}
			}
		}
		// 遍历开标单的评标专家分录
		DynamicObject billUserId = bideValuation.getDynamicObject("bidevaluator");
		// The bill's evaluator is resolved to an expert record. Its linked user id, or 0 when
		// unlinked, is matched against each bid-open expert further down.
		DynamicObject userbidProficient = BusinessDataServiceHelper.loadSingle(billUserId.getPkValue(),
				FormTypeConstants.getFormConstant("proficient", this.getClass()), "proficientname,name");
		DynamicObject user = userbidProficient.getDynamicObject("proficientname");
		Long userId = (long) 0;
		if (user != null) {
			userId = user.getLong("id");
		}
		QFilter qFilter_openType = null;
		String bidOpenSelectType = bidProject.getString("bidopentype");
		// With union bid opening, the bid-open bill for the MULTI open type is used. Otherwise the
		// one matching the bill's evaltype is used.
		if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
			qFilter_openType = new QFilter("opentype", QCP.equals, BidOpenTypeEnum.MULTI.getValue());
		} else {
			qFilter_openType = new QFilter("opentype", QCP.equals, evalType);
		}
		DynamicObject open = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
				"opentype,bidopen_proficient,proficient,proficient_commercial",
				new QFilter[] { new QFilter("bidproject", QCP.equals, bidProjectPk), qFilter_openType });
		// With no matching bid-open bill, the button stays hidden.
		if (open == null) {// 开标单为空
			this.getView().setVisible(false, "lispricecomparison");
		} else {
			DynamicObjectCollection proFicientColl = open.getDynamicObjectCollection("bidopen_proficient");
			for (int i = 0; i < proFicientColl.size(); i++) {
				DynamicObject proFicient = proFicientColl.get(i);
				DynamicObject proficient = (DynamicObject) proFicient.get("proficient");
				long proficientPk = (long) proficient.getPkValue();
				DynamicObject bidProficient = BusinessDataServiceHelper.loadSingle(proficientPk,
						FormTypeConstants.getFormConstant("proficient", this.getClass()), "proficientname,name");
				// An expert row whose expert record cannot be loaded hides the button and ends the
				// check.
				if (bidProficient == null) {
					this.getView().setVisible(false, "lispricecomparison");
					return;
				}
				// 当前专家的专家表
				DynamicObject prficientName = bidProficient.getDynamicObject("proficientname");
				String name = bidProficient.getString("name");
				// For an expert record with no linked user, its name is compared with the current
				// user name. On a match, the commercial-expert flag decides visibility.
				if (prficientName == null) {
					if (StringUtils.equals(name, userName)) {
						Boolean idCommerical = proFicient.getBoolean("proficient_commercial");// 商务专家
						if (idCommerical) {// 商务专家
							this.getView().setVisible(true, "lispricecomparison");
						} else {// 评审专家则不可显示
							this.getView().setVisible(false, "lispricecomparison");
						}
						return;
					}
					// A name that does not match keeps the button hidden and moves to the next
					// expert row.
					this.getView().setVisible(false, "lispricecomparison");
				} else {
					// For an expert record with a linked user, the link is compared with the
					// evaluator-derived id from above. On a match, the commercial-expert flag
					// decides visibility.
					Long prificientPk = (Long) prficientName.getPkValue();
					if (prificientPk.compareTo(userId) == 0) {
						Boolean idCommerical = proFicient.getBoolean("proficient_commercial");// 商务专家
						if (idCommerical) {// 商务专家
							this.getView().setVisible(true, "lispricecomparison");
						} else {// 评审专家则不可显示
							this.getView().setVisible(false, "lispricecomparison");
						}
						return;
					}
				}
			}
		}

	}

	@Override
	public void cellClick(CellClickEvent event) {
		String itemName = event.getFieldKey();
		int rowCount = event.getRow();
		String typeName = null;
		String type = null;
		// Each attachment column maps to two values: a type name passed to the file form, and a
		// file type code used to find the file record. Other columns leave both null and skip the
		// attachment branch.
		if ("supplier_techfile".equals(itemName)) {
			typeName = "techattachment";
			type = "techFile";
		} else if ("supplier_comfile".equals(itemName)) {
			typeName = "busattachment";
			type = "comFile";
		} else if ("supplier_tenfile".equals(itemName)) {
			typeName = "inviteattachment";
			type = "tenFile";
		} else if ("supplier_otherfile".equals(itemName)) {
			typeName = "otherattachment";
			type = "otherFile";
		}
		if ("supplier_techfile".equals(itemName) || "supplier_comfile".equals(itemName)
				|| "supplier_tenfile".equals(itemName) || "supplier_otherfile".equals(itemName)) {
			String clickFieldName = itemName;
			Integer clickRow = rowCount;
			EntryGrid grid = this.getView().getControl("bidsection");
			IEntryOperate operate = grid.getModel();
			// The section comes from the current bidsectionenroll row. The supplier comes from the
			// clicked supplierentry row.
			int sectionRow = operate.getEntryCurrentRowIndex("bidsectionenroll");
			DynamicObject sectionEntry = operate.getEntryRowEntity("bidsectionenroll", sectionRow);
			DynamicObject supplierEntry = operate.getEntryRowEntity("supplierentry", rowCount);
			Long sectionEntryId = (this.getModel().getEntryEntity("bidsectionenroll").get(sectionRow))
					.getLong("opensectionid");// 源头标段id
			Long supplierEntryId = supplierEntry.getLong("supplier.id"); // 供应商id
			String sectionName = sectionEntry.getString("sectionname2");
			Boolean isfrombackbid = supplierEntry.getBoolean("isfrombackbid");// 是否从回标来
			DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
			String billStatus = this.getModel().getDataEntity(true).getString("billstatus");
			boolean isHistory = false;
			// A bill in INVALIDXX status opens the file form flagged as history.
			if (BillStatusEnum.INVALIDXX.getVal().equals(billStatus)) {
				isHistory = true;
			}
			// Both branches find the bid-open section by matching section names, then fetch one
			// file record for the supplier, that section and the file type. A rebid supplier opens
			// the file bill by primary key with extra project and section parameters. Any other
			// supplier opens it with the bid-open id.
			if (isfrombackbid) {
				// 获取评标对应的当前开标信息
				DynamicObject bidOpen = this.getSourceBidOpen();
				// The source bid-open bill is reloaded here, so a null result from
				// getSourceBidOpen stops this path.
				DynamicObject tempBidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(),
						FormTypeConstants.getFormConstant("bidopen", this.getClass()));// 当前评标对应开标
				DynamicObjectCollection bidSection = tempBidOpen.getDynamicObjectCollection("bidsection");
				Long openSectionEntryId = null;
				for (int i = 0; i < bidSection.size(); i++) {
					// The first bid-open section with the same name is used. If none matches, the
					// section id stays null and is passed to the file lookup as null.
					if (bidSection.get(i).getString("sectionname").equals(sectionName)) {
						openSectionEntryId = (Long) bidSection.get(i).getPkValue();
						break;
					}
				}
				DynamicObject file = this.bidSupplierFileService.getOneFileRecordByIds(supplierEntryId,
						openSectionEntryId, type, "id,status,sectionid");
				// With no file record found, nothing opens.
				if (file == null) {
					return;
				}
				BillShowParameter para = new BillShowParameter();
				String pkId = file.getString("id");
				para.setPkId(pkId);
				para.setCustomParam("bidProjectId", bidProject.getPkValue());
				para.setCustomParam("sectionId", sectionEntryId);
				para.setCustomParam("supplierId", supplierEntryId);
				para.setCustomParam("sectionName", sectionName);
				para.setCustomParam("isFromBackBid", isfrombackbid);
				para.setCustomParam("isHistory", isHistory);
				para.setCustomParam("clickRow", clickRow);
				para.setCustomParam("typeName", typeName);
				para.setCustomParam("bidpublishid", this.getModel().getValue("bidpublishid"));
				para.setCustomParam("clickFieldName", clickFieldName);
				para.setFormId(FormTypeConstants.getFormConstant("supplier_file", this.getClass()));
				OpenStyle openStyle = para.getOpenStyle();
				openStyle.setShowType(ShowType.Modal);
				para.setStatus(OperationStatus.VIEW);
				this.getView().showForm(para);

			} else {
				// 获取评标对应的当前开标信息
				DynamicObject bidOpen = this.getSourceBidOpen();
				DynamicObject tempBidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(),
						FormTypeConstants.getFormConstant("bidopen", this.getClass()));// 当前评标对应开标
				DynamicObjectCollection bidSection = tempBidOpen.getDynamicObjectCollection("bidsection");
				Long openSectionEntryId = null;
				for (int i = 0; i < bidSection.size(); i++) {
					if (bidSection.get(i).getString("sectionname").equals(sectionName)) {
						openSectionEntryId = (Long) bidSection.get(i).getPkValue();
						break;
					}
				}
				DynamicObject file = this.bidSupplierFileService.getOneFileRecordByIds(supplierEntryId,
						openSectionEntryId, type, "id,status,sectionid");

				// The non-rebid branch also opens nothing when no file record is found.
				if (file != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("formId", FormTypeConstants.getFormConstant("supplier_file", this.getClass()));
					String pkId = file.getString("id");
					map.put("pkId", pkId);
					FormShowParameter para = FormShowParameter.createFormShowParameter(map);
					para.setCustomParam("bidopenid", (Long) bidOpen.getPkValue());// 开标单id
					para.setCustomParam("supplierId", supplierEntryId);
					para.setCustomParam("type", typeName);
					para.setCustomParam("isFromBackBid", isfrombackbid);
					para.setCustomParam("isHistory", isHistory);
					para.setCustomParam("clickFieldName", clickFieldName); // 点击附件列的列名
					para.setCustomParam("clickRow", clickRow);//点击附件的行号
					OpenStyle openStyle = para.getOpenStyle();
					openStyle.setShowType(ShowType.Modal);
					para.setStatus(OperationStatus.VIEW);
					this.getView().showForm(para);
				}
			}
		}
		// Opens the purchase details of the clicked supplier for the current enrolment section, in
		// a new tab and read-only.
		if ("purdetail".equals(itemName)) {
			DynamicObject bidopen = this.getSourceBidOpen();
			// Project flags (material purchase, rate bidding, bid type) are read from the project
			// loaded through the bid-open bill, not from this bill's project field.
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
					bidopen.getDynamicObject("bidproject").getPkValue(), this.getAppId() + "_project");
			boolean isMaterialpur = bidProject.getBoolean("ismaterialpur");
			boolean isratebidding = bidProject.getBoolean("isratebidding");
			int bidType = bidProject.getInt("bidtype");
			// The supplier is read from the row of whichever grid raised the click, using that
			// grid's key as the entry name.
			EntryGrid grid = (EntryGrid) event.getSource();
			IEntryOperate operate = grid.getModel();
			int row = event.getRow();
			DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			String supplierid = supplier.getString("id");

			EntryGrid sectionGrid = this.getView().getControl("bidsectionenroll");
			IEntryOperate sectionOperate = sectionGrid.getModel();
			int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsectionenroll");
			DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsectionenroll", sectionRow);
			String sectionId = sectionEntry.getString("id");
			String sectionName = sectionEntry.getString("sectionname2");
			DynamicObjectCollection purAllDetails = sectionEntry.getDynamicObjectCollection("supplierdetail");
			// 根据供应商id从供应商明细中取出相关的分录
			MainEntityType bidOpenType = EntityMetadataCache
					.getDataEntityType(FormTypeConstants.getFormConstant("bidopen", this.getClass()));
			// The filtered rows go into a new collection typed with the bid-open bill's
			// supplierdetail entity and owned by the enrolment row. The details are passed in that
			// type to the purchase-detail form.
			EntityType supplierDetailType = bidOpenType.getAllEntities().get("supplierdetail");
			DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, sectionEntry);
			// Keeps only the detail rows whose purchase supplier id equals the clicked supplier's
			// id.
			for (DynamicObject purDetail : purAllDetails) {
				DynamicObject pursupplierOb = purDetail.getDynamicObject("pursupplier");
				if (StringUtils.equals(supplierid, pursupplierOb.getString("id"))) {
					purDetails.add(purDetail);
				}
			}
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			para.setStatus(OperationStatus.VIEW);
			para.setFormId(FormTypeConstants.getFormConstant("bidopen_purdetail", this.getClass()));
			para.setCustomParam("supplierid", supplierid);
			para.setCustomParam("sectionId", sectionId);
			para.setCustomParam("sectionName", sectionName);
			para.setCustomParam("isMaterialpur", Boolean.valueOf(isMaterialpur));
			para.setCustomParam("isratebidding", Boolean.valueOf(isratebidding));
			para.setCustomParam("bidType", Integer.valueOf(bidType));
			para.setCustomParam("tendergrading", Boolean.TRUE);
			para.setCustomParam("purDetails", purDetails);
			para.setCustomParam("bidOpenId", bidopen.getLong("id"));// 开标id
			para.setCustomParam("bidProject", bidProject.getPkValue());
			CloseCallBack callBack = new CloseCallBack(this,
					FormTypeConstants.getFormConstant("bidopen_purdetail", this.getClass()));
			para.setCloseCallBack(callBack);
			this.getView().showForm(para);
		}
	}

	public void cellDoubleClick(CellClickEvent event) {
	}

	/**
	 * Orders section rows by ascending seq value, used before building enrolment rows. When the
	 * first seq is not greater, it returns -1, so equal seq values also yield -1.
	 */
	static class SortBySeq implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			DynamicObject c1 = (DynamicObject) o1;
			DynamicObject c2 = (DynamicObject) o2;
			if (c1.getInt("seq") > c2.getInt("seq")) {
				return 1;
			} else {
				return -1;
			}
		}
	}
}
