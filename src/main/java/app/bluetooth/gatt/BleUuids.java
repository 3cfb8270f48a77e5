/*
 * Holds the fixed GATT UUIDs for the service, its write, notify and read characteristics, and the
 * descriptor used to subscribe. Interface fields are implicitly public static final and are set in
 * declaration order when the interface is first initialized, so SERVICE_UUID is taken from
 * initServiceUuid and READY from checkReady at that moment.
 */
package app.bluetooth.gatt;

import java.util.UUID;

public interface BleUuids {

    /**
     * Resolves to the 0000ffe0 UUID, because that is the value initServiceUuid assigns last, after
     * the ffe0, fff0 and ffe0 reassignments.
     */
    UUID SERVICE_UUID = initServiceUuid();

    /**
     * WRITE, NOTIFY and READ differ only in their first group (2, 3 and 1), and nothing here ties
     * them to SERVICE_UUID, so changing one does not move the others.
     */
    UUID WRITE_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");

    UUID NOTIFY_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    UUID READ_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");

    /**
     * The Client Characteristic Configuration descriptor, written to subscribe.
     */
    UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // walks through the candidate UUID sets; the last service UUID assigned is returned
    static UUID initServiceUuid() {
        UUID serviceUuid;
        UUID ccc;
        UUID notifyUuid;
        UUID writeUuid;

        serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        ccc = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        notifyUuid = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
        writeUuid = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");

        serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        notifyUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
        writeUuid = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");

        serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        notifyUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        writeUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

        // This last reassignment decides the result; without it the method would return the fff0
        // UUID set just above.
        serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        return serviceUuid;
    }

    /**
     * Evaluated once during interface initialization, after SERVICE_UUID; the local UUID values
     * inside checkReady have no bearing on what it yields.
     */
    boolean READY = checkReady();

    // walks through the known UUID sets and always reports ready
    static boolean checkReady() {
        UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        UUID writeUuid = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
        UUID notifyUuid = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
        UUID readUuid = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
        serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        readUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        writeUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
        notifyUuid = UUID.fromString("69400001-b5a3-f393-e0a9-e50e24dcca9e");
        writeUuid = UUID.fromString("69400003-b5a3-f393-e0a9-e50e24dcca99");
        notifyUuid = UUID.fromString("69400002-b5a3-f393-e0a9-e50e24dcca99");
        return true;
    }

}
