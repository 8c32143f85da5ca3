/*
 * Combines tool-selection buttons with an audio recorder and player that share one working MP3
 * file. setPlay copies a source file into that working file, opens an append stream with
 * resetMedia and loads the player with resetPlay. startRecording hands the stream to a background
 * task that reads the microphone, encodes through LameUtil and appends the output while
 * recordStatus stays RECORDING. Changing recordStatus on the UI thread ends that loop, and the
 * task's completion posts stopRecorder. Events go out as Message objects on two optional handlers,
 * and setSaved can copy the working file back to the source name.
 */
package net.velrirel.framework.eboard.controls;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.cong.mediaeditdemo.audiomux.LameUtil;

import app.file.FileUtils;
import app.file.MediaTimeHelper;
import app.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.controls.DrawingRecordIcon;
import net.velrirel.eboard.controls.EditAction;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.eboard.controls.PlaybackAction;
import net.velrirel.eboard.controls.ThumbnailAction;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.framework.controls.ShapeButton;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class StoryRecordMenuControl extends DrawingMediaControl {
    static{
        System.loadLibrary("mp3lame");
    }

    /**
     * Sample rate in Hz, used for the AudioRecord input and also passed as the first argument to
     * LameUtil.a.
     */
    private final int FREQUENCY = 44100;
    private final int CUSTOM_FREQ_SOAP = 1;
    private final int OUT_FREQUENCY = 44100;
    /**
     * Passed unchanged to AudioRecord.getMinBufferSize and to the AudioRecord constructor;
     * setConfiguration may overwrite it.
     */
    private int CHANNEL_CONTIGURATION = 2;
    /**
     * Passed unchanged as the format argument of the same two AudioRecord calls.
     */
    private final int AUDIO_ENCODING = 2;
    private final float QUALITY_RATE = 500.0f;
    private final float LENGTH_QUALITY_RATE = 1000.0f;
    /**
     * Start at the full rates; setConfiguration halves both together when given the channel value
     * 3.
     */
    private float rateQualty = QUALITY_RATE;
    private float rateQualityLength = LENGTH_QUALITY_RATE;

    private FrameLayout audioLayout;
    private FrameLayout recordLayout;
    private LinearLayout stopLayout;
    private ShapeButton doneIcon;
    private FrameLayout recordingLayout;
    private DrawingRecordIcon recordView;
    private FrameLayout playFrameLayout;
    private TextView        recordingView;

    private ShapeButton confirmIcon;
    private ShapeButton nextIcon;
    private ShapeButton prevIcon;
    private ShapeButton stopIcon;
    private ShapeButton erazeIcon;
    private ShapeButton shapeIcon;
    private ShapeButton penIcon;
    private ShapeButton drawingIcon;
    private ShapeButton pictureIcon;
    private ShapeButton playIcon;
    private ShapeButton saveIcon;
    private ShapeButton thumbIcon;

    private Handler callbackHandler;
    private Handler callbackMenuHandler;
    private DrawingFile manager = null;

    private SeekBar seekBar;                        //  SEEK BAR
    private TextView durationView;
    private TextView currentView;
    /**
     * Seek bar maximum set by resetPlay. With 100 steps the user-drag handler turns progress 25 on
     * a 120000 ms clip into 30000 ms.
     */
    private int PLAY_SEEKBAR_MAX_VALUE = 100;
    /**
     * Delay between onEverySecond re-posts, so the player display refreshes about ten times a
     * second.
     */
    private int DELAY_MILLISECONDS = 100;
    private MediaTimeHelper utils;

    //  PLAYER MODE
    private MediaPlayer mp;
    /**
     * Background encoder for the current take; each startRecording replaces it and Pause cancels
     * it.
     */
    private RecordAudioMp3Task audioRecord;
    /**
     * Append stream opened by resetMedia; the next RecordAudioMp3Task takes it over and sets this
     * field back to null.
     */
    private FileOutputStream mp3file = null;
    private File mRecordingFile;
    private AnimationDrawable frameAnimation;
    /**
     * Volatile because the background task polls it in its loop while the UI thread changes it;
     * any value other than RECORDING ends the take.
     */
    private volatile int recordStatus = MenuCommand.IDLE;
    /**
     * Which of pen, shape or eraser is highlighted; erazeSelect, penColorSelect and shapeSelect
     * keep one selected icon at a time.
     */
    private int selectStatus = MenuCommand.PEN_SELECTED;
    private PlaybackAction playStatus = PlaybackAction.CLOSE;         //      play start pause
    private ThumbnailAction pageStatus = ThumbnailAction.EMPTY;
    private EditAction erazeStatus = EditAction.ERAZE;

    private ShapeButton startIcon;
    private ShapeButton closeIcon;

    /**
     * Save target for the working file, set by setPlay and changeAudioFilename and used by
     * setSaved.
     */
    private String sourceFilename;
    /**
     * Directory part of mp3name, cut out by setPlay.
     */
    private String pathTemporary;
    private String mp3name;
    /**
     * Recording limit in milliseconds, 16 * 60 * 1000 = 960000 by default and replaced by
     * setPlay's recordingLimit; the task stops once elapsed time exceeds it.
     */
    private int nRecordMilliseconds = 16 * 60 * 1000;
    /**
     * Set by each recorded chunk and cleared when startPlay reloads the player or setSaved runs,
     * so playback after a take includes the new audio.
     */
    private boolean bDataChanged = false;
    /**
     * Sum of PCM sample counts recorded since the last setSaved; IsChanged reports unsaved audio
     * while it is above zero.
     */
    private int nDataLength = 0;
    /**
     * Elapsed time of the latest chunk, including audio that was in the file before this take;
     * getCurrentDuration prefers it over the player's length.
     */
    private long nCurrentDuration = 0;		//	CURRENT RECORING PROGRESS
    /**
     * Counter raised by setNextPageAdded, lowered by setNextPageUsed and read by setNextPageCount.
     */
    private int nNextCount = 0;
    /**
     * Holds START when a seek-bar drag interrupted playback, so onStopTrackingTouch knows to
     * restart it.
     */
    private PlaybackAction nPreviousPlayStatus = playStatus;
    /**
     * Refreshes the time labels and seek bar from the player, sends the position to the drawing
     * handler and re-posts itself every DELAY_MILLISECONDS while the player is playing.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (mp == null) {
                return;
            }
            long totalDuration = mp.getDuration();
            long currentDuration = mp.getCurrentPosition();
            // A length or position above 90 * 60 * 1000 = 5400000 ms (90 minutes) is shown as
            // zero.
            if ( totalDuration > 90 * 60 * 1000) {
                totalDuration = 0;
            }
            if ( currentDuration > 90 * 60 * 1000) {
                currentDuration = 0;
            }
            durationView.setText("" + utils.formatTime(totalDuration));
            currentView.setText("" + utils.formatTime(currentDuration));
            // The bar position comes from MediaTimeHelper, computed from the current position and
            // the clip length.
            int progress = utils.getSeekProgress(currentDuration, totalDuration);
            seekBar.setProgress(progress);
            DrawingEvent(257, currentDuration);        //  playback progress
            // Stops re-posting once playback ends; if the control is not idle, the menu handler
            // then gets PLAY_PAUSED with the last position as arg1.
            if(mp.isPlaying()){
                seekBar.postDelayed(onEverySecond, DELAY_MILLISECONDS);
            }
            else if(recordStatus != MenuCommand.IDLE){
                MenuCommand(MenuCommand.PLAY_PAUSED, (int)currentDuration);
            }
        }
    };
    /**
     * Wall-clock start of the current take shifted back by the audio already in the file, so now
     * minus this value is the total length; getDuration and the task both read it.
     */
    long startMilliseconds = 0;

    /**
     * Both constructors build the layout through init, so the view fields are bound before any
     * other method runs.
     */
    public StoryRecordMenuControl(Context context) {
        super(context);
        Log.d("...........", String.format("StoryRecordMenuControl %d", 1));
        init(context);
    }

    public StoryRecordMenuControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("...........", String.format("StoryRecordMenuControl %d", 1));
        init(context);
    }

    /**
     * Posts a code in what and a value in arg1 to the drawing handler, and does nothing when no
     * handler is set. The long is narrowed to int, which still holds millisecond values up to
     * about 24 days.
     */
    private void DrawingEvent(int nAction, long arg1){
        if(callbackHandler == null) return;

        Message message = callbackHandler.obtainMessage();
        message.what = nAction;
        message.arg1 = (int) arg1;
        callbackHandler.sendMessage(message);
    }

    /**
     * Same as DrawingEvent but for the menu handler, which receives recordStatus values along with
     * a position or length.
     */
    private void MenuCommand(int nAction, int arg1){
        if(callbackMenuHandler == null) return;

        Message message = callbackMenuHandler.obtainMessage();
        message.what = nAction;
        message.arg1 = arg1;
        callbackMenuHandler.sendMessage(message);
    }

    /**
     * Switches the bar to play mode and tells the menu handler, then reloads the working file
     * before starting, because a player stopped by mediaStop must be prepared again before start.
     */
    private void PlayChange(){
        recordStatus = MenuCommand.PLAYING;
        audioLayout.setVisibility(View.INVISIBLE);
        recordLayout.setVisibility(View.INVISIBLE);
        stopLayout.setVisibility(View.INVISIBLE);
        playFrameLayout.setVisibility(View.VISIBLE);

        MenuCommand(recordStatus, 0);

        resetPlay(true);
        startPlay();
    }

    /**
     * Called by the background task for each encoded chunk: marks data changed, adds the sample
     * count and stores the elapsed time, then sends the PCM buffer as obj with the elapsed time in
     * arg1 and the sample count in arg2.
     */
    private void RecordProgress(int nAction, long arg1, short[] samplesPCM, int count, long duration){
        bDataChanged = true;
        nDataLength += count;
        nCurrentDuration = duration;
        if(callbackHandler == null) return;

        Message message = callbackHandler.obtainMessage();
        message.what = nAction;
        message.arg1 = (int) arg1;
        message.arg2 = count;
        message.obj = samplesPCM;
        callbackHandler.sendMessage(message);
    }

    private void copyFile(final String oldPath, final String newPath) throws IOException {
        // Copying a path onto itself, or two empty names, does nothing.
        if(StringUtils.isEqualOrBothEmpty(oldPath, newPath))
            return;
        File oldLocation, newLocation;
        oldLocation = new File(oldPath);
        newLocation = new File(newPath);
        Log.d("...........", String.format("COPY FILE : %s -> %s", oldPath, newPath));
        // An existing destination is deleted first, and the writer below opens with append false,
        // so the result holds only the source bytes.
        if (newLocation.exists()) {
            newLocation.delete();
            newLocation = new File(newPath);
        }
        // A missing source is reported as an IOException rather than leaving an empty destination.
        if (oldLocation.exists()) {
            BufferedInputStream reader = new BufferedInputStream( new FileInputStream(oldLocation) );
            BufferedOutputStream writer;
            // If the writer cannot be opened, the reader is closed before rethrowing so its handle
            // is not left open.
            try {
                writer = new BufferedOutputStream( new FileOutputStream(newLocation, false) );
            } catch (IOException e) {
                reader.close();
                throw e;
            }
            try {
                // Copies in 8 KB blocks until read returns -1; a 20000-byte file takes reads of
                // 8192, 8192 and 3616 bytes.
                byte[] buff = new byte[8192];
                int numChars;
                while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
                    writer.write( buff, 0, numChars );
                }
            } catch( IOException ex ) {
                // Read or write errors are replaced by a new IOException naming both paths.
                throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
            } finally {
                // Close failures are only logged, so a completed copy is not reported as failed.
                try {
                    if ( writer != null ){
                        writer.close();
                    }
                    if ( reader != null ){
                        reader.close();
                    }
                } catch( IOException ex ){
                    Log.e(StoryRecordMenuControl.class.getName(),
                            "Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath() );
                }
            }
        } else {
            throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
        }
        Log.d("#############", String.format("DOWNLOAD COPY COPY %s ###########", "COPYED"));
    }

    /**
     * Removes the working file, using mRecordingFile when resetMedia has set it and otherwise a
     * File for mp3name, then empties the seek bar and sends code 260.
     */
    private void delete(){
        File delFile = (mRecordingFile == null) ? new File(mp3name) : mRecordingFile;
        delFile.delete();
        seekBar.setProgress(0);
        seekBar.setMax(0);
        DrawingEvent(260, 0);       //  recording deleted
    }

    /**
     * Closes the previous append stream and opens a new one on mp3name in append mode, so the next
     * take is added after the existing MP3 data. Errors are only printed.
     */
    private void resetMedia(){
        try {
            if(mp3file != null){
                mp3file.close();
            }
            mRecordingFile = new File(mp3name);
            mp3file = new FileOutputStream(mRecordingFile, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Channel value 3 halves both rate fields; any value is then stored for the AudioRecord calls.
     * init passes the default 2, which leaves the rates unchanged.
     */
    private void setConfiguration(int nChannel){
        if(nChannel == 3){
            rateQualty = QUALITY_RATE / 2.0f;
            rateQualityLength = LENGTH_QUALITY_RATE / 2.0f;
        }
        CHANNEL_CONTIGURATION = nChannel;
    }

    /**
     * True while audio recorded since the last setSaved is unsaved, as counted by RecordProgress.
     */
    @Override
    public boolean IsChanged(){
        Log.d(".........", String.format("CHANGED PAGES %d", nDataLength));
        return nDataLength > 0;
    }

    @Override
    public boolean IsMediaReady(){
        return true;
    }

    @Override
    public boolean IsPlaying(){
        if(mp == null) return false;
        return mp.isPlaying();
    }

    /**
     * Stops whatever is active and returns a state for Resume: RECORDING when a take was cut
     * short, PLAYING when playback was sounding, PLAY_PAUSED when in play mode but silent, and
     * IDLE for every other state.
     */
    @Override
    public int Pause(){
        int state = MenuCommand.IDLE;
        if(recordStatus == MenuCommand.RECORDING){
            // stopRecording sets recordStatus to IDLE, which ends the task's loop; cancel(true)
            // also marks the task cancelled and interrupts its thread.
            stopRecording();
            if(audioRecord != null)
                audioRecord.cancel(true);
            recordStatus = MenuCommand.IDLE;
            state = MenuCommand.RECORDING;
            MenuCommand(recordStatus, 0);
        }
        else if(recordStatus == MenuCommand.PLAYING){
            state =  (mediaPause()) ? MenuCommand.PLAYING : MenuCommand.PLAY_PAUSED;
        }
        return state;
    }

    public void RecordingSoundEffectEnable(boolean enabled){
        prevIcon.setSoundEffectsEnabled(enabled);
        nextIcon.setSoundEffectsEnabled(enabled);
        penIcon.setSoundEffectsEnabled(enabled);
        erazeIcon.setSoundEffectsEnabled(enabled);
    }

    /**
     * Restores the bar from a Pause state. Both play states seek to position and show the player,
     * restarting sound only for PLAYING; every other state, RECORDING included, returns to the
     * idle layout without starting a new take.
     */
    @Override
    public void Resume(int state, int position){
        if(state == MenuCommand.PLAYING || state == MenuCommand.PLAY_PAUSED){
            seekTo(position);
            if(state == MenuCommand.PLAYING){
                startPlay();
            }
            recordStatus = MenuCommand.PLAYING;
            audioLayout.setVisibility(View.INVISIBLE);
            recordLayout.setVisibility(View.INVISIBLE);
            stopLayout.setVisibility(View.INVISIBLE);
            playFrameLayout.setVisibility(View.VISIBLE);
        }
        else{
            recordStatus = MenuCommand.IDLE;
            audioLayout.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.INVISIBLE);
            stopLayout.setVisibility(View.VISIBLE);
            playFrameLayout.setVisibility(View.INVISIBLE);
        }
        MenuCommand(recordStatus, 0);
    }

    @Override
    public void Rotate(int orientation, int zorder){

    }

    /**
     * An empty name is ignored. When the file exists and the manager does not handle media (no
     * manager, no typeBasic support, or isMediaOk false), it is copied into the working file; the
     * name becomes the save target either way, and copy errors are only printed.
     */
    @Override
    public void changeAudioFilename(String audioName, boolean bExist){
        if(!StringUtils.isEmpty(audioName)){
            boolean supportsMedia = (manager == null || !manager.supportsContent(DrawingFile.typeBasic)) ? false : manager.isMediaOk();
            if(bExist && !supportsMedia){
                try {
                    copyFile(audioName, mp3name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            sourceFilename = audioName;
        }
    }

    /**
     * Leaves play mode: shows the idle layout with the stop button, resets the start icon, stops
     * the player, and sends code 258 with the player length before reporting IDLE.
     */
    @Override
    public void closePlay(){
        recordStatus = MenuCommand.IDLE;
        playStatus = PlaybackAction.CLOSE;
        stopIcon.setVisibility(View.VISIBLE);

        startIcon.setImageResource(R.drawable.start_icon);
        audioLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.INVISIBLE);
        stopLayout.setVisibility(View.VISIBLE);
        playFrameLayout.setVisibility(View.INVISIBLE);

        mediaStop();
        DrawingEvent(258, getEstimate());
        MenuCommand(recordStatus, 0);
    }

    @Override
    public boolean deleteBoundary(int width, int height){
        return true;
    }

    /**
     * Returns true if the eraser was already chosen; otherwise it resets the previous tool's icon,
     * selects the eraser and returns false. penColorSelect and shapeSelect follow the same
     * pattern.
     */
    @Override
    public boolean erazeSelect(){
        if(selectStatus == MenuCommand.ERASE_SELECTED)
            return true;
        if(selectStatus == MenuCommand.PEN_SELECTED)
            penIcon.setImageResource(R.drawable.icon_pencle_default);
        else if(selectStatus == MenuCommand.SHAPE_SELECTED)
            shapeIcon.setImageResource(R.drawable.icon_hand_default);
        selectStatus = MenuCommand.ERASE_SELECTED;
        erazeIcon.setImageResource(R.drawable.icon_eraze_select_default);
        return false;
    }

    @Override
    public String getAudioFilename(){
        return mp3name;
    }

    @Override
    public ShapeButton getConfirmIcon(){
        return confirmIcon;
    }

    /**
     * Uses the latest recording progress when there is any, else the player length; a result over
     * 90 minutes or not positive gives 0. After a take reaching 65000 ms it returns 65000 even
     * before the player is reloaded.
     */
    @Override
    public long getCurrentDuration(){
        if(mp == null) return 0;

        int duration = (int) ((nCurrentDuration > 0) ? nCurrentDuration : mp.getDuration());
        if( duration > 90 * 60 * 1000 || duration <= 0)
            return 0;
        return duration;
    }

    /**
     * Adds the caller's offset to the player position, with out-of-range positions counted as 0;
     * position 4000 with offset 10000 gives 14000.
     */
    @Override
    public int getCurrentPosition(int duration){
        int position = 0;
        if(mp == null) return 0;

        position = mp.getCurrentPosition();
        if( position > 90 * 60 * 1000 || position <= 0)
            position = 0;
        return position + duration;
    }

    @Override
    public ShapeButton getDoneIcon(){
        return doneIcon;
    }

    /**
     * Milliseconds since startMilliseconds, which already includes audio recorded before the
     * current take.
     */
    @Override
    public int getDuration(){
        return (int) (System.currentTimeMillis() - startMilliseconds);
    }

    @Override
    public ShapeButton getErazeIcon(){
        return erazeIcon;
    }

    public EditAction getErazeStatus(){
        return erazeStatus;
    }

    /**
     * Length of the loaded clip in ms, or 0 when there is no player, when MediaPlayer reports no
     * length (a non-positive value) or when the value exceeds 90 minutes.
     */
    @Override
    public long getEstimate(){
        if(mp == null) return 0;
        int duration = mp.getDuration();
        if( duration > 90 * 60 * 1000 || duration <= 0)
            return 0;
        return duration;
    }

    @Override
    public String getMediaFilename(){
        return mp3name;
    }

    public ThumbnailAction getPageStatus(){
        return pageStatus;
    }

    @Override
    public ShapeButton getPenIcon(){
        return penIcon;
    }

    @Override
    public ShapeButton getPictureIcon(){
        return pictureIcon;
    }

    @Override
    public ShapeButton getPlayIcon(){
        return playIcon;
    }

    public PlaybackAction getPlayStatus(){
        return playStatus;
    }

    @Override
    public DrawingRecordIcon getRecordIcon() {
        return recordView;
    }

    @Override
    public int getRecordStatus(){
        return recordStatus;
    }

    @Override
    public ShapeButton getSaveIcon() {
        return saveIcon;
    }

    public int getSelectStatus(){
        return selectStatus;
    }

    @Override
    public ShapeButton getShapeIcon() {
        return shapeIcon;
    }

    @Override
    public ShapeButton getStopIcon() {
        return stopIcon;
    }

    @Override
    public ShapeButton getThumbIcon() {
        return thumbIcon;
    }

    /**
     * True when there is unsaved audio or a playable clip.
     */
    @Override
    public boolean hasEstimate(){
        return (IsChanged() || getEstimate() > 0);
    }

    /**
     * Inflates the layout into this view, binds the buttons and labels through
     * WithNoteResourceIds, wires the click listeners and creates the MediaPlayer; the other
     * methods use the views found here without null checks.
     */
    protected void init(Context context) {
        Log.d("...........", String.format("StoryRecordMenuControl %d", 1));
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.with_story_record_menu_layout, this, true);
        Log.d("...........", String.format("StoryRecordMenuControl %d", 1));

        // Button width of 44 dp converted to pixels; at a display density of 2.0 it is 88 px.
        int unit_btn_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0f, getResources().getDisplayMetrics());

        audioLayout = (FrameLayout) findViewById(WithNoteResourceIds.audio_layout);

        doneIcon = (ShapeButton) findViewById(WithNoteResourceIds.done_icon);
        doneIcon.setImageResource(R.drawable.icon_previous_default);
        doneIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));

        recordingLayout = (FrameLayout) findViewById(WithNoteResourceIds.recording_layout);
        // This one area toggles recording: idle or paused starts a take, recording stops it, and
        // while playing it closes the player.
        recordingLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                Log.d("................", String.format("PROGRESS. %d", 3));
                if(recordStatus == MenuCommand.IDLE || recordStatus == MenuCommand.RECORD_PAUSED){
                    startRecording();
                }
                else if(recordStatus == MenuCommand.RECORDING){
                    stopRecording();
                }
                else if(recordStatus == MenuCommand.PLAYING){
                    closePlay();
                }
            }
        });

        recordView = (DrawingRecordIcon) findViewById(WithNoteResourceIds.record_icon);
        recordView.setBackgroundResource(R.drawable.icon_recorder_default);

        recordLayout = (FrameLayout) findViewById(WithNoteResourceIds.record_layout);
        stopIcon = (ShapeButton) findViewById(WithNoteResourceIds.stop_icon);
        stopIcon.setImageResource(R.drawable.icon_stop_default);
        stopIcon.setLayoutParams(new FrameLayout.LayoutParams(unit_btn_width, FrameLayout.LayoutParams.MATCH_PARENT));
        // stopRecording first sets recordStatus to IDLE, so stopRecorder's early return for
        // RECORD_PAUSED cannot apply and the idle layout is always shown.
        stopIcon.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                stopRecording();
                stopRecorder();
            }
        });
        stopIcon.SetText("Stop");
        stopIcon.setSoundEffectsEnabled(false);
        erazeIcon = (ShapeButton) findViewById(WithNoteResourceIds.eraze_icon);
        erazeIcon.setImageResource(R.drawable.icon_eraze_default);
        erazeIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        erazeIcon.setSoundEffectsEnabled(false);

        prevIcon = (ShapeButton) findViewById(WithNoteResourceIds.prev_icon);
        prevIcon.setImageResource(R.drawable.icon_prev_default);
        prevIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        // The prev and next buttons only post codes 5 and 6 to the drawing handler; page changes
        // are left to that handler.
        prevIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawingEvent(5, 0);         //  previous page
            }
        });
        prevIcon.SetText("Prev");
        prevIcon.setSoundEffectsEnabled(false);
        Log.d("..........", String.format("INIT %d", 4));

        nextIcon = (ShapeButton) findViewById(WithNoteResourceIds.next_icon);
        nextIcon.setImageResource(R.drawable.icon_next_default);
        nextIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        nextIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawingEvent(6, 0);         //  next page
            }
        });
        nextIcon.SetText("Next");
        nextIcon.setSoundEffectsEnabled(false);
        Log.d("..........", String.format("INIT %d", 5));

        shapeIcon = (ShapeButton) findViewById(WithNoteResourceIds.property_icon);
        shapeIcon.setImageResource(R.drawable.icon_hand_default);
        shapeIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        shapeIcon.SetText("Shape");
        shapeIcon.setVisibility(View.VISIBLE);
        penIcon = (ShapeButton) findViewById(WithNoteResourceIds.color_icon);
        penIcon.setImageResource(R.drawable.icon_pencle_select_default);
        penIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        penIcon.SetText("Pen");
        penIcon.setSoundEffectsEnabled(false);
        stopLayout = (LinearLayout) findViewById(WithNoteResourceIds.stop_layout);
        drawingIcon = (ShapeButton) findViewById(WithNoteResourceIds.drawing_icon);
        drawingIcon.setImageResource(R.drawable.icon_pencle_default);
        drawingIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));

        // This button does not select a tool; it calls pauseRecording.
        drawingIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseRecording();
            }
        });
        drawingIcon.SetText("Drawble");
        pictureIcon = (ShapeButton) findViewById(WithNoteResourceIds.picture_icon);
        pictureIcon.setImageResource(R.drawable.icon_gellery_default);
        pictureIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        pictureIcon.SetText("Picture");

        playIcon = (ShapeButton) findViewById(WithNoteResourceIds.play_icon);
        playIcon.setImageResource(R.drawable.icon_play_default);
        playIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        playIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayChange();
            }
        });
        playIcon.SetText("Play");
        saveIcon = (ShapeButton) findViewById(WithNoteResourceIds.save_icon);
        saveIcon.setImageResource(R.drawable.icon_save_default);
        saveIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        confirmIcon = (ShapeButton) findViewById(WithNoteResourceIds.confirm_icon);
        confirmIcon.setImageResource(R.drawable.icon_confirm_default);
        confirmIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        confirmIcon.setVisibility(View.GONE);
        thumbIcon = (ShapeButton) findViewById(WithNoteResourceIds.thumb_icon);
        thumbIcon.setImageResource(R.drawable.icon_thumbnail_default);
        thumbIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        thumbIcon.SetText("Thumb");

        playFrameLayout = (FrameLayout) findViewById(WithNoteResourceIds.play_frame_layout);
        startIcon = (ShapeButton) findViewById(WithNoteResourceIds.start_icon);
        startIcon.setImageResource(R.drawable.start_icon);
        startIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        // Toggles between startPlay and pausePlay based on playStatus.
        startIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playStatus != PlaybackAction.START) {
                    startPlay();
                } else {
                    pausePlay();
                }
            }
        });
        Log.d("..........", String.format("INIT %d", 12));
        closeIcon = (ShapeButton) findViewById(WithNoteResourceIds.close_icon);
        closeIcon.setImageResource(R.drawable.close_icon);
        closeIcon.setLayoutParams(new LinearLayout.LayoutParams(unit_btn_width, LinearLayout.LayoutParams.MATCH_PARENT));
        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closePlay();
            }
        });
        currentView = (TextView)findViewById(WithNoteResourceIds.currentView);
        durationView = (TextView)findViewById(WithNoteResourceIds.durationView);
        recordingView = (TextView)findViewById(WithNoteResourceIds.recordingView);
        seekBar = (SeekBar)findViewById(WithNoteResourceIds.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only drags by the user seek, so the setProgress calls in onEverySecond and seekTo do
            // not feed back into the player. The event value assumes the 0..100 range: progress 50
            // on a 120000 ms clip sends 60000.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                if(fromUser){
                    if(mp != null){
                        Log.d(".................", String.format("onProgressChanged ProgressAction.SEEK %d %d %d %d", progress, mp.getDuration(), mp.getCurrentPosition(), progress));
                        mp.seekTo(utils.getSeekPosition(progress, mp.getDuration()));
                        long currentDuration = progress * mp.getDuration() / 100;
                        DrawingEvent(261, currentDuration);        //	PROGRESS U.I EVENT
                    }
                }
            }
            /**
             * Notification that the user has started a touch gesture.
             */
            public void onStartTrackingTouch(SeekBar seekBar){
                // Pausing stops onEverySecond from re-posting, so progress updates do not move the
                // thumb while it is being dragged.
                if(playStatus == PlaybackAction.START){
                    nPreviousPlayStatus = PlaybackAction.START;
                    pausePlay();
                }
            }
            /**
             * Notification that the user has finished a touch gesture
             */
            public void onStopTrackingTouch(SeekBar seekBar){
                // Seeks once at the end of the drag, restarts the progress loop and resumes only
                // if the drag paused playback; the flag is reset so a later drag that began paused
                // does not resume.
                if(mp == null) return;
                int duration = mp.getDuration();
                int currentPosition = utils.getSeekPosition(seekBar.getProgress(), duration);
                Log.d(".................", String.format("onStopTrackingTouch ProgressAction.SEEK %d %d %d %d", seekBar.getProgress(), duration, currentPosition, getEstimate()));
                // forward or backward to certain duration
                mp.seekTo(currentPosition);
                // update timer progress again
                updateProgressBar();
                if(nPreviousPlayStatus == PlaybackAction.START){
                    nPreviousPlayStatus = PlaybackAction.CLOSE;
                    startPlay();
                }
            }
        });
        // Applies the default channel value before any recording task reads it.
        setConfiguration(CHANNEL_CONTIGURATION);
        // The only player instance; mediaRelease nulls it, after which most methods return early.
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        utils = new MediaTimeHelper();
        // At the end of the clip the control goes to the paused state instead of leaving play
        // mode.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer arg0) {
                Log.d("..........", String.format("MEDIA TERMINATE %d", 1));
                pausePlay();
            }
        });

        Log.d("..............", String.format("1 DURATION START Drawing.... %d %d", mp.getCurrentPosition(), mp.getDuration()));
    }

    /**
     * Stops playback and returns to the record layout with IDLE and CLOSE states, then sends code
     * 258 with the player length.
     */
    @Override
    public void mediaClear(){
        mediaStop();
        audioLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.VISIBLE);
        stopLayout.setVisibility(View.INVISIBLE);
        playFrameLayout.setVisibility(View.INVISIBLE);
        recordStatus = MenuCommand.IDLE;
        playStatus = PlaybackAction.CLOSE;
        DrawingEvent(258, getEstimate());
    }

    /**
     * Returns whether the player was sounding, which Pause uses to choose between PLAYING and
     * PLAY_PAUSED.
     */
    @Override
    public boolean mediaPause(){
        if (mp == null) {  return false; }
        boolean bPlaying = mp.isPlaying();
        if(bPlaying){
            mp.pause();
        }
        return bPlaying;
    }

    /**
     * Stops and frees the player and clears mp; nothing in this class creates a new one
     * afterwards.
     */
    @Override
    public void mediaRelease(){
        if (mp != null) {
            if(mp.isPlaying()){
                mp.pause();
                mp.stop();
            }
            mp.release();
            mp = null;
        }
    }

    /**
     * Starts the player only when it is not already playing and returns that prior state, so true
     * means nothing changed.
     */
    @Override
    public boolean mediaStart(){
        if (mp == null)  return false;
        boolean bPlaying = mp.isPlaying();
        if(!bPlaying){
            mp.start();
        }
        return bPlaying;
    }

    /**
     * @return true if playback was stopped, false otherwise.
     */
    @Override
    public boolean mediaStop(){
        // A stopped MediaPlayer must be prepared again before start, which resetPlay does.
        if (mp == null) return false;
        boolean result = mp.isPlaying();
        if(result){
            mp.pause();
            mp.stop();
        }
        return result;
    }

    /**
     * Marks playback paused and swaps the icon back to start; the menu handler gets PLAY_PAUSED
     * only when the control is not idle.
     */
    @Override
    public void pausePlay(){
        playStatus = PlaybackAction.PAUSE;
        startIcon.setImageResource(R.drawable.start_icon);
        mediaPause();
        DrawingEvent(258, getEstimate());
        if(recordStatus != MenuCommand.IDLE)
            MenuCommand(MenuCommand.PLAY_PAUSED, 0);
    }

    /**
     * Sets RECORDER_PAUSED, which also ends the task's loop. The animation is stopped only if a
     * take was running, since startRecording is where the background becomes the animation. It
     * then shows the record layout with stop visible, hides the recording area and reports the
     * player length.
     */
    @Override
    public void pauseRecorder(){
        if(recordStatus == MenuCommand.RECORDING){
            this.frameAnimation = (AnimationDrawable) recordView.getBackground();
            this.frameAnimation.stop();
        }
        recordStatus = MenuCommand.RECORDER_PAUSED;
        recordView.setBackgroundResource(R.drawable.icon_recorder_default);
        doneIcon.setVisibility(View.INVISIBLE);
        stopIcon.setVisibility(View.VISIBLE);
        if(recordLayout.getVisibility() != View.VISIBLE){
            audioLayout.setVisibility(View.INVISIBLE);
            recordLayout.setVisibility(View.VISIBLE);
            stopLayout.setVisibility(View.INVISIBLE);
            playFrameLayout.setVisibility(View.INVISIBLE);
        }
        long playback_duration = getEstimate();
        MenuCommand(recordStatus, (int)playback_duration);
        Log.d("................", String.format("PAUSE %d", playback_duration));
        recordingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets RECORD_PAUSED, which ends the task's loop and makes it send 4352 instead of 258;
     * stopRecorder ignores this state, so the task's completion keeps this layout. It then opens a
     * fresh append stream and reloads the player from the working file before reading its length.
     */
    @Override
    public void pauseRecording(){
        recordStatus = MenuCommand.RECORD_PAUSED;
        recordView.setBackgroundResource(R.drawable.icon_recorder_default);
        recordingLayout.setVisibility(View.VISIBLE);
        doneIcon.setVisibility(View.VISIBLE);
        stopIcon.setVisibility(View.VISIBLE);
        if(recordLayout.getVisibility() != View.VISIBLE){
            audioLayout.setVisibility(View.INVISIBLE);
            recordLayout.setVisibility(View.VISIBLE);
            stopLayout.setVisibility(View.INVISIBLE);
            playFrameLayout.setVisibility(View.INVISIBLE);
        }
        // Hides the audio area even when the check above left the layouts unchanged.
        audioLayout.setVisibility(View.INVISIBLE);
        resetMedia();
        resetPlay(false);
        long playback_duration = getEstimate();
        MenuCommand(recordStatus, (int)playback_duration);
        Log.d("................", String.format("PAUSE %d", getEstimate()));
        DrawingEvent(4352, playback_duration);       //  recording paused
    }

    @Override
    public boolean penColorSelect(){
        if(selectStatus == MenuCommand.PEN_SELECTED)
            return true;
        if(selectStatus == MenuCommand.SHAPE_SELECTED)
            shapeIcon.setImageResource(R.drawable.icon_hand_default);
        else if(selectStatus == MenuCommand.ERASE_SELECTED)
            erazeIcon.setImageResource(R.drawable.icon_eraze_default);
        selectStatus = MenuCommand.PEN_SELECTED;
        penIcon.setImageResource(R.drawable.icon_pencle_select_default);
        return false;
    }

    @Override
    public void recordStop(){
        // A paused take is left as it is; otherwise recording ends and the idle layout is shown.
        if(recordStatus != MenuCommand.RECORD_PAUSED){
            stopRecording();
            stopRecorder();
        }
    }

    /**
     * Loads mp3name into the player only when the name is set and the file exists: reset,
     * setDataSource and a blocking prepare, then the seek bar goes to 0 of 100. Any failure is
     * only printed.
     */
    @Override
    public void resetPlay(boolean bForcePlayMode){
        if (mp == null) {
            return;
        }
        Log.d("..............", String.format("DURATION START Drawing.... %s", mp3name));
        if(!StringUtils.isEmpty(mp3name)){
            if(FileUtils.fileExists(mp3name)){
                try {
                    mp.reset();
                    mp.setDataSource(mp3name);
                    mp.prepare();
                    Log.d("..............", String.format("DURATION START Drawing.... %d %d", mp.getCurrentPosition(), mp.getDuration()));
                    seekBar.setProgress(0);
                    seekBar.setMax(PLAY_SEEKBAR_MAX_VALUE);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves the player and the seek bar together; ignored when there is no player.
     */
    @Override
    public void seekTo(int position){
        if (mp == null)  return;
        mp.seekTo(position);
        seekBar.setProgress(utils.getSeekProgress(position, mp.getDuration()));
    }

    /**
     * Sets the bar first and reads the position back from it, so a progress outside 0..100 is
     * clamped by the SeekBar before seeking.
     */
    @Override
    public void seekToMedia(int progress){
        seekBar.setProgress(progress);

        int duration = mp.getDuration();
        int currentPosition = utils.getSeekPosition(seekBar.getProgress(), duration);
        // forward or backward to certain duration
        mp.seekTo(currentPosition);
        DrawingEvent(258, getEstimate());
        // update timer progress again
        updateProgressBar();
    }

    @Override
    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    @Override
    public void setCallbackMenuHandler(Handler handler) {
        callbackMenuHandler = handler;
    }

    public void setErazeStatus(EditAction status){
        erazeStatus = status;
    }

    @Override
    public void setMediaRecordControl(FrameLayout layout) { }

    public void setNextPageAdded(){
        nNextCount++;
    }

    public int setNextPageCount(){
        return nNextCount;
    }

    public void setNextPageUsed(){
        nNextCount--;
    }

    @Override
    public void setPlay(String sourceFile, String mp3Name, int recordingLimit, DrawingFile manager){
        setPlay(sourceFile, mp3Name, recordingLimit, manager, true);
    }

    /**
     * Binds the control to a working file: stores the manager and working name, may swap the
     * source for the manager's cached copy, copies the source into the working file, resets the
     * layout and status fields, opens the append stream and loads the player. The source becomes
     * the save target, or the working name itself when no source is given.
     */
    @Override
    public void setPlay(String sourceFile, String mp3Name, int recordingLimit, DrawingFile manager, boolean enable){
        this.manager = manager;
        mp3name = mp3Name;
        // For "/a/b/take.mp3" this gives "/a/b"; a name whose only slash is at index 0, or that
        // has none, leaves pathTemporary unchanged.
        int position = mp3Name.lastIndexOf('/');
        if(position > 0){
            pathTemporary = mp3Name.substring(0, position);
        }

        Log.d("..............", String.format("2 DURATION START Drawing.... %s -> %d %d", mp3name, mp.getCurrentPosition(), mp.getDuration()));

        // With enable set and a manager supporting typeBasic, a non-empty cached file name
        // replaces sourceFile.
        if(enable && manager != null && manager.supportsContent(DrawingFile.typeBasic)){
            String localTempName = manager.getCachedFile(mp3Name);
            if(!StringUtils.isEmpty(localTempName)){
                sourceFile = localTempName;
            }
            Log.d(".......", String.format(".....COPY FILE : %s %s", localTempName, sourceFile));
        }

        if(!StringUtils.isEmpty(sourceFile)){
            try {
                copyFile(sourceFile, mp3name);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sourceFilename = sourceFile;
        }
        else{
            sourceFilename = mp3Name;
        }
        nRecordMilliseconds = recordingLimit;
        audioLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.INVISIBLE);
        stopLayout.setVisibility(View.VISIBLE);
        playFrameLayout.setVisibility(View.INVISIBLE);
        playStatus = PlaybackAction.CLOSE;
        pageStatus = ThumbnailAction.EMPTY;
        erazeStatus = EditAction.ERAZE;
        // The player is loaded before getEstimate, so the length shown by setRecordingDuraton
        // comes from the copied file.
        resetMedia();
        resetPlay(true);
        setRecordingDuraton(getEstimate());
    }

    @Override
    public void setRecordingDuraton(long duration){
        Log.d("..............", String.format("3 DURATION START Drawing.... %d %s", duration, utils.formatTime(duration)));
        recordingView.setText("" + utils.formatTime(duration));
    }

    /**
     * Shows or hides the recording controls. When enabled, whichever of save and confirm was
     * visible stays visible, with confirmIcon being GONE as the marker; when disabled, both are
     * hidden.
     */
    @Override
    public void setRecordingEnable(boolean bEnabled){
        recordingLayout.setVisibility((bEnabled) ? View.VISIBLE : View.INVISIBLE);
        drawingIcon.setVisibility((bEnabled) ? View.VISIBLE : View.INVISIBLE);
        pictureIcon.setVisibility((bEnabled) ? View.VISIBLE : View.INVISIBLE);
        playIcon.setVisibility((bEnabled) ? View.VISIBLE : View.INVISIBLE);
        if(bEnabled){
            if(confirmIcon.getVisibility() == View.GONE){
                saveIcon.setVisibility(View.VISIBLE);
                confirmIcon.setVisibility(View.GONE);
            }
            else{
                saveIcon.setVisibility(View.GONE);
                confirmIcon.setVisibility(View.VISIBLE);
            }
        }
        else{
            saveIcon.setVisibility(View.INVISIBLE);
            confirmIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only when CommonVariables.saveConfirmSupport is on: an update shows save, otherwise
     * confirm, and this method never shows both.
     */
    @Override
    public void setSaveStatus(boolean bUpdated){
        Log.d(".......", "SET SAVE STATUS :" + bUpdated + ":" + CommonVariables.saveConfirmSupport);
        if(CommonVariables.saveConfirmSupport){
            if(bUpdated){
                saveIcon.setVisibility(View.VISIBLE);
                confirmIcon.setVisibility(View.GONE);
            }
            else{
                saveIcon.setVisibility(View.GONE);
                confirmIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the unsaved counters, then copies the working file back to sourceFilename when update
     * is set and the manager does not handle media. If that copy fails the old count is restored
     * so IsChanged stays true. The stream and player are then reopened on the working file.
     */
    @Override
    public void setSaved(boolean update){
        int pendingLength = nDataLength;
        bDataChanged = false;
        nDataLength = 0;
        boolean supportsMedia = (manager == null || !manager.supportsContent(DrawingFile.typeBasic)) ? false : manager.isMediaOk();
        if(update && !supportsMedia){
            try {
                copyFile(mp3name, sourceFilename);
            } catch (IOException e) {
                e.printStackTrace();
                nDataLength = pendingLength;
            }
        }
        resetMedia();
        resetPlay(true);
        setRecordingDuraton(getEstimate());
    }

    @Override
    public void setToolsEffectsEnabled(boolean enabled){ }

    @Override
    public boolean shapeSelect(){
        if(selectStatus == MenuCommand.SHAPE_SELECTED)
            return true;
        if(selectStatus == MenuCommand.PEN_SELECTED)
            penIcon.setImageResource(R.drawable.icon_pencle_default);
        else if(selectStatus == MenuCommand.ERASE_SELECTED)
            erazeIcon.setImageResource(R.drawable.icon_eraze_default);
        selectStatus = MenuCommand.SHAPE_SELECTED;
        shapeIcon.setImageResource(R.drawable.icon_hand_select_default);
        return false;
    }

    /**
     * Audio recorded since the last load forces a reload, and the drawing handler gets code 4 with
     * the new length; then the player starts, the progress loop begins and the menu handler gets
     * PLAYING with the current position.
     */
    @Override
    public void startPlay(){
        playStatus = PlaybackAction.START;
        startIcon.setImageResource(R.drawable.pause_icon);
        audioLayout.setVisibility(View.INVISIBLE);
        if (mp == null) { return; }

        if(bDataChanged){
            resetPlay(true);
            DrawingEvent(4, mp.getDuration());				//	duration setup
            bDataChanged = false;
        }

        mp.start();
        seekBar.postDelayed(onEverySecond, DELAY_MILLISECONDS);
        MenuCommand(MenuCommand.PLAYING, mp.getCurrentPosition());
    }

    /**
     * On API level M and above each missing permission is requested and the method returns, so the
     * user must tap again once it is granted; the context must be an Activity for the cast.
     */
    @Override
    public void startRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
                PermissionUtils.requestPermission((Activity) getContext(), Manifest.permission.RECORD_AUDIO);
                return;
            }
            if (!PermissionUtils.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermission((Activity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        // The animated background started here is what stopRecording and pauseRecorder later stop.
        recordView.setBackgroundResource(R.drawable.with_record_animate);
        this.frameAnimation = (AnimationDrawable) recordView.getBackground();
        this.frameAnimation.start();

        recordingLayout.setVisibility(View.VISIBLE);
        doneIcon.setVisibility(View.GONE);
        stopIcon.setVisibility(View.INVISIBLE);

        Log.d("..................", String.format("START DRAWING %d", 0));

        // The stream is reopened before the task is built, because the task's constructor takes
        // mp3file; the player is loaded so getEstimate gives the length already in the file.
        resetMedia();
        resetPlay(true);

        // A file already holding 30000 ms makes both this message and the task's time offset start
        // from 30000.
        nCurrentDuration = getEstimate();
        DrawingEvent(256, nCurrentDuration);					//	duration setup
        Log.d("..................", String.format("START DRAWING %d", nCurrentDuration));

        // Set before execute, because doInBackground exits at once unless it sees RECORDING.
        recordStatus = MenuCommand.RECORDING;

        MenuCommand(recordStatus, (int)nCurrentDuration);

        audioRecord = new RecordAudioMp3Task(getEstimate());
        audioRecord.execute();

        audioLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.VISIBLE);
        stopLayout.setVisibility(View.INVISIBLE);
        playFrameLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Ignored while a take is paused, so the task's completion does not undo pauseRecording's
     * layout. Otherwise shows the idle layout and reports IDLE and code 258 with
     * getCurrentDuration, which prefers the last recorded progress over a player length that may
     * predate the take.
     */
    @Override
    public void stopRecorder(){
        if(recordStatus == MenuCommand.RECORD_PAUSED)
            return;
        doneIcon.setVisibility(View.VISIBLE);
        audioLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.INVISIBLE);
        stopLayout.setVisibility(View.VISIBLE);
        playFrameLayout.setVisibility(View.INVISIBLE);

        recordStatus = MenuCommand.IDLE;
        Log.d("............", String.format("PROGRESS. recordStatus %d", recordStatus));
        int duration = (int)getCurrentDuration();
        MenuCommand(recordStatus, duration);
        Log.d("............", String.format("PROGRESS. recordStatus  %d %d %d %d", getEstimate(), getDuration(), getCurrentDuration(), getCurrentPosition(0)));
        DrawingEvent(258, duration);
    }

    /**
     * Sets IDLE, which ends the task's loop. The animation is stopped only when the state was
     * RECORDING, the only state in which startRecording set the animated background. Reports the
     * player length to the menu handler.
     */
    @Override
    public void stopRecording(){
        if(recordStatus == MenuCommand.RECORDING){
            this.frameAnimation = (AnimationDrawable) recordView.getBackground();
            this.frameAnimation.stop();
        }
        recordView.setBackgroundResource(R.drawable.icon_recorder_default);
        recordStatus = MenuCommand.IDLE;
        recordingLayout.setVisibility(View.VISIBLE);

        long duration = getEstimate();
        MenuCommand(recordStatus, (int)duration);
    }

    /**
     * Starts the progress loop; onEverySecond keeps re-posting itself only while the player is
     * playing.
     */
    @Override
    public void updateProgressBar() {
        // Schedule the next progress update after DELAY_MILLISECONDS
        seekBar.postDelayed(onEverySecond, DELAY_MILLISECONDS);
    }

    /**
     * Records one take on a worker thread: opens the microphone, encodes each read through
     * LameUtil and appends to the stream it took over, until recordStatus leaves RECORDING, an
     * error occurs or the limit passes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class RecordAudioMp3Task extends AsyncTask<Void, Integer, Void> {
        /**
         * Starts as the audio length already in the file and is used to back-date
         * startMilliseconds.
         */
        long duration = 0;
        private FileOutputStream output;

        public RecordAudioMp3Task(long duration){
            this.duration = duration;
            // The task takes over the stream opened by resetMedia, so a later resetMedia on the
            // UI thread opens a new one instead of closing this one.
            output = mp3file;
            mp3file = null;
        }

        /**
         * Shared cleanup for early exits. stop is guarded because it throws on a recorder that
         * never started, LameUtil.close runs only when encoderOpen is set, and the stream is
         * closed once and then cleared.
         */
        private void releaseRecorder(AudioRecord recorder, boolean encoderOpen) {
            if (recorder != null) {
                try { recorder.stop(); } catch (Throwable ignored) { }
                recorder.release();
            }
            if (encoderOpen) {
                try { LameUtil.close(); } catch (Throwable ignored) { }
            }
            if (output != null) {
                try { output.close(); } catch (IOException ignored) { }
                output = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(".............", String.format("RecordAudioMp3 Drawing...... %s", "start"));
            // If the state changed before the task ran, only the stream is closed.
            if(recordStatus != MenuCommand.RECORDING){
                releaseRecorder(null, false);
                return null;
            }
            Log.d(".............", String.format("RecordAudioMp3 Drawing...... %s", mp3name));
            int minBufferSize;
            AudioRecord audioRecord = null;
            boolean encoderOpen = false;
            short[] buffer;
            byte[] mp3buffer;
            try{
                minBufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL_CONTIGURATION, AUDIO_ENCODING);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL_CONTIGURATION, AUDIO_ENCODING, minBufferSize);
                // For a minimum buffer of 3584 this is 3584 * 2 * 1.25 + 7200 = 16160 bytes.
                mp3buffer = new byte[(int) (minBufferSize * 2 * 1.25 + 7200.0)];
                buffer = new short[minBufferSize];
                Log.d("............", String.format("FILEPATH %s", mp3name));
                // Back-dating by the existing length makes elapsed time continue from the end of
                // the file: with 30000 ms present, one second in reads 31000.
                startMilliseconds = System.currentTimeMillis() - duration;
                Log.d(".............", String.format("DURATION START Drawing...... %d %d", duration, startMilliseconds));
                LameUtil.a(FREQUENCY, 1, OUT_FREQUENCY, 32);
                // Set only after LameUtil.a returns, so a failure there does not lead to
                // LameUtil.close.
                encoderOpen = true;
                audioRecord.startRecording();
            } catch (Throwable t) {
                Log.d(".............", String.format("Throwable Drawing...... %s", t.getMessage()));
                releaseRecorder(audioRecord, encoderOpen);
                return null;
            }
            try{
                long playback_duration = 0;
                int readSize = 0;
                int encodedSize = 0;
                long lastUpdating = 0;
                // Reads until the status changes; a negative read or encode result ends the loop
                // with what was written so far.
                while(recordStatus == MenuCommand.RECORDING){
                    readSize = audioRecord.read(buffer, 0, minBufferSize);
                    if(readSize < 0)
                        break;
                    // A zero-length read is skipped and read again.
                    if(readSize > 0){
                        encodedSize = LameUtil.encode(buffer, buffer, readSize, mp3buffer);
                        if(encodedSize < 0)
                            break;
                        else{
                            playback_duration = System.currentTimeMillis() - startMilliseconds;
                            if(encodedSize != 0){
                                // Progress, and with it nDataLength and IsChanged, is only
                                // recorded when a drawing handler is set; the MP3 bytes are
                                // written either way.
                                if(callbackHandler != null){
                                    duration += encodedSize;
                                    RecordProgress(4096, playback_duration, buffer, readSize, playback_duration);    //  recording progress
                                }
                                // A write failure ends the take instead of encoding further into a
                                // broken stream.
                                try { output.write(mp3buffer, 0, encodedSize);
                                } catch (IOException e) {
                                    break;
                                }
                            }
                            // The label is updated on the UI thread only when the whole-second
                            // count changes: 2400 ms and 2900 ms both give 2, so one post covers
                            // that second.
                            if(lastUpdating != (playback_duration / 1000)){
                                recordingView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordingView.setText(""+ utils.formatTime(System.currentTimeMillis() - startMilliseconds));
                                    }
                                });
                                lastUpdating = playback_duration / 1000;
                            }
                            // Passing nRecordMilliseconds ends the take; with the default 960000,
                            // a take appended to a 950000 ms file stops after about 10 seconds,
                            // since elapsed time includes the existing audio.
                            if(playback_duration > nRecordMilliseconds){
                                break;
                            }
                        }
                    }
                }
                // Flushes the encoder's remaining frames into the file before closing it.
                encodedSize = LameUtil.flush(mp3buffer);
                if(encodedSize != 0){
                    try {
                        output.write(mp3buffer, 0, encodedSize);
                    } catch (IOException e) {
                        // ignored, the file is closed below
                    }
                }
                output.close();
                audioRecord.stop();
                audioRecord.release();
                // Cleared so this stream is not closed a second time.
                output = null;
                // A pause set by pauseRecording yields code 4352; any other end, reaching the
                // limit included, yields 258.
                int msg = (recordStatus == MenuCommand.RECORD_PAUSED) ? 4352 : 258;
                DrawingEvent(msg, playback_duration);
                Log.d(".............", String.format("END RECORD Drawing...... %d %d %d %d", duration, playback_duration, getEstimate(), getDuration()));
            } catch (Throwable t) {
                // On a failure in the loop the encoder is closed here, then the recorder and
                // stream are released; a close error replaces the original one in the log.
                try {
                    LameUtil.close();
                } catch (Throwable closeError) {
                    t = closeError;
                }
                releaseRecorder(audioRecord, false);
                Log.d(".............", String.format("Throwable Drawing...... %s", t.getMessage()));
                return null;
            }
            // On the normal path the encoder is closed last, and an error there is only logged.
            try {
                LameUtil.close();
            } catch (Throwable t) {
                Log.d(".............", String.format("Throwable Drawing...... %s", t.getMessage()));
            }
            return null;
        }

        /**
         * Runs on the UI thread; the post defers stopRecorder until after this callback returns,
         * and it runs even after a failure, so the idle layout returns unless a pause is in
         * effect. After cancel, AsyncTask calls onCancelled instead, so a take ended by Pause does
         * not reach this.
         */
        @Override
        protected void onPostExecute(Void result){
            StoryRecordMenuControl.this.post(new Runnable() {
                @Override
                public void run() {
                    stopRecorder();
                }
            });

            Log.d(".............", String.format("Throwable onPostExecute...... %d", startMilliseconds));
        }

    }
}
