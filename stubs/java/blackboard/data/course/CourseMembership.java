package blackboard.data.course;

import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the LMS host's API: a user's role in a course, from the stand-in table HOST_MEMBERSHIPS. */
public class CourseMembership {
	public static final DataType DATA_TYPE = new DataType("course_membership");

	/** A course role by its identifier, such as "P" (instructor) or "S" (student). */
	public static class Role {
		private final String _identifier;

		public Role(String identifier) {
			_identifier = identifier;
		}

		public String getIdentifier() {
			return _identifier;
		}
	}

	private final Id _id, _courseId, _userId;
	private final Role _role;
	private final boolean _isAvailable;

	public CourseMembership(ResultSet rs) throws SQLException {
		_id = Id.generateId(DATA_TYPE, rs.getString("id"));
		_courseId = Id.generateId(Course.DATA_TYPE, rs.getString("course_id"));
		_userId = Id.generateId(User.DATA_TYPE, rs.getString("user_id"));
		_role = new Role(rs.getString("role"));
		_isAvailable = rs.getBoolean("is_available");
	}

	public Id getId() { return _id; }
	public Id getCourseId() { return _courseId; }
	public Id getUserId() { return _userId; }
	public Role getRole() { return _role; }
	public boolean getIsAvailable() { return _isAvailable; }
}
