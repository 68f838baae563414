/*
 * Shows one web page, chosen by an integer content type passed in the intent. The same number
 * picks both the toolbar title from getTitleForType and the URL from UrlProvider. onCreate reads
 * the type into a field before setting up the toolbar or loading the page, because both steps read
 * that field.
 */
package com.sollavia.doorpilot1.views.webview;

import web.UrlProvider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sollavia.doorpilot1.R;

public class WebviewAc extends AppCompatActivity {

    private UrlProvider urlProvider;
    /**
     * Holds -1 when the intent carried no content type.
     */
    private int contentType;


    public static Intent newIntent(Context context, int contentType) {
        // The key must match the one readContentType uses.
        return new Intent(context, WebviewAc.class).putExtra("extra_webview_contenttype", contentType);
    }

    // ---------------------------------------------------------------------------------------------
    // UI Setup
    // ---------------------------------------------------------------------------------------------

    private void setupToolbar() {
        // A type with no title, such as -1, skips the whole block, so the toolbar is never made
        // the action bar.
        String title = getTitleForType(contentType);
        if (title != null) {
            Toolbar toolbar = findViewById(R.id.webview_main_toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    private void loadContentPage() {
        // load webpage
        final String url = urlProvider.getUrl(contentType);
        // A null URL leaves the WebView empty and shows no message.
        if (url != null) {

            WebView webView = findViewById(R.id.webview_main_webview);
            webView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            webView.loadUrl(url);
        }
    }


    private void readContentType() {
        final Intent intent = getIntent();
        // -1 matches no case in getTitleForType, so a missing extra gives no title.
        contentType = intent.getIntExtra("extra_webview_contenttype", -1);
    }


    /**
     * Maps 0 to info, 1 to open source, 2 to terms and 3 to privacy, and any other number to null.
     * For example, type 3 returns privacy_main_title.
     */
    public String getTitleForType(int type) {
        String title = null;

        switch (type) {
            case 0:
                title = getString(R.string.info_main_title);
                break;
            case 1:
                title = getString(R.string.openSource_main_title);
                break;
            case 3:
                title = getString(R.string.privacy_main_title);
                break;
            case 2:
                title = getString(R.string.toc_main_title);
                break;
        }
        return title;
    }

    // ---------------------------------------------------------------------------------------------
    // Activity lifecycle
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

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

        urlProvider = new UrlProvider(this);

        // This must run first, since setupToolbar and loadContentPage both use contentType.
        readContentType();
        setupToolbar();
        loadContentPage();
    }

}
