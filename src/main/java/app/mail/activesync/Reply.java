/*
 * Holds a reply's addressing and text fields together with link-preview fields, as a SyncRecord.
 * The constructor gives it a new FolderKey so copy can fill the new reply's key through copyFrom;
 * copy then assigns each other field, all Strings or ints, so nothing mutable is shared.
 */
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

	// link preview: the page's addresses and card, mimeType an ItemBridge MIME_* value
	public String url;
	public String finalUrl;
	public String canonicalUrl;
	public String title;
	public String description;
	public String imageUrl;
	public String videoLink;
	public String thumbnail;
	public String site;
	public String content;
	public String linkId;
	public int mimeType;

	public Reply() {
		m_key = new FolderKey();
	}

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
		r.url = url;
		r.finalUrl = finalUrl;
		r.canonicalUrl = canonicalUrl;
		r.title = title;
		r.description = description;
		r.imageUrl = imageUrl;
		r.videoLink = videoLink;
		r.thumbnail = thumbnail;
		r.site = site;
		r.content = content;
		r.linkId = linkId;
		r.mimeType = mimeType;
		return r;
	}

}
