/*
 * Runs the app's home screen. On the first creation in a process it sends the user to
 * LoginActivity instead. Otherwise it prepares storage through the GlobalVelrirel application
 * object, wires the buttons and ripple views, installs a handler on the application and asks for
 * missing runtime permissions. The user image takes one path: a chooser dialog leads to the
 * gallery (request 1) or the camera (request 8), both feed CropImageActivity (request 21), and the
 * cropped file is renamed onto tempImagePath and shown in loginControl. exitPending, exitPressTime
 * and timerHandler together give a two-press back exit within 2000 ms.
 */
package net.velrirel.story.recorder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.youtube.player.YouTubeIntents;

import app.util.StringUtils;
import app.util.SyncAction;
import app.service.contact.FolderType;
import app.auth.AssignStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Setup.LoginDialog;
import net.velrirel.framework.Setup.PushDeviceProgressDialog;
import net.velrirel.framework.Setup.SettingsPage;
import net.velrirel.framework.codes.ImageUtils;
import net.velrirel.framework.controls.ButtonLoginControl;
import net.velrirel.framework.controls.PermissionUtils;
import com.andexert.library.RippleView;
import net.velrirel.framework.crop.CropImageActivity;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.withnote.LocalDrawingActivity;
import net.velrirel.framework.withnote.WithVideoActivity;
import net.velrirel.main.GlobalVelrirel;

public class WithnoteSimpleActivity extends AppCompatActivity
{
	/**
	 * Receives message 1, which startTimer posts 2000 ms after the first back press; handling it
	 * clears exitPending, so the next press starts the exit sequence over.
	 */
	private Handler timerHandler;
	/**
	 * Installed as the application's shared handler in onCreate and released in onDestroy.
	 */
	private Handler appHandler;
	/**
	 * Absolute path of the file the camera app writes into. It is set before the camera starts and
	 * read when result 8 arrives; if it is still empty there, that branch returns without
	 * cropping.
	 */
	private String captureImagePath;
	private LoginDialog dialog;
	/**
	 * Progress dialog created and shown each time PushRegister starts a push registration.
	 */
	private PushDeviceProgressDialog pushDialog;

	private FloatingActionButton settingsButton;
	private FloatingActionButton informationButton;

	private ButtonLoginControl loginControl;

	private SyncAction syncState;

	/**
	 * True from the first back press until the second press or the timer message, whichever comes
	 * first.
	 */
	private boolean exitPending;
	/**
	 * Time in milliseconds of the first back press; onBackPressed compares it with the current
	 * time plus 2000.
	 */
	private long exitPressTime;
	/**
	 * The file that the crop result is moved onto. onCreate resets it to
	 * Temporary/replace_logo.jpg under storage.
	 */
	private String tempImagePath;
	//
	public WithnoteSimpleActivity()
	{
		int color = Color.parseColor("#1E88E5");
		tempImagePath = "replace_logo.jpg";
		//
		new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Only message 1 with a non-null obj does anything: it refreshes the nickname
				// image and then checks whether to prompt for push setup. Message 0 and every
				// other value are ignored.
				switch(msg.what)
				{
					case 1:
						if(msg.obj != null)
						{
							loginControl.NickImageSync();
							//
							checkPushSetup();
						}
						break;
					case 0:
					default:
						break;
				}
			}
		};
		//
		syncState = SyncAction.SYNC_EXISTS;
		//
		exitPending = false;
		exitPressTime = 0;
		//
		timerHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == 1)
				{
					exitPending = false;
				}
			}
		};
	}
	/**
	 * On API 23 and above, each call requests at most one permission (CAMERA first, then
	 * WRITE_EXTERNAL_STORAGE) and returns without opening the camera, so the user picks Capture
	 * again after granting. Once both are held, it creates an empty capture*.jpg under Temporary
	 * and hands it to the camera app.
	 */
	private void CameraNavigator()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!PermissionUtils.checkPermission(this,Manifest.permission.CAMERA))
			{
				PermissionUtils.requestPermission(this,Manifest.permission.CAMERA);
				return;
			}
			if(!PermissionUtils.checkPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				PermissionUtils.requestPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
				return;
			}
		}
		//
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = null;
		//
		try
		{
			// If creation fails, a toast is shown and the method returns, and captureImagePath
			// keeps whatever value it held before.
			photoFile = ImageUtils.createImageTemporaryFile("capture", ".jpg",GlobalVelrirel.getStorageFilename("Temporary"));
			// The capture file is cropped in the request code 8 branch.
			captureImagePath = photoFile.getAbsolutePath();
		}
		catch(IOException e)
		{
			Toast.makeText(this, "Image capture error!!!", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
		//
		if(photoFile != null)
		{
			// EXTRA_OUTPUT gets a FileProvider content URI rather than a file path. The authority
			// string must match the provider the app declares, or getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(this,"net.velrirel.story.recorder.camera",photoFile);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
			// request code 8: camera capture
			startActivityForResult(cameraIntent, 8);
		}
	}

	/**
	 * The filename extra is added only when the name is non-empty. The crop activity reports its
	 * output file under request 21 in the same extra key.
	 */
	private void CropNavigator(String fileName)
	{
		Intent cropIntent = new Intent(this, CropImageActivity.class);
		//
		if(!StringUtils.isEmpty(fileName)) cropIntent.putExtra("filename", fileName);
		//
		// request code 21: crop result
		startActivityForResult(cropIntent,21);
	}
	/**
	 * Deletes the current user image and shows the default drawable. Because the file is gone, the
	 * setBackground call in a later onCreate also falls back to the default.
	 */
	private void NoneNavigator()
	{
		File imageFile = new File(tempImagePath);
		if(imageFile.exists()) imageFile.delete();
		//
		// default user image
		loginControl.setImageResource(R.drawable.default_user);
		Log.d(".......", String.format("START %d ............", 1));
	}

	/**
	 * Reached only from the positive button of showPushSetupDialog. It starts registration with
	 * the base context and then shows the progress dialog.
	 */
	private void PushRegister()
	{
		GCMIntentService.registerPush(getBaseContext(), this);
		pushDialog = new PushDeviceProgressDialog(this);

		pushDialog.show();
	}

	private void openAbout()
	{
		Intent intent = new Intent(this, AboutActivity.class);
		//
		this.startActivity(intent);
	}
	private void dismissPendingDialog()
	{
		if(dialog != null && dialog.isShowing())
		{
			GlobalVelrirel applicationContext = ((GlobalVelrirel) this.getApplicationContext());
		}
	}
	private void openLocalDrawing()
	{
		Log.d(".......", String.format("START %d ............", 1));
		Intent drawingIntent = new Intent(this,LocalDrawingActivity.class);
		//
		this.startActivity(drawingIntent);
	}
	/**
	 * On API 23 and above, a missing READ_EXTERNAL_STORAGE permission is requested and the method
	 * returns, so the gallery opens only on a later try.
	 */
	private void pickImage()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!PermissionUtils.checkPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				PermissionUtils.requestPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
				return;
			}
		}
		//
		Intent intent = new Intent(android.content.Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// request code 1: picture picked from the gallery
		startActivityForResult(Intent.createChooser(intent, "Open Image"), 1);
	}
	/**
	 * Asks whether to set up the push channel. The positive button starts PushRegister, and the
	 * negative button only closes the dialog.
	 */
	private void showPushSetupDialog()
	{
		AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
		messageBox.setTitle(this.getString(R.string.confirm_title));
		messageBox.setMessage(this.getString(R.string.MSG_PUSH_CHANNEL_SETUP));
		messageBox.setPositiveButton(this.getString(R.string.confirm_title),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				PushRegister();
			}
		});
		messageBox.setNegativeButton(this.getString(R.string.cancel_title), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		messageBox.show();
	}
	/**
	 * The settings page's result comes back under 81003, where a true RESET extra closes this
	 * activity.
	 */
	private void openSettings()
	{
		Log.d(".......", String.format("START %d ............", 1));
		Intent intent = new Intent(this, SettingsPage.class);
		//
		// request code 81003: settings page
		this.startActivityForResult(intent, 81003);
	}
	/**
	 * The installed check only changes what is logged; WithVideoActivity is started in both cases.
	 */
	private void openVideo()
	{
		if(!YouTubeIntents.isYouTubeInstalled(this))
		{
			Log.d("...........", String.format("YOUTUNE NOT INSTALLED %d", 0));
		}
		Log.d("...........", String.format("YOUTUNE INSTALLED. %d", 1));
		//
		Intent intent = new Intent(this, WithVideoActivity.class);
		startActivity(intent);
	}

	/**
	 * An existing file is shown as the user image; a missing file, for example after NoneNavigator
	 * deleted it, falls back to the default drawable.
	 */
	private void setBackground(String fileName)
	{
		File f = new File(fileName);
		if(f.exists())
		{
			loginControl.setImageFile(fileName);
		}
		else
		{
			loginControl.setImageResource(R.drawable.default_user);
		}
		Log.d(".........", String.format("BACKGROUND: %s", fileName));
	}

	/**
	 * The 2000 ms delay matches the window that onBackPressed allows between two presses.
	 */
	private void startTimer()
	{
		timerHandler.sendEmptyMessageDelayed(1,2000);
	}
	//
	private void initStorage()
	{
		// Loads the stored settings. If they are not initialized yet, the nickname of the most
		// recent "dat" file under the storage root is looked up. When one is found, Nick and
		// HelpCheck are saved and the settings are reloaded, so the IsInitialized check in
		// onCreate can now pass.
		GlobalVelrirel applicationContext = (GlobalVelrirel) this.getApplicationContext();
		applicationContext.prepareStorage();
		applicationContext.GetStorageSetting();
		//
		Log.d(".........", String.format(".....NICKNAME FIND : [%s]", applicationContext.IsInitialized() ? "true" : "false"));
		//
		if(!applicationContext.IsInitialized())
		{
			Log.d(".........",String.format(".....NICKNAME FIND : [%s]", !applicationContext.IsInitialized() ? "false" : "true"));
			//
			DocumentUrlBuilder navigator = new DocumentUrlBuilder(applicationContext, CommonVariables.DEFAULT_SERVICENAME);
			//
			String nickname = navigator.GetRecentFileNickname(GlobalVelrirel.getStorageFilename(null), "dat");
			Log.d(".........", String.format(".....NICKNAME FIND : [%s]", nickname));
			//
			if(!StringUtils.isEmpty(nickname))
			{
				applicationContext.SetStorageEditString("Nick",nickname);
				applicationContext.SetStorageEditBoolean("HelpCheck", true);
			}
			// Reloaded whether or not a nickname was found, so the later IsInitialized check sees
			// any values just written.
			applicationContext.GetStorageSetting();
		}
		//
		applicationContext.setServiceName(CommonVariables.DEFAULT_SERVICENAME);
		//
		CommonVariables.setStorageDirecotory("Temporary");
		CommonVariables.setStorageDirecotory("Inbox");
		CommonVariables.setStorageDirecotory("Outbox");
		CommonVariables.setStorageDirecotory("Drawing");
		CommonVariables.setStorageDirecotory("Thumbnail");
		CommonVariables.setStorageDirecotory("Photo");
		CommonVariables.setStorageDirecotory("Video");
	}

	/**
	 * A null dir means the app cache directory. Files are deleted recursively, but the directories
	 * themselves are kept. A null listing, or any exception while deleting, is swallowed and ends
	 * the loop for that directory.
	 */
	private void clearDirectory(File dir)
	{
		if(dir == null)
		{
			dir = this.getCacheDir();
			if(dir == null) return;
		}
		File list[] = dir.listFiles();
		int i;
		try
		{
			for(i = 0;i < list.length;i++)
			{
				if(list[i].isDirectory())
				{
					clearDirectory(list[i]);
				}
				else list[i].delete();
			}
		}
		catch(Exception ignored)
		{
		}
	}
	/**
	 * Item 0 opens the gallery, 1 the camera, and 2 removes the image. The Close button has no
	 * listener and only dismisses the dialog.
	 */
	private void showImageSourceDialog(String title, final int no)
	{
		final CharSequence[] items = { getString(R.string.FILE_SELECT_PICTURE), getString(R.string.FILE_CAPTURE_PICTURE), getString(R.string.NONE_SELECT)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setPositiveButton(getString(R.string.close_title), null).setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch(item)
				{
					case 0:
						pickImage();
						return;
					case 1:
						CameraNavigator();
						return;
					case 2:
						NoneNavigator();
						return;
					default:
						Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
		//
		builder.create().show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		Log.d("********", String.format("**...onActivityResult GENERAL %d %d %d %d", resultCode, Activity.RESULT_OK, requestCode, 23));
		// Every result other than RESULT_OK is ignored, so cancelling the camera, gallery or crop
		// leaves the current image unchanged.
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == 4096)
			{
				dismissPendingDialog();
			}
			else
				if(requestCode == 81001 || requestCode == 81002)
				{
				}
				else
					if (requestCode == 81000)
					{
						//
						Log.d("..............", String.format("SELECT URI %s", data.getData().getPath()));
						//
						Intent intent = YouTubeIntents.createUploadIntent(this, data.getData());
						//
						startActivity(intent);
					}
					else
						if (requestCode == 81003)
						{
							// RESET set to true finishes this activity; null data or a false extra
							// keeps it open.
							Log.d("********", String.format("onActivityResult %s", (data == null ? "null" : "not null")));
							if(data != null)
								Log.d("********", String.format("onActivityResult %s", (data.getBooleanExtra("RESET",false) ? "true" : "false")));
							if(data != null && data.getBooleanExtra("RESET",false))
							{
								Log.d("********", String.format("onActivityResult %s", "finish"));
								this.finish();
							}
						}
						else
							if(requestCode == 8)
							{
								//
								Log.d("........", String.format("FILENAME0 %s", tempImagePath));
								//
								if(StringUtils.isEmpty(captureImagePath)) return;
								//
								try
								{
									// The captured file becomes the crop input, and the cropped
									// result returns under request 21.
									Log.d("........", String.format("FILENAME1 %s", tempImagePath));
									//
									CropNavigator(captureImagePath);
									Log.d("........", String.format("FILENAME6 %s", tempImagePath));
								}
								catch(Exception err)
								{
									Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
									Log.e(err.getClass().getName(), err.getMessage(), err);
								}
							}
							else
								if(requestCode == 1)
								{
									// A gallery result without a URI is dropped silently.
									Uri contentURI = data.getData();
									if(contentURI == null) return;
									//
									try
									{
										//
										FileUploader fu = new FileUploader(this);
										// requestCode is 1 in this branch, so the switch takes the
										// default case and resolves the path with fu.getPath.
										String fileName = null;
										//
										switch(requestCode)
										{
											case 3:
											case 10:
												fileName = fu.getAudioPathFromURI(contentURI);
												break;
											case 2:
											case 9:
												fileName = fu.getVideoPathFromURI(contentURI);
												break;
											case 6:
												fileName = contentURI.getPath();
												break;
											default:
												fileName = fu.getPath(contentURI);
												break;
										}
										//
										if(StringUtils.isEmpty(fileName))
										{
											// An unresolvable path shows a toast and skips
											// cropping.
											Toast.makeText(getApplicationContext(),	"...Unknown path",Toast.LENGTH_LONG).show();
										}
										else
										{
											CropNavigator(fileName);
										}
									}
									catch(Exception err)
									{
										Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
										Log.e(err.getClass().getName(), err.getMessage(), err);
									}
								}
								else if(requestCode == 21)
								{
									// The crop activity returns the cropped file's path in the
									// filename extra.
									String fileName = data.getStringExtra("filename");
									if(StringUtils.isEmpty(fileName))
									{
										Toast.makeText(getApplicationContext(),	"...Unknown path",Toast.LENGTH_LONG).show();
									}
									else
									{
										// The old image is deleted before the rename, so if the
										// cropped file at that path is missing, the old image is
										// still gone and setBackground shows the default drawable.
										File sf = new File(fileName);
										File tf = new File(tempImagePath);
										if(tf.exists()) tf.delete();
										if(sf.exists()) sf.renameTo(tf);
										setBackground(tempImagePath);
									}
								}
		}
	}
	@Override
	public void onBackPressed()
	{
		// Example: a first press at t=10000 sets exitPressTime and posts the reset for t=12000. A
		// second press at t=11500 passes 11500 <= 12000 and finishes with RESULT_OK. Once the
		// timer message has cleared exitPending, a press counts as a new first press.
		if(!exitPending)
		{
			exitPending = true;
			exitPressTime = Calendar.getInstance().getTimeInMillis();
			//
			Toast.makeText(this, getString(R.string.APP_EXIT_MESSAGE), Toast.LENGTH_SHORT).show();
			//
			startTimer();
		}
		else
		{
			// Cleared before the time check, so a late second press starts nothing and the next
			// press begins a new sequence.
			exitPending = false;
			//
			long now = Calendar.getInstance().getTimeInMillis();
			//
			if(now <= exitPressTime + 2000)
			{
				this.setResult(Activity.RESULT_OK, null);
				this.finish();
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//
		if(!CommonVariables.IsApplicationLoaded)
		{
			CommonVariables.IsApplicationLoaded = true;
			//
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			//
			this.finish();
			return;
		}
		//
		if(savedInstanceState != null)
		{
			Log.d("..........", String.format("SAVE INSTANCE GET : %d", 0));
		}
		//
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Comes after the no-title window request, because Android accepts window features only
		// before content is set.
		setContentView(R.layout.withnote_activity_simple_layout);
		//
		initStorage();
		//
		GlobalVelrirel applicationContext = (GlobalVelrirel) this.getApplicationContext();
		// Closes the screen if storage is still not initialized after initStorage tried to recover
		// a nickname. Past this point the cache directory is cleared and the user image path is
		// set.
		if(!applicationContext.IsInitialized())
		{
			this.finish(); return;
		}
		//
		clearDirectory(null);
		//
		tempImagePath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Temporary",String.format("replace_logo.%s", "jpg")));
		//
		loginControl = (ButtonLoginControl) findViewById(R.id.button_login);
		loginControl.setPaintBoarder(20, Color.WHITE,40);
		loginControl.getCircleButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showImageSourceDialog(getString(R.string.USER_IMAGE_SELECT),0);
			}
		});
		loginControl.LoginConfirm(true);
		//
		setBackground(tempImagePath);
		//
		informationButton = (FloatingActionButton) findViewById(R.id.button_information);
		informationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openAbout();
			}
		});
		//
		settingsButton = (FloatingActionButton) findViewById(R.id.button_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSettings();
			}
		});
		//
		RippleView bigView = (RippleView) findViewById(R.id.item_mynote);
		//
		bigView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(true) return;
			}
		});
		// The click listener returns immediately, and the action runs only when the ripple
		// animation completes. The next two ripple views follow the same pattern.
		bigView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override
			public void onComplete(RippleView rippleView) {
				openLocalDrawing();
			}
		});
		//
		bigView = (RippleView) findViewById(R.id.item_uploader);
		//
		bigView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(true) return;
			}
		});
		bigView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override
			public void onComplete(RippleView rippleView) {
				openVideo();
			}
		});
		//
		bigView = (RippleView) findViewById(R.id.item_settings);
		//
		bigView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(true) return;
			}
		});
		bigView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override
			public void onComplete(RippleView rippleView) {
				openSettings();
			}
		});
		// This ripple view is hidden, so settings are reached through settingsButton.
		bigView.setVisibility(View.INVISIBLE);
		//
		applicationContext.handler = appHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Only messages whose what equals the SYNC_EXISTS ordinal are handled, and only
				// when the shared app state's sync type is SYNC_CREATE.
				if(msg.what == SyncAction.SYNC_EXISTS.ordinal())
				{
					GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
					//
					if(GlobalVelrirel.appState.getSyncType() == SyncAction.SYNC_CREATE)
					{
						MailMessage mail = (MailMessage) GlobalVelrirel.appState.GetRecord(FolderType.USER_GENERIC);
					}
				}
			}
		};
		//
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Collects the missing storage and audio permissions so that they can be requested in
			// a single batch.
			List<String> permissions = new ArrayList<String>();
			if(!PermissionUtils.checkPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if(!PermissionUtils.checkPermission(this,Manifest.permission.RECORD_AUDIO))
			{
				permissions.add(Manifest.permission.RECORD_AUDIO);
			}
			// Camera is added only when storage or audio is also missing, and all of them go in
			// one request with code 2.
			if(permissions.size() > 0)
			{
				if(!PermissionUtils.checkPermission(this,Manifest.permission.CAMERA))
				{
					permissions.add(Manifest.permission.CAMERA);
				}
				requestPermissions(permissions.toArray(new String[permissions.size()]), PermissionUtils.REQUEST_CODE);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		Log.d("TERMINATE", "------------- TERMINATE DESTROY --------------------");
		GlobalVelrirel applicationContext = (GlobalVelrirel) this.getApplicationContext();
		// Releases the shared reference only while it still points to this instance's handler, so
		// a handler installed by a newer instance is left in place.
		if(appHandler != null && applicationContext.handler == appHandler) applicationContext.handler = null;
		super.onDestroy();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//
		if(requestCode == PermissionUtils.REQUEST_CODE)
		{
			// The first denied entry shows the rationale through PermissionUtils and stops
			// checking. If every permission is granted, nothing happens.
			for(int i=0;i < grantResults.length;i++)
			{
				Log.d("........", String.format("PermissionPolicy RESULT -> %d (%d)", requestCode, grantResults[i]));
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					PermissionUtils.shouldShowRequestPermissionRationale(this);
					return;
				}
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	//
	public void checkPushSetup()
	{
		// The push prompt appears only for members whose assignment matches and whose push token
		// is stale; the dialog's positive button then starts registration.
		GlobalVelrirel applicationContext = (GlobalVelrirel) this.getApplicationContext();
		// Only for members whose assignment equals the AssignStatus.ASSIGN ordinal; any other value
		// skips the push prompt.
		if(applicationContext.getMemberAssign() != AssignStatus.ASSIGN.ordinal()) return;
		if(applicationContext.isPushTokenStale())
		{
			showPushSetupDialog();
		}
	}
}
