package com.obsatro.mysports.gui.fragment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.R;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class PairingFragmentTest {

    @Test
    public void golfWatchIsScannedConnectedAndRegistered() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHarness.start();
        AppHarness.web().addAccount("a@example.com", "secret1");
        MySportsSharedPreferences.setUserAuthorizationToken(AppHarness.web().issueToken("a@example.com"));
        MySportsSharedPreferences.setUserAuthorizationScheme("Bearer");
        Application app = AppHarness.restart();
        StandInWatch watch = StandInWatch.golfWatch();
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<SportsWatchService> service = Robolectric.buildService(SportsWatchService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class),
                service.get().onBind(new Intent()));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppHarness.settle(200);
        home.findViewById(R.id.bluetooth_button).performClick();
        watch.advertise();
        AppHarness.settle(200);
        ListView list = (ListView) home.findViewById(R.id.watch_list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).clickFirstItemContainingText("Golf Watch");
        StandInWatch.await(30000, () -> {
            BleDevice.BleDeviceConnectionStateChanged s = EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
            return s != null && s.newState == BleDevice.BleDeviceConnectionState.READY;
        });
        AppHarness.settle(3000);
        System.out.println("ADDR " + BleSharedPreferences.getCurrentWatchAddress());
    }
}
