// Test shadow for android.location.Geocoder: the device geocoder answers at once with no result,
// as on a phone without one, so the app falls back to the Census geocoder. Without it the
// synchronous lookup blocks for seconds under Robolectric and then throws.
package com.pridatec.savvykin.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<>();
    }
}
