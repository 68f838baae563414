/*
 * Shows the device list: it sets its layout, applies the system bar insets as margins, titles the
 * toolbar and places a DeviceListFragment in the container on first creation.
 */
package com.sollavia.doorpilot1.views.devicelist;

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

import com.sollavia.doorpilot1.R;

import app.devices.DeviceListFragment;

public class DeviceListAc extends AppCompatActivity {

    /**
     * Builds a plain explicit intent with no extras, which callers use to start this activity.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, DeviceListAc.class);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.deviceList_title));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list_activity);
        // Apply the system bar insets as margins of the content view
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The cast expects the content view's layout params to support margins.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = systemBars.top;
            params.leftMargin = systemBars.left;
            params.bottomMargin = systemBars.bottom;
            params.rightMargin = systemBars.right;
            v.setLayoutParams(params);
            // Returning CONSUMED stops the insets from reaching child views, so they do not also
            // offset themselves.
            return WindowInsetsCompat.CONSUMED;
        });
        setupToolbar();

        // After recreation the fragment manager restores the fragment already in the container, so
        // adding it only when there is no saved state avoids a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, DeviceListFragment.newInstance())
                    .commit();
        }
    }
}
