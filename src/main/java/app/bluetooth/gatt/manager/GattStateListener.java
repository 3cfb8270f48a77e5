package app.bluetooth.gatt.manager;

/**
 * What BluetoothGattManager reports states to; GattController is the one it casts to.
 */
public interface GattStateListener {
}
