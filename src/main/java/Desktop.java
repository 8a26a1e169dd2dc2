import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import ncase.swing.PukkaApp;
import ncase.swing.RootWindow;
import ncase.util.DicomDict;
import ncase.util.NCaseUI;

/**
 * The workstation start: reads desktop.txt (path as first argument) into NCaseUI and shows a
 * RootWindow with launchers for the explorer and the viewer. Logs in through the RootWindow's
 * Login (or Desktop.profile), then opens the Desktop.maximizeClass app; answers the RootWindow's
 * Login=, Launch=, AddWindow and Tile commands. The key=value arguments after the settings file
 * (a field name or tag, and its value) are added to each app's query before it submits it.
 */
public class Desktop implements ActionListener
{
	private static final int MAX_WINDOWS = 999;
	private static final String[] apps = {
		"ncase.query.ExplorerTool", "Dicom\nExplorer", "explorer.gif",
		"ncase.query.StudySelector", "Dicom\nViewer", "viewer.gif"};

	RootWindow root;
	private boolean loggedIn;
	private String[] args;

	public static void main(final String[] args) throws Exception
	{
		NCaseUI.init(args.length > 0 ? args[0] : "desktop.txt");
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			final Desktop d = new Desktop(args);
			JFrame f = new JFrame("Dicom Explorer " + NCaseUI.getVersion());
			f.setContentPane(d.root);
			f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			f.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) { d.exit(); }
			});
			f.setSize(1024, 768);
			f.setExtendedState(JFrame.MAXIMIZED_BOTH);
			f.setVisible(true);
			d.logIn();
		}});
	}

	/** args: the command line (the settings file, then key=value query parameters). */
	public Desktop(String[] args)
	{
		this.args = args;
		root = new RootWindow(MAX_WINDOWS, this, NCaseUI.getBoolean("AllowDemo", true));
		root.setBackground(NCaseUI.getColor("Desktop.background", new Color(0x666699)));
		for (int i = 0; i < apps.length; i += 3)
			root.addLauncher(apps[i], NCaseUI.getIcon(apps[i + 2]), apps[i + 1]);
	}

	/** Desktop.profile logs in as that user without a password, unless a Login.validator is set; otherwise the Login is shown. */
	public void logIn()
	{
		String profile = NCaseUI.getString("Desktop.profile");
		if (profile == null || NCaseUI.getString("Login.validator") != null) {
			root.showLogin(true);
			return;
		}
		root.setLogin(profile, "");
		firstLogin();
	}

	private void firstLogin()
	{
		loggedIn = true;
		launch(defaultApp());
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd.startsWith("Login=")) {
			// Login has checked the account and set the user; later logins only unlock
			root.showLogin(false);
			if (!loggedIn) {
				root.fixLogin();
				firstLogin();
			}
		} else if (cmd.startsWith("Launch="))
			launch(cmd.substring(7));
		else if (cmd.equals("AddWindow"))
			launch(defaultApp());
		else if (cmd.equals("Tile"))
			tile();
	}

	/** The Desktop.maximizeClass app (a simple name is in ncase.query). */
	private static String defaultApp()
	{
		String cls = NCaseUI.getString("Desktop.maximizeClass", "ExplorerTool");
		return cls.indexOf('.') < 0 ? "ncase.query." + cls : cls;
	}

	private static String simpleName(String cls)
		{ return cls.substring(cls.lastIndexOf('.') + 1); }

	/** Opens the app class in a frame on the root, maximized when it is the default app. */
	private void launch(String cls)
	{
		if (!loggedIn || root.getAllFrames().length >= MAX_WINDOWS)
			return;
		try {
			final PukkaApp app = (PukkaApp)Class.forName(cls).getDeclaredConstructor().newInstance();
			JInternalFrame f = new JInternalFrame(app.getName(), true, true, true, true);
			f.getContentPane().add((Component)app);
			f.addInternalFrameListener(new InternalFrameAdapter() {
				public void internalFrameClosed(InternalFrameEvent e) { app.dispose(); }
			});
			int n = root.getAllFrames().length;
			root.add(f);
			f.setBounds(82 + 24 * n, 24 * n, Math.max(320, (root.getWidth() - 82) * 3 / 4), Math.max(240, root.getHeight() * 3 / 4));
			f.setVisible(true);
			if (simpleName(cls).equals(simpleName(defaultApp())))
				f.setMaximum(true);
			app.setDesktopListener(this);
			for (int i = 1; i < args.length; i++) {
				int eq = args[i].indexOf('=');
				if (eq < 1) continue;
				String tag = DicomDict.getDicomName(args[i].substring(0, eq));
				app.addQueryParameter(DicomDict.getDescription(tag), tag, args[i].substring(eq + 1));
			}
			app.submitQueries();
		} catch (Exception e) {
			NCaseUI.trace("Desktop", "launch " + cls + ": " + e, 2);
		}
	}

	/** Lays the open frames out in a grid right of the launcher column. */
	private void tile()
	{
		Vector v = new Vector();
		JInternalFrame[] all = root.getAllFrames();
		for (int i = 0; i < all.length; i++)
			if (!all[i].isIcon()) v.addElement(all[i]);
		if (v.size() == 0) return;
		int cols = (int)Math.ceil(Math.sqrt(v.size()));
		int rows = (v.size() + cols - 1) / cols;
		int w = (root.getWidth() - 82) / cols, h = root.getHeight() / rows;
		for (int i = 0; i < v.size(); i++) {
			JInternalFrame f = (JInternalFrame)v.elementAt(i);
			try { f.setMaximum(false); } catch (Exception e) { }
			f.setBounds(82 + (i % cols) * w, (i / cols) * h, w, h);
		}
	}

	/** Closes the apps, saves the user's profile (unless Desktop.saveProfile is false) and exits. */
	private void exit()
	{
		JInternalFrame[] all = root.getAllFrames();
		for (int i = 0; i < all.length; i++)
			all[i].dispose();
		if (NCaseUI.getBoolean("Desktop.saveProfile", true)) {
			try { NCaseUI.saveLocalProps(); }
			catch (Exception e) { NCaseUI.trace("Desktop", "save profile: " + e, 2); }
		}
		System.exit(0);
	}
}
