/*
 * Holds a user account as a Gson-mapped object: each field carries the JSON key it is read from
 * and written to. toString and fromString convert the whole user, including the nested metrics and
 * unit preferences, to and from JSON, with birthdates written as yyyy-MM-dd. The three helpers
 * setUserMetrics(weight, height), setUserMeasurementMetric and setUserMeasurementImperial each
 * build a nested object in one call and replace whatever object was there before.
 */
package com.obsatro.ws.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class User {

    @SerializedName("email")
    private String mEmail;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("country_code")
    private String mCountryCode;
    /**
     * Stored at day precision by the yyyy-MM-dd format in toString and fromString, so any time of
     * day is lost in a round trip.
     */
    @SerializedName("birthdate")
    private Date mBirthDate;
    /**
     * Primitive, so it defaults to false and is always written by toString, unlike the object
     * fields, which Gson leaves out while they are null.
     */
    @SerializedName("newsletter")
    private boolean mNewsletter;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("locale")
    private String mLocale;
    @SerializedName("user_prefs")
    private UserPreferences mUserPreferences;
    @SerializedName("user_metrics")
    private UserMetrics mUserMetrics;

    public static final String FIRST_DAY_OF_WEEK_SUNDAY = "sunday";
    public static final String DISTANCE_UNIT_KM = "km";
    public static final String DISTANCE_UNIT_MILE = "mi";
    public static final String WEIGHT_UNIT_KG = "kg";
    public static final String WEIGHT_UNIT_POUND = "lbs";
    /**
     * The pound and inch bounds are the kilogram and centimetre bounds converted and rounded, for
     * example 250 kg × 2.2046 ≈ 551 lbs and 250 cm ÷ 2.54 ≈ 98 inches.
     */
    public static final int MIN_WEIGHT_KG = 10;
    public static final int MAX_WEIGHT_KG = 250;
    public static final int MIN_WEIGHT_LBL = 22;
    public static final int MAX_WEIGHT_LBL = 551;
    public static final int MIN_HEIGHT_CM = 55;
    public static final int MAX_HEIGHT_CM = 250;
    public static final int MIN_HEIGHT_INCHES = 22;
    public static final int MAX_HEIGHT_INCHES = 98;

    /**
     * Maps each gender to a one-letter code, M or F; the user's own gender field is a plain
     * String, not this enum.
     */
    public enum Gender {
        MALE("M"),
        FEMALE("F");
        private String code;
        Gender(String code) {
            this.code = code;
        }
        public String getCode() {return code;}
    }

    /**
     * Leaves every field except email null and newsletter false, so toString writes only email and
     * newsletter until the others are set.
     */
    public User(String email) {
        setEmail(email);
    }

    public User(String email, String firstName, String lastName, String countryCode, Date birthdate, boolean newsletter, String gender, String locale) {
        setEmail(email);
        setFirstName(firstName);
        setLastName(lastName);
        setCountryCode(countryCode);
        setBirthDate(birthdate);
        setNewsletter(newsletter);
        setGender(gender);
        setLocale(locale);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public Date getBirthDate() {
        return mBirthDate;
    }

    public void setBirthDate(Date birthDate) {
        mBirthDate = birthDate;
    }

    public boolean isNewsletter() {
        return mNewsletter;
    }

    public void setNewsletter(boolean newsletter) {
        mNewsletter = newsletter;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    public UserMetrics geUserMetrics() {
        return mUserMetrics;
    }

    public void setUserMetrics(UserMetrics userMetrics) {
        mUserMetrics = userMetrics;
    }

    /**
     * Weight comes first and is stored as kilograms; height comes second and is stored as metres.
     * A new UserMetrics replaces any earlier one.
     */
    public void setUserMetrics(double weight, double height) {
        mUserMetrics = new UserMetrics();
        mUserMetrics.setHeightInMeters(height);
        mUserMetrics.setWeightKg(weight);
    }

    public UserPreferences getUserPreferences() {
        return mUserPreferences;
    }

    public void setUserPreferences(UserPreferences userPreferences) {
        mUserPreferences = userPreferences;
    }

    /**
     * Replaces any existing preferences with a new object holding distance km and weight kg. The
     * energy default stays null, so Gson leaves it out of the JSON.
     */
    public void setUserMeasurementMetric() {
        mUserPreferences = new UserPreferences();
        Defaults userDefauts = new Defaults();
        userDefauts.setDistance(DISTANCE_UNIT_KM);
        mUserPreferences.setUserDefaults(userDefauts);
        mUserPreferences.setWeight(WEIGHT_UNIT_KG);
    }

    /**
     * Works like setUserMeasurementMetric but with miles and pounds; any energy value set earlier
     * is lost because the whole preferences object is replaced.
     */
    public void setUserMeasurementImperial() {
        mUserPreferences = new UserPreferences();
        Defaults userDefauts = new Defaults();
        userDefauts.setDistance(DISTANCE_UNIT_MILE);
        mUserPreferences.setUserDefaults(userDefauts);
        mUserPreferences.setWeight(WEIGHT_UNIT_POUND);
    }

    @Override
    public String toString() {
        // Builds a new Gson on every call; the date format must match the one in fromString so
        // that a birthdate written here can be read back.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").create().toJson(this);
    }

    /**
     * Gson returns null for a null or empty string, and throws on a birthdate that is not in
     * yyyy-MM-dd form.
     */
    public static User fromString(String jsonString) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(jsonString, User.class);
    }

    /**
     * Body measurements, kept in kilograms and metres only.
     */
    public class UserMetrics {

        @SerializedName("weight_kg")
        private double mWeightKg;
        @SerializedName("height_metres")
        private double mHeightInMeters;

        public double getHeightInMeters() {
            return mHeightInMeters;
        }
        public void setHeightInMeters(double heightInMeters) {
            this.mHeightInMeters = heightInMeters;
        }
        public double getWeightKg() {
            return mWeightKg;
        }
        public void setWeightKg(double weightKg) {
            this.mWeightKg = weightKg;
        }
    }

    /**
     * The helpers in User put kg or lbs in weight and km or mi in the nested defaults.
     */
    public class UserPreferences {

        @SerializedName("defaults")
        private Defaults mUserDefaults;
        @SerializedName("weight")
        private String mWeight;

        public Defaults getUserDefaults() {
            return mUserDefaults;
        }
        public void setUserDefaults(Defaults userDefaults) {
            this.mUserDefaults = userDefaults;
        }
        public String getWeight() {
            return mWeight;
        }
        public void setWeight(String weight) {
            this.mWeight = weight;
        }
    }

    /**
     * Per-measure unit defaults; the User helpers set only distance, and energy changes only
     * through setEnergy.
     */
    public class Defaults {

        @SerializedName("distance")
        private String mDistance;
        @SerializedName("energy")
        private String mEnergy;

        public String getDistance() {
            return mDistance;
        }
        public void setDistance(String distance) {
            this.mDistance = distance;
        }
        public String getEnergy() {
            return mEnergy;
        }
        public void setEnergy(String energy) {
            this.mEnergy = energy;
        }
    }
}
