/*
 * Runs the approver's mobile forms for a project and for a shortlist through Launcher, then checks
 * the logged control metadata lines and visibility lines. Each test reads a JSON run file with
 * JobRun.read and may change it in memory first. It then inspects what Launcher.run left in Log.
 */
package kd.scm.bid.formplugin.mobilebill;

import static kd.scm.bid.formplugin.JobRun.lineStarting;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import standin.Launcher;
import standin.Log;

/** J46: the approver's mobile forms of a project and of a supplier shortlist. */
class MobileApprovalJobTest {

	@Test
	void projectApprovalShowsRequirementSuppliersExpertsAndTeam() throws Exception {
		Launcher.run(JobRun.read("J46-mobile-project-approval.json"));
		String bid = lineStarting("control: bidentry.metadata");
		// Each check matches a run of several fields at once, so those fields must sit next to
		// each other, in this order, within one row's text.
		assertTrue(bid.contains("sectionname=一标段, workload=90, secdeposit=¥20000.00"), bid);
		assertTrue(bid.contains("sectionname=二标段, workload=60, secdeposit=¥10000.00, purentrycontent=支路"), bid);
		String suppliers = lineStarting("control: supplierentry.metadata");
		assertTrue(suppliers.contains("suppliername=蜀道建设有限公司, suppliercontact=陈工, contactphone=02880004641"), suppliers);
		assertTrue(suppliers.contains("invitedqty=3, wonqty=0, suppliercomment=本地企业"), suppliers);
		String experts = lineStarting("control: expertentry.metadata");
		assertTrue(experts.contains("proficient=赵专家, proficient_type=外部专家"), experts);
		String team = lineStarting("control: teamentry.metadata");
		// positionname has no value here but must still appear as an empty field between its
		// neighbours.
		assertTrue(team.contains("user=李负责, membertel=13800004612, positionname=, memberorg=西南采购中心, respbusiness=开标,评标,定标, isdirector=是"), team);
		assertTrue(Log.lines().contains("visible: tabpageap3=true"));
	}

	@Test
	void singleSectionProjectDropsTheSectionColumns() throws Exception {
		JSONObject run = JobRun.read("J46-mobile-project-approval.json");
		// Turning off enablemultisection on the first bid_project record, in memory only, is the
		// one change from the first test's run file.
		run.getJSONObject("data").getJSONArray("bid_project").getJSONObject(0).put("enablemultisection", false);
		Launcher.run(run);
		String bid = lineStarting("control: bidentry.metadata");
		// Without multiple sections no section column may appear, and the row keeps its workload
		// under purentryworkload instead.
		assertFalse(bid.contains("sectionname"), bid);
		assertTrue(bid.contains("purentryworkload"), bid);
		assertTrue(Log.lines().contains("visible: isdeposit=false"));
	}

	@Test
	void shortlistApprovalShowsInvitedAndEnrolledSuppliers() throws Exception {
		Launcher.run(JobRun.read("J46-mobile-shortlist-approval.json"));
		String invited = lineStarting("control: entryentity.metadata");
		assertTrue(invited.contains("supplier=川江路桥有限公司, suppliercontact=周工, contactphone=02880004642, email=, address=, fax=, invitationstatus=已拒绝, invitedqty=3, wonqty=0, suppliercomment=产能不足"), invited);
		assertTrue(invited.contains("sectionname=二标段, supplier=锦城环保设备有限公司"), invited);
		assertTrue(invited.contains("invitationstatus=未发送"), invited);
		String enrolled = lineStarting("control: signentity.metadata");
		assertTrue(enrolled.contains("isinvitation=否, suppliercomment=资质过期"), enrolled);
		assertTrue(Log.lines().contains("visible: flexpanelap2=true"));
	}
}
