package ncase.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads streams into byte arrays; the stream is left open. */
public class StreamUtil {

    /** Up to max bytes of the stream: fewer only at its end. */
    public static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) >= 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The rest of the stream. */
    public static byte[] readAll(InputStream in) throws IOException {
        return read(in, Integer.MAX_VALUE);
    }
}
