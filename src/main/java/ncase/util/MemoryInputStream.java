package ncase.util;

import java.io.ByteArrayInputStream;

/** Reads a byte array. */
public class MemoryInputStream extends ByteArrayInputStream
{
    public MemoryInputStream(byte[] b) { super(b); }
}
