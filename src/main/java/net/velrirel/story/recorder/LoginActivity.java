/*
 * Runs the app's start and sign-in screen. onCreate wires the widgets and posts a startup step 100
 * ms later, which either opens the async splash screen or moves on to the next screen without
 * signing in. A sign-in goes through the login control with loginListener as the callback. On
 * success it fills globalApp, saves the settings and calls openNextScreen, which picks the async
 * splash or the main screen. Failures go to ErrorLoginInit, and a version check sets
 * upgradeDeferred, which both messageHandler and the error path read. delayHandler holds every
 * delayed step and is cleared in onDestroy.
 */
package net.velrirel.story.recorder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.SyncListener;
import app.util.SyncRecord;
import app.util.StringUtils;
import app.auth.AssignStatus;
import app.auth.AuthRecord;
import app.auth.ServiceRecord;

import java.util.ArrayList;

import net.velrirel.common.controls.AuthLoginControl;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.Register.ForgotPasswordPage;
import net.velrirel.framework.Register.RegisterPage;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.framework.controls.ScreenLockProgressBar;
import net.velrirel.framework.sync.DefaultConfig;
import net.velrirel.framework.sync.ServiceInfo;
import net.velrirel.main.GlobalVelrirel;

public class LoginActivity extends AppCompatActivity {
    /**
     * The application object, cast in onCreate and null until then; it holds the shared login
     * state (authRecord, rest URL, nickname, flags) that every step here reads or writes.
     */
    GlobalVelrirel globalApp = null;

    DefaultConfig restRequest = null;
    /**
     * performLogin clears this before each attempt and ResponseRecord sets it, so ErrorLoginInit
     * can tell whether the failing attempt delivered a record.
     */
    boolean recordReceived = false;
    /**
     * Starts true and is only ever set to false, by checkVersionUpdate; while true, message what 0
     * proceeds to the next screen and no upgrade dialog is shown.
     */
    boolean upgradeDeferred = true;
    /**
     * Counts failures handled in register mode; the check runs before the increment, so values 0
     * to 3 give dialogs (four failures) and the fifth failure, seen as 4, opens the retry-request
     * page.
     */
    int errorCount = 0;

    AuthLoginControl loginControl;

    ScreenLockProgressBar progressBar;
    TableLayout mainTableLayout;

    Button loginButton;
    ImageButton infoButton;
    Button registerButton;
    Button laterButton;
    Button forgotButton;
    TextView companyText;
    CheckBox autoLoginCheckBox;
    /**
     * False sends every login failure through retryLoginLater; true enables the error dialogs and
     * makes openNextScreen(false) delete the nickname's data file and finish.
     */
    boolean registerMode = false;

    /**
     * Created in onCreate and replaced before each finish is scheduled; onDestroy drops everything
     * still queued on the current instance.
     */
    private Handler delayHandler;
    /**
     * Posted 100 ms after the next activity is started, so this screen finishes only after the new
     * one has been launched.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override public void run() {
            finishActivity();
        }
    };

    /**
     * Only the ordinals are used: SUCCESS is 0, INVALID_DESTINATIONID 1, INVALID_PASSWORD 2,
     * INVALID_REQUEST 3 and INVALID_LICENSE 6 are compared with the codes from the login control,
     * so reordering the constants changes which code maps to which message.
     */
    public enum LoginResult
    {
        SUCCESS,
        INVALID_DESTINATIONID,
        INVALID_PASSWORD,
        INVALID_REQUEST,
        INVALID_PROHIBIT,
        INVALID_REJECT,
        INVALID_LICENSE,
        LOCKED_ITEM
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.with_login_view_layout);

        // Storage is prepared and settings read before any widget is set up, so the later reset of
        // the login control and the logs see loaded values.
        globalApp = (GlobalVelrirel)getApplicationContext();
        globalApp.prepareStorage();
        globalApp.GetStorageSetting();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mainTableLayout = (TableLayout) findViewById(R.id.maintablelayout);
        // The table and the register button start hidden; only setButtonsVisible(true), after a
        // failed login, shows them.
        mainTableLayout.setVisibility(View.INVISIBLE);

        progressBar = (ScreenLockProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(View.INVISIBLE);

        loginControl = (AuthLoginControl)findViewById(R.id.login_control);
        loginControl.resetLogin(BasicApplication.DEFAULT_PREFERENCE_NAME);

        Log.d("............", String.format("FULLNAME LOGIN INITIAL %s -> %s", globalApp.m_szFullName, GlobalVelrirel.m_szNickName));

        autoLoginCheckBox = (CheckBox)findViewById(R.id.auto_checkbox);
        autoLoginCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each toggle writes the preferences at once instead of waiting for a successful
                // login.
                SetStorageSetting();
            }
        });
        autoLoginCheckBox.setVisibility(View.GONE);

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // false is passed on to confirmLogin as forceLogin; only this button starts a
                // sign-in.
                performLogin(false);
            }
        });

        forgotButton = (Button) findViewById(R.id.forgot_button);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The current nickname is handed to the page under "Nickname"; request code 2
                // makes a RESULT_OK return go through the online check in onActivityResult.
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordPage.class);
                String szNick = loginControl.getLoginNick();
                intent.putExtra("Nickname", szNick);
                startActivityForResult(intent, 2);
            }
        });

        laterButton = (Button) findViewById(R.id.login_later_button);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Skips sign-in: openNextScreen(false) clears the auth record before moving on.
                openNextScreen(false);
            }
        });
        laterButton.setVisibility(View.GONE);

        infoButton = (ImageButton) findViewById(R.id.information_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterPage.class);
                // Uses request code 2 like the forgot-password page, so both returns are handled
                // the same way.
                startActivityForResult(intent, 2);
            }
        });
        registerButton.setVisibility(View.INVISIBLE);

        companyText = (TextView) findViewById(R.id.company_text);

        companyText.setText(getString(R.string.descript_label));

        Log.d("............", String.format("FULLNAME LOGIN INITIAL %s -> %s", globalApp.m_szFullName, GlobalVelrirel.m_szNickName));

        // A missing extra reads as 0, so globalApp's share fields are overwritten only when a
        // positive share type arrives.
        int shareType = getIntent().getIntExtra("SHARE_TYPE", 0);
        if(shareType > 0) {
            globalApp.shareType = shareType;
            globalApp.shareData = getIntent().getStringExtra("SHARE_DATA");
        }

        delayHandler = new Handler();
        // startupRunnable is a field initializer, so it already exists when onCreate runs even
        // though it is declared below.
        delayHandler.postDelayed(startupRunnable, 100);
    }

    private Runnable startupRunnable = new Runnable() {
        @Override public void run() {
            checkPermissionsAndProceed();
        }
    };

    /**
     * Permissions are checked only when m_dtLastSync is at the epoch and the API level is 23 or
     * higher. The else-if chain records at most one missing permission, the first of storage,
     * audio and camera. With one missing it opens the async splash; with none missing, an earlier
     * sync or an older API it takes the delayed no-login path. The list itself is not requested
     * here.
     */
    private void checkPermissionsAndProceed() {
        GlobalVelrirel global = (GlobalVelrirel)getApplicationContext();

        String szPushToken = "";

        Log.d(".............", String.format("PUSH TOKEN -> %d", szPushToken == null ? 0 : szPushToken.length()));

        if(global.m_dtLastSync.getTime() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList permissions = new ArrayList();

                if (!PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                else if (!PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO))
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                else if (!PermissionUtils.checkPermission(this, Manifest.permission.CAMERA))
                    permissions.add(Manifest.permission.CAMERA);

                if (permissions.size() == 0)
                    retryLoginLater();
                else
                    showProgressThenOpenSplash();
            }
            else {
                retryLoginLater();
            }
        }
        else {
            retryLoginLater();
        }
    }

    /**
     * Shows the progress bar, then opens the splash after 1000 ms on delayHandler, so onDestroy
     * can cancel the step if the screen goes away first.
     */
    private void showProgressThenOpenSplash() {
        progressBar.setVisibility(View.VISIBLE);

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchAsyncSplash();
            }
        }, 1000);
    }

    /**
     * Clearing recordReceived first keeps a record from an earlier attempt from counting. setup
     * must come before confirmLogin so the control has the URL, group "Service", service name and
     * loginListener; results come back through that listener.
     */
    private void performLogin(boolean forceLogin) {
        recordReceived = false;

        String szGroupName = "Service";

        Log.d("...........", String.format("RESTURL (%s %s) %s", szGroupName, GlobalVelrirel.DEFAULT_SERVICENAME, globalApp.m_szRestUrl));

        loginControl.setup(globalApp.m_szRestUrl, szGroupName, GlobalVelrirel.DEFAULT_SERVICENAME, loginListener, false);
        loginControl.confirmLogin(forceLogin);
    }

    /**
     * With bLogin false it applies the stored nickname and clears the auth record. In register
     * mode it then deletes that nickname's data file, for example "ann.dat" for nickname "ann",
     * and finishes without opening anything. Otherwise it hides the progress bar, makes sure a
     * service exists and opens the next screen.
     */
    private void openNextScreen(boolean bLogin) {
        if(!bLogin) {
            globalApp.applyNickName(GlobalVelrirel.m_szNickName);
            globalApp.setAuthRecord(null, false);

            if(registerMode) {
                String szFile = String.format("%s.dat", GlobalVelrirel.m_szNickName);
                String szFullName = GlobalVelrirel.getStorageFilename(szFile);
                GlobalVelrirel.deleteFilename(szFullName, false);

                finish();
                return;
            }
        }

        progressBar.setVisibility(View.INVISIBLE);

        // The service fixups run only when globalApp holds a record.
        AuthRecord record = globalApp.authRecord;
        if(record != null) {
            record.setFallback(GlobalVelrirel.DEFAULT_SERVICENAME, 0);

            // make sure the default service is always present
            if(globalApp.getAuthRecord().services.size() == 0)
                globalApp.getAuthRecord().services.add(createDefaultService());
        }

        Intent intent;

        // The async splash is chosen only when a record exists, async is enabled and
        // m_dtAsyncNavigate is still at the epoch; in every other case the main screen opens.
        if(globalApp.authRecord != null && globalApp.isAsyncEnabled() && globalApp.m_dtAsyncNavigate.getTime() == 0)
            intent = new Intent(LoginActivity.this, AsyncSplashActivity.class);
        else
            intent = new Intent(LoginActivity.this, StoryRecorderMainActivity.class);

        startActivity(intent);

        // Any finish still pending on the old handler is removed before a new handler takes its
        // place, so only one finish is queued on the current handler.
        if(delayHandler != null) {
            delayHandler.removeCallbacks(finishRunnable);
        }

        delayHandler = new Handler();
        delayHandler.postDelayed(finishRunnable, 100);
    }

    /**
     * The same start-then-finish sequence as openNextScreen, but without the auth record checks or
     * the choice of target.
     */
    private void launchAsyncSplash() {
        Intent intent = new Intent(LoginActivity.this, AsyncSplashActivity.class);
        startActivity(intent);

        if(delayHandler != null) {
            delayHandler.removeCallbacks(finishRunnable);
        }

        delayHandler = new Handler();
        delayHandler.postDelayed(finishRunnable, 100);
    }

    private void finishActivity() {
        finish();
    }

    private void openMarketPage() {
        progressBar.setVisibility(View.INVISIBLE);

        // Opens the store details page for this package through a market: URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }


    /**
     * Builds a service with the default name, all numeric fields 0, URLs from string resources and
     * version "1.0"; openNextScreen adds it only when the record's service list is empty.
     */
    private ServiceRecord createDefaultService() {
        ServiceRecord serviceRecord = new ServiceRecord();

        serviceRecord.serviceName = GlobalVelrirel.DEFAULT_SERVICENAME;
        serviceRecord.serviceType = 0;
        serviceRecord.serviceOption = 0;
        serviceRecord.serviceAssign = 0;
        serviceRecord.organizeId = 0;

        serviceRecord.pushStatus = 0;
        serviceRecord.restUrl = getString(R.string.trace_url);
        serviceRecord.htmlUrl = getString(R.string.home_url);
        serviceRecord.version = "1.0";

        return serviceRecord;
    }

    private void retryLoginLater() {
        // Does not sign in again: after showing progress it waits 1000 ms and then takes the
        // no-login path of openNextScreen.
        progressBar.setVisibility(View.VISIBLE);

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginActivity.this.openNextScreen(false);
            }
        }, 1000);
    }

    /**
     * false uses INVISIBLE, so the hidden views keep their layout space.
     */
    public void setButtonsVisible(boolean bUpdate) {
        mainTableLayout.setVisibility(bUpdate ? View.VISIBLE : View.INVISIBLE);
        registerButton.setVisibility(bUpdate ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Code 1 finishes this screen; code 2 (forgot, register or
        // retry page) moves on when online with an auth record, after setting the nick from
        // record.host, and resets the login control otherwise. Code 0 from MemberRegisterMessage
        // is not acted on.
        Log.d("........", String.format("RESULT %d %d -> %d %d", resultCode, RESULT_OK, requestCode, 1));

        if(resultCode == RESULT_OK)
        {
            if(requestCode == 1)
                finish();
            else if(requestCode == 2) {
                final GlobalVelrirel global = (GlobalVelrirel)getApplicationContext();

                boolean bLogin = false;

                if(global.IsOnline()) {
                    AuthRecord record = global.authRecord;
                    if(record != null) {
                        loginControl.setNick(record.host);
                        openNextScreen(true);

                        bLogin = true;
                    }
                }

                if(!bLogin)
                    loginControl.resetLogin(BasicApplication.DEFAULT_PREFERENCE_NAME);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before onCreate has set up the widgets there is nothing to refresh.
        if(loginControl == null)
            return;

        // loginSettingsChanged is a one-shot signal. The control is set up again, passing true, and reset,
        // and then the flag is cleared so this runs once per signal.
        if(globalApp.loginSettingsChanged) {
            loginControl.setup(globalApp.m_szRestUrl, "Service",
                    GlobalVelrirel.DEFAULT_SERVICENAME, loginListener, true);

            loginControl.resetLogin(BasicApplication.DEFAULT_PREFERENCE_NAME);

            globalApp.loginSettingsChanged = false;
        }

        AuthRecord record = globalApp.authRecord;
        if(record != null) {
            int assign = record.assign;
            if (assign == AssignStatus.ASSIGN.ordinal()) {
            }
        }
    }

    /**
     * The login control, any pending delayed step and the request are all stopped before
     * super.onDestroy, so none of them calls back into a destroyed activity.
     */
    public void onDestroy() {
        if(loginControl != null)
            loginControl.cancelAndDetach();

        if(delayHandler != null) {
            // A null token removes every pending callback and message, which includes
            // startupRunnable, finishRunnable and the one-second steps.
            delayHandler.removeCallbacksAndMessages(null);
        }

        if(restRequest != null)
            restRequest.RestInterrupt();

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void sendExitMessage() {
        // Sends what -1, which messageHandler treats as negative and answers with
        // openNextScreen(true); the upgrade dialog's cancel button uses this, so declining still
        // moves on.
        Message msg = messageHandler.obtainMessage();
        msg.what = -1;
        messageHandler.sendMessage(msg);
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and its messages can touch views.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // what 0 proceeds only while the upgrade is deferred, 2 expects a ServiceInfo in obj,
            // and any negative value always proceeds to the next screen.
            if(msg.what == 0 && upgradeDeferred) {
                openNextScreen(true);
            }
            else if(msg.what == 2) {
                showVersionCheckDialog((ServiceInfo)msg.obj);
            }
            else if(msg.what < 0) {
                openNextScreen(true);
            }
        }
    };

    SyncListener loginListener = new SyncListener() {
        // Stores the record as the global auth record and configures it with the current rest URL
        // before marking it received.
        public void ResponseRecord(SyncRecord response, int errorcode) {
            AuthRecord updatedRecord = (AuthRecord)response;

            globalApp.setAuthRecord(updatedRecord, false);
            globalApp.authRecord.configure(globalApp.m_szRestUrl, null, null, null);

            recordReceived = true;
        }

        public void connectStatus(int connectCode, int responseCode) {
            Log.d(".............", String.format("LOGIN STATUS %d %d %d", connectCode, responseCode, 0));

            // 0 is a success, 1 shows progress and 2 or 3 change nothing; any other code hides
            // progress, runs the error handling and shows the hidden buttons.
            if(connectCode == LoginResult.SUCCESS.ordinal()) {
                // When requiresMasterLogin returns false, startMasterLogin is called and this
                // callback returns without finishing the sign-in.
                if(!loginControl.requiresMasterLogin(GlobalVelrirel.DEFAULT_SERVICENAME)) {
                    loginControl.startMasterLogin(GlobalVelrirel.DEFAULT_SERVICENAME);
                    return;
                }

                globalApp.m_szDomain = loginControl.getLoginDomain();
                globalApp.applyNickName(GlobalVelrirel.m_szNickName);
                // Reads masterOption from the record that ResponseRecord stored.
                globalApp.defaultOption = getRecordLevel();

                // Settings are saved before leaving so the next launch sees this sign-in's
                // choices.
                SetStorageSetting();

                openNextScreen(true);
            }
            else if(connectCode == 1) {
                progressBar.setVisibility(View.VISIBLE);
            }
            else if(connectCode == 2 || connectCode == 3) {

            }
            else {
                progressBar.setVisibility(View.INVISIBLE);

                ErrorLoginInit(responseCode);

                setButtonsVisible(true);
            }
        }
    };

    /**
     * With the box unchecked and autoLogin off, the Nick/IDCheck keys are removed when idCheck is
     * false and the password keys when passwordCheck is false. Otherwise both flags are forced to
     * true and stored; for example, a checked box with idCheck false writes IDCheck true.
     * AutoLogin is written only when it changes, and RestUrl only when it is non-empty and differs
     * from the rest_url resource. commit writes synchronously.
     */
    private void SetStorageSetting() {
        SharedPreferences pref = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        boolean bAutoLoginCheck = autoLoginCheckBox.isChecked();
        if(!bAutoLoginCheck && !globalApp.autoLogin) {
            if(!globalApp.idCheck) {
                editor.remove("Nick");
                editor.remove("IDCheck");
            }
            if (!globalApp.passwordCheck) {
                editor.remove("PasswordCheck");
                editor.remove("Password");
            }
        } else {
            if(!globalApp.idCheck) {
                globalApp.idCheck = true;
                editor.putBoolean("IDCheck", globalApp.idCheck);
            }
            if(!globalApp.passwordCheck) {
                globalApp.passwordCheck = true;
                editor.putBoolean("PasswordCheck", globalApp.passwordCheck);
            }
        }
        if(globalApp.autoLogin != bAutoLoginCheck) {
            globalApp.autoLogin = bAutoLoginCheck;
            editor.putBoolean("AutoLogin", globalApp.autoLogin);
        }
        if(!StringUtils.isEmpty(globalApp.m_szRestUrl) &&
           globalApp.m_szRestUrl.compareTo(getString(R.string.rest_url)) != 0)
            editor.putString("RestUrl", globalApp.m_szRestUrl);
        editor.commit();
    }

    private void showVersionCheckDialog(ServiceInfo rd) {
        Log.d("..........", String.format("VERSION CHECK: %s", rd.szVersion));

        // Runs first because it may clear upgradeDeferred; the dialog appears only after that, and
        // while the upgrade is deferred nothing happens here.
        checkVersionUpdate(rd.szVersion);

        if(!upgradeDeferred) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_title)
                    .setMessage(R.string.UPGRADE_MESSAGE)
                    .setPositiveButton(R.string.confirm_title,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    openMarketPage();
                                }
                            })
                    .setNegativeButton(R.string.cancel_title,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    sendExitMessage();
                                }
                            }).show();
        }
    }

    /**
     * Equal version strings return early; otherwise both are parsed as floats, for example a local
     * "41" against a remote "42" gives 41.0 < 42.0 and goes on to the time check, while a remote
     * "40" returns.
     */
    private void checkVersionUpdate(String szVersion) {
        if(StringUtils.isEmpty(szVersion))
            return;

        String szLocalVersion;

        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            szLocalVersion = String.valueOf(pi.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        if(StringUtils.isEmpty(szLocalVersion) || (szLocalVersion.compareTo(szVersion) == 0))
            return;

        float lf = Float.parseFloat(szLocalVersion);
        float rf = Float.parseFloat(szVersion);

        Log.d("********", String.format("VERSION %s %s -> %f %f", szLocalVersion, szVersion, lf, rf));

        if(lf >= rf)
            return;

        SharedPreferences prefs = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);

        // ask again at most every 12 hours
        long lastMessageTime = prefs.getLong("lastUpdateTime", 0);
        // The earliest time the next prompt may appear.
        long curTime = lastMessageTime + 43200000L;

        if (curTime < System.currentTimeMillis())
        {
            curTime = System.currentTimeMillis();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastUpdateTime", curTime);
            editor.commit();

            // A stored time of 0 means no earlier check, so the first eligible check only records
            // the time; the dialog can appear from the next eligible check on.
            if(lastMessageTime > 0)
                upgradeDeferred = false;
        }
    }

    /**
     * Reads globalApp.authRecord directly, so it expects a record to have been stored.
     */
    private int getRecordLevel() {
        return globalApp.authRecord.masterOption;
    }

    /**
     * Outside register mode every failure goes through retryLoginLater and errorCount stays
     * unchanged.
     */
    private void ErrorLoginInit(int dwErrorCode) {
        Log.d(".............", String.format("LOGIN STATUS ErrorLoginInit %d %d", dwErrorCode, errorCount));

        if(!registerMode)
        {
            retryLoginLater();
        }
        else
        {
            // Codes above 400 drop the offset, so 402 becomes 2 (INVALID_PASSWORD); 400 itself is
            // kept.
            if(dwErrorCode > 400)
                dwErrorCode -= 400;

            if(errorCount > 3)
            {
                Intent intent = new Intent(this, RetryMemberRequestPage.class);
                String szNick = loginControl.getLoginNick();
                intent.putExtra("Nickname", szNick);
                startActivityForResult(intent, 2);
            }
            else {
                String szMessage;

                // Codes 1, 2, 3 and 6 get message dialogs; INVALID_PROHIBIT (4), INVALID_REJECT
                // (5), LOCKED_ITEM (7) and any other code fall to the last branch.
                if(dwErrorCode == LoginResult.INVALID_DESTINATIONID.ordinal()) {
                    szMessage = getString(R.string.INVALID_REQUEST_CONFIRM_MESSAGE);
                    MemberRegisterMessage(szMessage);
                }
                else if(dwErrorCode == LoginResult.INVALID_PASSWORD.ordinal()) {
                    szMessage = getString(R.string.INVALID_PASSWORD_CONFIRM_MESSAGE);
                    MemberRegisterMessage(szMessage);
                }
                else if(dwErrorCode == LoginResult.INVALID_REQUEST.ordinal()) {
                    szMessage = getString(R.string.INVALID_REQUEST_CONFIRM_MESSAGE);
                    MemberRegisterMessage(szMessage);
                }
                else if(dwErrorCode == LoginResult.INVALID_LICENSE.ordinal()) {
                    szMessage = getString(R.string.INVALID_LICENSE_CONFIRM_MESSAGE);
                    MemberRegisterMessage(szMessage);
                }
                else
                {
                    // The upgrade prompt takes priority when this attempt delivered a record and
                    // the upgrade is not deferred; its cancel button only saves the settings.
                    if(recordReceived && !upgradeDeferred) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.confirm_title))
                                .setMessage(getString(R.string.UPGRADE_MESSAGE))
                                .setPositiveButton(getString(R.string.confirm_title),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                openMarketPage();
                                            }
                                        })
                                .setNegativeButton(getString(R.string.cancel_title),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                SetStorageSetting();
                                            }
                                        }).show();
                    }
                    else if(dwErrorCode != LoginResult.SUCCESS.ordinal())
                    {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.warning_title))
                                .setMessage(getString(R.string.AUTH_REQUIRED_MESSAGE))
                                .setPositiveButton(getString(R.string.close_title), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                })
                                .setNegativeButton(getString(R.string.RETRY_MEMBER_LOGIN), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        openNextScreen(false);
                                    }
                                }).show();
                    }
                }
            }
            // Counts every register-mode failure, including the one that opened the retry page.
            errorCount++;
        }
    }

    /**
     * The confirm button only dismisses the dialog. The retry button opens RetryMemberRequestPage
     * with request code 0, which onActivityResult does not handle, unlike the code 2 used from
     * ErrorLoginInit.
     */
    private void MemberRegisterMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {}
                })
                .setNegativeButton(getString(R.string.RETRY_MEMBER_REGISTER), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(LoginActivity.this, RetryMemberRequestPage.class);
                        intent.putExtra("Nickname", GlobalVelrirel.m_szNickName);
                        startActivityForResult(intent, 0);
                    }
                }).show();
    }
}
