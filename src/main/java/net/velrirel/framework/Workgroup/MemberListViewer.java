/*
 * Shows the members of a workgroup, or of the default member group, as a sectioned, searchable
 * list, and lets the user open, pick, check, delete or invite members. onCreate reads a bit-flag
 * mode from the intent and, when given, a workgroup record, then fills the list either from the
 * local member table or from paged server searches whose results arrive through the mAfterDown
 * handler. Each row wraps one Contact in a ContactCircleItem, and searchRecords caches every
 * member seen so the search box can filter without the server. Picks and sync outcomes pass
 * between screens through the shared CommonVariables.RestDataSync slot and activity results, while
 * the fetch, delete and copy handlers update rows and report failures in dialogs.
 */
package net.velrirel.framework.Workgroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import activesync.contacts.Contact;
import app.core.util.contacts.ContactAccess;
import activesync.contacts.ContactsSyncer;
import app.service.contact.FolderType;
import app.sync.contacts.AddressBookAdapter;
import app.sync.contacts.SearchField;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactMemberEditor;
import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.Setup.InviteMember;
import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.IndexBar;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.SearchControl;
import net.velrirel.framework.controls.SectionListAdapter;
import net.velrirel.framework.items.ContactCircleItem;
import net.velrirel.framework.itemview.ContactCircleItemView;
import net.velrirel.framework.itemview.SeparatorItemView;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class MemberListViewer extends androidx.appcompat.app.AppCompatActivity
{
	/**
	 * Adapter over arItem that groups rows under SECTIONS; its notify-on-change flag is switched
	 * off around bulk loads so rows can be added without a redraw for each one.
	 */
	SectionListAdapter contactAdapter;
	/**
	 * Section index string shared by the adapter and the IndexBar, so index taps and section
	 * headers use the same order.
	 */
	private static final String SECTIONS = "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎA#";
	
	/**
	 * View.VISIBLE only when the launch TYPE has bit 8 set; then every row shows a check box, taps
	 * toggle it, and the Check menu item appears.
	 */
	private int nCheckVisible = View.GONE;
	/**
	 * Access bits from the workgroup record; the long-press menu needs every bit of
	 * ContactAccess.MEMBER_RECORD.
	 */
	private int nAccessType = 0;
	
	/**
	 * Members checked in check mode, returned by RecipientAdd; MemberInvite replaces it with the
	 * picked list so mRegisterHandler can look copied members up by id.
	 */
	private ArrayList<Contact> insertRecords;
	/**
	 * Every member loaded from the table or the server, one entry per server id; MembersSearchList
	 * filters this list locally.
	 */
	private ArrayList<Contact> searchRecords;
	private ContactsSyncer restContact;
	private AddressBookAdapter restSearch;  
	
	/**
	 * Row last long-pressed; longClickAction and mAfterDelete act on it.
	 */
	private ContactCircleItem selectItem;  
	private View selectView;
	private SearchControl searchControl;
	private RestProgressBar mActivity;
	/**
	 * Kept from onCreateOptionsMenu so contactAdd can add the admin item once the current user's
	 * own row shows admin rights.
	 */
	private Menu optionMenu = null;
	private MoveItemsSync m_move;
	private ItemCallback callback;
	
	/**
	 * Server id of the collection being shown; restReset sets it to the generic group id when
	 * given none.
	 */
	private String m_szCollectionId;
    /**
     * Outcome of the last delete or invite; mAfterDelete reports a failure unless it became
     * SYNC_DELETE.
     */
    private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
    /**
     * Status of the last copied record; resultMessage treats 3 as success.
     */
    private int m_nResultStatus = 0;
	private boolean bMemberRequest = false;
	/**
	 * Highest numeric szRecordSyncID seen so far; used as the offset for incremental refreshes and
	 * saved to the application when a fetch ends.
	 */
	private long nRecordSyncKey = 0;
    
    /**
     * Mode bit flags from the TYPE extra, possibly replaced by a workgroup bundle's group type: 8
     * is check mode, 4 and 0x40 pick a member, 0x80 skips server requests, and 0x10, 0x20, 0x100
     * and the low two bits add menu items.
     */
    private int nIntentType = 0;
    private int nMemberPrivilege = PrivilegeLevel.GENERAL.ordinal();
    private int nConferenceType = FolderMode.ServiceMode.ordinal();
    private int nServiceType = 0;
    
    /**
     * Chooses the internal or external connection in every GetServiceLoginInfo and photo URL call.
     */
    private boolean bInternal = false;
    
	/**
	 * Labels of the long-press dialog, indexed by the chosen position in longClickAction.
	 */
	private List<String> cmds;
	private List<CellTemplate> arItem;
	
	/**
	 * Request code for member picks; a ContactViewer opened in pick mode uses the same value 1, so
	 * both results go through the same branch of onActivityResult.
	 */
	private static final int PICK_MEMBERS = 1;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A restored instance is closed at once while CommonVariables.IsApplicationLoaded is
		// false, since the code below reads shared CommonVariables state.
		if (savedInstanceState != null && CommonVariables.IsApplicationLoaded == false)
		{
			finish();          
			return;
		}
		
		GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
        
        setContentView(R.layout.with_contact_listview);
        
   		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
   		
        mActivity = (RestProgressBar)findViewById(R.id.progress);
		
		// arItem is the backing list handed to the adapter; ContactUpdateItem writes into it
		// directly.
		arItem = new ArrayList<CellTemplate>();
		insertRecords = new ArrayList<Contact>();
		searchRecords = new ArrayList<Contact>();
		
		contactAdapter = new SectionListAdapter(this, arItem, SECTIONS, true);
		
		mSwipeRefreshLayout =(SwipeRefreshLayout)findViewById(R.id.activity_main_swipe_refresh_layout); 

        // Set the color scheme of the SwipeRefreshLayout
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue);
        // Pull to refresh asks only for changes after the highest sync key loaded so far.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				RestNextRequset(nRecordSyncKey);
			}
        });

        ListView lv = (ListView)this.findViewById(R.id.list);
        lv.setAdapter(contactAdapter);
        lv.setOnItemClickListener(mOnClickListener);
        lv.setOnItemLongClickListener(mOnLongClickListener);
        lv.setCacheColorHint(0);
        // The index bar scrolls the same ListView with the same section string as the adapter.
        IndexBar bar = (IndexBar) findViewById(R.id.indexbar);
        bar.setListView(lv);
        bar.setIndex(SECTIONS);
        lv.setFastScrollEnabled(true);
        
        
        // No-op bridge attached to every row; rows may call it, but this screen needs no reaction.
        callback = new ItemCallback()
        {
        	@Override
        	public void setChecked(CellTemplate item, boolean bChecked)
        	{
        	}
        	
        	@Override
        	public boolean IsLastItem(CellTemplate item)
        	{
        		return false;
        	}
        	
        	@Override
        	public void selectView(View v)
        	{
        		ImageView Bg = (ImageView)v;
        	}
        	

			@Override
			public void selectView(View v,int type) {
			}};
        
        
        nIntentType = getIntent().getIntExtra("TYPE",0);
        
        // Check mode is fixed from the launch TYPE here, before a workgroup bundle may replace
        // nIntentType below. Example: TYPE 11 (0xB) has bit 8 set, so rows get check boxes.
        nCheckVisible = ((nIntentType & 8) != 0) ? View.VISIBLE : View.GONE;
        
        searchControl = (SearchControl) findViewById(R.id.search_control);
        searchControl.setHandler(searchHandler, 0, 0,0);
        searchControl.setCursorVisible(false);
        
        {
        	final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        	
        	// Show the search cursor only while the soft keyboard takes up the screen
        	activityRootView.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                // Height the content lacks against the root view; above 300 pixels the
	                // keyboard is taken to be open.
	                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		            if (heightDiff > 300) {
		            	searchControl.setCursorVisible(true);
	                } else {
	                	searchControl.setCursorVisible(false);
	                }
	            }
        	});
        }   
        
    	Log.d(".............", String.format("INTENTTYPE.... %x ....", nIntentType));
    	// Defaults to the internal connection when the extra is absent.
    	bInternal = getIntent().getBooleanExtra("INTERNAL", true);
    	Log.d(".............", String.format("0INTENTTYPE.... %s ....", (bInternal) ? "true" : "false"));
    	WorkgroupParcelable bundle = null;
    	Workgroup rec = null;
    	
    	Bundle extras = getIntent().getExtras();
    	Log.d(".............", String.format("1INTENTTYPE.... %x ....", nIntentType));
    	
        if(extras != null)
        {
        	Log.d(".............", String.format("INTENTTYPE.... %x ....", nIntentType));
        	bundle = (WorkgroupParcelable) extras.getParcelable("bundle");
        	Log.d(".............", String.format("INTENTTYPE.... %x ....", nIntentType));
        	
        	if(bundle != null)
        	{
        		Log.d(".............", String.format("1INTENTTYPE.... %x ....", nIntentType));
        		// A workgroup bundle overrides the launch TYPE with the group's own type flags.
        		nIntentType = bundle.GetGroupType();
        		Log.d(".............", String.format("1INTENTTYPE.... %x ....", nIntentType));
        		rec = bundle.GetRecord();
        	
        		if(rec != null)
        		{
            		Log.d(".............", String.format("XINTENTTYPE.... %x ....", rec.nConferenceType));
            		Log.d(".............", String.format("XINTENTTYPE.... %x ....", FolderMode.OrganizeMode.ordinal()));
        		}
        	}
        	
        	Log.d(".............", String.format("2INTENTTYPE.... %x ....", nIntentType));
        }
    	
        // With a workgroup record the screen takes its id, access mode and role and loads that
        // group from the server; without one it shows the default member table, asking the server
        // for everything when the table is empty and only for newer records otherwise.
        if(rec != null)
        {
        	m_szCollectionId = rec.m_key.serverId;
        	bMemberRequest = rec.bMemberRequest;
        	nAccessType = rec.nAccessMode;
        	nMemberPrivilege = rec.nMemberRole;
        	nConferenceType = rec.nConferenceType;
        	nServiceType = rec.nServiceType;
        	
        	Log.d(".............", String.format("...MEMBER RECORD %d %d -> %s", nMemberPrivilege, nServiceType, m_szCollectionId));
        	
        	getSupportActionBar().setTitle(rec.szGroupName);
    		
        	initialViewer(rec.m_key.serverId);
        }
        else
        {
        	if(!MembersList())
        		RestRequest(null);
        	else
        		RestNextRequset(nRecordSyncKey);
        }
	}
	
    /**
     * Builds the action items from the mode flags and the member's role; item ids are matched in
     * onOptionsItemSelected. Example: TYPE 0x13 yields the Workgroup item (low bits) and the
     * invite item (0x10).
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	optionMenu = menu;
    
        if((nIntentType & 0x100) != 0)
        {
	        menu.add(Menu.NONE, 0, Menu.NONE, "Member")
	                .setIcon(R.drawable.gd_action_bar_home)
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
        }
        
        if((nIntentType & 3) != 0)
        {
	        menu.add(Menu.NONE, 13, Menu.NONE, "Workgroup")
	                .setIcon(R.drawable.gd_action_bar_network)
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
        }
        
        if((nIntentType & 0x10) != 0)
        {
	        menu.add(Menu.NONE, 12, Menu.NONE, "Member")
	                .setIcon(R.drawable.gd_action_bar_plus)
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
        }

    	Log.d(".............", String.format("...RECORD... %d %d", nMemberPrivilege, nServiceType));
        // The add-member item needs both service type 0 and admin rights; contactAdd can add the
        // same item later when the user's own row reveals admin rights.
        if(nServiceType == 0)
        {
	        if(nMemberPrivilege == PrivilegeLevel.ADMIN.ordinal())
	        {
	            menu.add(Menu.NONE, 8, Menu.NONE, "Member")
	                    .setIcon(R.drawable.gd_action_bar_plus)
	                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
	        }
        }
        
        if((nIntentType & 0x20) != 0)
        {
	        menu.add(Menu.NONE, 10, Menu.NONE, "Setting")
            .setIcon(R.drawable.service_setting)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
        }
        
        if(nCheckVisible == View.VISIBLE)
        {
        	
        	menu.add(Menu.NONE, 9, Menu.NONE, "Check")
            .setIcon(R.drawable.checkbox_select)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        }
    
        return true;    
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem selection)
	{    
	    switch (selection.getItemId())
	    {    
	    case android.R.id.home:
	        finish();             
	        return true;

	    case 0:
	    	DefaultMembers();
	        return true;

	    case 8:
	    	WorkgroupMemberSelect();
	        return true;

	    case 9:
	    {
	    	// The Check item follows the launch TYPE, but RecipientAdd runs only if the current
	    	// nIntentType also has bit 8, which a workgroup bundle may have replaced.
	    	if((nIntentType & 8) != 0)
	    		RecipientAdd();
	    }
	        return true;
	        
	    case 10:
	    	WorkgroupInformation();
	        return true;
	        
	    case 13:
	    	WorkgroupNavigator();
	        return true;
	        
	    case 12:
	    	InviteMemberNavigator();
	        return true;
	        
	    default:        
	        return false;    
	    }
	}
	
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        	onListItemClick((ListView)parent, view, position, id);
        }
    };
    
    private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        public  boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
        	// Long-press is consumed without a menu unless the access mode holds every
        	// MEMBER_RECORD bit and a collection is shown; returning true keeps a click from
        	// following.
        	if((nAccessType & ContactAccess.MEMBER_RECORD) != ContactAccess.MEMBER_RECORD || StringUtils.isEmpty(m_szCollectionId))
        		return true;
        	
	    	// Long-press also does nothing while the shown collection is the contacts folder.
	    	if(m_szCollectionId.compareTo(restSearch.GetFolderId(FolderType.CONTACTS_FOLDER.ordinal(), "0")) == 0)
	    		return true;

        	return onListItemLongClick((ListView)parent, view, position, id);
        }
    };    
    
    /**
     * Starts a search of the current collection at page position nIndex: by display name when a
     * value is given, otherwise a plain listing. mAfterDown uses it to fetch the following pages.
     */
    private void RestSearch(String szValue, int nIndex)
    {
    	restReset(m_szCollectionId);
    	
    	if(!StringUtils.isEmpty(szValue))
    	{
    		restSearch.postSearchByField(restSearch.GetConnectUrl("Search"),nIndex, szValue, true, SearchField.DISPLAYNAME);
    	}
    	else
    	{
    		restSearch.PostSearch(restSearch.GetConnectUrl("Search"),nIndex, null, true);
    	}
    }
    
    /**
     * Full load of a collection from position 0; skipped in mode 0x80, which makes no server
     * requests.
     */
    public void RestRequest(String szFolderId)
    {
    	if((nIntentType & 0x80) != 0)return;
    	
    	restReset(szFolderId);
    	restSearch.PostSearch(restSearch.GetConnectUrl("Search"),0, null, true);
    }
    
	/**
	 * Incremental load: the offset is the sync key as a decimal string, e.g. 42 becomes "42", and
	 * restReset(null) points the search at the generic group whatever collection is shown. In mode
	 * 0x80 only the refresh spinner is stopped.
	 */
	public void RestNextRequset(long nOffset)
	{
    	if((nIntentType & 0x80) != 0){ refreshEnd(); return; }
    	
    	restReset(null);
    	String szOffset = String.format("%d", nOffset);
    	
    	restSearch.PostSearch(restSearch.GetConnectUrl("Search"),0, szOffset, false);
	}
	
	
    /**
     * Builds a fresh AddressBookAdapter for each request, reporting to mAfterDown, and records the
     * collection it targets; an empty or null id falls back to the generic group id, which then
     * becomes m_szCollectionId.
     */
    private void restReset(String szFolderId)
    {
    	restSearch = new AddressBookAdapter(mAfterDown);
        GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
		restSearch.SetConnectPoint(pCon.GetServiceLoginInfo("Workgroup", bInternal));
		if(StringUtils.isEmpty(szFolderId))
		{
			szFolderId = restSearch.GetFolderId(FolderType.GENERIC.ordinal(), "0");
		}
		
		restSearch.SetCollectionId(szFolderId);
		
		m_szCollectionId = szFolderId;
    }
    
    /**
     * Routes by request code: PICK_MEMBERS for picks and checked members, 0 for screens that may
     * switch the shown workgroup or report a change through RestDataSync, and any other code for a
     * collection switch or member change.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
    {  
    	Log.d("............", String.format("1 RecipientAdd %d %d", requestCode, PICK_MEMBERS));
        if (requestCode == PICK_MEMBERS)
        {
        	if(resultCode == RESULT_OK)
        	{
            	Log.d("............", String.format("1 RecipientAdd %d %d", resultCode, RESULT_OK));
            	Log.d("............", String.format("1 nIntentType %x %x", nIntentType, 8));
            	
            	// The child's TYPE extra picks the branch, falling back to this screen's mode.
            	// Example: a child started by WorkgroupMemberSelect returns TYPE 11, bit 4 clear
            	// and bit 8 set, so its checked members are invited.
            	int nMode = nIntentType;
            	if(dataIntent != null)
            	{
                	Bundle b = dataIntent.getExtras();
            		nMode = b.getInt("TYPE", nIntentType);
            	}
            	
            	Log.d("............", String.format("1 nIntentType %x %x", nIntentType, 8));
            	// Bit 4: a single member was picked and is passed straight back to this screen's
            	// caller.
            	if((nMode & 4) != 0)
            	{
        			selectContact();
            	}
            	else if((nMode & 8) != 0)
            	{
                	Log.d("............", String.format("2 RecipientAdd %d %d", requestCode, resultCode));
                	GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();
            		ContactField nCode = CommonVariables.RestDataSync.CodeElement;
            		
            		// Only attendee or invite lists stored as copies or reserved items are
            		// invited; whatever was stored, the slot is confirmed afterward.
            		if(nCode == ContactField.ATTENDEE || nCode == ContactField.INVITE)
            		{
                    	Log.d("............", String.format("3 RecipientAdd %d %d", requestCode, resultCode));
            			SyncAction sType = CommonVariables.RestDataSync.getElementSyncType();
            			if(sType == SyncAction.SYNC_COPY || sType == SyncAction.SYNC_RESERVED)
            			{
                        	Log.d("............", String.format("4 RecipientAdd %d %d", requestCode, resultCode));
            				@SuppressWarnings("unchecked")
    						ArrayList<Contact> pMembers = (ArrayList<Contact>)CommonVariables.RestDataSync.GetObject(nCode);
            				
            				MemberInvite(pMembers, sType);
            			}
            		}
    				CommonVariables.RestDataSync.Confirm();
            	}
        	}
        }
        else if (requestCode == 0)
        {
        	if(resultCode == RESULT_OK && dataIntent != null)
        	{
            	Bundle b = dataIntent.getExtras();
            	String szRecord = b.getString("ID");
            	// A different workgroup id switches the screen to that group; the same id changes
            	// nothing.
            	if(!StringUtils.isEmpty(szRecord) && szRecord.compareTo(m_szCollectionId) != 0)
            	{
    				m_szCollectionId = dataIntent.getStringExtra("ID");
    				
    				getSupportActionBar().setTitle(dataIntent.getStringExtra("NAME"));
    				
    				initialViewer(m_szCollectionId);
    				return;
            	}
            	else if(szRecord == null)
            	{
            		if(RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0).compareTo(m_szCollectionId) == 0)
            			return;
            		
            		GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
            		
            		getSupportActionBar().setTitle(pCon.m_szDomain);
    				
    				ClearList();
    				searchRecords.clear();
    				MembersList();
            	}
        		return;
        	}
        	
        	// Without a result id, the shared sync slot tells what the child changed: a workgroup
        	// record ends this screen with RESULT_OK, a contact change is applied to the list,
        	// anything else is ignored.
        	GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();
    		if(CommonVariables.RestDataSync.getSyncFolderType() == FolderType.GENERIC)
    		{
    			if(CommonVariables.RestDataSync.GetRecord(FolderType.GENERIC) instanceof Workgroup)
    			{
	    			setResult(RESULT_OK, null);
	    			finish();
    			}
        		return;
    		}
    		else if(CommonVariables.RestDataSync.getSyncFolderType() != FolderType.CONTACTS_FOLDER)
    			return;
    		
    		if((CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER) instanceof Contact) == false)
    			return;

    		GroupMemberProcessing();
        }

        else if (resultCode == RESULT_OK)
        {
        	// A new collection id clears the list and loads that collection from position 0.
        	if(dataIntent != null)
        	{
            	Bundle b = dataIntent.getExtras();
            	String szRecord = b.getString("ID");
            	if(!StringUtils.isEmpty(szRecord) && m_szCollectionId.compareTo(szRecord) != 0)
            	{
            		ClearList();
            		
                	restReset(szRecord);
                	restSearch.PostSearch(restSearch.GetConnectUrl("Search"),0, null, true);
            	}
            	return;
        	}
        	
        	GroupMemberProcessing();
        }
    }
    
    /**
     * Applies the contact change a child left in RestDataSync: create and update add the row only
     * if its id is absent, delete removes it if present, and each applied change bumps the app's
     * pendingCount. The slot is cleared in every case so the change is not applied twice.
     */
    private void GroupMemberProcessing()
    {
    	GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();
    	Contact rec = (Contact) CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
    	
    	if(CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_CREATE)
    	{
    		if(GetRecordItem(rec.m_key.serverId) < 0)
    		{
	    		contactAdd(rec, true);
	    		contactAdapter.notifyDataSetChanged();
	    		Con.pendingCount++;
    		}
    	}
    	else if(CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_UPDATE)
    	{
    		if(GetRecordItem(rec.m_key.serverId) < 0)
    		{
	    		contactAdd(rec, true);
	    		contactAdapter.notifyDataSetChanged();
	    		Con.pendingCount++;
    		}
    	}
    	else if(CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE)
    	{
    		int nPosition = GetRecordItem(rec.m_key.serverId);
    		
    		if(nPosition >= 0)
    		{
    			contactAdapter.removeItem(nPosition);
	    		contactAdapter.notifyDataSetChanged();
	    		
	    		Con.pendingCount++;
    		}
    	}
    	
    	CommonVariables.RestDataSync.Clear();
    }
	
    /**
     * Empties the list with notification on so it redraws empty, then turns notification off while
     * rows arrive; the search box and cached records are reset before the collection is requested.
     */
    private void initialViewer(String szCollectionId)
    {
		contactAdapter.setNotifyOnChange(true);
		contactAdapter.clear();
		contactAdapter.setNotifyOnChange(false);
		
		searchControl.Clear();
		searchRecords.clear();
		
        GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();
		
		RestRequest(szCollectionId);
    }
    
    /**
     * Maps the dialog choice back to its label; indices past the end of cmds are ignored. Only the
     * delete label is offered, while a read label would open the contact with request code 0.
     */
    private void longClickAction(int nSelect)
    {
    	if(cmds.size() <= nSelect)
    		return;
    	
        String cmd = cmds.get(nSelect);
        if(cmd.compareTo(getString(R.string.RECORD_DELETE)) == 0)
        {
        	deleteRecord((Contact)selectItem.getTag());
        }
        else if(cmd.compareTo(getString(R.string.RECORD_READ)) == 0)
        {
			Intent intent = new Intent(this,ContactViewer.class);
			intent.putExtra(GlobalVelrirel.actionBarTitleKey, selectItem.text);
			intent.putExtra("ID", ((Contact)selectItem.getTag()).m_key.serverId);									
			intent.putExtra("Inbox", m_szCollectionId);
			startActivityForResult(intent,0);
        }    	
    }
    
    /**
     * Returns the contact stored in the shared slot as this screen's result, with its server id,
     * or does nothing when the slot holds none.
     */
    private void selectContact()
    {
        GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();
    	Contact rec = (Contact) CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
    	
    	if(rec == null)return;
    	
		Intent returnIntent = new Intent();
        {
        	returnIntent.putExtra("ID",rec.m_key.serverId);
            setResult(RESULT_OK,returnIntent);     
            finish();   
        }
    }
    
    /**
     * Clears the shared slot and fetches the full record from the current collection; mAfterFetch
     * stores it and then hands it back through selectContact.
     */
    private void selectRecord(Contact rec)
    {
        GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();

		CommonVariables.RestDataSync.Clear();
		
		m_nDataSync = SyncAction.SYNC_EXISTS;
		
		restContact = new ContactsSyncer(mAfterFetch);
        GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
        restContact.SetConnectPoint(pCon.GetServiceLoginInfo("Workgroup", bInternal));
        restContact.SetCollectionId(m_szCollectionId);
        restContact.FetchRecord(rec.m_key.serverId);									
	}
 
    
    /**
     * Starts a server delete in the shown collection unless in mode 0x80; m_nDataSync starts as
     * SYNC_EXISTS so mAfterDelete reports failure unless the server confirms.
     */
    private void deleteRecord(Contact rec)
    {
        if((nIntentType & 0x80) != 0)
    		return;
    	
    	m_nDataSync = SyncAction.SYNC_EXISTS;
    		
		restContact = new ContactsSyncer(mAfterDelete);
        GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
        restContact.SetConnectPoint(pCon.GetServiceLoginInfo("Workgroup", bInternal));
        restContact.SetCollectionId(m_szCollectionId);
        restContact.DeleteRecord(rec);
    }  

	/**
	 * Notifies once so the list empties, then holds notifications for the rows that follow.
	 */
	private void ClearList()
	{
		
		contactAdapter.setNotifyOnChange(true);
		contactAdapter.clear();
		contactAdapter.setNotifyOnChange(false);
	}
	
	
	/**
	 * Tap handling by mode, in this order: check mode toggles the row and the checked set; mode
	 * 0x40 returns the contact at once through the shared slot and an ID extra; otherwise the
	 * contact opens in a ContactViewer. Separator rows are ignored.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if(v instanceof SeparatorItemView)return;
		
        ContactCircleItem item = (ContactCircleItem)l.getAdapter().getItem(position);
        
        
        if(nCheckVisible == View.VISIBLE)
        {
        	((ContactCircleItemView)v).setCheck();
        	addMemberRecord((Contact)(item.getTag()), item.check);
        }
        else if((nIntentType & 0x40) != 0)
        {
    		Intent returnIntent = new Intent();
            
            GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();
    		CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_CREATE, (Contact)(item.getTag()));
    		
        	returnIntent.putExtra("ID",((Contact)item.getTag()).m_key.serverId);
            setResult(RESULT_OK,returnIntent);     
            finish();   
        }
        else
        {
			Intent intent = new Intent(this,ContactViewer.class);
			intent.putExtra(GlobalVelrirel.actionBarTitleKey, item.text);
			intent.putExtra("ID", ((Contact)(item.getTag())).m_key.serverId);
        	
			int nResult = 0;
	        // In mode 4 the viewer opens with TYPE 0x204 and request code 1, equal to
	        // PICK_MEMBERS, so its result goes through the pick branch of onActivityResult.
	        if((nIntentType & 4) != 0)
	        {
	        	intent.putExtra("TYPE", 0x204);
				nResult = 1;
	        }
	        
			startActivityForResult(intent,nResult);
        }
	}
	
    
    /**
     * Remembers the pressed row and shows a dialog titled with the member name; the chosen index
     * goes to longClickAction.
     */
    protected boolean onListItemLongClick(ListView l, View selectView,int position, long id)
    {
    	this.selectView = selectView;
    	selectItem = (ContactCircleItem)l.getAdapter().getItem(position);   	
    	
    	cmds = new ArrayList<String>();
    	
    	cmds.add(getString(R.string.RECORD_DELETE));
       
        new AlertDialog.Builder(this)
        	.setTitle(selectItem.text)
            .setItems(cmds.toArray(new String[cmds.size()]), new DialogInterface.OnClickListener() 
            {    
	    		public  void  onClick(DialogInterface  dialog, int  which) 
	    		{ 
	            	longClickAction(which);
	        	} })
            .setNegativeButton(getString(R.string.CANCEL_BUTTON), null).show();
        
        return true;
    }
    
	/**
	 * Opens the member editor for the shown collection with request code 0, so its result takes
	 * the request-0 route.
	 */
	private void MemberEditNavigator()
	{
		Intent intent = new Intent(this,ContactMemberEditor.class);
		intent.putExtra("ID", m_szCollectionId);		
		startActivityForResult(intent,0);
	}
	
    /**
     * Opens the workgroup editor with the current title, collection id and adapter row count; its
     * result arrives with request code 0.
     */
    private void WorkgroupInformation()
	{
		Intent intent = new Intent(this,WithgroupEditor.class);
		intent.putExtra(GlobalVelrirel.actionBarTitleKey, getTitle());
		intent.putExtra("ID", m_szCollectionId);		
		intent.putExtra("MemberCount",contactAdapter.getCount());		
		startActivityForResult(intent,0);
	}
	
    /**
     * Starts another instance of this screen in mode 11 (check mode plus the Workgroup item) to
     * choose members; the checked list comes back through PICK_MEMBERS.
     */
    private void WorkgroupMemberSelect()
    {
        Intent newIntent=new Intent(this, MemberListViewer.class);
        newIntent.putExtra("TYPE", 11);
        startActivityForResult(newIntent,PICK_MEMBERS);
    }
    
    /**
     * Linear search for the adapter position holding a server id; rows without a tag are skipped.
     * Returns -1 for an empty id or no match.
     */
    private int GetContactItem(String szId)
    {
    	if(StringUtils.isEmpty(szId)) return -1;
    	
    	int nPosition = -1;
    	
    	for(int i = 0; i < contactAdapter.getCount(); i++)
    	{
        	CellTemplate item = contactAdapter.getItem(i);

        	if(item.getTag() != null)
        	{
	    		if(szId.compareTo(((Contact)item.getTag()).m_key.serverId) == 0)
	    		{
	    			nPosition = i;
	    			break;
	    		}
        	}
    	}
    	return nPosition;
    }
    
    /**
     * Same search as GetContactItem, but casts each tag to Contact before the null check.
     */
    private int GetRecordItem(String szId)
    {
    	if(StringUtils.isEmpty(szId)) return -1;
    	
    	int nPosition = -1;
    	
    	for(int i = 0; i < contactAdapter.getCount(); i++)
    	{
        	CellTemplate item = contactAdapter.getItem(i);
        	Contact rec = (Contact)item.getTag(); 

        	if(rec != null)
        	{
	    		if(szId.compareTo(rec.m_key.serverId) == 0)
	    		{
	    			nPosition = i;
	    			break;
	    		}
        	}
    	}
    	return nPosition;
    }
    
    /**
     * Receives server search results: what 2 carries one member, 1 turns adapter notification on,
     * 0 ends a page, and negative values end the request with an error.
     */
    Handler mAfterDown = new Handler()  
    {  
        @Override  
        public void handleMessage(Message msg)
        {    
			if(msg.what == 0)
			{  
				// The finished request is stopped before its page size is checked.
				if(restSearch != null)
				{
					if(restSearch.isAlive())
						restSearch.interrupt();
				}
				
				// A full page came back, so request the next one
				if(restSearch.GetFetchCount() >= restSearch.GetRequestSize())
				{
					// The position is read before restSearch is dropped and replaced by the new
					// search in RestSearch.
					int nNextPosition = restSearch.GetNextPosition();
					
					restSearch = null;
			    	
					RestSearch(null, nNextPosition);
				}
				else
				{
					 // A short page is the last one: the sync key is saved, the spinner stops, and
					 // a status of 401 or above asks the user to log in again.
					 GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();
					 Con.updateWorkgroupSyncKey(nRecordSyncKey);
					refreshEnd();
					contactAdapter.setNotifyOnChange(false);
					
					if(restSearch.GetResponseCode()>=HttpURLConnection.HTTP_UNAUTHORIZED)
					{
						Con.showLoginDialog(MemberListViewer.this,null);
					}
				}				
			}
			else if(msg.what == 1)  
			{
				contactAdapter.setNotifyOnChange(true);
			}
			else if(msg.what == 2)  
			{
				// MembersAdd returns false for a record already stored with no newer sync key, so
				// such a record leaves the list unchanged.
				Contact rec = (Contact)msg.obj;
				
				if(MembersAdd(rec))
				{
					// Any older copy of the same server id is dropped before the new one is
					// appended, keeping one cache entry per member.
					for(int i = searchRecords.size() - 1; i >= 0; i--)
						if(rec.m_key.serverId != null && rec.m_key.serverId.equals(searchRecords.get(i).m_key.serverId))
							searchRecords.remove(i);
					searchRecords.add(rec);
					// 이미 목록에 있으면 업데이트하고 없으면 추가함
					
					int nPosition = GetContactItem(rec.m_key.serverId);
					
					if(nPosition >= 0)
					{	
						ContactUpdateItem(rec, nPosition);
					}
					else
					{
						contactAdd(rec, true);
					}
				}
			}
			else if(msg.what < 0)  
			{
				refreshEnd();
			}
        }     
    };  
    
    /**
     * Rebuilds the list from searchRecords without sections: every member for an empty query,
     * otherwise members whose fullName contains the text, case-sensitively. Example: query "ab"
     * keeps "Cabin" but not "ABC".
     */
    private void MembersSearchList(String szName)
    {
    	ClearList();

		Log.d("...........", String.format("MembersSearchList (%s) %d", szName,searchRecords.toArray().length));
		
    	if(StringUtils.isEmpty(szName))
    	{
    		for(Contact rec: searchRecords)
    		{
    			contactAdd(rec, false);
    		}
    	}
    	else
    	{
    		for(Contact rec: searchRecords)
    		{
    			if(!StringUtils.isEmpty(rec.fullName))
    			{
        			if(rec.fullName.contains(szName))
        			{
        				contactAdd(rec, false);
        			}
    			}
    		}
    	}
    }
    
    
    /**
     * Called by the search control with the typed text; null text is ignored.
     */
    Handler searchHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			String string = (String)msg.obj;

			if(string != null)
			{
				MembersSearchList(string);
			}
		}
	};
    
    /**
     * Loads the default member table into the list and cache, raising nRecordSyncKey to the
     * largest numeric szRecordSyncID; returns true only when at least one record was loaded.
     * Example: sync ids "5", "12" and "9" leave the key at 12, so the next refresh asks for
     * changes after 12. A non-numeric id throws from parseLong.
     */
    private boolean MembersList()
    {
        GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
    	MemberWorkgroupDatabase callback = pCon.workgroupTable;
    	
    	if(callback != null)
    	{
	    	ArrayList<Contact> pContacts = callback.GetMembersList();

	    	Log.d(".........", String.format("MembersSearchList %d", pContacts.size()));
	    	if(pContacts != null && pContacts.size() > 0)
	    	{
	        	for(Contact rec: pContacts)
	        	{
					long nIndex = Long.parseLong(rec.szRecordSyncID);
	        		
					if(nIndex > nRecordSyncKey)
					 nRecordSyncKey = nIndex;
	        		
		    		searchRecords.add(rec);
	        		Log.d(".........", String.format("MembersSearchList FullName %s", rec.fullName));
	        		contactAdd(rec, false);
	        	}
	        	return true;
	    	}
    	}
    	return false;
    }
    
    /**
     * Decides whether a server record should be shown, storing new ones in the local table. For a
     * collection other than the default group it returns true and stores nothing. Otherwise a sync
     * id above the key raises the key and stores the record; an id at or below the key returns
     * false if the server id is already stored, else stores it. Example: key 12, id 15 stores and
     * sets 15; id 10 already stored returns false.
     */
    private boolean MembersAdd(Contact rec)
    {
		String szGroupId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0);
		if(!StringUtils.isEmpty(m_szCollectionId) && m_szCollectionId.compareTo(szGroupId) != 0)
		{
			return true;
		}
		
        GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
    	MemberWorkgroupDatabase callback = pCon.workgroupTable;
    	
    	if(callback != null)
    	{
			long nIndex = Long.parseLong(rec.szRecordSyncID);
			
			if(nIndex > nRecordSyncKey)
				nRecordSyncKey = nIndex;
			else
			{
				if(callback.selectRecord(rec.m_key.serverId) != null)
				{
					return false;
				}
			}
			
			
			callback.addRecord(rec);
    	}
    	
    	return true;
    }
    
    /**
     * Wraps a member in a row with its photo loader and appends it to the adapter under its
     * section.
     */
    private void contactAdd(Contact rec, boolean bSection)
    {
       	String szNumber = null;
    	String szEmail = null;

    	if(rec.phones.size() > 0)
    		szNumber = rec.phones.get(0).value;
    	if(rec.emails.size() > 0)
    		szEmail = rec.emails.get(0).value;
    	
        GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
        
		// 관리자 기능 추가
		if((nIntentType & 0xc) == 0 && (nIntentType & 0x100) == 0 && CommonVariables.m_szNickName.compareTo(rec.m_key.serverId) == 0 && nServiceType == 0)
		{
	    	// The current user's own admin row, seen outside pick, check and 0x100 modes with
	    	// service type 0, grants admin rights and adds the add-member item when the menu was
	    	// built before rights were known.
	    	if(rec.privilege == PrivilegeLevel.ADMIN.ordinal())
	    	{
                nMemberPrivilege = PrivilegeLevel.ADMIN.ordinal();
                if(optionMenu != null && optionMenu.findItem(8) == null)
                {
                    optionMenu.add(Menu.NONE, 8, Menu.NONE, "Member")
                            .setIcon(R.drawable.gd_action_bar_plus)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
                }
	    	}
		}
		
        // The photo URL is keyed by server id and image sync value; LoadRequest caches the image
        // under Photo/<server id> and shows the user drawable until it is loaded.
        String szPhoto = UrlBuilder.getPhotoUrl(
        		rec.m_key.serverId
        		, rec.imageSync
        		, CommonVariables.DEFAULT_MEMBER_SERVICE
        		, bInternal
        		, getBaseContext());

        
    	LoadRequest pLoad = new LoadRequest(
    			szPhoto
    			, GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", rec.m_key.serverId))
    			, rec.imageSync
    			, null
    			, getBaseContext()
    			, R.drawable.user
    			, true);
        
        ContactCircleItem item = new ContactCircleItem(rec.fullName, null, nCheckVisible, false, pLoad);
		
		Log.d("...........", String.format("PHOTO DOWNLOAD (%s) %s", (bInternal) ? "true" : "false",szPhoto));

        item.enabled = true;
        item.setBridge(callback);
        item.setTag(rec);

		// Sections are used only for the default member group
		if(bSection)
		{
			String szGroupId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0);
			if(!StringUtils.isEmpty(m_szCollectionId) && m_szCollectionId.compareTo(szGroupId) != 0)
				bSection = false;
		}
        
        int section = contactAdapter.getSection(rec.fullName,bSection);
        contactAdapter.addItem(item,section);
    }

    /**
     * Builds a replacement row like contactAdd, but keys the photo URL by the first email when
     * there is one and by server id otherwise; the cached file name still uses the server id.
     */
    private void ContactUpdateItem(Contact rec, int nPosition)
    {
       	String szNumber = null;
    	String szEmail = null;

    	if(rec.phones.size() > 0)
    		szNumber = rec.phones.get(0).value;
    	if(rec.emails.size() > 0)
    		szEmail = rec.emails.get(0).value;
    	
        String szPhoto = UrlBuilder.getPhotoUrl(
        		(StringUtils.isEmpty(szEmail)) ? rec.m_key.serverId : szEmail
        		, rec.imageSync
        		, CommonVariables.DEFAULT_MEMBER_SERVICE
        		, bInternal
        		, getBaseContext());

        
    	LoadRequest pLoad = new LoadRequest(
    			szPhoto
    			, GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", rec.m_key.serverId))
    			, rec.imageSync
    			, null
    			, getBaseContext()
    			, R.drawable.user
    			, true);
        
        ContactCircleItem item = new ContactCircleItem(rec.fullName, null, nCheckVisible, false, pLoad);
        item.enabled = true;
        item.setBridge(callback);
        item.setTag(rec);
        
        // The old row is replaced in the adapter's list and then invalidated, so the list redraws
        // with the new item.
        arItem.set(nPosition, item);
        contactAdapter.notifyDataSetInvalidated();
    }
    
    /**
     * Keeps insertRecords in step with the check boxes: a newly checked id is appended, an
     * unchecked id already present is removed, and a checked id already present is not added
     * twice. Records without a server id are ignored.
     */
    private void addMemberRecord(Contact rec, boolean bSel)
    {
		Log.d(".............", String.format("addMemberRecord %s -> %s", rec.m_key.serverId, (bSel) ? "true" : "false"));
    	
		if(StringUtils.isNull(rec.m_key.serverId))
			return;
		
    	for(Contact item : insertRecords)
    	{
    		if(item.m_key.serverId.compareTo(rec.m_key.serverId) == 0)
    		{
    			if(!bSel)
    				insertRecords.remove(rec);
    			return;
    		}
    	}
    	
    	insertRecords.add(rec);
    }
    /**
     * Opens the collaboration list to choose another workgroup; its TYPE is 0x404 plus this
     * screen's low two mode bits, e.g. mode 3 gives 0x407. A chosen id comes back with request
     * code 0.
     */
    private void WorkgroupNavigator()
	{
		Intent intent = new Intent(this,CollaborationListViewer.class);

		intent.putExtra(GlobalVelrirel.actionBarTitleKey, getString(R.string.TITLE_FOLDER_MOVE));
		intent.putExtra("ID", m_szCollectionId);		
		
       int nType = 4 | 0x400;
		nType = (nIntentType & 3) | nType;
		intent.putExtra("TYPE", nType);		
		intent.putExtra("SERVICETYPE", 0);
		
		startActivityForResult(intent,0);
		
		Log.d(".......", String.format("0TYPE CREATE : %x", nType));
	}
    /**
     * Interrupts any search or contact request object still held before the activity goes away.
     */
    @Override  
    public void onDestroy()
    {
    	if(restSearch != null)
            restSearch.interrupt();
    	if(restContact != null)
    		restContact.interrupt();
        
    	super.onDestroy();
    }
    
    /**
     * Handles a single-record fetch: what 1 shows progress, 2 stores the record in the shared slot
     * as SYNC_EXISTS, 0 hides progress and returns it through selectContact, negative values only
     * hide progress.
     */
    Handler mAfterFetch = new Handler()  
    {  
        @Override  
        public void handleMessage(Message msg)
        {    
			if(msg.what == 0)
			{  
				mActivity.setVisibility(View.INVISIBLE);
					
				selectContact();
			}
			else if(msg.what == 1)  
			{
				mActivity.setVisibility(View.VISIBLE);
			}
			else if(msg.what == 2)  
			{
				GlobalVelrirel pCon = (GlobalVelrirel)getApplicationContext();
				
		        Contact rec = (Contact) msg.obj;
	        	CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_EXISTS, rec);
			}
			else if(msg.what < 0)  
			{
				if(mActivity.getVisibility() == View.VISIBLE)
				mActivity.setVisibility(View.INVISIBLE);
			}
        }     
    };  
    
    /**
     * what 2 removes the long-pressed row only when the server reports a delete with status 1; at
     * the end (negative what) a failure dialog shows unless m_nDataSync became SYNC_DELETE.
     */
    Handler mAfterDelete = new Handler()  
    {  
        @Override  
        public void handleMessage(Message msg)
        {    
			if(msg.what == 0)
			{  
				mActivity.setVisibility(View.INVISIBLE);
				
				contactAdapter.setNotifyOnChange(false);
			}
			else if(msg.what == 1)  
			{
				mActivity.setVisibility(View.VISIBLE);
				contactAdapter.setNotifyOnChange(true);
			}
			else if(msg.what == 2)  
			{
				SyncRecord rec = (SyncRecord) msg.obj;
				
				if(msg.arg1 == SyncAction.SYNC_DELETE.ordinal() && (rec.m_key.status == 1))
				{
					m_nDataSync = SyncAction.SYNC_DELETE;
					contactAdapter.remove(selectItem);
				}
			}
			else if(msg.what < 0)  
			{
				if(mActivity.getVisibility() == View.VISIBLE)
				mActivity.setVisibility(View.INVISIBLE);
				resultMessage(m_nDataSync);
			}
        }     
    };  
    
    /**
     * Tracks the member copy started by MemberInvite. Each copied record (what 2 with SYNC_COPY)
     * adds its member row if absent and keeps its status; what 0 and negative values hide progress
     * and then show resultMessage for the last status, which stays silent only for 3.
     */
    Handler mRegisterHandler = new Handler()  
    {  
        @Override  
        public void handleMessage(Message msg)
        {    
			if(msg.what == 0)
			{  
				mActivity.setVisibility(View.INVISIBLE);
				
				contactAdapter.setNotifyOnChange(false);
			}
			else if(msg.what == 1)  
			{
				mActivity.setVisibility(View.VISIBLE);
				contactAdapter.setNotifyOnChange(true);
				return;
			}
			else if(msg.what == 2)  
			{
				SyncRecord rec = (SyncRecord)msg.obj;
					
				if(msg.arg1 == SyncAction.SYNC_COPY.ordinal())
				{
					int nIndex = GetRecordItem(rec.m_key.serverId);
					if(nIndex < 0)
					{
						Contact memRec = GetMemberRecord(rec.m_key.serverId);
						contactAdd(memRec, true);
					}
					m_nDataSync = SyncAction.SYNC_COPY;
				}
				else if(msg.arg1 == SyncAction.SYNC_RESERVED.ordinal())
				{
				}
				m_nResultStatus = rec.m_key.status;
				return;
			}
			else if(msg.what < 0)  
			{
				mActivity.setVisibility(View.INVISIBLE);
			}
			else
			{
				return;
			}

			resultMessage(m_nResultStatus);
        }     
    };  
    
    /**
     * Status 3 counts as success; any other value shows the registration-failed dialog.
     */
    private void resultMessage(int nStatus)
    {
		if(nStatus != 3)
		{
			new AlertDialog.Builder(this)
			    .setTitle(getString(R.string.error_title))
			    .setMessage(getString(R.string.REGISTER_MEMBER_FAILED))
			    .setPositiveButton(getString(R.string.confirm_title), null).show();	
		}
    }
    
    /**
     * Overload for deletes: anything but SYNC_DELETE shows the delete-failed dialog.
     */
    private void resultMessage(SyncAction nAction)
    {
		if(nAction != SyncAction.SYNC_DELETE)
		{
			new AlertDialog.Builder(this)
			    .setTitle(getString(R.string.error_title))
			    .setMessage(getString(R.string.MSG_DELETE_FAILED))
			    .setPositiveButton(getString(R.string.confirm_title), null).show();	
		}
    }
    
    /**
     * Finds a member in insertRecords by server id, or null when absent.
     */
    private Contact GetMemberRecord(String szId)
    {
    	Contact rec = null;
    	
    	for(Contact memRec: insertRecords)
    	{
    		if(szId.compareTo(memRec.m_key.serverId) == 0)
    		{
    			rec = memRec;
    			break;
    		}
    	}
    	
    	return rec; 
    }
    
    /**
     * Copies the picked members into the shown workgroup with one CopyItems POST; each move goes
     * from the user contacts folder with id "0" to the same folder type under the workgroup's
     * folder key. insertRecords is replaced first so mRegisterHandler can build rows for copied
     * ids. A null or empty list sends nothing.
     */
    private void MemberInvite(ArrayList<Contact> pMembers, SyncAction dType)
    {
    	if(pMembers == null || pMembers.size() == 0) return;
    	
    	insertRecords = pMembers;
    	
		m_move = new MoveItemsSync(mRegisterHandler);
    	
        GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
    	
    	m_move.SetConnectPoint(pCon.GetServiceLoginInfo("Workgroup", bInternal));
    	
    	FolderKey user = RestSyncClient.GetFolderKey(m_szCollectionId);
    	
    	for(Contact memRec: pMembers)
    	{
	    	MoveRecord rec = new MoveRecord();

	    	rec.m_key.serverId = memRec.m_key.serverId;
	    	rec.srcFolderId = m_move.GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), "0");
	    	rec.dstFolderId = m_move.GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), user.serverId);
	    	
	    	m_move.moves.add(rec);
    	}
    	
    	m_nDataSync = dType;
    	m_move.RequestRecord(m_move.GetConnectUrl("CopyItems"), "POST", m_move.toXml(), SyncAction.SYNC_COPY);
    }

    /**
     * Ends check mode by storing the checked members in the shared slot as ATTENDEE with SYNC_COPY
     * and returning this screen's mode as TYPE, which the caller's onActivityResult reads to
     * choose the invite branch.
     */
    private void RecipientAdd()
    {
    	Log.d("............", String.format("RecipientAdd %d -> %x", insertRecords.toArray().length, nIntentType));
    	
		Intent intent = new Intent();
        Bundle bundle = new Bundle();  
        
        bundle.putInt("TYPE", nIntentType);
        
        GlobalVelrirel Con = (GlobalVelrirel) getApplicationContext();
        CommonVariables.RestDataSync.SetObject(ContactField.ATTENDEE, SyncAction.SYNC_COPY, insertRecords);

        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        finish();   
    }
    
    
	/**
	 * Stops the pull-to-refresh spinner after a 10 ms delay on a handler bound to the calling
	 * thread.
	 */
	public void refreshEnd()
	{
	    Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 10);
	}
    
    /**
     * Opens the invite screen in mode 20 without waiting for a result.
     */
    private void InviteMemberNavigator()
	{
		Intent intent = new Intent(this,InviteMember.class);
		intent.putExtra("TYPE", 20);		
		startActivity(intent);
	}

    /**
     * Returns to the default member group from the local table only, titled with the domain;
     * nRecordSyncKey keeps its highest value, so the next refresh still asks only for newer
     * records.
     */
    private void DefaultMembers()
    {
        GlobalVelrirel pCon = (GlobalVelrirel) getApplicationContext();
        
		getSupportActionBar().setTitle(pCon.m_szDomain);

		ClearList();
		searchRecords.clear();
		MembersList();
    }
}
