/*
 * Shows the connection and door state of the selected device and lets the user send a control
 * status through six buttons. Observers on the activity-scoped view model's pairing state, device
 * and status drive the text views and the button looks. When the device is connected, a tap calls
 * setStatus with a number and starts a four-second busy window. During that window every button
 * shows selected and incoming status does not change the buttons; when it ends, the last known
 * status is reapplied. Taps while disconnected open the device list instead, and the views must be
 * bound in onViewCreated before observeViewModel runs in onActivityCreated.
 */
package app.devicecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Device;
import com.sollavia.doorpilot1.views.devicecontrol.DeviceControlViewModel;
import com.sollavia.doorpilot1.views.devicecontrol.controlcenter.CcButtonView;
import com.sollavia.doorpilot1.views.devicelist.DeviceListAc;

import app.door.DoorStates;

import ble.DeviceControlState;

import app.control.ControlStatus;

import java.util.concurrent.TimeUnit;

public class DeviceControlFragment extends Fragment {

    /**
     * Length of the busy window started by a tap: 4 seconds, that is 4000 ms.
     */
    private static final long AUTO_HIDE_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(4);

    private TextView messageView;
    private TextView primaryTextView;
    private TextView secondaryTextView;
    private TextView doorStateView;
    private CcButtonView firstButton;
    private CcButtonView secondButton;
    private CcButtonView thirdButton;
    private CcButtonView fourthButton;
    private CcButtonView fifthButton;
    private CcButtonView stopButton;

    private DeviceControlViewModel viewModel;
    private Handler handler;
    /**
     * True from a tap until hideRunnable runs. While true, applyButtonStatus still updates the
     * door text and the view model's mode but leaves the buttons alone, so the selected look after
     * a tap is not overwritten by status updates.
     */
    private boolean busy = false;

    /**
     * Posted on handler to end the busy window; one instance is kept so removeCallbacks can cancel
     * the pending run.
     */
    private final Runnable hideRunnable;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment DeviceControlFragment.
     */
    public static DeviceControlFragment newInstance() {
        return new DeviceControlFragment();
    }

    public DeviceControlFragment() {
        hideRunnable = () -> refreshState();
    }

    /**
     * Puts all six buttons, stop included, into their idle look; used before marking a new active
     * button and on disconnect.
     */
    private void resetButtons() {
        firstButton.showIdleState();
        secondButton.showIdleState();
        thirdButton.showIdleState();
        fourthButton.showIdleState();
        stopButton.showIdleState();
        fifthButton.showIdleState();
    }

    /**
     * Starts or restarts the busy window after a command is sent: every button shows its selected
     * look until refreshState runs.
     */
    private void startAutoHide() {
        firstButton.showSelectedState();
        secondButton.showSelectedState();
        thirdButton.showSelectedState();
        fourthButton.showSelectedState();
        stopButton.showSelectedState();
        fifthButton.showSelectedState();
        // Cancelling the pending run first means repeated taps extend the window instead of
        // stacking: taps at 0 s and 3 s give a single refresh at 7 s.
        handler.removeCallbacks(hideRunnable);
        busy = true;
        handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * The view model comes from the activity, so the same instance is shared with that activity's
     * other fragments. Observers are tied to the view lifecycle, so they stop when the view is
     * destroyed and are registered again for a new view.
     */
    private void observeViewModel() {
        viewModel = new ViewModelProvider(requireActivity()).get(DeviceControlViewModel.class);
        viewModel.getPairingState().observe(getViewLifecycleOwner(), deviceControlState -> showDeviceState(deviceControlState));
        viewModel.getDevice().observe(getViewLifecycleOwner(), device -> showDevice(device));
        viewModel.getStatus().observe(getViewLifecycleOwner(), controlStatus -> applyButtonStatus((ControlStatus) controlStatus));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.f_device_control, container, false);
    }

    /**
     * Binds the text views and buttons and wires clicks. Buttons one, two, three and five pass
     * their current state id, and a tap acts only when that id is 0; the fourth and stop buttons
     * act on any state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = view.findViewById(R.id.tv_message);
        primaryTextView = view.findViewById(R.id.tv_primary);
        secondaryTextView = view.findViewById(R.id.tv_secondary);
        doorStateView = view.findViewById(R.id.tv_door_state);

        stopButton = view.findViewById(R.id.button_stop);
        stopButton.setOnClickListener(v -> onStopClick());

        firstButton = view.findViewById(R.id.button_1);
        firstButton.setOnClickListener(v -> onFirstButtonClick(firstButton.getCurrentButtonState()));

        secondButton = view.findViewById(R.id.button_2);
        secondButton.setOnClickListener(v -> onSecondButtonClick(secondButton.getCurrentButtonState()));

        thirdButton = view.findViewById(R.id.button_3);
        thirdButton.setOnClickListener(v -> onThirdButtonClick(thirdButton.getCurrentButtonState()));

        fourthButton = view.findViewById(R.id.button_4);
        fourthButton.setOnClickListener(v -> onFourthButtonClick());

        fifthButton = view.findViewById(R.id.button_5);
        fifthButton.setOnClickListener(v -> onFifthButtonClick(fifthButton.getCurrentButtonState()));
    }

    /**
     * Fills the header only when a device is present and the link is up; otherwise the views are
     * left as they are. With a non-empty username, the username is the main line and the device
     * name the second line; with null or "" the name alone is shown and the second line is hidden.
     */
    private void showDevice(Device device) {
        if (device != null && viewModel.isConnected()) {
            messageView.setVisibility(View.GONE);
            String name = device.getName();
            String username = device.getUsername();
            doorStateView.setText(DoorStates.toText(device.getDoorGk()));
            doorStateView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(username)) {
                primaryTextView.setText(username);
                secondaryTextView.setText(name);
                primaryTextView.setVisibility(View.VISIBLE);
                secondaryTextView.setVisibility(View.VISIBLE);
            } else {
                primaryTextView.setText(name);
                primaryTextView.setVisibility(View.VISIBLE);
                secondaryTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the pairing state to the header: null or 0 shows the disconnected message and resets
     * the buttons, 1 shows the connecting message, and 2 shows the name carried by the state. Any
     * other value changes nothing.
     */
    private void showDeviceState(DeviceControlState deviceControlState) {
        if (deviceControlState == null) {
            showDisconnected();
            return;
        }
        switch (deviceControlState.getState()) {
            case 0:
                showDisconnected();
                break;

            case 1:
                showConnecting();
                break;

            case 2:
                showText(deviceControlState.getName());
                break;
        }
    }

    /**
     * The door text and the view model's device mode follow every status, even when disconnected
     * or busy; only the button looks are gated.
     */
    private void applyButtonStatus(ControlStatus controlStatus) {
        doorStateView.setText(DoorStates.toText(controlStatus.getDoorMode()));
        viewModel.setDeviceMode(controlStatus.getDoorMode());
        if (!viewModel.isConnected() || busy) {
            return;
        }
        resetButtons();
        // After all buttons are reset, states 1 to 5 light exactly one button, and any other value
        // leaves all six idle. States 4 and 5 also mark stop as selected.
        switch (controlStatus.getButtonState()) {
            case 1:
                firstButton.showActiveState();
                break;

            case 2:
                secondButton.showActiveState();
                break;

            case 3:
                thirdButton.showActiveState();
                break;

            case 4:
                fourthButton.showActiveState();
                stopButton.showSelectedState();
                break;

            case 5:
                fifthButton.showActiveState();
                stopButton.showSelectedState();
                break;
        }
    }

    /**
     * Sends status 1 only when the button's current state id is 0; id 1 or any other value does
     * nothing.
     */
    private void onFirstButtonClick(int stateId) {
        if (!viewModel.isConnected()) {
            openDeviceList();
            return;
        }
        switch (stateId) {
            case 0:
                viewModel.setStatus(1);
                startAutoHide();
                break;

            case 1:
            default:
                break;
        }
    }

    /**
     * Same rule as the first button, sending status 2.
     */
    private void onSecondButtonClick(int stateId) {
        if (!viewModel.isConnected()) {
            openDeviceList();
            return;
        }
        switch (stateId) {
            case 0:
                viewModel.setStatus(2);
                startAutoHide();
                break;

            case 1:
            default:
                break;
        }
    }

    /**
     * Same rule as the first button, sending status 3.
     */
    private void onThirdButtonClick(int stateId) {
        if (!viewModel.isConnected()) {
            openDeviceList();
            return;
        }
        switch (stateId) {
            case 0:
                viewModel.setStatus(3);
                startAutoHide();
                break;

            case 1:
            default:
                break;
        }
    }

    /**
     * Does not check the button state: every connected tap asks for confirmation before status 4
     * is sent.
     */
    private void onFourthButtonClick() {
        if (!viewModel.isConnected()) {
            openDeviceList();
            return;
        }
        confirmStop();
    }

    /**
     * Same rule as the first button, sending status 5.
     */
    private void onFifthButtonClick(int stateId) {
        if (!viewModel.isConnected()) {
            openDeviceList();
            return;
        }
        switch (stateId) {
            case 0:
                viewModel.setStatus(5);
                startAutoHide();
                break;

            case 1:
            default:
                break;
        }
    }

    /**
     * Sends status 0 at once, without confirmation and whatever the stop button's state.
     */
    private void onStopClick() {
        if (!viewModel.isConnected()) {
            openDeviceList();
            return;
        }
        viewModel.setStatus(0);
        startAutoHide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any tap can post to it; the no-argument Handler binds to the current
        // thread's looper, which is the main thread for fragment callbacks.
        handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the views the observers write to are already bound when the
        // first values are delivered.
        observeViewModel();
    }

    /**
     * Cancels any connection attempt before launching the device list. The activity, not this
     * fragment, starts it with request code 1, so the result is delivered to the activity.
     */
    private void openDeviceList() {
        viewModel.cancelConnecting();
        Intent intent = DeviceListAc.createIntent(requireContext());
        requireActivity().startActivityForResult(intent, 1);
    }

    /**
     * Ends the busy window and reapplies the latest status. A pending run does nothing if the view
     * model or any button field is not set.
     */
    private void refreshState() {
        if (viewModel == null || firstButton == null || secondButton == null || thirdButton == null || fourthButton == null || stopButton == null || fifthButton == null) {
            return;
        }
        busy = false;
        LiveData<?> statusLiveData = viewModel.getStatus();
        // When no status has arrived yet, a ControlStatus built with -1 is applied instead. If the
        // device is connected, the buttons are still reset and redrawn.
        ControlStatus controlStatus = (statusLiveData == null || statusLiveData.getValue() == null) ? new ControlStatus(-1) : (ControlStatus) statusLiveData.getValue();
        applyButtonStatus(controlStatus);
    }

    private void showText(String text) {
        messageView.setVisibility(View.GONE);
        primaryTextView.setVisibility(View.VISIBLE);
        primaryTextView.setText(text);
    }

    /**
     * Hides the device lines and the door state and shows the connecting message; button looks are
     * kept.
     */
    private void showConnecting() {
        primaryTextView.setVisibility(View.GONE);
        secondaryTextView.setVisibility(View.GONE);
        doorStateView.setVisibility(View.GONE);
        messageView.setText(R.string.dc_connecting);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * For state 0 and null: like showConnecting but with another message, and every button is reset
     * to idle.
     */
    private void showDisconnected() {
        primaryTextView.setVisibility(View.GONE);
        secondaryTextView.setVisibility(View.GONE);
        doorStateView.setVisibility(View.GONE);
        messageView.setText(R.string.dc_connect_to_device);
        messageView.setVisibility(View.VISIBLE);
        resetButtons();
    }

    /**
     * Only the OK action sends status 4 and starts the busy window; cancelling or dismissing the
     * dialog sends nothing.
     */
    private void confirmStop() {
        new AlertDialog.Builder(requireContext()).setTitle(getString(R.string.dc_ensure_doors_open)).setMessage(getString(R.string.dc_open_all_doors_confirmation)).setCancelable(true).setPositiveButton(R.string.button_ok, (dialog, which) -> {
            dialog.dismiss();
            viewModel.setStatus(4);
            startAutoHide();
        }).create().show();
    }

}
