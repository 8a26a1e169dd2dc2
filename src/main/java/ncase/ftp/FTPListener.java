package ncase.ftp;

/**
 * Told how many bytes of a transfer have arrived so far.
 */
public interface FTPListener {
    void ftpSoFar(int bytes);
}
