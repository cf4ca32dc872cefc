/*
 * Restricts what the invited-expert lists show and guards opening a batch-invitation bill from its
 * list. setFilter takes the application prefix and form name from the list's bill form id and
 * checks whether the current user holds that application's administrator role. For
 * non-administrators, it limits rows to the user's own expert record or to bills they created.
 * billListHyperLinkClick acts only on the batch random-extraction list: it refuses a multi-row
 * selection and checks view permission on the clicked bill's organization before the detail opens.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

public class BidAssInviteFilterListPlugin extends AbstractListPlugin {
    /**
     * 设置过滤面板，专家主数据
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        //查询当前用户是否是管理员
        ListShowParameter param =(ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = param.getBillFormId();
        //mdbd_bidassinvite
        String appId = billFormId.split("_")[0];
        String billForm = billFormId.split("_")[1];

        Long userId = RequestContext.get().getCurrUserId();
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        boolean adminFlag = false;
        // Each application has its own administrator role code, so the role checked depends on
        // whether the prefix is "bid".
        if("bid".equals(appId)){
            if(roles.contains("/FFXFSRKI73+")){//管理员角色编码
                adminFlag = true;
            }
        } else {
            if(roles.contains("/V6OAY0JH+8R")){//管理员角色编码
                adminFlag = true;
            }
        }
        if(StringUtils.equals(billForm,"bidassinvite")){//受邀专家信息
            Set<String> statusSet = new HashSet<>(2);
            statusSet.add("X");
            statusSet.add("XX");
            // Applies to every user, administrators included: rows whose bill status is "X" or
            // "XX" are always hidden.
            e.getQFilters().add(new QFilter("billstatus","not in",statusSet));
            if(!adminFlag){
                //查找当前用户对应的专家
                DynamicObject bidProficient = BusinessDataServiceHelper.loadSingle(
                        appId+"_proficient", "id",
                        new QFilter[]{
                                new QFilter("proficientname", "=",userId),
                                new QFilter("entitytypeid","=",appId+"_proficient")
                        });
                if(bidProficient != null){
                    e.getQFilters().add(new QFilter("expertid","=",bidProficient.getPkValue()));
                }else{
                    // A user with no expert record is matched against id -1 rather than being left
                    // unfiltered, so they are not shown other experts' invitations.
                    e.getQFilters().add(new QFilter("expertid","=",-1L));
                }
            }
        }else{
            if(!adminFlag) {
                // For any other form in this list, non-administrators only see bills they created.
                e.getQFilters().add(new QFilter("creator", "=", userId));
            }
        }
    }

    /**
     * 批量邀请受邀专家随机抽取单据，点击超链单据编号进行查看详情时，判断当前登陆用户是否拥有该条单据的查看权限
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter param =(ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = param.getBillFormId();
        //mdbd_bidassinvite
        String billForm = billFormId.split("_")[1];
        if(StringUtils.equals(billForm,"bidassinvitesum")){//批量邀请受邀专家随机抽取
            ListSelectedRowCollection collList = ((IListView) this.getView()).getSelectedRows();
            // Cancels the link click whenever more than one row is selected.
            if (!collList.isEmpty() && collList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许多选。","BidAssInviteFilterListPlugin_0","scm-bid-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            String operateKey = args.getFieldName();
            Object focusPk = ((IListView) this.getView()).getFocusRowPkId();
            if (StringUtils.equals("billno",operateKey) && focusPk != null) {
                DynamicObject bidAss = BusinessDataServiceHelper.loadSingle(
                        focusPk,
                        billFormId);
                if(bidAss != null){
                    // The application prefix is taken from the loaded bill's own entity type, and
                    // a bill without an organization is checked against org id -1.
                    String appId = bidAss.getString("entitytypeid").split("_")[0];
                    DynamicObject org = bidAss.getDynamicObject("org");
                    Long orgId = -1L;
                    if(org != null){
                        orgId = org.getLong("id");
                    }
                    boolean hasPermission = PermissionHepler.checkPermission("QXX0001",orgId,appId,appId+"_"+billForm);
                    if(!hasPermission){
                        this.getView().showTipNotification(ResManager.loadKDString("您无单据查看权限，请联系管理员","BidAssInviteFilterListPlugin_1","scm-bid-formplugin",new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
