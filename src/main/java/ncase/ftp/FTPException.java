package ncase.ftp;

/**
 * An FTP command the server refused; the message is the server's reply line.
 */
public class FTPException extends Exception {
    public FTPException(String reply) {
        super(reply);
    }
}
