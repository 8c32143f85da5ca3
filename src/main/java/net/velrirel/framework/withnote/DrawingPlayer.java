/*
 * Plays a drawing attached to an inbox record and, on request, converts it for landscape display.
 * onCreate wires up the player control and the downloader, looks up the record when a UID was
 * passed, and calls contentsInitial to start playback. The presentation menu item pauses playback
 * and starts a download into the Temporary folder. When the downloader messages downloaderHandler,
 * ContentNavigate loads the .pad file, rescales every page, saves it under a new UID and finishes
 * with that UID and folder as the result. The trash item instead returns a delete request for the
 * launching UID.
 */
package net.velrirel.framework.withnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.file.LayoutUtils;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.service.contact.FolderType;
import app.mail.activesync.Message2;

import net.velrirel.story.recorder.R;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.eboard.controls.DrawingContentPlayerControl;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;

public class DrawingPlayer extends AppCompatActivity
{
	
	private Menu _menu;
	private Message2 bulletinRecord;
	/**
	 * UID from the launching intent; Trash sends it back with a delete request only when it is
	 * non-empty.
	 */
	private String szUID;
	/**
	 * Replaced by the intent's "ServiceName" extra only when a record was found and that extra is
	 * non-empty.
	 */
	private String szServiceName = CommonVariables.DEFAULT_SERVICENAME;
	private DrawingContentPlayerControl playerControl;

	private DrawerLayout mDrawerLayout;
	private DrawingFileDownloadControl fileDownloader;
	/**
	 * Built during field initialisation, so it uses the looper of the thread creating the
	 * activity. Any message from the downloader triggers conversion, because the message content
	 * is ignored.
	 */
	private Handler downloaderHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message inputMessage)
		{
             if ( fileDownloader != null )
            {
                 fileDownloader.setVisibility(View.INVISIBLE);
                 ContentNavigate();
            }
		};
	};
	
	public void contentsInitial()
	{
		// With no record there is nothing to play, so the player is never initialised and only a
		// log line is written.
		if ( bulletinRecord == null )
			Log.d("........",String.format("DRAW CONVERT SCALE : %s",""));
		else
		{
			Log.d("........",String.format("DRAW CONVERT SCALE : %s",BasicApplication.getStorageFilename(String.format("%s/%s.%s", 
					"Temporary",bulletinRecord.category,"pad")) ));
			
			// The drawing folder is set before contentInitial so the player resolves its files
			// under Temporary.
			playerControl.setDrawingPathname(BasicApplication.getStorageFilename("Temporary"));
			playerControl.contentInitial(bulletinRecord,szServiceName,getPlayerDefaultHeight(),true);
		}
   }

	// Rescales every page of the downloaded drawing to the landscape screen size and saves it as a new drawing
	private void ContentNavigate()
	{
		if ( bulletinRecord == null )
			Log.d("........",String.format("DRAW CONVERT SCALE : %s",""));
		else
		{
			// Reads Temporary/<category>.pad; if loadFile fails, the log line below runs and the
			// activity stays open without a result.
			String filePathname = BasicApplication.getStorageFilename(String.format("%s/%s.%s", 
					"Temporary",bulletinRecord.category,"pad" ));
			Log.d("........",String.format("DRAW CONVERT SCALE : %s",filePathname));

			DrawingFile drawing = new DrawingFile(this.getBaseContext());
			if ( drawing.loadFile(filePathname, true))
			{
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				// Status bar plus action bar height, passed to every page's convertScale.
				int nBarHeight =  LayoutUtils.getStatusBarHeight(this) + LayoutUtils.getActionBarHeight(this);
				
				int nHeight = 0;
				int nWidth = 0;
				// The longer side always becomes the width, so the target is landscape whatever
				// the current rotation: a 1080x2340 portrait display gives nHeight 1080 and nWidth
				// 2340.
				if ( display.getWidth() > display.getHeight() )
				{
					nHeight = display.getHeight();
					nWidth = display.getWidth();
				}
				else
				{
					nHeight = display.getWidth();
					nWidth = display.getHeight();
				}
				
				Log.d("........",String.format("CONVERT SCALE : %d %d %d %d", nHeight,nWidth,drawing.zoomLevel,drawing.scrollPosition));
				// Multiplying by 1f keeps the division in floating point. With nWidth 2340,
				// nHeight 1080, scrollPosition 1170 and zoomLevel 720, the ratios are 2.0 and 1.5,
				// so fScale is 1.5 and both sides fit.
				float fScale = Math.min((nWidth * 1f) / drawing.scrollPosition, (nHeight * 1f) / drawing.zoomLevel);
				
				int nPageCount = drawing.getPageCount();
				for(int nn = 0; nn < nPageCount; nn++)
				{
					
					PageDraw pg = drawing.getPage(nn);
					Log.d(".........",String.format("1PAGE SETUP %s", pg.fileName));
					// Built from the last part of pg.fileName via DocumentUrlBuilder.getFilename,
					// inside the Temporary folder.
					String szOriginFilename = BasicApplication.getStorageFilename(
							String.format("%s/%s", "Temporary",DocumentUrlBuilder.getFilename(pg.fileName)));
					// A background is saved only for pages that name a file, and only when the
					// drawing supports the extended type.
					if ( !StringUtils.isEmpty(pg.fileName) )
					{
						if ( drawing.supportsContent(DrawingFile.typeExtended) )
							pg.saveBackgroundImage(szOriginFilename);
					}
					// Each page's state is reset before convertScale applies the new size, bar
					// height and scale.
					pg.resetState();
					
					pg.convertScale(nHeight, nWidth, nBarHeight, fScale);
					
				}

				Log.d("........",String.format("CONVERT SCALE : %f -> %s",fScale,filePathname));

				// The converted drawing is saved under a fresh UID. The source .pad file keeps its
				// category name, and only the matching .mp3 is deleted. A failed save stays open
				// with no result, as a failed load does.
				String szNewUID = RestSyncClient.GetNewUID();
				if (!drawing.save(BasicApplication.getStorageFilename(String.format("%s/%s.%s", 
						"Temporary",szNewUID,"pad" )),nHeight,nWidth))
					return;
				CommonVariables.deleteFilename(BasicApplication.getStorageFilename(String.format("%s/%s.%s", 
						"Temporary",bulletinRecord.category,"mp3" )), true);

				// The caller receives the folder and the new UID, and can rebuild the saved .pad
				// path from them.
				Intent intent=new Intent();
				String szFolderName = BasicApplication.getStorageFilename("Temporary");
				intent.putExtra("SAVEPATH", szFolderName);
				intent.putExtra("UID", szNewUID);
				setResult(Activity.RESULT_OK,intent);
				finish();				
				
			}
			
			// Reached after a failed load and also after a successful save, because finish() does
			// not return from this method.
			Log.d("........",String.format("CONVERT SCALE : -> %s",filePathname));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.with_eboard_player);
		// A restored instance whose application data is not loaded closes at once instead of
		// building the player.
		if ( savedInstanceState != null && !CommonVariables.IsApplicationLoaded )
		{
			finish();
			return;
		}
		
		// The up arrow arrives as android.R.id.home and releases the player before finishing.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			Log.d("..........",String.format("DRAWING %d",1));
			mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
			Log.d("..........",String.format("DRAWING %d",2));

			playerControl = (DrawingContentPlayerControl) this.findViewById(R.id.player_control);
			playerControl.setExpandVisible(View.GONE);
			playerControl.setBitmapRecyle(true);
			// The player's initial size comes from the current display width.
			playerControl.InitLoad(getPlayerDefaultHeight());

			Intent data = getIntent();
			
			this.szUID = data.getStringExtra("UID");
			// Rotation follows the sensor; onConfigurationChanged then resizes the player.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			if ( !StringUtils.isEmpty(this.szUID) )
			{
				CommonVariables appClass = (CommonVariables) getApplicationContext();
				// The record comes from the inbox folder of the shared sync store whenever a UID
				// is present.
				bulletinRecord = (Message2)CommonVariables.RestDataSync.GetRecord(FolderType.INBOX_FOLDER);
				if ( bulletinRecord == null ) 
				{
					String newfilename = BasicApplication.getStorageFilename("Drawing");
				}
				else if ( !StringUtils.isEmpty(getIntent().getStringExtra("ServiceName")) )
					szServiceName = getIntent().getStringExtra("ServiceName");
			}
			
			// The downloader is hidden until navigatePresentation shows it, and its handler hides
			// it again before conversion.
			fileDownloader = (DrawingFileDownloadControl)this.findViewById(R.id.progress_downloader);
			fileDownloader.setCallbackMenuHandler(downloaderHandler);
			fileDownloader.setVisibility(View.INVISIBLE);
			
			contentsInitial();

			
	}
	
	
	/**
	 * Returns the current display width, so the value changes as the device rotates.
	 */
	private int getPlayerDefaultHeight()
	{
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		Log.d(".........",String.format("getPlayerDefaultHeight : %d %d",display.getWidth(),display.getHeight()));
		return display.getWidth();
	}
	
	/**
	 * The player deletes its content first. Without a UID the activity finishes without setting a
	 * result.
	 */
	public void Trash()
	{
		playerControl.Delete();
		if (!StringUtils.isEmpty(szUID))
		{
			Intent intent=new Intent();
			intent.putExtra("SyncType", SyncAction.SYNC_DELETE.ordinal());
			intent.putExtra("UID", szUID);
			setResult(Activity.RESULT_OK,intent);
		}
		finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d(".......",String.format("ORIENTATION %d",Configuration.ORIENTATION_PORTRAIT));
		// Passes the current display width and the new orientation so the player can relayout.
		playerControl.resetExpand(getPlayerDefaultHeight(),newConfig.orientation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.more_presentation_menu, menu);
		this._menu = menu;
		
		return true;
	}

	/**
	 * The control is set to null after Release so onPause and onDestroy skip it.
	 */
	private void finishAudioCheck()
	{
		
		if ( playerControl != null )
		{
			playerControl.Pause();
			playerControl.Release();
			playerControl = null;
		}
		finish();
		
	}

	private boolean isTablet(Context context)
	{
		// Masks out the size bits of screenLayout; large and xlarge screens both count.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public int getStatusBarHeight()
	{
		int result = 0;
		// getIdentifier returns 0 when the dimension is absent, leaving the result at 0.
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			result = this.getResources().getDimensionPixelSize(resourceId);

		return result;
	}

	public int getNavigateBarHeight()
	{
		boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		// Having neither a permanent menu key nor a back key is taken to mean an on-screen
		// navigation bar.
		if (!hasMenuKey && !hasBackKey)
		{
			// The device has a navigation bar
			Resources resources = this.getResources();

			int orientation = getResources().getConfiguration().orientation;
			int resourceId = 0;
			if (this.isTablet(this))
			{
				resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
						"dimen", "android");
			}
			else
			{
				// Non-tablets in landscape read navigation_bar_width instead of a landscape
				// height.
				resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen",
						"android");
			}

			if (resourceId > 0)
			{
				return getResources().getDimensionPixelSize(resourceId);
			}
		}
		return 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		// Ids not listed here are handled only by the superclass call below.
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				finishAudioCheck();
				break;
			}
			case R.id.action_presentation:
			{
				navigatePresentation();
				break;
			}
			case R.id.action_trash:
			{
				Trash();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void contentLoad(final Message2 record)
	{
		// Folder Inbox/<headers.id> and file <parentId>.<category>; for headers.id 42, the folder
		// ends in "Inbox/42".
		String szRootDir = String.format("%s/%s", BasicApplication.getStorageFilename("Inbox"),record.headers.id);
		String szContentsPathname = String.format("%s.%s", record.m_key.parentId,record.category);

		Log.d("........",String.format("CONTENT PATH: %d -> %s -> %s",record.headers.id,szRootDir,szContentsPathname  ));

		playerControl.setDrawingPathname(BasicApplication.getStorageFilename("Temporary"));
		playerControl.contentsLoad(szContentsPathname, szRootDir, record.category, BasicApplication.getStorageFilename("Temporary"), false,false);

	}
	
	public void contentLoad(final String szContentsPathname)
	{
		// Loads by name from the Drawing folder.
		playerControl.contentsLoad(szContentsPathname,BasicApplication.getStorageFilename("Drawing"),false);
		
	}

	private void navigatePresentation()
	{
		// Playback is paused before the download starts; with no record, nothing is downloaded.
		if ( playerControl != null )
			playerControl.Pause();
		if ( bulletinRecord != null )
		{
			fileDownloader.setVisibility(View.VISIBLE);
			fileDownloader.downloadDrawing(bulletinRecord, "Temporary", true);
		}
	}

	public void onBackPressed()
	{
		// Back is routed through finishAudioCheck so the player is paused and released before
		// finishing.
		finishAudioCheck();
		return;
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	

	public void onPause()
	{
		// The null check covers the case where finishAudioCheck has already released the player.
		if ( playerControl != null )
			playerControl.Pause();

		super.onPause();

	}

	@Override
	public void onDestroy()
	{
		Log.d("####################",String.format("################ onDEstroyed %d",0));
		// Releases the player only if finishAudioCheck has not already done so.
		if ( playerControl != null )
		{
			playerControl.Release();
			playerControl = null;
		}
		
		super.onDestroy();
	}
	
}
