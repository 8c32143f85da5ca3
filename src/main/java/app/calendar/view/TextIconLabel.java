/*
 * Builds a horizontal row holding a single-line label, cut with an ellipsis when too long, with an
 * optional icon placed before it. The height field sizes both the row's own layout and any icon
 * created later.
 */
package app.calendar.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextIconLabel extends LinearLayout {
	
	/**
	 * Null while no icon is shown; when present, it is child 0, ahead of the label.
	 */
	public ImageView	icon	= null;
	
	/**
	 * Field initialisers run before the constructor calls initViews, so the first layout uses 32.
	 */
	private int			height	= 32;
	
	public TextView		label	= null;
	
	public TextIconLabel(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Adds an icon only when none is shown and the resource id is positive, so a second call keeps
	 * the old image. Hiding removes child 0.
	 */
	public void setIcon(boolean visible, int resource) {
		if (visible) {
			if ((icon == null) && (resource > 0)) {
				int ic_height = label.getHeight();
				// Half the height rounded up: 32 gives 16, and 25 gives 13.
				ic_height = height - height / 2;
				
				icon = new ImageView(getContext());
				icon.setImageResource(resource);
				icon.setAdjustViewBounds(true);
				icon.setMaxHeight(ic_height);
				icon.setMaxWidth(ic_height);
				icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				icon.setLayoutParams(params);
				addView(icon, 0);
			}
		} else {
			if (icon != null) {
				removeViewAt(0);
				icon = null;
			}
		}
	}
	
	public void setText(String text, int style, int size, int colored) {
		label.setText(text);
	}
	
	protected void initViews(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.height = height;
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		params.setMargins(3, 0, 3, 0);
		setLayoutParams(params);
		
		label = new TextView(context);
		label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		label.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setSingleLine(true);
		label.setLines(1);
		addView(label);
	}
	
	/**
	 * Expects the layout params to still be the LinearLayout.LayoutParams that initViews set. An
	 * icon that already exists keeps its earlier size.
	 */
	public void setHeight(int height) {
		this.height = height;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
		params.height = this.height;
		this.setLayoutParams(params);
	}
	
}
