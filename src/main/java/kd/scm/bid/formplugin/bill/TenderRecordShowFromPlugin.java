/*
 * Fills a read-only record form before data binding, using parameters passed by the opening page.
 * With bill equal to "open", it loads the application's tender records for one supplier, bid
 * project, section and set of bid-opening ids into open_entry. Otherwise it loads
 * document-download records for the supplier, project and publish ids into publish_entry. Only the
 * filled entry is made visible. The application id prefixes both entity names, so without it
 * nothing is loaded.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TenderRecordShowFromPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidprojectId = formShowParameter.getCustomParam("bidprojectId");
        Object supplierId = formShowParameter.getCustomParam("supplierId");
        Object sectionName = formShowParameter.getCustomParam("sectionName");
        Object appId = formShowParameter.getCustomParam("appId");
        Object billName = formShowParameter.getCustomParam("bill");
        // appId forms the entity name, so without it no query can be built and the form binds with
        // empty entries.
        if (appId == null) {
            return;
        }
        // Rows are written into the model's entity before binding, so the view shows them without
        // a separate refresh.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if ("open".equals(billName)) {
            List<Long> openId = (List<Long>) this.getView().getFormShowParameter().getCustomParam("openid");
            if (openId == null){
                return;
            }
            // The opening ids are turned into strings for the IN condition. The publish branch
            // below passes its ids as Longs unchanged.
            List<String> collect= openId.stream().map(String::valueOf).collect(Collectors.toList());
            //开标记录
            DynamicObject[] tenderrecord = BusinessDataServiceHelper.load(appId + "_tenderrecord", "tender,type,operatetime,ip",
                    new QFilter[] { new QFilter("supplier", QCP.equals, supplierId), new QFilter("bidproject", QCP.equals, bidprojectId),
                            new QFilter("sectionname", QCP.equals, sectionName),new QFilter("curbidopenid",QCP.in,collect)});
            if (tenderrecord == null){
                return;
            }
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("open_entry");
            // Clearing first means that rebinding replaces the rows instead of appending
            // duplicates. One entry row is added per loaded record, in load order.
            entryentity.clear();
            for (DynamicObject record : tenderrecord) {
                DynamicObject row = entryentity.addNew();
                row.set("open_tender", record.get("tender"));
                row.set("open_type", record.get("type"));
                row.set("open_operatetime", record.get("operatetime"));
                row.set("open_ip", record.get("ip"));
            }
            // Only the entry that matches the record type is shown, so the empty one stays hidden.
            this.getView().setVisible(Boolean.TRUE, new String[] { "open_entry" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "publish_entry" });
        }  else {
            // Any bill value other than "open", including none at all, takes this download-record
            // path, which needs the publishId list. Unlike the opening query, it has no section
            // filter.
            List<Long> publishId = (List<Long>) this.getView().getFormShowParameter().getCustomParam("publishId");
            if (publishId == null){
                return;
            }
            //标书下载记录
            DynamicObject[] downdocrecord = BusinessDataServiceHelper.load(appId + "_downdocrecord", "downdocuser,downdoctime,downdocip",
                    new QFilter[] {new QFilter("bidproject", QCP.equals, bidprojectId),new QFilter("supplier", QCP.equals, supplierId),new QFilter("curbidpublishid",QCP.in,publishId)});
            if (downdocrecord == null){
                return;
            }
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("publish_entry");
            // As with the opening entry, old rows are cleared and one row is copied per download
            // record.
            entry.clear();
            for (DynamicObject record : downdocrecord) {
                DynamicObject row = entry.addNew();
                row.set("downdocuser", record.get("downdocuser"));
                row.set("downdoctime", record.get("downdoctime"));
                row.set("downdocip", record.get("downdocip"));
            }
            this.getView().setVisible(Boolean.FALSE, new String[] { "open_entry" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "publish_entry" });
        }
    }



}
