/*
 * Runs the app side once under Robolectric and prints what it sees. It grants the scan and connect
 * permissions, queues one scan result for the tablet on the shadow LE scanner, and lets
 * BleScanner.startSearch report it into found. A ConnectSession is then connected to that device,
 * and the main looper is idled so queued work runs. The tablet then sends one notify value and one
 * indicate value and drops the link, and every state change and received value goes to standard
 * output.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import app.ble.connect.ConnectSession;
import app.ble.connect.ScanListener;
import app.ble.scan.BleScanner;
import app.ble.sdk.client.utils.HexUtils;
import app.tablet.TabletStandIn;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;
import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, run under Robolectric against the tablet stand-in: scan, connect, print what
 * comes, drop the link. Run it with: mvn -q test -Dtest=TabletExample
 */
@RunWith(RobolectricTestRunner.class)
public class TabletExample {
    private BleDevice found;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        TabletStandIn tablet = new TabletStandIn(adapter, "00:11:22:33:44:55", "A518 tablet");
        // ScanResult takes the device, scan record, rssi and timestamp, so the scanner sees the
        // tablet at rssi -48 with no scan record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(tablet.device, null, -48, 0));

        new BleScanner().startSearch(adapter, new IHwUgBluetoothSearchCallback() {
            @Override
            public void scanStart() {
            }

            @Override
            public void scanEnd() {
            }

            @Override
            public void onGetBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
                System.out.println("found " + device.getName() + " " + device.getAddress() + " rssi " + rssi);
                // The session's connect below needs found to be set, because BleClient.connect
                // calls connectGatt on its device; if the tablet is reported more than once, the
                // last report wins.
                found = new BleDevice(device, rssi, scanRecord);
            }
        }, 5000);

        ConnectSession session = new ConnectSession();
        session.listener = new ScanListener() {
            @Override
            public void onStateChanged(int state) {
                System.out.println("state " + state);
            }

            @Override
            public void tabletBatteryLevelCallback(String message) {
                System.out.println(message);
            }
        };
        // The hex is spaced, so the bytes 01 02 03 print as "tablet sent 01 02 03".
        session.characteristicCallback = data -> System.out.println("tablet sent " + HexUtils.toHex(data, true));
        session.connect(app, found);
        shadowOf(Looper.getMainLooper()).idle();

        tablet.send(TabletStandIn.NOTIFY, new byte[] {0x01, 0x02, 0x03});
        tablet.send(TabletStandIn.INDICATE, new byte[] {0x55});
        tablet.drop();
    }
}
