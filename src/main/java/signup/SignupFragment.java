package signup;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollavia.doorpilot1.App;

import app.location.AddressInfo;
import app.location.AddressLookup;
import useredit.UserEditFragment;

/**
 * The user data form for a device that has none yet, prefilled from the address of the last
 * location fix.
 */
public class SignupFragment extends UserEditFragment {

    public static SignupFragment newInstance() {
        return new SignupFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AddressLookup addressLookup = App.getLocationService().getAddressLookup();
        addressLookup.getAddressData().observe(getViewLifecycleOwner(), address -> prefill(address));
        addressLookup.refresh();
    }

    private void prefill(AddressInfo address) {
        // No fix or no address leaves the form empty.
        if (address != null) {
            streetField.setText(address.getThoroughfare());
            postalCodeField.setText(address.getPostalCode());
            cityField.setText(address.getLocality());
            countryField.setSelection(address.getLanguageCode());
        }
    }
}
