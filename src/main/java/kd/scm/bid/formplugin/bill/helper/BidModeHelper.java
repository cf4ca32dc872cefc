/*
 * Answers whether a bid mode is public tendering by reloading the "bid_bidmode" record and reading
 * its opentenderflag, instead of using fields already on the passed reference. A missing mode or
 * project gives false. hasPublicOrOpen reads the bidpublish and bidopen flags of a mode in the
 * same way.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BidModeHelper {

    public static boolean isPublicBidding(final DynamicObject bidProject) {
        final DynamicObject bidModel = bidProject.getDynamicObject("bidmode");
        if (bidModel != null) {
            // Only opentenderflag is loaded, by the mode's primary key; a project without a
            // bidmode gives false.
            final DynamicObject realBidModel = BusinessDataServiceHelper.loadSingle(bidModel.getPkValue(), "bid_bidmode", "opentenderflag");
            return realBidModel.getBoolean("opentenderflag");
        }
        return false;
    }

    public static boolean isPublicBiddingByModel(final DynamicObject bidModel) {
        if (bidModel != null) {
            final DynamicObject realBidModel = BusinessDataServiceHelper.loadSingle(bidModel.getPkValue(), "bid_bidmode", "opentenderflag");
            return realBidModel.getBoolean("opentenderflag");
        }
        return false;
    }

    public static Map<String, Boolean> hasPublicOrOpen(final DynamicObject bidModel) {
        final Map<String, Boolean> result = new HashMap<>();
        if (bidModel != null) {
            // The full mode record is loaded; for a null mode the map stays empty, so
            // get("bidpublish") on the result returns null, not false.
            final DynamicObject realBidModel = BusinessDataServiceHelper.loadSingle(bidModel.getPkValue(), "bid_bidmode");
            result.put("bidpublish", realBidModel.getBoolean("bidpublish"));
            result.put("bidopen", realBidModel.getBoolean("bidopen"));
        }
        return result;
    }

    public static boolean isPublicBidding(final String appId, final Object projectId) {
        if (projectId == null) {
            return false;
        }
        // A null projectId returns false without any query; otherwise the project is loaded
        // through the entity type appId + "_project" and checked by the overload above.
        final MainEntityType type = EntityMetadataCache.getDataEntityType(appId + "_project");
        final DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId, type);
        return isPublicBidding(bidProject);
    }
}
