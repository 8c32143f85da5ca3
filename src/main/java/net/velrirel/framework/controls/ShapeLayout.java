package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An icon beside a caption, used for counters (likes, comments, views).
 */
public class ShapeLayout extends IconTextView {

    public ShapeLayout(Context context) {
        this(context, null);
    }

    public ShapeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** LinearLayout.HORIZONTAL (0) or VERTICAL (1). */
    public void SetOrientation(int orientation) {
        setOrientation(orientation);
    }

    /** Shows the count as the caption; zero or less hides it. */
    public void SetCount(int count) {
        SetText(count > 0 ? String.format("%d", count) : "");
    }
}
