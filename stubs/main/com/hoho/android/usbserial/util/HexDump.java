/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: hex text for bytes.
 */
package com.hoho.android.usbserial.util;

public final class HexDump {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexDump() {}

    /** Two hex digits a byte, with nothing between them. */
    public static String toHexString(byte[] array) {
        StringBuilder hex = new StringBuilder(array.length * 2);
        for (byte b : array) {
            hex.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    /** Pairs of hex digits, white space between them allowed, such as "0A FF". */
    public static byte[] hexStringToByteArray(String text) {
        String digits = text.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) throw new IllegalArgumentException("Odd number of hex digits: " + text);
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
