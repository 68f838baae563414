/*
 * Shows the device name, its current firmware version and the latest available version, asks for
 * confirmation, then mirrors the update's progress and result. It takes FirmwareUpdateViewModel
 * from the activity and observes four LiveData streams: device, firmware version, DFU state and
 * DFU result. handleDfuState turns state changes into updates of the progress widgets. Each result
 * is acted on once, either finishing the activity after a passcode reset or showing an error.
 * Views are found in onViewCreated and observation starts in onActivityCreated, so every handler
 * can assume the view fields are set.
 */
package com.sollavia.doorpilot1.views.firmware_update;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Device;

import app.dfu.DfuProgress;
import app.dfu.DfuResult;
import app.version.Version;

import java.util.Objects;

public class FirmwareUpdateFragment extends Fragment {

    private FirmwareUpdateViewModel viewModel;
    private TextView usernameView;
    private TextView deviceNameView;
    private TextView statusView;
    private TextView versionView;
    private TextView stateView;
    private View contentView;
    private Button updateButton;
    private ProgressBar progressBar;
    private TextView progressPercentView;
    /**
     * Holds the last state handled by handleDfuState. A state equal to it by DfuProgress's equals
     * is ignored, so repeated emissions do not reopen dialogs or redo progress updates.
     */
    private DfuProgress lastState = new DfuProgress(0);

    public static FirmwareUpdateFragment newInstance() {
        return new FirmwareUpdateFragment();
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        contentView.setKeepScreenOn(keepScreenOn);
    }

    private void setupUpdateButton() {
        updateButton.setOnClickListener((view) -> onUpdateClicked());
    }

    private void showVersion() {
        Version version = viewModel.getLatestVersion();
        if (version != null) {
            versionView.setText(version.toString());
        }
    }

    private void readFirmwareVersion() {
        viewModel.readFirmwareVersion();
    }

    private void setStatusText(String status) {
        statusView.setText(status);
    }

    /**
     * With a username, the username becomes the main title and the device name moves to the
     * secondary line; for example, name "Door A" and username "Front" show "Front" over "Door A".
     * An empty or null username shows only the device name and hides the secondary line.
     */
    private void showDeviceInfo(String deviceName, String username) {
        if (TextUtils.isEmpty(username)) {
            deviceNameView.setText(deviceName);
            usernameView.setVisibility(View.GONE);
        } else {
            deviceNameView.setText(username);
            usernameView.setText(deviceName);
            usernameView.setVisibility(View.VISIBLE);
        }
    }

    private void onUpdateClicked() {
        showConfirmDialog();
    }

    /**
     * On success the passcode reset runs on a new thread, which keeps the store call off the UI
     * thread, and the activity finishes only after the reset returns. On failure the dialog can
     * only be closed with its button, and the progress widgets are hidden so the update can be
     * retried.
     */
    private void showResult(boolean success, String message) {
        if (success) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            // Reset the passcode off the UI thread, then close the screen
            new Thread(() -> {
                viewModel.resetPasscode();
                requireActivity().runOnUiThread(() -> requireActivity().finish());
            }).start();
        } else {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.firmware_update_result_failed)
                    .setMessage(message)
                    .setPositiveButton(R.string.firmware_update_ok_button, (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .show();
            hideProgress();
        }
    }

    private void showFailureDialog() {
        hideProgress();
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.firmware_update_failed)
                .setMessage(R.string.firmware_update_failed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.firmware_update_ok_button, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * Used for phases without a percentage: the bar spins and the percent text is cleared.
     */
    private void showProgressMessage(String message) {
        showProgress();
        progressBar.setIndeterminate(true);
        progressPercentView.setText(null);
        stateView.setText(message);
    }

    private void hideProgress() {
        setKeepScreenOn(false);
        updateButton.setEnabled(true);
        stateView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressPercentView.setVisibility(View.GONE);
    }

    /**
     * Disabling the button while progress is shown stops a second update from being started;
     * hideProgress enables it again.
     */
    private void showProgress() {
        setKeepScreenOn(true);
        updateButton.setEnabled(false);
        stateView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressPercentView.setVisibility(View.VISIBLE);
    }

    private void updateProgress(DfuProgress state) {
        showProgress();
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(state.getPercent());
        // A multi-part update shows which part is running; for example, current 2 and total 3 fill
        // the part message with 2 and 3. A single part uses the plain progress text.
        if (state.getTotal() > 1) {
            stateView.setText(getString(R.string.firmware_update_progress_part, state.getCurrent(), state.getTotal()));
        } else {
            stateView.setText(R.string.firmware_update_progress);
        }
        progressPercentView.setText(
                getString(R.string.firmware_update_progress_percent, state.getPercent()));
    }

    private void showConfirmDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.firmware_update_confirm_title)
                .setMessage(R.string.firmware_update_confirm)
                .setCancelable(true)
                .setPositiveButton(R.string.firmware_update_ok_button, (dialog, which) -> {
                    dialog.dismiss();
                    // The update starts only after this confirmation, and its progress and outcome
                    // then come back through the state and result observers.
                    viewModel.startUpdate();
                })
                .create().show();
    }

    private void showDevice(Device device) {
        if (device != null) {
            showDeviceInfo(device.getName(), device.getUsername());
        }
    }

    private void showFirmwareVersion(Version version) {
        if (version != null) {
            setStatusText(version.toString());
        }
    }

    private void applyDfuState(DfuProgress dfuState) {
        if (dfuState != null) {
            handleDfuState(dfuState);
        }
    }

    private void handleDfuResult(DfuResult result) {
        // LiveData hands its last value to each new observer, for example after the view is
        // recreated, so marking the result consumed keeps a finished update from being reported
        // twice. Status values other than 0 to 3 are ignored.
        if (!result.isConsumed()) {
            result.markConsumed();
            switch (result.getStatus()) {
                case 1:
                    showResult(true, getString(R.string.firmware_update_success));
                    break;
                case 2:
                    // An empty or null message from the result falls back to the generic error
                    // text.
                    showResult(false, TextUtils.isEmpty(result.getMessage()) ?
                                      getString(R.string.firmware_update_error) : result.getMessage());
                    break;
                case 3:
                    showResult(false, getString(R.string.firmware_update_firmware_mismatch));
                    break;
                case 0:
                    showDfuError();
                    break;
            }
        }
    }

    private void showDfuError() {
        Toast.makeText(requireContext(), R.string.firmware_update_dfu_not_ready, Toast.LENGTH_SHORT)
                .show();
    }

    private void observeViewModel() {
        // Scoped to the activity, so this is the same instance the activity checks on a back
        // press.
        viewModel = new ViewModelProvider(requireActivity()).get(FirmwareUpdateViewModel.class);

        // The observers use the view lifecycle, so they stop when the view is destroyed and are
        // registered again with the new view. The casts are needed because the ViewModel returns
        // untyped LiveData.
        viewModel.getDevice().observe(getViewLifecycleOwner(), (value) -> showDevice((Device) value));
        viewModel.getFirmwareVersion().observe(getViewLifecycleOwner(), (value) -> showFirmwareVersion((Version) value));
        viewModel.getState().observe(getViewLifecycleOwner(), (value) -> applyDfuState((DfuProgress) value));
        viewModel.getResult().observe(getViewLifecycleOwner(), (value) -> handleDfuResult((DfuResult) value));

        // Requests the device's version; the answer arrives through the firmware version observer
        // and is written to the status text.
        readFirmwareVersion();
    }

    private void handleDfuState(DfuProgress state) {
        if (!Objects.equals(lastState, state)) {
            lastState = state;
            // States 1, 2 and 4 show a spinning bar with a phase message, 3 shows a percentage, 0
            // hides the progress and -1 shows the failure dialog. Any other value only updates
            // lastState.
            switch (state.getState()) {
                case 0:
                    hideProgress();
                    break;
                case 1:
                    showProgressMessage(getString(R.string.firmware_update_locating));
                    break;
                case 2:
                    showProgressMessage(getString(R.string.firmware_update_prepare));
                    break;
                case 3:
                    updateProgress(state);
                    break;
                case 4:
                    showProgressMessage(getString(R.string.firmware_update_finalize));
                    break;
                case -1:
                    showFailureDialog();
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view.findViewById(R.id.content_layout);
        deviceNameView = view.findViewById(R.id.device_name);
        usernameView = view.findViewById(R.id.username);
        statusView = view.findViewById(R.id.status);
        versionView = view.findViewById(R.id.version);
        updateButton = view.findViewById(R.id.update_button);
        stateView = view.findViewById(R.id.progress_state);
        progressBar = view.findViewById(R.id.progress_bar);
        progressPercentView = view.findViewById(R.id.progress_percent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeViewModel();
        showVersion();
        setupUpdateButton();
        // LiveData delivers to observers only once the view lifecycle has started, which is after
        // this method, so the screen starts idle and the observed state then takes over.
        hideProgress();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.firmware_update_fragment, container, false);
    }
}
