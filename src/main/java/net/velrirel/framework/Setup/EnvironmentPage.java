/*
 * Settings screen that loads current values from the application object into checkboxes, spinners
 * and text fields, then writes changes to both the application fields and the default
 * SharedPreferences file. Sound, SSL, content options, temporary action, record timeout and
 * background type are saved as soon as they change. Language, record count, notify minutes,
 * company, REST URL, push and display colour are held in this activity's fields until the save
 * menu item runs SetStorageSetting. A push change runs through a PushDeviceProgressDialog,
 * pushCallback and resultMessage, which stores the outcome and closes the page. Withdrawal posts a
 * PROHIBIT request whose replies reach the mAfterDown handler, which can lead to clearing
 * preferences and ResetAccount.
 */
package net.velrirel.framework.Setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.file.ProgressCallback;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.auth.AssignStatus;
import shared.core.sync.push.PushInfo;
import shared.core.sync.push.PushPlatform;
import activesync.settings.RestConnection;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.calendar.AccountInfo;
import net.velrirel.framework.calendar.CalendarAccountHelper;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.PropertyEntry;
import net.velrirel.framework.colorpicker.ColorSelectorView;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.eboard.PauseFlags;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.GCMIntentService;
import net.velrirel.story.recorder.R;

public class EnvironmentPage extends AppCompatActivity {
    /**
     * Constant flag, read only when choosing the company field's visibility in displayInit.
     */
    private static final boolean bTrial = false;

    private Button withdrawButton;
    /**
     * Taken from the "Withdraw" intent extra in onCreate before displayInit runs, so displayInit
     * can decide whether the withdraw layout is shown.
     */
    private boolean bWithdraw = false;

    private TitleTextEdit restEdit = null;
    private TitleTextEdit companyEdit = null;

    private CheckBox sslCheck = null;
    private CheckBox pushCheck = null;
    private CheckBox soundCheck = null;

    private CheckBox pauseCheck = null;
    private CheckBox erazeCheck = null;
    private CheckBox soundDisableCheck = null;
    private CheckBox dismissCheck = null;
    private CheckBox temporaryCheck = null;

    private TitleSpinner languageSpinner = null;
    private TitleSpinner periodSpinner = null;
    private TitleSpinner calendarSpinner = null;
    private TitleSpinner recordSpinner = null;
    private TitleSpinner internalSpinner = null;
    private TitleSpinnerHorizontal timeSpinner = null;

    private TitleSpinnerHorizontal backgroundSpinner = null;
    private Button colorButton = null;
    private TextView colorTextView = null;
    /**
     * Starts at 0 and changes only in the background spinner listener, which persists the selected
     * entry whenever its value differs from this field. So the first selection event after setup
     * rewrites the stored value whenever the selected entry's value is not 0.
     */
    private int nBackgroundImageType;

    private RestConnection restConnect;

    /**
     * Built by RestRequest(String, boolean) only when registration is being enabled, and read by
     * resultMessage to store the token and the registered state.
     */
    private PushInfo pushRecord;
    /**
     * Created anew by waitRegister before each push register or unregister. pushCallback and
     * RestRequest(String, boolean) dismiss it, and the save menu item checks whether it is still
     * showing before closing the page.
     */
    private PushDeviceProgressDialog waitDialog;

    /**
     * Built on first use by colorSelector() and reused afterwards, so the same ColorSelectorView
     * and listener serve every later opening.
     */
    private AlertDialog colorSelector;
    /**
     * Assigned in displayInit and handed to the ColorSelectorView when the colour dialog is first
     * built, so it must be set before the colour button can first be used.
     */
    private View.OnClickListener mClickListener;

    private ProgressDialog resetDialog;
    private ProgressDialog withdrawDialog;

    /**
     * Created in ResetAccount on the UI thread, so runnables posted from the progress worker
     * thread run on the main looper, where the dialog may be updated.
     */
    private Handler updateBarHandler;

    /**
     * Colour picked in the dialog but not yet saved; SetStorageSetting writes it only when it
     * differs from the application's value.
     */
    public int nDisplayBackgroundColor = Color.TRANSPARENT;
    /**
     * Written by pushCallback before it calls resultMessage: true on a reported success, false on
     * any other final result.
     */
    private boolean m_bPushDeviceChanged = false;

    /**
     * Account list behind the calendar spinner, in the same order as the adapter's names, so a
     * spinner index maps straight to an entry. It stays null until setCalendarSpinner loads it.
     */
    private ArrayList<AccountInfo> calendarAccountList = null;
    /**
     * Entries from the record-timeout resource; the time spinner listener maps a selected index to
     * an entry's value through this list.
     */
    private ArrayList<PropertyEntry> timeouts = null;
    /**
     * Entries from the background-type resource; the background spinner listener maps an index to
     * its value through this list.
     */
    private ArrayList<PropertyEntry> backgroundRecords = null;

    /////  Push Device Change
    ProgressCallback pushCallback = new ProgressCallback() {
        @Override
        public void ResponceInterface(int size, int position, int nFlag) {
            // Flag 1 is a success and flag 2 an interim report that is ignored. Any other value
            // counts as a failure. Only the final results dismiss the wait dialog and go on to
            // resultMessage, which closes the page.
            switch (nFlag) {
                case 1:
                    waitDialog.dismiss();
                    m_bPushDeviceChanged = true;
                    break;
                case 2:
                    // still in progress, no result yet
                    return;
                default:
                    waitDialog.dismiss();
                    m_bPushDeviceChanged = false;
            }
            resultMessage();
        }
    };

    /**
     * Requests both calendar permissions with request code 0 when either one is missing.
     * onRequestPermissionsResult matches that code and fills the spinner once the grant arrives.
     * When both are already granted, the spinner is filled straight away.
     */
    private void CheckCalendarAccount() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
            return;
        }
        setCalendarSpinner(calendarSpinner.getSpinner());
    }

    private boolean m_bProhibitMember = false;
    /**
     * Receives replies from the RestConnection created in RestRequest(). A code of 1 shows the
     * progress dialog. A code of 0 or below dismisses it and shows the outcome. A code of 2 may
     * mark the prohibition as done. Any other positive code falls into the default branch and
     * returns without acting; for example, 3 returns there.
     */
    Handler mAfterDown = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    withdrawDialog.show();
                    return;
                case 0:
                default:
                    if (msg.what > 0) {
                        return;
                    }
                    withdrawDialog.dismiss();
                    resultWithdrawMessage();
                    return;
                case 2:
                    // Only a SYNC_UPDATE whose record key has type 1 counts as a successful
                    // prohibition. It wipes the stored preferences, sets m_bProhibitMember for
                    // resultWithdrawMessage and flags the login settings as changed. Case 2 does
                    // not dismiss the dialog; a later 0 or negative code is what shows the result.
                    if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
                        SyncRecord syncRecord = (SyncRecord) msg.obj;
                        if (syncRecord.m_key.type == 1) {
                            ClearStorageSetting();
                            m_bProhibitMember = true;
                            ((GlobalVelrirel)getApplicationContext()).loginSettingsChanged = true;
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Removes every key in the default preference file and commits synchronously. The application
     * object's in-memory fields are left as they were.
     */
    private void ClearStorageSetting() {
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Starts push registration, passing this activity together with the base context.
     */
    private void PushRegister() {
        GCMIntentService.registerPush(getBaseContext(), this);
    }

    /**
     * Runs two threads. One advances a progress bar, and the other performs the account reset. The
     * bar thread steps by 2 every 100 ms, so it reaches 100 on its own after about 50 steps,
     * roughly five seconds. The reset thread can jump it to 100 sooner. Either way, the bar thread
     * dismisses the dialog and finishes the activity.
     */
    private void ResetAccount() {
        updateBarHandler = new Handler();
        resetDialog = new ProgressDialog(this);
        resetDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
        resetDialog.setCancelable(false);
        resetDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        resetDialog.setProgress(0);
        resetDialog.setMax(100);
        resetDialog.show();

        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // Checked before sleeping, so a jump to 100 made by the reset thread ends
                        // the loop on the next pass.
                        if (resetDialog.getProgress() >= resetDialog.getMax()) {
                            resetDialog.dismiss();
                            finish();
                            return;
                        }
                        Thread.sleep(100);
                        // The increment is posted to the UI thread rather than applied here, so
                        // the check just below may still see the value from before this post has
                        // run. The check at the top of the next pass catches it.
                        updateBarHandler.post(new Runnable() {
                            public void run() {
                                resetDialog.incrementProgressBy(2);
                            }
                        });
                        if (resetDialog.getProgress() == resetDialog.getMax()) {
                            resetDialog.dismiss();
                            finish();
                        }
                        continue;
                    }catch(Exception e) {
                        return;
                    }
                }
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                try {
                    GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
                    app.resetAccount();
                    app.loginSettingsChanged = true;
                    // Forcing the bar to its maximum tells the bar thread that the reset is done.
                    // If resetAccount throws, this line is skipped and the exception is swallowed,
                    // so the bar still fills by time alone.
                    resetDialog.setProgress(100);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Sets the button's background and keeps nDisplayBackgroundColor in step with it.
     */
    private void SetColorLesson(int color) {
        nDisplayBackgroundColor = color;
        colorButton.setBackgroundColor(color);
    }

    /**
     * Saves the company text only when it differs from the application's value. The commit runs
     * even when nothing was put.
     */
    private void SetCompanyName() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (app.company.compareTo(companyEdit.getText()) != 0) {
            app.company = companyEdit.getText();
            editor.putString("Company", app.company);
        }
        editor.commit();
    }

    private int m_nLanguage;
    /**
     * m_nLanguage holds the code value the language spinner listener got from the code table, not
     * a spinner position.
     */
    private void SetLanguage() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (app.language != m_nLanguage) {
            app.language = m_nLanguage;
            editor.putInt("Language", m_nLanguage);
        }
        editor.commit();
    }

    private int  m_nNotifyMinutes;
    private void SetNotifyMinutes() {
        // GlobalVelrirel is assigned to a CommonVariables variable, so it is a CommonVariables,
        // and the notify and record fields live there.
        CommonVariables app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (app.m_nNotifyMinutes != m_nNotifyMinutes) {
            app.m_nNotifyMinutes = m_nNotifyMinutes;
            editor.putInt("NotifyMinutes", m_nNotifyMinutes);
        }
        editor.commit();
    }

    /**
     * Only starts registration or unregistration. pushCheck and PushCheck are saved later by
     * resultMessage, once the callback reports.
     */
    private void SetPushCheck() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (app.pushCheck != pushCheck.isChecked()) {
            waitRegister();
            if (pushCheck.isChecked()) {
                PushRegister();
            } else {
                UnPushRegister();
            }
        }
        // No value is put into this editor here, so this commit stores nothing. The push state is
        // saved by resultMessage.
        editor.commit();
    }

    private int m_nReceiveRecords;
    private void SetReceiveRecord() {
        CommonVariables app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // m_nReceiveRecords is the number parsed from the chosen entry of the records array, not a
        // spinner index.
        if (app.m_nReceiveRecords != m_nReceiveRecords) {
            app.m_nReceiveRecords = m_nReceiveRecords;
            editor.putInt("ReceiveRecords", m_nReceiveRecords);
        }
        editor.commit();
    }

    /**
     * Unlike the REST URL step in SetStorageSetting, this method does not set
     * loginSettingsChanged.
     */
    private void SetRestUrl() {
        CommonVariables app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (app.m_szRestUrl.compareTo(restEdit.getText()) != 0) {
            app.m_szRestUrl = restEdit.getText();
            editor.putString("RestUrl", app.m_szRestUrl);
        }
        editor.commit();
    }

    /**
     * Holds the internal spinner's position index as set by its listener, starting from the
     * application's collaboration option in displayRecord.
     */
    private int m_nCollaborationOption;
    private void SetSSLCheck() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Saves only when the checkbox differs from the application's value.
        if (app.sslCheck != sslCheck.isChecked()) {
            app.sslCheck = sslCheck.isChecked();
            editor.putBoolean("SSLCheck", app.sslCheck);
        }
        editor.commit();
    }

    private void SetSoundCheck() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (app.soundCheck != soundCheck.isChecked()) {
            app.soundCheck = soundCheck.isChecked();
            editor.putBoolean("SoundCheck", app.soundCheck);
        }
        editor.commit();
    }

    private int m_nContentMakeOption;
    /**
     * Handles the save menu item. Each pending value is compared with the application field, and
     * only the differences are written to the application and put in one editor. The changes are
     * committed together at the end. A push difference starts asynchronous registration instead of
     * storing anything. The display colour goes through SetStorageEditInt rather than this editor.
     */
    private void SetStorageSetting() {

        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // REST URL
        if (app.m_szRestUrl.compareTo(restEdit.getText()) != 0) {
            app.m_szRestUrl = restEdit.getText();
            editor.putString("RestUrl", app.m_szRestUrl);
            // A changed REST URL sets loginSettingsChanged so other code can act on the new endpoint.
            app.loginSettingsChanged = true;
        }

        // COMPANY NAME
        if (app.company.compareTo(companyEdit.getText()) != 0) {
            app.company = companyEdit.getText();
            editor.putString("Company", app.company);
        }

        // RECEIVE RECORDS
        if (app.m_nReceiveRecords != m_nReceiveRecords) {
            app.m_nReceiveRecords = m_nReceiveRecords;
            editor.putInt("ReceiveRecords", m_nReceiveRecords);
        }

        // NOTIFY MINUTES
        if (app.m_nNotifyMinutes != m_nNotifyMinutes) {
            app.m_nNotifyMinutes = m_nNotifyMinutes;
            editor.putInt("NotifyMinutes", m_nNotifyMinutes);
        }

        // SSL CHECK
        if (app.sslCheck != sslCheck.isChecked()) {
            app.sslCheck = sslCheck.isChecked();
            editor.putBoolean("SSLCheck", app.sslCheck);
        }

        // PUSH CHECK
        if (app.pushCheck != pushCheck.isChecked()) {
            // The wait dialog must exist before registration starts, because RestRequest(String,
            // boolean) and pushCallback both use it.
            waitRegister();
            if (pushCheck.isChecked()) {
                PushRegister();
            } else {
                UnPushRegister();
            }
        }

        // SOUND CHECK
        if (app.soundCheck != soundCheck.isChecked()) {
            app.soundCheck = soundCheck.isChecked();
            editor.putBoolean("SoundCheck", app.soundCheck);
        }

        // LANGUAGE
        if (app.language != m_nLanguage) {
            app.language = m_nLanguage;
            editor.putInt("Language", m_nLanguage);
        }

        // Rebuilt from the four checkboxes rather than from what their click handlers stored. Here
        // pauseCheck adds only POUP_PAUSE, while its click handler sets POUP_PAUSE and
        // PAUSE_DISMISS together. With dismissCheck hidden and unchecked, checking pause and then
        // saving therefore stores POUP_PAUSE alone.
        m_nContentMakeOption = 0;
        if(pauseCheck.isChecked())
            m_nContentMakeOption |= PauseFlags.POUP_PAUSE;
        if (erazeCheck.isChecked())
            m_nContentMakeOption |= PauseFlags.ERAZE_PAUSE;
        if(soundDisableCheck.isChecked())
            m_nContentMakeOption |= PauseFlags.PAUSE_SOUND_DISABLE;

        if(dismissCheck.isChecked())
            m_nContentMakeOption |= PauseFlags.PAUSE_DISMISS;

        Log.d(".........", String.format("CONTENT OPTIONS : %x %x", app.m_nContentMakeOption, m_nContentMakeOption));

        if(app.m_nContentMakeOption != m_nContentMakeOption) {
            app.m_nContentMakeOption = m_nContentMakeOption;
            editor.putInt("ContentMakeOptions", m_nContentMakeOption);
        }

        // The colour is persisted through the application's helper rather than this editor, then
        // mirrored into the in-memory field.
        if(app.m_nDisplayBackgroundColor != nDisplayBackgroundColor) {
            app.SetStorageEditInt("DisplayBackgroundColor", nDisplayBackgroundColor);
            app.m_nDisplayBackgroundColor = nDisplayBackgroundColor;
        }

        editor.commit();
    }

    private void UnPushRegister() {
        GCMIntentService.unregisterPush(getBaseContext(), this);
    }

    /**
     * Builds the dialog only once. The positive button has an empty handler, so it simply closes
     * the dialog. A swatch click closes it through mClickListener instead.
     */
    private void colorSelector() {
        if(colorSelector == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ColorSelectorView colorSelectorView = new ColorSelectorView(this);
            colorSelectorView.setClickListner(mClickListener);
            builder.setTitle(R.string.COLOR_SELECTOR)
                    .setView(colorSelectorView)
                    .setPositiveButton(getString(R.string.close_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            colorSelector = builder.create();
        }
        colorSelector.show();
    }

    /**
     * Finds every control, wires its listeners and fills the spinners with their choices. It must
     * run before displayRecord, which writes into these same views. Many controls are hidden here
     * but still hold state that the save paths read.
     */
    private void displayInit() {

        // Keeps the soft keyboard hidden when the page opens, even though text fields are present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        restEdit = (TitleTextEdit) findViewById(R.id.connect_edit);
        restEdit.setTitle(getString(R.string.CONNECT_RESTURL_TITLE));
        restEdit.setVisibility(View.GONE);
        sslCheck = (CheckBox) findViewById(R.id.ssl_checkbox);
        sslCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setSslCheck();
            }
        });

        pushCheck = (CheckBox) findViewById(R.id.push_checkbox);
        pushCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setPushCheck();
            }
        });
        pushCheck.setVisibility(View.GONE);

        soundCheck = (CheckBox) findViewById(R.id.sound_checkbox);
        soundCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setSoundCheck();
            }
        });
        soundCheck.setVisibility(View.GONE);

        calendarSpinner = (TitleSpinner) findViewById(R.id.calendar_select);
        calendarSpinner.setTitle(getString(R.string.LOCAL_CALENDAR_ACCOUNT));
        Log.d("........", String.format("ENVIRONMENT %d", 1));
        calendarSpinner.setVisibility(View.GONE);

        internalSpinner = (TitleSpinner) findViewById(R.id.record_internal);
        internalSpinner.setTitle(getString(R.string.INTERNAL_RECORDS_TITLE));
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();

        // Fills the internal spinner and starts m_nCollaborationOption at the application's value.
        // A value of 0 disables the spinner.
        setInternalSpinner(internalSpinner.getSpinner(), app.collaborationOption);
        internalSpinner.setVisibility(View.GONE);

        Log.d("........", String.format("ENVIRONMENT %d", 2));
        recordSpinner = (TitleSpinner) findViewById(R.id.record_spinner);
        recordSpinner.setTitle(getString(R.string.RECEIVE_RECORDS_TITLE));
        setRecordSpinner(recordSpinner.getSpinner());

        Log.d("........", String.format("ENVIRONMENT %d", 3));
        periodSpinner = (TitleSpinner) findViewById(R.id.period_spinner);
        periodSpinner.setTitle(getString(R.string.RECEIVE_REPIOD_TITLE));
        setPeriodSpinner(periodSpinner.getSpinner());
        periodSpinner.setVisibility(View.GONE);

        Log.d("........", String.format("ENVIRONMENT %d", 4));
        languageSpinner = (TitleSpinner) findViewById(R.id.language_spinner);
        languageSpinner.setTitle(getString(R.string.LANGUAGE_TITLE));
        setLanguageSpinner(languageSpinner.getSpinner());
        languageSpinner.setVisibility(View.GONE);

        companyEdit = (TitleTextEdit) findViewById(R.id.company_edit);
        companyEdit.setTitle(getString(R.string.COMPANY_TITLE));
        // Both branches give GONE, so the company field is hidden whatever bTrial holds.
        // SetStorageSetting still compares its text on save.
        companyEdit.setVisibility(bTrial == true ? View.GONE : View.GONE);

        // Push and sound can be changed only while online with an assigned membership; otherwise
        // they are disabled and greyed. The SSL checkbox is hidden in both branches.
        if (app.IsOnline() && app.getMemberAssign() == AssignStatus.ASSIGN.ordinal()) {
            sslCheck.setVisibility(View.GONE);
            pushCheck.setEnabled(true);
            pushCheck.setTextColor(Color.BLACK);

            soundCheck.setEnabled(true);
            soundCheck.setTextColor(Color.BLACK);
        } else {
            sslCheck.setVisibility(View.GONE);
            pushCheck.setEnabled(false);
            pushCheck.setTextColor(Color.GRAY);

            soundCheck.setEnabled(false);
            soundCheck.setTextColor(Color.GRAY);
        }

        pauseCheck = (CheckBox) findViewById(R.id.pause_checkbox);
        pauseCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Pause sets or clears POUP_PAUSE and PAUSE_DISMISS together and persists the
                // result at once through setContentMakeOption.
                setContentMakeOption(pauseCheck.isChecked(), PauseFlags.POUP_PAUSE|PauseFlags.PAUSE_DISMISS);
            }
        });
        erazeCheck = (CheckBox) findViewById(R.id.eraze_checkbox);
        erazeCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setContentMakeOption(erazeCheck.isChecked(), PauseFlags.ERAZE_PAUSE);
            }
        });
        erazeCheck.setVisibility(View.GONE);

        LinearLayout backgroundLayout = (LinearLayout)findViewById(R.id.background_layout);
        backgroundLayout.setVisibility(View.GONE);

        colorTextView = (TextView)findViewById(R.id.color_title);
        colorButton = (Button)findViewById(R.id.color_button);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorSelector();
            }
        });
        // The pending colour starts equal to the stored one, so SetStorageSetting writes nothing
        // unless a swatch was picked.
        nDisplayBackgroundColor = app.m_nDisplayBackgroundColor;
        colorButton.setBackgroundColor(nDisplayBackgroundColor);
        mClickListener = (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A swatch's tag must be a colour string that Color.parseColor accepts, such as
                // "#FF0000", or parseColor throws. A null view skips the colour change but still
                // closes the dialog.
                if(v != null)
                    SetColorLesson(Color.parseColor((String) v.getTag()));
                colorSelector.dismiss();
            }
        });

        soundDisableCheck = (CheckBox) findViewById(R.id.click_sound_checkbox);
        soundDisableCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setContentMakeOption(soundDisableCheck.isChecked(), PauseFlags.PAUSE_SOUND_DISABLE);
            }
        });

        dismissCheck = (CheckBox) findViewById(R.id.auto_recovery_checkbox);
        dismissCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setContentMakeOption(dismissCheck.isChecked(), PauseFlags.PAUSE_DISMISS);
            }
        });
        dismissCheck.setVisibility(View.GONE);

        temporaryCheck = (CheckBox) findViewById(R.id.auto_temporary_checkbox);
        temporaryCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // displayRecord does not set this checkbox from the stored value, so it starts in
                // the layout's state. A click persists 1 or 0 through setTemporaryType.
                setTemporaryType(temporaryCheck.isChecked());
            }
        });

        timeSpinner = (TitleSpinnerHorizontal) findViewById(R.id.record_time_spinner);
        timeSpinner.setTitle(getString(R.string.RECORD_TIME_OUT_TITLE));
        // timeSpinner is assigned just above because setRecordSpinner(ContactField, Spinner, int)
        // positions it through this field.
        setRecordSpinner(ContactField.CONTENT_CATEGORY, timeSpinner.getSpinner(), CommonVariables.nLimitRecordMilliseconds);
        timeSpinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                adapterView.getItemAtPosition(index);
                // The index is checked against the list size before lookup. A change updates both
                // the stored preference and the static CommonVariables value. The spinner's first
                // selection event matches the current value, so it writes nothing.
                if(timeouts != null && timeouts.size() > index) {
                    PropertyEntry property = timeouts.get(index);
                    if(property.nValue != CommonVariables.nLimitRecordMilliseconds) {
                        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
                        app.SetStorageEditInt("LimitRecordMilliseconds", property.nValue);
                        CommonVariables.nLimitRecordMilliseconds = property.nValue;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        backgroundSpinner = (TitleSpinnerHorizontal) findViewById(R.id.record_background_spinner);
        backgroundSpinner.setTitle(getString(R.string.TITLE_BACKGROUND_SIZE_SELECT));
        // Loads background types from the XML resource into backgroundRecords and selects the
        // entry matching the application's current type.
        setBackgroundSpinner(backgroundSpinner, R.xml.backgroundtype, app.m_nBackgroundImageType);
        backgroundSpinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                adapterView.getItemAtPosition(index);
                Log.d("...........", String.format("BackgroundImageType : %d", nBackgroundImageType));
                if(backgroundRecords != null && backgroundRecords.size() > index) {
                    PropertyEntry property = backgroundRecords.get(index);
                    Log.d("...........", String.format("BackgroundImageType : %d %d", property.nValue, nBackgroundImageType));
                    if(property.nValue != nBackgroundImageType) {
                        nBackgroundImageType = property.nValue;
                        CommonVariables app = (CommonVariables) getApplicationContext();
                        app.SetStorageEditInt("BackgroundImageType", nBackgroundImageType);
                        app.m_nBackgroundImageType = nBackgroundImageType;
                        Log.d("...........", String.format("...BackgroundImageType : %d %d", property.nValue, nBackgroundImageType));
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // INVISIBLE keeps the spinner's space in the layout when the type is 0, while still hiding
        // it.
        backgroundSpinner.setVisibility(app.m_nBackgroundImageType == 0 ? View.INVISIBLE : View.VISIBLE);

        withdrawButton = (Button)findViewById(R.id.withdraw_button);
        // For a member who is not assigned, the button reads as a mail withdrawal;
        // withdrawalMember branches on the same status.
        if(app.getMemberAssign() != AssignStatus.ASSIGN.ordinal())
            withdrawButton.setText(getString(R.string.MEMBER_MAIL_WITHDRAWAL));
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdrawalMember();
            }
        });
        LinearLayout layout = (LinearLayout)findViewById(R.id.withdraw_layout);
        // The withdraw section appears only when the caller passed Withdraw=true.
        layout.setVisibility(bWithdraw == true ? View.VISIBLE:View.GONE);
    }

    /**
     * Copies the application's values into the pending fields and the controls. Spinner selections
     * come from setProperty. Language and service option are mapped through code-table positions,
     * while period and records are matched as decimal strings against their arrays.
     */
    private void displayRecord() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();

        m_nLanguage = app.language;
        m_nReceiveRecords = app.m_nReceiveRecords;
        m_nNotifyMinutes = app.m_nNotifyMinutes;
        m_nCollaborationOption = app.collaborationOption;
        m_nContentMakeOption = app.m_nContentMakeOption;

        restEdit.setContent(app.m_szRestUrl);
        companyEdit.setContent(app.company);
        sslCheck.setChecked(app.sslCheck);
        pushCheck.setChecked(app.pushCheck);
        soundCheck.setChecked(app.soundCheck);

        setProperty(ContactField.LANGUAGE, app.language, languageSpinner.getSpinner());
        setProperty(getResources().getStringArray(R.array.period), app.m_nNotifyMinutes, periodSpinner.getSpinner());
        setProperty(getResources().getStringArray(R.array.records), app.m_nReceiveRecords, recordSpinner.getSpinner());
        setProperty(ContactField.SERVICEOPTION, app.collaborationOption, internalSpinner.getSpinner());

        // Returns at once while calendarAccountList is null, which it is until setCalendarSpinner
        // has loaded accounts.
        setCalendarPosition(GlobalVelrirel.NO_ACCOUNT);

        m_nContentMakeOption = app.m_nContentMakeOption;
        Log.d(".........", String.format("CONTENT OPTIONS : %x", m_nContentMakeOption));
        // Each checkbox is checked only when all bits of its flag are set in the stored value.
        pauseCheck.setChecked((m_nContentMakeOption & PauseFlags.POUP_PAUSE) == PauseFlags.POUP_PAUSE );
        erazeCheck.setChecked((m_nContentMakeOption & PauseFlags.ERAZE_PAUSE) == PauseFlags.ERAZE_PAUSE );
        soundDisableCheck.setChecked((m_nContentMakeOption & PauseFlags.PAUSE_SOUND_DISABLE) == PauseFlags.PAUSE_SOUND_DISABLE );
        dismissCheck.setChecked((m_nContentMakeOption & PauseFlags.PAUSE_DISMISS) == PauseFlags.PAUSE_DISMISS );
    }

    /**
     * Loads the code table for the field and maps a display string back to its code value. The
     * language listener uses it on every selection, so the table is reloaded each time.
     */
    private int getProperty(ContactField code, String value) {

        CodeTable props = new CodeTable();
        props.GetRecords(this, code);

        return props.GetValue(value);
    }

    /**
     * Returns the index of the first exact match, or 0 when none matches; for example, {"10","20"}
     * with "20" gives 1, and with "30" gives 0.
     */
    private int getProperty(String[] variables, String szValue) {
        int nPosition = 0;
        for(int index=0; index<variables.length; index++) {
            if(variables[index].compareTo(szValue) == 0)  {
                nPosition = index;
                break;
            }
        }
        return nPosition;
    }

    private void resultMessage() {

        // On failure only an alert is shown, and neither the application field nor the preferences
        // change. finish() below runs on both paths.
        if(m_bPushDeviceChanged == true) {
            GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
            application.pushCheck = pushCheck.isChecked();

            SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            if (pushRecord != null) {
                // This assigns the registered flag to pushCheck and then branches on it. It
                // overwrites the value copied from the checkbox just above, so the stored
                // PushCheck follows the server result whenever pushRecord is present.
                if (application.pushCheck = pushRecord.enabled == true) {
                    application.pushToken = pushRecord.token;
                    editor.putString("PushToken", application.pushToken);
                    // After a successful registration, the file named after the nickname with a
                    // ".dat" suffix is deleted.
                    CommonVariables.deleteFilename(String.format("%s.dat", CommonVariables.m_szNickName), false);
                } else {
                    // Putting null for a SharedPreferences string removes the key, so a disabled
                    // registration clears the stored token.
                    editor.putString("PushToken", null);
                }
            }
            editor.putBoolean("PushCheck", application.pushCheck);
            editor.commit();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.MSG_PUSHDEVICE_CHANGE_FAILED))
                    .setPositiveButton(getString(R.string.confirm_title), null)
                    .show();
        }
        finish();
    }

    /**
     * Called from mAfterDown once the withdraw dialog is dismissed. After a successful
     * prohibition, the user can confirm to reset the account, or cancel to return RESULT_OK with
     * Prohibit=true and close. On failure an error alert appears and the page stays open.
     */
    private void resultWithdrawMessage() {
        if(m_bProhibitMember == true) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning_title))
                    .setMessage(getString(R.string.REGISTER_DATA_STORAGE_RESET))
                    .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ResetAccount();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent();
                            intent.putExtra("Prohibit", m_bProhibitMember);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    })
                    .show();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.REGISTER_PROHIBIT_FAILED))
                    .setPositiveButton(getString(R.string.confirm_title), null)
                    .show();
        }
    }

    /**
     * Keeps the loaded entries in backgroundRecords so the listener can map an index to its value.
     * The initial position comes from the code table's position for the given code.
     */
    private void setBackgroundSpinner(TitleSpinnerHorizontal spinner, int nResourceId, int code) {

        CodeTable props = new CodeTable();
        backgroundRecords = props.GetRecords(this, nResourceId);

        String strings[] = props.GetStringArray();
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.getSpinner().setAdapter(adapter);
        spinner.setPosition(props.GetPosition(code));
    }


    /**
     * Selects the calendar account matching type, name and owner, where two empty values count as
     * equal. If there is no match, or mailbox is null, it fetches the default calendar account,
     * stores it in the application and selects it. If no default exists, it returns without
     * changing the selection.
     */
    private void setCalendarPosition(AccountInfo mailbox) {

        int nIndex = -1;
        if(calendarAccountList == null) return;

        int nIndex2 = 0;
        if(mailbox != null) {
            for (AccountInfo account : calendarAccountList) {
                if (StringUtils.isEqualOrBothEmpty(mailbox.accountType, account.accountType) &&
                        StringUtils.isEqualOrBothEmpty(mailbox.accountName, account.accountName) &&
                        StringUtils.isEqualOrBothEmpty(mailbox.ownerName, account.ownerName)) {
                    nIndex = nIndex2;
                    break;
                }
                nIndex2++;
            }
        }

        if(nIndex < 0 ) {
            CalendarAccountHelper accountHelper = new CalendarAccountHelper(this);
            mailbox = accountHelper.defaultCalendarAccount();
            if (mailbox != null) {
                GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
                app.setCalendarAccount(mailbox);

                Log.d(".........", String.format("EMAIL %s", mailbox.accountName));
            } else {
                Log.d(".........", String.format("EMAIL %s", "Account Null"));
                return;
            }

            // falls back to the first entry when the default account is not listed
            nIndex = 0;
            nIndex2 = 0;
            for (AccountInfo account : calendarAccountList) {
                if (StringUtils.isEqualOrBothEmpty(mailbox.accountType, account.accountType) &&
                        StringUtils.isEqualOrBothEmpty(mailbox.accountName, account.accountName) &&
                        StringUtils.isEqualOrBothEmpty(mailbox.ownerName, account.ownerName)) {
                    nIndex = nIndex2;
                    break;
                }
                nIndex2++;
            }

            calendarSpinner.getSpinner().setSelection(nIndex);
        } else calendarSpinner.getSpinner().setSelection(nIndex);


    }

    /**
     * Installs the selection listener before loading accounts. When the helper returns null, no
     * adapter is set, so no selection events arrive and calendarAccountList stays null.
     */
    private void setCalendarSpinner(Spinner spinner) {

        spinner.setPrompt(getString(R.string.LOCAL_CALENDAR_ACCOUNT));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                Object item = adapterView.getItemAtPosition(index);
                if (calendarAccountList.size() > index) {
                    AccountInfo item1 = calendarAccountList.get(index);
                    // This is a reference comparison, so only the NO_ACCOUNT object itself is
                    // skipped. Any other selected account becomes the application's calendar
                    // account.
                    if(item1 != GlobalVelrirel.NO_ACCOUNT) {
                        GlobalVelrirel modify = (GlobalVelrirel) getApplicationContext();
                        modify.setCalendarAccount(item1);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        CalendarAccountHelper accountHelper = new CalendarAccountHelper(this);
        calendarAccountList = accountHelper.getCalendarAccountOwnerList();
        if(calendarAccountList == null)
            return;

        List<String> list = new ArrayList<String>();
        for(AccountInfo entry : calendarAccountList) {
            list.add(entry.accountName);
         }
        ArrayAdapter<String> adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Sets or clears the given bits starting from the application's current value, then persists
     * only on a change. For example, unchecking pause with bits POUP_PAUSE and PAUSE_DISMISS set
     * clears both, leaving any other bits intact.
     */
    private void setContentMakeOption(boolean checked, int flags) {

        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        m_nContentMakeOption = checked ? app.m_nContentMakeOption|flags:app.m_nContentMakeOption&~flags;

        if(app.m_nContentMakeOption != m_nContentMakeOption) {
            app.SetStorageEditInt("ContentMakeOptions", m_nContentMakeOption);
            app.m_nContentMakeOption = m_nContentMakeOption;
        }
    }

    // /////  Process "INTERNAL RECORD"  //////
    private void setInternalSpinner(Spinner spinner, int nSelected) {

        spinner.setPrompt(getString(R.string.INTERNAL_RECORDS_TITLE));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                Object item = adapterView.getItemAtPosition(index);
                m_nCollaborationOption = index;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        CodeTable props = new CodeTable();
        props.GetRecords(this, ContactField.SERVICEOPTION);

        String strings[] = props.GetStringArray();
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        m_nCollaborationOption = nSelected;
        if(nSelected == 0)
            spinner.setEnabled(false);
    }

    /////  Process "Language"  //////
    private void setLanguageSpinner(Spinner spinner) {

        spinner.setPrompt(getString(R.string.LANGUAGE_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                Object item = adapterView.getItemAtPosition(index);
                m_nLanguage = getProperty(ContactField.LANGUAGE, item.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        CodeTable props = new CodeTable();
        props.GetRecords(this, ContactField.LANGUAGE);

        String strings[] = props.GetStringArray();
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /////  Process "Notify Period"  //////
    private void setPeriodSpinner(Spinner spinner) {

        spinner.setPrompt(getString(R.string.RECEIVE_REPIOD_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                Object item = adapterView.getItemAtPosition(index);
                m_nNotifyMinutes = Integer.parseInt(item.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.period, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Selects the spinner position that the code table gives for the code value; always returns
     * true.
     */
    private boolean setProperty(ContactField code, int selected, Spinner spinner) {

        CodeTable props = new CodeTable();
        props.GetRecords(this, code);

        spinner.setSelection(props.GetPosition(selected));

        return true;
    }

    /**
     * Formats the number as decimal and selects the matching entry, or position 0. For example, 20
     * against {"10","20","30"} selects 1, while 25 selects 0.
     */
    private boolean setProperty(String[] variables, int nSelected, Spinner spinner) {

        String szValue = String.format("%d", nSelected);
        int nPosition = 0;
        for(int index=0; index<variables.length; index++) {
            if(variables[index].compareTo(szValue) == 0)  {
                nPosition = index;
                break;
            }
        }
        spinner.setSelection(nPosition);

        return true;
    }

    /**
     * The push checkbox's click does nothing immediately; a push change takes effect only when
     * SetStorageSetting runs on save.
     */
    private void setPushCheck() {
    }

    /**
     * Rebuilds the content options from the checkboxes like SetStorageSetting, except that pause
     * contributes POUP_PAUSE and PAUSE_DISMISS together. It persists through SetStorageEditInt
     * when the value changes.
     */
    private void setRecordCheck() {
        CommonVariables app = (GlobalVelrirel) getApplicationContext();

        m_nContentMakeOption = 0;
        if(pauseCheck.isChecked())
            m_nContentMakeOption |= PauseFlags.POUP_PAUSE|PauseFlags.PAUSE_DISMISS;
        if (erazeCheck.isChecked())
            m_nContentMakeOption |= PauseFlags.ERAZE_PAUSE;
        if(soundDisableCheck.isChecked())
            m_nContentMakeOption |= PauseFlags.PAUSE_SOUND_DISABLE;

        if(dismissCheck.isChecked())
            m_nContentMakeOption |= PauseFlags.PAUSE_DISMISS;

        Log.d(".........", String.format("CONTENT OPTIONS : %x %x", app.m_nContentMakeOption, m_nContentMakeOption));
        if(app.m_nContentMakeOption != m_nContentMakeOption) {
            app.m_nContentMakeOption = m_nContentMakeOption;
            app.SetStorageEditInt("ContentMakeOptions", m_nContentMakeOption);
        }

    }

    /////  Process "Records"  //////
    private void setRecordSpinner(Spinner spinner) {

        Log.d("........", String.format("ENVIRONMENT setRecordSpinner %d", 0));

        spinner.setPrompt(getString(R.string.RECEIVE_RECORDS_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                Object item = adapterView.getItemAtPosition(index);
                m_nReceiveRecords = Integer.parseInt(item.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Log.d("........", String.format("ENVIRONMENT setRecordSpinner %d", 1));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.records, android.R.layout.simple_spinner_item);

        Log.d("........", String.format("ENVIRONMENT setRecordSpinner %d", 2));

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Log.d("........", String.format("ENVIRONMENT setRecordSpinner %d", 3));

        spinner.setAdapter(adapter);

        Log.d("........", String.format("ENVIRONMENT setRecordSpinner %d", 4));
    }

    /////  Process "Records"  //////
    private void setRecordSpinner(ContactField code, Spinner spinner, int value) {

        CodeTable props = new CodeTable();
        timeouts = props.GetRecords(this, R.xml.recordtimeout);

        String strings[] = props.GetStringArray();
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        timeSpinner.setPosition(props.GetPosition(value));
    }

    /**
     * Persists immediately through the application's storage helper, and only when the checkbox
     * differs from the stored flag.
     */
    private void setSoundCheck() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        if(app.soundCheck != soundCheck.isChecked()) {
            app.soundCheck = soundCheck.isChecked();
            app.SetStorageEditBoolean("SoundCheck",app.soundCheck);
        }
    }

    private void setSslCheck() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        if(app.sslCheck != sslCheck.isChecked()) {
            app.sslCheck = sslCheck.isChecked();
            app.SetStorageEditBoolean("SSLCheck",app.sslCheck);
        }
    }

    private int nTemporaryAction = 0;
    /**
     * Maps the checkbox to 1 or 0 and persists it only when it differs from the application's
     * value.
     */
    private void setTemporaryType(boolean bChecked) {
        CommonVariables app = (CommonVariables) getApplicationContext();

        nTemporaryAction = bChecked == true ? 1:0;
        if(app.m_nTemporaryAction != nTemporaryAction) {
            app.SetStorageEditInt("TemporaryAction", nTemporaryAction);
            app.m_nTemporaryAction = nTemporaryAction;
        }
    }

    /**
     * Each call creates a new dialog and replaces the reference, so callbacks and the save check
     * always see the latest one.
     */
    private void waitRegister() {
        waitDialog = new PushDeviceProgressDialog(this);
        waitDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * When restored from saved state while the application has not finished loading, the page
     * closes without building its views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            if(CommonVariables.IsApplicationLoaded == false) {
                finish();
                return;
            }
        }

        setContentView(R.layout.with_setup_environment_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Read before displayInit, which uses bWithdraw to show or hide the withdraw layout.
        bWithdraw = intent.getBooleanExtra("Withdraw", false);

        displayInit();
        displayRecord();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int nCode, String[] permissions, int []grantResults) {
        super.onRequestPermissionsResult(nCode, permissions, grantResults);
        if(nCode == 0) {
            // Only the first result, which is READ_CALENDAR, is checked before the calendar
            // spinner is filled.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setCalendarSpinner(calendarSpinner.getSpinner());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();

                return true;
            case R.id.save:
                // If a push change started, the wait dialog is showing, so the page stays open
                // until resultMessage closes it. If nothing about push changed, the dialog is null
                // or hidden and the flags match, so the page closes here.
                SetStorageSetting();
                if(waitDialog == null || waitDialog.isShowing() == false) {
                    GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
                    if(app.pushCheck == pushCheck.isChecked())
                        finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
            StringUtils.isEmpty(CommonVariables.m_szNickName);
        }
    }

    /**
     * An assigned member goes through the two confirmations and the prohibit request. Anyone else
     * is sent to RetryMemberRequestPage with the nickname, using request code 0.
     */
    private void withdrawalMember() {
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        if(app.getMemberAssign() == AssignStatus.ASSIGN.ordinal()) {
            withdrawalMemberRequest();
        } else {
            Intent intent = new Intent(this, RetryMemberRequestPage.class);
            GlobalVelrirel global = (GlobalVelrirel)getApplicationContext();
            intent.putExtra("Nickname", CommonVariables.m_szNickName);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Two nested confirmations guard the request. Only the positive button of the second one calls
     * RestRequest(); either cancel does nothing.
     */
    private void withdrawalMemberRequest() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning_title))
                .setMessage(getString(R.string.REGISTER_PROHIBIT_MEMBER))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog alertDialog = new AlertDialog.Builder(EnvironmentPage.this)
                                .setTitle(getString(R.string.warning_title))
                                .setMessage(getString(R.string.REGISTER_PROHIBIT_MEMBER_WARNING))
                                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        RestRequest();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Reuses one progress dialog across attempts but builds a new RestConnection each time, bound
     * to mAfterDown. The request posts PROHIBIT for the current nickname to the member service
     * endpoint.
     */
    public void RestRequest() {

        if (withdrawDialog == null) {
            withdrawDialog = new ProgressDialog(this);
        }

        restConnect = new RestConnection(mAfterDown);
        GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        restConnect.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_MEMBER_SERVICE, false));
        restConnect.PostMemberAssign(CommonVariables.m_szNickName, AssignStatus.PROHIBIT);
    }

    /**
     * Needs waitDialog from a prior waitRegister. When enabling, it records the token in
     * pushRecord and sends the request, with pushCallback reporting the result. When disabling, it
     * only dismisses the dialog, so pushCallback and resultMessage do not run from here.
     */
    public void RestRequest(String szToken, boolean bRegisterEnable) {

        if(bRegisterEnable == true) {
            GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
            pushRecord = new PushInfo();
            pushRecord.platform = PushPlatform.GCM;
            pushRecord.token = szToken;
            pushRecord.enabled = bRegisterEnable;
            waitDialog.SetRequest("Service", CommonVariables.DEFAULT_SERVICENAME, szToken, bRegisterEnable);
            waitDialog.StartPushDevice(application.getAuthRecord(), pushCallback);
        } else
            waitDialog.dismiss();
    }
}
