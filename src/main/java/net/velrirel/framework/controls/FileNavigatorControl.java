/*
 * A horizontally paged attachment picker. init inflates a layout and fills a HorizontalPager with
 * two three-column icon grids, adding one dot ImageView per page in the indicator row. Tapping a
 * cell runs a launcher method. On Android M and later, each launcher except the schedule, drawing
 * and location ones first checks a runtime permission, and when it is missing it only requests it
 * and returns. Otherwise it starts an activity for result with one of the request codes below, so
 * the hosting Activity, which getContext() must be since every launcher casts it, receives the
 * outcome. callbackHandler keeps the dots in step with the visible page. The photo-capture path
 * stores its temp file path both in a field and in CommonVariables.RestDataSync, so
 * getCaptureFilename can still return it from a rebuilt view.
 */
package net.velrirel.framework.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.util.StringUtils;
import app.util.SyncAction;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.io.File;
import java.io.IOException;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.MemberListViewer;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.ImageUtils;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class FileNavigatorControl extends LinearLayout {

	/**
	 * Request codes handed to startActivityForResult. The returned result is matched to its
	 * request only by this number, so the values must stay distinct from each other and from any
	 * other request codes the host Activity uses.
	 */
	public static final int PICK_IMAGE 		= 1;
	public static final int PICK_MEDIA 	  	= 2;
	public static final int PICK_AUDIO 		= 3;
	public static final int PICK_CONTACT 	= 4;
	public static final int PICK_SCHEDULE 	= 5;
	public static final int PICK_FILES 		= 6;
	public static final int PICK_POLL 		= 16;
	public static final int IMAGE_CAPTURE 	= 8;
	public static final int VIDEO_RECODER 	= 9;
	public static final int AUDIO_RECODER 	= 10;
	public static final int SPEECH_RECODER 	= 11;
	public static final int LOCATION_CAPTURE= 12;
	public static final int CONTACT_SELECTOR= 13;
	public static final int SCHEDULE_SELECTOR= 14;
	public static final int TASK_SELECTOR= 15;
	public static final int PRESENTATION_SELECTOR= 17;
	public static final int LOCATION_PICKER= 25;
	public static final int WHITEBOARD_RECORD= 26;
	public static final int WHITEBOARD_IMAGES= 27;
	
    private ViewSelectListener itemBridge;

	private HorizontalPager scrollView;
	private LinearLayout   indicatorLayout;
	private IconGridAdapter firstAdapter;
	private IconGridAdapter nextAdapter;

	/**
	 * Defaults until setCollectionId is called. PollNavigator sends these two values to the poll
	 * editor as the GroupId and OragnizeId extras.
	 */
	private String szCollectionId = "0";
	private int    nOragnizeID = 0;
	private int    navigateType = 1;
	/**
	 * Pixels reserved beside this control and subtracted from the screen width in setColumn. With
	 * the default of 0, the grids are sized for the full screen width.
	 */
	private int controlWidth = 0;
	 
    /**
     * Both constructors run init, so the pager, both grid pages and their dots exist as soon as
     * the view is constructed.
     */
    public FileNavigatorControl(Context context) {
        super(context, null);
        init();
     }
    public FileNavigatorControl(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init();
	}

    private AdapterView.OnItemClickListener mOnClickListener
    = new AdapterView.OnItemClickListener() {
   @Override
   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
       onListItemClick((ListView)parent, v, position, id);
   }
};
    /**
     * Empty hook that subclasses may override. mOnClickListener forwards item clicks here.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    }
    
    /**
     * Stores the reserved width, then reruns setColumn on every GridView page, so icon sizes
     * follow the new available width. Any GridView added through addPage must carry an
     * IconGridAdapter for the cast below to hold.
     */
    public void setControlWidth(int nWidth) {
        this.controlWidth =  nWidth;

    	Log.d(".........", String.format("COMMENT EDITOR setControlWidth %d", nWidth));
    	for (int i = 0; i < scrollView.getChildCount(); i++) {
    		if ( scrollView.getChildAt(i) instanceof GridView ) {
    			GridView gridView = (GridView)scrollView.getChildAt(i);
    			IconGridAdapter adapter = (IconGridAdapter)gridView.getAdapter();
    			
    	        setColumn(gridView, adapter);
    		}
    	}
    }
    
    /**
     * Derives icon cell size and grid padding from the screen width minus controlWidth. Example:
     * 1080 px wide with controlWidth 0 gives nAbsWidth 1080. At density 3, the 35 dp height extra
     * is 105 px. Both clamped icon sides are min(360, 256) = 256, and nPaddingWidth is 128.
     */
    private void setColumn(GridView gridView, IconGridAdapter adapter) {
 	   DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
       int  nAbsWidth = dm.widthPixels - controlWidth; 
       // 35 dp turned into pixels for this display. It is added to the icon cell height and half
       // of it becomes the grid's top padding.
       int  nAbsHeight = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 35, dm);
      
       // One third of the available width, capped at 256 px so icons stop growing on wide screens.
       int nIconWidth = Math.min(nAbsWidth * 1 /3, 256); 
       int nIconHeight = Math.min(nAbsWidth * 1 /3, 256); 
       
         int nPaddingWidth = nIconWidth / 2;
       Log.d("...........", String.format("NAVIGATE (%d)" +
       		" %d %d" +
       		" -> %d", 
       		nAbsWidth, 
       		dm.widthPixels, dm.heightPixels, nPaddingWidth));
   
       // width is taken from the unclamped third of the available width
       adapter.nIconWidth = nAbsWidth / 3 - nPaddingWidth / 2;
       // Example continued: (256 - 128) + 105 = 233 px of cell height. The width line above gives
       // 360 - 64 = 296 px.
       adapter.nIconHeight = (nIconHeight - nIconWidth / 2) + nAbsHeight;
       Log.d("...........", String.format("NAVIGATE %d %d" +
       		" -> %d", 
       		adapter.nIconWidth, 
       		adapter.nIconHeight,
               nPaddingWidth));
       
       // Example continued: left padding is (128 - 42) / 2 = 43 px and top padding is 105 / 2 = 52
       // px. No right or bottom padding is set.
       gridView.setPadding((nPaddingWidth - nPaddingWidth / 3) / 2, nAbsHeight / 2, 0, 0);
         // Fixed at three columns, so each six-item page shows two rows.
         gridView.setNumColumns(3);
       gridView.setVerticalSpacing(10);
       gridView.setHorizontalSpacing(0);
     }

    
    /**
     * The layout must be inflated first so that findViewById can find the pager and indicator row.
     * Each page gets exactly one dot, and every index-based dot lookup in this class depends on
     * that pairing.
     */
    void init() {
        LayoutInflater layoutInflater
        = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      layoutInflater.inflate(R.layout.with_filenavigator_control, this, true);

      scrollView = (HorizontalPager)this.findViewById(R.id.horizontal_pager);
      scrollView.addView(SimpleGridViewNavigator());
      scrollView.addView(SecondGridViewNavigator());
    	scrollView.setPageChangeCallback(callbackHandler);
      indicatorLayout = (LinearLayout)this.findViewById(R.id.indicator_layout);
      indicatorLayout.addView(CircleImageNavigator());

      // With the two pages added above, the count is 2 here. A second dot is added and the first
      // one is lit to match the first page.
      if (scrollView.getChildCount() > 1) {
      	indicatorLayout.addView(CircleImageNavigator());
    	   ((ImageView)indicatorLayout.getChildAt(0)).setImageResource(R.drawable.gd_segment_checkmark_on);

      } else {
    	  indicatorLayout.setVisibility(INVISIBLE);
      }
    }
    
    /**
     * Stores the listener and navigate type for later use. Neither value affects what the
     * launchers below start.
     */
    public void setBridge(ViewSelectListener itemBridge, int navigateType) {
        this.itemBridge = itemBridge;
        this.navigateType = navigateType;
    }

    /**
     * Call this before the user taps the poll cell. PollNavigator reads both values only when it
     * builds its intent.
     */
    public void setCollectionId(String szCollectionId, int nOragnizeID) {
        Log.d(".................", String.format("2setCollectionId %s", szCollectionId));
        this.szCollectionId = szCollectionId;
        this.nOragnizeID = nOragnizeID;
    }

    /**
     * Appends a page together with its dot, keeping page and dot counts equal so that
     * getChildCount() - 1 indexes the new dot. The indicator is shown only when there are at least
     * two pages. With bScrolling set, the new page's dot is lit and the pager moves to that page.
     * Otherwise the first dot is lit and the current page is left unchanged.
     */
    public void addPage(View pageView, boolean bScrolling) {
    	scrollView.addView(pageView);
    	indicatorLayout.addView(CircleImageNavigator());
        indicatorLayout.setVisibility(scrollView.getChildCount() > 1 ? VISIBLE : INVISIBLE);
        if ( bScrolling ) {
    	   ((ImageView)indicatorLayout.getChildAt(scrollView.getChildCount()-1)).setImageResource(R.drawable.gd_segment_checkmark_on);
           scrollView.setCurrentScreen(scrollView.getChildCount()-1, false);
        } else {
     	   ((ImageView)indicatorLayout.getChildAt(0)).setImageResource(R.drawable.gd_segment_checkmark_on);
        }
    }

    /**
     * The dot count doubles as the page count for the upper bound, so a pageId at or past the end
     * is ignored.
     */
    public void setMovePage(int pageId) {
    	if (indicatorLayout.getChildCount() > pageId) {
            scrollView.setCurrentScreen(pageId, false);
    	}
    }
    /**
     * Matches the page by reference, not equality, and moves to the first match. It does nothing
     * when the view is not a child of the pager.
     */
    public void movePage(View pageView) {
    	for (int i=0;i<scrollView.getChildCount();i++) {
    		if ( scrollView.getChildAt(i) == pageView ) {
                scrollView.setCurrentScreen(i, false);
                break;
    		}
    	}
    }
    /**
     * Dots carry no identity, so the last dot is dropped whatever page was removed, and the first
     * dot is lit. Once a single dot remains, it is kept. Visibility is then recomputed from the
     * pages that remain.
     */
    public void removePage(View pageView) {
    	scrollView.removeView(pageView);
    	int nCount = indicatorLayout.getChildCount();
    	if ( nCount > 1 ) {
        	indicatorLayout.removeViewAt(nCount-1);
    	   ((ImageView)indicatorLayout.getChildAt(0)).setImageResource(R.drawable.gd_segment_checkmark_on);
    	}
        indicatorLayout.setVisibility(scrollView.getChildCount() > 1 ? VISIBLE : INVISIBLE);
        
    }
    /**
     * Builds the first page. The icon array, the label array and the switch cases below must stay
     * in the same order and length: entry i shows icon i with label i and runs case i.
     */
    private GridView SimpleGridViewNavigator() {
    	GridView gridView = new GridView(getContext());
    	gridView.setLayoutParams(new GridView.LayoutParams(LayoutParams.WRAP_CONTENT,
    			 LayoutParams.WRAP_CONTENT));
    	gridView.setClickable(true);
    	gridView.setFocusable(true);
    	gridView.setFocusableInTouchMode(true);
    	 gridView.setGravity(Gravity.CENTER_VERTICAL);
    	   
    	int    resourceIds[] = { 
    	   		             R.drawable.round_picture,  
    	   		             R.drawable.round_camera, 
    	   		             R.drawable.round_music,
    	   		             2131231605, 
    	   		             R.drawable.round_folder, 
    	   		             R.drawable.round_note,
    	   		             };
        String resourceTexts[] = { 
        		getContext().getString(R.string.FILE_SELECT_PICTURE),  
        		getContext().getString(R.string.FILE_CAPTURE_CAMERA), 
        		getContext().getString(R.string.FILE_SELECT_AUDIO),  
        		getContext().getString(R.string.FILE_CAPTURE_AUDIO),  
           		getContext().getString(R.string.FILE_SELECT_FILE), 
           		getContext().getString(R.string.FILE_PRESENTATION), 
	    	   		             };
    	
    	// The firstAdapter field is reassigned by every grid builder, so after init it refers to
    	// the adapter created last.
    	firstAdapter = new IconGridAdapter(getContext(), resourceIds, resourceTexts);
    	// Sizes are written into the adapter before it is attached. At this point controlWidth is
    	// still 0, so the grid starts sized for the full screen width until setControlWidth is
    	// called.
    	setColumn(gridView, firstAdapter);

    	gridView.setOnItemClickListener(mOnClickListener);
        gridView.setAdapter(firstAdapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int index, long dbindex) {
				
				// Cells in order: pick image, camera choice dialog, pick audio, record audio,
				// in-app file browser, and drawing.
				switch(firstAdapter.getPosition(index)) {
				case 0:
					GetImageNavigator();
					break;
				case 1:
					MediaNavigator();
					break;
				case 2:
					GetAudioNavigator();
					break;
				case 3:
					AudioNavigator();
					break;
				case 4:
					GetFileNavigator();
					break;
				case 5:
					DrawingNavigator();
					break;
				}
			}
		});
     return gridView;
    }    
    

    /**
     * Alternative first page with a video picker in the second cell. Compared with
     * SimpleGridViewNavigator, the later cells shift by one and the drawing cell is left out.
     */
    private GridView FirstGridViewNavigator() {
    	GridView gridView = new GridView(getContext());
    	gridView.setLayoutParams(new GridView.LayoutParams(LayoutParams.WRAP_CONTENT,
    			 LayoutParams.WRAP_CONTENT));
    	gridView.setClickable(true);
    	gridView.setFocusable(true);
    	gridView.setFocusableInTouchMode(true);
    	 gridView.setGravity(Gravity.CENTER_VERTICAL);
    	int    resourceIds[] = { 
    	   		             R.drawable.round_picture,  
    	   		             R.drawable.round_video,  
    	   		             R.drawable.round_camera, 
    	   		             R.drawable.round_music,
    	   		             2131231605, 
    	   		             R.drawable.round_folder, 
    	   		             };
        String resourceTexts[] = { 
        		getContext().getString(R.string.FILE_SELECT_PICTURE),  
        		getContext().getString(R.string.FILE_SELECT_VIDEO),  	
        		getContext().getString(R.string.FILE_CAPTURE_CAMERA), 
        		getContext().getString(R.string.FILE_SELECT_AUDIO),  
        		getContext().getString(R.string.FILE_CAPTURE_AUDIO),  
           		getContext().getString(R.string.FILE_SELECT_FILE), 
	    	   		             };
    	
    	firstAdapter = new IconGridAdapter(getContext(), resourceIds, resourceTexts);
    	setColumn(gridView, firstAdapter);

    	gridView.setOnItemClickListener(mOnClickListener);
        gridView.setAdapter(firstAdapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int index, long dbindex) {
				
				// Cells in order: pick image, pick video, camera choice dialog, pick audio, record
				// audio, and file browser.
				switch(firstAdapter.getPosition(index)) {
				case 0:
					GetImageNavigator();
					break;
				case 1:
					GetVideoNavigator();
					break;
				case 2:
					MediaNavigator();
					break;
				case 3:
					GetAudioNavigator();
					break;
				case 4:
					AudioNavigator();
					break;
				case 5:
					GetFileNavigator();
					break;
				}
			}
		});
     return gridView;
    }

    /**
     * Builds the second page: drawing, contact, schedule, to-do, poll and location. As on the
     * first page, the array order must match the switch cases.
     */
    private GridView SecondGridViewNavigator() {
    	GridView gridView = new GridView(getContext());
    	gridView.setLayoutParams(new GridView.LayoutParams(LayoutParams.WRAP_CONTENT,
    			LayoutParams.WRAP_CONTENT));
    	gridView.setClickable(true);
    	gridView.setFocusable(true);
    	gridView.setFocusableInTouchMode(true);
    	 gridView.setGravity(Gravity.CENTER_VERTICAL);
    	int    resourceIds[] = { 
    	   		             R.drawable.round_note, 
    	   		             R.drawable.round_contact,
    	   		             R.drawable.round_schedule,
    	   		             R.drawable.round_todo,
    	   		             R.drawable.round_question,
    	   		             R.drawable.round_location,
    	   		             };
        String resourceTexts[] = { 
        		getContext().getString(R.string.FILE_PRESENTATION),  
        		getContext().getString(R.string.FILE_SELECT_CONTACT),  
        		getContext().getString(R.string.FILE_SELECT_SCHEDULE),  
        		getContext().getString(R.string.FILE_SELECT_TODO), 
           		getContext().getString(R.string.FILE_SELECT_POLL), 
        		getContext().getString(R.string.FILE_CAPTURE_LOCATION), 
	    	   		             };
    	
    	firstAdapter = new IconGridAdapter(getContext(), resourceIds, resourceTexts);
    	setColumn(gridView, firstAdapter);
    	gridView.setOnItemClickListener(mOnClickListener);
        gridView.setAdapter(firstAdapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int index, long dbindex) {
				
				switch(firstAdapter.getPosition(index)) {
				case 0:
					DrawingNavigator();
					break;
				case 1:
					ContactSelector();
					break;
				case 2:
					ScheduleNavigator();
					break;
				case 3:
					ToDoNavigator();
					break;
				case 4:
					PollNavigator();
					break;
				case 5:
					// The location cell opens the in-app PlacePickerActivity directly, not the
					// Play Services place picker.
					LocationNavigator();
					break;
				}
			}
		});
     return gridView;
    }
    
    
    /**
     * When either location permission is missing on M and later, it falls back to the in-app
     * picker instead of requesting the permission. Otherwise it starts the Play Services
     * PlacePicker under LOCATION_PICKER. The return inside the try means the final log line runs
     * only when building or starting the intent threw. Failures are logged and nothing is shown to
     * the user.
     */
    private void LocationPicker(){
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || 
    				ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    			LocationNavigator();
    			return;
    		}
    	}
    	Log.d("......", String.format("LocationPicKer : %d", 1));
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
    	Log.d("......", String.format("LocationPicKer : %d", 2));
        String errorMessage = null;

        try {
            Intent intent = builder.build((Activity)getContext());
        	Log.d("......", String.format("LocationPicKer : %d", 3));
            ((Activity)getContext()).startActivityForResult(intent, LOCATION_PICKER);
        	Log.d("......", String.format("LocationPicKer : %d", 4));
            return;
        } catch (GooglePlayServicesRepairableException e) {
        	errorMessage = String.format("GooglePlayServicesRepairableException : %s", e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
        	errorMessage = String.format("GooglePlayServicesNotAvailableException : %s", e.getMessage());
        } catch(Exception e) {
            errorMessage = String.format("LocationPicKer Exception : %s", e.getMessage());
        }
        Log.d("......", errorMessage);
    }
    /**
     * Without read-storage permission, this tap only requests the permission and the picker is not
     * opened. The user must tap again afterwards.
     */
    private void GetImageNavigator(){

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
	            return;
	        }
    	}
        // ACTION_PICK on the external images collection, narrowed to image MIME types and wrapped
        // in a chooser. The result arrives under PICK_IMAGE.
        Intent imgIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imgIntent.setType("image/*");
        ((Activity) getContext()).startActivityForResult(Intent.createChooser(imgIntent, "Open Image"), PICK_IMAGE); 
    }

    private void GetAudioNavigator(){

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
	            return;
	        }
    	}
        // Unlike the image and video pickers, no MIME type is set. The pick comes from the
        // external audio collection and the result arrives under PICK_AUDIO.
        Intent imgIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        ((Activity) getContext()).startActivityForResult(Intent.createChooser(imgIntent, "Open Audio"), PICK_AUDIO); 
    }

    /**
     * Requires write-storage permission. The poll editor receives TYPE 512 plus the organisation
     * and collection ids stored by setCollectionId, and returns under PICK_POLL.
     */
    private void PollNavigator(){

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            return;
	        }
    	}
    	
		Log.d("...............", String.format("..%s...........", "PollEditor"));
        Intent newIntent = new Intent(getContext(), net.velrirel.framework.poll.PollEditor.class);
    	newIntent.putExtra("TYPE", 512);
    	newIntent.putExtra("OragnizeId", nOragnizeID);
    	newIntent.putExtra("GroupId", szCollectionId);
        ((Activity) getContext()).startActivityForResult(newIntent, PICK_POLL);
    }

    /**
     * When the user belongs to no organization (0), this goes straight to the contact list. Otherwise it
     * asks whether to pick a contact or a group member.
     */
    private void ContactSelector() {
    	// A null auth record does not take the shortcut, so the dialog is shown in that case too.
    	GlobalVelrirel app = (GlobalVelrirel) (getContext().getApplicationContext());
    	if ( app.getAuthRecord() != null && app.getAuthRecord().organization == 0 ) {
    		ContactNavigator();
    		return;
    	}
        final CharSequence[] itemList = {getContext().getString(R.string.FILE_SELECT_CONTACT),  
        		getContext().getString(R.string.FILE_SELECT_MEMBER)
        		}; 

    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	builder.setTitle(getContext().getString(R.string.FILE_SELECT_CONTACT))
    		   .setItems(itemList, new DialogInterface.OnClickListener() {
   	           public void onClick(DialogInterface dialog, int which) {
   	        	  // Choice 0 opens the contact list and choice 1 opens the group member list.
   	        	  switch(which) {
   	          	  case 0:
   	          		  ContactNavigator();
   	          		  break;
   	          	  case 1:
   	          		  MemberNavigator();
   	          		  break;
   	          	  default:
                      Toast.makeText(getContext(), itemList[which], Toast.LENGTH_SHORT).show();
   	        		  break;
   	        	  }
   	          }
   	        }).setNegativeButton(getContext().getString(R.string.CLOSE_BUTTON), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
              }
           });
   	 		builder.create().show();

    }
    /**
     * Checks write-storage permission, then opens the contact activity with TYPE 4. The result
     * arrives under PICK_CONTACT.
     */
    private void ContactNavigator(){  

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            return;
	        }
    	}
		Log.d("...............", String.format("..%s...........", "ContactNavigator"));
        Intent newIntent = new Intent(getContext(), net.velrirel.framework.Contact.ContactActivity.class);
        newIntent.putExtra("TYPE", 4);
        ((Activity) getContext()).startActivityForResult(newIntent, PICK_CONTACT);
    }     

    /**
     * Checks write-storage permission, then opens the member list with TYPE 7. The result arrives
     * under CONTACT_SELECTOR rather than PICK_CONTACT, so the host can tell a member pick from a
     * contact pick.
     */
    private void MemberNavigator(){  

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            return;
	        }
    	}
		Log.d("...............", String.format("..%s...........", "ContactNavigator"));
        Intent newIntent = new Intent(getContext(), MemberListViewer.class);
        newIntent.putExtra("TYPE", 7);
        ((Activity) getContext()).startActivityForResult(newIntent, CONTACT_SELECTOR);
    }     

    /**
     * Checks write-storage permission, then opens the to-do activity with TYPE 4. The result
     * arrives under TASK_SELECTOR.
     */
    private void ToDoNavigator(){  

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            return;
	        }
    	}
		Log.d("...............", String.format("..%s...........", "DrawingPlayer"));
        Intent newIntent = new Intent(getContext(), net.velrirel.framework.todo.ToDoActivity.class);
        newIntent.putExtra("TYPE", 4);
        ((Activity) getContext()).startActivityForResult(newIntent, TASK_SELECTOR);
    } 

    /**
     * No permission check. The calendar opens with TYPE 4 and returns under SCHEDULE_SELECTOR.
     */
    private void ScheduleNavigator(){  
        Intent newIntent = new Intent(getContext(), net.velrirel.framework.calendar.CalendarActivity.class);
        newIntent.putExtra("TYPE", 4);
        ((Activity) getContext()).startActivityForResult(newIntent, SCHEDULE_SELECTOR);
    }
    
    /**
     * No permission check. The local drawing activity opens with TYPE 4 and returns under
     * PRESENTATION_SELECTOR.
     */
    private void DrawingNavigator(){  
		Log.d("...............", String.format("..%s...%d...........", "CloudBoardActivity", PRESENTATION_SELECTOR));
        Intent newIntent = new Intent(getContext(), net.velrirel.framework.withnote.LocalDrawingActivity.class);
        newIntent.putExtra("TYPE", 4);
        ((Activity) getContext()).startActivityForResult(newIntent, PRESENTATION_SELECTOR);
    } 
    
    /**
     * Needs RECORD_AUDIO. It hands off to the system sound recorder action and gets the result
     * under AUDIO_RECODER.
     */
    private void AudioNavigator() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.RECORD_AUDIO)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.RECORD_AUDIO);
	            return;
	        }
    	}
        Intent intentActionRecordSound = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        ((Activity) getContext()).startActivityForResult(intentActionRecordSound , AUDIO_RECODER);
    }
    
    /**
     * Starts platform speech recognition with the free-form language model and a fixed prompt. It
     * has no permission check, and the result arrives under SPEECH_RECODER.
     */
    private void SpeechNavigator() {
        Intent intentActionRecordSound = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intentActionRecordSound.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intentActionRecordSound.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speak");
        ((Activity) getContext()).startActivityForResult(intentActionRecordSound, SPEECH_RECODER); 
    }   
    
    /**
     * Checks read-storage permission, then opens the in-app path browser. The result arrives under
     * PICK_FILES.
     */
    private void GetFileNavigator() {

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
	            return;
	        }
    	}
        Intent mediaIntent = new Intent(getContext(), net.velrirel.framework.activity.PathFindViewer.class);
        ((Activity) getContext()).startActivityForResult(mediaIntent, PICK_FILES); 
    }    
    
    private void LocationNavigator(){  
        Intent newIntent = new Intent(getContext(), net.velrirel.framework.map.PlacePickerActivity.class);
        // The intent targets an explicit class and also carries ACTION_SEARCH, which the target
        // activity can read from its launch intent.
        newIntent.setAction(Intent.ACTION_SEARCH);
        ((Activity) getContext()).startActivityForResult(newIntent, LOCATION_CAPTURE);
    }    
    
    /**
     * Lets the user choose between taking a photo and recording a video. The Close button only
     * cancels the dialog.
     */
    private void MediaNavigator() { 
        final CharSequence[] itemList = {getContext().getString(R.string.FILE_CAPTURE_PICTURE),  
        		getContext().getString(R.string.FILE_CAPTURE_VIDEO)}; 

    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	builder.setTitle(getContext().getString(R.string.FILE_CAPTURE_CAMERA))
    		   .setItems(itemList, new DialogInterface.OnClickListener() {
   	           public void onClick(DialogInterface dialog, int which) {
   	        	  switch(which) {
   	          	  case 0:
   	          		  PictureNavigator();
   	          		  break;
   	          	  case 1:
   	          		  VideoNavigator();
   	          		  break;
   	          	  default:
                      Toast.makeText(getContext(), itemList[which], Toast.LENGTH_SHORT).show();
   	        		  break;
   	        	  }
   	          }
   	        }).setNegativeButton(getContext().getString(R.string.CLOSE_BUTTON), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
              }
           });
   	 		builder.create().show();

    }
    
	/**
	 * Checks CAMERA first and then write storage. Each missing permission is requested alone and
	 * the method returns, so the user may need several taps before the camera opens. It then
	 * creates a temp .jpg under the Temporary storage folder and asks the camera app to write the
	 * full image there.
	 */
	private void PictureNavigator()
	{
	    String szImageFilename = "";
	    File imageFile = null;


    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.CAMERA)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.CAMERA);
	            return;
	        }
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            return;
	        }
    	}
   	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		            return;
		        }
	    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		            return;
		        }
	    	}
 
       	// If the temp file cannot be created, a toast is shown and nothing is launched, and
       	// szCaptureName keeps its previous value.
       	try {
    		imageFile = ImageUtils.createImageTemporaryFile("drawing", ".jpg", GlobalVelrirel.getStorageFilename("Temporary"));
			szImageFilename = imageFile.getAbsolutePath();
		} catch (IOException e) {
			Toast.makeText(getContext(), "Image capture error!!!", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
	    
		// Set before launching, so getCaptureFilename on this same instance returns the path
		// without reading the sync store.
		szCaptureName = szImageFilename;
	    if (imageFile != null) {
	    	
	    	GlobalVelrirel app = (GlobalVelrirel) (getContext().getApplicationContext());
	    	// keep the capture path so it survives the activity being recreated
	          CommonVariables.RestDataSync.SetObject(ContactField.RESPONSE, SyncAction.SYNC_RESERVED, szImageFilename);
	          
	          // The file is shared through a FileProvider, and this authority string must match a
	          // provider declared for the app. The camera app receives a content URI with the
	          // output location.
	          Uri photoURIData = FileProvider.getUriForFile(getContext(), "net.velrirel.story.recorder.camera", imageFile);

	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT,photoURIData);
	    	((Activity) getContext()).startActivityForResult(intent,  IMAGE_CAPTURE);
	    } 
	}
	
    /**
     * ACTION_PICK on the external video collection, limited to video MIME types, with the result
     * under PICK_MEDIA.
     */
    private void GetVideoNavigator(){

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
	            return;
	        }
    	}
        Intent imgIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        imgIntent.setType("video/*");
        ((Activity) getContext()).startActivityForResult(Intent.createChooser(imgIntent, "Open Media"), PICK_MEDIA); 
    }
	
    /**
     * Needs CAMERA and read storage, requested one at a time like the other launchers. No
     * EXTRA_OUTPUT is set, so the camera app picks where the video is stored, and the result
     * arrives under VIDEO_RECODER.
     */
    private void VideoNavigator(){

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.CAMERA)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.CAMERA);
	            return;
	        }
    		if (!PermissionUtils.checkPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
	            PermissionUtils.requestPermission((Activity)getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
	            return;
	        }
    	}
        Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE); 
    	((Activity) getContext()).startActivityForResult(intent,  VIDEO_RECODER);
    }

	/**
	 * Path of the photo most recently requested from this instance. It is null until
	 * PictureNavigator runs.
	 */
	private String szCaptureName;
    /**
     * Prefers the field. When it is empty, as in a view rebuilt after activity recreation, it
     * takes the path from the RESPONSE entry of the sync store and calls Clear on that store. A
     * second rebuilt instance therefore finds nothing and gets null back. The result is also null
     * when no capture was ever started.
     */
    public String getCaptureFilename() {
    	if ( StringUtils.isEmpty(szCaptureName) ) {
			GlobalVelrirel app = (GlobalVelrirel) (getContext().getApplicationContext());
			if ( CommonVariables.RestDataSync.GetObject(ContactField.RESPONSE) != null ) {
				app = (GlobalVelrirel) (getContext().getApplicationContext());
		          szCaptureName = (String)CommonVariables.RestDataSync.GetObject(ContactField.RESPONSE);
				app = (GlobalVelrirel) (getContext().getApplicationContext());
	              CommonVariables.RestDataSync.Clear();
			}
    	}
    	return szCaptureName;
	}

    /**
     * Creates one page dot in the unlit state. Callers light the proper dot afterwards.
     */
    private ImageView CircleImageNavigator() {
        final ImageView imageView;
        imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.gd_segment_checkmark_off);
        return imageView;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }
    
    
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the view. In a what-0 message, arg1 is the dot to light and arg2 the dot to
	 * clear, skipped when they are equal. Both must be valid dot indices. Messages are ignored
	 * while there is only one page.
	 */
	public final Handler callbackHandler = new Handler() {
	        public void handleMessage(Message msg) {
	        
	            switch (msg.what) {
	            case 0:
	            	if ( scrollView.getChildCount() <= 1 ) break;

	            	if ( msg.arg1 != msg.arg2 )
	            	   ((ImageView)indicatorLayout.getChildAt(msg.arg2)).setImageResource(R.drawable.gd_segment_checkmark_off);
            	   ((ImageView)indicatorLayout.getChildAt(msg.arg1)).setImageResource(R.drawable.gd_segment_checkmark_on);
	                break;      
	            }
	        }
		};
	
}
