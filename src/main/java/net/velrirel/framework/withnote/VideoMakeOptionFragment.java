/*
 * Shows and edits the video-making options: background type, output size, capture orientation,
 * frame rate and per-page wait. onCreate copies the current values from the application-wide
 * CommonVariables into the public n* fields. InitialLoad runs once the view exists and binds five
 * TitleSpinnerHorizontal controls, whose listeners write each selection back into those fields.
 * The fields reach CommonVariables and storage only through setVideoOptions, which in this class
 * is reached from the default button's basicSettings and raises the flag read by getOptionChanged.
 * The SyncListener and intent type come either from the fragment arguments or from setBundle.
 */
package net.velrirel.framework.withnote;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.SyncListener;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.framework.eboard.controls.VideoMakeControl;
import net.velrirel.story.recorder.R;

public class VideoMakeOptionFragment  extends Fragment {
    /**
     * Page wait choices in seconds. The index here is the spinner position, and the stored value
     * is the entry times 1000 in milliseconds, so position 5 means 1500 ms.
     */
    public static float[] waitSecondArray = {0.1f, 0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f };
    public static int[] frameRateArray = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 24, 30 };

    protected SyncListener mainCallback;

    /**
     * Set when setVideoOptions finds any option differing from the application copy; nothing in
     * this class clears it again.
     */
    private boolean bOptionChnaged = false;
    /**
     * Working copies of the options, loaded in onCreate and changed by the spinner listeners.
     * Screen type, background type and capture orientation hold spinner positions, frame rate
     * holds frames per second, and page wait holds milliseconds.
     */
    public int nVideoScreenType = 1;
    public int nVideoBackgroundType = 0;
    public int nVideoFrameRate = 10;
    public int nVideoPageWaitMilliseconds = 1000;
    public int nVideoCaptureOrientation = 0;
    protected int nIntentType = 0;

    private TextView upperComment;

    private TitleSpinnerHorizontal videoTypeSpinner;
    private TitleSpinnerHorizontal screenSpinner;
    private TitleSpinnerHorizontal pageWaitSecond;
    private TitleSpinnerHorizontal frameRate;
    private TitleSpinnerHorizontal screenMode;

    private Button basicButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retaining the instance keeps these fields and the callback across configuration changes
        // instead of rebuilding the fragment.
        setRetainInstance(true);
        // Spinners are bound and the callback notified only on a fresh start, not when saved state
        // is being restored.
        if (savedInstanceState == null) {
            Integer bulletin = 1;

            Log.d("..................",
                    (String.format("WithGroupFragment InitialLoad bulletin %d", bulletin)));

            // 시작한다.
            InitialLoad();

            // By this point getView() is available for InitialLoad; afterwards the caller is
            // notified through ResponseRecord with a null record and 0.
            if (mainCallback != null) {
                Log.d("..................",
                        (String.format("WithGroupFragment InitialLoad bulletin %d", bulletin)));
                mainCallback.ResponseRecord(null, 0);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // The arguments may carry a WorkgroupParcelable under the key "bundle". When it is
        // present, it replaces any listener and intent type already given through setBundle.
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            WorkgroupParcelable parcelable = (WorkgroupParcelable) bundle.getParcelable("bundle");
            if (parcelable != null)
            {
                mainCallback = parcelable.mainCallback;
                nIntentType = parcelable.nIntentType;
            }
        }
        // Options come from the application object, so the spinners open on the last saved values
        // rather than the field initialisers.
        CommonVariables pVar = (CommonVariables) getContext().getApplicationContext();
        nVideoScreenType = pVar.m_nVideoScreenType;
        nVideoBackgroundType = pVar.m_nVideoBackgroundType;
        nVideoFrameRate = pVar.m_nVideoFrameRate;
        nVideoPageWaitMilliseconds = pVar.m_nVideoPageWaitMilliseconds;
        nVideoCaptureOrientation = pVar.m_nVideoCaptureOrientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.with_video_maker_option_layout, container,
                false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void basicSettings() {
        // Fields are reset before the spinners move, so the position lookups below use the
        // defaults: 10 fps becomes position 9 and 1000 ms becomes position 4.
        nVideoScreenType = 1;
        nVideoBackgroundType = 0;
        nVideoCaptureOrientation = 0;
        nVideoFrameRate = 10;
        nVideoPageWaitMilliseconds = 1000;

        videoTypeSpinner.getSpinner().setSelection(nVideoBackgroundType);
        screenSpinner.getSpinner().setSelection(nVideoScreenType);

        frameRate.getSpinner().setSelection(getVideoFramesPosition(nVideoFrameRate));
        screenMode.getSpinner().setSelection(nVideoCaptureOrientation);
        pageWaitSecond.getSpinner().setSelection(getVideoPageWaitPosition(nVideoPageWaitMilliseconds));

        // Saves the defaults straight from the fields, so they are written whether or not the
        // spinners have reported their new selections yet.
        setVideoOptions();
    }

    /**
     * The frame spinner lists 1 through 25 in order, so a rate maps to rate - 1, e.g. 10 fps is
     * position 9. A higher rate, such as the 30 fps the board's video options offer, is not
     * listed and falls back to the 10 fps entry.
     */
    private int getVideoFramesPosition(int nVideoFrames) {
        if (nVideoFrames > 25) {
            return 9;
        }
        return nVideoFrames - 1;
    }

    /**
     * Returns the position whose seconds value, scaled to milliseconds and truncated to int,
     * equals the argument; 1500 matches 1.5f at position 5.
     */
    private int getVideoPageWaitPosition(int nVideoPageWait) {
        int i;
        for (i = 0; i < waitSecondArray.length; i++) {
            if ((int) (waitSecondArray[i] * 1000) == nVideoPageWait) {
                return i;
            }
        }
        // not listed: fall back to the 1.0 second entry
        return 4;
    }

    /**
     * Finds each control in the inflated layout, titles it and fills its spinner, so it must run
     * after onCreateView. Each spinner's first selection comes from the fields loaded in onCreate.
     */
    protected void InitialLoad() {
        upperComment = (TextView) getView().findViewById(R.id.comment_textview);
        upperComment.setText(getString(R.string.ACTION_VIDEO_MAKE_MESSAGE));

        videoTypeSpinner = getView().findViewById(R.id.videotype_spinner);
        videoTypeSpinner.setTitle(getString(R.string.ACTION_VIDEO_TYPE_SIZE));
        setVideoTypeSpinner(videoTypeSpinner.getSpinner());

        screenSpinner = getView().findViewById(R.id.videosize_spinner);
        screenSpinner.setTitle(getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
        setServiceModeSpinner(screenSpinner.getSpinner());

        screenMode = getView().findViewById(R.id.screenmode_spinner);
        screenMode.setTitle(getString(R.string.TITLE_SCREEN_ORIENTATION_MODE));
        setScreenModeSpinner(screenMode.getSpinner());

        frameRate = getView().findViewById(R.id.frame_rate_spinner);
        frameRate.setTitle(getString(R.string.TITLE_FRAMES_PER_SECOND));
        setFrameRateSpinner(frameRate.getSpinner());

        pageWaitSecond = getView().findViewById(R.id.page_per_wait_spinner);
        pageWaitSecond.setTitle(getString(R.string.TITLE_PAGE_WAIT_SECOND_SECOND));
        setPageWaiteSecondSpinner(pageWaitSecond.getSpinner());

        basicButton = getView().findViewById(R.id.default_button);
        basicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                basicSettings();
            }
        });
    }

    /**
     * Lets the host ask whether setVideoOptions stored any changed value during this fragment's
     * life.
     */
    public boolean getOptionChanged() {
        return bOptionChnaged;
    }

    private void setFrameRateSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
        // The listener is attached before the adapter, so the selection made at the end is
        // reported back and converted to a rate again.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                setVideoFramesPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String s;
        StringBuffer sBuffer = new StringBuffer("");

        // Builds " 1, 2, … 25" and splits it on commas, giving 25 labels with a leading space;
        // label i shows rate i + 1.
        for (int i = 0; i < 25; i++) {
            if (i == 0) {
                s = String.format(" %d", i + 1);
            } else {
                s = String.format(", %d", i + 1);
            }
            sBuffer.append(s);
        }
        String[] types = sBuffer.toString().split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, types);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        // A stored rate above 25, such as 30, selects position 9, and when that selection is
        // reported the field becomes 10.
        spinner.setSelection(getVideoFramesPosition(nVideoFrameRate));

    }

    private void setPageWaiteSecondSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                setVideoPageWaitPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String s;
        StringBuffer sBuffer = new StringBuffer("");
        // One label per waitSecondArray entry, formatted to one decimal place, so 0.25 and 0.75
        // appear rounded.
        for (int i = 0; i < waitSecondArray.length; i++) {
            if (i == 0) {
                s = String.format(" %.1f %s", waitSecondArray[i],getString(R.string.TITLE_PERIOD_SECONDS));
            } else {
                s = String.format(", %.1f %s", waitSecondArray[i],getString(R.string.TITLE_PERIOD_SECONDS));
            }
            sBuffer.append(s);
        }
        // Split only at the ", " between labels, not at a locale's decimal comma such as "1,5".
        String[] types = sBuffer.toString().split(",(?= )");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, types);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(getVideoPageWaitPosition(nVideoPageWaitMilliseconds));
    }

    private void setScreenModeSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Orientation is stored as the position in the three-entry list built below, 0 to
                // 2.
                nVideoCaptureOrientation = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        String[] types = {getString(R.string.NONE_SELECT), getString(R.string.ANSWER_METHOD_WIDTH), getString(R.string.ANSWER_METHOD_HEIGHT)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, types);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(nVideoCaptureOrientation);
    }

    private void setServiceModeSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Screen type is a row index into VideoMakeControl.youTubeSizeArray, because the
                // labels are built from that array in the same order.
                nVideoScreenType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String s;
        StringBuffer sBuffer = new StringBuffer("");
        for (int i = 0; i < VideoMakeControl.youTubeSizeArray.length; i++) {
            if (i == 0) {
                // Columns [i][0] and [i][1] of each row form the two numbers of the label.
                s = String.format(" %d \u00D7 %dp", VideoMakeControl.youTubeSizeArray[i][0], VideoMakeControl.youTubeSizeArray[i][1]);
            } else {
                s = String.format(", %d \u00D7 %dp", VideoMakeControl.youTubeSizeArray[i][0], VideoMakeControl.youTubeSizeArray[i][1]);
            }
            sBuffer.append(s);
        }
        // A plain comma split works here because the %d labels contain no commas of their own.
        String[] types = sBuffer.toString().split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, types);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(nVideoScreenType);
    }

    /**
     * Alternative to the arguments parcelable. If this is called before onCreate and the arguments
     * hold a parcelable, onCreate overwrites both values.
     */
    public void setBundle(int nIntentFrom, SyncListener callback) {
        nIntentType = nIntentFrom;
        mainCallback = callback;
    }

    private void setVideoFramesPosition(int position) {
        // Position p means p + 1 fps, the inverse of getVideoFramesPosition for rates 1 to 25.
        nVideoFrameRate = position + 1;
    }

    private void setVideoOptions() {
        // Each option is compared with the application copy. Only when they differ is it saved
        // under its storage key, copied into the application object and flagged as changed; equal
        // values cause no write.
        CommonVariables pApp = (CommonVariables) getContext().getApplicationContext();

        if (pApp.m_nVideoBackgroundType != nVideoBackgroundType) {
            pApp.SetStorageEditInt("VideoBackgroundType", nVideoBackgroundType);
            pApp.m_nVideoBackgroundType = nVideoBackgroundType;
            bOptionChnaged = true;
        }
        if (pApp.m_nVideoScreenType != nVideoScreenType) {
            pApp.SetStorageEditInt("VideoScreenType", nVideoScreenType);
            pApp.m_nVideoScreenType = nVideoScreenType;
            bOptionChnaged = true;
        }
        if (pApp.m_nVideoFrameRate != nVideoFrameRate) {
            pApp.SetStorageEditInt("VideoFrameRate", nVideoFrameRate);
            pApp.m_nVideoFrameRate = nVideoFrameRate;
            bOptionChnaged = true;
        }
        if (pApp.m_nVideoPageWaitMilliseconds != nVideoPageWaitMilliseconds) {
            pApp.SetStorageEditInt("VideoPageWaitMilliseconds", nVideoPageWaitMilliseconds);
            pApp.m_nVideoPageWaitMilliseconds = nVideoPageWaitMilliseconds;
            bOptionChnaged = true;
        }

        if (pApp.m_nVideoCaptureOrientation != nVideoCaptureOrientation) {
            pApp.SetStorageEditInt("VideoCaptureOrientation", nVideoCaptureOrientation);
            pApp.m_nVideoCaptureOrientation = nVideoCaptureOrientation;
            bOptionChnaged = true;
        }

    }

    private void setVideoPageWaitPosition(int position) {
        // A position outside the array leaves the current wait unchanged; position 2 sets 500 ms.
        if (waitSecondArray.length > position) {
            nVideoPageWaitMilliseconds = (int) (waitSecondArray[position] * 1000);
        }
    }

    private void setVideoTypeSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Background type is the position in the two-entry list built below, 0 or 1.
                nVideoBackgroundType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String[] types = {getString(R.string.TITLE_VIDEO_SCREEN_CAPTURE), getString(R.string.TITLE_VIDEO_IMAGE_CAPTURE)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, types);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(nVideoBackgroundType);
    }
}
