// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, served on JitPack only): a help item shown as a dialog.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/** One help item: its text and dismiss label, shown by a MaterialShowcaseSequence. */
public class MaterialShowcaseView {
    static final String PREFS = "material_showcaseview_prefs";

    final Activity activity;
    View target;
    CharSequence contentText;
    CharSequence dismissText;
    long delay;

    MaterialShowcaseView(Activity activity) {
        this.activity = activity;
    }

    /** Lets the sequence with this id show again. */
    public static void resetSingleUse(Context context, String showcaseID) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(showcaseID).apply();
    }

    void show(final Runnable onDismiss) {
        new AlertDialog.Builder(activity).setMessage(contentText)
                .setPositiveButton(dismissText, null)
                .setOnDismissListener(d -> onDismiss.run())
                .show();
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(int resId) {
            view.dismissText = view.activity.getString(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            view.contentText = view.activity.getString(resId);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
