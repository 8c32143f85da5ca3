/*
 * Shows the members of one workgroup, or of the default member list, in a sectioned list, and lets
 * the user filter them, pick them, invite them, change their admin role, withdraw them or delete
 * them. onCreate reads the TYPE bit mask and an optional workgroup parcel. It then either requests
 * that collection from the server, or fills the list from the local workgroup database and asks
 * the server only for records newer than the highest sync key seen. Each background request
 * reports to its own Handler: what 1 when it starts, 2 for each record result, 0 when it finishes
 * and a negative value on failure. searchRecords holds every loaded member so the filter can
 * rebuild the rows, and insertRecords holds the members picked or sent for invitation. Results
 * pass to other screens through CommonVariables.RestDataSync together with intent extras.
 */
package net.velrirel.framework.Workgroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.util.FolderKey;
import app.util.MoveItemsSync;
import app.util.MoveRecord;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.auth.PrivilegeLevel;
import activesync.folder.FolderMode;
import activesync.settings.RestConnection;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.Numbers;
import app.service.contact.FolderType;
import app.sync.contacts.AddressBookAdapter;
import app.sync.contacts.SearchField;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactMemberEditor;
import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.Setup.InviteMember;
import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.IndexBar;
import net.velrirel.framework.controls.MenuPopup;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.SearchControl;
import net.velrirel.framework.controls.SectionListAdapter;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.items.ContactSuffixItem;
import net.velrirel.framework.itemview.ContactCircleSuffixItemView;
import net.velrirel.framework.itemview.SeparatorItemView;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * The TYPE mask in nIntentType drives the behaviour. 0x03 adds the workgroup switch item, 0x04
 * routes a chosen contact back through selectContact, and 0x08 turns on multi-check picking. 0x10
 * adds the invite item, 0x20 adds the settings item, 0x40 returns a tapped member at once, 0x80
 * suppresses server searches and deletes, and 0x100 adds the default-list item.
 */
public class MembersManager extends AppCompatActivity
{

    /**
     * Request code for member picking; onActivityResult gives it its own branch. MemberNavigate
     * reuses the value 1 when bit 0x04 is set, so its result lands in the same branch.
     */
    private static final int PICK_MEMBERS = 1;
    /**
     * The same section string goes to SectionListAdapter and IndexBar, so the row headings and the
     * index bar split the list at identical points; change both together by changing only this
     * constant.
     */
    private static final String SECTIONS = "\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314eA#";
    /**
     * Members checked in check mode, or the batch last sent by MemberInvite. mRegisterHandler
     * looks up created members here by serverId to build their rows.
     */
    private ArrayList<Contact> insertRecords;
    /**
     * Every member currently loaded, kept apart from the adapter so MembersSearchList can rebuild
     * the rows for any filter text. mAfterDown keeps at most one entry per serverId.
     */
    private ArrayList<Contact> searchRecords;

    /**
     * Labels shown in the long-press dialog; longClickAction maps the clicked index back to an
     * action by comparing these labels with string resources.
     */
    private List<String> cmds;
    /**
     * Row chosen by the last long press; mAfterDelete removes exactly this row when the server
     * confirms a delete, so it must still be the row the delete started from.
     */
    private ContactSuffixItem selectItem;
    private View selectView;
    /**
     * Checkbox visibility handed to every new row; VISIBLE only when TYPE bit 0x08 is set, and it
     * also decides whether the Check menu item exists.
     */
    private int nCheckVisible = android.view.View.GONE;

    /**
     * Kept so contactAdd can add the Member item after the menu is built; null until
     * onCreateOptionsMenu runs.
     */
    private Menu optionMenu;
    /**
     * Access mode bit mask of the shown workgroup; the long-press delete path needs the
     * Numbers.deleteAccess bit set here.
     */
    private int nAccessType = 0;
    /**
     * Starts each delete at SYNC_EXISTS and becomes SYNC_DELETE only when a delete succeeds, so
     * resultMessage shows the failure dialog unless that happened.
     */
    private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
    /**
     * Status of the last member request through mRegisterHandler, checked against SUCCESS when
     * that request ends.
     */
    private int m_nResultStatus = 0;

    /**
     * Single-record syncer for insert, update, delete and fetch, replaced on every request;
     * onDestroy interrupts the current one.
     */
    private ContactsSyncer restContact;
    /**
     * Paged member search bound to mAfterDown; recreated by restReset for every page or
     * collection.
     */
    private AddressBookAdapter restSearch;
    private MoveItemsSync m_move;

    private boolean bMemberRequest = false;
    /**
     * Highest szRecordSyncID seen, kept as a number. For example, records with IDs 12, 40 and 7
     * leave 40. It is the start point of the incremental request and is saved app-wide after the
     * last page.
     */
    private long   nRecordSyncKey = 0;
    private RestProgressBar mActivity;
    /**
     * Server id of the shown collection. Empty, or equal to the generic conference id, means the
     * default list, whose members are mirrored into the local workgroup table.
     */
    private String  m_szCollectionId;
    private int nIntentType = 0;
    /**
     * Role of the current user in this workgroup; ADMIN shows the per-row suffix menu and, with
     * service type 0, the Member add item.
     */
    private int nMemberPrivilege = PrivilegeLevel.GENERAL.ordinal();
    private int nConferenceType = FolderMode.ServiceMode.ordinal();
    /**
     * Copied from the workgroup; only 0 lets admins see the Member add item.
     */
    private int nServiceType = 0;
    /**
     * Chooses the internal or external login info and photo URL for every request; defaults to
     * true when the intent has no INTERNAL extra.
     */
    private boolean bInternal = false;

    private List<CellTemplate> arItem;
    /**
     * Sectioned adapter over arItem; rows are added through getSection and addItem so they land
     * under the right heading.
     */
    SectionListAdapter contactAdapter;
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            onListItemClick((ListView)parent, view, position, id);
        }
    };

    /**
     * A long press starts the delete dialog only when the access mask holds the delete bit and a
     * collection is set. It must also not be the personal contacts folder, whose id comes from
     * GetFolderId with a default of "0".
     */
    private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            int nFlag = Numbers.deleteAccess;
            if((nAccessType & nFlag) == nFlag && !StringUtils.isEmpty(m_szCollectionId))
            {
                if (m_szCollectionId.compareTo(restSearch.GetFolderId(FolderType.CONTACTS_FOLDER.ordinal(), "0")) != 0)
                {
                    return onListItemLongClick((ListView) parent, view, position, id);
                }
            }
            // Returning true consumes the press in every case, so a refused long press never falls
            // through to a normal click.
            return true;
        }
    };

    /**
     * Receives the paged search. what 1 shows progress and lets adapter changes notify, 2 carries
     * one member, 0 ends a page, and a negative value hides the progress bar on failure.
     */
    Handler mAfterDown = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                // Stops the finished search thread before deciding whether another page is needed.
                if (restSearch != null && restSearch.isAlive())
                    restSearch.interrupt();
                // fetch the next page while the server keeps returning full pages
                if (restSearch.GetFetchCount() >= restSearch.GetRequestSize())
                {
                    // A full page means more may follow. With a request size of 50, a fetch count
                    // of 50 asks for another page from GetNextPosition, while 30 ends the load.
                    // The old adapter is dropped and RestSearch builds a new one with no search
                    // text.
                    int nIndex = restSearch.GetNextPosition();
                    restSearch = null;

                    RestSearch(null, nIndex);
                    return;
                }
                else
                {
                    // On the last page the highest sync key is saved app-wide, so the next
                    // incremental request starts after it.
                    GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
                    applicationContext.updateWorkgroupSyncKey(nRecordSyncKey);
                    mActivity.setVisibility(View.INVISIBLE);
                    contactAdapter.setNotifyOnChange(false);
                    // A response code of 401 or higher opens the login dialog instead of leaving
                    // an empty or partial list.
                    if(restSearch.GetResponseCode() >= 401)
                    {
                        applicationContext.showLoginDialog(MembersManager.this, null);
                    }
                }
            }
            else if (msg.what == 1)
            {
                contactAdapter.setNotifyOnChange(true);
                mActivity.setVisibility(View.VISIBLE);
            }
            else if (msg.what == 2)
            {
                // Each received member is first offered to MembersAdd. It returns false only for
                // an already stored default-list member whose sync key is not newer, and such a
                // record leaves the list untouched.
                Contact newRecord = (Contact)msg.obj;

                if(MembersAdd(newRecord)) {
                    // Walks backwards so removals do not shift entries still to be checked; every
                    // stale copy with the same serverId goes before the new one is added.
                    for (int i = searchRecords.size() - 1; i >= 0; i--)
                        if (StringUtils.isEqual(searchRecords.get(i).m_key.serverId, newRecord.m_key.serverId))
                            searchRecords.remove(i);
                    searchRecords.add(newRecord);

                    // A member already shown is refreshed in place; otherwise a new row is
                    // inserted with bAdd true.
                    int nIndex = GetContactItem(newRecord.m_key.serverId);
                    if(nIndex >= 0)
                        ContactUpdateItem(newRecord, nIndex);
                    else
                        contactAdd(newRecord, true);
                }
            }
            else if (msg.what < 0)
            {
                if(mActivity.getVisibility() == View.VISIBLE)
                    mActivity.setVisibility(View.INVISIBLE);
            }
        }
    };

    Handler mAfterFetch = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                mActivity.setVisibility(View.INVISIBLE);
                selectContact();
            }
            else if (msg.what == 1)
            {
                mActivity.setVisibility(View.VISIBLE);
            }
            else if (msg.what == 2)
            {
                GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
                CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_EXISTS, (Contact) msg.obj);
            }
	        else if (msg.what < 0)
            {
                if(mActivity.getVisibility() == View.VISIBLE)
                    mActivity.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Receives the result of deleteRecord. Only a what 2 message with arg1 SYNC_DELETE and record
     * status 1 removes the row, and the final negative message reports failure when no such
     * message arrived.
     */
    Handler mAfterDelete = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                mActivity.setVisibility(View.INVISIBLE);
                contactAdapter.setNotifyOnChange(false);
            }
            else if (msg.what == 1)
            {
                mActivity.setVisibility(View.VISIBLE);
                contactAdapter.setNotifyOnChange(true);
            }
            else if (msg.what == 2)
            {
                if(msg.arg1 == SyncAction.SYNC_DELETE.ordinal())
                {
                    SyncRecord oldRecord = (SyncRecord)msg.obj;
                    if(oldRecord.m_key.status == 1) {
                        m_nDataSync = SyncAction.SYNC_DELETE;
                        contactAdapter.remove(selectItem);
                    }
                }
            }
            else if (msg.what < 0)
            {
                if(mActivity.getVisibility() == View.VISIBLE)
                    mActivity.setVisibility(View.INVISIBLE);
                resultMessage(m_nDataSync);
            }
        }
    };

    /**
     * Shared by MemberInvite, SetMemberAdmin and MemberUnregister; arg1 of each what 2 message
     * names the action that the record result belongs to.
     */
    Handler mRegisterHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                mActivity.setVisibility(View.INVISIBLE);
                contactAdapter.setNotifyOnChange(false);
            }
            else if (msg.what == 1)
            {
                mActivity.setVisibility(View.VISIBLE);
                contactAdapter.setNotifyOnChange(true);
            }
            else if (msg.what == 2)
            {
                SyncRecord oldRecord = (SyncRecord)msg.obj;
                // m_nResultStatus is first set to the action ordinal but always ends as the record
                // status, and that status is what resultMessage checks at the end.
                m_nResultStatus = msg.arg1;

                if(msg.arg1 == SyncAction.SYNC_CREATE.ordinal())
                {
                    // A created member gets a row only if none exists; the full Contact is taken
                    // from insertRecords by serverId.
                    int nIndex = GetRecordItem(oldRecord.m_key.serverId);
                    if (nIndex < 0) {
                        Contact newRecord = GetMemberRecord(oldRecord.m_key.serverId);
                        contactAdd(newRecord, true);
                    }
                }
                else if(msg.arg1 == SyncAction.SYNC_DELETE.ordinal())
                {
                    MemberUnregistered(oldRecord);
                }
                else if(msg.arg1 == SyncAction.SYNC_UPDATE.ordinal())
                {
                    SetMemberRole(oldRecord);
                }
                m_nResultStatus = oldRecord.m_key.status;
            }
            else if (msg.what < 0)
            {
                mActivity.setVisibility(View.INVISIBLE);
                resultMessage(m_nResultStatus);
            }
        }
    };

    /**
     * Flips the role of a shown member after a successful update: ADMIN becomes GENERAL and any
     * other role becomes ADMIN, the same flip callbackMenuHandler requests. It then refreshes the
     * crown icon of that row.
     */
    private void SetMemberRole(SyncRecord oldRecord)
    {
        int nIndex = GetRecordItem(oldRecord.m_key.serverId);
        if(nIndex >= 0 && oldRecord.m_key.status == RestConnection.ResponseStatus.SUCCESS.ordinal()) {
            CellTemplate template = contactAdapter.getItem(nIndex);
            Contact newRecord = (Contact)template.getTag();

            if(newRecord.privilege == PrivilegeLevel.ADMIN.ordinal())
                newRecord.privilege = PrivilegeLevel.GENERAL.ordinal();
            else
                newRecord.privilege = PrivilegeLevel.ADMIN.ordinal();

            ContactUpdateItem(newRecord, nIndex);
        }
    }

    /**
     * SearchControl posts the current text in msg.obj; a null object is ignored, and an empty
     * string restores the full list.
     */
    Handler searchHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.obj != null)
                MembersSearchList((String) msg.obj);
        }
    };

    private SearchControl searchControl;

    private ItemCallback callback;

    /**
     * Sets up the list, the index bar, the search box and the row callback, then loads members as
     * described for the group or default case below.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GlobalVelrirel applicationContext;
        // When recreated from saved state while CommonVariables reports the application not
        // loaded, the screen closes at once instead of building a list on missing shared data.
        if (savedInstanceState != null)
        {
            if(!CommonVariables.IsApplicationLoaded)
            {
                finish();
                return;
            }
        }

        applicationContext = (GlobalVelrirel)getApplicationContext();
        setContentView(R.layout.with_contact_list_layout);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mActivity = (RestProgressBar)findViewById(R.id.progress);

        arItem = new ArrayList();
        insertRecords = new ArrayList<>();
        searchRecords = new ArrayList<>();

        contactAdapter = new SectionListAdapter(this, arItem, SECTIONS, true);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(contactAdapter);
        list.setOnItemClickListener(mOnClickListener);
        list.setOnItemLongClickListener(mOnLongClickListener);
        list.setCacheColorHint(Color.TRANSPARENT);

        IndexBar indexBar = (IndexBar)findViewById(R.id.indexbar);
        indexBar.setListView(list);
        indexBar.setIndex(SECTIONS);
        // The index bar is bound to the list and given the sections but starts hidden; the list's
        // own fast scroll is used instead.
        indexBar.setVisibility(View.INVISIBLE);
        list.setFastScrollEnabled(true);


        // Only selectView(View) acts: a tap on a row's suffix icon opens the member popup for the
        // Contact tagged on that ShapeIcon.
        callback = new ItemCallback() {
            @Override
            public void setChecked(CellTemplate item, boolean checked) {

            }
            @Override
            public void selectView(View view)
            {
                ContactSuffix((ShapeIcon)view);
            }

            @Override
            public void selectView(View view, int nIndex)
            {

            }

            @Override
            public boolean IsLastItem(CellTemplate item) {
                return false;
            }
        };

        Intent intent = getIntent();
        nIntentType = intent.getIntExtra("TYPE", 0);
        // bit 0x08 turns on check mode for picking members
        if((nIntentType & 8) != 0)
            nCheckVisible = View.VISIBLE;
        else
            nCheckVisible = View.GONE;

        searchControl = (SearchControl)findViewById(R.id.search_control);
        searchControl.setHandler(searchHandler, 0, 0, 0);
        searchControl.setCursorVisible(false);

        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Runs on every layout pass. For example, a root height of 1920 px and a content height of
        // 1100 px give a difference of 820, so the keyboard is taken as open and the search cursor
        // is shown; a small difference hides it again.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 300)
                { // if more than 300 pixels, it's probably a keyboard...
                    searchControl.setCursorVisible(true);
                }
                else
                {
                    searchControl.setCursorVisible(false);
                }
            }
        });

        Log.d(".............", String.format("INTENTTYPE.... %x ....", nIntentType));
        bInternal = getIntent().getBooleanExtra("INTERNAL", true);
        Log.d(".............", String.format("0INTENTTYPE.... %x ....", nIntentType));
        Bundle extras = getIntent().getExtras();
	    Log.d(".............", String.format("1INTENTTYPE.... %x ....", nIntentType));
        Workgroup group = null;

        if (extras != null)
        {
            Log.d(".............", String.format("INTENTTYPE.... %x ....",nIntentType));
            // When the extras carry a workgroup parcel, its group type replaces the TYPE read
            // above, so every later bit test uses the parcel's flags.
            WorkgroupParcelable grpParcelable = (WorkgroupParcelable)extras.getParcelable("bundle");
            Log.d(".............", String.format("INTENTTYPE.... %x ....",nIntentType));
            if(grpParcelable != null)
            {
	            Log.d(".............", String.format("1INTENTTYPE.... %x ....",nIntentType));
                nIntentType = grpParcelable.GetGroupType();
		        Log.d(".............", String.format("1INTENTTYPE.... %x ....",nIntentType));
                group = grpParcelable.GetRecord();
		        Log.d(".............", String.format("1INTENTTYPE.... %x ....",nIntentType));
            }
	          Log.d(".............", String.format("2INTENTTYPE.... %x ....",nIntentType));
        }

        // With a workgroup, its id, access mask, role, conference type and service type are copied
        // and its collection is loaded from the server. Without one, the local database is shown
        // first and only newer records are requested, or a full request runs when the database is
        // empty.
        if (group != null)
        {
            m_szCollectionId = group.m_key.serverId;
            bMemberRequest = group.bMemberRequest;
            nAccessType = group.nAccessMode;
            nMemberPrivilege = group.nMemberRole;
            nConferenceType = group.nConferenceType;
            nServiceType = group.nServiceType;

            Log.d(".............", String.format("...MEMBER RECORD %d %d -> %s",nMemberPrivilege, nServiceType, m_szCollectionId));

            actionBar.setTitle(group.szGroupName);
            initialViewer(group.m_key.serverId);
        }
        else
        {
            if(MembersList())
                RestNextRequset(nRecordSyncKey);
            else
                RestRequest(null);
        }

    }

    /**
     * Fills searchRecords and the rows from the local workgroup database and raises nRecordSyncKey
     * to the largest stored sync id. Returns true only when at least one record was loaded, and
     * false when the database is absent or empty; every stored sync id must parse as a long.
     */
    private boolean MembersList()
    {
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        MemberWorkgroupDatabase database = applicationContext.workgroupTable;

        if(database != null)
        {
            ArrayList<Contact> records = database.GetMembersList();
            Log.d(".........", String.format("MembersSearchList %d", records.size()));
            if(records != null && records.size() > 0)
            {
                for (Contact record : records)
                {
                    long nSyncKey = Long.parseLong(record.szRecordSyncID);
                    if (nSyncKey > nRecordSyncKey)
                        nRecordSyncKey = nSyncKey;

                    searchRecords.add(record);
                    Log.d(".........", String.format("MembersSearchList FullName %s", record.fullName));
                    contactAdd(record, false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the rows from searchRecords. Empty text shows everyone. Otherwise String.contains
     * keeps members whose full name holds the text as an exact, case-sensitive substring, so "ab"
     * keeps "cabd" but not "AB", and members without a name are left out.
     */
    private void MembersSearchList(String szSearchString)
    {
        ClearList();
        Log.d("...........", String.format("MembersSearchList (%s) %d", szSearchString, searchRecords.toArray().length));
        if(StringUtils.isEmpty(szSearchString)) {
            for (Contact record : searchRecords) {
                contactAdd(record, false);
            }
        }
        else
        {
            for (Contact record : searchRecords) {
                if(!StringUtils.isEmpty(record.fullName)) {
                    if (record.fullName.contains(szSearchString))
                        contactAdd(record, false);
                }
            }
        }
    }

    /**
     * Always searches the current collection starting at position nIndex; with text it searches
     * the display-name field, otherwise it runs the plain search used for paging.
     */
    private void RestSearch(String seachText, int nIndex)
    {
        restReset(m_szCollectionId);

        if(!StringUtils.isEmpty(seachText))
            restSearch.postSearchByField(restSearch.GetConnectUrl("Search"), nIndex, seachText, true, SearchField.DISPLAYNAME);
        else
            restSearch.PostSearch(restSearch.GetConnectUrl("Search"), nIndex, null, true);
    }

    /**
     * Incremental request for the default list: the collection is reset to the generic folder and
     * the sync key is sent as decimal text, for example 40 becomes "40". Nothing is sent when TYPE
     * bit 0x80 is set.
     */
    public void RestNextRequset(long nNext)
    {
        if ((nIntentType & 0x80) != 0)
            return;

        restReset(null);
        String szNext = String.format("%d", nNext);
        restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, szNext, false);
    }

    /**
     * Full first-page search of a collection; a null or empty id falls back to the generic folder
     * in restReset. Nothing is sent when TYPE bit 0x80 is set.
     */
    public void RestRequest(String szCollectionId) {

        if ((nIntentType & 0x80) != 0)
            return;

        restReset(szCollectionId);
        restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
    }

    /**
     * Builds a new search adapter bound to mAfterDown with the Workgroup login info. It stores the
     * resolved collection id in m_szCollectionId, so passing null moves the screen to the generic
     * collection.
     */
    private void restReset(String szCollectionId)
    {
        restSearch = new AddressBookAdapter(mAfterDown);

        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        restSearch.SetConnectPoint(applicationContext.GetServiceLoginInfo("Workgroup", bInternal));
        if(StringUtils.isEmpty(szCollectionId))
            szCollectionId = restSearch.GetFolderId(FolderType.GENERIC.ordinal(), "0");
        restSearch.SetCollectionId(szCollectionId);
        m_szCollectionId = szCollectionId;
    }

    /**
     * Builds one row for a member: role crown, suffix menu visibility, check visibility and cached
     * profile photo. The Contact is attached as the row tag, which every lookup and click handler
     * reads back.
     */
    private void contactAdd(Contact newRecord, boolean bAdd)
    {
        String text1 = null;
        int nStringId = 0;

        if(newRecord.phones.size() > 0)
            text1 = newRecord.phones.get(0).value;
        if(newRecord.emails.size() > 0)
            text1 = newRecord.emails.get(0).value;

        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        // Unless TYPE has bit 0x04, 0x08 or 0x100 (12 covers 0x04 and 0x08), finding the current
        // user listed as ADMIN in service type 0 adds the Member item. findItem keeps it from
        // being added twice.
        if(!((nIntentType & 12) != 0 || (nIntentType & 0x100) !=0))
        {
            if (CommonVariables.m_szNickName.compareTo(newRecord.m_key.serverId) == 0) {
                if (nServiceType == 0 && newRecord.privilege == PrivilegeLevel.ADMIN.ordinal())
                {
                    if(optionMenu != null)
                    {
                        if(optionMenu.findItem(8) == null)
                            optionMenu.add(0, 8, 0, "Member").setIcon(R.drawable.gd_action_bar_plus).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                }
            }
        }

        int nDrawableId = 0;
        if(newRecord.privilege == PrivilegeLevel.ADMIN.ordinal())
            nDrawableId = R.drawable.icon_crown;

        // admins see the suffix menu on every member except themselves
        if(nMemberPrivilege == PrivilegeLevel.ADMIN.ordinal()) {
            Log.d("..........", String.format("MEMBER (%s) %s %s", newRecord.fullName, newRecord.m_key.serverId, CommonVariables.m_szNickName));
            if (!StringUtils.isEqual(newRecord.m_key.serverId, CommonVariables.m_szNickName))
                nStringId = android.view.View.VISIBLE;
            else
                nStringId = android.view.View.GONE;
        }
        else
            nStringId = android.view.View.GONE;

        // The photo is cached under "Photo/" plus the member's serverId, with imageSync passed
        // along, and the user drawable is shown until it loads.
        String url = UrlBuilder.getPhotoUrl(newRecord.m_key.serverId, newRecord.imageSync, bInternal, getBaseContext());
        LoadRequest profileRequest = new LoadRequest(url, GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", newRecord.m_key.serverId)), newRecord.imageSync, null, getBaseContext(), R.drawable.user, true);

        ContactSuffixItem item = new ContactSuffixItem(newRecord.fullName, null, nCheckVisible, false, nStringId, nDrawableId, profileRequest);
        item.enabled = true;
        item.setBridge(callback);
        item.setTag(newRecord);

        // bAdd stays true only for the default list, where the id is empty or equals the generic
        // conference id; getSection receives it when picking the insert position.
        if(bAdd) {
            String conferenceId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0);

            if ((StringUtils.isEmpty(m_szCollectionId) || (m_szCollectionId.compareTo(conferenceId) == 0)))
                bAdd = true;
            else
                bAdd = false;
        }

        int nIndex = contactAdapter.getSection(newRecord.fullName, bAdd);
        contactAdapter.addItem(item, nIndex);
    }

    /**
     * For the default list only, stores a received member in the local table. A newer sync key
     * raises nRecordSyncKey; a key at or below it returns false if the member is already stored.
     * For example, with a key of 40, record 41 is stored and the key becomes 41, while record 38
     * is skipped if present and stored if absent. Other collections return true without storing.
     */
    private boolean MembersAdd(Contact newRecord)
    {
        String conferenceId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0);

        if ((StringUtils.isEmpty(m_szCollectionId) || (m_szCollectionId.compareTo(conferenceId) == 0)))
        {
            GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();

            if (applicationContext.workgroupTable != null)
            {
                long nSyncKey = Long.parseLong(newRecord.szRecordSyncID);
                if (nSyncKey > nRecordSyncKey)
                    nRecordSyncKey = nSyncKey;
                else
                {
                    Contact oldRecord = applicationContext.workgroupTable.selectRecord(newRecord.m_key.serverId);
                    if (oldRecord != null)
                        return false;
                }

                applicationContext.workgroupTable.addRecord(newRecord);
            }
        }
        return true;
    }


    /**
     * Empties the adapter with notification on so the list clears at once, then turns notification
     * off for the coming batch. It also clears the filter and the member cache before requesting
     * the collection.
     */
    private void initialViewer(String szCollectionId)
    {
        contactAdapter.setNotifyOnChange(true);
        contactAdapter.clear();
        contactAdapter.setNotifyOnChange(false);

        searchControl.Clear();
        searchRecords.clear();
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        RestRequest(szCollectionId);
    }

    /**
     * Item ids match onOptionsItemSelected. 0 shows the default list, 13 switches workgroup, 12
     * invites, 8 adds members for admins with service type 0, 10 opens settings and 9 confirms
     * checked members.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        optionMenu = menu;
        if ((nIntentType & 0x100) != 0)
            menu.add(0, 0, 0, "Member").setIcon(R.drawable.gd_action_bar_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if ((nIntentType & 3) != 0)
            menu.add(0, 13, 0, "Workgroup").setIcon(R.drawable.gd_action_bar_network).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if((nIntentType & 16) != 0)
            menu.add(0, 12, 0, "Member").setIcon(R.drawable.gd_action_bar_plus).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        Log.d(".............", String.format("...RECORD... %d %d", nMemberPrivilege, nServiceType));
        if(nServiceType == 0)
        {
            if (nMemberPrivilege == PrivilegeLevel.ADMIN.ordinal())
                menu.add(0, 8, 0, "Member").setIcon(R.drawable.gd_action_bar_plus).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if((nIntentType & 0x20) != 0)
            menu.add(0, 10, 0, "Setting").setIcon(R.drawable.ic_action_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if(nCheckVisible == android.view.View.VISIBLE)
            menu.add(0, 9, 0, "Check").setIcon(R.drawable.ic_action_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * Starts the invite screen without a request code, so its outcome never reaches
     * onActivityResult.
     */
    private void InviteMemberNavigator()
    {
        Intent intent = new Intent(MembersManager.this, InviteMember.class);
        intent.putExtra("TYPE", 20);
        startActivity(intent);
    }

    /**
     * Returns to the default list from the local database only; no server request is made here.
     */
    private void DefaultMembers()
    {
        CommonVariables applicationContext = (GlobalVelrirel)getApplicationContext();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(applicationContext.m_szDomain);

        ClearList();
        searchRecords.clear();
        MembersList();
    }

    /**
     * Opens workgroup settings with request code 0; a returned ID or a shared-sync record is
     * handled in the request code 0 branch of onActivityResult.
     */
    private void WorkgroupInformation()
    {
        Intent intent = new Intent(MembersManager.this, WithgroupEditor.class);
        intent.putExtra(GlobalVelrirel.actionBarTitleKey, getTitle());
        intent.putExtra("ID", m_szCollectionId);
        intent.putExtra("MemberCount", contactAdapter.getCount());
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the member picker with PICK_MEMBERS; the picked records come back through
     * CommonVariables.RestDataSync rather than the result intent.
     */
    private void WorkgroupMemberSelect()
    {
        Intent intent = new Intent(MembersManager.this, MemberListViewer.class);
        intent.putExtra("TYPE", 11);
        startActivityForResult(intent, MembersManager.PICK_MEMBERS);
    }

    /**
     * Keeps only bits 0x03 of the current TYPE and adds 0x04, so 0x21 becomes 0x05; the chosen
     * workgroup returns as ID and NAME in the request code 0 branch.
     */
    private void WorkgroupNavigator()
    {
        Intent intent = new Intent(MembersManager.this, CollaborationListViewer.class);
        intent.putExtra(GlobalVelrirel.actionBarTitleKey, getString(R.string.TITLE_FOLDER_MOVE));
        intent.putExtra("ID", m_szCollectionId);
        intent.putExtra("TYPE", (nIntentType & 3) | 4);
        intent.putExtra("SERVICETYPE", 0);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens a member profile with request code 0. In pick mode, TYPE bit 0x04, it passes TYPE 516
     * and uses request code 1, which equals PICK_MEMBERS, so the result goes to the selectContact
     * path.
     */
    private void MemberNavigate(Contact newRecord)
    {
        Intent intent = new Intent(MembersManager.this, ContactViewer.class);
        intent.putExtra(GlobalVelrirel.actionBarTitleKey, newRecord.fullName);
        intent.putExtra("ID", newRecord.m_key.serverId);
        int nRequest = 0;
        if((nIntentType & 4) != 0)
        {
            intent.putExtra("TYPE", 516);
            nRequest = 1;
        }
        startActivityForResult(intent, nRequest);
    }

    private void MemberEditNavigator()
    {
        Intent intent = new Intent(MembersManager.this, ContactMemberEditor.class);
        intent.putExtra("ID", m_szCollectionId);
        startActivityForResult(intent, 0);
    }

    /**
     * Sends the given contacts as new members of the current collection. They are kept in
     * insertRecords so mRegisterHandler can build rows from them by serverId. A null or empty list
     * sends nothing.
     */
    private void MemberInvite(ArrayList<Contact> records, SyncAction nSyncType)
    {
        if(records == null || records.size() == 0)
            return;

        insertRecords = records;
        ArrayList<SyncRecord> newRecords = new ArrayList<>();
        for(Contact newRecord : records)
        {
            newRecords.add(newRecord);
        }

        restContact = new ContactsSyncer(mRegisterHandler);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        restContact.SetConnectPoint(applicationContext.GetServiceLoginInfo("Workgroup", bInternal));
        restContact.SetCollectionId(m_szCollectionId);
        restContact.SetClassString("Members");
        restContact.InsertRecords(newRecords);
    }

    private void MemberInvite1(ArrayList<Contact> records, SyncAction nSyncType)
    {
        if(records == null || records.size() == 0)
            return;

        insertRecords = records;
        m_move = new MoveItemsSync(mRegisterHandler);

        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        m_move.SetConnectPoint(applicationContext.GetServiceLoginInfo("Workgroup", bInternal));
        FolderKey folderKey = RestSyncClient.GetFolderKey(m_szCollectionId);

        for(Contact newRecord : records)
        {
            MoveRecord moverecord = new MoveRecord();
            moverecord.m_key.serverId = newRecord.m_key.serverId;

            moverecord.srcFolderId = m_move.GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), "0");
            moverecord.dstFolderId = m_move.GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), folderKey.serverId);

            m_move.moves.add(moverecord);

        }
        m_nDataSync = nSyncType;
        m_move.RequestRecord(m_move.GetConnectUrl("CopyItems"), "POST", m_move.toXml(), SyncAction.SYNC_COPY);
    }

    /**
     * Asks for confirmation first; the message follows the target role, and only the confirm
     * button sends the update.
     */
    private void SetMemberAdminMessage(Contact record, int nMemberRole)
    {
        String szMessage = getString(nMemberRole == PrivilegeLevel.ADMIN.ordinal() ? R.string.MSG_WORKGROUP_MEMBER_SET_ADMIN:R.string.MSG_WORKGROUP_MEMBER_RELEASE_ADMIN);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(record.fullName)
                .setMessage(szMessage)
                .setPositiveButton(getString(R.string.CONFIRM_BUTTON), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SetMemberAdmin(record, nMemberRole);
                    }})
                .setNegativeButton(getString(R.string.CANCEL_BUTTON), null)
                .show();
    }

    /**
     * The requested role travels in the record's m_key.status; the reply arrives in
     * mRegisterHandler as SYNC_UPDATE, where SetMemberRole flips the shown role.
     */
    private void SetMemberAdmin(Contact record, int nMemberRole)
    {
        restContact = new ContactsSyncer(mRegisterHandler);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        restContact.SetConnectPoint(applicationContext.GetServiceLoginInfo("Workgroup", bInternal));
        restContact.SetCollectionId(m_szCollectionId);
        restContact.SetClassString("Members");
        record.m_key.status = nMemberRole;
        restContact.UpdateRecord(record);
    }


    /**
     * Linear scan for the first row whose tagged Contact has this serverId; untagged rows such as
     * separators are skipped. Returns -1 for an empty id or no match.
     */
    private int GetContactItem(String szContactId)
    {
        if(StringUtils.isEmpty(szContactId))
            return -1;
        CellTemplate item;
        Contact rec;

        int nResult = -1;
        for(int nIndex = 0;nIndex < contactAdapter.getCount();nIndex++)
        {
            item = contactAdapter.getItem(nIndex);
            if(item.getTag() != null) {
                rec = (Contact) item.getTag();

                if(szContactId.compareTo(rec.m_key.serverId) == 0) {
                    nResult = nIndex;
                    break;
                }
            }
        }
        return nResult;
    }

    /**
     * First invited contact with this serverId, or null when none matches.
     */
    private Contact GetMemberRecord(String szId)
    {
        for(Contact record: insertRecords)
        {
            if(szId.compareTo(record.m_key.serverId) == 0)
                return record;
        }

        return null;
    }

    /**
     * Same scan as GetContactItem, used by the server-result paths; returns the first matching row
     * index or -1.
     */
    private int GetRecordItem(String szId)
    {
        if(StringUtils.isEmpty(szId))
            return -1;
        CellTemplate item;
        Contact rec;

        int nResult = -1;
        for(int nIndex = 0;nIndex < contactAdapter.getCount();nIndex++)
        {
            item = contactAdapter.getItem(nIndex);
            rec = (Contact)item.getTag();

            if(rec != null)
            if(szId.compareTo(rec.m_key.serverId) == 0) {
                nResult = nIndex;
                break;
            }
        }
        return nResult;
    }

    /**
     * Notification is on only while clearing, so the view empties immediately, and then off so
     * later adds are batched.
     */
    private void ClearList()
    {
        contactAdapter.setNotifyOnChange(true);
        contactAdapter.clear();
        contactAdapter.setNotifyOnChange(false);
    }

    /**
     * Item 9 acts only in check mode; any id not handled here returns false so the framework can
     * process it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 0:
                DefaultMembers();
                return true;
            case android.R.id.home:
                finish();
                return true;
            case 12:
                InviteMemberNavigator();
                return true;
            case 13:
                WorkgroupNavigator();
                return true;
           case 10:
                WorkgroupInformation();
               return true;
            case 9:
                if((nIntentType & 8) != 0)
                {
                    RecipientAdd();
                }
                return true;
            case 8:
                WorkgroupMemberSelect();
                return true;

            default:
                return false;
        }
    }

    /**
     * Keeps insertRecords in step with a row's check state. A null serverId is ignored. When a
     * record with the same serverId is already listed, an unchecked row removes it and a checked
     * row leaves it; any other record is appended.
     */
    private void addMemberRecord(Contact record, boolean bCheck)
    {
        Log.d(".............", String.format("addMemberRecord %s -> %s", record.m_key.serverId, bCheck ? "true":"false"));
        if (StringUtils.isNull(record.m_key.serverId))
            return;

        for(Contact newRecord: insertRecords)
        {
            if(newRecord.m_key.serverId.compareTo(record.m_key.serverId) == 0)
            {
                if(!bCheck)
                    insertRecords.remove(record);
                return;
            }
        }
        insertRecords.add(record);
    }

    /**
     * Returns the checked members by storing insertRecords in CommonVariables.RestDataSync as
     * ATTENDEE with SYNC_COPY, the same pair the PICK_MEMBERS branch here accepts, and echoes TYPE
     * in the result intent.
     */
    private void RecipientAdd()
    {
        Log.d("............", String.format("RecipientAdd %d -> %x", insertRecords.toArray().length, nIntentType));
        Intent intent = new Intent();
        intent.putExtra("TYPE", nIntentType);

        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        CommonVariables.RestDataSync.SetObject(ContactField.ATTENDEE, SyncAction.SYNC_COPY, insertRecords);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Skipped when TYPE bit 0x80 is set. Resetting m_nDataSync first means only this delete's
     * success can suppress the failure dialog.
     */
    private void deleteRecord(Contact newRecord)
    {
        if((nIntentType & 0x80) != 0)
            return;

        m_nDataSync = SyncAction.SYNC_EXISTS;

        restContact = new ContactsSyncer(mAfterDelete);

        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        restContact.SetConnectPoint(applicationContext.GetServiceLoginInfo("Workgroup", bInternal));
        restContact.SetCollectionId(m_szCollectionId);
        restContact.SetClassString("Members");
        restContact.DeleteRecord(newRecord);
    }

    /**
     * Interrupts any running syncer or search before teardown so no result arrives for a destroyed
     * screen.
     */
    @Override
    public void onDestroy()
    {
        if(restContact != null)
        {
            restContact.RestInterrupt();
        }
        if(restSearch != null)
        {
            restSearch.RestInterrupt();
        }

        super.onDestroy();
    }

    /**
     * Unlike deleteRecord, this reports through mRegisterHandler, so the reply arrives as
     * SYNC_DELETE and is handled by MemberUnregistered.
     */
    private void MemberUnregister(Contact record)
    {
        restContact = new ContactsSyncer(mRegisterHandler);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        restContact.SetConnectPoint(applicationContext.GetServiceLoginInfo("Workgroup", bInternal));
        restContact.SetCollectionId(m_szCollectionId);
        restContact.SetClassString("Members");
        restContact.DeleteRecord(record);
    }

    private void MemberUnregisterMessage(Contact record)
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(record.fullName)
                .setMessage(getString(R.string.MSG_WORKGROUP_MEMBER_WITHDRAW))
                .setPositiveButton(getString(R.string.CONFIRM_BUTTON), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        MemberUnregister(record);
                    }
                })
                .setNegativeButton(getString(R.string.CANCEL_BUTTON), null)
                .show();
    }

    /**
     * A failed withdrawal shows the update-failed dialog. A successful one removes the member's
     * row, refreshes the list and raises the app-wide pendingCount by one.
     */
    private void MemberUnregistered(SyncRecord oldRecord)
    {
        if(oldRecord.m_key.status != RestConnection.ResponseStatus.SUCCESS.ordinal())
        {
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_title)
                    .setMessage(getString(R.string.MSG_UPDATE_FAILED))
                    .setPositiveButton(R.string.error_title, null).show();
        }
        else
        {
            int record = GetRecordItem(oldRecord.m_key.serverId);
            if (record >= 0) {
                contactAdapter.removeItem(record);
                contactAdapter.notifyDataSetChanged();
                ((GlobalVelrirel)getApplicationContext()).pendingCount++;
            }
        }
    }

    private void SetMemberAdmin(SyncRecord oldRecord)
    {
        if(oldRecord.m_key.status != RestConnection.ResponseStatus.SUCCESS.ordinal())
        {
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_title)
                    .setMessage(getString(R.string.MSG_UPDATE_FAILED))
                    .setPositiveButton(R.string.error_title, null).show();
        }
        else
        {
            int record = GetRecordItem(oldRecord.m_key.serverId);
            if (record >= 0) {
                contactAdapter.removeItem(record);
                contactAdapter.notifyDataSetChanged();
                ((GlobalVelrirel)getApplicationContext()).pendingCount++;
            }
        }
    }

    /**
     * An index past the command list is ignored. Commands are matched by label text, so the labels
     * added in onListItemLongClick must use these same string resources.
     */
    private void longClickAction(int nIndex)
    {
        if(cmds.size() <= nIndex)
            return;

        String szCmd = cmds.get(nIndex);

        if (szCmd.compareTo(getString(R.string.RECORD_DELETE)) == 0) {
            deleteRecord((Contact)selectItem.getTag());
        } else if (szCmd.compareTo(getString(R.string.RECORD_READ)) == 0) {
            Intent intent = new Intent(MembersManager.this, ContactViewer.class);
            intent.putExtra(GlobalVelrirel.actionBarTitleKey, selectItem.text);
            intent.putExtra("ID", ((Contact) selectItem.getTag()).m_key.serverId);
            intent.putExtra("Inbox", m_szCollectionId);

            startActivityForResult(intent, 0);
        }
    }

    private PopupAction popupMenu;

    /**
     * Opens the popup for a row's suffix icon, whose tag holds the member. Each entry is
     * identified by its icon id, which callbackMenuHandler receives as arg1. The crown entry reads
     * as release or grant depending on the member's current role.
     */
    private void ContactSuffix(View view)
    {
        MenuPopup menu = new MenuPopup(this, 0);
        menu.setCallbackHandler(callbackMenuHandler, MenuCommand.MSG_MENU_SELECT);
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int nStart1 = location[0];
        int nStart = location[1];

        Contact mailRecord = (Contact)view.getTag();
        menu.setTag(mailRecord);
        Log.d("........", String.format("MEMBER : %s", mailRecord.m_key.serverId));
        menu.addShapeMenuIcon(getString(R.string.TITLE_PROFILE_VIEW), R.drawable.icon_blue_profile);
        menu.addShapeMenuIcon(getString(mailRecord.privilege == PrivilegeLevel.ADMIN.ordinal() ? R.string.TITLE_MANAGER_RELEASE:R.string.TITLE_MANAGER_ACTION), R.drawable.icon_crown);
        menu.addShapeMenuIcon(getString(R.string.TITLE_WITHDRAW_ACTION), R.drawable.gd_action_bar_blue_exit);
        popupMenu = menu;
        menu.show(view);
    }

    /**
     * Rebuilds the row view with getView to reach its item, sets only the role drawable, and
     * invalidates the adapter so every visible row redraws.
     */
    private void ContactUpdateItem(Contact newRecord, int nIndex)
    {
        String text1 = null;
        String text2 = null;
        int nDrawableId = 0;
        int nSuffixId = 0;

        if(newRecord.phones.size() > 0)
            text1 = newRecord.phones.get(0).value;
        if(newRecord.emails.size() > 0)
            text2 = newRecord.emails.get(0).value;

        if(newRecord.privilege == PrivilegeLevel.ADMIN.ordinal())
            nDrawableId = R.drawable.icon_crown;

        if(nMemberPrivilege == PrivilegeLevel.ADMIN.ordinal()) {
            GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
            if (StringUtils.isEqual(newRecord.m_key.serverId, CommonVariables.m_szNickName))
                nSuffixId = android.view.View.VISIBLE;
            else
                nSuffixId = android.view.View.GONE;
        }
        else
            nSuffixId = android.view.View.GONE;

        ContactCircleSuffixItemView view;
        ContactSuffixItem item;
        view = (ContactCircleSuffixItemView)contactAdapter.getView(nIndex, null, null);
        item = view.getObject();
        item.drawableRoleId = nDrawableId;
        contactAdapter.notifyDataSetInvalidated();

    }

    /**
     * Keeps the pressed row and view for the chosen action, which runs later from the dialog
     * callback.
     */
    protected boolean onListItemLongClick(ListView list, View view, int nIndex, long id)
    {
        selectItem = (ContactSuffixItem)list.getAdapter().getItem(nIndex);
        selectView = view;
        cmds = new ArrayList<>();

        cmds.add(getString(R.string.RECORD_DELETE));
        AlertDialog selectDialog = new AlertDialog.Builder(this)
                .setTitle(selectItem.text)
                .setItems(cmds.toArray(new String[cmds.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        longClickAction(which);
                    }
                })
                .setNegativeButton(getString(R.string.CANCEL_BUTTON), null)
                .show();

        return true;
    }

    /**
     * Separator rows do nothing. In check mode the tap toggles the check and updates
     * insertRecords. With TYPE bit 0x40 the member is returned both through RestDataSync as
     * SYNC_CREATE and as an ID extra. Otherwise the profile opens.
     */
    protected void onListItemClick(ListView list, View itemView, int nIndex, long id)
    {
        if(itemView instanceof SeparatorItemView) {
            return;
        }

        ContactSuffixItem item = (ContactSuffixItem)list.getAdapter().getItem(nIndex);
        if(nCheckVisible == android.view.View.VISIBLE) {
            ContactCircleSuffixItemView view = (ContactCircleSuffixItemView)itemView;
            view.setCheck();
            addMemberRecord((Contact)item.getTag(), item.check);
        }
        else if((nIntentType & 0x40) != 0)
        {
            Intent intent = new Intent();
            GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_CREATE, (Contact) item.getTag());
            intent.putExtra("ID", ((Contact) item.getTag()).m_key.serverId);
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            MemberNavigate((Contact) item.getTag());
        }
    }

    /**
     * Any status other than SUCCESS shows the registration failure dialog.
     */
    private void resultMessage(int nResultCode)
    {
        if(nResultCode != RestConnection.ResponseStatus.SUCCESS.ordinal())
        {
            AlertDialog mailboxDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.REGISTER_MEMBER_FAILED))
                        .setPositiveButton(getString(R.string.confirm_title), null)
                            .show();
        }
    }

    /**
     * Anything but SYNC_DELETE counts as a failed delete.
     */
    private void resultMessage(SyncAction nSyncType)
    {
        if(nSyncType != SyncAction.SYNC_DELETE)
        {
            AlertDialog mailboxDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.MSG_DELETE_FAILED))
                    .setPositiveButton(getString(R.string.confirm_title), null)
                    .show();
        }
    }

    /**
     * Finishes with the ID of the contact stored in RestDataSync under CONTACTS_FOLDER; when none
     * is stored, the screen stays open.
     */
    private void selectContact()
    {
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        Contact newRecord = (Contact)CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
        if(newRecord != null) {
            Intent intent = new Intent();
            intent.putExtra("ID", newRecord.m_key.serverId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void selectRecord(Contact newRecord)
    {
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();

        CommonVariables.RestDataSync.Clear();
        m_nDataSync = SyncAction.SYNC_EXISTS;

        restContact = new ContactsSyncer(mAfterFetch);
        GlobalVelrirel applicationContext1 = (GlobalVelrirel)getApplicationContext();
        restContact.SetConnectPoint(applicationContext1.GetServiceLoginInfo("Workgroup", bInternal));
        restContact.SetCollectionId(m_szCollectionId);
        restContact.SetClassString("Members");
        restContact.FetchRecord(newRecord.m_key.serverId);
    }

    /**
     * Handles three cases: PICK_MEMBERS, request code 0 from the settings, switch and profile
     * screens, and any other request code that returns OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A local copy, so a TYPE returned by the child screen steers only this call and never
        // changes the field.
        int nIntentType = this.nIntentType;

        Log.d("............", String.format("1 RecipientAdd %d %d", requestCode, PICK_MEMBERS));
        if (requestCode == PICK_MEMBERS) {
            if (resultCode == RESULT_OK)
            {
                Log.d("............", String.format("1 RecipientAdd %d %d", resultCode, RESULT_OK));
                Log.d("............", String.format("1 nIntentType %x %x", nIntentType, 8));
                if (data != null) {
                    Bundle id = data.getExtras();
                    nIntentType = id.getInt("TYPE", this.nIntentType);
                }
                Log.d("............", String.format("1 nIntentType %x %x", this.nIntentType, 8));
                // A returned TYPE with bit 0x04 finishes with the stored contact; with bit 0x08
                // the picked members are invited.
                if ((nIntentType & 4) != 0)
                {
                    selectContact();
                }
                else if ((nIntentType & 8) != 0)
                {
                    Log.d("............", String.format("2 RecipientAdd %d %d", requestCode, resultCode));
                    GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();

                    ContactField codeElement = CommonVariables.RestDataSync.CodeElement;
                    // Only ATTENDEE or INVITE data synced as SYNC_COPY or SYNC_RESERVED is
                    // invited; Confirm runs in check mode whether or not anything was sent.
                    if (codeElement == ContactField.ATTENDEE || codeElement == ContactField.INVITE)
                    {
                        Log.d("............", String.format("3 RecipientAdd %d %d", requestCode, resultCode));
                        SyncAction nSyncType = CommonVariables.RestDataSync.getElementSyncType();
                        if (nSyncType == SyncAction.SYNC_COPY || nSyncType == SyncAction.SYNC_RESERVED)
                        {
                            Log.d("............", String.format("4 RecipientAdd %d %d", requestCode, resultCode));
                            ArrayList<Contact> records = (ArrayList<Contact>)CommonVariables.RestDataSync.GetObject(codeElement);
                            MemberInvite(records, nSyncType);
                        }
                    }

                    CommonVariables.RestDataSync.Confirm();
                }
            }
        }
        else if (requestCode == 0)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                String szCollectionId = data.getExtras().getString("ID");

                // A non-empty ID different from the current one switches to that workgroup. A
                // missing ID returns to the default list unless it is already shown.
                if (!StringUtils.isEmpty(szCollectionId) && (szCollectionId.compareTo(m_szCollectionId) != 0))
                {
                    m_szCollectionId = data.getStringExtra("ID");
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setTitle(data.getStringExtra("NAME"));

                    initialViewer(m_szCollectionId);
                }
                else if (szCollectionId == null) {
                    String szId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0);
                    if (szId.compareTo(m_szCollectionId) == 0)
                        return;

                    CommonVariables applicationContext = (GlobalVelrirel) getApplicationContext();
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setTitle(applicationContext.m_szDomain);

                    ClearList();
                    searchRecords.clear();
                    MembersList();
                }
            }
            else {
                // Without an OK result carrying data, the shared sync state decides. A Workgroup
                // under GENERIC closes this screen with OK, and a Contact under CONTACTS_FOLDER is
                // applied to the list.
                GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
                if (CommonVariables.RestDataSync.getSyncFolderType() == FolderType.GENERIC) {
                    if (CommonVariables.RestDataSync.GetRecord(FolderType.GENERIC) instanceof Workgroup) {
                        setResult(RESULT_OK, null);
                        finish();
                    }
                }
                else {
                    if(CommonVariables.RestDataSync.getSyncFolderType() == FolderType.CONTACTS_FOLDER &&
                        (CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER) instanceof Contact))
                    {
                        GroupMemberProcessing();
                    }
                }
            }
        }
        else if (resultCode == RESULT_OK) {
            if (data != null) {
                String szCollectionId = data.getExtras().getString("ID");

                // A different returned collection clears the list and starts a full first-page
                // search of it.
                if (!StringUtils.isEmpty(szCollectionId) && (m_szCollectionId.compareTo(szCollectionId) != 0)) {
                    ClearList();
                    restReset(szCollectionId);
                    restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
                }
            } else {
                GroupMemberProcessing();
            }
        }
    }

    /**
     * Applies a member change left in RestDataSync by another screen. Create and update add a row
     * only when the member is not shown, delete removes the shown row, and each applied change
     * raises pendingCount. The store is cleared afterwards so the change is never applied twice.
     */
    private void GroupMemberProcessing() {
        GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
        Contact newRecord = (Contact) CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);

        if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_CREATE) {
            int nIndex = GetRecordItem(newRecord.m_key.serverId);
            if (nIndex < 0) {
                contactAdd(newRecord, true);
                contactAdapter.notifyDataSetChanged();
                applicationContext.pendingCount++;
            }
        } else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_UPDATE) {
            int nIndex = GetRecordItem(newRecord.m_key.serverId);
            if (nIndex < 0) {
                contactAdd(newRecord, true);
                contactAdapter.notifyDataSetChanged();
                applicationContext.pendingCount++;
            }
        } else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE) {
            int nIndex = GetRecordItem(newRecord.m_key.serverId);
            if (nIndex >= 0) {
                contactAdapter.removeItem(nIndex);
                contactAdapter.notifyDataSetChanged();
                applicationContext.pendingCount++;
            }
        }

        CommonVariables.RestDataSync.Clear();
    }

    /**
     * MenuPopup posts MSG_MENU_SELECT with the chosen icon id in arg1 and the tagged member in
     * obj. The popup is dismissed before the action runs.
     */
    public final Handler callbackMenuHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MenuCommand.MSG_MENU_SELECT)
            {
		        popupMenu.dismiss();
                // arg1 carries the icon id of the chosen popup entry
                switch (msg.arg1)
                {
                    case R.drawable.icon_blue_profile:
                        MemberNavigate((Contact)msg.obj);
                        break;
                    case R.drawable.icon_crown:
                        Contact record = (Contact)msg.obj;
                        // The target role is the opposite of the current one: an ADMIN member is
                        // offered GENERAL, and any other role is offered ADMIN.
                        int nMemberRole = (record.privilege == PrivilegeLevel.ADMIN.ordinal()) ? PrivilegeLevel.GENERAL.ordinal():PrivilegeLevel.ADMIN.ordinal();
                        SetMemberAdminMessage((Contact)msg.obj, nMemberRole);
                        break;
                    case R.drawable.gd_action_bar_blue_exit:
                        MemberUnregisterMessage((Contact)msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    };

}
