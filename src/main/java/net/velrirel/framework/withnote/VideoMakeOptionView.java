/*
 * Shows a panel of video-making options and ties each choice to settings stored on the application
 * context, which is cast to CommonVariables. Each spinner takes its first selection from that
 * shared state. Each user selection writes back to the in-memory field and to storage through
 * SetStorageEditInt, but only when the value differs, and then raises a changed flag that the host
 * can read and reset. Confirm forwards to the listener the host registers. setupContinueCheck
 * shows the continue checkbox when numbered clips already exist in a folder.
 */
package net.velrirel.framework.withnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.ShapeMenuIcon;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.framework.eboard.controls.VideoMakeControl;
import net.velrirel.story.recorder.R;

/**
 * Needs a Context whose application context is a CommonVariables, and which is an Activity for
 * navigateSettings to work.
 */
public class VideoMakeOptionView extends FrameLayout {
	
	private Context	mContext = null;

	private TextView	upperComment;
	private Button		confrimButton;
	private Button		cancelButton;
	private TitleSpinnerHorizontal screenSpinner;
	private TitleSpinnerHorizontal videoTypeSpinner;
	private LinearLayout frameRateLayout;
	private TitleSpinnerHorizontal frameRateSpinner;
	private ShapeMenuIcon settingIcon;	
	private CheckBox continueCheckbox;

    private OnClickListener mClickListener;
    
	/**
	 * Set to true by setFrameType, setScreenType or setVideoType when they change a stored value;
	 * it is cleared only through setOptionChange.
	 */
	private boolean bOptionChnaged = false;

    public VideoMakeOptionView(Context context) {
        this(context, null);
    }

    public VideoMakeOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
        init();
    }

	/**
	 * Returns the position of nfps in frameRateArray. If the value is absent it falls back to the
	 * middle index, length/2, so with five rates an unknown value selects index 2.
	 */
	private int getFrameRate(int nfps) {
		int nRet =  VideoMakeControl.frameRateArray.length/2;
		for(int i = 0; i < VideoMakeControl.frameRateArray.length; i++) {
			if(VideoMakeControl.frameRateArray[i] == nfps) {
				nRet = i;
				break;
			}
		}
		Log.d("........", String.format("getFrameRate : %d %d", nfps, nRet));
		return nRet;
	}
	
	/**
	 * Each child must be looked up before its spinner is configured, so this runs only after init
	 * has inflated the layout. When a spinner later reports its initial selection, the setter sees
	 * the stored value and raises no flag. The exception is a frame rate that fell back to the
	 * middle index: it is then written and flagged.
	 */
	private void initComponent(View view) {
		upperComment = (TextView)view.findViewById(R.id.comment_textview);
		upperComment.setText(mContext.getString(R.string.ACTION_VIDEO_MAKE_MESSAGE));		

		continueCheckbox = (CheckBox)view.findViewById(R.id.continue_checkbox);
		continueCheckbox.setText(mContext.getString(R.string.TITLE_VIDEO_CONTINUE_OPTION));		
		
		videoTypeSpinner = (TitleSpinnerHorizontal)view.findViewById(R.id.videotype_spinner);
		videoTypeSpinner.setTitle(mContext.getString(R.string.ACTION_VIDEO_TYPE_SIZE));
		setVideoTypeSpinner(videoTypeSpinner.getSpinner());  

		screenSpinner = (TitleSpinnerHorizontal)view.findViewById(R.id.videosize_spinner);
		screenSpinner.setTitle(mContext.getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
		setServiceModeSpinner(screenSpinner.getSpinner());   
		
		frameRateLayout = (LinearLayout)view.findViewById(R.id.framerate_layout);
		frameRateSpinner = (TitleSpinnerHorizontal)view.findViewById(R.id.framerate_spinner);
		frameRateSpinner.setTitle(mContext.getString(R.string.ACTION_VIDEO_FRAME_RATE_SECOND));
		setServiceFrameSpinner(frameRateSpinner.getSpinner());  
		
		settingIcon = (ShapeMenuIcon)view.findViewById(R.id.setting_command);
		settingIcon.setImageResource(R.drawable.widget_bg_option_selector);
		settingIcon.SetText(mContext.getString(R.string.TITLE_MORE_DETAIL));
		settingIcon.SetTextColor(Color.BLACK);	
		settingIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateSettings();
			}
		});
		// The icon is set up with its listener but starts hidden, so navigateSettings only runs if
		// something makes it visible.
		settingIcon.setVisibility(View.GONE);
		
	}
	
	private void navigateSettings() {
		// The host Activity receives the result in onActivityResult under request code 9.
		Intent in = new Intent(mContext, VideoMakerOptionActivity.class);
		((Activity)mContext).startActivityForResult(in, 9);		
	}
	
	
	/**
	 * Unlike the other two setters, this stores the fps value itself, not the spinner position, so
	 * getFrameRate is needed to map it back to an index.
	 */
	private void setFrameType(int nType) {
		CommonVariables common = (CommonVariables)mContext.getApplicationContext();
		if(common.m_nVideoFrameRate != nType) {
			common.SetStorageEditInt("VideoFrameRate", nType);
			common.m_nVideoFrameRate = nType;	
			bOptionChnaged = true;
		}
		Log.d("........", String.format("setFrameType : %d %d", nType, common.m_nVideoFrameRate) + ":" +bOptionChnaged);
	}

	private void setScreenType(int nType) {
		CommonVariables common = (CommonVariables)mContext.getApplicationContext();
		if(common.m_nVideoScreenType != nType) {
			common.SetStorageEditInt("VideoScreenType", nType);
			common.m_nVideoScreenType = nType;	
			bOptionChnaged = true;
		}
	}
	
	private void setServiceFrameSpinner(Spinner spinner) {
		spinner.setPrompt(mContext.getString(R.string.ACTION_VIDEO_FRAME_RATE_SECOND));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
						setFrameType(VideoMakeControl.frameRateArray[position]);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	
		// Builds a comma-joined label string and splits it back into one label per rate. For rates
		// 15 and 30 this gives "15 fps,30 fps", then ["15 fps", "30 fps"], so label positions
		// match array indices.
		String strFrameRate = "";
		for(int i = 0; i < VideoMakeControl.frameRateArray.length; i++) {
			strFrameRate += i==0  ? String.format("%d fps", VideoMakeControl.frameRateArray[i]) : String.format(",%d fps", VideoMakeControl.frameRateArray[i]);
		}
		String[] titles = strFrameRate.split(",");
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, titles);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(spinnerArrayAdapter);			
		
		CommonVariables common = (CommonVariables)mContext.getApplicationContext();
		// Turns the stored fps into a spinner position, falling back to the middle entry.
		spinner.setSelection(getFrameRate(common.m_nVideoFrameRate));
	}
	
	private void setServiceModeSpinner(Spinner spinner) {
		spinner.setPrompt(mContext.getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
						setScreenType(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	
		// Later entries are joined with ", ", so after the split each label begins with a space;
		// the first label also gets a leading space to match. For {1280, 720} the label is " 1280
		// × 720p".
		String strModeTab = "";
		for(int i = 0; i < VideoMakeControl.youTubeSizeArray.length; i++) {
			strModeTab += i==0  ? String.format(" %d × %dp", VideoMakeControl.youTubeSizeArray[i][0], VideoMakeControl.youTubeSizeArray[i][1]) : String.format(", %d × %dp", VideoMakeControl.youTubeSizeArray[i][0], VideoMakeControl.youTubeSizeArray[i][1]);
		}
		String[] titles = strModeTab.split(",");
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, titles);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(spinnerArrayAdapter);			
		CommonVariables common = (CommonVariables)mContext.getApplicationContext();
		// The stored screen type is used directly as the position, so it is expected to be a valid
		// index into youTubeSizeArray.
		spinner.setSelection(common.m_nVideoScreenType);
	}
	
	private void setVideoType(int nType) {
		CommonVariables common = (CommonVariables)mContext.getApplicationContext();
		if(common.m_nVideoBackgroundType != nType) {
			common.SetStorageEditInt("VideoBackgroundType", nType);
			common.m_nVideoBackgroundType = nType;	
			bOptionChnaged = true;
		}
	}

	private void setVideoTypeSpinner(Spinner spinner) {
		spinner.setPrompt(mContext.getString(R.string.ACTION_VIDEO_SCREEN_SIZE));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setVideoType(position);
				
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Position 0 is screen capture and position 1 is image capture; that position is the value
		// setVideoType stores.
		String[] headerStrings = {mContext.getString(R.string.TITLE_VIDEO_SCREEN_CAPTURE), mContext.getString(R.string.TITLE_VIDEO_IMAGE_CAPTURE)};
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, headerStrings);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(spinnerArrayAdapter);			
		CommonVariables common = (CommonVariables)mContext.getApplicationContext();
		spinner.setSelection(common.m_nVideoBackgroundType);
	}

    /**
     * Inflating with attachToRoot true makes the layout's views children of this frame, which is
     * why initComponent can search this for them.
     */
    protected void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_video_maker_frame_layout, this, true);
        
        initComponent(this);
    }   

    public void setClickListner(OnClickListener listener) {
    	mClickListener = listener;
    }
    
    /**
     * Takes a View so it can serve as a click handler; it does nothing when no listener has been
     * registered.
     */
    public void Confirm(View view) {
		if(mClickListener != null) {
			mClickListener.onClick(view);
		}
    }

	public boolean getContinueCheck() {
		return continueCheckbox.isChecked();
	}
	
	public boolean getOptionChanged() {
		return bOptionChnaged;
	}
	
	/**
	 * Lets the host clear the flag, for example after it has acted on the changed settings.
	 */
	public void setOptionChange(boolean bChanged) {
		bOptionChnaged = bChanged;
	}
	
	// Offers to continue when frame clips from an earlier recording exist in the folder.
	public void setupContinueCheck(String strPath) {
		// Counts consecutive clips frame0.mp4, frame1.mp4 and so on, stopping at the first missing
		// file or at 1000. If frame0 and frame1 exist but frame2 does not, nCount is 2.
		int nCount = 0;
		while(nCount < 1000) {
			String strFilename = String.format("%s/frame%d.mp4", strPath, nCount);
			File file = new File(strFilename);
			if(file.exists() == false)
				break;
			nCount++;
		}
		// When no clip exists, the checkbox keeps its previous visibility and checked state; this
		// method only ever turns it on.
		if(nCount > 0) {
			continueCheckbox.setChecked(true);
			continueCheckbox.setVisibility(View.VISIBLE);
		}
	}
	
}
