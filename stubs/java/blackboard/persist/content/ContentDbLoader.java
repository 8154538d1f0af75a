package blackboard.persist.content;

import blackboard.data.content.Content;
import blackboard.db.HostDb;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/** Stand-in for the LMS host's API: loads content items; PersistenceException when there is none. */
public class ContentDbLoader {
	public Content loadById(Id id) throws PersistenceException {
		return HostDb.one(Content::new, "SELECT * FROM HOST_CONTENTS WHERE id = ?", id.toExternalString());
	}
}
