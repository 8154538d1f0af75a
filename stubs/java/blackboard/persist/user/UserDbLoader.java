package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.db.HostDb;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: loads users; PersistenceException when there is none. */
public class UserDbLoader {
	public User loadById(Id id) throws PersistenceException {
		return HostDb.one(User::new, "SELECT * FROM HOST_USERS WHERE id = ?", id.toExternalString());
	}

	public User loadByUserName(String userName) throws PersistenceException {
		return HostDb.one(User::new, "SELECT * FROM HOST_USERS WHERE user_name = ?", userName);
	}
}
