package ncase.dicom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class DicomStream {

/** underlying socket */

private Socket sock;

/** buffered input */

private BufferedInputStream in;

/** buffered output */

private OutputStream out;

/** create stream wrapper on socket stream */

public DicomStream(Socket socket) throws DicomException {
	sock = socket;

	// 128Kb buffers
	try {
		in = new BufferedInputStream( socket.getInputStream(), 0x20000 );
		out = new BufferedOutputStream( socket.getOutputStream(), 0x20000 );
	} catch (IOException e){ throw new DicomException("DicomStream.init:"+e.getMessage()); }
}

/** send byte array on socket */

	public void write(byte[] b) throws DicomException {

	/* 
	 * check for out-of-band abort from other host before
	 * trying to write on stream.
	 */

	try {
		if (in.available() > 0)
			throw new DicomException("DicomStream.write: Pending ABORT");
	} catch (DicomException e){ throw e; } catch (Exception e){}

	// An empty array sends nothing and skips the flush.
	if (b.length == 0) return;

	try {
		// Flushing after every write sends each message at once instead of holding it in the
		// buffer.
		out.write(b); out.flush();
	} catch (Exception e){ throw new DicomException("DicomStream.write:"+e.getMessage()); }
}

/** read buffer full of bytes from socket */

public void read(byte[] b) throws DicomException {
	int end = 0;

	int x, zeros = 0;
	while (true) {
		// Returns only once b is completely filled; a zero-length array returns at once.
		if (end >= b.length) return;

		int myAvailable;
		try {
			myAvailable = in.available();
		} catch (IOException chke) { 
			throw new DicomException("DicomStream.read: check size:"+chke);
		}

		//
		// read what is still missing, but no more than the stream reports as available.
		//

		int len = b.length-end;
		// When available() reports 0, the whole remainder is requested and read blocks until data
		// arrives.
		if (myAvailable > 0 && myAvailable < len) len = myAvailable;

		try {  
			x = in.read(b, end, len); 
		}
		catch (IOException e){ 

			// An interrupted system call counts as a zero-byte read and the loop tries again.
			if (   (e.toString()).indexOf("Interrupted system call") >= 0   ) {
				x = 0; // go try read again.
			}
			else {
				e.printStackTrace();
				throw new DicomException("DicomStream.read: it's here "+e);
			}
		}

		// check for possible EOF reached.
		if (x < 0) {
			zeros++;
			// Ten end-of-stream results in a row, with nine 400 ms sleeps between them (3.6 s),
			// end the read; any successful read resets the count.
			if (zeros == 10) {
				throw new DicomException("DicomStream.read: timeout after repeated eof");
			}
			else {
				try { Thread.sleep(400); } 
				catch (Exception e) {
					throw new DicomException("DicomStream.read: Interrupted");
				} // give other thread a chance to provide more data
				continue;
			}
		}
		else {
			zeros = 0;
		}

		end += x;
	}
}

/** close socket stream, but try to flush output first. */

public void close(){
	// The flush is tried on its own so a failing flush does not stop the streams from closing.
	try {
		out.flush();
	} catch (Exception e) {}

	try { 
		in.close();
		out.close();
	} catch (Exception e){}
}

/** print short socket description */

public String toString(){
	if (sock != null)
		return "DicomStream["+sock.getInetAddress()+"]";

	return super.toString();
}

}
