/*
 * Hosts the firmware update screen and guards leaving it while an update runs. onCreate sets the
 * layout and system-bar margins, creates the activity-scoped FirmwareUpdateViewModel, titles the
 * toolbar and adds FirmwareUpdateFragment on first creation. The fragment obtains the same
 * ViewModel through the activity, so both share the update state. Back presses check that
 * ViewModel and are blocked during an update.
 */
package com.sollavia.doorpilot1.views.firmware_update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.sollavia.doorpilot1.R;

public class FirmwareUpdateAc extends AppCompatActivity {

    /**
     * Set in onCreate; onBackPressed reads it, so it must exist before any back press can arrive.
     */
    private FirmwareUpdateViewModel viewModel;

    public static Intent createIntent(Context context) {
        return new Intent(context, FirmwareUpdateAc.class);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.firmware_update_title));
        }
    }

    private void setupViewModel() {
        viewModel = new ViewModelProvider(this)
                .get(FirmwareUpdateViewModel.class);
    }

    private void showFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FirmwareUpdateFragment.newInstance())
                .commit();
    }

    /**
     * The dialog's only button dismisses it, and the activity stays open.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.firmware_update_exit_update_title)
                .setMessage(R.string.firmware_update_exit_update_message)
                .setCancelable(true)
                .setPositiveButton(R.string.firmware_update_ok_button, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onBackPressed() {
        // While the DFU control reports an update, a back press only shows the warning dialog;
        // otherwise normal back handling closes the screen.
        if (viewModel.isUpdating()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_update_activity);
        // Apply the system bar insets as margins of the content view
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = systemBars.top;
            params.leftMargin = systemBars.left;
            params.bottomMargin = systemBars.bottom;
            params.rightMargin = systemBars.right;
            v.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });
        setupViewModel();
        setupToolbar();
        // Skipped on recreation because the fragment manager restores the fragment already in the
        // container.
        if (savedInstanceState == null) {
            showFragment();
        }
    }
}
