/*
 * Receives a link's outcome from BleGattConnection: success after service discovery, failure if
 * the link drops before that, and disconnect after success.
 */
package app.ble.sdk.client.callback;

import app.ble.sdk.client.exception.BleOperationException;

import android.bluetooth.BluetoothGatt;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

public abstract class BaseConnectCallback {
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onConnectFail(BleDevice bleDevice, BleOperationException e);

    public abstract void onDisconnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status);
}
