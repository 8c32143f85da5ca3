/*
 * Plays one local video file in a VideoView and lets the user upload it through the YouTube upload
 * intent, delete it, or copy it into the device's video gallery. onCreate reads the FILENAME and
 * UID extras. The file path becomes videoFilename only if the file exists, and the UID names the
 * stored copy Video/<UID>.mp4 that DeleteVideo and saveToGallery work on. The action bar starts
 * hidden, and a MediaController subclass shows and hides it together with the playback controls.
 * Playback position survives recreation through the saved-state bundle and is applied once the
 * player is prepared. The upload runs as a result request with code 24, and the activity closes
 * when that result comes back.
 */
package net.velrirel.framework.youtube;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;
import app.util.SyncAction;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.velrirel.framework.bulletin.BulletinDatabase;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class AndroidVideoViewActivity extends AppCompatActivity
{
	private ProgressDialog progressDialog;
	private VideoView myVideoView;
	/**
	 * Playback offset in milliseconds, 0 on a fresh start; it is set from the saved bundle and
	 * read by the prepared listener to choose between starting and pausing.
	 */
	private int position = 0;
	private MediaController mediaControls;
	/**
	 * Record id from the UID extra; when not empty it picks the Video/<UID>.mp4 file and the
	 * bulletin record that deleting and gallery saving act on.
	 */
	private String szVideoID;
	private Menu _menu;
	private int nIntentType = 0;
	/**
	 * Stays null unless onCreate found the FILENAME file on disk, and videoSelected does nothing
	 * while it is empty.
	 */
	private String videoFilename = null;

	/**
	 * Below Android M it returns at once, since runtime permission requests start there; otherwise
	 * it asks only for the permissions not yet granted, under request code 1.
	 */
	private void AudioPermission() 
	{
		int nCount = 0;
		
		Log.d(".........",String.format("AudioPermission %d", nCount));
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		
		ArrayList<String> permissions = new ArrayList<String>();
		if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
			permissions.add(Manifest.permission.INTERNET);
		
		if (permissions.size() > 0)
		{
			Log.d("........",String.format("PermissionPolicy -> (%d)", 1));
			requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
		}	
		
		Log.d(".........",String.format("AudioPermission %d", permissions.size()));
	}	
	
	/**
	 * Maps a name into the app's storage Video folder, e.g. "abc.mp4" is passed on as
	 * "Video/abc.mp4" to GlobalVelrirel.getStorageFilename.
	 */
	private String GetDrawingFile(String szName)
	{
		return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Video", szName));
	}
	
    /**
     * Returns quietly when the file is absent, so deleting a file that was never stored is not an
     * error.
     */
    private void deleteVideoFile(String szFile)
    {
        File mediaFile = new File(szFile);
        if (!mediaFile.exists()) return;
        
		mediaFile.delete();
    }
	
	/**
	 * Ignores a null argument and swallows any exception from close, so it can be called on
	 * streams that were never opened or were already closed.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null) return;
		try { c.close(); } catch (Exception e) { }
	}
	
	private static String getGalleryFilename(String szName)
	{
		
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath() + "/" + szName;
	}	
	
	/**
	 * Starts the upload flow for the played file. On Android M and later, a missing read-storage
	 * permission is requested and the method returns after a toast, so the user has to choose the
	 * action again once it is granted. Any failure while building or launching the intent,
	 * including no activity being able to handle it, ends as a short toast with the exception
	 * message.
	 */
	private void videoSelected()
	{
		if (StringUtils.isEmpty(videoFilename)) 
		{
			Log.d("...........",String.format("FILENAME %s", videoFilename));
			return;
		}
		
		Log.d("...........",String.format("FILENAME %s", videoFilename));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean permission = PermissionUtils.checkPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE); 
			if (!permission)
			{
				PermissionUtils.requestPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
				Toast.makeText(this, getString(R.string.MSG_YOUTUBE_UPLOAD_PERMISSIONS_REQUEST), Toast.LENGTH_LONG).show();
				return;
			}	
		}
		
		Log.d("........",String.format("VIDEO UPLOAD : %s", videoFilename));
		try
		{
			// The path is turned into a MediaStore content URI by getUriFromPath before it is
			// handed to the upload intent.
			Intent intent = com.google.android.youtube.player.YouTubeIntents.createUploadIntent(this, getUriFromPath(videoFilename));
			
			// Request code 24 is the one onActivityResult checks in order to close this screen
			// after the upload activity returns.
			startActivityForResult(intent, 24);
		    
		}
		catch(ActivityNotFoundException ex)
		{ 
			Toast.makeText(getBaseContext(), ex.getMessage(),Toast.LENGTH_SHORT).show();
		}	
		catch(Exception ex)
		{
			Toast.makeText(getBaseContext(), ex.getMessage(),Toast.LENGTH_SHORT).show();
		}
	}	
	
	/**
	 * Sets the video value of the bulletin record for szVideoID to 0, then deletes the file. With
	 * a UID, the file Video/<UID>.mp4 is deleted (UID "abc" gives Video/abc.mp4), and the caller
	 * gets RESULT_OK with SyncType set to the SYNC_DELETE ordinal plus the UID. Without a UID, the
	 * name that DocumentUrlBuilder.getFilename extracts from videoFilename is deleted from the
	 * Video folder, and no result is set. The activity finishes in every case.
	 */
	protected void DeleteVideo()
	{
		BulletinDatabase bulletinTable = ((GlobalVelrirel)this.getApplicationContext()).bulletinTable;
		if (bulletinTable != null) bulletinTable.updateVideoRecord(szVideoID, 0);

		if (!StringUtils.isEmpty(szVideoID))
		{
			Log.d("........",String.format("DELETE %s .....................",GetDrawingFile(String.format("%s.%s", szVideoID, "mp4"))));
			deleteVideoFile(GetDrawingFile(String.format("%s.%s", szVideoID, "mp4")));
			
			Intent intent = new Intent();
			intent.putExtra("SyncType", SyncAction.SYNC_DELETE.ordinal());
			intent.putExtra("UID", szVideoID);
			setResult(RESULT_OK, intent);
		}
		else if (!StringUtils.isEmpty(videoFilename))
		{
			Log.d("........",String.format("DELETE %s .....................", videoFilename));
			
			String szPath = DocumentUrlBuilder.getFilename(videoFilename);

			Log.d("........",String.format("DELETE %s .....................", szPath));
			deleteVideoFile(GetDrawingFile(szPath));
		}	
		 
		finish();
	}
	
    /**
     * Deletion happens only from the confirm button; cancel just closes the dialog.
     */
    public void Trash()
    {
    	new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.warning_title))
    	.setMessage(getString(R.string.MSG_SELECT_CONTENT_DELETE))
    	.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { DeleteVideo(); }})
    	.setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}})
    	.show();
    }
	
	/**
	 * Reads the _data column, which holds the file path of MediaStore entries, from the first row
	 * that the content URI returns.
	 */
	public String getPathFromUri(Uri contentUri)
	{
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		cursor.moveToNext();
		String path = cursor.getString(cursor.getColumnIndex("_data"));	
		cursor.close();
		
		return path;
	}							
	
	/**
	 * Resolves a file path to a video content URI. It reuses an existing MediaStore row when one
	 * matches, registers the file as a new row when it exists but is not yet known, and returns
	 * null when the file does not exist.
	 */
	public Uri getUriFromPath(String filePath)
	{
		Uri videoUri = null;
		
		Log.d(".............",String.format("PATH %s", filePath));

		File newFile = new File(filePath);
		if(newFile.exists())
		{
			Log.d(".............",String.format("PATH EXIST..... %d", 0));
		}	
		
		String absolutePath = newFile.getAbsolutePath();
		Log.d(".............",String.format("PATH %s -> %s",absolutePath , getExternalFilesDir(Environment.DIRECTORY_MOVIES)));
		Log.d(".............",String.format("PATH ===> %s", MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath()));
		
		// Looks for a MediaStore video row whose DATA column equals the absolute path.
		Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=? ",new String[] { absolutePath }, null);		
		if (cursor != null && cursor.moveToFirst()) 
		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			Log.d(".............",String.format("PATH %d", id));
			
			cursor.close();
			
			// For example, id 42 yields the videos content URI with "/42" appended.
			videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
		} 
		else 
		{
			if (cursor != null) cursor.close();
			if(newFile.exists())
			{
				Log.d(".............",String.format("PATH EXIST..... %d", 0));
			
				// No row matched, so a new one is inserted with only the DATA path set, and the
				// URI of the inserted row is returned.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DATA, absolutePath);
				videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			}	
			else
			{
				Log.d(".............",String.format("PATH..... %d", 0));
				
				videoUri=null;
			}	
		}	
		
		return videoUri;
	}	
	
	/**
	 * Resolves a path to an image content URI by matching the DATA column of the images table; the
	 * text is parsed as a URI first, and only its path part is compared. When several rows match,
	 * the loop keeps overwriting uri, so the last row's id wins; with no match it returns null.
	 */
	public Uri getUriFromPath1(String filePath)
	{
		Uri uri = null;
		
		Log.d(".....",String.format("SELECT URI %s", filePath));
		Uri uriFilePath = Uri.parse(filePath);
		Log.d(".....",String.format("SELECT URI %s", filePath));
	    String selectedImagePath = uriFilePath.getPath();
	    Log.d(".....",String.format("SELECT URI %s", filePath));
	    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[] { String.valueOf(selectedImagePath) }, null);
	    Log.d(".....",String.format("SELECT URI %s", filePath));
	    while (cursor.moveToNext()) 
	    {
	    	Log.d(".....",String.format("SELECT URI %s", filePath));
	        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	        Log.d(".....",String.format("SELECT URI %d", id));
	        uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	        Log.d(".....",String.format("SELECT URI %d", id));
	    }
	    cursor.close();
	    
	    Log.d(".....",String.format("SELECT URI %d", 0));
	    if (uri != null) Log.d(".....",String.format("SELECT URI %s", uri.getPath()));
	    
	    return uri;
	}
	
	/**
	 * Only request 24 is handled: the screen closes whether or not the upload activity reported
	 * RESULT_OK, and any other result code shows the failure toast first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(".......",String.format("VIDEO onActivityResult %d %d", resultCode, RESULT_OK));
		if(requestCode == 24)
		{
			if (resultCode != RESULT_OK)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.MSG_YOUTUBE_INTENT_FAILED), Toast.LENGTH_LONG).show();
			}	
			
			finish();
		}	
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.with_eboard_video_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		myVideoView = (VideoView) findViewById(R.id.video_view);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Video Viewer");
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		String szFileName = getIntent().getStringExtra("FILENAME");
		nIntentType = getIntent().getIntExtra("TYPE", 0);
		
		szVideoID = getIntent().getStringExtra("UID");
		
		// Starts with the action bar hidden; the MediaController below brings it back while the
		// controls are shown.
		setActionBarVisible(false);
		
		if (mediaControls == null) 
		{
			// Overriding hide and show keeps the action bar's visibility in step with the playback
			// controls.
			mediaControls = new MediaController(this) 
			{
				@Override 
				public void hide() 
				{
					super.hide();
					
					AndroidVideoViewActivity.this.setActionBarVisible(false);
				}
				
				@Override 
				public void show() 
				{
					super.show();

					AndroidVideoViewActivity.this.setActionBarVisible(true);
				}
			};
		}
		
		Log.d(".......",String.format("FILENAME.............. %s", szFileName));
		if (StringUtils.isEmpty(szFileName) == false)
		{
			try
			{
				myVideoView.setMediaController(mediaControls);
				
				File mediaFile = new File(szFileName);
				// A missing file leaves videoFilename null and returns before the listeners and
				// the permission request below are set up.
				if (mediaFile.exists() == false)
				{
					progressDialog.dismiss();
					return;
				}
				
				videoFilename = szFileName;
				myVideoView.setVideoPath(szFileName);
			}
			catch (Exception e) 
			{
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}				
		}
	
		Log.d(".......",String.format("FILENAME EXIT.............. %s", szFileName));
		// Returning false lets the VideoView still receive the touch itself.
		myVideoView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				myVideoView.isPlaying();
				
				return false;
			}
		});
	 
		// At the end of playback the action bar is shown again, and any open progress dialog is
		// dismissed.
		myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			public void onCompletion(MediaPlayer mp) 
			{
				setActionBarVisible(true);
				if (progressDialog.isShowing())	progressDialog.dismiss();
			}
		});	
		
		Log.d(".......",String.format("FILENAME EXIT.............. %s", szFileName));
		myVideoView.requestFocus();
		//we also set an setOnPreparedListener in order to know when the video file is ready for playback
		myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
			public void onPrepared(MediaPlayer mediaPlayer) 
			{
				// close the progress bar and play the video
				progressDialog.dismiss();
				
				//if we have a position on savedInstanceState, the video playback should start from here
				myVideoView.seekTo(position);
				// Worked case: a rotation saved at 12000 ms restores position 12000, so playback
				// comes back at that point but paused; a fresh start with 0 plays from the
				// beginning.
				if (position == 0) 
					myVideoView.start();
				else 
					myVideoView.pause();
			}
		});		
		
		AudioPermission();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_menu, menu);
		_menu = menu;
		
		return true;
	}

	/**
	 * Each handled item still falls through to the superclass call, whose result is what gets
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if(id == android.R.id.home)
		{
			finish();
		}	
        else if (id == R.id.action_video || id == R.id.action_upload)
        {
        	videoSelected();
        }	
        else if (id == R.id.action_trash)
        {
        	Trash();
        }	
        else if (id == R.id.action_gallery_save)
        {
        	saveToGallery();
        }
        
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only request code 2 is inspected: a single denied entry calls the rationale helper and
	 * stops, while other codes reach only the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) 
		{
			case 2: 
			{
				// If request is cancelled, the result arrays are empty.
				for (int i = 0; i < grantResults.length; i++)
				{
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
					{
						PermissionUtils.shouldShowRequestPermissionRationale(this);
						return;
					}	
				}	
				
				break;
			}
		}			
	}
	
	/**
	 * The restored offset is stored in position for the prepared listener and is also applied
	 * directly with seekTo.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		position = savedInstanceState.getInt("Position");
		myVideoView.seekTo(position);
	}

	/**
	 * Stores the current offset in milliseconds under "Position", the key onRestoreInstanceState
	 * reads, then pauses playback.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Position", myVideoView.getCurrentPosition());
		myVideoView.pause();
	}
	
    /**
     * Inserts a new MediaStore video row, then copies Video/<UID>.mp4 into it in 4096-byte chunks.
     * The source is built from szVideoID, not videoFilename. If the copy fails, the new row is
     * deleted again and a failure toast replaces the scan broadcast and the saved toast.
     */
    public void saveToGallery()
    {
    	ContentValues values = new ContentValues(2);
    	values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    	Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    	// fill the mp4 file with some binary content
    	InputStream in = null;
    	OutputStream out = null;
    	try
    	{
    	    String szFileName = GetDrawingFile(String.format("%s.%s", szVideoID, "mp4"));
    	    
    	    File mediaFile = new File(szFileName); 
    	    in = new FileInputStream(mediaFile);
    	    
    	    out = getContentResolver().openOutputStream(uri);
    	    
    	    byte[] buffer = new byte[4096];
    	    int read;
    	    
    	    // Copies until read returns -1; for example, a 10000-byte file goes through as 4096,
    	    // 4096 and 1808 bytes.
    	    while ((read = in.read(buffer)) != -1) 
    	    {
    	        out.write(buffer, 0, read);
    	    }
    	    
    	    out.flush();
    	    in.close();
    	    out.close();
    	} 
    	catch (Exception e) 
    	{
    	    Log.e("........", "exception while writing video: ", e);
    	    if (uri != null) getContentResolver().delete(uri, null, null);
    	    Toast.makeText(this, getString(R.string.FILE_COPY_FAILED), Toast.LENGTH_LONG).show();
    	    return;
    	}
    	finally
    	{
    	    // Closing again here covers the exception path, because closeQuietly tolerates null
    	    // streams and streams already closed in the try block.
    	    closeQuietly(out);
    	    closeQuietly(in);
    	}
    	
    	// Reached only after a successful copy, because the catch block returns.
    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    	Toast.makeText(this, getString(R.string.MSG_ACTION_GALLERY_SAVE), Toast.LENGTH_LONG).show();
    }

	/**
	 * Finds the window's action bar container by resource name and sets it to VISIBLE or GONE.
	 * Before Honeycomb the id is looked up among the app's own resources, and from Honeycomb on in
	 * the system "android" package. If getIdentifier returns 0 or the view is absent, nothing
	 * changes; the decor view is returned either way.
	 */
	public View setActionBarVisible(boolean visible) 
	{
	    View decorView = getWindow().getDecorView();
	    Resources resources;
	    String appPackage;
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
	    {
	        resources = getResources();
	        appPackage = getPackageName();
	    } else {
	        resources = Resources.getSystem();
	        appPackage = "android";
	    }
	    int containerId = resources.getIdentifier("action_bar_container", "id", appPackage);
	    if (containerId != 0) 
	    {
	        View container = decorView.findViewById(containerId);
	        if (container != null) {
	            container.setVisibility(visible ? View.VISIBLE : View.GONE);
	        }
	    }
	    
	    return decorView;
	}
}
