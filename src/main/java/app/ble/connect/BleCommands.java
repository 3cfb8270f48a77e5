/*
 * Holds default hex command strings and a short code as overridable public fields.
 */
package app.ble.connect;

public abstract class BleCommands {

    public String shortCode = "FA";

    public String initCommand = "800664000000000000";

    public String enableCommand = "02B004000000000000";

    public String setupCommand = "02B80400000000000000";
}
