/*
 * Presents a non-modal, fixed-size settings dialog whose tabs edit data sources, servers, an
 * optionally loaded modality panel and, when requested, mail options. The Apply and Cancel buttons
 * route through actionPerformed. Apply flushes every panel and saves local properties; Cancel
 * resets data sources and mail options. Either way the option listener is told "apply" or
 * "cancel", and the dialog is disposed. Events raised by HeadedPanel tabs are passed straight to
 * that listener instead. The dialog also acts as the DataSourceListener for its data source
 * editor, mirroring added and removed sources into NCaseUI, and lets callers hide or restore
 * individual tabs.
 */
package ncase.query;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import ncase.mail.MailToOptions;
import ncase.swing.HeadedPanel;
import ncase.util.DataSource;
import ncase.util.DataSourceEvent;
import ncase.util.DataSourceListener;
import ncase.util.NCaseUI;

public class ExplorerOptions extends JDialog implements ActionListener,DataSourceListener {
    
    /**
     * Dialog size in pixels. The absolute layout below and the nested data source panel derive all
     * their positions from these two values.
     */
    private static int EWIDTH = 512, EHEIGHT = 604;
    
    private Frame parentFrame;
    /**
     * Holds the last button command. It starts as "CANCEL", so a dialog closed from its window
     * frame reports cancel, and it becomes "OK" after Apply.
     */
    private String state = "CANCEL";
    private DataSourceOptions src;
    private MailToOptions mto;
    private JComponent modalities;
    private PacsOptions pacs;
    private ServerOptions servers;
    private ActionListener optionListener;
    private boolean showMailSources;
	private JTabbedPane tp;
    
    public ExplorerOptions(Frame f, String title) {
	this(f, title, false);
    }
    
    public ExplorerOptions(Frame f, String title, boolean showMailSources) {
	super(f, title, false);
	this.showMailSources = showMailSources;
	parentFrame = f;
	initialize();    
    }
    
    private void initialize() {
	setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	JPanel p = new JPanel();
	// With a null layout every child is placed with setBounds: the tabs at (8,8) sized 488x532,
	// and both buttons at y=546, with Apply at x=128 and Cancel at x=299.
	p.setLayout(null);
	tp = new JTabbedPane();
	src = new DataSourceOptions(this, this, showMailSources);
	src.setListener(this);
	tp.add("Data Sources..", src);
	try {
        // Loaded by name so the dialog still opens without it. On failure modalities stays null,
        // and every later use of it is guarded by a null check.
        modalities = (JComponent)Class.forName("ncase.query.ModalityOptions").newInstance();
	    tp.add("Modality..", modalities);
    } catch(Exception ex) {
        System.out.println("ExplorerOptions: Modality settings unavailable");
    }
    servers = new ServerOptions(this);
	tp.add("Servers..", servers);
	if(showMailSources) {
	    mto = new MailToOptions(this);
	    tp.add("Mail..", mto);
	}
	tp.setBounds(8, 8, EWIDTH-24, EHEIGHT-72);
	p.add(tp);
	JButton applyButton = new JButton("Apply");
	applyButton.setBounds(EWIDTH/2-128, EHEIGHT-58, 85, 27);
	applyButton.addActionListener(this);
	applyButton.setActionCommand("OK");
	p.add(applyButton);
	
	JButton cancelButton = new JButton(NCaseUI.getTranslation("Cancel"));
	cancelButton.setBounds(EWIDTH/2+43, EHEIGHT-58, 85, 27);
	cancelButton.addActionListener(this);
	cancelButton.setActionCommand("CANCEL");
	p.add(cancelButton);
	p.setPreferredSize(new Dimension(EWIDTH, EHEIGHT));
	setContentPane(p);
	Toolkit tkit = Toolkit.getDefaultToolkit();
	Dimension dim = tkit.getScreenSize();
	// Centred on screen, with the top clamped to 0 so that on a screen shorter than 604 pixels the
	// top edge stays visible.
	int y = (dim.height - EHEIGHT ) /2;
	if(y < 0) y = 0;
	setBounds((dim.width - EWIDTH) / 2, y, EWIDTH, EHEIGHT);
	setResizable(false);
    }

    public void setOptionListener(ActionListener a) { optionListener = a; }

    /** Passes the image resolution on to the mail options, if shown.
     * @param imageXResolution The x resolution.
     * @param imageYResolution The y resolution.
     */
    public void setImageResolution(int imageXResolution, int imageYResolution) {
        if(mto != null) mto.setImageResolution(imageXResolution, imageYResolution);
    }

    /** Passes the image size on to the mail options, if shown.
     * @param type The image size.
     */
    public void setImageSize(int type) {
        if(mto != null) mto.setImageSize(type);
    }

    /** Passes the real image size on to the mail options, if shown.
     * @param type The real image size.
     */
    public void setRealImageSize(int type) {
        if(mto != null) mto.setRealImageSize(type);
    }
    
    public void actionPerformed(ActionEvent event) {
	String command = event.getActionCommand();
	// Events from a tab panel are not button presses. They go to the option listener and leave
	// state and the dialog untouched.
	if(event.getSource() instanceof HeadedPanel) {
	        if(optionListener != null) optionListener.actionPerformed(event);
	        return;
	}
	state = command;
	// Captured before the branch so that Apply can tell whether the data sources tab was the one
	// showing.
	Component c = tp.getSelectedComponent();
	// Any command other than "CANCEL" takes the apply path.
	if("CANCEL".equals(command)) {
	    NCaseUI.resetDataSources();
	    src.hup();
	    if(mto != null) mto.reset();
	    if(optionListener != null) optionListener.actionPerformed(
		    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel"));
	} else {
	    src.flush();
	    NCaseUI.flushDataSources();
	    if(mto != null) mto.apply();
	    if(modalities != null) ((ModalityOptions)modalities).flush();
        servers.flush();
	    try {
		// A failed save is only logged; the dialog still reports "apply" and closes.
		NCaseUI.saveLocalProps();
	    } catch (Exception e) {
		System.out.println("ExplorerOptions: save failed !");
		e.printStackTrace();
	    }
	    // Type 1 is broadcast only when Apply was pressed while the data sources tab was selected.
	    if(c == src) NCaseUI.informDataSourceListeners(new DataSourceEvent(null, null, 1));
	    if(optionListener != null) optionListener.actionPerformed(
		    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "apply"));
	}
	setVisible(false);
	dispose();
    }
    
    /**
     * Type 0 adds the event's source in NCaseUI and type 2 removes it; all other types are
     * ignored.
     */
    public void dataSourceUpdate(DataSourceEvent event) {
	DataSource src = (DataSource)event.src;
	int type = event.type;
	switch(type) {
	    case 0 : 
		NCaseUI.addDataSource(src);
		break;
	    case 2 :
		NCaseUI.removeDataSource(src);
		break;
	}
    }
    
    public String getStatus() {
	return state;
    }

    public void dataSourcePrefsEnabled(boolean b) {
        enableTab(src, b);
    }

    public void serverPrefsEnabled(boolean b) {
        enableTab(servers, b);
    }

    public void modalityPrefsEnabled(boolean b) {
        if(modalities != null) enableTab(modalities, b);
    }

    private void enableTab(Component c, boolean enabled) {
        boolean isInList = tp.indexOfComponent(c) >= 0;
        // Nothing happens when the tab is already in the wanted state, which also keeps a
        // component from being added twice.
        if(isInList == enabled) return;
        // A restored tab is appended at the end, so tab order can differ from the initial one. Any
        // component other than src and servers gets the modality title.
        if(enabled) tp.add(c == src ? "Data Sources.." : c == servers ? "Servers.." : "Modality..", c);
        else tp.remove(c);
    }
    
    /**
     * First tab: an icon-and-text heading above a DataSourceEditor sized from the dialog
     * dimensions. On Apply and Cancel, flush and hup are forwarded to that editor.
     */
    private static class DataSourceOptions extends HeadedPanel {
	
	private String comments[]; 
	private DataSourceEditor editor;
	private final ExplorerOptions explorer;
	
	public DataSourceOptions(ExplorerOptions explorer, DataSourceListener dl,
        boolean showMailSources) {
	    this.explorer = explorer;
	    comments = new String[] {
		"Dicom Explorer can query multiple Data sources simultaneously",
		"for the same patient. Different query types are supported",
		"including DICOM as well as some proprietary connections." };
	    setHeading(NCaseUI.getIcon("datasource.gif"), comments);
	    editor = new DataSourceEditor(dl, showMailSources, true);
	    editor.setFont(bold);
	    editor.setBounds(4, 56, EWIDTH-8, EHEIGHT-160);
	    add(editor);
	}
	
	public void flush() { editor.flush(); }
	public void hup() { editor.hup(); }                                     
    }                 
}
