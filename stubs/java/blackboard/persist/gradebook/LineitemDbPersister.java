package blackboard.persist.gradebook;

import blackboard.data.gradebook.Lineitem;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Stand-in for the LMS host's API: adds a gradebook column and gives it its id. */
public class LineitemDbPersister {
	public static class Default {
		public static LineitemDbPersister getInstance() {
			return new LineitemDbPersister();
		}
	}

	/**
	 * Always inserts a new row, even for a column that already has an id, so a second persist adds
	 * a duplicate column.
	 */
	public void persist(Lineitem item) throws PersistenceException {
		try (PreparedStatement statement = ConnectionManager.getDefaultConnection().prepareStatement(
				"INSERT INTO HOST_LINEITEMS (course_id, name, points_possible, type) VALUES (?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, item.getCourseId().toExternalString());
			statement.setString(2, item.getName());
			statement.setFloat(3, item.getPointsPossible());
			statement.setString(4, item.getType());
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				keys.next();
				item.setId(Id.generateId(Lineitem.DATA_TYPE, "_" + keys.getInt(1) + "_1"));
			}
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage());
		}
	}
}
