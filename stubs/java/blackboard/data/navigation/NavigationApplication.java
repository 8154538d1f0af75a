package blackboard.data.navigation;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the LMS host's API: a course tool, from the stand-in table HOST_NAV_APPS. */
public class NavigationApplication {
	private final String _label;
	private final boolean _isCourseEnabled;

	public NavigationApplication(ResultSet rs) throws SQLException {
		_label = rs.getString("label");
		_isCourseEnabled = rs.getBoolean("course_enabled");
	}

	public String getLabel() { return _label; }
	public boolean isCourseEnabled() { return _isCourseEnabled; }
}
