/*
 * Converts raw bytes to 16-bit samples using the device's native byte order, through one lazily
 * created instance. toShortArray slices the input into consecutive pairs and passes each to
 * toShort. toShort packs up to two bytes into a short, first byte most significant for big-endian
 * and last byte most significant otherwise.
 */
package com.alibaba.speech.util;

import java.nio.ByteOrder;

public class BytesConverter {

    /**
     * Created on the first getInstance call.
     */
    private static BytesConverter bytesConverter = null;
    private String tag = "BytesTransUtil";

    private BytesConverter() {
    }

    public static BytesConverter getInstance() {
        if (bytesConverter == null) {
            bytesConverter = new BytesConverter();
        }
        return bytesConverter;
    }

    public short toShort(byte res[]) {
        return toShort(res, isBigEndian());
    }

    /**
     * Little-endian example with bytes 0x34, 0x12: the loop starts at index 1 giving 0x12, shifts
     * to 0x1200, then ORs 0x34 for 0x1234. Masking with 0xff stops negative bytes from
     * sign-extending. One byte gives its unsigned value and an empty array gives 0.
     */
    public short toShort(byte[] res, boolean bigEndian)
    {
        short ret = 0;
        int sz = 2;
        if (res == null)
            throw new IllegalArgumentException("byte array is null!");
        if (res.length > sz)
            throw new IllegalArgumentException("byte array size > 2 !");
        if (bigEndian) {
            for (int i = 0; i < res.length; i++)
            {
                ret <<= 8;
                ret |= res[i] & 0xff;
            }

        } else {
            for (int i = res.length - 1; i >= 0; i--)
            {
                ret <<= 8;
                ret |= res[i] & 0xff;
            }
        }
        return ret;
    }

    public boolean isBigEndian() {
        return (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
    }

    public short[] toShortArray(byte res[])
    {
        // An odd trailing byte is dropped, so 5 bytes give 2 samples; null input throws
        // NullPointerException.
        short ret[] = new short[res.length / 2];
        for (int i = 0; i < ret.length; i++) {
            byte[] tmp = new byte[2];
            for (int j = 0; j < tmp.length; j++) {
                tmp[j] = res[i * 2 + j];
            }
            // Each pair goes through the native-order overload.
            ret[i] = toShort(tmp);
        }

        return ret;
    }
}
