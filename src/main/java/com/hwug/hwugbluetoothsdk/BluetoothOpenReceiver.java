/*
 * Updates the static flag bluetoothOpen on each adapter state broadcast.
 */
package com.hwug.hwugbluetoothsdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps bluetoothOpen equal to whether Bluetooth is on.
 */
public class BluetoothOpenReceiver extends BroadcastReceiver {
    public static volatile boolean bluetoothOpen;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // Only STATE_ON gives true. Turning on, turning off, off, and a missing extra (which
            // reads as ERROR) all give false.
            bluetoothOpen = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON;
        }
    }
}
