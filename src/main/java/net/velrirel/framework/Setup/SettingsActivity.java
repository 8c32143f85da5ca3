/*
 * Shows and saves the app's settings screen: connection address, company, number of records,
 * notification period, language, collaboration option, and SSL, push and sound switches. onCreate
 * binds the controls, fills the signed-in user row (or a login entry), then copies the stored
 * values from the application object into the controls, and the spinner listeners copy each choice
 * into the m_n fields. Saving compares every control with the application object, writes only
 * changed values to the default SharedPreferences and commits once. A push switch change is not
 * stored directly: it opens a progress dialog and starts registration or unregistration, and
 * RestRequest sends the token through that dialog with pushCallback. The callback ends in
 * resultMessage, which stores the push state and closes the screen after the user confirms.
 */
package net.velrirel.framework.Setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.util.RestSyncClient;
import app.util.StringUtils;
import app.auth.AuthRecord;
import app.auth.AssignStatus;
import app.service.contact.FolderType;
import shared.core.sync.push.PushInfo;
import shared.core.sync.push.PushPlatform;
import app.file.LoadRequest;
import app.file.ProgressCallback;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.controls.UserItemCommandLayout;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.items.TaskItem;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.GCMIntentService;
import net.velrirel.story.recorder.R;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Constant switch: while it is false, displayInit hides the address, collaboration option,
     * language and company controls and the SSL checkbox. The hidden controls are still filled by
     * displayRecord and still compared on save, so their stored values are written back unchanged.
     */
    private final static boolean bTrial = false;

    /**
     * Working copies of the spinner choices, set from the application object in displayRecord and
     * then overwritten by the spinner listeners; the save methods compare them with the
     * application object to decide what to write.
     */
    private int m_nCollaborationOption;
    private int m_nLanguage;
    private int m_nReceiveRecords;
    private int m_nNotifyMinutes;
    private TitleTextEdit restEdit;
    private TitleTextEdit companyEdit;
    private CheckBox sslCheck;
    private CheckBox pushCheck;
    private CheckBox soundCheck;
    private TitleSpinner recordSpinner;
    private TitleSpinner periodSpinner;
    private TitleSpinner languageSpinner;
    private TitleSpinner internalSpinner;
    /**
     * Created anew by waitRegister before each push change; RestRequest and pushCallback both use
     * it, so waitRegister must have run before either is reached.
     */
    private PushDeviceProgressDialog waitDialog;
    /**
     * Platform, token and enabled flag of the last request built in RestRequest; when it is set,
     * resultMessage takes the stored push state and token from it instead of from the checkbox.
     */
    private PushInfo pushRecord;
    private UserItemCommandLayout userLayout;
    /**
     * Outcome of the last push request as reported to pushCallback; resultMessage picks the
     * success or the error dialog from it.
     */
    private boolean m_bPushDeviceChanged = false;
    /**
     * Taken from the INTERNAL intent extra, true when absent, and passed to UrlBuilder.getPhotoUrl
     * when the user photo address is built.
     */
    private boolean bInternal = true;
    private LoginDialog authLogin;

    /**
     * Receives the server's answer to the push request and looks only at nResult: 1 is success and
     * 2 means still pending; any other value is failure. Success and failure both close the wait
     * dialog and record the outcome before resultMessage runs, while pending returns early so no
     * message is shown.
     */
    ProgressCallback pushCallback = new ProgressCallback() {

        @Override
        public void ResponceInterface(int nRequest, int nCode, int nResult) {
            switch (nResult) {
                case 1:
                    waitDialog.dismiss();
                    m_bPushDeviceChanged = true;

                    break;

                case 2:
                    // no result yet, the dialog stays open
                    return;

                default:
                    waitDialog.dismiss();
                    m_bPushDeviceChanged = false;

                    break;
            }
            resultMessage();
        }
    };

    /**
     * Hands registration to GCMIntentService with this activity; both callers run waitRegister
     * first, so the progress dialog already exists when the request goes out.
     */
    private void PushRegister() {
        GCMIntentService.registerPush(getBaseContext(), this);
    }


    /**
     * Single-field version of the company step in SetStorageSetting: the application object and
     * the Company preference change only when the edit text differs, and commit runs either way.
     */
    private void SetCompanyName() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        // settings value get and save process
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.company.compareTo(companyEdit.getText()) != 0) {
            velrirel.company = companyEdit.getText();
            editor.putString("Company", velrirel.company);
        }
        editor.commit();
    }
    /**
     * Stores m_nLanguage under Language only when it differs from the application object's value.
     */
    private void SetLanguage() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        // settings value get and save process
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.language != m_nLanguage) {
            velrirel.language = m_nLanguage;
            editor.putInt("Language", velrirel.language);
        }
        editor.commit();
    }

    /**
     * Stores m_nNotifyMinutes under NotifyMinutes only when it differs from the application
     * object's value.
     */
    private void SetNotifyMinutes() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        // settings value get and save process
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.m_nNotifyMinutes != m_nNotifyMinutes) {
            velrirel.m_nNotifyMinutes = m_nNotifyMinutes;
            editor.putInt("NotifyMinutes", velrirel.m_nNotifyMinutes);
        }
        editor.commit();
    }
    /**
     * Unlike the other setters it stores nothing: a changed checkbox only starts the push change,
     * and resultMessage later updates the application object and the PushCheck preference once the
     * server has answered.
     */
    private void SetPushCheck() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        // settings value get and save process
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.pushCheck != pushCheck.isChecked()) {
            waitRegister();
            if(pushCheck.isChecked())
                PushRegister();
            else
                UnPushRegister();
        }
        editor.commit();
    }

    /**
     * Stores m_nReceiveRecords under ReceiveRecords only when it differs from the application
     * object's value.
     */
    private void SetReceiveRecord() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        // settings value get and save process
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.m_nReceiveRecords != m_nReceiveRecords) {
            velrirel.m_nReceiveRecords = m_nReceiveRecords;
            editor.putInt("ReceiveRecords", velrirel.m_nReceiveRecords);
        }
        editor.commit();
    }

    /**
     * Stores the address text under RestUrl when it differs; unlike the same step in
     * SetStorageSetting, it leaves loginSettingsChanged untouched.
     */
    private void SetRestUrl() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.m_szRestUrl.compareTo(restEdit.getText()) != 0) {
            velrirel.m_szRestUrl = restEdit.getText();
            editor.putString("RestUrl", velrirel.m_szRestUrl);
        }
        editor.commit();
    }

    /**
     * Stores the SSL checkbox under SSLCheck only when it differs from the application object's
     * flag.
     */
    private void SetSSLCheck() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        // settings value get and save process
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.sslCheck != sslCheck.isChecked()) {
            velrirel.sslCheck = sslCheck.isChecked();
            editor.putBoolean("SSLCheck", velrirel.sslCheck);
        }
        editor.commit();
    }

    /**
     * Stores the sound checkbox under SoundCheck only when it differs from the application
     * object's flag.
     */
    private void SetSoundCheck() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        // settings value get and save process
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.soundCheck != soundCheck.isChecked()) {
            velrirel.soundCheck = soundCheck.isChecked();
            editor.putBoolean("SoundCheck", velrirel.soundCheck);
        }
        editor.commit();
    }

    /**
     * Save path used by the menu: compares each control with the application object and puts only
     * the differences into one editor, updating the application object in step. The push switch is
     * the exception: a change there starts the server request instead of being written.
     */
    private void SetStorageSetting() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
        // settings value get and save process
        SharedPreferences settings = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(velrirel.m_szRestUrl.compareTo(restEdit.getText()) != 0) {
            velrirel.m_szRestUrl = restEdit.getText();
            editor.putString("RestUrl", velrirel.m_szRestUrl);
            // Only an address change raises loginSettingsChanged; the other fields leave it as it
            // is.
            velrirel.loginSettingsChanged = true;
        }
        if(velrirel.company.compareTo(companyEdit.getText()) != 0) {
            velrirel.company = companyEdit .getText();
            editor.putString("Company", velrirel.company);
        }
        if(velrirel.m_nReceiveRecords != m_nReceiveRecords) {
            velrirel.m_nReceiveRecords = m_nReceiveRecords;
            editor.putInt("ReceiveRecords", velrirel.m_nReceiveRecords);
        }
        if(velrirel.m_nNotifyMinutes != m_nNotifyMinutes) {
            velrirel.m_nNotifyMinutes = m_nNotifyMinutes;
            editor.putInt("NotifyMinutes", velrirel.m_nNotifyMinutes);
        }
        if(velrirel.sslCheck != sslCheck.isChecked()) {
            velrirel.sslCheck = sslCheck.isChecked();
            editor.putBoolean("SSLCheck", velrirel.sslCheck);
        }
        if(velrirel.pushCheck != pushCheck.isChecked()) {
            // The dialog is shown before registration starts, so RestRequest and pushCallback find
            // waitDialog set.
            waitRegister();
            if(pushCheck.isChecked())
                PushRegister();
            else
                UnPushRegister();
        }
        if(velrirel.soundCheck != soundCheck.isChecked()) {
            velrirel.soundCheck = soundCheck.isChecked();
            editor.putBoolean("SoundCheck", velrirel.soundCheck);
        }
        if(velrirel.language != m_nLanguage) {
            velrirel.language = m_nLanguage;
            editor.putInt("Language", velrirel.language);
        }
        // One synchronous commit for every change, done before onOptionsItemSelected decides
        // whether to close the screen.
        editor.commit();
    }

    private void UnPushRegister() {
        GCMIntentService.unregisterPush(getBaseContext(), this);
    }

    /**
     * Without an auth record it shows the login dialog with licenseHander, so a successful login
     * redraws the user row; otherwise it opens ContactViewer for the current nickname with request
     * code 6.
     */
    private void UserInformation() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();

        if(velrirel.getAuthRecord() == null) {
            authLogin = velrirel.showLoginDialog(this, licenseHander);
        } else {
            Intent intent = new Intent(SettingsActivity.this, ContactViewer.class);

            // The contacts folder conference id is built from the CONTACTS_FOLDER ordinal and 0L
            // and passed as the Inbox extra.
            String szConferenceId = RestSyncClient.GetConferenceId(FolderType.CONTACTS_FOLDER.ordinal(), 0L);
            intent.putExtra(GlobalVelrirel.actionBarTitleKey, CommonVariables.m_szNickName);
            intent.putExtra("Inbox", szConferenceId);
            intent.putExtra("ID", CommonVariables.m_szNickName);

            startActivityForResult(intent, 6);
            Log.d("...........", String.format("GENERAL USER ContactViewer %d", 6));
        }
    }

    /**
     * Binds and titles every control, so it must run before displayRecord, which writes into these
     * fields. Push and sound stay enabled in black only when the app is online and the member
     * assignment is ASSIGN; otherwise both are disabled and grey.
     */
    private void displayInit() {
        // Keeps the soft keyboard hidden when the screen opens, even though it starts with text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        restEdit = (TitleTextEdit)findViewById(R.id.connect_edit);
        restEdit.setTitle(getString(R.string.CONNECT_RESTURL_TITLE));

        if(!bTrial)
            restEdit.setVisibility(View.GONE);

        sslCheck = (CheckBox)findViewById(R.id.ssl_checkbox);
        pushCheck = (CheckBox)findViewById(R.id.push_checkbox);
        soundCheck = (CheckBox)findViewById(R.id.sound_checkbox);
        internalSpinner = (TitleSpinner)findViewById(R.id.record_internal);
        internalSpinner.setTitle(getString(R.string.INTERNAL_RECORDS_TITLE));
        // The collaboration spinner gets the application's defaultOption here; a value of 0
        // disables it inside setInternalSpinner.
        setInternalSpinner(internalSpinner.getSpinner(), ((GlobalVelrirel)this.getApplicationContext()).defaultOption);

        if(!bTrial)
            internalSpinner.setVisibility(View.GONE);

        recordSpinner = (TitleSpinner)findViewById(R.id.record_spinner);
        recordSpinner.setTitle(getString(R.string.RECEIVE_RECORDS_TITLE));
        setRecordSpinner(recordSpinner.getSpinner());

        periodSpinner = (TitleSpinner)findViewById(R.id.period_spinner);
        periodSpinner.setTitle(getString(R.string.RECEIVE_REPIOD_TITLE));
        setPeriodSpinner(periodSpinner.getSpinner());

        languageSpinner = (TitleSpinner)findViewById(R.id.language_spinner);
        languageSpinner.setTitle(getString(R.string.LANGUAGE_TITLE));
        setLanguageSpinner(languageSpinner.getSpinner());

        if(!bTrial)
            languageSpinner.setVisibility(View.GONE);

        companyEdit = ((TitleTextEdit)findViewById(R.id.company_edit));
        companyEdit.setTitle(getString(R.string.COMPANY_TITLE));

        if(!bTrial)
            companyEdit.setVisibility(View.GONE);

        boolean bEnabled;
        int textColor;
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();

        // With bTrial false, the SSL checkbox is hidden in both branches; this check only decides
        // whether push and sound can be changed.
        if((velrirel.IsOnline())&&(velrirel.getMemberAssign() == AssignStatus.ASSIGN.ordinal())) {
            if(bTrial)
                sslCheck.setVisibility(View.VISIBLE);
            else
                sslCheck.setVisibility(View.GONE);

            bEnabled = true;
            textColor = Color.BLACK;
            pushCheck.setEnabled(true);
        } else {
            sslCheck.setVisibility(View.GONE);
            bEnabled = false;
            textColor = Color.GRAY;
            pushCheck.setEnabled(false);
        }
        pushCheck.setTextColor(textColor);

        soundCheck.setEnabled(bEnabled);
        soundCheck.setTextColor(textColor);
    }

    /**
     * Copies the stored values into the working fields first and then into the controls. Setting a
     * spinner selection can fire its listener, which writes the matching value back into the same
     * working field.
     */
    private void displayRecord() {
        GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();

        m_nLanguage = velrirel.language;
        m_nReceiveRecords = velrirel.m_nReceiveRecords;
        m_nNotifyMinutes = velrirel.m_nNotifyMinutes;
        m_nCollaborationOption = velrirel.defaultOption;

        restEdit.setContent(velrirel.m_szRestUrl);
        companyEdit.setContent(velrirel.company);
        sslCheck.setChecked(velrirel.sslCheck);
        pushCheck.setChecked(velrirel.pushCheck);
        soundCheck.setChecked(velrirel.soundCheck);

        setProperty(ContactField.LANGUAGE, velrirel.language, languageSpinner.getSpinner());
        // Period and record spinners are matched by the decimal text of the stored number. For
        // example, stored minutes 30 select the entry "30" if R.array.period holds it, and a value
        // that is not listed selects position 0.
        setProperty(getResources().getStringArray(R.array.period), velrirel.m_nNotifyMinutes, periodSpinner.getSpinner());
        setProperty(getResources().getStringArray(R.array.records), velrirel.m_nReceiveRecords, recordSpinner.getSpinner());
        setProperty(ContactField.SERVICEOPTION, velrirel.defaultOption, internalSpinner.getSpinner());
    }

    /**
     * Maps a spinner label back to its stored code by loading a fresh CodeTable for the field;
     * each call reloads the records.
     */
    private int getProperty(ContactField type, String value) {
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this, type);

        return codeTable.GetValue(value);
    }

    /**
     * Index of the first entry equal to value, or 0 when nothing matches or the array is empty, so
     * an unknown label falls back to the first entry.
     */
    private int getProperty(String[] categories, String value) {
        int ndx = 0;
        for(int i = 0;i < categories.length;i++) {
            if(categories[i].compareTo(value) == 0) {
                ndx = i;
                break;
            }
        }
        return ndx;
    }

    /**
     * On success the push state starts from the checkbox, but when a request record exists its
     * enabled flag wins. Enabling stores its token and deletes the nickname's .dat file, for
     * example bob.dat for nickname bob; disabling puts a null PushToken. PushCheck is committed
     * before the confirmation dialog appears.
     */
    private void resultMessage() {
        if(m_bPushDeviceChanged) {
            GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
            velrirel.pushCheck = pushCheck.isChecked();
            SharedPreferences.Editor editor = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE).edit();

            if(pushRecord != null) {
                velrirel.pushCheck = pushRecord.enabled;
                if(velrirel.pushCheck) {
                    velrirel.pushToken = pushRecord.token;
                    editor.putString("PushToken", velrirel.pushToken);
                    String szFilename = String.format("%s.dat",CommonVariables.m_szNickName);
                    CommonVariables.deleteFilename(szFilename, false);
                }
                else
                    editor.putString("PushToken", null);
            }
            editor.putBoolean("PushCheck", velrirel.pushCheck);
            editor.commit();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_title)
                    .setMessage(getString(R.string.MSG_PUSHDEVICE_CHANGED))
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            // Closes the settings screen only on success, once the confirmation is acknowledged.
            // On failure the activity stays open so the user can change the checkbox and save again.
        } else {
            // The error dialog can be dismissed and its button does nothing, so the activity stays
            // open.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.MSG_PUSHDEVICE_CHANGE_FAILED))
                    .setPositiveButton(getString(R.string.confirm_title), null)
                    .show();
        }
    }

    /**
     * Options come from the SERVICEOPTION code table, and the listener stores the raw position,
     * not a code, in m_nCollaborationOption.
     */
    private void setInternalSpinner(Spinner spinner, int defaultOption) {
        spinner.setPrompt(getString(R.string.INTERNAL_RECORDS_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> l, View v, int position, long id) {
                l.getItemAtPosition(position);
                m_nCollaborationOption = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this, ContactField.SERVICEOPTION);
        String categories[] = codeTable.GetStringArray();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_spinner_item, categories);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // A default option of 0 leaves the spinner shown but disabled, so the user can't pick
        // another option.
        m_nCollaborationOption = defaultOption;
        if(m_nCollaborationOption == 0)
            spinner.setEnabled(false);
    }

    /**
     * Labels come from the LANGUAGE code table; on each selection the listener reloads that table
     * through getProperty to turn the label back into its code.
     */
    private void setLanguageSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.LANGUAGE_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> l, View v, int position, long id) {
                String category = l.getItemAtPosition(position).toString();
                m_nLanguage = getProperty(ContactField.LANGUAGE, category);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this, ContactField.LANGUAGE);
        String categories[] = codeTable.GetStringArray();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_spinner_item, categories);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Entries come from R.array.period and the listener parses the chosen label as an integer, for
     * example "15" becomes 15 minutes, so every entry must be plain decimal digits or
     * Integer.parseInt throws.
     */
    private void setPeriodSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.RECEIVE_REPIOD_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> l, View v, int position, long id) {
                String category = l.getItemAtPosition(position).toString();
                m_nNotifyMinutes = Integer.parseInt(category);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.period, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Finds the spinner position of a stored code through a fresh CodeTable's GetPosition; always
     * returns true.
     */
    private boolean setProperty(ContactField type, int value, Spinner spinner) {
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this, type);

        int ndx = codeTable.GetPosition(value);

        spinner.setSelection(ndx);
        return true;
    }

    /**
     * Formats the value as decimal text and selects the first equal entry, for example 100 selects
     * "100"; with no match position 0 is selected. Always returns true.
     */
    private boolean setProperty(String[] properties, int value, Spinner spinner) {
        String temp = String.format("%d", value);
        int ndx = 0;
        for(int i = 0;i < properties.length;i++) {
            if(properties[i].compareTo(temp) == 0) {
                ndx = i;
                break;
            }
        }
        spinner.setSelection(ndx);

        return true;
    }

    /**
     * Same shape as the period spinner, but the chosen label from R.array.records is parsed into
     * m_nReceiveRecords.
     */
    private void setRecordSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.RECEIVE_RECORDS_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> l, View v, int position, long id) {
                String category = l.getItemAtPosition(position).toString();
                m_nReceiveRecords = Integer.parseInt(category);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.records, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Replaces any earlier dialog reference with a new one, so the callbacks always act on the
     * most recent dialog.
     */
    private void waitRegister() {
        waitDialog = new PushDeviceProgressDialog(this);
        waitDialog.show();
    }

    /**
     * Acts only when bEnabled matches the checkbox; other calls are ignored. Otherwise it builds a
     * GCM push record, sets the wait dialog's request with the service name, token and flag, and
     * starts it with the current auth record so the answer comes back through pushCallback.
     */
    public void RestRequest(String szToken, boolean bEnabled) {

        if(bEnabled == pushCheck.isChecked()) {
            CommonVariables velrirel = (GlobalVelrirel)this.getApplicationContext();
            // The requested state and token are kept for resultMessage to store once the server
            // has answered.
            pushRecord = new PushInfo();
            pushRecord.platform = PushPlatform.GCM;
            pushRecord.token = szToken;
            pushRecord.enabled = bEnabled;
            waitDialog.SetRequest("Service", CommonVariables.DEFAULT_SERVICENAME, szToken, bEnabled);
            waitDialog.StartPushDevice(velrirel.getAuthRecord(), pushCallback);
        }
    }

    /**
     * Only passes the change to the superclass; the layout and field values are kept as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The views are set up in a fixed order: displayInit binds the controls, setUserLayout fills
     * the user row and displayRecord loads the values into the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int temp = 0;

        Log.d("......", String.format("SETTINGS : %d", temp));
        // When the activity is rebuilt from saved state while CommonVariables reports the
        // application as not loaded, it closes at once without building any views.
        if(savedInstanceState != null) {
            if(!CommonVariables.IsApplicationLoaded) {
                finish();
                return;
            }
        }

        Log.d("......", String.format("SETTINGS : %d", temp));

        setContentView(R.layout.with_settings_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Log.d("......", String.format("SETTINGS : %d", temp));

        Intent intent = getIntent();
        bInternal = intent.getBooleanExtra("INTERNAL", true);
        Log.d("......", String.format("SETTINGS : %d", temp));
        displayInit();
        Log.d("......", String.format("SETTINGS : %d", 1));
        setUserLayout();
        Log.d("......", String.format("SETTINGS : %d", 2));
        displayRecord();
        Log.d("......", String.format("SETTINGS : %d", 3));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    /**
     * Save writes every change and then closes only when push was left unchanged;
     * velrirel.pushCheck is updated only in resultMessage, so a started push change keeps the
     * screen open until that dialog's button finishes it. Home closes without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.save:
                SetStorageSetting();
                GlobalVelrirel velrirel = (GlobalVelrirel)getApplicationContext();
                if(velrirel.pushCheck == pushCheck.isChecked())
                    finish();
                return(true);
            case android.R.id.home:
                finish();
                return(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            GlobalVelrirel velrirel = (GlobalVelrirel)this.getApplicationContext();
            StringUtils.isEmpty(CommonVariables.m_szNickName);
        }
    }

    /**
     * Handles the login dialog result: message 1 carrying a non-null object counts as a login, and
     * the user row is rebuilt from the application's auth record; any other message is ignored.
     */
    private Handler licenseHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    if(msg.obj != null) {
                        AuthRecord authRecord = (AuthRecord)msg.obj;
                        resetUserLayout();
                    }

                    break;
            }
        }
    };

    /**
     * Signed in, the row shows the full name and nickname, and the photo is loaded from a URL
     * built from the nickname and imageSync into the cached file Photo/<nickname>. Signed out, it
     * shows the login title and share text with the default image and no URL.
     */
    public void resetUserLayout() {
        GlobalVelrirel velrirel = (GlobalVelrirel)this.getApplicationContext();

        if(velrirel.getAuthRecord() != null) {
            int image_date = velrirel.getAuthRecord().imageSync;
            // The photo counts as existing only when imageSync is positive, so 0 passes false to
            // LoadRequest.
            boolean bExist = (image_date > 0);

            String szTitle = velrirel.m_szFullName;
            String szUrl = UrlBuilder.getPhotoUrl(CommonVariables.m_szNickName, image_date, "Friends", bInternal, this);
            String szContent = CommonVariables.m_szNickName;

            String szFilename = GlobalVelrirel.getStorageFilename(String.format("%s/%s","Photo",CommonVariables.m_szNickName));
            LoadRequest request = new LoadRequest(szUrl, szFilename, image_date, null, this, R.drawable.user, bExist);
            TaskItem item = new TaskItem(szTitle, szContent, request);
            Log.d("---------------", String.format("..UserItemInsert FULLNAME EXIST %s -> %s",velrirel.m_szFullName, CommonVariables.m_szNickName));
            userLayout.setObject(item);
        } else {
            String szContent = getString(R.string.MSG_SHARE_CONTENT);
            String szFilename = GlobalVelrirel.getStorageFilename(String.format("%s/%s","Photo",CommonVariables.m_szNickName));
            // Fixed image value 1 with a null URL and exists set to false, so no photo is
            // requested.
            int image_date = 1;
            LoadRequest request = new LoadRequest(null, szFilename, image_date, null, this, R.drawable.user, false);
            TaskItem item = new TaskItem(getString(R.string.login), szContent, request);
            userLayout.setObject(item);
        }
    }

    /**
     * Binds the user row, fills it through resetUserLayout and attaches the click action that runs
     * UserInformation.
     */
    public void setUserLayout() {
        userLayout = (UserItemCommandLayout)findViewById(R.id.user_layout);

        resetUserLayout();
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserInformation();
            }
        });

    }

}
