package com.obsatro.ws;

import com.google.common.primitives.UnsignedInteger;

public enum UploadType {
    WORKOUT(145), STEP_BUCKET(177), GOLF_SCORECARD_ROUND(148);

    private final int mType;

    UploadType(int type) {
        mType = type;
    }

    /**
     * Getter for int mType.
     *
     * @return Int.
     */
    public int intValue() {
        return mType;
    }

    /**
     * Getter for UnsignedInteger mType.
     *
     * @return UnsignedInteger.
     */
    public UnsignedInteger uintValue() {
        // fromIntBits reuses the int's bits. The ids are small positives, so the value is
        // unchanged, e.g. 145 stays 145.
        return UnsignedInteger.fromIntBits(mType);
    }

    /**
     * Returns type from its id as UnsignedInteger.
     *
     * @param uInt id.
     * @return String "WORKOUT" for 145, "STEP_BUCKET" for 177, "GOLF_SCORECARD_ROUND" for 148 or
     * "UNKNOWN".
     */
    public static String getName(UnsignedInteger uInt) {

        // UnsignedInteger.equals compares by value, not identity.
        if (uInt.equals(WORKOUT.uintValue())) {
            return WORKOUT.name();
        } else if (uInt.equals(STEP_BUCKET.uintValue())) {
            return STEP_BUCKET.name();
        } else if (uInt.equals(GOLF_SCORECARD_ROUND.uintValue())) {
            return GOLF_SCORECARD_ROUND.name();
        } else {
            return "UNKNOWN";
        }
    }

}
