/*
 * Starts device initialization once a GATT connection succeeds and reports disconnection to the
 * owner session's listener. On success it looks up the service and its notify characteristic on
 * the owner's GATT handle and hands an InitTask to the BLE client, which continues the setup
 * chain. Connection failures are only logged.
 */
package app.ble.connect;

import app.bluetooth.gatt.BleUuids;
import app.ble.sdk.client.BleClient;
import app.ble.sdk.client.callback.BaseConnectCallback;
import app.ble.sdk.client.exception.BleOperationException;
import app.ble.sdk.log.BleLogger;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

public class GattConnectCallback extends BaseConnectCallback {
    /**
     * Session whose listener, GATT handle, commands and data handler the whole init chain reaches
     * through this callback.
     */
    public final ConnectSession owner;

    public GattConnectCallback(ConnectSession owner) {
        this.owner = owner;
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // Both the listener and the GATT handle must be set on the owner; otherwise nothing is
        // started and only a log line is written.
        if (this.owner.listener != null && this.owner.gatt != null) {
            BluetoothGattService service = this.owner.gatt.getService(BleUuids.SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.NOTIFY_UUID);
                BleLogger.getInstance().print("initBle onConnectSuccess characteristic : "
                        + characteristic + ",service : " + service);
                // InitTask receives the notify results for this characteristic and then writes the
                // init command.
                BleClient.getInstance().runTask(bleDevice, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), new InitTask(this, service, bleDevice, characteristic));
                return;
            }
            BleLogger.getInstance().print("--service == null");
            return;
        }
        BleLogger.getInstance().print("--mGattCallback == null");
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleOperationException e) {
        BleLogger.getInstance().print("initBle onConnectFail exception : " + e.toString());
    }

    @Override
    public void onDisconnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        BleLogger.getInstance().print("initBle onDisConnected status ： " + status);
        ScanListener scanListener = owner.listener;
        if (scanListener != null) {
            // Passes state code 3 to the listener on every disconnect, whatever the value of
            // isActive.
            scanListener.onStateChanged(3);
        } else {
            BleLogger.getInstance().print("--connected = true mGattCallback == null");
        }
    }
}
