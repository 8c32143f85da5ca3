/*
 * Shows a circular progress view for file uploads and downloads run by a FileTransferTask, and
 * reports outcomes to a caller's Handler. A download starts one task. An upload builds or takes a
 * list of Attachment entries, sums their sizes, then uploads them one at a time by index. The task
 * posts to transferHandler: what 2 updates the percentage across all files, what 1 moves to the
 * next file, and anything else ends with a RESULT_INITIAL message. setCallbackMenuHandler should
 * be called before starting a transfer, because completion messages go to that handler.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import app.transfer.FileTransferTask;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.mail.activesync.Attachment;
import app.mail.activesync.SplitType;
import net.velrirel.common.controls.FileDownloadDialog;
import net.velrirel.eboard.controls.CircleProgress;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.MessageSync;
import net.velrirel.story.recorder.R;

public class PushFileTransferProgress extends LinearLayout {
    private View            activityView;
    protected CircleProgress progressBar;

    protected Handler       resultHandler;
    /**
     * Index into attachList of the file now uploading, which is also the count of files already
     * finished; each execute method resets it to 0.
     */
    private int             currentTransfer = 0;

    private	String			pathname;
    private String          transferPath;

    private boolean bScreenLock = false;
    //  FILE TRANFER TYPE
    private int             fileTranferType = 0;
    private FileTransferTask  fileTask;
    protected Handler         transferHandler;

    /**
     * Sum of estimatedSize over attachList, used as the denominator of the overall percentage; 0
     * makes uploadContinue show 100.
     */
    private long            filesLength = 0;
    private String          filename;
    private String          transferUrl;

    private ArrayList<Attachment>   attachList = null;
    private MailMessage     m_record;

    private String          szClass = "Message";
    /**
     * Outcome recorded by mAfterSent; the initial SYNC_EXISTS maps to result 3 in resultMessage.
     */
    private SyncAction      m_nDataSync = SyncAction.SYNC_EXISTS;
    private int             nOrganizeID = 0;
    private MessageSync		pushConnect;

    public PushFileTransferProgress(Context context) {
        this(context, null);
    }

    public PushFileTransferProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout as children of this LinearLayout, so the findViewById calls below
        // search inside it.
        inflate.inflate(R.layout.with_file_transfer_layout, this, true);

        progressBar = (CircleProgress) findViewById(R.id.circle_progress);
        // Progress values are percentages from 0 to 100, not byte counts.
        progressBar.setMaxProgress(100);

        // Created with the no-argument constructor, so it runs on the thread that builds the view,
        // normally the UI thread, where updating progressBar is allowed.
        transferHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                Log.d("..........", String.format("UPLOAD %d %d", msg.what, msg.arg1));

                if ( msg.what == 2 ) {
                    //  CHUNK PROGRESS
                    Log.d("..........", String.format("UPLOAD CONTINUE %d %d", msg.what, msg.arg1));
                    // arg1 is read as the current file's percent done.
                    uploadContinue(msg.arg1);
                }
                else {
                    // what 1 means a file finished; the index is advanced before uploadTransfer so
                    // the next attachment starts. Only a position past the list's end returns
                    // false and falls through to result 3. With attachList null, as after a
                    // download when no upload has run, it sends result 1.
                    if ( msg.what == 1 ) {
                        Log.d("..........", String.format("UPLOAD TRANSFER %d %d", msg.what, msg.arg1));
                        //  START NEXT FILE OR FINISH
                        if (uploadTransfer(++currentTransfer))
                            return;
                    }

                    Log.d("..........", String.format("UPLOAD RESULT %d %d", msg.what, msg.arg1));
                    // Any other what, or running past the list's end, reports result 3, but only
                    // when a result handler is set.
                    if (PushFileTransferProgress.this.resultHandler != null) {
                        Message uiMsg = Message.obtain(PushFileTransferProgress.this.resultHandler, 0);
                        uiMsg.what = MenuCommand.RESULT_INITIAL;
                        uiMsg.arg1 = 3;
                        PushFileTransferProgress.this.resultHandler.sendMessage(uiMsg);

                        Log.d("..........", String.format("UPLOAD RESULT %d %d", msg.what, msg.arg1));
                    }
                }
             }
        };

        // Setting a click listener makes the overlay clickable, so taps on it are taken here and
        // logged instead of reaching views beneath.
        activityView = findViewById(R.id.progress_view);
        activityView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("Button", "Click");
            }
        });

    }

    /**
     * Stores the list as attachList, so uploadTransfer and getCurrentLength work on the caller's
     * list, and returns the total estimatedSize. Example: sizes 300, 200 and 500 give 1000. Null
     * returns 0 and leaves attachList as it was.
     */
    private long setTransferLength(ArrayList<Attachment> attachments) {
        long lLength = 0;
        if ( attachments == null )
            return lLength;

        attachList = attachments;
        Log.d("....................", String.format("setTransferLength LENGTH.... %d", attachList.size()));

        for (Attachment attach : attachList ) {
            lLength += attach.estimatedSize;
            Log.d("....................", String.format("setTransferLength LENGTH.... %s %d", attach.displayName, lLength));
        }

        Log.d("....................", String.format("setTransferLength RESULT LENGTH.... %d", lLength));
        return lLength;
    }

    /**
     * Bytes of the files before currentTransfer, counted as finished. Example: sizes 300, 200, 500
     * with currentTransfer 2 give 500. Needs attachList to be non-null.
     */
    private long getCurrentLength() {
        long lLength = 0;
        for (int i = 0; i < currentTransfer; i++ ) {
            Attachment attach = attachList.get(i);
            lLength += attach.estimatedSize;
        }

        return lLength;
    }

    private void uploadContinue(int arg) {
        int iPercent = 0;

        long lPosition = fileTask.getChunkIndex();
        Log.d("..........", String.format("UPLOAD uploadContinue %d -> %s %s -> %d %d", currentTransfer, filename, fileTask.getFilePath(), lPosition, arg));

        //  SIZE OF FINISHED FILES PLUS PART OF CURRENT FILE
        long	lNamePosition = getCurrentLength();
        // Below 100 the percent is scaled by totalBytes/100 in integer division, so a 250-byte
        // file counts 2 bytes per percent. Example: 300 finished, current total 200, arg 50 gives
        // 300 + 50*2 = 400; with filesLength 1000 that shows 40%.
        lNamePosition += (arg < 100) ? arg*(fileTask.getTotalBytes()/100) : fileTask.getTotalBytes();
        // A zero total shows 100 instead of dividing by zero.
        iPercent = (filesLength > 0) ? (int)(lNamePosition * 100 / filesLength) : 100;
        //  PROGRESS DISPLAY
        progressBar.setProgress(iPercent);

        Log.d("..........", String.format("UPLOAD uploadContinue -> %d -> %d %d", iPercent, filesLength, lNamePosition));
    }

    private void uploadComplete(int result) {
        // Sends with no null check, so resultHandler must be set before any upload completes.
        Message Msg = Message.obtain(PushFileTransferProgress.this.resultHandler, 0);
        Msg.what = MenuCommand.RESULT_INITIAL;
        Msg.arg1 = result;
        PushFileTransferProgress.this.resultHandler.sendMessage(Msg);
    }

    /**
     * Returns true only when it started a file or sent a completion. A position past the end
     * returns false without sending anything. An empty list completes at position 0 with result 1.
     */
    private boolean uploadTransfer(int position) {
        Log.d("..........", String.format("UPLOAD TRANSFER %d", position));
        // Without a list there is nothing to upload, so it reports result 1 at once.
        if ( attachList == null ) {
            Log.d("..........", String.format("UPLOAD TRANSFER %d ...", position));
            uploadComplete(1);
            return true;
        }

        int	nSize = attachList.size();
        Log.d("..........", String.format("UPLOAD POSITION %d %d", position, nSize));
        if ( nSize > position ) {
            Attachment attach = attachList.get(position);
            // An entry with no fileReference stops the whole batch with result 3 instead of being
            // skipped; createAttachment does not set one when the file is not found.
            if (!StringUtils.isEmpty(attach.fileReference)) {
                String filename = attach.fileReference;
                Log.d("..................", String.format("UPLOAD FILENAME %s", filename));
                //  MULTIPLE FILES TRANSFER
                uploadStart(filename, transferUrl, transferPath);
                return true;
            }
            //  STOP TRANSACTION
            Log.d("..........", String.format("UPLOAD POSITION NULL %s %s", attach.displayName, attach.fileReference));
            uploadComplete(3);
            return true;
        }
        else
            if ( nSize == position ) {
                // Position equal to the size means every file was handled, so result 1.
                uploadComplete(1);
                return true;
            }

        return false;
    }

    /**
     * Starts one file of a batch. Unlike the public execute methods it leaves currentTransfer and
     * filesLength alone, so overall progress carries on across files.
     */
    private void uploadStart(String filename, String transferUrl, String transferPath) {
        //  FILE TRANSFER
        fileTranferType = 1;
        //  MAP FILES
        this.filename = filename;
        this.transferUrl = transferUrl;
        this.transferPath = transferPath;

        Log.d("..........", String.format("UPLOAD %s %s %s", filename, transferUrl, transferPath));

        //  BACKGROUND TASK
        if (fileTask != null && !fileTask.isCancelled()) {
            // cancel(false) asks the old task to stop without forcing it; the field then points at
            // the new task.
            fileTask.cancel(false);
        }

        //  CREATE TASK
        fileTask = new FileTransferTask(transferHandler, FileTransferTask.UPLOAD);
        // The new task reports chunk progress and completion to transferHandler.
        fileTask.execute(filename, transferUrl, transferPath);
    }

    private Attachment createAttachment(String filename, String pathname, int nMethod) {
        //  CHECK FILE EXISTS
        String fileName = (this.pathname == null) ? filename : String.format("%s/%s", this.pathname, filename);
        File source = new File(fileName);

        //  ATTACHMENT
        Attachment pAttachment = new Attachment();

        String displayName = filename;
        filename.lastIndexOf("/");

        //  ESTIMATED SIZE
        pAttachment.method = nMethod;
        pAttachment.displayName = displayName;
        Log.d("..........", String.format("createAttachment UPLOAD %s -> [%s] -> %d", displayName, filename, pAttachment.estimatedSize));

        // A missing file leaves estimatedSize and fileReference unset, which makes uploadTransfer
        // stop with result 3.
        if ( source.exists() ) {
            pAttachment.estimatedSize = source.length();
            pAttachment.fileReference = (pathname == null) ? filename : String.format("%s/%s", pathname, filename);
            pAttachment.isInline = false;
        }

        return pAttachment;
    }

    /**
     * Maps the recorded sync outcome to arg1: create or update gives 1, anything else gives 3.
     */
    private void resultMessage(SyncAction nAction) {
        if (this.resultHandler != null) {
            Message uiMsg = Message.obtain(this.resultHandler, 0);
            uiMsg.what = MenuCommand.RESULT_INITIAL;

            if ( nAction == SyncAction.SYNC_CREATE || nAction == SyncAction.SYNC_UPDATE )
                uiMsg.arg1 = 1;
            else
                uiMsg.arg1 = 3;

            this.resultHandler.sendMessage(uiMsg);
        }

    }

    //  DOWNLOAD ONE FILE
    public void downloadExecute(String filename, String transferUrl, String transferPath, boolean bOverWrite) {
        //  FILE TRANSFER
        fileTranferType = 0;
        //  MAP FILES
        this.filename = filename;
        this.transferUrl = transferUrl;
        this.transferPath = transferPath;
        // Resets batch state; a download uses no attachment index or total.
        currentTransfer = 0;
        filesLength = 0;

        Log.d("..........", String.format("..DOWNLOAD %s", filename));
        Log.d("..........", String.format("..DOWNLOAD %s", transferUrl));
        Log.d("..........", String.format("..DOWNLOAD %s", transferPath));

        //  CHECK HAS FILE
        File outFile = new File(transferPath);
        // If the target exists and bOverWrite is false, the transfer is skipped and reported at
        // once with what 0 from Message.obtain, arg1 1 and obj the filename, not RESULT_INITIAL.
        // This path needs resultHandler set.
        if ( outFile.exists() ) {
            if ( !bOverWrite ) {
                Message Msg = Message.obtain(PushFileTransferProgress.this.resultHandler, 0);
                Msg.arg1 = 1;
                Msg.obj = filename;
                PushFileTransferProgress.this.resultHandler.sendMessage(Msg);

                Log.d("..........", String.format("...LOCALPATH DOWNLOAD %s", filename));
                return;
            }
            // The old copy is removed first, so nothing stale stays at the target.
            outFile.delete();
        }

        //  BACKGROUND TASK
        if (fileTask != null && !fileTask.isCancelled()) {
            fileTask.cancel(false);
        }

        //  CREATE TASK
        Log.d("..........", String.format("...DOWNLOAD %s", filename));
        fileTask = new FileTransferTask(transferHandler, FileTransferTask.DOWNLOAD);
        fileTask.execute(filename, transferUrl, transferPath);
    }

    //  UPLOAD ONE FILE
    public void uploadExecute(String filename, String transferUrl, String transferPath) {
        //  FILE TRANSFER
        fileTranferType = 1;
        //  MAP FILES
        this.filename = filename;
        this.transferUrl = transferUrl;
        this.transferPath = transferPath;
        currentTransfer = 0;
        filesLength = 0;

        //  FORMAT FILE
        int nIndex = filename.lastIndexOf("/");
        // Splits at the last slash: "docs/a.txt" gives pathname "docs" and filename "a.txt". A
        // slash at index 0, as in "/a.txt", keeps the whole string and clears pathname.
        if ( nIndex > 0 ) {
            pathname = filename.substring(0, nIndex);
            this.filename = filename.substring(nIndex+1);
        }
        else {
            pathname = null;
            this.filename = filename;
        }

        Log.d("..........", String.format("uploadExecute %s", filename));
        Log.d("..........", String.format("uploadExecute %s", this.transferUrl));
        Log.d("..........", String.format("uploadExecute %s", this.transferPath));

        Log.d("..........", String.format("UPLOAD %s %s %s", filename, this.transferUrl, this.transferPath));

        //  BACKGROUND TASK
        if (fileTask != null && !fileTask.isCancelled()) {
            fileTask.cancel(false);
        }

        //  FILE ATTACHMENTS ARRAY
        ArrayList<Attachment> attachList = new ArrayList<Attachment>();
        // This local list hides the field; setTransferLength below stores it in attachList.
        Attachment pAttachment = createAttachment(this.filename, pathname, SplitType.SEQUENCE.ordinal());
        attachList.add(pAttachment);
        Log.d("..........", String.format("UPLOAD %s -> %d", filename, pAttachment.estimatedSize));

        //  TOTAL SIZE
        filesLength = setTransferLength(attachList);

        //  PROGRESS DISPLAY
        progressBar.setMaxProgress(100);
        progressBar.setProgress(0);
        // Starts the only file; in a batch, later files follow from what 1 messages.
        uploadTransfer(0);
    }

    /**
     * Uploads a caller-built list in order; null returns with no message. uploadTransfer uses each
     * attachment's fileReference exactly as stored.
     */
    public void uploadExecute(ArrayList<Attachment> attachments, String pathname, String transferUrl, String transferPath) {
        //  ARRAY VALIDATED
        if ( attachments == null )
            return;

        //  FILE TRANSFER
        fileTranferType = 1;
        //  MAP FILES
        this.transferUrl = transferUrl;
        this.transferPath = transferPath;
        currentTransfer = 0;
        filesLength = 0;

        this.pathname = pathname;

        //  TOTAL SIZE
        filesLength = setTransferLength(attachments);
        Log.d("....................", String.format("UPLOAD LENGTH BULLETIN .... %d %d", filesLength, attachments.size()));

        //  PROGRESS DISPLAY
        progressBar.setMaxProgress(100);
        progressBar.setProgress(0);
        // An empty list reports result 1 at once through uploadTransfer's end-of-list case.
        uploadTransfer(0);
    }

    public String getFilename() {
        return filename;
    }
    /**
     * Returns the transfer's destination path, not the pathname field.
     */
    public String getPathname() {
        return transferPath;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachList;
    }

    public int FileTransferType() {
        return fileTranferType;
    }

    /**
     * Describes only the first attachment as a new server record; later entries of a batch are
     * left out. Returns null when there is no list or it is empty. Example: transferPath "inbox"
     * and displayName "a.txt" give serverId and fileName "inbox/a.txt".
     */
    public app.mail.activesync.attachment.Attachment getUploadRecord() {
        //  FIRST ATTACHMENT
        Attachment attach;
        if ( attachList != null && attachList.size() > 0 ) {
            attach = attachList.get(0);
            app.mail.activesync.attachment.Attachment record = new app.mail.activesync.attachment.Attachment();

            //  COPY
            record.inline = false;
            record.contentId = attach.displayName;
            record.date = new Date();
            record.size = attach.estimatedSize;

            if ( StringUtils.isNull(transferPath) ) {
                record.m_key.serverId = attach.displayName;
                record.fileName = attach.displayName;
            }
            else {
                record.m_key.serverId = String.format("%s/%s", transferPath, attach.displayName);
                record.fileName = String.format("%s/%s", transferPath, attach.displayName);
            }

            //  TRANSFER
            record.nSyncType = SyncAction.SYNC_CREATE;
            return record;
        }

        return null;
    }

    public void setCallbackMenuHandler(Handler handler) {
        resultHandler = handler;
        Log.d("............", String.format("FileTransferProgressControl.. INITIAL .... %d", 10));
    }

    /**
     * Size and color apply only when both dimensions are positive. Visibility always applies. An
     * alpha of 0 or less leaves the background's alpha unchanged.
     */
    public void setScreenBackground(int width, int height, int nColor, int nTransparent, int nVisible) {
        if ( width > 0 && height > 0 ) {
            ViewGroup.LayoutParams params = activityView.getLayoutParams();
            params.width = width;
            params.height = height;
            activityView.setLayoutParams(params);
            activityView.setBackgroundColor(nColor);
        }

        activityView.setVisibility(nVisible);
        if ( nTransparent > 0 )
            activityView.getBackground().setAlpha(nTransparent); // 0..255
    }

    public void setScreenLock(boolean lock) {
        bScreenLock = lock;
    }

    /**
     * The progress ring follows the control's visibility. The overlay follows only when screen
     * lock is on; otherwise it keeps the visibility given by setScreenBackground.
     */
    public void setVisibility(int nVisible) {
        
        super.setVisibility(nVisible);
        progressBar.setVisibility(nVisible);

        if ( bScreenLock )
            activityView.setVisibility(nVisible);
    }
    /**
     * Stops any current task with stopTransfer and cancel(true), interrupts the push connection if
     * one is set, then hides the control.
     */
    public void Cancel() {
        //  STOP TASK
        if ( fileTranferType == FileDownloadDialog.MODE_TASK ) {
            if (fileTask != null ) {
                fileTask.stopTransfer();
                fileTask.cancel(true);
            }
        }
        else
            if ( fileTask != null ) {
                fileTask.stopTransfer();
                fileTask.cancel(true);
            }

        if ( pushConnect != null )
            pushConnect.RestInterrupt();

        setVisibility(INVISIBLE);
    }

    /**
     * Handles sync replies. what 0 interrupts pushConnect and reports; 1 is ignored; 2 records a
     * successful create or update without reporting. Other non-negative values are ignored, and
     * negative ones report the current outcome.
     */
    Handler mAfterSent = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(".............", String.format("UPLOAD SENT %d %d", msg.what, msg.arg1));
            switch (msg.what) {
                case 0:
                    if ( pushConnect != null )
                        pushConnect.interrupt();
                    break;
                case 1:
                    return;

                case 2:
                    SyncRecord record = (SyncRecord) msg.obj;
                    // Only status 1 changes the outcome; arg1 holds a SyncAction ordinal, and on
                    // create the new server id is copied into m_record.
                    if (record.m_key.status == 1) {
                        if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
                            m_nDataSync = SyncAction.SYNC_CREATE;
                            m_record.m_key.serverId = record.m_key.serverId;
                        } else if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
                            m_nDataSync = SyncAction.SYNC_UPDATE;
                        }
                    }
                    return;
                default:
                    if (msg.what >= 0 )
                        return;
                    break;
            }

            resultMessage(m_nDataSync);
        }
    };

}
