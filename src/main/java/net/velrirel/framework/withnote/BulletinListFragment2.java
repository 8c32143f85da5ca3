/*
 * Shows the current user's drawing notes as a pull-to-refresh grid that loads more pages as it
 * scrolls, and keeps that grid, the application's bulletin database and the drawing files on
 * storage in step. Each BulletinList call reads one page of records dated before dtRecordSyncKey.
 * WithNoteFeedHelper turns each record into a FeedRecord, and RecordFeedAdapter appends it;
 * refreshing clears the list and restarts the date bound. Tapping a row either hands its category
 * back to the calling activity or opens DrawingBoardActivity. resultBulletin applies what the
 * board reports: it creates, moves, updates or deletes the matching row, database record and
 * files. The grid's column count follows the display width and orientation.
 */
package net.velrirel.framework.withnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.mail.activesync.Attachment;
import app.mail.activesync.Body;
import app.mail.activesync.BodyType;
import app.mail.activesync.Flags;
import app.mail.activesync.Message2;
import app.mail.activesync.SplitType;
import app.service.contact.FolderType;
import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.Setup.LoginDialog;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.bulletin.BulletinDatabase;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.withnote.framework.LoadMoreListener;
import net.velrirel.framework.withnote.framework.RecordFeedAdapter;
import net.velrirel.framework.withnote.framework.WithNoteFeedHelper;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class BulletinListFragment2 extends Fragment implements LoadMoreListener, SwipeRefreshLayout.OnRefreshListener
{
    public String m_szCollectionId;
    public SwipeRefreshLayout swipeRefreshLayout;

    protected SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
    protected boolean m_bLastQuery = false;

    protected long nUpperSyncKey = 0;
    protected long nLowerSyncKey = 0;
    protected int nStartPosition = 0;
    /**
     * Bit flags for how a tapped row is handled; contentNavigate checks the bit with value 4. Set
     * by setBundle or from the "bundle" argument in onCreate.
     */
    protected int nIntentType = 0;
    protected int m_nOrganizeID = 0;
    /**
     * Read only in onCreateView, so setBundle must run before the view is created for a false
     * value to skip the first load.
     */
    private boolean bRefresh = true;

    /**
     * Oldest dateRevision loaded so far. It starts at FUTURE_DATE, moves earlier with each page (and
     * starts over on a refresh), and is passed as the date bound to each list query.
     */
    private Date dtRecordSyncKey = DateUtil.FUTURE_DATE;

    private RecyclerView recyclerView;
    private RecordFeedAdapter recordAdapter;
    /**
     * Bridge handed to every FeedRecord the fragment builds; a row selection reaches
     * contentNavigate through it.
     */
    public ItemCallback callback;
    private FrameLayout contentLayout;

    /**
     * Receives the connection status from licenseHander once a login dialog reports back.
     */
    protected SyncListener mainCallback;
    private LoginDialog authLogin;

    // reports the connection state to the main callback once the login result arrives
    private Handler licenseHander = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Only a message with what == 1 and a non-null obj is acted on; the status passed is 0
            // when the application reports online and -1 otherwise.
            if (message.what == 1 && message.obj != null) {
                if (mainCallback != null) {
                    GlobalVelrirel application = (GlobalVelrirel) getActivity().getApplicationContext();
                    mainCallback.connectStatus(application.IsOnline() ? 0 : -1, 4);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional. When they hold a "bundle" parcelable, its listener and intent
        // type replace whatever setBundle stored earlier.
        final Bundle bundle = getArguments();
        if(bundle != null) {
            WorkgroupParcelable bundles = bundle.getParcelable("bundle");
            if(bundles != null) {
                mainCallback = bundles.mainCallback;
                nIntentType = bundles.nIntentType;
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.with_writing_bulletin_viewer, container, false);

        recyclerView = view.findViewById(R.id.my_recycler_view);

        // A new adapter is built for every view creation, so rows from an earlier view are not
        // carried over.
        recordAdapter = new RecordFeedAdapter(recyclerView.getContext());
        recyclerView.setAdapter(recordAdapter);
        recyclerView.setHasFixedSize(true);

        recordAdapter.setLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Log.d(".......", String.format("SCROLLED: %d %d", dx,dy));

                // The cast holds because configurationChanged always installs a GridLayoutManager,
                // which extends LinearLayoutManager. Reaching the last item shows the loading row,
                // once per load because of the getMoreLoding check.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() >= (recordAdapter.getItemCount() - 1)) {
                    if (!recordAdapter.getMoreLoding()) {
                        recordAdapter.showLoading();
                    }
                }
            }
        });

        // Starts out assuming more pages exist; bottomEnd corrects this after each page.
        recordAdapter.setMore(true);

        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        callback = new ItemCallback() {
            @Override
            public boolean IsLastItem(CellTemplate cellTemplate) {
                return false;
            }

            @Override
            public void setChecked(CellTemplate cellTemplate, boolean b) {

            }

            // Only a call with a null view opens the record at that index; calls with a view do
            // nothing.
            @Override
            public void selectView(View lastview, int index) {
                if(lastview == null)
                    contentNavigate(index);
            }

            @Override
            public void selectView(View view) {

            }
        };

        if(bRefresh) {
            // Posting defers the first load until after onCreateView returns, by which time
            // configurationChanged has given the RecyclerView its layout manager.
            swipeRefreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                        BulletinList(m_szCollectionId);
                                        }
                                    }
            );
        }

        // Must run on every view creation: the RecyclerView has no layout manager until this call
        // sets one, and the scroll listener depends on it.
        configurationChanged();

        return view;
    }

    /**
     * Pixel width of the default display, which already reflects the current orientation.
     */
    private int getDisplayWidth() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        configurationChanged();
    }

    /**
     * The column count is display width divided by a 250 dp cell, rounded down. For example, at
     * density 2.0 a cell is 500 px: a 1080 px portrait screen gives 2 columns and a 1920 px
     * landscape screen gives 3. At density 3.0 a 1080 px portrait screen gives 1 column, which the
     * 720 px floor raises to 2.
     */
    public void configurationChanged() {
        final int orientation = getResources().getConfiguration().orientation;
        final float scale = getContext().getResources().getDisplayMetrics().density;
        final int nWidth = 250;

        int nColumn = getDisplayWidth() / (int) (nWidth * scale);

        Log.d(".......", String.format("ORIENTATION onConfigurationChanged (%d)(%f) %d",getDisplayWidth(), scale,nColumn));

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // use the extra width of wide displays
            if (getDisplayWidth() >= 1080) {
                nColumn = Math.max(nColumn, 3);
            }

            // The adapter and the grid receive the same column count; each call replaces the
            // previous layout manager.
            recordAdapter.setSpanCount(nColumn, getDisplayWidth());
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), nColumn));
            Log.d("TAG", "Landscape !!!");
        } else {
            // use the extra width of wide displays
            if (getDisplayWidth() >= 720) {
                nColumn = Math.max(nColumn, 2);
            }

            recordAdapter.setSpanCount(nColumn, getDisplayWidth());
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), nColumn));
            Log.d("TAG", "Potrait !!!");
        }
    }

    /**
     * Opens the drawing board on the fixed "withnote" path with no UID extra, unlike
     * contentNavigate. The request goes through the host activity, so the result arrives at the
     * activity rather than this fragment.
     */
    public void CreateLocalNavigator() {
        final String szDrawing = "withnote";
        String szPath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Drawing", szDrawing));

        Log.d("............", String.format("CreateLocalNavigator DrawingBoardActivity %s", szPath));

        Intent intent = new Intent(getActivity(), DrawingBoardActivity.class);
        intent.putExtra("Filename", szPath);
        intent.putExtra("TYPE", 4);
        getActivity().startActivityForResult(intent, 23);
    }

    /**
     * Applies a drawing board result. The UID extra is the note's category, and an empty one ends
     * processing before anything is copied. A missing SyncType defaults to SYNC_EXISTS, which
     * matches none of the branches below, so only the ShareID check runs.
     */
    public void resultBulletin(Intent data) {
        final String szCategory = data.getStringExtra("UID");
        Log.d("...........", String.format("onActivityResult GENERAL %s", szCategory));
        if (StringUtils.isEmpty(szCategory)) return;
        // the board's thumbnail becomes the note's "vnote.<category>.jpg" in Outbox, where the list's rows look
        app.file.FileUtils.copyFile(GlobalVelrirel.getStorageFilename(String.format("%s/%s.%s", "Drawing", szCategory, "jpg")), GlobalVelrirel.getStorageFilename(String.format("%s/vnote.%s.%s", "Outbox", szCategory, "jpg")));

        Message2 message = GetRecord(szCategory);

        int nSyncType = data.getIntExtra("SyncType", SyncAction.SYNC_EXISTS.ordinal());
        Log.d("...........", String.format("onActivityResult nSyncType %d %d", nSyncType, SyncAction.SYNC_CREATE.ordinal()));
        // On create, the note moves to the top of the list. At position 3, for example, the row is
        // removed there and reinserted at 0. At position 0 it is updated in place, and when it is
        // not found (negative) it is inserted at 0.
        if (nSyncType == SyncAction.SYNC_CREATE.ordinal()) {
            if(message != null) {
                final int nPosition = recordAdapter.find(message.category);

                Log.d("...........", String.format("onActivityResult POSITION %s", nPosition));

                if (nPosition > 0) {
                    recordAdapter.remove(nPosition);
                    recordAdapter.notifyItemRemoved(nPosition);
                    insertRecord(message, 0);
                    recordAdapter.notifyDataSetChanged();
                } else if (nPosition == 0) {
                    updateRecord(message, nPosition, true);
                } else {
                    insertRecord(message, 0);
                    recordAdapter.notifyDataSetChanged();
                }
            } else {
                // A note not yet in the database is built from its pad file. CreateRecord returns
                // null when the pad fails to load, and then nothing is inserted.
                message = CreateRecord(szCategory);
                // 추가
                if(message != null) {
                    insertRecord(message, 0);
                    recordAdapter.notifyDataSetChanged();
                }
            }

            // Keeps the paging bound at the oldest dateRevision, the same way BulletinList does.
            if (message != null && dtRecordSyncKey.getTime() > message.dateRevision.getTime()) dtRecordSyncKey = message.dateRevision;
        } else if (nSyncType == SyncAction.SYNC_UPDATE.ordinal()) {
            if(message != null) {
                final int nPosition = recordAdapter.find(message.category);
                // find may return a negative position for a row not shown; updateRecord then
                // leaves the list alone.
                updateRecord(message, nPosition, true);
            }
        } else if (nSyncType == SyncAction.SYNC_DELETE.ordinal()) {
            if(message != null) {
                removeRecord(message);
            }
            // The list is redrawn even when no record was found to remove.
            recordAdapter.notifyDataSetChanged();
        }

        String szShareId = data.getStringExtra("ShareID");
        // Any non-empty ShareID shares the note, whichever sync type came back.
        if (!StringUtils.isEmpty(szShareId)) {
            shareBulletin(szCategory);
        }
    }

    /**
     * Builds a new Outbox record for a category with serverId "0". The non-empty serverId lets
     * insertRecord(mail, position) accept it. Returns null without touching the database when the
     * pad file fails to load. Otherwise it stores the record when a database exists and returns it
     * in either case.
     */
    private Message2 CreateRecord(String szCategory) {
        GlobalVelrirel application = (GlobalVelrirel) this.getActivity().getApplicationContext();

        final Message2 mail = new Message2();
        mail.m_key.serverId = "0";
        mail.m_key.parentId = RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), 0);
        mail.category = szCategory;

        Log.d("...............", String.format("DRAW FILENAME %s", szCategory));

        mail.sender = application.getFrom();
        mail.body = new Body();
        mail.headers = new Flags();

        final String szLocalPath = GlobalVelrirel.getStorageFilename("Drawing");

        final String szDrawPadProperty = String.format("%s.%s", szCategory, "pad");
        // createAttachment may move the file in from the Temporary folder when it is not already
        // in Drawing.
        mail.attachments.add(createAttachment(szDrawPadProperty, "Drawing", SplitType.NONE.ordinal()));

        String szDrawAudioProperty = String.format("%s.%s", szCategory, "mp3");
        mail.attachments.add(createAttachment(szDrawAudioProperty, "Drawing", SplitType.NONE.ordinal()));

        final String szDrawImageProperty = String.format("%s.%s", szCategory, "jpg");

        final String szDrawFileName = String.format("%s/%s", szLocalPath, szDrawPadProperty);
        Log.d("...............", String.format("DRAW FILENAME %s", szDrawFileName));

        final DrawingFile drawingFile = new DrawingFile(this.getContext());
        if(!drawingFile.loadFile(szDrawFileName, true)) return null;

        // attach every page file that is not attached yet
        for (PageDraw page : drawingFile.pages) {
            Log.d("...............", String.format("DRAW FILENAME [%s]", page.fileName));
            // Duplicates are matched by display name, so two pages naming the same file attach it
            // once. A page naming <category>.pad or <category>.mp3 adds nothing, because both are
            // already listed.
            if (!StringUtils.isEmpty(page.fileName)) {
                boolean bSkipped = true;
                for (int i = 0; i < mail.attachments.size(); i++) {
                    if (StringUtils.isEqualOrBothEmpty(page.fileName, mail.attachments.get(i).displayName)) {
                        bSkipped = false;
                        break;
                    }
                }

                if (bSkipped) {
                    final Attachment attachFile = createAttachment(page.fileName, "Drawing", SplitType.NONE.ordinal());
                    mail.attachments.add(attachFile);
                }
            }
        }

        Log.d("...............", String.format("DRAW FILENAME %s", "END"));

        mail.body.type = BodyType.MIME.ordinal();
        mail.body.content = null;
        // dateRevision and sentDate share one Date object; dateRevision is the value the paging
        // bound compares against.
        mail.dateRevision = mail.sentDate = new Date();

        BulletinDatabase bulletinTable = application.bulletinTable;
        if (bulletinTable != null) {
            bulletinTable.insertRecord(mail, FolderType.OUTBOX_FOLDER.ordinal());
        }

        return mail;
    }

    /**
     * Appends to the end of the list. Used by BulletinList, and rejects a null record or one with
     * an empty category.
     */
    protected void insertRecord(Message2 mail) {
        Log.d("********", String.format("FEED POSITION %s", mail == null ? "NULL" : mail.m_key.serverId));
        if(mail == null || StringUtils.isEmpty(mail.category)) {
            Log.d("********", String.format("insertRecord ERROR %s", mail == null ? "NULL" : mail.m_key.serverId));
            return;
        }
        final FeedRecord record = WithNoteFeedHelper.insertRecord(mail, "Outbox", getContext());
        record.setBridge(this.callback);
        recordAdapter.add(record);
    }

    /**
     * Unlike the appending overload, this rejects an empty serverId rather than an empty category.
     * A negative position appends; any other value inserts at that index.
     */
    protected void insertRecord(Message2 mail, int nPosition) {
        Log.d("********", String.format("FEED POSITION %s -> %d", mail == null ? "NULL" : mail.m_key.serverId, nPosition));
        if(mail == null || StringUtils.isEmpty(mail.m_key.serverId)) {
            Log.d("********", String.format("insertRecord ERROR %s", mail == null ? "NULL" : mail.m_key.serverId));
            return;
        }

        final FeedRecord record = WithNoteFeedHelper.insertRecord(mail, "Outbox", getContext());
        record.setBridge(this.callback);
        if(nPosition < 0)
            recordAdapter.add(record);
        else
            recordAdapter.insert(record, nPosition);
    }

    /**
     * Looks a note up by category in the Outbox folder; returns null when the application has no
     * database.
     */
    private Message2 GetRecord(String szCategory) {
        GlobalVelrirel application = (GlobalVelrirel) this.getActivity().getApplicationContext();

        BulletinDatabase bulletinTable = application.bulletinTable;
        if (bulletinTable != null) {
            return bulletinTable.selectRecord(szCategory, FolderType.OUTBOX_FOLDER.ordinal());
        }

        return null;
    }

    /**
     * Takes effect for bRefresh only if called before onCreateView; arguments read in onCreate can
     * still override the intent type and listener.
     */
    public void setBundle(int nIntent, SyncListener listener, boolean bRefresh) {
        this.nIntentType = nIntent;
        this.mainCallback = listener;
        this.bRefresh = bRefresh;
    }

    public void setOrganization(int nOrgnizeID) {
        m_nOrganizeID = nOrgnizeID;
    }

    /**
     * Shows the login dialog only while the application reports offline; its outcome reaches
     * licenseHander.
     */
    private void authLoginNavigator() {
        Log.d("...........", String.format("GENERAL USER ContactViewer %d", 6));

        GlobalVelrirel application = (GlobalVelrirel) this.getActivity().getApplicationContext();
        if (application.IsOnline()) {
            return;
        }

        authLogin = application.showLoginDialog(this.getActivity(), licenseHander);
    }

    /**
     * Appends one page of records older than dtRecordSyncKey. It never clears the adapter;
     * onRefresh does that and resets dtRecordSyncKey first. It always returns 0 and always ends
     * the refresh spinner, even without a database.
     */
    private int BulletinList(String szCollectionId) {
        GlobalVelrirel application = (GlobalVelrirel) this.getActivity().getApplicationContext();

        BulletinDatabase bulletinTable = application.bulletinTable;    // mail list database
        if (bulletinTable != null) {
            int nSyncKey = 0;
            // If the INBOX folder holds any records, the writing list is read; otherwise the
            // Outbox list is read. Both queries use the same nickname, date bound and page size.
            long nCount = bulletinTable.GetRecordCount(FolderType.INBOX_FOLDER);
            ArrayList<Message2> mails = (nCount > 0) ?
                    bulletinTable.GetRecordWritingList(CommonVariables.m_szNickName, dtRecordSyncKey, application.m_nReceiveRecords, true) :
                    bulletinTable.GetRecordOutboxList(CommonVariables.m_szNickName, dtRecordSyncKey, application.m_nReceiveRecords, true);


            Log.d(".........", String.format("BULLETIN ........... %d", mails.size()));

            if (mails != null && mails.size() > 0) {
                for (Message2 mail : mails) {
                    // Each record pulls the bound back to the oldest dateRevision seen, so the
                    // next call starts below this page.
                    if (dtRecordSyncKey.getTime() > mail.dateRevision.getTime()) {
                        dtRecordSyncKey = mail.dateRevision;
                    }
                    insertRecord(mail);
                    nSyncKey++;
                }
                recordAdapter.notifyDataSetChanged();
            }

            // A full page keeps load-more enabled and a short one disables it. With
            // m_nReceiveRecords at 20, for example, 20 rows leave it on, while 7 rows or an empty
            // page turn it off.
            bottomEnd((nSyncKey < application.m_nReceiveRecords) ? false : true);
        }

        refreshEnd();

        return 0;
    }


    public boolean IsRefreshing() {
        // Reports false before the view, and with it the swipe layout, exists.
        return swipeRefreshLayout != null ? swipeRefreshLayout.isRefreshing() : false;
    }
    public void setRefreshing(boolean bRefreshing) {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(bRefreshing);
    }

    /**
     * The background step only logs and returns null. moreLists runs in onPostExecute on the main
     * thread, so the page is read there.
     */
    @Override
    public void onLoadMore() {
        Log.d(".........", String.format("LOAD MODE %d", 0));
        new AsyncTask<Void, Void, List<CellTemplate>>() {
            @Override
            protected List<CellTemplate> doInBackground(Void... params) {
                Log.d(".........", String.format("LOAD MODE %d", 1));
                return null;
            }

            @Override
            protected void onPostExecute(List<CellTemplate> list) {
                super.onPostExecute(list);
                moreLists();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.d(".........", String.format("LOAD MODE %d", 1));
            }
        }.execute();
    }

    @Override
    public void onRefresh() {
        // The bound must be reset before BulletinList runs; otherwise the cleared list would
        // restart below the oldest record loaded before.
        dtRecordSyncKey = DateUtil.FUTURE_DATE;
        recordAdapter.clear();
        recordAdapter.notifyDataSetChanged();
        BulletinList(m_szCollectionId);
    }

    private void moreLists() {
        // The Handler is bound to the calling thread's looper; the next page loads 100 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BulletinList(m_szCollectionId);
            }
        }, 100);   // the 2nd param is mills seconds
    }

    /**
     * Deletes every file in the folder whose name starts with strFilename. For example, "abc"
     * removes both "abc.pad" and "abcd.jpg". Does nothing for an empty folder path or a folder
     * that does not exist.
     */
    private void deleteFiles(String strDir, String strFilename) {
        if (StringUtils.isEmpty(strDir)) return;

        File filedir = new File(strDir);
        if (!filedir.exists()) return;

        File files[] = filedir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().indexOf(strFilename, 0) == 0) {
                files[i].delete();
            }
        }
    }

    /**
     * Reads the pad to find its first page's file and deletes that file together with the note's
     * thumbnail. Nothing is deleted when the pad cannot be loaded or has no first page, so this
     * must run before the pad itself is removed.
     */
    public void deleteFiles(String szDrawingPath, String szThumbPath, String szCategory) {
        final DrawingFile drawingFile = new DrawingFile(this.getContext());
        final String szDrawPath = String.format("%s/%s.%s", szDrawingPath, szCategory, "pad");
        if(drawingFile.loadFile(szDrawPath, false)) {
            PageDraw page = drawingFile.getPage(0);
            if(page != null) {
                final String szThumbFile = String.format("%s/%s.%s", szThumbPath, szCategory, "jpg");
                if(!StringUtils.isEmpty(page.fileName)) deleteFile(String.format("%s/%s", szDrawingPath, page.fileName));

                deleteFile(szThumbFile);
            }
        }
    }

    /**
     * A missing file is ignored, and the outcome of delete is not checked.
     */
    private void deleteFile(String szFilename) {
        File file = new File(szFilename);
        if (file.exists()) file.delete();
    }

    public void contentNavigate(int nPosition) {
        Log.d(".........", String.format("CONTENT POSITION : %d", nPosition));

        // The row's tag is taken to be the Message2 it was built from; nPosition indexes the
        // adapter.
        FeedRecord cellTemplateEx = recordAdapter.get(nPosition);
        Message2 message = (Message2) cellTemplateEx.getTag();

        // In pick mode the category goes back to the host with RESULT_OK and the host closes.
        // Otherwise the board opens on this note's UID.
        if((nIntentType & 4) != 0) {
            Intent intent = new Intent();
            intent.putExtra("UID", message.category);

            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            final String szDrawing = "withnote";
            String szPath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Drawing", szDrawing));

            Log.d("............", String.format("UpdateNavigate %s", szPath));

            Intent intent = new Intent(getActivity(), DrawingBoardActivity.class);
            intent.putExtra("Filename", szPath);
            intent.putExtra("TYPE", 4);
            intent.putExtra("UID", message.category);
            this.getActivity().startActivityForResult(intent, 23);
        }
    }

    @Override
    public void onDestroy() {
        // Resets the sync keys, empties the adapter and detaches it so the RecyclerView no longer
        // holds the list.
        nUpperSyncKey = 0;
        nLowerSyncKey = 0;

        if (recordAdapter != null) { recordAdapter.clear(); }
        Log.d(".......", String.format("DESTROYED %d", nLowerSyncKey));

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    /**
     * Hides the loading row if it is shown, then records whether another page may be requested.
     */
    private void bottomEnd(boolean bResult) {
        if (recordAdapter != null) {
            if (recordAdapter.getMoreLoding()) { recordAdapter.dismissLoading(); }
            recordAdapter.setMore(bResult);
        }
    }

    /**
     * Called after every page load; the swipe spinner stops 100 ms later.
     */
    public void refreshEnd() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 100);   // the 2nd param is mills seconds
    }

    /**
     * A negative position is ignored. The existing FeedRecord is refilled from the record and
     * written back at the same index.
     */
    protected void updateRecord(Message2 mail, int nPosition, boolean bNotify) {
        if(nPosition < 0) return;

        final FeedRecord record = recordAdapter.get(nPosition);
        WithNoteFeedHelper.updateRecord(mail, "Outbox", record, getContext());
        recordAdapter.update(record, nPosition);
        if (bNotify) recordAdapter.notifyDataSetChanged();
    }

    public void removeRecord(Message2 message) {
        Log.d("........", String.format("REMOVED (%s) %s", message.category, message.m_key.serverId));

        // The list row goes only when the category is found. The database record and files are
        // removed only when a database exists.
        final int nPosition = recordAdapter.find(message.category);
        Log.d("........", String.format("REMOVED (%s) %s %d", message.category, message.m_key.serverId, nPosition));
        if(nPosition >= 0) {
            recordAdapter.remove(nPosition);
            recordAdapter.notifyItemRemoved(nPosition);
        }

        GlobalVelrirel application = (GlobalVelrirel) this.getActivity().getApplicationContext();
        BulletinDatabase bulletinTable = application.bulletinTable;
        if (bulletinTable != null) {
            bulletinTable.deleteRecord(message.category, CommonVariables.m_szNickName, FolderType.OUTBOX_FOLDER.ordinal());
            final String szDrawingPath = GlobalVelrirel.getStorageFilename("Drawing");
            final String szThumbnailPath = GlobalVelrirel.getStorageFilename("Thumbnail");
            // deleteFiles reads the pad to find the page file, so it runs before the pad is
            // deleted just below.
            deleteFiles(szDrawingPath, szThumbnailPath, message.category);

            final String szPadPath = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename("Drawing"), message.category, "pad");
            deleteFile(szPadPath);

            final String szAudioPath = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename("Drawing"), message.category, "pcm");
            deleteFile(szAudioPath);

            final String szThumbImagePath = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename("Thumbnail"), message.category, "jpg");
            deleteFile(szThumbImagePath);
        }
    }

    /**
     * Opens the content editor for an Outbox note. Unlike the drawing board, it starts from the
     * fragment, so its result returns to this fragment. An unknown category only logs.
     */
    private void shareBulletin(String szCloudboardUID) {
        GlobalVelrirel application = (GlobalVelrirel) this.getActivity().getApplicationContext();
        Message2 message = application.bulletinTable.selectRecord(szCloudboardUID, FolderType.OUTBOX_FOLDER.ordinal());

        Log.d(".........", String.format("ShareID : %s", szCloudboardUID));

        if (message != null) {
            message.status = 2;
            Intent intent = new Intent(this.getActivity(), CloudboardContentEditor.class);
            intent.putExtra("ID", message.m_key.serverId);
            // The inbox id travels as a decimal string, not an int extra.
            intent.putExtra("Inbox", String.format("%d", message.headers.inboxId));
            intent.putExtra("IndexPage", 4);
            intent.putExtra("Type", 0);
            intent.putExtra("UID", message.category);
            startActivityForResult(intent, 23);
        } else {
            Log.d(".........", String.format("NOT ShareID : %s", szCloudboardUID));
        }
    }

    /**
     * Builds an attachment for a file in the given storage folder. If the file is there, its size
     * is recorded and isInline is false. Otherwise a file of the same name in Temporary is renamed
     * into the folder and marked inline. When neither exists, size and isInline keep their
     * defaults. fileReference always points under the virtual temporary path.
     */
    private Attachment createAttachment(String fileTitle, String szFolder, int splitType) {
        String returnString = fileTitle;
        String filename = String.format("%s/%s", GlobalVelrirel.getStorageFilename(szFolder), returnString);
        File sourceFile = new File(filename);
        Attachment attachment = new Attachment();
        attachment.displayName = returnString;
        attachment.fileReference = String.format("%s/%s", getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH), returnString);
        attachment.method = splitType;
        if (sourceFile.exists()) {
            attachment.estimatedSize = sourceFile.length();
            attachment.isInline = false;
        } else {
            // move the file over from the temporary folder
            String szSourceFilename = GetTemporaryFile(returnString);
            Log.d("..........", String.format("FILERENAME %s %s", filename, szSourceFilename));

            File file = new File(szSourceFilename);
            if (file.exists()) {
                file.renameTo(sourceFile);
                attachment.estimatedSize = sourceFile.length();
                attachment.isInline = true;
            }
        }

        return attachment;
    }

    /**
     * Storage path of the given name inside the Temporary folder.
     */
    private String GetTemporaryFile(String szFilename) {
        final String szTemporaryName = String.format("%s/%s", "Temporary", szFilename);
        return GlobalVelrirel.getStorageFilename(szTemporaryName);
    }

}
