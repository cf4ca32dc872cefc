/*
 * Checks expert extraction through Launcher on J30 run files. A plain extraction draws main and
 * alternate experts at random from those that match its conditions, saves the round and returns
 * the drawn experts. An extraction started from a project returns experts grouped by condition
 * with no repeats and fills the project's evaluation plan. Since the draw is random, the tests
 * check counts, uniqueness and the candidate pool instead of exact ids. Other tests check the
 * refusals when too few experts match and the names shown in the picker list.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J30: expert extraction, through the launcher on its run files. */
class ExpertExtractionJobTest {

	@Test
	void drawsTwoMainAndOneAlternateFromTheFiveThatMatch() throws Exception {
		Launcher.run(JobRun.read("J30-proficient-extract.json"));
		List<DynamicObject> saved = Store.written().get("bid_proficient_extract");
		// The last written extract is the final state of the record after the run.
		DynamicObject extract = saved.get(saved.size() - 1);
		assertEquals(1, extract.getInt("extractround"));
		assertEquals(5, extract.getDynamicObjectCollection("extractionconditions").get(0).getInt("qualifiedcount"));
		DynamicObjectCollection results = extract.getDynamicObjectCollection("extractionresults");
		assertEquals(3, results.size());
		Set<Long> drawn = new HashSet<Long>();
		int main = 0;
		for (DynamicObject row : results) {
			drawn.add(row.getDynamicObject("proficient").getLong("id"));
			// Each row counts toward main when ispositiveproficient is true, so two main experts
			// plus one alternate give three rows.
			main += row.getBoolean("ispositiveproficient") ? 1 : 0;
		}
		assertEquals(2, main);
		// A set of three ids proves that no expert was drawn twice, and the containment check
		// proves that every drawn expert came from the five that match.
		assertEquals(3, drawn.size());
		assertTrue(new HashSet<Long>(Arrays.asList(4001L, 4002L, 4003L, 4004L, 4005L)).containsAll(drawn), drawn.toString());
		String returned = returnedData();
		// Counting the proficient= entries in the returned data shows how many experts were handed
		// back.
		assertEquals(2, returned.split("proficient=").length - 1, returned);
	}

	@Test
	void countLargerThanTheMatchingExpertsIsRefused() throws Exception {
		Launcher.run(JobRun.read("J30-proficient-extract-toomany.json"));
		assertTrue(Log.lines().contains("tip: 第1行需抽取专家人数超出符合条件人数，无法抽取！"), Log.lines().toString());
		// When extraction is refused, no extract record is saved.
		assertTrue(!Store.written().containsKey("bid_proficient_extract"));
	}

	@Test
	void conditionsReturnExpertsPerConditionWithoutRepeatsToTheProjectsEvaluationPlan() throws Exception {
		FormView project = Launcher.run(JobRun.read("J30-extract-from-project.json"));
		String returned = returnedData();
		assertTrue(returned.contains("条件2=[bid_proficient_f7(id=4007)]"), returned);
		// This takes the text from the first condition's opening bracket to the first ']' in the
		// string, which must hold two ids and none of 4006, 4007 or 4008.
		String first = returned.substring(returned.indexOf("条件1=["), returned.indexOf("]"));
		assertEquals(2, first.split("id=").length - 1, first);
		assertTrue(!first.contains("4006") && !first.contains("4007") && !first.contains("4008"), first);
		DynamicObject record = Store.written().get("bid_extract_proficient").get(0);
		// The returned data ends with the primary key of the saved extraction record.
		assertTrue(returned.endsWith(", " + record.getPkValue() + "]"), returned);
		// extractresultid holds the ids of the three drawn experts, separated by commas.
		assertEquals(3, record.getString("extractresultid").split(",").length);
		// the plan keeps its expert and gets the three drawn, each with its condition
		DynamicObjectCollection plan = project.getModel().getEntryEntity("bid_proficiententry");
		// The plan has four rows: its existing expert plus the three drawn. Row 3 is the second
		// condition's expert 4007, with a comment that names its condition.
		assertEquals(4, plan.size());
		assertEquals(String.valueOf(record.getPkValue()), project.getModel().getValue("extractrecoid"));
		assertEquals("抽取条件2:专家来源：外部专家,专家人数：1", plan.get(3).getString("proficient_comment"));
		assertEquals(4007L, plan.get(3).getDynamicObject("proficient").getLong("id"));
	}

	@Test
	void conditionWithTooFewExpertsShowsTheConditionNumber() throws Exception {
		JSONObject run = JobRun.read("J30-extract-from-project.json");
		for (Object action : run.getJSONArray("actions")) {
			JSONObject a = (JSONObject) action;
			// Raises the expert count of condition row 1, the second condition, to 2, which is
			// more than that condition matches.
			if ("proficientcount".equals(a.getString("set")) && a.getIntValue("row") == 1) {
				a.put("value", 2);
			}
		}
		Launcher.run(run);
		// The tip text ends in a carriage return and line feed, and it must match exactly.
		assertTrue(Log.lines().contains("tip: 条件2筛选的数据少于所填写的专家数量，请修改！\r\n"), Log.lines().toString());
		assertTrue(!Store.written().containsKey("bid_extract_proficient"));
	}

	@Test
	void pickerShowsInternalExpertsUnderTheirUsersName() throws Exception {
		Launcher.run(JobRun.read("J30-proficient-f7.json"));
		// The picker's list line must show exactly these four experts, in this order and under
		// these display names.
		assertTrue(Log.lines().contains("list: bid_proficient [4001 ZJ01 张工, 4002 ZJ02 李工, 4003 ZJ03 专家丙(档案名), 4007 ZJ07 专家庚(档案名)]"),
				Log.lines().toString());
	}

	/**
	 * Returns the text after the first returnData line, or an empty string if there is none, so
	 * that the callers' checks fail instead of throwing.
	 */
	private static String returnedData() {
		for (String line : Log.lines()) {
			if (line.startsWith("returnData: ")) {
				return line.substring("returnData: ".length());
			}
		}
		return "";
	}
}
