package web;

import android.content.Context;

/**
 * The web pages by content type: 0 info, 1 open source, 2 terms, 3 privacy, shipped in the
 * app's assets.
 */
public class UrlProvider {

    private static final String[] PAGES = {"info.html", "opensource.html", "terms.html", "privacy.html"};

    public UrlProvider(Context context) {
    }

    /**
     * @return the page's URL, or null for any other type
     */
    public String getUrl(int type) {
        if (type < 0 || type >= PAGES.length) {
            return null;
        }
        return "file:///android_asset/web/" + PAGES[type];
    }
}
