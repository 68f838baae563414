/*
 * Hosts the device settings fragment under a toolbar whose title comes from resources, with the
 * same system bar margin handling as the other screens. It gets its own activity-scoped
 * DeviceSettingsViewModel only to watch the connection state, and closes itself when that state
 * reports 0. The fragment obtains a separate view model instance.
 */
package com.sollavia.doorpilot1.views.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.sollavia.doorpilot1.R;

import ble.DeviceControlState;

public class SettingsAc extends AppCompatActivity {
    private DeviceSettingsViewModel viewModel;
    /**
     * Explicit intent with no extras.
     */
    public static Intent getStartIntent(final Context context) {
        return new Intent(context, SettingsAc.class);
    }


    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getString(R.string.device_settings));
        }

    }

    private void observeViewModel() {
        viewModel = new ViewModelProvider(this).get(DeviceSettingsViewModel.class);
        // With the activity as owner, updates arrive while it is started, and the observer is
        // removed on destroy.
        viewModel.getConnectionState().observe(this, this::finishIfDone);
    }

    /**
     * A null state is ignored; only value 0 finishes the activity, and any other value leaves it
     * open.
     */
    private void finishIfDone(DeviceControlState state) {
        if (state == null) {
            return;
        }
        if (state.getState() == 0) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_settings);

        // Same margin handling as the other screens; the cast requires MarginLayoutParams on the
        // content view.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content),
                (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    params.topMargin = systemBars.top;
                    params.leftMargin = systemBars.left;
                    params.bottomMargin = systemBars.bottom;
                    params.rightMargin = systemBars.right;
                    v.setLayoutParams(params);
                    return WindowInsetsCompat.CONSUMED;
                }
        );

        // Must follow setContentView, since it looks up the toolbar in the inflated layout.
        setupToolbar();
        observeViewModel();

        // Fresh start only; on recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, DeviceSettingsFragment.newInstance())
                    .commit();
        }
    }
}
