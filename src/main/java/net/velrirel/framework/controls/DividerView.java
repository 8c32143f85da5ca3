package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.velrirel.story.recorder.R;

/**
 * A thin vertical line, as tall as it is let be.
 */
public class DividerView extends View {

	public DividerView(Context context) {
		this(context, null);
	}

	public DividerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.color.control_divider);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
		setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? getSuggestedMinimumHeight() : MeasureSpec.getSize(heightMeasureSpec));
	}
}
