package blackboard.persist;

/** Stand-in for the LMS host's API: the kind of object an Id names. */
public class DataType {
	private final String _name;

	public DataType(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}
}
