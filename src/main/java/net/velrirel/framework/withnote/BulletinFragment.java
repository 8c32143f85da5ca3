/*
 * Shows one bulletin record fetched from the server, with a drawing-content player, a YouTube
 * player or no player, chosen by the record's lecture type. onCreateView binds the views through
 * Initial and initControls. onActivityCreated then calls RestRequest, which starts a
 * ThumbnailLoader that reports back through the mAfterDown handler. Those messages toggle the
 * progress bar, complete a delete, or hand a Message2 to displayRecord, which fills the header,
 * text and icons and starts the right player. The record, the two ids set by setRestRequest and
 * videoID are shared between the loader callbacks, the YouTube initialization callbacks and the
 * share, navigation and result methods. finishAndCheck and onDestroy release the players.
 */
package net.velrirel.framework.withnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import app.file.CellTemplate;
import app.file.FileUtils;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import app.util.Base64Strings;
import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.auth.PrivilegeLevel;
import activesync.contacts.Contact;
import app.service.contact.FolderType;
import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;
import app.mail.activesync.Recipient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.MessageCode;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.controls.ShapeLayout;
import net.velrirel.framework.eboard.CaptureDrawer;
import net.velrirel.framework.eboard.controls.DrawingContentPlayerControl;
import net.velrirel.framework.eboard.controls.RedrawingCaptureLayout;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.sync.ThumbnailLoader;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.withnote.cells.PreviewItem;
import net.velrirel.framework.withnote.cells.PreviewSimpleItem;
import net.velrirel.framework.youtube.DeveloperKey;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 Fragment that shows a bulletin record with its drawing content player or YouTube player.
 */

public class BulletinFragment extends Fragment implements YouTubePlayer.OnInitializedListener {
  /**
   * Page background modes; pageBackground starts at NONE_BACKGROUND.
   */
  public static int NONE_BACKGROUND = 0;
  public static int SELECT_BACKGROUND = 1;
  public static int CREATE_BACKGROUND = 2;
  /**
   * Assigned from outside the fragment; displayRecord only changes item visibility when this has
   * been set.
   */
  public Menu actionMenu;
  /**
   * Set together with mainCallback by setBundle.
   */
  protected int nIntentType = 0;
  protected SyncListener mainCallback;

  private static final int PUSH_MESSAGE = 0;
  private static final int PICK_FOLDER = 9;
  private BroadcastReceiver mReceiver;
  private int pageBackground = NONE_BACKGROUND;
  private static final int nBaseChildHeight = 50;
  /**
   * Request code passed to the YouTube recoverable-error dialog in onInitializationFailure.
   */
  private static final int RECOVERY_DIALOG_REQUEST = 1;
  /**
   * True when the signed-in auth record's organization is above zero; set in onCreateView and
   * passed to the login-info lookup and the photo URL builder.
   */
  private boolean bInternal;
  private YouTubePlayerFragment youTubePlayerFragment;
  private YouTubePlayer youtubePlayer;
  /**
   * Stays null until displayRecord parses a YouTube preview URL. onInitializationSuccess also
   * reads it, so the video loads whether the player or the record becomes ready first.
   */
  private String videoID = null;
  /**
   * Last record passed to displayRecord. shareAction, nickNavigate and DeleteRequest read it and
   * expect a record to have been displayed first.
   */
  private Message2 m_record;
  private boolean bCaptureCrop;
  private boolean bOnline = false;

  /**
   * Starts at the GENERAL privilege ordinal; displayRecord replaces it with the member's role in
   * the record's workgroup when that workgroup is found locally.
   */
  private int nMemberRole = PrivilegeLevel.GENERAL.ordinal();
  /**
   * Replaced by each RestRequest or DeleteRequest; mAfterDown interrupts it on message 0 and
   * onDestroy stops it.
   */
  private ThumbnailLoader restBulletin;

  private FrameLayout contentLayout;
  private FrameLayout playerLayout;
  private RelativeLayout youtubeLayout;
  private DrawingContentPlayerControl playerControl;
  private LinearLayout bodyLayout;
  private LinearLayout headerLayout;
  private RestProgressBar mActivity;
  /**
   * Reached through mOnClickListener. A PreviewItem opens its link URL in whatever app handles
   * ACTION_VIEW, and a PreviewSimpleItem has no action.
   */
  protected void onListItemClick(ListView l, View v, int position, long id) {
    CellTemplate selectObject = (CellTemplate) l.getAdapter().getItem(position);
    if(selectObject instanceof PreviewItem) {
      PreviewItem item = (PreviewItem)selectObject;

      String szLinkUrl = item.szLinkUrl;
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(szLinkUrl));
      startActivity(browserIntent);
    }
    else if(selectObject instanceof PreviewSimpleItem) {
    }
  }

  public final int THUMBNAIL_SIZE = ImageUtils.maxDimension;
  private ImageView moreIcon;
  /**
   * Server id of the record to fetch, defaulting to "0" until setRestRequest overwrites it;
   * movedQuestion also deletes the local copy by this id.
   */
  private String m_szServerId = "0";
  /**
   * Collection id for the loader, set by setRestRequest and overwritten by displayRecord with the
   * displayed record's server id.
   */
  private String m_szConferenceId = "0";

  private int nOrganizeID = 0;

  private TextView contentView;
  private TextView categoryView;
  private LinearLayout descriptionLayout;
  private RoundImageView photoView;
  private TextView subjectText;
  private TextView fromText;
  private TextView dateText;
  private TextView subjectView;
  private final int WARNING_LOW = 1;
  private final int WARNING_HIGH = 2;

  private TextView viewIcon;
  private ShapeLayout likeIcon;
  private ShapeLayout unlikeIcon;
  private ShapeLayout bookmarkIcon;
  private ShapeLayout friendIcon;
  private ShapeLayout shareIcon;
  private ShapeLayout readerIcon;
  private ShapeLayout expandIcon;
  private LinearLayout detailLayout;
  private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;

  /**
   * Receives messages from playerControl, which gets this handler in Initial. RELOAD_PLAYER
   * toggles the expanded player, LINK_PREVIEW carries a URL string, and DEFAULT_CODE is ignored.
   * The no-argument Handler binds to the looper of the thread that constructs the fragment.
   */
  Handler callbackHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      int nOrder = msg.what;
      if (nOrder == MessageCode.RELOAD_PLAYER) {
        reloadPlayer();
      }
      else if (nOrder == MessageCode.LINK_PREVIEW) {
        // A LINK_PREVIEW message without a string object is dropped.
        if (msg.obj != null) AddLinkPreview((String) msg.obj);
      }
      else if (nOrder == MessageCode.DEFAULT_CODE) {
      }
    }};

  /**
   * Adapter click bridge; the cast requires the parent to be a ListView.
   */
  private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      BulletinFragment.this.onListItemClick((ListView) parent, v, position, id);
    }};

  public BulletinFragment() {
    // Required empty public constructor
  }

  /**
   * mActivity is only bound in Initial, so this must not run before onCreateView.
   */
  public void setActivityVisibility(int nVisibilty) {
    mActivity.setVisibility(nVisibilty);
  }

  /**
   * Stores the caller's intent type and sync listener.
   */
  public void setBundle(int nIntent, SyncListener mainCallback) {
    nIntentType = nIntent;
    this.mainCallback = mainCallback;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setRetainInstance(true);

    if (savedInstanceState == null) {
      // create...................................................
      if (!StringUtils.isEmpty(m_szConferenceId)) {
        // With m_szConferenceId "42" the player's drawing path becomes the storage filename for
        // "Inbox/42"; the default "0" is not empty, so it maps to "Inbox/0".
        String szPathName = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Inbox", m_szConferenceId));
        playerControl.setDrawingPathname(szPathName);
      }

      RestRequest(m_szServerId, m_szConferenceId);
    }
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Log.d(".......", String.format("FRAGMENT ORIENTATION %d", newConfig.orientation));
    if (playerControl.IsExpanded())
      playerControl.resetExpand(getDisplayHeight(), newConfig.orientation);
    else
      playerControl.resetExpand(getPlayerDefaultHeight(), newConfig.orientation);
  }

  /**
   * Builds a fresh loader each time with mAfterDown as its callback. The connect point comes from
   * the app's "WithNote" login info for the internal or external flag, and the collection id is
   * set only when non-empty. The fetched record arrives on mAfterDown as message 2.
   */
  public void RestRequest(String server, String conference) {

    restBulletin = new ThumbnailLoader(mAfterDown);

    GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();
    restBulletin.SetConnectPoint(applicationEx.GetServiceLoginInfo("WithNote", bInternal));
    if (!StringUtils.isEmpty(conference)) {
      restBulletin.SetCollectionId(conference);
    }

    restBulletin.FetchRecord(server);
  }

  /**
   * Same loader setup as RestRequest but deletes m_record. mAfterDown treats a message 2 whose
   * arg1 equals the ordinal of SYNC_DELETE as the delete result.
   */
  public void DeleteRequest() {

    restBulletin = new ThumbnailLoader(mAfterDown);

    GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();
    restBulletin.SetConnectPoint(applicationEx.GetServiceLoginInfo("WithNote", bInternal));
    if (!StringUtils.isEmpty(m_szConferenceId)) {
      restBulletin.SetCollectionId(m_szConferenceId);
    }

    restBulletin.DeleteRecord(m_record);
  }

  /**
   * Pauses the drawing-content player only; the YouTube player is not touched.
   */
  public void ContentPause() {
    playerControl.Pause();
  }

  /**
   * Loader callback keyed on msg.what. 0 interrupts the loader and then falls through to hide the
   * progress bar. 1 shows the progress bar. 2 carries a SyncRecord result. Any other non-negative
   * code returns without change, and a negative code hides the progress bar.
   */
  Handler mAfterDown = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      int nOrder = msg.what;

      if (nOrder == 0) {
        if (restBulletin != null) restBulletin.interrupt();
      } else if (nOrder == 1) {
        setActivityVisibility(View.VISIBLE);
        return;
      } else if (nOrder == 2) {
        SyncRecord rec = (SyncRecord) msg.obj;

        int nAction = msg.arg1;
        // A key status of 1 means the server deleted the record, so the local copy is removed and
        // the activity finishes; any other status only shows a failure dialog.
        if (nAction == SyncAction.SYNC_DELETE.ordinal()) {
          if (rec.m_key.status == 1)    // if success
            deleteContent(rec);
          else
            deleteMessage(getString(R.string.MSG_DELETE_FAILED));
        } else if (rec.m_key.status == SyncAction.SYNC_MOVE.ordinal()) {

          // if message already removed...................................................
          movedQuestion();
        } else {
          // A plain fetch result must be a Message2 for this cast to hold.
          displayRecord((Message2) rec);
        }
        return;
      } else if (nOrder >= 0) {
        return;
      }

      // hide progress...................................................
      setActivityVisibility(View.INVISIBLE);
    }
  };

  /**
   * Shows a dialog whose only button deletes the local record for m_szServerId and then finishes
   * the activity through deleteContent.
   */
  private void movedQuestion() {
    new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.confirm_title))
        .setMessage(getString(R.string.MSG_CONTENT_ALREADY_DELETE))
        .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            deleteRecord(m_szServerId);
          }
        })
        .show();
  }

  /**
   * Returns quietly when the id is empty or the app has no bulletin table. If the table has no row
   * for the id, a bare Message2 carrying only that server id stands in, so the delete is still
   * queued and the result still returned.
   */
  private void deleteRecord(String szId) {
    if (StringUtils.isEmpty(szId)) return;
    Log.d("............", String.format("DELETE RECORD %s", szId));

    // load from datastore...................................................
    GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();
    if (applicationEx.bulletinTable == null) return;

    Log.d("............", String.format("DELETE RECORD %s", szId));
    Message2 msg = applicationEx.bulletinTable.selectServerRecord(szId);
    if (msg == null) {
      msg = new Message2();
      msg.m_key.serverId = szId;
    }
    Log.d("............", String.format("DELETE RECORD %s %s", szId, msg.category));

    deleteContent(msg);
  }

  /**
   * Informational dialog whose OK button only dismisses it.
   */
  private void deleteMessage(String szText) {
    new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.confirm_title))
        .setMessage(szText)
        .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .show();
  }

  /**
   * Order matters: comments and then the record are removed from the local bulletin table, a
   * SYNC_DELETE is queued in the shared RestDataSync, and the result is set before the host
   * activity finishes.
   */
  private void deleteContent(SyncRecord newRecord) {

    GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();

    if (newRecord != null) {
      Log.d("............", String.format("DELETE RECORD %s", newRecord.m_key.serverId));
      applicationEx.bulletinTable.deleteComments(newRecord.m_key.serverId);
      applicationEx.bulletinTable.deleteServerRecord(newRecord.m_key.serverId);
    }
    Log.d("............", String.format("DELETE RECORD %d ...", 0));

    CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_DELETE, newRecord);
    Log.d("............", String.format("DELETE RECORD (%s) ...", newRecord.m_key.serverId));

    // set result...................................................
    Intent output = new Intent();
    // The caller receives the deleted record's server id and the SYNC_DELETE ordinal so it can
    // update its own list.
    output.putExtra("ID", newRecord.m_key.serverId);
    output.putExtra("SyncType", SyncAction.SYNC_DELETE.ordinal());

    Log.d("............", String.format("DELETE RECORD %d ...", 0));

    // setResult must come before finish, or the caller would not receive these extras.
    getActivity().setResult(Activity.RESULT_OK, output);
    getActivity().finish();

    Log.d("............", String.format("DELETE RECORD %d ...", 0));
  }

  /**
   * Ignores null. Stores the record, adopts its server id as the collection id for later
   * refetches, and fills every view from it.
   */
  public void displayRecord(Message2 msg) {
    if (msg == null) return;
    GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();

    m_record = msg;

    m_szConferenceId = msg.m_key.serverId;
    Log.d("........", String.format("COMMENTLIST REFRESHEND DISPLAY............... %d %d", msg.headers.commentKey, m_record.headers.lastCommentKey));

    // read member role of the workgroup...................................................
    if (msg.headers.groupId > 0) {
      MemberWorkgroupDatabase db = applicationEx.workgroupTable;
      if (db != null) {
        String szConferenceId = String.format("%d", msg.headers.groupId);
        Workgroup workgroup = db.selectWorkgroup(szConferenceId);
        if (workgroup != null) {
          nMemberRole = workgroup.nMemberRole;
        }
      }
    }

    String szDate = DateUtil.formatRelative(msg.sentDate);

    // set text title...................................................
    Log.d("........", String.format("DISPLAY............... (%s)", szDate));

    // check owner...................................................
    String from = m_record.sender.displayName;
    // Falls back to the sender's email address when the display name is empty.
    fromText.setText(StringUtils.isEmpty(from) ? m_record.sender.emailAddress : from);

    // set date text...................................................
    dateText.setText(szDate);

    // When the signed-in host equals the sender's address, or both are empty, the subscribe icon
    // is made invisible. Otherwise it shows blue with the subscribed title when subscribe is above
    // zero, and gray with the subscribe title when it is not.
    if (applicationEx.getAuthRecord() != null && StringUtils.isEqualOrBothEmpty(applicationEx.getAuthRecord().host, m_record.sender.emailAddress)) {
      readerIcon.setVisibility(View.INVISIBLE);
    } else {
      int thumbIcon = m_record.subscribe > 0 ? R.drawable.ic_readers_border_blue : R.drawable.ic_readers_border_gray;
      readerIcon.setImageResource(thumbIcon);
      int reader = m_record.subscribe > 0 ? R.string.TITLE_SUBSCRIBED : R.string.TITLE_SUBSCRIBE;
      readerIcon.SetText(getString(reader));
    }
    // bookmark...................................................
    int bookmark = m_record.bookmark > 0 ? R.drawable.ic_bookmark_border_blue : R.drawable.ic_bookmark_border_gray;
    bookmarkIcon.setImageResource(bookmark);


    // Subject and body are stored Base64-encoded and decoded only for display.
    subjectView.setText(Base64Strings.decodeBase64(m_record.subject));
    contentView.setText(Base64Strings.decodeBase64(m_record.body.content));

    // view...................................................
    String szCount = String.format("%s %s", StringUtils.formatCount(m_record.viewCount), getString(R.string.TITLE_VIEWS_COUNT));
    viewIcon.setText(szCount);

    // category...................................................
    categoryView.setText(getCategoryString(m_record.categoryId));

    // check attachment...................................................
    if ((m_record.contentFlags & 1) != 0) {

      ItemCallback callback = new ItemCallback() {

        @Override
        public void selectView(View v) {
          // The tapped view's tag must be an Attachment. The attachment object takes the record's
          // server id as file name and the tapped item's display name as content id.
          GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();
          DocumentUrlBuilder urlBuilder = new DocumentUrlBuilder(applicationEx, CommonVariables.DEFAULT_SERVICENAME);

          Attachment info1 = (Attachment) v.getTag();
          app.mail.activesync.attachment.Attachment attach = new app.mail.activesync.attachment.Attachment();
          attach.fileName = m_record.m_key.serverId;
          attach.contentId = info1.displayName;
        }

        @Override
        public void selectView(View v, int nAction) {
        }

        @Override
        public void setChecked(CellTemplate row, boolean bChecked) {
        }

        @Override
        public boolean IsLastItem(CellTemplate row) {
          return false;
        }
      };
    }

    Log.d("........", String.format("DISPLAY............... %d", 5));

    // restore profile...................................................
    contactPhotoView(m_record.sender.emailAddress);

    Log.d("........", String.format("DISPLAY............... %d", 6));

    // Shows the player matching the lecture type before any video or drawing content is loaded
    // into it.
    setLectureType(m_record.lectureType);

    Log.d("........", String.format("szLinkID............... %s", m_record.preview));

    // set embed url...................................................
    if ((m_record.lectureType == 2) && !StringUtils.isEmpty(m_record.preview)) {
      Log.d("........", String.format("DISPLAY............... %d", 8));

      // check video type...................................................
      String szVideoUrl = Base64Strings.decodeBase64(m_record.preview);
      videoID = getVideId(szVideoUrl);
      Log.d("..........", String.format("VIDEO ID HEIGHT %s -> %s", szVideoUrl, videoID));

      if (youtubePlayer != null) youtubePlayer.loadVideo(videoID);
    } else if (m_record.lectureType == 3) {
      // Type 3 starts the drawing-content player with this record at the collapsed default height.
      playerControl.contentsInitial(m_record, getPlayerDefaultHeight(), true);
    }

    Log.d("........", String.format("DISPLAY............... %d", 9));
    for (int i = 0; i < m_record.attachments.size(); i++) {
      Log.d("............", String.format("ATTACHMENT (%d) %s", i, m_record.attachments.get(i).fileReference));
    }

    int nChildHeight = nBaseChildHeight;
    Log.d("..........", String.format("CHILD HEIGHT %d -> %s %s", nChildHeight, m_record.sender.emailAddress, CommonVariables.m_szNickName));

    Log.d("........", String.format(".BULLETIN TAGS. %d", m_record.tags.size()));

    // Owner check: when the sender's address equals the current nickname, or both are empty, the
    // more, content-update and delete actions appear and the plain update action is hidden.
    if ((actionMenu != null) && StringUtils.isEqualOrBothEmpty(m_record.sender.emailAddress, CommonVariables.m_szNickName)) {
      actionMenu.findItem(R.id.action_more).setVisible(true);
      actionMenu.findItem(R.id.action_update).setVisible(false);
      actionMenu.findItem(R.id.action_content_update).setVisible(true);
      actionMenu.findItem(R.id.action_delete).setVisible(true);
    }

    // The header is revealed only after all of its fields have been filled.
    headerLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Default display width in pixels, which changes with orientation.
   */
  private int getDisplayWidth() {
    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    return display.getWidth();
  }

  /**
   * Default display height in pixels; used as the player height while expanded.
   */
  private int getDisplayHeight() {
    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    return display.getHeight();
  }


  /**
   * Toggles the player between expanded and collapsed, reading the state from playerControl before
   * changing it. It first dispatches the toolbar height as a nested pre-scroll with a matching
   * negative unconsumed offset, then scrolls the nested scroll view to its bottom.
   */
  private void reloadPlayer() {

    // set scroll position...................................................
    ActionBar toolbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    int topOffset = toolbar.getHeight();

    NestedScrollView dataScroll = (NestedScrollView) getView().findViewById(R.id.nested_scroll);
    dataScroll.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
    dataScroll.dispatchNestedPreScroll(0, topOffset, null, null);
    dataScroll.dispatchNestedScroll(0, 0, 0, 0, new int[]{0, -topOffset});
    dataScroll.scrollTo(0, dataScroll.getBottom());

    // set stretch...................................................
    if (!playerControl.IsExpanded()) {

      // set expand mode...................................................
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      // Expanding fills the parent in both directions and hands the full display height to the
      // control.
      playerLayout.setLayoutParams(params);

      playerControl.setBitmapRecyle(true);

      int nHeight = getDisplayHeight();
      Log.d(".......", String.format("RELOAD PLAYER EXPAND %d", nHeight));
      playerControl.setControlExpand(nHeight, true);
    } else {

      // Collapsing restores full width at the 9:16 default height, with no top margin.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getPlayerDefaultHeight());
      params.topMargin = 0;


      playerLayout.setLayoutParams(params);
      playerControl.setBitmapRecyle(true);

      int nHeight = getPlayerDefaultHeight();
      Log.d(".......", String.format("RELOAD PLAYER COLLAPSE %d", nHeight));
      playerControl.setControlExpand(nHeight, false);
    }
  }

  /**
   * 9/16 of the shorter display side in integer math, so it is the same in both orientations:
   * 1080x1920 gives 9720/16 = 607.
   */
  private int getPlayerDefaultHeight() {
    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    int nCollapseHeight = (Math.min(display.getWidth(), display.getHeight()) * 9 / 16);
    return nCollapseHeight;
  }

  /**
   * Horizontal inset that centres a square of the player's height; on a 1920-wide landscape
   * display with height 607 that is (1920 - 607) / 2 = 656.
   */
  private int getPlayerMargin() {

    int nPlayerHeight = getPlayerDefaultHeight();
    int nWidth = getDisplayWidth();

    return (nWidth - nPlayerHeight) / 2;
  }

  /**
   * Creates a drawer when none is given, shows the drawing background image, adds the drawer to a
   * new capture layout and caps zoom at 8x.
   */
  private RedrawingCaptureLayout CreateDrawingLayout(CaptureDrawer drawer) {
    RedrawingCaptureLayout drawingLayout = new RedrawingCaptureLayout(getActivity());
    if (drawer == null) {
      drawer = new CaptureDrawer(getActivity());
    }
    drawer.showImage(R.drawable.drawing_background);
    drawingLayout.Add(drawer);
    drawer.setMaxZoom(8.0f);
    return drawingLayout;
  }

  /**
   * Binds every view that displayRecord, reloadPlayer and the callbacks use, so it must run before
   * them. Action icons start INVISIBLE, which keeps their space, or GONE, which frees it.
   */
  private void Initial(View rootView) {

    contentLayout = (FrameLayout) rootView.findViewById(R.id.content_layout);
    playerLayout = (FrameLayout) rootView.findViewById(R.id.player_layout);
    playerControl = (DrawingContentPlayerControl) rootView.findViewById(R.id.player_control);
    playerControl.setCallbackHandler(callbackHandler);

    bodyLayout = (LinearLayout) rootView.findViewById(R.id.body_layout);
    subjectView = (TextView) rootView.findViewById(R.id.subject);
    descriptionLayout = (LinearLayout) rootView.findViewById(R.id.description_layout);
    contentView = (TextView) rootView.findViewById(R.id.content_edit);
    categoryView = (TextView) rootView.findViewById(R.id.category);
    detailLayout = (LinearLayout) rootView.findViewById(R.id.detail_layout);

    likeIcon = (ShapeLayout) rootView.findViewById(R.id.like_icon);
    likeIcon.setImageResource(R.drawable.icon_normal_like);
    likeIcon.SetOrientation(LinearLayout.VERTICAL);
    likeIcon.setVisibility(View.INVISIBLE);

    unlikeIcon = (ShapeLayout) rootView.findViewById(R.id.unlike_icon);
    unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
    unlikeIcon.SetOrientation(LinearLayout.VERTICAL);
    unlikeIcon.setVisibility(View.INVISIBLE);

    bookmarkIcon = (ShapeLayout) rootView.findViewById(R.id.bookmark_icon);
    bookmarkIcon.setImageResource(R.drawable.ic_bookmark_border_gray);
    bookmarkIcon.SetOrientation(LinearLayout.VERTICAL);
    bookmarkIcon.SetText(getString(R.string.title_bookmark));
    bookmarkIcon.setVisibility(View.INVISIBLE);

    friendIcon = (ShapeLayout) rootView.findViewById(R.id.friends_icon);
    friendIcon.setImageResource(R.drawable.gd_action_blue_friends);
    friendIcon.SetOrientation(LinearLayout.VERTICAL);
    friendIcon.SetText(getString(R.string.title_present));
    friendIcon.setVisibility(View.INVISIBLE);

    shareIcon = (ShapeLayout) rootView.findViewById(R.id.share_icon);
    shareIcon.setImageResource(R.drawable.ic_share_border_gray);
    shareIcon.SetOrientation(LinearLayout.VERTICAL);
    shareIcon.SetText(getString(R.string.title_share));
    shareIcon.setVisibility(View.GONE);

    readerIcon = (ShapeLayout) rootView.findViewById(R.id.readers_icon);
    readerIcon.setImageResource(R.drawable.ic_readers_border_black_24dp);
    readerIcon.setVisibility(View.GONE);

    expandIcon = (ShapeLayout) rootView.findViewById(R.id.expand_icon);
    expandIcon.setImageResource(R.drawable.expand_back_icon);
    expandIcon.SetOrientation(LinearLayout.VERTICAL);
    expandIcon.setVisibility(View.GONE);
    // expandIcon was just given the expand image, so this first toggle switches it to the collapse
    // image and shows the detail layout; details therefore start expanded.
    detailExpand();

    viewIcon = (TextView) rootView.findViewById(R.id.view_icon);
    viewIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        detailExpand();
      }
    });
    viewIcon.setVisibility(View.INVISIBLE);

    moreIcon = (ImageView)rootView.findViewById(R.id.more_icon);
    moreIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        moreMenu(moreIcon);
      }
    });
    moreIcon.setVisibility(View.GONE);

    // set drawingboard layout...................................................
    int nPlayerHeight = getPlayerDefaultHeight();
    // The body gets a top margin equal to the player height so its content starts below the player
    // area.
    playerControl.InitLoad(nPlayerHeight);

    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bodyLayout.getLayoutParams();
    params.setMargins(0, nPlayerHeight, 0, 0);
    bodyLayout.setLayoutParams(params);

    youtubeLayout = (RelativeLayout) rootView.findViewById(R.id.youtube_layout);
    // YouTubePlayerFragment is a framework fragment, so it is looked up in the activity's platform
    // FragmentManager. Initialization reports back to this fragment through
    // onInitializationSuccess or onInitializationFailure.
    youTubePlayerFragment = (YouTubePlayerFragment) getActivity().getFragmentManager().findFragmentById(R.id.youtube_fragment);
    youTubePlayerFragment.initialize(DeveloperKey.GetDeveloperKey(), this);

    mActivity = (RestProgressBar) rootView.findViewById(R.id.expand_progress);

    Button buttonSend = (Button)rootView.findViewById(R.id.button_send);
    buttonSend.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The send button shares the text link only, without the image stream.
        shareAction(false);
      }
    });
  }

  /**
   * Chooses the direction from the image currently shown: the expand image shows the details, any
   * other image hides them.
   */
  private void detailExpand() {
    if(expandIcon.getImageResource() == R.drawable.expand_back_icon) {
      expandIcon.setImageResource(R.drawable.collapse_back_icon);
      detailLayout.setVisibility(View.VISIBLE);
    } else {
      expandIcon.setImageResource(R.drawable.expand_back_icon);
      detailLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the text after the last '/'. A URL with no slash, or whose only slash is at index 0,
   * gives null, and a trailing slash gives an empty string.
   */
  private String getVideId(String szVideUrl) {

    String szVideoID = null;
    int nPos = szVideUrl.lastIndexOf('/');

    if (nPos > 0) {
      szVideoID = szVideUrl.substring(nPos + 1);
    }
    return szVideoID;
  }

  private void shareAction(boolean bImage) {

    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);

    String szSubject = Base64Strings.decodeBase64(m_record.subject);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, szSubject);

    GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();
    String szFileReference = getFileReference(m_record);
    String szLink = String.format("%s/Embed/CanvasPlayer?filename=%s", applicationEx.m_szUrl, szFileReference);

    sendIntent.putExtra(Intent.EXTRA_TEXT, szLink);

    String szMimeType;

    // check send mode...................................................
    if (bImage) {

      // set share image to intent stream...................................................
      String szImageName = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename("Inbox"), m_record.m_key.serverId, "jpg");
      Uri uri = Uri.fromFile(new File(szImageName));
      szMimeType = "image/*";

      sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
    } else {
      szMimeType = "text/plain";
    }

    sendIntent.setType(szMimeType);
    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // start activity...................................................
    startActivity(Intent.createChooser(sendIntent, getString(R.string.FOLDER_SHAREFILES)));
  }

  /**
   * Without attachments the reference is "Bulletin/0/<UTC sent date as
   * yyyyMMdd>/<serverId>/<category>". When attachments exist, the first attachment's file
   * reference is used instead.
   */
  private String getFileReference(Message2 newMsg) {

    // get file reference...................................................
    Date sendDate = DateUtil.toUtcTime(newMsg.sentDate);
    String szPostDate = DateUtil.formatDateNoLocale(sendDate, "yyyyMMdd");
    String szSystemDate = DateUtil.formatDate(sendDate, "yyyyMMdd");
    Log.d("........", String.format("FILE REFERENCE : %s %s %s", sendDate, szPostDate, szSystemDate));

    String szFileReference = String.format("%s/%s/%s/%s/%s", "Bulletin", "0", szPostDate, newMsg.m_key.serverId, newMsg.category);

    // check attach file...................................................
    if (newMsg.attachments.size() > 0) {
      szFileReference = newMsg.attachments.get(0).fileReference;
    }
    return szFileReference;
  }


  private void AddLinkPreview(String szLinkUrl) {
    Log.d("..............", String.format("AddLinkPreview %s", szLinkUrl));
  }

  /**
   * 3 shows the drawing player, 2 the YouTube player and 1 neither; any other value leaves
   * visibility as it was. The player height is reset to the default in every case.
   */
  private void setLectureType(int nLectureType) {

    if (nLectureType == 3) {
      // show content player...................................................
      playerLayout.setVisibility(View.VISIBLE);
      youtubeLayout.setVisibility(View.GONE);
    } else if (nLectureType == 2) {
      // show youtube player...................................................
      playerLayout.setVisibility(View.GONE);
      youtubeLayout.setVisibility(View.VISIBLE);
    } else if (nLectureType == 1) {
      // hide both players...................................................
      playerLayout.setVisibility(View.GONE);
      youtubeLayout.setVisibility(View.GONE);
    }

    // set player height...................................................
    ViewGroup.LayoutParams viewLayout = playerLayout.getLayoutParams();
    viewLayout.height = getPlayerDefaultHeight();

    playerLayout.setLayoutParams(viewLayout);
  }

  /**
   * Below Lollipop a warning is shown and nothing is loaded. Otherwise the source is copied to a
   * Temporary file named by a new UID with the same extension, and the player receives the copy;
   * if the copy fails, the method returns without telling the user.
   */
  private void setPdfContent(String szSourceFile) {

    // check android api...................................................
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      new AlertDialog.Builder(getActivity())
          .setTitle(getString(R.string.warning_title))
          .setMessage(getString(R.string.INVALID_PDF_SUPPORT))
          .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          })
          .show();
      return;
    }

    // create temporary file...................................................
    String szFileExt = DocumentUrlBuilder.getFileExtention(szSourceFile);
    String szTemporaryFile = String.format("%s.%s", RestSyncClient.GetNewUID(), szFileExt);
    szTemporaryFile = GetTemporaryFile(szTemporaryFile);

    if (!FileUtils.copyFile(szSourceFile, szTemporaryFile)) return;
    playerControl.setPdfContent(szTemporaryFile);
  }

  /**
   * Both ids are read by onActivityCreated, so this must be called before the fragment's activity
   * is created.
   */
  public void setRestRequest(String szServerId, String szConferenceId) {
    m_szServerId = szServerId;
    m_szConferenceId = szConferenceId;
  }

  /**
   * When the original and thumbnail paths differ, the original is first copied to a Temporary file
   * under a new UID; when they are equal or both empty, the original is used directly. The
   * thumbnail output shares that UID with a jpg extension under Thumbnail.
   */
  public void AutoAdoptBackground(String szOriginalFile, String szThumbnailFile, int nBackground) {

    String szUuid = RestSyncClient.GetNewUID();
    String szTemporaryFile = String.format("%s.%s", szUuid, DocumentUrlBuilder.getFileExtention(szOriginalFile));
    String szMimeType = DocumentUrlBuilder.GetMediaType(szOriginalFile).toString();

    String szBackgroundFile = szOriginalFile;
    if (!StringUtils.isEqualOrBothEmpty(szOriginalFile, szThumbnailFile)) {
      szBackgroundFile = GetTemporaryFile(szTemporaryFile);
      if (!FileUtils.copyFile(szOriginalFile, szBackgroundFile)) return;
    }

    // make image thumbnail file...................................................
    String szTemporaryThumbnail = String.format("%s.%s", szUuid, "jpg");

    String szOutputFile = GetThumbnailFile(szTemporaryThumbnail);
    playerControl.AdoptBackground(szBackgroundFile, szOutputFile, nBackground);
  }

  /**
   * Maps a bare name into the Temporary storage folder, so "x.png" becomes the storage path of
   * "Temporary/x.png".
   */
  public String GetTemporaryFile(String szFilename) {
    szFilename = String.format("%s/%s", "Temporary", szFilename);
    szFilename = GlobalVelrirel.getStorageFilename(szFilename);
    return szFilename;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // * THUMBNAIL
  // ****************************************************************************************
  public String GetThumbnailFile(String szFilename) {
    szFilename = String.format("%s/%s", "Thumbnail", szFilename);
    szFilename = GlobalVelrirel.getStorageFilename(szFilename);
    return szFilename;
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  // * DRAWING
  // ****************************************************************************************
  public String GetDrawingFile(String szFilename) {
    szFilename = String.format("%s/%s", "Drawing", szFilename);
    szFilename = GlobalVelrirel.getStorageFilename(szFilename);
    return szFilename;
  }

  /**
   * Reads the signed-in organization, which must have an auth record, and the online state before
   * Initial and initControls bind the views.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.with_preview_content_player_layout, container, false);

    GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();
    nOrganizeID = applicationEx.getAuthRecord().organization;
    bInternal = applicationEx.getAuthRecord().organization > 0;
    bOnline = applicationEx.IsOnline();
    Initial(rootView);

    initControls(rootView);

    playerControl.setBitmapRecyle(true);

    return rootView;
  }

  /**
   * Binds the header views and the photo tap that opens the sender's profile. subjectText is bound
   * to the same subject id as subjectView.
   */
  private void initControls(View view) {
    NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.nested_scroll);
    scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
      @Override
      public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
      }
    });

    headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);

    photoView = (RoundImageView) view.findViewById(R.id.gd_image);
    photoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nickNavigate();
      }
    });

    fromText = (TextView) view.findViewById(R.id.from);
    subjectText = (TextView) view.findViewById(R.id.subject);
    dateText = (TextView) view.findViewById(R.id.date);
  }

  /**
   * Popup built from the content action menu; its listener consumes every click by returning true.
   */
  private void moreMenu(View anchorView) {
    PopupMenu popup = new PopupMenu(getContext(), anchorView);
    popup.getMenuInflater().inflate(R.menu.menu_content_action, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        int temp = item.getOrder();
        return true;
      }
    });
    popup.show();
  }

  /**
   * An empty id shows the default user image. Otherwise the photo URL and local path Photo/<id>
   * are passed to the nick image loader. The returned bitmap replaces the image only when
   * non-null; a null result leaves the view as it was.
   */
  private void contactPhotoView(String szContactId) {
    if (StringUtils.isEmpty(szContactId)) {
      photoView.setImageResource(R.drawable.user);
      return;
    }
    String url = UrlBuilder.getPhotoUrl(szContactId, 1, bInternal, getContext());
    String filename = String.format("%s/%s", "Photo", szContactId);
    filename = GlobalVelrirel.getStorageFilename(filename);

    LoadRequest info = new LoadRequest(url, filename, 1, null, getContext(), R.drawable.user, false);
    info.imageView = photoView;

    NickImageLoader imageTask = new NickImageLoader(info, false);

    // restore profile image...................................................
    Bitmap bitmap = imageTask.loadNickImageByName(info.key, info.url);
    if (bitmap != null) {
      photoView.setImageBitmap(bitmap);
    }
  }

  /**
   * Opens the profile of the displayed record's sender.
   */
  private void nickNavigate() {
    Recipient tempSender = m_record.sender;
    String szNickName = tempSender.emailAddress;
    String szFrom = tempSender.displayName;
    nickNavigate(szNickName, szFrom);
  }

  /**
   * Clears the shared RestDataSync queue, then opens OwnerContentActivity with the nickname as its
   * "ID" extra.
   */
  private void nickNavigate(String szNickName, String szFrom) {

    // set profile content to display...................................................
    Contact tempContent = new Contact();
    tempContent.m_key.serverId = szNickName;
    tempContent.displayName = szFrom;

    GlobalVelrirel applicationEx = (GlobalVelrirel) getActivity().getApplicationContext();
    CommonVariables.RestDataSync.Clear();

    // start activity...................................................
    Log.d("........", String.format("NICK NAME : %s", szNickName));
    Intent content = new Intent(getActivity(), OwnerContentActivity.class);
    content.putExtra("ID", szNickName);
    getActivity().startActivity(content);
  }


  /**
   * Reloads the category code table from XML on every call. When the default locale hashes like
   * Locale.KOREA, the code's description is used; otherwise its name. The result is "<category
   * title> : <value>".
   */
  private String getCategoryString(int nCategory) {
    CodeTable rows = new CodeTable();
    rows.GetRecords(getContext(), R.xml.contentcategory);

    String szCategory;
    int nLocale = Locale.getDefault().hashCode();
    if (nLocale == Locale.KOREA.hashCode()) {
      szCategory = String.format("%s : %s", getString(R.string.TITLE_MESSAGE_CATEGORY), rows.GetCodeDescription(nCategory));
    } else {
      szCategory = String.format("%s : %s", getString(R.string.TITLE_MESSAGE_CATEGORY), rows.GetCodeName(nCategory));
    }

    return szCategory;
  }


  /**
   * Writes the bitmap as JPEG at quality 100. Any exception while creating or writing the file
   * returns false, and a failure on close also returns false, because the finally block's return
   * overrides the earlier true.
   */
  public boolean SetBitmapToFile(Bitmap bitmap, File file) {
    OutputStream fOutput = null;
    try {
      file.createNewFile();
      fOutput = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutput);

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (fOutput != null) fOutput.close();
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
    return false;
  }

  @Override
  public void onDestroy() {
    Log.d("............", String.format("onDestroy : %d", 0));

    if (restBulletin != null) restBulletin.RestInterrupt();
    if (youtubePlayer != null) youtubePlayer.release();

    // check drawingboard...................................................

    if (playerControl != null) {
      playerControl.Release();
    }
    super.onDestroy();
  }

  /**
   * Back-navigation check. An expanded player is collapsed, and false tells the caller to stay.
   * Otherwise both players are released and true lets the caller finish.
   */
  public boolean finishAndCheck() {

    // collapse expanded player first...................................................
    if (playerControl.IsExpanded()) {
      reloadPlayer();
      return false;
    }

    // release youtube player...................................................
    if (youtubePlayer != null) youtubePlayer.release();

    // release drawingboard...................................................
    playerControl.Release();
    return true;
  }

  /**
   * Null until displayRecord has run.
   */
  public Message2 getRecord() {
    return m_record;
  }

  /**
   * Request code 23 refetches the record with the stored ids, and the collection id by then holds
   * the displayed record's server id.
   */
  public void activityResult(int requestCode, int resultCode, Intent data) {
    Log.d(".......", String.format("onActivityResult %d", 0));
    if (requestCode == 23) {
      RestRequest(m_szServerId, m_szConferenceId);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // interface OnInitializedListener
  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {

    // Recoverable errors get the library's recovery dialog under RECOVERY_DIALOG_REQUEST; other
    // errors are shown in a long toast through the error_player format.
    if (errorReason.isUserRecoverableError()) {
      // User can recover from the error, so show the recovery dialog.
      errorReason.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST).show();
    } else {
      // If the error is not recoverable, we'll toast the error reason.
      String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
      Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

  }

  @Override
  public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
    // The player is stored only on a fresh initialization, and videoID is loaded at once if
    // displayRecord has already set it. A restored initialization leaves youtubePlayer unchanged.
    if (!wasRestored) {

      // load the video only if the player is not restored.
      youtubePlayer = player;
      if (!StringUtils.isEmpty(videoID))
        youtubePlayer.loadVideo(videoID);
    }

    Log.d("........", String.format("VIDEO ID %s %s", (wasRestored ? "true" : "false"), videoID));
  }

}
