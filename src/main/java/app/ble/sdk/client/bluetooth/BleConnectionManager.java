package app.ble.sdk.client.bluetooth;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connected devices' links, by address. A link joins when it comes up and leaves when it is lost.
 */
public final class BleConnectionManager {
    public final Map<String, BleGattConnection> connections = new ConcurrentHashMap<>();

    public BleGattConnection getConnection(BleDevice device) {
        return connections.get(device.getAddress());
    }
}
