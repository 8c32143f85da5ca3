/*
 * Combines a media playback bar and a page navigation bar in one inflated layout, and drives an
 * Android MediaPlayer from a local file or from a cache file filled by a background download.
 * initMedia either opens the file at once or starts a FileDownloadTask. That task's progress
 * messages reach progressHandler, which opens the cache file and starts or pauses playback once
 * enough has arrived. While playing, progressUpdater reposts itself every 100 ms to refresh the
 * time labels and the seek bar. State changes go out as Messages: numbered position and duration
 * events to the callback handler, and MenuCommand codes to the menu handler, both optional and set
 * after construction.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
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

import androidx.viewpager.widget.ViewPager;

import app.file.MediaTimeHelper;
import app.transfer.FileDownloadTask;
import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;
import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.indicator.CircleIndicator;

public class DrawingPlayerMenuControl extends LinearLayout {
		
	/**
	 * Converts between player milliseconds and seek bar progress, and formats times for the two
	 * time labels.
	 */
	private MediaTimeHelper timeHelper;
	private MediaPlayer mediaPlayer;
	private String fileName;
	private File mediaFile;

	/**
	 * Non-null only after prepareMedia set a data source from it without a caught failure;
	 * openMedia and progressHandler use that as the test for ready media.
	 */
	private FileInputStream mediaStream;

	private FileTransferProgressControl fileTransferControl;
	private FrameLayout mediaControlLayout;
	private LinearLayout menuLayout;
	private FrameLayout pageFrameLayout;
	private LinearLayout pageMenuLayout;
	private TextView durationView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ShapeIcon startIcon;
	private ShapeIcon thumbnailIcon;
	private ShapeIcon expandIcon;
	private ShapeIcon stopIcon;
	private ShapeIcon pageThumbnailIcon;
	private ShapeIcon pageExpandIcon;
    private SeekBar pageSeekBar;
    private TextView pageDivideView;
	private CircleIndicator circleIndicator;

	/**
	 * The state the user asked for (START, PAUSE or CLOSE), kept apart from
	 * mediaPlayer.isPlaying(); the start icon toggle and the download handler decide from it.
	 */
	private PlaybackAction playStatus;
	/**
	 * Set to START when a seek drag begins during playback so that onStopTrackingTouch restarts
	 * playback, then set back to CLOSE.
	 */
	private PlaybackAction seekResumeStatus = PlaybackAction.CLOSE;
	private Handler callbackHandler;
	private Handler menuCallbackHandler;
	
	private FileDownloadTask downloadTask;
	
	/**
	 * Initial max of both seek bars; setMaxPage later replaces the page bar's max. The media bar's
	 * onProgressChanged divides by a literal 100, which matches this value.
	 */
	private int seekMax = 100;	
	/**
	 * Read only by progressHandler: when true, downloaded media starts playing as soon as it
	 * opens; when false it opens paused.
	 */
	private boolean autoPlay = false;
	    			

    public DrawingPlayerMenuControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        playStatus = PlaybackAction.CLOSE;
        initViews();
    }        
    
    private void resetPageProgress() {
    	pageSeekBar.setProgress(0);
    }

    private void closeMediaStream() {
    	if (mediaStream == null)
    		return;
    	try {
    		mediaStream.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	// Nulled even when close fails, so null always means no open stream.
    	mediaStream = null;
    }
    
	/**
	 * Posts eventId with the value truncated to int in arg1; with no callback handler set the
	 * event is dropped.
	 */
	private void sendProgressMessage(int eventId, long progressValue) {
		if (callbackHandler == null)
			return;

		Message msg = callbackHandler.obtainMessage();
		msg.what = eventId;
		msg.arg1 = (int) progressValue;
		
		callbackHandler.sendMessage(msg);
	}
	
	/**
	 * Same delivery rule as sendProgressMessage, for MenuCommand codes with two int arguments.
	 */
	private void sendMenuCommand(int command,  int arg1, int arg2) {
		if (menuCallbackHandler == null)
			return;
		
		Log.d(".................", String.format("onProgressChanged MenuCommand %d", arg1));		
		Message msg = menuCallbackHandler.obtainMessage();
		msg.what = command;
		msg.arg1 = arg1;
		msg.arg2= arg2;		
		
		menuCallbackHandler.sendMessage(msg);
	}
	
	/**
	 * Shows the page 1-based over the page count (bar max + 1), e.g. progress 0 with max 11 gives
	 * "1/12".
	 */
	private void setCurrentPageText(int currentPage) {
    	String whole = String.format("%d/%d", currentPage + 1, pageSeekBar.getMax() + 1);
    	pageDivideView.setText(whole);
    }    
    
    /**
     * Returns whether the player was already playing and calls start only when it was not. Unlike
     * startPlayback it neither changes playStatus nor schedules progress updates.
     */
    public boolean resumePlayback() {
		if (mediaPlayer == null)
			return false;

		boolean isPlaying = mediaPlayer.isPlaying();
		
		if (isPlaying == false) {
			mediaPlayer.start();			
		}
				
		return isPlaying;
    }    

    /**
     * Pauses then stops a playing player and returns whether it was playing. A stopped MediaPlayer
     * must be prepared again, as prepareMedia does, before start can work.
     */
    public boolean stopPlayback() {
		if (mediaPlayer == null)
			return false;
		
		boolean isPlaying = mediaPlayer.isPlaying();
		
		if (isPlaying) {
			mediaPlayer.pause();      	    
			mediaPlayer.stop();
		}
		
		return isPlaying;
    }
     
    /**
     * Only pauses the player, so a later startPlayback resumes from the same position.
     */
    public void pausePlayback() {
    	playStatus = PlaybackAction.PAUSE;
    	startIcon.setImageResource(R.drawable.start_icon);				
    	pauseIfPlaying();
    	
    	sendMenuCommand(MenuCommand.PAUSE, 0,0);
    }
    
	/**
	 * reset returns the player to the idle state that setDataSource requires, and the previous
	 * stream is closed before a new one opens. Each caught failure closes the new stream, leaving
	 * mediaStream null for the caller to test.
	 */
	public void prepareMedia(int startPoint) {
		if (mediaPlayer == null)
			return;
		
		try {
            mediaPlayer.reset();
            closeMediaStream();
            mediaStream = new FileInputStream(mediaFile);
            mediaPlayer.setDataSource(mediaStream.getFD());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);               
        
            Log.d("..............", String.format("DOWNLOAD DURATION START Drawing.... %d %d",mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));            
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			closeMediaStream();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			closeMediaStream();
		} catch (IOException e) {
			e.printStackTrace();
			closeMediaStream();
		}
	}
  
	/**
	 * Moves the bar first and reads it back, so the seek uses the bar's clamped value; a value
	 * above the max seeks to the position of the max. Then it reports the duration as event 258
	 * and restarts the progress loop.
	 */
	public void seekToProgress(int progressValue) {
		seekBar.setProgress(progressValue);
		
		int duration = mediaPlayer.getDuration();
		int msec = timeHelper.toPosition(seekBar.getProgress(), duration);
		mediaPlayer.seekTo(msec);
		
		sendProgressMessage(258, getEstimate());        
        scheduleProgressUpdate(); 
   }

	/**
	 * A null or empty name picks the shared download cache file and returns false while it does
	 * not exist yet. Any other name is only stored. Both paths reset playStatus to CLOSE and
	 * prepare from mediaFile, and return false when the media could not be prepared.
	 */
	public boolean openMedia(String fileName) {	
		if (StringUtils.isEmpty(fileName)) {
			Log.d("..........", String.format("DOWNLOAD..setPlay -> %s", fileName));
			
			mediaFile = new File (getContext().getCacheDir(), "playingMedia.dat");			
			boolean exists = mediaFile.exists();
			if (exists == false)
				return false;
		}
		else {
			Log.d("..........", String.format("FILENAME PLAYER.. %s", this.fileName));
			this.fileName = fileName;
		}
		
		playStatus = PlaybackAction.CLOSE;
		prepareMedia(0);
		return mediaStream != null;
	}
	
	 /**
	  * Marks START, flips the icon to pause, starts the player and begins the 100 ms progress
	  * loop; the menu handler receives PLAY with the current position in arg1.
	  */
	 public void startPlayback() {
		if (mediaPlayer == null)
			return ;
			
		playStatus = PlaybackAction.START;
		startIcon.setImageResource(R.drawable.pause_icon);
		mediaPlayer.start();        
		seekBar.postDelayed(progressUpdater, 100);	
		sendMenuCommand(MenuCommand.PLAY, mediaPlayer.getCurrentPosition(), 0);
	}
	
    /**
     * Ends playback rather than pausing: stopPlayback stops the player, so unlike after
     * pausePlayback a later start needs prepareMedia first. The completion listener calls this.
     */
    public void pauseByUser() {
    	playStatus = PlaybackAction.PAUSE;
    	startIcon.setImageResource(R.drawable.start_icon);
    	stopPlayback();    	    	
    	sendMenuCommand(MenuCommand.PAUSE, 0,0);
    }   
        
    public void scheduleProgressUpdate() {
    	seekBar.postDelayed(progressUpdater, 100);
    }
    
    /**
     * Runs on the UI thread through seekBar.postDelayed. It copies mediaPlayer into a local, so
     * after releasePlayer the next tick ends the loop. Each tick sends event 257 with the position
     * in ms. The loop reposts while the player plays; the first tick that finds it stopped sends
     * PLAY_STOPPED with that position and ends.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			MediaPlayer player = mediaPlayer;
			if (player == null)
				return;
			
			long duration = player.getDuration();
			long currentTime = player.getCurrentPosition();
			
	    	durationView.setText("" + timeHelper.formatTime(duration));
	    	currentTimeView.setText("" + timeHelper.formatTime(currentTime));
	    	
	    	int progressValue = timeHelper.toProgress(currentTime, duration);	    	
	    	seekBar.setProgress(progressValue);	
	    	
	    	sendProgressMessage(257, currentTime);	    	
	    	
	    	if (true == player.isPlaying())
	    		seekBar.postDelayed(progressUpdater, 100);
	    	else {
	    		sendMenuCommand(MenuCommand.PLAY_STOPPED, (int)currentTime, 0);
	    	}
		}    	
    };
    
	/**
	 * Runs from the constructor and assigns every view field and the player, which most methods
	 * then use without null checks.
	 */
	protected void initViews() {     
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_eboard_play_menu_layout, this, true);
        
        Log.d("..........", String.format("INIT %d", 1));

        float dp = 42;        
        Resources r = getResources();
        // 42 dp converted for the screen density, used as the width of each icon in both bars; at
        // density 2.0 this gives 84 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

        mediaControlLayout = (FrameLayout)findViewById(ViewIds.frame_layout);
        menuLayout = (LinearLayout)findViewById(ViewIds.menu_layout);
        
        startIcon = (ShapeIcon)findViewById(ViewIds.start_icon);
        startIcon.setImageResource(R.drawable.start_icon);
        startIcon.setLayoutParams(new LinearLayout.LayoutParams(px, LayoutParams.MATCH_PARENT));
        startIcon.setOnClickListener(new View.OnClickListener() {                   
            @Override
            public void onClick(View arg0) {            	
            	// Toggles by playStatus rather than by the player's actual state, so after
            	// completion, which sets PAUSE, a tap starts playback again.
            	boolean playing = playStatus == PlaybackAction.START;
            	
            	if (true != playing) {
            		startPlayback();                
            	}
            	else {
            		 pausePlayback();
            	}
            }
        });   
        
        Log.d("..........", String.format("INIT %d", 12));

        thumbnailIcon = (ShapeIcon)findViewById(ViewIds.thumnail_icon);
        thumbnailIcon.setImageResource(R.drawable.gd_action_bar_popup);
        thumbnailIcon.setLayoutParams(new LinearLayout.LayoutParams(px, LayoutParams.MATCH_PARENT));
        thumbnailIcon.SetText("Thumbnail");
   
        expandIcon = (ShapeIcon)findViewById(ViewIds.expand_icon);
        expandIcon.setImageResource(R.drawable.expand_arrow);
        expandIcon.setLayoutParams(new LinearLayout.LayoutParams(px, LayoutParams.MATCH_PARENT));
        
        float iconPx = 32;        
        // 32 dp icon size for both expand icons, e.g. 64 px at density 2.0.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconPx, r.getDisplayMetrics());
        expandIcon.setIconSize(iconSize, iconSize);
        
        currentTimeView = (TextView)findViewById(ViewIds.currentView);
    	durationView = (TextView)findViewById(ViewIds.durationView);    	
        seekBar = (SeekBar)findViewById(ViewIds.seek_bar);    
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {    
				// Seeks once to the released position, restarts the progress loop, and resumes
				// only if the drag began while playing.
				if (mediaFile != null && mediaPlayer != null) {
	                int duration = mediaPlayer.getDuration();					
					int msec = timeHelper.toPosition(seekBar.getProgress(), duration);
					
					Log.d(".................", String.format("...onProgressChanged %d %d", duration, msec));	
					mediaPlayer.seekTo(msec);
					Log.d(".................", String.format("...2onProgressChanged %d %d", duration, msec));	 
					
					scheduleProgressUpdate();					
					Log.d(".................", String.format("...3onProgressChanged %d %d", duration, msec));
					
		            if (seekResumeStatus == PlaybackAction.START) {
		            	seekResumeStatus = PlaybackAction.CLOSE;
		            	startPlayback();
		            }          
		            Log.d(".................", String.format("...4onProgressChanged %d %d", duration, msec));					
				}	
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
	            // Pausing for the drag stops progressUpdater from rescheduling, so it no longer
	            // moves the bar under the finger.
	            if (playStatus == PlaybackAction.START) {
	            	seekResumeStatus = PlaybackAction.START;
	            	pausePlayback();
	            }
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags act, so setProgress calls from progressUpdater do not feed back
				// into the player. Event 261 carries the new position; a 200000 ms duration at
				// progress 25 gives 50000.
				if (fromUser) {
					mediaPlayer.seekTo(timeHelper.toPosition(progress, mediaPlayer.getDuration()));
					
					int duration = mediaPlayer.getDuration();
					long newPosition = (duration * progress) / 100;
					sendProgressMessage(261, newPosition);
				}
			}
		});    
        seekBar.setProgress(0);
        seekBar.setMax(seekMax);	
        
        ////////////////////////////////  PAGE CONTROL ////////////////////////////////////////////
        
        pageFrameLayout = (FrameLayout)findViewById(ViewIds.page_frame_layout);
        pageMenuLayout = (LinearLayout)findViewById(ViewIds.page_menu_layout);
        
        stopIcon = (ShapeIcon)findViewById(ViewIds.stop_icon);
        stopIcon.setImageResource(R.drawable.stop_icon);
        stopIcon.setLayoutParams(new LinearLayout.LayoutParams(px, LayoutParams.MATCH_PARENT));
        stopIcon.setOnClickListener(new View.OnClickListener() {                   
            @Override
            public void onClick(View arg0) {            	
            	// Rewinds the page bar to the first page; when that changes the progress, its
            	// listener updates the page text and sends CONTENT_CHANGED.
            	resetPageProgress();
            }
        });
        stopIcon.SetText("Start");
	        
	    pageThumbnailIcon = (ShapeIcon)findViewById(ViewIds.page_thumnail_icon);
	    pageThumbnailIcon.setImageResource(R.drawable.gd_action_bar_popup);
	    pageThumbnailIcon.setLayoutParams(new LinearLayout.LayoutParams(px, LayoutParams.MATCH_PARENT));
	    pageThumbnailIcon.SetText("Thumbnail");
   
        pageExpandIcon = (ShapeIcon)findViewById(ViewIds.page_expand_icon);
        pageExpandIcon.setImageResource(R.drawable.expand_arrow);
        pageExpandIcon.setLayoutParams(new LinearLayout.LayoutParams(px, LayoutParams.MATCH_PARENT));
        pageExpandIcon.SetText("Expand");
        pageExpandIcon.setIconSize(iconSize, iconSize);

        pageSeekBar = (SeekBar)findViewById(ViewIds.page_seek_bar);    
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {    
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires for user drags and for setProgress calls alike, so setCurrentPage also
				// sends CONTENT_CHANGED with ThumbnailPopup.defaultSlot in arg1 and the 0-based
				// page in arg2.
				setCurrentPageText(progress);
				sendMenuCommand(MenuCommand.CONTENT_CHANGED, ThumbnailPopup.defaultSlot, progress);
			}
		});        

        pageDivideView = (TextView)findViewById(ViewIds.page_divideView);
        circleIndicator = (CircleIndicator)findViewById(ViewIds.circle_indicator);
        
        pageSeekBar.setProgress(0);
        pageSeekBar.setMax(seekMax);         
        
        /////////////////   Layout Control ////////////////////////////
                
        Log.d("..........", String.format("INIT %d", 14));
				
        
        fileTransferControl = (FileTransferProgressControl)findViewById(ViewIds.file_transfer_control);
		fileTransferControl.setVisibility(INVISIBLE);
        // The player is created once here; releasePlayer nulls it and nothing here creates
        // another, so the null-guarded methods then do nothing.
        mediaPlayer = new MediaPlayer();
        // On natural completion it ends playback through pauseByUser and reports the full duration
        // as event 259.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
				 Log.d("..........", String.format("MEDIA TERMINATE %d", 1));
				 pauseByUser();
		         sendProgressMessage(259, mp.getDuration());
			}
		});
        timeHelper = new MediaTimeHelper();																									
        // Starts with the page bar shown and the media bar hidden; progressHandler swaps them when
        // downloaded media opens.
        setMediaMenuControl(false);
      }
	
	/**
	 * Returns true only when fileName already exists and was opened. Otherwise any old cache file
	 * is deleted, and with a URL a download into it starts, so playback begins later from
	 * progressHandler.
	 */
	public boolean initMedia(String fileName, String url, boolean autoPlay) {
		this.fileName = fileName;
        this.autoPlay = autoPlay;
        
        Log.d("..........", String.format("INITPLAY FILENAME.. %s", fileName));
		
		mediaFile = new File (this.fileName);
        if (!mediaFile.exists()) {
        	File cacheFile = new File (getContext().getCacheDir(), "playingMedia.dat");			
        	
        	if (cacheFile.exists())
        		cacheFile.delete();
        	
        	if (StringUtils.isEmpty(url) == false) {
        		downloadTask = new FileDownloadTask(cacheFile, progressHandler);
        		Log.d("#############", String.format("DOWNLOAD PROGRESS  %s -> %s -> %s ###########", fileName ,fileName, url));
        		downloadTask.execute(url, fileName);        		
        	}
        	else {
        		openMedia(null);
        	}

        	return false;
        }
        else {
           	Log.d("..........", String.format("FILENAME PLAYER.. %s", fileName));

           	openMedia(fileName);
           	return true;
        }
	}
	
	//Handler that receives messages from the thread
    public final Handler progressHandler = new Handler() {
    	

        // Receives download progress on the main thread, and arg1 becomes the seek bar's secondary
        // progress. A message with arg2 above 120 while no stream is open switches to the media
        // bar and opens the cache file. It then starts playback or shows the media paused per
        // autoPlay, unless the user already paused. Later messages restart a player that is not
        // playing, again only when the user has not paused.
        public void handleMessage(Message msg) {
        	Log.d("#############", String.format("DOWNLOAD HANDER  %d -> %d -> %d ###########", msg.arg1, msg.arg2, 120));
        	
        	seekBar.setSecondaryProgress(msg.arg1);        	
        	
        	if (mediaStream == null && msg.arg2 > 120) {
            	Log.d("#############", String.format("DOWNLOAD START PALY  %d -> %d ###########", msg.arg1, msg.arg2));

            	setMediaMenuControl(true);
            	if (openMedia(null)) {
            		if (playStatus != PlaybackAction.PAUSE) {
                		if (autoPlay == false) {
                        	// Runs one progress tick so the labels show the duration although
                        	// playback stays paused.
                        	seekBar.postDelayed(progressUpdater, 100);	
                			pausePlayback();                    			
                    	}
            			else {
                			startPlayback();        
            			}        			
            		}
            	}
        	}
        	else if (mediaPlayer != null){
            	Log.d("#############", String.format("DOWNLOAD PALY  %d -> %d ###########", msg.arg1, msg.arg2));
    			if (mediaPlayer.isPlaying() == false && playStatus != PlaybackAction.PAUSE) {
            		startPlayback();
    				
    			}
        	}        	
        	
        	String enable = msg.what > 0 ? "Disable" : "Enable";
        	Log.d("............", String.format("BOUNCE SET %d -> %s", msg.what, enable));
        }
    };	

	
	/**
	 * Cancels the download if one was started, then reports the duration as event 258 and stops
	 * the player.
	 */
	public void cancelDownload() {
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}

		sendProgressMessage(258, getEstimate());        
		stopPlayback();
	}

	/**
	 * Unlike stopPlayback this only pauses, so start can resume without preparing again; returns
	 * whether it was playing.
	 */
	public boolean pauseIfPlaying() {
		if (mediaPlayer == null)
			return false;
				
		boolean isPlaying = mediaPlayer.isPlaying();
		if (isPlaying) {			
			mediaPlayer.pause();
		}		
		return isPlaying;
	}
	
	/**
	 * After this, each method that checks mediaPlayer for null returns early; the stream is closed
	 * after the release.
	 */
	public void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()){
				mediaPlayer.pause();      	    
				mediaPlayer.stop();
			}
			
            mediaPlayer.release();
            mediaPlayer = null;            
            closeMediaStream();
            Log.d("............", String.format("RELASE %d", 1));	
		}
		Log.d("............", String.format("RELASE %d", 1));
	}
	
    /**
     * Sets the page bar only when the page differs, while the circle indicator is told the page
     * every time.
     */
    public void setCurrentPage(int currentPage) {
    	if (pageSeekBar.getProgress() != currentPage)
    		pageSeekBar.setProgress(currentPage);
		circleIndicator.setPageSelected(currentPage);
    }	

    /**
     * Converts a page count to the 0-based bar max: 12 pages give max 11, which setCurrentPageText
     * shows as n/12. Counts of 0 or less are ignored.
     */
    public void setMaxPage(int maxPage) {
    	if (maxPage > 0 && maxPage - 1 != pageSeekBar.getMax()) {
    		pageSeekBar.setMax(maxPage - 1);
    	}
    }
    
    public void setExpandVisible(int visible) {
    	expandIcon.setVisibility(visible);    	    	
    }
        
	public void setExpandMenu(boolean pageMenu) {
    	int imageId = pageMenu ? R.drawable.collapse_arrow : R.drawable.expand_arrow;
    	expandIcon.setImageResource(imageId);
    	pageExpandIcon.setImageResource(imageId);
    }
	
	public void setIndicatorViewPager(ViewPager pager) {
		circleIndicator.setViewPager(pager);
	}
    
	public void setCallbackHandler(Handler handler) {
		this.callbackHandler = handler;
	}
  
	public void setCallbackMenuHandler(Handler handler) {
		this.menuCallbackHandler = handler;
	}
	
	/**
	 * Shows exactly one of the two bars: the media bar when true, the page bar otherwise.
	 */
	public void setMediaMenuControl(boolean isMediaControl) {

		int visibility = isMediaControl ? View.VISIBLE : View.INVISIBLE;
		mediaControlLayout.setVisibility(visibility);
		
		visibility = isMediaControl ? View.INVISIBLE : View.VISIBLE;
		pageFrameLayout.setVisibility(visibility);		
	}

	/**
	 * Negative positions are ignored. The ms position is scaled to bar progress against
	 * getEstimate, and seekToProgress converts that back, so the seek lands on the position the
	 * bar value maps to.
	 */
	public void setSeekPosition(int seekPosition) {
		if(seekPosition < 0)
			return;
		
		int progressValue = timeHelper.toProgress(seekPosition, getEstimate());
		
		Log.d(".......", String.format("SEEK POSITION : %d %d %d", progressValue, seekPosition, seekBar.getMax()));
        seekToProgress(progressValue);
	}

	/**
	 * Positions beyond 24 h (86400000 ms) count as 0 before the offset is added; 5000 ms with
	 * offset 200 gives 5200.
	 */
	public int getCurrentPositionOffset(int offset) {
		if(mediaPlayer == null)
			return 0;
		
		int current = mediaPlayer.getCurrentPosition();
		if (current > 24 * 60 * 60 * 1000)
			current = 0;
		
		return current + offset;
	}

	/**
	 * Returns 0 with no player, otherwise the player's duration in ms widened to long.
	 */
	public long getEstimate() {
		
		if (mediaPlayer == null)
			return 0;
		
		int duration = mediaPlayer.getDuration();
        
        // Durations over a day are treated as unknown
        if (duration > 24 * 60 * 60 * 1000)
        	duration = 0;	        
	
        return duration;
	}
    
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

    /**
     * True while the media bar, not the page bar, is showing.
     */
    public boolean isMediaControlVisible() {
    	return mediaControlLayout.getVisibility() == View.VISIBLE;
    }

	public ShapeIcon getExpandView() {
		return expandIcon;
	}

    public ShapeIcon getExpandPageView() {
		return pageExpandIcon;
	}


	public ShapeIcon getThumbnailView() {
		return thumbnailIcon;
	}    

	public ShapeIcon getThumbnailPageView() {
		return pageThumbnailIcon;
	}
	
	public SeekBar getSeekPageBar() {
		return pageSeekBar;
	}
	
	public PlaybackAction getPlayStatus() {
		return playStatus;
	}
}
