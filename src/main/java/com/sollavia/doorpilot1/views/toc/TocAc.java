/*
 * Shows the terms page in a WebView under a toolbar, with an optional bar of two buttons. onCreate
 * fits the content inside the system bars, takes the device session from the app's settings store
 * and builds a UrlProvider. It then sets up the toolbar, shows or hides the button bar, and loads
 * the page. The device control button closes the session and replaces this screen with device
 * control. The exit button asks for confirmation before finishing.
 */
package com.sollavia.doorpilot1.views.toc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import session.DeviceSession;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.views.devicecontrol.DeviceControlAc;

import web.UrlProvider;

public class TocAc extends AppCompatActivity {

    private DeviceSession deviceSession;
    private UrlProvider urlProvider;

    /**
     * The flag goes under "extrashowbuttonbar", the same key onCreate reads, so the two strings
     * must stay equal.
     */
    public static Intent newIntent(
            Context context,
            boolean showButtonBar) {

        return new Intent(context, TocAc.class)
                .putExtra("extrashowbuttonbar", showButtonBar);
    }

    // -------------------------------------------------------------------------
    // UI setup
    // -------------------------------------------------------------------------

    private void setButtonBarVisible(boolean visible) {
        // Both buttons share one visibility, and GONE also removes their space from the layout.
        final Button deviceControlButton = findViewById(R.id.toc_main_buttonbar_devicebutton);
        final Button exitButton = findViewById(R.id.toc_main_buttonbar_exitbutton);

        deviceControlButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        exitButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Listeners are attached only when the bar is shown, so hidden buttons keep no click
        // handlers.
        if (visible) {
            deviceControlButton.setOnClickListener(v -> {
                // The session is closed before device control starts. finish() then removes this
                // screen, so Back does not return to it.
                deviceSession.close();
                startActivity(DeviceControlAc.getStartIntent(this));
                finish();
            });
            exitButton.setOnClickListener(v -> showExitDialog());
        }
    }


    /**
     * Content type 2 is also the key WebviewAc maps to the terms title.
     */
    private void loadTocPage() {
        // load webpage (content type 2 is the terms page)
        final String url = urlProvider.getUrl(2);
        // A null URL leaves the WebView blank, with no error shown.
        if (url != null) {

            WebView webView = findViewById(R.id.toc_main_webview);
            webView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            webView.loadUrl(url);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toc_main_toolbar);

        // The toolbar must be installed as the action bar first, or getSupportActionBar has
        // nothing to return.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.toc_main_title));
        }
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.main_exit_title))
                .setMessage(getString(R.string.main_exit_message))
                .setCancelable(true)
                .setPositiveButton(R.string.main_exit_okbutton, (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                })
                .show();
    }

    // -------------------------------------------------------------------------
    // Activity lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);

        // Turns system bar insets into margins on the content root, so a 24 px status bar gives a
        // 24 px top margin. Returning CONSUMED keeps child views from applying the same insets
        // again.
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

        // The device control listener reads this field when clicked, so it must be set before the
        // bar can be used.
        deviceSession = App.getSettingsStore().getDeviceSession();
        urlProvider = new UrlProvider(this);

        setupToolbar();
        final Intent intent = getIntent();
        // Defaults to true, so an intent built without newIntent still shows the button bar.
        final boolean showButtonBar = intent.getBooleanExtra("extrashowbuttonbar", true);
        setButtonBarVisible(showButtonBar);
        loadTocPage();
    }
}
