/*
 * Builds the comma-separated select-field string for the bid detail report query, aliasing several
 * fields (for example id as bidid and org.name as orgname) so they match the keys in
 * BidDetailFieldEnum; the caller's app id only decides whether three extra columns are appended.
 */
package kd.scm.bid.formplugin.report.biddetailquery.fieldinfo;

import kd.bos.dataentity.utils.StringUtils;

public class MakeFileInfo {

    public String makeReportSelectField(final String appId) {
        final StringBuilder sqlBuild = new StringBuilder(); // 字段SQL
        sqlBuild.append("id as bidid,org,bidproject,bidproject.id as projectid,org.name as orgname,purtype,bidproject.currentstep as currentstep,name as projectname");
        sqlBuild.append(",planprojectperiod,realprojectperiod,projectreach,totalsectionname,totalpurentryname");
        sqlBuild.append(",toltalcontrolamount,tfinalauditamount,toltalfinalprice,totalbidsupplier,setupdate as setupdateview,newpuiblicdate");
        sqlBuild.append(",techdate,comdate,decisiondate as decisiondateview");
        sqlBuild.append(",bidstatus as billstatusview,projectnumber,purmode as purmodeview,purmodel as purmodelview,bidvaluation,doctype");
        // Only app id rebm gets toltalplanamount, signstatus and totalpurplanname appended.
        if(StringUtils.equals(appId,"rebm")){
            sqlBuild.append(",toltalplanamount,signstatus,totalpurplanname");
        }
        return sqlBuild.toString();
    }

}
