package com.evlafen.secureas.util;

public class CRCUtil {

    /**
     * CRC-16/MODBUS (polynomial 0xA001 reflected, start 0xFFFF) over the bytes that the hex text
     * stands for, returned as four hex digits.
     */
    public static String getCRC16(String hex) {
        int crc = 0xFFFF;
        for (byte b : DataUtil.hexToBytes(hex)) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return String.format("%04x", crc);
    }
}
