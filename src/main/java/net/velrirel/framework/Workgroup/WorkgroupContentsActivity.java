/*
 * Shows one workgroup's screen: a pager holding the bulletin list, a right-hand drawer with the
 * workgroup preview, and a bottom grid of four command icons. onCreate normalizes the incoming
 * "ID" extra, builds the drawer and the pager, then fetches the record through WorkgroupSync,
 * whose messages arrive in mAfterDown. That handler stores groupRecord, hands it to the preview
 * fragment and builds the command grid, or, for a moved workgroup, removes the local row and asks
 * the user to confirm. m_nSyncType starts as SYNC_EXISTS and is raised by editor results or by
 * edits in the preview. On leaving, CheckAndFinish queues groupRecord in
 * CommonVariables.RestDataSync with that type and returns "ID" and "Type" to the caller.
 */
package net.velrirel.framework.Workgroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.auth.PrivilegeLevel;
import app.service.contact.FolderType;
import app.util.FolderKey;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;

import java.util.ArrayList;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.calendar.CalendarViewer;
import net.velrirel.framework.controls.ScreenLockProgressBar;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.sync.WorkgroupSync;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.todo.TodoFragmentActivity;
import net.velrirel.framework.withnote.BulletinListFragment;
import net.velrirel.framework.withnote.CloudboardContentEditor;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class WorkgroupContentsActivity extends AppCompatActivity
{
	private DrawerLayout			mDrawerLayout;
	private LinearLayout			contentLinearLayout;
	private FrameLayout				rightFramelayout;

	private CharSequence			mTitle;
	private CharSequence			mDrawerTitle;
	private ViewPager 				mViewPager;
    private ContentPagerAdapter 	pagerAdapter;
    private GridLayout				gridComandLayout;
    /**
     * Replaced on each RestRequest call; every instance reports to mAfterDown.
     */
    private WorkgroupSync			restConnect;

	private int						pos = 0;
	private int						nOarganizeID = 0;
	/**
	 * Loaded workgroup; null until a fetch or a table lookup succeeds, and every screen launched
	 * from the command grid is given it.
	 */
	private Workgroup				groupRecord;

	private ScreenLockProgressBar	mActivityBar;
	/**
	 * Preview fragment in the right drawer; it is created in rightInitial before any fetch, since
	 * mAfterDown and onActivityResult call it.
	 */
	private WorkgroupPreviewFragment groupSettings;
	/**
	 * Outcome reported back to the caller: it stays SYNC_EXISTS unless an editor result or a
	 * preview change raises it, and only SYNC_EXISTS finishes without queuing a sync.
	 */
	private SyncAction				m_nSyncType = SyncAction.SYNC_EXISTS;
	/**
	 * Defaults to the general privilege's ordinal; initCommandLayout overwrites it from the loaded
	 * record.
	 */
	private int						nMemberRole = PrivilegeLevel.GENERAL.ordinal();
	private int						nPageSelected = 0;
	/**
	 * Server id taken from the intent's "ID" extra and normalized through GetFolderKey; it is used
	 * as the collection id for both fragments and returned in the result.
	 */
	private String					m_szServerId;
	/**
	 * Kept so the result of request 23 can be forwarded; the adapter re-points it at the fragment
	 * actually shown.
	 */
	private BulletinListFragment 	bulletinFragment;
	

	/**
	 * Passed to the bulletin fragment inside its argument parcelable, so that fragment's
	 * connection state drives this screen's progress bar; record responses are ignored.
	 */
	SyncListener restInterface = new SyncListener()
	{

		@Override
		public void ResponseRecord(SyncRecord pData, int nStatus)
		{
		}

		@Override
		public void connectStatus(int status, int nNoticeCount)
		{
			Log.d("............",String.format("connectStatus ONLINE -> %d %d", status, 1));
			// Status 1 shows the progress bar, 2 leaves it as it is, and -1, 0 or any other value
			// hides it.
			switch(status)
			{
				case -1:
				case 0:
				default:
					mActivityBar.setVisibility(View.INVISIBLE);
					break;
				case 1:
					mActivityBar.setVisibility(View.VISIBLE);
					break;
				case 2:
					break;
			}
		}};

	/**
	 * Receives WorkgroupSync messages: what 1 shows the bar, 0 hides it, 2 carries a fetched
	 * record in obj, and any negative value hides the bar only if it is showing.
	 */
	Handler mAfterDown = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 0:
					mActivityBar.setVisibility(View.INVISIBLE);
					break;
				case 2:
					Log.d(".........", String.format("RECORD DISPLAY %d %d",msg.arg1, SyncAction.SYNC_DELETE.ordinal()));

					// The fetched record replaces groupRecord before the status check, so even a
					// moved record is the one a later delete will queue.
					SyncRecord pRecord = (SyncRecord) msg.obj;
					groupRecord = (Workgroup) pRecord;
					
					// A moved workgroup is removed from the local table first, then the dialog
					// asks the user to confirm closing.
					if(pRecord.m_key.status == SyncAction.SYNC_MOVE.ordinal())
					{
						MemberWorkgroupDatabase workgroupTable;
						GlobalVelrirel globalObject = (GlobalVelrirel) getApplicationContext();
						
						workgroupTable = globalObject.workgroupTable;
						if(workgroupTable != null)
							workgroupTable.deleteWorkgroup(pRecord.m_key.serverId);

						movedQuestion(pRecord.m_key.serverId);						
					}
					else
					{

						GlobalVelrirel globalObject = (GlobalVelrirel) getApplicationContext();
						// The color comes from the local table, keyed by the id this screen was
						// opened with rather than by the fetched record.
						int color = globalObject.workgroupTable.getWorkgroupColor(m_szServerId);
						groupRecord.nColor = color;
						
						groupSettings.SetWorkgroup(groupRecord);

						// Built only now because the grid and its screens need groupRecord; a
						// later call rebuilds it from scratch.
						initCommandLayout();
					}

					break;
				case 1:
					mActivityBar.setVisibility(View.VISIBLE);
					break;
				default:
					if (msg.what < 0 && mActivityBar.getVisibility() == View.VISIBLE)
						mActivityBar.setVisibility(View.INVISIBLE);
					break;
			}
		}
	};


	/**
	 * On a restore while CommonVariables.IsApplicationLoaded is false the activity finishes
	 * without building anything; otherwise the layout is built, even after a restore.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		if (savedInstanceState == null || CommonVariables.IsApplicationLoaded)
		{

			setContentView(R.layout.with_workgroup_contents);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			mTitle = mDrawerTitle = getTitle();
			mActivityBar = (ScreenLockProgressBar) findViewById(R.id.progress);

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			contentLinearLayout = (LinearLayout) findViewById(R.id.content_frame);
			rightFramelayout = (FrameLayout) findViewById(R.id.right_drawer);
			gridComandLayout = (GridLayout)findViewById(R.id.bottom_actionbar);
			
			// The extra is passed through GetFolderKey and only its serverId part is kept; an
			// empty extra skips this normalization.
			m_szServerId = getIntent().getStringExtra("ID");
			if(!StringUtils.isEmpty(m_szServerId))
			{
				FolderKey folderKey = RestSyncClient.GetFolderKey(m_szServerId);
				m_szServerId = folderKey.serverId;
			}
	
			Log.d("..........",String.format("GetWorkgroup -> %s %s",getIntent().getStringExtra("ID"), m_szServerId));
			Log.d("............", String.format("WorkgroupContents %s .........", m_szServerId));
			// Order matters: the preview fragment must exist before RestRequest, because the fetch
			// result is delivered to groupSettings, and contentInitial needs m_szServerId set
			// above.
			rightInitial();
			
			contentInitial();
	
			if (savedInstanceState != null) 
				pos = savedInstanceState.getInt("pos");
	
			Log.d("............", String.format("WorkgroupContents %s .........", m_szServerId));
			RestRequest(m_szServerId);
		}
		else
		{
			finish();
			return;
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

	}

	@Override
	protected void onStart()
	{

		super.onStart();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	public void onConfigurationChanged(Configuration newConfig)
	{

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Item id 12 is the Add action that onOptionsItemSelected handles.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 12, 0, "Add").setIcon(R.drawable.gd_action_bar_plus)
										.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	/**
	 * The home button goes through the same path as Back; any unhandled item closes the drawer
	 * before the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				CheckAndFinish();
				return true;
			case 7:
				if (mDrawerLayout.isDrawerOpen(rightFramelayout))
					mDrawerLayout.closeDrawer(rightFramelayout);
				else
					mDrawerLayout.openDrawer(rightFramelayout);
				return true;
			// Add closes the drawer first, then starts the content editor with request code 23.
			case 12:
				{
					ClearDrawerLayout();
					CreateContent();
					return true;
				}
		}
		ClearDrawerLayout();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
			
		Log.d("********",String.format("...onActivityResult workgroupcontents %d %d %d -> %d %d", resultCode, Activity.RESULT_OK, requestCode, 20, 15));
		Log.d("********", String.format("...onActivityResult workgroupcontents START : %d", m_nSyncType.ordinal()));
		
		// Cancelled results and results without data leave m_nSyncType unchanged.
		if (resultCode != Activity.RESULT_OK || data == null)
		{
			Log.d("********",String.format("...onActivityResult workgroupcontents END : %d", m_nSyncType.ordinal()));

			return;
		}
		
		switch(requestCode)
		{
			case 20:
			case 15:
				String szTempId = data.getStringExtra("ID");
				int mDataType = data.getIntExtra("Type", SyncAction.SYNC_EXISTS.ordinal());
				Log.d("********",String.format("...onActivityResult DETAIL : %d", mDataType));
				break;
			// Forwarded to whichever bulletin fragment the adapter last instantiated; nothing
			// happens offline, where none was added.
			case 23:
				if (bulletinFragment != null)
					bulletinFragment.activityResult();
				break;
			// Request 0 is the code SettingsNavigate uses for the workgroup editor; the "Type"
			// extra selects how the screen and m_nSyncType change.
			case 0:		// Workgroup
				String szServerId = data.getStringExtra("ID");
				int nDataType = data.getIntExtra("Type", SyncAction.SYNC_EXISTS.ordinal());
				
				Log.d("********",String.format("...onActivityResult workgroupcontents nDataType : %d", nDataType));

				// Create reloads the record from the local table, update takes the record the sync
				// store holds for the generic folder, and delete returns at once to the caller.
				if(nDataType  == SyncAction.SYNC_CREATE.ordinal())
				{
					m_nSyncType = SyncAction.SYNC_CREATE;
					GetWorkgroup(szServerId);
				}
				else if(nDataType  == SyncAction.SYNC_UPDATE.ordinal())
				{
					m_nSyncType = SyncAction.SYNC_UPDATE;
					GlobalVelrirel mApplication = (GlobalVelrirel)getApplicationContext();
					
					Workgroup pRecord = (Workgroup) CommonVariables.RestDataSync.GetRecord(FolderType.GENERIC);
					if(pRecord != null)
					{
						groupRecord = pRecord;
						groupSettings.SetWorkgroup(pRecord);
					}

				}
				else if(nDataType  == SyncAction.SYNC_DELETE.ordinal())
				{
					m_nSyncType = SyncAction.SYNC_DELETE;
					FinishActivity();
				}

				// Returning here skips the closing log, unlike the other cases.
				return;
		}
		Log.d("********", String.format("...onActivityResult workgroupcontents END : %d", m_nSyncType.ordinal()));
		
	}

	public void onBackPressed()
	{
		CheckAndFinish();
	}

	/**
	 * Back and home both land here. An open drawer is closed and nothing else happens, so leaving
	 * then takes a second press.
	 */
	private void CheckAndFinish()
	{
		
		if (mDrawerLayout.isDrawerOpen(rightFramelayout))
		{
			mDrawerLayout.closeDrawer(rightFramelayout);
			return;
		}

		GlobalVelrirel mApplication = (GlobalVelrirel)getApplicationContext();
		// Preview edits count only while nothing stronger was recorded: a pending SYNC_CREATE or
		// SYNC_DELETE is never downgraded to SYNC_UPDATE.
		if(groupRecord != null &&  groupSettings.IsChanged() == true && m_nSyncType  == SyncAction.SYNC_EXISTS )
			m_nSyncType = SyncAction.SYNC_UPDATE;
		
		// With nothing changed the activity finishes without setting a result, so the caller
		// receives the default cancelled result.
		if(m_nSyncType  == SyncAction.SYNC_EXISTS){	
			finish();
			return;
		}
		else
		{
			if(groupRecord != null)
			{
				Log.d("..............", String.format(".WorkgroupContent %d %s", m_nSyncType.ordinal(), groupSettings.IsChanged()?"true":"false"));
				// For example, after a preview edit the record is queued as SYNC_UPDATE, and
				// FinishActivity returns a "Type" equal to SYNC_UPDATE's ordinal.
				CommonVariables.RestDataSync.SetSyncRecord(FolderType.GENERIC, m_nSyncType, groupRecord);
			}
			FinishActivity();
		}
	}

/**
 * Returns the id this screen was opened with, not groupRecord's id, together with the current sync
 * type as an ordinal.
 */
private void FinishActivity()
	{

		Intent resultIntent = new Intent();

        resultIntent.putExtra("ID", m_szServerId);
        resultIntent.putExtra("Type", m_nSyncType.ordinal());
		setResult(RESULT_OK, resultIntent);
		finish();
				
	}

	
	/**
	 * The pager gets the bulletin page only when the application reports being online; offline it
	 * stays empty and bulletinFragment stays null.
	 */
	private void contentInitial()
	{

		mViewPager = (ViewPager)findViewById(R.id.pager);
		pagerAdapter = new ContentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(pagerAdapter);

		GlobalVelrirel mApplication = (GlobalVelrirel)getApplicationContext();
		Log.d("............", String.format("contentInitial -> %s", m_szServerId));
		boolean isOnline = mApplication.IsOnline();
			
		if (isOnline) {
				
			Log.d("............", String.format("contentInitial ONLINE -> %s", m_szServerId));
				
			bulletinFragment = new BulletinListFragment();
			// The server id parsed as a number serves as the view type, and the same id, unparsed,
			// as the collection id; restInterface rides inside the parcelable.
			bulletinFragment.setArguments(GetBundle(StringUtils.parseIntOrZero(m_szServerId), m_szServerId, restInterface));	
			pagerAdapter.AddFragment(bulletinFragment);
				
		}

		// Needed after adding, so the pager picks up the new count.
		pagerAdapter.notifyDataSetChanged();

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				
			}
		});

	}

	/**
	 * Started with request code 23, whose result onActivityResult forwards to the bulletin
	 * fragment.
	 */
	private void CreateContent()
	{
		Intent createIntent = new Intent(this, CloudboardContentEditor.class);
		// The editor opens only once groupRecord is loaded. It is set only after a fetch or a
		// table lookup succeeds.
		if (groupRecord == null)
			return;
		createIntent.putExtra("bundle", new WorkgroupParcelable(0, groupRecord));
		createIntent.putExtra("Inbox", groupRecord.m_key.serverId);
		startActivityForResult(createIntent, 23);
		
	}

	private void rightInitial() {
		
		groupSettings = new WorkgroupPreviewFragment();
		groupSettings.setCollectionId(m_szServerId);

		FragmentTransaction rightFragmentTransaction = getSupportFragmentManager().beginTransaction();
		// replace keeps a single preview fragment in the drawer container.
		rightFragmentTransaction.replace(R.id.right_drawer, groupSettings);
		rightFragmentTransaction.commit();

	}

	/**
	 * Rebuilt every time a record arrives, whether from the fetch or from a local lookup.
	 */
	private void initCommandLayout()
	{
		gridComandLayout.setColumnCount(4);
		gridComandLayout.setRowCount(1);

		// Clearing first keeps a rebuild from stacking a second set of icons.
		gridComandLayout.removeAllViews();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		
		// Each of the four cells gets a quarter of the display width; for a 1080-pixel-wide
		// display that is 270 pixels, and integer division drops the remainder of an uneven width.
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();

		// Members, Schedule, To-do, More

		int nCellWidth = width/4;
		
		ShapeIcon imgSchedule = new ShapeIcon(this);

		imgSchedule.setImageResource(R.drawable.gd_action_bar_group);

		imgSchedule.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MembersNavigate();
			}
		});

		addCommand(0, 0, imgSchedule, nCellWidth);

		ShapeIcon imgWithnote = new ShapeIcon(this);

		imgWithnote.setImageResource(R.drawable.gd_action_bar_calendar);

		imgWithnote.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ScheduleNavigate();
			}
		});

		addCommand(0, 1, imgWithnote, nCellWidth);

		ShapeIcon imgTodo = new ShapeIcon(this);

		imgTodo.setImageResource(R.drawable.gd_action_bar_accept);

		imgTodo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ToDoNavigate();
			}
		});

		addCommand(0, 2, imgTodo, nCellWidth);

		
		if(groupRecord != null)
		{
			nMemberRole = groupRecord.nMemberRole;
		}
				
		ShapeIcon imgMore = new ShapeIcon(this);

		imgMore.setImageResource(R.drawable.gd_action_bar_overflow);

		imgMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MoreNavigate();
			}
		});

		addCommand(0, 3, imgMore, nCellWidth);
		

	}

	/**
	 * Places one icon at an explicit row and column with a fixed width and content height, so the
	 * on-screen order follows the column numbers, not the add order.
	 */
	private void addCommand(int row, int col, ShapeIcon imgView, int nWidth)
    {
    	   	
		GridLayout.Spec cellRow = GridLayout.spec(row);
        GridLayout.Spec cellCol = GridLayout.spec(col);

        GridLayout.LayoutParams relativeParams = new GridLayout.LayoutParams(cellRow, cellCol);
		relativeParams.width = nWidth;
		relativeParams.height = LayoutParams.WRAP_CONTENT;
		
        imgView.setLayoutParams(relativeParams);

        gridComandLayout.addView(imgView);
    }

	private void ClearDrawerLayout()
	{
		if (mDrawerLayout.isDrawerOpen(rightFramelayout))
		{
			mDrawerLayout.closeDrawer(rightFramelayout);
		}
	}

	/**
	 * A new WorkgroupSync is made on each call and answers through mAfterDown; its connection
	 * comes from the application's login info for the "Workgroup" service, and only the serverId
	 * part of the key is fetched.
	 */
	public void RestRequest(String szId)
	{

		restConnect = new WorkgroupSync(mAfterDown);
		GlobalVelrirel mApplication = (GlobalVelrirel)getApplicationContext();
		restConnect.SetConnectPoint(mApplication.GetServiceLoginInfo("Workgroup", true));
		FolderKey folderKey = RestSyncClient.GetFolderKey(szId);
		restConnect.SetClassString("Workgroup");
		restConnect.FetchRecord(folderKey.serverId);

	}

	/**
	 * Queues a delete for the loaded record if there is one, then finishes with a delete result
	 * for szId regardless of m_nSyncType.
	 */
	private void deleteWorkgroup(String szId)
	{
		if(groupRecord != null)
		{
			GlobalVelrirel mApplication = (GlobalVelrirel)getApplicationContext();
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.GENERIC, SyncAction.SYNC_DELETE, groupRecord);
		}

		Intent resultIntent = new Intent();

        resultIntent.putExtra("ID", szId);
        // The delete goes under "Type", the key FinishActivity writes, and also under "SyncType".
        resultIntent.putExtra("Type", SyncAction.SYNC_DELETE.ordinal());
        resultIntent.putExtra("SyncType", SyncAction.SYNC_DELETE.ordinal());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	
	/**
	 * The dialog's only button confirms, and confirming runs deleteWorkgroup, which closes the
	 * screen.
	 */
	private void movedQuestion(final String szId)
	{

		new AlertDialog.Builder(this)
						.setTitle(getString(R.string.confirm_title))
						.setMessage(getString(R.string.MSG_CONTENT_ALREADY_DELETE))
						.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								deleteWorkgroup(szId);
							}
						}).show();

	}

	/**
	 * Loads from the local table instead of the server; an empty id or a missing table leaves the
	 * screen unchanged.
	 */
	private void GetWorkgroup(String szId)
	{

		if (StringUtils.isEmpty(szId))
			return;
		Intent getIntent = getIntent();
		getIntent.getIntExtra("MemberCount", 0);

		MemberWorkgroupDatabase workgroupTable;
		GlobalVelrirel globalObject = (GlobalVelrirel) getApplicationContext();
		
		workgroupTable = globalObject.workgroupTable;
		if(workgroupTable == null)
			return;
		
		// A row that is not found is treated like a moved workgroup: the user is asked, and the
		// screen then closes as deleted.
		Workgroup pRecord = workgroupTable.selectWorkgroup(szId);
		if(pRecord != null)
		{
			groupRecord = pRecord;
			setTitle(groupRecord.szGroupName);
			groupSettings.SetWorkgroup(pRecord);
			
			initCommandLayout();
		}
		else
			movedQuestion(szId);
	}
	
	/**
	 * Pages appear in the order fragments were added; the adapter is built before any are added,
	 * so notifyDataSetChanged must follow AddFragment.
	 */
	public class ContentPagerAdapter extends FragmentPagerAdapter
	{

		private ArrayList<Fragment>		mFragments		= new ArrayList<Fragment>();
		
		public ContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public synchronized void AddFragment(Fragment fragment) {
			mFragments.add(fragment);
		}

		@Override
		public Fragment getItem(int position)
		{
			return mFragments.get(position);
		}

		// After a rotation the pager shows the kept fragment, not the one just added: the result
		// of request 23 must reach the one on screen.
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Object fragment = super.instantiateItem(container, position);
			if (fragment instanceof BulletinListFragment)
				bulletinFragment = (BulletinListFragment) fragment;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			return mFragments.get(position).getTag();
		}

		@Override
		public int getCount() 
		{
			return mFragments.size();
		}
	}

	/**
	 * Builds arguments with no record, only the collection id and the callback, so GetRecord on
	 * the receiving side builds a record from that id alone.
	 */
	private Bundle GetBundle(int nViewType, String szCollectionId, SyncListener callback)
	{
		Bundle mBundle = new Bundle();

		WorkgroupParcelable pacelableParcelable = new WorkgroupParcelable(nViewType, (Workgroup)null);

		pacelableParcelable.nIntentType = nViewType;
		pacelableParcelable.mainCallback = callback;
		pacelableParcelable.szCollectionId = szCollectionId;
		mBundle.putParcelable("bundle", pacelableParcelable);
		
		return mBundle;
	}

	/**
	 * Counterpart that copies a record's fields but carries no callback.
	 */
	private Bundle GetWorkgroupBundle(int nViewType, Workgroup pRecord)
	{
		Bundle mBundle = new Bundle();

		WorkgroupParcelable pacelableParcelable = new WorkgroupParcelable(nViewType, pRecord);

		pacelableParcelable.nIntentType = nViewType;
		pacelableParcelable.mainCallback = null;
		mBundle.putParcelable("bundle", pacelableParcelable);
		
		return mBundle;
	}

	
	/**
	 * Each command screen gets the record flattened into a WorkgroupParcelable. To-do, Members,
	 * Schedule and the editor use request codes 4, 6, 1 and 0, and only code 0 is handled in
	 * onActivityResult.
	 */
	private void ToDoNavigate()
	{
		Log.d("********", 
					String.format("...ToDoNavigate : %d -> %s", m_nSyncType.ordinal(), groupRecord.szGroupName));
		
		
		Intent todoIntent = new Intent(this, TodoFragmentActivity.class);
				
		todoIntent.putExtra("bundle", new WorkgroupParcelable(0, groupRecord));
		startActivityForResult(todoIntent, 4);
	}

	/**
	 * Toggles the preview drawer and starts no activity.
	 */
	private void MoreNavigate()
	{
		Log.d("********", 
			String.format("...SettingsNavigate : %d", m_nSyncType.ordinal()));
				
		if (mDrawerLayout.isDrawerOpen(rightFramelayout))
		{
			mDrawerLayout.closeDrawer(rightFramelayout);
			return;
		}
		else
			mDrawerLayout.openDrawer(rightFramelayout);

	}
	
	/**
	 * Members is the only screen given view type 3 instead of 0.
	 */
	private void MembersNavigate()
	{
		
		Log.d("********", 
				String.format("...MembersNavigate : %d", m_nSyncType.ordinal()));
		
		Intent memberIntent = new Intent(this, MembersManager.class);

		memberIntent.putExtra("bundle", new WorkgroupParcelable(3, groupRecord));
		startActivityForResult(memberIntent, 6);

	}

	private void ScheduleNavigate()
	{
		Log.d("********", 
				String.format("...ScheduleNavigate : %d", m_nSyncType.ordinal()));

		Intent calendarIntent = new Intent(this, CalendarViewer.class);

		calendarIntent.putExtra("bundle", new WorkgroupParcelable(0, groupRecord));
		startActivityForResult(calendarIntent, 1);

	}
	
	private void SettingsNavigate()
	{
		Log.d("********", 
			String.format("...SettingsNavigate : %d -> %d", m_nSyncType.ordinal(), 0));


		Intent editorIntent = new Intent(this, WithgroupEditor.class);

		editorIntent.putExtra("bundle", new WorkgroupParcelable(0, groupRecord));
		startActivityForResult(editorIntent, 0);

	}
}
