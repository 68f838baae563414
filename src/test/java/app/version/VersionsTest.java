/*
 * Checks how Version orders and compares, that the latest version is 2.2.1, and that the theme of
 * the latest version resolves to a raw resource that opens as a zip with at least one entry.
 */
package app.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class VersionsTest {

    @Test
    public void ordersVersionsAndPicksTheLatest() {
        Version older = new Version(2, 2, 0);
        Version labelled = new Version(2, 2, 1);
        // The label has no part in equality: the labelled 2.2.1 equals a plain 2.2.1 below.
        labelled.setLabel("Beta");

        assertEquals(-1, older.compareTo(new Version(2, 3, 0)));
        assertEquals(1, new Version(3, 0, 0).compareTo(labelled));
        assertEquals(new Version(2, 2, 1), labelled);
        assertEquals(new Version(2, 2, 1), Versions.latestVersion());
        // Compared with the current 2.2.1, 2.2.0 is older and 2.10.0 is newer, so the minor parts
        // compare as numbers (10 > 2) and not as text.
        assertEquals(-1, Versions.compareToCurrent(older));
        assertEquals(1, Versions.compareToCurrent(new Version(2, 10, 0)));
        assertEquals(0, new Version(1, 0, 0).getTheme());
    }

    @Test
    public void latestThemeOpensItsFirmwareFileAndDfuErrorTakesItsDetails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int resourceId = ThemeResolver.themeFor(Versions.latestVersion().getTheme());

        try (InputStream in = context.getResources().openRawResource(resourceId);
             ZipInputStream zip = new ZipInputStream(in)) {
            assertTrue(zip.getNextEntry() != null);
        }
        // The string with this resource id takes one format argument and keeps it in its text.
        assertTrue(context.getString(2131886211, "timeout").contains("timeout"));
    }
}
