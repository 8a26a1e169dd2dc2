package ncase.query;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

import ncase.swing.PukkaApp;

/** Stands in for ExplorerTool in the tests of the workstation start. */
public class TestApp extends JPanel implements PukkaApp {
    public static final Vector made = new Vector();
    public ActionListener desktop;
    public boolean submitted, disposed;

    public TestApp() { made.addElement(this); }
    public void setDesktopListener(ActionListener l) { desktop = l; }
    public void addQueryParameter(String key, String value, String filter) { }
    public void submitQueries() { submitted = true; }
    public String getName() { return "Test App"; }
    public void dispose() { disposed = true; }
}
