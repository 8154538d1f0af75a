package blackboard.portal.data;

/** Stand-in for the LMS host's API: the extra info kept under one name. */
public class PortalExtraInfo {
	private final String _name;
	private final ExtraInfo _extraInfo = new ExtraInfo();

	public PortalExtraInfo(String name) {
		_name = name;
	}

	public String getName() { return _name; }
	public ExtraInfo getExtraInfo() { return _extraInfo; }
}
