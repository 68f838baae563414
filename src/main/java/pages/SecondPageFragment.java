/*
 * Runs the device check page against the activity's shared DeviceControlViewModel. The start
 * button puts the indicator into its warning state and resets the command. The command LiveData
 * then delivers the finished event, which is shown and cleared. The country name is set when the
 * view is made and again whenever the user data changes. The contact button opens the view model's
 * country URI.
 */
package pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.views.devicecontrol.DeviceControlViewModel;
import com.sollavia.doorpilot1.views.devicecontrol.healthcheck.HcResultIndicatorView;

import app.protocol.ProtocolEvent;

/**
 * The device check page: starts a readout of the device, shows its result and offers the contact
 * for the user's country.
 */
public class SecondPageFragment extends Fragment {

    private DeviceControlViewModel viewModel;
    private HcResultIndicatorView resultView;
    private TextView countryNameView;

    public static SecondPageFragment newInstance() {
        return new SecondPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_device_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity scope makes every fragment of that activity share one view model instance
        // and its state.
        viewModel = new ViewModelProvider(requireActivity()).get(DeviceControlViewModel.class);
        resultView = view.findViewById(R.id.hc_result);
        countryNameView = view.findViewById(R.id.hc_country_name);

        view.findViewById(R.id.hc_start_button).setOnClickListener(v -> {
            // The warning state stands for a check in progress until a result event replaces it.
            resultView.setViewState(HcResultIndicatorView.STATE_WARNING);
            viewModel.resetCommand();
        });
        view.findViewById(R.id.hc_contact_button).setOnClickListener(v -> openCountryContact());

        // Tying the observers to the view lifecycle stops updates once the view is destroyed.
        viewModel.getCommand().observe(getViewLifecycleOwner(), this::showResult);
        viewModel.getUserData().observe(getViewLifecycleOwner(),
                userdata -> countryNameView.setText(viewModel.getCountryName()));
        // Set directly as well, so the name shows even while the user data LiveData has not
        // emitted.
        countryNameView.setText(viewModel.getCountryName());
    }

    /**
     * Shows a finished readout (state 0: success) once, then clears it.
     */
    private void showResult(ProtocolEvent event) {
        // Null means no finished readout is waiting, so the indicator keeps its state.
        if (event == null) {
            return;
        }
        // Only state 0 counts as success. Example: an event with state 3 shows the error state.
        resultView.setViewState(event.getState() == 0
                ? HcResultIndicatorView.STATE_SUCCESS : HcResultIndicatorView.STATE_ERROR);
        viewModel.clearCommand();
    }

    private void openCountryContact() {
        Uri uri = viewModel.getCountryUri();
        // Without a country URI the button does nothing.
        if (uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
