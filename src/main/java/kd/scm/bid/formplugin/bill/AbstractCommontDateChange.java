/*
 * Shows or hides the bid-return and bid-opening plan time fields of a bid project bill based on
 * the document type, the return and opening methods and the bid mode, and keeps the visit flags
 * and date values in line. A MULTI type with totaltechnical return uses one bidopendeadline copied
 * into both return times. With UNIONOPEN opening it uses one bidopentime copied into both opening
 * times; otherwise separate fields show. openProjectVisitable only sets visibility and some flags,
 * the two setVisit methods also copy or clear dates and refresh, and cleanPlanDate clears a range
 * of BidProjectDateEnum fields.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.bid.common.enums.BidProjectDateEnum;

public class AbstractCommontDateChange extends AbstractBillPlugIn {

    /**
     * Sets visibility only: no date is copied or cleared and no field is refreshed. A missing bid
     * mode, or one without bidopen, hides all three opening times.
     */
    public void openProjectVisitable(String doctype,String backbidway,String bidopentype,DynamicObject bidmode) {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);

        if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(backbidway, "totaltechnical")) {
            getView().setVisible(true, "bidopendeadline");
            getView().setVisible(false, "techbackbidtime", "busbackbidtime");

        } else {
            getView().setVisible(false, "bidopendeadline");
            if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(backbidway, "firsttechnical")) {

                this.getView().setVisible(true, "techbackbidtime", "busbackbidtime");
                dataEntity.set("visittechbackbidtime", true);
            } else {

                this.getView().setVisible(false, "techbackbidtime");
                this.getView().setVisible(true, "busbackbidtime");

            }
        }

        if (bidmode==null || !bidmode.getBoolean("bidopen")) {
            getView().setVisible(false, "bidopentime", "techopenbidtime", "busopenbidtime");
        } else {
            if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(bidopentype, "UNIONOPEN")) {
                getView().setVisible(true, "bidopentime");
                getView().setVisible(false, "techopenbidtime", "busopenbidtime");
                dataEntity.set("visitbidopentime", true);
                dataEntity.set("visittechopenbidtime", false);
                dataEntity.set("visitbusopenbidtime", false);
            } else {
                getView().setVisible(false, "bidopentime");
                if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(bidopentype, "TECHBUSINESS")) {
                    getView().setVisible(true, "techopenbidtime", "busopenbidtime");
                } else {
                    getView().setVisible(false, "techopenbidtime");
                    this.getView().setVisible(true, "busopenbidtime");
                }
            }
        }
    }

    public void setVisitBackPlantime(String doctype, String backbidway) {

        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);

        // For combined return, the single deadline's date is copied into both the technical and
        // business return times, which are hidden.
        if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(backbidway, "totaltechnical")) {

            getView().setVisible(true, "bidopendeadline");
            getView().setVisible(false, "techbackbidtime", "busbackbidtime");

            Date date = dataEntity.getDate("bidopendeadline");

            dataEntity.set("techbackbidtime", date);
            dataEntity.set("busbackbidtime", date);

            dataEntity.set("visitbidopendeadline", true);
            dataEntity.set("visittechbackbidtime", false);
            dataEntity.set("visitbusbackbidtime", false);

        } else { // 还原
            getView().setVisible(false, "bidopendeadline");
            dataEntity.set("visitbidopendeadline", false);

            // Outside combined return, the business return time is always visited; the technical
            // one is visited only for firsttechnical.
            dataEntity.set("visitbusbackbidtime", true);
            if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(backbidway, "firsttechnical")) {

                this.getView().setVisible(true, "techbackbidtime", "busbackbidtime");
                dataEntity.set("visittechbackbidtime", true);

            } else {

                this.getView().setVisible(false, "techbackbidtime");
                this.getView().setVisible(true, "busbackbidtime");
                dataEntity.set("visittechbackbidtime", false);

            }
            // All three return dates are cleared on this path, so switching away from combined
            // return discards times already entered.
            dataEntity.set("bidopendeadline", null);
            dataEntity.set("techbackbidtime", null);
            dataEntity.set("busbackbidtime", null);
        }
        getView().updateView("bidopendeadline");
        getView().updateView("techbackbidtime");
        getView().updateView("busbackbidtime");
    }

    /**
     * Works like setVisitBackPlantime but for the opening times. When the bid mode lacks bidopen,
     * only visibility changes and nothing is refreshed.
     */
    public void setVisitTypePlantime(String doctype, String bidopentype,DynamicObject bidmode) {

        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        
        if (bidmode==null || !bidmode.getBoolean("bidopen")) {
            getView().setVisible(false, "bidopentime", "techopenbidtime", "busopenbidtime");
        } else {

            if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(bidopentype, "UNIONOPEN")) {
                getView().setVisible(true, "bidopentime");
                getView().setVisible(false, "techopenbidtime", "busopenbidtime");

                Date date = dataEntity.getDate("bidopentime");

                dataEntity.set("techopenbidtime", date);
                dataEntity.set("busopenbidtime", date);

                dataEntity.set("visitbidopentime", true);
                dataEntity.set("visittechopenbidtime", false);
                dataEntity.set("visitbusopenbidtime", false);
            } else { // 还原
                getView().setVisible(false, "bidopentime");
                dataEntity.set("visitbidopentime", false);
                dataEntity.set("visitbusopenbidtime", true);

                if (StringUtils.equals(doctype, "MULTI") && StringUtils.equals(bidopentype, "TECHBUSINESS")) {
                    getView().setVisible(true, "techopenbidtime", "busopenbidtime");
                    dataEntity.set("visittechopenbidtime", true);
                } else {
                    getView().setVisible(false, "techopenbidtime");
                    this.getView().setVisible(true, "busopenbidtime");
                    dataEntity.set("visittechopenbidtime", false);
                }
                // Leaving joint opening clears the opening dates unless doctype is exactly
                // "BUSSINESS"; for that type the entered times are kept.
                if(!"BUSSINESS".equals(doctype)) {
                    dataEntity.set("bidopentime", null);
                    dataEntity.set("techopenbidtime", null);
                    dataEntity.set("busopenbidtime", null);
                }

            }
            getView().updateView("bidopentime");
            getView().updateView("techopenbidtime");
            getView().updateView("busopenbidtime");
        }
    }

    /**
     * 将列表中的字段值到null,左闭右闭
     */
    public void cleanPlanDate(int startIndex , int endStartIndex) {
        // Each constant's name doubles as the field key, so constants must match bill field names.
        // Example: start 2, end 4 clears the constants with index 2, 3 or 4; a start greater than
        // the end clears nothing.
        BidProjectDateEnum[] values = BidProjectDateEnum.values();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        for (BidProjectDateEnum bidProjectDateEnum : values) {
            if( (bidProjectDateEnum.index >= startIndex) && (bidProjectDateEnum.index <= endStartIndex) ) {
                dataEntity.set(bidProjectDateEnum.name(), null);
                getView().updateView(bidProjectDateEnum.name());
            }
        }
    }
}
