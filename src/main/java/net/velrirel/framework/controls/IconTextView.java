/*
 * Compound view that inflates an icon with a text label under it. It remembers the last drawable
 * id given to setImageResource so callers can read it back.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.StringUtils;
import net.velrirel.story.recorder.R;

public class IconTextView extends LinearLayout {

    protected ImageView icon;
    protected TextView textIcon;
    protected int 		drawableId;

    public IconTextView(Context context) {
        this(context, null);
    }
    
    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void SetText(String szTitle) {
    	textIcon.setText(szTitle);
    	// A null or empty title collapses the label to GONE, so it takes no space in the layout.
    	textIcon.setVisibility(StringUtils.isEmpty(szTitle)?GONE:VISIBLE);
    }
    
    public int getImageResource() {
    	return drawableId;
    }
    
    public String getTitle() {
    	return textIcon.getText().toString();
    }
    
    protected void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_shapeicon_withtext_layout, this, true);
        icon=(ImageView)findViewById(R.id.icon);
        textIcon=(TextView)findViewById(R.id.txtAppName);
    }
    
    public void setImageResource(int nResId) {
    	icon.setImageResource(nResId);
    	// An ImageView cannot report which resource it shows, so the id is kept here for
    	// getImageResource.
    	drawableId=nResId;
    }

    /**
     * Sets the icon and the label without updating drawableId or the label's visibility.
     */
    public void setObject(String name, int nResId) 
    {
    	icon.setImageResource(nResId);
    	textIcon.setText(name);
    }


}
