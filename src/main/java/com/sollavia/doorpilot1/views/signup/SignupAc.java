/*
 * Hosts the signup screen. It sets the layout, turns the system bar insets into margins on the
 * content view, and adds a fragment from the signup package on a fresh start. The start intent
 * carries a device address that this activity itself never reads.
 */
package com.sollavia.doorpilot1.views.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sollavia.doorpilot1.R;

import signup.SignupFragment;

public class SignupAc extends AppCompatActivity {

    /**
     * The address is stored as a string extra under the key "extradeviceaddress"; a null address
     * is stored as null.
     */
    public static Intent getStartIntent(final Context context, final String address) {
        return new Intent(context, SignupAc.class).putExtra("extradeviceaddress", address);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_signup);

        // The cast requires the content view's layout params to be MarginLayoutParams; CONSUMED
        // stops the insets from reaching child views.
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

        // Skipped on recreation so the restored fragment is not replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, SignupFragment.newInstance())
                    .commit();
        }
    }
}
