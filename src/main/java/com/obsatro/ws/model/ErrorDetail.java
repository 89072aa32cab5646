/*
 * Pairs a key string with an ErrorCode and converts that code to and from its wire string when
 * Gson reads or writes the code field. The nested adapter is attached through JsonAdapter, so the
 * enum's constant names never appear in JSON; only the string held by each constant does. A string
 * the adapter does not recognise becomes ERROR_UNKNOWN instead of failing the parse.
 */
package com.obsatro.ws.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * This model represents the error code that is returned in all failure cases with this specific
 * failure reason.
 */
public class ErrorDetail {

    /**
     * key
     */
    @SerializedName("key")
    private String mKey;

    /**
     * error code
     */
    @SerializedName("code")
    @JsonAdapter(ErrorCodeTypeAdapted.class)
    private ErrorCode mErrorCode;

    public ErrorDetail(String key, ErrorCode errorCode) {
        mKey = key;
        mErrorCode = errorCode;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        mKey = key;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(ErrorCode errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * @return the errorCode
     */
    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public enum ErrorCode {

        ERROR_INVALID_REQUEST("MAE400000"),
        ERROR_MISSING_FIELD("MAE400100"),
        ERROR_WRONG_PASSWORD("MAE400200"),
        ERROR_EMAIL_EXISTS("MAE400300"),
        ERROR_ALREADY_LOGGED_IN_TO_ANOTHER_ACCOUNT("MAE400400"),
        ERROR_UNKNOWN("UNKNOWN");

        /**
         * Wire string that read compares against and write emits.
         */
        private String mCode;

        ErrorCode(String code) {
            mCode = code;
        }

        public String getCode() {
            return mCode;
        }

    }

    /**
     * TypeAdapter for parsing mErrorCode
     */
    public static class ErrorCodeTypeAdapted extends TypeAdapter<ErrorCode> {

        @Override
        public void write(JsonWriter out, ErrorCode value) throws IOException {
            // A null field is written as JSON null; otherwise the wire string is written, so
            // ERROR_UNKNOWN goes out as "UNKNOWN".
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getCode());
            }
        }

        @Override
        public ErrorCode read(JsonReader in) throws IOException {
            // nextString also accepts a JSON number and returns its text, so a numeric code is
            // still matched as a string.
            String errorString = in.nextString();

            // Linear scan over all six constants; for example "MAE400200" returns
            // ERROR_WRONG_PASSWORD, while "MAE999999" matches nothing and falls through to
            // ERROR_UNKNOWN.
            for (ErrorCode code : ErrorCode.values()) {
                if (code.getCode().equals(errorString)) {
                    return code;
                }
            }
            return ErrorCode.ERROR_UNKNOWN;
        }
    }
}
