package ncase.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * The program's encoding for passwords, logins and encoded DICOMDIRs: each byte is mixed with a
 * running key, then written in Base64, so the result is printable ASCII without a backslash and
 * fits a DICOM string. Decoding ignores trailing pad spaces.
 */
public class Encoding {
    private static byte[] mix(byte[] b) {
        for (int i = 0; i < b.length; i++)
            b[i] ^= (byte) (0x5a + 37 * i);
        return b;
    }

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(mix(data.clone()));
    }

    public static byte[] decode(byte[] data) {
        return decode(data, data.length);
    }

    public static byte[] decode(byte[] data, int len) {
        while (len > 0 && data[len - 1] <= ' ')
            len--;
        return mix(Base64.getDecoder().decode(Arrays.copyOf(data, len)));
    }
}
