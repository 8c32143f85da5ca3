/*
 * Hosts a CalendarFragment in the content frame and makes sure the app has calendar access before
 * the fragment queries it. onCreate creates the fragment first and only then checks the
 * READ_CALENDAR and WRITE_CALENDAR permissions, so initAccountCalendar can always reach the
 * fragment. If the permissions are already granted, the account is set up at once; otherwise it is
 * set up from the permission callback for request code 2. Action-bar items either move the
 * calendar to today or open ScheduleEditor for result. Only successful results are handed back to
 * the fragment.
 */
package net.velrirel.framework.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import app.transfer.RecordSender;
import app.util.SyncAction;
import app.util.SyncRecord;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.framework.controls.ScreenLockProgressBar;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class CalendarActivity extends AppCompatActivity {

    private LinearLayout contentLinearLayout;
	/**
	 * No-op sender given to the fragment, so records it passes to sendRecord are dropped here.
	 */
	private RecordSender recordBridge;
    
    /**
     * Menu item ids; SCHEDULE also equals the request code 0 used when starting ScheduleEditor.
     */
    private final int SCHEDULE 	= 0;
    private final int TODAY 	= 1;
    
	private CharSequence	mTitle;
	private CharSequence 	mDrawerTitle;
	private int 			pos  			= 0;
	
	private ScreenLockProgressBar mActivityBar;
	
	private CalendarFragment calendarFragment;
	
	private void CheckCalendarAccount() {

		if ((androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED)
			||
			(androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED)) {

			// request code 2 is handled in onRequestPermissionsResult
			ActivityCompat.requestPermissions(
					this,
					new String[]{android.Manifest.permission.READ_CALENDAR,
								 android.Manifest.permission.WRITE_CALENDAR},
					2);
		} else {
			initAccountCalendar();
		}
	}

	/**
	 * Clears the shared RestDataSync buffer before opening the editor, so the editor starts
	 * without data left from an earlier sync.
	 */
	private void ScheduleAdd()
	{		
		Intent 			intent	= null;

		GlobalVelrirel appState 	= (GlobalVelrirel)getApplicationContext();
		
		CommonVariables.RestDataSync.Clear();

		int type = getIntent().getIntExtra("TYPE", 0);
		intent = new Intent(this, ScheduleEditor.class);
		this.startActivityForResult(intent, 0);
	}

	/**
	 * Replaces anything already in content_frame; must run before CheckCalendarAccount, which
	 * reads calendarFragment.
	 */
	private void contentInitial() {
		calendarFragment = new CalendarFragment();
		calendarFragment.setRecordBridge(recordBridge);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, calendarFragment);
		transaction.commit();	
	}

	/**
	 * Runs once access is granted: it tells the fragment it may query, then picks a default
	 * account only if none is stored app-wide. If the helper finds no account, the global stays
	 * null and the next call tries again.
	 */
	private void initAccountCalendar() {
		if (calendarFragment != null) {
			calendarFragment.setQueryConfirm(true);
		}
		
		if (null == GlobalVelrirel.calendarAccount) {
			CalendarAccountHelper helper = new CalendarAccountHelper(this);
			AccountInfo defaultCalendar = helper.defaultCalendarAccount();
			if (defaultCalendar != null)
				((GlobalVelrirel) getApplicationContext()).setCalendarAccount(defaultCalendar);
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("********", 
				String.format("**...onActivityResult WorkgroupContent %d %d %d %d", 
							  resultCode, Activity.RESULT_OK, requestCode, SCHEDULE));

		// Cancelled or failed editor results are ignored, so the fragment sees only RESULT_OK.
		if (resultCode == Activity.RESULT_OK) {
			if (calendarFragment != null) {
				calendarFragment.activityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance whose application state was not loaded is closed instead of being
		// rebuilt on missing globals.
		if ((null != savedInstanceState) && !CommonVariables.IsApplicationLoaded) {
			this.finish();
			return;
		}

		
		setContentView(R.layout.with_calendar_activity);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mTitle = mDrawerTitle = getTitle();
		
        contentLinearLayout = (LinearLayout) findViewById(R.id.content_frame);

		recordBridge = new RecordSender() {
			@Override
			public void sendRecord(SyncRecord r, int action, SyncAction offset) {

			}
		};

		this.contentInitial();
		
		// Called last, so the fragment from contentInitial exists when access is already granted.
		this.CheckCalendarAccount();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// Item ids are the TODAY and SCHEDULE constants that onOptionsItemSelected switches on.
    	menu.add(0, TODAY, 0, "Today").setIcon(R.drawable.gd_action_bar_home)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
    	
    	menu.add(0, SCHEDULE, 0, "Schedule").setIcon(R.drawable.gd_action_bar_plus)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 

    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	int	id	= item.getItemId();
    	
		switch (id) {
	        // The up arrow enabled in onCreate closes this screen.
	        case android.R.id.home:
	            finish();
	            return true;
			case TODAY:
				this.calendarFragment.todayNavigate();
				return true;
			case SCHEDULE:
				this.ScheduleAdd();
				return true;
		}
		
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Keeps mTitle in step with the action-bar title.
     */
    @Override
    public void setTitle(CharSequence title) {
    	mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case 2: {
			// An empty result array means the request was interrupted, so nothing is set up.
			if (grantResults.length == 0) {
				break;
			}
			// Only the first result (READ_CALENDAR) decides the outcome; for example, read granted
			// and write denied still leads to initAccountCalendar.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				PermissionUtils.shouldShowRequestPermissionRationale(this);
			} else {
				initAccountCalendar();
			}
			break;
		}
		}
	}
}
