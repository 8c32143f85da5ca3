package net.velrirel.framework.Setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.DateUtil;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import activesync.contacts.ContactsSyncer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactsHelper;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * Screen that uploads the device contacts and shows when the last successful sync happened.
 */
public class ContactManagement extends AppCompatActivity {
    /**
     * 프로세스
     */
    private RestProgressBar mActivity;

    private TextView titleView;
    private TextView messageView;
    private TextView subMessageView;
    private Button requestButton;
    private ProgressDialog waitDialog;
    private TimerTask onTask;

    /**
     * 연락처 동기화
     */
    private void contactSync() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_title))
                .setMessage(getString(R.string.NEED_CONTACT_SYNC_MESSAGE))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        taskContacts();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 아무것도 안함
                    }
                })
                .show();
    }

    /**
     * 연락처 동기화 진행
     */
    private void displayContacts() {
        ArrayList<SyncRecord> listContacts;

        ContactsHelper helper = new ContactsHelper();
        listContacts = helper.GetContacts(getContentResolver(), false);

        // A null contact list is treated as a successful sync with zero records, so the last-sync
        // date is still updated.
        if (listContacts != null) {
            // A new syncer and a zeroed counter are made for every run. Records from an earlier
            // run are never added to this run's count.
            RestSync();
            restContact.InsertRecords(listContacts);
        } else
            resultMessage(0);
    }

    private void displayInit() {
        mActivity = (RestProgressBar) findViewById(R.id.progress);

        titleView = (TextView) findViewById(R.id.gd_text);
        titleView.setText(getString(R.string.contact_upload));
        messageView = (TextView) findViewById(R.id.gd_message);
        Log.d("...........", String.format("WithgroupEditor %d", 2));
        subMessageView = (TextView) findViewById(R.id.sub_message);
        Log.d("...........", String.format("WithgroupEditor %d", 4));
        requestButton = (Button) findViewById(R.id.requset_button);
        requestButton.setText(getString(R.string.contact_upload));
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSync();
            }
        });

        CommonVariables onApp = (GlobalVelrirel) getApplicationContext();
        // A time of 0 (the preference default) means no sync has happened yet. In that case the
        // upload help text is shown instead of the last-sync date.
        if (onApp.m_dtLastSync.getTime() > 0) {
            String syncMessage;

            syncMessage = String.format("%s %s",
                    DateUtil.formatDate(onApp.m_dtLastSync, "yyyy-MM-dd HH:mm:ss"),
                    getString(R.string.MSG_CONTACT_SYNC_DATE));
            subMessageView.setText(syncMessage);
            subMessageView.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.HELP_CONTACT_SYNC_MESSAGE));
        } else {
            messageView.setText(getString(R.string.HELP_CONTACT_UPLOAD_MESSAGE));
        }

        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
        // The wait dialog cannot be dismissed by the user. It closes only in resultMessage, which
        // runs on completion, on a null list, or on failure.
        waitDialog.setCancelable(false);
    }

    private ContactsSyncer restContact;

    private void RestSync() {
        restContact = new ContactsSyncer(mAfterDelete);

        GlobalVelrirel onApp = (GlobalVelrirel) getApplicationContext();

        restContact.SetConnectPoint(onApp.GetServiceLoginInfo("Friends", false));
        m_nCount = 0;
    }

    private int m_nCount;

    /**
     * The no-argument Handler binds to the thread that creates the activity, which is the main
     * thread. Sync callbacks arrive here, so views can be touched. The codes are: 0 finished, 1
     * ignored, 2 per-record report, negative values failure. Other positive codes are ignored.
     */
    Handler mAfterDelete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    resultMessage(m_nCount);
                    break;
                case 1:
                    break;
                case 2:
                    /**
                     * msg.arg1: 동기화 동작(SyncAction)
                     * obj: SyncRecord 레코드
                     */
                    if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
                        SyncRecord revRec = (SyncRecord) msg.obj;

                        // Only created records whose key type is 1 are counted. The count is reset
                        // by RestSync before each run.
                        if (revRec.m_key.type == 1) {
                            m_nCount++;
                        }
                    }
                    break;
                default:
                    // 음수는 동기화 실패
                    if (msg.what < 0) {
                        mActivity.getVisibility();
                        resultMessage(-1);
                    }
                    break;
            }
        }

    };

    /**
     * 결과 메시지 구현.
     *
     * @param i 결과 코드 (음수면 실패)
     */
    private void resultMessage(int i) {
        // Every result path dismisses the wait dialog first, including failure.
        waitDialog.dismiss();
        // Zero counts as success, the same as any positive record count. Only negative codes show
        // the failure dialog.
        if (i >= 0) {
            CommonVariables applicationContext;

            applicationContext = (GlobalVelrirel) getApplicationContext();
            SharedPreferences pref = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // The time is stored in milliseconds and read back. The shown date is then exactly the
            // persisted value, which displayInit reads on the next visit.
            applicationContext.m_dtLastSync = new Date(System.currentTimeMillis());
            editor.putLong("SyncDate", applicationContext.m_dtLastSync.getTime());
            editor.commit();
            // 마지막 동기화 정보
            applicationContext.m_dtLastSync = new Date(pref.getLong("SyncDate", 0));
            String syncMessage = String.format("%s %s",
                    DateUtil.formatDate(applicationContext.m_dtLastSync, "yyyy-MM-dd HH:mm:ss"),
                    getString(R.string.MSG_CONTACT_SYNC_DATE));

            subMessageView.setText(syncMessage);
            subMessageView.setVisibility(View.VISIBLE);
        } else if (i < 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(R.string.MSG_CONTACT_SYNC_FAILED))
                    .setPositiveButton(getString(R.string.confirm_title), null)
                    .show();
        }
    }

    /**
     * 연락처 동기화 수행.
     */
    private void taskContacts() {
        waitDialog.show();
        // The contact read runs on the Timer's own thread after a 500 ms delay. The wait dialog
        // shown just before is given time to appear first.
        final Timer timer = new Timer();
        onTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    displayContacts();
                } finally {
                    timer.cancel();
                }
            }
        };
        timer.schedule(onTask, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }
        setContentView(R.layout.with_default_message_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        displayInit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            GlobalVelrirel onApp = (GlobalVelrirel) getApplicationContext();
            StringUtils.isEmpty(CommonVariables.m_szNickName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.save) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
