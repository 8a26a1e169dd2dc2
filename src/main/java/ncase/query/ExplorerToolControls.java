/*
 * Builds the explorer's toolbar of bar buttons in three groups (home, browser and image). Which
 * buttons and menus appear depends on NCaseUI settings and on whether optional classes can be
 * loaded. All buttons fire the same ActionListener, and later calls enable, disable or press them
 * by key strings such as "back-se" in setNavigation. When reporting is enabled and more than one
 * reporting route is available, the report button carries a ReportMenu. setReportableData rebuilds
 * that menu after gathering the modalities and study types of the selected files into
 * comma-separated strings. ReportMenu reads those strings while it is being constructed, so the
 * fields must be set before a menu is created.
 */
package ncase.query;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import ncase.swing.ButtonBar;
import ncase.swing.TvMenu;
import ncase.util.DataFile;
import ncase.util.NCaseUI;

import reporting.ReportFactory;

public class ExplorerToolControls extends ButtonBar {
    
    /**
     * Group names passed to addButton; each button joins one group.
     */
    protected static final String BROWSER_GROUP = "Browser";
    protected static final String IMAGE_GROUP = "Image";
    protected static final String HOME_GROUP = "Home";

    /**
     * True when the report button gets a menu of reporting routes rather than acting as a plain
     * button. It is fixed in the constructor and checked whenever the menu is rebuilt.
     */
    private boolean multipleReports = false;
    /**
     * Comma-separated modalities and study types of the current selection. Null means there is no
     * selection, which makes ReportMenu skip its template submenu.
     */
    protected String templateModalities = null;
    protected String templateStudyTypes = null;

    /** Creates a new instance of ExplorerToolControls */
    public ExplorerToolControls(java.awt.event.ActionListener l, boolean tellAboutMail) {
        super(l);

        BarButton bb = new BarButton(this, "Home", "home", "home", l, true);
        bb.setEnabled(true);
        addButton(bb, HOME_GROUP);
        // Back and forward each exist twice, once for the "-se" keys and once for the "-im" keys,
        // and all four start disabled until setNavigation is called.
        bb = new BarButton(this, "Back", "previousse", "back-se", l, true);
        bb.setEnabled(false);
        addButton(bb, BROWSER_GROUP);
        bb = new BarButton(this, "Forward", "nextse", "forward-se", l, true);
        bb.setEnabled(false);
        addButton(bb, BROWSER_GROUP);
        bb = new BarButton(this, "Back", "previousim", "back-im", l, true);
        bb.setEnabled(false);
        addButton(bb, BROWSER_GROUP);
        bb = new BarButton(this, "Forward", "nextim", "forward-im", l, true);
        bb.setEnabled(false);
        addButton(bb, BROWSER_GROUP);
        addButton(new BarButton(this, "Refresh", "refresh", "refresh", l, true), BROWSER_GROUP);
        addButton(new BarButton(this, "Delete", "trash", "delete", l, false), BROWSER_GROUP);
        // Settings is shown only outside query-only mode and when SettingsChange.enabled is not
        // switched off (it defaults to true).
        if(!NCaseUI.getBoolean("Query.only") && NCaseUI.getBoolean(
        "SettingsChange.enabled", true))
            addButton(new BarButton(this, "Settings", "preferences", "preferences", l, true), BROWSER_GROUP);
        boolean statsPresent = false;
        // The stats button is always added, but it is enabled only if the statistics class is on
        // the classpath.
        try {
            Class.forName("cris.reports.CrisStats");
            statsPresent = true;
        } catch(Exception ex) {  }
        addButton(new BarButton(this, "Stats", "stats", "stats", l, statsPresent), BROWSER_GROUP);
        addButton(new BarButton(this, "Split", "splitscreen", "splitscreen", l, true), BROWSER_GROUP);
        
        //check for various Reporting options
	    boolean reportingEnabled = !NCaseUI.getBoolean("Query.only") && 
    	    (NCaseUI.mailServiceEnabled() || NCaseUI.getBoolean("ChosenSubset.enabled"));
        // Counts the available reporting routes: mail, subset and the two optional classes.
        // Counting happens only outside query-only mode, so in that mode activeSrcs stays 0 and
        // multipleReports ends false.
        int activeSrcs = 0;
       
        boolean orthoPossible = false;
        boolean multirptPossible = false;
        if(!NCaseUI.getBoolean("Query.only")) {
            try {
                Class.forName("com.orthoview.ortho.OrthoReport");
                orthoPossible = true;
            } catch(Exception ex) {  }
    	    reportingEnabled |= orthoPossible;
            try {
                Class.forName("reporting.ReportFactory");
                multirptPossible = true;
            } catch(Exception ex) {  }
            reportingEnabled |= multirptPossible;
            if(NCaseUI.mailServiceEnabled()) { activeSrcs++; }
            if(NCaseUI.getBoolean("ChosenSubset.enabled")) activeSrcs++;
            if(orthoPossible) activeSrcs++;
            if(multirptPossible) activeSrcs++;
        }
        // Example: with the mail service on, subset enabled and neither optional class present,
        // activeSrcs is 2 and the button gets a menu; mail alone gives 1 and a plain button. If
        // the report factory class loads, the menu is always used.
        multipleReports = multirptPossible || activeSrcs > 1;

        if(reportingEnabled) {
            String report;
	        BarButton bbr;
    	    // With the mail service on, the optional class checked for orthoPossible takes
    	    // precedence; otherwise tellAboutMail picks the mailbox icon over the plain report
    	    // icon. Without mail, the subset icon name comes from ChosenSubset.gif (default
    	    // "subset").
    	    if(NCaseUI.mailServiceEnabled()) {
                if(orthoPossible) {
	                report="orthoview";
	                bbr = new BarButton(this, "orthoview", report, "report=ortho", l, true);
    	        } else if(tellAboutMail) {
	                report = "mailbox";
		            bbr = new BarButton(this, "Report", report, "report=mail", l, true);
	            } else {
	                report = "report";
        	        bbr = new BarButton(this, "Report", report, "report=mail", l, true);
	            }
	        } else {
	            report = NCaseUI.getString("ChosenSubset.gif", "subset");
        	    bbr = new BarButton(this, "Report", report, "report=subset", l, true);
	        }
    	    if(multipleReports) {
        	    // Marked as a menu follower and given a ReportMenu. templateModalities is still
        	    // null at this point, so this first menu has no template submenu.
        	    bbr.setMenuFollower(true);
                addButton(bbr, BROWSER_GROUP, new ReportMenu(this, "Report", report, l));
	        } else {
    	        addButton(bbr, BROWSER_GROUP);
        	}
        }
        
        BarButton toCall;
        // When DICOM print is installed, the print button is keyed "dprint" and offers a menu with
        // both print kinds; otherwise it is a plain "print" button.
        if(!NCaseUI.getBoolean("Query.only") &&
            NCaseUI.getDicomPrintInstalled()) {
	        toCall = new BarButton(this, "Print", "dprint", "dprint", l, false);
    	    toCall.setMenuFollower(true);
            addButton(toCall, IMAGE_GROUP, new PrintMenu(this, "Print", "print", l));
        } else {
            toCall = new BarButton(this, "Print", "print", "print", l, false);
            addButton(toCall, IMAGE_GROUP);
	    }
        // Print.allowed (default true) gates whichever print button was added. Scan is enabled
        // only when a scanner is installed.
        toCall.setEnabled(NCaseUI.getBoolean("Print.allowed", true));
        toCall = new BarButton(this, "Scan", "scan", "scan", l, false);
        addButton(toCall, IMAGE_GROUP);
        toCall.setEnabled(NCaseUI.getScannerInstalled());
    }
    
    public void setDeleteEnabled(boolean enabled) {
        setButtonEnabled("delete", enabled);
    }
    
    /**
     * Both print keys are set because only one of them exists, depending on whether DICOM print is
     * installed. Print.allowed still overrides enabled=true.
     */
    public void setPrintEnabled(boolean enabled) {
        setButtonEnabled("print", enabled && NCaseUI.getBoolean("Print.allowed", true));
        setButtonEnabled("dprint", enabled && NCaseUI.getBoolean("Print.allowed", true));
    }
    
    public void setSplitEnabled(boolean enabled) {
        setButtonEnabled("splitscreen", enabled);
    }

    public void setReportEnabled(boolean enabled) {
        setButtonEnabled("report", enabled);
    }
    
    public void setReportDisplayed(boolean enabled) {
	    setButtonPressed("report", enabled);
    }
    
    /** Returns true if the stats button is pressed.
     * @return True if the stats button is pressed.
     */
    public boolean getStatsDisplayed() {
        return getButtonPressed("stats");
    }

    /** Sets the pressed state of the stats button.
     * @param images True if the stats button should be pressed.
     */
    public void setStatsDisplayed(boolean images) {
        setButtonPressed("stats", images);
    }

    /** Tells the button bar what templateable entities have been selected.
     * @param files The set of modalities and studytypes we are working with.
     */
    public void setReportableData(DataFile[] files) {
	    // Passed as ReportMenu's arrow argument; the menu's own icon is set separately inside
	    // ReportMenu.
	    String report = "perfusion.gif";
	    // Null clears the template data, so the rebuilt menu drops its template submenu.
	    if(files == null) {
	        templateModalities = null;
            templateStudyTypes = null;
            if(multipleReports) {
                setButtonMenu("report", new ReportMenu(this, "Report", report, listener));
	        }
	        return;
        }
        // Empty strings rather than null mark that a selection exists, so ReportMenu queries
        // templates even if nothing is collected.
        templateModalities = "";
        templateStudyTypes = "";
        //check for different modalities
        String tags[] = {"[0x0008][0x1030]",
            "[0x0018][0x0015]",
            "study type",
            "[0x0020][0x0010]"};

        // A file contributes only if its modality is longer than one character; the modality is
        // read by tag, falling back to the "modality" key. Study types are then gathered from each
        // of the four strings in tags.
        String mod, stype;
        for(int i = 0; i < files.length; i++) {
            mod = files[i].getString("[0x0008][0x0060]",
                files[i].getString("modality"));
            if(mod != null && mod.length()> 1) {
                // Duplicates are tested with indexOf on the joined string, so a value already
                // present as a substring is not added again. For example, files with modalities
                // CT, MR and CT give "CT,MR".
                if(templateModalities.indexOf(mod) < 0) {
                    if(templateModalities.length() > 0) {
                        templateModalities += "," + mod;
                    } else {
                        templateModalities = mod;
                    }
                }
                for(int j = 0; j < tags.length; j++) {
	                stype = files[i].getString(tags[j]);
        	        // A study type must be longer than one character after trimming, but it is
        	        // stored untrimmed.
        	        if(stype != null && stype.trim().length() > 1
        	            && templateStudyTypes.indexOf(stype) < 0) {
                        if(templateStudyTypes.length() > 0) {
                            templateStudyTypes += "," + stype;
                        } else {
                            templateStudyTypes = stype;
                        }
                    }
                }
            }
        }
    
        // Rebuilt after both fields are complete, so the new ReportMenu sees this selection.
        if(multipleReports) {
	        setButtonMenu("report", new ReportMenu(this, "Report", report, listener));
	    }
    }

    public boolean getReportSelected() {
        return getButtonPressed("report");
    }
    
    public void setIsSplit(boolean split) {
        setButtonPressed("splitscreen", split);
    }

    /**
     * pn and nn set the "-se" back and forward pair; pi and ni set the "-im" pair.
     */
    public void setNavigation(boolean pn, boolean nn, boolean pi, boolean ni) {
        setButtonEnabled("back-se", pn);
        setButtonEnabled("forward-se", nn);
        setButtonEnabled("back-im", pi);
        setButtonEnabled("forward-im", ni);
    }
    
    /**
     * Drop-down for the "dprint" button. Its two items send the same "dprint" and "print" commands
     * as the bar's print buttons, and the DICOM item is enabled only when DICOM print is
     * installed.
     */
    private static class PrintMenu extends TvMenu {
        
        private final ExplorerToolControls controls;
        
        public PrintMenu (ExplorerToolControls controls, String string, String arrow,
                          ActionListener l) {
            super(string, arrow, null, null, l, null, -1, -1);
            this.controls = controls;
	    Color bgCol = NCaseUI.getColor("TvMenu.colour", Color.white);
            JMenuItem mi = new JMenuItem(NCaseUI.getTranslation("DICOM Print"),
                NCaseUI.getIcon("dprint.gif"));
            mi.addActionListener(l);
            mi.setActionCommand("dprint");
            mi.setBackground(bgCol);
            mi.setEnabled(NCaseUI.getDicomPrintInstalled());
            add(mi);
            mi = new JMenuItem(NCaseUI.getTranslation("Print"), NCaseUI.getIcon("print.gif"));
            mi.addActionListener(l);
            mi.setActionCommand("print");
            mi.setBackground(bgCol);
            add(mi);
        }
    }

    /**
     * Submenu of report templates in which item i shows titles[i] and sends "template=" plus
     * templateNames[i]. templateNames must therefore have at least as many entries as titles.
     */
    private static class TemplateMenu extends TvMenu {

        private final ExplorerToolControls controls;

        public TemplateMenu(ExplorerToolControls controls, String string, 
            ActionListener l, String[] titles, String[] templateNames) {
            super(string, "reported.gif", null, null, l, null, -1, -1);
            this.controls = controls;
	        // When TvMenu.colour is unset, the default background here is pink instead of the
	        // white used by the other menus.
	        Color bgCol = NCaseUI.getColor("TvMenu.colour", Color.pink);
            setBackground(bgCol);
            JMenuItem ji;
            //one item per report template
            for(int i = 0; i < titles.length; i++) {
                ji = new JMenuItem(titles[i]);
                ji.setActionCommand("template="+templateNames[i]);
                ji.addActionListener(l);
                ji.setBackground(bgCol);
                add(ji);
            }
        }

        protected String getTitleLeading() { return ""; }
    }

    /**
     * Lists the reporting routes, each item sending a "report=..." command to the shared listener.
     */
    private static class ReportMenu extends TvMenu {
                
        private final ExplorerToolControls controls;
                
        public ReportMenu (ExplorerToolControls controls, String string,
                          String arrow, ActionListener l) {
            super(string, arrow, null, null, l, null, -1, -1);
            this.controls = controls;
	        Color bgCol = NCaseUI.getColor("TvMenu.colour", Color.white);
            JMenuItem mi = new JMenuItem(NCaseUI.getTranslation("eMail"),
                NCaseUI.getIcon("mailboxro.gif"));
            mi.addActionListener(l);
            mi.setActionCommand("report=mail");
            mi.setBackground(bgCol);
            mi.setEnabled(NCaseUI.mailServiceEnabled());
            add(mi);
            // Each optional report item is added only if its class loads; otherwise the exception
            // is swallowed and that item is skipped.
            try {
                Class.forName("com.orthoview.ortho.OrthoReport");
                mi = new JMenuItem(NCaseUI.getTranslation("OrthoView"),
                    NCaseUI.getIcon("orthoview.gif"));
                    mi.addActionListener(l);
                    mi.setActionCommand("report=ortho");
                    mi.setBackground(bgCol);
                    add(mi);
                } catch(Exception ex) {  }
            try {
                Class.forName("reporting.reports.cardiac.CardiacPerfusionReport");
                mi = new JMenuItem(NCaseUI.getTranslation("Cardiac Perfusion"),
                    NCaseUI.getIcon("perfusion.gif"));
                mi.addActionListener(l);
                mi.setActionCommand("report=perfusion");
                mi.setBackground(bgCol);
                add(mi);
            } catch(Exception ex) {  
            }
            try {
                Class.forName("reporting.reports.cardiac.CardiacMugaReport");
                mi = new JMenuItem(NCaseUI.getTranslation("Muga Report"),
                    NCaseUI.getIcon("perfusion.gif"));
                mi.addActionListener(l);
                mi.setActionCommand("report=muga");
                mi.setBackground(bgCol);
                add(mi);
            } catch(Exception ex) {  
            }

            // Template lookup falls back in steps: the exact modalities and study types first,
            // then any study type ("*"), then "*" with the extra flag set to true. The first
            // non-empty result becomes the submenu.
            if(controls.templateModalities != null) {
                try {
                    Class.forName("reporting.ReportFactory");
                    ReportFactory rf = ReportFactory.getInstance();
                    String[] names = rf.getReportList(
                        controls.templateModalities, controls.templateStudyTypes);
                    if(names == null || names.length < 1) {
                        names = rf.getReportList(controls.templateModalities, "*");
                        if(names == null || names.length < 1) {
                    		names = rf.getReportList(controls.templateModalities, "*", true);
                        }
                    }

                    if(names != null && names.length > 0) {
	                    String[] titles = rf.getReportTitles(names);
                        add(new TemplateMenu(controls, 
                            NCaseUI.getTranslation("Report Templates"),
                    	    l, titles, names));
                    }
                } catch(Exception ex) {  
                    // Any failure, including a missing factory class, leaves the menu without
                    // templates and is only logged.
                    System.out.println("ExplorerToolCtrl NO templating <"+ex+">");
                }
            }

            // The icon name is the ChosenSubset.gif setting (default "subsetro") plus ".gif", and
            // the item is enabled by ChosenSubset.enabled.
            String subsetIcon = NCaseUI.getString("ChosenSubset.gif", "subsetro")+".gif";
            mi = new JMenuItem(NCaseUI.getTranslation(
                NCaseUI.getString("ChosenSubset.title", "Choose Subset & Save")),
                NCaseUI.getIcon(subsetIcon));
            mi.addActionListener(l);
            mi.setActionCommand("report=subset");
            mi.setBackground(bgCol);
            mi.setEnabled(NCaseUI.getBoolean("ChosenSubset.enabled"));
            add(mi);
            // The HIS/RIS and Fax items are always added disabled.
            mi = new JMenuItem(NCaseUI.getTranslation("HIS/RIS"), NCaseUI.getIcon("hisris.gif"));
            mi.addActionListener(l);
            mi.setActionCommand("report=hl7");
            mi.setBackground(bgCol);
            mi.setEnabled(false);
            add(mi);
            mi = new JMenuItem(NCaseUI.getTranslation("Fax"), NCaseUI.getIcon("fax.gif"));
            mi.addActionListener(l);
            mi.setActionCommand("report=fax");
            mi.setBackground(bgCol);
            mi.setEnabled(false);
            add(mi);
            // The menu's icon is set last to a fixed image.
            setIcon(NCaseUI.getIcon("perfusion.gif"));
        }
    }
}
