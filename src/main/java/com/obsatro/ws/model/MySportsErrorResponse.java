package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.obsatro.ws.model.ErrorDetail.ErrorCode;

import java.util.List;

/**
 * This model represents an error response
 */
public class MySportsErrorResponse {

    /**
     * ErrorCode
     */
    @SerializedName("code")
    @JsonAdapter(ErrorDetail.ErrorCodeTypeAdapted.class)
    ErrorCode mErrorCode;

    /**
     * List<ErrorDetail>
     */
    @SerializedName("details")
    List<ErrorDetail> mDetails;

    /**
     * The top-level code and each detail's code use the same ErrorCode adapter. Both therefore
     * read unlisted codes as ERROR_UNKNOWN.
     */
    public MySportsErrorResponse(ErrorCode errorCode, List<ErrorDetail> details) {
        mErrorCode = errorCode;
        mDetails = details;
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


    /**
     * @param details the details to set
     */
    public void setDetails(List<ErrorDetail> details) {
        mDetails = details;
    }

    /**
     * @return the details
     */
    public List<ErrorDetail> getDetails() {
        return mDetails;
    }

    @Override
    public String toString() {
        // Plain Gson is used here. The code still goes out as its wire string through the field
        // adapter, but HTML characters are escaped.
        return new Gson().toJson(this);
    }
}
