/*
 * Runs IP monitoring for one bid project and lists that project's monitoring records. On creation,
 * the project id arrives as a custom parameter, its stored scope is copied into contrastrange, and
 * the status control is coloured by the stored status. The ipmonit operation checks the chosen
 * scope, writes scope and result back onto the project record, then refreshes the view. The
 * embedded bill list is filtered through setFilter, which reads the project from the model, so the
 * project has to be set before the list queries.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.IPMonitorUtil;

public class BidIPMonitEditUI extends AbstractFormPlugin implements SetFilterListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Setting the project first lets the model resolve the id into a full object, whose
        // ipscope and ipstatus are read next. With no project, the form keeps its defaults.
        Long bidproject = (Long)this.getView().getFormShowParameter().getCustomParam("bidproject");
        this.getModel().setValue("bidproject", bidproject);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidproject1 = dataEntity.getDynamicObject("bidproject");
        if (bidproject1 == null){
            return;
        }
        String ipscope = bidproject1.getString("ipscope");
        String ipstatus = bidproject1.getString("ipstatus");
        this.getModel().setValue("contrastrange", ipscope);
        // Only the font colour (fc) of the ipstatus control changes. unusual gets one colour, and
        // any other status, including null, gets the other.
        if("unusual".equals(ipstatus)) {
            Map<String, Object> item = new HashMap<>();//项
            Map<String, Object> props = new HashMap<>();//项元数据
            item.put("fc", "#fb2323");
            props.put("item", item);
            this.getView().updateControlMetadata("ipstatus", props);
        }
        else {
            Map<String, Object> item = new HashMap<>();//项
            Map<String, Object> props = new HashMap<>();//项元数据
            item.put("fc", "#99d92b");
            props.put("item", item);
            this.getView().updateControlMetadata("ipstatus", props);
        }
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        registerBill();
    }

    @Override
    public void initialize() {
        super.initialize();
        // The page cache flag lets initialize register the list's filter listener only while the
        // flag is absent. registerListener also calls registerBill on its own.
        String regiestFlag = this.getView().getPageCache().get("regiestFlag");
        if(null == regiestFlag){
            registerBill();
            this.getView().getPageCache().put("regiestFlag","1");
        }
    }

    private void registerBill() {
        BillList gradeBillList = (BillList)this.getControl("billlistap");
        gradeBillList.addSetFilterListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("ipmonit".equals(operateKey)){
            boolean isnormal = true;
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
            if (bidproject == null){
                return;
            }
            // A missing project or an empty scope ends the check with no save and no message.
            Long idbidproject = bidproject.getLong("id");
            String contrastrange = dataEntity.getString("contrastrange");
            if (contrastrange == null){
                return;
            }
            // 比较范围为历史招标项目
            if ("histbidding".equals(contrastrange)){
                isnormal = IPMonitorUtil.histRange(getAppId(), bidproject);
            }
            // 比较范围为本次投标项目
            else{
                isnormal = IPMonitorUtil.thisRange(getAppId(), bidproject);
            }
            // The project is reloaded from the entity of the form's app: bid_project when the app
            // id is bid, rebm_project for any other app.
            String entityName = "bid_project";
            if (!getAppId().equals("bid")){
                entityName  = "rebm_project";
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(idbidproject, entityName);
            // Any scope other than histbidding is stored as thisbidding, which matches the branch
            // that ran thisRange.
            if (!"histbidding".equals(contrastrange)){
                contrastrange = "thisbidding";
            }
            dynamicObject.set("ipscope", contrastrange);
            // A true result is stored as normal and false as unusual. afterCreateNewData later
            // colours the status from this value.
            dynamicObject.set("ipstatus", (isnormal ? "normal" : "unusual"));
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            // The work runs in beforeDoOperation and the operation is not cancelled. The refresh
            // then reloads the values just saved.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("IP监控操作成功", "BidIPMonitEditUI_1", "scm-bid-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A successful save suppresses the platform's own success message.
        if(operateKey.equals("save") && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        }
    }

    private String getAppId() {
        // The app id comes from the form entity's metadata, and beforeDoOperation uses it to
        // choose the project entity and to call the monitor utility.
        return this.getModel().getDataEntityType().getAppId();
    }

    public void setFilter(SetFilterEvent setFilterEvent) {
        BillList billList = (BillList)setFilterEvent.getSource();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Every list query gets the extra condition bidproject = the id of the form's project.
        Long  bidproject = dataEntity.getDynamicObject("bidproject").getLong("id");
        setFilterEvent.getQFilters().add(this.buildGradeFilter(bidproject));
    }

    protected QFilter buildGradeFilter(Long dynamicObject) {
        QFilter qFilter=new QFilter("bidproject","=",dynamicObject);
        return qFilter;
    }

}
