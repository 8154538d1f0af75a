package blackboard.platform.email;

import blackboard.db.HostDb;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LMS host's API: a mail message. send() delivers it into the stand-in table
 * HOST_MAIL, one row for each recipient (the sender too unless doNotBccSender was called), and
 * prints a line for each on standard output.
 */
public class BbMail {
	private String _from, _subject, _body;
	private boolean _bccSender = true;
	private final List<String> _to = new ArrayList<String>();

	public void setFrom(String from) { _from = from; }
	public void doNotBccSender() { _bccSender = false; }
	public void setSubject(String subject) { _subject = subject; }
	public void setBody(String body) { _body = body; }
	public void addTo(String to) { _to.add(to); }

	public void send() throws PersistenceException {
		List<String> recipients = new ArrayList<String>(_to);
		if (_bccSender)
			recipients.add(_from);
		for (String to : recipients) {
			HostDb.update("INSERT INTO HOST_MAIL (mail_from, mail_to, subject, body) VALUES (?, ?, ?, ?)",
					_from, to, _subject, _body);
			System.out.println("mail from " + _from + " to " + to + ": " + _subject);
		}
	}
}
