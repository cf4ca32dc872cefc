/*
 * Shared helpers for code that serves both the bid and the rebm apps. Most methods resolve which
 * app prefix a record or form belongs to by probing bid_<name> first and rebm_<name> second. The
 * rest load whole bills in two passes, query the supplier rows of bid sections under short
 * aliases, and turn ids of mixed types into Long.
 */
package kd.scm.bid.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 招标（bid）与地产招采（rebm）共用的业务工具
 */
public class BidUtils {

    /**
     * App prefixes; a form id is the prefix, an underscore and the entity name.
     */
    public static final String APP_BID = "bid";
    public static final String APP_REBM = "rebm";

    /**
     * 由表单标识（如 bid_project、rebm_decision）取应用标识
     */
    public static String getAppID(String formID) {
        // A null form id falls back to bid.
        if (formID == null) {
            return APP_BID;
        }
        // Only the prefix is tested: rebm_decision gives rebm, bid_project or any other id gives
        // bid.
        return formID.startsWith(APP_REBM) ? APP_REBM : APP_BID;
    }

    /**
     * 由数据的实体取应用标识
     */
    public static String getAppID(DynamicObject data) {
        // The entity type name is the form id of the data, so this follows the same prefix rule.
        return getAppID(data.getDataEntityType().getName());
    }

    /**
     * 按主键找出数据所在的应用：rebm_<name> 中有这条数据时为 rebm，否则为 bid
     */
    public static String getAppIdById(String name, Object id) {
        // rebm is returned only when the id is absent from bid_<name> and present in rebm_<name>.
        // A null id, a row in both, or a row in neither all give bid. At most two queries run.
        if (id != null && !QueryServiceHelper.exists(APP_BID + "_" + name, new QFilter[]{new QFilter("id", "=", id)})
                && QueryServiceHelper.exists(APP_REBM + "_" + name, new QFilter[]{new QFilter("id", "=", id)})) {
            return APP_REBM;
        }
        return APP_BID;
    }

    /**
     * 按主键找出数据所在的表单标识：<app>_<name>
     */
    public static String getFormIdById(String name, Object id) {
        // For example, a key found only in rebm_project gives rebm_project.
        return getAppIdById(name, id) + "_" + name;
    }

    /**
     * 招标项目所在应用下某一单据的表单标识
     */
    public static String getFormIdByProject(String name, Object bidProjectId) {
        // The app comes from the project, not from the bill; a project stored in rebm with name
        // decision gives rebm_decision.
        return getAppIdById("project", bidProjectId) + "_" + name;
    }

    /**
     * 读出满足条件的整张单据（要改写后保存的单据整张读出）
     */
    public static DynamicObject[] loadFull(String formId, QFilter[] filters) {
        return loadFull(formId, filters, null);
    }

    public static DynamicObject[] loadFull(String formId, QFilter[] filters, String orderBy) {
        // First pass: load only id, to get the keys that match the filters, in the requested
        // order.
        DynamicObject[] items = orderBy == null ? BusinessDataServiceHelper.load(formId, "id", filters)
                : BusinessDataServiceHelper.load(formId, "id", filters, orderBy);
        DynamicObject[] bills = new DynamicObject[items.length];
        for (int i = 0; i < items.length; i++) {
            // Second pass: load each bill whole by its key, one load per row. The array keeps the
            // first-pass order, and no match gives an empty array.
            bills[i] = BusinessDataServiceHelper.loadSingle(items[i].getPkValue(), formId);
        }
        return bills;
    }

    /**
     * 按条件在 bid_<name>、rebm_<name> 中依次查一条数据（条件里只有分录id等、无从知道应用时）
     */
    public static DynamicObject queryOneInApps(String name, String selectFields, QFilter[] filters) {
        // bid is queried first; rebm is tried only when bid finds nothing, so a match in both
        // returns the bid row.
        DynamicObject row = QueryServiceHelper.queryOne(APP_BID + "_" + name, selectFields, filters);
        if (row == null) {
            row = QueryServiceHelper.queryOne(APP_REBM + "_" + name, selectFields, filters);
        }
        return row;
    }

    /**
     * 满足条件的数据所在的表单标识：bid_<name> 中有时为它，否则为 rebm_<name>
     */
    public static String getFormIdByFilters(String name, QFilter[] filters) {
        // Same rule as getAppIdById, but driven by the caller's filters; finding nothing in either
        // form still gives bid_<name>.
        if (!QueryServiceHelper.exists(APP_BID + "_" + name, filters)
                && QueryServiceHelper.exists(APP_REBM + "_" + name, filters)) {
            return APP_REBM + "_" + name;
        }
        return APP_BID + "_" + name;
    }

    /**
     * 一个标段的供应商分录行（bidsection.supplierentry），按所选字段查询：section.id 为标段id，entryseq 为分录序号，其余为分录字段
     */
    public static DynamicObjectCollection querySectionSuppliers(String formId, Object sectionId, String selectFields) {
        // Restricts the rows to the one section whose bidsection.id equals sectionId.
        return querySectionSuppliers(formId, "bidsection", new QFilter[]{new QFilter("bidsection.id", "=", sectionId)}, selectFields);
    }

    /**
     * 标段分录（sectionEntry）下供应商分录行，标段按 filters 选取
     */
    public static DynamicObjectCollection querySectionSuppliers(String formId, String sectionEntry, QFilter[] filters,
                                                                String selectFields) {
        StringBuilder select = new StringBuilder();
        for (String field : selectFields.split(",")) {
            field = field.trim();
            // Trace with sectionEntry bidsection and fields "section.id, entryseq, supplier": the
            // select becomes "bidsection.id section.id,bidsection.supplierentry.seq
            // entryseq,bidsection.supplierentry.supplier supplier". Rows are read by the short
            // alias.
            String path = "section.id".equals(field) ? sectionEntry + ".id"
                    : "entryseq".equals(field) ? sectionEntry + ".supplierentry.seq" : sectionEntry + ".supplierentry." + field;
            select.append(select.length() == 0 ? "" : ",").append(path).append(' ').append(field);
        }
        // Rows come back in supplier entry order.
        return QueryServiceHelper.query(formId, select.toString(), filters, sectionEntry + ".supplierentry.seq");
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        // A referenced object is reduced to its primary key and converted again.
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            // Fractions are truncated, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        String str = value.toString().trim();
        // Text is trimmed, so " 12 " gives 12. Blank text gives null, and non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        return str.isEmpty() ? null : Long.valueOf(str);
    }
}
