package blackboard.platform.security.persist;

import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.CourseRole;

import java.util.List;

/** Stand-in for the LMS host's API: loads the course roles. */
public class CourseRoleDbLoader {
	public static class Default {
		public static CourseRoleDbLoader getInstance() {
			return new CourseRoleDbLoader();
		}
	}

	public List<CourseRole> loadAll() throws PersistenceException {
		return HostDb.list(CourseRole::new, "SELECT * FROM HOST_COURSE_ROLES ORDER BY identifier");
	}
}
