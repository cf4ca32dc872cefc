/*
 * Before binding, loads the bid projects whose ids arrive in the bidProjects parameter and
 * rebuilds the transferentry grid with one row per project. Each row gets the project, its
 * purchase project name and its current step status. When oldMemberId is given, each row also gets
 * the responsible-business value from that member's leader entry, or failing that from their team
 * member entry. On the confirm operation, the selected rows are returned to the parent view. The
 * app id used by the service and the step lookup comes from this class's package name.
 */
package kd.scm.bid.formplugin.bill.tranfer;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.bid.business.bill.IBidTransferService;
import kd.scm.bid.business.bill.serviceImpl.BidTransferServiceImpl;
import kd.scm.bid.common.constant.entity.BidTransferConstant;
import kd.scm.bid.formplugin.util.BidTransferUtil;

/**
 * 标讯转让-新增分录表单插件
 */
public class BidTransferAddEntryFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取要加载的标讯信息IDS
        JSONArray bidProjectIdArrays = (JSONArray) formShowParameter.getCustomParam("bidProjects");
        // The parameter must already be a fastjson JSONArray, since the cast above throws
        // otherwise; serializing it and parsing it back yields a plain list of ids.
        List<Object> bidprojectIds = JSONArray.parseArray(bidProjectIdArrays.toJSONString(), Object.class);

        IBidTransferService bidTransferService = new BidTransferServiceImpl(this.getAppId());

        // 查询加载标讯信息
        DynamicObject[] bidProjects = bidTransferService.getBidProjectF7ByIdsAndFields(bidprojectIds,
                BidTransferConstant.getBidProjectSelectFields());
        // When no project is found, the existing entry rows are left as they were and the grid is
        // not refreshed.
        if (bidProjects == null || bidProjects.length == 0) {
            return;
        }

        // 填充数据到表单
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The entry is cleared and rebuilt on every bind, so rows from a previous load never
        // remain.
        DynamicObjectCollection transferEntry = dataEntity.getDynamicObjectCollection("transferentry");
        // 清空分录数据
        transferEntry.clear();

        // 加载转让人成员信息
        Object oldMemberId = formShowParameter.getCustomParam("oldMemberId");
        // 添加数据
        for (DynamicObject bidProject : bidProjects) {
            DynamicObject newEntry = transferEntry.addNew();
            // 设置关联标讯信息
            newEntry.set("entry_bidproject", bidProject);
            // 获取转单分录采购项目名称
            String purProjectName = bidTransferService.getBidProjectSubEntryPurProjectName(bidProject);
            // 设置采购项目名称
            newEntry.set("entry_purproject", purProjectName);
            // 根据标讯信息获取当前阶段信息
            String currentStepStatus = BidTransferUtil.getCurrentStepStatus(bidProject, this.getAppId());
            // 当前阶段信息
            newEntry.set("entry_curstepstatus", currentStepStatus);
            // 设置转让人
            if (oldMemberId != null) {
                // Leader entries take precedence: a hit sets respbusinessleader and continue skips
                // the team lookup. Otherwise the team entry's respbusiness is used, and if the
                // member is in neither, respbusiness stays unset.
                Map<Object, DynamicObject> memberLeaderEntryMap = bidTransferService.getBidProjectMemberLeaderEntry(bidProject);
                // 从项目领导中是否包含该用户
                if (memberLeaderEntryMap != null) {
                    // The lookup uses the parameter object as passed, so it only hits when it
                    // equals a map key in type and value; e.g. a String id will not match a Long
                    // key.
                    DynamicObject entry = memberLeaderEntryMap.get(oldMemberId);
                    if (entry != null) {
                        // 设置业务负责人
                        newEntry.set("respbusiness", entry.get("respbusinessleader"));
                        continue;
                    }
                }
                // 从项目团队成员中是否包含该用户
                Map<Object, DynamicObject> memberEntryMap = bidTransferService.getBidProjectMemberEntityEntry(bidProject);
                if (memberEntryMap != null) {
                    DynamicObject entry = memberEntryMap.get(oldMemberId);
                    if (entry != null) {
                        // 设置业务负责人
                        newEntry.set("respbusiness", entry.get("respbusiness"));
                    }
                }
            }

        }
        this.getView().updateView("transferentry");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Any other operation key leaves the data with this form.
        if ("confirm".equals(operateKey)) {
            this.returnDataToParent();
        }
    }

    /**
     * 返回选中的数据到父界面
     */
    public void returnDataToParent() {
        EntryGrid transferEntryGrid = this.getView().getControl("transferentry");
        int[] selectRows = transferEntryGrid.getSelectRows();
        // 判断选中数据是否为空
        if (selectRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据操作。",
                    "BidTransferAddEntryFormPlugin_0", "scm-bid-formplugin"));
            return;
        }

        // 选中分录信息
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection transferEntry = dataEntity.getDynamicObjectCollection("transferentry");
        // Rows are returned in the order the grid reports them, as the model's own entry objects.
        List<DynamicObject> returnDataList = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            returnDataList.add(transferEntry.get(selectRow));
        }
        this.getView().returnDataToParent(returnDataList);
    }

    /**
     * 获取应用ID（直接从代码包中获取）
     *
     * @return 当前应用ID
     */
    public String getAppId() {
        // Takes the third dot-separated segment of the runtime class name; e.g.
        // kd.scm.bid.formplugin.bill.tranfer.BidTransferAddEntryFormPlugin gives bid. A subclass
        // in another package would yield that package's third segment.
        String pluginName = this.getClass().getName();
        String[] split = pluginName.split("\\.");
        String appId = split[2];

        return appId;
    }
}
