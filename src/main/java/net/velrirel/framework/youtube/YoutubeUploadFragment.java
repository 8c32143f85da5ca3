/*
 * Shows locally stored recorded videos in a pull-to-refresh grid and hands the chosen video back
 * to the calling activity as a MediaStore content Uri. InitialLoad wires the adapter and grid,
 * then initialViewer and BulletinList read pages of records from the application's bulletin table,
 * and insertRecord turns each record with an existing mp4 into a VideoItem. Server work such as
 * search and delete goes through a fresh EmailSyncAdapter built by restReset, which reports back
 * through the mAfterDown handler. Click and long-press handlers store the touched cell in
 * selectItem and selectItemView, which removeRecord and updateRecord later act on. resultBulletin
 * applies create, update and delete results coming from other activities.
 */
package net.velrirel.framework.youtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.transfer.RecordSender;
import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import activesync.contacts.Numbers;
import app.mail.activesync.EmailSyncAdapter;
import app.mail.activesync.Message2;
import app.service.contact.FolderType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.bulletin.BulletinDatabase;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.items.NavigateItem;
import net.velrirel.framework.withnote.cells.VideoItem;
import net.velrirel.framework.withnote.itemview.VideoItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class YoutubeUploadFragment extends Fragment
{
  /**
   * Continuation point for server searches: insertRecord overwrites it with the serverId of each
   * record it adds, so it holds the last added record's id; initialViewer clears it to null.
   */
  private String               m_szLastId		= null;
  /**
   * Written only by restReset, which may replace an empty id with the generic folder id; later
   * searches and pull refreshes pass it back in.
   */
  private String               m_szCollectionId;
  /**
   * Set to the request size when a search fills a whole page, and back to -1 when the list is
   * reset or the "more" item is tapped.
   */
  private int                  m_nContinuePosition = -1;
  private SyncAction           m_nDataSync		= SyncAction.SYNC_EXISTS;
  /**
   * Bit mask tested against Numbers.deleteAccess when the long-press menu is built; with the
   * initial 0 the menu has no delete entry.
   */
  private int                  nAccessType = 0;

  /**
   * Paging cursor for BulletinList; initialViewer puts it back to DateUtil.FUTURE_DATE so the next
   * listing starts over.
   */
  private Date					dtRecordSyncKey = DateUtil.FUTURE_DATE;
  /**
   * Cell and view of the last click or long press; removeRecord and updateRecord act on this cell,
   * and updateRecord does nothing while the view is null.
   */
  private VideoItem				selectItem;
  private View					selectItemView;
  /**
   * Value of the launching intent's "TYPE" extra; the bit with value 8 decides nCheckVisible.
   */
  private int                   nIntentType = 0;
  private int					nCheckVisible = View.INVISIBLE;
  
  /**
   * Width passed to every VideoItem; it keeps ImageUtils.maxDimension until InitialLoad works out
   * the per-column width.
   */
  private int                   itemWidth = ImageUtils.maxDimension;

  private ItemAdapter           recordAdapter;
  /**
   * Backing list of recordAdapter; GetPosition reads it directly instead of going through the
   * adapter.
   */
  private List<CellTemplate>    arItem;
  private ItemCallback          callback;

  private RestProgressBar       mActivity;

  private RecordSender          recordBridge;

  private EmailSyncAdapter      restConnect;

  private PullToRefreshGridView gridView;
  /**
   * Casts the parent to GridView and forwards, so onListItemClick can read items through
   * gridView.getAdapter().
   */
  private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id)
    {
      onListItemClick((GridView)parent, selectedView, position, id);
    }
  };
  /**
   * Forwards long presses; the returned value tells the grid whether the press was consumed.
   */
  private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View selectedView, int position, long id)
    {
      return onListItemLongClick((GridView)parent, selectedView, position, id);
    }
  };

  /**
   * Labels shown in the long-press dialog; longClickAction looks up the chosen label by the index
   * the dialog reports, so the list must not change while the dialog is open.
   */
  private List<String>          cmds;

  /**
   * Reads the next batch of up to globalState.m_nReceiveRecords records starting at
   * dtRecordSyncKey and hands each to insertRecord. The count includes records that insertRecord
   * skips for lack of a video file. For example, with m_nReceiveRecords of 20, a full batch
   * returns 20 and RestRequest keeps pulling enabled. Returns 0 when there is no bulletin table or
   * nothing is returned.
   */
  private int BulletinList(String categoryId)
  {
    int nCount = 0;
    GlobalVelrirel globalState = (GlobalVelrirel)getActivity().getApplicationContext();
    BulletinDatabase bulletinTable = globalState.bulletinTable;
    if(bulletinTable != null)
    {
      ArrayList<Message2> arRecords = bulletinTable.GetRecordVideoList(
        CommonVariables.m_szNickName,
        16777216,
        dtRecordSyncKey,
        globalState.m_nReceiveRecords, true);
      if(arRecords != null && arRecords.size() > 0)
      {
        for(Message2 record : arRecords)
        {
          // dtRecordSyncKey starts at DateUtil.FUTURE_DATE and only ever moves earlier, so after a
          // batch it holds the oldest dateRevision seen; the next BulletinList call passes it back to
          // GetRecordVideoList.
          if(dtRecordSyncKey.getTime() > record.dateRevision.getTime())
            dtRecordSyncKey = record.dateRevision;
          insertRecord(record);
          nCount++;
        }
        // Needed because initialViewer and the handler leave the adapter's notify-on-change off,
        // so the adds above do not refresh the grid by themselves.
        recordAdapter.notifyDataSetChanged();
      }
    }
    return nCount;
  }

  /**
   * Builds the storage path under the "Drawing" folder; a category "abc" plus "mp4" becomes the
   * storage filename of "Drawing/abc.mp4".
   */
  private String GetDrawingFile(String szTrackKey)
  {
    return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Drawing", szTrackKey));
  }

  /**
   * Scans arItem from the end toward the start for a record with the same category. The scan stops
   * at the first item without a tag, so items before that one are never searched, and -1 means no
   * match.
   */
  private int GetPosition(Message2 selectRecord)
  {
    for(int nPos = arItem.size() - 1; nPos >= 0; nPos--)
    {
      Message2 record = (Message2)arItem.get(nPos).getTag();
      if(record == null)
        break;
      if(record.category.compareTo(selectRecord.category) == 0)
        return nPos;
    }
    return -1;
  }

  /**
   * Looks the track key up in the outbox folder of the bulletin table; returns null when that
   * table is missing.
   */
  private Message2 GetRecord(String szTrackKey)
  {
    Message2 record = null;
    GlobalVelrirel globalState = (GlobalVelrirel) getActivity().getApplicationContext();
    if(globalState.bulletinTable != null)
      record = globalState.bulletinTable.selectRecord(szTrackKey, FolderType.OUTBOX_FOLDER.ordinal());
    return record;
  }

  // Appends a "more messages" item when the search returned a full page
  private void ResetSearchCount(int nSearchCount, int nTotalCount, int nRequestSize)
  {
    // A search that fills the page suggests more results exist. With a request size of 20, a count
    // of 20 appends the item and sets m_nContinuePosition to 20, while a count of 15 appends
    // nothing.
    if(nSearchCount > 0 && nSearchCount == nRequestSize)
    {
      m_nContinuePosition = nRequestSize;
      NavigateItem item = new NavigateItem(getString(R.string.MSG_MORE_MESSAGE));
      recordAdapter.add(item);
    }
  }
  
  // This method is called only from the GridView
  protected void onListItemClick(GridView gridView, View v, int position, long id)
  {
    CellTemplate curItem = (CellTemplate)gridView.getAdapter().getItem(position);
    if(curItem instanceof NavigateItem)
    {
      // Notification is switched on only for the remove, so the grid drops the "more" cell at
      // once; the search that follows continues after m_szLastId.
      recordAdapter.setNotifyOnChange(true);
      recordAdapter.remove(curItem);
      recordAdapter.setNotifyOnChange(false);
      m_nContinuePosition = -1;  // Don't generate next "Get More Message"
      restReset(m_szCollectionId);
      restConnect.PostSearch(restConnect.GetConnectUrl("Search"), 0, m_szLastId, true);
    }
    else
    {
      // Any other cell is a video: its record becomes the current sync record, and its mp4 path
      // goes to videoSelected, which returns it to the caller and finishes the activity.
      selectItem = (VideoItem) gridView.getAdapter().getItem(position);
      selectItemView = v;
      Message2 record = (Message2) selectItem.getTag();
      GlobalVelrirel globalState = (GlobalVelrirel) getActivity().getApplicationContext();
      // Set current record and folder type for edit
      CommonVariables.RestDataSync.SetSyncRecord(FolderType.INBOX_FOLDER, SyncAction.SYNC_EXISTS, record);
      Intent intent = new Intent(getActivity(), AndroidVideoViewActivity.class);
      videoSelected(GetDrawingFile(String.format("%s.%s", record.category, "mp4")));
    }
  }

  // This method is called only from the GridView
  protected boolean onListItemLongClick(GridView gridView, View v, int position, long id)
  {
    // The menu is rebuilt on every press; entries depend on nAccessType.
    selectItem = (VideoItem) gridView.getAdapter().getItem(position);
    selectItemView = v;
    Message2 record = (Message2) selectItem.getTag();
    cmds = new ArrayList<>();
    if((nAccessType & Numbers.deleteAccess) != 0)
      cmds.add(getString(R.string.RECORD_DELETE));
    // The chosen index goes to longClickAction; returning true consumes the press, so no normal
    // click follows.
    new AlertDialog.Builder(getActivity())
      .setItems(cmds.toArray(new String[cmds.size()]),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int item)
          {
            longClickAction(item);
          }
        }
      )
      .setNegativeButton(getString(R.string.CANCEL_BUTTON), null)
      .show();
    return true;
  }

  /**
   * Deletes only when the file exists; whether the delete succeeded is not checked.
   */
  private void deleteFile(String szFile)
  {
    File file = new File(szFile);
    if(file.exists())
    {
      file.delete();
    }
  }

  /**
   * Deletes every file in szDirectory whose name starts with szFile; returns without action when
   * the directory name is empty or the directory does not exist.
   */
  private void deleteFiles(String szDirectory, String szFile)
  {
    if(StringUtils.isEmpty(szDirectory)) return;
    File cacheDirectory = new File(szDirectory);
    if(!cacheDirectory.exists()) return;
    File files[] = cacheDirectory.listFiles();
    for(int i = 0; i < files.length; i++)
    {
      if(files[i].getName().indexOf(szFile, 0) == 0)
        files[i].delete();
    }
  }

  private void longClickAction(int nNumber)
  {
    // Guards against an index past the end of cmds.
    if(cmds.size() <= nNumber) return;

    // Commands are matched by their label text, so the labels compared here must match those added
    // in onListItemLongClick.
    String szCommand = cmds.get(nNumber);
    if(szCommand.compareTo(getString(R.string.RECORD_READ)) == 0)
    {
      // Reading needs no action here
    }
    else if(szCommand.compareTo(getString(R.string.RECORD_DELETE)) == 0)
      DeleteRecord((Message2) selectItem.getTag());
  }

  /**
   * Empties the grid with notification on so the view clears immediately, resets all paging state,
   * then loads the first batch.
   */
  private void initialViewer(String szCategory)
  {
    recordAdapter.setNotifyOnChange(true);
    recordAdapter.clear();
    recordAdapter.setNotifyOnChange(false);

    GlobalVelrirel globalState = (GlobalVelrirel) getActivity().getApplicationContext();

    m_szLastId = null;
    m_nContinuePosition = -1;
    dtRecordSyncKey = DateUtil.FUTURE_DATE;

    BulletinList(szCategory);

    int nDataCount = globalState.m_nReceiveRecords;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if(bundle != null)
    {
      WorkgroupParcelable workParcelable = (WorkgroupParcelable)bundle.getParcelable("bundle");
    }
    Activity activity = getActivity();
    Intent intent = activity.getIntent();
    // Reads the extra from the host activity's intent, not from the fragment arguments.
    nIntentType = intent.getIntExtra("TYPE", 0);
    nCheckVisible = ((nIntentType & 8) != 0)
      ? View.VISIBLE : View.GONE;
  }

  /**
   * Starts YoutubeUploadActivity with the Drawing/withnote path as "Filename". Because it is
   * started through getActivity(), the result reaches the host activity's onActivityResult rather
   * than this fragment's.
   */
  public void CreateNavigate()
  {
    String szTrackKey = "withnote";
    String szFile = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Drawing", szTrackKey));
    Intent intent = new Intent(getActivity(), YoutubeUploadActivity.class);
    intent.putExtra("Filename", szFile);
    getActivity().startActivityForResult(intent, 23);
  }

  public void DeleteRecord(Message2 record)
  {
    // Marks the fragment as deleting; the outcome comes back through mAfterDown as message 2 with
    // arg1 set to SYNC_DELETE.
    m_nDataSync = SyncAction.SYNC_DELETE;
    restReset(m_szCollectionId);
    // The delete call runs with class "Email", and the class is then put back to "Mailbox", the
    // value restReset sets for searches.
    restConnect.SetClassString("Email");
    restConnect.DeleteRecord(record);
    restConnect.SetClassString("Mailbox");
  }

  public void InitialLoad()
  {
    // Needs getView(), so this must run after onCreateView; onActivityCreated calls it.
    mActivity = (RestProgressBar) getView().findViewById(R.id.progress);

    arItem = new ArrayList<>();
    recordAdapter = new ItemAdapter(getActivity(), arItem);

    WindowManager windowService = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
    Display display = windowService.getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();
    int nColumns;
    // At least two columns. For example, a width of 1080 with a maxDimension of 300 gives 3
    // columns of 360 pixels each, and subtracting 20dp at density 3 leaves an item width of 300.
    nColumns = Math.max(width / ImageUtils.maxDimension, 2);
    itemWidth = width/nColumns;
    itemWidth -= (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    gridView = (PullToRefreshGridView) getView().findViewById(R.id.grid_view);
    GridView refreshEntities = gridView.getRefreshableView();
    Log.d(".........", String.format("SCREEN::: (%d) %d %d .........", nColumns, width, itemWidth));
    refreshEntities.setNumColumns(nColumns);
    refreshEntities.setCacheColorHint(0);

    gridView.setAdapter(recordAdapter);
    gridView.setOnItemClickListener(mOnClickListener);
    // Pulling is allowed only at the end of the list; RestRequest may later disable it or set it
    // again.
    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>()
    {
      @Override
      public void onRefresh(PullToRefreshBase<GridView> refreshView)
      {
        String label = DateUtils.formatDateTime(
            getActivity().getApplicationContext(), System.currentTimeMillis(),
            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // The flag is true whenever the pull did not start at the top, which in PULL_FROM_END mode
        // is every pull.
        RestRequest(m_szCollectionId, refreshView.getCurrentMode() != PullToRefreshBase.Mode.PULL_FROM_START);
      }
    });
    //  Add an end-of-list listener
    gridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
    {
      @Override
      public void onLastItemVisible()
      {
      }
    });

    callback = new ItemCallback()
    {
      @Override
      public void setChecked(CellTemplate item, boolean isChecked)
      {

      }

      @Override
      public boolean IsLastItem(CellTemplate item)
      {
        return false;  
      }

      @Override
      public void selectView(View view)
      {
        ImageView imageView = (ImageView)view;
      }

      @Override
      public void selectView(View view, int nLid)
      {
        if(nLid == 404)
        {
          ImageView imageView = (ImageView) view;
        }
      }
    };

    // Runs last because BulletinList adds through recordAdapter and uses itemWidth, both set
    // above.
    initialViewer(RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), 0L));
  }

  /**
   * Builds a fresh sync adapter, then requests the search page that follows m_szLastId.
   */
  public void RestRequest(String szConferenceId)
  {
    restReset(szConferenceId);
    restConnect.PostSearch(restConnect.GetConnectUrl("Search"), 0, m_szLastId, true);
  }

  /**
   * With fAll, loads the next local batch. A count below m_nReceiveRecords means the end was
   * reached, so pulling is disabled; for example, 12 of 20 disables it. A full batch keeps
   * PULL_FROM_END. RefreshDelayTask then closes the refresh indicator.
   */
  public void RestRequest(String szCollectionId, boolean fAll)
  {
    if (fAll)
    {
      GlobalVelrirel globalState = (GlobalVelrirel) getActivity().getApplicationContext();
      int nCount = BulletinList(szCollectionId);
      if (nCount < globalState.m_nReceiveRecords)
      {
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);
      } else if (nCount == globalState.m_nReceiveRecords)
      {
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
      }
      new RefreshDelayTask().execute();
    }
  }

  /**
   * Loads the record's .pad drawing. If it has a first page, deletes the file that page names
   * inside szDirectory and the record's jpg thumbnail. Nothing is deleted when loading fails.
   */
  public void deleteFiles(String szDirectory, String szThumbnail, String szTrackKey)
  {
    DrawingFile drawing = new DrawingFile(getContext());
    if(drawing.loadFile(String.format("%s/%s.%s", szDirectory, szTrackKey, "pad"), false))
    {
      PageDraw page = drawing.getPage(0);
      if(page != null)
      {
        String szThumbFile = String.format("%s/%s.%s", szThumbnail, szTrackKey, "jpg");
        if(!StringUtils.isEmpty(page.fileName))
          deleteFile(String.format("%s/%s", szDirectory, page.fileName));
        deleteFile(szThumbFile);
      }
    }
  }

  /**
   * Removes the grid cell only when the selected cell has this track key, so selectItem must
   * already be set. The bulletin row and the drawing, audio and thumbnail files are removed only
   * when the bulletin table exists.
   */
  private void removeRecord(String szTrackKey)
  {
    if(((Message2)selectItem.getTag()).category.compareTo(szTrackKey) == 0)
    {
      recordAdapter.remove(selectItem);
    }
    GlobalVelrirel applicationContext = (GlobalVelrirel)getActivity().getApplicationContext();
    if(applicationContext.bulletinTable != null)
    {
      applicationContext.bulletinTable.deleteRecord(szTrackKey,
        CommonVariables.m_szNickName, FolderType.OUTBOX_FOLDER.ordinal());
      deleteFiles(GlobalVelrirel.getStorageFilename("Drawing"),
        GlobalVelrirel.getStorageFilename("Thumbnail"), szTrackKey);
      deleteFile(String.format("%s/%s.%s",
          GlobalVelrirel.getStorageFilename("Drawing"), szTrackKey, "pad"));
      deleteFile(String.format("%s/%s.%s",
        GlobalVelrirel.getStorageFilename("Drawing"), szTrackKey, "pcm"));
      deleteFile(String.format("%s/%s.%s",
        GlobalVelrirel.getStorageFilename("Thumbnail"), szTrackKey, "jpg"));
    }
  }

  /**
   * Skips records without an mp4. Otherwise appends a VideoItem titled with the record's subject,
   * flattened to one line, or UNKNOWN_MESSAGE when the subject is empty. Records that have a
   * serverId get the secured icon.
   */
  private void insertRecord(Message2 record)
  {
    String szVideoFile = GetDrawingFile(String.format("%s.%s", record.category, "mp4"));
    // Skip records whose video file is missing
    if(!new File(szVideoFile).exists())
      return;

    String szSummary;
    String szSubject;
    int    nSyncIcon = 0;

    if(!StringUtils.isEmpty(record.sender.displayName))
      szSubject = record.sender.displayName;
    else
      if(!StringUtils.isEmpty(record.sender.emailAddress))
        szSubject = record.sender.emailAddress;
      else
        szSubject = "";
    if(!StringUtils.isEmpty(record.m_key.serverId))
      nSyncIcon = R.drawable.secured;
    if(record.sentDate != DateUtil.EMPTY_DATE)
      szSummary = DateUtil.formatDate(record.sentDate,
            (DateUtil.dayNumber(record.sentDate) == DateUtil.dayNumber(new Date())) ?
              "a hh:mm" : "yyyy.MM.dd");
    else
      szSummary = "";

    // Marks the record as read in memory as it is shown.
    record.read = true;
    if(StringUtils.isEmpty(record.subject))
      szSubject = getString(R.string.UNKNOWN_MESSAGE);
    else
      szSubject = StringUtils.flattenLines(record.subject);

    String  szStorage   = GlobalVelrirel.getStorageFilename("Thumbnail");
    VideoItem w = new VideoItem(szSubject, record.category,
        GlobalVelrirel.getStorageFilename("Drawing"), szStorage, record.dateRevision,
        itemWidth, R.drawable.video_play, nSyncIcon);

    w.enabled = true;
    // Each appended record moves the search continuation point forward to its own serverId.
    m_szLastId = record.m_key.serverId;
    w.setTag(record);
    recordAdapter.add(w);
  }

  /**
   * Same construction as insertRecord(Message2), but inserts at the given position; resultBulletin
   * passes 0 so a newly created record appears first.
   */
  private void insertRecord(Message2 record, int position)
  {
    String szVideoFile = GetDrawingFile(String.format("%s.%s", record.category, "mp4"));
    // Skip records whose video file is missing
    if(!new File(szVideoFile).exists())
      return;

    String  szSummary;
    String  szSubject;
    int		nSyncIcon = 0;

    if(!StringUtils.isEmpty(record.sender.displayName))
      szSubject = record.sender.displayName;
    else
      if(!StringUtils.isEmpty(record.sender.emailAddress))
        szSubject = record.sender.emailAddress;
      else
        szSubject = "";
    if(!StringUtils.isEmpty(record.m_key.serverId))
      nSyncIcon = R.drawable.secured;
    if(record.sentDate != DateUtil.EMPTY_DATE)
      szSummary = DateUtil.formatDate(record.sentDate, "MM/dd HH:mm");
    else
      szSummary = "";

    record.read = true;
    if(StringUtils.isEmpty(record.subject))
      szSubject = getString(R.string.UNKNOWN_MESSAGE);
    else
      szSubject = StringUtils.flattenLines(record.subject);

    String  szStorage   = GlobalVelrirel.getStorageFilename("Thumbnail");
    VideoItem w = new VideoItem(szSubject, record.category,
      GlobalVelrirel.getStorageFilename("Drawing"), szStorage, record.dateRevision,
        itemWidth, R.drawable.video_play, nSyncIcon);

    w.enabled = true;
    m_szLastId = record.m_key.serverId;
    w.setTag(record);
    recordAdapter.insert(w, position);
  }

  /**
   * A server-reported delete removes a cell only when it is the selected one, matched by serverId;
   * deletes of other records leave the grid unchanged.
   */
  private void removeRecord(SyncRecord syncRecord)
  {
    if(((Message2)selectItem.getTag()).m_key.serverId.compareTo(syncRecord.m_key.serverId) == 0)
    {
      recordAdapter.remove(selectItem);
    }
  }

  /**
   * Rebinds a freshly made view for the item, then moves the item to the front of the list.
   */
  private void refreshItem(int nPosition)
  {
    VideoItem item = (VideoItem)recordAdapter.getItem(nPosition);
    Message2 record = (Message2)item.getTag();

    VideoItemView w = (VideoItemView)recordAdapter.getView(nPosition, null, null);
    w.setObject(item);

    recordAdapter.remove(item);
    recordAdapter.insert(item, 0);
  }

  private void restReset(String szCollectionId)
  {
    // Each request gets a new adapter bound to mAfterDown, so its progress and records arrive on
    // the handler's thread.
    restConnect = new EmailSyncAdapter(mAfterDown);
    GlobalVelrirel globalState = (GlobalVelrirel)getActivity().getApplicationContext();

    restConnect.SetConnectPoint(globalState.GetServiceLoginInfo("WithNote", false));
    restConnect.SetRequestSize(globalState.m_nReceiveRecords);
    restConnect.SetClassString("Mailbox");
    // An empty collection id falls back to the generic folder's id, which is then remembered in
    // m_szCollectionId.
    if(StringUtils.isEmpty(szCollectionId))
      szCollectionId = restConnect.GetFolderId(FolderType.GENERIC.ordinal(), "0");
    restConnect.Reset();
    restConnect.SetCollectionId(szCollectionId);
    m_szCollectionId = szCollectionId;
  }

  /**
   * Copies the new revision date and subject into the selected cell's record and caption, moves
   * the cell to the top and refreshes the grid. Returns early when nothing is selected or the cell
   * is no longer in the adapter.
   */
  private void updateRecord(Message2 record)
  {
    if(selectItemView == null)
      return;
    int nPosition = recordAdapter.getPosition(selectItem);
    if(nPosition < 0) return;

    VideoItem item = (VideoItem)recordAdapter.getItem(nPosition);
    Message2 selectRecord = (Message2)item.getTag();
    selectRecord.dateRevision = record.dateRevision;
    selectRecord.subject = record.subject;
    item.setSubject(StringUtils.isEmpty(record.subject) ?
        getString(R.string.UNKNOWN_MESSAGE) : StringUtils.flattenLines(record.subject), record.dateRevision);

    VideoItemView w = (VideoItemView)recordAdapter.getView(nPosition, null, null);
    w.setObject(item);

    recordAdapter.remove(item);
    recordAdapter.insert(item, 0);
    recordAdapter.notifyDataSetChanged();
  }

  private void videoSelected(String fileName)
  {
    // An empty path leaves the activity open with no result.
    if(StringUtils.isEmpty(fileName))
      return;

    Log.d("...........", String.format("FILENAME %s", fileName));

    try
    {
      Intent intent = new Intent();
      intent.setData(getUriFromPath(fileName));
      // The result carries the content Uri, which can be null when the file is missing; on an
      // exception a toast is shown and the activity stays open.
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish();
    }
    catch(ActivityNotFoundException e)
    {
      Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    catch(Exception e)
    {
      Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }


  /**
   * Receives sync events. what 0 ends an operation: it may append the "more" item, stops the
   * adapter, hides the progress view and turns notification off. what 1 starts one and shows
   * progress. what 2 carries one record in obj. Negative values end with an error and only hide
   * the progress view.
   */
  Handler mAfterDown = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if(msg.what == 0)
      {
        if(restConnect != null)
        {
          if(restConnect.GetSearchCount() > 0)
            ResetSearchCount(restConnect.GetSearchCount(),
                restConnect.GetTotalCount(), restConnect.GetRequestSize());
          restConnect.interrupt();
        }
        mActivity.setVisibility(View.INVISIBLE);
        recordAdapter.setNotifyOnChange(false);
      }
      else if(msg.what == 1)
      {
        recordAdapter.setNotifyOnChange(true);
        mActivity.setVisibility(View.VISIBLE);
      }
      else if(msg.what == 2)
      {
        Message2 record = (Message2)msg.obj;
        // A delete removes the grid cell only when the record's key status is 1; every other record
        // in a message 2 is inserted.
        if(msg.arg1 == SyncAction.SYNC_DELETE.ordinal())
        {
          if(record.m_key.status == 1)
            removeRecord(record);
        }
        else
          insertRecord(record);
      }
      else if(msg.what < 0)
      {
        if(mActivity.getVisibility() == View.VISIBLE)
          mActivity.setVisibility(View.INVISIBLE);
      }
    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Retaining the instance keeps paging state and the selection across configuration changes.
    setRetainInstance(true);
    // InitialLoad runs on every view creation, since the retained fragment gets a new view after rotation.
    Log.d("..................", String.format("WithGroupFragment InitialLoad %d", 1));
    InitialLoad();
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
  // attachToRoot is false because the fragment manager attaches the returned view itself.
  return inflater.inflate(R.layout.with_youtube_upload_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Applies the outcome reported under "UID" and "SyncType". A created record is looked up and
   * inserted at the top. An update returns right after updateRecord, which refreshes the grid
   * itself. A delete goes to removeRecord. Any other SyncType, or an empty UID, changes nothing.
   */
  public void resultBulletin(Intent intent)
  {
    String  szTrackKey    = intent.getStringExtra("UID");
    if(StringUtils.isEmpty(szTrackKey))
      return;

    SyncAction nOperation = SyncAction.SYNC_EXISTS;
    int nSyncType = intent.getIntExtra("SyncType", SyncAction.SYNC_EXISTS.ordinal());
    // SyncType arrives as an ordinal; values that match none of the three actions leave
    // SYNC_EXISTS, which falls to the final return.
    if(nSyncType == SyncAction.SYNC_CREATE.ordinal())
      nOperation = SyncAction.SYNC_CREATE;
    if(nSyncType == SyncAction.SYNC_UPDATE.ordinal())
      nOperation = SyncAction.SYNC_UPDATE;
    if(nSyncType == SyncAction.SYNC_DELETE.ordinal())
      nOperation = SyncAction.SYNC_DELETE;
    Message2 record;
    if(nOperation == SyncAction.SYNC_CREATE)
    {
      record = GetRecord(szTrackKey);
      if(record == null)
        return;
      insertRecord(record, 0);
    }
    else
    if(nOperation == SyncAction.SYNC_UPDATE)
    {
      record = GetRecord(szTrackKey);
      if(record != null)
        updateRecord(record);
      return;
    }
    else
    if(nOperation == SyncAction.SYNC_DELETE)
      removeRecord(szTrackKey);
    else
      return;

    // Needed because adapter notification is normally left off.
    recordAdapter.notifyDataSetChanged();
  }

  public void setRecordBridge(RecordSender recordBridge)
  {
    this.recordBridge = recordBridge;
  }

  /**
   * Returns the MediaStore video Uri whose DATA column equals the file's absolute path, built as
   * the collection Uri plus the row id. If no row exists but the file does, it inserts a new row
   * and returns that Uri. If the file is missing it returns null. The cursor is closed on every
   * path.
   */
  public Uri getUriFromPath(String filePath) 
  {
    File    fileCheck = new File(filePath);
    String  path = fileCheck.getAbsolutePath();

    Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=? ", new String[]{path}, null);
    if(cursor != null && cursor.moveToFirst()) 
    {
      int id = cursor.getInt(cursor .getColumnIndex(MediaStore.MediaColumns._ID));
      cursor.close();
      return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
    } 
    else 
    {
      if(cursor != null)
        cursor.close();
      if (fileCheck.exists())
      {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        return getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      }
      else
      {
        Log.d(".............", String.format("PATH..... %d", 0));
        return null;
      }
    }
  }

  // Finishes the pull-to-refresh state after a short delay
  private class RefreshDelayTask extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected Void doInBackground(Void... params)
    {
      try
      {
        // The 100 ms sleep runs on a background thread, so onPostExecute ends the pull indicator
        // on the UI thread; an interruption only shortens the wait.
        Thread.sleep(100);
      }
      catch(InterruptedException e1)
      {
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      gridView.onRefreshComplete();
      super.onPostExecute(result);
    }
  }
}
