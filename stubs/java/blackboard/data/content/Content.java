package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the LMS host's API: a content item, from the stand-in table HOST_CONTENTS. */
public class Content {
	public static final DataType DATA_TYPE = new DataType("content");

	private final Id _id;

	public Content(ResultSet rs) throws SQLException {
		_id = Id.generateId(DATA_TYPE, rs.getString("id"));
	}

	public Id getId() { return _id; }
}
