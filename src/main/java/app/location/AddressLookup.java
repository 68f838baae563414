/*
 * Turns the latest known location into a street address off the main thread. refresh starts a new
 * thread that asks LocationProvider for its newest cached fix, with no age limit, and
 * reverse-geocodes it to at most one address. The result, or null, reaches observers of
 * getAddressData.
 */
package app.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

public class AddressLookup {

    private final Geocoder geocoder;
    private final LocationProvider locationProvider;
    private MutableLiveData<AddressInfo> addressData;

    public AddressLookup(Context context, LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
        geocoder = new Geocoder(context.getApplicationContext());
        addressData = new MutableLiveData<>();
    }

    private void resolveAddress() {
        AddressInfo addressInfo = null;
        try {
            Location location = locationProvider.getLastLocation();
            if (location != null) {
                // A null location skips geocoding, and addressInfo stays null.
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addressList.size() > 0 && addressList.get(0) != null) {
                    Address address = addressList.get(0);
                    addressInfo = new AddressInfo(
                            address.getThoroughfare(),
                            address.getLocality(),
                            address.getPostalCode(),
                            address.getLocale().getLanguage());
                }
            }
        } catch (Exception e) {
            // Do nothing and send null to observers
        }
        // postValue is needed because this runs on a background thread. Null is posted when there
        // is no location, no address or any exception.
        addressData.postValue(addressInfo);
    }

    public void refresh() {
        new Thread(this::resolveAddress).start();
    }

    public LiveData<AddressInfo> getAddressData() {
        return addressData;
    }

}
