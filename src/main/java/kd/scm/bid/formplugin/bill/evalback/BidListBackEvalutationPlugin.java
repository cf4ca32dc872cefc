/*
 * Gives the list page of evaluation bills the same re-bid actions as the edit plugin, working from
 * the selected row's primary key. Each action loads the evaluation bill by that key and then finds
 * a bid-open bill of its project, in billstatus "O", that matches the bill's evaltype. The list
 * action prefers the bill's stored bidopenid, and the edit action always queries. A tip is shown
 * and nothing opens when no bid-open bill is found.
 */
package kd.scm.bid.formplugin.bill.evalback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.BidEditBackBidListPlugin;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 查看重新回标面板插件(评标)
 *
 */
public class BidListBackEvalutationPlugin extends BidEditBackBidListPlugin {
    @Override
    public void openBackBidList(final ListSelectedRow selectedRow) {
        final Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
        // The entity name is written out here, while getBidOpen builds it from getAppId(); both
        // resolve to "bid_bidevaluation" because getAppId returns "bid".
        final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bid_bidevaluation");
        final Object bidopenid = dynamicObject.get("bidopenid");
        if (bidopenid != null) {
            new ReBackBidUtil(this.getAppId()).openReBackBidList(bidopenid, this.getView());
        } else {
            // This fallback loads the same evaluation bill a second time inside getBidOpen.
            final DynamicObject bidOpenDyn = this.getBidOpen(primaryKeyValue);
            if (bidOpenDyn != null) {
                new ReBackBidUtil(this.getAppId()).openReBackBidList(bidOpenDyn.getPkValue(), this.getView());
            }
        }
    }

    @Override
    public void openBackBidEdit(final ListSelectedRow selectedRow) {
        // The bid-open bill is always found by query here, even when the evaluation bill stores a
        // bidopenid.
        final DynamicObject bidOpenDyn = this.getBidOpen(selectedRow.getPrimaryKeyValue());
        if (bidOpenDyn != null) {
            new ReBackBidUtil(this.getAppId()).openReBackBidEdit(bidOpenDyn.getPkValue(), this.getView(), "EVAL");
        }
    }

    public DynamicObject getBidOpen(final Object primkey) {
        // The full bill is loaded by primary key, and it must have bidproject set for the filter
        // below.
        final DynamicObject entity = BusinessDataServiceHelper.loadSingle(primkey, this.getAppId() + "_" + "bidevaluation");
        final DynamicObject bidproject = entity.getDynamicObject("bidproject");
        final QFilter bidProjectQFilter = new QFilter("bidproject", "=", bidproject.getPkValue());
        final QFilter statusQFilter = new QFilter("billstatus", "=", "O");
        DynamicObject bidOpenDyn = null;
        final String opentype = entity.getString("evaltype");
        // MULTI matches any bid-open bill of the project in status "O"; the TECHNICAL and
        // BUSSINESS branches add an opentype filter equal to the evaltype.
        if (StringUtils.equals("MULTI", opentype)) {
            final DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_" + "bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        } else if (StringUtils.equals("TECHNICAL", opentype)) {
            final QFilter typeQFilter = new QFilter("opentype", "=", "TECHNICAL");
            final DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_" + "bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter, typeQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        }
        // evaltype holds a single value, so at most one of these branches can match, and this
        // separate if gives the same result as an else-if.
        if (StringUtils.equals("BUSSINESS", opentype)) {
            final QFilter typeQFilter = new QFilter("opentype", "=", "BUSSINESS");
            final DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_" + "bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter, typeQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        }
        // Any other evaltype, or no matching bill, shows the tip and returns null, which both
        // callers check for.
        if (bidOpenDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在已开标的开标单，请联系管理员进行检查！", "BidEvaluation_01", "scm-bid-formplugin", new Object[0]));
            return null;
        }
        return bidOpenDyn;
    }

    @Override
    public String getAppId() {
        return "bid";
    }
}
