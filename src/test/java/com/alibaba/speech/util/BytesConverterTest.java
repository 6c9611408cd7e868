/*
 * Tests BytesConverter. toShort reads two bytes big- or little-endian according to a flag, and
 * rejects null or three-byte input with set messages. toShortArray reads byte pairs in the
 * platform's native order.
 */
package com.alibaba.speech.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BytesConverterTest {

    @Test
    public void pcmBytesBecomeShortsInEitherOrderAndArraysInNativeOrder() {
        BytesConverter converter = BytesConverter.getInstance();
        // true takes the first byte as the high one, so 0x12, 0x34 gives 0x1234.
        assertEquals((short) 0x1234, converter.toShort(new byte[]{0x12, 0x34}, true));
        // false takes the second byte as the high one, so the same bytes give 0x3412.
        assertEquals((short) 0x3412, converter.toShort(new byte[]{0x12, 0x34}, false));
        // 0xFE, 0xFF read little-endian is 0xFFFE, which as a signed short is -2, so the sign is
        // kept.
        assertEquals((short) -2, converter.toShort(new byte[]{(byte) 0xFE, (byte) 0xFF}, false));

        // Five bytes give two shorts, and the odd last byte is dropped.
        byte[] pcm = {0x01, 0x02, (byte) 0xFF, 0x7F, 0x05};
        ByteBuffer buffer = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder());
        assertArrayEquals(new short[]{buffer.getShort(0), buffer.getShort(2)}, converter.toShortArray(pcm));
    }

    @Test
    public void nullOrLongerThanTwoBytesIsRefused() {
        BytesConverter converter = BytesConverter.getInstance();
        // Null and a three-byte array must each throw IllegalArgumentException, each with its own
        // message.
        for (byte[] bad : new byte[][]{null, new byte[3]}) {
            try {
                converter.toShort(bad, true);
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals(bad == null ? "byte array is null!" : "byte array size > 2 !", expected.getMessage());
            }
        }
    }
}
