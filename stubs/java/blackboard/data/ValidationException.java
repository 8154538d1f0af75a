package blackboard.data;

/** Stand-in for the LMS host's API: data refused on store. */
public class ValidationException extends Exception {
	public ValidationException(String message) {
		super(message);
	}
}
