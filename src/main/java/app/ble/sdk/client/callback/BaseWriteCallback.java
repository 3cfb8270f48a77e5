/*
 * Receives a characteristic write's result; a single write reports its progress as 1 of 1.
 */
package app.ble.sdk.client.callback;

import app.ble.sdk.client.exception.BleOperationException;

public abstract class BaseWriteCallback {
    public abstract void onWriteProgress(int current, int total, byte[] justWrite);

    public abstract void onWriteError(BleOperationException e);
}
