/*
 * Describes one attachment by name, content id, inline flag, date, size and method; the
 * constructor creates its FolderKey, clears inline, and zeroes size and method.
 */
package app.mail.activesync.attachment;

import app.util.FolderKey;
import app.util.SyncRecord;

import java.util.Date;

public class Attachment extends SyncRecord {

	public String fileName;
	public String contentId;
	public boolean inline;
	public Date date;
	public long size;
	public int method;

	public Attachment() {
		m_key = new FolderKey();
		inline = false;
		size = 0;
		method = 0;
	}
}
