/*
 * Handles the outcome of writing the init command. Each progress report marks the owner session
 * busy and starts enabling notifications on the read characteristic of the same service, handing
 * off to NotifyEnableCallback. Write errors are only logged.
 */
package app.ble.connect;

import app.bluetooth.gatt.BleUuids;
import app.ble.sdk.client.BleClient;
import app.ble.sdk.client.callback.BaseWriteCallback;
import app.ble.sdk.client.exception.BleOperationException;
import app.ble.sdk.client.utils.HexUtils;
import app.ble.sdk.log.BleLogger;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class WriteCallback extends BaseWriteCallback {
    public final InitTask task;

    public WriteCallback(InitTask task) {
        this.task = task;
    }

    @Override
    public void onWriteProgress(int current, int total, byte[] justWrite) {
        BleLogger.getInstance().print("initBle write success, current: " + current + " total: " + total + " justWrite: " + HexUtils.toHex(justWrite, true));
        task.connectCallback.owner.busy = true;

        BluetoothGattService service = task.service;
        UUID uuid = service.getCharacteristic(BleUuids.READ_UUID).getUuid();

        NotifyEnableCallback callback = new NotifyEnableCallback(this);
        // Each progress call starts its own notification task on the read characteristic.
        BleClient.getInstance().runTask(task.device, task.characteristic.getService().getUuid().toString(), uuid.toString(), callback);
    }

    @Override
    public void onWriteError(BleOperationException e) {
        BleLogger.getInstance().print("initBle write error: " + e.toString());
    }
}
