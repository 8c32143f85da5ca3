package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.file.FileUtils;
import app.util.ItemCategory;
import app.util.PingRequest;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.service.contact.FolderType;
import app.mail.activesync.Attachment;
import app.mail.activesync.AttachmentType;
import app.mail.activesync.Message2;
import app.transfer.FileTransferTask;

import java.io.File;
import java.net.URLEncoder;

import net.velrirel.eboard.controls.CircleProgress;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.sync.ResultXmlWriter;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.StringResources;
import net.velrirel.framework.withnote.WithNoteResourceIds;

/**
 * Uploads the attachments of a Message2 one at a time, showing overall progress, then posts the
 * record through Sync. The outcome reaches resultHandler as TRANSFER_RESULT, with arg1 1 for
 * success and 3 for failure.
 */
public class FileMultiTransferProgressControl extends LinearLayout {
  protected CircleProgress progressBar = null;
  protected Handler transferHandler = null;
  protected Handler resultHandler = null;
  
  private String transferUrl;
  private String transferPath;
  private String filename;
  
  private int nMediaType = 0;
  
  private int fileTranferType = 0;
  private int currentTransfer = 0;
  private long filesLength = 0;
  
  FileTransferTask fileTask = null;
  
  private Message2 m_record = null;

  private ResultXmlWriter sendBulletin = null;     
  private PingRequest sendPing = null;
     
  private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;  
  private boolean bInternal = true;
    
  public FileMultiTransferProgressControl(Context context) {
    this(context, null);
  }

  public FileMultiTransferProgressControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  /**
   * Sum of estimatedSize over the attachments before currentTransfer, which are the ones already
   * handled. Needs m_record set and currentTransfer no larger than the list size.
   */
  private long getCurrentLength() {
    long length = 0;
    for (int no = 0; no < currentTransfer; no++) {
      Attachment attachment = m_record.attachments.get(no);
      length += attachment.estimatedSize;
    }
    
    return length;
  }
  
  /**
   * Returns null when no service URL is configured.
   */
  private String getUploadUrl() {
    CommonVariables application = (CommonVariables) getContext().getApplicationContext();
    String serviceUri = application.getServiceUrl(CommonVariables.DEFAULT_SERVICENAME, bInternal);
    if (StringUtils.isEmpty(serviceUri))
      return null;
    
    String uploadUrl = String.format("%s/RestStorage/VirtualUpload?%s&class=%s&path=%s", serviceUri,
        application.GetAuthParam(CommonVariables.DEFAULT_SERVICENAME, bInternal), 
        "Inbox",
        URLEncoder.encode(getContext().getString(StringResources.VIRTUAL_MYFOLDER_TEMPORARY_PATH)));
    
    return uploadUrl;
  }
  
  /**
   * Only SYNC_CREATE and SYNC_UPDATE count as success. Anything else, including the initial
   * SYNC_EXISTS, is reported as FAIL.
   */
  private void resultMessage(SyncAction success) {
    if (resultHandler != null) {
      final int SUCCESS = 1;
      final int FAIL = 3;
      Message result = Message.obtain(resultHandler, 0);
      result.what = MenuCommand.TRANSFER_RESULT;
      result.arg1 = ((success == SyncAction.SYNC_CREATE || success == SyncAction.SYNC_UPDATE) ? SUCCESS : FAIL);
      resultHandler.sendMessage(result);
    }   
  }

  /**
   * progress is the current file's percentage. Earlier files count by their estimatedSize.
   * Example: earlier files 2000, current file 1050 bytes at 40 gives 40 * 10 = 400, then 2400 of a
   * 4000 total, so 60. filesLength must be non-zero here.
   */
  private void uploadContinue(int progress) {
    long chunk = fileTask.getChunkIndex();
    
    Log.d("..........", String.format("UPLOAD uploadContinue %d -> %s %s -> %d %d",
        currentTransfer, filename, fileTask.getFilePath(), chunk, progress));

    long transferred;
    // The per-file size is divided by 100 before multiplying, which truncates. At 100 the exact
    // total is used instead, so the remainder is not lost.
    if (progress < 100) {
      transferred = progress * (fileTask.getTotalBytes() / 100);
    } else {
      transferred = fileTask.getTotalBytes();
    }
    
    transferred += getCurrentLength();
    int percent = (int) (100 * transferred / filesLength);
    progressBar.setProgress(percent);

    Log.d("..........", String.format("UPLOAD uploadContinue -> %d -> %d %d", percent, filesLength, transferred));
  }
  
  /**
   * transfer is always currentTransfer, either 0 after a reset or the freshly incremented index.
   * When transfer equals the list size, every attachment has been handled and the record itself is
   * sent. Returns false for an attachment without fileReference or an index past the end.
   */
  private boolean uploadTransfer(int transfer) {
    int length = m_record.attachments.size();
    Log.d("..........", String.format("UPLOAD POSITION %d %d", transfer, length));
    
    if (length > transfer) {
      Attachment attachment = m_record.attachments.get(transfer);
      if (StringUtils.isEmpty(attachment.fileReference)) {
        Log.d("..........", String.format("UPLOAD POSITION NULL %s %s", 
            attachment.displayName, attachment.fileReference));
        return false;
      }

      // Embedded and deleted attachments are not uploaded. The method moves straight on to the
      // next one.
      if (attachment.method == AttachmentType.EMBEDED.ordinal() || attachment.method == AttachmentType.DELETED.ordinal()) {
        uploadTransfer(++currentTransfer);
        return true;
      }

      // The local path is contentId when set, otherwise the "Outbox" storage folder for NORMAL
      // attachments and "Drawing" for the rest, followed by displayName.
      String filename = String.format("%s/%s", 
          !StringUtils.isEmpty(attachment.contentId) ? attachment.contentId
              : BasicApplication.getStorageFilename((attachment.method == AttachmentType.NORMAL.ordinal()) 
                  ? "Outbox" : "Drawing"),
          attachment.displayName);
      if (!FileUtils.fileExists(filename)) {
        Log.d("..................", String.format("UPLOAD FILENAME NOT EXIST %s", filename));
        // A missing local file is skipped without failing the batch.
        uploadTransfer(++currentTransfer);
        return true;
      }
      
      Log.d("..................", String.format("UPLOAD FILENAME %s", filename));
      // Completion arrives on transferHandler as what 1, which advances to the next attachment.
      uploadExecute(filename, getUploadUrl(), getContext().getString(StringResources.VIRTUAL_MYFOLDER_TEMPORARY_PATH));
      return true;
    } else if (length == transfer) {
      return sendContent();
    }
    
    return false;
  }
  
  public void Cancel() {
    if (fileTask != null && !fileTask.isCancelled()) {
      fileTask.cancel(false);
    }
    
    if (sendBulletin != null)
      sendBulletin.RestInterrupt();
    
    if (sendPing != null)
      sendPing.RestInterrupt();
  }
  
  /**
   * If the target exists and overwrite is false, no transfer starts. The message sent has what 0,
   * so transferHandler reports it to resultHandler as FAIL.
   */
  public void downloadExecute(String fileUri, String uri, String filename, boolean overwrite) {
    fileTranferType = 0; // download
    this.filename = fileUri;
    this.transferUrl = uri;
    this.transferPath = filename;
    
    File file = new File(filename);
    if (file.exists()) {
      if (!overwrite) {
        Message result = Message.obtain(transferHandler, 0);
        result.arg1 = 1; //file exists
        transferHandler.sendMessage(result);
        return;
      } else {
        file.delete();
      }
    }
    
    // Only one task runs at a time. A still-running one is cancelled before being replaced.
    if (fileTask != null && !fileTask.isCancelled()) {
      fileTask.cancel(false);
    }
    
    fileTask = new FileTransferTask(transferHandler, FileTransferTask.DOWNLOAD);
    fileTask.execute(fileUri, uri, filename);
  }
  
 
  protected void init() { 
    final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.with_file_transer_layout, this, true);
    progressBar = (CircleProgress)findViewById(WithNoteResourceIds.circle_progress);
    progressBar.setMaxProgress(100);
        
    // Messages: what 2 carries the current file's percent in arg1, and what 1 means a file
    // finished. Any other code, or a next step that cannot start, is reported as FAIL.
    transferHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        Log.d("..........", String.format("UPLOAD %d %d", msg.what, msg.arg1));
        
        switch (msg.what) {
        case 2: // progress
          uploadContinue(msg.arg1);
          return;
        case 1:
          // next file
          if (uploadTransfer(++currentTransfer))
            return;
          break;
        }
          
        //result message
        Log.d("..........", String.format("UPLOAD RESULT %d %d", msg.what, msg.arg1));
        if (resultHandler != null) {
          final int FAIL = 3;
          Message result = Message.obtain(resultHandler, 0);
          result.what = MenuCommand.TRANSFER_RESULT;
          result.arg1 = FAIL;
          resultHandler.sendMessage(result);
          Log.d("..........", String.format("UPLOAD RESULT %d %d", msg.what, msg.arg1));
        }
        }
    };
  }
  
  /**
   * Outcome of the Sync post. what 2 records the result. what 0 interrupts the sender and then
   * reports. Negative codes report. Other codes are ignored.
   */
  Handler mAfterSent = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Log.d(".............", String.format("UPLOAD SENT %d %d", msg.what, msg.arg1));
      
      switch (msg.what) {
      case 0:
        if (sendBulletin != null)
          sendBulletin.interrupt();
        break;
      case 1:
        return;
      case 2:
        SyncRecord result = (SyncRecord) msg.obj;
       
        // Only results with status 1 (success) change the state. A create also stores the server id in
        // the record.
        if (result.m_key.status == 1) {
          if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
            m_nDataSync = SyncAction.SYNC_CREATE;
            m_record.m_key.serverId = result.m_key.serverId;
          } else if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
            m_nDataSync = SyncAction.SYNC_UPDATE;
          }
        }
        return;
      default:      
        if (msg.what >= 0)
          return;
      }       

      resultMessage(m_nDataSync);
    }
  };
     
  protected boolean sendPing() {
    CommonVariables application = (CommonVariables) getContext().getApplicationContext();
    
    sendPing = new PingRequest(mPingHander);
    sendPing.SetConnectPoint(application.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, bInternal));
    sendPing.SetClass(ItemCategory.DEFAULT);
    sendPing.SetCollectionId(RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 3L));
      
    sendPing.sendPing(sendPing.GetConnectUrl("Ping"), null, 60);
    return true;
  }
  
  /**
   * Uses the record's collection id when present, otherwise the generic conference id. Updates are
   * sent as "Change" and everything else as "Add". The reply goes to mAfterSent.
   */
  protected boolean sendContent() {
    CommonVariables application = (CommonVariables) getContext().getApplicationContext();
    
    sendBulletin = new ResultXmlWriter(mAfterSent);
    sendBulletin.SetConnectPoint(application.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, bInternal));
    sendBulletin.SetClass(ItemCategory.DEFAULT);    
    if (!StringUtils.isEmpty(m_record.m_key.collectionId)) {
      sendBulletin.SetCollectionId(m_record.m_key.collectionId);
    } else {
      sendBulletin.SetCollectionId(RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0L));
    }
    
    String SYNC_TYPE = (m_record.nSyncType == SyncAction.SYNC_UPDATE) ? "Change" : "Add";
    String xmlString = sendBulletin.SendRecord(m_record, SYNC_TYPE);
    Log.d(".............", String.format("UPLOAD CONTENT %s", xmlString));
        
    Log.d("...........", String.format("SEND BULLETIN : %s -> %s",  m_record.subject, m_record.duration));
    sendBulletin.RequestRecord(sendBulletin.GetConnectUrl("Sync"), "POST", xmlString, m_record.nSyncType);
    return true;
  }
     
  Handler mPingHander = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Log.d(".............", String.format("PING SENT %d %d", msg.what, msg.arg1));
    }
  };
  
  public void setCallbackMenuHandler(Handler resultHandler) {  
    this.resultHandler = resultHandler; //initial callback from owner
    Log.d("............", String.format("FileTransferProgressControl.. INITIAL .... %d",
        10));
  }
  
  /**
   * Only returns the sum of estimatedSize, which is 0 for an empty list. The caller stores it.
   */
  public long setTransferLength(Message2 record) {
    long length = 0;
    
    Log.d("....................", String.format("setTransferLength LENGTH.... %d", record.attachments.size()));
    
    for (Attachment attachment : record.attachments) {
      length += attachment.estimatedSize;

      Log.d("....................", String.format("setTransferLength LENGTH.... %s %d", 
          attachment.displayName, length));
    }

    Log.d("....................", String.format("setTransferLength RESULT LENGTH.... %d", length));
    return length;
  }
  
  public void uploadExecute(String filename, String uri, String temporary) {
    fileTranferType = 1; // upload
    this.filename = filename;
    this.transferUrl = uri;
    this.transferPath = temporary;
    
    Log.d("..........", String.format("UPLOAD EXECUTE %s %s %s", filename, uri, temporary));
    if (fileTask != null && !fileTask.isCancelled()) {
      fileTask.cancel(false);
    }
    
    fileTask = new FileTransferTask(transferHandler, FileTransferTask.UPLOAD);
    fileTask.execute(filename, uri, temporary);
  }
  
  /**
   * A null record is ignored. With no attachments, uploadTransfer(0) goes straight to sending the
   * record.
   */
  public void sendBulletin(Message2 sendRecord, int nMediaType) {
    if (sendRecord == null)
      return;
    
    m_record = sendRecord;
    currentTransfer = 0;
    
    this.nMediaType = nMediaType;
    filesLength = setTransferLength(m_record);
    Log.d("...........", String.format("SEND BULLETIN : %s %s", m_record.subject, m_record.duration));
 
    Log.d("....................", String.format("UPLOAD LENGTH BULLETIN .... %d %d", filesLength, m_record.toRecipients.size()));
    progressBar.setMaxProgress(100);  
    uploadTransfer(0);
  }
  
}
