/*
 * Receives a subscription's descriptor-write result or setup error, and each later characteristic
 * value.
 */
package app.ble.sdk.client.callback;

import app.ble.sdk.client.exception.BleOperationException;

public abstract class BaseDataCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyData(byte[] data);

    public abstract void onNotifyError(BleOperationException e);
}
