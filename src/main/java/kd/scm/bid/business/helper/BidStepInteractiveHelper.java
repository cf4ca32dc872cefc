/*
 * Works out which steps of the main bidding flow a project includes, and finds or removes the
 * bills of the step that comes after a given one. getNextStep walks MAIN_STEPS past the given step
 * and asks checkContainStep about each candidate. checkContainStep reloads the project and reads
 * the boolean field named after the step in lower case. getStepFormId resolves the form of the
 * step found, using the app the project lives in. checkNextStepUnStarted and
 * deleteNextStepUnStarted then query or delete that form's bills for the project, filtered by bill
 * status.
 */
package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.util.BidTransferUtil;

/**
 * 招标环节之间的交互：项目包含哪些环节，某环节的下一环节及其单据
 */
public class BidStepInteractiveHelper {

    /**
     * 单据逐个生成的主流程（标书编制、答疑、澄清与主流程并行）
     */
    protected static final String[] MAIN_STEPS = new String[]{"BidProject", "SupplierInvitation", "BidPublish",
            "BidOpen", "BidEvaluation", "BidBustalk", "BidDecision"};

    /**
     * 项目是否包含某环节：立项单上的环节勾选（字段名为环节名的小写），立项环节总是包含
     */
    public static boolean checkContainStep(DynamicObject bidProject, BidStepEnum step) {
        // A null project or step counts as not included, and no load is done.
        if (bidProject == null || step == null) {
            return false;
        }
        // The enum constant name is passed on, so an enum name must match a MAIN_STEPS entry and,
        // in lower case, a project field.
        return checkContainStep(bidProject, step.name());
    }

    public static boolean checkContainStep(DynamicObject bidProject, String stepName) {
        // The setup step needs no load.
        if ("BidProject".equals(stepName)) {
            return true;
        }
        // The project is reloaded by key, so the answer reflects saved data rather than unsaved
        // edits on the passed object; each call costs one load.
        DynamicObject project = loadProject(bidProject.getPkValue());
        if (project == null) {
            return false;
        }
        // For example, BidOpen reads the boolean field bidopen.
        return project.getBoolean(stepName.toLowerCase());
    }

    /**
     * 按主键读出整张立项单
     */
    public static DynamicObject loadProject(Object bidProjectId) {
        if (bidProjectId == null) {
            return null;
        }
        // The form is bid_project or rebm_project, depending on which one holds this key.
        return BusinessDataServiceHelper.loadSingle(bidProjectId, BidUtils.getFormIdById("project", bidProjectId));
    }

    /**
     * 项目在某环节之后的第一个（项目包含的）主流程环节，没有时为null
     */
    public static String getNextStep(DynamicObject bidProject, BidStepEnum step) {
        // The array is copied into a list so the position of the given step can be found with
        // indexOf.
        List<String> steps = new ArrayList<>();
        for (String name : MAIN_STEPS) {
            steps.add(name);
        }
        // Trace: for BidOpen the index is 3 and the scan starts at BidEvaluation; if evaluation is
        // off but bustalk is on, the result is BidBustalk. A null or non-main step gives -1, so
        // the scan starts at BidProject, which is always included.
        int index = step == null ? -1 : steps.indexOf(step.name());
        for (int i = index + 1; i < steps.size(); i++) {
            if (checkContainStep(bidProject, steps.get(i))) {
                return steps.get(i);
            }
        }
        // This is reached when no later step is included, for example after BidDecision.
        return null;
    }

    /**
     * 环节对应的单据表单标识
     */
    public static String getStepFormId(Object bidProjectId, String stepName) {
        // The app is the one whose project form holds this key; the step name is then looked up in
        // that app's step-to-form mapping.
        String appId = BidUtils.getAppIdById("project", bidProjectId);
        return BidTransferUtil.getFormIdByCurrentStep(appId).get(stepName);
    }

    /**
     * 下一环节是否尚未开始：下一环节没有单据，或其单据都是未开始（或已废弃）
     */
    public static boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum step) {
        if (bidProject == null) {
            // A missing project is treated as having nothing started.
            return true;
        }
        String nextStep = getNextStep(bidProject, step);
        if (nextStep == null) {
            // With no later step there is nothing that could have started.
            return true;
        }
        String formId = getStepFormId(bidProject.getPkValue(), nextStep);
        // The query looks for any bill of this project whose status is outside not-started and the
        // two invalid statuses; negating it gives true only when no such bill exists.
        return !QueryServiceHelper.exists(formId, new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                new QFilter("billstatus", "not in", new String[]{BillStatusEnum.DISBEGIN.getVal(),
                        BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.INVALID.getVal()})});
    }

    /**
     * 删除下一环节未开始的单据
     */
    public static void deleteNextStepUnStarted(DynamicObject bidProject, BidStepEnum step) {
        if (bidProject == null) {
            return;
        }
        String nextStep = getNextStep(bidProject, step);
        if (nextStep == null) {
            return;
        }
        String formId = getStepFormId(bidProject.getPkValue(), nextStep);
        // Only not-started bills are deleted; unlike the check above, bills in the two invalid
        // statuses are kept.
        DeleteServiceHelper.delete(formId, new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal())});
    }
}
