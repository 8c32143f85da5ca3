/*
 * A FrameLayout that plays back a drawing document, showing one page view per ViewPager page under
 * an audio and menu bar. InitLoad must run first, because it creates the DrawingFile manager and
 * the first page view, and every load path reads manager. contentsInitial and contentInitial
 * either call contentsLoad at once, when the .pad file is already on disk, or start a
 * FileDownloadTask whose downloadHandler calls contentsLoad(true) once the download reaches 100.
 * contentsLoad fills the manager, builds or reuses one ScreenCaptureView per page, starts the
 * audio and selects page 0 through setPageChanged. setPageChanged moves the live canvas from the
 * old drawer to the newly selected view. Several Handlers route events: callbackMenuHandler serves
 * menu and page commands, callbackHandler locks and unlocks swiping, and progressHandler receives
 * rendered PDF pages, while saveAttachments and GetAttachments build mail attachments from the
 * files in szDrawingPathname.
 */
package net.velrirel.framework.eboard.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.file.FileUtils;
import app.file.LayoutUtils;
import app.transfer.FileDownloadTask;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.mail.activesync.Attachment;
import app.mail.activesync.AttachmentType;
import app.mail.activesync.Message2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.velrirel.eboard.DrawView;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.controls.DrawingPlayerMenuControl;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.eboard.controls.ThumbnailPopup;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.eboard.ContentPageView;
import net.velrirel.framework.eboard.DrawingCanvasLayout;
import net.velrirel.framework.media.PdfPageRenderTask;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.StringResources;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class DrawingContentPlayerControl extends FrameLayout {

	/**
	 * Its adapter, pagerAdapter, owns the page views. Pager indexes are the same as the indexes
	 * into manager.pages, and the loops below rely on that.
	 */
	private DrawingViewPager mViewPager;
	private RestProgressBar restProgress;
	/**
	 * Shared menu and audio bar. It sends commands to callbackMenuHandler and forwards media
	 * events to the callbackHandler of the active page view.
	 */
	private DrawingPlayerMenuControl audioPlayer;
	/**
	 * Built the first time moreThumbnail runs, then reused. resetLoad dismisses it and sets it
	 * back to null, which makes the next call build it again from the current pages.
	 */
	private ThumbnailPopup popupAction;
	private DrawingPagerAdapter pagerAdapter;
	private int nPageSelected = 0;
	/**
	 * Index of the page whose view is drawer. It is set to -1 before setPageChanged(0) so that the
	 * equality test there does not skip page 0.
	 */
	private int currentPage = 0;
	/**
	 * Flipped by setActionBarVisible to the opposite of the value it applied. Passing it back
	 * later therefore toggles the bar.
	 */
	private boolean bActionbarShow = false;
	/**
	 * Last status reported through callbackMenuHandler. setPageChanged checks it for
	 * STATUS_LOCATION to decide how to redraw a newly shown page.
	 */
	private int nDrawingStatus = MenuCommand.STATUS_IDLE;
	private boolean bActionbarAction = false;
    private int screenWidth, screenHeight;
	private boolean bExpanded = false;
	/**
	 * Set by Release so that a second Release call returns at once.
	 */
	private boolean bDestroyReady = false;
	private boolean bAutoPlay = true;
    /**
     * Directory that holds the .pad, .mp3 and .jpg files and the page files. Attachments are built
     * from files found here.
     */
    private String szDrawingPathname = BasicApplication.getStorageFilename("Temporary");
    private String szServiceName = CommonVariables.DEFAULT_BULLETIN_SERVICE;
    
	/**
	 * Host handler set by setCallbackHandler. commandPlayer drops clicks while it is null.
	 */
	private Handler expandHandler;
	
	// Drawing
	private ScreenCaptureView drawer;
	/**
	 * Page list and file I/O for the drawing. InitLoad and resetLoad create it, and most other
	 * methods dereference it without a null check.
	 */
	private DrawingFile manager;
	private String szBulletinID, szMediaUID;
	/**
	 * Full paths of the drawing and its audio, built by contentsInitial, contentInitial,
	 * contentsLoad and resetLoad.
	 */
	private String drawingFilename, audioFilename;
	
	// Activity Setting
	private int statusBarHeight = 50;
    private int navigateBarHeight = 0;
	
	// Control
    private FrameLayout menuLayout;
    private FrameLayout commandLayout;

    private ImageView moreView;
    private ImageView closeView;

	// PAGE
	private int pageBackground = NONE_BACKGROUND;
	
    /**
     * Size limit passed to every setImage and setContentBitmap call on a page.
     */
    public final int THUMBNAIL_SIZE = ImageUtils.maxDimension;
    /**
     * Modes for adoptBackground: NONE appends a blank page, CREATE appends a page with the image,
     * and SELECT puts the image on the current page.
     */
    public static int NONE_BACKGROUND = 0, SELECT_BACKGROUND = 1, CREATE_BACKGROUND = 2;

    private Message2 bulletinRecord;
    private FileDownloadTask transferTask;
    /**
     * PDF render task started by setPdfContent. Its pages arrive in progressHandler, which reads
     * pdfNewname to name each rendered page.
     */
    private PdfPageRenderTask pdfContents;
    private String pdfNewname = null;
    
    private int contentOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Height of the content area. getCanvasScale divides it by the screen size, so the default 420
     * gives a scale of about 0.22 on a 1080x1920 portrait screen.
     */
    private float contentHeight = 70.0f * 6.0f;

	/**
	 * Delegates to the two-argument constructor, so init runs in both cases.
	 */
	public DrawingContentPlayerControl(Context context) {
		this(context, null);
	}

	public DrawingContentPlayerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Inflates the player layout into this view, binds the child views and connects their
	 * listeners. Pages are added later, by InitLoad or a load call.
	 */
	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_drawing_content_player_layout, this, true);

		// Copies the application's background image type into the static
		// DrawingFile.backgroundType, so the value is shared by every DrawingFile.
		DrawingFile.backgroundType = ((CommonVariables) context.getApplicationContext()).m_nBackgroundImageType;
		
		mViewPager = (DrawingViewPager) findViewById(WithNoteResourceIds.pager);
		restProgress = (RestProgressBar) findViewById(WithNoteResourceIds.palyer_progress);
		pagerAdapter = new DrawingPagerAdapter(getContext());
		mViewPager.setAdapter(pagerAdapter);
		
		commandLayout = (FrameLayout) findViewById(WithNoteResourceIds.player_command_layout);
		closeView = (ImageView) findViewById(WithNoteResourceIds.close_icon);
		// The close and more icons do nothing here. commandPlayer forwards each click to the
		// host's expandHandler, with the clicked view as msg.obj.
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandPlayer(v,  MessageCode.CHECK_TOUCH, 0);
			}
		});
	    
		moreView = (ImageView) findViewById(WithNoteResourceIds.more_icon);
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandPlayer(v,  MessageCode.MORE_CLICK, 0);
			}
		});
		
    	menuLayout = (FrameLayout) findViewById(WithNoteResourceIds.menu_layout);
    	audioPlayer = (DrawingPlayerMenuControl) findViewById(WithNoteResourceIds.audio_tool);
    	audioPlayer.setCallbackMenuHandler(callbackMenuHandler);
    	audioPlayer.setIndicatorViewPager(mViewPager);

       	// The two thumbnail views and the two expand views behave the same: each pair either opens
       	// the page popup or forwards EXPAND_CLICK.
       	audioPlayer.getThumbnailView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreThumbnail(v);
			}
		});
    	audioPlayer.getExpandView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandPlayer(v, MessageCode.EXPAND_CLICK, 0);
			}
		});
       	audioPlayer.getThumbnailPageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreThumbnail(v);
			}
		});
    	audioPlayer.getExpandPageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandPlayer(v, MessageCode.EXPAND_CLICK, 0);
			}
		});
    	
    	// Every swipe or setCurrentItem call reaches setPageChanged through this listener. It is
    	// the only place where a pager move updates currentPage and drawer.
    	mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				
				setPageChanged(position);
			}
		});
    	
    	// The limit starts at 1. addPage, resetLoad and InitLoad raise it to the page count so
    	// that every page view stays attached.
    	mViewPager.setOffscreenPageLimit(1);
    	mViewPager.setCurrentItem(0);
	}
	
	/**
	 * Receives paging events from the page views and the pager. PAGING_DISABLE locks swiping,
	 * PAGING_ENABLE unlocks it, and CHECK_TOUCH unlocks it only when the current view's
	 * BounceReleaseCheck returns true.
	 */
	public final Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		    if (msg.what == net.velrirel.eboard.MessageCode.PAGING_DISABLE) 
		    {
		    	mViewPager.setPagingDisabled();
		    }
		    else if (    msg.what == net.velrirel.eboard.MessageCode.PAGING_ENABLE
    	            || ( msg.what == net.velrirel.eboard.MessageCode.CHECK_TOUCH)
		    	)
		    {
		    	// paging is re-enabled on a touch check only when the current view has nothing in progress
		    	if (msg.what == net.velrirel.eboard.MessageCode.CHECK_TOUCH)
		    		{
		    			// With no page views, getCurrentTouchView fails inside the adapter lookup
		    			// before it can return null.
		    			DrawingCanvasLayout v = getCurrentTouchView();
		    			if ((v != null) && (v.BounceReleaseCheck() == true))
		    			{
		    				mViewPager.setPagingEnabled();
		    			} 
		    		}
		    	else
		    	{
	    			mViewPager.setPagingEnabled();
		    	}
		    }
		}
	};
	
	/**
	 * Dispatches commands from the menu bar, the page views and the thumbnail popup. DRAWING_EVENT
	 * and the popup commands return early, and only the status codes go on to update
	 * nDrawingStatus and the action bar.
	 */
	public final Handler callbackMenuHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg ) 
        {
        	Log.d(".................", String.format("onProgressChanged MenuCommand.. (%d) %d", msg.what, msg.arg1));
        	if(msg.what == DrawView.DRAWING_EVENT)
        	{
        		// With arg1 0, only arg2 3 acts. It toggles the action bar by passing back the
        		// value that setActionBarVisible saved.
        		if(msg.arg1 == 0)
        		{
                	if(msg.arg2 != 3)
                	{
                		return;
                	}
                	setActionBarVisible(bActionbarShow);
                	return;
        		}
        		else if(msg.arg1 == 7) // next page
        		{
        			Log.d(".................", String.format("selectPage PAGE NEXT %d", currentPage));
        			// selectPage checks only the upper bound, so a next command on the last page
        			// changes nothing.
        			selectPage(currentPage + 1);
        			return;
        		}
        		else if(msg.arg1 == 8) // previous page
        		{
        			Log.d(".................", String.format("selectPage PAGE PREV %d", currentPage));
        			selectPage(currentPage - 1);
        			return;
        		}
        		else if(msg.arg1 == 9) // move to page arg2
        		{
        			Log.d(".................", String.format("selectPage PAGE MOVE %d", currentPage));
        			selectPage(msg.arg2);
        			return;
        		}
        		else if(msg.arg1 == 10) // search page by timeline arg2
        		{
        			// getSearchPagePosition returns currentPage when no page matches, so the
        			// currentPage != nPage test then skips the move.
        			int nPage = getSearchPagePosition(msg.arg2, msg.obj);
        			Log.d("..............", String.format("..SHAPE_PAGESEARCH1..... %d.. %d -> %d %d",  nPage, currentPage, msg.arg1, msg.arg2));
        			if(nPage >= 0 && currentPage != nPage)
        			{
        				Log.d(".................", String.format("selectPage PAGE SEARCH %d", nPage));
	        			selectPage(nPage);
	        			return;
        			}
        			return;
        		}
        		else
        		{
        			return;
        		}
        	}
        	else if(msg.what == MenuCommand.THUMBNAIL_ACTION_BAR_RESTORE)
        	{
        		setActionBarVisible(bActionbarShow);
        		return;
        	}
        	else if(msg.what == MenuCommand.SELECT_PAGE)
        	{
        		Log.d(".................", String.format("selectPage PAGE SELECT %d (%d %d)", msg.arg2, msg.arg1, ThumbnailPopup.defaultSlot));
        		// Only a selection made from the popup's default slot moves the view, and it goes
        		// through selectSearchPage, so timed pages are reached by seeking the audio.
        		if(msg.arg1 == ThumbnailPopup.defaultSlot)
        			selectSearchPage(msg.arg2);
        		return;
        	}
        	else if(msg.what == 	MenuCommand.THUMBNAIL_MORE)
        	{
        		moreThumbnail((View) msg.obj);
        		return;
        	}
        	else if(msg.what == MenuCommand.NO_OP)
        	{
        		return;
        	}
            
            Log.d(".................", String.format("onProgressChanged MenuCommand.. %d %d ...", msg.arg1, MenuCommand.STATUS_LOCATION));
            
            // Messages that reach here are status changes. STATUS_LOCATION jumps to the page that
            // contains location arg1. The other three store msg.arg1, not msg.what, as the new
            // status.
            if(msg.what == MenuCommand.STATUS_LOCATION)
            {
            	nDrawingStatus = MenuCommand.STATUS_LOCATION;
    			Log.d(".................", String.format("onProgressChanged MenuCommand.. %d", msg.arg1));
            	setLocationPage(msg.arg1);
            }
            else if(msg.what == MenuCommand.STATUS_IDLE || msg.what == MenuCommand.STATUS_DRAW  || msg.what == MenuCommand.STATUS_MEDIA)
            {
            	nDrawingStatus = msg.arg1;
            }
            
            StatusChanged(msg.what);
            
            // The action bar is hidden while a location is being picked and shown for every other
            // status.
            setActionBarVisible(!(msg.what == MenuCommand.STATUS_LOCATION));
        }
    };
   
	/**
	 * Hook with an empty body that runs after each status change. Subclasses can override it,
	 * because it is public and not final.
	 */
	public void StatusChanged(int nStatus) {
		
	}

	/**
	 * Shows or hides the window's system action bar container. It finds the container by the
	 * identifier "action_bar_container", looked up in the app's resources below API 11 and in the
	 * "android" package otherwise. The decor view is returned in every case.
	 */
	public View setActionBarVisible(boolean bVisible) {
		View decorView = ((Activity) getContext()).getWindow().getDecorView();
		// Nothing changes, not even bActionbarShow, unless bActionbarAction is true.
		if(bActionbarAction)
		{
	        Resources systemResource;
	        String pkgName;
	        
	        if(Build.VERSION.SDK_INT < 11)
	        {
	        	systemResource = getResources();
				pkgName = getContext().getPackageName();
	        }
	        else
	        {
	        	systemResource = Resources.getSystem();
				pkgName = "android";
	        }
	        
			int actionBarId = systemResource.getIdentifier("action_bar_container", "id", pkgName);
			
			// An identifier of 0 means the lookup failed, so the bar is left as it is.
			if (actionBarId != 0) {
				View actionBar = decorView.findViewById(actionBarId);
				if (actionBar != null) {
					actionBar.setVisibility(bVisible ? View.VISIBLE : View.GONE);
				}
			}
			bActionbarShow = !bVisible;
		}
		
		return decorView;
	}

	/**
	 * Stores the expanded flag and rebuilds every page canvas for the current screen orientation.
	 */
	public void setControlExpand(int height, boolean expand)
	{
		bExpanded = expand;
		resetExpand(height, getResources().getConfiguration().orientation);
	}

	/**
	 * Pauses audio that is playing, resizes every page canvas for the new height and orientation,
	 * and then redraws. The redraw is posted so that it runs after the views have been laid out
	 * with the new sizes.
	 */
	public void resetExpand(int height, final int orientation)
	{
		Log.d(".............",
				String.format("setControlExpand = %s (%d) (%d %d) (%s)",
						String.valueOf(bExpanded), height, screenHeight,
						screenWidth,
						getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE"
								: "PORTRAIT"));
  		contentHeight = height;
  		contentOrientation = orientation;
		// Captured as a final local so the posted runnable can resume playback only when this
		// method paused it.
		final boolean bAudioPause = audioPlayer.isPlaying();
		if(bAudioPause) audioPlayer.pauseIfPlaying();
		audioPlayer.setExpandMenu(bExpanded);
		resetCanvasScale(height, orientation);
		if(drawer != null)
		{
			// The Handler is created on the calling thread, so the redraw runs later on that
			// thread's looper, not inside this call.
			new Handler().post(new Runnable() {
				
		            @Override
		            public void run() {
		            	completeDraw(bAudioPause);
		            }
		        });
		}
		else
			if(bAudioPause) audioPlayer.resumePlayback();
	}
	
	public boolean IsExpanded()
	{
		return bExpanded;
	}
	
	/**
	 * Redraws the active view up to duration after a delay of nMiliseconds. drawer is read when
	 * the runnable runs, so the view active at that moment is redrawn.
	 */
	private void completeDraw(long duration, long nMiliseconds)
	{
		final long lTime = duration;
		new Handler().postDelayed(new Runnable() {
			
            @Override
            public void run() {
            	drawer.completeDraw(lTime);
            }
        }, nMiliseconds);
	 }

	/**
	 * Redraws the active view up to the audio's current estimate, then resumes playback when bPlay
	 * is true.
	 */
	private void completeDraw(boolean bPlay)
	{
		long lTime = audioPlayer.getEstimate();
		drawer.completeDraw(lTime);
		
		if(bPlay) audioPlayer.resumePlayback();
	 }

	/**
	 * Stores the screen size as if in portrait, with the short side in screenWidth. For example, a
	 * 1920x1080 landscape display gives screenWidth 1080 and screenHeight 1920.
	 */
	public void resetOrientation()
	{
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display.getWidth() > display.getHeight())
		{
			screenWidth = display.getHeight();
			screenHeight = display.getWidth();
		}
		else
		{
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
	}
	
	/**
	 * Gives each page view a canvas as wide as the screen in the given orientation. The height is
	 * the given height, or the full screen height when expanded. In portrait on 1080x1920 with
	 * height 600, that gives 1080x600, or 1080x1920 when expanded; in landscape expanded it gives
	 * 1920x1080.
	 */
	private void resetCanvasScale(int height, int orientation)
	{
		Log.d(".......", String.format("....1resetCanvasScale %d %d", height, orientation));
		if(manager == null) return;
		
		int nHeight = height;
		int nWidth;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			nWidth = screenHeight;
			if(IsExpanded()) nHeight = screenWidth;
		}
		else
		{
			nWidth = screenWidth;
		
  			if(IsExpanded()) nHeight = screenHeight;
		}
		
		Log.d(".......", String.format("....2resetCanvasScale %d %d", nWidth, nHeight));
		
		int nPageCount = pagerAdapter.getCount();
		for(int i=0; i < nPageCount; i++)
		{
			ScreenCaptureView page = pagerAdapter.GetPosition(i);
			float fDrawingScale = getCanvasScale(page);    
			Log.d("..........", String.format("BITMAP ... (%f) %d %d", fDrawingScale, page.getHeight(), page.getWidth()));
			page.resetCanvas(nWidth, nHeight, fDrawingScale);
			// Only the collapsed layout restores the saved page state after the resize.
			if(!IsExpanded()) page.restoreStatus();
			page.ResetLayout();
		}
	}
	
    /**
     * Also passes the directory to CommonVariables.setDirecotory, so the global setting follows
     * this player.
     */
    public void setDrawingPathname(String pathname)
    {
    	szDrawingPathname = pathname;
    	CommonVariables.setDirecotory(pathname);
		Log.d(".............", String.format("PATHNAME = %s", pathname));
    }

    public void setServiceName(String serviceName)
    {
    	szServiceName = serviceName;
    }

	/**
	 * Adds the drawing's files to message_.attachments, skipping any display name already present.
	 * It also sets the duration and category fields and points every attachment's contentId at
	 * szDrawingPathname.
	 */
	public void saveAttachments(Message2 message_)
	{
        boolean bAudioVisible = audioPlayer.isMediaControlVisible();

        // When no media control is shown, the drawing is saved to drawingFilename first, so the
        // .pad attached below holds the current strokes.
        if(!bAudioVisible) 
        {
        	drawer.clearItems();
        	if(drawer.getPage() != null)
        	{
        		manager.saveWithInfo(drawingFilename,  null, CommonVariables.m_szNickName, 0, screenWidth, screenHeight, szBulletinID);
        		Log.d("...............", String.format("DRAW FILENAME %s", drawingFilename));
        	}
        }

        long lTime = audioPlayer.getEstimate();
        // An estimate of zero or less stores null instead of a Date built from milliseconds.
        message_.duration = lTime > 0 ? new Date(lTime) : null;
		Log.d("...............", String.format("DRAW FILENAME... (%d) %s", lTime, drawingFilename));

        message_.category = szMediaUID;
        
        // The attachment type shows whether the note has playable media.
        int nAttachType = bAudioVisible ? AttachmentType.ATTACHOLE.ordinal() :  AttachmentType.NORMAL.ordinal();
        Attachment attachFile = createAttachment(String.format("%s.%s", szMediaUID, "pad"), szDrawingPathname, nAttachType);
        if(!IsExistAttachment(message_.attachments, attachFile)) message_.attachments.add(attachFile);

        // Every attachment is changed, including those that were already on the message before
        // this call.
        for(int i = 0; i < message_.attachments.size(); i++)
        {
        	message_.attachments.get(i).contentId = szDrawingPathname;
        }
        
        // Name of the first-page thumbnail. It is attached here only with media, and the page loop
        // below may attach it too.
        String szFirstJpgfile = String.format("%s.%s", szMediaUID, "jpg");
        if(bAudioVisible)
        {
            // The mp3 is attached only when the drawing has no embedded sound (typeBasic).
            if(!manager.supportsContent(DrawingFile.typeBasic))
            {
	            attachFile = createAttachment(String.format("%s.%s", szMediaUID, "mp3"), szDrawingPathname, nAttachType);
	            if(!IsExistAttachment(message_.attachments, attachFile)) message_.attachments.add(attachFile); 
            }
        	
            attachFile = createAttachment(szFirstJpgfile, szDrawingPathname, nAttachType);
            if(!IsExistAttachment(message_.attachments, attachFile)) message_.attachments.add(attachFile);
        }
        
        // 첫페이지 썸네일 처리 : 파일 없을 경우 생성
    	int nPageCount = 0;
    	DrawingCanvasLayout drawingCanvas;
        // nPageCount is the page's index and is also used as the pager index. The continue path
        // and the normal path both increment it, so it stays aligned with manager.pages.
        for(PageDraw bulletinpage : manager.pages) 
        {
        	Log.d("...............", String.format("DRAW FILENAME [%s]", bulletinpage.fileName));
        	String contentFilename = FileUtils.getFileName(bulletinpage.fileName);
        	// Page files are added unless the drawing embeds them: typeAdvanced embeds a document
        	// page's file (documentType > 0), never a picture page's. A page whose file name is
        	// already attached is skipped entirely, including the thumbnail step.
        	boolean bEmbedded = bulletinpage.documentType > 0 && manager.supportsContent(DrawingFile.typeAdvanced);
        	if(!StringUtils.isEmpty(contentFilename) && !bEmbedded)
            {
	        	// Despite its name, bHasAttach is true while no attachment has this page's file
	        	// name. A match sets it false, and the page is skipped.
	        	boolean bHasAttach = true;
	        	for(int i = 0; i < message_.attachments.size(); i++)
	        	{
	        		if(StringUtils.isEqualOrBothEmpty(contentFilename, message_.attachments.get(i).displayName))
	        		{
	        			bHasAttach = false;
	        			break;
	        		}
	        	}
	        	
	        	if(!bHasAttach)
	        	{
	        		nPageCount++;
	        		continue;
	        	}
	        	
	        	// Page view at the same index. Only page 0 uses it, to build the thumbnail from
	        	// its background image when no jpg exists yet.
	        	drawingCanvas = pagerAdapter.GetPosition(nPageCount);
	        	if(nPageCount == 0)
	        	{
		        	// An existing jpg is reused. Otherwise one is written from the page's
		        	// background view or by compressing the page file, with
		        	// ImageUtils.maxDimension as the limit.
		        	if(FileUtils.fileExists(String.format("%s/%s", szDrawingPathname, szFirstJpgfile)) == true)
		        	{
		            	Attachment newAttachFile = createAttachment(szFirstJpgfile, szDrawingPathname, nAttachType);
		            	if(!IsExistAttachment(message_.attachments, newAttachFile)) message_.attachments.add(newAttachFile);
		        	}
		        	else
		        	{
		        		ImageUtils img = new ImageUtils();
		        		if(drawingCanvas.getBackgroundImageView() != null)
		        		{
		        			img.saveScaledImage(drawingCanvas.getBackgroundImageView(), String.format("%s/%s", szDrawingPathname, szFirstJpgfile), ImageUtils.maxDimension);
		        		}
		        		else
		        			img.compressImageFile(String.format("%s/%s", szDrawingPathname, contentFilename), String.format("%s/%s", szDrawingPathname, szFirstJpgfile), ImageUtils.maxDimension);
		            
		            	Attachment newAttachFile = createAttachment(szFirstJpgfile, szDrawingPathname, nAttachType);
		            	if(!IsExistAttachment(message_.attachments, newAttachFile)) message_.attachments.add(newAttachFile);
		        	}
	        	}
	           	
	        	if(!bEmbedded)
	        	{
		            attachFile = createAttachment(contentFilename, szDrawingPathname, nAttachType);
		            if(!IsExistAttachment(message_.attachments, attachFile)) message_.attachments.add(attachFile);
	        	}
            }    
            
            nPageCount++;
        }
        
        Log.d("...............", String.format("DRAW FILENAME %s", "END"));
	}
	
	/**
	 * Returns a new list of the drawing's attachments and changes neither the drawing nor any
	 * message. Unlike saveAttachments, it uses EMBEDED for media notes and saves no strokes.
	 */
	public ArrayList<Attachment> GetAttachments()
	{
		ArrayList<Attachment> message_attachments = new ArrayList<Attachment>();
		
		// Without a loaded drawing or a media id there is nothing to name files after, so the list
		// comes back empty.
		if(manager == null || StringUtils.isEmpty(szMediaUID))
		{
			return message_attachments;
		}

        boolean bAudioVisible = audioPlayer.isMediaControlVisible();

        int nAttachType = bAudioVisible ? AttachmentType.EMBEDED.ordinal() : AttachmentType.NORMAL.ordinal();
        message_attachments.add(createAttachment(String.format("%s.%s", szMediaUID, "pad"), szDrawingPathname, nAttachType));

        String szFirstJpgfile = String.format("%s.%s", szMediaUID, "jpg");
        if(bAudioVisible)
        {
            if(!manager.supportsContent(DrawingFile.typeBasic))
            {
	            message_attachments.add(createAttachment(String.format("%s.%s", szMediaUID, "mp3"), szDrawingPathname, nAttachType));
            }
        	
            message_attachments.add(createAttachment(szFirstJpgfile, szDrawingPathname, nAttachType));
        }
        
        // 첫페이지 썸네일 처리 : 파일 없을 경우 생성
    	int nPageCount = 0;
    	DrawingCanvasLayout drawingCanvas;
        for(PageDraw bulletinpage : manager.pages) 
        {
        	Log.d("...............", String.format("DRAW FILENAME [%s]", bulletinpage.fileName));

        	String contentFilename = FileUtils.getFileName(bulletinpage.fileName);
        	// Same page filter as saveAttachments: pages without a file name, and document pages
        	// of a typeAdvanced drawing, are skipped.
        	if(!StringUtils.isEmpty(contentFilename) && !(bulletinpage.documentType > 0 && manager.supportsContent(DrawingFile.typeAdvanced)))
            {
	        	boolean bHasAttach = true;
	        	for(int i = 0; i < message_attachments.size(); i++)
	        	{
	        		if(StringUtils.isEqualOrBothEmpty(contentFilename, message_attachments.get(i).displayName))
	        		{
	        			bHasAttach = false;
	        			break;
	        		}
	        	}
	        	
	        	// Unlike saveAttachments, a page whose name is already in the list still reaches
	        	// the thumbnail step, and only the page-file step is skipped.
	        	drawingCanvas = pagerAdapter.GetPosition(nPageCount);
	        	if(nPageCount == 0)
	        	{
		        	if(FileUtils.fileExists(String.format("%s/%s", szDrawingPathname, szFirstJpgfile)) == true)
		        	{
		            	Attachment newAttachFile2 = createAttachment(szFirstJpgfile, szDrawingPathname, nAttachType);
		            	if(!IsExistAttachment(message_attachments, newAttachFile2)) message_attachments.add(newAttachFile2);
		        	}
		        	else
		        	{
		        		ImageUtils img = new ImageUtils();
			        	// A null view or a view without a background image falls back to
			        	// compressing the page file from disk.
			        	if(drawingCanvas == null || drawingCanvas.getBackgroundImageView() == null)
			        		img.compressImageFile(String.format("%s/%s", szDrawingPathname, contentFilename), String.format("%s/%s", szDrawingPathname, szFirstJpgfile), ImageUtils.maxDimension);
			        	else
			        		img.saveScaledImage(drawingCanvas.getBackgroundImageView(), String.format("%s/%s", szDrawingPathname, szFirstJpgfile), ImageUtils.maxDimension);
		            
		            	if(!IsExistAttachment(message_attachments, createAttachment(szFirstJpgfile, szDrawingPathname, nAttachType))){
		            		Attachment newAttachFile = createAttachment(szFirstJpgfile, szDrawingPathname, nAttachType);
			            	message_attachments.add(newAttachFile);
		            	}
		        	}
	        	}
	           	
	        	// As above, true means the name was not found, so the page file is added once.
	        	if(bHasAttach)
	        	{
		            Attachment attachFile = createAttachment(contentFilename, szDrawingPathname, nAttachType);
		            if(!IsExistAttachment(message_attachments, attachFile)) message_attachments.add(attachFile);
	        	}
            }    
            
            nPageCount++;
        }
        
        Log.d("...............", String.format("DRAW FILENAME %s", "END"));
		return message_attachments;
	}

	/**
	 * Linear scan that matches on displayName through StringUtils.isEqualOrBothEmpty and looks at
	 * no other field.
	 */
	private boolean IsExistAttachment(ArrayList<Attachment> attachments, Attachment newAttachment)
	{
		boolean bExist = false;
		
		for(int i = 0; i < attachments.size(); i++)
    	{
    		if(StringUtils.isEqualOrBothEmpty(newAttachment.displayName, attachments.get(i).displayName))
    		{
    			bExist = true;
    			break;
    		}
    	}

		return bExist;
	}

	/**
	 * Sets the image on the page at position_, or appends a page without moving to it when
	 * position_ is not below the count. For example, with 2 pages and position_ 2, a third page is
	 * created.
	 */
	public void AdoptBackground(String szPath, String szFilename, int position_)
	{
		Log.d("............", String.format("ADOPT PATH : %d %d",  pagerAdapter.getCount(), position_));
		Log.d("................", String.format("FILENAME %s %s", szPath, szFilename));

		ScreenCaptureView p;
		if(pagerAdapter.getCount() > position_)
		{
			p = pagerAdapter.GetPosition(position_);
		}
		else
		{
			p = addPage(false);
		}

        p.setImage(szPath, szFilename, THUMBNAIL_SIZE, false);
	}

	/**
	 * Returns the directory part of the first attachment's fileReference. "Board/12/a.pad" gives
	 * "Board/12". No attachments, no '/', or a '/' only at index 0 each give an empty string.
	 */
	private String getAttachmentPath(Message2 bulletinRecord)
	{
    	String szAttachment = "";
        for(Attachment a : bulletinRecord.attachments) 
        {
			szAttachment = a.fileReference;
        	break;
        }
        
	    Log.d("............", String.format("ATTACHMENT FILE EXIST %d -> %s", bulletinRecord.attachments.size(), szAttachment));
	    
	    int idx = szAttachment.lastIndexOf('/');
	    // The result can be a plain folder or a URL, and the download code below handles both.
	    String szPath = idx > 0 ? szAttachment.substring(0, idx) : "";
	    
	    Log.d("............", String.format("ATTACHMENT FILE EXIST %d -> %s", bulletinRecord.attachments.size(), szAttachment));
	    return szPath;
	}
	
	private String GetTemporaryFile(String szFilename)
	{
		return String.format("%s/%s", szDrawingPathname, szFilename);
	}
	
	/**
	 * Builds an attachment for szDirectory/szFilename. fileReference is the virtual temporary
	 * folder plus the name. When the file is missing but the same name exists under
	 * szDrawingPathname, that file is moved into szDirectory and marked inline.
	 */
	private Attachment createAttachment(String szFilename, String szDirectory, int nAttachType)
	{
		String szAbsoluteFilename = String.format("%s/%s", szDirectory, szFilename);
	 	File drawingFile = new File(szAbsoluteFilename);
		 
		Log.d("..........", String.format("createAttachment %s", szAbsoluteFilename));
		
		Attachment attachFile = new Attachment();
		attachFile.displayName = szFilename;
		attachFile.contentId = szDirectory; 
		attachFile.fileReference = String.format("%s/%s", getContext().getString(StringResources.VIRTUAL_MYFOLDER_TEMPORARY_PATH), szFilename);
		attachFile.method = nAttachType;

		// A file that is already in place keeps contentId as szDirectory and is not inline.
		if(drawingFile.exists())
		{
			attachFile.estimatedSize = drawingFile.length();
			attachFile.isInline = false;
		}
		else
		{
			// When szDirectory equals szDrawingPathname, this path is the one just found missing,
			// so no rename happens and estimatedSize keeps its default.
			String szAbsTemporaryFilename = GetTemporaryFile(szFilename);
			Log.d("..........", String.format("FILERENAME TEMPORARY %s %s", szAbsoluteFilename, szAbsTemporaryFilename));
			File temporaryFile = new File(szAbsTemporaryFilename);
			if(temporaryFile.exists())
			{
				// renameTo's result is not checked. If the move fails, length() on the missing
				// file reports 0.
				temporaryFile.renameTo(drawingFile);
				
				attachFile.estimatedSize = drawingFile.length();
				attachFile.contentId = szDrawingPathname;
				attachFile.isInline = true;
			}
		}
		
		Log.d("..........", String.format("ATTACHMENT sendBulletin -> %s/%s", attachFile.contentId , attachFile.displayName));
		
		return attachFile;
	}
	
	/**
	 * Overload for the usual case, passing false so that existing page views are kept when the
	 * file is already local.
	 */
	public void contentsInitial(Message2 bulletinRecord, int height, boolean bAutoPlay_)
	{
		contentsInitial(bulletinRecord, height, bAutoPlay_, false);
	}

	/**
	 * Local names here include the server id: <dir>/<serverId>.<uid>.pad. A local file loads at
	 * once, and bTalkPush decides whether the pager is emptied first. Otherwise a placeholder page
	 * is shown while the .pad downloads.
	 */
	public void contentsInitial(Message2 bulletinRecord, int height, boolean bAutoPlay_, boolean bTalkPush)
	{
		bAutoPlay = bAutoPlay_;
		String szTitle = bulletinRecord.m_key.serverId;
		szMediaUID = bulletinRecord.category;

		drawingFilename = String.format("%s/%s.%s.%s", szDrawingPathname, szTitle, szMediaUID, "pad");
		audioFilename = String.format("%s/%s.%s.%s", szDrawingPathname, szTitle, szMediaUID, "mp3");

		this.bulletinRecord = bulletinRecord;
		
		contentHeight = height;
		
		String szAttachment = getAttachmentPath(bulletinRecord);
   	
		if(!new File(drawingFilename).exists())
        { 
			// A placeholder page makes sure getCurrentTouchView has a view to return while the
			// download runs.
			pagerAdapter.AddLayout(CreateRedrawing());
			pagerAdapter.notifyDataSetChanged();

			if(drawer != null)
					drawer.removeCanvas();

			drawer= getCurrentTouchView();
			// manager is read here, so InitLoad or resetLoad must have run before this call.
			drawer.setAttachmentMerge(manager.supportsContent(DrawingFile.typeAdvanced));
			drawer.setCanvas();
			
			audioPlayer.setCallbackHandler(drawer.callbackHandler);
    		
    		restProgress.setVisibility(View.VISIBLE);

    		String szFilename = String.format("%s.%s", szMediaUID, "pad");
    		
    		// Any earlier copy in the cache directory is deleted before the task is given this
    		// file.
    		File dstFile = new File(getContext().getCacheDir(), szFilename);
    		if(dstFile.exists()) dstFile.delete();
    		
			transferTask = new FileDownloadTask(dstFile, downloadHandler);
			
			String szServerAttachment = String.format("%s/%s", szAttachment, szFilename);
			String szBulletinURL;
			// A folder that is already a URL gets the file name appended directly. A plain server
			// path goes through the talk download URL.
			if(StringUtils.isUrl(szAttachment))
				szBulletinURL = String.format("%s/%s", szAttachment, szFilename);
			else
				szBulletinURL = UrlBuilder.getTalkDownloadUrl(szServerAttachment, getContext(), szServiceName, true);
			
			Log.d("............", String.format("CONTENT FILE EXIST -> %s", szBulletinURL));
			
			// The task also gets drawingFilename. Its completion message in downloadHandler
			// triggers contentsLoad(true), which rebuilds the pages from that file.
			transferTask.execute(new String[] { szBulletinURL, drawingFilename });
			Log.d("............", String.format("CONTENT FILE EXIST %s %s", drawingFilename, "false"));
        	Log.d("............", String.format("CONTENT FILE EXIST pagerAdapter %s %s -> %d", szServerAttachment, "false", pagerAdapter.getCount()));
        }
        else
        {
			Log.d("............", String.format("CONTENT FILE EXIST -> %s %s", drawingFilename, "true"));
			contentsLoad(bTalkPush);
		}
	}
	
	/**
	 * Variant for a named service. It uses <dir>/<uid>.pad without the server id and builds the
	 * URL with getDownloadUrl. It adds no placeholder page, so a page view must already exist, for
	 * example the one InitLoad made.
	 */
	public void contentInitial(Message2 bulletinRecord, String szServiceName, int height, boolean bAutoPlay_)
	{
		bAutoPlay = bAutoPlay_;
		
		String szBulletinID = bulletinRecord.m_key.serverId;
		this.szServiceName = szServiceName;
		szMediaUID = bulletinRecord.category;

		drawingFilename = String.format("%s/%s.%s", szDrawingPathname, szMediaUID, "pad");
		audioFilename = String.format("%s/%s.%s", szDrawingPathname, szMediaUID, "mp3");
		
		Log.d("........", String.format("FILENAME-> %s %s", bulletinRecord.m_key.serverId, drawingFilename));

		this.bulletinRecord = bulletinRecord;
		
		contentHeight = height;
		
		String szAttachment = getAttachmentPath(bulletinRecord);
   	
		if(!new File(drawingFilename).exists())
        { 
			if(drawer != null)
					drawer.removeCanvas();

			drawer= getCurrentTouchView();
			drawer.setAttachmentMerge(manager.supportsContent(DrawingFile.typeAdvanced));
			drawer.setCanvas();
			
			audioPlayer.setCallbackHandler(drawer.callbackHandler);
    		
    		restProgress.setVisibility(View.VISIBLE);

    		String szFilename = String.format("%s.%s", szMediaUID, "pad");
    		
    		File dstFile = new File(getContext().getCacheDir(), szFilename);
    		if(dstFile.exists()) dstFile.delete();
    		
			transferTask = new FileDownloadTask(dstFile, downloadHandler);
			
			String szServerAttachment = String.format("%s/%s", szAttachment, szFilename);
			String szBulletinURL;
			if(StringUtils.isUrl(szAttachment))
				szBulletinURL = String.format("%s/%s", szAttachment, szFilename);
			else
				szBulletinURL = UrlBuilder.getDownloadUrl(szServerAttachment, getContext(), szServiceName, true);
			
			transferTask.execute(new String[] { szBulletinURL, drawingFilename });
			Log.d("............", String.format("CONTENT FILE EXIST -> %s %s", drawingFilename, szBulletinURL));
        	Log.d("............", String.format("CONTENT FILE EXIST pagerAdapter %s %s -> %d", szServerAttachment, "false", pagerAdapter.getCount()));
        }
        else
        {
			Log.d("............", String.format("CONTENT FILE EXIST  -> CONTENTSLOAD %s %s", drawingFilename, "true"));
			// A local file loads without emptying the pager first, so the existing page views are
			// reused.
			contentsLoad(false);
		}
	}

	/**
	 * Copies the drawing with the server name as the destination media id, into the current
	 * drawing directory, and keeps the existing page views.
	 */
	public void contentsLoad(String szServerName, String szSrcPathname, boolean bAutoPlay_)
	{
		contentsLoad(szServerName, szSrcPathname, szServerName, szDrawingPathname, bAutoPlay_, false);
	}
	
	/**
	 * Copies <src>/<name>.pad to <dst>/<uid>.pad, the .mp3 when needed, the vnote thumbnail and
	 * each page file, then loads the copy. A missing or failed .pad or .mp3 copy ends the call
	 * silently, without loading.
	 */
	public void contentsLoad(String szServerName, String szSrcPathname, String szDstMediaUID, String szDstPathname, boolean bAutoPlay_, boolean bRemoveOnDestroy)
	{
		bAutoPlay = bAutoPlay_;
		
		String szFilename = String.format("%s.%s", szServerName, "pad");
		String szSrcAbsFilename = String.format("%s/%s.%s", szSrcPathname, szServerName, "pad");
		String szDstAbsFilename = String.format("%s/%s.%s", szDstPathname, szDstMediaUID, "pad");
		Log.d("............", String.format("FILE EXIST... %s", szSrcAbsFilename));
		Log.d("............", String.format("FILE EXIST... %s", szDstAbsFilename));

		if(!FileUtils.fileExists(szSrcAbsFilename))
		{
			Log.d("............", String.format("FILE EXIST NOT... %s", szSrcAbsFilename));
			return;
		}
	
		Log.d("............", String.format("FILE EXIST... %s", szSrcAbsFilename));
		if(!FileUtils.copyFile(szSrcAbsFilename, szDstAbsFilename))
		{
			Log.d("............", String.format("FILE EXIST NOT... %s", szSrcAbsFilename));
			return;
		}	
		
		drawingFilename = szDstAbsFilename;
		audioFilename = String.format("%s/%s.%s", szDstPathname, szDstMediaUID, "mp3");

	 	// Runs at most once because of the break. The audio is copied only when the drawing lacks
	 	// embedded sound (typeBasic).
	 	while(!manager.supportsContent(DrawingFile.typeBasic))
	 	{
			Log.d("............", String.format("...FILE EXIST CHECK... %s", audioFilename));
			szSrcAbsFilename = String.format("%s/%s.%s", szSrcPathname, szServerName, "mp3");
			if(!FileUtils.fileExists(szSrcAbsFilename))
			{
				Log.d("............", String.format("FILE EXIST NOT... %s", szSrcAbsFilename));
				return;
			}

			if(!FileUtils.copyFile(szSrcAbsFilename, audioFilename))
			{
				Log.d("............", String.format("FILE EXIST NOT... %s", szSrcAbsFilename));
				return;
			}
			
			break;
		}
 
		Log.d("............", String.format("...FILE EXIST... %s", audioFilename));

		// The thumbnail comes from the Outbox folder and is stored as <uid>.jpg. A failed copy is
		// only logged.
		String szVnoteFilename = String.format("%s/vnote.%s.%s", BasicApplication.getStorageFilename("Outbox"), szServerName, "jpg");
 		if(FileUtils.fileExists(szVnoteFilename))
   	 	{
   			szDstAbsFilename = String.format("%s/%s.%s", szDstPathname, szDstMediaUID, "jpg");
   	    	if(!FileUtils.copyFile(szVnoteFilename, szDstAbsFilename))
   	    	{
   	    		Log.d("............", String.format("FILE EXIST NOT... %s", szVnoteFilename));
   	    	}
   	 	}
   	 	Log.d("............", String.format("...FILE EXIST... %s", szDstAbsFilename));

		// The file is loaded here only to read its page file names. contentsLoad clears the
		// manager and loads it again.
		szMediaUID= szDstMediaUID;
		manager.clearPages();
		if(!manager.loadFile(drawingFilename, true)) return;
		
		Log.d("............", String.format("...FILE EXIST... (%d) %s", manager.getPageCount(), szDstAbsFilename));
		// Each page's file is copied by name. Pages without a file are skipped, and a failed copy
		// is logged without stopping the loop.
		for(int i = 0; i < manager.getPageCount(); i++)
		{
			Log.d("............", String.format("FILE EXIST... %s", manager.getPage(i).fileName));
			String szPageFilename = manager.getPage(i).fileName;
			if(StringUtils.isEmpty(szPageFilename)) continue;
			
			szSrcAbsFilename = String.format("%s/%s", szSrcPathname, szPageFilename);
			szDstAbsFilename = String.format("%s/%s", szDstPathname, szPageFilename);
			
	    	if(!FileUtils.copyFile(szSrcAbsFilename, szDstAbsFilename))
	    	{
	    		Log.d("............", String.format("FILE EXIST NOT... %s", szSrcAbsFilename));
	    	}
	    	Log.d("............", String.format("FILE EXIST COPY... %s", szDstAbsFilename));
		}
    	
		contentsLoad(bRemoveOnDestroy);
	}
	
	/**
	 * Loads drawingFilename into the manager and matches the page views to its pages. It then
	 * starts the audio, sets up each view's background and redraws it to the audio estimate.
	 * Finally it selects page 0 and starts playback when auto play is on and the media set up
	 * successfully.
	 */
	protected void contentsLoad(boolean bRemoveOnDestroy)
 	{
		Log.d("............", String.format("FILE EXIST... %s %s", drawingFilename, "true"));
		// server folder of the attachments, used to build the download urls
		String serverPath = "Thumbnail";    	
		// Without a record the folder stays "Thumbnail", and every download URL built below starts
		// from it.
		Message2 r = this.bulletinRecord;
		if (r != null)
		{
			serverPath = getAttachmentPath(this.bulletinRecord);
		} 
		Log.d("............", String.format("FILE EXIST... %s %s", serverPath, "true"));

       	// true discards all page views, so every page gets a fresh view. false keeps the views
       	// already there.
       	if(bRemoveOnDestroy==true)
		{
			resetPager();
		}
	
   		manager.clearPages();
   		
		if(manager.loadFile(drawingFilename, true))
		{
			Log.d("............", String.format("1FILE EXIST... %s %s", drawingFilename, "true")); 
			
			// one view for each page
			int nPageSize = manager.getPageCount();
			// Views are appended only from the current count, so an InitLoad view followed by a
			// 3-page file gets 2 more.
			for(int i = pagerAdapter.getCount(); i < nPageSize; i++)
			{
				PageDraw pagedraw = manager.getPage(i);
				pagerAdapter.AddLayout(CreateRedrawing()); 
			}
			
			// An empty document still gets one view, so selecting page 0 and getCurrentTouchView
			// below have a target.
			if(nPageSize == 0) pagerAdapter.AddLayout(CreateRedrawing());
			Log.d("............", String.format("2FILE EXIST AddLayout... %s %d -> %d", drawingFilename, nPageSize, pagerAdapter.getCount()));

 			if(manager.supportsContent(DrawingFile.typeBasic))
			{
				// Drawings with embedded sound (typeBasic) play audio from the manager's cache
				// instead of audioFilename.
				audioFilename= manager.getCachedFile(audioFilename);
	 			Log.d("............", String.format("3FILE EXIST... %s %s", audioFilename, "true"));
			}
			Log.d("............", String.format("3FILE EXIST... %s %s", audioFilename, "true"));
			Log.d("............", String.format("4FILE EXIST... %s %s", drawingFilename, "true"));

			// Before page 0 is selected, the audio bar is connected to the previous active view,
			// if there was one. setPageChanged reconnects it below.
			if(drawer != null) audioPlayer.setCallbackHandler(drawer.callbackHandler); 
			Log.d("............", String.format("5FILE EXIST... %s %s", drawingFilename, "true"));
		       
			pagerAdapter.notifyDataSetChanged();
			Log.d("............", String.format("FILE EXIST... %s %s", drawingFilename, "true"));
			// Tells the audio bar the new page count and re-attaches the pager indicator.
			completeLoad();

	    	int canvasHeight = manager.canvasHeight;

			String szFilename = String.format("%s.%s", szMediaUID, "mp3");
			// The initMedia call below gets both the local audio file and this server URL for
			// <uid>.mp3.
			String szBulletinURL = UrlBuilder.getTalkDownloadUrl(String.format("%s/%s", serverPath, szFilename), getContext(), szServiceName, true);

		    boolean bSuccess = audioPlayer.initMedia(audioFilename, szBulletinURL, bAutoPlay);
		    // The media length, used below to redraw every page's strokes up to that time.
		    long lTime = audioPlayer.getEstimate();
		    Log.d("............", String.format("AUDIO PLAYER ... %s %s", bAutoPlay ? "true" : "false", bSuccess == false ? "false" : "true"));

		    String contentFilename = szFilename;
		    int nPageCount = manager.getPageCount();
	        for(int i = 0; i < nPageCount; i++)
			{
				ScreenCaptureView layout = pagerAdapter.GetPosition(i);
				PageDraw page = manager.getPage(i);
				Log.d(".........", String.format("1PAGE SETUP %d (%d)", i, page.documentType));
				
				layout.resetPage(page, 0, screenWidth, screenHeight);
				
				Log.d(".........", String.format("2PAGE SETUP %d", i));
				contentFilename = layout.getContentFilename();
				contentFilename = FileUtils.getFileName(contentFilename);
						
				Log.d(".........", String.format("3PAGE SETUP %s", contentFilename));
				// Document pages below Android 5.0 show only their stored background bitmap.
				// documentType 1 also shows the INVALID_PDF_SUPPORT toast.
				if ((page.documentType > 0) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP))
				{
					layout.setFilename(page.fileName, getExtractPathname());
					layout.setImageBitmap(page.getBackgroundImage(), false); // skip re-draw 
	    			layout.completeDraw(lTime);
	            	layout.saveStatus();
	    			if(page.documentType == 1)
	    			{
	    				Toast.makeText(getContext(), getContext().getString(StringResources.INVALID_PDF_SUPPORT), Toast.LENGTH_SHORT).show();
	    			}
				}
				else
				{
					Log.d(".........", String.format("3PAGE SETUP (%d) %s/[%s]", page.documentType, serverPath, contentFilename));
					// Pages of type 0 or 1 with a content file show the stored bitmap at once.
					// showContent then loads the file from the extract folder or the server URL.
					if((!StringUtils.isEmpty(contentFilename)) && (page.documentType == 0 || page.documentType == 1))
					{
						layout.setImageBitmap(page.getBackgroundImage(), false); // skip re-draw
						Log.d(".........", String.format("3PAGE SETUP.. (%d) %s/[%s]", page.documentType, serverPath, contentFilename));
						String szBulletinURL1 = UrlBuilder.getTalkDownloadUrl(String.format("%s/%s",  serverPath,  contentFilename), getContext(), szServiceName, true);
						layout.showContent(contentFilename, getExtractPathname(),  szBulletinURL1, this.bExpanded);
					}
					else
					{
						Log.d(".........", String.format("...3PAGE SETUP... (%d) %s/[%s]", page.documentType, serverPath, contentFilename));
						// Pages without usable content show the empty board image, through the
						// content path for document pages.
						if(page.documentType > 0)
							layout.showContent(contentFilename, getExtractPathname(),  R.drawable.withboard_empty, false);
						else
							layout.showImageResource(R.drawable.withboard_empty, false);
					}
					Log.d("...........", String.format("...FILENAME %s -> %s", page.fileName, contentFilename));
	
					layout.completeDraw(lTime);
	            	layout.saveStatus();
				}
			}
		    // -1 never equals a real position, so setPageChanged(0) always runs here.
		    currentPage = -1;
		    setPageChanged(0);

		    drawer= getCurrentTouchView();
			drawer.setAttachmentMerge(manager.supportsContent(DrawingFile.typeAdvanced));
			if(bExpanded) drawer.setCanvas();
		    
		    // The media menu shows only when the audio has a positive length.
		    if(lTime > 0)
		    	audioPlayer.setMediaMenuControl(true);
		    else
			    audioPlayer.setMediaMenuControl(false);
			
		    Log.d("...........", String.format("...FILENAME INITIAL %d (%d) -> %s", currentPage, lTime, contentFilename));
		    
		    if(bAutoPlay && bSuccess == true)
		    {
		    	audioPlayer.startPlayback();
		    }
		}
		else
		{
			// When loading fails, one blank view is kept so that the player still has a drawer.
			Log.d("............", String.format("FILE EXIST... %s %s", drawingFilename, "false"));
			if(pagerAdapter.getCount() == 0)
			{
				pagerAdapter.AddLayout(CreateRedrawing());
				pagerAdapter.notifyDataSetChanged();
			}
			drawer= getCurrentTouchView();
			drawer.setAttachmentMerge(manager.supportsContent(DrawingFile.typeAdvanced));
			if(bExpanded) drawer.setCanvas();
		}
	}
 	
	/**
	 * Makes positionNew the active page. It ignores the current position and positions past the
	 * end, shows the page's content and moves the live canvas to its view. The page is then
	 * redrawn to the audio position, or the page number is passed to the audio bar when no media
	 * is shown.
	 */
	public void setPageChanged(int positionNew)
	{
		Log.d("...................", String.format("setPageChanged CHANGED (%d) %d", currentPage, positionNew));
		if(currentPage == positionNew || positionNew >= pagerAdapter.getCount()) return ;

		Log.d("...................", String.format("setPageChanged %d", pagerAdapter.getCount()));
		
		currentPage = positionNew;
		ScreenCaptureView layout = pagerAdapter.GetPosition(positionNew);
 		PageDraw page = manager.getPage(positionNew);
 		
		Log.d("...................", String.format("setPageChanged %d", manager.pages.size()));
		
		// A page missing from the manager stops the switch after currentPage was already updated,
		// so drawer stays on the old view.
		if(page == null) return;

		Log.d("...................", String.format("-- setPageChanged %d", page.documentType));
		// Document pages redraw their content. Other pages show their stored background bitmap.
		if(page.documentType > 0)
			layout.showContent((Handler)null); 
		else
		{
			layout.setImageBitmap(page.getBackgroundImage(), false); // skip re-draw
		}

		Log.d("...................", String.format("setPageChanged %d", 2));
		layout.resetScale();
		Log.d("...................", String.format("setPageChanged %d", 3));
		// The view is reconnected to this player's handlers, and the audio bar sends its events to
		// this view from now on.
		layout.setScaleChanged(callbackHandler);
		layout.setCallbackMenuHandler(callbackMenuHandler);
		layout.setScaleChanged(true);
		Log.d("...................", String.format("setPageChanged %d", 4));
		audioPlayer.setCallbackHandler(layout.callbackHandler);
		
		// The old view gives up its canvas before the new one takes it, so only one view holds a
		// canvas.
		if(drawer != null)
			drawer.removeCanvas();

		drawer= layout;
		drawer.setAttachmentMerge(manager.supportsContent(DrawingFile.typeAdvanced));
		drawer.setCanvas();
		
		Log.d("...................", String.format("setPageChanged %d", 5));

	    if(audioPlayer.isMediaControlVisible())
	    {
Log.d("...................", String.format("setPageChanged %d (%x)" , 6, nDrawingStatus));
		    	// While a location is being picked, the page is redrawn to the audio offset.
		    	// Otherwise it is fully redrawn to the audio length after 250 ms.
		    	if(nDrawingStatus == MenuCommand.STATUS_LOCATION)
		    	{
Log.d("...................", String.format("setPageChanged %d", 7));
			    	drawer.redrawAction(audioPlayer.getCurrentPositionOffset(0));
Log.d("...................", String.format("setPageChanged %d", 9));
			    }
		    	else
		    	{
Log.d("...................", String.format("setPageChanged %d", 8));
			    	long lTime = audioPlayer.getEstimate();
Log.d("...................", String.format("setPageChanged %d", 9));
			    	completeDraw(lTime, 250);
		    	}
	    }
	    else
	    {
Log.d("...................", String.format("setPageChanged %d", 6));
	    	audioPlayer.setCurrentPage(positionNew);
	    }

Log.d("...................", String.format("setPageChanged %d", 10));
	}
	
	/**
	 * Deletes the drawing and audio files, empties the manager and stops any audio download. The
	 * page views are left in the pager.
	 */
	public void Delete()
	{
		manager.deleteFile(drawingFilename);
		manager.deleteFile(audioFilename);
		manager.clearPages();
		audioPlayer.cancelDownload();
	}

	public boolean isPlaying()
	{
		if(audioPlayer == null) return false;
		
		return audioPlayer.isPlaying();
	}
	
	public void Play()
	{
		audioPlayer.resumePlayback();
	}
	
	public void Pause()
	{
		audioPlayer.pauseIfPlaying();
	}

	/**
	 * Media length as a Date in milliseconds, or null when the length is zero or less.
	 */
	public Date getDuration()
	{
		long lTime = audioPlayer.getEstimate();
		return lTime > 0 ? new Date(lTime) : null;
	}
	
	/**
	 * Messages from the .pad download. what 3 hides the progress bar. what 1 with arg1 100 marks
	 * completion and rebuilds every page view from the file. Any other message passes a positive
	 * arg1 to the activity's progress.
	 */
	public final Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("............", String.format("FILE EXIST DOWNLOAD HANDLER (%d) %d %d", 1, msg.what, msg.arg1));

			if(msg.what == 3)
			{
				restProgress.setVisibility(View.INVISIBLE);
			} 
			else if(msg.what == 1 && msg.arg1 == 100)
			{
				restProgress.setVisibility(View.INVISIBLE);
		        
				contentsLoad(true);
			}
			else
			{
				if(msg.arg1 > 0) 
				{
					((Activity)getContext()).setProgress(msg.arg1);
				}
			}
		} 
	};
	
	/**
	 * Appends a new editable page view and its page to the manager. Its nSequence is the new
	 * 1-based count. When nextslide is true the pager moves to the new page, so with 2 pages the
	 * new one gets 3 and becomes item 2.
	 */
	private ScreenCaptureView addPage(boolean nextslide) 
	{
		Log.d("............", String.format( "ACTION addPage %d", 1));
		ScreenCaptureView p = CreateDrawingLayout(); 
		Log.d("............", String.format( "ACTION addPage %d", 2));

		pagerAdapter.AddLayout(p);
		manager.addPage(p.getPage());
		pagerAdapter.notifyDataSetChanged();
		Log.d("............", String.format( "ACTION addPage AddLayout %d -> %d", 2, pagerAdapter.getCount()));
		
		Log.d("............", String.format( "ACTION addPage %d", 3));
		int nPages = pagerAdapter.getCount();
		p.nSequence = nPages;
		Log.d("............", String.format( "ACTION addPage... %d", p.nSequence)); 

		// Keeps every page view attached, so none is destroyed while it holds strokes.
		mViewPager.setOffscreenPageLimit(nPages);
		
		if(nextslide && nPages > 0) 
		{
			Log.d("............", String.format( "ACTION addPage %d", nPages));

			mViewPager.setCurrentItem(nPages - 1);
		}
		
		Log.d("...................", String.format("..INITLOAD LINK %d", pagerAdapter.getCount()));
		Log.d("...................", String.format("..INITLOAD LINK %d", mViewPager.getChildCount()));
		Log.d("............", String.format( "ACTION addPage %d", p.nDrawingAction));

		return p;
	}

	/**
	 * Builds an editable page view with the bar heights, the empty board image and a maximum zoom
	 * of 4. It reads manager, so a manager must already exist.
	 */
	private ScreenCaptureView CreateDrawingLayout()
	{
		Log.d("............", String.format( "DrawingLayout %d", 0));
		ScreenCaptureView layout = new ScreenCaptureView(getContext());
		Log.d("............", String.format( "DrawingLayout %d", 1));
		
		Log.d("............", String.format( "DrawingLayout %d", 5));
		layout.setStatusBarHeight(statusBarHeight);
		layout.setNavigateBarHeight(navigateBarHeight);
		layout.showImage(R.drawable.withboard_empty);
		Log.d("............", String.format( "DrawingLayout %d", 6));
		
		Log.d("............", String.format( "DrawingLayout %d", 4));
		layout.setMaxZoom(4.0f);
		
		Log.d("............", String.format( "DrawingLayout %d", 7));
		layout.setAttachmentMerge(manager.supportsContent(DrawingFile.typeAdvanced));
		
		return layout;
	}
	
	/**
	 * Builds a playback page view with the global pen settings, this player's handlers and the
	 * current bitmap recycle flag. It does not touch the manager.
	 */
	private ScreenCaptureView CreateRedrawing()
	{
		ScreenCaptureView layout = new ScreenCaptureView(getContext());
		
		layout.setColor(CommonVariables.nLineColor);
		layout.setPenWidth(CommonVariables.nLineWidth);
		layout.setScaleChanged(callbackHandler);
		layout.setScaleChanged(true);
		layout.setCallbackMenuHandler(callbackMenuHandler);
		layout.getDrawingCanvas().setBitmapRecycle(bitmapRecyle);
		
		return layout;
	}
	
	public void setCommandLayout(int nVisible)
	{
		commandLayout.setVisibility(nVisible);
	}
	
	/**
	 * When a media id is set, everything is discarded and a fresh manager with one blank page is
	 * started. Otherwise the views are kept, and only a new media id and file names are created.
	 * In both cases the media menu is hidden.
	 */
	public void resetLoad()
	{
		Log.d("...................", String.format("INITLOAD LINK %d", pagerAdapter.getCount()));
		Log.d("...................", String.format("1INITLOAD LINK %d", mViewPager.getChildCount()));
		if (!StringUtils.isEmpty(szMediaUID))
		{ 
			this.resetPager();
			// The popup holds thumbnails of the old pages, so it is closed and dropped, and
			// moreThumbnail rebuilds it.
			if (this.popupAction != null) {
				this.popupAction.dismiss();
				this.popupAction.clearThumbnails();
				this.popupAction = null;
			}

			if (manager != null)
			{
				manager.clearPages();
			}
			this.manager = new DrawingFile(getContext());
			CommonVariables variables = (CommonVariables)getContext().getApplicationContext();
			manager.setBackgroundType(variables.m_nBackgroundImageType);
			
			Log.d("...................", String.format("INITLOAD LINK %d", pagerAdapter.getCount()));
			Log.d("...................", String.format("1INITLOAD LINK %d", mViewPager.getChildCount()));
			
	    	ScreenCaptureView layout = CreateDrawingLayout();
	    	drawer = layout;
	    	
		    this.manager.addPage(drawer.getPage());

			pagerAdapter.AddLayout(layout);

			pagerAdapter.notifyDataSetChanged();
			
			Log.d("...................", String.format("INITLOAD LINK AddLayout %d", pagerAdapter.getCount()));
			drawer.setColor(CommonVariables.nLineColor);
			drawer.setPenWidth(CommonVariables.nLineWidth);
			Log.d("...................", String.format("INITLOAD LINK %d", 4));
	    	drawer.setScaleChanged(callbackHandler);
			drawer.setCallbackMenuHandler(callbackMenuHandler);
	    	drawer.setScaleChanged(true);
			mViewPager.setScaleChanged(callbackHandler);
			
			Log.d("...................", String.format("1INITLOAD LINK %d", pagerAdapter.getCount()));
			Log.d("...................", String.format("1INITLOAD LINK %d", mViewPager.getChildCount()));

			mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
			Log.d("...................", String.format("3INITLOAD LINK %d", pagerAdapter.getCount()));
			mViewPager.setCurrentItem(0);

			Log.d("...................", String.format("4INITLOAD LINK %d", pagerAdapter.getCount()));
			// -1 makes the next setPageChanged call treat page 0 as a change.
			currentPage = -1; 
		} else { 
			Log.d("...................", String.format("3INITLOAD LINK %d", pagerAdapter.getCount()));
			Log.d("...................", String.format("3INITLOAD LINK %d", mViewPager.getChildCount()));
			
			szMediaUID= RestSyncClient.GetNewUID();
			drawingFilename = String.format("%s/%s.%s", szDrawingPathname, szMediaUID, "pad");
			audioFilename = String.format("%s/%s.%s", szDrawingPathname, szMediaUID, "mp3");
		}
		
	    audioPlayer.setMediaMenuControl(false);
	}

	private String getExtractPathname()
	{
		return BasicApplication.getStorageFilename("Temporary");
	}

	/**
	 * Returns the first page whose getTimeDelta for the absolute timeline is 0, or currentPage
	 * when no page matches. For example, -3000 is searched as 3000.
	 */
	private int getSearchPagePosition (int timeline, Object printer_)  
	{
		int nTimeline = Math.abs(timeline);
		int nPage = -1;
		int nDelta = 0;
		
		for(int i = 0; i < pagerAdapter.getCount(); i++)
		{
			DrawingCanvasLayout page = pagerAdapter.GetPosition(i);
			nDelta = page.getPage().getTimeDelta(nTimeline);
			Log.d("..............", String.format("..SHAPE_PAGESEARCH TIMELINE..... (%d) %d.. %d -> %d", nTimeline, i, nPage, nDelta));
			if(nDelta == 0)
			{
				nPage = i;
				break;
			}
		}

		Log.d("..............", String.format("..SHAPE_PAGESEARCH TIMELINE PAGE..... (%d) %d.. %d -> %d", timeline, currentPage, nPage, nDelta));
		
		if(nPage < 0) return currentPage;
		
		return nPage;
	}
	
	/**
	 * A currentPage past the end is reset to 0, and a negative one is read as 0. With an empty adapter the lookup at 0 still
	 * fails.
	 */
	public ScreenCaptureView getCurrentTouchView()
	{
		Log.d("...........", String.format("getCurrentTouchView : %d %d", currentPage, pagerAdapter.getCount()));
		if(currentPage >= pagerAdapter.getCount()) currentPage = 0;
		return pagerAdapter.GetPosition(Math.max(currentPage, 0));
	}
	
	/**
	 * Returns the active view. A currentPage past the end becomes 0, and null is returned only
	 * when currentPage is 0 and there are no views.
	 */
	public ScreenCaptureView getCurrentPage() 
	{
		Log.d("...........", String.format("getCurrentPage : %d %d", currentPage, pagerAdapter.getCount()));
		if(currentPage >= pagerAdapter.getCount())
		{
			if(currentPage == 0) return null;
			
			currentPage = 0;
		}
		
		return pagerAdapter.GetPosition(currentPage);
	}
	
	/**
	 * Forwards a click to the host as a message, with what as the command, arg1 as the parameter
	 * and obj as the clicked view.
	 */
	private void commandPlayer(View view, int nMessage, int nParam)
	{
		if(expandHandler == null) return;
    	Message msg = expandHandler.obtainMessage();
		msg.what = nMessage;
		msg.arg1 = nParam;
		msg.obj = view;
		expandHandler.sendMessage(msg);
	}
	
	/**
	 * Shows the page thumbnail popup anchored at v_ with a 5000 delay. Thumbnails are copied from
	 * the manager only when the popup is first built, so pages added later appear only after
	 * resetLoad.
	 */
	private void moreThumbnail(View v_)
	{
		if(v_ == null || manager == null) return;
		
		Log.d(".........", String.format("POPUP %d", 0));
	    if(popupAction == null) {
			Log.d(".........", String.format("POPUP %d", 1));

	    	popupAction= new ThumbnailPopup(getContext());
			popupAction.setCallbackHandler(callbackMenuHandler);
			Log.d(".........", String.format("POPUP %d", 2));

			int nPageSize = manager.getPageCount();
			Log.d(".........", String.format("POPUP %d", nPageSize));

			for(int i = 0; i < nPageSize; i++)
				popupAction.addThumbnail(manager.getPage(i).getThumbnail(), i);

			Log.d(".........", String.format("POPUP %d", 3));
	    }
		Log.d(".........", String.format("POPUP %d", 4));
	    popupAction.showWithDelay(v_, 5000);
	}

	/**
	 * Only moves the pager. currentPage and drawer change later, when onPageSelected calls
	 * setPageChanged.
	 */
	private void selectPage(int position)
	{
		if(currentPage != position && position < pagerAdapter.getCount())
		{
			mViewPager.setCurrentItem(position);
			Log.d(".................", String.format("selectPage PAGE (%d) %d", currentPage, position));
		}
	}

	/**
	 * Pages with a start time are reached by seeking the audio to 100 past that start, which lets
	 * playback bring up the page. Other pages are selected directly.
	 */
	private void selectSearchPage(int position)
	{
		if(currentPage != position && position < pagerAdapter.getCount())
		{
			DrawingCanvasLayout page = pagerAdapter.GetPosition(position);
			// pages with a timeline are reached by seeking the audio
			if(page.getPage().getStartTime() > 0)
				audioPlayer.setSeekPosition(page.getPage().getStartTime() + 100);
			else
				mViewPager.setCurrentItem(position);
		}
	}
	
	/**
	 * Picks the page for a media location. An IsBoundary result of 0 is an exact hit and wins at
	 * once. The first positive result is the fallback, and negative results are ignored. With no
	 * candidate, a location above 0 picks the last page and 0 picks page 0, so 4 unmatched pages
	 * and location 500 give page 3.
	 */
	private void setLocationPage (int location_)
	{
		if(manager == null) return;
		
		int nPageSelected = -1;
		int nPage = 0;
		int nLastPage = 0;
		int nLocation = 0;
		int nPageSize = pagerAdapter.getCount();
		for(nPage = 0; nPage < nPageSize; nPage++)
		{
			DrawingCanvasLayout page = pagerAdapter.GetPosition(nPage);
			nLocation = page.IsBoundary(location_);
			if(nLocation >= 0)
			{
				if(nLocation == 0)
				{
					nPageSelected = nPage;
					break;
				}
				else if(nPageSelected < 0)
				{
					nPageSelected = nPage;
				}
			}
			nLastPage = nPage;
		}
		// After a full loop, nPage equals the count, so it is pulled back to the last index.
		if(nPage >= nPageSize) nPage = nLastPage;
		
		Log.d(".................", String.format("onProgressChanged PAGE %d %d %d", location_, nPageSelected, nPage));
		
		if(nPageSelected < 0) nPageSelected = location_ > 0 ? nPage : 0;
		
		Log.d(".................", String.format("selectPage PAGE LOCATION %d", nPageSelected));
		selectPage(nPageSelected);
	}

	/**
	 * Divides contentHeight by the screen side that is vertical in the current orientation. On
	 * 1080x1920 with height 420, that gives 420/1920 = 0.219 in portrait and 420/1080 = 0.389 in
	 * landscape.
	 */
	private float getCanvasScale (ScreenCaptureView layout_)
	{        
		float fContentOrientation = contentHeight;          
		int nOrientation = getResources().getConfiguration().orientation;
		
		float fDrawingScale = 0;

		if(nOrientation == Configuration.ORIENTATION_LANDSCAPE)
			fDrawingScale = fContentOrientation / (float)Math.min(screenWidth, screenHeight);
		else
			fDrawingScale = fContentOrientation / (float)Math.max(screenWidth, screenHeight);
		
    	Log.d(".....", String.format("SET CANVAS SCALE MEASURE (%f) (%f) %d %d", fDrawingScale, fContentOrientation, screenWidth, screenHeight));
    	
        return fDrawingScale;
	}
	
	/**
	 * Sets up the player before any load: bar heights, portrait screen size and a new manager in
	 * the Temporary folder. The first page view is created only when there is no drawer yet. The
	 * method returns false in every case.
	 */
	public boolean InitLoad(int height_)
	{
		contentHeight = height_;
		
		statusBarHeight = LayoutUtils.getStatusBarHeight(getContext());
    	navigateBarHeight = LayoutUtils.getActionBarHeight(getContext());
		
    	resetOrientation();
    	
    	manager = new DrawingFile(BasicApplication.getStorageFilename("Temporary"),getContext());
    	manager.clearPages();
		CommonVariables variables = (CommonVariables)getContext().getApplicationContext();
		manager.setBackgroundType(variables.m_nBackgroundImageType);
		
		Log.d("...................", String.format("INITLOAD LINK %d", 1));
		if(drawer == null)
		{
			Log.d("...................", String.format("INITLOAD LINK %d", 0));
			drawer = CreateDrawingLayout();
			
			Log.d("...................", String.format("INITLOAD LINK %d", 1));
		    manager.addPage(drawer.getPage());
			Log.d("...................", String.format("INITLOAD LINK %d", 2));
			pagerAdapter.AddLayout(drawer);
			Log.d("...................", String.format("INITLOAD LINK %d", 3));
		}

    	Log.d("...................", String.format("INITLOAD LINK %d", 2));
		pagerAdapter.notifyDataSetChanged();
		Log.d("...................", String.format("INITLOAD LINK AddLayout %d", pagerAdapter.getCount()));
		drawer.setColor(CommonVariables.nLineColor);
		drawer.setPenWidth(CommonVariables.nLineWidth);
		Log.d("...................", String.format("INITLOAD LINK %d", 4));
    	drawer.setScaleChanged(callbackHandler);
		drawer.setCallbackMenuHandler(callbackMenuHandler);
    	drawer.setScaleChanged(true);
		mViewPager.setScaleChanged(callbackHandler);
		
		Log.d("...................", String.format("INITLOAD LINK %d", 5));
		mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		mViewPager.setCurrentItem(0);
		Log.d("...................", String.format("INITLOAD LINK %d", 6));
		return false;
	}
	
	/**
	 * NONE appends a blank page and moves to it. CREATE does the same with the image. Any other
	 * type puts the image on the active page and reloads it.
	 */
	public void adoptBackground(String szPath, String szFile, int type_)
	{
		pageBackground = type_;

		Log.d("................", String.format("BACKGROUND ADOPT %d %d", pageBackground, CREATE_BACKGROUND));
		Log.d("................", String.format("FILENAME %s %s", szPath, szFile));

		if(pageBackground == NONE_BACKGROUND)
		{
			addPage(true);
		}
		else if(pageBackground == CREATE_BACKGROUND)
		{
			addPage(true).setImage(szPath, szFile, THUMBNAIL_SIZE, false);
		}
		else
		{
			drawer.setImage(szPath, szFile, THUMBNAIL_SIZE, false);
			drawer.resetImageLoad();
		}
	}
	
	/**
	 * Tells the audio bar how many pages exist, so its page controls cover all of them.
	 */
	public void completeLoad()
	{
		Log.d("...................", String.format("completeLoad %d", 0));
    	if(pagerAdapter == null) return;
    	
    	Log.d("...................", String.format("completeLoad %d", pagerAdapter.getCount()));
    	
    	int nPageCount = pagerAdapter.getCount();
	    audioPlayer.setMaxPage(nPageCount);
		audioPlayer.setIndicatorViewPager(mViewPager);
	}
	
	public void setExpandVisible(int nStatus)
	{
		if(audioPlayer != null) audioPlayer.setExpandVisible(nStatus);
	}
    
	/**
	 * The adapter is detached before the views are removed and the list cleared, so the pager
	 * never asks for items that are gone. It is then attached again, empty.
	 */
	public void resetPager()
    {
   		mViewPager.setAdapter(null);
      	mViewPager.removeAllViews();
      	
     	pagerAdapter.Clear();
     	pagerAdapter.notifyDataSetChanged();
     		
      	mViewPager.setAdapter(pagerAdapter);
    }
    
    /**
     * Runs only once. It cancels the download, stops PDF rendering, releases the audio and cleans
     * each page view once, with drawer first and then the others.
     */
    public void Release()
    {
    	if(bDestroyReady) return;
    	    	
    	if (transferTask != null) {
			transferTask.cancel(true);
		}        

        if (pdfContents != null) {
            pdfContents.interrupt();
            pdfContents = null;
        }
		if(audioPlayer != null) 
		{
			audioPlayer.stopPlayback();
			audioPlayer.releasePlayer();
		}

		Log.d(".............", String.format("PlayerControl Destroy : %d", 0));
		
		if(drawer != null)
		{
			drawer.cleanup();
			
			if(pagerAdapter != null)
			{
				int nPageCount = pagerAdapter.getCount();
				for(int i = 0; i < nPageCount; i++)
				{
					ScreenCaptureView child = pagerAdapter.GetPosition(i);
					if(drawer == child) continue;
					child.cleanup();
				}
			
				pagerAdapter.Clear();
			}
			drawer = null;
		}
		if(mViewPager != null) mViewPager.setAdapter(null);
		
		bDestroyReady = true;
    }

    /**
     * Interrupts any render already running and renders the given PDF. Each page reaches
     * progressHandler, named after pdfNewname.
     */
    public void setPdfContent(String szSDFilename)
    {
    	pdfNewname = szSDFilename;
    	
    	if(pdfContents != null) pdfContents.interrupt();

    	pdfContents = new PdfPageRenderTask(getContext(), progressHandler);
		pdfContents.execute(new String[] { szSDFilename });
    }

    /**
     * PDF render events. what 0 ends the render and refreshes the active view. what 1 shows the
     * progress bar. what 2 carries a page bitmap, with arg2 as its 1-based page number.
     */
    public final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("...............", String.format("PROGRESS %d / %d / %d", msg.what, msg.arg1, msg.arg2));
			
			if(msg.what == 0)
			{
				restProgress.setVisibility(View.INVISIBLE);
				if(drawer != null) 
				{
					drawer.resetImageLoad();
				
					drawer.postRenderScale();
				}
			}
			else if(msg.what == 1)
			{
				restProgress.setVisibility(View.VISIBLE);
			}
			else if(msg.what == 2 && msg.obj != null)
			{ 
				ContentPageView page;
				int nLastPage = msg.arg2;
				
				// A page number past the count appends a page. For example, with 1 page, arg2 2
				// creates the second page, while arg2 1 refills page index 0.
				if(nLastPage > pagerAdapter.getCount())
				{
					page = addPage(false);
					page.setContentBitmap((Bitmap) msg.obj, pdfNewname, nLastPage, THUMBNAIL_SIZE, false);
					// Without a target name the bitmap is kept but no file name is set on the
					// page.
					if(StringUtils.isEmpty(pdfNewname)) return;
					
					String szFilename = String.format("%s/%s", getExtractPathname(), page.getContentFilename());
					page.setFilename(szFilename);
				}
				else if(nLastPage > 0)
				{
					page = pagerAdapter.GetPosition(nLastPage - 1);
					page.setContentBitmap((Bitmap) msg.obj, pdfNewname, nLastPage, THUMBNAIL_SIZE, false);
					if(StringUtils.isEmpty(pdfNewname)) return;
					
					String szFilename = String.format("%s/%s", getExtractPathname(), page.getContentFilename());
					page.setFilename(szFilename);
				}
				else return;
			}
		}
    };
    
    public void setCallbackHandler(Handler handler)
    {
    	expandHandler = handler;
    }
	
	/**
	 * Applies the recycle flag to every page canvas. Turning it off first removes the active
	 * canvas, and turning it on sets the active canvas again afterwards. The same value as before
	 * does nothing.
	 */
	public void setBitmapRecyle(boolean bRecyle)
	{
		if(bitmapRecyle == bRecyle) return; 
		
		if(drawer != null && bitmapRecyle) drawer.removeCanvas();
		
		bitmapRecyle = bRecyle;
		
		int nPageSize = pagerAdapter.getCount();
		for(int i = 0; i < nPageSize; i++)
		{
			pagerAdapter.GetPosition(i).getDrawingCanvas().setBitmapRecycle(bitmapRecyle);
		}
		
		if(drawer != null && bitmapRecyle) drawer.setCanvas();
	}

	/**
	 * Read by CreateRedrawing, so new playback pages start with the current setting.
	 */
	private boolean bitmapRecyle = true;
	
	/**
	 * Pager adapter over page views that already exist. Each view is also its own key object, and
	 * no pager state is saved or restored.
	 */
	private class DrawingPagerAdapter extends PagerAdapter {

		private LayoutInflater mInflater;
		private TextView mPrimaryItem;
		private ArrayList<ScreenCaptureView> mFragments;

		public DrawingPagerAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mFragments = new ArrayList<ScreenCaptureView>();
		}

		public synchronized void AddLayout(ScreenCaptureView layout) {
			mFragments.add(layout);
		}
		public synchronized void AddLayout(ScreenCaptureView layout, int nIndex) {
			mFragments.add(nIndex, layout);
		}
		/**
		 * Plain ArrayList access, so an index out of range throws instead of returning null.
		 */
		public ScreenCaptureView GetPosition(int nIndex) {
			return mFragments.get(nIndex); 
		}
		public synchronized void RemoveLayout(int nIndex) {
			mFragments.remove(nIndex);
		}
		public synchronized void Clear() {
			mFragments.clear();
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Adds the stored view itself to the pager, so a view must not already have another
			// parent.
			View p = mFragments.get(position);
			
			((ViewPager) container).addView(p, 0);
			return p;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
    
}
