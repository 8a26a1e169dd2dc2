package ncase.query;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JDialog;

import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.NCaseUI;
import ncase.util.TextFile;

/**
 * Copies studies from one list model to another in the background: the scheduled transfers are
 * queued and run one after the other by a worker thread, which reads the source's data files
 * and stores them in the destination; progress shows in a dialog (a TransferPanel) while it is
 * visible. Models are found by query string through the ListModelProvider; a destination not in
 * the tree gets a DicomStudyRootList (dicom:, dicom_s:) or else a PseudoListModel.
 */
public class TransferManager implements Runnable {
	protected boolean anonymizeAll;
	protected String anonName, anonID;
	protected ListModelProvider queryModelProvider;

	private Frame parent;
	private String title;
	private TransferPanel panel = new TransferPanel();
	private JDialog dialog;
	private Vector jobs = new Vector(), provided = new Vector();
	private Thread worker;
	private boolean disposeOnDone, disposed;

	public TransferManager(Frame parent, String title) {
		this.parent = parent;
		this.title = title;
	}

	public void addQueryModelProvider(ListModelProvider provider) {
		queryModelProvider = provider;
	}

	/** Dispose this manager once the queue has run empty. */
	public void disposeOnDone(boolean dispose) {
		disposeOnDone = dispose;
	}

	public Container getContentPane() {
		return panel;
	}

	public void setVisible(boolean visible) {
		if (visible && dialog == null && !disposed) {
			dialog = new JDialog(parent, title, false);
			dialog.setContentPane(panel);
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
		}
		if (dialog != null)
			dialog.setVisible(visible);
	}

	public boolean isVisible() {
		return dialog != null && dialog.isVisible();
	}

	public void dispose() {
		synchronized (jobs) {
			disposed = true;
			jobs.removeAllElements();
			jobs.notifyAll();
		}
		if (dialog != null)
			dialog.dispose();
	}

	/** Copies the rows (list indexes) of src to the list of destQuery. */
	public void schedule(QueryListModel src, String[] indexes, String destQuery) {
		queue(new Object[] { src, indexes, destQuery });
	}

	/** Copies the data URLs of the list of srcQuery to the list of destQuery. */
	public void schedule(String srcQuery, String[] urls, String destQuery) {
		queue(new Object[] { srcQuery, urls, destQuery });
	}

	private void queue(Object[] job) {
		synchronized (jobs) {
			if (disposed)
				return;
			jobs.addElement(job);
			if (worker == null) {
				worker = new Thread(this, "TransferManager");
				worker.setDaemon(true);
				worker.start();
			}
			jobs.notifyAll();
		}
	}

	/** Runs the queue; it counts as done when no transfer has been added for a second. */
	public void run() {
		while (true) {
			Object[] job;
			synchronized (jobs) {
				if (jobs.isEmpty() && !disposed)
					try {
						jobs.wait(1000);
					} catch (InterruptedException e) {}
				if (disposed)
					return;
				if (jobs.isEmpty()) {
					break;
				}
				job = (Object[]) jobs.remove(0);
			}
			transfer(job);
		}
		doneAllTransfers();
		boolean done = false;
		synchronized (jobs) {
			if (!jobs.isEmpty() && !disposed) {
				worker = new Thread(this, "TransferManager");
				worker.setDaemon(true);
				worker.start();
				return;
			}
			worker = null;
			if (disposeOnDone) {
				disposed = true;
				done = true;
			}
		}
		if (done)
			dispose();
	}

	private void transfer(Object[] job) {
		String[] ids = (String[]) job[1];
		try {
			QueryListModel src = job[0] instanceof QueryListModel ? (QueryListModel) job[0] : model((String) job[0], false);
			QueryListModel dest = model((String) job[2], true);
			panel.setOutAction(getStoreAction());
			for (int i = 0; i < ids.length; i++) {
				DataFile[] files = job[0] instanceof QueryListModel ? src.getDataFiles(Integer.parseInt(ids[i]), null)
						: src.getDataFiles(ids[i]);
				if (files == null)
					throw new Exception("no data for " + ids[i]);
				boolean opened = false;
				try {
					for (int f = 0; f < files.length; f++) {
						panel.transferredFiles(f, files.length);
						if (files[f] == null || files[f] instanceof TextFile)
							continue;
						if (anonymizeAll) {
							files[f].put("[0x0010][0x0010]", anonName);
							files[f].put("[0x0010][0x0020]", anonID);
						}
						if (!opened)
							opened = dest.openStoreChannel(files[f].getString("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7").trim());
						dest.store(files[f], src.getAETitle());
					}
					panel.transferredFiles(files.length, files.length);
				} finally {
					if (opened)
						dest.closeStoreChannel();
				}
			}
		} catch (Exception e) {
			NCaseUI.trace("TransferManager", "transfer " + job[0] + " => " + job[2] + " failed: " + e, 2);
		}
	}

	/**
	 * The list of a query string: the provider's (a destination is noted for refresh), else one made
	 * for the URL; no query is the local archive. The provider's patient list of a DICOM source
	 * fetches no study URLs: a study root list of the source does.
	 */
	private QueryListModel model(String query, boolean dest) throws Exception {
		if (query == null)
			return new LocalDataBase();
		QueryListModel m = (queryModelProvider == null) ? null : queryModelProvider.provideModel(query);
		if (m instanceof DicomPatientList && !dest) {
			DicomStudyRootList studies = new DicomStudyRootList(query);
			studies.setProxy(m.getProxy());
			return studies;
		}
		if (m != null) {
			if (dest && !provided.contains(m))
				provided.addElement(m);
			return m;
		}
		if (query.startsWith("dicom:") || query.startsWith("dicom_s:"))
			return new DicomStudyRootList(query);
		return new PseudoListModel(query);
	}

	/** Called when the queue has run empty: lists of the tree are queried again, the dialog hides. */
	protected void doneAllTransfers() {
		for (int i = 0; i < provided.size(); i++)
			try {
				((QueryListModel) provided.elementAt(i)).scheduleQuery();
			} catch (Exception e) {
				NCaseUI.trace("TransferManager", "refresh: " + e, 3);
			}
		provided.removeAllElements();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				setVisible(false);
			}
		});
	}

	/** Text shown while storing. */
	protected String getStoreAction() {
		return NCaseUI.getTranslation("Copying") + "...";
	}
}
