/*
 * Final step of the init chain: once notifications on the read characteristic are enabled, the
 * owner session is marked ready and its setup command is written. Later data on that
 * characteristic is passed to the owner's handler.
 */
package app.ble.connect;

import app.ble.sdk.client.callback.BaseDataCallback;
import app.ble.sdk.client.exception.BleOperationException;
import app.ble.sdk.log.BleLogger;

public class NotifyEnableCallback extends BaseDataCallback {
    public final WriteCallback writeCallback;

    public NotifyEnableCallback(WriteCallback writeCallback) {
        this.writeCallback = writeCallback;
    }

    @Override
    public void onNotifySuccess() {
        BleLogger.getInstance().print("initBle 03 notify success isQQLessFlag : " + true);
        writeCallback.task.connectCallback.owner.markReady();
        ConnectSession owner = writeCallback.task.connectCallback.owner;
        // The owner is reached through the write callback's task and its connect callback.
        owner.writeCommand(owner.setupCommand);
    }

    @Override
    public void onNotifyError(BleOperationException e) {
    }

    @Override
    public void onNotifyData(byte[] data) {
        BleLogger.getInstance().print("4 连接且手机处于屏幕亮屏状态初始化代码执行");
        writeCallback.task.connectCallback.owner.handleData(data);
    }
}
