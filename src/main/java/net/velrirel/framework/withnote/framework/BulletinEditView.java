/*
 * Edits a bulletin message through a subject field, a content field, category and status spinners
 * and a tag field. It then hands the result to a file transfer control. init inflates the form and
 * wires the controls. displayRecord fills the form from an existing Message2, switches to update
 * mode and keeps a copy as the baseline. GetBulletinRecord builds a fresh Message2 from the
 * fields, with the subject and body Base64 encoded and the spinner choices mapped to codes.
 * sendBulletin checks that record first. In update mode it then calls mergeRecord to count the
 * changes and to add deletion markers for removed tags, and it sends nothing when the count is
 * zero. Without an earlier displayRecord, the record is sent as a new one.
 */
package net.velrirel.framework.withnote.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import app.file.FileUtils;
import app.mail.activesync.Attachment;
import app.mail.activesync.Body;
import app.mail.activesync.BodyType;
import app.mail.activesync.Flags;
import app.mail.activesync.Message2;
import app.mail.activesync.SyncTag;
import app.util.Base64Strings;
import app.util.DateUtil;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.framework.controls.tagsedittext.TagsEditText;
import net.velrirel.framework.eboard.controls.FileMultiTransferProgressControl;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class BulletinEditView extends LinearLayout implements TagsEditText.TagsListener {
    private EditText subjectEdit;
    private EditText contentEdit;
    private TitleSpinnerHorizontal categorySpinner;
    private TitleSpinnerHorizontal statusSpinner;
    private RestProgressBar mActivity;
    private FileMultiTransferProgressControl fileTransfer;
    private ProgressBar progressBar;
    private TagsEditText mTagsEditText;

    /**
     * Starts as SYNC_CREATE; displayRecord is the only place that changes it, setting it to
     * SYNC_UPDATE.
     */
    private SyncAction nBulletinSync = SyncAction.SYNC_CREATE;
    /**
     * Null until displayRecord stores its copy; mergeRecord compares against it, and sendBulletin
     * reads its attachments.
     */
    private Message2 originRecord;
    private TagsEditText.TagsListener editListener;

    /**
     * Passed to the transfer control in init as that control's callback handler.
     */
    public final Handler transferHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages from the transfer control are read but not acted on.
            int what = msg.what;
            int command = MenuCommand.nMenu;
        }
    };

    public BulletinEditView(Context context) {
        super(context);
        init();
    }

    public BulletinEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Loads the code table for nKey on each call and returns the code that the table gives for
     * itemId, which here is a spinner's selected value.
     */
    private int getProperty(ContactField nKey, String itemId) {
        CodeTable jRec = new CodeTable();
        jRec.GetRecords(getContext(), nKey);

        return jRec.GetValue(itemId);
    }

    // Counts the differences to the displayed record; removed tags are added back marked for deletion.
    private int mergeRecord(Message2 newRecord){
        // Without a baseline there is nothing to compare, and sendBulletin reads 0 as no change.
        if ( originRecord == null )
            return 0;
        int nUpdate = 0;
        // lectureType is compared again further down, so a change there adds 2; sendBulletin only
        // checks for zero against nonzero.
        if ( originRecord.lectureType != newRecord.lectureType ) {
            nUpdate++;
        }

        // Both subjects are in their Base64 form: the new one is encoded by GetBulletinRecord, and
        // the stored one is what displayRecord decoded.
        if ( !StringUtils.isEqualOrBothEmpty( originRecord.subject, newRecord.subject) ) {
            nUpdate++;
        }

        if ( originRecord.importance != newRecord.importance ) {
            nUpdate++;
        }
        {
            Log.d("..........", String.format("ATTACHMENT sendBulletin (%d)", originRecord.attachments.size()));
            // Each original tag is searched for in the new list. A match is taken out of
            // newRecord.tags. A missing one is appended as a copy marked SYNC_DELETE and counted.
            // For example, original [a,b] and new [b,c] give notes [c, a(delete)] and a count of
            // 1. Tags that were only added do not raise the count.
            for (int nIndex = 0; nIndex < originRecord.tags.size(); nIndex++) {
                Log.d("............", String.format("PREVIEW TAGS.. (%d) %d %d", nIndex, originRecord.tags.size(), newRecord.tags.size()));
                boolean bFound = false;
                // Scans from the end and stops at the first match, so duplicate values pair up one
                // to one: an original [a, a] against a new [a] leaves one a marked for deletion.
                for (int nPos = newRecord.tags.size() - 1; nPos >= 0; nPos--) {
                    Log.d("............", String.format("PREVIEW TAG %d %d -> %s %s", nIndex, nPos, originRecord.tags.get(nIndex).value, newRecord.tags.get(nPos).value));
                    Log.d("............", String.format("PREVIEW TAG %d %d -> %s %s", nIndex, nPos, originRecord.tags.get(nIndex).value, newRecord.tags.get(nPos).value));
                    if (StringUtils.isEqualOrBothEmpty(originRecord.tags.get(nIndex).value, newRecord.tags.get(nPos).value)) {
                        bFound = true;

                        // A match that is already marked SYNC_DELETE stays in the list but still
                        // counts as found.
                        if ( newRecord.tags.get(nPos).m_key.status != SyncAction.SYNC_DELETE.ordinal())
                            newRecord.tags.remove(nPos);
                        break;
                    }
                }

                if (!bFound) {
                    SyncRecord jRecord = originRecord.tags.get(nIndex).copy();
                    jRecord.m_key.status = SyncAction.SYNC_DELETE.ordinal();
                    ((ArrayList) newRecord.tags).add(jRecord);
                    nUpdate++;
                }
            }
        }
        if ( !StringUtils.isEqualOrBothEmpty( originRecord.messageClass, newRecord.messageClass) ) {
            nUpdate++;
        }
        // Reads body on both records, so originRecord needs a body, which displayRecord already
        // needs in order to decode it.
        if ( !StringUtils.isEqualOrBothEmpty( originRecord.body.content, newRecord.body.content) ) {
            nUpdate++;
        }

        if ( !StringUtils.isEqualOrBothEmpty( originRecord.mimeType, newRecord.mimeType) ) {
            nUpdate++;
        }

        if ( originRecord.lectureType != newRecord.lectureType ) {
            nUpdate++;
        }

        if ( originRecord.categoryId != newRecord.categoryId ) {
            nUpdate++;
        }

        if ( originRecord.status != newRecord.status ) {
            nUpdate++;
        }
        return nUpdate;
    }

    /**
     * Checks the subject, then the body, then the attachments, and shows the same warning for each
     * one that fails. In update mode it merges before sending, and finally starts the transfer.
     */
    private void sendBulletin() {

        Message2 bulletinRecord = GetBulletinRecord();

        // The test runs on the encoded subject that GetBulletinRecord produced, not on the raw
        // text.
        if ( StringUtils.isEmpty(bulletinRecord.subject) ) {

            new AlertDialog.Builder(getContext() ).setTitle(getContext().getString ( R.string.warning_title ) )
                    .setMessage(getContext().getString ( R.string.MSG_TRANSFER_NEED_CONTENTS ) ).setPositiveButton(getContext().getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).show();
            return;
        }

        if ( StringUtils.isEmpty(bulletinRecord.body.content) ) {

            new AlertDialog.Builder(getContext() ).setTitle(getContext().getString ( R.string.warning_title ) )
                    .setMessage(getContext().getString ( R.string.MSG_TRANSFER_NEED_CONTENTS ) ).setPositiveButton(getContext().getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).show();
            return;
        }

        // A bulletin with no attachments is never sent. The form adds none: an update keeps those
        // of the displayed record.
        if ( bulletinRecord.attachments.size() == 0 && (originRecord == null || originRecord.attachments.size() == 0)) {

            new AlertDialog.Builder(getContext() ).setTitle(getContext().getString ( R.string.warning_title ) )
                    .setMessage(getContext().getString ( R.string.MSG_TRANSFER_NEED_CONTENTS ) ).setPositiveButton(getContext().getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).show();
            return;
        }

        {
            if (nBulletinSync == SyncAction.SYNC_UPDATE)
            {
                // Needs to run before the send, because it also appends the deletion markers for
                // removed tags to bulletinRecord.tags; with a count of zero it returns quietly,
                // without a dialog.
                int nUpdate = mergeRecord( bulletinRecord );
                if ( nUpdate == 0 )
                    return;
            }
            {
                // Tells the transfer whether this is a create or an update.
                bulletinRecord.nSyncType = nBulletinSync;
                Log.d("..........", String.format("ATTACHMENT sendBulletin -> %d %s -> %d %d", bulletinRecord.attachments.size(), bulletinRecord.category,
                        bulletinRecord.previews.size(), bulletinRecord.others.size()));

                // Only logs each attachment's path, built as contentId/displayName, and whether
                // that file exists.
                for (int nIndex = 0; nIndex < bulletinRecord.attachments.size(); nIndex++) {
                    Attachment jRec = bulletinRecord.attachments.get(nIndex);
                    Log.d("..........", String.format("ATTACHMENT sendBulletin (%d) -> %s/%s", nIndex, jRec.contentId, jRec.displayName));
                    Log.d("..........", String.format("ATTACHMENT sendBulletin (%d) -> %d %s", nIndex, jRec.method, jRec.fileReference));


                    String szPath = jRec.contentId + "/" + jRec.displayName;
                    Log.d("..........", String.format("ATTACHMENT sendBulletin (%s)", FileUtils.fileExists(szPath) ? "true" : "false"));
                }
                // The control stays hidden from init until a send actually starts.
                fileTransfer.setVisibility(VISIBLE);
                fileTransfer.sendBulletin(bulletinRecord, bulletinRecord.lectureType);
            }
        }

    }

    /**
     * Selects the spinner row whose position the code table gives for nCode; the rows match
     * because setRecordSpinner filled the spinner from the same table; it always returns true.
     */
    private boolean setProperty(ContactField nKey, int nCode, Spinner spinView) {
        CodeTable jRec = new CodeTable();
        jRec.GetRecords(getContext(), nKey);

        int srcPos = jRec.GetPosition(nCode);
        spinView.setSelection(srcPos);
        return true;
    }

    /**
     * Fills the spinner with the table's strings in table order, which is the order that
     * GetPosition indexes.
     */
    private void setRecordSpinner(ContactField nKey, Spinner spinView) {
        CodeTable jRec = new CodeTable();
        jRec.GetRecords(getContext(), nKey);
        String [] vString = jRec.GetStringArray();
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, vString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinView.setAdapter(adapter);
    }

    /**
     * Builds a new record on every call from the current field contents; the form itself is left
     * unchanged.
     */
    public Message2 GetBulletinRecord() {
        Message2 infoRec = new Message2();
        // An update is sent for the displayed record.
        if (originRecord != null) infoRec.m_key.serverId = originRecord.m_key.serverId;
        Log.d("........", String.format("BULLETIN [%d]", infoRec.attachments.size()));

        // Requires the application object to be a GlobalVelrirel, or the cast throws.
        infoRec.sender = ((GlobalVelrirel) getContext().getApplicationContext()).getFrom();
        infoRec.body = new Body();
        infoRec.headers = new Flags();

        {
            Log.d("........", String.format("BULLETIN %d", 2));

            // Encoded here to match the decoding in displayRecord and the encoded comparison in
            // mergeRecord.
            infoRec.subject = Base64Strings.encodeBase64(subjectEdit.getText().toString());
            Log.d("........", String.format("BULLETIN SUBJECT %s", infoRec.subject));

            String szContent = contentEdit.getText().toString();
            infoRec.body.type = BodyType.PLAIN.ordinal();
            infoRec.body.content = Base64Strings.encodeBase64(szContent);

            // Both dates take the current time.
            Date shareDate = new Date();
            infoRec.dateRevision = infoRec.sentDate = shareDate;

            // Set to this fixed value on every record, so mergeRecord counts a change whenever the
            // displayed record holds another value.
            infoRec.lectureType = 3;

            {
                // Each tag in the field becomes one SyncTag in field order, with no check for
                // duplicates.
                List<String> tags = mTagsEditText.getTags();
                Log.d("........", Arrays.toString(tags.toArray()));
                for (String entry : tags) {
                    SyncTag jRec = new SyncTag();

                    // Tags take the id of this record, in an update that of the displayed one.
                    jRec.m_key.serverId = infoRec.m_key.serverId;
                    jRec.value = entry;
                    infoRec.tags.add(jRec);
                }
                Log.d("........", String.format("TAG COUNT %d", infoRec.tags.size()));
            }

            // Maps each spinner's selected value back to its numeric code through the code table.
            infoRec.categoryId = getProperty(ContactField.CONTENT_CATEGORY, categorySpinner.getValue());
            infoRec.status = getProperty(ContactField.CONTENT_STATUS, statusSpinner.getValue());
        }
        return infoRec;
    }


    /**
     * Switches to update mode, decodes the subject and content and passes them through
     * flattenLines, selects the spinner rows for the stored codes, appends the tags, and last
     * keeps a copy as the baseline.
     */
    public void displayRecord(Message2 infoRec ) {

        nBulletinSync = SyncAction.SYNC_UPDATE;
        Log.d("...........", String.format("1SUBJECT %s", infoRec.subject));

        String shareTime = DateUtil.formatRelative(infoRec.sentDate);
        if ( infoRec.sentDate != null && infoRec.sentDate != DateUtil.EMPTY_DATE  ) {
            if ( DateUtil.dayNumber(infoRec.sentDate) == DateUtil.dayNumber(new Date()) ) {
                shareTime = DateUtil.formatDate(infoRec.sentDate, "a hh:mm");
            } else {
                shareTime = DateUtil.formatDate(infoRec.sentDate, "MM/dd HH:mm");
            }
        }

        subjectEdit.setText(StringUtils.flattenLines(Base64Strings.decodeBase64(infoRec.subject)));

        String szContent = Base64Strings.decodeBase64(infoRec.body.content);
        contentEdit.setText(StringUtils.flattenLines(szContent));

        Log.d("...........", String.format("1SUBJECT %s", infoRec.subject));
        setProperty(ContactField.CONTENT_CATEGORY, infoRec.categoryId, categorySpinner.getSpinner());
        setProperty(ContactField.CONTENT_STATUS, infoRec.status, statusSpinner.getSpinner());

        {
            for (int nIndex = 0; nIndex < infoRec.tags.size(); nIndex++) {
                SyncTag jRec = infoRec.tags.get(nIndex);
                // Tags are added to whatever the field already holds.
                mTagsEditText.addTag(jRec.value);
            }
        }

        // Taken after the form is filled; mergeRecord later compares against this copy and not
        // against the caller's object.
        originRecord = infoRec.copy();
    }
    /**
     * Uses the subject field's window token, so it can only run after subjectEdit has been found.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(subjectEdit.getWindowToken(), 0);
    }

    /**
     * Inflates the form into this layout and looks up every control. It hides the transfer control
     * and the keyboard, fills both spinners from their code tables, and sets up tag suggestions.
     */
    protected void init() {

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_share_content_edit_layout, this, true);

        Log.d("..........", String.format("INIT %d", 1));

        // The context has to be an Activity, or this cast throws, because the soft input mode is
        // set on its window.
        Activity mainActivity = (Activity) getContext();
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.content_progress);

        mActivity = (RestProgressBar) findViewById(R.id.expand_progress);

        fileTransfer = (FileMultiTransferProgressControl) findViewById(R.id.progress_transfer);
        fileTransfer.setCallbackMenuHandler(transferHandler);
        fileTransfer.setVisibility(INVISIBLE);

        subjectEdit = (EditText) findViewById(R.id.subject_text);
        // Called only now because hideKeyboard reads subjectEdit, which is null before the line
        // above.
        hideKeyboard();

        categorySpinner = (TitleSpinnerHorizontal) findViewById(R.id.category_spinner);
        categorySpinner.setTitle(getContext().getString( R.string.TITLE_MESSAGE_CATEGORY));
        setRecordSpinner(ContactField.CONTENT_CATEGORY, categorySpinner.getSpinner());

        statusSpinner = (TitleSpinnerHorizontal) findViewById(R.id.status_spinner);
        statusSpinner.setTitle(getContext().getString( R.string.TITLE_MESSAGE_STATUS));
        setRecordSpinner(ContactField.CONTENT_STATUS, statusSpinner.getSpinner());

        mTagsEditText = (TagsEditText) findViewById(R.id.tagsEditText);
        // This view receives the tag callbacks, which only log.
        mTagsEditText.setTagsListener(this);
        mTagsEditText.setTagsWithSpacesEnabled(false);

        // Suggestions come from a string array resource; a threshold of 1 shows them after one
        // typed character.
        mTagsEditText.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.fruits)));
        mTagsEditText.setThreshold(1);

        contentEdit = (EditText) findViewById(R.id.content_edit);

    }

    @Override
    public void onEditingFinished() {
        Log.d("........", "OnEditing finished");
    }

    @Override
    public void onTagsChanged(Collection<String> tags) {

        Log.d("........", "Tags changed: ");
        Log.d("......", Arrays.toString(tags.toArray()));
    }
}
