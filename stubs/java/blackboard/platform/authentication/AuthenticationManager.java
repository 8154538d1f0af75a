package blackboard.platform.authentication;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.security.SecurityUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the LMS host's API: checks a user name and password against the user's stored
 * password hash.
 */
public class AuthenticationManager {
	public static class Factory {
		public static AuthenticationManager getInstance() {
			return new AuthenticationManager();
		}
	}

	public ValidationSummary validateUser(String userName, String password, HttpServletRequest request) {
		try {
			User user = new UserDbLoader().loadByUserName(userName);
			if (user.getPassword().equals(SecurityUtil.getHashValue(password)))
				return new ValidationSummary(ValidationStatus.Success, user);
			return new ValidationSummary(ValidationStatus.Failure, user);
		} catch (PersistenceException e) {
			return new ValidationSummary(ValidationStatus.Failure, null);
		}
	}
}
