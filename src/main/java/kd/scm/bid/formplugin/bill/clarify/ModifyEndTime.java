/*
 * Lets the user change the clarification deadline of one multi-round clarification record and
 * pushes the new date to the records linked to it. beforeBindData loads the record named by the
 * "queryid" and "appId" custom params and copies its deadline and initiation time into the form
 * fields. On "sure" the new deadline is checked against the server clock and the initiation time.
 * It is then saved on the record, on each linked query letter (including date text in supplier
 * content) and on each linked question clarification. On success a map is returned to the parent
 * view and the form closes, which drives the list's refresh in its close callback.
 */
package kd.scm.bid.formplugin.bill.clarify;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.formplugin.bill.util.DateUtils;

/**多轮澄清调整截至时间
 */
public class ModifyEndTime extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String queryid=(String) showParameter.getCustomParam("queryid");
        String appId=(String) showParameter.getCustomParam("appId");
        // The entity name is built from the app id, so "bid" gives "bid_multiquestclarify"; a
        // missing or non-numeric queryid makes Long.parseLong throw NumberFormatException.
        DynamicObject dynamicObject= BusinessDataServiceHelper.loadSingle(Long.parseLong(queryid),appId+"_multiquestclarify");
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        dataEntity.set("datetimefield",dynamicObject.getDate("clarifydeadline"));
        dataEntity.set("datetimefield1",dynamicObject.getDate("initiationtime"));//store the begin date
        // Clears the changed flag so the values just copied in do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate=(FormOperate)args.getSource();
        String operateKey=operate.getOperateKey();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // The changed flag is cleared for every operation key, not only for "sure".
        this.getModel().setDataChanged(false);
        if("sure".equals(operateKey)){
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String queryid=(String) showParameter.getCustomParam("queryid");
            String appId=(String) showParameter.getCustomParam("appId");
            Date clarifydeadline = dataEntity.getDate("datetimefield");//new DeadLineTime
            // Each failed check below only shows a tip and returns, so nothing is written until
            // all checks pass.
            if(clarifydeadline==null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写澄清截止时间！","ModifyEndTime_0", "scm-bid-formplugin", new Object[]{}));
                return;
            }
            Date publicTime = dataEntity.getDate("datetimefield1");//clarification begin date
            Date nowTiem=new Date();
            if (clarifydeadline!=null){ //Compared with the new date and the current server time
                // A positive result means the server time is already past the new deadline; an
                // equal time gives 0 and is accepted.
                int compareTo = nowTiem.compareTo(clarifydeadline);
                if (compareTo>0){
                    this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于服务器当前时间。","ModifyEndTime_1", "scm-bid-formplugin", new Object[]{}));
                    return;
                }//Compared to the clarification time
                // Rejects a deadline earlier than the initiation time; a deadline equal to it
                // passes.
                compareTo = publicTime.compareTo(clarifydeadline);
                if (compareTo>0){
                    this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于澄清发起时间。","ModifyEndTime_2", "scm-bid-formplugin", new Object[]{}));
                    return;
                }
            }

            // The record is reloaded from storage rather than taken from this form's model, and it
            // is saved before the letters and question clarifications are touched.
            DynamicObject dynamicObject= BusinessDataServiceHelper.loadSingle(Long.parseLong(queryid),appId+"_multiquestclarify");

            DynamicObjectCollection bidsections = dynamicObject.getDynamicObjectCollection("bidsection");
            bidsections.iterator();
            dynamicObject.set("clarifydeadline",clarifydeadline);
            SaveServiceHelper.update(dynamicObject);

            String entityName="";
            // "bid" maps to bid_query_letters and any other app id to rebm_query_letters_inh, the
            // same mapping as getQueryLetter in the list plugin.
            if("bid".equals(appId)){
                entityName="bid_query_letters";
            }else{
                entityName="rebm_query_letters_inh";
            }
            // Only ids are loaded here; each letter is reloaded in full below so its section and
            // supplier entries are available.
            DynamicObject[] letters = BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{new QFilter("queryid","=",dynamicObject.getPkValue())});
            List<DynamicObject> list=new ArrayList<>();
            if(letters!=null && letters.length>0){
                for(DynamicObject letter:letters){
                    DynamicObject allLetter = BusinessDataServiceHelper.loadSingle(letter.getPkValue(),entityName);
                    Date endTime = allLetter.getDate("endTime");
                    // The old end time is formatted with the same flag as the new deadline further
                    // down, so the replace in replaceTime looks for text in the same format it
                    // writes.
                    String endTimeStr= DateUtils.date2StringSimpleOrDetail(endTime,Boolean.FALSE);
                    //更新截至日期
                    allLetter.set("endtime",clarifydeadline);
                    DynamicObjectCollection letterBids = allLetter.getDynamicObjectCollection("bidsection");
                    for(DynamicObject letterBid:letterBids) {
                        DynamicObjectCollection supplierentry = letterBid.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierRow : supplierentry) {
                            // The full text kept in content_tag is preferred; content is used only
                            // when content_tag is blank.
                            String content = supplierRow.getString("content_tag");
                            if(StringUtils.isBlank(content)){
                                content = supplierRow.getString("content");
                            }
                            String clarifydeadlineStr= DateUtils.date2StringSimpleOrDetail(clarifydeadline,Boolean.FALSE);
                            replaceTime(endTimeStr,clarifydeadlineStr,content,supplierRow);
                        }
                    }
                    // Letters are collected and saved together in one batch update after the loop.
                    list.add(allLetter);
                }
                DynamicObject[] upletters=new DynamicObject[list.size()];
                list.toArray(upletters);
                SaveServiceHelper.update(upletters);
            }
            // Loads every question clarification that points at this record.
            DynamicObject[] questionclarifys = BusinessDataServiceHelper.load(appId+"_questionclarify", "id,clarifydeadline,billstatus", new QFilter[]{new QFilter("multiquestclarifyid","in",dynamicObject.getPkValue())});
            if(questionclarifys!=null && questionclarifys.length>0) {
                for (DynamicObject questionclarify : questionclarifys) {
                    Date oldDate = questionclarify.getDate("clarifydeadline");
                    String billstatus = questionclarify.getString("billstatus");
                    //更新截至日期
                    questionclarify.set("clarifydeadline", clarifydeadline);
                    // Status moves from the NOCLARIFIED value to "UNCLARIFIED" only when the
                    // deadline is pushed later; for example, old 12:00 and new 18:00 with status
                    // NOCLARIFIED changes it, while moving to 10:00 keeps the status.
                    if(clarifydeadline.compareTo(oldDate)>0 && billstatus.equals(ClarifyStatusEnum.NOCLARIFIED.getValue())){
                        questionclarify.set("billstatus","UNCLARIFIED");
                    }
                }
                SaveServiceHelper.update(questionclarifys);
            }

            this.getModel().setDataChanged(false);

            // The parent list only checks that return data is non-null before it refreshes and
            // shows its success message.
            Map<String, Object>  map = new HashMap<>();
            map.put("success", "success");
            getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * 查看是否有未提交的对应供应商
     * @param mulPk ID
     * @param openType 采购方式
     * @param appId 模块ID
     */
    public Boolean unsubmitStatus(Object mulPk,String openType,Object supplierId,String appId){
        QFilter bidProjectFilter = new QFilter("multiquestclarifyid","=",Long.parseLong(mulPk.toString()));
        // Prefix match: supplier id 123 matches any clarifysupplier value that starts with "123",
        // including "1234".
        QFilter supplierFilter = new QFilter("clarifysupplier","like",supplierId+"%");
        QFilter clarifydeadlineFilter = new QFilter("clarifydeadline",">",new Date());
        Set<Object> status = new HashSet<Object>();
        status.add(ClarifyStatusEnum.CLARIFIED.getValue());
        status.add(ClarifyStatusEnum.NOCLARIFIED.getValue());
        QFilter billstatusFilter = new QFilter("billstatus","in",status);
        QFilter openTypeFilter = new QFilter("openType","=",openType);
        // Returns TRUE as soon as one record meets all five filters; only an open deadline and one
        // of the two listed statuses count.
        DynamicObject clarifyQest = BusinessDataServiceHelper.loadSingle(appId+"_questionclarify", "id", new QFilter[]{bidProjectFilter,supplierFilter,clarifydeadlineFilter,billstatusFilter,openTypeFilter});
        if(clarifyQest!=null){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 替换字符串中的时间
     * @param oldConten 旧时间
     * @param name 新时间
     * @param content 内容
     * @param row 实体行
     */
    private void replaceTime(String oldConten,String name,String content,DynamicObject row){
        // Every occurrence of the old time text is replaced; text over 200 characters is cut to
        // its first 200 for content and kept whole in content_tag, so 250 characters give a
        // 200-character content and a 250-character content_tag.
        String contentStr = content.replace(oldConten,name);
        if(contentStr.length()>200){
            row.set("content",contentStr.substring(0,200));
            row.set("content_tag",contentStr);
        }else{
            // Short text only sets content; content_tag keeps whatever it held before.
            row.set("content",contentStr);
        }
    }
}
