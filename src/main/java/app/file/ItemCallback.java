package app.file;

import android.view.View;

/**
 * What a row or control reports back to the screen that holds it.
 */
public interface ItemCallback {
    void selectView(View view);

    void selectView(View view, int position);

    void setChecked(CellTemplate item, boolean checked);

    boolean IsLastItem(CellTemplate item);
}
