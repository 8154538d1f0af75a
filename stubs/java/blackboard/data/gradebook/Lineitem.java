package blackboard.data.gradebook;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the LMS host's API: a gradebook column of a course, kept in the stand-in table HOST_LINEITEMS. */
public class Lineitem {
	public static final DataType DATA_TYPE = new DataType("lineitem");

	private Id _id, _courseId;
	private String _name, _type;
	private float _pointsPossible;

	public Lineitem() {
	}

	public Lineitem(ResultSet rs) throws SQLException {
		_id = Id.generateId(DATA_TYPE, "_" + rs.getInt("pk") + "_1");
		_courseId = Id.generateId(Course.DATA_TYPE, rs.getString("course_id"));
		_name = rs.getString("name");
		_pointsPossible = rs.getFloat("points_possible");
		_type = rs.getString("type");
	}

	public Id getId() { return _id; }
	public void setId(Id id) { _id = id; }
	public Id getCourseId() { return _courseId; }
	public void setCourseId(Id courseId) { _courseId = courseId; }
	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public float getPointsPossible() { return _pointsPossible; }
	public void setPointsPossible(float pointsPossible) { _pointsPossible = pointsPossible; }
	public String getType() { return _type; }
	public void setType(String type) { _type = type; }
}
