/*
 * Encodes 601 bytes that cover every byte value, since 7 is odd, checks the output is printable
 * ASCII without backslash, and checks decode, with or without a length, ignores two trailing
 * spaces.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EncodingTest {
    @Test
    void encodedBytesArePrintableAndDecodeWithPadSpaces() {
        byte[] data = new byte[601];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        byte[] enc = Encoding.encode(data);
        for (byte b : enc)
            assertTrue(b >= 0x20 && b < 0x7f && b != '\\', "byte " + b);
        byte[] padded = (new String(enc) + "  ").getBytes();
        assertArrayEquals(data, Encoding.decode(padded));
        assertArrayEquals(data, Encoding.decode(padded, padded.length));
    }
}
