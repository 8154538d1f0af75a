package blackboard.platform.email;

/** Stand-in for the LMS host's API: makes mail messages. */
public class BbMailManager {
	public BbMail createMessage() {
		return new BbMail();
	}
}
