package net.velrirel.framework.withnote;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import app.util.Base64Codec;
import app.util.Base64Strings;
import app.util.DateUtil;
import app.util.ItemType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.service.contact.FolderType;
import app.mail.activesync.Attachment;
import app.mail.activesync.AttachmentType;
import app.mail.activesync.Body;
import app.mail.activesync.BodyType;
import app.mail.activesync.Flags;
import app.mail.activesync.Message2;
import app.mail.activesync.Reply;
import app.mail.activesync.SyncTag;
import app.file.FileUtils;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.activity.PathFindViewer;
import net.velrirel.framework.activity.PhotoPickerActivity;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.DetectEditText;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.controls.ShapeMenuIcon;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.framework.controls.tagsedittext.TagsEditText;
import net.velrirel.framework.crop.CropImageActivity;
import net.velrirel.framework.eboard.CaptureDrawer;
import net.velrirel.framework.eboard.controls.DrawingContentPlayerControl;
import net.velrirel.framework.eboard.controls.FileMultiTransferProgressControl;
import net.velrirel.framework.eboard.controls.RedrawingCaptureLayout;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.ThumbnailLoader;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.youtube.DeveloperKey;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Activity that is also the listener for the tags editor and for YouTube player initialization.
 * Initial passes this to the player fragment, so onInitializationSuccess or
 * onInitializationFailure arrives some time after onCreate has returned.
 */
public class CloudboardContentEditor extends AppCompatActivity implements TagsEditText.TagsListener, YouTubePlayer.OnInitializedListener {
    /**
     * These five values are stored in both nLectureType and shareType. setLectureType switches
     * layouts for TEXT_PLAIN, YOUTUBE_TYPE and LECTURE_TYPE; any other value changes no visibility
     * and only passes VISIBLE on to setEditorLayout.
     */
    public static final int TEXT_PLAIN = 0;
    public static final int HTML = 1;
    public static final int YOUTUBE_TYPE = 2;
    public static final int LECTURE_TYPE = 3;
    public static final int GDRIVE_TYPE = 4;

    /**
     * Request code handed to the YouTube library's recovery dialog in onInitializationFailure.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    /**
     * Restored from the "pos" key of the saved instance state in onCreate.
     */
    private int pos = 0;
    /**
     * Collection id taken from the "Inbox" extra, or "0" when that extra is empty. displayRecord
     * may replace it with a workgroup's serverId. GetBulletinRecord parses it into the parent id,
     * and displayRecord uses it as the Inbox subfolder for drawing files.
     */
    private String m_szCollectionId;
    /**
     * Server id of the bulletin being edited. It is set from the "ID" extra or from a displayed
     * record, and it is overwritten with the sent record's serverId after a successful transfer.
     * finishResult returns it to the caller as "ID".
     */
    private String szBulletinID;

    private TextView menuText;
    private ShapeIcon menuIcon;
    private ShapeMenuIcon editIcon;
    private ShapeMenuIcon moreIcon;
    private DetectEditText contentEdit;
    private ProgressBar progressBar;

    private TitleSpinnerHorizontal categorySpinner;
    private TagsEditText mTagsEditText;

    private TitleSpinnerHorizontal statusSpinner;

    private EditText subjectEdit;

    private FrameLayout playerContentLayout;
    private FrameLayout playerLayout;

    private LinearLayout commandLayout;

    private FileMultiTransferProgressControl fileTransfer;

    private DrawerLayout mDrawerLayout;

    private FrameLayout publishFramelayout;

    private RestProgressBar mActivity;

    private WithPublishFragment publishFragment;
    private uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showView;

    /**
     * Absolute path of the temporary file that CameraNavigator creates before it launches the
     * camera. It is kept in a field because the camera result for request code 8 arrives later, in
     * onActivityResult, and needs this path to find the picture.
     */
    private String szCaptureName;
    /**
     * Assigned a fresh UID in onCreate.
     */
    private String szMediaUID;

    private YouTubePlayer youtubePlayer;
    private RelativeLayout youtubeLayout;

    private YouTubePlayerFragment youTubePlayerFragment;
    /**
     * Link preview chosen by videoPlayer. GetBulletinRecord turns it into the preview and an
     * embedded attachment for YOUTUBE_TYPE. resetLecture clears it so a later drawing or picture
     * does not carry the old video.
     */
    private Reply youtubePreview = null;
    /**
     * Last path segment of the video link. If it is set before the player finishes initializing,
     * onInitializationSuccess cues it.
     */
    private String videoID = null;
    /**
     * 0 means no share is pending. getYoutubeClipboard sets it to YOUTUBE_TYPE, onPos promotes it
     * to LECTURE_TYPE for a YouTube URL, and it goes back to 0 after every crawl result.
     */
    private int shareType = 0;
    /**
     * Raw shared or clipboard text. onPos writes it back into the content editor when a crawl for
     * a pending share fails, so that text is not lost.
     */
    private String shareData;

    private int nLectureType = 0;
    /**
     * SYNC_CREATE until displayRecord switches it to SYNC_UPDATE. In update mode sendBulletin
     * diffs the record against originRecord before sending. After a successful transfer,
     * sendCompelete passes this value to finishResult.
     */
    private SyncAction nBulletinSync = SyncAction.SYNC_CREATE;
    /**
     * Set from the "IndexPage" extra only when an existing bulletin is opened by ID. When it
     * equals 4, back navigation returns a SYNC_EXISTS result instead of a plain finish.
     */
    private int nIndexPage = 0;
    private DrawingContentPlayerControl playerControl;
    /**
     * Only sections[0] is read, and only for logging in GetBulletinRecord.
     */
    private int[] sections = {0,0};

    /**
     * Copy of the record shown by displayRecord. It is the baseline for mergeRecord and the source
     * of the content UID, serverId and preview when the bulletin is rebuilt.
     */
    private Message2 originRecord;
    /**
     * Record last handed to the transfer control. sendCompelete reads its serverId, finishResult
     * stores it in preference to originRecord, and ReceiveData returns false while it is null.
     */
    private Message2 bulletinRecord;
    /**
     * Interrupted in onDestroy when it is non-null.
     */
    private ThumbnailLoader restBulletin;
    /**
     * The transfer control reports through this handler. TRANSFER_RESULT carries the status in arg1,
     * and any other what is treated as failure status 3.
     */
    public final Handler transferHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MenuCommand.TRANSFER_RESULT)
                sendCompelete(msg.arg1);
            else
                sendCompelete(3);
        }
    };

    /**
     * Shared by the player control and the DetectEditText. RELOAD_PLAYER toggles the player
     * between its inline and full-screen containers. LINK_PREVIEW first sets shareType to 0, so a
     * link found in the editor text is crawled without being treated as a pending share; onPos
     * then neither cues a video nor restores shareData for it.
     */
    Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageCode.RELOAD_PLAYER) {
                reloadPlayer();
            } else if (msg.what == MessageCode.LINK_PREVIEW) {
                if (msg.obj != null) {
                    shareType = 0;
                    AddLinkPreview((String)msg.obj);
                }
            }
        }
    };
    /**
     * Given to the publish fragment through setParentHandler. For MENU_SENDSMS, arg1 chooses
     * between sending the bulletin, the empty Close, and closing the publish drawer.
     */
    public final Handler callbackMenuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MenuCommand.MENU_SENDSMS) {
                if (msg.arg1 == DrawingShareFragment.SEND)
                    sendBulletin();
                else if (msg.arg1 == DrawingShareFragment.COMPLETE)
                    Close();
                else if (msg.arg1 == DrawingShareFragment.CLOSE)
                    fragmentClose();
            }
        }
    };
    /**
     * Counts how many times reloadPlayer has expanded the player. The first expansion passes false
     * to setControlExpand and every later one passes true.
     */
    private int resetPlayCount = 0;

    /**
     * Background modes stored in pageBackground. The selection dialogs set it to their
     * pagePosition before they show. The camera result and fileSave pass it to adoptBackground as
     * the position, and NoneNavigator resets it to NONE_BACKGROUND.
     */
    public static int CREATE_BACKGROUND = 2;
    public static int NONE_BACKGROUND = 0;
    public static int SELECT_BACKGROUND = 1;
    private int pageBackground = NONE_BACKGROUND;
    /**
     * Copied from ImageUtils.maxDimension when the activity is constructed.
     */
    public final int THUMBNAIL_SIZE = ImageUtils.maxDimension;
    /**
     * A spinner position, not a code value; it goes straight to statusSpinner.setPosition.
     */
    public static final int CONTENT_DEFAULT_STATUS = 2;

    /**
     * Created in onCreate before Initial runs, because the handlers that Initial wires can call
     * AddLinkPreview, which needs it.
     */
    private com.leocardz.link.preview.library.TextCrawler textCrawler;
    /**
     * Receives the asynchronous crawl started by AddLinkPreview. onPre hides the keyboard and
     * shows the progress spinner, and onPos handles the result and hides the spinner again.
     */
    private com.leocardz.link.preview.library.LinkPreviewCallback callbackLink = new com.leocardz.link.preview.library.LinkPreviewCallback() {
        @Override
        public void onPre() {
            hideSoftKeyboard();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPos(com.leocardz.link.preview.library.SourceContent linkInfo, boolean reachedMax) {
            Log.d("......", String.format("LINK %s",linkInfo.getFinalUrl().toString()));
            // Failure branch, taken when the crawler reached its limit or produced an empty final
            // URL. Only a pending share restores the raw shared text into the editor.
            if (reachedMax || linkInfo.getFinalUrl().equals("")) {
                Log.d("......", String.format("1LINK %s", linkInfo.getFinalUrl().toString()));
                if (shareType != 0) contentEdit.setText(shareData);
            } else {
                Reply preview = new Reply();
                preview.videoLink = linkInfo.getVideoUrl();
                preview.url = linkInfo.getFinalUrl().toString();
                preview.title = linkInfo.getTitle();
                preview.thumbnail = linkInfo.getThumbnail();
                preview.description = linkInfo.getDescription();
                // Only a pending YouTube share whose final URL contains ".youtube." is promoted to
                // LECTURE_TYPE, and only that promotion leads to videoPlayer at the end of this
                // branch. For example, a clipboard link crawled with shareType YOUTUBE_TYPE and a
                // final URL on that host ends with the video cued; the same link crawled from the
                // editor text with shareType 0 only logs.
                if (!StringUtils.isEmpty(preview.url) && shareType == YOUTUBE_TYPE && preview.url.contains(".youtube.")) {
                    shareType = LECTURE_TYPE;
                }
                Log.d("......", String.format("1LINK %d",shareType));
                Log.d("......", String.format("1LINK %s",linkInfo.getVideoUrl()));
                Log.d("......", String.format("1LINK %s",linkInfo.getFinalUrl().toString()));
                Log.d("......", String.format("1LINK %s",linkInfo.getTitle()));
                Log.d("......", String.format("1LINK %s",linkInfo.getThumbnail()));
                Log.d("......", String.format("1LINK %s",linkInfo.getDescription()));
                // Each pass overwrites imageUrl, so the last image wins. With three images,
                // imageUrl ends up as the third image's URL.
                if (linkInfo.getImages().size() > 0) {
                    for (int i=0;i<linkInfo.getImages().size();i++) {
                        Log.d("......", String.format("URL LINK %s", linkInfo.getImages().get(i).toString()));
                        preview.imageUrl = linkInfo.getImages().get(i).toString();
                    }
                }
                hideSoftKeyboard();
                if (shareType == LECTURE_TYPE) videoPlayer(preview);
            }
            // Resetting here means the next crawl, for example one triggered from the editor text,
            // is not treated as a share.
            if (shareType != 0) shareType = 0;
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Copies a picked file into Temporary under a new UID with the same extension, then adopts it
     * into page current. For example, "/x/a.png" becomes "Temporary/<uid>.png" with the thumbnail
     * at "Thumbnail/<uid>.jpg". The copy runs only when originFilename and szImagePath differ and are
     * not both empty; callers pass null szImagePath, so any non-empty path is copied.
     */
    public void AutoAdoptBackground(String originFilename, String szImagePath, int current) {
        String szNewUID = RestSyncClient.GetNewUID();
        String szTemporaryName = String.format("%s.%s", szNewUID, DocumentUrlBuilder.getFileExtention(originFilename));
        int mediaType = net.velrirel.framework.sync.ItemBridge.GetMediaType(originFilename);
        if (!StringUtils.isEqualOrBothEmpty(originFilename, szImagePath)) {
            FileUtils.copyFile(originFilename, GetTemporaryFile(szTemporaryName));
        }
        playerControl.AdoptBackground(GetTemporaryFile(szTemporaryName), GetThumbnailFile(String.format("%s.%s", szNewUID, "jpg")), current);
    }
    /**
     * Works like AutoAdoptBackground, but calls adoptBackground with the current pageBackground as
     * the position instead of a page index. It copies the file into Temporary under a new UID that
     * keeps the extension, and it passes a "<uid>.jpg" path in Thumbnail as the thumbnail target.
     */
    private void fileSave(String originFilename, String szImagePath, int requestCode) {
        String szNewUID = RestSyncClient.GetNewUID();
        String szTemporaryName = String.format("%s.%s", szNewUID, DocumentUrlBuilder.getFileExtention(originFilename));
        int mediaType = net.velrirel.framework.sync.ItemBridge.GetMediaType(originFilename);
        if (!StringUtils.isEqualOrBothEmpty(originFilename, szImagePath)) {
            FileUtils.copyFile(originFilename, GetTemporaryFile(szTemporaryName));
        }
        playerControl.adoptBackground(GetTemporaryFile(szTemporaryName), GetThumbnailFile(String.format("%s.%s", szNewUID, "jpg")), pageBackground);
    }

    /**
     * Returns the text after the last '/'. For "media/abc123" it returns "abc123". For "/abc" it
     * returns null, because the slash is at index 0 and the test needs an index above 0. A string
     * with no slash also gives null, and a null link throws NullPointerException.
     */
    private String getVideId(String videoUrl) {
        int preIndex = videoUrl.lastIndexOf('/');
        String videoId = null;
        if (preIndex > 0) {
            videoId = videoUrl.substring(preIndex + 1);
        }
        return videoId;
    }

    /**
     * Does nothing until the YouTube player has been initialized. Otherwise it keeps the preview,
     * switches the layout to YOUTUBE_TYPE, cues the video id, and overwrites the subject and body
     * only with a title or description that is not empty.
     */
    private void videoPlayer(Reply reply) {
        if (youtubePlayer != null) {
            youtubePreview = reply;
            videoID = getVideId(reply.videoLink);
            setLectureType(YOUTUBE_TYPE);
            youtubePlayer.cueVideo(videoID);
            if (!StringUtils.isEmpty(reply.title)) subjectEdit.setText(reply.title);
            if (!StringUtils.isEmpty(reply.description)) contentEdit.setText(reply.description);
        }
    }

    /**
     * Hides the soft keyboard using the content editor's window token.
     */
    private void hideSoftKeyboard() {
        hideSoftKeyboard(contentEdit);
    }
    private void hideSoftKeyboard(EditText editText) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                editText.getWindowToken(), 0);
    }
    /**
     * Binds every view and must run after setContentView. It wires callbackHandler into both the
     * player control and the content editor. The player is sized to getPlayerDefaultHeight before
     * the editor layout is set. The spinners are filled from their code tables before the default
     * status position is applied.
     */
    private void Initial() {
        playerLayout = findViewById(R.id.player_layout);
        playerControl = findViewById(R.id.player_control);
        playerControl.setCallbackHandler(callbackHandler);
        playerContentLayout = findViewById(R.id.player_frame);

        commandLayout = findViewById(R.id.edit_command_layout);

        menuText = (TextView)findViewById(R.id.menu_text);
        menuText.setText(getString(R.string.MSG_LECTURE_SELECT));

        menuIcon = (ShapeIcon)findViewById(R.id.menu_icon);
        menuIcon.setImageResource(R.drawable.ic_perm_media_black_24dp);
        menuIcon.SetText(getString(R.string.voteitemcreate));
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LectureSelected();
            }
        });

        contentEdit = (DetectEditText)findViewById(R.id.content_edit);
        contentEdit.setCallbackHandler(callbackHandler);

        editIcon = (ShapeMenuIcon)findViewById(R.id.edit_icon);
        editIcon.setImageResource(R.drawable.ic_camera_black_24dp);
        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPresentationCreate();
            }
        });

        moreIcon = (ShapeMenuIcon)findViewById(R.id.edit_more_icon);
        moreIcon.setImageResource(R.drawable.gd_action_bar_more_horizon_blue);
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentConstruct(getString(R.string.TITLE_REFERENCE_SELECT), SELECT_BACKGROUND, true);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.content_progress);

        // For a 1080 x 1920 display this is 1080 * 9 / 16 = 607 pixels.
        int nsize = getPlayerDefaultHeight();

        playerControl.InitLoad(nsize);

        setEditorLayout(View.GONE);

        youtubeLayout = (RelativeLayout) findViewById(R.id.youtube_layout);

        youTubePlayerFragment = (YouTubePlayerFragment)getFragmentManager().findFragmentById(R.id.youtube_fragment);
        // Initialization is asynchronous: youtubePlayer is null until onInitializationSuccess
        // stores the player. Until then, videoPlayer does nothing and displayRecord only records
        // videoID, which is cued once the player is ready.
        youTubePlayerFragment.initialize(DeveloperKey.GetDeveloperKey(), this);

        mActivity = (RestProgressBar) findViewById(R.id.expand_progress);

        fileTransfer = (FileMultiTransferProgressControl)findViewById(R.id.progress_transfer);
        fileTransfer.setCallbackMenuHandler(transferHandler);
        fileTransfer.setVisibility(View.INVISIBLE);

        subjectEdit = (EditText)findViewById(R.id.subject_text);

        categorySpinner = (TitleSpinnerHorizontal)findViewById(R.id.category_spinner);
        categorySpinner.setTitle(getString(R.string.TITLE_MESSAGE_CATEGORY));
        setRecordSpinner(ContactField.CONTENT_CATEGORY, categorySpinner.getSpinner());

        statusSpinner = (TitleSpinnerHorizontal)findViewById(R.id.status_spinner);
        statusSpinner.setTitle(getString(R.string.TITLE_MESSAGE_STATUS));
        setRecordSpinner(ContactField.CONTENT_STATUS, statusSpinner.getSpinner());

        mTagsEditText = (TagsEditText) findViewById(R.id.tagsEditText);
        mTagsEditText.setTagsListener(this);

        // Tags cannot contain spaces. Suggestions come from the R.array.fruits resource, and a
        // threshold of 1 shows them after one typed character.
        mTagsEditText.setTagsWithSpacesEnabled(false);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.fruits));
        mTagsEditText.setAdapter(adapter);
        mTagsEditText.setThreshold(1);

        // The status spinner starts at position CONTENT_DEFAULT_STATUS. The tag editor and its
        // divider start hidden, and nothing in this class shows them again.
        statusSpinner.setPosition(CONTENT_DEFAULT_STATUS);
        mTagsEditText.setVisibility(View.GONE);
        LinearLayout divider1 = (LinearLayout) findViewById(R.id.tag_divider);
        divider1.setVisibility(View.GONE);
    }

    private void setEditorLayout(int visibility) {
        // The computed height is not applied to the layout
        contentEdit.getLayoutParams();
        int drawingRatio = visibility == View.VISIBLE ? 58 : 280;
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,drawingRatio,getResources().getDisplayMetrics());
    }

    /**
     * Expects a value that is already decoded; displayRecord passes it through getTag first.
     */
    private void AddTag(SyncTag syncTag) {
        mTagsEditText.addTag(syncTag.value);
    }

    /**
     * On M and later, a missing storage write permission triggers a request and a return, so the
     * user has to choose the action again after granting it. Multi-select opens
     * PhotoPickerActivity with request code 6, which returns a ";"-separated "FILES" list. The
     * other path opens the system image picker through a chooser with request code 1.
     */
    private void PictureNavigator(boolean bMultiSelect) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if(!PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        if (bMultiSelect && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(CloudboardContentEditor.this, PhotoPickerActivity.class);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 6);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Image"), 1);
        }
    }
    /**
     * Checks the camera permission first and then storage write; each missing one requests and
     * returns, so the action may need repeating after each grant. The camera writes its full-size
     * picture into a temporary file in Temporary, reached through the FileProvider authority. The
     * file path is kept in szCaptureName for the request code 8 result.
     */
    private void CameraNavigator() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if(!PermissionUtils.checkPermission(this, Manifest.permission.CAMERA)) {
                PermissionUtils.requestPermission(this, Manifest.permission.CAMERA);
                return;
            }
            if(!PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        File temporaryFile = null;
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            temporaryFile = net.velrirel.framework.codes.ImageUtils.createImageTemporaryFile("capture", ".jpg",
                    GlobalVelrirel.getStorageFilename("Temporary"));
            szCaptureName = temporaryFile.getAbsolutePath();
        } catch (IOException e) {
            // If the temporary file cannot be created, the camera is not launched and
            // szCaptureName keeps its previous value.
            Toast.makeText(this, "Image capture error!!!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        if (temporaryFile != null) {
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this,
                    "net.velrirel.story.recorder.camera",
                    temporaryFile));
            startActivityForResult(intentCamera, 8);
        }
    }

    /**
     * Drops all content: switches to plain text, clears the background mode and empties the
     * player.
     */
    private void NoneNavigator() {
        Log.d("...........", String.format("BACKGROUND NONE %d",pageBackground));

        setLectureType(TEXT_PLAIN);
        pageBackground = NONE_BACKGROUND;
        playerControl.resetLoad();
    }

    /**
     * Opens LocalDrawingActivity with TYPE 4 under request code 2. Its "UID" result reaches
     * contentLoad(String) through the last branch of onActivityResult.
     */
    private void LectureNavigator() {
        Intent intent = new Intent(CloudboardContentEditor.this, LocalDrawingActivity.class);
        intent.putExtra("TYPE", 4);
        startActivityForResult(intent, 2);
    }

    /**
     * Opens the two-choice dialog (presentation or none) with SELECT_BACKGROUND as the page
     * position.
     */
    private void LectureSelected() {
        contentSimpleConstruct(getString(R.string.TITLE_REFERENCE_SELECT), SELECT_BACKGROUND, true);
    }

    /**
     * Needs read permission on M and later. Before Lollipop it only shows the unsupported warning.
     * Otherwise it opens PathFindViewer filtered to "pdf" under request code 22; the returned URI
     * path is copied and loaded by setPdfContent.
     */
    private void PDFNavigator() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if(!PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                return;
            }
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning_title))
                    .setMessage(getString(R.string.INVALID_PDF_SUPPORT))
                    .setPositiveButton(getString(R.string.confirm_title),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
            return;
        }
        Intent intent = new Intent(CloudboardContentEditor.this, PathFindViewer.class);
        intent.putExtra("Extention", "pdf");
        startActivityForResult(intent, 22);
    }
    /**
     * Sets bCaptureCrop and opens CropImageActivity with ACTION_SEARCH, passing the source file as
     * "filename" when there is one. The result returns under request code 21.
     */
    private void CropNavigator(String filename) {
        bCaptureCrop = true;
        Intent intent = new Intent(CloudboardContentEditor.this, CropImageActivity.class);
        if (!StringUtils.isEmpty(filename)) {
            intent.putExtra("filename", filename);
        }
        intent.setAction(Intent.ACTION_SEARCH);
        startActivityForResult(intent, 21);
    }
    /**
     * Wraps the given drawer, or a new one when it is null, in a RedrawingCaptureLayout. The
     * drawer shows the notesample image and can zoom up to 8.
     */
    private RedrawingCaptureLayout CreateDrawingLayout(CaptureDrawer paintView) {
        RedrawingCaptureLayout layout = new RedrawingCaptureLayout(this);
        if (paintView == null) paintView = new CaptureDrawer(this);
        paintView.showImage(R.drawable.notesample);
        layout.Add(paintView);
        paintView.setMaxZoom(8);
        return layout;
    }
    /**
     * When true, camera and single-picker results go to CropNavigator instead of being adopted
     * directly. Both selection dialogs reset it to false each time they are built.
     */
    private boolean bCaptureCrop = false;
    /**
     * getYoutubeClipboard is called for its side effects on shareType and shareData even though
     * this list has no clipboard entry. pageBackground is set before the dialog shows, so
     * whichever navigator the user picks later sees the new mode.
     */
    private void contentSimpleConstruct(String szTitle, int pagePosition, boolean bMultiSelect) {
        getYoutubeClipboard();
        CharSequence items[] = new CharSequence[2];
        items[0] = getString(R.string.TITLE_PRESENTATION_SELECT);
        items[1] = getString(R.string.NONE_SELECT);
        CharSequence[] options = items;
        bCaptureCrop = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(szTitle)
                .setPositiveButton(getString(R.string.close_title), null)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                LectureNavigator();
                                break;
                            case 1:
                                NoneNavigator();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),
                                        options[which],
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
        pageBackground = pagePosition;
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.show();
    }
    /**
     * The list has five fixed entries. A sixth entry, showing the clipboard link text, is added
     * when getYoutubeClipboard found one; choosing it crawls that link. Because
     * getYoutubeClipboard has already set shareType to YOUTUBE_TYPE, onPos treats the crawl as a
     * share and cues the video when the final URL is a YouTube one.
     */
    private void contentConstruct(String szTitle, int pagePosition, boolean bMultiSelect) {
        String szOtherContent = getYoutubeClipboard();
        // With a youtu.be link on the clipboard the array holds 6 entries; otherwise it holds 5,
        // and index 5 is never offered.
        CharSequence items[] = new CharSequence[!StringUtils.isEmpty(szOtherContent) ? 6 : 5];
        items[0] = getString(R.string.TITLE_PRESENTATION_SELECT);
        items[1] = getString(R.string.FILE_PDF_SELECT);
        items[2] = getString(R.string.FILE_SELECT_PICTURE);
        items[3] = getString(R.string.FILE_CAPTURE_PICTURE);
        items[4] = getString(R.string.NONE_SELECT);
        // options refers to the same array as items, so writing options[5] fills the sixth entry
        // of the list the dialog shows.
        CharSequence[] options = items;
        if (!StringUtils.isEmpty(szOtherContent)) {
            options[5] = szOtherContent;
        }
        bCaptureCrop = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(szTitle)
                .setPositiveButton(getString(R.string.close_title), null)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                LectureNavigator();
                                break;
                            case 1:
                                PDFNavigator();
                                break;
                            case 2:
                                PictureNavigator(bMultiSelect);
                                break;
                            case 3:
                                CameraNavigator();
                                break;
                            case 4:
                                NoneNavigator();
                                break;
                            case 5:
                                AddLinkPreview(szOtherContent);
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),
                                        options[which],
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
        // Set before the dialog is shown, so the result of the chosen picker or camera uses this
        // mode.
        pageBackground = pagePosition;
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.show();
    }

    private void addQuestionSelector() {
    }
    /**
     * Opens DrawingBoardActivity on the "Drawing/withnote" storage path with TYPE 4 under request
     * code 17. onActivityResult accepts its result only when the returned SyncType is SYNC_CREATE.
     */
    private void addPresentationCreate() {
        String szFilename = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Drawing", "withnote"));
        Intent intent = new Intent(CloudboardContentEditor.this, DrawingBoardActivity.class);
        intent.putExtra("Filename", szFilename);
        intent.putExtra("TYPE", 4);
        startActivityForResult(intent, 17);
    }

    /**
     * Returns the clipboard text only when it is a valid web URL containing "youtu.be". In that
     * case it also sets shareType to YOUTUBE_TYPE and stores the text in shareData. For any other
     * clipboard it returns null and leaves shareType unchanged.
     */
    private String getYoutubeClipboard() {
        String szClipboardText = null;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getText() != null) {
            Log.d("......", String.format("CLIPBOARD LINK : %s", clipboard.getText()));

            String szLink = clipboard.getText().toString();
            Log.d("......", String.format("CLIPBOARD LINK : %s", szLink));
            if (!StringUtils.isEmpty(szLink) && StringUtils.isValidWebUrl(szLink)) {
                Log.d("......", String.format("CLIPBOARD LINK : %s (%d)", szLink, szLink.indexOf("https://youtu")));
                boolean httpValidated = szLink.contains("youtu.be");
                if (httpValidated) {
                    Log.d("...........", String.format("CLIPBOARD LINK: %s", clipboard.getText()));
                    shareType = YOUTUBE_TYPE;
                    shareData = clipboard.getText().toString();
                    if (!StringUtils.isEmpty(shareData)) {
                        szClipboardText = shareData;
                    }
                }
            }
        }

        return szClipboardText;
    }

    /**
     * Decodes a copy of the tag from Base64 and leaves the stored tag encoded. It is the reverse
     * of the encoding GetBulletinRecord applies to each tag.
     */
    private SyncTag getTag(SyncTag tag) {
        SyncTag decodedTag = tag.copy();
        decodedTag.value = Base64Strings.decodeBase64(tag.value);
        return decodedTag;
    }

    /**
     * Decodes Base64 and builds a string with the platform default charset. It returns "" for an
     * empty input or when decoding throws IOException.
     */
    private String getDecodeMessage(String message) {
        if (!StringUtils.isEmpty(message)) {
            try {
                byte[] decoded = Base64Codec.decode(message);
                return new String(decoded);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Type 4 and every value not listed keep the profile icon. 12, 14, 15 and 16 select the image,
     * audio, pdf and video drawables.
     */
    private int getDrawableId(int type) {
        int drawableId = R.drawable.icon_blue_profile;
        if (type != 4) {
            switch (type) {
                case 12:
                    drawableId = R.drawable.icon_blue_image;
                    break;
                case 14:
                    drawableId = R.drawable.icon_blue_audio;
                    break;
                case 15:
                    drawableId = R.drawable.icon_blue_pdf;
                    break;
                case 16:
                    drawableId = R.drawable.icon_blue_video;
                    break;
                default:
                    break;
            }
        }
        return drawableId;
    }

    /**
     * Builds a Reply that copies the record's key and carries the given type, title, description
     * and image URL unchanged.
     */
    private Reply getPreview(SyncRecord record, int linkType, String title, String description, String attachmentUrl) {
        Reply preview = new Reply();
        preview.m_key.copyFrom(record.m_key);
        preview.type = linkType;
        preview.title = title;
        preview.description = description;
        preview.imageUrl = attachmentUrl;
        return preview;
    }

    /**
     * Encodes each text field of a copy in Base64, while empty fields stay as they are. The Reply
     * passed in is left unmodified.
     */
    private Reply setPreview(Reply preview) {
        Reply encodedPreview = preview.copy();
        if (!StringUtils.isEmpty(preview.videoLink)) {
            encodedPreview.videoLink = Base64Strings.encodeBase64(preview.videoLink);
        }
        if (!StringUtils.isEmpty(preview.url)) {
            encodedPreview.url = Base64Strings.encodeBase64(preview.url);
        }
        if (!StringUtils.isEmpty(preview.title)) {
            encodedPreview.title = Base64Strings.encodeBase64(preview.title);
        }
        if (!StringUtils.isEmpty(preview.thumbnail)) {
            encodedPreview.thumbnail = Base64Strings.encodeBase64(preview.thumbnail);
        }
        if (!StringUtils.isEmpty(preview.description)) {
            encodedPreview.description = Base64Strings.encodeBase64(preview.description);
        }
        if (!StringUtils.isEmpty(preview.imageUrl)) {
            encodedPreview.imageUrl = Base64Strings.encodeBase64(preview.imageUrl);
        }
        return encodedPreview;
    }

    /**
     * Helpers that build the storage path GlobalVelrirel.getStorageFilename returns for
     * "Temporary/<name>", "Drawing/<name>" and "Thumbnail/<name>".
     */
    public String GetTemporaryFile(String szFilename) {
        return GlobalVelrirel.getStorageFilename(String.format("%s/%s",
                "Temporary",
                szFilename));
    }
    public String GetDrawingFile(String szFilename) {
        return GlobalVelrirel.getStorageFilename(String.format("%s/%s",
                "Drawing",
                szFilename));
    }
    public String GetThumbnailFile(String szFilename) {
        return GlobalVelrirel.getStorageFilename(String.format("%s/%s",
                "Thumbnail",
                szFilename));
    }

    /**
     * Posts an empty message with the given what to the application-wide handler. It does nothing
     * when that handler is null.
     */
    public void ReturnMessage(int what) {
        GlobalVelrirel global = (GlobalVelrirel) getApplicationContext();
        Handler handler = global.handler;
        if (handler != null) {
            Message message = Message.obtain(handler, what);
            global.handler.sendMessage(message);
        }
    }

    /**
     * Back handling goes through three steps in order. An open publish drawer is only closed. An
     * expanded player is only collapsed. Otherwise both players are released and the activity
     * finishes, returning a SYNC_EXISTS result when nIndexPage is 4 and no result otherwise.
     */
    private void finishAndCheck() {
        if (mDrawerLayout.isDrawerOpen(publishFramelayout)) {
            mDrawerLayout.closeDrawer(publishFramelayout);
            return;
        }
        if (playerControl.IsExpanded()) {
            reloadPlayer();
            return;
        }
        if (youtubePlayer != null) youtubePlayer.release();
        if (playerControl != null) playerControl.Release();
        Log.d("...........", String.format("SHARED SYNC_EXISTS : (%d) %d", nIndexPage, 4));
        if (nIndexPage == 4) {
            finishResult(SyncAction.SYNC_EXISTS);
        } else {
            finish();
        }
    }

    /**
     * Puts the sent record, or failing that the displayed original, into the shared RestDataSync
     * store under USER_GENERIC with the given action. It then returns Type, ID and IndexPage to
     * the caller with RESULT_OK before finishing.
     */
    private void finishResult(SyncAction action) {
        GlobalVelrirel global = (GlobalVelrirel)this.getApplicationContext();
        GlobalVelrirel global1 = (GlobalVelrirel)this.getApplicationContext();
        // The caller reads the record from this shared store, while the Intent carries only the
        // action, id and page.
        CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, action, bulletinRecord != null ? bulletinRecord : originRecord);

        Log.d("...........", String.format("SHARED SYNC_EXISTS : (%d) %s", action.ordinal(), szBulletinID));
        Intent resultData = new Intent();
        resultData.putExtra("Type", action);
        resultData.putExtra("ID", szBulletinID);
        resultData.putExtra("IndexPage", nIndexPage);
        CloudboardContentEditor.this.setResult(RESULT_OK, resultData);
        finish();
    }

    public void Close() {
    }

    /**
     * Closes the publish drawer only if it is open.
     */
    private void fragmentClose() {
        if (mDrawerLayout.isDrawerOpen(publishFramelayout)) {
            mDrawerLayout.closeDrawer(publishFramelayout);
        }
    }

    /**
     * Starts an asynchronous crawl whose result arrives in callbackLink. The value of shareType
     * when onPos runs decides whether a video gets cued.
     */
    private void AddLinkPreview(String szPreview) {
        Log.d("..............", String.format("AddLinkPreview %s",szPreview));
        textCrawler.makePreview(callbackLink, szPreview);
    }
    /**
     * Recomputes the player height after rotation. Because getPlayerDefaultHeight uses the shorter
     * display side, 1080 x 1920 and 1920 x 1080 both give 607 pixels.
     */
    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        Log.d(".......", String.format("ORIENTATION %d", 1));
        playerControl.resetExpand(getPlayerDefaultHeight(), paramConfiguration.orientation);
    }
    /**
     * Loads downloaded content from the record's Inbox folder. The file is named
     * "<serverId>.<category>": serverId "77" with category "abc" in folder 5 reads "77.abc" from
     * Inbox/5, with Temporary as the working drawing path. resetLecture runs first so earlier
     * content and any YouTube preview are cleared.
     */
    public void contentLoad(Message2 messageBulletinItem) {
        resetLecture();
        String szCollectFolder = String.format("%s/%s", GlobalVelrirel.getStorageFilename("Inbox"), messageBulletinItem.headers.folderId);
        String szCollectionFile = String.format("%s.%s", messageBulletinItem.m_key.serverId, messageBulletinItem.category);
        Log.d("........", String.format("CONTENT PATH: %d -> %s -> %s", messageBulletinItem.headers.folderId, szCollectFolder, szCollectionFile));
        playerControl.setDrawingPathname(GlobalVelrirel.getStorageFilename("Temporary"));

        playerControl.contentsLoad(szCollectionFile, szCollectFolder, messageBulletinItem.category, GlobalVelrirel.getStorageFilename("Temporary"), false, false);
        playerControl.setControlExpand(getPlayerDefaultHeight(), playerControl.IsExpanded());
        completeLoad();
    }
    /**
     * Loads a local drawing by UID from the Drawing folder after clearing the current content,
     * then finishes the load.
     */
    public void contentLoad(String szContentUID) {
        resetLecture();
        playerControl.contentsLoad(szContentUID, GlobalVelrirel.getStorageFilename("Drawing"), false);
        playerControl.setControlExpand(getPlayerDefaultHeight(), playerControl.IsExpanded());
        completeLoad();
    }

    /**
     * displayName and fileReference both carry the given string. mergeRecord later matches
     * attachments on fileReference.
     */
    private Attachment createYoutubeAttachment(String szFrom, int nEmbed) {
        Log.d("..........", String.format("createAttachment %s", szFrom));
        Attachment attachment = new Attachment();
        attachment.displayName = szFrom;
        attachment.fileReference = szFrom;
        attachment.method = nEmbed;
        return attachment;
    }

    /**
     * Builds a new record from the current screen on every call. When no original exists,
     * getContentUID returns a new UID each time, so two calls for a new bulletin give different
     * categories. A TEXT_PLAIN bulletin gets no attachments, which makes sendBulletin stop at its
     * first check.
     */
    public Message2 GetBulletinRecord() {
        Message2 bulletinRecord = new Message2();
        int index = 2;
        Log.d("........", String.format("BULLETIN [%s] %s", m_szCollectionId, szBulletinID));
        // An edit keeps the original serverId; a new bulletin uses szBulletinID.
        bulletinRecord.m_key.serverId = originRecord != null ? originRecord.m_key.serverId : szBulletinID;
        // The parent id combines the outbox folder ordinal with the collection id, which is parsed
        // by StringUtils.parseIntOrZero.
        bulletinRecord.m_key.parentId = RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), StringUtils.parseIntOrZero(m_szCollectionId));
        bulletinRecord.category = getContentUID();
        Log.d("........", String.format("BULLETIN [%d]", bulletinRecord.attachments.size()));
        bulletinRecord.sender = ((GlobalVelrirel) getApplicationContext()).getFrom();
        bulletinRecord.body = new Body();
        bulletinRecord.headers = new Flags();

        Log.d("........", String.format("BULLETIN %d", index));
        // The subject and tags use the no-wrap Base64 variant, while the body uses encodeBase64.
        bulletinRecord.subject = Base64Strings.encodeBase64NoWrap(subjectEdit.getText().toString());
        Log.d("........", String.format("BULLETIN SUBJECT %s", bulletinRecord.subject));
        String szContent = contentEdit.getText().toString();
        bulletinRecord.body.type = BodyType.PLAIN.ordinal();
        bulletinRecord.body.content = Base64Strings.encodeBase64(szContent);
        bulletinRecord.sentDate = new Date();
        bulletinRecord.dateRevision = bulletinRecord.sentDate;
        bulletinRecord.lectureType = getLectureType();
        // An edit starts from the original preview; the YouTube branch below may replace it.
        if (originRecord != null) bulletinRecord.preview = originRecord.preview;
        Log.d("........", String.format("BULLETIN LINKID. %s", bulletinRecord.preview));
        Log.d("........", String.format("BULLETIN %d -> %d %d",bulletinRecord.lectureType,LECTURE_TYPE, index));
        switch (getLectureType()) {
            case YOUTUBE_TYPE:
                if (youtubePreview != null) {
                    SyncRecord sync = youtubePreview;
                    // sync refers to the same object as youtubePreview, so this sets the key type
                    // on the field's preview itself.
                    sync.m_key.type = SyncAction.SYNC_RESERVED.ordinal();
                    bulletinRecord.preview = Base64Strings.encodeBase64(youtubePreview.videoLink);
                    // The preview's image URL becomes an embedded attachment, so a YouTube
                    // bulletin passes the attachment check in sendBulletin.
                    Attachment item = createYoutubeAttachment(youtubePreview.imageUrl, AttachmentType.EMBEDED.ordinal());
                    bulletinRecord.attachments.add(item);
                }
                break;
            // The player writes its own attachments into the record, and the player's duration is
            // copied onto the record.
            case LECTURE_TYPE:
                playerControl.saveAttachments(bulletinRecord);
                bulletinRecord.duration = playerControl.getDuration();
                break;
        }
        Log.d("........", String.format(".BULLETIN LINKID. %s", bulletinRecord.preview));

        // Each tag is keyed to the bulletin's serverId and encoded, and its status is left unset.
        List<String> tagItems = mTagsEditText.getTags();
        Log.d("........", Arrays.toString(tagItems.toArray()));
        for (String item : tagItems) {
            SyncTag syncTag = new SyncTag();
            syncTag.m_key.serverId = bulletinRecord.m_key.serverId;
            syncTag.value = Base64Strings.encodeBase64NoWrap(item);
            bulletinRecord.tags.add(syncTag);
            Log.d("........", String.format("TAG ITEM (%s) (%s)", item, syncTag.value));
        }
        Log.d("........", String.format("TAG COUNT %d", bulletinRecord.tags.size()));
        // The spinners hold display strings; getProperty maps them back to code values through
        // their code tables.
        bulletinRecord.categoryId = getProperty(ContactField.CONTENT_CATEGORY, categorySpinner.getValue());
        bulletinRecord.status = getProperty(ContactField.CONTENT_STATUS, statusSpinner.getValue());
        Log.d("........", String.format("BULLETIN. %d", sections[0]));
        Log.d("........", String.format("BULLETIN LINKID. %s -> %s", bulletinRecord.preview, bulletinRecord.duration));
        return bulletinRecord;
    }

    /**
     * Counts the differences between the new record and originRecord, and rewrites newRecord's
     * lists into a change set as it goes. Returns 0 when there is no original. Attachments,
     * previews, others and tags are each searched from the end of the new list for a match on one
     * key. A matched new item that is not itself a deletion (for attachments, also not embedded)
     * is dropped as unchanged. An unmatched original is appended as a deletion and adds one to the
     * count.
     */
    private int mergeRecord(Message2 newRecord) {
        // With no original, sendBulletin treats the result as no change and finishes without
        // sending.
        if (originRecord == null) return 0;
        int newCount = 0;

        if (originRecord.lectureType != newRecord.lectureType) newCount++;
        // attachments are only merged when the lecture type is unchanged
        int lectureChanged = newCount;
        Log.d("..........", String.format("0MERGE RECORD (%d)", newCount));
        if (!StringUtils.isEqualOrBothEmpty(originRecord.subject, newRecord.subject)) newCount++;
        Log.d("..........", String.format("1MERGE RECORD (%d)", newCount));
        if (originRecord.importance != newRecord.importance) newCount++;
        Log.d("..........", String.format("1MERGE RECORD (%d)", newCount));
        Log.d("..........", String.format("ATTACHMENT sendBulletin (%d)", originRecord.attachments.size()));

        // Example with an unchanged lecture type: originals [a, b] and new [a, c]. a matches and
        // is removed from the new list; b is unmatched, is appended as DELETED and adds 1. The new
        // list ends as [c, b].
        for (int index = 0;index < originRecord.attachments.size(); index++) {
            boolean remove_attachment = false;
            Log.d("............", String.format("ATTACHMENT %d -> %d %s", index,originRecord.attachments.get(index).method, originRecord.attachments.get(index).fileReference));
            for (int k = newRecord.attachments.size() - 1; k >= 0; k--) {
                Log.d("............", String.format("ATTACHMENT %d %d -> %s %s", index,k,originRecord.attachments.get(index).fileReference, newRecord.attachments.get(k).fileReference));
                Log.d("............", String.format("ATTACHMENT %d %d -> %s %s", index,k,originRecord.attachments.get(index).displayName, newRecord.attachments.get(k).displayName));
                // Attachments are matched on fileReference.
                if (!StringUtils.isEqualOrBothEmpty(originRecord.attachments.get(index).fileReference, newRecord.attachments.get(k).fileReference)) continue;
                // An embedded or deleted new attachment is kept even when it matches, so it stays
                // in the change set.
                if (lectureChanged == 0
                        && newRecord.attachments.get(k).method != AttachmentType.DELETED.ordinal()
                        && newRecord.attachments.get(k).method != AttachmentType.EMBEDED.ordinal()) {
                    newRecord.attachments.remove(k);
                }
                remove_attachment = true;
                break;
            }
            // When the lecture type changed, unmatched originals are not appended, and the new
            // attachments are kept as they are.
            if (remove_attachment || lectureChanged != 0) continue;
            Attachment macro = originRecord.attachments.get(index).duplicate();
            // An embedded original stays EMBEDED; any other original is marked DELETED.
            macro.method = macro.method != AttachmentType.EMBEDED.ordinal() ? AttachmentType.DELETED.ordinal() : AttachmentType.EMBEDED.ordinal();
            newRecord.attachments.add(macro);
            newCount++;
        }
        Log.d("..........", String.format("2MERGE RECORD (%d)", newCount));
        // Same matching for previews, keyed on videoLink. Unmatched originals are appended
        // with status SYNC_DELETE, and a matching new item is kept only if it is itself a
        // deletion.
        for (int index = 0; index < originRecord.previews.size(); index++) {
            boolean remove_attachment = false;
            Log.d("............", String.format("PREVIEW ARRAY.. (%d) %d %d",index,originRecord.previews.size(),newRecord.previews.size()));

            for (int k = newRecord.previews.size() - 1; k >= 0; k--) {
                Log.d("............", String.format("PREVIEW %d %d -> %s %s", index,k,((Reply) originRecord.previews.get(index)).videoLink, ((Reply) newRecord.previews.get(k)).videoLink));
                Log.d("............", String.format("PREVIEW %d %d -> %s %s", index,k,((Reply) originRecord.previews.get(index)).videoLink, ((Reply) newRecord.previews.get(k)).videoLink));
                if (!StringUtils.isEqualOrBothEmpty(((Reply) originRecord.previews.get(index)).videoLink, ((Reply) newRecord.previews.get(k)).videoLink)) continue;
                if (newRecord.previews.get(k).m_key.status != SyncAction.SYNC_DELETE.ordinal()) {
                    newRecord.previews.remove(k);
                }
                remove_attachment = true;
                break;
            }
            if (!remove_attachment) {
                SyncRecord item = ((Reply) originRecord.previews.get(index)).copy();
                item.m_key.status = SyncAction.SYNC_DELETE.ordinal();
                newRecord.previews.add(item);
                newCount++;
            }
        }
        // Any preview left in the new list, whether added or deleted, counts as one more
        // difference.
        if (newRecord.previews.size() > 0) newCount++;
        Log.d("..........", String.format("3MERGE RECORD (%d)", newCount));
        Log.d("............", String.format("PREVIEW OTHERS %d %d", originRecord.others.size(), newRecord.others.size()));

        // Same matching for the others list, keyed on videoLink, with the same deletion marking.
        for (int index = 0; index < originRecord.others.size(); index++) {
            boolean remove_attachment = false;
            Log.d("............", String.format("PREVIEW OTHERS.. (%d) %d %d",index,originRecord.others.size(),newRecord.others.size()));
            for (int k = newRecord.others.size() - 1; k >= 0; k--) {
                Log.d("............", String.format("PREVIEW OTHER %d %d -> %s %s", index,k,((Reply) originRecord.others.get(index)).videoLink, ((Reply) newRecord.others.get(k)).videoLink));
                Log.d("............", String.format("PREVIEW OTHER %d %d -> %s %s", index,k,((Reply) originRecord.others.get(index)).videoLink, ((Reply) newRecord.others.get(k)).videoLink));
                if (!StringUtils.isEqualOrBothEmpty(((Reply) originRecord.others.get(index)).videoLink, ((Reply) newRecord.others.get(k)).videoLink)) continue;
                if (newRecord.others.get(k).m_key.status != SyncAction.SYNC_DELETE.ordinal()) {
                    newRecord.others.remove(k);
                }
                remove_attachment = true;
                break;
            }
            if (!remove_attachment) {
                SyncRecord item = ((Reply) originRecord.others.get(index)).copy();
                item.m_key.status = SyncAction.SYNC_DELETE.ordinal();
                newRecord.others.add(item);
                newCount++;
            }
        }
        Log.d("............", String.format("PREVIEW OTHERS %d", newRecord.others.size()));

        // Any remaining other item counts as one more difference.
        if (newRecord.others.size() > 0) newCount++;
        Log.d("..........", String.format("4MERGE RECORD (%d)", newCount));

        // Tags are compared on their stored Base64 values. Example: original ["x"] and new ["x",
        // "y"]: "x" is dropped as unchanged, and the remaining ["y"] adds 1.
        for (int index = 0; index < originRecord.tags.size(); index++) {
            boolean remove_attachment = false;
            Log.d("............", String.format("PREVIEW TAGS.. (%d) %d %d",index,originRecord.tags.size(),newRecord.tags.size()));
            for (int k = newRecord.tags.size() - 1; k >= 0; k--) {
                Log.d("............", String.format("PREVIEW TAG %d %d -> (%d) (%s) (%s)", index, k, newRecord.tags.get(k).m_key.status, originRecord.tags.get(index).value, newRecord.tags.get(k).value));
                if (!StringUtils.isEqualOrBothEmpty(originRecord.tags.get(index).value, newRecord.tags.get(k).value)) continue;
                Log.d("............", String.format("...PREVIEW TAG %d %d -> (%d) %s %s", index, k, newRecord.tags.get(k).m_key.status, originRecord.tags.get(index).value, newRecord.tags.get(k).value));
                if (newRecord.tags.get(k).m_key.status != SyncAction.SYNC_DELETE.ordinal()) {
                    newRecord.tags.remove(k);
                }
                remove_attachment = true;
                break;
            }
            if (!remove_attachment) {
                SyncTag item = originRecord.tags.get(index).copy();
                item.m_key.status = SyncAction.SYNC_DELETE.ordinal();
                newRecord.tags.add(item);
                newCount++;
            }
        }
        // Any remaining tag, new or deleted, counts as one more difference.
        if (newRecord.tags.size() > 0) newCount++;
        Log.d("..........", String.format("5MERGE RECORD (%d)", newCount));

        // Each differing field below adds one more to the count.
        if (!StringUtils.isEqualOrBothEmpty(originRecord.messageClass, newRecord.messageClass)) newCount++;
        if (!StringUtils.isEqualOrBothEmpty(originRecord.body.content, newRecord.body.content)) newCount++;
        if (!StringUtils.isEqualOrBothEmpty(originRecord.mimeType, newRecord.mimeType)) newCount++;
        if (originRecord.lectureType != newRecord.lectureType) newCount++;
        if (originRecord.categoryId != newRecord.categoryId) newCount++;
        if (originRecord.status != newRecord.status) newCount++;
        if (originRecord.preview != newRecord.preview) newCount++;

        Log.d("..........", String.format("6MERGE RECORD (%d)", newCount));
        return newCount;
    }

    /**
     * Loads the code table for the field and maps a display string to its stored value.
     * displayRecord does the reverse with GetPosition.
     */
    private int getProperty(ContactField type, String itemName) {
        int nValue;
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this, type);
        nValue = codeTable.GetValue(itemName);
        return nValue;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }

    /**
     * Returns true when the notification's group id equals the sent bulletin's serverId. For a
     * MESSAGE_TYPE notification it also sets nSerialID from the notification's serverId;
     * Long.parseLong throws NumberFormatException when that id is not numeric.
     */
    private boolean ReceiveData(MailMessage oItem) {
        if (bulletinRecord == null) return false;
        if (!StringUtils.isEmpty(oItem.szGroupID) && oItem.szGroupID.compareTo(bulletinRecord.m_key.serverId) == 0) {
            if (oItem.NotifyType == ItemType.MESSAGE_TYPE.ordinal()) {
                MailMessage reply = new MailMessage();
                reply.From = ((GlobalVelrirel) getApplicationContext()).createParticipant();
                reply.szGroupID = oItem.szGroupID;
                reply.m_key.serverId = oItem.m_key.serverId;
                reply.dtCreate = oItem.dtCreate;
                oItem.nSerialID = Long.parseLong(oItem.m_key.serverId);
            }
            return true;
        }
        return false;
    }

    /**
     * Toggles the player by changing layout parameters only. It hides the action bar and fills the
     * parent when the player is collapsed, and otherwise shows the bar and restores the 16:9
     * default height. The local playerControl refers to the same control as the field.
     */
    private void reloadPlayer1() {
        FrameLayout.LayoutParams ab;
        DrawingContentPlayerControl playerControl;
        int height;
        boolean bExpand = true;
        if (!this.playerControl.IsExpanded()) {
            getSupportActionBar().hide();
            ab = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerLayout.setLayoutParams(ab);
            this.playerControl.setBitmapRecyle(true);
            playerControl = this.playerControl;
            height = getDisplayHeight();
        } else {
            getSupportActionBar().show();
            ab = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPlayerDefaultHeight());
            playerLayout.setLayoutParams(ab);
            this.playerControl.setBitmapRecyle(true);
            bExpand = false;
            Log.d(".......", String.format("RELOAD PLAYER COLLAPSE %d",getPlayerDefaultHeight()));
            playerControl = this.playerControl;
            height = getPlayerDefaultHeight();
        }
        playerControl.setControlExpand(height, bExpand);
    }

    /**
     * Moves the player view between its inline container and the full-screen container. Views are
     * removed from the old parent before the player is added to the new one, because Android
     * throws IllegalStateException when a view that already has a parent is added. Expanding hides
     * the action bar and command row; collapsing restores them.
     */
    private void reloadPlayer() {
        if (playerLayout.getChildCount() > 0) {
            getSupportActionBar().hide();
            commandLayout.setVisibility(View.INVISIBLE);
            playerLayout.removeAllViews();
            playerControl.setBitmapRecyle(true);
            playerContentLayout.addView(playerControl);
            FrameLayout.LayoutParams ab = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerLayout.setLayoutParams(ab);
            // Passes false on the first expansion and true afterwards, because resetPlayCount is
            // incremented after this call.
            playerControl.setControlExpand(getDisplayHeight(), resetPlayCount > 0);
            Log.d(".......", String.format("..RELOAD PLAYER EXPAND %d",resetPlayCount));
            resetPlayCount++;
        } else if (playerContentLayout.getChildCount() > 0) {
            getSupportActionBar().show();
            commandLayout.setVisibility(View.VISIBLE);
            playerControl.setBitmapRecyle(true);
            playerContentLayout.removeAllViews();
            playerLayout.addView(playerControl);
            FrameLayout.LayoutParams ab = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPlayerDefaultHeight());
            playerLayout.setLayoutParams(ab);
            playerControl.setControlExpand(getPlayerDefaultHeight(), false);

            Log.d(".......", String.format("..RELOAD PLAYER COLLAPSE %d",getDisplayHeight()));
        }
    }

    /**
     * Adds the publish action with item id 10; onOptionsItemSelected sends the bulletin for that
     * id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        String send = getString(R.string.TITLE_PUBLISH);

        MenuItem item3 = menu.add(0, 10, 0, send);
        item3.setIcon(R.drawable.ic_action_send_now);
        item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    /**
     * Clears the single-use flag of the "drawing.upload" sequence and runs it again. It is called
     * when the user confirms the "needs contents" warning.
     */
    private void resetShowcaseOverlay() {
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseView.resetSingleUse(this,"drawing.upload");
        Toast.makeText(this, getString(R.string.HELP_SHOWCASE_OVERLAY_RESET), Toast.LENGTH_SHORT).show();
        ShowcaseSequenceOverlay();
    }
    /**
     * Two-step showcase, first on the edit icon and then on the more icon, after a 250 ms delay.
     * Because the sequence is keyed by "drawing.upload", the library shows it once;
     * resetShowcaseOverlay makes it show again.
     */
    private void ShowcaseSequenceOverlay() {
        Context context = getBaseContext();
        uk.co.deanwild.materialshowcaseview.ShowcaseConfig config = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig(context);
        config.setDelay(250L);

        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this, "drawing.upload");
        sequence.setConfig(config);
        sequence.addSequenceItem(editIcon, getString(R.string.HELP_RECORD_OVERLAY_CONTENT), getString(R.string.HELP_NEXT_OVERLAY_TITLE));
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseView.Builder builder = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseView.Builder(this);
        builder.setTarget(moreIcon);
        builder.setDismissText(R.string.CONFIRM_BUTTON);
        builder.setContentText(R.string.HELP_RECORD_OVERLAY_CONTENT_SELECT);
        builder.setDelay(100);

        sequence.addSequenceItem(builder.build());

        sequence.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 2 is examined. The first denied permission calls the rationale helper
        // and stops the loop.
        if (requestCode == 2) {

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //permission denied
                    PermissionUtils.shouldShowRequestPermissionRationale(this);
                    return;
                }
            }
        }
    }

    /**
     * Toggles the publish drawer. The drawer is locked closed, so users cannot swipe it open and
     * only openDrawer can show it. The keyboard is hidden either way.
     */
    private void expandDrawer() {
        if (mDrawerLayout.isDrawerOpen(publishFramelayout)) {
            mDrawerLayout.closeDrawer(publishFramelayout);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerLayout.openDrawer(publishFramelayout);
        }
        hideKeyboard();
    }

    private int getLectureType() {
        return  nLectureType;
    }
    /**
     * LECTURE_TYPE shows both player containers and hides the YouTube view. YOUTUBE_TYPE does the
     * reverse. TEXT_PLAIN hides the inline player and the YouTube view. On every call the inline
     * player height is reset to the default, and the type is stored last.
     */
    private void setLectureType(int nType) {
        int visibility = View.GONE;
        if (nType == LECTURE_TYPE) {
            playerContentLayout.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.VISIBLE);
            youtubeLayout.setVisibility(View.GONE);
            visibility = View.VISIBLE;
        } else if (nType == YOUTUBE_TYPE) {
            playerContentLayout.setVisibility(View.GONE);
            playerLayout.setVisibility(View.GONE);
            youtubeLayout.setVisibility(View.VISIBLE);
            visibility = View.VISIBLE;
        } else if (nType == TEXT_PLAIN) {
            playerLayout.setVisibility(View.GONE);
            youtubeLayout.setVisibility(View.GONE);
        } else {
            visibility = View.VISIBLE;
        }
        ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
        params.height = getPlayerDefaultHeight();
        playerLayout.setLayoutParams(params);

        Log.d(".........", String.format("setLectureType : %d %d",nType, getPlayerDefaultHeight()));
        setEditorLayout(visibility);
        nLectureType = nType;
    }

    /**
     * Display height in pixels from the default display, which changes with orientation.
     */
    private int getDisplayHeight() {
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Display width in pixels from the default display, which changes with orientation.
     */
    private int getDisplayWidth() {
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        return display.getWidth();
    }

    private int getPlayerDefaultHeight() {
        int height = 0;
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Log.d(".........", String.format("getPlayerDefaultHeight : %d %d",display.getWidth(),display.getHeight()));
        // 16:9 player on the shorter display side
        height = display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth();
        // Integer arithmetic truncates: a shorter side of 1080 gives 9720 / 16 = 607, dropping the
        // .5.
        height = height * 9 / 16;
        return height;
    }

    /**
     * Horizontal margin that centers a square of the player height. On a 1080-wide display with a
     * 607 height it is (1080 - 607) / 2 = 236.
     */
    private int getPlayerMargin() {
        int margin = 0;

        int height = getPlayerDefaultHeight();

        int width = getDisplayWidth();

        margin = (width - height) / 2;

        return margin;
    }

    /**
     * A recoverable error shows the YouTube library's own dialog. Any other error shows a toast
     * that formats the error into the error_player string.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            // Recover error
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            // Other error: notify the user
            String errorMessage = String.format(
                    getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The player is stored only when the fragment was not restored. If displayRecord or
     * videoPlayer set videoID before this point, the video is cued now.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (!wasRestored) {
            youtubePlayer = player;

            if (!StringUtils.isEmpty(videoID)) {
                player.cueVideo(videoID);
            }
        }
        Log.d("........", String.format("VIDEO ID %s %s", wasRestored ? "true" : "false", videoID));
    }

    /**
     * Status 1 requests a sync, records the sent serverId and finishes with the current create or
     * update action. Status 3, which transferHandler also uses for any unexpected message, shows a
     * warning and leaves the editor open so the user can send again. For other statuses the only
     * effect is hiding the transfer control.
     */
    private void sendCompelete(int nStatus) {
        fileTransfer.setVisibility(View.INVISIBLE);
        if (nStatus == 1) {
            ((GlobalVelrirel) getApplicationContext()).requestSync(1);
            Toast.makeText(this, getString(R.string.MSG_PROPOSAL_SUCCESS), Toast.LENGTH_SHORT).show();
            szBulletinID = bulletinRecord.m_key.serverId;
            finishResult(nBulletinSync);
        } else if (nStatus == 3) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.warning_title));
            alertDialog.setMessage(getString(R.string.REGISTER_MAILSEND_FAILED));
            alertDialog.setPositiveButton(getString(R.string.confirm_title),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * An edit keeps the original content UID; without an original, each call returns a new UID.
     */
    private String getContentUID() {
        return originRecord != null ? originRecord.category : RestSyncClient.GetNewUID();
    }
    /**
     * Checks run in order: no attachments shows the "needs contents" warning, whose confirm button
     * replays the showcase; an empty encoded subject or body shows the "needs description"
     * warning. An update first runs mergeRecord, which rewrites record into a change set; if it
     * finds no difference the activity finishes without a result, and otherwise the user confirms
     * before sending. A new bulletin is sent immediately.
     */
    private void sendBulletin(){
        Message2 record = GetBulletinRecord();
        if (record.attachments.size() <= 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.warning_title));
            alertDialog.setMessage(getString(R.string.MSG_TRANSFER_NEED_CONTENTS));
            alertDialog.setPositiveButton(getString(R.string.confirm_title),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            resetShowcaseOverlay();
                        }
                    });
            alertDialog.show();

        } else if (StringUtils.isEmpty(record.subject) || StringUtils.isEmpty(record.body.content)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.warning_title));
            alertDialog.setMessage(getString(R.string.MSG_TRANSFER_NEED_DESCRIPTION));
            alertDialog.setPositiveButton(getString(R.string.confirm_title),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        } else if (record.attachments.size() == 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.warning_title));
            alertDialog.setMessage(getString(R.string.MSG_TRANSFER_NEED_DESCRIPTION));
            alertDialog.setPositiveButton(getString(R.string.confirm_title),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        } else {
            if (nBulletinSync == SyncAction.SYNC_UPDATE) {
                if (mergeRecord(record) == 0) {
                    finish();
                    return;
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.warning_title));
                alertDialog.setMessage(getString(R.string.MSG_CONTENT_UPDATE_REQUEST));
                alertDialog.setPositiveButton(getString(R.string.confirm_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the record as mergeRecord left it, with unchanged items
                                // removed and deletions appended.
                                sendBulletin(record);
                            }
                        });
                alertDialog.setNegativeButton(getString(R.string.cancel_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                alertDialog.show();
            } else {
                sendBulletin(record);
            }
        }
    }

    /**
     * Stores the record in bulletinRecord before starting, because sendCompelete and finishResult
     * read it once the transfer reports back through transferHandler. It then shows the transfer
     * control and starts the upload for the record's lecture type.
     */
    private void sendBulletin(Message2 record){
        bulletinRecord = record;
        bulletinRecord.nSyncType = nBulletinSync;

        Log.d("..........", String.format("ATTACHMENT sendBulletin -> %d %s -> %d %d",bulletinRecord.attachments.size(),bulletinRecord.category, bulletinRecord.previews.size(), bulletinRecord.others.size()));
        for (int index=0;index<bulletinRecord.attachments.size();index++) {
            Attachment item = bulletinRecord.attachments.get(index);
            Log.d("..........", String.format("ATTACHMENT sendBulletin (%d) -> %s/%s",index, item.contentId, item.displayName));
            Log.d("..........", String.format("ATTACHMENT sendBulletin (%d) -> %d %s",index, item.method, item.fileReference));
            Log.d("..........", String.format("ATTACHMENT sendBulletin (%s)",FileUtils.fileExists(item.contentId + "/" + item.displayName) ? "true" : "false"));
        }
        Log.d("........", String.format("BULLETIN LINKID.. %s", bulletinRecord.preview));
        fileTransfer.setVisibility(View.VISIBLE);
        fileTransfer.sendBulletin(bulletinRecord, bulletinRecord.lectureType);
    }

    /**
     * Hides the keyboard before validation, since validation may open a dialog.
     */
    private void sendPublichBulletin() {
        hideKeyboard();
        sendBulletin();
    }
    /**
     * Places a new publish fragment into the drawer container, adds the transaction to the back
     * stack, and wires callbackMenuHandler so the fragment's buttons reach this activity.
     */
    private void publishInitial() {
        WithPublishFragment publishFragment = new WithPublishFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.publish_drawer, publishFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        this.publishFragment = publishFragment;
        this.publishFragment.setParentHandler(callbackMenuHandler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like back. Id 10 publishes and id 19 opens the short selection dialog; id 5
        // is consumed without any action.
        switch(item.getItemId()) {
            case android.R.id.home:
                finishAndCheck();
                return true;
            case 5:
                return true;
            case 10:
                sendPublichBulletin();
                return true;
            case 19:
                LectureSelected();
                return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * super is not called: finishing happens only in finishAndCheck's last step, after the drawer
     * and the expanded player have been handled.
     */
    @Override
    public void onBackPressed() {
        finishAndCheck();
    }

    /**
     * Any result other than RESULT_OK is ignored. Request codes are 17 for the drawing board, 8
     * for the camera, 6 for the multi-picker, 1 for the single picker, 21 for crop, 22 for PDF and
     * 2 for the lecture picker. Branches that fall through reach completeLoad at the end, and
     * branches that return call it themselves where needed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(".......", String.format("onActivityResult %d", 0));
        if (resultCode != RESULT_OK) return;
        Log.d(".......", String.format("onActivityResult %d", 1));
        if (data != null && requestCode == 17) {
            String szContentUID = data.getStringExtra("UID");
            Log.d("...........", String.format("onActivityResult GENERAL %s", szContentUID));
            if (StringUtils.isEmpty(szContentUID)) return;
            // A missing SyncType defaults to SYNC_EXISTS, so only a result that explicitly reports
            // SYNC_CREATE replaces the current content.
            if (data.getIntExtra("SyncType", SyncAction.SYNC_EXISTS.ordinal()) != SyncAction.SYNC_CREATE.ordinal()) return;
            resetLecture();
            playerControl.contentsLoad(szContentUID, GlobalVelrirel.getStorageFilename("Drawing"), false);
        } else if (requestCode == 8) {
            Log.d(".......", String.format("onActivityResult %d", 2));
            if (StringUtils.isEmpty(szCaptureName)) return;
            String szCaptureFile = szCaptureName;
            // The thumbnail target is a new "<uid>.jpg" path in Temporary, named before anything
            // is adopted.
            String szThumbnailFile = GetTemporaryFile(String.format("%s.%s", RestSyncClient.GetNewUID(), "jpg"));
            try {
                if (StringUtils.isEmpty(szCaptureFile)) {
                    Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
                    return;
                }
                resetLecture();
                Log.d(".......", String.format("onActivityResult %d", 3));
                if (bCaptureCrop) {
                    CropNavigator(szCaptureFile);
                } else {
                    // The captured file is adopted in place, without copying, using the
                    // pageBackground the dialog set.
                    playerControl.adoptBackground(szCaptureFile, szThumbnailFile, pageBackground);
                }
                completeLoad();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
            return;
        } else if (requestCode == 6) {
            resetLecture();
            // "FILES" is a ";"-separated path list, and each file is adopted at the page index of
            // its position. For "a.png;b.jpg", a.png goes to page 0 and b.jpg to page 1.
            String[] files = data.getStringExtra("FILES").split(";");
            for (int index = 0; index < files.length; index++) {
                AutoAdoptBackground(files[index], null, index);
            }
        } else if (requestCode == 23) {
            Log.d("............", String.format("ARRAY PATH %s", "start"));
            resetLecture();
            // Each URI is resolved to a file path through the "_data" column. A URI whose cursor
            // is empty gives a null path, and that item is skipped with a toast while the rest
            // continue.
            String[] projection = {"_data"};
            ArrayList<String> paths = new ArrayList<>();
            if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    Uri uri = clipData.getItemAt(index).getUri();
                    uris.add(uri);
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(projection[0])) : null;
                    paths.add(path);
                    cursor.close();
                    Log.d("............", String.format("ARRAY PATH (%d) %s", index, path));
                    if (StringUtils.isEmpty(path)) {
                        Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
                    } else {
                        AutoAdoptBackground(path, null, index);
                    }
                }
                // completeLoad runs once, after every selected item has been adopted.
                completeLoad();
                Log.v("LOG_TAG", "Selected Images" + uris.size());
                return;
            }
            // A single-item result is resolved the same way and saved through fileSave.
            if (data.getData() == null) return;
            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(projection[0])) : null;
            Log.d("............", String.format("ARRAY PATH (%d) %s", 1, path));
            cursor.close();
            if (StringUtils.isEmpty(path)) {
                Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
                return;
            }
            resetLecture();
            fileSave(path, null, requestCode);
        } else if (requestCode == 1) {
            // This branch handles the single picker, so the path is resolved with
            // FileUploader.getPath.
            Uri uri = data.getData();
            if (uri == null) return;
            try {
                FileUploader resolver = new FileUploader(this);
                String path;
                if (requestCode == 6) {
                    path = uri.getPath();
                } else if (requestCode == 2 || requestCode == 9) {
                    path = resolver.getVideoPathFromURI(uri);
                } else if (requestCode == 3 || requestCode == 10) {
                    path = resolver.getAudioPathFromURI(uri);
                } else {
                    path = resolver.getPath(uri);
                }
                if (StringUtils.isEmpty(path)) {
                    Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
                    return;
                }
                Log.d("............", String.format("ARRAY PATH -> %s", path));
                resetLecture();
                if (bCaptureCrop) {
                    CropNavigator(path);
                } else {
                    fileSave(path, null, requestCode);
                }
                completeLoad();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
            return;
        } else if (requestCode == 21) {
            // CropImageActivity returns the cropped file under "filename".
            String path = data.getStringExtra("filename");
            // A crop result without a file is ignored. Otherwise the cropped file is copied and
            // adopted with the current pageBackground.
            if (StringUtils.isEmpty(path)) return;
            fileSave(path, null, requestCode);
        } else if (requestCode == 22) {
            Uri uri = data.getData();
            if (uri == null) return;
            resetLecture();
            // The URI's path is used directly as a file path and copied into Temporary by
            // setPdfContent.
            setPdfContent(uri.getPath());
        } else {
            // Only the lecture picker is handled here. contentLoad calls completeLoad itself, so
            // this branch returns instead of reaching the final completeLoad.
            if (requestCode == 2) {
                Log.d("................", String.format("PICK_MEDIA %d", 0));
                String szContentUID = data.getStringExtra("UID");
                Log.d("................", String.format("PICK_MEDIA %s", szContentUID));
                if (!StringUtils.isEmpty(szContentUID)) {
                    contentLoad(szContentUID);
                }
            }
            return;
        }
        completeLoad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("........", String.format("CloudboardContentEditor : %d", 1));
        super.onCreate(savedInstanceState);
        Log.d("........", String.format("CloudboardContentEditor : %d", 2));

        // An instance restored from saved state while CommonVariables.IsApplicationLoaded is false
        // finishes at once, before any layout is set.
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }
        Log.d("........", String.format("COLLECTION ID: %s", m_szCollectionId));
        setContentView(R.layout.with_cloudboard_content_edit_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The publish drawer is locked closed, so only expandDrawer opens it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        publishFramelayout = findViewById(R.id.publish_drawer);

        if (savedInstanceState != null) {
            pos = savedInstanceState.getInt("pos");
        }
        szMediaUID = RestSyncClient.GetNewUID();

        Intent intent = getIntent();
        m_szCollectionId = intent.getStringExtra("Inbox");
        if (StringUtils.isEmpty(m_szCollectionId)) m_szCollectionId = "0";
        Log.d("........", String.format("COLLECTION ID: %s", m_szCollectionId));

        textCrawler = new com.leocardz.link.preview.library.TextCrawler();
        // The keyboard stays hidden when the screen opens, even though the editors can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Initial();
        publishInitial();
        playerControl.setBitmapRecyle(true);
        // The screen starts in the lecture layout before any share or record decides otherwise.
        setLectureType(LECTURE_TYPE);
        // SHARE_TYPE 1 puts the shared text into the body, and YOUTUBE_TYPE crawls the shared
        // link. Any other non-zero type is reset to 0. Type 0 opens an existing bulletin when an
        // "ID" extra is present.
        shareType = getIntent().getIntExtra("SHARE_TYPE",0);
        Log.d("...........",String.format("SHARED TYPE : %d",shareType));
        if (shareType == 1) {
            shareData = getIntent().getStringExtra("SHARE_DATA");
            Log.d("...........",String.format("SHARED DATA : %s",shareData));
            if (!StringUtils.isEmpty(shareData)) {
                contentEdit.setText(shareData);
            }
        } else if (shareType == YOUTUBE_TYPE) {
            shareData = getIntent().getStringExtra("SHARE_DATA");
            Log.d("...........",String.format("SHARED DATA : %s",shareData));
            if (!StringUtils.isEmpty(shareData)) {
                AddLinkPreview(shareData);
            }
        } else if (shareType != TEXT_PLAIN) {
            shareType = 0;
        } else {
            String szID = getIntent().getStringExtra("ID");
            if (!StringUtils.isEmpty(szID)) {
                nIndexPage = getIntent().getIntExtra("IndexPage", 0);
                szBulletinID = szID;

                String szContentUID = getIntent().getStringExtra("UID");
                Log.d("...........", String.format("SHARED SYNC_EXISTS : (%d) %s (%s)", nIndexPage, szID, szContentUID));
                // A "UID" extra loads a local drawing. Otherwise, the shared sync store must hold
                // a SYNC_EXISTS record with the same serverId; it is displayed, and its player
                // content is loaded from the Inbox unless it is a YouTube bulletin.
                if (!StringUtils.isEmpty(szContentUID)) {
                    contentLoad(szContentUID);
                    statusSpinner.setPosition(CONTENT_DEFAULT_STATUS);
                } else {
                    GlobalVelrirel global = (GlobalVelrirel)this.getApplicationContext();
                    if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_EXISTS) {
                        Message2 record = (Message2) CommonVariables.RestDataSync.GetRecord(FolderType.USER_GENERIC);
                        if (record != null && StringUtils.isEqualOrBothEmpty(szBulletinID, record.m_key.serverId)) {
                            displayRecord(record);
                            if (record.lectureType != YOUTUBE_TYPE) contentLoad(record);
                        }
                    }
                }
            }
        }
        // Runs the showcase on each creation; the library's single-use flag keeps it from
        // repeating once it has been seen.
        ShowcaseSequenceOverlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // On M and earlier the player is released when the activity pauses. Later versions keep it
        // through a pause and release it in onStop, so each version range releases the player in
        // one place.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (youtubePlayer != null) {
                youtubePlayer.release();
                youtubePlayer = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // On versions after M the player is released here, when the activity stops, and the field
        // is cleared.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (youtubePlayer != null) {
                youtubePlayer.release();
                youtubePlayer = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d("................",String.format("onDestroy %d",1));
        // Interrupts the pending request and cancels any running transfer before the views go
        // away. On versions after M the YouTube player was already released in onStop.
        if (restBulletin != null) restBulletin.RestInterrupt();
        if (fileTransfer != null) fileTransfer.Cancel();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (youtubePlayer != null) {
                youtubePlayer.release();
                youtubePlayer = null;
            }
        }
        if (playerControl != null) playerControl.Release();
        super.onDestroy();
    }

    /**
     * Loads a stored record into the editor and switches to update mode. A positive folderId is
     * looked up in the workgroup table, and when found its serverId becomes the collection id.
     * Subject and body are Base64-decoded, and the body's lines are flattened. The snapshot into
     * originRecord is taken last, so it includes the attachment changes made above.
     */
    public void displayRecord(Message2 messageItem) {
        nBulletinSync = SyncAction.SYNC_UPDATE;
        szBulletinID = messageItem.m_key.serverId;

        Log.d("...........",String.format("1SUBJECT %s",messageItem.subject));
        if (messageItem.headers.folderId > 0) {
            SyncRecord folderItem = ((GlobalVelrirel)getApplicationContext()).workgroupTable.selectWorkgroup(String.format("%d",messageItem.headers.folderId));
            if (folderItem != null) {
                m_szCollectionId = folderItem.m_key.serverId;
            }
        }
        DateUtil.formatRelative(messageItem.sentDate);
        subjectEdit.setText(Base64Strings.decodeBase64(messageItem.subject));
        contentEdit.setText(StringUtils.flattenLines(Base64Strings.decodeBase64(messageItem.body.content)));

        setLectureType(messageItem.lectureType);
        Log.d("...........",String.format("VIDEO ID szLinkID %s",messageItem.preview));
        // For a YouTube bulletin every attachment is marked EMBEDED before the snapshot, so
        // mergeRecord re-adds unmatched ones as embedded rather than deleted. The video id comes
        // from the decoded preview and is cued now or when the player becomes ready.
        if (messageItem.lectureType == YOUTUBE_TYPE && !StringUtils.isEmpty(messageItem.preview)) {
            for (int i=0;i<messageItem.attachments.size();i++) {
                messageItem.attachments.get(i).method = AttachmentType.EMBEDED.ordinal();
            }
            videoID = getVideId(Base64Strings.decodeBase64(messageItem.preview));
            if (youtubePlayer != null) youtubePlayer.cueVideo(videoID);
        } else if (messageItem.lectureType == LECTURE_TYPE) {
            String szDrawingPath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Inbox", m_szCollectionId));
            playerControl.setDrawingPathname(szDrawingPath);
            playerControl.contentsInitial(messageItem, getPlayerDefaultHeight(), false);
            messageItem.attachments = playerControl.GetAttachments();
        }

        CodeTable statusTable = new CodeTable();
        statusTable.GetRecords(this, ContactField.CONTENT_STATUS);
        // Stored code values are turned back into spinner positions through the same code tables
        // that filled the spinners.
        statusSpinner.setPosition(statusTable.GetPosition(messageItem.status));

        CodeTable categoryTable = new CodeTable();
        categoryTable.GetRecords(this, ContactField.CONTENT_CATEGORY);
        categorySpinner.setPosition(categoryTable.GetPosition(messageItem.categoryId));

        Log.d("........",String.format(".BULLETIN TAGS. %d",messageItem.tags.size()));
        // Tags are decoded on copies, so the snapshot keeps the encoded values that mergeRecord
        // compares.
        for (int index=0;index<messageItem.tags.size();index++) {
            AddTag(getTag(messageItem.tags.get(index)));
        }
        originRecord = messageItem.copy();
        Log.d("........",String.format(".BULLETIN LINKID. %s -> (%d)", messageItem.preview, originRecord.attachments.size()));
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, replacing any existing file contents. It returns
     * false if creating, writing or closing the file throws.
     */
    public boolean SetBitmapToFile(Bitmap bitmap, File file) {
        OutputStream fOut = null;
        try {
            file.createNewFile();
            fOut = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        } catch (Exception e) {

            e.printStackTrace();
            return false;

        } finally {
            try {
                if (fOut != null) fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns to the lecture layout, empties the player and drops the YouTube preview. This stops
     * a later GetBulletinRecord from attaching the previous video.
     */
    private void resetLecture() {
        setLectureType(LECTURE_TYPE);
        playerControl.resetLoad();
        youtubePreview = null;
    }

    /**
     * Tells the player control that loading has finished; onActivityResult and contentLoad call it
     * after adding content.
     */
    private void completeLoad() {
        playerControl.completeLoad();
    }

    /**
     * Before Lollipop it only shows the unsupported warning. Otherwise it copies the file into
     * Temporary under a new UID with the same extension, so "/d/x.pdf" becomes
     * "Temporary/<uid>.pdf". If the copy fails, it returns without loading anything.
     */
    private void setPdfContent(String szPdfFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning_title))
                    .setMessage(getString(R.string.INVALID_PDF_SUPPORT))
                    .setPositiveButton(getString(R.string.confirm_title),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
            return;
        }
        String fileExtention = DocumentUrlBuilder.getFileExtention(szPdfFile);
        String szTemporaryFile = GetTemporaryFile(String.format("%s.%s", RestSyncClient.GetNewUID(), fileExtention));
        if (!FileUtils.copyFile(szPdfFile, szTemporaryFile)) return;
        playerControl.setPdfContent(szTemporaryFile);
    }

    /**
     * Fills the spinner with the code table's display strings. getProperty maps the selected
     * string back to a code value when the record is built.
     */
    private void setRecordSpinner(ContactField nType, Spinner spinner) {
        CodeTable categoryTable = new CodeTable();
        categoryTable.GetRecords(this, nType);
        String[] categoryItems = categoryTable.GetStringArray();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Uses 48 dp as a fallback and replaces it with the theme's actionBarSize when that attribute
     * resolves. At density 3, 48 dp is 144 pixels.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48,getResources().getDisplayMetrics());
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Tag changes are only logged; the tags are read from the editor when GetBulletinRecord builds
     * the record.
     */
    @Override
    public void onTagsChanged(Collection<String> tags) {
        Log.d("........", "Tags changed: ");
        Log.d("......", Arrays.toString(tags.toArray()));
    }

    @Override
    public void onEditingFinished() {
        Log.d("........", "OnEditing finished");
    }
}
