/*
 * Runs the J11 bid-center and project-link run files and checks the project list, the center form
 * opened for project 1110, and the step bill or list shown in it. stepBill walks from root's last
 * child, the center, to the center's last child, the form in its main panel; tests use it to read
 * that form's id and show status. Variant tests edit the run JSON before Launcher.run, changing a
 * member's duties, the denied forms, the evaluation rows or the third action.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import static kd.scm.bid.formplugin.JobRun.assertShown;
import static kd.scm.bid.formplugin.JobRun.lineStarting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.formplugin.JobRun;
import standin.FormView;
import standin.Launcher;
import standin.ListView;
import standin.Log;

/** J11: the bid-center list, the center's step panels and step bills, and the jump from a bill's project link. */
class BidCenterJobTest {

	/** The step bill opened in the center's main panel. */
	static FormView stepBill(FormView root) {
		// Both casts throw ClassCastException if the last child is not a FormView.
		FormView center = (FormView) root.lastChild();
		return (FormView) center.lastChild();
	}

	@Test
	void listShowsTheUsersProjectsAndTheCenterOpensTheirSteps() throws Exception {
		FormView root = Launcher.run(JobRun.read("J11-bid-center.json"));
		// The first bid_project list line holds the user's projects 1110 and 1120 but not 1130.
		String list = Log.lines().stream().filter(l -> l.startsWith("list: bid_project")).findFirst().get();
		assertTrue(list.contains("1110 ZB-1110") && list.contains("1120 ZB-1120"), list);
		assertFalse(list.contains("1130"), list);
		DynamicObject first = ((ListView) root).getList().getRows().get(0);
		// The first list row's currentbillno is text computed by the list, here 已审核 暂存.
		assertEquals("已审核 暂存", first.getString("currentbillno"));
		assertShown("error: 当前用户没有招标立项的业务经办权限，不允许查看。");
		// The center opens in EDIT with project 1110 both as bidProjectId and as pk, and then
		// shortlist bill 1111 opens inside it.
		assertShown("showForm: bid_bidcenter (EDIT) params {opKeyFromList=bidproject, bidProjectId=1110} pk 1110");
		assertShown("showForm: bid_supplierinvitation (EDIT) params {BidCenter=BidCenter, operateKey=supplierinvitation} pk 1111");
		// documents have a bill, publishing none yet, the shortlist is the step the user is on
		assertShown("control: bsbz.setUrl(/icons/pc/other/bsbzxz_40_40.png)");
		assertShown("control: fb.setUrl(/icons/pc/other/fbwxz_40_40.png)");
		assertShown("control: gfrw.setUrl(/icons/pc/other/gfrw_40_40.png)");
		assertShown("visible: flex_biddecision=false");
		// With the duties in the run data, the step bill opens in EDIT.
		assertEquals(OperationStatus.EDIT, stepBill(root).getFormShowParameter().getStatus());
	}

	@Test
	void aStepBillIsViewOnlyForAMemberWithoutItsDuty() throws Exception {
		JSONObject run = JobRun.read("J11-bid-center.json");
		// Setting the first member's respbusiness to ",01," is enough for the same shortlist bill
		// to open in VIEW.
		run.getJSONObject("data").getJSONArray("bid_memberentity").getJSONObject(0).put("respbusiness", ",01,");
		FormView root = Launcher.run(run);
		assertEquals("bid_supplierinvitation", stepBill(root).getFormShowParameter().getFormId());
		assertEquals(OperationStatus.VIEW, stepBill(root).getFormShowParameter().getStatus());
	}

	@Test
	void aBillsProjectLinkOpensTheCenter() throws Exception {
		Launcher.run(JobRun.read("J11-project-link.json"));
		assertShown("showForm: bid_bidcenter (EDIT) params {opKeyFromList=bidproject, bidProjectId=1110} pk 1110");
		assertShown("showForm: bid_project (VIEW) params {BidCenter=BidCenter, operateKey=bidproject} pk 1110");
	}

	@Test
	void withoutBidCenterPermissionTheLinkIsRefused() throws Exception {
		JSONObject run = JobRun.read("J11-project-link.json");
		// Adding bid_bidcenter to the denied forms makes the link show the permission error, and
		// no bid_bidcenter form is opened.
		run.getJSONObject("permissions").put("denied", new JSONArray(java.util.Arrays.<Object>asList("bid_bidcenter")));
		Launcher.run(run);
		assertShown("error: 当前用户没有招标中心的查看权限，不允许查看。");
		assertFalse(Log.lines().stream().anyMatch(l -> l.startsWith("showForm: bid_bidcenter")));
	}

	@Test
	void closingAStepListInTheCenterLeavesTheCenter() throws Exception {
		JSONObject run = JobRun.read("J11-bid-center.json");
		run.getJSONObject("data").put("bid_onlinebideval", JSON.parseArray("["
				+ "{\"id\": 1181, \"billno\": \"PB-1181\", \"billstatus\": \"A\", \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 1110},"
				+ " \"bidevaluator\": [{\"proficientname\": {\"_entity\": \"bos_user\", \"id\": 1101}}]},"
				+ "{\"id\": 1182, \"billno\": \"PB-1182\", \"billstatus\": \"A\", \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 1110},"
				+ " \"bidevaluator\": [{\"proficientname\": {\"_entity\": \"bos_user\", \"id\": 1101}}]}]"));
		// Action index 2 is replaced by a child action that runs onlineevaluation inside the
		// center.
		run.getJSONArray("actions").set(2, JSON.parseObject("{\"child\": true, \"operation\": \"onlineevaluation\"}"));
		FormView root = Launcher.run(run);
		// two evaluations of the user: the center shows them as a list in its main panel
		assertTrue(lineStarting("list: bid_onlinebideval [1181 PB-1181 A, 1182 PB-1182 A]").length() > 0, Log.lines().toString());
		FormView stepList = stepBill(root);
		// Closing the step list inside the center also closes the center itself.
		stepList.invokeOperation("close");
		assertShown("close: bid_bidcenter");
	}
}
