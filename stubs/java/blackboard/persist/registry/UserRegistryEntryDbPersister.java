package blackboard.persist.registry;

import blackboard.data.registry.UserRegistryEntry;
import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: stores a user registry entry, inserting or updating it. */
public class UserRegistryEntryDbPersister {
	public static class Default {
		public static UserRegistryEntryDbPersister getInstance() {
			return new UserRegistryEntryDbPersister();
		}
	}

	public void persist(UserRegistryEntry entry) throws PersistenceException {
		HostDb.update("MERGE INTO HOST_USER_REGISTRY (user_id, reg_key, reg_value) KEY (user_id, reg_key) VALUES (?, ?, ?)",
				entry.getUserId().toExternalString(), entry.getKey(), entry.getValue());
	}
}
