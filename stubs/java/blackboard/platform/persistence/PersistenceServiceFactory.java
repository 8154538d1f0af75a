package blackboard.platform.persistence;

import blackboard.persist.BbPersistenceManager;

/** Stand-in for the LMS host's API: gives the database persistence manager. */
public class PersistenceServiceFactory {
	private static final PersistenceServiceFactory INSTANCE = new PersistenceServiceFactory();

	public static PersistenceServiceFactory getInstance() {
		return INSTANCE;
	}

	public BbPersistenceManager getDbPersistenceManager() {
		return new BbPersistenceManager();
	}
}
