/*
 * Expires unanswered expert invitations each time the list is initialised, before it shows data.
 * Invitations still awaiting confirmation whose deadline is at or before now are set to NoSure and
 * updated one by one. For each one, the linked batch-invitation bill leads to its
 * expert-extraction bill, and that bill's result rows for the same expert are marked as not
 * joining, with invitation status NoSure. The remaining overrides only delegate to the base class.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteSureStatusEnum;

/**
 * 受邀专家管理 列表插件
 */
public class BidAssInviteList extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        QFilter qFilter = new QFilter("surestatus", "=", BidAssInviteSureStatusEnum.StaySure.getValue());
        // The deadline test uses the time at initialisation, so an invitation whose deadline is
        // exactly now already counts as expired.
        qFilter.and("surefinishtime", "<=", new Date());
        //查询受邀专家信息
        ORM orm = ORM.create();
        //受邀专家信息
        String bidAssInvite = FormTypeConstants.getFormConstant("bidassinvite", this.getClass());
        //批量邀请受邀专家随机抽取
        String bidAssInviteSumKey = FormTypeConstants.getFormConstant("bidassinvitesum", this.getClass());
        //专家抽取
        String extract = FormTypeConstants.getFormConstant("proficient_extract",this.getClass());
        DynamicObjectCollection bidAssInvite_DOC = orm.query(bidAssInvite, qFilter.toArray());
        for (DynamicObject item : bidAssInvite_DOC) {
            // Each expired invitation is updated on its own, before its extraction rows are
            // touched.
            item.set("surestatus", BidAssInviteSureStatusEnum.NoSure.getValue());
            SaveServiceHelper.update(item);
            DynamicObject expert = item.getDynamicObject("expertid");//专家
            DynamicObject bidAssInviteSum = item.getDynamicObject("bidassinvitesum");//批量邀请受邀专家随机抽取
            if (bidAssInviteSum != null) {
                bidAssInviteSum = BusinessDataServiceHelper.loadSingle(
                        bidAssInviteSum.getPkValue(),
                        bidAssInviteSumKey,
                        "linkexpertextract");
                DynamicObject expertExtract = bidAssInviteSum.getDynamicObject("linkexpertextract");//专家抽取
                if(expertExtract != null){
                    expertExtract = BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(),extract);
                    DynamicObjectCollection extractResults = expertExtract.getDynamicObjectCollection("extractionresults");
                    for (int i = 0; i < extractResults.size(); i++) {
                        DynamicObject extractResult = extractResults.get(i);//抽取明细
                        DynamicObject proficient = extractResult.getDynamicObject("proficient");//主数据
                        // Extraction rows without an expert are skipped before the key comparison.
                        if(proficient == null){
                            continue;
                        }
                        if (expert.getPkValue().equals(proficient.getPkValue())) {
                            //是否参加评标抽取
                            extractResult.set("isjoinbidevaluation", Boolean.FALSE);
                            //参加评标邀请
                            extractResult.set("bidevaluationinvite", BidAssInviteSureStatusEnum.NoSure.getValue());
                            // The extraction bill is saved once for every matching row.
                            SaveServiceHelper.save(new DynamicObject[]{expertExtract});
                        }
                    }
                }

            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }
}
