/*
 * Writes error messages to the Android log under the tag BleClient.
 */
package app.ble.sdk.client.utils;

import android.util.Log;

public final class BleLog {
    public static final String TAG = "BleClient";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
