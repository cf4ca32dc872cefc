/*
 * Edit form for a bill whose "bidsection" entries each hold a "projectentry" grid of declared and
 * final audit amounts. Before binding, it loads the linked bid_project. For a single-section
 * project it collapses the section list, and it hides columns according to the project's bidtype.
 * An invalid or auditing bill gets a locked form. Editing "declareamount" or "finalauditamount"
 * recomputes the header field "bidbottomamount" as a sum over every row of every section. A
 * successful save is followed by a refresh.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidBottomMakeEditUI extends AbstractBillPlugIn implements UploadListener, ClickListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the upload listener of the "attachmentpanelap" attachment
        // panel.
        AttachmentPanel attachmentpanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentpanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject entity = this.getModel().getDataEntity();
        // Layout is set before status locking; both need the loaded data entity, so they run at
        // binding time.
        setPurTypeModelStatus();
        setButtonVisible(entity);
    }

    // 设置按钮隐藏
    protected void setButtonVisible(DynamicObject dataEntity) {
        String billStatus = dataEntity.getString("billstatus");
        // INVALID and AUDITING bills get a read-only form: save, delete, submit and audit buttons
        // are hidden, and the comment field and attachment panel are disabled.
        if (BillStatusEnum.INVALID.getVal().equals(billStatus) || BillStatusEnum.AUDITING.getVal().equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_del", "bar_submit", "bar_audit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"comment", "attachmentpanelap"});
            DynamicObjectCollection bidSections = dataEntity.getDynamicObjectCollection("bidsection");
            Optional.ofNullable(bidSections).ifPresent(list -> list.forEach(item -> {
                // The counter gives the row index for the row-level setEnable call, for example 0,
                // 1, 2 for a section with three rows. A new counter is created for each section,
                // so the indices start again at 0 in each one.
                AtomicInteger i = new AtomicInteger();
                DynamicObjectCollection proEntry = item.getDynamicObjectCollection("projectentry");
                Optional.ofNullable(proEntry).ifPresent(entry -> entry.forEach(pro -> {
                    this.getView().setEnable(Boolean.FALSE, i.getAndIncrement(), new String[]{"declareamount"});
                }));
            }));
        }
    }

    // 设置采购明细隐藏
    private void setPurTypeModelStatus() {
        DynamicObject projectF7 = (DynamicObject) this.getModel().getValue("bidproject");
        // Reloads the full bid_project by the id of the "bidproject" field to read bidtype and the
        // multi-section flag.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectF7.getString("id"), "bid_project");
        int bidtype = bidProject.getInt("bidtype");
        boolean isMultisection = bidProject.getBoolean("enablemultisection"); // 判断项目是否启动多标段
        if (!isMultisection) { // 不是多标段则隐藏标段列表只显示包详情
            SplitContainer splitContainer = (SplitContainer) this.getControl("purdetailsplitcontainer");
            // Collapsing the left side of the split container hides the section list, leaving only
            // the package detail.
            splitContainer.changeFlexStatus(SplitDirection.left, true);
        }
        // For bidtype 1 or 2 the content and workload columns are hidden. Any other value hides
        // the material, model, unit, description and quantity columns instead.
        if (bidtype == 1 || bidtype == 2) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"workload", "purentryworkload"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"model"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"materialdes"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"qty"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeDataArr = e.getChangeSet();
        // Only the first entry of the change set is used, and its row index addresses the changed
        // row in its own grid.
        if (StringUtils.equals("declareamount", fieldKey) && changeDataArr != null && changeDataArr.length > 0) {
            ChangeData changeData = changeDataArr[0];
            int rowIndex = changeData.getRowIndex();
            // Copies the new declared amount into "finalauditamount" on the same row.
            this.getModel().setValue("finalauditamount", changeData.getNewValue(),rowIndex);
            // Sums "declareamount" over every projectentry row of every section. Rows of 100 and
            // 50 in one section and 30 in another give a "bidbottomamount" of 180.
            BigDecimal countAmt = new BigDecimal(0);
            DynamicObjectCollection bidSections = this.getModel().getEntryEntity("bidsection");
            for (DynamicObject item : bidSections) {
                DynamicObjectCollection porEntry = item.getDynamicObjectCollection("projectentry");
                for (DynamicObject pro : porEntry) {
                    BigDecimal declareAmount = pro.getBigDecimal("declareamount");
                    countAmt = countAmt.add(declareAmount);
                }
            }
            this.getModel().setValue("bidbottomamount",countAmt);
        }
        if (StringUtils.equals("finalauditamount", fieldKey) && changeDataArr != null && changeDataArr.length > 0) {
            ChangeData changeData = changeDataArr[0];
            int rowIndex = changeData.getRowIndex();
            // Writes the new value back to the same row, then totals "finalauditamount" across all
            // sections into "bidbottomamount". So after this edit the header holds final audit
            // amounts rather than declared ones.
            this.getModel().setValue("finalauditamount", changeData.getNewValue(),rowIndex);
            BigDecimal countAmt = new BigDecimal(0);
            DynamicObjectCollection bidSections = this.getModel().getEntryEntity("bidsection");
            for (DynamicObject item : bidSections) {
                DynamicObjectCollection porEntry = item.getDynamicObjectCollection("projectentry");
                for (DynamicObject pro : porEntry) {
                    BigDecimal finalAuditAmount = pro.getBigDecimal("finalauditamount");
                    countAmt = countAmt.add(finalAuditAmount);
                }
            }
            this.getModel().setValue("bidbottomamount",countAmt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After "save", the form runs "refresh" so it shows the stored state again.
        if (StringUtils.equals("save", operateKey)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void click(EventObject event) {
        super.click(event);
    }

    /**
     * The app id comes from the entity type of the bound data model.
     */
    protected String getAppId() {
        return getModel().getDataEntityType().getAppId();
    }

}
