package blackboard.portal.servlet;

import blackboard.data.ValidationException;
import blackboard.db.HostDb;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.PortalExtraInfo;

import java.util.Map;

/** Stand-in for the LMS host's API: loads and saves portal extra info in the stand-in table HOST_EXTRA_INFO. */
public class PortalUtil {
	/**
	 * Ignores moduleId and userId, keying rows by name alone; the host keeps this info per module
	 * and user.
	 */
	public static PortalExtraInfo loadPortalExtraInfo(Id moduleId, Id userId, String name) throws PersistenceException {
		PortalExtraInfo pei = new PortalExtraInfo(name);
		for (String[] value : HostDb.list(rs -> new String[] { rs.getString(1), rs.getString(2) },
				"SELECT info_key, info_value FROM HOST_EXTRA_INFO WHERE info_name = ?", name))
			pei.getExtraInfo().setValue(value[0], value[1]);
		return pei;
	}

	public static void savePortalExtraInfo(PortalExtraInfo pei) throws PersistenceException, ValidationException {
		HostDb.update("DELETE FROM HOST_EXTRA_INFO WHERE info_name = ?", pei.getName());
		for (Map.Entry<String, String> value : pei.getExtraInfo().getValues().entrySet())
			HostDb.update("INSERT INTO HOST_EXTRA_INFO VALUES (?, ?, ?)", pei.getName(), value.getKey(), value.getValue());
	}
}
