package app.ble.sdk.client.bluetooth;

import app.ble.sdk.client.callback.BaseWriteCallback;
import app.ble.sdk.client.exception.BleOperationException;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Writes packets in order, each one interval ms after the previous one succeeded, reporting
 * onWriteProgress(n, packetCount, packet) for each. A failed packet reports onWriteError and ends
 * the request.
 */
public final class BleLongWriteRequest {
    public BleGattConnection connection;
    public String serviceUuid;
    public String writeUuid;
    public byte[] data;
    /** InitTask sets it: each packet waits for the previous one's success. */
    public boolean sendOnSuccess;
    public long interval;
    public int packetSize;
    public BaseWriteCallback callback;
    public LinkedList<byte[]> packets;
    public int packetCount;
    public int sent;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public void start() {
        byte[] packet = packets.poll();
        if (packet == null) {
            return;
        }
        new BleShortWriteRequest(connection).withUuids(serviceUuid, writeUuid).write(packet, new BaseWriteCallback() {
            @Override
            public void onWriteProgress(int current, int total, byte[] justWrite) {
                sent++;
                callback.onWriteProgress(sent, packetCount, packet);
                handler.postDelayed(BleLongWriteRequest.this::start, interval);
            }

            @Override
            public void onWriteError(BleOperationException e) {
                callback.onWriteError(e);
            }
        }, writeUuid);
    }
}
