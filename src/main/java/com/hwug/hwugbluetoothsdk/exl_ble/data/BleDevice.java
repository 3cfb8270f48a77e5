package com.hwug.hwugbluetoothsdk.exl_ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device that a scan found, with the rssi and scan record it was seen with. Its address keys the
 * connections.
 */
public class BleDevice {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getAddress() {
        return device.getAddress();
    }
}
