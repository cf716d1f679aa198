/*
 * Builds the framed byte packets that BleService writes to the device characteristic. A frame
 * holds a head byte, a two-byte length, a device id, a command byte, the ASCII of the command
 * text, a CRC16 and an end byte, and is then cut into pieces of at most 20 bytes. The id is taken
 * from the phone's device id when the constructor runs with READ_PHONE_STATE granted, so
 * getInstance() has to run before getCharacteristicValue() for that id to be used.
 */
package com.evlafen.secureas.tool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evlafen.secureas.util.CRCUtil;
import com.evlafen.secureas.util.DataUtil;

import java.util.ArrayList;
import java.util.List;

public class BleHandler {

    private static final int CMD = 3;
    private static final int BYTE_MAX_LENGTH = 20;
    private static String imei = "0000000000";
    private static final int HEAD = 0xAA;
    private static final int END = 0x55;

    private static BleHandler instance;

    /**
     * Stores the last ten characters of the device id in the static imei. If the permission is
     * missing or the id is shorter, the preset value stays.
     */
    public BleHandler(Context context) {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            final String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

            if(deviceId != null && deviceId.length() >= 10) {
                imei = deviceId.substring(deviceId.length()-10);
            }
        }
    }

    public static BleHandler getInstance(Context context) {
        if(instance == null) {
            instance = new BleHandler(context);
        }

        return instance;
    }

    /**
     * Returns null for empty input. The length counts everything after the two length bytes, and
     * the high length byte is always written as 0. For example, if the id packs to 5 bytes and the
     * value to 2, length = 5+1+2+2+1 = 11 and the array holds 14 bytes.
     */
    public static List<byte[]> getCharacteristicValue(String value) {

        if(TextUtils.isEmpty(value)) {
            return null;
        }

        final byte[] imeiBytes = DataUtil.hexToBytes(imei);
        final byte[] valueBytes = DataUtil.hexToBytes(DataUtil.asciiToHex(value));

        final byte[] send = new byte[imeiBytes.length + 2 + 1 + 1 + valueBytes.length + 2 + 1];
        int index = 0;

        send[index++] = (byte)HEAD;

        final int length = imeiBytes.length + 1 + valueBytes.length + 2 + 1;

        send[index++] = 0;
        send[index++] = (byte)length;

        System.arraycopy(imeiBytes, 0, send, index, imeiBytes.length);

        index += imeiBytes.length;

        send[index++] = CMD;

        System.arraycopy(valueBytes, 0, send, index, valueBytes.length);

        index += valueBytes.length;

        // The CRC covers the id, the command written as "03" and the value hex, but not the head
        // or the length bytes.
        String data = imei + "0" + Integer.toHexString(CMD)+ DataUtil.asciiToHex(value);
        data = CRCUtil.getCRC16(data);

        final byte[] crc = DataUtil.hexToBytes(data);

        System.arraycopy(crc, 0, send, index, crc.length);

        // Moves past the two CRC bytes that the array size reserves.
        index += 2;

        send[index++] = (byte)END;

        return subBytes(send);
    }

    /**
     * Uses ceiling division, so 45 bytes become 20, 20 and 5, and 40 bytes become two pieces of
     * 20. Twenty bytes is the write payload of the default 23-byte ATT MTU.
     */
    private static List<byte[]> subBytes(byte[] bytes) {

        List<byte[]> byteList = new ArrayList<>();

        int sum;

        if(bytes.length%BYTE_MAX_LENGTH == 0) {
            sum = bytes.length/BYTE_MAX_LENGTH;
        } else {
            sum = bytes.length/BYTE_MAX_LENGTH + 1;
        }

        for(int index = 0; index < sum; index++) {

            if(index == (sum-1)) {
                byteList.add(arrayCutOut(bytes, BYTE_MAX_LENGTH*index, bytes.length));
            } else {
                byteList.add(arrayCutOut(bytes, BYTE_MAX_LENGTH*index, BYTE_MAX_LENGTH*(index+1)));
            }
        }

        return byteList;
    }

    /**
     * Copies the range from start up to, but not including, end. Returns null when the range falls
     * outside the array.
     */
    private static byte[] arrayCutOut(byte[] bytes, int start, int end) {

        if(start < 0 || end > bytes.length) return null;

        byte[] b=new byte[end - start]; //資料截取部份

        for (int index = start; index < end; index ++) {
            b[index - start] = bytes[index];
        }

        return b;
    }

}
