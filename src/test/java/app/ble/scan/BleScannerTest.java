/*
 * Tests, on Robolectric's Bluetooth shadows, how BleScanner.startSearch reports scan results
 * through the search callback. Each test queues advertisements on the shadow LE scanner with
 * advertise before starting the search. It then checks the strings the callback appended to
 * events. The static accumulate flag is switched off by one test and set back to true after every
 * test.
 */
package app.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;


import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    private BluetoothAdapter adapter;
    /**
     * Ordered log of callback calls: "start", "end", or the device name and rssi, such as "A518
     * pen -40".
     */
    private final List<String> events = new ArrayList<>();

    private final IHwUgBluetoothSearchCallback callback = new IHwUgBluetoothSearchCallback() {
        @Override
        public void scanStart() {
            events.add("start");
        }

        @Override
        public void scanEnd() {
            events.add("end");
        }

        @Override
        public void onGetBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            events.add(device.getName() + " " + rssi);
        }
    };

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        // Grants the connect and scan permissions before the adapter and scanner are used in any
        // test.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = application.getSystemService(BluetoothManager.class).getAdapter();
    }

    @After
    public void tearDown() {
        // accumulate is static, so a test that clears it would change the next test's
        // expectations; the first test relies on it being true.
        BleScanner.accumulate = true;
    }

    /**
     * Each call queues one result with rssi -40 and the given timestamp, so calling twice with one
     * address gives two results for the same device.
     */
    private void advertise(String address, String name, long time) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, time));
    }

    @Test
    public void reportsEachTabletOnceAndEndsAfterScanTime() {
        advertise("00:11:22:33:44:01", "A518 pen", 1);
        advertise("00:11:22:33:44:01", "A518 pen", 2);

        // The queued results are expected to be delivered during this call, since the assertions
        // below run without idling the looper.
        new BleScanner().startSearch(adapter, callback, 1000);

        assertTrue(events.contains("start"));
        assertEquals(1, events.stream().filter(e -> e.equals("A518 pen -40")).count());
        events.clear();
        // With a scan time of 1000 ms, 999 ms of idling must produce nothing; the extra 1 ms
        // reaches the limit, "end" must be the only event, and the scan callback must be
        // unregistered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("end"), events);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void withoutAccumulateEveryAdvertisementIsReported() {
        // With accumulate off, the two results for one address are each expected to be reported.
        BleScanner.accumulate = false;
        advertise("00:11:22:33:44:01", "A518 pen", 1);
        advertise("00:11:22:33:44:01", "A518 pen", 2);

        new BleScanner().startSearch(adapter, callback, 1000);

        assertEquals(2, events.stream().filter(e -> e.equals("A518 pen -40")).count());
    }

    @Test
    public void otherAndNamelessDevicesAreDropped() {
        // Neither a device named "Headset" nor one without a name may be reported, so only "start"
        // and "end" may appear.
        advertise("00:11:22:33:44:02", "Headset", 1);
        advertise("00:11:22:33:44:03", null, 1);

        new BleScanner().startSearch(adapter, callback, 1000);

        assertTrue(events.stream().allMatch(e -> e.equals("start") || e.equals("end")));
    }
}
