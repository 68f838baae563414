/*
 * Supplies the device location from the GPS and network providers, requiring both fine and coarse
 * permission. refresh first takes the newer of the two last-known fixes that are at most ten
 * minutes old and publishes it. If neither qualifies, it registers for live updates from GPS, or
 * from network when GPS is off. The first update then unregisters both listeners and publishes
 * that fix. getLastLocation returns the best cached fix with no age limit.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.util.TimeUtils;

import java.util.concurrent.TimeUnit;

public class LocationProvider {

    /**
     * Ten minutes, 600000 ms; copied into maxAgeMillis, which the age checks read.
     */
    private static long MAX_LOCATION_AGE_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private Context context;
    private LocationManager locationManager;
    private MutableLiveData<Location> locationData = new MutableLiveData<>();
    /**
     * Prevents registering a listener twice; stopUpdates clears it.
     */
    private boolean updatesRequested = false;
    private long maxAgeMillis = MAX_LOCATION_AGE_MILLIS;

    LocationProvider(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each provider has its own listener, and both route fixes to onLocationUpdate.
     */
    private LocationListener gpsListener = new LocationListenerAdapter() {
        @Override
        public void onLocationChanged(Location location) {
            LocationProvider.this.onLocationUpdate(location);
        }
    };

    private LocationListener networkListener = new LocationListenerAdapter() {
        @Override
        public void onLocationChanged(Location location) {
            LocationProvider.this.onLocationUpdate(location);
        }
    };

    /**
     * True if either permission is not granted, so both are needed for any fix.
     */
    private boolean isPermissionMissing() {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
    }

    private Location getLastGpsLocation(boolean checkAge) {
        try {
            if (isGpsEnabled()) {
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation != null) {
                    // The absolute difference also treats fixes stamped far in the future as old.
                    // For example, with now at 1000000 and a fix time of 300000, the gap of 700000
                    // exceeds 600000, so that fix is skipped. Any exception from the provider
                    // gives null.
                    boolean isOldLocation = checkAge && (Math.abs(TimeUtils.now() - gpsLocation.getTime()) > maxAgeMillis);
                    if (!isOldLocation) {
                        return gpsLocation;
                    }
                }
            }
        } catch (Exception e) {
            // Provider not accessible -> return null
        }
        return null;
    }

    private Location getLastNetworkLocation(boolean checkAge) {
        try {
            if (isNetworkEnabled()) {
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (networkLocation != null) {
                    boolean isOldLocation = checkAge && (Math.abs(TimeUtils.now() - networkLocation.getTime()) > maxAgeMillis);
                    if (!isOldLocation) {
                        return networkLocation;
                    }
                }
            }
        } catch (Exception e) {
            // Provider not accessible -> return null
        }
        return null;
    }

    /**
     * Null without permissions. When both fixes exist, the one with the later timestamp wins; on
     * equal times the network fix is used.
     */
    private Location getBestLocation(boolean checkAge) {
        if (isPermissionMissing()) {
            return null;
        }
        Location location;

        Location gpsLocation = getLastGpsLocation(checkAge);
        Location networkLocation = getLastNetworkLocation(checkAge);
        if (gpsLocation != null && networkLocation != null) {
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                location = gpsLocation;
            } else {
                location = networkLocation;
            }
        } else if (gpsLocation != null) {
            location = gpsLocation;
        } else if (networkLocation != null) {
            location = networkLocation;
        } else {
            location = null;
        }
        return location;
    }

    private boolean isGpsEnabled() {
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    private boolean isNetworkEnabled() {
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Only one provider is registered, GPS first; 0 ms and 0 m ask for every update. If neither
     * provider is enabled, the flag stays false, so a later refresh tries again.
     */
    private void startUpdates() {
        if (updatesRequested || isPermissionMissing() || locationManager == null) {
            return;
        }
        if (isGpsEnabled()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, gpsListener);
            updatesRequested = true;
        } else if (isNetworkEnabled()) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, networkListener);
            updatesRequested = true;
        }
    }

    /**
     * Both listeners are removed whichever one was registered.
     */
    private void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            updatesRequested = false;
        }
    }

    /**
     * Updates are one-shot: the first fix stops them. The fix is posted only while observers are
     * active; otherwise it is dropped.
     */
    private void onLocationUpdate(Location newLocation) {
        stopUpdates();
        if (locationData.hasActiveObservers()) {
            locationData.postValue(newLocation);
        }
    }

    public void refresh() {
        Location newLocation = getBestLocation(true);
        if (newLocation != null) {
            onLocationUpdate(newLocation);
        } else {
            startUpdates();
        }
    }

    /**
     * Package-level access for AddressLookup; no age check, so an old fix is still returned.
     */
    Location getLastLocation() {
        return getBestLocation(false);
    }

    public LiveData<Location> getLocationData() {
        return locationData;
    }
}
