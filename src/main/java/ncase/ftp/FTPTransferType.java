package ncase.ftp;

import org.apache.commons.net.ftp.FTP;

/**
 * Transfer type of an FTP session (TYPE A or TYPE I).
 */
public enum FTPTransferType {
    ASCII(FTP.ASCII_FILE_TYPE), BINARY(FTP.BINARY_FILE_TYPE);

    final int code;

    FTPTransferType(int code) {
        this.code = code;
    }
}
