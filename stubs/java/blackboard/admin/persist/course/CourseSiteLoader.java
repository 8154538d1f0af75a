package blackboard.admin.persist.course;

import blackboard.admin.data.course.CourseSite;
import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: loads a course's admin row by batch uid. */
public class CourseSiteLoader {
	public static class Default {
		public static CourseSiteLoader getInstance() {
			return new CourseSiteLoader();
		}
	}

	public CourseSite load(String batchUid) throws PersistenceException {
		return HostDb.one(CourseSite::new,
				"SELECT * FROM HOST_COURSES WHERE batch_uid = ? AND NOT is_organization", batchUid);
	}
}
