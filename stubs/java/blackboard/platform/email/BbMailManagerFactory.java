package blackboard.platform.email;

/** Stand-in for the LMS host's API: gives the mail manager. */
public class BbMailManagerFactory {
	public static BbMailManager getInstance() {
		return new BbMailManager();
	}
}
