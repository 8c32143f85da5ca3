/*
 * Turns synced Message2 notes and Appointment items into FeedRecord entries for the note feed,
 * either building a new record or refilling an existing one through setFeedItem. Each conversion
 * checks whether the current nickname owns the item to pick a response drawable, builds a
 * LoadRequest for the sender's or organizer's photo, and asks getImageTasker for a LoadRequest for
 * the item's picture. getImageTasker relies on getAttachmentFilename to turn a server file
 * reference into a sibling path for that picture. Overloads taking ver key Message2 records by
 * serverId and pass ver > 0 to the photo URL; the others key them by category and fall back to a
 * relative date for an empty subject.
 */
package net.velrirel.framework.withnote.framework;

import android.content.Context;
import android.util.Log;

import app.file.LoadRequest;
import app.util.DateUtil;
import app.util.StringUtils;
import app.mail.activesync.Attachment;
import app.mail.activesync.Flags;
import app.mail.activesync.Message2;

import java.util.ArrayList;
import java.util.Iterator;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.withnote.FeedRecord;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class WithNoteFeedHelper {
	/**
	 * Swaps the last path segment of file_ref for file_name, e.g. "docs/42/a.txt" with "b.jpg"
	 * gives "docs/42/b.jpg"; returns null for an empty reference, one with no slash, or one whose
	 * only slash is at index 0.
	 */
	public static String getAttachmentFilename( String file_ref, String file_name ){
		if( StringUtils.isEmpty( file_ref )){
			return(null);
		}
		int last_slash = file_ref.lastIndexOf( '/' );		
		if( last_slash > 0 ){
			return(String.format( "%s/%s", file_ref.substring( 0, last_slash ), file_name ));
		}
		return(null);
	}
	
	/**
	 * Same rule applied to the first attachment's fileReference only; an empty list leaves
	 * file_ref as "" and yields null.
	 */
	public static String getAttachmentFilename( ArrayList<Attachment> attachments, String file_name ){
		String file_ref = "";
		Iterator<Attachment>	attachment_iter = attachments.iterator();
		if( attachment_iter.hasNext()){
			file_ref = attachment_iter.next().fileReference;
		}
		int last_slash = file_ref.lastIndexOf( '/' );
		if( last_slash > 0 ){
			return(String.format( "%s/%s", file_ref.substring( 0, last_slash ), file_name ));
		}
		return(null);
	}
	
	public static LoadRequest getImageTasker( Message2 email, String folder, Context context ){
		LoadRequest			tasker;
		// Type 3 notes download their picture: the URL points at category.jpg beside the first
		// attachment, and the local copy is named after the serverId. Other types get no URL and
		// read a local vnote.<category>.jpg file from the folder's storage.
		if( email.noteType == 3 ){
			String szPath = getAttachmentFilename( email.attachments, String.format( "%s.%s", email.category, "jpg" ));
	        String szFilename = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename(folder), email.m_key.serverId, "jpg");
			// If no attachment gave a usable folder, szPath is null when it reaches
			// getDownloadUrl.
			String szImageUrl = UrlBuilder.getDownloadUrl( szPath, context, "WithNote", true );
			tasker = new LoadRequest( szImageUrl, szFilename, 0, null, context, R.drawable.default_thumbnail, true );
			Log.d( ".......", String.format( "FILENAME REFERENCE : (%d) %s", email.noteType, szFilename ));
		}
		else{
	        String szFilename = String.format("%s/vnote.%s.%s", GlobalVelrirel.getStorageFilename(folder), email.category, "jpg");
			tasker = new LoadRequest( null, szFilename, 0, null, context, R.drawable.default_thumbnail, true );
			Log.d( ".......", String.format( "FILENAME REFERENCE : (%d) %s", email.noteType, szFilename ));
		}
		Log.d( ".......", String.format( "FILENAME REFERENCE : %d %d", email.noteType, 3 ));
		return(tasker);
	}
	
	public static LoadRequest getImageTasker( Appointment appt, String folder, Context context ){
		LoadRequest			tasker = null;
		// Only type 3 appointments have a picture; every other type returns null, which callers
		// pass on into the record.
		if( appt.nType == 3 ){
			// The appointment's link ID plays the part of the file reference and its UID names the
			// picture.
			String szPath = getAttachmentFilename( appt.szLinkID, String.format( "%s.%s", appt.szUID, "jpg" ));
	        String szFilename = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename(folder), appt.m_key.serverId, "jpg");
			String szImageUrl = UrlBuilder.getDownloadUrl( szPath, context, "WithNote", true );
			tasker = new LoadRequest( szImageUrl, szFilename, 0, null, context, R.drawable.default_thumbnail, true );
		}
		return(tasker);
	}
	
	/**
	 * Marks the message read as a side effect before building the record.
	 */
	public static FeedRecord insertRecord( Message2 email, String folder, int ver, Context context  ){
		int				flags = email.status & 1;
		email.read = true;
		// The image tasker is built first because the FeedRecord constructor takes it.
		LoadRequest imageTasker = getImageTasker( email, folder, context );
        Log.d(".........", String.format( "...COMMENT KEY (%s) %d %d", email.m_key.serverId, email.headers.commentCount, email.headers.readCount ));
        GlobalVelrirel app = (GlobalVelrirel)context.getApplicationContext();
        String szMailbox = CommonVariables.m_szNickName;
        // Ownership compares the header owner with the current nickname, with two empty values
        // also counting as a match; the result picks the drawable shown for the response type.
        boolean bOwner = StringUtils.isEqualOrBothEmpty( email.headers.owner, szMailbox );
        int drawableId = ItemBridge.getDrawableId( email.headers.responseType, 0, bOwner );
		// ver > 0 is passed as the photo URL's flag; the avatar is cached under Photo/<sender
		// address> and falls back to the user drawable.
		String szAvatarUrl = UrlBuilder.getPhotoUrl( email.sender.emailAddress, 1, "Friends", ver > 0, context );
        LoadRequest avatarTasker = new LoadRequest( szAvatarUrl,
        	GlobalVelrirel.getStorageFilename( String.format( "%s/%s", "Photo", email.sender.emailAddress )),
        	1, null, context, R.drawable.user, false );
		Flags h = email.headers;
        // Reduces to level minus parentLevel, e.g. parentLevel 2 and level 5 give 2 - (4 - 5) = 3.
        int nIndentLevel = h.parentLevel - (h.parentLevel * 2 - h.level);
		// Names fall back to the address when the display name is empty; the unread count passed
		// is commentCount - readCount, e.g. 7 - 4 = 3.
		FeedRecord record = new FeedRecord( StringUtils.isEmpty( email.sender.displayName ) ? email.sender.emailAddress : email.sender.displayName,
			email.subject, StringUtils.flattenLines( email.body.content ),
			email.sentDate, email.duration,
			StringUtils.isEmpty( email.headers.ownerName ) ? email.headers.owner : email.headers.ownerName, StringUtils.flattenLines( email.headers.note ),
			email.dateRevision, h.commentCount - h.readCount, h.viewCount, email.viewCount, nIndentLevel, h.likeCount,
			drawableId, email.m_key.serverId, imageTasker, avatarTasker );
        Log.d( ".........", String.format( "...COMMENT YOUTUBE_TYPE %d %d", email.noteType, 2 ));
		// Type 2 notes carry their image link as the first attachment's fileReference; with no
		// attachments no image URL is set.
		if( email.noteType == 2 ){
	        Log.d( ".........", String.format( "...COMMENT YOUTUBE_TYPE %d %d", email.attachments.size(), 2 ));
			if( email.attachments.size() > 0 ){
				record.setImageUrl( email.attachments.get( 0 ).fileReference );
		        Log.d( ".........", String.format( "...COMMENT YOUTUBE_TYPE %s", email.attachments.get( 0 ).fileReference ));
			}
		}
		record.enabled = true;
		// Keeps the source message reachable from the record.
		record.setTag( email );
		return(record);
	}
	
	/**
	 * Differs from the ver overload in three ways: the photo flag is always false, an empty
	 * subject becomes the relative send date, and the record id is email.category rather than the
	 * serverId.
	 */
	public static FeedRecord insertRecord( Message2 email, String folder, Context context  ){
		int				flags = email.status & 1;
		email.read = true;
		LoadRequest imageTasker = getImageTasker( email, folder, context );
        Log.d(".........", String.format( "...COMMENT KEY %d %d", email.headers.commentCount, email.headers.readCount ));
        GlobalVelrirel app = (GlobalVelrirel)context.getApplicationContext();
        String szMailbox = CommonVariables.m_szNickName;
        boolean bOwner = StringUtils.isEqualOrBothEmpty( email.headers.owner, szMailbox );
        int drawableId = ItemBridge.getDrawableId( email.headers.responseType, 0, bOwner );
        
		String szAvatarUrl = UrlBuilder.getPhotoUrl( email.sender.emailAddress, 1, "Friends", false, context );
        LoadRequest avatarTasker = new LoadRequest( szAvatarUrl,
        	GlobalVelrirel.getStorageFilename( String.format( "%s/%s", "Photo", email.sender.emailAddress )),
        	1, null, context, R.drawable.user, false );	 

		Flags h = email.headers;
        int nIndentLevel = h.parentLevel - (h.parentLevel * 2 - h.level);
		FeedRecord record = new FeedRecord( StringUtils.isEmpty( email.sender.displayName ) ? email.sender.emailAddress : email.sender.displayName,
			StringUtils.isEmpty( email.subject ) ? DateUtil.formatRelative( email.sentDate ) : email.subject, StringUtils.flattenLines( email.body.content ),
			email.sentDate, email.duration,
			StringUtils.isEmpty( email.headers.ownerName ) ? email.headers.owner : email.headers.ownerName, StringUtils.flattenLines( email.headers.note ),
			email.dateRevision, h.commentCount - h.readCount, h.viewCount, email.viewCount, nIndentLevel, h.likeCount,
			drawableId, email.category, imageTasker, avatarTasker );

        Log.d( ".........", String.format( "...COMMENT %d %d", email.noteType, 2 ));
		if( email.noteType == 2 ){
	        Log.d( ".........", String.format( "...COMMENT %d %d", email.attachments.size(), 2 ));
			if( email.attachments.size() > 0 ){
				record.setImageUrl( email.attachments.get( 0 ).fileReference );
		        Log.d( ".........", String.format( "...COMMENT %s", email.attachments.get( 0 ).fileReference ));
			}
		}
		record.enabled = true;
		record.setTag( email );
		return(record);
	}
	
	/**
	 * Maps dtStamp to the date slot and dtStart to the revision slot, passes no duration or note,
	 * and zeroes all counters and the indent; the organizer stands in for both sender and owner.
	 */
	public static FeedRecord insertRecord( Appointment appt, String folder, int ver, Context context  ){
		LoadRequest imageTasker = getImageTasker( appt, folder, context );
        GlobalVelrirel app = (GlobalVelrirel)context.getApplicationContext();
        String szMailbox = CommonVariables.m_szNickName;
        boolean bOwner = StringUtils.isEqualOrBothEmpty( appt.szOrganizerEmail, szMailbox );
        int drawableId = ItemBridge.getDrawableId( appt.nResponseType, 0, bOwner );
		String szAvatarUrl = UrlBuilder.getPhotoUrl( appt.szOrganizerEmail, 1, "Friends", ver > 0, context );
        LoadRequest avatarTasker = new LoadRequest( szAvatarUrl,
        	GlobalVelrirel.getStorageFilename( String.format( "%s/%s", "Photo", appt.szOrganizerEmail )),
        	1, null, context, R.drawable.user, false );	 
		FeedRecord record = new FeedRecord( StringUtils.isEmpty( appt.szOrganizerName ) ? appt.szOrganizerEmail : appt.szOrganizerName,
			appt.szSubject, StringUtils.flattenLines( appt.szContent ),
			appt.dtStamp, null,
			appt.szOrganizerEmail, null,
			appt.dtStart, 0L, 0, 0, 0, 0,
			drawableId, appt.m_key.serverId, imageTasker, avatarTasker );
        Log.d( ".........", String.format( "...COMMENT %d %d", appt.nType, 2 ));
		// Type 2 appointments take their image link from szLinkID when it is not empty.
		if( appt.nType == 2 ){
	        Log.d( ".........", String.format( "...COMMENT %s %d", appt.szLinkID, 2 ));
			if( !StringUtils.isEmpty( appt.szLinkID )){
				record.setImageUrl( appt.szLinkID );
		        Log.d( ".........", String.format( "...COMMENT %s", appt.szLinkID ));
			}
		}
		record.enabled = true;
		record.setTag( appt );
		return(record);
	}
	//---------------------------------------------------------------updateRecord
	public static void updateRecord( Message2 email, String folder, int ver, FeedRecord record, Context context  ){
		int	oldflags = email.headers.readCount;
		
		email.dateRevision = email.dateRevision;
		email.subject = email.subject;
		
		email.headers = email.headers.copy();
		email.headers.note = email.headers.note;
		email.body.content = email.body.content;
		
		
		email.headers.readCount = oldflags;
		email.headers.readCount = oldflags;

        Log.d( ".........", String.format( "...COMMENT %s", email.sentDate ));
        GlobalVelrirel app = (GlobalVelrirel)context.getApplicationContext();
        String szMailbox = CommonVariables.m_szNickName;
        boolean bOwner = StringUtils.isEqualOrBothEmpty( email.headers.owner, szMailbox );
        int drawableId = ItemBridge.getDrawableId( email.headers.responseType, 0, bOwner );
        
        // Fresh image and avatar taskers are built on every refill and handed to setFeedItem.
        LoadRequest imageTasker = getImageTasker( email, folder, context );

		String szAvatarUrl = UrlBuilder.getPhotoUrl( email.sender.emailAddress, 1, "Friends", ver > 0, context );
        LoadRequest avatarTasker = new LoadRequest( szAvatarUrl,
        	GlobalVelrirel.getStorageFilename( String.format( "%s/%s", "Photo", email.sender.emailAddress )),
        	1, null, context, R.drawable.user, false );	 
		
		Flags h = email.headers;
        int nIndentLevel = h.parentLevel - (h.parentLevel * 2 - h.level);
		record.setFeedItem( StringUtils.isEmpty( email.sender.displayName ) ? email.sender.emailAddress : email.sender.displayName,
			email.subject, StringUtils.flattenLines( email.body.content ),
			email.sentDate, email.duration,
			StringUtils.isEmpty( email.headers.ownerName ) ? email.headers.owner : email.headers.ownerName, StringUtils.flattenLines( email.headers.note ),
			email.dateRevision, h.commentCount - h.readCount, h.viewCount, email.viewCount, nIndentLevel, h.likeCount,
			drawableId, email.m_key.serverId, imageTasker, avatarTasker );
		// The image URL is only set when a type 2 note has an attachment; otherwise this method
		// leaves it alone.
		if( email.noteType == 2 ){
			if( email.attachments.size() > 0 ){
				record.setImageUrl( email.attachments.get( 0 ).fileReference );
			}
		}
	}
	//---------------------------------------------------------------updateRecord
	public static void updateRecord( Message2 email, String folder, FeedRecord record, Context context  ){
		int	oldflags = email.headers.readCount;
		
		email.dateRevision = email.dateRevision;
		email.subject = email.subject;
		
		email.headers = email.headers.copy();
		email.headers.note = email.headers.note;
		email.body.content = email.body.content;
		
		
		email.headers.readCount = oldflags;
		email.headers.readCount = oldflags;

        Log.d( ".........", String.format( "...COMMENT %s", email.sentDate ));
        GlobalVelrirel app = (GlobalVelrirel)context.getApplicationContext();
        String szMailbox = CommonVariables.m_szNickName;
        boolean bOwner = StringUtils.isEqualOrBothEmpty( email.headers.owner, szMailbox );
        int drawableId = ItemBridge.getDrawableId( email.headers.responseType, 0, bOwner );
        
        LoadRequest imageTasker = getImageTasker( email, folder, context );

		String szAvatarUrl = UrlBuilder.getPhotoUrl( email.sender.emailAddress, 1, "Friends", false, context );
        LoadRequest avatarTasker = new LoadRequest( szAvatarUrl,
        	GlobalVelrirel.getStorageFilename( String.format( "%s/%s", "Photo", email.sender.emailAddress )),
        	1, null, context, R.drawable.user, false );	 
		
		Flags h = email.headers;
        int nIndentLevel = h.parentLevel - (h.parentLevel * 2 - h.level);
		record.setFeedItem( StringUtils.isEmpty( email.sender.displayName ) ? email.sender.emailAddress : email.sender.displayName,
			StringUtils.isEmpty( email.subject ) ? DateUtil.formatRelative( email.sentDate ) : email.subject, StringUtils.flattenLines( email.body.content ),
			email.sentDate, email.duration,
			StringUtils.isEmpty( email.headers.ownerName ) ? email.headers.owner : email.headers.ownerName, StringUtils.flattenLines( email.headers.note ),
			email.dateRevision, h.commentCount - h.readCount, h.viewCount, email.viewCount, nIndentLevel, h.likeCount,
			drawableId, email.category, imageTasker, avatarTasker );
	}
	//---------------------------------------------------------------updateRecord
	public static void updateRecord( Appointment appt, String folder, int ver, FeedRecord record, Context context  ){
        Log.d( ".........", String.format( "...COMMENT %s", appt.dtStart ));
        GlobalVelrirel app = (GlobalVelrirel)context.getApplicationContext();
        String szMailbox = CommonVariables.m_szNickName;
        boolean bOwner = StringUtils.isEqualOrBothEmpty( appt.szOrganizerEmail, szMailbox );
        int drawableId = ItemBridge.getDrawableId( appt.nResponseType, 0, bOwner );
        LoadRequest imageTasker = getImageTasker( appt, folder, context );
        
		String szAvatarUrl = UrlBuilder.getPhotoUrl( appt.szOrganizerEmail, 1, "Friends", ver > 0, context );
        LoadRequest avatarTasker = new LoadRequest( szAvatarUrl,
        	GlobalVelrirel.getStorageFilename( String.format( "%s/%s", "Photo", appt.szOrganizerEmail )),
        	1, null, context, R.drawable.user, false );	 
		
 		record.setFeedItem( StringUtils.isEmpty( appt.szOrganizerName ) ? appt.szOrganizerEmail : appt.szOrganizerName,
			appt.szSubject, StringUtils.flattenLines( appt.szContent ),
			appt.dtStamp, null,
			appt.szOrganizerEmail, null,
			appt.dtStart, 0L, 0, 0, 0, 0,
			drawableId, appt.m_key.serverId, imageTasker, avatarTasker );
	}
}
