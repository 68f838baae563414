/*
 * Binds four form fields and loads the stored record for the device address on a worker thread,
 * then shows it on the UI thread. On save it checks the three text fields, copies the form into
 * the loaded or a new Userdata, writes it on a worker thread and then finishes the activity. The
 * fields are protected so that SignupFragment can fill them. The loaded record is kept so that
 * saving updates it instead of building a fresh one.
 */
package useredit;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Userdata;

import data.userdata.UserdataRepository;

/**
 * The user data form of the device whose address the activity's intent carries under
 * "extradeviceaddress": shows what is stored for it and saves the form, refusing an empty field.
 * SignupFragment is the same form, prefilled from the address of the last location fix.
 */
public class UserEditFragment extends Fragment {

    /**
     * Protected for subclasses; set in onViewCreated, so they are null before it.
     */
    protected EditText streetField;
    protected EditText postalCodeField;
    protected EditText cityField;
    protected Spinner countryField;
    private UserdataRepository repository;
    private String deviceAddress;
    /**
     * Null until a stored record is shown; while it stays null, save builds a new Userdata for the
     * address.
     */
    private Userdata userdata;

    public static UserEditFragment newInstance() {
        return new UserEditFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_userdata, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        streetField = view.findViewById(R.id.userdata_street);
        postalCodeField = view.findViewById(R.id.userdata_postal_code);
        cityField = view.findViewById(R.id.userdata_city);
        countryField = view.findViewById(R.id.userdata_country);
        // The positions are the country ids of LanguageCodes, as the array is indexed.
        countryField.setAdapter(ArrayAdapter.createFromResource(requireContext(), R.array.country_names,
                android.R.layout.simple_spinner_dropdown_item));
        view.findViewById(R.id.userdata_save).setOnClickListener(v -> save());

        repository = App.getSettingsStore().getUserRepository();
        // A missing extra gives null, which getUserdata answers with null, so the form stays as it
        // is.
        deviceAddress = requireActivity().getIntent().getStringExtra("extradeviceaddress");
        // Captured on the UI thread so the worker threads can post back without calling
        // requireActivity themselves.
        final Activity activity = requireActivity();
        // Opening and querying the database touches disk, so the read runs off the UI thread. The
        // result is posted back because views may only be changed on the UI thread.
        new Thread(() -> {
            final Userdata stored = repository.getUserdata(deviceAddress);
            activity.runOnUiThread(() -> showUserdata(stored));
        }).start();
    }

    private void showUserdata(Userdata stored) {
        // Nothing stored leaves the form as it is.
        if (stored != null) {
            userdata = stored;
            streetField.setText(stored.getStreet());
            postalCodeField.setText(stored.getPostalCode());
            cityField.setText(stored.getCity());
            // The country id is used directly as the spinner position; for example, id 3 selects
            // the fourth entry of country_names.
            countryField.setSelection(stored.getCountryId());
        }
    }

    private void save() {
        String street = streetField.getText().toString();
        String postalCode = postalCodeField.getText().toString();
        String city = cityField.getText().toString();
        // Example: an empty city shows the toast and nothing is saved. The spinner is not checked
        // because it always has a position.
        if (TextUtils.isEmpty(street) || TextUtils.isEmpty(postalCode) || TextUtils.isEmpty(city)) {
            Toast.makeText(getContext(), R.string.userdata_field_missing, Toast.LENGTH_LONG).show();
            return;
        }
        // A stored record keeps its location fix.
        final Userdata data = userdata != null ? userdata : new Userdata(deviceAddress);
        data.setStreet(street);
        data.setPostalCode(postalCode);
        data.setCity(city);
        // The spinner position becomes the country id, the reverse of showUserdata.
        data.setCountryId(countryField.getSelectedItemPosition());
        final Activity activity = requireActivity();
        // The write runs off the UI thread, and the activity finishes only after saveUserdata
        // returns. That call replaces the whole row with this object's values.
        new Thread(() -> {
            repository.saveUserdata(data);
            activity.runOnUiThread(activity::finish);
        }).start();
    }
}
