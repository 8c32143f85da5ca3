// Stand-in for Google Play services' PlacePicker: there are no Play services here, so building
// the picker's intent always reports them missing.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class PlacePicker {

    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            throw new GooglePlayServicesNotAvailableException(1);
        }
    }
}
