/*
 * Drives ConnectSession and the BleClient layer under Robolectric against a tablet object built on
 * the shadow Bluetooth adapter. setUp grants the permissions, builds the tablet and wires the
 * session's listener and data callback into events, so each test can compare the exact order of
 * what was reported. Because BleClient is one instance for the whole process, a link left in its
 * registry would carry over into the next test, and dropLink prevents that. The tests cover the
 * handshake, packet splitting of a long init command, a failing long write, an empty init command,
 * subscription errors and a link lost before discovery.
 */
package app.ble.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import app.ble.sdk.client.BleClient;
import app.ble.sdk.client.bluetooth.BleLongWriteRequest;
import app.ble.sdk.client.callback.BaseConnectCallback;
import app.ble.sdk.client.callback.BaseDataCallback;
import app.ble.sdk.client.callback.BaseWriteCallback;
import app.ble.sdk.client.exception.BleOperationException;
import app.ble.sdk.client.utils.HexUtils;
import app.tablet.TabletStandIn;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectSessionTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The second command the handshake writes, after the init command; the long-command test
     * filters it out so that only the packets remain.
     */
    private static final String SETUP = "02B80400000000000000";

    private Application application;
    private TabletStandIn tablet;
    private final List<String> events = new ArrayList<>();
    private final ConnectSession session = new ConnectSession();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        tablet = new TabletStandIn(adapter, ADDRESS, "A518 tablet");
        session.listener = new ScanListener() {
            @Override
            public void onStateChanged(int state) {
                events.add("state " + state);
            }

            @Override
            public void tabletBatteryLevelCallback(String message) {
                events.add(message);
            }
        };
        session.characteristicCallback = data -> events.add("data " + HexUtils.toHex(data, false));
    }

    @After
    public void dropLink() {
        // the client is one for the whole process: leave no connection to the next test
        if (tablet.gatt != null) {
            // Drops only when the tablet has a GATT object; the disconnect then removes the link
            // from the shared registry.
            tablet.drop();
        }
    }

    private void connect() {
        session.connect(application, new BleDevice(tablet.device, -40, null));
        // Idling runs the work that connect queued on the main looper, so the handshake has
        // finished before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> written() {
        List<String> hex = new ArrayList<>();
        for (byte[] value : tablet.written) {
            hex.add(HexUtils.toHex(value, false));
        }
        return hex;
    }

    @Test
    public void handshakeMakesTheSessionReadyAndPassesDataOn() {
        connect();

        // The handshake writes the default init command and then SETUP, reports state 2 once, and
        // leaves both ready and busy set.
        assertEquals(List.of("800664000000000000", SETUP), written());
        assertEquals(List.of("state 2"), events);
        assertTrue(session.ready);
        assertTrue(session.busy);

        tablet.send(TabletStandIn.NOTIFY, new byte[] {1, 2});
        tablet.send(TabletStandIn.INDICATE, new byte[] {3});
        tablet.drop();
        // The notify value and the indicate value both reach characteristicCallback in order, and
        // dropping the link reports state 3.
        assertEquals(List.of("state 2", "data 0102", "data 03", "state 3"), events);
        // The disconnect removed the link from the registry; the lookup goes only by address, so
        // the rssi given here does not matter.
        assertEquals(null, BleClient.getInstance().connectionManager.getConnection(new BleDevice(tablet.device, 0, null)));
    }

    @Test
    public void longInitCommandGoesOutInTwentyBytePackets() {
        StringBuilder command = new StringBuilder();
        // The 45 bytes 00 to 2C make 90 hex characters; in 20-byte packets that is 40, 40 and 10
        // characters, which are the three substrings expected below.
        for (int i = 0; i < 45; i++) {
            command.append(String.format("%02X", i));
        }
        session.initCommand = command.toString();
        connect();

        List<String> packets = written();
        packets.removeIf(SETUP::equals);
        assertEquals(List.of(command.substring(0, 40), command.substring(40, 80), command.substring(80)), packets);
    }

    @Test
    public void longWriteStopsAtTheFirstFailedPacket() {
        connect();
        List<String> progress = new ArrayList<>();
        BleLongWriteRequest request = new BleLongWriteRequest();
        request.connection = BleClient.getInstance().connectionManager.getConnection(session.device);
        request.serviceUuid = TabletStandIn.SERVICE.toString();
        request.writeUuid = TabletStandIn.WRITE.toString();
        request.packets = new LinkedList<>(List.of(new byte[] {1}, new byte[] {2}, new byte[] {3}));
        request.packetCount = 3;
        request.callback = new BaseWriteCallback() {
            @Override
            public void onWriteProgress(int current, int total, byte[] justWrite) {
                progress.add(current + "/" + total);
                // After the first packet succeeds, later writes are made to fail, so the second
                // packet's writeCharacteristic call is refused and the third packet is never sent.
                shadowOf(tablet.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
            }

            @Override
            public void onWriteError(BleOperationException e) {
                progress.add(e.getMessage());
            }
        };
        request.start();
        // Runs the next start that the first success posted, using the default interval of 0.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("1/3", "write refused: " + TabletStandIn.WRITE), progress);
    }

    @Test
    public void emptyInitCommandWritesNothing() {
        // With an empty init command, the test expects no write at all and no state report.
        session.initCommand = "";
        connect();

        assertTrue(tablet.written.isEmpty());
        assertTrue(events.isEmpty());
    }

    private final List<String> notified = new ArrayList<>();
    private final BaseDataCallback recorder = new BaseDataCallback() {
        @Override
        public void onNotifySuccess() {
            notified.add("success");
        }

        @Override
        public void onNotifyData(byte[] data) {
            notified.add("data");
        }

        @Override
        public void onNotifyError(BleOperationException e) {
            notified.add(e.getMessage());
        }
    };

    @Test
    public void clientReportsSubscriptionErrors() {
        BleDevice device = new BleDevice(tablet.device, -40, null);
        String service = TabletStandIn.SERVICE.toString();
        BleClient client = BleClient.getInstance();

        // Before connect no link is registered, so the first call fails with "This device not
        // connect!".
        client.runTask(device, service, TabletStandIn.NOTIFY.toString(), recorder);
        connect();
        // An unknown characteristic UUID on the connected link gives the "no characteristic"
        // error.
        client.runTask(device, service, "0000abcd-0000-1000-8000-00805f9b34fb", recorder);
        // Makes the shadow refuse setCharacteristicNotification for the notify characteristic, so
        // the third call stops before any descriptor write and no success is recorded.
        shadowOf(tablet.gatt).disallowCharacteristicNotification(tablet.gatt.getService(TabletStandIn.SERVICE).getCharacteristic(TabletStandIn.NOTIFY));
        client.runTask(device, service, TabletStandIn.NOTIFY.toString(), recorder);

        assertEquals(List.of("This device not connect!",
                "no characteristic 0000abcd-0000-1000-8000-00805f9b34fb",
                "setCharacteristicNotification refused: " + TabletStandIn.NOTIFY), notified);
    }

    @Test
    public void linkLostBeforeServicesFailsTheConnect() {
        List<String> outcome = new ArrayList<>();
        BaseConnectCallback callback = new BaseConnectCallback() {
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                outcome.add("success");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleOperationException e) {
                outcome.add(e.getMessage());
            }

            @Override
            public void onDisconnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                outcome.add("disconnected");
            }
        };
        BleClient.getInstance().connect(application, new BleDevice(tablet.device, -40, null), callback);
        BluetoothGattCallback gattCallback = tablet.callback;
        // Calls the GATT callback directly with a disconnect before any service discovery, so
        // connected is still false and onConnectFail fires.
        gattCallback.onConnectionStateChange(tablet.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);

        assertEquals(List.of("connect failed, status 133"), outcome);
    }
}
