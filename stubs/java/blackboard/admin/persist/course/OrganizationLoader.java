package blackboard.admin.persist.course;

import blackboard.admin.data.course.Organization;
import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: loads an organization's admin row by batch uid. */
public class OrganizationLoader {
	public static class Default {
		public static OrganizationLoader getInstance() {
			return new OrganizationLoader();
		}
	}

	public Organization load(String batchUid) throws PersistenceException {
		return HostDb.one(Organization::new,
				"SELECT * FROM HOST_COURSES WHERE batch_uid = ? AND is_organization", batchUid);
	}
}
