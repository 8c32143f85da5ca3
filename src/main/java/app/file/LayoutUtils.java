/*
 * Measures system bars and computes the size at which a bitmap or rectangle fits the screen while
 * keeping its aspect ratio. fitRect and fitRectToScreen share one algorithm: pick a target length,
 * scale the rectangle so its longer side matches it, then shrink once more if the height or width
 * still overflows. They differ only in how the last landscape case is decided. Bar heights come
 * from the theme and from a framework dimension, and getTopOffset adds them.
 */
package app.file;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;

public class LayoutUtils {

    /**
     * Returns 0 when the theme does not define actionBarSize; otherwise converts the complex
     * dimension to pixels for the current display metrics.
     */
    public static int getActionBarHeight(Context context) {
        int actionbar = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionbar = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionbar;
    }

    /**
     * A null bitmap yields the full width x height area; otherwise the bitmap's own size is fitted
     * through fitRectToScreen.
     */
    public static Rect getContentRect(Bitmap bitmap, int width, int height, boolean portrait, Context context) {
        if (bitmap != null) {
            Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return fitRectToScreen(bounds, width, height, portrait, context);
        } else {
            return new Rect(0, 0, width, height);
        }
    }

    public static Rect fitRect(Rect rect, int width, int height, boolean portrait) {
        if (rect != null) {
            boolean contentPort = (width > height);
            int min = Math.min(width, height);
            int max = Math.max(width, height);
            // Chooses the long screen side as target instead of the short one: in portrait when
            // the content is taller than wide or square, otherwise when width > height and the
            // content is at least as wide as tall. When portrait is false and width <= height, the
            // final arm is width > height, which is then false, so the short side stays.
            if (portrait ? rect.width() <= rect.height() : contentPort ? rect.width() >= rect.height() : width > height) {
                min = max;
            }

            // The smaller ratio brings the content's longer side to the target length. With width
            // 1080, height 1920 and portrait true, a 500x1000 rect targets 1920, scale min(3.84,
            // 1.92) = 1.92, giving 960x1920; a 1000x500 rect targets 1080, scale 1.08, giving
            // 1080x540.
            float scaleWidth = min / (float) rect.width();
            float scaleHeight = min / (float) rect.height();
            float scale = Math.min(scaleWidth, scaleHeight);
            int scaledWidth = (int)((float)rect.width()* scale);
            int scaledHeight = (int)((float)rect.height()* scale);

            Log.d("........", String.format("CONTENT IMAGE : (%s %s) (%d %d) (%d %d) (%d %d) %d %f %f (%f)",
                    portrait ? "true" : "false",contentPort ? "true" : "false",  width, height, scaledWidth, scaledHeight, rect.width(), rect.height(), min,
                scaleWidth, scaleHeight, scale));

            // Only one axis is corrected: if the height overflows, both sides shrink by
            // height/scaledHeight, and the width check runs only when the height already fits.
            // Float truncation can leave a side a pixel short.
            if (scaledHeight > height) {
                float ratio = (float)height / scaledHeight ;
                scaledHeight = (int)((float)scaledHeight * ratio);
                scaledWidth = (int)((float)scaledWidth* ratio);
            } else if (scaledWidth > width) {
                float ratio = (float)width / scaledWidth ;
                scaledWidth = (int)((float)scaledWidth * ratio);
                scaledHeight = (int)((float)scaledHeight* ratio);
            }
            Log.d("........", String.format("CONTENT IMAGE : (%d %d)", scaledWidth, scaledHeight));
            return new Rect(0, 0, scaledWidth, scaledHeight);
        } else {
            return new Rect(0, 0, width, height);
        }
    }

    /**
     * Same steps as fitRect, except that when neither portrait nor width > height holds, the long
     * side is chosen from the device's current orientation in context rather than from the given
     * size.
     */
    public static Rect fitRectToScreen(Rect rect, int width, int height, boolean portrait, Context context) {
        if (rect != null) {
            Configuration config = context.getResources().getConfiguration();
            boolean contentPort = (width > height);
            int min = Math.min(width, height);
            int max = Math.max(width, height);
            if (portrait ? rect.width() <= rect.height() : contentPort ? rect.width() >= rect.height() : config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                min = max;
            }

            float scaleWidth = min / (float) rect.width();
            float scaleHeight = min / (float) rect.height();
            float scale = Math.min(scaleWidth, scaleHeight);
            int scaledWidth = (int)((float)rect.width()* scale);
            int scaledHeight = (int)((float)rect.height()* scale);

            Log.d("........", String.format("CONTENT IMAGE : (%s %s) (%d %d) (%d %d) (%d %d) %d %f %f (%f)",
                    portrait ? "true" : "false",contentPort ? "true" : "false",  width, height, scaledWidth, scaledHeight, rect.width(), rect.height(), min,
                    scaleWidth, scaleHeight, scale));

            if (scaledHeight > height) {
                float ratio = (float)height / scaledHeight ;
                scaledHeight = (int)((float)scaledHeight * ratio);
                scaledWidth = (int)((float)scaledWidth* ratio);
            } else if (scaledWidth > width) {
                float ratio = (float)width / scaledWidth ;
                scaledWidth = (int)((float)scaledWidth * ratio);
                scaledHeight = (int)((float)scaledHeight* ratio);
            }
            Log.d("........", String.format("CONTENT IMAGE : (%d %d)", scaledWidth, scaledHeight));
            return new Rect(0, 0, scaledWidth, scaledHeight);
        } else {
            return new Rect(0, 0, width, height);
        }
    }

    /**
     * Status bar plus action bar height in pixels; width and height do not affect the result.
     */
    public static int getTopOffset(int width, int height, Context context){
        int statusBar = getStatusBarHeight(context);
        int actionBar = getActionBarHeight(context);

        return statusBar + actionBar;
    }


    /**
     * Looks the framework dimension up by name; getIdentifier returns 0 when it is missing, and
     * the height is then 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
