/*
 * Hosts a NoteDetailFragment that shows one note record, and turns the toolbar menu into actions
 * on that record: delete, edit, attendee update and download-then-draw. The download path runs
 * through the DrawingFileDownloadControl in the layout. DownloadNavigate starts it, its completion
 * message reaches downloaderHandler, and ContentNavigate then rescales the downloaded .pad drawing
 * to this screen, adds the record to the outbox table and opens DrawingBoardActivity. Records are
 * handed to other activities through the shared CommonVariables.RestDataSync, which
 * onActivityResult reads back and confirms for request code 7. Back key, back press and the home
 * arrow all go through finishAndCheck, so the fragment can keep the activity open.
 */
package net.velrirel.framework.withnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.util.Base64Strings;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import activesync.contacts.Contact;
import app.service.contact.FolderType;
import app.mail.activesync.Message2;
import app.file.FileUtils;
import app.file.LayoutUtils;
import ui.dialog.share.ClickAction;
import ui.dialog.share.ShareDialog;
import ui.dialog.share.ShareDialogBuilder;
import ui.dialog.share.ShareDialogParams;
import ui.dialog.share.ShareDialogTitle;
import ui.dialog.share.option.ShareOptionAction;
import ui.dialog.share.option.ShareOptionButton;
import ui.dialog.share.option.ShareOptionButtonSecondary;
import ui.dialog.share.theme.ShareDialogTheme;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.withnote.framework.BulletinEditView;

import java.util.ArrayList;

import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class BaseContentActivity extends AppCompatActivity  {
	/**
	 * Page index taken from the IndexPage extra. Only the value 4 makes onCreateOptionsMenu
	 * inflate the action menu, so with any other index the menu items handled below never appear.
	 */
	private int nIndexPage = 0;
	/**
	 * Created in contentInitial during onCreate. Every menu action and activity result forwards to
	 * it, so it must exist before any of them run.
	 */
	private NoteDetailFragment contentFragment;

	/**
	 * Download view found in the layout. onCreate registers downloaderHandler with it and keeps it
	 * hidden until DownloadNavigate shows it.
	 */
	private DrawingFileDownloadControl fileDownloader;

	private ShareDialog shareDialog;

	/**
	 * Receives the downloader's completion message, hides the download view and passes msg.obj to
	 * ContentNavigate; the control fills msg.obj with its storage folder name. The status in arg1
	 * is not read here, so going on depends on whether ContentNavigate can load the .pad file.
	 */
	private Handler downloaderHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			if (fileDownloader != null)
			{
				fileDownloader.setVisibility(View.INVISIBLE);
				// 1. get filename
				String szStorageFilename = (String)msg.obj;
				ContentNavigate( szStorageFilename);
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded)
		{
			// restored while the application is not loaded: close
			finish();
			return;
		}
         
        this.setContentView(R.layout.with_base_content_layout);

	    GlobalVelrirel app = (GlobalVelrirel) this.getApplicationContext();
	       // Without an auth record the login flow starts and this activity closes before any UI
	       // is built.
	       if (app.getAuthRecord() == null)
	       {
	          Log.d(".............", String.format("onCreate = %s", "NULL"));

	           app.startLogin(this, null);
	           finish();
	           return;
	       }

		// ui
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
       actionBar.setDisplayHomeAsUpEnabled(true);
		// The fragment is created before the intent is read, because setRestRequest below needs
		// contentFragment to be set.
		contentInitial();
		
		this.fileDownloader  = (DrawingFileDownloadControl) findViewById(R.id.progress_downloader);
		fileDownloader.setCallbackMenuHandler(downloaderHandler);
		fileDownloader.setVisibility(View.INVISIBLE);

       // Only a launch carrying an ID extra loads a record. Otherwise nIndexPage stays 0 and no
       // action menu is inflated.
       if ( getIntent().getStringExtra("ID")!=null)
       {
           String szServerId = getIntent().getStringExtra("ID");
          String szConferenceId = getIntent().getStringExtra("Inbox");
          nIndexPage = getIntent().getIntExtra("IndexPage", 0);
          Log.d(".............", String.format("get ID = %s , %s, %d", szServerId, szConferenceId, nIndexPage));

          contentFragment.setRestRequest(szServerId, szConferenceId);
       }
   }
	
	private void contentInitial()
	{
		Log.d(".......", String.format("COMMIT CALLBACK2 %d", 2));
		this.contentFragment = new NoteDetailFragment();
		// The toolbar height is passed before the fragment is attached. The commit is scheduled
		// rather than run at once, so the fragment's views may not exist yet when onCreate
		// returns.
		contentFragment.setToolbarHeight(LayoutUtils.getActionBarHeight(this));
		
		FragmentTransaction 
			ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, contentFragment);

		ft.commit();
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {

		Log.d(".......", String.format("onActivityResult %d", 0));
		// Only successful results are handled; cancelled results for any request code are dropped.
		if (resCode == Activity.RESULT_OK)
		{

			// Request code 7 is answered entirely here and never reaches the fragment. Attendees
			// are read from RestDataSync only when the element code is ATTENDEE and the sync type
			// is SYNC_COPY. The list is emailed through the fragment and then cleared, and
			// Confirm() runs in every case before returning.
			if (reqCode == 7)
			{
				GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
				if (CommonVariables.RestDataSync.CodeElement == ContactField.ATTENDEE)
				{
					if (CommonVariables.RestDataSync.getElementSyncType() == SyncAction.SYNC_COPY)
					{
						// a. get the selection objects
						ArrayList<Object> arrayObject = (ArrayList<Object>) CommonVariables.RestDataSync.GetObject(ContactField.ATTENDEE);
						if (arrayObject.size() > 0)
						{
							for (int nI = 0; nI < arrayObject.size(); nI++)
							{
								Contact contact = (Contact) arrayObject.get(nI);

								Log.d(".......", String.format("onActivityResult %d -> %s", nI, contact.emailAddress));
							}
	   						contentFragment.emailSend(arrayObject);
	   						arrayObject.clear();
						}
					}
				}

				CommonVariables.RestDataSync.Confirm();
				return;
			}
			
			// Every other successful request code, including 23 from the editor and the drawing
			// board, is forwarded to the fragment.
			if (contentFragment != null)
				contentFragment.activityResult( reqCode,  resCode,  data);
		}
	}


	@Override
	public void onBackPressed()
	{
		     Log.d("..........", String.format("BACK PRESS %d", 0));

		 	 finishAndCheck();
	}

	/**
	 * Closes only when there is no fragment or the fragment's finishAndCheck returns true, which
	 * lets the fragment keep the activity open.
	 */
	public void finishAndCheck()
	{
		if (contentFragment == null || contentFragment.finishAndCheck())
			finish();
	}
	
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      
     Log.d(".......", String.format("ORIENTATION %d", 1));
     int nOrientation = newConfig.orientation;
  }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		// The back key is consumed here and routed to finishAndCheck, so the fragment's check also
		// applies to the hardware key.
		case KeyEvent.KEYCODE_BACK:
            finishAndCheck();
            return true;
		      
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);  	 

      // Inflate the menu; this adds items to the action bar if it is present.
        Integer nLowPart = 0;
        // The fragment receives the inflated Menu so it can change the items itself.
        if (nIndexPage==4)
        {
           this.getMenuInflater().inflate(R.menu.more_contents_menu, menu);
			// push
			contentFragment.actionMenu = menu; 

			Log.d("..........", String.format("CHILD HEIGHT ... %d ", nLowPart));
        }

        Log.d("..........", String.format("CHILD HEIGHT %d ", nLowPart));
        
        return true;
    }
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		// The toolbar up arrow closes through the same check as the back key.
		case android.R.id.home:
				finishAndCheck();
			return true;

			
		case R.id.action_content_download:
			// download and navigator
			DownloadNavigate();
			return true;


		case R.id.action_delete:
			DeleteRequest();
			return true;

			
	    case R.id.action_content_update:
	    	UpdateRequest();
	    	return true;

		case R.id.action_update: 
			// attendee Update
			UploadNavigator();
			return true;
			
		
       default:
          return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * The record is put into the shared RestDataSync as SYNC_EXISTS before the editor starts with
	 * its server ID. The editor's result returns with request code 23 and is forwarded to the
	 * fragment.
	 */
	private void UpdateRequest()
	{
		Message2 record = contentFragment.getRecord();
		Log.d("...........", String.format("SUBJECT %s", record.subject));
		
		GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
		// put list
		CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_EXISTS, record);
		
		Intent intent = new Intent(this, CloudboardContentEditor.class);
		intent.putExtra("ID", record.m_key.serverId);
		startActivityForResult(intent, 23);
	}

	private void ContentNavigate(String szStorageFilename)
	{
		// Nothing happens while the fragment has no record.
		if (contentFragment.getRecord() == null)
			return;
		
		Message2 record = contentFragment.getRecord().copy();
		
		record.subject	=        Base64Strings.decodeBase64(record.subject);
		record.status = 0;
		
		StringUtils.isEmpty(szStorageFilename);

		// The drawing is stored at Drawing/<category>.pad. The same category names the jpg moved
		// below and is the UID given to the drawing board.
		String szDrawingFilename = GlobalVelrirel
				.getStorageFilename(String.format("%s/%s.%s", "Drawing",
								record.category, "pad"));
		
		Log.d("........", String.format("ContentNavigate : %s", szDrawingFilename));
		
		DrawingFile Draw = new DrawingFile(this.getBaseContext());
			
		if (Draw.loadFile(szDrawingFilename, true))
		{
			WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			
			Display display = wm.getDefaultDisplay();
			int 	nStatus, nHeight, nP, nT;
			float 	nScale;

			nStatus 		= LayoutUtils.getStatusBarHeight(this);
			nHeight 		= nStatus + LayoutUtils.getActionBarHeight(this); // status bar + action bar
			
			// nP becomes the shorter display side and nT the longer one in either orientation, so
			// the scale does not depend on how the device is held. A square display takes the else
			// branch, where both sides are equal.
			if (display.getWidth() > display.getHeight())
			{// width is Horizontal mode And height is Vertical mode 
				nP = display.getHeight();
				nT = display.getWidth();
	    	}
			else
			{ //  Vertical or square
	    		nP = display.getWidth();
	    		nT = display.getHeight();
			}

			// Each ratio fits one axis: nT against the drawing's scrollPosition and nP against its
			// zoomLevel. Taking the minimum applies the tighter fit to both axes. On a 1080x1920
			// display with zoomLevel 1440 and scrollPosition 2560, both ratios are 0.75 and nScale
			// is 0.75. With zoomLevel 1080 and scrollPosition 1920, nScale is exactly 1 and no
			// conversion runs.
			float nPadScale = (float)nT / (float) Draw.scrollPosition;
			float nCurrentScale = (float)nP / (float)Draw.zoomLevel;
			nScale = Math.min(nPadScale, nCurrentScale);
			Log.d("........", String.format("..CONVERT SCALE : (%f) %d %d %d %d", 
					 nScale, nP, nT, Draw.zoomLevel, Draw.scrollPosition)); 
					
			// change scale
			if (nScale!=1.0)
			{
				// Each page is converted using the screen sides and the status bar plus action bar
				// height. A page's background image is written to Temporary only when the page has
				// a file name and the drawing supports the extended content type.
				int cp= 0;
				int 	countPage = Draw.getPageCount();
				for (cp=0; cp<countPage; cp++)
				{
					 PageDraw pg = Draw.getPage(cp);
					 Log.d(".........", String.format("1PAGE SETUP %s", pg.fileName));

				 	 pg.convertScale(nP, nT, nHeight, nScale);

				 	 String 	szFilename = BasicApplication.getStorageFilename(String.format("%s/%s", 
				    		 "Temporary", 
				    		 DocumentUrlBuilder.getFilename(pg.fileName)));
					 
					 if (!StringUtils.isEmpty(pg.fileName))
					 {
						 if (Draw.supportsContent(DrawingFile.typeExtended))
						 {
							 pg.saveBackgroundImage(szFilename);
						 }
					 }
				}
				// save TEMP FILE
				Log.d("........", String.format("CONVERT SCALE : %f -> %s",  nScale, szDrawingFilename));

				// The converted drawing is saved to Temporary/<category>.pad at the new screen
				// size and then moved over the original. The Drawing file therefore changes only
				// after the save has finished.
				Draw.save(BasicApplication.getStorageFilename(
						String.format("%s/%s.%s", "Temporary", record.category, "pad"))
					,nP 
					,nT);

				// save or Rename
				FileUtils.moveFile(
						BasicApplication.getStorageFilename(
							String.format("%s/%s.%s", "Temporary", record.category, "pad")),
							szDrawingFilename);
			}


			//  LOCAL IMAGE FILE CHANGE Outbox UPLOAD 
			//			File rename format
			FileUtils.moveFile( GlobalVelrirel
					.getStorageFilename(String.format("%s/%s.%s", "Drawing", record.category, "jpg")), 
					GlobalVelrirel
					.getStorageFilename(String.format("%s/vnote.%s.%s", "Outbox", record.category, "jpg"))
					);
			Log.d("........", String.format("CONVERT SCALE : -> %s",  szDrawingFilename));

			// Save
			GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
			// The record copy, with a decoded subject and status 0, is added to the outbox folder
			// of the bulletin table. The jpg was already moved to Outbox/vnote.<category>.jpg
			// above.
			app.bulletinTable.addRecord(record, FolderType.OUTBOX_FOLDER.ordinal());

			// Drawing 
			Intent intent = new Intent(this, DrawingBoardActivity.class);
	        // The drawing board receives the Drawing folder, the .pad path, type 4 and the
	        // category as UID. Its result returns with request code 23.
	        intent.putExtra("SAVEPATH", GlobalVelrirel.getStorageFilename("Drawing"));	
			intent.putExtra("Filename", szDrawingFilename);
			intent.putExtra("TYPE", 4);
			intent.putExtra("UID", record.category);
			Log.d("............", String.format("UpdateNavigate %s", szDrawingFilename));

			startActivityForResult(intent, 23);
		}
	}

	private void UploadNavigator()
	{
		// The edit view is wrapped in a centered FrameLayout that becomes the dialog's content.
		// Both title buttons, close and email, only hide the keyboard through the fragment. The
		// record is shown in the view after the dialog is opened.
		BulletinEditView obj = new BulletinEditView(this, null);

		FrameLayout framelayout = new FrameLayout(this);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.CENTER;
		framelayout.addView(obj, params);

		ShareDialogTheme theme = new ShareDialogTheme(this, android.R.attr.textColorPrimary);

		Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.fs_close_icon);
		Drawable drawableSecondary = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.fs_email_icon);

		// SRC_IN tints the email icon white while keeping its shape.
		drawableSecondary.setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);

		shareDialog = new ShareDialog(new ShareDialogBuilder(new ShareDialogParams(this, R.style.AppDialogTheme, new ShareDialogTitle(this,
				getString(R.string.CONTENT_RECORD_UPDATE),
				 new ShareOptionButton(new ShareOptionAction(new ClickAction() {
					@Override
					public void onClick(){
						hideKeyboard();
					}
				}), drawable),
	            new ShareOptionButtonSecondary(new ShareOptionAction(new ClickAction() {
		            @Override
		            public void onClick(){
		            	hideKeyboard();
                    }
	            }), drawableSecondary)),
				 framelayout))
		);

		shareDialog.show();
		
		obj.displayRecord(contentFragment.getRecord());
	}

	private void hideKeyboard()
    {
        contentFragment.hideKeyboard();
    }
	
	private void DeleteRequest()
	{
		// The fragment deletes the record only after the user confirms; the negative button just
		// closes the dialog.
		new AlertDialog.Builder(this)
		  .setTitle(getString(R.string.warning_title))
		  .setMessage(getString(R.string.MSG_SELECT_CONTENT_DELETE))
		  .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) { 
		        // continue with delete
		    	  contentFragment.DeleteRequest();
		      }
		   })
		   .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) { 
		        // do nothing
		      }
		   })
		   .show();
	}
	
	/**
	 * Pauses the fragment, shows the download view and starts the one-argument download, which
	 * uses the storage name and removal flag the control already holds. Completion arrives in
	 * downloaderHandler, which continues in ContentNavigate.
	 */
	private void DownloadNavigate()
	{
		// download + update 
		contentFragment.ContentPause();
		
		fileDownloader.setVisibility(View.VISIBLE);
		// start
		fileDownloader.downloadDrawing(contentFragment.getRecord());
	}
	
	private void UpdateContentRequest()
	{
		SyncRecord record = contentFragment.getRecord();
		
		GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
		// put list
		CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_EXISTS, record);
		
		Intent intent = new Intent();
		intent.putExtra("ID", record.m_key.serverId);
		intent.putExtra("IndexPage", nIndexPage);
		setResult(Activity.RESULT_OK, intent);
		
  	 	finish();
	}
	
	SyncListener restInterface = new SyncListener() 
	{
		@Override
		public void ResponseRecord( SyncRecord Record, int nResult)
		{
			if (Record!=null)
          {
				SyncAction.SYNC_DELETE.ordinal();
          }
		}

		@Override
		public void connectStatus(int status, int code) {
			
		}
	};
}
