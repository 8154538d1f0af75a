package host;

import blackboard.db.ConnectionManager;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The example host's helpers (used by stubs/host.jsh and the tests): the request the host's pages
 * would hand the code, and a look into the stand-in host's tables.
 */
public class ExampleHost {
	/** A request to http://localhost:8080 carrying the given parameters, as name, value, name, value... */
	public static HttpServletRequest request(String... nameValues) {
		return request("http", "localhost", 8080, nameValues);
	}

	public static HttpServletRequest request(String scheme, String serverName, int serverPort, String... nameValues) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			parameters.put(nameValues[i], nameValues[i + 1]);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter": return parameters.get(args[0]);
					case "getScheme": return scheme;
					case "getServerName": return serverName;
					case "getServerPort": return serverPort;
					case "toString": return scheme + "://" + serverName + ":" + serverPort + "/?" + parameters;
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/** Runs a query on the host's database and prints its rows, one a line, columns split by " | ". */
	public static void sql(String query) throws SQLException {
		try (Statement statement = ConnectionManager.getDefaultConnection().createStatement();
				ResultSet rs = statement.executeQuery(query)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder line = new StringBuilder();
				for (int i = 1; i <= columns; i++)
					line.append(i > 1 ? " | " : "").append(rs.getString(i));
				System.out.println(line);
			}
		}
	}
}
