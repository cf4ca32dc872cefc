package kd.scm.bid.formplugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The run files of the jobs (src/test/resources/runs). */
public final class Runs {

	private Runs() {
	}

	public static JSONObject read(String name) throws Exception {
		return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/" + name)), StandardCharsets.UTF_8));
	}
}
