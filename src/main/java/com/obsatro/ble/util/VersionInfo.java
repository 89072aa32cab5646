/*
 * Parses or builds a dotted major.minor.patch version and orders versions by major, then minor,
 * then patch. toString returns the string it was given, or "major.minor.patch" when it was built
 * from numbers.
 */
package com.obsatro.ble.util;

public class VersionInfo implements Comparable<VersionInfo> {
    private static final String TAG = "VersionInfo";

    public final int major;
    public final int minor;
    public final int patch;

    /**
     * Kept as given rather than rebuilt, so "1.2" still prints as "1.2" even though patch reads 0.
     */
    private String mVersionString;

    public VersionInfo(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.mVersionString = this.major + "." + this.minor + "." + this.patch;
    }

    public VersionInfo(String versonString) {
        this.mVersionString = versonString;
        // split takes a regex, so the dot is escaped; trailing empty parts are dropped, so "."
        // yields zero parts and takes the all-zero branch below.
        String[] mmbStrings = versonString.split("\\.");
        int[] mmb = new int[mmbStrings.length];

        for (int counter = 0; counter < mmbStrings.length; counter++) {
            try {
                mmb[counter] = Integer.parseInt(mmbStrings[counter]);
            } catch (NumberFormatException e) {
                // A part that is not a number becomes 0, so "2.x.5" gives 2.0.5.
                mmb[counter] = 0;
            }
        }

        if (mmb.length < 1) {
            this.major = 0;
            this.minor = 0;
            this.patch = 0;
        } else if (mmb.length == 1) {
            this.major = mmb[0];
            this.minor = 0;
            this.patch = 0;
        } else if (mmb.length == 2) {
            this.major = mmb[0];
            this.minor = mmb[1];
            this.patch = 0;
        } else {
            this.major = mmb[0];
            this.minor = mmb[1];
            this.patch = mmb[2];
        }
    }

    @Override
    public int compareTo(VersionInfo other) {
        // Returns the difference of the first field that differs, so 1.4.0 against 1.2.9 gives 2;
        // callers should use only the sign.
        if (this.major != other.major) {
            return this.major - other.major;
        } else {
            if (this.minor != other.minor) {
                return this.minor - other.minor;
            } else {
                return this.patch - other.patch;
            }
        }
    }

    @Override
    public String toString() {
        return this.mVersionString;
    }
}
