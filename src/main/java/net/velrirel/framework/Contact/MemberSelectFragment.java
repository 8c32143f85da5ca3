/*
 * Shows a sectioned, letter-indexed list of friends or registered members read from a shared table
 * on the application object, and keeps it current with incremental REST searches. InitialLoad
 * wires the list, search box, index bar and pull-to-refresh, then fills the adapter from the table
 * through FriendsList; RestRequest posts a search keyed by the highest record sync key seen so
 * far, and mAfterDown merges each downloaded record into both the table and the adapter. Bits 4
 * and 8 of nIntentType choose between returning one tapped contact and ticking several, and
 * bInviteContact switches the source list and skips the server. Ticked contacts collect in
 * insertRecords and are handed back through the application's RestDataSync slot. The sync, delete,
 * download and search handlers are created with the fragment and share the adapter, selectItem and
 * nRecordSyncKey.
 */
package net.velrirel.framework.Contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.file.CellTemplate;
import app.file.LoadRequest;
import app.mail.activesync.Recipient;
import app.service.contact.FolderType;
import app.sync.contacts.AddressBookAdapter;
import app.sync.contacts.SearchField;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.IndexBar;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.SearchControl;
import net.velrirel.framework.controls.SectionListAdapter;
import net.velrirel.framework.items.ContactCircleItem;
import net.velrirel.framework.items.ContactNickItem;
import net.velrirel.framework.itemview.ContactCircleItemView;
import net.velrirel.framework.itemview.SeparatorItemView;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class MemberSelectFragment extends Fragment
{
    /**
     * Contacts ticked in check mode, kept to one entry per serverId by addMemberRecord; returned
     * by getRecords and passed on by RecipientAdd.
     */
    private ArrayList<Contact> insertRecords;

    /**
     * Check-box visibility given to every new ContactCircleItem; VISIBLE only while multi-select
     * is on, recomputed from nIntentType whenever the mode bits change.
     */
    private int nCheckVisible = View.GONE;
    /**
     * Section letters for the adapter and index bar; InitialLoad overwrites this static field with
     * a string resource before either is built.
     */
    private static String SECTIONS = "\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314A\u314B\u314C\u314D\u314EA#";
    /**
     * Request code that activityResult checks to recognise the result of a member-picking screen.
     */
    private static final int PICK_MEMBERS = 9;
    /**
     * Mode flags set by the arguments or setBundle: bit 4 makes a tap return the contact to the
     * caller, bit 8 turns on ticking; setInviteChange and setVisibleChange flip them at run time.
     */
    private int nIntentType = 0;
    private int nSerachVisible = View.VISIBLE;
    private List<CellTemplate> arItem;
    /**
     * Adapter shared by every path; most callers switch notify-on-change on only around a single
     * change and notify explicitly after batch adds.
     */
    private SectionListAdapter contactAdapter;
    private SearchControl searchControl;
    /**
     * Labels shown in the long-press dialog; longClickAction looks up the chosen index here and
     * compares the label text, so the list order and resource strings must match.
     */
    private List<String> cmds;
    /**
     * Replaced by restReset before every request; RestRequest() with no argument treats null as no
     * request made yet.
     */
    private AddressBookAdapter restSearch;
    /**
     * Row last tapped or long-pressed; contactModify, activityResult and mAfterDelete edit or
     * remove this row, so it must be set before those run.
     */
    private ContactCircleItem selectItem;
    private View selectView;
    /**
     * Records the device-contact upload reported as created; reset in RestSync and passed to
     * resultMessage when the upload ends.
     */
    private int m_nCount;
    /**
     * Collection the current search points at, stored by restReset and compared against collection
     * ids coming back from other screens.
     */
    private String m_szCollectionId;

    private ContactsSyncer restContact;
    private RestProgressBar mActivity;
    private SyncListener mainCallback;
    /**
     * Read from the INTERNAL intent extra in InitialLoad and passed to the photo URL builder for
     * every row.
     */
    private boolean bInternal = true;
    private ProgressDialog waitDialog;

    private TimerTask onTask;
    /**
     * Stays SYNC_EXISTS until mAfterDelete gets a confirmed delete, so the closing message shows
     * an error unless the delete went through.
     */
    private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
    private static final int MENU_SAVE_ITEM   = Menu.FIRST + 0;

    /**
     * Highest szRecordSyncID seen in the table or in downloads; sent as the search sync key so
     * only newer records come back, and saved with updateFriendsSyncKey when a download ends.
     * Example: IDs 12, 40 and 7 leave it at 40 and the next request posts "40".
     */
    private long nRecordSyncKey = 0;
    private int nFolderType = FolderType.GENERIC.ordinal();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * When true the list shows friends not yet registered, contactAdd drops registered ones, and
     * RestRequest skips the server.
     */
    private boolean bInviteContact = false;

    /**
     * Notify-on-change is on while clearing so the emptied list is redrawn, then off again so
     * later batch adds do not redraw row by row.
     */
    private void ClearList() {
        contactAdapter.setNotifyOnChange(true);
        contactAdapter.clear();
        contactAdapter.setNotifyOnChange(false);
    }

    /**
     * Positions outside the adapter, such as the -1 GetContactItem returns for no match, are
     * ignored.
     */
    private void ContactDeleteItem(Contact otherRecord, int nPos) {
        if( nPos < 0 || nPos >= contactAdapter.getCount() ) return;
        contactAdapter.removeItem(nPos);
        contactAdapter.notifyDataSetInvalidated();
    }

    /**
     * Builds a fresh row from the record and swaps it in at nPos so the row keeps its place; only
     * the full name and photo request go into the new row.
     */
    private void ContactUpdateItem(Contact otherRecord, int nPos) {
        String szPhone = "";
        String szEmail = "";
        String photoUrl = null;

        if( otherRecord.phones.size() > 0 ) {
            szPhone = otherRecord.phones.get(0).value;
        }
        if( otherRecord.emails.size() > 0 ) {
            szEmail = otherRecord.emails.get(0).value;
        }

        // The photo is cached under Photo/<serverId>, with imageSync passed along to the loader
        // and the user drawable as placeholder.
        photoUrl = UrlBuilder.getPhotoUrl(otherRecord.m_key.serverId, otherRecord.imageSync, "Friends", bInternal, getActivity().getBaseContext());
        LoadRequest requestLoad = new LoadRequest(photoUrl, GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", otherRecord.m_key.serverId)), otherRecord.imageSync, null, getActivity().getBaseContext(), R.drawable.user, false);
        ContactCircleItem contactItem = new ContactCircleItem(otherRecord.fullName, null, nCheckVisible, false, requestLoad);

        contactItem.enabled = true;
        contactItem.setTag(otherRecord);
        // Remove then insert at the same index keeps the row order while replacing the item.
        contactAdapter.remove(contactAdapter.getItem(nPos));
        contactAdapter.insert(contactItem, nPos);
        contactAdapter.notifyDataSetInvalidated();
    }

    /**
     * Stores a downloaded record in the shared table and raises nRecordSyncKey; it returns true
     * even without a table, so mAfterDown still shows the record. szRecordSyncID must be a decimal
     * number or Long.parseLong throws.
     */
    private boolean FriendsAdd(Contact otherRecord) {
        GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
        if( classBackground.friendsTable != null ) {
            long lRecordKey = Long.parseLong(otherRecord.szRecordSyncID);

            if( lRecordKey > nRecordSyncKey ) nRecordSyncKey = lRecordKey;
            classBackground.friendsTable.addRecord(otherRecord);
        }
        return true;
    }

    /**
     * Loads the table into the adapter, the friends list in invite mode and the member register
     * list otherwise. Returns false and leaves the adapter untouched when the table is missing or
     * the list is empty.
     */
    private boolean FriendsList() {
        GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
        if( classBackground.friendsTable == null ) return false;
        ArrayList<Contact> contactLists = null;

        if( bInviteContact ) {
            contactLists = classBackground.friendsTable.GetFriendsList();
        }
        else {
            contactLists = classBackground.friendsTable.GetMemberRegisterList(0);
        }
        if( contactLists == null || contactLists.size() <= 0 ) return false;

        for (Contact otherRecord:contactLists) {
            long lRecordKey = Long.parseLong(otherRecord.szRecordSyncID);

            if( lRecordKey > nRecordSyncKey ) nRecordSyncKey = lRecordKey;
            // Records carrying the 0x4000 flag are hidden here, but they have already raised
            // nRecordSyncKey on the line above.
            if( (otherRecord.syncFlags & 0x4000) == 0x4000 ) continue;

            Log.d("...........", String.format("FRIENDS %s -> %s -> %d", otherRecord.m_key.serverId, otherRecord.fullName, lRecordKey));
            contactAdd(otherRecord, false);
        }
        // contactAdd adds without notifying, so one notify after the loop redraws the whole batch.
        contactAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Rebuilds the list from the table filtered by the query, with an empty query giving the full
     * list, then always issues RestRequest so the server is queried too; in invite mode that call
     * only ends the refresh spinner.
     */
    private boolean FriendsSearchList(String szSearchQuery) {
        GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
        if( classBackground.friendsTable != null ) {
            ArrayList<Contact> contactLists = null;

            // Clearing with a notify empties the visible list before the new results are added.
            contactAdapter.clear();
            contactAdapter.notifyDataSetChanged();
            if( bInviteContact ) {
                if( StringUtils.isEmpty(szSearchQuery) )
                    contactLists = classBackground.friendsTable.GetFriendsList();
                else
                    contactLists = classBackground.friendsTable.GetFriendsList(szSearchQuery);
            }
            else {
                if( StringUtils.isEmpty(szSearchQuery) )
                    contactLists = classBackground.friendsTable.GetMemberRegisterList(0);
                else
                    contactLists = classBackground.friendsTable.GetMemberRegisterList(szSearchQuery);
            }
            if( contactLists != null && contactLists.size() > 0 ) {
                for (Contact otherRecord:contactLists) {
                    long lRecordKey = Long.parseLong(otherRecord.szRecordSyncID);
                    if( lRecordKey > nRecordSyncKey ) nRecordSyncKey = lRecordKey;
                    contactAdd(otherRecord, false);
                }
            }
        }
        RestRequest(nRecordSyncKey);
        return true;
    }

    /**
     * Linear scan for the row whose tagged Contact has this serverId; untagged rows such as
     * separators are skipped, and an empty id or no match gives -1.
     */
    private int GetContactItem(String id) {
        if( StringUtils.isEmpty(id) ) return -1;
        int nPos = -1;

        for( int i = 0; i < contactAdapter.getCount(); i++ ) {
            CellTemplate cellItem = contactAdapter.getItem(i);
            if( cellItem.getTag() == null ) continue;
            Contact otherRecord = (Contact)cellItem.getTag();
            if( id.compareTo(otherRecord.m_key.serverId) == 0 ) {
                nPos = i;
                break;
            }
        }
        return nPos;
    }

    /**
     * Needs the fragment view, so it runs from onActivityCreated. SECTIONS is loaded before the
     * adapter and index bar use it, and nCheckVisible is set before FriendsList so the first rows
     * get the right check visibility.
     */
    private void InitialLoad() {
        SECTIONS = getString(R.string.ALPHABET_INDEX);
        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
        waitDialog.setCancelable(false);

        mActivity = (RestProgressBar)getView().findViewById(R.id.progress);
        arItem = new ArrayList<CellTemplate>();
        insertRecords = new ArrayList<Contact>();
        contactAdapter = new SectionListAdapter(getActivity(), arItem, SECTIONS, getString(R.string.TITLE_MEMBERS), true);

        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        RestRequest(nRecordSyncKey);
                    }
                }
        );

        // SearchControl
        searchControl = (SearchControl)getView().findViewById(R.id.search_control);
        searchControl.setHandler(searchHandler, 0, 0, 0);
        searchControl.setVisibility(nSerachVisible);

        // ListView
        ListView contactList = (ListView)getView().findViewById(R.id.list);
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(mOnClickListener);
        contactList.setOnItemLongClickListener(mOnLongClickListener);
        contactList.setCacheColorHint(0);
        IndexBar mIB = (IndexBar) getView().findViewById(R.id.indexbar);
        mIB.setListView(contactList);
        mIB.setIndex(SECTIONS);
        // Either mode bit shows check boxes: nIntentType 4 gives 4 & 0xc = 4, so VISIBLE; 0 gives
        // GONE.
        nCheckVisible = ( (nIntentType & 0xc) == 0 ) ? View.GONE : View.VISIBLE;
        Intent intent = getActivity().getIntent();
        bInternal = intent.getBooleanExtra("INTERNAL", true);
        searchControl.setCursorVisible(false);
        // On every layout pass the cursor is shown only when the root view is more than 300 pixels
        // taller than the fragment view, as when the soft keyboard shrinks it; e.g. 1920 minus
        // 1000 is 920, so the cursor shows.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View rootview = getView().getRootView();
                int heightDiff = rootview.getHeight() - getView().getHeight();

                if( heightDiff > 300 ) {
                    searchControl.setCursorVisible(true);
                }
                else {
                    searchControl.setCursorVisible(false);
                }
            }
        });
        FriendsList();
    }

    /**
     * Hands the ticked contacts back through the shared RestDataSync slot under ATTENDEE with
     * SYNC_COPY, not through intent extras, then finishes with RESULT_OK; activityResult reads the
     * same slot for PICK_MEMBERS.
     */
    private void RecipientAdd() {
        GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
        classBackground.RestDataSync.SetObject(ContactField.ATTENDEE, SyncAction.SYNC_COPY, insertRecords);
        getActivity().setResult(getActivity().RESULT_OK, null);
        getActivity().finish();
    }

    /**
     * A non-empty query searches only the display-name field from startPosition; an empty one
     * posts a plain search.
     */
    private void RestSearch(String query, int startPosition) {
        restReset(m_szCollectionId);
        if( !StringUtils.isEmpty(query) )
            restSearch.postSearchByField(restSearch.GetConnectUrl("Search"), startPosition, query, true, SearchField.DISPLAYNAME);
        else {
            restSearch.PostSearch(restSearch.GetConnectUrl("Search"), startPosition, null, true);
        }
    }

    /**
     * Binds a new uploader to mAfterSync and the Friends endpoint and zeroes m_nCount for the
     * coming batch.
     */
    private void RestSync() {
        restContact = new ContactsSyncer(mAfterSync);
        GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
        restContact.SetConnectPoint(classBackground.GetServiceLoginInfo("Friends", false));
        Log.d(".....", String.format("RESTURL SYNC %s", classBackground.GetServiceLoginInfo("Friends", false).url));
        m_nCount = 0;
    }
    
    /**
     * bExistence is the row's check state after toggling. A matching entry is removed when
     * unticked and kept when ticked, and the immediate return stops the for-each loop after the
     * list changes; with no match the record is added. Records whose serverId StringUtils.isNull
     * reports are ignored.
     */
    private void addMemberRecord(Contact otherRecord, boolean bExistence) {
        Log.d(".........", String.format("SELECT MEMBER %s", otherRecord.m_key.serverId));
        if( StringUtils.isNull(otherRecord.m_key.serverId) ) return;

        for (Contact insertRec:insertRecords) {
            if( insertRec.m_key.serverId.compareTo(otherRecord.m_key.serverId) != 0 ) continue;
            if( !bExistence )
                insertRecords.remove(otherRecord);
            return;
        }
        insertRecords.add(otherRecord);
        Log.d(".........", String.format("SELECT MEMBER ADDED %s -> %d", otherRecord.m_key.serverId, insertRecords.size()));
    }

    /**
     * Adds one row without notifying. The 0x4000 bit is masked off before the delete test, so
     * 0x4000 plus SYNC_DELETE is still skipped; in invite mode records with a positive sync ID or
     * a numeric serverId are skipped.
     */
    private void contactAdd(Contact otherRecord, boolean bNew) {
        int nType = otherRecord.syncFlags & ~0x4000;

        if( nType == SyncAction.SYNC_DELETE.ordinal() ) return;
        if( bInviteContact && (Long.parseLong(otherRecord.szRecordSyncID) > 0 || StringUtils.isNumeric(otherRecord.m_key.serverId)) ) return;

        String szName = otherRecord.fullName;
        String szId = otherRecord.m_key.serverId;
        String photoUrl = null;

        photoUrl = UrlBuilder.getPhotoUrl(szId, otherRecord.imageSync, "Friends", bInternal, getActivity().getBaseContext());
        LoadRequest requestLoad = new LoadRequest(photoUrl, GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", szId)), otherRecord.imageSync, null, getActivity().getBaseContext(), R.drawable.user, false);
        ContactCircleItem contactItem = new ContactCircleItem(szName, null, nCheckVisible, false, requestLoad);
        contactItem.enabled = true;
        contactItem.setTag(otherRecord);
        Log.d(".............", String.format("CONTACT %s -> (%s) %d..............", otherRecord.fullName, szId, otherRecord.imageSync));
        // The adapter picks the section from the name; bNew is passed through for rows added after
        // the first load.
        int nSection = contactAdapter.getSection(szName, bNew);
        contactAdapter.addItem(contactItem, nSection, false);
    }

    /**
     * Updates only the display name of selectItem and redraws selectView, so the edited record
     * must belong to the row last tapped.
     */
    private void contactModify(Contact otherRecord) {
        String szName = otherRecord.fullName;
        String szMobile = "";
        String szEmail = "";

        if( otherRecord.phones.size() > 0 ) {
            szMobile = otherRecord.phones.get(0).value;
        }
        if( otherRecord.emails.size() > 0 ) {
            szEmail = otherRecord.emails.get(0).value;
        }

        if( selectItem != null ) {
            selectItem.text = szName;
            if( selectView != null ) {
                ContactCircleItemView contactView = (ContactCircleItemView)selectView;
                contactView.setObject(selectItem);
            }
        }
    }

    /**
     * Confirming uploads the device contacts through taskContacts; cancelling goes back to the
     * default folder and lists it from position 0.
     */
    private void contactSync() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.confirm_title))
                .setMessage(getString(R.string.NEED_CONTACT_SYNC_MESSAGE))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        taskContacts();
                    }})
                .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restReset(null);
                        restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
                    }})
                .show();
    }

    /**
     * With bit 4 set, the chosen name goes into the EMAIL slot of RestDataSync and the serverId
     * into the ID extra before the activity finishes; otherwise MemberViewer opens, and its result
     * comes back through activityResult.
     */
    private void contactViewer(ContactCircleItem cellItem) {
        if( (nIntentType & 4) != 0 ) {
            Recipient recipient = new Recipient();
            recipient.displayName = cellItem.text;

            Intent intent = new Intent();
            GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
            classBackground.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_EXISTS, recipient);
            intent.putExtra("ID", ((Contact)cellItem.getTag()).m_key.serverId);
            getActivity().setResult(getActivity().RESULT_OK, intent);
            getActivity().finish();
        }
        else {
            Intent editIntent = new Intent(getActivity(), MemberViewer.class);
            editIntent.putExtra(GlobalVelrirel.actionBarTitleKey, cellItem.text);
            editIntent.putExtra("ID", ((Contact)cellItem.getTag()).m_key.serverId);
            editIntent.putExtra("Inbox", m_szCollectionId);
            editIntent.putExtra("Service", "Friends");
            getActivity().startActivityForResult(editIntent, 0);
        }
    }

    /**
     * Resets m_nDataSync before sending so only a confirmed delete in mAfterDelete can mark
     * success.
     */
    private void deleteRecord(Contact otherRecord) {
        m_nDataSync = SyncAction.SYNC_EXISTS;
        restContact = new ContactsSyncer(mAfterDelete);
        GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
        restContact.SetConnectPoint(classBackground.GetServiceLoginInfo("Friends", false));
        restContact.SetCollectionId(m_szCollectionId);
        restContact.DeleteRecord(otherRecord);
    }

    /**
     * Runs on the Timer thread started by taskContacts. Device contacts are uploaded in one batch;
     * when none are read, resultMessage(0) is called.
     */
    private void displayContacts() {
        ContactsHelper contactHelper = new ContactsHelper();
        ArrayList<SyncRecord> records = contactHelper.GetContacts(getActivity().getContentResolver(), false);

        if( records != null ) {
            RestSync();
            restContact.InsertRecords(records);
        }
        else {
            resultMessage(0);
        }
    }

    /**
     * Only ContactNickItem rows are compared; two empty serverIds count as equal, and null means
     * no match.
     */
    private ContactCircleItem getContactItem(SyncRecord key) {
        ContactCircleItem contactItem = null;

        for( int i = 0; i < contactAdapter.getCount(); i++ ) {
            CellTemplate cellItem = contactAdapter.getItem(i);
            if( !(cellItem instanceof ContactNickItem) ) continue;
            if( StringUtils.isEqualOrBothEmpty(((Contact)cellItem.getTag()).m_key.serverId, key.m_key.serverId) ) {
                contactItem = (ContactCircleItem)cellItem;
                break;
            }
        }
        return contactItem;
    }

    /**
     * Acts on the label text at the chosen index: read opens ContactViewer, invite opens
     * ContactManagement, delete starts deleteRecord; any other label or an index past the list
     * does nothing.
     */
    private void longClickAction(int which) {
        Intent intent = null;
        if( cmds.size() <= which ) return;
        String cmdText = cmds.get(which);
        if( cmdText.compareTo(getString(R.string.RECORD_READ)) == 0 ) {
            intent = new Intent(getActivity(), ContactViewer.class);
            intent.putExtra(GlobalVelrirel.actionBarTitleKey, selectItem.text);
            intent.putExtra("ID", ((Contact)selectItem.getTag()).m_key.serverId);
            intent.putExtra("Inbox", m_szCollectionId);
        }
        else if( cmdText.compareTo(getString(R.string.INVITE_FRIENDS_TITLE)) == 0 ) {
            intent = new Intent(getActivity(), ContactManagement.class);
        }
        else if( cmdText.compareTo(getString(R.string.RECORD_DELETE)) == 0 ) {
            deleteRecord((Contact)selectItem.getTag());
            return;
        }
        else {
            return;
        }
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Binds a new search adapter to mAfterDown and the Friends endpoint; an empty collection id
     * falls back to the contacts folder id. The chosen id is stored in m_szCollectionId for later
     * comparisons.
     */
    private void restReset(String collectionId) {
        restSearch = new AddressBookAdapter(mAfterDown);
        
        Log.d("..........", String.format("SERVICE REQUEST: %s", "Friends"));
        GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
        restSearch.SetConnectPoint(classBackground.GetServiceLoginInfo("Friends", false));
        Log.d(".....", String.format("RESTURL %s", classBackground.GetServiceLoginInfo("Friends", false).url));
        if( StringUtils.isEmpty(collectionId) ) {
            collectionId = restSearch.GetFolderId(FolderType.CONTACTS_FOLDER.ordinal(), "0");
        }
        restSearch.Reset();
        restSearch.SetCollectionId(collectionId);
        m_szCollectionId = collectionId;
    }
    
    /**
     * A state of zero or more is a created-record count: the current time is stored as last sync
     * on the application and under SyncDate in preferences. A negative state shows the failure
     * dialog. Both cases dismiss the wait dialog and restart a full search from position 0.
     */
    private void resultMessage(int state) {
        if( waitDialog != null ) {
            waitDialog.dismiss();
        }
        if( state >= 0 ) {
            GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext(); 
            SharedPreferences.Editor settings = getActivity().getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
            classBackground.m_dtLastSync = new Date(System.currentTimeMillis());
            settings.putLong("SyncDate", classBackground.m_dtLastSync.getTime());
            settings.commit();
        }
        else if( state < 0 ) {
            new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.error_title))
            .setMessage(getString(R.string.MSG_CONTACT_SYNC_FAILED))
            .setPositiveButton(getString(R.string.confirm_title), null)
            .show();
        }
        restReset(null);    
        restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
    }

    /**
     * Only an unconfirmed delete is reported; on success mAfterDelete has already removed the row.
     */
    private void resultMessage(SyncAction state) {
        if( state != SyncAction.SYNC_DELETE ) {
            new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.error_title))
            .setMessage(getString(R.string.MSG_DELETE_FAILED))
            .setPositiveButton(getString(R.string.confirm_title), null)
            .show();
            return;
        }
    }

    /**
     * Shows the wait dialog and runs displayContacts once on a Timer thread after 500 ms; the
     * finally block cancels the timer so its thread ends even when displayContacts throws.
     */
    private void taskContacts() {
        waitDialog.show();
        final Timer timer = new Timer();

        onTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    displayContacts();
                } finally {
                    timer.cancel();
                }
            }
        };

        timer.schedule(onTask, 500);
    }

    /**
     * Unticks every row and empties insertRecords; every adapter item is cast to
     * ContactCircleItem.
     */
    public void ClearSelected() {
        for( int i = 0; i < contactAdapter.getCount(); i++ ) {
            ContactCircleItem contactItem = (ContactCircleItem)contactAdapter.getItem(i);
            contactItem.check = false;
        }
        insertRecords.clear();
    }
    
    /**
     * Rebuilds the list from the shared table and drops the current selection.
     */
    public void RefreshFriends() {
        ClearList();
        insertRecords.clear();
        FriendsList();
    }
    
    public void RefreshRequest() {
        RestRequest(nRecordSyncKey);
    }

    /**
     * Starts a download only when none has been made yet, since restSearch stays null until the
     * first restReset.
     */
    public void RestRequest() {
        if( this.restSearch != null ) return;
        RestRequest(nRecordSyncKey);
    }

    /**
     * In invite mode nothing is requested and the spinner is stopped. Otherwise a positive key is
     * sent as a decimal string, e.g. 40 becomes "40", and 0 sends null for a full list.
     */
    public void RestRequest(long lKey) {
        String syncKey = null;

        if( bInviteContact ) {
            refreshEnd();
            return;
        }

        GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();

        restReset(null);
        if( lKey > 0 ) {
            syncKey = String.format("%d", lKey);
        }
        restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, syncKey, false);
    }

    /**
     * Called by the host activity with its results. PICK_MEMBERS adds copied attendees; other
     * requests either switch collection, reload the table, or apply the create, update or delete
     * that RestDataSync recorded for the returned record.
     */
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == PICK_MEMBERS ) {
            if( resultCode == getActivity().RESULT_OK ) {
                GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
                if( classBackground.RestDataSync.CodeElement == ContactField.ATTENDEE ) {
                    int nSyncType = SyncAction.SYNC_COPY.ordinal();
                    if( classBackground.RestDataSync.getElementSyncType() == SyncAction.SYNC_COPY ) {
                        @SuppressWarnings("unchecked")
                        ArrayList<Contact> results = (ArrayList<Contact>) classBackground.RestDataSync.GetObject(ContactField.ATTENDEE);
                        if( results.size() > 0 ) {
                            for( int i = 0; i < results.size(); i++ ) {
                                Contact otherCopyRecord = results.get(i);
                                // Only records flagged SYNC_COPY are added; the shared list is
                                // then cleared so it is not read twice.
                                if( otherCopyRecord.syncFlags != nSyncType ) continue;
                                contactAdd(otherCopyRecord, true);
                            }
                            results.clear();
                            contactAdapter.notifyDataSetChanged();
                        }
                    }
                }
                classBackground.RestDataSync.Confirm();
            }
            return;
        }

        if( resultCode == getActivity().RESULT_OK ) {
            if( data != null ) {
                Bundle extras = data.getExtras();
                String collectionId = extras.getString("ID");
                // A different, non-empty collection id clears the list and searches that
                // collection from the start.
                if( !StringUtils.isEmpty(collectionId) && collectionId.compareTo(m_szCollectionId) != 0 ) {
                    contactAdapter.setNotifyOnChange(true);
                    contactAdapter.clear();
                    contactAdapter.setNotifyOnChange(false);
                    restReset(collectionId);
                    restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
                }
                else if( collectionId == null ) {
                    // A null id reloads from the table unless the current collection is the
                    // generic conference collection.
                    if( RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0L).compareTo(m_szCollectionId) != 0 ) {
                        ClearList();
                        FriendsList();
                    }
                }
            }
            else {
                GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
                Contact otherRecord = (Contact)classBackground.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);

                // The returned record is added, renamed in selectItem's row, or selectItem is
                // removed, depending on the recorded sync type; the slot is cleared afterwards.
                if( classBackground.RestDataSync.getSyncType() == SyncAction.SYNC_CREATE ) {
                    contactAdapter.setNotifyOnChange(true);
                    contactAdd(otherRecord, false);
                    contactAdapter.setNotifyOnChange(false);
                }
                else if( classBackground.RestDataSync.getSyncType() == SyncAction.SYNC_UPDATE ) {
                    contactAdapter.setNotifyOnChange(true);
                    contactModify(otherRecord);
                    contactAdapter.setNotifyOnChange(false);
                }
                else if( classBackground.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE ) {
                    contactAdapter.setNotifyOnChange(true);
                    contactAdapter.remove(selectItem);
                    contactAdapter.setNotifyOnChange(false);
                }
                classBackground.RestDataSync.Clear();
            }
        }
    }

    /**
     * Ignored while nothing is ticked; an existing row with the same serverId is replaced by a
     * fresh one added as new.
     */
    public void addMember(Contact otherRecord) {
        Log.d("............", String.format("ADD MEMBER : (%d) ... %s %s", insertRecords.size(), otherRecord.m_key.serverId, otherRecord.fullName));
        if( insertRecords.size() <= 0 ) return;

        ContactCircleItem contactItem = getContactItem(otherRecord);
        if( contactItem != null ) {
            ((Contact)contactItem.getTag()).m_key.serverId = otherRecord.m_key.serverId;
            contactAdapter.remove(contactItem);
        }
        contactAdd(otherRecord, true);
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * True when check boxes are shown.
     */
    public boolean getCheckVisible() { return nCheckVisible == View.VISIBLE; }

    public ArrayList getRecords() { return insertRecords; }

    public SearchControl getSearchControl() { return searchControl; }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retained across configuration changes. InitialLoad also runs with saved state, so the
        // new view is bound to a list.
        setRetainInstance(true);
        if( savedInstanceState != null ) {
            InitialLoad();
        }
        else {
            Log.d("..................", String.format("WithGroupFragment InitialLoad Members %d", 1));
            InitialLoad();
            if( mainCallback != null ) {
                Log.d("..................", String.format("WithGroupFragment InitialLoad Members %d", 1));
                mainCallback.ResponseRecord(null, 0);
            }
        }
    }

    /**
     * Keeps the soft keyboard hidden and reads the callback and mode flags from a
     * WorkgroupParcelable under "bundle"; these override anything set earlier through setBundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle bundle = getArguments();
        if( bundle != null ) {
            Log.d("..........", String.format("BUNDLE %d", nIntentType));
            WorkgroupParcelable parcelable = bundle.getParcelable("bundle");
            if( parcelable != null ) {
                Log.d("..........", String.format("BUNDLE %d", nIntentType));
                mainCallback = parcelable.mainCallback;
                nIntentType = parcelable.nIntentType;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.with_contact_listview, container, false);
        return view;
    }

    /**
     * Interrupts a running download so it does not report to a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if( restSearch != null )
            restSearch.RestInterrupt();
        super.onDestroy();
    }

    /**
     * Separators are ignored. In check mode the tap toggles the row's check and syncs
     * insertRecords with the new state; otherwise the row is remembered and opened or returned by
     * contactViewer.
     */
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        if( v instanceof SeparatorItemView ) return;
        ContactCircleItem cellItem = (ContactCircleItem)lv.getAdapter().getItem(position);

        if( nCheckVisible == View.VISIBLE ) {
            ((ContactCircleItemView)v).setCheck();
            addMemberRecord((Contact)cellItem.getTag(), cellItem.check);
        }
        else {
            selectItem = cellItem;
            selectView = v;
            contactViewer(cellItem);
        }
    }

    /**
     * Remembers the pressed row and offers read and talk labels; longClickAction acts on the
     * choice.
     */
    protected boolean onListItemLongClick(ListView lv, View v, int position, long id) {
        selectItem = (ContactCircleItem)lv.getAdapter().getItem(position);
        selectView = v;

        cmds = new ArrayList<String>();
        cmds.add(getString(R.string.RECORD_READ));
        cmds.add(getString(R.string.OPINION_TALK));
        
        new AlertDialog.Builder(getActivity())
        .setTitle(selectItem.text)
        .setItems(cmds.toArray(new String[cmds.size()]), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               longClickAction(which);
           }
        })         
        .setNegativeButton(getString(R.string.CANCEL_BUTTON), null)
        .show();

        return true;
    }

    @Override
    public void onStart() {
        Log.d(MemberSelectFragment.class.getSimpleName(), "onStart()");
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Stops the pull-to-refresh spinner 10 ms later through a Handler on the calling thread, which
     * must have a Looper.
     */
    public void refreshEnd() {
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }}, 10);
    }

    /**
     * Does nothing when no contact is ticked; otherwise clears the selection and requests records
     * newer than nRecordSyncKey.
     */
    public void refreshRequest(int nFolderType) {
        if( insertRecords.size() <= 0 ) return;
        insertRecords.clear();
        RestRequest(nRecordSyncKey);
    }

    /**
     * Sets mode flags and callback before onCreate; arguments read there take precedence.
     */
    public void setBundle(int nIntentType, SyncListener mainCallback) {
        this.nIntentType = nIntentType;
        this.mainCallback = mainCallback;
    }
    
    /**
     * Toggles bit 8 and invite mode together, then rebuilds from the table; e.g. 4 becomes 12 with
     * invite on and checks visible. Returns whether check boxes are now shown.
     */
    public boolean setInviteChange() {
        if( (nIntentType & 8) != 0 ) {
            nIntentType &= ~8;
            bInviteContact = false;
        }
        else {
            nIntentType |= 8;
            bInviteContact = true;
        }
        nCheckVisible = ( (nIntentType & 8) == 0 ) ? View.GONE: View.VISIBLE;
        RefreshFriends();
        Log.d("...........", String.format("MEMBER OPTION: %x", nIntentType));
        return getCheckVisible();
    }
    
    /**
     * Kept for InitialLoad when the search control does not exist yet.
     */
    public void setSerachVisible(int visibility) {
        nSerachVisible = visibility;
        if( searchControl != null ) 
            searchControl.setVisibility(visibility);
    }
        
    /**
     * Swaps the two mode bits: 8 becomes 4, and 4 or 0 becomes 8. In check mode, rows whose record
     * has a positive sync ID are disabled; all others are enabled.
     */
    public boolean setVisibleChange() {
        if( (nIntentType & 8) != 0 ) {
            nIntentType &= ~8;
            nIntentType |= 4;
        }
        else {
            nIntentType &= ~4;
            nIntentType |= 8;
        }
        nCheckVisible = ( (nIntentType & 8) != 0 ) ? View.VISIBLE : View.GONE;
        for( int i = 0; i < contactAdapter.getCount(); i++ ) {
            CellTemplate cellItem = contactAdapter.getItem(i);
            if( !(cellItem instanceof ContactCircleItem) ) continue;
            ContactCircleItem contactItem = (ContactCircleItem)cellItem;
            contactItem.setCheckVisible(nCheckVisible);
            if( nCheckVisible == View.VISIBLE && Long.parseLong(((Contact)contactItem.getTag()).szRecordSyncID) > 0 )
                cellItem.enabled = false;
            else
                cellItem.enabled = true;
        }
        contactAdapter.notifyDataSetInvalidated();
        return getCheckVisible();
    }
    
    /**
     * Forwards taps to onListItemClick.
     */
    private AdapterView.OnItemClickListener mOnClickListener  = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    /**
     * Returns false, leaving the long press unconsumed.
     */
    private AdapterView.OnItemLongClickListener mOnLongClickListener  = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            return false;
        }
    };
    
    /**
     * Upload results: 0 ends the batch with the created count, 2 counts each created record whose
     * status is 1, and any negative code reports failure.
     */
    Handler mAfterSync = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SyncRecord syncRecord;

            switch( msg.what ) {
            case 0:
                resultMessage(m_nCount);
                break;
            case 1:
                break;
            case 2:
                if( msg.arg1 == SyncAction.SYNC_CREATE.ordinal() ) {
                    syncRecord = (SyncRecord)msg.obj;
                    if( syncRecord.m_key.status == 1 )
                        m_nCount++;
                }
                break;
            default:
                // negative codes report a failed or terminated sync
                if( msg.what >= 0 ) break;
                if( mActivity.getVisibility() == View.VISIBLE ) {
                }
                resultMessage(-1);
                break;
            }
        }
    };

    /**
     * Delete results: 0 and 1 hide and show the progress bar, 2 removes selectItem when the delete
     * is confirmed with status 1, and a negative code ends with resultMessage.
     */
    Handler mAfterDelete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SyncRecord syncRecord;

            switch( msg.what ) {
            case 0:
                mActivity.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mActivity.setVisibility(View.VISIBLE);
                break;
            case 2:
                if( msg.arg1 != SyncAction.SYNC_DELETE.ordinal() ) return;
                syncRecord = (SyncRecord)msg.obj;
                if( syncRecord.m_key.status == 1 ) {
                    m_nDataSync = SyncAction.SYNC_DELETE;
                    contactAdapter.setNotifyOnChange(true);
                    contactAdapter.remove(selectItem);
                    contactAdapter.setNotifyOnChange(false);
                }
                break;
            default:
                // negative codes report a failed or terminated sync
                if( msg.what >= 0 ) break;
                if( mActivity.getVisibility() == View.VISIBLE ) {
                    mActivity.setVisibility(View.INVISIBLE);
                }
                resultMessage(m_nDataSync);
                break;
            }
        }
    };
    
    /**
     * Download results: 2 delivers one record, 1 marks progress, 0 ends the download and any
     * negative code reports an error.
     */
    Handler mAfterDown = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 0:
                if( restSearch != null && restSearch.isAlive() ) {
                    restSearch.interrupt();
                }
                GlobalVelrirel classBackground = (GlobalVelrirel)getActivity().getApplicationContext();
                classBackground.updateFriendsSyncKey(nRecordSyncKey);
                contactAdapter.setNotifyOnChange(false);
                refreshEnd();
                if( mainCallback != null ) {
                    int nCode = restSearch.GetResponseCode();
                    // A response code of 401 or more is reported as -1 and opens the login dialog;
                    // otherwise 0 is reported.
                    mainCallback.connectStatus(nCode >= 401 ? -1 : msg.what, nIntentType);
                }
                Log.d("..............", String.format("REFRESH TERMINATE %d", msg.what));
                if( restSearch.GetResponseCode() >= 401 ) {
                    classBackground.showLoginDialog(getActivity(), null);
                }
                break;
            case 2:
                Contact otherRecord = (Contact)msg.obj;
                // A record without flags counts as existing; a delete flag removes its row, a
                // known serverId replaces the row and anything else is added.
                if( otherRecord.syncFlags == 0 ) otherRecord.syncFlags = SyncAction.SYNC_EXISTS.ordinal();
                if( FriendsAdd(otherRecord) ) {
                    int pos = GetContactItem(otherRecord.m_key.serverId);
                    if( pos >= 0 ) {
                        if( otherRecord.syncFlags == SyncAction.SYNC_DELETE.ordinal() )
                            ContactDeleteItem(otherRecord, pos);
                        else
                            ContactUpdateItem(otherRecord, pos);
                    }
                    else
                        contactAdd(otherRecord, true);
                }
                break;
            case 1:
                contactAdapter.setNotifyOnChange(true);
                if( mainCallback != null ) {
                    if( mSwipeRefreshLayout.isRefreshing() == false )
                        mainCallback.connectStatus(msg.what, nIntentType);
                }
                break;
            default:
                // negative codes report a failed or terminated download
                if( msg.what >= 0 ) break;
                refreshEnd();
                if( mainCallback != null ) {
                    if( mSwipeRefreshLayout.isRefreshing() == false )
                        mainCallback.connectStatus(msg.what, nIntentType);
                }
                break;
            }
        }
    };
    
    /**
     * SearchControl posts the query text in obj; messages without one are ignored.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if( msg.obj == null ) return;
            String szSearchQuery = (String)msg.obj;
            FriendsSearchList(szSearchQuery);
        }
    };
}
