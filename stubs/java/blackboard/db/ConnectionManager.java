package blackboard.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the LMS host's API: hands out one JDBC connection to an embedded H2 database, kept
 * open for the life of the process. The system property "host.db.url" sets its URL (default: a
 * file database under target/host); a new database gets the host's tables from host-seed.sql.
 */
public class ConnectionManager {
	private static Connection _connection;
	private static String _url;

	public static synchronized Connection getDefaultConnection() throws SQLException {
		String url = System.getProperty("host.db.url",
				"jdbc:h2:" + new File("target/host/hostdb").getAbsolutePath());
		if (_connection == null || _connection.isClosed() || !url.equals(_url)) {
			if (_connection != null)
				_connection.close();
			_connection = DriverManager.getConnection(url, "sa", "");
			_url = url;
			try (Statement statement = _connection.createStatement();
					ResultSet tables = statement.executeQuery(
							"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'HOST_USERS'")) {
				tables.next();
				if (tables.getInt(1) == 0)
					statement.execute("RUNSCRIPT FROM 'classpath:/host-seed.sql'");
			}
		}
		return _connection;
	}

	/** The connection stays open for the next caller. */
	public static void releaseDefaultConnection(Connection connection) {
	}
}
