/*
 * Holds one tablet's session on top of the shared BleClient. connect stores the device and opens
 * its link with a GattConnectCallback bound to this session, and markReady sets ready and reports
 * state 2. writeCommand sends one hex command to the write characteristic, and handleData passes
 * received bytes to characteristicCallback.
 */
package app.ble.connect;

import app.ble.sdk.client.BleClient;
import app.ble.sdk.client.bluetooth.BleShortWriteRequest;
import app.ble.sdk.client.utils.HexUtils;
import app.bluetooth.gatt.BleUuids;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

/**
 * The start of the connect chain: connect opens the link, and GattConnectCallback runs the init
 * handshake from there.
 */
public class ConnectSession extends BleCommands {
    public ScanListener listener;
    public CharacteristicCallback characteristicCallback;
    public volatile BluetoothGatt gatt;
    public BleDevice device;
    public volatile boolean busy;
    public volatile boolean ready;

    public void connect(Context context, BleDevice bleDevice) {
        device = bleDevice;
        gatt = BleClient.getInstance().connect(context, bleDevice, new GattConnectCallback(this));
    }

    public void markReady() {
        ready = true;
        if (listener != null) {
            listener.onStateChanged(2);
        }
    }

    public void writeCommand(String command) {
        // The link is looked up by the device's address, so connect must have run and the link
        // must be up; the null callback means nobody hears the write's result.
        new BleShortWriteRequest(BleClient.getInstance().connectionManager.getConnection(device))
                .withUuids(BleUuids.SERVICE_UUID.toString(), BleUuids.WRITE_UUID.toString())
                .write(HexUtils.toBytes(command), null, BleUuids.WRITE_UUID.toString());
    }

    public void handleData(byte[] data) {
        if (characteristicCallback != null) {
            characteristicCallback.onDataReceived(data);
        }
    }
}
