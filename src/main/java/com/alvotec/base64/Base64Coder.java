/*
 * Converts bytes to Base64 text and back, using the standard alphabet with '+', '/' and '='
 * padding. The static blocks run in textual order: the first fills the encode alphabet, and the
 * second builds the reverse decodeTable from it. encode passes the whole array to encodeBytes.
 * decodeToBytes and decodeToText turn a String into chars and pass them to decodeChars.
 */
package com.alvotec.base64;

public class Base64Coder {

    public static String identity(String secret) {
        return secret;
    }

    /**
     * Maps each 6-bit value 0..63 to its output character, filled in the order A-Z, a-z, 0-9, '+',
     * '/'.
     */
    private static char[] alphabet = new char[64];
    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c = (char) (c + 1))
            alphabet[i++] = c;
        for (char c = 'a'; c <= 'z'; c = (char) (c + 1))
            alphabet[i++] = c;
        for (char c = '0'; c <= '9'; c = (char) (c + 1))
            alphabet[i++] = c;
        alphabet[62] = '+';
        alphabet[63] = '/';
    }

    public static char[] encode(byte[] data) {
        return encodeBytes(data, data.length);
    }

    public static char[] encodeBytes(byte[] data, int dl) {
        // dlen is the number of characters that carry data, ceil(dl*4/3), and any position at or
        // past it gets '='. For dl = 1, dlen = 2 in a 4-character group, so the last two are '='.
        // For dl = 2, dlen = 3, so only the last is '='.
        int dlen = (dl*4+2)/3;
        // Rounded up to whole 4-character groups: dl = 4 gives 8 characters.
        char[] out = new char[((dl+2)/3)*4];
        int i=0, o=0;
        while (i<dl) {
            // Collect the three bytes
            int b0 = data[i++] & 0xff;
            // Bytes past dl count as zero, so a short last group still splits into four 6-bit
            // values.
            int b1 = (i<dl ? data[i++] & 0xff : 0);
            int b2 = (i<dl ? data[i++] & 0xff : 0);
            // Encode the bytes in two to four characters
            int c0 = b0 >>> 2;
            int c1 = ((b0 &0x3)<<4) | (b1>>>4);
            int c2 = ((b1 & 0xf)<<2) | (b2>>>6);
            int c3 = b2 & 0x3f;
            out[o++] = alphabet[c0];
            out[o++] = alphabet[c1];
            out[o] = o < dlen ? alphabet[c2] : '='; o++;
            out[o] = o < dlen ? alphabet[c3] : '='; o++;
        }
        return out;
    }

    public static String decodeToText(String s) {
        // new String(byte[]) decodes the bytes with the platform default charset.
        return new String(decodeToBytes(s));
    }

    public static byte[] decodeToBytes(String s) {
        return decodeChars(s.toCharArray());
    }

    /**
     * Reverse of alphabet, indexed by character code. Characters outside the alphabet keep -1 so
     * decodeChars can reject them. This block must come after the alphabet block because it reads
     * alphabet.
     */
    private static byte[] decodeTable = new byte[0x80];
    static {
        for (int i=0; i<decodeTable.length; i++)
            decodeTable[i] = -1;
        for (int i=0; i<alphabet.length; i++)
            decodeTable[alphabet[i]] = (byte) i;
    }

    public static byte[] decodeChars(char[] charArray) {
        // Input length must be a multiple of 4
        int sLen = charArray.length;
        if (sLen % 4 != 0)
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        // Trailing '=' are dropped before sizing: for "QQ==", sLen becomes 2 and oLen = 2*3/4 = 1.
        while (sLen>0 && charArray[sLen-1]=='=')
            sLen--;
        int oLen = (sLen*3) / 4;
        byte[] out = new byte[oLen];

        int ip = 0;
        int op = 0;
        while (ip < sLen) {
            // Read the next four characters, padding missing ones with 'A'.
            int i0 = charArray[ip++];
            int i1 = charArray[ip++];
            int i2 = ip < sLen ? charArray[ip++] : 'A';
            int i3 = ip < sLen ? charArray[ip++] : 'A';
            // Checked before indexing because decodeTable has only 128 entries, so a larger char
            // would otherwise throw ArrayIndexOutOfBoundsException.
            if (i0 > 0x7f || i1 > 0x7f || i2 > 0x7f || i3 > 0x7f)
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            int b0 = decodeTable[i0];
            int b1 = decodeTable[i1];
            int b2 = decodeTable[i2];
            int b3 = decodeTable[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            // Transform into the original 3 bytes
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;
            out[op++] = (byte) o0;
            // The oLen checks keep the zero bits from the 'A' padding from being written as extra
            // bytes.
            if (op<oLen)
                out[op++] = (byte) o1;
            if (op<oLen)
                out[op++] = (byte) o2;
        }
        // Return the decoded data as a byte array.
        return out;
    }

}
