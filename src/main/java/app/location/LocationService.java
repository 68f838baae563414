/*
 * Creates one LocationProvider and one AddressLookup that reads from it, both on the application
 * context, and hands them out.
 */
package app.location;

import android.content.Context;

public class LocationService {

    private final LocationProvider locationProvider;

    private final AddressLookup addressLookup;

    public LocationService(Context context) {
        this.locationProvider = new LocationProvider(context.getApplicationContext());
        this.addressLookup = new AddressLookup(context.getApplicationContext(), this.locationProvider);
    }

    public AddressLookup getAddressLookup() {
        return addressLookup;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }
}
