/*
 * Fills a bid-deadline adjustment form with the schedule times of a bid project and shows only the
 * time fields that apply to how that project is tendered. After binding, afterBindData works out
 * the project id and loads the bid_project record. It then passes doctype, backbidway, bidopentype
 * and bidmode to the two visibility methods. Only after that does it copy seven date fields onto
 * the form model. The two visibility methods are independent: one governs the bid-return times,
 * the other the bid-opening times. In every branch, each method sets all three of its fields, so
 * exactly one layout is left in place.
 */
package kd.scm.bid.formplugin.bill.project;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 描述:调整投标截止时间表单插件
 **/
public class PlanDateAdjustEdit extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object projectPk = dataEntity.getPkValue();
        // A null or zero primary key means this bill has no stored id yet, so the project id is
        // taken from the pk in the show parameter instead; the cast assumes the form was opened as
        // a bill.
        if (dataEntity.getPkValue() == null || dataEntity.getPkValue().toString().equals("0")) {
            projectPk = ((BillShowParameter) formShowParameter).getPkId();
        }
        // With no id from either source there is no project to read, so no values are filled and
        // no visibility is changed.
        if (projectPk == null || projectPk.toString().equals("0")) {
            return;
        }
        // The id is parsed as a long, so its text must be numeric. The whole project record is
        // loaded because both the visibility inputs and the seven times come from it.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectPk.toString()), "bid_project");
        this.setVisitBackPlantime(dynamicObject.getString("doctype"), dynamicObject.getString("backbidway"));
        this.setVisitTypePlantime(dynamicObject.getString("doctype"), dynamicObject.getString("bidopentype"), dynamicObject.getDynamicObject("bidmode"));
        // Each time is written to the model and then refreshed with its own updateView, so the
        // client shows values set after binding has already run.
        IDataModel model = this.getModel();
        model.setValue("bidopendeadline", dynamicObject.get("bidopendeadline"));
        model.setValue("techbackbidtime", dynamicObject.get("techbackbidtime"));
        model.setValue("busbackbidtime", dynamicObject.get("busbackbidtime"));
        model.setValue("bidbustalkdate", dynamicObject.get("bidbustalkdate"));
        model.setValue("bidopentime", dynamicObject.get("bidopentime"));
        model.setValue("techopenbidtime", dynamicObject.get("techopenbidtime"));
        model.setValue("busopenbidtime", dynamicObject.get("busopenbidtime"));
        this.getView().updateView("bidopendeadline");
        this.getView().updateView("techbackbidtime");
        this.getView().updateView("busbackbidtime");
        this.getView().updateView("bidbustalkdate");
        this.getView().updateView("bidopentime");
        this.getView().updateView("techopenbidtime");
        this.getView().updateView("busopenbidtime");
    }

    /**
     * Sets which bid-return time is visible. doctype MULTI with backbidway totaltechnical shows
     * only bidopendeadline. MULTI with firsttechnical shows techbackbidtime and busbackbidtime.
     * Any other pair shows busbackbidtime alone.
     */
    public void setVisitBackPlantime(String doctype, String backbidway) {
        if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(backbidway, "totaltechnical")) {// 投标--综合
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"bidopendeadline"});
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"techbackbidtime", "busbackbidtime"});
        } else {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"bidopendeadline"});
            if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(backbidway, "firsttechnical")) {// 投标--技术标和商务标
                this.getView().setVisible(Boolean.valueOf(true), new String[]{"techbackbidtime", "busbackbidtime"});
            } else {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"techbackbidtime"});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{"busbackbidtime"});
            }
        }
    }

    /**
     * Sets which bid-opening time is visible, following the same pattern as the return times.
     * UNIONOPEN shows bidopentime; TECHBUSINESS shows techopenbidtime and busopenbidtime; anything
     * else shows busopenbidtime alone. This applies only when a bid mode is set and its bidopen
     * flag is true.
     */
    public void setVisitTypePlantime(String doctype, String bidopentype, DynamicObject bidmode) {

        if (bidmode != null && bidmode.getBoolean("bidopen")) {

            if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(bidopentype, "UNIONOPEN")) {//投标--综合开标
                this.getView().setVisible(Boolean.valueOf(true), new String[]{"bidopentime"});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"techopenbidtime", "busopenbidtime"});
            } else {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"bidopentime"});
                if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(bidopentype, "TECHBUSINESS")) {//投标--技术标和商务标
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{"techopenbidtime", "busopenbidtime",});
                } else {
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{"techopenbidtime"});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{"busopenbidtime"});
                }
            }
        } else {
            // A missing bid mode, or one without the bidopen flag, means there is no opening step,
            // so none of the three opening times is shown.
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"bidopentime", "techopenbidtime", "busopenbidtime"});
        }
    }

}
