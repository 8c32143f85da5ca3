/*
 * Captures a drawing board one frame at a time, paced by the length of an audio track, and builds
 * an MP4 from the frames with FFmpeg. setControl prepares the paths, the MediaPlayer and the
 * counters, and startPlay then runs a main-thread loop (SeekProgress, CaptureProgress,
 * progressFrameConstruct) that asks the menu handler for a frame and advances framePosition. Every
 * divideCount frames, the JPEGs of that range are encoded asynchronously into a numbered part
 * file; failed parts are queued in ProcessStack and retried. After the last part, MergeVideoTask
 * concatenates the parts, ProcessAudioTask muxes the audio into the output file, and mpegComplete
 * cleans up and reports COMPLETE. Plain fields such as framePosition, startCount, endCount,
 * videoPosition and processActive are shared by the UI thread, the AsyncTasks and the FFmpeg
 * callbacks, so setControl must run before startPlay.
 */
package net.velrirel.framework.eboard.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import app.file.MediaTimeHelper;
import app.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.controls.CircleProgress;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.eboard.controls.PlaybackAction;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.ScreenLockProgressBar;
import net.velrirel.framework.controls.ShapeButton;
import net.velrirel.framework.eboard.CaptureDrawer;
import net.velrirel.story.recorder.R;

public class VideoMakeControl extends LinearLayout {

    /**
     * Declare Variable
     *
     */

    private MediaPlayer mp;
    /**
     * Paths set by setControl: the audio that fixes the video length and the final muxed output
     * file.
     */
    private String audioFileName,videoFileName;
    /**
     * Mirrors the last pause state accepted by setPauseCapture, so repeated calls with the same
     * value do nothing.
     */
    boolean bPlayPaused;

    /**
     * Wall-clock time at which an AppendVideoTask started; also cleared by a full reset in
     * setControl.
     */
    private long startDuration = 0;
    /**
     * framePosition is the index of the frame being captured. progressPosition and buildPosition
     * feed the circle progress in setProgress, and errorMessageCount keeps the failure dialog to
     * one per setControl.
     */
    private int framePosition = 0,progressPosition = 0,buildPosition = 0,errorMessageCount = 0;
    /**
     * Segment bookkeeping: frames [startCount, endCount) form the current part, divideCount frames
     * make one part (setFrameRate makes it 30), videoCount is the number of parts, and
     * videoPosition is the number of encodes still running.
     */
    private int frameCount = 0, startCount = 0, endCount = 0, divideCount = 25,videoCount = 0,videoPosition = 0;
    /**
     * When true, CaptureProgress encodes each frame through AppendImageTask instead of in
     * divideCount-sized parts.
     */
    private boolean bImageAppend = false;
    /**
     * Task handles that IsAlive checks and processKill cancels; each task clears its own handle
     * after it launches FFmpeg.
     */
    private ProcessVideoTask processVideo;
    private AppendVideoTask appendVideo;
    private MergeVideoTask mergeVideo;
    private ProcessAudioTask processAudio;
    private AppendImageTask appendImage;
    /**
     * tempVideoName is captureFolderName + "/frame.mp4", the video without audio that the merge
     * writes and ProcessAudioTask reads.
     */
    private String captureFolderName,tempVideoName;
    /**
     * Drives the capture loop: SeekProgress and progressFrameConstruct only go on while this is
     * START.
     */
    private PlaybackAction playStatus = PlaybackAction.CLOSE;

    /**
     * Output width and height pairs, indexed by the app-wide video screen type in init. An index
     * out of range keeps the 1920x1080 field defaults.
     */
    public static int[][] youTubeSizeArray = new int[][] { //Default Screen Size & Resolution
            {1920, 1080},
            {1280, 720},
            {854, 480},
            {640, 360},
            {426, 240},
    };

    /**
     * Frame-rate values; setFrameRate receives the chosen rate itself, not an index into this
     * table.
     */
    public static int[] frameRateArray = new int[] {
            1,2,3,4,5,6,7,8,9
            ,10,11,12,13,14,15
            ,16,
            24,30,40,50,60
    };

    /**
     * Delay before capturing after a page change. It is static, so setFrameRate on any instance
     * changes it for all of them.
     */
    public static long WAITFRAME_PAGECHANGE_MILLISECONDS = 1000;

    private FrameLayout playFrameLayout;
    private ShapeButton startIcon,closeIcon;
    private CircleProgress progressBar;
    private TextView durationView, currentView,videoConvertTitle,videoConvertComment;
    private ProgressBar seekBar;
    /**
     * Initial max of the seek bar; startPlay replaces it with frameCount.
     */
    private int PLAY_SEEKBAR_MAX_VALUE = 100;
    /**
     * Milliseconds of audio per captured frame, derived by setFrameRate from the audio length. It
     * converts framePosition to a time position.
     */
    private double MILLISECONDS_FOR_FRAME = 100;
    /**
     * Normal delay between frame captures; WAITFRAME_RATE_MILLISECONDS is not read in this class.
     */
    private double WAITFRAME_MILLISECONDS = 10;
    private double WAITFRAME_RATE_MILLISECONDS = 0.01;
    /**
     * Delay before chained steps such as onVideoCombine, and the poll interval MergeVideoTask uses
     * while waiting for part files.
     */
    private long WAIT_CONVERT_MILLISECONDS = 250;

    private MediaTimeHelper utils;
    /**
     * callbackHandler gets drawing events from DrawingEvent, and callbackMenuHandler gets status
     * codes from MenuCommand. mHandler is created on the constructing thread and is used to run
     * WaitThread ticks and merge results there.
     */
    private Handler callbackHandler,callbackMenuHandler,mHandler = new Handler();
    private ScreenLockProgressBar mActivity;
    /**
     * Set by the FFmpeg result callbacks of the merge and audio steps; mpegComplete and
     * videoMakeComplete read it to choose between success and the error dialog.
     */
    private boolean processActive = false;
    /**
     * Ticking thread that moves the build progress during merging; null when no merge is running.
     */
    private WaitThread waitThread;

    private static final String TAG = "RECORDER";
    public VideoMakeControl(Context context) {
        super(context);
        init(context);
    }

    public VideoMakeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the layout, looks up the child views, wires the start/pause and close buttons, and
     * picks the output size and frame rate from the application object. The application context
     * must be a CommonVariables for the cast near the end to succeed.
     */
    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        addView(inflater.inflate(R.layout.with_eboard_video_make_layout, this, false));

        context.getApplicationContext().getPackageName();

        // Private "bin" directory of the app, used by ffmpeg_build for copied assets.
        binaryDirectory = getContext().getDir("bin", Context.MODE_PRIVATE).getPath();
        Log.d("..............", String.format("FFMPEG TRACE %s .............", binaryDirectory));

        mp = new MediaPlayer();
        utils = new MediaTimeHelper();

        // Converts 54 dp to pixels for the button widths; at a density of 2.0 this gives 108 px.
        int nChildImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics());

        // Starts with the lock overlay shown and its spinner hidden; setControl hides the overlay
        // again.
        mActivity = (ScreenLockProgressBar)findViewById(R.id.progress);;
        mActivity.setScreenLock(View.VISIBLE);
        mActivity.setProgressVisibility(View.INVISIBLE);

        playFrameLayout = findViewById(R.id.play_frame_layout);
        // The play frame does not take the pressed or enabled state of this layout.
        playFrameLayout.setEnabled(false);
        playFrameLayout.setDuplicateParentStateEnabled(false);

        progressBar = findViewById(R.id.circle_progress);
        progressBar.setMaxProgress(100);

        videoConvertTitle = findViewById(R.id.convert_top_title);
        videoConvertComment = findViewById(R.id.convert_bottom_title);

        videoConvertComment.setText(getContext().getString(R.string.MSG_VIDEO_CONVERT_START));

        startIcon = (ShapeButton) findViewById(R.id.start_icon);
        startIcon.setImageResource(R.drawable.start_icon);
        startIcon.setLayoutParams(new LinearLayout.LayoutParams(nChildImageSize, LinearLayout.LayoutParams.MATCH_PARENT));

        startIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button toggles: any state other than START starts (or restarts) capture, and
                // START pauses it.
                if (playStatus != PlaybackAction.START) {
                    startPlay();
                } else {
                    pausePlay();
                }
            }
        });

        Log.d("..........", String.format("INIT %d", 12));

        closeIcon = (ShapeButton) findViewById(R.id.close_icon);
        closeIcon.setImageResource(R.drawable.close_icon);
        closeIcon.setLayoutParams(new LinearLayout.LayoutParams(nChildImageSize, LinearLayout.LayoutParams.MATCH_PARENT));

        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closePlay();
            }
        });

        currentView = (TextView)findViewById(R.id.currentView);
        durationView = (TextView)findViewById(R.id.durationView);

        seekBar = (ProgressBar) findViewById(R.id.progress_bar);
        seekBar.setClickable(false);
        seekBar.setProgress(0);
        seekBar.setMax(PLAY_SEEKBAR_MAX_VALUE);

        CommonVariables commonVariables = (CommonVariables)getContext().getApplicationContext();
        // Only indices inside youTubeSizeArray are applied; any other index keeps the default
        // 1920x1080.
        if(commonVariables.m_nVideoScreenType < VideoMakeControl.youTubeSizeArray.length) {
            _width = VideoMakeControl.youTubeSizeArray[commonVariables.m_nVideoScreenType][0];
            _height = VideoMakeControl.youTubeSizeArray[commonVariables.m_nVideoScreenType][1];
        }

        // Runs before setControl has given the MediaPlayer a source, so the per-frame timing is
        // computed again in setControl once the audio is prepared.
        setFrameRate(commonVariables.m_nVideoFrameRate);
    }

    /**
     * Pauses only a running capture and reports whether it did, so callers can tell a real stop
     * from a call that did nothing.
     */
    public boolean stopPlay() {
        boolean bStatus = false;
        if(playStatus == PlaybackAction.START) {
            pausePlay();
            bStatus = true;
            videoConvertComment.setText(getContext().getString(R.string.MSG_VIDEO_CONVERT_STOP));
        }

        return bStatus;
    }

    /**
     * Ends the whole job: kills tasks and the wait thread, sets CLOSE, reports the audio length
     * with event 258 and MenuCommand.CLOSE, and restores the idle controls.
     */
    public void closePlay() {
        processKill();
        playStatus = PlaybackAction.CLOSE;
        startIcon.setImageResource(R.drawable.start_icon);
        DrawingEvent(258,getEstimate());

        Log.d("...........", String.format(": STATUS MENU : -> %d %d", MenuCommand.CLOSE,0));
        MenuCommand(MenuCommand.CLOSE, 0);

        setCommandVisible(View.VISIBLE);
        setLockScreenVisible(View.INVISIBLE);
        setCircleVisible(View.INVISIBLE);
    }

    /**
     * Leaving START stops the capture loop, because SeekProgress returns unless the status is
     * START. FFmpeg runs already launched keep going.
     */
    public void pausePlay() {
        playStatus = PlaybackAction.PAUSE;
        startIcon.setImageResource(R.drawable.start_icon);
        DrawingEvent(258,getEstimate());

        Log.d("...........", String.format(": STATUS MENU : -> %d %d", MenuCommand.PAUSE,0));
        MenuCommand(MenuCommand.PAUSE,0);
    }

    /**
     * Points the MediaPlayer at audioFileName and prepares it synchronously, so getEstimate can
     * read the duration. Failures are only printed and leave the player unprepared.
     */
    public void resetPlay(int nProgressStart) {
        if(mp == null)
            return;
        try {
            mp.reset();
            mp.setDataSource(audioFileName);
            mp.prepare();
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch(IllegalStateException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Begins or resumes capture from startCount: it shows the lock and circle, deletes any earlier
     * merged video, sizes the progress views and enters the capture loop.
     */
    public void startPlay() {
        setLockScreenVisible(View.VISIBLE);
        setCircleVisible(View.VISIBLE);

        FileDelete(tempVideoName);
        videoConvertComment.setText(getContext().getString(R.string.MSG_VIDEO_CONVERT_START));

        // frameCount never drops below framePosition; see getFrameCount.
        frameCount = getFrameCount();
        // The current part ends at startCount + divideCount, clamped to frameCount. With
        // divideCount 30 and frameCount 620, startCount 0 gives 30 and startCount 600 gives 620.
        endCount = divideCount > 0 && startCount == 0 ? Math.min(startCount + divideCount, frameCount) : Math.min(startCount + divideCount, frameCount);

        // Rounds up, so 620 frames in parts of 30 make 21 parts.
        videoCount = moduleCount(frameCount,divideCount,true);

        seekBar.setMax(frameCount);
        // The circle counts captured frames plus one step per part, which matches what setProgress
        // sums.
        progressBar.setMaxProgress(frameCount + getMergeWaitCount());

        playStatus = PlaybackAction.START;

        bPlayPaused = false;
        startIcon.setImageResource(R.drawable.pause_icon);

        Log.d("..................",
                String.format("..RESET PLAY %d %d %d (%d) %d ... %d", mp.getDuration(), frameCount,videoCount,
                        startCount,framePosition,endCount)
        );

        // Tells the menu handler where capture starts, as a time in ms derived from framePosition.
        MenuCommand(MenuCommand.START, (int)getCurrentDuration(true));

        // A resumed capture (startCount above 0) keeps the command frame visible.
        if(startCount > 0) {
            setCommandVisible(View.VISIBLE);
        }

        SeekProgress();
    }

    public void setLockScreenVisible(int nVisible) {
        mActivity.setScreenLock(nVisible);
    }

    public void setCommandVisible(int nVisible) {
        playFrameLayout.setVisibility(nVisible);
    }

    /**
     * Enables the seek bar and shows or hides both icons together; both visibility expressions
     * come out the same for a given flag.
     */
    public void setCommandEable(boolean bEnable) {
        seekBar.setEnabled(bEnable);
        startIcon.setVisibility(bEnable ? VISIBLE : INVISIBLE);
        closeIcon.setVisibility(!bEnable ? INVISIBLE : VISIBLE);
    }

    public void setCircleVisible(int nVisible) {
        progressBar.setVisibility(nVisible);
        videoConvertTitle.setVisibility(nVisible);
        videoConvertComment.setVisibility(nVisible);
    }

    /**
     * The seek bar runs in frames (max set to frameCount by startPlay), while the labels show
     * times: the audio length and framePosition converted to ms.
     */
    public void updateProgressBar() {
        if(mp == null)
            return;
        long totalDuration = mp.getDuration();
        long currentDuration = (long)(framePosition * MILLISECONDS_FOR_FRAME);

        durationView.setText("" + utils.formatTime(totalDuration));
        currentView.setText("" + utils.formatTime(currentDuration));

        int progress = (int)(utils.getProgressPercentage(currentDuration, totalDuration));

        seekBar.setProgress(framePosition);
        setProgress(progress);
    }

    /**
     * Time position of the current frame, rounded up: 10 frames at 96.77 ms give 967.7, so 968.
     */
    public long getCurrentDuration(boolean bPosirion) {
        return (long) Math.ceil(framePosition * MILLISECONDS_FOR_FRAME);
    }

    /**
     * Audio length in ms from the MediaPlayer; 0 when there is no player or the value exceeds 24
     * hours (86,400,000 ms).
     */
    public long getEstimate() {
        if(mp == null)
            return 0;
        int nTotal = mp.getDuration();
        if(nTotal > (24 * 3600 * 1000))
            nTotal = 0;

        return nTotal;
    }

    /**
     * Total frames to capture is the audio length divided by the time per frame, rounded up, but
     * never below framePosition, so a position past the estimate stays in range.
     */
    public int getFrameCount() {
        long nTotal = getEstimate();
        double frCount = getEstimate() / MILLISECONDS_FOR_FRAME;

        return Math.max(framePosition,(int)Math.ceil(frCount));
    }

    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Sends a drawing event to the optional callback handler. arg2 repeats the event code, and
     * data is truncated to int.
     */
    private void DrawingEvent(int event,long data) {
        if(callbackHandler == null)
            return;

        Message msg_ = callbackHandler.obtainMessage();
        msg_.what = event;
        msg_.arg1	= (int)data;
        msg_.arg2	= event;
        callbackHandler.sendMessage(msg_);
    }

    /**
     * Sends a status code with one int to the menu handler; nothing happens when setControl has
     * not given one.
     */
    private void MenuCommand(int status,int data) {
        if(callbackMenuHandler == null)
            return;

        Message msg_ = callbackMenuHandler.obtainMessage();
        msg_.what = status;
        msg_.arg1 = data;
        callbackMenuHandler.sendMessage(msg_);
    }

    /**
     * Integer division that, with bModule true, rounds up: (620, 30) gives 20 + 1 = 21, and (600,
     * 30) gives 20.
     */
    private int moduleCount(int num,int nDivide,boolean bModule) {
        num = (num / nDivide) + (bModule ? ((num % nDivide) > 0 ? 1 : 0) : 0);
        return num;
    }

    /**
     * Sets the circle from the counters: framePosition + progressPosition + min(buildPosition,
     * framePosition). The argument does not enter the sum. With framePosition 90, progressPosition
     * 0 and buildPosition 5, the circle shows 95.
     */
    private void setProgress(int nCompletePercent) {
        int nTotalCount = framePosition + progressPosition + (framePosition >= buildPosition ? buildPosition : framePosition);
        Log.d(".........", String.format("PROGRESS POSITION : %d -> %d %d %d %d",nTotalCount,framePosition,videoCount,progressPosition,buildPosition));
        progressBar.setCurrentProgress(nTotalCount);
    }

    /**
     * One step of the capture loop: reports the current time with event 261, then schedules
     * CaptureProgress. The wait is WAITFRAME_PAGECHANGE_MILLISECONDS after a page change and
     * WAITFRAME_MILLISECONDS otherwise.
     */
    private void SeekProgress() {
        if(playStatus != PlaybackAction.START)
            return;

        DrawingEvent(261,getCurrentDuration(true));
        new Handler().postDelayed(mCaptureRunnable,(int)(IsDrawerChange() ? WAITFRAME_PAGECHANGE_MILLISECONDS : WAITFRAME_MILLISECONDS));
    }

    ////////////////////////////////////////////////////////
       //FFMPEG Extensions
    ////////////////////////////////////////////////////////
    private String binaryDirectory;
    /**
     * Asset names that ffmpeg_build copies into binaryDirectory when missing.
     */
    private String[] libraryAssets = {"ffmpeg"};
    /**
     * Writes a concat-demuxer list, one "file 'path'" line per input, to ffmpeg-list.txt in the
     * capture folder, and returns its absolute path. On an IOException it returns "/", which makes
     * the later concat run fail.
     */
    private String generateList(String[] inputList) {
        Log.v("..............", String.format("generateList (%d)", inputList.length));
        Log.v("..............", String.format("generateList (%s)", captureFolderName));
        Log.v("..............", String.format("generateList (%s)", File.separator));

        String textListPath = captureFolderName + File.separator + "ffmpeg-list.txt";

        Log.v("..............", String.format("generateList (%s)", textListPath));

        // Any earlier list is removed first, so a new list never keeps old lines.
        FileDelete(textListPath);

        File textFile;
        Writer output = null;
        try {
            textFile = new File(textListPath);
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(textFile)));
            for(String line: inputList) {
                output.write("file '" + line + "'\n");
            }
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            Log.v("..............", String.format("1generateList (%s)", e.getMessage()));
            return "/";
        }

        return textFile.getAbsolutePath();
    }
    /**
     * Runs /system/bin/chmod 755 on the given path and waits for it to finish. Failures are only
     * logged.
     */
    private void directoryMode(String binaryPath) {
        try {
            String[] command = {"/system/bin/chmod", "755", binaryPath};
            ProcessBuilder builder = new ProcessBuilder(command);
            Process process = builder.start();

            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d("........", String.format("FFMPEG TRACE %s", e.getMessage()));
            }

            process.destroy();
        } catch(IOException e) {
            e.printStackTrace();
            Log.d("........", String.format("FFMPEG TRACE %s", e.getMessage()));
        }

        Log.d("........", String.format("FFMPEG TRACE %s", "MODE"));
    }

    /**
     * Copies each listed asset into binaryDirectory unless a file of that name is already there,
     * then runs chmod 755 on the directory itself.
     */
    private void ffmpeg_build() {
        Log.d("........", String.format("FFMPEG ffmpeg_build %d", libraryAssets.length));

        for(int i = 0;i < libraryAssets.length;i++) {
            try {
                String localBinary = String.format("%s/%s", binaryDirectory, libraryAssets[i]);
                Log.d("........", String.format(".... FFMPEG TRACE .... -> (%s) %s", getContext().getDir("bin", Context.MODE_PRIVATE), localBinary));

                File file;

                String message = "";
                // An existing file is left as it is and only its executable flag is logged.
                if ( ( file = new File( localBinary )).exists() ) {
                    message = String.format("FFMPEG EXIST TRACE (%d) (%s) -> %s", Build.VERSION.SDK_INT,file.canExecute() ? "true" : "false",file.getPath());
                } else {
                    Log.d("........", String.format("1FFMPEG ffmpeg_build %s",libraryAssets[i]));

                    InputStream ffmpegInputStream = getContext().getAssets().open(libraryAssets[i]);

                    Log.d("........", String.format("2FFMPEG ffmpeg_build %s",libraryAssets[i]));

                    // The asset stream and target path go to StreamFileCopier; moveIt writes the
                    // copy.
                    StreamFileCopier streamFileCopier = new StreamFileCopier(ffmpegInputStream, localBinary);

                    Log.d("........", String.format("3FFMPEG ffmpeg_build %s",libraryAssets[i]));

                    streamFileCopier.moveIt();

                    message = String.format("4FFMPEG ffmpeg_build %s",libraryAssets[i]);
                }

                Log.d("........", message);
            } catch(IOException e) {
                e.printStackTrace();
                Log.d("........", String.format("FFMPEG ffmpeg_build %s", e.getMessage()));
            }
        }

        Log.d("........", String.format("FFMPEG ffmpeg_build %s", "start"));

        directoryMode(binaryDirectory);
    }

    /**
     * Runs an FFmpeg command in the background with log and statistics callbacks set on the
     * library-wide Config. Those callbacks stay set for later runs in the process. The result is
     * only logged.
     */
    private void execFFmpegBinary(final String command[]) {
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                Log.e(Config.TAG, message.getText());
            }
        });

        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                Log.e(Config.TAG, String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime()));
                Log.d(TAG, "Started command : ffmpeg " + Arrays.toString(command));
                Log.d(TAG, "progress : "+ statistics.toString());
            }
        });
        Log.d(TAG, "Started command : ffmpeg " + Arrays.toString(command));
        // executeAsync returns at once; the lambda runs when FFmpeg finishes, and only its return
        // code is examined.
        long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> {
            if (returnCode == RETURN_CODE_SUCCESS) {
                Log.d(TAG, "Finished command : ffmpeg " + Arrays.toString(command));

            } else if (returnCode == RETURN_CODE_CANCEL) {
                Log.e(TAG, "Async command execution cancelled by user.");
            } else {
                Log.e(TAG, String.format("Async command execution failed with returnCode=%d.", returnCode));
            }
        });
        Log.e(TAG,"execFFmpegMergeVideo executionId-" +executionId);
    }

    /**
     * Moves the build progress while merging is underway, ticking once per unit and posting
     * BuildProgress(false) to mHandler so the view is updated on that handler's thread.
     */
    class WaitThread extends Thread {
        private boolean isPlay = false;
        private long duration = 0;
        private int framecount = 0;

        public WaitThread(long nDuration,int nCount) {
            this.isPlay = true;
            this.framecount = nCount;
            this.duration = nDuration;
        }

        @Override
        public void run() {
            super.run();
            // Zero parts ends the thread at once and avoids dividing by zero below.
            if(framecount == 0)
                return;
            // Tick length is the merge estimate divided by the part count plus 100 ms. With 21
            // parts at 96.77 ms per frame, the estimate is about 2032 ms, and each tick is 96 +
            // 100 = 196 ms.
            int nProgressUnit = (int)(duration / framecount) + 100;

            Log.d(".......", String.format("FFMPEG RUN : %d %d -> %d",duration,framecount,nProgressUnit));

            // isPlay is cleared by stopThread from other threads; the loop sees it only after the
            // current sleep ends.
            while (isPlay) {
                try {
                    sleep(nProgressUnit);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mHandler.post (new Runnable () {
                    public void run () {
                        BuildProgress(false);
                    }
                });
            }

            // Clears the shared field on exit, so mpegMerge can start a new thread next time.
            waitThread = null;
        }

        public void stopThread() {
            this.isPlay = false;
        }
    }

    private boolean FileExist(String filePath) {
        File file = new File(filePath);
        return (file.exists());
    }

    private void FileDelete(String filePath) {
        File file = new File(filePath);
        if(file.exists())
            file.delete();
    }

    /**
     * Replaces newfilePath with oldfilePath. It returns false when the paths are equal or the
     * source is missing; otherwise it deletes any existing target and returns true once the rename
     * has been attempted, without checking renameTo.
     */
    private boolean FileRename(String oldfilePath,String newfilePath) {
        if(oldfilePath.compareTo(newfilePath) == 0)
            return false;

        File oldfile = new File(oldfilePath);
        if(!oldfile.exists())
            return false;

        File newfile = new File(newfilePath);
        if(newfile.exists())
            newfile.delete();

        oldfile.renameTo(newfile);
        return true;
    }

    /**
     * Pauses or resumes capture from outside. Pausing is accepted only from START, and resuming
     * only from PAUSE with bPause differing from bPlayPaused; the return value tells whether the
     * request was applied.
     */
    public boolean setPauseCapture(boolean bPause) {
        boolean bStatus = false;
        Log.d("...........","setPauseCapture:" + playStatus + ":" + bPause + ":" + bPlayPaused);
        if (bPlayPaused != bPause) {

            if(bPause && playStatus == PlaybackAction.START || !bPause  && playStatus == PlaybackAction.PAUSE) {
                bPlayPaused = bPause;
                bStatus = true;
                // On resume, framePosition is first moved back to the last frame image still on
                // disk, and capture restarts from that part.
                if (!bPause) { //Pause -> Start
                    recoveryFramePosition();
                    progressFrameConstruct();

                    startPlay();
                } else {
                    pausePlay();
                }
            }
        }
        Log.d("...........","setPauseCapture:" + playStatus + ":" + bStatus + ":" + bPlayPaused);
        return bStatus;
    }

    /**
     * After a pause, finds the last contiguous frame image from startCount on and moves
     * framePosition, startCount and endCount back to it, so frames missing on disk are captured
     * again.
     */
    private void recoveryFramePosition() {
        int i;
        int nCachedPostion = framePosition;

        if(framePosition > 0) {
            // Finds the first missing frame_NNNNNN.jpg. With startCount 30, framePosition 45 and
            // frame 40 missing, the cached position becomes 39.
            for(i = startCount;i <= framePosition;i++) {
                if(!FileExist(String.format("%s/frame_%06d.jpg", captureFolderName, i))) {
                    // Index 0 stays 0 instead of going negative.
                    nCachedPostion = i > 0 ? i - 1 : i;
                    break;
                }
            }

            // Nothing changes when every frame up to framePosition is present.
            if(nCachedPostion < framePosition) {
                Log.d("...........", "recoveryFramePosition:" + framePosition +":"+startCount + ":" + endCount);

                //Check Video
                if(nCachedPostion / divideCount != framePosition / divideCount && !FileExist(String.format("%s/frame%d.mp4", captureFolderName, nCachedPostion / divideCount))) {
                    // When the cached frame lies in an earlier part whose part video is missing,
                    // capture restarts from the first frame of that part; for example, 25 with
                    // divideCount 30 becomes 0.
                    nCachedPostion = divideCount * (nCachedPostion /divideCount);
                }

                framePosition = nCachedPostion;
                // Part bounds are rebuilt from the new position: framePosition 39 gives startCount
                // 30 and endCount min(60, frameCount).
                startCount = divideCount * (framePosition / divideCount);
                endCount = Math.min(startCount + divideCount,frameCount);

                Log.d("...........", "..recoveryFramePosition:" + framePosition +":"+startCount + ":" + endCount);
            }
        }
    }

    /*-----------------------------------------------------------------------Video Make Progress ----------------------------------------*/
    private int getMergeWaitCount() {
        // Each part adds one merge step to the progress total, so the wait equals the part count.
        return videoCount;
    }
    public boolean IsAlive() {
        // Busy while capture is running or while any task handle exists and is not cancelled.
        // Tasks null their own handles after launching FFmpeg, so a running FFmpeg execution alone
        // does not count.
        if(playStatus == PlaybackAction.START || !((processVideo == null || processVideo.isCancelled())
                && (appendVideo == null || appendVideo.isCancelled())
                && (mergeVideo == null || mergeVideo.isCancelled())
                && (appendImage == null || appendImage.isCancelled())
                && (processAudio == null || processAudio.isCancelled()))) {
            return true;
        }

        return false;
    }

    /**
     * Stops everything this control started: marks the process inactive, sets CLOSE, cancels every
     * task that is not already cancelled and stops the wait thread.
     */
    public void processKill() {
        processActive = false;
        playStatus = PlaybackAction.CLOSE;

        if(processVideo != null && !processVideo.isCancelled()) {
            processVideo.cancel(true);
        }

        if(appendVideo != null && !appendVideo.isCancelled()) {
            appendVideo.cancel(true);
        }

        if(mergeVideo != null && !mergeVideo.isCancelled()) {
            mergeVideo.cancel(true);
        }

        if(processAudio != null && !processAudio.isCancelled()) {
            processAudio.cancel(true);
        }

        if(appendImage != null && !appendImage.isCancelled()) {
            appendImage.cancel(true);
        }

        if(waitThread != null) {
            waitThread.stopThread();
            waitThread = null;
        }
    }

    /**
     * Shows the failure dialog once per job; errorMessageCount is reset only by setControl. The
     * context must be an Activity, since the dialog is posted with runOnUiThread.
     */
    private void videoConvertErrorMessage() {
        if(errorMessageCount == 0) {
            errorMessageCount++;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorMessage();
                }
            });
        }
    }

    /**
     * Plain confirmation dialog whose button only closes it.
     */
    private void errorMessage() {
        new AlertDialog.Builder(getContext()).setTitle(R.string.confirm_title)
                .setMessage(getContext().getString(R.string.MSG_VIDEO_CONVERT_FAILED))
                .setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Called by WaitThread ticks and at the end of the audio step; it raises buildPosition, which
     * setProgress adds to the circle (capped at framePosition). bEnd also stops the wait thread.
     */
    private void BuildProgress(boolean bEnd) {
        // Nothing was captured, so there is nothing to build and no division by zero below.
        if (framePosition == 0)
            return;

        buildPosition++;

        // With buildPosition 10 and framePosition 90 the percent is 11; the modulo restarts it
        // each time buildPosition passes a multiple of framePosition.
        int nBuildPercent = ((buildPosition % framePosition) * 100) / framePosition;
        nBuildPercent = nBuildPercent > 100 ? 100 : nBuildPercent;
        Log.d(".......", String.format("BuildProgress : %d %d -> %d", buildPosition, framePosition, nBuildPercent)+":"+bEnd);
        setProgress(nBuildPercent);

        if(bEnd && waitThread != null) {
            waitThread.stopThread();
            waitThread = null;
        }
    }

    /*---------------------------------------------------------METHOD---------------------------------------------*/
    private class ProcessVideoTask extends AsyncTask<Integer, Integer, Void> {
        private void FileDelete(String filePath) {
            File file = new File(filePath);
            if(file.exists())
                file.delete();
        }

        private boolean FileExist(String filePath) {
            File file = new File(filePath);
            return (file.exists());
        }

        /**
         * Encodes one part as startProcessVideo does, but on an AsyncTask thread; processRecovery
         * uses it for retries, passing (start, end, order).
         */
        @Override
        protected Void doInBackground(Integer... params) {
            Log.v("..............", String.format("***Starting FFMPEG ProcessVideo ProcessStart :*** %d",processStack.Count()));

            buildPosition = 0;
            final long nDuration = System.currentTimeMillis();

            int start = 0, end = 0,order = 0;
            // start and end are read only when at least two values are passed; a third value, when
            // present, is the retry order handed on to mpegContinue.
            if (params.length > 1) {
                start = params[0];
            }

            if (params.length > 1)
                end  = params[1];

            if (params.length > 2)
                order = params[2];

            // Part number from the last frame: frames 30 to 59 give 59 / 30 = 1, so this run
            // writes temp1.mp4 and later becomes frame1.mp4.
            int nVideoCount = end / divideCount;
            Log.v("..............", String.format("***Starting FFMPEG ProcessVideo ProcessStart :*** %d %d %d", processStack.Count(), start, end));

            // An empty range (start past end) is sent straight to mpegContinue as a failure.
            if(start <= end) {
                String videoPath = String.format("%s/temp%d.mp4", captureFolderName, nVideoCount);
                Log.v("..............", String.format("***Starting FFMPEG ProcessVideo (%s)***", videoPath));

                FileDelete(videoPath);
                // An earlier copy of this part is removed, so a stale part can never stand in for
                // this encode.
                FileDelete(String.format("%s/frame%d.mp4", captureFolderName, nVideoCount));

                Log.v("..............", String.format("***Starting FFMPEG (%d %d %d)***", start, end, order)+":"+String.format("%dx%d",_width,_height));

                try {
                    // "%%06d" makes String.format emit the literal pattern frame_%06d.jpg for the
                    // image2 demuxer. -start_number and -vframes (end - start + 1) choose the
                    // frames, and -s scales them to the output size.
                    String[] command = new String[] {"-r",String.format("%d", _framerate), "-f", "image2", "-vcodec", "mjpeg", "-start_number",  String.format("%d", start),"-i",  String.format("%s/frame_%%06d.jpg",captureFolderName), "-vframes",  String.format("%d", end - start + 1),"-qscale",  String.format("%d", _qscale), "-s",    String.format("%dx%d",_width,_height), videoPath };

                    Log.i(Config.TAG, "ProcessVideo onStart." + Arrays.toString(command));
                    // Counted before launch; each result path and the exception path below count
                    // it down again.
                    videoPosition++;

                    final int nVideoPosition = order;
                    final int nStart = start;
                    final int nEnd = end;

                    // The callback passes the retry order through, so mpegContinue can give up
                    // after the second failed attempt.
                    long executionId = FFmpeg.executeAsync(command, new ExecuteCallback() {
                        @Override
                        public void apply( long executionId, int returnCode) {
                            if (returnCode == RETURN_CODE_SUCCESS) {
                                Log.i(Config.TAG, String.format("ProcessVideo onSuccess."));
                                videoPosition--;

                                long nDiff = System.currentTimeMillis() - nDuration;
                                Log.d(".........", String.format("Starting ProcessVideo onFinish : %d %d", nStart, nDiff));
                                mpegContinue(true, nStart, nEnd, nVideoPosition, nDiff);
                            } else if (returnCode == RETURN_CODE_CANCEL) {
                                Log.e(TAG, "ProcessVideo onCancelled by user.");
                                videoPosition--;
                                mpegContinue(false, nStart, nEnd, nVideoPosition, 0);
                            } else {
                                Log.i(Config.TAG, String.format("ProcessVideo onFailed with rc=%d and the output below.", returnCode));
                                videoPosition--;
                                mpegContinue(false, nStart, nEnd, nVideoPosition, 0);
                                Config.printLastCommandOutput(Log.INFO);
                            }
                        }
                    });
                    Log.v("..............", String.format("***2Starting FFMPEG***"));
                } catch (Exception e) {
                    e.printStackTrace();

                    videoPosition--;
                    mpegContinue(false, start, end, order, 0);
                    Log.d("..............", String.format("***Ending FFMPEG %s***", e.getMessage()));
                }

                // Clears the shared handle once the encode is launched; FFmpeg keeps running after
                // this task ends.
                if(processVideo != null) {
                    processVideo.cancel(false);
                    processVideo = null;
                }
            } else {
                long nDiff = System.currentTimeMillis() - nDuration;
                mpegContinue(false,start,end,order,nDiff);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Void... unused) {
            Toast.makeText(getContext(), "Done Processing Video", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves to the next part: the old end becomes the new start, clamped to frameCount. From 30 to
     * 60 with 620 frames, the next part is 60 to 90. Capture then resumes through
     * progressFrameConstruct.
     */
    private void processContinue() {
        startCount = endCount;
        endCount = Math.min(startCount + divideCount,frameCount);

        Log.d(".........", String.format("processContinue.......... %d %d",startCount,endCount));

        progressFrameConstruct();
    }

    /**
     * When segments are queued, this request is added (if its start is new), its own entry is
     * removed again, and the range of the oldest entry is run instead.
     */
    private ProcessVideoTask ProcessStart(int start, int end) {
        if(processStack.Count() > 0) {
            if(processStack.Find(start) == null) {
                processStack.Add(new ProcessSegment(start, end, 0));
            }

            ProcessSegment segment = processStack.First();
            if(segment != null) {
                processStack.Remove(start);
                start = segment.start;
                end = segment.end;
            }
        }

        Log.d("...........", String.format("ProcessStart : %d %d", start, end));

        ProcessVideoTask task = new ProcessVideoTask();
        task.execute(start, end);

        Log.d("...........", String.format("-- ProcessStart : %d %d", start, end));
        return task;
    }

    /**
     * Retries a failed part: its entry is dropped from the queue and a new ProcessVideoTask runs
     * with the order raised by one, which mpegContinue compares against 2.
     */
    private void processRecovery(ProcessSegment segment) {
        if(segment != null) {
            processStack.Remove(segment.start);

            processVideo = new ProcessVideoTask();
            processVideo.execute(segment.start,segment.end,++segment.order);

            Log.d(".........", String.format("ProcessRecovery ... : (%d) %d %d %d",processStack.Count(),segment.start,segment.end,segment.order));
        }
    }

    /**
     * Decides each step: capture the next frame, or hand the current part to FFmpeg. It does
     * nothing unless the status is START.
     */
    public void progressFrameConstruct() {
        Log.d("..................", String.format("..RESET PLAY NEXT.. %d %d -> %d %d %d", endCount, framePosition, (long)(framePosition * MILLISECONDS_FOR_FRAME), getEstimate(), getCurrentDuration(false)));

        if(playStatus != PlaybackAction.START)
            return;

        // Once the time of framePosition passes the audio length, capture stops at PAUSE and the
        // current part is encoded, which then leads to the merge.
        if(getCurrentDuration(false) > getEstimate()) {
            playStatus = PlaybackAction.PAUSE;
            mpegProcess(startCount, endCount, true);
        } else {
            // The last frame of the part (endCount - 1) has been reached, so the part is encoded;
            // otherwise framePosition advances and the loop goes on.
            if (endCount - 1 <= framePosition) {
                mpegProcess(startCount, endCount, true);
            } else {
                ++framePosition;
                SeekProgress();
            }
        }
    }

    /**
     * Encodes [nStart, nEnd) and, unless this is the last part, moves on to the next part. An
     * empty range goes straight to merging.
     */
    public void mpegProcess(int nStart,int nEnd,boolean bPlay) {
        Log.d(".........", String.format("mpegProcess.......... %d %d", nStart, nEnd));
        if(nStart < nEnd) {
            // The end is made inclusive for the encoder: frames 0 to 30 become 0 to 29.
            startProcessVideo(nStart, nEnd - 1,0);

            // IsMergeCheck is true on the last part; capture then stops moving on and the merge is
            // started from mpegContinue.
            if(!IsMergeCheck()) {
                processContinue();
            }
        } else {
           mpegMerge();
        }
    }

    /**
     * Handles the result of one part encode. On success it publishes the part and may start the
     * merge. On failure it queues the part and retries it until order reaches 2, after which the
     * whole job is stopped with an error.
     */
    public void mpegContinue(boolean bpprocess,int start, int end, int order,long nDiff) {
        Log.d(".........", String.format("mpegContinue.......... %s-> %d %d %d", bpprocess ? "true" : "false", start, end, order));

        // Controls are enabled again after each part result, success or failure.
        setCommandEable(true);

        if (bpprocess) {
            // Same part number as the encode used, so temp1.mp4 is renamed to frame1.mp4.
            int nVideoCount = end / divideCount;
            String videoNList = String.format("%s/temp%d.mp4", captureFolderName, nVideoCount);
            String videoPath = String.format("%s/frame%d.mp4", captureFolderName, nVideoCount);
            //Video Rename
            FileRename(videoNList, videoPath);
            // The part video now holds these frames, so their images are deleted;
            // recoveryFramePosition later treats them as missing.
            FrameRemoveImages(start, end);

            // A part that succeeded on retry leaves the queue, so the merge no longer waits on it.
            processStack.Remove(start);

            Log.d(".........", String.format("mergeVideo CHECK.......... (%s) %d %d (%d) -> %d %d", IsMergeCheck() ? "true" : "false", videoCount, videoPosition, frameCount,endCount, divideCount));
            if (IsMergeCheck()) {
                Log.d(".........", String.format("mergeVideo CHECK.......... (%d) -> %d %d", start, startCount, videoPosition));
                // On the last part, the merge starts when the finished part is not the current one
                // or no encodes are left running; the current part finishing while others run
                // waits for them.
                if (start != startCount || start != startCount || videoPosition <= 0) {
                    mpegMerge();
                }
            }
        } else {
            Log.d(".........", String.format("mpegContinue ERROR.......... (%d) (%d) -> %d %d", processStack.Count(),order,start,end));
            // Orders 0 and 1 are retried; mpegContinue is reached with order 2 only after the
            // second retry has failed.
            if (order < 2) {
                ProcessSegment segment = processStack.Find(start);
                if(segment == null) {
                    Log.d(".........", String.format("mpegContinue NOT FOUND ..........(%d) -> %d %d",order,start,end));
                    segment = new ProcessSegment(start, end, order);
                    processStack.Add(segment);
                } else {
                    Log.d(".........", String.format("mpegContinue FOUND ..........(%d) -> %d %d",segment.order,segment.start,segment.end));
                }

                Log.d(".........", String.format("mpegContinue ERROR..........(%s) %d %d (%d) -> %d %d", IsMergeCheck() ? "true" : "false",videoCount,videoPosition,frameCount,endCount, divideCount));
                // On the last part, mpegMerge is called; it first retries the queued part before
                // merging. Before that, the part is retried directly.
                if(IsMergeCheck()) {
                    mpegMerge();
                } else{
                    processRecovery(segment);
                }

                Log.d(".........", String.format("mpegContinue ERROR.......... %d %d",videoPosition,processStack.Count()));
                return;
            }

            // A part that keeps failing ends the job and shows the failure dialog.
            stopPlay();
            closePlay();
            videoConvertErrorMessage();
        }
    }

    /**
     * Deletes the frame images start..end inclusive; missing files are skipped.
     */
    private void FrameRemoveImages(int start, int end) {
        for (int i = start; i <= end; i++) {
            FileDelete(String.format("%s/frame_%06d.jpg", captureFolderName, i));
        }
    }

    /**
     * Starts the final assembly: it hides the commands, starts the progress ticker, finishes any
     * queued part first and then merges every part into tempVideoName.
     */
    public void mpegMerge() {
        setCommandVisible(View.INVISIBLE);
        // Only one ticker runs; repeated merge calls reuse it.
        if(waitThread == null) {
            // Estimated merge time is one frame's worth of ms per part: 21 parts at 96.77 ms give
            // about 2032 ms.
            long nDuration = (long)(getMergeWaitCount() * MILLISECONDS_FOR_FRAME);
            waitThread = new WaitThread(nDuration,videoCount);
            waitThread.start();

            Log.d(".......", String.format("FFMPEG START : %d -> %d %d", buildPosition, startDuration, nDuration));
        }

        Log.d(".........", String.format("mergeVideo CHECK COUNT ... : %d",processStack.Count()));

        // A queued failed part is encoded again first; its result comes back through mpegContinue
        // and calls the merge again.
        if(processStack.Count() > 0) {
            processRecovery(processStack.First());
        } else {
            // Parts are counted up to endCount, rounded up: endCount 620 with divideCount 30 gives
            // 21 parts, frame0.mp4 to frame20.mp4.
            int nVideoPartCount = moduleCount(endCount, divideCount, true);
            if (nVideoPartCount > 0) {
                Log.d(".........", String.format("mergeVideo CHECK POSITION ... : (%d) %d", nVideoPartCount, videoPosition));

                mergeVideo = new MergeVideoTask();
                mergeVideo.execute(nVideoPartCount);
            } else {
                // With no parts (endCount 0), frame0.mp4, if present, is renamed to the merged
                // name and the audio step follows.
                String videoNList = String.format("%s/frame%d.mp4", captureFolderName, 0);
                FileRename(videoNList, tempVideoName);

                Log.d(".........", String.format("mergeVideo CHECK RENAME : %s %s", videoNList, tempVideoName));
                seekBar.postDelayed(onVideoCombine, WAIT_CONVERT_MILLISECONDS);
            }
        }
    }

    /**
     * Result of AppendVideoTask: success schedules the audio step, and failure pauses capture and
     * stops the ticker.
     */
    public void mpegMergeComplete(int end,boolean bpprocess) {
        Log.d(".........", String.format("MPEG MERGE COMPLETE.......... (%s) %d",bpprocess ? "true" : "false",end));
        if(bpprocess) {
            seekBar.postDelayed(onVideoCombine, WAIT_CONVERT_MILLISECONDS);
        } else {
            stopPlay();

            if(waitThread != null) {
                waitThread.stopThread();
                waitThread = null;
            }
        }
    }

    /**
     * Result of MergeVideoTask. On success the audio step is scheduled and, unless a part is still
     * queued, the part files are deleted. On failure the job ends with an error only when no
     * encodes are running; otherwise the menu handler receives MERGE_WAIT with the running count.
     */
    public void mpegMergeEnd(int end,boolean bpprocess) {
        Log.d(".........", String.format("MPEG MERGE END.......... (%s) (%d) %d %d %d",bpprocess ? "true" : "false",videoPosition,end,startCount,endCount));
        if(bpprocess) {
            // The audio step is delayed by one frame's ms rather than WAIT_CONVERT_MILLISECONDS.
            seekBar.postDelayed(onVideoCombine, (int) MILLISECONDS_FOR_FRAME);

            if (processStack.Count() == 0) {
                // Deletes part files 0 through end; end is the part count, so 21 parts remove
                // frame0.mp4 to frame21.mp4, and missing names are skipped.
                for (int i = 0; i <= end; i++) {
                    FileDelete(String.format("%s/frame%d.mp4", captureFolderName, i));
                }
            }
        } else {
            if(videoPosition <= 0) {
                BuildProgress(true);
                stopPlay();
                closePlay();
                videoConvertErrorMessage();
            } else if(videoPosition > 0) {
                MenuCommand(MenuCommand.MERGE_WAIT, videoPosition);
            }
        }
    }

    /**
     * Final success path after the audio mux. The capture folder is deleted only when it is
     * non-empty, differs from the output path and has no queued part, and videoMakeComplete then
     * runs after WAIT_CONVERT_MILLISECONDS.
     */
    public void mpegComplete(boolean bpprocess) {
        Log.d(".........", String.format("mpegComplete.......... %s", binaryDirectory));
        if(processActive) {
            if(!StringUtils.isEmpty(captureFolderName) && !StringUtils.isEqualOrBothEmpty(captureFolderName,videoFileName)) {
                Log.d(".........", String.format("mpegComplete DeleteRecursive %s", captureFolderName));

                if(processStack.Count() == 0) {
                    CommonVariables.DeleteRecursive(captureFolderName);
                }
            }

            seekBar.postDelayed(onComplete, WAIT_CONVERT_MILLISECONDS);
        } else {
            videoConvertErrorMessage();
        }

        Log.d(".........", String.format("mpegComplete.......... %d",frameCount));
    }

    /**
     * Prepares a job: stores the paths and the menu handler, loads the audio into the MediaPlayer
     * and recomputes frame timing. It then either resumes after existing part videos or clears the
     * capture folder and every counter. An empty audio path leaves the control unchanged; the
     * reserved ints are not read.
     */
    public void setControl(String videoFileName, String captureFolderName, String audioFileName,
                           int nReserved1, int nReserved2, int nReserved3, int nReserved4, int nReserved5,
                           boolean bReset, boolean bResume, Handler callbackMenuHandler) {
        if(StringUtils.isEmpty(audioFileName))
            return;

        // A new job may show the failure dialog again.
        errorMessageCount = 0;
        setCommandVisible(View.VISIBLE);
        setLockScreenVisible(View.INVISIBLE);
        setCircleVisible(View.INVISIBLE);

        this.callbackMenuHandler = callbackMenuHandler;
        this.captureFolderName = captureFolderName;
        this.audioFileName = audioFileName;
        this.videoFileName = videoFileName;
        // The merged, audio-less video lives in the capture folder, so a full reset deletes it
        // with everything else.
        tempVideoName = this.captureFolderName + "/frame.mp4";

        Log.d(".........", String.format("FFMPEG FOLDER %s", this.captureFolderName));
        Log.d(".........", String.format("FFMPEG AUDIO %s",this.audioFileName));
        Log.d(".........", String.format("FFMPEG VIDEO %s",this.videoFileName));

        playStatus = PlaybackAction.CLOSE;
        // The audio must be prepared before setFrameRate, which reads its duration.
        resetPlay(0);
        setFrameRate(((CommonVariables)getContext().getApplicationContext()).m_nVideoFrameRate);

        // Resume applies only when bResume is set and bReset is not; every other combination
        // starts from scratch.
        if(!bReset && bResume) {
            buildPosition = 0;
            videoPosition = 0;
            if(bResume) {
                // Resume after the already converted video parts
                int nVideoCount = 0;
                // Counts consecutive part files from frame0.mp4 up; a gap ends the count.
                for(int i = 0;i < 1000 && new File(String.format("%s/frame%d.mp4", this.captureFolderName, i)).exists();i++) {
                    nVideoCount++;
                }

                if(nVideoCount > 0) {
                    // Capture restarts after the finished parts: 3 parts with divideCount 30 put
                    // framePosition and startCount at 90. With no parts, the earlier positions
                    // stay as they were.
                    framePosition = startCount = nVideoCount * divideCount;
                }
            }
        } else {
            // A fresh job deletes the capture folder and creates it again at the end through
            // CommonVariables.
            CommonVariables.DeleteRecursive(this.captureFolderName);
            startDuration = 0;
            framePosition = 0;
            progressPosition = 0;
            buildPosition = 0;
            frameCount = 0;
            startCount = 0;
            endCount = 0;
            videoCount = 0;
            videoPosition = 0;
            nPageChangeCount = 0;
            CommonVariables.setDirecotory(this.captureFolderName);
        }
    }

    /**
     * Extracts still images at one per second from a fixed source video into a new folder under
     * the public Pictures directory. Millisecond bounds are cut to whole seconds.
     */
    private void extractImagesVideo(int startMs, int endMs) {
        File internalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File output = new File(internalStoragePublicDirectory, "VideoEditor");

        int i = 0;
        // Picks the first free folder name: VideoEditor, then VideoEditor1, VideoEditor2 and so
        // on.
        while (output.exists()) {
            i++;
            output = new File(internalStoragePublicDirectory, "VideoEditor" + i);
        }
        output.mkdir();
        // %03d is left for FFmpeg to number the images as 001, 002 and so on.
        File outputFile = new File(output, "extract_picture" + "%03d" + ".jpg");
        String src = "/storage/emulated/0/Movies/1601733288192.mp4";
        // Integer division: start 2500 ms and end 7500 ms give "-ss 2" and "-t 5".
        String timePeriod = "" +  startMs / 1000;
        String timeDuration = "" + (endMs - startMs) / 1000;
        Log.d(TAG, "startTrim: src: " + src);
        Log.d(TAG, "startTrim: dest: " + outputFile.getAbsolutePath());
        Log.d(TAG, "startTrim: range: " + startMs+":"+endMs);
        Log.d(TAG, "startTrim: Path: " + output.getAbsolutePath());
        execFFmpegBinary(new String[]{"-y", "-i", src, "-an", "-r", "1", "-ss", timePeriod,
                "-t", timeDuration, outputFile.getAbsolutePath()
        });
    }

    ////////////////////////////////////////////////////////
    //FFMPEG Extensions
    ////////////////////////////////////////////////////////

    private int _qscale = 1;
    /**
     * Encode parameters: -qscale 1 for the MJPEG input stage, the output size (replaced in init
     * from youTubeSizeArray) and the input frame rate.
     */
    private int _width = 1920,_height = 1080,_framerate = 10;

    /**
     * Sets the encode frame rate and derives how many ms of audio each frame stands for, along
     * with the capture delays and frameCount. It reads the MediaPlayer duration, so the audio must
     * be prepared for a useful result.
     */
    private void setFrameRate(int nFrameRate) {
        _framerate = nFrameRate;
        // Parts are 30 frames from here on, whatever the frame rate.
        divideCount = 30;
        double nRate = nFrameRate;
        // Scale factor relative to 10 fps: 10 fps gives 1.0, and 5 fps gives 2.0.
        double frameRate = 10 / nRate;
        double nEstimate = (double)getEstimate() / 1000;
        // Adds two seconds per minute of audio: 60 s becomes 62 s.
        double nSeconds = nEstimate + nEstimate / 60 * 2;
        // The 29.97 factors cancel, leaving seconds times rate: 62 s at 10 fps gives 620 frames.
        double nFrameTotal = nSeconds * 29.97 * (nRate / 29.97);
        // 60000 ms over 620 frames gives about 96.77 ms per frame, so frameCount comes out near
        // 620.
        MILLISECONDS_FOR_FRAME = getEstimate() / nFrameTotal;
        // Capture delay is 10 ms at 10 fps and 20 ms at 5 fps.
        WAITFRAME_MILLISECONDS = 10 * frameRate;

        Log.d(".......", String.format("SET FRAME RATE : (%d) %f -> %f %f %d", getEstimate(),nSeconds,MILLISECONDS_FOR_FRAME,WAITFRAME_MILLISECONDS,WAITFRAME_PAGECHANGE_MILLISECONDS));
        // Set after the log line, so the log shows the old value; page changes then wait 750 ms.
        WAITFRAME_PAGECHANGE_MILLISECONDS = 3 * 250;

        frameCount = getFrameCount();

        Log.d(".......", String.format("SET FRAME RATE : %f (%d) (%d) %f -> %f %f %d",nFrameTotal,frameCount,getFrameCount(),frameRate, MILLISECONDS_FOR_FRAME,WAITFRAME_MILLISECONDS,WAITFRAME_PAGECHANGE_MILLISECONDS));
    }

    /**
     * Variant that uses a fixed per-frame time scaled by 10 / rate instead of the audio length; at
     * 5 fps the time per frame doubles to about 193.33 ms.
     */
    private void setFrameRate2(int nFrameRate) {
        _framerate = nFrameRate;
        double nRate = nFrameRate;
        double frameRate = 10 / nRate;
        divideCount = 30;
        MILLISECONDS_FOR_FRAME = 96.66332999666334;

        MILLISECONDS_FOR_FRAME = 96.66332999666334 * frameRate;
        WAITFRAME_MILLISECONDS = 10 * frameRate;

        Log.d(".......", String.format("SET FRAME RATE : (%d) %f -> %f %f %d", 30,frameRate,MILLISECONDS_FOR_FRAME,WAITFRAME_MILLISECONDS,WAITFRAME_PAGECHANGE_MILLISECONDS));
        WAITFRAME_PAGECHANGE_MILLISECONDS = 250;

        Log.d(".......", String.format("SET FRAME RATE : %f -> %f %f %d", frameRate, MILLISECONDS_FOR_FRAME,WAITFRAME_MILLISECONDS,WAITFRAME_PAGECHANGE_MILLISECONDS));
    }

    /**
     * Variant with 100 ms per frame at 10 fps scaled by 10 / rate, so 20 fps gives 50 ms.
     * frameCount is assigned inside the log call's arguments.
     */
    private void setFrameRate0(int nFrameRate) {
        _framerate = nFrameRate;
        double frameRate = 10.0 / nFrameRate;
        divideCount = 30;
        double nEstimate = (double)getEstimate() / 1000;
        MILLISECONDS_FOR_FRAME = 100 * frameRate;
        WAITFRAME_MILLISECONDS = 10 * frameRate;

        Log.d(".......", String.format("SET FRAME RATE : (%d) %f -> %f %f %d",getEstimate(),nEstimate,MILLISECONDS_FOR_FRAME,WAITFRAME_MILLISECONDS,WAITFRAME_PAGECHANGE_MILLISECONDS));
        WAITFRAME_PAGECHANGE_MILLISECONDS = 3 * 250;

        Log.d(".......", String.format("SET FRAME RATE : (%d) (%d) %f -> %f %f %d",frameCount = getFrameCount(),getFrameCount(),frameRate,MILLISECONDS_FOR_FRAME,WAITFRAME_MILLISECONDS,WAITFRAME_PAGECHANGE_MILLISECONDS));
    }

    /**
     * Queue of failed parts keyed by their start frame, at most one entry per start. First gives
     * the oldest entry, which mpegMerge and ProcessStart run next.
     */
    public class ProcessStack {
        private ArrayList<ProcessSegment> queryStack;

        public ProcessStack() {
            queryStack = new ArrayList<>();
        }

        /**
         * A second entry with the same start is ignored, so retries of one part never pile up.
         */
        public void Add(ProcessSegment segment) {
            if(Find(segment.start) == null)
                queryStack.add(segment);
        }

        public int Count() {
            return queryStack.size();
        }

        public ProcessSegment Find(int start) {
            for(ProcessSegment segment : queryStack)
                if(segment.start == start) {
                    return segment;
                }
            return null;
        }

        /**
         * Oldest entry, or null when empty.
         */
        public ProcessSegment First() {
            if(queryStack.size() > 0)
                return queryStack.get(0);

            return null;
        }

        public ProcessSegment Last() {
            if(queryStack.size() > 0)
                return queryStack.get(queryStack.size() -1);

            return null;
        }

        /**
         * Removes the first entry with this start and reports whether one was found.
         */
        public boolean Remove(int start) {
            for(ProcessSegment segment : queryStack)
                if(segment.start == start) {
                    // Removing inside the for-each does not throw, because the method returns
                    // before the iterator moves on.
                    queryStack.remove(segment);
                    return true;
                }
            return false;
        }
    }

    /**
     * One failed part: inclusive frame range and how many retries it has had.
     */
    private class ProcessSegment {
        public int start;
        public int end;
        public int order;

        public ProcessSegment(int start, int end,int order) {
            this.start = start;
            this.end = end;
            this.order = order;
        }
    }

    private ProcessStack processStack = new ProcessStack();

    /**
     * Launches the encode of frames start..end (inclusive) into part file temp{end /
     * divideCount}.mp4 and returns without waiting; results arrive through mpegContinue from the
     * FFmpeg callback. Frames 60 to 89 give temp2.mp4.
     */
    private void startProcessVideo(int start, int end,int order) {
        Log.v("..............", String.format("***Starting FFMPEG ProcessVideo ProcessStart :*** %d", processStack.Count()));

        // Build progress starts again at zero for each part.
        buildPosition = 0;
        long nDuration = System.currentTimeMillis();
        // The part number comes from the last frame, so a short final part (600 to 619) still maps
        // to part 20.
        int nVideoCount = end / divideCount;

        Log.v("..............", String.format("***Starting FFMPEG ProcessVideo ProcessStart :*** %d %d %d", processStack.Count(), start, end));

        if(start <= end) {
            String videoPath = String.format("%s/temp%d.mp4", captureFolderName, nVideoCount);
            Log.v("..............", String.format("***Starting FFMPEG ProcessVideo (%s)***", videoPath));

            FileDelete(videoPath);
            FileDelete(String.format("%s/frame%d.mp4", captureFolderName, nVideoCount));

            Log.v("..............", String.format("***Starting FFMPEG (%d %d %d)***", start, end, order)+":"+String.format("%dx%d",_width,_height));

            try {
                // See ProcessVideoTask for the arguments; the image pattern, start number, frame
                // count and size are built the same way.
                String[] command = new String[]{"-r", String.format("%d", _framerate), "-f", "image2", "-vcodec", "mjpeg", "-start_number", String.format("%d", start), "-i", String.format("%s/frame_%%06d.jpg", captureFolderName), "-vframes", String.format("%d", end - start + 1), "-qscale", String.format("%d", _qscale), "-s", String.format("%dx%d", _width, _height), videoPath};

                Log.i(Config.TAG, "ProcessVideo onStart." + Arrays.toString(command));
                // videoPosition counts encodes launched and not yet finished. It drops when a
                // run reports any result or when the launch itself throws.
                videoPosition++;

                // The callback needs final copies of the range and the retry order.
                final int nVideoPosition = order;
                final int nStart = start;
                final int nEnd = end;

                // This callback runs on a thread of the FFmpeg library, not the caller's thread,
                // and reaches mpegContinue from there.
                long executionId = FFmpeg.executeAsync(command, new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        if (returnCode == RETURN_CODE_SUCCESS) {
                            Log.i(Config.TAG, String.format("ProcessVideo onSuccess."));
                            videoPosition--;

                            long nDiff = System.currentTimeMillis() - nDuration;
                            Log.d(".........", String.format("Starting ProcessVideo onFinish : %d %d", nStart, nDiff));
                            mpegContinue(true, nStart, nEnd, nVideoPosition, nDiff);
                        } else if (returnCode == RETURN_CODE_CANCEL) {
                            Log.e(TAG, "ProcessVideo onCancelled by user.");
                            videoPosition--;
                            mpegContinue(false, nStart, nEnd, nVideoPosition, 0);
                        } else {
                            Log.i(Config.TAG, String.format("ProcessVideo onFailed with rc=%d and the output below.", returnCode));
                            videoPosition--;
                            mpegContinue(false, nStart, nEnd, nVideoPosition, 0);
                            Config.printLastCommandOutput(Log.INFO);
                        }
                    }
                });
                Log.v("..............", String.format("***2Starting FFMPEG***"));
            } catch (Exception e) {
                e.printStackTrace();

                // A launch that throws counts as a failed encode, so it enters the same retry
                // path.
                videoPosition--;
                mpegContinue(false,start,end,order,0);
                Log.d("..............", String.format("***Ending FFMPEG %s***", e.getMessage()));
            }
        } else {
            // An empty range goes to mpegContinue as a failure.
            long nDiff = System.currentTimeMillis() - nDuration;
            mpegContinue(false,start,end,order,nDiff);
        }
    }

    /**
     * Appends part file frame{n}.mp4 to the current merged video: the merged file is renamed to
     * frame_temp.mp4 and both are concatenated back into tempVideoName. Success goes to
     * mpegMergeComplete.
     */
    private class AppendVideoTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            Log.v("..............", String.format("***Starting FFMPEG AppendVideo***"));

            // Stays false until FFmpeg reports success.
            processActive = false;
            startDuration = System.currentTimeMillis();

            buildPosition = 0;

            int nImageCount = params.length > 0 ? params[0] : 0;
            String outputVideo = String.format("%s/frame_temp.mp4",captureFolderName);
            String videoPath = String.format("concat:%s|%s",outputVideo,String.format("%s/frame%d.mp4",captureFolderName,nImageCount));

            // The old merged file must leave tempVideoName first, because the concat writes its
            // output to that name.
            FileRename(tempVideoName,outputVideo);

            Log.v("..............", String.format("***Starting FFMPEG (%d) %s", nImageCount, videoPath));

            String[] inputArray = {outputVideo,String.format("%s/frame%d.mp4",captureFolderName,nImageCount)};
            String filePath = generateList(inputArray);

            Log.v("..............", String.format("***Starting FFMPEG (%s)", filePath));

            try {
                // Stream copy joins the files without re-encoding; -safe 0 lets the list hold
                // absolute paths.
                String[] command = new String[]{"-f","concat","-safe","0","-i",filePath,"-c:v","copy","-c:a","copy",tempVideoName};

                final int processId = nImageCount;
                Log.i(Config.TAG, String.format("AppendVideo onStart."));

                long executionId = FFmpeg.executeAsync(command, new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        if (returnCode == RETURN_CODE_SUCCESS) {
                            Log.i(Config.TAG, String.format("ProcessAudio onSuccess."));

                            // Cancel and failure only clear processActive and call nothing
                            // further.
                            processActive = true;
                            mpegMergeComplete(processId, processActive);
                        } else if (returnCode == RETURN_CODE_CANCEL) {
                            Log.e(TAG, "ProcessAudio onCancelled by user.");
                            processActive = false;
                        } else {
                            Log.i(Config.TAG, String.format("ProcessAudio onFailed with rc=%d and the output below.", returnCode));
                            processActive = false;
                            Config.printLastCommandOutput(Log.INFO);
                        }
                    }
                });
                Log.v("..............", String.format("***2Starting FFMPEG***"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("..............", String.format("***Ending FFMPEG %s***", e.getMessage()));
            }

            // Clears the shared handle after launch; FFmpeg keeps running.
            appendVideo.cancel(true);
            appendVideo = null;

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Void... unused) {
            Toast.makeText(getContext(), "Done Processing Video", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins part files frame0.mp4 to frame{n-1}.mp4 into tempVideoName with the concat demuxer and
     * reports every outcome to mpegMergeEnd.
     */
    private class MergeVideoTask extends AsyncTask<Integer, Integer, Void> {
        private boolean FileExist(String filePath) {
            File file = new File(filePath);
            return (file.exists());
        }

        @Override
        protected Void doInBackground(Integer... params) {
            Log.v("..............", String.format("***Starting FFMPEG MergeVideo***"));

            processActive = false;

            // The part count comes from mpegMerge: 21 parts read frame0.mp4 to frame20.mp4.
            int nVideoCount = params.length > 0 ? params[0] : 0;
            String[] inputArray = new String[nVideoCount];

            for(int i = 0;i < nVideoCount;i++) {
                String inputPath = String.format("%s/frame%d.mp4",captureFolderName,i);

                // A part whose encode is still finishing gets up to 10 polls of
                // WAIT_CONVERT_MILLISECONDS, 2.5 s in total.
                for(int k = 0;k < 10 && !FileExist(inputPath);k++) {
                    try {
                        Thread.sleep(WAIT_CONVERT_MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A part still missing clears the handle, which the check below turns into a
                // failed merge.
                if(!FileExist(inputPath)) {
                    Log.d("......", " FILE NOT EXIST : "+inputPath +" :"+FileExist(inputPath));
                    mergeVideo.cancel(true);
                    mergeVideo = null;
                    break;
                } else {
                    inputArray[i] = inputPath;
                }
            }

            // mpegMergeEnd runs on mHandler's thread with the current processActive, which this
            // task set to false above unless another callback changed it.
            if(mergeVideo == null) {
                Log.v("..............", String.format("***Starting FFMPEG MergeVideo***"));
                final boolean bActive = processActive;
                mHandler.post(() -> mpegMergeEnd(nVideoCount, bActive));

                return null;
            }

            // Every entry of inputArray is filled at this point, since a missing part returns
            // above.
            String filePath = generateList(inputArray);

            Log.v("..............", String.format("***Starting FFMPEG MergeVideo (%d) %s", nVideoCount, filePath));

            try {
                // Stream copy concatenation, so all parts must share codec and size; they come
                // from the same encode settings.
                String[] command = new String[]{"-f","concat","-safe","0","-i",filePath,"-c:v","copy","-c:a","copy",tempVideoName};

                final int processId = nVideoCount;
                Log.i(Config.TAG, String.format("MergeVideo onStart."));

                long executionId = FFmpeg.executeAsync(command, new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        if (returnCode == RETURN_CODE_SUCCESS) {
                            Log.i(Config.TAG, String.format("ProcessAudio onSuccess."));

                            processActive = true;
                            // Every outcome reaches mpegMergeEnd, which schedules the audio step
                            // or decides between an error and MERGE_WAIT.
                            mpegMergeEnd(processId, processActive);
                        } else if (returnCode == RETURN_CODE_CANCEL) {
                            Log.e(TAG, "ProcessAudio onCancelled by user.");
                            processActive = false;
                            mpegMergeEnd(processId, processActive);
                        } else {
                            Log.i(Config.TAG, String.format("ProcessAudio onFailed with rc=%d and the output below.", returnCode));
                            processActive = false;
                            mpegMergeEnd(processId, processActive);
                            Config.printLastCommandOutput(Log.INFO);
                        }
                    }
                });
                Log.v("..............", String.format("***2Starting MergeVideo***"));
            } catch (Exception e) {
                e.printStackTrace();
                mergeVideo = null;
                mHandler.post(() -> mpegMergeEnd(nVideoCount, false));
                Log.d("..............", String.format("***Ending MergeVideo %s***", e.getMessage()));
            }

            // Clears the shared handle after launch; FFmpeg keeps running.
            if(mergeVideo != null) {
                mergeVideo.cancel(true);
            }
            mergeVideo = null;

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Void... unused) {
            Toast.makeText(getContext(), "Done Processing Video", Toast.LENGTH_LONG).show();
        }
    }

    //***********************************************************************Image Append*******************************************************************************************************
    private int progressImagePosition = 0;
    private int DURATION_SCALE = 1;

    /**
     * Turns a single frame image into a looped H.264 video at 10 fps in tempVideoName, for image
     * append mode. Success leads to progressImageAppend with the image index.
     */
    private class AppendImageTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            Log.v("..............", String.format("***Starting FFMPEG AppendImageToVideo***"));

            processActive = false;

            int nImagePosition = params.length > 0 ? params[0] : 0;
            // Recorded so progressImageAppend can tell whether the result belongs to the image
            // just requested.
            progressImagePosition = nImagePosition;

            Log.v("..............", String.format("***Starting FFMPEG (%d)***", nImagePosition));

            String filePath = String.format("%s/frame_%06d.jpg",captureFolderName,nImagePosition);

            try {
                // -loop 1 repeats the one input image; yuv420p is the pixel format for the libx264
                // output.
                String[] command = new String[]{"-loop","1","-vcodec", "mjpeg","-i",filePath,"-c:v", "libx264","-r","10","-pix_fmt", "yuv420p",tempVideoName};

                final int processId = nImagePosition;
                Log.i(Config.TAG, String.format("AppendImageToVideo onStart."));

                long executionId = FFmpeg.executeAsync(command, new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        if (returnCode == RETURN_CODE_SUCCESS) {
                            Log.i(Config.TAG, String.format("ProcessAudio onSuccess."));

                            processActive = true;
                            // Cancel and failure clear processActive only and call nothing
                            // further.
                            progressImageAppend(processId, processActive);
                        } else if (returnCode == RETURN_CODE_CANCEL) {
                            Log.e(TAG, "ProcessAudio onCancelled by user.");
                            processActive = false;
                        } else {
                            Log.i(Config.TAG, String.format("ProcessAudio onFailed with rc=%d and the output below.", returnCode));
                            processActive = false;
                            Config.printLastCommandOutput(Log.INFO);
                        }
                    }
                });
                Log.v("..............", String.format("***2Starting FFMPEG***"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("..............", String.format("***Ending FFMPEG AppendImageToVideo %s***", e.getMessage()));
            }

            appendImage.cancel(true);
            appendImage = null;

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Void... unused) {
            Toast.makeText(getContext(), "Done Processing Video", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Result of one image append. A failure pauses capture. Reaching frameCount schedules the
     * audio step. A result for the image last requested advances capture by one frame; any other
     * result starts an append of the current frame.
     */
    public void progressImageAppend(int nImagePosition,boolean bpprocess) {
        Log.d(".........", String.format("progressImageAppend.......... (%s) %d (%d) (%d)",bpprocess ? "true" : "false",nImagePosition,framePosition,frameCount));
        if(!bpprocess) {
            stopPlay();
            return;
        }

        if(nImagePosition >= frameCount) {
            seekBar.postDelayed(onVideoCombine, WAIT_CONVERT_MILLISECONDS);
        } else if(progressImagePosition == nImagePosition) {
            // Capture goes on through SeekProgress, which does nothing unless the status is START.
            ++framePosition;
            SeekProgress();
        } else {
            // Starts an append of framePosition; its result returns here with that index.
            appendImage = new AppendImageTask();
            appendImage.execute(framePosition);
        }
    }

    /**
     * Deletes any earlier output and starts the audio mux; with no audio path, no mux runs and the
     * job does not reach completion here.
     */
    private void ffmepg_add_audio() {
        FileDelete(videoFileName);

        videoConvertComment.setText(getContext().getString(R.string.MSG_VIDEO_CONVERT_FINISH));
        if(!StringUtils.isEmpty(audioFileName)) {
            processAudio = new ProcessAudioTask();
            processAudio.execute();
        }
    }

    /**
     * Muxes the first stream of tempVideoName (video) with the first stream of the audio file into
     * videoFileName, copying both without re-encoding.
     */
    private class ProcessAudioTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            // Set before launch, so mpegComplete sees success when FFmpeg reports it.
            processActive = true;

            try {
                String[] command = new String[]{"-i", tempVideoName, "-i", audioFileName, "-map", "0:0", "-map", "1:0", "-vcodec", "copy", "-acodec", "copy", videoFileName};

                Log.i(Config.TAG, String.format("ProcessAudio onStart."));

                long executionId = FFmpeg.executeAsync(command, new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        if (returnCode == RETURN_CODE_SUCCESS) {
                            Log.i(Config.TAG, String.format("ProcessAudio onSuccess."));

                            // Stops the ticker and completes the job; mpegComplete then cleans up
                            // and reports COMPLETE.
                            BuildProgress(true);
                            Log.i(Config.TAG, "ProcessAudio onFinish." + processActive);
                            mpegComplete(processActive);
                        } else if (returnCode == RETURN_CODE_CANCEL) {
                            Log.e(TAG, "ProcessAudio onCancelled by user.");
                            processActive = false;
                            // Cancel or failure clears processActive, so videoMakeComplete shows
                            // the error dialog instead of COMPLETE.
                            videoMakeComplete();
                        } else {
                            Log.i(Config.TAG, String.format("ProcessAudio onFailed with rc=%d and the output below.", returnCode));
                            Config.printLastCommandOutput(Log.INFO);
                            processActive = false;
                            videoMakeComplete();
                        }
                    }
                });
                Log.v("..............", String.format("***Ending.. FFMPEG***"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("..............", String.format("***Ending ProcessAudio Exception %s***", e.getMessage()));
            }

            // Clears the shared handle after launch; FFmpeg keeps running.
            processAudio.cancel(true);
            processAudio = null;

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Void... unused) {
            Toast.makeText(getContext(), "Done Processing Video", Toast.LENGTH_LONG).show();
        }
    }

    /*----*/
    private Runnable onProgress = new Runnable () {
        public void run () {
           onProgressStatus();
        }
    };

    /**
     * Posted after cleanup to close the job from the UI thread.
     */
    private Runnable onComplete = new Runnable () {
        public void run () {
            videoMakeComplete();
        }
    };

    /**
     * Posted when a merged video is ready; starts the audio mux.
     */
    private Runnable onVideoCombine = new Runnable () {
        public void run () {
            ffmepg_add_audio();
        }
    };

    /**
     * Reports COMPLETE with the final frame index when the mux succeeded and the error dialog
     * otherwise, then closes and resets the controls in both cases.
     */
    private void videoMakeComplete() {
        if(processActive) {
            MenuCommand(MenuCommand.COMPLETE, framePosition);
            processActive = false;
        } else {
            videoConvertErrorMessage();
        }
        closePlay();

        Log.d(".........", String.format("videoMakeComplete.......... %d",framePosition));
    }

    /**
     * Percent of progressPosition over frames plus parts: 50 of 90 + 10 gives 50, capped at 100.
     * The value goes to setProgress, which sets the circle from the counters.
     */
    public void onProgressStatus() {
        if(framePosition == 0)
            return;

        int progressPercent = progressPosition * 100 / (framePosition + videoCount);
        Log.d(".......", String.format("FFMPEG CHECK : %d %d -> %d %d", progressPosition,framePosition,videoCount,progressPercent));

        progressPercent = progressPercent > 100 ? 100 : progressPercent;

        setProgress(progressPercent);
    }

    /**
     * Updates progressPosition only while no ticker is running, and refreshes the circle after one
     * frame's ms.
     */
    private void setCircleProgress(int nPosition) {
        if(waitThread == null) {
            progressPosition = nPosition;
            seekBar.postDelayed(onProgress, (int) MILLISECONDS_FOR_FRAME);
        }
    }

    /**
     * In append mode, shifts the position past the finished parts when an error is flagged.
     * Position 65 with endCount 60, divideCount 30 and 2 parts gives 65 + 60 + 5 * 2 = 135.
     */
    private void setAppendProgress(int nPosition,int nVideoCount,boolean bError,boolean bAppend) {
        if(!bAppend)
            return;

        if(nVideoCount > 0 && bError) {
            int nMod = nPosition > endCount ? nPosition % divideCount : 0;
            nPosition += nVideoCount * divideCount + nMod * 2;
        }

        setCircleProgress(nPosition);
    }

    /**
     * Records a new drawer and marks a page change; the flag stays set until IsDrawerChange reads
     * it, so this may return true for an earlier change too.
     */
    public boolean setCaptureDrawer(CaptureDrawer drawerLayout, int index) {
        Log.d("......",String.format("GET CAPTURE DRAWER : %d",index));
        if(currentDrawer != drawerLayout) {
            currentDrawer = drawerLayout;
            bPageChanged = true;
        }

        return bPageChanged;
    }

    /**
     * Same as the overload above for a ScreenCaptureView; IsDrawerChange reads the page from the
     * view set here.
     */
    public boolean setCaptureDrawer(ScreenCaptureView drawerLayout,int index) {
        Log.d("......",String.format("GET CAPTURE DRAWER : %d",index));

        if(currentDrawerLayout != drawerLayout) {
            currentDrawerLayout = drawerLayout;
            bPageChanged = true;
        }

        return bPageChanged;
    }

    /**
     * Consumes the page-change flag, so only the next capture after a change gets the longer wait.
     * Pages with a document type above 0 or a file name are also counted in nPageChangeCount.
     */
    private boolean IsDrawerChange() {
        if(bPageChanged) {
            bPageChanged = false;

            PageDraw pageDraw = currentDrawerLayout.getPage();
            if(pageDraw != null && (pageDraw.documentType > 0 || !StringUtils.isEmpty(pageDraw.fileName))) {
                nPageChangeCount++;
            }

            if(pageDraw != null) {
                Log.d("......",String.format("GET CAPTURE INDEX : (%d) %d -> %s",nPageChangeCount,pageDraw.documentType,pageDraw.fileName));
            }
            return true;
        }

        return false;
    }

    /**
     * True on the last part: when the parts covered up to endCount reach videoCount, or endCount
     * has reached frameCount. With 620 frames and 21 parts, endCount 600 gives 20 parts and false,
     * and 620 gives 21 and true.
     */
    private boolean IsMergeCheck() {
        Log.d(".........", String.format("IsMergeCheck -> %d %d %d -> %d %d",endCount,divideCount,frameCount,videoCount,moduleCount(endCount,divideCount,true)));
        return videoCount <= moduleCount(endCount, divideCount,true) || frameCount <= endCount;
    }

    /**
     * Posted by SeekProgress after the capture delay; runs one capture step.
     */
    Runnable mCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            CaptureProgress();
        }
    };

    private ScreenCaptureView currentDrawerLayout = null;
    private boolean bPageChanged = false;
    private int nPageChangeCount = 0;
    private CaptureDrawer currentDrawer = null;

    private void FolderClear(String path) {
        CommonVariables.deleteDirecotory(path);
    }

    //Capture Update
    private void CaptureProgress() {
        // Asks the menu handler to capture the frame at framePosition before deciding whether to
        // encode or advance; the frame images the encoder reads must be in the capture folder by
        // then.
        MenuCommand(MenuCommand.CAPTURE_FRAME, framePosition);

        Log.d("..................", "..CaptureProgress.. " + bImageAppend);
        if(bImageAppend) {
            progressImageAppend(framePosition,true);
        } else {
            progressFrameConstruct();
        }

        // The seek bar and time labels follow the new framePosition after each step.
        updateProgressBar();
    }

    private final boolean IsMpegThread = true;

}
