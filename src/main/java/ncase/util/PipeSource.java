package ncase.util;

import java.io.PipedOutputStream;

/** The writing end of a pipe. */
public interface PipeSource
{
    PipedOutputStream getPipedOutputStream();
}
