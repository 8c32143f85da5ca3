package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The eraser button. ERAZE and CLEAR tell an erase command's receiver whether the width changed
 * or the page is to be cleared.
 */
public class ShapeErazeButton extends ShapeButton {

    public static int ERAZE = 0;
    public static int CLEAR = 1;

    public ShapeErazeButton(Context context) {
        this(context, null);
    }

    public ShapeErazeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
