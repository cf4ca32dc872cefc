/*
 * Form plugin for project price clarification and clarification letters. After data loads, it
 * copies the rate-bidding flag from the project reached through bidevaluation onto this form. It
 * also decides single-section mode from that project's multi-section setting.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;

/**
 * 项目价格澄清、澄清函表单插件
 */
public class PriceClarifyEdit extends BidBillEdit {

    /**
     * isSingleSection uses this service to reload the project with only the enablemultisection
     * field.
     */
    protected IBidProjectService bidProjectService = new BidProjectServiceImpl();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 加载完数据后，从关联项目带出是否费率招标
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel dataModel = this.getModel();
        dataModel.setDataChanged(false);
        DynamicObject evaluation = dataModel.getDataEntity().getDynamicObject("bidevaluation");
        if (evaluation != null) {
            DynamicObject bidProject = evaluation.getDynamicObject("bidproject");
            if (bidProject != null) {
                // Reloads only the isratebidding field of bid_project by key, so the flag is read
                // from the stored project rather than from the reference held on the evaluation.
                bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project", "isratebidding");
                Boolean isRateBidding = bidProject.getBoolean("isratebidding");
                dataModel.setValue("isratebidding", isRateBidding);
            }
        }
    }

    @Override
    protected boolean isSingleSection() {
        // Returns false when the evaluation or its project is missing. It returns true only when
        // the stored project has multi-section disabled.
        DynamicObject bidevaluation = this.getModel().getDataEntity().getDynamicObject("bidevaluation");
        if (bidevaluation != null) {
            DynamicObject bidproject = bidevaluation.getDynamicObject("bidproject");
            if (bidproject == null) {
                return false;
            }
            Long bidprojectId = bidproject.getLong("id");
            String selectedfields = "enablemultisection";
            bidproject = bidProjectService.getBidProjectById(bidprojectId, selectedfields);
            return !bidproject.getBoolean("enablemultisection");
        }
        return false;
    }
}
