package app.ble.sdk.client.utils;

public final class HexUtils {
    public static final String DIGITS = "0123456789ABCDEF";

    /**
     * Hex text of the bytes, with a space between bytes when spaced is true. Null gives "".
     */
    public static String toHex(byte[] data, boolean spaced) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (spaced && builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(DIGITS.charAt((b >> 4) & 0x0F)).append(DIGITS.charAt(b & 0x0F));
        }
        return builder.toString();
    }

    /**
     * Parses a hex command: two hex digits make one byte, so "800664000000000000" gives 9 bytes,
     * and an odd trailing character is dropped. A null or empty command gives null.
     */
    public static byte[] toBytes(String command) {
        if (command == null || command.equals("")) {
            return null;
        }
        String hex = command.trim().toUpperCase();
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // The high nibble is shifted left 4 and ORed with the low nibble: "80" gives 0x80.
            data[i] = (byte) (DIGITS.indexOf(hex.charAt(i * 2)) << 4 | DIGITS.indexOf(hex.charAt(i * 2 + 1)));
        }
        return data;
    }
}
