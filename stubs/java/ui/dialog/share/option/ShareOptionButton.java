// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share.option;

import android.graphics.drawable.Drawable;

/** The title bar's main button: runs its action, then closes the dialog. */
public class ShareOptionButton {
    public final ShareOptionAction action;
    public final Drawable icon;

    public ShareOptionButton(ShareOptionAction action, Drawable icon) {
        this.action = action;
        this.icon = icon;
    }

    /** Whether pressing the button also closes the dialog. */
    public boolean closes() {
        return true;
    }
}
