/*
 * Three-part version number with an optional display label. Ordering, equality and hashing use
 * only major, minor and patch, so two versions that differ only in label are equal and share a map
 * key.
 */
package app.version;

public class Version implements Comparable {
    private String label = null;
    private int major;
    private int minor;
    private int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Returns only -1, 0 or 1. For example, 2.2.0 against 2.2.1 has equal major and minor and a
     * patch that is not greater, so -1. 2.3.0 against 2.2.5 has a greater minor, so 1.
     */
    public int compareVersion(Version other) {
        if ((this.major == other.major) && (this.minor == other.minor) && (this.patch == other.patch)) {
            return 0;
        } else if ((this.major <= other.major) && (!(this.major == other.major) || !(this.minor > other.minor)) && (!(this.major == other.major) || !(this.minor == other.minor) || !(this.patch > other.patch))) {
            return -1;
        }

        return 1;
    }

    public int getTheme() {
        return Versions.lookupTheme(this);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int compareTo(Object other) {
        return this.compareVersion((Version) other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            Version other = (Version) obj;
            if (!(this.major == other.major)) {
                return false;
            } else if (!(this.minor == other.minor)) {
                return false;
            } else {
                return this.patch == other.patch;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // For example, 2.2.1 hashes to (2*31+2)*31+1 = 1985.
        return (this.major * 31 + this.minor) * 31 + this.patch;
    }

    @Override
    public String toString() {
        String version = this.major + "." + this.minor + "." + this.patch;
        // With a label, the label and a space come before the numbers.
        return this.label == null ? version : this.label + " " + version;
    }
}
