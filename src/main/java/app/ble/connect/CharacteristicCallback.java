package app.ble.connect;

/**
 * Implemented by the app: takes the bytes that the tablet sent.
 */
public interface CharacteristicCallback {
    void onDataReceived(byte[] data);
}
