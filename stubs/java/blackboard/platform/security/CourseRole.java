package blackboard.platform.security;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the LMS host's API: a course role and its name, from the stand-in table HOST_COURSE_ROLES. */
public class CourseRole {
	private final String _identifier, _courseName;

	public CourseRole(ResultSet rs) throws SQLException {
		_identifier = rs.getString("identifier");
		_courseName = rs.getString("course_name");
	}

	public String getIdentifier() { return _identifier; }
	public String getCourseName() { return _courseName; }
}
