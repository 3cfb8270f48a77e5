/*
 * The error that runTask passes to onNotifyError when a subscription cannot start.
 */
package app.ble.sdk.client.exception;

public class BleMessageException extends BleOperationException {
    public BleMessageException(String message) {
        super(message);
    }
}
