package blackboard.platform.config;

import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the LMS host's API: host properties from the stand-in table HOST_PROPERTIES, and
 * the host folder, set by the system property "host.dir" (default target/host).
 */
public class ConfigurationService {
	public String getBbProperty(String name, String defaultValue) {
		try {
			List<String> values = HostDb.list(rs -> rs.getString(1), "SELECT prop_value FROM HOST_PROPERTIES WHERE name = ?", name);
			return values.isEmpty() ? defaultValue : values.get(0);
		} catch (PersistenceException e) {
			return defaultValue;
		}
	}

	public File getBlackboardDir() {
		File dir = new File(System.getProperty("host.dir", "target/host")).getAbsoluteFile();
		dir.mkdirs();
		return dir;
	}
}
