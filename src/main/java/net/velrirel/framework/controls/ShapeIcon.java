package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * An icon with an optional caption under it.
 */
public class ShapeIcon extends IconTextView {

    public ShapeIcon(Context context) {
        this(context, null);
    }

    public ShapeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Sizes the icon in pixels. */
    public void setIconSize(int width, int height) {
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.width = width;
        params.height = height;
        icon.setLayoutParams(params);
    }
}
