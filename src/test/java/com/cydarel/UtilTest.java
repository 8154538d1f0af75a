/*
 * Checks the Util helpers against the example host. Request parameters give a value only when the
 * host has a matching course, content item or user. The base URL and the report file come from the
 * request and the plug-in folder, and instructor roles follow the saved settings. The text helpers
 * escape, URL-encode, build XML tags and hash.
 */
package com.cydarel;

import static host.ExampleHost.request;
import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.course.CourseMembership;

import java.io.File;

import org.junit.jupiter.api.Test;

class UtilTest extends HostTestBase {
	@Test
	void requestHelpersCheckWithTheHost() {
		assertEquals("_1_1", Util.getRequestCourseId(request("course_id", "_1_1")));
		// A course id the host doesn't hold gives null instead of the parameter.
		assertNull(Util.getRequestCourseId(request("course_id", "_9_1")));
		assertEquals("_1_1", Util.getRequestContentId(request("content_id", "_1_1")));
		assertNull(Util.getRequestContentId(request("content_id", "_9_1")));
		assertEquals("stu1", Util.getRequestUsername(request("userId", "stu1")));
		assertNull(Util.getRequestUsername(request("userId", "nobody")));
		// The user id comes back as an Id, compared here by its external string.
		assertEquals("_3_1", Util.getRequestUserId(request("userId", "_3_1")).toExternalString());
		assertNull(Util.getRequestUserId(request("userId", "_9_1")));
	}

	@Test
	void hostPlacesAndNames() {
		assertEquals("https://lms.school.example:8443/webapps/mac-cydarel-bb_bb60/",
				Util.getBaseURL(request("https", "lms.school.example", 8443)).toString());
		assertEquals("bb_bb60", Util.getExtensionPrefix());
		File download = Util.getDownloadFile("roster");
		assertEquals(new File(Util.getPluginDir(), "config" + File.separator + "reports"), download.getParentFile());
		// The name is the given prefix, an underscore, fourteen digits and .csv, placed in
		// config/reports under the plug-in folder.
		assertTrue(download.getName().matches("roster_\\d{14}\\.csv"));
		assertEquals("Teaching Assistant", Util.getCourseRoleNameForRoleIdentifier("T"));
		// An identifier with no known role name gives null.
		assertNull(Util.getCourseRoleNameForRoleIdentifier("X"));
	}

	@Test
	void rolesFollowSettings() throws Exception {
		Settings settings = Settings.getInstance();
		// Roles are a semicolon list, so with "P;T" a T member counts as an instructor, while S
		// stays a student.
		settings.setInstructorRoles("P;T");
		settings.persist();
		assertTrue(Util.isInstructor(new CourseMembership.Role("T")));
		assertFalse(Util.isInstructor(new CourseMembership.Role("S")));
		assertTrue(Util.isStudent(new CourseMembership.Role("S")));
		assertFalse(Util.isStudent(new CourseMembership.Role("P")));
		// Set back to "P" and saved, the value SettingsTest reads from the stored settings.
		settings.setInstructorRoles("P");
		settings.persist();
	}

	@Test
	void textHelpers() throws Exception {
		// The e followed by a combining accent becomes the single entity &eacute;, and the angle
		// brackets are escaped.
		assertEquals("&lt;b&gt;caf&eacute;&lt;/b&gt;", Util.cleanString("<b>cafe\u0301</b>"));
		assertEquals("a+b%26c", Util.encode("a b&c"));
		assertEquals("a b&c", Util.decode("a+b%26c"));
		assertEquals("", Util.encode(null));
		// The value is URL-encoded inside the tag, so the space becomes +.
		assertEquals("<name>J+Smith</name>", Util.makeXmlTag("name", "J Smith"));
		assertEquals("<none/>", Util.emptyXmlTag("none"));
		assertEquals("aW5zdA==", IntegrationManager.str2b64("inst"));
		// SHA-1 of "abc" as forty lowercase hex digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1Encoder.encode("abc"));
	}
}
