/*
 * Parses a JSON object holding two arrays, weight and bia, into arrays of dated measurement
 * values, with weight in kilograms and bia as fat percentage. Each array is parsed on its own, so
 * a malformed bia section does not cost the weight data, nor the reverse. Dates go through
 * getDate, which reads a timestamp with a numeric zone offset. The inner Measurement class needs
 * an enclosing Measurements instance, which createMeasurement supplies for callers outside the
 * class.
 */
package com.obsatro.mysports.web.model;

import com.obsatro.util.Logger;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Measurements implements Serializable {
    private static final String TAG = "Measurements";

    private final static String DATE_FORMAT_THREE_LETTER_DAY = "ccc"; // Mon, Tue, Wed,...
    private final static String DATE_FORMAT_DAY_NUMBER_WITHOUT_ZERO = "d"; // 1,2,3...
    
    protected static final String LINKS_JSONPATH = "links";
    
    /*
     *  Json attribute names
     */
    private static final String WEIGHT_JSONPATH = "weight"; 
    private static final String BIA_JSONPATH = "bia";
    private static final String AGGREGATES_JSONPATH = "aggregates";
    private static final String FAT_PERCENT_VALUE_KG_JSONPATH = "fat_percent";
    private static final String DATETIME_USER_JSONPATH = "datetime_user";
    private static final String WEGHT_VALUE_KG_JSONPATH = "weight_kg";
    
    protected static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final long serialVersionUID = -2926131747424319469L;
    
    private Measurement[] mWeightMeasurements;
    private Measurement[] mBiaMeasurements;
    
    public Measurements() { }

    /**
     * A JSONException from a missing or non-array key, or from a bad element inside the helpers,
     * is caught per section: that section's array becomes null and the error is logged, so these
     * calls do not throw it out of the constructor.
     */
    public Measurements(JSONObject measurementsJsObj) throws JSONException {
        try {
            JSONArray weightMeasurementsJsArray = measurementsJsObj.getJSONArray(WEIGHT_JSONPATH);
            mWeightMeasurements = createWeightMeasurementsFromJson(weightMeasurementsJsArray);
        } catch(JSONException je){
            Logger.error(TAG, "Error getting weight measurement " + je);
            mWeightMeasurements = null;
        }
        
        try {
            JSONArray biaMeasurementsJsArray = measurementsJsObj.getJSONArray(BIA_JSONPATH);
            mBiaMeasurements = createBiaMeasurementsFromJson(biaMeasurementsJsArray);
        } catch(JSONException je){
            Logger.error(TAG, "Error getting bia measurement " + je);
            mBiaMeasurements = null;
        }

    }

    /**
     * Builds one Measurement per element from the datetime_user date and the weight_kg value. An
     * empty JSON array gives an empty array, not null, while a null element makes the whole result
     * null rather than a partial array. A missing key or non-numeric value throws JSONException,
     * which the constructor turns into a null array.
     */
    private Measurement[] createWeightMeasurementsFromJson(JSONArray weightMeasurementsJsArray) throws JSONException {
        Measurement[] weightMeasurements = null;
        
        if( weightMeasurementsJsArray != null ) {
            weightMeasurements = new Measurement[ weightMeasurementsJsArray.length() ];
            
            for( int i =0; i < weightMeasurementsJsArray.length(); i++ ) {
                Measurement measurement = new Measurement();                
                JSONObject jsObj = (JSONObject)weightMeasurementsJsArray.get(i);
                if (jsObj == null ) {
                    weightMeasurements = null;  
                    break;
                }
                measurement.setDateOfMeasurement(getDate(jsObj.getString(DATETIME_USER_JSONPATH)));
                measurement.setValue(jsObj.getDouble(WEGHT_VALUE_KG_JSONPATH));
                weightMeasurements[i] = measurement;
            }
        }   
        
        return weightMeasurements;
    }
    
    /**
     * Same steps as the weight parser, but the value is read from fat_percent.
     */
    private Measurement[] createBiaMeasurementsFromJson(JSONArray biaMeasurementsJsArray) throws JSONException {
        Measurement[] biaMeasurements = null;
        
        if( biaMeasurementsJsArray != null ) {
            biaMeasurements = new Measurement[ biaMeasurementsJsArray.length() ];
            
            for( int i =0; i < biaMeasurementsJsArray.length(); i++ ) {
                Measurement measurement = new Measurement();
                
                JSONObject jsObj = (JSONObject)biaMeasurementsJsArray.get(i);
                if (jsObj == null ) {
                    biaMeasurements = null;  
                    break;
                }
                measurement.setDateOfMeasurement(getDate(jsObj.getString(DATETIME_USER_JSONPATH)));
                measurement.setValue(jsObj.getDouble(FAT_PERCENT_VALUE_KG_JSONPATH));
                biaMeasurements[i] = measurement;
            }
        }   
        
        return biaMeasurements;
    }
    
    /**
     * The Z pattern letter reads a numeric zone offset such as +0100. A null string yields null,
     * and so does an unparsable one, after logging. A new formatter is built per call, so no
     * SimpleDateFormat state is shared between callers.
     */
    public Date getDate( String date ) {
        Date dateObj = null;        
        
        if( date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat( DATE_TIME_FORMAT, Locale.getDefault());
            try {
                dateObj = dateFormat.parse( date );
            } catch (ParseException e) {
                Logger.error(TAG, "Error parsing date string:" + date + "\n" + e);
            }           
        }
        return dateObj;
    }
    
    public Measurement[] getBiaMeasurements() {
        return mBiaMeasurements;
    }

    public Measurement[] getWeightMeasurements() {
        return mWeightMeasurements;
    }

    /**
     * Lets code outside this class build a Measurement, which as an inner class needs this
     * instance as its enclosing one.
     */
    public Measurement createMeasurement(Double value, Date date) {
        Measurement measurement = new Measurement();
        measurement.setValue(value);
        measurement.setDateOfMeasurement(date);
        return measurement;
    }

    /**
     * Non-static, so each instance holds a reference to its Measurements, and serializing one also
     * serializes that enclosing object.
     */
    public class Measurement implements Serializable {
        Double mValue;
        Date mDateOfMeasurement;

        public Date getDateOfMeasurement() {
            return mDateOfMeasurement;
        }

        public void setDateOfMeasurement(Date DateOfMeasurement) {
            this.mDateOfMeasurement = DateOfMeasurement;
        }

        public Double getValue() {
            return mValue;
        }

        public void setValue(Double mValue) {
            this.mValue = mValue;
        }
    }

     /**
      * Static and independent of the parsing above: a fixed bundle of fat, muscle and a
      * millisecond timestamp, any of which may be null since the constructor does not check them.
      */
     public static class BodyComposition {
            private Double mBodyFat;
            private Double mMuscle;
            private Long mTimeStampInMilis;

            public BodyComposition(Double bodyFat, Double muscle, Long timeStamp) {
                super();
                this.mBodyFat = bodyFat;
                this.mMuscle = muscle;
                this.mTimeStampInMilis = timeStamp;
            }

            public Double getBodyFat() {
                return mBodyFat;
            }

            public Double getMuscle() {
                return mMuscle;
            }

            public Long getTimeStampInMilis() {
                return mTimeStampInMilis;
            }

        }
}
