/*
 * Bare View subclass that adds no behaviour; it measures and draws as View does.
 */
package app.file;

import android.content.Context;
import android.view.View;

public class PlaceholderView extends View {

    public PlaceholderView(Context context) {
        super(context);
    }
}
