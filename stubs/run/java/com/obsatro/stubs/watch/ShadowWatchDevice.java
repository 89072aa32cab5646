/*
 * Stand-in for the phone's bonding with a watch (a Robolectric shadow of BluetoothDevice), because
 * Robolectric's createBond only flips a field and sends no ACTION_BOND_STATE_CHANGED. For the
 * address of a StandInWatch, createBond goes BONDING and then BONDED (or back to NONE when the
 * watch refuses), adds the watch to the adapter's bonded set and broadcasts each step.
 */
package com.obsatro.stubs.watch;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowWatchDevice extends ShadowBluetoothDevice {

    @RealObject
    BluetoothDevice mDevice;

    @Implementation
    @Override
    protected boolean createBond() {
        StandInWatch watch = StandInWatch.forAddress(mDevice.getAddress());
        if (watch == null) {
            return super.createBond();
        }
        if (getBondState() != BluetoothDevice.BOND_NONE) {
            return false;
        }
        watch.bond();
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        StandInWatch watch = StandInWatch.forAddress(mDevice.getAddress());
        if (watch == null) {
            return super.removeBond();
        }
        watch.setBonded(false);
        return true;
    }
}
