/*
 * Static conversions between metric and imperial mass and length, built on a few factor constants.
 * Several methods divide by the inverse factor instead of multiplying by a direct one, so each
 * pair of conversions stays tied to one constant.
 */
package com.obsatro.util;

public class MeasurementsConverter {

    public static final double GRAM_TO_KILOGRAM = 1.0 / 1000.0;

    public static final double GRAM_TO_LBS = 0.00220462248;

    public static final double GRAMS_IN_KILOGRAM = 1000d;

    /**
     * POUNDS_IN_KILOGRAM is derived from GRAM_TO_LBS. So 10 lb gives about 4.536 kg
     * through convertFromPoundsToKg and about 4536 g through convertPoundsToGrams.
     */
    public static final double POUNDS_IN_KILOGRAM = GRAM_TO_LBS * GRAMS_IN_KILOGRAM;

    public static final double MM_TO_CM = 0.1;

    public static final double MM_TO_INCHES = 0.03937;

    public static int INCHES_IN_FEET = 12;

    public static double CENTIMETERS_IN_INCH = 2.54;

    public static double INCHES_TO_MM = 25.4;

    public static double FEETS_IN_METER = 3.2808;

    public static double MILES_IN_KILOMETER = 0.6214;

    public static double convertFromFeetToCm(int feet, int inches) {
        // Feet are first turned into inches, so 5 ft 11 in gives (12*5+11)*2.54 = 71*2.54 = 180.34
        // cm.
        return (INCHES_IN_FEET * feet + inches) * CENTIMETERS_IN_INCH;
    }

    public static double convertFromPoundsToKg(double pounds) {
        return pounds / POUNDS_IN_KILOGRAM;
    }

    public static double convertPoundsToGrams(double pounds) {
        // Dividing by GRAM_TO_LBS gives the grams per pound, so 1 lb gives about 453.59 g.
        return pounds / GRAM_TO_LBS;
    }

    public static double convertKgsToGrams(double kgs) {
        return kgs / GRAM_TO_KILOGRAM;
    }

    // Convert grams to lbs
    public static double convertGramsToPounds(double gram) {
        return GRAM_TO_LBS * gram;
    }

    public static double convertKgsToPounds(double kgs) {
        // Goes through grams so the pound factor lives only in GRAM_TO_LBS; 1 kg gives
        // 1000*0.00220462248, about 2.2046 lb.
        return convertGramsToPounds(kgs * GRAMS_IN_KILOGRAM);
    }

    public static double convertGramsToKgs(double gram) {
        return GRAM_TO_KILOGRAM * gram;
    }

    public static double convertMmToCm(double mm) {
        return mm * MM_TO_CM;
    }

    public static double convertMmToInches(double mm) {
        // MM_TO_INCHES and INCHES_TO_MM are separate rounded constants, so 100 mm gives 3.937 in,
        // and converting that back gives 99.9998 mm rather than exactly 100.
        return mm * MM_TO_INCHES;
    }

    public static double convertCmToMm(double cm) {
        return cm / MM_TO_CM;
    }

    public static double convertInchesToMm(double inches) {
        return inches * INCHES_TO_MM;
    }

    public static double convertMetersToFeet(double meters) {
        return meters * FEETS_IN_METER;
    }

    public static double convertKilometersToMiles(double kilometers) {
        return kilometers * MILES_IN_KILOMETER;
    }
}
