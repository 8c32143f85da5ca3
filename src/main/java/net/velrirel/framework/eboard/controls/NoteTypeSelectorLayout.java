/*
 * Builds a row of three board-background options (white, green, black) inside an inflated layout
 * and keeps one of them checked. init inflates the layout and adds one NoteColorOption for each
 * entry of colors. It then checks the option that matches the shared background colour, and each
 * option's click listener moves the check to itself. selectNote is the shared state that
 * getSelectBackgroundColor returns and that getSelectPenColor turns into a contrasting pen colour.
 */
package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.velrirel.framework.CommonVariables;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.StringResources;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class NoteTypeSelectorLayout extends FrameLayout {
	/**
	 * Option colours in display order. The index matters, because getSelectPenColor treats index 0
	 * as the light board and every later index as a dark one.
	 */
	private String 	colors[] = {
			"#FFFFFF",		// 흰 판서
			"#4A655A",		// 녹색 판서
			"#000000"		// 검은 판서
	};
	private LinearLayout selectLayout;
	/**
	 * Set during construction by setBackgroundLayout and afterwards changed only by clicks on the
	 * options.
	 */
	private NoteColorOption	selectNote;

	public NoteTypeSelectorLayout(Context context) {
	super(context);
	Log.d("...............", String.format("DrawingLayout INITIAL LAYOUT %s", "1")); 
	init(context);
	}

	public NoteTypeSelectorLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
	Log.d("...............", String.format("DrawingLayout INITIAL LAYOUT %s", "1")); 
	init(context);
	}

	private NoteColorOption createNoteType(String name, int color, boolean checked) {
		NoteColorOption view = new NoteColorOption(getContext());
		
		view.setLayout(name, color, checked);
    
	    // A click unchecks the previously checked option and checks the clicked one, so the row
	    // behaves as a single selection.
	    view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nPosition = getSelectPosition(v);
				Log.d("........", String.format("CLICK : %d", nPosition));
				if( nPosition >= 0 ) {
					if( selectNote != null ) {
						selectNote.setCheck(false);
					}
					selectNote = (NoteColorOption)selectLayout.getChildAt(nPosition);
					selectNote.setCheck(true);
				}
			}
		});
	    
		return view;
	}
	
	/**
	 * Linear search by packed ARGB colour value. It returns 0 when no child matches, so an unknown
	 * colour falls back to the first (white) option rather than to no selection.
	 */
	private int getSelectPosition(int color) {
		int nPosition = 0;
		
	    for( int i = 0; i < selectLayout.getChildCount(); i++ ) {
	    	NoteColorOption child = (NoteColorOption)selectLayout.getChildAt(i);
	    	if( child.getColor() == color ) {
	    		nPosition = i;
	    		break;
	    	}
	    }
	    return nPosition;
	}
	/**
	 * Same search, but by view identity. A view that is not a child of selectLayout also yields 0.
	 */
	private int getSelectPosition(View child1) {
		int nPosition = 0;
		
	    for( int i = 0; i < selectLayout.getChildCount(); i++ ) {
	    	if( selectLayout.getChildAt(i) == child1 ) {
	    		nPosition = i;
	    		break;
	    	}
	    }
	    return nPosition;
	}
	
	private void setBackgroundLayout() {
		CommonVariables commonValue = (CommonVariables) getContext().getApplicationContext();
		
		// The starting selection comes from the static background colour in CommonVariables,
		// compared as an int with each option's colour.
		int color = CommonVariables.nBackgroundColor;

		int nPosition = getSelectPosition(color);
		if( nPosition >= 0 ) {
			if( selectNote != null ) {
				selectNote.setCheck(false);
			}
			selectNote = (NoteColorOption)selectLayout.getChildAt(nPosition);
			selectNote.setCheck(true);
		}
	}

    public int getSelectBackgroundColor() {
    	if( selectNote != null ) {
    		return selectNote.getColor();
    	} else {
    		return 0;
    	}
    }

    /**
     * Picks a pen colour that contrasts with the chosen board. A match at index 0 (white) gives
     * black, and a match at index 1 or 2 gives white. No selection or an unmatched colour gives
     * black. For example, the green option #4A655A matches at i = 1, so the result is #FFFFFF.
     */
    public int getSelectPenColor() {
    	int nColor = Color.parseColor("#000000");
    	if( selectNote != null ) {
    		int color = selectNote.getColor();
    		for( int i=0; i < colors.length; i++ ) {
    			if(Color.parseColor(colors[i]) == color) {
    				nColor = Color.parseColor( i > 0 ? "#FFFFFF" : "#000000" );
    				break;
    			}
    		}
    	}
    	return nColor;
    }
    
	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		inflater.inflate(R.layout.with_eboard_note_selector_layout, this, true);

		selectLayout = (LinearLayout)findViewById(WithNoteResourceIds.select_layout);
	    // Children are added in the same order as colors, so a child's index equals its colour's
	    // index. setBackgroundLayout must run after these adds because it searches the children.
	    selectLayout.addView(createNoteType(getContext().getString(StringResources.TITLE_WHITEBOARD_TYPE_NAME), Color.parseColor(colors[0]), false));
	    selectLayout.addView(createNoteType(getContext().getString(StringResources.TITLE_GREENBOARD_TYPE_NAME), Color.parseColor(colors[1]), false));
	    selectLayout.addView(createNoteType(getContext().getString(StringResources.TITLE_BLACKBOARD_TYPE_NAME), Color.parseColor(colors[2]), false));
	    
	    setBackgroundLayout();
	}

}
