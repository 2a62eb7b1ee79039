package com.alvavex.svenbenny.whitelabelapplication;

/**
 * A simple implementation to compare version.
 */
final class AppVersion implements Comparable {
    public int major;
    public int minor;
    public int patch;

    public AppVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Expects three dot-separated integers, e.g. "6.3.0". Extra parts are ignored, fewer throw
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    public AppVersion(String version) {
        String[] numbers = version.split("\\.");
        this.major = Integer.valueOf(numbers[0]);
        this.minor = Integer.valueOf(numbers[1]);
        this.patch = Integer.valueOf(numbers[2]);
    }

    /**
     * Compares two versions to see if they are the same or if one is newer then the other.
     *
     * @param another The other version to compare with.
     * @return 0 if the versions are the same,
     * 1 if {@code this} is newer than {@code another},
     * -1 if {@code another} is newer than {@code this}.
     */
    public int compareVersions(AppVersion another) {
        // Fields are compared most significant first, so 5.10.0 is newer than 5.9.9 even though
        // "5.10.0" sorts before "5.9.9" as text.
        if (this.major != another.major) {
            return this.major < another.major ? -1 : 1;
        }

        if (this.minor != another.minor) {
            return this.minor < another.minor ? -1 : 1;
        }

        if (this.patch != another.patch) {
            return this.patch < another.patch ? -1 : 1;
        }

        return 0; // Everything is identical -> same version
    }

    @Override
    public final boolean equals(Object o) {
        // Two versions are equal only when major, minor and patch all match; the order of the
        // checks does not change the result.
        boolean result = true;
        if (this == o) {
            result = true;
        } else {
            if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                final AppVersion that = (AppVersion) o;
                if (patch != that.patch) {
                    result = false;
                } else if (major != that.major) {
                    result = false;
                } else if (minor != that.minor) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public final int compareTo(Object other) {
        // Throws ClassCastException if other is not an AppVersion.
        return compareVersions((AppVersion) other);
    }
}
