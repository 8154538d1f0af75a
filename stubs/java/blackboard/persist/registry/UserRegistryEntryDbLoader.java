package blackboard.persist.registry;

import blackboard.data.registry.UserRegistryEntry;
import blackboard.db.HostDb;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: loads user registry entries from HOST_USER_REGISTRY. */
public class UserRegistryEntryDbLoader {
	public static class Default {
		public static UserRegistryEntryDbLoader getInstance() {
			return new UserRegistryEntryDbLoader();
		}
	}

	/** PersistenceException when the user has no entry under the key. */
	public UserRegistryEntry loadByKeyAndUserId(String key, Id userId) throws PersistenceException {
		return HostDb.one(rs -> {
			UserRegistryEntry entry = new UserRegistryEntry();
			entry.setKey(key);
			entry.setUserId(userId);
			entry.setValue(rs.getString(1));
			return entry;
		}, "SELECT reg_value FROM HOST_USER_REGISTRY WHERE reg_key = ? AND user_id = ?", key, userId.toExternalString());
	}
}
