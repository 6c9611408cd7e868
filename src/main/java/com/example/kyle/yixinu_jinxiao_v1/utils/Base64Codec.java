/*
 * Converts byte arrays to and from standard Base64 (A–Z, a–z, 0–9, '+', '/', with '=' padding)
 * through two lookup tables built once in the static initializer. encode turns each 3-byte group
 * into 4 characters, then pads the final partial group. decode removes spaces, tabs, CR and LF,
 * requires a length that is a multiple of 4, decodes every full block, and treats the last block
 * separately so padding is honoured. Null input gives null. Malformed Base64 also returns null
 * instead of throwing.
 */
package com.example.kyle.yixinu_jinxiao_v1.utils;

/**
 * This class provides encode/decode for Base64 as defined by RFC 2045.
 */
public final class Base64Codec {
    private static char padChar = '=';
    /**
     * Indexed by ASCII code; each entry is a 6-bit value 0–63, or -1 for a character outside the
     * alphabet.
     */
    private static byte[] decodeTable = new byte[128];
    private static char[] encodeTable = new char[64];
    /**
     * Moves the non-whitespace characters to the front of the same array and returns their count.
     * Anything past that count is stale and must be ignored.
     */
    private static int removeWhitespace(char data[]) {
        if (data == null)
            return 0;
        // count characters that's not whitespace
        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhitespace(data[i]))
                data[newSize++] = data[i];
        }
        return newSize;
    }

    static {
        int index;
        for (index = 0; index < 128; index++) {
            // Every slot starts at -1 so that isBase64Char rejects unmapped characters, including
            // the '=' pad.
            decodeTable[index] = -1;
        }
        for (index = 'Z'; index >= 'A'; index--) {
            decodeTable[index] = (byte) (index - 'A');
        }
        for (index = 'z'; index >= 'a'; index--) {
            decodeTable[index] = (byte) (index - 'a' + 26);
        }
        for (index = '9'; index >= '0'; index--) {
            decodeTable[index] = (byte) (index - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
        for (index = 0; index <= 25; index++)
            encodeTable[index] = (char) ('A' + index);
        int i = 0;
        for (index = 26; index <= 51; index++, i++) {
            encodeTable[index] = (char) ('a' + i);
        }
        i = 0;
        for (index = 52; index <= 61; index++, i++) {
            encodeTable[index] = (char) ('0' + i);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    /**
     * Returns base64 representation of specified byte array.
     *
     * @param data
     *            Byte array representing the input data.
     * @return Base64 string.
     */
    public static String encode(byte[] data) {
        if (data == null)
            return null;
        // Example: 4 bytes give 32 bits, which is one triplet plus 8 leftover bits. That makes 2
        // groups, so 8 characters ending in "==".
        int numBits = data.length * 8;
        if (numBits == 0) {
            return "";
        }
        int fewerThan24bits = numBits % 24;
        int numTriplets = numBits / 24;
        // 4 chars for every 3 bytes, plus one padded group for leftover bytes
        char encodedData[] = new char[(fewerThan24bits != 0 ? numTriplets + 1 : numTriplets) * 4];
        byte b0, b1, b2, b3;
        byte l0, l1;
        int byteCount = 0;
        for (int i = 0; i < numTriplets; i++) {
            b0 = data[byteCount++];
            b1 = data[byteCount++];
            b2 = data[byteCount++];
            // l0 keeps b1's low 4 bits and l1 keeps b0's low 2 bits; these become the high bits of
            // the third and second output characters.
            l0 = (byte) (b1 & 0xf);
            l1 = (byte) (b0 & 3);
            // -------------------------------------------------------
            // On some VM, >> does a signed shift, << does not.
            // -------------------------------------------------------
            b0 = ((b0 & 0x80) == 0 ? (byte) (b0 >> 2)
                    : (byte) ((b0 >> 2) ^ 0xc0));
            b1 = ((b1 & 0x80) == 0 ? (byte) (b1 >> 4)
                    : (byte) ((b1 >> 4) ^ 0xf0));
            b3 = ((b2 & 0x80) == 0 ? (byte) (b2 >> 6)
                    : (byte) ((b2 >> 6) ^ 0xfc));
            encodedData[i * 4] = encodeTable[b0];
            encodedData[i * 4 + 1] = encodeTable[(l1 << 4) | b1];
            encodedData[i * 4 + 2] = encodeTable[(l0 << 2) | b3];
            encodedData[i * 4 + 3] = encodeTable[b2 & 0x3F];
        }
        // 8 leftover bits yield two characters plus "==", 16 leftover bits yield three characters
        // plus "=", and 0 falls through with nothing added.
        switch (fewerThan24bits) {
            case 8: // one octet left
                b0 = data[byteCount];
                l1 = (byte) (b0 & 3);
                b0 = ((b0 & 0x80) == 0 ? (byte) (b0 >> 2)
                        : (byte) ((b0 >> 2) ^ 0xc0));
                encodedData[encodedData.length - 4] = encodeTable[b0];
                encodedData[encodedData.length - 3] = encodeTable[l1 << 4];
                encodedData[encodedData.length - 2] = padChar;
                encodedData[encodedData.length - 1] = padChar;
                break;
            case 16: // two octets left
                b0 = data[byteCount++];
                b1 = data[byteCount];
                l0 = (byte) (b1 & 0xf);
                l1 = (byte) (b0 & 3);
                b0 = ((b0 & 0x80) == 0 ? (byte) (b0 >> 2)
                        : (byte) ((b0 >> 2) ^ 0xc0));
                b1 = ((b1 & 0x80) == 0 ? (byte) (b1 >> 4)
                        : (byte) ((b1 >> 4) ^ 0xf0));
                encodedData[encodedData.length - 4] = encodeTable[b0];
                encodedData[encodedData.length - 3] = encodeTable[(l1 << 4) | b1];
                encodedData[encodedData.length - 2] = encodeTable[l0 << 2];
                encodedData[encodedData.length - 1] = padChar;
        }
        return new String(encodedData);
    }
    /**
     * Returns true if specified char is whitespace character
     */
    private static boolean isWhitespace(char ch) {

        if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t')
            return true;
        else
            return false;
    }
    /**
     * Decodes the specified Base64 string
     * @param str Base64 string.
     */
    public static byte[] decode(String str) {
        if (str == null)
            return null;
        char[] data = str.toCharArray();
        int len = removeWhitespace(data);
        // The length is counted after whitespace removal. Example: "QQ=" has 3 characters and
        // returns null.
        if (len % 4 != 0) // length should be a multiple of 4
            return null;
        int numBlocks = len / 4;
        if (numBlocks == 0)
            return new byte[0];
        // Sized as if every block were full; a padded last block produces a shorter copy below.
        byte[] result = new byte[3 * numBlocks];
        byte b0, b1, b2, b3;
        char c0, c1, c2, c3;
        int dataIndex = 0, resultIndex = 0;
        // Stops one block early, because only the last block may contain padding.
        for (int i = 0; i < numBlocks - 1; i++) {
            c0 = data[dataIndex++];
            c1 = data[dataIndex++];
            c2 = data[dataIndex++];
            c3 = data[dataIndex++];
            if ((!isBase64Char(c0)) || (!isBase64Char(c1))
                    || (!isBase64Char(c2)) || (!isBase64Char(c3)))
                return null; // invalid character in the array
            b0 = decodeTable[c0];
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];
            // Rebuilds 24 bits from four 6-bit values, and each cast keeps only the low 8 bits of
            // the shifted sum.
            result[resultIndex++] = (byte) ((b0 << 2) | (b1 >> 4));
            result[resultIndex++] = (byte) (((b1 & 0xf) << 4)
                    | ((b2 >> 2) & 0xf));
            result[resultIndex++] = (byte) ((b2 << 6) | b3);
        }
        // process the last block
        c0 = data[dataIndex++];
        c1 = data[dataIndex++];
        if ((!isBase64Char(c0)) || (!isBase64Char(c1)))
            return null; // invalid character
        b0 = decodeTable[c0];
        b1 = decodeTable[c1];
        c2 = data[dataIndex++];
        c3 = data[dataIndex++];
        if (isBase64Char(c2) && isBase64Char(c3)) { // last block is full
            // return array of length 3*numBlocks
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];
            result[resultIndex++] = (byte) ((b0 << 2) | (b1 >> 4));
            result[resultIndex++] = (byte) (((b1 & 0xf) << 4)
                    | ((b2 >> 2) & 0xf));
            result[resultIndex++] = (byte) ((b2 << 6) | b3);
        }
        else if (isPadChar(c2) && isPadChar(c3)) {
            // last 2 chars were pads
            if ((b1 & 0xf) != 0)
                return null;
            // The full blocks already decoded are copied, then the one trailing byte is appended.
            byte[] tmp = new byte[3 * (numBlocks - 1) + 1];
            System.arraycopy(result, 0, tmp, 0, 3 * (numBlocks - 1));
            tmp[tmp.length - 1] = (byte) ((b0 << 2) | (b1 >> 4));
            return tmp;
        }
        else if (!isPadChar(c2) && isPadChar(c3)) { // last char is pad
            b2 = decodeTable[c2];
            // With a single "=" only 16 bits are real, so the third character's low 2 bits must be
            // zero.
            if ((b2 & 0x3) != 0) // last 2 bits should be zero
                return null;
            byte[] tmp = new byte[3 * (numBlocks - 1) + 2];
            System.arraycopy(result, 0, tmp, 0, 3 * (numBlocks - 1));
            tmp[tmp.length - 2] = (byte) ((b0 << 2) | (b1 >> 4));
            tmp[tmp.length - 1] = (byte) (((b1 & 0xf) << 4) | ((b2 >> 2) & 0xf));
            return tmp;
        }
        else
            return null; // invalid padding
        return result;
    }
    /**
     * Returns true if specified char is pad character.
     */
    private static boolean isPadChar(char ch) {
        return ch == padChar;
    }
    /**
     * Returns true if specified character has Base64 representation.
     */
    private static boolean isBase64Char(char c) {
        // Characters at 128 or above would index past decodeTable, so they are refused first.
        if (c >= 128)
            return false;
        if (decodeTable[c] == -1)
            return false;
        else
            return true;
    }
}
