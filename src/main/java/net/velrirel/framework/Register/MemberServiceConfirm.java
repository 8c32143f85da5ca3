/*
 * Registers a new member from a consent screen, then logs that member in and, where needed,
 * repeats the registration and login at a second service. Ticking the consent box runs the
 * phone-state permission step and enables submit. Submit posts a new Contact through
 * ContactsSyncer, and its results arrive on mAfterDown, which then starts an AuthSyncClient login
 * whose messages reach mAuthHandler and are relayed to the callback listener. If the stored
 * AuthRecord resolves the default service to a valid web URL, the contact is registered there too,
 * and a second login on mMergeHandler merges its tokens into authRecord. bMergeRequest tells the
 * shared handlers which stage is running, and finishResult hands the caller a ResultStatus extra
 * derived from the last HTTP status.
 */
package net.velrirel.framework.Register;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.CustomBase64;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.auth.AuthRecord;
import app.auth.AuthSyncClient;
import app.auth.PrivilegeLevel;
import app.auth.AssignStatus;
import app.auth.ServiceRecord;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.service.contact.FolderType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.codes.PhoneUtils;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class MemberServiceConfirm extends AppCompatActivity {

    private int     nStatus = 0;
    /**
     * Last HTTP status read from whichever AuthSyncClient finished most recently; progress
     * messages (what 1) forward this stored value, so they report the previous code rather than a
     * fresh one.
     */
    private int     nResponseCode = 0;
    /**
     * Value returned to the caller as ResultStatus; it stays 0 unless ErrorLoginInit sets it to
     * the failing status minus 400.
     */
    private int     nResultStatus = 0;
    /**
     * Save file of the login client; replaced with a per-nick storage name in the three-argument
     * RestRequest, and deleted whenever a login fails so no stale credentials file remains.
     */
    private String  authFileanme = "_authentication_filename.dat";
    private boolean m_bWaitProcess = false;

    /**
     * True while the second registration and merge login are running; it routes mAfterDown to
     * RestMergeMaster instead of actionLogin and makes IsMasterProcess report true.
     */
    private boolean bMergeRequest = false;

    /**
     * Cached copies of the stored login values; SetStorageSetting compares authRecord against them
     * so only changed values are written.
     */
    private int     m_nAssign;
    private long    m_nMemberID;
    private int     m_nPrivilege;
    private int     m_nOrganization;

    /**
     * Endpoint and service identity set by SetLogin and used by both AuthSyncClient connections.
     */
    private String  restUrl;
    private String  serviceType;
    private String  serviceName;

    private int     m_nImageSync;

    private String  m_szNickname;
    private String  m_szPassword;

    private String  m_szLicenceToken;
    private String  m_szDriverToken;

    private String  szPhoneNumber;
    private String  szPassword;

    private AuthSyncClient  mergeConnect;
    private AuthSyncClient  authConnect;

    private SyncListener    bridge;

    /**
     * Outcome of the latest registration, reset on each five-argument RestRequest and chosen in
     * mAfterDown from the returned record status.
     */
    private SyncAction nDataSync = SyncAction.SYNC_NONE;
    private int nStatusResult = 0;

    private CheckBox confirmCheck;
    private TextView contextView;
    private Button  submitButton;

    private ContactsSyncer restConnect;
    private RestProgressBar progressBar;

    private AuthRecord authRecord; // Authentication Record

    private Contact contactRecord;

    private boolean m_bSaveNick = true;
    private boolean m_bSavePassword = true;

    /**
     * Receives the merge login started by RestMergeMaster; it is built on the thread that
     * constructs the activity, so its callbacks run there and may touch views.
     */
    Handler mMergeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("...........", String.format("MASTER HANDLER: %d", msg.what));
            switch (msg.what) {
                case 0:
                    if (bridge != null) {
                        nResponseCode = mergeConnect.GetResponseCode();
                        Log.d("...........", String.format("MASTER HANDLER: %s %d", bMergeRequest ? "true":"false", nResponseCode));
                        // Success needs both a 2xx code and a merge record that carried both
                        // tokens; e.g. code 200 with bMergeRequest already cleared by case 2
                        // reports -1 instead.
                        if ((bMergeRequest)&&(nResponseCode>=200)&&(nResponseCode<300)) {
                            bridge.connectStatus(0, nResponseCode);
                        } else {
                            if (bMergeRequest) {
                                bridge.connectStatus(-2, nResponseCode);
                            } else {
                                bridge.connectStatus(-1, nResponseCode);
                            }
                            // Clearing the flag here makes a later IsMasterProcess call resolve
                            // the service again instead of assuming the merge is done.
                            bMergeRequest = false;
                            authConnect.FileDelete(authFileanme);
                        }
                    }

                    // Runs after the bridge call so any nResultStatus set by ErrorLoginInit is
                    // already in place when the result intent is built.
                    finishResult();
                    break;
                case 1:
                    if (bridge != null) {
                        bridge.connectStatus(1, nResponseCode);
                    }
                    break;
                case 2:     // Merge record received
                    SyncRecord record = (SyncRecord)msg.obj;
                    // Only status 1 records are merged; ResponseMergeRecord returns false when a
                    // token is missing, which turns the later completion into a failure report.
                    if (record.m_key.status==1) {
                        bMergeRequest = ResponseMergeRecord(record);
                    } else {
                        bMergeRequest = false;
                    }
                    break;
                default:
                    // Negative codes are client errors; the merge is abandoned, the saved file
                    // removed and the listener told -2 with the last stored code.
                    if (msg.what<0) {
                        bMergeRequest = false;
                        Log.d("...........", String.format("MASTER AUTHLOGIN DELETE: %s", authFileanme));
                        authConnect.FileDelete(authFileanme);
                        if (bridge != null) {
                            bridge.connectStatus(-2, nResponseCode);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Receives the first login started by the three-argument RestRequest and forwards results to
     * bridge, which actionLogin sets to callback.
     */
    Handler mAuthHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("...........", String.format("AUTHLOGIN HANDLER: %d", msg.what));
            switch (msg.what) {
                case 0:
                    if (bridge != null) {
                        nResponseCode = authConnect.GetResponseCode();
                        // Any code from 200 to 299 counts as success; e.g. 204 passes, 401 reports
                        // -2 and deletes the saved credentials file.
                        if ((nResponseCode>=200)&&(nResponseCode<300)) {
                            bridge.connectStatus(0, nResponseCode);
                        } else {
                            bridge.connectStatus(-2, nResponseCode);
                            authConnect.FileDelete(authFileanme);
                        }
                    }
                    break;
                case 1:
                    if (bridge != null) {
                        bridge.connectStatus(1, nResponseCode);
                    }
                    break;
                case 2:
                    SyncRecord record = (SyncRecord)msg.obj;
                    // A status other than 1 leaves authRecord untouched, so it may still be null
                    // when the completion message arrives.
                    nStatus = record.m_key.status;
                    Log.d(".........", String.format("AUTHLOGIN ResponseRecord STATUS: %d", nStatus));
                    if (nStatus==1) {
                        ResponseRecord((SyncRecord)msg.obj);
                    }
                    break;
                default:
                    // Same failure handling as a non-2xx completion: delete the save file and
                    // report -2.
                    if (msg.what<0) {
                        Log.d("...........", String.format("AUTHLOGIN DELETE: %s", authFileanme));
                        authConnect.FileDelete(authFileanme);
                        if (bridge != null) {
                            bridge.connectStatus(-2, nResponseCode);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Logs in at the service URL held in authRecord with the stored nickname and password; results
     * go to mMergeHandler. Does nothing if the service cannot be resolved.
     */
    public void RestMergeMaster(String szService) {
        Log.d("............", String.format("..MASTER %s", szService));
        Log.d("............", String.format("..MASTER %s", szService));
        ServiceRecord sr = authRecord.resolveService(szService, authRecord.organization);
        if (sr != null) {
            Log.d("............", String.format("..MASTER %s", m_szNickname));
            Log.d("............", String.format("..MASTER %s", sr.restUrl));

            mergeConnect = new AuthSyncClient(mMergeHandler);
            mergeConnect.logRowKey(m_szNickname);

            mergeConnect.SetConnectPoint(sr.restUrl, null, m_szNickname, m_szPassword, null, null, serviceType, serviceName);
            mergeConnect.postAuthentication();
        }
    }

    /**
     * Registers the same contact again at the service URL resolved from authRecord; the mAfterDown
     * completion then sees bMergeRequest and calls RestMergeMaster.
     */
    public void RestMergeRequest(String szService) {
        Log.d("............", String.format("..RestMergeRequest %s", szService));
        // Guards against starting a second merge while one is running; the flag is set before
        // resolving, so an unresolved service still leaves it true.
        if (bMergeRequest) {
            return;
        }
        Log.d("............", String.format("..RestMergeRequest %s", szService));
        bMergeRequest = true;

        ServiceRecord sr = authRecord.resolveService(szService, authRecord.organization);
        if (sr != null) {
            Log.d("............", String.format("..RestMergeRequest %s", m_szNickname));
            Log.d("............", String.format("..RestMergeRequest %s", sr.restUrl));

            RestRequest(sr.restUrl, contactRecord.email, szPassword, contactRecord.fullName, contactRecord.phoneNumber);
        }
    }

    /**
     * Below Android M the permission is granted at install time, so the number is read straight
     * away.
     */
    private void AccessPhoneNumber() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission()) {
            requestPermission();
        } else {
            GetPhoneNumber();
        }
    }

    /**
     * Uses request code 100, which onRequestPermissionsResult matches.
     */
    protected void requestPermission() {
        Log.d("...........", String.format("READ PHONE"));

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            Toast.makeText(this, "Permission allows us to do read phone number. Please allow " +
                    "this permission in App Settings.", Toast.LENGTH_LONG).show();

            // When the rationale is shown no request is made, so submit is enabled here and
            // registration goes ahead without a device number.
            submitButton.setEnabled(confirmCheck.isChecked());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
            }
        }
    }

    protected boolean checkPermission() {

        Log.d("...........", String.format("CHECK PHONE"));

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.with_member_service_condition);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getStringExtra("Password")!=null) {
            szPassword = getIntent().getStringExtra("Password");
        }
        initial();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * Loads the localized consent text, copies the current contact record and wires the checkbox
     * and submit button.
     */
    private void initial() {
        // E.g. language "ko" looks for service_condition.ko.txt in assets and falls back to
        // service_condition.en.txt if it is absent.
        String szFilename = String.format("service_condition.%s.txt", Locale.getDefault().getLanguage());
        if (!assetExists(getResources().getAssets(), szFilename)) {
            szFilename = "service_condition.en.txt";
        }

        String szBody = ReadFromfile(szFilename, getBaseContext());
        GlobalVelrirel dataSync = GlobalVelrirel.class.cast(getApplicationContext());

        // A copy is kept so edits here do not change the shared record; if none exists
        // contactRecord stays null and submit closes the screen.
        Contact record = Contact.class.cast(CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER));
        if (record!=null) {
            contactRecord = record.copy();
        }

        confirmCheck = findViewById(R.id.confirm_checkbox);
        // Ticking goes through the permission step, which enables submit when done; unticking
        // disables it at once.
        confirmCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmCheck.isChecked()) {
                    AccessPhoneNumber();
                } else {
                    submitButton.setEnabled(confirmCheck.isChecked());
                }
            }
        });
        contextView = findViewById(R.id.textcontext);
        contextView.setText(Html.fromHtml(szBody));

        submitButton = findViewById(R.id.register_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegister();
            }
        });
         // Submit starts disabled and is only enabled by the checkbox and permission path.
         submitButton.setEnabled(false);

        progressBar = findViewById(R.id.progress);
    }

    /**
     * The number may be empty; the registration record then simply gets no cell phone entry.
     */
    private void GetPhoneNumber() {
        szPhoneNumber = PhoneUtils.getDevicePhoneNumber(this);
        Log.d("........", String.format("PHONE NUMBER : %s", szPhoneNumber));

        submitButton.setEnabled(confirmCheck.isChecked());
    }

    /**
     * Lists the asset's parent directory and compares exact names; a list failure counts as
     * absent.
     */
    private boolean assetExists(AssetManager assets, String asset) {
        try {
            File file = new File(asset);
            String parent = file.getParent();
            // A bare name has no parent, so the asset root is listed via the empty path.
            if (parent == null) {
                parent = "";
            }

            String fileName = file.getName();
            String[] paths = assets.list(parent);
            if (paths != null && paths.length > 0) {
                for (String path : paths) {
                    if (fileName.equals(path)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Returns the asset's text, or an empty string if it cannot be opened; read errors are
     * swallowed and whatever was read is returned.
     */
    public String ReadFromfile(String fileName, Context context) {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fIn = context.getResources().getAssets()
                    .open(fileName, Context.MODE_WORLD_READABLE);
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                // Lines are joined without separators, which suits HTML where line breaks are not
                // significant, but words split across line ends run together.
                returnString.append(line);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (isr!=null) {
                    isr.close();
                }
                if (fIn!=null) {
                    fIn.close();
                }
                if (input!=null) {
                    input.close();
                }
            } catch (Exception e2) {
                e2.getMessage();
            }
        }
        return returnString.toString();
    }

    /**
     * Registers the copied contact at the application's default REST URL using the intent
     * password.
     */
    private void submitRegister() {
        // Missing contact data or password cannot be fixed on this screen, so confirming this
        // dialog closes the activity.
        if ((contactRecord==null)||StringUtils.isEmpty(szPassword)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_title)
                    .setMessage(getString(R.string.MEMBER_CONFITION_CONFIRM ))
                    .setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            return ;
        }

        // Only a reminder; the activity stays open so the user can tick the box.
        if (!confirmCheck.isChecked()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_title)
                    .setMessage(getString(R.string.MEMBER_CONFITION_CONFIRM ))
                    .setPositiveButton(R.string.confirm_title, null).show();
            return ;
        }

        GlobalVelrirel gContainer = (GlobalVelrirel)getApplicationContext();
        RestRequest(gContainer.m_szRestUrl, contactRecord.email, szPassword, contactRecord.fullName, contactRecord.phoneNumber);

    }

    /**
     * Delays finishResult by 100 ms on the main thread so the progress bar change is handled
     * first; status is not used.
     */
    public void LoginClose(int status) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishResult();
            }
        }, 100);
    }

    public boolean IsWaitProcess() {
        return m_bWaitProcess;
    }

    /**
     * Requires the application label to be a string resource, since labelRes is 0 otherwise.
     */
    private String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * Writes into BasicApplication.DEFAULT_PREFERENCE_NAME and must run before the m_n cache
     * fields are updated, or the change checks would see no difference.
     */
    private void SetStorageSetting() {
        SharedPreferences.Editor editor = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE).edit();
        editor.putString("Nick", m_szNickname);
        CustomBase64 base64 = new CustomBase64();
        // m_szPassword is set by actionLogin before login results arrive, so the encoded value is
        // the one just used.
        String encodedPassword = base64.encode(m_szPassword);
        editor.putString("Password", encodedPassword);
        // Member identity is kept only for assigned accounts; otherwise those keys are removed
        // while Assign and ImageSync are still updated.
        if (authRecord.assign == AssignStatus.ASSIGN.ordinal()) {
            if (m_nMemberID != authRecord.memberId) {
                editor.putLong("MemberID", authRecord.memberId);
            }
            if (m_nPrivilege != authRecord.privilege) {
                editor.putInt("PrivilegeType", authRecord.privilege);
            }
            if (m_nOrganization != authRecord.organization) {
                editor.putInt("Organization", authRecord.organization);
            }
            if (m_nAssign != authRecord.assign) {
                editor.putInt("Assign", authRecord.assign);
            }

            if (m_nImageSync != authRecord.imageSync) {
                editor.putInt("ImageSync", authRecord.imageSync);
            }
        } else {
            editor.remove("MemberID");
            editor.remove("PrivilegeType");
            editor.remove("Organization");
            if (m_nAssign != authRecord.assign) {
                editor.putInt("Assign", authRecord.assign);
            }
            if (m_nImageSync != authRecord.imageSync) {
                editor.putInt("ImageSync", authRecord.imageSync);
            }
        }
        // Keeps the cache in step so the next call writes Assign only if it changes again.
        m_nAssign = authRecord.assign;
        editor.commit();
    }

    /**
     * Reads from a preferences file named after the application label, while SetStorageSetting and
     * ClearSettings use BasicApplication.DEFAULT_PREFERENCE_NAME; the defaults apply when a key is
     * missing, e.g. Assign falls back to REQUEST.
     */
    private void GetStorageSetting() {
        String fileName = getApplicationName(this);
        Log.d("...........", String.format("APPLCATION NAME %s", fileName));
        SharedPreferences pref = getSharedPreferences(fileName, MODE_PRIVATE);
        m_szNickname = pref.getString("Nick", null);
        String password = pref.getString("Password", null);
        if (!StringUtils.isEmpty(password)) {
            CustomBase64 base64 = new CustomBase64();
            m_szPassword = base64.decode(password);
        }
        m_nMemberID = pref.getLong("MemberID", 0);
        m_nPrivilege = pref.getInt("PrivilegeType", PrivilegeLevel.GENERAL.ordinal());
        m_nOrganization  = pref.getInt("Organization", 0);

        m_nAssign = pref.getInt("Assign", AssignStatus.REQUEST.ordinal());

        m_nImageSync = pref.getInt("ImageSync", 0);

        m_bSaveNick = pref.getBoolean("IDCheck", true);
        m_bSavePassword = pref.getBoolean("PasswordCheck", true);
    }

    public void ClearSettings() {
        // A null authRecord stays null, so GetAuthenticationRecord will rebuild one from
        // preferences; otherwise it is replaced with an empty record.
        if (authRecord!=null) {
            authRecord = new AuthRecord();
        }
        m_szNickname = null;
        m_szPassword = null;
        m_nMemberID = 0L;
        m_nPrivilege= PrivilegeLevel.GENERAL.ordinal();
        m_nOrganization = 0;
        m_nAssign = AssignStatus.REQUEST.ordinal();

        m_nImageSync = 0;

        SharedPreferences.Editor editor = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE).edit();
        Log.d(".......", "Password remove MemberS");
        editor.remove("Nick");
        editor.remove("Password");
        editor.remove("MemberID");
        editor.remove("PrivilegeType");
        editor.remove("Organization");
        editor.remove("Assign");
        editor.remove("ImageSync");
        editor.remove("IDCheck");
        editor.remove("PasswordCheck");
        editor.commit();

    }

    /**
     * Returns true only when the merge response carries both the driver and licence token; in that
     * case their values are copied into authRecord and passed to the listener with scheme 2.
     */
    private boolean ResponseMergeRecord(SyncRecord _record) {
        boolean bScheme = true;

        AuthRecord record = (AuthRecord)_record;
        Log.d("...........", String.format("ResponseMergeRecord : %s", StringUtils.isEmpty(record.driverToken) ? "" : "****"));
        Log.d("...........", String.format("ResponseMergeRecord szPushToken : (%d) %s", record.assign, StringUtils.isEmpty(record.licenceToken) ? "" : "****"));
        // Even without tokens the assignment state is taken over so authRecord reflects the second
        // service's answer.
        if (StringUtils.isEmpty(record.driverToken)||(StringUtils.isEmpty(record.licenceToken))) {
            bScheme = false;
            authRecord.assign = record.assign;
        } else {
            authRecord.assign = record.assign;
            authRecord.memberId = record.memberId;
            authRecord.accountName = record.accountName;
            authRecord.driverToken = record.driverToken;
            authRecord.licenceToken = record.licenceToken;
            // Service name and type come from the first login client, so authConnect must exist
            // from the earlier login.
            authRecord.serviceName = authConnect.GetServiceName();
            authRecord.serviceType = authConnect.GetServiceType();

            // A zero or negative imageSync from the server never overwrites the current value.
            if (record.imageSync>0) {
                if (authRecord.imageSync!=record.imageSync) {
                    authRecord.imageSync = record.imageSync;
                }
            }
            if (!StringUtils.isEmpty(record.pushToken)) {
                authRecord.pushToken = record.pushToken;
            }
            if (bridge != null) {
                // Delivered through callback to authConfirm, which publishes the merged record to
                // the application.
                bridge.ResponseRecord(authRecord, 2);
            }
        }
        return bScheme;
    }

    /**
     * Takes over the first login's record, saves it, then refreshes the cached values so later
     * comparisons start from this record.
     */
    private void ResponseRecord(SyncRecord _record) {
        authRecord = ((AuthRecord)_record).copy();
        Log.d(".........", String.format("AUTHLOGIN ResponseRecord : (%d)", authRecord.services.size()));
        authRecord.countPushServices();
        Log.d(".........", String.format("AUTHLOGIN ResponseRecord : (%d) (%s)", authRecord.assign, authRecord.endpoint));
        SetStorageSetting();
        m_nMemberID = authRecord.memberId;
        m_nOrganization = authRecord.organization;
        m_nPrivilege = authRecord.privilege;
        // Host and password are set after saving, and assign is forced back to REQUEST so the
        // merge stage decides the final assignment.
        authRecord.setHost(m_szNickname);
        authRecord.setPassword(m_szPassword);
        authRecord.assign = AssignStatus.REQUEST.ordinal();
    }

    /**
     * Builds a new contact for registration: name becomes the email and an email entry, nick
     * becomes fullName, and password authenticates the request. Results arrive on mAfterDown.
     */
    public void RestRequest(String restUrl, String name, String password, String nick, String phoneNumber) {
        // Clears the previous outcome so resultMessage reflects only this request.
        nDataSync = SyncAction.SYNC_NONE;
        nStatusResult = 0;

        restConnect = new ContactsSyncer(mAfterDown);
        restConnect.SetConnectPoint(restUrl, "", name, password, "Service", CommonVariables.DEFAULT_SERVICENAME);

        Log.d(".............", String.format(".....REQUEST %s", restUrl));

        Contact _record = new Contact();
        _record.email = name;
        _record.fullName = nick;
        // A fresh UID as parent id marks this as a new record for the create action.
        _record.m_key.parentId = RestSyncClient.GetNewUID();
        _record.nSyncType  = SyncAction.SYNC_CREATE;
        PostalAddress address = new PostalAddress();
        address.language = Locale.getDefault().getLanguage();
        _record.addresses.add(address);
        PhoneEntry pe = new PhoneEntry();
        pe.value = name;
        pe.type = PhoneType.EMAIL_ADDRESS.ordinal();
        _record.emails.add(pe);
        // The device number is added as a cell phone only when one was read.
        if (!StringUtils.isEmpty(szPhoneNumber)) {
            pe = new PhoneEntry();
            pe.value = szPhoneNumber;
            pe.type = PhoneType.CELL_PHONETYPE.ordinal();
            _record.phones.add(pe);
        }
        // A supplied phone number is stored with phoneCheck 1; an empty one leaves both fields
        // unset.
        if (!StringUtils.isEmpty(phoneNumber)) {
            _record.phoneNumber = phoneNumber;
            _record.phoneCheck = 1;
        }

        // The dialing code is derived from the configured locale's country, e.g. a locale whose
        // country is KR gives the code PhoneUtils maps for that country.
        String country = getResources().getConfiguration().locale.getCountry();
        _record.countryCode = PhoneUtils.getConutryNumberCode(country);
        Log.d(".............", String.format(".....COUNTRY CODE %s (%d)", country, _record.countryCode));

        restConnect.registerRecord(_record);
    }

    /**
     * Completion (0) starts the next step, 1 shows progress, 2 records the create result and
     * negative codes show the failure dialog.
     */
    Handler mAfterDown = new Handler() {
        public void handleMessage(Message message) {
            Log.d(".............", String.format(".....REQUEST STATUS %s", message.what));
            int what = message.what;
            if (what == 0) {
                // The same handler serves the first registration and the repeat at the second
                // service; bMergeRequest picks which login follows.
                if (bMergeRequest) {
                    RestMergeMaster(CommonVariables.DEFAULT_SERVICENAME);
                } else {
                    actionLogin(contactRecord, szPassword);
                }
            } else if (what == 1) { // Progress
                progressBar.setVisibility(View.VISIBLE);
            } else if (what == 2) {
                // Status 1 means created, 11 means the account already exists, and 3 is remembered
                // so the failure dialog adds the email note.
                if (message.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
                    SyncRecord _record = SyncRecord.class.cast(message.obj);
                    if (_record.m_key.status==1) {
                        nDataSync = SyncAction.SYNC_CREATE;
                    } else if (_record.m_key.status==11) {
                        nDataSync = SyncAction.SYNC_RESERVED;
                    } else if (_record.m_key.status==3) {
                        nStatusResult = _record.m_key.status;
                    }
                }
            } else {
                if (what < 0) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // nDataSync is cleared before resultMessage, so from here the dialog shows the
                    // failure text, with the email note if status 3 was seen.
                    nDataSync = SyncAction.SYNC_NONE;
                    resultMessage();
                }
            }
        }
    };

    /**
     * Switches from registration to login with the new account; the lower-cased email becomes the
     * nickname.
     */
    private void actionLogin(Contact record, String password)
    {
        m_szNickname = record.email.toLowerCase();
        m_szPassword = password;

        GlobalVelrirel networkContainer = (GlobalVelrirel)getApplicationContext();
        // Installs callback as bridge, so both login handlers report to it from now on.
        SetLogin(networkContainer.m_szRestUrl, "Service", CommonVariables.DEFAULT_SERVICENAME, callback, true);
        RestRequest(m_szNickname, m_szPassword, true);

    }

    /**
     * The save file name is built from the nick, so each account keeps its own stored credentials
     * file.
     */
    protected void RestRequest(String nick, String password, boolean bDefault) {
        authConnect = new AuthSyncClient(mAuthHandler);
        authFileanme = GlobalVelrirel.getStorageFilename(String.format("%s.dat", nick));
        Log.d("......", String.format("AUTHLOGIN : %s", authFileanme));
        Log.d("......", String.format("AUTHLOGIN URL : %s", restUrl));
        authConnect.SetSaveFile(authFileanme);
        authConnect.logRowKey(nick);

        authConnect.SetConnectPoint(restUrl, null, nick, password, null, null, serviceType, serviceName);
        authConnect.postAuthentication();
    }

    /**
     * Listener for both logins: success either starts the merge or closes the screen, negative
     * codes clear the stored login.
     */
    SyncListener    callback = new SyncListener() {
        @Override
        public void ResponseRecord(SyncRecord _record, int nScheme) {
            authConfirm(_record);
        }

        @Override
        public void connectStatus(int nCode, int nStatus) {
            Log.d(".............", String.format("LOGIN STATUS %d %d %d", nCode, nStatus, 0));
            switch (nCode) {
                case 0:
                    // IsMasterProcess returns false only while no merge is running and the default
                    // service has a valid URL; that case starts the second registration, any other
                    // closes the screen.
                    if (!IsMasterProcess(CommonVariables.DEFAULT_SERVICENAME)) {
                        RestMergeRequest(CommonVariables.DEFAULT_SERVICENAME);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        LoginClose(1);
                    }
                    break;
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    break;
                default:
                    progressBar.setVisibility(View.INVISIBLE);
                    // Negative codes reach here, clearing the stored login and setting the result
                    // status; the activity stays open unless the merge handler finishes it.
                    ErrorLoginInit(nStatus);
                    Log.d(".............", String.format("ERROR LOGIN STATUS %d %d %d", nCode, nStatus, 0));
                    break;
            }
        }
    };


    /**
     * Must run before the login client is created, since the three-argument RestRequest reads
     * restUrl, serviceType and serviceName. bMD5Password is not used.
     */
    public void SetLogin(String restUrl, String type, String name, SyncListener bridge, boolean bMD5Password) {
        this.restUrl = restUrl;
        this.bridge = bridge;
        this.serviceType = type;
        this.serviceName = name;
    }

    /**
     * Expects authRecord to have been filled by ResponseRecord. A resolved service with a
     * non-empty, valid web URL returns false, meaning a merge is still needed; any other case
     * returns true.
     */
    public boolean IsMasterProcess(String szService) {
        Log.d("............", String.format("IsMasterProcess %s", szService));
        if (bMergeRequest) {
            return true;
        }
        Log.d("............", String.format("IsMasterProcess %s", StringUtils.isEmpty(authRecord.driverToken) ? "" : "****"));
        Log.d("............", String.format("IsMasterProcess %s", StringUtils.isEmpty(authRecord.licenceToken) ? "" : "****"));
        ServiceRecord sr = authRecord.resolveService(szService, authRecord.organization);
        if (sr != null) {
            Log.d("............", String.format("IsMasterProcess %s", sr.restUrl));
            Log.d("............", String.format("IsMasterProcess %s", StringUtils.isValidWebUrl(sr.restUrl)?"true":"false"));
            if ((!StringUtils.isEmpty(sr.restUrl))&&(StringUtils.isValidWebUrl(sr.restUrl))) {
                return false;
            }
        }
        return true;
    }

    private void authConfirm(SyncRecord _record) {
//     Authentication Confirmation
        GlobalVelrirel networkContainer = GlobalVelrirel.class.cast(getApplicationContext());
        AuthRecord record = (AuthRecord)_record;
        Log.d("....", String.format("authConfirm ASSIGN : %d", record.assign));
        // A record without services is ignored, leaving the application's current record in place.
        if (record.getServices().size()>0) {
            Log.d("....", String.format("authConfirm : (%d) %d", record.assign, record.getServices().size()));
            record.setFallback(CommonVariables.DEFAULT_SERVICENAME, 0);
            networkContainer.setAuthRecord(record, record.assign==AssignStatus.ASSIGN.ordinal());
            networkContainer.SetConnectPoint(networkContainer.m_szRestUrl, null, null, null);
        }
    }

    /**
     * Drops stored login data, hands the application a record without assignment and maps the
     * status into nResultStatus.
     */
    private void ErrorLoginInit(int nStatus) {
        ClearSettings();
        GlobalVelrirel networkContainer = (GlobalVelrirel)getApplicationContext();
        networkContainer.setAuthRecord(this.GetAuthenticationRecord(), false);
        // E.g. 401 gives 1 and 404 gives 4; a merge failure reported with code 200 gives -200.
        nResultStatus = nStatus - 400;
        Log.d("---------------", String.format("ErrorLoginInit %d", nStatus));
    }

    /**
     * Returns the live record when present; otherwise builds one from stored preferences.
     */
    public AuthRecord GetAuthenticationRecord() {
        AuthRecord record = authRecord;
        if (record==null) {
            record = new AuthRecord();
            GetStorageSetting();
            record.endpoint = restUrl;
            record.driverToken = m_szDriverToken;
            record.licenceToken = m_szLicenceToken;
            record.memberId = m_nMemberID;
            record.organization = m_nOrganization;
            record.privilege = m_nPrivilege;
            record.setHost(m_szNickname);
            record.setPassword(m_szPassword);
        }
        return record;
    }

    /**
     * Always RESULT_OK; callers tell failure from success by the ResultStatus extra, where 0 means
     * no error was recorded.
     */
    private void finishResult() {
        Log.d("---------------", String.format("ErrorLoginInit finishResult %d", nResultStatus));
        Intent intent = new Intent();
        intent.putExtra("ResultStatus", nResultStatus);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Saves the contact email as the login nickname and turns on auto login and the save flags,
     * both in preferences and on the application object. Requires contactRecord to be set.
     */
    private void ResetLoginSettings() {
        SharedPreferences.Editor editor = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE).edit();
        GlobalVelrirel networkContainer = (GlobalVelrirel)getApplicationContext();

        CommonVariables.m_szNickName = contactRecord.email;
        networkContainer.idCheck = true;
        editor.putString("Nick", CommonVariables.m_szNickName);
        editor.putBoolean("IDCheck", true);
        editor.putString("RestUrl", networkContainer.m_szRestUrl);

        // The stored password is removed while PasswordCheck is set true.
        editor.remove("Password");
        editor.putBoolean("PasswordCheck", true);
        editor.putBoolean("AutoLogin", true);

        networkContainer.autoLogin = true;

// Default Set Password Save
        editor.putBoolean("PasswordCheck", true);
        editor.commit();

        networkContainer.idCheck = true;
        networkContainer.autoLogin = true;
        networkContainer.passwordCheck = true;
        networkContainer.loginSettingsChanged = true;
    }

    /**
     * Success and already-registered dialogs finish with a result; the failure dialog keeps the
     * screen open so the user can retry.
     */
    private void resultMessage() {
        AlertDialog.Builder alertBuilder = null;
        if (nDataSync==SyncAction.SYNC_CREATE) {
             alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_title)
                    .setMessage(getString(R.string.REGISTER_MEMBER_CONFIRM))
                    .setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishResult();
                        }
                    });
        } else if (nDataSync==SyncAction.SYNC_RESERVED) {
            alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_title)
                    .setMessage(getString(R.string.REGISTER_MEMBER_ALREADY))
                    .setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishResult();
                        }
                    });
        } else {
            String szResult = getString(R.string.MEMBER_REGISTER_FAILED);
            if (nStatusResult==3) {
                szResult = String.format("%s%s", szResult,getString(R.string.NEED_EMAIL_FAILED));
            }
            alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_title)
                    .setMessage(szResult)
                    .setPositiveButton(R.string.confirm_title, null);
        }

        alertBuilder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 100 is the request code used in requestPermission()
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GetPhoneNumber();
            } else {
                Log.e("value", "Permission Denied, You cannot use local drive .");
            }
        }
        // Runs for every request code and also on denial, so registration can continue without a
        // device number.
        submitButton.setEnabled(confirmCheck.isChecked());
    }
}
