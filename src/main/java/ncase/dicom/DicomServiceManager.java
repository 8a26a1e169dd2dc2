/*
 * Runs one DICOM association on its own thread, using either an already connected socket or one
 * accepted from a server socket, wrapped in a DicomStream. associate() exchanges association PDUs,
 * and the called AE title of each request or accept picks a DicomService through getService. Once
 * associated, the request methods (find, move, store, ping, config, edit, delete) forward to that
 * service with message ID 1, and readServiceObject then reads data PDUs until a final status,
 * collecting object messages and reporting progress. The stream, connection and service fields are
 * shared by all these paths; a failed read or write nulls them, so a later request throws
 * DicomException. A nested monitor thread watches run() and, if the manager thread dies without a
 * normal exit, disposes the manager and prints a crash line.
 */
package ncase.dicom;

import com.jaltetia.dicom.util.Status;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;

import ncase.util.DataFileEvent;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

/**
 * Monitor and manage an association between a DICOM SCU/SCP via the general service model.
 */
public class DicomServiceManager
extends Thread implements DicomStoreListener 
{
	/**
	 * Only used when no connected socket was given; accept() is then called either in run() or in
	 * associate().
	 */
	private ServerSocket   server;
	private Socket         connection;
	/**
	 * Built once per association by associate(); set back to null by close() and by every failure
	 * path in associate().
	 */
	private DicomStream    stream;

	/**
	 * Also copied into each service that getService or associate creates.
	 */
	private boolean        debug;

	// We store the last status to allow the caller to query things
	// but be forewarned, other queries may alter this via the readServiceObject()
	private int            status;
	/**
	 * Taken from the command message with the default "No Comment"; like status it is reset at the
	 * start of every readServiceObject call.
	 */
	private String         comment;

	/**
	 * Replaced on every association request or accept PDU; set to null by a rejection, abort(),
	 * release(), abortStoreOfSOP() and dispose().
	 */
	private DicomService   service;
	private boolean        strictIODs;
	/**
	 * Set true just before accept() in run() and again in associate(), and false when run() ends;
	 * the monitor reports a crash only while it is true.
	 */
	private boolean 	   serviceReady = false;
	private boolean        used = false;		// Ensures start()
	/**
	 * Set by dispose(), abort(), release() and abortStoreOfSOP(); it silences error traces in
	 * run() and associate() and stops the monitor from reporting a crash.
	 */
	private boolean        closing;

	/**
	 * Pushed into each service that getService creates, and into the current one by setStudyRoot.
	 */
	private String         studyRoot = null;

	// A way to monitor the useful service of this instance (to detect crashes)
	private static class ServiceMonitor extends Thread 
	{
		/**
		 * run() passes this manager as both arguments, so manager and monitoredService are the
		 * same object; monitoredService is cleared after the crash disposal.
		 */
		private DicomServiceManager    monitoredService;
		private boolean                didNormalExit;
		private final DicomServiceManager manager;

		/**
		 * The thread name reads the shared static counter at the time the monitor is built, inside
		 * run().
		 */
		public ServiceMonitor(final DicomServiceManager manager, final DicomServiceManager monitoredService) 
		{
			super("DicomServiceManager monitor " + DicomServiceManager.instanceNum );
			this.manager = manager;
			this.didNormalExit = false;
			this.monitoredService = monitoredService;
		}

		/**
		 * Polls once a second instead of blocking on join, so stopMonitor can end the loop early
		 * through the flag and interrupt().
		 */
		public void run() 
		{
			// run() catches Exception and then calls stopMonitor, so this loop usually ends
			// through the flag; it ends by isAlive turning false when run() leaves some other way,
			// such as an Error, or through the early return when there is neither socket nor
			// server.
			while (!didNormalExit && monitoredService.isAlive()) 
			{
				// Keep waking up to check things
				try {sleep(1000);} catch (Exception e) {}
			}

			// We may also have completed normally
			// Ensure we don't disrupt something that hasn't started
			if (didNormalExit || manager.closing || ! manager.used || ! manager.serviceReady) return;

			String localName  = "localhost";
			String remoteName = "Unspecified";

			if (manager.hisAddress != null) 
			{
				remoteName = manager.hisAddress.toString();
				// run() did not reach its own removeConnection call in this path, so the peer
				// record is removed here.
				PJRuntime.removeConnection(manager.hisAddress);
			}
			if (manager.myAddress != null)
				localName  = manager.myAddress.toString();

			// Captured before dispose() and the gc request so the log line shows memory both
			// before and after the cleanup.
			String memory = NCaseUI.getMemoryUsage();
			monitoredService.dispose();
			monitoredService = null;

			// Help the poor user with some GC
			NCaseUI.gc();

			System.out.println(
					"DicomServiceManager crash[" + 
							instanceNum + "," + localName + "=>" + remoteName + "]" +
							" state:" + PJRuntime.getInputReport() + "," + PJRuntime.getOutputReport() +
							" Mem was:" + memory + " Mem now:" + NCaseUI.getMemoryUsage());
		}

		public void stopMonitor() 
		{
			// The flag is set before the interrupt, so the sleep that the interrupt breaks is
			// followed by a loop test that already sees the normal exit.
			didNormalExit = true;
			interrupt();
		}
	}

	/**
	 * Left null if the local host lookup fails; passed to each service as its local address and
	 * cleared by dispose().
	 */
	private InetAddress myAddress;
	/**
	 * Peer address of the socket; registered with PJRuntime in run() and removed again at the end
	 * of run() or by the monitor.
	 */
	private InetAddress hisAddress;

	/**
	 * When true, getService always builds a DicomArchiveService, whatever the called AE.
	 */
	private boolean     localService;

	/**
	 * Copied into the service only when associate() creates it; a later call does not reach the
	 * current service.
	 */
	private boolean     allowDelete = false;

	/**
	 * Default read from the "DicomCache.gzip" setting; getService copies it into each new service,
	 * so doCompress affects only services created later.
	 */
	private boolean     doGzip = NCaseUI.getBoolean("DicomCache.gzip", true);

   /**
    * Shared by all instances and bumped once per construction, so each manager thread gets a
    * distinct number in its name.
    */
   private static long instanceNum = 0;

	public DicomServiceManager(final Socket connection, final boolean strictIODs) 
	{
		this(connection, strictIODs, false);
	}

	/**
	 * With a connected socket, server stays null, so neither run() nor associate() calls accept().
	 */
	public DicomServiceManager(final Socket connection, final boolean strictIODs, final boolean localService) 
	{
		super("DicomServiceManager[" + instanceNum + "]");
		instanceNum++;
		this.connection   = connection;
		this.strictIODs   = strictIODs;
		this.localService = localService;

		try 
		{
			// A failed lookup is ignored and leaves myAddress null, which services then receive as
			// their local address.
			myAddress = InetAddress.getLocalHost();
		} 
		catch (Exception e) {}
	}

	public DicomServiceManager(final ServerSocket server, final boolean strictIODs) 
	{
		this(server, strictIODs, false);
	}

	/**
	 * connection is null here, so run() first marks the service ready and then blocks in
	 * server.accept().
	 */
	public DicomServiceManager(final ServerSocket server, final boolean strictIODs, final boolean localService) 
	{
		super("DicomServiceManager[" + instanceNum + "]");
		instanceNum++;
		this.connection   = null;
		this.server       = server;
		this.strictIODs   = strictIODs;
		this.localService = localService;
		try {myAddress    = InetAddress.getLocalHost();} catch (Exception e) {}
	}

	public void allowDeleteAllUsers(final boolean allowDelete) 
	{
		this.allowDelete = allowDelete;
	}

	public void doCompress(final boolean doGzip) 
	{
		this.doGzip = doGzip;
	}

	public void run() 
	{
		// run() executes on this thread once start() is called, so the name set here is the
		// manager's own.
		Thread.currentThread().setName("DicomServiceManager[" + instanceNum + "]-run");

		// Marks the thread as started so that dispose() does not call start() on it again.
		used = true;
		ServiceMonitor monitor = new ServiceMonitor(this, this);
		monitor.start();

		try 
		{
			if (connection == null) 
			{
				// With neither a socket nor a server there is nothing to serve; this return skips
				// stopMonitor, which is harmless because serviceReady is still false.
				if (server == null) return;

// The signal that we are ready
				serviceReady = true;
// Wait for a new connection
				connection = server.accept();
			}

			hisAddress = connection.getInetAddress();

// Note the connection for the runtime record
			if (hisAddress != null)
				PJRuntime.addConnection(hisAddress);

// Now let the service get handled
			associate(null);
		} 
		catch (final Exception e) 
		{
			// Exceptions raised because dispose() or abort() closed the socket are expected, so
			// they are only traced when not closing.
			if (! closing) NCaseUI.trace("DicomServiceManager", " run: " + e, 2);
		}

		if (hisAddress != null) PJRuntime.removeConnection(hisAddress);
		monitor.stopMonitor();

		// Cleared last, so getServiceRunning stays true for the whole time the association is
		// served.
		serviceReady = false;
	}

	public void setDebug(final boolean debug) 
	{
		this.debug = debug;
	}

	public boolean getDebug() 
	{
		return debug;
	}

	public boolean getServiceRunning() 
	{
		return serviceReady;
	}

	/** 
	 * Send an optional association PDU, then read (and respond to) association PDUs.
	 *
	 * @return Whether to abort the connection (ie failure).
	 */
	public boolean associate(DicomPDU pduOut) throws DicomException 
	{
		// If pduOut is given it is written first and then set to null, so every later pass reads
		// one PDU. Returns false only when an accept PDU (type 2) arrives and the service is not
		// finished; returns true on a reject or when actOnPDU reports finished. For example,
		// doStore sends a request, reads the peer's accept, builds the service from the called AE
		// and returns false, ready for C-STORE.
		Thread.currentThread().setName("DicomServiceManager[" + instanceNum + "]-Association");
		final DicomPDU  prevOut;

		// Set here as well so callers that use associate() without run() are also reported as
		// running.
		serviceReady = true;

		if (stream == null) 
		{
			// When run() has not accepted a socket, the association waits here for the next
			// connection from the server socket.
			if (connection == null)
				try
				{
					stream = new DicomStream(server.accept());
				}
				catch (IOException e)
				{
					throw new DicomException("DicomServiceManager: " + e.getMessage());
				}
			else
				stream = new DicomStream(connection);
		}

		if (debug) NCaseUI.trace("DicomServiceManager", "service running[" + myAddress + "]", 99);
		// pduOut is nulled after writing, so the outgoing request is kept here for
		// setAssociationPDU on the service the answer creates.
		prevOut = pduOut;
		for (;;) 
		{
			if (pduOut == null) 
			{
				final DicomPDU  in;
				try 
				{
					in = new DicomPDU(stream);
				} 
				catch (final SocketException e) 
				{
					final String broken = "DicomServiceManager Client broke pipe[" + 
							stream + "]: " + e;

					// Both stream and socket are closed and their fields nulled so that later
					// requests see no stream and fail fast rather than reading a dead socket.
					try{stream.close();} catch (Exception ep) {}
					try{connection.close();} catch (Exception es) {}

					stream = null;
					connection = null;

					throw new DicomException(broken);
				} 
				catch (final Exception e) 
				{
					try{stream.close();} catch (Exception ep) {}
					try{connection.close();} catch (Exception es) {}

					stream = null;
					connection = null;

					if (! closing) NCaseUI.trace("DicomServiceManager",
							"associate read:" + e, 2);

					throw new DicomException(
							"DicomServiceManager read association: " + e);
				}

				if (debug) NCaseUI.trace("DicomServiceManager",
						"PDU IN="  + in, 99);

// Association request (1) or accept (2)
				if (in.PDUType == 1 || in.PDUType == 2) 
				{
					// An existing service is simply replaced; the overrun is only traced.
					if (service != null) NCaseUI.trace("DicomServiceManager",
							"service overrun:" + stream + " with " + in, 99);

// The Called AE selects the new service
					service = getService(in.getCalledAE(), stream);
					// Registers this manager with the new service as its store listener.
					service.addStoreListener(this);

					service.allowDeleteAllUsers(allowDelete);
					service.setLocalAddress(myAddress);
					service.setDebug(debug);
					// prevOut is null for an incoming association and holds our request when we
					// are the requester.
					service.setAssociationPDU(prevOut);

					if (debug) NCaseUI.trace("DicomServiceManager",
							"associate " + in.getCalledAE() + " with new service = " + service, 99);
				} 
				else 
				{
// Association reject (3)
					if (in.PDUType == 3) 
					{
						// The stream is closed but its field is kept; the caller gets true and
						// doStore turns that into an exception.
						service = null;
						NCaseUI.trace("DicomServiceManager",
								"associate - Association Rejected:" + in.toString(), 2);
						stream.close();

						return true;
					} 
					else if (service == null) 
					{
						try{stream.close();} catch (Exception ep) {}
						try{connection.close();} catch (Exception es) {}

						stream = null;
						connection = null;

						throw new DicomException("DicomServiceManager: " + "PDU Error:" + in + " => No active service");
					}
				}

				final boolean finished;
				try 
				{
					// The service handles every PDU in this loop, including data PDUs of an
					// incoming session, and tells us when the association is over.
					finished = service.actOnPDU(in, strictIODs);
				} 
				catch (final Exception e) 
				{
					try{stream.close();} catch (Exception ep) {}
					try{connection.close();} catch (Exception es) {}

					stream = null;
					connection = null;

					throw new DicomException("DicomServiceManager: " + "actOnPDU:" + e);
				}

				if (finished) 
				{
					stream.close();
					return true;
				}

// An accepted association is ready for use
				if (in.PDUType == 2) return false;

				continue;
			}

			try 
			{
				// A failed write closes both socket and stream the same way as a failed read.
				pduOut.writePDU(stream);
			} 
			catch (final Exception e) 
			{
				try{stream.close();} catch (Exception ep) {}
				try{connection.close();} catch (Exception es) {}

				stream = null;
				connection = null;

				NCaseUI.trace("DicomServiceManager",
						"associate write:" + e, 2);

				throw new DicomException(
						"DicomServiceManager read association: " + e);
			}

			if (debug) NCaseUI.trace("DicomServiceManager",
					"PDU OUT=" + pduOut, 99);
			// Cleared so the next pass of the loop reads the peer's answer instead of writing
			// again.
			pduOut = null;
		}
	}

	public void flushService(final boolean doClose) throws DicomException 
	{
		// Does nothing when no association exists.
		if (service != null) service.flushCache(doClose);
	}

	public String getServiceProvider() 
	{
		return service != null ? service.getServerVersion(1) : null;
	}

	public boolean supportsGetSeries() 
	{
		String pacs;
		// True only when a service exists and its version string starts with "DEX"; with no
		// service or no version string the result is false.
		return service != null && (pacs = service.getServerVersion(1)) != null && pacs.startsWith("DEX");
	}

	/**
	 * Closes only the stream; the socket field and the service are left as they are.
	 */
	public void close() 
	{
		if (stream != null) 
		{
			stream.close();
			stream = null;
		}
	}

	public void dispose() 
	{
		// Set first so that errors caused by closing are not traced and the monitor does not
		// report a crash.
		closing = true;
		try 
		{
			close();
		} 
		catch (final Exception e) {}

		try 
		{
			// service may already be null; the resulting exception is swallowed like any other
			// dispose failure.
			service.dispose();
		} 
		catch (final Exception e) {}

		service    = null;
		server     = null;
		connection = null;
		stream     = null;
		studyRoot  = null;
		myAddress  = null;

// Start a thread that never ran so that it can end
		if (!used) try 
		{
			start();
		} 
		catch (final Exception e) 
		{
		}

		try 
		{
			// Interrupts the manager thread so that it can stop if it is waiting in a call that
			// responds to interrupts.
			interrupt();
		} 
		catch (final Exception e) {}
	}

	public void ping() throws DicomException 
	{
		// All request methods below send with message ID 1, which is the ID readServiceObject
		// assumes when it collects the replies.
		if (service == null) throw new DicomException("DicomServicemanager:C-ECHO without association");
		service.sendPing(1);
	}

	public void queryConfig(final String calledAE, final char[] userPwd) throws DicomException 
	{
		if (service == null) throw new DicomException("DicomServicemanager:queryConfig without association");
		service.sendConfigRequest(1, calledAE, userPwd);
	}

	public void sendConfig(final String calledAE, final char[] userPwd, final Hdr data) throws DicomException 
	{
		if (service == null) throw new DicomException("DicomServicemanager:sendConfig without association");
		service.sendConfig(1, calledAE, userPwd, data);
	}

	public void queryStatus(final String calledAE, final char[] userPwd) throws DicomException 
	{
		if (service == null) throw new DicomException("DicomServicemanager:queryStatus without association");
		service.sendStatusRequest(1, calledAE, userPwd);
	}

	public void queryRights(final String calledAE, final char[] userPwd) throws DicomException 
	{
		if (service == null) throw new DicomException("DicomServicemanager:queryDelete without association");
		service.sendQueryRightsRequest(1, calledAE, userPwd);
	}

	public void editHeader(final String calledAE, final char[] userPwd, final String sourceUid, 
			final Hashtable uidChanges, final String level, final boolean reuse) 
					throws DicomException 
					{
		if (service == null) throw new DicomException("DicomServicemanager:editUID without association");
		service.sendEditRequest(1, calledAE, userPwd, sourceUid, uidChanges, level, reuse);
					}

	public void deleteUID(final String calledAE, final char[] userPwd, final String sourceUid, 
			final Hashtable segues) throws DicomException 
			{
		if (service == null) throw new DicomException("DicomServicemanager:deleteUID without association");
		service.sendDeleteRequest(1, calledAE, userPwd, sourceUid, segues);
			}

	public void getSeries(final String calledAE, final String studyUid, final String seriesUid, 
			final boolean thenRelease) throws DicomException 
			{
		if (service == null) throw new DicomException("DicomServicemanager:C-GET without association");
		service.sendGetRequest(1, calledAE, studyUid, seriesUid, thenRelease);
			}

	public void getImage(final String calledAE, final String studyUid, final String seriesUid, 
			final String imageUid, final boolean thenRelease) throws DicomException 
			{
		if (service == null) throw new DicomException("DicomServiceManager:C-GET without association");
		service.sendGetRequest(1, calledAE, studyUid, seriesUid, imageUid, thenRelease);
			}

	public void find(final String queryLevel, final String patientId, final String patientName, 
			final String studyUid, final String seriesUid, final String imageUid, 
			final int maxResults, final boolean thenRelease) throws DicomException 
			{
		find(queryLevel, patientId, patientName, studyUid, seriesUid, imageUid, maxResults, thenRelease, null);
			}

	public void find(final String queryLevel, final String patientId, final String patientName, 
			final String studyUid, final String seriesUid, final String imageUid, 
			final int maxResults, final boolean thenRelease, final Hashtable attrs) throws DicomException 
			{
		if (service == null) throw new DicomException("DicomServiceManager:C-FIND without association");
		service.sendFindRequest(1, queryLevel, patientId, patientName, 
				studyUid, seriesUid, imageUid, maxResults, thenRelease, attrs);
			}

	public void listen() throws DicomException 
	{
		if (service == null) throw new DicomException("DicomServiceManager:listen() without association");
		service.sendListenRequest(1);
	}

	public void move(final String level, final String calledAE, final String imageUid) throws DicomException 
	{
		// With no study or series UID, the full move below sends the request at "STUDY" level.
		move(level, calledAE, null, null, imageUid, true);
	}

	public void move(final String level, final String calledAE, final String studyUid, 
			final String seriesUid, final String imageUid) throws DicomException 
			{
		// Uses the default priority -1 and no extra matching attributes.
		move(level, calledAE, studyUid, seriesUid, imageUid, true, -1, null);
			}

	public void move(final String level, final String calledAE, final String studyUid, 
			final String seriesUid, final String imageUid, final boolean thenRelease) 
					throws DicomException 
					{
		move(level, calledAE, studyUid, seriesUid, imageUid, thenRelease, -1, null);
					}

	public void move(final String level, final String calledAE, final String studyUid, 
			final String seriesUid, final String imageUid, final boolean thenRelease, final int priority) 
					throws DicomException 
					{
		move(level, calledAE, studyUid, seriesUid, imageUid, thenRelease, -1, null);
					}

	/**
	 * Initiate a C-MOVE for this instance; the move level (STUDY, SERIES or IMAGE)
	 * follows from which of studyUid and seriesUid are given.
	 * <code>priority</code> the priority of this move
	 * <code>attrs</code> other searching criteria for the move
	 * <code> thenRelease</code> Will response contain an explicit  release request
	 */
	public void move(final String level, final String calledAE, final String studyUid, 
			final String seriesUid, final String imageUid, final boolean thenRelease, 
			final int priority, final Hashtable attrs) 
					throws DicomException 
					{
		if (service == null) throw new DicomException("DicomServiceManager:C-MOVE without association");

		// The second argument is chosen from which UIDs are present: move(level, ae, null, null,
		// uid) sends "STUDY", a study UID alone sends "SERIES", and study plus series UIDs send
		// "IMAGE".
		if (studyUid == null) service.sendMoveRequest(1, "STUDY", level, calledAE, null, null, imageUid, thenRelease, priority, attrs);
		else if (seriesUid == null) service.sendMoveRequest(1, "SERIES", level, calledAE, studyUid, null, imageUid, thenRelease, priority, attrs);
		else service.sendMoveRequest(1, "IMAGE", level, calledAE, studyUid, seriesUid, imageUid, thenRelease, priority, attrs);
					}

	public void doStore(final DicomFile dobj, final String callingAE, 
			final String calledAE) throws IOException, DicomException 
			{
		final DicomPDU  pdu;

		// Association request
		pdu = new DicomPDU(1, callingAE, calledAE);

		final String sopCUID = dobj.getString("[0x0008][0x0016]");
		final String sopIUID = dobj.getString("[0x0008][0x0018]");

		pdu.setAbstractSyntax(sopCUID);

		// associate returns true on a rejection or on a finished service, so the store cannot
		// continue.
		if (associate(pdu)) throw new DicomException("Association failed:" + callingAE + "=>" + calledAE);

		store(dobj.serializeIOD(), sopCUID, sopIUID);
		// Waits for the C-STORE response; its status and comment are then available from
		// getLastStatus and getLastErrorComment.
		readServiceObject();

		// The association is released after each single-file store, so every doStore call sets up
		// its own association.
		service.sendReleaseRequest(1);
		service.waitForReleaseResponse();
			}

	public void store(final byte[] buffer, final String sopCUID, final String sopIUID) throws DicomException 
	{
		if (service == null) throw new DicomException("DicomServiceManager:C-STORE without association");
		service.sendStoreRequest(1, buffer, sopCUID, sopIUID);
	}

	/**
	 * Stores a file through a service with no network stream: a locally built association request
	 * is fed to actOnPDU, then localStoreRequest runs with message ID 1 and a fixed SOP class UID.
	 * Any exception gives false; it is printed only in debug mode.
	 */
	public boolean doStoreRequest(final String calledAE, final String callingAE, final String fileName) 
	{
		if (debug) {
			System.out.println("New Association ===============\u003e"); //$NON-NLS-1$
			System.out.println("\t" + calledAE + " <- " + callingAE); //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("\tC-STORE " + fileName); //$NON-NLS-1$
		}

		try {
			final DicomService newAssoc = getService(calledAE, null);
			if (debug) System.out.println("New service is " + newAssoc.toString()); //$NON-NLS-1$

			newAssoc.actOnPDU(new DicomPDU(1, callingAE, calledAE), strictIODs);
			newAssoc.localStoreRequest(1, fileName, "1.2.840.10008.5.1.4.1.1.20");

			return true;
		}
		catch(final Exception e) 
		{
			if (debug) System.out.println(e.toString());
			return false;
		}
	}

	public void abortStoreOfSOP(final String level, final String sopIUID) 
	{
		if (service != null) {
			// Set before the abort is sent so the resulting socket errors are not traced and the
			// monitor stays silent.
			closing = true;

			NCaseUI.trace("DicomServiceManager", "abortStoreOfSOP:" + sopIUID, 2);
			try 
			{
				// Failures in sending or closing are ignored, so the manager always ends with no
				// service.
				service.sendAbort(2);
			} 
			catch (final Exception e) {}

			try 
			{
				close();
			} 
			catch (final Exception e) {}

			service = null;
		}
	}

// To abort provides direct feedback on error states to the service manager

	public void abort() 
	{
		if (service != null) 
		{
			closing = true;

			try 
			{
				// Like abortStoreOfSOP but with a different abort argument and no trace line.
				service.sendAbort(0);
			} 
			catch (final Exception e) {}

			try 
			{
				close();
			} 
			catch (final Exception e) {}

			service = null;
		}
	}

	public void release() 
	{
		if (service != null) 
		{
			closing = true;
			try 
			{
				// Waits for the peer's release response before closing; a failure at either step
				// is ignored, and the stream is closed anyway.
				service.sendReleaseRequest(1);
				service.waitForReleaseResponse();
			} 
			catch (final Exception e) {}

			try 
			{
				close();
			} 
			catch (final Exception e) {}

			service = null;
		}
	}

	public int getLastStatus() 
	{
		// Reset to 0 by each readServiceObject call, and not set when a singleObject read returns
		// early.
		return status;
	}

	public String getLastErrorComment() 
	{
		return comment;
	}

// Blocking call to wait for (possibly looping) service action
// Caution: If this fails, the service is closed.

	public Vector readServiceObject() throws DicomException 
	{
		return readServiceObject(null, false);
	}

	public Vector readServiceObject(final DicomListener progress) throws DicomException 
	{
		return readServiceObject(progress, false);
	}

	/**
	 * Reads PDUs until the exchange for message ID 1 ends, returning the object messages gathered
	 * on the way. A C-STORE request returns after our response unless its status is pending
	 * (0xFF00 or 0xFF01). Listed response commands return on status 0, continue on pending and
	 * throw on any other status, and an echo response returns at once. An abort PDU, any non-data
	 * PDU or a read error closes the service and throws.
	 */
	public Vector readServiceObject(final DicomListener progress, final boolean singleObject) throws DicomException 
	{
		DicomPDU  din;
		MessageItem  msg;
		DicomMessage    dicomMsg;

		String errMsg;

		int ncmd;

		NCaseUI.trace("DicomServiceManager", "ReadServiceObject...", 4);
		// Cleared first so values from an earlier call never remain visible.
		status = 0;
		comment = null;

		if (service == null) 
		{
			NCaseUI.trace("DicomServiceManager", "Read Service Object Without Association", 2);
			throw new DicomException("DicomServiceManager:readServiceObject without association");
		}

// Because we initiated the association, we assume the first message
// is from messageID = 1

		ncmd = 1;
		final Vector  all = new Vector();

		for (;;) 
		{
			try 
			{
				// One PDU per pass; a message may span several data PDUs, so completion is tested
				// after each one.
				din = new DicomPDU(stream);
			} 
			catch (final Exception e) 
			{
// A data read error is fatal
				service.close(false);
				throw new DicomException("DicomServiceManager.ReadServiceObject read PDU:" + e);
			}

// Data transfer PDU
			if (din.PDUType == 4) 
			{
				// The message for ID 1 gathers PDVs across passes until completeSOP reports that
				// command and data are both present.
				dicomMsg = service.getDicomMessage(ncmd);
				dicomMsg.addPDVs(din.getPDVs());

// Assemble the full set of data linked to this message
				if (dicomMsg.completeSOP()) 
				{
					msg = dicomMsg.getObjectMessage();
					final int cmd = dicomMsg.getServiceMessage().getCommandField();
					// Only messages that carry an object are collected; responses without one
					// still update status and comment below.
					if (msg != null) 
					{
						all.addElement(msg);

// C-GET response
						if (cmd == 0x8010) 
						{
// Send back the fruits of all the hard work
							NCaseUI.storeEvent(new DataFileEvent(9, 
									msg.getUID("[0x0020][0x000d]"),
									msg.getUID("[0x0020][0x000e]"),
									msg.getUID("[0x0008][0x0018]"),
									100));
						} 
// C-FIND response
						else if (cmd == 0x8020 && progress != null) 
						{
							progress.findResult(this, msg);
						}

// Do we want the singleton only?
						if (singleObject) 
						{
							// Returns the first object right away, before status and comment are
							// read, so getLastStatus still returns 0 after this path.
							dicomMsg.clearSOP();
							return all;
						}
					}

					// Status and comment come from the command part of the message and drive the
					// end-of-service decisions below.
					status = dicomMsg.getServiceMessage().getShort("[0x0000][0x0900]");
					comment = dicomMsg.getServiceMessage().getString("[0x0000][0x0902]", "No Comment");

// C-STORE request
					if (cmd == 0x0001) 
					{
						// Each C-STORE request that arrives here is answered before the status
						// decides whether more follow.
						service.sendGetResponse(dicomMsg, true);

// Keep reading while sub-operations are pending (0xFF00, 0xFF01)
						if (status != 0xFF00 && status != 0xFF01) 
						{
							return all;
						}
					} 
					else if (cmd == 0x8020 || cmd == 0x8110 || cmd == 0x8120 || cmd == 0x8130 || cmd == 0x8150 || cmd == 0x8010 || cmd == 0x8001 || cmd == 0x8021) 
					{
// Not end-of-service if more to be found
						if (status != 0 && status != 0xFF00 && status != 0xFF01) 
						{
							errMsg = "readServiceObject: SOP error status = " + Status.getStatus(status) + "(0x" + Integer.toHexString(status) + ") = " + comment;

							NCaseUI.trace("DicomServiceManager", errMsg, 2);
							service.close();

// This breaks the association
							throw new DicomException("DicomServiceManager:" + errMsg);
						}

// Are we ready to go?
						if (status == 0) 
						{
							return all;
						}

// On-going progress reports? (C-MOVE response)
						if (cmd == 0x8021) 
						{
							final MessageItem  cmdMsg = dicomMsg.getServiceMessage();
							if (progress != null) 
							{
								int remaining, completed;

								remaining = cmdMsg.getShort("[0x0000][0x1020]");
								completed = cmdMsg.getShort("[0x0000][0x1021]");

								// The listener gets the total as remaining plus completed:
								// remaining 3 and completed 7 are reported as 10 in total and 7
								// done, followed by two more counters from the command message.
								progress.moveResult(remaining + completed, completed, 
										cmdMsg.getShort("[0x0000][0x1023]"),
										cmdMsg.getShort("[0x0000][0x1022]"));
							}
						} 
						else if (cmd == 0x8120 && progress != null) 
						{
							int remaining, completed;
							final MessageItem  cmdMsg = dicomMsg.getServiceMessage();

							remaining = cmdMsg.getShort("[0x0000][0x1020]");
							completed = cmdMsg.getShort("[0x0000][0x1021]");
							// Uses the same counter fields as the move report, so remaining 2 and
							// completed 5 are reported as 7 in total and 5 done.
							progress.editResult(remaining + completed, completed);
						}
					} 
// C-ECHO response
					else if (cmd == 0x8030) 
					{
// Ready to leave anytime
						return all;
					}

// Do not leave data static
					dicomMsg.clearSOP();
				}
				else
				{
					// An incomplete message is handed to the service, and the loop reads the next
					// PDU.
					service.partialSOP(dicomMsg);
				}
			} 
// Abort PDU
			else if (din.PDUType == 7) 
			{
				// An abort from the peer ends the association; the service is closed before the
				// exception is raised.
				service.close(false);
				throw new DicomException("DicomServiceManager: Received Abort Request");
			} 
			else 
			{
// Never return to the same spot on error
				NCaseUI.trace("DicomServiceManager", "ReadServiceObject: Expected data", 2);
				// Any PDU other than data or abort means the exchange is out of step, so the
				// service is closed rather than resuming.
				service.close();
				throw new DicomException("DicomServiceManager:readServiceObject: Expected Data");
			}
		}
	}

	public MessageItem readResponse() throws DicomException 
	{
		// Succeeds only when exactly one object arrives; a final status 0 with no object returns
		// an empty list and ends in the unexpected state exception below.
		final Vector   all = readServiceObject(null, true);
		if (all.size() == 1) 
		{
			final Object  msg = all.elementAt(0);
			if (msg instanceof MessageItem) return (MessageItem) msg;

			throw new DicomException("DicomServiceManger.readResult  unexpected data type = " + msg);
		}

		throw new DicomException("DicomServiceManger.readResult  unexpected state = " + all);
	}

	private DicomService getService(final String calledAE, final DicomStream stream) 
	{
		final boolean remote;

		// Remote unless this manager is limited to local service or the called AE is a local data
		// source.
		remote = !localService && !NCaseUI.isLocalDataSource(calledAE);
		// Reached only when localService forces local handling for an AE that is not a local data
		// source; that case is only traced.
		if (!remote && !NCaseUI.isLocalDataSource(calledAE)) NCaseUI.trace("DicomServiceManager", "getService: Restrict to LOCAL for " + calledAE + " => service is Remote", 3);

// We will need the class of service we want

		final DicomService service;

		if (remote)
		{
			String clss;

// Defaults to the CalledAE but we allow a run-time decision to over-ride that
// Bear in mind that restricted (allow local) services may not be controlled
			clss = NCaseUI.getString(calledAE + ".ServiceType");

			if (clss == null) clss = NCaseUI.getDataSourceType(calledAE);
			if ("interfile".equalsIgnoreCase(clss)) service = new DicomInterfileService(stream);
			else if ("maps".equalsIgnoreCase(clss)) service = new DicomMapsService(stream);
			else if("dicom".equalsIgnoreCase(clss)) service = new DicomProxyService(stream);
			else if("dicom_s".equalsIgnoreCase(clss)) service = new DicomProxyService(stream);
			else service = new DicomArchiveService(stream);

			if (debug) NCaseUI.trace("DicomServiceManager", "getService for " + calledAE + "/" + clss + " = " + service, 99);
		}
		else service = new DicomArchiveService(stream);

		// Every new service gets the current study root, compression and debug settings; stream
		// may be null when doStoreRequest builds a local service.
		service.setStudyRoot(studyRoot);
		service.doCompress(doGzip);
		service.setDebug(debug);
		return service;
	}

	public String getStudyRoot() 
	{
		return studyRoot;
	}

	public void setStudyRoot(final String root) 
	{
		studyRoot = root;

		// Applies to the current service too, while getService covers later ones.
		if (service != null) service.setStudyRoot(root);
	}
}
