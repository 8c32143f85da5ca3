/*
 * A two-line label that inflates a fixed layout into itself and offers setters for its title and
 * text views.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

public class ScheduleTitleTextView extends LinearLayout 
{
	private TextView mTitleView;
	private TextView mTextView;
	
	/**
	 * Inflates with attachToRoot set to true, so the layout's children become children of this
	 * view and findViewById can reach title and text. Both constructors run this.
	 */
	void init()
	{
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
	             R.layout.with_schedulewithiconitem_layout, this, true);

		mTitleView = (TextView) findViewById(R.id.title);
		mTextView = (TextView) findViewById(R.id.text);
	}
	
	public ScheduleTitleTextView(Context context)
	{
		this(context, (AttributeSet) null);
    }

	public ScheduleTitleTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public void setContent(String szText)
	{
		mTextView.setText( szText);
	}
	
	public void setObject( String szTitle, String szContent)
	{
		mTitleView.setText( szTitle);
		mTextView.setText( szContent);
	}

	public void setTitle(String szText)
	{
		mTitleView.setText( szText);
	}
}
