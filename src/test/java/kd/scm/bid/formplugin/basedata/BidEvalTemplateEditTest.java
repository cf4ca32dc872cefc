/*
 * Drives the evaluation scoring template form with the example run in
 * examples/bidevaltemplate.json and checks what is saved. The full run saves one template with a
 * technical row and a commercial row. A run missing the bid price item stops the save with a
 * required-field message, and a run set to business-only evaluation saves score type 1 with no
 * technical items.
 */
package kd.scm.bid.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J02: the evaluation scoring template, through the launcher on the README's example run. */
class BidEvalTemplateEditTest {

	static JSONObject example() throws Exception {
		// Read fresh on each call, so a test can edit its own copy of the actions without
		// affecting the others.
		return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/bidevaltemplate.json")), StandardCharsets.UTF_8));
	}

	@Test
	void savedTemplateHasTechnicalAndCommercialRowsByWeight() throws Exception {
		Launcher.run(example());
		// Exactly one template record is expected among the writes for this entity.
		List<DynamicObject> saved = Store.written().get("bid_bidevaltemplate");
		assertEquals(1, saved.size());
		DynamicObject template = saved.get(0);
		// The full run yields score type 2; the business-only run below yields 1.
		assertEquals("2", template.getString("scoretype"));
		assertEquals(100L, template.getDynamicObject("org").getLong("id"));
		DynamicObjectCollection types = template.getDynamicObjectCollection("entryentity");
		assertEquals(2, types.size());
		// Row order is kept: type1 is 1 on the first row and 2 on the second, each with its own
		// sub-entries.
		assertEquals("1", types.get(0).getString("type1"));
		assertEquals("2", types.get(1).getString("type1"));
		DynamicObject technical = types.get(0).getDynamicObjectCollection("subentryentity").get(0);
		assertEquals("1", technical.getString("type"));
		assertEquals("施工方案", technical.getString("item"));
		// The weight is compared by value, so 60 and 60.00 both pass.
		assertEquals(0, new BigDecimal("60").compareTo(technical.getBigDecimal("weight")));
		assertEquals("投标报价", types.get(1).getDynamicObjectCollection("subentryentity").get(0).getString("item"));
	}

	@Test
	void saveWithEmptyItemShowsRequiredMessage() throws Exception {
		JSONObject run = example();
		// Dropping the action that enters 投标报价 leaves row 1 of the 评标因素 entry without content, so
		// the save must fail.
		run.getJSONArray("actions").removeIf(a -> "投标报价".equals(((JSONObject) a).get("value")));
		Launcher.run(run);
		// Nothing may be written when validation fails.
		assertTrue(Store.written().isEmpty());
		assertTrue(Log.lines().contains("error: 请填写“评标因素”第1行的“评标内容”。"), Log.lines().toString());
	}

	@Test
	void businessOnlyEvaluationDropsTechnicalItems() throws Exception {
		JSONObject run = example();
		List<Object> actions = run.getJSONArray("actions");
		// Inserted before the last action, so evaltype is already BUSSINESS when that final action
		// runs.
		actions.add(actions.size() - 1, JSON.parseObject("{\"set\": \"evaltype\", \"value\": \"BUSSINESS\"}"));
		Launcher.run(run);
		DynamicObject template = Store.written().get("bid_bidevaltemplate").get(0);
		assertEquals("1", template.getString("scoretype"));
		// The score type field is also disabled once the evaluation is business-only.
		assertTrue(Log.lines().contains("enable: scoretype=false"));
		DynamicObjectCollection types = template.getDynamicObjectCollection("entryentity");
		// The technical row remains, but its items are removed.
		assertTrue(types.get(0).getDynamicObjectCollection("subentryentity").isEmpty());
	}
}
