package blackboard.platform.authentication;

import blackboard.data.user.User;

/** Stand-in for the LMS host's API: the outcome of a sign-in check and the user it names. */
public class ValidationSummary {
	private final ValidationStatus _status;
	private final User _user;

	public ValidationSummary(ValidationStatus status, User user) {
		_status = status;
		_user = user;
	}

	public ValidationStatus getStatus() { return _status; }
	public User getUser() { return _user; }
}
