/*
 * Shows a day cell's title: a left-aligned subtitle that carries a lunar month/day on some days,
 * and a right-aligned day-of-month number. bindDate fills both texts and records the title mode.
 * setIconVisible adds or removes an optional icon at child index 1, between the two texts. Height,
 * text size and colour are fixed at construction and reused by every bind.
 */
package app.calendar.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

import java.util.Date;

public class DayTitleView extends LinearLayout {
	protected TextView subtitleText;
	protected TextView dayText;
	public ImageView iconView = null;
	protected TitleMode titleType = TitleMode.DEFAULT_TITLE;
	protected int textSize;
	protected int textColor;
	protected int titleHeight;
	
	/**
	 * The later assignments win, so the colour is R.color.textcolor and the height and size are
	 * the arguments; all must be set before initViews reads them.
	 */
	public DayTitleView(Context context, int height, int textSize1) {
		super(context);
		textColor = getResources().getColor(R.color.forecolor);
		titleHeight = 32;
		textSize = 18;
		textColor = getResources().getColor(R.color.textcolor);
		titleHeight = height;
		textSize = textSize1;
		initViews(context);
	}
	
	public void bindDate(Date date, TitleMode tt, int nTextSize, 
			int nBusyStatus, int nFolderTypes) {
		titleType = tt;
		dayText.setText(String.format("%d", date.getDate()));
		dayText.setTextSize((float) textSize);
		dayText.setTextColor(textColor);
		
		LunarCalculator caculator = new LunarCalculator();
		// Date months count from 0, so one is added; the year is passed as Date.getYear returns
		// it.
		SlotSpan lunar = caculator.toLunar(date.getYear(), date.getMonth() + 1,
                                                     date.getDate());
		// A subtitle appears only after a successful conversion and only on lunar days with
		// remainder 1 mod 5, that is 1, 6, 11, 16, 21 and 26. Other days clear the text, so a
		// reused view shows no earlier value.
		if (lunar.converted > 0 && (lunar.day % 5) == 1) {
			subtitleText.setText(String.format("%d/%d", lunar.month, lunar.day));
			subtitleText.setTextColor(textColor);
		}
		else {
			subtitleText.setText(null);
		}
	}
	
	public void setIconVisible(boolean bVisible, double fHeight, int icon) {
		if (bVisible == true) {
			// The icon is built once and only for a positive resource id; later calls while it
			// exists change nothing, even with another icon.
			if (iconView == null && icon > 0) {
				iconView = new ImageView(getContext());
				if (titleType == TitleMode.MONTHDAY_TITLE) {
					iconView.setImageResource(icon);
				}
				else {
					iconView.setImageResource(icon);
				}
				iconView.setAdjustViewBounds(true);
				iconView.setMaxHeight(16);
				iconView.setMaxWidth(16);
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iconView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                                       LinearLayout.LayoutParams.WRAP_CONTENT));
				addView(iconView, 1);
			}
		}
		else {
			if (iconView != null) {
				// Index 1 is the icon's slot because it was inserted right after the subtitle.
				removeViewAt(1);
				iconView = null;
			}
		}
	}
	
	protected void initViews(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                                               LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.height = titleHeight;
		layoutParams.setMargins(3, 0, 3, 0);
		setLayoutParams(layoutParams);
		subtitleText = new TextView(context);
		subtitleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Subtitle text is 3 smaller than the day number; a size of 3 or less leaves the subtitle
		// at its default size.
		if (textSize > 3) {
			subtitleText.setTextSize((float) textSize - 3);
		}		
		addView(subtitleText);
		dayText = new TextView(context);
		dayText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		dayText.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                           LinearLayout.LayoutParams.FILL_PARENT));
		dayText.setTextSize((float) textSize);
		addView(dayText);
	}
	
	public void setTitleColor(int i) {
		dayText.setTextColor(i);
	}
}
