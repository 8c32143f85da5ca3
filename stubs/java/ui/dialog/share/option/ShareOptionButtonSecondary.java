// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share.option;

import android.graphics.drawable.Drawable;

/** The title bar's second button: runs its action and leaves the dialog open. */
public class ShareOptionButtonSecondary extends ShareOptionButton {
    public ShareOptionButtonSecondary(ShareOptionAction action, Drawable icon) {
        super(action, icon);
    }

    @Override
    public boolean closes() {
        return false;
    }
}
