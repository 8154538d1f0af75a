package blackboard.data.user;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the LMS host's API: a user, read from the stand-in table HOST_USERS. */
public class User {
	public static final DataType DATA_TYPE = new DataType("user");

	private final Id _id;
	private final String _userName, _givenName, _familyName, _emailAddress, _batchUid, _password;

	public User(ResultSet rs) throws SQLException {
		_id = Id.generateId(DATA_TYPE, rs.getString("id"));
		_userName = rs.getString("user_name");
		_givenName = rs.getString("given_name");
		_familyName = rs.getString("family_name");
		_emailAddress = rs.getString("email");
		_batchUid = rs.getString("batch_uid");
		_password = rs.getString("password");
	}

	public Id getId() { return _id; }
	public String getUserName() { return _userName; }
	public String getGivenName() { return _givenName; }
	public String getFamilyName() { return _familyName; }
	public String getEmailAddress() { return _emailAddress; }
	public String getBatchUid() { return _batchUid; }
	/** The password as the host stores it: hashed with SecurityUtil.getHashValue. */
	public String getPassword() { return _password; }
}
