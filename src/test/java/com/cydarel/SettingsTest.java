/*
 * Checks that admin settings saved with persist come back from a fresh getInstance, and that
 * resetAll brings back the defaults. It also checks that SSOKeyManager keeps one twelve-character
 * key per user id until getNewSSO replaces it.
 */
package com.cydarel;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.user.User;
import blackboard.persist.Id;

import org.junit.jupiter.api.Test;

class SettingsTest extends HostTestBase {
	@Test
	void adminSettingsAreKeptAndReset() throws Exception {
		Settings settings = Settings.getInstance();
		settings.setInstitution("North College");
		settings.setService("http://localhost:8099");
		settings.setLoggingLevel(Settings.LOGGING_BASIC);
		settings.setIncludeCoursesAndOrganizations(Settings.INCLUDE_ORGANIZATIONS);
		settings.setSharing(Settings.SHARE);
		// another caller's getInstance (every log line makes one) leaves these unsaved values alone
		Util.appendToLogFile("saving settings", true);
		settings.persist();

		Settings again = Settings.getInstance();
		assertEquals("North College", again.getInstitution());
		// The address was stored without a trailing slash and comes back with one.
		assertEquals("http://localhost:8099/", again.getService());
		assertEquals(Settings.LOGGING_BASIC, again.getLoggingLevel());
		assertEquals(Settings.INCLUDE_ORGANIZATIONS, again.getIncludeCoursesAndOrganizations());
		assertEquals(Settings.SHARE, again.getSharing());
		// Instructor roles are not set in this test, so this checks the value already stored.
		assertEquals("P", again.getInstructorRoles());

		// After resetAll, a fresh instance shows the defaults: empty institution and roles, no
		// logging, both courses and organizations included, and the whitelist flag as the string
		// "true".
		again.resetAll();
		Settings reset = Settings.getInstance();
		assertEquals("", reset.getInstitution());
		assertEquals(Settings.LOGGING_NONE, reset.getLoggingLevel());
		assertEquals(Settings.INCLUDE_COURSES_AND_ORGANIZATIONS, reset.getIncludeCoursesAndOrganizations());
		assertEquals("", reset.getInstructorRoles());
		assertEquals("true", reset.getIsWhiteListEnabled());
	}

	@Test
	void ssoKeyIsKeptUntilReplaced() {
		Id inst = Id.generateId(User.DATA_TYPE, "_1_1");
		String first = SSOKeyManager.getSSO(inst);
		// A key is exactly twelve letters or digits.
		assertTrue(first.matches("[A-Za-z0-9]{12}"));
		// A second call for the same id returns the stored key, while another user id gets a
		// different one.
		assertEquals(first, SSOKeyManager.getSSO(inst));
		assertNotEquals(first, SSOKeyManager.getSSO(Id.generateId(User.DATA_TYPE, "_2_1")));

		// getNewSSO makes a new key, and later getSSO calls return it instead of the first.
		String second = SSOKeyManager.getNewSSO(inst);
		assertNotEquals(first, second);
		assertEquals(second, SSOKeyManager.getSSO(inst));
	}
}
