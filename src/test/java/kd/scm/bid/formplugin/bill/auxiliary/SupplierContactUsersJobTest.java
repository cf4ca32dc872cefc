/*
 * Runs the J15 run files through SupplierInvitationJobTest.run and checks the contact fields on
 * supplier rows of the written shortlist, project and re-issued tender. row reaches a
 * supplierentry row by section index and row index inside the named section entry, and
 * assertContact checks a row's projectpartner id, contact name and phone together. The tests check
 * that a picked user shows up on the matching rows of other sections, that removing a user falls
 * back to the admin contact, and that the picker warns on a row with no supplier.
 */
package kd.scm.bid.formplugin.bill.auxiliary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.formplugin.bill.SupplierInvitationJobTest;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J15: supplier contact users picked on the shortlist and the project, carried over to a re-issued tender. */
class SupplierContactUsersJobTest {

	/**
	 * sections is the name of the section entry, such as bidsection or bidrollsection; both
	 * indexes are zero-based.
	 */
	static DynamicObject row(DynamicObject bill, String sections, int section, int row) {
		return bill.getDynamicObjectCollection(sections).get(section).getDynamicObjectCollection("supplierentry").get(row);
	}

	/**
	 * Checks the user's id together with the name and phone copied onto the row, so a row with the
	 * right user but stale text fails.
	 */
	static void assertContact(DynamicObject row, long userId, String name, String phone) {
		assertEquals(userId, row.getDynamicObject("projectpartner").getLong("id"));
		assertEquals(name, row.getString("suppliercontact"));
		assertEquals(phone, row.getString("contactphone"));
	}

	@Test
	void contactPickedInOneSectionFollowsTheSupplierInTheOther() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J15-contact-users.json"));
		// The picker for the row lists only users 1101 and 1105.
		assertTrue(Log.lines().contains("f7: projectpartner lists bos_user [1101 lisi 李四, 1105 zhaoliu 赵六]"), Log.lines().toString());
		DynamicObject bill = Store.written().get("bid_supplierinvitation").get(0);
		assertContact(row(bill, "bidsection", 0, 0), 1101L, "李四", "13900000101");
		assertEquals("lisi@df.cn", row(bill, "bidsection", 0, 0).getString("email"));
		assertContact(row(bill, "bidsection", 1, 1), 1101L, "李四", "13900000101");
		assertEquals("lisi@df.cn", row(bill, "bidsection", 1, 1).getString("email"));
		// Row 1 of section 0 has no user and keeps its own contact name 李工, so rows not tied to
		// the picked user keep their text.
		assertNull(row(bill, "bidsection", 0, 1).getDynamicObject("projectpartner"));
		assertEquals("李工", row(bill, "bidsection", 0, 1).getString("suppliercontact"));
	}

	@Test
	void projectContactFollowsTheSupplierInEverySection() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J15-project-contacts.json"));
		DynamicObject project = Store.written().get("bid_project").get(0);
		assertContact(row(project, "bidrollsection", 0, 0), 1105L, "赵六", "13900000105");
		assertContact(row(project, "bidrollsection", 1, 1), 1105L, "赵六", "13900000105");
		assertEquals("王工", row(project, "bidrollsection", 1, 0).getString("suppliercontact"));
	}

	@Test
	void reissuedTenderCarriesContactsAndARemovedOneFallsBackToTheAdmin() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J15-republish.json"));
		// The confirm carries OKCancel buttons and the callback key removepartner.
		assertTrue(Log.lines().contains("confirm: 删除后该用户将无法参与后续投标环节，确认删除吗？ [OKCancel, removepartner]"));
		DynamicObject publish = Store.written().get("bid_bidpublish").get(0);
		assertContact(row(publish, "bidsection", 0, 1), 1104L, "孙七", "13900000104");
		// Both rows whose user was removed lose projectpartner and take the admin's name and phone
		// 13900000102.
		for (DynamicObject removed : new DynamicObject[] {row(publish, "bidsection", 0, 0), row(publish, "bidsection", 1, 1)}) {
			assertNull(removed.getDynamicObject("projectpartner"));
			assertEquals("东方管理员", removed.getString("suppliercontact"));
			assertEquals("13900000102", removed.getString("contactphone"));
		}
	}

	@Test
	void contactPickerOnARowWithoutSupplierWarns() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J15-no-supplier.json"));
		assertTrue(Log.lines().contains("confirm: 请先选择供应商。 [OK]"), Log.lines().toString());
		assertTrue(Log.lines().contains("f7: projectpartner cancelled"));
		// The empty written store shows that the warning and the cancelled picker saved nothing.
		assertTrue(Store.written().isEmpty());
	}
}
