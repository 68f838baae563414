/*
 * Tests the stores directly, without screens: DeviceStore for device records, passcodes, live
 * updates and the last device; UserdataRepository for location fixes; CountryResolver for the
 * locale's default; and UrlProvider for the shipped pages. Each test builds its own store on the
 * Robolectric application context under one fixed address.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.sollavia.doorpilot1.data.models.Device;
import com.sollavia.doorpilot1.data.models.Userdata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import country.CountryResolver;
import data.device.DeviceStore;
import data.userdata.UserdataRepository;
import web.UrlProvider;

@RunWith(RobolectricTestRunner.class)
public class DataStoresTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void foundDeviceKeepsWhatIsStored() {
        DeviceStore store = new DeviceStore(context);
        store.saveDevice(new Device(ADDRESS, "Drive"), false);
        store.setUsername(ADDRESS, "Garage");
        store.updatePasscode(ADDRESS, "000000654321");

        // Saving the found device again with the same flag must not wipe the username or the
        // passcode stored in between.
        store.saveDevice(new Device(ADDRESS, "Drive"), false);

        assertEquals("Garage", store.getDevice(ADDRESS).getUsername());
        assertEquals("000000654321", store.loadDevice(ADDRESS, true).getPasscode());
    }

    @Test
    public void passcodeIsSetResetToDefaultAndCleared() {
        DeviceStore store = new DeviceStore(context);
        store.saveDevice(new Device(ADDRESS, "Drive"), false);
        store.updatePasscode(ADDRESS, "000000654321");
        store.setDefaultPasscode(ADDRESS);
        // setDefaultPasscode writes the drive default, 112233445566; clearPasscode then leaves no
        // passcode at all.
        assertEquals("112233445566", store.loadDevice(ADDRESS, true).getPasscode());
        store.clearPasscode(ADDRESS);
        assertNull(store.loadDevice(ADDRESS, true).getPasscode());
    }

    @Test
    public void observedDeviceFollowsChanges() {
        DeviceStore store = new DeviceStore(context);
        store.saveDevice(new Device(ADDRESS, "Drive"), false);
        LiveData<Device> device = store.observeDevice(ADDRESS);
        // LiveData only delivers while it has an active observer, so an empty one is attached.
        device.observeForever(value -> { });
        assertEquals(0, device.getValue().getDoorGk());

        store.setDoorGk(ADDRESS, 3);
        store.setLastBackendSend(ADDRESS, 1234L);
        // The updates reach the LiveData through the main looper, so the looper is idled before
        // reading.
        ShadowLooper.idleMainLooper();

        assertEquals(3, device.getValue().getDoorGk());
        // setFirmwareTheme returns the updated device, and it still carries the backend time set
        // before.
        assertEquals(1234L, store.setFirmwareTheme(ADDRESS, 2).getLastBackendSend());
    }

    @Test
    public void lastDeviceIsRememberedUntilCleared() {
        DeviceStore store = new DeviceStore(context);
        assertNull(store.getLastDevice());
        store.setLastDevice(ADDRESS);
        // A new DeviceStore on the same context reads the last device back, so the value is
        // persisted and not only held in the instance.
        assertEquals(ADDRESS, new DeviceStore(context).getLastDevice());
        store.clearLastDevice();
        assertNull(store.getLastDevice());
    }

    @Test
    public void locationFixIsStoredIntoTheUserData() {
        UserdataRepository repository = new UserdataRepository(context);
        repository.updateLocation(ADDRESS, 47.5, 8.7);
        // A fix for an address that has no user data creates none.
        assertNull(repository.getUserdata(ADDRESS));

        Userdata userdata = new Userdata(ADDRESS);
        userdata.setCity("Lyon");
        userdata.setCountryId(2);
        repository.saveUserdata(userdata);
        repository.updateLocation(ADDRESS, 47.5, 8.7);

        Userdata stored = repository.getUserdata(ADDRESS);
        assertEquals("Lyon", stored.getCity());
        assertEquals(2, stored.getCountryId());
        // Coordinates are compared with delta 0, so they must come back exactly.
        assertEquals(47.5, stored.getLatitude(), 0);
        assertEquals(8.7, stored.getLongitude(), 0);
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void defaultCountryComesFromTheLocale() {
        // Under the en-GB qualifier the default country is the United Kingdom, and its URI is the
        // one the resolver gives for country 1.
        CountryResolver resolver = new CountryResolver(context);
        assertEquals("United Kingdom", resolver.getDefaultCountryName(context));
        assertEquals(resolver.getCountryUri(1), resolver.getDefaultCountryUri(context));
    }

    @Test
    public void urlProviderGivesShippedPagesForTypesZeroToThree() throws Exception {
        UrlProvider provider = new UrlProvider(context);
        for (int type = 0; type <= 3; type++) {
            String url = provider.getUrl(type);
            // Each URL starts with the asset prefix. The rest is opened as an asset, which throws
            // and fails the test if the page is not shipped.
            context.getAssets().open(url.substring("file:///android_asset/".length())).close();
        }
        // Types outside 0 to 3, above or below, give no URL.
        assertNull(provider.getUrl(4));
        assertNull(provider.getUrl(-1));
    }
}
