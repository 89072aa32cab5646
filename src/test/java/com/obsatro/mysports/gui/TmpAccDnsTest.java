package com.obsatro.mysports.gui;
import com.obsatro.stubs.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
@RunWith(RobolectricTestRunner.class)
public class TmpAccDnsTest {
    @Test
    public void t() {
        ShadowLog.stream = System.out;
        AppHarness.start();
        AppHarness.settle(2000);
    }
}
