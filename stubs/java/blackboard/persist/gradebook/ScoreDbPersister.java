package blackboard.persist.gradebook;

import blackboard.data.gradebook.Score;
import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: stores a score, inserting it or replacing the member's earlier one. */
public class ScoreDbPersister {
	public static class Default {
		public static ScoreDbPersister getInstance() {
			return new ScoreDbPersister();
		}
	}

	public void persist(Score score) throws PersistenceException {
		HostDb.update("MERGE INTO HOST_SCORES (lineitem_id, course_membership_id, grade) KEY (lineitem_id, course_membership_id)"
				+ " VALUES (?, ?, ?)", score.getLineitemId().toExternalString(),
				score.getCourseMembershipId().toExternalString(), score.getGrade());
	}
}
