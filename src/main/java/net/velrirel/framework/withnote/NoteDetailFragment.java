package net.velrirel.framework.withnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;


import app.util.Base64Codec;
import app.util.Base64Strings;
import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;
import app.mail.activesync.Reply;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneType;
import app.service.contact.FolderType;
import app.auth.PrivilegeLevel;
import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.FileUtils;
import app.file.ItemAdapter;
import app.file.LoadRequest;
import app.file.NickImageLoader;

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
import net.velrirel.framework.Workgroup.MemberListViewer;
import net.velrirel.framework.activity.NickImageViewer;
import net.velrirel.framework.calendar.CalendarScheduleRepository;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.AudioPlayerView;
import net.velrirel.framework.controls.CommentSimpleEditorControl;
import net.velrirel.framework.controls.ContentCommitListener;
import net.velrirel.framework.controls.AttachmentView;
import net.velrirel.framework.controls.ListViewHeightUtils;
import net.velrirel.framework.controls.MessagePopup;
import net.velrirel.framework.controls.PushFileTransferProgress;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.controls.ShapeLayout;
import net.velrirel.framework.controls.VideoThumbnailView;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.eboard.CaptureDrawer;
import net.velrirel.framework.eboard.controls.DrawingContentPlayerControl;
import net.velrirel.framework.eboard.controls.RedrawingCaptureLayout;
import net.velrirel.framework.eboard.controls.StreamFileCopier;
import net.velrirel.framework.items.SeparatorItem2;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.media.MediaType;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.sync.ThumbnailLoader;
import net.velrirel.framework.sync.CalendarSyncHandler;
import net.velrirel.framework.sync.SettingSync;
import net.velrirel.framework.sync.GroupRating;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.Segment2;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.framework.todo.TodoPopupView;
import net.velrirel.framework.withnote.framework.CommentListView;
import net.velrirel.framework.withnote.itemview.FeedItemView;
import net.velrirel.framework.withnote.itemview.ItemEstimate;
import net.velrirel.framework.withnote.itemview.PreviewSimpleItemView;
import net.velrirel.framework.withnote.cells.FeedItem;
import net.velrirel.framework.withnote.cells.PreviewItem;
import net.velrirel.framework.withnote.cells.PreviewSimpleItem;
import net.velrirel.framework.youtube.DeveloperKey;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * Acts as the pull-to-refresh listener, so a swipe runs onRefresh and reloads the comment list. It
 * is also the YouTube initialization listener: Initial hands it to
 * YouTubePlayerFragment.initialize, and the player arrives in onInitializationSuccess.
 */
public class NoteDetailFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        YouTubePlayer.OnInitializedListener {

    /**
     * These three are plain static ints. NONE_BACKGROUND has no initializer, so it holds 0, and
     * pageBackground starts with that value.
     */
    public static int CREATE_BACKGROUND = 2;
    public static int NONE_BACKGROUND;
    public static int SELECT_BACKGROUND = 1;
    /**
     * Passed as the request code of the error dialog that onInitializationFailure shows for a
     * recoverable YouTube error.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private static final int PUSH_MESSAGE = 0;
    private static final int PICK_FOLDER = 9;
    /**
     * WARNING_LOW and WARNING_HIGH are the scores that moreMenu sends with ESTMATE_WARNING. Menu
     * order 1 sends 1, and order 2 sends 2.
     */
    private final int WARNING_LOW = 1;
    private final int WARNING_HIGH = 2;
    private static final int nBaseChildHeight = 50;
    /**
     * nIntentType and mainCallback are only stored by setBundle. The host sets them before the
     * fragment is used.
     */
    protected int nIntentType = 0;
    protected SyncListener mainCallback;
    /**
     * Assigned by the host. displayRecord shows or hides the more, update, content-update and
     * delete items only when this menu is already set at the time the record arrives.
     */
    public Menu actionMenu;
    private LinearLayout headerLayout;
    private LinearLayout bodyLayout;
    private RoundImageView photoView;
    private TextView fromText;
    private TextView subjectText;
    private TextView subjectView;
    private LinearLayout descriptionLayout;
    private TextView contentView;
    private TextView categoryView;
    private TextView commentCountText;
    private TextView dateText;
    private TextView viewIcon;
    private ShapeLayout bookmarkIcon;
    private ShapeLayout expandIcon;
    private FrameLayout commentLayout;
    private FrameLayout contentLayout;
    private FrameLayout playerLayout;
    private ImageView commentIcon;
    private ImageView moreIcon;
    private LinearLayout detailLayout;
    private LinearLayout divideLayout;
    private ListView listView;
    /**
     * recordAdapter is created over arItem in onCreateView before Initial binds it to listView.
     * Preview rows are inserted through the adapter at positions taken from sections.
     */
    private ItemAdapter recordAdapter;
    private List<CellTemplate> arItem;
    private DrawingContentPlayerControl playerControl;
    private ShapeLayout likeIcon;
    private ShapeLayout unlikeIcon;
    private ShapeLayout friendIcon;
    private ShapeLayout shareIcon;
    private ShapeLayout readerIcon;
    private CommentListView commentListView;
    private RestProgressBar mActivity;
    private ImageButton sendButton;
    private CommentSimpleEditorControl editBubble;
    private PushFileTransferProgress fileTransfer;
    private YouTubePlayerFragment youTubePlayerFragment;
    private RelativeLayout youtubeLayout;
    private YouTubePlayer youtubePlayer;
    private SwipeRefreshLayout swipeRefresh;
    private BroadcastReceiver mReceiver;
    private boolean bCaptureCrop;

    private String videoID = null;
    private String m_szServerId = "0";
    private String m_szConferenceId = "0";
    private int nOrganizeID = 0;
    private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
    private ContentCommitListener commitCallback;
    private String szClassPath = "Comment";
    /**
     * Read once in onCreateView from IsOnline() before Initial runs. Initial uses it to decide
     * whether the bookmark icon gets a click listener and whether the more icon is shown, and the
     * action methods check it again before any REST call.
     */
    private boolean bOnline = false;
    private MailMessage pushRecord;
    private int estimateScore = 0;
    private int estimateType = 0;
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            onListItemClick((ListView)l, v, position, id);
        }
    };
    /**
     * Row counts of the two preview sections in recordAdapter, each count including its separator.
     * Index 0 counts the link previews at the top, and index 1 counts the simple previews that
     * follow them. Insert positions come from these counts, and activityResult resets both to 0
     * when it clears the adapter for request 23.
     */
    private int[] sections = {0, 0};
    /**
     * Set in initControls to the display height minus 20 dp. The default of 480 stays only until
     * then.
     */
    private int windowsHeight = 480;
    /**
     * True when the auth record's organization is above 0. It picks which login info
     * GetServiceLoginInfo returns for the REST clients, and which photo URL UrlBuilder builds.
     */
    private boolean bInternal = false;
    /**
     * selectItem and selectItemView are set when a FeedItemView in the comment list reports an
     * action. displayCommentScore redraws the score of selectItemView, and action 12 and
     * frequencyConfirm require selectItem to be non-null.
     */
    private FeedItem selectItem;
    private View selectItemView;
    private PopupAction popupTodo;
    /**
     * The attachment popup that is open. Each popup*Content method dismisses the previous one
     * before replacing it. sendData reads its filename, fileUpload and sendAttachment read its
     * UID, and Clear resets it after a send.
     */
    private MessagePopup popupAction;
    /**
     * Set only by displayRecord. shareAction, emailSend, RestEstimate, sendMessage, sendAttachment
     * and nickNavigate dereference it, so they must not run before the first record is displayed.
     */
    private Message2 m_record;
    private int pageBackground = NONE_BACKGROUND;
    public final int THUMBNAIL_SIZE = ImageUtils.maxDimension;
    ItemCallback commentCallback;
    private ItemCallback attachBridge;
    /**
     * Starts as GENERAL and is replaced in displayRecord by the role stored for the note's
     * workgroup. ADMIN shows the owner items of the action menu even on another user's note.
     */
    private int nMemberRole = PrivilegeLevel.GENERAL.ordinal();
    ViewSelectListener mDetailClickListener = new ViewSelectListener() {
        @Override
        public void selectView(View v, int id) {
            if (v == null) frequencyConfirm(id);
        }
    };
    /**
     * Each fetch or delete creates a new ThumbnailLoader that reports to mAfterDown. onDestroy and
     * mAfterDown's case 0 interrupt the latest one.
     */
    private ThumbnailLoader restBulletin;
    /**
     * Each rating request creates a new SettingSync that reports to mLikeDown. onDestroy
     * interrupts the latest one.
     */
    private SettingSync restEstimate;

    /**
     * Callback for preview rows. Every method is empty or returns false, so preview rows start no
     * actions of their own, and row taps come through mOnClickListener.
     */
    private ItemCallback previewBack = new ItemCallback() {
        @Override
        public boolean IsLastItem(CellTemplate l) {
            return false;
        }

        @Override
        public void selectView(View v) {
        }

        @Override
        public void selectView(View v, int position) {
        }

        @Override
        public void setChecked(CellTemplate l, boolean checked) {
        }
    };

    /**
     * Builds attachBridge and commentCallback here. Both refer to views such as commentListView
     * and editBubble that exist only after onCreateView, so neither may fire before the view is
     * created.
     */
    public NoteDetailFragment() {
        super();
        // Callback shared by the comment list, the attachment views and the nested comment lists.
        // selectView(v, position) takes position as an action code, and selectView(v) opens the
        // attachment of a MailMessage tag.
        attachBridge = new ItemCallback() {

            @Override
            public boolean IsLastItem(CellTemplate l) {
                return false;
            }

            @Override
            public void selectView(View v, int position) {
                Log.d("..........", String.format("SELECT VIEW %d %d",
                        position, 2));
                // Actions on a comment row do nothing while offline. On a row, 2 opens the
                // author's profile, 5 or 6 starts a reply, 9 opens its attachment, 3 and 4 rate
                // it, 8 edits it and 7 deletes it. Codes sent without a FeedItemView are handled
                // after this branch.
                if (v != null && v instanceof FeedItemView) {
                    if (!bOnline) return;
                    // The row and its item are kept so that the rating reply can redraw that row
                    // through displayCommentScore, and so that a later code 12 knows which comment
                    // to count.
                    selectItemView = v;
                    selectItem = ((FeedItemView)v).getObject();
                    if (selectItem.getTag() instanceof MailMessage) {
                        MailMessage record = (MailMessage)selectItem.getTag();

                        if (position == 2) {
                            nickNavigate(record.From.szNick, record.From.szName);
                        }
                        else if (position == 5 || position == 6) {
                            pushComment(record);
                        }
                        else if (position == 9) {
                            fileDownload(record);
                        }
                        else if (position == 3) {
                            likeComment(record);
                        }
                        else if (position == 4) {
                            unlikeComment(record);
                        }
                        else if (position == 8) {
                            commentListView.updateRecordAction(record);
                        }
                        else if (position == 7) {
                            commentListView.deleteRecordAction(record);
                        }
                    }
                    return;
                }
                else if (position == 109) {
                    Log.d("#############",
                            String.format("THUMBNAIL HANDER %d = %d ###########",
                                    position, 404));
                    commentListView.notifyDataSetInvalidated();
                    return;
                }
                else if (position == 10) {
                    // 10 means a comment load has ended: setRefreshEnd moves the read marker
                    // forward and stops the spinner.
                    setRefreshEnd();
                }
                else if (position == 11) {
                    // 11 resets the editor and popup and hides the keyboard.
                    Clear();
                }
                else if (position == 12){
                    Log.d("........", String.format("FeedActionType.COUNT %d", 0));
                    // 12 acts on the comment chosen by the last row action. Without a prior row
                    // action it is ignored.
                    if (selectItem == null) return;
                    if (selectItem.getTag() instanceof MailMessage) {
                        Log.d("........", String.format("FeedActionType.COUNT %d", 1));
                        MailMessage record = (MailMessage)selectItem.getTag();
                        commentListView.AddCount(record.m_key.serverId);
                    }
                    return;
                }
                else if (position == 0) {
                    ((ImageView)v).setImageResource(R.drawable.expand_arrow);
                }
                return;
            }

            @Override
            public void selectView(View v) {
                if (v.getTag() instanceof MailMessage) {
                    MailMessage record = (MailMessage)v.getTag();
                    fileDownload(record);
                }
                return;
            }

            @Override
            public void setChecked(CellTemplate l, boolean checked) {
            }
        };

        // Bridge of the comment editor. A click on an ImageButton opens the file chooser, and the
        // position form re-anchors the attachment popup through setMarginView.
        commentCallback = new ItemCallback() {

            @Override
            public boolean IsLastItem(CellTemplate l) {
                return false;
            }

            @Override
            public void selectView(View v) {
                if (v instanceof ImageButton) {
                    FileIntent();
                }
            }

            @Override
            public void selectView(View v, int position) {
                setMarginView(v, position);
            }

            @Override
            public void setChecked(CellTemplate l, boolean checked) {
            }
        };
    }

    /**
     * Only logs the URL: link previews reported by the player control add no row here.
     */
    private void AddLinkPreview(String szURL) {
        Log.d("..............", String.format("AddLinkPreview %s", szURL));
    }

    /**
     * Inserts a link preview row into the top section, adding the reference separator at index 0
     * on the first call. Example: with sections[0] at 0, the separator goes to 0, the row to 1,
     * and sections[0] ends at 2; a second preview goes to 2 and makes it 3. The list height is
     * recomputed from its rows and the divider is shown.
     */
    private void AddPreview(Reply reply) {
        CellTemplate o = new PreviewItem(reply.title, reply.description, reply.imageUrl, reply.site, reply.url,
                false, previewBack);
        o.enabled = true;
        o.setTag(reply);
        if (sections[0] == 0) {
            recordAdapter.insert(new SeparatorItem2(getString(R.string.TITLE_LECTURE_REFERENCE)), 0);
            sections[0]++;
        }
        recordAdapter.insert(o, sections[0]);
        sections[0]++;
        ListViewHeightUtils.setListViewHeightBasedOnChildren(listView, false);
        divideLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Picks an icon by the preview's mimeType, and keeps the profile icon for contacts and for any
     * type not listed.
     */
    private void AddSimplePreview(Reply reply) {
        int resId = R.drawable.icon_blue_profile;
        if (reply.mimeType == ItemBridge.MIME_CONTACT || reply.mimeType == ItemBridge.MIME_CONTACT) {
            resId = R.drawable.icon_blue_profile;
        }
        else if (reply.mimeType == ItemBridge.MIME_CALENDAR) {
            resId = R.drawable.icon_blue_audio;
        }
        else if (reply.mimeType == ItemBridge.MIME_TODO) {
            resId = R.drawable.icon_blue_pdf;
        }
        else if (reply.mimeType == ItemBridge.MIME_LOCATION) {
            resId = R.drawable.icon_blue_image;
        }
        else if (reply.mimeType == ItemBridge.MIME_POLL) {
            resId = R.drawable.icon_blue_video;
        }

        CellTemplate o = new PreviewSimpleItem(reply.description, null, reply.mimeType, false,
                resId, previewBack);
        o.enabled = true;
        o.setTag(reply);

        // The simple section begins right after the link section, so its separator goes to
        // sections[0]. Example: with sections {3, 0}, the separator goes to 3 and this row to 4;
        // the next row goes to 5, since sections[1] is then 2.
        if (sections[1] == 0) {
            recordAdapter.insert(new SeparatorItem2(getString(R.string.TITLE_REFERENCE)),
                    sections[0]);
            sections[1]++;
        }
        recordAdapter.insert(o,
                sections[0] + sections[1]);
        sections[1]++;
        recordAdapter.notifyDataSetChanged();
        ListViewHeightUtils.setListViewHeightBasedOnChildren(listView, false);
        divideLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The flag is set or cleared through expandHandler, so it changes after the current call returns.
     */
    private void CallbackCommand(boolean bCamera) {
        // Without the handler nothing is posted. The message's what goes to expandHandler: 1 marks
        // the editor as holding an attachment, while 0 also cancels any running transfer before
        // clearing the mark.
        if (expandHandler == null) return;

        Message message = expandHandler.obtainMessage();
        message.what = bCamera ? 1 : 0;
        expandHandler.sendMessage(message);
    }

    /**
     * Runs after a send through attachBridge code 11. It empties the editor, clears the popup's
     * content and hides the keyboard.
     */
    private void Clear() {
        editBubble.clear();
        if (popupAction != null) popupAction.clear();
        hideKeyboard();
    }

    /**
     * Wraps a CaptureDrawer in a RedrawingCaptureLayout, creating a new drawer when none is given.
     * The drawer shows the drawing background and allows up to 8x zoom.
     */
    private RedrawingCaptureLayout CreateDrawingLayout(CaptureDrawer view) {
        RedrawingCaptureLayout captureLayoutView = new RedrawingCaptureLayout(getActivity());
        if (view == null) {
            view = new CaptureDrawer(getActivity());
        }
        view.showImage(R.drawable.drawing_background);
        captureLayoutView.Add(view);
        view.setMaxZoom(8f);

        return captureLayoutView;
    }

    /**
     * The record goes to DrawingPlayer through the shared CommonVariables.RestDataSync slot,
     * and only "ID" and "UID" travel as extras. Result 26 reopens the whiteboard with the returned
     * UID.
     */
    private void DrawingNavigate(Appointment appointment) {
        Intent intent = new Intent(getContext(), DrawingPlayer.class);

        // Copies the appointment into a Message2. category carries the appointment's UID, and
        // messageClass is "Comment". The link ID becomes the first attachment's fileReference only
        // when it is non-empty.
        Message2 record = new Message2();
        record.m_key.serverId = appointment.szRecordSyncID;
        record.subject = appointment.szSubject;
        record.category = appointment.szUID;
        record.messageClass = "Comment";
        record.m_key.collectionId = appointment.szCollectionId;
        record.m_key.organizeId = appointment.nOrganizeID;
        record.sentDate = appointment.dtStart;
        if (!StringUtils.isEmpty(appointment.szLinkID)) {
            Attachment file = new Attachment();
            file.fileReference = appointment.szLinkID;
            record.attachments.add(file);
        }
        GlobalVelrirel appContext = (GlobalVelrirel)getContext().getApplicationContext();
        CommonVariables.RestDataSync.SetSyncRecord(FolderType.INBOX_FOLDER, SyncAction.SYNC_EXISTS, record);

        Log.d("...........",
                String.format("DrawingNavigate %s %s .....",
                        record.m_key.serverId, record.category));
        Log.d("...........",
                String.format("..DrawingNavigate %s .....", appointment.szLinkID));
        intent.putExtra("ID", appointment.m_key.serverId);
        intent.putExtra("UID", appointment.szUID);
        getActivity().startActivityForResult(intent, 26);
    }

    /**
     * Opens a downloaded file by media type. Images go to NickImageViewer and vcontacts to
     * ContactViewer, each with the path as "Filename". Calendars, tasks, polls and locations are
     * not opened here. A presentation starts DrawingPlayer with no extras, and any other type is
     * opened by a system ACTION_VIEW.
     */
    private void FileExecute(String szLocalPath) {
        MediaType mediaType = DocumentUrlBuilder.GetMediaType(szLocalPath);
        Log.d("..........", String.format("...FileExecute (%d) %s", mediaType.ordinal(), szLocalPath));
        Intent intent = null;
        if (mediaType == MediaType.IMAGE) {
            intent = new Intent(getActivity(), NickImageViewer.class);
        }
        else if (mediaType == MediaType.VCONTACT) {
            intent = new Intent(getActivity(), ContactViewer.class);
        }
        else if (mediaType == MediaType.VCALENDAR || mediaType == MediaType.VTODO ||
                mediaType == MediaType.VPOLL || mediaType == MediaType.VLOCATION) {
            return;
        }
        else if (mediaType == MediaType.VPRESENTATION) {
            intent = new Intent(getActivity(), DrawingPlayer.class);
            startActivity(intent);
            return;
        }

        if (intent != null) {
            intent.putExtra("Filename", szLocalPath);
            startActivity(intent);
            return;
        }

        // For the system viewer, the file is looked up in app storage under its bare file name,
        // not at szLocalPath itself.
        String szFilename = DocumentUrlBuilder.getPathFilename(szLocalPath);
        String szDestination = GlobalVelrirel.getStorageFilename(szFilename);

        Log.d("..........", String.format("...FileExecute (%d) %s", mediaType.ordinal(), szFilename));
        Log.d("..........", String.format("...FileExecute (%d) %s", mediaType.ordinal(), szDestination));
        File file = new File(szDestination);
        String extFile = DocumentUrlBuilder.getFileExtention(szFilename);
        // The MIME type comes from the lowercased extension. For an unknown extension the map
        // returns null, and the intent then carries no type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extFile.toLowerCase());
        Intent executeIntent = new Intent(Intent.ACTION_VIEW);
        executeIntent.setDataAndType(Uri.fromFile(file), mimeType);

        try {
            startActivity(executeIntent);
        }
        catch(Exception ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm_title).
                    setMessage(getString(R.string.FILE_UNKNOWN_EXECUTE_FAILED)).
                    setPositiveButton(R.string.confirm_title,null).show();
        }
    }

    /**
     * Like FileExecute, but only images get the in-app viewer. Every other type, vcards included,
     * goes to the system ACTION_VIEW on the storage copy.
     */
    private void FileExecute1(String szLocalPath) {
        MediaType mediaType = DocumentUrlBuilder.GetMediaType(szLocalPath);
        if (mediaType == MediaType.IMAGE) {
            Intent intent = null;
            intent = new Intent(getActivity(), NickImageViewer.class);
            intent.putExtra("Filename", szLocalPath);
            startActivity(intent);
            return;
        }
        String szFilename = DocumentUrlBuilder.getPathFilename(szLocalPath);
        String szDestination = GlobalVelrirel.getStorageFilename(szFilename);
        File file = new File(szDestination);
        String extFile = DocumentUrlBuilder.getFileExtention(szFilename);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extFile.toLowerCase());
        Intent executeIntent = new Intent(Intent.ACTION_VIEW);
        executeIntent.setDataAndType(Uri.fromFile(file), mimeType);

        try {
            startActivity(executeIntent);
        }
        catch(Exception ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm_title).
                    setMessage(getString(R.string.FILE_UNKNOWN_EXECUTE_FAILED)).
                    setPositiveButton(R.string.confirm_title,null).show();
        }

    }

    /**
     * Asks for any openable file with request code 18. The result goes through activityResult to
     * AttachmentResult's default branch, where a content link is copied into Temporary before
     * upload. If no chooser can start, a toast is shown and the error is logged.
     */
    private void FileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "Files"),
                    18);
        }
        catch(Exception ex) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.about),
                    Toast.LENGTH_LONG).show();
            Log.e(ex.getClass().getName(), ex.getMessage(), ex);
        }
    }

    /**
     * Binds the content, player and body views and sets the click handlers of the action icons.
     * onCreateView calls it after recordAdapter exists and bOnline is read, and before
     * initControls.
     */
    private void Initial(View view) {
        contentLayout = (FrameLayout)view.findViewById(R.id.content_layout);
        playerLayout = (FrameLayout)view.findViewById(R.id.player_layout);
        playerControl = (DrawingContentPlayerControl) view.findViewById(R.id.player_control);
        playerControl.setCallbackHandler(callbackHandler);
        bodyLayout = (LinearLayout)view.findViewById(R.id.body_layout);

        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(recordAdapter);
        // A zero cache color hint keeps the list's scrolling background transparent over the
        // layout behind it.
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(mOnClickListener);
        // setScrollContainer(false), together with the height recomputed after each insert, keeps
        // the list laid out at full height inside the page's scroll view.
        listView.setScrollContainer(false);
        divideLayout = (LinearLayout)view.findViewById(R.id.divide_layout);
        divideLayout.setVisibility(View.GONE);

        subjectView = (TextView)view.findViewById(R.id.subject);
        descriptionLayout = (LinearLayout)view.findViewById(R.id.description_layout);
        contentView = (TextView)view.findViewById(R.id.content_edit);
        categoryView = (TextView)view.findViewById(R.id.category);
        detailLayout = (LinearLayout)view.findViewById(R.id.detail_layout);
        likeIcon = (ShapeLayout)view.findViewById(R.id.like_icon);
        likeIcon.setImageResource(R.drawable.icon_normal_like);
        likeIcon.SetOrientation(LinearLayout.VERTICAL);
        likeIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                likeAction();
            }
        });
        unlikeIcon = (ShapeLayout)view.findViewById(R.id.unlike_icon);
        unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
        unlikeIcon.SetOrientation(LinearLayout.VERTICAL);
        unlikeIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                unlikeAction();
            }
        });
        bookmarkIcon = (ShapeLayout)view.findViewById(R.id.bookmark_icon);
        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_blue);
        bookmarkIcon.SetOrientation(LinearLayout.VERTICAL);
        bookmarkIcon.SetText(getString(R.string.title_bookmark));
        // The bookmark icon gets a listener only when online. Offline it does nothing, while like,
        // unlike, friends and subscribe still show the login toast.
        if (bOnline) {
            bookmarkIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    bookmarkAction();
                }
            });
        }
        friendIcon = (ShapeLayout)view.findViewById(R.id.friends_icon);
        friendIcon.setImageResource(R.drawable.gd_action_blue_friends);
        friendIcon.SetOrientation(LinearLayout.VERTICAL);
        friendIcon.SetText(getString(R.string.title_present));
        friendIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                friendsAction();
            }
        });
        shareIcon = (ShapeLayout)view.findViewById(R.id.share_icon);
        shareIcon.setImageResource(R.drawable.ic_share_note);
        shareIcon.SetOrientation(LinearLayout.VERTICAL);
        shareIcon.SetText(getString(R.string.title_share));
        shareIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                shareAction(false);
            }
        });
        readerIcon = (ShapeLayout)view.findViewById(R.id.readers_icon);
        readerIcon.setImageResource(R.drawable.ic_readers_border_black_24dp);
        readerIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                subscribeAction();
            }
        });
        expandIcon = (ShapeLayout)view.findViewById(R.id.expand_icon);
        expandIcon.setImageResource(R.drawable.expand_back_icon);
        expandIcon.SetOrientation(LinearLayout.VERTICAL);
        expandIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                detailExpand();
            }
        });
        viewIcon = (TextView)view.findViewById(R.id.view_icon);
        viewIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                detailExpand();
            }
        });

        moreIcon = (ImageView)view.findViewById(R.id.more_icon);
        moreIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                moreMenu(moreIcon);
            }
        });
        // The warning menu needs a login, so the more icon is hidden offline.
        if (!bOnline) moreIcon.setVisibility(View.GONE);

        // The player starts at 9/16 of the shorter screen side. The body's top margin gets the
        // same value, so the body begins below the player. Example: on a 1080x1920 display the
        // height is 607 px.
        int nPlayerHeight = getPlayerDefaultHeight();
        playerControl.InitLoad(nPlayerHeight);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)bodyLayout.getLayoutParams();
        params.setMargins(0, nPlayerHeight, 0, 0);
        bodyLayout.setLayoutParams(params);

        youtubeLayout = (RelativeLayout) view.findViewById(R.id.youtube_layout);
        // The YouTube fragment is found through the activity's framework FragmentManager by id, so
        // the inflated layout must contain R.id.youtube_fragment. Its initialization result comes
        // back to this fragment's listener methods.
        youTubePlayerFragment = (YouTubePlayerFragment)getActivity().getFragmentManager().findFragmentById(R.id.youtube_fragment);
        youTubePlayerFragment.initialize(DeveloperKey.GetDeveloperKey(), this);

        mActivity = (RestProgressBar) view.findViewById(R.id.expand_progress);

    }

    private void PreviewSimpeNavigate(PreviewSimpleItemView v) {
        Reply reply = (Reply)v.getObject().getTag();
        if (reply == null) return;
        TodoPopupView todoView = new TodoPopupView(getActivity(), 0);
        todoView.setClickListner(mDetailClickListener, true);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        todoView.setPreviewLoad(reply, 2, nOrganizeID, false, false);

        popupTodo = todoView;
        todoView.show(listView);
        popupTodo.setOnDismissListener(new PopupAction.DismissListener(){
            @Override
            public void onDismiss() {
                popupTodo = null;
            }
        });
    }

    /**
     * Posts a rating for one comment, whose server ID is the decimal text of nID, under class
     * "Comment". estimateScore and estimateType are saved before the post, because the reply in
     * mLikeDown carries no type and setEstimate chooses what to redraw from them. Only the latest
     * request is tracked, since a new call overwrites both.
     */
    private void RestCommentEstimate(int nType, int nRating, long nID) {
        restEstimate = new SettingSync(mLikeDown);
        GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
        restEstimate.SetConnectPoint(appContext.GetServiceLoginInfo("WithNote", bInternal));

        GroupRating sample = new GroupRating();
        sample.m_key.serverId = String.format("%d", nID);
        sample.nGroupID = m_record.headers.groupId;
        sample.nType = nType;
        sample.nScore = nRating;
        estimateScore = nRating;
        estimateType = nType;

        restEstimate.PostMemberScoreAssign(sample, "Comment", SyncAction.SYNC_CREATE.ordinal());
    }

    /**
     * Same as RestCommentEstimate, but for the note itself, using m_record's server ID and group
     * ID under class "Bulletin". It needs a displayed record.
     */
    private void RestEstimate(int nType, int nRating) {
        restEstimate = new SettingSync(mLikeDown);
        GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
        restEstimate.SetConnectPoint(appContext.GetServiceLoginInfo("WithNote", bInternal));

        GroupRating sample = new GroupRating();
        sample.m_key.serverId = m_record.m_key.serverId;
        sample.nGroupID = m_record.headers.groupId;
        sample.nType = nType;
        sample.nScore = nRating;
        estimateScore = nRating;
        estimateType = nType;

        restEstimate.PostMemberScoreAssign(sample, "Bulletin", SyncAction.SYNC_CREATE.ordinal());
    }

    /**
     * Returns without a popup when the task has no server ID. The subject is Base64-decoded in
     * place before the popup loads it, so the item passed in is changed.
     */
    private void ToDoDetailPopup(Appointment item) {
        if (StringUtils.isEmpty(item.m_key.serverId)) return;
        item.szSubject = getDecodeMessage(item.szSubject);
        TodoPopupView todoView = new TodoPopupView(getActivity(), 0);
        todoView.setClickListner(mDetailClickListener, true);
        todoView.setContentLoad(item, 2, false, false);
        popupTodo = todoView;
        todoView.show(listView);
        popupTodo.setOnDismissListener(new PopupAction.DismissListener(){
            @Override
            public void onDismiss() {
                popupTodo = null;
            }
        });
    }

    private void audioFileUpload(String szLocalPath)
    {
        if (StringUtils.isEmpty(szLocalPath))
        {
            Toast.makeText(getActivity().getApplicationContext(),
                    "...Unknown path", Toast.LENGTH_LONG).show();
            return;
        }
        // The content type is built as the extension followed by "/audio". Example: "clip.m4a"
        // gives "m4a/audio".
        m_szDefaultContentTypes = String.format("%s/audio",
                DocumentUrlBuilder.getFileExtention(szLocalPath));
        m_nPushMessageType = ItemBridge.AUDIO;
        popupAudioContent(szLocalPath, sendButton, editBubble.getCurrentHeight());
    }

    private void bookmarkAction() {
        if (bOnline) {
            // While the icon still shows ic_bookmark_blue, the score sent is 1. Otherwise it is
            // 0. The icon changes only when the reply reaches setBookmark.
            int nScore = (bookmarkIcon.getImageResource() != R.drawable.ic_bookmark_blue) ? 0:1;
            // The bookmark type makes the reply go to setBookmark, which toggles the icon.
            RestEstimate(ItemEstimate.ESTMATE_BOOKMARK, nScore);
        }
        else {
            Toast.makeText(getActivity(),
                    getString(R.string.LOGIN_MESSAGE), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Does nothing when there is no transfer view. Otherwise it cancels the transfer and hides
     * both the transfer view and the progress bar.
     */
    private void cancelTransfer() {
        if (fileTransfer != null)  {
            fileTransfer.Cancel();
            fileTransfer.setVisibility(View.INVISIBLE);
            mActivity.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the editor and loads the comments of the given conference from position 0, ordered by
     * the global comment option.
     */
    private void commentListRequest(String szConferenceId) {
        editBubble.setVisibility(View.VISIBLE);
        commentListView.CommentExpand(szConferenceId, 0L, GlobalVelrirel.commentOption, 0);
    }

    private void commentMenu(View view) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.getMenuInflater().inflate(R.menu.menu_comment_order, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu item's order, not its id, picks the option: order 1 selects list option
                // 0 and order 2 selects option 1. Other orders are ignored, but the click still
                // counts as handled.
                switch (item.getOrder()) {
                    case 1:
                        setCommentList(0);
                        break;
                    case 2:
                        setCommentList(1);
                        break;
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * An empty nick shows the default user image. Otherwise the photo URL and a local cache path
     * under Photo/<nick> are built, and a bitmap the loader returns right away is shown. The
     * request also carries photoView and the default image.
     */
    private void contactPhotoView(String szNickName) {
        if (StringUtils.isEmpty(szNickName)) {
            photoView.setImageResource(R.drawable.user);
            return;
        }
        String szRestUrl = UrlBuilder.getPhotoUrl(szNickName, 1, bInternal, getContext());
        String szLocalPath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", szNickName));
        LoadRequest request = new LoadRequest(szRestUrl, szLocalPath, 1,
                null, getContext(), R.drawable.user, false);
        request.imageView = photoView;
        NickImageLoader nickLoader = new NickImageLoader(request, false);
        Bitmap bitmap = nickLoader.loadNickImageByName(request.key, request.url);
        if(bitmap != null){
            photoView.setImageBitmap(bitmap);
        }
    }

    /**
     * Reads the picked contact and clears its photo before serializing, so the vcontact XML holds
     * no image. The XML is written to a Temporary file by virtualFileCreate, which opens the
     * attachment popup with the contact's display name as the text.
     */
    private void contactSelector(Uri uri) {
        ContactsHelper contactsHelper = new ContactsHelper();
        Contact record = contactsHelper.GetContact(getActivity().getContentResolver(), uri, true);
        if (record != null) {
            record.photo = "";
            RestSyncClient syncer = new ContactsSyncer();
            String szVContact = syncer.RestStream(syncer.GetXmlRecord(record, "Fetch"));
            m_szDefaultContentTypes = "text/vcontact";
            m_nPushMessageType = ItemBridge.MIME_CONTACT;
            editBubble.setContent(record.displayName);
            virtualFileCreate(szVContact, RestSyncClient.GetNewUID(), MediaType.VCONTACT);
        }
    }

    /**
     * Opens an existing device contact in ContactViewer. The record goes through the shared
     * contacts slot, not through the intent.
     */
    private void contactSelector(String szID) {
        Log.d("............", String.format("........contactSelector: %s.......", szID));
        ContactsHelper contactsHelper = new ContactsHelper();
        Contact record = contactsHelper.GetContact(getActivity().getContentResolver(), szID, true);
        if (record != null) {
            GlobalVelrirel applicationContext = (GlobalVelrirel) getActivity().getApplicationContext();
            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER,
                    SyncAction.SYNC_EXISTS, record);
            startActivity(new Intent(getActivity(), ContactViewer.class));
        }
    }

    /**
     * Removes the note and its comments from the local bulletin table, puts the record in the
     * shared slot as a user delete, and finishes the activity with RESULT_OK, "ID" and the
     * SYNC_DELETE ordinal as "SyncType". The record must be non-null, since its server ID goes
     * into the result.
     */
    private void deleteContent(SyncRecord record) {
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        Integer nResultType = 0;
        if (record != null) {
            Log.d("............", String.format("DELETE RECORD %s", record.m_key.serverId));
            applicationContext.bulletinTable.deleteComments(record.m_key.serverId);
            applicationContext.bulletinTable.deleteServerRecord(record.m_key.serverId);
        }

        Log.d("............", String.format("DELETE RECORD %d ...", nResultType));
        GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
        CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_DELETE, record);

        Log.d("............", String.format("DELETE RECORD (%s) ...", record.m_key.serverId));
        Intent intent = new Intent();
        intent.putExtra("ID", record.m_key.serverId);
        intent.putExtra("SyncType", SyncAction.SYNC_DELETE.ordinal());
        Log.d("............", String.format("DELETE RECORD %d ...", nResultType));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        Log.d("............", String.format("DELETE RECORD %d ...", nResultType));
    }

    /**
     * Shows the given text in a confirm dialog. Pressing OK only closes it.
     */
    private void deleteMessage(String szTitle) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.confirm_title)).setMessage(szTitle);
        alert.setPositiveButton(getString(R.string.confirm_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * An empty ID or a missing bulletin table ends here. A note not found locally is replaced by a
     * stub holding only the ID, so deleteContent can still return that ID to the caller.
     */
    private void deleteRecord(String id) {

        if (StringUtils.isEmpty(id)) return;

        Log.d("............", String.format("DELETE RECORD %s", id));
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();

        if (applicationContext.bulletinTable == null) return;

        Log.d("............", String.format("DELETE RECORD %s", id));
        Message2 deleteRecord = applicationContext.bulletinTable.selectServerRecord(id);

        if (deleteRecord == null) {
            deleteRecord = new Message2();
            deleteRecord.m_key.serverId = id;
        }

        Log.d("............", String.format("DELETE RECORD %s %s", id, deleteRecord.category));

        deleteContent(deleteRecord);
    }

    /**
     * The icon's resource doubles as the expanded state. The back icon means collapsed, so a tap
     * shows the details, and the collapse icon hides them again.
     */
    private void detailExpand() {
        if (expandIcon.getImageResource() == R.drawable.expand_back_icon) {
            expandIcon.setImageResource(R.drawable.collapse_back_icon);
            detailLayout.setVisibility(View.VISIBLE);
        }
        else {
            expandIcon.setImageResource(R.drawable.expand_back_icon);
            detailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A like counts 2 and an unlike 1, so the total is 2 x likes + unlikes and nCount is likes +
     * unlikes. That gives unlike = 2 x count - total and like = count - unlike. Example: total 7
     * and count 4 give unlike 1 and like 3. nMyScore 2 marks the like icon, 1 the unlike icon, and
     * anything else neither. Zero counts show no text.
     */
    private void displayScore(int nScore, int nCount, int nMyScore) {
        int unlike = nCount * 2 - nScore;
        int like = nCount - unlike;

        if (nMyScore == 2) {
            likeIcon.setImageResource(R.drawable.icon_blue_like);
            unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
        }
        else if (nMyScore == 1) {
            likeIcon.setImageResource(R.drawable.icon_normal_like);
            unlikeIcon.setImageResource(R.drawable.icon_blue_unlike);
        }
        else {
            likeIcon.setImageResource(R.drawable.icon_normal_like);
            unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
        }

        likeIcon.SetText(like > 0 ? String.format("%d", like) : "");
        unlikeIcon.SetText(unlike > 0 ? String.format("%d", unlike) : "");
    }

    private void displayScore(GroupRating record) {
        // The user's own score is taken from estimateScore, the value this fragment just sent,
        // rather than from the reply.
        displayScore(record.nTotalScore, record.nScorePaticiant, estimateScore);
    }

    /**
     * Any path that is not empty opens the generic attachment popup. The message type and content
     * type are left as the caller set them.
     */
    private void etcFileUpload(String szLocalPath) {
        if (StringUtils.isEmpty(szLocalPath)) {
            Toast.makeText(getActivity().getApplicationContext(),
                    "...Unknown path", Toast.LENGTH_LONG).show();
            return;
        }

        popupOtherContent(szLocalPath);
    }

    /**
     * Copies the file behind a content link into Temporary under its display name, as a keyboard
     * picture is saved there, so that it uploads under its own name. Returns the copy's path, or
     * null when the link can't be read.
     */
    private String contentFileCopy(Uri contentUri) {
        String szFilename = contentUri.getLastPathSegment();
        try (Cursor cursor = getActivity().getContentResolver().query(contentUri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
             InputStream stream = getActivity().getContentResolver().openInputStream(contentUri)) {
            // The display name is used when the provider gives a non-empty one. Otherwise the
            // Uri's last path segment stays the name.
            if (cursor != null && cursor.moveToFirst() && !StringUtils.isEmpty(cursor.getString(0)))
                szFilename = cursor.getString(0);
            // new File(name).getName() keeps only the last part of the name, so a display name
            // that contains slashes still lands directly in Temporary. The cursor and the stream
            // are both closed by try-with-resources, and a null cursor is simply skipped.
            String szLocalPath = GetTemporaryFile(new File(szFilename).getName());
            new StreamFileCopier(stream, szLocalPath).moveIt();
            return szLocalPath;
        }
        catch (Exception ex) {
            Log.e(ex.getClass().getName(), ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The "filename" query parameter carries a Base64 name. Example: it decodes to "a.jpg".
     * szTemporary becomes "Comment/a.jpg", and candidate.fileName becomes "Comment/a/jpg" because the
     * first dot is replaced by a slash.
     */
    private void fileDownload(String url) {
        Uri uri = Uri.parse(url);
        String filename = uri.getQueryParameter("filename");

        app.mail.activesync.attachment.Attachment candidate = new app.mail.activesync.attachment.Attachment();
        candidate.fileName = getDecodeMessage(filename);
        candidate.contentId = candidate.fileName;

        Log.d("........",
                String.format("DOWNLOAD LINK %s", candidate.fileName));
        String szPath = DocumentUrlBuilder.getPathFilename(candidate.fileName);
        String szTemporary = String.format("%s/%s", szClassPath,
                DocumentUrlBuilder.getFilename(szPath));
        // szTemporary begins with "Comment/", so any dot found comes from the file name. When the
        // name has no dot, no viewer starts.
        int division = szTemporary.indexOf('.');
        if (division > 0) {
            candidate.fileName = String.format("%s/%s",
                    szTemporary.substring(0, division),
                    szTemporary.substring(division + 1));
            Log.d("........",
                    String.format("DOWNLOAD LINK %s", candidate.fileName));

            Intent intent = new Intent(getActivity(), NickImageViewer.class);
            // The viewer's result returns with request code 27, and AttachmentResult then opens
            // the drawing board on the returned "Filename".
            intent.putExtra("Type", DrawingBoardActivity.WHITEBOARD_RETURN);
            intent.putExtra("Download", url);
            intent.putExtra("Filename", szTemporary);
            getActivity().startActivityForResult(intent, 27);
            return;
        }
    }

    /**
     * Shows the transfer view and starts a download. The finished path comes back to
     * transferHandler, which opens it with FileExecute.
     */
    private void fileDownload(String szPath, String szUID, String szTemporary) {
        fileTransfer.setVisibility(View.VISIBLE);
        fileTransfer.downloadExecute(szPath, szUID, szTemporary, false);
    }

    private void fileDownload(MailMessage msg) {
        MailMessage record = msg;
        // The comment is turned into an Appointment so that its nType can choose the action. A
        // location only logs. Types up to MIME are files to download. A presentation opens the
        // drawing player, and any other type opens the task popup.
        Appointment item = record.TodoClone();
        Log.d(".......", String.format("RECORD FILENAME: %s -> %d", record.m_key.serverId, item.nType));
        if (item.nType == ItemBridge.MIME_LOCATION) {
            Log.d(".......", String.format("RECORD: %s", record.szSubject));
        }
        else if (item.nType <= ItemBridge.MIME) {
            String szPath = commentListView.getAttachment(record.Attachments);
            Log.d(".......", String.format("RECORD FILEPATH: %s", szPath));
            // An empty attachment path ends here without a download. Otherwise the stored path
            // becomes a WithNote download URL.
            if (!StringUtils.isEmpty(szPath))
                szPath = UrlBuilder.getDownloadUrl(szPath, getContext(), "WithNote", true);
            else
                return;
            Log.d(".......", String.format("RECORD FILENAME: %s", szPath));

            fileDownload(szPath);
            return;
        }
        else if (item.nType == ItemBridge.MIME_PRESENTATION) {
            DrawingNavigate(item);
            return;
        }
        ToDoDetailPopup(item);
    }

    private void fileUpload(String szLocalPath, String szRestUrl, String szDestination) {
        // A drawing upload sends every file collected for the popup's drawing UID from the Drawing
        // folder, adding the recorded video when the popup has one. With an empty UID nothing is
        // uploaded. Other types upload the single picked file. The result reaches transferHandler.
        if (m_nPushMessageType == ItemBridge.MIME_PRESENTATION) {
            String szDrawingUID = popupAction.getUID();
            if (!StringUtils.isEmpty(szDrawingUID)) {
                Segment collector = new Segment();
                String szVideoPath = popupAction.GetPathname();
                ArrayList<Attachment> arFiles = null;
                if (StringUtils.isEmpty(szVideoPath)) {
                    arFiles = collector.getAttachments(szDrawingUID);
                }
                else {
                    arFiles = collector.getAttachments(szDrawingUID, szVideoPath, szVideoPath);
                }
                fileTransfer.setVisibility(View.VISIBLE);
                fileTransfer.uploadExecute(arFiles, GlobalVelrirel.getStorageFilename("Drawing"),
                        szRestUrl, szDestination);
            }
        }
        else {
            fileTransfer.setVisibility(View.VISIBLE);
            fileTransfer.uploadExecute(szLocalPath, szRestUrl, szDestination);
        }
    }

    private void frequencyConfirm(int nType) {

        // Acts only after a comment row was chosen. nType is a SyncAction ordinal: UPDATE pushes
        // the edited task to the task table and DELETE removes it, each then notifying the app
        // handler with SYNC_RESERVED. NONE notifies only when the table holds at least one task.
        if (selectItem != null) {
            if (SyncAction.SYNC_UPDATE.ordinal() == nType) {
                TodoPopupView todoView = (TodoPopupView)popupTodo;
                Appointment item = todoView.GetRecord();
                GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
                applicationContext.todoTable.ToDoPush(item, SyncAction.SYNC_UPDATE);
                long nTerminate = item.dtTerminate.getTime();
                long nLoaded = DateUtil.LOADED_AT.getTime();
                int nCompare = nTerminate < nLoaded ? -1 : (nTerminate == nLoaded ? 0 : 1);
                int nResultType = SyncAction.SYNC_RESERVED.ordinal();
                ReturnMessage(nResultType, null);
            }
            else if (SyncAction.SYNC_DELETE.ordinal() == nType) {
                TodoPopupView todoView = (TodoPopupView)popupTodo;
                Appointment item = todoView.GetRecord();
                GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
                applicationContext.todoTable.ToDoPush(item, SyncAction.SYNC_DELETE);
                int nResultType = SyncAction.SYNC_RESERVED.ordinal();
                ReturnMessage(nResultType, null);
            }
            else if (SyncAction.SYNC_NONE.ordinal() == nType) {
                GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
                if (applicationContext.todoTable.ToDoCount() > 0) {
                    int nResultType = SyncAction.SYNC_RESERVED.ordinal();
                    ReturnMessage(nResultType, null);
                }
            }
        }

        // The task popup is closed whatever the action was.
        if (popupTodo != null) popupTodo.dismiss();
    }

    private void friendsAction() {
        if (bOnline) {
            Intent intent = new Intent(getActivity(), MemberListViewer.class);
            // Opens the member list for this note's server ID with result code 7, and type 2056 is
            // passed as "TYPE".
            intent.putExtra("TYPE", 2056);
            intent.putExtra("ID", m_szServerId);
            getActivity().startActivityForResult(intent, 7);
        }
        else {
            Toast.makeText(getActivity(),
                    getString(R.string.LOGIN_MESSAGE), Toast.LENGTH_LONG).show();
        }

    }

    private Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        // Opens the content read-only and decodes it. BitmapFactory returns null for data it
        // cannot decode, and the descriptor is closed before the bitmap is returned.
        ParcelFileDescriptor parcelFileDescriptor =
                context.getContentResolver().openFileDescriptor(uri, "r");
        Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
        parcelFileDescriptor.close();
        return image;
    }

    private String getCategoryString(int nIndex) {
        // Reloads the category code table on each call and returns "<category title> :
        // <description of nIndex>".
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(getContext(), ContactField.CONTENT_CATEGORY);

        String szMessage = String.format("%s : %s",
                getString(R.string.TITLE_MESSAGE_CATEGORY),
                codeTable.GetCodeDescription(nIndex));
        return szMessage;
    }

    private String getDecodeMessage(String szData) {
        byte[] decode;
        String result = "";

        // Empty input gives "". Text that is not valid Base64 also gives "" after the stack trace
        // is printed. The bytes are turned into a String with the platform's default charset.
        if (!StringUtils.isEmpty(szData)) {
            try {
                decode = Base64Codec.decode(szData);
                result = new String(decode);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private int getDisplayHeight() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    private int getDisplayWidth() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    private String getFileReference(Message2 record) {
        // The default reference is "Bulletin/0/<UTC send date as yyyyMMdd>/<serverId>/<category>".
        // When the note has attachments, the first one's fileReference is used instead. The result
        // goes into the CanvasPlayer link built by shareAction and emailSend.
        String szLinkID = String.format("%s/%s/%s/%s/%s",
                "Bulletin", "0",
                DateUtil.formatDateNoLocale(DateUtil.toUtcTime(record.sentDate), "yyyyMMdd"),
                record.m_key.serverId, record.category);

        if (record.attachments.size() > 0) {
            szLinkID = record.attachments.get(0).fileReference;
        }
        return szLinkID;
    }

    private int getPlayerDefaultHeight() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Uses the shorter side, so the height is the same in portrait and landscape. Integer
        // division drops the remainder: a 720 px side gives 405.
        int nShorter = Math.min(display.getWidth(), display.getHeight());
        return nShorter * 9 / 16;   // 16:9 비율
    }

    private int getPlayerMargin() {
        int nDefaultHeight = getPlayerDefaultHeight();
        int nWidth = getDisplayWidth();

        // Half of what remains when the player height is taken from the width. Example: width 1080
        // and player height 607 give 236.
        return (nWidth - nDefaultHeight) / 2;
    }

    private Reply getPreview(Reply origin) {
        // Works on a copy: each Base64 text field of the copy is replaced by its decoded text,
        // while origin's fields are only read.
        Reply preview = origin.copy();
        preview.url = Base64Strings.decodeBase64(origin.url);
        preview.title = Base64Strings.decodeBase64(origin.title);
        preview.description = Base64Strings.decodeBase64(origin.description);
        preview.imageUrl = Base64Strings.decodeBase64(origin.imageUrl);
        preview.site = Base64Strings.decodeBase64(origin.site);
        preview.url = Base64Strings.decodeBase64(origin.url);
        return preview;
    }

    private String getUploadUrl() {
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        String szServiceUrl = applicationContext.getServiceUrl("WithNote", true);
        Log.d("..........", String.format("UPLOAD URL : %s",
                szServiceUrl));
        // Returns null when no WithNote service URL is known. The popups pass that null on to
        // their attachment views.
        if (StringUtils.isEmpty(szServiceUrl)) return null;
        // The URL names the VirtualUpload endpoint with the auth parameters, class "Default" and
        // the URL-encoded temporary folder. sendData sends the same folder as the upload
        // destination.
        szServiceUrl = String.format(
                "%s/RestStorage/VirtualUpload?%s&class=%s&path=%s",
                szServiceUrl,
                applicationContext.GetAuthParam("WithNote", true),
                "Default", URLEncoder.encode(getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH)));

        return szServiceUrl;
    }

    private String getVideId(String szURL) {
        // Returns the text after the last slash. There is no ID when the URL has no slash or its
        // only slash is at index 0. Example: "x/y/abc123" gives "abc123", and a trailing slash
        // gives "".
        int index = szURL.lastIndexOf('/');
        String szResult = null;
        if (index > 0) {
            szResult = szURL.substring(index + 1);
        }
        return szResult;
    }

    private void imageFileUpload(String szLocalPath)
    {
        Log.d(".......", String.format("ATTCHRESULT %s", szLocalPath));
        if (StringUtils.isEmpty(szLocalPath))
        {
            Toast.makeText(getActivity().getApplicationContext(),
                    "...Unknown path", Toast.LENGTH_LONG).show();
            return;
        }
        // The content type is the extension followed by "/image". Example: "photo.jpg" gives
        // "jpg/image".
        m_szDefaultContentTypes = String.format("%s/image",
                DocumentUrlBuilder.getFileExtention(szLocalPath));
        m_nPushMessageType = ItemBridge.IMAGE;
        popupImageContent(szLocalPath, sendButton, editBubble.getCurrentHeight());
    }

    private void imageNavigate(String filename) {
        // The drawing board's result comes back with request code 17, which AttachmentResult turns
        // into a presentation attachment.
        Intent intent = new Intent(getContext(), DrawingBoardActivity.class);
        intent.putExtra("Type", DrawingBoardActivity.WHITEBOARD_RETURN);
        intent.putExtra("Filename", filename);
        ((Activity)getContext()).startActivityForResult(intent, 17);
    }

    /**
     * Binds the refresh layout, header, comment list, editor, send button and transfer view, and
     * wires their callbacks to this fragment's handlers. onCreateView calls it after Initial.
     */
    private void initControls(View rootView) {

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        final NestedScrollView scrollView = (NestedScrollView)rootView.findViewById(R.id.nested_scroll);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v,
                                       int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                // The view is at its bottom when scrollY equals the child's height minus the
                // viewport's height. Example: a 3000 px child in an 1800 px view triggers at
                // scrollY 1200, and the comment list then shows its loading row.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    Log.i("....", "BOTTOM SCROLL");
                    commentListView.showLoading();
                }
            }
        });
        headerLayout = (LinearLayout) rootView.findViewById(R.id.header_layout);
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // 20 dp is converted to pixels for this screen's density before it is taken off the
        // display height.
        int margin = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        windowsHeight = display.getHeight() - margin;

        photoView = (RoundImageView) rootView.findViewById(R.id.gd_image);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickNavigate();
            }
        });

        fromText = (TextView) rootView.findViewById(R.id.from);
        subjectText = (TextView) rootView.findViewById(R.id.subject);
        dateText = (TextView) rootView.findViewById(R.id.date);
        commentLayout = (FrameLayout) rootView.findViewById(R.id.comment_layout);
        // Tapping the comment count area reloads the comments, like a pull-to-refresh.
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
        commentCountText = (TextView) rootView.findViewById(R.id.comment_count);
        commentIcon = (ImageView) rootView.findViewById(R.id.comment_icon);
        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentMenu(commentIcon);
            }
        });
        // The icon shows which comment order is in use: option 0 shows the comment icon, and any
        // other option shows the list-top icon.
        commentIcon.setImageResource(GlobalVelrirel.commentOption == 0 ?
                R.drawable.icon_blue_comment : R.drawable.icon_blue_list_top);

        commentListView = (CommentListView) rootView.findViewById(R.id.comment_view);
        // Comment rows report their actions to attachBridge, which decodes the action codes.
        commentListView.setOptions(8, attachBridge);
        commentListView.setCommentList(GlobalVelrirel.commentOption);

        editBubble = (CommentSimpleEditorControl) rootView.findViewById(R.id.editor);
        editBubble.setBridge(commentCallback, 2);
        editBubble.setCollectionId(m_szConferenceId, nOrganizeID);
        editBubble.setVisibility(View.GONE);

        // Pictures inserted from the keyboard reach onCommitContentInternal, which saves them as
        // JPEG and opens the image popup.
        commitCallback = new ContentCommitListener() {
            @Override
            public void commitContent(InputContentInfoCompat inputContentInfo, int flags) {
                Log.i(".......", String.format("COMMIT CALLBACK2 %d", 2));
                onCommitContentInternal(inputContentInfo, flags);
            }
        };
        Log.i(".......", String.format("COMMIT CALLBACK2 %d", 0));
        editBubble.setEditTextCallback(commitCallback);
        editBubble.setCallbackHandler(callbackHandler);

        sendButton = rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                sendData();
            }
        });

        fileTransfer = (PushFileTransferProgress)rootView.findViewById(R.id.progress_transfer);
        // Upload and download results arrive in transferHandler. setScreenLock(true) is set on the
        // transfer view here, before any transfer starts.
        fileTransfer.setCallbackMenuHandler(transferHandler);
        fileTransfer.setVisibility(View.INVISIBLE);
        fileTransfer.setScreenLock(true);
    }

    private void likeAction() {
        if (bOnline) {
            // Sends 2 to like, or 0 to withdraw when the like icon is already marked. This matches
            // displayScore, where 2 marks a like.
            int nScore = (likeIcon.getImageResource() == R.drawable.icon_blue_like) ? 0 : 2;
            RestEstimate(ItemEstimate.ESTMATE_SCORE, nScore);
        }
        else {
            Toast.makeText(getActivity(),
                    getString(R.string.LOGIN_MESSAGE), Toast.LENGTH_LONG).show();
        }

    }

    private void likeComment(MailMessage record) {
        // Sends the comment's stored nScore with its serial ID. The reply redraws the selected row
        // through displayCommentScore.
        RestCommentEstimate(ItemEstimate.ESTMATE_COMMENT_SCORE, record.nScore, record.nSerialID);
    }

    private void locationFileUpload(Intent intent)
    {
        Log.d("...........",
                String.format("FILENAME............. %s", "location"));
        // The map picker returns "filename", "address", "longitude" and "latitude" extras. An
        // empty file name ends here with a toast.
        String szLocalPath = intent.getExtras().getString("filename");
        if (StringUtils.isEmpty(szLocalPath))
        {
            Toast.makeText(getActivity().getApplicationContext(),
                    "...Unknown path", Toast.LENGTH_LONG).show();
            return;
        }
        Log.d("...........",
                String.format("FILENAME............. %s", szLocalPath));
        String szAddress = intent.getExtras().getString("address");
        Log.d("...........",
                String.format("ADDRESS............. %s", szAddress));
        // The coordinates are kept in fields, because the message is built later by sendAttachment
        // or sendMessage. Both format them as "lat,lon" in US locale. Example: 37.5 and 127.0 give
        // "37.500000,127.000000".
        mlongitude = intent.getExtras().getDouble("longitude");
        Log.d("...........",
                String.format("longitude............. %f", mlongitude));
        mlatitude = intent.getExtras().getDouble("latitude");
        Log.d("...........",
                String.format("latitude............. %f", mlatitude));
        editBubble.setContent(szAddress);
        m_szDefaultContentTypes = "text/vlocation";
        m_nPushMessageType = ItemBridge.MIME_LOCATION;
        popupOtherContent(szLocalPath);
    }

    private void memberSelector(String szID) {

        // szID is only checked for emptiness. The contact itself is read from the shared contacts
        // slot, which the member picker must have filled.
        if (StringUtils.isEmpty(szID)) return;
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        Contact record = (Contact)CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
        if (record != null) {
            Log.d("...........",
                    String.format("memberSelector---> %s -> %d",
                            record.m_key.serverId, record.emails.size()));
            // The contact's server ID is added as an email address before serializing, so the
            // vcontact carries it.
            record.addEmail(record.m_key.serverId, PhoneType.EMAIL_ADDRESS.ordinal());
            Log.d("...........",
                    String.format("memberSelector---> %s -> %d",
                            record.m_key.serverId, record.emails.size()));
            record.photo = "";
            RestSyncClient syncer = new ContactsSyncer();
            String szVContact = syncer.RestStream(syncer.GetXmlRecord(record, "Fetch"));
            m_szDefaultContentTypes = "text/vcontact";
            m_nPushMessageType = ItemBridge.MIME_CONTACT;
            editBubble.setContent(record.displayName);
            virtualFileCreate(szVContact, RestSyncClient.GetNewUID(), MediaType.VCONTACT);
        }
    }

    private void moreMenu(View view) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.getMenuInflater().inflate(R.menu.menu_content_action, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item's order picks the warning level. Either one is sent as a rating of the
                // note itself.
                switch (item.getOrder()) {
                    case 1:
                        RestEstimate(ItemEstimate.ESTMATE_WARNING, WARNING_LOW);
                        break;
                    case 2:
                        RestEstimate(ItemEstimate.ESTMATE_WARNING, WARNING_HIGH);
                        break;
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Shown when the server reports the note as moved. OK deletes the local copy and closes the
     * screen with a delete result.
     */
    private void movedQuestion() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.confirm_title)).setMessage(getString(R.string.MSG_CONTENT_ALREADY_DELETE));
        alert.setPositiveButton(getString(R.string.confirm_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord(m_szServerId);
                    }
                }).show();
    }

    private void nickNavigate() {
        // Opens the note author's page, using the sender's email address as the ID.
        nickNavigate(m_record.sender.emailAddress, m_record.sender.displayName);
    }

    private void nickNavigate(String id, String name) {
        Contact contact = new Contact();
        contact.m_key.serverId = id;
        contact.displayName = name;

        GlobalVelrirel applicationContext = (GlobalVelrirel) getActivity().getApplicationContext();
        // The shared slot is emptied first, so the owner screen receives only the "ID" extra.
        CommonVariables.RestDataSync.Clear();
        Log.d("........", String.format("NICK NAME : %s", id));

        Intent intent = new Intent(getActivity(), OwnerContentActivity.class);
        intent.putExtra("ID", id);

        getActivity().startActivity(intent);
    }

    /**
     * When bit 1 of flags is set, inputContentInfo.requestPermission() must succeed, and any exception makes the
     * commit return false. The picture is re-encoded as JPEG quality 100 into Temporary/<last part
     * of the Uri> and then uploaded as an image.
     */
    private boolean onCommitContentInternal(InputContentInfoCompat inputContentInfo, int flags) {

        Log.d(".......", String.format("ATTCHRESULT %d", 3));
        if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission();
            }
            catch (Exception e) {
                Log.e(".................", "InputContentInfoCompat#requestPermission() failed.", e);
                return false;
            }
        }

        Log.d(".......", String.format("ATTCHRESULT %d", 1));
        Uri uri = inputContentInfo.getContentUri();
        Log.d(".......", String.format("ATTCHRESULT %s", uri.toString()));
        Bitmap bmp = null;

        try {
            bmp = getBitmapFromUri(getContext(), uri);
            // Even when the picture cannot be decoded or saved, the commit still returns true, and
            // only a failed permission request returns false.
            if (bmp != null) {
                Log.d(".......", String.format("ATTCHRESULT %s", "10"));
                // The file name is the last path part of the content URI's text. A picture saved
                // later from another URI ending with the same part replaces the earlier file.
                File file = new File(uri.toString());
                File returnFile = saveBitmap(bmp,
                        String.format("%s/%s",
                                GlobalVelrirel.getStorageFilename("Temporary"), file.getName()));
                if (returnFile == null) throw new IOException("Bitmap not saved");
                Log.d(".......", String.format("ATTCHRESULT %s", returnFile.getPath()));
                imageFileUpload(returnFile.getPath());
            }

        }
        catch (Exception ex) {
            Toast.makeText(getActivity().getApplicationContext(),
                    "Internal error", Toast.LENGTH_LONG).show();
            Log.e(ex.getClass().getName(), ex.getMessage(), ex);
        }

        return true;
    }

    private void pollSelector(String xml, String Subject) {
        Log.d("..........", String.format("XML %s", xml));
        // A poll is sent as a vpoll XML file, with its subject as the message text.
        m_szDefaultContentTypes = "text/vpoll";
        m_nPushMessageType = ItemBridge.MIME_POLL;
        editBubble.setContent(Subject);
        virtualFileCreate(xml, RestSyncClient.GetNewUID(), MediaType.VPOLL);
    }

    private void popupAudioContent(String filename, View edit, int offset) {
        MessagePopup  popMessage = null;
        if(popupAction != null){
            popupAction.dismiss();
        }
        popMessage = new MessagePopup(getActivity(), 0, filename);
        AudioPlayerView audioPlayer = new AudioPlayerView(getActivity());
        audioPlayer.initPlay(filename);
        long nDuration = audioPlayer.getEstimate();
        // Recordings longer than 500 in getEstimate's units get a player in the popup. A length of
        // 0 shows the empty-recording text, and any other short length shows the too-short text.
        if (nDuration > 500L) {
            popMessage.addView(audioPlayer);
        }
        else {
            String szMessage = getString(nDuration == 0L ? R.string.AUDIO_RECORD_EMPTY : R.string.AUDIO_RECORD_SHORT);
            popMessage.addMessage(szMessage);
        }
        popMessage.setAnimStyle(2);
        popMessage.setCallbackHandler(expandHandler);
        // Whether the recording is long enough decides the attachment mark. A short or empty
        // recording makes expandHandler cancel the transfer and clear the mark.
        CallbackCommand(nDuration > 500L);
        popupAction = popMessage;
        popMessage.show(edit);
        popMessage.showArrow(edit, offset);
    }

    /**
     * Opens an image attachment popup above the editor and marks the editor as holding an
     * attachment, so the next send uploads the file.
     */
    private void popupImageContent(String filename, View edit, int offset) {
        MessagePopup  popMessage = null;
        if(popupAction != null){
            popupAction.dismiss();
        }
        popMessage = new MessagePopup(getActivity(), 0, filename);
        AttachmentView itemView = new AttachmentView(getActivity());
        itemView.createView(filename, getUploadUrl(), attachBridge);
        popMessage.addView(itemView);
        popMessage.setAnimStyle(2);
        popMessage.setCallbackHandler(expandHandler);
        editBubble.setAttachment(true);
        popupAction = popMessage;
        popMessage.show(edit);
        popMessage.showArrow(edit, offset);
    }

    private void popupLocation() {
        // Re-anchors the open popup to the editor's current height. setMarginView calls it 100 ms
        // after a layout change.
        if (popupAction == null) return;
        popupAction.refreshShow(sendButton, editBubble.getCurrentHeight());
        Log.d("............", String.format("DISMISS %d -> %s",
                0, popupAction.IsShow() ? "true" : "false"));
        scrollViewToTop();
    }

    /**
     * A popup with only text. It replaces popupAction without dismissing the one before it.
     */
    private void popupMessage(String msg) {
        MessagePopup  popMessage = null;
        popMessage = new MessagePopup(getActivity(), 0);
        popMessage.addMessage(msg);
        popupAction = popMessage;
        popupAction.show(sendButton);
        popupAction.showArrow(sendButton, editBubble.getCurrentHeight());
    }

    private void popupOtherContent(String filename) {
        MediaType mediaType = DocumentUrlBuilder.GetMediaType(filename);

        switch(mediaType) {
            case IMAGE:
                popupImageContent(filename, sendButton, editBubble.getCurrentHeight());
                break;
            case MEDIA:
                if (DocumentUrlBuilder.IsAudioType(filename)) {
                    popupAudioContent(filename, sendButton, editBubble.getCurrentHeight());
                    break;
                }
                if (DocumentUrlBuilder.IsVideoType(filename)){
                    popupVideoContent(filename, sendButton, editBubble.getCurrentHeight());
                    break;
                }
                // neither audio nor video: shown as a generic attachment
            case HTML:
            case PDF:
            case NONE:
            case VLOCATION:
            case VPRESENTATION:
                popupOtherContent(filename, sendButton, editBubble.getCurrentHeight());
                break;
            default:
                break;
        }

    }

    /**
     * Like popupImageContent, but the attachment view is built with createExtent, which shows the
     * file as a generic attachment.
     */
    private void popupOtherContent(String filename, View edit, int offset) {
        if(popupAction != null){
            popupAction.dismiss();
        }
        Log.d("............", String.format("FILENAME %s", filename));
        MessagePopup  popMessage = null;
        popMessage = new MessagePopup(getActivity(), 0, filename);
        AttachmentView itemView = new AttachmentView(getActivity());
        itemView.createExtent(filename, getUploadUrl(), attachBridge);
        popMessage.addView(itemView);
        popMessage.setAnimStyle(2);
        popMessage.setCallbackHandler(expandHandler);
        editBubble.setAttachment(true);
        popupAction = popMessage;
        popMessage.show(edit);
        popMessage.showArrow(edit, offset);
    }

    private void popupPresentationContent(String szDrawingUID, View edit, int offset, String szImagePath) {
        if(popupAction != null){
            popupAction.dismiss();
        }
        Log.d("............", String.format("popupPresentationContent %s", szImagePath));

        // The preview image is "<dir>/vnote.<UID>.jpg", with dir being SAVEPATH or else the Outbox
        // folder. Example: UID "u1" without a save path gives Outbox/vnote.u1.jpg.
        String szFilename = null;
        if (!StringUtils.isEmpty(szImagePath)) {
            szFilename = String.format("%s/vnote.%s.%s", szImagePath, szDrawingUID, "jpg");
        }
        else {
            szFilename = String.format("%s/vnote.%s.%s", GlobalVelrirel.getStorageFilename("Outbox"),
                    szDrawingUID, "jpg");
        }

        Log.d("............", String.format("popupPresentationContent %s", szFilename));

        AttachmentView itemView = new AttachmentView(getActivity());
        itemView.createView(szFilename, getUploadUrl(), attachBridge);

        MessagePopup  popMessage = null;
        popMessage = new MessagePopup(getActivity(), 0, szFilename, szImagePath);
        popMessage.addView(itemView);
        popMessage.setAnimStyle(2);
        popMessage.setCallbackHandler(expandHandler);
        // The popup keeps the drawing UID. fileUpload collects the drawing's files by it, and
        // sendAttachment uses it as the message ID.
        popMessage.setUID(szDrawingUID);
        editBubble.setAttachment(true);
        popupAction = popMessage;
        popupAction.show(edit);
        popupAction.showArrow(edit, offset);
    }

    private void popupTodoContent(String filename, View anchor, int nHeight, int nResID) {
        if(popupAction != null){
            popupAction.dismiss();
        }
        MessagePopup  popMessage = null;
        popMessage = new MessagePopup(getActivity(), 0, filename);
        AttachmentView itemView = new AttachmentView(getActivity());
        itemView.createResource(filename, getUploadUrl(), attachBridge, nResID);
        popMessage.addView(itemView);
        popMessage.setAnimStyle(2);
        popMessage.setCallbackHandler(expandHandler);
        editBubble.setAttachment(true);
        popupAction = popMessage;
        popupAction.show(anchor);
        popupAction.showArrow(anchor, nHeight);
    }

    /**
     * Opens a video attachment popup showing a thumbnail of the file above the editor.
     */
    private void popupVideoContent(String filename, View edit, int offset) {
        MessagePopup  popMessage = null;
        if(popupAction != null){
            popupAction.dismiss();
        }
        popMessage = new MessagePopup(getActivity(), 0, filename);
        VideoThumbnailView itemView = new VideoThumbnailView(getActivity());
        itemView.createView(filename, getUploadUrl(), attachBridge);
        popMessage.addView(itemView);
        popMessage.setAnimStyle(2);
        popMessage.setCallbackHandler(expandHandler);
        editBubble.setAttachment(true);
        popupAction = popMessage;
        popupAction.show(edit);
        popupAction.showArrow(edit, offset);
    }

    private void presentationSelector(String subject, String id, String szImagePath) {
        Log.d("..........", String.format("XML %s", id));
        // The drawing board returns a subject, a UID and an optional save path, and the note is
        // sent as "text/vnote".
        m_szDefaultContentTypes = "text/vnote";
        m_nPushMessageType = ItemBridge.MIME_PRESENTATION;
        editBubble.setContent(subject);
        popupPresentationContent(id, sendButton, editBubble.getCurrentHeight(), szImagePath);
    }

    private void pushComment(MailMessage record) {
        Segment2 from = record.From;
        Log.d("..........",
                String.format("SELECT VIEW (%d) %s %s",
                        from.nSerialID, from.szName, from.szNick));
        // A comment with a server serial opens a nested comment list under this note, so the reply
        // is sent through that list. The author is always set as the recipient, and sendMessage
        // then sends a reply to that serial.
        if (from.nSerialID > 0L) {
            editBubble.addCommentListView(m_record.m_key.serverId, from.nSerialID, attachBridge);
        }

        editBubble.addRecipient(from);
    }

    private void reloadPlayer() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // The action bar height is dispatched as a nested pre-scroll, and then the scroll view
        // moves to its bottom before the player changes size.
        final int height = activity.getSupportActionBar().getHeight();

        final NestedScrollView scrollView = (NestedScrollView)getView().findViewById(R.id.nested_scroll);
        scrollView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        scrollView.dispatchNestedPreScroll(0, height, null, null);
        scrollView.dispatchNestedScroll(0, 0, 0, 0, new int []{0, -height});
        scrollView.scrollTo(0, scrollView.getBottom());
        // A collapsed player grows to fill its parent at the full display height. An expanded one
        // goes back to the 16:9 default height with no top margin.
        if (!playerControl.IsExpanded()) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerLayout.setLayoutParams(params);
            playerControl.setBitmapRecyle(true);
            Log.d(".......", String.format("RELOAD PLAYER EXPAND %d", getDisplayHeight()));
            playerControl.setControlExpand(getDisplayHeight(), true);
        }
        else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getPlayerDefaultHeight());
            params.topMargin = 0;
            playerLayout.setLayoutParams(params);
            playerControl.setBitmapRecyle(true);
            Log.d(".......", String.format("RELOAD PLAYER COLLAPSE %d", getPlayerDefaultHeight()));
            playerControl.setControlExpand(getPlayerDefaultHeight(), false);
        }
    }

    /**
     * Returns null when the bitmap could not be written completely.
     */
    private File saveBitmap(Bitmap bm, String szFilename) {
        File file = new File(szFilename);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Writes JPEG at quality 100. A compress that reports failure, a write error or a
            // close error all end in null.
            if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, out)) file = null;
            out.flush();
        }
        catch (Exception ex) {
            file = null;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ex) {
                    file = null;
                }
            }
        }

        return file;
    }

    private void scheduleSelector(String id) {
        CalendarEvent record = new CalendarScheduleRepository(
                GlobalVelrirel.calendarAccount).querySchedule(getActivity().getContentResolver(), id);
        if (record != null) {
            RestSyncClient syncer = new CalendarSync();
            String szVCalendar = syncer.RestStream(syncer.GetXmlRecord(record, "Fetch"));
            m_szDefaultContentTypes = "text/vcalendar";
            m_nPushMessageType = ItemBridge.MIME_CALENDAR;
            // The event's timeZone text is what goes into the editor as the message text.
            editBubble.setContent(record.timeZone);
            Log.d("............",
                    String.format("ATTACHMENT %s %d", m_szDefaultContentTypes, m_nPushMessageType));
            virtualFileCreate(szVCalendar, RestSyncClient.GetNewUID(), MediaType.VCALENDAR);
        }
    }

    private void scrollViewToBottom() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void scrollViewToTop() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void setBookmark(GroupRating record) {
        // Toggles the icon whatever the reply holds. Trace: ic_bookmark_blue makes bookmarkAction
        // send 1, the reply turns the icon to the border icon, and a second tap sends 0 and turns
        // it back. displayRecord shows the border icon for a bookmarked note.
        bookmarkIcon.setImageResource(bookmarkIcon.getImageResource() == R.drawable.ic_bookmark_blue ?
                R.drawable.ic_bookmark_border_blue : R.drawable.ic_bookmark_blue);

    }

    private void setCommentList(int nType) {
        CommonVariables applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        Log.d(".........",
                String.format("setCommentList: %d %d",
                        GlobalVelrirel.commentOption, nType));
        // Choosing the option already in use does nothing. A new option is saved under
        // "CommentOption", made global, applied to the list, and shown on the icon.
        if (GlobalVelrirel.commentOption != nType) {
            applicationContext.SetStorageEditInt("CommentOption", nType);
            GlobalVelrirel.commentOption = nType;
            commentListView.setCommentList(nType);
            commentIcon.setImageResource(GlobalVelrirel.commentOption == 0 ?
                    R.drawable.icon_blue_comment : R.drawable.icon_blue_list_top);
        }
    }

    private void setEstimate(GroupRating record) {
        // estimateType is the type of the last request sent, so a late reply to an earlier request
        // is drawn as the newer type.
        if (estimateType == ItemEstimate.ESTMATE_SCORE) {
            displayScore(record);
        }
        else if (estimateType == ItemEstimate.ESTMATE_BOOKMARK) {
            setBookmark(record);
        }
        else if (estimateType == ItemEstimate.ESTMATE_SUBSCRIBE) {
            setSubscribe(record);
        }
        else if (estimateType == ItemEstimate.ESTMATE_COMMENT_SCORE) {
            displayCommentScore(
                    record.nTotalScore, record.nScorePaticiant, estimateScore);
        }
    }

    private void setLectureType(int nType) {
        // 3 shows the drawing player, 2 shows YouTube, and 1 hides both. Any other value leaves
        // the visibility as it is. The player's height is reset to 16:9 in every case.
        if (nType == 3) {
            playerLayout.setVisibility(View.VISIBLE);
            youtubeLayout.setVisibility(View.GONE);
        }
        else if (nType == 2) {
            playerLayout.setVisibility(View.GONE);
            youtubeLayout.setVisibility(View.VISIBLE);
        }
        else if (nType == 1) {
            playerLayout.setVisibility(View.GONE);
            youtubeLayout.setVisibility(View.GONE);
        }

        ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
        params.height = getPlayerDefaultHeight();
        playerLayout.setLayoutParams(params);
    }

    private void setMarginView(View view, int mode) {
        Log.d("................",
                String.format("KEYBOARD MARGIN RESULT... (%d %d)",
                        mode, actionBarHeight));

        // Only a call without a view, made while the editor's virtual panel is not shown,
        // re-anchors the popup. That happens 100 ms later on the main thread through
        // popupLocation.
        if (view == null && !editBubble.IsVitualPanel()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popupLocation();
                }
            }, 100L);
        }
    }

    private void setPdfContent(String szLocalPath) {
        // Before Lollipop the PDF is not opened, and a warning is shown instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.warning_title))
                    .setMessage(getString(R.string.INVALID_PDF_SUPPORT))
                    .setPositiveButton(getString(R.string.confirm_title),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
            return;
        }
        else {
            String ext = DocumentUrlBuilder.getFileExtention(szLocalPath);
            String szTemporaryUID = RestSyncClient.GetNewUID();
            // The PDF is copied to Temporary/<new UID>.<ext>, and the player gets that copy. If
            // the copy fails, nothing is shown.
            String dest = GetTemporaryFile(String.format("%s.%s", szTemporaryUID, ext));
            boolean bSuccess = FileUtils.copyFile(szLocalPath, dest);
            if (!bSuccess) return;
            playerControl.setPdfContent(dest);
        }
    }

    private void setRefreshEnd(){
        // With no record yet it returns before the refresh spinner is stopped.
        if (m_record == null) return;

        long nCurrentId = commentListView.getCurrentSyncKey();
        Log.d(".............",
                String.format("COMMENTLIST REFRESHEND %d %d (%d)",
                        nCurrentId, m_record.headers.maxSyncKey,
                        m_record.headers.lastReadSyncKey));

        // The read marker only moves forward, to the larger of the loaded key and the note's max
        // key. Example: loaded 15, last read 10 and max 20 make the marker 20, both in the table
        // and in the record.
        if (nCurrentId > m_record.headers.lastReadSyncKey) {

            GlobalVelrirel applicationContext = (GlobalVelrirel)getContext().getApplicationContext();

            long nMaxSyncKey = Math.max(nCurrentId, m_record.headers.maxSyncKey);
            if (applicationContext.bulletinTable != null)
                applicationContext.bulletinTable.setCommentRead(m_szConferenceId, nMaxSyncKey);
            m_record.headers.lastReadSyncKey = nMaxSyncKey;
            Log.d(".............",
                    String.format("REFRESHEND %d %d", nMaxSyncKey, m_record.headers.lastReadSyncKey));
        }

        swipeRefresh.setRefreshing(false);
    }

    private void setSubscribe(GroupRating record) {
        // The gray icon means not subscribed. The reply toggles the icon and its label together.
        if (readerIcon.getImageResource() == R.drawable.ic_readers_border_gray) {
            readerIcon.setImageResource(R.drawable.ic_readers_border_blue);
            readerIcon.SetText(getString(R.string.TITLE_SUBSCRIBED));
        }
        else {
            readerIcon.setImageResource(R.drawable.ic_readers_border_gray);
            readerIcon.SetText(getString(R.string.TITLE_SUBSCRIBE));
        }
    }

    private void shareAction(boolean bFile) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Base64Strings.decodeBase64(m_record.subject));
        GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
        String szLink  = String.format("%s/Embed/CanvasPlayer?filename=%s",
                appContext.m_szUrl, getFileReference(m_record));
        shareIntent.putExtra(Intent.EXTRA_TEXT, szLink);

        String type = "text/plain";
        if (bFile) {
            String szFilename = String.format("%s/%s.%s",
                    GlobalVelrirel.getStorageFilename("Inbox"),
                    m_record.m_key.serverId, "jpg");
            File requestFile = new File(szFilename);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(requestFile));
            type = "image/*";
        }

        shareIntent.setType(type);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent,
                getString(R.string.FOLDER_SHAREFILES)));

    }

    private void subscribeAction() {
        if (bOnline) {
            // Sends 1 to subscribe while the gray icon is shown, and 0 to unsubscribe otherwise.
            int nScore = (readerIcon.getImageResource() !=
                    R.drawable.ic_readers_border_gray) ? 0:1;
            RestEstimate(ItemEstimate.ESTMATE_SUBSCRIBE, nScore);
        }
        else {
            Toast.makeText(getActivity(),
                    getString(R.string.LOGIN_MESSAGE), Toast.LENGTH_LONG).show();
        }
    }

    private void taskSelector(String id) {
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        // The task is read from the local task table by ID and sent as vtodo XML, with its subject
        // as the message text. An unknown ID does nothing.
        Appointment record = applicationContext.todoTable.selectToDo(id);
        if (record != null) {
            RestSyncClient syncer = new CalendarSyncHandler();
            String szVTodo = syncer.RestStream(syncer.GetXmlRecord(record, "Fetch"));
            m_szDefaultContentTypes = "text/vtodo";
            m_nPushMessageType = ItemBridge.MIME_TODO;
            editBubble.setContent(record.szSubject);
            virtualFileCreate(szVTodo, RestSyncClient.GetNewUID(), MediaType.VTODO);
        }

    }

    private void toastMessage(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    private void todoFileUpload(String szLocalPath, MediaType type)
    {
        if (StringUtils.isEmpty(szLocalPath))
        {
            Toast.makeText(getActivity().getApplicationContext(),
                    "...Unknown path", Toast.LENGTH_LONG).show();
            return;
        }

        // The popup icon follows the file's type. VPOLL shows info_blue, and types not listed keep
        // round_light.
        int nResID = R.drawable.round_light;
        switch(type) {
            case VCONTACT:
                nResID = R.drawable.round_contact;
                break;
            case VCALENDAR:
                nResID = R.drawable.round_schedule;
                break;
            case VTODO:
                nResID = R.drawable.round_task;
                break;
            case VPOLL:
                nResID = R.drawable.info_blue;
                break;
            case VLOCATION:
                nResID = R.drawable.round_location;
                break;
            case VPRESENTATION:
                nResID = R.drawable.round_note;
                break;
            default:
                break;
        }
        popupTodoContent(szLocalPath, sendButton, editBubble.getCurrentHeight(), nResID);
    }

    private void unlikeAction() {
        if (bOnline) {
            // Sends 1 to unlike, or 0 to withdraw when the unlike icon is already marked, matching
            // displayScore.
            int nScore = (unlikeIcon.getImageResource() == R.drawable.icon_blue_unlike) ? 0 : 1;
            RestEstimate(ItemEstimate.ESTMATE_SCORE, nScore);
        }
        else {
            Toast.makeText(getActivity(),
                    getString(R.string.LOGIN_MESSAGE), Toast.LENGTH_LONG).show();
        }

    }

    private void unlikeComment(MailMessage record) {
        RestCommentEstimate(ItemEstimate.ESTMATE_COMMENT_SCORE, record.nScore, record.nSerialID);
    }

    private void videoFileUpload(String szLocalPath)
    {
        if (StringUtils.isEmpty(szLocalPath))
        {
            Toast.makeText(getActivity().getApplicationContext(),
                    "...Unknown path", Toast.LENGTH_LONG).show();
            return;
        }
        // The content type is the extension followed by "/video". Example: "clip.mp4" gives
        // "mp4/video".
        m_szDefaultContentTypes = String.format("%s/video",
                DocumentUrlBuilder.getFileExtention(szLocalPath));
        m_nPushMessageType = ItemBridge.VIDEO;
        popupVideoContent(szLocalPath, sendButton, editBubble.getCurrentHeight());
    }

    private String virtualFileCreate(String stream, String szUID, MediaType type) {
        if (!StringUtils.isEmpty(stream)) {
            String szFilename = null;
            // Each type gets "<kind>.<UID>.<ext>" in Temporary. Example: VCONTACT with UID "u1"
            // gives Temporary/vcontact.u1.xml, and a presentation uses ".pda". Any other type,
            // VLOCATION included, gives no name, and null is returned without a popup.
            switch (type) {
                case VCONTACT:
                    szFilename = String.format("vcontact.%s.%s", szUID, "xml");
                    break;
                case VCALENDAR:
                    szFilename = String.format("vcalendar.%s.%s", szUID, "xml");
                    break;
                case VTODO:
                    szFilename = String.format("vtodo.%s.%s", szUID, "xml");
                    break;
                case VPOLL:
                    szFilename = String.format("vpoll.%s.%s", szUID, "xml");
                    break;
                case VPRESENTATION:
                    szFilename = String.format("vnote.%s.%s", szUID, "pda");
                    break;
                default:
                    break;
            }
            Log.d(".............", String.format("....PATH %s", szFilename));
            if (StringUtils.isEmpty(szFilename)) return szFilename;

            szFilename = GlobalVelrirel.getStorageFilename(String.format("%s/%s",
                    "Temporary", szFilename));
            File file = new File(szFilename);
            Log.d(".............", String.format("....PATH %s", szFilename));

            // The text is written with the platform's default charset. If the write succeeds, the
            // task-style popup opens; if it fails, a toast is shown and null is returned.
            if (editBubble.WriteToFile(stream.getBytes(), file)) {
                todoFileUpload(szFilename, type);
            }
            else {
                Toast.makeText(getActivity().getApplicationContext(),
                        "Upload Internal error", Toast.LENGTH_LONG).show();
                return null;
            }
            return szFilename;
        }
        else {
            Toast.makeText(getActivity().getApplicationContext(),
                    "...Unknown path", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    private void whiteboardNavigate(String UID) {
        Intent intent = new Intent(getContext(), DrawingBoardActivity.class);
        intent.putExtra("Type", DrawingBoardActivity.WHITEBOARD_RETURN);
        // The drawing board saves into Temporary under the given UID, and its result returns with
        // request code 17.
        intent.putExtra("SAVEPATH", GlobalVelrirel.getStorageFilename("Temporary"));
        intent.putExtra("UID", UID);
        ((Activity)getContext()).startActivityForResult(intent, 17);
    }

    protected void AttachmentResult(int requestCode, int resultCode, Intent data) {

        Log.d(".......", String.format("ATTCHRESULT %d", 0));
        // Only request 8 may arrive without data, because its capture file is written before the
        // result comes back.
        if (data == null && requestCode != 8) return;
        // Request codes and their results: 26 reopens the whiteboard and 27 opens the drawing
        // board. 1 is an image, 2 and 9 are video, 3 and 10 are audio, and 6 is any other file. 4
        // is a contact, 5 and 8 are camera captures, 11 is speech, and 12 is a location. 13 is a
        // member, 14 a schedule, 15 a task, 16 a poll and 17 a drawing. Anything else, including
        // 18 from FileIntent, is a picked file: a file link by its path, a content link by a copy.
        switch(requestCode) {
            // Request 26 comes from DrawingPlayer: a returned UID reopens that drawing on the
            // board.
            case 26:
                if (resultCode == Activity.RESULT_OK) {
                    String szUID = (String) data.getExtras().get("UID");
                    whiteboardNavigate(szUID);
                }
                return;
            case 27:
                if (resultCode == Activity.RESULT_OK) {
                    String szFilename = (String)data.getExtras().get("Filename");
                    imageNavigate(szFilename);
                }
                return;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(".......", String.format("ATTCHRESULT %d", 1));
                    Uri selectedUri = data.getData();
                    // A result without a content link is dropped without a message.
                    if (selectedUri == null) return;
                    Log.d(".......", String.format("ATTCHRESULT %s", selectedUri.toString()));
                    try {
                        FileUploader fup = new FileUploader(getActivity());
                        // Video and audio links are resolved to file paths through the media store
                        // helpers. Request 1 resolves an image, and request 6 takes the link's raw
                        // path.
                        if (requestCode == 2 || requestCode == 9) {
                            String szLocalPath = fup.getVideoPathFromURI(selectedUri);
                            videoFileUpload(szLocalPath);
                        }
                        else if (requestCode == 3 || requestCode == 10) {
                            String szLocalPath = fup.getAudioPathFromURI(selectedUri);
                            audioFileUpload(szLocalPath);
                        }
                        else {
                            if (requestCode == 1) {
                                String szLocalPath = fup.getPath(selectedUri);
                                imageFileUpload(szLocalPath);
                            }
                            else {
                                String szLocalPath = selectedUri.getPath();
                                etcFileUpload(szLocalPath);
                            }
                        }
                    }
                    catch(Exception ex) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Internal error", Toast.LENGTH_LONG).show();
                        Log.e(ex.getClass().getName(), ex.getMessage(), ex);
                    }

                }

                return;
            // Requests 4 and 12 to 15 read their data without checking resultCode.
            case 4:
                contactSelector(data.getData());
                return;
            case 5:
            case 8:
                if (resultCode == Activity.RESULT_OK) {
                    String szLocalPath = editBubble.getCaptureFilename();
                    // A camera that returns its thumbnail in "data" has it written to the capture
                    // file first. Without data, the capture file is uploaded as the camera left
                    // it.
                    if (data != null) {
                        Bitmap bp = (Bitmap) data.getExtras().get("data");
                        File file = new File(szLocalPath);
                        if (!editBubble.SetBitmapToFile(bp, file)) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Upload Internal error", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    imageFileUpload(szLocalPath);
                }
                return;
            case 11:
                // Only the first recognized phrase is shown, and it goes to a toast rather than
                // into the editor.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    Toast.makeText(getActivity().getApplicationContext(),
                            result.get(0),
                            Toast.LENGTH_LONG).show();
                }
                return;
            case 12:
                Log.d("...............",
                        String.format("LOCATION_CAPTURE....%d...%d", requestCode, 16));
                locationFileUpload(data);
                return;
            case 13:
                memberSelector((String)data.getExtras().get("ID"));
                return;
            case 14:
                scheduleSelector((String)data.getExtras().get("ID"));
                return;
            case 15:
                taskSelector((String)data.getExtras().get("ID"));
                return;
            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    String xml = (String)data.getExtras().get("DATA");
                    String szSubject = (String)data.getExtras().get("Subject");
                    pollSelector(xml, szSubject);
                }
                return;
            case 17:
                if (resultCode == Activity.RESULT_OK) {
                    String szSubject = (String)data.getExtras().get("Subject");
                    String szUID = (String)data.getExtras().get("UID");
                    String szImagePath = (String)data.getExtras().get("SAVEPATH");
                    presentationSelector(szSubject, szUID, szImagePath);
                }
                return;
            default:
            {
                Log.d("...............",
                        String.format("ETC....%d...%d", requestCode, 16));
                // A content link, as the system chooser gives, names no file: its file is copied in first.
                Uri uri = data.getData();
                // A file link is uploaded from its own path, while a content link is first copied
                // into Temporary.
                String szLocalPath = "content".equals(uri.getScheme()) ? contentFileCopy(uri) : uri.getPath();
                etcFileUpload(szLocalPath);
                return;
            }
        }
    }

    public void AutoAdoptBackground(String src, String szImagePath, int nRotation) {
        String szAutoThumbnailUID = RestSyncClient.GetNewUID();
        // The copy is named by a new UID with the source's extension. Example: UID "u1" and
        // "a.png" give Temporary/u1.png, and the thumbnail is Thumbnail/u1.jpg.
        String szTemporaryName = String.format("%s.%s", szAutoThumbnailUID, DocumentUrlBuilder.getFileExtention(src));
        DocumentUrlBuilder.GetMediaType(src);

        // When the source already is the image path, no copy is made and the source itself is
        // adopted.
        if (!StringUtils.isEqual(src, szImagePath)) {
            FileUtils.copyFile(src, GetTemporaryFile(szTemporaryName));
        }

        playerControl.AdoptBackground(StringUtils.isEqual(src, szImagePath) ? src : GetTemporaryFile(szTemporaryName),
                GetThumbnailFile(String.format("%s.%s", szAutoThumbnailUID, "jpg")), nRotation);
    }

    public void ContentPause() {
        playerControl.Pause();
    }

    public void DeleteRequest() {
        // The delete reply comes to mAfterDown as what 2 with arg1 SYNC_DELETE. Status 1 closes
        // the screen through deleteContent, and anything else shows the failure dialog.
        restBulletin = new ThumbnailLoader(mAfterDown);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        restBulletin.SetConnectPoint(applicationContext.GetServiceLoginInfo("WithNote", bInternal));
        if (!StringUtils.isEmpty(m_szConferenceId))
            restBulletin.SetCollectionId(m_szConferenceId);
        restBulletin.DeleteRecord(m_record);
    }

    /**
     * Closes the editor's attachment panel when it is shown and returns true, so the caller knows
     * the back press was used. Otherwise it returns false and changes nothing.
     */
    public boolean IsShowPanel() {

        if (editBubble.IsShowPanel()) {
            editBubble.HideAttachment();
            return true;
        }
        return false;
    }

    /**
     * The three helpers map a bare file name into the Drawing, Temporary or Thumbnail folder of
     * app storage.
     */
    public String GetDrawingFile(String filename) {
        return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Drawing", filename));
    }

    public String GetTemporaryFile(String filename) {
        return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Temporary", filename));
    }

    public String GetThumbnailFile(String filename) {
        return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Thumbnail", filename));
    }

    public void RestRequest(String szServerId, String szConferenceId) {
        // The fetched note comes back to mAfterDown as what 2 and is shown by displayRecord,
        // unless its status marks it moved.
        restBulletin = new ThumbnailLoader(mAfterDown);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        restBulletin.SetConnectPoint(applicationContext.GetServiceLoginInfo("WithNote", bInternal));
        if (!StringUtils.isEmpty(szConferenceId))
            restBulletin.SetCollectionId(szConferenceId);
        restBulletin.FetchRecord(szServerId);
    }

    public void ReturnMessage(int nType, MailMessage obj) {

        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        // Nothing is sent when the application has no handler. The message's what is nType, and
        // obj is the given record.
        if (applicationContext.handler != null) {
            Message message = Message.obtain(applicationContext.handler, nType);
            message.obj = obj;
            applicationContext.handler.sendMessage(message);
        }
    }

    public boolean SetBitmapToFile(Bitmap bm, File file) {

        OutputStream fos = null;
        try {
            // createNewFile keeps an existing file. The result of compress is not checked, so the
            // method returns true unless the file or stream throws.
            file.createNewFile();
            fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    public void activityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(".......", String.format("onActivityResult %d", 0));

        // Request 23 empties both preview sections and reloads the comments. Every other request
        // code goes to AttachmentResult, so the host must forward all results here.
        if (requestCode == 23) {
            if (recordAdapter.getCount() > 0) {
                recordAdapter.clear();
                recordAdapter.notifyDataSetChanged();
                sections[0] = 0;
                sections[1] = 0;
            }
            commentListView.RestRequest(m_szServerId, true);
        }
        else {
            AttachmentResult(requestCode, resultCode, intent);
        }
    }

    public void displayCommentScore(int nTotalScore, int nCount, int nMyScore) {
        // Redraws only the row chosen by the last row action. With none chosen, nothing happens.
        if (selectItemView == null) return;
        ((FeedItemView)selectItemView).displayScore(nTotalScore, nCount, nMyScore);
    }

    public void displayRecord(Message2 item) {
        if (item == null) return;
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        boolean bMyNote = false;

        m_record = item;
        // The note's server ID becomes the conference ID that the editor, comment loading and read
        // marker use.
        m_szConferenceId = m_record.m_key.serverId;
        editBubble.setCollectionId(m_szConferenceId, nOrganizeID);

        Log.d("........",
                String.format("COMMENTLIST REFRESHEND DISPLAY............... %d %d",
                        m_record.headers.maxSyncKey, m_record.headers.lastReadSyncKey));

        long id = m_record.headers.groupId;
        // Only a note in a group, with an ID above 0, takes its role from the workgroup table. A
        // note outside any group keeps the current role.
        if (id  > 0L) {
            if (applicationContext.workgroupTable != null) {
                Workgroup content = applicationContext.workgroupTable.selectWorkgroup(String.format("%d", id));
                if (content != null) {
                    nMemberRole = content.nMemberRole;
                }
            }
        }
        String szTermTime = DateUtil.formatRelative(item.sentDate);
        Log.d("........", String.format("DISPLAY............... (%s)", szTermTime));

        fromText.setText(StringUtils.isEmpty(item.sender.displayName) ? item.sender.emailAddress : item.sender.displayName);
        dateText.setText(szTermTime);
        if (applicationContext.getAuthRecord() != null) {
            // The note is the user's own when the auth record's host equals the sender's address.
            // On the user's own note the subscribe icon is hidden.
            bMyNote = StringUtils.isEqual(applicationContext.getAuthRecord().host, item.sender.emailAddress);
        }
        if (bMyNote) {
            readerIcon.setVisibility(View.INVISIBLE);
        }
        else {
            readerIcon.setImageResource(item.subscribe > 0 ? R.drawable.ic_readers_border_blue : R.drawable.ic_readers_border_gray);
            readerIcon.SetText(getString(item.subscribe > 0 ? R.string.TITLE_SUBSCRIBED : R.string.TITLE_SUBSCRIBE));
        }
        // A bookmarked note shows the border icon, which is the state that bookmarkAction and
        // setBookmark toggle from.
        bookmarkIcon.setImageResource(item.bookmark > 0 ?
                R.drawable.ic_bookmark_border_blue : R.drawable.ic_bookmark_blue);

        subjectView.setText(Base64Strings.decodeBase64(item.subject));
        contentView.setText(Base64Strings.decodeBase64(item.body.content));
        viewIcon.setText(String.format("%s %s",
                StringUtils.formatCount(item.viewCount), getString(R.string.TITLE_VIEWS_COUNT)));
        categoryView.setText(getCategoryString(item.categoryId));
        if ((item.contentFlags & 1) != 0) {

            // built but never attached to a view
            ItemCallback linkClickListener = new ItemCallback() {
                @Override
                public boolean IsLastItem(CellTemplate l) {
                    return false;
                }

                @Override
                public void selectView(View v) {
                    GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
                    DocumentUrlBuilder builder = new DocumentUrlBuilder(applicationContext,
                            CommonVariables.DEFAULT_SERVICENAME);
                    Attachment file = (Attachment) v.getTag();
                    app.mail.activesync.attachment.Attachment attachment = new app.mail.activesync.attachment.Attachment();
                    attachment.fileName = m_record.m_key.collectionId;
                    attachment.contentId = file.displayName;
                }

                @Override
                public void selectView(View v, int position) {
                }

                @Override
                public void setChecked(CellTemplate l, boolean checked) {
                }
            };
        }

        Log.d("........",
                String.format("DISPLAY............... %d", 5));
        contactPhotoView(item.sender.emailAddress);
        Log.d("........",
                String.format("DISPLAY............... %d", 6));
        setLectureType(item.lectureType);
        Log.d("........",
                String.format("szLinkID............... %s", item.preview));
        // A YouTube note stores its video ID, so that onInitializationSuccess can load it if the
        // player is not ready yet.
        if (item.lectureType == 2 && !StringUtils.isEmpty(item.preview)) {
            Log.d("........",
                    String.format("DISPLAY............... %d", 8));
            String szURL = Base64Strings.decodeBase64(item.preview);
            videoID = getVideId(szURL);
            Log.d("..........", String.format("VIDEO ID HEIGHT %s -> %s", szURL, videoID));

            if (youtubePlayer != null) youtubePlayer.loadVideo(videoID);
        }
        else if (item.lectureType == 3) {
            playerControl.contentsInitial(item, getPlayerDefaultHeight(), true);
        }

        Log.d("........",
                String.format("DISPLAY............... %d", 9));
        for (int i = 0; i < item.attachments.size(); i++) {
            Log.d("............",
                    String.format("ATTACHMENT (%d) %s", i, item.attachments.get(i).fileReference));
        }
        for (int i = 0; i < item.previews.size(); i++) {
            Reply preview = getPreview((Reply)item.previews.get(i));
            // Previews with a mimeType above MIME become simple rows, and the others become link
            // rows. From the others list, every type except questions becomes a simple row.
            if (preview.mimeType > ItemBridge.MIME) {
                AddSimplePreview(preview);
            }
            else {
                AddPreview(preview);
            }
        }
        Log.d("........",
                String.format("DISPLAY............... %d", 7));
        for (int i = 0; i < item.others.size(); i++) {
            Reply preview = getPreview((Reply)item.others.get(i));
            if (preview.mimeType != ItemBridge.MIME_QUESTION) {
                AddSimplePreview(preview);
            }
        }
        Log.d("........",
                String.format("DISPLAY............... %d", 8));
        displayScore(item.headers.totalScore, item.headers.scoreParticipants, item.headers.score);

        Log.d("..........", String.format("CHILD HEIGHT %d -> %s %s",
                nBaseChildHeight, item.sender.emailAddress,
                CommonVariables.m_szNickName));
        Log.d("........", String.format(".BULLETIN TAGS. %d", item.tags.size()));

        if (actionMenu != null) {
            // The sender or an admin gets the more item, and the update item is hidden. Content
            // update appears only for a drawing note outside any group, and delete only for a note
            // outside any group.
            if (StringUtils.isEqual(item.sender.emailAddress, CommonVariables.m_szNickName) ||
                nMemberRole == PrivilegeLevel.ADMIN.ordinal()) {
                actionMenu.findItem(R.id.action_more).setVisible(true);
                actionMenu.findItem(R.id.action_update).setVisible(false);
                if (item.lectureType == 3 &&
                        item.headers.groupId <= 0L) {
                    actionMenu.findItem(R.id.action_content_update).setVisible(true);
                }
                else {
                    actionMenu.findItem(R.id.action_content_update).setVisible(false);
                }
                if (item.headers.groupId <= 0L) {
                    actionMenu.findItem(R.id.action_delete).setVisible(true);
                }
                else {
                    actionMenu.findItem(R.id.action_delete).setVisible(false);
                }
            }
        }

        commentCountText.setText(String.format("%s %d",
                getString(R.string.comments_title), item.headers.commentCount));
        headerLayout.setVisibility(View.VISIBLE);
        // The editor is shown only when online.
        if (bOnline) editBubble.setVisibility(View.VISIBLE);
    }

    public void emailSend(ArrayList arRecords) {
        String szTarget = "";

        // Contacts without an email address are skipped. Each entry is "\"fullName\"<first
        // address>", and entries are joined by commas. Example: two contacts give
        // "\"A\"<addrA>,\"B\"<addrB>".
        for (int i = 0; i < arRecords.size(); i++) {
            Contact item = (Contact)arRecords.get(i);

            // The member list's contacts carry their name in fullName and their address in emails.
            if (item.emails.size() > 0) {
                if (!szTarget.isEmpty()) szTarget += ",";
                szTarget += String.format("\"%s\"<%s>", item.fullName, item.emails.get(0).value);
            }
        }

        Intent send = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", szTarget, null));

        send.putExtra(Intent.EXTRA_SUBJECT, Base64Strings.decodeBase64(m_record.subject));
        CommonVariables appContext = (GlobalVelrirel)getActivity().getApplicationContext();
        // The body is the decoded note text, then a blank line, then the CanvasPlayer link to the
        // note's file reference.
        String szBody = Base64Strings.decodeBase64(m_record.body.content) + "\r\n\r\n" +
                String.format("%s/Embed/CanvasPlayer?filename=%s",
                        appContext.m_szUrl, getFileReference(m_record));
        send.putExtra(Intent.EXTRA_TEXT, szBody);
        startActivity(Intent.createChooser(send, appContext.m_szFullName));
    }

    public boolean finishAndCheck() {

        // A back press undoes one thing at a time: an expanded player collapses, then a shown
        // keyboard is hidden, then an open attachment panel is closed. Only when none is open are
        // the players released and true returned, so the host may finish.
        if (playerControl.IsExpanded()) {
            reloadPlayer();
            return false;
        }

        Log.d(".........", String.format("FINISH SHOWN.. %s", editBubble.IsKeyboardShow() ?
                "true" : "false"));
        if (editBubble.IsKeyboardShow()) {
            hideKeyboard();
            return false;
        }

        Log.d(".........", String.format("FINISH SHOWN.. %s", editBubble.IsKeyboardShow() ?
                "true" : "false"));
        if (editBubble.IsShowPanel()) {
            editBubble.HideAttachment();
            return false;
        }
        Log.d(".........", String.format("FINISH SHOWN.. %s", "Destroy"));
        if (youtubePlayer != null) youtubePlayer.release();
        if (playerControl != null) playerControl.Release();

        return true;
    }

    public Message2 getRecord() {
        return m_record;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the editor's window token, so the keyboard closes whichever field holds focus.
        imm.hideSoftInputFromWindow(editBubble.getEditText().getWindowToken(),0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes. On a fresh start only, the player's
        // drawing path is set to Inbox/<conference ID> and the note is fetched, so setRestRequest
        // must be called before this.
        this.setRetainInstance(true);
        if (savedInstanceState == null) {
            if (!StringUtils.isEmpty(m_szConferenceId)) {
                String szDrawingPath = GlobalVelrirel.getStorageFilename(String.format("%s/%s",
                        "Inbox", m_szConferenceId));
                playerControl.setDrawingPathname(szDrawingPath);
            }
            RestRequest(m_szServerId, m_szConferenceId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(".......", String.format("FRAGMENT ORIENTATION %d", newConfig.orientation));
        // The player is resized to the full display height when expanded, or else to the 16:9
        // default of the new orientation.
        playerControl.resetExpand(playerControl.IsExpanded() ?
                getDisplayHeight() : getPlayerDefaultHeight(),
                newConfig.orientation);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.with_base_content_player_layout, container, false);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        // Requires a signed-in auth record. The organization ID sets both nOrganizeID and
        // bInternal, and bOnline is read here before Initial uses it.
        nOrganizeID = applicationContext.getAuthRecord().organization;
        bInternal = applicationContext.getAuthRecord().organization > 0;
        bOnline = applicationContext.IsOnline();
        arItem = new ArrayList<CellTemplate>();
        recordAdapter = new ItemAdapter(getActivity(), arItem);
        Initial(view);
        initControls(view);

        return view;
    }

    @Override
    public void onDestroy() {
        Log.d("............", String.format("onDestroy : %d", 0));
        // Every REST client still running is interrupted, and both players are released before the
        // fragment goes away.
        if (restBulletin != null) restBulletin.RestInterrupt();
        if (commentListView != null) commentListView.RestInterrupt();
        if (restEstimate!= null) restEstimate.RestInterrupt();
        if (youtubePlayer != null) youtubePlayer.release();
        if (playerControl != null) playerControl.Release();
        super.onDestroy();
    }

    /**
     * When result.isUserRecoverableError() holds, the object returned by result.d is shown with
     * RECOVERY_DIALOG_REQUEST. Otherwise the error text is shown as a toast.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST).show();
        } else {
            String errorMessage = String.format(
                    getString(R.string.error_player), result.toString());
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {

        // A restored player is not stored. A new one loads the video ID that displayRecord saved,
        // if there is one.
        if (!wasRestored) {
            youtubePlayer = player;

            if (!StringUtils.isEmpty(videoID)) {
                youtubePlayer.loadVideo(videoID);
            }
        }
        Log.d("........",
                String.format("VIDEO ID %s %s", wasRestored ? "true" : "false", videoID));
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        CellTemplate item = (CellTemplate)l.getAdapter().getItem(position);
        // A link preview opens its URL in any app that can view it. A simple preview row must be a
        // PreviewSimpleItemView.
        if (item instanceof PreviewItem) {
            String szLinkUrl = ((PreviewItem)item).szLinkUrl;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(szLinkUrl));
            startActivity(intent);
        }
        else if (item instanceof PreviewSimpleItem) {
            PreviewSimpeNavigate((PreviewSimpleItemView)v);
        }
    }

    @Override
    public void onRefresh() {
        // Reloads the comments of this note's conference. The spinner stops when the list reports
        // code 10 through attachBridge.
        commentListView.SearchRequest(m_szConferenceId, false);
    }

    public boolean sendAttachment(app.mail.activesync.attachment.Attachment attachment) {

        MailMessage record = new MailMessage();
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        record.nMessageType = m_nPushMessageType;
        record.From = applicationContext.createParticipant();
        record.szGroupID = String.format("%d", m_record.headers.groupId);
        record.dtCreate = new Date();
        record.nOrganizeID = 0;
        // A drawing attachment reuses the popup's drawing UID as the message ID, while other
        // attachments get a new UID.
        record.szMessageID = StringUtils.isEmpty(popupAction.getUID()) ? RestSyncClient.GetNewUID() : popupAction.getUID();
        if (m_nPushMessageType == ItemBridge.MIME_LOCATION) {
            record.szSubject = String.format(java.util.Locale.US, "%f,%f", mlatitude, mlongitude);
        }
        else if (m_nPushMessageType == ItemBridge.NONE) {
            record.nMessageType = ItemBridge.GetMediaType(attachment.contentId);
        }
        if (attachment != null && fileTransfer != null)  {
            // The message carries the attachments that fileTransfer just uploaded, not the record
            // passed in.
            record.Attachments = fileTransfer.getAttachments();
        }

        String szMessage = editBubble.getText();
        if (!StringUtils.isEmpty(szMessage)) {
            record.szMessage = Base64Codec.encode(szMessage.getBytes());
        }
        else {
            StringUtils.isEmpty(DocumentUrlBuilder.getFileExtention(attachment.fileName));
        }
        DocumentUrlBuilder.IsVideoType(attachment.fileName);
        Log.d("............",
                String.format("ATTACHMENT %s %d", m_szDefaultContentTypes, m_nPushMessageType));
        pushRecord = record;
        // A reply opened from a comment goes through the nested comment list, and otherwise
        // through the note's list. requestSync(1) then starts the send, and the type is reset for
        // the next message.
        CommentListView discuss = editBubble.getCommentListView();
        (discuss == null ?
                commentListView : discuss).ResetSend(record, m_szConferenceId, SyncAction.SYNC_CREATE);
        applicationContext.requestSync(1);
        m_nPushMessageType = ItemBridge.NONE;

        return true;
    }

    public void sendData() {
        // With an attachment pending, the popup's file is uploaded first and the message is sent
        // from transferHandler. Without one, the text is sent right away.
        if (editBubble.IsAttachment()) {
            String szLocalPath = null;
            if (popupAction != null) {
                szLocalPath = popupAction.getFilename();
            }

            Log.d(".............",
                    String.format("FILENAME %s", szLocalPath));
            if (!StringUtils.isEmpty(szLocalPath)) {
                fileUpload(szLocalPath, getUploadUrl(), getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH));
            }
            else {
                toastMessage(getString(R.string.FILE_UPLOAD_FAILED));
            }
        }
        else {
            sendMessage();
        }
    }

    public boolean sendMessage() {

        Segment2 to = editBubble.getRecipient();
        String szMessage = editBubble.getText();

        // Empty or blank text is not sent, and a toast prompts the user instead.
        if (StringUtils.isBlank(szMessage)) {
            String szRequestStatus = getString(R.string.TAP_PRESS_STATUS_SPEAK);
            toastMessage(szRequestStatus);
            return false;
        }

        MailMessage record = new MailMessage();
        GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
        record.nMessageType = ItemBridge.PLAIN;
        record.From = applicationContext.createParticipant();
        // With a recipient, the message is a reply: it goes to that person with the recipient's
        // serial as parent ID. Without one, it goes to the note's group.
        if (to != null) {
            record.ToArray.add(to);
            record.szParentID = String.format("%d", to.nSerialID);
        }
        else {
            record.szGroupID = String.format("%d", m_record.headers.groupId);
        }
        record.dtCreate = new Date();
        record.nOrganizeID = 0;
        // The text is sent Base64-encoded from its bytes in the platform's default charset.
        record.szMessage = Base64Codec.encode(szMessage.getBytes());
        record.szMessageID = RestSyncClient.GetNewUID();
        // A location chosen but not yet sent turns a text message into a location message.
        if (m_nPushMessageType == ItemBridge.MIME_LOCATION) {
            record.nMessageType = m_nPushMessageType;
            record.szSubject = String.format(java.util.Locale.US, "%f,%f", mlatitude, mlongitude);
        }
        m_nPushMessageType = ItemBridge.NONE;
        pushRecord = record;
        CommentListView discuss = editBubble.getCommentListView();
        (discuss == null ?
                commentListView : discuss).ResetSend(record, m_szConferenceId, SyncAction.SYNC_CREATE);
        applicationContext.requestSync(1);

        return true;
    }

    public void setActivityVisibility(int nVisibility) {
        // Shows or hides the progress bar. mAfterDown calls it with what 1 to show it and with 0
        // or a negative value to hide it.
        mActivity.setVisibility(nVisibility);
    }

    public void setBundle(int nIntentType, SyncListener callback) {
        this.nIntentType = nIntentType;
        this.mainCallback = callback;
    }

    public void setRestRequest(String szServerID, String szConferenceId) {
        m_szServerId = szServerID;
        m_szConferenceId = szConferenceId;
    }

    public void setToolbarHeight(int height) {
        Log.d(".......", String.format("setToolbarHeight... %d", height));
        // Values of 0 or below are ignored, so the default of 42 stays.
        if (height > 0) actionBarHeight = height;
    }

    private int actionBarHeight = 42;
    /**
     * Set by each selector together with m_nPushMessageType. Example: "text/vcontact" for a
     * contact, or "jpg/image" for a JPEG picture.
     */
    private String m_szDefaultContentTypes = "";
    /**
     * Each selector sets this type before the attachment popup opens. The value is reset to NONE
     * once a message is sent.
     */
    private int m_nPushMessageType = ItemBridge.NONE;
    /**
     * Receives commands from the attachment popups and from CallbackCommand. 0 cancels the
     * transfer and clears the editor's attachment mark, and 1 sets the mark. Other codes are
     * ignored.
     */
    public final Handler expandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    cancelTransfer();
                    editBubble.setAttachment(false);
                    break;
                case 1:
                    editBubble.setAttachment(true);
                    break;
            }
        }
    };

    Handler mAfterDown = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Replies of the note client. 0 interrupts the client and hides the progress bar, and
            // 1 shows it. 2 carries a result record in obj, and any negative code hides the bar.
            switch (msg.what) {
                case 0:
                    if (restBulletin != null)
                        restBulletin.interrupt();
                    setActivityVisibility(View.INVISIBLE);
                    break;
                case 1:
                    setActivityVisibility(View.VISIBLE);
                    break;
                case 2:
                    SyncRecord record = (SyncRecord)msg.obj;
                    // A delete reply has arg1 set to the SYNC_DELETE ordinal, and status 1 means
                    // the server removed the note.
                    if (msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
                        if (record.m_key.status == 1) {
                            deleteContent(record);
                        }
                        else {
                            deleteMessage(getString(R.string.MSG_DELETE_FAILED));
                        }
                    }
                    else if (record.m_key.status == SyncAction.SYNC_MOVE.ordinal()) {
                        movedQuestion();
                    }
                    else {
                        displayRecord((Message2) record);
                    }
                    break;
                default: {
                    if (msg.what < 0) setActivityVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    };

    Handler mLikeDown = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Replies of the rating client. 0 interrupts it, and 2 carries the GroupRating reply
            // in obj.
            switch (msg.what) {
                case 0:
                    if (restEstimate != null) restEstimate.interrupt();
                    break;
                case 2:
                    SyncRecord obj = (SyncRecord)msg.obj;
                    String szMsg = String.format("ESTIMATE %d %d", obj.m_key.status, msg.arg1);
                    // Only a successful reply is applied. Its arg1 is the request's SYNC_UPDATE.
                    if (obj.m_key.status == 1) {
                        setEstimate((GroupRating)msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Handler transferHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String szMessage = null;

            // arg1 -1 and -2 are failed uploads: the first is a bad server response, the second a
            // failed upload. Either shows a dialog while the transfer view stays as it is.
            if (msg.arg1 == -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm_title);
                builder.setMessage(
                        getString(R.string.FILE_UPLOAD_RESOPONSE_FAILED))
                        .setPositiveButton(R.string.confirm_title,
                                null).show();
                return;
            }
            else if (msg.arg1 == -2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm_title);
                builder.setMessage(
                        getString(R.string.FILE_UPLOAD_FAILED))
                        .setPositiveButton(R.string.confirm_title,
                                null).show();
                return;
            }
            else if (fileTransfer == null) {
                return;
            }

            fileTransfer.setVisibility(View.INVISIBLE);
            // On success, a task-mode transfer was an upload, so the comment is sent with the
            // uploaded record. Any other transfer was a download, and obj holds the local path to
            // open.
            if (msg.arg1 == 1) {
                int nType = fileTransfer.FileTransferType();

                if (nType == FileDownloadDialog.MODE_TASK) {
                    app.mail.activesync.attachment.Attachment record = fileTransfer.getUploadRecord();
                    sendAttachment(record);
                }
                else {
                    szMessage = (String) msg.obj;
                    FileExecute(szMessage);
                }
            }
            else {
                // Any other result code is taken as a failed download.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm_title);
                builder.setMessage(
                        getString(R.string.FILE_DOWNLOAD_FAILED))
                        .setPositiveButton(R.string.confirm_title,
                                null).show();
            }
        }
    };

    Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Receives events from the player control and the editor. A reload request toggles the
            // player size, a link preview carries its URL in obj, and a remove request closes the
            // nested comment list.
            if (msg.what == MessageCode.RELOAD_PLAYER) {
                reloadPlayer();
            }
            else if (msg.what == MessageCode.LINK_PREVIEW) {
                if (msg.obj != null) {
                    AddLinkPreview((String)msg.obj);
                }
            }
            else if (msg.what == MessageCode.REMOVE_COMMENT_LIST) {
                editBubble.removeCommentListView();
            }
        }
    };

    /**
     * Filled by locationFileUpload and read when the message is built. Both start at 0.0.
     */
    private double mlongitude = 0.0;
    private double mlatitude = 0.0;
}
