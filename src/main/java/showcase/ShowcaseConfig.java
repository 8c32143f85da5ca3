/*
 * Per-instance target position, size, radius, delay and dismissal state each use -1 or null to
 * mean not set, and the has methods test for those markers. The class-wide colours and dimensions
 * are package-private statics filled once, on the first construction, by loadResources.
 */
package showcase;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.story.recorder.R;

/**
 * Showcase configuration. The default colours and dimensions are loaded
 * from resources once and shared by all instances.
 */
public class ShowcaseConfig {

    /**
     * Stays -1 until loadResources runs; shared by every instance.
     */
    static int backgroundColor = -1;
    static int dismissBackgroundColor = -1;
    static int targetRadius = -1;
    static int targetNearBorder = -1;
    static int targetPadding = -1;
    /**
     * Set after the first load, so later constructions skip the resource lookups, even with a
     * different Context.
     */
    private static boolean resourcesLoaded = false;

    /**
     * hasDelay treats any negative value as no delay, whereas the int fields count as unset only
     * at exactly -1.
     */
    private long delay = -1;
    List<ShowcaseListener> listeners = new ArrayList<>();
    private int x = -1;
    private int y = -1;
    private int radius = -1;
    private int width = -1;
    private int height = -1;
    /**
     * Boxed so that null can mean not set, apart from true and false.
     */
    private Boolean dismissed = null;

    public ShowcaseConfig(Context context) {
        loadResources(context);
    }

    /**
     * Resources.getColor(int, Theme) exists from API 23; older releases use the single-argument
     * form. Passing null as the theme resolves the colour without theme attributes.
     */
    @SuppressWarnings("deprecation")
    static private int resolveColor(Resources resources, int colorId) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return resources.getColor(colorId);
        }
        else {
            return resources.getColor(colorId,  null);
        }
    }

    /**
     * getDimensionPixelSize rounds and keeps any nonzero size at least 1 pixel, while
     * targetPadding uses getDimensionPixelOffset, which truncates.
     */
    static void loadResources(Context context) {
        if (!resourcesLoaded) {
            Resources res = context.getResources();
            backgroundColor = resolveColor(res, R.color.material_showcase_background);
            dismissBackgroundColor = resolveColor(res, R.color.material_showcase_dismiss_background);
            targetRadius = res.getDimensionPixelSize(R.dimen.material_showcase_target_radius);
            targetNearBorder = res.getDimensionPixelSize(R.dimen.material_showcase_target_near_border);
            targetPadding = res.getDimensionPixelOffset(R.dimen.material_showcase_target_padding);
            resourcesLoaded = true;
        }
    }

    // Queries

    public boolean hasRadius() {
        return radius != -1;
    }

    public boolean hasDelay() {
        return delay >= 0;
    }

    public boolean hasDismissed() {
        return dismissed != null;
    }

    public boolean hasX() {
        return x != -1;
    }

    public boolean hasY() {
        return y != -1;
    }

    public boolean hasWidth() {
        return width != -1;
    }

    public boolean hasHeight() {
        return height != -1;
    }

    // Getters and setters

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public long getDelay() {
        return delay;
    }

    public int getX() {
        return x;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the internal list itself, so listeners a caller adds are seen by anything reading
     * this config.
     */
    public List<ShowcaseListener> getListeners() {
        return listeners;
    }

    public Boolean getDismissed() {
        return dismissed;
    }

    public int getRadius() {
        return radius;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

}
