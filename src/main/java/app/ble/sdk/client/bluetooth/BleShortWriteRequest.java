/*
 * Performs one characteristic write on an open connection. withUuids sets the service and returns
 * this for chaining, and write looks the characteristic up, registers the callback and hands the
 * value to the GATT object. The result arrives later through
 * BleGattConnection.onCharacteristicWrite.
 */
package app.ble.sdk.client.bluetooth;

import app.ble.sdk.client.callback.BaseWriteCallback;
import app.ble.sdk.client.exception.BleOperationException;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One characteristic write; its result goes to onWriteProgress(1, 1, data) or onWriteError.
 */
public final class BleShortWriteRequest {
    public final BleGattConnection connection;
    public String serviceUuid;
    public String writeUuid;

    public BleShortWriteRequest(BleGattConnection connection) {
        this.connection = connection;
    }

    public BleShortWriteRequest withUuids(String serviceUuid, String writeUuid) {
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        return this;
    }

    /**
     * Writes data to the characteristic uuid of the service; a null callback hears nothing.
     */
    public void write(byte[] data, BaseWriteCallback callback, String uuid) {
        // The uuid argument, not the writeUuid field, picks the characteristic; both connection
        // and its gatt must already be set.
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) {
            if (callback != null) {
                callback.onWriteError(new BleOperationException("no characteristic " + uuid));
            }
            return;
        }
        // The callback is registered even when it is null, which replaces any earlier callback for
        // this characteristic, so a later result for it is dropped.
        connection.writeCallbacks.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic) && callback != null) {
            callback.onWriteError(new BleOperationException("write refused: " + uuid));
        }
    }
}
