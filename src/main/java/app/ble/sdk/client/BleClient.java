/*
 * Keeps one process-wide instance whose connectionManager holds every live link by device address.
 * connect wraps the device in a BleGattConnection and opens the GATT link with that connection's
 * callback; the callback, not connect, adds the link to the registry once it comes up. runTask
 * then subscribes on a registered link, so it only succeeds after the link is up and its services
 * are discovered.
 */
package app.ble.sdk.client;

import app.ble.sdk.client.bluetooth.BleConnectionManager;
import app.ble.sdk.client.bluetooth.BleGattConnection;
import app.ble.sdk.client.callback.BaseConnectCallback;
import app.ble.sdk.client.callback.BaseDataCallback;
import app.ble.sdk.client.exception.BleMessageException;
import app.bluetooth.gatt.BleUuids;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import java.util.UUID;

/**
 * Opens links to devices and subscribes to their characteristics.
 */
public final class BleClient {
    private static final BleClient INSTANCE = new BleClient();

    public final BleConnectionManager connectionManager = new BleConnectionManager();

    public static BleClient getInstance() {
        return INSTANCE;
    }

    public BluetoothGatt connect(Context context, BleDevice bleDevice, BaseConnectCallback callback) {
        BleGattConnection connection = new BleGattConnection(bleDevice, callback, connectionManager);
        // autoConnect is false and the LE transport is forced; the returned BluetoothGatt goes to
        // the caller, while the connection keeps the one its callbacks deliver.
        return bleDevice.device.connectGatt(context, false, connection.gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Subscribes to the characteristic: the 0x2902 descriptor write's result goes to onNotifySuccess
     * or onNotifyError, and each later value of the characteristic to onNotifyData.
     */
    public void runTask(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BaseDataCallback callback) {
        BleGattConnection connection = connectionManager.getConnection(bleDevice);
        if (connection == null) {
            callback.onNotifyError(new BleMessageException("This device not connect!"));
            return;
        }
        BluetoothGatt gatt = connection.gatt;
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        // A missing service and a missing characteristic both give the same "no characteristic"
        // error.
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null) {
            callback.onNotifyError(new BleMessageException("no characteristic " + characteristicUuid));
            return;
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyError(new BleMessageException("setCharacteristicNotification refused: " + characteristicUuid));
            return;
        }
        // The callback is registered before the descriptor write so that onDescriptorWrite can
        // find it; entries are keyed by characteristic UUID, so a second subscription to the same
        // characteristic replaces the first callback.
        connection.dataCallbacks.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CCC_UUID);
        // Indication wins when the characteristic has the indicate property; for example, a
        // characteristic offering both notify and indicate gets ENABLE_INDICATION_VALUE.
        descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            callback.onNotifyError(new BleMessageException("descriptor write refused: " + characteristicUuid));
        }
    }
}
