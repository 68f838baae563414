/*
 * Runs the sign-up and edit forms for user data against an app already connected to a stored
 * drive, and checks what reaches UserdataRepository. The sign-up case plants a GPS fix and a
 * geocoder result so the form fills itself in. The edit case stores data first, checks the form
 * shows it, refuses an empty city, then saves a changed city. Both wait with Connected.waitFor,
 * because the forms' work ends outside the loopers.
 */
package com.sollavia.doorpilot1.views;

import static com.sollavia.doorpilot1.views.Connected.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Userdata;
import com.sollavia.doorpilot1.views.signup.SignupAc;
import com.sollavia.doorpilot1.views.userdataedit.UsereditAc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import app.location.AddressLookup;
import data.userdata.UserdataRepository;
import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class UserdataFormsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DoorDrive drive;
    private UserdataRepository repository;
    private Activity activity;

    @Before
    public void setUp() {
        // Each test starts with Bluetooth on, permissions granted, GPS enabled and the drive
        // connected.
        drive = Connected.drive();
        repository = App.getSettingsStore().getUserRepository();
    }

    /**
     * Reads a view's text from the current activity, so activity must already be set.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the city field and presses save, which is the only step that differs between the two
     * save attempts.
     */
    private void type(String city) {
        ((TextView) activity.findViewById(R.id.userdata_city)).setText(city);
        activity.findViewById(R.id.userdata_save).performClick();
    }

    @Test
    public void signupSavesTheDataOfItsDevicePrefilledFromAGeocodedFix() throws Exception {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        Address address = new Address(Locale.FRANCE);
        address.setThoroughfare("Rue de la Gare");
        address.setPostalCode("69001");
        address.setLocality("Lyon");
        // The Geocoder sits in a private field of AddressLookup named "geocoder", so reflection is
        // needed to put a shadow result on it.
        Field geocoder = AddressLookup.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(App.getLocationService().getAddressLookup()))
                .setFromLocation(Collections.singletonList(address));

        activity = Robolectric.buildActivity(SignupAc.class, SignupAc.getStartIntent(context, ADDRESS)).setup().get();
        Connected.waitFor(drive, () -> "Lyon".equals(text(R.id.userdata_city)));
        // Position 2 is expected from the planted address, and the saved record below ends with
        // country id 2.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.userdata_country)).getSelectedItemPosition());
        activity.findViewById(R.id.userdata_save).performClick();
        Connected.waitFor(drive, activity::isFinishing);

        Userdata saved = repository.getUserdata(ADDRESS);
        // The fields are joined into one string so that a mismatch shows all four values at once.
        assertEquals("Rue de la Gare 69001 Lyon 2", saved.getStreet() + " " + saved.getPostalCode() + " "
                + saved.getCity() + " " + saved.getCountryId());
    }

    @Test
    public void editShowsAndSavesTheSameDataAndRefusesAnEmptyField() throws Exception {
        Userdata stored = new Userdata(ADDRESS);
        stored.setStreet("Hauptstrasse 1");
        stored.setPostalCode("10115");
        stored.setCity("Berlin");
        stored.setCountryId(1);
        // The form has no field for the location, yet the saved latitude of 52.5 below shows that
        // editing keeps it.
        stored.setLocation(52.5, 13.4);
        repository.saveUserdata(stored);

        activity = Robolectric.buildActivity(UsereditAc.class, UsereditAc.newIntent(context, ADDRESS)).setup().get();
        Connected.waitFor(drive, () -> "Berlin".equals(text(R.id.userdata_city)));
        assertEquals("Hauptstrasse 1", text(R.id.userdata_street));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.userdata_country)).getSelectedItemPosition());

        // An empty city fails the check: a toast shows and the activity stays open.
        type("");
        assertEquals(activity.getString(R.string.userdata_field_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type("Potsdam");
        Connected.waitFor(drive, activity::isFinishing);
        Userdata saved = repository.getUserdata(ADDRESS);
        assertEquals("Hauptstrasse 1 10115 Potsdam 1 52.5", saved.getStreet() + " " + saved.getPostalCode() + " "
                + saved.getCity() + " " + saved.getCountryId() + " " + saved.getLatitude());
    }
}
