package kd.scm.bid.formplugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** A run file of src/test/resources/runs, read afresh for each test (tests may edit it before running it). */
public final class RunFile {

	private RunFile() {
	}

	public static JSONObject read(String name) throws Exception {
		return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/" + name)), StandardCharsets.UTF_8));
	}
}
