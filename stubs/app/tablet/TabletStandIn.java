package app.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the pen tablet, a BLE device, on Robolectric's Bluetooth shadows. Once the library
 * opens its GATT, it reports the link from the main looper and, while linked, offers service ffe0 with 00000001
 * (indicate), 00000002 (write) and 00000003 (notify). It keeps every value written to 00000002 in
 * order, sends values on a characteristic, and drops the link.
 */
public final class TabletStandIn {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID INDICATE = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final List<byte[]> written = new ArrayList<>();
    public BluetoothGatt gatt;
    public BluetoothGattService service;
    /** The library's own callback for the open GATT. */
    public BluetoothGattCallback callback;

    public TabletStandIn(BluetoothAdapter adapter, String address, String name) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::open);
    }

    private void open(BluetoothGatt opened) {
        gatt = opened;
        ShadowBluetoothGatt shadow = shadowOf(opened);
        callback = shadow.getGattCallback();
        shadow.setGattCallback(new Recorder());
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(sending(shadow, INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(sending(shadow, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic sending(ShadowBluetoothGatt shadow, UUID uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    /** Sends value on the characteristic, as the tablet's notification or indication. */
    public void send(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(uuid);
        characteristic.setValue(value);
        callback.onCharacteristicChanged(gatt, characteristic, value);
    }

    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Passes each event on to the library's callback, keeping the values written to 00000002. */
    private final class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // as on a phone, services are found only while the link is up
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                shadowOf(g).addDiscoverableService(service);
            } else {
                shadowOf(g).removeDiscoverableService(service);
            }
            callback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            callback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(WRITE)) {
                written.add(characteristic.getValue().clone());
            }
            callback.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            callback.onReadRemoteRssi(g, rssi, status);
        }
    }
}
