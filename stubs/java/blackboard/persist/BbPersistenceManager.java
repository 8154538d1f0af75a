package blackboard.persist;

import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;

/** Stand-in for the LMS host's API: hands out the loaders by name. */
public class BbPersistenceManager {
	public Object getLoader(String name) throws PersistenceException {
		switch (name) {
		case "UserDbLoader": return new UserDbLoader();
		case "CourseDbLoader": return new CourseDbLoader();
		case "CourseMembershipDbLoader": return new CourseMembershipDbLoader();
		case "ContentDbLoader": return new ContentDbLoader();
		default: throw new PersistenceException("No loader named " + name);
		}
	}
}
