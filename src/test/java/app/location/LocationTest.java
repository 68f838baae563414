/*
 * Tests LocationService's location provider and address lookup against a shadow LocationManager
 * and Geocoder. Observers append every posted fix and address to lists, so a test sees both the
 * values and how many were posted. `cacheFix` plants a last-known GPS fix of a chosen age. A
 * one-minute-old fix is taken at once, an eleven-minute-old fix makes two refreshes register a
 * single update listener that is removed after the live fix, and without permission nothing
 * happens. The address lookup runs off the main thread, so `lookUp` polls until a new value
 * arrives.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locationManager;
    private LocationService service;
    private final List<Location> fixes = new ArrayList<>();
    private final List<AddressInfo> addresses = new ArrayList<>();

    @Before
    public void setUp() {
        locationManager = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = new LocationService(application);
        service.getLocationProvider().getLocationData().observeForever(fixes::add);
        service.getAddressLookup().getAddressData().observeForever(addresses::add);
    }

    /**
     * The fix time is set back from now by `ageMillis`; the provider decides by this age whether
     * the cached fix is recent enough.
     */
    private Location cacheFix(long ageMillis) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.75);
        fix.setLongitude(4.85);
        fix.setTime(System.currentTimeMillis() - ageMillis);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    private void grant() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void freshCachedFixIsTakenAtOnce() {
        grant();
        // At 60 000 ms old the fix is posted directly, and no update listener is registered.
        Location fix = cacheFix(60_000);
        service.getLocationProvider().refresh();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(fix), fixes);
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void oldCachedFixAsksForOneUpdate() {
        grant();
        // At 660 000 ms old it is not used. Two refreshes still leave one listener, so a refresh
        // while one is waiting registers no second listener.
        cacheFix(11 * 60_000);
        service.getLocationProvider().refresh();
        service.getLocationProvider().refresh();
        ShadowLooper.idleMainLooper();
        assertTrue(fixes.isEmpty());
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        Location live = new Location(LocationManager.GPS_PROVIDER);
        locationManager.simulateLocation(live);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(live), fixes);
        // Once the live fix is delivered, the listener is removed.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void nothingWithoutPermission() {
        // Even a brand-new fix is ignored, because no permission was granted.
        cacheFix(0);
        service.getLocationProvider().refresh();
        ShadowLooper.idleMainLooper();
        assertTrue(fixes.isEmpty());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    private AddressInfo lookUp() throws Exception {
        // The current count is kept so the loop waits for a value beyond those already posted,
        // including a null one.
        int count = addresses.size();
        service.getAddressLookup().refresh();
        // the lookup runs on a thread of its own and posts to the main looper
        for (long end = System.nanoTime() + 60_000_000_000L; addresses.size() == count; Thread.sleep(5)) {
            // Sixty-second deadline in `nanoTime`; each pass idles the looper, then sleeps 5 ms.
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
        }
        return addresses.get(count);
    }

    @Test
    public void addressOfTheLastFixAndNullWithoutOne() throws Exception {
        grant();
        Address address = new Address(Locale.UK);
        address.setLocality("Lyon");
        // The geocoder is a private field, reached by reflection so its shadow can be told which
        // address to return.
        Field geocoder = AddressLookup.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(service.getAddressLookup())).setFromLocation(Collections.singletonList(address));
        // No fix is cached yet, so the lookup posts null.
        assertNull(lookUp());

        // A day-old fix is still enough for the lookup.
        cacheFix(24 * 60 * 60_000);
        AddressInfo info = lookUp();
        assertEquals("Lyon", info.getLocality());
        // An address built with Locale.UK gives language code 1.
        assertEquals(1, info.getLanguageCode());
    }
}
