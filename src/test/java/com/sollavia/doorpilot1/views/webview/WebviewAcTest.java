/*
 * Opens the web view screen for each page type and checks the page it loads and the title it
 * shows. Types 0 to 3 map, in order, to the info, open source, terms and privacy titles, and a
 * type outside them shows neither.
 */
package com.sollavia.doorpilot1.views.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.sollavia.doorpilot1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import web.UrlProvider;

@RunWith(RobolectricTestRunner.class)
public class WebviewAcTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private WebviewAc open(int type) {
        // Each call builds a new screen from the intent that WebviewAc.newIntent makes for the
        // type.
        return Robolectric.buildActivity(WebviewAc.class, WebviewAc.newIntent(context, type)).setup().get();
    }

    @Test
    public void showsThePageAndTitleOfItsType() {
        int[] titles = {R.string.info_main_title, R.string.openSource_main_title, R.string.toc_main_title,
                R.string.privacy_main_title};
        for (int type = 0; type < titles.length; type++) {
            WebviewAc activity = open(type);

            WebView webView = activity.findViewById(R.id.webview_main_webview);
            // A null URL would let the next check pass against a view that loaded nothing.
            assertNotNull(new UrlProvider(context).getUrl(type));
            assertEquals(new UrlProvider(context).getUrl(type), shadowOf(webView).getLastLoadedUrl());
            assertEquals(context.getString(titles[type]), activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void anotherTypeShowsNoTitleAndNoPage() {
        WebviewAc activity = open(7);

        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview_main_webview)).getLastLoadedUrl());
        // Type 7 also leaves the screen without an action bar.
        assertNull(activity.getSupportActionBar());
    }
}
