/*
 * A calendar day cell made of three children: a marker image, the day-number text and a red
 * underline. The image and the underline start hidden. Callers build the children with create and
 * then change the text, the color and the underline's visibility through the setters.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

public class DayCellView extends AbsoluteLayout
{
	private LinearLayout underline;
	private TextView text;
	private ImageView imageView;
	
	public DayCellView(Context context)
	{
		this(context, null);
    }

	public DayCellView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}
	
    /**
     * Call this before any setter, because text and underline stay null until it runs. width and
     * height size the text, and they also place the underline.
     */
    public void create( int width, int height, int ntextSize)
    {
        imageView = new ImageView( this.getContext());
        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
        imageParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(imageParam); // Width , height
        imageView.setImageResource( R.drawable.gd_exist_point);
        imageView.setVisibility( DayCellView.INVISIBLE);
        this.addView( imageView);

    	text = new TextView(this.getContext());
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
        		width,
        		height,
        		1.f);
        text.setLayoutParams(layoutParam); // width height

        text.setTextSize( ntextSize);
        text.setGravity( Gravity.CENTER);
        this.addView( text);
        
        // The underline is a 7-pixel strip, inset 20 pixels on each side, whose top sits 10 pixels
        // above the cell bottom. For a 100 by 80 cell it is 60 wide at (20, 70).
        underline = new LinearLayout( this.getContext());
        LinearLayout.LayoutParams underlineParam = new LinearLayout.LayoutParams(
        		width - 40,
                7);
        underline.setLayoutParams(underlineParam); // Width , height
        underline.setBackgroundColor(Color.RED);
        underline.setX(20);
        underline.setY(height-10);
        underline.setVisibility(DayCellView.INVISIBLE);

        this.addView(underline);
    }
    
	void init()
	{
	}

	public void setHeight(int height)
    {
		text.setHeight(height);
    }
	
	/**
	 * Sets the label and the underline together. dayVisibility takes View visibility constants
	 * such as VISIBLE or INVISIBLE.
	 */
	public void setObject( String szDate, int dayVisibility)
	{
		text.setText( szDate);
		underline.setVisibility( dayVisibility);
	}
	
	public void setText( String szText)
	{
		text.setText( szText);
	}
	
	public void setTextColor(int color)
	{
		text.setTextColor( color);
	}
	
	public void setTextSize(int textSize)
	{
		text.setTextSize( textSize);
	}

	public void setUnderlineVisibility( int UnderlineVisibility)
	{
		underline.setVisibility( UnderlineVisibility);
	}

	public void setWidth(int width)
    {
		text.setWidth(width);
    }
}
