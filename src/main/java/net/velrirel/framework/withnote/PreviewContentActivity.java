/*
 * Shows one bulletin record in a BulletinFragment and lets the toolbar act on it: edit it in a
 * share dialog, open it in CloudboardContentEditor, download and convert its drawing, or delete it
 * after confirmation. A download starts in DownloadNavigate; the DrawingFileDownloadControl posts
 * its result to downloaderHandler, which calls ContentNavigate. ContentNavigate rescales the
 * drawing to the screen, queues a copy of the record in the outbox and opens DrawingBoardActivity.
 * Child screens started with request code 23 report back through onActivityResult, which stores
 * the shared sync type in nDataSync. finishAndCheck then returns that type to the caller with the
 * server ID and page index.
 */
package net.velrirel.framework.withnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.file.FileUtils;
import app.file.LayoutUtils;
import app.util.Base64Strings;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.service.contact.FolderType;
import app.mail.activesync.Message2;

import ui.dialog.share.ClickAction;
import ui.dialog.share.ShareDialog;
import ui.dialog.share.ShareDialogBuilder;
import ui.dialog.share.ShareDialogParams;
import ui.dialog.share.ShareDialogTitle;
import ui.dialog.share.option.ShareOptionAction;
import ui.dialog.share.option.ShareOptionButton;
import ui.dialog.share.option.ShareOptionButtonSecondary;
import ui.dialog.share.theme.ShareDialogTheme;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.withnote.framework.BulletinEditView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PreviewContentActivity extends AppCompatActivity {
  private BulletinFragment contentFragment;
  private DrawingFileDownloadControl fileDownloader;
  private ShareDialog shareDialog;
  private String szConferenceId;
  private String szServerId;
  private int nIndexPage = 0;
  private SyncAction nDataSync = SyncAction.SYNC_NONE;
  /**
   * Runs on the thread that created the activity. message.obj must be a String, because it is cast
   * and passed to ContentNavigate as the target. Nothing happens if the downloader view has not
   * been set up yet.
   */
  private Handler downloaderHandler = new Handler() {
    @Override
    public void handleMessage(final Message message) {
      if (fileDownloader != null) {
        fileDownloader.setVisibility(View.INVISIBLE);
        ContentNavigate((String) message.obj);
      }
    }
  };
  /**
   * Shared sync callback for this screen; connection status changes are ignored.
   */
  SyncListener restInterface = new SyncListener() {
    @Override
    public void connectStatus(final int nStatus, final int nResult) {
    }

    @Override
    public void ResponseRecord(final SyncRecord record, final int nResult) {
      if (record != null) {
        SyncAction.SYNC_DELETE.ordinal();
      }
    }
  };

  /**
   * Converts the downloaded drawing of the current record and hands it to the drawing board. It
   * does nothing if the fragment has no record or the local .pad file fails to load. The work runs
   * in order: rescale the pages, save and move the file, move the thumbnail, queue the record,
   * then launch the editor.
   */
  private void ContentNavigate(String szTarget) {
    if (contentFragment.getRecord() == null) {
      return;
    }
    // Works on a copy, so the fragment's record keeps its encoded subject and its status.
    Message2 navigate = contentFragment.getRecord().copy();
    navigate.subject = Base64Strings.decodeBase64(navigate.subject);
    navigate.status = 0;
    StringUtils.isEmpty(szTarget);
    // The drawing is stored as Drawing/<category>.pad, so the record's category serves as the file
    // key for every path below.
    String localFilename = GlobalVelrirel.getStorageFilename(String.format("%s/%s.%s", "Drawing", navigate.category, "pad"));
    Log.d("........", String.format("ContentNavigate : %s", localFilename));
    final DrawingFile drawingFile = new DrawingFile(getBaseContext());
    if (drawingFile.loadFile(localFilename, true)) {
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      int nHeader = LayoutUtils.getStatusBarHeight(this) + LayoutUtils.getActionBarHeight(this);
      int nWidth;
      int nHeight;
      // Width and height are swapped when the display is landscape, so nWidth is always the
      // shorter side and nHeight the longer one, whatever the current orientation.
      if (display.getWidth() > display.getHeight()) {
        nWidth = display.getHeight();
        nHeight = display.getWidth();
      } else {
        nWidth = display.getWidth();
        nHeight = display.getHeight();
      }
      // The drawing's scrollPosition divides the height and its zoomLevel divides the width, and
      // the smaller ratio wins. Example on a 1080x1920 screen: scrollPosition 1280 and zoomLevel
      // 720 give 1.5 and 1.5, so nScale is 1.5 and the pages are converted. With 960 and 1080, the
      // result is min(2.0, 1.0) = 1.0, and the file is left as is.
      float nScale = (float) nHeight / (float) drawingFile.scrollPosition;
      nScale = Math.min(nScale, nWidth / (float) drawingFile.zoomLevel);

      Log.d("........", String.format("CONVERT SCALE : (%f) %d %d %d %d", nScale, nWidth, nHeight, drawingFile.zoomLevel, drawingFile.scrollPosition));

      // Rescale every page to the screen before the drawing is reopened
      if (nScale != 1.0f) {
        // This first scale only decides whether conversion happens. Each page then computes its
        // own scale, so the log after the loop shows the last page's value.
        int nCount = drawingFile.getPageCount();
        for (int i = 0; i < nCount; i++) {
          PageDraw page = drawingFile.getPage(i);
          Log.d(".........", String.format("1PAGE SETUP %s", page.fileName));
            if (!StringUtils.isEmpty(page.fileName))
            {
                // Pages with a background file name keep their background in the Temporary folder
                // before conversion, but only when the drawing supports extended content.
                if (drawingFile.supportsContent(DrawingFile.typeExtended)) {
                    String localBackground = BasicApplication.getStorageFilename(String.format("%s/%s", "Temporary", DocumentUrlBuilder.getFilename(page.fileName)));
                    page.saveBackgroundImage(localBackground);
                }
            }
          Bitmap background = page.getBackgroundImage();
          // A portrait background (narrower than tall) subtracts the status bar and action bar
          // height from the screen height and takes the larger ratio. Every other page, including
          // one with no background, takes the smaller ratio over the full height. Example: nHeight
          // 1920, nHeader 200, scrollPosition 860 and zoomLevel 1080 give max(2.0, 1.0) = 2.0 for
          // a portrait page.
          if (background != null && background.getWidth() < background.getHeight()) {
            nScale = Math.max((nHeight - nHeader) / (float) drawingFile.scrollPosition, nWidth / (float) drawingFile.zoomLevel);
          } else {
            nScale = Math.min(nHeight / (float) drawingFile.scrollPosition, nWidth / (float) drawingFile.zoomLevel);
          }
          page.convertScale(nWidth, nHeight, nHeader, nScale);
        }
        Log.d("........", String.format("CONVERT SCALE : %f -> %s", nScale, localFilename));
        // The converted file is written to Temporary first and then moved over the original. The
        // .pad file is only replaced after the save has finished.
        drawingFile.save(BasicApplication.getStorageFilename(String.format("%s/%s.%s", "Temporary", navigate.category, "pad")), nWidth, nHeight);
        FileUtils.moveFile(BasicApplication.getStorageFilename(String.format("%s/%s.%s", "Temporary", navigate.category, "pad")), localFilename);
      }
      // The thumbnail is moved out of the Drawing folder into Outbox with a vnote. prefix, whether
      // or not the pages were rescaled.
      FileUtils.moveFile(GlobalVelrirel.getStorageFilename(String.format("%s/%s.%s", "Drawing", navigate.category, "jpg")), GlobalVelrirel.getStorageFilename(String.format("%s/vnote.%s.%s", "Outbox", navigate.category, "jpg")));
      Log.d("........", String.format("CONVERT SCALE : -> %s", localFilename));

      ((GlobalVelrirel) getApplicationContext()).bulletinTable.addRecord(navigate, FolderType.OUTBOX_FOLDER.ordinal());

      Log.d("............", String.format("UpdateNavigate %s", localFilename));

      // The drawing board opens with request code 23, so when it returns RESULT_OK
      // onActivityResult picks up the sync type it left behind.
      Intent updateIntent = new Intent(this, DrawingBoardActivity.class);
      updateIntent.putExtra("SAVEPATH", GlobalVelrirel.getStorageFilename("Drawing"));
      updateIntent.putExtra("Filename", localFilename);
      updateIntent.putExtra("TYPE", 4);
      updateIntent.putExtra("UID", navigate.category);
      startActivityForResult(updateIntent, 23);
    }
  }

  /**
   * Deletion goes to the fragment only on the positive button; the negative button just closes the
   * dialog.
   */
  private void DeleteRequest() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.warning_title))
        .setMessage(getString(R.string.MSG_SELECT_CONTENT_DELETE))
        .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(final DialogInterface dialog, final int whichButton) {
            contentFragment.DeleteRequest();
          }
        })
        .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(final DialogInterface dialog, final int whichButton) {
          }
        })
        .show();
  }

  /**
   * The fragment is paused before the downloader becomes visible. The downloader hides itself
   * again through downloaderHandler when it reports back.
   */
  private void DownloadNavigate() {
    contentFragment.ContentPause();
    fileDownloader.setVisibility(View.VISIBLE);
    fileDownloader.downloadDrawing(contentFragment.getRecord());
  }

  /**
   * Marks the record as SYNC_EXISTS in the shared sync store and returns its server ID and page
   * index to the caller with RESULT_OK, closing this screen.
   */
  private void UpdateContentRequest() {
    SyncRecord record = contentFragment.getRecord();
    final GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
    CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_EXISTS, record);
    Intent contentIntent = new Intent();
    contentIntent.putExtra("ID", record.m_key.serverId);
    contentIntent.putExtra("IndexPage", nIndexPage);
    setResult(RESULT_OK, contentIntent);
    finish();
  }

  /**
   * The record is placed in the shared sync store before the editor starts, and the editor is
   * given only its server ID. Request code 23 routes the editor's result through onActivityResult.
   */
  private void UpdateRequest() {
    Message2 record = contentFragment.getRecord();
    Log.d("...........", String.format("NAVIGATE SUBJECT %s -> %d", record.subject, record.attachments.size()));
    final GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
    CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_EXISTS, record);
    Intent contentIntent = new Intent(this, CloudboardContentEditor.class);
    contentIntent.putExtra("ID", record.m_key.serverId);
    startActivityForResult(contentIntent, 23);
  }

  /**
   * Builds a BulletinEditView centered in a FrameLayout and shows it inside a share dialog. The
   * dialog's title has a close icon and a white-tinted info icon, and both call hideKeyboard. The
   * record is loaded into the view after the dialog is shown.
   */
  private void UploadNavigator() {
    BulletinEditView bulletin = new BulletinEditView(this, null);
    FrameLayout frameLayout = new FrameLayout(this);
    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    layoutParam.gravity = Gravity.CENTER;
    frameLayout.addView(bulletin, layoutParam);
    new ShareDialogTheme(this, android.R.attr.textColorPrimary);
    final Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.fs_close_icon);
    final Drawable info = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.fs_action_info);
    info.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    final ShareDialogParams params = new ShareDialogParams(this, R.style.AppDialogTheme,
        new ShareDialogTitle(this, getString(R.string.CONTENT_RECORD_UPDATE),
            new ShareOptionButton(new ShareOptionAction(new ClickAction() {
              @Override
              public void onClick() {
                hideKeyboard();
              }
            }), icon),
            new ShareOptionButtonSecondary(new ShareOptionAction(new ClickAction() {
              @Override
              public void onClick() {
                hideKeyboard();
              }
            }), info)), frameLayout);
    ShareDialogBuilder builder = new ShareDialogBuilder(params);
    shareDialog = new ShareDialog(builder);
    shareDialog.show();
    bulletin.displayRecord(contentFragment.getRecord());
  }

  /**
   * Puts a new BulletinFragment into content_frame. The field is set at once, so onCreate can call
   * setRestRequest on it right away, even though the transaction itself is committed
   * asynchronously.
   */
  private void contentInitial() {
    Log.d(".......", String.format("COMMIT CALLBACK2 %d", 2));
    contentFragment = new BulletinFragment();

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.content_frame, contentFragment);
    transaction.commit();
  }

  private void hideKeyboard() {
  }

  /**
   * Back key, back press and the home button all lead here. A result is set only when a child
   * screen changed nDataSync. The activity closes only if there is no fragment or the fragment's
   * own finishAndCheck returns true; otherwise the fragment keeps the screen open.
   */
  public void finishAndCheck() {
    if (nDataSync != SyncAction.SYNC_NONE) {
      Intent intent = new Intent();
      intent.putExtra("Type", nDataSync.ordinal());
      intent.putExtra("ID", szServerId);
      intent.putExtra("IndexPage", nIndexPage);
      setResult(RESULT_OK, intent);
    }
    if (contentFragment == null || contentFragment.finishAndCheck()) {
      finish();
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Log.d("********", String.format("**...onActivityResult GENERAL %d %d -> %d %d %d %d (%d)", resultCode, 23, RESULT_OK, requestCode, 5, 7, 100));
    // Any RESULT_OK returns without calling super, and only request code 23 is acted on. Results
    // that are not OK go to the superclass.
    if (resultCode == RESULT_OK) {
      Log.d("...........", String.format("SHARED SYNC_EXISTS : (%d) %d", requestCode, 23));
      if (requestCode == 23) {
        final GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
        // Reads the sync type that the child screen left in CommonVariables.RestDataSync.
        // finishAndCheck later reports this value to the caller.
        nDataSync = CommonVariables.RestDataSync.getSyncType();
        if (contentFragment != null) {
          contentFragment.activityResult(requestCode, resultCode, data);
        }
      }
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    Log.d("..........", String.format("BACK PRESS %d", 0));
    finishAndCheck();
  }

  @Override
  public void onConfigurationChanged(final Configuration nConfig) {
    super.onConfigurationChanged(nConfig);
    Log.d(".......", String.format("ORIENTATION %d", Configuration.ORIENTATION_PORTRAIT));
    int orientation = nConfig.orientation;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A restore while the application's shared state is not loaded closes the screen at once. So
    // does a missing login, which also starts the login flow first.
    if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
      finish();
      return;
    }
    setContentView(R.layout.with_preview_content_layout);
    GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
    if (applicationContext.getAuthRecord() == null) {
      Log.d(".............", String.format("onCreate = %s", "NULL"));
      applicationContext.startLogin(this, null);
      finish();
      return;
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    contentInitial();

    // The downloader view is wired to downloaderHandler after the fragment exists, because the
    // handler's ContentNavigate reads the fragment's record.
    fileDownloader = (DrawingFileDownloadControl) findViewById(R.id.progress_downloader);
    fileDownloader.setCallbackMenuHandler(downloaderHandler);
    fileDownloader.setVisibility(View.INVISIBLE);

    // Without an ID extra the fragment gets no request. The Inbox and IndexPage extras are read
    // only when an ID is present.
    if (getIntent().getStringExtra("ID") != null) {
      szServerId = getIntent().getStringExtra("ID");
      szConferenceId = getIntent().getStringExtra("Inbox");
      nIndexPage = getIntent().getIntExtra("IndexPage", 0);
      Log.d(".............", String.format("get ID = %s , %s, %d", szServerId, szConferenceId, nIndexPage));
      contentFragment.setRestRequest(szServerId, szConferenceId);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    Integer nMaxWidth = 0;
    super.onCreateOptionsMenu(menu);
    // The contents menu is inflated only for page index 4, and the fragment receives the menu
    // there. For other pages the menu stays empty, though the method still returns true.
    if (nIndexPage == 4) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.more_contents_menu, menu);
      contentFragment.actionMenu = menu;
      Log.d("..........", String.format("CHILD HEIGHT ... %d ", nMaxWidth));
    }
    Log.d("..........", String.format("CHILD HEIGHT %d ", nMaxWidth));
    return (true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // The back key is consumed here, so the framework's default back handling never runs for this
    // screen.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finishAndCheck();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_update:
        UploadNavigator();
        return true;
      case R.id.action_content_update:
        UpdateRequest();
        return true;
      case R.id.action_content_download:
        DownloadNavigate();
        return true;
      case R.id.action_delete:
        DeleteRequest();
        return true;
      case android.R.id.home:
        finishAndCheck();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
