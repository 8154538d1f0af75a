/*
 * Represents one remote-ID registration of a user in a course. It can render an HTML "Remove" link
 * that points to deleteRegisteredRemote.jsp with the course, username and remote ID as query
 * parameters.
 */
package com.cydarel;

public class UserRegistration {
	private String _courseId = null;
	private String _courseCode = null;
	private String _registeredRemoteId = null;
	private String _registeredDate = null;
	private String _userId = null;
	private String _bbUsername = null;
	
	/**
	 * Values are stored as given, and none are checked for null.
	 */
	public UserRegistration(String courseId, String courseCode, String registeredRemoteId, String registeredDate, String userId, String bbUsername) {
		_courseId = courseId;
		_courseCode = courseCode;
		_registeredRemoteId = registeredRemoteId;
		_registeredDate = registeredDate;
		_userId = userId;
		_bbUsername = bbUsername;
	}

	/**
	 * @return the courseId
	 */
	public String getCourseId() {
		return _courseId;
	}

	/**
	 * @param courseId the courseId to set
	 */
	public void setCourseId(String courseId) {
		this._courseId = courseId;
	}


	public String getCourseCode() {
		return _courseCode;
	}

	public void setCourseCode(String courseCode) {
		this._courseCode = courseCode;
	}
	
	/**
	 * @return the registeredRemoteId
	 */
	public String getRegisteredRemoteId() {
		return _registeredRemoteId;
	}

	/**
	 * @param registeredRemoteId the registeredRemoteId to set
	 */
	public void setRegisteredRemoteId(String registeredRemoteId) {
		this._registeredRemoteId = registeredRemoteId;
	}

	/**
	 * @return the registeredDate
	 */
	public String getRegisteredDate() {
		return _registeredDate;
	}

	/**
	 * @param registeredDate the registeredDate to set
	 */
	public void setRegisteredDate(String registeredDate) {
		this._registeredDate = registeredDate;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return _userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this._userId = userId;
	}

	public String getBbUsername() {
		return _bbUsername;
	}
	
	/**
	 * Builds the anchor text, URL-encoding each value through Util.encode, so a null becomes
	 * empty. For example, course "_5_1", username "j doe" and remote "AB12" give the query
	 * "from=register.jsp%3F&course_id=_5_1&userId=j+doe&remoteId=AB12". The "from" value is
	 * written already encoded. The userId parameter carries the username, not the user ID field.
	 */
	public String getDeleteUrl()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<a href='deleteRegisteredRemote.jsp?");
		sb.append("from=");
		sb.append("register.jsp%3F");
		sb.append("&course_id=");
		sb.append(Util.encode(_courseId));
		sb.append("&userId=");
		sb.append(Util.encode(_bbUsername));
		sb.append("&remoteId=");
		sb.append(Util.encode(_registeredRemoteId));
		// The onClick handler returns false when the confirmation is cancelled, which stops the
		// browser from following the link.
		sb.append("' onClick=\"if (!(confirm('Are you sure you want to remove this i>clicker Remote ID registration?'))) return false;\">");
		sb.append("Remove</a>");
		return sb.toString();
	}
	
}
