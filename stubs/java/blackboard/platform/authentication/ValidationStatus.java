package blackboard.platform.authentication;

/** Stand-in for the LMS host's API: the outcome of a sign-in check. */
public enum ValidationStatus {
	Success, Failure
}
