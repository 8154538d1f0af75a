package com.cydarel;

/**
 * One row of the instructor's course report: a member's registration, or a "no registrations"
 * row, with the member's names, e-mail address and course role.
 */
public class Registration extends UserRegistration {
	private String _familyName = null;
	private String _givenName = null;
	private String _email = null;
	private String _roleName = null;
	private String _roleId = null;

	public Registration(String courseId, String courseCode, String registeredRemoteId, String registeredDate,
			String userId, String bbUsername, String familyName, String givenName, String email,
			String roleName, String roleId) {
		super(courseId, courseCode, registeredRemoteId, registeredDate, userId, bbUsername);
		_familyName = familyName;
		_givenName = givenName;
		_email = email;
		_roleName = roleName;
		_roleId = roleId;
	}

	public String getFamilyName() {
		return _familyName;
	}

	public String getGivenName() {
		return _givenName;
	}

	public String getEmail() {
		return _email;
	}

	public String getRoleName() {
		return _roleName;
	}

	public String getRoleId() {
		return _roleId;
	}
}
