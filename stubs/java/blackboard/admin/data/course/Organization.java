package blackboard.admin.data.course;

import blackboard.admin.data.IAdminObject;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the LMS host's API: an organization's admin row, from the stand-in table HOST_COURSES. */
public class Organization implements IAdminObject {
	private final RowStatus _rowStatus;

	public Organization(ResultSet rs) throws SQLException {
		_rowStatus = RowStatus.valueOf(rs.getString("row_status"));
	}

	public RowStatus getRowStatus() { return _rowStatus; }
}
