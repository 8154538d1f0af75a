/*
 * Shared string names for XML documents: the declaration header, plus element and attribute names
 * for course enrollment, course gradebook and registration documents. Any producer or parser of
 * these documents has to match these strings exactly, since XML names are case-sensitive.
 */
package com.cydarel;

public class Constants
{
	// Configuration Tags and Attributes
	public final static String XML_DECLARATION =
		"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	
	// Course Enrollment Tags and Attributes
	public final static String COURSE_ENROLLMENT_TAG = "courseenrollment";
	/**
	 * Several constants share a value across groups, such as "courseid", "user" and "id" in both
	 * enrollment and gradebook; changing one group's constant leaves the other's unchanged.
	 */
	public final static String COURSE_ENROLLMENT_COURSE_ID_ATTRIBUTE = "courseid";
	public final static String COURSE_ENROLLMENT_USER_TAG = "user";
	public final static String COURSE_ENROLLMENT_USER_ID_ATTRIBUTE = "id";
	/**
	 * Enrollment uses "userType" with a capital T, while the gradebook's user-type attribute is
	 * "usertype"; in XML these are two different names.
	 */
	public final static String COURSE_ENROLLMENT_USER_USER_TYPE_ATTRIBUTE = "userType";
	public final static String COURSE_ENROLLMENT_USER_FIRST_NAME_ATTRIBUTE = "firstname";
	public final static String COURSE_ENROLLMENT_USER_LAST_NAME_ATTRIBUTE = "lastname";
	public final static String COURSE_ENROLLMENT_USER_EMAIL_ID_ATTRIBUTE = "emailid";
	public final static String COURSE_ENROLLMENT_USER_UNIQUE_ID_ATTRIBUTE = "uniqueid";
	public final static String COURSE_ENROLLMENT_USER_CLICKER_ID_ATTRIBUTE = "clickerid";
	public final static String COURSE_ENROLLMENT_USER_WHEN_ADDED_ATTRIBUTE = "whenadded";
	
	// Course Gradebook Tags and Attributes
	public final static String COURSE_GRADEBOOK_TAG = "coursegradebook";
	public final static String COURSE_GRADEBOOK_COURSE_ID_ATTRIBUTE= "courseid";
	public final static String COURSE_ENROLLMENT_UNLOADABLE_USERS_ATTRIBUTE = "unloadable_users";
	public final static String COURSE_GRADEBOOK_USER_TAG = "user";
	public final static String COURSE_GRADEBOOK_USER_ID_ATTRIBUTE = "id";
	public final static String COURSE_GRADEBOOK_USER_USERTYPE_ATTRIBUTE = "usertype";
	public final static String COURSE_GRADEBOOK_LINEITEM_TAG = "lineitem";
	public final static String COURSE_GRADEBOOK_LINEITEM_NAME_ATTRIBUTE = "name";
	public final static String COURSE_GRADEBOOK_LINEITEM_POINTS_POSSIBLE_ATTRIBUTE = "pointspossible";
	public final static String COURSE_GRADEBOOK_LINEITEM_TYPE_ATTRIBUTE = "type";
	public final static String COURSE_GRADEBOOK_LINEITEM_SCORE_ATTRIBUTE = "score";
	
	// Registration and User Tags and Attributes
	public final static String REGISTRATION_TAG = "Register";
	/**
	 * Registration names are capitalised, as in "CourseID" and "ClickerID", and the per-user
	 * element is the single letter "S", unlike the lower-case names above.
	 */
	public final static String REGISTRATION_COURSE_ID_ATTRIBUTE = "CourseID";
	public final static String REGISTRATION_USER_TAG = "S";
	public final static String REGISTRATION_USER_ID_ATTRIBUTE = "StudentID";
	public final static String REGISTRATION_USER_CLICKER_ID_ATTRIBUTE = "ClickerID";
}
