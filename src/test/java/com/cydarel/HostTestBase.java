package com.cydarel;

import blackboard.db.ConnectionManager;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

/**
 * Each test class runs on its own in-memory copy of the stand-in host's seed data and its own
 * host folder, with instructor role "P" and student role "S" mapped and the white list off.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class HostTestBase {
	@BeforeAll
	void freshHost() throws Exception {
		String name = getClass().getSimpleName();
		System.setProperty("host.db.url", "jdbc:h2:mem:" + name);
		File dir = new File("target/test-host/" + name);
		deleteAll(dir);
		System.setProperty("host.dir", dir.getPath());
		Settings settings = Settings.getInstance();
		settings.setInstructorRoles("P");
		settings.setStudentRoles("S");
		settings.setIsWhiteListEnabled("false");
		settings.persist();
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		file.delete();
	}

	static String b64(String text) {
		return IntegrationManager.str2b64(text);
	}

	/** The first column of each row the query gives, as text. */
	static List<String> column(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Statement statement = ConnectionManager.getDefaultConnection().createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next())
				values.add(rs.getString(1));
		}
		return values;
	}
}
