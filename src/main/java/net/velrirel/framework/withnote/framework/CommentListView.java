/*
 * Shows a thread of comments, or the replies under one parent comment, in a list that ignores drag
 * gestures and is sized to fit all its rows. The list is fed by a server search and, optionally,
 * by the app's local bulletin table. CommentExpand or setCommentList resets the list and calls
 * SearchRequest, whose MessageSearch reports to mSearchDown; there each received record is
 * decoded, optionally stored, and then added or merged by server id. nUpperSyncKey and
 * nLowerSyncKey hold the highest and lowest numeric server ids seen, and they are the start keys
 * for fresh and continued searches. Inserts, updates and deletes go through ResetSend or
 * DeleteRecord, whose MessageSync reports to mAfterPushDown; that handler records the server's
 * answer and then applies it through resultMessage.
 */
package net.velrirel.framework.withnote.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.file.AttachmentItem;
import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.util.Base64Codec;
import app.util.DateUtil;
import app.util.ItemType;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.mail.activesync.Attachment;
import app.sync.contacts.SearchField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.ExpandedListView;
import net.velrirel.framework.controls.ListViewHeightUtils;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.items.NavigateItem;
import net.velrirel.framework.items.ProgressItem;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.media.MediaType;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.MessageSearch;
import net.velrirel.framework.sync.MessageSync;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.withnote.cells.FeedItem;
import net.velrirel.framework.withnote.itemview.FeedItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * Implements LoadMoreListener so the adapter's load-more row calls onLoadMore, which continues the
 * search from the lowest known key.
 */
public class CommentListView extends FrameLayout implements ItemAdapter.LoadMoreListener {
	/**
	 * Values of nCommentOption; getSearchType maps them to a SearchField.
	 */
	public final static int NEWEST_FIRST = 0;
	public final static int TOP_COMMENTS = 1;
	/**
	 * Option bit; when set, CommentExpand first fills the list from the bulletin table, and every
	 * record received by a search is written there.
	 */
	public final static int COMMENT_DATABASE = 0x0008;

	/**
	 * Base row height passed to ListViewHeightUtils each time the list height is recomputed after
	 * rows change.
	 */
	private static final int nBaseChildHeight = 50;

	/**
	 * The most recent search; every searchReset replaces it, and mSearchDown and refreshEnd read
	 * it.
	 */
	private MessageSearch searchConnect;
	/**
	 * Option bits from setOptions or CommentExpand; only COMMENT_DATABASE is tested.
	 */
	private int nDatabaseOption = 0;

	/**
	 * Connection for the latest insert, update or delete; a new one is created for each request.
	 */
	private MessageSync restConnect;
	/**
	 * Progress indicator, shown when a search or push reports code 1 and hidden on completion or
	 * failure.
	 */
	private RestProgressBar mActivity;
	/**
	 * Callback from setOptions; it may be null and is checked before each use.
	 */
	private ItemCallback attachBridge;

	private ExpandedListView expandListView;
	private List<CellTemplate> expandItem;
	private ItemAdapter expandAdapter;
	/**
	 * Forwards row clicks to onExpandListItemClick; init registers it on the list.
	 */
	private AdapterView.OnItemClickListener expandClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onExpandListItemClick((ListView) parent, view, position, id);
		}
	};
	private AdapterView.OnItemLongClickListener expandLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			return onExpandListItemLongClick((ListView) parent, view, position,
					id);
		}
	};

	private FeedItem selectItem;
	private View selectItemView;
	/**
	 * Collection id of the shown thread, "0" until one is set; it also names the storage
	 * subdirectory under szClassPath.
	 */
	private String m_szConferenceId = "0";
	/**
	 * Greater than zero when the view shows replies to that comment; 0 means top-level comments.
	 */
	private long nParentId = 0;
	/**
	 * Record of the pending insert, update or delete; mAfterPushDown stamps the server id on it,
	 * and resultMessage reads it when the request ends.
	 */
	private MailMessage pushRecord;
	/**
	 * Action whose result is awaited; ResetSend sets it, and mAfterPushDown may overwrite it with
	 * the action the server reports.
	 */
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	/**
	 * 0 in nLowerSyncKey means nothing has been loaded since the last ClearListView; the first
	 * record then sets both keys.
	 */
	private long nUpperSyncKey = 0;
	private long nLowerSyncKey = 0;
	/**
	 * Counts records in the current search that were newer than nUpperSyncKey; mSearchDown turns
	 * load-more on at the end only while this stays 0.
	 */
	private int nStartPosition = 0;
	/**
	 * Records received since the last searchReset; the first record (value 0) closes the loading
	 * row and turns load-more off.
	 */
	private int m_nContinuePosition = -1;

	private int nOrganizeID = 0;
	private boolean bInternal = false;
	/**
	 * Used for storage paths and as the class string for pushes; searches set the literal
	 * "Comment" instead.
	 */
	private String szClassPath = "Comment";
	/**
	 * Either NEWEST_FIRST or TOP_COMMENTS; it selects the search field for every request.
	 */
	private int nCommentOption = 1;

	// constructors
	public CommentListView(Context context) {
		this(context, null);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates the layout and wires the list before any public method can touch the adapter.
		init();
	}

	/**
	 * Sends code 11 to the bridge; does nothing without a bridge.
	 */
	private void Clear() {
		if (attachBridge != null)
			attachBridge.selectView(null, 11);
	}

	/**
	 * Resets the view for a new thread or ordering: it empties the rows, points the storage
	 * directory at szClassPath/conference id, and zeroes both sync keys.
	 */
	private void ClearListView() {
		if (expandAdapter.getCount() > 0) {
			// Notification is enabled only around the clear so the empty list is redrawn, then
			// turned off again; batch adds elsewhere notify explicitly.
			expandAdapter.setNotifyOnChange(true);
			expandAdapter.clear();
			expandAdapter.setNotifyOnChange(false);
		}

		if (!StringUtils.isEmpty(m_szConferenceId)) {
	           CommonVariables.setStorageDirecotory(String.format("%s/%s", szClassPath,
	                   m_szConferenceId));
		}
		// With both keys at 0, the next fresh search starts from key "0" and the next received
		// record starts a new range.
		nUpperSyncKey = nLowerSyncKey = 0;
	}

	/**
	 * Sends a delete for the record; m_nDataSync is not set here, because mAfterPushDown sets it
	 * to SYNC_DELETE from the server's answer.
	 */
	private void DeleteRecord(MailMessage record) {
		restConnect = new MessageSync(mAfterPushDown);
		GlobalVelrirel app = ((GlobalVelrirel) getContext()
				.getApplicationContext());

		restConnect.SetConnectPoint(app.GetServiceLoginInfo("WithNote", bInternal));
		restConnect.Reset();
		restConnect.SetClassString(szClassPath);
		restConnect.SetCollectionId(m_szConferenceId);
		restConnect.DeleteRecord(record);
	}

	/**
	 * Linear search for the row whose tagged MailMessage has this server id; returns -1 for an
	 * empty id or no match, so every row's tag must be a MailMessage.
	 */
	private int GetPushItem(String szServerId) {
		if (StringUtils.isEmpty(szServerId))
			return -1;

		int nIndex = -1;
		for (int i = 0; i < expandAdapter.getCount(); i++) {
			MailMessage pushRecord = (MailMessage) (expandAdapter.getItem(i)).getTag();
			if (pushRecord.m_key.serverId.compareTo(szServerId) == 0) {
				nIndex = i;
				break;
			}
		}

		return nIndex;
	}

	/**
	 * Builds a FeedItem row from a record and inserts it at nPosition, or appends it when
	 * nPosition is negative; the server id must parse as a long or Long.parseLong throws.
	 */
	private void PushAddItem(MailMessage pushRecord, int nPosition) {
		String szMessage = DateUtil.formatRelative(pushRecord.dtCreate);
		pushRecord.nSerialID = Long.parseLong(pushRecord.m_key.serverId);
		// Shows the display name, falling back to the nick when the name is empty.
		String szName = StringUtils.isEmpty(pushRecord.From.szName) ? pushRecord.From.szNick
				: pushRecord.From.szName;

		CommonVariables app = (GlobalVelrirel) getContext()
				.getApplicationContext();
		String szFilename = getAttachment(pushRecord.Attachments);
		Log.d(".......",
				String.format("...FEED ATTACHMENT ... (%d) %s", pushRecord.Attachments.size(), szFilename));
		int drawableId = 0;

		String szFilepath = null;
		String szFileName = null;

		// With attachments, the icon comes from the message type; if that gives 0, image files
		// keep 0 and other files get the generic file icon.
		if (pushRecord.Attachments.size() > 0) {
			drawableId = ItemBridge.getCommentDrawableId(
					pushRecord.nMessageType, 0);
			if (drawableId == 0) {
				drawableId = (ItemBridge
						.GetImageType(szFilename) == ItemBridge.IMAGE) ? 0
						: R.drawable.image_file;
			}

			// Local preview path: for server id 42 with drawableId 0, this gives Comment/42.jpg;
			// with an icon, the third part is DocumentUrlBuilder.getFilename(szFilename) instead
			// of jpg.
			szFilepath = GlobalVelrirel.getStorageFilename(String.format(
					"%s/%s.%s", szClassPath, pushRecord.m_key.serverId, (drawableId > 0) ? DocumentUrlBuilder
							.getFilename(szFilename) : "jpg"));

			// Unlike szFilepath, this path always uses the getFilename form; it is what the
			// FeedItem receives.
			szFileName = GlobalVelrirel.getStorageFilename(String.format(
					"%s/%s.%s", szClassPath, pushRecord.m_key.serverId,
					DocumentUrlBuilder.getFilename(szFilename)));
		}

		// Sender photo is loaded from its URL, cached under Photo/<nick>, and falls back to the
		// user drawable.
		String photoUrl = UrlBuilder.getPhotoUrl(pushRecord.From.szNick, 1,
				"Friends", bInternal, getContext());
		LoadRequest photoView_request = new LoadRequest(photoUrl,
				GlobalVelrirel
						.getStorageFilename(String.format("%s/%s", "Photo",
								pushRecord.From.szNick)), 0, null, getContext(),
				R.drawable.user, false);

		// A download URL is built only when getAttachment found a name; otherwise the
		// AttachmentItem gets null.
		String szAttachment = null;
		if (!StringUtils.isEmpty(szFilename)) {
			szAttachment = UrlBuilder.getDownloadUrl(szFilename, getContext(),
					"WithNote", true);
		}

		AttachmentItem attach = new AttachmentItem(szAttachment, szFilepath,
				getContext(), null, drawableId, attachBridge);
		
		// Marks the row as the current user's own when the auth record's host equals the sender's
		// nick, or both are empty; it stays false without an auth record.
		boolean bMessage = false;
		if (app.getAuthRecord() != null)		
			bMessage = StringUtils.isEqualOrBothEmpty(app.getAuthRecord().host, pushRecord.From.szNick);
		
		CellTemplate feedItem = new FeedItem(szName, szMessage,
				pushRecord.szMessage, pushRecord.nCount, pushRecord.nMessageType, drawableId,
				pushRecord.nReserved, pushRecord.nTotalScore, pushRecord.nScoreRecipients,
				pushRecord.nScore, pushRecord.nReplyCount, nParentId, szFileName, 
				bMessage, photoView_request, attach);
		feedItem.enabled = true;
		// The MailMessage tag is what GetPushItem, PushUpdate, AddCount and deleteContent read
		// back from the row.
		feedItem.setTag(pushRecord);
		
	    if (nPosition >= 0)
		   expandAdapter.insert(feedItem, nPosition);
	    else
	       expandAdapter.add(feedItem);
	}

	/**
	 * Fills rows from the local bulletin table and returns how many were added; key 0 loads the
	 * first batch, any other key loads relative to that key. Starting empty, records 30, 20, 40
	 * give: 30 sets both keys and goes to row 0, 20 lowers the lower key and is appended, and 40
	 * raises the upper key and goes to row 0, so the list reads 40, 30, 20.
	 */
	private int PushBulletinCommentList(String szCollectionId, long nSyncKey, boolean bReceive) {
		GlobalVelrirel app = (GlobalVelrirel) getContext()
				.getApplicationContext();
		int commentCount = 0;
		
		if (app.bulletinTable != null) {
			ArrayList<MailMessage> commentList = (nSyncKey == 0) ? app.bulletinTable.GetCommentList(szCollectionId, app.m_nReceiveRecords) :
				                                      app.bulletinTable.GetCommentList(szCollectionId, nSyncKey, app.m_nReceiveRecords, bReceive);
		   Log.d("..............", String.format("COMMENT BULLETIN %d %s", nSyncKey, szCollectionId));
			if (commentList != null) {
				if (commentList.size() > 0) {
					Log.d("..............", String.format("COMMENT BULLETIN %d", commentList.size()));
					for (MailMessage pushRecord : commentList) {	 
						long nSerialID = Long.parseLong(pushRecord.m_key.serverId);
						// Records whose id is not positive are skipped and not counted.
						if (nSerialID <= 0)
							continue;
			
						int nPosition = -1;
						if (nLowerSyncKey == 0) {
							nUpperSyncKey = nSerialID;
							nLowerSyncKey = nSerialID;
							nPosition = 0;	
						}
						else if (nSerialID > nUpperSyncKey) {
							nUpperSyncKey = nSerialID;
							nPosition = 0;
						}
						else if (nSerialID < nLowerSyncKey)
							nLowerSyncKey = nSerialID;				

						Log.d("..........",
								String.format("REQUEST %s (%d) -> %d %d",  pushRecord.m_key.serverId, nSerialID, nUpperSyncKey, nLowerSyncKey));	
						
						PushAddItem(pushRecord, nPosition);
						commentCount++;			       
					}
					Log.d("..........",
							String.format("REQUEST -> %d %d", nUpperSyncKey, nLowerSyncKey));
					
					// Height and notification run once after the loop rather than per row.
					ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
					expandAdapter.notifyDataSetChanged();
				}
			}
	    }
		
		return commentCount;
	}
	
	/**
	 * Rewrites the FeedItem at nPosition with name, relative time, text and reply count; a
	 * negative position is ignored.
	 */
	private void PushUpdateItem(MailMessage pushRecord, int nPosition, boolean bReload) {
		if (nPosition < 0)
         return;
		
		String szMessage = DateUtil.formatRelative(pushRecord.dtCreate);
		String szName = StringUtils.isEmpty(pushRecord.From.szName) ? pushRecord.From.szNick
				: pushRecord.From.szName;

		FeedItem feedItem = (FeedItem) expandAdapter.getItem(nPosition);
		feedItem.setDefaultItem(szName, szMessage, pushRecord.szMessage, pushRecord.nReplyCount);
		feedItem.enabled = true;
		feedItem.setTag(pushRecord);
		
		if (bReload == true) {
			expandAdapter.setNotifyOnChange(true);
			// Reload path: replaces the entry in the backing list expandItem with the same updated
			// FeedItem at the same index.
			expandItem.remove(nPosition);
			expandItem.add(nPosition, feedItem);
			expandAdapter.setNotifyOnChange(false);
		} else {
			// Non-reload path: binds the item to a row view from the adapter, then invalidates the
			// adapter so visible rows are rebuilt.
			FeedItemView view = (FeedItemView) expandAdapter.getView(nPosition, null, null);
			view.setObject(feedItem);
			expandAdapter.notifyDataSetInvalidated();
		}
		
		Log.d("........",
				String.format("FeedActionType.COUNT (%d)", feedItem.nReplyCount));
	}
	
	/**
	 * Stores a received record in the bulletin table; mSearchDown calls it only when the
	 * COMMENT_DATABASE bit is set.
	 */
	private void addDatabase(MailMessage pushRecord) {
		GlobalVelrirel app = (GlobalVelrirel) getContext().getApplicationContext();
		app.bulletinTable.addComment(pushRecord);
	}

	/**
	 * Removes or blanks the row with the record's server id; records with no matching row are
	 * ignored.
	 */
	private void deleteContent(MailMessage record) {
		int nPosition = GetPushItem(record.m_key.serverId);
		if (nPosition >= 0) {
			MailMessage feedRecord = (MailMessage) (expandAdapter.getItem(nPosition)).getTag();
			if (feedRecord != null) {
				// comments that still have replies stay as a "deleted" placeholder
				if (feedRecord.nReplyCount > 0) {
					feedRecord.szMessage = getContext().getString(R.string.MSG_COMMENT_DELETED);
					PushUpdateItem(feedRecord, nPosition, false);
				} else {
					expandAdapter.setNotifyOnChange(true);
					expandAdapter.removeItem(nPosition);
					expandAdapter.setNotifyOnChange(false);
				}
			}
		}
	}
	
	/**
	 * Waits 100 ms off the UI thread; onPostExecute does nothing beyond the default.
	 */
	private class SleepTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override   
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}	


	/**
	 * Receives search progress: 0 ends the search, 1 starts it, 2 carries one record in msg.obj,
	 * and a negative code reports failure; other positive codes are ignored.
	 */
	Handler mSearchDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			   // Ends the search thread. A continued (less-than) search with nothing further turns
			   // load-more off; otherwise load-more turns on only if no newer-than-upper records
			   // came in.
			   if (searchConnect != null) {
					searchConnect.interrupt();
					Log.d("..........",
							String.format("SEARCH CONNET %s %s", searchConnect.GetLessThan(), searchConnect.IsSearchContinue()));
					if (searchConnect.GetLessThan() == true && 
						searchConnect.IsSearchContinue() == false)
						bottomEnd(false);
					else if (nStartPosition == 0) {
						bottomEnd(true);
					}
				}
          
				// Hands the refresh end to the bridge, fits the height to all rows, and stops
				// per-change notification started by code 1.
				refreshEnd(true);
				ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
				expandAdapter.setNotifyOnChange(false);	
				
				mActivity.setVisibility(View.INVISIBLE);
				break;
			case 1:
				// Per-change notification stays on for the whole search, so each added row redraws
				// the list.
				nStartPosition = 0;
				expandAdapter.setNotifyOnChange(true);
				mActivity.setVisibility(View.VISIBLE);
				break;
			case 2:
				if (m_nContinuePosition == 0)
					bottomEnd(false);
				
				m_nContinuePosition++;
				MailMessage pushRecord = (MailMessage) msg.obj;
				// A record with status 4 shows the deleted-comment text; any other status shows
				// its Base64-decoded message.
				pushRecord.szMessage = (pushRecord.nStatus == 4) ? 
						getContext().getString(R.string.MSG_COMMENT_DELETED) : getDecodeMessage(pushRecord.szMessage); 
				
				// Records are saved before being merged, so the table receives them even when the
				// row already exists.
				if ((nDatabaseOption & COMMENT_DATABASE) == COMMENT_DATABASE)
					addDatabase(pushRecord);
					
				long nSerialID = Long.parseLong(pushRecord.m_key.serverId);
				// Rows are matched by the record's server id. When that row is present, the
				// record overwrites it through PushUpdate. Otherwise the record is always appended
				// at the end; the position worked out below only goes to the log.
				int nPosition = GetPushItem(pushRecord.m_key.serverId);
		
				if (nPosition < 0) {
					// Widens the key range for a new row: with keys 50 and 30, record 60 sets the
					// upper key to 60 and nStartPosition to 1, record 20 sets the lower key to 20,
					// and record 40 changes neither.
					if (nLowerSyncKey == 0) {
						nUpperSyncKey = nSerialID;	
						nLowerSyncKey = nSerialID;
						nPosition = 0;
					}
					else if (nSerialID > nUpperSyncKey) {
						nUpperSyncKey = nSerialID;
						nStartPosition++;
						nPosition = 0;
					}
					else if (nSerialID < nLowerSyncKey) {
						nLowerSyncKey = nSerialID;
						nPosition = -1;
					}

					Log.d("..........",
							String.format("COMMENT SYNCKEY %s (%d) -> %d %d -> (%d) %s ",  pushRecord.m_key.serverId, nSerialID, 
					 				nUpperSyncKey, nLowerSyncKey, nPosition, pushRecord.szSubject));			

					PushAddItem(pushRecord, -1);
				}
				else {
					// An existing row widens the keys the same way and is then overwritten in
					// place with a reload.
					if (nLowerSyncKey == 0) {
						nUpperSyncKey = nSerialID;	
						nLowerSyncKey = nSerialID;
					}
					else if (nSerialID > nUpperSyncKey)
						nUpperSyncKey = nSerialID;
					else if (nSerialID < nLowerSyncKey)
						nLowerSyncKey = nSerialID;

					PushUpdate(pushRecord, nPosition, true);
				}	
				
				break;
			default:
				// A failure ends the refresh without calling the bridge, because refreshEnd(false)
				// only logs, and then hides the progress bar.
				if (msg.what < 0) {
					refreshEnd(false);
					if (mActivity.getVisibility() == View.VISIBLE)
					   mActivity.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	/**
	 * Applies the outcome of the pending push to the list. A create, update or reserved action
	 * decodes the record text and then refreshes, updates or inserts rows. A delete removes the
	 * row, and any other action shows the delete-failed alert.
	 */
	private void resultMessage(SyncAction action) {
		if (action == SyncAction.SYNC_CREATE || action == SyncAction.SYNC_UPDATE
				|| action == SyncAction.SYNC_RESERVED) {
			if (action == SyncAction.SYNC_CREATE) {
				// After a create, each attachment reference becomes class/conference/yyyyMMdd of
				// dtCreate/server id/display name, for example Comment/12/<date>/99/a.png.
				for (int i = 0; i < pushRecord.Attachments.size(); i++) {
					Attachment attach = pushRecord.Attachments.get(i);
					attach.fileReference = String.format("%s/%s/%s/%s/%s", szClassPath,
							m_szConferenceId, DateUtil.formatDateNoLocale(pushRecord.dtCreate, "yyyyMMdd"), 
							pushRecord.m_key.serverId, attach.displayName);
					Log.d("............", String.format("FEED ATTACHMENT REFERENCE : %s", attach.fileReference));
				}
			}
			if (!StringUtils.isEmpty(pushRecord.szMessage))
				pushRecord.szMessage = getDecodeMessage(pushRecord.szMessage);

			if (action == SyncAction.SYNC_CREATE) {
				// A create does not insert the row directly: it sends code 11 to the bridge and
				// reruns a fresh search from the upper key, so the new comment arrives through
				// mSearchDown; in reply mode it also sends code 12.
				Clear();
				SearchRequest(m_szConferenceId, false);
				parentMessage(pushRecord);
			} else if (action == SyncAction.SYNC_UPDATE) {
				PushUpdate(pushRecord);
			} else if (action == SyncAction.SYNC_RESERVED) {
				PushReserved(pushRecord);
			}
		} else if (action == SyncAction.SYNC_DELETE) {
			PushDelete(pushRecord.m_key.serverId);
			scrollViewToTop();
		} else {
			new AlertDialog.Builder(getContext())
					.setTitle(getContext().getString(R.string.error_title))
					.setMessage(
							getContext().getString(R.string.MSG_DELETE_FAILED))
					.setPositiveButton(
							getContext().getString(R.string.confirm_title),
							null).show();
		}
	}

	/**
	 * Receives push progress. Code 1 shows progress, and code 2 records the server's answer; both
	 * return before resultMessage. Code 0 and negative codes hide progress and then fall out of
	 * the switch into resultMessage with the current m_nDataSync.
	 */
	Handler mAfterPushDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (restConnect != null)
					restConnect.interrupt();
				mActivity.setVisibility(View.INVISIBLE);
				break;
			case 1:
				mActivity.setVisibility(View.VISIBLE);
				return;
			case 2:
				// The answer is used only when its key type is 1; arg1 carries the ordinal of the
				// SyncAction the server performed.
				SyncRecord restRecord = (SyncRecord) msg.obj;
				if (restRecord != null) {
					if (restRecord.m_key != null) {
						if (restRecord.m_key.type == 1) {
							if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal())
								m_nDataSync = SyncAction.SYNC_CREATE;
							else if (msg.arg1 == SyncAction.SYNC_UPDATE
									.ordinal())
								m_nDataSync = SyncAction.SYNC_UPDATE;
							else {
								if (msg.arg1 == SyncAction.SYNC_DELETE
										.ordinal()) {
									m_nDataSync = SyncAction.SYNC_DELETE;
									// For a delete, the pending record becomes a clone of the
									// server's record, and the row is removed or blanked right
									// away.
									pushRecord = ((MailMessage) restRecord).Clone();
									pushRecord.m_key.serverId = restRecord.m_key.serverId;
									pushRecord.NotifyType = ItemType.MESSAGE_TYPE
											.ordinal();
									pushRecord.nReserved = 2;
									deleteContent(pushRecord);
								}
								// Delete and any action other than create or update return here,
								// so only create and update reach the stamping below.
								return;
							}

							// Copies the server-assigned id onto the pending record; resultMessage
							// later uses this id for attachment paths or to find the row.
							pushRecord.m_key.serverId = restRecord.m_key.serverId;
							pushRecord.NotifyType = ItemType.MESSAGE_TYPE
									.ordinal();
							pushRecord.nReserved = 2;
						}
					}
				}
				return;
			default:
				// Only negative codes reach resultMessage from here; other positive codes are
				// ignored.
				if (msg.what >= 0)
					return;
				if (mActivity.getVisibility() == View.VISIBLE)
					mActivity.setVisibility(View.INVISIBLE);
			}

			resultMessage(m_nDataSync);
		}
	};

	/**
	 * Only reply threads (nParentId above 0) send code 12 to the bridge after a create.
	 */
	private void parentMessage(MailMessage pushRecord) {
		if (nParentId > 0 && attachBridge != null)
			attachBridge.selectView(null, 12);
	}

	/**
	 * Records the clicked row as selectItem; a NavigateItem row is removed from the backing list.
	 */
	protected void onExpandListItemClick(ListView l, View v, int position,
			long id) {
		CellTemplate cell;
		cell = (CellTemplate) l.getAdapter().getItem(position);
		selectItem = (FeedItem) cell;

		if (cell instanceof NavigateItem) {
			expandItem.remove(position);
		}
	}
	
	/**
	 * The adapter's loading row is shown only when there is at least one real row.
	 */
	public void showLoading() {
		if (expandAdapter.getCount() > 0) {
			expandAdapter.showLoading();
		}
	}

	/**
	 * With a bridge and bMore set, this posts code 10 to the bridge after 10 ms, unless the
	 * current search is a less-than continuation; with bMore false it only logs.
	 */
	public void refreshEnd(boolean bMore) {
		Log.d(".............",
				String.format("1REFRESHEND %d", this.nUpperSyncKey));
		if (attachBridge != null && bMore) {
			Log.d(".............",
					String.format("2REFRESHEND %d", this.nUpperSyncKey));
			if (searchConnect.GetLessThan())
				return;
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					attachBridge.selectView(null, 10);
				}
			}, 10);		
		}
	}
	
	/**
	 * Closes the loading row if one is showing, then sets whether the adapter offers load-more.
	 */
	private void bottomEnd(boolean bMore) {
		if (expandAdapter != null) {
			if (expandAdapter.getMoreLoding()) {
				expandAdapter.dismissLoading();
			}
			expandAdapter.setMore(bMore);
		}
	}

	/**
	 * Switches the view to a conference or a parent comment and starts a fresh search; an empty id
	 * is ignored. Reply mode (nParentId above 0) is a no-op for the same parent. Top-level mode
	 * with the same conference only sends code 11 to the bridge, and in that branch this.nParentId
	 * is left as it was.
	 */
	public void CommentExpand(String szConferenceId, long nParentId,
			int nCommentOption, int nOptions) {
		Log.d("........",
				String.format("COMMAND EXPAND (%s) %s -> (%d) %d",
						m_szConferenceId, szConferenceId, this.nParentId,
						nParentId));

		if (StringUtils.isEmpty(szConferenceId))
			return;
		
		this.nCommentOption = nCommentOption;
		if (nParentId > 0) {
			if (this.nParentId == nParentId)
				return;
			m_szConferenceId = szConferenceId;
			this.nParentId = nParentId;
			ClearListView();
	
			if ((nOptions & COMMENT_DATABASE) == COMMENT_DATABASE) {
				// ClearListView has just zeroed nLowerSyncKey, so this loads the first batch from
				// the table before the server search.
				PushBulletinCommentList(szConferenceId, nLowerSyncKey, true);
				nDatabaseOption = nOptions;
			}
		} else {
			if (!StringUtils.isEmpty(m_szConferenceId)) {
				if (szConferenceId.compareTo(m_szConferenceId) == 0) {
					Clear();
					return;
				}
			}

			m_szConferenceId = szConferenceId;
			ClearListView();
		}

		SearchRequest(m_szConferenceId, false);
	}

	/**
	 * Inserts a new row at the top and refits the height, with notification on only for the
	 * insert.
	 */
	public void PushCreate(MailMessage pushRecord) {
		expandAdapter.setNotifyOnChange(true);
		PushAddItem(pushRecord, 0);
		ListViewHeightUtils
				.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		expandAdapter.setNotifyOnChange(false);
	}

	/**
	 * Inserts a record right below the row whose server id equals its szParentID, with nReserved
	 * one more than the parent's; for example, a parent at row 3 with nReserved 0 gives a row at 4
	 * with nReserved 1. Without that parent it goes to row 0 with nReserved unchanged.
	 */
	public void PushReserved(MailMessage pushRecord) {
		int nPosition = GetPushItem(pushRecord.szParentID);
		if (nPosition >= 0) {
			CellTemplate cellItem = expandAdapter.getItem(nPosition);
			MailMessage feedItem = (MailMessage) cellItem.getTag();
			pushRecord.nReserved = feedItem.nReserved + 1;
			nPosition++;
		} else
			nPosition = 0;

		expandAdapter.setNotifyOnChange(true);		
		PushAddItem(pushRecord, nPosition);
		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		expandAdapter.setNotifyOnChange(false);
	}

	/**
	 * Copies id, names, creation time and text into the row's existing MailMessage and refreshes
	 * that row without reload; reply count and scores are kept, and an unknown id is ignored.
	 */
	public void PushUpdate(MailMessage pushRecord) {
		int nPosition = GetPushItem(pushRecord.m_key.serverId);
		if (nPosition >= 0) {
            CellTemplate cellItem = expandAdapter.getItem(nPosition);
			MailMessage feedItem = (MailMessage) cellItem.getTag();
			feedItem.m_key.serverId = pushRecord.m_key.serverId;
			feedItem.From.szName = pushRecord.From.szName;
			feedItem.From.szNick = pushRecord.From.szNick;
			feedItem.dtCreate = pushRecord.dtCreate;
			feedItem.szMessage = pushRecord.szMessage;
			PushUpdateItem(feedItem, nPosition, false);
			ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		}
	}
	
	/**
	 * The caller must pass a valid row index; with bReload false only the tagged fields change and
	 * the row is not redrawn.
	 */
	public void PushUpdate(MailMessage pushRecord, int nPosition, boolean bReload) {
        CellTemplate cellItem = expandAdapter.getItem(nPosition);
		MailMessage feedItem = (MailMessage) cellItem.getTag();
		
		feedItem.m_key.serverId = pushRecord.m_key.serverId;
		feedItem.From.szName = pushRecord.From.szName;
		feedItem.From.szNick = pushRecord.From.szNick;
		feedItem.dtCreate = pushRecord.dtCreate;
		feedItem.szMessage = pushRecord.szMessage;
		
		if (bReload) {
			PushUpdateItem(feedItem, nPosition, true);
			ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		}
	}

	/**
	 * Removes the row from the backing list and notifies explicitly, since the adapter is not told
	 * about direct list edits; an unknown id is ignored.
	 */
	public void PushDelete(String szServerId) {
		int nPosition = GetPushItem(szServerId);
		if (nPosition >= 0) {
			expandAdapter.setNotifyOnChange(true);
			expandItem.remove(nPosition);
			expandAdapter.notifyDataSetChanged();
			ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView,
					nBaseChildHeight);
			expandAdapter.setNotifyOnChange(false);
		}
	}

	/**
	 * TOP_COMMENTS gives TOPLIST and NEWEST_FIRST gives NEWEST; any other value also gives
	 * TOPLIST.
	 */
	public SearchField getSearchType(int nCommentOption) {
		SearchField nSearchType = SearchField.TOPLIST;
		if (nCommentOption == TOP_COMMENTS)
			return nSearchType;
		else if (nCommentOption == NEWEST_FIRST)
			nSearchType = SearchField.NEWEST;

		return nSearchType;
	}

	/**
	 * Replaces the search connection with one reporting to mSearchDown and resets both per-search
	 * counters; it must run before each PostSearch.
	 */
	private void searchReset(String szConferenceId) {
		searchConnect = new MessageSearch(mSearchDown);
		GlobalVelrirel app = ((GlobalVelrirel) getContext()
				.getApplicationContext());

		searchConnect.SetConnectPoint(app.GetServiceLoginInfo("WithNote",
				bInternal));

		searchConnect.Reset();
		searchConnect.SetClassString("Comment");
		searchConnect.SetCollectionId(szConferenceId);
		searchConnect.SetOrganization(nOrganizeID);

		nStartPosition = 0;
		m_nContinuePosition = 0;
	}

	/**
	 * Fresh and continued searches differ only in the start key and flag: after ids 40 down to 20
	 * are loaded, a fresh search starts at "40" and a continued one at "20"; both use the parent
	 * id and the current ordering.
	 */
	public void SearchRequest(String szConferenceId, boolean bContinue) {		
		m_szConferenceId = szConferenceId;
		searchReset(m_szConferenceId);

		Log.d("..........", String.format("SEARCH REQUEST %s", szConferenceId));
		
		String szUrl;
		String szStartKey;
		String szQueryValue;

		if (bContinue == false) {
			szStartKey = String.format("%d", this.nUpperSyncKey);
			szQueryValue = searchConnect.GetXmlSearchValue(szStartKey,
					getSearchType(this.nCommentOption));

			szUrl = searchConnect.GetConnectUrl("Search");
			searchConnect.PostSearch(szUrl, this.nParentId, 0, szStartKey,
					szQueryValue, bContinue);
			
			Log.d("..........",
					String.format("REQUEST -> %s",
							searchConnect.GetConnectUrl("Search")));
		} else {
			szStartKey = String.format("%d", this.nLowerSyncKey);
			szQueryValue = searchConnect.GetXmlSearchValue(szStartKey,
					getSearchType(this.nCommentOption));
			szUrl = searchConnect.GetConnectUrl("Search");

			searchConnect.PostSearch(szUrl, this.nParentId, 0, szStartKey,
					szQueryValue, bContinue);
			
			Log.d("..........",
					String.format("REQUEST -> %s",
							searchConnect.GetConnectUrl("Search")));
		}
	}

	protected boolean onExpandListItemLongClick(ListView l, View v,
			int position, long id) {

		selectItem = (FeedItem) l.getAdapter().getItem(position);
		selectItemView = v;
		MailMessage pushRecord = (MailMessage) selectItem.getTag(); 
		if (pushRecord.From.szNick.compareTo(CommonVariables.m_szNickName) != 0)
			return false;
		
		new AlertDialog.Builder(getContext())
		.setTitle(getContext().getString(R.string.warning_title))
		.setMessage(
				getContext().getString(
						R.string.MSG_SELECT_CONTENT_DELETE))
		.setPositiveButton(
				getContext().getString(
						R.string.confirm_title),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
					    MailMessage pushRecord = (MailMessage) selectItem.getTag();
					}
				})
		.setNegativeButton(
				getContext().getString(
						R.string.cancel_title),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Do nothing.
					}
				}).show();

		return true;
	}

	public void updateRecordAction(MailMessage pushRecord) {
	}

	/**
	 * Asks for confirmation and, on confirm, sends the delete for the given record; cancel does
	 * nothing.
	 */
	public void deleteRecordAction(MailMessage pushRecord) {
		
		new AlertDialog.Builder(getContext())
		.setTitle(getContext().getString(R.string.warning_title))
		.setMessage(
				getContext().getString(
						R.string.MSG_SELECT_CONTENT_DELETE))
		.setPositiveButton(
				getContext().getString(
						R.string.confirm_title),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						DeleteRecord(pushRecord);
					}
				})
		.setNegativeButton(
				getContext().getString(
						R.string.cancel_title),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Do nothing.
					}
				}).show();

	}

	/**
	 * Forwards the interrupt to the latest push connection, if any.
	 */
	public void RestInterrupt() {
		if (restConnect != null)
			restConnect.RestInterrupt();
	}

	/**
	 * onPreExecute adds the progress row on the UI thread, the background step does no work, and
	 * onPostExecute then continues the search from nLowerSyncKey.
	 */
	@Override
	public void onLoadMore() {
		Log.d(".........", String.format("LOAD MODE %d", 0));

		new AsyncTask<Void, Void, List<CellTemplate>>() {

			@Override
			protected List<CellTemplate> doInBackground(Void... params) {
				Log.d(".........", String.format("LOAD MODE %d", 2));
				return null;
			}

			@Override
			protected void onPostExecute(List<CellTemplate> list) {
				super.onPostExecute(list);
				SearchRequest(m_szConferenceId, true);
				Log.d(".........", String.format("LOAD MODE %d", 3));
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgress();
				Log.d(".........", String.format("LOAD MODE %d", 1));
			}
		}.execute();
	}

	private void removeProgress() {
		expandAdapter.dismissLoading();
		expandAdapter.setMore(true);

		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
	}

	/**
	 * Adds a ProgressItem row to the adapter and refits the height so it is visible.
	 */
	private void setProgress() {
		ProgressItem progressItem = new ProgressItem();
		expandAdapter.setProgress(progressItem);

		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
	}

	/**
	 * The adapter wraps expandItem, so direct edits to that list change the adapter's data without
	 * notifying it.
	 */
	void init() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.with_commnet_list_layout, this, true);

		mActivity = (RestProgressBar) findViewById(R.id.expand_progress);

		expandItem = new ArrayList<CellTemplate>();
		expandAdapter = new ItemAdapter(getContext(), expandItem);
		expandAdapter.setLoadMoreListener(this);

		expandListView = (ExpandedListView) findViewById(R.id.comment_list);
		expandListView.setAdapter(expandAdapter);
		expandListView.setOnItemClickListener(expandClickListener);
		// A cache color hint of 0 keeps the list background visible while rows are redrawn.
		expandListView.setCacheColorHint(0);
		expandListView.setDividerHeight(1);
		expandListView.setScrollContainer(false);

		// consume move events so the list itself does not scroll
		expandListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Changing the ordering clears the list and restarts from key 0; passing the current value
	 * does nothing.
	 */
	public void setCommentList(int nCommentOption) {
		if (this.nCommentOption != nCommentOption) {
			this.nCommentOption = nCommentOption;
			ClearListView();
			SearchRequest(m_szConferenceId, false);
		}
	}
	   
	private void scrollViewToBottom() {
	}

	private void scrollViewToTop() {
	}

	/**
	 * Base64-decodes the text with the platform default charset; empty input or a decode
	 * IOException yields an empty result.
	 */
	private String getDecodeMessage(String szMessage) {
		String szRestRequest = "";
		if (!StringUtils.isEmpty(szMessage)) {
			try {
				byte[] decrypt = Base64Codec.decode(szMessage);
				szRestRequest = new String(decrypt);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return szRestRequest;
	}
	
	public void setListViewHeight() {
		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);	
	}
	
	/**
	 * Only in top-level mode: adds one to the reply count of the row with this server id and
	 * redraws it, so a parent showing 2 replies shows 3.
	 */
	public void AddCount(String szParentId) {
		Log.d("........",
				String.format("FeedActionType.COUNT (%d) %s", nParentId, szParentId));

		if (nParentId == 0 && !StringUtils.isEmpty(szParentId)) {
			int nPosition = GetPushItem(szParentId);
			
			Log.d("........",
					String.format("FeedActionType.COUNT (%d) %s", nPosition, szParentId));
			
		    if (nPosition >= 0) {
		    	CellTemplate cellItem = expandAdapter.getItem(nPosition);
		    	MailMessage pushRecord = (MailMessage) cellItem.getTag();		    	
		    	pushRecord.nReplyCount = pushRecord.nReplyCount + 1;
	
		    	PushUpdateItem(pushRecord, nPosition, false);
		    	ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		    }
		}
	}
	
	/**
	 * Highest server id loaded, or 0 after the list is cleared.
	 */
	public long getCurrentSyncKey() {	
		return this.nUpperSyncKey;
	}
	
	/**
	 * Sends the record as an update when nActionType is SYNC_UPDATE, and as an insert for any
	 * other action. In reply mode it first sets szParentID to the parent id in decimal. The result
	 * arrives on mAfterPushDown, which reads this.pushRecord.
	 */
	public void ResetSend(MailMessage pushRecord, String szCollectionId, SyncAction nActionType) {
		m_szConferenceId = szCollectionId;
		this.pushRecord = pushRecord;

		if (nParentId > 0)
			pushRecord.szParentID = String.format("%d", nParentId);

		restConnect = new MessageSync(mAfterPushDown);
		GlobalVelrirel app = ((GlobalVelrirel) getContext()
				.getApplicationContext());

		restConnect.SetConnectPoint(app.GetServiceLoginInfo("WithNote",
				bInternal));
		restConnect.Reset();
		restConnect.SetClassString(szClassPath);
		restConnect.SetCollectionId(m_szConferenceId);

		m_nDataSync = nActionType;
		if (nActionType == SyncAction.SYNC_UPDATE)
			restConnect.UpdateRecord(pushRecord);
		else
			restConnect.InsertRecord(pushRecord);
	}

	/**
	 * Only a continued request does anything: it appends the next batch from the bulletin table
	 * below nLowerSyncKey, then starts a SleepTask.
	 */
	public void RestRequest(String szCollectionId, boolean bContinue) {
		if (bContinue == true) {
			GlobalVelrirel app = (GlobalVelrirel) getContext()
					.getApplicationContext();
			
			PushBulletinCommentList(szCollectionId, nLowerSyncKey, true);
			
			new SleepTask().execute();	
		} 
	}

	/**
	 * Sets the bridge and option bits; a later CommentExpand with COMMENT_DATABASE overwrites the
	 * bits.
	 */
	public void setOptions(int nOptions, ItemCallback attachBrige) {
		this.attachBridge = attachBrige;
		this.nDatabaseOption = nOptions;
	}
	
	private void setDatabaseRead() {
	}

	public void notifyDataSetInvalidated() {
		Log.d("#############", String.format("notifyDataSetInvalidated %d ###########", 404));
		expandAdapter.notifyDataSetInvalidated();
		Log.d("#############", String.format("notifyDataSetInvalidated %d ###########", 404));
	}

	/**
	 * Posts the record to the application's handler with nMessageType as the message code; it does
	 * nothing when that handler is null.
	 */
	public void ReturnMessage(int nMessageType, MailMessage pushRecord) {
		GlobalVelrirel app = (GlobalVelrirel) getContext()
				.getApplicationContext();
		if (app.handler != null) {

			Message msg = Message.obtain(app.handler, nMessageType);
			msg.obj = pushRecord;
			app.handler.sendMessage(msg);
		}
	}

	/**
	 * Picks the attachment reference shown on a row. An empty list gives "", and several
	 * attachments give the last one's reference. A single .pad reference (any case) whose media
	 * type is VPRESENTATION becomes a jpg path: "a/b/note.pad" gives "a/b/vnote.note.jpg", and
	 * "note.pad" with no slash gives "note.jpg".
	 */
	public String getAttachment(ArrayList<Attachment> AttachmentList) {
		String szFilename = "";
		if (AttachmentList.size() > 0) {
			if (AttachmentList.size() == 1) {
				szFilename = AttachmentList.get(0).fileReference;
				int nPosition = szFilename.lastIndexOf('.');
				if (nPosition > 0) {
					String szExtend = szFilename.substring(nPosition + 1)
							.toUpperCase();
					if (szExtend.compareTo("PAD") == 0) {
						MediaType type = DocumentUrlBuilder
								.GetMediaType(szFilename);
						if (type == MediaType.VPRESENTATION) {
							int nNext = szFilename.lastIndexOf('/');
							if (nNext > 0)
								szFilename = String.format("%s/vnote.%s.jpg",
										szFilename.substring(0, nNext),
										szFilename.substring(nNext + 1,
												nPosition));
							else
								szFilename = String.format("%s.jpg",
										szFilename.substring(0, nPosition));
						}
					}
				}
			} else
				szFilename = AttachmentList.get(AttachmentList.size() - 1).fileReference;
		}

		Log.d("...........",
				String.format("_filename getAttachment... %d -> %s",
						AttachmentList.size(), szFilename));
		return szFilename;
	}

	private String getAttachments(ArrayList<Attachment> AttachmentList) {
		String szAttachments = "";
		if (AttachmentList.size() > 0)
			szAttachments += AttachmentList.get(0).fileReference;

		return szAttachments;
	}

	private String getAttachFilename(ArrayList<Attachment> AttachmentList,
			int nPosition) {
		if (nPosition >= AttachmentList.size())
			return "";

		Attachment attach = AttachmentList.get(nPosition);
		String szFilename = "";

		int nEndIndex = attach.fileReference.lastIndexOf('/');
		if (nEndIndex > 0) {
			szFilename = String.format("%s.%s",
					attach.fileReference.substring(0, nEndIndex),
					attach.fileReference.substring(nEndIndex + 1));
			nEndIndex = szFilename.lastIndexOf('/');
			if (nEndIndex > 0)
				szFilename = szFilename.substring(nEndIndex + 1);
		}

		return szFilename;
	}

}
