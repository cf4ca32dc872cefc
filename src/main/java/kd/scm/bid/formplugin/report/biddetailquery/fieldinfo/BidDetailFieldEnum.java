/*
 * Defines a fixed set of bid detail query report fields, each constant bundling a field key, a
 * numeric data type from QingFieldType.toNumber(), a flag and a localized caption built from a
 * resource string. The field keys match column aliases produced by
 * MakeFileInfo.makeReportSelectField, such as bidid, projectid and orgname. Callers read the four
 * values through the getters, and every constant passes false for the flag.
 */
package kd.scm.bid.formplugin.report.biddetailquery.fieldinfo;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

public enum BidDetailFieldEnum {
    BIDID("bidid", QingFieldType.Int.toNumber(), false, new LocaleString(ResManager.loadKDString("招标综合明细查询","BidDetailQueryExtEdit_4","scm-bid-formplugin"))),
    PROJECTID("projectid", QingFieldType.Int.toNumber(), false, new LocaleString(ResManager.loadKDString("招标立项id","BidDetailQueryExtEdit_13","scm-bid-formplugin"))),
    ORGNAME("orgname", QingFieldType.String.toNumber(), false, new LocaleString(ResManager.loadKDString("采购组织","BidDetailQueryExtEdit_14","scm-bid-formplugin"))),
    PROJECTNAME("projectname", QingFieldType.String.toNumber(), false, new LocaleString(ResManager.loadKDString("招标名称","BidDetailQueryExtEdit_5","scm-bid-formplugin"))),
    PURTYPE("purtype", QingFieldType.Int.toNumber(), false, new LocaleString(ResManager.loadKDString("采购类型","BidDetailQueryExtEdit_6","scm-bid-formplugin"))),
    CURRENTSTEP("currentstep", QingFieldType.String.toNumber(), false, new LocaleString(ResManager.loadKDString("当前阶段","BidDetailQueryExtEdit_15","scm-bid-formplugin"))),
    PLANPROJECTPERIOD("planprojectperiod", QingFieldType.String.toNumber(), false, new LocaleString(ResManager.loadKDString("计划招标周期（天）","BidDetailQueryExtEdit_7","scm-bid-formplugin"))),
    REALPROJECTPERIOD("realprojectperiod", QingFieldType.String.toNumber(), false, new LocaleString(ResManager.loadKDString("实际招标周期（天）","BidDetailQueryExtEdit_8","scm-bid-formplugin"))),
    PROJECTREACH("projectreach", QingFieldType.String.toNumber(), false, new LocaleString(ResManager.loadKDString("招标达成情况（天）","BidDetailQueryExtEdit_9","scm-bid-formplugin"))),
    TOTALSECTIONNAME("totalsectionname", QingFieldType.String.toNumber(), false, new LocaleString(ResManager.loadKDString("标段名称","BidDetailQueryExtEdit_10","scm-bid-formplugin")));

    private final String fieldKey;
    /**
     * Code from QingFieldType.toNumber(); only Int and String are used here, for example Int for
     * bidid and purtype and String for the period fields.
     */
    private final int dataType;
    private final boolean flagQing;
    /**
     * Caption resolved once, when the enum class initializes, through ResManager.loadKDString with
     * a resource key and the scm-bid-formplugin project.
     */
    private final LocaleString descript;

    BidDetailFieldEnum(String fieldKey, int dataType, boolean flagQing,LocaleString descript) {
        this.fieldKey = fieldKey;
        this.dataType = dataType;
        this.flagQing = flagQing;
        this.descript = descript;
    }

    public String getFieldKey() {
        return this.fieldKey;
    }

    public boolean isFlagQing() {
        return this.flagQing;
    }

    public int getDataType() {
        return this.dataType;
    }

    public LocaleString getDescript() {
        return this.descript;
    }
}
