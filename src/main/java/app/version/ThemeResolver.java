package app.version;

public abstract class ThemeResolver {
    // Maps a theme value to its resource id
    public static int themeFor(int selectedVal) {
        // Takes theme values from Versions. Anything else, including 0 for unlisted versions,
        // returns 0.
        switch (selectedVal) {
            case 1:
                return 2131820544;
            case 2:
                return 2131820545;

            default:
                return 0;
        }
    }
}
