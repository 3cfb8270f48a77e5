/*
 * Opens a link by address on the direct GATT path and reports its states to the ScanListener.
 * connect registers a BluetoothOpenReceiver once, sets itself as the manager's listener and starts
 * the connect with a GattCallback that wraps a ControllerCallback. ControllerCallback starts
 * service discovery on connect and subscribes to the notify characteristic once services are
 * found, then reports state 2. It also keeps each successful RSSI reading.
 */
package app.bluetooth.controller;

import app.ble.connect.CharacteristicCallback;
import app.ble.connect.ScanListener;
import app.bluetooth.gatt.BleUuids;
import app.bluetooth.gatt.GattCallback;
import app.bluetooth.gatt.manager.BluetoothGattManager;
import app.bluetooth.gatt.manager.GattStateListener;
import app.bluetooth.listener.GattListener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.IntentFilter;

import com.hwug.hwugbluetoothsdk.BluetoothOpenReceiver;

/**
 * The start of the direct GATT path: connects by address through a BluetoothGattManager and
 * reports its states to the listener.
 */
public class GattController implements GattStateListener {
    public final BluetoothGattManager manager = new BluetoothGattManager();
    public final ScanListener listener;
    public CharacteristicCallback characteristicCallback;
    public BluetoothOpenReceiver openReceiver;
    /**
     * Holds the last state passed to setState, written before the listener hears it.
     */
    public volatile int state;
    public volatile int rssi;

    public GattController(ScanListener listener) {
        this.listener = listener;
    }

    public ScanListener getListener() {
        return listener;
    }

    public void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public void connect(Context context, BluetoothAdapter adapter, String address) {
        if (openReceiver == null) {
            openReceiver = new BluetoothOpenReceiver();
            // The flag is seeded from the adapter, because the receiver only hears state changes
            // that happen after it is registered; registration happens on the first connect only.
            BluetoothOpenReceiver.bluetoothOpen = adapter.isEnabled();
            context.registerReceiver(openReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        manager.listener = this;
        manager.connect(context, false, adapter, address, new GattCallback(new ControllerCallback()));
    }

    public class ControllerCallback implements GattListener {
        public final GattController controller = GattController.this;

        public void onConnected() {
            manager.discoverServices();
        }

        // subscribes to the notify characteristic, then reports ready
        public void onServicesDiscovered() {
            BluetoothGatt gatt = manager.getActiveGatt();
            BluetoothGattCharacteristic characteristic = gatt.getService(BleUuids.SERVICE_UUID).getCharacteristic(BleUuids.NOTIFY_UUID);
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CCC_UUID);
            // This path always uses notification, unlike BleClient.runTask, which chooses
            // indication when the characteristic offers it.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            // Ready is reported as soon as the descriptor write is issued; this code does not wait
            // for its result.
            setState(2);
        }

        public void onRssi(int rssi, int status) {
            // A failed read leaves the previous rssi in place.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                controller.rssi = rssi;
            }
        }
    }
}
