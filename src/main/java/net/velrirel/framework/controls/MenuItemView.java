/*
 * A menu row that inflates its layout into itself and shows a label and an optional icon; it
 * remembers the last positive icon resource id so a click handler can read it back as a selection
 * value.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

/**
 * MenuView Class
 *
 */
public class MenuItemView extends LinearLayout {
	protected TextView textView;
	protected ImageView iconView;
	protected int drawableId;

    /**
     * MenuItemView 생성자.
     * 
     * @param context Context
     */
	public MenuItemView(Context context) {
        this(context, null);
    }

    /**
     * 화면에 보여지는 PopupWindow View안의 Layout Inflater 구현
     * 
     * @param context Context 
     * @param attrs 속성
     */
	public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run here so textView and iconView exist before any setter is called.
        init();
    }
    
	/**
	 * @param message Menu 이름
	 */
	public void SetText(String message) {
		// Visibility is forced on each call, whatever the inflated layout started with.
		textView.setVisibility(View.VISIBLE);
		textView.setText(message);
	}
	
	public void SetTextColor(int color) {
		textView.setTextColor(color);
	}

    /**
     * @return Message Image
     */
    public int getImageResource() {
    	return drawableId;
    }
    
    protected void init() {
        LayoutInflater inflater =
            (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.with_popup_menu_layout, this, true);

        iconView = (ImageView)findViewById(R.id.icon);
        textView = (TextView)findViewById(R.id.text);
        // Zero means no icon has been set; getImageResource returns it until a positive id
        // arrives.
        drawableId = 0;
    }
    
    /**
     * @param resource 이미지 출력
     */
    public void setImageResource(int resource) {
    	// Only a positive id is shown and stored; for 0 or less the icon is hidden and drawableId
    	// keeps its last value, e.g. setImageResource(7) then setImageResource(0) still returns 7.
    	if(resource > 0) {
    		iconView.setImageResource(resource);
    		drawableId = resource;
    		iconView.setVisibility(View.VISIBLE);
    	}
    	else
    		iconView.setVisibility(View.GONE);
    }
}
