package blackboard.portal.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the LMS host's API: named values kept for a portal module. */
public class ExtraInfo {
	private final Map<String, String> _values = new LinkedHashMap<String, String>();

	public String getValue(String key) { return _values.get(key); }
	public void setValue(String key, String value) { _values.put(key, value); }
	public void clearAll() { _values.clear(); }
	public Map<String, String> getValues() { return _values; }
}
