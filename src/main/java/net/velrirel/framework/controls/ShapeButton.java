package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A clickable icon with an optional caption under it.
 */
public class ShapeButton extends IconTextView {

    public ShapeButton(Context context) {
        this(context, null);
    }

    public ShapeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
    }
}
