/*
 * Shows one bulletin and its comments, and lets the user comment, rate, edit or delete it.
 * onCreate runs Initial and then initControls, and then fetches the record with RestRequest.
 * mAfterDown passes the result to displayRecord and then to CommentExpand, which lists the
 * comments kept on the device and then asks the server for newer ones. Every REST client reports
 * back through its own Handler on the main thread, using what codes: 1 for started, 2 for each
 * record, 0 for done, and a negative code for an error. nUpperSyncKey and nLowerSyncKey hold the
 * newest and oldest listed comment keys; they decide where new rows go and which keys later
 * searches send. To send an attachment, the user picks a file (AttachmentResult), it is previewed
 * in a popup, sendData uploads it, and transferHandler then calls sendAttachment.
 */
package net.velrirel.framework.withnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import app.file.AttachmentItem;
import app.file.CellTemplate;
import app.file.FileUtils;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import app.util.Base64Codec;
import app.util.Base64Strings;
import app.util.DateUtil;
import app.util.ItemType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;
import app.mail.activesync.Reply;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import activesync.contacts.Contact;
import net.velrirel.framework.codes.ContactField;
import activesync.contacts.ContactsSyncer;
import app.service.contact.FolderType;
import app.auth.PrivilegeLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.common.controls.FileDownloadDialog;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.MessageCode;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.Contact.ContactsHelper;
import net.velrirel.framework.activity.NickImageViewer;
import net.velrirel.framework.bulletin.BulletinDatabase;
import net.velrirel.framework.calendar.CalendarScheduleRepository;
import net.velrirel.framework.controls.AttachmentView;
import net.velrirel.framework.controls.AudioPlayerView;
import net.velrirel.framework.controls.CommentSimpleEditorControl;
import net.velrirel.framework.controls.ExpandedListView;
import net.velrirel.framework.controls.ListViewHeightUtils;
import net.velrirel.framework.controls.PushFileTransferProgress;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.controls.ShapeLayout;
import net.velrirel.framework.controls.VideoThumbnailView;
import net.velrirel.framework.eboard.CaptureDrawer;
import net.velrirel.framework.eboard.controls.DrawingContentPlayerControl;
import net.velrirel.framework.eboard.controls.RedrawingCaptureLayout;
import net.velrirel.framework.items.NavigateItem;
import net.velrirel.framework.items.SeparatorItem2;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.media.MediaType;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.framework.sync.GroupRating;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.withnote.cells.FeedItem;
import net.velrirel.framework.withnote.cells.PreviewItem;
import net.velrirel.framework.withnote.cells.PreviewSimpleItem;
import net.velrirel.framework.withnote.framework.LoadMoreListener;
import net.velrirel.framework.withnote.itemview.FeedItemView;
import net.velrirel.framework.withnote.itemview.PreviewSimpleItemView;
import net.velrirel.framework.youtube.DeveloperKey;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * The three interfaces are served by onLoadMore, which fetches older comments, onRefresh, which
 * searches again on pull-down, and the two YouTube callbacks, which keep the player so that
 * displayRecord or initialization can cue the bulletin's video.
 */
public class BulletinContentViewer extends AppCompatActivity
		implements LoadMoreListener, SwipeRefreshLayout.OnRefreshListener,
		YouTubePlayer.OnInitializedListener {
	public static int NONE_BACKGROUND = 0;						// Empty background
	public static int SELECT_BACKGROUND = 1;					// Select background image
	public static int CREATE_BACKGROUND = 2;					// Create new Clean slate
	/**
	 * Request code given to the YouTube recovery dialog in onInitializationFailure; its result
	 * comes back through onActivityResult like any other request code.
	 */
	private static final int RECOVERY_DIALOG_REQUEST = 1;				// You Tube

	/**
	 * Base row height passed to ListViewHeightUtils when sizing the comment list.
	 */
	private static final int nBaseChildHeight = 50;
	/**
	 * Score values posted by RestEstimate. MOVE_SCORE is sent when the user taps an icon that is
	 * already highlighted, which withdraws the vote. displayScore relies on LIKE_SCORE being 2 and
	 * UNLIKE_SCORE being 1 when it splits the server's totals.
	 */
	private static final int MOVE_SCORE = 0;								// Update attitude level
	private static final int UNLIKE_SCORE = 1;								// Update attitude level
	private static final int LIKE_SCORE = 2;								// Update attitude level
	private static final int PUSH_MESSAGE = 0;

	private static final int PICK_FOLDER = 9;						// Select storage folder
	/**
	 * displayRecord sets this from the last path segment of the decoded subject when lectureType
	 * is 2. onInitializationSuccess cues it if the player becomes ready after the record has
	 * arrived.
	 */
	private String videoID = null;                              	// You Tube

	/**
	 * sections[0] counts the link-preview separator plus the link previews at the top of listView.
	 * sections[1] counts the reference separator plus the simple previews placed after them. Both
	 * go back to 0 when the previews are cleared after an edit.
	 */
	private int[] sections = {0, 0};										// preview & meeting

	/**
	 * Shown when a handler receives what 1 and hidden on completion or error.
	 * setActivityVisibility and cancelTransfer change it too.
	 */
	private RestProgressBar				mActivity;							// Rest WAIT monitor
	/**
	 * Each REST client below is replaced by a new instance for every request. onDestroy interrupts
	 * restConnect, restBulletin and restEstimate if they exist.
	 */
	private net.velrirel.framework.sync.MessageSync restConnect;				// Write data
	private net.velrirel.framework.sync.ThumbnailLoader restBulletin;			// Message information request
	private net.velrirel.framework.sync.MessageSearch searchConnect;			// Message search
	private net.velrirel.framework.sync.SettingSync restEstimate;			// Evaluation updated

	private BroadcastReceiver mReceiver;
	private PushFileTransferProgress fileTransfer;						// File transfer
	/**
	 * The bulletin shown here. It is null until mAfterDown delivers it, and sendMessage,
	 * sendAttachment, CommentExpand and RestEstimate dereference it without a check, so they must
	 * only run after displayRecord.
	 */
	private Message2 m_record;											// Base record
	/**
	 * The comment most recently sent, or a clone of the one just deleted. mAfterPushDown stamps
	 * the server ID on it, and resultMessage reads it to update the list.
	 */
	private net.velrirel.framework.sync.MailMessage pushRecord;		// Tive note send data
	/**
	 * Starts as the GENERAL ordinal. displayRecord replaces it with the member's role in the
	 * bulletin's workgroup, and ADMIN makes the more menu visible.
	 */
	private int nMemberRole = PrivilegeLevel.GENERAL.ordinal();
	/**
	 * Set in onCreateOptionsMenu. The menu and the record may arrive in either order, so both
	 * places check the other before showing the more item.
	 */
	private Menu actionMenu;
	private boolean bCaptureCrop;

	private FrameLayout contentLayout;									// Attachment view layout
	private FrameLayout editLayout;										// edit layout
	private FrameLayout playerLayout;									// Player layout
	private FrameLayout playerContentLayout;
	private DrawingContentPlayerControl playerControl;
	private LinearLayout headerLayout;									// document layout
	private SwipeRefreshLayout scrollView;								// document scroller
	private LinearLayout divideLayout;									// attachment view
	private LinearLayout descriptionLayout;
	private TextView contentView;
	private CommentSimpleEditorControl editBubble;                    // text editor
	private RelativeLayout youtubeLayout;
	private RoundImageView photoView;
	private TextView fromText;
	private TextView subjectText;
	private TextView dateText;
	private ImageButton sendButton;

	private ListView listView;											// preview & meeting
	private List<CellTemplate> arItem;
	private ItemAdapter recordAdapter;
	private ShapeLayout likeIcon;
	private ShapeLayout unlikeIcon;
	private ShapeLayout viewIcon;

	// comment
	private ExpandedListView expandListView;							// Child list
	private List<String> cmds;											// Long click
	private List<CellTemplate> expandItem;
	private ItemAdapter expandAdapter;
	private FeedItem selectItem;										// Select item
	private View selectItemView;										// Select list view

	// message dialog
	private net.velrirel.framework.controls.MessagePopup popupAction;		// Show message
	private PopupAction popupTodo;											// To do list

	// You Tube
	private YouTubePlayerFragment youTubePlayerFragment;
	private YouTubePlayer youtubePlayer;

    private net.velrirel.framework.controls.ContentCommitListener commitCallback;

	/**
	 * Given to playerControl in Initial. RELOAD_PLAYER moves the player between its inline and
	 * full-frame layouts; DEFAULT and any other code do nothing.
	 */
	Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==MessageCode.RELOAD_PLAYER)
				reloadPlayer();
			else if (msg.what==MessageCode.DEFAULT) {
				// no action
			}
		}
	};

	private int pageBackground = BulletinContentViewer.NONE_BACKGROUND;

	/**
	 * A callback with no effect, passed to the preview cells. Taps on previews are handled by
	 * mOnClickListener through onListItemClick instead.
	 */
	private ItemCallback previewBack = new ItemCallback() {
		@Override
		public void selectView(View view) {
		}
		@Override
		public void selectView(View view, int pos) {
		}
		@Override
		public boolean IsLastItem(CellTemplate rec) {
			return false;
		}
		@Override
		public void setChecked(CellTemplate rec, boolean bSend) {
		}
	};

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((ListView) parent, view, position, id);
		}
    };

	public final int THUMBNAIL_SIZE = ImageUtils.maxDimension;

	/**
	 * The bulletin ID taken from the intent's ID extra. It is used again to fetch the record after
	 * an edit and to remove the local copy when the server reports the bulletin moved.
	 */
	private String m_szServerId = "0";
	/**
	 * Starts as the intent's Inbox extra, or "0" without one. displayRecord replaces it with the
	 * bulletin's own server ID, which is then the collection ID for sending, deleting and
	 * searching comments.
	 */
	private String m_szConferenceId = "0";
	private int nOrganizeID = 0;
	/**
	 * The action recorded by mAfterPushDown case 2 when the server reports success. On completion
	 * it is read by resultMessage and reset to SYNC_EXISTS, which resultMessage treats as a
	 * failure.
	 */
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	private int nAccessType = -1;
	private boolean m_bCommentExpand = false;
	/**
	 * searchReset sets this to 0, and mSearchDown case 2 adds one for each comment received, so it
	 * counts the comments received by the current search.
	 */
	private int m_nContinuePosition = -1;
	private String m_szDeviceType = "Conference";
	private String m_szPushClass = "Comment";
	/**
	 * Storage subfolder for comment attachments and thumbnails. It starts as the push class and
	 * becomes "<class>/<bulletin ID>" in CommentExpand, for example Comment/55.
	 */
	private String szClassPath = m_szPushClass;

	private boolean m_bLastQuery= false;
	/**
	 * The newest and oldest comment keys listed so far; 0 means none has been listed. A refresh
	 * search sends the upper key to get newer comments, and onLoadMore sends the lower key to get
	 * older ones.
	 */
	private long nUpperSyncKey = 0L;
	private long nLowerSyncKey = 0L;
	/**
	 * Counts comments inserted at the top during the current search; searchReset sets it back to
	 * 0.
	 */
	private int nStartPosition = 0;
	/**
	 * Display height minus 20 dp, worked out in initControls.
	 */
	private int windowsHeight = 480;
	/**
	 * True when the signed-in organization is greater than 0. Every connect point and photo URL
	 * built here is given this flag.
	 */
	private boolean	bInternal = false;

	/*
	 *	Handle file execution after completing file transfer
	 */
	private Handler transferHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 -1 and -2 report upload failures. arg1 1 is a finished transfer: a task-mode
			// upload goes on to send the comment, and any other transfer opens the file whose path
			// is in msg.obj. Any other arg1 reports a failed download. When fileTransfer is null,
			// messages other than -1 and -2 are dropped.
			if (msg.arg1 == -1)
				new AlertDialog.Builder(BulletinContentViewer.this)
						.setTitle(R.string.confirm_title)
						.setMessage(getString(R.string.FILE_UPLOAD_RESOPONSE_FAILED))
						.setPositiveButton(R.string.confirm_title, null)
						.show();
			else if (msg.arg1 == -2)
				new AlertDialog.Builder(BulletinContentViewer.this)
						.setTitle(R.string.confirm_title)
						.setMessage(getString(R.string.FILE_UPLOAD_FAILED))
						.setPositiveButton(R.string.confirm_title, null)
						.show();
			else if (fileTransfer == null)
				return;
			else {
				// The progress control is hidden before anything else happens, so it also goes
				// away when the transfer failed.
				fileTransfer.setVisibility(View.INVISIBLE);
				if (msg.arg1 == 1) {
					if (fileTransfer.FileTransferType() == FileDownloadDialog.MODE_TASK) {
						sendAttachment(fileTransfer.getUploadRecord());
					} else {
						FileExecute((String)msg.obj);
					}
					return;
				}
				else
					new AlertDialog.Builder(BulletinContentViewer.this)
							.setTitle(R.string.confirm_title)
							.setMessage(getString(R.string.FILE_DOWNLOAD_FAILED))
							.setPositiveButton(R.string.confirm_title, null)
							.show();
			}
		}
	};

	/**
	 * Callback shared by the attachment cells in the comment list and by the attachment previews
	 * in the popups.
	 */
	private ItemCallback attachBridge = new ItemCallback() {
		@Override
		public void selectView(View view) {
			// A view tagged with a comment's MailMessage opens that comment's attachment or
			// resource through fileDownload.
			if (view.getTag() instanceof net.velrirel.framework.sync.MailMessage) {
				fileDownload((net.velrirel.framework.sync.MailMessage)view.getTag());
			}
		}
		@Override
		public void selectView(View view, int pos) {
			// pos works as a command code here. 109 with a view invalidates the comment list, 404
			// resets the arrow icon on the given ImageView, and 9 from a FeedItemView opens that
			// comment's attachment.
			Log.d("..........", String.format("SELECT VIEW %d %d", pos, 109));
			if (view!=null&&pos==109) {
				expandAdapter.notifyDataSetInvalidated();
			} else if (pos==404) {
				ImageView imageView = (ImageView)view;
				imageView.setImageResource(R.drawable.expand_arrow);
			} else if (pos==9 && view instanceof FeedItemView) {
				// a comment's attachment tapped: opened as NoteDetailFragment does
				fileDownload((net.velrirel.framework.sync.MailMessage)((FeedItemView)view).getObject().getTag());
			}
		}
		@Override
		public boolean IsLastItem(CellTemplate rec) {
			return false;
		}
		@Override
		public void setChecked(CellTemplate rec, boolean bSend) {
		}
	};

	/**
	 * Passed to the editor through setBridge. The image button opens the file chooser, and the
	 * two-argument form reports the keyboard height so the layout can make room for it.
	 */
	ItemCallback commentCallback = new ItemCallback() {
		@Override
		public void selectView(View view) {
			// Attachment button opens the file chooser
			if (view instanceof ImageButton)
				FileIntent();
		}
		@Override
		public void selectView(View view, int nKeyboardHeight) {
			setMarginView(view, nKeyboardHeight);
		}
		@Override
		public boolean IsLastItem(CellTemplate rec) {
			return false;
		}
		@Override
		public void setChecked(CellTemplate rec, boolean bSend) {
		}
	};

	private AdapterView.OnItemClickListener expandClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onExpandListItemClick((ListView) parent, view, position, id);
		}
	};

	/**
	 * Tapping a comment only records it as selectItem. Tapping the more row removes that row and
	 * searches again through SearchRequest(String), which sends the upper key.
	 */
	protected void onExpandListItemClick(ListView l, View v, int position, long id) {
		CellTemplate rec = (CellTemplate)l.getAdapter().getItem(position);
		if (rec instanceof FeedItem) selectItem = (FeedItem)rec;
		if (rec instanceof NavigateItem) {

			// Future page response
			expandItem.remove(position);
			SearchRequest(m_record.m_key.serverId);
		}
	}

	private AdapterView.OnItemLongClickListener expandLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			return onExpandListItemLongClick((ListView) parent, view, position, id);
		}
	};

	/**
	 * Only the author, matched by nick name, may delete a comment. Returning false leaves the long
	 * press unhandled for everyone else, and on the more row.
	 */
	protected boolean onExpandListItemLongClick(ListView l, View v, int position, long id) {
		// getItem is read as a CellTemplate. Only FeedItem rows, which carry a MailMessage tag,
		// can go on to the delete dialog.
		CellTemplate rec = (CellTemplate)l.getAdapter().getItem(position);
		if (!(rec instanceof FeedItem)) return false;
		selectItem = (FeedItem)rec;
		selectItemView = v;
		net.velrirel.framework.sync.MailMessage record = (net.velrirel.framework.sync.MailMessage)selectItem.getTag();
		// The author's nick must match the signed-in nick exactly; compareTo is case-sensitive.
		if (record.From.szNick.compareTo(CommonVariables.m_szNickName)!=0)
			return false;

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.warning_title))
				.setMessage(getString(R.string.MSG_SELECT_CONTENT_DELETE))
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tag is read again when the user confirms, so the delete targets
						// whatever selectItem holds at that moment.
						net.velrirel.framework.sync.MailMessage record = (net.velrirel.framework.sync.MailMessage)selectItem.getTag();
						DeleteRecord(record);
					}
				}).setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel...
					}
				}).show();
		return true;
	}

	/**
	 *  Reply search query execution processing
	 */
	Handler mSearchDown = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Receives from MessageSearch: 1 when a search starts, 2 for each comment, 0 when it
			// is done, and a negative code on error. Case 2 and any other non-negative code return
			// early, so the progress bar is hidden only on completion or on an error while it is
			// visible.
			switch (msg.what) {
				case 0 :
					if (searchConnect!=null) {
						// A more row is added only when the page that came back was full; see
						// ResetSearchCount.
						if (searchConnect.GetSearchCount()>0)
							ResetSearchCount(searchConnect.GetSearchCount(), searchConnect.GetTotalCount(), searchConnect.GetRequestSize());
						searchConnect.interrupt();
						Log.d("..........", String.format("SEARCH CONNET %s %s", searchConnect.GetLessThan(), searchConnect.IsSearchContinue()));
						if (searchConnect.GetLessThan())
							searchConnect.IsSearchContinue();
						// Marks comments up to the newest key as read, both in the local table and
						// on the record. This is skipped while no key has been seen (0), or while the
						// bulletin itself has not arrived yet.
						if (nUpperSyncKey>0 && m_record!=null) {
							((GlobalVelrirel) getApplicationContext()).bulletinTable.setCommentRead(m_record.m_key.serverId, nUpperSyncKey);
							m_record.headers.lastCommentKey = nUpperSyncKey;
						}
					}
					refreshEnd();
					// The list is resized to fit its rows after every search, because its height
					// comes from its children.
					ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
					// Case 1 turned notify-on-change on so that rows show up while they arrive;
					// turning it off again keeps later bulk changes from redrawing after every
					// row.
					expandAdapter.setNotifyOnChange(false);
					break;
				case 1 : {
					expandAdapter.setNotifyOnChange(true);
					mActivity.setVisibility(View.VISIBLE);
					return;
				}
				case 2 : {
					// The counter only moves after searchReset has set it to 0; before any search
					// it stays at -1.
					if (m_nContinuePosition>=0)
						m_nContinuePosition++;
					net.velrirel.framework.sync.MailMessage record = (net.velrirel.framework.sync.MailMessage)msg.obj;
					// Comment text arrives Base64-encoded. It is decoded before it is stored, so
					// the local table and the list both hold plain text.
					record.szMessage = getDecodeMessage(record.szMessage);
					((GlobalVelrirel)getApplicationContext()).bulletinTable.addComment(record);

					// The comment's own row, when an earlier search or the cache listed it already.
					int nParent = GetPushItem(record.m_key.serverId);
					long nCurrentSyncKey = Long.parseLong(record.m_key.serverId);
					int nPos = 0;
					// A comment not listed yet: the first one, or one newer than the upper
					// key, goes to the top (position 0). One older than the lower key is appended
					// (-1). One inside the window also gets -1, because nParent is negative here.
					// Example: keys 105, 110, 100 arriving in that order give a list of 110, 105,
					// 100 and a window of 100 to 110.
					if (nParent<0) {
						if (nLowerSyncKey == 0) {
							nUpperSyncKey = nCurrentSyncKey;
							nLowerSyncKey = nCurrentSyncKey;
						} else if (nCurrentSyncKey > nUpperSyncKey) {
							nUpperSyncKey = nCurrentSyncKey;
							// Each comment newer than every listed one is inserted at the top, and
							// this counts those insertions for the current search.
							nStartPosition++;
						} else if (nCurrentSyncKey < nLowerSyncKey) {
							nLowerSyncKey = nCurrentSyncKey;
							nPos = -1;
						} else nPos = nParent;
						PushAddItem(record, nPos);
					} else {
						// A comment that is already listed moves the key window by the same rules
						// and is refreshed in place through PushUpdate with sorting on, rather
						// than inserted again.
						if (nLowerSyncKey == 0) {
							nUpperSyncKey = nCurrentSyncKey;
							nLowerSyncKey = nCurrentSyncKey;
						} else if (nCurrentSyncKey > nUpperSyncKey) {
							nUpperSyncKey = nCurrentSyncKey;
						} else if (nCurrentSyncKey < nLowerSyncKey) {
							nLowerSyncKey = nCurrentSyncKey;
							nPos = -1;
						} else nPos = nParent;
						PushUpdate(record, nPos, true);
					}
					return;
				}
				default :
					// Other non-negative codes are ignored. A negative code ends the refresh
					// spinner, and the progress bar is hidden only if it is showing.
					if (msg.what >= 0) return;
					refreshEnd();
					if (mActivity.getVisibility()!=View.VISIBLE) return;
					break;
			}
			mActivity.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 *  Message batch response handler processing
	 */
	Handler mAfterPushDown = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Receives from MessageSync, which sends and deletes comments. Case 2 records the
			// outcome, and the completion (what 0) or an error then reports it through
			// resultMessage.
			switch (msg.what) {
				// Completion of a send or delete stops the client, hides the progress bar and
				// falls through to resultMessage with the action stored by this request's
				// successful record, SYNC_EXISTS when there was none.
				case 0 :
					// From client message
					if (restConnect!=null)
						restConnect.interrupt();
					mActivity.setVisibility(View.INVISIBLE);
					break;
				case 1 : {
					mActivity.setVisibility(View.VISIBLE);
					return;
				}
				case 2 : {
					SyncRecord syncRec = (SyncRecord)msg.obj;
					// Status 1 is success. Any other status leaves m_nDataSync at SYNC_EXISTS, so
					// the completion message reports the failure.
					if (syncRec.m_key.status==1) {
						// A successful create stamps the new server ID on pushRecord, marks it as
						// a message with nReserved 2 and passes it to the application handler.
						// m_nDataSync stays SYNC_CREATE, so the completion clears the editor and
						// searches again.
						if (msg.arg1==SyncAction.SYNC_CREATE.ordinal()) {
							m_nDataSync = SyncAction.SYNC_CREATE;
							pushRecord.m_key.serverId = syncRec.m_key.serverId;
							pushRecord.NotifyType = ItemType.MESSAGE_TYPE.ordinal();
							pushRecord.nReserved = 2;
							long nSerial = Long.parseLong(syncRec.m_key.serverId);
							ReturnMessage(SyncAction.SYNC_EXISTS.ordinal(), pushRecord);
							return;
						}
						else if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal())
							m_nDataSync = SyncAction.SYNC_UPDATE;
						else if (msg.arg1== SyncAction.SYNC_DELETE.ordinal()) {
							m_nDataSync = SyncAction.SYNC_DELETE;
							// A delete keeps a clone of the record the server returned, so
							// resultMessage removes exactly that server ID from the list and from
							// the local table.
							pushRecord = ((net.velrirel.framework.sync.MailMessage)syncRec).Clone();
						}
						else
							return;

						pushRecord.m_key.serverId = syncRec.m_key.serverId;
						pushRecord.NotifyType = ItemType.MESSAGE_TYPE.ordinal();
						pushRecord.nReserved = 2;
					}
					return;
				}
				default:
					// An error reports through resultMessage too. Unless a success was already
					// recorded, that is SYNC_EXISTS, which shows the failure dialog.
					if (msg.what >= 0) return;
					if (mActivity.getVisibility()==View.VISIBLE)
						mActivity.setVisibility(View.INVISIBLE);
					break;
			}
			// Return Result Code
			resultMessage(m_nDataSync);
			// The reset means the next request is treated as a failure unless its own success is
			// recorded.
			m_nDataSync = SyncAction.SYNC_EXISTS;
		}
	};

	/**
	 * Receives from ThumbnailLoader, which fetches or deletes the bulletin itself.
	 */
	Handler mAfterDown = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					if (restBulletin!=null)
						restBulletin.interrupt();
					break;

				case 1 : {
					setActivityVisibility(View.VISIBLE);
					return;
				}
				case 2 : {
					SyncRecord syncRec = (SyncRecord)msg.obj;
					// For a delete, status 1 removes the local copy and closes the screen; any
					// other status shows the failed-delete dialog.
					if (msg.arg1==SyncAction.SYNC_DELETE.ordinal()) {
						if (syncRec.m_key.status==1)
							deleteContent(syncRec);
						else deleteMessage(getString(R.string.MSG_DELETE_FAILED));
					} else if (syncRec.m_key.status==SyncAction.SYNC_MOVE.ordinal()) {
						// Content moved to different folder
						movedQuestion();
					}
					else {
						// The fetched record must be displayed first, because CommentExpand reads
						// m_record's server ID.
						displayRecord((Message2)msg.obj);
						CommentExpand();
					}
					return;
				}
				default :
					if (msg.what >= 0) return;

			}
			setActivityVisibility(View.INVISIBLE);
		}
	};


	/**
	 * Return from server process
	 */
	private int estimateScore = 0;
	/**
	 * Receives from SettingSync after a rating is posted. estimateScore holds the score sent last,
	 * and displayScore uses it as the user's own vote when it highlights an icon. Codes other than
	 * 0 and 2 are ignored, and the progress bar is never changed here.
	 */
	Handler mLikeDown = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					if (restEstimate!=null)
						restEstimate.interrupt();
					break;

				case 2 : {
					SyncRecord syncRec = (SyncRecord)msg.obj;
					String szForamt = String.format("ESTIMATE %d %d", syncRec.m_key.status, msg.arg1);
					// msg.obj is cast to GroupRating, so this handler expects the rating record
					// back with the updated totals.
					displayScore((GroupRating) msg.obj);
					break;
				}
			}
		}
	};

	/** itemClicks
	 * Response processing for list view events
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A link preview opens its URL in whatever app handles ACTION_VIEW. A simple preview
		// (contact, schedule, task and so on) opens the task popup.
		CellTemplate rec = (CellTemplate)l.getAdapter().getItem(position);
		if (rec instanceof PreviewItem) {
			PreviewItem item = (PreviewItem)rec;
			String url = item.szLinkUrl;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} else if (rec instanceof PreviewSimpleItem) {
			PreviewSimpeNavigate((PreviewSimpleItemView)v);
		}
	}

	@Override
	public void onLoadMore() {
		// Fetches comments older than the lower key. After displayRecord, m_szConferenceId equals
		// the bulletin ID.
		SearchRequest(m_szConferenceId, true);
	}

	private String m_szDefaultContentTypes = "";
	private int m_nPushMessageType = ItemBridge.NONE;
	/**
	 * Given to every attachment popup. 0 cancels any transfer and clears the editor's attachment
	 * flag when a popup is closed, and 1 sets the flag.
	 */
	public final Handler expandHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					cancelTransfer();
					editBubble.setAttachment(false);
					break;
				case 1:
					editBubble.setAttachment(true);
					break;
			}
		}
	};

	/**
	 * Posts what 1 whatever bView holds, so the editor is marked as holding an attachment; the
	 * posted message is handled on the main thread after the caller returns.
	 */
	private void CallbackCommand(boolean bView) {
		if (expandHandler==null) return;
		Message msg = expandHandler.obtainMessage();
		msg.what = 1;
		expandHandler.sendMessage(msg);
	}

	private double mlongitude=0.0;
	private double mlatitude=0.0;

	/**
	 * Moves the current popup so it sits above the send button at the editor's current height; it
	 * is run after the keyboard changes size.
	 */
	private void popupLocation() {
		if (popupAction==null) return;
		popupAction.refreshShow(sendButton, editBubble.getCurrentHeight());
		int nCount = 0;
		String szMessage = String.format("DISMISS %d -> %s", nCount, popupAction.IsShow()?"true":"false");
		Log.d("............", szMessage);
		scrollViewToTop();
	}

	private void popupMessage(String szMessage) {
		// Builds a text-only popup and makes it the current popupAction, anchored with its arrow
		// at the send button.
		net.velrirel.framework.controls.MessagePopup popup = new net.velrirel.framework.controls.MessagePopup(this, 0);
		popup.addMessage(szMessage);
		popupAction = popup;
		popup.show(sendButton);
		popup.showArrow(sendButton, editBubble.getCurrentHeight());
	}

	/**
	 * Navigation processing for Recommendation
	 * Response  Task / Schedule / Contact
	 */

	net.velrirel.framework.controls.ViewSelectListener mDetailClickListener = new net.velrirel.framework.controls.ViewSelectListener() {
		@Override
		public void selectView(View view, int nSelect) {
			if (view == null) {
				frequencyConfirm(nSelect);
			}
		}
	};

	private void PreviewSimpeNavigate(PreviewSimpleItemView v) {
		// The preview's Reply tag is loaded into a task popup. popupTodo is cleared when the popup
		// is dismissed, so frequencyConfirm never acts on a closed popup.
		Reply preview = (Reply) v.getObject().getTag();
		if (preview==null) return;
		net.velrirel.framework.todo.TodoPopupView popuView = new net.velrirel.framework.todo.TodoPopupView(this, 0);
		popuView.setClickListner(mDetailClickListener, true);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		popuView.setPreviewLoad(preview, 2, nOrganizeID, false, false);
		popupTodo = popuView;
		popuView.show(listView);
		popupTodo.setOnDismissListener(new PopupAction.DismissListener() {
			@Override
			public void onDismiss() {
				popupTodo = null;
			}
		});
	}

	private void ToDoDetailPopup(net.velrirel.framework.sync.Appointment todoRec) {
		// A task with an empty server ID opens nothing. The subject is decoded in place before the
		// popup shows it.
		if (StringUtils.isEmpty(todoRec.m_key.serverId)) return;
		todoRec.szSubject = getDecodeMessage(todoRec.szSubject);
		net.velrirel.framework.todo.TodoPopupView popuView = new net.velrirel.framework.todo.TodoPopupView(this, 0);
		popuView.setClickListner(mDetailClickListener, true);
		popuView.setContentLoad(todoRec, 2, false, false);
		popupTodo = popuView;
		popuView.show(listView);
		popupTodo.setOnDismissListener(new PopupAction.DismissListener() {
			@Override
			public void onDismiss() {
				popupTodo = null;
			}
		});
	}

	private void frequencyConfirm(int nVal) {
		// Runs only while a comment is selected. Update and delete push the popup's record to the
		// task table and tell the application handler with SYNC_RESERVED; NONE tells it only while
		// tasks exist. The popup is dismissed in every case.
		if (selectItem!=null) {
			if (SyncAction.SYNC_UPDATE.ordinal() == nVal) {
				net.velrirel.framework.sync.Appointment calPush = ((net.velrirel.framework.todo.TodoPopupView) popupTodo).GetRecord();
				((GlobalVelrirel) getApplicationContext()).todoTable.ToDoPush(calPush, SyncAction.SYNC_UPDATE);
				long nTime = calPush.dtTerminate.getTime();
				long nCurrent = DateUtil.LOADED_AT.getTime();
				int nCompare = 0;
				if (nTime < nCurrent)
					nCompare = -1;
				else if (nTime == nCurrent)
					nCompare = 0;
				else nCompare = 1;
				ReturnMessage(SyncAction.SYNC_RESERVED.ordinal(), null);
			} else if (SyncAction.SYNC_DELETE.ordinal() == nVal) {
				net.velrirel.framework.sync.Appointment record = ((net.velrirel.framework.todo.TodoPopupView) popupTodo).GetRecord();
				((GlobalVelrirel) getApplicationContext()).todoTable.ToDoPush(record, SyncAction.SYNC_DELETE);
				ReturnMessage(SyncAction.SYNC_RESERVED.ordinal(), null);
			} else if (SyncAction.SYNC_NONE.ordinal() == nVal) {
				if (((GlobalVelrirel) getApplicationContext()).todoTable.ToDoCount()>0)
					ReturnMessage(SyncAction.SYNC_RESERVED.ordinal(), null);
			}
		}
		if (popupTodo!=null)
			popupTodo.dismiss();
	}

	public void CommentExpand() {
		// Runs once per loaded list: any listed row makes it return. That keeps a second fetch of
		// the record from listing the comments twice.
		if (expandAdapter.getCount()>0) return;
		if (!StringUtils.isEmpty(m_record.m_key.serverId)) {
			// Attachments of this bulletin's comments are stored under Comment/<ID>, and
			// PushAddItem and fileDownload build their paths from szClassPath.
			szClassPath = String.format("%s/%s", m_szPushClass, m_record.m_key.serverId);
			CommonVariables.setStorageDirecotory(szClassPath);
		}

		// Cached comments are listed first. On a first load nLowerSyncKey is 0, so the newest
		// m_nReceiveRecords rows are read. The search that follows sends the upper key, so the
		// server only needs to add what the cache lacks.
		int nRead = PushBulletinCommentList(m_record.m_key.serverId, nLowerSyncKey, true);
		SearchRequest(m_record.m_key.serverId);
	}

	private void DeleteRecord(net.velrirel.framework.sync.MailMessage record) {
		// Deletes one comment on the server. The result comes back through mAfterPushDown, which
		// removes the row.
		restConnect = new net.velrirel.framework.sync.MessageSync(mAfterPushDown);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		restConnect.SetConnectPoint(application.GetServiceLoginInfo("WithNote", bInternal));
		restConnect.Reset();
		restConnect.SetClassString(m_szPushClass);
		restConnect.SetCollectionId(m_szConferenceId);
		restConnect.DeleteRecord(record);
	}

	private void ResetSend(net.velrirel.framework.sync.MailMessage record) {
		// Sends a new comment; success and completion come back through mAfterPushDown.
		restConnect = new net.velrirel.framework.sync.MessageSync(mAfterPushDown);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		restConnect.SetConnectPoint(application.GetServiceLoginInfo("WithNote", bInternal));
		restConnect.Reset();
		restConnect.SetClassString(m_szPushClass);
		restConnect.SetCollectionId(m_szConferenceId);
		restConnect.InsertRecord(record);
	}

	private void RestEstimate(int nScore) {
		// Posts the user's score for this bulletin in its workgroup. 0 withdraws the vote, and
		// mLikeDown redraws the icons from the totals that come back.
		restEstimate = new net.velrirel.framework.sync.SettingSync(mLikeDown);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		restEstimate.SetConnectPoint(application.GetServiceLoginInfo("WithNote", bInternal));
		GroupRating rating = new GroupRating();
		rating.m_key.serverId = m_record.m_key.serverId;
		rating.nGroupID = m_record.headers.groupId;
		rating.nScore = nScore;
		estimateScore = nScore;
		restEstimate.PostMemberScoreAssign(rating, "Bulletin", SyncAction.SYNC_CREATE.ordinal());
	}

	private void ResetSearchCount(int nSearchCount, int nTotalCount, int nRequestSize) {
		// A page as large as the request size suggests more comments remain. For example, 20
		// results for a request of 20 add the more row, and 12 do not. nTotalCount is not
		// consulted.
		if (nSearchCount>0 && nSearchCount==nRequestSize) {
			// More messages may be available on the server
			NavigateItem moreItem = new NavigateItem(getString(R.string.MSG_MORE_MESSAGE));
			expandAdapter.add(moreItem);
		}
	}

	private void longClickAction(int nIndex) {
		// Only the command whose text equals the COMMENT_DELETE string does anything; an index
		// past the list is ignored.
		if (cmds.size()<=nIndex) return;
		if (cmds.get(nIndex).compareTo(getString(R.string.COMMENT_DELETE))==0)
			DeleteRecord((net.velrirel.framework.sync.MailMessage)selectItem.getTag());
	}

	private void deleteRecord(String szRemoteID) {
		// Removes the local copy of a bulletin. The stored record is used when there is one,
		// otherwise a bare record with just the ID, and deleteContent then closes the screen.
		if (StringUtils.isEmpty(szRemoteID))
			return;
		String szMessage = String.format("DELETE RECORD %s", szRemoteID);
		Log.d("............", szMessage);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		if (application.bulletinTable==null)
			return;
		szMessage = String.format("DELETE RECORD %s", szRemoteID);
		Log.d("............", szMessage);
		Message2 deleteRecod = application.bulletinTable.selectServerRecord(szRemoteID);
		if (deleteRecod==null) {
			deleteRecod = new Message2();
			deleteRecod.m_key.serverId = szRemoteID;
		}
		szMessage = String.format("DELETE RECORD %s %s", szRemoteID, deleteRecod.category);
		Log.d("............", szMessage);
		deleteContent(deleteRecod);
	}

	private void deleteContent(SyncRecord syncRecod) {
		// Deletes the bulletin's comments and its row from the local table, publishes the delete
		// through RestDataSync, and returns the ID with the SYNC_DELETE ordinal to the calling
		// screen before finishing.
		GlobalVelrirel application = (GlobalVelrirel) getActivity().getApplicationContext();
		if (syncRecod!=null) {
			String szMessage = String.format("DELETE RECORD %s", syncRecod.m_key.serverId);
			Log.d("............", szMessage);
			application.bulletinTable.deleteComments(syncRecod.m_key.serverId);
			application.bulletinTable.deleteServerRecord(syncRecod.m_key.serverId);
		}
		application = (GlobalVelrirel) getApplicationContext();

		CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_DELETE, syncRecod);
		Intent i = new Intent();
		i.putExtra("ID", syncRecod.m_key.serverId);
		i.putExtra("SyncType", SyncAction.SYNC_DELETE.ordinal());
		setResult(RESULT_OK, i);
		finish();
	}

	private void deleteMessage(String szMessage) {
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.confirm_title))
				.setMessage(szMessage)
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	private void DeleteQuestion() {
		// Asks for confirmation; only the confirm button starts DeleteRequest.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.warning_title))
				.setMessage(getString(R.string.MSG_SELECT_CONTENT_DELETE))
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeleteRequest();
					}
				}).setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel...
					}
				}).show();
	}

	private void movedQuestion() {
		// Has a single button, so the local copy is removed only when the user confirms.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.confirm_title))
				.setMessage(getString(R.string.MSG_CONTENT_ALREADY_DELETE))
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteRecord(m_szServerId);
					}
				}).show();
	}
	
	private void displayScore(GroupRating rate) {
		// The server's totals are combined with the locally remembered estimateScore, because the
		// user's own score is taken from there.
		displayScore(rate.nTotalScore, rate.nScorePaticiant, estimateScore);
	}

	/**
	 * The server sends only the sum of scores and the number of voters. A like is worth LIKE_SCORE
	 * (2) and a dislike UNLIKE_SCORE (1), so 2 * voters - total is the number of dislikes, and
	 * voters minus that is the number of likes. This holds only while every counted voter scored 1
	 * or 2. Example: 3 likes and 2 dislikes give voters 5 and total 8, so nUnlikes = 10 - 8 = 2
	 * (shown on the dislike icon) and nLikes = 5 - 2 = 3 (shown on the like icon).
	 */
	private void displayScore(int nTotalScore, int nPaticiant, int nMyScore) {
		int nUnlikes = nPaticiant*LIKE_SCORE - nTotalScore;
		int nLikes = nPaticiant - nUnlikes;
		if (nMyScore==LIKE_SCORE) {
			likeIcon.setImageResource(R.drawable.icon_blue_like);
			unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
		} else if (nMyScore==UNLIKE_SCORE) {
			likeIcon.setImageResource(R.drawable.icon_normal_like);
			unlikeIcon.setImageResource(R.drawable.icon_blue_unlike);
		} else {
			likeIcon.setImageResource(R.drawable.icon_normal_like);
			unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
		}
		likeIcon.SetText(nLikes>0?String.format("%d", nLikes):"");
		unlikeIcon.SetText(nUnlikes>0?String.format("%d", nUnlikes):"");
	}

	/**
	 * Check selected content to be disposed of
	 */
	private void finishAndCheck() {
		// Back is handled one layer at a time: a full-frame player goes back inline, then the
		// keyboard is hidden, then the attachment panel, and only then are the players released
		// and the screen closed.
		if (playerContentLayout.getChildCount()>0) {
			reloadPlayer();
			return;
		}
		Log.d(".........", String.format("FINISH SHOWN.. %s", editBubble.IsKeyboardShow()?"true":"false"));
		if (editBubble.IsKeyboardShow()) {
			hideKeyboard();
			return;
		}
		Log.d(".........", String.format("FINISH SHOWN.. %s", editBubble.IsKeyboardShow()?"true":"false"));
		if (editBubble.IsShowPanel()) {
			editBubble.HideAttachment();
			return;
		}
		Log.d(".........", String.format("FINISH SHOWN.. %s", "Destroy"));
		if (youtubePlayer!=null)
			youtubePlayer.release();
		if (playerControl!=null)
			playerControl.Release();
		finish();
	}

	private void Clear() {
		// Called after a comment is created, so the editor and the popup start empty for the next
		// one.
		editBubble.clear();
		if (popupAction!=null)
			popupAction.clear();
	}

	private RedrawingCaptureLayout CreateDrawingLayout(CaptureDrawer drawingView) {
		// Wraps a CaptureDrawer, a new one when none is given, in a redraw layout with the drawing
		// background and up to 8x zoom.
		RedrawingCaptureLayout drawingLayout = new RedrawingCaptureLayout(this);
		if (drawingView == null)
			drawingView = new CaptureDrawer(this);
		drawingView.showImage(R.drawable.drawing_background);
		drawingLayout.Add(drawingView);
		drawingView.setMaxZoom(8.0f);
		return drawingLayout;
	}

	/**
	 * Return from server process
	 */
	public void ReturnMessage(int nEvent, net.velrirel.framework.sync.MailMessage pushService) {
		// Forwards an event and record to the application's handler. Nothing is sent while that
		// handler is null.
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		// synchronization push callback (Push mail callback)
		if (application.handler!=null) {
			Message msg = Message.obtain(application.handler, nEvent);
			msg.obj = pushService;
			application.handler.sendMessage(msg);
		}
	}

	/**
	 * Sleeps 100 ms on a background thread; onPostExecute does no more than the base class.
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
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
	    }
	}


	private void imageFileUpload(String szPathname) {
		// Every upload helper below rejects an empty path with a toast. It remembers the content
		// type and the comment type, then shows a preview popup; the upload itself waits until the
		// user presses send.
		if (StringUtils.isEmpty(szPathname)) {
			Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
			return;
		}
		String szExtension = DocumentUrlBuilder.getFileExtention(szPathname);
		// The content type is the file's extension followed by the kind, for example "png/image"
		// when the extension is png.
		m_szDefaultContentTypes = String.format("%s/image", szExtension);
		m_nPushMessageType = ItemBridge.IMAGE;
		popupImageContent(szPathname, sendButton, editBubble.getCurrentHeight());
	}

	private void videoFileUpload(String szPathname) {
		if (StringUtils.isEmpty(szPathname)) {
			Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
			return;
		}
		String szExtension = DocumentUrlBuilder.getFileExtention(szPathname);
		m_szDefaultContentTypes = String.format("%s/video", szExtension);
		m_nPushMessageType = ItemBridge.VIDEO;
		popupVideoContent(szPathname, sendButton, editBubble.getCurrentHeight());
	}

	private void audioFileUpload(String szPathname) {
		if (StringUtils.isEmpty(szPathname)) {
			Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
			return;
		}
		String szExtension = DocumentUrlBuilder.getFileExtention(szPathname);
		m_szDefaultContentTypes = String.format("%s/audio", szExtension);
		m_nPushMessageType = ItemBridge.AUDIO;
		popupAudioContent(szPathname, sendButton, editBubble.getCurrentHeight());
	}

	/**
	 * Picks a round icon for the resource kind, with round_light for other kinds. The content type
	 * and comment type were already set by the selector that wrote the file.
	 */
	private void todoFileUpload(String szPathname, MediaType nMediaType) {
		if (StringUtils.isEmpty(szPathname)) {
			Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
			return;
		}
		int nId = R.drawable.round_light;
		switch (nMediaType) {
			case VCONTACT:
				nId = R.drawable.round_contact;
				break;
			case VCALENDAR:
				nId = R.drawable.round_schedule;
				break;
			case VTODO:
				nId = R.drawable.round_task;
				break;
			case VPOLL:
				nId = R.drawable.info_blue;
				break;
			case VLOCATION:
				nId = R.drawable.round_location;
				break;
			case VPRESENTATION:
				nId = R.drawable.round_note;
				break;
			default:
				break;
		}
		popupTodoContent(szPathname, sendButton, editBubble.getCurrentHeight(), nId);
	}

	private void etcFileUpload(String szPathname) {
		if (StringUtils.isEmpty(szPathname)) {
			Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
			return;
		}
		// NONE lets sendAttachment later derive the comment type from the uploaded file's
		// contentId.
		m_nPushMessageType = ItemBridge.NONE;
		popupOtherContent(szPathname);
	}

	/**
	 * Copies the file behind a content link into Temporary under its display name, as a keyboard
	 * picture is saved there, so that it uploads under its own name. Returns the copy's path, or
	 * null when the link can't be read.
	 */
	private String contentFileCopy(Uri contentUri) {
		String szFilename = contentUri.getLastPathSegment();
		try (android.database.Cursor cursor = getContentResolver().query(contentUri, new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
			 InputStream stream = getContentResolver().openInputStream(contentUri)) {
			if (cursor != null && cursor.moveToFirst() && !StringUtils.isEmpty(cursor.getString(0)))
				szFilename = cursor.getString(0);
			// File.getName keeps only the last part of the display name, so a name containing
			// slashes still lands directly in Temporary.
			String szPathname = GetTemporaryFile(new File(szFilename).getName());
			new net.velrirel.framework.eboard.controls.StreamFileCopier(stream, szPathname).moveIt();
			return szPathname;
		} catch (Exception e) {
			Log.e(e.getClass().getName(), e.getMessage(), e);
			return null;
		}
	}

	private void locationFileUpload(Intent data) {
		String szMessage = String.format("FILENAME............. %s", "location");
		Log.d("...........", szMessage);
		// The location picker returns a snapshot file, an address and coordinates. The address
		// becomes the comment text, and the coordinates are kept for the subject written by
		// sendMessage or sendAttachment.
		String szPathname = data.getExtras().getString("filename");
		if (StringUtils.isEmpty(szPathname)) {
			Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
			return;
		}
		szMessage = String.format("FILENAME............. %s", szPathname);
		Log.d("...........", szMessage);
		String szAddress = data.getExtras().getString("address");
		szMessage = String.format("ADDRESS............. %s", szAddress);
		Log.d("...........", szMessage);
		mlongitude = data.getExtras().getDouble("longitude");
		szMessage = String.format("longitude............. %f", mlongitude);
		Log.d("...........", szMessage);
		mlatitude = data.getExtras().getDouble("latitude");
		szMessage = String.format("latitude............. %f", mlatitude);
		Log.d("...........", szMessage);

		editBubble.setContent(szAddress);
		m_szDefaultContentTypes = "text/vlocation";
		m_nPushMessageType = ItemBridge.MIME_LOCATION;
		popupOtherContent(szPathname);
	}

	private void memberSelector(String szId) {
		// szId is only checked for being non-empty. The contact itself is read from RestDataSync,
		// its own server ID is added as an email address, and it is serialized and written as a
		// vcontact file.
		if (StringUtils.isEmpty(szId)) return;
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		Contact people = (Contact) CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
		if (people!=null) {
			String szMessage = String.format("memberSelector---> %s -> %d", people.m_key.serverId, people.emails.size());
			Log.d("...........", szMessage);
			people.addEmail(people.m_key.serverId, ContactField.EMAIL.ordinal());
			szMessage = String.format("memberSelector---> %s -> %d", people.m_key.serverId, people.emails.size());
			Log.d("...........", szMessage);
			people.photo = "";
			RestSyncClient syncClient = new ContactsSyncer();
			String xml = syncClient.RestStream(syncClient.GetXmlRecord(people, "Fetch"));
			m_szDefaultContentTypes = "text/vcontact";
			m_nPushMessageType = ItemBridge.MIME_CONTACT;
			editBubble.setContent(people.displayName);
			virtualFileCreate(xml, RestSyncClient.GetNewUID(), MediaType.VCONTACT);
		}
	}

	private void FileExecute1(String szPathname) {
		// Unlike FileExecute, only images get their own viewer here; every other type goes to
		// ACTION_VIEW.
		MediaType nMediaType = DocumentUrlBuilder.GetMediaType(szPathname);
		if (nMediaType == MediaType.IMAGE) {
			Intent intent = new Intent(BulletinContentViewer.this, NickImageViewer.class);
			intent.putExtra("Filename", szPathname);
			startActivity(intent);
		} else {
			String szFilename = DocumentUrlBuilder.getPathFilename(szPathname);
			String szExtension = DocumentUrlBuilder.getFileExtention(szFilename);
			szFilename = GlobalVelrirel.getStorageFilename(szFilename);
			File file = new File(szFilename);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// MimeTypeMap returns null for an unknown extension. The intent then carries no type,
			// and if no app accepts it the failure dialog is shown.
			String type = mime.getMimeTypeFromExtension(szExtension.toLowerCase());

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type);
			try {
				startActivity(intent);
			} catch (Exception e) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.confirm_title)
						.setMessage(getString(R.string.FILE_UNKNOWN_EXECUTE_FAILED))
						.setPositiveButton(R.string.confirm_title, null)
						.show();
			}
		}
	}

	public void AutoAdoptBackground(String szOriginalFile, String szTemporaryFile, int nImage)
	{
		// Names the copy with a new UID. The original file is copied into Temporary only when the
		// two paths differ, and the thumbnail is always Thumbnail/<uid>.jpg.
		String szFilename = RestSyncClient.GetNewUID();
		String szPathname = String.format("%s.%s", szFilename, DocumentUrlBuilder.getFileExtention(szOriginalFile));
		DocumentUrlBuilder.GetMediaType(szOriginalFile);

		if (!StringUtils.isEqualOrBothEmpty(szOriginalFile, szTemporaryFile)) {
			FileUtils.copyFile(szOriginalFile, GetTemporaryFile(szPathname));
		}
		playerControl.AdoptBackground(StringUtils.isEqualOrBothEmpty(szOriginalFile, szTemporaryFile) ? szOriginalFile : GetTemporaryFile(szPathname), GetThumbnailFile(String.format("%s.%s", szFilename, "jpg")), nImage);
	}

	private void setLectureType(int nType) {
		// 3 shows the drawing player, 2 shows the YouTube area, and 1 hides both; other values
		// keep the current visibility. The player height is reset to the 16:9 default in every
		// case.
		if (nType == 3) {
			playerContentLayout.setVisibility(View.VISIBLE);
			playerLayout.setVisibility(View.VISIBLE);
			youtubeLayout.setVisibility(View.GONE);
		} else if (nType == 2) {
			playerContentLayout.setVisibility(View.GONE);
			playerLayout.setVisibility(View.GONE);
			youtubeLayout.setVisibility(View.VISIBLE);
		} else if (nType == 1) {
			playerLayout.setVisibility(View.GONE);
			youtubeLayout.setVisibility(View.GONE);
		}
		ViewGroup.LayoutParams param = playerLayout.getLayoutParams();
		param.height = getPlayerDefaultHeight();
		playerLayout.setLayoutParams(param);
	}

	private void reloadPlayer() {
		// playerControl is removed from its current parent before it is added to the other,
		// because an Android view can belong to only one parent. Going full-frame hides the action
		// bar and drops the margin, and going back restores both.
		if (playerLayout.getChildCount()>0) {
			getSupportActionBar().hide();
			playerLayout.removeAllViews();
			playerControl.setBitmapRecyle(true);
			playerContentLayout.addView(playerControl);
			playerControl.setControlExpand(0, true);
		} else if (playerContentLayout.getChildCount()>0) {
			getSupportActionBar().show();
			playerContentLayout.removeAllViews();
			playerControl.setBitmapRecyle(true);
			playerLayout.addView(playerControl);
			playerControl.setControlExpand(getPlayerMargin(), false);
		}
	}

	private void resultMessage(SyncAction nDataSync) {
		// Create, update and reserved are the outcomes that change rows, delete removes one, and
		// anything else, including SYNC_EXISTS, shows the failure dialog.
		if (nDataSync == SyncAction.SYNC_CREATE || nDataSync == SyncAction.SYNC_UPDATE || nDataSync == SyncAction.SYNC_RESERVED) {
			if (nDataSync == SyncAction.SYNC_CREATE) {
				for (int i=0;i<pushRecord.Attachments.size();i++) {
					Attachment att = pushRecord.Attachments.get(i);
					// Each attachment reference is rebuilt as class/conference/creation day as
					// yyyyMMdd/server ID/display name, for example Comment/55/<day>/120/a.jpg.
					att.fileReference = String.format("%s/%s/%s/%s/%s", m_szPushClass, m_szConferenceId,
							DateUtil.formatDate(pushRecord.dtCreate, "yyyyMMdd"), pushRecord.m_key.serverId, att.displayName);
					String szMessage = String.format("FEED ATTACHMENT REFERENCE : %s", att.fileReference);
					Log.d("............", szMessage);
				}
			}
			if (!StringUtils.isEmpty(pushRecord.szMessage)) {
				pushRecord.szMessage = getDecodeMessage(pushRecord.szMessage);
			}
			if (nDataSync == SyncAction.SYNC_CREATE) {
				// A created comment is not added here. The editor is cleared, and a search from
				// the upper key brings the comment back from the server.
				Clear();
				SearchRequest(m_record.m_key.serverId);
			} else if (nDataSync == SyncAction.SYNC_UPDATE) {
				PushUpdate(pushRecord);
			} else if (nDataSync == SyncAction.SYNC_RESERVED) {
				PushReserved(pushRecord);
			}
		} else if (nDataSync == SyncAction.SYNC_DELETE) {
			// Removes the row whose server ID matches the record returned by the delete, and the
			// comment kept on the device, so a reopened bulletin does not list it again.
			PushDelete(pushRecord.m_key.serverId);
			((GlobalVelrirel) getApplicationContext()).bulletinTable.deleteComment(Long.parseLong(pushRecord.m_key.serverId));
			// The post's Runnable is empty, so nothing moves.
			scrollViewToTop();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.error_title))
					.setMessage(getString(R.string.MSG_DELETE_FAILED))
					.setPositiveButton(getString(R.string.confirm_title), null)
					.show();
		}
	}

	private void contactPhotoView(String szNick) {
		// An empty nick shows the default user picture. Otherwise the picture is looked up under
		// Photo/<nick> and its URL, and it is shown when the loader returns a bitmap right away.
		if (StringUtils.isEmpty(szNick)) {
			photoView.setImageResource(R.drawable.user);
			return;
		}

		String url = UrlBuilder.getPhotoUrl(szNick, 1, bInternal, getBaseContext());
		String toPathname = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", szNick));
		LoadRequest request = new LoadRequest(url, toPathname, 1, null, getBaseContext(), R.drawable.user, false);
		request.imageView = photoView;
		Bitmap bitmap = new NickImageLoader(request, false).loadNickImageByName(request.key, request.url);
		if (bitmap!=null) photoView.setImageBitmap(bitmap);
	}

	private void FileExecute(String szPathname) {
		// Opens a downloaded file by media type. Images and contacts get their own viewers,
		// calendar, task, poll and location do nothing, presentations open the drawing player
		// without a file, and everything else goes to ACTION_VIEW.
		MediaType nMediaType = DocumentUrlBuilder.GetMediaType(szPathname);
		String szMessage = String.format("...FileExecute (%d) %s", nMediaType.ordinal(), szPathname);
		Log.d("..........", szMessage);
		if (nMediaType==MediaType.IMAGE) {
			Intent intent = new Intent(BulletinContentViewer.this, NickImageViewer.class);
			intent.putExtra("Filename", szPathname);
			startActivity(intent);
		} else if (nMediaType==MediaType.VCONTACT) {
			Intent intent = new Intent(BulletinContentViewer.this, ContactViewer.class);
			intent.putExtra("Filename", szPathname);
			startActivity(intent);
		} else if (nMediaType==MediaType.VCALENDAR || nMediaType==MediaType.VTODO) {
			return;
		} else if (nMediaType==MediaType.VPOLL) {
			return;
		} else if (nMediaType==MediaType.VLOCATION) {
			return;
		} else if (nMediaType==MediaType.VPRESENTATION) {
			Intent intent = new Intent(BulletinContentViewer.this, DrawingPlayer.class);
			startActivity(intent);
		} else {
			String szFilename = DocumentUrlBuilder.getPathFilename(szPathname);
			szMessage = String.format("...FileExecute (%d) %s", nMediaType.ordinal(), szFilename);
			Log.d("..........", szMessage);
			String szExtension = DocumentUrlBuilder.getFileExtention(szFilename);
			// The file is looked up by its name in the app's storage folder, not at the path it
			// was given.
			szFilename = GlobalVelrirel.getStorageFilename(szFilename);
			szMessage = String.format("...FileExecute (%d) %s", nMediaType.ordinal(), szFilename);
			Log.d("..........", szMessage);
			File file = new File(szFilename);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(szExtension.toLowerCase());

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type);
			try {
				startActivity(intent);
			} catch (Exception e) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.confirm_title)
						.setMessage(getString(R.string.FILE_UNKNOWN_EXECUTE_FAILED))
						.setPositiveButton(R.string.confirm_title, null)
						.show();
			}
		}
	}

	private void contactSelector(Uri contactData) {
		// Reads a contact from the system contacts and serializes it as a Fetch record. It then
		// writes it as a vcontact file with its display name as the comment text; a contact that
		// can't be read does nothing.
		Contact people = (new ContactsHelper()).GetContact(getContentResolver(), contactData, true);
		if (people!=null) {
			people.photo = "";
			RestSyncClient syncClient = new ContactsSyncer();
			String xml = syncClient.GetXmlRecord(people, "Fetch");
			xml = syncClient.RestStream(xml);
			m_szDefaultContentTypes = "text/vcontact";
			m_nPushMessageType = ItemBridge.MIME_CONTACT;
			editBubble.setContent(people.displayName);
			virtualFileCreate(xml, RestSyncClient.GetNewUID(), MediaType.VCONTACT);
		}
	}

	private void scheduleSelector(String szID) {
		// Does the same for a calendar event found by ID, with the event subject as the comment
		// text.
		CalendarEvent event = new CalendarScheduleRepository(GlobalVelrirel.calendarAccount).querySchedule(getContentResolver(), szID);
		if (event!=null) {
			RestSyncClient syncClient = new CalendarSync();
			String xml = syncClient.GetXmlRecord(event, "Fetch");
			xml = syncClient.RestStream(xml);
			m_szDefaultContentTypes = "text/vcalendar";
			m_nPushMessageType = ItemBridge.MIME_CALENDAR;
			editBubble.setContent(event.subject);
			String szMessage = String.format("ATTACHMENT %s %d", m_szDefaultContentTypes, m_nPushMessageType);
			Log.d("............", szMessage);
			virtualFileCreate(xml, RestSyncClient.GetNewUID(), MediaType.VCALENDAR);
		}
	}

	private void taskSelector(String szID) {
		// Does the same for a task from the local task table.
		net.velrirel.framework.sync.Appointment event = ((GlobalVelrirel) getApplicationContext()).todoTable.selectToDo(szID);
		if (event!=null) {
			RestSyncClient syncClient = new net.velrirel.framework.sync.CalendarSyncHandler();
			String xml = syncClient.GetXmlRecord(event, "Fetch");
			xml = syncClient.RestStream(xml);
			m_szDefaultContentTypes = "text/vtodo";
			m_nPushMessageType = ItemBridge.MIME_TODO;
			editBubble.setContent(event.szSubject);
			virtualFileCreate(xml, RestSyncClient.GetNewUID(), MediaType.VTODO);
		}
	}

	private void pollSelector(String xml, String szId) {
		// The poll arrives already as XML, and its subject becomes the comment text.
		String szMessage = String.format("XML %s", xml);
		Log.d("..........", szMessage);
		m_szDefaultContentTypes = "text/vpoll";
		m_nPushMessageType = ItemBridge.MIME_POLL;
		editBubble.setContent(szId);
		virtualFileCreate(xml, RestSyncClient.GetNewUID(), MediaType.VPOLL);
	}

	private String virtualFileCreate(String xml, String szId, MediaType nMediaType) {
		// Writes the XML into Temporary as <kind>.<id>.xml (a presentation gets .pda) and shows
		// the resource popup. A VTODO with ID abc, for example, becomes Temporary/vtodo.abc.xml.
		// Other media types return null without writing anything.
		if (StringUtils.isEmpty(xml)) {
			Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
			return null;
		}
		String szTemp = null;
		switch (nMediaType) {
			case VCONTACT:
				szTemp = String.format("vcontact.%s.%s", szId, "xml");
				break;
			case VCALENDAR:
				szTemp = String.format("vcalendar.%s.%s", szId, "xml");
				break;
			case VTODO:
				szTemp = String.format("vtodo.%s.%s", szId, "xml");
				break;
			case VPOLL:
				szTemp = String.format("vpoll.%s.%s", szId, "xml");
				break;
			case VPRESENTATION:
				szTemp = String.format("vnote.%s.%s", szId, "pda");
				break;
			default:
				break;
		}
		String szMessage = String.format("....PATH %s", szTemp);
		Log.d(".............", szMessage);
		if (StringUtils.isEmpty(szTemp)) return szTemp;

		String szPathname = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Temporary", szTemp));
		File fout = new File(szPathname);
		szMessage = String.format("....PATH %s", szPathname);
		Log.d(".............", szMessage);
		if ( editBubble.WriteToFile(xml.getBytes(), fout) ) {
			todoFileUpload(szPathname, nMediaType);
			return szPathname;
		} else Toast.makeText(getApplicationContext(), "Upload Internal error", Toast.LENGTH_LONG).show();
		return null;
	}

	public boolean IsShowPanel() {
		// Hides the attachment panel if it is open and reports whether it was.
		if (editBubble.IsShowPanel()) {
			editBubble.HideAttachment();
			return true;
		} else return false;
	}

	protected void AttachmentResult(int requestCode, int resultCode, Intent data) {
		// A missing result is tolerated only for request 8, where the camera may already have
		// written the capture file. onActivityResult only passes results with RESULT_OK here.
		if (data==null && requestCode!=8) return;
		switch (requestCode) {
			case 1:			// image
			case 2:			// video
			case 3:			// audio
			case 6:			// other file
			case 9:			// video
			case 10:		// audio
				if(resultCode==RESULT_OK) {
					Uri uri = data.getData();
					if (uri==null) return;
					try {
						// Each kind of pick is turned into a file path by FileUploader, which
						// picks the lookup that suits the kind; any exception ends in a toast.
						FileUploader uploadEntry = new FileUploader(this);
						switch (requestCode) {
							case 1:
								imageFileUpload(uploadEntry.getPath(uri));
								break;
							case 2:
							case 9:
								videoFileUpload(uploadEntry.getVideoPathFromURI(uri));
								break;
							case 3:
							case 10:
								audioFileUpload(uploadEntry.getAudioPathFromURI(uri));
								break;
							default:
								etcFileUpload(uri.getPath());
								break;
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
						Log.e(e.getClass().getName(), e.getMessage(), e);
					}
				}
				break;
			case 4:			// contact
				contactSelector(data.getData());
				break;
			case 5:			// camera capture
			case 8 :
				if (resultCode == RESULT_OK) {
					String szFilename = editBubble.getCaptureFilename();
					// When the camera returned a bitmap in the "data" extra, it is written over
					// the capture file; otherwise the file the camera wrote is used as it is.
					if (data!=null) {
						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						File fout = new File(szFilename);
						if ( !editBubble.SetBitmapToFile(bitmap, fout)) {
							Toast.makeText(getApplicationContext(), "Upload Internal error", Toast.LENGTH_LONG).show();
							return;
						}
					}
					imageFileUpload(szFilename);
				}
				break;
			case 11: {		// voice recognition
				if (resultCode == RESULT_OK && data != null) {
					// Only the first recognition result is used, and only to show a toast.
					ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					Toast.makeText(getApplicationContext(), text.get(0), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 12: {		// location
				String szMessage = String.format("LOCATION_CAPTURE....%d...%d", requestCode, 16);
				Log.d("...............", szMessage);
				locationFileUpload(data);
				break;
			}
			case 13: {		// member
				// Member, schedule and task pickers return the chosen ID in the ID extra.
				String szId = (String) data.getExtras().get("ID");
				memberSelector(szId);
				break;
			}
			case 14: {		// schedule
				String szId = (String) data.getExtras().get("ID");
				scheduleSelector(szId);
				break;
			}
			case 15: {		// task
				String szId = (String) data.getExtras().get("ID");
				taskSelector(szId);
				break;
			}
			case 16: {		// poll
				if (resultCode == RESULT_OK)
					pollSelector((String) data.getExtras().get("DATA"),
							(String) data.getExtras().get("Subject"));
				break;
			}
			case 17: {		// presentation
				if (resultCode == RESULT_OK)
					presentationSelector((String) data.getExtras().get("Subject"),
							(String) data.getExtras().get("UID"));
				break;
			}
			// Also receives request 18 from FileIntent.
			default: {
				String szMessage = String.format("ETC....%d...%d", requestCode, 16);
				Log.d("...............", szMessage);
				// A content link, as the system chooser gives, names no file: its file is copied in first.
				Uri uri = data.getData();
				etcFileUpload("content".equals(uri.getScheme()) ? contentFileCopy(uri) : uri.getPath());
				break;
			}
		}
	}


	private String getVideId(String url)
	{
		// Takes what follows the last slash, so "a/b/xyz" gives "xyz". With no slash, or a slash
		// only at index 0, the result is null.
		int nStart = url.lastIndexOf('/');
		String vId = null;
		if (nStart>0) {
			vId = url.substring(nStart + 1);
		}
		return vId;
	}

	private int PushBulletinCommentList(String szConversationId, long nStartSerial, boolean bGreaterThan) {
		// Lists comments from the local table, the newest m_nReceiveRecords when nStartSerial is 0
		// and otherwise relative to that key. Keys of 0 or less are skipped.
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		BulletinDatabase bulletinTable = application.bulletinTable;
		if (bulletinTable==null) return 0;
		ArrayList<net.velrirel.framework.sync.MailMessage> messages = null;
		if (nStartSerial == 0L)
			messages = bulletinTable.GetCommentList(szConversationId, application.m_nReceiveRecords);
		else messages = bulletinTable.GetCommentList(szConversationId, nStartSerial, application.m_nReceiveRecords, bGreaterThan);
		String szFormat = String.format("COMMENT BULLETIN %d %s", nStartSerial, szConversationId);
		Log.d("..............", szFormat);
		if (messages==null||messages.size()<1) return 0;
		szFormat = String.format("COMMENT BULLETIN %d", messages.size());
		Log.d("..............", szFormat);
		int nCount = 0;
		for (net.velrirel.framework.sync.MailMessage message : messages) {
			long nCurrentSyncKey = Long.parseLong(message.m_key.serverId);
			if (nCurrentSyncKey <= 0)
				continue;
			int nPos = -1;
			// The first comment, and any newer than the upper key, go to the top; all others are
			// appended. For example, cached keys 100 then 90 set both keys to 100, then the lower
			// key to 90, giving the list 100, 90.
			if (nLowerSyncKey == 0) {
				nUpperSyncKey = nCurrentSyncKey;
				nLowerSyncKey = nCurrentSyncKey;
				nPos = 0;
			} else {
				if (nCurrentSyncKey > nUpperSyncKey) {
					nUpperSyncKey = nCurrentSyncKey;
					nPos = 0;
				} else if (nCurrentSyncKey < nLowerSyncKey) {
					nLowerSyncKey = nCurrentSyncKey;
				}
			}
			String szMessage = String.format("REQUEST %s (%d) -> %d %d", message.m_key.serverId, nCurrentSyncKey, nUpperSyncKey, nLowerSyncKey);
			Log.d("..........", szMessage);
			PushAddItem(message, nPos);
			nCount++;
		}
		String szMessage = String.format("REQUEST -> %d %d", nUpperSyncKey, nLowerSyncKey);
		Log.d("..........", szMessage);
		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		expandAdapter.notifyDataSetChanged();

		return nCount;
	}

	public void PushCreate(net.velrirel.framework.sync.MailMessage message) {
		// Notify is switched on only around the insert, so the list redraws once, and the height
		// is measured after the new row is in.
		expandAdapter.setNotifyOnChange(true);
		PushAddItem(message, 0);
		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		expandAdapter.setNotifyOnChange(false);
	}

	/** renewUpdate
	 * message push new message processing ( for background ) <- State update
	 */
	public void PushUpdate(net.velrirel.framework.sync.MailMessage message) {
		// Copies the sender, time and text onto the listed comment's own message and rebuilds its
		// row. A comment that is not listed is ignored.
		int nPos = GetPushItem(message.m_key.serverId);
		if (nPos >= 0) {
			net.velrirel.framework.sync.MailMessage item1 = (net.velrirel.framework.sync.MailMessage)(expandAdapter.getItem(nPos)).getTag();
			item1.m_key.serverId = message.m_key.serverId;			// first condition
			item1.From.szName = message.From.szName;
			item1.From.szNick = message.From.szNick;
			item1.dtCreate = message.dtCreate;
			item1.szMessage = message.szMessage;
			expandAdapter.setNotifyOnChange(true);
			PushUpdateItem(item1, nPos, false);
			ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
			expandAdapter.setNotifyOnChange(false);
		}
	}

	public void PushUpdate(net.velrirel.framework.sync.MailMessage message, int nPos, boolean bSort) {
		// nPos must be a valid row. With bSort false only the stored message changes and the row
		// is not redrawn.
		net.velrirel.framework.sync.MailMessage item1 = (net.velrirel.framework.sync.MailMessage)(expandAdapter.getItem(nPos)).getTag();
		item1.m_key.serverId = message.m_key.serverId;			// first condition
		item1.From.szName = message.From.szName;
		item1.From.szNick = message.From.szNick;
		item1.dtCreate = message.dtCreate;
		item1.szMessage = message.szMessage;
		if (!bSort) return;
		expandAdapter.setNotifyOnChange(true);
		PushUpdateItem(item1, nPos, bSort);
		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		expandAdapter.setNotifyOnChange(false);
	}

	private void PushAddItem(net.velrirel.framework.sync.MailMessage message, int nPos) {
		String szTime = DateUtil.formatRelative(message.dtCreate);

		// nSerialID mirrors the numeric server ID, so a non-numeric ID makes Long.parseLong throw.
		message.nSerialID = Long.parseLong(message.m_key.serverId);
		String szAuthor = StringUtils.isEmpty(message.From.szName)?message.From.szNick:message.From.szName;

		CommonVariables application = (GlobalVelrirel) getApplicationContext();
		String szAttacment = getAttachment(message.Attachments);
		Log.d(".......", String.format("...FEED ATTACHMENT ... (%d) %s", message.Attachments.size(), szAttacment));
		String szFilename = null;
		int drawableId = 0;
		String caption = null;
		if (message.Attachments.size() > 0) {
			// The icon comes from the comment type. When there is none, image attachments keep 0
			// so their picture is shown, and other files get the generic file icon.
			drawableId = ItemBridge.getCommentDrawableId(message.nMessageType, 0);
			if (drawableId == 0) {
				if (ItemBridge.GetImageType(szAttacment)==ItemBridge.IMAGE)
					drawableId = 0;
				else drawableId = R.drawable.image_file;
			}
			// For an attachment with an icon, the row's file uses the attachment's own name; for
			// an image it is <server ID>.jpg under szClassPath. The caption path always uses the
			// attachment name.
			szFilename = GlobalVelrirel.getStorageFilename(String.format("%s/%s.%s", szClassPath, message.m_key.serverId,
					drawableId>0?DocumentUrlBuilder.getFilename(szAttacment):"jpg"));						// Thumbnail
			caption = GlobalVelrirel.getStorageFilename(String.format("%s/%s.%s", szClassPath, message.m_key.serverId, DocumentUrlBuilder.getFilename(szAttacment)));			// Attachment
			String szMessage = String.format("...ATTACHMENT ... (%d) %s", drawableId, szAttacment);
			Log.d(".......", szMessage);
			szMessage = String.format("...FEED FILENAME THUMBNAME... (%d) %s", drawableId, szFilename);
			Log.d(".......", szMessage);
			szMessage = String.format("...FEED FILENAME ... (%d) %s", drawableId, caption);
			Log.d(".......", szMessage);
		}

		String szMessage = String.format("...FEED FILENAME THUMBNAME... (%d) %s", drawableId, szFilename);
		Log.d(".......", szMessage);
		szMessage = String.format("...FEED FILENAME ... %s", szAttacment);
		Log.d(".......", szMessage);
		szMessage = String.format("...FEED FILENAME ATTACH ... %s", caption);
		Log.d(".......", szMessage);

		String url = UrlBuilder.getPhotoUrl(message.From.szNick, 1, "Friends", bInternal, getBaseContext());
		LoadRequest loadRequestPhoto = new LoadRequest(url, GlobalVelrirel.getStorageFilename("Photo/" + message.From.szNick), 0, null, getBaseContext(), R.drawable.user, false);
		// A download URL is built only when the comment has an attachment reference.
		szMessage = StringUtils.isEmpty(szAttacment)?null:UrlBuilder.getDownloadUrl(szAttacment, getBaseContext(), "WithNote", true);
		AttachmentItem att = new AttachmentItem(szMessage, szFilename, getBaseContext(), null, drawableId, attachBridge);
		if (application.getAuthRecord()!=null)
			StringUtils.isEqualOrBothEmpty(application.getAuthRecord().host, message.From.szNick);

		FeedItem feedItem = new FeedItem(szAuthor, szTime, message.szMessage, message.nCount, message.nMessageType, drawableId,
									message.nReserved, caption, loadRequestPhoto, att);
		feedItem.enabled = true;
		feedItem.setTag(message);
		// A negative position appends the row; any other value inserts at that index.
		if (nPos>=0) expandAdapter.insert(feedItem, nPos);
		else expandAdapter.add(feedItem);
	}


	private void PushUpdateItem(net.velrirel.framework.sync.MailMessage message, int nPos, boolean bSort) {
		// Rewrites the row's text in place. With bSort the item is put back at the same index in
		// the adapter's backing list; otherwise a view is made through the adapter and bound to
		// the item.
		if (nPos < 0) return;
		String szTime = DateUtil.formatRelative(message.dtCreate);
		String szAuthor = StringUtils.isEmpty(message.From.szName)?message.From.szNick:message.From.szName;

		FeedItem item1 = (FeedItem)expandAdapter.getItem(nPos);
		item1.setDefaultItem(szAuthor, szTime, message.szMessage, message.nReplyCount);
		item1.enabled = true;
		item1.setTag(message);
		if (bSort) {
			expandItem.remove(nPos);
			expandItem.add(nPos, item1);
		} else {
			FeedItemView view = (FeedItemView)expandAdapter.getView(nPos, null, null);
			view.setObject(item1);
		}
	}

	private boolean ReceiveData(net.velrirel.framework.sync.MailMessage pushService) {
		// Takes a pushed record only when the bulletin is loaded and the record's group ID equals
		// the bulletin's server ID. Message-type pushes are listed through PushRecord, and true
		// means the push belonged here.
		if (m_record==null) return false;
		if (StringUtils.isEmpty(pushService.szGroupID)
				|| pushService.szGroupID.compareTo(m_record.m_key.serverId)!=0)
			return false;
		if (pushService.NotifyType==ItemType.MESSAGE_TYPE.ordinal()) {
			net.velrirel.framework.sync.MailMessage message = new net.velrirel.framework.sync.MailMessage();
			message.From = ((GlobalVelrirel) getApplicationContext()).createParticipant();
			message.szGroupID = pushService.szGroupID;
			message.m_key.serverId = pushService.m_key.serverId;
			message.dtCreate = pushService.dtCreate;
			pushService.nSerialID = Long.parseLong(pushService.m_key.serverId);
			PushRecord(pushService);
		}
		return true;
	}

	public void PushRecord(net.velrirel.framework.sync.MailMessage message) {
		// Decodes the text, then either refreshes the listed comment with the same server ID,
		// including its type, or inserts the push at the top.
		if (!StringUtils.isEmpty(message.szMessage))
			message.szMessage = getDecodeMessage(message.szMessage);
		int nPos = GetPushItem(message.m_key.serverId);
		if (nPos>=0) {
			net.velrirel.framework.sync.MailMessage message1 = (net.velrirel.framework.sync.MailMessage)(expandAdapter.getItem(nPos)).getTag();
			message1.m_key.serverId = message.m_key.serverId;
			message1.From.szName = message.From.szName;
			message1.From.szNick = message.From.szNick;
			message1.dtCreate = message.dtCreate;
			message1.szMessage = message.szMessage;
			message1.nMessageType = message.nMessageType;
			expandAdapter.setNotifyOnChange(true);
			PushUpdateItem(message1, nPos, false);
		} else {
			expandAdapter.setNotifyOnChange(true);
			PushAddItem(message, 0);
		}
		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		expandAdapter.setNotifyOnChange(false);
	}

	public void PushReserved(net.velrirel.framework.sync.MailMessage message) {
		// A reply goes right under its parent, one level deeper. For example, a parent at row 3
		// with depth 2 puts the reply at row 4 with depth 3. Without a listed parent it goes to
		// the top.
		int nParent = GetPushItem(message.szParentID);
		int nPos;
		if (nParent>=0) {
			message.nReserved = ((net.velrirel.framework.sync.MailMessage)(expandAdapter.getItem(nParent)).getTag()).nReserved + 1;
			nPos = nParent + 1;
		} else nPos = 0;
		expandAdapter.setNotifyOnChange(true);
		PushAddItem(message, nPos);
		ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
		expandAdapter.setNotifyOnChange(false);
	}

	public void PushDelete(String szItem) {
		// A server ID that is not listed is ignored.
		int nPos = GetPushItem(szItem);
		if (nPos>=0) {
			expandAdapter.setNotifyOnChange(true);
			expandAdapter.removeItem(nPos);
			ListViewHeightUtils.setListViewHeightBasedOnChildren(expandListView, nBaseChildHeight);
			expandAdapter.setNotifyOnChange(false);
		}
	}

	/**
	 * Linear search by server ID. Returns the adapter position, or -1 for an empty ID or no match.
	 * Every scanned row's tag is read as a MailMessage; a row without one (the more row) is passed.
	 */
	private int GetPushItem(String szItem) {
		// An empty ID returns -1 without scanning.
		if ( StringUtils.isEmpty(szItem) )
			return -1;
		int nPos = -1;
		for (int i=0;i<expandAdapter.getCount();i++) {
			net.velrirel.framework.sync.MailMessage record = (net.velrirel.framework.sync.MailMessage)(expandAdapter.getItem(i)).getTag();
			if (record!=null && record.m_key.serverId.compareTo(szItem)==0) {
				nPos = i;
				break;
			}
		}
		return nPos;
	}

	private Reply getPreview(Reply message) {
		// The six preview fields are decoded from Base64 onto a copy, and the caller gets the
		// copy.
		Reply messageItem = message.copy();
		messageItem.videoLink = Base64Strings.decodeBase64(message.videoLink);
		messageItem.url = Base64Strings.decodeBase64(message.url);
		messageItem.title = Base64Strings.decodeBase64(message.title);
		messageItem.description = Base64Strings.decodeBase64(message.description);
		messageItem.imageUrl = Base64Strings.decodeBase64(message.imageUrl);
		messageItem.site = Base64Strings.decodeBase64(message.site);
		return messageItem;
	}

	private void AddPreview(Reply message) {
		// The first link preview puts the separator at 0. Each preview is inserted at sections[0],
		// right after the earlier ones: separator at 0, the first preview at 1, the second at 2.
		CellTemplate listItem = new PreviewItem(message.url, message.title, message.description, message.imageUrl, message.site, false, previewBack);
		listItem.enabled = true;
		listItem.setTag(message);
		if (sections[0] == 0) {
			recordAdapter.insert(new SeparatorItem2(getString(R.string.TITLE_LECTURE_REFERENCE)), 0);
			sections[0]++;
		}
		recordAdapter.insert(listItem, sections[0]);
		sections[0]++;
		ListViewHeightUtils.setListViewHeightBasedOnChildren(listView, false);
		divideLayout.setVisibility(View.VISIBLE);
	}

	private void AddSimplePreview(Reply message) {
		// Picks an icon by MIME kind. The reference separator is inserted at sections[0] and each
		// item after it, so simple previews always follow the link previews.
		int nIcon;
		if (message.mimeType==ItemBridge.MIME_CONTACT)
			nIcon = R.drawable.icon_blue_profile;
		else if (message.mimeType==ItemBridge.MIME_CONTACT)
			nIcon = R.drawable.icon_blue_profile;
		else if (message.mimeType==ItemBridge.MIME_CALENDAR)
			nIcon = R.drawable.icon_blue_audio;
		else if (message.mimeType==ItemBridge.MIME_TODO)
			nIcon = R.drawable.icon_blue_pdf;
		else if (message.mimeType==ItemBridge.MIME_LOCATION)
			nIcon = R.drawable.icon_blue_image;
		else if (message.mimeType==ItemBridge.MIME_POLL)
			nIcon = R.drawable.icon_blue_video;
		else nIcon = R.drawable.icon_blue_profile;
		CellTemplate listItem = new PreviewSimpleItem(message.title, null, message.mimeType, false, nIcon, previewBack);
		listItem.enabled = true;
		listItem.setTag(message);
		if (sections[1] == 0) {
			recordAdapter.insert(new SeparatorItem2(getString(R.string.TITLE_REFERENCE)), sections[0]);
			sections[1]++;
		}
		recordAdapter.insert(listItem, sections[0] + sections[1]);
		sections[1]++;
		recordAdapter.notifyDataSetChanged();
		ListViewHeightUtils.setListViewHeightBasedOnChildren(listView, false);
		divideLayout.setVisibility(View.VISIBLE);
	}

	/*
	 *	Display the fetched bulletin record
	 */
	public void displayRecord(Message2 message) {
		// Fills the header, body, rating, previews and player from the record and enables editing.
		// Must run before CommentExpand, which reads m_record.
		if (message==null) return;
		m_record = message;
		// From here on the bulletin's own ID is the collection for every comment request.
		m_szConferenceId = m_record.m_key.serverId;
		editBubble.setCollectionId(m_szConferenceId, nOrganizeID);

		Log.d("........", String.format("DISPLAY............... %d", 1));
		if (m_record.headers.groupId>0) {
			// The workgroup is looked up by the decimal string of the group ID; no match leaves
			// the member role unchanged.
			net.velrirel.framework.sync.Workgroup workgroup = ((GlobalVelrirel) getApplicationContext()).workgroupTable.selectWorkgroup(String.format("%d", m_record.headers.groupId));
			if (workgroup!=null)
				nMemberRole = workgroup.nMemberRole;
		}
		String szTime = DateUtil.formatRelative(m_record.sentDate);
		Log.d("........", String.format("DISPLAY............... (%s)", szTime));
		fromText.setText(StringUtils.isEmpty(m_record.sender.displayName)?m_record.sender.emailAddress:m_record.sender.displayName);
		subjectText.setText(StringUtils.flattenLines(Base64Strings.decodeBase64(m_record.subject)));
		dateText.setText(szTime);

        contentView.setText(Base64Strings.decodeBase64(m_record.body.content));
       // The description block is hidden when the body is empty.
       descriptionLayout.setVisibility(StringUtils.isEmpty(m_record.body.content)?View.GONE:View.VISIBLE);

        viewIcon.SetCount(m_record.viewCount);

		if ((m_record.contentFlags&1)!=0) {
			new ItemCallback() {
				@Override
				public boolean IsLastItem(CellTemplate rec) {
					return false;
				}
				@Override
				public void selectView(View saveView) {
					GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
					new DocumentUrlBuilder(application, CommonVariables.DEFAULT_SERVICENAME);
					Attachment att = (Attachment)saveView.getTag();
					app.mail.activesync.attachment.Attachment record = new app.mail.activesync.attachment.Attachment();
					record.fileName = m_record.m_key.parentId;
					record.contentId = att.displayName;
				}
				@Override
				public void selectView(View view, int pos) {
				}
				@Override
				public void setChecked(CellTemplate rec, boolean bSend) {
				}
			};
		}
		Log.d("........", String.format("DISPLAY............... %d", 5));

		// The sender's email address is passed as the nick for the photo lookup.
		contactPhotoView(m_record.sender.emailAddress);
		Log.d("........", String.format("DISPLAY............... %d", 6));

		setLectureType(m_record.lectureType);
		Log.d("........", String.format("DISPLAY............... %d", 7));

		// For a YouTube lecture the decoded subject holds the video link; if the player is not
		// ready yet, onInitializationSuccess cues the video later.
		if (m_record.lectureType==2 && !StringUtils.isEmpty(m_record.subject)) {
			Log.d("........", String.format("DISPLAY............... %d", 8));
			String szSubject = Base64Strings.decodeBase64(m_record.subject);
			videoID = getVideId(szSubject);
			Log.d("..........", String.format("CHILD HEIGHT %s -> %s", szSubject, videoID));
			if (youtubePlayer!=null)									// change video
				youtubePlayer.cueVideo(videoID);
		} else if (m_record.lectureType==3) {
			playerControl.contentsInitial(m_record, getPlayerDefaultHeight(), true);
		}
		Log.d("........", String.format("DISPLAY............... %d", 9));
		for (int i=0;i<m_record.attachments.size();i++) {
			String szMessage = String.format("ATTACHMENT (%d) %s", i, m_record.attachments.get(i).fileReference);
			Log.d("............", szMessage);
		}
		for (int i=0;i<m_record.previews.size();i++) {
			Reply reply = getPreview((Reply) m_record.previews.get(i));
			// MIME kinds above ItemBridge.MIME become simple previews; the rest are shown as link
			// previews.
			if (reply.mimeType> ItemBridge.MIME) {
				AddSimplePreview(reply);
			} else {
				AddPreview(reply);
			}
		}
		Log.d("........", String.format("DISPLAY............... %d", 7));
		for (int i=0;i<m_record.others.size();i++) {
			AddSimplePreview(getPreview((Reply) m_record.others.get(i)));
		}
		Log.d("........", String.format("DISPLAY............... %d", 8));
		displayScore(m_record.headers.totalScore, m_record.headers.scoreParticipants, m_record.headers.score);

		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		String szMessage = String.format("CHILD HEIGHT %d -> %s %s", nBaseChildHeight, m_record.sender.emailAddress, CommonVariables.m_szNickName);
		Log.d("..........", szMessage);
		// The more menu is only shown to the bulletin's sender or to a workgroup admin, and only
		// once the menu exists.
		if (actionMenu!=null
				&&(StringUtils.isEqualOrBothEmpty(m_record.sender.emailAddress, CommonVariables.m_szNickName)||nMemberRole==PrivilegeLevel.ADMIN.ordinal()))
			actionMenu.findItem(R.id.action_more).setVisible(true);
		headerLayout.setVisibility(View.VISIBLE);
		editBubble.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		playerControl.Pause();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("android.intent.action.PushMessage");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				application.talkPushCount--;
				if (GlobalVelrirel.appState.getSyncType() == SyncAction.SYNC_CREATE) {
					net.velrirel.framework.sync.MailMessage message = (net.velrirel.framework.sync.MailMessage) GlobalVelrirel.appState.GetRecord(FolderType.USER_GENERIC);
					ReceiveData(message.Clone());
					String szMessage = String.format("PUSH RECORD COUNT %d %d", message.nCount, message.nReserved);
					Log.d(".......", szMessage);
					message.nReserved = 2;
					ReturnMessage(SyncAction.SYNC_EXISTS.ordinal(), message);
				}
			}
		};
		registerReceiver(mReceiver, filter);
	}

	public void setActivityVisibility(int nVisibility) {
		mActivity.setVisibility(nVisibility);
	}

	private void cancelTransfer() {
		// Cancels the running transfer and hides both progress indicators; without a transfer
		// control it does nothing.
		if (fileTransfer!=null) {
			fileTransfer.Cancel();
			fileTransfer.setVisibility(View.INVISIBLE);
			mActivity.setVisibility(View.INVISIBLE);
		}
	}

	private void contactSelector(String szConversationId) {
		// Puts the contact found for this ID into RestDataSync and opens ContactViewer, which
		// reads it from there.
		String szMessage = String.format("........contactSelector: %s.......", szConversationId);
		Log.d("............", szMessage);
		Contact people = (new ContactsHelper()).GetContact(getContentResolver(), szConversationId, true);
		if (people!=null) {
			GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_EXISTS, people);
			Intent intent = new Intent(BulletinContentViewer.this, ContactViewer.class);
			startActivity(intent);
		}
	}


	private void fileDownload(String szReference, String szTitle, String szFilename) {
		// Shows the progress control and starts the download; transferHandler handles the outcome.
		fileTransfer.setVisibility(View.VISIBLE);
		fileTransfer.downloadExecute(szReference, szTitle, szFilename, false);
	}

	private void fileDownload(String szDownloadUrl) {
		// The filename query parameter is Base64-decoded. If szLink is Comment/55/photo.jpg, its
		// first dot becomes a slash, giving Comment/55/photo/jpg, and the viewer opens with the
		// URL and the link. A link without a dot after its first character opens nothing.
		Uri uri = Uri.parse(szDownloadUrl);
		String szTitle = uri.getQueryParameter("filename");
		app.mail.activesync.attachment.Attachment attachment = new app.mail.activesync.attachment.Attachment();
		attachment.fileName = getDecodeMessage(szTitle);
		attachment.contentId = attachment.fileName;
		String szMessage = String.format("DOWNLOAD LINK %s", attachment.fileName);
		Log.d("........", szMessage);
		String szPathname = DocumentUrlBuilder.getPathFilename(attachment.fileName);

		String szLink = String.format("%s/%s", szClassPath, DocumentUrlBuilder.getFilename(szPathname));
		int nPos = szLink.indexOf('.');
		if (nPos>0) {
			attachment.fileName = String.format("%s/%s", szLink.substring(0, nPos), szLink.substring(nPos + 1));
			szMessage = String.format("DOWNLOAD LINK %s", attachment.fileName);
			Log.d("........", szMessage);
			Intent intent = new Intent(this, NickImageViewer.class);
			intent.putExtra("Download", szDownloadUrl);
			intent.putExtra("Filename", szLink);
			startActivity(intent);
		}
	}

	private void fileDownload(net.velrirel.framework.sync.MailMessage message) {
		// The comment is read as a task to learn its resource type. Locations are only logged,
		// plain attachments are downloaded, and other resources open the task popup.
		net.velrirel.framework.sync.Appointment appointment = message.TodoClone();
		String szMessage = String.format("RECORD FILENAME: %s -> %d", message.m_key.serverId, appointment.nType);
		Log.d(".......", szMessage);
		if (appointment.nType == ItemBridge.MIME_LOCATION) {
			szMessage = String.format("RECORD: %s", message.szSubject);
			Log.d(".......", szMessage);
		} else if (appointment.nType <= ItemBridge.MIME) {
			szMessage = getAttachment(message.Attachments);
			Log.d(".......", String.format("RECORD FILEPATH: %s", szMessage));
			szMessage = StringUtils.isEmpty(szMessage)?null:UrlBuilder.getDownloadUrl(szMessage, getBaseContext(),
					"WithNote", true);
			Log.d(".......", String.format("RECORD FILENAME: %s", szMessage));
			fileDownload(szMessage);
			return;
		}
		// is meeting resource message
		ToDoDetailPopup(appointment);
	}

	private void FileIntent() {
		// Accepts any openable type. Request 18 lands in the default branch of AttachmentResult,
		// which copies content links into Temporary.
		Intent openIntent = new Intent(Intent.ACTION_GET_CONTENT);
		openIntent.setType("*/*");

		openIntent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(Intent.createChooser(openIntent, "Files"), 18);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.about), Toast.LENGTH_LONG).show();
			Log.e(e.getClass().getName(), e.getMessage(), e);
		}
	}

	
	private void setPdfContent(String szPathname) {
		// Below Lollipop only a warning is shown. Otherwise the PDF is copied into Temporary under
		// a new UID, and nothing is shown if the copy fails.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.warning_title))
					.setMessage(getString(R.string.INVALID_PDF_SUPPORT))
					.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return;
		}

		String szTemporaryName = RestSyncClient.GetNewUID();
		String szDestPathname = GetTemporaryFile(String.format("%s.%s", szTemporaryName, DocumentUrlBuilder.getFileExtention(szPathname)));
		if (!FileUtils.copyFile(szPathname, szDestPathname)) return;
		playerControl.setPdfContent(szDestPathname);
	}

	private String getAttachFilename(ArrayList<Attachment> messageAtt, int nIdx) {
		// An index past the list gives "". For example, Comment/7/d/12/a.jpg becomes
		// Comment/7/d/12.a.jpg and then 12.a.jpg; a reference without a slash gives "".
		if (nIdx>=messageAtt.size()) return "";
		Attachment ref = messageAtt.get(nIdx);
		String szLine = "";
		int nPos = ref.fileReference.lastIndexOf((int)'/');
		if (nPos>0)
			szLine = String.format("%s.%s", ref.fileReference.substring(0, nPos), ref.fileReference.substring(nPos + 1));
		nPos = szLine.lastIndexOf((int)'/');
		if (nPos>0) szLine = szLine.substring(nPos+1);
		return szLine;
	}



	private String getAttachments(ArrayList<Attachment> message) {
		// Returns the first attachment's reference, or "" for none.
		String szValue = "";
		if (message.size()>0) {
			Attachment ref = message.get(0);
			szValue += ref.fileReference;
		}
		return szValue;
	}

	private String getAttachment(ArrayList<Attachment> message) {
		// One attachment gives its reference, except that a .pad presentation, in any letter case,
		// maps to its thumbnail in the same folder, for example x/y/deck.pad to
		// x/y/vnote.deck.jpg. Several attachments give the last one's reference, and none gives
		// "".
		String szValue = "";
		if (message.size()>0) {
			if (message.size()==1) {
				szValue = message.get(0).fileReference;
				int nPos = szValue.lastIndexOf((int) '.');
				if (nPos > 0) {
					String szExt = szValue.substring(nPos + 1);
					if (szExt.toUpperCase().compareTo("PAD") == 0
							&& DocumentUrlBuilder.GetMediaType(szValue) == MediaType.VPRESENTATION) {
						int nSlash = szValue.lastIndexOf((int) '/');
						if (nSlash>0) {
							szValue = String.format("%s/vnote.%s.jpg", szValue.substring(0, nSlash), szValue.substring(nSlash + 1, nPos));
						} else {
							szValue = String.format("%s.jpg", szValue.substring(0, nPos));
						}
					}
				}
			} else szValue = message.get(message.size() - 1).fileReference;
		}
		String szMessage = String.format("_filename getAttachment... %d -> %s", message.size(), szValue);
		Log.d("...........", szMessage);
		return szValue;
	}

	private Activity getActivity() {
		// Walks the ContextWrapper chain. Called on this Activity, it returns this at the first
		// step.
		Context context = this;
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public void RestRequest(String ID, boolean bSort) {
		// With bSort it reloads cached comments relative to the lower key and starts SleepTask;
		// without it nothing happens.
		if (bSort) {
			GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
			int nRead = PushBulletinCommentList(ID, nLowerSyncKey, true);
			new SleepTask().execute();
		}
	}

	public void SearchRequest(String szServerId) {
		// Asks for comments relative to the newest listed key. When no key is listed, no key is
		// sent.
		searchReset(szServerId);
		String szMessage = String.format("SEARCH REQUEST %s", szServerId);
		Log.d("..........", szMessage);
		szMessage = String.format("%d", nUpperSyncKey);
		searchConnect.PostSearch(searchConnect.GetConnectUrl("Search"), 0, nUpperSyncKey==0l?null:szMessage, false);
	}

	public void SearchRequest(String szServerId, boolean bSort) {
		searchReset(szServerId);
		String szMessage = String.format("SEARCH REQUEST %s", szServerId);
		Log.d("..........", szMessage);
		// A refresh sends the upper key and a load-more sends the lower key, for example "100",
		// and bSort is passed on to the search.
		if (!bSort) {
			szMessage = String.format("%d", nUpperSyncKey);
			searchConnect.PostSearch(searchConnect.GetConnectUrl("Search"), 0, szMessage, bSort);
			szMessage = String.format("REQUEST -> %s", searchConnect.GetConnectUrl("Search"));
			Log.d("..........", szMessage);
		} else {
			szMessage = String.format("%d", nLowerSyncKey);
			searchConnect.PostSearch(searchConnect.GetConnectUrl("Search"), 0, szMessage, bSort);
			szMessage = String.format("REQUEST -> %s", searchConnect.GetConnectUrl("Search"));
			Log.d("..........", szMessage);
		}
	}

	private void searchReset(String szServerId) {
		// Every search gets a new client tied to mSearchDown, and the per-search counters go back
		// to their start values.
		searchConnect = new net.velrirel.framework.sync.MessageSearch(mSearchDown);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		searchConnect.SetConnectPoint(application.GetServiceLoginInfo("WithNote", bInternal));
		searchConnect.Reset();
		searchConnect.SetClassString(m_szPushClass);
		searchConnect.SetCollectionId(szServerId);
		searchConnect.SetOrganization(nOrganizeID);
		nStartPosition = 0;
		m_nContinuePosition = 0;
	}

	public void RestRequest(String szServerId, String szParentId) {
		// Fetches the bulletin; the record arrives in mAfterDown case 2.
		restBulletin = new net.velrirel.framework.sync.ThumbnailLoader(mAfterDown);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		restBulletin.SetConnectPoint(application.GetServiceLoginInfo("WithNote", bInternal));
		if (!StringUtils.isEmpty(szParentId))
			restBulletin.SetCollectionId(szParentId);
		restBulletin.FetchRecord(szServerId);
	}

	public void DeleteRequest() {
		// Deletes the whole bulletin; mAfterDown receives the result with arg1 set to SYNC_DELETE.
		restBulletin = new net.velrirel.framework.sync.ThumbnailLoader(mAfterDown);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		restBulletin.SetConnectPoint(application.GetServiceLoginInfo("WithNote", bInternal));
		if (!StringUtils.isEmpty(m_szConferenceId))
			restBulletin.SetCollectionId(m_szConferenceId);
		restBulletin.DeleteRecord(m_record);
	}

	private void UpdateRequest() {
		// Hands the record to the editor through RestDataSync. Request 23 makes onActivityResult
		// clear the previews and fetch the record again.
		Message2 message = m_record;
		String szMessage = String.format("SUBJECT %s", message.subject);
		Log.d("...........", szMessage);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();

		CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_EXISTS, message);
		Intent intent = new Intent(BulletinContentViewer.this, CloudboardContentEditor.class);
		intent.putExtra("ID", m_record.m_key.serverId);

		startActivityForResult(intent, 23);
	}

	public String GetDrawingFile(String szDrawingId) {
		// Each helper maps a name into one fixed storage subfolder: Drawing, Temporary or
		// Thumbnail.
		return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Drawing", szDrawingId));
	}

	public String GetTemporaryFile(String szDrawingId) {
		return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Temporary", szDrawingId));
	}

	public String GetThumbnailFile(String szDrawingId) {
		return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Thumbnail", szDrawingId));
	}

	private String getUploadUrl() {
		// Returns null when no service URL is configured. The query carries the auth parameters,
		// class Default, and the URL-encoded temporary folder path.
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		String szUrl = application.getServiceUrl("WithNote", true);
		String szMessage = String.format("UPLOAD URL : %s", szUrl);
		Log.d("..........", szMessage);
		if ( StringUtils.isEmpty(szUrl) ) return null;
		return String.format("%s/RestStorage/VirtualUpload?%s&class=%s&path=%s", szUrl, application.GetAuthParam("WithNote", true), "Default", URLEncoder.encode(getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH)));
	}

	private void fileUpload(String szPathname, String szUrl, String szPath) {
		// A presentation uploads every attachment found for the popup's UID from the Drawing
		// folder, and nothing when the UID is empty. Any other attachment uploads its single file.
		if (m_nPushMessageType == ItemBridge.MIME_PRESENTATION) {
			String szId = popupAction.getUID();
			if (!StringUtils.isEmpty(szId)) {
				ArrayList<Attachment> messageAtt = new Segment().getAttachments(szId);
				fileTransfer.setVisibility(View.VISIBLE);
				fileTransfer.uploadExecute(messageAtt, GlobalVelrirel.getStorageFilename("Drawing"), szUrl, szPath);
			}
		} else {
			fileTransfer.setVisibility(View.VISIBLE);
			fileTransfer.uploadExecute(szPathname, szUrl, szPath);
		}
	}

	private void presentationSelector(String szName, String szPath) {
		// szPath carries the presentation UID, and the preview is read from
		// Outbox/vnote.<uid>.jpg.
		String szMessage = String.format("XML %s", szPath);
		Log.d("..........", szMessage);
		m_szDefaultContentTypes = "text/vnote";
		m_nPushMessageType = ItemBridge.MIME_PRESENTATION;
		editBubble.setContent(szName);
		popupPresentationContent(szPath, sendButton, editBubble.getCurrentHeight());
	}

	private void popupAudioContent(String szPathname, View view, int nHeight) {
		// An estimate above 500 shows a player. 0 shows the empty-recording message and any value
		// from 1 to 500 the short one, 300 for example, but the popup still takes the file.
		if (popupAction!=null)
			popupAction.dismiss();
		boolean bView = false;
		net.velrirel.framework.controls.MessagePopup popup = new net.velrirel.framework.controls.MessagePopup(this, 0, szPathname);
		AudioPlayerView audioView = new AudioPlayerView(this);
		audioView.initPlay(szPathname);
		long nEstimate = audioView.getEstimate();
		if (nEstimate > 500) {
			popup.addView(audioView);
		} else {
			popup.addMessage(getString(nEstimate==0 ? R.string.AUDIO_RECORD_EMPTY : R.string.AUDIO_RECORD_SHORT));
		}
		popup.setAnimStyle(2);
		popup.setCallbackHandler(expandHandler);
		CallbackCommand(nEstimate > 500 ? true : bView);
		popupAction = popup;
		popup.show(view);
		popup.showArrow(view, nHeight);
	}

	private void popupImageContent(String szPathname, View view, int nHeight) {
		// Each popup helper first dismisses the popup before, so only one attachment preview is
		// open and popupAction always names the one shown.
		if (popupAction!=null)
			popupAction.dismiss();
		net.velrirel.framework.controls.MessagePopup popup = new net.velrirel.framework.controls.MessagePopup(this, 0, szPathname);
		AttachmentView attachView = new AttachmentView(this);
		attachView.createView(szPathname, getUploadUrl(), attachBridge);
		popup.addView(attachView);
		popup.setAnimStyle(2);
		popup.setCallbackHandler(expandHandler);
		editBubble.setAttachment(true);
		popupAction = popup;
		popup.show(view);
		popup.showArrow(view, nHeight);
	}

	private void popupOtherContent(String szPathname) {
		// Audio and video media get their own popups. Other media falls through to the generic
		// popup, as do HTML, PDF, plain files, locations and presentations, while types not listed
		// show nothing.
		MediaType nMediaType = DocumentUrlBuilder.GetMediaType(szPathname);
		switch (nMediaType) {
			case IMAGE:
				popupImageContent(szPathname, sendButton, editBubble.getCurrentHeight());
				break;
			case MEDIA:
				if (DocumentUrlBuilder.IsAudioType(szPathname)) {
					popupAudioContent(szPathname, sendButton, editBubble.getCurrentHeight());
					break;
				}
				if (DocumentUrlBuilder.IsVideoType(szPathname)) {
					popupVideoContent(szPathname, sendButton, editBubble.getCurrentHeight());
					break;
				}
			case HTML:
			case PDF:
			case NONE:
			case VLOCATION:
			case VPRESENTATION:
				popupOtherContent(szPathname, sendButton, editBubble.getCurrentHeight());
				break;
			default:
				break;
		}
	}

	private void popupOtherContent(String szPathname, View view, int nHeight) {
		if (popupAction!=null)
			popupAction.dismiss();
		Log.d("............", String.format("FILENAME %s", szPathname));
		net.velrirel.framework.controls.MessagePopup popup = new net.velrirel.framework.controls.MessagePopup(this, 0, szPathname);
		AttachmentView attachView = new AttachmentView(this);
		attachView.createExtent(szPathname, getUploadUrl(), attachBridge);
		popup.addView(attachView);
		popup.setAnimStyle(2);
		popup.setCallbackHandler(expandHandler);
		editBubble.setAttachment(true);
		popupAction = popup;
		popup.show(view);
		popup.showArrow(view, nHeight);
	}

	private void popupPresentationContent(String szUid, View view, int nHeight) {
		// The UID is stored on the popup, so sendAttachment and fileUpload can reuse it.
		if (popupAction!=null)
			popupAction.dismiss();
		String szPathname = String.format("%s/vnote.%s.%s", GlobalVelrirel.getStorageFilename("Outbox"), szUid, "jpg");
		AttachmentView attachView = new AttachmentView(this);
		attachView.createView(szPathname, getUploadUrl(), attachBridge);
		net.velrirel.framework.controls.MessagePopup popup = new net.velrirel.framework.controls.MessagePopup(this, 0, szPathname);
		popup.addView(attachView);
		popup.setAnimStyle(2);
		popup.setCallbackHandler(expandHandler);
		popup.setUID(szUid);
		editBubble.setAttachment(true);
		popupAction = popup;
		popup.show(view);
		popup.showArrow(view, nHeight);
	}

	private void popupTodoContent(String szPathname, View view, int nHeight, int nIcon) {
		if (popupAction!=null)
			popupAction.dismiss();
		net.velrirel.framework.controls.MessagePopup popup = new net.velrirel.framework.controls.MessagePopup(this, 0, szPathname);
		AttachmentView attachView = new AttachmentView(this);
		attachView.createResource(szPathname, getUploadUrl(), attachBridge, nIcon);
		popup.addView(attachView);
		popup.setAnimStyle(2);
		popup.setCallbackHandler(expandHandler);
		editBubble.setAttachment(true);
		popupAction = popup;
		popup.show(view);
		popup.showArrow(view, nHeight);
	}

	private void popupVideoContent(String szPathname, View view, int nHeight) {
		if (popupAction!=null)
			popupAction.dismiss();
		net.velrirel.framework.controls.MessagePopup popup = new net.velrirel.framework.controls.MessagePopup(this, 0, szPathname);
		VideoThumbnailView videoView = new VideoThumbnailView(this);
		videoView.createView(szPathname, getUploadUrl(), attachBridge);
		popup.addView(videoView);
		popup.setAnimStyle(2);
		popup.setCallbackHandler(expandHandler);
		editBubble.setAttachment(true);
		popupAction = popup;
		popup.show(view);
		popup.showArrow(view, nHeight);
	}

	private void setMarginView(final View view, final int nKeyboardHeight) {
		final String szMessage = String.format("KEYBOARD MEASURE RESULT... %d", nKeyboardHeight);
		Log.d("................", szMessage);
		// Only a null view is handled. The bottom margin equals the keyboard height so the content
		// stays above it, and 100 ms later the popup is moved unless the virtual panel is in use.
		if (view==null) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)scrollView.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, nKeyboardHeight);
			scrollView.setLayoutParams(layoutParams);
			if (!editBubble.IsVitualPanel())
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					popupLocation();
				}
			}, 100);
		}
	}

	private void scrollViewToBottom() {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private void scrollViewToTop() {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onBackPressed() {
		finishAndCheck();
		return;
	}

	private int getActionBarHeight() {
		// Uses the theme's actionBarSize and falls back to 48 dp when the theme has none.
		TypedValue tv = new TypedValue();
		int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		return actionBarHeight;
	}

	private int getDisplayWidth() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	private int getPlayerDefaultHeight() {
		// 16:9 height for the shorter side; a 1080x1920 display gives 1080*9/16 = 607 in integer
		// arithmetic.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int videoWidth = Math.min(width, height);
		return videoWidth*9/16;
	}

	private int getPlayerMargin() {
		// Centers the inline player; a 1080-wide display with a 607 height gives (1080-607)/2 =
		// 236.
		int videoHeight = getPlayerDefaultHeight();
		return (getDisplayWidth()- videoHeight)/2;
	}

	private String getDecodeMessage(String szSrcData) {
		// Empty input and undecodable input both give "". The bytes are read in the platform's
		// default charset.
		if (StringUtils.isEmpty(szSrcData)) return "";
		try {
			byte[] szBuffer = Base64Codec.decode(szSrcData);
			return new String(szBuffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editBubble.getEditText().getWindowToken(), 0);
	}

	public boolean SetBitmapToFile(Bitmap bitmap, File file) {
		// Writes a JPEG at quality 100. A null bitmap throws inside the try, so the method returns
		// false, as it does for any failure to create, write or close the file.
		OutputStream stream = null;
		boolean bResult = false;
		try {
			file.createNewFile();
			stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return bResult;
	}

	public boolean sendAttachment(app.mail.activesync.attachment.Attachment record) {
		// Builds the comment after the upload: attachments from the transfer, the popup's UID or a
		// new one as message ID, Base64 text, and for a location a latitude,longitude subject. It
		// sends the comment, asks for a sync and resets the comment type.
		net.velrirel.framework.sync.MailMessage message = new net.velrirel.framework.sync.MailMessage();
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		message.nMessageType = m_nPushMessageType;
		message.From = application.createParticipant();
		message.szGroupID = m_record.m_key.serverId;	// a comment's GroupID names its bulletin, as the comment table and ReceiveData read it
		message.dtCreate = new Date();
		message.nOrganizeID = 0;
		message.szMessageID = StringUtils.isEmpty(popupAction.getUID()) ? RestSyncClient.GetNewUID() : popupAction.getUID();
		if (m_nPushMessageType == ItemBridge.MIME_LOCATION) {
			// %f prints six decimals with a decimal point in every locale, e.g. 12.500000,45.250000.
			message.szSubject = String.format(java.util.Locale.US, "%f,%f", mlatitude, mlongitude);
		} else if (m_nPushMessageType == ItemBridge.NONE) {
			message.nMessageType = ItemBridge.GetMediaType(record.contentId);
		}
		if (record != null && fileTransfer != null)
			message.Attachments = fileTransfer.getAttachments();
		String szText = editBubble.getText();
		if (!StringUtils.isEmpty(szText)) {
			message.szMessage = Base64Codec.encode(szText.getBytes());
		} else {
			StringUtils.isEmpty(DocumentUrlBuilder.getFileExtention(record.fileName));
		}
		DocumentUrlBuilder.IsVideoType(record.fileName);
		String szMessage = String.format("ATTACHMENT %s %d", m_szDefaultContentTypes, m_nPushMessageType);
		Log.d("............", szMessage);
		pushRecord = message;
		ResetSend(message);
		application.requestSync(1);
		m_nPushMessageType = ItemBridge.NONE;
		return true;
	}

	public void sendData() {
		// With an attachment, only the upload starts here; the comment is sent from
		// transferHandler once the upload succeeds. Without one, the text is sent right away.
		if (editBubble.IsAttachment()) {
			String szFilename = null;
			if (popupAction!=null)
				szFilename = popupAction.getFilename();
			Log.d(".............", String.format("FILENAME %s", szFilename));
			if (!StringUtils.isEmpty(szFilename))
				fileUpload(szFilename, getUploadUrl(), getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH));
			else toastMessage(getString(R.string.FILE_UPLOAD_FAILED));
		} else sendMessage();
	}

	public boolean sendMessage() {
		// Blank text is refused with a toast. A pending location turns the comment into a location
		// comment with coordinates in the subject.
		String szText = editBubble.getText();
		if (StringUtils.isBlank(szText)) {
			toastMessage(getString(R.string.TAP_PRESS_STATUS_SPEAK));
			return false;
		}
		net.velrirel.framework.sync.MailMessage message = new net.velrirel.framework.sync.MailMessage();
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		message.nMessageType = ItemBridge.PLAIN;
		message.From = application.createParticipant();
		message.szGroupID = m_record.m_key.serverId;	// a comment's GroupID names its bulletin, as the comment table and ReceiveData read it
		message.dtCreate = new Date();
		message.nOrganizeID = 0;
		message.szMessage = Base64Codec.encode(szText.getBytes());
		message.szMessageID = RestSyncClient.GetNewUID();
		if (m_nPushMessageType == ItemBridge.MIME_LOCATION) {
			message.nMessageType = m_nPushMessageType;
			message.szSubject = String.format(java.util.Locale.US, "%f,%f", mlatitude, mlongitude);
		}
		pushRecord = message;
		ResetSend(message);
		application.requestSync(1);
		m_nPushMessageType = ItemBridge.NONE;
		return true;
	}

	private void toastMessage(String szMessage) {
		Toast.makeText(this, szMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		String szMessage = String.format("onRestart = %s", "START");
		Log.d(".............", szMessage);
		CommonVariables application = (GlobalVelrirel) getApplicationContext();
		if ( application==null || application.getAuthRecord()==null ) {
			szMessage = String.format("onRestart = %s", "FINISH");
			Log.d(".............", szMessage);
			finish();
		}
		szMessage = String.format("onRestart = %s", "END");
		Log.d(".............", szMessage);
	}

	public void refreshEnd() {
		// The spinner is stopped after a 10 ms delay, posted to the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.setRefreshing(false);		// REST COMPLETED
			}
		}, 10);

	}

	@Override
	public void onRefresh() {
		SearchRequest(m_szConferenceId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String szMessage = String.format("BACK SHOWN.. %s", editBubble.IsKeyboardShow()?"true":"false");
			Log.d(".........", szMessage);
			finishAndCheck();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is closed when the application state has not been loaded again.
		if (savedInstanceState!=null && !CommonVariables.IsApplicationLoaded) {
			finish();
			return;
		}

		setContentView(R.layout.with_bulletin_content_simple_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		arItem = new ArrayList<>();
		recordAdapter = new ItemAdapter(BulletinContentViewer.this, arItem);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Initial must run first: it binds listView to the recordAdapter created just above, and
		// it sets up playerControl, which is used further down.
		Initial();
		initControls();

		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		// Without a signed-in record the login dialog is shown and the screen closes.
		if (application.getAuthRecord()==null) {
			String szMessage = String.format("onCreate = %s", "NULL");
			Log.d(".............", szMessage);
			application.showLoginDialog(BulletinContentViewer.this, null);
			finish();
			return;
		}

		nOrganizeID = application.getAuthRecord().organization;
		bInternal = application.getAuthRecord().organization>0;

		// Without an ID extra nothing is fetched; only the search posted by initControls runs,
		// with "0".
		if (getIntent().getStringExtra("ID")!=null) {
			m_szServerId = getIntent().getStringExtra("ID");
			m_szConferenceId = getIntent().getStringExtra("Inbox");
			String szMessage = String.format("PATHNAME = %s", m_szConferenceId);
			Log.d(".............", szMessage);
			if (!StringUtils.isEmpty(m_szConferenceId)) {
				String szPathName = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Inbox", m_szConferenceId));
				playerControl.setDrawingPathname(szPathName);
				szMessage = String.format("PATHNAME = %s", szPathName);
				Log.d(".............", szMessage);
			}
			RestRequest(m_szServerId, m_szConferenceId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.more_contents_menu, menu);
		actionMenu = menu;
		String szMessage = String.format("CHILD HEIGHT %d ", 0);
		Log.d("..........", szMessage);
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		if (m_record!=null&&(StringUtils.isEqualOrBothEmpty(m_record.sender.emailAddress, CommonVariables.m_szNickName)
				||nMemberRole== PrivilegeLevel.ADMIN.ordinal()))
			actionMenu.findItem(R.id.action_more).setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_update:
				UpdateRequest();
				return true;
			case R.id.action_delete:
				DeleteQuestion();
				return true;
			case android.R.id.home:
				finishAndCheck();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onDestroy() {
		// Stops REST clients that are still running and releases the drawing player.
		super.onDestroy();
		if (restConnect!=null)
			restConnect.RestInterrupt();
		if (restBulletin!=null)
			restBulletin.RestInterrupt();
		if (restEstimate!=null)
			restEstimate.RestInterrupt();
		if (playerControl!=null)
			playerControl.Release();
	}

	private void initControls() {
		// The search posted on scrollView runs after onCreate returns, so it sees m_szConferenceId
		// as onCreate left it.
		scrollView = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		scrollView.setOnRefreshListener(this);

		scrollView.setColorSchemeResources(
				R.color.colorPrimary,
				android.R.color.holo_green_dark,
				android.R.color.holo_orange_dark,
				android.R.color.holo_blue_dark
		);

		scrollView.post(new Runnable() {
			@Override
			public void run() {
				SearchRequest(m_szConferenceId);
			}
		});

		headerLayout = (LinearLayout)findViewById(R.id.header_layout);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// Keeps the display height minus 20 dp.
		windowsHeight = display.getHeight()-(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		String szMessage = String.format("CONTENT HEIGHT %d %d", headerLayout.getHeight(), display.getHeight());
		Log.d(".............", szMessage);
		photoView = (RoundImageView)findViewById(R.id.gd_image);
		fromText = (TextView)findViewById(R.id.from);
		subjectText = (TextView)findViewById(R.id.subject);
		dateText = (TextView)findViewById(R.id.date);
		subjectText.setVisibility(View.GONE);
		expandItem = new ArrayList<>();
		expandAdapter = new ItemAdapter(this, expandItem);

		// Comment List
		expandListView = (ExpandedListView)findViewById(R.id.comment_list);
		expandListView.setAdapter(expandAdapter);
		expandListView.setOnItemClickListener(expandClickListener);
		expandListView.setOnItemLongClickListener(expandLongClickListener);
        expandListView.setCacheColorHint(0);
		expandListView.setDividerHeight(1);

		expandListView.setScrollContainer(false);
        expandListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				// Consume move events so the list itself does not scroll
				return event.getAction()==MotionEvent.ACTION_MOVE;
            }
        });

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		editBubble = (CommentSimpleEditorControl)findViewById(R.id.editor);
		// The editor reports its image button and the keyboard height through commentCallback.
		editBubble.setBridge(commentCallback, 2);
		editBubble.setCollectionId(m_szConferenceId, nOrganizeID);

		// Content committed from the keyboard, such as a picture, is routed to
		// onCommitContentInternal.
		commitCallback = new net.velrirel.framework.controls.ContentCommitListener() {
			@Override
			public void commitContent(InputContentInfoCompat inputContentInfo, int flags) {		// AFTER PASTE CONTENT
				Log.d(".......", String.format("COMMIT CALLBACK2 %d", 2));
				onCommitContentInternal(inputContentInfo, flags);
			}
		};

		Log.d(".......", String.format("COMMIT CALLBACK2 %d", 0));
		editBubble.setEditTextCallback(commitCallback);

		sendButton = (ImageButton)findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendData();
			}
		});

		fileTransfer = (PushFileTransferProgress)findViewById(R.id.progress_transfer);
		// Transfer outcomes reach transferHandler; the control stays hidden until an upload or
		// download starts.
		fileTransfer.setCallbackMenuHandler(transferHandler);
		fileTransfer.setVisibility(View.INVISIBLE);
		fileTransfer.setScreenLock(true);
	}

	private void Initial() {
		// Binds the player, the preview list, the rating icons and the YouTube fragment. The
		// rating buttons send a withdraw when their icon is already highlighted.
		contentLayout = (FrameLayout)findViewById(R.id.content_frame);
		editLayout = (FrameLayout)findViewById(R.id.content_layout);
		playerLayout = (FrameLayout)findViewById(R.id.player_layout);
		playerContentLayout = (FrameLayout)findViewById(R.id.player_frame);
		playerControl = (DrawingContentPlayerControl) findViewById(R.id.player_control);
		playerControl.setCallbackHandler(callbackHandler);

		listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(recordAdapter);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(mOnClickListener);
		listView.setScrollContainer(false);

		divideLayout = (LinearLayout) findViewById(R.id.divide_layout);
		divideLayout.setVisibility(View.GONE);

		descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);
		contentView = (TextView) findViewById(R.id.content_edit);

		likeIcon = (ShapeLayout) findViewById(R.id.like_icon);
		likeIcon.setImageResource(R.drawable.icon_normal_like);
		likeIcon.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The highlighted icon stands for the user's current vote, so a second tap sends
				// MOVE_SCORE and withdraws it.
				int nScore = likeIcon.getImageResource()==R.drawable.icon_blue_like ? MOVE_SCORE : LIKE_SCORE;
				RestEstimate(nScore);
			}
		});
		unlikeIcon = (ShapeLayout) findViewById(R.id.unlike_icon);
		unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
		unlikeIcon.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int nScore = unlikeIcon.getImageResource()==R.drawable.icon_blue_unlike ? MOVE_SCORE : UNLIKE_SCORE;
				RestEstimate(nScore);
			}
		});
		viewIcon = (ShapeLayout) findViewById(R.id.view_icon);
		viewIcon.setImageResource(R.drawable.icon_blue_view);
		playerControl.InitLoad(getPlayerDefaultHeight());

		youtubeLayout = (RelativeLayout) findViewById(R.id.youtube_layout);
		youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
		// The fragment calls back onInitializationSuccess or onInitializationFailure.
		youTubePlayerFragment.initialize(DeveloperKey.GetDeveloperKey(), this);

		// The REST progress bar is shared by every handler here.
		mActivity = (RestProgressBar)findViewById(R.id.expand_progress);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String szMessage = String.format("ORIENTATION %d", 1);
		Log.d(".......", szMessage);
		playerControl.resetExpand(getPlayerDefaultHeight(), newConfig.orientation);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			// YouTube player can be recovered by the user
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		// A restored player is not stored, so only a fresh player is kept and cued with any
		// pending video ID.
		if (!wasRestored) {
			youtubePlayer = youTubePlayer;
			if (!StringUtils.isEmpty(videoID))
				youtubePlayer.cueVideo(videoID);
		}
		String szMessage = String.format("VIDEO ID %s %s", wasRestored?"true":"false", videoID);
		Log.d("........", szMessage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String szMessage = String.format("onActivityResult %d", 0);
		Log.d(".......", szMessage);
		if (resultCode == RESULT_OK) {
			if (requestCode==23) {						// Returned from the content editor
				if (recordAdapter.getCount()>0) {
					recordAdapter.clear();
					recordAdapter.notifyDataSetChanged();
					sections[0] = 0;
					sections[1] = 0;
				}
				RestRequest(m_szServerId, m_szConferenceId);
			} else AttachmentResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Content committed from the keyboard. When the read-permission flag is set and the permission
	 * request fails, this stops with false. Otherwise the picture is written as a JPEG into
	 * Temporary and attached to the comment, as a camera picture is.
	 */
	private boolean onCommitContentInternal(InputContentInfoCompat inputContentInfo, int flags) {
		Log.d(".......", String.format("COMMIT CALLBACK2 %d", 3));
		// Bit 1: read permission on the content URI is granted
		if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
			try {
				inputContentInfo.requestPermission();
			} catch (Exception e) {
				Log.e(".................", "InputContentInfoCompat#requestPermission() failed.", e);
				return false;
			}
		}

		final Uri contentUri = inputContentInfo.getContentUri();

		// Each committed picture gets a new UID name, so earlier ones are not overwritten.
		File fout = new File(GetTemporaryFile(String.format("%s.%s", RestSyncClient.GetNewUID(), "jpg")));
		try (InputStream stream = getContentResolver().openInputStream(contentUri)) {
			// BitmapFactory returns null for data it can't decode, SetBitmapToFile then returns
			// false, and nothing is attached.
			if (SetBitmapToFile(BitmapFactory.decodeStream(stream), fout))
				imageFileUpload(fout.getPath());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
			Log.e(e.getClass().getName(), e.getMessage(), e);
		}
		return true;
	}

}
