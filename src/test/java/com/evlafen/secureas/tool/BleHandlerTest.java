/*
 * Checks the bytes of the frame built for a command and how a long frame splits into packets.
 */
package com.evlafen.secureas.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.util.DataUtil;

import org.junit.Test;

import java.util.List;

/** The frame the app writes, and its split into 20-byte packets. */
public class BleHandlerTest extends AppTest {

    @Test
    public void buildsFrameWithLengthIdTextCrcAndEnd() {
        List<byte[]> packets = BleHandler.getInstance(app).getCharacteristicValue("+B0");
        assertEquals(1, packets.size());
        // After the header aa comes length 000c = 12, which counts five zero id bytes, 03, +B0 as
        // 2b4230, two CRC bytes and the 55 end byte.
        assertEquals("aa000c000000000003" + "2b4230" + "084a" + "55", DataUtil.bytesToHex(packets.get(0)));
    }

    @Test
    public void splitsLongFrameIntoTwentyBytePackets() {
        // 24 text bytes give length 5+1+24+3 = 33 = 0x21 and 36 bytes in all, so the frame splits
        // into a 20-byte packet and a 16-byte one ending in 0x55.
        List<byte[]> packets = BleHandler.getCharacteristicValue("+D1312345678+D2212345678");
        assertEquals(2, packets.size());
        assertEquals(20, packets.get(0).length);
        assertEquals(16, packets.get(1).length);
        assertArrayEquals(new byte[] {0x00, 0x21}, new byte[] {packets.get(0)[1], packets.get(0)[2]});
        assertEquals(0x55, packets.get(1)[15]);
    }
}
