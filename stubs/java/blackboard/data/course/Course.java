package blackboard.data.course;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the LMS host's API: a course or organization, from the stand-in table HOST_COURSES. */
public class Course {
	public static final DataType DATA_TYPE = new DataType("course");

	private final Id _id;
	private final String _courseId, _title, _batchUid;
	private final boolean _isAvailable, _isOrganization;

	public Course(ResultSet rs) throws SQLException {
		_id = Id.generateId(DATA_TYPE, rs.getString("id"));
		_courseId = rs.getString("course_id");
		_title = rs.getString("title");
		_isAvailable = rs.getBoolean("is_available");
		_batchUid = rs.getString("batch_uid");
		_isOrganization = rs.getBoolean("is_organization");
	}

	public Id getId() { return _id; }
	public String getCourseId() { return _courseId; }
	public String getTitle() { return _title; }
	public boolean getIsAvailable() { return _isAvailable; }
	public String getBatchUid() { return _batchUid; }
	public boolean isOrganization() { return _isOrganization; }
}
