// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share.theme;

import android.content.Context;
import android.util.TypedValue;

/** The text colour the dialog draws its title with, read from a theme attribute. */
public class ShareDialogTheme {
    public final int textColor;

    public ShareDialogTheme(Context context, int colorAttr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, value, true);
        textColor = value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }
}
