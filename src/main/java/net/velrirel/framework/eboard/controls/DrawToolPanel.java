/*
 * A popup panel of drawing controls that inflates its layout once during construction and turns
 * button taps into Messages posted to a handler supplied later. Taps send either MenuCommand.CLEAR
 * or DrawView.DRAWING_EVENT with a numeric arg1 code that tells the receiver which button fired.
 * Several icons start hidden, and only the shape icon and the four navigation buttons are shown.
 * Until setCallbackHandler is called, every tap is silently dropped. showArrow places a pointer
 * arrow under an anchor view and needs the popup's root to be measured first.
 */
package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.velrirel.eboard.DrawView;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.controls.ShapeButton;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class DrawToolPanel extends PopupAction {

	private ShapeIcon expandIcon;
	private ShapeIcon moreIcon;
	private ShapeIcon clearIcon;
	private ShapeIcon textIcon;
	private ShapeIcon selectIcon;
	private ShapeIcon shapeIcon;
	private ShapeButton prevIcon;
	private ShapeButton nextIcon;
	private ShapeButton prevPageIcon;
	private ShapeButton nextPageIcon;
	private ShapeIcon addIcon;
	private LinearLayout expandMenu;
	/**
	 * Receiver for every command this panel emits; it stays null until setCallbackHandler runs,
	 * and both send helpers return early while it is null.
	 */
	private Handler callbackHandler;
	private ImageView arrowImage;
	
	public DrawToolPanel(Context context) {
		super(context);
		init();
	}
	
	public DrawToolPanel(Context context, int default_style) {
		super(context, default_style);
		init();
	}

	/**
	 * Builds one Message from the handler's pool, fills what, arg1 and arg2, and queues it to the
	 * handler's thread, so the receiver reacts asynchronously rather than inside the click.
	 */
	private void CallbackCommand(int command, int arg1, int arg2) {
		if (callbackHandler == null) return;
		
		Message msg;
		msg = callbackHandler.obtainMessage();
		msg.what = command;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		callbackHandler.sendMessage(msg);
		
	}
	/**
	 * Same path as CallbackCommand but without arg2; casting the long to int keeps only its low 32
	 * bits, so a param of 4294967297 arrives as arg1 1.
	 */
	private void DrawingEvent(int redrawing, long param) {
		if (callbackHandler == null) return;
		
		Message msg;
		msg = callbackHandler.obtainMessage();
		msg.what = redrawing;
		msg.arg1 = (int) param;
		callbackHandler.sendMessage(msg);
	}
	
	/**
	 * Runs from both constructors after the superclass has set up mContext, so each field below is
	 * bound before the panel can be shown.
	 */
	protected void init() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the attach flag has no effect, and the returned view is the inflated
		// layout's own root, which later becomes the popup content.
		View view =  layoutInflater.inflate(R.layout.with_contents_page_move_layout,
				null, true);

		// Converts 54 dp to pixels for the current screen density and truncates the result, e.g.
		// 108 px at density 2.0 or 81 px at 1.5.
		int backWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, mContext.getResources().getDisplayMetrics());
		moreIcon = (ShapeIcon) view.findViewById(WithNoteResourceIds.more_icon);
		moreIcon.setImageResource(R.drawable.gd_action_bar_more_blue);
		moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		moreIcon.SetText("More");
		moreIcon.setVisibility(View.GONE);
		
		expandIcon = (ShapeIcon) view.findViewById(WithNoteResourceIds.expand_icon);
		expandIcon.setImageResource(R.drawable.expand_right_icon);
		expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Flips between GONE and VISIBLE; an INVISIBLE menu also becomes GONE. expandMenu
            	// is read when the tap happens, so assigning it below this listener still works.
            	expandMenu.setVisibility(expandMenu.getVisibility() ==	 View.GONE?View.VISIBLE:View.GONE);
            }
        });
		expandIcon.SetText("Expand");
		expandIcon.setVisibility(View.GONE);
		
		expandMenu = (LinearLayout) view.findViewById(WithNoteResourceIds.expand_menu);
		
		clearIcon = (ShapeIcon) view.findViewById(WithNoteResourceIds.clear_icon);
		clearIcon.setImageResource(R.drawable.gd_action_bar_note_blue);
		clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CallbackCommand(MenuCommand.CLEAR, 0,0);
            }
        });
		clearIcon.SetText("Clear");
		clearIcon.setVisibility(View.GONE);
		
		textIcon = (ShapeIcon) view.findViewById(WithNoteResourceIds.text_icon);
		textIcon.setImageResource(R.drawable.text_icon);
		textIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		textIcon.SetText("Text");
		textIcon.setVisibility(View.GONE);
		
		selectIcon = (ShapeIcon) view.findViewById(WithNoteResourceIds.select_icon);
		selectIcon.setImageResource(R.drawable.select_icon);
		selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		selectIcon.SetText("Select");
		selectIcon.setVisibility(View.GONE);
		
		shapeIcon = (ShapeIcon) view.findViewById(WithNoteResourceIds.shape_icon);
		shapeIcon.setImageResource(R.drawable.icon_shape_default);
		shapeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		shapeIcon.SetText("Shape");
		// Only the shape icon stays visible among the ShapeIcons, and the four ShapeButtons below
		// keep whatever visibility the layout gives them.
		shapeIcon.setVisibility(View.VISIBLE);
		
		prevIcon = (ShapeButton) view.findViewById(WithNoteResourceIds.prev_icon);
		prevIcon.setImageResource(R.drawable.undo);
		// Forces a fixed width of backWidth pixels and the full parent height, replacing any size
		// the layout file set for this button.
		prevIcon.setLayoutParams(new LinearLayout.LayoutParams(backWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		prevIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The receiver tells the navigation buttons apart only by arg1, here 2, with 3, 8
            	// and 7 used by the other three buttons, so the codes must stay distinct.
            	CallbackCommand(DrawView.DRAWING_EVENT, 2, 0);
            }
        });
		prevIcon.SetText("Prev");
		
		Log.d("..........", String.format("INIT %d", 4));
		
		nextIcon = (ShapeButton) view.findViewById(WithNoteResourceIds.next_icon);
		nextIcon.setImageResource(R.drawable.redo);
		nextIcon.setLayoutParams(new LinearLayout.LayoutParams(backWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		nextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CallbackCommand(DrawView.DRAWING_EVENT, 3, 0);
            }
        });
		nextIcon.SetText("Next");
		Log.d("..........", String.format("INIT %d", 5));
		
		prevPageIcon = (ShapeButton) view.findViewById(WithNoteResourceIds.prev_page_icon);
		prevPageIcon.setImageResource(R.drawable.undo);
		prevPageIcon.setLayoutParams(new LinearLayout.LayoutParams(backWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		prevPageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CallbackCommand(DrawView.DRAWING_EVENT, 8, 0);
            }
        });
		prevPageIcon.SetText("Prev");
		Log.d("..........", String.format("INIT %d", 4));
		
		nextPageIcon = (ShapeButton) view.findViewById(WithNoteResourceIds.next_page_icon);
		nextPageIcon.setImageResource(R.drawable.redo);
		nextPageIcon.setLayoutParams(new LinearLayout.LayoutParams(backWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		nextPageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CallbackCommand(DrawView.DRAWING_EVENT, 7, 0);
            }
        });
		nextPageIcon.SetText("Next");
		
		addIcon = (ShapeIcon) view.findViewById(WithNoteResourceIds.add_icon);
		addIcon.setImageResource(R.drawable.gd_action_bar_create);
		addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		addIcon.SetText("More");
		addIcon.setVisibility(View.GONE);
		
		
		arrowImage = (ImageView) view.findViewById(WithNoteResourceIds.arrow_down);
		arrowImage.setVisibility(View.INVISIBLE);
		// Hands the inflated tree to the popup base class; the arrow lookups in showArrow depend
		// on this same view.
		setContentView(view);
	}

	/**
	 * May be called at any time, and later taps go to the new handler; passing null turns every
	 * command into a no-op again.
	 */
	public void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
		
	}
	
	
	/**
	 * Computes where the anchor's horizontal center falls inside the popup and moves the arrow
	 * there through its left margin; seekPos does not affect the result.
	 */
	public void showArrow(View anchorView, float seekPos) {

		int location[] = new int[2];
		anchorView.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1],
				location[0] + anchorView.getWidth(),
				location[1] + anchorView.getHeight());
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		
		// Uses the measured width, so this must run after the popup root has been measured, or the
		// width reads as zero.
		int rootWidth = mRootView.getMeasuredWidth();
		
		int xPos;
		
		// Example with the popup running off the right edge: anchor left 900 and width 100, root
		// 400, screen 1080, so 1300 > 1080; the popup left becomes 900 - 300 = 600 and the arrow
		// center becomes 950 - 600 = 350.
		if ( anchorRect.left + rootWidth > screenWidth ) {
			xPos = anchorRect.left - (rootWidth - anchorView.getWidth());
			// Clamps the popup's assumed left edge at the screen's left side, so a root wider than
			// the space before the anchor still gives a positive offset.
			xPos = xPos <0? 0:xPos;
			xPos = anchorRect.centerX() - xPos;
			
		} else {
			
			// For an anchor wider than the popup, the popup is treated as centered on it. Example:
			// left 0, width 600, root 400 gives left 100 and offset 300 - 100 = 200, which is half
			// the root. Otherwise, the popup is treated as starting at the anchor's left edge:
			// left 100 and width 100 give an offset of 50.
			if ( anchorView.getWidth() > rootWidth ) {
				xPos = anchorRect.centerX() - rootWidth/2;
			} else {
				xPos = anchorRect.left;
			}
			
			xPos = anchorRect.centerX() - xPos;
		}
	
		int arrowWidth = arrowImage.getMeasuredWidth();
		arrowImage.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param =  (ViewGroup.MarginLayoutParams) arrowImage.getLayoutParams();
		// Subtracts half the arrow's measured width so the arrow's center, not its left edge,
		// lines up with the offset; an offset of 350 and an arrow 20 px wide give a margin of 340.
		param.leftMargin =  xPos - arrowWidth/2;
		Log.d("...........", String.format("MARGIN %d ..............", xPos - arrowWidth/2));
		
	}
}
