package kd.scm.bid.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Log;

/** The run files of the jobs' tests and what their runs printed. */
public final class JobRun {

	private JobRun() {
	}

	/** A run file of src/test/resources/runs. */
	public static JSONObject read(String name) throws IOException {
		return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/" + name)), StandardCharsets.UTF_8));
	}

	/** The first printed line that starts so, or "". */
	public static String lineStarting(String prefix) {
		return Log.lines().stream().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
	}

	public static void assertShown(String line) {
		assertTrue(Log.lines().contains(line), line + " not in " + Log.lines());
	}
}
