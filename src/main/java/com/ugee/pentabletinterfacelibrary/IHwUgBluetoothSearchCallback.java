package com.ugee.pentabletinterfacelibrary;

import android.bluetooth.BluetoothDevice;

/**
 * Implemented by the app: hears a search start, each tablet found, and the search end.
 */
public interface IHwUgBluetoothSearchCallback {
    void scanStart();

    void scanEnd();

    void onGetBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
}
