/*
 * Exercises the course white list through CourseWhiteListManager's static methods against a fresh
 * host. It covers adding, updating and removing nickname rules, refusing malformed ones, and
 * matching course codes by prefix, suffix or delimited token. Each test starts from an empty list
 * with the list switched on, so a course that no rule matches is refused until the setting is
 * turned off.
 */
package com.cydarel;

import static com.cydarel.CourseWhiteListManager.*;
import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.course.Course;
import blackboard.persist.Id;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CourseWhiteListManagerTest extends HostTestBase {
	@BeforeEach
	void emptyEnabledList() throws Exception {
		// The list is read, then cleared, and the setting is persisted, so each test sees an
		// enabled, empty list whatever an earlier test left behind.
		getWhitelistedCourses();
		clearWhiteList();
		Settings settings = Settings.getInstance();
		settings.setIsWhiteListEnabled("true");
		settings.persist();
	}

	@Test
	void adminManagesRules() {
		assertTrue(addToWhiteList("bio", "BIO", "prefix", "", ""));
		assertTrue(isNickname("bio"));
		assertEquals("prefix", getItemByNickname("bio").getMatchType());
		// updateItem finds the rule by nickname, so it returns false for chem, which was never
		// added, as checked below.
		assertTrue(updateItem("bio", "F26", "suffix", "", ""));
		WhiteListItem item = getWhitelistedCourses().get(0);
		assertEquals("F26", item.getMatchValue());
		// The edit and delete links carry the nickname as their query value, so a rule is
		// addressed by nickname alone.
		assertEquals("<a href='EditCourseIdRule.jsp?nickname=bio'>bio</a>", item.getEditUrl());
		assertEquals("<a href='DeleteCourseIdRule.jsp?nickname=bio'>remove</a>", item.getDeleteUrl());
		assertFalse(updateItem("chem", "F26", "suffix", "", ""));

		deleteFromWhiteList("bio");
		assertFalse(isNickname("bio"));
		assertTrue(addToWhiteList("a", "x", "prefix", "", ""));
		assertTrue(addToWhiteList("b", "y", "prefix", "", ""));
		clearWhiteList();
		assertTrue(getWhitelistedCourses().isEmpty());
	}

	@Test
	void invalidRulesAreRefused() {
		// Each case breaks one rule: a long nickname, a quote in the nickname, a space in the
		// match value, an unknown match type, a two-character delimiter and a two-digit token
		// position. The last check confirms none of them was stored.
		assertFalse(addToWhiteList("far-too-long-name", "BIO", "prefix", "", ""));
		assertFalse(addToWhiteList("bio'", "BIO", "prefix", "", ""));
		assertFalse(addToWhiteList("bio", "BIO 101", "prefix", "", ""));
		assertFalse(addToWhiteList("bio", "BIO", "contains", "", ""));
		assertFalse(addToWhiteList("bio", "BIO", "delimiter", "-.", "1"));
		assertFalse(addToWhiteList("bio", "BIO", "delimiter", "-", "12"));
		assertNull(getItemByNickname("bad;name"));
		assertTrue(getWhitelistedCourses().isEmpty());
	}

	@Test
	void coursesMatchByPrefixSuffixOrToken() {
		// Matching ignores case: the rule value chem accepts CHEM-300.
		addToWhiteList("pre", "chem", "prefix", "", "");
		addToWhiteList("suf", "-S27", "suffix", "", "");
		// The token rule splits on - and compares token 1, counting from zero. BIO-101-F26 has 101
		// there and matches, while 101-BIO-F26 has BIO there and no other rule fits it.
		addToWhiteList("tok", "101", "delimiter", "-", "1");
		assertTrue(isMatchingCourse("CHEM-300"));
		assertTrue(isMatchingCourse("HIST-200-S27"));
		assertTrue(isMatchingCourse("BIO-101-F26"));
		assertFalse(isMatchingCourse("101-BIO-F26"));
		// The Id form looks the course up first; _1_1 is BIO-101-F26 in the seed data, while _3_1
		// gives no match.
		assertTrue(isMatchingCourseGivenId(Id.generateId(Course.DATA_TYPE, "_1_1")));
		assertFalse(isMatchingCourseGivenId(Id.generateId(Course.DATA_TYPE, "_3_1")));
	}

	@Test
	void everyCourseMatchesWhileDisabled() throws Exception {
		// With the list on and no rule matching, the course is refused; switching the setting off
		// lets every course through without touching the rules.
		assertFalse(isMatchingCourse("CLUB-CHESS"));
		Settings settings = Settings.getInstance();
		settings.setIsWhiteListEnabled("false");
		settings.persist();
		assertTrue(isMatchingCourse("CLUB-CHESS"));
	}
}
