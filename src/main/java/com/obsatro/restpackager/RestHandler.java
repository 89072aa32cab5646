/*
 * Enum singleton that keeps per-watch files under the app's files directory:
 * settings/<watchSerial>/ for settings exchanges and api_version/<watchSerial>/api.version for the
 * cached API version response. Settings move through three names: a save writes "*.download" and
 * renames it to "*.ready", a get renames "*.ready" to "*.upload" and returns it, and a delete
 * removes "*.upload". Watch settings are wrapped in a BasicMessage by wrapSettings before writing,
 * while web settings are stored as raw bytes. Once initialize has registered it on EventBus, each
 * ApiVersionReceivedEvent reloads the EndpointManager.
 */
package com.obsatro.restpackager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.common.io.Files;
import com.google.protobuf.nano.MessageNano;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.restpackager.events.ApiVersionReceivedEvent;
import com.obsatro.restpackager.exceptions.SettingsFileGetException;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public enum RestHandler {
    INSTANCE;

    private static final String TAG = "RestHandler";
    /**
     * File name of the cached API version response inside api_version/<watchSerial>/.
     */
    public static final String API_VERSION_FILE = "api.version";

    private static final String API_VERSION_DIR = "api_version";
    private static final String SETTINGS_DIR = "settings";

    /**
     * Each settings kind has three names: .download while being written, .ready once complete,
     * .upload while handed out.
     */
    private static final String WATCH_SETTING_UPLOAD = "watchSetting.upload";
    private static final String WATCH_SETTING_READY = "watchSetting.ready";
    private static final String WATCH_SETTING_DOWNLOAD = "watchSetting.download";

    private static final String PATCH_WEB_SETTING_UPLOAD = "patch_webSetting.upload";
    private static final String PATCH_WEB_SETTING_READY = "patch_webSetting.ready";
    private static final String PATCH_WEB_SETTING_DOWNLOAD = "patch_webSetting.download";

    private static final String PUT_WEB_SETTING_UPLOAD = "put_webSetting.upload";
    private static final String PUT_WEB_SETTING_READY = "put_webSetting.ready";
    private static final String PUT_WEB_SETTING_DOWNLOAD = "put_webSetting.download";


    /**
     * Holds the endpoints received with the api version
     */
    private EndpointManager mEndpointManager;


    /**
     * Enum constructor; runs once when INSTANCE is created and binds the EndpointManager
     * singleton.
     */
    RestHandler() {
        mEndpointManager = EndpointManager.INSTANCE;
    }

    /**
     * Registers this handler on the default EventBus, once.
     */
    public void initialize() {
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unregisters from the default EventBus and clears the endpoints.
     */
    public void destroy() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        mEndpointManager.destroy();
    }

    /**
     * Receives the ApiVersionReceivedEvent,
     * Thus initialize the EndPointManager singleton with the received endPoints.
     */
    @SuppressWarnings("unused")
    public void onEvent(final ApiVersionReceivedEvent apiVersionReceivedEvent){
        // Calls initialize rather than update, so endpoints absent from the new event are dropped.
        // EventBus finds this method by its onEvent name, hence the unused-warning suppression.
        mEndpointManager.initialize(apiVersionReceivedEvent.getApiVersionResponse().getApi().getEndpointList());
    }

////////////////////////////////////////////////////////////////////////////////////
// Specific Settings
/////////////////////////////////////////////////////////////////////////////////////

    public void saveWatchSettingsFile(Context context, byte[] data, @NonNull String watchSerial) {
        Logger.debug(TAG, "SettingSync: write watchsettings.ready") ;
        // The download name is passed as the temporary file and the ready name as the final one;
        // the two web settings savers use the same order.
        createSettingsMessageFile(context, data, watchSerial, WATCH_SETTING_DOWNLOAD, WATCH_SETTING_READY);
    }

    public void savePatchWebSettings(Context context, byte[] data, @NonNull String watchSerial) {
        createSettingsFileWithBytes(context, data, watchSerial, PATCH_WEB_SETTING_DOWNLOAD, PATCH_WEB_SETTING_READY);
    }

    public void savePutWebSettings(Context context, byte[] data, @NonNull String watchSerial) {
        createSettingsFileWithBytes(context, data, watchSerial, PUT_WEB_SETTING_DOWNLOAD, PUT_WEB_SETTING_READY);
    }

    public File getWatchSettings(Context context, String watchSerial) throws SettingsFileGetException {
        Logger.debug(TAG, "SettingSync: read watchsettings.ready");
        // Moves the ready file to the upload name; throws SettingsFileGetException if no ready
        // file exists or the rename fails.
        return getSettingsFile(context, watchSerial, WATCH_SETTING_READY, WATCH_SETTING_UPLOAD);
    }

    public File getPatchWebSettings(Context context, String watchSerial) throws SettingsFileGetException {
        return getSettingsFile(context, watchSerial, PATCH_WEB_SETTING_READY, PATCH_WEB_SETTING_UPLOAD);
    }

    public File getPutWebSettings(Context context, String watchSerial) throws SettingsFileGetException {
        return getSettingsFile(context, watchSerial, PUT_WEB_SETTING_READY, PUT_WEB_SETTING_UPLOAD);
    }

    /* Deletion **/
    public synchronized boolean deleteWatchSettingsFile(Context context, String watchSerial){
       // Removes the file handed out by getWatchSettings; returns false if it is already gone.
       return deleteSettingsFile(context, watchSerial, WATCH_SETTING_UPLOAD);
    }

    public synchronized boolean deletePatchWebSettingsFile(Context context, String watchSerial){
        return deleteSettingsFile(context, watchSerial, PATCH_WEB_SETTING_UPLOAD);
    }

    public synchronized boolean deletePutWebSettingsFile(Context context, String watchSerial){
        return deleteSettingsFile(context, watchSerial, PUT_WEB_SETTING_UPLOAD);
    }


    public synchronized void saveApiVersionResponseFile(final Context context, final String watchSerial, final File tempFile) throws IOException {
        // Same path as getCachedApiVersionResponseFile builds; the serial becomes one directory
        // segment.
        final String directoryPath = StringHelper.join(context.getFilesDir().getPath(), File.separator, API_VERSION_DIR, File.separator, watchSerial);
        final File directory = new File(directoryPath);
        if (!directory.exists()) {
            if(!directory.mkdirs())  {
                throw new IOException("Cannot create directory = " + directoryPath);
            }
        }

        final File apiVersionFile = new File(directory, API_VERSION_FILE);
        Logger.debug(TAG, "ApiVersion: saving api version to path = " + apiVersionFile.getAbsolutePath());

        // A failed delete is only logged; the write below overwrites the file anyway.
        if (apiVersionFile.exists()) {
            Logger.debug(TAG, "ApiVersion: deleting existing api version");
            if(apiVersionFile.delete()) {
                Logger.debug(TAG, "ApiVersion: deleted existing api version");
            } else {
                Logger.debug(TAG, "ApiVersion: unable to delete existing api version");
            }
        } else {
            Logger.debug(TAG, "ApiVersion: no previous api version found for " + watchSerial);
        }

        // touch creates the file if needed; the whole temp file is read into memory and copied,
        // and tempFile itself is left in place.
        Files.touch(apiVersionFile);
        Files.write(Files.toByteArray(tempFile), apiVersionFile);

        Logger.debug(TAG, "ApiVersion: saved api version to path = " + apiVersionFile.getAbsolutePath());
    }

    public synchronized File getCachedApiVersionResponseFile(final Context context, final String watchSerial) {
        final String directoryPath = StringHelper.join(context.getFilesDir().getPath(), File.separator, API_VERSION_DIR, File.separator, watchSerial);
        final File directory = new File(directoryPath);

        final File apiVersionFile = new File(directory, API_VERSION_FILE);
        // Returns null when nothing was cached for this serial.
        return apiVersionFile.exists() ? apiVersionFile : null;
    }

////////////////////////////////////////////////////////////////////////////////////
// Privates
/////////////////////////////////////////////////////////////////////////////////////

    private File getSettingsFile(Context context, String watchSerial, String readyFileName, String uploadingFileName) throws SettingsFileGetException {
        String directoryPath = StringHelper.join(context.getFilesDir().getPath(), File.separator, SETTINGS_DIR, File.separator, watchSerial);
        File directory = new File(directoryPath);

        File readyFile = new File(directory, readyFileName);
        File uploadFile = new File(directory, uploadingFileName);

        //clean up old file if applicable
        if (uploadFile.exists()) {
            // An upload left from an earlier get that was never deleted is dropped so the ready
            // file can take its name.
            uploadFile.delete();
        }

        // The INSTANCE lock is the same monitor used by the create methods and the synchronized
        // public methods, so no writer can rename a new ready file between the existence check and
        // this rename.
        synchronized (RestHandler.INSTANCE) {
            if (readyFile.exists()) {
                if (readyFile.renameTo(uploadFile)) {
                    return uploadFile;
                }
            } else {
                Logger.debug(TAG, "SettingSync: getSettingsFile file " + readyFileName + " does not exist");
            }
        }
        throw new SettingsFileGetException();
    }

    private boolean deleteSettingsFile(Context context, String watchSerial, String uploadFileName){
        boolean deleted = false;
        try{
            String directoryPath = StringHelper.join(context.getFilesDir().getPath(), File.separator, SETTINGS_DIR, File.separator, watchSerial);
            File directory = new File(directoryPath);

            File uploadFile = new File(directory, uploadFileName);

            // File.delete returns false when the file does not exist, so false does not
            // necessarily mean an error.
            deleted = uploadFile.delete();
        } catch (NullPointerException npe){
            // A NullPointerException while building the path is logged and reported as false
            // instead of propagating.
            Logger.error(TAG, "Caught NPE while trying to delete settings file :" + uploadFileName);
        }
        return deleted;
    }

    private void createSettingsFileWithBytes(Context context, byte[] data, String watchSerial, String uploadingFileName, String readyFileName) {
        String directoryPath = StringHelper.join(context.getFilesDir().getPath(), File.separator, SETTINGS_DIR, File.separator, watchSerial);
        File directory = new File(directoryPath);

        // The mkdirs result is not checked; if the directory is still missing, touch below throws
        // IOException and the download file is removed.
        directory.mkdirs();

        File uploadingFile = new File(directory, uploadingFileName);
        if (uploadingFile.exists()) {
            // Removes a partial download left by an earlier interrupted save.
            uploadingFile.delete();
        }

        try {
            synchronized (RestHandler.INSTANCE) {
                Files.touch(uploadingFile);
                Files.write(data, uploadingFile);


                File readyFile = new File(directory, readyFileName);
                // The old ready file is deleted first because File.renameTo may fail when the
                // target exists, depending on the platform.
                if (readyFile.exists()) {
                    readyFile.delete();
                }

                // If the rename fails, the download is removed so no half-written state file stays
                // behind.
                if (!uploadingFile.renameTo(readyFile)) {
                    uploadingFile.delete();
                }
            }
        } catch (IOException ioException) {
            // On a write failure the partly written download is removed; the existing ready file
            // is untouched in that case, since it is only deleted after a successful write.
            uploadingFile.delete();
        }
    }

    private void createSettingsMessageFile(Context context, byte[] data, String watchSerial, String uploadingFileName, String readyFileName) {
        String directoryPath = StringHelper.join(context.getFilesDir().getPath(), File.separator, SETTINGS_DIR, File.separator, watchSerial);
        File directory = new File(directoryPath);

        directory.mkdirs();

        File uploadingFile = new File(directory, uploadingFileName);
        if (uploadingFile.exists()) {
            uploadingFile.delete();
        }

        try {
            synchronized (RestHandler.INSTANCE) {
                Files.touch(uploadingFile);
                // Unlike createSettingsFileWithBytes, the data is wrapped in a BasicMessage and
                // the serialized message is what gets written.
                Basicmessage.BasicMessage message = wrapSettings(data);
                byte[] messageData = MessageNano.toByteArray(message);
                Files.write(messageData, uploadingFile);


                File readyFile = new File(directory, readyFileName);
                if (readyFile.exists()) {
                    readyFile.delete();
                }

                if (!uploadingFile.renameTo(readyFile)) {
                    uploadingFile.delete();
                }
            }
        } catch (IOException ioException) {
            uploadingFile.delete();
        }
    }

    /**
     * Builds the same two-wrapper frame as RequestPackager.getHttpMessage, with the same resync
     * word and type/version (2, 1), but carries the raw settings bytes as packet contents.
     */
    public static Basicmessage.BasicMessage wrapSettings(byte[] settings) {
        Basicmessage.BasicMessage basicMessage = new Basicmessage.BasicMessage();
        basicMessage.wrapper = new Basicmessage.BasicMessage.PacketWrapper[2];

        basicMessage.wrapper[0] = new Basicmessage.BasicMessage.PacketWrapper();
        basicMessage.wrapper[1] = new Basicmessage.BasicMessage.PacketWrapper();

        Basicmessage.BasicMessage.ReSyncPacket resyncPacket = new Basicmessage.BasicMessage.ReSyncPacket();
        resyncPacket.reSyncWord = 0x1234DAEB;
        resyncPacket.messageTypeVersion = RequestPackager.getMessageTypeVersion(2, 1);
        basicMessage.wrapper[0].setReSyncPacket(resyncPacket);

        Basicmessage.BasicMessage.Packet packet = new Basicmessage.BasicMessage.Packet();
        packet.contents = settings;

        basicMessage.wrapper[1].setPacket(packet);

        return basicMessage;
    }
}
