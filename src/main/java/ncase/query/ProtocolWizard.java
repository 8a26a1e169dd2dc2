/*
 * Builds a hanging protocol for one query item in a modal dialog that has two pages sharing one
 * header of name, description, creator and date fields. The first page collects match rules of the
 * form [field][n][matchType]=value. The second page arranges display pages on up to three monitor
 * tabs, each backed by a ProtocolManager. setQueryModel seeds both pages from the item's thumbnail
 * and a default Protocol, and Next is enabled only while a name and at least one rule exist.
 * Saving merges the rules, modality, query process, menu entries and the per-monitor screen
 * formats into one Hdr. That Hdr is stored in the thumbnail's DicomFile, flushed under the local
 * icon cache and registered with the default thumbnail server.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ncase.protocol.Protocol;
import ncase.protocols.DefaultShowProtocol;
import ncase.protocols.ProtocolManager;
import ncase.protocols.VLoadProtocol;
import ncase.swing.DisplayPageListener;
import ncase.swing.SplashPage;
import ncase.swing.TabbedMenuPaneListener;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvMenuGenerator;
import ncase.swing.TvObject;
import ncase.swing.TvPane;
import ncase.swing.TvSet;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.tree.ThumbnailServer;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.HeaderFileLoader;
import ncase.util.ImageFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

/**
 * Dialog shell around a single ProtocolMatcher, which receives this dialog both as its size and
 * MatchModel source and as the listener for its Quit button.
 */
public class ProtocolWizard extends JDialog implements ActionListener {

    /**
     * Dialog width and height; ProtocolMatcher.getPreferredSize reports the same pair.
     */
    private int PWIDTH = 800;
    private int PHEIGHT = 620;
    /**
     * Number of monitor tabs MultiMonitorProtocol creates; EditorToolBar's combo box offers three
     * counts, so its index plus one stays within this value while it is 3.
     */
    private int MAX_MONITORS = 3;
    private ProtocolMatcher pm;

    /**
     * Builds the dialog with no owner frame.
     */
    public ProtocolWizard() {
        this(null);
    }

    /**
     * Modal dialog; nothing is shown until setQueryModel has filled the matcher, since the header
     * fields and rule table start empty.
     */
    public ProtocolWizard(Frame f) {
        super(f, "Hanging Protocol Wizard", true);
        pm = new ProtocolMatcher(this, f, this);
        getContentPane().add(pm);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog on the screen: a 1280x1024 screen gives an origin of (240, 202) for
        // the 800x620 dialog.
        setBounds((d.width - PWIDTH) / 2, (d.height - PHEIGHT) / 2,
                PWIDTH, PHEIGHT);
    }

    /**
     * Entry point for each new item: every call reloads the thumbnail, rules, header fields and
     * monitor pages through ProtocolMatcher.setQueryModel.
     */
    public void setQueryModel(QueryListModel qlm, String value,
            HeaderFileLoader hfl) {
        pm.setQueryModel(qlm, value, hfl);
    }

    /**
     * Only the "cancel" command from the Quit button is handled; the dialog is hidden rather than
     * disposed, so the same instance can be shown again after another setQueryModel call.
     */
    public void actionPerformed(ActionEvent ae) {
        if ("cancel".equals(ae.getActionCommand())) {
            setVisible(false);
        }
    }

    // looks up a class by name, failing with an error if it is missing
    static Class classForName(String name) {
        // Turning the checked exception into an unchecked error lets the lookup sit inside the
        // conditional expressions that lazily fill MultiMonitorProtocol's cached Class fields.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Holds the header controls and stacks the MatchPanel and ProtocolPanel at the same bounds,
     * only one visible at a time; nextPage and previousPage swap them. It is also the single
     * ActionListener for rule changes, the toolbar's Save button and the "Use as Icon" image
     * callback.
     */
    private static class ProtocolMatcher extends JPanel implements ActionListener, IconSelectionListener, DocumentListener {

        private MatchPanel mp;
        private ProtocolPanel pp;
        private ActionListener exitListener;
        private JButton changeIcon;
        private JButton nextB;
        private JButton backB;
        private JButton cancelB;
        private JLabel nameL;
        private JTextField nameF;
        private JLabel descL;
        private JTextField descF;
        private JLabel authL;
        private JTextField authF;
        private JLabel dateL;
        private JTextField dateF;
        private JCheckBox autoRun;
        private Frame parentFrame;
        private Thumbnail tn;
        /**
         * Modality string painted beside the icon and written into the saved protocol; filled by
         * getModality in setQueryModel.
         */
        private String modality;
        private Font bigFont;
        private JLabel nameStar;
        /**
         * Query process of the current list model; doSave stores it under the "fm list" key in
         * both the DicomFile and the rule set.
         */
        private String queryProcess;
        private final ProtocolWizard wizard;

        /**
         * Creates every child with a null layout; positions come only from doLayout. Next and Back
         * start disabled, and Quit reports straight to the exit listener instead of this panel.
         */
        public ProtocolMatcher(ProtocolWizard wizard, Frame f, ActionListener al) {
            this.wizard = wizard;
            parentFrame = f;
            exitListener = al;
            setLayout(null);

            // Bold 16-point font used by paint for the modality text.
            bigFont = new Font("ariel", Font.BOLD, 16);

            mp = new MatchPanel(wizard);
            // MatchPanel forwards each add or delete event here, where actionPerformed falls
            // through to nextIsAllowed.
            mp.addRuleListener(this);
            add(mp);

            pp = new ProtocolPanel(wizard, this);
            // The protocol editor page stays hidden until nextPage.
            pp.setVisible(false);
            // The listener reaches MultiMonitorProtocol, whose "Use as Icon" menu item calls back
            // into iconSelected with a rendered image.
            pp.addIconSelectionListener(this);
            add(pp);

            changeIcon = new JButton(
                    NCaseUI.getTranslation("Change Icon") + "...");
            changeIcon.setActionCommand("changeicon");
            changeIcon.addActionListener(this);
            changeIcon.setBackground(getBackground());
            add(changeIcon);

            nameL = new JLabel(
                    NCaseUI.getTranslation("Protocol Name") + ":");
            nameL.setBackground(getBackground());
            add(nameL);
            nameStar = new JLabel("*");
            nameStar.setBackground(getBackground());
            nameStar.setForeground(Color.red);
            nameStar.setVisible(false);
            add(nameStar);

            descL = new JLabel(NCaseUI.getTranslation("Description") + ":");
            descL.setBackground(getBackground());
            add(descL);

            authL = new JLabel(NCaseUI.getTranslation("Creator") + ":");
            authL.setBackground(getBackground());
            add(authL);

            dateL = new JLabel(NCaseUI.getTranslation("Date") + ":");
            dateL.setBackground(getBackground());
            add(dateL);

            nameF = new JTextField();
            // Every edit of the name re-runs nextIsAllowed through the DocumentListener methods.
            nameF.getDocument().addDocumentListener(this);
            add(nameF);

            descF = new JTextField();
            add(descF);

            authF = new JTextField();
            add(authF);

            dateF = new JTextField();
            // Read-only; setQueryModel fills it from the protocol's last-modified time.
            dateF.setEditable(false);
            add(dateF);

            autoRun = new JCheckBox(NCaseUI.getTranslation("Run this Protocol when the user double clicks") + "...");
            autoRun.setBackground(getBackground());
            autoRun.setActionCommand("autorun");
            autoRun.addActionListener(this);
            add(autoRun);

            nextB = new JButton(NCaseUI.getTranslation("Next"));
            nextB.setActionCommand("next");
            // Stays disabled until nextIsAllowed finds both a non-blank name and at least one
            // rule.
            nextB.setEnabled(false);
            nextB.addActionListener(this);
            add(nextB);

            backB = new JButton(NCaseUI.getTranslation("Back"));
            backB.setActionCommand("back");
            backB.addActionListener(this);
            backB.setEnabled(false);
            add(backB);

            cancelB = new JButton(NCaseUI.getTranslation("Quit"));
            cancelB.setActionCommand("cancel");
            // Quit goes to the dialog, which hides itself on "cancel".
            cancelB.addActionListener(exitListener);
            add(cancelB);

        }

        /**
         * Reports the dialog's fixed size as this panel's preferred size.
         */
        public Dimension getPreferredSize() {
            return new Dimension(wizard.PWIDTH, wizard.PHEIGHT);
        }

        /**
         * Reserves the top 100 pixels for the icon, modality text and header fields, and gives
         * both pages the same rectangle, leaving 37 pixels at the bottom for the buttons: an
         * 800x620 panel gives pages of 796x483 at (2,100).
         */
        public void doLayout() {
            Dimension d = getSize();
            mp.setBounds(2, 100, d.width - 4, d.height - 137);
            pp.setBounds(2, 100, d.width - 4, d.height - 137);

            // nextB,backB,cancelB
            int toolbarWidth = pp.getToolbarWidth();
            // Buttons are sized from the editor toolbar's width so they line up with it: a toolbar
            // width of 150 gives BW 48, Next at x 742, Back at 692, and Quit from x 646 with width
            // 44.
            int wixBW = 4;
            int BX = d.width - (toolbarWidth + wixBW);
            int BW = (toolbarWidth / 3) - 2;
            Dimension pref = nextB.getPreferredSize();
            int nextX = d.width - ((BW + 2) + 8);
            int nextY = d.height - (pref.height + 8);
            nextB.setBounds(nextX, nextY, BW, pref.height);
            pref = backB.getPreferredSize();
            int backX = nextX - (BW + 2);
            backB.setBounds(backX, nextY, BW, pref.height);
            pref = cancelB.getPreferredSize();
            cancelB.setBounds(BX, nextY, (backX - (BX + 2)), pref.height);

            // changeIcon,autorun
            Dimension prefIC = changeIcon.getPreferredSize();
            Dimension prefKL = nameL.getPreferredSize();
            // x is the left edge of the text-field column, leaving room for the Change Icon
            // button, a 24-pixel gap and the widest label; each label is right-aligned 4 pixels
            // before x.
            int x = 8 + prefIC.width + 24 + prefKL.width;
            int Y = 8;
            int KVW = d.width - (x + 8);
            nameL.setBounds(x - (prefKL.width + 4), Y, prefKL.width,
                    prefKL.height);
            Dimension prefNS = nameStar.getPreferredSize();
            // The red star sits just left of the name label and half a label height higher.
            nameStar.setBounds(x - (prefKL.width + prefNS.width + 4),
                    Y - prefKL.height / 2, prefNS.width, prefNS.height);

            Dimension prefKV = nameF.getPreferredSize();
            nameF.setBounds(x, Y - 4, KVW, prefKV.height);
            Y += prefKL.height + 8;

            prefKL = descL.getPreferredSize();
            descL.setBounds(x - (prefKL.width + 4), Y, prefKL.width,
                    prefKL.height);
            prefKV = descF.getPreferredSize();
            descF.setBounds(x, Y - 4, KVW, prefKV.height);
            Y += prefKL.height + 8;

            prefKL = authL.getPreferredSize();
            authL.setBounds(x - (prefKL.width + 4), Y, prefKL.width,
                    prefKL.height);
            prefKV = authF.getPreferredSize();
            // Creator takes the left half of the field column, and the Date label and field fill
            // the remainder up to an 8-pixel right margin.
            authF.setBounds(x, Y - 4, (KVW / 2) - 6, prefKV.height);
            int dateX = x + (6 + (KVW / 2));
            prefKL = dateL.getPreferredSize();
            dateL.setBounds(dateX, Y, prefKL.width, prefKL.height);
            prefKV = dateF.getPreferredSize();
            dateF.setBounds(dateX + (4 + prefKL.width), Y - 4,
                    d.width - ((dateX + (4 + prefKL.width)) + 8), prefKV.height);
            Y += prefKL.height + 4;

            // Change Icon sits at the left below the header rows, with the auto-run checkbox
            // aligned to the field column.
            changeIcon.setBounds(4, Y - 4, prefIC.width, prefIC.height);
            prefKL = autoRun.getPreferredSize();
            autoRun.setBounds(x - 4, Y, prefKL.width, prefKL.height);

        }

        /**
         * Replaces the icon and also reloads the match rules from the thumbnail.
         */
        public void setThumbnail(Thumbnail tn) {
            setThumbnail(tn, false);
        }

        /**
         * noRules is true when only the icon image changes (icon chooser or rendered image), so
         * the rules already in the table survive; the toolbar always receives the thumbnail
         * because doSave reads it back from there.
         */
        public void setThumbnail(Thumbnail tn, boolean noRules) {
            this.tn = tn;
            pp.setThumbnail(tn);
            if (!noRules) {
                mp.setThumbnail(tn);
            }
        }

        /**
         * Paints the children first, then draws the thumbnail at (4,4) and the modality text at
         * (56,18) over the header area.
         */
        public void paint(Graphics g) {
            super.paint(g);
            if (tn != null) {
                tn.setPreferredSize(new Dimension(48, 48));
                tn.setBackground(getBackground());
                tn.paintIcon(this, g, 4, 4);
            }
            if (modality != null) {
                g.setColor(Color.black);
                g.setFont(bigFont);
                g.drawString(modality, 56, 18);
            }
        }

        /**
         * Order matters: the wizard first returns to the match page, then loads the thumbnail,
         * which also replaces the rule table. The modality and the default protocol are derived
         * next, and the protocol goes to the editor, which starts the header loader. The header
         * fields are filled afterwards, and the Next state is recomputed last.
         */
        public void setQueryModel(QueryListModel qlm, String itemName,
                HeaderFileLoader hfl) {
            if (backB.isEnabled()) {
                // Back is enabled only on the protocol page, so this returns a reused dialog to
                // the match page before a new item is loaded.
                previousPage(); // going back to MATCH mode...
            }
            queryProcess = qlm.getQueryProcess();
            ThumbnailServer ts = ImageServerFactory.getDefaultThumbnailServer();
            Thumbnail tn = ts.getThumbnail(queryProcess, itemName, qlm.getFields());
            setThumbnail(tn);
            modality = getModality(qlm.getFields(), qlm.getQueryProcess(), itemName);
            Protocol prot = getDefaultProtocol(tn);
            pp.setProtocol(prot, qlm, itemName, hfl);
            nameF.setText(prot.protocolName());
            descF.setText(prot.protocolDescription());
            authF.setText(prot.protocolCreator());
            // Shows the date, then the normalized time, with " GMT" appended.
            dateF.setText(NCaseUI.getFormattedDate(prot.lastModified())
                    + " " + NCaseUI.getFormattedTime(
                    NCaseUI.getNormalizedTime(prot.lastModified())) + " GMT");
            autoRun.setSelected(tn.getAutoRun());

            nextIsAllowed(); // see if name and rules are present
        }

        /**
         * Prefers the item's "Modalities" field, then "Modality", and only then guesses from the
         * process name: "study -q", adac* or micas* give NM, ecat* gives PT, anything else OT. For
         * example, process "ecat7" with neither field gives "PT". The process must be non-null
         * when both fields are missing, since startsWith is called on it.
         */
        private String getModality(ListFields lf, String process, String itemName) {
            String modality = lf.getFieldValue(itemName, "Modalities");
            if (modality == null) {
                modality = lf.getFieldValue(itemName, "Modality");
                if (modality == null) {
                    if ("study -q".equals(process) || process.startsWith("adac") || process.startsWith("micas")) {
                        modality = "NM";
                    } else if (process.startsWith("ecat")) {
                        modality = "PT";
                    } else {
                        modality = "OT";
                    }
                }
            }
            return modality;
        }

        /**
         * Receives this panel's own buttons, the toolbar's Save button and MatchPanel's forwarded
         * rule events; any command it does not recognise is taken as a rule change and re-checks
         * Next.
         */
        public void actionPerformed(ActionEvent ae) {
            String a = ae.getActionCommand();
            if ("next".equals(a)) {
                nextPage();
            } else if ("back".equals(a)) {
                previousPage();
            } else if ("changeicon".equals(a)) {
                selectIcon();
            } else if ("save".equals(a)) {
                doSave();
            } else if ("autorun".equals(a)) {
                setAutoRun(autoRun.isSelected());
            } else {
                // match panel command
                nextIsAllowed();
            }
        }

        /**
         * A blank or whitespace-only name, or an empty rule table, disables Next and shows both
         * red stars and the explanatory comment; otherwise Next is enabled and the stars are
         * hidden.
         */
        private boolean nextIsAllowed() {
            String protName = nameF.getText();
            boolean wellFormed = protName != null && protName.trim().length() > 0
                    && mp.getNumRules() > 0;
            nextB.setEnabled(wellFormed);
            nameStar.setVisible(!wellFormed);
            mp.setStarCommentVisible(!wellFormed);
            return wellFormed;
        }

        /**
         * invoked from the name textfield
         */
        public void removeUpdate(DocumentEvent e) {
            nextIsAllowed();
        }

        public void insertUpdate(DocumentEvent e) {
            nextIsAllowed();
        }

        public void changedUpdate(DocumentEvent e) {
            nextIsAllowed();
        }

        private void setAutoRun(boolean tf) {
        }

        /**
         * Shows the editor page, where Save lives on the toolbar; the name is locked there because
         * doSave uses it for the menu entries, the screen-format keys and the file name.
         */
        private void nextPage() {
            mp.setVisible(false);
            pp.setVisible(true);
            nextB.setEnabled(false);
            backB.setEnabled(true);
            nameF.setEditable(false); // name can't change in the protocol panel
            repaint();
        }

        /**
         * Returns to the rule page and re-enables Next without re-checking; later edits call
         * nextIsAllowed again.
         */
        private void previousPage() {
            pp.setVisible(false);
            mp.setVisible(true);
            nextB.setEnabled(true);
            backB.setEnabled(false);
            nameF.setEditable(true);
            repaint();
        }

        /**
         * Builds and writes the protocol. Given name "Bone", modality "NM" and process "study -q",
         * the DicomFile gets the modality under (0008,0060) and "modality", plus "fm list",
         * menu[0]=Show and show[0]="Display Bone" vload Bone. The rule Hdr gets the same entries
         * plus the "Bone." screen-format keys, autorun, author, description and extras. Nothing is
         * saved when the toolbar holds no thumbnail.
         */
        private void doSave() {
            Thumbnail t = pp.getThumbnail(); // edited t
            if (t == null) {
                return;
            }
            String protocolName = nameF.getText();
            if (protocolName == null || protocolName.trim().length() < 1) {
                // A blank name falls back to the editor's protocol name, which is
                // "UnknownProtocol" before any protocol was set.
                protocolName = pp.getName();
            }

            t.setAutoRun(autoRun.isSelected());
            DicomFile df = t.getDicomImage();
            Hdr matchRules = mp.getMatchingRules();

            // modality
            if (modality != null) {
                // (0008,0060) is the DICOM Modality attribute; the plain "modality" key is written
                // as well.
                df.put("[0x0008][0x0060]", modality);
                df.put("modality", modality);
                matchRules.put("modality", modality);
            }
            // FM List
            if (queryProcess != null) {
                df.put("fm list", queryProcess);
                matchRules.put("fm list", queryProcess);
            }
            matchRules.put("menu[0]", "Show");
            df.put("menu[0]", "Show");
            // The show entry uses the same "vload " prefix that getDefaultProtocol looks for in a
            // thumbnail's menu actions.
            matchRules.put("show[0]", "\"Display " + protocolName + "\" vload " + protocolName);
            df.put("show[0]", "\"Display " + protocolName + "\" vload " + protocolName);
            // incorporate the rules that make up the screens
            matchRules.copy(pp.getScreenFormats(protocolName));

            matchRules.put("autorun", autoRun.isSelected() + "");
            matchRules.put("author", authF.getText());
            matchRules.put("description", descF.getText());
            matchRules.put("extras", pp.extrasSelected() + "");

            // set creation date/time of protocol
            Calendar cal = Calendar.getInstance();
            // The save time goes into (0008,0012) and (0008,0013), the DICOM instance creation
            // date and time.
            String D = NCaseUI.getNormalizedDate(cal.getTime());
            String T = NCaseUI.getNormalizedTime(cal.getTime());
            df.put("[0x0008][0x0012]", D);
            df.put("[0x0008][0x0013]", T);

            byte[] ruleBytes;
            try {
                String enc = NCaseUI.getSystemCharset();
                // Encodes the rule lines in the configured system charset; if that charset name
                // cannot be used, the platform default encoding is used instead.
                ruleBytes = matchRules.toLinesString().getBytes(enc);
            } catch (Exception e) {  // unsupported charset
                ruleBytes = matchRules.toLinesString().getBytes();
            }
            // The whole rule set travels inside the DicomFile as one byte value under this private
            // element.
            df.put("[0x0009][0x1200]", ruleBytes);

            String localCache = NCaseUI.getLocalIconCache();
            String fname = localCache + NCaseUI.getFileSeparator() + protocolName;
            try {
                File f = new File(localCache);
                // mkdirs returns false both on failure and when the directory already exists, so
                // isDirectory tells the two apart; a missing cache abandons the save after
                // logging.
                if (!f.mkdirs() && !f.isDirectory()) {
                    NCaseUI.trace("ProtocolWizard", "doSave cannot make cache:" + localCache,
                            2);
                    return;
                }
            } catch (Exception e) {
                NCaseUI.trace("ProtocolWizard", "doSave make cache exception:" + e,
                        2);
                return;
            }
            // The file path is the cache directory, the platform separator and the protocol name,
            // so saving a second protocol with the same name targets the same path.
            df.path = fname;
            try {
                df.flush();
            } catch (Exception e) {
                NCaseUI.trace("ProtocolWizard", "doSave exception:" + e,
                        2);
                // An unwritten protocol is not offered as an icon.
                return;
            }
            // update the protocol thumbnail server
            ThumbnailServer ts = ImageServerFactory.getDefaultThumbnailServer();
            // Only after a successful flush are the rule keys merged into the DicomFile, which is
            // then registered with the thumbnail server under its path.
            df.copy(matchRules);
            ts.addIcon(df.path, df);
        }

        /**
         * Reads the selection as soon as setVisible returns; a null selection leaves the icon
         * unchanged, and a chosen icon keeps the current rules.
         */
        private void selectIcon() {
            IconChooser ic = new IconChooser(parentFrame, "Protocol Icon..", tn);
            ic.setVisible(true);
            Thumbnail t = ic.getSelection();
            if (t == null) {
                return;
            }
            setThumbnail(t, true);
            repaint();
        }

        /**
         * Converts the rendered RGB image to one byte per pixel plus an indexed colour model, so a
         * 64x64 image fills a 4096-byte array; the new thumbnail replaces only the icon.
         */
        public void iconSelected(Image image) {
            byte[] b = new byte[image.getWidth(null) * image.getHeight(null)];
            IndexColorModel icm = ImageFile.convertRGBToIndex(image, b, 10);
            setThumbnail(new Thumbnail(b, image.getWidth(null), icm), true);
            repaint();
        }

        /**
         * Scans the thumbnail's popup menu items in order. The first "load <class>" action whose
         * class instantiates to a Protocol wins, as does the first "vload <name>" action; for
         * example, "vload Bone" yields a VLoadProtocol for "Bone". Failed entries are traced and
         * the scan continues. A missing menu is swallowed by the outer catch, and with no match a
         * DefaultShowProtocol is used. Description, creator and last-modified time are always
         * copied from the thumbnail.
         */
        private Protocol getDefaultProtocol(Thumbnail tn) {
            JPopupMenu menu = tn.getMenu();
            Protocol prot = null;
            try {
                int count = menu.getComponentCount();
                for (int c = 0; c < count; c++) {
                    Component comp = menu.getComponent(c);
                    if (comp instanceof JMenuItem) {
                        String action = ((JMenuItem) comp).getActionCommand();
                        if (action.startsWith("load ")) {
                            try {
                                Object o = Class.forName(action.substring(5)).newInstance();
                                if (o instanceof Protocol) {
                                    prot = (Protocol) o;
                                    break;
                                } else {
                                    NCaseUI.trace("ProtocolWizard", "load protocol[" + action + "]:"
                                            + "Class is not Protocol",
                                            2);
                                }
                            } catch (Exception e) {
                                NCaseUI.trace("ProtocolWizard", "load protocol error[" + action + "]:" + e,
                                        2);
                            }
                        } else if (action.startsWith("vload ")) {
                            try {
                                prot = new VLoadProtocol(action.substring(6));
                                break;
                            } catch (Exception e) {
                                NCaseUI.trace("ProtocolWizard", "vload protocol error[" + action + "]:" + e,
                                        2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            if (prot == null) {
                prot = new DefaultShowProtocol("");
            }
            prot.setDescription(tn.getDescription());
            prot.setCreator(tn.getAuthor());
            prot.setLastModified(tn.lastModified());
            return prot;
        }
    }

    /**
     * Lays the editor toolbar along the right edge and the monitor tabs to its left; every other
     * method delegates to one of the two.
     */
    private static class ProtocolPanel extends JPanel {

        private EditorToolBar etb;
        private MultiMonitorProtocol mmp;
        private final ProtocolWizard wizard;

        public ProtocolPanel(ProtocolWizard wizard, ActionListener exitListener) {
            this.wizard = wizard;
            setLayout(null);
            // The toolbar is built first because the monitor tabs need it, and it gets the tabs
            // back through setProtocol before any monitor-count change can reach itemStateChanged.
            etb = new EditorToolBar(wizard, exitListener);
            add(etb);
            mmp = new MultiMonitorProtocol(wizard,
                    "Protocol Editor", etb);
            etb.setProtocol(mmp); // used to set the editable monitors
            add(mmp);
        }

        public void doLayout() {
            Dimension d = getSize();
            int TX = etb.getPreferredWidth();
            // A 796-pixel-wide panel with a 150-pixel toolbar puts the toolbar at x 642 and gives
            // the tabs 638 pixels, leaving a 4-pixel gap.
            etb.setBounds(d.width - (TX + 4), 0, TX, d.height);
            mmp.setBounds(0, 0, d.width - (TX + 8), d.height);
        }

        public void setProtocol(Protocol prot, QueryListModel qlm,
                String itemName, HeaderFileLoader hfl) {
            // Loads the protocol into the tabs, then mirrors its extras flag on the toolbar
            // checkbox.
            mmp.setProtocol(prot, qlm, itemName, hfl);
            etb.setExtrasSelected(prot.showExtras());
        }

        public int getToolbarWidth() {
            return etb.getPreferredWidth();
        }

        public void setThumbnail(Thumbnail tn) {
            etb.setThumbnail(tn);
        }

        public Thumbnail getThumbnail() {
            return etb.getThumbnail();
        }

        /**
         * Overrides Component.getName to return the protocol name; doSave uses it when the name
         * field is blank.
         */
        public String getName() {
            return mmp.getName();
        }

        public Hdr getScreenFormats(String prefix) {
            return mmp.getScreenFormats(prefix);
        }

        public void addIconSelectionListener(IconSelectionListener l) {
            mmp.addIconSelectionListener(l);
        }

        public boolean extrasSelected() {
            return etb.extrasSelected();
        }
    }

    /**
     * Tracks which monitor and page the user is editing through setCurrentSelection, and turns its
     * buttons and the page-title field into page operations on that monitor. smp stays null until
     * the first selection arrives, and actionPerformed ignores commands until then.
     */
    private static class EditorToolBar extends JPanel implements ActionListener, DocumentListener,
            ItemListener {

        // monitor controls
        private JComboBox numMonitors;
        private JTextField title;

        // monitor page controls
        private JTextField pageTitle;
        private JLabel activate;
        private JButton addAfter;
        private JButton addBefore;
        private JButton deleteCurrent;

        private TvModeControls tmc;

        private JCheckBox showReports;

        private JCheckBox showExtras;

        private MultiMonitorProtocol mmp;
        private SingleMonitorProtocol smp;
        /**
         * Zero-based monitor index of the current selection; the title field shows it plus one.
         */
        private int monitorNum;
        /**
         * Zero-based page index within smp that page-title edits and page commands act on; only
         * setCurrentSelection updates it.
         */
        private int pageNum;
        private Thumbnail thumb;
        private JButton save;
        private JButton publish;
        private final ProtocolWizard wizard;

        public EditorToolBar(ProtocolWizard wizard, ActionListener al) {
            this.wizard = wizard;
            setLayout(null);

            activate = new JLabel(NCaseUI.getTranslation("Activate") + ":");
            activate.setBackground(getBackground());
            add(activate);

            // Three choices, so the selected index plus one is the number of monitors to enable.
            String[] monitors = {"1 Monitor", "2 Monitors", "3 Monitors"};
            numMonitors = new JComboBox(monitors);
            numMonitors.addItemListener(this);
            add(numMonitors);

            title = new JTextField(" Monitor 1, ");
            title.setBackground(getBackground());
            title.setEditable(false);
            add(title);
            pageTitle = new JTextField("Page 1");
            pageTitle.setBackground(getBackground());
            pageTitle.setEditable(false);
            // Edits of the page title are written straight into smp through updatePageTitle.
            pageTitle.getDocument().addDocumentListener(this);
            add(pageTitle);
            addAfter = new JButton("Add Page After..");
            // Starts disabled like Delete; both are re-evaluated from the final-page rule once a
            // selection exists.
            addAfter.setEnabled(false);
            addAfter.setActionCommand("addafter");
            addAfter.addActionListener(this);
            add(addAfter);
            addBefore = new JButton("Add Page Before..");
            addBefore.setActionCommand("addbefore");
            addBefore.addActionListener(this);
            add(addBefore);
            deleteCurrent = new JButton("Delete Page");
            deleteCurrent.setEnabled(false);
            deleteCurrent.setActionCommand("del");
            deleteCurrent.addActionListener(this);
            add(deleteCurrent);

            tmc = new TvModeControls(this, true);
            tmc.setBackground(getBackground());
            tmc.setBorder(null);
            tmc.setHandlesEnabled(false); // ensure invisible
            tmc.setLeftMargin(2);
            add(tmc);

            showReports = new JCheckBox("Show Reports");
            showReports.setActionCommand("reports");
            showReports.setBackground(getBackground());
            // Reports and extras both start checked; setCurrentSelection later mirrors the
            // monitor's report state and setExtrasSelected the protocol's extras flag.
            showReports.setSelected(true);
            showReports.addActionListener(this);
            add(showReports);

            showExtras = new JCheckBox("Show Extras");
            showExtras.setActionCommand("extras");
            showExtras.setBackground(getBackground());
            showExtras.setSelected(true);
            showExtras.addActionListener(this);
            add(showExtras);

            save = new JButton("Save Protocol");
            save.setActionCommand("save");
            // Save goes to the listener passed in, which is ProtocolMatcher, where it runs doSave.
            save.addActionListener(al);
            add(save);

            publish = new JButton("Publish Protocol");
            publish.setActionCommand("publish");
            publish.addActionListener(this);
            publish.setEnabled(false);
            add(publish);

        }

        public void removeUpdate(DocumentEvent e) {
            updatePageTitle();
        }

        public void insertUpdate(DocumentEvent e) {
            updatePageTitle();
        }

        public void changedUpdate(DocumentEvent e) {
            updatePageTitle();
        }

        /**
         * Skips the write when the field already shows the page's title. setText in
         * setCurrentSelection can fire a removal with empty text and then an insertion, so the new
         * page briefly gets an empty title before its own title is written back.
         */
        private void updatePageTitle() {
            String t = smp.getPageTitle(pageNum);
            String newT = pageTitle.getText();
            if (newT.equals(t)) {
                return;
            }
            smp.setPageTitle(pageNum, newT);
        }

        // monitors to edit
        public void itemStateChanged(ItemEvent ie) {
            // A combo box change fires DESELECTED for the old item and SELECTED for the new one;
            // only the latter is acted on.
            if (ie.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            // Index 1 ("2 Monitors") enables two monitor tabs.
            int num = numMonitors.getSelectedIndex() + 1;
            mmp.setEditableMonitors(num);
        }

        /**
         * Converts a monitor count to a combo index, clamping counts below 1 to index 0. The
         * equality check matters: if a protocol defines 2 monitors while index 0 is shown,
         * setSelectedIndex(1) fires itemStateChanged and setEditableMonitors(2) runs again. Its
         * own call back here then finds index 1 already selected and stops.
         */
        public void setMonitors(int num) {
            num = num - 1;
            if (num < 0) {
                num = 0;
            }
            if (numMonitors.getSelectedIndex() != num) {
                numMonitors.setSelectedIndex(num);
            }
        }

        // monitor, monitor page data
        // #s written with + 1 to look right        
        public void setCurrentSelection(SingleMonitorProtocol smp, int monitorNum,
                int page) {
            this.monitorNum = monitorNum;
            this.pageNum = page;
            this.smp = smp;
            title.setText(" Monitor " + (monitorNum + 1) + ",");
            pageTitle.setText(smp.getPageTitle(page));
            boolean finalPage = page == smp.getNumPages() - 1;
            pageTitle.setEditable(!finalPage);
            deleteCurrent.setEnabled(!finalPage);
            addAfter.setEnabled(!finalPage);
            showReports.setSelected(smp.reportsEnabled());
        }

        /**
         * Must be set before the user changes the monitor count, since itemStateChanged forwards
         * straight to it.
         */
        public void setProtocol(MultiMonitorProtocol mmp) {
            this.mmp = mmp;
        }

        /**
         * Puts the monitor combo box in the top-right corner with its label to the left, stacks
         * the page controls, TvModeControls and checkboxes below, and anchors Save and Publish to
         * the bottom. With a 483-pixel height and 26-pixel buttons, Publish sits at y 457 and Save
         * at y 427.
         */
        public void doLayout() {
            Dimension d = getSize();
            // INSET
            int X = 2;
            int Y = 4;
            Dimension pref = numMonitors.getPreferredSize();
            numMonitors.setBounds(d.width - (pref.width + X), Y, pref.width,
                    pref.height);
            Dimension actPref = activate.getPreferredSize();
            activate.setBounds(d.width - (pref.width + 6 + actPref.width), Y,
                    pref.width, pref.height);
            Y += 26;
            // title,pageTitle,addBefore,addAfter,deleteCurrent
            Dimension prefT = title.getPreferredSize();
            title.setBounds(X, Y, prefT.width, prefT.height);
            X += (4 + prefT.width); // pageTitle x
            pref = pageTitle.getPreferredSize();
            pageTitle.setBounds(X, Y, d.width - (X + 2), pref.height);
            Y += (4 + pref.height);
            prefT = addBefore.getPreferredSize();
            addBefore.setBounds(2, Y, d.width - (2 + 2), prefT.height);
            Y += (4 + prefT.height);
            prefT = addAfter.getPreferredSize();
            addAfter.setBounds(2, Y, d.width - (2 + 2), prefT.height);
            Y += (4 + prefT.height);
            prefT = deleteCurrent.getPreferredSize();
            deleteCurrent.setBounds(2, Y, d.width - (2 + 2), prefT.height);
            Y += (8 + prefT.height);
            X = 2;

            pref = tmc.getPreferredSize();
            tmc.setBounds(X, Y, pref.width, pref.height);
            Y += 16 + pref.height;

            prefT = showReports.getPreferredSize();
            showReports.setBounds(X, Y, prefT.width, prefT.height);
            Y += 8 + prefT.height;
            prefT = showExtras.getPreferredSize();
            showExtras.setBounds(X, Y, prefT.width, prefT.height);

            pref = publish.getPreferredSize();
            Y = d.height - pref.height;
            publish.setBounds(X, Y, d.width - (X + 2), pref.height);
            Y -= (pref.height + 4);
            pref = save.getPreferredSize();
            save.setBounds(X, Y, d.width - (X + 2), pref.height);
        }

        /**
         * ProtocolMatcher also uses this width to size its bottom button row.
         */
        public int getPreferredWidth() {
            return tmc.getPreferredSize().width; // we're the widest
        }

        /**
         * Applies page commands to the current monitor. sp keeps the page index from before the
         * change. Adding after page p inserts at p+1 and reselects p. Adding before inserts at p,
         * which pushes the original page to p+1, so that index is reselected; on page 1 the
         * original page ends up as page 2. Unknown commands are printed and skip the button
         * update.
         */
        public void actionPerformed(ActionEvent ae) {
            if (smp == null) {
                return;
            }
            String a = ae.getActionCommand();
            int sp = pageNum;
            if ("addafter".equals(a)) {
                smp.addPageAt(pageNum + 1);
                smp.setCurrentPage(sp);
            } else if ("addbefore".equals(a)) {
                smp.addPageAt(pageNum);
                smp.setCurrentPage(sp + 1);
            } else if ("del".equals(a)) {
                smp.removePageAt(pageNum);
            } else if (a.startsWith("screenformat")) {
                SplashPage sp2 = smp.getPage(pageNum);
                if (a.startsWith("screenformat=")) {
                    // "screenformat=<value>" passes the text after '=' to the page; a bare
                    // "screenformat" uses "2*1".
                    a = a.substring("screenformat=".length());
                    sp2.screenFormat(a);
                } else {
                    sp2.screenFormat("2*1");
                }
            } else if (a.startsWith("setmatrix")) {
                SplashPage sp2 = smp.getPage(pageNum);
                if (a.startsWith("setmatrix=")) {
                    // Same pattern for the image matrix: "setmatrix=<value>" passes the value, and
                    // a bare "setmatrix" uses "2*1".
                    a = a.substring("setmatrix=".length());
                    sp2.setImageMatrix(a);
                } else {
                    sp2.setImageMatrix("2*1");
                }
            } else if ("reports".equals(a)) {
                smp.showReports(showReports.isSelected());
            } else {
                System.out.println("Wizard Command is " + a);
                return;
            }
            // if last page, disable buttons especially delete
            boolean finalPage = smp.getCurrentPage() == smp.getNumPages() - 1;
            deleteCurrent.setEnabled(!finalPage);
            addAfter.setEnabled(!finalPage);
        }

        /**
         * Holds the thumbnail that doSave later edits and writes; ProtocolMatcher replaces it
         * whenever the icon changes.
         */
        public void setThumbnail(Thumbnail thumb) {
            this.thumb = thumb;
        }

        public Thumbnail getThumbnail() {
            return thumb;
        }

        public boolean extrasSelected() {
            return showExtras.isSelected();
        }

        public void setExtrasSelected(boolean onOff) {
            showExtras.setSelected(onOff);
        }
    }

    // rows are rules; the rule set is saved as a Hdr
    private static class MatchPanel extends JPanel implements ActionListener, ItemListener,
            DocumentListener, ListSelectionListener {

        private JList fieldList;
        private JScrollPane fieldScroller;
        private JScrollPane rulesScroller;
        private JComboBox matchList;
        private JTextField matchValue;
        private JTable allRules;
        private JLabel title;
        private JLabel binding;
        private JLabel indexLabel;
        private JLabel starComment;
        private JLabel starLabel;
        private JComboBox indexList;
        private MatchModel tm;
        private JButton addB;
        private JButton delB;
        private ActionListener ruleListener;
        private String[] matchTypes;
        private final ProtocolWizard wizard;

        public MatchPanel(ProtocolWizard wizard) {
            this.wizard = wizard;
            // Positions matter: index 3, "Contains at", is the only type that enables the
            // character-position list and appends its position to the rule.
            matchTypes = new String[]{
                        "Equals",
                        "Starts with",
                        "Contains anywhere",
                        "Contains at",
                        "Ends with"
                    };
            setLayout(null);

            title = new JLabel(NCaseUI.getTranslation("This Protocol is Used When") + "...");
            title.setBackground(getBackground());
            add(title);

            // Fixed list of query fields a rule can test.
            String[] ff = {"Study Description", "Study ID", "Study Type", "Study",
                "Accession Number", "Protocol", "Subject", "Sender", "Filename",};
            fieldList = new JList(ff);
            fieldList.addListSelectionListener(this);
            fieldScroller = new JScrollPane(fieldList);
            add(fieldScroller);

            matchList = new JComboBox(matchTypes);
            matchList.addItemListener(this);
            add(matchList);

            indexLabel = new JLabel(
                    NCaseUI.getTranslation("Character position") + " :");
            indexLabel.setBackground(getBackground());
            indexLabel.setEnabled(false);
            add(indexLabel);
            // Character positions 0 to 15 for "Contains at" rules.
            String[] indexTypes = new String[16];
            for (int ii = 0; ii < indexTypes.length; ii++) {
                indexTypes[ii] = ii + "";
            }
            indexList = new JComboBox(indexTypes);
            indexList.setEnabled(false);
            add(indexList);

            starComment = new JLabel("* "
                    + NCaseUI.getTranslation("A Protocol Must Have A Name and at Least One Matching Rule"));
            starComment.setBackground(getBackground());
            starComment.setForeground(Color.red);
            starComment.setVisible(false);
            add(starComment);

            // addIsAllowed treats any non-blank text, including this initial prompt, as a usable
            // value.
            matchValue = new JTextField(NCaseUI.getTranslation("Value here"));
            matchValue.getDocument().addDocumentListener(this);
            add(matchValue);

            binding = new JLabel(
                    NCaseUI.getTranslation("The current rule set for this protocol is")
                    + "...");
            binding.setBackground(getBackground());
            add(binding);

            starLabel = new JLabel("*");
            starLabel.setBackground(getBackground());
            starLabel.setForeground(Color.red);
            starLabel.setVisible(false);
            add(starLabel);

            addB = new JButton("Add");
            addB.setActionCommand("addrule");
            addB.setBackground(getBackground());
            addB.addActionListener(this);
            addB.setEnabled(false);
            add(addB);

            delB = new JButton("Delete");
            delB.setActionCommand("delrule");
            delB.setBackground(getBackground());
            delB.addActionListener(this);
            delB.setEnabled(false);
            add(delB);

            allRules = new JTable();
            // MatchModel is an inner class of the wizard, so it can only be created through a
            // wizard instance, which is why the wizard reference is passed down.
            tm = wizard.new MatchModel();
            allRules.setModel(tm);
            allRules.setBackground(Color.white);
            allRules.setRowHeight(20);
            // Single selection keeps delete to one row, matching delRule's single index.
            allRules.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            allRules.getSelectionModel().addListSelectionListener(this);
            rulesScroller = new JScrollPane(allRules);
            add(rulesScroller);

        }

        /**
         * Holds one listener; a later call replaces the earlier one.
         */
        public void addRuleListener(ActionListener al) {
            ruleListener = al;
        }

        public void setStarCommentVisible(boolean tf) {
            starComment.setVisible(tf);
            starLabel.setVisible(tf);
        }

        /**
         * Adding needs a selected field. For "Contains at" the position is appended to the type,
         * so field "Study ID", position 4 and value "abc" give "[Study ID][n][Contains at 4]=abc".
         * Delete uses the selected table row. Every event, including no-ops, is then forwarded so
         * ProtocolMatcher re-checks Next.
         */
        public void actionPerformed(ActionEvent ae) {
            String a = ae.getActionCommand();
            if ("addrule".equals(a)) {
                Object o = fieldList.getSelectedValue();
                if (o == null) {
                    return;
                }
                String v = (String) o;
                String q = (String) matchList.getSelectedItem();
                if (matchList.getSelectedIndex() == 3) {
                    q += " " + indexList.getSelectedIndex();
                }
                // pass it into protocol
                tm.addRule(v, q, matchValue.getText());
            } else if ("delrule".equals(a)) {
                tm.delRule(allRules.getSelectedRow());
            }
            if (ruleListener != null) {
                ruleListener.actionPerformed(ae);
            }
        }

        public void itemStateChanged(ItemEvent ie) {
            // Runs on both select and deselect events; the state is recomputed from the current
            // index each time.
            indexLabel.setEnabled(matchList.getSelectedIndex() == 3);
            indexList.setEnabled(matchList.getSelectedIndex() == 3);
        }

        /**
         * Shared by the field list and the rule table: the field selection gates Add, and the
         * table selection gates Delete.
         */
        public void valueChanged(ListSelectionEvent e) {
            addIsAllowed();
            delB.setEnabled(allRules.getSelectedRow() >= 0);
        }

        public void removeUpdate(DocumentEvent e) {
            addIsAllowed();
        }

        public void insertUpdate(DocumentEvent e) {
            addIsAllowed();
        }

        public void changedUpdate(DocumentEvent e) {
            addIsAllowed();
        }

        /**
         * Add is allowed only with non-blank value text and a selected query field.
         */
        private boolean addIsAllowed() {
            String protName = matchValue.getText();
            boolean otc = protName != null && protName.trim().length() > 0
                    && fieldList.getSelectedIndex() >= 0;
            addB.setEnabled(otc);
            return otc;
        }

        /**
         * Splits the width into three columns for field list, match type and value, and the height
         * into a top half of controls and a bottom half for the rule table. An 800-pixel-wide
         * frame gives a 796-pixel panel, so ColWi is 260: the field list at x 8, the type at x 268
         * and the value at x 528, each 252 to 260 pixels wide.
         */
        public void doLayout() {
            Dimension d = getSize();
            int X = 8;
            int Y = 4;
            int ColWi = (d.width - (X + X)) / 3;
            int HMar = 8;
            Dimension prefTitle = title.getPreferredSize();
            title.setBounds(X + 4, Y, prefTitle.width, prefTitle.height);
            Dimension prefAdd = addB.getPreferredSize();
            // Height of the field list: half the panel less the title, an Add button height and 16
            // pixels, so the buttons fit above the midline.
            int PCH = (d.height / 2) - ((prefTitle.height + prefAdd.height + 16));
            int ListY = prefTitle.height + 8;
            int PCListH = 28;
            int listH = matchList.getPreferredSize().height;
            // field panel
            fieldScroller.setBounds(X, ListY, ColWi - 8, PCH);
            matchList.setBounds(X + ColWi, ListY, ColWi - 8, listH);
            Dimension pref = starComment.getPreferredSize();
            // The star comment sits three combo-box heights below the top of the middle column,
            // under the position controls.
            starComment.setBounds(X + ColWi, ListY + (listH * 3) + 8,
                    pref.width, pref.height);
            pref = indexList.getPreferredSize();
            Dimension prefIL = indexLabel.getPreferredSize();
            int V2X = 2 * ColWi;
            // The position combo box is right-aligned to the end of the middle column, with its
            // label just to its left.
            indexList.setBounds(V2X - pref.width, ListY + listH + 4,
                    pref.width, pref.height);
            indexLabel.setBounds(V2X - (pref.width + prefIL.width + 6),
                    ListY + listH + 6, prefIL.width, prefIL.height);

            matchValue.setBounds(X + (ColWi * 2), ListY, d.width
                    - (X + (ColWi * 2) + X), listH);

            // Add sits at the right margin below the lists, with Delete 16 pixels further left.
            int BX = (d.width - (X + prefAdd.width));
            int BY = ListY + PCH + 4;
            pref = binding.getPreferredSize();
            binding.setBounds(X + 4, (d.height / 2) - (pref.height + 2),
                    pref.width, pref.height);
            pref = starLabel.getPreferredSize();
            starLabel.setBounds(X + 4 - pref.width, (d.height / 2)
                    - (binding.getPreferredSize().height + (pref.height / 2) + 2),
                    pref.width, pref.height);

            addB.setBounds(BX, BY, prefAdd.width, prefAdd.height);
            BX -= (16 + prefAdd.width);
            pref = delB.getPreferredSize();
            delB.setBounds(BX, BY, pref.width, pref.height);

            // The rule table fills the lower half, less an 8-pixel bottom margin.
            Y = (d.height / 2);
            BX = (d.width - (X + X));
            rulesScroller.setBounds(X, Y,
                    BX, (d.height / 2) - HMar);
        }

        /**
         * Returns a fresh Hdr on every call, so doSave can add keys without touching the table.
         */
        public Hdr getMatchingRules() {
            return tm.getRuleSet();
        }

        public int getNumRules() {
            // The rule count used by ProtocolMatcher to decide whether Next is allowed.
            return tm.getRowCount();
        }

        /**
         * Replaces the table with the thumbnail's rules, reading name[0], name[1] and so on up to
         * the first missing index, so entries after a gap are ignored. Plain values are wrapped:
         * name[0]="bone" becomes "[*][0][Contains anywhere]=bone" and shows the field "*". A
         * thumbnail without rules leaves the table empty.
         */
        public void setThumbnail(Thumbnail tn) {
            tm.clearAllRules();
            Hdr r = tn.getMatchingRules();
            if (r == null) {
                return;
            }
            for (int ii = 0;; ii++) {
                String name = r.getString("name", ii);
                if (name == null) {
                    return;
                }
                if (!name.startsWith("[")) {
                    name = "[*][" + ii + "][" + "Contains anywhere" + "]=" + name;
                }
                tm.addRule(name);
            }
        }
    }

    /**
     * Read-only table model over an array of rule strings. After every change the strings are
     * re-parsed into parallel field, type and value arrays, and all listeners receive one
     * whole-table event.
     */
    private class MatchModel implements TableModel {

        /**
         * Registered table listeners; adding the same listener twice is ignored.
         */
        private Vector listeners = new Vector();
        private String[] columns = {"Query Field", "If", "Value"};
        private String[] rules = new String[0];
        /**
         * Parsed columns, reallocated by refreshTableData to the same length as rules.
         */
        private String[] rule, field, matchType, value;

        public MatchModel() {
            this.initTableData();
        }

        public void addTableModelListener(TableModelListener l) {
            if (!listeners.contains(l)) {
                listeners.addElement(l);
            }
        }

        public void removeTableModelListener(TableModelListener l) {
            listeners.removeElement(l);
        }

        /**
         * All three columns report String.
         */
        public Class getColumnClass(int c) {
            try {
                return Class.forName("java.lang.String");
            } catch (Exception e) {
                return null;
            }
        }

        public int getColumnCount() {
            return columns.length;
        }

        /**
         * An out-of-range column gets the name "Column c" instead of an exception.
         */
        public String getColumnName(int c) {
            try {
                return columns[c];
            } catch (Exception e) {
                return "Column " + c;
            }
        }

        public int getRowCount() {
            return rules.length;
        }

        private void initTableData() {
            // parse rules
            refreshTableData();
        }

        // rules have the form [field][n][matchType]=value
        private void refreshTableData() {
            // For "[Study ID][1][Equals]=abc": q1 is 9, so the field is "Study ID". The next ']'
            // after index 11 is at 12, so q2 is 14 and q2b is 20, giving "Equals". The value
            // starts at 22, after "]=", giving "abc". A stored rule without three bracket groups
            // and '=' makes substring throw.
            rule = new String[rules.length];
            field = new String[rules.length];
            matchType = new String[rules.length];
            value = new String[rules.length];
            for (int ii = 0; ii < rules.length; ii++) {
                int q1 = rules[ii].indexOf("]");
                field[ii] = rules[ii].substring(1, q1);
                int q2 = rules[ii].indexOf("]", q1 + 2) + 2;
                int q2b = rules[ii].indexOf("]", q2);
                matchType[ii] = rules[ii].substring(q2, q2b);
                value[ii] = rules[ii].substring(q2b + 2);
            }
        }

        /**
         * Column 0 is the field, 1 the match type and 2 the value; an out-of-range row or column
         * yields the string "null".
         */
        public Object getValueAt(int r, int c) {
            try {
                if (c == 0) {
                    try {
                        return field[r];
                    } catch (Exception e) {
                        return "null";
                    }
                }
                if (c == 1) {
                    try {
                        return matchType[r];
                    } catch (Exception e) {
                        return "null";
                    }
                }
                if (c == 2) {
                    try {
                        return value[r];
                    } catch (Exception e) {
                        return "null";
                    }
                }
            } catch (Exception e) {
                return "null";
            }
            return "null";
        }

        public void flush() {
        }

        public void setValueAt(Object o, int r, int c) {
        }

        /**
         * Cells are never editable, so setValueAt is not called by the table.
         */
        public boolean isCellEditable(int r, int c) {
            return false;
        }

        /**
         * Compacts the kept rows in place, preserving their order, then trims the array: rules A,
         * B, C with rows {1} leave A, C. Indexes not present are ignored, and listing one twice is
         * harmless.
         */
        public synchronized void deleteRows(int[] rows) {
            int count = rules.length;
            int other = 0;
            // keep the rows not listed
            for (int ii = 0; ii < count; ii++) {
                boolean doKeep = true;
                for (int jj = 0; jj < rows.length; jj++) {
                    if (rows[jj] == ii) {
                        doKeep = false;
                        break;
                    }
                }
                if (doKeep) {
                    rules[other++] = rules[ii];
                }
            }
            if (other != count) {
                String[] newRules = new String[other];
                System.arraycopy(rules, 0, newRules, 0, other);
                rules = newRules;
            }
            refreshTableData();
            fireModelUpdated();
        }

        /**
         * A negative number, as from a table with no selection, deletes nothing.
         */
        public void delRule(int number) {
            if (number < 0) {
                return;
            }
            int[] rules = new int[1];
            rules[0] = number;
            deleteRows(rules);
        }

        /**
         * Rule numbers can repeat after deletions: with [X][0] and [X][1] stored, deleting the
         * first and adding X counts one match and produces a second [X][1].
         */
        public void addRule(String v, String q, String value) {
            int count = 0;
            if (rules != null) {
                for (int ii = 0; ii < rules.length; ii++) {
                    if (rules[ii].startsWith("[" + v + "]")) {
                        count++;
                    }
                }
            }
            // n is the number of rules already stored whose first bracketed field is exactly v.
            // Adding "Study ID" when one such rule exists gives "[Study
            // ID][1][Equals]=abc".
            addRule("[" + v + "][" + count + "][" + q + "]=" + value);
        }

        /**
         * Appends the definition as the last row by copying into an array one longer, then
         * re-parses and notifies.
         */
        public void addRule(String ruleDef) {
            if (rules == null || rules.length == 0) {
                rules = new String[1];
            } else {
                String[] newRules = new String[rules.length + 1];
                System.arraycopy(rules, 0, newRules, 0, rules.length);
                rules = newRules;
            }
            rules[rules.length - 1] = ruleDef;
            refreshTableData();
            fireModelUpdated();
        }

        /**
         * Empties the table and notifies listeners; MatchPanel.setThumbnail calls it before
         * loading a thumbnail's rules.
         */
        public void clearAllRules() {
            rules = new String[0];
            refreshTableData();
            fireModelUpdated();
        }

        /**
         * Keys name[0] to name[n-1] follow the table order, which is the layout
         * MatchPanel.setThumbnail reads back.
         */
        public Hdr getRuleSet() {
            Hdr h = new Hdr();
            if (rules != null) {
                for (int ii = 0; ii < rules.length; ii++) {
                    h.put("name[" + ii + "]", rules[ii]);
                }
            }
            return h;
        }

        // notify tables that match controls are updated
        private void fireModelUpdated() {
            flush();
            // One TableModelEvent on the whole model tells each JTable that any row may have
            // changed.
            TableModelEvent tme = new TableModelEvent(this);
            for (int ii = 0; ii < listeners.size(); ii++) {
                ((TableModelListener) listeners.elementAt(ii)).tableChanged(tme);
            }
        }

        /**
         * Table model of forwarding rules.
         */
        private class ForwardingRules implements TableModel {

            private Hdr props;
            private Vector listeners = new Vector();
            /**
             * Column 6, "Active", is the only Boolean and the only editable column.
             */
            private String[] columns = {"When", "AE", "Send As", "To", "At", "Z",
                "Active"};
            private String[] rules = new String[0];
            /**
             * Parsed parts of each rule string "AE[.[when]]=rule/alias/to/at/compress/active";
             * each array has one slot per rule.
             */
            private String[] rule, ae, alias, to, when, at, compress;
            private Boolean[] active;

            public ForwardingRules(Hdr props) {
                this.props = props;
                this.initTableData();
            }

            public void addTableModelListener(TableModelListener l) {
                if (!listeners.contains(l)) {
                    listeners.addElement(l);
                }
            }

            public void removeTableModelListener(TableModelListener l) {
                listeners.removeElement(l);
            }

            public Class getColumnClass(int c) {
                if (c == 6) {
                    try {
                        return Class.forName("java.lang.Boolean");
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    try {
                        return Class.forName("java.lang.String");
                    } catch (Exception e) {
                        return null;
                    }
                }
            }

            public int getColumnCount() {
                return columns.length;
            }

            public String getColumnName(int c) {
                try {
                    return columns[c];
                } catch (Exception e) {
                    return "Column " + c;
                }
            }

            public int getRowCount() {
                return rules.length;
            }

            private void initTableData() {
                // parse rules
                refreshTableData();
            }

            /**
             * For "PACS.[CT]=r1/OUT/host/-/2:1/false": ae becomes "PACS" with when "CT", then rule
             * r1, alias OUT, to host, at "ASAP" because "-" maps to it, compress "2:1" and active
             * false. Missing trailing tokens default to ASAP, "1:1" and true. Fewer than three
             * tokens leaves the later parts null through the swallowed exception. Every rule must
             * contain '=', because the first substring sits outside the try.
             */
            private void refreshTableData() {
                rule = new String[rules.length];
                ae = new String[rules.length];
                when = new String[rules.length];
                alias = new String[rules.length];
                to = new String[rules.length];
                at = new String[rules.length];
                compress = new String[rules.length];
                active = new Boolean[rules.length];
                for (int ii = 0; ii < rules.length; ii++) {
                    int ix = rules[ii].indexOf("=");
                    ae[ii] = rules[ii].substring(0, ix);
                    // "Send" field is Parameterized with .[when_clause]
                    int wc = ae[ii].indexOf(".[");
                    // wc must be above 0, so a ".[" at the very start of the AE is not taken as a
                    // when clause.
                    if (wc > 0) {
                        when[ii] = ae[ii].substring(wc + 2, ae[ii].length() - 1);
                        ae[ii] = ae[ii].substring(0, wc);
                    }
                    try {
                        String tStr = rules[ii].substring(ix + 1);
                        StringTokenizer st = new StringTokenizer(tStr, "/");
                        rule[ii] = st.nextToken();
                        alias[ii] = st.nextToken();
                        to[ii] = st.nextToken();
                        try {
                            at[ii] = st.nextToken();
                            if ("-".equals(at[ii])) {
                                at[ii] = "ASAP";
                            }
                        } catch (Exception e) {
                            at[ii] = "ASAP";
                        }
                        try {
                            compress[ii] = st.nextToken();
                        } catch (Exception e) {
                            compress[ii] = "1:1";
                        }
                        try {
                            active[ii] = new Boolean(st.nextToken());
                        } catch (Exception e) {
                            active[ii] = new Boolean(true);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            /**
             * Column 0 shows the first token after '=', then AE, alias, destination, time,
             * compression and the active flag; anything out of range yields "null".
             */
            public Object getValueAt(int r, int c) {
                try {
                    if (c == 0) {
                        try {
                            return rule[r];
                        } catch (Exception e) {
                            return "null";
                        }
                    }
                    if (c == 1) {
                        try {
                            return ae[r];
                        } catch (Exception e) {
                            return "null";
                        }
                    }
                    if (c == 2) {
                        try {
                            return alias[r];
                        } catch (Exception e) {
                            return "null";
                        }
                    }
                    if (c == 3) {
                        try {
                            return to[r];
                        } catch (Exception e) {
                            return "null";
                        }
                    }
                    if (c == 4) {
                        try {
                            return at[r];
                        } catch (Exception e) {
                            return "null";
                        }
                    }
                    if (c == 5) {
                        try {
                            return compress[r];
                        } catch (Exception e) {
                            return "null";
                        }
                    }
                    if (c == 6) {
                        try {
                            return active[r];
                        } catch (Exception e) {
                            return "null";
                        }
                    }
                } catch (Exception e) {
                    return "null";
                }
                return "null";
            }

            public void flush() {
            }

            /**
             * Updates one parsed field and rebuilds the row's raw string. A time starting with
             * "A", such as "ASAP", is written as "-" so a later parse restores "ASAP". For
             * example, "PACS=r1/OUT/host/-/2:1/true" with active set to "false" becomes
             * "PACS=r1/OUT/host/-/2:1/false". There is no refresh or event, since the arrays
             * already hold the new value.
             */
            public void setValueAt(Object o, int r, int c) {
                String a2 = "-";
                try {
                    a2 = at[r];
                    if (a2.startsWith("A")) {
                        a2 = "-";
                    }
                } catch (Exception e) {
                }
                if (c == 0) {
                    try {
                        rule[r] = o.toString();
                    } catch (Exception e) {
                    }
                } else if (c == 1) {
                    try {
                        ae[r] = o.toString();
                    } catch (Exception e) {
                    }
                } else if (c == 2) {
                    try {
                        alias[r] = o.toString();
                    } catch (Exception e) {
                    }
                } else if (c == 3) {
                    try {
                        to[r] = o.toString();
                    } catch (Exception e) {
                    }
                } else if (c == 4) {
                    String t = o.toString();
                    a2 = t;
                    try {
                        if ("-".equals(t)) {
                            at[r] = "ASAP";
                        } else {
                            at[r] = t;
                            if (t.startsWith("A")) { // "A*" is written as "-"
                                a2 = "-";
                            }
                        }
                    } catch (Exception e) {
                    }
                } else if (c == 5) {
                    try {
                        compress[r] = o.toString();
                    } catch (Exception e) {
                    }
                } else if (c == 6) {
                    try {
                        active[r] = new Boolean(o.toString());
                    } catch (Exception e) {
                    }
                }
                try {
                    rules[r] = ae[r] + "=" + rule[r] + "/" + alias[r] + "/"
                            + to[r] + "/" + a2 + "/" + compress[r] + "/" + active[r];
                } catch (Exception e) {
                }
            }

            /**
             * Only the active flag can be toggled from the table.
             */
            public boolean isCellEditable(int r, int c) {
                if (c == 6) {
                    return true;
                }
                return false;
            }

            /**
             * Same compaction as MatchModel.deleteRows, followed by a re-parse and a whole-table
             * event.
             */
            public synchronized void deleteRows(int[] rows) {
                int count = rules.length;
                int other = 0;
                // keep the rows not listed
                for (int ii = 0; ii < count; ii++) {
                    boolean doKeep = true;
                    for (int jj = 0; jj < rows.length; jj++) {
                        if (rows[jj] == ii) {
                            doKeep = false;
                            break;
                        }
                    }
                    if (doKeep) {
                        rules[other++] = rules[ii];
                    }
                }
                if (other != count) {
                    String[] newRules = new String[other];
                    System.arraycopy(rules, 0, newRules, 0, other);
                    rules = newRules;
                }
                refreshTableData();
                flush();
                fireModelUpdated();
            }

            /**
             * Looks up an existing row by the text before the first '=', case-insensitively. A
             * match keeps its stored AE part (including any when clause) and its last "/field",
             * and takes the middle from the new definition: stored "PACS=r1/OUT/host/-/1:1/false"
             * plus "pacs=r2/IN/h2/-/2:1/true" gives "PACS=r2/IN/h2/-/2:1/false". Otherwise the
             * definition is appended. The row index is returned.
             */
            public int addNewRule(String ruleDef) {
                // look for an existing rule with the same AE
                int idx = indexOfRule(ruleDef.substring(0, ruleDef.indexOf("=")));
                if (idx >= 0) {
                    // replace the middle, keeping the AE and the last field
                    String s1 = rules[idx].substring(0, rules[idx].indexOf("="));
                    String s2 = rules[idx].substring(rules[idx].lastIndexOf("/"));
                    rules[idx] = s1
                            + ruleDef.substring(ruleDef.indexOf("="), ruleDef.lastIndexOf("/"))
                            + s2;
                } else {
                    String[] newRules = new String[rules.length + 1];
                    System.arraycopy(rules, 0, newRules, 0, rules.length);
                    newRules[rules.length] = ruleDef;
                    idx = rules.length;
                    rules = newRules;
                }
                refreshTableData();
                flush();
                fireModelUpdated();
                return idx;
            }

            /**
             * Compares against the parsed AE names, which have any when clause removed, and
             * returns the first case-insensitive match or -1.
             */
            public int indexOfRule(String forSite) {
                for (int ii = 0; ii < ae.length; ii++) {
                    if (ae[ii].equalsIgnoreCase(forSite)) {
                        return ii;
                    }
                }
                return -1;
            }

            /**
             * Strips any existing when clause from the row's AE, then appends ".[when]" for
             * non-blank text or leaves the bare AE for null or blank; "PACS" with "CT" becomes
             * "PACS.[CT]". The raw string is rebuilt from the parsed parts, then re-parsed and
             * announced.
             */
            public void setIfRules(int row, String when) {
                String ae2 = ae[row];
                int idx = ae2.indexOf(".[");
                if (idx > 0) {
                    ae2 = ae2.substring(0, idx);
                }
                if (when != null && when.trim().length() > 0) {
                    ae[row] = ae2 + ".[" + when + "]";
                } else {
                    ae[row] = ae2;
                }
                this.rules[row] = ae[row] + "=" + rule[row] + "/" + alias[row]
                        + "/" + to[row] + "/" + at[row] + "/" + compress[row] + "/"
                        + active[row];
                refreshTableData();
                flush();
                fireModelUpdated();
            }

            /**
             * Returns the stored raw rule string.
             */
            public String getRule(int index) {
                return rules[index];
            }

            // notify tables that match controls are updated
            private void fireModelUpdated() {
                flush();
                TableModelEvent tme = new TableModelEvent(this);
                for (int ii = 0; ii < listeners.size(); ii++) {
                    ((TableModelListener) listeners.elementAt(ii)).tableChanged(tme);
                }
            }
        }
    }

    /**
     * Callback through which the editor hands an image rendered from a display cell to
     * ProtocolMatcher as the new protocol icon.
     */
    private interface IconSelectionListener {

        public void iconSelected(Image im);
    }

    /**
     * Shows one tab per possible monitor, each a SingleMonitorProtocol. Only the first n tabs are
     * enabled, as set through setEditableMonitors. It builds the right-click menu for images shown
     * in the pages (move to another page, use as icon, the TvSet's own image items) and the
     * per-page "Send to Monitor" menus. It also feeds loaded data files to the current
     * ProtocolManager. Tab selection changes keep the toolbar's current monitor and page in step.
     */
    private static class MultiMonitorProtocol extends JTabbedPane implements TvMenuGenerator,
            ActionListener, DisplayPageListener, TabbedMenuPaneListener,
            Runnable, DataFileListener, ChangeListener {

        /**
         * Filled once in the constructor; setProtocol later replaces the tab components, and all
         * other methods read the tabs through getComponentAt.
         */
        private SingleMonitorProtocol[] monitors;

        private EditorToolBar tools;
        private Protocol protocol;

        private IconSelectionListener isl;
        /**
         * Replaced in setProtocol; run hands loaded data files to it.
         */
        private ProtocolManager pm;
        /**
         * Files waiting to be handed to pm; set on the event thread just before run and cleared
         * afterwards.
         */
        private DataFile[] dataFiles;
        private final ProtocolWizard wizard;

        /**
         * Builds placeholder tabs from a ProtocolManager with no protocol and enables only the
         * first; setProtocol replaces their contents.
         */
        public MultiMonitorProtocol(ProtocolWizard wizard, String name,
                EditorToolBar et) {
            this.wizard = wizard;
            tools = et;
            monitors = new SingleMonitorProtocol[wizard.MAX_MONITORS];
            ImageIcon splash = NCaseUI.getIcon("rearrange.gif");
            pm = new ProtocolManager(null);
            for (int ii = 0; ii < monitors.length; ii++) {
                ProtocolManager spm = pm.getSingleMonitorInstance(ii);
                spm.addPageSelectionListener(this);
                spm.addDisplayPageListener(this);
                monitors[ii] = new SingleMonitorProtocol(wizard, spm, ii);
                addTab("Monitor " + (ii + 1), splash, monitors[ii]);
                if (ii > 0) {
                    setEnabledAt(ii, false);
                }
            }
            addChangeListener(this); // keeps 'tools' in sync with selection
        }

        // enables the first n monitor tabs; pages of the disabled monitors
        // are moved onto the last enabled one
        public void setEditableMonitors(int n) {
            // n must be between 1 and monitors.length
            int count = getTabCount();
            // Tabs 0 to n-1 are enabled. A monitor after the first that has no pages gets an
            // "Extra Items" page. Each enabled tab at or beyond n is disabled, and its pages,
            // except its last, move onto the last enabled monitor in front of that monitor's final
            // page. The non-empty data files on its last page move onto that final page, which
            // then gets the splash icon.
            SingleMonitorProtocol last = null;
            int sel = getSelectedIndex();
            // enable 0..(n-1) inc, disabling otherwise
            for (int ii = 0; ii < n; ii++) {
                if (ii == count) {
                    break;
                }
                SingleMonitorProtocol sm = (SingleMonitorProtocol) getComponentAt(ii);
                if (sm == null) {
                    setEnabledAt(ii, false);
                    if (ii == sel) {
                        sel = 0;
                        setSelectedIndex(sel);
                    }
                } else {
                    // Monitor 0 is never given the "Extra Items" page here.
                    if (ii > 0 && sm.getNumPages() < 1) {
                        sm.addPageAt(0);
                        sm.setPageTitle(0, NCaseUI.getTranslation("Extra Items"));
                    }
                    setEnabledAt(ii, true);
                    last = sm;
                }
            }
            for (int ii = n; ii < count; ii++) {
                if (!isEnabledAt(ii)) {
                    continue;
                }
                setEnabledAt(ii, false);
                if (last == null) {
                    continue;
                }
                // move the pages onto the last enabled monitor
                int dp = last.getNumPages() - 1;
                SingleMonitorProtocol sm = (SingleMonitorProtocol) getComponentAt(ii);
                if (sm == null) {
                    continue;
                }
                for (int m = sm.getNumPages() - 2; m >= 0; m--) {
                    SplashPage splash = sm.getPage(m);
                    String title = sm.getPageTitle(m);
                    Icon icon = sm.getPageIcon(m);
                    sm.removePageAt(m, false);
                    last.addPageAt(dp, splash, icon, title);
                }
                // splash's dataset is Vector of DataFile
                boolean didTransfer = false;
                SplashPage sp = sm.getPage(0);
                if (sp != null) {
                    Object o = sp.getPageData(0);
                    if (o != null && o instanceof Vector) {
                        Vector v = (Vector) o;
                        int ll = last.getNumPages() - 1;
                        SplashPage sp2 = last.getPage(ll);
                        for (int jj = 0; jj < v.size(); jj++) {
                            DataFile df = (DataFile) v.elementAt(jj);
                            if (!(df instanceof EmptyDataFile)) {
                                didTransfer = true;
                                sp2.addDataFile(df);
                            }
                        }
                        // The source page's data set is emptied whether or not any file was moved.
                        sp.setDataSet(new Vector()); // no elements...
                        if (didTransfer) {
                            last.setPageIcon(ll, NCaseUI.getIcon("splash.gif"));
                        }
                    }
                }
            }
            if (sel >= n) { // would no longer see it
                sel = n - 1;
                setSelectedIndex(sel);
            }
            // Keeps the combo box in step; see setMonitors for how this avoids looping back here.
            tools.setMonitors(n);
            makeCurrentTabMenu();
        }

        public void addIconSelectionListener(IconSelectionListener l) {
            isl = l;
        }

        /**
         * Replaces every tab with a fresh monitor built from a new ProtocolManager for this
         * protocol, then enables the protocol's monitor count. Tabs still enabled from a previous
         * item are disabled through setEditableMonitors, which moves their fresh pages onto the
         * last enabled monitor. The data listener is registered before the loader starts, so no
         * update is missed.
         */
        public void setProtocol(Protocol p, QueryListModel qlm, String iname,
                HeaderFileLoader hfl) {
            protocol = p;
            protocol.addExtrasPage();
            pm = new ProtocolManager(p, this);

            for (int ii = 0; ii < wizard.MAX_MONITORS; ii++) {
                ProtocolManager spm = pm.getSingleMonitorInstance(ii);
                spm.addPageSelectionListener(this);
                spm.addDisplayPageListener(this);
                setComponentAt(ii, new SingleMonitorProtocol(wizard, spm, ii));
            }

            // passes setMonitors to toolbar
            int mCount = p.getNumDefinedMonitors();
            setEditableMonitors(mCount);

            hfl.addDataFileListener(this);
            hfl.start();
        }

        /**
         * Runs on the event thread when scheduled by dataUpdate; it passes the pending files to
         * the protocol manager and drops the reference.
         */
        public void run() {
            Thread.currentThread().setName("ProtocolWizard-protocol loader");
            pm.setDataFiles(dataFiles);
            dataFiles = null;
        }

        /**
         * Event id 5 is ignored silently, and any id other than 0 is printed and ignored. For id 0
         * with a Vector payload, the files are copied into an array on the calling thread and
         * handed to run through invokeLater, so the protocol manager is only touched on the event
         * thread.
         */
        public void dataUpdate(DataFileEvent e) {
            if (e.eventId == 5) {
                return;
            }
            if (e.eventId != 0) {
                System.out.println("ProtocolWizard.dataUpdate unexpected = " + e.eventId);
                return;
            } else if (!(e.data instanceof Vector)) {
                return;
            }
            Vector v = (Vector) e.data;
            final DataFile[] files = new DataFile[v.size()];
            for (int ii = 0; ii < files.length; ii++) {
                files[ii] = (DataFile) v.elementAt(ii);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dataFiles = files;
                    MultiMonitorProtocol.this.run();
                }
            });
        }

        /**
         * After a page finishes loading, the toolbar is pointed at the selected monitor and its
         * current page; nothing happens when no tab is selected.
         */
        public void dataLoaded(Component tvc) {
            int sm = getSelectedIndex();
            if (sm < 0) {
                return;
            }
            SingleMonitorProtocol smp = getCurrentMonitorProtocol();
            tools.setCurrentSelection(smp, sm, smp.getCurrentPage());
        }

        public void dataUpdated(Component c) {
        }

        public void pageRemoved(Component c) {
        }

        /**
         * Overrides Component.getName with the protocol's name, or "UnknownProtocol" before
         * setProtocol.
         */
        public String getName() {
            if (protocol != null) {
                return protocol.protocolName();
            }
            return "UnknownProtocol";
        }

        // implementing TvMenuGenerator
        public JPopupMenu makeMenu(TvObject t, int x, int y) {
            // Returns no menu when the enabled monitors hold fewer than two pages in total, or
            // when the clicked image has no data file.
            if (getTotalPages() < 2) {
                return null; // no place to go
            }
            DataFile df = t.getDataFile();
            if (df == null) {
                return null; // no place to go
            }
            String n;
            if ("NM".equals(df.getModalityName())) {
                n = df.getString("[0x0054][0x0400]");
            } else {
                n = df.getString("[0x0008][0x103e]");
            }
            if (n == null && df.getString("label") == null) {
                n = df.getImageNumber() + "";
            }
            JPopupMenu tvPop = new JPopupMenu("Protocol Wizard");
            JMenu m0 = new JMenu("Place on...");

            // Builds "Place on...". A disabled monitor, or one whose every page already displays
            // this file, appears as a greyed item. Otherwise the submenu lists the pages not yet
            // showing the file, each carrying the command "Placeon=<monitor>,<page>", the clicked
            // Tv as "Owner" and the target page as "Destination".
            int monCount = getTabCount();
            for (int ii = 0; ii < monCount; ii++) {
                if (!isEnabledAt(ii)) {
                    JMenuItem mj = new JMenuItem("Monitor " + (ii + 1));
                    mj.setEnabled(false);
                    m0.add(mj);
                } else {
                    JMenu jm = null;
                    SingleMonitorProtocol smp = (SingleMonitorProtocol) getComponentAt(ii);
                    int pgCount = smp.getNumPages();
                    for (int jj = 0; jj < pgCount; jj++) {
                        SplashPage sm1 = smp.getPage(jj);
                        if (sm1.isDisplaying(df)) {
                            continue;
                        }
                        if (jm == null) {
                            jm = new JMenu("Monitor" + (ii + 1));
                        }
                        JMenuItem mj = new JMenuItem(smp.getPageTitle(jj));
                        mj.setActionCommand("Placeon=" + ii + "," + jj);
                        mj.putClientProperty("Owner", t);
                        mj.putClientProperty("Destination", sm1);
                        mj.addActionListener(this);
                        jm.add(mj);
                    }
                    if (jm == null) {
                        JMenuItem mj = new JMenuItem("Monitor " + (ii + 1));
                        mj.setEnabled(false);
                        m0.add(mj);
                    } else {
                        m0.add(jm);
                    }
                }
            }
            tvPop.add(m0);

            // offer the image as the protocol icon
            if (isl != null) {
                // Offered only when an icon listener is registered; actionPerformed renders the
                // image for it.
                JMenuItem mj0 = new JMenuItem("Use as Icon");
                mj0.setActionCommand("makeicon");
                mj0.addActionListener(this);
                mj0.putClientProperty("Owner", t);
                tvPop.add(mj0);
            }

            // move the TvSet's own menu items into an Image submenu
            TvSet tvSet = (TvSet) SwingUtilities.getAncestorOfClass(tvSetClass == null
                    ? tvSetClass = classForName("ncase.swing.TvSet")
                    : tvSetClass, t);
            if (tvSet != null) {
                JPopupMenu pop = tvSet.makeMenu(t, x, y);
                if (pop != null) {
                    int count = pop.getComponentCount();
                    JMenu imageMenu = null;
                    // Walking backwards while moving items means the "Image.." submenu lists the
                    // TvSet items in reverse order; components that are not menu items stay in the
                    // TvSet's menu.
                    for (int ii = (count - 1); ii >= 0; ii--) {
                        Component co = pop.getComponent(ii);
                        if (co instanceof JMenuItem) {
                            if (imageMenu == null) {
                                imageMenu = new JMenu("Image..");
                            }
                            pop.remove(co);
                            imageMenu.add(co);
                        }
                    }
                    if (imageMenu != null) {
                        tvPop.add(imageMenu);
                    }
                }
            }
            return tvPop;
        }

        public void collapseMenu() {
        }

        /**
         * Lazily cached Class objects for the ancestor lookups; each stays null until its first
         * use.
         */
        private static Class tvContainerClass,  protocolManagerClass,  tvSetClass,  singleMonitorProtocolClass;

        /**
         * "Placeon" moves the clicked file from its current container onto the chosen page and
         * clears its "pid" key. It then refreshes the tab icons of the destination's
         * ProtocolManager, and of the source's as well when that one differs. "movepage <n>" moves
         * a page to the front of monitor tab n. "makeicon" renders the image for the icon
         * listener.
         */
        public void actionPerformed(ActionEvent ae) {
            String a = ae.getActionCommand();
            if (a.startsWith("Placeon=")) {
                JMenuItem mj = (JMenuItem) ae.getSource();
                TvObject t = (TvObject) mj.getClientProperty("Owner");
                SplashPage sm1 = (SplashPage) mj.getClientProperty("Destination");
                // take the DataFile out of its TvContainer and move it to sm1
                TvContainer tc = (TvContainer) SwingUtilities.getAncestorOfClass(tvContainerClass == null
                        ? tvContainerClass = classForName("ncase.swing.TvContainer")
                        : tvContainerClass, t);
                DataFile df = t.getDataFile();
                tc.removeDataFile(df);
                // reset provenance
                df.remove("pid");
                sm1.addDataFile(df);
                ProtocolManager smp = (ProtocolManager) SwingUtilities.getAncestorOfClass(protocolManagerClass == null
                        ? protocolManagerClass = classForName("ncase.protocols.ProtocolManager")
                        : protocolManagerClass, sm1);
                smp.updateTabIcons();
                ProtocolManager sourcePm = (ProtocolManager) SwingUtilities.getAncestorOfClass(protocolManagerClass == null
                        ? protocolManagerClass = classForName("ncase.protocols.ProtocolManager")
                        : protocolManagerClass, tc);
                if (sourcePm != smp) {
                    sourcePm.updateTabIcons();
                }
            } else if (a.startsWith("movepage")) {
                // find the page's monitor, then the target tab by index
                SplashPage sm = (SplashPage) ((JMenuItem) ae.getSource()).getClientProperty("Page");
                SingleMonitorProtocol smp = (SingleMonitorProtocol) SwingUtilities.getAncestorOfClass(
                        singleMonitorProtocolClass == null
                        ? singleMonitorProtocolClass = classForName("ncase.query.ProtocolWizard$SingleMonitorProtocol")
                        : singleMonitorProtocolClass, sm);
                int n = smp.getNumPages();
                for (int ii = 0; ii < n; ii++) {
                    if (sm == smp.getPage(ii)) {
                        // get icon, remove page, find newTab & add page
                        String title = smp.getPageTitle(ii);
                        Icon icon = smp.getPageIcon(ii);
                        try {
                            // The target tab is parsed before the page is removed, so a bad number
                            // leaves the page where it was; "movepage 2" sends it to the third
                            // tab.
                            int mon = Integer.parseInt(a.substring("movepage ".length()));
                            smp.removePageAt(ii, false);
                            smp = (SingleMonitorProtocol) getComponentAt(mon);
                            smp.addPageAt(0, sm, icon, title);
                        } catch (Exception e) {
                        }
                        return;
                    }
                }
                return;
            } else if (a.startsWith("makeicon")) {
                if (isl == null) {
                    return;
                }
                TvObject t = (TvObject) ((JMenuItem) ae.getSource()).getClientProperty("Owner");
                // Renders into a 64x64 RGB image. A TvPane draws itself, and a Tv is scaled to
                // fill the square while keeping its aspect ratio and cropping the longer side: a
                // 200x100 Tv is drawn 128 wide at x -32. A zero-sized Tv, or any other TvObject,
                // leaves the image black.
                BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                if (t instanceof TvPane) {
                    ((TvPane) t).renderPaneToImage(im);
                } else if (t instanceof Tv) {
                    Tv tv = (Tv) t;
                    Dimension d = tv.getSize();
                    if (d.width > 0 && d.height > 0) {
                        // keep the aspect ratio
                        int W = 64, H = 64, X = 0, Y = 0;
                        if (d.width > d.height) {
                            W = (int) (W * ((double) d.width / (double) d.height));
                            X = (64 - W) / 2;
                        } else { // d.height >= d.width
                            H = (int) (H * ((double) d.height / (double) d.width));
                            Y = (64 - H) / 2;
                        }
                        tv.paintScaled(im.getGraphics(), false, X, Y, W, H);
                    }
                }
                isl.iconSelected(im);
            }
        }

        /**
         * Tab selection changed: the toolbar follows the newly selected monitor and page, and that
         * page's "Send to Monitor" menu is rebuilt.
         */
        public void stateChanged(ChangeEvent ce) {
            SingleMonitorProtocol smp = getCurrentMonitorProtocol();
            tools.setCurrentSelection(smp, getSelectedIndex(), smp.getCurrentPage());
            makeCurrentTabMenu();
        }

        // called by system, sets toolbar
        public void stateChanged(Object source, ChangeEvent e) {
            // Finds the monitor that contains the changed component and updates the toolbar only
            // when that monitor is an enabled tab; the current tab's page menu is rebuilt either
            // way.
            SingleMonitorProtocol smp = (SingleMonitorProtocol) SwingUtilities
                    .getAncestorOfClass(
                    singleMonitorProtocolClass == null
                    ? singleMonitorProtocolClass = classForName("ncase.query.ProtocolWizard$SingleMonitorProtocol")
                    : singleMonitorProtocolClass, (JComponent) source);
            int count = getTabCount();
            for (int ii = 0; ii < count; ii++) {
                if (!isEnabledAt(ii)) {
                    continue;
                }
                if (((SingleMonitorProtocol) getComponentAt(ii)) != smp) {
                    continue;
                }
                tools.setCurrentSelection(smp, ii, smp.getCurrentPage());
            }
            makeCurrentTabMenu();
        }

        /**
         * The final page gets no menu. Other pages get "Send to Monitor k" for each enabled
         * monitor except the selected one, each carrying the page; with monitors 1 to 3 enabled
         * and monitor 1 selected, the items send "movepage 1" and "movepage 2". With no other
         * enabled monitor the menu is null.
         */
        private void makeCurrentTabMenu() {
            SingleMonitorProtocol smp = getCurrentMonitorProtocol();
            int pg = smp.getCurrentPage();
            if (pg == (smp.getNumPages() - 1)) {
                smp.setPageMenu(pg, null);
                return;
            }
            // refresh remainder
            JPopupMenu pop = null;
            int monCount = getTabCount();
            int sel = getSelectedIndex();
            for (int ii = 0; ii < monCount; ii++) {
                if (!isEnabledAt(ii) || ii == sel) {
                    continue;
                }
                if (pop == null) {
                    pop = new JPopupMenu();
                }
                JMenuItem mj = new JMenuItem("Send to Monitor " + (ii + 1));
                mj.addActionListener(this);
                mj.setActionCommand("movepage " + ii);
                mj.putClientProperty("Page", smp.getPage(pg));
                pop.add(mj);
            }
            smp.setPageMenu(pg, pop);
        }

        /**
         * Counts every page of each enabled monitor, final pages included; makeMenu uses the total
         * to decide whether moving an image makes sense.
         */
        private int getTotalPages() {
            int n = 0;
            int count = getTabCount();
            for (int ii = 0; ii < count; ii++) {
                if (!isEnabledAt(ii)) {
                    continue;
                }
                SingleMonitorProtocol smp = (SingleMonitorProtocol) getComponentAt(ii);
                n += smp.getNumPages();
            }
            return n;
        }

        private SingleMonitorProtocol getCurrentMonitorProtocol() {
            return (SingleMonitorProtocol) getSelectedComponent();
        }

        /**
         * Builds the screen format entries: monitor count, pages per monitor,
         * and for each page its title, format and image match rules.
         */
        public Hdr getScreenFormats(String protocolName) {
            Hdr h = new Hdr();
            // The loop below walks tabs offset to offset+monitors-1, which matches the enabled
            // tabs because setEditableMonitors always enables a run starting at tab 0.
            int monitors = getNumberOfMonitorsUsed();
            int offset = getOffsetOfFirstMonitor();

            h.put(protocolName + ".monitors", monitors + "");
            h.put(protocolName + ".monitor[0]", offset + "");

            int jj = 0; // aggregates across monitors
            int count = 0;
            for (int ii = offset; ii < offset + monitors; ii++) {
                SingleMonitorProtocol smp = (SingleMonitorProtocol) getComponentAt(ii);
                // The final page of each monitor is left out. For protocol "Bone" with two
                // monitors holding 3 and 2 pages: Bone.monitors=2, Bone.monitor[0]=0,
                // Bone.pages[0]=2 and Bone.pages[1]=1. Titles and formats are numbered 0 to 2
                // across both monitors.
                int pages = smp.getNumPages() - 1;
                h.put(protocolName + ".pages[" + ii + "]", pages + "");
                for (int m = 0; m < pages; m++) {
                    SplashPage sp = smp.getPage(m);
                    String format = sp.getScreenFormat();
                    String spt = smp.getPageTitle(m);
                    h.put(protocolName + ".title[" + jj + "]", spt);
                    h.put(protocolName + ".TabTitle[" + jj + "]", spt);
                    h.put(protocolName + ".format[" + jj++ + "]", format);

                    TvContainer tvc = sp.getTv();
                    // a match rule for each image in the Tv
                    int scrollCount = tvc.getScrollableCount();
                    // One match entry per scrollable Tv, numbered across all pages. A Tv without
                    // data gives "EMPTY", and an empty placeholder gives "label,<label>" or
                    // "UNDEFINED". Real data gives "label," plus its trimmed lower-case label,
                    // else its (0008,103E) series description, else its image number, followed by
                    // "*"; a label " Whole Body " becomes "label,whole body*".
                    for (int kk = 0; kk < scrollCount; kk++) {
                        DataFile df = tvc.getTv(kk).getDataFile();
                        if (df == null) {
                            h.put(protocolName + ".image[" + (count++) + "].match", "EMPTY");
                        } else if (df instanceof EmptyDataFile) {
                            String lb = df.getString("label");
                            String labTxt;
                            if (lb == null) {
                                labTxt = "UNDEFINED";
                            } else {
                                labTxt = "label," + lb;
                            }
                            h.put(protocolName + ".image[" + (count++) + "].match", labTxt);
                        } else { // normal data
                            String n = df.getString("label");
                            if (n == null) {
                                n = df.getString("[0x0008][0x103e]");
                                if (n == null) {
                                    n = df.getImageNumber() + "";
                                }
                            }
                            h.put(protocolName + ".image[" + (count++) + "].match",
                                    "label," + n.trim().toLowerCase() + "*");
                        }
                    }
                }
            }
            return h;
        }

        /**
         * counts the enabled monitor tabs
         */
        public int getNumberOfMonitorsUsed() {
            int count = 0;
            int np = getTabCount();
            for (int jj = 0; jj < np; jj++) {
                if (isEnabledAt(jj)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * finds the tab-offset of the first monitor
         */
        public int getOffsetOfFirstMonitor() {
            // Always 0, matching setEditableMonitors, which enables tabs from index 0 upward.
            return 0;
        }

        public String toString() {
            // Shows the count of enabled monitor tabs.
            return "MultiMonitorProtocol[" + getNumberOfMonitorsUsed() + "]";
        }
    }

    /**
     * One monitor tab: a panel filled entirely by its ProtocolManager, to which every page method
     * is passed straight through.
     */
    private static class SingleMonitorProtocol extends JPanel {

        private ProtocolManager pm;
        private final ProtocolWizard wizard;

        public SingleMonitorProtocol(ProtocolWizard wizard, ProtocolManager pm, int m) {
            this.wizard = wizard;
            setLayout(null);
            this.pm = pm;
            // The manager is configured and added as this panel's only child, so ancestor lookups
            // from its pages reach this panel.
            pm.setDragMode(4, "");
            add(pm);
        }

        public void doLayout() {
            Dimension d = getSize();
            // Gives the manager the whole panel on every layout.
            pm.setBounds(0, 0, d.width, d.height);
        }

        // delegates to the ProtocolManager
        public int getNumPages() {
            return pm.getNumPages();
        }

        public SplashPage getPage(int n) {
            return pm.getPage(n);
        }

        public String getPageTitle(int n) {
            return pm.getPageTitle(n);
        }

        public void setPageTitle(int n, String title) {
            pm.setPageTitle(n, title);
        }

        public void setPageMenu(int n, JPopupMenu jpm) {
            pm.setPageMenu(n, jpm);
        }

        public Icon getPageIcon(int n) {
            return pm.getPageIcon(n);
        }

        public void setPageIcon(int n, ImageIcon icon) {
            pm.setPageIcon(n, icon);
        }

        public int getCurrentPage() {
            return pm.getCurrentPageNum();
        }

        public void setCurrentPage(int page) {
            pm.setCurrentPageNum(page);
        }

        public void addPageAt(int page) {
            pm.addPageAt(page);
        }

        public void addPageAt(int page, JComponent c, Icon icon, String title) {
            pm.addPageAt(page, c, icon, title);
        }

        public void removePageAt(int page) {
            pm.removePageAt(page);
        }

        /**
         * Passes the activate flag through; MultiMonitorProtocol passes false whenever it moves
         * pages between monitors.
         */
        public void removePageAt(int page, boolean activate) {
            pm.removePageAt(page, activate);
        }

        public void showReports(boolean tf) {
            pm.showReports(tf);
        }

        public boolean reportsEnabled() {
            return pm.reportsEnabled();
        }

        public String toString() {
            // Describes the wrapped manager, for debugging output.
            return "SingleMonitorProtocol for " + pm;
        }
    }
}
