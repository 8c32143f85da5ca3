/*
 * Builds and runs the settings list. onCreate fills an ItemAdapter with rows whose tag is either a
 * target activity class, SubtextItem.class for the version row, or null for actions handled on
 * this page. onListItemClick dispatches on that tag. The personal-information and password rows
 * appear only while cloud support is on, and repeated quick taps on the version row toggle that
 * setting. Local reset runs two threads, one advancing a progress bar and one resetting the
 * account; when the bar reaches its maximum the page returns a "Prohibit" result. The home button
 * reports a changed cloud setting back to the caller.
 */
package net.velrirel.framework.Setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.service.contact.FolderType;
import app.auth.AssignStatus;
import app.util.RestSyncClient;
import app.util.StringUtils;

import java.util.Calendar;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.items.SubtextItem;
import net.velrirel.framework.items.TextItem;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.AboutActivity;
import net.velrirel.story.recorder.R;

public class SettingsPage extends AppCompatActivity {
	private ItemAdapter adapter;
	private List<CellTemplate> arItem;
	private ProgressDialog waitDialog;
	private Handler updateBarHandler;
	/**
	 * Menu.FIRST is used as the item id of the information action added in onCreateOptionsMenu.
	 */
	private final int MENU_INFORMATION = Menu.FIRST;
	private boolean bCloudSupported = false;
	private int versionTapCount = 0;
	/**
	 * This holds the time of the previous version-row tap; its initial 0 makes the first tap count
	 * as a fresh start.
	 */
	private long mCurrentTimeInMillis = 0;
	private static final int MSG_TIMER_EXPIRED = 1;
	private static final int TAP_TIMEOUT = 2000;
	/**
	 * Resets the tap count when MSG_TIMER_EXPIRED arrives, TAP_TIMEOUT (2000 ms) after
	 * startTimer.
	 */
	private Handler mTimerHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_TIMER_EXPIRED:

				versionTapCount = 0;

				break;

			}

		}

	};

	private void startTimer() {

		mTimerHander.sendEmptyMessageDelayed(MSG_TIMER_EXPIRED, TAP_TIMEOUT);

	}
	/**
	 * The "Temporary" directory is deleted, and setStorageDirecotory is then called with the same
	 * name after the toast.
	 */
	private void ClearRecycleBin(){
		CommonVariables.deleteDirecotory("Temporary");
		Toast.makeText(this, getString(R.string.MSG_TRASH_EMPTY_COMPLETE), Toast.LENGTH_LONG).show();

		CommonVariables.setStorageDirecotory("Temporary");
	}
	/**
	 * Each tap is timed against the previous tap, not the first one. Example with taps at 0 s, 1.5
	 * s and 3 s: the first is over 2000 ms after time 0, so the count resets to 0; the second
	 * brings it to 1; the third brings it to 2, which toggles the setting and zeroes the count.
	 * Any gap over 2000 ms resets the count.
	 */
	private void CloudSupportChange(){
		Log.d("........", String.format("CloudSupportChange %d",versionTapCount));

		if (Calendar.getInstance().getTimeInMillis() <= (mCurrentTimeInMillis  
				+ TAP_TIMEOUT)) {

			versionTapCount++;

			// a second tap within the timeout toggles cloud support
			if (versionTapCount >= 2) {
				GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();
				// The assignment inside the call flips cloudSupported in memory, and the same
				// new value is saved under "CloudSupported".
				gwrbApp.SetStorageEditBoolean( "CloudSupported", gwrbApp.cloudSupported = !gwrbApp.cloudSupported );
				Toast.makeText(this, getString( gwrbApp.cloudSupported ? R.string.APP_CLOUD_SUPPORT_CONFIRM : R.string.APP_CLOUD_SUPPORT_RELEASE ), Toast.LENGTH_LONG).show();
				versionTapCount = 0;
			}
		} else {

			versionTapCount = 0;
		}
		mCurrentTimeInMillis = Calendar.getInstance().getTimeInMillis();
	}
	/**
	 * This returns RESULT_OK with "Prohibit" set to true to the caller and closes the page.
	 */
	private void AccountTerminate(){
		Log.d("********",String.format("**onActivityResult GENERAL %d %d %d %d", 23, RESULT_OK, 5, 0) );
		Intent intent = new Intent();
		intent.putExtra( "Prohibit", true );
		setResult(	RESULT_OK, intent );
		finish();
	}
	/**
	 * Two threads share waitDialog. The first advances it while the second performs the reset and
	 * forces it to 100, so the dialog closes when the reset finishes or when the increments alone
	 * reach the maximum.
	 */
	private void ResetAccount(){
		updateBarHandler = new Handler();
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		waitDialog.setProgress(0);
		waitDialog.setMax(100);

		waitDialog.show();

		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					// Every 100 ms this posts a +2 step to the main thread. Going from 0 to 100
					// takes 50 steps, about 5 seconds, unless the reset thread sets 100 sooner.
					while(waitDialog.getProgress()<waitDialog.getMax()){
						Thread.sleep(100);

						updateBarHandler.post( new Runnable(){
							@Override
							public void run(){
								waitDialog.incrementProgressBy(2);

							}
						});
						if(waitDialog.getProgress()==waitDialog.getMax()){
							break;
						}
					}
					// Dismissing the dialog and terminating are posted to the main thread and run
					// only after the loop has ended.
					updateBarHandler.post( new Runnable(){
						@Override
						public void run(){
							waitDialog.dismiss();
							AccountTerminate();
						}
					});
				}catch(Exception e){

				}
			}
		}).start();

		new Thread(new Runnable(){
			public void run(){
				try{
					GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();

					gwrbApp.resetAccount();

					gwrbApp.loginSettingsChanged = true;

					// Reaching the maximum ends the first thread's loop early. An exception in
					// either thread is caught and ignored.
					waitDialog.setProgress(100);
				}catch(Exception e){
					
				}
			}
		}).start();
	}
	/**
	 * Only the confirm button starts the reset; cancel does nothing.
	 */
	private void LocalStorageClear(){
		new AlertDialog.Builder(this).setTitle(getString(R.string.warning_title))
		.setMessage( getString(R.string.REGISTER_DATA_STORAGE_RESET))
		.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				ResetAccount();
			}
		})
		.setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
			}
		})
		.show();
	}
	/**
	 * This deletes "<nickname>.dat", then offers a retry button that opens RetryMemberRequestPage
	 * with the nickname under request code 0.
	 */
	private void MemberRegisterMessage(String szMessage){
		GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();
		CommonVariables.deleteFilename(String.format("%s.dat", CommonVariables.m_szNickName ), false);
		new AlertDialog.Builder(this).setTitle(getString(R.string.confirm_title))
		.setMessage( szMessage)
		.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dlg, int arg1) {

			}

		})
		.setNegativeButton(getString(R.string.RETRY_MEMBER_REGISTER), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				Intent intent;
				intent = new Intent(SettingsPage.this, RetryMemberRequestPage.class);
				GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();
				intent.putExtra("Nickname", CommonVariables.m_szNickName);
				startActivityForResult(intent, 0);
			}
		})
		.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d("********",String.format("**onActivityResult GENERAL %d %d -> %d %d %d %d", resultCode, 23, RESULT_OK, requestCode, 5,0) );
		// Only RESULT_OK with data, for request code 128 (MemberWithdrawal or AppInitialActivity),
		// starts the account reset; other codes fall through to the superclass.
		if ( resultCode == RESULT_OK && data != null ){
			switch ( requestCode ){
			case 128:
				ResetAccount();

				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(".......", String.format("SettingsPage %d ............",1));
		super.onCreate(savedInstanceState);
		Log.d(".......", String.format("SettingsPage %d ............",1));
		if(savedInstanceState!=null)
			if( !CommonVariables.IsApplicationLoaded ){
				finish();
				return;
			}
		Log.d(".......", String.format("SettingsPage %d ............",1));
		setContentView(R.layout.with_settings_list_layout);
		Log.d(".......", String.format("SettingsPage %d ............",2));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();
		// Storage settings are loaded once, before cloudSupported is read.
		if(!gwrbApp.IsInitialized()){
			gwrbApp.GetStorageSetting();
		}
		Log.d(".......", String.format("SettingsPage %d ............",3));
		// This snapshot is compared with the live value in finishConfirm to decide whether to
		// report a change.
		bCloudSupported = gwrbApp.cloudSupported;
		ItemAdapter adapter = new ItemAdapter(this);
		// These two rows exist only while cloud support is on, and they are enabled only while the
		// application is online.
		if(gwrbApp.cloudSupported){
			CellTemplate temp;

			temp = createTextItem(R.string.personal_information, ContactViewer.class);
			adapter.add(temp);
			temp.enabled = gwrbApp.IsOnline();

			temp = createTextItem(R.string.password_change, PasswordPage.class);
			adapter.add(temp);
			temp.enabled = gwrbApp.IsOnline();
		}
		adapter.add(createTextItem(R.string.settings, EnvironmentPage.class));
		CellTemplate contactItem = createTextItem(R.string.contact_upload, ContactManagement.class);
		adapter.add(contactItem);
		contactItem.enabled = gwrbApp.IsOnline();
		adapter.add(createTextItem(R.string.RESET_LOCAL_STORAGE, AppInitialActivity.class));
		adapter.add(createTextItem(R.string.TITLE_TRASH_EMPTY, null));
		adapter.add(createTextItem(R.string.information, AboutActivity.class));
		// The version row is tagged SubtextItem.class, which routes taps to CloudSupportChange.
		adapter.add(createSubtextItem());
		final ListView listContainer = (ListView) findViewById(R.id.list);
		listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adView, View view, int arg2,long arg3) {
				onListItemClick((ListView) adView, view, arg2, arg3);
			}});
		listContainer.setCacheColorHint(0);
		listContainer.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE,MENU_INFORMATION,
				Menu.NONE, 	getString(R.string.TITLE_APPLICATION_INFORMATION)).setIcon(R.drawable.gd_action_bar_help)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	/**
	 * If the package lookup fails, both values stay null and the row shows "null" after the
	 * version title.
	 */
	private SubtextItem createSubtextItem() {
		String szVersion = null;
		String szVersionCode = null;
		try {
			 PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			 szVersion = String.valueOf(pInfo.versionName);
			 szVersionCode = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return createSubtextItem( szVersion, szVersionCode );
	}

	private SubtextItem createSubtextItem( String text, String content ) {

		// The row shows "<current-version title> <versionName>", and the content argument is
		// replaced by that text.
		content = String.format("%s %s", getString(R.string.TITLE_CURRENT_VERSION), text );
		SubtextItem item = new SubtextItem(getString(R.string.app_name), content);
		item.setTag(SubtextItem.class);

		return item;
	}
	private TextItem createTextItem( int contentId, Class<?> page ) {
		TextItem temp = new TextItem(getString(contentId));
		temp.setTag(page);
		return temp;
	}
	/**
	 * Tags are compared by identity in a fixed order: specific classes first, then rows with a
	 * null tag matched by their text, then any other class launched with its row text as title.
	 * LoginPage, PasswordPage and MemberWithdrawal open only when the member status equals ASSIGN;
	 * otherwise the registration message is shown.
	 */
	protected void onListItemClick(ListView listContainer, View view, int arg2, long arg3) {
		Log.d("........", String.format("LISTITEM %d",arg2));
		TextItem tsRes = (TextItem) listContainer.getAdapter().getItem(arg2);
		CommonVariables gwrbApp = (GlobalVelrirel) getApplicationContext();
		if (tsRes.getTag() == ContactViewer.class) {
			Intent intent = new Intent(this, (Class<?>) tsRes.getTag());
			intent.putExtra(GlobalVelrirel.actionBarTitleKey, CommonVariables.m_szNickName);
			intent.putExtra("Inbox", RestSyncClient.GetConferenceId(FolderType.CONTACTS_FOLDER.ordinal(),0L));
			intent.putExtra( "ID", CommonVariables.m_szNickName );
			startActivity(intent);
		}
		else if( tsRes.getTag() == InviteMember.class ){
			Intent intent = new Intent(this, InviteMember.class);
			intent.putExtra("TYPE", 4 );
			intent.putExtra(GlobalVelrirel.actionBarTitleKey, tsRes.text );
			startActivity(intent);
		}
		else if( tsRes.getTag() == LoginPage.class ){
			if(  gwrbApp.getMemberAssign() == AssignStatus.ASSIGN.ordinal()){
				Intent intent = new Intent(this, LoginPage.class);
				intent.putExtra(GlobalVelrirel.actionBarTitleKey, tsRes.text);
				startActivityForResult(intent, 0);
			}
			else{
				MemberRegisterMessage(getString(R.string.REGISTER_ASSING_MESSAGE));
			}
		}
		else if( tsRes.getTag() == PasswordPage.class ){
			if(  gwrbApp.getMemberAssign() == AssignStatus.ASSIGN.ordinal()){
				Intent intent = new Intent(this, PasswordPage.class);
				intent.putExtra(GlobalVelrirel.actionBarTitleKey, tsRes.text);
				startActivityForResult(intent, 0);
			}
			else{
				MemberRegisterMessage(getString(R.string.REGISTER_ASSING_MESSAGE));
			}
		}
		else if( tsRes.getTag() == MemberWithdrawal.class ){
			if(  gwrbApp.getMemberAssign() == AssignStatus.ASSIGN.ordinal()){
				Intent intent = new Intent(this, MemberWithdrawal.class);
				intent.putExtra(GlobalVelrirel.actionBarTitleKey, tsRes.text);
				// Request code 128 makes a successful result start ResetAccount in
				// onActivityResult.
				startActivityForResult(intent, 128);
			}
			else{
				MemberRegisterMessage(getString(R.string.REGISTER_ASSING_MESSAGE));
			}
		}
		else if( tsRes.getTag() ==  AppInitialActivity.class ){
			Intent intent = new Intent(this, AppInitialActivity.class);
			intent.putExtra(GlobalVelrirel.actionBarTitleKey, tsRes.text);
			startActivityForResult(intent, 128);
		}
		else if( tsRes.getTag() ==  SubtextItem.class ){
			CloudSupportChange();
		}
		else if( tsRes.getTag() == null ){
			Log.d("........", String.format("LISTITEM %s",tsRes.text));
			if( tsRes.text.compareTo(getString(R.string.TITLE_TRASH_EMPTY))==0  ){
				ClearRecycleBin();
				// The trash row is disabled once it has been cleared.
				tsRes.enabled = false;

			}
			else if( tsRes.text.compareTo(getString(R.string.RESET_LOCAL_STORAGE))==0 ){
				LocalStorageClear();
			}
			else if( tsRes.text.compareTo(getString(R.string.TITLE_PROGRAM_VERSION))==0 ){
				CloudSupportChange();
			}
		}
		else if (tsRes.getTag() != null) {
			Intent intent = new Intent(this, (Class<?>) tsRes.getTag());
			intent.putExtra( GlobalVelrirel.actionBarTitleKey, tsRes.text );
			startActivity(intent);
		}

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finishConfirm();
			return true;
		case MENU_INFORMATION:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A result is set only when cloud support changed during this visit, carrying the new value
	 * under "CloudSupported"; otherwise the page closes without one.
	 */
	private void finishConfirm(){
		GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();
		Log.d("...........","FINISH CONFIRM :"+ bCloudSupported +":" + gwrbApp.cloudSupported );
		if( bCloudSupported != gwrbApp.cloudSupported ){
			Intent intent = new Intent();
			intent.putExtra( "CloudSupported", gwrbApp.cloudSupported );
			setResult(	RESULT_OK, intent );
		}
		finish();	
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();
			if (StringUtils.isEmpty(CommonVariables.m_szNickName))
				return;
		}
	}
}
