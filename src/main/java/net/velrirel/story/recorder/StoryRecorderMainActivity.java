/*
 * Runs the app's main screen: on the first launch in a process it hands off to SkipLoginActivity,
 * and otherwise it prepares the storage folders, moves a legacy storage folder once, clears the
 * cache and wires the profile image button, the about and settings buttons and three ripple items
 * to their activities. The profile image moves through a chain of activity results: a picked image
 * (request 1) or a camera capture (request 8) yields a file path, CropNavigator sends it to
 * CropImageActivity (request 21), and the cropped file is renamed onto tempImagePath and drawn on
 * loginButton. Settings return under request 41003 and may close the screen or refresh the upload
 * item. The application object holds shared state: storage settings, cloud support and a handler
 * that onCreate installs and onDestroy removes. Back must be pressed twice within two seconds to
 * leave.
 */
package net.velrirel.story.recorder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.youtube.player.YouTubeIntents;

import app.file.FileUtils;
import app.util.DateUtil;
import app.util.StringUtils;
import app.util.SyncAction;
import app.service.contact.FolderType;
import app.auth.AssignStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.velrirel.framework.BasicApplication;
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
import net.velrirel.framework.withnote.OwnerContentActivity;
import net.velrirel.framework.withnote.WithVideoActivity;
import net.velrirel.main.GlobalVelrirel;

public class StoryRecorderMainActivity extends AppCompatActivity {
    /**
     * Only a bare file name until onCreate replaces it with the full path of replace_logo.jpg
     * under the Temporary storage folder. It is the single place the chosen profile image is kept,
     * and crop results are renamed onto it.
     */
    String tempImagePath = "replace_logo.jpg";
    /**
     * Set by CameraNavigator just before the camera starts, and read back when request 8 returns,
     * so the camera's output file can be found again.
     */
    String captureImagePath;
    ButtonLoginControl loginButton;
    /**
     * Decided once in onCreate from the display size, and read by onConfigurationChanged to choose
     * whether the title texts are hidden in landscape.
     */
    boolean isSmallScreen = false;
    FloatingActionButton informationButton;
    FloatingActionButton settingsButton;
    TextView titleText;
    TextView companyText;
    LoginDialog dialog;
    RippleView uploadItem;
    PushDeviceProgressDialog pushDialog;
    Handler mainHandler;

    /**
     * Reacts to message 1 only when it carries a non-null object: it refreshes the nickname image
     * on the login button and then checks whether push registration should be offered. Any other
     * message code is ignored.
     */
    Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        loginButton.NickImageSync();
                        checkPushRegistration();
                    }
                    break;

            }

        }

    };

    SyncAction syncState = SyncAction.SYNC_EXISTS;

    /**
     * Needs CAMERA first and then WRITE_EXTERNAL_STORAGE on API 23 and above. When one is missing
     * it asks for that permission and returns without starting the camera, so the user must choose
     * the camera option again once the permission has been granted.
     */
    private void CameraNavigator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.checkPermission(this, Manifest.permission.CAMERA) == false) {
                PermissionUtils.requestPermission(this, Manifest.permission.CAMERA);
                return;
            }

            if (PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        // The capture intent goes out with EXTRA_OUTPUT set, so the camera writes the full image
        // into the temporary file instead of returning a thumbnail in the result.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = null;

        try {
            file = ImageUtils.createImageTemporaryFile("capture", ".jpg", GlobalVelrirel.getStorageFilename("Temporary"));
            // The result for request 8 crops this new file; tempImagePath stays the profile image.
            captureImagePath = file.getAbsolutePath();
        } catch (IOException ioe) {
            Toast.makeText(this, "Image capture error!!!", Toast.LENGTH_SHORT).show();
            ioe.printStackTrace();
            return;
        }

        // The file is shared through a FileProvider content URI under the authority
        // net.velrirel.story.recorder.camera, which the camera app is given to write into.
        if (file != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                    "net.velrirel.story.recorder.camera", file));

            // Request code 8 is the branch in onActivityResult that forwards captureImagePath to
            // the cropper.
            startActivityForResult(cameraIntent, 8);
        }
    }

    /**
     * Starts the cropper for request 21. An empty or null path leaves out the filename extra
     * entirely, so CropImageActivity gets no file to work on.
     */
    private void CropNavigator(String path) {
        Intent cropIntent = new Intent(this, CropImageActivity.class);
        if (StringUtils.isEmpty(path) == false)
            cropIntent.putExtra("filename", path);

        startActivityForResult(cropIntent, 21);
    }

    /**
     * The "none" choice in the image dialog: it deletes the stored profile image, if present, and
     * puts the default background back on the login button.
     */
    private void NoneNavigator() {
        File f = new File(tempImagePath);
        if (f.exists()) {
            f.delete();
        }

        loginButton.setImageResource(R.drawable.login_default_background);
        Log.d(".......", String.format("START %d ............", 1));
    }

    /**
     * Started only from the confirm button of the push setup dialog. It asks GCMIntentService to
     * register this device and keeps the progress dialog in pushDialog while it is shown.
     */
    private void PushRegister() {
        GCMIntentService.registerPush(getBaseContext(), this);
        pushDialog = new PushDeviceProgressDialog(this);
        pushDialog.show();
    }

    private void openOwnerContent() {
        Intent i = new Intent(this, OwnerContentActivity.class);
        startActivity(i);
    }

    private void openAbout() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    private void checkDialogShowing() {
        if (dialog != null && dialog.isShowing() == true) {
            GlobalVelrirel appConfig = (GlobalVelrirel) getApplicationContext();
        }
    }

    private void openLocalDrawing() {
        Log.d(".......", String.format("START %d ............", 1));
        Intent i = new Intent(this, LocalDrawingActivity.class);
        startActivity(i);
    }

    /**
     * On API 23 and above this needs READ_EXTERNAL_STORAGE; when it is missing the permission is
     * requested and the picker does not open on this tap.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
                PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Request code 1 brings the picked URI back to onActivityResult, which turns it into a
        // file path for cropping.
        startActivityForResult(Intent.createChooser(intent, "Open Image"), 1);
    }

    /**
     * The positive button starts PushRegister; the negative button only closes the dialog without
     * registering.
     */
    private void showPushSetupDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.confirm_title))
                .setMessage(getString(R.string.MSG_PUSH_CHANNEL_SETUP))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PushRegister();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Request code 41003 is the settings branch of onActivityResult, which may finish this
     * activity or update the upload item depending on the extras returned.
     */
    private void openSettings() {
        Log.d(".......", String.format("SettingsNavigator %d ............", 1));
        Intent i = new Intent(this, SettingsPage.class);
        Log.d(".......", String.format("SettingsNavigator %d ............", 1));

        startActivityForResult(i, 41003);
        Log.d(".......", String.format("SettingsNavigator %d ............", 1));
    }


    /**
     * Always opens WithVideoActivity; the YouTube install check only affects what is logged.
     */
    private void openVideo() {
        if (YouTubeIntents.isYouTubeInstalled(this) == false)
            Log.d("...........", String.format("YOUTUNE NOT INSTALLED %d", 0));

        Log.d("...........", String.format("YOUTUNE INSTALLED. %d", 1));
        Intent videoIntent = new Intent(this, WithVideoActivity.class);
        startActivity(videoIntent);
    }

    /**
     * Clears exitPending when message 1 arrives, which startTimer posts two seconds after the
     * first back press, so a later single press starts a new two-press cycle.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                exitPending = false;
            }
        }
    };

    /**
     * True between the first back press and either the timer firing or a second press.
     */
    boolean exitPending = false;
    /**
     * Wall-clock milliseconds of the first back press, compared against the second press to
     * enforce the 2000 ms window.
     */
    long lastBackPressTime = 0L;
    private void startTimer() {
        timerHandler.sendEmptyMessageDelayed(1, 2000);
    }

    /**
     * Two presses are needed to leave. The first one sets exitPending, records the time, shows the
     * exit hint and starts the timer. The second press clears the flag and finishes with RESULT_OK
     * only when it comes within 2000 ms of the first.
     */
    @Override
    public void onBackPressed() {
        if (exitPending == false) {
            exitPending = true;
            lastBackPressTime = Calendar.getInstance().getTimeInMillis();
            Toast.makeText(this, getString(R.string.APP_EXIT_MESSAGE), Toast.LENGTH_SHORT).show();
            startTimer();
        }
        else {
            exitPending = false;
            // Example: a first press at t=10000 allows an exit through t=12000 inclusive; a second
            // press at 12001 only resets the flag, and the next press is treated as a new first
            // press.
            if (Calendar.getInstance().getTimeInMillis() <= (lastBackPressTime + 2000)) {
                this.setResult(RESULT_OK, null);
                finish();
            }
        }
    }


    /**
     * Only screens judged small in onCreate change here: landscape hides the title (its space is
     * still kept) and removes the company text from layout, and portrait shows both again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isSmallScreen) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                titleText.setVisibility(View.INVISIBLE);
                companyText.setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                titleText.setVisibility(View.VISIBLE);
                companyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Falls back to the default drawable when no file exists at the path, which is the case on a
     * fresh install or after NoneNavigator has deleted the image.
     */
    private void setBackgroundImage(String filename) {
        File file = new File(filename);
        if (file.exists())
            loginButton.setImageFile(filename);
        else
            loginButton.setImageResource(R.drawable.login_default_background);

        Log.d(".........", String.format("BACKGROUND: %s", filename));
    }

    /**
     * Loads the storage settings into the application object. If these show the app is not yet
     * initialized, it tries to recover a nickname from the most recent .dat file, then creates the
     * working folders and, on first run, moves the legacy storage folder into the new location.
     */
    private void initStorage() {
        GlobalVelrirel appConfig = (GlobalVelrirel) getApplicationContext();
        appConfig.prepareStorage();

        appConfig.GetStorageSetting();

        Log.d(".........", String.format(".....NICKNAME FIND : [%s]", (appConfig.IsInitialized() == true) ? "true" : "false"));
        // Recovery runs only when the settings show the app is not initialized. A found nickname
        // is stored together with HelpCheck=true, and the settings are loaded again so
        // IsInitialized reflects the write.
        if (appConfig.IsInitialized() == false) {
            Log.d(".........", String.format(".....NICKNAME FIND : [%s]", (appConfig.IsInitialized() == false) ? "false" : "true"));

            DocumentUrlBuilder urlBuilder = new DocumentUrlBuilder(appConfig, CommonVariables.DEFAULT_SERVICENAME);
            // Looks for the newest file with the dat extension in the storage root to take a
            // nickname from; an empty result leaves the settings as they are.
            String nickText = urlBuilder.GetRecentFileNickname(GlobalVelrirel.getStorageFilename(null), "dat");
            Log.d(".........", String.format(".....NICKNAME FIND : [%s]", nickText));

            if (StringUtils.isEmpty(nickText) == false) {
                appConfig.SetStorageEditString("Nick", nickText);
                appConfig.SetStorageEditBoolean("HelpCheck", true);
            }

            appConfig.GetStorageSetting();
        }

        // The service name is set on every call, whether or not recovery ran.
        appConfig.setServiceName(CommonVariables.DEFAULT_SERVICENAME);

        // INFO: Create folders for working
        CommonVariables.setStorageDirecotory("Temporary");
        // Each call is given a folder name under storage. Temporary must exist before
        // CameraNavigator creates capture files and before onCreate points tempImagePath into it.
        CommonVariables.setStorageDirecotory("Inbox");
        CommonVariables.setStorageDirecotory("Outbox");
        CommonVariables.setStorageDirecotory("Drawing");
        CommonVariables.setStorageDirecotory("Thumbnail");
        CommonVariables.setStorageDirecotory("Photo");
        CommonVariables.setStorageDirecotory("Video");

        Log.d("..........", String.format("2COPY FOLDER : %d -> %d", getLastCopyDate().getTime(), DateUtil.FUTURE_DATE.getTime()));
        // Move the legacy storage folder once, when no copy has been recorded yet
        if (getLastCopyDate().getTime() == DateUtil.FUTURE_DATE.getTime()) {
            // The destination is the current storage root; the source is a folder named after the
            // default preference name directly under external storage.
            String destination = GlobalVelrirel.getStorageFilename(null);
            String source = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsoluteFile(), BasicApplication.DEFAULT_PREFERENCE_NAME);
            Log.d("..........", String.format("1COPY FOLDER : %s -> %s", source, destination));
            // LastCopy is written only when the source exists and the copy has run. When there is
            // no legacy folder nothing is recorded, so this check runs again on every launch.
            if (FileUtils.fileExists(source)) {
                File sourcePath = new File(source);
                File destinationPath = new File(destination);

                copyDirectory(sourcePath, destinationPath);

                appConfig.SetStorageEditLong("LastCopy", (new Date(System.currentTimeMillis())).getTime());
            }
        }
    }

    /**
     * Deletes every file under the given folder, recursing into subfolders but leaving the folders
     * themselves. A null argument stands for the app's cache directory.
     */
    private void clearDirectory(File parent) {
        if (parent == null) {
            parent = getCacheDir();
            if (parent == null)
                return;
        }

        // If listFiles returns null (no such folder or it cannot be read), the loop throws inside
        // the try, the exception is swallowed and nothing is deleted.
        File[] list = parent.listFiles();
        try {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory())
                    clearDirectory(list[i]);
                else
                    list[i].delete();
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * When LastCopy has never been stored, the default FUTURE_DATE comes back, and initStorage
     * treats that value as meaning no migration has happened yet.
     */
    private Date getLastCopyDate() {
        SharedPreferences sharedPref = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, this.MODE_PRIVATE);
        Long time = sharedPref.getLong("LastCopy", DateUtil.FUTURE_DATE.getTime());

        return new Date(time);
    }

    /**
     * Item indexes follow the items array: 0 picks from the gallery, 1 opens the camera and 2
     * removes the image. The close button only dismisses the dialog.
     */
    private void showImageSourceDialog(String title, final int resource) {
        final CharSequence[] items = {getString(R.string.FILE_SELECT_PICTURE), getString(R.string.FILE_CAPTURE_PICTURE), getString(R.string.NONE_SELECT)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setPositiveButton(getString(R.string.close_title), null)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                pickImage();
                                break;

                            case 1:
                                CameraNavigator();
                                break;

                            case 2:
                                NoneNavigator();
                                break;

                            default:
                                Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * The order here matters: storage must be initialized before IsInitialized is checked and
     * before tempImagePath is built from the storage root, and the views must be bound before
     * handlers and visibility are applied to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A static flag makes sure the first creation in a process goes to SkipLoginActivity and
        // ends this one. Later creations in the same process skip this step, because the flag
        // stays set.
        if (CommonVariables.IsApplicationLoaded == false) {
            CommonVariables.IsApplicationLoaded = true;
            Intent skipLoginIntent = new Intent(this, SkipLoginActivity.class);
            startActivity(skipLoginIntent);

            finish();
            return;
        }

        if (savedInstanceState != null)
            Log.d("..........", String.format("SAVE INSTANCE GET : %d", 0));

        // Must be called before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.story_recorder_main_layout);

        initStorage();

        // INFO: Check already configured
        final GlobalVelrirel appConfig = (GlobalVelrirel) getApplicationContext();
        // If storage setup did not leave the app initialized, the activity closes without building
        // its screen.
        if (appConfig.IsInitialized() == false) {
            finish();
            return;
        }

        // Null clears the cache directory, which removes files left from earlier sessions.
        clearDirectory(null);

        appConfig.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, false);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The shorter side of the display in pixels decides this: 1080x2340 gives 1080, which is
        // at most 1440, so the screen counts as small; 1600x2560 gives 1600, so it does not.
        if (Math.min(size.x, size.y) > 1440)
            isSmallScreen = false;
        else
            isSmallScreen = true;

        Log.d(".........", String.format("DISPLAY SIZE %d %d", size.x, size.y));

        // Builds Temporary/replace_logo.jpg inside the storage root; every later pick, capture and
        // crop ends up being renamed onto this path.
        tempImagePath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Temporary", String.format("replace_logo.%s", "jpg")));

        loginButton = (ButtonLoginControl) findViewById(R.id.button_login);
        loginButton.setPaintBoarder(20, Color.WHITE, 40);
        // Tapping the round image opens the image source dialog, which leads into the pick,
        // capture or remove flows.
        loginButton.getCircleButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog(getString(R.string.USER_IMAGE_SELECT), 0);
            }
        });
        loginButton.LoginConfirm(true);
        // Shows the saved profile image if a previous crop left one at tempImagePath; otherwise
        // the default background.
        setBackgroundImage(tempImagePath);

        informationButton = (FloatingActionButton)findViewById(R.id.button_information);
        informationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAbout();
            }
        });

        settingsButton = (FloatingActionButton)findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        titleText = (TextView) findViewById(R.id.app_title);
        companyText = (TextView) findViewById(R.id.company_text);

        RippleView mynoteItem = (RippleView) findViewById(R.id.item_mynote);
        mynoteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The click listener is left empty, and the activity opens from the ripple-complete
        // callback, so navigation waits until the ripple animation ends.
        mynoteItem.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                openLocalDrawing();
            }
        });

        RippleView videoItem = (RippleView) findViewById(R.id.item_video);
        videoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        videoItem.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                openVideo();
            }
        });

        uploadItem = (RippleView) findViewById(R.id.item_upload);
        uploadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        uploadItem.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                openOwnerContent();
            }
        });


        // The upload item appears only when the application reports cloud support; the settings
        // result can later re-apply this.
        uploadItem.setVisibility(appConfig.cloudSupported ? View.VISIBLE : View.GONE);

        // Installs this activity's handler on the application object so other code can post sync
        // messages to it. onDestroy removes it again, but only if it is still this handler.
        appConfig.handler = mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SyncAction.SYNC_EXISTS.ordinal()) {
                    GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
                    if (GlobalVelrirel.appState.getSyncType() == SyncAction.SYNC_CREATE) {
                        MailMessage mail = (MailMessage) GlobalVelrirel.appState.GetRecord(FolderType.USER_GENERIC);
                    }
                }
            }
        };

        // CAMERA is added only when WRITE_EXTERNAL_STORAGE or RECORD_AUDIO is also missing. If
        // only the camera is missing, no request is made here, and CameraNavigator asks for it
        // later. This batch uses request code 2, the code onRequestPermissionsResult acts on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collects the missing permissions into one request so the user sees a single batch of
            // prompts on launch.
            ArrayList<String> permissions = new ArrayList<String>();

            if (PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO) == false)
                permissions.add(Manifest.permission.RECORD_AUDIO);

            if (permissions.size() > 0) {
                if (PermissionUtils.checkPermission(this, Manifest.permission.CAMERA) == false)
                    permissions.add(Manifest.permission.CAMERA);

                requestPermissions(permissions.toArray(new String[permissions.size()]), PermissionUtils.REQUEST_CODE);
            }
        }

    }

    /**
     * Every branch acts only when resultCode is RESULT_OK; a cancelled or failed result for any
     * request code does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("********", String.format("**...onActivityResult GENERAL %d %d %d %d", resultCode, RESULT_OK, requestCode, 23));

        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 4096)
                    checkDialogShowing();
                else if (requestCode == 41001 || requestCode == 41002) {
                    // Nothing to do for these requests
                } else if (requestCode == 41000) {
                    // Request 41000 hands the returned URI to a YouTube upload intent; this branch
                    // reads intent.getData() without a null check, so it relies on the result
                    // intent carrying a URI.
                    Log.d("..............", String.format("SELECT URI %s", intent.getData().getPath()));
                    Intent videoIntent = YouTubeIntents.createUploadIntent(this, intent.getData());
                    startActivity(videoIntent);
                } else if (requestCode == 41003) {
                    // Settings outcomes: with no result intent nothing happens. When Prohibit or
                    // RESET is true the activity finishes. Otherwise the upload item's visibility
                    // is applied again from appConfig.cloudSupported, but only when the returned
                    // CloudSupported extra equals that value.
                    Log.d("********", String.format("onActivityResult %s", (intent == null) ? "null" : "not null"));
                    if (intent != null)
                        Log.d("********", String.format("onActivityResult %s", (intent.getBooleanExtra("RESET", false) ? "true" : "false")));

                    if (intent == null || intent.getBooleanExtra("Prohibit", false) == false) {
                        if (intent == null)
                            break;

                        Log.d("********", String.format("onActivityResult %s", "finish"));

                        // Reaching this point means Prohibit was false; only RESET then decides
                        // between staying on screen and finishing.
                        if (intent.getBooleanExtra("RESET", false) == false) {
                            GlobalVelrirel appConfig = (GlobalVelrirel) getApplicationContext();
                            boolean supported = intent.getBooleanExtra("CloudSupported", false);
                            if (supported == appConfig.cloudSupported) {
                                uploadItem.setVisibility(appConfig.cloudSupported ? View.VISIBLE : View.GONE);
                            }
                            break;
                        }
                    }

                    finish();
                } else if (requestCode == 8) {
                    // The camera wrote into captureImagePath, which CameraNavigator set, so that
                    // file is passed on for cropping.
                    Log.d("........", String.format("FILENAME0 %s", tempImagePath));
                    if (StringUtils.isEmpty(captureImagePath))
                        return;

                    // Sends the captured file to the cropper; the cropped result comes back under
                    // request 21 and only there replaces the profile image.
                    try {
                        Log.d("........", String.format("FILENAME1 %s", tempImagePath));
                        CropNavigator(captureImagePath);
                        Log.d("........", String.format("FILENAME6 %s", tempImagePath));
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
                        Log.e(ex.getClass().getName(), ex.getMessage(), ex);
                        break;
                    }
                } else if (requestCode == 1) {

                    String attachURI;
                    // A picker result without a URI is ignored, so the profile image is left as it
                    // was.
                    Uri selectedImageUri = intent.getData();
                    if (selectedImageUri == null)
                        break;

                    try {
                        // The selected content URI is resolved to a file path through
                        // FileUploader, because CropImageActivity takes a path in its filename
                        // extra, not a URI.
                        FileUploader u = new FileUploader(this);
                        if (requestCode == 6) {
                            attachURI = selectedImageUri.getPath();
                        } else if (requestCode == 2 || requestCode == 9) {
                            attachURI = u.getVideoPathFromURI(selectedImageUri);
                        } else if (requestCode == 3 || requestCode == 10) {
                            attachURI = u.getAudioPathFromURI(selectedImageUri);
                        } else {
                            attachURI = u.getPath(selectedImageUri);
                        }

                        // A URI that cannot be resolved to a path stops the flow with a toast,
                        // before the cropper is started.
                        if (StringUtils.isEmpty(attachURI) == true) {
                            Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
                            return;
                        }

                        CropNavigator(attachURI);
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
                        Log.e(ex.getClass().getName(), ex.getMessage(), ex);
                    }
                } else if (requestCode == 21) {
                    // The cropper returns the path of the cropped file in the filename extra; a
                    // missing or empty value shows a toast and leaves the current image in place.
                    String filename = intent.getStringExtra("filename");
                    if (StringUtils.isEmpty(filename) == true) {
                        Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
                        return;
                    }

                    File captureFile = new File(filename);
                    File file = new File(tempImagePath);
                    // The old image is deleted first so the rename has a free target. After that
                    // the cropped file becomes tempImagePath itself instead of being copied.
                    if (file.exists() == true)
                        file.delete();

                    if (captureFile.exists() == true)
                        captureFile.renameTo(file);

                    // Redraws from tempImagePath; if the rename did not leave a file there, the
                    // default background is shown.
                    setBackgroundImage(tempImagePath);
                }

                break;
        }
    }

    /**
     * Only the launch batch sent from onCreate is checked. Grants need no further action, and at
     * the first denied entry the helper is called and the loop stops, so later entries are not
     * looked at.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PermissionUtils.REQUEST_CODE)  {
            for (int i = 0; i < grantResults.length; i++) {
                Log.d("........", String.format("PermissionPolicy RESULT -> %d (%d)", requestCode, grantResults[i]));

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.shouldShowRequestPermissionRationale(this);

                    return;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Runs before super.onDestroy so the application stops posting to this activity's handler.
     */
    @Override
    public void onDestroy() {
        Log.d("TERMINATE", "------------- TERMINATE DESTROY --------------------");
        GlobalVelrirel appConfig = (GlobalVelrirel) getApplicationContext();
        // The identity check keeps a handler installed by a newer instance of this activity from
        // being cleared by an older one that is destroyed later.
        if (mainHandler != null && appConfig.handler == mainHandler)
            appConfig.handler = null;

        super.onDestroy();
    }

    /**
     * Moves the contents of sourceLocation into targetLocation, recursing into folders.
     * targetLocation itself is not created here, and source folders are left in place. Each source
     * file is deleted after its step unless its copy failed, so a file already present at
     * the target keeps the target's version.
     */
    public void copyDirectory(File sourceLocation, File targetLocation) {
        // A null listing, such as a source that is missing or unreadable, makes the call do
        // nothing.
        File[] fileList = sourceLocation.listFiles();
        if (fileList != null) {
            for (File fileItem : fileList) {
                // The target path is the target folder plus the item's own name, so the folder
                // structure is the same on both sides.
                File targetItem = new File(targetLocation.getAbsolutePath() + File.separator + fileItem.getName());
                // Subfolders are created on the target when missing and then filled by recursion,
                // so deep trees are copied level by level.
                if (fileItem.isDirectory()) {
                    if (!targetItem.exists())
                        targetItem.mkdir();

                    copyDirectory(fileItem, targetItem);
                } else {
                    // Starts true, so a file skipped because the target already has it still
                    // counts as copied and its source is deleted.
                    boolean copied = true;
                    if (!targetItem.exists()) {
                        FileInputStream in = null;
                        FileOutputStream out = null;

                        try {
                            in = new FileInputStream(fileItem);
                            out = new FileOutputStream(targetItem);

                            // Copy the bits from instream to outstream
                            byte[] buf = new byte[4096];
                            int len;
                            // read returns -1 at end of stream; each write passes len so a short
                            // final chunk, for example 1000 bytes out of the 4096 buffer, is not
                            // padded with stale buffer data.
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        } catch (Exception e) {
                            // A copy that throws is logged, and the source file is kept.
                            e.printStackTrace();
                            copied = false;
                        } finally {
                            try {
                                if (in != null)
                                    in.close();
                                if (out != null)
                                    out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // Deleting only after the streams are closed means the source is removed once
                    // its copy is fully written, or when the target already held that file.
                    if (copied)
                        fileItem.delete();
                }
            }
        }
    }

    /**
     * Called from syncHandler after the nickname image sync. It offers push setup only when the
     * member's assign status equals AssignStatus.ASSIGN and the application reports a stale push
     * token.
     */
    public void checkPushRegistration() {
        GlobalVelrirel appConfig = (GlobalVelrirel) getApplicationContext();

        if (appConfig.getMemberAssign() == AssignStatus.ASSIGN.ordinal()) {
            if (appConfig.isPushTokenStale()) {
                showPushSetupDialog();
            }
        }
    }


}
