/*
 * Edit-form plugin for a clarification bill. Before binding, it fills the view entry grid with
 * suppliers from the project's bid-publish bill and saves the bill. It then sets toolbar
 * visibility and field enablement from the bill status. beforeBindData builds rows through
 * createEntryView and ends with setButtonVisible. afterDoOperation reruns setButtonVisible after
 * every operation so the buttons follow status changes. Submit is cancelled in beforeDoOperation
 * unless the status is "A" and the entryvideo grid has rows.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * @ClassName: BidClarificaitonEditUI
 * @Description: 采购澄清编辑插件
 */
public class BidClarificaitonEditUI extends AbstractBillPlugIn {

	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Passing true requests the entity with its entry rows, since the entryview grid is read
        // and extended below.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProjectF7 = dataEntity.getDynamicObject("bidproject");
        if (bidProjectF7 != null) {
            //默认生成项目下已发布采购发布单中的所有供应商，并按供应商去重
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
            // The application prefix is the part of the project's entity type id before the first
            // underscore, e.g. "bid_project" gives "bid", so the publish form loaded is
            // "bid_bidpublish".
            String appId = bidProject.getString("entitytypeid").split("_")[0];
            //查看采购发布单
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(appId + "_bidpublish",
                    "id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.suppliercontact,supplierentry.contactphone,supplierentry.email",
                    new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                            new QFilter("billstatus", "=", "P")});
            // Keyed by supplier id, so a supplier listed in several sections yields one row; the
            // supplier entry met last wins, and the TreeMap makes new rows come out in ascending
            // id-string order.
            TreeMap<String, DynamicObject> supplierMap = new TreeMap<>();
            if (bidPublish != null) {
                DynamicObjectCollection bidSectionList = bidPublish.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidSection : bidSectionList) {
                    DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                    if (supplierEntryCol != null) {
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null) {
                                supplierMap.put(supplier.getString("id"), supplierEntry);
                            }
                        }
                    }
                }
            }
            //获取查看标签页面标签页数据
            DynamicObjectCollection viewEntryList = dataEntity.getDynamicObjectCollection("entryview");
            //获取已存在查看供应商
            List<String> supplierIdList = new ArrayList<>();
            // Ids of suppliers already in the grid are collected so that reopening the bill does
            // not append duplicate rows.
            if (!CollectionUtils.isEmpty(viewEntryList)) {
                for (DynamicObject viewEntry : viewEntryList) {
                    DynamicObject supplier = viewEntry.getDynamicObject("supplier");
                    if (supplier != null) {
                        supplierIdList.add(supplier.getString("id"));
                    }
                }
            }
            // Both branches add a row for each mapped supplier not yet in the grid; with an empty
            // id list every supplier is added.
            for (Map.Entry<String, DynamicObject> supplier : supplierMap.entrySet()) {
                //新增供应商
                DynamicObject supplierInfo = supplier.getValue();
                if (!CollectionUtils.isEmpty(supplierIdList)) {
                    if (!supplierIdList.contains(supplier.getKey())) {
                        createEntryView(supplierInfo, viewEntryList);
                    }
                } else {
                    createEntryView(supplierInfo, viewEntryList);
                }
            }
            // The bill is saved whenever the grid has rows, even if none were added on this open;
            // with no publish bill and no existing rows nothing is saved.
            if (!CollectionUtils.isEmpty(viewEntryList)){
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            }
        }
        //按钮状态设置
        this.setButtonVisible();
    }

    /**
     * 新增查看标签页数据
     *
     * @param supplierInfo  供应商
     * @param viewEntryList 查看标签页数据
     */
    public void createEntryView(DynamicObject supplierInfo, DynamicObjectCollection viewEntryList) {
        // Copies supplier, contact and phone from a publish supplier entry into a new entryview
        // row, starting both the download and view flags at 0.
        DynamicObject newEntry = viewEntryList.addNew();
        newEntry.set("supplier", supplierInfo.get("supplier"));
        newEntry.set("suppliercontact", supplierInfo.get("suppliercontact"));
        newEntry.set("contactphone", supplierInfo.get("contactphone"));
        newEntry.set("isdownload", 0);
        newEntry.set("isview", 0);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("submit".equals(operateKey)) {
//            单据状态为[暂存]时允许提交
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String billstatus = dataEntity.getString("billstatus");
            // Any status other than "A" cancels the submit; the grid check below still runs, so
            // both notices can appear together.
            if (!"A".equals(billstatus)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("只有暂存的数据才允许提交", "BidClarificaitonEditUI_2", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);

            }
//招标交底文件分录不能为空
            if (this.getView().getModel().getEntryRowCount("entryvideo") == 0) {
                final String msg = String.format(ResManager.loadKDString("招标交底文件分录不能为空", "BidClarificaitonEditUI_1", "scm-bid-formplugin", new Object[0]));
                this.getView().showTipNotification(msg);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        setButtonVisible();
        // Clears the modified flag so the form is not seen as holding unsaved edits after the
        // operation.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows appended in beforeBindData would otherwise leave the model flagged as changed as
        // soon as the form opens.
        this.getModel().setDataChanged(false);
    }

    public void setButtonVisible() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String billStatus = this.getModel().getDataEntity(true).getString("billstatus");
        // Baseline: every toolbar button is hidden, and the content panel and release button are
        // enabled; each status branch re-shows only its own buttons, so an unmatched status leaves
        // all of them hidden.
        this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_del", "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit", "bar_release"
                , "bar_unrelease", "bar_close");
        this.getView().setEnable(Boolean.TRUE, "contentpanel", "bar_release");
        // clarificaitontheme is enabled only in the first two branches and disabled in the last
        // three; for SUBMIT and AUDITED its state is left as it was.
        if (BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
            this.getView().setEnable(Boolean.TRUE, "clarificaitontheme");
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_unsubmit", "bar_close");
        } else if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            this.getView().setEnable(Boolean.TRUE, "clarificaitontheme");
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_del", "bar_submit", "bar_unsubmit", "bar_close");
        } else if (BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit", "bar_close");
        } else if (BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, "bar_audit", "bar_unaudit", "bar_release", "bar_unrelease", "bar_close");
            // In view mode an audited bill keeps release and unrelease hidden.
            if (status.equals(OperationStatus.VIEW)) {
                this.getView().setVisible(Boolean.FALSE, "bar_release", "bar_unrelease");
            }
        } else if (BillStatusEnum.AUDITING.getVal().equals(billStatus)) {
            this.getView().setEnable(Boolean.FALSE, "contentpanel", "clarificaitontheme");
            this.getView().setVisible(Boolean.TRUE, "bar_close");
        } else if (BillStatusEnum.COMPLETE.getVal().equals(billStatus)) {
            // A complete bill shows release and unrelease, but the release button stays disabled.
            this.getView().setEnable(Boolean.FALSE, "contentpanel", "bar_release", "clarificaitontheme");
            this.getView().setVisible(Boolean.TRUE, "bar_release", "bar_unrelease", "bar_close");
        } else if (BillStatusEnum.INVALID.getVal().equals(billStatus)) {
            this.getView().setEnable(Boolean.FALSE, "contentpanel", "clarificaitontheme");
            this.getView().setVisible(Boolean.TRUE, "bar_close");
        }
    }
}
