package app.location;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener whose callbacks other than onLocationChanged do nothing.
 */
abstract class LocationListenerAdapter implements LocationListener {

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
