/*
 * Drives grade uploads end to end through IntegrationManager.putGrades, which takes base64 text,
 * and reads the host tables directly with SQL. A good upload creates each gradebook column once
 * and replaces earlier scores, and each faulty upload must leave the stored scores unchanged.
 */
package com.cydarel;

import static host.ExampleHost.request;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class GradesManagerTest extends HostTestBase {
	/**
	 * Joins each score to its column, membership and user, giving one line per score in user and
	 * then column order. The lineitem join rebuilds the Id text form _pk_1 from the column's key.
	 */
	static final String GRADEBOOK = "SELECT u.user_name || ' ' || l.name || ' ' || l.points_possible || ' ' || l.type || ' ' || s.grade"
			+ " FROM HOST_SCORES s JOIN HOST_LINEITEMS l ON s.lineitem_id = '_' || l.pk || '_1'"
			+ " JOIN HOST_MEMBERSHIPS m ON m.id = s.course_membership_id JOIN HOST_USERS u ON u.id = m.user_id"
			+ " ORDER BY u.user_name, l.name";

	/**
	 * Builds a gradebook of two users with two poll columns each; only stu1's Poll 1 score and the
	 * second user's name vary. The document, requester name and password are each sent
	 * base64-encoded.
	 */
	private static String upload(String course, String stu1Poll1, String secondUser, String requester, String password) {
		String xml = "<coursegradebook courseid=\"" + course + "\">"
				+ "<user id=\"stu1\" usertype=\"S\"><lineitem name=\"Poll 1\" pointspossible=\"10\" type=\"Polling\" score=\"" + stu1Poll1 + "\"/>"
				+ "<lineitem name=\"Poll 2\" pointspossible=\"5\" type=\"Polling\" score=\"4\"/></user>"
				+ "<user id=\"" + secondUser + "\" usertype=\"S\"><lineitem name=\"Poll 1\" pointspossible=\"10\" type=\"Polling\" score=\"9\"/>"
				+ "<lineitem name=\"Poll 2\" pointspossible=\"5\" type=\"Polling\" score=\"5\"/></user></coursegradebook>";
		return IntegrationManager.putGrades("", b64(xml), b64(requester), b64(password), request());
	}

	@Test
	void instructorUploadsGradesThenReplacesOne() throws Exception {
		assertEquals(IntegrationManagerTest.OK, upload("BIO-101-F26", "7", "stu2", "inst", "teach"));
		assertEquals(List.of("stu1 Poll 1 10.0 Polling 7", "stu1 Poll 2 5.0 Polling 4",
				"stu2 Poll 1 10.0 Polling 9", "stu2 Poll 2 5.0 Polling 5"), column(GRADEBOOK));

		// Sending stu1's Poll 1 as 8 replaces the 7 instead of adding a row. No third column is
		// made because both column names already exist.
		assertEquals(IntegrationManagerTest.OK, upload("BIO-101-F26", "8", "stu2", "inst", "teach"));
		assertEquals("stu1 Poll 1 10.0 Polling 8", column(GRADEBOOK).get(0));
		assertEquals(List.of("2"), column("SELECT COUNT(*) FROM HOST_LINEITEMS"));
	}

	@Test
	void badUploadsWriteNothing() throws Exception {
		int scores = column(GRADEBOOK).size();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><errors><userDoesNotExistErrors><user id=\"nobody\"/>"
				+ "</userDoesNotExistErrors></errors>", upload("BIO-101-F26", "1", "nobody", "inst", "teach"));
		// Both users exist but neither is listed as a member of CHEM-200-F26, so both appear under
		// membershipErrors in document order.
		assertTrue(upload("CHEM-200-F26", "1", "stu2", "inst", "teach").endsWith("<errors><membershipErrors>"
				+ "<user id=\"stu1\"/><user id=\"stu2\"/></membershipErrors></errors>"));
		assertTrue(upload("NO-SUCH", "1", "stu2", "inst", "teach")
				.endsWith("<errors courseid=\"NO-SUCH\"><courseErrors>UnrecognizedCourseId</courseErrors></errors>"));
		assertTrue(upload("BIO-101-F26", "1", "stu2", "ta", "assist")
				.endsWith("<errors courseid=\"BIO-101-F26\"><courseErrors>RequesterNotInstructor</courseErrors></errors>"));
		// An unclosed root element fails to parse, and the outer catch turns the exception message
		// into a genericErrors reply.
		assertTrue(IntegrationManager.putGrades("", b64("<coursegradebook"), b64("inst"), b64("teach"), request())
				.contains("<errors><genericErrors><error>"));
		// No failing case stored a score: the count is unchanged and the value 1 sent in each
		// upload never appears.
		assertEquals(scores, column(GRADEBOOK).size());
		assertFalse(column(GRADEBOOK).contains("stu1 Poll 1 10.0 Polling 1"));
	}
}
