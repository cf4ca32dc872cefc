/*
 * Checks the service rules behind the award and project jobs against a Store seeded before each
 * test. Win notices are looked up and deleted by project within the entity of the project's app, a
 * project loads whole with its section entries, and the decision lookup for project 1 gives record
 * 22 rather than record 21.
 */
package kd.scm.bid.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.serviceImpl.BidWinNoticeServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import standin.Store;

/** The service rules the award and project jobs rest on, called as the plug-ins call them. */
class BidServicesTest {

	@BeforeEach
	void seed() {
		// Clearing first keeps writes from one test, such as the deletion below, out of the next.
		Store.clear();
		// Projects 1 and 2 sit under bid and project 3 under rebm; notices 11 and 12 point at
		// project 1, 13 at project 2 and 14 at project 3, and decisions 21 and 22 both point at
		// project 1.
		Store.seed(JSON.parseObject("{"
				+ "\"bid_project\": [{\"id\": 1, \"billno\": \"P1\", \"name\": \"道路工程\","
				+ "  \"bidsection\": [{\"sectionname\": \"一标段\"}, {\"sectionname\": \"二标段\"}]},"
				+ "  {\"id\": 2, \"billno\": \"P2\", \"name\": \"桥梁工程\"}],"
				+ "\"rebm_project\": [{\"id\": 3, \"billno\": \"R1\", \"name\": \"地产项目\"}],"
				+ "\"bid_winnotice\": [{\"id\": 11, \"billno\": \"W1\", \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 1}},"
				+ "  {\"id\": 12, \"billno\": \"W2\", \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 1}},"
				+ "  {\"id\": 13, \"billno\": \"W3\", \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 2}}],"
				+ "\"rebm_winnotice\": [{\"id\": 14, \"billno\": \"RW\", \"bidproject\": {\"_entity\": \"rebm_project\", \"id\": 3}}],"
				+ "\"bid_decision\": [{\"id\": 21, \"billstatus\": \"XX\", \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 1}},"
				+ "  {\"id\": 22, \"billstatus\": \"A\", \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 1}}]"
				+ "}"));
	}

	@Test
	void winNoticeLookupAndDeleteStayWithinTheProjectAndItsApp() {
		BidWinNoticeServiceImpl service = new BidWinNoticeServiceImpl();
		// Project 2 has only notice W3, and project 3 is answered from rebm_winnotice, so the
		// entity read follows the project's app.
		assertEquals("W3", service.getWinNoticeByProjectId(2L, "billno").getString("billno"));
		assertEquals("RW", service.getWinNoticeByProjectId(3L, "billno").getString("billno"));
		// Deleting for project 1 must remove notices 11 and 12 and leave W3 and the rebm notice,
		// hence the two counts of 1.
		service.deleteWinNoticeByProjectId(1L);
		assertTrue(Store.query("bid_winnotice").stream().noneMatch(n -> n.getLong("id") == 11L || n.getLong("id") == 12L));
		assertEquals(1, Store.query("bid_winnotice").size());
		assertEquals(1, Store.query("rebm_winnotice").size());
		// With its notices gone, the lookup for project 1 gives null.
		assertNull(service.getWinNoticeByProjectId(1L, "billno"));
	}

	@Test
	void projectLoadsWholeWithItsSections() {
		DynamicObject project = new BidProjectServiceImpl().getBidProjectAllById(1L);
		assertEquals("道路工程", project.getString("name"));
		// Both seeded sections come back, so the entry is loaded with the bill.
		assertEquals(2, project.getDynamicObjectCollection("bidsection").size());
	}

	@Test
	void decisionOfAProjectSkipsTheInvalidatedOne() {
		// Of decisions 21 (status XX) and 22 (status A), 22 is expected.
		DynamicObject decision = new BidDecisionServiceImpl().getBidDecisionByProjectId(1L, "id,billstatus");
		assertEquals(22L, decision.getLong("id"));
		// The project id comes back as an Object, so it is parsed from its string form before
		// comparing.
		assertEquals(1L, Long.valueOf(new BidDecisionServiceImpl().getBidProjectId(22L).toString()));
	}
}
