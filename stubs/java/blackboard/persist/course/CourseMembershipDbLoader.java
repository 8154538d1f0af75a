package blackboard.persist.course;

import blackboard.data.course.CourseMembership;
import blackboard.db.HostDb;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/** Stand-in for the LMS host's API: loads course memberships. */
public class CourseMembershipDbLoader {
	public List<CourseMembership> loadByCourseId(Id courseId) throws PersistenceException {
		return HostDb.list(CourseMembership::new, "SELECT * FROM HOST_MEMBERSHIPS WHERE course_id = ? ORDER BY id",
				courseId.toExternalString());
	}

	public List<CourseMembership> loadByUserId(Id userId) throws PersistenceException {
		return HostDb.list(CourseMembership::new, "SELECT * FROM HOST_MEMBERSHIPS WHERE user_id = ? ORDER BY id",
				userId.toExternalString());
	}

	/** PersistenceException when the user holds no membership in the course. */
	public CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws PersistenceException {
		// No membership gives a plain PersistenceException in this stub, unlike Blackboard, which
		// throws its subclass KeyNotFoundException.
		return HostDb.one(CourseMembership::new, "SELECT * FROM HOST_MEMBERSHIPS WHERE course_id = ? AND user_id = ?",
				courseId.toExternalString(), userId.toExternalString());
	}

	public boolean isCourseUserEntrollmentAvailable(Id courseId, Id userId) throws PersistenceException {
		return !HostDb.list(CourseMembership::new,
				"SELECT * FROM HOST_MEMBERSHIPS WHERE course_id = ? AND user_id = ? AND is_available",
				courseId.toExternalString(), userId.toExternalString()).isEmpty();
	}
}
