package net.velrirel.framework.Workgroup;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner reports a new selection after layout, as on a device, rather than at once inside
 * setSelection (Robolectric's default), which would run screens' listeners before their onCreate ends.
 */
@Implements(AbsSpinner.class)
public class LaidOutSpinnerShadow extends ShadowAdapterView {
	@RealObject AbsSpinner spinner;

	@Implementation
	protected void setSelection(int position) {
		reflector(SpinnerReflector.class, spinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface SpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
