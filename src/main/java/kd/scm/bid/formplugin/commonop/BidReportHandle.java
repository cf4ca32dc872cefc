/*
 * Writes an operation-log record after an export-to-Excel or print operation on a report, and
 * opens the log list when the "oplog" operation runs. Both paths resolve the bill type the same
 * way: the page-cache value under "billtype" is used first, and the view's entity id is used if
 * that value is blank. The log entity's form id is built from getAppId plus "_report_oplog", which
 * gives "bid_report_oplog" here.
 */
package kd.scm.bid.formplugin.commonop;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BidReportHandle  extends AbstractReportFormPlugin {

    /**
     * Page-cache key for the bill type, read by both saveOpLog and showOpLog.
     */
    public static String PAGE_FLAG = "billtype";
    public static String JUMP_LIST = "oplog";

    /**
     * Operate keys that produce a log record; "oplog" is not in the set, so opening the log list
     * is not logged itself.
     */
    public static final Set<String> EX_OP_SET;

    static {
        EX_OP_SET = new HashSet<>();
        EX_OP_SET.add("exportexcel");
        EX_OP_SET.add("print");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String optKey = event.getOperateKey();
        if (EX_OP_SET.contains(optKey)) {
            // 保存操作日志
            saveOpLog(optKey);
        }

        if(StringUtils.equals(JUMP_LIST,optKey)){
            showOpLog();
        }

    }

    /**
     * Builds one record of the log entity and saves it at once; billNo is the decimal text of the
     * generated id, so id 123 gives billNo "123".
     */
    public void saveOpLog(String opkey){
        long currUserId = RequestContext.get().getCurrUserId();
        String billType = getPageCache().get(PAGE_FLAG);
        if( StringUtils.isBlank(billType)){
            billType = getView().getEntityId();
        }

        long id = ID.genLongId();
        StringBuilder formId = new StringBuilder();
        // Because the entity name comes from getAppId, an override of getAppId changes which log
        // entity receives the record.
        formId.append(getAppId()).append("_report_oplog");
        MainEntityType logMainType = EntityMetadataCache.getDataEntityType(formId.toString());
        DynamicObject opLog = new DynamicObject(logMainType);
        opLog.set("id", id);
        opLog.set("billNo",id+"");
        opLog.set("creator",currUserId);
        opLog.set("opname",opkey);
        opLog.set("billtype",billType);
        SaveServiceHelper.save(new DynamicObject[]{opLog});

    }

    /**
     * Hands the bill type to the log list as the custom parameter "billType", resolved with the
     * same fallback as saveOpLog.
     */
    public void showOpLog(){
        String billType = getPageCache().get(PAGE_FLAG);
        if( StringUtils.isBlank(billType)){
            billType = getView().getEntityId();
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCustomParam("billType",billType);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId(getAppId() + "_report_oplog");
        getView().showForm(listShowParameter);
    }

    public String getAppId() {
        return "bid" ;
    }
}
