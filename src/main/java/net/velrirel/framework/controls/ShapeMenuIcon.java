package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A menu command shown as an icon and a text, as in MenuItemView.
 */
public class ShapeMenuIcon extends MenuItemView {

    public ShapeMenuIcon(Context context) {
        this(context, null);
    }

    public ShapeMenuIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
