/*
 * Shows one account's bulletin records in a refreshable grid, merging rows read from the app's
 * local bulletin table with rows returned by a remote search. setAuthRecord stores the account and
 * posts PushUploadList, which inserts local rows and then, when the local page is short or a
 * refresh is wanted, calls RestRequest. RestRequest builds a fresh ThumbnailLoader whose results
 * come back one record at a time through the mAfterDown handler. Both paths share nUpperSyncKey
 * and nLowerSyncKey, the newest and oldest keys shown, which decide where each row goes and where
 * the next search starts. Swipe-to-refresh searches above the upper key, and scrolling to the end
 * pages below the lower key.
 */
package net.velrirel.framework.withnote;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.util.Base64Strings;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import app.service.contact.FolderType;
import app.mail.activesync.Message2;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactActivity;
import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.Workgroup.MemberListViewer;
import net.velrirel.framework.controls.UserItemCommandLayout;
import net.velrirel.framework.items.TaskItem;
import net.velrirel.framework.withnote.framework.LoadMoreListener;
import net.velrirel.framework.withnote.framework.WithNoteAdapter;
import net.velrirel.framework.withnote.framework.WithNoteFeedHelper;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the adapter's load-more listener (onLoadMore pages older rows) and as the swipe listener
 * (onRefresh searches newer rows); onCreateView must run before any method that touches views or
 * the adapter.
 */
public class OwnerBulletinFragment extends Fragment implements LoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private WithNoteAdapter recordAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    private FrameLayout contentLayout;
    private TextView inappTextView;
    private TextView contentText;
    private TextView descriptionText;

    /**
     * Copied from app.IsOnline() in onCreateView and replaced by resetContentLoad; decides the
     * empty-state text and what a tap on the logo does.
     */
    private boolean bOnline = false;

    public SwipeRefreshLayout swipeRefreshLayout;

    private boolean loading = true;

    /**
     * Built in onCreateView and attached to every FeedRecord through setBridge, so each row's tap
     * reaches contentNavigate.
     */
    public ItemCallback callback = null;
    private ImageView logoImage;
    private Button subscribeIcon;

    /**
     * Set to SYNC_DELETE by DeleteRecord.
     */
    protected SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;

    /**
     * Highest sync key shown; 0 means nothing is loaded yet, which also keeps the empty-state
     * layout visible in refreshEnd. Refresh searches start from this key.
     */
    protected long nUpperSyncKey = 0;
    /**
     * Lowest sync key shown; 0 marks an empty list, so the next key seeds both bounds. Load-more
     * searches start from this key.
     */
    protected long nLowerSyncKey = 0;

    /**
     * Counts records newer than nUpperSyncKey received during the current remote request;
     * restReset and message 1 set it back to 0, and while it is 0 a finished record leaves the
     * list open for more.
     */
    protected int nStartPosition = 0;
    /**
     * Passed back as the second argument of every mainCallback.connectStatus call from mAfterDown.
     */
    protected int nIntentType = 0;
    /**
     * Passed to WithNoteFeedHelper for each row; a value above 0 also selects the organization
     * login in restReset.
     */
    protected int m_nOrganizeID = 0;

    protected SyncListener mainCallback;

    private String m_szClass = "Channel";

    /**
     * Snapshot of the account's subscribeFlag taken in setAuthRecord, compared later by
     * getDataSync.
     */
    protected int nSubscribe = 0;

    /**
     * True only while the shown account's nickname matches the signed-in host; then each
     * downloaded record is also saved to the local bulletin table.
     */
    protected boolean bOwner = true;

    /**
     * Replaced by every restReset; once non-null, the no-argument RestRequest returns without
     * doing anything.
     */
    public net.velrirel.framework.sync.ThumbnailLoader restConnect;

    private ContactsSyncer restContact;

    /**
     * Login dialog returned by showLoginDialog when the user row is tapped offline; resetLogin
     * resets it while it is showing.
     */
    private net.velrirel.framework.Setup.LoginDialog authLogin;

    private Contact authRecord;

    /**
     * Nickname captured in setAuthRecord after normalizing; contactRequest fetches by it and
     * displayContact writes it back to the fetched contact.
     */
    private String szNickname;

    // bottomEnd
    private void bottomEnd(boolean bMore) {
        if (recordAdapter == null)
            return;

        if (recordAdapter.getMoreLoding())
            recordAdapter.dismissLoading();

        recordAdapter.setMore(bMore);
    }

    /**
     * Receives ContactsSyncer results from contactRequest. Code 2 stores the fetched contact and
     * displays it. Code 0 only continues when authRecord is null, and then displayContact gets
     * null and returns. Code 1 and any other code are ignored.
     */
    Handler mContactDown = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 0:
                    if (null != authRecord)
                        return;

                    break;

                case 1:
                    return;

                case 2:
                    authRecord = (Contact)msg.obj;
                    break;

                default:
                    return;
            }

            displayContact(authRecord);
        }
    };

    // getAuthRecord
    public Contact getAuthRecord() {
        if (authRecord == null) {
            CommonVariables app = (GlobalVelrirel) this.getActivity().getApplicationContext();
            if (app.getAuthRecord() != null) {
                authRecord = app.getAuthRecord().toSyncItem();

                if (!StringUtils.isEmpty(authRecord.m_key.serverId))
                    authRecord.nickname = authRecord.m_key.serverId;
                else if (!StringUtils.isEmpty(authRecord.nickname))
                    authRecord.m_key.serverId = authRecord.nickname;
            }
        }

        return authRecord;
    }

    /**
     * Returns authRecord as is, without the lazy build of getAuthRecord.
     */
    public Contact getRecord() {
        return authRecord;
    }

    // setAuthRecord
    public void setAuthRecord(Contact authCord) {
        Log.d(".........", String.format("2NICKNAME :.. %s %s", authCord.m_key.serverId, authCord.nickname));

        if (!StringUtils.isEmpty(authCord.m_key.serverId))
            authCord.nickname = authCord.m_key.serverId;
        else if (!StringUtils.isEmpty(authCord.nickname))
            authCord.m_key.serverId = authCord.nickname;

        szNickname = authCord.nickname;

        authRecord = authCord.copy();

        // Snapshot for getDataSync, which later compares it to the copy's flag.
        nSubscribe = authRecord.subscribeFlag;

        Log.d(".........", String.format("2NICKNAME :.. %s %s", authRecord.m_key.serverId, authRecord.nickname));

        // Posting defers the local load to the UI queue; it starts with bFresh true, so a remote
        // search always follows.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                PushUploadList(nUpperSyncKey, false, true);
            }
        });

        resetUserLayout(this.getView());
    }

    /**
     * Returns SYNC_EXISTS when the snapshot equals the account's current flag. Otherwise it
     * returns SYNC_CREATE if the snapshot was 0 and SYNC_DELETE if not. For example, a snapshot of
     * 0 and a flag of 1 give SYNC_CREATE.
     */
    public SyncAction getDataSync() {
        SyncAction nSync = SyncAction.SYNC_EXISTS;

        if (nSubscribe != authRecord.subscribeFlag) {
            if (nSubscribe == 0)
                nSync = SyncAction.SYNC_CREATE;
            else
                nSync = SyncAction.SYNC_DELETE;
        }

        return nSync;
    }

    public Button getSubscribeIcon() {
        return subscribeIcon;
    }

    // setBundle
    public void setBundle(int nTypeIntent, SyncListener callback) {
        nIntentType = nTypeIntent;
        mainCallback = callback;
    }

    public void setOrganization(int nTypeOrganize) {
        m_nOrganizeID = nTypeOrganize;
    }

    /**
     * Changes the logo and texts only when online; offline the layout keeps its inflated defaults.
     */
    private void setContentMessageLayout() {
        if (bOnline) {
            logoImage.setImageResource(R.drawable.round_uploader);
            contentText.setText(getString(R.string.LOGIN_READY_MESSAGE));
            descriptionText.setText(getString(R.string.MSG_UPLOAD_YOUR_NOTE));
        }
    }

    /**
     * Shows the empty-state layout only while no key is known (nUpperSyncKey is 0). The spinner is
     * stopped 10 ms later through a Handler on the calling thread's looper.
     */
    public void refreshEnd() {
        if (nUpperSyncKey > 0 && contentLayout.getVisibility() != View.INVISIBLE)
            contentLayout.setVisibility(View.INVISIBLE);
        else if (nUpperSyncKey == 0 && contentLayout.getVisibility() != View.VISIBLE)
            contentLayout.setVisibility(View.VISIBLE);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 10);
    }

    @Override
    public void onRefresh() {
        RefreshRequest();
    }

    // setRefreshing
    public void setRefreshing(boolean bFresh) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(bFresh);
    }

    public boolean IsRefreshing() {
        return (swipeRefreshLayout != null) ? swipeRefreshLayout.isRefreshing() : false;
    }

    /**
     * Always starts a newest-first search, even when a loader already exists.
     */
    public void RefreshRequest() {
        RestRequest(false);
    }

    /**
     * Starts only the first search: it returns as soon as any loader exists. Otherwise it shows
     * the spinner and searches from the upper key.
     */
    public void RestRequest() {
        Log.d(".........", String.format("REST REQUEST : %d", 0));

        if (restConnect != null) {
            return;
        }

        Log.d(".........", String.format("REST REQUEST : %d", 1));

        if (swipeRefreshLayout != null) {
            Log.d(".........", String.format("REST REQUEST : %d", 2));

            setRefreshing(true);
            RestRequest(false);
        }

        Log.d(".........", String.format("REST REQUEST : %d", 3));
    }

    /**
     * Remembers whether the latest search paged older rows (true) or fetched newer ones (false).
     */
    protected boolean m_bLastQuery = false;

    // RestRequest
    public void RestRequest(boolean bLast) {
        GlobalVelrirel app = (GlobalVelrirel) this.getActivity().getApplicationContext();

        if (!app.IsOnline()) {
            refreshEnd();
            return;
        }

        m_bLastQuery = bLast;

        if (!bLast) {
            String szSince = String.format("%d", nUpperSyncKey);

            restReset();

            restConnect.SetCollectionId(getAuthRecord().nickname);
            restConnect.PostSearch(restConnect.GetConnectUrl("Search"), 0, szSince, m_bLastQuery);

            Log.d("..........", String.format("RestRequest (%s) -> %s", szSince, restConnect.GetConnectUrl("Search")));
        } else {
            String szSince = String.format("%d", nLowerSyncKey);

            restReset();

            restConnect.SetCollectionId(getAuthRecord().nickname);
            restConnect.PostSearch(restConnect.GetConnectUrl("Search"), 0, szSince, m_bLastQuery);
        }

        Log.d("..........", String.format("RestRequest -> (%s) (%d) (%d) -> %s", getAuthRecord().nickname, nUpperSyncKey, nLowerSyncKey, restConnect.GetConnectUrl("Search")));
    }

    /**
     * Column count is the display width in pixels divided by 250 dp converted to pixels. For
     * example, width 1080 at density 3 gives 1080 / 750 = 1, which portrait raises to 2 because
     * the width is at least 720. Landscape at 2340 px gives 3. Swapping in a GridLayoutManager
     * still satisfies the scroll listener's LinearLayoutManager cast, because GridLayoutManager
     * extends it.
     */
    public void configurationChanged() {
        boolean lstatus;
        int nOrientation = getResources().getConfiguration().orientation;

        float fScale = getContext().getResources().getDisplayMetrics().density;

        int nCcolumn = (getDisplayWidth() / ((int)(250.0f * fScale)));

        Log.d(".......", String.format("ORIENTATION onConfigurationChanged (%d)(%f) %d", getDisplayWidth(), fScale, nCcolumn));

        if (nOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // land
            if (getDisplayWidth() >= 1080)
                nCcolumn = Math.max(nCcolumn, 3);
            recordAdapter.setSpanCount(nCcolumn, getDisplayWidth());
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), nCcolumn));

            lstatus = true;
        } else {
            if (getDisplayWidth() >= 720)
                nCcolumn = Math.max(nCcolumn, 2);
            recordAdapter.setSpanCount(nCcolumn, getDisplayWidth());
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), nCcolumn));

            lstatus = false;
        }

        Log.d("TAG", lstatus ? "Landscape !!!" : "Potrait !!!");
    }

    /**
     * Width in pixels of the default display of the activity's window manager.
     */
    private int getDisplayWidth() {
        Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        return display.getWidth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and the adapter are wired before configurationChanged at the end, which needs both
        // recordAdapter and recyclerView.
        View rootView = inflater.inflate(R.layout.with_owner_bulletin_viewer, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);

        WithNoteAdapter adapter = new WithNoteAdapter(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLinearLayoutManager);

        GlobalVelrirel app = (GlobalVelrirel) this.getActivity().getApplicationContext();

        bOnline = app.IsOnline();

        contentLayout = (FrameLayout) rootView.findViewById(R.id.content_view);

        inappTextView = (TextView) rootView.findViewById(R.id.inapp_label);
        inappTextView.setText(getString(R.string.MSG_PURCHASE_MESSAGE));
        inappTextView.setVisibility(View.INVISIBLE);

        contentText = (TextView) rootView.findViewById(R.id.content_text);
        descriptionText = (TextView) rootView.findViewById(R.id.description_label);

        recordAdapter = adapter;
        recordAdapter.setLoadMoreListener(this);
        // When the last visible position reaches the final adapter item, shows the loading footer
        // unless it is already showing. For example, with 20 items, position 19 satisfies 19 >=
        // 19.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                Log.d(".......", String.format("SCROLLED: %d %d", llm.findLastVisibleItemPosition(), recordAdapter.getItemCount()));

                if (llm.findLastVisibleItemPosition() >= recordAdapter.getItemCount() - 1) {
                    if (!recordAdapter.getMoreLoding()) {
                        recordAdapter.showLoading();
                    }

                    Log.d(".......", String.format("SCROLLED: SHOW %d %d", dx, dy));
                }
            }
        });

        // Starts with the list open for more rows until a short page or the end of the search
        // calls bottomEnd(false).
        recordAdapter.setMore(true);

        setUserLayout(rootView);

        logoImage = (ImageView) rootView.findViewById(R.id.logo_image);
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoSelectNavigate();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // Rows report taps through selectView(view, position); only a null view opens the content
        // at that position.
        callback = new ItemCallback() {
            @Override
            public boolean IsLastItem(CellTemplate cell) {
                return false;
            }

            @Override
            public void selectView(View view) {
            }

            @Override
            public void setChecked(CellTemplate cell, boolean bCheck) {
            }

            @Override
            public void selectView(View view, int nPosition) {
                if (view == null)
                    contentNavigate(nPosition);
            }
        };

        setContentMessageLayout();

        // The empty-state layout starts visible only when offline.
        contentLayout.setVisibility(bOnline ? View.INVISIBLE : View.VISIBLE);

        configurationChanged();

        return rootView;
    }

    /**
     * Tapping the user row opens account details or the login dialog; tapping the subscribe button
     * forwards to mainCallback.
     */
    public void setUserLayout(View rootView) {
        GlobalVelrirel app = (GlobalVelrirel)this.getActivity().getApplicationContext();

        UserItemCommandLayout userLayout = (UserItemCommandLayout) rootView.findViewById(R.id.user_layout);
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserInformation();
            }
        });

        subscribeIcon = (Button) rootView.findViewById(R.id.subscribe_icon);
        subscribeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribeAction();
            }
        });

    }

    /**
     * Online, the row shows the account's full name and nickname and a photo URL built from the
     * nickname and imageSync; bExist is true only when imageSync is above 0. Offline, it shows a
     * login prompt with no URL. Both cases cache the photo under "Photo/<nickname>".
     */
    public void resetUserLayout(View rootView) {
        GlobalVelrirel app = (GlobalVelrirel) this.getActivity().getApplicationContext();

        UserItemCommandLayout userLayout = (UserItemCommandLayout) rootView.findViewById(R.id.user_layout);

        if (app.IsOnline()) {
            int nPhotoVer = getAuthRecord().imageSync;

            boolean bExist = (nPhotoVer > 0);

            String szPrefix = "Friends";

            String szPhotoUrl = net.velrirel.framework.sync.UrlBuilder.getPhotoUrl(getAuthRecord().nickname, nPhotoVer, szPrefix, true, rootView.getContext());

            LoadRequest request = new LoadRequest(szPhotoUrl,
                    GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", getAuthRecord().nickname)),
                    nPhotoVer, null, rootView.getContext(), R.drawable.user, bExist);

            TaskItem taskItem = new TaskItem(getAuthRecord().fullName, getAuthRecord().nickname, request);

            Log.d("---------------", String.format("..UserItemInsert FULLNAME EXIST %d -> %s -> %s", nPhotoVer, getAuthRecord().fullName, getAuthRecord().nickname));

            userLayout.setObject(taskItem);
        }
        else
        {
            LoadRequest request = new LoadRequest(null, GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", getAuthRecord().nickname)), 1, null, rootView.getContext(), R.drawable.user, false);

            TaskItem taskItem = new TaskItem(getString(R.string.login), getString(R.string.MSG_SHARE_CONTENT), request);

            Log.d("---------------", String.format("..UserItemInsert FULLNAME USERBACK %d -> %s -> %s", 1, getAuthRecord().fullName, getAuthRecord().nickname));

            userLayout.setObject(taskItem);
        }

    }

    /**
     * Reads up to m_nReceiveRecords local rows from nSinceKey, and only when the shown account is
     * the signed-in host. Each row widens the key range and picks its place. For example, from an
     * empty list, keys 50, 40 and 60 go top (bounds 50/50), append (lower 40), then top (upper
     * 60). A later key 45 reuses the last index, 0. Returns the number of rows inserted.
     */
    public int PushUploadList(final long nSinceKey, final boolean bLoadMore, final boolean bFresh) {
        Log.d("..........", String.format("...PushUploadList. -> %d %d", nUpperSyncKey, nLowerSyncKey));

        GlobalVelrirel app = (GlobalVelrirel) this.getActivity().getApplicationContext();

        if (authRecord != null)
            Log.d("..........", String.format("...PushUploadList. -> (%s) %s", authRecord.nickname, app.getAuthRecord().host));

        int nCont = 0;

        // Cleared first, so bOwner stays true only while the viewed account matches the host.
        bOwner = false;

        if (app.bulletinTable != null && authRecord != null && StringUtils.isEqualOrBothEmpty(authRecord.nickname, app.getAuthRecord().host)) {
            Log.d("..........", String.format("...PushUploadList. -> %s %s", authRecord.nickname, app.getAuthRecord().host));

            bOwner = true;

            ArrayList<Message2> recordList = app.bulletinTable.GetUploadRecordList(app.getAuthRecord().host, nSinceKey, app.m_nReceiveRecords, bLoadMore);

            long nSyncKey;

            if (recordList != null && recordList.size() > 0) {
                Log.d("..........", String.format("...PushUploadList. (%d) -> %d %d", recordList.size(), nUpperSyncKey, nLowerSyncKey));

                // keeps its value while a record falls inside the known key range
                int nIndex = 0;

                contentLayout.setVisibility(View.INVISIBLE);

                for (Iterator<Message2> iter = recordList.iterator(); iter.hasNext(); ) {
                    Message2 record = iter.next();

                    Log.d("..........", String.format("...PushUploadList.  POSITION (%d) -> %s", nCont, record.szRecordSyncID));

                    // Long.parseLong throws on a non-numeric key; keys of 0 or below are skipped
                    // and not counted.
                    nSyncKey = Long.parseLong(record.szRecordSyncID);

                    if (nSyncKey <= 0)
                        continue;

                    if (nLowerSyncKey == 0) {
                        nUpperSyncKey = nLowerSyncKey = nSyncKey;
                        nIndex = 0;
                    }
                    else
                    if (nSyncKey <= nUpperSyncKey) {
                        if (nSyncKey < nLowerSyncKey) {
                            nLowerSyncKey = nSyncKey;
                            nIndex = -1;
                        }
                    } else {
                        nUpperSyncKey = nSyncKey;
                        nIndex = 0;
                    }

                    nCont++;
                    insertRecord(record, nIndex);
                }

                Log.d("..........", String.format("...PushUploadList COUNT.. (%d) -> %d %d", nCont, nUpperSyncKey, nLowerSyncKey));

                recordAdapter.notifyDataSetChanged();

                Log.d("..........", String.format("...PushUploadList.. (%d) -> %d %d", nCont, nUpperSyncKey, nLowerSyncKey));
            }

            // Only a full local page leaves more to load; for example, 20 of a page size of 20
            // keeps the list open.
            if (bLoadMore) {
                // bottomEnd
                bottomEnd((nCont >= app.m_nReceiveRecords));
            }
        }

        Log.d("..........", String.format("...PushUploadList... (%d) -> %d %d", 0, nUpperSyncKey, nLowerSyncKey));

        // The remote search runs on a refresh or whenever the local rows fell short of a page, and
        // pages older rows when bLoadMore is set.
        if (bFresh || app.m_nReceiveRecords > nCont) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    RestRequest(bLoadMore);
                }
            });
        }

        return nCont;
    }

    // insertRecord
    protected void insertRecord(Message2 record) {
        Log.d("********", String.format("FEED POSITION %s", (record != null) ? record.m_key.serverId: "NULL"));

        if (record != null && !StringUtils.isEmpty(record.m_key.serverId)) {
            FeedRecord feedRecord = WithNoteFeedHelper.insertRecord(record, "Inbox", m_nOrganizeID, getContext());

            feedRecord.setBridge(callback);

            recordAdapter.add(feedRecord);
        } else
            Log.d("********", String.format("insertRecord ERROR %s", (record != null) ? record.m_key.serverId: "NULL"));
    }

    /**
     * Rewrites the FeedRecord already at nFindIndex in place; a negative index is ignored. Without
     * bFresh, the caller must notify the adapter later.
     */
    protected void updateRecord(Message2 record, int nFindIndex, int nPosition, boolean bFresh) {
        if (nFindIndex < 0)
            return;

        FeedRecord feedRecord = recordAdapter.get(nFindIndex);

        WithNoteFeedHelper.updateRecord(record, "Inbox", m_nOrganizeID, feedRecord, getContext());

        recordAdapter.update(feedRecord, nFindIndex);

        if (bFresh)
            recordAdapter.notifyDataSetChanged();
    }

    // insertRecord
    protected void insertRecord(Message2 record, int nPosition) {
        Log.d("********", String.format("FEED POSITION %s -> %d", (record != null) ? record.m_key.serverId: "NULL", nPosition));

        if (record != null && !StringUtils.isEmpty(record.m_key.serverId)) {
            FeedRecord feedRecord = WithNoteFeedHelper.insertRecord(record, "Inbox", m_nOrganizeID, getContext());

            feedRecord.setBridge(callback);

            if (nPosition < 0)
                recordAdapter.add(feedRecord);
            else
                recordAdapter.insert(feedRecord, nPosition);
        } else
            Log.d("********", String.format("insertRecord ERROR %s", (record != null) ? record.m_key.serverId: "NULL"));
    }

    // removeRecord
    public void removeRecord(SyncRecord record) {
        int nFindIndex = recordAdapter.find(record.m_key.serverId);

        if (nFindIndex >= 0) {
            recordAdapter.remove(nFindIndex);
            recordAdapter.notifyItemRemoved(nFindIndex);
        }
    }

    /**
     * Handles ThumbnailLoader messages: 0 ends a request, 1 reports a status, 2 carries one
     * record, and any negative code is a failure. Each message runs on the UI thread, so the key
     * bounds and the adapter change only here and in PushUploadList.
     */
    Handler mAfterDown = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            long lKey;

            switch (msg.what) {
                case 0:
                    if (restConnect != null) {
                        restConnect.interrupt();

                        // bottomEnd
                        if (restConnect.GetLessThan() && !restConnect.IsSearchContinue())
                            bottomEnd(false);
                        else if (nStartPosition == 0)
                            bottomEnd(true);
                    }

                    // refreshEnd
                    refreshEnd();

                    if (mainCallback != null) {
                        int nResponseCode = restConnect.GetResponseCode();

                        // An HTTP response code of 401 or above is reported as -1; any other code
                        // reports 0, the message code.
                        mainCallback.connectStatus(((nResponseCode >= 401) ? -1 : msg.what), nIntentType);
                    }

                    recordAdapter.notifyDataSetChanged();

                    return;

                case 1:
                    nStartPosition = 0;

                    if (mainCallback != null && !swipeRefreshLayout.isRefreshing())
                        mainCallback.connectStatus(msg.what, nIntentType);

                    return;

                case 2:
                    Message2 record = (Message2)msg.obj;

                    lKey = Long.parseLong(record.szRecordSyncID);

                    // A delete notice removes the row only when the record's status is 1, and
                    // never inserts anything.
                    if (msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
                        if (record.m_key.status == 1) {
                            // removeRecord
                            removeRecord(record);
                        }

                        return;
                    }

                    if (nStartPosition == 0)
                        bottomEnd(true);

                    // Records are matched by serverId, so a record already listed is updated
                    // rather than duplicated.
                    int nFindIndex = recordAdapter.find(record.m_key.serverId);

                    GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();

                    int nPosition = -1;

                    // New row: its subject, body and headers are Base64-decoded before storing and
                    // showing. A first key goes on top, and a key above the upper bound also goes
                    // on top and counts in nStartPosition. Any other key keeps nPosition at -1 and
                    // appends, because nFindIndex is negative here. For example, with bounds 80 to
                    // 120, key 130 goes on top, while 70 and 100 append.
                    if (nFindIndex < 0) {
                        record.subject = Base64Strings.decodeBase64(record.subject);
                        record.body.content = Base64Strings.decodeBase64(record.body.content);
                        record.headers.value = Base64Strings.decodeBase64(record.headers.value);

                        if (bOwner)
                            app.bulletinTable.addRecord(record, FolderType.SENT_FOLDER.ordinal());

                        if (nLowerSyncKey == 0) {
                            nUpperSyncKey = nLowerSyncKey = lKey;
                            nPosition = 0;
                        } else if (lKey > nUpperSyncKey) {
                            nUpperSyncKey = lKey;
                            nPosition = 0;
                            ++nStartPosition;
                        } else if (lKey < nLowerSyncKey)
                            nLowerSyncKey = lKey;
                        else
                            nPosition = nFindIndex;

                        // insertRecord
                        insertRecord(record, nPosition);
                    } else {
                        // Existing row: decoded and stored the same way and the bounds widened,
                        // then replaced at its current index. The adapter is not notified here;
                        // message 0 later refreshes the whole list.
                        record.subject = Base64Strings.decodeBase64(record.subject);
                        record.body.content = Base64Strings.decodeBase64(record.body.content);
                        Log.d("..............", String.format("BASE64 %s", record.headers.value));
                        Log.d("..............", String.format("BASE64 %s", Base64Strings.decodeBase64(record.headers.value)));
                        record.headers.value = Base64Strings.decodeBase64(record.headers.value);

                        if (bOwner)
                            app.bulletinTable.addRecord(record, FolderType.SENT_FOLDER.ordinal());

                        if (nLowerSyncKey == 0) {
                            nUpperSyncKey = nLowerSyncKey = lKey;
                            nPosition = nFindIndex;
                        } else if (lKey > nUpperSyncKey) {
                            nUpperSyncKey = lKey;
                            nPosition = nStartPosition;
                            ++nStartPosition;
                        } else {
                            if (lKey < nLowerSyncKey)
                                nLowerSyncKey = lKey;
                            nPosition = nFindIndex;
                        }

                        // updateRecord
                        updateRecord(record, nFindIndex, nPosition, false);
                    }

                    return;
            }

            // only negative codes end the request as a failure
            if (msg.what >= 0)
                return;

            // bottomEnd
            bottomEnd(false);

            // refreshEnd
            refreshEnd();

            // Failures are reported only when the spinner is not showing.
            if (mainCallback != null && !swipeRefreshLayout.isRefreshing())
                mainCallback.connectStatus(msg.what, nIntentType);
        }
    };

    /**
     * Does nothing until setAuthRecord has set a nickname; fetches that nickname's "Members"
     * record, whose result arrives through mContactDown.
     */
    public void contactRequest() {
        if (!StringUtils.isEmpty(szNickname)) {
            restContact = new ContactsSyncer(mContactDown);

            GlobalVelrirel app = (GlobalVelrirel) this.getActivity().getApplicationContext();

            restContact.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, false));
            restContact.SetClassString("Members");

            Log.d("...........", String.format("NICK %s", szNickname));

            restContact.FetchRecord(szNickname);
        }
    }

    /**
     * Reads the result of the last edit from the shared CommonVariables.RestDataSync. A create or
     * update triggers a newest-first search; a delete removes that record's row.
     */
    public void activityResult() {
        GlobalVelrirel app = (GlobalVelrirel)this.getActivity().getApplicationContext();

        SyncAction nSync = CommonVariables.RestDataSync.getSyncType();

        Log.d(".............", String.format("PUSH :onActivityResult RESULT %d", nSync.ordinal()));

        if (nSync == SyncAction.SYNC_CREATE || nSync == SyncAction.SYNC_UPDATE) {
            RestRequest(false);
        } else if (nSync == SyncAction.SYNC_DELETE) {
            // removeRecord
            removeRecord((Message2) CommonVariables.RestDataSync.GetRecord(FolderType.USER_GENERIC));

            recordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses a new loader, so the delete's completion messages arrive through mAfterDown like a
     * search.
     */
    public void DeleteRecord(Message2 record) {
        m_nDataSync = SyncAction.SYNC_DELETE;

        restReset();

        restConnect.DeleteRecord(record);
    }

    /**
     * Handles only deletions reported by an intent: a missing UID is ignored, and a missing
     * SyncType defaults to SYNC_EXISTS, so nothing happens.
     */
    public void resultBulletin(Intent intent) {
        String szUID = intent.getStringExtra("UID");

        if (StringUtils.isEmpty(szUID))
            return;

        int nSync = intent.getIntExtra("SyncType", SyncAction.SYNC_EXISTS.ordinal());

        if (nSync == SyncAction.SYNC_DELETE.ordinal()) {
            int nFindIndex = recordAdapter.find(szUID);

            if (nFindIndex >= 0) {
                recordAdapter.remove(nFindIndex);
                recordAdapter.notifyItemRemoved(nFindIndex);
            }
        }
    }

    // restReset
    public void restReset() {
        restConnect = new net.velrirel.framework.sync.ThumbnailLoader(mAfterDown);

        GlobalVelrirel app = (GlobalVelrirel) this.getActivity().getApplicationContext();

        restConnect.SetConnectPoint(app.GetServiceLoginInfo("WithNote", (m_nOrganizeID > 0)));
        restConnect.SetRequestSize(app.m_nReceiveRecords);

        Log.d("..........", String.format("CONNECT %s", app.GetServiceLoginInfo("WithNote", (m_nOrganizeID > 0)).url));

        restConnect.Reset();
        restConnect.SetClassString(m_szClass);

        nStartPosition = 0;
    }

    // moreLists
    private void moreLists() {
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PushUploadList(nLowerSyncKey, true, false);
            }
        }, 100);
    }

    @Override
    public void onLoadMore() {
        new AsyncTask<Void, Void, List<CellTemplate>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<CellTemplate> doInBackground(Void... params) {
                List<CellTemplate> myModelList = null;

                return myModelList;
            }

            @Override
            protected void onPostExecute(List<CellTemplate> zipModelList) {
                super.onPostExecute(zipModelList);

                moreLists();
            }
        }.execute();
    }

    // contentNavigate
    public void contentNavigate(int nPosition) {
        Log.d(".........", String.format("CONTENT POSITION : %d", nPosition));

        Message2 record = (Message2)recordAdapter.get(nPosition).getTag();

        Intent intent = new Intent(getActivity(), PreviewContentActivity.class);

        intent.putExtra("ID", record.m_key.serverId);
        intent.putExtra("Inbox", String.format("%d", record.headers.id));
        intent.putExtra("IndexPage", 4);
        intent.putExtra("Type", 0);

        getActivity().startActivityForResult(intent, 23);
    }

    // createContent
    private void createContent() {
        Intent creatorIntent = new Intent(getActivity(), CloudboardContentEditor.class);

        getActivity().startActivityForResult(creatorIntent, 21);
    }

    public void resetLogin() {
        if (authLogin != null && authLogin.isShowing())
            authLogin.LoginReset();
    }

    /**
     * Turns login dialog results into connectStatus reports. Code 1 with a result reports 0 if now
     * online, else -1, with type 4. Code 2 reports status 3 with arg1 as the type. Nothing is
     * reported without mainCallback.
     */
    private Handler licenseHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mainCallback != null) {
                if (msg.what == 1 && msg.obj != null) {
                    GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();

                    mainCallback.connectStatus(app.IsOnline() ? 0 : -1, 4);
                } else if (msg.what == 2) {
                    GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();

                    mainCallback.connectStatus(3, msg.arg1);
                }
            }
        }
    };

    /**
     * Offline, it shows the login dialog with licenseHander as its result handler. Online, it
     * opens the account's contact details keyed by nickname with request code 6.
     */
    private void UserInformation() {
        Log.d("...........", String.format("GENERAL USER ContactViewer %d", 6));

        GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();

        if (!app.IsOnline())
            authLogin = app.showLoginDialog(getActivity(), licenseHander);
        else {
            Intent intent = new Intent(getActivity(), ContactViewer.class);

            intent.putExtra(GlobalVelrirel.actionBarTitleKey, getAuthRecord().nickname);
            intent.putExtra("Inbox", RestSyncClient.GetConferenceId(FolderType.CONTACTS_FOLDER.ordinal(), 0L));
            intent.putExtra("ID", getAuthRecord().nickname);

            getActivity().startActivityForResult(intent, 6);
        }
    }

    // UploadNavigate
    private void UploadNavigate() {
        Intent intent = new Intent(getActivity(), CloudboardContentEditor.class);

        this.getActivity().startActivityForResult(intent, 21);
    }

    // WritingNavigate
    private void WritingNavigate() {
        Intent intent = new Intent(getActivity(), LocalDrawingActivity.class);

        this.getActivity().startActivityForResult(intent, 12);
    }

    /**
     * Online it opens the member list, and offline the contact list, each with its own TYPE extra
     * and request code 0.
     */
    private void FriendsNavigate() {
        int nType = 0;

        Intent intent = null;

        GlobalVelrirel app = (GlobalVelrirel) this.getActivity().getApplicationContext();

        if (app.IsOnline()) {
            nType = 1040;
            intent = new Intent(getActivity(), MemberListViewer.class);
        } else {
            nType = 64;
            intent = new Intent(getActivity(), ContactActivity.class);
        }

        intent.putExtra("TYPE", nType);
        this.getActivity().startActivityForResult(intent, 0);
    }


    // displayContact
    private void displayContact(Contact contact) {
        if (contact == null)
            return;

        contact.nickname = szNickname;

        resetContentLoad(bOnline, true);
    }

    /**
     * bPurchase replaces the online flag before the user row and messages are redrawn. The first
     * search starts only when online and bResult is true, and only if no loader exists yet.
     */
    public void resetContentLoad(boolean bPurchase, boolean bResult) {
        bOnline = bPurchase;

        resetUserLayout(this.getView());

        setContentMessageLayout();

        if (bOnline && bResult)
            RestRequest();
    }


    /**
     * Online, a tap on the logo opens the editor; offline, it goes to the login or account path.
     */
    private void logoSelectNavigate() {

        if (bOnline)
            // createContent
            createContent();
        else
            // UserInformation
            UserInformation();

    }


    /**
     * Passes a null record and 0 to mainCallback, which must have been set through setBundle.
     */
    private void subscribeAction() {
        mainCallback.ResponseRecord(null, 0);
    }

    @Override
    public void onDestroy() {
        if (restConnect != null)
            restConnect.RestInterrupt();

        nUpperSyncKey = nLowerSyncKey = 0;

        if (recordAdapter != null)
            recordAdapter.clear();

        Log.d(".......", String.format("DESTROYED %d", 0));

        if (recyclerView != null)
            recyclerView.setAdapter(null);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        configurationChanged();
    }

}
