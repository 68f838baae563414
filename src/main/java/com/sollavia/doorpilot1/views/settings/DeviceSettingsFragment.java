/*
 * Edits the username and passcode stored for the device the view model is bound to. The view model
 * supplies the device record and result events. The fragment shows the device name and username,
 * and one action button toggles between a locked display mode and an edit mode with three passcode
 * fields. A passcode change is validated here, handed to the view model, and the screen returns to
 * display mode at once. The later result event shows a toast and, on success, closes the activity.
 * The view model is fetched in onActivityCreated, which runs after onViewCreated has bound every
 * view field.
 */
package com.sollavia.doorpilot1.views.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.session.Event;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Device;

import data.device.DeviceStore;

public class DeviceSettingsFragment extends Fragment {

    private TextView deviceNameView;
    private EditText usernameField;
    private EditText currentPasscodeField;
    private EditText newPasscodeField;
    private EditText confirmPasscodeField;
    private Button actionButton;
    private ViewGroup container;
    private DeviceSettingsViewModel viewModel;

    /**
     * Only enterEditMode and exitEditMode change this, and onActionClick reads it to decide
     * whether a tap opens the fields or submits them.
     */
    private boolean isEditing = false; // Binary toggle between edit/save mode

    public static DeviceSettingsFragment newInstance() {
        return new DeviceSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_settings, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so exitEditMode can move focus onto the container, away from the fields it hides or
        // disables.
        container = view.findViewById(R.id.constraint_settings);
        deviceNameView = view.findViewById(R.id.lbl_intname);
        usernameField = view.findViewById(R.id.txt_username);
        currentPasscodeField = view.findViewById(R.id.txt_curr_passcode);
        newPasscodeField = view.findViewById(R.id.txt_new_passcode);
        confirmPasscodeField = view.findViewById(R.id.txt_cnf_passcode);
        Button saveButton = view.findViewById(R.id.settings_savebutton);

        // === Save Button Listener === //
        saveButton.setOnClickListener(v -> saveUsername());

        // === Single Action Button === //
        actionButton = view.findViewById(R.id.passcode_editbutton);
        actionButton.setOnClickListener(v -> onActionClick());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view fields are set by now, so the current LiveData values delivered right after
        // observing can be shown by showDevice and handleResult.
        observeViewModel();
    }

    private void observeViewModel() {
        // Using the fragment as owner gives it its own instance; SettingsAc asks with the activity
        // as owner and so holds a separate one.
        viewModel = new ViewModelProvider(this).get(DeviceSettingsViewModel.class);
        // Observers tied to the view lifecycle are removed when the view is destroyed, so a
        // recreated view is not called twice.
        viewModel.getDevice().observe(getViewLifecycleOwner(), this::showDevice);
        viewModel.getResult().observe(getViewLifecycleOwner(), this::handleResult);
    }

    /**
     * Checks run in order and stop at the first failure, each showing one toast. The order is: all
     * three fields filled, new equals confirmation, length in range, and not the reserved default.
     */
    private boolean validateInput() {
        String currentPasscode = currentPasscodeField.getText().toString();
        String newPasscode = newPasscodeField.getText().toString();
        String confirmPasscode = confirmPasscodeField.getText().toString();

        if (TextUtils.isEmpty(currentPasscode) || TextUtils.isEmpty(newPasscode) || TextUtils.isEmpty(confirmPasscode)) {
            Toast.makeText(getActivity(), R.string.invalid_field, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!newPasscode.equals(confirmPasscode)) {
            Toast.makeText(getActivity(), R.string.new_passcode_do_not_match, Toast.LENGTH_LONG).show();
            return false;
        }
        // The previous check guarantees the confirmation equals the new passcode, so this bounds
        // the new passcode: lengths 6 and 12 pass, while 5 or 13 are rejected.
        if (confirmPasscode.length() < 6 || confirmPasscode.length() > 12) {
            Toast.makeText(getActivity(), R.string.min_6_max_12, Toast.LENGTH_LONG).show();
            return false;
        }
        // The store's default passcode cannot be chosen; getString inserts it into the message.
        if (confirmPasscode.equals(DeviceStore.DEFAULT_PASSCODE)) {
            Toast.makeText(getActivity(), getString(R.string.same_as_reserved, DeviceStore.DEFAULT_PASSCODE), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

// === EDIT MODE === //

    private void enterEditMode() {
        // In display mode the current field holds a label text, so it is cleared first; otherwise
        // that label would be read as the current passcode.
        clearInputs();
        currentPasscodeField.setEnabled(true);
        newPasscodeField.setVisibility(View.VISIBLE);
        confirmPasscodeField.setVisibility(View.VISIBLE);

        // The green background and text mark the button as the confirm action while editing.
        actionButton.setBackgroundResource(R.drawable.positive_set_buttonbackgroud_green);
        actionButton.setTextColor(getResources().getColor(R.color.colorGreen));

        currentPasscodeField.requestFocus();
        // Set last, so the next tap goes to validation.
        isEditing = true;
    }

    private void clearInputs() {
        // Also used after a failed validation, leaving all three fields empty with the cursor back
        // in the first one.
        currentPasscodeField.setText(null);
        newPasscodeField.setText(null);
        confirmPasscodeField.setText(null);
        currentPasscodeField.requestFocus();
    }

// === Mask Current Passcode ===

    private void exitEditMode() {
        // The disabled field shows a label string in place of any passcode, and the other two
        // fields are hidden.
        currentPasscodeField.setText(getString(R.string.set_new_passcode));
        currentPasscodeField.setEnabled(false);
        newPasscodeField.setVisibility(View.GONE);
        confirmPasscodeField.setVisibility(View.GONE);

        actionButton.setBackgroundResource(R.drawable.positive_set_buttonbackgroud);
        actionButton.setTextColor(getResources().getColor(R.color.colorSDBlue));

        // Moves focus off the passcode field that was just disabled.
        container.requestFocus();
        isEditing = false;
    }


    /**
     * A first tap opens edit mode and the next one submits. On valid input both passcodes go to
     * the view model, which checks the current one on a background thread, and the screen returns
     * to display mode without waiting; the outcome comes later through handleResult. On invalid
     * input the fields are emptied and edit mode stays.
     */
    private void onActionClick() {
        if (isEditing) {
            if (validateInput()) {
                // The texts are read before exitEditMode overwrites the current field.
                viewModel.changePasscode(currentPasscodeField.getText().toString(), newPasscodeField.getText().toString());
                exitEditMode();
            } else {
                clearInputs();
            }
        } else {
            enterEditMode();
        }
    }

    private void hideKeyboard() {
        // Does nothing when the fragment is detached or no input manager is returned.
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View view = activity.getCurrentFocus();
                // With nothing focused, the window's decor view gives the window token.
                if (view == null) {
                    view = activity.getWindow().getDecorView();
                }

                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

    }
// === Username change === //

    private void saveUsername() {
        // The view model writes on a new thread, so this toast appears before the store write
        // finishes.
        viewModel.updateUsername(usernameField.getText().toString());
        usernameField.clearFocus();
        hideKeyboard();
        Toast.makeText(getContext(), R.string.username_saved, Toast.LENGTH_SHORT).show();
    }

    private void showDevice(final Device device) {
        // A null value leaves the name and username views unchanged.
        if (device != null) {
            deviceNameView.setText(device.getName());
            usernameField.setText(device.getUsername());
        }
    }

    private void handleResult(final Event event) {
        // The handled flag makes an event that is delivered again, for example to a recreated
        // view, show its toast once only.
        if (event == null || event.isHandled()) {
            return;
        }

        event.markHandled();
        // Code 0 toasts and closes the activity. Codes 1 and 2 only toast, leaving display mode so
        // the user can tap to retry. Any other code is ignored.
        switch (event.getCode()) {
            case 0:
                Toast.makeText(getContext(), R.string.passcode_updated, Toast.LENGTH_SHORT).show();
                requireActivity().finish();
                break;
            case 1:
                Toast.makeText(getContext(), R.string.incorrect_passcode, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(getContext(), R.string.error_updating, Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
