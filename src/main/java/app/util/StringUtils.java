/*
 * String helpers for left padding and for testing whether a TextView's text is blank.
 */
package app.util;

import android.widget.TextView;

public abstract class StringUtils {

    public static String padLeft(String source, char paddingChar, int length) {
        // For example, padLeft("7", '0', 3) gives "007", while a source already at least as long
        // is returned as is.
        if (source.length() >= length) {
            return source;
        }

        StringBuilder sb = new StringBuilder();
        int leftPadCount = length - source.length();
        while (leftPadCount > 0) {
            sb.append(paddingChar);
            leftPadCount--;
        }
        sb.append(source);
        return sb.toString();
    }

    public static boolean isTextViewEmpty(TextView textView) {
        // Whitespace-only text counts as empty after trim.
        return (textView.getText().toString().trim().length() == 0);
    }
}
