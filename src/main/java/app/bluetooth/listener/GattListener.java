package app.bluetooth.listener;

/**
 * What GattCallback reports to; GattController.ControllerCallback is the one it casts to.
 */
public interface GattListener {
}
