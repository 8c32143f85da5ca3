/*
 * A frame layout whose two shape-size getters return its current laid-out width and height as
 * floats, which stay zero until layout has run.
 */
package net.velrirel.framework.Shape;

import android.content.Context;
import android.widget.FrameLayout;

public class ShapeContainer extends FrameLayout {
    public ShapeContainer(Context context) {
        super(context);
    }

    public float getShapeHeight () {
        return getHeight();
    }

    public float getShapeWidth () {
        return getWidth();
    }
}
