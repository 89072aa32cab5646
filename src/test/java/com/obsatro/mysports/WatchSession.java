package com.obsatro.mysports;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: a signed in user whose watch (the watch stand-in) was paired and registered to
 * the account in an earlier session, on a phone with storage, as the app keeps them. Tests using
 * it need @Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class}).
 */
public final class WatchSession {

    public static final String EMAIL = "runner@example.com";
    private static final int PIN = 246810;
    private static final String PREFERENCES = "<preferences><watchName>Mine</watchName>"
            + "<MySportsAuthToken>0</MySportsAuthToken><MySportsTokenSecret>0</MySportsTokenSecret></preferences>";

    public final Application app;
    public final WebServiceStandIn web;
    public final StandInWatch watch;
    public final String serial;
    public HomeActivity home;


    /** A band (hardware revision 3001, V2 with a PIN). */
    public static WatchSession band() {
        return new WatchSession(StandInWatch.band(), BleDevice.WatchBluetoothType.V2, "BD0000003001", "3001");
    }

    /** A first sports watch whose hardware revision is a name (V1, no PIN). */
    public static WatchSession namedSportsWatch() {
        BleDevice.WatchBluetoothType v1 = BleDevice.WatchBluetoothType.V1;
        return new WatchSession(new StandInWatch("E4:04:39:00:00:05", "Sports Watch", v1), v1, "SW0000000005", "Berlin");
    }

    private WatchSession(StandInWatch standIn, BleDevice.WatchBluetoothType type, String serialNumber, String hardwareRevision) {
        AppHarness.start();
        web = AppHarness.web();
        serial = serialNumber;
        AppHarness.storeSignedIn(EMAIL, "secret123");
        int pin = type == BleDevice.WatchBluetoothType.V2 ? PIN : 0;
        watch = standIn.setDeviceInformation("Watch", serial, "1.2.3", hardwareRevision).setPin(pin).setPairing(false).setBonded(true);
        String[] device = web.addDevice(EMAIL, serial);
        String prefs = SportsWatchPreferencesHelper.getPatchedPreferencesWithNewTokens(PREFERENCES, device[0], device[1], serial);
        watch.putFile(FileTransferType.PREFERENCES.intValue(), 0, prefs.getBytes(StandardCharsets.UTF_8));
        BleSharedPreferences.addPairedWatch(watch.getAddress(), type, pin);
        BleSharedPreferences.setCurrentWatchSerialNumber(serial);
        BleSharedPreferences.setCurrentWatchPreferences(prefs);
        DeviceInformationObject dio = new DeviceInformationObject();
        dio.setModelNumber("Watch");
        dio.setSerialNumber(serial);
        dio.setSoftwareRevision("1.2.3");
        dio.setHardwareRevision(hardwareRevision);
        BleSharedPreferences.setCurrentWatchDeviceInformation(dio);
        AppHarness.mountStorage();
        app = AppHarness.restart();
    }

    /**
     * Opens Home as the app does once the watch's device information has been read (a connection
     * posts it sticky; this golf-only build drops other watches that connect on the pairing
     * page), which shows the Activities page; the watch service is bound and looks for the watch.
     */
    public HomeActivity openHome() {
        DeviceInformationObject dio = BleSharedPreferences.getCurrentWatchDeviceInformation();
        EventBus.getDefault().postSticky(dio);
        EventBus.getDefault().postSticky(dio.getWatchDeviceType());
        SportsWatchService service = Robolectric.buildService(SportsWatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class),
                service.onBind(new Intent()));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return home;
    }

    /** Lets the watch advertise once the service scans, and waits until it is connected and ready (or syncing). */
    public void connectWatch() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        StandInWatch.await(10000, () -> !adapter.getLeScanCallbacks().isEmpty());
        watch.advertise();
        StandInWatch.await(30000, () -> {
            BleDevice.BleDeviceConnectionStateChanged state =
                    EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
            return state != null && EnumSet.of(BleDevice.BleDeviceConnectionState.READY,
                    BleDevice.BleDeviceConnectionState.COMMUNICATING, BleDevice.BleDeviceConnectionState.IDLE).contains(state.newState);
        });
    }

    /** The Activities list laid out on a tall screen. */
    public RecyclerView activities() {
        RecyclerView list = home.findViewById(R.id.workout_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        return list;
    }

    /** Drags the Activities row at the position to the left, as a finger would, uncovering its buttons. */
    public View swipeOpen(int position) {
        RecyclerView list = activities();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 440, y, 0));
        for (int x = 420; x >= 40; x -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 40, y, 0));
        return row;
    }

    /** The texts shown below the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        addTexts(view, texts);
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A week of tracking from Monday as the web service lists it, one value a day (null: none). */
    public static String trackingWeek(LocalDate monday, long[] steps, Double[] fat, Double[] muscle) {
        String zeros = "[0,0,0,0,0,0,0]";
        return "{\"activity_type_id_tt\":100,\"start_datetime\":\"" + monday + "T00:00:00+0000\",\"aggregates\":{"
                + "\"steps_daily\":" + Arrays.toString(steps) + ",\"distance_daily\":" + zeros + ",\"active_time_daily\":"
                + zeros + ",\"metabolic_energy_daily\":" + zeros + ",\"muscle_daily\":" + Arrays.toString(muscle)
                + ",\"fat_daily\":" + Arrays.toString(fat) + "}}";
    }

    /** Opens Home's menu and picks the item. */
    public void menu(int itemId) {
        AppHarness.pickMenuItem(home, itemId);
        ShadowLooper.idleMainLooper();
    }

    /** A workout as the web service lists it (its links are set by the server). */
    public static String workout(int type, String start, int metres, int seconds) {
        return "{\"activity_type_id_tt\":" + type + ",\"start_datetime\":\"" + start
                + "\",\"aggregates\":{\"distance_total\":" + metres + ",\"active_time_total\":" + seconds + "}}";
    }
}
