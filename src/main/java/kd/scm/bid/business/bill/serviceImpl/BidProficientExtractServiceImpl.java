/*
 * Turns an expert extraction condition into query filters over expert records. Source, expert
 * type, major category and level each add one filter only when set, so an empty condition yields
 * an empty list and the caller applies the filters as given.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.business.bill.IBidProficientExtractService;

public class BidProficientExtractServiceImpl implements IBidProficientExtractService {

    @Override
    public List<QFilter> listQFilterByExtractCondition(DynamicObject extractCondition) {
        List<QFilter> filters = new ArrayList<>();
        String proficientSource = extractCondition.getString("proficientsource");
        if (StringUtils.isNotEmpty(proficientSource)) {
            // The extraction's source value is matched against the expert's type field, not a
            // field of the same name.
            filters.add(new QFilter("type", "=", proficientSource));
        }
        String proficientType = extractCondition.getString("proficienttype");
        if (StringUtils.isNotEmpty(proficientType)) {
            filters.add(new QFilter("proficienttype", "=", proficientType));
        }
        DynamicObject majorType = extractCondition.getDynamicObject("majortype");
        if (majorType != null) {
            // The chosen major is matched by its name inside majortypenames rather than by id,
            // e.g. a major named ABC gives the pattern %ABC%.
            filters.add(new QFilter("majortypenames", "like", "%" + majorType.getString("name") + "%"));
        }
        String proficientLevel = extractCondition.getString("proficientlevel");
        if (StringUtils.isNotEmpty(proficientLevel)) {
            filters.add(new QFilter("proficientlevel", "=", proficientLevel));
        }
        return filters;
    }
}
