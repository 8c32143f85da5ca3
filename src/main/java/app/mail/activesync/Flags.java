/*
 * Carries a wide set of ids, counters, sync keys and texts for one item, all primitives or
 * Strings, with copy as its only behaviour. copy builds a new Flags and assigns each field from
 * this one, so the result shares no mutable state with the source; Message2.copy uses it to give
 * each copied message its own headers.
 */
package app.mail.activesync;

public class Flags
{
	/**
	 * All fields start at Java defaults, 0 or null, since the class declares no constructor.
	 */
	public long id;
	public long parentId;
	public long threadId;
	public int options;
	public int status;
	public int kind;
	public int mode;

	public int count;
	public long size;
	public String name;
	public String value;
	public String text;
	public int position;

	public long time;
	public int state;

	public int groupId;
	public int level;
	public int parentLevel;
	public int score;
	public int totalScore;
	public int scoreParticipants;
	public int commentCount;
	public int commentNotify;
	public int commentType;
	public int readCount;
	public int viewCount;
	public int likeCount;
	public int messageCount;
	public int messageType;
	public int responseType;
	public int flagCount;
	public int unreadCount;
	public int totalCount;
	public int folderId;
	public int inboxId;
	public int recipients;
	public long serialId;
	public long readSerialId;
	public long recipientKey;
	public long commentKey;
	public long lastCommentKey;
	public long lastReadSyncKey;
	public long maxSyncKey;
	public String comment;
	public String commentNick;
	public String commentName;
	public String nick;
	public String note;
	public String owner;
	public String ownerName;

	/**
	 * Fields are assigned one by one, so a field added to the class must also be added here or
	 * copies will carry its Java default instead.
	 */
	public Flags copy() {
		Flags f;
		f = new Flags();
		f.id = id;
		f.parentId = parentId;
		f.threadId = threadId;
		f.options = options;
		f.status = status;
		f.kind = kind;
		f.mode = mode;
		f.time = time;
		f.state = state;
		f.count = count;
		f.size = size;
		f.name = name;
		f.value = value;
		f.text = text;
		f.position = position;
		f.groupId = groupId;
		f.level = level;
		f.parentLevel = parentLevel;
		f.score = score;
		f.totalScore = totalScore;
		f.scoreParticipants = scoreParticipants;
		f.commentCount = commentCount;
		f.commentNotify = commentNotify;
		f.commentType = commentType;
		f.readCount = readCount;
		f.viewCount = viewCount;
		f.likeCount = likeCount;
		f.messageCount = messageCount;
		f.messageType = messageType;
		f.responseType = responseType;
		f.flagCount = flagCount;
		f.unreadCount = unreadCount;
		f.totalCount = totalCount;
		f.folderId = folderId;
		f.inboxId = inboxId;
		f.recipients = recipients;
		f.serialId = serialId;
		f.readSerialId = readSerialId;
		f.recipientKey = recipientKey;
		f.commentKey = commentKey;
		f.lastCommentKey = lastCommentKey;
		f.lastReadSyncKey = lastReadSyncKey;
		f.maxSyncKey = maxSyncKey;
		f.comment = comment;
		f.commentNick = commentNick;
		f.commentName = commentName;
		f.nick = nick;
		f.note = note;
		f.owner = owner;
		f.ownerName = ownerName;
		return f;
	}
}
