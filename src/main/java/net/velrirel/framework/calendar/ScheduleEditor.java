/*
 * Edits one calendar event in a form and writes it either to the local calendar store or, when the
 * TYPE extra is 1 and a collection id is known, to a remote calendar through CalendarSync.
 * onCreate builds the form, then loads a record shared in CommonVariables.RestDataSync (shifting
 * its times for display when its zone differs from the device's) or starts blank. Menu items lead
 * to save, delete or select. saveSchedule reads the form through getSchedule, orders and converts
 * the times, then takes the local or remote path. Local paths finish at once, while remote calls
 * hand mAfterDown to CalendarSync; messages it receives update m_nDataSync and m_record, and a
 * zero or negative code ends the wait through resultMessage.
 */
package net.velrirel.framework.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;

import app.util.DateUtil;
import app.util.ExceptionMode;
import app.util.ItemCategory;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import app.activesync.calendar.EventStyle;
import app.activesync.calendar.RecurrenceRule;
import app.service.contact.FolderType;

import java.util.Date;
import java.util.TimeZone;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.DateTimeSelector;
import net.velrirel.framework.controls.PickerType;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * Holds the form widgets plus the loaded record and sync state. mAfterDown is created with the
 * activity and runs on that thread's looper, so it shares these fields with the UI callbacks.
 */
public class ScheduleEditor extends AppCompatActivity {

    /**
     * Request mode from the TYPE extra. Exactly 1 picks the remote path when a collection id
     * exists, and bit 4 switches the menu to the single select action; the default 0 means local
     * editing with save and delete.
     */
    private int nIntentType = 0;
    private TitleTextEdit subjectEdit;
    private TitleTextEdit positionEdit;
    private CheckBox alldayCheckBox;
    private DateTimeSelector startSelector;
    private DateTimeSelector endSelector;
    /**
     * Set in onCreate when the loaded record names a zone other than the device's and its times
     * were shifted with toUtc. saveSchedule reads it to apply toLocalZone before writing.
     */
    private boolean bTimezone = false;
    private TitleSpinner periodSpinner;
    private CheckBox detailCheckBox;
    private LinearLayout detailLayout;
    private TitleSpinner frequencySpinner;
    private TitleSpinner statusSpinner;
    private TitleSpinner alarmSpinner;
    private Button attendeeButton;
    private TitleTextEdit contentEdit;

    /**
     * Replaced on each RestRequest call, so every remote save or delete runs on a fresh
     * CalendarSync wired to mAfterDown.
     */
    private CalendarSync restSchedule;

    /**
     * Remote calendar collection. It comes from the Inbox extra in onCreate, or RestRequest fills
     * it from the calendar folder lookup when it is empty; IsRestSchedule also tests it.
     */
    private String m_szCollectionId = null;
    /**
     * Non-cancelable progress dialog, shown when mAfterDown gets code 1 and dismissed on a zero or
     * negative code.
     */
    private ProgressDialog waitDialog;

    /**
     * Outcome of the last successful remote action. It starts at SYNC_EXISTS, which resultMessage
     * treats as a failure.
     */
    private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;

    /**
     * Copy of the record being edited, or null for a new event. It decides insert versus update,
     * whether the delete item appears and which failure message shows; mAfterDown replaces it with
     * the returned record after a create or update.
     */
    private CalendarEvent m_record = null;
    /**
     * Set from the EXCEPTION extra when a record is loaded: true gives ONLY_EXCEPTION, otherwise
     * NONE_EXCEPTION stays.
     */
    private ExceptionMode m_nExceptionType = ExceptionMode.NONE_EXCEPTION;

    /**
     * True only when nIntentType equals 1 exactly and a collection id is present. A TYPE of 5, for
     * example, has bit 4 set but still takes the local path.
     */
    private boolean IsRestSchedule
            (
            )
    {
        Log.d("..........", String.format("REST SCHEDULE: %d %d -> %s", nIntentType, 1, m_szCollectionId));

        if (nIntentType == 1 && ! StringUtils.isEmpty(m_szCollectionId)) { return true; }

        return false;
    }

    /**
     * Maps a display string from a code table to its integer value. A new CodeTable is loaded for
     * the given field on every call; what an unknown key yields is whatever CodeTable.GetValue
     * returns.
     */
    private int getProperty
            (
                    ContactField nField,
                    String szKey
            )
    {
        CodeTable codeTable = new CodeTable();

        codeTable.GetRecords(this, nField);

        return codeTable.GetValue(szKey);
    }

    /**
     * Matches the picker types to the all-day box. When checked, both pickers show dates only, and
     * if start and end fall on the same day number the end moves to the day after the start, e.g.
     * both on the 10th gives an end on the 11th. Unchecked restores date-time pickers without
     * touching the dates.
     */
    private void alldayCheck
            (
            )
    {
        int nDuration = getProperty(ContactField.DURATION, periodSpinner.getValue());

        if (alldayCheckBox.isChecked()) {
            startSelector.setType(PickerType.DATE_PICKER);

            if (DateUtil.dayNumber(startSelector.getDate()) == DateUtil.dayNumber(endSelector.getDate())) {
                Date date = DateUtil.addDays(startSelector.getDate(), 1);

                endSelector.setDate(date, true);
            }

            endSelector.setType(PickerType.DATE_PICKER);
        }
        else {
            startSelector.setType(PickerType.DATETIME_PICKER);
            endSelector.setType(PickerType.DATETIME_PICKER);
        }
    }

    /**
     * Checking the box reveals the detail section and hides the box itself, so the user cannot
     * collapse the section again. getSchedule reads reminder and busy values only while the box is
     * checked.
     */
    private void detailCheck
            (
            )
    {
        if (detailCheckBox.isChecked())
        {
            detailCheckBox.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            detailCheckBox.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a spinner with the display strings of a code table, in the table's order. setProperty
     * later selects among these same entries through CodeTable.GetPosition.
     */
    private void setRecordSpinner
            (
                    final ContactField nField,
                    Spinner nSpinner
            )
    {
        CodeTable codeTable = new CodeTable();

        codeTable.GetRecords(this, nField);

        String[] aRecord = codeTable.GetStringArray();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aRecord);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        nSpinner.setAdapter(adapter);
    }

    /**
     * The listener is in place before the adapter and the initial selection 3 are set. A duration
     * code of 1440 checks the all-day box and reapplies alldayCheck. A negative code switches to
     * explicit entry by showing the end selector and hiding this spinner; other codes leave the
     * form alone, and getSchedule adds them to the start as minutes.
     */
    private void setPeriodSpinner
            (
                    Spinner nSpinner
            )
    {
        nSpinner.setPrompt(getString(R.string.TIME_PERIOD_TITLE));
        nSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);

                int nResult = getProperty(ContactField.DURATION, object.toString());

                if (nResult == 1440) {
                    alldayCheckBox.setVisibility(View.VISIBLE);
                    alldayCheckBox.setChecked(true);

                    alldayCheck();
                } else if (nResult < 0) {
                    alldayCheckBox.setVisibility(View.VISIBLE);
                    alldayCheckBox.setChecked(false);

                    endSelector.setVisibility(View.VISIBLE);
                    periodSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setRecordSpinner(ContactField.DURATION, nSpinner);

        nSpinner.setSelection(3);
    }

    /**
     * Selects the entry whose code equals nValue, the reverse of getProperty. It always returns
     * true; for a value not in the table the position is whatever CodeTable.GetPosition gives.
     */
    private  boolean setProperty
            (
                    ContactField nField,
                    int nValue,
                    Spinner nSpinner
            )
    {
        CodeTable codeTable = new CodeTable();

        codeTable.GetRecords(this, nField);

        nSpinner.setSelection(codeTable.GetPosition(nValue));

        return true;
    }

    /**
     * Closes without calling setResult, so the caller receives the activity's default result.
     */
    private void cancelSchedule
            (
            )
    {
        finish();
    }

    /**
     * Routes the delete on IsRestSchedule, the same test saves use. The local path finishes at
     * once; the remote path ends later through mAfterDown and resultMessage.
     */
    private void deleteSchedule
            (
                    CalendarEvent calendarEvent
            )
    {
        if (IsRestSchedule()) {
            restDeleteSchedule(calendarEvent);
        }
        else {
            localDeleteSchedule(calendarEvent);
        }
    }

    /**
     * Asks before deleting. Only the positive button acts, deleting m_record as it is when tapped;
     * the negative button has no listener and just closes the dialog.
     */
    private void deleteScheduleQuetion
            (
            )
    {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_title))
                .setMessage(getString(R.string.SCHEDULE_DELETE_QUIT_QUESTION))
                .setPositiveButton(getString(R.string.confirm_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSchedule(m_record);
                            }
                        }
                )
                .setNegativeButton(getString(R.string.close_title), null)
                .show();
    }

    /**
     * Expects numeric serverId and collectionId strings. Long.parseLong throws
     * NumberFormatException on any other value, before the repository is called.
     */
    private void localDeleteSchedule
            (
                    CalendarEvent calendarEvent
            )
    {
        CalendarEvent calendarNorm  = calendarEvent;
        long nRecordId = Long.parseLong(calendarNorm.m_key.serverId);
        long nCollectionId = Long.parseLong(calendarNorm.m_key.collectionId);

        CalendarScheduleRepository calendarStorage = new CalendarScheduleRepository(GlobalVelrirel.calendarAccount);

        getContentResolver();

        calendarStorage.deleteSchedule(this, nRecordId, nCollectionId);

        // The result ID is read from m_record, not from the parameter; deleteScheduleQuetion
        // passes m_record, so both name the same event here.
        Intent intent = new Intent();
        intent.putExtra( "ID", m_record.m_key.serverId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Writes through CalendarScheduleRepository on the calendar account and finishes in every
     * case. Only a positive returned id sets RESULT_OK with the event's serverId; zero or below
     * leaves the default result.
     */
    private void localSaveSchedule
            (
                    CalendarEvent calendarSchedule
            )
    {
        CalendarScheduleRepository calendarStorage = new CalendarScheduleRepository(GlobalVelrirel.calendarAccount);

        ContentResolver contentResolver = getContentResolver();

        long nRecordId = calendarStorage.saveSchedule(contentResolver, calendarSchedule);
        if (nRecordId > 0) {
            Intent intent = new Intent();
            intent.putExtra(  "ID", calendarSchedule.m_key.serverId);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Returns true when the two events match field by field, stopping at the first difference:
     * style, all-day, zone and busy state, then start and end, sensitivity, meeting state, subject
     * and location, then attendee, category, recurrence and exception lists, then the remaining
     * status and time fields. Text goes through the StringUtils helpers rather than equals, and
     * Dates are compared by getTime. Callers treat false as an edit that must be sent or
     * converted.
     */
    public boolean GetScheduleCompare (CalendarEvent event_1, CalendarEvent event_2)
    {
        Log.d("........", String.format("DATETIME START %d %d", event_1.style, event_2.style));
        Log.d("........", String.format("DATETIME START %s %s", event_1.allDay, event_2.allDay));
        if (event_1.style != event_2.style) { return false; }
        if (event_1.allDay != event_2.allDay) { return false; }
        if (! StringUtils.isEqualOrBothEmpty(event_1.timeZone, event_2.timeZone)) { return false; }

        // Both offsets stay zero, so every time check below compares raw getTime values.
        int nStartOffset = 0 ;
        int nEndOffset = 0 ;

        Log.d("........", String.format("DATETIME START %d %d", event_1.busyStatus, event_2.busyStatus));
        Log.d("........", String.format("DATETIME START %s %s", event_1.description, event_2.description));
        Log.d("........", String.format("DATETIME START %s %s", event_1.organizer, event_2.organizer));
        if (event_1.busyStatus != event_2.busyStatus) { return false; }

        Log.d("........", String.format("DATETIME START %d %d", nStartOffset, nEndOffset));
        Log.d("........", String.format("DATETIME START %s %s", event_1.startTime.getTime() + nStartOffset, event_2.startTime.getTime() + nEndOffset));
        Log.d("........", String.format("DATETIME START %s %s", event_1.endTime.getTime() + nStartOffset, event_2.endTime.getTime() + nEndOffset));
        Log.d("........", String.format("DATETIME START %s %s", event_1.startTime.toLocaleString(), event_2.startTime.toLocaleString()));
        Log.d("........", String.format("DATETIME START %s %s", event_1.endTime.toLocaleString(), event_2.endTime.toLocaleString()));
        if (event_1.startTime.getTime() + nStartOffset != event_2.startTime.getTime() + nEndOffset) { return false; }
        if (event_1.endTime.getTime() + nEndOffset != event_2.endTime.getTime() + nEndOffset) { return false; }

        Log.d("........", String.format("DATETIME START %d %d", event_1.sensitivity, event_2.sensitivity));
        Log.d("........", String.format("DATETIME START %d %d", event_1.meetingStatus, event_2.meetingStatus));
        if (event_1.sensitivity != event_2.sensitivity) { return false; }
        if (event_1.meetingStatus != event_2.meetingStatus) { return false; }

        Log.d("........", String.format("DATETIME START %s %s", event_1.subject, event_2.subject));
        Log.d("........", String.format("DATETIME START (%s) (%s)", event_1.location, event_2.location));
        if (! StringUtils.isEqualOrBothBlank(event_1.subject, event_2.subject)) { return false; }
        if (! StringUtils.isEqualOrBothBlank(event_1.location, event_2.location)) { return false; }

        Log.d("........", String.format("DATETIME START %d", 10));
        // Lists must have equal size, and each attendee of event_1 must find some attendee of
        // event_2 with equal sequence, address, name, response, role, selection, response date,
        // status and last-modified time. The inner loop breaks on the first full match; running
        // off the end means no match. Example: two attendees each, where event_1's second has a
        // role neither of event_2's has, returns false.
        if (event_1.attendees != null)
        {
            if (event_1.attendees.size() != event_2.attendees.size()) { return false; }

            for (int nIndex = 0; nIndex < event_1.attendees.size(); nIndex++)
            {
                int nTypeIndex;

                for (nTypeIndex = 0; nTypeIndex < event_2.attendees.size(); nTypeIndex++)
                {
                    if (event_1.attendees.get(nIndex).sequence  != event_2.attendees.get(nTypeIndex).sequence) { continue; }
                    if (! StringUtils.isEqualOrBothBlank(event_1.attendees.get(nIndex).address, event_2.attendees.get(nTypeIndex).address)) { continue; }
                    if (! StringUtils.isEqualOrBothBlank(event_1.attendees.get(nIndex).displayName, event_2.attendees.get(nTypeIndex).displayName)) { continue; }
                    if (event_1.attendees.get(nIndex).responseType != event_2.attendees.get(nTypeIndex).responseType) { continue; }
                    if (event_1.attendees.get(nIndex).role != event_2.attendees.get(nTypeIndex).role) { continue; }
                    if (event_1.attendees.get(nIndex).selected != event_2.attendees.get(nTypeIndex).selected) { continue; }
                    if (event_1.attendees.get(nIndex).responseDate.getTime() + nStartOffset != event_2.attendees.get(nTypeIndex).responseDate.getTime() + nStartOffset) { continue; }
                    if (event_1.attendees.get(nIndex).status != event_2.attendees.get(nTypeIndex).status) { continue; }
                    if (event_1.attendees.get(nIndex).lastModified.getTime() + nStartOffset != event_2.attendees.get(nTypeIndex).lastModified.getTime() + nStartOffset) { continue; }
                    break;
                }

                if (nTypeIndex == event_2.attendees.size()) return false;
            }
        }

        Log.d("........", String.format("DATETIME START %d", 11));
        // Same search as for attendees, with each category compared by == against event_2's
        // entries.
        if (event_1.categories != null)
        {
            if (event_1.categories.size() != event_2.categories.size()) { return false; }

            for (int nIndex = 0; nIndex < event_1.categories.size(); nIndex++)
            {
                int nTypeIndex;

                for (nTypeIndex = 0; nTypeIndex < event_2.categories.size(); nTypeIndex++)
                {
                    if (event_1.categories.get(nIndex) == event_2.categories.get(nTypeIndex)) { break; }
                }

                if (nTypeIndex == event_2.categories.size()) return false;
            }
        }

        Log.d("........", String.format("DATETIME START %d", 12));
        // Compared only when event_1 has a rule. Frequency, interval, count, week of month,
        // weekday, month, day, until date and both end-mode flags must all match.
        if (event_1.recurrence != null)
        {
            if (event_1.recurrence != null && event_2.recurrence != null) {
                if (event_1.recurrence.frequency != event_2.recurrence.frequency) {
                    return false;
                }
            }
            if (event_1.recurrence.interval != event_2.recurrence.interval) { return false; }
            if (event_1.recurrence.count != event_2.recurrence.count) { return false; }
            if (event_1.recurrence.weekOfMonth != event_2.recurrence.weekOfMonth) { return false; }
            if (event_1.recurrence.weekDay != event_2.recurrence.weekDay) { return false; }
            if (event_1.recurrence.monthOfYear != event_2.recurrence.monthOfYear) { return false; }
            if (event_1.recurrence.dayOfMonth != event_2.recurrence.dayOfMonth) { return false; }
            if (event_1.recurrence.untilDate.getTime() + nEndOffset != event_2.recurrence.untilDate.getTime() + nEndOffset) { return false; }
            if (event_1.recurrence.useCount != event_2.recurrence.useCount) { return false; }
            if (event_1.recurrence.useUntil != event_2.recurrence.useUntil) { return false; }
        }

        Log.d("........", String.format("DATETIME START %d", 13));
        // Each exception of event_1 must find one in event_2 with equal original start
        // (Objects.equals, so two nulls match), times, all-day flag, location, reminder, statuses,
        // importance, due time and priority.
        if (event_1.exceptions != null)
        {
            if (event_1.exceptions.size() != event_2.exceptions.size()) { return false; }

            for (int nIndex = 0; nIndex < event_1.exceptions.size(); nIndex++)
            {
                int nTypeIndex;

                for (nTypeIndex = 0; nTypeIndex < event_2.exceptions.size(); nTypeIndex++)
                {
                    if (! java.util.Objects.equals(event_1.exceptions.get(nIndex).exceptionStartTime, event_2.exceptions.get(nTypeIndex).exceptionStartTime)) { continue; }
                    if (event_1.exceptions.get(nIndex).startTime.getTime() + nStartOffset != event_2.exceptions.get(nTypeIndex).startTime.getTime() + nStartOffset) { continue; }
                    if (event_1.exceptions.get(nIndex).endTime.getTime() + nEndOffset != event_2.exceptions.get(nTypeIndex).endTime.getTime() + nEndOffset) { continue; }
                    if (event_1.exceptions.get(nIndex).createdTime != event_2.exceptions.get(nTypeIndex).createdTime) { continue; }
                    if (event_1.exceptions.get(nIndex).allDay != event_2.exceptions.get(nTypeIndex).allDay) { continue; }
                    if (! StringUtils.isEqualOrBothBlank(event_1.exceptions.get(nIndex).location, event_2.exceptions.get(nTypeIndex).location)) { continue; }
                    if (event_1.exceptions.get(nIndex).sensitivity != event_2.exceptions.get(nTypeIndex).sensitivity) { continue; }
                    if (event_1.exceptions.get(nIndex).busyStatus != event_2.exceptions.get(nTypeIndex).busyStatus) { continue; }
                    if (event_1.exceptions.get(nIndex).reminderOn != event_2.exceptions.get(nTypeIndex).reminderOn) { continue; }
                    if (event_1.exceptions.get(nIndex).reminderMinutes != event_2.exceptions.get(nTypeIndex).reminderMinutes) { continue; }
                    if (event_1.exceptions.get(nIndex).meetingStatus != event_2.exceptions.get(nTypeIndex).meetingStatus) { continue; }
                    if (event_1.exceptions.get(nIndex).lastSynced.getTime() + nEndOffset != event_2.exceptions.get(nTypeIndex).lastSynced.getTime() + nEndOffset) { continue; }
                    if (event_1.exceptions.get(nIndex).importance != event_2.exceptions.get(nTypeIndex).importance) { continue; }
                    if (event_1.exceptions.get(nIndex).dueTime.getTime() + nEndOffset != event_2.exceptions.get(nTypeIndex).dueTime.getTime() + nEndOffset) { continue; }
                    if (event_1.exceptions.get(nIndex).priority != event_2.exceptions.get(nTypeIndex).priority) { continue; }
                    break;
                }

                if (nTypeIndex == event_2.exceptions.size()) return false;
            }
        }

        Log.d("........", String.format("DATETIME START %d", 15));
        // The final checks cover cancellation, modification time, attendee status, sent time,
        // reminder, due time and flags; they are reached only if everything above matched.
        if (event_1.cancelled != event_2.cancelled) { return false; }

        Log.d("........", String.format("DATETIME START %d", 16));
        if (event_1.lastModified.getTime() + nEndOffset != event_2.lastModified.getTime() + nEndOffset) { return false; }

        Log.d("........", String.format("DATETIME START %d", 17));
        if (event_1.attendeeStatus != event_2.attendeeStatus) { return false; }

        Log.d("........", String.format("DATETIME START %d", 18));
        if (event_1.sentTime.getTime() + nEndOffset != event_2.sentTime.getTime() + nEndOffset) { return false; }

        Log.d("........", String.format("DATETIME START %d", 19));
        if (event_1.reminderMinutes != event_2.reminderMinutes) { return false; }

        Log.d("........", String.format("DATETIME START %d", 20));
        if (event_1.dueTime.getTime() + nEndOffset != event_2.dueTime.getTime() + nEndOffset) { return false; }

        Log.d("........", String.format("DATETIME START %d", 21));
        if (event_1.flags != event_2.flags) { return false; }

        Log.d("........", String.format("DATETIME START %d", 22));
        return true;
    }

    /**
     * Prepares a fresh CalendarSync for one remote call. It gets mAfterDown, the connect point
     * from the application's WithNote login info, and the target collection. With no collection id
     * known, the calendar folder's id is looked up with the second argument "0" and kept in
     * m_szCollectionId for later calls.
     */
    public void RestRequest
            (
            )
    {
        restSchedule = new CalendarSync(mAfterDown);
        GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();

        restSchedule.SetConnectPoint(applicationContext.GetServiceLoginInfo("WithNote", true));

        if (StringUtils.isEmpty(m_szCollectionId)) {
            m_szCollectionId = restSchedule.GetFolderId(FolderType.CALENDAR_FOLDER.ordinal(), "0");
        }

        Log.d("..........", String.format("SCHEDULE %s -> %s", m_szCollectionId, applicationContext.GetServiceLoginInfo("WithNote", true)));

        restSchedule.SetCollectionId(m_szCollectionId);
    }

    /**
     * With no loaded record, the form's event is inserted. Otherwise it is sent as an update only
     * when GetScheduleCompare finds a difference, after copying the loaded serverId onto it so the
     * same item is targeted. When nothing changed no request is made, and this method neither sets
     * a result nor finishes.
     */
    private void restSaveSchedule
            (
                    CalendarEvent calendarEvent
            )
    {
        RestRequest();

        Log.d("........", String.format("DATETIME START %d", 1));

        Log.d("........", String.format("DATETIME START %d", 2));
        if (m_record == null) {
            Log.d("........", String.format("DATETIME START %d", 3));

            restSchedule.InsertRecord(calendarEvent);
        }
        else {
            Log.d("........", String.format("DATETIME START %d", 4));
            if (! GetScheduleCompare(m_record, calendarEvent)) {
                Log.d("........", String.format("DATETIME START %d", 5));

                calendarEvent.m_key.serverId = m_record.m_key.serverId;
                restSchedule.UpdateRecord(calendarEvent);
            }
        }

        Log.d("........", String.format("DATETIME START %d", 6));
    }

    /**
     * A null event skips the request; otherwise DeleteRecord runs on a fresh CalendarSync. This
     * method never finishes the activity itself; resultMessage does once mAfterDown gets a zero or
     * negative code.
     */
    private void restDeleteSchedule
            (
                    CalendarEvent calendarEvent
            )
    {
        RestRequest();

        Log.d("........", String.format("DATETIME START %d", 1));

        if (calendarEvent != null) {
            Log.d("........", String.format("DATETIME START %d", 3));

            restSchedule.DeleteRecord(calendarEvent);
        }
    }

    /**
     * Builds the event to save from the form, starting from a copy of the given event or a blank
     * one, so fields with no control, such as ids, attendees and exceptions, keep the loaded
     * values.
     */
    public CalendarEvent getSchedule
            (
                    CalendarEvent calendarEvent
            )
    {
        CalendarEvent event = (calendarEvent != null) ? calendarEvent.copy() : new CalendarEvent();

        event.subject = subjectEdit.getText();
        event.location = positionEdit.getText();
        event.allDay = alldayCheckBox.isChecked();

        event.startTime = startSelector.getDate();
        Date endTime;

        Log.d(".........", String.format("SCHEDULE RECORD origin %s %s %s", event.allDay, event.startTime, event.endTime));

        // With the period spinner visible, a negative code or 1440 takes the end from the end
        // selector, and any other code is added to the start as minutes, e.g. 09:00 with code 30
        // ends at 09:30. With the spinner hidden, as after displayInit or displayRecord, the end
        // selector always decides.
        if (periodSpinner.getVisibility() == View.VISIBLE) {
            int nPeriod = getProperty(ContactField.DURATION, periodSpinner.getValue());

            Log.d(".........", String.format("SCHEDULE %s %s %s", event.allDay, nPeriod, event.startTime, event.endTime));

            if (nPeriod < 0 || nPeriod == 1440) {
                endTime = endSelector.getDate();
            } else {
                endTime = DateUtil.addMinutes(event.startTime, nPeriod);
            }
        } else {
            endTime = endSelector.getDate();
        }
        event.endTime = endTime;

        Log.d(".........", String.format("SCHEDULE RECORD %s %s %s", event.allDay, event.startTime, event.endTime));

        int nRecurrence = getProperty(ContactField.RECURRENCE, frequencySpinner.getValue());

        // A positive recurrence code replaces any copied rule with a new one that repeats every
        // period, without end, on the start's weekday, week of month, day and month. Zero or below
        // leaves the copied recurrence, if any, in place.
        if (nRecurrence > 0) {
            event.style = EventStyle.FREQUENCY_STYLE.ordinal();
            event.recurrence = new RecurrenceRule();
            event.recurrence.frequency = nRecurrence;
            event.recurrence.count = 1;
            // Date.getDay counts Sunday as 0, so a Wednesday start gives 1 << 3 = 8. A start on
            // the 15th gives week of month (15 - 1) / 7 + 1 = 3 and day 15; getMonth is
            // zero-based, so March gives month 3.
            event.recurrence.weekDay = 1 << event.startTime.getDay();
            event.recurrence.weekOfMonth = (event.startTime.getDate() - 1) / 7 + 1;
            event.recurrence.dayOfMonth = event.startTime.getDate();
            event.recurrence.monthOfYear = event.startTime.getMonth() + 1;
            event.recurrence.untilDate = DateUtil.FUTURE_DATE;
        }

        // Reminder and busy values come from the spinners only when the detail section was opened;
        // otherwise the copied values stay, or the defaults of a new event.
        if (detailCheckBox.isChecked()) {
            event.reminderMinutes = getProperty(ContactField.ALARM, alarmSpinner.getValue());
            event.busyStatus = getProperty(ContactField.BUSY, statusSpinner.getValue());
        }

        GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();

        // For the conference category the description holds the user's nickname and the organizer
        // is built as nickname@domain from the application's domain.
        if (GlobalVelrirel.defaultCategory == ItemCategory.CONFERENCE) {
            event.description = CommonVariables.m_szNickName;
            event.organizer = String.format("%s@%s", event.description, applicationContext.m_szDomain);
        }

        // The memo field is stored in category, and displayRecord reads it back into the memo.
        event.category = contentEdit.getText();

        return event;
    }

    /**
     * Returns a new blank event whatever file name is passed.
     */
    private CalendarEvent getFileToSchedule
            (String szFilename
            )
    {
        return  new CalendarEvent();
    }

    /**
     * Reads the form, fills in the device zone when the event has none, and orders the times
     * before writing. If the end precedes the start the two are swapped; if they are equal the end
     * becomes one day later for all-day events and five minutes later otherwise, e.g. 10:00 to
     * 10:00 becomes 10:00 to 10:05. Returns the event as written.
     */
    private CalendarEvent saveSchedule
            (
            )
    {
        CalendarEvent calendarSchedule = getSchedule(m_record);

        Log.d(".........", String.format("..SCHEDULE RECORD READY %s %s %s -> %s (%d)",
                calendarSchedule.allDay, calendarSchedule.startTime, calendarSchedule.endTime,
                calendarSchedule.timeZone, calendarSchedule.startTime.getTimezoneOffset()));
        if (m_record != null) {
            Log.d(".........", String.format("..SCHEDULE RECORD %s %s %s -> %s",
                    m_record.allDay, m_record.startTime,
                    m_record.endTime, calendarSchedule.timeZone));
        }

        if (StringUtils.isEmpty(calendarSchedule.timeZone)) { calendarSchedule.timeZone = TimeZone.getDefault().getID(); }

        if (calendarSchedule.startTime.getTime() > calendarSchedule.endTime.getTime()) {
            Date date = calendarSchedule.startTime;

            calendarSchedule.startTime = calendarSchedule.endTime;
            calendarSchedule.endTime = date;
        }
        else if (calendarSchedule.startTime.getTime() == calendarSchedule.endTime.getTime()) {
            calendarSchedule.endTime = calendarSchedule.allDay ? DateUtil.addDays(calendarSchedule.startTime, 1) : DateUtil.addMinutes(calendarSchedule.startTime, 5);
        }

        Log.d(".........", String.format("..SCHEDULE RECORD WRITE... %s %s %s -> %s (%d)",
                calendarSchedule.allDay, calendarSchedule.startTime,
                calendarSchedule.endTime, calendarSchedule.timeZone, calendarSchedule.startTime.getTimezoneOffset()));

        // Zone conversion runs in full only for a new record or one that differs from the loaded
        // copy. An unchanged record stored locally only has the display shift undone; one on the
        // server is not sent at all.
        if (m_record == null || ! GetScheduleCompare(m_record, calendarSchedule))
        {
            // A zone-shifted or all-day event gets toLocalZone on both ends, and an all-day event
            // then has one day added to each end with DateUtil.addDays.
            if (bTimezone || calendarSchedule.allDay) {
                calendarSchedule.startTime = DateUtil.toLocalZone(calendarSchedule.startTime, calendarSchedule.timeZone);
                calendarSchedule.endTime = DateUtil.toLocalZone(calendarSchedule.endTime, calendarSchedule.timeZone);

                if (calendarSchedule.allDay) {
                    calendarSchedule.startTime = DateUtil.addDays(calendarSchedule.startTime, 1);
                    calendarSchedule.endTime = DateUtil.addDays(calendarSchedule.endTime, 1);
                }
            }

            // These two zones are read only for the log line below.
            TimeZone systemTimeZone = TimeZone.getDefault();
            TimeZone timeZone = TimeZone.getTimeZone(calendarSchedule.timeZone);

            Log.d(".........", String.format("..SCHEDULE RECORD WRITE... %s %s %s -> %s (%d) (%d) (%d)",
                    calendarSchedule.allDay, calendarSchedule.startTime,
                    calendarSchedule.endTime, calendarSchedule.timeZone,
                    calendarSchedule.startTime.getTimezoneOffset(), systemTimeZone.getRawOffset() , timeZone.getRawOffset()));
        }
        else if (bTimezone && ! IsRestSchedule()) {
            // Applies toLocalZone to counter the toUtc shift made in onCreate, so an unchanged
            // local record is written with the same treatment as a changed one.
            calendarSchedule.startTime = DateUtil.toLocalZone(calendarSchedule.startTime, calendarSchedule.timeZone);
            calendarSchedule.endTime = DateUtil.toLocalZone(calendarSchedule.endTime, calendarSchedule.timeZone);
        }

        // Remote saves end through mAfterDown; local saves finish inside localSaveSchedule.
        if (IsRestSchedule()) {
            restSaveSchedule(calendarSchedule);
        }
        else {
            localSaveSchedule(calendarSchedule);
        }

        return calendarSchedule;
    }

    /**
     * Select mode acts only on a loaded record. It saves that record through saveSchedule,
     * publishes the saved event to RestDataSync as a create for the calendar folder, and finishes
     * with RESULT_OK and its serverId in the ID extra. With no loaded record the tap does nothing.
     */
    private void selectSchedule
            (
            )
    {
        getSchedule(m_record);

        if (m_record != null)
        {
            SyncRecord syncRecord = saveSchedule();

            GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CALENDAR_FOLDER, SyncAction.SYNC_CREATE, syncRecord);

            Intent intent = new Intent();
            intent.putExtra( "ID", syncRecord.m_key.serverId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * CREATE, UPDATE and DELETE publish `m_record` to RestDataSync under the calendar folder and
     * finish with RESULT_OK and no data. Any other action, including the initial SYNC_EXISTS,
     * keeps the editor open with an error dialog. The dialog says update failed when a record was
     * loaded and insert failed when none was.
     */
    private void resultMessage
            (
                    SyncAction nCheckAction
            )
    {
        if (nCheckAction == SyncAction.SYNC_CREATE) {
            GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CALENDAR_FOLDER, SyncAction.SYNC_CREATE, m_record);

            setResult(RESULT_OK, null);

            finish();
        }
        else if (nCheckAction == SyncAction.SYNC_UPDATE) {
            GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CALENDAR_FOLDER, SyncAction.SYNC_UPDATE, m_record);

            setResult(RESULT_OK, null);

            finish();
        }
        else if (nCheckAction == SyncAction.SYNC_DELETE) {
            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CALENDAR_FOLDER, SyncAction.SYNC_DELETE, m_record);

            setResult(RESULT_OK, null);

            finish();
        }
        else {
            if (m_record != null) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_title))
                        .setMessage(getString(R.string.MSG_UPDATE_FAILED))
                        .setPositiveButton(getString(R.string.confirm_title), null)
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_title))
                        .setMessage(getString(R.string.MSG_INSERT_FAILED))
                        .setPositiveButton(getString(R.string.confirm_title), null)
                        .show();
            }
        }
    }

    /**
     * Receives CalendarSync progress. Code 1 opens the wait dialog; code 2 reports one action,
     * with arg1 holding the SyncAction ordinal and obj the returned record; zero or negative codes
     * end the request. Positive codes other than 1 and 2 are ignored.
     */
    Handler mAfterDown = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {

                case 1:
                    waitDialog.show();
                    break;

                case 2:
                    if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
                        SyncRecord syncRecord = (SyncRecord) msg.obj;
                        // Only records whose status is 1 (success) count as a result. Any other
                        // status returns early, so `m_nDataSync` stays as it was.
                        if (syncRecord.m_key.status != 1) { return; }

                        // A successful create also replaces m_record with the returned record,
                        // which resultMessage then publishes.
                        m_nDataSync = SyncAction.SYNC_CREATE;
                        m_record = (CalendarEvent) syncRecord;
                    }
                    else if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
                        SyncRecord syncRecord = (SyncRecord) msg.obj;
                        if (syncRecord.m_key.status != 1) { return; }

                        m_nDataSync = SyncAction.SYNC_UPDATE;
                        // Same as create: the returned record becomes m_record for resultMessage.
                        m_record = (CalendarEvent) syncRecord;
                    }
                    else if (msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
                        SyncRecord syncRecord = (SyncRecord) msg.obj;
                        if (syncRecord.m_key.status != 1) { return; }

                        // Delete keeps m_record, so the record published afterwards is the one
                        // that was deleted.
                        m_nDataSync = SyncAction.SYNC_DELETE;
                    }
                    break;

                default:
                    // zero and negative codes finish the request
                    if (msg.what <= 0) {
                        waitDialog.dismiss();

                        // `m_nDataSync` starts as SYNC_EXISTS and changes only on a create,
                        // update or delete message. If none arrived, resultMessage shows the
                        // failure dialog.
                        resultMessage(m_nDataSync);
                    }
                    break;
            }
        }
    };

    /**
     * Finds and titles every form control and wires its listeners. The start is set to the given
     * date and the end to 3600000 ms (one hour) later, both as date-time pickers. The period
     * spinner is filled and then hidden, so the form starts with explicit start and end selectors.
     * Must run before displayRecord or getSchedule, which use these fields.
     */
    private void displayInit
            (
                    Date date
            )
    {
        subjectEdit = (TitleTextEdit) findViewById(R.id.subject_edit);
        subjectEdit.setTitle(getString(R.string.SUBJECT_TITLE));

        positionEdit = (TitleTextEdit) findViewById(R.id.position_edit);
        positionEdit.setTitle(getString(R.string.POSITION_TITLE));

        alldayCheckBox = (CheckBox) findViewById(R.id.allday_checkbox);
        alldayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alldayCheck();
            }
        });

        startSelector = (DateTimeSelector) findViewById(R.id.start_selector);
        startSelector.setTitle(getString(R.string.START_DATE_TITLE));
        startSelector.setDate(date, true);
        startSelector.setType(PickerType.DATETIME_PICKER);

        endSelector = (DateTimeSelector) findViewById(R.id.end_selector);
        endSelector.setTitle(getString(R.string.END_DATE_TITLE));
        endSelector.setDate(DateUtil.addMillis(date, 3600000L), true);
        endSelector.setType(PickerType.DATETIME_PICKER);

        periodSpinner = (TitleSpinner) findViewById(R.id.period_spinner);
        periodSpinner.setTitle(getString(R.string.TIME_PERIOD_TITLE));

        setPeriodSpinner(periodSpinner.getSpinner());

        periodSpinner.setVisibility(View.GONE);

        detailCheckBox = (CheckBox) findViewById(R.id.detail_checkbox);
        detailCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailCheck();
            }
        });

        detailLayout = (LinearLayout) findViewById(R.id.detaillayout);

        frequencySpinner = (TitleSpinner) findViewById(R.id.frequency_spinner);
        frequencySpinner.setTitle(getString(R.string.FREQUENCY_TITLE));

        setRecordSpinner(ContactField.RECURRENCE, frequencySpinner.getSpinner());
        frequencySpinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);

                int nResult = getProperty(ContactField.RECURRENCE, object.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        alarmSpinner = (TitleSpinner) findViewById(R.id.alarm_spinner);
        alarmSpinner.setTitle(getString(R.string.ALARM_TITLE));

        setRecordSpinner(ContactField.ALARM, alarmSpinner.getSpinner());
        alarmSpinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);

                int nAlarmTime = getProperty(ContactField.ALARM, object.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        statusSpinner = (TitleSpinner) findViewById(R.id.status_spinner);
        statusSpinner.setTitle(getString(R.string.STATUS_TITLE));

        setRecordSpinner(ContactField.BUSY, statusSpinner.getSpinner());
        statusSpinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);

                int nBusy = getProperty(ContactField.BUSY, object.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        attendeeButton = (Button) findViewById(R.id.attendee_button);
        attendeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        attendeeButton.setVisibility(View.GONE);

        contentEdit = (TitleTextEdit) findViewById(R.id.content_edit);
        contentEdit.setTitle(getString(R.string.MEMO_TITLE));

        alldayCheckBox.setVisibility(View.VISIBLE);
        startSelector.setVisibility(View.VISIBLE);
        endSelector.setVisibility(View.VISIBLE);
    }

    /**
     * Copies a record into the form. alldayCheck runs before the record's dates are set, so any
     * end adjustment it makes applies to the default dates and is then replaced by the record's
     * own end. The period spinner is hidden, so on save the end selector supplies the end.
     */
    private void displayRecord
            (
                    CalendarEvent calendarSchedule
            )
    {
        Log.d(".......", String.format("SCHEDULE ALLDAY %s %s %s", calendarSchedule.allDay, calendarSchedule.startTime, calendarSchedule.endTime));
        Log.d(".......", String.format("SCHEDULE ALLDAY %s", calendarSchedule.timeZone));

        subjectEdit.setContent(calendarSchedule.subject);
        positionEdit.setContent(calendarSchedule.location);

        alldayCheckBox.setChecked(calendarSchedule.allDay);
        alldayCheck();

        endSelector.setVisibility(View.VISIBLE);
        periodSpinner.setVisibility(View.GONE);

        alldayCheckBox.setVisibility(View.VISIBLE);

        startSelector.setDate(calendarSchedule.startTime, calendarSchedule.allDay);

        endSelector.setDate(calendarSchedule.endTime, calendarSchedule.allDay);

        // The frequency spinner appears only for recurring records and is set to their frequency
        // code; for other records it is hidden.
        frequencySpinner.setVisibility((calendarSchedule.IsRecurrence()) ? View.VISIBLE : View.GONE);

        if (calendarSchedule.IsRecurrence()) {
            setProperty(ContactField.RECURRENCE, calendarSchedule.recurrence.frequency, frequencySpinner.getSpinner());
        }

        // Alarm and busy spinners are set by value through setProperty for every record.
        setProperty(ContactField.ALARM, calendarSchedule.reminderMinutes, alarmSpinner.getSpinner());
        setProperty(ContactField.BUSY, calendarSchedule.busyStatus, statusSpinner.getSpinner());

        contentEdit.setContent(calendarSchedule.category);
    }

    /**
     * Sets the remote collection id directly. onCreate also assigns it from the Inbox extra, so
     * whichever runs last wins.
     */
    public void setConference
            (
                    String szCollectionId
            )
    {
        m_szCollectionId = szCollectionId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // On a restore while CommonVariables.IsApplicationLoaded is false, the editor finishes
            // before any layout is set up.
            if (! CommonVariables.IsApplicationLoaded) { finish(); return; }
        }
        setContentView(R.layout.with_schedule_editor);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
        waitDialog.setCancelable(false);

        // TYPE is read before any IsRestSchedule call, and displayInit runs next so displayRecord
        // finds its controls.
        nIntentType = getIntent().getIntExtra("TYPE", 0);

        displayInit(new Date());

        GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();

        m_szCollectionId = getIntent().getStringExtra("Inbox");

        // A record waiting in RestDataSync for the calendar folder means edit mode. m_record is a
        // copy of it, and GetScheduleCompare later checks the form against that copy.
        if (CommonVariables.RestDataSync.GetRecord(FolderType.CALENDAR_FOLDER) != null) {
            applicationContext = (GlobalVelrirel) getApplicationContext();

            CalendarEvent calendarSchedule = (CalendarEvent) CommonVariables.RestDataSync.GetRecord(FolderType.CALENDAR_FOLDER);

            boolean bException = getIntent().getBooleanExtra("EXCEPTION", false);

            m_nExceptionType = (bException) ? ExceptionMode.ONLY_EXCEPTION : ExceptionMode.NONE_EXCEPTION;

            m_record = calendarSchedule.copy();

            Log.d(".........", String.format("SCHEDULE RECORD READ %s %s %s -> %s (%d)",
                    m_record.allDay, m_record.startTime,
                    m_record.endTime, m_record.timeZone, m_record.startTime.getTimezoneOffset()));

            // When the record names a zone other than the device's, both times are shifted with
            // toUtc for display and bTimezone is set so saveSchedule converts them back. An empty
            // zone or the device's own zone leaves the times as stored.
            if (! StringUtils.isEmpty(m_record.timeZone) && ! StringUtils.isEqualOrBothEmpty(m_record.timeZone, TimeZone.getDefault().getID())) {
                m_record.startTime = DateUtil.toUtc(m_record.startTime, m_record.timeZone);
                m_record.endTime = DateUtil.toUtc(m_record.endTime, m_record.timeZone);

                Log.d(".........", String.format("SCHEDULE RECORD READ %s %s %s -> %s (%d)",
                        m_record.allDay, m_record.startTime,
                        m_record.endTime, m_record.timeZone, m_record.startTime.getTimezoneOffset()));

                Log.d(".........", String.format("SCHEDULE RECORD TIMEZONE %s", m_record.timeZone));
                Log.d(".........", String.format("SCHEDULE RECORD TIMEZONE %s", TimeZone.getDefault().getID()));

                bTimezone = true;
            }

            Log.d(".........", String.format("SCHEDULE RECORD READ %s %s %s -> %s (%d)",
                    m_record.allDay, m_record.startTime,
                    m_record.endTime, m_record.timeZone, m_record.startTime.getTimezoneOffset()));
            displayRecord(m_record);

            Log.d("..............", "ID: " + m_record.m_key.collectionId + ":" + m_record.m_key.serverId);
        }
        else {
            // With no shared record, a Filename extra loads an event through getFileToSchedule and
            // displays it. That makes m_record non-null, so the menu shows the delete item and
            // remote saves compare against it.
            String szFilename = getIntent().getStringExtra("Filename");

            if (! StringUtils.isEmpty(szFilename)) {
                m_record = getFileToSchedule(szFilename);

                displayRecord(m_record);
            }
        }
    }

    /**
     * Bit 4 of TYPE gives a single select action with id 10. Otherwise item 11 appears only for a
     * loaded record and opens the delete confirmation, and save with id 9 is always shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if ((nIntentType & 4) != 0) {
            menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.RECORD_SELECT)).setIcon(R.drawable.ic_action_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else {
            if (m_record != null) {
                menu.add(Menu.NONE, 11, Menu.NONE, getString(R.string.RECORD_CANCEL)).setIcon(R.drawable.gd_action_bar_close).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            menu.add(Menu.NONE, 9, Menu.NONE, getString(R.string.RECORD_SAVE)).setIcon(R.drawable.ic_action_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    /**
     * Home finishes without setting a result; unknown ids return false so the framework handles
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                selectSchedule();
                return true;

            case 11:
                deleteScheduleQuetion();
                return true;

            case 9:
                saveSchedule();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }
}
