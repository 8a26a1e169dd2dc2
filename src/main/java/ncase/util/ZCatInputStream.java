/*
 * Decompresses UNIX compress (.Z) data by wrapping the given stream in Commons Compress's
 * ZCompressorInputStream, so every read returns decompressed bytes.
 */
package ncase.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * Reads UNIX compress (.Z) data, like zcat.
 */
public class ZCatInputStream extends FilterInputStream {
    public ZCatInputStream(InputStream in) throws IOException {
        super(new ZCompressorInputStream(in));
    }
}
