/*
 * Calls IntegrationManager's web-service entry points the way a remote client does and compares
 * the XML replies. Each call carries base64 user names and passwords, a hashed shared key and a
 * host request. The setup resets the key, role mapping, course filter, titles, white list and
 * logging before each test, so a test that changes a setting affects only itself. Replies are read
 * either whole, against OK, or by the text inside their code element.
 */
package com.cydarel;

import static com.cydarel.IntegrationManager.*;
import static host.ExampleHost.request;
import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntegrationManagerTest extends HostTestBase {
	/**
	 * The whole success reply, the XML declaration followed by an empty success element;
	 * GradesManagerTest compares against it too.
	 */
	static final String OK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><success/>";
	/**
	 * User Ids in the seed data: _1_1 is the instructor inst and _3_1 is the student stu1.
	 */
	static final Id INST = Id.generateId(User.DATA_TYPE, "_1_1");
	static final Id STU1 = Id.generateId(User.DATA_TYPE, "_3_1");

	private Settings settings;

	/** Every test starts with no key, both courses and organizations, plain titles, no white list, no registrations. */
	@BeforeEach
	void plainSettings() throws Exception {
		// Registrations are dropped along with the settings reset, so roster and upload tests
		// start from none.
		RegistrationManager.dropTable();
		settings = Settings.getInstance();
		settings.setKey("");
		settings.setInstructorRoles("P");
		settings.setIncludeCoursesAndOrganizations(Settings.INCLUDE_COURSES_AND_ORGANIZATIONS);
		settings.setUseCompoundCourseTitles("");
		settings.setIsWhiteListEnabled("false");
		settings.setLoggingLevel(Settings.LOGGING_NONE);
		settings.persist();
	}

	private static String code(String answer) {
		// Keeps only the text between <code> and </code>. A reply without that element comes back
		// whole, so a success reply never equals an error code.
		return answer.replaceAll(".*<code>(.*)</code>.*", "$1");
	}

	@Test
	void verifyKey() throws Exception {
		// Keys are passed through SHA1Encoder.encode rather than as plain text. With no instructor
		// role mapped, the reply is NoRoleMappingAvailable.
		settings.setInstructorRoles("");
		settings.persist();
		assertEquals("NoRoleMappingAvailable", code(getVerifyKey(SHA1Encoder.encode(""))));
		settings.setInstructorRoles("P");
		settings.setKey("campus-key");
		settings.persist();
		assertEquals(OK, getVerifyKey(SHA1Encoder.encode("campus-key")));
		assertEquals("UnrecognizedKey", code(getVerifyKey(SHA1Encoder.encode("other-key"))));
	}

	@Test
	void versionsComeFromTheHost() {
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><versions><bbversion>9.1.110082.0</bbversion>"
				+ "<b2version>2.4.1</b2version></versions>", getVersions("", request()));
	}

	@Test
	void instructorSignsIn() {
		// Each failure has its own code: a wrong password, a valid user who is not an instructor,
		// and an unknown name. getUser with an empty key signs in the same way as getVerifyUser.
		assertEquals(OK, getVerifyUser(b64("inst"), b64("teach"), request()));
		assertEquals(OK, getUser("", b64("inst"), b64("teach"), request()));
		assertEquals("UnrecognizedPassword", code(getVerifyUser(b64("inst"), b64("learn1"), request())));
		assertEquals("UserNotInstructor", code(getVerifyUser(b64("stu1"), b64("learn1"), request())));
		assertEquals("UnrecognizedUsername", code(getVerifyUser(b64("nobody"), b64("teach"), request())));
	}

	@Test
	void signInWithKeyUsesTheSsoKey() throws Exception {
		settings.setKey("campus-key");
		settings.persist();
		String key = SHA1Encoder.encode("campus-key");
		// Once a key is set, plain password sign-in is refused with SsoInUse. getUser must then
		// carry the hashed key and, as the password, the user's value from SSOKeyManager.getSSO,
		// so the real password is refused and so is a wrong key.
		assertEquals("SsoInUse", code(getVerifyUser(b64("inst"), b64("teach"), request())));
		assertEquals(OK, getUser(key, b64("inst"), b64(SSOKeyManager.getSSO(INST)), request()));
		assertEquals("UnrecognizedPassword", code(getUser(key, b64("inst"), b64("teach"), request())));
		assertEquals("UnrecognizedKey", code(getUser("wrong", b64("inst"), b64(SSOKeyManager.getSSO(INST)), request())));
	}

	@Test
	void instructorListsCourses() throws Exception {
		String both = getCourses("", b64("inst"), b64("teach"), request());
		// All three are listed while both kinds are included. A course carrying an Error attribute
		// is still listed, with published set to false.
		assertTrue(both.contains("<course id=\"BIO-101-F26\" name=\"Biology\" usertype=\"I\" created=\"\" published=\"true\"/>"));
		assertTrue(both.contains("<course id=\"CHEM-200-F26\" name=\"Chemistry\" usertype=\"I\" created=\"\" published=\"false\" Error=\"Unavailable\"/>"));
		assertTrue(both.contains("<course id=\"CLUB-CHESS\" name=\"Chess Club\" usertype=\"I\" created=\"\" published=\"false\" Error=\"Unenabled\"/>"));

		// Limiting to courses drops the organization CLUB-CHESS, and compound titles put the code
		// before the name, as in BIO-101-F26: Biology.
		settings.setIncludeCoursesAndOrganizations(Settings.INCLUDE_COURSES);
		settings.setUseCompoundCourseTitles("true");
		settings.persist();
		String courses = getCourses("", b64("inst"), b64("teach"), request());
		assertTrue(courses.contains("name=\"BIO-101-F26: Biology\""));
		assertTrue(courses.contains("CHEM-200-F26"));
		assertFalse(courses.contains("CLUB-CHESS"));

		settings.setIncludeCoursesAndOrganizations(Settings.INCLUDE_ORGANIZATIONS);
		settings.persist();
		String organizations = getCourses("", b64("inst"), b64("teach"), request());
		assertTrue(organizations.contains("CLUB-CHESS"));
		assertFalse(organizations.contains("BIO-101-F26"));
		assertFalse(organizations.contains("CHEM-200-F26"));
	}

	@Test
	void whiteListLimitsCourses() throws Exception {
		// With the list on, only the bio prefix rule is left after clearing, so only BIO-101-F26
		// is returned; the lowercase rule still matches the uppercase code.
		settings.setIsWhiteListEnabled("true");
		settings.persist();
		CourseWhiteListManager.clearWhiteList();
		CourseWhiteListManager.getWhitelistedCourses();
		CourseWhiteListManager.addToWhiteList("biology", "bio", "prefix", "", "");
		String courses = getCourses("", b64("inst"), b64("teach"), request());
		assertTrue(courses.contains("BIO-101-F26"));
		assertFalse(courses.contains("CHEM-200-F26"));
		assertFalse(courses.contains("CLUB-CHESS"));
	}

	@Test
	void instructorFetchesRoster() {
		// Two remotes for one student come back as one user element, with the ids and the dates
		// each joined by commas.
		RegistrationManager.addRegistration(STU1, "01020300", "_1_1");
		RegistrationManager.addRegistration(STU1, "11223300", "_1_1");
		String today = new SimpleDateFormat("MMM/dd/yyyy").format(new Date());
		String roster = getRoster("", b64("BIO-101-F26"), b64("inst"), b64("teach"), request());
		// Ids of users the host cannot load go into unloadable_users, each followed by a comma,
		// and stu3 is not listed among the users.
		assertTrue(roster.contains("<courseenrollment courseid=\"BIO-101-F26\" unloadable_users=\"_5_1,\">"), roster);
		assertTrue(roster.contains("id=\"inst\" lastname=\"Lovelace\" uniqueid=\"inst\" userType=\"I\""));
		assertTrue(roster.contains("<user clickerid=\"01020300,11223300\" emailid=\"grace@school.example\" firstname=\"Grace\" id=\"stu1\""
				+ " lastname=\"Hopper\" uniqueid=\"stu1\" userType=\"S\" whenadded=\"" + today + "," + today + "\"/>"));
		assertFalse(roster.contains("stu3"));

		assertEquals("UnrecognizedCourseId", code(getRoster("", b64("NO-SUCH"), b64("inst"), b64("teach"), request())));
		assertEquals("UserNotInstructor", code(getRoster("", b64("BIO-101-F26"), b64("ta"), b64("assist"), request())));
	}

	@Test
	void instructorUploadsRegistrations() throws Exception {
		String xml = "<Register CourseID=\"BIO-101-F26\"><S StudentID=\"stu1\" ClickerID=\"0A0B0100,AABB1100\"/></Register>";
		// Registration uploads go through Util.encode before base64, unlike grade uploads. Two ids
		// in one ClickerID attribute make two registrations.
		assertEquals(OK, putRegistrations("", b64(Util.encode(xml)), b64("inst"), b64("teach"), request()));
		assertEquals(2, RegistrationManager.getUserRegistrations("_1_1", STU1).size());
	}

	@Test
	void registrationUploadIsAllOrNothing() throws Exception {
		// The upload holds one good entry, one unknown user and one id with a bad checksum. The
		// reply lists both faults grouped by kind, and the good entry for stu2 is not stored
		// either.
		String xml = "<Register CourseID=\"BIO-101-F26\"><S StudentID=\"stu2\" ClickerID=\"44551100\"/>"
				+ "<S StudentID=\"nobody\" ClickerID=\"01020300\"/><S StudentID=\"stu1\" ClickerID=\"01020301\"/></Register>";
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><errors><userDoesNotExistErrors><S StudentID=\"nobody\"/>"
				+ "</userDoesNotExistErrors><clickerIdChecksumErrors><S ClickerID=\"01020301\"/></clickerIdChecksumErrors></errors>",
				putRegistrations("", b64(Util.encode(xml)), b64("inst"), b64("teach"), request()));
		assertTrue(RegistrationManager.getRegisteredUsers("_1_1", INST).stream().noneMatch("stu2"::equals));

		// An id already held by stu1 in this course is refused for stu2 under
		// alreadyRegisteredErrors.
		RegistrationManager.addRegistration(STU1, "01020300", "_1_1");
		String taken = "<Register CourseID=\"BIO-101-F26\"><S StudentID=\"stu2\" ClickerID=\"01020300\"/></Register>";
		assertTrue(putRegistrations("", b64(Util.encode(taken)), b64("inst"), b64("teach"), request())
				.endsWith("<errors><alreadyRegisteredErrors><S ClickerID=\"01020300\"/></alreadyRegisteredErrors></errors>"));

		// Course and requester faults are reported as in grade uploads, but here the course
		// attribute is spelled CourseID, as in the request, where grade replies use courseid.
		String notInCourse = "<Register CourseID=\"CHEM-200-F26\"><S StudentID=\"stu1\" ClickerID=\"44551100\"/></Register>";
		assertTrue(putRegistrations("", b64(Util.encode(notInCourse)), b64("inst"), b64("teach"), request())
				.endsWith("<errors><membershipErrors><S StudentID=\"stu1\"/></membershipErrors></errors>"));
		String unknownCourse = "<Register CourseID=\"NO-SUCH\"><S StudentID=\"stu1\" ClickerID=\"44551100\"/></Register>";
		assertTrue(putRegistrations("", b64(Util.encode(unknownCourse)), b64("inst"), b64("teach"), request())
				.endsWith("<errors CourseID=\"NO-SUCH\"><courseErrors>UnrecognizedCourseId</courseErrors></errors>"));
		String byAssistant = "<Register CourseID=\"BIO-101-F26\"><S StudentID=\"stu1\" ClickerID=\"44551100\"/></Register>";
		assertTrue(putRegistrations("", b64(Util.encode(byAssistant)), b64("ta"), b64("assist"), request())
				.endsWith("<courseErrors>RequesterNotInstructor</courseErrors></errors>"));
	}

	@Test
	void debugLogFollowsLoggingLevel() throws Exception {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// At detailed level, a line passed with true is written to the dated debug log, and
		// getDebugLogFileURL for that day returns text containing it.
		settings.setLoggingLevel(Settings.LOGGING_DETAILED);
		settings.persist();
		Util.appendToLogFile("detailed line", true);
		assertTrue(getDebugLogFileURL("", request(), today).contains("\tdetailed line\n"));

		settings.setLoggingLevel(Settings.LOGGING_BASIC);
		settings.persist();
		// At basic level only lines passed with false reach the plain log, and at level none
		// nothing does. Basic lines do not reach the debug log, and a day with no log gives an
		// empty string.
		Util.appendToLogFile("basic line", false);
		Util.appendToLogFile("basic error", true);
		settings.setLoggingLevel(Settings.LOGGING_NONE);
		settings.persist();
		Util.appendToLogFile("silent line", false);

		String plain = Files.readString(Util.getLogFile().toPath());
		assertTrue(plain.contains("\tbasic line\n"));
		assertFalse(plain.contains("basic error"));
		assertFalse(plain.contains("silent line"));
		assertFalse(getDebugLogFileURL("", request(), today).contains("basic line"));
		assertEquals("", getDebugLogFileURL("", request(), "1999-01-01"));
	}
}
