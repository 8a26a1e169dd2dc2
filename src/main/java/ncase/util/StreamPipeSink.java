/*
 * Copies bytes arriving through a pipe into the given output stream until the pipe ends, then
 * closes the pipe's input end but leaves the output open. connectInputTo must come before run,
 * since reading an unconnected pipe throws and run just prints the error.
 */
package ncase.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;

class StreamPipeSink implements PipeSink {
	protected PipedInputStream in = new PipedInputStream();
	protected OutputStream out;
	
	public StreamPipeSink(OutputStream out) {
		this.out = out;
	}
	
	public PipedInputStream getPipedInputStream() { return in; }
	
	public void connectInputTo(PipeSource source) throws IOException {
		in.connect(source.getPipedOutputStream());
	}
	
	public void run() {
		byte[] ba = new byte[512];
		try {
			while (true) {
				// Blocks until the source writes; -1 means the writing side closed.
				int count = in.read(ba);
				System.out.println("PipeSink reads " +count);
				if (count == -1) {
					return;
				}
				// Only the first count bytes of the buffer hold fresh data.
				out.write(ba, 0, count);
				System.out.println("PipeSink has written " +count);
			}
		} catch (IOException e) {
			if (e instanceof EOFException) {
				return;
			}
			System.out.println(e);
			return;
		} finally {
			try {
				in.close();
			}catch(IOException e) {}
		}
	}
}
