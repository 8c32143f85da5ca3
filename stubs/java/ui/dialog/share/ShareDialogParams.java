// Stand-in for the share-dialog library the app's content screens use (not served by any registry).
package ui.dialog.share;

import android.content.Context;
import android.view.View;

/** Everything the dialog shows: its theme, title bar and body view. */
public class ShareDialogParams {
    public final Context context;
    public final int themeResId;
    public final ShareDialogTitle title;
    public final View content;

    public ShareDialogParams(Context context, int themeResId, ShareDialogTitle title, View content) {
        this.context = context;
        this.themeResId = themeResId;
        this.title = title;
        this.content = content;
    }
}
