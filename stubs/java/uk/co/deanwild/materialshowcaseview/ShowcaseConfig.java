// Stand-in for MaterialShowcaseView's ShowcaseConfig (uk.co.deanwild.materialshowcaseview, JitPack only).
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;

/** Settings shared by the items of a sequence: the delay before each one. */
public class ShowcaseConfig {
    long delay;

    public ShowcaseConfig(Context context) {
    }

    public void setDelay(long delayMillis) {
        delay = delayMillis;
    }
}
