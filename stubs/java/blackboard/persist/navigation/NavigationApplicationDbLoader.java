package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationApplication;
import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;

import java.util.List;

/** Stand-in for the LMS host's API: loads the course tools (the stand-in has course tools only). */
public class NavigationApplicationDbLoader {
	public enum Type { COURSE }

	public enum Filter { ALL }

	public static class Default {
		public static NavigationApplicationDbLoader getInstance() {
			return new NavigationApplicationDbLoader();
		}
	}

	public List<NavigationApplication> loadByTypeAndFilter(Type type, Filter filter) throws PersistenceException {
		return HostDb.list(NavigationApplication::new, "SELECT * FROM HOST_NAV_APPS");
	}
}
