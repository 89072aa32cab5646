/*
 * Answers whether the connected device supports a feature, using a capabilities report held in one
 * static field that every caller shares. setCapabilities stores the report, and each status query
 * passes one capability to checkCapability, which gives enabled or disabled only for a present,
 * successful report and unavailable otherwise. The boolean queries use that status first; when it
 * is unavailable, they map the hardware revision string to a watch type through a fixed table and,
 * for some types, compare the software version against a minimum. Until a successful report is
 * set, every boolean query takes that fallback.
 */
package com.obsatro.ble.util;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.model.DeviceCapabilitiesObject;
import com.obsatro.util.Logger;

import static com.obsatro.ble.service.model.DeviceCapabilitiesObject.DeviceCapabilities.*;

public class DeviceCapabilitiesUtil {

    public static final String TAG = "DeviceCapabilitiesUtil";

    /**
     * Minimum software version for REST support on SPORTS_WATCH_2 and SPORTS_WATCH_3 when no
     * usable report exists; it is built from three numbers, while the next constant is parsed from
     * a string.
     */
    public static final VersionInfo SPORTS_WATCH_REST_API_MINIMUM_VERSION = new VersionInfo(1,3,300);
    /**
     * Second minimum, which the always-on and notification fallbacks require on those same two
     * types on top of the REST minimum.
     */
    public static final VersionInfo SPORTS_WATCH_NOTIFICATIONS_MINIMUM_VERSION = new VersionInfo("1.5.0");

    /**
     * DISABLED and ENABLED come only from a successful report, and UNAVAILABLE means there is no
     * usable report; the boolean queries fall back on hardware only for UNAVAILABLE.
     */
    public enum DeviceCapabilitiesStatus {
        CAPABILITY_DISABLED,
        CAPABILITY_ENABLED,
        CAPABILITY_UNAVAILABLE
    }

    /**
     * Null until setCapabilities is called, which makes every capability UNAVAILABLE; replacing it
     * changes the answer of every later query.
     */
    private static DeviceCapabilitiesObject mDeviceCapabilitiesObject = null;

    /**
     * Passing null clears the report and sends later boolean queries back to the hardware
     * fallback.
     */
    public static void setCapabilities(DeviceCapabilitiesObject deviceCapabilitiesObject) {
        mDeviceCapabilitiesObject = deviceCapabilitiesObject;
    }


    /**
     * Logs an error on each UNAVAILABLE result, so repeated queries without a report repeat the
     * log line. The null and success checks do not depend on the capability, so at any moment
     * either every capability is UNAVAILABLE or none is.
     */
    private static DeviceCapabilitiesStatus checkCapability(DeviceCapabilitiesObject.DeviceCapabilities capability) {
        if (mDeviceCapabilitiesObject != null) {
            if (mDeviceCapabilitiesObject.isSuccessful()) {
                // Success is checked first, so a failed report's per-capability answers are never
                // consulted.
                return mDeviceCapabilitiesObject.isCapabilitySupported(capability) ?
                        DeviceCapabilitiesStatus.CAPABILITY_ENABLED:
                        DeviceCapabilitiesStatus.CAPABILITY_DISABLED;
            } else {
                Logger.error(TAG, "Capability " + capability + " unavailable");
                return DeviceCapabilitiesStatus.CAPABILITY_UNAVAILABLE;
            }
        } else {
            Logger.error(TAG, "Capabilities object == null " + capability + " unavailable");
            return DeviceCapabilitiesStatus.CAPABILITY_UNAVAILABLE;
        }
    }

    public static DeviceCapabilitiesStatus supportsRestApi() {
        return checkCapability(REST_API);
    }

    /**
     * Example: with no report and hardwareRevision "2005", the type is SPORTS_WATCH_2, so the
     * result is whether softwareVersion compares at or above
     * SPORTS_WATCH_REST_API_MINIMUM_VERSION; with "3001" it is true without reading the version.
     */
    public static boolean supportsRestAPI(final String hardwareRevision, final VersionInfo softwareVersion) {
        // Capability not reported: fall back on the hardware revision.
        switch (supportsRestApi()) {
            case CAPABILITY_ENABLED:
                return true;
            case CAPABILITY_DISABLED:
                return false;
            case CAPABILITY_UNAVAILABLE:
                // A null hardwareRevision makes getWatchDeviceType throw NullPointerException
                // here; it is not reached while a successful report is set.
                switch (getWatchDeviceType(hardwareRevision)) {
                    case SPORTS_WATCH:
                    case GOLF_WATCH:
                    case GOLF_WATCH_2:
                    case GOLF_WATCH_3:
                        return false;
                    case SPORTS_WATCH_2:
                    case SPORTS_WATCH_3:
                        return softwareVersion.compareTo(SPORTS_WATCH_REST_API_MINIMUM_VERSION) >= 0;
                    case SPORTS_WATCH_4:
                    case ACTIVITY_BAND:
                    case ACTIVITY_BAND_2:
                    case ACTIVITY_BAND_3:
                        return true;
                }
                // Reached when the revision maps to a type not listed above, such as NONE for an
                // unrecognised string, so an unknown revision throws rather than answering false.
                throw new IllegalStateException("Unknown WatchType:" + hardwareRevision);
            // All three statuses are handled above, so this runs only if the enum gains a value.
            default:
                throw new IllegalStateException("Unknown Capability");
        }
    }

    public static DeviceCapabilitiesStatus supportsUiProd() {
        return checkCapability(UI_PROD);
    }

    /**
     * Device is able to sync settings over the rest api
     */
    public static DeviceCapabilitiesStatus supportsSettingSyncOverRest() {
        return checkCapability(SETTING_SYNC_OVER_REST);
    }

    /**
     * Device is able to use an always-on-connection
     */
    public static DeviceCapabilitiesStatus supportsAlwaysOnConnection() {
        return checkCapability(ALWAYS_ON_CONNECTION);
    }

    /**
     * Without a report, SPORTS_WATCH_2 and SPORTS_WATCH_3 need both minimums. The nested
     * supportsRestAPI call also finds no report, because unavailability covers every capability at
     * once, so it takes its own version check rather than a reported REST status.
     */
    public static boolean supportsAlwaysOnConnection(final String hardwareRevision, final VersionInfo softwareVersion) {
        // Capability not reported: fall back on the hardware revision.
        switch (supportsAlwaysOnConnection()) {
            case CAPABILITY_ENABLED:
                return true;
            case CAPABILITY_DISABLED:
                return false;
            case CAPABILITY_UNAVAILABLE:
                switch (getWatchDeviceType(hardwareRevision)) {
                    case SPORTS_WATCH:
                    case GOLF_WATCH:
                    case GOLF_WATCH_2:
                    case GOLF_WATCH_3:
                        return false;
                    case SPORTS_WATCH_2:
                    case SPORTS_WATCH_3:
                        return supportsRestAPI(hardwareRevision, softwareVersion) && softwareVersion.compareTo(SPORTS_WATCH_NOTIFICATIONS_MINIMUM_VERSION) >= 0;
                    case SPORTS_WATCH_4:
                    case ACTIVITY_BAND:
                    case ACTIVITY_BAND_2:
                    case ACTIVITY_BAND_3:
                        return true;
                    // Unlike supportsRestAPI, an unrecognised revision is logged as an exception
                    // and answered false instead of thrown.
                    default:
                        Logger.exception(new IllegalStateException("Unknown WatchType:" + hardwareRevision));
                        return false;
                }
            default:
                throw new IllegalStateException("Unknown Capability");
        }
    }

    public static DeviceCapabilitiesStatus supportsNotifications() {
        return checkCapability(NOTIFICATIONS);
    }

    /**
     * Same fallback table and version rule as supportsAlwaysOnConnection but keyed on
     * NOTIFICATIONS, so the two answers can differ only while a successful report is set.
     */
    public static boolean supportsNotifications(final String hardwareRevision, final VersionInfo softwareVersion) {
        // Capability not reported: fall back on the hardware revision.
        switch (supportsNotifications()) {
            case CAPABILITY_ENABLED:
                return true;
            case CAPABILITY_DISABLED:
                return false;
            case CAPABILITY_UNAVAILABLE:
                switch (getWatchDeviceType(hardwareRevision)){
                    case SPORTS_WATCH:
                    case GOLF_WATCH:
                    case GOLF_WATCH_2:
                    case GOLF_WATCH_3:
                        return false;
                    case SPORTS_WATCH_2:
                    case SPORTS_WATCH_3:
                        return supportsRestAPI(hardwareRevision, softwareVersion) && softwareVersion.compareTo(SPORTS_WATCH_NOTIFICATIONS_MINIMUM_VERSION) >= 0;
                    case SPORTS_WATCH_4:
                    case ACTIVITY_BAND:
                    case ACTIVITY_BAND_2:
                    case ACTIVITY_BAND_3:
                        return true;
                    default:
                        Logger.exception(new IllegalStateException("Unknown WatchType:" + hardwareRevision));
                        return false;
                }
            default:
                throw new IllegalStateException("Unknown Capability");
        }
    }

    public static DeviceCapabilitiesStatus supportsQuickGps() {
        return checkCapability(QUICK_GPS);
    }

    /**
     * Decided by the QUICK_GPS capability. Without a report, every watch type is supported and the
     * three activity band types are not; softwareVersion is read on no path here.
     */
    public static boolean supportsEphemeris(final String hardwareRevision, final VersionInfo softwareVersion) {
        // Capability not reported: fall back on the hardware revision.
        switch (supportsQuickGps()) {
            case CAPABILITY_ENABLED:
                return true;
            case CAPABILITY_DISABLED:
                return false;
            case CAPABILITY_UNAVAILABLE:
                switch (getWatchDeviceType(hardwareRevision)) {
                    case SPORTS_WATCH:
                    case GOLF_WATCH:
                    case GOLF_WATCH_2:
                    case GOLF_WATCH_3:
                    case SPORTS_WATCH_2:
                    case SPORTS_WATCH_3:
                    case SPORTS_WATCH_4:
                        return true;
                    case ACTIVITY_BAND:
                    case ACTIVITY_BAND_2:
                    case ACTIVITY_BAND_3:
                        return false;
                }
                // Unlisted types, NONE included, throw here as in supportsRestAPI.
                throw new IllegalStateException("Unknown WatchType:" + hardwareRevision);
            default:
                throw new IllegalStateException("Unknown Capability");
        }
    }

    public static DeviceCapabilitiesStatus supportsSetUtcTime() {
        return checkCapability(SET_UTC_TIME);
    }

    public static DeviceCapabilitiesStatus supportsSetUtcTimeOverRest() {
        return checkCapability(SET_UTC_TIME_OVER_REST);
    }

    public static DeviceCapabilitiesStatus supportsReboot() {
        return checkCapability(REBOOT);
    }

    public static DeviceCapabilitiesStatus supportsOtaFirmwareUpdate() {
        return checkCapability(OTA_FIRMWARE_UPDATE);
    }

    /**
     * Without a report, this is the reverse of supportsEphemeris: only the three activity band
     * types are supported.
     */
    public static boolean supportsOtaFirmwareUpdate(final String hardwareRevision) {
        // Capability not reported: fall back on the hardware revision.
        switch (supportsOtaFirmwareUpdate()) {
            case CAPABILITY_ENABLED:
                return true;
            case CAPABILITY_DISABLED:
                return false;
            case CAPABILITY_UNAVAILABLE:
                switch (getWatchDeviceType(hardwareRevision)) {
                    case SPORTS_WATCH:
                    case GOLF_WATCH:
                    case GOLF_WATCH_2:
                    case GOLF_WATCH_3:
                    case SPORTS_WATCH_2:
                    case SPORTS_WATCH_3:
                    case SPORTS_WATCH_4:
                        return false;
                    case ACTIVITY_BAND:
                    case ACTIVITY_BAND_2:
                    case ACTIVITY_BAND_3:
                        return true;
                }
                throw new IllegalStateException("Unknown WatchType:" + hardwareRevision);
            default:
                throw new IllegalStateException("Unknown Capability");
        }
    }

    public static DeviceCapabilitiesStatus supportsPowerSavingMode() {
        return checkCapability(POWER_SAVING_MODE);
    }

    public static DeviceCapabilitiesStatus supportsDeviceInitiatedBackGroundSync() {
        return checkCapability(DEVICE_INITIATED_BKGND_SYNC);
    }

    public static DeviceCapabilitiesStatus supportsSportsActivities() {
        return checkCapability(SPORTS_ACTIVITIES);
    }

    public static DeviceCapabilitiesStatus supportsGolfActivities() {
        return checkCapability(GOLF_ACTIVITIES);
    }

    public static DeviceCapabilitiesStatus supportsStepCounting() {
        return checkCapability(STEP_COUNTING);
    }

    public static DeviceCapabilitiesStatus supportsSettingGoalsUi() {
        return checkCapability(SETTING_GOALS_UI);
    }

    public static DeviceCapabilitiesStatus supportsMaxReliableFileSend500BytesPerSec() {
        return checkCapability(MAX_RELIABLE_FILE_SEND_500_BYTES_PER_SEC);
    }

    public static DeviceCapabilitiesStatus supportsSplitFirmwareStitching() {
        return checkCapability(SPLIT_FIRMWARE_STITCHING);
    }

    public static DeviceCapabilitiesStatus supportsRecoverableFileTransfer() {
        return checkCapability(RECOVERABLE_FILE_TRANSFER);
    }

    public static DeviceCapabilitiesStatus supportsManifestibleFiles() {
        return checkCapability(MANIFESTIBLE_FILES);
    }

    /**
     * Without a report it uses the same split as supportsEphemeris, watches true and activity
     * bands false, and throws for unlisted types.
     */
    public static boolean supportsManifestableFiles(final String hardwareRevision) {
        // Capability not reported: fall back on the hardware revision.
        switch (supportsManifestibleFiles()) {
            case CAPABILITY_ENABLED:
                return true;
            case CAPABILITY_DISABLED:
                return false;
            case CAPABILITY_UNAVAILABLE:
                switch (getWatchDeviceType(hardwareRevision)) {
                    case SPORTS_WATCH:
                    case GOLF_WATCH:
                    case GOLF_WATCH_2:
                    case GOLF_WATCH_3:
                    case SPORTS_WATCH_2:
                    case SPORTS_WATCH_3:
                    case SPORTS_WATCH_4:
                        return true;
                    case ACTIVITY_BAND:
                    case ACTIVITY_BAND_2:
                    case ACTIVITY_BAND_3:
                        return false;
                }
                throw new IllegalStateException("Unknown WatchType:" + hardwareRevision);
            default:
                throw new IllegalStateException("Unknown Capability");
        }
    }

    /**
     * Matches the exact, case-sensitive revision string and returns NONE for anything not listed;
     * a null revision makes the string switch throw NullPointerException before any case is tried.
     * Example: "2016" gives SPORTS_WATCH_3 while "2017" gives SPORTS_WATCH_4. Cases are not
     * numeric ranges, so "2011" and "2022" sit among sports numbers yet map to GOLF_WATCH_2, and
     * every new revision must be added here or it falls back to NONE.
     */
    public static WatchDevice.WatchDeviceType getWatchDeviceType(final String hardwareRevision) {
        final WatchDevice.WatchDeviceType watchType;

        switch (hardwareRevision) {
            case "Berlin":
            case "Hamburg":
            case "1001":
            case "1002":
            case "1003":
            case "1004":
            case "1005":
            case "1006":
            case "1007":
            case "1008":
            case "1009":
            case "1010":
            case "1011":
                watchType = WatchDevice.WatchDeviceType.SPORTS_WATCH;
                break;
            case "1100":
            case "1101":
            case "1102":
            case "1103":
                watchType = WatchDevice.WatchDeviceType.GOLF_WATCH;
                break;
            case "2011":
            case "2022":
                watchType = WatchDevice.WatchDeviceType.GOLF_WATCH_2;
                break;
            case "2023":
            case "2024":
                watchType = WatchDevice.WatchDeviceType.GOLF_WATCH_3;
                break;
            case "2001":
            case "2002":
            case "2003":
            case "2004":
            case "2005":
            case "2006":
            case "2007":
            case "2008":
            case "2009":
            case "2010":
                watchType = WatchDevice.WatchDeviceType.SPORTS_WATCH_2;
                break;
            case "2012":
            case "2013":
            case "2014":
            case "2015":
            case "2016":
                watchType = WatchDevice.WatchDeviceType.SPORTS_WATCH_3;
                break;
            case "2017":
            case "2018":
            case "2019":
            case "2020":
            case "2021":
            case "2025":
            case "2026":
                watchType = WatchDevice.WatchDeviceType.SPORTS_WATCH_4;
                break;
            case "3001":
                watchType = WatchDevice.WatchDeviceType.ACTIVITY_BAND;
                break;
            case "3002":
                watchType = WatchDevice.WatchDeviceType.ACTIVITY_BAND_2;
                break;
            case "3003":
            case "3004":
                watchType = WatchDevice.WatchDeviceType.ACTIVITY_BAND_3;
                break;
            // NONE is not handled by the REST, ephemeris, OTA and manifest fallbacks, which throw
            // for it, while the always-on and notification fallbacks answer false.
            default:
                watchType = WatchDevice.WatchDeviceType.NONE;
        }

        return watchType;
    }
}
