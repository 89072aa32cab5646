package com.obsatro.restpackager.responses;

import com.google.common.io.Files;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.fitspecs.protobuf.http.nano.Httpmessage;
import com.obsatro.restpackager.GenericRestResponse;

import java.io.File;
import java.io.IOException;

/**
 * This class is to actual model the protobuf response.
 */
public class SettingsResponse extends GenericRestResponse {

    private Settingsprotobufs.SettingsV1 mSettingsV1;

    /**
     * Raw binary contents of the settings, taken from the bytes variant of the HTTP message.
     */
    private byte[] settingData;

    /**
     * Create a setting response from a file
     *
     * @param file the file containing the data
     */
    public SettingsResponse(final File file) throws IOException {
        this(Files.toByteArray(file));
    }

    /**
     * Constructs a settings protobuf based on the provided data.
     *
     * @param data Protobuf encoded data.
     * @throws InvalidProtocolBufferNanoException if the data cannot be parsed
     */
    public SettingsResponse(final byte[] data) throws InvalidProtocolBufferNanoException {
        super(data);
        // Depends on mResponse from super(data); a null result is only checked after the raw bytes
        // are read below.
        mSettingsV1 = mResponse.getExtension(Settingsprotobufs.SettingsV1.response);

        // Parse the same data again as HttpMessageContentsAsBytes to get the settings as raw bytes.
        Httpmessage.HttpMessageContentsAsBytes obj = Httpmessage.HttpMessageContentsAsBytes.parseFrom(data);
        // Expects the settings response in the second wrapper entry; with fewer than two entries
        // this throws ArrayIndexOutOfBoundsException.
        this.settingData = obj.wrapper[1].getPacket().contents.getResponse().getExtension(Settingsprotobufs.SettingsV1ContentsAsBytes.response);

        // A missing extension means the data is not a settings response.
        if (null == mSettingsV1) {
            throw new IllegalArgumentException("Data is not a complete Setting response.");
        }

    }

    public Settingsprotobufs.SettingsV1 getSettings() {
        return mSettingsV1;
    }

    public byte[] getSettingData() {
        // Returns the field itself, so changes made by the caller to this array are seen here too.
        return this.settingData;
    }
}
