package app.mail.activesync;

import app.util.FolderKey;
import app.util.SyncRecord;

public class Reply extends SyncRecord {
	public int type;
	public String to;
	public String cc;
	public String bcc;
	public String subject;
	public String body;
	public String timestamp;

	public Reply() {
		m_key = new FolderKey();
	}

	/**
	 * Copies every field. The key is copied into the new reply's own FolderKey from its
	 * constructor, so the FolderKey object is not shared.
	 */
	public Reply copy() {
		Reply r = new Reply();
		r.m_key.copyFrom(m_key);
		r.nSyncType = nSyncType;
		r.type = type;
		r.to = to;
		r.cc = cc;
		r.bcc = bcc;
		r.subject = subject;
		r.body = body;
		r.timestamp = timestamp;
		return r;
	}

}
