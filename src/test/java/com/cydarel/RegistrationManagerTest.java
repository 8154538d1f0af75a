/*
 * Tests RegistrationManager's registration store and ClickerValidator against a fresh host, with
 * the registration table dropped before each test. The cases follow the store's users: a student
 * adding, listing and removing remotes, an instructor's course report and e-mail to unregistered
 * students, and an administrator searching and switching registrations on and off. Course _1_1 is
 * BIO-101-F26, and the user Ids are the seed data's inst, stu1 and stu2.
 */
package com.cydarel;

import static com.cydarel.RegistrationManager.*;
import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegistrationManagerTest extends HostTestBase {
	static final Id INST = Id.generateId(User.DATA_TYPE, "_1_1");
	static final Id STU1 = Id.generateId(User.DATA_TYPE, "_3_1");
	static final Id STU2 = Id.generateId(User.DATA_TYPE, "_4_1");

	@BeforeEach
	void noRegistrations() {
		dropTable();
	}

	/**
	 * Keys report rows by user name. A user with several rows keeps only the last one, which is
	 * enough for tests that compare name sets.
	 */
	private static Map<String, Registration> byUser(List<Registration> rows) {
		Map<String, Registration> map = new HashMap<String, Registration>();
		for (Registration row : rows)
			map.put(row.getBbUsername(), row);
		return map;
	}

	@Test
	void studentRegistersRemoteThenListsIt() {
		// The remote id is stored upper-cased: 0a0b0100 lists as 0A0B0100, and the delete link
		// carries that form.
		addRegistration(STU1, "0a0b0100", "_1_1");
		List<UserRegistration> mine = getUserRegistrations("_1_1", STU1);
		assertEquals(1, mine.size());
		assertEquals("0A0B0100", mine.get(0).getRegisteredRemoteId());
		assertEquals("BIO-101-F26", mine.get(0).getCourseCode());
		assertTrue(mine.get(0).getDeleteUrl().contains("&remoteId=0A0B0100"));
		assertTrue(getUserRegistrations("_1_1", STU2).isEmpty());
	}

	@Test
	void validatorGivesCodeForEachMistake() {
		assertEquals(ClickerValidator.ERROR_NO_ID, ClickerValidator.validate(null, STU1, "_1_1"));
		assertEquals(ClickerValidator.ERROR_INVALID_LENGTH, ClickerValidator.validate("0102030", STU1, "_1_1"));
		assertEquals(ClickerValidator.ERROR_INVALID_8, ClickerValidator.validate("01020301", STU1, "_1_1"));
		// Surrounding spaces are ignored, so the padded id passes the same checks as 01020300.
		assertEquals(ClickerValidator.SUCCESS, ClickerValidator.validate(" 01020300 ", STU1, "_1_1"));
		addRegistration(STU1, "01020300", "_1_1");
		// A repeat by the same user in the same course is a duplicate, while the same id from
		// another user is already registered.
		assertEquals(ClickerValidator.ERROR_DUPLICATE, ClickerValidator.validate("01020300", STU1, "_1_1"));
		assertEquals(ClickerValidator.ERROR_ALREADY_REGISTERED, ClickerValidator.validate("01020300", STU2, "_1_1"));
		// a user's own remote, registered in another course, may be registered here
		addRegistration(INST, "44551100", "_2_1");
		assertEquals(ClickerValidator.SUCCESS, ClickerValidator.validate("44551100", INST, "_1_1"));

		assertEquals("No ID provided. Please check your entry and try again.", ClickerValidator.getMessageForCode(ClickerValidator.ERROR_NO_ID));
		assertTrue(ClickerValidator.getMessageForCode(ClickerValidator.ERROR_INVALID_LENGTH).contains("8 characters"));
		assertEquals("Duplicate registration; no action taken.", ClickerValidator.getMessageForCode(ClickerValidator.ERROR_DUPLICATE));
		assertEquals("Remote ID already registered to someone else.", ClickerValidator.getMessageForCode(ClickerValidator.ERROR_ALREADY_REGISTERED));
		// A code with no message gives null rather than a default text.
		assertNull(ClickerValidator.getMessageForCode(4));
	}

	@Test
	void clickerIdNeedsEightHexCharactersXoringToZero() {
		// AABB1100 is accepted, while AABB1101, which differs only in its last digit, is refused.
		// A G, a dash and a ninth character are refused too, and null gives false rather than an
		// exception.
		assertTrue(ClickerValidator.isClickerId("AABB1100"));
		assertFalse(ClickerValidator.isClickerId("AABB1101"));
		assertFalse(ClickerValidator.isClickerId("0102030G"));
		assertFalse(ClickerValidator.isClickerId("01-20300"));
		assertFalse(ClickerValidator.isClickerId("AABB11000"));
		assertFalse(ClickerValidator.isClickerId(null));
	}

	@Test
	void studentRemovesRemote() {
		addRegistration(STU1, "11223300", "_1_1");
		// Deletion is by user name and id and reports whether a row matched. An id the user never
		// registered and an unknown user both give false.
		assertTrue(deleteRegistration("stu1", "11223300"));
		assertTrue(getUserRegistrations("_1_1", STU1).isEmpty());
		assertFalse(deleteRegistration("stu1", "AABB1100"));
		assertFalse(deleteRegistration("nobody", "11223300"));
	}

	@Test
	void instructorReportByType() {
		addRegistration(STU1, "01020300", "_1_1");

		// Every course member gets a row, registered or not. Members without a remote show the
		// text no registrations in place of an id, and each row carries the member's role name.
		Map<String, Registration> all = byUser(getRegistrations("_1_1", SHOW_ALL, null, null, false, null));
		assertEquals(Set.of("inst", "ta", "stu1", "stu2", "stu3"), all.keySet());
		assertEquals("01020300", all.get("stu1").getRegisteredRemoteId());
		assertEquals("BIO-101-F26", all.get("stu1").getCourseCode());
		assertEquals("Student", all.get("stu1").getRoleName());
		assertEquals("no registrations", all.get("stu2").getRegisteredRemoteId());
		assertEquals("Teaching Assistant", all.get("ta").getRoleName());

		// With true as the fifth argument, the unregistered inst and ta are left out, leaving stu2
		// and stu3.
		assertEquals(Set.of("stu2", "stu3"),
				byUser(getRegistrations("_1_1", SHOW_UNREGISTERED_ONLY, null, null, true, null)).keySet());
		assertEquals(Set.of("stu1"), byUser(getRegistrations("_1_1", SHOW_REGISTERED_ONLY, null, null, false, null)).keySet());
		// The last argument narrows the report to one remote id, and an id nobody holds gives an
		// empty list.
		assertEquals(1, getRegistrations("_1_1", SHOW_REGISTERED_ONLY, null, null, false, "01020300").size());
		assertTrue(getRegistrations("_1_1", SHOW_REGISTERED_ONLY, null, null, false, "AABB1100").isEmpty());
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		// A date one day back as the fourth argument excludes the registration made today.
		assertTrue(getRegistrations("_1_1", SHOW_REGISTERED_ONLY, null, yesterday, false, null).isEmpty());
	}

	@Test
	void emailGoesToUnregisteredStudentsWithAnAddress() throws Exception {
		addRegistration(STU1, "01020300", "_1_1");
		List<Registration> students = getRegistrations("_1_1", SHOW_ALL, null, null, true, null);
		// stu1 is registered, stu2 has no address: only stu3 is written to
		assertEquals(1, Util.email(students, "ada@school.example", "Please register your remote."));
		// Exactly one mail row is written to the host's mail table, addressed to stu3.
		assertEquals(List.of("barbara@school.example"), column("SELECT mail_to FROM HOST_MAIL"));
	}

	@Test
	void adminSearchesByStatusAndRemote() {
		addRegistration(STU1, "01020300", "_1_1");
		addRegistration(STU2, "0A0B0100", "_1_1");
		// Deleting leaves the row inactive rather than removing it: it still counts under SHOW_ALL
		// and turns up under SHOW_INACTIVE_ONLY.
		deleteRegistration("stu2", "0A0B0100");

		assertEquals(2, getAdminRegistrations(SHOW_ALL, null, null, null).size());
		List<AdminRegistration> active = getAdminRegistrations(SHOW_ACTIVE_ONLY, null, null, null);
		assertEquals(1, active.size());
		assertEquals("stu1", active.get(0).getBbUsername());
		// Admin rows add the host's student id and a date formatted MM/dd/yyyy for CSV output.
		assertEquals("STU-003", active.get(0).getStudentId());
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), active.get(0).getRegisteredDateForCSV());
		// The remote filter ignores case here too: 0a0b0100 finds the stored 0A0B0100, and
		// getIsActive gives the text false.
		List<AdminRegistration> inactive = getAdminRegistrations(SHOW_INACTIVE_ONLY, null, null, "0a0b0100");
		assertEquals("false", inactive.get(0).getIsActive());
		assertTrue(getAdminRegistrations(SHOW_INACTIVE_ONLY, null, null, "01020300").isEmpty());
	}

	@Test
	void adminDeactivatesAndActivates() {
		addRegistration(STU1, "01020300", "_1_1");
		// Status is set from text. false hides the registration from the student, maybe leaves it
		// hidden, and true restores it.
		setStatus("01020300", "stu1", "false");
		assertTrue(getUserRegistrations("_1_1", STU1).isEmpty());
		setStatus("01020300", "stu1", "maybe");
		assertTrue(getUserRegistrations("_1_1", STU1).isEmpty());
		setStatus("01020300", "stu1", "true");
		assertEquals(1, getUserRegistrations("_1_1", STU1).size());
	}

	@Test
	void housekeeping() {
		addRegistration(STU1, "01020300", "_1_1");
		addRegistration(STU1, "11223300", "_1_1");
		addRegistration(STU2, "0A0B0100", "_1_1");
		// The user names with registrations in the course come back even though the Id passed is
		// the instructor's, who holds none.
		assertEquals(Set.of("stu1", "stu2"), new HashSet<String>(getRegisteredUsers("_1_1", INST)));

		// deleteAllRegistrations clears only the given user's rows, and the same id can then be
		// registered again.
		deleteAllRegistrations(STU1);
		assertTrue(getUserRegistrations("_1_1", STU1).isEmpty());
		assertEquals(1, getUserRegistrations("_1_1", STU2).size());
		addRegistration(STU1, "01020300", "_1_1");
		assertEquals("01020300", getUserRegistrations("_1_1", STU1).get(0).getRegisteredRemoteId());

		// Once the table is dropped, the query gives an empty result instead of failing.
		dropTable();
		assertTrue(getRegisteredUsers("_1_1", INST).isEmpty());
	}
}
