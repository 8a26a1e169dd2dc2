package ncase.query;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.QueryResultListener;
import ncase.util.QueryException;

/**
 * Runs the query of a list model, aborting it after the timeout, then tells the listeners that it
 * is done; repeats every repeatTime seconds until aborted.
 */
public class QueryMonitor extends Thread {

	private DefaultListModel model;
	private Vector listeners;
	private DefaultMutableTreeNode node;
	private int repeatTime, timeout;
	private volatile boolean aborted;

	public QueryMonitor(DefaultListModel model, Vector listeners, DefaultMutableTreeNode node) {
		this(model, listeners, 0, model.getTimeoutInMillis() / 100, node);
	}

	/** repeatTime and timeout in seconds; repeatTime 0 runs once, timeout 0 waits for ever. */
	public QueryMonitor(DefaultListModel model, Vector listeners, int repeatTime, int timeout, DefaultMutableTreeNode node) {
		super("QueryMonitor");
		setDaemon(true);
		this.model = model;
		this.listeners = listeners;
		this.repeatTime = repeatTime;
		this.timeout = timeout;
		this.node = node;
	}

	public int getRepeatTime() {
		return repeatTime;
	}

	public int getTimeout() {
		return timeout;
	}

	public void abort() {
		aborted = true;
		interrupt();
	}

	public void run() {
		do {
			long start = System.currentTimeMillis();
			Thread query = new Thread(model, "query: " + model.getLastQuery());
			query.setDaemon(true);
			query.start();
			try {
				query.join(timeout * 1000L);
			} catch (InterruptedException e) {
				// aborted
			}
			if (query.isAlive()) {
				model.abort();
				if (!aborted)
					model.failure = new QueryException("Query timed out after " + timeout + " s");
			}
			model.setLastQueryDuration((System.currentTimeMillis() - start) / 1000.0);
			if (aborted)
				return;
			Object[] l = listeners.toArray();
			for (int i = 0; i < l.length; i++)
				((QueryResultListener) l[i]).queryDone(model, node);
			try {
				sleep(repeatTime * 1000L);
			} catch (InterruptedException e) {
				return;
			}
		} while (repeatTime > 0 && !aborted);
	}
}
