package net.velrirel.framework.controls;

import android.view.View;

/**
 * Tells a screen which view a control picked, with a number such as a position or a colour.
 */
public interface ViewSelectListener {
    void selectView(View view, int value);
}
