/*
 * Reads a passcode and hands it back to the activity that started this one. An empty field shows a
 * toast and keeps the screen open. Otherwise the text goes into the result intent under
 * EXTRA_PASSCODE with RESULT_OK, and the activity finishes.
 */
package passwort;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sollavia.doorpilot1.R;

/**
 * Asks for the passcode of the device to connect to and returns it as the activity's result.
 */
public class PasswortFragment extends Fragment {

    /**
     * The caller reads the entered passcode under this key.
     */
    public static final String EXTRA_PASSCODE = "extra_passcode";

    /**
     * Set in onViewCreated and read only when the button is clicked.
     */
    private EditText passcodeField;

    public static PasswortFragment newInstance() {
        return new PasswortFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_passwort, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passcodeField = view.findViewById(R.id.passwort_input);
        view.findViewById(R.id.passwort_button).setOnClickListener(v -> returnPasscode());
    }

    private void returnPasscode() {
        String passcode = passcodeField.getText().toString();
        // Only empty text is refused; a passcode of spaces passes and is returned as typed.
        if (TextUtils.isEmpty(passcode)) {
            Toast.makeText(getContext(), R.string.passwort_empty, Toast.LENGTH_LONG).show();
            return;
        }
        Activity activity = requireActivity();
        // The result has to be set before finish, or the caller does not receive it.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_PASSCODE, passcode));
        activity.finish();
    }
}
