package ncase.util;

import java.io.IOException;
import java.io.PipedInputStream;

/** The reading end of a pipe, run to drain it. */
public interface PipeSink extends Runnable
{
    PipedInputStream getPipedInputStream();

    void connectInputTo(PipeSource source) throws IOException;
}
