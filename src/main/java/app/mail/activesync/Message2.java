/*
 * Holds one synced message on top of SyncRecord: sender and recipient lists, subject and header
 * data, body, flag, attachments, related records and many int state fields. The constructor gives
 * the key a new FolderKey and creates every list, the body, the headers and an empty sender, so
 * callers fill them without null checks, while flag, meetingRequest and the Date fields start
 * null. copy builds a fresh Message2, fills its key through copyFrom and then takes this message's
 * values group by group.
 */
package app.mail.activesync;

import app.util.FolderKey;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Date;

public class Message2 extends SyncRecord {

	public Recipient sender;
	public ArrayList<Recipient> toRecipients;
	public ArrayList<Recipient> ccRecipients;
	public ArrayList<Recipient> replyToRecipients;
	public String subject;
	public Date sentDate;
	public String from;
	public String messageId;
	/**
	 * Stores an Importance ordinal; NORMAL makes it 1 at construction.
	 */
	public int importance;
	public boolean read;
	public ArrayList<Attachment> attachments;
	public ArrayList<SyncRecord> previews;
	public ArrayList<SyncRecord> others;
	public ArrayList<SyncTag> tags;

	public String messageClass;
	public Categories meetingRequest;
	public String category;
	public String preview;
	public Flag flag;
	public Body body;
	public Flags headers;
	public String mimeType;

	public Date duration;

	public String threadTopic;
	public int contentFlags;
	public int contentType;
	public int nativeBodyType;
	public int unread;
	public int publishState;
	public int subscribe;
	public int warning;
	public int bookmark;
	public int search;
	public int categoryId;
	public int viewCount;
	public int reserved;
	public int lectureType;		// 1 text, 2 YouTube, 3 drawing; travels as NativeBodyType
	public int noteType;
	public int count;
	public int status;

	public int priority;
	public Date dateRevision;
	public int lastVerb;
	/**
	 * numAttachments and hasAttachments are plain ints set apart from the attachments list;
	 * nothing in this class derives them from its size.
	 */
	public int numAttachments;
	public int hasAttachments;
	public int isEncrypted;
	public int isSigned;
	public int isDraft;
	public int isMeetingRequest;
	public int isCalendarItem;
	public int isTaskRequest;

	public Message2() {
		// The key must exist before copy, which fills it through copyFrom rather than assigning a
		// reference.
		m_key = new FolderKey();
		importance = Importance.NORMAL.ordinal();
		read = false;
		body = new Body();
		headers = new Flags();
		sender = new Recipient();
		toRecipients = new ArrayList<Recipient>();
		ccRecipients = new ArrayList<Recipient>();
		replyToRecipients = new ArrayList<Recipient>();
		attachments = new ArrayList<Attachment>();
		previews = new ArrayList<SyncRecord>();
		others = new ArrayList<SyncRecord>();
		tags = new ArrayList<SyncTag>();
		priority = 0;
		lastVerb = 0;
		numAttachments = 0;
		hasAttachments = 0;
		isEncrypted = 0;
		isSigned = 0;
		isDraft = 0;
		isMeetingRequest = 0;
		isCalendarItem = 0;
		isTaskRequest = 0;
	}

	/**
	 * Recipients, attachments, body and headers are duplicated into the copy. previews, others
	 * and tags get a new list holding the same elements, so those elements are shared. flag,
	 * meetingRequest and all Date fields are shared references as well.
	 */
	public Message2 copy() {
		Message2 m;
		int i;

		m = new Message2();
		m.m_key.copyFrom(m_key);
		m.nSyncType = nSyncType;
		// When sender has been set to null, the copy keeps the empty Recipient from its own
		// constructor, not null; body and headers behave the same way below.
		if (sender != null)
			m.sender = sender.duplicate();

		for (i = 0; i < toRecipients.size(); i++)
			m.toRecipients.add(toRecipients.get(i).duplicate());
		for (i = 0; i < ccRecipients.size(); i++)
			m.ccRecipients.add(ccRecipients.get(i).duplicate());
		for (i = 0; i < replyToRecipients.size(); i++)
			m.replyToRecipients.add(replyToRecipients.get(i).duplicate());
		m.subject = subject;
		m.sentDate = sentDate;
		m.from = from;
		m.messageId = messageId;
		m.importance = importance;
		m.read = read;
 
		for (i = 0; i < attachments.size(); i++)
			m.attachments.add(attachments.get(i).duplicate());
		for (i = 0; i < previews.size(); i++)
			m.previews.add(previews.get(i));
		for (i = 0; i < others.size(); i++)
			m.others.add(others.get(i));
		for (i = 0; i < tags.size(); i++)
			m.tags.add(tags.get(i));

		m.messageClass = messageClass;
		m.meetingRequest = meetingRequest;
		m.category = category;
		m.preview = preview;
		m.flag = flag;
		// So copying a message whose body is null gives a copy with a new, empty Body whose type
		// is BodyType.NONE's ordinal, 0.
		if (body != null)
			m.body = body.copy();
		if (headers != null)
			m.headers = headers.copy();
		m.mimeType = mimeType;
		m.priority = priority;
		m.dateRevision = dateRevision;
		m.lastVerb = lastVerb;
		m.numAttachments = numAttachments;
		m.hasAttachments = hasAttachments;
		m.isEncrypted = isEncrypted;
		m.isSigned = isSigned;
		m.isDraft = isDraft;
		m.isMeetingRequest = isMeetingRequest;
		m.isCalendarItem = isCalendarItem;
		m.isTaskRequest = isTaskRequest;
		m.duration = duration;

		m.threadTopic = threadTopic;
		m.contentFlags = contentFlags;
		m.contentType = contentType;
		m.nativeBodyType = nativeBodyType;
		m.unread = unread;
		m.publishState = publishState;
		m.subscribe = subscribe;
		m.warning = warning;
		m.bookmark = bookmark;
		m.search = search;
		m.categoryId = categoryId;
		m.viewCount = viewCount;
		m.reserved = reserved;
		m.lectureType = lectureType;
		m.noteType = noteType;
		m.count = count;
		m.status = status;

		return m;
	}


}
