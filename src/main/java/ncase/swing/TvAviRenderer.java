package ncase.swing;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;
import javax.media.util.ImageToBuffer;
import javax.swing.SwingUtilities;

/**
A class for converting the frames shown on a TV to an AVI movie.
*/
public class TvAviRenderer implements ControllerListener, DataSinkListener {

	String fileName;
	int frameRate;
	Processor proc;
	ImageDataSource ids;
	MediaLocator outputLocator;
	DataSink dataSink;
	boolean initialised;
	String logString;
	Object waitSync = new Object();
	boolean stateTransitionOK = true;
	Object waitFileSync = new Object();
	boolean fileDone = false;
	boolean fileSuccess = true;
	Tv theTV;
	TvOverlay tvO;
	int numFrames;


	/**
	Create a new renderer object to write to <i>path</i> at <i>frameRate</i> frames per second using 
	the panes of <i>theTV</i>, overlaid with <i>tvO</i>, as the source images.
	*/
	public TvAviRenderer(Tv theTV, TvOverlay tvO, String path, int frameRate) {

		// MediaLocator needs a URL, so a bare path gets the "file:" scheme prefixed.
		fileName = path.startsWith("file:") ? path : "file:" + path;
		this.frameRate = frameRate;
		this.theTV = theTV;
		this.tvO = tvO;
        this.numFrames = theTV.getPaneCount();
		initialised = false;

		logString = "Renderer object created for file: " + path + "\n";
		
	}

	/**
	Prepare the renderer object for processing.  Returns <code>true</code> if successful else false.
	*/
	public boolean init() {

		logString += "Initialisation Log:\n";

		// Create a Media Locator for the output file
		outputLocator = new MediaLocator(fileName);
		logString += "MediaLocator created\n";
		
		// Create a DataSource to feed images into the processor
		ids = new ImageDataSource(this);
		logString += "ImageDataSource created\n";

		// Create a Processor object to encode the data
		try {
			proc = Manager.createProcessor(ids);
		}
		catch (Exception e) {
			logString += "Could not create processor due to Exception:" + e + "\n";
			return false;
		}
		logString += "Processor created\n";
		// The listener is registered before configure() so that the completion events can wake
		// waitForState.
		proc.addControllerListener(this);

		// Move the processor to the Configured state
		proc.configure();
		if (!waitForState(proc, proc.Configured)) {
			logString += "Could not configure processor\n";
			return false;
		}

		// Set the output content type to AVI
		proc.setContentDescriptor(new ContentDescriptor("video.x_msvideo"));
		
		// Get the track controls and set the video format
		TrackControl tc[] = proc.getTrackControls();
		// Only track 0 is used, since the data source supplies a single stream. The first
		// supported format is chosen.
		Format f[] = tc[0].getSupportedFormats();

		if (f == null || f.length <= 0) {
			logString += "No supported input formats for: " + tc[0].getFormat() + "\n";
			return false;
		}
		
		tc[0].setFormat(f[0]);
		logString += "Processor configured\n";

		// Realize the processor
		proc.realize();
		if (!waitForState(proc, proc.Realized)) {
			logString += "Could not realise processor\n";
			return false;
		}
		
		// Get the processor's DataOutput and use it to create a DataSink
		DataSource output = proc.getDataOutput();
		if (output == null) {
			logString += "No data output for processor\n";
			return false;
		}

		try {
			dataSink = Manager.createDataSink(output, outputLocator);
			dataSink.open();
		}
		catch (Exception e) {
			logString += "Could not create or open DataSink due to Exception: " + e + "\n";
			e.printStackTrace();
			return false;
		}
		
		// The listener must be in place before processImages starts the sink, or the end-of-stream
		// event could be missed.
		dataSink.addDataSinkListener(this);
		logString += "DataSink created\n";

		initialised = true;
		return initialised;
	}

	/**
	Process the images specified in the constructor and wait until the processing completes.  Returns
	<code>true</code> on success else <code>false</code>.*/
	public boolean processImages() {
		
		if (!initialised) {
			logString += "Attempt to process from an uninitialised AVIRenderer object\n";
			return false;
		}
		
		logString += "Processing images...\n";
		try {
			// The processor starts pulling frames before the sink starts writing its output.
			proc.start();
			dataSink.start();
		}
		catch (IOException e) {
			logString += "IOException during processing\n";
			return false;
		}

		// Wait for EndOfStream event.
		if (!waitForFileDone()) {
			logString += "Error writing output file\n";
			try {
				dataSink.close();
			}
			catch(Exception e) {
			}
			return false;
		}
			
		// Cleanup.
		try {
			dataSink.close();
		}
		catch(Exception e) {
		}

		logString += "Processing complete";
		return true;
	}

	/**
	Returns the current log string.*/
	public String toString() {

		return logString;
	}

	/**
	Block until the processor reaches the given state or a state transition fails.
	*/
	boolean waitForState(Processor p, int state) {
		
		synchronized (waitSync) {
			try {
				// The loop guards against spurious wakeups. A ResourceUnavailableEvent clears
				// stateTransitionOK, which ends the wait with false. A completion event sets it
				// back to true.
				while (p.getState() != state && stateTransitionOK) {
					waitSync.wait();
				}
				
			}
			catch (InterruptedException e) {
			}
		}
		
		return stateTransitionOK;
	}

	/**
	Implement ControllerListener interface.
	*/
	public void controllerUpdate(ControllerEvent evt) {
		
		if (evt instanceof ConfigureCompleteEvent || evt instanceof RealizeCompleteEvent ||
			evt instanceof PrefetchCompleteEvent) {
			
			synchronized (waitSync) {
				stateTransitionOK = true;
				waitSync.notifyAll();
			}
		}
		else if (evt instanceof ResourceUnavailableEvent) {
			synchronized (waitSync) {
				logString += "ResourceUnavailableEvent occured during Processor state transition";
				stateTransitionOK = false;
				waitSync.notifyAll();
			}
		}
		else if (evt instanceof EndOfMediaEvent) {
			// The processor is stopped and closed once the last frame is consumed. The data sink
			// keeps running until it finishes the file.
			evt.getSourceController().stop();
			evt.getSourceController().close();
		}
	}

	// --------------------------------------------------
	// File writing code
	// --------------------------------------------------

	/**
	Block until the data sink has finished writing the file; returns whether it succeeded.
	*/
	boolean waitForFileDone() {
		
		synchronized (waitFileSync) {
			// Interrupts are swallowed, so this waits until the data sink reports either end of
			// stream or an error.
			while (!fileDone) {
				try {
					waitFileSync.wait();
				}
				catch (InterruptedException e) {
				}
			}
			
			return fileSuccess;
		}
	}

	/**
	Implement DataSinkListener interface.
	*/
	public void dataSinkUpdate(DataSinkEvent evt) {
		
		if (evt instanceof EndOfStreamEvent) {
			synchronized (waitFileSync) {
				fileDone = true;
				fileSuccess = true;
				waitFileSync.notifyAll();
			}
		} 
		else if (evt instanceof DataSinkErrorEvent) {
			synchronized (waitFileSync) {
				logString += "DataSinkErrorEvent occured during file write\n";
				fileDone = true;
				fileSuccess = false;
				waitFileSync.notifyAll();
			}
		}
	}

	// --------------------------------------------------
	// Inner classes
	// --------------------------------------------------

	/**
	Provides image data to the DataSource.*/
	class ImageSourceStream implements PullBufferStream {

		Buffer[] buffers;
		int bufferPos = 0;
		Format bufferFormat;
		boolean streamEnded;

		ImageSourceStream() {

			if (numFrames > 0) {
				// Only this first image's format is kept, and it becomes the stream format. With
				// no panes the stream is already ended and the format stays null.
				Buffer b = ImageToBuffer.createBuffer(buildSuitableImage(theTV.getPane(0)), frameRate);
				bufferFormat = b.getFormat();
				streamEnded = false;
			}
			else streamEnded = true;
		}
		
		public Format getFormat() {

			return bufferFormat;
		}

		public boolean willReadBlock() {

			// Frames are built synchronously inside read(), so a read never waits for data.
			return false;
		}

		/**
		Grab an image from the panel, add the TV border and put it in the centre of a blank frame big enough to
		satisfy the encoder.*/
		public BufferedImage buildSuitableImage(TvPane panel) {

			BufferedImage image = panel.grabImage();
			BufferedImage newImage;
			Point p;
			int w, h;
			Rectangle r = panel.getBounds();
			Graphics g = image.getGraphics();

			p = SwingUtilities.convertPoint(panel, r.x, r.y, tvO);
			// Shifting by the pane's position within the overlay lines up the overlay, which
			// paints in its own coordinates, with this pane's image.
			g.translate(p.x * -1, p.y * -1);
			tvO.paint(g);

			// Both dimensions are rounded down to a multiple of 8 for the encoder, e.g. 643
			// becomes 640. Centring then starts the draw at 320 - 321 = -1, cropping the odd
			// pixels from the edges.
			w = (panel.getWidth() / 8) * 8;
			h = (panel.getHeight() / 8) * 8;
			newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			g = newImage.getGraphics();
			g.drawImage(image, w / 2 - panel.getWidth() / 2, h / 2 - panel.getHeight() / 2, null);

			return newImage;
		}
			
		/**
		Fill the buffer with the next image and advance the buffer and frame pointers.*/
		public void read(Buffer buf) throws IOException {

			System.out.println("Processing frame: " + bufferPos);

				// No frames left: signal end of media
			if (bufferPos >= numFrames) {
				// An empty end-of-media buffer ends the stream. The processor then posts
				// EndOfMediaEvent, and the data sink later reports EndOfStreamEvent, which
				// releases waitForFileDone.
				buf.setEOM(true);
				buf.setOffset(0);
				buf.setLength(0);
				streamEnded = true;
				return;
			}

				// Show the next frame, except in the first case
			if (bufferPos != 0) theTV.showNextCineFrame();

				// Copy the next pane into a buffer
			Buffer frame = ImageToBuffer.createBuffer(buildSuitableImage(theTV.getPane(0)), frameRate);

			// Timestamps are in nanoseconds, and the frame period is truncated to whole
			// milliseconds first: 25 fps gives 40 ms, so frame 3 is at 120,000,000 ns, but 30 fps
			// gives 33 ms rather than 33.3. A frameRate of 0 throws ArithmeticException.
			buf.setTimeStamp(bufferPos * (1000L / frameRate * 1000000L));
			buf.setData(frame.getData());
			buf.setFormat(frame.getFormat());
			buf.setOffset(frame.getOffset());
			buf.setLength(frame.getLength());
			// Every frame is marked as a key frame, since each one is a complete image.
			buf.setFlags(buf.getFlags() | buf.FLAG_KEY_FRAME);
			
				// Move to the next image
			bufferPos++;
		}
		
		/**
		Specifies that this is just raw data.*/
		public ContentDescriptor getContentDescriptor() {
			
			return new ContentDescriptor(ContentDescriptor.RAW);
		}
		
		public boolean endOfStream() {
			
			return streamEnded;
		}
		
		public long getContentLength() {
			return 0;
		}
		
		public Object[] getControls() {
			return null;
		}
		
		public Object getControl(String s) {
			return null;
		}
	} // End of ImageSourceStream class

	/**
	Provides a data source for the Processor.  Provides only one stream.*/
	static class ImageDataSource extends PullBufferDataSource {

		ImageSourceStream streams[];
		private final TvAviRenderer owner;

		ImageDataSource(TvAviRenderer renderer) {
			owner = renderer;
			streams = new ImageSourceStream[1];
			// ImageSourceStream is an inner class and needs an enclosing renderer for its fields.
			streams[0] = renderer.new ImageSourceStream();
		}

		public PullBufferStream[] getStreams() {
			return streams;
		}
		
		public String getContentType() {
			return ContentDescriptor.RAW;
		}
		
		public void setLocator(MediaLocator locator) {
			return;
		}
		
		public MediaLocator getLocator() {
			return null;
		}
		
		public void connect() {
		}
		
		public void disconnect() {
		}
		
		public void start() {
		}
		
		public void stop() {
		}
		
		public Object[] getControls() {
			return null;
		}
		
		public Object getControl(String s) {
			return null;
		}
		
		public Time getDuration() {

			// Duration is in seconds, e.g. 50 frames at 25 fps gives 2.0. The casts avoid integer
			// division.
			return new Time((double) owner.numFrames / (double) owner.frameRate);
		}
	} // End of ImageDataSource class

} // End of TvAviRenderer class
