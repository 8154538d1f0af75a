package blackboard.platform.plugin;

import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: the installed plug-ins, from the stand-in table HOST_PLUGINS. */
public class PlugInManagerFactory {
	public static class PlugInManager {
		/** The installed plug-in, or null when none has this vendor and handle. */
		public PlugIn getPlugIn(String vendor, String handle) {
			try {
				return HostDb.one(rs -> new PlugIn(rs.getString("version")),
						"SELECT version FROM HOST_PLUGINS WHERE vendor = ? AND handle = ?", vendor, handle);
			} catch (PersistenceException e) {
				return null;
			}
		}
	}

	public static class PlugIn {
		private final String _version;

		PlugIn(String version) {
			_version = version;
		}

		public String getVersion() {
			return _version;
		}
	}

	public static PlugInManager getInstance() {
		return new PlugInManager();
	}
}
