package blackboard.admin.data;

/** Stand-in for the LMS host's API: an object of the host's admin data, with its row status. */
public interface IAdminObject {
	enum RowStatus {
		ENABLED, DISABLED;

		public static RowStatus[] getValues() {
			return values();
		}
	}

	RowStatus getRowStatus();
}
