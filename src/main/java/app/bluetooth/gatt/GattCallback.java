/*
 * Receives Android GATT events for one connection and routes them to the controller behind the
 * GattListener it was built with. Most handlers cast that listener to ControllerCallback and reach
 * its controller field. Connection changes become onConnected or controller state codes, discovery
 * results become onServicesDiscovered or state 3, notification payloads go to the controller's
 * characteristicCallback, and RSSI readings go to onRssi. Write, read and descriptor completions
 * are only logged.
 */
package app.bluetooth.gatt;

import app.bluetooth.controller.GattController.ControllerCallback;
import app.ble.connect.CharacteristicCallback;
import app.bluetooth.listener.GattListener;
import app.ble.sdk.log.BleLogger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Objects;

public class GattCallback extends BluetoothGattCallback {
    /**
     * Stored as given; onConnectionStateChange checks it for null, while the discovery,
     * notification and RSSI handlers cast and use it directly, so for those events it must be a
     * non-null ControllerCallback.
     */
    public final GattListener listener;
    public GattCallback(final GattListener gattListener) {
        super();
                                BroadcastReceiver receiver = new BroadcastReceiver() {
                                    public void onReceive(Context context, Intent intent) {
                                        // log points here only take the logger's lock
                                        synchronized (BleLogger.getInstance()) {
                                        }
                                        Bundle bundle = intent.getExtras();
                                        Object[] keyNames = Objects.requireNonNull(bundle).keySet().toArray();
                                        // 显示所有收到的消息及其细节
                                        for (int i = 0; i < Objects.requireNonNull(keyNames).length; i++) {
                                            String keyName = Arrays.toString(keyNames);
                                            String message = keyName + bundle.get(keyName);
                                            synchronized (BleLogger.getInstance()) {
                                            }
                                        }
                                        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {// 找到设备
                                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                            if (device.getBondState() == BluetoothDevice.BOND_NONE) {// 若未匹配
                                                String message = "   未配对|" + device.getName() + "|" + device.getAddress();
                                                synchronized (BleLogger.getInstance()) {
                                                }
                                            }

                                        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) { // 状态改变广播
                                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                            switch (device.getBondState()) {
                                                case BluetoothDevice.BOND_BONDING:// 正在配对
                                                    BleLogger.getInstance().log();// 正在配对
                                                    break;
                                                case BluetoothDevice.BOND_BONDED:// 配对结束
                                                    BleLogger.getInstance().log();// 配对成功
                                                    break;
                                                case BluetoothDevice.BOND_NONE:// 取消配对/未配对
                                                    synchronized (BleLogger.getInstance()) {// 取消配对
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                };
        listener = gattListener;
        BleLogger logger = BleLogger.getInstance();
        String message = "mGattCallback : " + gattListener;
        logger.log();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        super.onConnectionStateChange(bluetoothGatt, status, newState);
        String message = "onConnectionStateChange...status:" + status + "...newState:" + newState;
        synchronized (BleLogger.getInstance()) {
        }
        // Without a listener the event is dropped after logging, before any of the casts below.
        if (listener == null) {
            synchronized (BleLogger.getInstance()) {
            }
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A connected event with a non-success status skips this return and leaves the whole
            // else-if chain, reaching the final setState(3); for example newState 2 with status 8
            // ends in state 3.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ((ControllerCallback) listener).onConnected();
                return;
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ((ControllerCallback) listener).controller.setState(3);
            ((ControllerCallback) listener).controller.setState(-4);
            // On a disconnect the controller is given 3 and then -4, in that order, so -4 is the
            // state left in place.
            return;
        } else if ((newState == 133) || (status == 133)) {
            // Reached only for states other than connected and disconnected, such as newState 1
            // with status 133; a 133 status on a connected or disconnected event is handled by the
            // branches above instead. Copying status into newState makes that example report "is
            // 133 ? : 133".
            if (status == 133) {
                newState = status;
            }
            // The 133 case is passed to the controller's listener as text through
            // tabletBatteryLevelCallback, and no state code is set on this path.
            if (((ControllerCallback) listener).controller.getListener() != null) {
                ((ControllerCallback) listener).controller.getListener().tabletBatteryLevelCallback("is 133 ? : " + newState);
            }else {
                synchronized (BleLogger.getInstance()) {
                }
            }
            return;
        }
        ((ControllerCallback) listener).controller.setState(3);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        String message = "onServicesDiscovered...status:" + status;
        synchronized (BleLogger.getInstance()) {
        }
        // Any non-success status moves the controller to state 3; on success neither gatt nor
        // status is passed on to onServicesDiscovered.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            ((ControllerCallback) listener).onServicesDiscovered();
        } else {
            ((ControllerCallback) listener).controller.setState(3);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        String message = "onCharacteristicWrite characteristic : " + characteristic.getUuid();
        synchronized (BleLogger.getInstance()) {
        }
        // Logged with the characteristic's current value whatever the status; the status is
        // neither checked nor forwarded.
        logCharacteristic(characteristic, "onCharacteristicWrite");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String message = "onCharacteristicRead characteristic : " + characteristic.getUuid();
        synchronized (BleLogger.getInstance()) {
        }
        // Read results go only to the log, and status is ignored, so a failed read is logged the
        // same way as a successful one.
        logCharacteristic(characteristic, "onCharacteristicRead");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the status is logged; the descriptor and its UUID are not inspected, and nothing
        // reaches the listener.
        String message = "onDescriptorWrite status : " + status;
        synchronized (BleLogger.getInstance()) {
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String message = "onCharacteristicChanged uuid : " + characteristic.getUuid();
        synchronized (BleLogger.getInstance()) {
        }
        // The callback is looked up on the controller at every notification, so it can be set or
        // replaced between events; while it is null the payload is dropped after logging.
        CharacteristicCallback characteristicCallback = ((ControllerCallback) listener).controller.characteristicCallback;
        if (characteristicCallback == null) {
            synchronized (BleLogger.getInstance()) {
            }
        } else {
            // Delivery holds the callback's monitor, so payloads handed to the same callback
            // object are delivered one at a time and never overlap other code synchronized on it.
            synchronized (characteristicCallback) {
                characteristicCallback.onDataReceived(characteristic.getValue());
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The reading goes on to onRssi before logging, with its status unchecked, so failed reads
        // are forwarded too.
        super.onReadRemoteRssi(gatt, rssi, status);
        ((ControllerCallback) listener).onRssi(rssi, status);
        String message = "rssi : " + rssi + ", status : " + status;
        synchronized (BleLogger.getInstance()) {
        }
    }

    /**
     * Formats the characteristic's current value as hex with BleLogger.toHex, tagged with the
     * callback name passed by the write and read handlers.
     */
    public final void logCharacteristic(BluetoothGattCharacteristic characteristic, String callbackType) {
        byte[] data = characteristic.getValue();
        BleLogger logger = BleLogger.getInstance();
        String message = "data : " + BleLogger.toHex(data) + "," + "callbackType : " + callbackType;
        synchronized (logger) {
        }
    }
}
