/*
 * Builds the application's desktop: a JDesktopPane that holds launcher icons, internal frames,
 * progress alerts, a centred wizard and a full-screen lock with a login panel over it. A
 * one-second Swing timer calls actionPerformed. Its first tick puts the lock up when a login is
 * already showing. Later ticks put it up once no mouse motion has set NCaseUI.notDead for
 * screenTimeout milliseconds. Any key press or mouse motion on the lock opens Login, which checks
 * the credentials with the configured validator (FTP, DICOM, NT, LDAP, media password or an
 * EmbeddedAuthoriser). It then sets the NCaseUI user and sends a "Login=" action to the shared
 * listener.
 */
package ncase.swing;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

import ncase.dicom.DicomPDU;
import ncase.dicom.DicomServiceManager;
import ncase.ftp.FTPClient;
import ncase.util.AlertService;
import ncase.util.DialogGenerator;
import ncase.util.DicomURL;
import ncase.util.EmbeddedAuthoriser;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.LdapAuthenticator;
import ncase.util.MemoryInputStream;
import ncase.util.MenuGenerator;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.NTAuthenticator;

/**
* NCaseUI's Application root windom.
*/
public class RootWindow extends JDesktopPane implements MouseListener, ActionListener, MouseMotionListener, AlertService
{
	/**
	 * Receives launcher, menu and login actions. It is handed on to every DesktopIcon, popup menu
	 * item and the Login panel.
	 */
	private ActionListener ears;
	/**
	 * Upper limit compared with the desktop's child count before "New Window" is offered in the
	 * right-click menu.
	 */
	private int maxWindows;
	/**
	 * Launcher icons in the order they were added. The index of each sets its vertical slot, and
	 * the list is used to deselect the others when one is pressed.
	 */
	private Vector icons;
	/**
	 * Last non-empty size seen by setBounds. It is the base for rescaling frames when the desktop
	 * is resized.
	 */
	private Dimension deskSize;
	/**
	 * Idle time in milliseconds before the lock is shown. Zero or less turns the idle check off.
	 */
	private long screenTimeout;
	/**
	 * Time in milliseconds when activity was last seen by a timer tick or when the lock was last
	 * cleared.
	 */
	private long screenTime;

	private Timer lockTimer;
	/**
	 * False until the first timer tick, which does the start-up check instead of the idle check.
	 */
	private boolean hasBeenLocked;
	/**
	 * Makes paint start the extra start-up timer only once.
	 */
	private boolean hasBeenPainted;
	private boolean allowDemoMode;
	/**
	 * Set by setLogin. After that, setLockTimeout has no effect.
	 */
	private boolean embedded;

	/**
	 * Kept after removal, so later showLogin calls reuse the same panel and its fixed-account
	 * state.
	 */
	private Login loginWindow;
	/**
	 * When set, its checkUser result replaces any Login.validator check.
	 */
	private EmbeddedAuthoriser externalAuthorizer;


	/**
	* Constructor creates root window with defaults
	*/
	public RootWindow()
		{ init(999, null, false); }

	/**
	* Constructor creates root window with params
	*/
	public RootWindow(int nWindows, ActionListener ears, boolean allowDemoMode)
		{ init(nWindows, ears, allowDemoMode); }

	/**
	* Initialise window for lots of params
	*/
	public void init(int nWindows, ActionListener ears, boolean allowDemoMode)
	{
		// Sets up state, reads the idle timeout and starts the lock timer. Calling it again adds
		// the listeners a second time and starts another timer.
		this.allowDemoMode = allowDemoMode;
		this.ears = ears;
		maxWindows = nWindows;
		icons = new Vector();

		// Desktop.timeout is in seconds (default 180). It is turned into milliseconds here, so 180
		// becomes 180000.
		screenTimeout = NCaseUI.getInteger("Desktop.timeout", 180);
		screenTimeout *= 1000;

		addMouseListener(this);
		addMouseMotionListener(this);

		// Ticks every second after a 10 s first delay. Coalescing merges ticks that pile up on a
		// busy event thread into one call.
		lockTimer = new Timer(1000, this);
		lockTimer.setRepeats(true);
		lockTimer.setCoalesce(true);
		lockTimer.setInitialDelay(10000);
		lockTimer.start();
	}

	/**
	* Override authoriser for access control.
	*/
	public void setAuthorizer(EmbeddedAuthoriser external)
		{ externalAuthorizer = external; }

	/**
	* Override lock timeout
	*/
	public void setLockTimeout(int seconds)
	{
		// Once setLogin has fixed the account, the timeout stays at -1.
		if (embedded)
			return;
		// Restarting screenTime makes the new timeout count from now, not from the last activity.
		// A value of 0 turns the idle check off.
		screenTimeout = (seconds * 1000);
		screenTime = System.currentTimeMillis();
	}

	//--------------------------------------------------------------------------
	//	startup
	//--------------------------------------------------------------------------
	/**
	* add a launch icon, external to UI.
	*/
	public void addLauncher(String cmd, Icon icon, String title)
	{
		// The icon reports a double-click to ears as "Launch=<cmd>" and reports a press to this
		// window, so the other icons can be deselected.
		DesktopIcon an = new DesktopIcon(this, title, icon);
		an.setForeground(Color.white);
		an.addActionListener(ears);
		an.addSelectionListener(this);
		an.setActionCommand("Launch=" + cmd);
  		// Icons stack down the left edge in 88-pixel slots. The third icon (index 2) goes at y = 4
  		// + 2*88 = 180. Its 84-pixel height leaves a 4-pixel gap before the next slot.
  		int posn = 4+ (icons.size() * 88);
  		int side = 4;
		add(an);
		an.setBounds(side, posn, 74, 84);
		icons.addElement(an);
	}

	public void setBounds(int x, int y, int w, int h)
	{
		// Scales every internal frame by the same ratio the desktop changed by, so the layout
		// keeps its proportions.
		super.setBounds(x, y, w, h);
		// Sizes of zero or less are ignored, so a hidden or unrealised desktop never becomes the
		// base size.
		if (w <= 0 || h <= 0) return;
		// The first real size is only recorded, because there is nothing to scale yet.
		if (deskSize == null) {
			deskSize = new Dimension(w, h);
			return;
		}

		if (w == deskSize.width && h == deskSize.height) return;

		// Example: going from 800x600 to 1000x600 gives dx = 1.25 and dy = 1.0. A frame at x=100
		// with width 200 then moves to x=125 with width 250.
		double dx = ((double)w) / ((double)deskSize.width);
		double dy = ((double)h) / ((double)deskSize.height);
		deskSize.width = w;
		deskSize.height = h;
		JInternalFrame frames[] = getAllFrames();
		if (frames == null) return;
		for (int i=0; i < frames.length; i++) {
			Rectangle f = frames[i].getBounds();
			// Compound assignment casts the scaled double back to int, dropping the fraction.
			f.x *= dx;
			f.y *= dy;
			f.width *= dx;
			f.height *= dy;
			frames[i].setBounds(f);
		}
	}

	//----------------------------------------------------------------
	// Mouse events process

	public void mousePressed(MouseEvent e)
		{ if (SwingUtilities.isRightMouseButton(e)) showRootMenu(e); }
	public void mouseClicked(MouseEvent e) { }
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e) {}

	/**
	 * Every mouse motion over the desktop marks the UI as in use before normal dispatch. The next
	 * timer tick reads and clears that mark.
	 */
	public void processMouseMotionEvent(MouseEvent e)
		{ setInUse(); super.processMouseMotionEvent(e); }

	protected void setInUse()
		{ NCaseUI.notDead = true; }

	public void mouseMoved(MouseEvent e) {}
	public void mouseDragged(MouseEvent e) {}

	/**
	* Event listen
	*/
	public void actionPerformed(ActionEvent e)
	{
		// Called by lockTimer, by the start-up timer from paint, and by DesktopIcon as its
		// selection listener. The event source and the state decide which job is done.
		if (!hasBeenLocked)
		{
			// start-up
			hasBeenLocked = true;
			// On the first tick the lock goes up only when a login panel is already showing. The
			// lock's layer of 301 keeps it under the login's layer of 500.
			if (getLogin() == null)
				return;
			showScreenLock(true);
			return;
		}

		Object src = e.getSource();
		// A press on an icon deselects every other icon, so at most one is highlighted.
		if (src instanceof DesktopIcon)
		{
			for (int i=0; i < icons.size(); i++)
			{
				Object o = icons.elementAt(i);
				if (o != src)
					((DesktopIcon)o).setSelected(false);
			}
			return;
		}

		// A timeout of zero or less, for example after setLogin, turns off idle locking.
		if (screenTimeout <= 0)
			return;

		// check for lock...
		if (!NCaseUI.notDead)
		{
			// An existing lock is left as it is and is not timed again.
			if (getScreenLock() != null)
				return;
			if (System.currentTimeMillis() >= (screenTime + screenTimeout))
				showScreenLock(true);

			return;
		}

		// Motion was seen, so the mark is cleared and the idle countdown restarts from this tick.
		NCaseUI.notDead = false;
		screenTime = System.currentTimeMillis();
	}

	/**
	 * show=true adds one full-size lock on layer 301 if none exists and closes open menus and
	 * dialogs under it. show=false restarts the idle clock and removes any lock.
	 */
	public void showScreenLock(boolean show)
	{
		ScreenLock lock = getScreenLock();
		if (show)
		{
			// no repeat for existing lock
			if (lock != null)
				return;
			// make a new lock
			lock = new ScreenLock(this, this);
	  		putLayer(lock, 301);
	  		// Index 0 puts the lock at the front of its layer.
	  		add(lock, 0);
			Dimension sz = getSize();
	  		lock.setBounds(0, 0, sz.width, sz.height);
	  		collapsePopups(this);
	  		lock.requestFocus();
	  		return;
		}

		// reset lock
		screenTime = System.currentTimeMillis();
		NCaseUI.notDead = true;

		// already no lock
		if (lock == null)
			return;
		// kill it
		remove(lock);
		repaint();
	}

	/**
	 * Scans the desktop's children in order. getComponent throws once the index passes the last
	 * child, and that exception ends the scan with null.
	 */
	private ScreenLock getScreenLock()
	{
		int pos = 0;
		try
		{
			while (true)
			{
	  			Component c = getComponent(pos++);
	  			if (c instanceof ScreenLock)
	  				return (ScreenLock)c;
			}
		}
		catch (Exception e)
		{
			// end of components
			return null;
		}
	}

	//----------------------------------------------------------------
	// Wizards, and other flash popups (Alerts too).

	public void showWizard()
	{
		// Adds the wizard on layer 300. doLayout centres it at its preferred size.
		Wizard wizard = new Wizard(this);
	  	putLayer(wizard, 300);
	  	add(wizard, 0);
  		repaint();
  	}

	/**
	 * Same scan as getScreenLock: the first Wizard child, or null when the index runs past the
	 * end.
	 */
	private Wizard getWizard()
	{
		int pos = 0;
		try {
			while (true) {
	  			Component c = getComponent(pos++);
	  			if (c instanceof Wizard)
	  				return (Wizard)c;
			}
		} catch (Exception e) { }
		// end of components
		return null;
	}

	//--------------------------------------------------------------------------
	//	Login & screen lock
	//--------------------------------------------------------------------------
	public void fixLogin()
	{
		// Does nothing until a login panel has been created by showLogin.
		if (loginWindow!=null)
			loginWindow.setFixedAccount();
	}

	public void setLogin(String account, String pw)
	{
		// Used when credentials come from outside the UI. It fills and fixes the login panel,
		// removes any lock, turns idle locking off and loads the user's settings. Any failure to
		// read the settings is ignored.
		embedded = true; // lock timeout can no longer be changed
		if (loginWindow!=null)
			loginWindow.setLogin(account, pw);

		showScreenLock(false);
   		screenTimeout = -1;

   		NCaseUI.setUser(account, pw);
  		try
  			{ NCaseUI.readLocalProps(); }
  		catch (Exception e) { }
	}

	public void showLogin(boolean show)
	{
		// show=true adds the login on layer 500, above the lock. The panel is created once, and
		// later calls reset it, which clears the password and restores a fixed account. show=false
		// removes it and also clears the lock.
		Login lock = getLogin();
		if (show)
		{
			// no repeat for existing or prompting login
			if (lock != null)
				return;

			if (loginWindow==null)
				loginWindow = new Login(this, ears, allowDemoMode);
			else
				loginWindow.resetLogin();
			lock = loginWindow;

	  		putLayer(lock, 500);
	  		add(lock, 0);
			// The layout is run straight away so the new panel is centred before it is painted.
			doLayout();
			repaint();
			lock.requestFocus();
			return;
		}

		// already no login
		if (lock == null)
			return;

		// kill it
		remove(lock);
		showScreenLock(false);
		repaint();
	}

	/**
	 * Finds the login panel among the desktop's children. It returns null when the index runs past
	 * the last child.
	 */
	protected Login getLogin()
	{
		int pos = 0;
		try {
			while (true) {
	  			Component c = getComponent(pos++);
	  			if (c instanceof Login)
	  				return (Login)c;
			}
		} catch (Exception e) { }
		// end of components
		return null;
	}

	public void doLayout()
	{
		// After the normal layout, the lock is stretched over the whole desktop, the wizard and
		// login are centred at their preferred sizes, and each alert is centred over its source.
		// Example: a 1024x768 desktop places the 400x300 login at (312,234).
		super.doLayout();
		Dimension sz = getSize();

		ScreenLock lock = getScreenLock();
		if (lock != null)
			lock.setBounds(0, 0, sz.width, sz.height);

		Wizard wizard = getWizard();
		if (wizard != null)
		{
			Dimension wz = wizard.getPreferredSize();
	  		wizard.setBounds((sz.width-wz.width)/2, (sz.height-wz.height)/2, wz.width, wz.height);
		}

		layoutAllAlerts();

		Login login = getLogin();
		if (login != null)
		{
			Dimension wz = login.getPreferredSize();
	  		login.setBounds((sz.width-wz.width)/2, (sz.height-wz.height)/2, wz.width, wz.height);
		}
	}

	//----------------------------------------------------------------
	// Start an extra lock check timer after the first paint.
	public void paint(Graphics g)
	{
		// After the first paint it starts a second Swing timer (repeating every 3 s by default)
		// that also calls actionPerformed. A login that appears after start-up can then still
		// trigger the first-tick lock.
		super.paint(g);
		if (hasBeenPainted)
			return;

		hasBeenPainted = true;
		Timer startupTimer = new Timer(3000, this);
		startupTimer.setInitialDelay(3000);
		startupTimer.start();
	}

	//----------------------------------------------------------------
	// progress bar painting

	// only one win show message at a time
	private AlertPopup findAlert(Component src)
	{
		// Returns the alert whose source is exactly src, comparing by reference. It returns null
		// when none exists, once the index passes the last child.
		try {
		 	int pos = 0;
			while (true) {
	  			Component c = getComponent(pos++);
	  			if (c instanceof AlertPopup) {
	  				AlertPopup p = (AlertPopup)c;
	  				if (p.getSrc() != src) continue;
	  				return p;
				}
			}
		} catch (Exception e) { }

		return null;
	}
	/**
	 * Creates the alert for src on first use, on layer 300. Each call makes the alert's visibility
	 * match src and centres it over src again.
	 */
	private AlertPopup getAlert(Component src)
	{
		AlertPopup alert = findAlert(src);
		if (alert == null) {
	  		alert = new AlertPopup(this, src, "");
	  		putLayer(alert, 300);
	  		add(alert);
  		}
  		alert.setVisible(src.isVisible());
  		setAlertBounds(alert);
  		return alert;
	}

	private void setAlertBounds(AlertPopup alert)
	{
  		// src is converted to desktop coordinates, so the alert sits over the middle of its source
  		// even when the source is deep inside a frame.
  		Rectangle r = getRootBounds(alert.getSrc());
  		Dimension alertSz = alert.getPreferredSize();
	  	alert.setBounds(r.x + ((r.width-alertSz.width)/2), r.y + ((r.height-alertSz.height)/2), alertSz.width, alertSz.height);
	}

	private void layoutAllAlerts()
	{
		// Centres every alert again. It is called from doLayout so alerts follow resized or moved
		// frames.
		try
		{
		 	int pos = 0;
			while (true)
			{
	  			Component c = getComponent(pos++);
	  			if (c instanceof AlertPopup)
	  				setAlertBounds((AlertPopup)c);
			}
		}
		catch (Exception e)
		{
			// no more components
			return;
		}
	}

	/**
	 * Shows msg with the percentage added: "Loading" and 40 display as "Loading 40%", with the bar
	 * 40% filled.
	 */
	public void setAlertPercent(Component view, String msg, int pc)
	{
		AlertPopup p = getAlert(view);
		p.setValue(msg + " " + pc + "%", pc);
	}

	public void setAlertMessage(Component view, String note)
	{
		AlertPopup p = getAlert(view);
		p.setValue(note);
	}

	/**
	 * Removes the alert for view. If none exists, nothing happens.
	 */
	public void alertDone(Component view)
	{
		AlertPopup p = findAlert(view);
		if (p != null)
  			remove(p);
	}

	private Rectangle getRootBounds(Component c)
	{
		// Walks up from c, adding each ancestor's location, until it reaches the desktop or a
		// component with no parent. Example: c at (10,20) in a panel at (100,50) in a frame at
		// (200,0) under the desktop gives (310,70). While the rectangle is still empty, the
		// ancestor's own bounds are used instead.
		Rectangle r = c.getBounds();
		Component p = null;
		while ((p = c.getParent()) != null && p != this) {
			c = p;
			if (r.width <= 0 || r.height <= 0)
				{ r = c.getBounds(); continue; }
			Point pt = c.getLocation();
			r.x += pt.x;
			r.y += pt.y;
		}
		return r;
	}

	//----------------------------------------------------------------
	// Menu's, etc.
	private void showRootMenu(MouseEvent e)
	{
		// Counts every desktop child (icons, frames, alerts, lock) against maxWindows.
		int numExt = getComponentCount();
		if (numExt <= 1 && numExt >= maxWindows)
			return;

		JPopupMenu pop = new JPopupMenu();
		// "Tile" is offered only when there is more than one child. "New Window" is offered while
		// the count is under maxWindows. Both send their commands to ears.
		if (numExt > 1) {
			JMenuItem item = new JMenuItem(NCaseUI.getTranslation("Tile"), NCaseUI.getIcon("tile.gif"));
			item.addActionListener(ears);
			item.setActionCommand("Tile");
			pop.add(item);
		}

		if (numExt < maxWindows) {
			JMenuItem item = new JMenuItem(NCaseUI.getTranslation("New Window"), NCaseUI.getIcon("newWindow.gif"));
			item.addActionListener(ears);
			item.setActionCommand("AddWindow");
			pop.add(item);
		}

		pop.show(this, e.getX(), e.getY());
	}

	/**
	 * Depth-first over the whole component tree. Any MenuGenerator or DialogGenerator found is
	 * asked to close its popup, so nothing stays open over the lock.
	 */
	public void collapsePopups(Component c)
	{
		if (c instanceof MenuGenerator)
			((MenuGenerator)c).collapseMenu();
		if (c instanceof DialogGenerator)
			((DialogGenerator)c).collapseDialog();

		if (c instanceof Container)
		{
			int n = ((Container)c).getComponentCount();
			for (int i=0; i<n; i++)
			{
				Component zz = ((Container)c).getComponent(i);
				collapsePopups(zz);
			}
		}
	}

	//----------------------------------------------------------------
	// DICOM ordinary user
	protected boolean isValidDicomUser(String validator, String account, String pw)
	{
		// Authenticates the account by asking a DICOM server for its configuration. It returns
		// true only when a non-empty reply arrives, and it may install a per-user search filter
		// from that reply.
		String host = "";
		int port = 104;
		String calledAE = "";
		String callingAE = "";

		// The plain "dicom" validator uses the NCaseUI server host on port 104 with fixed AE
		// titles. Any other value is parsed as a DicomURL, and a URL that does not parse rejects
		// the login.
		if ("dicom".equalsIgnoreCase(validator))
		{
			host = NCaseUI.getServerHost();
			port = 104;
			calledAE = "PJ_SCP";
			callingAE = "PJ_SCU";
		}
		else
		{
			try
			{
				DicomURL du = new DicomURL(validator);
				host = du.getServer();
				port = du.getPort();
				calledAE = du.getCalledAE();
				callingAE = du.getCallingAE();
			}
			catch (Exception e)
				{ return false; } // invalid url
		}

		Vector result = null;
		Socket s = null;
		try
		{
			s = new Socket(host, port);
			DicomServiceManager svc = new DicomServiceManager(s, false);

			// probe for config service
			DicomPDU pdu = new DicomPDU(1, callingAE, calledAE);
			// Proposes a single abstract syntax, which the server must accept for the
			// configuration query to go ahead.
			pdu.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.1");

			if (svc.associate(pdu))
			{
				// service not there..
				try { svc.close(); }
				catch (Exception fie) { }
				return false;
			}

			// query config to read settings..
			String sopClass = svc.getServiceProvider();
			// The provider string must start with "DEX" followed by a number. Example: "DEX440"
			// gives 440, which is at least 438, so the query is sent. Below 438 no query is sent,
			// result stays null and the login fails.
			if (sopClass.startsWith("DEX"))
			{
				int ver = Integer.parseInt(sopClass.substring(3));
				if (ver >= 438)
				{
					svc.queryConfig(account, pw.toCharArray());
					result = svc.readServiceObject();
				}
			}
			svc.release();
			try { svc.close();
			} catch (Exception g) { }
		}
		catch (Exception e)
		{
			// Any network or protocol failure is traced at level 2 and closes the socket. result
			// then stays null, so the login fails.
			NCaseUI.trace("RootWindow", "validate user " + account + " =>" + e, 2);
			try { if (s != null) s.close(); }
			catch (Exception g) { }
		}

		if (result==null || result.size() < 1)
			return false;

		// parse user filters
		MessageItem msg = (MessageItem)result.elementAt(0);
		// The first reply item must carry this element. Its bytes are loaded into an Hdr of
		// key/value settings.
		byte bb[] = msg.getValue("[0x0009][0x1000]");
		if (bb == null) return false; // invalid access rights

		Hdr v = null;
  		try {
   			v = new Hdr();
  			v.load(new MemoryInputStream(bb));
  		} catch (Exception eee) { return false; }

  		try
  		{
  			// Walks keys and elements side by side, pairing the n-th key with the n-th value. Each
  			// option can be given generally or for this account only, as
  			// "DicomUser[<account>].<option>", with no case sensitivity.
  			Enumeration en = v.keys();
  			Enumeration ev = v.elements();
  			Hdr filter = new Hdr();
  			while (en.hasMoreElements())
  			{
  				String tr = (String)en.nextElement();
  				String va = (String)ev.nextElement();

  				if ("referrers".equalsIgnoreCase(tr) || ("DicomUser["+account+"].referrers").equalsIgnoreCase(tr))
  					filter.put("[0x0008][0x0090]", va);

 				else if ("modality".equalsIgnoreCase(tr) || ("DicomUser["+account+"].modality").equalsIgnoreCase(tr))
  					filter.put("[0x0008][0x0060]", va);

 				else if ("aes".equalsIgnoreCase(tr) || ("DicomUser["+account+"].aes").equalsIgnoreCase(tr))
  					filter.put("[0x0000][0x0600]", va);
 			}
  			// The filter is installed only if at least one option matched. Errors while parsing
  			// the options are ignored and do not fail the login.
  			if (filter.size() > 0)
  				NCaseUI.setUserFilter(filter);
  		}
  		catch (Exception e) { }

		return true; // is valid
	}

	//----------------------------------------------------------------
	// LDAP Active Directory users
	protected boolean isValidLDAPUser(String ldapurl, String account, String pw)
	{		
		String domain="";
		String group="";

		try
		{
            // e.g. "ldap://server:port/domain/group"
			int sep1=ldapurl.indexOf("/", 7);
			int sep2=ldapurl.indexOf("/", sep1+1);
			// Without a second slash, sep2 is -1 and substring throws. The catch below then
			// rejects the login.
			domain = ldapurl.substring(sep1+1, sep2);
			group = ldapurl.substring(sep2+1);
			String server = ldapurl.substring(0, sep1);

            if (LdapAuthenticator.isValidUser(server, domain, account, pw, group))
                return true;

			// invalid
            System.out.println("Check Active Directory failed for " + account +
                " in domain (" + domain + ") & group ("+group+") reason: " +
                LdapAuthenticator.getErrString());

		}
		catch (Exception e)
		{
            System.out.println("Check Active Directory failed for " + account +
                " in domain (" + domain + ") & group ("+group+") Exception: " + e);
			return false;
		}
		return false;
	}

	//----------------------------------------------------------------
	// NT users
	protected boolean isValidNTUser(String ntcode, String account, String pw)
	{
		// Domain is WORKGROUP unless the code gives one. The bare "ntauth" code uses the NCaseUI
		// server host as domain controller.
		String dc = "";
		String domain = "WORKGROUP";
		String group = "";
		String user = "";

		// resolve dc and group from code
		if ("ntauth".equalsIgnoreCase(ntcode))
			dc = NCaseUI.getServerHost();
		else
		{
			try
			{
				dc = ntcode.substring(9);
				int loc = dc.indexOf("/");
				if (loc > 0) {
					domain = dc.substring(loc+1);
					dc = dc.substring(0, loc);
					loc = domain.indexOf("/");
					if (loc > 0) {
						group = domain.substring(loc+1);
						domain = domain.substring(0, loc);
						loc = group.indexOf("/");
						if (loc > 0) {
							user = group.substring(loc+1);
							group = group.substring(0, loc);
						}
					}
				}
			}
			catch (Exception e)
			{
				NCaseUI.trace("RootWindow", "isValidNTUser - invalid URL(" + ntcode + "):" + e, 2);
				return false;
			}
		}

		// catch no host
		if ("$SERVER".equals(dc))
			dc = NCaseUI.getServerHost();

		// Exceptions from the authenticator are ignored and count as a failed login.
		try
		{
			// check if ok
			if (NTAuthenticator.isValidUser(domain, account, pw, dc, group, user))
				return true;

			// invalid
			NCaseUI.trace("RootWindow", "isValidNTUser - invalid (" + account + "@" + ntcode + "):" + NTAuthenticator.getErrString(), 3);
		}
		catch (Exception e) { }
		return false;
	}

	//----------------------------------------------------------------
	//----------------------------------------------------------------
	// WIZARD
	//----------------------------------------------------------------
	private static class Wizard extends JComponent
	{
		/**
		 * A floating helper: the bubble is drawn at the top left and the avatar at the bottom
		 * right, overlapping it.
		 */
		protected Icon avatar;
		protected Icon bubble;
		protected Font titleFont;
		protected Font messageFont;
		private final RootWindow owner;

		public Wizard(RootWindow owner)
		{
			this.owner = owner;

			avatar = NCaseUI.getIcon("wizard.gif");
			bubble = NCaseUI.getIcon("bubble.gif");
		}

		public void paint(Graphics g)
		{
			Dimension dsz = getSize();
			int aH = avatar.getIconHeight();
			int aW = avatar.getIconWidth();
			avatar.paintIcon(this, g, dsz.width-aW, dsz.height-aH);
			bubble.paintIcon(this, g, 0, 0);
			paintChildren(g);
		}

		/**
		 * Bubble size plus half the avatar's width and three quarters of its height. Example: a
		 * 200x100 bubble with an 80x120 avatar gives 240x190.
		 */
		public Dimension getPreferredSize()
		{
			int bh = bubble.getIconHeight();
			int bw = bubble.getIconWidth();
			int aH = avatar.getIconHeight();
			int aW = avatar.getIconWidth();
			return new Dimension(bw+(aW/2), bh+((3*aH)/4));
		}
	}

	//----------------------------------------------------------------
	//----------------------------------------------------------------
	// PROGRESS BAR
	//----------------------------------------------------------------
	private static class AlertPopup extends JComponent
	{
		/**
		 * Progress box tied to one source component. RootWindow looks it up by that source, and
		 * the bar and message are drawn in paint.
		 */
		private String msg;
		private Component src;
		private int pc;
		private final RootWindow owner;

		public AlertPopup(RootWindow owner, Component src, String msg)
		{
			this.owner = owner;

			this.src = src;
			this.msg = msg;
			this.pc = 0;
			setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		}

		public Component getSrc()
			{ return src; }

		/**
		 * On the event thread it paints at once, so progress shows even while that thread is busy.
		 * From other threads it queues a repaint.
		 */
		public void setValue(String str)
		{
			msg = str;
			if (SwingUtilities.isEventDispatchThread())
  				paintImmediately(getBounds());
  			else
				repaint();
		}

		public void setValue(String str, int pc)
		{
			msg = str;
			this.pc = pc;
			if (SwingUtilities.isEventDispatchThread())
  				paintImmediately(getBounds());
  			else
				repaint();
		}

		public void paint(Graphics g)
		{
			Dimension dsz = getSize();
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, dsz.width, dsz.height);
			getBorder().paintBorder(this, g, 0, 0, dsz.width, dsz.height);

			g.setColor(Color.black);
			g.drawRect(4, 4, dsz.width-8, 10);
			g.setColor(Color.red);
			// Bar length scales with pc over width-18. At the preferred width of 256 and pc=50,
			// xEnd = 5 + 238*50/100 = 124. 8-pixel squares every 2 pixels overlap into a solid
			// strip. pc=0 draws none.
			int xEnd = 5 + (((dsz.width-18) * pc) / 100);
			for (int x=5; x < xEnd; x += 2)
				g.fillRect(x, 5, 8, 8);

			g.setColor(Color.black);
			FontMetrics fm = getFontMetrics(g.getFont());
			// The message is centred horizontally with its baseline 4 pixels above the bottom
			// edge.
			g.drawString(msg, (dsz.width - fm.stringWidth(msg)) / 2,  dsz.height - 4);
		}

		public Dimension getPreferredSize()
			{ return new Dimension(256, 32); }
	}

	//----------------------------------------------------------------
	//----------------------------------------------------------------
	// LOGIN WINDOW
	//----------------------------------------------------------------
	private static class Login extends JPanel implements ActionListener
	{
		/**
		 * Login dialog drawn over the boot image. Once fixedAccount is set, only the stored
		 * account and password are accepted.
		 */
		private ActionListener ears;
		private boolean fixedAccount;
		private String account;
		private String pw;
		private String title;
		private Font titleFont;
		private Icon bg;
		private final RootWindow owner;

		public Login(RootWindow owner, ActionListener l, boolean isDemo)
		{
			this.owner = owner;

			ears = l;
			// The title reflects the Login.validator setting and is replaced by status text
			// whenever a check fails.
			titleFont = NCaseUI.getFont("Login.titleFont", Font.decode("ariel-bold-14"));

			if ("cdpw".equals(NCaseUI.getString("Login.validator")))
				title = "Media Access..";
			else
				title = "Login to your account..";
			bg = NCaseUI.getIcon(NCaseUI.getRoot() + "/boot.gif");

			LoginPanel panel = new LoginPanel(this, this);
			add(panel);

			JButton log = new JButton(NCaseUI.getTranslation("Log on..."));
			log.setActionCommand("login");
			log.addActionListener(this);
			log.setBackground(new Color(0xccccff));
			add(log);
			
			JButton demo = new JButton(NCaseUI.getTranslation("Demo..."));
			demo.setActionCommand("demo");
			demo.addActionListener(this);
			demo.setBackground(new Color(0xccccff));
			// The Demo button is shown but disabled unless demo mode was allowed.
			if (!isDemo)
				demo.setEnabled(false);
			add(demo);

			setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		}

		private LoginPanel getLoginPanel()
		{
			int pos = 0;
			try {
				while (true) {
					Component c = getComponent(pos++);
					if (c instanceof LoginPanel)
						return (LoginPanel)c;
				}
			} catch (Exception e) { }
			return null;
		}

		/**
		 * The credentials panel is fixed at (20,180). The other children, the two buttons, line up
		 * at y=264 from x=100, 120 pixels apart: Log on at 100, Demo at 220. The scan ends when
		 * getComponent runs past the last child.
		 */
		public void doLayout()
		{
			// position buttons
			int b = 0;
			try {
				int pos = 0;
				while (true) {
					JComponent c = (JComponent)getComponent(pos++);
					if (c instanceof LoginPanel)
						{ c.setBounds(20, 180, 360, 64); continue; }
					Dimension dsz = c.getPreferredSize();
					c.setBounds(100+(b++*120), 264, dsz.width, dsz.height);
				}
			} catch (Exception e) { }
		}

		public void paint(Graphics g)
		{
			Dimension dsz = getSize();
			g.setColor(getBackground());
			g.fillRect(0, 0, dsz.width, dsz.height);
			bg.paintIcon(this, g, 0, 0);
			getBorder().paintBorder(this, g, 0, 0, dsz.width, dsz.height);

			g.setColor(Color.black);
			g.setFont(titleFont);
			FontMetrics fm = g.getFontMetrics(titleFont);
  			// The title is right-aligned so that it ends at x=385.
  			int x = 385 - fm.stringWidth(title);
  			g.drawString(title, x, 48);

			paintChildren(g);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Handles both buttons and Enter in the password field. It checks the input, then the
			// validator, then the guest rule. Each failure puts a message in the title and stops.
			// Success sets the NCaseUI user and sends "Login=<account>=<pw>" to ears.
			String action = e.getActionCommand();
			LoginPanel p = getLoginPanel();
			String account;

			if (action.equals("demo"))
				p.account.setText(account = "demo");
			else
				account = p.account.getText().trim();

			// Accounts of fewer than 2 characters are rejected.
			if (account==null || account.length() < 2)
			{
				title = "Invalid account name";
				repaint();
				return;
			}

			// A fixed account can't be swapped. The field is put back and the password cleared.
			if (fixedAccount && !account.equals(this.account))
			{
				title = "Press page Refresh for a new account";
				p.account.setText(this.account);
				p.pw.setText(null);
				repaint();
				return;
			}

			String pw;
			if (action.equals("demo"))
				pw = "apjdemo";
			else
				pw = new String(p.pw.getPassword());

			// The password field is cleared before any check, so a failed attempt never leaves it
			// filled.
			p.pw.setText(null);
			if (pw==null || pw.length() < 5)
			{
				title = "Invalid password";
				repaint();
				return;
			}

			if (fixedAccount && !pw.equals(this.pw))
			{
				title = "Password incorrect";
				repaint();
				return;
			}

			// Validation is skipped only for the "demo" account when demo mode is allowed. Every
			// other login, including "demo" without demo mode, goes through the checks.
			if (!"demo".equals(account) || !owner.allowDemoMode)
			{
				String validator = NCaseUI.getString("Login.validator");
				if (owner.externalAuthorizer != null)
				{
					// super cedes any other validation
					if (!owner.externalAuthorizer.checkUser(account, pw))
					{
						title = "Bad Login";
						repaint();
						return;
					}
				}
				else if (validator != null)
				{
					// is valid site administered user?
					if ("ftp".equalsIgnoreCase(validator))
					{
						FTPClient test = null;
						String serverURL = NCaseUI.getServer();
						int prot = serverURL.indexOf("://");
						if (prot >= 0) serverURL = serverURL.substring(prot+3);
						int port = serverURL.indexOf(":");
						if (port >= 0) serverURL = serverURL.substring(0, port);
						try {
							test = new FTPClient(serverURL);
							test.login(account, pw);
							test.quit();
						} catch (Exception e3) {
							title = "Account not Validated";
				   			System.out.println("Validator[" + serverURL + "]>>" + e3);
							repaint();
							return;
						}
					}
					else if (validator.startsWith("dicom"))
					{
						if (!owner.isValidDicomUser(validator, account, pw))
						{
							title = "Account invalid";
							repaint();
							return;
						}
					}
					else if (validator.startsWith("ntauth"))
					{
						if (!owner.isValidNTUser(validator, account, pw))
						{
							title = "NT Account/Domain invalid"; // do not reveal
							repaint();
							return;
						} 
					}
					else if (validator.startsWith("ldap"))
					{
						if (!owner.isValidLDAPUser(validator, account, pw))
						{
							title = "LDAP Account not valid";
							repaint();
							return;
						}
					}
					else if (validator.startsWith("cdpw"))
					{
						String t = "CD_PASSWORD_PLACEHOLDER";
						// The expected media password is the Login.pw property passed through
						// Encoding.decode. On a match the account becomes "cduser".
						String ndpw = NCaseUI.getString("Login.pw"); 
						if (ndpw != null)
							t = new String(Encoding.decode(ndpw.getBytes()));

						if (!pw.equals(t))
						{
							title = "CD Access denied";
							repaint();
							return;
						}
						account = "cduser";
					}

				}
			}

			// an e-mail style account is only accepted as a guest login
			int gx = account.indexOf("@");
			boolean badAt = gx==0 || (gx > 0 && !(account.indexOf("@", gx+1) <= gx
				&& account.indexOf(".", gx+1) >= gx && account.lastIndexOf(".") < account.length()-2
				&& pw.equals("guest")));
			if (badAt)
			{
  				title = "Invalid guest login";
  				repaint();
  				return;
  			}
  			// Once the account is fixed, the stored credentials stay as they were set by setLogin.
  			if (!fixedAccount)
  			{
				this.account = account;
				this.pw = pw;
			}
  			NCaseUI.setUser(account, pw);
  			// Failure to read local properties is ignored, so the login still goes ahead.
  			try
  				{ NCaseUI.readLocalProps(); }
  			catch (Exception ex) { }
			ears.actionPerformed(new ActionEvent(this, e.getID(), "Login="+account+"="+pw));
		}

		/**
		 * Fixes the account to the given credentials and shows the account with an empty password.
		 */
		public void setLogin(String account, String pw)
		{
			this.account = account;
			this.pw = pw;

			fixedAccount = true;
			LoginPanel p = getLoginPanel();
			p.account.setText(account);
			p.pw.setText(null);
		}

		public void setFixedAccount() { fixedAccount = true; }

		/**
		 * Prepares a reused panel for a new attempt: clears the password, restores a fixed account
		 * and puts the default title back.
		 */
		public void resetLogin()
		{
			LoginPanel p = getLoginPanel();
			p.pw.setText(null);
			if (fixedAccount)
				p.account.setText(account);

			if ("cdpw".equals(NCaseUI.getString("Login.validator")))
				title = "Media Access..";
			else
				title = "Login to your account..";
		}

		/**
		 * Focus requests do nothing here, so the call made by showLogin leaves focus unchanged.
		 */
		public void requestFocus()
		{ }

		public Dimension getPreferredSize()
			{ return new Dimension(400, 300); }

		//----------------------------------------------------------------
		//----------------------------------------------------------------
		// PASSWORD INPUT FIELD
		//----------------------------------------------------------------
		static class LoginPanel extends JComponent
		{
			/**
			 * Public so that Login can read and reset the fields directly.
			 */
			public JPasswordField pw;
			public JTextField account;
			private final Login owner;

			public LoginPanel(Login owner, ActionListener listener)
			{
				this.owner = owner;

				// Two grid rows: right-aligned labels in column 0 and stretching fields in column
				// 1.
				GridBagLayout gridbag = new GridBagLayout();
				setLayout(gridbag);

				// make field name labels
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.VERTICAL;
				c.weightx = 0;
				c.weighty = 0.5;
				c.anchor = GridBagConstraints.EAST;
				JLabel label = new JLabel("Account name: ", JLabel.RIGHT);
				gridbag.setConstraints(label, c);
				add(label);
				c.gridy = 1;
				label = new JLabel("Password: ", JLabel.RIGHT);
				gridbag.setConstraints(label, c);
				add(label);

				// make field entry items
				c.gridx = 1;
				c.gridy = 0;
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1;
				c.anchor = GridBagConstraints.WEST;
				account = new JTextField(48);
				String def = NCaseUI.getString("Login.defaultUser");
				if (def != null)
					account.setText(def);				
				gridbag.setConstraints(account, c);
				add(account);
				c.gridy = 1;
				pw = new JPasswordField(48);
				gridbag.setConstraints(pw, c);
				// Enter in the password field sends "login" to the listener, the same as the Log
				// on button.
				pw.addActionListener(listener);
				pw.setActionCommand("login");
				add(pw);
				
				setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
				
				// With the cdpw validator the account is locked to "cduser", so only the media
				// password is entered.
				if ("cdpw".equals(NCaseUI.getString("Login.validator")))
				{					
					account.setText("cduser");
					account.setEditable(false);
				}
			}

			public Insets getInsets()
				{ return new Insets(4, 4, 4, 4); }

			public void paint(Graphics g)
			{
				Dimension dsz = getSize();
				g.setColor(new Color(0xccccff));
				g.fillRect(0, 0, dsz.width, dsz.height);
				getBorder().paintBorder(this, g, 0, 0, dsz.width, dsz.height);
				paintChildren(g);
			}
		}
	}

	//----------------------------------------------------------------
	//----------------------------------------------------------------
	// DESKTOP ICON
	//----------------------------------------------------------------
	private static class DesktopIcon extends JComponent implements MouseListener, MouseMotionListener
	{
		/**
		 * Launcher tile: a press selects it and tells the selection listener, and a left
		 * double-click sends its command. Each add method replaces any earlier listener.
		 */
		private String label;
		private String cmd;
		private Icon icon;
		private ActionListener listener;
		private ActionListener select;
		private boolean selected;
		private final RootWindow owner;

		public DesktopIcon(RootWindow owner, String label, Icon icon)
		{
			this.owner = owner;

			this.label = label;
			this.icon = icon;

			addMouseListener(this);
			addMouseMotionListener(this);
		}

		public void paint(Graphics g)
		{
			Dimension dsz = getSize();
			int iconW = icon.getIconWidth();
			int iconH = icon.getIconHeight();
			if (iconW > 0 && iconH > 0)
				icon.paintIcon(this, g, (dsz.width - icon.getIconWidth())/2, 0);

			g.setColor(getForeground());
			FontMetrics fm = getFontMetrics(g.getFont());
			// A newline splits the label into two centred lines, the second drawn fm.getHeight()-4
			// lower. The text starts 4 pixels below the icon, or at 68 when the icon has no
			// height.
			int x = label.indexOf("\n");
			int y = 68;
			if (iconH > 0)
				y = iconH+4;
			String lab = label;
			if (x > 0)
			{
				String s = label.substring(0, x);
				int w = fm.stringWidth(s);
				g.drawString(s, (dsz.width - w)/2, y);
				y += fm.getHeight() - 4;
				lab = label.substring(x+1);
			}

			x = fm.stringWidth(lab);
			g.drawString(lab, (dsz.width - x)/2, y);
			// The outline is drawn in the foreground colour only when selected. Otherwise it is
			// drawn in the background colour.
			if (!selected)
				g.setColor(getBackground());

			g.drawLine(0, 0, dsz.width-1, 0);
			g.drawLine(0, 0, 0, dsz.height-1);
			g.drawLine(dsz.width-1, dsz.height-1, dsz.width-1, 0);
			g.drawLine(dsz.width-1, dsz.height-1, 0, dsz.height-1);
		}

		public void addActionListener(ActionListener l)
			{ listener = l; }

		public void addSelectionListener(ActionListener l)
			{ select = l; }

		public void setActionCommand(String s)
			{ cmd = s; }

		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e) {}

		public void mouseClicked(MouseEvent e) {}

		public void mousePressed(MouseEvent e)
		{
			setSelected(true);
			if (select != null)
				select.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "select"));
		}

		public void mouseReleased(MouseEvent e)
		{
			// Only a left-button release with a click count above 1 launches. After that the icon
			// is deselected.
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
				if (listener != null) {
					listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
					setSelected(false);
				}
			}
		}

		public void mouseMoved(MouseEvent e) {}
		public void mouseDragged(MouseEvent e) {}

		public void setSelected(boolean selected)
		{
			// Skips the repaint when the state does not change.
			if (this.selected == selected)
				return;
			this.selected = selected;
			repaint();
		}

		public void processMouseMotionEvent(MouseEvent e)
		{
			// Motion over an icon also counts as activity for the idle lock.
			NCaseUI.notDead = true;
			super.processMouseMotionEvent(e);
		}
	}
	//----------------------------------------------------------------
	//----------------------------------------------------------------
	// SCREEN LOCK
	//----------------------------------------------------------------
	private static class ScreenLock extends JComponent implements MouseMotionListener, MouseListener, KeyListener
	{
		/**
		 * The desktop whose background it copies and on which it opens the login.
		 */
		RootWindow root;
		private final RootWindow owner;
	
		public ScreenLock(RootWindow owner, RootWindow root)
		{
			this.owner = owner;

			this.root = root;
			// Takes key events itself, since the desktop's children lie beneath it.
			enableEvents(AWTEvent.KEY_EVENT_MASK);
			addMouseMotionListener(this);
			addMouseListener(this);
			addKeyListener(this);
			enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.INPUT_METHOD_EVENT_MASK);
		}

		public void paint(Graphics g)
		{
			// clear back
			Dimension dsz = getSize();
			g.setColor(root.getBackground());
			g.fillRect(0, 0, dsz.width, dsz.height);
	
			// draw circles
			int diam = dsz.height > dsz.width ? dsz.width : dsz.height;
			int borX = diam/30;
			int xoff = (dsz.width - diam) / 2;
			int yoff = (dsz.height - diam) / 2;
			g.setColor(Color.white);
			g.fillArc(xoff, yoff, diam, diam, 0, 360);
			g.setColor(new Color(0xff0000));
			g.fillArc(xoff + borX, yoff + borX, diam - (borX*2), diam - (borX*2), 0, 360);
	
			// draw block
			int blkW = 2*diam/3;
			int blkH = diam/8;
			int blkX = (dsz.width - blkW) / 2;
			int blkY = (dsz.height - blkH) / 2;
			g.setColor(Color.white);
			g.fillRect(blkX, blkY, blkW, blkH);
	
			g.setColor(Color.gray);
			g.drawArc(xoff, yoff, diam, diam, 0, 360);
		}
	
		public void keyTyped(KeyEvent e) { e.consume(); }
		public void keyReleased(KeyEvent e) { e.consume(); }
		/**
		 * The first key press opens the login. Presses while a login is showing are swallowed.
		 */
		public void keyPressed(KeyEvent e) { e.consume();
			if (root.getLogin() != null) return;
			root.showLogin(true);
		}
	
		public void mouseEntered(MouseEvent e) { e.consume(); }
		public void mouseExited(MouseEvent e) { e.consume(); }
		public void mousePressed(MouseEvent e) { e.consume(); }
		public void mouseReleased(MouseEvent e) { e.consume(); }
		public void mouseClicked(MouseEvent e) { e.consume(); }
		public void mouseDragged(MouseEvent e) { }
		/**
		 * Mouse motion also opens the login, so moving the mouse is enough to unlock.
		 */
		public void mouseMoved(MouseEvent e) {
			if (root.getLogin() != null) return;
			root.showLogin(true);
		}
	
		/**
		 * Always as large as the desktop, matching the bounds set in doLayout.
		 */
		public Dimension getPreferredSize() { return root.getSize(); }
	}
}
