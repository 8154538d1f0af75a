package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.db.HostDb;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: loads courses; PersistenceException when there is none. */
public class CourseDbLoader {
	public Course loadById(Id id) throws PersistenceException {
		return HostDb.one(Course::new, "SELECT * FROM HOST_COURSES WHERE id = ?", id.toExternalString());
	}

	public Course loadByCourseId(String courseId) throws PersistenceException {
		return HostDb.one(Course::new, "SELECT * FROM HOST_COURSES WHERE course_id = ?", courseId);
	}
}
