package app.version;

import com.sollavia.doorpilot1.R;

public abstract class ThemeResolver {
    // Maps a theme value to its resource id
    public static int themeFor(int theme) {
        // Takes theme values from Versions. Anything else, including 0 for unlisted versions,
        // returns 0.
        switch (theme) {
            case 1:
                return R.raw.firmware_theme1;
            case 2:
                return R.raw.firmware_theme2;

            default:
                return 0;
        }
    }
}
