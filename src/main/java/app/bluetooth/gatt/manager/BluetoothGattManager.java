/*
 * Keeps the GATT connections the app opens, one per device address, and picks which one later
 * calls act on. connect records the connecting state and calls createGatt, which either opens a
 * new LE connection and adds it to gattList or reconnects the listed one for that address, then
 * requests service discovery on it. The gatt field follows the latest such connection;
 * getActiveGatt, which discoverServices and disconnect go through, prefers it and otherwise falls
 * back to the last list entry. Results come back through the BluetoothGattCallback passed in, not
 * through this class.
 */
package app.bluetooth.gatt.manager;

import app.bluetooth.controller.GattController;
import app.ble.sdk.log.BleLogger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.hwug.hwugbluetoothsdk.BluetoothOpenReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述： GATT 管理
 */

public final class BluetoothGattManager {
    public static final Object LOCK = new Object();
    public BluetoothAdapter adapter;
    public BluetoothDevice device;
    /**
     * This is the most recently created or reconnected connection. getActiveGatt returns it in
     * preference to anything in gattList.
     */
    public volatile BluetoothGatt gatt;
    /**
     * Holds one entry per address opened by createGatt. disconnect leaves entries in place.
     */
    public final List<BluetoothGatt> gattList;

    /**
     * connect sets this to STATE_CONNECTING, and no other method of this class changes it.
     */
    public int connectState;

    public BluetoothGattManager() {
        gattList = new ArrayList<BluetoothGatt>();
        gattList.clear();
    }

    /**
     * Marks the state as connecting, then creates or reuses the GATT for the address.
     */
    public synchronized void connect(Context context,
                                        boolean autoConnect,
                                        BluetoothAdapter adapter,
                                        String address,
                                        BluetoothGattCallback gattCallback) {

        // Set before the thread check and before createGatt, so it reads connecting even when
        // createGatt creates no connection.
        connectState = BluetoothProfile.STATE_CONNECTING;
        // Looper.myLooper() is null on a thread without a looper, so together the two tests mean
        // any thread other than the main one; the work below runs either way.
        if ((Looper.myLooper() == null) || (Looper.myLooper() != Looper.getMainLooper())) {
            // not on the UI thread; log points only take the logger's lock
            synchronized (BleLogger.getInstance()) {
            }
            synchronized (BleLogger.getInstance()) {
            }
        }
        createGatt(context,autoConnect,adapter, address,gattCallback);
    }

    /**
     * 获取当前激活的连接，也有info为蓝牙连接列表，当可用连接为null时，取最新创建的连接。
     */
    public synchronized BluetoothGatt getActiveGatt() {
        // The list is used only when gatt is null: after A connects (gatt A, list [A]) and
        // connectGatt for B returns null, gatt becomes null and this returns A from the list.
        if (gatt != null) {
            return gatt;
        }
        String message = "bluetoothGattList.size() : " + gattList.size();
        synchronized (BleLogger.getInstance()) {
        }
        // With no current gatt and an empty list the result is null, which discoverServices turns
        // into a NullPointerException and disconnect treats as nothing to do.
        if (gattList.size() < 1) {
            try {
                synchronized (BleLogger.getInstance()) {
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return gattList.get(gattList.size() - 1);
    }

    /**
     * Starts service discovery on the active gatt.
     */
    public boolean discoverServices() {
        if (getActiveGatt() != null) {
            // The boolean only says whether discovery was started; the services themselves arrive
            // later through the callback's onServicesDiscovered.
            boolean flag = getActiveGatt().discoverServices();
            String message = "discoverServices end flag : " + flag;
            synchronized (BleLogger.getInstance()) {
            }
            return flag;
        } else {
            synchronized (BleLogger.getInstance()) {
            }
            // Callers must have a connection first, since a missing one is reported by throwing
            // rather than by returning false.
            throw new NullPointerException("BleException discoverServices getBluetoothGatt() is null !!");
        }

    }

    /**
     * Disconnects the active gatt and clears the listener.
     */
    public void disconnect() {
        if (getActiveGatt() != null) {
            synchronized (BleLogger.getInstance()) {
            }
            // The connection stays in gatt as well as in the list, so a later createGatt for the
            // same address reuses it through connect() instead of opening a new one.
            getActiveGatt().disconnect();
        }
        // Clearing the listener makes notifyState a no-op after a disconnect.
        this.listener = null;
    }

    public GattStateListener listener;

    /**
     * Forwards a state code to the listener.
     *
     * @param state
     */
    public final void notifyState(int state) {
        // A non-null listener is cast to GattController, so it must be one for state codes to be
        // forwarded.
        if (listener != null) {
            ((GattController) listener).setState(state);
        }
    }

    public final void createGatt(Context context, boolean autoConnect,BluetoothAdapter adapter, String address, BluetoothGattCallback gattCallback) {
        final String logHead = "createBluetoothGattCustom ";
        String message = logHead + "address : " + address + ",autoConnect : " + autoConnect;
        synchronized (BleLogger.getInstance()) {
        }

        this.adapter = adapter;
        BluetoothGatt listedGatt = null;
        boolean addGatt = true;
        for (int i = 0; i < gattList.size(); i++) {
            listedGatt = gattList.get(i);
            if (listedGatt == null) {
                break;
            }
            BluetoothDevice device = listedGatt.getDevice();
            if (device != null) {
                if (address.equals(device.getAddress())) {
                    addGatt = false;
                    break;
                }
            }
        }
        if (addGatt) {
            // The device looked up for a new address is also kept in the device field.
            device = adapter.getRemoteDevice(address);
            if (device == null) {
                return;
            }
            // Directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the LE transport is requested explicitly; the caller's autoConnect
                // value is not used by either call.
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, gattCallback);
            }
            // Only a non-null connection becomes a list entry, but gatt keeps the null result, so
            // getActiveGatt then falls back to the last list entry.
            if (gatt != null) {
                BleLogger.getInstance().trace();
                gattList.add(gatt);
            } else {
                synchronized (BleLogger.getInstance()) {
                }
            }
        } else {
            synchronized (BleLogger.getInstance()) {
            }
            for (BluetoothGatt knownGatt : gattList) {
                if (knownGatt != null) {
                    BluetoothDevice device = knownGatt.getDevice();
                    if (device.getAddress().equals(address)) {
                        // Reconnection happens only while BluetoothOpenReceiver.bluetoothOpen is
                        // true; otherwise gatt is left unchanged and nothing reconnects, though
                        // discovery below is still requested.
                        if (BluetoothOpenReceiver.bluetoothOpen) {
                            gatt = knownGatt;
                            knownGatt.connect();
                        }
                    }
                }
            }
        }
        // Discovery is requested only on this address's connection. The result arrives through
        // onServicesDiscovered, and flag is only logged.
        for (int i = 0; i < gattList.size(); i++) {
            BluetoothGatt g = gattList.get(i);
            // Discovery is requested right after connectGatt or connect(), before
            // onConnectionStateChange has reported a connection, so whether it starts depends on
            // the link state at that moment.
            if (g != null && address.equals(g.getDevice().getAddress())) {
                boolean flag = g.discoverServices();
                if (flag) {
                    synchronized (BleLogger.getInstance()) {
                    }
                } else {
                    synchronized (BleLogger.getInstance()) {
                    }
                }
            } else {
                synchronized (BleLogger.getInstance()) {
                }
            }
        }

    }
}
