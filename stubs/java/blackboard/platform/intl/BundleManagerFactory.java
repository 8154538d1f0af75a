package blackboard.platform.intl;

/** Stand-in for the LMS host's API: gives the bundle manager. */
public class BundleManagerFactory {
	private static final BundleManager INSTANCE = new BundleManager();

	public static BundleManager getInstance() {
		return INSTANCE;
	}
}
