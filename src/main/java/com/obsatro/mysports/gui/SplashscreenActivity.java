/*
 * Opens the home screen when the inherited onBleAvailable callback fires.
 */
package com.obsatro.mysports.gui;

public class SplashscreenActivity extends AbstractSplashscreenActivity {

    private final static String TAG = "SplashscreenActivity";

    @Override
    protected void onBleAvailable() {
        startHomeActivity();
    }
}
