// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share;

import android.app.Dialog;

/** A dialog with a title bar of two icon buttons over the caller's view. */
public class ShareDialog {
    private final Dialog dialog;

    public ShareDialog(ShareDialogBuilder builder) {
        dialog = builder.build();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
