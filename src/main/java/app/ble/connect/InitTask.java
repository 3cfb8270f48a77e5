/*
 * Runs the first write of the initialization handshake once notifications on the notify
 * characteristic are enabled. It parses the owner session's init command from hex and sends it to
 * the write characteristic of the same service. The data goes out either as one short write or as
 * a long write split into 20-byte packets, and a WriteCallback carries the next step. Data
 * arriving on the notify characteristic is passed to the owner session's handler, and notify
 * errors are only logged.
 */
package app.ble.connect;

import app.bluetooth.gatt.BleUuids;
import app.ble.sdk.client.BleClient;
import app.ble.sdk.client.bluetooth.BleGattConnection;
import app.ble.sdk.client.bluetooth.BleLongWriteRequest;
import app.ble.sdk.client.bluetooth.BleShortWriteRequest;
import app.ble.sdk.client.callback.BaseDataCallback;
import app.ble.sdk.client.exception.BleMessageException;
import app.ble.sdk.client.exception.BleOperationException;
import app.ble.sdk.client.utils.BleLog;
import app.ble.sdk.client.utils.HexUtils;
import app.ble.sdk.log.BleLogger;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import java.util.LinkedList;

/**
 * Keeps the callback, service, device and notify characteristic so later steps can reach the owner
 * session and look up other characteristics of the same service.
 */
public class InitTask extends BaseDataCallback {
    public final GattConnectCallback connectCallback;
    public final BluetoothGattService service;
    public final BleDevice device;
    public final BluetoothGattCharacteristic characteristic;

    public InitTask(GattConnectCallback connectCallback, BluetoothGattService service, BleDevice device, BluetoothGattCharacteristic characteristic) {
        this.connectCallback = connectCallback;
        this.service = service;
        this.device = device;
        this.characteristic = characteristic;
    }

    @Override
    public void onNotifySuccess() {
        BleLogger.getInstance().print("开启初始化InitTask");
        // The write characteristic is looked up in the same service that carried the notify
        // characteristic.
        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(BleUuids.WRITE_UUID);
        BleClient client = BleClient.getInstance();
        String serviceUuid = writeCharacteristic.getService().getUuid().toString();
        String writeUuid = writeCharacteristic.getUuid().toString();

        // parse the hex command into bytes. A null or empty command leaves data null, so the error
        // is reported through the write callback and nothing is written.
        byte[] data = HexUtils.toBytes(connectCallback.owner.initCommand);

        // One callback serves both the error paths below and the actual write, so errors and
        // progress reach the same next step.
        WriteCallback writeCallback = new WriteCallback(this);
        // Locks on the shared client instance so the connection lookup and the start of the write
        // do not interleave with other code synchronizing on the client.
        synchronized (client) {
            if (data == null) {
                BleLog.error("data is Null!");
                writeCallback.onWriteError(new BleMessageException("data is Null!"));
            } else {
                BleGattConnection connection = client.connectionManager.getConnection(device);
                if (connection == null) {
                    writeCallback.onWriteError(new BleMessageException("This device not connect!"));
                } else if (data.length > 20) {
                    // longer than one packet: split into packets and write them one after another
                    BleLongWriteRequest request = new BleLongWriteRequest();
                    request.connection = connection;
                    request.serviceUuid = serviceUuid;
                    request.writeUuid = writeUuid;
                    request.data = data;
                    request.sendOnSuccess = true;
                    request.interval = 0L;
                    // Must match the 20-byte threshold above, so a long write always produces at
                    // least two packets.
                    int packetSize = 20;
                    request.packetSize = packetSize;
                    request.callback = writeCallback;
                    byte[] source = request.data;
                    if (source == null) {
                        throw new IllegalArgumentException("data is Null!");
                    }
                    LinkedList<byte[]> packets = new LinkedList<>();
                    // Ceiling division: 45 bytes gives 45/20 + 1 = 3 packets, and 40 bytes gives
                    // 2.
                    int count = source.length % packetSize == 0
                            ? source.length / packetSize
                            : source.length / packetSize + 1;
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            byte[] packet;
                            // Every packet but the last is a full 20 bytes; with 45 bytes, i = 0
                            // and 1 copy from offsets 0 and 20.
                            if (count != 1 && i != count - 1) {
                                packet = new byte[packetSize];
                                System.arraycopy(source, i * packetSize, packet, 0, packetSize);
                            } else {
                                int lastSize;
                                // The last packet takes the remainder, or a full packet when the
                                // length is an exact multiple: 45 bytes leaves 5 copied from
                                // offset 40, and 40 bytes leaves 20 copied from offset 20.
                                if (source.length % packetSize == 0) {
                                    lastSize = packetSize;
                                } else {
                                    lastSize = source.length % packetSize;
                                }
                                packet = new byte[lastSize];
                                System.arraycopy(source, i * packetSize, packet, 0, lastSize);
                            }
                            packets.offer(packet);
                        }
                    }
                    request.packets = packets;
                    // packetCount is taken from the built list, so it equals the ceiling count
                    // computed above.
                    request.packetCount = packets.size();
                    request.start();
                } else {
                    // Data of 20 bytes or fewer goes out in a single write to the write
                    // characteristic.
                    new BleShortWriteRequest(connection).withUuids(serviceUuid, writeUuid).write(data, writeCallback, writeUuid);
                }
            }
        }
    }

    @Override
    public void onNotifyData(byte[] data) {
        BleLogger.getInstance().print("initBle data s : " + HexUtils.toHex(data, false));
        // Notifications are logged as hex and handed to the owner session for parsing.
        connectCallback.owner.handleData(data);
    }

    @Override
    public void onNotifyError(BleOperationException e) {
        BleLogger.getInstance().print("initBle notify error: " + e.toString());
    }
}
