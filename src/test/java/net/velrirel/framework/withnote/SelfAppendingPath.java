package net.velrirel.framework.withnote;

import android.graphics.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowNativePath;

/**
 * Robolectric's legacy Path cannot append a path to itself, which a device does (the board adds
 * each finished stroke's path to its own record); the appended copy stands in for that. In native
 * graphics mode (the StartApp host) the real Path does it, so Robolectric's native shadow is kept.
 */
@Implements(value = Path.class, isInAndroidSdk = false, shadowPicker = SelfAppendingPath.Picker.class)
public class SelfAppendingPath extends ShadowLegacyPath {
    @RealObject private Path self;

    @Implementation
    @Override
    protected void addPath(Path src) {
        super.addPath(src == self ? new Path(src) : src);
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(SelfAppendingPath.class, ShadowNativePath.class);
        }
    }
}
