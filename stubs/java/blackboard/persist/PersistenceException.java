package blackboard.persist;

/** Stand-in for the LMS host's API: a load or store failed, or the row isn't there. */
public class PersistenceException extends Exception {
	public PersistenceException(String message) {
		super(message);
	}
}
