// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (uk.co.deanwild.materialshowcaseview, JitPack only).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Shows its items one after another, once per sequence id, until resetSingleUse. */
public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<MaterialShowcaseView>();
    private ShowcaseConfig config;

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        this.activity = activity;
        this.id = sequenceID;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        MaterialShowcaseView view = new MaterialShowcaseView(activity);
        view.target = target;
        view.contentText = content;
        view.dismissText = dismissText;
        return addSequenceItem(view);
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        if (config != null && view.delay == 0) view.delay = config.delay;
        items.add(view);
        return this;
    }

    public void start() {
        SharedPreferences prefs = activity.getSharedPreferences(MaterialShowcaseView.PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(id, false)) return;
        prefs.edit().putBoolean(id, true).apply();
        showItem(0);
    }

    private void showItem(final int index) {
        if (index >= items.size() || activity.isFinishing()) return;
        final MaterialShowcaseView view = items.get(index);
        new Handler(Looper.getMainLooper()).postDelayed(() -> view.show(() -> showItem(index + 1)), view.delay);
    }
}
