package net.velrirel.framework.todo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.DateUtil;
import app.util.StringUtils;
import app.util.SyncAction;

import java.util.Date;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.PickerType;
import net.velrirel.framework.controls.TitleProgressHorizontal;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.todo.controls.DateTimeHorizontalSelector;
import net.velrirel.framework.todo.controls.TitleCheckDateTimeHorizontal;
import net.velrirel.story.recorder.R;

public class TodoEditorActivity extends AppCompatActivity
{
    private ViewSelectListener mClickListener;
    private LinearLayout subjectLayout;
    private TextView titleText;
    private TitleTextEdit titleEdit;
    private DateTimeHorizontalSelector startSelector;
    private DateTimeHorizontalSelector endSelector;
    private TitleCheckDateTimeHorizontal checkSelector;
    private TitleProgressHorizontal titleProgress;

    private Button confrimButton;
    private Button cancelButton;
    private Button deleteButton;
    private LinearLayout confrimLayout;

    private SyncAction nDataSync;
    /**
     * Stays null until displayRecord receives a non-null appointment; the confirm button reads
     * null as a request to create.
     */
    private Appointment todoRecord;


    private Appointment getFileToTask(String szFilename) {
        return new Appointment();
    }

    /**
     * Only presets the sync state; the views are bound later, in onCreate.
     */
    public TodoEditorActivity() {
        nDataSync = SyncAction.SYNC_EXISTS;
    }

    /**
     * Passes the action's ordinal with a null view. It does nothing when no listener has been
     * registered.
     */
    public void Confirm(SyncAction nEvent)
    {
        if (mClickListener != null)
            mClickListener.selectView(null, nEvent.ordinal());
    }

    /**
     * Changes and returns the displayed object itself rather than a copy. All three dates are
     * overwritten every time, but the subject only when the field is non-empty, so a cleared field
     * keeps the old subject.
     */
    public Appointment GetRecord() {
        if (todoRecord == null)
            return null;

        todoRecord.dtStart = startSelector.getDate();
        todoRecord.dtEnd = endSelector.getDate();
        todoRecord.dtTerminate = checkSelector.getDate();

        if (!StringUtils.isEmpty(titleEdit.getText()))
            todoRecord.szSubject = titleEdit.getText();

        return todoRecord;
    }

    /**
     * The three dates are compared in milliseconds, in order, and the first difference returns
     * true. For example, a stored start of T against a selector value of T+86400000 reports a
     * change before the subject is checked. The subject test uses isEqualOrBothEmpty, so a null
     * subject against an empty field counts as unchanged. The stored dates must not be null.
     */
    public boolean IsChanged() {
        if (todoRecord == null)
            return false;

        Date dtStart = startSelector.getDate();
        Date dtEnd = endSelector.getDate();
        Date dtTerminate = checkSelector.getDate();

        if (todoRecord.dtStart.getTime() != dtStart.getTime())
            return true;
        if (todoRecord.dtEnd.getTime() != dtEnd.getTime())
            return true;
        if (todoRecord.dtTerminate.getTime() != dtTerminate.getTime())
            return true;
        if (StringUtils.isEqualOrBothEmpty(todoRecord.szSubject, titleEdit.getText()))
            return false;
        return true;
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     */
    public void displayInit() {
        subjectLayout = (LinearLayout) findViewById(R.id.subject_layout);

        titleText = (TextView) findViewById(R.id.subject_title);
        titleText.setText(getString(R.string.TODO_CREATE_TITLE));

        titleEdit = (TitleTextEdit) findViewById(R.id.title_edit);
        titleEdit.setTitle(getString(R.string.TITLE_TODO_SUBJECT));

        startSelector = (DateTimeHorizontalSelector) findViewById(R.id.start_time_selector);
        startSelector.setTitle(getString(R.string.START_DATE_TITLE));
        // Defaults for a new item are a start of now and completion and termination dates of
        // DateUtil.FUTURE_DATE.
        startSelector.setDate(new Date(), true, false, PickerType.DATE_PICKER);

        endSelector = (DateTimeHorizontalSelector) findViewById(R.id.end_time_selector);
        endSelector.setTitle(getString(R.string.COMPLETE_DATE_TITLE));
        endSelector.setDate(DateUtil.FUTURE_DATE, true, true, PickerType.DATE_PICKER);

        checkSelector = (TitleCheckDateTimeHorizontal) findViewById(R.id.check_datetime_selector);
        checkSelector.setTitle(getString(R.string.COMPLETE_CHECK_TITLE));
        checkSelector.setDate(DateUtil.FUTURE_DATE, true, true, PickerType.DATE_PICKER);

        titleProgress = (TitleProgressHorizontal) findViewById(R.id.title_progress);
        titleProgress.setTitle(getString(R.string.CONTINUE_STATUS_TITLE));
        // The progress row is titled but hidden.
        titleProgress.setVisibility(View.GONE);

        confrimLayout = (LinearLayout) findViewById(R.id.confirm_layout);

        confrimButton = (Button) findViewById(R.id.confirm_button);
        confrimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No record gives SYNC_CREATE, a record IsChanged reports as edited gives
                // SYNC_UPDATE, and an untouched record gives SYNC_EXISTS.
                Confirm(todoRecord == null ? SyncAction.SYNC_CREATE : (IsChanged() ? SyncAction.SYNC_UPDATE : SyncAction.SYNC_EXISTS));
            }
        });

        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel reports the same action as confirming an unchanged record.
                Confirm(SyncAction.SYNC_EXISTS);
            }
        });

        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Confirm(SyncAction.SYNC_DELETE);
            }
        });

        // The confirm layout is hidden after the buttons above have been wired.
        confrimLayout.setVisibility(View.GONE);
    }

    /**
     * A null argument is ignored and any earlier record is kept. Otherwise the reference is stored
     * and the controls are filled from it, so dtTerminate must not be null.
     */
    public void displayRecord(Appointment appointment) {
        if (appointment == null)
            return;

        todoRecord = appointment;

        titleEdit.setContent(appointment.szSubject);
        startSelector.setDate(appointment.dtStart, false, true, PickerType.DATE_PICKER);
        endSelector.setDate(appointment.dtEnd, false, true, PickerType.DATE_PICKER);
        // The box is checked only when the termination time is strictly earlier than now.
        checkSelector.SetCheck(new Date().getTime() > appointment.dtTerminate.getTime());
        checkSelector.setDate(appointment.dtTerminate, false, true, PickerType.DATE_PICKER);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restore while CommonVariables.IsApplicationLoaded is false, the activity closes,
        // and the return keeps it from touching views it never inflated.
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }

        setContentView(R.layout.with_todo_edit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        displayInit();

        // A missing or empty extra leaves the screen in create mode with its defaults.
        String nFilename = getIntent().getStringExtra("Filename");
        if (!StringUtils.isEmpty(nFilename))
            displayRecord(getFileToTask(nFilename));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here; all other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setClickListner(ViewSelectListener cls, boolean mutiSelect) {
        // Only the listener is kept; the boolean argument is not stored.
        mClickListener = cls;
    }

}
