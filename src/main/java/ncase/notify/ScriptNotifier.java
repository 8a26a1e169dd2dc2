package ncase.notify;

import java.applet.Applet;
import java.net.URL;

import ncase.util.NCaseUI;

/**
 * Runs a JavaScript statement in the page that holds the applet, in its own thread so that the
 * caller is not held up by the browser.
 */
public class ScriptNotifier extends Thread {
	private Applet applet;
	private String script;

	public ScriptNotifier(Applet applet, String script) {
		super("ScriptNotifier");
		this.applet = applet;
		this.script = script;
	}

	public void run() {
		try {
			applet.getAppletContext().showDocument(new URL("javascript:" + script));
		} catch (Exception e) {
			NCaseUI.trace("ScriptNotifier", "script <" + script + "> failed: " + e, 2);
		}
	}
}
