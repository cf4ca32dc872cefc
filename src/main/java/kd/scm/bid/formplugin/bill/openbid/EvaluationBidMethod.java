/*
 * Shows or hides evaluation fields on the bill according to the "evaluatedmethod" value and the
 * "isonlineeval" flag. After data binding, a method of "1" hides all seven fields. A later change
 * to either field recomputes the pair from the changed value and the model's current value of the
 * other field. Method "1" hides everything; any other method shows the two weight fields and shows
 * the five template and score fields only when online evaluation is "true".
 */
package kd.scm.bid.formplugin.bill.openbid;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class EvaluationBidMethod extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only method "1" is acted on here, so for other values this plugin leaves the layout's
        // own visibility in place until one of the two fields changes.
        String evaluatedmethod = getView().getModel().getDataEntity(true).getString("evaluatedmethod");
        if (StringUtils.equals("1", evaluatedmethod)) {
            setVisitableByMethod(false, false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        // Edits to any other property return early, so only these two fields drive visibility.
        if (!(StringUtils.equals("evaluatedmethod", field))  && !(StringUtils.equals("isonlineeval", field))) {
            return;
        }

        ChangeData changeData = e.getChangeSet()[0];
        String newValue = changeData.getNewValue().toString();
        String method  = "";

        // The edited field's value comes from the change set and the other from the model. For
        // example, setting isonlineeval to true while evaluatedmethod is "2" gives method "2" and
        // isOnline "true", which shows all seven fields.
        if (StringUtils.equals("isonlineeval", field)) {
            method = getView().getModel().getDataEntity(true).getString("evaluatedmethod");
        } else{
            method  =  newValue;
        }

        String isOnline = "";
        if (StringUtils.equals("evaluatedmethod", field)) {
            isOnline = getView().getModel().getDataEntity(true).getString("isonlineeval");
        } else{
            isOnline =  newValue;
        }

        if (StringUtils.equals("1", method)) {
            setVisitableByMethod(false, false);
        } else {
            boolean isProject = false;
            // The flag is compared as the text "true", so any other value, including empty, hides
            // the five project fields.
            if (StringUtils.equals("true", isOnline)) {
                isProject = true;
            }
            setVisitableByMethod(true, isProject);
        }

    }

    // 采用控件显隐功能隐藏
    public void setVisitableByMethod(boolean flag, boolean proFlag) {

        String f1 = "techweight";
        String f2 = "comweight";
        String f3 = "bidevaltemplate";
        String f4 = "scoremode";
        String f5 = "scoretype";
        String f6 = "bidopenevalitementry1";
        String f7 = "quotationscoresch";


        // The first flag drives the two weight fields and the second flag drives the remaining
        // five, so a method of "1" passes false for both.
        getView().setVisible(flag, new String[]{f1});
        getView().setVisible(flag, new String[]{f2});
        getView().setVisible(proFlag, new String[]{f3});
        getView().setVisible(proFlag, new String[]{f4});
        getView().setVisible(proFlag, new String[]{f5});
        getView().setVisible(proFlag, new String[]{f6});
        getView().setVisible(proFlag, new String[]{f7});
    }
}
