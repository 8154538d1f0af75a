package blackboard.persist;

/** Stand-in for the LMS host's API: an object id in its external form, such as "_2_1". */
public class Id {
	private final DataType _type;
	private final String _externalId;

	private Id(DataType type, String externalId) {
		_type = type;
		_externalId = externalId;
	}

	public static Id generateId(DataType type, String externalId) {
		return new Id(type, externalId);
	}

	public String toExternalString() {
		return _externalId;
	}

	public boolean equals(Object other) {
		return other instanceof Id && String.valueOf(_externalId).equals(((Id) other)._externalId);
	}

	public int hashCode() {
		return String.valueOf(_externalId).hashCode();
	}

	public String toString() {
		return _type + ":" + _externalId;
	}
}
