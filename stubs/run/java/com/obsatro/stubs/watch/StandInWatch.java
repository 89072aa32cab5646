/*
 * Stand-in for a sports watch, band or golf watch on the far side of the BLE link, because the
 * tests run under Robolectric with no device. It advertises a scan record, bonds, and answers the
 * app's GATT services (device information, battery, comms setup with the 6-digit PIN, file
 * transfer V1/V2) on its own radio thread, a connection interval after each request, from the
 * files it holds: what the app uploads is stored and can be listed, read back and deleted. It also
 * answers REST requests over BLE (api version, settings, activity tracking) from the request
 * files. Tests need @Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class}).
 */
package com.obsatro.stubs.watch;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferNumber;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.AbstractFileTransferGattService.FileTransferCommand;
import com.obsatro.ble.service.BatteryLevelGattService;
import com.obsatro.ble.service.CommsSetupGattService;
import com.obsatro.ble.service.DeviceInformationGattService;
import com.obsatro.ble.service.FileTransferGattServiceV1;
import com.obsatro.ble.service.FileTransferGattServiceV2;
import com.obsatro.ble.service.model.DeviceCapabilitiesObject.DeviceCapabilities;
import com.obsatro.ble.service.model.UIProdMessage;
import com.obsatro.ble.service.model.UIResponseMessage;
import com.obsatro.ble.util.CRCUtil;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.fitspecs.protobuf.http.nano.Apiversion;
import com.obsatro.fitspecs.protobuf.http.nano.Httpmessage;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.fitspecs.protobuf.sport.nano.Sportcommon;
import com.obsatro.restpackager.RequestPackager;
import com.obsatro.restpackager.requests.ApiVersionRequest;
import com.google.protobuf.nano.MessageNano;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class StandInWatch {

    private static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Device information characteristics: system id, model, serial, hardware, software, maker. */
    private static final UUID[] UUID_DIS = {uuid16("2a23"), uuid16("2a24"), uuid16("2a25"), uuid16("2a27"),
            uuid16("2a28"), uuid16("2a29")};
    private static final UUID UUID_BATTERY_LEVEL = uuid16("2a19");
    private static final UUID UUID_COMMAND = AbstractFileTransferGattService.UUID_CHARACTERISTIC_COMMAND;
    private static final UUID UUID_LENGTH = AbstractFileTransferGattService.UUID_CHARACTERISTIC_TRANSFER_LENGTH;
    private static final UUID UUID_PACKET = AbstractFileTransferGattService.UUID_CHARACTERISTIC_TRANSFER_PACKET;
    private static final UUID UUID_BLOCK = AbstractFileTransferGattService.UUID_CHARACTERISTIC_TRANSFER_BLOCK;

    private static final int AUTH_VALID = 1;
    private static final int AUTH_INVALID = 2;
    private static final int AUTH_RECONNECT = 3;
    private static final int PACKET_SIZE = 20;
    /** 256 packets of 20 bytes less the 2 CRC bytes. */
    private static final int BLOCK_DATA_SIZE = 5118;
    private static final int GATT_CONN_TIMEOUT = 8;
    /**
     * Both advertisements and readRemoteRssi always report this same -60 dBm. A real radio reports
     * a measured signal strength that changes from one reading to the next.
     */
    private static final int RSSI = -60;
    /**
     * Connecting always takes a fixed 30 ms, and each answer after it a fixed 10 ms
     * (CONNECTION_INTERVAL_MS). On a real link this timing depends on the negotiated connection
     * interval and on radio conditions, so it varies.
     */
    private static final long CONNECT_DELAY_MS = 30;
    /** The watch answers the phone's requests in a later connection event, not at once. */
    private static final long CONNECTION_INTERVAL_MS = 10;
    /** REST endpoints the watch serves, by the endpoint types the app asks for. */
    private static final int ENDPOINT_SETTINGS = 6;
    private static final int ENDPOINT_ACTIVITY_TRACKING = 10;
    private static final String REST_SETTINGS = "/api/v1/settings";
    private static final String REST_ACTIVITY_TRACKING = "/api/v1/activitytracking";

    private static final Map<String, StandInWatch> sWatches = new ConcurrentHashMap<>();

    private final String mAddress;
    private final BluetoothDevice mDevice;
    private final BleDevice.WatchBluetoothType mBluetoothType;
    private final ScheduledThreadPoolExecutor mRadio;
    /** The test's application; a later test's process start stops this watch. */
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final String[] mDeviceInformation = new String[UUID_DIS.length];
    private volatile boolean mPairing = true;
    private volatile boolean mAcceptsBonding = true;
    private volatile boolean mReconnectAfterPairing;
    private volatile int mPin = 123456;
    private volatile int mBatteryLevel = 80;
    private volatile byte[] mCapabilities = new byte[0];
    private volatile int mDropAfterPackets;

    /** Files by (type << 16 | number), the type as its low byte as the command carries it. */
    private final Map<Integer, byte[]> mFiles = new ConcurrentSkipListMap<>();
    private final List<byte[]> mUiProdCommands = new CopyOnWriteArrayList<>();
    private final List<String> mUpdateRequests = new CopyOnWriteArrayList<>();
    private volatile byte[] mAppVersion;
    private volatile long mTimeSet = -1;
    private volatile Integer mLastAuthToken;
    /** The watch's settings, a serialized SettingsV1, as REST over BLE reads and changes them. */
    private volatile byte[] mSettings = new byte[0];
    private volatile boolean mRefusesRest;
    private final List<String> mRestRequests = new CopyOnWriteArrayList<>();

    // Session state, only touched on the radio thread.
    private volatile ShadowWatchGatt mLink;
    private final Set<UUID> mNotifying = ConcurrentHashMap.newKeySet();
    private FileTransferCommand mCommand;
    private int mKey;
    private long mUploadLength;
    private ByteArrayOutputStream mUpload;
    private ByteArrayOutputStream mBlock;
    private boolean mUploadRejected;
    private int mBlockNumber;
    private byte[] mDownload;
    private int mDownloadOffset;

    public StandInWatch(String address, String name, BleDevice.WatchBluetoothType bluetoothType) {
        mAddress = address;
        mBluetoothType = bluetoothType;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        mDevice = adapter.getRemoteDevice(address);
        Object deviceShadow = Shadow.extract(mDevice);
        if (!(deviceShadow instanceof ShadowWatchDevice)) {
            throw new IllegalStateException("List ShadowWatchGatt and ShadowWatchDevice in @Config(shadows = ...)");
        }
        ShadowWatchDevice shadowDevice = (ShadowWatchDevice) deviceShadow;
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        // connectGatt starts connecting by itself, as on a phone
        shadowDevice.setGattConnectionInterceptor(gatt -> connect((ShadowWatchGatt) Shadow.extract(gatt)));
        mRadio = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, "stand-in-watch-radio " + address);
            thread.setDaemon(true);
            return thread;
        });
        setDeviceInformation("Watch", "SN" + address.replace(":", ""), "1.0.0", "2017");
        mDeviceInformation[0] = address.replace(":", "");
        mDeviceInformation[5] = "Stand-in";
        StandInWatch old = sWatches.put(address, this);
        if (old != null) {
            old.stop();
        }
    }

    /** A V2 sports watch (hardware revision 2017). */
    public static StandInWatch sportsWatch() {
        return new StandInWatch("E4:04:39:00:00:01", "Sports Watch", BleDevice.WatchBluetoothType.V2)
                .setDeviceInformation("SportsWatch", "SW0000000001", "1.8.42", "2017")
                .setCapabilities(DeviceCapabilities.NOTIFICATIONS, DeviceCapabilities.QUICK_GPS,
                        DeviceCapabilities.SET_UTC_TIME, DeviceCapabilities.SPORTS_ACTIVITIES);
    }

    /** A V2 activity band (hardware revision 3003). */
    public static StandInWatch band() {
        return new StandInWatch("E4:04:39:00:00:02", "Band", BleDevice.WatchBluetoothType.V2)
                .setDeviceInformation("Band", "BD0000000002", "1.2.3", "3003")
                .setCapabilities(DeviceCapabilities.NOTIFICATIONS, DeviceCapabilities.SET_UTC_TIME,
                        DeviceCapabilities.SPORTS_ACTIVITIES, DeviceCapabilities.STEP_COUNTING);
    }

    /** A V1 golf watch (hardware revision 1101); V1 has no comms setup service and no PIN. */
    public static StandInWatch golfWatch() {
        return new StandInWatch("E4:04:39:00:00:03", "Golf Watch", BleDevice.WatchBluetoothType.V1)
                .setDeviceInformation("GolfWatch", "GW0000000003", "1.4.0", "1101");
    }

    static StandInWatch forAddress(String address) {
        return address == null ? null : sWatches.get(address);
    }

    /**
     * The phone's process ends, as AppHarness starts it again: each watch drops its link without
     * a word to the app, the answers it still has queued go, and the one it is giving is let
     * finish, so none reaches the next process. The watches of an earlier test stop for good.
     */
    public static void endLinks() {
        for (StandInWatch watch : sWatches.values()) {
            if (watch.mApplication == RuntimeEnvironment.getApplication()) {
                watch.endLink();
            } else if (sWatches.remove(watch.mAddress, watch)) {
                watch.stop();
            }
        }
    }

    private void endLink() {
        mRadio.getQueue().clear();
        try {
            Future<?> ended = mRadio.submit(() -> {
                ShadowWatchGatt link = mLink;
                if (link != null) {
                    // closed first, so the drop is not reported to the app
                    link.mClosed = true;
                    dropLink(link, BluetoothGatt.GATT_SUCCESS);
                }
            });
            ended.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("StandInWatch " + mAddress + ": the radio did not end its link: " + e);
        }
    }

    private void stop() {
        endLink();
        mRadio.shutdownNow();
    }

    // ---- settings --------------------------------------------------------------------------

    public StandInWatch setDeviceInformation(String model, String serial, String firmware, String hardwareRevision) {
        mDeviceInformation[1] = model;
        mDeviceInformation[2] = serial;
        mDeviceInformation[3] = hardwareRevision;
        mDeviceInformation[4] = firmware;
        return this;
    }

    public StandInWatch setPin(int pin) {
        mPin = pin;
        return this;
    }

    /** In pairing mode the scan record says so and the next correct PIN pairs. */
    public StandInWatch setPairing(boolean pairing) {
        mPairing = pairing;
        return this;
    }

    /** When set, a correct PIN in pairing mode is answered RECONNECT instead of VALID. */
    public StandInWatch setReconnectAfterPairing(boolean reconnect) {
        mReconnectAfterPairing = reconnect;
        return this;
    }

    public StandInWatch setAcceptsBonding(boolean accepts) {
        mAcceptsBonding = accepts;
        return this;
    }

    /** Sets the battery level; the phone is notified if it asked for battery notifications. */
    public StandInWatch setBatteryLevel(final int percent) {
        mBatteryLevel = percent;
        onRadio(() -> notifyPhone(UUID_BATTERY_LEVEL, new byte[]{(byte) percent}), 0);
        return this;
    }

    /** Capability bits by ordinal, as the device capability characteristic carries them. */
    public StandInWatch setCapabilities(DeviceCapabilities... capabilities) {
        byte[] bits = new byte[(DeviceCapabilities.values().length + 7) / 8];
        for (DeviceCapabilities capability : capabilities) {
            bits[capability.ordinal() / 8] |= 1 << (capability.ordinal() % 8);
        }
        mCapabilities = bits;
        return this;
    }

    /** Raw capability bytes; an empty array makes the app fall back on the hardware revision. */
    public StandInWatch setCapabilityBytes(byte[] capabilities) {
        mCapabilities = capabilities.clone();
        return this;
    }

    /** Adds the watch to (or removes it from) the phone's bonded devices, without broadcasts. */
    public StandInWatch setBonded(boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter.getBondedDevices() == null
                ? new HashSet<BluetoothDevice>() : new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            devices.add(mDevice);
        } else {
            devices.remove(mDevice);
        }
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(devices);
        ((ShadowWatchDevice) Shadow.extract(mDevice)).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return this;
    }

    /** The watch drops the link after this many more file transfer packets (either way). */
    public StandInWatch dropConnectionAfterPackets(int packets) {
        mDropAfterPackets = packets;
        return this;
    }

    // ---- files -----------------------------------------------------------------------------

    public void putFile(int type, int number, byte[] data) {
        mFiles.put(key(type, number), data.clone());
    }

    public byte[] getFile(int type, int number) {
        byte[] data = mFiles.get(key(type, number));
        return data == null ? null : data.clone();
    }

    public boolean deleteFile(int type, int number) {
        return mFiles.remove(key(type, number)) != null;
    }

    public List<Integer> listFiles(int type) {
        List<Integer> numbers = new ArrayList<>();
        for (Integer key : mFiles.keySet()) {
            if (key >>> 16 == (type & 0xFF)) {
                numbers.add(key & 0xFFFF);
            }
        }
        return numbers;
    }

    // ---- what the phone did ------------------------------------------------------------------

    public List<byte[]> getUiProdCommands() {
        return new ArrayList<>(mUiProdCommands);
    }

    /** Names of the UPDATE_EPHEMERIS / UPDATE_GOLF_MAPS / RESET_DEVICE commands received. */
    public List<String> getUpdateRequests() {
        return new ArrayList<>(mUpdateRequests);
    }

    public byte[] getAppVersion() {
        return mAppVersion;
    }

    /** Seconds since the epoch from the last set-time command, or -1. */
    public long getTimeSet() {
        return mTimeSet;
    }

    public Integer getLastAuthToken() {
        return mLastAuthToken;
    }

    /** "METHOD url" of each REST request the watch answered, e.g. "GET /api/version". */
    public List<String> getRestRequests() {
        return new ArrayList<>(mRestRequests);
    }

    public Settingsprotobufs.SettingsV1 getSettings() {
        try {
            return Settingsprotobufs.SettingsV1.parseFrom(mSettings);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public StandInWatch setSettings(Settingsprotobufs.SettingsV1 settings) {
        mSettings = MessageNano.toByteArray(settings);
        return this;
    }

    /** While set, the watch reports each REST request as failed and leaves its settings alone. */
    public StandInWatch setRefusesRest(boolean refuses) {
        mRefusesRest = refuses;
        return this;
    }

    /** The watch tells the phone it has something to sync (a device state change). */
    public void requestSync() {
        byte[] state = new byte[20];
        state[0] = UIProdMessage.CODE;
        state[1] = UIProdMessage.CURRENT_VERSION;
        state[6] = UIProdMessage.UIProdCommand.UIPROD_COMMAND_DEVICE_STATE_CHANGE_NOTIFICATION.getValue();
        onRadio(() -> notifyPhone(CommsSetupGattService.UUID_CHARACTERISTIC_SYNC, state), 0);
    }

    public boolean isPairing() {
        return mPairing;
    }

    public boolean isConnected() {
        ShadowWatchGatt link = mLink;
        return link != null && link.mConnected;
    }

    public String getAddress() {
        return mAddress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    // ---- radio -------------------------------------------------------------------------------

    /**
     * Advertisement: name, maker data (maker 00 01, pairing flag) and the file transfer service
     * UUID, padded to the 62 bytes of advertisement plus scan response.
     */
    public byte[] getScanRecord() {
        byte[] name = mDevice.getName().getBytes(StandardCharsets.UTF_8);
        UUID service = mBluetoothType == BleDevice.WatchBluetoothType.V1
                ? FileTransferGattServiceV1.UUID_SERVICE_FILE_TRANSFER_V1 : FileTransferGattServiceV2.UUID_SERVICE_FILE_TRANSFER_V2;
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        record.write(new byte[]{7, (byte) 0xFF, 0x00, 0x01, 0x00, 0x00, 0x01, (byte) (mPairing ? 1 : 0)}, 0, 8);
        record.write(17);
        record.write(0x06);
        record.write(uuid, 0, uuid.length);
        return Arrays.copyOf(record.toByteArray(), Math.max(62, record.size() + 1));
    }

    /** Sends one advertisement to running scans and leaves it for scans started later. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] record = getScanRecord();
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), RSSI, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
            Set<ScanResult> results = ReflectionHelpers.getField(shadowScanner, "scanResults");
            results.removeIf(old -> old.getDevice().equals(mDevice));
            shadowScanner.addScanResult(result);
            for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(mDevice, RSSI, record);
        }
    }

    /** The watch ends the link, as when it goes out of range. */
    public void dropConnection() {
        onRadio(() -> dropLink(mLink, GATT_CONN_TIMEOUT), 0);
    }

    /**
     * Runs the main looper until the condition holds, its clock going 25 ms per 10 ms waited; the
     * watch and the app's queues run on their own threads meanwhile.
     */
    public static void await(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        ShadowLooper mainLooper = Shadow.extract(Looper.getMainLooper());
        while (true) {
            mainLooper.idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---- called by the shadows ---------------------------------------------------------------

    void bond() {
        // Bonding has no pairing exchange, no user prompt and no delay. The result is decided at
        // once by mAcceptsBonding, and both bond state changes are posted back to back on the main
        // looper, where real bonding takes time and can fail midway.
        new Handler(Looper.getMainLooper()).post(() -> {
            broadcastBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            if (mAcceptsBonding) {
                setBonded(true);
                broadcastBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            } else {
                ((ShadowWatchDevice) Shadow.extract(mDevice)).setBondState(BluetoothDevice.BOND_NONE);
                broadcastBondState(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
            }
        });
    }

    void connect(final ShadowWatchGatt link) {
        if (link.mConnecting || link.mConnected || link.mClosed) {
            return;
        }
        link.mConnecting = true;
        onRadio(() -> {
            ShadowWatchGatt current = mLink;
            // If another link is already connected, the connect attempt is simply dropped. Nothing
            // ever calls back for it, where a real stack would eventually report a failed or
            // timed-out connection.
            if (!link.mConnecting || link.mClosed || (current != null && current != link && current.mConnected)) {
                return;
            }
            link.mConnecting = false;
            link.mConnected = true;
            mLink = link;
            endSession();
            mNotifying.clear();
            callback(link).onConnectionStateChange(link.getRealGatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }, CONNECT_DELAY_MS);
    }

    void disconnect(final ShadowWatchGatt link) {
        link.mConnecting = false;
        onRadio(() -> dropLink(link, BluetoothGatt.GATT_SUCCESS), 0);
    }

    void closed(final ShadowWatchGatt link) {
        onRadio(() -> {
            link.mConnected = false;
            if (mLink == link) {
                mLink = null;
                endSession();
                mNotifying.clear();
            }
        }, 0);
    }

    boolean discoverServices(final ShadowWatchGatt link) {
        onRadio(() -> {
            if (link.mConnected) {
                link.mServices.clear();
                link.mServices.addAll(buildServices());
                callback(link).onServicesDiscovered(link.getRealGatt(), BluetoothGatt.GATT_SUCCESS);
            }
        }, CONNECTION_INTERVAL_MS);
        return true;
    }

    boolean read(final ShadowWatchGatt link, final BluetoothGattCharacteristic characteristic) {
        onRadio(() -> {
            if (link.mConnected) {
                byte[] value = readValue(characteristic.getUuid());
                if (value != null) {
                    characteristic.setValue(value);
                }
                callback(link).onCharacteristicRead(link.getRealGatt(), characteristic,
                        value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
            }
        }, CONNECTION_INTERVAL_MS);
        return true;
    }

    boolean write(final ShadowWatchGatt link, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        onRadio(() -> {
            if (link.mConnected) {
                callback(link).onCharacteristicWrite(link.getRealGatt(), characteristic, BluetoothGatt.GATT_SUCCESS);
                onWrite(characteristic.getUuid(), value);
            }
        }, CONNECTION_INTERVAL_MS);
        return true;
    }

    boolean writeDescriptor(final ShadowWatchGatt link, final BluetoothGattDescriptor descriptor, final byte[] value) {
        onRadio(() -> {
            if (link.mConnected) {
                if (descriptor.getUuid().equals(UUID_CCCD)) {
                    UUID characteristic = descriptor.getCharacteristic().getUuid();
                    // In the Bluetooth spec, CCCD bit 0x01 turns on notifications and bit 0x02
                    // turns on indications. Here either bit turns on delivery, and both kinds
                    // reach the phone the same way, with no confirmation step for indications.
                    if (value.length > 0 && (value[0] & 0x03) != 0) {
                        mNotifying.add(characteristic);
                    } else {
                        mNotifying.remove(characteristic);
                    }
                }
                callback(link).onDescriptorWrite(link.getRealGatt(), descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        }, CONNECTION_INTERVAL_MS);
        return true;
    }

    boolean readRssi(final ShadowWatchGatt link) {
        onRadio(() -> {
            if (link.mConnected) {
                callback(link).onReadRemoteRssi(link.getRealGatt(), RSSI, BluetoothGatt.GATT_SUCCESS);
            }
        }, CONNECTION_INTERVAL_MS);
        return true;
    }

    // ---- the watch's side of the services ------------------------------------------------------

    private List<BluetoothGattService> buildServices() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService information = new BluetoothGattService(
                DeviceInformationGattService.UUID_SERVICE_DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : UUID_DIS) {
            information.addCharacteristic(characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ));
        }
        services.add(information);

        BluetoothGattService battery = new BluetoothGattService(BatteryLevelGattService.UUID_SERVICE_BATTERY,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(UUID_BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        services.add(battery);

        boolean v1 = mBluetoothType == BleDevice.WatchBluetoothType.V1;
        BluetoothGattService transfer = new BluetoothGattService(v1 ? FileTransferGattServiceV1.UUID_SERVICE_FILE_TRANSFER_V1
                : FileTransferGattServiceV2.UUID_SERVICE_FILE_TRANSFER_V2, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notifyWrite = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        transfer.addCharacteristic(characteristic(UUID_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE));
        transfer.addCharacteristic(characteristic(UUID_LENGTH, notifyWrite));
        transfer.addCharacteristic(characteristic(UUID_PACKET, notifyWrite));
        transfer.addCharacteristic(characteristic(UUID_BLOCK, notifyWrite));
        services.add(transfer);

        if (!v1) {
            BluetoothGattService comms = new BluetoothGattService(CommsSetupGattService.UUID_SERVICE_COMMUNICATIONS_SETUP,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            comms.addCharacteristic(characteristic(CommsSetupGattService.UUID_CHARACTERISTIC_AUTH_TOKEN,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE));
            comms.addCharacteristic(characteristic(CommsSetupGattService.UUID_CHARACTERISTIC_APP_VERSION,
                    BluetoothGattCharacteristic.PROPERTY_WRITE));
            comms.addCharacteristic(characteristic(CommsSetupGattService.UUID_CHARACTERISTIC_SYNC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            comms.addCharacteristic(characteristic(CommsSetupGattService.UUID_CHARACTERISTIC_DEVICE_CAPABILITY,
                    BluetoothGattCharacteristic.PROPERTY_READ));
            services.add(comms);
        }
        return services;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID_CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private byte[] readValue(UUID uuid) {
        for (int i = 0; i < UUID_DIS.length; i++) {
            if (UUID_DIS[i].equals(uuid)) {
                return mDeviceInformation[i] == null ? new byte[0] : mDeviceInformation[i].getBytes(StandardCharsets.UTF_8);
            }
        }
        if (UUID_BATTERY_LEVEL.equals(uuid)) {
            return new byte[]{(byte) mBatteryLevel};
        } else if (CommsSetupGattService.UUID_CHARACTERISTIC_DEVICE_CAPABILITY.equals(uuid)) {
            return mCapabilities.clone();
        }
        return null;
    }

    private void onWrite(UUID uuid, byte[] value) {
        if (UUID_COMMAND.equals(uuid)) {
            onCommand(value);
        } else if (UUID_LENGTH.equals(uuid)) {
            if (isUpload() && value.length == 4) {
                mUploadLength = le32(value, 0) & 0xFFFFFFFFL;
            }
        } else if (UUID_PACKET.equals(uuid)) {
            onUploadPacket(value);
        } else if (UUID_BLOCK.equals(uuid)) {
            onBlockAcknowledged(value);
        } else if (CommsSetupGattService.UUID_CHARACTERISTIC_AUTH_TOKEN.equals(uuid)) {
            onAuthToken(value);
        } else if (CommsSetupGattService.UUID_CHARACTERISTIC_APP_VERSION.equals(uuid)) {
            mAppVersion = value;
        }
    }

    private void onAuthToken(byte[] value) {
        int token = le32(value, 0);
        mLastAuthToken = token;
        int answer;
        if (token != mPin) {
            answer = AUTH_INVALID;
        } else if (mPairing && mReconnectAfterPairing) {
            answer = AUTH_RECONNECT;
        } else {
            answer = AUTH_VALID;
        }
        if (answer != AUTH_INVALID) {
            mPairing = false;
        }
        notifyPhone(CommsSetupGattService.UUID_CHARACTERISTIC_AUTH_TOKEN, new byte[]{(byte) answer});
    }

    /** Command packet: id (the command's ordinal), type byte, 16-bit number little-endian. */
    private void onCommand(byte[] value) {
        FileTransferCommand[] commands = FileTransferCommand.values();
        int id = value[0] & 0xFF;
        if (id >= commands.length) {
            notifyCommand(0);
            return;
        }
        FileTransferCommand command = commands[id];
        int key = value.length >= 4 ? key(value[1], (value[2] & 0xFF) | (value[3] & 0xFF) << 8) : 0;
        switch (command) {
            case SEND_TO_WATCH:
            case SEND_TO_WATCH_RECOVERABLE:
                startTransfer(command, key);
                mUploadLength = -1;
                mUpload = new ByteArrayOutputStream();
                mBlock = new ByteArrayOutputStream();
                // the watch takes no overwrite; it refuses the first block
                mUploadRejected = mFiles.containsKey(key);
                notifyCommand(1);
                break;
            case RECEIVE_FROM_WATCH:
            case RECEIVE_FROM_WATCH_RECOVERABLE:
                byte[] file = readFile(key);
                if (file == null) {
                    endSession();
                    notifyCommand(0);
                } else {
                    startTransfer(command, key);
                    mDownload = file;
                    mDownloadOffset = 0;
                    notifyCommand(1);
                    notifyPhone(UUID_LENGTH, le32(file.length));
                    if (file.length > 0) {
                        sendBlock();
                    } else {
                        endSession();
                    }
                }
                break;
            case CANCEL_CURRENT_TRANSFER:
                endSession();
                notifyCommand(1);
                break;
            case LIST_FILES:
                List<Integer> numbers = listFiles(value[1]);
                ByteBuffer list = ByteBuffer.allocate(2 + 2 * numbers.size()).order(ByteOrder.LITTLE_ENDIAN);
                list.putShort((short) numbers.size());
                for (Integer number : numbers) {
                    list.putShort(number.shortValue());
                }
                notifyCommand(1);
                sendPackets(list.array());
                notifyCommand(1);
                break;
            case DELETE_FILE:
                if (mFiles.remove(key) != null) {
                    notifyCommand(1);
                    notifyPhone(UUID_PACKET, new byte[]{0, 0, 0});
                    notifyCommand(1);
                } else {
                    notifyCommand(0);
                }
                break;
            case UPDATE_EPHEMERIS:
            case UPDATE_GOLF_MAPS:
                mUpdateRequests.add(command.name());
                notifyCommand(1);
                break;
            case RESET_DEVICE:
                mUpdateRequests.add(command.name());
                dropLink(mLink, GATT_CONN_TIMEOUT);
                break;
            case SET_TIME:
                mTimeSet = le32(value, 1) & 0xFFFFFFFFL;
                break;
            case UIPROD:
                mUiProdCommands.add(value);
                if (value.length >= 20 && value[4] == UIProdMessage.UIProdCommand.UIPROD_COMMAND_REST_API.getValue()) {
                    onRestRequest(value);
                }
                break;
            default:
                break;
        }
    }

    private void onUploadPacket(byte[] value) {
        if (!isUpload() || mUploadLength < 0) {
            return;
        }
        mBlock.write(value, 0, value.length);
        countPacket();
        int blockData = (int) Math.min(BLOCK_DATA_SIZE, mUploadLength - mUpload.size());
        if (mLink == null || mBlock.size() < blockData + 2) {
            return;
        }
        byte[] block = mBlock.toByteArray();
        mBlock.reset();
        byte[] data = Arrays.copyOf(block, blockData);
        int crc = (block[blockData] & 0xFF) | (block[blockData + 1] & 0xFF) << 8;
        if (mUploadRejected) {
            endSession();
            notifyPhone(UUID_BLOCK, le32(0));
        } else if (crc != (CRCUtil.calculateCrc16(data) & 0xFFFF)) {
            if (mCommand == FileTransferCommand.SEND_TO_WATCH_RECOVERABLE) {
                notifyPhone(UUID_BLOCK, le32(-1));
            } else {
                endSession();
                notifyPhone(UUID_BLOCK, le32(0));
            }
        } else {
            mUpload.write(data, 0, data.length);
            mBlockNumber++;
            notifyPhone(UUID_BLOCK, le32(mBlockNumber));
            if (mUpload.size() >= mUploadLength) {
                mFiles.put(mKey, mUpload.toByteArray());
                endSession();
                notifyCommand(1);
            }
        }
    }

    /** The phone acknowledges each received block with its count, or -1 to have it again. */
    private void onBlockAcknowledged(byte[] value) {
        if (mDownload == null || value.length != 4) {
            return;
        }
        int block = le32(value, 0);
        if (block == mBlockNumber + 1) {
            mBlockNumber = block;
            mDownloadOffset += Math.min(BLOCK_DATA_SIZE, mDownload.length - mDownloadOffset);
            if (mDownloadOffset >= mDownload.length) {
                endSession();
                notifyCommand(1);
            } else {
                sendBlock();
            }
        } else if (block == -1) {
            sendBlock();
        } else {
            endSession();
        }
    }

    /** One block: its data and CRC16 (low byte first), in 20-byte packets. */
    private void sendBlock() {
        int length = Math.min(BLOCK_DATA_SIZE, mDownload.length - mDownloadOffset);
        byte[] block = Arrays.copyOfRange(mDownload, mDownloadOffset, mDownloadOffset + length + 2);
        int crc = CRCUtil.calculateCrc16(Arrays.copyOf(block, length));
        block[length] = (byte) crc;
        block[length + 1] = (byte) (crc >> 8);
        sendPackets(block);
    }

    private void sendPackets(byte[] data) {
        ShadowWatchGatt link = mLink;
        for (int i = 0; i < data.length && link != null && mLink == link; i += PACKET_SIZE) {
            notifyPhone(UUID_PACKET, Arrays.copyOfRange(data, i, Math.min(i + PACKET_SIZE, data.length)));
            countPacket();
        }
    }

    private void countPacket() {
        if (mDropAfterPackets > 0 && --mDropAfterPackets == 0) {
            dropLink(mLink, GATT_CONN_TIMEOUT);
        }
    }

    private void notifyCommand(int status) {
        notifyPhone(UUID_COMMAND, new byte[]{(byte) status, 0, 0, 0});
    }

    /** Notifies the phone if it enabled notifications for the characteristic. */
    private boolean notifyPhone(UUID uuid, byte[] value) {
        ShadowWatchGatt link = mLink;
        if (link == null || !link.mConnected || link.mClosed || !mNotifying.contains(uuid)) {
            return false;
        }
        for (BluetoothGattService service : link.mServices) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                characteristic.setValue(value);
                callback(link).onCharacteristicChanged(link.getRealGatt(), characteristic);
                return true;
            }
        }
        return false;
    }

    private byte[] readFile(int key) {
        byte[] file = mFiles.get(key);
        if (file == null && key == key(FileTransferType.DEVICE_INFORMATION.intValue(),
                FileTransferNumber.DEVICE_INFORMATION.uintValue().intValue())) {
            // Made by the watch: bytes 2-9 give the start of the ephemeris it holds (year, month,
            // day, seconds into the day), copied from bytes 6-13 of that file's header.
            file = new byte[12];
            byte[] ephemeris = mFiles.get(key(FileTransferType.EPHEMERIS.intValue(),
                    FileTransferNumber.EPHEMERIS.uintValue().intValue()));
            if (ephemeris != null && ephemeris.length >= 14) {
                System.arraycopy(ephemeris, 6, file, 2, 8);
            }
        }
        return file;
    }

    // ---- REST over BLE ------------------------------------------------------------------------

    /**
     * A UIProd REST command names the request file the phone sent; the watch takes it, answers in
     * the response file and tells the phone on the sync characteristic.
     */
    private void onRestRequest(byte[] command) {
        int type = (command[0x12] & 0xFF) | (command[0x13] & 0xFF) << 8;
        int number = (command[0x10] & 0xFF) | (command[0x11] & 0xFF) << 8;
        byte[] request = mFiles.remove(key(type, number));
        byte[] response = request == null || mRefusesRest ? null : answerRest(request);
        if (response != null) {
            mFiles.put(key(FileTransferType.PROTOBUF.intValue(), FileTransferNumber.RESPONSE_PROTO_FILE.uintValue().intValue()), response);
        }
        byte[] state = new byte[20];
        state[0] = UIProdMessage.CODE;
        state[1] = UIProdMessage.CURRENT_VERSION;
        state[6] = UIProdMessage.UIProdCommand.UIPROD_COMMAND_REST_API.getValue();
        state[7] = (response != null ? UIResponseMessage.UIResponseState.UIRESPONSE_STATUS_COMPLETED
                : UIResponseMessage.UIResponseState.UIRESPONSE_STATUS_FAILED).getValue();
        // the request's sequence id (sent low byte first) comes back high byte first
        state[8] = command[3];
        state[9] = command[2];
        notifyPhone(CommsSetupGattService.UUID_CHARACTERISTIC_SYNC, state);
    }

    /** Serves /api/version, the settings (GET, PATCH merges, PUT replaces) and activity tracking. */
    private byte[] answerRest(byte[] requestFile) {
        Httpmessage.HttpMessage.Request request;
        try {
            Httpmessage.HttpMessage message = Httpmessage.HttpMessage.parseFrom(requestFile);
            request = message.wrapper.length == 2 && message.wrapper[1].getPacket() != null
                    && message.wrapper[1].getPacket().contents != null
                    ? message.wrapper[1].getPacket().contents.getRequest() : null;
        } catch (IOException e) {
            request = null;
        }
        if (request == null || request.url == null) {
            return null;
        }
        mRestRequests.add(methodName(request.method) + " " + request.url);
        String path = request.url.split("\\?")[0];
        Httpmessage.HttpMessage.Response response = new Httpmessage.HttpMessage.Response();
        response.status = 404;
        if (ApiVersionRequest.END_POINT.equals(path) && request.method == RequestPackager.REQUEST_METHOD_GET) {
            response.status = 200;
            response.setExtension(Apiversion.ApiVersion.response, apiVersion());
        } else if (REST_SETTINGS.equals(path)) {
            Settingsprotobufs.SettingsV1 body = request.getExtension(Settingsprotobufs.SettingsV1.request);
            if (request.method == RequestPackager.REQUEST_METHOD_PATCH && body != null) {
                // serialized messages merge when concatenated, later fields winning
                byte[] patch = MessageNano.toByteArray(body);
                byte[] merged = Arrays.copyOf(mSettings, mSettings.length + patch.length);
                System.arraycopy(patch, 0, merged, mSettings.length, patch.length);
                mSettings = merged;
            } else if (request.method == RequestPackager.REQUEST_METHOD_PUT && body != null) {
                mSettings = MessageNano.toByteArray(body);
            } else if (request.method != RequestPackager.REQUEST_METHOD_GET) {
                return restResponse(400, response);
            }
            response.status = 200;
            response.setExtension(Settingsprotobufs.SettingsV1.response, getSettings());
        } else if (REST_ACTIVITY_TRACKING.equals(path) && request.method == RequestPackager.REQUEST_METHOD_GET) {
            // the step buckets it would cache are already listed as files
            response.status = 200;
        }
        return restResponse(response.status, response);
    }

    private Apiversion.ApiVersion apiVersion() {
        Apiversion.ApiVersion version = new Apiversion.ApiVersion();
        version.deviceInfo = new Sportcommon.DeviceInfo();
        version.deviceInfo.serialNumber = mDeviceInformation[2];
        version.deviceInfo.hasSerialNumber = true;
        // the firmware version from the software revision, "major.minor.patch"
        String[] firmware = mDeviceInformation[4].split("\\.");
        version.deviceInfo.firmwareVer = new Sportcommon.FirmwareVer();
        version.deviceInfo.firmwareVer.major = Integer.parseInt(firmware[0]);
        version.deviceInfo.firmwareVer.minor = Integer.parseInt(firmware[1]);
        version.deviceInfo.firmwareVer.patch = Integer.parseInt(firmware[2]);
        version.deviceInfo.firmwareVer.hasMajor = true;
        version.deviceInfo.firmwareVer.hasMinor = true;
        version.deviceInfo.firmwareVer.hasPatch = true;
        version.deviceInfo.firmwareVer.build = new Sportcommon.FirmwareBuild();
        version.api = new Apiversion.ApiVersion.Api();
        version.api.version = 1;
        version.api.hasVersion = true;
        version.api.endpoints = new Apiversion.ApiVersion.Api.Endpoint[]{
                endpoint(ENDPOINT_SETTINGS, REST_SETTINGS), endpoint(ENDPOINT_ACTIVITY_TRACKING, REST_ACTIVITY_TRACKING)};
        return version;
    }

    private static Apiversion.ApiVersion.Api.Endpoint endpoint(int type, String url) {
        Apiversion.ApiVersion.Api.Endpoint endpoint = new Apiversion.ApiVersion.Api.Endpoint();
        endpoint.endpointType = type;
        endpoint.hasEndpointType = true;
        endpoint.endpoint = url;
        endpoint.hasEndpoint = true;
        return endpoint;
    }

    private static byte[] restResponse(int status, Httpmessage.HttpMessage.Response response) {
        response.status = status;
        Httpmessage.HttpMessage message = new Httpmessage.HttpMessage();
        message.wrapper = new Httpmessage.HttpMessage.PacketWrapper[]{
                new Httpmessage.HttpMessage.PacketWrapper(), new Httpmessage.HttpMessage.PacketWrapper()};
        Basicmessage.BasicMessage.ReSyncPacket reSync = new Basicmessage.BasicMessage.ReSyncPacket();
        reSync.reSyncWord = 0x1234DAEB;
        reSync.messageTypeVersion = RequestPackager.getMessageTypeVersion(2, 1);
        message.wrapper[0].setReSyncPacket(reSync);
        Httpmessage.HttpMessage.Packet packet = new Httpmessage.HttpMessage.Packet();
        packet.contents = new Httpmessage.HttpMessage.Contents();
        packet.contents.setResponse(response);
        message.wrapper[1].setPacket(packet);
        return MessageNano.toByteArray(message);
    }

    private static String methodName(int method) {
        switch (method) {
            case RequestPackager.REQUEST_METHOD_GET:
                return "GET";
            case RequestPackager.REQUEST_METHOD_PUT:
                return "PUT";
            case RequestPackager.REQUEST_METHOD_PATCH:
                return "PATCH";
            case RequestPackager.REQUEST_METHOD_POST:
                return "POST";
            default:
                return Integer.toString(method);
        }
    }

    private void startTransfer(FileTransferCommand command, int key) {
        mCommand = command;
        mKey = key;
        mBlockNumber = 0;
    }

    private boolean isUpload() {
        return mCommand == FileTransferCommand.SEND_TO_WATCH || mCommand == FileTransferCommand.SEND_TO_WATCH_RECOVERABLE;
    }

    private void endSession() {
        mCommand = null;
        mUpload = null;
        mBlock = null;
        mDownload = null;
    }

    private void dropLink(ShadowWatchGatt link, int status) {
        if (link == null || !link.mConnected) {
            return;
        }
        link.mConnected = false;
        if (mLink == link) {
            mLink = null;
            endSession();
            mNotifying.clear();
        }
        if (!link.mClosed) {
            callback(link).onConnectionStateChange(link.getRealGatt(), status, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void broadcastBondState(int state, int previous) {
        ((ShadowWatchDevice) Shadow.extract(mDevice)).setBondState(state);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        // The bond state broadcast is sent from the test's own application. On a device the system
        // sends ACTION_BOND_STATE_CHANGED, and apps cannot send it.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static BluetoothGattCallback callback(ShadowWatchGatt link) {
        return link.getGattCallback();
    }

    private void onRadio(final Runnable task, long delayMillis) {
        if (mRadio.isShutdown()) {
            return;
        }
        mRadio.schedule(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("StandInWatch " + mAddress + ": radio task failed");
                t.printStackTrace();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static int key(int type, int number) {
        return (type & 0xFF) << 16 | (number & 0xFFFF);
    }

    private static int le32(byte[] value, int offset) {
        return ByteBuffer.wrap(value, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] le32(long value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
    }

    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
