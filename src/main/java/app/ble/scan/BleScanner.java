/*
 * Runs a timed Bluetooth LE scan and reports matching devices to a search callback. startSearch
 * stores the callback and duration and calls startScan. startScan picks the platform scanner on
 * Android 5.0 and up, or the older adapter scan below it, stops any previous scan, reports the
 * start and posts a main-thread timeout. Each sighting with a non-empty name containing "A518"
 * goes through handleDevice, which reports each address once per search or reports every sighting.
 * When the timeout fires, collectResults reports the end of the scan and stops it.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import app.ble.sdk.log.BleLogger;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;
import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class BleScanner {
    /**
     * Recreated at each startScan and filled only from resultMap in collectResults.
     */
    public ArrayList<BleDevice> results; //用于储存扫描结果
    public HashMap<String, BleDevice> resultMap;
    public IHwUgBluetoothSearchCallback searchCallback;
    /**
     * Scan duration in milliseconds, as passed to postDelayed; startSearch replaces the 15-second
     * default.
     */
    public long scanTime = 15000;
    /**
     * Cleared by the legacy callback when a result arrives with no search callback set;
     * startSearch sets it again.
     */
    public volatile boolean scanning = true;

    /**
     * Static, so the choice between deduplicated and per-sighting reporting applies to every
     * scanner instance.
     */
    public volatile static boolean accumulate = true;


    public Handler handler;
    public BluetoothAdapter adapter;
    // scan: Android 5.0 or upward
    public BluetoothLeScanner leScanner;
    public LollipopScanCallback lollipopCallback;
    // scan: below Android 5.0
    public LegacyScanCallback legacyCallback;
    /**
     * Devices already reported in the current search, compared by address in handleDevice; cleared
     * by startSearch.
     */
    public List<BluetoothDevice> devices;
    /**
     * Posted on the main-thread handler after scanTime to end the scan; removed before each new
     * scan so only the latest timeout runs.
     */
    public Runnable timeoutTask = this::finishScan;

    private void finishScan() {
        collectResults();
        BleLogger.getInstance().buffer("--collect mBleDevices start: ");
    }

    public BleScanner() {
    }

    public void startSearch(BluetoothAdapter adapter, IHwUgBluetoothSearchCallback searchCallback, long scanTime) {
        // The list must exist before the scan starts, since handleDevice reads it on every
        // matching result.
        if (devices == null) {
            devices = new ArrayList<>();
        }
        BleLogger.getInstance().buffer("--mBleManager startSearch ");
        this.searchCallback = searchCallback;
        this.scanTime = scanTime;
        if (devices != null) {
            devices.clear();
        }
        BleLogger.getInstance().buffer("new Thread startSearch ");
        this.adapter = adapter;
        scanning = true;
        startScan();
    }

    public final void startScan() {
        // clear previous results
        results = new ArrayList<>();
        BleLogger.getInstance().buffer("--scan mBleDevices start: ");
        // Both branches stop any running scan first via collectResults, which also sends scanEnd
        // to the callback before the new scanStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lollipopCallback = new LollipopScanCallback();
            startBleScan();
        } else {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                // remove old task
                handler.removeCallbacks(timeoutTask);
            }
            // stop previous scan
            collectResults();

            if (legacyCallback == null) {
                legacyCallback = new LegacyScanCallback();
            }

            if (adapter != null) {
                adapter.startLeScan(legacyCallback);
                if (searchCallback != null) {
                    searchCallback.scanStart();
                } else {
                    BleLogger.getInstance().print("--mIUgeeBleInterface : null");
                }
                if (searchCallback != null) {
                    BleLogger.getInstance().print("--mIUgeeBleInterface != null : scanTime : " + scanTime);
                    // The timeout is only scheduled when a search callback exists, so without one
                    // the scan runs until stopScan or another startScan stops it.
                    handler.postDelayed(timeoutTask, scanTime);
                } else {
                    Log.e("AndroidRuntime", "mIUgeeBleInterface : null");
                }
            } else {
                Log.e("AndroidRuntime", "BluetoothAdapter : null");
            }
        }

        // Any devices placed in results by the collectResults call above are cleared here, so each
        // scan starts with empty results.
        resultMap = new HashMap<>();

        if (results != null) {
            results.clear();
        } else {
            results = new ArrayList<>();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void startBleScan() {
        if (adapter == null) {
            BleLogger.getInstance().print("--mBluetoothAdapter : null");
            return;
        }
        // getBluetoothLeScanner returns null when Bluetooth is off, in which case no scan or
        // timeout is started.
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            BleLogger.getInstance().print("--mLeScanner : null");
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            // remove old task
            handler.removeCallbacks(timeoutTask);
        }
        // stop previous scan
        collectResults();

        //此处不使用过滤,所有设备回调在onScanResult
        leScanner.startScan(lollipopCallback);
        if (searchCallback != null) {
            searchCallback.scanStart();
        } else {
            BleLogger.getInstance().print("--mIUgBleInterface : null");
        }
        if (searchCallback != null) {
            BleLogger.getInstance().print("--mIUgBleInterface != null : scanTime : " + scanTime);
            handler.postDelayed(timeoutTask, scanTime);
        } else {
            Log.e("AndroidRuntime", "mIUgBleInterface : null");
        }
    }

    /**
     * Stops whichever scanner the current API level uses; does nothing if that scanner was never
     * obtained.
     */
    public void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (leScanner == null) {
                return;
            }
            leScanner.stopScan(lollipopCallback);
            BleLogger.getInstance().buffer("停止扫描");
        } else {
            if (adapter == null || legacyCallback == null) {
                return;
            }
            adapter.stopLeScan(legacyCallback);
            BleLogger.getInstance().buffer("停止扫描");
        }
    }

    /**
     * Exceptions thrown by the search callback are caught and printed so they do not escape the
     * scan callback.
     */
    public void notifyDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            if (searchCallback != null) {
                searchCallback.onGetBleDevice(device, rssi, scanRecord);
            } else {
                BleLogger.getInstance().print("--mIUgeeBleInterface == null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // filters by name, then reports the device (deduplicated when accumulating)
    private void handleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Callers drop devices with a null or empty name first, so getName is non-null here; any
        // name without "A518" is ignored.
        if (!device.getName().contains("A518")) {
            BleLogger.getInstance().print("--de device.getName() : -" + device.getName());
            return;
        }
        if (accumulate) {
            boolean isNew = true;
            // Linear search by address; with accumulation on, a device already in devices is not
            // reported again until startSearch clears the list.
            for (int i = 0; i < devices.size(); i++) {
                BluetoothDevice btd = devices.get(i);
                if (device.getAddress().equals(btd.getAddress())) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                BleLogger.getInstance().print("device : " + device.getName());
                devices.add(device);
                notifyDevice(device, rssi, scanRecord);
            }
        } else {
            //不累积逐个返回
            try {
                if (searchCallback != null) {
                    searchCallback.onGetBleDevice(device, rssi, scanRecord);
                } else {
                    BleLogger.getInstance().print("--mIUgeeBleInterface == null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
        {
            BleLogger.getInstance().init();
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleLogger.getInstance().print("device ： " + device);
            if (device == null) {
                //不符合的设备
                return;
            }
            if (TextUtils.isEmpty(device.getName())) {
                return;
            }
            // Without a search callback the result is dropped and the scanning flag is cleared.
            if (searchCallback == null) {
                BleLogger.getInstance().print("mIUgBleInterface null");
                if (scanning) {
                    scanning = false;
                }
                return;
            }
            handleDevice(device, rssi, scanRecord);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            if (name == null || name.equals("")) {
                return;
            }
            // The platform callback passes no raw scan record, so the search callback receives
            // null for it.
            handleDevice(device, result.getRssi(), null);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            BleLogger.getInstance().print("scan onBatchScanResults==" + results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            BleLogger.getInstance().print("onScanFailed， errorCode==" + errorCode);
        }
    }

    /**
     * Appends resultMap values to results, reports scanEnd and stops the active scan; used both by
     * the timeout and at the start of every new scan.
     */
    public void collectResults() {
        if (resultMap != null && results != null) {
            results.addAll(resultMap.values());
            BleLogger.getInstance().print("mData.size() : " + results.size());
        }
        if (searchCallback != null) {
            searchCallback.scanEnd();
        }
        stopScan();
    }
}
