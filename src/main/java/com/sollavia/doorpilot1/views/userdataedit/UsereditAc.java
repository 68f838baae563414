/*
 * Hosts UserEditFragment in a container below a titled toolbar. onCreate fits the layout inside
 * the system bars, sets the toolbar, and adds the fragment only on first creation, so a recreated
 * activity keeps the fragment the FragmentManager restores.
 */
package com.sollavia.doorpilot1.views.userdataedit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sollavia.doorpilot1.R;

import useredit.UserEditFragment;

public class UsereditAc extends AppCompatActivity {


    public static Intent newIntent(
            Context context,
            String deviceAddress) {
        // The address goes into the intent under the key "extradeviceaddress".
        return new Intent(context, UsereditAc.class).putExtra("extradeviceaddress", deviceAddress);
    }

    // ---------------------------------------------------------------------------------------------
    // UI Setup
    // ---------------------------------------------------------------------------------------------
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.useredit_main_toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.useredit_main_title));
        }
    }


    // ---------------------------------------------------------------------------------------------
    // Activity lifecycle
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_useredit);

        // Same inset handling as the other screens: system bar sizes become margins on the content
        // root, and the insets are consumed so nested views do not pad twice.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            mlp.leftMargin = systemBars.left;
            mlp.bottomMargin = systemBars.bottom;
            mlp.rightMargin = systemBars.right;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        setupToolbar();

        // A bundle is present only when the activity is recreated, and then the FragmentManager
        // has already restored the fragment. Replacing it would swap the restored fragment for a
        // blank new one and lose its state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            UserEditFragment userEditFragment = UserEditFragment.newInstance();

            // replace clears whatever already sits in useredit_container, so at most one edit
            // fragment is shown there.
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .replace(R.id.useredit_container, userEditFragment);
            // commit() schedules the transaction, so the fragment is attached after onCreate
            // returns, not right away.
            transaction.commit();
        }
    }
}
