/*
 * Hosts the passcode screen: it inflates the activity layout, turns the system bar insets into
 * margins on the root content view, and on a fresh start places a fragment from the passwort
 * package into the container.
 */
package com.sollavia.doorpilot1.views.passwort;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sollavia.doorpilot1.R;

import passwort.PasswortFragment;

public class PasswortAc extends AppCompatActivity {

      /**
       * Builds an explicit intent with no extras, so callers only need a context to open this
       * screen.
       */
      public static Intent getStartIntent(final Context context) {
        return new Intent(context, PasswortAc.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_passwort);
        // The system bar sizes become margins on the content view, so the layout sits between the
        // status and navigation bars; the cast requires the content view's layout params to be
        // MarginLayoutParams. Returning CONSUMED keeps the insets from reaching child views.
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
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and replacing it would swap in a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, PasswortFragment.newInstance())
                    .commit();
        }
    }


}
