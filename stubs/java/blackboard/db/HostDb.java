package blackboard.db;

import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LMS host's API: the stand-in's own access to its tables, shared by its loaders
 * and persisters. Values always go in as parameters.
 */
public class HostDb {
	public interface Row<T> {
		T read(ResultSet rs) throws SQLException;
	}

	public static <T> List<T> list(Row<T> row, String sql, Object... args) throws PersistenceException {
		try (PreparedStatement statement = prepare(sql, args); ResultSet rs = statement.executeQuery()) {
			List<T> list = new ArrayList<T>();
			while (rs.next())
				list.add(row.read(rs));
			return list;
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage());
		}
	}

	/** The single row the query finds; PersistenceException when there is none. */
	public static <T> T one(Row<T> row, String sql, Object... args) throws PersistenceException {
		List<T> list = list(row, sql, args);
		if (list.isEmpty())
			throw new PersistenceException("No row for " + java.util.Arrays.toString(args));
		return list.get(0);
	}

	public static int update(String sql, Object... args) throws PersistenceException {
		try (PreparedStatement statement = prepare(sql, args)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage());
		}
	}

	private static PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement statement = ConnectionManager.getDefaultConnection().prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			statement.setObject(i + 1, args[i]);
		return statement;
	}
}
