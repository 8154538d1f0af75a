package blackboard.persist.gradebook;

import blackboard.data.gradebook.Lineitem;
import blackboard.db.HostDb;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/** Stand-in for the LMS host's API: loads a course's gradebook columns. */
public class LineitemDbLoader {
	public static class Default {
		public static LineitemDbLoader getInstance() {
			return new LineitemDbLoader();
		}
	}

	public List<Lineitem> loadByCourseId(Id courseId) throws PersistenceException {
		return HostDb.list(Lineitem::new, "SELECT * FROM HOST_LINEITEMS WHERE course_id = ? ORDER BY pk",
				courseId.toExternalString());
	}
}
