/*
 * Keeps a fixed map from two versions to theme numbers, and answers theme lookups and comparisons
 * against the first key in descending order.
 */
package app.version;

import app.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Versions {
    private static final Map versionThemes;

    private static Map createVersionMap() {
        Map versionThemes = new HashMap(2);
        versionThemes.put(new Version(2, 2, 0), 1);
        versionThemes.put(new Version(2, 2, 1), 2);
        return versionThemes;
    }

    static {
        versionThemes = createVersionMap();
    }

    static int lookupTheme(Version version) {
        // The lookup uses Version equality, so the label is ignored; a version that is not in the
        // map gives 0.
        Integer theme = (Integer) versionThemes.get(version);
        if (theme != null) {
            return theme;
        } else {
            return 0;
        }
    }

    public static int compareToCurrent(Version version) {
        // A null version counts as older (-1); if no latest version exists, any version counts as
        // newer (1).
        if (version == null)
            return -1;

        Version latest = latestVersion();
        if (latest == null)
            return 1;

        // For example, comparing 2.2.0 gives -1 when 2.2.1 comes first.
        return version.compareVersion(latest);
    }

    public static Version latestVersion() {
        List versionList = CollectionUtils.sortedDescending(versionThemes.keySet());

        if (versionList.isEmpty()) {
            return null;
        } else {
            return (Version) versionList.get(0);
        }
    }
}
