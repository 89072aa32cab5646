package com.obsatro.restpackager.responses;

import com.google.common.io.Files;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.obsatro.fitspecs.protobuf.http.nano.Apiversion;
import com.obsatro.restpackager.GenericRestResponse;
import com.obsatro.restpackager.models.Api;
import com.obsatro.restpackager.models.DeviceInformation;

import java.io.File;
import java.io.IOException;

/**
 * This class is to actual model the protobuf response.
 */
public class ApiVersionResponse extends GenericRestResponse {

    private Api mApi;

    private DeviceInformation mDeviceInformation;

    /**
     * Create a api version response from a file
     *
     * @param file the file containing the data
     */
    public ApiVersionResponse(final File file) throws IOException {
        // InvalidProtocolBufferNanoException is an IOException, so one throws clause covers both a
        // failed file read and a failed parse.
        this(Files.toByteArray(file));
    }

    /**
     * Create a api version response from a byte array
     *
     * @param data Protobuf encoded data
     */
    public ApiVersionResponse(final byte[] data) throws InvalidProtocolBufferNanoException {
        super(data);

        // mResponse is filled in by super(data), so this lookup must come after that call.
        Apiversion.ApiVersion apiVersionResponse = mResponse.getExtension(Apiversion.ApiVersion.response);

        // A missing extension means the data is not an ApiVersion response.
        if (null == apiVersionResponse) {
            // The bytes decoded but lack this extension, so this is an IllegalArgumentException
            // rather than a parse exception.
            throw new IllegalArgumentException("Data is not a complete ApiVersion response.");
        } else {
            mDeviceInformation = new DeviceInformation(apiVersionResponse.deviceInfo);
            mApi = new Api(apiVersionResponse.api);
        }
    }

    public Api getApi() {
        return mApi;
    }

    public DeviceInformation getDeviceInformation() {
        return mDeviceInformation;
    }
}
