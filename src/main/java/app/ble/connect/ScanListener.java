package app.ble.connect;

/**
 * Implemented by the app: the connection's states (2 ready, 3 link lost or failed, -4 after a
 * disconnect on the GATT path) and the tablet's status text.
 */
public interface ScanListener {
    void onStateChanged(int state);

    void tabletBatteryLevelCallback(String message);
}
