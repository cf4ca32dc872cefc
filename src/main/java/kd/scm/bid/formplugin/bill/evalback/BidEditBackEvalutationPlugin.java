/*
 * Backs the edit page of an evaluation bill with the re-bid panel actions inherited from
 * BidEditBackBidEditPlugin. When data is bound, it shows or hides the "rebackbid" control from a
 * system parameter and fills the round label when it is blank. Before any operation it asks
 * ReBackBidUtil whether the bill's project blocks the operation, and cancels the operation if so.
 * The two panel actions first find a bid-open bill for the same project. The list action prefers
 * the bill's stored bidopenid and falls back to getBidOpen, while the edit action always calls
 * getBidOpen.
 */
package kd.scm.bid.formplugin.bill.evalback;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.BidEditBackBidEditPlugin;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 编辑重新回标面板插件(评标)
 *
 */
public class BidEditBackEvalutationPlugin extends BidEditBackBidEditPlugin {
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The "enable" parameter is read for app "bid" at the root organisation, so one setting
        // controls whether the rebackbid control shows for every evaluation bill.
        final boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            this.getView().setVisible(true, new String[]{"rebackbid"});
        } else {
            this.getView().setVisible(false, new String[]{"rebackbid"});
        }
        // The round label is computed only while listrounds is blank, so a label that is already
        // stored is not recounted each time the form opens.
        String listrounds = this.getView().getModel().getDataEntity(true).getString("listrounds");
        if (StringUtils.isBlank(listrounds)) {
            DynamicObject bidProject = (DynamicObject)this.getModel().getValue("bidproject");
            // Calling toString here requires evaltype and billstatus to hold values before
            // setRoundNumber runs.
            String evaltype = this.getModel().getValue("evaltype").toString();
            String billstatus = this.getModel().getValue("billstatus").toString();
            this.setRoundNumber(bidProject,evaltype,billstatus);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        // The check is keyed by project, not by this bill, so a re-bid bill elsewhere in the same
        // project can block the operation; operateKey lets ReBackBidUtil decide which operations
        // it applies to.
        final Object bidproject = this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject").getPkValue();
        final boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkEvalutionOp(operateKey, bidproject);
        if (exsitBackBid) {
            this.getView().showTipNotification(ResManager.loadKDString("存在未完成的重新回标单，不允许操作。", "BidEvaluationEdit_17", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void openBackBidList(final DynamicObject dataEntity) {
        final DynamicObject entity = this.getView().getModel().getDataEntity(true);
        // A stored bidopenid avoids the query in getBidOpen; that fallback may show a tip and
        // return null, in which case no list is opened.
        final Object bidopenid = entity.get("bidopenid");
        if (bidopenid != null) {
            new ReBackBidUtil(this.getAppId()).openReBackBidList(bidopenid, this.getView());
        } else {
            final DynamicObject bidOpenDyn = this.getBidOpen();
            if (bidOpenDyn != null) {
                new ReBackBidUtil(this.getAppId()).openReBackBidList(bidOpenDyn.getPkValue(), this.getView());
            }
        }
    }

    // 计算评标轮次：已作废的同类评标单数量加一
    public void setRoundNumber(DynamicObject project,String evaltype,String billstatus){
        String format = "";
        // A bill in status "XX" keeps its current label instead of being recounted.
        if(StringUtils.equals(billstatus, "XX")){//作废时轮数不变
            format = this.getModel().getValue("listrounds").toString();
        }else{
            final QFilter pFilter = new QFilter("bidproject", "=", project.getPkValue());
            final QFilter eFilter = new QFilter("evaltype", "=", evaltype);
            final QFilter sFilter = new QFilter("billstatus", "=", "XX");
            int round = 1;
            // Only the id field is loaded because only the count of matching bills is used.
            final DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidevaluation", "id", new QFilter[]{pFilter, eFilter, sFilter});
            if(ids != null && ids.length > 0){
                // Example: two bills in status "XX" for the same project and evaltype give round =
                // 1 + 2 = 3, which is passed as "3" to toChinese and inserted into the "第%s轮评标"
                // template.
                round = round+ids.length;
            }
            format =  String.format(ResManager.loadKDString("第%s轮评标", "InvalidBillUtil_44", "scm-bid-formplugin", new Object[0]),InvalidBillUtil.toChinese(round+""));
        }
        // The label is set on the data entity and then refreshed with updateView, so the form
        // shows the new value straight away.
        this.getView().getModel().getDataEntity(true).set("listrounds", format);
        this.getView().updateView("listrounds");
    }

    @Override
    public void openBackBidEdit(final DynamicObject dataEntity) {
        // The dataEntity argument and any stored bidopenid are not used here; the bid-open bill is
        // always found by query, and "EVAL" is passed as the caller kind.
        final DynamicObject bidOpenDyn = this.getBidOpen();
        if (bidOpenDyn != null) {
            new ReBackBidUtil(this.getAppId()).openReBackBidEdit(bidOpenDyn.getPkValue(), this.getView(), "EVAL");
        }
    }

    public DynamicObject getBidOpen() {
        final DynamicObject entity = this.getView().getModel().getDataEntity(true);
        final DynamicObject bidproject = entity.getDynamicObject("bidproject");
        // Requires bidproject to be set on the bill; only bid-open bills in billstatus "O" for
        // that project are searched.
        final QFilter bidProjectQFilter = new QFilter("bidproject", "=", bidproject.getPkValue());
        final QFilter statusQFilter = new QFilter("billstatus", "=", "O");
        DynamicObject bidOpenDyn = null;
        final String opentype = entity.getString("evaltype");
        // For MULTI, any bid-open bill of the project in status "O" matches, whatever its
        // opentype; TECHNICAL and BUSSINESS also require opentype to equal the evaltype.
        if (StringUtils.equals("MULTI", opentype)) {
            final DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter});
            if (ids != null && ids.length > 0) {
                // No sort order is given, so when several bills match, which one is taken first is
                // not fixed here.
                bidOpenDyn = ids[0];
            }
        } else if (StringUtils.equals("TECHNICAL", opentype)) {
            final QFilter typeQFilter = new QFilter("opentype", "=", "TECHNICAL");
            final DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter, typeQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        } else if (StringUtils.equals("BUSSINESS", opentype)) {
            final QFilter typeQFilter = new QFilter("opentype", "=", "BUSSINESS");
            final DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter, typeQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        }
        // Reached for any other evaltype and whenever no bill matches; callers check for null and
        // then do nothing.
        if (bidOpenDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在已开标的开标单，请联系管理员进行检查！", "BidEvaluation_01", "scm-bid-formplugin", new Object[0]));
            return null;
        }
        return bidOpenDyn;
    }

    @Override
    public String getAppId() {
        // The value "bid" prefixes the entity names queried here, such as "bid_bidevaluation" and
        // "bid_bidopen".
        return "bid";
    }
}
