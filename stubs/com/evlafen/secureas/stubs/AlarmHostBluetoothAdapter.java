/*
 * Stand-in for the phone's Bluetooth adapter: switched on, and an LE scan finds the alarm host
 * stand-in (AlarmHost), whose device connects to it.
 */
package com.evlafen.secureas.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Every scan reports this one device, whatever serviceUuids asks for, with a fixed signal strength
 * of -60 and an empty scan record, unlike a real scan.
 */
@Implements(BluetoothAdapter.class)
public class AlarmHostBluetoothAdapter extends ShadowBluetoothAdapter {

    public AlarmHostBluetoothAdapter() {
        setState(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected synchronized BluetoothDevice getRemoteDevice(String address) {
        BluetoothDevice device = super.getRemoteDevice(address);
        if (AlarmHost.ADDRESS.equalsIgnoreCase(address)) {
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(AlarmHost.NAME);
            shadow.setGattConnectionInterceptor(AlarmHost.get());
        }
        return device;
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        final BluetoothDevice device = getRemoteDevice(AlarmHost.ADDRESS);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(device, -60, new byte[0]);
                }
            }
        });
        return started;
    }
}
