package ncase.util;

import java.io.ByteArrayOutputStream;

/** Collects bytes in memory. */
public class MemoryOutputStream extends ByteArrayOutputStream
{
    public byte[] getOutput() { return toByteArray(); }
}
