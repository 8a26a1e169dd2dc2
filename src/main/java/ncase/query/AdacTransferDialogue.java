/*
 * A modal dialog whose transfer runs on a worker thread that starts when the window opens, so
 * showing the dialog holds the caller until Close is pressed. The worker logs in, switches to
 * binary mode, then copies each distinct media path into the adac folder. Per-file results reach
 * the log through the event queue. An error on one file is logged and the loop goes on; only a
 * refused login ends the run early.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.util.NCaseUI;

/**
 * Modal transfer of the native ADAC files behind DICOM images: the media IDs (their paths on the
 * source) are fetched by FTP from the source host into the "adac" folder of the local save path.
 * A refused login closes the dialog with srcLoginFailed() true, so the caller can ask again.
 */
public class AdacTransferDialogue extends JDialog implements Runnable, ActionListener {
	private String ip, user, pw;
	private String[] media;
	private JTextArea log = new JTextArea(12, 48);
	private JButton close = new JButton(NCaseUI.getTranslation("Close"));
	/**
	 * Written by the worker thread and read by the caller after the modal dialog returns.
	 */
	private boolean loginFailed;

	public AdacTransferDialogue(Frame parent, String ip, String user, String pw, String[] mediaIds) {
		super(parent, NCaseUI.getTranslation("ADAC Native Archive") + " " + ip, true);
		this.ip = ip;
		this.user = user;
		this.pw = pw;
		this.media = mediaIds;
		log.setEditable(false);
		close.setEnabled(false);
		close.addActionListener(this);
		getContentPane().add(new JScrollPane(log), BorderLayout.CENTER);
		getContentPane().add(close, BorderLayout.SOUTH);
		pack();
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Started from windowOpened so the dialog is already on screen while the transfer
				// runs.
				new Thread(AdacTransferDialogue.this, "AdacTransfer").start();
			}
		});
	}

	public boolean srcLoginFailed() {
		return loginFailed;
	}

	public void actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	/**
	 * Log lines are posted to the event thread because run() executes on the worker.
	 */
	private void show(final String line) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				log.append(line + "\n");
			}
		});
	}

	public void run() {
		FTPClient ftp = null;
		try {
			ftp = new FTPClient(ip);
			try {
				ftp.login(user, pw);
			} catch (FTPException refused) {
				// A refused login hides the dialog at once; the finally block still quits the
				// session and enables Close.
				loginFailed = true;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);
					}
				});
				return;
			}
			ftp.setType(FTPTransferType.BINARY);
			File dest = new File(NCaseUI.getLocalSavePath(), "adac");
			dest.mkdirs();
			Vector done = new Vector();
			for (int i = 0; i < media.length; i++) {
				// Null and repeated IDs are skipped, compared after trimming, so each path is
				// fetched once.
				if (media[i] == null || done.contains(media[i].trim()))
					continue;
				String path = media[i].trim();
				done.addElement(path);
				try {
					byte[] data = ftp.get(path);
					// Backslashes become slashes so that getName keeps only the last path
					// component: "D:\a\b.img" is saved as b.img.
					FileOutputStream out = new FileOutputStream(new File(dest, new File(path.replace('\\', '/')).getName()));
					try {
						out.write(data);
					} finally {
						out.close();
					}
					show(path + " " + NCaseUI.getTranslation("copied"));
				} catch (Exception e) {
					show(path + ": " + e.getMessage());
				}
			}
			show(NCaseUI.getTranslation("Done") + ": " + dest);
		} catch (Exception e) {
			show(ip + ": " + e);
		} finally {
			try {
				if (ftp != null)
					ftp.quit();
			} catch (Exception e) {}
			// Close becomes usable only after the transfer has ended, whatever the outcome.
			close.setEnabled(true);
		}
	}
}
