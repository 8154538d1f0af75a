package blackboard.data.registry;

import blackboard.persist.Id;

/** Stand-in for the LMS host's API: one value kept for a user under a key. */
public class UserRegistryEntry {
	private String _key, _value;
	private Id _userId;

	public void setKey(String key) { _key = key; }
	public String getKey() { return _key; }
	public void setUserId(Id userId) { _userId = userId; }
	public Id getUserId() { return _userId; }
	public void setValue(String value) { _value = value; }
	public String getValue() { return _value; }
}
