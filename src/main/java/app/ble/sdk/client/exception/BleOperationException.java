package app.ble.sdk.client.exception;

/**
 * A failed BLE operation; toString shows the class and the message.
 */
public class BleOperationException extends Exception {
    public BleOperationException(String message) {
        super(message);
    }
}
