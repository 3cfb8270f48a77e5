package app.ble.sdk.log;

import app.ble.sdk.client.utils.HexUtils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's one logger. Buffered lines are kept until the next print, which writes them
 * ahead of its own message.
 */
public final class BleLogger {
    public static final String TAG = "BleLogger";
    private static final BleLogger INSTANCE = new BleLogger();

    public final List<String> lines = new ArrayList<>();

    public static BleLogger getInstance() {
        return INSTANCE;
    }

    public static String toHex(byte[] data) {
        return HexUtils.toHex(data, false);
    }

    public synchronized void buffer(String line) {
        lines.add(line);
    }

    public synchronized void print(String message) {
        for (String line : lines) {
            Log.d(TAG, line);
        }
        lines.clear();
        Log.d(TAG, message);
    }

    public synchronized void init() {
        lines.clear();
    }

    // logs the name of the method that called it
    public void log() {
        Log.d(TAG, new Throwable().getStackTrace()[1].getMethodName());
    }

    public void trace() {
        Log.d(TAG, Log.getStackTraceString(new Throwable()));
    }
}
