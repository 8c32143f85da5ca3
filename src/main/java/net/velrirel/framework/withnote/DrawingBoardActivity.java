package net.velrirel.framework.withnote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import app.mail.activesync.Message2;
import app.service.contact.FolderType;

import app.util.RestSyncClient;
import app.util.SyncAction;
import net.velrirel.eboard.DrawView;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.controls.ColorSelectPopup;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.eboard.controls.MoreCommandPopup;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.eboard.CaptureDrawer;
import net.velrirel.framework.Setup.ColorRecord;
import net.velrirel.framework.Setup.ColorXmlReader;
import net.velrirel.framework.Shape.ShapeActivity;
import net.velrirel.framework.controls.ShapeErazeButton;
import net.velrirel.framework.eboard.controls.DrawToolPanel;
import net.velrirel.framework.eboard.controls.EraseToolPanel;
import net.velrirel.framework.eboard.controls.PenSettingsView;
import net.velrirel.framework.eboard.controls.ScreenCaptureView;
import net.velrirel.framework.eboard.controls.StoryRecordMenuControl;
import net.velrirel.framework.eboard.controls.VideoMakeControl;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * The drawing board: a page drawn while the microphone records, kept as SAVEPATH/UID.pad with the
 * sound embedded, UID.mp3 and a UID.jpg thumbnail. Extras: Filename, SAVEPATH, TYPE, UID; the
 * result gives UID and SyncType.
 */
public class DrawingBoardActivity extends AppCompatActivity {
    public static final int WHITEBOARD_RETURN = 8;
    // recording limit, 16 minutes
    private static final int RECORD_LIMIT = 16 * 60 * 1000;
    // MoreCommandPopup's shape mode, also the request code of ShapeActivity
    private static final int SHAPE_REQUEST = 263;

    private ScreenCaptureView canvas;
    private StoryRecordMenuControl recordMenu;
    private DrawingFile drawing;
    private String uid, savePath;
    private boolean created;
    private int pageIndex;

    // pen, eraser, colour and command popups report here
    private final Handler menuHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MenuCommand.PEN_COLOR || msg.what == MenuCommand.SELECT_COLOR) {
                canvas.setColor(msg.arg1);
            } else if (msg.what == MenuCommand.PEN_WIDTH) {
                canvas.setPenWidth(msg.arg1);
            } else if (msg.what == MenuCommand.PEN_STYLE) {
                canvas.setPenWidth(msg.arg1);
                canvas.setColor(msg.arg2);
            } else if (msg.what == MenuCommand.ERASE) {
                if (msg.arg2 == ShapeErazeButton.CLEAR) canvas.PageClear();
                else canvas.setErazeWidth(msg.arg1);
            } else if (msg.what == MenuCommand.CHANGE_MODE && msg.arg1 == SHAPE_REQUEST) {
                startActivityForResult(new Intent(DrawingBoardActivity.this, ShapeActivity.class), SHAPE_REQUEST);
            } else if (msg.what == MenuCommand.CLEAR) {
                canvas.PageClear();
            } else if (msg.what == DrawView.DRAWING_EVENT && msg.arg1 == 2) {
                canvas.Undo();
            } else if (msg.what == DrawView.DRAWING_EVENT && msg.arg1 == 3) {
                canvas.Redo();
            } else if (msg.what == DrawView.DRAWING_EVENT && (msg.arg1 == 7 || msg.arg1 == 8)) {
                showPage(pageIndex + (msg.arg1 == 7 ? 1 : -1));
            } else if (msg.what == MenuCommand.RECORD_PAUSED || msg.what == MenuCommand.IDLE) {
                // recording paused or stopped: the shown page's part of the recording ends here
                canvas.setEndTime(canvas.getCurrentPosition());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.with_drawing_board);

        Intent intent = getIntent();
        uid = intent.getStringExtra("UID");
        created = uid == null;
        if (created) uid = RestSyncClient.GetNewUID();
        savePath = intent.getStringExtra("SAVEPATH");
        if (savePath == null) savePath = GlobalVelrirel.getStorageFilename("Drawing");
        new File(savePath).mkdirs();
        String temporary = GlobalVelrirel.getStorageFilename("Temporary");
        new File(temporary).mkdirs();

        canvas = findViewById(R.id.board_canvas);
        recordMenu = findViewById(R.id.record_menu);

        drawing = new DrawingFile(temporary, this);
        drawing.setBackgroundType(((CommonVariables) getApplicationContext()).m_nBackgroundImageType);
        if (!created && drawing.loadFile(padFile(), true) && drawing.getPageCount() > 0) {
            canvas.resetPage(drawing.getPage(0), -1);
        } else {
            drawing.clearPages();
            drawing.addPage(canvas.getPage());
        }
        canvas.setColor(CommonVariables.nLineColor);
        canvas.setPenWidth(CommonVariables.nLineWidth);
        canvas.setCallbackMenuHandler(menuHandler);

        String mp3 = String.format("%s/%s.mp3", savePath, uid);
        recordMenu.setCallbackHandler(canvas.callbackHandler);
        recordMenu.setCallbackMenuHandler(menuHandler);
        recordMenu.setPlay(new File(mp3).exists() ? mp3 : null, String.format("%s/%s.mp3", temporary, uid), RECORD_LIMIT, drawing);
        // the opened page's strokes are drawn as the player draws them, up to the end of its sound
        canvas.completeDraw(recordMenu.getEstimate());
        // strokes drawn before recording resumes go on the note's clock, at the end of its sound
        canvas.setDuration(recordMenu.getEstimate());

        final PenSettingsView penSettings = new PenSettingsView(this);
        for (ColorRecord record : new ColorXmlReader().GetRecords(this, ConstantIds.with_default_colors)) penSettings.AddItem(record.color);
        penSettings.setColor(CommonVariables.nLineColor);
        penSettings.setLineWidth(CommonVariables.nLineWidth);
        penSettings.setCallbackHandler(menuHandler);
        recordMenu.getPenIcon().setOnClickListener(v -> {
            penSettings.show(v);
            penSettings.showArrow(v, 0);
        });
        final EraseToolPanel erasePanel = new EraseToolPanel(this);
        erasePanel.setCallbackHandler(menuHandler);
        recordMenu.getErazeIcon().setOnClickListener(v -> {
            erasePanel.show(v);
            erasePanel.showArrow(v, 0, true);
        });
        final DrawToolPanel drawPanel = new DrawToolPanel(this);
        drawPanel.setCallbackHandler(menuHandler);
        recordMenu.getShapeIcon().setOnClickListener(v -> {
            drawPanel.show(v);
            drawPanel.showArrow(v, 0);
        });
        final ColorSelectPopup colorPopup = new ColorSelectPopup(this, 0);
        for (ColorRecord record : new ColorXmlReader().GetRecords(this, ConstantIds.with_colors)) colorPopup.AddItem(record.color);
        colorPopup.setColor(CommonVariables.nLineColor);
        colorPopup.setCallbackHandler(menuHandler);
        recordMenu.getThumbIcon().setOnClickListener(v -> {
            colorPopup.show(v);
            colorPopup.showArrow(v);
        });
        final MoreCommandPopup morePopup = new MoreCommandPopup(this, 0);
        morePopup.setCallbackHandler(menuHandler);
        recordMenu.getPictureIcon().setOnClickListener(v -> morePopup.show(v));
        recordMenu.getSaveIcon().setOnClickListener(v -> save());
        recordMenu.getDoneIcon().setOnClickListener(v -> {
            if (save()) finish();
        });
    }

    /** A shape made in ShapeActivity is placed on the page (content type 257). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SHAPE_REQUEST || resultCode != RESULT_OK || data == null) return;
        try {
            if (data.getStringExtra("filename") != null) {
                String svg = new String(Files.readAllBytes(new File(data.getStringExtra("filename")).toPath()), StandardCharsets.UTF_8);
                canvas.addScaleImageDescription(svg, 0, View.VISIBLE, canvas.getDuration());
            } else if (data.getStringExtra("Description") != null) {
                canvas.addScaleJsonDescription(data.getStringExtra("Description"), 0, canvas.getDuration());
            }
        } catch (IOException e) {
            Log.d("DrawingBoardActivity", "shape not read: " + e.getMessage());
        }
    }

    /** Moves to another page; moving past the last one adds a blank page of the same size. */
    private void showPage(int index) {
        if (index < 0) return;
        if (index >= drawing.getPageCount()) {
            PageDraw page = new PageDraw();
            page.width = canvas.getPage().width;
            page.height = canvas.getPage().height;
            page.backgroundColor = canvas.getPage().backgroundColor;
            drawing.addPage(page);
        }
        pageIndex = index;
        int position = canvas.getCurrentPosition();
        // while recording, the page left ends its part of the recording and the page shown begins one
        if (recordMenu.getRecordStatus() == MenuCommand.RECORDING) {
            canvas.setEndTime(position);
            drawing.getPage(index).setStartTime(position);
        }
        canvas.resetPage(drawing.getPage(index), position);
    }

    private String padFile() {
        return String.format("%s/%s.pad", savePath, uid);
    }

    /**
     * Writes the .pad with its pages and the recorded sound, the thumbnail, and the result. When the
     * .pad cannot be written, a toast says so and false is returned, with the rest left undone.
     */
    public boolean save() {
        if (recordMenu.getRecordStatus() == MenuCommand.RECORDING) {
            recordMenu.stopRecording();
            canvas.setEndTime(canvas.getCurrentPosition());
        }
        canvas.clearItems();
        String mp3 = recordMenu.getAudioFilename();
        if (!drawing.saveWithInfo(padFile(), mp3, CommonVariables.m_szNickName, 0, canvas.getWidth(), canvas.getHeight(), uid)) {
            Toast.makeText(this, getString(R.string.FILE_CREATE_FAILED), Toast.LENGTH_LONG).show();
            return false;
        }
        File kept = new File(savePath, uid + ".mp3");
        if (mp3 != null && new File(mp3).exists() && !kept.getPath().equals(mp3)) {
            app.file.FileUtils.copyFile(mp3, kept.getPath());
        }
        canvas.saveThumbnail(String.format("%s/%s.jpg", savePath, uid));
        recordMenu.setSaved(true);

        Intent result = new Intent();
        result.putExtra("UID", uid);
        result.putExtra("SyncType", (created ? SyncAction.SYNC_CREATE : SyncAction.SYNC_UPDATE).ordinal());
        setResult(RESULT_OK, result);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, WithNoteResourceIds.action_video_convert, Menu.NONE, R.string.ACTION_VIDEO_MAKER);
        return true;
    }

    /** The video maker: its options, then a video of the saved note. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != WithNoteResourceIds.action_video_convert) return super.onOptionsItemSelected(item);
        final VideoMakeOptionView options = new VideoMakeOptionView(this);
        new AlertDialog.Builder(this).setTitle(R.string.ACTION_VIDEO_MAKER).setView(options)
                .setPositiveButton(R.string.ACTION_VIDEO_MAKE_START, (dialog, which) -> makeVideo(options.getContinueCheck()))
                .setNegativeButton(android.R.string.cancel, null).show();
        return true;
    }

    /**
     * Saves the note, then plays its pages and sound on a CaptureDrawer over the board while
     * VideoMakeControl turns each frame into Video/UID.mp4; the made video is listed under Videos.
     */
    private void makeVideo(boolean resume) {
        if (!save()) return;
        final GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
        final String frames = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Temporary", "VideoFrame"));
        final String video = GlobalVelrirel.getStorageFilename(String.format("%s/%s.%s", "Video", uid, "mp4"));
        new File(video).getParentFile().mkdirs();
        final int[] size = VideoMakeControl.youTubeSizeArray[Math.min(app.m_nVideoScreenType, VideoMakeControl.youTubeSizeArray.length - 1)];
        final FrameLayout layer = new FrameLayout(this);
        final CaptureDrawer page = new CaptureDrawer(this);
        final VideoMakeControl maker = new VideoMakeControl(this);
        layer.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layer.addView(maker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addContentView(layer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final int[] shown = { 0 };
        page.resetPage(drawing.getPage(0), 0);
        maker.setCaptureDrawer((ScreenCaptureView) page, 0);
        // the maker's redraw to each frame's time (261) goes to the page drawn then: the last one whose first stroke has begun
        maker.setCallbackHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 261) {
                int index = 0;
                for (int i = 1; i < drawing.getPageCount(); i++) {
                    PageDraw next = drawing.getPage(i);
                    if (!next.shapes.isEmpty() && next.shapes.get(0).second.header.startTime <= msg.arg1) index = i;
                }
                if (index != shown[0]) {
                    page.resetPage(drawing.getPage(shown[0] = index), msg.arg1);
                    maker.setCaptureDrawer((ScreenCaptureView) page, index);
                }
            }
            page.callbackMessage(msg);
            return true;
        }));
        final Handler host = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == MenuCommand.CAPTURE_FRAME) {
                page.saveCanvas(String.format("%s/frame_%06d.jpg", frames, msg.arg1), size[0], size[1]);
            } else if (msg.what == MenuCommand.COMPLETE && app.bulletinTable != null) {
                Message2 made = new Message2();
                made.m_key.serverId = made.category = uid;
                made.subject = getString(R.string.ACTION_VIDEO_MAKER);
                made.sender = app.getFrom();
                made.headers.recipientKey = CommonVariables.VIDEO_MAKE_COMPLETE;
                made.sentDate = made.dateRevision = new Date();
                app.bulletinTable.addRecord(made, FolderType.OUTBOX_FOLDER.ordinal());
            } else if (msg.what == MenuCommand.CLOSE && layer.getParent() != null) {
                ((ViewGroup) layer.getParent()).removeView(layer);
            }
            return true;
        });
        maker.setControl(video, frames, String.format("%s/%s.mp3", savePath, uid), 0, 0, 0, 0, 0, !resume, resume, host);
        maker.startPlay();
    }

    @Override
    protected void onDestroy() {
        recordMenu.mediaRelease();
        super.onDestroy();
    }
}
