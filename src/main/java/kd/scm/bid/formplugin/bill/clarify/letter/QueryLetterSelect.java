/*
 * List plugin on the multi-question clarify list that handles three letter operations: publishing
 * a new query letter, deleting letters and viewing them. beforeDoOperation cancels the platform's
 * own handling of these keys, requires exactly one selected clarify record with isletter set, and
 * then dispatches to newQueryLetter, deleteQueryLetter or checkQueryLetter. Each helper finds
 * letters by queryid, which equals the clarify record's primary key, and the new and view paths
 * check the user's permission on the record's org before opening a form. getAppId is fixed to bid,
 * so letters are looked up in bid_query_letters.
 */
package kd.scm.bid.formplugin.bill.clarify.letter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.common.util.PermissionUtil;

public class QueryLetterSelect extends AbstractListPlugin {
    public static final String CHECK_QUERY_OP = "selepublishquery";
    public static final String DELETE_QUERY_OP = "deletquery";
    public static final String NEW_QUERY_OP = "publishquery";
    /**
     * Keys handled by this plugin; any other operation is left to the platform.
     */
    public static final Set<String> PERMISSION = new HashSet<>();

    static {
        PERMISSION.add(CHECK_QUERY_OP);
        PERMISSION.add(DELETE_QUERY_OP);
        PERMISSION.add(NEW_QUERY_OP);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // 不是以上校验按钮则放行
        if (!PERMISSION.contains(operateKey)) {
            return;
        }
        // Cancelling before any check means the platform never runs these keys itself; all work
        // happens in the helpers below, and an early return simply ends the operation.
        args.setCancel(true);
        args.setCancel(true);
        IListView view = (IListView) getView();
        // 获取列表选择数据
        ListSelectedRowCollection src = view.getSelectedRows();

        // A null selection returns silently, an empty one shows a tip, and more than one is
        // rejected, so the helpers always receive exactly one record.
        if (src == null) {
            return;
        }
        if (src.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据！", "QueryLetterSelect_12", "scm-bid-formplugin"));
            return;
        }
        if (src != null && src.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许发送多条数据！", "QueryLetterSelect_0", "scm-bid-formplugin"));
            return;
        }
        ListSelectedRow data = src.get(0);

        // The selected row's key is the clarify record itself, not a letter; isletter must be true
        // for any of the three operations.
        DynamicObject mulQter = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), getAppId() + "_multiquestclarify");
        boolean isletter = mulQter.getBoolean("isletter");
        if(!isletter){
            this.getView().showTipNotification(ResManager.loadKDString("没有开启发送质疑函！", "QueryLetterSelect_9", "scm-bid-formplugin"));
            return;
        }

        if(NEW_QUERY_OP.equals(operateKey)){
            newQueryLetter(mulQter);
        }else if(DELETE_QUERY_OP.equals(operateKey)){
            deleteQueryLetter(mulQter);
        }else if(CHECK_QUERY_OP.equals(operateKey)){
            checkQueryLetter(mulQter);
        }

    }
    // 查看质疑函
    public void checkQueryLetter(DynamicObject data){
        ListShowParameter listShowParameter = new ListShowParameter();
        String formId = getLetterFormId();
        Object queryId = data.getPkValue();

        // The org key is cast straight to Long, and view permission is checked for that org
        // against the letter form.
        Long orgId = (Long) data.getDynamicObject("org").getPkValue();
        boolean haspermission = PermissionUtil.checkPermission("QXX0001",orgId,getAppId(),formId);
        if(!haspermission){
            getView().showTipNotification(ResManager.loadKDString("该用户没有查看质疑函的权限，请联系管理员！", "QueryLetterSelect_11", "scm-bid-formplugin"));
            return;
        }

        QFilter querId = new QFilter("queryid", QCP.equals, queryId);
        // Letters of any status count here; when none exist, a tip is shown instead of an empty
        // list.
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, "fid", new QFilter[]{querId});

        if(load != null && load.length > 0){
            // Both custom parameters carry the clarify record's key as a string.
            String bidproject = data.getPkValue().toString();
            ListShowParameter listShowParameter1= new ListShowParameter();
            listShowParameter1.setCustomParam("bidProjectPk", bidproject);
            listShowParameter1.setCustomParam("queryid", queryId.toString());
            listShowParameter1.setBillFormId(formId);

            listShowParameter1.setHasRight(true);
            listShowParameter1.setMultiSelect(false);
            listShowParameter1.setCaption(ResManager.loadKDString("质疑函列表", "QueryLetterSelect_3", "scm-bid-formplugin"));
            listShowParameter1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter1);
        } else{
            getView().showTipNotification(ResManager.loadKDString("没有添加质疑函，请先添加！", "QueryLetterSelect_10", "scm-bid-formplugin"));
        }
    }

    // 新增质疑函
    public void newQueryLetter(DynamicObject data){
        String billstatus = data.getString("billstatus");
        String publicstatis = data.getString("publicstatis");

        // Only a record with billstatus "A" and publicstatis "B" can get a new letter, and
        // billstatus must be non-null.
        if(billstatus.equals("A") && "B".equals(publicstatis)){
            Object queryId = data.getPkValue();
            String formId = getLetterFormId();

            // Letters in status XX are ignored, so a record whose only letters have status XX can
            // receive another; any other existing letter blocks a new one.
            QFilter statusQFlter = new QFilter("status", QCP.not_equals, "XX");
            QFilter querId = new QFilter("queryid", QCP.equals, queryId);
            DynamicObject[] load = BusinessDataServiceHelper.load(formId, "fid", new QFilter[]{statusQFlter, querId});
            if(load != null && load.length > 0){
                getView().showTipNotification(ResManager.loadKDString("已经添加质疑函了，请查看质疑函！", "QueryLetterSelect_8", "scm-bid-formplugin"));
                return;
            }

            Object  orgPk = data.getDynamicObject("org").getPkValue();
            // The org key is converted through its string form, and save permission is checked
            // against the letter form.
            boolean hasPermission = PermissionUtil.checkPermission("QXX0196", Long.parseLong(orgPk.toString()),  getAppId(), formId);
            if(!hasPermission){
                getView().showTipNotification(ResManager.loadKDString("你没有质疑函的保存权限，不能进行新增加操作！", "QueryLetterSelect_8", "scm-bid-formplugin"));
                return;
            }

            // The letter form opens for editing with no pk; queryid is passed as the raw key
            // object, while bidproject is passed as a string.
            BillShowParameter showParameter = new BillShowParameter();
            String bidproject = data.getDynamicObject("bidproject").getPkValue().toString();
            showParameter.setFormId(formId);
            showParameter.setCustomParam("newData", "newData");
            showParameter.setCustomParam("queryid", queryId);
            showParameter.setCustomParam("bidproject", bidproject);
            showParameter.setCaption(ResManager.loadKDString("质疑函发布", "QueryLetterSelect_6", "scm-bid-formplugin"));
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else{
            getView().showTipNotification(ResManager.loadKDString("只有处于已审核且未发布的质疑澄清记录才能添加质疑函！", "QueryLetterSelect_7", "scm-bid-formplugin"));
        }
    }

    // 删除质疑函
    public void deleteQueryLetter(DynamicObject data){
        String formId = getLetterFormId();
        Object queryId = data.getPkValue();

        // Deletes every letter of the record regardless of status, with no permission check here;
        // the load only decides whether delete is called.
        QFilter filter = new QFilter("queryid", QCP.equals, queryId);
        DynamicObject[] load = BusinessDataServiceHelper.load(formId,"fid", new QFilter[]{filter});

        if(load != null && load.length > 0){
            DeleteServiceHelper.delete(getLetterFormId(), new QFilter[]{filter});
        }
    }

    public String getAppId(){
        return "bid";
    }

    /**
     * Any app id other than bid maps to the rebm letter entity, which is the reverse of the test
     * in BidQuesyLetterList.getLetterFormId.
     */
    public String getLetterFormId(){
        if(getAppId().equals("bid")){
            return getAppId() + "_query_letters";
        } else {
            return "rebm_query_letters_inh";
        }
    }
}
