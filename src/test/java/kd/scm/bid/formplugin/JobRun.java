package kd.scm.bid.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** The run files of the jobs' tests and what their runs printed. */
public final class JobRun {

	private JobRun() {
	}

	/** A run file of src/test/resources/runs. */
	public static JSONObject read(String name) throws IOException {
		// The path is relative to the working directory, so tests must run from the module root.
		return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/" + name)), StandardCharsets.UTF_8));
	}

	/** The first printed line that starts so, or "". */
	public static String lineStarting(String prefix) {
		// Returns the first match only, or an empty string rather than null when nothing matches.
		return Log.lines().stream().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
	}

	public static void assertShown(String line) {
		assertTrue(Log.lines().contains(line), line + " not in " + Log.lines());
	}

	/** The run with only its first actions. */
	public static JSONObject firstActions(JSONObject run, int count) {
		JSONObject copy = run.clone();
		// A new actions array is put on the copy, so the run's own list stays whole for the next
		// count.
		copy.put("actions", new JSONArray(run.getJSONArray("actions").subList(0, count)));
		return copy;
	}

	/** Asserts the value of a field on every row of an entry of the bill's sections (at least two rows). */
	public static void assertOnSectionRows(DynamicObject bill, String entry, String field, String value) {
		int rows = 0;
		for (DynamicObject section : bill.getDynamicObjectCollection("bidsection")) {
			for (DynamicObject row : section.getDynamicObjectCollection(entry)) {
				// compareTo ignores scale, so 13 and 13.00 both match.
				assertEquals(0, new BigDecimal(value).compareTo(row.getBigDecimal(field)), entry + "." + field + " " + row.get(field));
				rows++;
			}
		}
		// Requiring two or more rows keeps the check from passing on a single row or on none.
		assertTrue(rows > 1, entry + " has " + rows + " rows");
	}

	/**
	 * Plays the run's first actions, for each count of steps: the stored bill then holds the rates as fractions (0.13),
	 * and the form, as it stands and opened again, shows them as percentages (13). entryFields: entry, field, ...
	 */
	public static void assertRatesAfterEachStep(JSONObject run, String entity, long id, int[] steps, String... entryFields) {
		for (int count : steps) {
			// Each count replays the run from the start, so each check sees the state after
			// exactly that many actions.
			FormView form = Launcher.run(firstActions(run, count));
			DynamicObject stored = Store.load(entity, id);
			DynamicObject reopened = Launcher.open(run.getJSONObject("open")).getModel().getDataEntity();
			for (int i = 0; i < entryFields.length; i += 2) {
				// Stored 0.13 against shown 13 checks the factor of 100 between the saved fraction
				// and the form's percentage.
				assertOnSectionRows(stored, entryFields[i], entryFields[i + 1], "0.13");
				assertOnSectionRows(form.getModel().getDataEntity(), entryFields[i], entryFields[i + 1], "13");
				assertOnSectionRows(reopened, entryFields[i], entryFields[i + 1], "13");
			}
		}
	}
}
