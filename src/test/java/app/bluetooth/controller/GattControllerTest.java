package app.bluetooth.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import app.ble.connect.ScanListener;
import app.ble.sdk.client.utils.HexUtils;
import app.tablet.TabletStandIn;

import com.hwug.hwugbluetoothsdk.BluetoothOpenReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GattControllerTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    private Application application;
    private BluetoothAdapter adapter;
    private TabletStandIn tablet;
    private final List<String> events = new ArrayList<>();
    private GattController controller;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        // Must be built before connect, because it sets the connection interceptor on the device
        // that catches the GATT being opened.
        tablet = new TabletStandIn(adapter, ADDRESS, "A518 tablet");
        controller = new GattController(new ScanListener() {
            @Override
            public void onStateChanged(int state) {
                events.add("state " + state);
            }

            @Override
            public void tabletBatteryLevelCallback(String message) {
                events.add(message);
            }
        });
        // The bytes {7, 8} are logged as "data 0708", as the first test expects.
        controller.characteristicCallback = data -> events.add("data " + HexUtils.toHex(data, false));
    }

    private void connect() {
        controller.connect(application, adapter, ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectSubscribesAndPassesDataUntilDisconnected() {
        connect();
        assertSame(tablet.gatt, controller.manager.getActiveGatt());
        // 2 matches BluetoothProfile.STATE_CONNECTED.
        assertEquals(List.of("state 2"), events);

        tablet.send(TabletStandIn.NOTIFY, new byte[] {7, 8});
        tablet.drop();
        // Data must be logged before dropping the link, which is expected to report state 3 and
        // then -4.
        assertEquals(List.of("state 2", "data 0708", "state 3", "state -4"), events);
    }

    @Test
    public void managerDisconnectAndFailuresReachTheListener() {
        connect();
        events.clear();
        // Expected in order: notifyState(5) passed on as "state 5", disconnect giving 3 and -4,
        // status 133 giving the message "is 133 ? : 133", and failed discovery giving another
        // "state 3".
        controller.manager.notifyState(5);
        controller.manager.disconnect();
        tablet.callback.onConnectionStateChange(tablet.gatt, 133, BluetoothProfile.STATE_CONNECTING);
        tablet.callback.onServicesDiscovered(tablet.gatt, BluetoothGatt.GATT_FAILURE);

        assertEquals(List.of("state 5", "state 3", "state -4", "is 133 ? : 133", "state 3"), events);
    }

    @Test
    public void rssiReadIsKept() {
        connect();
        shadowOf(tablet.gatt).setRssi(-61);
        controller.manager.getActiveGatt().readRemoteRssi();

        assertEquals(-61, controller.rssi);
    }

    @Test
    public void knownAddressReconnectsOnlyWhileBluetoothIsOn() {
        shadowOf(adapter).setEnabled(true);
        connect();
        assertTrue(BluetoothOpenReceiver.bluetoothOpen);
        tablet.drop();
        // The broadcast reaches BluetoothOpenReceiver only after idling, which is expected to
        // clear bluetoothOpen.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BluetoothOpenReceiver.bluetoothOpen);
        events.clear();

        // While bluetoothOpen is false, reconnecting the known address must log nothing.
        connect();
        assertEquals(List.of(), events);

        BluetoothOpenReceiver.bluetoothOpen = true;
        connect();
        // Reconnecting the same address must not add a second entry to gattList.
        assertEquals(1, controller.manager.gattList.size());
        assertEquals("state 2", events.get(0));
    }

    @Test
    public void reconnectingAnEarlierAddressMakesItsGattActive() {
        shadowOf(adapter).setEnabled(true);
        connect();
        TabletStandIn other = new TabletStandIn(adapter, "00:11:22:33:44:77", "A518 tablet");
        controller.connect(application, adapter, "00:11:22:33:44:77");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other.gatt, controller.manager.getActiveGatt());

        connect();
        assertSame(tablet.gatt, controller.manager.getActiveGatt());
    }

    @Test
    public void discoveryWithoutGattThrows() {
        // Before any connect the manager holds no GATT, so discoverServices is expected to throw
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> controller.manager.discoverServices());
    }
}
