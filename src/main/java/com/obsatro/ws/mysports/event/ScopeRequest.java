/*
 * Scope lookup payload that Gson serialises under the keys scheme and credential.
 */
package com.obsatro.ws.mysports.event;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ScopeRequest {
    @SerializedName("scheme")
    private final String mScheme;

    @SerializedName("credential")
    private final String mCredential;

    public ScopeRequest(String aScheme, String aCredential) {
        mScheme = aScheme;
        mCredential = aCredential;
    }

    public String getCredential() {
        return mCredential;
    }

    public String getScheme() {
        return mScheme;
    }

    /**
     * Builds a fresh Gson on each call; for example scheme "Bearer" and credential "x" give
     * {"scheme":"Bearer","credential":"x"}.
     */
    public String toJson() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

}
