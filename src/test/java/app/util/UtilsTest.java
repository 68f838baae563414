/*
 * Tests small string, collection, language-code and menu-item helpers under Robolectric, which
 * supplies working TextView and menu-item objects.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.location.LanguageCodes;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void stringAndCollectionHelpers() {
        // padLeft fills on the left up to the width, so "7" at width 3 becomes "007". Input
        // already longer than the width, such as "1234", comes back whole rather than cut.
        assertEquals("007", StringUtils.padLeft("7", '0', 3));
        assertEquals("1234", StringUtils.padLeft("1234", '0', 3));

        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        // Text made only of spaces and a newline counts as empty, so the check looks at content
        // after whitespace, not at length.
        textView.setText(" \n ");
        assertTrue(StringUtils.isTextViewEmpty(textView));
        textView.setText(" a ");
        assertFalse(StringUtils.isTextViewEmpty(textView));

        // The last assertion checks that sortedDescending returns a new list and leaves the source
        // in its 2, 3, 1 order.
        List source = new ArrayList(List.of(2, 3, 1));
        assertEquals(List.of(3, 2, 1), CollectionUtils.sortedDescending(source));
        assertEquals(List.of(2, 3, 1), source);
    }

    @Test
    public void languageCodesBothWays() {
        // Codes 0 to 2 must survive a round trip from code to name and back.
        for (int code = 0; code <= 2; code++) {
            assertEquals(code, LanguageCodes.parseLanguageCode(LanguageCodes.languageCodeToName(code)));
        }
        // The lowercase "fr" parses to 2 and the uppercase "IT" to 0. Code 3 has no name and gives
        // the empty string.
        assertEquals(2, LanguageCodes.parseLanguageCode("fr"));
        assertEquals(0, LanguageCodes.parseLanguageCode("IT"));
        assertEquals("", LanguageCodes.languageCodeToName(3));
    }

    @Test
    public void menuItemTitleIsColouredWhole() {
        RoboMenuItem item = new RoboMenuItem(RuntimeEnvironment.getApplication());
        item.setTitle("Delete");
        // The whole title must carry exactly one ForegroundColorSpan, from 0 to 6, the length of
        // "Delete".
        MenuItemUtils.setMenuItemColor(item, Color.RED);

        Spanned title = (Spanned) item.getTitle();
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals("Delete", title.toString());
        assertEquals(1, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        assertEquals(0, title.getSpanStart(spans[0]));
        assertEquals(6, title.getSpanEnd(spans[0]));
    }
}
