package blackboard.platform.intl;

/** Stand-in for the LMS host's API: the host would load the named resource bundle; the code uses no result. */
public class BundleManager {
	public void getBundle(String name) {
	}
}
