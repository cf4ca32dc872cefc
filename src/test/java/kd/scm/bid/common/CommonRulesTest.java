/*
 * Checks three rules of the common layer: the default org of a new bill, the default org of a
 * list, and that a message post goes to the host named by the scm.bid.wx.host property. The first
 * test runs the launcher twice with different permission data, and the last starts a local HTTP
 * server to capture the request that arrives.
 */
package kd.scm.bid.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.list.ControlFilters;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.util.DefaultOrgUtil;
import kd.scm.bid.common.util.messageex.HttpMessageUtil;
import standin.Launcher;

/** Rules of the common layer that jobs rest on: the default org of a new bill or a list, and the WeChat post. */
class CommonRulesTest {

	@Test
	void defaultOrgIsTheCurrentOneWhenPermittedElseTheFirstPermitted() {
		// User 7 works in org 100 and no org grants are listed; the expected default is the
		// current org, 100.
		Launcher.run(JSON.parseObject("{\"user\": {\"id\": 7, \"org\": 100},"
				+ "\"data\": {\"bos_org\": [{\"id\": 100}, {\"id\": 200}]}, \"open\": {\"form\": \"bid_bidevaltemplate\"}}"));
		assertEquals(Long.valueOf(100), DefaultOrgUtil.getEditUIDefaultOrg(new DefaultOrgReg("bid", "02", "bid_project")));
		// Now only org 200 is granted, so the current org 100 is not allowed and the first granted
		// org, 200, is expected.
		Launcher.run(JSON.parseObject("{\"user\": {\"id\": 7, \"org\": 100}, \"permissions\": {\"orgs\": [200]},"
				+ "\"data\": {\"bos_org\": [{\"id\": 100}, {\"id\": 200}]}, \"open\": {\"form\": \"bid_bidevaltemplate\"}}"));
		assertEquals(Long.valueOf(200), DefaultOrgUtil.getEditUIDefaultOrg(new DefaultOrgReg("bid", "02", "bid_project")));
		// After the run the request context carries user 7, the user the code under test sees.
		assertEquals("7", RequestContext.get().getUserId());
	}

	@Test
	void listDefaultOrgOnlyWhenExactlyOneOrgIsFiltered() {
		ControlFilters filters = new ControlFilters();
		// A single org in the org.id filter becomes the default.
		filters.setFilter("org.id", Arrays.asList((Object) 100L));
		assertEquals(Long.valueOf(100), DefaultOrgUtil.getListUIDefaultOrg(new DefaultOrgReg("bid", "02", "bid_project", filters, "org.id")));
		// With two orgs filtered there is no single choice, so null is expected.
		filters.setFilter("org.id", Arrays.asList((Object) 100L, 200L));
		assertNull(DefaultOrgUtil.getListUIDefaultOrg(new DefaultOrgReg("bid", "02", "bid_project", filters, "org.id")));
	}

	@Test
	void wechatPostGoesToTheHostTheSettingNames() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the host
		// setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicReference<String> seen = new AtomicReference<String>();
		server.createContext("/", exchange -> {
			// One read of at most 4096 bytes is enough for this small body; a result of -1 is
			// clamped to 0, so an empty body records an empty string.
			byte[] in = new byte[4096];
			int n = exchange.getRequestBody().read(in);
			// Records the path with its query and the body, which the assertion compares.
			seen.set(exchange.getRequestURI() + " " + new String(in, 0, Math.max(n, 0), StandardCharsets.UTF_8));
			byte[] out = "{\"errcode\":0}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		// Points posts at the local server; the property is cleared in finally so it doesn't carry
		// into other tests.
		System.setProperty("scm.bid.wx.host", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			String reply = HttpMessageUtil.post("https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=T", "{\"touser\":\"u1\"}");
			assertEquals("{\"errcode\":0}", reply);
			// The path and the access_token query survive the host swap, and the body arrives
			// unchanged.
			assertEquals("/cgi-bin/message/template/send?access_token=T {\"touser\":\"u1\"}", seen.get());
		} finally {
			System.clearProperty("scm.bid.wx.host");
			server.stop(0);
		}
	}
}
