package net.velrirel.framework.dragndrop;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The root of a row in a DragSortListView: its children side by side, centred vertically.
 */
public class DragItemView extends LinearLayout {

    public DragItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
