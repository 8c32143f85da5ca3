// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share;

import android.content.Context;

import ui.dialog.share.option.ShareOptionButton;

/** The dialog's title bar: a title and two icon buttons. */
public class ShareDialogTitle {
    public final Context context;
    public final String title;
    public final ShareOptionButton primary;
    public final ShareOptionButton secondary;

    public ShareDialogTitle(Context context, String title, ShareOptionButton primary, ShareOptionButton secondary) {
        this.context = context;
        this.title = title;
        this.primary = primary;
        this.secondary = secondary;
    }
}
