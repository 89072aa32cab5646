/*
 * Stand-in for the phone's Bluetooth stack on the GATT client side (a Robolectric shadow of
 * BluetoothGatt), because Robolectric's own shadow answers every call at once on the caller's
 * thread and has no peer. This one hands each call to the StandInWatch with the device's address,
 * which answers later on its own radio thread, as the real stack does. List it, with
 * ShadowWatchDevice, in @Config(shadows = ...).
 */
package com.obsatro.stubs.watch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothGatt.class)
public class ShadowWatchGatt extends ShadowBluetoothGatt {

    @RealObject
    BluetoothGatt mGatt;

    /** Client-side copies of the watch's services, filled by discovery. */
    final List<BluetoothGattService> mServices = new CopyOnWriteArrayList<>();
    volatile boolean mConnecting;
    volatile boolean mConnected;
    volatile boolean mClosed;
    /**
     * Set once a stand-in watch has had this GATT. When that watch is gone (an earlier test's, or
     * one that a process start stopped), the GATT is a dead link: its calls fail and nothing calls
     * back. Robolectric's shadow would call back at once on the caller's thread, and on the GATT
     * callback's own dispatch thread that waits for itself.
     */
    private volatile boolean mHadWatch;

    private StandInWatch watch() {
        StandInWatch watch = StandInWatch.forAddress(mGatt.getDevice().getAddress());
        mHadWatch |= watch != null;
        return watch;
    }

    @Implementation
    @Override
    protected boolean connect() {
        StandInWatch watch = watch();
        if (watch == null) {
            return !mHadWatch && super.connect();
        }
        watch.connect(this);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        StandInWatch watch = watch();
        if (watch == null) {
            if (!mHadWatch) {
                super.disconnect();
            }
        } else {
            watch.disconnect(this);
        }
    }

    @Implementation
    @Override
    protected void close() {
        mClosed = true;
        StandInWatch watch = watch();
        if (watch != null) {
            watch.closed(this);
        }
        super.close();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        StandInWatch watch = watch();
        if (watch == null) {
            return !mHadWatch && super.discoverServices();
        }
        return mConnected && watch.discoverServices(this);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return watch() == null ? super.getServices() : new ArrayList<>(mServices);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (watch() == null) {
            return super.getService(uuid);
        }
        for (BluetoothGattService service : mServices) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Only the local routing; the watch sends nothing until the descriptor is written.
        return watch() == null ? super.setCharacteristicNotification(characteristic, enable) : characteristic != null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInWatch watch = watch();
        if (watch == null) {
            return !mHadWatch && super.readCharacteristic(characteristic);
        }
        return mConnected && watch.read(this, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInWatch watch = watch();
        if (watch == null) {
            return !mHadWatch && super.writeCharacteristic(characteristic);
        }
        // The value is taken now, as the stack does, not when the watch gets to it.
        byte[] value = characteristic.getValue();
        return mConnected && value != null && watch.write(this, characteristic, value.clone());
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        StandInWatch watch = watch();
        if (watch == null) {
            return !mHadWatch && super.writeDescriptor(descriptor);
        }
        byte[] value = descriptor.getValue();
        return mConnected && value != null && watch.writeDescriptor(this, descriptor, value.clone());
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        StandInWatch watch = watch();
        if (watch == null) {
            return !mHadWatch && super.readRemoteRssi();
        }
        return mConnected && watch.readRssi(this);
    }

    BluetoothGatt getRealGatt() {
        return mGatt;
    }
}
