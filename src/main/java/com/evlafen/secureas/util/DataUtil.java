/*
 * Hex text is the shared form here: hexToBytes and bytesToHex are the base pair and the ASCII
 * helpers wrap them. The four-digit name form works on chars directly, with no bytes in between.
 */
package com.evlafen.secureas.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between bytes, hex text, ASCII text and the four-hex-digit-per-character form in
 * which the alarm host keeps sensor names.
 */
public class DataUtil {

    public static byte[] hexToBytes(String hex) {
        // An odd-length string drops its last digit, so "abc" gives the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives a value from 0 to 255, so each byte is exactly two digits; -1 becomes
            // "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static String asciiToHex(String ascii) {
        return bytesToHex(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    public static String hexToAscii(String hex) {
        return new String(hexToBytes(hex), StandardCharsets.US_ASCII);
    }

    public static String asciiToUnicode(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Each char becomes four lowercase hex digits, so 'A' gives "0041".
            sb.append(String.format("%04x", (int) text.charAt(i)));
        }
        return sb.toString();
    }

    public static String unicodeToAscii(String unicode) {
        StringBuilder sb = new StringBuilder();
        // Only whole groups of four are read and a trailing partial group is ignored, so "00410"
        // gives "A".
        for (int i = 0; i + 4 <= unicode.length(); i += 4) {
            sb.append((char) Integer.parseInt(unicode.substring(i, i + 4), 16));
        }
        return sb.toString();
    }
}
