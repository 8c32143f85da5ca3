/*
 * Runs the setup screen shown before the main screen. It asks for storage, camera and audio
 * permissions, registers or unregisters the device for push messages, can upload the phone's
 * contacts, and then opens StoryRecorderMainActivity. InitialLoad picks which controls to show
 * from the member's assign state, the online state and whether a sync date is held. The push route
 * goes from PushRegister or startPushUnchecked into onPushResult, sendPushRequest and
 * pushCallback, and resultMessage() then saves push settings and calls contactSync. Contact upload
 * runs displayContacts on a Timer thread and hands records to a ContactsSyncer, whose messages
 * reach syncHandler and end in resultMessage(int). The permission route ends in
 * saveSyncDateAndNavigate.
 */
package net.velrirel.story.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.file.ProgressCallback;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.auth.AssignStatus;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import shared.core.sync.push.PushInfo;
import shared.core.sync.push.PushPlatform;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactsHelper;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.Setup.PushDeviceProgressDialog;
import net.velrirel.framework.codes.PhoneUtils;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.framework.controls.ScreenLockProgressBar;
import net.velrirel.main.GlobalVelrirel;

@SuppressLint("NewApi")
public class AsyncSplashActivity extends AppCompatActivity {

    private Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * onDestroy removes this from handler; running it closes the screen.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            exitActivity();
        }
    };

    private CheckBox pushCheckBox;
    private CheckBox recordCheckBox;
    private CheckBox storageCheckBox;
    private CheckBox cameraCheckBox;
    private CheckBox calendarCheckBox;
    private CheckBox contactCheckBox;
    private CheckBox phoneStatusCheckBox;
    private CheckBox accountsCheckBox;
    private CheckBox locationCheckBox;

    private ContactsSyncer contactSyncer;
    private TimerTask contactsTask;
    private ProgressDialog waitDialog;
    private Button retryButton;
    private Button exitButton;
    private Button registerButton;
    private Button closeButton;
    private LinearLayout commandLayout;
    private LinearLayout retryLayout;
    private TextView titleView;
    private TextView messageView;

    /**
     * Created only on the online branch of InitialLoad and otherwise null, which onDestroy checks
     * before use.
     */
    private Handler handler;
    /**
     * Built by sendPushRequest only when push is enabled; resultMessage() copies its enabled flag
     * and token into the application and preferences.
     */
    private PushInfo pushInfo;

    private ScreenLockProgressBar lockProgressBar;

    /**
     * Counts created contact records the server reports with key status 1. RestSync resets it, and
     * the final sync message passes it to resultMessage(int).
     */
    private int syncCount;

    // message codes from the contact syncer: 0 done, 1 ignored, 2 record received, negative error
    @SuppressLint("HandlerLeak")
    Handler syncHandler = new Handler() {
        // A what of 0 ends the sync with the running count, which saves the sync date and opens
        // the main screen. A what of 2 with a create action and key status 1 counts the record and
        // merges it into friendsTable through AddMemberCheck. Any negative code goes to
        // resultMessage(-1), which shows the failure dialog.
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                resultMessage(syncCount);
            }
            else if(msg.what == 1) {
            }
            else if(msg.what == 2) {
                // Other sync actions in a what-2 message pass with no effect.
                if(msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
                    Contact record = (Contact) msg.obj;
                    if(record.m_key.status == 1) {
                        syncCount++;
                        AddMemberCheck(record.m_key.parentId, record.syncStatus);
                    }
                }
            }
            else if(msg.what < 0) {
                lockProgressBar.getVisibility();
                resultMessage(-1);
            }
        }
    };

    /**
     * sendPushRequest sets this to SYNC_EXISTS when a push request starts, and pushCallback moves
     * it to SYNC_UPDATE on code 0 or 1. resultMessage() saves push settings only in SYNC_UPDATE
     * and otherwise shows the failure dialog.
     */
    private SyncAction syncState = SyncAction.SYNC_EXISTS;
    private PushDeviceProgressDialog pushSetupDialog;

    ProgressCallback pushCallback = new ProgressCallback() {
        @Override
        public void ResponceInterface(int total, int current, int responseCode) {
            Log.d(".............", String.format("PUSH pushCallback %d", responseCode));
            // Codes 0 and 1 both mark the request done and call resultMessage() once; a repeat
            // finds syncState already SYNC_UPDATE and does nothing more. Any other code calls
            // resultMessage() with syncState unchanged. That shows the failure dialog unless an
            // earlier 0 or 1 had already set SYNC_UPDATE.
            switch(responseCode) {
                case 0:
                    if(syncState != SyncAction.SYNC_UPDATE) {
                        syncState = SyncAction.SYNC_UPDATE;
                        resultMessage();
                    }
                    break;
                case 1:
                    if(syncState != SyncAction.SYNC_UPDATE) {
                        syncState = SyncAction.SYNC_UPDATE;
                        resultMessage();
                    }
                    break;
                case 2:
                    // Code 2 returns here, so the push dialog stays open.
                    return;
                default:
                    resultMessage();
                    break;
            }
            // Reached by every code except 2.
            pushSetupDialog.dismiss();
        }
    };

    /**
     * Merges the first pending request whose parentId equals the key into friendsTable, with the
     * primary mail as its serverId. Only the first match is handled.
     */
    private void AddMemberCheck(String szParentId, int nSyncStatus) {
        // Nothing is merged until RestSync has made a syncer, or while the application holds no
        // friends table.
        if(contactSyncer == null) {
            return;
        }

        GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();
        if(oApplication.friendsTable == null) {
            return;
        }
        // Matching compares parentId with each pending request's parentId. displayContacts sets
        // that value before inserting: first the contact's original serverId, then, when the
        // contact has phones, its normalised primary phone.
        ArrayList<SyncRecord> SyncArray = contactSyncer.GetRequestArray();
        for(SyncRecord record : SyncArray) {
            if(szParentId.compareTo(record.m_key.parentId) != 0) {
                continue;
            }
            Contact member = (Contact) record;
            ArrayList<PhoneEntry> mainMails = member.emails;
            if(mainMails.size() > 0) {
                record.m_key.serverId = getPrimaryMail(mainMails, mainMails.get(0).value);
            }
            // A status of 0 is stored as SYNC_EXISTS's ordinal.
            if(nSyncStatus == 0) {
                nSyncStatus = SyncAction.SYNC_EXISTS.ordinal();
            }
            member.syncStatus = nSyncStatus;
            oApplication.friendsTable.addRecord(member);
            break;
        }
    }

    /**
     * Builds the dialogs, permission checkboxes and buttons, then picks the screen state. Every
     * checkbox starts checked. The push, calendar, contacts, phone, accounts and location boxes
     * are hidden. Below Android 6.0 (M), which has no runtime permission requests, the storage,
     * camera and audio boxes are hidden too. A box whose permission is already granted is disabled
     * but stays checked, so requestPermissionsThenSync still includes it in its request.
     */
    private void InitialLoad() {
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
        waitDialog.setCancelable(false);

        lockProgressBar = (ScreenLockProgressBar)findViewById(R.id.progress);
        lockProgressBar.setVisibility(View.INVISIBLE);

        titleView = (TextView)findViewById(R.id.gd_text);
        titleView.setText(getString(R.string.TITLE_PERMISSIONS));
        messageView = (TextView)findViewById(R.id.gd_message);
        messageView.setText(getString(R.string.MSG_NEED_PERMISSIONS));

        pushCheckBox = (CheckBox)findViewById(R.id.push_checkbox);
        pushCheckBox.setChecked(true);
        recordCheckBox = (CheckBox)findViewById(R.id.record_checkbox);
        recordCheckBox.setChecked(true);
        storageCheckBox = (CheckBox)findViewById(R.id.storage_checkbox);
        storageCheckBox.setChecked(true);
        cameraCheckBox = (CheckBox)findViewById(R.id.camera_checkbox);
        cameraCheckBox.setChecked(true);
        calendarCheckBox = (CheckBox)findViewById(R.id.calendar_checkbox);
        calendarCheckBox.setChecked(true);
        contactCheckBox = (CheckBox)findViewById(R.id.contact_checkbox);
        contactCheckBox.setChecked(true);
        phoneStatusCheckBox = (CheckBox)findViewById(R.id.phonestatus_checkbox);
        phoneStatusCheckBox.setChecked(true);
        accountsCheckBox = (CheckBox)findViewById(R.id.accounts_checkbox);
        accountsCheckBox.setChecked(true);
        locationCheckBox = (CheckBox)findViewById(R.id.location_checkbox);
        locationCheckBox.setChecked(true);

        pushCheckBox.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            recordCheckBox.setVisibility(View.GONE);
            storageCheckBox.setVisibility(View.GONE);
            cameraCheckBox.setVisibility(View.GONE);
        }
        calendarCheckBox.setVisibility(View.GONE);
        contactCheckBox.setVisibility(View.GONE);
        phoneStatusCheckBox.setVisibility(View.GONE);
        accountsCheckBox.setVisibility(View.GONE);
        locationCheckBox.setVisibility(View.GONE);

        if(PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            recordCheckBox.setEnabled(false);
        }
        if(PermissionUtils.checkPermission(this, Manifest.permission.CAMERA)) {
            cameraCheckBox.setEnabled(false);
        }
        if(PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            storageCheckBox.setEnabled(false);
        }

        // for initial Push device register.
        commandLayout = (LinearLayout)findViewById(R.id.command_layout);
        // Register registers the device for push while the push box is checked and unregisters it
        // otherwise. Close skips the push step and goes straight to the contact step.
        registerButton = (Button)findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pushCheckBox.isChecked()){
                    PushRegister();
                }
                else {
                    startPushUnchecked();
                }
            }
        });
        closeButton = (Button)findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                contactSync();
            }
        });

        commandLayout.setVisibility(View.GONE);
        retryLayout = (LinearLayout)findViewById(R.id.retry_layout);

        // Retry requests the checked permissions; exit closes the screen.
        retryButton = (Button)findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestPermissionsThenSync();
            }
        });
        exitButton = (Button)findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitActivity();
            }
        });

        GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();

        // A member who is not yet assigned keeps the retry layout: offline the retry button is
        // relabelled, and online a register dialog appears. An assigned member with a ready
        // account and a sync date of time 0 gets the register and close command layout in place of
        // retry. Otherwise an online device disables the push box and posts delayRunnable after
        // 100 ms. An assigned member who is offline and fails the second check keeps the default
        // layout.
        if(oApplication.getMemberAssign() != AssignStatus.ASSIGN.ordinal()) {
            if(!oApplication.IsOnline()) {
                pushCheckBox.setVisibility(View.GONE);
                retryButton.setText(R.string.confirm_title);
            }
            else {
                MemberRegisterMessage(getString(R.string.REGISTER_ASSING_MESSAGE));
            }
        }
        else if(oApplication.getMemberAssign() == AssignStatus.ASSIGN.ordinal() &&
                oApplication.isAccountReady() && oApplication.m_dtLastSync.getTime() == 0L) {
            retryButton.setVisibility(View.INVISIBLE);
            commandLayout.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        }
        else if (oApplication.IsOnline()){
            pushCheckBox.setEnabled(false);
            handler = new Handler();
            handler.postDelayed(delayRunnable, 100L);
        }
    }

    /**
     * Deletes the member's "<nickname>.dat" file, then shows szMessage. The confirm button only
     * closes the dialog. The retry button opens RetryMemberRequestPage for a result, passing the
     * nickname as the "Nickname" extra.
     */
    private void MemberRegisterMessage(String szMessage) {
        GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();
        String szDatFile = String.format("%s.dat", CommonVariables.m_szNickName);
        CommonVariables.deleteFilename(szDatFile, false);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_title))
                .setMessage(szMessage)
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getString(R.string.RETRY_MEMBER_REGISTER), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AsyncSplashActivity.this, RetryMemberRequestPage.class);
                        GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();
                        intent.putExtra("Nickname", CommonVariables.m_szNickName);
                        startActivityForResult(intent, 0);
                    }
                })
                .show();
    }

    /**
     * Starts device registration and keeps the progress dialog in pushSetupDialog. onPushResult
     * dismisses it on failure and pushCallback dismisses it otherwise, so it must exist before
     * either runs.
     */
    private void PushRegister() {
        GCMIntentService.registerPush(getBaseContext(), this);
        pushSetupDialog = new PushDeviceProgressDialog(this);
        pushSetupDialog.show();
    }

    /**
     * Creates a new syncer that reports to syncHandler, points it at the "Friends" service login
     * and resets syncCount. This must run before InsertRecords, and AddMemberCheck merges nothing
     * until it has run.
     */
    private void RestSync() {
        contactSyncer = new ContactsSyncer(syncHandler);
        GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();
        contactSyncer.SetConnectPoint(oApplication.GetServiceLoginInfo("Friends", false));
        syncCount = 0;
    }

    /**
     * Clamps a negative accountResetCount to 0. It then stores the navigation time under
     * "AsyncNavigate", loads member info if none is held, reapplies the current auth record, and
     * replaces this screen with the main one.
     */
    private void navigateToMain(){
        int resultCode;

        resultCode = 1;
        Log.d(".............", String.format("RESULT %d", resultCode));
        GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();
        Log.d(".............", String.format("ResetAccount Navigate %d", oApplication.accountResetCount));
        if(oApplication.accountResetCount < 0) {
            oApplication.accountResetCount = 0;
        }
        oApplication.m_dtAsyncNavigate = new java.sql.Date(System.currentTimeMillis());
        oApplication.SetStorageEditLong("AsyncNavigate", oApplication.m_dtAsyncNavigate.getTime());
        // Member info is loaded by nickname only when none is held.
        if(oApplication.memberInfo == null) {
            oApplication.loadMemberInfo(CommonVariables.m_szNickName);
        }
        oApplication.setAuthRecord(oApplication.getAuthRecord(), false);
        startActivity(new Intent(this, StoryRecorderMainActivity.class));
        // finish() drops this screen from the back stack, so back from the main screen does not
        // return here.
        finish();
        resultCode = 3;
        Log.d(".............", String.format("RESULT %d", resultCode));
    }

    private void saveSyncDateAndNavigate() {
        saveSyncDate();
        navigateToMain();
    }

    /**
     * The same flow as PushRegister, but it unregisters the device; the same dialog field is
     * shared with onPushResult and pushCallback.
     */
    private void startPushUnchecked() {
        GCMIntentService.unregisterPush(getBaseContext(), this);
        pushSetupDialog = new PushDeviceProgressDialog(this);
        pushSetupDialog.show();
    }

    /**
     * With a sync date of time 0, this asks whether to upload contacts now. Confirm runs
     * taskContacts; the later button opens the main screen without saving a sync date. With a
     * stored date it goes straight to the main screen. The close button and resultMessage() both
     * call this.
     */
    private void contactSync() {
        CommonVariables oApplication = (GlobalVelrirel) getApplicationContext();
        Log.d(".............", String.format("PUSH TOKEN -> %d", 0));
        if(oApplication.m_dtLastSync.getTime() == 0L) {
            Log.d(".............", String.format("PUSH TOKEN -> %d", 1));
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.TITLE_CONTACT_SYNC_LOAD))
                    .setMessage(getString(R.string.HELP_CONTACT_UPLOAD_MESSAGE))
                    .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            taskContacts();
                        }
                    })
                    .setNegativeButton(getString(R.string.RECORD_AFTER), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            navigateToMain();
                        }
                    })
                    .show();
        }
        else {
            Log.d(".............", String.format("PUSH TOKEN -> %d", 2));
            navigateToMain();
        }
    }

    /**
     * Runs on the Timer thread started by taskContacts. Without contacts permission, or when no
     * contacts are read, it ends as a sync of 0, which saves the sync date and opens the main
     * screen.
     */
    private void displayContacts() {
        if(!PermissionUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
            resultMessage(0);
            return;
        }
        ContactsHelper helper = new ContactsHelper();
        ArrayList<SyncRecord> ContactArray = helper.GetContacts(getContentResolver(), false);
        ArrayList<SyncRecord> authorizedArray = new ArrayList<>();
        if(ContactArray == null) {
            resultMessage(0);
        }
        else {
            String country = getResources().getConfiguration().locale.getCountry();
            String szContryCode = PhoneUtils.getPhone(country);
            GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();
            for (SyncRecord record : ContactArray) {
                Contact member = (Contact) record;
                ArrayList<PhoneEntry> mainMails = member.emails;
                ArrayList<PhoneEntry> mainPhones = member.phones;
                // Contacts with neither a mail nor a phone are skipped.
                if (mainMails.size() > 0 || mainPhones.size() > 0) {
                    // The original serverId moves to parentId. The new serverId is the primary
                    // mail, or the primary phone when there is no mail, so the mail wins when both
                    // exist.
                    record.m_key.parentId = record.m_key.serverId;
                    if (mainMails.size() > 0) {
                        record.m_key.serverId = getPrimaryMail(mainMails, mainMails.get(0).value);
                    }
                    else if (mainPhones.size() > 0) {
                        record.m_key.serverId = getPrimaryPhone(mainPhones, mainPhones.get(0).value, szContryCode);
                    }
                    long nInsert = oApplication.friendsTable.addRecord(member);
                    // Only rows the table reports as inserted, with a positive result, count
                    // toward authorizedArray, and that count decides whether the syncer runs.
                    if(nInsert > 0) {
                        authorizedArray.add(record);
                    }
                    // The parentId is replaced only after the row is added to friendsTable, so the
                    // table keeps the old serverId while the records sent to the syncer carry the
                    // normalised phone.
                    if(mainPhones.size() > 0) {
                        record.m_key.parentId = getPrimaryPhone(mainPhones, record.m_key.parentId, szContryCode);
                    }
                    Log.d("............", String.format("INSERT %s (%s) %s -> %d %d", record.m_key.serverId, record.m_key.parentId, member.displayName, mainMails.size(), mainPhones.size()));
                }
            }
            // When at least one row was inserted, the whole ContactArray is sent, not only the
            // inserted rows; otherwise the flow ends as a sync of 0.
            if(authorizedArray.size() > 0) {
                RestSync();
                contactSyncer.InsertRecords(ContactArray);
            }
            else {
                resultMessage(0);
            }
        }
    }

    /**
     * Returns the first mail whose type is 0, or szMainValue when none has that type. Callers pass
     * the first mail as the default.
     */
    private String getPrimaryMail(ArrayList<PhoneEntry> mainMails, String szMainValue) {
        for(PhoneEntry mailEntry : mainMails) {
            if (mailEntry.type == 0) {
                szMainValue = mailEntry.value;
                break;
            }
        }
        return szMainValue;
    }

    /**
     * Picks the first cell phone, or else keeps szMainValue. When both the number and the country
     * code are non-empty, a leading 0 is swapped for the country code. Every non-digit is then
     * stripped. Example with country code "44": "07700 900-123" becomes "447700 900-123", then
     * "447700900123".
     */
    private String getPrimaryPhone(ArrayList<PhoneEntry> mainPhones, String szMainValue, String countryCode) {
        for(PhoneEntry phoneEntry : mainPhones) {
            if (phoneEntry.type == PhoneType.CELL_PHONETYPE.ordinal()) {
                szMainValue = phoneEntry.value;
                break;
            }
        }
        if(!StringUtils.isEmpty(szMainValue)) {
            if (!StringUtils.isEmpty(countryCode)) {
                if(szMainValue.charAt(0) == '0') {
                    szMainValue = String.format("%s%s", countryCode, szMainValue.substring(1));
                }
            }
            szMainValue = szMainValue.replaceAll("[^0-9]","");
        }
        return szMainValue;
    }

    /**
     * Finishes the push step. In SYNC_UPDATE with pushInfo set, it copies pushInfo.enabled to
     * pushCheck. When enabled it stores the token as "PushToken" and deletes the nickname .dat
     * file; when not, it clears "PushToken". It then stores "PushCheck", commits and moves on to
     * contactSync. Any other state shows the push failure dialog.
     */
    private void resultMessage() {
        if(syncState == SyncAction.SYNC_UPDATE) {
            GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();
            SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            Log.d(".............", String.format("..PUSH CHNNEL %s -> %s -> %s", pushInfo.enabled ? "true" : "false",
                    oApplication.pushToken != null ? "***" : null, pushInfo.token != null ? "***" : null));
            if (pushInfo != null) {
                Log.d(".............", String.format("PUSH TOKEN %s -> %s -> %s", pushInfo.enabled ? "true" : "false",
                        oApplication.pushToken != null ? "***" : null, pushInfo.token != null ? "***" : null));
                oApplication.pushCheck = pushInfo.enabled;
                if(oApplication.pushCheck) {
                    oApplication.pushToken = pushInfo.token;
                    editor.putString("PushToken", oApplication.pushToken);
                    String szDatFile = String.format("%s.dat", CommonVariables.m_szNickName);
                    CommonVariables.deleteFilename(szDatFile, false);
                } else {
                    editor.putString("PushToken", null);
                }
                editor.putBoolean("PushCheck", oApplication.pushCheck);
                // commit() writes the preferences synchronously before the flow continues.
                editor.commit();
                contactSync();
            }
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.MSG_PUSHDEVICE_CHANGE_FAILED))
                    .setPositiveButton(getString(R.string.confirm_title), null)
                    .show();
        }
    }

    /**
     * Ends the contact step. A count of zero or more saves the sync date and opens the main
     * screen. A negative count shows a dialog that cannot be cancelled, whose button opens the
     * main screen without saving a sync date.
     */
    private void resultMessage(int nCount) {
        if(waitDialog != null) {
            waitDialog.dismiss();
        }
        if(nCount >= 0) {
            saveSyncDate();
        }
        else if(nCount < 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.MSG_CONTACT_SYNC_FAILED))
                    .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            navigateToMain();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        navigateToMain();
    }

    /**
     * Shows the wait dialog and runs displayContacts once on a Timer thread after 500 ms. The
     * finally block cancels the timer so its thread ends even when displayContacts throws.
     */
    private void taskContacts() {
        waitDialog.show();
        final Timer timer = new Timer();
        contactsTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    displayContacts();
                } finally {
                    timer.cancel();
                }
            }
        };
        timer.schedule(contactsTask, 500);
    }

    /**
     * On Android 6.0 and later, this requests storage read and write, camera and audio for each
     * checked box, under request code 1; the answer arrives in onRequestPermissionsResult. With
     * nothing to request, or on older versions, it saves the sync date and opens the main screen
     * directly.
     */
    private void requestPermissionsThenSync(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            java.util.ArrayList<String> PermissionPolicy = new java.util.ArrayList<>();
            if(storageCheckBox.isChecked()) {
                PermissionPolicy.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                PermissionPolicy.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(cameraCheckBox.isChecked()) {
                PermissionPolicy.add(Manifest.permission.CAMERA);
            }
            if(recordCheckBox.isChecked()) {
                PermissionPolicy.add(Manifest.permission.RECORD_AUDIO);
            }
            if(PermissionPolicy.size() > 0) {
                Log.d("........", String.format("PermissionPolicy -> (%d)", 1));
                String[] stringArray = new String[PermissionPolicy.size()];
                this.requestPermissions(PermissionPolicy.toArray(stringArray), 1);
            }
            else {
                saveSyncDateAndNavigate();
            }
        }
        else {
            saveSyncDateAndNavigate();
        }
    }

    private void exitActivity() {
        finish();
    }

    /**
     * Stamps m_dtLastSync with the current time and commits it as "SyncDate". contactSync and
     * InitialLoad treat a time of 0 as no sync yet.
     */
    private void saveSyncDate() {
        CommonVariables oApplication = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        oApplication.m_dtLastSync = new java.sql.Date(System.currentTimeMillis());
        editor.putLong("SyncDate", oApplication.m_dtLastSync.getTime());
        editor.commit();
    }

    /**
     * The device token from GCMIntentService: on success it goes to the server with the push box's
     * choice; a failure shows the error.
     */
    public void onPushResult(String szPushDeviceToken, boolean bSuccess) {
        // Success goes on with the push box's checked state; only the failure branch dismisses
        // pushSetupDialog here.
        if (bSuccess)
            sendPushRequest(szPushDeviceToken, pushCheckBox.isChecked());
        else {
            pushSetupDialog.dismiss();
            resultMessage();
        }
    }

    /**
     * Resets syncState so pushCallback can move it to SYNC_UPDATE once. When enabled, it builds a
     * GCM PushInfo for the token, which resultMessage() later saves, and starts the server request
     * with pushCallback. When disabled it only dismisses the wait dialog and builds no PushInfo.
     */
    public void sendPushRequest(String szPushDeviceToken, boolean bEnabled) {
        syncState = SyncAction.SYNC_EXISTS;
        if(bEnabled) {
            pushInfo = new PushInfo();
            pushInfo.platform = PushPlatform.GCM;
            pushInfo.token = szPushDeviceToken;
            pushInfo.enabled = bEnabled;
            CommonVariables oApplication = (GlobalVelrirel) getApplicationContext();
            pushSetupDialog.SetRequest("Service", CommonVariables.DEFAULT_SERVICENAME, szPushDeviceToken, bEnabled);
            pushSetupDialog.StartPushDevice(oApplication.getAuthRecord(), pushCallback);
        }
        else {
            waitDialog.dismiss();
        }
        // The token is logged only as "***" or null.
        Log.d(".............", String.format("PUSH RestPushRequset %s -> %s", bEnabled ? "true" : "false",
                szPushDeviceToken != null ? "***" : null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restore before the application has loaded closes the screen instead of building it.
        if (savedInstanceState != null) {
            if(!CommonVariables.IsApplicationLoaded) {
                finish();
                return;
            }
        }
        setContentView(R.layout.with_contact_async_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        InitialLoad();
    }

    /**
     * Removes the pending exitRunnable and calls RestInterrupt on a syncer that was created, both
     * before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if(handler != null) {
            handler.removeCallbacks(exitRunnable);
        }
        if(contactSyncer != null) {
            contactSyncer.RestInterrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen through exitActivity without saving a sync date.
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("........", String.format("PermissionPolicy -> %d %d", requestCode, grantResults.length));
        // Any denied permission in request 1 shows one toast, whatever the number of denials.
        if(requestCode == 1) {
            for(int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.MSG_NEED_PERMISSIONS, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
        // Whatever the request code or grant results, the flow then saves the sync date and opens
        // the main screen.
        saveSyncDateAndNavigate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
