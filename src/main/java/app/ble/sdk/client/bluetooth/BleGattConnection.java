/*
 * Tracks one device's link and routes the Android GATT callbacks for it. When the link comes up,
 * it joins the manager's registry and starts service discovery; a successful discovery marks it
 * connected and reports onConnectSuccess. On disconnect it leaves the registry and reports
 * onDisconnected or onConnectFail, depending on whether discovery had succeeded. Descriptor,
 * notification and write results go to callbacks looked up by characteristic UUID in the two maps.
 */
package app.ble.sdk.client.bluetooth;

import app.ble.sdk.client.callback.BaseConnectCallback;
import app.ble.sdk.client.callback.BaseDataCallback;
import app.ble.sdk.client.callback.BaseWriteCallback;
import app.ble.sdk.client.exception.BleOperationException;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One device's link. Once up it discovers services and then reports onConnectSuccess; descriptor
 * writes, notifications and characteristic writes go to the callback registered for that
 * characteristic.
 */
public final class BleGattConnection {
    public final BleDevice device;
    public final BaseConnectCallback connectCallback;
    public final BleConnectionManager manager;
    /**
     * Holds one data callback per characteristic UUID; BleClient.runTask fills it and the GATT
     * callbacks below read it.
     */
    public final Map<UUID, BaseDataCallback> dataCallbacks = Collections.synchronizedMap(new HashMap<>());
    public final Map<UUID, BaseWriteCallback> writeCallbacks = Collections.synchronizedMap(new HashMap<>());
    public volatile BluetoothGatt gatt;
    /**
     * True only after a successful service discovery; it decides whether a later disconnect counts
     * as a lost link or a failed connect.
     */
    public volatile boolean connected;

    public BleGattConnection(BleDevice device, BaseConnectCallback connectCallback, BleConnectionManager manager) {
        this.device = device;
        this.connectCallback = connectCallback;
        this.manager = manager;
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is registered before discovery, so getConnection already finds it while
                // its services are still unknown.
                manager.connections.put(device.getAddress(), BleGattConnection.this);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                manager.connections.remove(device.getAddress());
                if (connected) {
                    connected = false;
                    connectCallback.onDisconnected(false, device, g, status);
                } else {
                    // For example, a drop with status 133 before discovery gives the message
                    // "connect failed, status 133".
                    connectCallback.onConnectFail(device, new BleOperationException("connect failed, status " + status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery reports nothing; connected stays false, so the link's eventual
            // disconnect reports onConnectFail.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                connectCallback.onConnectSuccess(device, g, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes for characteristics that were not subscribed through runTask are
            // ignored.
            BaseDataCallback callback = dataCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onNotifySuccess();
            } else {
                callback.onNotifyError(new BleOperationException("descriptor write failed, status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            BaseDataCallback callback = dataCallbacks.get(characteristic.getUuid());
            if (callback != null) {
                callback.onNotifyData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BaseWriteCallback callback = writeCallbacks.get(characteristic.getUuid());
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A single write is reported as packet 1 of 1, carrying the value the
                // characteristic now holds.
                callback.onWriteProgress(1, 1, characteristic.getValue());
            } else {
                callback.onWriteError(new BleOperationException("write failed, status " + status));
            }
        }
    };
}
